package unnamed;

/** Scene 6: the game's title and the map's name. */
public final class TitleScene extends SubScreen {
	public TitleScene(GameWorld world) {
		super(world, 0);
		this.rows = new String[] { world.game.getText(0, -1), world.labels[0][0] };
	}
}
