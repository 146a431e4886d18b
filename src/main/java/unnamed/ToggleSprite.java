/*
 * Passes 8 and the id to Npc, then starts it active and unpaused with fixed marker values.
 */
package unnamed;

public final class ToggleSprite extends Npc
{
    public byte variant;
    
    public ToggleSprite(final int id) {
        super(8, id);
        this.active = true;
        this.markerColor = 16711680;
        this.markerKind = 4;
        this.paused = false;
    }
}
