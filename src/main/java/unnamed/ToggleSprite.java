package unnamed;

public final class ToggleSprite extends Npc
{
    public byte variant;
    
    /**
     * Starts active and unpaused, with fixed values for the inherited fields.
     */
    public ToggleSprite(final int id) {
        super(8, id);
        this.active = true;
        this.speed3 = 16711680;
        this.kind2 = 4;
        this.paused = false;
    }
}
