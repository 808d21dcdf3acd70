import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Shared test harness: MicroEmulator's headless device with in-memory record stores, brought up
 * once per JVM, and a fresh GameMidlet per test with clean record stores. No display is needed.
 */
public final class Phone {
  private static Common emulator;
  private static GameMidlet last;

  private Phone() {
  }

  /** Brings up the headless MIDP device (in-memory record stores) once per JVM. */
  public static synchronized Common device() {
    if (emulator == null) {
      // This is set before any AWT class loads, so no display is needed.
      System.setProperty("java.awt.headless", "true");
      try {
        Headless h = new Headless();
        // Headless keeps its Common in a private field, and reflection reads it from there.
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(h);
        // "--rms memory" keeps the record stores in memory, so clearStores can wipe them between
        // tests.
        c.initParams(new ArrayList(Arrays.asList(
            "--rms", "memory", "--usesystemclassloader", "GameMidlet")),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        emulator = c;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
    return emulator;
  }

  /** Deletes every record store of the device. */
  public static void clearStores() {
    device().getRecordStoreManager().deleteStores();
  }

  /**
   * Stops the previous MIDlet's threads, clears the record stores, starts a fresh GameMidlet and
   * returns it once it shows the menu (currentState 1, its drawing loop running).
   */
  public static synchronized GameMidlet start() {
    retire();
    clearStores();
    return launch();
  }

  /** As start(), but keeps the record stores, as when the player starts the game again. */
  public static synchronized GameMidlet relaunch() {
    retire();
    return launch();
  }

  /**
   * Closes the last MIDlet as the device does (destroyApp(true)) and detaches it, so that its
   * saves land before the stores are cleared and the next launch does not close it again.
   */
  private static void retire() {
    device();
    if (last != null) {
      // Halting before destroyApp keeps the canvas threads still while it saves. The second halt
      // stops any canvas thread still running after it.
      halt(last);
      MIDletContext c = MIDletBridge.getMIDletContext(last);
      MIDletAccess a = c == null ? null : c.getMIDletAccess();
      if (a != null) {
        try {
          a.destroyApp(true);
        } catch (Exception e) {
          // already closed
        }
      }
      halt(last);
    }
    // Detaching lets launch tell the new MIDlet from the old one.
    MIDletBridge.clear();
  }

  private static GameMidlet launch() {
    device().initMIDlet(true);
    final GameMidlet m = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    // Getting the same instance back means no new MIDlet was started.
    if (m == null || m == last) {
      throw new IllegalStateException("no fresh GameMidlet");
    }
    last = m;
    waitFor("the menu", 10000, new Cond() {
      public boolean ok() {
        BattleCanvas s = m.getGameScreen();
        // frameCount > 0 means the menu has been drawn at least once.
        return m.currentState == 1 && s != null && s.loadingThread != null && s.frameCount > 0;
      }
    });
    return m;
  }

  /** Stops the canvas threads of the last started MIDlet, if any. */
  public static synchronized void stop() {
    if (last != null) {
      halt(last);
    }
  }

  /**
   * Stops every thread of m's canvas (game loop, menu, splash, scores, about) and waits for them
   * to end, so that the test thread alone then drives the game.
   */
  public static void halt(GameMidlet m) {
    BattleCanvas s = m.getGameScreen();
    if (s == null) {
      return;
    }
    // The threads are read before stopAllThreads, which may clear these fields.
    Thread[] ts = {s.gameThread, s.loadingThread, s.splashThread, s.scoreThread, s.aboutThread};
    s.stopAllThreads();
    for (int i = 0; i < ts.length; i++) {
      // Joining the current thread would only wait out the full 3000 ms.
      if (ts[i] != null && ts[i] != Thread.currentThread()) {
        try {
          ts[i].join(3000);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Starts a battle from the menu as the player does (New game, map kind, difficulty), waits
   * until the game loop has advanced it, then halts the canvas threads and returns it.
   */
  public static Battlefield battle(final GameMidlet m, Command mapKind, Command difficulty) {
    final BattleCanvas s = m.getGameScreen();
    m.commandAction(m.newGameCommand, s);
    m.commandAction(mapKind, s);
    m.commandAction(difficulty, s);
    waitFor("the game loop", 10000, new Cond() {
      public boolean ok() {
        return m.currentState == 2 && s.battlefield != null && s.battlefield.elapsed > 0;
      }
    });
    halt(m);
    return s.battlefield;
  }

  /** A battle on a large map at normal difficulty; see battle(m, mapKind, difficulty). */
  public static Battlefield battle(GameMidlet m) {
    return battle(m, m.largeMapCommand, m.normalCommand);
  }

  /** A condition polled by waitFor and play. */
  public interface Cond {
    boolean ok();
  }

  /** Polls c every 10 ms until it holds; fails naming what after ms milliseconds. */
  public static void waitFor(String what, long ms, Cond c) {
    long end = System.currentTimeMillis() + ms;
    // The condition is tried before the clock, so one that already holds never times out. A
    // failure comes after ms plus at most one poll.
    while (!c.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Advances the battle from the test thread in 25 ms steps until c holds or maxMs of play have
   * passed; returns the play time used, or -1 when c never held.
   */
  public static long play(Battlefield b, long maxMs, Cond c) {
    // c is checked before each step, so the result is the play time before it held. For example,
    // maxMs 100 allows five steps, t from 0 to 100, which is 125 ms of play.
    for (long t = 0; t <= maxMs; t += 25) {
      if (c != null && c.ok()) {
        return t;
      }
      b.update(25);
    }
    // Without a condition, this always gives -1.
    return c != null && c.ok() ? maxMs : -1;
  }

  /** Advances the battle by ms of play in 25 ms steps. */
  public static void play(Battlefield b, long ms) {
    play(b, ms, null);
  }

  /** Presses and releases a key on the game's canvas, as the device does. */
  public static void press(GameMidlet m, int keyCode) {
    BattleCanvas s = m.getGameScreen();
    s.keyPressed(keyCode);
    s.keyReleased(keyCode);
  }

  /** Presses the keys in order, e.g. press(m, "6688") for right, right, down, down. */
  public static void press(GameMidlet m, String keys) {
    for (int i = 0; i < keys.length(); i++) {
      // A char widens to its code, which MIDP uses as the key code of the digit, star and pound
      // keys; '5' is 53.
      press(m, keys.charAt(i));
    }
  }

  /** The screen the MIDlet's Display shows now. */
  public static Displayable current(GameMidlet m) {
    return Display.getDisplay(m).getCurrent();
  }

  /** Waits until the display shows d, as a player sees a screen before using it. */
  public static void shown(final GameMidlet m, final Displayable d) {
    waitFor("the screen " + d, 3000, new Cond() {
      public boolean ok() {
        return current(m) == d;
      }
    });
  }
}
