package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A message box over the world: show waits for any key, confirm for FIRE (yes) or the right soft key (no). */
public final class DialogManager {
	private static DialogManager instance;
	public GameWorld world;
	public boolean visible;
	public String text;
	public int kind;

	public static DialogManager get(GameWorld world) {
		if (instance == null) {
			instance = new DialogManager();
		}
		instance.world = world;
		return instance;
	}

	/** The game loop closes it at the next key. Kind 2 (an announcement) is drawn in gold. */
	public final void show(String text, String title, int kind) {
		this.text = title == null ? text : title + "\n" + text;
		this.kind = kind;
		this.visible = true;
	}

	/** Blocks the calling game thread until FIRE or the right soft key and returns the answer. */
	public final boolean confirm(String text, int kind) {
		GameApp game = this.world.game;
		this.show(text, null, kind);
		game.takeKey();
		while (true) {
			game.requestRepaint();
			int key = game.takeKey();
			if (key == Canvas.FIRE || key == -7) {
				this.close();
				return key == Canvas.FIRE;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public final void close() {
		this.visible = false;
		this.text = null;
	}

	/** The text wrapped to the screen width in a box at the bottom. */
	public final void paint(Graphics g) {
		String text = this.text;
		if (text == null) {
			return;
		}
		Font font = Font.getDefaultFont();
		Vector lines = new Vector();
		String[] paragraphs = GameApp.split(text, '\n');
		for (int p = 0; p < paragraphs.length; ++p) {
			String rest = paragraphs[p];
			while (rest.length() > 0) {
				int end = rest.length();
				while (font.stringWidth(rest.substring(0, end)) > GameApp.screenWidth - 16) {
					int space = rest.lastIndexOf(' ', end - 1);
					end = space > 0 ? space : end - 1;
				}
				lines.addElement(rest.substring(0, end));
				rest = rest.substring(end).trim();
			}
		}
		int height = lines.size() * font.getHeight() + 8;
		int top = Math.max(0, GameApp.screenHeight - height);
		g.setColor(0x000040);
		g.fillRect(0, top, GameApp.screenWidth, height);
		g.setColor(this.kind == 2 ? 0xFFD040 : 0xFFFFFF);
		g.drawRect(1, top + 1, GameApp.screenWidth - 3, height - 3);
		for (int i = 0; i < lines.size(); ++i) {
			g.drawString((String) lines.elementAt(i), 8, top + 4 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}
}
