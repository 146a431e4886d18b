package unnamed;

import java.util.Vector;

public final class ActorData
{
	public int id;
	public int layer;
	public boolean hasMultipleCells;
	public int moveDirection = -1;
	public boolean enabled = true;
	public int x, y, width, height;
	public Vector items = new Vector();

	public int effectKeyCommand = -1;
	public int moveStep;
	public byte[] idleJitterOffsets;
	public int attrs[];

	public int effectKeyCountdownReset = -1;
	public int fadeDuration;
	public int fadeOffset;
	public long fadeStart = 0;
	
	int idleJitterIndex = 0;
	long effectKeyCountdown = 0;

	public boolean effectKeyNontapped;

	/**
	 * The stats array must have at least one entry, since layer is read from stats[0].
	 */
	public ActorData(int id, int stats[])
	{
		this.id = id;
		this.attrs = stats;
		this.layer = stats[0];
	}
}
