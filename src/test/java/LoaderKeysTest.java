/*
 * Tests for the text loader, the resource pack reader and the key handling of BattleCanvas. texts
 * and pack write in-memory streams in the layouts that loadTexts and loadResourceData read, so the
 * readers can be tested on known data. Keys and Panel subclass BattleCanvas and override one
 * method each, so they capture the key bits handed to processKeys and the strings passed to
 * drawText. The last test presses battle keys and then paints the panel offscreen to check the
 * prices it shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text and resource loaders, the key mapping, and the keys of the battle screen. */
public class LoaderKeysTest {

  /** Every text id the code asks for (98, the trial length, must stay absent). */
  static final int[] TEXTS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 14, 16, 17, 18, 20, 21, 22, 23,
      26, 29, 31, 99, 200, 201, 203, 205, 206, 209, 210, 211, 213, 214, 215, 216, 217, 218, 219,
      221, 222, 223, 224, 229, 230, 231, 232, 233, 234, 235, 236, 237, 238, 239, 240, 241, 242,
      243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260,
      261, 262, 264, 265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 297, 298, 299, 300, 301,
      302, 303, 304, 305};

  /** sr.ini's layout with two languages, "de" first: {id, text} pairs per language. */
  static DataInputStream texts(String[] de, String[] plain, int highest) throws Exception {
    // The language blocks are written first because each header offset depends on how many bytes
    // came before it.
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(body);
    // Header size: a 4-byte count, then "de" as writeUTF (2 length bytes + 2) plus a 4-byte
    // offset, then "" (2 + 0) plus a 4-byte offset, 18 bytes in all.
    int head = 4 + (2 + 2 + 4) + (2 + 0 + 4);
    int[] offsets = new int[2];
    String[][] langs = {de, plain};
    for (int l = 0; l < 2; l++) {
      // Offsets count from the start of the whole stream: the first block is at 18, the second at
      // 18 plus the first block's size.
      offsets[l] = head + d.size();
      // Each block holds its pair count, then the highest id, then each id as an int followed by
      // its text as UTF.
      d.writeInt(langs[l].length / 2);
      d.writeInt(highest);
      for (int i = 0; i < langs[l].length; i += 2) {
        d.writeInt(Integer.parseInt(langs[l][i]));
        d.writeUTF(langs[l][i + 1]);
      }
    }
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    DataOutputStream a = new DataOutputStream(all);
    // Language count, then each name with its block offset; the second language has an empty name.
    a.writeInt(2);
    a.writeUTF("de");
    a.writeInt(offsets[0]);
    a.writeUTF("");
    a.writeInt(offsets[1]);
    a.write(body.toByteArray());
    return new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
  }

  /** A pack as GameMidlet preloads it: count, 10-byte index entries, then the data. */
  static byte[] pack(int[] ids, byte[][] data) throws Exception {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    DataOutputStream d = new DataOutputStream(b);
    d.writeByte(ids.length);
    int offset = 0;
    for (int i = 0; i < ids.length; i++) {
      // Each index entry is 10 bytes: id, a parameter byte (here the position, which
      // loadResourceData exposes as resourceParam), a 4-byte offset counted from the end of the
      // index, and a 4-byte length. For the test data the offsets are 0, 1 and 3.
      d.writeByte(ids[i]);
      d.writeByte(i);
      d.writeInt(offset);
      d.writeInt(data[i].length);
      offset += data[i].length;
    }
    // The data follows the index in index order, so the offsets above line up.
    for (int i = 0; i < ids.length; i++) {
      d.write(data[i]);
    }
    return b.toByteArray();
  }

  /** The shipped texts and pack hold what the game asks for, and both loaders read by id. */
  @Test
  public void textsAndResourcePack() throws Exception {
    GameMidlet m = Phone.start();
    for (int i = 0; i < TEXTS.length; i++) {
      assertNotNull("text " + TEXTS[i], m.getText(TEXTS[i]));
    }
    // Id 98 must not resolve.
    assertNull(m.getText(98));
    String keep = m.getText(4);
    // Id 3 reads "Sound!", the empty-named language's text rather than the "de" one, and id 4,
    // absent from the new file, keeps its earlier text, so loading adds to the table instead of
    // replacing it.
    m.loadTexts(texts(new String[] {"3", "Ton"}, new String[] {"3", "Sound!", "400", "Last"}, 400));
    assertEquals("Sound!", m.getText(3));
    assertEquals("Last", m.getText(400));
    assertEquals(keep, m.getText(4));

    int[] needed = {2, 5, 255, 48, 49, 50, 51, 52, 53};
    for (int i = 0; i < needed.length; i++) {
      assertNotNull("resource " + needed[i], GameMidlet.loadResourceData(needed[i]));
    }
    // The loop visits 2, then 6..19, then 48..53: from 2 it jumps to 6, from 19 to 48, and
    // otherwise steps by one.
    for (int id = 2; id < 54; id = id == 2 ? 6 : id == 19 ? 48 : id + 1) {
      assertNotNull("image " + id, m.loadImage(id));
    }
    byte[] sin = GameMidlet.loadResourceData(5);
    assertEquals(256, sin.length);
    assertEquals(0, sin[0]);
    assertEquals(127, sin[64]);
    assertEquals(-127, sin[192]);
    // Level entries 5000 and 5001 hold the soft-key codes -6 and -7; an id with no entry gives -1.
    assertEquals(-6, m.findLevelEntry(5000));
    assertEquals(-7, m.findLevelEntry(5001));
    assertEquals(7, m.findLevelEntry(5009));
    assertEquals(-1, m.findLevelEntry(4999));

    // The shipped pack is saved here and restored in finally, so that later tests still read it.
    byte[] preloaded = GameMidlet.preloadedData;
    try {
      byte[] image = GameMidlet.loadResourceData(53);
      // With no preloaded pack, the stream path must return the same bytes.
      GameMidlet.preloadedData = null; // read from the stream instead
      assertArrayEquals(sin, GameMidlet.loadResourceData(5));
      assertArrayEquals(image, GameMidlet.loadResourceData(53));
      assertNull(GameMidlet.loadResourceData(254));
      byte[][] data = {{1}, {2, 2}, {3, 3, 3}};
      // The hand-built pack stands in; each id returns its own bytes and sets resourceParam to its
      // index.
      GameMidlet.preloadedData = pack(new int[] {7, 8, 9}, data);
      for (int i = 0; i < 3; i++) {
        assertArrayEquals(data[i], GameMidlet.loadResourceData(7 + i));
        assertEquals(i, GameMidlet.resourceParam);
      }
      // An id missing from the pack gives null.
      assertNull(GameMidlet.loadResourceData(10));
    } finally {
      GameMidlet.preloadedData = preloaded;
    }
  }

  /** A canvas that records the key bits it is handed. */
  static class Keys extends BattleCanvas {
    long got;

    Keys(GameMidlet m) {
      super(m);
    }

    /**
     * The override stores the bits, so BattleCanvas's own key handling does not run.
     */
    public void processKeys(long bits) {
      got = bits;
    }
  }

  /** Digits, star, pound, the soft keys (level entries 5000/5001) and game actions: their bits. */
  @Test
  public void keysMapToBits() {
    GameMidlet m = Phone.start();
    Keys k = new Keys(m);
    // The soft-key codes come from level entries 5000 and 5001.
    assertEquals(-6, k.softKeys[0]);
    assertEquals(-7, k.softKeys[1]);
    int[] codes = {Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
        Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8,
        Canvas.KEY_NUM9, Canvas.KEY_STAR, Canvas.KEY_POUND, -6, -7,
        k.getKeyCode(Canvas.LEFT), k.getKeyCode(Canvas.RIGHT), k.getKeyCode(Canvas.UP),
        k.getKeyCode(Canvas.DOWN), k.getKeyCode(Canvas.FIRE)};
    // Digits 0..9 take bits 0..9, star 0x400, pound 0x800, and the soft keys 0x4000 and 0x8000.
    // Left, right, up, down and fire share the bits of keys 4, 6, 2, 8 and 5.
    long[] bits = {1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x4000,
        0x8000, 0x10, 0x40, 4, 0x100, 0x20};
    for (int i = 0; i < codes.length; i++) {
      k.got = 0;
      k.keyPressed(codes[i]);
      assertEquals("key " + codes[i], bits[i], k.got);
      // Releasing the key must clear keyBits back to zero.
      k.keyReleased(codes[i]);
      assertEquals(0, k.keyBits);
    }
    // With altKeys set, the five game actions get bits of their own from 0x400000 up to 0x4000000.
    k.altKeys = true;
    long[] alt = {0x400000, 0x800000, 0x1000000, 0x2000000, 0x4000000};
    for (int i = 0; i < 5; i++) {
      k.keyPressed(codes[14 + i]);
      assertEquals(alt[i], k.got);
      k.keyReleased(codes[14 + i]);
    }
    // With 1 still held, pressing 3 reports both keys together: 0x2 | 0x8 = 0xA.
    k.keyPressed(Canvas.KEY_NUM1);
    k.keyPressed(Canvas.KEY_NUM3);
    assertEquals(0xA, k.got);
  }

  /** A canvas that records the panel texts it draws. */
  static class Panel extends BattleCanvas {
    StringBuffer seen = new StringBuffer();

    Panel(GameMidlet m) {
      super(m);
    }

    /**
     * Records each text line instead of drawing it.
     */
    public void drawText(Graphics g, StringBuffer sb, short x, short y) {
      seen.append(sb).append('\n');
    }
  }

  /**
   * initResources, a battlefield and both flags are set before painting; the panel is drawn into
   * an offscreen image the size of the screen.
   */
  static String panel(GameMidlet m, Battlefield b) {
    Panel p = new Panel(m);
    p.initResources();
    p.battlefield = b;
    p.gameRunning = true;
    p.battleReady = true;
    p.paintBattle(Image.createImage(p.getWidth(), p.getHeight()).getGraphics());
    return p.seen.toString();
  }

  /** Keys 1/3 centre the view on the next building/soldier; archery and barracks upgrade theirs. */
  @Test
  public void battleKeysFocusAndUpgrade() {
    GameMidlet m = Phone.start();
    Battlefield b = Phone.battle(m);
    GameBoard me = b.baseLayer;
    // 200 gold covers both buildings; 1000 is then set aside for the upgrades.
    me.gold = 200;
    me.placeBuilding((byte) 30, (byte) 40, (byte) 3);
    Unit archery = (Unit) me.buildings.lastElement();
    me.placeBuilding((byte) 44, (byte) 20, (byte) 4);
    Unit barracks = (Unit) me.buildings.lastElement();
    // activate is called directly rather than waiting for construction to finish.
    archery.activate();
    barracks.activate();
    me.gold = 1000;
    me.units.addElement(new Block(b, (byte) 40, (byte) 50, me.firstSide, me));

    // The first press of 3 selects the starting soldier and the second the one added at (40,50).
    Phone.press(m, Canvas.KEY_NUM3);
    Phone.press(m, Canvas.KEY_NUM3);
    assertEquals(40, ((Block) me.getSelectedUnits().elementAt(0)).tileX);
    assertEquals(35, b.scrollX); // 11 columns: 40 - 5
    assertEquals(44, b.scrollY); // 13 rows: 50 - 6
    // Two presses pass the castle and reach the archery, which is centred at 30-5 and 40-6.
    Phone.press(m, Canvas.KEY_NUM1);
    Phone.press(m, Canvas.KEY_NUM1);
    assertSame(archery, me.focus);
    assertEquals(25, b.scrollX);
    assertEquals(34, b.scrollY);

    Phone.press(m, Canvas.KEY_NUM0); // the building's panel
    assertEquals(2, b.mode);
    // Key 2 buys the archery's defence upgrade (id 4, soldier type 2) for 25 gold: 1000 - 25 =
    // 975.
    Phone.press(m, Canvas.KEY_NUM2);
    assertEquals(4, archery.job.id);
    assertEquals(2, archery.job.type);
    assertEquals(975, me.gold);
    // The panel lists the building's three options with their prices.
    String text = panel(m, b);
    assertTrue(text, text.indexOf("[1]: 25gc") >= 0);
    assertTrue(text, text.indexOf("[2]: Def+1 - 25gc") >= 0);
    assertTrue(text, text.indexOf("[3]: Off+5 - 25gc") >= 0);

    Phone.press(m, Canvas.KEY_STAR);
    Phone.press(m, Canvas.KEY_NUM1);
    assertSame(barracks, me.focus);
    Phone.press(m, Canvas.KEY_NUM0);
    // Key 3 buys the barracks' offence upgrade (id 7, soldier type 1) for 40 gold: 975 - 40 = 935.
    Phone.press(m, Canvas.KEY_NUM3);
    assertEquals(7, barracks.job.id);
    assertEquals(1, barracks.job.type);
    assertEquals(935, me.gold);
    text = panel(m, b);
    assertTrue(text, text.indexOf("[1]: 40gc") >= 0);
    assertTrue(text, text.indexOf("[2]: Def+1 - 40gc") >= 0);
    assertTrue(text, text.indexOf("[3]: Off+5 - 40gc") >= 0);
  }
}
