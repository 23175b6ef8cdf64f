/*
 * Holds and drives one play session: loading maps, per-frame updates, collision, the camera, depth
 * ordering, painting, and rank and quest bookkeeping. enterMap loads a map, builds units from the
 * packed tile grid and stores a scene code in the low byte of counters[1]. tick reads that code
 * each frame. A new map steps through code 2 or 1, then 15, then 4 for normal play; other codes
 * hand frames to a sub-screen that tick creates on first use. paint follows the same state: it
 * redraws the world only while bit 1 or 2 of dirtyFlags is set, and otherwise delegates to the
 * sub-screen picked through SubScreen.active. viewRect serves as both the camera record and a
 * shared output buffer, and startNewGame builds the menu, battle state and player that enterMap
 * and tick dereference.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {
	public GameApp game;
	/**
	 * Map header filled by the map loader. The code reads index 0 as the projection type; 1, 3 and
	 * 4 as bit shifts into tileGrid cells; 6 to 9 as projection coefficients; and 10 and 11 as the
	 * tile's pixel width and height.
	 */
	public byte[] mapInfo;
	/**
	 * Collision cell size in pixels, set per map by enterMap; findBlockingUnit divides positions
	 * by it to get tile coordinates.
	 */
	public byte[] tileSize = { 16, 16 };
	/**
	 * Masks applied after shifting a tileGrid cell: index 0 gives the tile type, 2 the 1-based
	 * sprite number and 3 the extra unit value.
	 */
	public int[] layerMasks;
	/**
	 * Indexed by tileType - 1. Bits 0 to 3 block the four quarters of a tile, and bits 4 to 9 and
	 * 10 to 15 hold turn offsets biased by 31.
	 */
	public short[] tileFlags;
	/**
	 * Row 1 maps the 1-based sprite numbers in tileGrid to sprite-table indices; its entry 0 is
	 * the player sprite and entry 2 the overlay frame, while row 0 entry 2 is the animation drawn
	 * on screen 0.
	 */
	public short[][] tileRefs;
	public String[][] labels;
	/**
	 * Its length plus one sizes each map's savedStates entry, and row 1 is handed to menu.open
	 * when scene code 15 runs.
	 */
	public int[][] layerRows;
	/**
	 * Packed map cells indexed [row][col]; each field is pulled out with a mapInfo shift and a
	 * layerMasks mask.
	 */
	public int[][] tileGrid;
	/**
	 * Camera record and scratch buffer. 0 and 1 receive results from computeMove, tileToScreen and
	 * screenToTile. 2 to 5 hold the visible tile range (right and bottom exclusive), 6 and 7 the
	 * scroll offset, and 8 and 9 cap the scrolled extent. 10 and 11 are used as the column and row
	 * counts.
	 */
	public short[] viewRect;
	/**
	 * Bit 1 requests a world redraw; bit 2 also makes tick rebuild sortedUnits. paint clears the
	 * field after a full frame, and the starting value 127 makes the first frame do both.
	 */
	public byte dirtyFlags = 127;
	/**
	 * Screen area the world is drawn into (left, top, right, bottom); centerCamera centres on its
	 * midpoint, and insertUnit keeps only units visible inside it.
	 */
	public short[] scrollBounds;
	public short[] scrollBoundsBase;
	/**
	 * While set, tick does nothing and returns true; startNewGame clears it and a failed enterMap
	 * sets it again.
	 */
	public boolean paused = true;
	/**
	 * One flag array per map id, created and filled with 1s on the first entry; a non-null entry
	 * marks the map as visited. flagAt reads and writes it, and startNewGame nulls every entry.
	 */
	public byte[][] savedStates;
	/**
	 * Per quest: column 0 is the state (0 after startNewGame; checkQuestDone moves 1 to 2),
	 * columns 1 to 3 come from the quest table with 3 as the target, and column 4 is the current
	 * count.
	 */
	public byte[][] questProgress = new byte[30][5];
	/**
	 * counters[0] counts ticks; counters[1] and counters[2] hold the fields reached through
	 * packedCounter, with byte 0 as the scene code and byte 2 as the current map id.
	 */
	public int[] counters = new int[3];
	/**
	 * Holds at most one sub-screen, created by tick at index 0 and cleared by resetScenes.
	 */
	public Vector scenes = new Vector();
	public Player player;
	public Hud hud;
	public Menu menu;
	public BattleState battleState;
	public Spawner spawner;
	/**
	 * Units built by enterMap from the current tileGrid, including trigger units whose frames are
	 * null.
	 */
	public Vector activeSprites;
	/**
	 * Visible units that have frames, in ascending depth order; tick rebuilds it when dirtyFlags
	 * bit 2 is set.
	 */
	public Vector sortedUnits;
	public short[] spawnCells;
	private Random random = new Random();
	public boolean pendingReload = false;
	/**
	 * Unit steps by direction index: 0 is +y, 1 is +x, 2 is -y, 3 is -x.
	 */
	public static byte[][] DIRECTIONS = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	public short cursorX;
	public short cursorY;
	public String[] messages;
	/**
	 * Id of the loaded map, -1 until enterMap runs; several methods branch on fixed ids of this
	 * value.
	 */
	public byte currentScreen = -1;
	public boolean battleLocked;
	public byte prevScreen;
	public byte nextScreen;
	public long lastTick;
	public boolean inEvent;
	public boolean inMenu;
	public byte[] thresholds = { 30, 15, 20 };
	public byte pendingQuest;
	public byte lastSelected = -1;
	public byte lastTarget = -1;
	public byte animFrame = 0;
	public byte animPhase = 0;
	public boolean showSms = false;
	public boolean showHelp = false;
	public boolean hideWorld = false;
	public boolean allowLeave = false;
	/**
	 * Per rank: [0] is the current level, 0 to 5, and [1] equal to 1 tells updateRank that rank
	 * 7's stat bonus is applied.
	 */
	public byte[][] rankLevels;
	/**
	 * Highest level each rank has reached; updateRank announces a level only when it passes this
	 * value.
	 */
	public byte[] rankMax;
	public boolean sleeping;
	public boolean questVisible = false;
	public byte activeQuest = 0;
	public byte questScroll = 0;
	/**
	 * Six entries per rank, indexed rank * 6 + level, with the same placeholder text at level 0 of
	 * each group.
	 */
	public String[] skillNames = { "Chưa thể sử dụng", "Đồ phu", "Trư nhục tiên sinh", "Dã trư sát thủ", "Dã trư hủy diệt giả",
			"Trư chi thiên địch", "Chưa thể sử dụng", "Truyện kỳ mạo hiểm gia", "Truyện kỳ thú liệp nhân", "Truyện kỳ chiến sĩ",
			"Truyện kỳ vệ sĩ", "Truyện kỳ ca", "Chưa thể sử dụng", "Bài cốt dũng sĩ", "Khô lâu sát thủ", "Khô lâu chinh phục giả",
			"Khô lâu cụ tinh", "Diệt linh giả", "Chưa thể sử dụng", "Tiểu khang", "Tư sản giai cấp", "Đại phú ông",
			"Đại phú tiện tiện", "Phú khả địch quốc", "Chưa thể sử dụng", "Tráng đinh", "Võ sĩ", "Kiền tương", "Tướng quân",
			"Đại nguyên soái", "Chưa thể sử dụng", "Huyết bình", "Dược dũng", "Dược Vương", "Thiên bôi bất túy", "Cửu bệnh thành y",
			"Chưa thể sử dụng", "Dũng giả", "Dũng sĩ", "Dũng tương", "Anh hùng", "Siêu cấp anh hùng", "Chưa thể sử dụng",
			"Chính bản anh hùng", "Bạch ngân anh hùng", "Hoàng kim anh hùng", "Bạch kim anh hùng", "Chí tôn anh hùng" };
	/**
	 * Same rank * 6 + level layout as skillNames; the level 0 entries are empty.
	 */
	public String[] bonusTexts = { "", "Heo Rừng: ATK + 2%", "Heo Rừng: ATK + 4%", "Heo Rừng: ATK + 6%", "Heo Rừng: ATK + 8%",
			"Heo Rừng: ATK + 10%", "", "Địch nhân: ATK + 2%", "Địch nhân: ATK + 4%", "Địch nhân: ATK + 6%", "Địch nhân: ATK + 8%",
			"Địch nhân: ATK + 20%", "", "Khô lâu: ATK + 2%", "Khô lâu: ATK + 4%", "Khô lâu: ATK + 6%", "Khô lâu: ATK + 8%",
			"Khô lâu: ATK + 10%", "", "Vàng rơi + 10%", "Vàng rơi + 20%", "Vàng rơi + 30%", "Vàng rơi + 40%", "Vàng rơi + 50%",
			"", "ATK + 2%", "ATK + 4%", "ATK + 6%", "ATK + 8%", "ATK + 10%", "", "Hiệu quả hồi phục + 10%",
			"Hiệu quả hồi phục + 30%", "Hiệu quả hồi phục + 50%", "Hiệu quả hồi phục + 70%", "Hiệu quả hồi phục + 90%", "",
			"EXP + 2%", "EXP + 4%", "EXP + 6%", "EXP + 8%", "EXP + 10%", "", "HP + 2, STR + 2", "HP + 10, STR + 10",
			"HP + 30, STR + 30", "HP + 40, STR + 40, AGL + 40", "HP + 10, STR + 10, AGL + 10" };
	/**
	 * Same rank * 6 + level layout. The entry at level L describes the threshold for level L + 1:
	 * rank 0, level 0 gives index 0, which matches updateRank's boarKills >= 3 test. The last
	 * entry of each group is the same text, shown at level 5.
	 */
	public String[] goalTexts = { "Giết chết 3 heo rừng", "Giết chết 30 heo rừng", "Giết chết 50 heo rừng",
			"Giết chết 100 con heo rừng", "Giết chết 200 heo rừng", "Dĩ vi tối cao cấp", "Giết chết một truyền kỳ quái vật",
			"Giết chết 2 truyền kỳ quái vật", "Giết chết 3 truyền kỳ quái vật", "Giết chết 4 truyền kỳ quái vật",
			"Giết chết 6 truyền kỳ quái vật", "Dĩ vi tối cao cấp", "Giết chết 10 khô lâu", "Giết chết 30 khô lâu",
			"Giết chết 50 khô lâu", "Giết chết 100 khô lâu", "Giết chết 200 khô lâu", "Dĩ vi tối cao cấp", "Nhận 1000 vàng",
			"Nhận 5000 vàng", "Nhận 10000 vàng", "Nhận 50000 vàng", "Nhận 99999 vàng", "Dĩ vi tối cao cấp", "Giết chết 20 quái vật",
			"Giết chết 50 quái vật", "Giết chết 150 quái vật", "Giết chết 300 quái vật", "Giết chết 400 quái vật", "Dĩ vi tối cao cấp",
			"Hạp dược 10 thứ", "Hạp dược 30 thứ", "Hạp dược 50 thứ", "Hạp dược 70 thứ", "Hạp dược 90 thứ", "Dĩ vi tối cao cấp",
			"Nhân vật lên LV 5", "Nhân vật lên LV 10", "Nhân vật lên LV 20", "Nhân vật lên LV 35", "Nhân vật lên LV 50",
			"Dĩ vi tối cao cấp", "Phát tống 1 điều đoản tín", "Phát tống 4 điều đoản tín", "Phát tống 8 điều đoản tín",
			"Phát tống 12 điều đoản tín", "Phát tống 16 điều đoản tín", "Dĩ vi tối cao cấp" };
	/**
	 * Counts that updateRank turns into levels; startNewGame zeroes all of them except
	 * messagesSent.
	 */
	public short monsterKills;
	public short boarKills;
	public short legendKills;
	public short skeletonKills;
	public short messagesSent;
	public short potionsDrunk;
	/**
	 * Two slots, each starting at -1.
	 */
	public byte[] equipSlots = new byte[] { -1, -1 };
	public byte[] itemSlots = new byte[] { -1, -1 };
	private Animator[] animators;
	/**
	 * On these three screen ids, paint draws an extra frame over the map and keeps the redraw bit
	 * set.
	 */
	public byte overlayScreenA = 2;
	public byte overlayScreenB = 4;
	public byte overlayScreenC = 34;
	public static Random sharedRandom = new Random();
	/**
	 * Drawn by enterMap from sharedRandom and passed to the animator on the screens listed in
	 * paintAnimators.
	 */
	private static byte lastRoll = 0;

	/**
	 * mapCount sizes savedStates, so every map id later given to enterMap or flagAt must be below
	 * it.
	 */
	public GameWorld(GameApp game, int mapCount) {
		this.game = game;
		// Twelve slots, one for each viewRect index described on the field.
		this.viewRect = new short[12];
		this.tileRefs = new short[2][];
		this.scrollBounds = new short[] { 0, 0, GameApp.screenWidth, GameApp.screenHeight };
		this.scrollBoundsBase = new short[] { 0, 0, GameApp.screenWidth, GameApp.screenHeight };
		this.savedStates = new byte[mapCount][];
		this.activeSprites = new Vector();
		this.sortedUnits = new Vector();
		// texts[8] is split once and then cleared, so later code must use messages instead of
		// reading texts[8] again.
		this.messages = GameApp.split(this.game.texts[8], '\n');
		this.game.texts[8] = null;
		// Seeds the per-instance generator that randomBelow draws from.
		this.random.setSeed(System.currentTimeMillis());
		this.animators = new Animator[1];
		for (int i = 0; i < this.animators.length; ++i) {
			this.animators[i] = new Animator(16, 2, this);
		}

		// Eight ranks with two bytes each; startNewGame zeroes them before play begins.
		this.rankLevels = new byte[8][2];
		this.rankMax = new byte[8];
	}

	/**
	 * Returns false, leaving the world paused, when the map cannot be loaded; otherwise it
	 * rebuilds player sprite, units, HUD, soldiers and spawner for mapId.
	 */
	public final boolean enterMap(int mapId, int startX, int startY, int facing, boolean keepUnits) {
		this.player.state[21] = this.player.state[31];
		// currentScreen is set before loading, so it changes even when loading fails.
		this.currentScreen = (byte) mapId;
		// Entering any of these map ids turns combat mode off; on other maps the flag keeps its
		// previous value.
		if (this.currentScreen == 4 || this.currentScreen == 6 || this.currentScreen == 7 || this.currentScreen == 14
				|| this.currentScreen == 18 || this.currentScreen == 19 || this.currentScreen == 21 || this.currentScreen == 24
				|| this.currentScreen == 29 || this.currentScreen == 33 || this.currentScreen == 34 || this.currentScreen == 35) {
			BattleState.combatMode = false;
		}

		// On failure the map id is formatted into texts[9] and shown, and paused makes tick do
		// nothing from then on.
		if (!this.game.loadMap(mapId, this, true)) {
			String[] args = { String.valueOf(mapId) };
			DialogManager.get(this).show(this.game.format(this.game.texts[9], args), null, 0);
			this.paused = true;
			return false;
		} else {
			// Projection types 2 to 4 derive a square cell from mapInfo[10]; for example, a width
			// of 44 under type 2 gives 44 * 24 / 44 = 24 pixels.
			switch (this.mapInfo[0]) {
			case 2:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.mapInfo[10] * 24 / 44);
				break;
			case 3:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.mapInfo[10] * 24 / 42);
				break;
			case 4:
				this.tileSize[0] = this.tileSize[1] = (byte) (this.mapInfo[10] * 24 / 33);
				break;
			case 5:
				this.tileSize[0] = this.tileSize[1] = this.mapInfo[10];
				break;
			default:
				this.tileSize[0] = this.mapInfo[10];
				this.tileSize[1] = this.mapInfo[11];
			}

			// Byte 2 of counters[1] records the current map for flagAt, and clearing counters[2]
			// resets the wider packed fields.
			this.packedCounter(2, mapId, true);
			this.counters[2] = 0;
			if (this.tileRefs[1].length > 0) {
				short ref = this.tileRefs[1][0];
				// A negative startX keeps the player's position and only swaps in the new map's
				// player frames and flags.
				if (startX >= 0) {
					this.player.init(startX, startY, this.game.spriteFrames[ref], this.game.spriteFlags[ref], 0, ref);
					if (!BattleState.combatMode) {
						this.player.setPose(facing, facing, 0);
					} else {
						this.player.combatPose = true;
						this.player.setPose(facing, facing, 11);
					}
				} else {
					this.player.frames = this.game.spriteFrames[ref];
					this.player.flags = this.game.spriteFlags[ref];
				}
			}

			// With keepUnits true, the existing units and the scene code are left untouched.
			if (!keepUnits) {
				this.activeSprites.removeAllElements();
				// A first visit creates the map's flags and sets scene code 2; a revisit sets code
				// 1. tick runs menu.refresh(0) and notifyUnits(0) only for code 2, and both codes
				// then run the code 1 work.
				if (this.savedStates[mapId] == null) {
					this.savedStates[mapId] = new byte[this.layerRows.length + 1];

					for (int i = 0; i < this.savedStates[mapId].length; ++i) {
						this.savedStates[mapId][i] = 1;
					}

					this.packedCounter(0, 2, true);
				} else {
					this.packedCounter(0, 1, true);
				}

				for (int row = 0; row < this.tileGrid.length; ++row) {
					for (int col = 0; col < this.tileGrid[row].length; ++col) {
						// The sprite field is 1-based, so a value of 3 selects tileRefs[1][2], and
						// 0 means no sprite. A cell with only an extra value still becomes a unit,
						// with null frames.
						int spriteIndex = this.tileGrid[row][col] >> this.mapInfo[3] & this.layerMasks[2];
						int extra = this.tileGrid[row][col] >> this.mapInfo[4] & this.layerMasks[3];
						if (spriteIndex > 0 || extra > 0) {
							int flags = 0;
							short[][] frames = null;
							boolean collidable = true;
							if (spriteIndex > 0) {
								spriteIndex = this.tileRefs[1][spriteIndex - 1];
								flags = this.game.spriteFlags[spriteIndex];
								frames = this.game.spriteFrames[spriteIndex];
							}

							// Units without frames, or whose flags bits 4 to 9 equal 50, are
							// created non-collidable.
							if (frames == null || (flags >> 4 & 63) == 50) {
								collidable = false;
							}

							Unit unit = new Unit(this);
							unit.setCollidable(collidable);
							unit.init(col, row, frames, flags, extra, spriteIndex);
							this.activeSprites.addElement(unit);
						}
					}
				}
			}

			// Map 36 skips the HUD, scene reset, soldier pool and spawner setup.
			if (this.currentScreen != 36) {
				if (this.hud == null) {
					this.hud = new Hud(this);
				}

				this.hud.reset();
				this.resetScenes();
				this.player.onMapEnter(mapId);
				this.battleState.drops.removeAllElements();
				// A fresh pool of 10 soldiers is built on every map entry; updateSoldiers skips the
				// ones whose params[3] is -1.
				this.battleState.soldiers = new Vector(10);

				for (int i = 0; i < 10; ++i) {
					this.battleState.soldiers.addElement(new Soldier(this));
				}

				// The spawner is sized by the grid's column and row counts and then reads the same
				// grid.
				this.spawner = new Spawner(this, (byte) 0, (byte) 0, (byte) 0, (byte) 0, DIRECTIONS, this.tileGrid[0].length,
						this.tileGrid.length);
				this.spawner.load(this.tileGrid);
			}

			lastRoll = (byte) sharedRandom.nextInt(1);
			return true;
		}
	}

	// Finds what blocks the mover's box at (x, y); bit 1 of checkMask tests units and drops, bit 2 tests map tiles.
	public final Unit findBlockingUnit(int x, int y, int oldX, int oldY, Unit mover, boolean checkTriggers, Soldier soldier,
			int checkMask) {
		// Returns mover when blocked by the map edge or a tile, another unit when that unit
		// blocks, and null when the move is free. The hitbox offsets come from the soldier when
		// one is given, otherwise from the mover.
		byte left;
		byte top;
		byte right;
		byte bottom;
		if (soldier != null) {
			left = soldier.hitbox[0];
			top = soldier.hitbox[1];
			right = soldier.hitbox[2];
			bottom = soldier.hitbox[3];
		} else {
			left = mover.hitbox[0];
			top = mover.hitbox[1];
			right = mover.hitbox[2];
			bottom = mover.hitbox[3];
		}

		// The hitbox offsets are added to (x, y) to give an absolute box.
		short[] box = { (short) (x + left), (short) (y + top), (short) (x + right), (short) (y + bottom) };
		int tileX = x / this.tileSize[0];
		int tileY = y / this.tileSize[1];
		if (soldier != null) {
			// Any part of the box outside the map, whose pixel size is viewRect[10] and [11] times
			// the tile size, counts as blocked.
			if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewRect[10] * this.tileSize[0]
					|| box[3] >= this.viewRect[11] * this.tileSize[1]) {
				return mover;
			}

			// A soldier whose params[12] is not 1 is stopped only by the player; one with
			// params[12] equal to 1 is stopped by any other active, drawn unit in sortedUnits,
			// which holds only on-screen units.
			if (soldier.params[12] != 1 && this.player.overlaps(box)) {
				return this.player;
			}

			if (soldier.params[12] == 1) {
				for (int i = 0; i < this.sortedUnits.size(); ++i) {
					Unit other = (Unit) this.sortedUnits.elementAt(i);
					if (other.active && other != this.player && other.overlaps(box) && other.frames != null) {
						return other;
					}
				}
			}
		} else {
			if (box[0] < 0 || box[1] < 0 || box[2] >= this.viewRect[10] * this.tileSize[0]
					|| box[3] >= this.viewRect[11] * this.tileSize[1]) {
				return mover;
			}

			if ((checkMask & 1) != 0) {
				// A non-player mover is blocked by the player, and also by any unit whose flags
				// bits 4 to 9 equal 49; that unit is reported as the player.
				if (mover != this.player) {
					if (this.player.overlaps(box)) {
						return this.player;
					}

					for (int i = 0; i < this.activeSprites.size(); ++i) {
						Unit other = (Unit) this.activeSprites.elementAt(i);
						if ((other.flags >> 4 & 63) == 49 && other.overlaps(box)) {
							return this.player;
						}
					}
				}

				if (mover == this.player) {
					for (int i = 0; i < this.activeSprites.size(); ++i) {
						Unit other = (Unit) this.activeSprites.elementAt(i);
						if (other.active && other != this.player && other.overlaps(box)) {
							// A drawn unit, or any unit when checkTriggers is false, blocks the
							// player, except in state[10] 11 without allowLeave, where null lets
							// the player pass.
							if (!checkTriggers || other.frames != null) {
								if (mover.state[10] == 11 && !this.allowLeave) {
									return null;
								}

								return other;
							}

							// Frameless units act as triggers. In player states from 2 up, other
							// than 11, 40 and 14, they block outright. Otherwise state[42] is
							// cleared and the trigger fires through update(4, 0), blocking only if
							// that call returns true.
							if (mover.state[10] >= 2 && mover.state[10] != 11 && mover.state[10] != 40 && mover.state[10] != 14) {
								return other;
							}

							mover.state[42] = 0;
							if (other.update(4, 0)) {
								return other;
							}
						}
					}

					// Each drop is picked up when the player overlaps a 14-pixel square around
					// drop[1], drop[2], is not in state 11, and addItem accepts drop[0], drop[3]
					// and drop[4].
					for (int i = 0; i < this.battleState.drops.size(); ++i) {
						short[] drop = (short[]) this.battleState.drops.elementAt(i);
						short[] pickupBox = { (short) (drop[1] - 7), (short) (drop[2] - 7), (short) (drop[1] + 7),
								(short) (drop[2] + 7) };
						if (this.player.overlaps(pickupBox) && mover.state[10] != 11
								&& this.player.addItem(drop[0], drop[3], drop[4], true)) {
							this.battleState.drops.removeElementAt(i);
						}
					}
				}
			}
		}

		if ((checkMask & 2) != 0) {
			// Tile collision is skipped, and the move allowed, in state 11 without allowLeave.
			if (mover.state[10] == 11 && !this.allowLeave) {
				return null;
			}

			// A 2x2 block of tiles is tested, chosen by which side of the tile centre the point
			// lies on. With 16-pixel tiles and x = 40: tileX = 2 and the offset is 0, so columns 1
			// and 2 are tested. With x = 41, the offset is 1, so columns 2 and 3 are tested.
			byte halfW = (byte) (this.tileSize[0] >> 1);
			byte halfH = (byte) (this.tileSize[1] >> 1);
			int offsetX = x - (tileX * this.tileSize[0] + halfW);
			int offsetY = y - (tileY * this.tileSize[1] + halfH);
			int stepX = -1;
			int stepY = -1;
			int originX = (tileX - 1) * this.tileSize[0];
			int cellY = (tileY - 1) * this.tileSize[1];
			if (offsetX > 0) {
				++stepX;
				originX += this.tileSize[0];
			}

			if (offsetY > 0) {
				++stepY;
				cellY += this.tileSize[1];
			}

			// Offsets of the four quarter cells of a tile.
			byte[][] corners = new byte[4][];
			corners[0] = new byte[2];
			corners[1] = new byte[2];
			corners[1][0] = halfW;
			corners[2] = new byte[] { halfW, halfH };
			corners[3] = new byte[2];
			corners[3][1] = halfH;
			for (int dy = 0; dy < 2; ++dy) {
				for (int dx = 0; dx < 2; ++dx) {
					// Cells outside the map's column or row count are skipped rather than treated
					// as solid.
					int cellCol = tileX + stepX + dx;
					if (cellCol >= 0 && cellCol < this.viewRect[10]) {
						int cellRow = tileY + stepY + dy;
						if (cellRow >= 0 && cellRow < this.viewRect[11]) {
							short[] cellBox = new short[4];
							cellBox[0] = (short) (originX + dx * this.tileSize[0]);
							cellBox[1] = (short) cellY;
							cellBox[2] = (short) (cellBox[0] + this.tileSize[0]);
							cellBox[3] = (short) (cellBox[1] + this.tileSize[1]);
							if (GameApp.intersects(box, cellBox)) {
								// The layer value is doubled, so tileFlags is read at the odd
								// index tileType - 1; a layer value of 3 reads tileFlags[5], and a
								// value of 0 makes the whole cell solid.
								int tileType = (this.tileGrid[cellRow][cellCol] >> this.mapInfo[1] & this.layerMasks[0]) * 2;
								if (tileType < 2) {
									return mover;
								}

								// All four quarter bits set means the whole tile blocks, so the
								// quarter boxes are not built.
								if ((this.tileFlags[tileType - 1] & 15) == 15) {
									return mover;
								}

								if ((this.tileFlags[tileType - 1] & 15) != 0) {
									// Each set quarter bit blocks a quarter box inset by 2 pixels
									// on every side. With 16-pixel tiles, quarter 2 of the tile at
									// (32, 16) covers (42, 26) to (46, 30).
									for (int quarter = 0; quarter < 4; ++quarter) {
										if ((this.tileFlags[tileType - 1] >> quarter & 1) != 0) {
											short[] quarterBox = new short[4];
											quarterBox[0] = (short) (originX + dx * this.tileSize[0] + corners[quarter][0] + 2);
											quarterBox[1] = (short) (cellY + corners[quarter][1] + 2);
											quarterBox[2] = (short) (quarterBox[0] + halfW - 4);
											quarterBox[3] = (short) (quarterBox[1] + halfH - 4);
											if (GameApp.intersects(box, quarterBox)) {
												// A player-side mover with state[13] equal to 1 is
												// turned instead of just stopped. For an even
												// state[9] of 0 and bits 4 to 9 equal to 32, the
												// turn is 1, so direction becomes 1.
												if (mover.state[13] == 1 && soldier == null) {
													int turnEven = (this.tileFlags[tileType - 1] >> 4 & 63) - 31;
													int turnOdd = (this.tileFlags[tileType - 1] >> 10 & 63) - 31;
													if (turnEven != 0 || turnOdd != 0) {
														if (mover.state[9] % 2 == 0) {
															this.player.direction = (byte) ((mover.state[9] + turnEven) % 4);
														} else {
															this.player.direction = (byte) ((mover.state[9] + turnOdd) % 4);
														}

														// A negative remainder from % is replaced by
														// direction 3.
														if (this.player.direction < 0) {
															this.player.direction = 3;
														}
													}
												}

												return mover;
											}
										}
									}
								}
							}
						}
					}
				}

				// Moves to the second row of the 2x2 block after both columns are done.
				cellY += this.tileSize[1];
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * Writes the screen position of a step into viewRect[0..1] and returns viewRect itself, so the
	 * next call overwrites it. If mapInfo[6], [8] and [11] are 16 and [7] and [9] are 0, then
	 * distance 4 in direction 1 adds 4 to x and 0 to y.
	 */
	public final short[] computeMove(int x, int y, int distance, int direction) {
		int dx = distance * DIRECTIONS[direction][0];
		int dy = distance * DIRECTIONS[direction][1];
		int screenDx = dx * this.mapInfo[6] / this.mapInfo[11] + dy * this.mapInfo[9] / this.mapInfo[11];
		int screenDy = dy * this.mapInfo[8] / this.mapInfo[11] + -dx * this.mapInfo[7] / this.mapInfo[11];
		this.viewRect[0] = (short) (x + screenDx);
		this.viewRect[1] = (short) (y + screenDy);
		return this.viewRect;
	}

	/**
	 * Projects tile (col, row) to the pixel centre of that tile, counting columns from the right
	 * for the mapInfo[7] term. With the coefficients from the computeMove example and a 16x16
	 * tile, tile (2, 3) maps to (40, 56).
	 */
	public final short[] tileToScreen(int col, int row, short[] out) {
		if (out == null) {
			out = this.viewRect;
		}

		out[0] = (short) (this.mapInfo[6] * col + this.mapInfo[9] * row);
		out[1] = (short) (this.mapInfo[8] * row + this.mapInfo[7] * (this.viewRect[10] - col - 1));
		// Type 5 maps are shifted right by an extra half tile width.
		if (this.mapInfo[0] == 5) {
			out[0] += this.mapInfo[10] >> 1;
		}

		out[0] += this.mapInfo[10] >> 1;
		out[1] += this.mapInfo[11] >> 1;
		return out;
	}

	/**
	 * Undoes the linear part of tileToScreen by solving the 2x2 system; when toTile is false, both
	 * results are scaled by the tile size. With the coefficients from the computeMove example,
	 * (40, 56) gives column 2 and row 3.
	 */
	public final short[] screenToTile(int x, int y, short[] out, boolean toTile) {
		if (out == null) {
			out = this.viewRect;
		}

		int value = this.mapInfo[7] * x + this.mapInfo[6] * y - this.viewRect[10] * this.mapInfo[7] * this.mapInfo[6];
		if (!toTile) {
			value *= this.tileSize[1];
		}

		// Integer division truncates toward zero, so positions just off the map would give row 0;
		// a negative value is reported as -1 instead.
		if (value < 0 && toTile) {
			out[1] = -1;
		} else {
			out[1] = (short) (value / (this.mapInfo[7] * this.mapInfo[9] + this.mapInfo[6] * this.mapInfo[8]));
		}

		if (this.mapInfo[0] == 5) {
			x -= this.mapInfo[10] >> 1;
		}

		value = this.mapInfo[8] * x - this.mapInfo[9] * y + this.mapInfo[9] * this.mapInfo[7] * this.viewRect[10];
		if (!toTile) {
			value *= this.tileSize[0];
		}

		if (value < 0 && toTile) {
			out[0] = -1;
		} else {
			out[0] = (short) (value / (this.mapInfo[6] * this.mapInfo[8] + this.mapInfo[9] * this.mapInfo[7]));
		}

		return out;
	}

	/**
	 * Scrolls so that (x, y) sits at the middle of scrollBounds, or the tile (x, y) when fromTile
	 * is set. It returns false when the offset is unchanged and force is false.
	 */
	public final boolean centerCamera(int x, int y, boolean fromTile, boolean force) {
		if (fromTile) {
			this.tileToScreen(x, y, this.viewRect);
			x = this.viewRect[0];
			y = this.viewRect[1];
		}

		short oldX = this.viewRect[6];
		short oldY = this.viewRect[7];
		// For example, with scrollBounds {0, 0, 240, 320} and a map 640 pixels wide, x = 600 gives
		// 120 - 600 = -480. The right-edge clamp then lifts it to 240 - 640 = -400.
		this.viewRect[6] = (short) ((this.scrollBounds[2] + this.scrollBounds[0] >> 1) - x);
		if (this.viewRect[6] > this.scrollBounds[0]) {
			this.viewRect[6] = this.scrollBounds[0];
		}

		if (this.scrollBounds[2] - this.viewRect[6] > this.viewRect[8]) {
			this.viewRect[6] = (short) (this.scrollBounds[2] - this.viewRect[8]);
		}

		this.viewRect[7] = (short) ((this.scrollBounds[3] + this.scrollBounds[1] >> 1) - y);
		if (this.viewRect[7] > this.scrollBounds[1]) {
			this.viewRect[7] = this.scrollBounds[1];
		}

		if (this.scrollBounds[3] - this.viewRect[7] > this.viewRect[9]) {
			this.viewRect[7] = (short) (this.scrollBounds[3] - this.viewRect[9]);
		}

		if (!force && oldX == this.viewRect[6] && oldY == this.viewRect[7]) {
			return false;
		} else {
			// On types 0 and 1, the visible tile range is derived with right and bottom rounded
			// up. Offset -280 with 16-pixel tiles gives columns 17 to 33, clamped to the map.
			// Other types mark every tile as visible.
			if (this.mapInfo[0] < 2) {
				this.viewRect[2] = (short) ((this.scrollBounds[0] - this.viewRect[6]) / this.mapInfo[10]);
				this.viewRect[4] = (short) ((this.scrollBounds[2] - this.viewRect[6] + this.mapInfo[10] - 1)
						/ this.mapInfo[10]);
				this.viewRect[3] = (short) ((this.scrollBounds[1] - this.viewRect[7]) / this.mapInfo[11]);
				this.viewRect[5] = (short) ((this.scrollBounds[3] - this.viewRect[7] + this.mapInfo[11] - 1)
						/ this.mapInfo[11]);
				if (this.viewRect[2] < 0) {
					this.viewRect[2] = 0;
				}

				if (this.viewRect[3] < 0) {
					this.viewRect[3] = 0;
				}

				if (this.viewRect[5] > this.viewRect[11]) {
					this.viewRect[5] = this.viewRect[11];
				}

				if (this.viewRect[4] > this.viewRect[10]) {
					this.viewRect[4] = this.viewRect[10];
				}
			} else {
				this.viewRect[3] = 0;
				this.viewRect[2] = 0;
				this.viewRect[4] = this.viewRect[10];
				this.viewRect[5] = this.viewRect[11];
			}

			// Bit 1 makes tick repaint and paint redraw the map.
			this.dirtyFlags |= 1;
			return true;
		}
	}

	// Inserts a visible unit into sortedUnits, keeping the list ordered by depth.
	public final boolean insertUnit(Unit unit) {
		// Units off screen or without frames are rejected with false. Equal depths go after the
		// match found, except at the front, where a new unit with depth equal to or below the
		// first goes before it. Inserting depth 25 into [10, 20, 30] ends with low = 1, giving
		// [10, 20, 25, 30].
		if (unit.isVisibleIn(this.scrollBounds) && unit.frames != null) {
			if (this.sortedUnits.size() == 0) {
				this.sortedUnits.addElement(unit);
			} else {
				int depth = unit.depth(this.mapInfo[0]);
				int low = 0;
				int high = this.sortedUnits.size() - 1;
				int mid = (low + high) / 2;
				if (depth <= ((Unit) this.sortedUnits.elementAt(0)).depth(this.mapInfo[0])) {
					this.sortedUnits.insertElementAt(unit, 0);
				} else {
					if (depth < ((Unit) this.sortedUnits.elementAt(high)).depth(this.mapInfo[0])) {
						while (high - low > 1) {
							int midDepth = ((Unit) this.sortedUnits.elementAt(mid)).depth(this.mapInfo[0]);
							if (depth == midDepth) {
								low = mid;
								break;
							}

							if (depth > midDepth) {
								low = mid;
							} else {
								high = mid;
							}

							mid = (low + high) / 2;
						}

						this.sortedUnits.insertElementAt(unit, low + 1);
						return true;
					}

					this.sortedUnits.insertElementAt(unit, high + 1);
				}
			}

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Offers the event to each unit with frames in list order, and stops at the first unit whose
	 * update returns true.
	 */
	public final void notifyUnits(int event, int value) {
		for (int i = 0; i < this.activeSprites.size(); ++i) {
			if (((Unit) this.activeSprites.elementAt(i)).frames != null
					&& ((Unit) this.activeSprites.elementAt(i)).update(event, value)) {
				return;
			}
		}

	}

	/**
	 * Soldier slots whose params[3] is -1 are left idle.
	 */
	public final void updateSoldiers() {
		for (int i = 0; i < this.battleState.soldiers.size(); ++i) {
			if (((Soldier) this.battleState.soldiers.elementAt(i)).params[3] != -1) {
				((Soldier) this.battleState.soldiers.elementAt(i)).update();
			}
		}

	}

	/**
	 * Runs one frame and returns true only while paused. Code 2 falls into code 1, and code 1
	 * falls into code 3, so a new map refreshes the menu, notifies units and marks both redraw
	 * bits, then moves to code 15.
	 */
	public final boolean tick(int dt) {
		if (this.paused)
			return true;

		// Advances the tick counter before the scene code is read.
		this.counters[0]++;
		int scene = this.packedCounter(0, 0, false);

		// A reload requested earlier runs before any scene work, and paint skips drawing while the
		// flag is set.
		if (this.pendingReload) {
			this.pendingReload = false;
			this.game.reloadResources();
		}

		switch (scene) {
			case 2:
				this.menu.refresh(0, true);
				this.notifyUnits(0, 0);
			case 1:
				this.menu.refresh(1, true);
				this.notifyUnits(1, 0);
				this.dirtyFlags |= 3;
			case 3:
				this.packedCounter(0, 0xF, true);
				break;
			case 4:
				// Every player timer counts down by one per tick and stops at 0; when buffTimer
				// runs out, buffType is also cleared.
				if (this.player.alertTimer > 0) {
					this.player.alertTimer--;
					if (this.player.alertTimer <= 0) {
						this.player.alertTimer = 0;
					}
				}
				if (this.player.buffTimer > 0) {
					this.player.buffTimer--;
					if (this.player.buffTimer <= 0) {
						this.player.buffTimer = 0;
						this.player.buffType = 0;
					}
				}
				if (this.player.attackTimer > 0) {
					this.player.attackTimer--;
					if (this.player.attackTimer <= 0) {
						this.player.attackTimer = 0;
					}
				}
				if (this.player.defenseTimer > 0) {
					this.player.defenseTimer--;
					if (this.player.defenseTimer <= 0) {
						this.player.defenseTimer = 0;
					}
				}
				if (this.player.speedTimer > 0) {
					this.player.speedTimer--;
					if (this.player.speedTimer <= 0) {
						this.player.speedTimer = 0;
					}
				}
				if (this.player.regenTimer > 0) {
					this.player.regenTimer--;
					if (this.player.regenTimer <= 0) {
						this.player.regenTimer = 0;
					}
				}
				if (this.player.shieldTimer > 0) {
					this.player.shieldTimer--;
					if (this.player.shieldTimer <= 0) {
						this.player.shieldTimer = 0;
					}
				}
				if (this.player.expTimer > 0) {
					this.player.expTimer--;
					if (this.player.expTimer <= 0) {
						this.player.expTimer = 0;
					}
				}
				if (this.player.goldTimer > 0) {
					this.player.goldTimer--;
					if (this.player.goldTimer <= 0) {
						this.player.goldTimer = 0;
					}
				}
				if (this.player.dropTimer > 0) {
					this.player.dropTimer--;
					if (this.player.dropTimer <= 0) {
						this.player.dropTimer = 0;
					}
				}
				if (this.player.critTimer > 0) {
					this.player.critTimer--;
					if (this.player.critTimer <= 0) {
						this.player.critTimer = 0;
					}
				}
				// Auto-use the strongest remaining potion when health drops below half.
				if (this.game.settings[3] == 1 && this.player.attributes[3] < this.player.attributes[5] / 2) {
					if (this.player.consumables[2][2] > 0) {
						this.player.useConsumable(2);
						this.battleState.showEffect(2, 8, -1, false);
						this.player.consumables[2][2]--;
						if (this.player.consumables[2][2] <= 0 && this.player.quickSlots[4] == 2) {
							this.player.quickSlots[4] = -1;
						}
					} else if (this.player.consumables[1][2] > 0) {
						this.player.useConsumable(1);
						this.battleState.showEffect(1, 8, -1, false);
						this.player.consumables[1][2]--;
						if (this.player.consumables[1][2] <= 0 && this.player.quickSlots[4] == 1) {
							this.player.quickSlots[4] = -1;
						}
					} else if (this.player.consumables[0][2] > 0) {
						this.player.useConsumable(0);
						this.battleState.showEffect(0, 8, -1, false);
						this.player.consumables[0][2]--;
						if (this.player.consumables[0][2] <= 0 && this.player.quickSlots[4] == 0) {
							this.player.quickSlots[4] = -1;
						}
					}
				}
				// If player.update returns true, tick returns at once, skipping units, soldiers,
				// animators, camera follow and the repaint request for this frame.
				if (!this.player.update(-1, dt)) {
					this.notifyUnits(-1, dt);
					this.updateSoldiers();
					if (this.animators != null) {
						for (int i = 0; i < this.animators.length; ++i) {
							this.animators[i].update();
						}
					}
					if (!this.inMenu) {
						this.hud.follow(this.player);
					}
					break;
				}
				return false;
			case 5:
				return false;
			case 6:
				// Codes 6 to 14 and 16 create their sub-screen on first use and set
				// SubScreen.active to the index that paint uses to pick it, starting at 0 for code
				// 6.
				if (this.scenes.size() == 0) {
					SubScreen.active = 0;
					this.scenes.addElement(new TitleScene(this));
				}
				((TitleScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 7:
				if (this.scenes.size() == 0) {
					SubScreen.active = 1;
					this.scenes.addElement(new ShopScene(this));
				}
				((ShopScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 8:
				if (this.scenes.size() == 0) {
					SubScreen.active = 2;
					this.scenes.addElement(new ItemScene(this));
				}
				((ItemScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 9:
				if (this.scenes.size() == 0) {
					SubScreen.active = 3;
					this.scenes.addElement(new SkillScene(this));
				}
				((SkillScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 10:
				if (this.scenes.size() == 0) {
					SubScreen.active = 4;
					this.scenes.addElement(new InventoryScene(this));
				}
				((InventoryScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 11:
				if (this.scenes.size() == 0) {
					SubScreen.active = 5;
					this.scenes.addElement(new EquipScene(this));
				}
				((EquipScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 12:
				if (this.scenes.size() == 0) {
					SubScreen.active = 6;
					this.scenes.addElement(new HelpScene(this));
				}
				((HelpScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 13:
				if (this.scenes.size() == 0) {
					SubScreen.active = 7;
					this.scenes.addElement(new SaveScene(this));
				}
				((SaveScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 14:
				if (this.scenes.size() == 0) {
					SubScreen.active = 8;
					this.scenes.addElement(new OptionScene(this));
				}
				((OptionScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			case 15:
				// Code 15 moves to play code 4 and opens the menu with the current map's flags 1
				// and 0.
				if (this.currentScreen != 36) {
					this.packedCounter(0, 4, true);
					this.menu.open(this.layerRows[1], 12, this.flagAt(-1, 1, 0, false), this.flagAt(-1, 0, 0, false),
							this.labels[1], null);
				}
				break;
			case 16:
				if (this.scenes.size() == 0) {
					SubScreen.active = 10;
					this.scenes.addElement(new QuestScene(this));
				}
				((QuestScene) this.scenes.elementAt(0)).update(dt, scene);
				break;
			default:
				break;
		}
		if (this.dirtyFlags != 0) {
			// Bit 2 rebuilds the depth list from scratch, player first.
			if ((this.dirtyFlags & 2) != 0) {
				this.sortedUnits.removeAllElements();
				this.insertUnit(this.player);

				for (int i = 0; i < this.activeSprites.size(); ++i) {
					this.insertUnit((Unit) this.activeSprites.elementAt(i));
				}
			}

			this.game.requestRepaint();
		}

		return false;
	}

	public final boolean canRetry() {
		// False only while the scene code is 4, the normal play state.
		return this.packedCounter(0, 0, false) != 4;
	}

	/**
	 * Order matters: initSubsystems must create the menu before it is refreshed, and the player
	 * must exist before reset and addItem. The progress is then saved.
	 */
	public final boolean startNewGame() {
		for (int i = 0; i < this.savedStates.length; ++i) {
			this.savedStates[i] = null;
		}

		// Clearing counters zeroes the scene code and map id before code 15 is set.
		for (int i = 0; i < this.counters.length; ++i) {
			this.counters[i] = 0;
		}

		this.paused = false;
		this.packedCounter(0, 0xF, true);
		this.initSubsystems();
		this.player = new Player(this);
		this.menu.refresh(0, false);
		this.player.reset();
		for (int quest = 0; quest < this.questProgress.length; ++quest) {
			// Every quest table row is scanned; a row whose column 0 equals the quest index
			// supplies its state and target.
			for (int entry = 0; entry < this.game.questTable.size(); ++entry) {
				// Every matching table row overwrites the quest's row, so the last match wins, and
				// a quest with no row keeps its old values.
				if (this.game.readTable(this.game.questTable, entry, 0, 0, null, false) == quest) {
					this.questProgress[quest][0] = 0;
					this.questProgress[quest][1] = (byte) this.game.readTable(this.game.questTable, entry, 1, 0, null, false);
					this.questProgress[quest][2] = (byte) this.game.readTable(this.game.questTable, entry, 2, 0, null, false);
					this.questProgress[quest][3] = (byte) this.game.readTable(this.game.questTable, entry, 3, 0, null, false);
					this.questProgress[quest][4] = 0;
				}
			}
		}

		for (int i = 0; i < this.game.sessionStats.length; ++i) {
			this.game.sessionStats[i] = 0;
		}

		this.monsterKills = this.boarKills = this.legendKills = this.skeletonKills = this.potionsDrunk = 0;

		for (int i = 0; i < 8; ++i) {
			this.rankMax[i] = 0;

			for (int j = 0; j < 2; ++j) {
				this.rankLevels[i][j] = 0;
			}
		}

		// Rank 7 starts at level 5 here. updateRank moves it to 1 to 5 once messagesSent is at least
		// 1.
		this.rankLevels[7][0] = 5;
		// The carry limit is set before the three starting items are added.
		this.player.carryLimit = 10;
		this.player.addItem(94, 6, 10, false);
		this.player.addItem(97, 6, 3, false);
		this.player.addItem(127, 6, 3, false);
		this.game.selectEntry(9, 9);
		this.game.selectEntry(14, 14);
		this.game.saveGame(true);
		return true;
	}

	/**
	 * Creates the menu and battle state that tick, enterMap and findBlockingUnit dereference.
	 */
	public final void initSubsystems() {
		this.menu = new Menu(this);
		this.battleState = new BattleState(this);
		SmsHelper.getInstance(this.game, this);
		this.animFrame = 0;
		this.animPhase = 0;
	}

	public final void resetScenes() {
		this.scenes.removeAllElements();
		// -1 tells paint to draw the world again instead of a sub-screen.
		SubScreen.active = -1;
		this.player.pendingAction = 0;
		this.battleLocked = false;
		this.inMenu = false;
		this.inEvent = false;
		this.pendingQuest = 0;
	}

	/**
	 * Asks for confirmation; only on yes does it send event 3 to menu and units and then drop hud
	 * and player. The world is unusable after that until startNewGame runs.
	 */
	public final boolean returnToTitle() {
		if (DialogManager.get(this).confirm(this.game.getText(6, -1), 0)) {
			this.menu.refresh(3, false);
			this.menu.refresh(3, true);
			this.notifyUnits(3, 0);
			this.game.releaseWorld(this);
			this.hud = null;

			DialogManager.get(this).close();
			this.player = null;
			this.game.returnToMenu();
			System.gc();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The result is reduced modulo bound only when bound is positive; otherwise it is returned
	 * unreduced.
	 */
	public final int randomBelow(int bound) {
		int value = Math.abs(this.random.nextInt());
		if (bound > 0) {
			value %= bound;
		}

		return value;
	}

	/**
	 * Draws nothing while a reload is pending, and draws the world only when bit 1 or 2 of
	 * dirtyFlags is set, the world is not hidden, and a HUD exists.
	 */
	public final void paint(Graphics g) {
		if (!this.pendingReload) {
			if ((this.dirtyFlags & 3) != 0 && !this.hideWorld && this.hud != null) {
				this.hud.paintBackground(g);
				// The map layer is skipped while either fade is being painted.
				if (!this.hud.paintFadeIn(g) && !this.hud.paintFadeOut(g)) {
					// On the screens named by overlayScreenA, overlayScreenB and overlayScreenC, an extra
					// frame is drawn at the camera origin, and bit 1 is set again so these screens
					// repaint every frame.
					if (this.overlayScreenA != this.currentScreen && this.overlayScreenB != this.currentScreen
							&& this.overlayScreenC != this.currentScreen) {
						this.hud.paintMap(g);
					} else {
						short originX = this.viewRect[6];
						short originY = this.viewRect[7];

						try {
							this.hud.paintMap(g);
							this.game.drawFrame(g, this.game.spriteFrames[this.tileRefs[1][2]][0], originX + this.hud.shakeX,
									originY + this.hud.shakeY, 0, -1, null);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// The redraw bit is set again, so these screens repaint the map every
						// frame.
						this.dirtyFlags |= 1;
					}
				}

				// Drop icons are centred by the 8-pixel offset. Type 4 uses icon 20; type 5 uses
				// the equipment table's column 2 minus 1, and other types the item table's column
				// 1 minus 1.
				for (int i = 0; i < this.battleState.drops.size(); ++i) {
					short[] drop = (short[]) this.battleState.drops.elementAt(i);
					byte icon;
					if (drop[3] == 4) {
						icon = 20;
					} else if (drop[3] == 5) {
						icon = (byte) (this.game.readTable(this.game.equipTable, drop[0], 2, 0, null, false) - 1);
					} else {
						icon = (byte) (this.game.readTable(this.game.itemTable, drop[0], 1, 0, null, false) - 1);
					}

					this.game.drawFrame(g, this.game.iconFrames, drop[1] + this.viewRect[6] - 8, drop[2] + this.viewRect[7] - 8,
							9, icon, this.scrollBounds);
				}

				// On screen 0, two copies of the animation frame are drawn 268 pixels apart in x,
				// moving with the HUD scroll, as long as animFrame is a valid frame index.
				if (this.currentScreen == 0 && this.animFrame < this.game.spriteFrames[this.tileRefs[0][2]].length) {
					this.game.drawFrame(g, this.game.spriteFrames[this.tileRefs[0][2]][this.animFrame], 268 + this.hud.scrollX,
							GameApp.screenHeight / 2, this.animPhase, -1, null);
					this.game.drawFrame(g, this.game.spriteFrames[this.tileRefs[0][2]][this.animFrame], this.hud.scrollX + 536,
							GameApp.screenHeight / 2, this.animPhase, -1, null);
				}

				this.hud.paintEffects(g);
				if (this.hud.shakeTime > 0) {
					this.hud.shakeTime--;
				}

				if (this.hud.shakeStrength > 0) {
					g.translate(-this.hud.shakeX, -this.hud.shakeY);
				}

				this.paintAnimators(g);
				this.player.paint(g);
				// The alert icon is centred on screen; on screens 4 and 0 the alert is cancelled
				// instead of drawn.
				if (this.player.alertTimer > 0) {
					if (this.currentScreen != 4 && this.currentScreen != 0) {
						this.game.drawFrame(g, this.game.iconFrames, GameApp.screenWidth / 2, GameApp.screenHeight / 2, 19, -1,
								null);
					} else {
						this.player.alertTimer = 0;
					}
				}

				this.hud.paintOverlay(g);
			}

			// When a sub-screen is active, paint returns before clearing dirtyFlags, so the world
			// keeps redrawing on each frame beneath it.
			if (SubScreen.active != -1) {
				if (this.scenes != null && this.scenes.size() != 0) {
					this.hideWorld = false;
					switch (SubScreen.active) {
					case 0:
						((TitleScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 1:
						((ShopScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 10:
						((QuestScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 2:
						((ItemScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 3:
						((SkillScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 4:
						((InventoryScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 5:
						((EquipScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 6:
						((HelpScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 7:
						((SaveScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					case 8:
						((OptionScene) this.scenes.elementAt(0)).paint(g, SubScreen.active);
						return;
					default:
						return;
					}
				}

				return;
			}

			// The quest panel shows only for a tracked quest whose column 1 holds 2 while
			// questVisible is set.
			if (this.activeQuest != -1 && this.questProgress[this.activeQuest][1] == 2 && this.questVisible) {
				this.paintQuest(g, this.activeQuest);
			}

			this.dirtyFlags = 0;
		}

	}

	public final void paintAnimators(Graphics g) {
		// Only the listed screens draw the animator, passing it lastRoll.
		if (this.animators != null && !this.hud.hidden) {
			switch (this.currentScreen) {
			case 8:
			case 9:
			case 14:
			case 15:
			case 16:
			case 20:
			case 21:
			case 25:
			case 26:
			case 27:
				this.animators[0].paint(g, lastRoll);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Reads, or writes when write is set, one saved flag of a map; a negative mapId means the
	 * current map. It returns 7 for an unvisited map or an out-of-range index, and 0 after a
	 * write.
	 */
	public final byte flagAt(int mapId, int index, int value, boolean write) {
		if (mapId < 0) {
			mapId = this.packedCounter(2, 0, false);
		}

		byte[] flags = this.savedStates[mapId];
		if (flags == null) {
			return 7;
		} else if (index >= 0 && index < flags.length) {
			if (write) {
				flags[index] = (byte) value;
				return 0;
			} else {
				return flags[index];
			}
		} else {
			return 7;
		}
	}

	// Fields below 4 are bytes packed into counters[1]; higher ones are 16-bit fields of counters[2].
	public final int packedCounter(int field, int value, boolean write) {
		int result = 0;
		// Reads or writes one field. Writing 7 to field 2 clears bits 16 to 23 of counters[1] and
		// ORs in 7 << 16, after which a read of field 2 returns 7.
		if (write) {
			if (field < 4) {
				this.counters[1] &= ~(255 << field * 8);
				this.counters[1] |= value << field * 8;
			} else {
				this.counters[2] &= ~(65535 << field * 16);
				this.counters[2] |= value << field * 16;
			}
		} else if (field < 4) {
			result = this.counters[1] >> field * 8 & 255;
		} else {
			result = this.counters[2] >> field * 16 & 65535;
		}

		return result;
	}

	/**
	 * Returns the level byte of the first inventory entry with this id, or of the consumable when
	 * fromInventory is false. With countEquipped, an item worn in one of player.state[14..19],
	 * stored 1-based, adds 1: entry level 3 with state[14] equal to id + 1 gives 4.
	 */
	public final byte itemLevel(int itemId, boolean fromInventory, boolean countEquipped) {
		byte level = 0;
		byte[] entry;
		if (fromInventory) {
			for (int i = 0; i < this.player.inventory.size(); ++i) {
				entry = (byte[]) this.player.inventory.elementAt(i);
				if (itemId == entry[0]) {
					level = entry[2];
					break;
				}
			}

			if (!countEquipped) {
				return level;
			}

			for (int i = 0; i < 6; ++i) {
				if (itemId == this.player.state[14 + i] - 1) {
					return (byte) (level + 1);
				}
			}
		} else {
			entry = this.player.consumables[itemId];
			level = entry[2];
		}

		return level;
	}

	/**
	 * Item ids are 1-based: id 5 reads row 4 of the item table, column 6, and 0 or below gives -1.
	 */
	public final byte tileOf(short itemId) {
		byte tile;
		if (itemId > 0) {
			tile = (byte) this.game.readTable(this.game.itemTable, itemId - 1, 6, 0, null, false);
		} else {
			tile = -1;
		}

		return tile;
	}

	/**
	 * Only an active quest (state 1) whose count has reached its target becomes done. The pending
	 * notice is set to 9 only when none is already queued.
	 */
	public final void checkQuestDone(int quest) {
		if (this.questProgress[quest][0] == 1 && this.questProgress[quest][4] >= this.questProgress[quest][3]) {
			this.questProgress[quest][0] = 2;
			if (this.pendingQuest == 0) {
				this.pendingQuest = 9;
			}
		}

	}

	/**
	 * Rank 3 at level 2 reads index 3 * 6 + 2 = 20.
	 */
	public final String skillName(int rank) {
		return this.skillNames[rank * 6 + this.rankLevels[rank][0]];
	}

	/**
	 * Reads the entry one level above the current one.
	 */
	public final String skillDesc(int rank) {
		return this.skillNames[rank * 6 + this.rankLevels[rank][0] + 1];
	}

	public final String bonusText(int rank) {
		return this.bonusTexts[rank * 6 + this.rankLevels[rank][0]];
	}

	public final String bonusDesc(int rank) {
		return this.bonusTexts[rank * 6 + this.rankLevels[rank][0] + 1];
	}

	public final String goalText(int rank) {
		return this.goalTexts[rank * 6 + this.rankLevels[rank][0]];
	}

	/**
	 * Ranks 0 to 2 and 4 to 6 set the level from their count's highest met threshold, and keep the
	 * level when no threshold is met. boarKills of 75 gives rank 0 level 3. A new maximum is
	 * announced only when announce is set, and rank 0 does not announce level 1.
	 */
	public final void updateRank(int rank, boolean announce) {
		switch (rank) {
		case 0:
			if (this.boarKills >= 200) {
				this.rankLevels[rank][0] = 5;
			} else if (this.boarKills >= 100) {
				this.rankLevels[rank][0] = 4;
			} else if (this.boarKills >= 50) {
				this.rankLevels[rank][0] = 3;
			} else if (this.boarKills >= 30) {
				this.rankLevels[rank][0] = 2;
			} else if (this.boarKills >= 3) {
				this.rankLevels[rank][0] = 1;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce && this.rankMax[rank] != 1) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		case 1:
			if (this.legendKills >= 6) {
				this.rankLevels[rank][0] = 5;
			} else if (this.legendKills >= 4) {
				this.rankLevels[rank][0] = 4;
			} else if (this.legendKills >= 3) {
				this.rankLevels[rank][0] = 3;
			} else if (this.legendKills >= 2) {
				this.rankLevels[rank][0] = 2;
			} else if (this.legendKills >= 1) {
				this.rankLevels[rank][0] = 1;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		case 2:
			if (this.skeletonKills >= 200) {
				this.rankLevels[rank][0] = 5;
			} else if (this.skeletonKills >= 100) {
				this.rankLevels[rank][0] = 4;
			} else if (this.skeletonKills >= 50) {
				this.rankLevels[rank][0] = 3;
			} else if (this.skeletonKills >= 30) {
				this.rankLevels[rank][0] = 2;
			} else if (this.skeletonKills >= 10) {
				this.rankLevels[rank][0] = 1;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		case 3:
			// The gold rank only rises: a lower gold total never lowers the stored level.
			byte goldLevel = 0;
			if (this.player.gold >= 99999) {
				goldLevel = 5;
			} else if (this.player.gold >= 50000) {
				goldLevel = 4;
			} else if (this.player.gold >= 10000) {
				goldLevel = 3;
			} else if (this.player.gold >= 5000) {
				goldLevel = 2;
			} else if (this.player.gold >= 1000) {
				goldLevel = 1;
			}

			if (goldLevel > this.rankLevels[rank][0]) {
				this.rankLevels[rank][0] = goldLevel;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		case 4:
			if (this.monsterKills >= 400) {
				this.rankLevels[rank][0] = 5;
			} else if (this.monsterKills >= 300) {
				this.rankLevels[rank][0] = 4;
			} else if (this.monsterKills >= 150) {
				this.rankLevels[rank][0] = 3;
			} else if (this.monsterKills >= 50) {
				this.rankLevels[rank][0] = 2;
			} else if (this.monsterKills >= 20) {
				this.rankLevels[rank][0] = 1;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		case 5:
			if (this.potionsDrunk >= 90) {
				this.rankLevels[rank][0] = 5;
			} else if (this.potionsDrunk >= 70) {
				this.rankLevels[rank][0] = 4;
			} else if (this.potionsDrunk >= 50) {
				this.rankLevels[rank][0] = 3;
			} else if (this.potionsDrunk >= 30) {
				this.rankLevels[rank][0] = 2;
			} else if (this.potionsDrunk >= 10) {
				this.rankLevels[rank][0] = 1;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		case 6:
			// Rank 6 takes its level from player.state[5].
			if (this.player.state[5] >= 50) {
				this.rankLevels[rank][0] = 5;
			} else if (this.player.state[5] >= 35) {
				this.rankLevels[rank][0] = 4;
			} else if (this.player.state[5] >= 20) {
				this.rankLevels[rank][0] = 3;
			} else if (this.player.state[5] >= 10) {
				this.rankLevels[rank][0] = 2;
			} else if (this.player.state[5] >= 5) {
				this.rankLevels[rank][0] = 1;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		case 7:
			// While rank 7's bonus is applied ([1] == 1), the old level's bonus is removed before
			// the new one is added. From level 2 at 8 messages, the net change is +20, +20, +60.
			// The 1-message branch makes no such swap.
			if (this.messagesSent >= 16) {
				if (this.rankLevels[rank][1] == 1) {
					this.applyRankBonus(this.rankLevels[rank][0], -1);
					this.rankLevels[rank][0] = 5;
					this.applyRankBonus(this.rankLevels[rank][0], 1);
				}

				this.rankLevels[rank][0] = 5;
			} else if (this.messagesSent >= 12) {
				if (this.rankLevels[rank][1] == 1) {
					this.applyRankBonus(this.rankLevels[rank][0], -1);
					this.rankLevels[rank][0] = 4;
					this.applyRankBonus(this.rankLevels[rank][0], 1);
				}

				this.rankLevels[rank][0] = 4;
			} else if (this.messagesSent >= 8) {
				if (this.rankLevels[rank][1] == 1) {
					this.applyRankBonus(this.rankLevels[rank][0], -1);
					this.rankLevels[rank][0] = 3;
					this.applyRankBonus(this.rankLevels[rank][0], 1);
				}

				this.rankLevels[rank][0] = 3;
			} else if (this.messagesSent >= 4) {
				if (this.rankLevels[rank][1] == 1) {
					this.applyRankBonus(this.rankLevels[rank][0], -1);
					this.rankLevels[rank][0] = 2;
					this.applyRankBonus(this.rankLevels[rank][0], 1);
				}

				this.rankLevels[rank][0] = 2;
			} else if (this.messagesSent >= 1) {
				this.rankLevels[rank][0] = 1;
			}

			if (this.rankLevels[rank][0] > this.rankMax[rank]) {
				this.rankMax[rank] = this.rankLevels[rank][0];
				if (announce) {
					DialogManager.get(this).show("Đạt được khả năng mới", null, 2);
				}
			}
			break;
		default:
			break;
		}

	}

	/**
	 * sign 1 adds and -1 removes the stat gains of a rank 7 level; level 2 with sign -1 takes 10,
	 * 10 and 30 off attributes 7, 9 and 5. Other levels change nothing.
	 */
	public final void applyRankBonus(int level, int sign) {
		switch (level) {
		case 1:
			this.player.attributes[7] += 2 * sign;
			this.player.attributes[9] += 2 * sign;
			this.player.attributes[5] += 6 * sign;
			break;
		case 2:
			this.player.attributes[7] += 10 * sign;
			this.player.attributes[9] += 10 * sign;
			this.player.attributes[5] += 30 * sign;
			break;
		case 3:
			this.player.attributes[7] += 30 * sign;
			this.player.attributes[9] += 30 * sign;
			this.player.attributes[5] += 90 * sign;
			break;
		case 4:
			this.player.attributes[7] += 40 * sign;
			this.player.attributes[8] += 40 * sign;
			this.player.attributes[9] += 40 * sign;
			this.player.attributes[5] += 120 * sign;
			break;
		case 5:
			this.player.attributes[7] += 30 * sign;
			this.player.attributes[8] += 30 * sign;
			this.player.attributes[9] += 30 * sign;
			this.player.attributes[5] += 90 * sign;
			break;
		default:
			return;
		}

	}

	/**
	 * Pauses the music, builds the offer text from line offerId of texts[30] and sends it through
	 * SmsHelper. The send result is returned after the current screen's music resumes, when music
	 * is on.
	 */
	public final boolean sendSmsOffer(int offerId, String label, int quantity, int option) {
		this.game.playMusic(-1, 0);
		// unitPrice 20 with quantity 5 gives a total of 100 / 10 = 10.
		String totalPrice = Integer.toString(Config.unitPrice * quantity / 10);
		String text = GameApp.split(this.game.texts[30], '\n')[offerId];
		// Some offers append the sent count and how many remain. Each reads its own smsSentCounts
		// slot (offer 0 reads slot 2, offer 8 reads slot 1) against a goal of 2, or 3 for offer 17
		// and 4 for offer 18.
		if (offerId == 7) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[7] + "条短信，还需发送" + (2 - this.game.smsSentCounts[7])
					+ "条短信。您已购买过" + this.game.settings[2] + "Thứ kinh hỉ thăng cấp.";
		} else if (offerId == 0) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[2] + "条短信，还需发送" + (2 - this.game.smsSentCounts[2])
					+ "Điều đoản tín.";
		} else if (offerId == 2) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[0] + "条短信，还需发送" + (2 - this.game.smsSentCounts[0])
					+ "Điều đoản tín.";
		} else if (offerId == 6) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[3] + "条短信，还需发送" + (2 - this.game.smsSentCounts[3])
					+ "Điều đoản tín.";
		} else if (offerId == 8) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[1] + "条短信，还需发送" + (2 - this.game.smsSentCounts[1])
					+ "Điều đoản tín.";
		} else if (offerId == 17) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[4] + "条短信，还需发送" + (3 - this.game.smsSentCounts[4])
					+ "Điều đoản tín.";
		} else if (offerId == 18) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[5] + "条短信，还需发送" + (4 - this.game.smsSentCounts[5])
					+ "Điều đoản tín.";
		} else if (offerId == 11) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[8] + "条短信，还需发送" + (2 - this.game.smsSentCounts[8])
					+ "Điều đoản tín.";
		} else if (offerId == 13) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[9] + "条短信，还需发送" + (2 - this.game.smsSentCounts[9])
					+ "Điều đoản tín.";
		} else if (offerId == 15) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[10] + "条短信，还需发送" + (2 - this.game.smsSentCounts[10])
					+ "Điều đoản tín.";
		} else if (offerId == 16) {
			text = text + "Đã gửi tin nhắn" + this.game.smsSentCounts[11] + "条短信，还需发送" + (2 - this.game.smsSentCounts[11])
					+ "Điều đoản tín.";
		}

		// [TOTAL_PRICE] is replaced first, then [PRICE], and the fixed notice is appended after
		// both.
		text = replaceToken(replaceToken(text, "[TOTAL_PRICE]", totalPrice), "[PRICE]", Config.priceText(false))
				+ "您将选择使用由示例公司提供的手机游戏业务，信息费1元/条，继续点播开始享受服务，点击返回则不扣费。客服电话：02100000000。";
		boolean sent = SmsHelper.getInstance(this.game, this).send(0, Config.serviceNumber, Config.serviceCode, text, quantity, option);
		if (this.game.musicEnabled) {
			this.game.musicResumed = true;
			this.game.playMusic(this.game.screenMusic[this.currentScreen], -1);
		}

		return sent;
	}

	// Replaces every occurrence of token in source with value.
	public static final String replaceToken(String source, String token, String value) {
		// When token and value are the same reference, source is returned unchanged. "a[P]b[P]"
		// with token "[P]" and value "1" becomes "a1b1".
		String done = "";
		String rest = source;
		if (token == value) {
			return source;
		} else {
			int index = rest.indexOf(token);

			while (index >= 0) {
				done = done + rest.substring(0, index) + value;
				if ((index += token.length()) >= source.length()) {
					rest = "";
					break;
				}

				rest = rest.substring(index);
				index = rest.indexOf(token);
			}

			return done + rest;
		}
	}

	/**
	 * The progress line gets "current/target" appended. When the counts match, the line is replaced
	 * by the completion text, and the quest hides once the scroll reaches 30.
	 */
	public final void paintQuest(Graphics g, byte quest) {
		String[] lines = GameApp.split(this.game.texts[10 + quest], '\n');
		lines[0] = lines[0] + "   " + this.questProgress[quest][4] + "/" + this.questProgress[quest][3];
		if (this.questProgress[quest][4] == this.questProgress[quest][3]) {
			lines[0] = "Nhi\u1ec7m v\u1ee5 ho\u00e0n th\u00e0nh";
			if (this.questScroll == 30) {
				this.questVisible = false;
			}
		}

		// Each call moves the line down 3 pixels from y = 120. After 10 calls questScroll reaches
		// 30 and drawing stops, and a completed quest is hidden on the next call.
		if (this.questScroll < 30) {
			GameApp.drawOutlinedText(lines[0], 20, 120 + this.questScroll, g, 5912108, 13669736, 20);
			this.questScroll += 3;
		}

	}
}
