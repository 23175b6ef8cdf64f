package unnamed;

/** Scene 12: the help text, texts[7]. */
public final class HelpScene extends SubScreen {
	public HelpScene(GameWorld world) {
		super(world, 6);
		this.rows = GameApp.split(world.game.getText(7, -1), '\n');
	}
}
