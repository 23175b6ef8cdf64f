package unnamed;

import javax.microedition.lcdui.Graphics;

/** A map sprite or a frameless trigger cell, placed at the centre of its grid cell. */
public class Unit {
	public GameWorld world;
	public byte[] hitbox = { -5, -5, 5, 5 };
	public byte[] state = new byte[43];
	public boolean active;
	public boolean collidable;
	public short[][] frames;
	public int flags;
	public int extra;
	public int spriteIndex;
	public short x;
	public short y;
	public int phase;

	public Unit(GameWorld world) {
		this.world = world;
	}

	public final void setCollidable(boolean collidable) {
		this.collidable = collidable;
	}

	public final void init(int col, int row, short[][] frames, int flags, int extra, int spriteIndex) {
		short[] at = this.world.tileToScreen(col, row, new short[2]);
		this.x = at[0];
		this.y = at[1];
		this.frames = frames;
		this.flags = flags;
		this.extra = extra;
		this.spriteIndex = spriteIndex;
		this.active = true;
	}

	/** Frameless triggers always overlap; sprites only while they collide. */
	public final boolean overlaps(short[] box) {
		short[] own = { (short) (this.x + this.hitbox[0]), (short) (this.y + this.hitbox[1]), (short) (this.x + this.hitbox[2]),
				(short) (this.y + this.hitbox[3]) };
		return (this.collidable || this.frames == null) && GameApp.intersects(own, box);
	}

	public final boolean isVisibleIn(short[] screenBox) {
		int left = this.x + this.world.viewRect[6];
		int top = this.y + this.world.viewRect[7];
		short[] own = { (short) (left - 32), (short) (top - 32), (short) (left + 32), (short) (top + 32) };
		return GameApp.intersects(own, screenBox);
	}

	/** Units further down the screen are drawn later. */
	public final int depth(int mapType) {
		return this.y;
	}

	/**
	 * -1 animates; 4 is the player touching a frameless trigger: an extra value below 200 names map
	 * extra - 1, which is entered; 200 and above mark spawn cells.
	 */
	public boolean update(int event, int value) {
		if (event == -1) {
			this.phase++;
		} else if (event == 4 && this.frames == null && this.extra < 200) {
			this.world.game.enterAtEntry(this.extra - 1);
			return true;
		}
		return false;
	}

	/** Draws the frame for the facing in state[9], centred on the unit. */
	public void paint(Graphics g) {
		short[] frame = this.frames[this.state[9] % this.frames.length];
		this.world.game.drawFrame(g, frame, this.x + this.world.viewRect[6] + this.world.hud.shakeX - frame[2] / 2,
				this.y + this.world.viewRect[7] + this.world.hud.shakeY - frame[3] / 2, this.phase >> 2, -1, null);
	}
}
