package unnamed;

/**
 * Test helper: puts a script's .etf file in the file store and loads it through CommandRunner as
 * the program does; scripts report through the script variables (natives 54 and 64).
 */
final class Scripts {
    static Object var(String key) {
        return CommandDispatcher.getVariable(key);
    }

    static int intVar(String key) {
        Object value = var(key);
        // An unset variable reads as 0; a value other than an Integer throws ClassCastException.
        return value == null ? 0 : ((Integer) value).intValue();
    }

    /** Emits: variables[key] += 1 (natives 55 and 54). */
    static Etf.Fn count(Etf.Fn f, int key) {
        return f.str(key).str(key).call(55, 1, true).push(1).op(0x01).call(54, 2, false);
    }
}
