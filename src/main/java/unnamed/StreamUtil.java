package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// Stream helpers shared by the file formats and the packet reader
public final class StreamUtil {

    // A string in the writeUTF layout: u16 byte length + modified UTF-8
    public static String readUtfString(DataInputStream in) throws IOException {
        return in.readUTF();
    }
}
