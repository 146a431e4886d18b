package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Test helper for the HUD and decor tests: script pieces, files in the store, a bare room. */
final class UiScripts {

    /** local = a new int[n] in a permanent slot, then the (index, value) pairs written into it. */
    static Etf.Fn ints(Etf.Fn f, int local, int n, int... pairs) {
        f.push(n).op(0x38, 3).store(local);
        for (int i = 0; i < pairs.length; i += 2)
            f.push(pairs[i + 1]).load(local).op(0x2B, pairs[i]);
        return f;
    }

    static AnimatedSprite sprite(int w, int h, int rgb) throws IOException {
        return new AnimatedSprite(TestDevice.png(w, h, rgb));
    }

    /** Gives the scene the view of an empty one-tile room, as a loaded room does: panels draw over it. */
    static void enterRoom() throws IOException {
        ByteArrayOutputStream ldf = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ldf);
        d.writeUTF("room");
        d.writeShort(16);
        d.writeShort(16);
        d.writeShort(1);
        d.writeShort(1);
        d.writeByte(-1);
        d.writeUTF("");
        d.write(new byte[5]); // no tile sets, sprites, layers or patterns
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pkg);
        p.writeByte(0);
        p.writeInt(0);
        p.writeShort(1);
        p.writeByte(5);
        // writeChars writes two bytes per character. The byte 5 before it is the length of
        // "0.ldf".
        p.writeChars("0.ldf");
        p.writeByte(0);
        // ldf.size() is final here because the DataOutputStream over it has no buffer.
        p.writeInt(ldf.size());
        ldf.writeTo(p);
        TestDevice.midlet();
        GameMidlet.instance.getScene().screen = GameMidlet.instance.createLayer(new Command3(pkg.toByteArray()));
    }
}
