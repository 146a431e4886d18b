/*
 * Parses a binary description into segments, each holding steps with a randomisable origin,
 * particle counts, lifetimes and a path object configured by integer parameters. The constructor
 * catches any exception while loading, so a truncated stream leaves only the segments read so far.
 * The sprite is requested by name with this object as listener and arrives later through
 * setProperty. createFrame turns one segment into a FramePlayer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class PathTrack implements Listener {
	protected String name;
	protected String spriteName;
	protected Sprite sprite;
	private Vector segments = new Vector();
	private byte segmentCount = 0;

	/**
	 * Incremented once per createFrame call.
	 */
	public int fetchCount = 0;

	public PathTrack(String name, byte[] rawData) {
		this.name = name;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawData));
			load(in);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stream layout: three version bytes, one skipped byte, a UTF sprite name, then counted segments,
	 * each with counted steps.
	 */
	private void load(DataInputStream in) throws IOException {
		byte[] versionBuf = new byte[3];
		in.readFully(versionBuf, 0, 3);
		in.readByte();
		spriteName = in.readUTF();
		// The request is made before the segments are read, so the sprite may arrive during or
		// after parsing; until it does, the sprite field stays null.
		ResourceManager.request(this, spriteName);
		// segmentCount is a signed byte, so a stored value above 127 reads as negative and the
		// loop below reads no segments.
		segmentCount = in.readByte();
		Segment segment = null;
		Step step = null;
		for (int i = 0; i < segmentCount; i++) {
			segment = new Segment(this);
			segment.startFrame = in.readShort();
			segment.stopFrame = in.readShort();
			byte stepCount = in.readByte();
			for (int j = 0; j < stepCount; j++) {
				step = new Step(segment.owner);
				step.baseX = in.readShort();
				step.baseY = in.readShort();
				step.jitterX = in.readShort();
				step.jitterY = in.readShort();
				step.particles = in.readShort();
				step.particleJitter = in.readShort();
				step.life = in.readShort();
				step.lifeJitter = in.readShort();
				step.copies = in.readShort();
				step.stride = in.readShort();
				step.firstStart = in.readShort();
				step.frame = in.readShort();
				// baseY is read a second time here, overwriting the value read earlier in the
				// same step.
				step.baseY = in.readShort();
				// If no suffix matches, step.path is null.
				String pathClassName = in.readUTF();
				// the path implementation is chosen by the suffix of the stored class name
				step.path = pathClassName.endsWith("FirePath") ? new FirePath()
						: pathClassName.endsWith("Helix2Path") ? new Helix2Path()
						: pathClassName.endsWith("HelixPath") ? new HelixPath()
						: pathClassName.endsWith("LinePath") ? new LinePath()
						: pathClassName.endsWith("ParabolaPath") ? new ParabolaPath()
						: pathClassName.endsWith("SinusoidPath") ? new SinusoidPath()
						: pathClassName.endsWith("StayPath") ? new StayPath() : null;
				byte paramCount = in.readByte();
				for (int k = 0; k < paramCount; k++) {
					step.path.setParam(k, in.readInt());
				}
				segment.bursts.addElement(step);
			}
			segments.addElement(segment);
		}
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for an index outside the loaded segments.
	 */
	public final FramePlayer createFrame(int segmentIndex, boolean[] visibility) {
		Segment segment = (Segment) segments.elementAt(segmentIndex);
		fetchCount++;
		return new FramePlayer(this, segment.generateParticles(null), segment.startFrame, segment.stopFrame);
	}

	/**
	 * The key is ignored, and any value is cast to Sprite.
	 */
	public final void setProperty(String key, Object sprite) {
		this.sprite = (Sprite) sprite;
	}
}
