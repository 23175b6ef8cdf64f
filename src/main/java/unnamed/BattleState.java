package unnamed;

import java.util.Vector;

/** The drops on the map, the soldier pool and the short effects shown over units. */
public final class BattleState {
	/** True while monsters are fighting the player; a map entered then starts in the combat pose. */
	public static boolean combatMode;
	public GameWorld world;
	public Vector drops = new Vector();
	public Vector soldiers = new Vector();
	/** int[] {icon, ticks left, soldier index or -1 for the player}. */
	public Vector effects = new Vector();

	public BattleState(GameWorld world) {
		this.world = world;
		combatMode = false;
	}

	public final void showEffect(int icon, int ticks, int target, boolean unused) {
		this.effects.addElement(new int[] { icon, ticks, target });
	}
}
