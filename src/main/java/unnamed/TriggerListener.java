package unnamed;

/**
 * Receives an animation's trigger when no session runs it: the trigger id, the drawable's serial
 * and the payload given to play.
 */
public interface TriggerListener {
    void sendPayload(int triggerId, int serial, Object payload);
}
