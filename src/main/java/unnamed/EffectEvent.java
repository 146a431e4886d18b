/*
 * A Slot subclass; Session.dispatch casts queued effect events to it.
 */
package unnamed;

public final class EffectEvent extends Slot
{
    public EffectEvent(int type, Widget2 widget)
    {
        super(type, widget);
    }
}
