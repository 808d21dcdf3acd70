/*
 * Models one soldier on the tile grid: its tile cell, a pixel position that slides toward that
 * cell, a queued path, and an enemy unit or building to attack. update runs each frame. It applies
 * a pending order through moveTo, drops dead targets and runs the death timer. Then it moves
 * through updateMovement and stepPath, garrisons, attacks or chases, and finally scans for enemies
 * in updateTarget. Occupancy is shared through map.tileMap.cells, where markOccupied adds
 * player.mode to the current cell and unmarkOccupied later subtracts it from prevX/prevY, so the
 * two calls must stay paired.
 */
import java.util.Random;

public class Block {
	byte facing = 3; 	//0: NE, 1: E, 2: SE, 3: S,
						//4: SW, 5: W, 6: NW, 7: N
	byte tileX;
	byte tileY;
	byte targetX;
	byte targetY;
	/**
	 * The previous cell; -1 means there is nothing left to unmark.
	 */
	byte prevX = -1;
	byte prevY = -1;
	byte animState = 0;
	byte phase = 0;
	byte stepCount = 0;
	byte hp;
	byte stance = 0;
	/**
	 * A spot to walk back to. updateTarget sets it in stance 1, and stepPath and update send the
	 * unit back to it.
	 */
	byte blockedX = -1;
	byte blockedY = -1;
	/**
	 * The number of path cells not yet walked. pathX/pathY are read from index pathLength - 1
	 * downward.
	 */
	byte pathLength = 0;
	boolean selected = false;
	boolean moving = false;
	boolean flashing = false;
	boolean retreating = false;
	boolean dead = false;
	short deathTimer = 0;
	short pixelX;
	short pixelY;
	short actionTimer = 0;
	short flashTimer = 0;
	short thinkTimer = 0;
	/**
	 * Milliseconds not yet spent. updateMovement uses them in 100 ms slices.
	 */
	long moveAccumulator = 0L;
	byte idleFrame = 0;
	Battlefield map;
	GameBoard player;
	byte[] pathX = null;
	byte[] pathY = null;
	/**
	 * A ring of the last six path first entries, written by recordHistory at historyIndex.
	 */
	byte[] historyX = new byte[6];
	byte[] historyY = new byte[6];
	byte historyIndex = 0;
	Block targetUnit = null;
	Unit targetBuilding = null;
	Resource type;
	boolean useGroupSpeed = false;
	/**
	 * A pending order from setTarget, carried out on the next update. -1 means there is none.
	 */
	byte orderX = -1;
	byte orderY = -1;
	
	Random random = new Random();
	
	public Block(Battlefield map, byte tileX, byte tileY, Resource type, GameBoard player) {
		this.player = player;
		this.type = type;
		this.map = map;
		// Delays the first enemy scan in updateTarget by 2000 ms.
		thinkTimer = (short)2000;
		// Every Resource type sets maxHealth to 100, so units start with 100 hp.
		this.hp = this.type.maxHealth;
		this.tileX = tileX;
		this.tileY = tileY;
		this.targetX = tileX;
		this.targetY = tileY;
		// The pixel position starts exactly on the tile, so updateMovement sees the unit at rest.
		this.pixelX = (short)((tileX * map.chunkSize));
		this.pixelY = (short)((tileY * map.chunkSize));
		this.markOccupied();
		this.player.markArea(tileX, tileY, this.type.sightRange);
	}
	
	/**
	 * Only records the order; update calls moveTo on its next run. Both attack targets are
	 * cleared, so a later engage or follow must set its target after calling this.
	 */
	public void setTarget(byte targetX, byte targetY) {
		this.targetBuilding = null;
		this.targetUnit = null;
		this.orderX = targetX;
		this.orderY = targetY;
	}
	
	public void moveTo(byte targetX, byte targetY) {
		byte x, y, i, j;
		x = targetX;
		y = targetY;
		// Shift the destination forward until a passable cell is found
		while(map.tileMap.cells[x][y] >= 50) {
			if(x < map.mapSize - 2) {
				x++;
			}
			else if(y < map.mapSize - 2) {
				y++;
			}
			else {
				return;
			}
		}
		this.clearPathQueue();
		
		if(this.tileX != x || this.tileY != y) {
			this.targetX = x;
			this.targetY = y;
			// The path finder keeps its result in arrays shared by all units, so they are copied
			// out while the map is paused.
			this.map.paused = true;
			this.map.pathFinder.findPath(this.tileX, this.tileY, this.targetX, this.targetY, this.map, this);
			this.pathX = new byte[this.map.pathFinder.pathX.length];
			this.pathY = new byte[this.map.pathFinder.pathY.length];
			
			for(i = (byte) this.map.pathFinder.pathX.length; --i >= 0;) {
				this.pathX[i] = this.map.pathFinder.pathX[i];
			}
			
			for(j = (byte) this.map.pathFinder.pathY.length; --j >= 0;) {
				this.pathY[j] = this.map.pathFinder.pathY[j];
			}
			
			this.map.paused = false;
			this.pathLength = (byte)this.pathX.length;
			this.moving = true;
			// Runs after moving is set, so a path rejected as a repeat still leaves the unit
			// marked as moving until updateMovement stops it.
			recordHistory();
		}
	}
	
	public void recordHistory() {
		if(this.pathX == null || this.historyX.length == 0 || this.pathX.length == 0) {
			return;
		}
		
		// Searches the six history slots for the new path's first entry. A match means this path
		// was already tried, so clearPath drops it. Otherwise the entry goes in at historyIndex,
		// which wraps from 5 back to 0.
		byte j = 6;
		
		do {
			if (--j < 0) {
				historyX[historyIndex] = pathX[0];
				historyY[historyIndex] = pathY[0];
				++historyIndex;
				if(historyIndex > 5) {
					historyIndex = 0;
				}
				return;
			}
		} while (historyX[j] != pathX[0] || historyY[j] != pathY[0]);
		
		clearPath();
	}
	
	public void stepPath() {
		byte nextX, nextY;
		Block block;

		if(this.pathLength > 0) {
			// Looks at the next cell, pathLength - 1. Every branch that waits restores the count,
			// so the same cell is tried again on the next slice.
			this.pathLength--;
			nextX = this.pathX[this.pathLength];
			nextY = this.pathY[this.pathLength];
			this.stepCount++;
			this.moving = true;
			this.setFacing(nextX, nextY);
			
			// An enemy on the next cell turns the walk into a chase.
			if((block = map.getBlockAt(nextX, nextY)) != null && block.player.mode != this.player.mode) {
				this.pathLength++;
				this.follow(block);
				return;
			}
			
			if(block == this || block == null) {
				// A free cell is taken only while it stays within sightRange of the stored return
				// spot. Otherwise the path is dropped and the unit walks back to that spot.
				// prevX/prevY keep the old cell marked until updateMovement unmarks it on arrival.
				if(this.isNearRetreat(nextX, nextY)) {
					this.prevX = this.tileX;
					this.prevY = this.tileY;
					this.tileX = nextX;
					this.tileY = nextY;
					this.markOccupied();
					this.stepCount = 0;
					return;
				}
				
				this.resetPath();
				this.targetUnit = null;
				this.moveTo(this.blockedX, this.blockedY);
				this.blockedX = -1;
				this.blockedY = -1;
				return;
			}
			
			// A friend standing on the destination makes the unit wait there; after more than 100
			// waiting steps it gives up.
			if(nextX == this.targetX && nextY == this.targetY) {
				this.pathLength++;
				if(this.stepCount > 100) {
					this.resetPath();
				}
			}
			else if(block.moving && (block.facing - this.facing == 4 || block.facing - this.facing == -4)) {
				this.moving = false;
				this.stepCount = 0;
				this.pathLength++;
			}
			else {
				// On the first waiting step and every tenth after, it asks the idle friend to move
				// aside, avoiding the cell this unit wants next.
				if(this.stepCount % 10 == 0 || this.stepCount == 1) {
					if(this.pathLength > 0) {
						block.tryStepAround(this.pathX[this.pathLength - 1], this.pathY[this.pathLength - 1]);
					}
				}
				this.pathLength++;
			}
		}
	}
	
	/**
	 * Stops the unit on its current tile: the target becomes the tile, queued path marks are
	 * cleared, the sight area is revealed again and the pixel snaps to the cell.
	 */
	public void resetPath() {
		this.unmarkOccupied();
		player.setMarked(this.tileX, this.tileY, false);
		this.targetX = this.tileX;
		this.targetY = this.tileY;
		this.stepCount = 0;
		this.clearPathQueue();
		this.moving = false;
		this.player.markArea(this.tileX, this.tileY, this.type.sightRange);
		this.pixelX = (short)((this.tileX * map.chunkSize));
		this.pixelY = (short)((this.tileY * map.chunkSize));
		this.historyX = new byte[6];
		this.historyY = new byte[6];
		this.historyIndex = 0;
	}
	
	/**
	 * Drops the path and the unit target but keeps targetX/targetY and the position, so
	 * updateMovement may path again toward the same target.
	 */
	public void clearPath() {
		this.targetUnit = null;
		this.clearPathQueue();
		this.pathLength = 0;
		this.historyX = new byte[6];
		this.historyY = new byte[6];
		this.historyIndex = 0;
	}
	
	public void updateMovement(long elapsed) {
		// The speed comes from type.speed, or from player.groupSpeed when useGroupSpeed is set. It
		// must not be 0, or the division below throws.
		byte moveSpeed;
		if (useGroupSpeed)
			moveSpeed = player.groupSpeed;
		else
			moveSpeed = type.speed;

		short pixelX = (short)(tileX * map.chunkSize);
		short pixelY = (short)(tileY * map.chunkSize);
		// Pixels per 100 ms slice. Example: chunkSize 16 and speed 2 give 16 / 8 = 2, so one tile
		// takes 8 slices, or 800 ms; speed 3 gives 1.
		short stepSize = (short)(map.chunkSize / (moveSpeed << 2));
		
		moveAccumulator += elapsed;
		while (moveAccumulator > 100L) {
			this.moveAccumulator -= 100L;
			// The target pixel is taken each slice, as a slice may have stepped to the next tile.
			pixelX = (short)(tileX * map.chunkSize);
			pixelY = (short)(tileY * map.chunkSize);
			
			if (this.pixelX < pixelX)
				this.pixelX += stepSize;
			else if (this.pixelX > pixelX)
				this.pixelX -= stepSize;
			
			if (this.pixelY < pixelY)
				this.pixelY += stepSize;
			else if (this.pixelY > pixelY)
				this.pixelY -= stepSize;
			
			// Branches in order: arrived with no path left, then path empty but target elsewhere,
			// then standing on the cell so the next step can be taken.
			if (this.pathLength <= 0 && this.pixelX == pixelX && this.pixelY == pixelY && this.moving) {
				this.resetPath();
			}
			else if (this.pathLength <= 0 && (this.targetX != this.tileX || this.targetY != this.tileY)) {
				this.moveTo(this.targetX, this.targetY);
			}
			else if (this.pixelX == pixelX && pixelY == this.pixelY) {
				player.markArea(this.tileX, this.tileY, this.type.sightRange);
				if (this.isNearTarget()) {
					this.resetPath();
				}
				else if (this.stepCount < 100) {
					if (this.stepCount == 0) {
						// A stepCount of 0 means the last step was just committed, so the old cell
						// is unmarked now that the pixel has reached the new one.
						this.unmarkOccupied();
					}
					this.stepPath();
				}
				else {
					this.resetPath();
					if (this.tileX != this.targetX || this.tileY != this.targetY) {
						this.moveTo(this.targetX, this.targetY);
					}
				}
			}
			
			// The idle frame cycles 0, 1, 2 per slice while not attacking, and is reset to 0 once
			// the unit is at rest.
			if (this.phase == 0) {
				if (++this.idleFrame > 2)
					this.idleFrame = 0;
			}
		}

		if (this.pixelX == pixelX && pixelY == this.pixelY)
			this.idleFrame = 0;
	}
	
	public boolean isOnScreen() {
		if(dead) {
			return false;
		}
		
		// viewCols and viewRows bound the visible window from scrollX/scrollY. Both the current and
		// the previous cell must pass isVisible.
		if(tileX >= map.scrollX && tileX <= map.scrollX + map.viewCols && tileY >= map.scrollY && tileY <= (map.scrollY + map.viewRows) && map.tileMap.isVisible(tileX, tileY)) {
			// With no previous cell, only the current cell needs to be visible.
			if(prevX < 0 || prevY < 0) {
				return true;
			}
			else if(map.tileMap.isVisible(prevX, prevY)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isFree() {
		if(this.dead) {
			return false;
		}
		
		// A dead unit is never free. Otherwise it is free when the value of its cell is a multiple
		// of 10.
		if(map.tileMap.cells[tileX][tileY] % 10 == 0) {
			return true;
		}
		
		return false;
	}
	
	public void markOccupied() {
		// Resetting actionTimer means that after each step the unit attacks as soon as it is in
		// range.
		this.actionTimer = 0;
		// Building cells keep their value; only open cells count the units standing on them.
		if(!map.tileMap.hasBuilding(this.tileX, this.tileY)) {
			map.tileMap.cells[this.tileX][this.tileY] += this.player.mode;
		}
	}
	
	/** Brings the soldier out of a building onto the cell that the building gave it. */
	public void leaveBuilding() {
		dead = false;
		markOccupied();
	}
	
	public void unmarkOccupied() {
		// Clears prevX, so a second call does nothing.
		if(prevX >= 0) {
			if(!map.tileMap.hasBuilding(this.prevX, this.prevY)) {
				map.tileMap.cells[this.prevX][this.prevY] -= this.player.mode;
			}
			this.player.setMarked(this.prevX, this.prevY, false);
			prevX = -1;
			prevY = -1;
		}
	}
	
	public boolean canStepTo(byte targetX, byte targetY, byte avoidX, byte avoidY) {
		// Tries one candidate: it must be on the map, hold no own soldier, be open for this side
		// and not be the cell to avoid. The first candidate that passes starts a move and returns
		// true.
		if(targetX >= 0 && targetY >= 0 && targetX < this.map.mapSize && targetY < this.map.mapSize && !this.map.tileMap.hasSoldierOf(targetX, targetY, this.player.mode) && this.map.tileMap.isOpenFor(targetX, targetY, this.player.mode) && (avoidX != targetX || avoidY != targetY)) {
			this.moveTo(targetX, targetY);
			return true;
		}
		
		return false;
	}
	
	public void tryStepAround(byte avoidX, byte avoidY) {
		// Only idle units move aside. Candidates are tried in this order: E, S, W, N, SW, NW, SE,
		// NE (with +y being south), and short-circuiting stops at the first that works.
		if(!moving && phase == 0) {
			byte targetX = (byte)(this.tileX + 1);
			if(!this.canStepTo(targetX, this.tileY, avoidX, avoidY)) {
				byte targetY = (byte)(this.tileY + 1); 
				if(!this.canStepTo(this.tileX, targetY, avoidX, avoidY)) {
					targetX = (byte)(this.tileX - 1);
					if(!this.canStepTo(targetX, this.tileY, avoidX, avoidY)) {
						targetY = (byte)(this.tileY - 1);
						if(!this.canStepTo(this.tileX, targetY, avoidX, avoidY) && !this.canStepTo(targetX, (byte)(this.tileY + 1), avoidX, avoidY) && !this.canStepTo(targetX, targetY, avoidX, avoidY) && !this.canStepTo((byte)(this.tileX + 1), (byte)(this.tileY + 1), avoidX, avoidY)) {
							this.canStepTo((byte)(this.tileX + 1), targetY, avoidX, avoidY);
						}
					}
				}
			}
		}
	}
	
	public void follow(Block target) {
		this.targetX = target.tileX;
		this.targetY = target.tileY;
		// The range is judged against the new target.
		this.targetUnit = target;
		if(!this.isNearTarget()) {
			this.setTarget(this.targetX, this.targetY);
		}
		// This is set again after setTarget, because setTarget clears targetUnit.
		this.targetUnit = target;
	}
	
	public void engage(Unit target) {
		byte bestX, bestY, x, y;
		int spanX = 2;
		int spanY = 1;
		
		// Aims first at the building's anchor cell; isNearTarget also counts the extra cells of
		// larger tiers.
		this.targetX = target.column;
		this.targetY = target.row;
		
		if(!this.isNearTarget()) {
			bestX = (byte)(this.targetX - 1);
			bestY = (byte)(this.targetY - 1);
			if(target.unitType.tier == 1) {
				spanX = 1;
			}
			else if(target.unitType.tier == 4) {
				spanY = 2;
			}

			// Scans a box around the building. It spans attackRange on each side, plus spanX
			// columns and spanY rows for the footprint. Example: range 1 and tier 4 scan columns
			// col-1 to col+2 and rows row-1 to row+2. Both loops count down, so the last cell
			// accepted, which has the lowest x and then the lowest y, wins. The fallback is
			// (col-1, row-1).
			for(x = (byte)(this.targetX + this.type.attackRange + spanX); --x >= this.targetX - this.type.attackRange;) {
				for(y = (byte)(this.targetY + this.type.attackRange + spanY); --y >= this.targetY - this.type.attackRange;) {
					if(x >= 0 && x < map.mapSize && y >= 0 && y < map.mapSize && map.tileMap.cells[x][y] >= 0 && map.tileMap.cells[x][y] <= 2 && !this.player.isMarked(x, y)) {
						bestX = x;
						bestY = y;
					}
				}
			}
			this.setTarget(bestX, bestY);
		}
		
		// Set after setTarget, because setTarget clears targetBuilding.
		this.targetBuilding = target;
	}
	
	public void clearPathQueue() {
		// Walks the remaining path cells from the end and clears their player marks. If the count
		// equals the array length, it first steps back into range. With no path only the count is
		// reset.
		while(this.pathLength >= 0 && pathX != null) {
			if(this.pathLength == this.pathX.length && this.pathLength > 0) {
				this.pathLength--;
			}
			
			if(this.pathLength < this.pathX.length) {
				this.player.setMarked(this.pathX[this.pathLength], this.pathY[this.pathLength], false);
			}
			this.pathLength--;
		}
		this.pathLength = 0;
	}
	
	public void update(long elapsed) {
		Unit unit;
	
		if (this.orderX >= 0 && this.orderY >= 0) {
			this.moveTo(this.orderX, this.orderY);
			this.orderX = -1;
			this.orderY = -1;
		}
			
		if (this.targetUnit != null && (this.targetUnit.hp <= 0 || this.targetUnit.dead)) {
			this.targetUnit = null;
		}

		if (this.targetBuilding != null && this.targetBuilding.health < 0) {
			this.targetBuilding = null;
		}
			
		// A garrisoned unit is flagged dead, so it skips everything below until leaveBuilding
		// clears the flag.
		if (this.dead) {
			return;
		}
		
		// deathTimer starts at 1 when hp runs out. After about 3500 ms the unit leaves map.corpses.
		if (this.deathTimer > 0) {
			this.deathTimer = (short)(this.deathTimer + elapsed);
			if(this.deathTimer > 3500) {
				this.map.corpses.removeElement(this);
			}
		}
		else {
			if(this.flashing) {
				this.flashTimer = (short)(this.flashTimer + elapsed);
				if(this.flashTimer > 2000) {
					this.flashTimer = (short)0;
					this.flashing = false;
				}
			}
			
			if(this.moving) {
				this.updateMovement(elapsed);
			}
		
			// A retreating unit that stops on a building cell is handed to that building and
			// hidden as dead.
			if(!this.moving && this.retreating && this.map.tileMap.hasBuilding(this.tileX, this.tileY)) {
				this.retreating = false;
				if((unit = this.player.buildingAt(this.tileX, this.tileY)) != null) {
					this.dead = true;
					this.selected = false;
					unit.garrison(this);
				}
			}
			
			if(this.targetUnit == null && this.targetBuilding == null) {
				this.phase = 0;
				if(this.blockedX >= 0 && this.blockedY >= 0) {
					this.moveTo(this.blockedX, this.blockedY);
					this.blockedX = -1;
					this.blockedY = -1;
				}
			}
			else if(this.isNearTarget() && !this.moving) {
				if(this.targetUnit != null) {
					this.setFacing(this.targetUnit.tileX, this.targetUnit.tileY);
				}
				if(this.targetBuilding != null) {
					this.setFacing(this.targetBuilding.column, this.targetBuilding.row);
				}
		
				// The attack interval is attackDelay * 250 ms: 1000 ms for 4, 4000 ms for 16.
				// phase switches between 1 and 2 on each attack.
				if(this.actionTimer > this.type.attackDelay * 250 && this.phase == 1) {
					this.phase = (byte)2;
				}
		
				short interval = (short)(this.type.attackDelay * 250);
				// markOccupied leaves actionTimer at 0, so the first in-range frame attacks at
				// once. Each attack subtracts the interval and elapsed time adds it back. Example:
				// attackDelay 4 gives 0, then -1000, and the next attack comes 1000 ms later.
				while(this.actionTimer >= 0) {
					this.actionTimer = (short)(this.actionTimer - interval);
					if(this.phase == 1) {
						this.phase = (byte)2;
					}
					else {
						this.phase = (byte)1;
					}
			
					if(this.targetUnit != null) {
						// Types 3 and 2 fire projectiles. Other types hit directly.
						if(this.type.type == 3) {
							// The last argument tells the projectile to hit a unit (0) or a
							// building (1) on its target cell.
							map.addProjectile((byte)1, this.tileX, this.tileY, this.targetUnit.tileX, this.targetUnit.tileY, this.type.attack, (byte)0);
							map.startCooldown(104);
						}
						else if(this.type.type == 2) {
							map.addProjectile((byte)0, this.tileX, this.tileY, this.targetUnit.tileX, this.targetUnit.tileY, this.type.attack, (byte)0);
							map.startCooldown(100);
						}
						else {
							targetUnit.takeDamage(this.type.attack);
							map.startCooldown(105);
						}
					}
			
					if(this.targetBuilding != null) {
						if(this.type.type == 3) {
							map.addProjectile((byte)1, this.tileX, this.tileY, this.targetBuilding.column, this.targetBuilding.row, this.type.attack, (byte)1);
							map.startCooldown(104);
						}
						else if(this.type.type == 2) {
							map.addProjectile((byte)0, this.tileX, this.tileY, this.targetBuilding.column, this.targetBuilding.row, this.type.attack, (byte)1);
							map.startCooldown(100);
						}
						else {
							this.targetBuilding.takeDamage(this.type.attack);
							map.startCooldown(105);
						}
					}
				}
				this.actionTimer = (short)(this.actionTimer + elapsed);
			}
			else if(this.targetUnit != null && (this.targetUnit.tileX != this.targetX || this.targetUnit.tileY != this.targetY) && this.pixelX == this.tileX * map.chunkSize && this.pixelY == this.tileY * map.chunkSize) {
				// A unit in stance 2 holds its place and does not chase a target that moves.
				if(this.stance != 2) {
					this.moveTo(this.targetUnit.tileX, this.targetUnit.tileY);
				}
			}
			else if(this.targetBuilding != null && !this.moving) {
				this.engage(this.targetBuilding);
			}
		
			if(this.animState > 0) {
				this.toggleAnim();
			}
			
			this.updateTarget(elapsed);
		}
	}
	
	public void takeDamage(byte damage) {
		byte hitRoll = 0;
		
		// Draws again until the roll falls between 2 and 6.
		while(hitRoll < 2 || hitRoll > 6) {
			hitRoll = (byte)Math.abs((int)this.random.nextInt() / 21474836 * 6 / 100);
		}
		// Damage falls by defense tenths, then by hitRoll tenths, both truncated. Example: 20
		// with defense 4 gives 12. With roll 3 that gives 12 - 3 = 9.
		byte j = (byte)(damage - damage * type.defense / 10);
		j = (byte)(j - j * hitRoll / 10);
		this.hp = (byte)(this.hp - j);
		this.player.startBlink();
		this.flashing = true;
		this.flashTimer = (short)0;
		this.handleDeath();
	}
	
	public void handleDeath() {
		if(this.animState > 0) {
			this.toggleAnim();
		}
		
		// hp may go below zero. The body stays in map.corpses until update's death timer removes
		// it, and the cells it holds are released at once.
		if(this.hp <= 0) {
			this.deathTimer = (short)1;
			this.flashing = false;
			unmarkOccupied();
			this.clearPathQueue();
			this.player.removeUnit(this);
		}
	}
	
	public boolean isNearTarget() {
		byte sumDistance;
		byte distanceX;
		byte distanceY;
		
		if(this.targetUnit != null) {
			distanceX = (byte)Math.abs(this.targetUnit.tileX - this.tileX);
			distanceY = (byte)Math.abs(this.targetUnit.tileY - this.tileY);
			sumDistance = (byte)(distanceX + distanceY);
			// The range is a clipped diamond: each axis within attackRange and the sum within
			// attackRange + 1. Range 1 allows diagonals (1+1=2). Range 3 accepts (3,1) but not
			// (3,2).
			if(distanceX <= this.type.attackRange && distanceY <= this.type.attackRange && sumDistance <= this.type.attackRange + 1) {
				return true;
			}
		}
		
		if(this.targetBuilding != null) {
			distanceX = (byte)Math.abs(this.targetBuilding.column - this.tileX);
			distanceY = (byte)Math.abs(this.targetBuilding.row - this.tileY);
			sumDistance = (byte)(distanceX + distanceY);
			if(distanceX <= this.type.attackRange && distanceY <= this.type.attackRange && sumDistance <= this.type.attackRange + 1) {
				return true;
			}
			
			// Tier 2 and above also occupy the cell to the right; tier 4 adds the row below, for a
			// 2x2 footprint.
			if(this.targetBuilding.unitType.tier >= 2) {
				distanceX = (byte)Math.abs(this.targetBuilding.column + 1 - this.tileX);
				distanceY = (byte)Math.abs(this.targetBuilding.row - this.tileY);
				sumDistance = (byte)(distanceX + distanceY);
				if(distanceX <= this.type.attackRange && distanceY <= this.type.attackRange && sumDistance <= this.type.attackRange + 1) {
					return true;
				}
			}
			
			if(this.targetBuilding.unitType.tier == 4) {
				distanceX = (byte)Math.abs(this.targetBuilding.column - this.tileX);
				distanceY = (byte)Math.abs(this.targetBuilding.row + 1 - this.tileY);
				sumDistance = (byte)(distanceX + distanceY);
				
				if(distanceX <= this.type.attackRange && distanceY <= this.type.attackRange && sumDistance <= this.type.attackRange + 1) {
					return true;
				}
				
				distanceX = (byte)Math.abs(this.targetBuilding.column + 1 - this.tileX);
				distanceY = (byte)Math.abs(this.targetBuilding.row + 1 - this.tileY);
				sumDistance = (byte)(distanceX + distanceY);
				if(distanceX <= this.type.attackRange && distanceY <= this.type.attackRange && sumDistance <= this.type.attackRange + 1) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public void toggleAnim() {
		if(animState == 0) {
			animState = 1;
		}
		else if(animState == 1) {
			animState = 0;
		}
	}
	
	/**
	 * A target on the unit's own cell leaves facing unchanged.
	 */
	public void setFacing(byte targetX, byte targetY) {
		if(this.tileY < targetY) {
			if(this.tileX < targetX) {
				this.facing = (byte)2;
			}
			else if(this.tileX > targetX) {
				this.facing = (byte)4;
			}
			else {
				this.facing = (byte)3;
			}
		}
		else if(this.tileY > targetY) {
			if(this.tileX < targetX) {
				this.facing = (byte)0;
			}
			else if(this.tileX > targetX) {
				this.facing = (byte)6;
			}
			else {
				this.facing = (byte)7;
			}
		}
		else {
			if(this.tileX < targetX) {
				this.facing = (byte)1;
			}
			else if(this.tileX > targetX) {
				this.facing = (byte)5;
			}
		}
	}
	
	public void updateTarget(long elapsed) {
		Block block;
		Block nearest;
		Unit unit;
		byte range;
		
		if(!this.moving && this.targetUnit == null && this.targetBuilding == null) {
			// Scans every 2000 ms while idle. The priority is an enemy unit in range, then whoever
			// hit this unit while flashing, then the attacker of the nearest friendly unit. Stance 2
			// scans only attackRange. Stance 1 stores its spot so it can walk back.
			if(thinkTimer <= 0) {
				if(stance == 2) {
					range = this.type.attackRange;
				}
				else {
					range = this.type.sightRange;
				}
				
				if((block = this.map.findBlockNear(tileX, this.tileY, range, this.player.mode)) != null) {
					if(stance == 1 && blockedX < 0 && blockedY < 0) {
						blockedX = this.tileX;
						blockedY = this.tileY;
					}
					this.follow(block);
				}
				else if(this.flashing && stance != 2) {
					if((block = this.map.findAttackerOf(this)) != null) {
						this.follow(block);
					}
				}
				else if(stance != 2 && (nearest = this.player.findNearestUnit(this)) != null && (block = this.map.findAttackerOf(nearest)) != null) {
					this.follow(block);
				}
				 
				// A unit target takes priority, so any building target is dropped.
				if(this.targetUnit != null) {
					this.targetBuilding = null;
				}
			
				// With no unit found, an enemy building within range is engaged.
				if(this.phase == 0 && this.targetUnit == null && (unit = this.map.findUnitNear(tileX, this.tileY, range, this.player.mode)) != null) {
					this.engage(unit);
				}
			
				this.thinkTimer = (short)2000;
			}
			
			// Counts down on every idle call and is reset to 2000 after each scan.
			this.thinkTimer = (short)(this.thinkTimer - elapsed);
		}
	}
	
	/**
	 * The same clipped-diamond test as isNearTarget, but using sightRange around the stored return
	 * spot. With no spot, every cell passes.
	 */
	public boolean isNearRetreat(byte targetX, byte targetY) {
		if(this.blockedX < 0 && this.blockedY < 0) {
			return true;
		}
		else {
			byte distanceX = (byte)Math.abs(this.blockedX - targetX);
			byte distanceY = (byte)Math.abs(this.blockedY - targetY);
			byte sumDistance = (byte)(distanceX + distanceY);
			
			if(distanceX <= this.type.sightRange && distanceY <= this.type.sightRange && sumDistance <= this.type.sightRange + 1) {
				return true;
			}
			return false;
		}
	}
}
