package unnamed;

/** Scene 13: saves the game and says so. */
public final class SaveScene extends SubScreen {
	public SaveScene(GameWorld world) {
		super(world, 7);
		world.game.saveGame(true);
		this.note = world.messages[5];
	}
}
