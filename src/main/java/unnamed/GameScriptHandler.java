/*
 * Maps game-specific script opcodes at or above 20480 onto engine calls, and passes every lower
 * opcode to the inherited generic dispatcher. Arguments arrive as an int array in which object
 * references are handles: getObject turns a handle back into its object through the inherited
 * table, and toHandle registers an object there and returns its handle. Each case reads or writes
 * shared static game state, acts on one resolved object, or returns a value; cases that break all
 * reach one final return of 0. The widget decor opcodes share one pattern: find a widget in the
 * owning session, create its Decor painter and the needed sub-part if absent, then assign fields.
 * The session given to the constructor is kept for those widget lookups and for building status
 * bars.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

import kip._MIDlet;

/**
 * Script bridge for game-specific natives. Each opcode reads its inputs from args, turns handles
 * into objects with resolveObject, and returns either a plain int or a new handle from storeObject.
 */
public final class GameScriptHandler extends CommandDispatcher {

    /**
     * The owner goes to the dispatcher base, which holds the handle table, and is also kept as
     * session. The widget lookup opcodes later cast it to Session, so an owner of another type
     * makes those opcodes throw ClassCastException.
     */
    public GameScriptHandler(Object owner) {
        super(owner);
        session = owner;
    }

    // The session this script runs in (the VM's host)
    private final Object session;

    // The VM's handle table, under the names the game natives use
    private Object getObject(int handle) {
        // Pure pass-through to the inherited resolveObject. Callers cast the result themselves, so
        // a handle that holds the wrong type fails at the cast inside the case, not here.
        return resolveObject(handle);
    }

    private int toHandle(Object value) {
        // Registers value in the inherited handle table through storeObject and returns the int
        // that the script passes back in later args to reach the same object.
        return storeObject(value);
    }

    /**
     * Returns the opcode's result to the script. Any case that breaks, and any opcode without a
     * case, ends at the final return 0, so 0 stands for false, for nothing found and for no value.
     * Boolean results are 1 or 0. Boolean args count as true only when exactly 1, so 2 or -1 read
     * as false.
     */
    protected final int callNative(short opcode, int[] args) {
        // opcodes below 0x5000 are the generic script primitives
        if (opcode < 20480) {
            // Opcodes are signed shorts, so every negative opcode also takes this path, as does
            // any value up to 20479.
            return super.callNative(opcode, args);
        }

        switch (opcode) {
            case 20481:
                // The int[] handle goes to Settings unchanged. Its layout is whatever
                // Settings expects.
                Settings.apply((int[]) getObject(args[0]));
                break;
            case 20482:
                Settings.frameRate = args[0];
                break;
            case 20483:
                // Asks the map whether the point args[0], args[1] can be walked on, and turns the
                // boolean into 1 or 0.
                if (ScrollingMapView.isWalkable(args[0], args[1])) {
                    return 1;
                }
                return 0;
            case 20484:
                // Passes the player's current x and y to moveTo, so the target is the spot where
                // the player already stands.
                GameState.instance.moveTo(GameState.instance.player.x, GameState.instance.player.y);
                break;
            case 20485:
                AudioSettings.volume = args[0];
                break;
            case 20493: {
                Scene scene = _MIDlet.instance.getScene();
                // args[0] == 1 loads the world scene named game_world and points Network at that
                // scene's session. Any other value drops the world scene and sets the network
                // scene to null, so the two always change together.
                if (args[0] == 1) {
                    scene.worldScene = SceneLoader.load("game_world");
                    Network.setScene(scene.worldScene.session);
                    break;
                }
                scene.worldScene = null;
                Network.setScene(null);
                break;
            }
            case 20497:
                // All five args go straight to Npc.create. The returned handle is the script's
                // only reference to the new actor.
                return toHandle(Npc.create(args[0], args[1], args[2], args[3], args[4]));
            case 20498:
                // Each call makes a separate IdGenerator, so two handles from this opcode count
                // independently. Opcode 20499 advances the generator its handle names.
                return toHandle(new IdGenerator());
            case 20499:
                // Returns the next value of a generator made by 20498. There is no null check, so
                // a handle that resolves to null throws NullPointerException.
                return ((IdGenerator) getObject(args[0])).next();
            case 20501: {
                // Returns a handle to the sprite of a Drawable, or 0 when the handle resolves to
                // null.
                Drawable drawer = (Drawable) getObject(args[0]);
                if (drawer != null) {
                    return toHandle(drawer.getSprite());
                }
                break;
            }
            case 20502: {
                Sprite sprite = (Sprite) getObject(args[0]);
                if (sprite != null) {
                    // The length of partStart is returned as the sprite's part count. A null
                    // sprite gives 0.
                    return sprite.partStart.length;
                }
                break;
            }
            case 20512: {
                Trigger trigger = (Trigger) getObject(args[0]);
                if (trigger != null) {
                    // Returns the trigger's id, or 0 for a null handle. A trigger whose id is 0
                    // gives the same result as a missing one.
                    return trigger.id;
                }
                break;
            }
            case 20592:
                // Returns a handle to the current player's room, or 0 when Constants.current has
                // no room.
                if (Constants.current.currentRoom != null) {
                    return toHandle(Constants.current.currentRoom);
                }
                break;
            case 20599:
                if (Constants.current.currentRoom != null) {
                    // The count comes from GameState.instance, but it is only taken when a room is
                    // loaded. Otherwise the result is 0.
                    return GameState.instance.countActive();
                }
                break;
            case 20600:
                // Only 1 sets the restricted flag. Every other value clears it.
                GameState.restricted = args[0] == 1;
                break;
            case 20605:
                // A room counts here only when it is loaded and is not lastRoom. In that case
                // args[0] == 0 hides the HUD and any other value shows it. Without such a room the
                // HUD is hidden whatever args[0] holds. Example: args[0] = 1 in a new room shows
                // the HUD, but the same call while still in lastRoom hides it.
                if (Constants.current.currentRoom != null && Constants.current.currentRoom != Constants.current.lastRoom) {
                    GameState.hudHidden = args[0] == 0;
                    break;
                }
                GameState.hudHidden = true;
                break;
            case 20607: {
                // The array is built at call time, so the script gets a snapshot of the view
                // origin. Later camera moves do not change it.
                int[] origin = new int[2];
                origin[0] = Colors.viewX;
                origin[1] = Colors.viewY;
                return toHandle(origin);
            }
            case 20609:
                GameState.resetAll();
                break;
            case 20610:
                GameState.instance.select(args[0]);
                break;
            case 20611:
                GameState.clearFocus();
                break;
            case 20629: { // change room
                // Records the target room id, entry and position on the scene before anything
                // else, so those values are set even when the call ends in a plain move.
                Scene scene = GameMidlet.instance.getScene();
                scene.roomId = args[0];
                scene.roomEntry = args[1];
                scene.roomX = args[2];
                scene.roomY = args[3];
                // The spawn point is filled only while both spawnX and spawnY are 0, so the first
                // room change after a reset fixes it and later changes leave it alone. A spawn at
                // exactly (0, 0) is treated as unset.
                if (GameState.instance.spawnX == 0 && GameState.instance.spawnY == 0) {
                    GameState.instance.spawnX = args[2];
                    GameState.instance.spawnY = args[3];
                }
                // When the loaded room already has the requested id, no package is read and the
                // position is updated in place.
                if (scene.room != null && scene.room.id == args[0]) {
                    // already in this room: only move
                    Constants.current.setPosition(args[2], args[3]);
                    // Command 10122 goes to the scene with the room id boxed as an Integer.
                    scene.sendCommand(10122, new Integer(args[0]));
                    break;
                }
                // The package name comes from the id's high bits, sixteen rooms to a file: room 37
                // gives 37 >> 4 = 2 and the file 2.pkg, as do rooms 32 to 47.
                String nextFile = (args[0] >> 4) + ".pkg";
                // The byte cache, the frame cache and the room are dropped before the load.
                // System.gc() then runs so their memory can be reclaimed before the new package is
                // read.
                if (scene.stage != null) {
                    ByteReader.cache = null;
                    scene.stage.roomTiles.tileIds = null;
                    scene.room = null;
                    System.gc();
                }
                // args[4] is handed to the file store together with the package name.
                AppContext.fileStore.load(nextFile, args[4]);
                // leaveRoom() runs only when a stage existed before the load. After that the stage
                // and the camera target are always cleared, so the next frame must rebuild them.
                if (scene.stage != null) {
                    scene.leaveRoom();
                }
                scene.stage = null;
                Camera.target = null;
                break;
            }
            case 20630: {
                Scene scene = GameMidlet.instance.getScene();
                if (scene.room == null) {
                    // Returns -1 when no room is loaded. Room ids are returned as they are, so -1
                    // stands for "no room".
                    return -1;
                }
                return scene.room.id;
            }
            case 20631: {
                // Flags are written only on a non-null widget. Opcode 20632 reads them back and
                // returns 0 for a null one.
                Widget widget = (Widget) getObject(args[0]);
                if (widget != null) {
                    widget.setFlags(args[1]);
                }
                break;
            }
            case 20632: {
                Widget widget = (Widget) getObject(args[0]);
                if (widget != null) {
                    return widget.getFlags();
                }
                break;
            }
            case 20635:
                // SceneLoader.prepare receives true only for args[0] == 1, and its boolean result
                // comes back as 1 or 0.
                if (SceneLoader.prepare(args[0] == 1)) {
                    return 1;
                }
                return 0;
            case 20645:
                // System.gc is only a request. It does not promise that memory is freed before it
                // returns.
                System.gc();
                break;
            case 20651:
                return toHandle(Constants.current);
            case 20652:
                return toHandle(ActorRegistry.findActor(args[0]));
            case 20677: {
                Constants player;
                // The new player is made current before its handle is returned. Any later opcode
                // that reads Constants.current uses it at once.
                Constants.current = player = Constants.create(args[0], (String) getObject(args[1]));
                return toHandle(player);
            }
            case 20684:
                ((Widget) getObject(args[0])).addChild((Widget) getObject(args[1]));
                break;
            case 20685:
                ((Widget) getObject(args[0])).removeChild((Widget) getObject(args[1]));
                break;
            case 20686: {
                Widget widget = (Widget) getObject(args[0]);
                // Detaches the widget from whatever parent it has. A widget without a parent, or a
                // null handle, is left as it is.
                if (widget != null && widget.parent != null) {
                    widget.parent.removeChild(widget);
                }
                break;
            }
            case 20690: {
                Npc actor;
                Drawable drawer;
                // Both steps must succeed: the actor handle must resolve, and getChild must find a
                // Drawable by the name string in args[1]. The drawable's id is returned; otherwise
                // the result is 0.
                if ((actor = (Npc) getObject(args[0])) != null && (drawer = actor.getChild((String) getObject(args[1]))) != null) {
                    return drawer.getId();
                }
                break;
            }
            case 20691:
                // With a ByteReader open, the sizes come from ByteDecorator.read. With none, the
                // stored tileSizes array is handed out instead.
                if (ByteReader.current != null) {
                    return toHandle(ByteDecorator.read());
                }
                return toHandle(ByteDecorator.tileSizes);
            case 20692:
                // Mirror of 20691: with a reader, the array is written through
                // ByteDecorator.write; with none, it simply replaces tileSizes.
                if (ByteReader.current != null) {
                    ByteDecorator.write((int[]) getObject(args[0]));
                    break;
                }
                ByteDecorator.tileSizes = (int[]) getObject(args[0]);
                break;
            case 20693: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // The byte cast keeps only the low 8 bits: args[1] = 300 stores 44, and 200
                    // stores -56.
                    actor.markerKind = (byte) args[1];
                }
                break;
            }
            case 20694: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // Both server coordinates are written together, and only for a non-null actor.
                    actor.serverX = args[1];
                    actor.serverY = args[2];
                }
                break;
            }
            case 20695: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // tag may be any object the handle names. tagFrame is stored next to it as a
                    // plain int.
                    actor.tag = getObject(args[1]);
                    actor.tagFrame = args[2];
                }
                break;
            }
            case 20696:
                // Collision.enabled is shared state. Opcode 20697 reads it back as 1 or 0, and the
                // path opcodes share the same Collision class.
                Collision.enabled = args[0] == 1;
                break;
            case 20697:
                if (Collision.enabled) {
                    return 1;
                }
                return 0;
            case 20698: {
                Scene scene = GameMidlet.instance.getScene();
                // Returns a handle to the layer name, or 0 when there is no scene or no layer.
                if (scene != null && scene.room != null) {
                    return toHandle(scene.room.name);
                }
                break;
            }
            case 20699:
                // These Npc opcodes skip the null check that others make, so a handle that
                // resolves to null throws NullPointerException.
                if (((Npc) getObject(args[0])).isWalking()) {
                    return 1;
                }
                return 0;
            case 20700:
                return ((Npc) getObject(args[0])).getStatus();
            case 20701:
                ((Npc) getObject(args[0])).setDirection((byte) args[1]);
                break;
            case 20737:
                // Panels.show and Panels.hide take the ActorData panel object directly, while
                // 20739 looks a panel up by int id and returns a handle.
                Panels.show((ActorData) getObject(args[0]));
                break;
            case 20738:
                Panels.hide((ActorData) getObject(args[0]));
                break;
            case 20739:
                return toHandle(Panels.get(args[0]));
            case 20740:
                Panels.moveHandlerId = args[0];
                // The tick handler id is read from args[2], not args[1].
                Panels.tickHandlerId = args[2];
                break;
            case 20741:
                Panels.clear();
                break;
            case 20745: {
                ActorData panel = (ActorData) getObject(args[0]);
                // Builds one item from seven args. Opcode 20755 builds the same item but forces
                // transform to 0.
                PanelItem item = new PanelItem();
                item.content = getObject(args[1]);
                item.x = args[2];
                item.y = args[3];
                item.kind = (byte) args[4];
                item.param = args[5];
                item.transform = args[6];
                // Items are appended, so each call grows the panel's list by one. The new item's
                // index equals the count 20761 returned just before.
                panel.items.addElement(item);
                break;
            }
            case 20752: {
                int[] data = (int[]) getObject(args[1]);
                // Any panel that Panels holds under this id is removed before a new ActorData is
                // built from the same id and the int[] data.
                Panels.remove(args[0]);
                return toHandle(new ActorData(args[0], data));
            }
            case 20753: {
                ActorData panel = (ActorData) getObject(args[0]);
                int color = args[5];
                panel.x = args[1];
                panel.y = args[2];
                panel.width = args[3];
                panel.height = args[4];
                // a colour with nothing but the alpha byte set carries only the alpha
                if ((color | 0xff000000) == -16777216) {
                    // Example: color 0x80000000 passes the test and stores 0x80000000 >> 24 =
                    // -128, because the shift keeps the sign. effectKeyNontapped is cleared only
                    // on this path.
                    panel.effectKeyCommand = color >> 24;
                    panel.effectKeyNontapped = false;
                } else {
                    // Any colour whose low 24 bits are not all zero is stored whole, and
                    // effectKeyNontapped keeps its previous value.
                    panel.effectKeyCommand = color;
                }
                panel.effectKeyCountdownReset = args[6];
                break;
            }
            case 20754:
                ((ActorData) getObject(args[0])).enabled = args[1] == 1;
                break;
            case 20755: {
                ActorData panel = (ActorData) getObject(args[0]);
                PanelItem item = new PanelItem();
                item.content = getObject(args[1]);
                item.x = args[2];
                item.y = args[3];
                item.kind = (byte) args[4];
                item.param = args[5];
                item.transform = 0;
                panel.items.addElement(item);
                break;
            }
            case 20756: {
                ActorData panel = (ActorData) getObject(args[0]);
                panel.fadeDuration = args[1];
                panel.fadeOffset = args[2];
                // The fade clock starts at the moment of this call, so calling again restarts the
                // fade with the new duration and offset.
                panel.fadeStart = System.currentTimeMillis();
                break;
            }
            case 20757: {
                ActorData panel = (ActorData) getObject(args[0]);
                int index = args[1];
                Object content = getObject(args[2]);
                ((PanelItem) panel.items.elementAt(index)).content = content;
                break;
            }
            case 20758: {
                ActorData panel = (ActorData) getObject(args[0]);
                ((PanelItem) panel.items.elementAt(args[1])).param = args[2];
                break;
            }
            case 20759: {
                ActorData panel = (ActorData) getObject(args[0]);
                int x = args[2];
                int y = args[3];
                // args[1] picks the item, and args[2], args[3] give its new x and y.
                PanelItem item = (PanelItem) panel.items.elementAt(args[1]);
                item.x = x;
                item.y = y;
                break;
            }
            case 20760: {
                ActorData panel = (ActorData) getObject(args[0]);
                int moveDirection = args[1];
                int moveStep = args[2];
                // The offsets array is stored by reference, with the move direction and step.
                // Changes to the array made later by the script are seen by the panel.
                byte[] jitterOffsets = (byte[]) getObject(args[3]);
                panel.moveDirection = moveDirection;
                panel.moveStep = moveStep;
                panel.idleJitterOffsets = jitterOffsets;
                break;
            }
            case 20761:
                // Item count of the panel. Valid indexes for the item opcodes run from 0 to this
                // value minus 1.
                return ((ActorData) getObject(args[0])).items.size();
            case 20762: {
                ActorData panel = (ActorData) getObject(args[0]);
                // removeElementAt shifts later items down by one, so any index the script holds
                // above args[1] now names the following item.
                panel.items.removeElementAt(args[1]);
                break;
            }
            case 20763:
                if (Panels.get(args[0]).enabled) {
                    return 1;
                }
                return 0;
            case 20764:
                // The int[] and both flags go to Panels.setEnabled unchanged. Each flag is true
                // only for 1.
                Panels.setEnabled((int[]) getObject(args[0]), args[1] == 1, args[2] == 1);
                break;
            case 20765: {
                // The current scene must also be an ActionHandler, or the cast throws
                // ClassCastException.
                ActionHandler handler = (ActionHandler) GameMidlet.instance.getScene();
                Drawable drawer = (Drawable) getObject(args[0]);
                // The drawer is set playing before it becomes the owner drawn over the panel with id
                // args[1].
                drawer.setActive(true);
                handler.items.setOwner(drawer, args[1]);
                break;
            }
            case 20766:
                // Reads the owner id back from the same items object that 20765 writes to.
                return ((ActionHandler) GameMidlet.instance.getScene()).items.getOwnerId();
            case 20993:
                ((Npc) getObject(args[0])).extraProps = (String[]) getObject(args[1]);
                break;
            case 20995:
                // Only the low 8 bits of args[0] are kept as the move mode.
                GameState.moveMode = (byte) args[0];
                break;
            case 20996:
                ((Widget) getObject(args[0])).setData((int[]) getObject(args[1]));
                break;
            case 20997: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // A TrailFollower is built for its side effects only; the instance is not kept
                    // here. The nine args are passed in order, and args[3] becomes a boolean.
                    new TrailFollower(actor, args[1], args[2], args[3] == 1, args[4], (Sprite) getObject(args[5]), args[6],
                            (int[]) getObject(args[7]), args[8]);
                }
                break;
            }
            case 20998:
                ((Npc) getObject(args[0])).setState(args[1]);
                break;
            case 20999:
                // status is read straight off the Widget. The handle must name a Widget, or the
                // cast fails.
                return ((Widget) getObject(args[0])).status;
            case 21000:
                ((Npc) getObject(args[0])).health = args[1];
                break;
            case 21001:
                return ((Npc) getObject(args[0])).health;
            case 21002:
                return ((Npc) getObject(args[0])).speed;
            case 21003:
                ((Npc) getObject(args[0])).setSpeed(args[1]);
                break;
            case 21004:
                return ((Npc) getObject(args[0])).getDirection();
            case 21006:
                // A new four-element array is allocated on every call and handed to
                // getAbsoluteBounds. The handle returned is to whatever that method gives back.
                return toHandle(((Npc) getObject(args[0])).getAbsoluteBounds(new int[4]));
            case 21008: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    actor.idleInterval = args[1];
                }
                break;
            }
            case 21013: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // Returns 1 for an active actor and 0 for an inactive one. A null handle also
                    // gives 0, through the final return.
                    if (actor.active) {
                        return 1;
                    }
                    return 0;
                }
                break;
            }
            case 21014: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // Only 1 activates the actor. Any other value, including 2, deactivates it.
                    actor.active = args[1] == 1;
                }
                break;
            }
            case 21015: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // The name goes through setName rather than a direct field write.
                    actor.setName((String) getObject(args[1]));
                }
                break;
            }
            case 21027:
                ((Npc) getObject(args[0])).score = args[1];
                break;
            case 21028:
                return ((Npc) getObject(args[0])).score;
            case 21041: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // counter is written only for a non-null actor. Opcode 21042 reads it.
                    actor.counter = args[1];
                }
                break;
            }
            case 21042: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    return actor.counter;
                }
            }
            case 21043: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    actor.cooldown = args[1];
                }
                break;
            }
            case 21044:
                // Returns the widget's animating flag as 1 or 0, with no null check.
                if (((Widget) getObject(args[0])).animating) {
                    return 1;
                }
                return 0;
            case 21045:
                // GameState.instance.hasFlag decides, with args[0] as the flag number.
                if (GameState.instance.hasFlag(args[0])) {
                    return 1;
                }
                return 0;
            case 21046:
                return GameState.roundCount;
            case 21047:
                // Returns a handle to GameState.lastObject as it is at call time.
                return toHandle(GameState.lastObject);
            case 21048:
                // resetSelection is always called with true here.
                GameState.resetSelection(true);
                break;
            case 21056: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // These three opcodes return subGroup, height or energy of a non-null actor. A
                    // null handle gives 0.
                    return actor.subGroup;
                }
                break;
            }
            case 21057: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    return actor.height;
                }
                break;
            }
            case 21058: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    return actor.energy;
                }
                break;
            }
            case 21059: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    actor.energy = args[1];
                }
                break;
            }
            case 21060: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // Auto-align is set through setAutoAlign. Opcode 21061 reads it back from the
                    // autoAlign field.
                    actor.setAutoAlign(args[1] == 1);
                }
                break;
            }
            case 21061: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    if (actor.autoAlign) {
                        return 1;
                    }
                    return 0;
                }
                break;
            }
            case 21062: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // The actor must be an ToggleSprite. A plain Npc here throws a
                    // ClassCastException.
                    return ((ToggleSprite) actor).variant;
                }
                break;
            }
            case 22032: { // decor caption
                GameContext.getInstance();
                // Looks up the widget with id args[0] in the kept session. All eleven args are
                // resolved and cast before the null check, so a wrong-type handle throws even when
                // no widget is found.
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                int iconFrame = args[2];
                int cornerFrame = args[3];
                // The border colours and text are stored by reference. Nothing is copied.
                int[] borderColors = (int[]) getObject(args[4]);
                String text = (String) getObject(args[5]);
                int selectedColor = args[6];
                int shadowColor = args[7];
                int normalColor = args[8];
                int backColor = args[9];
                boolean shadowed = args[10] == 1;
                if (null != node) {
                    // The painter is cast to Decor, so a widget whose painter has another type
                    // throws ClassCastException here. A missing painter is replaced by a new
                    // Decor, so later decor opcodes find and extend the same one.
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // The caption is created once and then updated in place. Every call overwrites
                    // all its content fields, while highlighted, set by 22034, is left alone.
                    if (decor.caption == null) {
                        decor.caption = new Caption();
                    }
                    Caption caption = decor.caption;
                    caption.icon = sprite;
                    caption.iconFrame = iconFrame;
                    caption.cornerFrame = cornerFrame;
                    caption.text = text;
                    caption.selectedColor = selectedColor;
                    caption.shadowColor = shadowColor;
                    caption.shadowed = shadowed;
                    caption.normalColor = normalColor;
                    caption.backColor = backColor;
                    caption.borderColors = borderColors;
                }
                break;
            }
            case 22033: { // decor border clipping
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                // clipped is read before the node check, but the sprite and clip box are read only
                // when a widget is found.
                boolean clipped = args[1] == 1;
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.border == null) {
                        decor.border = new Border();
                    }
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[2]);
                    short clipX = (short) args[3];
                    short clipY = (short) args[4];
                    short clipWidth = (short) args[5];
                    short clipHeight = (short) args[6];
                    Border border = decor.border;
                    border.clipped = clipped;
                    // The clip box and sprite are written only when clipping is on. A call with
                    // args[1] other than 1 leaves the earlier box and sprite in place.
                    if (border.clipped) {
                        border.clipX = clipX;
                        border.clipY = clipY;
                        border.clipWidth = clipWidth;
                        border.clipHeight = clipHeight;
                        border.clipSprite = sprite;
                    }
                }
                break;
            }
            case 22034: { // decor caption enabled
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                boolean enabled = args[1] == 1;
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.caption == null) {
                        decor.caption = new Caption();
                    }
                    // Creates the Decor and caption if they are absent, so this opcode works even
                    // before 22032 has set any caption content.
                    decor.caption.highlighted = enabled;
                }
                break;
            }
            case 22035: { // decor background
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                    // Each short cast keeps the low 16 bits: 40000 becomes -25536, while values
                    // from -32768 to 32767 pass unchanged.
                    short frame = (short) args[2];
                    short x = (short) args[3];
                    short y = (short) args[4];
                    short transform = (short) args[5];
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // The pattern fill is created once, then fully overwritten by each call:
                    // sprite, frame index, insets and transform.
                    if (decor.background == null) {
                        decor.background = new PatternFill();
                    }
                    PatternFill background = decor.background;
                    background.pattern = sprite;
                    background.patternIndex = frame;
                    background.insetX = x;
                    background.insetY = y;
                    background.transform = transform;
                }
                break;
            }
            case 22036: { // decor icon
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                    short frame = (short) args[2];
                    short x = (short) args[3];
                    short y = (short) args[4];
                    short mode = (short) args[5];
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.icon == null) {
                        decor.icon = new Icon();
                    }
                    Icon icon = decor.icon;
                    icon.sprite = sprite;
                    icon.frame = frame;
                    icon.insetX = x;
                    icon.insetY = y;
                    icon.mode = mode;
                    // The gaps are reset to 0 every time the icon is set, so 22190 must run after
                    // this opcode for a non-zero gap to last.
                    icon.gapX = 0;
                    icon.gapY = 0;
                }
                break;
            }
            case 22037: { // decor frame sprite
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                    short columnFrame = (short) args[2];
                    short rowFrame = (short) args[3];
                    short width = (short) args[4];
                    short height = (short) args[5];
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.frame == null) {
                        decor.frame = new Frame();
                    }
                    // Opcodes 22037 and 22182 write the same slice fields, and 22038 and 22530
                    // also write borderWidth and borderHeight, so the last of these calls decides
                    // the frame's size.
                    Frame frame = decor.frame;
                    frame.image = sprite;
                    frame.leftSlice = columnFrame;
                    frame.borderWidth = width;
                    frame.topSlice = rowFrame;
                    frame.borderHeight = height;
                }
                break;
            }
            case 22038: { // decor frame colours
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    int[] colors = (int[]) getObject(args[1]);
                    int[] focusColors = (int[]) getObject(args[2]);
                    short paddingX = (short) args[3];
                    short paddingY = (short) args[4];
                    short width = (short) args[5];
                    short height = (short) args[6];
                    boolean rounded = args[7] == 1;
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.frame == null) {
                        decor.frame = new Frame();
                    }
                    Frame frame = decor.frame;
                    // Both colour arrays are assigned as the objects resolved from their handles,
                    // not as copies.
                    frame.colors = colors;
                    frame.altColors = focusColors;
                    frame.insetX = paddingX;
                    frame.insetY = paddingY;
                    frame.borderWidth = width;
                    frame.borderHeight = height;
                    frame.roundCorners = rounded;
                    // Setting the colours also turns the focus colours on. The next opcode can turn
                    // them off again without losing the colours.
                    frame.useAltWhenFocused = true;
                }
                break;
            }
            case 22039: { // decor frame focus colours
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    boolean useFocusColors = args[1] == 1;
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.frame == null) {
                        decor.frame = new Frame();
                    }
                    // Creates the frame if needed, so focus colours can be switched before 22038
                    // has supplied any colours.
                    decor.frame.useAltWhenFocused = useFocusColors;
                }
                break;
            }
            case 22040: { // decor border sprite
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                    short frame = (short) args[2];
                    short offsetX = (short) args[3];
                    short offsetY = (short) args[4];
                    short spacing = (short) args[5];
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // A frame of -1 means no border sprite: the Decor is still created if missing,
                    // but the border is neither created nor changed.
                    if (frame != -1) {
                        if (decor.border == null) {
                            decor.border = new Border();
                        }
                        Border border = decor.border;
                        border.sprite = sprite;
                        border.frame = frame;
                        border.offsetX = offsetX;
                        border.offsetY = offsetY;
                        border.spacing = spacing;
                    }
                }
                break;
            }
            case 22041: { // decor gradient
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                boolean enabled = args[1] == 1;
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.gradient == null) {
                        decor.gradient = new BorderAnimation();
                    }
                    // When enabling, the two colour arrays and the step count come from args[2] to
                    // args[4]. When disabling, those args are not read, and set receives nulls and
                    // 0 steps.
                    if (enabled) {
                        int[] fromColors = (int[]) getObject(args[2]);
                        int[] toColors = (int[]) getObject(args[3]);
                        short steps = (short) args[4];
                        decor.gradient.set(enabled, fromColors, toColors, steps);
                        break;
                    }
                    decor.gradient.set(enabled, null, null, (short) 0);
                }
                break;
            }
            case 22042: { // decor animation
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                boolean filled = args[1] == 1;
                boolean useHighlight = args[2] == 1;
                int color = args[3];
                int highlightColor = args[4];
                int insetX = args[5];
                int insetY = args[6];
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.animation == null) {
                        decor.animation = new RectDrawable();
                    }
                    // All six fields are set on each call, so they cannot be updated one at a time
                    // here. Opcode 22043 changes only the ARGB fill and leaves these alone.
                    RectDrawable animation = decor.animation;
                    animation.filled = filled;
                    animation.useHighlight = useHighlight;
                    animation.color = color;
                    animation.highlightColor = highlightColor;
                    animation.insetX = insetX;
                    animation.insetY = insetY;
                }
                break;
            }
            case 22043: { // decor animation ARGB fill
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                boolean argbFilled = args[1] == 1;
                int argbColor = args[2];
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.animation == null) {
                        decor.animation = new RectDrawable();
                    }
                    RectDrawable animation = decor.animation;
                    animation.argbFilled = argbFilled;
                    animation.argbColor = argbColor;
                }
                break;
            }
            case 22044: { // decor label
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // Only args[4] == 1 shadows the label. Setting the label always enables it.
                    boolean shadowed = false;
                    if (args[4] == 1) {
                        shadowed = true;
                    }
                    if (decor.label == null) {
                        decor.label = new TextLabel();
                    }
                    TextLabel label = decor.label;
                    String text = (String) getObject(args[1]);
                    int x = args[2];
                    int y = args[3];
                    int color = args[5];
                    int shadowColor = args[6];
                    int highlightColor = args[7];
                    label.text = text;
                    label.normalColor = color;
                    label.shadowColor = shadowColor;
                    label.highlightColor = highlightColor;
                    label.offsetX = x;
                    label.offsetY = y;
                    label.shadowed = shadowed;
                    label.visible = true;
                }
                break;
            }
            case 22045: { // decor shadow
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                    if (decor.shadow == null) {
                        decor.shadow = new Shadow();
                    }
                    // Every call sets all of the shadow's sprite, position and size from args[1]
                    // to args[5].
                    Shadow shadow = decor.shadow;
                    int x = args[2];
                    int y = args[3];
                    int width = args[4];
                    int height = args[5];
                    shadow.sprite = sprite;
                    shadow.x = x;
                    shadow.width = width;
                    shadow.height = height;
                    shadow.y = y;
                }
                break;
            }
            case 22046: { // decor frame lines
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    boolean drawLines = args[1] == 1;
                    int[] lineColors = (int[]) getObject(args[2]);
                    int[] lineXs = (int[]) getObject(args[3]);
                    int[] lineYs = (int[]) getObject(args[4]);
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.frame == null) {
                        decor.frame = new Frame();
                    }
                    // The three arrays are assigned as given, with no check that their lengths
                    // match.
                    Frame frame = decor.frame;
                    frame.drawLines = drawLines;
                    frame.lineColors = lineColors;
                    frame.lineXs = lineXs;
                    frame.lineYs = lineYs;
                }
                break;
            }
            case 22102: {
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                // The colour handle is resolved before the node check. setColors receives the
                // array only when the widget exists.
                int[] colors = (int[]) getObject(args[1]);
                if (node != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    decor.setColors(colors);
                }
                break;
            }
            case 22103: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    int offsetX = args[1];
                    int offsetY = args[2];
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[3]);
                    int spriteFrame = args[4];
                    boolean focused = args[5] == 1;
                    boolean pressed = args[6] == 1;
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // refresh runs both before and after the text offset, item renderer and item
                    // index change, with the same focused and pressed flags. Only the second call
                    // sees the new values.
                    decor.refresh(focused, pressed);
                    decor.textX = offsetX;
                    decor.textY = offsetY;
                    decor.itemRenderer = sprite;
                    decor.itemIndex = spriteFrame;
                    decor.refresh(focused, pressed);
                }
                break;
            }
            case 22104: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // Opcodes 22104, 22117 and 22120 all write backgroundColor. 22104 also turns
                    // filled on, 22120 turns bordered on, and 22117 changes only the colour.
                    decor.backgroundColor = args[1];
                    decor.filled = true;
                }
                break;
            }
            case 22105: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    AnimatedSprite cornerImage = (AnimatedSprite) getObject(args[1]);
                    int cornerFrame = args[2];
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    decor.image = cornerImage;
                    decor.imageIndex = cornerFrame;
                }
                break;
            }
            case 22106: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    int[] itemX = (int[]) getObject(args[1]);
                    int[] itemY = (int[]) getObject(args[2]);
                    int[] itemWidths = (int[]) getObject(args[3]);
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[5]);
                    int[] itemIds = (int[]) getObject(args[6]);
                    boolean focused = args[7] == 1;
                    boolean pressed = args[8] == 1;
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // The item arrays are assigned as given, and then refresh runs once with the
                    // focus flags, after all of them are in place.
                    decor.itemIds = itemIds;
                    decor.itemX = itemX;
                    decor.itemY = itemY;
                    decor.itemWidths = itemWidths;
                    decor.itemRenderer = sprite;
                    decor.refresh(focused, pressed);
                }
                break;
            }
            case 22107: {
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                int[] outlineColors = (int[]) getObject(args[1]);
                if (node != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    decor.outlineColors = outlineColors;
                }
                break;
            }
            case 22108:
            case 22110:
            case 22116:
            case 22121: {
                GameContext.getInstance();
                Widget2 node;
                // These four opcodes only make sure the widget has a painter. An existing painter
                // of any type is kept, and no cast is made.
                if ((node = GameContext.findWidget((Session) session, args[0])) != null && node.getPainter() == null) {
                    node.setPainter(new Decor());
                }
                break;
            }
            case 22112: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // filled is written directly, so this opcode can clear the flag that 22104
                    // turns on.
                    decor.filled = args[1] == 1;
                }
                break;
            }
            case 22114: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // compactDraw is true only for 1.
                    decor.compactDraw = args[1] == 1;
                }
                break;
            }
            case 22117: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    decor.backgroundColor = args[1];
                }
                break;
            }
            case 22118: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    int paddingX = args[1];
                    int paddingY = args[2];
                    decor.paddingX = paddingX;
                    decor.paddingY = paddingY;
                }
                break;
            }
            case 22119: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // Sets the highlight colour and always switches highlightOnFocus on.
                    decor.highlightColor = args[1];
                    decor.highlightOnFocus = true;
                }
                break;
            }
            case 22120: {
                GameContext.getInstance();
                Widget2 node;
                if ((node = GameContext.findWidget((Session) session, args[0])) != null) {
                    Decor decor;
                    if ((decor = (Decor) node.getPainter()) == null) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    decor.backgroundColor = args[1];
                    decor.bordered = true;
                }
                break;
            }
            case 22124: {
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // Both margin arrays go to setMargins together, after the Decor has been
                    // ensured.
                    decor.setMargins((int[]) getObject(args[1]), (int[]) getObject(args[2]));
                }
                break;
            }
            case 22125: {
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // The width is cut to 16 bits: 70000 is stored as 4464.
                    decor.fixedWidth = (short) args[1];
                }
                break;
            }
            case 22135: {
                // Scans activeActors in order and returns a handle to the first TaggedWidget whose
                // refId equals args[0], or 0 when none matches. Every element is cast to Widget
                // first, so an element of another type throws ClassCastException.
                int size = ActorRegistry.activeActors.size();
                for (int i = 0; i < size; i++) {
                    Widget widget;
                    if ((widget = (Widget) ActorRegistry.activeActors.elementAt(i)) instanceof TaggedWidget && ((TaggedWidget) widget).refId == args[0]) {
                        return toHandle(widget);
                    }
                }
                break;
            }
            case 22136: {
                TaggedWidget widget = (TaggedWidget) getObject(args[0]);
                if (widget != null) {
                    // Reverse of 22135: reads refId from a TaggedWidget handle, or returns 0 for
                    // null.
                    return widget.refId;
                }
                break;
            }
            case 22137:
                return toHandle(ScrollingMapView.findNearest(args[0], args[1]));
            case 22144:
                Network.setType(args[0], args[1]);
                break;
            case 22168:
                // The point is relative to the camera origin and becomes a world position by
                // adding Colors.viewX/Y. The remaining arguments are fixed to 0, -1, null and
                // false.
                if (Collision.startPath(Constants.current, 0, args[0] + Colors.viewX, args[1] + Colors.viewY, -1, null, false)) {
                    return 1;
                }
                return 0;
            case 22169:
                // Builds an Npc through its two-int constructor, not through Npc.create as 20497
                // does, and returns only its handle.
                return toHandle(new Npc(args[0], args[1]));
            case 22170:
                // Removes the widget named by the handle from the ActorRegistry.
                ActorRegistry.removeActor((Widget) getObject(args[0]));
                break;
            case 22171:
                // The string resolved from the handle is appended to the log.
                _MIDlet.addLogLine((String) getObject(args[0]));
                break;
            case 22172:
                // Full form of the path start for the current player. All path values come from
                // the script: the int[] comes from args[4], and the flag is args[5] == 1.
                if (Collision.startPath(Constants.current, args[0], args[1], args[2], args[3], (int[]) getObject(args[4]), args[5] == 1)) {
                    return 1;
                }
                return 0;
            case 22173:
                // Like 22172, but the target is a Widget from args[2] instead of coordinates.
                if (Collision.startPathToWidget(Constants.current, args[0], args[1], (Widget) getObject(args[2]), (int[]) getObject(args[3]), args[4] == 1)) {
                    return 1;
                }
                return 0;
            case 22174: { // decor border corner
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                    short frame = (short) args[2];
                    short cornerX = (short) args[4];
                    short cornerY = (short) args[5];
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    // Same -1 rule as 22040: only a real frame creates or updates the border
                    // corner.
                    if (frame != -1) {
                        if (decor.border == null) {
                            decor.border = new Border();
                        }
                        Border border = decor.border;
                        border.cornerSprite = sprite;
                        border.cornerFrame = frame;
                        border.cornerX = cornerX;
                        border.cornerY = cornerY;
                    }
                }
                break;
            }
            case 22175: { // do two widgets overlap
                GameContext.getInstance();
                Widget2 first = GameContext.findWidget((Session) session, args[0]);
                GameContext.getInstance();
                Widget2 second = GameContext.findWidget((Session) session, args[1]);
                // Widget2.tmpRect is one shared static rectangle. The first node's values are copied
                // into locals before the second getBounds call overwrites them.
                first.fillAbsoluteBounds(Widget2.tmpRect);
                int x = Widget2.tmpRect.left;
                int y = Widget2.tmpRect.top;
                int width = Widget2.tmpRect.width;
                int height = Widget2.tmpRect.height;
                second.fillAbsoluteBounds(Widget2.tmpRect);
                // Example: bounds (0, 0, 10, 10) and (5, 5, 10, 10) overlap and give 1, while (0,
                // 0, 10, 10) and (20, 0, 5, 5) give 0.
                if (ByteReader.rectsIntersect(x, y, width, height, Widget2.tmpRect.left, Widget2.tmpRect.top, Widget2.tmpRect.width, Widget2.tmpRect.height)) {
                    return 1;
                }
                return 0;
            }
            case 22176: {
                GameContext.getInstance();
                // The widget's bounds go into the shared tmpRect and are tested against the
                // rectangle args[1] to args[4]. There is no null check on the lookup.
                GameContext.findWidget((Session) session, args[0]).fillAbsoluteBounds(Widget2.tmpRect);
                if (ByteReader.rectsIntersect(Widget2.tmpRect.left, Widget2.tmpRect.top, Widget2.tmpRect.width, Widget2.tmpRect.height, args[1], args[2], args[3], args[4])) {
                    return 1;
                }
                return 0;
            }
            case 22177:
                // The point args[0], args[1] is tested against the int[] from args[2] by
                // Geometry.contains.
                if (Geometry.contains(args[0], args[1], (int[]) getObject(args[2]))) {
                    return 1;
                }
                return 0;
            case 22178:
                // Registers a name and a second string in NamedCache. Opcodes 22179 to 22181 later
                // find the entry by the same name.
                NamedCache.register((String) getObject(args[0]), (String) getObject(args[1]));
                break;
            case 22179: { // play sound
                // The sound entry is found by name in NamedCache. An unknown name does nothing and
                // returns 0.
                NamedValue sound = NamedCache.get((String) getObject(args[0]));
                if (sound != null) {
                    if (sound.player != null) {
                        try {
                            // The media Player lifecycle is followed in order: realize, then
                            // prefetch, then the volume is applied, then start. The volume step
                            // therefore runs on a player that is already realized.
                            sound.player.realize();
                            sound.player.prefetch();
                            Sound.applyVolume(sound.player);
                            sound.player.start();
                        } catch (IllegalStateException ise) {
                            // A call in the wrong player state is printed and ignored, so the
                            // script gets 0 either way.
                            ise.printStackTrace();
                        } catch (MediaException ex) {
                            System.out.println("can't play");
                            ex.printStackTrace();
                        }
                        break;
                    }
                    // An entry whose player has been released logs this message and plays nothing.
                    System.out.println("player is null");
                }
                break;
            }
            case 22180: { // stop sound
                NamedValue sound = NamedCache.get((String) getObject(args[0]));
                if (sound != null) {
                    if (sound.player != null) {
                        try {
                            // Stopping a started player returns it to the prefetched state, so
                            // 22179 can start it again. Errors are only printed.
                            sound.player.stop();
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                        } catch (MediaException ex) {
                            System.out.println("can't stop");
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            }
            case 22181: // release sound
                if (NamedCache.get((String) getObject(args[0])) != null) {
                    NamedValue sound = NamedCache.get((String) getObject(args[0]));
                    if (sound.player != null) {
                        // Closing releases the player's resources. The reference is then cleared
                        // and the entry is removed from NamedCache, so a later lookup of this name
                        // finds nothing.
                        sound.player.close();
                        sound.player = null;
                    }
                    NamedCache.unregister((String) getObject(args[0]));
                }
                break;
            case 22182: { // decor frame tiling
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    AnimatedSprite sprite = (AnimatedSprite) getObject(args[1]);
                    short columnFrame = (short) args[2];
                    short rowFrame = (short) args[3];
                    short width = (short) args[4];
                    short height = (short) args[5];
                    boolean hasIcon = args[6] == 1;
                    short iconEdge = (short) args[7];
                    short iconFrame = (short) args[8];
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.frame == null) {
                        decor.frame = new Frame();
                    }
                    Frame frame = decor.frame;
                    frame.image = sprite;
                    frame.leftSlice = columnFrame;
                    frame.borderWidth = width;
                    frame.topSlice = rowFrame;
                    frame.borderHeight = height;
                    // Unlike 22037, this opcode also sets the icon fields, with iconMode from
                    // args[7] and iconId from args[8].
                    frame.hasIcon = hasIcon;
                    frame.iconMode = iconEdge;
                    frame.iconId = iconFrame;
                }
                break;
            }
            case 22183: {
                int handle = args[0];
                short x = (short) args[3];
                short y = (short) args[4];
                short width = (short) args[5];
                AnimatedSprite sprite = (AnimatedSprite) getObject(args[2]);
                // The int[] named by args[0] is given to the new StatusBar, which is then attached
                // through the GameContext instance for the kept session.
                StatusBar bar = new StatusBar((Session) session, (int[]) getObject(handle), (String) getObject(args[1]), sprite, x, y, width);
                GameContext.getInstance().attachWidget((Session) session, bar);
                // Returns the caller's own handle from args[0], not a handle to the StatusBar.
                return handle;
            }
            case 22184: {
                // Returns a handle to the tile buffer image of the current stage. With no stage,
                // this throws NullPointerException.
                Image image = GameMidlet.instance.getScene().stage.roomTiles.buffer;
                return toHandle(image);
            }
            case 22185:
                ((ScrollingMapView) GameMidlet.instance.getScene().stage).drawTiled((Graphics) getObject(args[0]), args[1], args[2]);
                break;
            case 22186:
                // Copies args[4] elements between two arrays named by handles. System.arraycopy
                // throws on mismatched array types or out-of-range indexes, and it allows the
                // source and target to be the same array.
                System.arraycopy(getObject(args[0]), args[1], getObject(args[2]), args[3], args[4]);
                break;
            case 22187: {
                final Graphics g = (Graphics) getObject(args[0]);
                final Widget widget = (Widget) getObject(args[1]);
                final int originX = Colors.viewX;
                final int originY = Colors.viewY;
                // The widget is placed at the view origin plus the offsets, drawn against that
                // origin, and then ticked once. Example: viewX 100 and args[2] 10 put it at x 110.
                // One call both renders the widget and advances it by a single step.
                widget.setPosition(originX + args[2], originY + args[3]);
                widget.draw(g, originX, originY);
                widget.tick();
                break;
            }
            case 22188:
                ((Drawable) getObject(args[0])).setPosition(args[1], args[2]);
                break;
            case 22190: { // decor icon offset
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    short offsetX = (short) args[1];
                    short offsetY = (short) args[2];
                    Decor decor = (Decor) node.getPainter();
                    // This only adjusts an existing icon. Without a Decor or an icon, nothing is
                    // created and the call does nothing.
                    if (null != decor && decor.icon != null) {
                        Icon icon = decor.icon;
                        icon.gapX = offsetX;
                        icon.gapY = offsetY;
                    }
                }
                break;
            }
            case 22191:
                return toHandle(Collision.getCells());
            case 22192:
                ByteDecorator.draw((Graphics) getObject(args[0]));
                break;
            case 22193:
                // The first arg becomes a boolean, true only for 1. The second goes to
                // Settings.set as a plain int.
                Settings.set(args[0] == 1, args[1]);
                break;
            case 22194:
                ((ActorData) getObject(args[0])).hasMultipleCells = args[1] == 1;
                break;
            case 22195: { // item scrolled out above the panel
                ActorData panel = (ActorData) getObject(args[0]);
                PanelItem item = (PanelItem) panel.items.elementAt(args[1]);
                // Returns 1 only when the item lies more than one screen height above the top.
                // With screenHeight 320, y = -321 gives 1 and y = -320 gives 0.
                if (item != null && item.y < -Colors.screenHeight) {
                    return 1;
                }
                return 0;
            }
            case 22196: {
                ActorData panel = (ActorData) getObject(args[0]);
                int index = args[1];
                boolean movable = args[2] == 1;
                ((PanelItem) panel.items.elementAt(index)).movable = movable;
                break;
            }
            case 22197:
                // args[0] == 1 shows GameState.instance. Any other value hides it.
                if (args[0] == 1) {
                    GameState.instance.show();
                    break;
                }
                GameState.instance.hide();
                break;
            case 22198: {
                ActorData panel = (ActorData) getObject(args[0]);
                PanelItem item = (PanelItem) panel.items.elementAt(args[1]);
                // The item's x and y are copied into a new int[2] at call time, so moving the item
                // later does not change the array.
                return toHandle(new int[]{item.x, item.y});
            }
            case 22199:
                // Hands out the activeActors Vector itself, not a snapshot, so its contents change
                // as actors are added or removed.
                return toHandle(ActorRegistry.activeActors);
            case 22528:
                ((Npc) getObject(args[0])).setMode((byte) args[1]);
                break;
            case 22529:
                GameMidlet.instance.getScene().reset();
                break;
            case 22530: { // decor frame texture
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    // The widget is hidden before its frame gets side colours and a size. Nothing
                    // in this case makes it visible again.
                    node.setVisible(false);
                    int[] texture = (int[]) getObject(args[1]);
                    short width = (short) args[2];
                    short height = (short) args[3];
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.frame == null) {
                        decor.frame = new Frame();
                    }
                    Frame frame = decor.frame;
                    frame.drawSides = true;
                    frame.sideColors = texture;
                    frame.borderWidth = width;
                    frame.borderHeight = height;
                }
                break;
            }
            case 22531: {
                GameContext.getInstance();
                Widget2 node = GameContext.findWidget((Session) session, args[0]);
                if (null != node) {
                    Decor decor = (Decor) node.getPainter();
                    if (null == decor) {
                        decor = new Decor();
                        node.setPainter(decor);
                    }
                    if (decor.frame == null) {
                        decor.frame = new Frame();
                    }
                    // Turns side drawing on or off without touching sideColors, so the texture
                    // from 22530 is kept while drawing is switched off.
                    decor.frame.drawSides = args[1] == 1;
                }
                break;
            }
            case 22532: { // message box
                String title = (String) getObject(args[0]);
                String text = (String) getObject(args[1]);
                // The alert has no image and the INFO type. The label of its OK command comes from
                // args[2].
                Alert alert = new Alert(title, text, null, AlertType.INFO);
                alert.addCommand(new Command((String) getObject(args[2]), Command.OK, 0));
                Object cancelLabel = getObject(args[3]);
                // A cancel command is added only when args[3] resolves to a non-null object, which
                // must be a String.
                if (cancelLabel != null) {
                    alert.addCommand(new Command((String) cancelLabel, Command.CANCEL, 0));
                }
                // This dispatcher is the command listener, so the OK or cancel press is delivered
                // to its commandAction.
                alert.setCommandListener(this);
                // The alert replaces the current screen at once. The opcode returns 0 without
                // waiting for a choice.
                GameMidlet.display.setCurrent(alert);
                break;
            }
            case 22534: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    actor.originX = args[1];
                    actor.originY = args[2];
                }
                break;
            }
            case 22535:
                Settings.outlineStyle = args[0];
                break;
            case 22536: {
                Scene scene = _MIDlet.instance.getScene();
                // Only 1 freezes the camera. Either way, when a stage exists its tile buffer is
                // flagged dirty after the change.
                Camera.frozen = args[0] == 1;
                if (scene.stage != null) {
                    scene.stage.roomTiles.bufferDirty = true;
                }
                break;
            }
            case 26884: {
                Npc actor = (Npc) getObject(args[0]);
                if (actor != null) {
                    // args[1] == 1 flips the actor, and any other value unflips it.
                    actor.setFlipped(args[1] == 1);
                }
                break;
            }
            // Opcodes at or above 20480 that have no case here are ignored and return 0.
            default:
                break;
        }
        return 0;
    }
}
