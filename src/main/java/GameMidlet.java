/*
 * Runs a menu-driven game on a phone. It loads localized strings, keeps XOR-scrambled records in
 * the record store (profile, progress, settings, trial stamps and a ten-slot best-times table) and
 * serves images and a lookup table packed into one resource file. startApp counts extra menu
 * entries and calls showMainMenu, which goes through loadConfig and loadResources to load texts,
 * save data and the packed file before creating the canvas, checking startup conditions and
 * building every Command. commandAction and handleMenuCommand turn commands into state numbers for
 * navigate, which either shows a form or text box itself or passes the state to showScreen to
 * drive the canvas. Texts must be loaded before any Command is built, since every label comes from
 * getText, and the static resource fields must be set by initResources before loadResourceData or
 * loadImage can find anything.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet implements CommandListener {

	/**
	 * Compared with the first string of the profile record on load; when null it is written as an
	 * empty string.
	 */
	public String ownerId = null;
	public String aboutText = "\n(c) 2003\nSample Studio\n\nwww.sample-studio.example\n\nVersion: ";
	
	/**
	 * Record store names used by index: 0 holds the profile, 1 the progress and 2 the settings, as
	 * read in loadSaveData and written by the save methods.
	 */
	private final String[] recordNames = { "RSF6", "RSHS7", "RSAD8" };
	/**
	 * Ten bytes kept in the profile record; zeroed when loadSaveData decides to reset the saved
	 * data.
	 */
	public byte[] deviceKey = new byte[10];
	

	public Display display; 
	   
	public boolean soundEnabled = true;
	public boolean vibrationEnabled = true;
	public boolean hintsEnabled = true;

	/**
	 * Set by each writeRecord call to reflect only the latest write; showStartupMessage reports it
	 * using text 26.
	 */
	boolean saveFailed = false;
	/**
	 * Consumed by the first xorBytes call, which turns it into xorKey and then nulls it so the
	 * conversion happens only once.
	 */
	private String xorKeySource = "Afgh6Sg";
	public Command exitCommand;
	Hashtable settings = new Hashtable();
	/**
	 * Indexed by string id rather than by position, so it can have gaps (null entries); an empty
	 * array tells getText that nothing is loaded yet.
	 */
	public String[] texts = new String[0];
	/**
	 * Four bytes per entry, as read by findLevelEntry; filled by loadLevelTable.
	 */
	byte[] lookupTable;
	byte[] xorKey;
	/**
	 * Static resource state shared by the resource methods: owner and name locate the packed file,
	 * while resourceSize and resourceParam hold results of the most recent lookup.
	 */
	static Object resourceOwner;
	static String resourceName;
	static int resourceSize;
	static int resourceParam;
	/**
	 * The packed file without its leading 4-byte length, so the array starts at the entry-count
	 * byte.
	 */
	static byte[] preloadedData;
	/**
	 * Used together with resourceStore: three bytes per entry (resource id, param, record id).
	 */
	static byte[] resourceIndex;
	static RecordStore resourceStore;

	static {
		System.gc();
	}

	/**
	 * When true, initResources reads the whole packed file into preloadedData, so later lookups do
	 * not reopen the file.
	 */
	static boolean usePreload = true; 
	static long startTime = System.currentTimeMillis(); 

	public String playerName;

	public int maxEntries = 5;
	public int entryCount;
	/**
	 * Holds the clock time in milliseconds after resetLevelState, but is saved in whole seconds
	 * and rebuilt on load.
	 */
	public long elapsedTime;
	public String[] entryNames;
	public int[] entryScores;
	public int score;
	public int difficulty;
	int deviceCheck;
	public boolean autoSaveEnabled = true;



	/**
	 * Returns a constant true, so showStartupMessage moves straight on to the trial check.
	 */
	public final boolean isLicensed() {
		return true;
	}

	/**
	 * Returns false, so initNameBox does not add acceptNameCommand.
	 */
	public boolean supportsExtraCommand() {
		return false;
	}

	public void onOtherCommand(Command c, Displayable d) {
	}

	/**
	 * A null result makes showStartupMessage build the message from texts 16 and 17.
	 */
	public String getLicenseError() {
		return null;
	}
	
	/**
	 * Stream layout: an int language count, then for each language a UTF tag and an int absolute
	 * offset of its block; each block holds an int string count, an int highest id, then pairs of
	 * int id and UTF string. The first tag that prefixes the device locale wins; if none does, the
	 * last entry is used. Any read error stops loading and keeps the strings read so far. The
	 * stream is closed in every case.
	 */
	public void loadTexts(DataInputStream reader) {
	    try {
	      int len,count,i;
	      String language,str;
	      language = System.getProperty("microedition.locale");
	      if (language == null) {
	        language = "";
	      }
	      count = reader.readInt();
	      i = 0;
	      // Bytes consumed so far, starting with the 4-byte count; each entry adds its int, the
	      // 2-byte UTF length prefix and the tag, counting each tag character as one byte.
	      int s = 4;
	      // Walk the language table until the entry matching the locale (or the last one)
	      while (true) {
	        str = reader.readUTF();
	        len = reader.readInt();
	        s += 4 + str.length() + 2;
	        if (++i >= count || language.startsWith(str)) {
	          break;
	        }
	      }
	      // Skipping the stored offset minus the bytes already read reaches the chosen block. For
	      // example, with tags "en" and "de" and locale "de-DE", s becomes 12 and then 20, so the
	      // skip is len - 20.
	      reader.skip(len - s);
	      count = reader.readInt();
	      // Grows the array to highest id + 1 and keeps strings already loaded, so a second
	      // language block can overlay ids on top of earlier ones.
	      if ((len = reader.readInt()) > texts.length - 1) {
	        String[] temp = texts;
	        texts = new String[len + 1];
	        System.arraycopy(temp, 0, texts, 0, temp.length);
	      }
	      for (i = 0; i < count; i++) {
	        len = reader.readInt();
	        str = reader.readUTF();
	        texts[len] = str;
	      }
	    } catch (Exception e) {
	    }
	    try {
	      reader.close();
	    } catch (Exception e) {
	    }
	  }
	
	/**
	 * Loads the strings on the first call only. Returns null for an id with no string, which
	 * callers such as isTrialValid rely on. An id beyond the array throws.
	 */
	public String getText(int id) {
	    if (texts.length == 0) {
	      loadTexts(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
	    }
	    return texts[id];
	  }
	
	public void loadLevelTable(int urlNum) {
	    lookupTable = loadResourceData(urlNum);
	  }

	  /**
	   * Each entry holds an unsigned big-endian 16-bit key and a signed 16-bit value. For example,
	   * bytes 0x13 0x91 0xFF 0xFE give key 5009 and value -2. The scan returns the first match, or
	   * -1 when the key is absent, so a stored -1 cannot be told apart from a missing key.
	   * loadLevelTable must run first.
	   */
	  public int findLevelEntry(int x) {
	    for (int i = 0; i < lookupTable.length; i += 4) {
	      if ((x == (((lookupTable[i] & 0xFF) << 8) + (lookupTable[i + 1] & 0xFF)))) {
	        return (short) (((lookupTable[i + 2] & 0xFF) << 8) + (lookupTable[i + 3] & 0xFF));
	      }
	    }
	    return -1;
	  }
	  

	 /**
	  * Texts come first because loadSaveData builds labelled commands through initNameBox. Save
	  * data is read only while entryNames is still null, so a repeat call does not overwrite
	  * progress held in memory.
	  */
	 public void loadResources() {
		    loadTexts(new DataInputStream(getClass().getResourceAsStream("/sr.ini")));
		    if (entryNames == null) {
		      loadSaveData();
		    }
		    initResources(this, "/res.raw");
		  }

		  /**
		   * A null value removes the key. With writeNow set, the whole settings table is rewritten
		   * as one record.
		   */
		  public void putSetting(String key, String value, boolean writeNow) {
		    if (value == null) {
		      settings.remove(key);
		    } else {
		      settings.put(key, value);
		    }
		    if (writeNow) {
		      saveSettings();
		    }
		  }

		  public String getSetting(String key) {
		    return (String) settings.get(key);
		  }
	   
	 /**
	  * Opens without creating, reads only the newest record (next id minus one) and unscrambles it
	  * before wrapping it in a stream. Returns null when the store is missing or empty, or on any
	  * error.
	  */
	 public DataInputStream readRecordStream(String recordName) {
		    try {
		      RecordStore store = RecordStore.openRecordStore(recordName, false);
		      if (store.getNumRecords() <= 0) {
		        store.closeRecordStore();
		        return null;
		      }
		      byte[] record = store.getRecord(store.getNextRecordID() - 1);
		      store.closeRecordStore();
		      xorBytes(record);
		      return new DataInputStream(new ByteArrayInputStream(record));
		    } catch (Exception e) {
		    }
		    return null;
		  }
	 
	 /**
	  * Reads the three records in order, each in its own try, so a damaged record leaves the
	  * others loaded. The saved data is reset and rewritten when the profile record is missing,
	  * belongs to a different non-empty owner id, or holds a device id that differs from the one
	  * the device reports now.
	  */
	 public void loadSaveData() {
		    DataInputStream reader;
		    boolean resetData = true;
		    RecordStore stor = null;
		    String str;

		    // Runs first because it allocates entryNames and entryScores with maxEntries slots for
		    // the progress record to fill; a stored count above that throws and stops that record
		    // part way.
		    initNameBox();

		    try {
		      if ((reader = readRecordStream(recordNames[0])) != null) {
		        str = reader.readUTF();
		        // A mismatched owner ends the profile read with resetData still true.
		        if (str.length() > 0 && !str.equals(ownerId)) {
		          throw new IOException();
		        }
		        String savedId = reader.readUTF();
		        // When the device reports no identifier, the stored one is not checked and the
		        // data is kept.
		        str = System.getProperty("com.siemens.IMEI");

		        if (str == null) {
		          resetData = false;
		        } else if (savedId.equals(str)) {
		          resetData = false;
		        }
		        reader.readFully(deviceKey);

		        deviceCheck = reader.readInt();
		      }
		    } catch (Exception ioe) {
		    }

		    try {
		      if ((reader = readRecordStream(recordNames[1])) != null) {
		        // Elapsed time is stored in whole seconds and rebuilt in milliseconds, multiplied
		        // as a long since it holds a clock time.
		        elapsedTime = reader.readInt() * 1000L;
		        entryCount = reader.readInt();
		        difficulty = reader.readInt();
		        score = reader.readInt();
		        for (int i = 0; i < entryCount; i++) {
		          entryNames[i] = reader.readUTF();
		          entryScores[i] = reader.readInt();
		        }
		        autoSaveEnabled = reader.readBoolean();
		        playerName = reader.readUTF();
		      }
		    } catch (Exception ioe) {
		    }

		    try {
		      if ((reader = readRecordStream(recordNames[2])) != null) {
		        int count = reader.readInt();
		        for (int i = 0; i < count; i++) {
		          settings.put(reader.readUTF(), reader.readUTF());
		        }
		      }
		    } catch (Exception ioe) {
		    }

		    // Progress and settings read above are replaced here by a fresh level state, and the
		    // profile and progress records are rewritten with a zeroed key.
		    if (resetData) {
		      try {
		        stor.closeRecordStore();
		      } catch (Exception e) {
		      }
		      resetLevelState();
		      for (int i = 0; i < deviceKey.length; i++) {
		        deviceKey[i] = 0;
		      }
		      saveProfile();
		      saveProgress();
		    }
		  }
	 
	 /**
	  * Scrambles the caller's array in place before storing it, so the buffer must not be reused
	  * as plain data afterwards. The first write adds a record; later writes overwrite the newest
	  * record, so each store keeps one live record.
	  */
	 public void writeRecord(String recordName, byte[] buffer) {
		    RecordStore store = null;
		    try {
		      xorBytes(buffer);
		      store = RecordStore.openRecordStore(recordName, true);
		      if (store.getNumRecords() == 0) {
		        store.addRecord(buffer, 0, buffer.length);
		      } else {
		        store.setRecord(store.getNextRecordID() - 1, buffer, 0, buffer.length);
		      }
		      store.closeRecordStore();
		      saveFailed = false;
		    } catch (Exception e) {
		      saveFailed = true;
		      try {
		        if (store != null) {
		          store.closeRecordStore();
		        }
		      } catch (RecordStoreException e2) {
		      }
		    }
		  }
	   
	 /**
	  * The field order must match the profile read in loadSaveData: owner id, device id, the ten
	  * key bytes, then deviceCheck. Absent strings are written as "".
	  */
	 public void saveProfile() {
		    try {
		      ByteArrayOutputStream b;
		      DataOutputStream d;
		      String str;
		      (d = new DataOutputStream(b = new ByteArrayOutputStream())).writeUTF(ownerId != null ? ownerId : "");
		      str = System.getProperty("com.siemens.IMEI");
		      d.writeUTF(str != null ? str : "");
		      d.write(deviceKey);
		      d.writeInt(deviceCheck);
		      writeRecord(recordNames[0], b.toByteArray());
		    } catch (Exception e) {
		    }
		  }

		  /**
		   * Writes the fields in the same order that loadSaveData reads them; the time is stored
		   * as whole seconds in an int.
		   */
		  public void saveProgress() {
		    try {
		      ByteArrayOutputStream b;
		      DataOutputStream d;
		      (d = new DataOutputStream(b = new ByteArrayOutputStream())).writeInt((int) (elapsedTime / 1000L));
		      d.writeInt(entryCount);
		      d.writeInt(difficulty);
		      d.writeInt(score);
		      for (int i = 0; i < entryCount; i++) {
		        d.writeUTF(entryNames[i]);
		        d.writeInt(entryScores[i]);
		      }
		      d.writeBoolean(autoSaveEnabled);
		      d.writeUTF(playerName != null ? playerName : "");
		      writeRecord(recordNames[1], b.toByteArray());
		    } catch (Exception e) {
		    }
		  }

		  /**
		   * Writes an int count, then key/value pairs. The pairs line up only because keys() and
		   * elements() walk the same unmodified table in the same order.
		   */
		  public void saveSettings() {
		    try {
		      ByteArrayOutputStream b;
		      DataOutputStream d;
		      (d = new DataOutputStream(b = new ByteArrayOutputStream())).writeInt(settings.size());
		      if (!settings.isEmpty()) {
		        for (Enumeration keys = settings.keys(), values = settings.elements(); keys.hasMoreElements();) {
		          d.writeUTF((String) keys.nextElement());
		          d.writeUTF((String) values.nextElement());
		        }
		      }
		      writeRecord(recordNames[2], b.toByteArray());
		    } catch (Exception e) {
		    }
		  }

		  // Scrambles or restores record data in place; applying it twice gives the original
		  private final void xorBytes(byte[] buffer) {
		    // Keyed by position as well, since the index is mixed in (truncated to its low byte,
		    // so 300 adds 0x2C). A buffer must therefore be processed whole from index 0; part of
		    // a record cannot be unscrambled alone.
		    if (xorKeySource != null) {
		      xorKey = xorKeySource.getBytes();
		      xorKeySource = null;
		    }
		    for (int i = 0; i < buffer.length; i++) {
		      buffer[i] ^= xorKey[i % xorKey.length] ^ i;
		    }
		  }

		  /**
		   * Text 98 holds the trial length in days, and a missing text means there is no trial.
		   * The "TS" record keeps the last clock stamp and the running total of forward clock
		   * movement. For 7 days the limit is 604,800,000 ms. A text that is not a number throws
		   * out of the method.
		   */
		  public boolean isTrialValid() {
		    String trialPeriod = getText(98);
		    if (trialPeriod == null) {
		      return true;
		    }
		    int days = Integer.parseInt(trialPeriod);
		    long stampNow,stampPrev,stampTotal, stampDiff;
		    stampNow = stampPrev = System.currentTimeMillis();
		    stampTotal = 0;
		    try {
		      DataInputStream reader;
		      if ((reader = readRecordStream("TS")) != null) {
		        stampPrev = reader.readLong();
		        stampTotal = reader.readLong();
		      }
		    } catch (Exception e) {
		      stampPrev = stampNow;
		    }
		    // Only forward movement adds to the total; a clock that went back adds nothing.
		    if ((stampDiff = Math.max(0, stampNow - stampPrev)) > 0) {
		      stampTotal += stampDiff;
		    }
		    ByteArrayOutputStream b = new ByteArrayOutputStream();
		    try {
		      DataOutputStream d;
		      (d = new DataOutputStream(b)).writeLong(stampNow);
		      d.writeLong(stampTotal);
		    } catch (Exception e) {
		    }
		    // The current time and the running total are stored before the check.
		    writeRecord("TS", b.toByteArray());
		    // A clock earlier than the stored stamp fails the trial, and so does a running total
		    // past the trial length.
		    if (stampNow < stampPrev) {
		      return false;
		    } else if (stampTotal > 1000L * 60 * 60 * 24 * days) {
		      return false;
		    }
		    return true;
		  }

		  /**
		   * Checks in order: licence, trial, last save failure, and reports only the first that
		   * applies. Sets the display field that the rest of the class uses. Returns false on
		   * error, and showMainMenu then builds no menu.
		   */
		  public boolean showStartupMessage(Canvas canvas) {
		    display = Display.getDisplay(this);
		    String errorMessage = null;
		    if (!isLicensed()) {
		      if ((errorMessage = getLicenseError()) == null) {
		        errorMessage = getText(16) + " " + getText(17);
		      }
		    } else if (!isTrialValid()) {
		      errorMessage = getText(99);
		    } else if (saveFailed) {
		      errorMessage = getText(26);
		    }
		    // Created whether or not there is an error; handleNameBoxCommand compares against it.
		    exitCommand = new Command(getText(9), Command.CANCEL, 10);
		    if (errorMessage != null) {
		      Form f;
		      // When a Form is already showing, no second error form is stacked on top of it.
		      if (!(Display.getDisplay(this).getCurrent() instanceof Form)) {
		        (f = new Form(getText(14))).append(errorMessage);
		        f.setCommandListener(this);
		        f.addCommand(exitCommand);
		        Display.getDisplay(this).setCurrent(f);
		      }
		      return false;
		    } else {
		      return true;
		    }
		  }


		  /**
		   * The file starts with an int length followed by that many bytes. Any Throwable,
		   * including running out of memory, gives null.
		   */
		  public static byte[] readResourceBytes(Object p, String fName) {
		    try {
		      DataInputStream r;
		      int len = (r = new DataInputStream(p.getClass().getResourceAsStream(fName))).readInt();

		      // Frees memory before allocating what may be a large array.
		      System.gc();

		      byte[] arr = new byte[len];
		      r.readFully(arr);
		      r.close();
		      return arr;
		    } catch (Throwable ioe) {
		    }
		    return null;
		  }

		  /**
		   * Releases the previous source first, so at most one packed file is held.
		   */
		  public static void initResources(Object p, String fName) {
		    releaseResources();
		    resourceOwner = p;
		    resourceName = fName;
		    if (usePreload) {
		      preloadedData = readResourceBytes(resourceName, resourceName);
		    }
		  }

		  public static void releaseResources() {
		    preloadedData = null;
		    resourceIndex = null;
		    if (resourceStore != null) {
		      try {
		        resourceStore.closeRecordStore();
		      } catch (Exception e) {
		      }
		    }
		    System.gc();
		  }

		  /**
		   * Sources in priority order: the preloaded array, then the record store index, then the
		   * file read afresh, skipping its 4-byte length. After the length come one count byte n,
		   * n entries of 10 bytes, then the data, with offsets counted from the start of the data.
		   * The returned stream is positioned at the resource's data, and resourceSize and
		   * resourceParam are set.
		   */
		  public static InputStream openResourceStream(int resNum) {
		    try {
		      DataInputStream r;
		      int imgCnt;
		      if (preloadedData != null) {
		        r = new DataInputStream(new ByteArrayInputStream(preloadedData));
		      } else if (resourceStore != null) {
		        int i;
		        for (i = 0; (resourceIndex[i] & 0xff) != resNum && i < resourceIndex.length; i += 3)
		          ;
		        if (i >= resourceIndex.length) {
		          return null;
		        }
		        resourceParam = resourceIndex[i + 1] & 0xFF;
		        // Returns the whole record as the resource and leaves resourceSize unchanged.
		        return new DataInputStream(new ByteArrayInputStream(resourceStore.getRecord(resourceIndex[i + 2] & 0xFF)));
		      } else {
		        (r = new DataInputStream(resourceOwner.getClass().getResourceAsStream(resourceName)))
		            .skip(4);
		      }
		      imgCnt = r.read() & 0xFF;
		      // Each index entry: id, param, data offset and data size (10 bytes)
		      for (int i = 0;;) {
		        int resID = r.readByte() & 0xFF;
		        int param = r.readByte() & 0xFF;
		        int offset = r.readInt();
		        int size = r.readInt();

		        if (++i >= imgCnt || resNum == resID) {
		          if (resNum != resID) {
		            return null;
		          }
		          // Skips the entries not yet read and then the offset. For example, with n = 3
		          // and a match at the second entry with offset 500, the skip is 500 + 10.
		          r.skip(offset + (imgCnt - i) * 10);

		          resourceSize = size;
		          resourceParam = param;

		          return r;
		        }
		      }
		    } catch (Exception e) {
		    }
		    return null;
		  }

		  /**
		   * Returns the bytes of one packed resource, or null when the id is not found or on any
		   * error. Checks the record store before the preloaded array, unlike openResourceStream.
		   */
		  public static byte[] loadResourceData(int resNum) {
		    try {
		      if (resourceStore != null) {
		        int i;
		        for (i = 0; (resourceIndex[i] & 0xff) != resNum && i < resourceIndex.length; i += 3)
		          ;
		        if (i >= resourceIndex.length) {
		          return null;
		        }
		        resourceParam = resourceIndex[i + 1] & 0xFF;
		        return resourceStore.getRecord(resourceIndex[i + 2] & 0xFF);
		      } else if (preloadedData != null) {
		        int imgCnt, pos, offset, size, resID, param, i;
		        imgCnt = preloadedData[0] & 0xFF;
		        // Reads the same 10-byte entries as openResourceStream, decoding big-endian ints
		        // by hand. The loop stops on a match or after the last entry.
		        for (i = 0, pos = 1;;) {
		          resID = preloadedData[pos] & 0xFF;
		          param = preloadedData[pos + 1] & 0xFF;
		          offset = ((preloadedData[pos + 2] & 0xFF) << 24)
		          		| ((preloadedData[pos + 3] & 0xFF) << 16) 
		          		| ((preloadedData[pos + 4] & 0xFF) << 8)
		          		| (preloadedData[pos + 5] & 0xFF);
		          size = ((preloadedData[pos + 6] & 0xFF) << 24) 
		          		| ((preloadedData[pos + 7] & 0xFF) << 16) 
		          		| ((preloadedData[pos + 8] & 0xFF) << 8) 
		          		| (preloadedData[pos + 9] & 0xFF);
		          i++;
		          pos += 10;
		          if (i >= imgCnt || resNum == resID) {
		            break;
		          }
		        }
		        if (resNum != resID) {
		          return null;
		        }
		        resourceParam = param;
		        byte[] data = new byte[size];
		        // The data starts at 1 + n*10, which is pos + (n - i)*10. For example, with n = 4,
		        // a match at i = 2 and offset 100: 21 + 20 + 100 = 141.
		        System.arraycopy(preloadedData, pos + (imgCnt - i) * 10 + offset, data, 0, size);
		        return data;
		      } else {
		        // A null stream or an unset size throws here, and the catch turns that into null.
		        DataInputStream in = (DataInputStream) openResourceStream(resNum);
		        byte[] data = new byte[resourceSize];
		        in.readFully(data);
		        in.close();
		        return data;
		      }
		    } catch (Exception e) {
		    }
		    return null;
		  }

		  private TextBox nameBox;
		  public Command acceptNameCommand;
		  public Command startGameCommand;
		  public Command backCommand;
		  private int nextState;

		  /**
		   * Starts playerName empty, builds a text box limited to 12 characters with this MIDlet
		   * as listener, then resets the level state.
		   */
		  public void initNameBox() {
		    playerName = "";
		    nameBox = new TextBox(getText(18), playerName, 12, 0);
		    if (supportsExtraCommand()) {
		      acceptNameCommand = new Command(getText(20), Command.OK, 0);
		      nameBox.addCommand(acceptNameCommand);
		    }
		    startGameCommand = new Command(getText(21), Command.OK, 0);
		    backCommand = new Command(getText(22), Command.BACK, 0);
		    nameBox.addCommand(startGameCommand);
		    nameBox.addCommand(backCommand);
		    nameBox.setCommandListener(this);
		    resetLevelState();
		  }

		  /**
		   * Sizes both arrays from maxEntries and sets elapsedTime to the current clock time in
		   * milliseconds.
		   */
		  public void resetLevelState() {
		    entryNames = new String[maxEntries];
		    entryScores = new int[maxEntries];
		    entryCount = 0;
		    elapsedTime = System.currentTimeMillis();
		  }

		  /**
		   * Reached for every command that handleMenuCommand passes on, after that method's own
		   * handling.
		   */
		  public void handleNameBoxCommand(Command c, Displayable d) {
		    if (c == acceptNameCommand || c == startGameCommand) {
		      playerName = trimName(nameBox.getString());
		      // Names shorter than 3 characters show alert text 23 and leave nextState unchanged.
		      if (playerName.length() < 3) {
		        display.setCurrent(new Alert("Info", getText(23), null, null));
		        return;
		      }
		      if (c == startGameCommand) {
		        nextState = 2;
		      } else {
		        nextState = 1;
		      }
		    } else if (c == backCommand) {
		      nextState = 3;
		    } else if (c == exitCommand) {
		      try {
		        destroyApp(true);
		        this.notifyDestroyed();
		      } catch (Exception e) {
		      }
		    } else {
		      // The hook is empty here, so any other command has no effect in this method.
		      onOtherCommand(c, d);
		    }
		  }

		  /**
		   * Cuts input to 12 characters, the same limit as the name box.
		   */
		  public String trimName(String name) {
		    if (name.length() > 12) {
		      String tmp = name.substring(0, 12);
		      return tmp;
		    }
		    return name;
		  }

		  /**
		   * Prefers a packed resource. Otherwise it loads a PNG named by the id in uppercase hex,
		   * for example 26 gives "/_1A.png". Returns null when neither exists.
		   */
		  public Image loadImage(int resNum) {
		    byte[] data;
		    if ((data = loadResourceData(resNum)) != null) {
		      return Image.createImage(data, 0, data.length);
		    } else {
		      Image img;
		      try {
		        img = Image.createImage("/_" + Integer.toHexString(resNum).toUpperCase() + ".png");
		      } catch (Exception e) {
		        return null;
		      }
		      return img;
		    }
		  }
		 
	   
	 public int previousState;
	  
	    /**
	     * Loads all resources, then the lookup table stored as resource 0xff. The "cfg" setting
	     * holds three '1'/'0' characters for sound, vibration and hints, and defaults to all on. A
	     * stored value shorter than three characters throws.
	     */
	    public void loadConfig() {
	        
	        loadResources();
		
		loadLevelTable(0xff);

		String key = getSetting("cfg");
		if (key == null)
			key = "111";
		setOptions(key.charAt(0) == 0x31, 
		           key.charAt(1) == 0x31, 
		           key.charAt(2) == 0x31);
	  }

	  /**
	   * Writes the settings record at once, because putSetting is passed true.
	   */
	  public void saveConfig(boolean writeNow) {
	    putSetting("cfg", new StringBuffer().append(soundEnabled ? "1" : "0").append(
	        vibrationEnabled ? "1" : "0").append(hintsEnabled ? "1" : "0")
	        .toString(), true);
	  }

	  public void setOptions(boolean soundOn, boolean vibeOn, boolean infoOn) {
	    soundEnabled = soundOn;
	    vibrationEnabled = vibeOn;
	    hintsEnabled = infoOn;
	  }

	  public BattleCanvas getGameScreen() {
	    return menuScreen;
	  }
	  
	  /**
	   * createGameScreen assigns this field and showMainMenu stores the same object in menuScreen,
	   * so both names refer to one canvas.
	   */
	  BattleCanvas gameScreen = null;
	  int startState = 1;
	  BattleCanvas menuScreen = null;
	  
	  public Command newGameCommand;
	  public Command continueCommand;
	  public Command showOptionsCommand;
	  public Command soundOffCommand;
	  public Command vibrationOffCommand;
	  public Command showHelpCommand;
	  public Command quitCommand;
	  public Command hintsOffCommand;
	  public Command hintsOnCommand;
	  public Command soundOnCommand;
	  public Command vibrationOnCommand;
	  public Command okCommand;
	  
	  public Command backToMenuCommand;

	  public Command[] menuCommands;
	  /**
	   * Menu positions of the three toggle items; 0 means the item is not shown, which works
	   * because slot 0 holds new game or continue.
	   */
	  public int soundMenuIndex;
	  public int vibrationMenuIndex;
	  public int hintsMenuIndex;
	  public boolean hasStarted = false; 
	  public int currentState; 

	  /**
	   * Later calls only bring the existing canvas back. The first call loads everything and stops
	   * if showStartupMessage reports an error.
	   */
	  public void showMainMenu() {
		if (menuScreen != null) {
	      if (Display.getDisplay(this).getCurrent() != menuScreen) Display.getDisplay(this).setCurrent(menuScreen);
	      menuScreen.showNotify();
	      return;
	    }
		loadConfig();
		menuScreen = createGameScreen();
	    if (showStartupMessage(menuScreen)) {
	      int i, menuItemCount, supportFlags;
	      // Bits of lookup entry 5009: 1 sound, 2 vibration, 4 hints. When the entry is absent,
	      // all three are shown unless fastMode is set.
	      if ((supportFlags = findLevelEntry(5009)) == -1) {
	        supportFlags = fastMode ? 0 : 7;
	      }
	      newGameCommand = new Command(getText(31), Command.SCREEN, 0);
	      continueCommand = new Command(getText(0), Command.SCREEN, 0);
	      showHelpCommand = new Command(getText(1), Command.SCREEN, 1);
	      showOptionsCommand = new Command(getText(2), Command.SCREEN, 2);
	      okCommand = new Command("OK", Command.OK, 0);
	      quitCommand = new Command(getText(9), Command.SCREEN, 6);
	      soundOffCommand = new Command(getText(3), Command.SCREEN, 3);
	      soundOnCommand = new Command(getText(4), Command.SCREEN, 3);
	      vibrationOffCommand = new Command(getText(5), Command.SCREEN, 4);
	      vibrationOnCommand = new Command(getText(6), Command.SCREEN, 4);
	      hintsOffCommand = new Command(getText(7), Command.SCREEN, 5);
	      hintsOnCommand = new Command(getText(8), Command.SCREEN, 5);
	      menuCommands = new Command[(limitedVersion ? 10 : 11) + menuExtraCount];
	      i = 0;
	      // Slot 0 holds new game or continue. addMenuCommands fills from slot 1: the load entry
	      // when present, then scores.
	      menuCommands[i++] = hasStarted ? continueCommand : newGameCommand;
	      addMenuCommands(i);
	      
	      // Moves past the entries written by addMenuCommands. With a saved game, menuExtraCount
	      // is 2 and the next item goes in slot 3; without one it goes in slot 2.
	      menuItemCount = i += menuExtraCount;
	      if (limitedVersion == false) {
	        menuCommands[menuItemCount++] = showHelpCommand;
	      }
	      menuCommands[menuItemCount++] = showOptionsCommand;
	      if ((supportFlags & 1) != 0) {
	        soundMenuIndex = menuItemCount;
	        menuCommands[menuItemCount++] = soundOnCommand;
	      }
	      if ((supportFlags & 2) != 0) {
	        vibrationMenuIndex = menuItemCount;
	        menuCommands[menuItemCount++] = vibrationOnCommand;
	      }
	      if ((supportFlags & 4) != 0) {
	        hintsMenuIndex = menuItemCount;
	        menuCommands[menuItemCount++] = hintsOnCommand;
	      }
	      menuCommands[menuItemCount++] = quitCommand;
	      easyCommand = new Command(getText(209), Command.SCREEN, 10);
	      normalCommand = new Command(getText(210), Command.SCREEN, 11);
	      hardCommand = new Command(getText(215), Command.SCREEN, 12);

	      difficultyCommands = new Command[3];
	      difficultyCommands[0] = easyCommand;
	      difficultyCommands[1] = normalCommand;
	      difficultyCommands[2] = hardCommand;


	      largeMapCommand = new Command(getText(221), Command.SCREEN, 7);
	      mediumMapCommand = new Command(getText(222), Command.SCREEN, 8);
	      smallMapCommand = new Command(getText(223), Command.SCREEN, 9);

	      mapSizeCommands = new Command[3];
	      mapSizeCommands[0] = largeMapCommand;
	      mapSizeCommands[1] = mediumMapCommand;
	      mapSizeCommands[2] = smallMapCommand;


	      backToMenuCommand = new Command(getText(12), Command.BACK, 0);
	      menuScreen.setMenu(menuCommands);
	      setSound(soundEnabled);
	      setVibration(vibrationEnabled);
	      setHints(hintsEnabled);
	      // State 0 starts the splash screen.
	      navigate(0); 
	    }
	  }

	  /**
	   * Stops the canvas threads, brings the canvas forward and starts a mode: 0 splash, 1 main
	   * menu, 2 game, 3 scores, 4 about. Other values change only previousState and currentState.
	   */
	  public void showScreen(int state) {
	    previousState = currentState; 
	    if (menuScreen != null) {
	      menuScreen.stopAllThreads();
	    }
	    switch (state) { 
	    case 0: 
	      if (display.getCurrent() != menuScreen) display.setCurrent(menuScreen);
	      menuScreen.startSplash();       
	      break;
	    case 1: 
	      if (display.getCurrent() != menuScreen) display.setCurrent(menuScreen);
	      menuScreen.selectMenuItem(0);       
	      if (hasStarted) {
	        menuCommands[0] = continueCommand;       
	      } else {
	        menuCommands[0] = newGameCommand;       
	      }
	      menuScreen.startLoading();       
	      break;
	    case 2:        
	      if (display.getCurrent() != menuScreen) display.setCurrent(menuScreen);
	      if (!hasStarted) {
	        hasStarted = true;
	        // Calls the canvas's own resource setup only once, however many games are started.
	        if (!introShown) {
	          menuScreen.initResources();
	          introShown = true;
	        }
	        menuScreen.startBattle();
	      }
	      menuScreen.startRendering();       
	      break;
	    case 3:       
	      if (display.getCurrent() != menuScreen) display.setCurrent(menuScreen);
	      menuScreen.startScores();       
	      break;
	    case 4: 
	      if (display.getCurrent() != menuScreen) display.setCurrent(menuScreen);
	      menuScreen.startAbout();
	      break;
	    }
	    currentState = state;
	  }

	  
	  /**
	   * Maps menu commands to states or toggles each option. The okCommand branch is reached only
	   * when this method is called directly, because commandAction handles okCommand itself.
	   */
	  public void handleMenuCommand(Command c, Displayable d) {
	    if (c == quitCommand) {
	      destroyApp(false);
	      notifyDestroyed();
	    } else if (c == newGameCommand || c == continueCommand) {
	      navigate(2);
	    } else if (c == showOptionsCommand) {
	      navigate(4);
	    } else if (c == showHelpCommand) {
	      navigate(3);
	    } else if (c == okCommand) {
	      navigate(previousState);
	    } else if (c == soundOnCommand || c == soundOffCommand) {
	      setSound(!soundEnabled);
	    } else if (c == vibrationOffCommand || c == vibrationOnCommand) {
	      setVibration(!vibrationEnabled);
	    } else if (c == hintsOffCommand || c == hintsOnCommand) {
	      setHints(!hintsEnabled);
	    }
	    handleNameBoxCommand(c, d);
	  }

	  /** Re-applies the check marks after setMenu rebuilt the icons. */
	  public void resetMenu() {
	    setSound(soundEnabled);
	    setVibration(vibrationEnabled);
	    setHints(hintsEnabled);
	  }

	  /**
	   * Swaps the menu item and its check mark when the item is shown; turning sound off also
	   * stops any sound that is playing. Needs menuScreen to exist.
	   */
	  void setSound(boolean enabled) {
	    soundEnabled = enabled;
	    if (soundMenuIndex != 0) {
	      menuCommands[soundMenuIndex] = soundEnabled ? soundOnCommand : soundOffCommand;
	      menuScreen.setItemSelected(soundMenuIndex, enabled);
	    }
	    if (!enabled) {
	      menuScreen.stopSounds();
	    }
	  }

	  void setVibration(boolean enabled) {
	    vibrationEnabled = enabled;
	    if (vibrationMenuIndex != 0) {
	      menuCommands[vibrationMenuIndex] = vibrationEnabled ? vibrationOnCommand : vibrationOffCommand;
	      menuScreen.setItemSelected(vibrationMenuIndex, enabled);
	    }
	  }

	  /**
	   * Passes the flag to the canvas even when no hints item is shown.
	   */
	  void setHints(boolean enabled) {
	    hintsEnabled = enabled;
	    menuScreen.setHintsEnabled(hintsEnabled);
	    if (hintsMenuIndex != 0) {
	      menuCommands[hintsMenuIndex] = hintsEnabled ? hintsOnCommand : hintsOffCommand;
	      menuScreen.setItemSelected(hintsMenuIndex, enabled);
	    }
	  }

	  /**
	   * Stops the canvas threads, clears the screen and saves the option flags.
	   */
	  public void shutdown(boolean writeScores) {
	    if (menuScreen != null) {
	      menuScreen.stopAllThreads();
	    }
	    if (getGameScreen() != null) {
	      getGameScreen().stopAllThreads();
	    }
	    display.setCurrent(null);
	    saveConfig(writeScores);

	  }

	  /**
	   * Lets the canvas react to being hidden before reporting the paused state.
	   */
	  public void pauseApp() {
	    if (menuScreen != null) {
	      menuScreen.hideNotify();
	    }
	    notifyPaused();
	  }

	public BattleCanvas createGameScreen() {
		return gameScreen = new BattleCanvas(this);
	}

	  /**
	   * Saves a game in progress before shutting down.
	   */
	  public void destroyApp(boolean unconditional) {
	    saveGame();
	    shutdown(unconditional);
	  }

	  /**
	   * Saves only while a battle exists and has no loser. The storage object is dropped straight
	   * away to free memory. The canvas must already exist.
	   */
	  public void saveGame() {
	    if (gameScreen.battlefield != null && gameScreen.battlefield.loser == null) {
	      storage = new GameStorage(gameScreen.battlefield);
	      storage.save();
	      storage = null;
	      System.gc();
	    }
	  }

	  /**
	   * The first increment reserves the slot used by the scores entry in addMenuCommands. Opening
	   * with create set makes the "BattleW" store if it is missing.
	   */
	  public void startApp() {
	    aboutText = "\n(c) 2003 \nSample Studio\n\n示例本地化团队\nuser_one、user_two\n张三、李四\n荣誉出品\n\nwww.sample-studio.example\n程序设计:\nJohn Doe\nJane Roe\n版本: ";
	    limitedVersion = true; 
	    menuExtraCount++;
	    try {
	      // A saved game adds a menu entry, unless a game is already running
	      RecordStore saved = RecordStore.openRecordStore("BattleW", true);
	      if (saved.getNumRecords() != 0 && !hasStarted) {
	        menuExtraCount++;
	      }
	      saved.closeRecordStore();
	    } catch (Exception e) {
	    }
	    showMainMenu();
	  }

	  /**
	   * A count above 1 means startApp found a saved game, so the load entry goes before scores.
	   */
	  public void addMenuCommands(int i) {
	    if (menuExtraCount > 1) {
	      loadGameCommand = new Command(getText(206), Command.SCREEN, 13);      
	      menuCommands[i] = loadGameCommand;
	      i++;
	    }

	    showScoresCommand = new Command(getText(1), Command.SCREEN, 1);
	    menuCommands[i] = showScoresCommand;
	  }

	  /**
	   * Screens handled here are 16 message form, 11 map-size menu, 12 difficulty menu, 10 end of
	   * game, 13 name entry and 14 best times; every other state goes to showScreen. States 13 and
	   * 14 set currentState here because showScreen is bypassed, and okCommand in commandAction
	   * reads it.
	   */
	  public void navigate(int s) {
	    if (s == 1) {
	      gameScreen.playSound(96, true);
	      showScreen(s);
	    } else if (s == 16) {
	      display.setCurrent(messageForm);
	    } else if (s == 11) {
	      gameScreen.selectedCommand = 0;
	      gameScreen.setMenu(mapSizeCommands);
	    } else if (s == 12) {
	      gameScreen.selectedCommand = 0;
	      gameScreen.setMenu(difficultyCommands);
	    } else if (s == 10) {
	      // When the loser is the overlay layer, the name-entry path is taken; otherwise the
	      // best-times table is shown.
	      if (gameScreen.battlefield.loser == gameScreen.battlefield.overlayLayer) {
	        navigate(13);
	      } else {
	        navigate(14);
	      }
	    } else if (s == 13) {
	      // The elapsed battle time, cast to int, is the value ranked; lower times rank higher.
	      if (qualifiesForHighscore((int) gameScreen.battlefield.elapsed)) {
	        buildNameBox();
	        display.setCurrent(nameInput);
	        currentState = s;
	      } else {
	        navigate(14);
	      }
	    } else if (s == 14) {
	      buildScoreForm();
	      display.setCurrent(scoreForm);
	      currentState = s;
	    } else if (s == 2) {
	      // Resets the selection so the next menu starts at its first item.
	      gameScreen.selectedCommand = 0;
	      gameScreen.stopSounds();
	      showScreen(s);
	    } else {
	      showScreen(s);
	    }
	  }

	  Form messageForm;

	  /**
	   * Shows the text on its own form with a back command, then stops the canvas threads; any
	   * command on that form resumes the game.
	   */
	  public void showMessage(String header, String text) {
	    messageForm = new Form(header);
	    messageForm.append(text);
	    messageForm.setCommandListener(this);
	    messageForm.addCommand(backToMenuCommand);

	    navigate(16);
	    gameScreen.stopAllThreads();
	  }

	  GameStorage storage;

	  Form scoreForm;
	  TextBox nameInput;

	  /**
	   * A new game goes map size, then difficulty, then game. Map kinds: large 0, medium 2, small
	   * 1. Speeds: easy 3, normal 2, hard 1. Commands not handled here go to handleMenuCommand.
	   */
	  public void commandAction(Command c, Displayable d) { 
	    if (d == messageForm) {
	      messageForm = null;
	      System.gc();
	      navigate(2);
	    } else if (c == newGameCommand) {
	      navigate(11);
	    } else if (c == showScoresCommand) {
	      navigate(14);
	    } else if (c == largeMapCommand) {
	      gameScreen.mapKind = 0;
	      navigate(12);
	    } else if (c == mediumMapCommand) {
	      gameScreen.mapKind = 2;
	      navigate(12);
	    } else if (c == smallMapCommand) {
	      gameScreen.mapKind = 1;
	      navigate(12);
	    } else if (c == easyCommand) {
	      gameScreen.gameSpeed = 3;
	      // Puts the main menu back on the canvas before the game starts.
	      gameScreen.setMenu(menuCommands);
	      navigate(2);
	    } else if (c == normalCommand) {
	      gameScreen.gameSpeed = 2;
	      gameScreen.setMenu(menuCommands);
	      navigate(2);
	    } else if (c == hardCommand) {
	      gameScreen.gameSpeed = 1;
	      gameScreen.setMenu(menuCommands);
	      navigate(2);
	    } else if (c == loadGameCommand) {
	      // Drops the current battle before loading so its memory can be reclaimed first.
	      gameScreen.battlefield = null;
	      System.gc();

	      storage = new GameStorage();
	      int tileSize = 16;
	      // The view size is the screen size in 16-pixel tiles, cast to byte; e.g. 176x208 gives
	      // 11x13.
	      byte viewCols = (byte) (gameScreen.getWidth()/tileSize);
	      byte viewRows = (byte) (gameScreen.getHeight()/tileSize);
	      
	      gameScreen.battlefield = storage.load(viewCols, viewRows);
	      storage = null;
	      System.gc();

	      gameScreen.battlefield.screen = gameScreen;

	      navigate(2);

	    } else if (c == okCommand) {
	      // In name entry the typed name is saved with the time. In the best-times table the app
	      // returns to the menu, clearing battle state when no game is in progress.
	      if (currentState == 13) {
	        saveHighscore((int) gameScreen.battlefield.elapsed, nameInput.getString());
	        navigate(14);
	      } else if (currentState == 14) {
	        previousState = 1;
	        if (gameScreen.battlefield == null || gameScreen.battlefield.loser != null) {
	          hasStarted = false;
	          gameScreen.battlefield = null;
	          gameScreen.initialized = gameScreen.battleReady = false;
	        }
	        navigate(1);
	      }
	    } else {
	      handleMenuCommand(c, d);
	    }
	  }

	  

	  /**
	   * Adds ten entries named "empty" with time 0.
	   */
	  public void clearHighscores() {
	    for (byte j = 0; j < 10; j++) {
	      saveHighscore(0, "empty");
	    }
	  }

	  /**
	   * Formats each stored time in milliseconds as hh:mm:ss. For example, 3,725,000 gives
	   * 01:02:05. A missing record gives ten blank rows with 00:00:00.
	   */
	  public void buildScoreForm() {
	    int[] scores = readScores();
	    String[] names = readNames();

	    scoreForm = new Form(getText(211));
	    for (byte j = 0; j < 10; j++) {
	      String seconds = "" + (scores[j] / 1000) % 60;
	      if (seconds.length() == 1) {
	        seconds = "0" + seconds;
	      }
	      String minutes = "" + (scores[j] / 60000) % 60;
	      if (minutes.length() == 1) {
	        minutes = "0" + minutes;
	      }
	      
	      String hours = "" + (scores[j] / 3600000) % 60;
	      if (hours.length() == 1) {
	        hours = "0" + hours;
	      }
	      scoreForm.append("\n" + (j + 1) + ". " + (names[j] == null ? "" : names[j]) + " " + hours + ":" + minutes + ":" + seconds);

	    }
	    scoreForm.addCommand(okCommand);
	    scoreForm.setCommandListener(this);
	  }

	  /**
	   * Input is limited to 5 characters, the size of a name slot in the table record.
	   */
	  public void buildNameBox() {
	    nameInput = new TextBox(getText(213), "Name", 5, 0);
	    nameInput.addCommand(okCommand);
	    nameInput.setCommandListener(this);
	  }

	  /**
	   * Pads the name to 5 characters, for example "Al" becomes "Al" plus three spaces, and uses
	   * text 214 when it is empty. Only the first 5 bytes of the encoded name are stored.
	   */
	  public void saveHighscore(int score, String name) {
	    if (name.length() == 0) {
	      name = getText(214);
	    }

	    if (name.length() == 1) {
	      name = name + "    ";
	    }

	    if (name.length() == 2) {
	      name = name + "   ";
	    }

	    if (name.length() == 3) {
	      name = name + "  ";
	    }

	    if (name.length() == 4) {
	      name = name + " ";
	    }

	    byte[] bScores = new byte[10 * 4];
	    byte[] bNamesOld = new byte[10 * 5];
	    byte[] bNames = new byte[10 * 5];
	    DataInputStream reader;
	    if ((reader = readRecordStream("BattleW_highscores")) != null) {
	      byte[] b = new byte[5];
	      for (byte j = 0; j < 10; j++) {
	        try {

	          reader.read(b, 0, 5);

	          bNamesOld[0 + j * 5] = b[0];
	          bNamesOld[1 + j * 5] = b[1];
	          bNamesOld[2 + j * 5] = b[2];
	          bNamesOld[3 + j * 5] = b[3];
	          bNamesOld[4 + j * 5] = b[4];
	        } catch (IOException ios) {}
	      }

	      int[] scoresOld = new int[10];
	      for (byte j = 0; j < 10; j++) {
	        try {
	          scoresOld[j] = reader.readInt();
	        } catch (IOException ios) {}
	      }

	      // insertScore also sets newScoreIndex, which the name shifting below depends on.
	      int[] scoresNew = insertScore(score, scoresOld);

	      // Index 9 is also returned when the score was not inserted; the old names stay then.
	      if (newScoreIndex < 9 || score < scoresOld[9] || scoresOld[9] == 0) {
	        // Names before the new slot stay in place, the new name takes the slot, and later
	        // names move down one slot; the old last name is dropped.
	        System.arraycopy(bNamesOld, 0, bNames, 0, newScoreIndex * 5);
	        byte[] temp = name.getBytes();
	        bNames[0 + newScoreIndex * 5] = temp[0];
	        bNames[1 + newScoreIndex * 5] = temp[1];
	        bNames[2 + newScoreIndex * 5] = temp[2];
	        bNames[3 + newScoreIndex * 5] = temp[3];
	        bNames[4 + newScoreIndex * 5] = temp[4];
	        System.arraycopy(bNamesOld, newScoreIndex * 5, bNames, (newScoreIndex + 1) * 5, (9 - newScoreIndex) * 5);
	      } else {
	        bNames = bNamesOld;
	      }

	      for (byte i = 0; i < 10; i++) {
	        System.arraycopy(intToBytes(scoresNew[i]), 0, bScores, i << 2, 4);
	      }
	    } else {
	      System.arraycopy(intToBytes(score), 0, bScores, 0, 4);
	      System.arraycopy(name.getBytes(), 0, bNames, 0, 5);
	    }

	    try {
	      // Deleting first lets writeRecord recreate the store with this one record.
	      RecordStore.deleteRecordStore("BattleW_highscores");
	    } catch (Exception e) {
	    }
	    // Record layout: ten 5-byte names followed by ten 4-byte times
	    byte[] data = new byte[10 * (4 + 5)];
	    System.arraycopy(bNames, 0, data, 0, 10 * 5);
	    System.arraycopy(bScores, 0, data, 10 * 5, 10 * 4);
	    writeRecord("BattleW_highscores", data);
	  }

	  byte newScoreIndex;

	  /**
	   * Zero means an empty slot. The new time goes into the first slot whose time is larger or
	   * empty, after existing equal times. For example, {10,20,30,0,...} with 25 gives
	   * {10,20,25,30,0,...} and index 2. When no slot fits, the copy is unchanged and the index is
	   * 9.
	   */
	  public int[] insertScore(int score, int[] scores) {
	    int[] sc = new int[10];

	    byte i = 0;
	    byte insertIndex = -1;
	    for (i = 0; i < 10 && insertIndex < 0; i++) {
	      if (score < scores[i] || scores[i] == 0) {
	        if (i > 0) {
	          System.arraycopy(scores, 0, sc, 0, i);
	          sc[i] = score;
	          insertIndex = i;
	        } else {
	          System.arraycopy(scores, 0, sc, 1, 9);
	          sc[0] = score;
	          insertIndex = i;
	        }
	      } else if (i == 9) {
	        System.arraycopy(scores, 0, sc, 0, 10);
	        insertIndex = i;
	      }
	    }
	    // Shifts the remaining old times one slot down after the new one; the old last time falls
	    // off.
	    System.arraycopy(scores, insertIndex, sc, insertIndex + 1, 9 - insertIndex);
	    newScoreIndex = insertIndex;
	    return sc;
	  }

	  /**
	   * Skips the 50 name bytes and returns the ten times, or ten zeros when there is no record.
	   */
	  public int[] readScores() {
	    DataInputStream reader = readRecordStream("BattleW_highscores");
	    int[] sc = new int[10];
	    if (reader != null) {
	      try {
	        reader.skip(10 * 5);
	      } catch (IOException ios) {
	        System.out.println("getHighscores failed : " + ios);
	      }
	      for (byte i = 0; i < 10; i++) {
	        try {
	          sc[i] = reader.readInt();
	        } catch (IOException ios) {
	          System.out.println("getHighscores.exception : " + ios);
	        }
	      }
	      return sc;
	    } else {

	      return sc;
	    }
	  }

	  public String[] readNames() {
	    DataInputStream reader = readRecordStream("BattleW_highscores");
	    String[] names = new String[10];
	    if (reader != null) {
	      for (byte i = 0; i < 10; i++) {
	        try {
	          byte[] b = new byte[5];
	          reader.read(b, 0, 5);
	          // Decodes each 5-byte slot with the platform default encoding, padding included.
	          names[i] = new String(b);
	        } catch (Exception ios) {
	        }
	      }
	      return names;
	    } else {
	      return names;
	    }
	  }

	  /**
	   * A zero time does not qualify, and neither does any time when no table record exists.
	   * Otherwise the time qualifies when some stored time is greater than or equal to it or some
	   * slot is empty.
	   */
	  public boolean qualifiesForHighscore(int score) {
	    if (score == 0) {
	      return false;
	    }
	    DataInputStream reader = readRecordStream("BattleW_highscores");
	    if (reader != null) {
	      try {
	        reader.skip(10 * 5);
	      } catch (IOException ios) {
	      }
	      for (byte i = 0; i < 10; i++) {
	        try {
	          int stored;
	          if ((stored = reader.readInt()) >= score || stored == 0) {
	            return true;
	          }
	        } catch (IOException ios) {
	        }
	      }
	      return false;
	    } else {
	      return false;
	    }
	  }

	  /**
	   * Big-endian, the same order DataInputStream.readInt uses. For example, 1000 gives 00 00 03
	   * E8.
	   */
	  public byte[] intToBytes(int x) {
	    byte[] res = new byte[4];
	    res[0] = (byte) (x >> 24);
	    res[1] = (byte) (x >> 16);
	    res[2] = (byte) (x >> 8);
	    res[3] = (byte) (x);
	    return res;
	  }

	  Command easyCommand;

	  Command normalCommand;
	  Command hardCommand;

	  Command largeMapCommand;
	  Command mediumMapCommand;
	  Command smallMapCommand;
	  Command showScoresCommand;

	  Command[] mapSizeCommands;
	  Command[] difficultyCommands;


	  Command loadGameCommand;

	  /**
	   * Set by startApp: 1 for the scores entry, 2 when a load entry is added as well. Both the
	   * menu array size and the slot of the help item depend on it.
	   */
	  public int menuExtraCount = 0;
	  /**
	   * When true, the help item is left out and the menu array is one slot smaller.
	   */
	  public boolean limitedVersion = false;
	  boolean introShown = false;
	  /**
	   * Only consulted when lookup entry 5009 is missing; when true, the three toggle items are
	   * hidden.
	   */
	  public boolean fastMode = false;
	
}
