package unnamed;

import java.util.Vector;

public final class ActorData
{
	public int id;
	public int baseValue;
	public boolean selected;
	public int slot = -1;
	public boolean enabled = true;
	public int hp, mp, attack, defense;
	public Vector items = new Vector();

	public int target = -1;
	public int state;
	public byte[] data;
	public int stats[];

	public int parent = -1;
	public int power;
	public int speed;
	public long timestamp = 0;
	
	int mode = 0;
	long lastUpdate = 0;

	public boolean locked;

	/**
	 * The stats array must have at least one entry, since baseValue is read from stats[0].
	 */
	public ActorData(int id, int stats[])
	{
		this.id = id;
		this.stats = stats;
		this.baseValue = stats[0];
	}
}
