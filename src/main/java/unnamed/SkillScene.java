/*
 * Lists the eight ranks, starring those worn (rankLevels[rank][1] == 1), and notes the bonus and
 * goal of the row under the cursor. FIRE toggles wearing only for a rank whose rankMax is
 * non-zero, and rank 7 also adds or removes its level's stat bonus.
 */
package unnamed;

/** Scene 9: the eight titles; FIRE wears or takes off an earned one, rank 7 with its stat bonus. */
public final class SkillScene extends SubScreen {
	public SkillScene(GameWorld world) {
		super(world, 3);
	}

	public void fill() {
		GameWorld world = this.world;
		this.rows = new String[8];
		for (int rank = 0; rank < 8; ++rank) {
			this.rows[rank] = (world.rankLevels[rank][1] == 1 ? "* " : "  ") + world.skillName(rank);
		}
		int rank = this.cursor;
		this.note = world.bonusText(rank) + "\n" + world.goalText(rank);
		// The description and bonus line is added only while the rank's level is below 5.
		if (world.rankLevels[rank][0] < 5) {
			this.note = this.note + "\n> " + world.skillDesc(rank) + ": " + world.bonusDesc(rank);
		}
	}

	public void choose(int rank) {
		GameWorld world = this.world;
		if (world.rankMax[rank] == 0) {
			return;
		}
		// 1 - x flips 0 and 1, so the same FIRE both wears and takes off.
		world.rankLevels[rank][1] = (byte) (1 - world.rankLevels[rank][1]);
		if (rank == 7) {
			world.applyRankBonus(world.rankLevels[rank][0], world.rankLevels[rank][1] == 1 ? 1 : -1);
		}
	}
}
