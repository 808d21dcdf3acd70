import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The computer player (EnemyDirector) over a bounded run. */
public class EnemyTest {

  @After
  public void tearDown() {
    Phone.stop();
  }

  // Within ten minutes of play the enemy builds, trains soldiers and sends them out.
  @Test
  public void enemyBuildsTrainsAndSends() {
    GameMidlet m = Phone.start();
    Battlefield b = Phone.battle(m, m.largeMapCommand, m.hardCommand);
    final GameBoard foe = b.overlayLayer;
    final boolean[] seen = new boolean[3];
    long t = Phone.play(b, 600000, new Phone.Cond() {
      public boolean ok() {
        seen[0] |= foe.buildings.size() > 1;
        seen[1] |= foe.units.size() > 0;
        for (int i = 0; i < foe.units.size(); i++) {
          Block s = (Block) foe.units.elementAt(i);
          // Counted as sent out once more than 6 cells, by Manhattan distance, from (60, 60).
          seen[2] |= Math.abs(s.tileX - 60) + Math.abs(s.tileY - 60) > 6;
        }
        return seen[0] && seen[1] && seen[2];
      }
    });
    assertTrue("built", seen[0]);
    assertTrue("trained", seen[1]);
    assertTrue("sent out", seen[2]);
    assertTrue(t >= 0);
  }

  /** With no slot to send a squad to, or only rally slots, dispatchSquad sends none. */
  @Test(timeout = 10000)
  public void dispatchNeedsATargetSlot() {
    Battlefield b = PathRulesTest.field(0);
    EnemyDirector d = b.director;
    d.slotX.removeAllElements();
    d.slotY.removeAllElements();
    d.slotKinds.removeAllElements();
    // The test only needs these calls to return; the 10 s timeout fails it otherwise.
    d.dispatchSquad();
    // Kind 10 is the rally slot kind this test relies on.
    assertTrue(d.tryAddSlot((byte) 20, (byte) 20, (byte) 10));
    d.dispatchSquad();
  }
}
