package unnamed;

// Console log of the client: script log lines, received files, server errors, resource releases
public final class Logger {

    public static void log(String line) {
        System.out.println(line);
    }

    // Whether an actor of the given team may bind the named resource; no name is refused to any team
    public static boolean accepts(String name, int team) {
        // Every name and team is accepted, and neither argument is read.
        return true;
    }
}
