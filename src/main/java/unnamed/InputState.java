package unnamed;

import javax.microedition.lcdui.Canvas;

public final class InputState {
    public static long releasedBits = 0L;
    public static long pressedBits = 0L;

    // each key index occupies two bits in the masks
    public static final boolean consumePress(int index, boolean clear) {
        // Key index k covers bits 2k and 2k+1, so index 11 uses 3L << 22. A long fits indices 0 to
        // 31.
        long mask = 3L << (index << 1);
        boolean pressed = ((pressedBits & mask) != 0);
        // Clears both masks only when asked and the key was pressed. The result is the state
        // before clearing.
        if (clear && pressed) {
            releasedBits &= ~mask;
            pressedBits &= ~mask;
        }
        return pressed;
    }

    public static final boolean hasPressed() {
        return (pressedBits != 0);
    }

    public static void clearAll() {
        pressedBits = releasedBits = 0L;
    }

    public static int keyToIndex(int key) {
        switch (key) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 3:
                return 2;
            case 4:
                return 3;
            case 5:
                return 4;
            case 6:
                return 9;
            case 7:
                return 10;
            // KEY_POUND (35) and KEY_STAR (42) are the character codes of '#' and '*'. The digits
            // '0' to '9' do not overlap them.
            case Canvas.KEY_POUND:
                return 21;
            case Canvas.KEY_STAR:
                return 22;
        }
        // digit keys map to indices 11..20
        if (key >= '0' && key <= '9')
            return 11 + (key - '0');
        // Unmapped keys give -1, which callers must check before using it as a bit index.
        return -1;
    }
}
