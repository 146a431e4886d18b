package unnamed;

/**
 * The game scene: the room asked for and the one loaded, its tile data and map view, and the
 * world script session that gets the scene's and the actors' events.
 */
public abstract class Scene {
    /** The world script session. */
    public Session session;
    /** The loaded room; null while none is. */
    public Trigger room;
    /** The room native 20629 asked for: id, entry, position. */
    public int roomId;
    public int roomEntry;
    public int roomX;
    public int roomY;
    /** A non-zero overrideX puts the player here instead after it enters a room. */
    public int overrideX;
    public int overrideY;
    /** The room package while its tile data is built. */
    public Command3 map;
    public TileMap2 data;
    public int columns;
    /** False while a room package is being turned into tile data and a view. */
    public boolean ready = true;
    public FileTable fileTable = new FileTable();
    /** The map view: screen is ticked and drawn each frame, stage is the view of the loaded room. */
    public Colors screen;
    public Colors stage;
    public SceneLoader worldScene;

    /** Hands event id and its payload to the world script as GameNotify(id, payload). */
    public final void sendCommand(int event, Object payload) {
        // Without a session the event is dropped.
        if (session != null) {
            session.callExport("GameNotify", new Object[]{new Integer(event), payload});
        }
    }

    /** The tile data is ready: the room gets its view and the player enters it. */
    public final void rebuild() {
        if (data == null) {
            return;
        }
        // Statics and views are set before the room, and enterRoom runs last so it sees the new
        // stage, room and ready flag.
        Colors.grid = data;
        stage = screen = GameMidlet.instance.createLayer(data.source);
        stage.roomTiles = data;
        Colors.pathMap = stage;
        room = new Trigger(roomId, data.source.name);
        ready = true;
        enterRoom();
    }

    /** The player enters the loaded room. */
    public abstract void enterRoom();

    /** How far a box may move by step in direction dir from fromX, fromY on the room's cells. */
    public final int probe(int x, int y, int w, int h, byte dir, int step, int fromX, int fromY, boolean modal) {
        // With no tile data or collision off, the whole step is allowed.
        if (data == null || !Collision.enabled) {
            return step;
        }
        // Mode 4 is passed for modal movement, 2 otherwise.
        return data.traceMovement(x, y, w, h, dir, fromX, fromY, step, (byte) (modal ? 4 : 2));
    }

    /** Leaves the room: every actor but the player goes. */
    public final void leaveRoom() {
        // Walks backwards because removal shrinks the vector. The size check covers a removal that
        // takes more than one actor with it.
        for (int i = ActorRegistry.activeActors.size() - 1; i >= 0; i--) {
            if (i < ActorRegistry.activeActors.size() && ActorRegistry.activeActors.elementAt(i) != Constants.player) {
                ActorRegistry.removeActor((Widget) ActorRegistry.activeActors.elementAt(i));
            }
        }
        // Focus is cleared only when a player exists.
        if (Constants.player != null) {
            GameState.clearFocus();
        }
    }

    /** Drops the room, its view and its actors. */
    public final void reset() {
        // Actors leave first, while the room is still set.
        leaveRoom();
        room = null;
        data = null;
        map = null;
        stage = screen = null;
        Colors.grid = null;
        Colors.pathMap = null;
        // Nothing is pending after a reset, so the scene counts as ready.
        ready = true;
    }
}
