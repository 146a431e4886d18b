package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Base64;

import javax.microedition.lcdui.Image;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drawing, sprites and particles as scripts run them: each script is loaded as a background
 * session (type 0), so fn 1 runs every frame and fn 4 paints into the screen image.
 */
public class MediaTest {

    @BeforeClass
    public static void start() {
        TestDevice.midlet();
    }

    /** The six phase functions 0-5, empty until filled; helpers added after them start at 6. */
    static Etf.Fn[] phases(Etf e) {
        Etf.Fn[] f = new Etf.Fn[6];
        // Functions are numbered in creation order, so these six must be made before any helper.
        for (int i = 0; i < 6; i++)
            f[i] = e.function(4);
        return f;
    }

    static void writeString(DataOutputStream out, String s) throws Exception {
        // The length goes in one byte and each char in two bytes. Only its low 8 bits are kept, so
        // strings over 255 chars do not fit.
        out.writeByte(s.length());
        out.writeChars(s);
    }

    /**
     * Frame data (format 0) as Sprite.readData reads it: frame i is image i at 0,0; part set 0
     * shows each frame for two ticks in turn; no names, no blocks.
     */
    static byte[] frames(int n) throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(data);
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeByte(1);
            // Puts i in the top three bits with zeros below. Only 0-7 fit: 8 << 29 overflows to 0.
            out.writeInt(i << 29);
        }
        out.writeByte(1);
        out.writeByte(n);
        for (int i = 0; i < n; i++)
            out.writeInt(i << 24 | 2);
        out.writeByte(0);
        return data.toByteArray();
    }

    /** A block file (.ak, .ep): a name, an int, the block count, then tag, byte, length, data. */
    static byte[] blocks(Object... tagsAndData) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        writeString(out, "file");
        out.writeInt(0);
        // One block per tag and data pair. With an odd argument count, the last tag is dropped.
        out.writeShort(tagsAndData.length / 2);
        for (int i = 0; i < tagsAndData.length; i += 2) {
            byte[] data = (byte[]) tagsAndData[i + 1];
            writeString(out, (String) tagsAndData[i]);
            out.writeByte(0);
            out.writeInt(data.length);
            out.write(data);
        }
        return file.toByteArray();
    }

    /** A sprite header with no slots: slot byte 0, frame count 0. */
    static final byte[] NO_SLOTS = new byte[3];

    /**
     * A sprite file (.ak) as Sprite.load reads it: the header and the frame data as Base64 text,
     * then the frame images.
     */
    static byte[] spriteFile(byte[] header, byte[]... images) throws Exception {
        // The header and frame data are stored as Base64 text, the images as raw PNG bytes.
        Object[] blocks = { "h", Base64.getEncoder().encode(header), "f", Base64.getEncoder().encode(frames(images.length)) };
        // Pads with nulls that the loop then fills with the image blocks.
        blocks = Arrays.copyOf(blocks, 4 + 2 * images.length);
        for (int i = 0; i < images.length; i++) {
            blocks[4 + 2 * i] = "i";
            blocks[5 + 2 * i] = images[i];
        }
        return blocks(blocks);
    }

    /** Runs frames until the screen pixel at x, y is one of the colours; -1 if it never is. */
    static int waitFor(int x, int y, int... colours) throws Exception {
        // Up to 300 frames with 10 ms pauses. Returning the matched colour, or -1, lets the
        // caller's assertEquals show what failed.
        for (int i = 0; i < 300; i++) {
            int pixel = TestDevice.pixel(TestDevice.frame(), x, y);
            for (int c : colours)
                if (pixel == c)
                    return pixel;
            Thread.sleep(10);
        }
        return -1;
    }

    /** Appends block to f so that it runs only when the value on top of the stack is not 0. */
    static Etf.Fn when(Etf.Fn f, Etf.Fn block) {
        byte[] code = block.code.toByteArray();
        // The target skips the 3-byte jump and the block. For example, with here() at 20 and a
        // 10-byte block, it is 33.
        f.jumpIfZero(f.here() + 3 + code.length);
        // The block's bytes are copied as they are.
        f.code.write(code, 0, code.length);
        return f;
    }

    @Test
    public void scriptedActorLoadsItsSpriteAndPlaysItToTheEnd() throws Exception {
        AppContext.fileStore.store("hero.ak", spriteFile(NO_SLOTS, TestDevice.png(8, 8, 0xFF0000), TestDevice.png(8, 8, 0x00FF00)), 0);
        Etf e = new Etf();
        int body = e.string("body");
        int file = e.string("hero.ak");
        Etf.Fn[] f = phases(e);
        // fn 0: an actor at 100,100 whose body is the sprite file
        f[0].push(0).push(7).call(22169, 2, true).call(26, 1, true).setGlobal(0)
                .getGlobal(0).push(100).push(100).call(12336, 3, false)
                .getGlobal(0).str(body).str(file).call(12305, 3, false)
                // and an animator over the same sprite file, loaded at once (1024), playing set 0
                .str(e.string("fx")).str(file).push(1).call(1024, 2, true).call(774, 2, true).call(26, 1, true)
                .setGlobal(3).getGlobal(3).push(0).call(13334, 2, false).ret();
        // fn 1: once the body is there, play part set 0 once (mode 1 holds the last tick) with
        // fn 6 as the end trigger
        f[1].getGlobal(1).op(0x14, 0).getGlobal(0).str(body).call(12314, 2, true).op(6);
        when(f[1], new Etf.Fn("play", 0).getGlobal(0).str(body).push(0).push(1).push(6).push(0)
                .call(12293, 6, false).push(1).setGlobal(1)).ret();
        // fn 4: paint the actor and the animator on the screen
        f[4].call(258, 0, true).store(0).load(0).getGlobal(0).push(0).push(0).push(0).call(12441, 5, false)
                .getGlobal(3).load(0).push(60).push(100).call(778, 4, false).ret();
        // fn 6: counts the end triggers in global 2
        e.function(0).getGlobal(2).push(1).op(1).setGlobal(2).ret();
        Session session = TestDevice.load("actor", e, 0);
        // The actor stands at 100,100 and its 8 x 8 image covers 102,102.
        assertEquals(0xFF0000, waitFor(102, 102, 0xFF0000));
        for (int i = 0; i < 6; i++)
            assertEquals(i < 1 ? 0xFF0000 : 0x00FF00, TestDevice.pixel(TestDevice.frame(), 102, 102));
        // The end trigger ran exactly once although the last tick was held for several frames.
        assertEquals(1, session.vm.getGlobal(2));
        assertEquals(0xFF0000, TestDevice.pixel(TestDevice.frame(), 62, 102));
    }

    @Test
    public void archiveBoundToTheBodyDrawsItsSpriteInTheHeaderSlot() throws Exception {
        // the body's header: one slot of id 5, at 8,0 after each frame's own entry
        byte[] header = { 1, 0, 2, 5, 8, 0, 1, 5, 8, 0, 1 };
        AppContext.fileStore.store("base.ak", spriteFile(header, TestDevice.png(8, 8, 0xFF0000), TestDevice.png(8, 8, 0xFF0000)), 0);
        // the archive: an image, a sprite over it, and one entry of type 5 giving part set 0 for
        // both body frames
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(entries);
        out.writeByte(1);
        writeString(out, "w");
        out.write(new byte[] { 5, 0, 2, 0, 0 });
        AppContext.fileStore.store("sword.ep", blocks("a.pip", TestDevice.png(4, 4, 0x0000FF), "a.ctn", frames(1), "e", entries.toByteArray()), 0);
        Etf e = new Etf();
        Etf.Fn[] f = phases(e);
        f[0].push(0).push(8).call(22169, 2, true).call(26, 1, true).setGlobal(0)
                .getGlobal(0).push(100).push(40).call(12336, 3, false)
                .getGlobal(0).str(e.string("body")).str(e.string("base.ak")).call(12305, 3, false)
                .getGlobal(0).str(e.string("body_weapon")).str(e.string("sword.ep")).call(12305, 3, false).ret();
        f[4].call(258, 0, true).getGlobal(0).push(0).push(0).push(0).call(12441, 5, false).ret();
        TestDevice.load("armed", e, 0);
        // The body sits at 100,40 and the slot is 8,0 from it, so the 4 x 4 blue sword covers
        // 110,42.
        assertEquals(0x0000FF, waitFor(110, 42, 0x0000FF));
        // The body's own red frame still shows beside the sword.
        assertEquals(0xFF0000, TestDevice.pixel(TestDevice.frame(), 102, 42));
    }

    /**
     * A path track as PathTrack reads it: version, a byte, the sprite's name, then one segment
     * (no start or stop frame) with one step: one particle at x, y, due at frame start, living 10
     * frames along a LinePath of 5 pixels a frame at angle 0, drawn with part set 0.
     */
    static byte[] trackFile(String sprite, int x, int y, int start) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.write(new byte[4]);
        out.writeUTF(sprite);
        out.writeByte(1);
        // -1 for both means no start frame and no stop frame.
        out.writeShort(-1);
        out.writeShort(-1);
        out.writeByte(1);
        // baseX, baseY, jitters, particles, jitter, life, jitter, copies, stride, start, part set, baseY
        for (int v : new int[] { x, y, 0, 0, 1, 0, 10, 0, 1, 0, start, 0, y })
            out.writeShort(v);
        out.writeUTF("LinePath");
        out.writeByte(4);
        // 500 is 5 pixels a frame. The same hundredths give FirePath's 100 = 1 pixel and 50 = half
        // a pixel.
        for (int v : new int[] { 500, 0, 0, 0 })
            out.writeInt(v);
        return file.toByteArray();
    }

    @Test
    public void pathTrackMovesItsParticleAsAScreenEffect() throws Exception {
        AppContext.fileStore.store("spark.ak", spriteFile(NO_SLOTS, TestDevice.png(4, 4, 0xFFFF00)), 0);
        AppContext.fileStore.store("spark.ptk", trackFile("spark.ak", 20, 180, 0), 0);
        Etf e = new Etf();
        int track = e.string("spark.ptk");
        Etf.Fn[] f = phases(e);
        // fn 0: the sprite kept loaded (1024), then the track's segment 0 as a player shown as an
        // overlay effect
        f[0].str(e.string("spark.ak")).push(1).call(1024, 2, false)
                .str(track).push(0).call(1277, 2, true).call(26, 1, true).setGlobal(0)
                .getGlobal(0).push(0).push(0).push(0).push(0).push(0).call(779, 6, false).ret();
        TestDevice.load("sparks", e, 0);
        Image screen = TestDevice.frame();
        // The particle starts at 20,180, and its 4 x 4 image covers 21,181.
        assertEquals(0xFFFF00, TestDevice.pixel(screen, 21, 181));
        screen = TestDevice.frame();
        // One frame on it has moved 5 pixels, 21 to 26, and its old spot is no longer drawn.
        assertEquals(0xFFFF00, TestDevice.pixel(screen, 26, 181));
        assertNotEquals(0xFFFF00, TestDevice.pixel(screen, 21, 181));
    }

    @Test
    public void firePathStopsAParticleThatDragTurnsBackAtItsStart() {
        FirePath path = new FirePath();
        // 1 pixel a step to the right, slowed by half a pixel a step, speed never past 10 pixels
        path.setParam(0, 100);
        path.setParam(2, 1000);
        path.setParam(3, 50);
        int[][] points = path.computeMatrix(20, 30, 9, new SeedRandom());
        int[] x = new int[9];
        for (int i = 0; i < 9; i++)
            x[i] = points[i][0];
        // x rises one pixel, drifts back, then holds at 20 instead of passing the start.
        assertArrayEquals(new int[] { 20, 21, 21, 21, 21, 20, 20, 20, 20 }, x);
    }

    @Test
    public void pathTrackLoopsAndRestartsFromItsFirstParticle() throws Exception {
        AppContext.fileStore.store("spark.ak", spriteFile(NO_SLOTS, TestDevice.png(4, 4, 0xFFFF00)), 0);
        AppContext.fileStore.store("late.ptk", trackFile("spark.ak", 20, 100, 2), 0);
        Etf e = new Etf();
        // fn 0: the track's particle, due at frame 2 of 12, as an overlay effect that loops (mode 0)
        phases(e)[0].str(e.string("spark.ak")).push(1).call(1024, 2, false)
                .str(e.string("late.ptk")).push(0).call(1277, 2, true).call(26, 1, true).setGlobal(0)
                .getGlobal(0).push(0).push(0).push(0).push(0).push(0).call(779, 6, false).ret();
        Session s = TestDevice.load("late", e, 0);
        FramePlayer player = (FramePlayer) s.vm.resolveObject(s.vm.getGlobal(0));
        try {
            for (int i = 0; i < 14; i++)
                TestDevice.frame();
            assertEquals(0xFFFF00, TestDevice.pixel(TestDevice.frame(), 21, 101));
            TestDevice.frame();
            // Two frames at 5 pixels a frame: 21 + 10 = 31.
            assertEquals(0xFFFF00, TestDevice.pixel(TestDevice.frame(), 31, 101));
            // played again while its particle is live: it starts over, due again at frame 2
            player.play(0, 0, 0, null, null);
            // Right after replay, the particle is not due yet.
            assertNotEquals(0xFFFF00, TestDevice.pixel(TestDevice.frame(), 21, 101));
            TestDevice.frame();
            assertEquals(0xFFFF00, TestDevice.pixel(TestDevice.frame(), 21, 101));
        } finally {
            // activeEffects is static, so the effect is removed even on failure. Otherwise it
            // would keep drawing in later tests.
            Overlay.activeEffects.remove(new Integer(player.getId()));
        }
    }

    @Test
    public void spriteFrameOfMoreThan127EntriesTakesItsHeaderSlot() throws Exception {
        // frame data: one frame of 128 entries (image 0, tile 0 at 0,0), one part set showing it
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // (byte) 128 is -128 when signed, so the entry count must be read as unsigned to get 128
        // entries.
        data.write(new byte[] { 0, 1, (byte) 128 });
        data.write(new byte[128 * 4]);
        data.write(new byte[] { 1, 1, 0, 0, 0, 2, 0 });
        // the header: one slot (sprite id 5 at 0,0) after the frame's 128 entries
        byte[] header = { 1, 0, 1, 5, 0, 0, (byte) 128 };
        Sprite sprite = Sprite.load("big", blocks("h", Base64.getEncoder().encode(header),
                "f", Base64.getEncoder().encode(data.toByteArray()), "i", TestDevice.png(4, 4, 0xFFFF00)));
        Image image = Image.createImage(8, 8);
        sprite.drawPart(image.getGraphics(), 0, 0, 2, 2);
        assertEquals(0xFFFF00, TestDevice.pixel(image, 3, 3));
    }

    /**
     * An image set as ImageSet reads it: the magic ("PIE": palette colours with effects), one
     * palette (count, 4 skipped bytes, ARGB colours), one w x h frame whose pixels are palette
     * index 0, as Base64 text.
     */
    static byte[] imageSet(String magic, int argb, int w, int h) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeBytes(magic);
        out.writeByte(1);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(argb);
        out.writeByte(1);
        // w × h zero bytes, so every pixel uses palette index 0.
        byte[] pixels = Base64.getEncoder().encode(new byte[w * h]);
        out.writeInt(6 + pixels.length);
        out.writeInt(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(0);
        out.write(pixels);
        return file.toByteArray();
    }

    @Test
    public void packedImageSetReadsAStreamThatGivesFewBytesAtATime() throws Exception {
        // as a file or connection stream may: at most 5 bytes a read
        ImageSet set = new ImageSet(new java.io.FilterInputStream(new ByteArrayInputStream(WidgetTest.pim(2, 4, 6))) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 5));
            }
        });
        // 4 << 16 | 6 packs 4 in the high half and 6 in the low half, giving 0x00040006.
        assertArrayEquals(new int[] { 0, 4 << 16 | 6, 4 << 16, 4 << 16 | 6 }, set.frameInfo);
        assertEquals(8, set.images[0].getWidth());
    }

    @Test
    public void imagesFromPngAndImageSetDrawWithTheirEffect() throws Exception {
        AppContext.fileStore.store("red.png", TestDevice.png(6, 6, 0xFF0000), 0);
        AppContext.fileStore.store("grey.pip", imageSet("PIE", 0xFF808080, 6, 6), 0);
        Etf e = new Etf();
        Etf.Fn[] f = phases(e);
        // fn 0: a PNG image from its bytes (1283), an image set through the resource cache (1280)
        // with the highlight effect of 10 (1288)
        f[0].str(e.string("red.png")).call(13312, 1, true).call(1283, 1, true).call(26, 1, true).setGlobal(0)
                .str(e.string("grey.pip")).push(0).call(1280, 2, true).call(26, 1, true).setGlobal(1)
                .getGlobal(1).push(10).call(1288, 2, false).ret();
        // fn 4: both drawn on the screen
        f[4].call(258, 0, true).store(0)
                .getGlobal(0).load(0).push(0).push(120).push(150).push(20).call(1284, 6, false)
                .getGlobal(1).load(0).push(0).push(140).push(150).push(20).call(1284, 6, false).ret();
        TestDevice.load("images", e, 0);
        Image screen = TestDevice.frame();
        assertEquals(0xFF0000, TestDevice.pixel(screen, 122, 152));
        // With effect 10, each channel of the 0x80 grey comes out as 0x9E, 30 brighter.
        assertEquals(0x9E9E9E, TestDevice.pixel(screen, 142, 152));
    }

    @Test
    public void registeredSoundPlaysStopsAndIsReleasedThroughMmapi() throws Exception {
        // Eight thousand 8-bit mono samples a second, so the 100 zero bytes last 1/80 s.
        AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[100]), format, 100),
                AudioFileFormat.Type.WAVE, wav);
        AppContext.fileStore.store("hit.wav", wav.toByteArray(), 0);
        ByteArrayOutputStream mid = new ByteArrayOutputStream();
        // An empty sequence with one empty track, written as a type 0 MIDI file.
        javax.sound.midi.Sequence tune = new javax.sound.midi.Sequence(javax.sound.midi.Sequence.PPQ, 24);
        tune.createTrack();
        javax.sound.midi.MidiSystem.write(tune, 0, mid);
        AppContext.fileStore.store("tune.mid", mid.toByteArray(), 0);
        Etf e = new Etf();
        int hit = e.string("hit");
        Etf.Fn[] f = phases(e);
        // fn 0: "tune" for the MIDI file; the name "hit" for the wave, the volume, then play, stop and release
        f[0].str(e.string("tune")).str(e.string("tune.mid")).call(22178, 2, false)
                .str(hit).str(e.string("hit.wav")).call(22178, 2, false).push(50).call(20485, 1, false)
                .str(hit).call(22179, 1, false).str(hit).call(22180, 1, false).str(hit).call(22181, 1, false).ret();
        // the sound device stand-in (stubs/sound) prints each call made on its clips
        java.io.PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured only while the script runs and restored in finally, even if loading
        // throws.
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            TestDevice.load("sound", e, 0);
        } finally {
            System.setOut(out);
        }
        // Keeps only the lines starting with "sound device: clip ".
        String clip = printed.toString().replaceAll("(?m)^(?!sound device: clip ).*\\R", "");
        assertEquals("open addLineListener start stop flush close", clip.replace("sound device: clip ", "").trim().replaceAll("\\s+", " "));
        // Release removed "hit" from the cache. "tune", only registered, keeps its player and is
        // unregistered here so later tests start without it.
        assertNull(NamedCache.get("hit"));
        assertNotNull(NamedCache.get("tune").player);
        NamedCache.unregister("tune");
    }

    @Test
    public void corruptImageSetAndSpriteFilesGiveScriptsNoObject() throws Exception {
        byte[] set = imageSet("PIE", 0xFF808080, 6, 6);
        AppContext.fileStore.store("cut.pip", Arrays.copyOf(set, set.length - 10), 0);
        // a true-colour set whose alpha plane (Base64 of 3 bytes) is not 2 x 2
        ByteArrayOutputStream bad = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bad);
        out.writeBytes("PTJ");
        out.write(new byte[] { 0, 0, 8, 0 });
        out.writeShort(1);
        out.write(new byte[] { 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 4, 0, 2, 0, 2 });
        out.writeBytes("AAAA");
        AppContext.fileStore.store("alpha.pip", bad.toByteArray(), 0);
        // a sprite file with one block: the frame data block is missing
        byte[] sprite = spriteFile(NO_SLOTS);
        // The block count is the short after the name (1 + 2 × 4 = 9 bytes) and the int (4), at
        // bytes 13-14. Its low byte drops from 2 to 1.
        sprite[14] = 1;
        AppContext.fileStore.store("one.ak", sprite, 0);
        Etf e = new Etf();
        Etf.Fn[] f = phases(e);
        f[0].str(e.string("cut.pip")).call(13312, 1, true).call(1283, 1, true).setGlobal(0)
                .str(e.string("alpha.pip")).push(0).call(1280, 2, true).setGlobal(1)
                .str(e.string("one.ak")).push(0).call(1024, 2, true).setGlobal(2).ret();
        Session session = TestDevice.load("corrupt", e, 0);
        for (int g = 0; g < 3; g++)
            assertEquals("global " + g, 0, session.vm.getGlobal(g));
    }

    @Test
    public void translucentFillsOfWidthZeroDrawNothingAndTheNextFillDraws() {
        Image image = Image.createImage(4, 4);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        FontUtils.fillArgbRect(g, 0x4000FF00, 0, 0, 0, 4);
        // A second zero-width fill must draw nothing either.
        FontUtils.fillArgbRect(g, 0x4000FF00, 0, 0, 0, 4);
        // The image starts white and stayed untouched.
        assertEquals(0xFFFFFF, TestDevice.pixel(image, 0, 0));
        // The same colour at width 4 does change the pixel.
        FontUtils.fillArgbRect(g, 0x4000FF00, 0, 0, 4, 4);
        assertNotEquals(0xFFFFFF, TestDevice.pixel(image, 0, 0));
    }

    @Test
    public void graphicsNativesDrawShapesImagesAndTextOnTheScreen() {
        Etf e = new Etf();
        int hi = e.string("Hi");
        Etf.Fn[] f = phases(e);
        // fn 0: an off-screen 8x8 image filled blue, kept in global 0
        f[0].push(8).push(8).call(263, 2, true).call(26, 1, true).store(0)
                .load(0).call(264, 1, true).store(1)
                .load(1).push(0x0000FF).call(259, 2, false)
                .load(1).push(0).push(0).push(8).push(8).call(289, 5, false)
                .load(0).setGlobal(0).ret();
        // fn 4: on the screen Graphics, a red rectangle, the blue image and green text (13570)
        f[4].call(258, 0, true).store(0)
                .load(0).push(0xFF0000).call(259, 2, false)
                .load(0).push(10).push(150).push(20).push(20).call(289, 5, false)
                .load(0).getGlobal(0).push(40).push(150).push(20).call(274, 5, false)
                .load(0).str(hi).push(60).push(150).push(0x00FF00).push(0).push(20).call(13570, 7, false)
                .ret();
        TestDevice.load("draw", e, 0);
        Image screen = TestDevice.frame();
        assertEquals(0xFF0000, TestDevice.pixel(screen, 15, 155));
        // The 8 x 8 blue image drawn at 40,150 covers 44,154.
        assertEquals(0x0000FF, TestDevice.pixel(screen, 44, 154));
        boolean text = false;
        // Any green pixel in a 20-pixel-wide box one font height tall counts. The glyph shapes are
        // not checked.
        for (int y = 150; y < 150 + FontUtils.fontHeight; y++)
            for (int x = 60; x < 80; x++)
                text |= TestDevice.pixel(screen, x, y) == 0x00FF00;
        assertTrue(text);
    }
}
