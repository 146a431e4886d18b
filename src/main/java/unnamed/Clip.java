package unnamed;

/**
 * Per-widget-type style that Widget2 keeps and tests for null; no member of it is called.
 */
public class Clip {
}
