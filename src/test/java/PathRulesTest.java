import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The rules soldiers' moves rest on: A*, its run-length path marks, and map generation. */
public class PathRulesTest {

  /** A 64x64 battlefield with no map generated, every cell set to fill. */
  static Battlefield field(int fill) {
    Phone.device();
    Battlefield b = new Battlefield((byte) 11, (byte) 13, (byte) 2, null);
    b.cooldownActive = true; // no screen here, so no sound cues
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < 64; y++) {
        b.tileMap.cells[x][y] = (byte) fill;
      }
    }
    return b;
  }

  /** Asserts that the found path runs in single steps over open cells from start to goal. */
  static void assertWalk(PathFinder p, Battlefield b, int sx, int sy, int gx, int gy) {
    assertTrue(p.found);
    assertEquals(gx, p.pathX[0]);
    assertEquals(gy, p.pathY[0]);
    int x = sx;
    int y = sy;
    // The path arrays run goal first and leave out the start, so walking them from the end
    // retraces the route. Each step must be a king move.
    for (int i = p.pathX.length - 1; i >= 0; i--) {
      assertTrue("step " + i, Math.abs(p.pathX[i] - x) <= 1 && Math.abs(p.pathY[i] - y) <= 1);
      x = p.pathX[i];
      y = p.pathY[i];
      // The goal at index 0 is not checked, because a soldier can be sent into a building.
      if (i > 0) {
        assertTrue(b.tileMap.cells[x][y] < 50 && !b.tileMap.hasBuilding((byte) x, (byte) y));
      }
    }
  }

  /** A* walks open and walled maps, not out of a closed ring, into a building only when sent. */
  @Test
  public void aStarOnOpenAndBlockedMaps() {
    OpenList heap = new OpenList();
    // The duplicate priorities (two 20s) must still pop in order.
    short[] prio = {50, 20, 70, 20, 10, 90, 30};
    for (int i = 0; i < prio.length; i++) {
      heap.push(prio[i], (short) 0, (byte) i, (byte) 1, (short) 0);
    }
    // Node ids count pushes from 1, so the fifth push, (4,1), is id 5. An id of 0 means not found.
    assertEquals(5, heap.findNode((byte) 4, (byte) 1));
    assertEquals(0, heap.findNode((byte) 9, (byte) 9));
    assertTrue(heap.isNotInHeap(heap.findNode((byte) 9, (byte) 9))); // never pushed
    assertFalse(heap.isNotInHeap(heap.findNode((byte) 4, (byte) 1)));
    int last = Integer.MIN_VALUE;
    while (heap.heapSize > 0) {
      // heap[1] is the root of the one-based heap, holding the lowest priority left.
      int p = heap.priority[heap.heap[1]];
      assertTrue(p >= last);
      last = p;
      heap.pop();
    }
    assertEquals(90, last);
    // popped, its id left past heapSize
    assertTrue(heap.isNotInHeap(heap.findNode((byte) 4, (byte) 1)));

    Battlefield b = field(0);
    Block agent = new Block(b, (byte) 2, (byte) 2, b.baseLayer.firstSide, b.baseLayer);
    PathFinder p = new PathFinder();
    p.findPath((byte) 2, (byte) 2, (byte) 10, (byte) 6, b, agent);
    assertWalk(p, b, 2, 2, 10, 6);
    // From (2,2) to (10,6) is 8 across and 4 down, which takes 8 king moves.
    assertEquals(8, p.pathX.length);
    for (int i = 1; i < p.pathX.length; i++) {
      assertTrue(b.baseLayer.isMarked(p.pathX[i], p.pathY[i]));
    }
    b.baseLayer.setMarked((byte) 21, (byte) 20, true);
    // A start equal to its goal must return without failing.
    p.findPath((byte) 20, (byte) 20, (byte) 20, (byte) 20, b, agent); // its own cell, by a mark

    for (int y = 0; y < 64; y++) {
      // This builds a wall down column 6 with one gap at y 12, and the path must pass through the
      // gap.
      b.tileMap.cells[6][y] = (byte) (y == 12 ? 0 : 52);
    }
    p.findPath((byte) 2, (byte) 2, (byte) 10, (byte) 2, b, agent);
    assertWalk(p, b, 2, 2, 10, 2);
    boolean gap = false;
    for (int i = 0; i < p.pathX.length; i++) {
      gap |= p.pathX[i] == 6 && p.pathY[i] == 12;
    }
    assertTrue(gap);

    Battlefield c = field(0);
    for (int x = 20; x <= 24; x++) {
      for (int y = 20; y <= 24; y++) {
        if (x == 20 || x == 24 || y == 20 || y == 24) {
          c.tileMap.cells[x][y] = 62;
        }
      }
    }
    c.tileMap.cells[23][23] = 10; // a building inside the ring
    Block d = new Block(c, (byte) 21, (byte) 21, c.baseLayer.firstSide, c.baseLayer);
    p.findPath((byte) 21, (byte) 21, (byte) 40, (byte) 40, c, d);
    assertFalse(p.found);
    // A failed search leaves an empty path, not the previous one.
    assertEquals(0, p.pathX.length);
    p.findPath((byte) 21, (byte) 21, (byte) 23, (byte) 23, c, d);
    assertFalse(p.found);
    d.retreating = true; // ordered into the building
    p.findPath((byte) 21, (byte) 21, (byte) 23, (byte) 23, c, d);
    assertWalk(p, c, 21, 21, 23, 23);
  }

  /** Marks kept as run lengths agree with a plain model through many marks and unmarks. */
  @Test
  public void runLengthMarksMatchAModel() {
    Battlefield b = field(0);
    GameBoard g = b.baseLayer;
    g.setMarked((byte) 1, (byte) 36, true);
    // Runs alternate marked and unmarked, starting with a marked run that may be empty. Marking
    // (1,36), at index 1 * 64 + 36 = 100, gives 0 marked, 100 unmarked, 1 marked, then 4096 - 101
    // = 3995 unmarked.
    assertArrayEquals(new short[] {0, 100, 1, 3995}, g.runs);
    g.setMarked((byte) 1, (byte) 36, false);
    // Unmarking merges the runs back into one.
    assertArrayEquals(new short[] {0, 4096}, g.runs);

    boolean[] model = new boolean[4096];
    Random r = new Random(7);
    for (int step = 1; step <= 1500; step++) {
      int x = 1 + r.nextInt(4);
      int y = r.nextInt(64);
      boolean on = r.nextInt(3) > 0;
      g.setMarked((byte) x, (byte) y, on);
      // Marks at y 0 are not kept, so the model leaves them off.
      if (y != 0) {
        model[x * 64 + y] = on;
      }
      if (step % 100 == 0) {
        int sum = 0;
        for (int i = 0; i < g.runs.length; i++) {
          assertTrue(g.runs[i] >= 0);
          sum += g.runs[i];
        }
        // The runs must always add up to all 64 * 64 cells.
        assertEquals(4096, sum);
        // x stays within 1..4, so the first six columns cover every touched cell and its untouched
        // neighbours.
        for (int i = 0; i < 6 * 64; i++) {
          assertEquals("cell " + i + " at step " + step, model[i],
              g.isMarked((byte) (i / 64), (byte) (i % 64)));
        }
      }
    }
    g.setMarked((byte) 0, (byte) 5, true);
    g.setMarked((byte) 63, (byte) 5, true);
    // Columns 0 and 63 take no mark either.
    assertFalse(g.isMarked((byte) 0, (byte) 5));
    assertFalse(g.isMarked((byte) 63, (byte) 5));
  }

  /** Cells a soldier can cross, as the path search sees them. */
  static boolean open(Battlefield b, int x, int y) {
    return b.tileMap.cells[x][y] < 50 && !b.tileMap.hasBuilding((byte) x, (byte) y);
  }

  /** Whether (5,5) reaches (59,59) in king moves over open cells. */
  static boolean connected(Battlefield b) {
    boolean[] seen = new boolean[4096];
    int[] queue = new int[4096];
    int head = 0;
    int tail = 0;
    queue[tail++] = 5 * 64 + 5;
    seen[5 * 64 + 5] = true;
    while (head < tail) {
      int c = queue[head++];
      if (c == 59 * 64 + 59) {
        return true;
      }
      for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
          int x = c / 64 + dx;
          int y = c % 64 + dy;
          if (x >= 0 && x < 64 && y >= 0 && y < 64 && !seen[x * 64 + y] && open(b, x, y)) {
            seen[x * 64 + y] = true;
            queue[tail++] = x * 64 + y;
          }
        }
      }
    }
    return false;
  }

  /** Each map kind gets six gold spawns, both cleared corners, and bases joined by a path. */
  @Test
  public void generatedMapsAreConnected() {
    for (byte kind = 0; kind <= 3; kind++) {
      for (int run = 0; run < 3; run++) {
        Battlefield b = field(0);
        Block base = new Block(b, (byte) 2, (byte) 2, b.baseLayer.firstSide, b.baseLayer);
        b.tileMap.cells[2][2] = 0; // a stale grid the check must not look at
        MapGenerator g = new MapGenerator(b, kind, base);
        String map = "kind " + kind + " run " + run;
        // The generator's grid must be the battlefield's own grid, so a check on g.tiles sees the
        // live map.
        for (int x = 0; x < 64; x++) {
          assertArrayEquals(map + ": the checked grid is the generated one", g.tiles[x],
              b.tileMap.cells[x]);
        }
        for (int i = 0; i < 6; i++) {
          int x = b.spawnX[i];
          int y = b.spawnY[i];
          assertEquals(map + " spawn " + i, 72, g.tiles[x][y]);
          assertTrue(map + " spawn " + i, i < 3 ? y < 32 : y >= 32);
          if (kind <= 1) { // the narrow band, 6 wide, and the steps toward the edge
            assertTrue(map + " spawn " + i + " at " + y, i < 3 ? y < 10 : y >= 54);
          }
        }
        for (int x = 1; x <= 62; x++) {
          for (int y = 1; y <= 62; y++) {
            // The areas around both bases hold only 2, apart from the spawns' 72.
            boolean corner = x <= 5 && y <= 6 || x >= 52 && y >= 52;
            if (corner && g.tiles[x][y] != 72) {
              assertEquals(map + " corner cell " + x + "," + y, 2, g.tiles[x][y]);
            }
          }
        }
        assertTrue(map, connected(b));
      }
    }
  }
}
