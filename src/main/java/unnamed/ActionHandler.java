/*
 * Moves the player into the scene's room. It returns early with no player, resets the camera,
 * enters the room by id and spawns at roomX, roomY. A nonzero overrideX replaces that position.
 * The final position is recorded in GameState and the room id is sent as command 10122.
 */
package unnamed;

public final class ActionHandler extends Scene {

    public Panels items = new Panels();

    public final void enterRoom() {
        Constants player = Constants.player;
        if (player == null) {
            return;
        }
        // Focus is cleared both before and after spawning, so nothing stays selected across the
        // move.
        GameState.clearFocus();

        player.camera.reset();
        player.enter(room.id);
        player.spawnAt(roomX, roomY);

        GameState.clearFocus();
        // An overrideX of 0 means no override, so a target x of exactly 0 can never be forced this
        // way.
        if (GameMidlet.instance.getScene().overrideX != 0) {
            GameMidlet.instance.getPlayer().setPosition(GameMidlet.instance.getScene().overrideX, GameMidlet.instance.getScene().overrideY);
        }
        GameState.instance.lastX = GameState.instance.player.x;
        GameState.instance.lastY = GameState.instance.player.y;

        sendCommand(10122, new Integer(this.room.id));
    }

    public final boolean isAccessible(Widget target) {
        byte kind = target.getKind();
        // Only kind 0 is refused; every other kind, plain sprite or not, counts as accessible.
        if (kind == 1) {
            if (!(target instanceof PlainSprite)) {
                return true;
            }
            return true;
        } else if (kind == 0) {
            return false;
        } else {
            return true;
        }
    }
}
