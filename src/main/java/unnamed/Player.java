package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/** The player: walks with the arrows, attacks with FIRE, carries gold, items and potions. */
public final class Player extends Unit {
	public boolean combatPose;
	public byte direction;
	public int alertTimer;
	public int buffTimer;
	public int attackTimer;
	public int defenseTimer;
	public int speedTimer;
	public int regenTimer;
	public int shieldTimer;
	public int expTimer;
	public int goldTimer;
	public int dropTimer;
	public int critTimer;
	public int buffType;
	/** [3] HP, [5] max HP, [7] defence, [8] agility, [9] strength. */
	public int[] attributes;
	/** Per potion kind: {item id, HP healed, count}. */
	public byte[][] consumables;
	public byte[] quickSlots;
	public Vector inventory;
	public int gold;
	public int carryLimit;
	public int pendingAction;

	public Player(GameWorld world) {
		super(world);
	}

	public final void reset() {
		this.attributes = new int[] { 0, 0, 0, 50, 0, 50, 0, 2, 2, 4 };
		this.consumables = new byte[][] { { 94, 20, 0 }, { 97, 50, 0 }, { 127, 100, 0 } };
		this.quickSlots = new byte[] { -1, -1, -1, -1, -1 };
		this.inventory = new Vector();
		this.gold = 0;
		this.state = new byte[43];
		this.state[5] = 1;
		this.state[13] = 1;
		this.collidable = true;
	}

	public final void onMapEnter(int mapId) {
		this.world.centerCamera(this.x, this.y, false, true);
		this.world.dirtyFlags |= 3;
	}

	public final void setPose(int facing, int direction, int action) {
		this.state[9] = (byte) facing;
		this.direction = (byte) direction;
		this.state[10] = (byte) action;
	}

	/** Heals by the potion's kind and counts it as a potion drunk (rank 5). */
	public final void useConsumable(int kind) {
		this.attributes[3] = Math.min(this.attributes[5], this.attributes[3] + this.consumables[kind][1]);
		this.world.potionsDrunk++;
		this.world.updateRank(5, true);
	}

	/**
	 * Type 4 is gold, a potion id adds to its count, anything else takes a bag slot; false when the
	 * bag holds carryLimit entries.
	 */
	public final boolean addItem(int id, int type, int count, boolean picked) {
		if (type == 4) {
			this.gold += count;
			this.world.updateRank(3, true);
			return true;
		}
		for (int kind = 0; kind < this.consumables.length; ++kind) {
			if (type != 5 && this.consumables[kind][0] == id) {
				this.consumables[kind][2] += count;
				return true;
			}
		}
		if (this.inventory.size() >= this.carryLimit) {
			return false;
		}
		this.inventory.addElement(new byte[] { (byte) id, (byte) type, 1 });
		return true;
	}

	/** Strength plus the attack of each equipped item (equipTable column 3). */
	public final int damage() {
		int damage = this.attributes[9];
		for (int i = 14; i < 20; ++i) {
			damage += this.world.game.readTable(this.world.game.equipTable, this.state[i] - 1, 3, 0, null, false);
		}
		return damage;
	}

	/** Each tick: the menu key, the menu, the attack pose, FIRE and walking. True skips the rest of the tick. */
	public final boolean update(int event, int value) {
		GameWorld world = this.world;
		if (this.attributes[3] <= 0) {
			// Fallen: told so, and back to full health where it stands.
			this.attributes[3] = this.attributes[5];
			world.hud.fade = -4;
			DialogManager.get(world).show(world.messages[0], null, 0);
			return true;
		}
		int key = world.game.takeKey();
		if (key == -6) {
			world.inMenu = !world.inMenu && world.menu.enabled;
			world.hud.hidden = world.inMenu;
			return false;
		}
		if (world.inMenu) {
			return world.menu.update(key);
		}
		if (this.state[10] == 2 && --this.state[11] <= 0) {
			this.setPose(this.state[9], this.state[9], 0);
		}
		if (key == Canvas.FIRE) {
			this.setPose(this.state[9], this.state[9], 2);
			this.state[11] = 4;
			short[] front = world.computeMove(this.x, this.y, 12, this.state[9]);
			short[] box = { (short) (front[0] - 10), (short) (front[1] - 10), (short) (front[0] + 10), (short) (front[1] + 10) };
			for (int i = 0; i < world.battleState.soldiers.size(); ++i) {
				Soldier soldier = (Soldier) world.battleState.soldiers.elementAt(i);
				if (soldier.params[3] != -1 && soldier.overlaps(box)) {
					soldier.hurt(this.damage());
				}
			}
		}
		int action = world.game.heldAction;
		int dir = action == Canvas.DOWN ? 0 : action == Canvas.RIGHT ? 1 : action == Canvas.UP ? 2 : action == Canvas.LEFT ? 3 : -1;
		if (dir >= 0 && this.state[10] != 2) {
			this.combatPose = false;
			this.setPose(dir, dir, 0);
			// A turn tile sets direction; the player then steps that way.
			for (int tries = 0; tries < 2; ++tries) {
				short[] to = world.computeMove(this.x, this.y, 3, this.direction);
				short toX = to[0];
				short toY = to[1];
				if (world.findBlockingUnit(toX, toY, this.x, this.y, this, true, null, 3) == null) {
					this.x = toX;
					this.y = toY;
					this.phase++;
					world.dirtyFlags |= 2;
					break;
				}
				if (this.direction == this.state[9]) {
					break;
				}
				this.state[9] = this.direction;
			}
		}
		return false;
	}
}
