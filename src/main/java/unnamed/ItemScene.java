/*
 * One row per potion kind with its count; choosing a row drinks one of that kind.
 */
package unnamed;

/** Scene 8: the potions with their counts; FIRE drinks one. */
public final class ItemScene extends SubScreen {
	public ItemScene(GameWorld world) {
		super(world, 2);
	}

	public void fill() {
		Player player = this.world.player;
		this.rows = new String[player.consumables.length];
		for (int kind = 0; kind < this.rows.length; ++kind) {
			this.rows[kind] = this.name(this.world.game.itemTable, player.consumables[kind][0]) + " x" + this.world.itemLevel(kind, false, false);
		}
		this.note = "HP " + player.attributes[3] + "/" + player.attributes[5];
	}

	public void choose(int kind) {
		Player player = this.world.player;
		// A kind with a count of zero is ignored.
		if (player.consumables[kind][2] > 0) {
			player.useConsumable(kind);
			// The effect uses the kind index as its icon and stays over the player (-1) for 8
			// ticks.
			this.world.battleState.showEffect(kind, 8, -1, false);
			player.consumables[kind][2]--;
			// The quick slot keeps the kind while some are left; drinking the last one sets it to
			// -1.
			player.quickSlots[4] = (byte) (player.consumables[kind][2] > 0 ? kind : -1);
		}
	}
}
