import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

/** Jobs 10-12: high scores, the About screen, and the three menu toggles. */
public class ScoresOptionsTest {

  /** Wins a new battle in ms of play: the foe's castle falls, then key 0 on the result. */
  static void win(GameMidlet m, int ms) {
    Phone.halt(m); // the menu's drawing thread, so that it does not race the next setMenu
    Battlefield b = Phone.battle(m);
    Unit castle = (Unit) b.overlayLayer.buildings.elementAt(0);
    // With health already 0, one hit makes the foe's castle fall and the foe the loser.
    castle.health = 0;
    castle.takeDamage((byte) 50);
    assertSame(b.overlayLayer, b.loser);
    // The winning time is taken from elapsed, in ms.
    b.elapsed = ms;
    Phone.press(m, Canvas.KEY_NUM0);
  }

  static String row(GameMidlet m, int i) {
    return ((StringItem) m.scoreForm.get(i)).getText();
  }

  /** Winning times go in fastest first, with the name asked for, on the score form. */
  @Test
  public void highScoresInsertInOrder() {
    GameMidlet m = Phone.start();
    String[] names = {"Bob", "Al", "Cy"};
    // 3725000 ms shows as 01:02:05 and 60000 ms as 00:01:00.
    int[] times = {90000, 60000, 3725000};
    for (int i = 0; i < 3; i++) {
      win(m, times[i]);
      // State 13 asks for a name, 14 shows the scores and 1 is the menu again.
      assertEquals(13, m.currentState);
      Phone.shown(m, m.nameInput);
      m.nameInput.setString(names[i]);
      m.commandAction(m.okCommand, m.nameInput);
      assertEquals(14, m.currentState);
      Phone.shown(m, m.scoreForm);
      m.commandAction(m.okCommand, m.scoreForm);
      assertEquals(1, m.currentState);
      Phone.shown(m, m.getGameScreen());
    }
    // The form always has ten rows; unused ones read "empty 00:00:00".
    assertEquals(10, m.scoreForm.size());
    // Names are padded to five characters before the time.
    assertEquals("\n1. Al    00:01:00", row(m, 0));
    assertEquals("\n2. Bob   00:01:30", row(m, 1));
    assertEquals("\n3. Cy    01:02:05", row(m, 2));
    assertEquals("\n4. empty 00:00:00", row(m, 3));

    // This fills slots 4 to 10 with 300000 to 900000 ms, so 3725000 ms becomes tenth.
    for (int i = 3; i < 10; i++) {
      m.saveHighscore(100000 * i, "P" + i);
    }
    // 950000 ms pushes out only 3725000 ms, and 950000 ms shows as 00:15:50.
    m.saveHighscore(950000, "Tenth"); // faster than the tenth only
    String[] n = m.readNames();
    int[] t = m.readScores();
    assertEquals(950000, t[9]);
    assertEquals("Tenth", n[9]);
    assertEquals("P9   ", n[8]);

    // A time slower than all ten skips state 13 and goes straight to the scores.
    win(m, 4000000); // slower than all ten: no name is asked for
    assertEquals(14, m.currentState);
    assertEquals("\n10. Tenth 00:15:50", row(m, 9));
  }

  /** The version the build writes into the JAD (src/main/jad filtered with the pom's version). */
  static String version() throws Exception {
    BufferedReader r = new BufferedReader(new FileReader("pom.xml"));
    StringBuffer pom = new StringBuffer();
    for (String l; (l = r.readLine()) != null;) {
      pom.append(l).append('\n');
    }
    r.close();
    Matcher v = Pattern.compile("<artifactId>battle</artifactId>\\s*<version>([^<]+)</version>")
        .matcher(pom);
    assertTrue(v.find());
    return v.group(1);
  }

  /** About shows its title, the game's name and the MIDlet-Version of the JAD. */
  @Test
  public void aboutShowsVersion() throws Exception {
    GameMidlet m = Phone.start();
    String version = version();
    File jadFile = new File("src/main/jad/battle.jad");
    byte[] raw = new byte[(int) jadFile.length()];
    FileInputStream in = new FileInputStream(jadFile);
    in.read(raw);
    in.close();
    // This replaces the placeholder the way the build's filtering does, so the JAD matches the one
    // the build writes.
    String text = new String(raw, "UTF-8").replace("${project.version}", version);
    JadProperties jad = new JadProperties();
    jad.read(new ByteArrayInputStream(text.getBytes("UTF-8")));
    // Common's private jad field is swapped and put back in finally, so later tests see the
    // device's own JAD.
    Field f = Common.class.getDeclaredField("jad");
    f.setAccessible(true);
    Object before = f.get(Phone.device());
    f.set(Phone.device(), jad);
    BattleCanvas s = m.getGameScreen();
    try {
      m.commandAction(m.showOptionsCommand, s);
      Phone.halt(m);
    } finally {
      f.set(Phone.device(), before);
    }
    // State 4 is the About screen.
    assertEquals(4, m.currentState);
    assertEquals(m.getText(2), s.title);
    assertTrue(s.aboutFull, s.aboutFull.startsWith(m.getText(200)));
    assertTrue(s.aboutFull, s.aboutFull.endsWith(" " + version));
    String last = (String) s.lines.lastElement();
    assertTrue(last, last.endsWith(version));
  }

  static int frame(GameMidlet m, int item) {
    return ((FrameSprite) m.getGameScreen().menuSprites.elementAt(item)).frame;
  }

  /** Sound, vibration and hints switch their icon and come back so after a restart. */
  @Test
  public void togglesSwitchAndSurviveRestart() {
    GameMidlet m = Phone.start();
    BattleCanvas s = m.getGameScreen();
    // Tune 96 is loaded only while sound is on.
    assertTrue(s.soundIds.contains(new Integer(96))); // the menu's tune, with sound on
    int[] items = {m.soundMenuIndex, m.vibrationMenuIndex, m.hintsMenuIndex};
    for (int i = 0; i < 3; i++) {
      assertTrue(items[i] > 0);
      // Frame 1 is the "on" icon and frame 0 the "off" one.
      assertEquals(1, frame(m, items[i]));
    }
    assertSame(m.soundOnCommand, m.menuCommands[items[0]]);
    m.commandAction(m.menuCommands[items[0]], s);
    assertFalse(m.soundEnabled);
    assertEquals(0, frame(m, items[0]));
    assertSame(m.soundOffCommand, m.menuCommands[items[0]]);
    m.commandAction(m.menuCommands[items[1]], s);
    assertFalse(m.vibrationEnabled);
    assertSame(m.vibrationOffCommand, m.menuCommands[items[1]]);
    // Vibration is switched twice and ends on, so the restart checks a mix of on and off.
    m.commandAction(m.menuCommands[items[1]], s);
    assertTrue(m.vibrationEnabled);
    assertEquals(1, frame(m, items[1]));
    m.commandAction(m.menuCommands[items[2]], s);
    assertFalse(s.hintsEnabled);
    assertEquals(0, frame(m, items[2]));
    assertSame(m.hintsOffCommand, m.menuCommands[items[2]]);
    m.commandAction(m.quitCommand, s);

    GameMidlet m2 = Phone.relaunch();
    // The setting keeps one digit per toggle, in the order sound, vibration, hints.
    assertEquals("010", m2.getSetting("cfg"));
    assertFalse(m2.soundEnabled);
    // With sound saved off, no sound is loaded on the next start.
    assertTrue(m2.getGameScreen().soundIds.isEmpty());
    assertTrue(m2.vibrationEnabled);
    assertFalse(m2.hintsEnabled);
    assertFalse(m2.getGameScreen().hintsEnabled);
    assertEquals(0, frame(m2, m2.soundMenuIndex));
    assertEquals(1, frame(m2, m2.vibrationMenuIndex));
    assertEquals(0, frame(m2, m2.hintsMenuIndex));
    assertSame(m2.soundOffCommand, m2.menuCommands[m2.soundMenuIndex]);
    assertSame(m2.hintsOffCommand, m2.menuCommands[m2.hintsMenuIndex]);
  }
}
