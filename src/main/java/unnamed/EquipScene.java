package unnamed;

/** Scene 11: the equipment in the bag; FIRE puts it on in its slot (equipTable column 1) or takes it off. */
public final class EquipScene extends SubScreen {
	public EquipScene(GameWorld world) {
		super(world, 5);
	}

	public void fill() {
		Player player = this.world.player;
		this.rows = new String[player.inventory.size()];
		for (int i = 0; i < this.rows.length; ++i) {
			byte[] entry = (byte[]) player.inventory.elementAt(i);
			this.rows[i] = (entry[1] == 5 && player.state[14 + this.slot(entry)] == entry[0] + 1 ? "[E] " : "    ") + this.name(entry);
		}
		this.note = "ATK " + player.damage();
	}

	public final int slot(byte[] entry) {
		return this.world.game.readTable(this.world.game.equipTable, entry[0], 1, 0, null, false);
	}

	public void choose(int row) {
		byte[] entry = (byte[]) this.world.player.inventory.elementAt(row);
		if (entry[1] == 5) {
			byte[] state = this.world.player.state;
			int slot = 14 + this.slot(entry);
			state[slot] = (byte) (state[slot] == entry[0] + 1 ? 0 : entry[0] + 1);
		}
	}
}
