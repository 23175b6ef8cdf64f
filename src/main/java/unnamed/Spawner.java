package unnamed;

/**
 * Finds the spawn cells of a map (extra layer values 200 + monster kind) and places pooled soldiers
 * on them.
 */
public final class Spawner {
	public GameWorld world;
	public int cols;
	public int rows;

	/** The four byte arguments are kept for the caller's signature; nothing here reads them. */
	public Spawner(GameWorld world, byte a, byte b, byte c, byte d, byte[][] directions, int cols, int rows) {
		this.world = world;
		this.cols = cols;
		this.rows = rows;
	}

	/** world.spawnCells gets {col, row, kind} per spawn cell; each takes a free soldier. */
	public final void load(int[][] tileGrid) {
		GameWorld world = this.world;
		short[] cells = new short[this.cols * this.rows * 3];
		int count = 0;
		for (int row = 0; row < this.rows; ++row) {
			for (int col = 0; col < this.cols; ++col) {
				int extra = tileGrid[row][col] >> world.mapInfo[4] & world.layerMasks[3];
				if (extra >= 200) {
					cells[count++] = (short) col;
					cells[count++] = (short) row;
					cells[count++] = (short) (extra - 200);
				}
			}
		}
		world.spawnCells = new short[count];
		System.arraycopy(cells, 0, world.spawnCells, 0, count);
		for (int i = 0, slot = 0; i < count && slot < world.battleState.soldiers.size(); i += 3, ++slot) {
			((Soldier) world.battleState.soldiers.elementAt(slot)).spawn(cells[i + 2], cells[i], cells[i + 1]);
		}
	}
}
