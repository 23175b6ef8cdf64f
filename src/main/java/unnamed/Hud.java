package unnamed;

import javax.microedition.lcdui.Graphics;

/** The camera, the map and unit paint, the effects, the shake and the HP and gold overlay. */
public final class Hud {
	public GameWorld world;
	public int shakeX;
	public int shakeY;
	public int shakeTime;
	public int shakeStrength;
	public int scrollX;
	public boolean hidden;
	/** Frames of black left: positive fades in, negative fades out. */
	public int fade;
	/** The tile strip: a ground value g draws cell tileFlags[g * 2 - 2]. */
	private short[] tileFrame = { 0, 32, 16, 16, 8 };

	public Hud(GameWorld world) {
		this.world = world;
	}

	public final void reset() {
		this.fade = 4;
		this.shakeTime = 0;
		this.shakeStrength = 0;
		this.shakeX = 0;
		this.shakeY = 0;
		this.hidden = false;
	}

	/** Centres the camera on the player, shakes while shakeTime lasts and scrolls screen 0's animation. */
	public final void follow(Player player) {
		if (this.shakeTime > 0) {
			this.shakeX = this.world.randomBelow(this.shakeStrength * 2 + 1) - this.shakeStrength;
			this.shakeY = this.world.randomBelow(this.shakeStrength * 2 + 1) - this.shakeStrength;
		} else {
			this.shakeStrength = this.shakeX = this.shakeY = 0;
		}
		if (--this.scrollX <= -268) {
			this.scrollX = 0;
		}
		// Forced, so every tick repaints: fades, the shake and the animations move each frame.
		this.world.centerCamera(player.x, player.y, false, true);
	}

	public final void paintBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameApp.screenWidth, GameApp.screenHeight);
	}

	/** While fading, the screen stays black (cleared by paintBackground). */
	public final boolean paintFadeIn(Graphics g) {
		return this.fade > 0 && --this.fade >= 0;
	}

	public final boolean paintFadeOut(Graphics g) {
		return this.fade < 0 && ++this.fade <= 0;
	}

	/** The visible cells, then the sorted units but the player, then the active soldiers. */
	public final void paintMap(Graphics g) {
		GameWorld world = this.world;
		short[] at = new short[2];
		for (int row = world.viewRect[3]; row < world.viewRect[5]; ++row) {
			for (int col = world.viewRect[2]; col < world.viewRect[4]; ++col) {
				int ground = world.tileGrid[row][col] >> world.mapInfo[1] & world.layerMasks[0];
				if (ground > 0) {
					world.tileToScreen(col, row, at);
					world.game.drawFrame(g, this.tileFrame, at[0] + world.viewRect[6] + this.shakeX - (world.mapInfo[10] >> 1),
							at[1] + world.viewRect[7] + this.shakeY - (world.mapInfo[11] >> 1), 0, world.tileFlags[ground * 2 - 2], null);
				}
			}
		}
		for (int i = 0; i < world.sortedUnits.size(); ++i) {
			if (world.sortedUnits.elementAt(i) != world.player) {
				((Unit) world.sortedUnits.elementAt(i)).paint(g);
			}
		}
		for (int i = 0; i < world.battleState.soldiers.size(); ++i) {
			Soldier soldier = (Soldier) world.battleState.soldiers.elementAt(i);
			if (soldier.params[3] != -1) {
				soldier.paint(g);
			}
		}
	}

	/** Each effect shows its icon over its unit for its ticks. */
	public final void paintEffects(Graphics g) {
		GameWorld world = this.world;
		for (int i = world.battleState.effects.size() - 1; i >= 0; --i) {
			int[] effect = (int[]) world.battleState.effects.elementAt(i);
			Unit unit = effect[2] < 0 ? (Unit) world.player : (Unit) world.battleState.soldiers.elementAt(effect[2]);
			world.game.drawFrame(g, world.game.iconFrames, unit.x + world.viewRect[6] - 8, unit.y + world.viewRect[7] - 28, 0, effect[0],
					null);
			if (--effect[1] <= 0) {
				world.battleState.effects.removeElementAt(i);
			}
		}
	}

	/** HP and gold, and the map menu while it is open. */
	public final void paintOverlay(Graphics g) {
		Player player = this.world.player;
		GameApp.drawOutlinedText("HP " + player.attributes[3] + "/" + player.attributes[5] + "  $" + player.gold, 4, 2, g, 0, 0xFFFFFF,
				Graphics.TOP | Graphics.LEFT);
		if (this.world.inMenu) {
			this.world.menu.paint(g);
		}
	}
}
