import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The MIDlet's screens: menu, new game, end of battle, hide/show. */
public class MenuTest {

  @After
  public void tearDown() {
    Phone.stop();
  }

  /**
   * Joins the command labels with "|" and stops at the first null slot, so a short menu in a
   * longer array reads only its own items. For example, {New game, Scores, null} gives "New
   * game|Scores".
   */
  static String labels(Command[] items) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < items.length && items[i] != null; i++) {
      sb.append(i == 0 ? "" : "|").append(items[i].getLabel());
    }
    return sb.toString();
  }

  /**
   * Waits for the menu's slide animation to end (slideSteps back to 0), so the next key acts on
   * the settled selection.
   */
  static void waitSlide(final BattleCanvas s) {
    Phone.waitFor("the menu slide", 3000, new Phone.Cond() {
      public boolean ok() {
        return s.slideSteps == 0;
      }
    });
  }

  /**
   * Opening with create true makes a missing store count as 0 records instead of throwing.
   */
  static int savedRecords() throws Exception {
    RecordStore r = RecordStore.openRecordStore("BattleW", true);
    int n = r.getNumRecords();
    r.closeRecordStore();
    return n;
  }

  // startApp shows the menu with its commands; Scores shows the table, the toggles switch
  // and Quit keeps them.
  @Test
  public void startShowsMenuAndTogglesOptions() throws Exception {
    final GameMidlet m = Phone.start();
    BattleCanvas s = m.getGameScreen();
    assertEquals(1, m.currentState);
    assertSame(s, Phone.current(m));
    assertEquals("New game|Scores|About|Sound: on|Vibration: on|Hints: on|Quit",
        labels(s.menuItems));

    Phone.press(m, '5'); // the first key only reveals the menu
    assertEquals(0, s.selectedCommand);
    assertEquals(1, m.currentState);
    Phone.press(m, '6');
    waitSlide(s);
    // One step down from New game selects Scores, at index 1.
    Phone.press(m, '5'); // Scores
    assertEquals(14, m.currentState);
    Phone.shown(m, m.scoreForm);
    m.commandAction(m.okCommand, m.scoreForm);
    assertEquals(1, m.currentState);
    assertEquals(0, s.selectedCommand);
    Thread.sleep(300); // the player looks at the menu again
    // Three steps down from New game reach Sound, at index 3.
    for (int i = 0; i < 3; i++) {
      Phone.press(m, '6');
      waitSlide(s);
    }
    assertEquals(3, s.selectedCommand);
    Phone.press(m, '5');
    assertFalse(m.soundEnabled);
    assertEquals("Sound: off", s.menuItems[3].getLabel());
    // A second press flips Sound back, so only Vibration and Hints end up off.
    Phone.press(m, '5');
    assertTrue(m.soundEnabled);
    Phone.press(m, '6');
    waitSlide(s);
    Phone.press(m, '5');
    assertFalse(m.vibrationEnabled);
    Phone.press(m, '6');
    waitSlide(s);
    Phone.press(m, '5');
    assertFalse(m.hintsEnabled);
    assertFalse(s.hintsEnabled);
    assertEquals("New game|Scores|About|Sound: on|Vibration: off|Hints: off|Quit",
        labels(s.menuItems));

    Phone.press(m, '6');
    waitSlide(s);
    assertSame(m.quitCommand, s.menuItems[s.selectedCommand]);
    Phone.press(m, '5');
    // Quit stores the toggles, here Sound on, Vibration off and Hints off, as "100".
    assertEquals("100", m.getSetting("cfg"));
    assertEquals(0, savedRecords()); // no battle, nothing saved

    // relaunch keeps the record stores, so the toggles must come back from the stored setting.
    GameMidlet again = Phone.relaunch();
    assertTrue(again.soundEnabled);
    assertFalse(again.vibrationEnabled);
    assertFalse(again.hintsEnabled);
    assertEquals("New game|Scores|About|Sound: on|Vibration: off|Hints: off|Quit",
        labels(again.getGameScreen().menuItems));
  }

  // New game, a map kind and a difficulty lead to a Battlefield that the game loop runs
  // (and showScreen keeps the screen's thread alive).
  @Test
  public void newGameStartsBattleAndLoop() throws Exception {
    GameMidlet m = Phone.start();
    final BattleCanvas s = m.getGameScreen();
    // The first 5 only reveals the menu, and the second picks New game.
    Phone.press(m, "55");
    assertEquals("Large map|Medium map|Small map", labels(s.menuItems));
    // Three steps down a three-item menu wrap back to the first item.
    for (int i = 0; i < 3; i++) {
      Phone.press(m, '6');
      waitSlide(s);
    }
    assertEquals(0, s.selectedCommand); // wrapped round to Large map
    Phone.press(m, '5');
    assertEquals(0, s.mapKind);
    assertEquals("Easy|Normal|Hard", labels(s.menuItems));
    Phone.press(m, '6');
    waitSlide(s);
    Phone.press(m, '6');
    waitSlide(s);
    Phone.press(m, '5');
    assertEquals(1, s.gameSpeed);
    assertEquals(2, m.currentState);
    assertTrue(m.hasStarted);

    final Battlefield b = s.battlefield;
    assertNotNull(b);
    assertEquals(1, b.director.difficulty);
    assertEquals(1, b.mode); // map view
    assertNull(b.loser);
    // The first building of each side is its core. Each core also occupies the cell one step down
    // and right of it, (4,4) and (61,61).
    Unit core = (Unit) b.baseLayer.buildings.firstElement();
    Unit foe = (Unit) b.overlayLayer.buildings.firstElement();
    assertEquals(0, core.unitType.type);
    assertEquals(3, core.column);
    assertEquals(3, core.row);
    assertEquals(0, foe.unitType.type);
    assertEquals(60, foe.column);
    assertEquals(60, foe.row);
    assertFalse(core.idle);
    assertFalse(foe.idle);
    assertTrue(b.tileMap.hasBuilding((byte) 4, (byte) 4));
    assertTrue(b.tileMap.hasBuilding((byte) 61, (byte) 61));
    assertEquals(1, b.baseLayer.units.size());
    Block soldier = (Block) b.baseLayer.units.firstElement();
    assertEquals(2, soldier.tileX);
    assertEquals(2, soldier.tileY);
    assertTrue(b.tileMap.hasSoldierOf((byte) 2, (byte) 2, (byte) 20));
    int terrain = 0;
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 64; y++) {
        // Cells of 50 and above count as terrain that soldiers cannot cross, as in reachable.
        if (b.tileMap.cells[x][y] >= 50) {
          terrain++;
        }
      }
    }
    assertTrue("generated terrain", terrain > 0);

    // The game loop keeps advancing the battle.
    Phone.waitFor("one second of play", 5000, new Phone.Cond() {
      public boolean ok() {
        return b.elapsed > 750;
      }
    });
    assertNotNull(s.gameThread);
    assertTrue(s.gameThread.isAlive());
    assertSame(s, Phone.current(m));

    // Back on the menu, its keys act there only; Scores and OK keep the battle, and Continue
    // goes on with it.
    Phone.press(m, -6);
    assertEquals(1, m.currentState);
    Phone.press(m, '8');
    waitSlide(s);
    Phone.press(m, '5'); // Scores
    Phone.shown(m, m.scoreForm);
    m.commandAction(m.okCommand, m.scoreForm);
    // After leaving a battle for the menu, its first item is Continue, not New game.
    assertSame(m.continueCommand, s.menuItems[0]);
    Phone.press(m, '5'); // Continue
    assertEquals(2, m.currentState);
    assertSame(b, s.battlefield);
    assertEquals(0, b.scrollY + b.cursorY);

    // A battle still being played is saved when the MIDlet lets its map go.
    Phone.halt(m);
    m.saveGame();
    assertEquals(1, savedRecords());
  }

  // Every map kind always yields a map with a way from the castle to the foe's.
  @Test
  public void everyMapKindGeneratesPassableMap() {
    GameMidlet m = Phone.start();
    BattleCanvas s = m.getGameScreen();
    Phone.halt(m);
    for (byte kind = 0; kind <= 2; kind++) {
      // Maps are random, so each kind is drawn 500 times to catch a rare closed map.
      for (int i = 0; i < 500; i++) {
        Battlefield b = new Battlefield((byte) 11, (byte) 13, kind, (byte) 2, s);
        assertTrue("kind " + kind, reachable(b.tileMap, 5, 5, 59, 59));
      }
    }
  }

  /**
   * Breadth-first search in king moves over open cells (below 50, no building). Cells are queued
   * as x * 64 + y, so (5,5) becomes 325. Each cell is queued at most once, so 64 * 64 slots are
   * enough.
   */
  static boolean reachable(GridBoard g, int x0, int y0, int x1, int y1) {
    boolean[][] seen = new boolean[64][64];
    int[] queue = new int[64 * 64];
    int head = 0;
    int tail = 0;
    queue[tail++] = x0 * 64 + y0;
    seen[x0][y0] = true;
    while (head < tail) {
      int x = queue[head] / 64;
      int y = queue[head++] % 64;
      if (x == x1 && y == y1) {
        return true;
      }
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          int nx = x + dx;
          int ny = y + dy;
          if (nx >= 0 && ny >= 0 && nx < 64 && ny < 64 && !seen[nx][ny]
              && g.cells[nx][ny] < 50 && !g.hasBuilding((byte) nx, (byte) ny)) {
            seen[nx][ny] = true;
            queue[tail++] = nx * 64 + ny;
          }
        }
      }
    }
    return false;
  }

  // A fallen core ends the battle; a win leads to name entry and the high-score table,
  // whose OK frees the battle so that New game builds a new one; a loss goes to the table.
  @Test
  public void fallenCoreEndsBattleWithScores() throws Exception {
    final GameMidlet m = Phone.start();
    final BattleCanvas s = m.getGameScreen();
    Battlefield won = Phone.battle(m);
    Unit foe = (Unit) won.overlayLayer.buildings.firstElement();
    // With health already at 0, the 10 damage ends the core.
    foe.health = 0;
    foe.takeDamage((byte) 10);
    assertSame(won.overlayLayer, won.loser);
    assertFalse(won.overlayLayer.buildings.contains(foe));

    // The loop shows the result once and stops.
    s.startRendering();
    Phone.waitFor("the result screen", 5000, new Phone.Cond() {
      public boolean ok() {
        return s.gameThread == null;
      }
    });
    m.saveGame(); // a finished battle is not saved
    assertEquals(0, savedRecords());

    long time = won.elapsed;
    assertTrue(time > 0);
    Phone.press(m, '0');
    assertEquals(13, m.currentState);
    TextBox name = m.nameInput;
    Phone.shown(m, m.nameInput);
    name.setString("Ann");
    m.commandAction(m.okCommand, name);
    assertEquals(14, m.currentState);
    // Names come back padded to five characters: "Ann" plus two spaces.
    assertEquals("Ann  ", m.readNames()[0]);
    // The score kept is the battle's elapsed time.
    assertEquals(time, m.readScores()[0]);
    Phone.shown(m, m.scoreForm);
    Form table = m.scoreForm;
    assertEquals("High scores", table.getTitle());
    String first = ((StringItem) table.get(0)).getText();
    assertTrue(first, first.startsWith("\n1. Ann  "));

    m.commandAction(m.okCommand, table);
    assertEquals(1, m.currentState);
    // OK frees the battle, so the menu leads with New game again.
    assertFalse(m.hasStarted);
    assertSame(m.newGameCommand, m.menuCommands[0]);
    Thread.sleep(300); // the player looks at the menu before choosing again

    Battlefield lost = Phone.battle(m, m.mediumMapCommand, m.easyCommand);
    assertNotSame(won, lost);
    // Medium map and Easy are stored as mapKind 2 and difficulty 3.
    assertEquals(2, s.mapKind);
    assertEquals(3, lost.director.difficulty);
    assertNull(lost.loser);
    assertEquals(2, lost.overlayLayer.buildings.size() + lost.baseLayer.buildings.size());

    Unit core = (Unit) lost.baseLayer.buildings.firstElement();
    core.health = 0;
    core.takeDamage((byte) 10);
    assertSame(lost.baseLayer, lost.loser);
    // A loss goes straight to the table with no name entry, so the first name stays Ann's.
    Phone.press(m, '*');
    assertEquals(14, m.currentState);
    assertEquals("Ann  ", m.readNames()[0]);
  }

  // hideNotify stops the running screen and showNotify resumes it: menu, battle and the
  // result screen alike.
  @Test
  public void hideAndShowResumeScreen() throws Exception {
    GameMidlet m = Phone.start();
    final BattleCanvas s = m.getGameScreen();
    // loadingThread runs the menu: hideNotify drops it and showNotify starts a new one.
    assertNotNull(s.loadingThread);
    s.hideNotify();
    assertNull(s.loadingThread);
    s.showNotify();
    assertNotNull(s.loadingThread);
    Thread.sleep(300);
    assertTrue(s.loadingThread.isAlive());

    // Iconified and restored on the map-kind menu: the menu runs again and its items still work.
    Phone.press(m, "55");
    m.pauseApp();
    m.startApp();
    Thread.sleep(300);
    assertTrue(s.loadingThread != null && s.loadingThread.isAlive());
    Phone.press(m, '5');
    assertEquals("Easy|Normal|Hard", labels(s.menuItems));

    final Battlefield b = Phone.battle(m);
    final long started = b.elapsed;
    s.startRendering();
    Phone.waitFor("the game loop", 5000, new Phone.Cond() {
      public boolean ok() {
        return b.elapsed > started;
      }
    });
    s.hideNotify();
    assertNull(s.gameThread);
    // The pause lets a step already under way finish before elapsed is sampled.
    Thread.sleep(100);
    final long paused = b.elapsed;
    Thread.sleep(300);
    assertEquals(paused, b.elapsed);
    s.showNotify();
    assertNotNull(s.gameThread);
    Phone.waitFor("the battle to go on", 5000, new Phone.Cond() {
      public boolean ok() {
        return b.elapsed > paused;
      }
    });
    assertEquals(2, m.currentState);

    // At the result screen an interruption must leave the battle's time as it was weighed.
    Phone.halt(m);
    Unit foe = (Unit) b.overlayLayer.buildings.firstElement();
    foe.health = 0;
    foe.takeDamage((byte) 10);
    Phone.Cond shown = new Phone.Cond() {
      public boolean ok() {
        return s.gameThread == null;
      }
    };
    s.startRendering();
    Phone.waitFor("the result screen", 5000, shown);
    // This elapsed is the time weighed as the result, and hiding and showing must not run the loop
    // on.
    long time = b.elapsed;
    s.hideNotify();
    s.showNotify();
    Phone.waitFor("the result screen again", 5000, shown);
    assertEquals(time, b.elapsed);
  }
}
