import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The board rules the jobs rest on: cell codes, costs and caps, damage and death. */
public class BoardRulesTest {

  static Battlefield field(int fill) {
    return PathRulesTest.field(fill);
  }

  static Block soldier(Battlefield b, GameBoard g, int x, int y, Resource type) {
    Block k = new Block(b, (byte) x, (byte) y, type, g);
    g.units.addElement(k);
    return k;
  }

  static Unit build(GameBoard g, int x, int y, int type) {
    g.placeBuilding((byte) x, (byte) y, (byte) type);
    return (Unit) g.buildings.lastElement();
  }

  /** A cell is terrain + building (10 / 30) + soldier (20 / 40) + fog digit 0, 1 or 2. */
  @Test
  public void cellEncoding() {
    Battlefield b = field(2); // unexplored open ground
    GridBoard grid = b.tileMap;
    byte[][] c = grid.cells;
    GameBoard me = b.baseLayer;
    GameBoard foe = b.overlayLayer;
    Block mine = soldier(b, me, 30, 30, me.firstSide);
    assertEquals(20, c[30][30]);
    assertEquals(0, c[34][31]); // inside sight 4 (Manhattan 5)
    assertEquals(2, c[34][32]);
    assertEquals(2, c[35][30]);
    Block theirs = soldier(b, foe, 31, 30, foe.firstSide);
    assertEquals(40, c[31][30]);
    assertTrue(grid.hasEnemySoldier((byte) 31, (byte) 30, (byte) 20));
    assertFalse(grid.hasEnemySoldier((byte) 30, (byte) 30, (byte) 20));
    // The last argument is the asking side's soldier code: seen from 40, the 20 is an enemy.
    assertTrue(grid.hasEnemySoldier((byte) 30, (byte) 30, (byte) 40));
    assertFalse(grid.isOpenFor((byte) 31, (byte) 30, (byte) 20));
    assertTrue(grid.isOpenFor((byte) 30, (byte) 30, (byte) 20));
    assertTrue(grid.hasSoldierOf((byte) 30, (byte) 30, (byte) 20));

    b.baseLayer.gold = 500;
    Unit farm = build(me, 28, 30, 2);
    assertEquals(10, c[28][30]);
    assertTrue(grid.hasBuilding((byte) 28, (byte) 30));
    // A 10 building counts as an enemy only to the 40 side.
    assertTrue(grid.hasEnemyBuilding((byte) 28, (byte) 30, (byte) 40));
    assertFalse(grid.hasEnemyBuilding((byte) 28, (byte) 30, (byte) 20));
    foe.gold = 500;
    Unit house = build(foe, 27, 31, 1); // two cells wide
    assertEquals(30, c[27][31]);
    assertEquals(30, c[28][31]);
    assertTrue(grid.hasEnemyBuilding((byte) 28, (byte) 31, (byte) 20));
    assertTrue(grid.isRevealed((byte) 28, (byte) 31));
    assertFalse(grid.isOpenFor((byte) 28, (byte) 31, (byte) 20));
    c[29][29] = 52; // forest or rock
    assertFalse(grid.isOpenFor((byte) 29, (byte) 29, (byte) 20));

    c[10][10] = 0; // seen once, now out of sight
    me.recomputeOccupancy();
    assertTrue(grid.isRemembered((byte) 10, (byte) 10)); // remembered
    assertTrue(grid.isUnexplored((byte) 50, (byte) 50)); // never seen
    assertTrue(grid.isVisible((byte) 34, (byte) 31)); // in sight
    // Recomputing occupancy leaves the soldier's own cell at 20.
    assertEquals(20, c[30][30]);

    me.removeBuilding(farm);
    assertEquals(3, foe.incomeRate);
    foe.removeBuilding(house);
    assertEquals(2, foe.incomeRate); // the house's income goes with it
    assertEquals(0, c[28][30]);
    assertEquals(0, c[28][31]);
    // hp 1 makes the hit fatal, and a dead soldier's cell code is cleared.
    mine.hp = 1;
    mine.takeDamage((byte) 40);
    theirs.hp = 1;
    theirs.takeDamage((byte) 40);
    assertEquals(0, c[30][30]);
    assertEquals(0, c[31][30]);
  }

  /** Buildings, soldiers and upgrades cost gold only when they go ahead; the caps hold. */
  @Test
  public void costsAndCaps() {
    Battlefield b = field(0);
    GameBoard me = b.baseLayer;
    me.gold = 100;
    build(me, 10, 10, 4);
    // Type 4 costs 80: 100 gold leaves 20.
    assertEquals(20, me.gold);
    me.placeBuilding((byte) 12, (byte) 10, (byte) 4);
    // 201 means too little gold; nothing is placed and nothing charged.
    assertEquals(201, me.alertCode);
    assertEquals(1, me.buildings.size());
    assertEquals(20, me.gold);
    assertEquals(0, b.tileMap.cells[12][10]);
    me.gold = 5000;
    // Buildings of type 2 take one cell, so stepping x by one fills a row until the cap of 36.
    for (int x = 1; me.buildings.size() < 36; x++) {
      me.placeBuilding((byte) x, (byte) 20, (byte) 2);
    }
    me.alertCode = 0;
    me.placeBuilding((byte) 50, (byte) 30, (byte) 2);
    assertEquals(301, me.alertCode);
    assertEquals(36, me.buildings.size());
    assertEquals(0, b.tileMap.cells[50][30]);

    Battlefield f = field(0);
    GameBoard g = f.overlayLayer;
    Unit castle = build(g, 3, 3, 0);
    castle.activate();
    // Training costs 20 (100 leaves 80), so 15 is too little.
    g.gold = 15;
    castle.startTask((byte) 0);
    assertEquals(201, g.alertCode);
    assertEquals(-1, castle.taskIndex);
    assertEquals(0, castle.cooldown);
    g.gold = 100;
    for (int i = 0; i < 4; i++) {
      soldier(f, g, 10 + i, 10, g.firstSide);
    }
    castle.startTask((byte) 0);
    assertEquals(205, g.alertCode); // the castle feeds four soldiers; a fifth needs a farm
    Unit farm = build(g, 20, 20, 2);
    farm.activate();
    g.gold = 100;
    castle.startTask((byte) 0);
    assertEquals(0, castle.taskIndex);
    assertEquals(80, g.gold);
    // The cooldown is the training time: 10000 ms.
    assertEquals(10000, castle.cooldown);
    castle.startTask((byte) 0);
    assertEquals(203, g.alertCode);
    assertEquals(80, g.gold);
    Unit depot = build(g, 30, 30, 4);
    depot.activate();
    for (int i = 4; i < 7; i++) {
      soldier(f, g, 10 + i, 10, g.firstSide);
    }
    depot.startTask((byte) 1); // seven soldiers and the castle's pending one fill two farms' places
    assertEquals(205, g.alertCode);
    assertEquals(-1, depot.taskIndex);

    // Eight more farms raise the places above 34, so the 252 below comes from the soldier count
    // alone.
    for (int i = 0; i < 8; i++) {
      build(g, 40 + i, 40, 2).activate();
    }
    g.gold = 1000;
    for (int i = 7; i < 34; i++) {
      soldier(f, g, 10 + i % 20, 12 + i / 20, g.firstSide);
    }
    depot.startTask((byte) 1);
    assertEquals(252, g.alertCode); // 34 soldiers and one in training
    // A refused task charges nothing.
    assertEquals(1000, g.gold);

    Job upgrade = depot.findJob(g.secondSide, (byte) 1);
    // The upgrade costs exactly 40, so 39 is refused and 40 leaves 0.
    g.gold = 39;
    depot.startJob(upgrade);
    assertNull(depot.job);
    assertEquals(201, g.alertCode);
    g.gold = 40;
    depot.startJob(upgrade);
    assertSame(upgrade, depot.job);
    assertEquals(0, g.gold);
  }

  /** Hits take off less than their strength, kill at no hp, and let a hit soldier strike back. */
  @Test
  public void damageAndDeath() {
    Battlefield b = field(0);
    GameBoard me = b.baseLayer;
    GameBoard foe = b.overlayLayer;
    Block a = soldier(b, me, 20, 20, me.firstSide);
    Block e = soldier(b, foe, 26, 20, foe.thirdSide); // an archer out of a's sight
    // Following a makes e the attacker that findAttackerOf reports.
    e.follow(a);
    for (int i = 0; i < 20; i++) {
      a.hp = 100;
      a.takeDamage((byte) 40); // 40 less 4 tenths defence, then 2..6 tenths: 10..20
      assertTrue("hp " + a.hp, a.hp >= 80 && a.hp <= 90);
    }
    assertTrue(a.flashing);
    assertTrue(me.blinking);
    assertSame(e, b.findAttackerOf(a));
    // Clearing thinkTimer lets updateTarget pick a target on this call, here the unseen attacker.
    a.thinkTimer = 0;
    a.updateTarget(1);
    assertSame(e, a.targetUnit);

    a.hp = 5;
    a.takeDamage((byte) 40);
    assertFalse(me.units.contains(a));
    assertTrue(b.corpses.contains(a));
    // A new corpse starts with deathTimer 1.
    assertEquals(1, a.deathTimer);
    assertEquals(0, b.tileMap.cells[20][20]);

    Unit castle = build(me, 3, 3, 0);
    castle.activate();
    Block guard = soldier(b, me, 3, 3, me.firstSide);
    guard.hp = 80;
    // A garrisoned soldier is marked dead; healing never lifts hp past 100.
    guard.dead = true;
    castle.garrison(guard);
    for (int i = 0; i < 6; i++) {
      // A healTimer past 3000 makes each update heal once.
      castle.healTimer = 3001;
      castle.update(1);
      assertTrue(guard.hp <= 100);
    }
    assertEquals(100, guard.hp);

    foe.gold = 500;
    Unit farm = build(foe, 40, 40, 2);
    int before = farm.cooldown;
    farm.takeDamage((byte) 100);
    assertTrue(farm.cooldown > before); // still being built: the work takes longer
    assertEquals(1, farm.health);
    farm.update(1);
    assertTrue(foe.buildings.contains(farm)); // past the full span it is at 0%, not dead
    assertEquals(0, farm.health);
    Unit core = build(foe, 50, 50, 0);
    core.activate();
    core.takeDamage((byte) 40);
    // A castle hit of 40 takes 16..32 from its 3500.
    assertTrue(core.health >= 3500 - 32 && core.health <= 3500 - 16);
    assertTrue(core.flashing);
    Block inside = soldier(b, foe, 50, 50, foe.firstSide);
    inside.dead = true;
    core.garrison(inside);
    // At 0 health any hit destroys it, and the garrison is let out onto a free cell outside the
    // footprint.
    core.health = 0;
    core.takeDamage((byte) 10);
    assertFalse(foe.buildings.contains(core));
    assertTrue(b.ruins.contains(core));
    assertSame(foe, b.loser); // the foe's castle fell: the battle is won
    assertEquals(0, b.tileMap.cells[51][51]);
    assertFalse(inside.dead);
    assertFalse(inside.tileX >= 50 && inside.tileX <= 51
        && inside.tileY >= 50 && inside.tileY <= 51);
    // The released soldier is marked as a 40 soldier on its new cell.
    assertEquals(40, b.tileMap.cells[inside.tileX][inside.tileY]);

    Block target = soldier(b, foe, 30, 20, foe.firstSide);
    Projectile shot = new Projectile((byte) 0, (byte) 30, (byte) 20, (byte) 30, (byte) 20, b,
        (byte) 20, (byte) 0);
    b.projectiles.addElement(shot);
    shot.update(1000); // three steps' time, all inside the hit range: one hit
    assertFalse(b.projectiles.contains(shot));
    assertTrue("hp " + target.hp, target.hp >= 90); // one hit of 20 takes 5..10

    for (int x = 9; x <= 11; x++) {
      for (int y = 9; y <= 11; y++) {
        b.tileMap.cells[x][y] = (byte) (x == 10 && y == 10 ? 0 : 52); // rock all round
      }
    }
    Unit wall = build(foe, 10, 10, 2);
    Block walledIn = soldier(b, foe, 10, 10, foe.firstSide);
    walledIn.dead = true;
    wall.garrison(walledIn); // no free neighbour: it comes out where it stands
    assertFalse(walledIn.dead);
    assertEquals(10, walledIn.tileX);
    assertEquals(10, walledIn.tileY);
  }
}
