import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The battle's map view keys and the build menu, driven through BattleCanvas.keyPressed. */
public class MapKeysTest {

  @After
  public void tearDown() {
    Phone.stop();
  }

  /**
   * The cursor is relative to the view; its map position is scroll plus cursor.
   */
  static void cursor(Battlefield b, int x, int y) {
    assertEquals("cursor x", x, b.scrollX + b.cursorX);
    assertEquals("cursor y", y, b.scrollY + b.cursorY);
  }

  // Cursor and scroll, select at the cursor, next/previous, select all, clear, group
  // lead, and an order that walks a soldier along a path around the castle.
  @Test
  public void mapKeysSelectAndOrder() {
    GameMidlet m = Phone.start();
    final Battlefield b = Phone.battle(m);
    final Block first = (Block) b.baseLayer.units.firstElement();
    Unit core = (Unit) b.baseLayer.buildings.firstElement();

    Phone.press(m, "68");
    cursor(b, 1, 1);
    Phone.press(m, "442");
    cursor(b, 0, 0);
    assertEquals(0, b.scrollX);
    // Past column 10 the cursor stays put and the view scrolls by one.
    Phone.press(m, "66666666666"); // 11 columns fit on the 176 px screen
    assertEquals(10, b.cursorX);
    assertEquals(1, b.scrollX);
    // Past row 12 the cursor stays put and the view scrolls by one.
    Phone.press(m, "8888888888888"); // 13 rows on 220 px
    assertEquals(12, b.cursorY);
    assertEquals(1, b.scrollY);
    Phone.press(m, "44444444444" + "2222222222222");
    cursor(b, 0, 0);
    assertEquals(0, b.scrollX);
    assertEquals(0, b.scrollY);

    Phone.press(m, "6688");
    cursor(b, 2, 2);
    Phone.press(m, '5');
    assertTrue(first.selected);
    Phone.press(m, '5'); // the only selected soldier: deselect
    assertFalse(first.selected);
    Phone.press(m, '3'); // next soldier
    assertTrue(first.selected);
    Phone.press(m, '1'); // next building
    assertSame(core, b.baseLayer.focus);
    assertFalse(first.selected);
    Phone.press(m, '#'); // select the idle ones on screen
    assertTrue(first.selected);
    Phone.press(m, '*'); // clear
    assertFalse(first.selected);
    Phone.press(m, '7');
    assertTrue(first.selected);

    // A second soldier, as the castle's training would deploy it.
    final Block second = new Block(b, (byte) 1, (byte) 1, b.baseLayer.firstSide, b.baseLayer);
    b.baseLayer.units.addElement(second);
    // # selects both idle soldiers; 4 and 2 move the cursor onto the second.
    Phone.press(m, "#42");
    cursor(b, 1, 1);
    assertEquals(2, b.baseLayer.countSelected());
    Phone.press(m, '9'); // group lead
    assertTrue(b.baseLayer.multiSelect);
    // The group lead is moved to the front of the soldier list.
    assertSame(second, b.baseLayer.units.elementAt(0));
    assertTrue(first.useGroupSpeed && second.useGroupSpeed);
    Phone.press(m, "8888");
    cursor(b, 1, 5);
    Phone.press(m, '5');
    assertEquals(1, second.targetX);
    assertEquals(5, second.targetY);
    assertEquals(2, first.targetX); // keeps its offset (1,1) from the lead
    assertEquals(6, first.targetY);
    assertTrue(Phone.play(b, 20000, new Phone.Cond() {
      public boolean ok() {
        return !first.moving && !second.moving;
      }
    }) >= 0);
    assertEquals(1, second.tileX);
    assertEquals(5, second.tileY);
    assertEquals(2, first.tileX);
    assertEquals(6, first.tileY);

    // One soldier ordered across the castle walks round it, a cell at a time.
    Phone.press(m, '*');
    assertFalse(b.baseLayer.multiSelect);
    Phone.press(m, "685");
    cursor(b, 2, 6);
    assertTrue(first.selected);
    assertEquals(1, b.baseLayer.countSelected());
    Phone.press(m, "6662222");
    cursor(b, 5, 2);
    Phone.press(m, '5');
    assertTrue(first.moving);
    final int[] at = {first.tileX, first.tileY, 0};
    long t = Phone.play(b, 20000, new Phone.Cond() {
      public boolean ok() {
        if (first.tileX != at[0] || first.tileY != at[1]) {
          assertTrue("one cell a step", Math.abs(first.tileX - at[0]) <= 1
              && Math.abs(first.tileY - at[1]) <= 1);
          assertFalse("not through the castle",
              b.baseLayer.buildingAt(first.tileX, first.tileY) != null);
          at[0] = first.tileX;
          at[1] = first.tileY;
          at[2]++;
        }
        return first.tileX == 5 && first.tileY == 2 && !first.moving;
      }
    });
    assertTrue("arrived", t >= 0);
    // Walking round the castle takes at least four one-cell steps.
    assertTrue(at[2] >= 4);
    assertEquals(1, second.tileX); // the other one stayed
    assertEquals(5, second.tileY);
  }

  // The build menu, its tool choice and placement with the gold, terrain and count checks.
  @Test
  public void buildMenuPlacesWithChecks() {
    GameMidlet m = Phone.start();
    BattleCanvas s = m.getGameScreen();
    Battlefield b = Phone.battle(m);
    GameBoard me = b.baseLayer;
    assertEquals(50, me.gold);
    Phone.press(m, '0');
    assertEquals(7, b.mode);
    assertEquals(1, s.buildTool);
    Phone.press(m, '3');
    assertEquals(2, s.buildTool);
    Phone.press(m, "11");
    // Key 1 steps the tool back, wrapping from 1 to 6.
    assertEquals(6, s.buildTool); // wraps
    Phone.press(m, '3');
    assertEquals(1, s.buildTool);
    Phone.press(m, '3'); // Farm, 30 gold
    Phone.press(m, '5');
    assertEquals(1, b.mode);
    // cursorMode 2 is placement; a successful placement sets it back to 1.
    assertEquals(2, b.cursorMode);
    assertEquals(2, me.buildType);
    Phone.press(m, "688888");
    cursor(b, 1, 5);
    Phone.press(m, '5');
    assertEquals(1, b.cursorMode);
    assertEquals(2, me.buildings.size());
    Unit farm = (Unit) me.buildings.lastElement();
    assertEquals(2, farm.unitType.type);
    assertEquals(1, farm.column);
    assertEquals(5, farm.row);
    assertTrue(farm.idle); // under construction
    assertEquals(20, me.gold);
    assertTrue(b.tileMap.hasBuilding((byte) 1, (byte) 5));
    assertSame(farm, me.focus);

    Phone.press(m, "00"); // building panel, then the build menu
    assertEquals(7, b.mode);
    Phone.press(m, "35"); // Archery, 60 gold
    assertEquals(3, me.buildType);
    Phone.press(m, '8');
    cursor(b, 1, 6);
    Phone.press(m, '5');
    assertEquals(201, me.alertCode);
    assertNotNull(m.getText(201));
    assertEquals(2, me.buildings.size());
    assertEquals(20, me.gold);

    Phone.press(m, '0'); // the failed placement left no focus
    assertEquals(7, b.mode);
    Phone.press(m, "115"); // Gold mine: must touch a gold field
    assertEquals(1, me.buildType);
    me.alertCode = 0;
    Phone.press(m, '5');
    assertEquals(224, me.alertCode);
    assertNotNull(m.getText(224));
    assertEquals(2, me.buildings.size());

    // Walls are added straight to the list so the cap of 36 is reached without spending gold.
    while (me.buildings.size() < 36) {
      me.buildings.addElement(new Unit(b, (byte) 1, (byte) 1, me.wallType, me));
    }
    me.gold = 100;
    Phone.press(m, '0');
    assertEquals(7, b.mode);
    Phone.press(m, "35"); // Farm again
    Phone.press(m, '5');
    assertEquals(301, me.alertCode);
    assertNotNull(m.getText(301));
    assertEquals(36, me.buildings.size());
    // A placement refused at the cap charges nothing.
    assertEquals(100, me.gold);
  }
}
