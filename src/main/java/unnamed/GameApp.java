/*
 * Builds the game canvas once: it reads the full-screen size, loads texts, tables, sprite data and
 * maps from resources, and shows the main menu. run, on its own thread, makes one pass about every
 * 50 ms. Each pass either closes a visible dialog on any key, moves the three-entry main menu, or
 * ticks the world with the elapsed milliseconds. Key events only fill pressedKey and heldAction;
 * the loop and the world consume them through takeKey. Saving and loading share transfer, which
 * writes when out is set and reads when in is set, so its order of fields is the record layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: loads the texts, tables, sprites and maps, runs the main menu and the loop that
 * ticks and paints the one GameWorld, keeps the key state and saves to RMS.
 */
public final class GameApp extends Canvas implements Runnable {
	/**
	 * Set once in the constructor and read as statics by the other classes, so they hold the real
	 * size only after a GameApp has been built.
	 */
	public static short screenWidth;
	public static short screenHeight;
	public String[] texts;
	/**
	 * Indexed [sprite][frame], each frame {srcX, srcY, w, h, cells} as drawFrame expects.
	 */
	public short[][][] spriteFrames;
	public int[] spriteFlags;
	public short[] iconFrames;
	public Vector itemTable;
	public Vector equipTable;
	public Vector questTable;
	/**
	 * Saved whole by transfer; index 3 is the auto-potion switch toggled in the options scene.
	 */
	public byte[] settings = new byte[16];
	public int[] smsSentCounts = new int[12];
	/**
	 * Entry 0 counts world ticks; these stats are not part of the save.
	 */
	public int[] sessionStats = new int[4];
	/**
	 * The music track for each screen; its length also sets the size passed to the GameWorld
	 * constructor.
	 */
	public byte[] screenMusic = new byte[40];
	public boolean musicEnabled = true;
	public boolean musicResumed;
	public GameWorld world;
	public MIDlet midlet;
	public Image image;
	public boolean running = true;
	/** The game action of the key held down, and the last key pressed (game action or soft key). */
	public int heldAction;
	/**
	 * One slot: a second press before takeKey replaces the first.
	 */
	public int pressedKey;
	/** The main menu entry under the cursor; -1 while a game is played. */
	public int menuCursor;
	/**
	 * The one open player; playMusic closes it before opening the next, so two tracks never
	 * overlap.
	 */
	private javax.microedition.media.Player music;
	/**
	 * Only one of in and out is set during a transfer, and that choice picks the direction of
	 * every sync call.
	 */
	private DataInputStream in;
	private DataOutputStream out;

	public GameApp(MIDlet midlet) {
		this.midlet = midlet;
		// Full-screen mode is set before reading the size, so the size covers the whole display.
		this.setFullScreenMode(true);
		screenWidth = (short) this.getWidth();
		screenHeight = (short) this.getHeight();
		this.reloadResources();
		this.returnToMenu();
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (this.running) {
			long now = System.currentTimeMillis();
			DialogManager dialog = this.world == null ? null : DialogManager.get(this.world);
			if (dialog != null && dialog.visible) {
				// Any key closes the dialog; if the world was paused by releaseWorld while play
				// was on, closing it goes back to the title.
				if (this.takeKey() != 0) {
					dialog.close();
					if (this.world.paused && this.menuCursor < 0) {
						this.returnToMenu();
					}
				}
				this.requestRepaint();
			} else if (this.menuCursor >= 0) {
				this.updateMenu(this.takeKey());
				this.requestRepaint();
			} else {
				this.sessionStats[0]++;
				// last advances on every pass, so time spent in a dialog or the menu is never
				// handed to the world later.
				this.world.tick((int) (now - last));
			}
			last = now;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Clearing the slot makes each press handled once; 0 means no key since the last call.
	 */
	public final int takeKey() {
		int key = this.pressedKey;
		this.pressedKey = 0;
		return key;
	}

	protected final void keyPressed(int keyCode) {
		// The soft-key codes -6 and -7 are kept raw so callers can test them directly; other keys
		// become game actions such as UP or FIRE.
		int action = keyCode == -6 || keyCode == -7 ? keyCode : this.getGameAction(keyCode);
		this.pressedKey = action;
		this.heldAction = action;
	}

	protected final void keyReleased(int keyCode) {
		// Any release clears the held action, even while another key is still down.
		this.heldAction = 0;
	}

	protected final void paint(Graphics g) {
		// The clip is reset because drawFrame may narrow it.
		g.setClip(0, 0, screenWidth, screenHeight);
		if (this.menuCursor >= 0) {
			g.setColor(0x102030);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawOutlinedText(this.getText(0, -1), screenWidth / 2, 40, g, 0x000000, 0xFFD040, Graphics.TOP | Graphics.HCENTER);
			for (int i = 0; i < 3; ++i) {
				g.setColor(i == this.menuCursor ? 0xFFFF00 : 0xFFFFFF);
				g.drawString(this.getText(1, i), screenWidth / 2, 100 + i * 20, Graphics.TOP | Graphics.HCENTER);
			}
		} else if (this.world != null && this.world.player != null) {
			this.world.dirtyFlags |= 1;
			this.world.paint(g);
		}
		// The dialog is painted last so it covers the menu or the map.
		if (this.world != null && DialogManager.get(this.world).visible) {
			DialogManager.get(this.world).paint(g);
		}
	}

	/** Main menu: New game, Continue, Exit. */
	private void updateMenu(int key) {
		if (key == UP || key == DOWN) {
			// Adding 2 mod 3 steps back one: UP at 0 gives 2, DOWN at 2 gives 0.
			this.menuCursor = (this.menuCursor + (key == UP ? 2 : 1)) % 3;
		} else if (key == FIRE) {
			if (this.menuCursor == 0) {
				// The world is created on first use and then reused for later games.
				if (this.world == null) {
					this.world = new GameWorld(this, this.screenMusic.length);
				}
				this.world.startNewGame();
				this.menuCursor = -1;
				this.enterAtEntry(0);
				// A new game saves at once, replacing any earlier save in record 1.
				this.saveGame(true);
				this.playMusic(this.screenMusic[0], -1);
			} else if (this.menuCursor == 1) {
				// loadGame leaves the menu itself; on failure the cursor stays on Continue.
				if (this.loadGame()) {
					this.playMusic(this.screenMusic[this.world.currentScreen], -1);
				}
			} else {
				// Exit clears running so the loop ends, stops the music and then ends the MIDlet.
				this.running = false;
				this.playMusic(-1, 0);
				this.midlet.notifyDestroyed();
			}
		}
	}

	/** Enters a map at its entry cell, layerRows[0] = {col, row, facing}. */
	public final boolean enterAtEntry(int mapId) {
		// If the map file fails to load, the entry falls back to {0, 0, 0} and enterMap is still
		// called.
		int[] entry = this.loadMap(mapId, this.world, true) ? this.world.layerRows[0] : new int[3];
		return this.world.enterMap(mapId, entry[0], entry[1], entry[2], false);
	}

	public final void returnToMenu() {
		// A cursor of 0 or more sends the run loop to the menu branch; the world object is kept.
		this.menuCursor = 0;
		this.requestRepaint();
	}

	public final void releaseWorld(GameWorld world) {
		// The paused flag is what lets the next dialog close return to the title.
		world.paused = true;
		this.playMusic(-1, 0);
	}

	public final void requestRepaint() {
		// serviceRepaints waits until paint finishes, so a call from the game thread paints before
		// it returns.
		this.repaint();
		this.serviceRepaints();
	}

	public final void selectEntry(int index, int value) {
		this.settings[index] = (byte) value;
	}

	/** Loads the sprite sheet, texts, tables and sprite frames. */
	public final void reloadResources() {
		try {
			this.image = Image.createImage("/sprites.png");
		} catch (IOException e) {
			// A missing sheet gives a blank 8 by 8 image, so image is never null.
			this.image = Image.createImage(8, 8);
		}
		this.texts = new String[32];
		String[] lines = split(this.readText("/texts.txt"), '\n');
		int index = 0;
		for (int i = 0; i < lines.length; ++i) {
			// An "@N" line selects the slot, and each later line is appended with '\n'; lines
			// "@3", "a", "b" give texts[3] = "a\nb".
			if (lines[i].startsWith("@")) {
				index = Integer.parseInt(lines[i].substring(1));
			} else {
				this.texts[index] = this.texts[index] == null ? lines[i] : this.texts[index] + '\n' + lines[i];
			}
		}
		this.itemTable = this.loadTable("/items.txt");
		this.equipTable = this.loadTable("/equips.txt");
		this.questTable = this.loadTable("/quests.txt");
		// Line 0 is the icon strip; each other line is a sprite: flags;frame;frame... with frames
		// srcX,srcY,w,h,cells.
		lines = split(this.readText("/sprites.txt"), '\n');
		this.iconFrames = shorts(lines[0]);
		this.spriteFrames = new short[lines.length - 1][][];
		this.spriteFlags = new int[lines.length - 1];
		for (int i = 1; i < lines.length; ++i) {
			String[] parts = split(lines[i], ';');
			// parts[0] holds the sprite flags; each later part is one frame.
			this.spriteFlags[i - 1] = Integer.parseInt(parts[0]);
			this.spriteFrames[i - 1] = new short[parts.length - 1][];
			for (int j = 1; j < parts.length; ++j) {
				this.spriteFrames[i - 1][j - 1] = shorts(parts[j]);
			}
		}
	}

	private Vector loadTable(String name) {
		Vector table = new Vector();
		String[] lines = split(this.readText(name), '\n');
		for (int i = 0; i < lines.length; ++i) {
			// Cells are split on commas but not trimmed, so readTable reads " 5" as non-numeric.
			table.addElement(split(lines[i], ','));
		}
		return table;
	}

	/** A resource as UTF-8 text without the trailing newline, or null when it is missing. */
	public final String readText(String name) {
		InputStream stream = this.getClass().getResourceAsStream(name);
		if (stream == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = stream.read()) >= 0) {
				bytes.write(b);
			}
			stream.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			// Only one final '\n' is removed.
			return text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * A table cell as a number; text[0] gets the cell itself when text is given. A missing or
	 * non-numeric cell gives defaultValue.
	 */
	public final int readTable(Vector table, int row, int col, int defaultValue, String[] text, boolean unused) {
		// Row -1 also gives the default; Player.damage relies on this, since an empty slot (state
		// 0) reads row -1 and adds 0.
		if (row < 0 || row >= table.size() || col >= ((String[]) table.elementAt(row)).length) {
			return defaultValue;
		}
		String cell = ((String[]) table.elementAt(row))[col];
		if (text != null) {
			text[0] = cell;
		}
		try {
			return Integer.parseInt(cell);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Map file /mapN.txt: mapInfo, layerMasks, tileFlags, tileRefs[0], tileRefs[1], labels[0],
	 * labels[1] ('|' separated), layerRows[0], layerRows[1], then one line of cells per grid row.
	 */
	public final boolean loadMap(int mapId, GameWorld world, boolean withGrid) {
		String text = this.readText("/map" + mapId + ".txt");
		if (text == null) {
			return false;
		}
		try {
			String[] lines = split(text, '\n');
			// Parsed as shorts, then cut to bytes.
			short[] info = shorts(lines[0]);
			world.mapInfo = new byte[info.length];
			for (int i = 0; i < info.length; ++i) {
				world.mapInfo[i] = (byte) info[i];
			}
			world.layerMasks = ints(lines[1]);
			world.tileFlags = shorts(lines[2]);
			world.tileRefs[0] = shorts(lines[3]);
			world.tileRefs[1] = shorts(lines[4]);
			world.labels = new String[][] { split(lines[5], '|'), split(lines[6], '|') };
			world.layerRows = new int[][] { ints(lines[7]), ints(lines[8]) };
			// Every line after the first nine is one grid row.
			world.tileGrid = new int[lines.length - 9][];
			for (int row = 0; row < world.tileGrid.length; ++row) {
				world.tileGrid[row] = ints(lines[9 + row]);
			}
			// The column count comes from row 0 only.
			short cols = (short) world.tileGrid[0].length;
			short rows = (short) world.tileGrid.length;
			world.viewRect[10] = cols;
			world.viewRect[11] = rows;
			// The map's pixel size; for example 10 columns, 8 rows, mapInfo[6] 16 and mapInfo[9] 0
			// give a width of 160.
			world.viewRect[8] = (short) (cols * world.mapInfo[6] + rows * world.mapInfo[9]);
			world.viewRect[9] = (short) (rows * world.mapInfo[8] + cols * world.mapInfo[7]);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static int[] ints(String line) {
		String[] cells = split(line, ',');
		int[] values = new int[cells.length];
		for (int i = 0; i < cells.length; ++i) {
			// Each cell is trimmed, but an empty cell still makes parseInt throw.
			values[i] = Integer.parseInt(cells[i].trim());
		}
		return values;
	}

	public static short[] shorts(String line) {
		int[] values = ints(line);
		short[] result = new short[values.length];
		for (int i = 0; i < values.length; ++i) {
			// Values are cut to 16 bits.
			result[i] = (short) values[i];
		}
		return result;
	}

	/**
	 * Always returns at least one part: "" gives [""] and "a,,b" gives ["a", "", "b"].
	 */
	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Boxes are {x0, y0, x1, y1}. */
	public static boolean intersects(short[] a, short[] b) {
		// Comparisons are strict, so touching boxes such as {0,0,10,10} and {10,0,20,10} do not
		// intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	public static void drawOutlinedText(String text, int x, int y, Graphics g, int outlineColour, int textColour, int anchor) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		g.setColor(outlineColour);
		// Four offset copies in the outline colour form the border, then the text is drawn on top.
		for (int i = 0; i < 4; ++i) {
			g.drawString(text, x + GameWorld.DIRECTIONS[i][0], y + GameWorld.DIRECTIONS[i][1], anchor);
		}
		g.setColor(textColour);
		g.drawString(text, x, y, anchor);
		// The default font is restored so later drawString calls are not bold.
		g.setFont(Font.getDefaultFont());
	}

	/** Replaces {0}, {1}... in the pattern by the arguments. */
	public final String format(String pattern, String[] args) {
		for (int i = 0; i < args.length; ++i) {
			pattern = GameWorld.replaceToken(pattern, "{" + i + "}", args[i]);
		}
		return pattern;
	}

	public final String getText(int index, int line) {
		// A negative line returns the whole text; otherwise the text is split and that line is
		// returned.
		return line < 0 ? this.texts[index] : split(this.texts[index], '\n')[line];
	}

	/**
	 * Draws cell chosenCell of a frame {srcX, srcY, w, h, cells} with its top left at (x, y), or
	 * defaultCell when chosenCell is negative; clip is a box {x0, y0, x1, y1}.
	 */
	public final void drawFrame(Graphics g, short[] frame, int x, int y, int defaultCell, int chosenCell, short[] clip) {
		// The cell wraps by the frame's cell count: with 8 cells, cell 10 draws cell 2, taken from
		// srcX + 2 * w.
		int cell = (chosenCell < 0 ? defaultCell : chosenCell) % frame[4];
		if (clip != null) {
			// clipRect narrows the current clip, so the clip is reset to the full screen
			// afterwards.
			g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		}
		g.drawRegion(this.image, frame[0] + cell * frame[2], frame[1], frame[2], frame[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** Plays /musicN.mid looping the given times (-1: forever); track -1 stops the music. */
	public final void playMusic(int track, int loops) {
		try {
			if (this.music != null) {
				this.music.close();
				this.music = null;
			}
			// With music off, the old track is still stopped but no new one starts.
			if (track >= 0 && this.musicEnabled) {
				this.music = Manager.createPlayer(this.getClass().getResourceAsStream("/music" + track + ".mid"), "audio/midi");
				this.music.setLoopCount(loops);
				this.music.start();
			}
		} catch (Exception e) {
			this.music = null;
		}
	}

	/** Saves the settings and the world as GameWorld keeps it into the record store "save". */
	public final void saveGame(boolean all) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Setting out makes transfer write.
			this.out = new DataOutputStream(bytes);
			this.transfer(this.world);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// The first save adds record 1; later saves overwrite it.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A failed save is only logged; finally clears out so a later transfer cannot write to
			// a stale stream.
			e.printStackTrace();
		} finally {
			this.out = null;
		}
	}

	/** Continue: restores what saveGame stored and goes on on the saved map and place. */
	private boolean loadGame() {
		try {
			// Without a saved store this throws, and Continue returns false.
			RecordStore store = RecordStore.openRecordStore("save", false);
			this.in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			if (this.world == null) {
				this.world = new GameWorld(this, this.screenMusic.length);
			}
			GameWorld world = this.world;
			// Subsystems and player are rebuilt before reading, so the inventory starts empty and
			// read entries are appended to it.
			world.initSubsystems();
			world.player = new Player(world);
			world.player.reset();
			this.transfer(world);
			// enterMap places the player at (0, 0) with the saved facing, so the saved position is
			// kept aside and restored after it.
			short x = world.player.x;
			short y = world.player.y;
			world.paused = false;
			this.menuCursor = -1;
			world.enterMap(world.currentScreen, 0, 0, world.player.state[9], false);
			world.player.x = x;
			world.player.y = y;
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			this.in = null;
		}
	}

	/** Writes the saved fields to out, or reads them back from in, in one order. */
	private void transfer(GameWorld world) throws IOException {
		// The order of these calls is the save format; inserting a field shifts every later field
		// of an existing record.
		Player player = world.player;
		// Byte arrays are filled in place, so their lengths (16 settings, 43 state bytes) must
		// match between save and load.
		this.sync(this.settings);
		for (int i = 0; i < this.smsSentCounts.length; ++i) {
			this.smsSentCounts[i] = this.sync(this.smsSentCounts[i]);
		}
		world.currentScreen = (byte) this.sync(world.currentScreen);
		player.x = (short) this.sync(player.x);
		player.y = (short) this.sync(player.y);
		player.gold = this.sync(player.gold);
		this.sync(player.state);
		for (int i = 0; i < player.attributes.length; ++i) {
			player.attributes[i] = this.sync(player.attributes[i]);
		}
		for (int i = 0; i < player.consumables.length; ++i) {
			// Each potion row of {id, heal, count} is saved whole.
			this.sync(player.consumables[i]);
		}
		// The count is written first, then 3 bytes per entry; on load each entry is appended.
		int count = this.sync(player.inventory.size());
		for (int i = 0; i < count; ++i) {
			byte[] entry = this.in != null ? new byte[3] : (byte[]) player.inventory.elementAt(i);
			this.sync(entry);
			if (this.in != null) {
				player.inventory.addElement(entry);
			}
		}
		for (int i = 0; i < world.savedStates.length; ++i) {
			// -1 stands for a null state; any other value is the array length that follows.
			count = this.sync(world.savedStates[i] == null ? -1 : world.savedStates[i].length);
			if (this.in != null) {
				world.savedStates[i] = count < 0 ? null : new byte[count];
			}
			if (count >= 0) {
				this.sync(world.savedStates[i]);
			}
		}
		for (int i = 0; i < world.counters.length; ++i) {
			world.counters[i] = this.sync(world.counters[i]);
		}
		for (int i = 0; i < world.questProgress.length; ++i) {
			this.sync(world.questProgress[i]);
		}
		for (int i = 0; i < world.rankLevels.length; ++i) {
			this.sync(world.rankLevels[i]);
		}
		this.sync(world.rankMax);
		world.activeQuest = (byte) this.sync(world.activeQuest);
		world.monsterKills = (short) this.sync(world.monsterKills);
		world.boarKills = (short) this.sync(world.boarKills);
		world.legendKills = (short) this.sync(world.legendKills);
		world.skeletonKills = (short) this.sync(world.skeletonKills);
		world.messagesSent = (short) this.sync(world.messagesSent);
		world.potionsDrunk = (short) this.sync(world.potionsDrunk);
	}

	/**
	 * Every value takes 4 bytes; callers cast back to byte or short on load.
	 */
	private int sync(int value) throws IOException {
		if (this.in != null) {
			return this.in.readInt();
		}
		this.out.writeInt(value);
		return value;
	}

	private void sync(byte[] values) throws IOException {
		for (int i = 0; i < values.length; ++i) {
			values[i] = (byte) this.sync(values[i]);
		}
	}
}
