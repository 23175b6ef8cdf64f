package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base of the sub screens: a titled list over the world, chosen with the arrows and FIRE; the right
 * soft key goes back to play. active names the scene class shown (-1: none).
 */
public class SubScreen {
	public static byte active = -1;
	public GameWorld world;
	public String title;
	public String[] rows = new String[0];
	/** Lines shown under the list: the result of the last choice or details of the row. */
	public String note = "";
	public int cursor;

	public SubScreen(GameWorld world, int title) {
		this.world = world;
		this.title = world.game.getText(2, title);
	}

	public void update(int dt, int scene) {
		int key = this.world.game.takeKey();
		if (key == -7) {
			this.world.resetScenes();
			this.world.packedCounter(0, 4, true);
			return;
		}
		this.fill();
		if (this.rows.length > 0) {
			if (key == Canvas.UP || key == Canvas.DOWN) {
				this.cursor = (this.cursor + (key == Canvas.UP ? this.rows.length - 1 : 1)) % this.rows.length;
			} else if (key == Canvas.FIRE) {
				this.choose(this.cursor);
				this.fill();
			}
		}
		this.world.dirtyFlags |= 1;
	}

	/** Column 0 of a table row: the name of an item or a piece of equipment. */
	public final String name(Vector table, int row) {
		String[] name = { "?" };
		this.world.game.readTable(table, row, 0, 0, name, false);
		return name[0];
	}

	/** A bag entry's name: equipment (type 5) from equipTable, anything else from itemTable. */
	public final String name(byte[] entry) {
		return this.name(entry[1] == 5 ? this.world.game.equipTable : this.world.game.itemTable, entry[0]);
	}

	/** Sets rows (and note) from the world. */
	public void fill() {
	}

	public void choose(int row) {
	}

	public void paint(Graphics g, int active) {
		int width = GameApp.screenWidth;
		g.setColor(0x182838);
		g.fillRect(4, 4, width - 8, GameApp.screenHeight - 8);
		GameApp.drawOutlinedText(this.title, width / 2, 8, g, 0, 0xFFD040, Graphics.TOP | Graphics.HCENTER);
		int top = Math.min(0, GameApp.screenHeight - 100 - this.cursor * 14);
		for (int i = 0; i < this.rows.length; ++i) {
			g.setColor(i == this.cursor ? 0xFFFF00 : 0xFFFFFF);
			g.drawString(this.rows[i], 10, 30 + top + i * 14, Graphics.TOP | Graphics.LEFT);
		}
		String[] lines = GameApp.split(this.note, '\n');
		g.setColor(0x80FF80);
		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i], 10, GameApp.screenHeight - 10 - (lines.length - i) * 14, Graphics.TOP | Graphics.LEFT);
		}
	}
}
