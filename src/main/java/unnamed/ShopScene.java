/*
 * Collects, once at construction, the itemTable rows that have a positive price in column 2. Those
 * rows are shown with their prices, followed by one extra row for the SMS gold offer. FIRE on a
 * ware buys one if the gold covers the price and the bag takes it, and FIRE on the last row runs
 * the offer.
 */
package unnamed;

/** Scene 7: the items of itemTable with a price (column 2), bought with gold, and the SMS gold offer. */
public final class ShopScene extends SubScreen {
	/** The SMS offer: texts[30] line 0, counted into smsSentCounts[2], two messages. */
	public static final int OFFER = 0;
	/**
	 * itemTable row numbers of the priced items, in table order; rows always has one entry more,
	 * the offer.
	 */
	public int[] wares;

	public ShopScene(GameWorld world) {
		super(world, 1);
		int count = 0;
		int[] found = new int[world.game.itemTable.size()];
		for (int row = 0; row < found.length; ++row) {
			if (world.game.readTable(world.game.itemTable, row, 2, 0, null, false) > 0) {
				found[count++] = row;
			}
		}
		this.wares = new int[count];
		// Trims the scratch array to the rows actually found; a table with no priced items leaves
		// wares empty and only the offer row.
		System.arraycopy(found, 0, this.wares, 0, count);
	}

	public void fill() {
		GameApp game = this.world.game;
		this.rows = new String[this.wares.length + 1];
		for (int i = 0; i < this.wares.length; ++i) {
			this.rows[i] = this.name(game.itemTable, this.wares[i]) + "  $" + game.readTable(game.itemTable, this.wares[i], 2, 0, null, false);
		}
		this.rows[this.wares.length] = game.getText(3, 0);
	}

	public void choose(int row) {
		GameWorld world = this.world;
		Player player = world.player;
		if (row == this.wares.length) {
			// A true result grants 1000 gold as item 0 of type 4; the note is cleared either way.
			if (world.sendSmsOffer(OFFER, this.rows[row], 2, 2)) {
				player.addItem(0, 4, 1000, false);
			}
			this.note = "";
			return;
		}
		int price = world.game.readTable(world.game.itemTable, this.wares[row], 2, 0, null, false);
		if (player.gold < price) {
			this.note = world.messages[2];
		} else if (player.addItem(this.wares[row], 6, 1, false)) {
			// Gold is taken only after addItem succeeds, so a full bag costs nothing and shows
			// messages[4].
			player.gold -= price;
			this.note = world.messages[3];
		} else {
			this.note = world.messages[4];
		}
	}
}
