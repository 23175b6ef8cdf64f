package unnamed;

/** Scene 14: music on and off, and the auto-potion (settings[3]). */
public final class OptionScene extends SubScreen {
	public OptionScene(GameWorld world) {
		super(world, 8);
	}

	public void fill() {
		GameApp game = this.world.game;
		this.rows = new String[] { game.getText(4, 0) + (game.musicEnabled ? "  ON" : "  OFF"),
				game.getText(4, 1) + (game.settings[3] == 1 ? "  ON" : "  OFF") };
	}

	public void choose(int row) {
		GameApp game = this.world.game;
		if (row == 0) {
			game.musicEnabled = !game.musicEnabled;
			// Switching music on restarts the current screen's track looping forever; switching it
			// off stops it.
			game.playMusic(game.musicEnabled ? game.screenMusic[this.world.currentScreen] : -1, -1);
		} else {
			// 1 minus the value flips 0 and 1.
			game.settings[3] = (byte) (1 - game.settings[3]);
		}
	}
}
