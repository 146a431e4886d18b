/*
 * Tests a room of 8 by 6 half-tile cells that is entered once for the whole class, driving it
 * through server packets put on the task queue and checking the results in rendered frames, actor
 * fields and the registry. Most tests follow the same order: enqueue a packet, render a frame so
 * the queue is handled, then read the registry or the screen. Actors announced in one test are not
 * always removed, so later tests share the registry and the player's position with earlier ones.
 * The helpers build announce, create and remove packets with one frame each.
 */
package unnamed;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The room and its map view, actors from server messages, path finding and the minimap. */
public class WorldTest {
    /**
     * Colour of the 8 by 8 sprite stored below, so a RED pixel marks where an actor body was
     * drawn.
     */
    static final int RED = 0xFF0000;

    /** The room's half-tile cells, 8 x 6: column 5 (x 40 to 47) is a wall. */
    @BeforeClass
    public static void enterRoom() throws Exception {
        // Cells are row-major, 8 to a row: i % 8 == 5 gives column 5 of every row, for example i =
        // 13 is row 1, column 5; every other cell gets 2.
        byte[] cells = new byte[48];
        for (int i = 0; i < cells.length; i++)
            cells[i] = (byte) (i % 8 == 5 ? 0 : 2);
        World.enter(cells);
        TestDevice.store("5.ak", World.sprite(TestDevice.png(8, 8, RED)));
    }

    /**
     * Announces an actor, renders once so the packet is handled, then waits until its body has
     * loaded; it fails the test if the body never arrives.
     */
    static Npc announce(int id, int x, int y) throws Exception {
        TaskQueue.enqueue(World.announce(id, x, y));
        TestDevice.frame();
        Npc actor = (Npc) ActorRegistry.findActor(id);
        assertTrue(World.await(() -> actor.getBody() != null));
        return actor;
    }

    /** 3015 up to the kind's own fields: id, kind, at 24, 40; the rest of the packet goes after. */
    static ByteBuffer create(int id, int kind) {
        // Position is packed as x in the high 16 bits and y in the low 16; the 64-byte buffer
        // leaves every byte not written as zero.
        return ByteBuffer.allocate(64).putShort((short) 3015).putInt(id).put((byte) kind).putInt(24 << 16 | 40).putLong(0);
    }

    /**
     * Sends the whole 64-byte array, trailing zeros included, and looks the actor up after one
     * frame.
     */
    static Npc send(ByteBuffer packet, int id) {
        TaskQueue.enqueue(new Command2(packet.array()));
        TestDevice.frame();
        return (Npc) ActorRegistry.findActor(id);
    }

    /**
     * Queues one 1641 per id and renders a single frame for all of them.
     */
    static void remove(int... ids) throws Exception {
        for (int id : ids)
            TaskQueue.enqueue(World.packet(1641, id));
        TestDevice.frame();
    }

    @Test
    public void roomLoadsAndTheMapViewPaintsItsGroundAndActors() throws Exception {
        assertEquals(World.ROOM, World.call("room"));
        // x 4 lies in column 0, which is walkable; x 44 lies in column 5, the wall.
        assertEquals(1, World.call("walkable", 4, 4));
        assertEquals(0, World.call("walkable", 44, 4));
        Image screen = TestDevice.frame();
        assertEquals(World.GROUND, TestDevice.pixel(screen, 4, 4));
        assertEquals(World.GROUND, TestDevice.pixel(screen, 60, 22));
        // 8 columns of 8 pixels end at x 63, so x 66 is past the room's ground.
        assertNotEquals(World.GROUND, TestDevice.pixel(screen, 66, 4));

        announce(60, 44, 28); // under the layer tile at 48, 32
        screen = TestDevice.frame();
        // The 8 by 8 sprite at 44, 28 covers x 44 to 51 and y 28 to 35.
        assertEquals(RED, TestDevice.pixel(screen, 44, 28));
        assertEquals(RED, TestDevice.pixel(screen, 51, 31));
        // From y 32 the same column shows the layer tile, so it is drawn over the actor; at 52, 40
        // the tile's 8 rows have ended and the ground shows again.
        assertEquals(World.LAYER, TestDevice.pixel(screen, 51, 32));
        assertEquals(World.LAYER, TestDevice.pixel(screen, 55, 39));
        assertEquals(World.GROUND, TestDevice.pixel(screen, 52, 40));
    }

    @Test
    public void aCellWithNoTileShowsTheRoomsBackground() {
        assertEquals(World.BACK, TestDevice.pixel(TestDevice.frame(), 36, 4));
    }

    @Test
    public void native22185DrawsTheRoomsBackgroundOverTheView() {
        Etf e = new Etf();
        MediaTest.phases(e)[4].call(258, 0, true).push(0).push(0).call(22185, 3, false).ret();
        TestDevice.load("tiled", e, 0);
        try {
            assertEquals(World.BACK, TestDevice.pixel(TestDevice.frame(), 4, 4));
        } finally {
            // Unloading in finally keeps the background script from painting over the view in
            // later tests, even when the assertion fails.
            CommandRunner.unload("tiled");
        }
    }

    @Test
    public void serverMessagesCreateMoveAndHideActors() throws Exception {
        Npc actor = announce(61, 8, 8);
        assertTrue(actor instanceof ToggleSprite);
        // 3017 goes to the world script, which walks the actor there on its path
        TaskQueue.enqueue(World.packet(3017, 61, 24, 36));
        assertTrue(World.await(() -> actor.x == 24 && actor.y == 36 && !actor.pathFollower.pathActive));
        // 1639 moves it straight there, over the wall, at its speed
        TaskQueue.enqueue(World.packet(1639, 61, 56, 36));
        assertTrue(World.await(() -> actor.x == 56 && !actor.tween.moving));
        TaskQueue.enqueue(World.packet(1686, 61, 16, 16));
        TestDevice.frame();
        assertEquals(16, actor.x);
        // 17, 17 is inside the sprite now drawn at 16, 16.
        assertEquals(RED, TestDevice.pixel(TestDevice.frame(), 17, 17));
        TaskQueue.enqueue(World.packet(1641, 61));
        assertNotEquals(RED, TestDevice.pixel(TestDevice.frame(), 17, 17));
        assertNull(ActorRegistry.findActor(61));
    }

    @Test
    public void pathFindingFindsAPathAndRefusesOneThroughTheWall() throws Exception {
        Constants player = Constants.player;
        announce(62, 56, 40);
        announce(63, 8, 40);
        assertEquals(0, World.call("pathTo", 56, 20));
        assertEquals(0, World.call("pathToActor", 62));
        // tap takes view coordinates, so the world point 30, 36 is shifted by the view's origin.
        assertEquals(1, World.call("tap", 30 - Colors.viewX, 36 - Colors.viewY));
        assertTrue(World.await(() -> player.x == 30 && player.y == 36));
        // Actor 63 stands at 8, 40, west of the wall, where a path exists, unlike actor 62 at x
        // 56.
        assertEquals(1, World.call("pathToActor", 63));
        assertTrue(World.await(() -> player.x == 8 && player.y == 40));
    }

    @Test
    public void theMinimapMarksActors() throws Exception {
        // a marker is centred on (x >> 3) + 5, (y >> 3) + 5: the image the world script gave the
        // actor, or a square of the actor's colour when the server gives it marker kind 1
        Image screen = TestDevice.frame();
        // Before the actors exist, neither marker pixel is set.
        assertNotEquals(0xFFFFFF, TestDevice.pixel(screen, 12, 5));
        assertNotEquals(RED, TestDevice.pixel(screen, 9, 12));
        announce(64, 56, 8);
        TaskQueue.enqueue(World.announce(66, 32, 56, 1));
        screen = TestDevice.frame();
        // Actor 64 at 56, 8 centres its marker on (56 >> 3) + 5 = 12, (8 >> 3) + 5 = 6; 12, 5 is
        // inside it.
        assertEquals(0xFFFFFF, TestDevice.pixel(screen, 12, 5));
        // Actor 66 at 32, 56 gives (32 >> 3) + 5 = 9 and (56 >> 3) + 5 = 12, the marker's centre.
        assertEquals(RED, TestDevice.pixel(screen, 9, 12));
    }

    @Test
    public void enteringTheLoadedRoomAgainOnlyMovesThePlayer() throws Exception {
        Scene scene = GameMidlet.instance.getScene();
        Trigger room = scene.room;
        Colors view = scene.screen;
        announce(65, 8, 24);
        World.call("go", World.ROOM, 10, 12);
        assertSame(room, scene.room);
        assertSame(view, scene.screen);
        assertEquals(10, Constants.player.x);
        assertEquals(12, Constants.player.y);
        // Actors stay registered because the room is not reloaded.
        assertNotNull(ActorRegistry.findActor(65));
    }

    @Test
    public void anActorsEffectQueuedTwiceRunsOnceAndLabelsUnderItsPartsDrawOnce() {
        Widget actor = new Widget(0, 70);
        actor.setEnabled(true);
        // the same text twice while the first is queued: it shows for its 2 ticks, once
        actor.addText((byte) 1, "hit", 0, 0, 0, 0, 2, 0);
        actor.addText((byte) 1, "hit", 0, 0, 0, 0, 2, 0);
        int busy = 0;
        // The loop runs ten effect delays, long enough for a second copy to have shown if it had
        // been queued.
        for (int i = 0; i < 10 * GameConfig.effectDelay; i++) {
            actor.update();
            busy += actor.isBusy() ? 1 : 0;
        }
        assertEquals(2, busy);
        // label mode 2 draws the labels before the parts, and queues none to draw over them
        actor.setLayoutParams(new int[] { 1, 0, 0, 0, 0, 2 });
        actor.setLabelsVisible(true);
        actor.addLabel("A", RED, null, null);
        // Draws whatever earlier frames left queued into a throwaway image, so the later draw
        // holds only this paint's entries.
        DrawQueue.drawAll(Image.createImage(1, 1).getGraphics());
        Image direct = Image.createImage(40, 40), queued = Image.createImage(40, 40);
        actor.paint(direct.getGraphics(), 20, 30, true);
        DrawQueue.drawAll(queued.getGraphics());
        int[] a = new int[1600], b = new int[1600];
        direct.getRGB(a, 0, 40, 0, 0, 40, 40);
        queued.getRGB(b, 0, 40, 0, 0, 40, 40);
        assertTrue(java.util.Arrays.stream(a).anyMatch(p -> (p & 0xFFFFFF) == RED));
        // The direct paint drew the red label; the queue, drawn alone, must not draw it again.
        assertFalse(java.util.Arrays.stream(b).anyMatch(p -> (p & 0xFFFFFF) == RED));
    }

    @Test
    public void serverMessagesAboutThePlayerOrUnknownActorsChangeNothing() throws Exception {
        Constants player = Constants.player;
        int x = player.x, y = player.y, actors = ActorRegistry.activeActors.size();
        // Announcing, moving or removing the player's own id or the unknown id 999 must leave both
        // the player and the actor count as they were.
        TaskQueue.enqueue(World.announce(player.getId(), 0, 0));
        TaskQueue.enqueue(World.packet(1686, player.getId(), 1, 1));
        TaskQueue.enqueue(World.packet(1686, 999, 1, 1));
        TaskQueue.enqueue(World.packet(1641, 999));
        TestDevice.frame();
        assertSame(player, ActorRegistry.findActor(player.getId()));
        assertEquals(x, player.x);
        assertEquals(y, player.y);
        assertEquals(actors, ActorRegistry.activeActors.size());
    }

    @Test
    public void anActorOfAnyKindReadsItsParentIdSoLaterAttributesStayInPlace() throws Exception {
        // a kind 8 actor with attributes 4 (parent 999), 6 (body 5) and 12 (speed 2000)
        Npc actor = send(create(71, 8).put((byte) 0).putInt(1 << 4 | 1 << 6 | 1 << 12).putInt(999).putShort((short) 5).putShort((short) 2000), 71);
        try {
            assertEquals(2000, actor.speed);
            assertTrue(World.await(() -> actor.getBody() != null));
        } finally {
            remove(71);
        }
    }

    @Test
    public void aPortalIsNoTargetUntilOneOfItsIdsResolves() throws Exception {
        // kind 7: ids (a -1 first, or none), ref id, attribute mask 0
        Npc first = send(create(72, 7).putShort((short) 1).putShort((short) -1).putInt(0).putInt(0), 72);
        Npc none = send(create(73, 7).putShort((short) 0).putInt(0).putInt(0), 73);
        try {
            assertTrue(first instanceof ValueSprite && none instanceof ValueSprite);
            assertNull(TargetFinder.filterTarget(first));
            assertNull(TargetFinder.filterTarget(none));
        } finally {
            remove(72, 73);
        }
    }

    @Test
    public void aSlowTrailStillReachesItsTarget() throws Exception {
        Npc actor = announce(74, 24, 40);
        // a sprite of four empty part sets; one unit a step, from 5 away (3, 4)
        Sprite parts = new Sprite(new AnimatedSprite[0], new byte[] { 0, 0, 4, 0, 0, 0, 0, 0, 0 });
        // From 24, 40 to 27, 44 is 3 across and 4 down, a distance of 5, so at one unit a step the
        // trail ends within the loop's 5 ticks.
        TrailFollower trail = new TrailFollower(actor, 27, 44, false, 1, parts, 0, null, 0);
        try {
            for (int i = 0; i < 5 && actor.disabled; i++)
                trail.tick();
            assertFalse(actor.disabled);
            // On reaching its target the trail has taken itself out of the active actors; finally
            // removes it anyway in case it did not.
            assertFalse(ActorRegistry.activeActors.contains(trail));
        } finally {
            ActorRegistry.removeActor(trail);
            remove(74);
        }
    }

    @Test
    public void markingCellsWalkableStaysInsideTheRoomsCells() {
        // 8 x 6 half-tile cells of 8 pixels: a range past the grid's end stops at its last cell
        TileMap2 grid = Colors.grid;
        byte[][] flags = grid.flags;
        // A fresh 6 by 8 grid, rows first, lets the test read only what markWalkable sets.
        grid.flags = new byte[6][8];
        try {
            grid.markWalkable(6, 4, 10, 10);
            // Row 5, column 7 is the last cell: the range was cut there rather than written past
            // the array, while row 3 is left unset.
            assertEquals(2, grid.flags[5][7]);
            assertEquals(0, grid.flags[3][7]);
        } finally {
            // Restoring the room's own flags keeps later tests from walking on the test grid.
            grid.flags = flags;
        }
    }
}
