/*
 * Holds a current widget and a pending widget for a group. enter and release queue an EffectEvent
 * with code 2560 for the widget being left and 2304 for the one entered. Each event is added to
 * the owner's queue only if that widget accepts it. The pending widget changes without any event.
 */
package unnamed;

public final class FrameHolder {
    private Widget2 current = null;
    private Widget2 pending = null;

    public final void enter(Widget2 frame) {
        // Null or the widget that is already current is ignored, so no leave and enter pair is
        // queued for it.
        if (frame == null || frame == this.current) {
            return;
        }
        if (this.current != null) {
            EffectEvent event = new EffectEvent(2560, this.current);
            dispatch(event);
        }
        this.current = frame;
        EffectEvent event = new EffectEvent(2304, frame);
        dispatch(event);
    }

    public final boolean isFocused(Widget2 widget) {
        return this.current == widget;
    }

    public final boolean isDragTarget(Widget2 widget) {
        return this.pending == widget;
    }

    public final Widget2 getCurrent() {
        return this.current;
    }

    public final void release() {
        if (this.current != null) {
            EffectEvent event = new EffectEvent(2560, this.current);
            dispatch(event);
            this.current = null;
        }
    }

    private static void dispatch(EffectEvent event) {
        Widget2 target = event.getWidget();
        if (target.accepts()) {
            target.owner.addEvent(event);
        }
    }

    public final void setPending(Widget2 target) {
        // An inactive target is refused and the old pending widget stays, while null always clears
        // it.
        if (target != null && !target.isActive()) {
            return;
        }
        this.pending = target;
    }
}
