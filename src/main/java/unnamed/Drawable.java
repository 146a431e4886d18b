/*
 * Holds one playing instance of a Sprite animation: the current part (frameIndex) and the tick
 * count within it (frameTime), plus mirroring, offsets and layering order. tick advances the time
 * and, at a delay point or at the end of a part, fires a trigger either to a TriggerListener or,
 * when an effect Session is set, into that Session's script VM. draw writes this instance's
 * mirroring and FrameBank into the Sprite before calling Sprite.drawPart, because other Drawables
 * can share the same Sprite. Children made by spawnChild never advance their own time and always
 * draw with their parent's part and time.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class Drawable {
    /**
     * Created in the static block, so it exists before any constructor asks it for a serial.
     */
    private static IdGenerator idSource;

    private Sprite frames;
    public int frameIndex;
    public int frameTime;
    private boolean playing;
    public boolean finished;
    private String name;
    public int triggerId;
    public TriggerListener listener;
    public Object userData;
    /**
     * Unique per instance because it comes from idSource; copies get a new one. It is the id sent
     * along with triggers.
     */
    private int serial;
    /**
     * 0 loops the part; 1 and 2 hold it on its last tick. isTriggerPending also reads this field.
     */
    public int triggerMode;
    private Drawable parent;
    private int order;
    private int multiplier;
    private int rotation;
    private boolean mirrored;
    public Session effect;
    public int delay;
    public boolean reverse;
    /**
     * Number of ticks before the end of a part at which isStopped reports true.
     */
    private int trimEnd;
    public int offsetX;
    public int offsetY;
    private FrameBank bindings;
    /**
     * Reused buffer returned by getBounds; each call overwrites it.
     */
    private int[] bounds;

    public Drawable(final String name) {
        this.bounds = new int[4];
        this.name = name;
        this.parent = null;
        // New instances start at order 192 and multiplier 1.
        this.order = 192;
        this.multiplier = 1;
        this.serial = Drawable.idSource.next();
    }

    /**
     * The copy shares the same Sprite and FrameBank references and gets a new serial. Playing,
     * mirroring, offsets, order and trigger state start at their defaults.
     */
    public final Drawable copy() {
        final Drawable drawable;
        (drawable = new Drawable(this.name)).frameTime = this.frameTime;
        drawable.frameIndex = this.frameIndex;
        drawable.frames = this.frames;
        // The copy shares the FrameBank, so once the bank exists, bind on either object changes
        // the bindings the other one sees.
        drawable.bindings = this.bindings;
        return drawable;
    }

    public final Drawable spawnChild() {
        final Drawable drawable;
        (drawable = this.copy()).parent = this;
        return drawable;
    }

    public final String getName() {
        return this.name;
    }

    public final int getId() {
        return this.serial;
    }

    public final int getOrder() {
        return this.order;
    }

    public final void setOrder(final int order) {
        this.order = order;
    }

    public final int getMultiplier() {
        return this.multiplier;
    }

    public final void setWidth(final int multiplier) {
        this.multiplier = multiplier;
    }

    public final int getRotation() {
        return this.rotation;
    }

    public final void setHeight(final int rotation) {
        this.rotation = rotation;
    }

    public final void setFrames(final Sprite frames) {
        this.frames = frames;
    }

    public void draw(final Graphics graphics, final int x, final int y) {
        // Nothing is drawn while the drawable is not playing.
        if (this.playing) {
            // These Sprite fields are shared by every Drawable that uses this Sprite, so they are
            // set again on every draw.
            this.frames.mirrored = this.mirrored;
            this.frames.atlas = this.bindings;
            if (this.parent == null) {
                this.frames.drawPart(graphics, this.frameIndex, this.frameTime, x + this.offsetX, y + this.offsetY);
                return;
            }
            // A child drawable shows its parent's animation state.
            this.frames.drawPart(graphics, this.parent.frameIndex, this.parent.frameTime, x + this.offsetX, y + this.offsetY);
        }
    }

    public final void paint(final Graphics graphics) {
        this.draw(graphics, 0, 0);
    }

    public void tick() {
        // Children follow their parent's time, so they never advance their own.
        if (this.parent != null) {
            return;
        }
        if (this.playing) {
            ++this.frameTime;
            // A forward delay fires once, when the remaining time equals delay exactly. Example:
            // with part length 10 and delay 3 it fires at frameTime 7, and returning skips the
            // end-of-part check for that tick.
            if (this.delay > 0 && !this.reverse && this.frames.measure(this.frameIndex) - this.frameTime == this.delay) {
                this.fireTrigger(this.triggerId, this.listener, this.userData);
                return;
            }
            // A reverse delay uses <=, so once the remaining time reaches delay, every later tick
            // fires and returns before reaching the end-of-part handling.
            if (this.delay > 0 && this.reverse && this.frames.measure(this.frameIndex) - this.frameTime <= this.delay) {
                this.fireTrigger(this.triggerId, this.listener, this.userData);
                return;
            }
            if (this.frameTime >= this.frames.measure(this.frameIndex)) {
                // Mode 0 wraps the time to 0. Modes 1 and 2 step back to length-1, so with length
                // 10 a time of 10 becomes 9 and the part holds on its last tick. Other modes leave
                // frameTime past the end.
                switch (this.triggerMode) {
                    case 0: {
                        this.frameTime = 0;
                        break;
                    }
                    case 1:
                    case 2: {
                        --this.frameTime;
                        break;
                    }
                }
                // The end trigger fires only once per play, because finished stays true until
                // playDelayed clears it.
                if (this.triggerId > 0 && !this.finished) {
                    this.finished = true;
                    this.fireTrigger(this.triggerId, this.listener, this.userData);
                    return;
                }
                this.finished = true;
            }
        }
    }

    public boolean isStopped() {
        // Example: part length 10 and trimEnd 2 give true only at frameTime 7.
        return this.frameTime == this.frames.measure(this.frameIndex) - 1 - this.trimEnd;
    }

    public final void setTriggerMode(final int triggerMode) {
        this.triggerMode = triggerMode;
    }

    public final int getFrameCount() {
        return this.frames.partStart.length;
    }

    public final boolean isTriggerPending() {
        return this.triggerMode != 0 && this.triggerId > 0 && !this.finished && this.playing;
    }

    public final void fireTrigger(final int triggerId, final TriggerListener listener, final Object payload) {
        // Without an effect, the listener is called even when triggerId is 0 or less. With an
        // effect, only positive ids reach the VM, which receives the serial and the handle that
        // EtfVm.storeObject returns for the payload.
        if (this.effect == null) {
            listener.sendPayload(triggerId, this.serial, payload);
            return;
        }
        if (triggerId > 0) {
            this.effect.vm.callIndex(triggerId, new int[] { this.serial, EtfVm.storeObject(payload) });
        }
    }

    public final void setFlipped(final boolean mirrored) {
        this.mirrored = mirrored;
    }

    public final boolean getFlipped() {
        return this.mirrored;
    }

    public final void play(final int frameIndex, final int triggerMode, final int triggerId, final TriggerListener listener, final Object userData) {
        this.playDelayed(frameIndex, triggerMode, triggerId, listener, userData, 0);
    }

    public void playDelayed(int frameIndex, final int triggerMode, final int triggerId, final TriggerListener listener, final Object userData, final int delay) {
        // The part and time are kept only when the same part is replayed with a negative
        // triggerId; otherwise play restarts at tick 0.
        if (frameIndex != this.frameIndex || triggerId >= 0) {
            // Out-of-range parts wrap by a single step: with 5 parts, -1 or -7 become 4, and 5 or
            // 9 become 0.
            if (frameIndex < 0) {
                frameIndex = this.frames.partStart.length - 1;
            }
            else if (frameIndex >= this.frames.partStart.length) {
                frameIndex = 0;
            }
            this.frameIndex = frameIndex;
            this.frameTime = 0;
        }
        // This does not change whether the drawable is playing; setActive controls that.
        this.finished = false;
        this.delay = delay;
        this.triggerMode = triggerMode;
        this.triggerId = triggerId;
        this.listener = listener;
        this.userData = userData;
    }

    public final int getFrame() {
        return this.frameIndex;
    }

    public final void setActive(final boolean playing) {
        this.playing = playing;
    }

    public final boolean isPlaying() {
        return this.playing;
    }

    public final int[] getBounds() {
        // Returns the internal buffer, so callers that keep the box must copy it before the next
        // call.
        System.arraycopy(this.frames.computeBox(this.frameIndex), 0, this.bounds, 0, 4);
        if (this.mirrored) {
            // Flip the box horizontally around the origin.
            this.bounds[0] = -(this.bounds[0] + this.bounds[2]);
        }
        // Offsets are added after the mirror flip. Example: a box at x 2 with width 6, when
        // mirrored, gives x -8, and an offsetX of 5 then makes it -3.
        this.bounds[0] += this.offsetX;
        this.bounds[1] += this.offsetY;
        return this.bounds;
    }

    public final int[] fillBounds(final int[] box, final int frame) {
        // A negative frame means the current part. The caller's box is filled in place and also
        // returned.
        if (frame < 0) {
            this.frames.fillBox(box, this.frameIndex);
        }
        else {
            this.frames.fillBox(box, frame);
        }
        if (this.mirrored) {
            box[0] = -(box[0] + box[2]);
        }
        box[0] += this.offsetX;
        box[1] += this.offsetY;
        return box;
    }

    public final Sprite getSprite() {
        return this.frames;
    }

    public final FrameBank getFrameBank() {
        return this.bindings;
    }

    public final ResourceArchive2 bind(final String key, final ResourceArchive2 binding) {
        // The FrameBank is created from the current Sprite on the first bind.
        if (this.bindings == null) {
            this.bindings = new FrameBank(this.frames);
        }
        return this.bindings.setBinding(key, binding);
    }

    public final ResourceArchive2 getBinding(final String key) {
        if (this.bindings == null) {
            return null;
        }
        return this.bindings.getBinding(key);
    }

    /**
     * Returns the first key, in enumeration order, whose ResourceArchive2 target equals the argument. The
     * argument must be non-null once any ResourceArchive2 entry is checked.
     */
    public final String getProperty(final String archiveName) {
        if (this.bindings == null) {
            return null;
        }
        final FrameBank frameBank = this.bindings;
        final Enumeration enumeration = frameBank.bindings.keys();
        while (enumeration.hasMoreElements()) {
            final String key = (String) enumeration.nextElement();
            final Object value;
            if ((value = frameBank.bindings.get(key)) instanceof ResourceArchive2 && archiveName.equals(((ResourceArchive2) value).archiveName)) {
                return key;
            }
        }
        return null;
    }

    public final boolean hasProperty(final String key) {
        // True only when the bank exists and holds a non-null value under key.
        return this.bindings != null && this.bindings.bindings.get(key) != null;
    }

    public final void setX(final int offsetX) {
        this.offsetX = offsetX;
    }

    public final void setY(final int offsetY) {
        this.offsetY = offsetY;
    }

    public final boolean isPaused() {
        return !this.playing;
    }

    /**
     * Back to the start of the first part set.
     */
    public final void reset() {
        this.frameIndex = 0;
        this.frameTime = 0;
    }

    public final void setPosition(final int offsetX, final int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * Whether the sprite's "CACT" block names this action.
     */
    public final boolean hasLabel(final String label) {
        for (int i = 0; i < this.frames.blocks.length; i++) {
            if (this.frames.blocks[i] instanceof Animation && ((Animation) this.frames.blocks[i]).indexOf(label) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flags a script sets on an effect (natives 768 and 779); nothing reads them, so they are not kept.
     */
    public final void setFast(final boolean fast) {
    }

    public final void setRandomOffset(final boolean randomOffset) {
    }

    public final void setTrimEnd(final int trimEnd) {
        this.trimEnd = trimEnd;
    }

    public final void setReverse(final boolean reverse) {
        this.reverse = reverse;
    }

    public final synchronized void detach(final Listener listener) {
        // Frees the bank's resident sprites before dropping the bank, then unsubscribes the Sprite
        // by name even when no bank existed.
        if (this.bindings != null) {
            this.bindings.freeResidentSprites(listener);
            this.bindings = null;
        }
        ResourceManager.unsubscribe(listener, this.frames.name, false);
    }

    /**
     * Unlike playDelayed, this does not wrap out-of-range values and leaves frameTime unchanged.
     */
    public final void setFrame(final int frameIndex) {
        this.frameIndex = frameIndex;
    }

    static {
        Drawable.idSource = new IdGenerator();
    }
}
