package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The map's menu: labels[1] with the scene of each entry in layerRows[1]; scene 0 returns to the title. */
public final class Menu {
	public GameWorld world;
	public int[] scenes = new int[0];
	public String[] labels = new String[0];
	public int lineHeight;
	public boolean enabled;
	public int cursor;

	public Menu(GameWorld world) {
		this.world = world;
	}

	/** Every map event closes the menu and puts the cursor back on top. */
	public final void refresh(int event, boolean entering) {
		this.cursor = 0;
		this.world.inMenu = false;
	}

	/** enabled is the map's saved flag for its menu row: 1 lets the soft key open it; no title is drawn. */
	public final void open(int[] scenes, int lineHeight, byte enabled, byte entryFlag, String[] labels, String title) {
		this.scenes = scenes;
		this.lineHeight = lineHeight;
		this.enabled = enabled == 1;
		this.labels = labels;
		this.cursor = 0;
	}

	/** Arrows choose and FIRE goes to the chosen scene; true when play has left for the title. */
	public final boolean update(int key) {
		if (key == Canvas.UP || key == Canvas.DOWN) {
			this.cursor = (this.cursor + (key == Canvas.UP ? this.scenes.length - 1 : 1)) % this.scenes.length;
		} else if (key == Canvas.FIRE) {
			this.world.inMenu = false;
			this.world.hud.hidden = false;
			if (this.scenes[this.cursor] == 0) {
				return this.world.returnToTitle();
			}
			this.world.packedCounter(0, this.scenes[this.cursor], true);
		}
		this.world.dirtyFlags |= 1;
		return false;
	}

	public final void paint(Graphics g) {
		int height = this.labels.length * this.lineHeight + 8;
		g.setColor(0x203050);
		g.fillRect(4, GameApp.screenHeight - height - 4, 100, height);
		for (int i = 0; i < this.labels.length; ++i) {
			g.setColor(i == this.cursor ? 0xFFFF00 : 0xFFFFFF);
			g.drawString(this.labels[i], 10, GameApp.screenHeight - height + i * this.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
