package unnamed;

// Memory figures of the running device, for scripts
public final class Device {

    public static int getFreeMemory() {
        // The value is in bytes. It is cast from long, so a value beyond int range wraps.
        return (int) Runtime.getRuntime().freeMemory();
    }

    public static int getTotalMemory() {
        return (int) Runtime.getRuntime().totalMemory();
    }
}
