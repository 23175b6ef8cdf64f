/*
 * Lists each bag entry with its level from world.itemLevel, and rebuilds the rows on fill.
 */
package unnamed;

/** Scene 10: the bag with each entry's level. */
public final class InventoryScene extends SubScreen {
	public InventoryScene(GameWorld world) {
		super(world, 4);
	}

	public void fill() {
		Player player = this.world.player;
		this.rows = new String[player.inventory.size()];
		for (int i = 0; i < this.rows.length; ++i) {
			byte[] entry = (byte[]) player.inventory.elementAt(i);
			this.rows[i] = this.name(entry) + "  Lv " + this.world.itemLevel(entry[0], true, true);
		}
		// The note reads like "3/10  $120": entries held, carryLimit and gold.
		this.note = player.inventory.size() + "/" + player.carryLimit + "  $" + player.gold;
	}
}
