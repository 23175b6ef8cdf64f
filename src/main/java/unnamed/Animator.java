package unnamed;

import javax.microedition.lcdui.Graphics;

/** Falling particles drawn over the screens of GameWorld.paintAnimators. */
public final class Animator {
	public GameWorld world;
	public int speed;
	public short[] positions;

	public Animator(int count, int speed, GameWorld world) {
		this.world = world;
		this.speed = speed;
		this.positions = new short[count * 2];
		for (int i = 0; i < this.positions.length; ++i) {
			this.positions[i] = (short) world.randomBelow(i % 2 == 0 ? GameApp.screenWidth : GameApp.screenHeight);
		}
	}

	/** Each particle falls by speed plus its index parity and drifts, wrapping at the bottom. */
	public final void update() {
		for (int i = 0; i < this.positions.length; i += 2) {
			this.positions[i] = (short) ((this.positions[i] + (i >> 1) % 3 - 1 + GameApp.screenWidth) % GameApp.screenWidth);
			this.positions[i + 1] = (short) ((this.positions[i + 1] + this.speed + (i >> 1) % 2) % GameApp.screenHeight);
		}
	}

	/** Variant 0 draws white flakes; any other variant draws them larger in yellow. */
	public final void paint(Graphics g, int variant) {
		g.setColor(variant == 0 ? 0xFFFFFF : 0xFFE060);
		for (int i = 0; i < this.positions.length; i += 2) {
			g.fillRect(this.positions[i], this.positions[i + 1], 2 + variant, 2 + variant);
		}
	}
}
