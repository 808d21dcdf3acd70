/*
 * Two end-to-end battle tests start the game through Phone, press keys as a player would, and
 * advance the battle with Phone.play until a condition holds or a time limit runs out. The first
 * follows the castle as it trains, upgrades, repairs and garrisons a soldier. The second follows a
 * soldier as it changes stance and fights. A non-negative return from Phone.play is read as the
 * condition having held, and the returned milliseconds are checked against expected durations.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Buildings and soldiers at work, with the battle advanced from the test thread. */
public class BattleTest {

  /**
   * Each test opens with Phone.start, and this Phone.stop after every test pairs with it.
   */
  @After
  public void tearDown() {
    Phone.stop();
  }

  /**
   * True when the soldier's tile lies in the square from column-1..column+2 and row-1..row+2 and
   * is not itself a building cell; for a building at (10,10), tiles 9..12 on both axes qualify.
   */
  static boolean touches(Block s, Unit u) {
    return s.tileX >= u.column - 1 && s.tileX <= u.column + 2
        && s.tileY >= u.row - 1 && s.tileY <= u.row + 2
        && u.world.buildingAt(s.tileX, s.tileY) == null;
  }

  // The castle trains a soldier in about trainingTime x 10000 ms of play, an upgrade raises the
  // soldier type's attack, repair restores the castle, and a garrisoned soldier is let out.
  @Test
  public void castleTrainsUpgradesRepairsAndReleases() {
    GameMidlet m = Phone.start();
    final Battlefield b = Phone.battle(m);
    final GameBoard me = b.baseLayer;
    final Unit core = (Unit) me.buildings.firstElement();

    // With only the castle built, key 1's next-building step lands on it.
    Phone.press(m, '1');
    assertSame(core, me.focus);
    Phone.press(m, '0');
    assertEquals(2, b.mode); // building panel
    // Gold is read first so the training price can be checked as a difference.
    int gold = me.gold;
    Phone.press(m, '1'); // train a soldier
    assertEquals(0, core.taskIndex);
    assertEquals(gold - me.firstSide.price, me.gold);
    Phone.press(m, '1');
    // 203 is the alert for a second training order while the first is still pending.
    assertEquals(203, me.alertCode); // busy
    // The side starts with one soldier, so a size of two means the recruit has appeared.
    long took = Phone.play(b, 60000, new Phone.Cond() {
      public boolean ok() {
        return me.units.size() == 2;
      }
    });
    assertTrue("trained in " + took + " ms", took >= 9000 && took <= 11000);
    final Block recruit = (Block) me.units.lastElement();
    assertSame(me.firstSide, recruit.type);
    assertTrue(touches(recruit, core));
    // After delivery, taskIndex returns to -1 and the cooldown to 0.
    assertEquals(-1, core.taskIndex);
    assertEquals(0, core.cooldown);

    int attack = me.firstSide.attack;
    gold = me.gold;
    Phone.press(m, '3'); // the attack upgrade
    assertNotNull(core.job);
    Job job = core.job;
    assertEquals(gold - job.cost, me.gold);
    // The upgrade is complete once core.job is null again.
    assertTrue(Phone.play(b, 11000, new Phone.Cond() {
      public boolean ok() {
        return core.job == null;
      }
    }) >= 0);
    assertEquals(attack + job.offense, me.firstSide.attack);
    // recruit.type is the same object as firstSide, so the upgraded attack shows on soldiers
    // already trained.
    assertEquals(me.firstSide.attack, recruit.type.attack);
    assertFalse(me.coreType.queue.contains(job));

    // Damage is needed first so that repair has health to restore.
    core.takeDamage((byte) 100);
    assertTrue(core.health < core.unitType.maxHealth);
    // Key 4 toggles repair: on, off, then on again for the run below.
    Phone.press(m, '4');
    assertTrue(core.repairing);
    Phone.press(m, '4');
    assertFalse(core.repairing);
    Phone.press(m, '4');
    assertTrue(Phone.play(b, 10000, new Phone.Cond() {
      public boolean ok() {
        return core.health == core.unitType.maxHealth;
      }
    }) >= 0);
    // Repair switches itself off once health reaches its maximum.
    assertFalse(core.repairing);

    // The recruit is sent into the castle, then let out.
    Phone.press(m, '*');
    assertEquals(1, b.mode);
    b.cursorX = recruit.tileX;
    b.cursorY = recruit.tileY;
    // With no scroll, cursor coordinates equal tile coordinates.
    b.scrollX = b.scrollY = 0;
    Phone.press(m, '5');
    assertTrue(recruit.selected);
    b.cursorX = core.column;
    b.cursorY = core.row;
    // A second 5 on the castle while a soldier is selected orders it inside, and it retreats
    // there.
    Phone.press(m, '5');
    assertTrue(recruit.retreating);
    assertTrue(Phone.play(b, 20000, new Phone.Cond() {
      public boolean ok() {
        // Entering the castle marks the soldier dead and places it in core.queue.
        return recruit.dead;
      }
    }) >= 0);
    assertTrue(core.queue.contains(recruit));
    Phone.press(m, '5'); // no selection now: focus the castle
    assertSame(core, me.focus);
    // 0 opens the castle's panel and 5 empties its queue, putting the recruit back beside the
    // walls.
    Phone.press(m, "05");
    assertEquals(0, core.queue.size());
    assertFalse(recruit.dead);
    assertTrue(touches(recruit, core));
    assertTrue(b.tileMap.hasSoldierOf(recruit.tileX, recruit.tileY, (byte) 20));
  }

  // Stance keys, a fight with damage and death, the castle's projectiles.
  @Test
  public void soldiersTakeStanceFightAndDie() {
    GameMidlet m = Phone.start();
    final Battlefield b = Phone.battle(m);
    final Block soldier = (Block) b.baseLayer.units.firstElement();
    // Two steps right and two down put the cursor on the starting soldier, and 5 selects it.
    Phone.press(m, "66885");
    assertTrue(soldier.selected);
    Phone.press(m, '0');
    assertEquals(2, b.mode); // unit panel
    // Key 1 steps the stance up through 0, 1, 2 and wraps; key 3 steps it down.
    Phone.press(m, '1');
    assertEquals(1, soldier.stance);
    Phone.press(m, '1');
    assertEquals(2, soldier.stance);
    Phone.press(m, '1');
    assertEquals(0, soldier.stance); // wraps
    Phone.press(m, '3');
    assertEquals(2, soldier.stance);
    Phone.press(m, '3');
    assertEquals(1, soldier.stance);
    Phone.press(m, '*');
    assertEquals(1, b.mode);

    // A knight, as the barracks would deploy it, and a foe beside both and the castle.
    Block knight = new Block(b, (byte) 1, (byte) 3, b.baseLayer.secondSide, b.baseLayer);
    b.baseLayer.units.addElement(knight);
    final Block foe = new Block(b, (byte) 1, (byte) 2, b.overlayLayer.firstSide, b.overlayLayer);
    b.overlayLayer.units.addElement(foe);
    // An array lets the anonymous condition record a shot seen on any step.
    final boolean[] shot = {false};
    long t = Phone.play(b, 60000, new Phone.Cond() {
      public boolean ok() {
        shot[0] |= !b.projectiles.isEmpty();
        return foe.hp <= 0;
      }
    });
    assertTrue("the foe fell", t >= 0);
    assertTrue("the castle fired", shot[0]);
    assertTrue("the foe struck back", soldier.hp < 100 || knight.hp < 100);
    assertTrue(knight.hp > 0);
    assertFalse(b.overlayLayer.units.contains(foe));
    assertTrue(b.corpses.contains(foe));
    // 40 is the foe's soldier code, so (1,2) no longer holds a foe soldier.
    assertFalse(b.tileMap.hasSoldierOf((byte) 1, (byte) 2, (byte) 40));
    // Another 4000 ms lets the corpse time out and leave the list.
    Phone.play(b, 4000);
    assertFalse(b.corpses.contains(foe));
  }
}
