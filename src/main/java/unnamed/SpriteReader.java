/*
 * Applies server commands to actors: creates a sprite of a given kind, reads bitmask-selected
 * attribute updates, and moves, shows or hides sprites by id. readSprite replaces any actor
 * holding the id, then passes the same command to readSpriteAttributes, so every read must match
 * the sender's field order. Each id-based entry point returns early for the player.
 */
package unnamed;

/**
 * 解析上层数据
 * 创建精灵；读取精灵属性；精灵删除；精灵位置和可见性操作
 */
public final class SpriteReader {
	public static final void readSprite(Command2 cmd, boolean notify) {
		Npc s = null;
		int id = cmd.readInt();
		byte kind = cmd.readByte();
		// The player is never recreated, and the rest of its command stays unread.
		if ((s = (Npc) ActorRegistry.findActor(id)) == Constants.player)
			return;
		// An existing actor with this id leaves the pending list and the registry before its
		// replacement is built.
		if (s != null) {
			ActorRegistry.pendingActors.removeElement(s);
			ActorRegistry.removeActor(s);
		}

		short x = cmd.readShort();
		short y = cmd.readShort();
		int group = cmd.readInt();
		int subGroup = cmd.readInt();

		// Allocate the sprite.
		switch (kind) {
		case 1:
			s = new PlainSprite(id);
			s.ammo = cmd.readByte();
			break;
		case 2: {
			TrackedSprite t = new TrackedSprite(id);
			s = t;
			t.refId = cmd.readInt();
			t.subId = cmd.readShort();
			// Only a flag byte of 1 brings four extra bytes and entry into the tracked list.
			if (cmd.readByte() == 1) {
				t.extra = new byte[4];
				for (int i = 0; i < t.extra.length; i++) {
					t.extra[i] = cmd.readByte();
				}
				GameWorld.trackedSprites.add(s);
			}
			break;
		}
		case 7:
			s = new ValueSprite(id);
			((ValueSprite) s).ids = cmd.readShortArray();
			((ValueSprite) s).refId = cmd.readInt();
			break;
		case 8: {
			byte variant = cmd.readByte();
			s = new ToggleSprite(id);
			((ToggleSprite) s).variant = variant;
			break;
		}
		case 33:
			s = new SelectionSprite(id);
			break;
		// An unknown kind returns with the remaining bytes unread, and any earlier actor with the
		// id already removed.
		default:
			System.out.println("没有找到要创建的Sprite类型：" + kind);
			return;
		}
		// The x and y shorts land in serverX and serverY as well as in the position, and the two
		// ints after them are the actor's group pair.
		s.serverX = x;
		s.serverY = y;
		s.setPosition(x, y);
		s.group = group;
		s.subGroup = subGroup;

		s.sendCommand(10005, cmd);
		try {
			readSpriteAttributes(cmd, s, true);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	public static final void readSpriteAttributes(Command2 cmd, Npc s,
			boolean creating) {
		// each set bit of the mask selects one attribute to read
		int mask = cmd.readInt();
		int value = 0;

		// Bits run from low to high, so fields sit in the stream in ascending bit order: mask 0x21
		// reads the flags int, then the x short.
		for (int i = 0; i < 32; i++) {
			if ((mask >> i & 1) == 0)
				continue;

			switch (i) {
			case 0:
				s.flags = cmd.readInt();
				s.sendCommand(10007, new Integer(s.flags));
				break;
			case 2: {
				short anchorMap = cmd.readShort();
				int animDelay = cmd.readInt();
				s.setAnchorMap(anchorMap);
				s.setAnimDelay(animDelay);
				// A new anchor map starts animation only on updates, not during creation.
				if (!creating)
					s.animating = true;
				break;
			}
			case 3: {
				value = cmd.readByte();
				// With 1, two unsigned shorts each bind slot p&31 to p.ep and set flag 2, so 70
				// binds slot 6 to 70.ep; otherwise two slot bytes are unbound and flag 2 is
				// cleared.
				if (value == 1) {
					int p = cmd.readShort() & 0xffff;
					String val1 = p + ".ep";
					String key1 = "" + (p & 31);
					s.flags |= 2;
					int a = cmd.readShort() & 0xffff;
					String val2 = a + ".ep";
					String key2 = "" + (a & 31);
					s.setAlias(key1, val1);
					s.setAlias(key2, val2);
				} else {
					s.unbind(cmd.readByte() + "");
					s.unbind(cmd.readByte() + "");
					s.flags &= ~2;
					s.setPositionFlag(s.getX(), s.getY(), true);
				}
				break;
			}
			case 4: {
				Npc parent;
				// every kind carries the parent id; only selection sprites are bound to it here
				int pid = cmd.readInt();
				if (s.getKind() == 33
						&& (parent = (Npc) ActorRegistry.findActor(pid)) != null) {
					parent.addChild(s);
					parent.setSelectionSprite((SelectionSprite) s);
					s.setSpeed(parent.speed);
				}
				break;
			}
			case 5:
				s.x = cmd.readShort();
				break;
			case 6: {
				short assetId = cmd.readShort();
				s.defineAlias("body", assetId + ".ak");
				s.sendCommand(20120, new Integer(assetId));
				break;
			}
			case 7: {
				value = cmd.readShort();
				// Each set bit pulls one more short, bound to slot a&31; a clear bit unbinds slot
				// j only for j up to 9.
				for (int j = 0; j < 16; j++) {
					int m = (value & (1 << j));
					if (m == 1 << j) {
						short a = cmd.readShort();
						s.setAlias("" + ((a & 31)), a + ".ep");
					} else if (j <= 9) {
						s.unbind("" + j);
					}
				}
				break;
			}
			case 8:
				s.setSpeed(cmd.readShort());
				break;
			case 12:
				s.setSpeed(cmd.readShort());
				break;
			case 13:
				s.ammo = cmd.readByte();
				break;
			case 14:
				value = cmd.readByte();
				s.mode = (byte) value;
				if (value == 2)
					s.setLabelsVisible(true);
				break;
			case 15: {
				// The sprite always leaves its old parent; a selection sprite is attached to the
				// new one, others walk toward it, and an unknown id leaves it detached.
				if (s.parent != null) {
					s.parent.removeChild(s);
				}
				int pid = cmd.readInt();

				s.pathFollower.reset();
				Widget newParent = ActorRegistry.findActor(pid);
				if (newParent != null) {
					if (s instanceof SelectionSprite) {
						newParent.addChild(s);
					} else {
						s.pathFollower.startPath(s.x, s.y, newParent.x,
								newParent.y, s.arriveRange, s.speed, newParent.getId(), null,
								true);
					}
				}
				break;
			}
			case 16: {
				int faceid = cmd.readInt();
				s.defineAlias("body", faceid + ".ctn");
				break;
			}
			case 17: {
				short tx = cmd.readShort();
				short ty = cmd.readShort();
				s.tween.startMove(tx, ty, false, 0, 0, s.speed, false, -1);
				break;
			}
			case 19:
				s.markerKind = cmd.readByte();
				break;
			case 20:
				value = cmd.readByte();
				s.nextDirection = (byte) value;
				break;
			case 22:
				s.arriveRange = cmd.readShort();
				s.pathFollower.arriveRange = s.arriveRange;
				break;
			case 23:
				s.setFlipped(cmd.readByte() == 1 ? true : false);
				break;

			// Other bits go to event 20100 with their index and the command; a bit that carries
			// data must be read there, since later bits continue from the same stream position.
			default:
				s.sendCommand(20100,
						new Object[] { new Integer(i), cmd });
				break;
			}
		}

		// creating is true when called during creation, selecting the creation event instead of the
		// update event.
		if (creating) {
			s.sendCommand(10006, new Integer(mask));
		} else {
			s.sendCommand(20110, new Integer(mask));
		}
	}
	
	/**
	 * Stores the server position and mirrors it into the selection globals if this sprite is
	 * selected. It then jumps there, leaves the jump to event 20124 under askScript, or tweens
	 * there at its speed.
	 */
	public static final void setSpritePosition(int id, short x, short y, boolean skipTween, boolean askScript) {
		Npc sprite = null;

		if ((sprite = (Npc) ActorRegistry.findActor(id)) == Constants.player)
			return;
		if (sprite == null)
			return;
		sprite.serverX = x;
		sprite.serverY = y;

		if (GameState.selectedId == sprite.getId()) {
			GameState.selectedX = x;
			GameState.selectedY = y;
		}

		if (skipTween) {
			if (askScript) {
				sprite.sendCommand(20124, new Object[] {
						sprite, new Integer(x), new Integer(y) });
			} else {
				sprite.setPosition(x, y);
			}
		} else {
			sprite.tween.startMove(x, y, false, 0, 0, sprite.speed, false, -1);
		}
	}

	public static final void setSpriteVisible(int id, boolean visible) {
		Npc sprite = null;

		if ((sprite = (Npc) ActorRegistry.findActor(id)) == Constants.player)
			return;
		if (sprite == null)
			return;

		if (visible) {
			sprite.sendCommand(20122, new Integer(1));
		} else {
			sprite.sendCommand(20122, new Integer(0));
			// Hidden sprites are queued as pending, while showing a sprite only sends the event.
			ActorRegistry.addPending(sprite);
		}
	}

}
