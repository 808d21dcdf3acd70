/*
 * Runs the game's whole screen: the splash, a menu of sliding icons, the high-score and about
 * pages, and the battle view. Each of these runs on its own thread, and run() dispatches on which
 * thread field holds the current thread. Key presses become bits in keyBits. handleKey uses them
 * for menu navigation, and processKeys turns them into battle commands that change the
 * battlefield's mode, cursor and scroll. paint draws either the image that the menu, score and
 * about loops render into through offscreen, or the battle view for the battlefield's current
 * mode, while a game-loop thread advances the battlefield between paints. hideNotify nulls every
 * thread field so each loop stops, and showNotify restarts the job recorded in resumeState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends the full-screen canvas and is its own Runnable: every worker thread is created with this
 * as target, and run() picks the job by comparing the current thread with the thread fields.
 */
public class BattleCanvas extends FullCanvas implements Runnable {

  /**
   * Tried in this order by playSound. The index that matches also selects the MIME type at the
   * same position in SOUND_MIME_TYPES, so both arrays must stay aligned.
   */
  static final String[] SOUND_EXTENSIONS = {".mid", ".wav", ".amr", };
  
  static final String[] SOUND_MIME_TYPES = {"audio/midi", 
    "audio/x-wav", "audio/amr", }; 
  
  /**
   * Set true by paint and cleared by runLoop after each cycle. While alwaysUpdate is true, the
   * battle only advances in cycles that follow a completed paint.
   */
  public boolean needsRepaint = true;
  
  /**
   * Size and screen position of the software pixel buffer. drawPacked and drawPackedScaled
   * subtract clipX and clipY to turn screen coordinates into buffer coordinates, and flushPixels
   * draws the buffer back at that position.
   */
  public int bufferWidth, bufferHeight, clipX, clipY;
  
  /**
   * pixels holds bufferWidth * bufferHeight 16-bit values that flushPixels draws as ARGB 4444.
   * lineBuffer is one row that is copied over every row after a flush to reset the buffer.
   * allocBuffer creates both lazily, and setClipRect drops them when the size changes.
   */
  public short[] pixels, lineBuffer;
  
  /**
   * True once a blit has written into pixels, until flushPixels has drawn them.
   */
  public boolean dirty;
  /**
   * When true, allocBuffer also creates lineBuffer and flushPixels refills every row from it after
   * drawing.
   */
  public boolean keepLineBuffer = true;
  
  /**
   * The layer most recently created by addLayer.
   */
  Vector currentLayer;
  
  /**
   * Vectors of FrameSprite and TileLayer objects, addressed by the index that addLayer returns.
   */
  Vector layers = new Vector();
  
  /**
   * players, soundIds and soundLoops are parallel caches: entry i of each belongs to the same
   * sound, so playSound appends to them together. soundLoops stores the index into
   * SOUND_EXTENSIONS, not a loop flag.
   */
  Vector players = new Vector();
  
  Vector soundIds = new Vector();
  
  Vector soundLoops = new Vector();

  private int frameDelay = 100;

  /**
   * The game-loop thread. runLoop keeps going only while the current thread is this one, so
   * setting the field to null stops the loop after its current cycle.
   */
  public Thread gameThread = null;
  
  /**
   * Target length of one runLoop cycle in milliseconds. The loop sleeps for whatever remains of it
   * after the cycle's work, but never less than 5 ms.
   */
  int frameMillis = 0;

  /**
   * When true, the direction and fire game actions set their own high bits in keyBits instead of
   * sharing the bits of keys 2, 4, 5, 6 and 8.
   */
  public boolean altKeys = false;
  /**
   * Loaded in attach and indexed by a 256-step angle in runLoading; its entries are scaled by
   * radius / 127.
   */
  public byte[] sinTable;
  
  /**
   * false makes runLoop update the battle on every cycle, not only after a paint.
   */
  public boolean alwaysUpdate = true;

  /**
   * Key codes of the two soft keys, read from level entries 5000 and 5001 in attach.
   */
  public int[] softKeys = new int[2];
  /**
   * One bit per held key, built by keyPressed: 0x1 to 0x200 for keys 0 to 9, 0x400 for star, 0x800
   * for pound, 0x4000 and 0x8000 for the soft keys, and 0x400000 to 0x4000000 for the alternative
   * direction and fire bits.
   */
  public long keyBits;

  public GameMidlet midlet;
  
  /**
   * Worker threads for the menu, score, splash and about screens. Each run loop polls its own
   * field and ends once the field no longer holds its thread, which is how clearThreads stops
   * them.
   */
  Thread loadingThread = null;
  Thread scoreThread = null;
  Thread splashThread = null;
  Thread aboutThread = null;
  
  /**
   * Progress from 0 to 100, drawn as a bar by paintSplash in state 1; 0 draws no bar.
   */
  public int loadPercent = 0; 
  
  /**
   * Index into menuItems of the highlighted command; handleKey wraps it between 0 and menuCount -
   * 1.
   */
  public int selectedCommand = 0;
  
  /**
   * Scroll request for the about page: 1 scrolls up, 6 scrolls down and 0 stops. keyReleased
   * resets it through resetScroll.
   */
  public int scrollDir = 0;
  
  /**
   * bgImage is the menu background. splashImage starts as the splash picture; from runLoading on,
   * it is the full-screen image that the menu, score and about loops draw into through offscreen,
   * and that paintSplash copies to the screen.
   */
  Image
    bgImage = null,
    spareImage = null,
    splashImage = null;
  Graphics offscreen = null;
  
  /**
   * menuItems may be padded with nulls after the real entries; menuCount counts the entries before
   * the first null.
   */
  Command[] menuItems = null;
  Command currentCommand;
  
  /**
   * frameCount counts frames of whichever loop is running and drives both the dot rotation and the
   * score scroll delay. scrollStart is the time the current icon slide began.
   */
  long frameCount = 0,
    scrollStart = -1;
  
  /**
   * Non-zero while the menu icons slide: 5 slides them right after a step back, and 2 slides them
   * left after a step forward. handleKey ignores keys until runLoading sets it back to 0.
   */
  int slideSteps = 0;
  
  int menuCount;
  
  /**
   * false until the first key press on the menu screen; that press only sets it and is then used
   * up.
   */
  boolean menuReady = false;
  
  Font labelFont;
  Vector menuSprites;
  
  /**
   * Horizontal offset of each menu icon when the current slide began; the slide interpolates from
   * these positions.
   */
  int[] slideOrigins;
  
  /**
   * minX and maxX are the leftmost and rightmost icon slots, itemSpacing is the gap between slots
   * (twice an icon's width), and menuLayer is the layer that holds the icon sprites.
   */
  int minX, maxX, itemSpacing, menuLayer;
  
  /**
   * Colours are 0xRRGGBB. lineMaxWidth and textAreaHeight are taken from the screen size when the
   * canvas is built. The remaining fields are working state for the about-page line wrapping in
   * startAbout and the drawing in runAbout.
   */
  int
    textColor = 0,
    backColor = 0,
    lineMaxWidth = getWidth() - 10,
    textAreaHeight = getHeight() - 26,
    lineWidth, lineHeight, drawY = 2,
    textPos, lineEnd, lineIndex, spaceIndex,
    maxScroll = 0;

  /**
   * titleFont measures the explicit-newline case of the about wrap and draws the about title;
   * bodyFont measures and draws the wrapped body lines.
   */
  Font titleFont = Font.getFont(Font.FACE_SYSTEM, 
      Font.STYLE_BOLD, Font.SIZE_SMALL);
  Font bodyFont = Font.getFont(Font.FACE_SYSTEM, 
      Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  /**
   * aboutFull is the whole about text, remaining is the part still to be wrapped, line is the line
   * just cut, and title is the page heading.
   */
  String aboutFull, remaining, line, title;
  
  /**
   * Wrapped about-page lines, in order.
   */
  Vector lines;
  
  /**
   * About-page scroll offset in pixels, from 0 to maxScroll.
   */
  int scrollY = 0;
  /**
   * Set by hideNotify. It tells showNotify to restart the job numbered in resumeState: 0 splash, 1
   * menu, 2 game loop, 3 scores, 4 about.
   */
  private boolean wasHidden;
  private int resumeState;
  /**
   * The same object as midlet once the constructor has finished. The battle code goes through
   * owner and the menu code through midlet.
   */
  GameMidlet owner;
  /**
   * Created once by startBattle and null until then; processKeys checks for null before using it.
   */
  Battlefield battlefield = null;
  /**
   * Sheets that drawTileFrame cuts into 16-pixel frames, numbered row by row.
   */
  Image
    /* map tile sprites. */
    groundTiles,
    /* cursor, target marker and background tile. */
    cursorImage,
    /* mobile unit sprites. */
    iconsImage,
    /* sprites */
    buildingSheet, unitSheet, hudImage;
  /**
   * gameRunning and battleReady must both be true before updateBattle or paintBattle touch the
   * battlefield. initialized makes startBattle run its setup only once.
   */
  boolean gameRunning = false, initialized = false,
    battleReady = false;
  /**
   * Counts paints between flips of blinkOn; the flip happens at the end of paintBattle.
   */
  byte blinkCounter = 0;
  /**
   * Height of the small system font that drawText uses, cached in initResources as the row unit of
   * the battle screens.
   */
  int fontHeight;
  
  /**
   * Number of whole 16-pixel tiles across and down the screen, set in initResources.
   */
  byte
    tileCols, tileRows,
    defaultSize = 25;
  boolean blinkOn = false;
  boolean hintsEnabled = true;
  /**
   * mapKind and gameSpeed are passed to the Battlefield. gameSpeed 2 and 3 also change the
   * result-screen text and weight the elapsed time.
   */
  byte
    mapKind, gameSpeed,
    //building type selected in the build menu.
    buildTool = 1;

  /**
   * Sets the pixel buffer to cover the whole screen, so blits clip to the screen by default.
   */
  public void setMidlet(GameMidlet midlet) {
    this.midlet = midlet;
    setClipRect(0, 0, getWidth(), getHeight());
  }

  /**
   * Creates an empty layer, makes it current and returns its index for addToLayer and drawLayer.
   * Each call adds a new layer.
   */
  public int addLayer() {
    currentLayer = new Vector();
    layers.addElement(currentLayer);
    return layers.size() - 1;
  }

  /**
   * Records that a paint has happened, which lets the next runLoop cycle advance the battle.
   */
  public void paint(Graphics g) {
    paintBattle(g);
    needsRepaint = true;
  }

  public void playSound(int index) {
    playSound(index, false);
  }

  /**
   * Plays sound index, loading it on first use. A cached sound restarts from the same Player and
   * keeps the loop count it got when it was created. An uncached one is looked up as a resource
   * named from the index in upper-case hex. Example: index 98 is 0x62, so /_62.mid, /_62.wav and
   * /_62.amr are tried in that order. With sound disabled nothing happens, and any media error is
   * swallowed.
   */
  public void playSound(int index, boolean loop) {
    InputStream is = null;
    Player p = null;
    int typeIndex = 0;
    if (midlet.soundEnabled) {
      // Only one sound plays at a time: every cached player is stopped first.
      stopSounds();
      // The index is looked up in soundIds, and the same position is then used in soundLoops and
      // players.
      if (soundIds.indexOf(new Integer(index)) > -1) {
        typeIndex = ((Integer)soundLoops.elementAt(soundIds
            .indexOf(new Integer(index)))).intValue();
        try {
          p = (Player)players.elementAt(soundIds.indexOf(new Integer(
              index)));
          if (p != null) {
            p.start();
          }
        }
        catch (Throwable t) {
        }
      }
      else {
        // The first matching extension wins. If none exists, is stays null and nothing is cached,
        // so the lookup is repeated on the next call.
        for (int type = 0; type < 3; type++) {
          if ((is = getClass().getResourceAsStream(
              "/_" + Integer.toHexString(index).toUpperCase() + 
                  SOUND_EXTENSIONS[type])) != null) {
            typeIndex = type;
            break;
          }
        }
      }
      // Only true for a newly found resource, because the cached path leaves is null.
      if (is != null) {
        // The id and the extension index are recorded first, then the Player is appended at the
        // same position in players.
        soundIds.addElement(new Integer(index));
        soundLoops.addElement(new Integer(typeIndex));
        try {
          p = Manager.createPlayer(is,
              SOUND_MIME_TYPES[typeIndex]);
          players.addElement(p);
          // -1 loops until stopped and 1 plays once; this count stays with the cached player.
          p.setLoopCount(loop ? -1 : 1);
          // realize and prefetch run before start, so the media is loaded before playback begins.
          p.realize();
          p.prefetch();
          p.start();
        }
        catch (Throwable t) {
        }
      }
    }
  }

  /**
   * Stops every cached player. The first failure ends the loop and is ignored.
   */
  public void stopSounds() {
    try {
      for (int i = 0; i < players.size(); i++) {
        ((Player)players.elementAt(i)).stop();
      }
    }
    catch (Exception e) {
    }
  }

  public void addToLayer(int layerIndex, Object obj) {
    ((Vector)layers.elementAt(layerIndex)).addElement(obj);
  }

  /**
   * Draws the layer's objects from the last added to the first, so earlier objects end up on top.
   * If anything set dirty while drawing, the pixel buffer is flushed once at the end.
   */
  public void drawLayer(int layerIndex, Graphics g, int xoffset, int yoffset) {
    Vector layer = (Vector)layers.elementAt(layerIndex);
    Object o;
    for (int i = layer.size() - 1; i >= 0; i--) {
      if ((o = layer.elementAt(i)) instanceof FrameSprite) {
        ((FrameSprite)o).draw(this, g, xoffset, yoffset, false);
      }
      else if (o instanceof TileLayer) {
        ((TileLayer)o).paint(g, xoffset, yoffset);
      }
    }
    if (dirty) {
      flushPixels(g);
    }
  }

  /**
   * Moves and resizes the pixel buffer's window on screen. A new size drops both arrays so
   * allocBuffer recreates them at the next blit; a move alone keeps their contents.
   */
  public void setClipRect(int x, int y, int w, int h) {
    clipX = x;
    clipY = y;
    if (w != bufferWidth || h != bufferHeight) {
      lineBuffer = null;
      pixels = null;
    }
    bufferWidth = w;
    bufferHeight = h;
  }

  /**
   * Draws the whole buffer at clipX, clipY through DirectGraphics in ARGB 4444, with the clip set
   * to the buffer's rectangle; that clip stays set on g afterwards. A pixel value of 0 has zero
   * alpha and draws nothing.
   */
  public void flushPixels(Graphics g) {
    if (dirty) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      g.setClip(clipX, clipY, bufferWidth, bufferHeight);
      dg.drawPixels(pixels, true, 0, bufferWidth, clipX, clipY,
          bufferWidth, bufferHeight, 0, 4444);
      // Copies lineBuffer over every row, so the next frame starts from that row pattern instead
      // of the sprites just drawn. Example: a 4 by 3 buffer gets three copies, at offsets 0, 4 and
      // 8.
      if (keepLineBuffer) {
        for (int i = 0; i < pixels.length; i += bufferWidth) {
          System.arraycopy(lineBuffer, 0, pixels, i, bufferWidth);
        }
      }
    }
    // Cleared even when nothing was drawn.
    dirty = false;
  }

  /**
   * Creates the buffers only when pixels is null, so a size change made by setClipRect takes
   * effect at the next blit.
   */
  public void allocBuffer() {
    if (pixels == null) {
      pixels = new short[bufferWidth * bufferHeight];
      if (keepLineBuffer) {
        lineBuffer = new short[bufferWidth];
      }
    }
  }

  /**
   * Copies a palette-indexed sprite of w by h pixels into the pixel buffer at screen position x,
   * y, clipped to the clip rectangle and to the buffer, and optionally mirrored. Each source value
   * selects a colour from colorTable, and a colour of 0 is skipped, so 0 acts as transparent. With
   * packed set, each byte holds two pixels; otherwise there is one pixel per byte, and since a
   * byte is a signed index it must be 0 to 127. The method only writes pixels and sets dirty;
   * flushPixels puts them on screen.
   */
  public void drawPacked(Graphics g, byte[] data, boolean packed, int w, 
      int h, short[] colorTable, int x, int y, boolean xmirror, 
      boolean ymirror, int clipLeft, int clipTop, int clipRight, 
      int clipBottom) {
    // rowOffset and colOffset are the first source row and column to copy after clipping. skip is
    // how far pixelPointer jumps from the end of one drawn row to the start of the next, and
    // skipNext is the same jump for dataPointer.
    int rowOffset, colOffset, fullWidth, fullHeight, pixelPointer,
      skip, skipNext, dataPointer;
    short pixelValue;
    rowOffset = 0;
    colOffset = 0;
    fullWidth = w;
    fullHeight = h;
    // From here on, all coordinates are relative to the buffer's top-left corner.
    x -= clipX;
    y -= clipY;
    clipLeft -= clipX;
    clipTop -= clipY;
    clipRight -= clipX;
    clipBottom -= clipY;
    // The clip rectangle is cut to the buffer, so no write can land outside pixels.
    if (clipLeft < 0) {
      clipLeft = 0;
    }
    if (clipRight > bufferWidth) {
      clipRight = bufferWidth;
    }
    if (clipTop < 0) {
      clipTop = 0;
    }
    if (clipBottom > bufferHeight) {
      clipBottom = bufferHeight;
    }
    // Clipping at the top drops source rows. Example: y = -3, clipTop = 0 and h = 10 give h = 7,
    // rowOffset = 3 and y = 0, so drawing starts at the sprite's fourth row.
    if (y < clipTop) {
      h += y - clipTop;
      if (h <= 0) {
        return;
      }
      rowOffset = -(y - clipTop);
      y = clipTop;
    }
    // Clipping at the bottom only shortens the run; nothing at the start moves.
    if (y + h > clipBottom) {
      h = clipBottom - y;
      if (h <= 0) {
        return;
      }
    }
    // Same as the top case, for columns: colOffset counts the source columns skipped.
    if (x < clipLeft) {
      w += x - clipLeft;
      if (w <= 0) {
        return;
      }
      colOffset = -(x - clipLeft);
      x = clipLeft;
    }
    if (x + w > clipRight) {
      w = clipRight - x;
      if (w <= 0) {
        return;
      }
    }
    // Index of the first destination pixel; after each row, skip moves it to the same column one
    // row down.
    pixelPointer = y * bufferWidth + x;
    skip = bufferWidth - w;
    allocBuffer();
    // Mirroring turns the offset into one counted from the far row or column, and the data is then
    // walked backwards along that axis. Example: fullHeight 8 and rowOffset 3 become row 4, the
    // fourth row from the bottom.
    if (ymirror) {
      rowOffset = fullHeight - 1 - rowOffset;
    }
    if (xmirror) {
      colOffset = fullWidth - 1 - colOffset;
    }
    if (packed) {
      // two pixels per byte: high nibble first
      boolean preAlpha = (colOffset & 1) == 1;
      // preAlpha means the first pixel is the low nibble of a byte and is drawn alone; postAlpha
      // means the last pixel is the high nibble of a byte and is drawn alone. Both flip for a
      // mirrored read, because the nibble order inside each byte reverses.
      boolean postAlpha = (colOffset + w & 1) == 1;
      // Bytes per source row, rounded up for odd widths: a width of 9 gives 5 bytes.
      int rowBytes = fullWidth + 1 >> 1;
      int pairs;
      if (!xmirror) {
        // Bytes touched by one row. The lone nibbles are taken out of this count below, but
        // skipNext is computed from the full count. Example: colOffset 1 and w 4 touch (1 + 4 + 1)
        // >> 1 = 3 bytes (a low nibble, a full byte and a high nibble), so pairs ends at 1 and
        // dataPointer moves rowBytes - 3 after the 3 bytes of each row.
        pairs = (colOffset & 1) + w + 1 >> 1;
        if (!ymirror) {
          skipNext = rowBytes - pairs;
        }
        else {
          // Moving up one row: back over the bytes just read, and then one more row.
          skipNext = -rowBytes - pairs;
        }
      }
      else {
        pairs = 1 - (colOffset & 1) + w + 1 >> 1;
        // Reading backwards leaves the pointer pairs bytes before the row's start, so it moves
        // forward one row plus those bytes.
        skipNext = rowBytes + pairs;
        preAlpha = !preAlpha;
        postAlpha = !postAlpha;
      }
      // Byte that holds the first pixel to copy; there are two pixels per byte, so the column is
      // halved.
      dataPointer = rowOffset * rowBytes + (colOffset >> 1);
      if (preAlpha) {
        pairs--;
      }
      if (postAlpha) {
        pairs--;
      }
      if (!xmirror) {
        for (int yy = h; yy > 0; yy--) {
          if (preAlpha) {
            // colorTable is indexed with value & 0xf for the low nibble and with value & 0xf0 for
            // the high nibble. A packed palette therefore keeps the low-nibble colours at 0 to 15
            // and the high-nibble colours at multiples of 16, up to 240.
            if ((pixelValue = colorTable[data[dataPointer++] & 0xf]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          for (int xx = pairs; xx > 0; xx--) {
            byte value = data[dataPointer++];
            if ((pixelValue = colorTable[value & 0xf0]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
            if ((pixelValue = colorTable[value & 0xf]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          if (postAlpha) {
            if ((pixelValue = colorTable[data[dataPointer++] & 0xf0]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          pixelPointer += skip;
          dataPointer += skipNext;
        }
      }
      else {
        // Mirrored rows read bytes from right to left and take the low nibble before the high one,
        // which keeps the pixel order reversed.
        for (int yy = h; yy > 0; yy--) {
          if (preAlpha) {
            if ((pixelValue = colorTable[data[dataPointer--] & 0xf0]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          for (int xx = pairs; xx > 0; xx--) {
            byte value = data[dataPointer--];
            if ((pixelValue = colorTable[value & 0xf]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
            if ((pixelValue = colorTable[value & 0xf0]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          if (postAlpha) {
            if ((pixelValue = colorTable[data[dataPointer--] & 0xf]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          pixelPointer += skip;
          dataPointer += skipNext;
        }
      }
    }
    else {
      if (!xmirror) {
        if (!ymirror) {
          // Unpacked rows: after w forward reads, skipNext reaches the same column in the next
          // row, fullWidth - w ahead.
          skipNext = fullWidth - w;
        }
        else {
          // Mirrored vertically: back over the w bytes read, and then one more row.
          skipNext = -fullWidth - w;
        }
      }
      else {
        // Mirrored horizontally: the read ran w bytes backwards, so the next row's start is
        // fullWidth + w ahead. Example: fullWidth 8 and w 8, starting at index 7, end at -1, and
        // -1 + 16 = 15 is column 7 of row 1.
        skipNext = fullWidth + w;
      }
      // Index of the first source pixel in the one-byte-per-pixel layout.
      dataPointer = rowOffset * fullWidth + colOffset;
      if (!xmirror) {
        for (int yy = h; yy > 0; yy--) {
          for (int xx = w; xx > 0; xx--) {
            if ((pixelValue = colorTable[data[dataPointer++]]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          pixelPointer += skip;
          dataPointer += skipNext;
        }
      }
      else {
        for (int yy = h; yy > 0; yy--) {
          for (int xx = w; xx > 0; xx--) {
            if ((pixelValue = colorTable[data[dataPointer--]]) != 0) {
              pixels[pixelPointer] = pixelValue;
            }
            pixelPointer++;
          }
          pixelPointer += skip;
          dataPointer += skipNext;
        }
      }
    }
    // Tells drawLayer and flushPixels that the buffer has new content.
    dirty = true;
  }

  /**
   * Works like drawPacked but stretches a pixelWidth by pixelHeight sprite to w by h screen pixels
   * by nearest-neighbour sampling; sourceX and sourceY advance by one step per destination pixel.
   * twoPixels selects the two-pixels-per-byte layout. A zero w or h draws nothing, which also
   * keeps the step divisions below from dividing by zero.
   */
  public void drawPackedScaled(Graphics g, byte[] data, boolean twoPixels, 
      int pixelWidth, int pixelHeight, short[] colorTable, int x, 
      int y, int w, int h, boolean mirrorX, boolean mirrorY, 
      int clipLeft, int clipTop, int clipRight, int clipBottom) {
    int pixelPointer, sourceX, sourceY, interval, wInterval,
      xSkip, rowOffset;
    short pixelValue;
    if (w == 0 || h == 0) {
      return;
    }
    sourceX = 0;
    sourceY = 0;
    // 16.16 fixed point steps through the source
    interval = pixelHeight * 65536 / h;
    // Example: an 8-pixel-wide source stretched to 16 gives wInterval 32768, half a source pixel
    // per screen pixel, so each source column is drawn twice.
    wInterval = pixelWidth * 65536 / w;
    clipLeft -= clipX;
    clipTop -= clipY;
    clipRight -= clipX;
    clipBottom -= clipY;
    if (clipLeft < 0) {
      clipLeft = 0;
    }
    if (clipRight > bufferWidth) {
      clipRight = bufferWidth;
    }
    if (clipTop < 0) {
      clipTop = 0;
    }
    if (clipBottom > bufferHeight) {
      clipBottom = bufferHeight;
    }
    if (y < clipTop) {
      h += y - clipTop;
      if (h <= 0) {
        return;
      }
      // Rows skipped at the top advance the source by whole steps. Example: 3 rows cut with
      // interval 32768 start sampling at source row 1.5, read as row 1.
      sourceY += -(y - clipTop) * interval;
      y = clipTop;
    }
    if (y + h > clipBottom) {
      h = clipBottom - y;
      if (h <= 0) {
        return;
      }
    }
    if (x < clipLeft) {
      w += x - clipLeft;
      if (w <= 0) {
        return;
      }
      // The same for columns cut on the left.
      sourceX += -(x - clipLeft) * wInterval;
      x = clipLeft;
    }
    if (x + w > clipRight) {
      w = clipRight - x;
      if (w <= 0) {
        return;
      }
    }
    pixelPointer = y * bufferWidth + x;
    xSkip = bufferWidth - w;
    // Mirroring starts from the far edge, plus 0xffff so the first sample lands inside the last
    // source pixel, and then steps backwards. Example: pixelWidth 8 with nothing clipped starts at
    // 7.99 in 16.16 and truncates to column 7.
    if (mirrorX) {
      sourceX = (pixelWidth - 1 << 16) + 0xffff - sourceX;
      wInterval = -wInterval;
    }
    else if (mirrorY) {
      sourceY = (pixelHeight - 1 << 16) + 0xffff - sourceY;
      interval = -interval;
    }
    allocBuffer();
    if (twoPixels) {
      // Bytes per source row in the packed layout, rounded up.
      int yLength = pixelWidth + 1 >> 1;
      for (int yy = h; yy > 0; yy--) {
        rowOffset = (sourceY >> 16) * yLength;
        int xOffset = sourceX;
        for (int xx = w; xx > 0; xx--) {
          // Bit 16 is the lowest bit of the source column: an even column is the high nibble and
          // an odd one the low nibble. xOffset >> 17 is the column halved, which is the byte index
          // within the row.
          if ((xOffset & 0x10000) == 0) {
            pixelValue = colorTable[data[rowOffset + (xOffset >> 17)] & 0xf0];
          }
          else {
            pixelValue = colorTable[data[rowOffset + (xOffset >> 17)] & 0xf];
          }
          if (pixelValue != 0) {
            pixels[pixelPointer] = pixelValue;
          }
          pixelPointer++;
          xOffset += wInterval;
        }
        sourceY += interval;
        pixelPointer += xSkip;
      }
    }
    else {
      for (int yy = h; yy > 0; yy--) {
        // Unpacked layout: the integer part of sourceY picks the row, and the integer part of
        // xOffset picks the column.
        rowOffset = (sourceY >> 16) * pixelWidth;
        int xOffset = sourceX;
        for (int xx = w; xx > 0; xx--) {
          if ((pixelValue = colorTable[data[rowOffset + (xOffset >> 16)]]) != 0) {
            pixels[pixelPointer] = pixelValue;
          }
          pixelPointer++;
          xOffset += wInterval;
        }
        sourceY += interval;
        pixelPointer += xSkip;
      }
    }
    dirty = true;
  }

  public void setPaused(boolean pause) {
  }

  /**
   * Binds the midlet, loads the angle table from resource 5 and reads the two soft-key codes.
   */
  public void attach(GameMidlet midlet) {
    setMidlet(midlet);
    sinTable = GameMidlet.loadResourceData(5);
    for (int i = 0; i < 2; i++) {
      softKeys[i] = midlet.findLevelEntry(5000 + i);
      /* key codes are stored unsigned; convert to signed 16-bit. */
      if (softKeys[i] > 32767) {
        // Example: a stored 65530 becomes 65530 - 65536 = -6.
        softKeys[i] -= 65536;
      }
    }
  }

  /**
   * Game-loop body. Each cycle measures the time since the last cycle, advances the battle, paints
   * synchronously with repaint and serviceRepaints, and sleeps for the rest of frameMillis. The
   * loop ends when gameThread no longer refers to the running thread.
   */
  public void runLoop() {
    long lastCycle, currentTime, elapsed;
    lastCycle = System.currentTimeMillis();
    while (
    Thread.currentThread() == gameThread && gameThread != null) {
      currentTime = System.currentTimeMillis();
      // Elapsed time is measured between cycle starts, so it includes the previous cycle's paint
      // and sleep.
      elapsed = (int)(currentTime - lastCycle);
      lastCycle = currentTime;
      if (needsRepaint || !alwaysUpdate) {
        updateBattle(elapsed);
      }
      // Cleared before repaint, so only a paint that completes sets it again for the next cycle.
      needsRepaint = false;
      repaint();
      serviceRepaints();
      try {
        // Example: frameMillis 100 with 30 ms of work sleeps 70 ms; work that takes longer than
        // frameMillis still sleeps 5 ms.
        Thread.currentThread().sleep(Math.max(5L,
            frameMillis - (System.currentTimeMillis() - currentTime)));
      }
      catch (Exception e) {
        System.out.println("ERRIR: " + e);
      }
    }
  }

  /**
   * Sets the bit for the pressed key in keyBits, on top of any bits still held from earlier
   * presses, and passes the combined mask to processKeys. Number, star, pound and soft keys are
   * matched by key code; any other key goes through its game action.
   */
  public void keyPressed(int keyCode) {
    int gameAction = 0;
    // Soft keys are tested first, so if a soft-key code equals a number key's code, the soft-key
    // bit is set.
    if (keyCode == softKeys[0]) {
      keyBits |= 0x4000L;
    }
    else if (keyCode == softKeys[1]) {
      keyBits |= 0x8000L;
    }
    else if (keyCode == Canvas.KEY_NUM0) {
      keyBits |= 1L;
    }
    else if (keyCode == Canvas.KEY_NUM1) {
      keyBits |= 2L;
    }
    else if (keyCode == Canvas.KEY_NUM2) {
      keyBits |= 4L;
    }
    else if (keyCode == Canvas.KEY_NUM3) {
      keyBits |= 8L;
    }
    else if (keyCode == Canvas.KEY_NUM4) {
      keyBits |= 0x10L;
    }
    else if (keyCode == Canvas.KEY_NUM5) {
      keyBits |= 0x20L;
    }
    else if (keyCode == Canvas.KEY_NUM6) {
      keyBits |= 0x40L;
    }
    else if (keyCode == Canvas.KEY_NUM7) {
      keyBits |= 0x80L;
    }
    else if (keyCode == Canvas.KEY_NUM8) {
      keyBits |= 0x100L;
    }
    else if (keyCode == Canvas.KEY_NUM9) {
      keyBits |= 0x200L;
    }
    else if (keyCode == Canvas.KEY_POUND) {
      keyBits |= 0x800L;
    }
    else if (keyCode == Canvas.KEY_STAR) {
      keyBits |= 0x400L;
    }
    else {
      /* fall back to game actions for other keys. */
      try {
        // getGameAction can throw for codes with no action. The exception is ignored and
        // gameAction stays 0, which matches none of the cases.
        gameAction = getGameAction(keyCode);
      }
      catch (Exception e) {
      }
      // Without altKeys, the directions reuse the bits of keys 4, 6, 2 and 8 and fire reuses the
      // bit of key 5, so the battle code treats them alike.
      if (gameAction == Canvas.LEFT) {
        if (altKeys) {
          keyBits |= 0x400000L;
        }
        else {
          keyBits |= 0x10L;
        }
      }
      else if (gameAction == Canvas.RIGHT) {
        if (altKeys) {
          keyBits |= 0x800000L;
        }
        else {
          keyBits |= 0x40L;
        }
      }
      else if (gameAction == Canvas.UP) {
        if (altKeys) {
          keyBits |= 0x1000000L;
        }
        else {
          keyBits |= 4L;
        }
      }
      else if (gameAction == Canvas.DOWN) {
        if (altKeys) {
          keyBits |= 0x2000000L;
        }
        else {
          keyBits |= 0x100L;
        }
      }
      else if (gameAction == Canvas.FIRE) {
        if (altKeys) {
          keyBits |= 0x4000000L;
        }
        else {
          keyBits |= 0x20L;
        }
      }
    }
    // Nothing is dispatched for a key with no mapping.
    if (keyBits != 0L) {
      processKeys(keyBits);
    }
  }

  /**
   * Releasing any key leaves keyBits at zero, so no bit stays held; scrolling on the about page
   * then stops through resetScroll. handleKey also calls this with 0 after a command, to drop the
   * keys that triggered it.
   */
  public final void keyReleased(int keyCode) {
    keyBits = 0L;
    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    }
    catch (Exception e) {
    }
    if (gameAction == Canvas.LEFT) {
      if (altKeys) {
        keyBits &= ~0x400000L;
      }
      else {
        keyBits &= ~0x10L;
      }
    }
    else if (gameAction == Canvas.RIGHT) {
      if (altKeys) {
        keyBits &= ~0x800000L;
      }
      else {
        keyBits &= ~0x40L;
      }
    }
    else if (gameAction == Canvas.UP) {
      if (altKeys) {
        keyBits &= ~0x1000000L;
      }
      else {
        keyBits &= ~4L;
      }
    }
    else if (gameAction == Canvas.DOWN) {
      if (altKeys) {
        keyBits &= ~0x2000000L;
      }
      else {
        keyBits &= ~0x100L;
      }
    }
    else if (gameAction == Canvas.FIRE) {
      if (altKeys) {
        keyBits &= ~0x4000000L;
      }
      else {
        keyBits &= ~0x20L;
      }
    }
    if (keyCode == Canvas.KEY_NUM0) {
      keyBits &= ~1L;
    }
    else if (keyCode == Canvas.KEY_NUM1) {
      keyBits &= ~2L;
    }
    else if (keyCode == Canvas.KEY_NUM2) {
      keyBits &= ~4L;
    }
    else if (keyCode == Canvas.KEY_NUM3) {
      keyBits &= ~8L;
    }
    else if (keyCode == Canvas.KEY_NUM4) {
      keyBits &= ~0x10L;
    }
    else if (keyCode == Canvas.KEY_NUM5) {
      keyBits &= ~0x20L;
    }
    else if (keyCode == Canvas.KEY_NUM6) {
      keyBits &= ~0x40L;
    }
    else if (keyCode == Canvas.KEY_NUM7) {
      keyBits &= ~0x80L;
    }
    else if (keyCode == Canvas.KEY_NUM8) {
      keyBits &= ~0x100L;
    }
    else if (keyCode == Canvas.KEY_NUM9) {
      keyBits &= ~0x200L;
    }
    else if (keyCode == Canvas.KEY_POUND) {
      keyBits &= ~0x800L;
    }
    else if (keyCode == Canvas.KEY_STAR) {
      keyBits &= ~0x400L;
    }
    else if (keyCode == softKeys[0]) {
      keyBits &= ~0x4000L;
    }
    else if (keyCode == softKeys[1]) {
      keyBits &= ~0x8000L;
    }
    resetScroll(keyBits);
  }

  /**
   * Called from the constructor; it only attaches the midlet.
   */
  public void initialize(GameMidlet midlet) {
    attach(midlet);
  }

  /**
   * Builds the menu icons for menuItems and lays them out around the screen centre. Each command's
   * icon is image 6 plus the command's priority, cut into square frames: frame 0 is normal and
   * frame 1 selected, as setItemSelected uses them. The centre x and itemSpacing are taken from
   * the last icon's width. Text and background colours are read as red, green and blue bytes from
   * level entries 5003 to 5005 and 5006 to 5008. Each call adds a new layer.
   */
  public void setMenu(Command[] menuItems) {
    this.menuItems = menuItems;
    menuLayer = addLayer();
    menuSprites = new Vector();
    selectedCommand = 0;
    int x = 0;
    menuCount = 0;
    while (menuCount < menuItems.length && menuItems[menuCount] != null) {
      Image icon = midlet.loadImage(6 + menuItems[menuCount].getPriority());
      FrameSprite s = new FrameSprite(icon, Math.min(icon.getWidth(), icon.getHeight()),
          Math.min(icon.getWidth(), icon.getHeight()));
      menuSprites.addElement(s);
      x = (getWidth() - icon.getWidth()) / 2;
      itemSpacing = icon.getWidth() << 1;
      addToLayer(menuLayer, s);
      menuCount++;
    }
    // Slots run from minX to maxX, with the centre slot at x. Example: 5 items, x 50 and spacing
    // 32 give minX -14 and maxX 114; with 4 items maxX is 82, one slot fewer on the right.
    minX = x - menuCount / 2 * itemSpacing;
    maxX = x + (menuCount - 1 - menuCount / 2) * itemSpacing;
    selectMenuItem(0);
    // Example: entries 255, 128 and 0 give 0xFF8000.
    textColor = (midlet.findLevelEntry(5003) << 16) +
      (midlet.findLevelEntry(5004) << 8) +
      midlet.findLevelEntry(5005);
    backColor = (midlet.findLevelEntry(5006) << 16) +
      (midlet.findLevelEntry(5007) << 8) +
      midlet.findLevelEntry(5008);
    currentCommand = menuItems[selectedCommand];
  }

  /**
   * Shows frame 1 of the icon for a selected item and frame 0 otherwise.
   */
  public void setItemSelected(int index, boolean selected) {
    ((FrameSprite)menuSprites.elementAt(index)).setFrame(selected ? 1 : 0);
  }

  /** Makes item index the selected command, with its icon in the centre slot and the rest after it. */
  public void selectMenuItem(int index) {
    selectedCommand = index;
    // The centre slot, the same x that setMenu used. Example: 5 items, index 2, minX -14 and
    // spacing 32 put items 2, 3 and 4 at 50, 82 and 114; then x passes maxX and wraps, so items 0
    // and 1 go to -14 and 18.
    int x = minX + menuCount / 2 * itemSpacing;
    for (int i = 0; i < menuCount; i++) {
      ((FrameSprite)menuSprites.elementAt((index + i) % menuCount)).setOffset(x, midlet.findLevelEntry(5002));
      x += itemSpacing;
      if (x > maxX) {
        x = minX;
      }
    }
    currentCommand = menuItems[selectedCommand];
  }

  public void setHintsEnabled(boolean enabled) {
    hintsEnabled = enabled;
  }

  /**
   * Starts the game loop. Any earlier loop stops, because gameThread no longer refers to it.
   */
  public void startMainThread() {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Nulls every thread field, and each loop returns at its next check. The threads are not
   * interrupted, so a loop can still finish the cycle it is in.
   */
  public void clearThreads() {
    aboutThread = null;
    scoreThread = null;
    gameThread = null;
    splashThread = null;
    loadingThread = null;
  }

  /**
   * After a hide, restarts the job that was running, as run recorded it in resumeState, on a new
   * thread.
   */
  public void showNotify() {
    if (wasHidden) {
      if (resumeState == 0) {
        startSplash();
      }
      else if (resumeState == 1) {
        startLoading();
      }
      else if (resumeState == 2) {
        startRendering();
      }
      else if (resumeState == 3) {
        startScores();
      }
      else if (resumeState == 4) {
        startAbout();
      }
      wasHidden = false;
    }
  }

  /**
   * Marks the canvas hidden and stops all looping jobs; showNotify brings the same job back.
   */
  public void hideNotify() {
    wasHidden = true;
    stopAllThreads();
  }

  /**
   * Entry point of every worker thread. The job is chosen by which field holds the current thread,
   * and resumeState records it for showNotify. A thread that matches no field returns at once.
   */
  public void run() {
    Thread thisThread;
    if ((thisThread = Thread.currentThread()) == splashThread) {
      resumeState = 0;
      runSplash();
    }
    else if (thisThread == loadingThread) {
      resumeState = 1;
      runLoading();
    }
    else if (thisThread == gameThread) {
      resumeState = 2;
      runLoop();
    }
    else if (thisThread == scoreThread) {
      resumeState = 3;
      runScores();
    }
    else if (thisThread == aboutThread) {
      resumeState = 4;
      runAbout();
    }
  }

  public void startSplash() {
    splashThread = new Thread(this);
    splashThread.start();
  }

  /**
   * Shows splash image 0 for two seconds, then moves to state 1. Failures in loading or sleeping
   * are ignored, so the navigation still happens; with no image the screen moves on at once.
   */
  public void runSplash() {
    try {
      splashImage = midlet.loadImage(0);
      if (splashImage != null) {
        repaint();
        serviceRepaints();
        try {
          Thread.currentThread().sleep(2000L);
        }
        catch (Exception e) {
        }
      }
    }
    catch (Exception e) {
    }
    // Dropping the image keeps paintSplash from drawing it again until runLoading creates the menu
    // image.
    splashImage = null;
    midlet.navigate(1);
  }

  public void startLoading() {
    loadingThread = new Thread(this);
    loadingThread.start();
  }

  /**
   * Menu-screen loop. Every 50 ms it draws the background, the sliding menu icons, two rotating
   * dot trails and the current command label into the off-screen image, then repaints; paintSplash
   * copies that image to the screen. setMenu must have run first, because the dot centre comes
   * from the first icon. The loop runs until loadingThread is cleared.
   */
  public void runLoading() {
    // The dots circle the centre of the icon row, with a radius of a quarter of the smaller screen
    // side.
    int
      w = getWidth(),
      h = getHeight(),
      centerX = getWidth() / 2,
      centerY = midlet.findLevelEntry(5002) + (
        (FrameSprite)menuSprites.elementAt(
          0)).getFrameHeight() / 2,
      radius = Math.min(w, h) / 4;
    frameCount = 0L;
    // The background and the off-screen image are created once and then reused by later visits and
    // by the score and about loops, which draw into offscreen.
    if (bgImage == null) {
      bgImage = midlet.loadImage(2);
      splashImage = Image.createImage(getWidth(), getHeight());
      offscreen = splashImage.getGraphics();
    }
    labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    while (loadingThread != null) {
      offscreen.setClip(0, 0, w, h);
      offscreen.drawImage(bgImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      // Before the first key press, only the background is shown.
      if (menuReady) {
        if (slideSteps != 0) {
          int dir = -1;
          // slideSteps 5 moves the icons right; any other non-zero value moves them left.
          if (slideSteps == 5) {
            dir = 1;
          }
          // Slide progress in 20 ms steps. Ten steps make one slot, so a slide takes 200 ms.
          // Example: spacing 32 after 5 steps moves an icon 32 * 5 / 10 = 16 pixels.
          int elapsedSlide = (int)((System.currentTimeMillis() - scrollStart) / 20L);
          if (elapsedSlide <= 10) {
            for (int i = 0; i < menuCount; i++) {
              FrameSprite s = (FrameSprite)menuSprites.elementAt(i);
              s.setOffset(slideOrigins[i] + dir * itemSpacing * elapsedSlide / 10, s.getOffsetY());
            }
          }
          else {
            // Slide finished: each icon lands one slot over, and an icon that went past either end
            // slot wraps to the other end. Clearing slideSteps lets handleKey accept keys again.
            for (int i = 0; i < menuCount; i++) {
              FrameSprite s = (FrameSprite)menuSprites.elementAt(i);
              if (s.getOffsetX() < minX) {
                s.setOffset(maxX, s.getOffsetY());
              }
              else if (s.getOffsetX() > maxX) {
                s.setOffset(minX, s.getOffsetY());
              }
              else {
                s.setOffset(slideOrigins[i] + dir * itemSpacing, s.getOffsetY());
              }
            }
            slideSteps = 0;
          }
        }
        drawLayer(menuLayer, offscreen, 0, 0);

        // two rotating trails of dots
        int angle;
        // A full turn is 256 angle steps. Adding 4 per frame gives one turn every 64 frames, about
        // 3.2 s at 50 ms per frame.
        int start = angle = (int)(frameCount * 4L % 256L);
        for (int j = 0; j < 2; j++) {
          for (int i = 0; i < 5; i++) {
            // Along each trail the dots grow from 2 to 6 pixels and brighten in equal grey steps
            // from 127 to 255, ten angle steps apart.
            offscreen.setColor((127 + i * 32 << 16) + (127 + i * 32 << 8) + (127 + i * 32));
            // A quarter turn ahead of the angle gives the cosine from the same table.
            int cosIndex = (angle + 64) % 256;
            offscreen.fillArc(sinTable[cosIndex] * radius / 127 + centerX - 1 - i / 2,
                sinTable[angle] * radius / 127 + centerY - 1 - i / 2, 2 + i, 2 + i, 0, 360);
            angle = (angle + 10) % 256;
          }
          // The second trail starts half a turn away, opposite the first.
          angle = (start + 128) % 256;
        }
        // Label bar along the bottom edge, one font height tall, in the menu colours.
        int labelY = getHeight() - labelFont.getHeight() - 1;
        offscreen.setFont(labelFont);
        String command = menuItems[selectedCommand].getLabel();
        offscreen.setColor(backColor);
        offscreen.fillRect(0, labelY - 1, getWidth(), labelFont.getHeight());
        offscreen.setColor(textColor);
        offscreen.drawString(command, w / 2, labelY, Graphics.HCENTER | Graphics.TOP);
      }
      // repaint is called without serviceRepaints, so the frame is queued and the loop does not
      // wait for it.
      repaint();
      frameCount++;
      try {
        Thread.currentThread().sleep(50L);
      }
      catch (Exception e) {
      }
    }
  }

  public void startScores() {
    scoreThread = new Thread(this);
    scoreThread.start();
  }

  /**
   * High-score loop. It builds the text lines once, then every 100 ms redraws them into the
   * off-screen image inside a clip inset from the edges. With entries present, the list starts
   * scrolling up one pixel per frame after 50 frames (about 5 s) and wraps around; without
   * entries, a still two-line message is shown.
   */
  public void runScores() {
    labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int
      w = getWidth(),
      h = getHeight(),
      rowHeight = labelFont.getHeight(),
      max = 10000;
    offscreen.setFont(labelFont);
    int j = 0;
    // Room for the title plus three lines per entry, so at most 8 entries fit.
    String[] mlines = new String[25];
    mlines[j++] = midlet.getText(1);
    if (midlet.entryCount != 0) {
      for (int i = 0; i < midlet.entryCount; i++) {
        mlines[j++] = "" + (i + 1);
        // Long names are cut: a 13-character name shows its first 10 characters followed by two
        // dots.
        if (midlet.entryNames[i].length() > 12) {
          mlines[j++] = midlet.entryNames[i].substring(0, 10) + "..";
        }
        else {
          mlines[j++] = midlet.entryNames[i];
        }
        mlines[j++] = "" + midlet.entryScores[i];
      }
    }
    else {
      String s = midlet.getText(29);
      int sp;
      // The empty-table message is split at the first space at or after its middle. Example: a
      // 13-character text is searched from index 5, and a space at 9 gives lines of 9 and 3
      // characters. Without such a space, the whole text goes on the first line.
      if ((sp = s.indexOf(' ', s.length() / 2 - 1)) != -1) {
        mlines[j++] = s.substring(0, sp);
        mlines[j++] = s.substring(sp + 1);
      }
      else {
        mlines[j++] = s;
        mlines[j++] = "";
      }
    }
    int score = midlet.score;
    frameCount = 0L;
    int totalHeight = 0;
    int ix = 5,
      wx = w - 10,
      iy = 10,
      wy = h - 20;
    while (scoreThread != null) {
      offscreen.setColor(backColor);
      offscreen.fillRect(0, 0, getWidth(), getHeight());
      offscreen.setClip(ix, iy, wx, wy);
      offscreen.setColor(textColor);
      j = 0;
      // max holds the lowest bottom-of-text position drawn so far. Once the offset passes max + h
      // + iy, it restarts at -wy, below the clip area, so the list scrolls in again from the
      // bottom.
      if (midlet.entryCount > 0 && frameCount > 50L) {
        if (totalHeight < max + h + iy) {
          totalHeight++;
        }
        else {
          totalHeight = -wy;
        }
      }
      // Baseline of the first row, moved up by the scroll offset.
      int msgY = iy + rowHeight - totalHeight;
      offscreen.drawString(mlines[j++], getWidth() / 2, msgY, Graphics.BASELINE | Graphics.HCENTER);
      msgY += rowHeight;
      if (midlet.entryCount != 0) {
        for (int i = 0; i < midlet.entryCount; i++) {
          offscreen.setColor(textColor);
          // Each entry takes two rows: the rank right-aligned and the name left-aligned on the
          // first, and the score right-aligned at the right edge on the second.
          offscreen.drawString(mlines[j++], ix + 10, msgY, Graphics.BASELINE | Graphics.RIGHT);
          offscreen.drawString(mlines[j++], ix + 20, msgY, Graphics.BASELINE | Graphics.LEFT);
          msgY += rowHeight;
          offscreen.drawString(mlines[j++], ix + wx, msgY, Graphics.BASELINE | Graphics.RIGHT);
          msgY += rowHeight;
        }
      }
      else {
        offscreen.drawString(mlines[j++], w / 2, msgY, Graphics.BASELINE | Graphics.HCENTER);
        msgY += rowHeight;
        offscreen.drawString(mlines[j++], w / 2, msgY, Graphics.BASELINE | Graphics.HCENTER);
      }
      if (msgY < max) {
        max = msgY;
      }
      offscreen.setClip(0, 0, w, h);
      repaint();
      frameCount++;
      try {
        Thread.currentThread().sleep(100L);
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Builds the about text from text 200, the midlet's about text and the MIDlet-Version property,
   * turns every backslash into a line break, and wraps the result into lines no wider than
   * lineMaxWidth. It then sets maxScroll and starts the about loop. Each pass cuts one line off
   * the front of the remaining text and advances textPos past it, including a consumed newline.
   */
  public void startAbout() {
    lines = new Vector();
    aboutFull = midlet.getText(200) + midlet.aboutText + (
      (MIDlet)midlet).getAppProperty("MIDlet-Version");
    title = midlet.getText(2);
    lineHeight = bodyFont.getHeight();
    aboutFull = aboutFull.replace('\\', '\n');
    textPos = 0;
    while (textPos < aboutFull.length()) {
      lineWidth = 0;
      remaining = aboutFull.substring(textPos);
      // A line break whose text fits (measured in titleFont) ends the line there, and the break
      // itself is skipped.
      if ((lineIndex = remaining.indexOf('\n')) != -1 && (lineWidth = titleFont.stringWidth(remaining.substring(
        0,
        lineIndex))) <
        lineMaxWidth) {
        line = remaining.substring(0, (lineEnd = lineIndex));
        lineEnd++;
      }
      else {
        // Otherwise, if the first word fits, words are added while the text up to the next space
        // still fits, and the line is cut at a word boundary.
        if ((lineIndex = remaining.indexOf(' ')) != -1 && bodyFont.stringWidth(remaining.substring(
          0,
          lineIndex)) <
          lineMaxWidth) {
          do {
            lineEnd = lineIndex;
            if (lineIndex < remaining.length() && (spaceIndex = remaining.substring(lineIndex).indexOf(' ')) != -1) {
              lineIndex += spaceIndex + 1;
            }
            else {
              lineIndex = remaining.length();
            }
          }
          while (lineEnd < remaining.length() && bodyFont.stringWidth(remaining.substring(
            0,
            lineIndex))
              < lineMaxWidth);
        }
        else {
          // A first word too wide for the line is cut by characters: the end moves one character
          // at a time while the text fits, and steps back one if the last step overflowed.
          // Example: if 12 characters fit and the 13th does not, the line takes 12.
          lineEnd = 0;
          do {
            lineEnd++;
          }
          while (lineEnd < remaining.length() && bodyFont.stringWidth(remaining.substring(0, lineEnd)) <
              lineMaxWidth);
          if (bodyFont.stringWidth(remaining.substring(0, lineEnd)) >= lineMaxWidth) {
            lineEnd--;
          }
        }
        line = remaining.substring(0, lineEnd);
      }
      lines.addElement(line);
      textPos += lineEnd;
    }
    // Highest scroll offset, in pixels, and 0 when all lines fit; runAbout clamps scrolling to
    // it. Example: 20 lines at 12 px in a 150 px area give 21 * 12 - 150 = 102.
    maxScroll = Math.max(0, (lines.size() + 1) * lineHeight - textAreaHeight);
    aboutThread = new Thread(this);
    aboutThread.start();
  }

  /**
   * About-page loop. Every 50 ms it applies scrollDir in 8-pixel steps within 0 to maxScroll,
   * draws an inverted title bar, a scroll bar on the right and the lines that fit in the text
   * area, and repaints. It stops when aboutThread is no longer the current thread.
   */
  public void runAbout() {
    while (aboutThread == Thread.currentThread()) {
      offscreen.setColor(backColor);
      offscreen.fillRect(0, 0, getWidth(), getHeight());
      if (scrollDir == 1) {
        scrollY = Math.max(0, scrollY - 8);
      }
      else if (scrollDir == 6) {
        scrollY = Math.min(maxScroll, scrollY + 8);
      }
      offscreen.setColor(textColor);
      offscreen.setFont(titleFont);
      offscreen.setClip(0, 0, getWidth(), getHeight());
      offscreen.fillRect(0, 0, getWidth(), titleFont.getHeight() + 1);
      offscreen.setColor(backColor);
      offscreen.drawString(title,
        2,
        2,
        Graphics.LEFT | Graphics.TOP);
      offscreen.setColor(textColor);
      offscreen.drawRect(getWidth() - 6, 16, 4, textAreaHeight);
      // The thumb is 16 pixels tall and placed in proportion to scrollY. Example: scrollY 51,
      // maxScroll 102 and textAreaHeight 150 put it at 16 + 51 * 134 / 102 = 83. Math.max keeps a
      // zero maxScroll from dividing by zero.
      offscreen.fillRect(getWidth() - 6,
        16 + (scrollY * (textAreaHeight - 16)) / Math.max(
        1,
        maxScroll),
        4,
        16);
      offscreen.setClip(2, 16, lineMaxWidth, textAreaHeight);
      drawY = 16;
      lineIndex = scrollY / lineHeight;
      offscreen.setFont(bodyFont);
      try {
        // Lines are drawn until the text area is full or the list ends; the clip hides whatever
        // part of the last line overhangs.
        while (drawY < 16 + textAreaHeight && lineIndex < lines.size()) {
          offscreen.drawString((String)lines.elementAt(lineIndex),
            2,
            drawY,
            Graphics.LEFT | Graphics.TOP);
          lineIndex++;
          drawY += lineHeight;
        }
        offscreen.setClip(0, 0, getWidth(), getHeight());
        repaint();
      }
      catch (Exception e) {
      }
      try {
        Thread.currentThread().sleep(50L);
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Stores the progress and paints at once, so each step of initResources shows on screen before
   * the next image loads.
   */
  public void setLoadPercent(int percent) {
    loadPercent = percent;
    repaint();
    serviceRepaints();
  }

  /**
   * Paint path outside the battle. In state 1 it copies the menu image and draws the load bar. In
   * states 0, 3 and 4 it centres splashImage on black; in states 3 and 4 that is the screen-sized
   * image the score and about loops draw into. Nothing is drawn while splashImage is null.
   */
  public void paintSplash(Graphics g) {
    int s = midlet.currentState;
    g.setClip(0, 0, getWidth(), getHeight());
    if (s == 1 && splashImage != null) {
      g.drawImage(splashImage, 0, 0, 0);
      int k = getHeight() - labelFont.getHeight() - 1;
      // The bar strip is first cleared in the background colour, then filled in the text colour up
      // to the given percent. Example: a 128-pixel-wide screen at 60 percent fills 76 pixels.
      if (loadPercent > 0) {
        g.setColor(backColor);
        g.fillRect(0, k - 1, getWidth(), labelFont.getHeight());
      }
      g.setColor(textColor);
      g.fillRect(0, k - 1, getWidth() * loadPercent / 100,
        labelFont.getHeight());
      return;
    }
    if ((s == 3 || s == 4 || s == 0) && splashImage != null) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      g.drawImage(splashImage,
        (getWidth() - splashImage.getWidth()) / 2,
        (getHeight() - splashImage.getHeight()) / 2,
        0);
    }
  }

  /**
   * Key handling for the menu, score and about screens, reached for every key through processKeys.
   * The first key on the menu only enables it, and every key is ignored while the icons slide. The
   * left, up and alternative left bits step the menu back or scroll the about page up; the right,
   * down and alternative right bits step it forward or scroll down. Fire or a soft key runs the
   * selected command, or on the score and about pages goes back to state 1.
   */
  public void handleKey(long keyCode) {
    GameMidlet m = this.midlet;
    if (!menuReady && m.currentState == 1) {
      menuReady = true;
      return;
    }
    if (slideSteps == 0) {
      // In the battle, the left soft key returns to the menu state and clears the held keys; no
      // other key is handled here in state 2.
      if ((keyCode & 0x4000L) > 0L && m.currentState == 2) {
        this.midlet.navigate(1);
        keyReleased(0);
        return;
      }
      if (m.currentState != 2) {
        if ((keyCode & 0x10L) <= 0L && (keyCode & 4L) <= 0L && (keyCode & 0x400000L) <= 0L) {
          if ((keyCode & 0x40L) <= 0L && (keyCode & 0x100L) <= 0L && (keyCode & 0x800000L) <= 0L) {
            if ((keyCode & 0x2000000L) > 0L) {
              if (m.currentState == 4) {
                scrollDir = 6;
              }
            }
            else if ((keyCode & 0x1000000L) > 0L && m.currentState == 4) {
              scrollDir = 1;
            }
          }
          else {
            if (m.currentState == 1) {
              slideSteps = 2;
              // Wraps from the last item to the first.
              if (selectedCommand == menuCount - 1) {
                selectedCommand = 0;
              }
              else {
                selectedCommand++;
              }
            }
            else if (m.currentState == 4) {
              scrollDir = 6;
            }
            // keyCode is cleared, so a forward step never runs a command in the same call.
            keyCode = 0L;
          }
        }
        else if (m.currentState == 1) {
          slideSteps = 5;
          if (selectedCommand == 0) {
            selectedCommand = menuCount - 1;
          }
          else {
            selectedCommand--;
          }
        }
        else if (m.currentState == 4) {
          scrollDir = 1;
        }
        // A slide has just begun: the start positions and time are captured for runLoading to
        // interpolate from.
        if (slideSteps > 0) {
          currentCommand = menuItems[selectedCommand];
          slideOrigins = new int[menuCount];
          scrollStart = System.currentTimeMillis();
          for (int i = 0; i < menuCount; i++) {
            slideOrigins[i] = ((FrameSprite)menuSprites.elementAt(i)).getOffsetX();
          }
        }
        if ((keyCode & 0x20L) > 0L || (keyCode & 0x4000000L) > 0L ||
          (keyCode & 0x4000L) > 0L || (keyCode & 0x8000L) > 0L) {
          currentCommand = menuItems[selectedCommand];
          // On the score and about pages, the select and soft keys go back to state 1.
          if (scoreThread != null || aboutThread != null) {
            m.navigate(1);
            keyReleased(0);
            return;
          }
          // Commands are not run while the splash thread is still set.
          if (splashThread == null) {
            this.midlet.commandAction(currentCommand, this);
            keyReleased(0);
          }
        }
      }
    }
  }

  /**
   * Stops about-page scrolling whenever a key is released.
   */
  public void resetScroll(long keyBits) {
    scrollDir = 0;
  }

  /**
   * Plays the sound once if sound is on; playSound checks the same flag.
   */
  public void playSoundIfEnabled(int name) {
    if (midlet.soundEnabled) {
      playSound(name);
    }
  }

  /**
   * initialize runs before owner is assigned, so code reached from it must use the midlet
   * parameter or the midlet field. Afterwards, owner and midlet refer to the same object.
   */
  public BattleCanvas(GameMidlet owner) {
    super();
    initialize(owner);
    this.owner = owner;
  }

  /**
   * Works out how many 16-pixel tiles fit on screen and loads the battle sprite sheets, advancing
   * the progress bar after each one. It then checks for the high-score record store; if opening it
   * without creating it fails, it has the owner clear the high scores. Finally the bar is reset to
   * 0, so paintSplash stops drawing it. Example: a 176 by 208 screen gives 11 by 13 tiles.
   */
  public void initResources() {
    setLoadPercent(30);
    tileCols = (byte) (getWidth() / 16);
    tileRows = (byte) (getHeight() / 16);
    groundTiles = owner.loadImage(50);
    setLoadPercent(50);
    cursorImage = owner.loadImage(49);
    setLoadPercent(60);
    iconsImage = owner.loadImage(48);
    setLoadPercent(80);
    buildingSheet = owner.loadImage(51);
    setLoadPercent(90);
    unitSheet = owner.loadImage(52);
    setLoadPercent(95);
    hudImage = owner.loadImage(53);
    try {
      RecordStore.openRecordStore("BattleW_highscores", false).closeRecordStore();
    }
    catch (Exception e) {
      owner.clearHighscores();
    }
    setLoadPercent(100);
    setLoadPercent(0);
    fontHeight = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN,
        Font.SIZE_SMALL).getHeight();
  }

  /**
   * Stops any sound. On the first call only, it creates the battlefield from the tile grid, map
   * kind and speed, and marks the battle as running and ready; later calls only stop sound.
   */
  public void startBattle() {
    stopSounds();
    if (!initialized) {
      initialized = true;
      gameRunning = true;
      if (battlefield == null) {
        battlefield = new Battlefield(tileCols, tileRows,
          mapKind, gameSpeed, this);
      }
      battleReady = true;
    }
  }

  public void startRendering() {
    startMainThread();
  }

  public void stopAllThreads() {
    clearThreads();
  }

  /**
   * Advances the battlefield by three quarters of the real elapsed time, and counts the alert
   * timer down by the full time. Example: 100 ms elapsed moves the battle 100 - 25 = 75 ms. The
   * timer may go below zero; paintBattle only shows the alert while it is positive.
   */
  public void updateBattle(long timeElapsed) {
    if (gameRunning && battleReady) {
      // A garbage collection is requested on every update.
      System.gc();
      battlefield.update(timeElapsed - timeElapsed / 4L);
      if (battlefield.baseLayer.alertTimer > 0) {
        battlefield.baseLayer.alertTimer -= timeElapsed;
      }
    }
  }

  /**
   * Draws the battle for the battlefield's mode. Mode 1 is the scrolling map with terrain, fog,
   * ruins, corpses, buildings, units, projectiles and the cursor; mode 2 is the information panel
   * for the selected units or the focused building; mode 7 is the build menu with the minimap;
   * modes 3 to 6 each raise one message and switch mode. A battle with a loser shows the result
   * screen instead. Every view ends with the edge blackout, the blink timer, the gold count and
   * any alert. Outside state 2, painting goes to paintSplash.
   */
  public void paintBattle(Graphics g) {
    if (midlet.currentState != 2) {
      paintSplash(g);
      return;
    }
    if (gameRunning && battleReady) {
      byte tileSize = battlefield.chunkSize;
      int frame = 0;
      byte mapSize = battlefield.mapSize;
      // A non-null loser means the battle is over. The result screen is drawn with a looping
      // sound (98 or 97 depending on the side mode), and all threads are stopped after this frame.
      if (battlefield.loser != null) {
        // Background frame 2 of the cursor sheet is tiled one column and one row past the tile
        // grid, so the whole screen is covered.
        byte col = (byte) (tileCols + 1);
        while (--col >= 0) {
          byte row = (byte) (tileRows + 1);
          while (--row >= 0) {
            drawTileFrame(g, col * tileSize, row * tileSize, cursorImage, 2);
          }
        }
        g.setColor(255, 255, 255);
        byte sideMode = battlefield.loser.mode;
        if (sideMode == 20) {
          playSound(98, true);
          drawText(g, new StringBuffer(midlet.getText(253)), (short) 0, (short) 0);
        }
        else {
          playSound(97, true);
          drawText(g, new StringBuffer(midlet.getText(254)), (short) 0, (short) 0);
        }
        // Elapsed milliseconds become zero-padded hours, minutes and seconds. Example: 3725000 ms
        // shows 01:02:05.
        String seconds = "" + ((battlefield.elapsed / 1000L) % 60L);
        if (seconds.length() == 1) {
          seconds = "0" + seconds;
        }
        String minutes = "" + ((battlefield.elapsed / 60000L) % 60L);
        if (minutes.length() == 1) {
          minutes = "0" + minutes;
        }
        String hours = "" + ((battlefield.elapsed / 3600000L) % 60L);
        if (hours.length() == 1) {
          hours = "0" + hours;
        }
        drawText(g, new StringBuffer(midlet.getText(255)
              + " " + hours + ":" + minutes + ":" + seconds), (short) 0,
          (short) fontHeight);
        g.setColor(204, 204, 0);
        if (gameSpeed == 3) {
          drawText(g, new StringBuffer(midlet.getText(299)),
            (short) 10, (short) (fontHeight << 1));
          if (!battlefield.timeWeighted) battlefield.elapsed = battlefield.elapsed * 3L;
        }
        if (gameSpeed == 2) {
          drawText(g,
            new StringBuffer(midlet.getText(300)),
            (short) 10,
            (short) (fontHeight << 1));
          if (!battlefield.timeWeighted) battlefield.elapsed = battlefield.elapsed * 2L;
        }
        // The time is weighted once, however often the result screen is painted.
        battlefield.timeWeighted = true;
        g.setColor(255, 255, 255);
        drawText(g, new StringBuffer(midlet.getText(256)),
          (short) (tileSize * 3), (short) (fontHeight * 3));
        drawText(g, new StringBuffer(midlet.getText(257)),
          (short) 0, (short) (fontHeight << 2));
        // Each statistics row shows the player's value, a dash and the opponent's value. Built
        // counts are shown less one, and losses as the number built minus those still in the list.
        drawText(g,
          new StringBuffer("" + (
              battlefield.baseLayer.buildingsBuilt - 1)),
          (short) (tileSize << 2),
          (short) (fontHeight << 2));
        drawText(g, new StringBuffer("-"),
          (short) ((tileSize * 5) + 4),
          (short) (fontHeight << 2));
        drawText(g,
          new StringBuffer("" + (
              battlefield.overlayLayer.buildingsBuilt - 1)),
          (short) (tileSize * 6),
          (short) (fontHeight << 2));
        drawText(g, new StringBuffer(midlet.getText(258)),
          (short) 0, (short) (fontHeight * 5));
        drawText(g,
          new StringBuffer("" + (
              battlefield.baseLayer.buildingsBuilt - (
                  battlefield.baseLayer.buildings.size())
          )),
          (short) (tileSize << 2), (short) (fontHeight * 5));
        drawText(g, new StringBuffer("-"),
          (short) ((tileSize * 5) + 4),
          (short) (fontHeight * 5));
        drawText(g,
          new StringBuffer("" + (
              battlefield.overlayLayer.buildingsBuilt - (
                  battlefield.overlayLayer.buildings.size()))),
          (short) (tileSize * 6),
          (short) (fontHeight * 5));
        drawText(g, new StringBuffer(midlet.getText(259)),
          (short) 0, (short) (fontHeight * 6));
        drawText(g,
          new StringBuffer("" + (battlefield.baseLayer.soldiersTrained -
              1)),
          (short) (tileSize << 2), (short) (fontHeight * 6));
        drawText(g, new StringBuffer("-"),
          (short) ((tileSize * 5) + 4), (short) (fontHeight * 6));
        drawText(g,
          new StringBuffer("" + (
              battlefield.overlayLayer.soldiersTrained - 1)),
          (short) (tileSize * 6),
          (short) (fontHeight * 6));
        drawText(g,
          new StringBuffer(midlet.getText(260)),
          (short) 0, (short) (fontHeight * 7));
        drawText(g,
          new StringBuffer("" + (
              battlefield.baseLayer.soldiersTrained - (
                  battlefield.baseLayer.units.size())
          )),
          (short) (tileSize << 2), (short) (fontHeight * 7));
        drawText(g, new StringBuffer("-"),
          (short) ((tileSize * 5) + 4),
          (short) (fontHeight * 7));
        drawText(g,
          new StringBuffer("" + (
              battlefield.overlayLayer.soldiersTrained - (
                  battlefield.overlayLayer.units.size()
              ))),
          (short) (tileSize * 6),
          (short) (fontHeight * 7));
        drawText(g,
          new StringBuffer(midlet.getText(261)),
          (short) 0, (short) (getHeight() - fontHeight));
        stopAllThreads();
        return;
      }
      if (battlefield.mode == 1) {
        // Pixel scroll offset of the map; subtracting it from world positions gives screen
        // positions.
        short left = (short) (battlefield.scrollX * tileSize), up =
            (short) (battlefield.scrollY * tileSize);
        byte byteLeft = battlefield.scrollX, byteUp = battlefield.scrollY;
        // Tile codes are compared against these band starts, with each band covering its start
        // code and the two codes above it. Codes below water use ground frame 0.
        int water = 50, site = 70, forest = 60,
            enemyBuilding = 30;
        byte[][] tiles = battlefield.tileMap.cells;
        byte x = tileCols;
        while (--x >= 0) {
          byte y = tileRows;
          while (--y >= 0) {
            // Map coordinates of this screen tile; the map is indexed [column][row].
            byte x2 = (byte) (x + byteLeft);
            byte y2 = (byte) (y + byteUp);
            byte tile = tiles[x2][y2];
            short x3 = (short) (x * tileSize), y3 = (short) (y * tileSize);
            if (tile < water) {
              frame = 0;
            }
            else if (tile >= forest && tile <= forest + 2) {
              frame = 11;
            }
            else if (tile >= site && tile <= site + 2) {
              frame = 1;
            }
            else if (tile >= water && tile <= water + 2) {
              // pick the shore frame from the neighbouring tiles
              frame = 2;
              // Shore frames are chosen only for tiles off the map border, so the neighbour reads
              // stay inside the map. Later tests override earlier ones, so ground on two adjacent
              // sides gives a corner frame. Example: ground to the left and above gives frame 3,
              // and ground only below gives frame 9.
              if (x2 > 0 && y2 > 0 && x2 < mapSize - 1 && y2 < mapSize - 1) {
                if (tiles[x2 - 1][y2] < water) {
                  frame = 8;
                }
                if (tiles[x2 + 1][y2] < water) {
                  frame = 10;
                }
                if (tiles[x2][y2 - 1] < water) {
                  frame = 7;
                }
                if (tiles[x2][y2 + 1] < water) {
                  frame = 9;
                }
                if (tiles[x2 - 1][y2] < water && tiles[x2][y2 - 1] < water) {
                  frame = 3;
                }
                if (tiles[x2 + 1][y2] < water && tiles[x2][y2 - 1] < water) {
                  frame = 4;
                }
                if (tiles[x2 + 1][y2] < water && tiles[x2][y2 + 1] < water) {
                  frame = 6;
                }
                if (tiles[x2 - 1][y2] < water && tiles[x2][y2 + 1] < water) {
                  frame = 5;
                }
              }
            }
            drawTileFrame(g, x3, y3, groundTiles, frame);
            // Fog state: 1 is unexplored, 2 remembered ground, 3 remembered and revealed, and 0
            // draws no overlay.
            int border = 0;
            if (battlefield.tileMap.isUnexplored(x2, y2)) {
              border = 1;
            }
            if (battlefield.tileMap.isRemembered(x2, y2)) {
              if (tile < water) {
                border = 2;
              }
              if (battlefield.tileMap.isRevealed(x2, y2)) {
                border = 3;
              }
            }
            // Remembered ground is shaded green. If the two neighbours at one corner have codes
            // ending in 0 and a neighbour on the opposite side does not, drawSlope shades only a
            // diagonal half of the tile; otherwise the whole tile is shaded.
            if (border == 2) {
              g.setColor(102, 153, 102);
              if (x2 - 1 >= 0 && y2 - 1 >= 0 && tiles[x2 - 1][y2] % 10 == 0 &&
                  tiles[x2][y2 - 1] % 10 == 0) {
                if (x2 + 1 < mapSize && y2 + 1 < mapSize && (tiles[x2 + 1][y2] % 10 != 0 ||
                    tiles[x2][y2 + 1] % 10 != 0)) {
                  drawSlope(g, x3, (short) (y3 + tileSize - 1),
                    (short) (x3 + tileSize - 1),
                    (short) (y3 + tileSize - 1),
                    (short) (x3 + tileSize - 1), y3);
                }
              }
              else if (x2 + 1 < mapSize && y2 - 1 >= 0 && tiles[x2 + 1][y2] % 10 == 0 &&
                  tiles[x2][y2 - 1] % 10 == 0) {
                if (x2 - 1 >= 0 && y2 + 1 < mapSize && (tiles[x2 - 1][y2] % 10 != 0 ||
                    tiles[x2][y2 + 1] % 10 != 0)) {
                  drawSlope(g, x3, y3, x3, (short) (y3 + tileSize - 1),
                    (short) (x3 + tileSize - 1),
                    (short) (y3 + tileSize - 1));
                }
              }
              else if (x2 + 1 < mapSize && y2 + 1 < mapSize && tiles[x2 + 1][y2] % 10 == 0 &&
                  tiles[x2][y2 + 1] % 10 == 0) {
                if (x2 - 1 >= 0 && y2 - 1 >= 0 && (tiles[x2 - 1][y2] % 10 != 0 ||
                    tiles[x2][y2 - 1] % 10 != 0)) {
                  drawSlope(g, x3, (short) (y3 + tileSize - 1),
                    x3, y3, (short) (x3 + tileSize - 1), y3);
                }
              }
              else if (x2 - 1 >= 0 && y2 + 1 < mapSize && tiles[x2 - 1][y2] % 10 == 0 &&
                  tiles[x2][y2 + 1] % 10 == 0) {
                if (x2 + 1 < mapSize && y2 - 1 >= 0 && (tiles[x2 + 1][y2] % 10 != 0 ||
                    tiles[x2][y2 - 1] % 10 != 0)) {
                  drawSlope(g, x3, y3,
                    (short) (x3 + tileSize - 1),
                    y3,
                    (short) (x3 + tileSize - 1),
                    (short) (y3 + tileSize - 1));
                }
              }
              else {
                g.fillRect(x3, y3, tileSize, tileSize);
              }
            }
            // Unexplored tiles are blacked out. When the two neighbours at one corner share the
            // same last digit other than 2, the tile is shaded green if that digit is 1, and a
            // black diagonal half is drawn over it if a neighbour on the opposite side ends in 2.
            // When no corner matches, the whole tile is black.
            if (border == 1) {
              if (x2 - 1 >= 0 && y2 - 1 >= 0 && tiles[x2 - 1][y2] % 10 != 2 &&
                  tiles[x2][y2 - 1] % 10 != 2 && tiles[x2 - 1][y2] % 10 == tiles[x2][y2 - 1] % 10) {
                if (tiles[x2 - 1][y2] % 10 == 1 || tiles[x2][y2 - 1] % 10 == 1) {
                  g.setColor(102, 153, 102);
                  g.fillRect(x3, y3, tileSize, tileSize);
                }
                if (x2 + 1 < mapSize && y2 + 1 < mapSize && (tiles[x2 + 1][y2] % 10 == 2 ||
                    tiles[x2][y2 + 1] % 10 == 2)) {
                  g.setColor(0, 0, 0);
                  drawSlope(g, x3, (short) (y3 + tileSize - 1),
                    (short) (x3 + tileSize - 1),
                    (short) (y3 + tileSize - 1),
                    (short) (x3 + tileSize - 1), y3);
                }
              }
              else if (x2 + 1 < mapSize && y2 - 1 >= 0 && tiles[x2 + 1][y2] % 10 != 2 &&
                  tiles[x2][y2 - 1] % 10 != 2 && tiles[x2 + 1][y2] % 10 == tiles[x2][y2 - 1] % 10) {
                if (tiles[x2 + 1][y2] % 10 == 1 || tiles[x2][y2 - 1] % 10 == 1) {
                  g.setColor(102, 153, 102);
                  g.fillRect(x3, y3, tileSize, tileSize);
                }
                if (x2 - 1 >= 0 && y2 + 1 < mapSize && (tiles[x2 - 1][y2] % 10 == 2 ||
                    tiles[x2][y2 + 1] % 10 == 2)) {
                  g.setColor(0, 0, 0);
                  drawSlope(g, x3, y3, x3, (short) (y3 + tileSize - 1),
                    (short) (x3 + tileSize - 1),
                    (short) (y3 + tileSize - 1));
                }
              }
              else if (x2 + 1 < mapSize && y2 + 1 < mapSize && tiles[x2 + 1][y2] % 10 != 2 &&
                  tiles[x2][y2 + 1] % 10 != 2 && tiles[x2 + 1][y2] % 10 == tiles[x2][y2 + 1] % 10) {
                if (tiles[x2 + 1][y2] % 10 == 1 || tiles[x2][y2 + 1] % 10 == 1) {
                  g.setColor(102, 153, 102);
                  g.fillRect(x3, y3, tileSize, tileSize);
                }
                if (x2 - 1 >= 0 && y2 - 1 >= 0 && (tiles[x2 - 1][y2] % 10 == 2 ||
                    tiles[x2][y2 - 1] % 10 == 2)) {
                  g.setColor(0, 0, 0);
                  drawSlope(g, x3, (short) (y3 + tileSize - 1),
                    x3, y3, (short) (x3 + tileSize - 1), y3);
                }
              }
              else if (x2 - 1 >= 0 && y2 + 1 < mapSize && tiles[x2 - 1][y2] % 10 != 2 &&
                  tiles[x2][y2 + 1] % 10 != 2 && tiles[x2 - 1][y2] % 10 == tiles[x2][y2 + 1] % 10) {
                if (tiles[x2 - 1][y2] % 10 == 1 || tiles[x2][y2 + 1] % 10 == 1) {
                  g.setColor(102, 153, 102);
                  g.fillRect(x3, y3, tileSize, tileSize);
                }
                if (x2 + 1 < mapSize && y2 - 1 >= 0 && (tiles[x2 + 1][y2] % 10 == 2 ||
                    tiles[x2][y2 - 1] % 10 == 2)) {
                  g.setColor(0, 0, 0);
                  drawSlope(g, x3, y3,
                    (short) (x3 + tileSize - 1), y3,
                    (short) (x3 + tileSize - 1),
                    (short) (y3 + tileSize - 1));
                }
              }
              else {
                g.setColor(0, 0, 0);
                g.fillRect(x3, y3, tileSize, tileSize);
              }
            }
            // Revealed tiles get a flat colour by band: forest green, site yellow, enemy buildings
            // and codes above the site band red, and anything else blue-grey.
            if (border == 3) {
              if (tile >= forest && tile <= forest + 2) {
                g.setColor(51, 153, 51);
              }
              else if (tile >= enemyBuilding && tile <= enemyBuilding + 2) {
                g.setColor(204, 102, 102);
              }
              else if (tile >= site && tile <= site + 2) {
                g.setColor(204, 204, 102);
              }
              else if (tile >= site + 2) {
                g.setColor(204, 102, 102);
              }
              else {
                g.setColor(102, 153, 153);
              }
              g.fillRect(x3, y3, tileSize, tileSize);
            }
          }
        }
        Unit unit;
        // Ruins are drawn by type: types 3, 4 and 5 take two tiles side by side, and types 2 and 6
        // take one.
        byte index = (byte) battlefield.ruins.size();
        while (--index >= 0) {
          if ((unit = (Unit) battlefield.ruins.elementAt(index)).isOnScreen()) {
            // Unit positions are in tiles; multiplying by tileSize and subtracting the scroll
            // offset gives screen pixels.
            short x6 = (short) ((unit.column * tileSize) - left),
                y6 = (short) ((unit.row * tileSize) - up);
            byte type = unit.unitType.type;
            if (unit.unitType.type == 2) {
              drawTileFrame(g, x6, y6, unitSheet, 27);
            }
            if (unit.unitType.type == 3) {
              drawTileFrame(g, x6, y6, unitSheet, 38);
              drawTileFrame(g, x6 + tileSize, y6, unitSheet, 39);
            }
            if (unit.unitType.type == 4) {
              drawTileFrame(g, x6, y6, unitSheet, 46);
              drawTileFrame(g, x6 + tileSize, y6, unitSheet, 47);
            }
            if (unit.unitType.type == 5) {
              drawTileFrame(g, x6, y6, unitSheet, 54);
              drawTileFrame(g, x6 + tileSize, y6, unitSheet, 55);
            }
            if (unit.unitType.type == 6) {
              drawTileFrame(g, x6, y6, unitSheet, 31);
            }
          }
        }
        Block block;
        index = (byte) battlefield.corpses.size();
        while (--index >= 0) {
          block = (Block) battlefield.corpses.elementAt(index);
          // Corpse frame: 128 plus 136 for mode 40, then 1 for kind 1 and 2 for anything else.
          short tileIndex = 128;
          byte mode = block.player.mode;
          if (mode == 40) {
            tileIndex += 136;
          }
          if (block.type.type == 1) {
            tileIndex++;
          }
          else if (block.type.type == 2) {
            tileIndex += 2;
          }
          else {
            tileIndex += 2;
          }
          if (block.isOnScreen()) {
            drawTileFrame(g, (short) (block.pixelX - left), (short) (block.pixelY - up),
              iconsImage, tileIndex);
          }
        }
        // The loop runs to the length of the longer of the two lists and skips indices past the
        // end of the shorter one.
        index = (byte) Math.max(battlefield.baseLayer.buildings.size(),
          battlefield.overlayLayer.buildings.size());
        while (--index >= 0) {
          // side 1 is the player's list (baseLayer) and side 0 the opponent's (overlayLayer). Both
          // lists are interleaved by index.
          for (byte side = 2; --side >= 0; ) {
            if (side == 1) {
              if (index < battlefield.baseLayer.buildings.size()) {
                unit = (Unit) battlefield.baseLayer.buildings.elementAt(index);
              }
              else {
                unit = null;
              }
            }
            else {
              if (index < battlefield.overlayLayer.buildings.size()) {
                unit = (Unit) battlefield.overlayLayer.buildings.elementAt(
                  index);
              }
              else {
                unit = null;
              }
            }
            if (unit == null || !unit.isOnScreen()) {
            }
            else {
              short x6 = (short) ((unit.column * tileSize) - left),
                  y6 = (short) ((unit.row * tileSize) - up);
              /*----------------------------------------------------------------------------------
        												BUILDINGS	
              ---------------------------------------------------------------------------------*/
              g.setColor(255, 255, 255);
              // Type 0 covers 2 by 2 tiles, types 1, 3, 4 and 5 cover 2 by 1, and types 2 and 6
              // cover one tile. Idle buildings use their own frames from unitSheet, and intact
              // ones come from buildingSheet.
              if (unit.unitType.type == 0) {
                // Below two thirds of maxHealth the damaged frames are used, and they alternate
                // with blinkOn.
                if (unit.health < ((unit.unitType.maxHealth / 3) << 1)) {
                  // Example: maxHealth 100 gives (100 / 3) << 1 = 66, so health 65 and below uses
                  // the blinking frames.
                  if (blinkOn) {
                    drawTileFrame(g, x6, y6, unitSheet, 2);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 3);
                    drawTileFrame(g, x6, y6 + tileSize, unitSheet, 10);
                    drawTileFrame(g, x6 + tileSize, y6 + tileSize, unitSheet, 11);
                  }
                  else {
                    drawTileFrame(g, x6, y6, unitSheet, 4);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 5);
                    drawTileFrame(g, x6, y6 + tileSize, unitSheet, 12);
                    drawTileFrame(g, x6 + tileSize, y6 + tileSize, unitSheet, 13);
                  }
                }
                else {
                  drawTileFrame(g, x6, y6, buildingSheet, 0);
                  drawTileFrame(g, x6 + tileSize, y6, buildingSheet, 1);
                  drawTileFrame(g, x6, y6 + tileSize, buildingSheet, 7);
                  drawTileFrame(g, x6 + tileSize, y6 + tileSize, buildingSheet, 8);
                }
              }
              if (unit.unitType.type == 1) {
                if (unit.idle) {
                  drawTileFrame(g, x6, y6, unitSheet, 16);
                  drawTileFrame(g, x6 + tileSize, y6, unitSheet, 17);
                }
                else if (unit.health < ((unit.unitType.maxHealth / 3) << 1)) {
                  if (blinkOn) {
                    drawTileFrame(g, x6, y6, unitSheet, 18);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 19);
                  }
                  else {
                    drawTileFrame(g, x6, y6, unitSheet, 20);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 21);
                  }
                }
                else {
                  drawTileFrame(g, x6, y6, buildingSheet, 3);
                  drawTileFrame(g, x6 + tileSize, y6, buildingSheet, 10);
                }
              }
              if (unit.unitType.type == 2) {
                if (unit.idle) {
                  drawTileFrame(g, x6, y6, unitSheet, 24);
                }
                else if (unit.health < ((unit.unitType.maxHealth / 3) << 1)) {
                  if (blinkOn) {
                    drawTileFrame(g, x6, y6, unitSheet, 25);
                  }
                  else {
                    drawTileFrame(g, x6, y6, unitSheet, 26);
                  }
                }
                else {
                  drawTileFrame(g, x6, y6, buildingSheet, 6);
                }
              }
              if (unit.unitType.type == 3) {
                if (unit.idle) {
                  drawTileFrame(g, x6, y6, unitSheet, 32);
                  drawTileFrame(g, x6 + tileSize, y6, unitSheet, 33);
                }
                else if (unit.health < ((unit.unitType.maxHealth / 3) << 1)) {
                  if (blinkOn) {
                    drawTileFrame(g, x6, y6, unitSheet, 34);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 35);
                  }
                  else {
                    drawTileFrame(g, x6, y6, unitSheet, 36);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 37);
                  }
                }
                else {
                  drawTileFrame(g, x6, y6, buildingSheet, 4);
                  drawTileFrame(g, x6 + tileSize, y6, buildingSheet, 11);
                }
              }
              if (unit.unitType.type == 4) {
                if (unit.idle) {
                  drawTileFrame(g, x6, y6, unitSheet, 40);
                  drawTileFrame(g, x6 + tileSize, y6, unitSheet, 41);
                }
                else if (unit.health < ((unit.unitType.maxHealth / 3) << 1)) {
                  if (blinkOn) {
                    drawTileFrame(g, x6, y6, unitSheet, 42);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 43);
                  }
                  else {
                    drawTileFrame(g, x6, y6, unitSheet, 44);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 45);
                  }
                }
                else {
                  drawTileFrame(g, x6, y6, buildingSheet, 2);
                  drawTileFrame(g, x6 + tileSize, y6, buildingSheet, 9);
                }
              }
              if (unit.unitType.type == 5) {
                if (unit.idle) {
                  drawTileFrame(g, x6, y6, unitSheet, 48);
                  drawTileFrame(g, x6 + tileSize, y6, unitSheet, 49);
                }
                else if (unit.health < ((unit.unitType.maxHealth / 3) << 1)) {
                  if (blinkOn) {
                    drawTileFrame(g, x6, y6, unitSheet, 50);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 51);
                  }
                  else {
                    drawTileFrame(g, x6, y6, unitSheet, 52);
                    drawTileFrame(g, x6 + tileSize, y6, unitSheet, 53);
                  }
                }
                else {
                  drawTileFrame(g, x6, y6, buildingSheet, 5);
                  drawTileFrame(g, x6 + tileSize, y6, buildingSheet, 12);
                }
              }
              if (unit.unitType.type == 6) {
                if (unit.idle) {
                  drawTileFrame(g, x6, y6, unitSheet, 28);
                }
                else if (unit.health < ((unit.unitType.maxHealth / 3) << 1)) {
                  if (blinkOn) {
                    drawTileFrame(g, x6, y6, unitSheet, 29);
                  }
                  else {
                    drawTileFrame(g, x6, y6, unitSheet, 30);
                  }
                }
                else {
                  drawTileFrame(g, x6, y6, buildingSheet, 13);
                }
              }
              // Health bars are drawn on every opponent building and on the player's focused one,
              // twice as wide for two-tile-wide types, with a black pixel pair at each end.
              if (unit == battlefield.baseLayer.focus || side == 0) {
                /*---------------------------------------------------------------------------------------------
                                                                BARS
                 ---------------------------------------------------------------------------------------------*/
                short bonusSize = (short) tileSize;
                byte unitType = unit.unitType.type;
                if (unitType == 0 || unitType == 1 || unitType == 3 ||
                    unitType == 4 || unitType == 5) {
                  // The doubled width is cast through byte, so it must stay below 128; 16-pixel
                  // tiles give 32.
                  bonusSize = (short) (byte) (bonusSize << 1);
                }
                if (side == 0) {
                  drawBar(g, x6, y6, bonusSize, (short) 2,
                    unit.health, unit.unitType.maxHealth,
                    0xFF0000, 0);
                }
                else {
                  drawBar(g, x6, y6, bonusSize, (short) 2,
                    unit.health, unit.unitType.maxHealth,
                    0xFF0000, 0xFF00);
                }
                g.setColor(0, 0, 0);
                g.drawLine(x6 - 1, y6 - 1, x6 - 1, y6 - 1);
                g.drawLine(x6 - 1, y6, x6 - 1, y6);
                g.drawLine(x6 + bonusSize + 1, y6 - 1, x6 + bonusSize + 1, y6 - 1);
                g.drawLine(x6 + bonusSize + 1, y6, x6 + bonusSize + 1, y6);
              }
              // Player buildings flash a marker while idle or repairing, in step with blinkOn.
              if (unit.idle && blinkOn && side == 1) {
                g.setColor(255, 255, 255);
                drawTileFrame(g, x6, y6, hudImage, 20);
              }
              if (unit.repairing && blinkOn && side == 1) {
                g.setColor(255, 255, 255);
                drawTileFrame(g, x6, y6, hudImage, 19);
              }
            }
          }
        }
        // With a multi-selection, the first unit in the player's list gets a yellow health bar
        // instead of a green one.
        Block focusThing = null;
        if (battlefield.baseLayer.multiSelect) {
          focusThing = (Block) battlefield.baseLayer.units.firstElement();
        }
        /*--------------------------------------------------------------------------------
        		*											Units
         */
        index = (byte) Math.max(battlefield.baseLayer.units.size(),
          battlefield.overlayLayer.units.size());
        while (--index >= 0) {
          for (byte side = 2; --side >= 0; ) {
            if (side == 1) {
              if (index < battlefield.baseLayer.units.size()) {
                block = (Block) battlefield.baseLayer.units.elementAt(index);
              }
              else {
                block = null;
              }
            }
            else {
              if (index < battlefield.overlayLayer.units.size()) {
                block = (Block) battlefield.overlayLayer.units.elementAt(
                  index);
              }
              else {
                block = null;
              }
            }
            if (block == null) {
              continue;
            }
            // Frame number: 136 for an opponent unit, plus a band per unit type, plus a part for
            // the phase (8 * idleFrame when no phase part applies), plus the facing. Example: a
            // player type 1 unit in phase 3 facing 2 uses 40 + 24 + 2 = 66, and the same opponent
            // unit uses 202.
            short tileIndex = 0;
            if (!block.isOnScreen()) {
              continue;
            }
            if (side == 0) {
              tileIndex += 136;
            }
            if (block.type.type == 0) {
              if (block.phase == 2) {
                tileIndex += 24;
              }
              else if (block.phase == 3) {
                tileIndex += 32;
              }
              else {
                tileIndex += (8 * block.idleFrame);
              }
            }
            else if (block.type.type == 1) {
              tileIndex += 40;
              if (block.phase == 2) {
                tileIndex += 16;
              }
              else if (block.phase == 3) {
                tileIndex += 24;
              }
              else {
                tileIndex += (8 * block.idleFrame);
              }
            }
            else if (block.type.type == 2) {
              tileIndex += 72;
              if (block.phase == 2) {
                tileIndex += 24;
              }
              else if (block.phase == 3) {
                tileIndex += 32;
              }
              else {
                tileIndex += (8 * block.idleFrame);
              }
            }
            else {
              tileIndex += 112;
              if (block.phase == 3) {
                tileIndex += 8;
              }
            }
            short tx = (short) (block.pixelX - left),
                ty = (short) (block.pixelY - up);
            drawTileFrame(g, tx, ty, iconsImage, block.facing + tileIndex);
            // Bars show on selected player units and on all opponent units.
            if (block.selected || side == 0) {
              if (side == 0) {
                drawBar(g, tx, ty, (short) tileSize, (short) 2, (short) block.hp,
                  (short) block.type.maxHealth, 0xFF0000, 0);
              }
              else if (focusThing == block) {
                drawBar(g, tx, ty, (short) tileSize, (short) 2, (short) block.hp,
                  (short) block.type.maxHealth, 0xFF0000, 0xFFFF00);
              }
              else {
                drawBar(g, tx, ty, (short) tileSize, (short) 2, (short) block.hp,
                  (short) block.type.maxHealth, 0xFF0000, 0xFF00);
              }
              g.setColor(0, 0, 0);
              g.drawLine(tx - 1, ty - 1, tx - 1, ty - 1);
              g.drawLine(tx - 1, ty, tx - 1, ty);
              g.drawLine(tx + tileSize + 1, ty - 1, tx + tileSize + 1, ty - 1);
              g.drawLine(tx + tileSize + 1, ty, tx + tileSize + 1, ty);
            }
            // animState 1 adds the frame-1 marker from the cursor sheet over the unit.
            if (block.animState == 1) {
              drawTileFrame(g, tx, ty, cursorImage, 1);
            }
            short half = (short) (tileSize / 2 - 2);
          }
        }
        Projectile proj;
        index = (byte) battlefield.projectiles.size();
        while (--index >= 0) {
          if (!(proj = (Projectile) battlefield.projectiles.elementAt(
            index)).isOnScreen()) {
            continue;
          }
          // Kind 0 is a dark line from the projectile's position to one step ahead, with a light
          // line one pixel above, both centred in a tile. Kind 1 is a 4-pixel dark square with a
          // light top and left edge.
          if (proj.kind == 0) {
            g.setColor(0, 0, 0);
            g.drawLine(proj.posX + (tileSize / 2) - left,
              proj.posY + (tileSize / 2) - up,
              proj.posX + proj.stepX + (tileSize / 2) - left,
              proj.posY + proj.stepY + (tileSize / 2) - up);
            g.setColor(200, 200, 200);
            g.drawLine(proj.posX + (tileSize / 2) - left,
              proj.posY + (tileSize / 2) - up - 1,
              proj.posX + proj.stepX + (tileSize / 2) - left,
              proj.posY + proj.stepY + (tileSize / 2) - up - 1);
          }
          else if (proj.kind == 1) {
            short tx = (short) (proj.posX - left),
                ty = (short) (proj.posY - up);
            short half = (short) (tileSize / 2 - 2);
            g.setColor(0, 0, 0);
            g.fillRect(tx + half, ty + half, 4, 4);
            g.setColor(200, 200, 200);
            g.drawLine(tx + half - 1, ty + half - 1, tx + half + 4, ty + half - 1);
            g.drawLine(tx + half - 1, ty + half - 1, tx + half - 1, ty + half + 4);
          }
        }
        // A red glyph blinks in the bottom-left corner while the player's blinking flag is set.
        if (battlefield.baseLayer.blinking && blinkOn) {
          g.setColor(255, 0, 0);
          g.drawLine(1, getHeight() - 2, 9, getHeight() - 10);
          g.drawLine(2, getHeight() - 2, 10, getHeight() - 10);
          g.drawLine(2, getHeight() - 5, 5, getHeight() - 2);
          g.drawLine(1, getHeight() - 5, 4, getHeight() - 2);
          g.drawLine(1, getHeight() - 10, 9, getHeight() - 2);
          g.drawLine(2, getHeight() - 10, 10, getHeight() - 2);
          g.drawLine(10, getHeight() - 5, 5, getHeight() - 2);
          g.drawLine(9, getHeight() - 5, 6, getHeight() - 2);
        }
        // Placement mode: the selected building is previewed at the cursor with an outline, green
        // where canPlace allows it and red otherwise. Its price is shown above the gold count, in
        // red when it costs more than the gold held. The cursor is in screen tiles, so no scroll
        // offset is added.
        if (battlefield.cursorMode == 2) {
          short x3 = (short) (battlefield.cursorX * tileSize),
              y3 = (short) (battlefield.cursorY * tileSize);
          byte price = 0;
          if (battlefield.baseLayer.canPlace()) {
            g.setColor(0, 255, 0);
          }
          else {
            g.setColor(255, 0, 0);
          }
          if (battlefield.baseLayer.buildType == 1) {
            price = battlefield.baseLayer.houseType.cost;
            drawTileFrame(g, x3, y3, buildingSheet, 3);
            drawTileFrame(g, x3 + tileSize, y3, buildingSheet, 10);
            g.drawRect(x3, y3, tileSize << 1, tileSize);
          }
          if (battlefield.baseLayer.buildType == 2) {
            price = battlefield.baseLayer.wallType.cost;
            drawTileFrame(g, x3, y3, buildingSheet, 6);
            g.drawRect(x3, y3, tileSize, tileSize);
          }
          if (battlefield.baseLayer.buildType == 3) {
            price = battlefield.baseLayer.quarryType.cost;
            drawTileFrame(g, x3, y3, buildingSheet, 4);
            drawTileFrame(g, x3 + tileSize, y3, buildingSheet, 11);
            g.drawRect(x3, y3, tileSize << 1, tileSize);
          }
          if (battlefield.baseLayer.buildType == 4) {
            price = battlefield.baseLayer.depotType.cost;
            drawTileFrame(g, x3, y3, buildingSheet, 2);
            drawTileFrame(g, x3 + tileSize, y3, buildingSheet, 9);
            g.drawRect(x3, y3, tileSize << 1, tileSize);
          }
          if (battlefield.baseLayer.buildType == 5) {
            price = battlefield.baseLayer.turretType.cost;
            drawTileFrame(g, x3, y3, buildingSheet, 5);
            drawTileFrame(g, x3 + tileSize, y3, buildingSheet, 12);
            g.drawRect(x3, y3, tileSize << 1, tileSize);
          }
          if (battlefield.baseLayer.buildType == 6) {
            price = battlefield.baseLayer.bridgeType.cost;
            drawTileFrame(g, x3, y3, buildingSheet, 13);
            g.drawRect(x3, y3, tileSize, tileSize);
          }
          boolean unavailable = false;
          if (price > battlefield.baseLayer.gold) {
            unavailable = true;
          }
          String mh = String.valueOf(price);
          // The price is drawn twice: a grey copy offset by one pixel as a shadow, under the
          // coloured copy.
          int gp = textWidth(mh);
          g.setColor(100, 100, 100);
          drawText(g, new StringBuffer(mh),
            (short) (getWidth() - gp - 4),
            (short) (getHeight() - (2 * fontHeight) - 4));
          if (unavailable) {
            g.setColor(255, 0, 0);
          }
          else {
            g.setColor(0, 255, 0);
          }
          drawText(g, new StringBuffer(mh),
            (short) (getWidth() - gp - 5),
            (short) (getHeight() - (2 * fontHeight) - 5));
        }
        else {
          //cursor box.
          drawTileFrame(g, (battlefield.cursorX * tileSize) + (tileSize / 2),
            (battlefield.cursorY * tileSize) + (tileSize / 2),
            cursorImage, 0);
        }
      }
      else if (battlefield.mode >= 3 && battlefield.mode <= 6) {
        // Modes 3 to 6 are one-shot messages. The mode is switched before showMessage, so the
        // message is not raised again on the next paint. Mode 3 returns to 7 and the others return
        // to 2.
        if (battlefield.mode == 3) {
          battlefield.setMode((byte) 7);
          owner.showMessage(owner.getText(216), owner.getText(262));
        }
        else if (battlefield.mode == 4) {
          battlefield.setMode((byte) 2);
          // The help text depends on the focused building's type.
          if (battlefield.baseLayer.focus.unitType.type == 0) {
            owner.showMessage(owner.getText(217),
              owner.getText(271) + owner.getText(264));
          }
          if (battlefield.baseLayer.focus.unitType.type == 1) {
            owner.showMessage(owner.getText(217), owner.getText(265));
          }
          if (battlefield.baseLayer.focus.unitType.type == 2) {
            owner.showMessage(owner.getText(217), owner.getText(266));
          }
          if (battlefield.baseLayer.focus.unitType.type == 3) {
            owner.showMessage(owner.getText(217), owner.getText(267));
          }
          if (battlefield.baseLayer.focus.unitType.type == 4) {
            owner.showMessage(owner.getText(217), owner.getText(268));
          }
          if (battlefield.baseLayer.focus.unitType.type == 5) {
            owner.showMessage(owner.getText(217), owner.getText(269));
          }
          if (battlefield.baseLayer.focus.unitType.type == 6) {
            owner.showMessage(owner.getText(217), owner.getText(270));
          }
        }
        else if (battlefield.mode == 5) {
          battlefield.setMode((byte) 2);
          owner.showMessage(owner.getText(218),
            owner.getText(272) + owner.getText(273) + owner.getText(274));
        }
        else if (battlefield.mode == 6) {
          battlefield.setMode((byte) 2);
          owner.showMessage(owner.getText(219),
            owner.getText(272) + owner.getText(273));
        }
      }
      else if (battlefield.mode == 2) {
        // Info panel over the tiled background. A multi-selection shows counts per type; a single
        // unit shows its icon, health and stats; with no units selected, the focused building's
        // panel is shown.
        byte col = tileCols;
        while (--col >= 0) {
          byte row = tileRows;
          while (--row >= 0) {
            drawTileFrame(g, col * tileSize, row * tileSize, cursorImage, 2);
          }
        }
        Vector vector;
        Block soldier;
        if (!(vector = battlefield.baseLayer.getSelectedUnits()).isEmpty()) {
          if (vector.size() > 1) {
            soldier = null;
            // a, b and c count types 1, 2 and 3; d counts every other type.
            byte a = 0, b = 0, c = 0, d = 0;
            byte index = (byte) vector.size();
            while (--index >= 0) {
              if ((soldier = (Block) vector.elementAt(index)).type.type == 1) {
                a++;
              }
              else if (soldier.type.type == 2) {
                b++;
              }
              else if (soldier.type.type == 3) {
                c++;
              }
              else {
                d++;
              }
            }
            g.setColor(255, 255, 255);
            drawText(g, new StringBuffer(midlet.getText(242)), (short) 4, (short) 0);
            drawTileFrame(g, tileSize / 2, (fontHeight * 3) + 22, iconsImage, 2);
            drawText(g, new StringBuffer(d + " x " + owner.getText(244)),
              (short) (2 * tileSize),
              (short) ((fontHeight * 3) + 22));
            drawTileFrame(g,
              (getWidth() - (tileSize << 1)) + (tileSize / 2), (fontHeight * 3) + 22, iconsImage, 9);
            drawText(g, new StringBuffer(a + " x " + owner.getText(245)),
              (short) (2 * tileSize),
              (short) ((fontHeight * 4) + 22));
            drawTileFrame(g,
              tileSize / 2, (fontHeight * 3) + 40, iconsImage, 20);
            drawText(g, new StringBuffer(b + " x " + owner.getText(246)),
              (short) (2 * tileSize), (short) ((fontHeight * 5) + 22));
            drawTileFrame(g,
              (getWidth() - (tileSize << 1)) + (tileSize / 2),
              (fontHeight * 3) + 40,
              iconsImage, 26);
            drawText(g, new StringBuffer(c + " x " + owner.getText(247)),
              (short) (2 * tileSize), (short) ((fontHeight * 6) + 22));
          }
          else {
            // The icon frame is 2 + 8 per type for types 1 to 3, so type 2 uses frame 18.
            soldier = (Block) vector.elementAt(0);
            byte num1 = 0;
            if (soldier.type.type == 1) {
              num1 += 8;
            }
            if (soldier.type.type == 2) {
              num1 += 16;
            }
            if (soldier.type.type == 3) {
              num1 += 24;
            }
            drawTileFrame(g, tileSize / 2, (fontHeight << 1), iconsImage, 2 + num1);
            g.setColor(255, 255, 255);
            drawText(g, new StringBuffer(midlet.getText(242)),
              (short) 4, (short) fontHeight);
            drawText(g, new StringBuffer(midlet.getText(244 + soldier.type.type)),
              (short) 4, (short) 0);
            short offset = (short) (textWidth(
                midlet.getText(244 + soldier.type.type)) + 10);
            drawBar(g, offset, (short) (fontHeight / 2),
              (short) (getWidth() - offset - 10), (short) 4,
              (short) soldier.hp, (short) soldier.type.maxHealth, 0xFF0000, 0xFF00);
            g.setColor(255, 255, 255);
            // A stat with a bonus is shown as base plus bonus. Example: attack 7 with bonus 2
            // shows 5 + 2.
            if (soldier.type.attackBonus > 0) {
              drawText(g, new StringBuffer(
                midlet.getText(243) +
                ": " + (soldier.type.attack - 
                    soldier.type.attackBonus) + " + " + soldier.type.attackBonus),
                (short) 4, (short) ((fontHeight * 3) + 22));
            }
            else {
              drawText(g, new StringBuffer(
                midlet.getText(243) +
                ": " + soldier.type.attack),
                (short) 4,
                (short) ((fontHeight * 3) + 22));
            }
            if (soldier.type.defenseBonus > 0) {
              drawText(g, new StringBuffer(
                midlet.getText(248) +
                ": " + (soldier.type.defense - 
                    soldier.type.defenseBonus) + " + " + soldier.type.defenseBonus),
                (short) 4, (short) ((fontHeight * 4) + 22));
            }
            else {
              drawText(g, new StringBuffer(
                midlet.getText(248) +
                ": " + soldier.type.defense),
                (short) 4, (short) ((fontHeight * 4) + 22));
            }
            drawText(g, new StringBuffer(
              midlet.getText(249) +
              ": " + soldier.type.attackRange),
              (short) 4, (short) ((fontHeight * 5) + 22));
            drawText(g, new StringBuffer(
              midlet.getText(250) +
              ": " + soldier.type.speed),
              (short) 4, (short) ((fontHeight * 6) + 22));
            drawText(g, new StringBuffer(
              midlet.getText(251) +
              ": " + soldier.type.sightRange),
              (short) 4, (short) ((fontHeight * 7) + 22));
          }
          // Three stance boxes; the one matching the stance is outlined and named. After either
          // branch, soldier is the unit at index 0 of the selection, which is the same unit whose
          // stance processKeys reads.
          byte x = (byte) (tileSize << 1),
              y = (byte) ((2 * fontHeight) + 2);
          drawTileFrame(g, x, y, hudImage, 1);
          drawTileFrame(g, x + tileSize + 5, y, hudImage, 9);
          drawTileFrame(g, x + (2 * tileSize) + 10, y, hudImage, 14);
          g.setColor(255, 255, 255);
          if (soldier.stance == 2) {
            g.drawRect(x, y, tileSize, tileSize);
            drawText(g, new StringBuffer(owner.getText(305) + " " +
              owner.getText(302)),
              (short) 4, (short) ((2 * fontHeight) + 22));
          }
          else if (soldier.stance == 1) {
            g.drawRect(x + tileSize + 5, y, tileSize, tileSize);
            drawText(g, new StringBuffer(owner.getText(305) + " " +
              owner.getText(303)),
              (short) 4, (short) ((2 * fontHeight) + 22));
          }
          else if (soldier.stance == 0) {
            g.drawRect(x + (2 * tileSize) + 10, y, tileSize, tileSize);
            drawText(g, new StringBuffer(owner.getText(305) + " " +
              owner.getText(304)),
              (short) 4, (short) ((2 * fontHeight) + 22));
          }
        }
        else if (battlefield.baseLayer.focus != null) {
          // Focused-building panel: a health bar and title, then one line per action, labelled
          // with the key that triggers it in processKeys mode 2. Key 1 starts the task, keys 2 and
          // 3 start the defence and offence jobs, key 4 toggles repair and key 5 releases the next
          // queued item.
          drawBar(g, (short) (textWidth(midlet.getText(234)) + 12),
            (short) (fontHeight + fontHeight / 2),
            (short) (tileSize * (tileCols / 2)), (short) 4,
            battlefield.baseLayer.focus.health,
            battlefield.baseLayer.focus.unitType.maxHealth,
            0xFF0000, 0xFF00);
          g.setColor(255, 255, 255);
          drawText(g, new StringBuffer(owner.getText(242)), (short) 0, (short) 0);

          if (battlefield.baseLayer.focus.unitType.type == 0) {
            g.setColor(255, 255, 255);
            drawText(g,
              new StringBuffer(midlet.getText(229)),
              (short) 0,
              (short) fontHeight);
            byte nextCount;
            // The count turns red when there are more units than countReadyBuildings returns.
            if ((nextCount = battlefield.baseLayer.countReadyBuildings()) < battlefield.baseLayer.units.size()) {
              g.setColor(255, 0, 0);
            }
            drawText(g, new StringBuffer(midlet.getText(235) +
                ": " + (byte) battlefield.baseLayer.units.size() +
                "/" + nextCount),
              (short) 0,
              (short) (fontHeight << 1));
            g.setColor(255, 255, 255);
            drawTileFrame(g, 4, fontHeight * 3, hudImage, 9);
            drawText(g, new StringBuffer("[1]: " +
                battlefield.baseLayer.firstSide.price + "gc - " +
                battlefield.baseLayer.focus.getTaskProgress((byte) 0) + "%"),
              (short) (tileSize + 8), (short) (fontHeight * 3));
            if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.firstSide, (byte) 0) != null) {
              // A distance of 0 selects the first of the job's two icons; any other value selects
              // the second.
              if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.firstSide, (byte) 0).distance == 0) {
                drawTileFrame(g, 4, (fontHeight * 3) + tileSize + 2, hudImage, 0);
              }
              else {
                drawTileFrame(g, 4, (fontHeight * 3) + tileSize + 2, hudImage, 1);
              }
              drawText(g, new StringBuffer(
                "[2]: Def+" +
                battlefield.baseLayer.focus.findJob(battlefield.baseLayer.firstSide, (byte) 0).defense +
                " - " +
                battlefield.baseLayer.focus.findJob(battlefield.baseLayer.firstSide, (byte) 0).cost +
                "gc - " +
                battlefield.baseLayer.focus.getJobProgress((byte) 0, (byte) 0) +
                "%"), (short) (tileSize + 8), (short) (fontHeight * 3 + tileSize + 2));
            }
            if (battlefield.baseLayer.focus.findJob(
              battlefield.baseLayer.firstSide, (byte) 1)
              != null) {
              if (battlefield.baseLayer.focus.findJob(
                battlefield.baseLayer.firstSide, (byte) 1).distance == 0) {
                drawTileFrame(g, 4, (fontHeight * 3) + (2 * (tileSize + 2)), hudImage, 13);
              }
              else {
                drawTileFrame(g, 4,
                  (fontHeight * 3) + (2 * (tileSize + 2)), hudImage, 14);
              }
              drawText(g, new StringBuffer("[3]: Off+" +
                  battlefield.baseLayer.focus.findJob(
                  battlefield.baseLayer.firstSide, (byte) 1).offense +
                  " - " + battlefield.baseLayer.focus.findJob(
                  battlefield.baseLayer.firstSide, (byte) 1).cost + "gc - " +
                  battlefield.baseLayer.focus.getJobProgress(
                  (byte) 0, (byte) 1) + "%"),
                (short) (tileSize + 8),
                (short) ((fontHeight * 3) + (2 * (tileSize + 2))));
            }
          }
          else if (battlefield.baseLayer.focus.unitType.type == 1) {
            g.setColor(255, 255, 255);
            drawText(g, new StringBuffer(midlet.getText(230)),
              (short) 0,
              (short) fontHeight);
          }
          else if (battlefield.baseLayer.focus.unitType.type == 2) {
            g.setColor(255, 255, 255);
            drawText(g, new StringBuffer(midlet.getText(231)),
              (short) 0, (short) fontHeight);
            if (!battlefield.baseLayer.focus.idle) {
              byte nextCount;
              if ((nextCount = battlefield.baseLayer.countReadyBuildings()) < battlefield.baseLayer.units.size()) {
                g.setColor(255, 0, 0);
              }
              drawText(g, new StringBuffer(midlet.getText(235) +
                  ": " + (byte) battlefield.baseLayer.units.size()
                  + "/" + nextCount), (short) 0,
                (short) (fontHeight << 1));
            }
          }
          else if (battlefield.baseLayer.focus.unitType.type == 3) {
            g.setColor(255, 255, 255);
            drawText(g, new StringBuffer(midlet.getText(232)), (short) 0, (short) fontHeight);
            drawTileFrame(g, 4, fontHeight * 3, hudImage, 10);
            drawText(g, new StringBuffer(
              "[1]: " + battlefield.baseLayer.thirdSide.price + "gc - " +
              battlefield.baseLayer.focus.getTaskProgress((byte) 2) + "%"),
              (short) (tileSize + 8), (short) (fontHeight * 3));
            if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.thirdSide, (byte) 0) != null) {
              drawText(g, new StringBuffer("[2]: Def+" +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.thirdSide, (byte) 0).defense + " - "
                  + battlefield.baseLayer.focus.findJob(battlefield.baseLayer.thirdSide, (byte) 0).cost + "gc - "
                  + battlefield.baseLayer.focus.getJobProgress((byte) 2, (byte) 0) + "%"),
                (short) (tileSize + 8), (short) ((fontHeight * 3) + tileSize + 2));
              drawTileFrame(g, 4, (fontHeight * 3) + tileSize + 2, hudImage, 0);
            }
            if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.thirdSide, (byte) 1) != null) {
              drawText(g, new StringBuffer("[3]: Off+" +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.thirdSide, (byte) 1).offense + " - " +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.thirdSide, (byte) 1).cost + "gc - " +
                  battlefield.baseLayer.focus.getJobProgress((byte) 2, (byte) 1) + "%"),
                (short) (tileSize + 8), (short) ((fontHeight * 3) + (2 * (tileSize + 2))));
              if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.thirdSide, (byte) 1).distance == 0) {
                drawTileFrame(g, 4, (fontHeight * 3) + (2 * (tileSize + 2)), hudImage, 17);
              }
              else {
                drawTileFrame(g, 4, (fontHeight * 3) + (2 * (tileSize + 2)), hudImage, 18);
              }
            }
          }
          else if (battlefield.baseLayer.focus.unitType.type == 4) {
            g.setColor(255, 255, 255);
            drawTileFrame(g, 4, fontHeight * 3, hudImage, 11);
            drawText(g, new StringBuffer(midlet.getText(233)), (short) 0, (short) fontHeight);
            drawText(g, new StringBuffer(
              "[1]: " +
              battlefield.baseLayer.secondSide.price + "gc - " +
              battlefield.baseLayer.focus.getTaskProgress((byte) 1) + "%"),
              (short) (tileSize + 8),
              (short) (fontHeight * 3));
            if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.secondSide, (byte) 0) != null) {
              drawTileFrame(g, 4, (fontHeight * 3) + tileSize + 2, hudImage, 0);
              drawText(g, new StringBuffer("[2]: Def+" +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.secondSide, (byte) 0).defense + " - " +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.secondSide, (byte) 0).cost
                  + "gc - " + battlefield.baseLayer.focus.getJobProgress((byte) 1, (byte) 0) + "%"),
                (short) (tileSize + 8), (short) ((fontHeight * 3) + tileSize + 2));
            }
            if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.secondSide, (byte) 1) != null) {
              if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.secondSide, (byte) 1).distance == 0) {
                drawTileFrame(g, 4, (fontHeight * 3) + (2 * (tileSize + 2)), hudImage, 13);
              }
              else {
                drawTileFrame(g, 4, (fontHeight * 3) + (2 * (tileSize + 2)), hudImage, 14);
              }
              drawText(g, new StringBuffer("[3]: Off+" +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.secondSide, (byte) 1).offense + " - " +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.secondSide, (byte) 1).cost
                  + "gc - " + battlefield.baseLayer.focus.getJobProgress((byte) 1, (byte) 1) + "%"),
                (short) (tileSize + 8),
                (short) ((fontHeight * 3) + (2 * (tileSize + 2))));
            }
          }
          else if (battlefield.baseLayer.focus.unitType.type == 5) {
            g.setColor(255, 255, 255);
            drawTileFrame(g, 4, fontHeight * 3, hudImage, 12);
            drawText(g, new StringBuffer(midlet.getText(234)), (short) 0, (short) fontHeight);
            drawText(g, new StringBuffer(
              "[1]: " +
              battlefield.baseLayer.fourthSide.price + "gc - " +
              battlefield.baseLayer.focus.getTaskProgress((byte) 3) + "%"),
              (short) (tileSize + 8), (short) (fontHeight * 3));
            if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.fourthSide, (byte) 1) != null) {
              if (battlefield.baseLayer.focus.findJob(battlefield.baseLayer.fourthSide, (byte) 1).distance == 0) {
                drawTileFrame(g, 4, (fontHeight * 3) + tileSize + 2, hudImage, 13);
              }
              else {
                drawTileFrame(g, 4, (fontHeight * 3) + tileSize + 2, hudImage, 14);
              }
              drawText(g, new StringBuffer("[2]: Off+" +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.fourthSide, (byte) 1).offense + " - " +
                  battlefield.baseLayer.focus.findJob(battlefield.baseLayer.fourthSide, (byte) 1).cost + "gc - " +
                  battlefield.baseLayer.focus.getJobProgress((byte) 3, (byte) 1) + "%"),
                (short) (tileSize + 8), (short) ((fontHeight * 3) + tileSize + 2));
            }
          }
          else if (battlefield.baseLayer.focus.unitType.type == 6) {
            g.setColor(255, 255, 255);
            drawText(g, new StringBuffer(midlet.getText(236)), (short) 0, (short) fontHeight);
          }
          // An idle building shows its health percent instead of the repair and queue lines.
          if (battlefield.baseLayer.focus.idle) {
            g.setColor(255, 255, 255);
            drawText(g, new StringBuffer(battlefield.baseLayer.focus.getHealthPercent() + "% " +
              midlet.getText(241)),
              (short) (tileSize + 8),
              (short) (fontHeight * 3 + 5 * (tileSize + 2)));
          }
          else {
            if (battlefield.baseLayer.focus.health < battlefield.baseLayer.focus.unitType.maxHealth) {
              if (!battlefield.baseLayer.focus.repairing) {
                drawText(g, new StringBuffer("[4]: " + midlet.getText(239)),
                  (short) (tileSize + 8),
                  (short) (fontHeight * 3 + 3 * (tileSize + 2)));
                drawTileFrame(g, 4, (fontHeight * 3) + 3 * (tileSize + 2), hudImage, 15);
              }
              else {
                drawText(g, new StringBuffer("[4]: " + midlet.getText(240)),
                  (short) (tileSize + 8),
                  (short) (fontHeight * 3 + 3 * (tileSize + 2)));
                drawTileFrame(g, 4, (fontHeight * 3) + 3 * (tileSize + 2), hudImage, 16);
              }
            }
            if (battlefield.baseLayer.focus.unitType.capacity > 0) {
              if (battlefield.baseLayer.focus.queue.size() > 0) {
                drawText(g, new StringBuffer("[5]: " + midlet.getText(238)),
                  (short) (tileSize + 8),
                  (short) (fontHeight * 3 + 4 * (tileSize + 2)));
                // unitType.capacity is the number of queue slots. Each queued item gets an icon and a
                // health bar.
                for (byte b = 0; b < battlefield.baseLayer.focus.unitType.capacity; b++) {
                  if (b < battlefield.baseLayer.focus.queue.size()) {
                    Block queued;
                    int icon;
                    if ((queued = (Block) battlefield.baseLayer.focus.queue.elementAt(b)).type.type == 0) {
                      icon = 9;
                    }
                    else if (queued.type.type == 1) {
                      icon = 11;
                    }
                    else if (queued.type.type == 2) {
                      icon = 10;
                    }
                    else {
                      icon = 12;
                    }
                    // Queue slots step by one and a quarter tiles. Example: 16-pixel tiles put
                    // slots 0, 1 and 2 at 16, 36 and 56.
                    drawTileFrame(g,
                      (short) ((tileSize * (b + 1)) + 
                      ((tileSize / 4) * b)),
                      (short) ((fontHeight << 3) + 3 * (tileSize + 2)), hudImage, icon);
                    drawBar(g, (short) ((tileSize * (b + 1)) + ((tileSize / 4) * b)),
                      (short) ((fontHeight << 3) + 4 * (tileSize + 2)), (short) tileSize, (short) 2,
                      (short) queued.hp, (short) queued.type.maxHealth, 0xFF0000, 0xFF00);
                  }
                }
              }
              drawText(g, new StringBuffer(midlet.getText(237) +
                ": " + battlefield.baseLayer.focus.queue.size() +
                "/" + battlefield.baseLayer.focus.unitType.capacity),
                (short) (tileSize + 8),
                (short) (fontHeight * 3 + 5 * (tileSize + 2)));
            }
          }
        }
      }
      else if (battlefield.mode == 7) {
        // Build menu: six tool icons in a row with the selected one outlined, its name and price,
        // the key 1 and key 3 hints, and a minimap below.
        byte col = tileCols;
        while (--col >= 0) {
          byte row = tileRows;
          while (--row >= 0) {
            drawTileFrame(g, col * tileSize, row * tileSize, cursorImage, 2);
          }
        }
        g.setColor(255, 255, 255);
        short left = (short) (byte) (getWidth() / 6), up = (short) (byte) (tileSize << 1);
        byte price = 0;
        String mh = "";
        drawTileFrame(g, left, up, hudImage, 6);
        // buildTool values 1 to 6 match the buildType values drawn in placement mode.
        if (buildTool == 1) {
          mh = midlet.getText(230);
          price = battlefield.baseLayer.houseType.cost;
          g.drawRect(left, up - 1, tileSize, tileSize);
        }
        left += tileSize + 4;
        drawTileFrame(g, left, up, hudImage, 4);
        if (buildTool == 2) {
          mh = midlet.getText(231);
          price = battlefield.baseLayer.wallType.cost;
          g.drawRect(left, up - 1, tileSize, tileSize);
        }
        left += tileSize + 4;
        drawTileFrame(g, left, up, hudImage, 8);
        if (buildTool == 3) {
          mh = midlet.getText(232);
          price = battlefield.baseLayer.quarryType.cost;
          g.drawRect(left, up - 1, tileSize, tileSize);
        }
        left += tileSize + 4;
        drawTileFrame(g, left, up, hudImage, 7);
        if (buildTool == 4) {
          mh = midlet.getText(233);
          price = battlefield.baseLayer.depotType.cost;
          g.drawRect(left, up - 1, tileSize, tileSize);
        }
        left += tileSize + 4;
        drawTileFrame(g, left, up, hudImage, 5);
        if (buildTool == 5) {
          mh = midlet.getText(234);
          price = battlefield.baseLayer.turretType.cost;
          g.drawRect(left, up - 1, tileSize, tileSize);
        }
        left += tileSize + 4;
        drawTileFrame(g, left, up, hudImage, 2);
        if (buildTool == 6) {
          mh = midlet.getText(236);
          price = battlefield.baseLayer.bridgeType.cost;
          g.drawRect(left, up - 1, tileSize, tileSize);
        }
        left += tileSize + 4;

        boolean unavailable = false;
        if (price > battlefield.baseLayer.gold) {
          unavailable = true;
        }
        String gold = String.valueOf(price);
        int goldWidth = textWidth(gold);
        g.setColor(100, 100, 100);
        drawText(g, new StringBuffer(gold),
          (short) (getWidth() - goldWidth - 4),
          (short) (getHeight() - (2 * fontHeight)));
        if (unavailable) {
          g.setColor(255, 0, 0);
        }
        else {
          g.setColor(0, 255, 0);
        }
        drawText(g, new StringBuffer(gold),
          (short) (getWidth() - goldWidth - 5),
          (short) (getHeight() - (2 * fontHeight) - 1));
        g.setColor(255, 255, 255);
        drawText(g, new StringBuffer("<1"),
          (short) (getWidth() / 10),
          (short) (up + 18));
        drawText(g, new StringBuffer(mh),
          (short) ((getWidth() / 2) - (textWidth(mh) / 2)),
          (short) (up + 18));
        drawText(g, new StringBuffer("3>"),
          (short) ((getWidth() / 7) * 6),
          (short) (up + 18));
        drawText(g,
          new StringBuffer(midlet.getText(242)), (short) 4, (short) 0);
        // minimap
        left = (short) ((getWidth() - mapSize) / 2);
        // The minimap is centred horizontally and placed a quarter of the screen height above the
        // bottom, with one pixel per map tile.
        up = (short) (getHeight() - mapSize - (getHeight() / 4));
        g.drawImage(battlefield.baseLayer.buffer, left, up, 0);
        Block block;
        byte index = (byte) Math.max(battlefield.baseLayer.units.size(),
            battlefield.overlayLayer.units.size());

        while (--index >= 0) {
          for (byte side = 2; --side >= 0; ) {
            if (side == 1) {
              if (index < battlefield.baseLayer.units.size()) {
                block = (Block) battlefield.baseLayer.units.elementAt(index);
              }
              else {
                block = null;
              }
            }
            else {
              if (index < battlefield.overlayLayer.units.size()) {
                block = (Block) battlefield.overlayLayer.units.elementAt(
                  index);
              }
              else {
                block = null;
              }
            }
            // Units on the minimap are blue for the player and red for the opponent, and a
            // flashing player unit turns yellow while blinkOn is set. Only units for which isFree
            // is true are drawn.
            if (block != null && block.isFree()) {
              if (side == 1) {
                g.setColor(0, 0, 255);
              }
              else {
                g.setColor(255, 0, 0);
              }
              if (side == 1 && block.flashing && blinkOn) {
                g.setColor(255, 255, 0);
              }
              g.drawLine(block.tileX + left, block.tileY + up, block.tileX + left, block.tileY + up);
            }
          }
        }
        Unit unit;
        index = (byte) Math.max(battlefield.baseLayer.buildings.size(),
          battlefield.overlayLayer.buildings.size());
        while (--index >= 0) {
          for (byte side = 2; --side >= 0; ) {
            if (side == 1) {
              if (index < battlefield.baseLayer.buildings.size()) {
                unit = (Unit) battlefield.baseLayer.buildings.elementAt(index);
              }
              else {
                unit = null;
              }
            }
            else {
              if (index < battlefield.overlayLayer.buildings.size()) {
                unit = (Unit) battlefield.overlayLayer.buildings.elementAt(index);
              }
              else {
                unit = null;
              }
            }
            if (unit != null && unit.isOnOpenTerrain()) {
              if (side == 1) {
                g.setColor(50, 50, 255);
              }
              else {
                g.setColor(255, 50, 50);
              }
              if (side == 1 && unit.flashing && blinkOn) {
                g.setColor(255, 255, 50);
              }
              g.drawLine(unit.column + left, unit.row + up, unit.column + left, unit.row + up);
              // Tier 2 buildings add a pixel below; tier 4 buildings fill a 2 by 2 block.
              if (unit.unitType.tier == 2) {
                g.drawLine(unit.column + left, unit.row + up + 1, unit.column + left, unit.row + up + 1);
              }
              if (unit.unitType.tier == 4) {
                g.drawLine(unit.column + left, unit.row + up, unit.column + left, unit.row + up + 1);
                g.drawLine(unit.column + left + 1, unit.row + up, unit.column + left + 1, unit.row + up + 1);
              }
            }
          }
        }
        g.setColor(200, 200, 200);
        // Viewport outline. drawRect spans width + 1 pixels, so tileCols - 1 covers exactly
        // tileCols map tiles.
        g.drawRect((short) (battlefield.scrollX + left), (short) (battlefield.scrollY + up), tileCols - 1, tileRows - 1);
        g.setColor(255, 255, 255);
        g.drawRect(left - 1, up - 1, mapSize + 1, mapSize + 1);
      }
      // In every battle view the screen pixels left over after whole tiles are blacked out, so no
      // partial tiles show at the edges and the gold and alert texts below are drawn on black.
      short extra = (short) (getWidth() % tileSize);
      if (extra > 0) {
        g.setColor(0, 0, 0);
        g.fillRect(getWidth() - extra, 0, extra, getHeight());
      }
      extra = (short) (getHeight() % tileSize);
      if (extra > 0) {
        g.setColor(0, 0, 0);
        g.fillRect(0, getHeight() - extra, getWidth(), extra);
      }
      // blinkOn flips once blinkCounter passes 5, and the counter restarts, so after the first
      // flip it changes on every sixth paint.
      if (blinkOn && blinkCounter > 5) {
        blinkOn = false;
        blinkCounter = 0;
      }
      else if (!blinkOn && blinkCounter > 5) {
        blinkOn = true;
        blinkCounter = 0;
      }
      blinkCounter++;
      // Gold count with a shadow in the bottom-right corner.
      String mh = String.valueOf(battlefield.baseLayer.gold);
      int gp = textWidth(mh);
      g.setColor(100, 100, 100);
      drawText(g, new StringBuffer(mh), (short) (getWidth() - gp - 4),
        (short) (getHeight() - fontHeight));
      g.setColor(204, 204, 0);
      drawText(g, new StringBuffer(mh), (short) (getWidth() - gp - 5),
        (short) (getHeight() - fontHeight - 1));
      // Alert text chosen by alertCode, shown while the timer counted down in updateBattle is
      // positive.
      if (battlefield.baseLayer.alertTimer > 0) {
        g.setColor(255, 0, 0);
        drawText(g,
          new StringBuffer(midlet.getText(battlefield.baseLayer.alertCode)),
          (short) 5,
          (short) (getHeight() - fontHeight));
      }
    }

  }

  /**
   * Draws the buffer's characters in the small system font, two pixels right of x, with y as the
   * top (anchor 0 means top-left). It sets this font on g, replacing any font set before.
   */
  public void drawText(Graphics g, StringBuffer sb, short x, short y) {
    char[] chars = new char[sb.length()];
    sb.getChars(0, sb.length(), chars, 0);
    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawChars(chars, 0, sb.length(), x + 2, y, 0);
  }

  /**
   * Width of s in the same font that drawText uses, so callers can right-align or centre text; the
   * 2-pixel shift in drawText is not included.
   */
  public int textWidth(String s) {
    char[] chars = new char[s.length()];
    s.getChars(0, s.length(), chars, 0);
    return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).charsWidth(
      chars,
      0,
      s.length());
  }

  /**
   * Draws a staircase triangle of chunkSize horizontal lines. Each line runs from the current
   * start point to topRightX at the start's height; the start then moves one pixel right and one
   * pixel up when the first point is below the last, or down when it is above. Example: start (0,
   * 3), topRightX 3 and chunkSize 4 draw rows 3, 2, 1 and 0 from x 0, 1, 2 and 3 to x 3, a
   * triangle in the lower right. Any other point order draws nothing.
   */
  public void drawSlope(Graphics g, short topLeftX, short topLeftY,
                        short topRightX, short topRightY,
                        short bottomRightX, short bottomRightY) {
    if (topLeftX < bottomRightX && topLeftY > bottomRightY) {
      for (byte counter = 0; counter < battlefield.chunkSize; counter++) {
        g.drawLine(topLeftX, topLeftY, topRightX, topLeftY);
        topLeftX++;
        topLeftY--;
      }
      return;
    }
    if (topLeftX < bottomRightX && topLeftY < bottomRightY) {
      for (byte counter = 0; counter < battlefield.chunkSize; counter++) {
        g.drawLine(topLeftX, topLeftY, topRightX, topLeftY);
        topLeftX++;
        topLeftY++;
      }
      return;
    }
  }

  /**
   * Draws one frame of a sheet cut into 16 by 16 cells, numbered left to right and top to bottom.
   * It clips to the 16-pixel square at x, y and shifts the sheet so the cell lands there. Example:
   * a 128-pixel-wide sheet has 8 cells per row, so tile 19 is row 2, column 3, and the sheet is
   * drawn at x - 48, y - 32. The clip is then reset to the full screen, so any earlier clip on g
   * is lost.
   */
  public void drawTileFrame(Graphics g, int x, int y, Image bimg, int tile) {
    g.setClip(x, y, 16, 16);
    int width = bimg.getWidth(), r = tile * 16 / width;
    g.drawImage(bimg, x - ((tile * 16) % width) / 16 * 16, y - (r * 16),
      Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, getWidth(), getHeight());
  }

  /**
   * Draws a bar h rows tall, growing upwards from y. Each row is drawn full width in colorAll,
   * then up to the filled length in colorContent. The filled length is w * content / total, so
   * total must not be 0. Example: w 16, content 30 and total 120 fill 4 pixels. Lines include both
   * end points, so the bar is w + 1 pixels wide.
   */
  public void drawBar(Graphics g, short x, short y, short w, short h,
                      short content, short total, int colorAll, int colorContent) {
    short s2 = (short) ((w * content) / total);
    for (byte index = 0; index < h; index++) {
      g.setColor(colorAll);
      g.drawLine(x, y - index, x + w, y - index);
      g.setColor(colorContent);
      g.drawLine(x, y - index, x + s2, y - index);
    }
  }

  /**
   * Battle key handling for the mask from keyPressed. Most tests compare the whole mask for
   * equality, so a battle command is only recognised when exactly one key bit is set. A lone soft
   * key first rebuilds the menu; handleKey then always runs, and the rest runs only in state 2
   * with a battlefield. After a result, keys 0, star and pound stop the sound and leave for state
   * 10. Otherwise the meaning of a key depends on the battlefield's mode: 1 map, 2 info panel, 7
   * build menu.
   */
  public void processKeys(long keyCode) {
    if (keyCode == 16384L || keyCode == 32768L) {
      selectedCommand = 0;
      setMenu(owner.menuCommands);
      owner.resetMenu();
    }
    // A key pressed outside the battle, or the one that leaves for it, acts there only.
    boolean inBattle = owner.currentState == 2;
    handleKey(keyCode);
    if (!inBattle) {
      return;
    }
    if (battlefield != null && battlefield.loser != null &&
        (keyCode == 1L || keyCode == 1024L || keyCode == 2048L)) {
      stopSounds();
      owner.navigate(10);
      return;
    }
    if (battlefield != null) {
      short width = (short) getWidth();
      short height = (short) getHeight();
      if (battlefield.mode == 1) {
        // Placement mode: key 0 cancels back to the build menu. Key 5 places the chosen building
        // at the cursor's map tile when canPlace allows it, shows alert 224 for a refused type-1
        // building, and leaves placement mode either way.
        if (battlefield.cursorMode == 2) {
          if (keyCode == 1L) {
            battlefield.baseLayer.focus = null;
            battlefield.cursorMode = 1;
            battlefield.setMode((byte) 7);
            return;
          }
          if (keyCode == 32L) {
            byte column = (byte) (battlefield.scrollX + battlefield.cursorX);
            byte row = (byte) (battlefield.scrollY + battlefield.cursorY);
            if (battlefield.baseLayer.canPlace()) {
              battlefield.baseLayer.placeBuilding(column, row, battlefield.baseLayer.buildType);
            }
            else if (battlefield.baseLayer.buildType == 1) {
              battlefield.baseLayer.showAlert((short) 224);
            }
            battlefield.cursorMode = 1;
          }
        }
        // Map-view keys: star clears the selection and pound selects all afresh. Key 0 opens the
        // info panel when something is focused or selected, and the build menu otherwise. Key 1
        // focuses a building, 3 selects the next unit, 5 clicks the cursor tile, 7 selects all and
        // 9 sets a group lead at the cursor; keys 2, 4, 6 and 8 move the cursor.
        if (keyCode == 1024L) {
          battlefield.baseLayer.clearSelection();
          return;
        }
        if (keyCode == 2048L) {
          battlefield.baseLayer.clearSelection();
          battlefield.baseLayer.selectAll();
          return;
        }
        if (keyCode == 1L) {
          if (battlefield.baseLayer.focus != null) {
            battlefield.setMode((byte) 2);
            return;
          }
          if (!battlefield.baseLayer.getSelectedUnits().isEmpty()) {
            battlefield.setMode((byte) 2);
            return;
          }
          battlefield.setMode((byte) 7);
          return;
        }
        if (keyCode == 2L) {
          battlefield.baseLayer.focusBuilding(true);
          return;
        }
        // Up: the cursor moves within the screen first; at the top row the map scrolls instead.
        if (keyCode == 4L) {
          if (battlefield.cursorY > 0) {
            battlefield.cursorY--;
            return;
          }
          if (battlefield.scrollY > 0) {
            battlefield.scrollY--;
            return;
          }
        }
        else {
          if (keyCode == 8L) {
            battlefield.baseLayer.selectNextUnit(true);
            return;
          }
          if (keyCode == 16L) {
            if (battlefield.cursorX > 0) {
              battlefield.cursorX--;
              return;
            }
            if (battlefield.scrollX > 0) {
              battlefield.scrollX--;
              return;
            }
          }
          else {
            if (keyCode == 32L) {
              playSoundIfEnabled(99);
              battlefield.baseLayer.onTileClicked((byte) (battlefield.scrollX + battlefield.cursorX),
                (byte) (battlefield.scrollY + battlefield.cursorY));
              return;
            }
            // Right: cursorX may not reach the number of whole tiles on screen. At that edge the
            // map scrolls if it can, and the cursor steps back. Example: width 128 with 16-pixel
            // chunks gives 8 visible columns, so cursorX 8 becomes 7 and scrollX grows by one, up
            // to mapSize - 8.
            if (keyCode == 64L) {
              battlefield.cursorX++;
              int visible = width / battlefield.chunkSize;
              if (battlefield.cursorX * battlefield.chunkSize >= visible * battlefield.chunkSize) {
                if (battlefield.scrollX < battlefield.mapSize - visible) {
                  battlefield.scrollX++;
                }
                battlefield.cursorX--;
              }
              // In placement mode, the cursor is kept off the map's last column.
              if (battlefield.cursorMode == 2 && battlefield.cursorX + battlefield.scrollX == battlefield.mapSize - 1) {
                battlefield.cursorX--;
                return;
              }
            }
            else {
              if (keyCode == 128L) {
                battlefield.baseLayer.selectAll();
                return;
              }
              // Down works like right, using rows and the screen height.
              if (keyCode == 256L) {
                battlefield.cursorY++;
                int visible = height / battlefield.chunkSize;
                if (battlefield.cursorY * battlefield.chunkSize >= visible * battlefield.chunkSize) {
                  if (battlefield.scrollY < battlefield.mapSize - visible) {
                    battlefield.scrollY++;
                  }
                  battlefield.cursorY--;
                  return;
                }
              }
              else if (keyCode == 512L) {
                battlefield.baseLayer.setGroupLead((byte) (battlefield.scrollX + battlefield.cursorX),
                  (byte) (battlefield.scrollY + battlefield.cursorY));
                return;
              }
            }
          }
        }
      }
      else if (battlefield.mode == 2) {
        // Info-panel keys: 0 opens the build menu and star opens the map. With units selected,
        // pound shows unit help (mode 5 for one unit, 6 for several), and keys 1 and 3 cycle the
        // stance of all of them. With a focused building, pound shows its help (mode 4), and keys
        // 1 to 5 run the actions listed in its panel.
        if (keyCode == 1L) {
          battlefield.setMode((byte) 7);
        }
        else if (keyCode == 1024L) {
          battlefield.setMode((byte) 1);
        }
        else if (!battlefield.baseLayer.getSelectedUnits().isEmpty()) {
          if (keyCode == 2048L) {
            if (battlefield.baseLayer.getSelectedUnits().size() == 1) {
              battlefield.setMode((byte) 5);
            }
            else {
              battlefield.setMode((byte) 6);
            }
          }
          byte stance = ((Block) battlefield.baseLayer.getSelectedUnits().elementAt(0)).stance;
          if (keyCode == 2L) {
            // Stance wraps within 0 to 2. Example: stance 2 with key 1 becomes 3 and wraps to 0.
            stance++;
          }
          else if (keyCode == 8L) {
            stance--;
          }
          if (stance < 0) {
            stance = 2;
          }
          else if (stance > 2) {
            stance = 0;
          }
          if (keyCode == 2L || keyCode == 8L) {
            byte index = (byte) battlefield.baseLayer.getSelectedUnits().size();
            while (--index >= 0) {
              ((Block) battlefield.baseLayer.getSelectedUnits().elementAt(index)).stance = stance;
            }
          }
        }
        Unit focus;
        if ((focus = battlefield.baseLayer.focus) != null) {
          UnitType type = focus.unitType;
          if (keyCode == 2048L) {
            battlefield.setMode((byte) 4);
            return;
          }
          // Key 1 starts the building's own task, numbered per type: type 0 runs task 0, type 4
          // task 1, type 3 task 2 and type 5 task 3.
          if (keyCode == 2L) {
            if (type.type == 0) {
              focus.startTask((byte) 0);
              return;
            }
            if (type.type == 3) {
              focus.startTask((byte) 2);
              return;
            }
            if (type.type == 4) {
              focus.startTask((byte) 1);
              return;
            }
            if (type.type == 5) {
              focus.startTask((byte) 3);
              return;
            }
          }
          else if (keyCode == 4L) {
            // Key 2 starts the defence job where the type has one. For type 5 it starts the
            // offence job, matching the [2] line of that type's panel.
            if (type.type == 0 && focus.findJob(battlefield.baseLayer.firstSide, (byte) 0) != null) {
              focus.startJob(focus.findJob(battlefield.baseLayer.firstSide, (byte) 0));
              return;
            }
            if (type.type == 3 && focus.findJob(battlefield.baseLayer.thirdSide, (byte) 0) != null) {
              focus.startJob(focus.findJob(battlefield.baseLayer.thirdSide, (byte) 0));
              return;
            }
            if (type.type == 4 && focus.findJob(battlefield.baseLayer.secondSide, (byte) 0) != null) {
              focus.startJob(focus.findJob(battlefield.baseLayer.secondSide, (byte) 0));
              return;
            }
            if (type.type == 5 && focus.findJob(battlefield.baseLayer.fourthSide, (byte) 1) != null) {
              focus.startJob(focus.findJob(battlefield.baseLayer.fourthSide, (byte) 1));
              return;
            }
          }
          else if (keyCode == 8L) {
            if (type.type == 0 && focus.findJob(battlefield.baseLayer.firstSide, (byte) 1) != null) {
              battlefield.baseLayer.focus.startJob(
                battlefield.baseLayer.focus.findJob(battlefield.baseLayer.firstSide, (byte) 1));
              return;
            }
            if (type.type == 3 && focus.findJob(battlefield.baseLayer.thirdSide, (byte) 1) != null) {
              focus.startJob(focus.findJob(battlefield.baseLayer.thirdSide, (byte) 1));
              return;
            }
            if (type.type == 4 && focus.findJob(battlefield.baseLayer.secondSide, (byte) 1) != null) {
              focus.startJob(focus.findJob(battlefield.baseLayer.secondSide, (byte) 1));
              return;
            }
          }
          else {
            if (keyCode == 16L) {
              if (!focus.repairing) {
                focus.startRepairing();
                return;
              }
              focus.stopRepairing();
              return;
            }
            if (keyCode == 32L) {
              focus.releaseNext();
              return;
            }
            if (keyCode != 64L && keyCode == 128L) {
              return;
            }
          }
        }
      }
      else if (battlefield.mode == 7) {
        // Build-menu keys: star and 0 go back to the map, and pound shows help (mode 3). Keys 1
        // and 3 cycle buildTool through 1 to 6, and key 5 takes the tool into placement mode. Keys
        // 2, 4, 6 and 8 jump the view by three quarters of tileRows tiles, clamped to the map.
        if (keyCode == 1024L) {
          battlefield.setMode((byte) 1);
          return;
        }
        if (keyCode == 2048L) {
          battlefield.setMode((byte) 3);
          return;
        }
        if (keyCode == 1L) {
          battlefield.setMode((byte) 1);
          return;
        }
        if (keyCode == 2L) {
          buildTool--;
          if (buildTool < 1) {
            buildTool = 6;
            return;
          }
        }
        else if (keyCode == 4L) {
          if (battlefield.scrollY > 0) {
            // Example: tileRows 8 jumps 8 / 4 * 3 = 6 tiles, and a result below 0 is set back to
            // 0. Left and right use the same tileRows step.
            battlefield.scrollY -= tileRows / 4 * 3;
          }
          if (battlefield.scrollY < 0) {
            battlefield.scrollY = 0;
            return;
          }
        }
        else if (keyCode == 8L) {
          buildTool++;
          if (buildTool > 6) {
            buildTool = 1;
            return;
          }
        }
        else if (keyCode == 16L) {
          if (battlefield.scrollX > 0) {
            battlefield.scrollX -= tileRows / 4 * 3;
          }
          if (battlefield.scrollX < 0) {
            battlefield.scrollX = 0;
            return;
          }
        }
        else if (keyCode == 32L) {
          battlefield.baseLayer.buildType = buildTool;
          battlefield.setMode((byte) 1);
          battlefield.cursorMode = 2;
          battlefield.baseLayer.clearSelection();
          // A placement starting on the map's last column moves the cursor one column left.
          if (battlefield.cursorX + battlefield.scrollX == battlefield.mapSize - 1) {
            battlefield.cursorX--;
            return;
          }
        }
        else if (keyCode == 64L) {
          if (battlefield.scrollX + battlefield.viewCols < battlefield.mapSize) {
            battlefield.scrollX += tileRows / 4 * 3;
          }
          if (battlefield.scrollX + battlefield.viewCols >= battlefield.mapSize) {
            // Clamped so the view's right edge stays at the map's edge.
            battlefield.scrollX = (byte) (battlefield.mapSize - battlefield.viewCols);
            return;
          }
        }
        else if (keyCode == 256L) {
          if (battlefield.scrollY + battlefield.viewRows < battlefield.mapSize) {
            battlefield.scrollY += tileRows / 4 * 3;
          }
          if (battlefield.scrollY + battlefield.viewRows >= battlefield.mapSize) {
            battlefield.scrollY = (byte) (battlefield.mapSize - battlefield.viewRows);
          }
        }
      }
    }
  }
}
