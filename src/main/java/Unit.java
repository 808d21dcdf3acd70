/*
 * Models one building on the battlefield grid. It starts in a construction phase, then trains
 * blocks or runs jobs that cost gold, holds a garrison of blocks and heals them, repairs itself,
 * and fires projectiles at enemies near it. A single cooldown field times all three kinds of work:
 * construction, training and jobs. update counts that cooldown down each tick and, when it reaches
 * zero, calls activate, deploy or completeJob according to whether taskIndex or job is set.
 * startTask and startJob begin new work only once the cooldown is exactly zero. The shared world
 * and board objects supply gold, unit lists, the tile map and projectiles.
 */
import java.util.Random;
import java.util.Vector;

public class Unit
{
  /**
   * Shared game state: gold, the building and unit lists, the current mode, side resources and
   * alerts.
   */
  GameBoard world;
  /**
   * Grid the building stands on: scroll window, tile map, projectiles, target searches and the
   * ruins list.
   */
  Battlefield board;
  UnitType unitType;
  /**
   * Starts at 1. While idle, update rescales it from construction progress, and activate raises it
   * to maxHealth.
   */
  short health = 1;
  byte column;
  byte row;
  /**
   * Remaining time of the current work (construction, training or job), reduced by the elapsed
   * time in update. It can drop below zero when a deploy fails, and the work is then retried on
   * each later tick.
   */
  int cooldown = 0;
  /**
   * Last progress value written by getTaskProgress, getJobProgress or getHealthPercent.
   */
  byte percent = 0;
  /**
   * -1 means no training is pending. Otherwise it is the side index passed to world.getSide.
   */
  byte taskIndex = -1;
  Job job = null;
  /**
   * True from construction until activate runs. While it is true, hits stretch the cooldown
   * instead of lowering health, and no targets are searched.
   */
  boolean idle = true;
  short searchTimer = 0;
  short attackTimer = 0;
  /**
   * Garrisoned blocks. Created only when the unit type has capacity > 0, so null for types without
   * capacity.
   */
  Vector queue = null;
  Block targetSoldier = null;
  Unit targetBuilding = null;
  /**
   * Set by takeDamage and cleared by update after more than 2000 of elapsed time.
   */
  boolean flashing = false;
  short flashTimer = 0;
  /**
   * 0 while alive. checkDeath sets it to 1, and update then counts it up until the building leaves
   * board.ruins after 5000.
   */
  short deathTimer = 0;
  short healTimer = 0;
  boolean repairing = false;
  short repairTimer = 0;
  /**
   * Repair steps since the last gold charge. Every tenth step costs 1 gold.
   */
  byte repairCount = 0;
  Random random = new Random();


  /**
   * The construction span is buildTime*10000, so buildTime 3 gives a cooldown of 30000 to run down
   * before activate. The area within sightRange of the anchor cell is marked on creation.
   */
  public Unit(Battlefield paramBattlefield, byte paramByte1, byte paramByte2, UnitType paramUnitType, GameBoard paramGameBoard)
  {
    this.world = paramGameBoard;
    this.unitType = paramUnitType;
    this.board = paramBattlefield;
    this.column = paramByte1;
    this.row = paramByte2;
    this.cooldown = (paramUnitType.buildTime * 10000);

    paramGameBoard.markArea(this.column, this.row, paramUnitType.sightRange);

    if (paramUnitType.capacity > 0) {
      this.queue = new Vector(paramUnitType.capacity);
    }
  }

  /**
   * Setting the timer to 100 makes the first repair step come after 100 of elapsed time.
   */
  public void startRepairing() {
    this.repairing = true;
    this.repairTimer = 100;
  } 

  public void stopRepairing() {
    this.repairing = false;
    this.repairTimer = 0;
  } 

  /**
   * The anchor cell must lie inside the inclusive window scrollX..scrollX+viewCols by
   * scrollY..scrollY+viewRows and be visible on the tile map. Wider types get further chances.
   */
  public boolean isOnScreen() {
    if (this.column >= this.board.scrollX && this.column <= this.board.scrollX + this.board.viewCols && this.row >= this.board.scrollY && this.row <= this.board.scrollY + this.board.viewRows && this.board.tileMap.isVisible(this.column, this.row))
    {
      return true;
    }if (this.unitType.tier == 4)
    {
      if (this.column + 1 >= this.board.scrollX && this.column + 1 <= this.board.scrollX + this.board.viewCols && this.row >= this.board.scrollY && this.row <= this.board.scrollY + this.board.viewRows && this.board.tileMap.isVisible((byte)(this.column + 1), this.row))
      {
        return true;
      }

      if (this.column + 1 >= this.board.scrollX && this.column + 1 <= this.board.scrollX + this.board.viewCols && this.row + 1 >= this.board.scrollY && this.row + 1 <= this.board.scrollY + this.board.viewRows && this.board.tileMap.isVisible((byte)(this.column + 1), (byte)(this.row + 1)))
      {
        return true;
      }

      if (this.column >= this.board.scrollX && this.column <= this.board.scrollX + this.board.viewCols && this.row + 1 >= this.board.scrollY && this.row + 1 <= this.board.scrollY + this.board.viewRows && this.board.tileMap.isVisible(this.column, (byte)(this.row + 1)))
      {
        return true;
      }
    }
    // Tier 2 needs both the anchor column and the column to its right in the window, but only the
    // right cell has to be visible.
    if (this.unitType.tier == 2 && 
      this.row >= this.board.scrollY && this.row <= this.board.scrollY + this.board.viewRows &&
      this.column >= this.board.scrollX && this.column <= this.board.scrollX + this.board.viewCols && this.column + 1 >= this.board.scrollX && this.column + 1 <= this.board.scrollX + this.board.viewCols && this.board.tileMap.isVisible((byte)(this.column + 1), this.row))
    {
      return true;
    }

    return false;
  }

  /**
   * mode 0 picks jobs with defense and mode 1 picks jobs with offense, of the matching resource type.
   * The smallest distance wins, and on a tie the higher queue index wins. The result is null if
   * nothing matches or if another building already holds the chosen job.
   */
  public Job findJob(Resource paramResource, byte paramByte)
  {
    Job localJob1 = null;
    Job localJob2 = null;
    for (byte b1 = (byte)this.unitType.queue.size(); --b1 >= 0; )
    {
      // A job with both defense and offense above zero matches in either mode.
      if ((localJob2 = (Job)this.unitType.queue.elementAt(b1)).type == paramResource.type) {
        if ((paramByte == 0) && (localJob2.defense > 0)) {
          if (localJob1 == null) localJob1 = localJob2;
          if (localJob2.distance < localJob1.distance) { localJob1 = localJob2;
          }
        }
        else if ((paramByte == 1) && 
          (localJob2.offense > 0)) {
          if (localJob1 == null) localJob1 = localJob2;
          if (localJob2.distance < localJob1.distance) localJob1 = localJob2;
        }
      }
    }
    // a job already taken by another building is not offered
    for (byte b2 = (byte)this.world.buildings.size(); --b2 >= 0; ) {
      Unit localUnit = (Unit)this.world.buildings.elementAt(b2);
      if ((localUnit.job == localJob1) && (localUnit != this)) return null;
    }
    return localJob1;
  }

  /**
   * job is set before payCost because payCost charges job.cost when no task is pending. A paid job
   * runs on the fixed span 10000. While other work is still running, alert 203 is shown and
   * nothing starts.
   */
  public void startJob(Job paramJob) {
    if (this.cooldown == 0) {
      this.job = paramJob;
      if (payCost()) this.cooldown = 10000; else
        this.job = null;
    }
    else {
      this.world.showAlert((short)203);
    }
  }

  public void completeJob() {
    // unitType.queue belongs to the type, so removing the job here stops every building of this
    // type from offering it again.
    this.unitType.queue.removeElement(this.job);
    Resource localResource = this.world.getSide(this.job.type);
    // The job's defense and offense are added to the side's totals and also to its bonus counters.
    localResource.defense += this.job.defense;
    localResource.defenseBonus += this.job.defense;
    localResource.attack += this.job.offense;
    localResource.attackBonus += this.job.offense;
    this.cooldown = 0;
    this.job = null;
    if (this.world.mode == 20) this.board.startCooldown(112);
  }

  /**
   * taskIndex is set first because payCost takes the training branch only when it is >= 0. The
   * span comes from the side, so trainingTime 2 gives a cooldown of 20000. A failed payment resets
   * taskIndex to -1.
   */
  public void startTask(byte paramByte)
  {
    if (this.cooldown == 0) {
      this.taskIndex = paramByte;
      if (payCost()) this.cooldown = (this.world.getSide(paramByte).trainingTime * 10000); else
        this.taskIndex = -1;
    }
    else {
      this.world.showAlert((short)203);
    }
  }

  public void deploy() {
    // soldiersTrained rises on every attempt, even when no free cell is found. In that case the task
    // stays pending and is retried on the next tick.
    this.world.soldiersTrained += 1;
    byte[] arrayOfByte = findStep();
    if (arrayOfByte != null) {
      // The new block takes its side from taskIndex and is placed on the free neighbour cell that
      // findStep returned.
      Block localBlock = new Block(this.board, arrayOfByte[0], arrayOfByte[1], this.world.getSide(this.taskIndex), this.world);
      this.world.units.addElement(localBlock);
      this.cooldown = 0;
      this.taskIndex = -1;
    }

    if (this.world.mode == 20) this.board.startCooldown(102);
  }

  public void activate() {
    this.world.buildingsBuilt += 1;
    // Activation fills health to maxHealth and ends the idle state, which enables target
    // searching.
    this.health = this.unitType.maxHealth;
    this.cooldown = 0;
    this.idle = false;
    if (this.world.mode == 20) this.board.startCooldown(102);
  }

  /**
   * Training counts current units plus the blocks other buildings are already training. For
   * example, 30 units and 2 other pending trainings give s = 32. s must be below 35 (else alert
   * 252), countReadyBuildings must exceed s (else alert 205), and gold must cover the price (else
   * alert 201). Gold is deducted only on success.
   */
  public boolean payCost() {
    if (this.taskIndex >= 0) {
      Resource localResource = this.world.getSide(this.taskIndex);
      short s = (short)this.world.units.size();
      for (byte b = 0; b < this.world.buildings.size(); b = (byte)(b + 1))
        if (((Unit)this.world.buildings.elementAt(b)).taskIndex >= 0) if ((Unit)this.world.buildings.elementAt(b) != this) s = (short)(s + 1);
      if (s < 35)
      {
        if (this.world.countReadyBuildings() > s) {
          if (localResource.price <= this.world.gold) {
            this.world.gold -= localResource.price;
            return true;
          }
          this.world.showAlert((short)201);
          return false;
        }
        this.world.showAlert((short)205);
        return false;
      }
      this.world.showAlert((short)252);

      return false;
    }

    // A job that cannot be paid is cleared here as well as in startJob. With neither a task nor a
    // job pending, nothing is charged.
    if (this.job != null) {
      if (this.job.cost <= this.world.gold) {
        this.world.gold -= this.job.cost;
        return true;
      }
      this.job = null;
      this.world.showAlert((short)201);
      return false;
    }
    return false;
  }

  /**
   * A cell is free when it lies in 0..mapSize-1 on both axes, is open for the current mode, holds
   * no soldier for that mode and holds no building.
   */
  public boolean isWalkable(byte paramByte1, byte paramByte2) {
    if ((paramByte1 >= 0) && (paramByte1 < this.board.mapSize) && (paramByte2 >= 0) && (paramByte2 < this.board.mapSize) && 
      (this.board.tileMap.isOpenFor(paramByte1, paramByte2, this.world.mode)) && (!this.board.tileMap.hasSoldierOf(paramByte1, paramByte2, this.world.mode)) && (!this.board.tileMap.hasBuilding(paramByte1, paramByte2))) {
      return true;
    }
    return false;
  }

  /**
   * Cells are tried in a fixed order, and the first free one is returned as {column, row}, or null
   * if none is free. Every tier first tries above-left, above, above-right, left and below-left.
   * Then the right and lower sides are tried by footprint: tier 1 from column+1, tier 2 from
   * column+2, and tier 4 from column+2 and row+2. Other tiers get only the first five cells. -1
   * can serve as the "none" marker because isWalkable rejects negative coordinates.
   */
  public byte[] findStep()
  {
    byte b1 = -1;
    byte b2 = -1;

    if (isWalkable((byte)(this.column - 1), (byte)(this.row - 1))) { b1 = (byte)(this.column - 1); b2 = (byte)(this.row - 1); }
    else if (isWalkable(this.column, (byte)(this.row - 1))) { b1 = this.column; b2 = (byte)(this.row - 1); }
    else if (isWalkable((byte)(this.column + 1), (byte)(this.row - 1))) { b1 = (byte)(this.column + 1); b2 = (byte)(this.row - 1); }
    else if (isWalkable((byte)(this.column - 1), this.row)) { b1 = (byte)(this.column - 1); b2 = this.row; }
    else if (isWalkable((byte)(this.column - 1), (byte)(this.row + 1))) { b1 = (byte)(this.column - 1); b2 = (byte)(this.row + 1); }

    if (this.unitType.tier == 1) {
      if (b1 == -1) {
        if (isWalkable((byte)(this.column + 1), this.row)) { b1 = (byte)(this.column + 1); b2 = this.row; }
        else if (isWalkable((byte)(this.column + 1), (byte)(this.row + 1))) { b1 = (byte)(this.column + 1); b2 = (byte)(this.row + 1); }
        else if (isWalkable(this.column, (byte)(this.row + 1))) { b1 = this.column; b2 = (byte)(this.row + 1); }
      }
    }
    if (this.unitType.tier == 2) {
      if (b1 == -1) {
        if (isWalkable((byte)(this.column + 2), (byte)(this.row - 1))) { b1 = (byte)(this.column + 2); b2 = (byte)(this.row - 1); }
        else if (isWalkable((byte)(this.column + 2), this.row)) { b1 = (byte)(this.column + 2); b2 = this.row; }
        else if (isWalkable((byte)(this.column + 2), (byte)(this.row + 1))) { b1 = (byte)(this.column + 2); b2 = (byte)(this.row + 1); }
        else if (isWalkable((byte)(this.column + 1), (byte)(this.row + 1))) { b1 = (byte)(this.column + 1); b2 = (byte)(this.row + 1); }
        else if (isWalkable(this.column, (byte)(this.row + 1))) { b1 = this.column; b2 = (byte)(this.row + 1); }
      }
    }
    if (this.unitType.tier == 4) {
      if (b1 == -1)
      {
        if (isWalkable((byte)(this.column + 2), (byte)(this.row - 1))) { b1 = (byte)(this.column + 2); b2 = (byte)(this.row - 1); }
        else if (isWalkable((byte)(this.column + 2), this.row)) { b1 = (byte)(this.column + 2); b2 = this.row; }
        else if (isWalkable((byte)(this.column + 2), (byte)(this.row + 1))) { b1 = (byte)(this.column + 2); b2 = (byte)(this.row + 1); }
        else if (isWalkable((byte)(this.column + 2), (byte)(this.row + 2))) { b1 = (byte)(this.column + 2); b2 = (byte)(this.row + 2); }
        else if (isWalkable((byte)(this.column + 1), (byte)(this.row + 2))) { b1 = (byte)(this.column + 1); b2 = (byte)(this.row + 2); }
        else if (isWalkable(this.column, (byte)(this.row + 2))) { b1 = this.column; b2 = (byte)(this.row + 2); }
        else if (isWalkable((byte)(this.column - 1), (byte)(this.row + 2))) { b1 = (byte)(this.column - 1); b2 = (byte)(this.row + 2); }
      }
    }
    if (b1 != -1) {
      byte[] arrayOfByte = new byte[2];
      arrayOfByte[0] = b1; arrayOfByte[1] = b2;
      return arrayOfByte;
    }
    return null;
  }

  /**
   * Per tick, in this order: the death countdown, repair, the flash timeout, the garrison healing,
   * dropping dead targets, the cooldown countdown, finishing work, firing, then searching. The
   * cooldown is reduced before the "<= 0" check, so work finishes on the same tick its time runs
   * out.
   */
  public void update(long paramLong)
  {
    // While the death countdown runs, none of the live logic below runs.
    if (this.deathTimer > 0) {
      this.deathTimer = (short)(int)(this.deathTimer + paramLong);
      if (this.deathTimer > 5000) this.board.ruins.removeElement(this);
    } else {
      // Repair needs gold > 0. Each step adds 2 health per 100 of elapsed time, so 10 steps take
      // 1000, give +20 health and cost 1 gold.
      if ((this.repairing) && (this.world.gold > 0)) {
        this.repairTimer = (short)(int)(this.repairTimer - paramLong);
        if (this.repairTimer <= 0) {
          this.repairCount = (byte)(this.repairCount + 1);
          if (this.repairCount > 9) {
            this.world.gold -= 1;
            this.repairCount = 0;
          }
          this.health = (short)(this.health + 2);
          // Repair stops at maxHealth, and health is clamped to it.
          if (this.health >= this.unitType.maxHealth) {
            this.health = this.unitType.maxHealth;
            this.repairing = false;
          }
          this.repairTimer = 100;
        }
      }
      if (this.flashing) {
        this.flashTimer = (short)(int)(this.flashTimer + paramLong);
        if (this.flashTimer > 2000) {
          this.flashTimer = 0;
          this.flashing = false;
        }
      }
      // Healing and its timer advance only while blocks are garrisoned.
      if ((this.queue != null) && (this.queue.size() > 0))
      {
        // The healing is checked before the timer is advanced, so the first comes on the tick
        // after the timer passes 3000.
        if (this.healTimer > 3000) {
          healGarrison();
          this.healTimer = 0;
        }

        this.healTimer = (short)(int)(this.healTimer + paramLong);
      }

      if ((this.targetSoldier != null) && (this.targetSoldier.hp <= 0)) {
        this.targetSoldier = null;
      }
      if ((this.targetBuilding != null) && (this.targetBuilding.health <= 0)) {
        this.targetBuilding = null;
      }
      if (this.cooldown > 0) this.cooldown = (int)(this.cooldown - paramLong);
      // Health follows construction progress, for example 50% of maxHealth 200 gives 100.
      if ((this.health < this.unitType.maxHealth) && (this.idle)) this.health = (short)(this.unitType.maxHealth * getHealthPercent() / 100);
      if (this.cooldown > 0) {
        if (this.taskIndex >= 0) {
          // The progress getters are called only for their side effect on percent, and their
          // return values are dropped.
          getTaskProgress(this.taskIndex);
        } else if (this.job != null) {
          // 0 selects a defense job and 1 an offense job, matching the mode argument of
          // getJobProgress.
          byte b = this.job.defense > 0 ? (byte)0 : 1;
          getJobProgress(this.job.type, b);
        }
      }
      if (this.cooldown <= 0)
        if (this.taskIndex >= 0) deploy(); else if (this.job != null) completeJob(); else if (this.idle) activate();
      if ((this.targetSoldier != null) || (this.targetBuilding != null))
      {
        // Firing needs a garrison, unless the type is 0 or 6.
        if ((this.queue.size() > 0) || (this.unitType.type == 0) || (this.unitType.type == 6))
        {
          // Each shot costs 16/(1+n)*250 with integer division, where n is the garrison size. n =
          // 0 costs 4000, n = 1 costs 2000 and n = 3 costs 1000, so more garrison fires faster.
          // The loop shoots until the timer goes negative, and elapsed time refills it below.
          while (this.attackTimer >= 0) {
            this.attackTimer = (short)(this.attackTimer - 16 / (1 + this.queue.size()) * 250);
            if (this.targetSoldier != null) {
              this.board.addProjectile((byte)0, this.column, this.row, this.targetSoldier.tileX, this.targetSoldier.tileY, (byte)20, (byte)0);
              this.board.startCooldown(100);
              // After each shot at a block, the unit picks a new block within 3, so the next pass
              // may switch targets or clear targetSoldier.
              this.targetSoldier = this.board.findBlockNear(this.column, this.row, (byte)3, this.world.mode);
            }

            if (this.targetBuilding != null) {
              this.board.addProjectile((byte)0, this.column, this.row, this.targetBuilding.column, this.targetBuilding.row, (byte)20, (byte)1);
              this.board.startCooldown(100);
            }
          }

          this.attackTimer = (short)(int)(this.attackTimer + paramLong);
        }
      }

      // Only an activated building with a queue and either a garrison or type 0 or 6 looks for new
      // targets. The death check then runs on every live tick.
      if ((!this.idle) && (this.queue != null) && ((this.queue.size() > 0) || (this.unitType.type == 0) || (this.unitType.type == 6)))
      {
        searchForTargets(paramLong);
      }checkDeath();
    }
  }

  /**
   * Progress is the elapsed part of the side's training span. With span 20000 and cooldown 5000 it
   * is 100*15000/20000 = 75. An index other than the pending one gives 0.
   */
  public byte getTaskProgress(byte paramByte) {
    if (this.taskIndex == paramByte) {
      long l = this.world.getSide(this.taskIndex).trainingTime * 10000;
      this.percent = ((byte)(int)(100L * (l - this.cooldown) / l));
      return this.percent;
    }
    return 0;
  }

  /**
   * Blocks are queued only while the building is active and the queue has room (capacity slots).
   * Otherwise the block goes straight to a free neighbour cell, or comes out where it stands
   * when findStep finds none.
   */
  public void garrison(Block paramBlock) {
    if ((this.queue != null) && (this.queue.size() < this.unitType.capacity) && (!this.idle)) {
      this.queue.addElement(paramBlock); return;
    }

    byte[] arrayOfByte = findStep();
    // With no free neighbour, the block comes out on the cell it already holds.
    if (arrayOfByte == null) arrayOfByte = new byte[] { paramBlock.tileX, paramBlock.tileY };
    paramBlock.selected = false;
    paramBlock.tileX = arrayOfByte[0];
    paramBlock.tileY = arrayOfByte[1];
    // Pixel position is the tile coordinate times chunkSize, which keeps it aligned with the grid.
    paramBlock.pixelX = (short)(paramBlock.tileX * this.board.chunkSize);
    paramBlock.pixelY = (short)(paramBlock.tileY * this.board.chunkSize);
    paramBlock.leaveBuilding();
  }

  /**
   * The oldest garrisoned block leaves first, and only when findStep finds a free cell. Otherwise
   * it stays in the queue.
   */
  public void releaseNext() {
    byte[] arrayOfByte = findStep();
    if ((this.queue != null) && (arrayOfByte != null) && (this.queue.size() > 0)) {
      Block localBlock = (Block)this.queue.firstElement();
      this.queue.removeElement(localBlock);
      localBlock.selected = false;
      localBlock.tileX = arrayOfByte[0];
      localBlock.tileY = arrayOfByte[1];
      localBlock.pixelX = (short)(localBlock.tileX * this.board.chunkSize);
      localBlock.pixelY = (short)(localBlock.tileY * this.board.chunkSize);
      localBlock.leaveBuilding();
    }
  }

  /**
   * Searches run once per 2000 of elapsed time, starting on the first call because searchTimer
   * begins at 0. Blocks within range 3 come first. A building is searched only when no block is
   * found, so targetBuilding keeps its old value when a block is found.
   */
  public void searchForTargets(long paramLong) {
    if (this.searchTimer <= 0) {
      this.targetSoldier = this.board.findBlockNear(this.column, this.row, (byte)3, this.world.mode);
      if (this.targetSoldier == null) this.targetBuilding = this.board.findUnitNear(this.column, this.row, (byte)3, this.world.mode);
      this.searchTimer = 2000;
    }
    this.searchTimer = (short)(int)(this.searchTimer - paramLong);
  }

  public byte getJobProgress(byte paramByte1, byte paramByte2) {
    if (this.job != null) {
      if ((this.job.type == paramByte1) && 
        ((this.job.defense > 0) && (paramByte2 == 0) || (this.job.offense > 0) && (paramByte2 == 1))) {
        // A job always runs on a fixed span of 10000, the value startJob sets. A remaining 2500
        // gives 75%.
        this.percent = ((byte)(int)(100L * (10000L - this.cooldown) / 10000L));
        return this.percent;
      }

      return 0;
    }
    return 0;
  }

  public byte getHealthPercent()
  {
    int i = this.unitType.buildTime * 10000;
    // The full span is buildTime*10000, the same value the constructor stores in cooldown. With
    // buildTime 3 the span is 30000, and a cooldown of 15000 gives 50%. While idle, update
    // scales health by this percentage, so health rises as the cooldown runs down. A hit can
    // stretch the cooldown past the span, which counts as 0%.
    this.percent = ((byte)(100 * Math.max(0, i - this.cooldown) / i));
    return this.percent;
  }

  /**
   * The damage is cut by b tenths, where b is redrawn until it falls in 2..6. For example, damage
   * 30 with b = 4 loses 12 and deals 18.
   */
  public void takeDamage(byte paramByte)
  {
    // random reduction factor between 2 and 6 tenths
    byte b = 0;
    while ((b < 2) || (b > 6)) b = (byte)Math.abs(this.random.nextInt() / 21474836 * 6 / 100);
    paramByte -= paramByte * b / 10;

    if (!this.idle) this.health = (short)(this.health - paramByte); else {
      // While idle, a hit stretches the remaining cooldown instead of taking health. Cooldown
      // 20000, damage 30 and maxHealth 100 give 20000/100 * 30 = 6000 extra. Because of integer
      // division, a cooldown below 100 gains nothing.
      this.cooldown += this.cooldown / 100 * (paramByte * 100 / this.unitType.maxHealth);
    }
    // Every hit restarts the 2000 flash window, even when it lands during construction.
    this.world.startBlink();
    this.flashing = true;
    this.flashTimer = 0;
    // Death is checked at once, so a lethal hit takes effect before the next update.
    checkDeath();
  }

  /**
   * Only health below 0 counts as death, so a building at exactly 0 stays. Garrisoned blocks are
   * released one per size step, and any without a free cell stay queued. deathTimer = 1 starts the
   * countdown that update runs.
   */
  public void checkDeath() {
    if (this.health < 0) {
      if (this.queue != null) {
        byte b = (byte)this.queue.size();
        while (--b >= 0) releaseNext();
      }
      this.deathTimer = 1;
      this.flashing = false;
      this.world.removeBuilding(this);
    }
  }

  /**
   * Of the garrisoned blocks still below their full hp, the one with the lowest queue index gains
   * 5 hp, capped at that full hp.
   */
  public void healGarrison() {
    Block localBlock1 = null; Block localBlock2 = null;
    for (byte b = (byte)this.queue.size(); --b >= 0; ) {
      localBlock2 = (Block)this.queue.elementAt(b);
      if (localBlock2.hp < localBlock2.type.maxHealth) {
        localBlock1 = localBlock2;
      }
    }

    if (localBlock1 != null) {
      localBlock1.hp += 5;
      if (localBlock1.hp > localBlock1.type.maxHealth) localBlock1.hp = localBlock1.type.maxHealth;
    }
  }

  /**
   * The cell code modulo 10 decides the terrain, and only the remainder 2 counts as not open.
   */
  public boolean isOnOpenTerrain()
  {
    if (this.board.tileMap.cells[this.column][this.row] % 10 != 2) return true;
    return false;
  }
}
