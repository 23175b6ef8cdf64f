/*
 * Lists each quest row of questTable with its state text and its count against progress[3], and on
 * FIRE takes the chosen quest if it is still in state 0.
 */
package unnamed;

/** Scene 16: the quests of questTable with their state and count; FIRE takes one not yet taken. */
public final class QuestScene extends SubScreen {
	public QuestScene(GameWorld world) {
		super(world, 9);
	}

	public void fill() {
		GameWorld world = this.world;
		this.rows = new String[world.game.questTable.size()];
		for (int i = 0; i < this.rows.length; ++i) {
			// Column 0 of the table row is the quest number; it indexes questProgress and picks
			// text group 10 + quest, so quest 2 shows its name from group 12.
			int quest = world.game.readTable(world.game.questTable, i, 0, 0, null, false);
			byte[] progress = world.questProgress[quest];
			this.rows[i] = world.game.getText(10 + quest, 1) + "  " + world.game.getText(5, progress[0]) + " " + progress[4] + "/"
					+ progress[3];
		}
	}

	public void choose(int row) {
		GameWorld world = this.world;
		int quest = world.game.readTable(world.game.questTable, row, 0, 0, null, false);
		// Only a quest in state 0 is taken; choosing one already taken (1) or done (2) changes
		// nothing. Taking it also makes it the active, visible quest with its scroll reset to the
		// top.
		if (world.questProgress[quest][0] == 0) {
			world.questProgress[quest][0] = 1;
			world.activeQuest = (byte) quest;
			world.questVisible = true;
			world.questScroll = 0;
		}
	}
}
