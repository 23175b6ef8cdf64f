package unnamed;

/**
 * A pooled monster. params: [0] kind (0 wild boar, 1 legendary monster, 2 skeleton), [1] HP, [2] attack,
 * [3] -1 for a free slot, [5] ticks until it can hit again, [12] 1 when it collides with units but not the
 * player.
 */
public final class Soldier extends Unit {
	public byte[] params = new byte[13];

	public Soldier(GameWorld world) {
		super(world);
		this.params[3] = -1;
		this.hitbox = new byte[] { -6, -6, 6, 6 };
	}

	/** Takes the slot: a monster of the kind at a grid cell. */
	public final void spawn(int kind, int col, int row) {
		int sprite = 3 + kind;
		this.init(col, row, this.world.game.spriteFrames[sprite], this.world.game.spriteFlags[sprite], 0, sprite);
		this.collidable = true;
		this.params[0] = (byte) kind;
		this.params[1] = (byte) (6 + kind * 8);
		this.params[2] = (byte) (2 + kind * 2);
		this.params[3] = 0;
		this.params[12] = (byte) (kind == 1 ? 1 : 0);
	}

	/** Chases the player when it is near and hurts it on touch. */
	public final void update() {
		GameWorld world = this.world;
		Player player = world.player;
		if (this.params[5] > 0) {
			this.params[5]--;
		}
		int dx = player.x - this.x;
		int dy = player.y - this.y;
		this.phase++;
		if (Math.abs(dx) + Math.abs(dy) > 100 || (world.counters[0] & 1) != 0) {
			return;
		}
		this.state[9] = (byte) (Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2));
		short[] to = world.computeMove(this.x, this.y, 2, this.state[9]);
		short toX = to[0];
		short toY = to[1];
		if (world.findBlockingUnit(toX, toY, this.x, this.y, this, false, this, 3) == null) {
			this.x = toX;
			this.y = toY;
		}
		short[] reach = { (short) (this.x - 9), (short) (this.y - 9), (short) (this.x + 9), (short) (this.y + 9) };
		if (this.params[5] == 0 && player.overlaps(reach)) {
			player.attributes[3] = Math.max(0, player.attributes[3] - Math.max(1, this.params[2] - player.attributes[7] / 4));
			player.alertTimer = 10;
			world.hud.shakeTime = 6;
			world.hud.shakeStrength = 3;
			this.params[5] = 20;
			BattleState.combatMode = true;
		}
	}

	/**
	 * At HP 0 the slot is freed, a drop is left and the kill is counted into the titles and the
	 * taken quests that target the kind.
	 */
	public final void hurt(int damage) {
		GameWorld world = this.world;
		this.params[1] = (byte) Math.max(0, this.params[1] - damage);
		world.battleState.showEffect(3, 4, world.battleState.soldiers.indexOf(this), false);
		if (this.params[1] > 0) {
			return;
		}
		this.params[3] = -1;
		int kind = this.params[0];
		int roll = world.randomBelow(10);
		short[] drop = roll < 5 ? new short[] { 0, this.x, this.y, 4, (short) (5 + kind * 5) }
				: roll < 8 ? new short[] { 94, this.x, this.y, 6, 1 } : new short[] { (short) kind, this.x, this.y, 5, 1 };
		world.battleState.drops.addElement(drop);
		world.monsterKills++;
		if (kind == 0) {
			world.boarKills++;
		} else if (kind == 1) {
			world.legendKills++;
		} else {
			world.skeletonKills++;
		}
		world.updateRank(kind, true);
		world.updateRank(4, true);
		for (int quest = 0; quest < world.questProgress.length; ++quest) {
			if (world.questProgress[quest][0] == 1 && world.questProgress[quest][2] == kind) {
				world.questProgress[quest][4]++;
				world.checkQuestDone(quest);
				world.activeQuest = (byte) quest;
				world.questVisible = true;
				world.questScroll = 0;
			}
		}
		BattleState.combatMode = false;
		for (int i = 0; i < world.battleState.soldiers.size(); ++i) {
			BattleState.combatMode |= ((Soldier) world.battleState.soldiers.elementAt(i)).params[3] != -1;
		}
	}
}
