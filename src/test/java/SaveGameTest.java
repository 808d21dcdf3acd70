/*
 * Checks that a battle survives quitting and continuing. quitSavesAndContinueRestores changes many
 * parts of both sides and snapshots them as text with side and base. It then quits through the
 * MIDlet, loads the record with GameStorage and compares the text, and also continues the battle
 * from the menu of a relaunched MIDlet. fullBattleStillSaves fills both sides to their limits with
 * fill before the same round trip. codecsKeepAllBytes round-trips ints, longs and shorts through
 * GameStorage's byte codecs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Quit saves the battle and the menu's continue entry restores it. */
public class SaveGameTest {

  /** Everything one side keeps in the save, as text, so that a mismatch shows where. */
  static String side(GameBoard g) {
    // Lines follow the order of each Vector, so a battle restored with its units or buildings in
    // another order fails the comparison even if nothing was lost.
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < g.units.size(); i++) {
      Block k = (Block) g.units.elementAt(i);
      sb.append("soldier ").append(k.tileX).append(',').append(k.tileY).append(" stance ")
          .append(k.stance).append(" type ").append(k.type.type).append(" inside ").append(k.dead)
          .append('\n');
    }
    for (int i = 0; i < g.buildings.size(); i++) {
      Unit u = (Unit) g.buildings.elementAt(i);
      // A null queue prints as garrison 0, the same as an empty queue, so only the garrison count
      // is compared, not who is inside.
      sb.append("building ").append(u.unitType.type).append(" at ").append(u.column).append(',')
          .append(u.row).append(" health ").append(u.health).append(" percent ").append(u.percent)
          .append(" task ").append(u.taskIndex).append(" idle ").append(u.idle)
          .append(" cooldown ").append(u.cooldown).append(" garrison ")
          .append(u.queue == null ? 0 : u.queue.size()).append('\n');
    }
    // Queued jobs are compared only by id, read from the four building types in this fixed order.
    Vector[] queues = {g.coreType.queue, g.quarryType.queue, g.depotType.queue, g.turretType.queue};
    sb.append("jobs");
    for (int q = 0; q < queues.length; q++) {
      for (int i = 0; i < queues[q].size(); i++) {
        sb.append(' ').append(((Job) queues[q].elementAt(i)).id);
      }
    }
    for (byte t = 0; t < 4; t++) {
      Resource r = g.getSide(t);
      sb.append("\ntype ").append(t).append(" defence ").append(r.defense).append(" attack ")
          .append(r.attack);
    }
    return sb.toString();
  }

  /**
   * Adds the gold and income that side leaves out; the foe's income is checked on its own below.
   */
  static String base(Battlefield b) {
    GameBoard g = b.baseLayer;
    return "gold " + g.gold + " income " + g.incomeRate + "\n" + side(g);
  }

  /** Quit (destroyApp -> saveGame -> save) then the continue entry of the next start. */
  @Test
  public void quitSavesAndContinueRestores() throws Exception {
    GameMidlet m = Phone.start();
    // A fresh start has no record yet, so there is no continue entry.
    assertNull("no continue entry without a save", m.loadGameCommand);
    Battlefield b = Phone.battle(m);
    GameBoard me = b.baseLayer;
    GameBoard foe = b.overlayLayer;
    Unit castle = (Unit) me.buildings.elementAt(0);
    Unit foeCastle = (Unit) foe.buildings.elementAt(0);

    me.gold = 345;
    me.incomeRate = 3;
    ((Block) me.units.elementAt(0)).stance = 2;
    Block archer = new Block(b, (byte) 5, (byte) 5, me.thirdSide, me);
    me.units.addElement(archer);
    Block guard = new Block(b, (byte) 4, (byte) 4, me.firstSide, me);
    me.units.addElement(guard);
    // Ordering the guard into the castle gives the castle a garrison of 1, so a queued soldier is
    // part of the save.
    guard.retreating = true;
    guard.update(0); // a soldier ordered into the castle steps in
    assertEquals(1, castle.queue.size());
    castle.startJob(castle.findJob(me.firstSide, (byte) 0));
    castle.update(10000); // the defence upgrade completes
    assertEquals(5, me.firstSide.defense);
    castle.taskIndex = 0;
    // The negative cooldown is checked on its own after loading, which tests that a negative int
    // keeps its sign.
    castle.cooldown = -500; // a trained soldier still waiting for a free cell
    Block rider = new Block(b, (byte) 57, (byte) 58, foe.secondSide, foe);
    foe.units.addElement(rider);
    foeCastle.job = foeCastle.findJob(foe.firstSide, (byte) 1);
    foeCastle.completeJob();
    foe.gold = 1000;
    foe.placeBuilding((byte) 50, (byte) 40, (byte) 1); // a house raises the foe's income rate
    // 3723000 ms is 1 h 2 min 3 s; play goes on after continuing, so the later check only asks for
    // at least this much.
    b.elapsed = 3723000L;
    me.recomputeOccupancy();
    // The snapshots are taken before quitting, so they hold the state that quitting must write.
    String mine = base(b);
    String theirs = side(foe);
    byte difficulty = b.director.difficulty;

    m.commandAction(m.quitCommand, m.getGameScreen());
    RecordStore rs = RecordStore.openRecordStore("BattleW", false);
    // Quitting must leave exactly one record in the store.
    assertEquals(1, rs.getNumRecords());
    rs.closeRecordStore();

    // the record holds the whole battle
    Battlefield r = new GameStorage().load(b.viewCols, b.viewRows);
    assertNotNull(r);
    assertEquals(mine, base(r));
    assertEquals(theirs, side(r.overlayLayer));
    assertEquals(-500, ((Unit) r.baseLayer.buildings.elementAt(0)).cooldown);
    assertEquals(foe.incomeRate, r.overlayLayer.incomeRate);
    assertEquals(3723000L, r.elapsed);
    assertEquals(difficulty, r.director.difficulty);
    // Each of the 64 map columns is compared on its own, so a failure names the column.
    for (int x = 0; x < 64; x++) {
      assertArrayEquals("map column " + x, b.tileMap.cells[x], r.tileMap.cells[x]);
    }

    // the next start offers it and continues it on the battle screen
    GameMidlet m2 = Phone.relaunch();
    assertNotNull(m2.loadGameCommand);
    assertSame(m2.loadGameCommand, m2.menuCommands[1]);
    assertEquals(m2.getText(206), m2.loadGameCommand.getLabel());
    BattleCanvas s2 = m2.getGameScreen();
    m2.commandAction(m2.loadGameCommand, s2);
    // Stops the screen's thread before the state and the battle are read.
    Phone.halt(m2);
    assertEquals(2, m2.currentState);
    Battlefield c = s2.battlefield;
    assertSame(s2, c.screen);
    assertEquals(mine, base(c));
    assertTrue(c.elapsed >= 3723000L);
  }

  /** Quit with both sides at their caps (36 buildings, 35 soldiers) must still save. */
  @Test
  public void fullBattleStillSaves() throws Exception {
    GameMidlet m = Phone.start();
    Battlefield b = Phone.battle(m);
    // The player's side ends at alert 301 well before 99 buildings; the foe stops at 35.
    fill(b, b.baseLayer, (byte) 20, 99); // until "Too many buildings"
    fill(b, b.overlayLayer, (byte) 40, 35); // the computer player stops at 35 buildings
    m.commandAction(m.quitCommand, m.getGameScreen());
    Battlefield r = new GameStorage().load(b.viewCols, b.viewRows);
    assertEquals(side(b.baseLayer), side(r.baseLayer));
    assertEquals(side(b.overlayLayer), side(r.overlayLayer));
  }

  /** Builds farms up to the building cap, then soldiers up to "Unit limit reached". */
  static void fill(Battlefield b, GameBoard g, byte row, int cap) {
    g.gold = 30000;
    // Farms (type 2) go in at x = 8, 9, 10 … on one row until alert 301 or the cap, whichever
    // comes first.
    for (byte x = 8; g.alertCode != 301 && g.buildings.size() < cap; x++) {
      g.placeBuilding(x, row, (byte) 2);
    }
    for (int i = 0; i < g.buildings.size(); i++) {
      Unit u = (Unit) g.buildings.elementAt(i);
      if (u.idle) {
        u.activate();
      }
    }
    // Soldiers are added directly, two rows below the farms, until there are 35.
    for (byte x = 8; g.units.size() < 35; x++) {
      g.units.addElement(new Block(b, x, (byte) (row + 2), g.firstSide, g));
    }
    Unit castle = (Unit) g.buildings.elementAt(0);
    // With 35 soldiers and no cooldown, starting task 0 on the castle must raise alert 252 instead
    // of training.
    castle.cooldown = 0;
    castle.startTask((byte) 0);
    assertEquals(252, g.alertCode);
  }

  /** GameStorage's codecs read back every byte, signs included. */
  @Test
  public void codecsKeepAllBytes() {
    GameStorage gs = new GameStorage();
    byte[] buf = new byte[16];
    // 255 has a full low byte, so any sign extension while reading would show; 0x01000000 sets
    // only the top byte.
    int[] ints = {-500, -1, Integer.MIN_VALUE, 0x7F123456, 0x01000000, 255};
    for (int i = 0; i < ints.length; i++) {
      gs.writeInt(buf, ints[i], (short) 3);
      assertEquals(ints[i], gs.readInt(buf, (short) 3));
    }
    long[] longs = {-1L, -500L, Long.MIN_VALUE + 7, 0x0102030405060708L, 3723000L};
    for (int i = 0; i < longs.length; i++) {
      gs.writeLong(buf, longs[i], (short) 5);
      assertEquals(longs[i], gs.readLong(buf, (short) 5));
    }
    // 255 and 256 sit on either side of the low and high byte boundary.
    short[] shorts = {-2, Short.MIN_VALUE, Short.MAX_VALUE, 255, 256};
    for (int i = 0; i < shorts.length; i++) {
      gs.writeShort(buf, shorts[i], (short) 1);
      assertEquals(shorts[i], gs.readShort(buf, (short) 1));
    }
  }
}
