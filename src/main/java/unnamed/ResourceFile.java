package unnamed;

import java.io.InputStream;

// A file packed in the JAR
public final class ResourceFile {
    // The bytes of the named JAR resource, or null when there is none
    public static byte[] read(String name) {
        // The leading slash makes the name absolute rather than relative to this class's package.
        InputStream in = ResourceFile.class.getResourceAsStream("/" + name);
        if (in == null)
            return null;
        try {
            return StreamUtil.readAll(in);
        } catch (Exception e) {
            // A read failure is reported as null, the same as a missing resource.
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
