/*
 * Checks that GameMidlet's profile, progress and setting records come back after a relaunch
 * without their text showing in the stored bytes, and that the trial check refuses a start once
 * its days are used or the clock runs back. Helpers read a store's newest record, search raw bytes
 * for a string, build a one-entry text table for loadTexts, and write the trial record through
 * writeRecord. Each test starts with Phone.start, so the stores begin empty; Phone.relaunch keeps
 * them, so the second MIDlet reads what the first wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The profile, progress and settings records, and the trial check. */
public class ProfileTest {

  static byte[] record(String store) throws Exception {
    RecordStore rs = RecordStore.openRecordStore(store, false);
    // The id just below getNextRecordID is the one added last, so this reads the newest save; the
    // store is opened without creating it, so a store never written makes this throw.
    byte[] b = rs.getRecord(rs.getNextRecordID() - 1);
    rs.closeRecordStore();
    return b;
  }

  static boolean contains(byte[] hay, String needle) throws Exception {
    // ISO-8859-1 maps each byte to one char, so a name stored as plain text would turn up as a
    // substring.
    return new String(hay, "ISO-8859-1").indexOf(needle) >= 0;
  }

  /** The three records are stored scrambled and read back by the next start. */
  @Test
  public void recordsReadBackThroughScrambling() throws Exception {
    GameMidlet m = Phone.start();
    // The ten bytes are copied into the existing deviceKey array rather than replacing it.
    byte[] key = {9, -8, 7, -6, 5, -4, 3, -2, 1, 0};
    System.arraycopy(key, 0, m.deviceKey, 0, 10);
    m.deviceCheck = 0x12345678;
    m.saveProfile();
    m.elapsedTime = 1765000000000L; // a clock time, as resetLevelState sets it
    m.entryCount = 2;
    m.entryNames[0] = "Annabel";
    m.entryScores[0] = 12;
    m.entryNames[1] = "Ben";
    m.entryScores[1] = -34;
    m.difficulty = 2;
    m.score = 777;
    m.autoSaveEnabled = false;
    m.playerName = "Zed";
    m.saveProgress();
    m.putSetting("language", "Deutsch", true);
    assertFalse(contains(record("RSHS7"), "Annabel"));
    assertFalse(contains(record("RSAD8"), "Deutsch"));
    DataInputStream plain = new DataInputStream(new ByteArrayInputStream(record("RSHS7")));
    // Read without unscrambling, the first int must not equal elapsedTime in seconds
    // (1765000000000 / 1000 = 1765000000).
    assertTrue(plain.readInt() != 1765000000);

    // relaunch keeps the stores, so every field below comes from the records written above.
    GameMidlet m2 = Phone.relaunch();
    assertArrayEquals(key, m2.deviceKey);
    assertEquals(0x12345678, m2.deviceCheck);
    assertEquals(1765000000000L, m2.elapsedTime);
    assertEquals(2, m2.entryCount);
    assertEquals("Annabel", m2.entryNames[0]);
    assertEquals(12, m2.entryScores[0]);
    assertEquals("Ben", m2.entryNames[1]);
    assertEquals(-34, m2.entryScores[1]);
    assertEquals(2, m2.difficulty);
    assertEquals(777, m2.score);
    assertFalse(m2.autoSaveEnabled);
    assertEquals("Zed", m2.playerName);
    assertEquals("Deutsch", m2.getSetting("language"));
  }

  /** A text table in sr.ini's layout: one language "" with the given id and text. */
  static DataInputStream table(int id, String text) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    // The ints and strings must come in the order loadTexts reads them: one language, its name,
    // 10, 1, then the id twice and the text.
    d.writeInt(1);
    d.writeUTF("");
    d.writeInt(10);
    d.writeInt(1);
    d.writeInt(id);
    d.writeInt(id);
    d.writeUTF(text);
    return new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
  }

  /** The trial record as isTrialValid writes it: last launch stamp, then total time used. */
  static void stamp(GameMidlet m, long last, long total) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeLong(last);
    d.writeLong(total);
    m.writeRecord("TS", b.toByteArray());
  }

  /** With a 30-day trial (text 98), the start is refused once the trial is used up. */
  @Test
  public void expiredTrialIsRefused() throws Exception {
    GameMidlet m = Phone.start();
    assertNull("the shipped texts set no trial", m.getText(98));
    assertTrue(m.isTrialValid());
    m.loadTexts(table(98, "30"));
    assertEquals("30", m.getText(98));
    // One day is 86,400,000 ms.
    long day = 24L * 60 * 60 * 1000;
    long now = System.currentTimeMillis();
    assertTrue("first launch", m.isTrialValid());
    // Last launch a day ago with five days used adds up to six of thirty days, so the trial still
    // holds.
    stamp(m, now - day, 5 * day);
    assertTrue("day 6", m.isTrialValid());

    // A last launch 31 days back is past the 30-day trial even with no time counted, so the start
    // is refused and a Form shows text 99.
    stamp(m, now - 31 * day, 0);
    assertFalse(m.showStartupMessage(m.getGameScreen()));
    final Display d = Display.getDisplay(m);
    Phone.waitFor("the error form", 3000, new Phone.Cond() {
      public boolean ok() {
        return d.getCurrent() instanceof Form;
      }
    });
    Form f = (Form) d.getCurrent();
    assertEquals(m.getText(99), ((StringItem) f.get(0)).getText());
    // A last launch stamped a day ahead of now means the clock was set back.
    stamp(m, now + day, 5 * day);
    assertFalse("clock set back", m.isTrialValid());
    // Thirty days already counted plus the one day since the last launch makes 31.
    stamp(m, now - day, 30 * day);
    assertFalse("31 days used, launched daily", m.isTrialValid());
  }
}
