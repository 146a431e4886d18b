/*
 * Runs a framed, two-way stream link. The public constructor opens the connection and sends an
 * optional preamble. start() runs this object on a thread that spawns a reader child and a writer
 * child, and both loop while the parent's open flag is set. The reader parses each frame from the
 * parent's input and hands a Command2 to TaskQueue. The writer drains the static outgoing queue
 * that send() fills and writes each command as a frame to the parent's output. An I/O error in
 * either loop, while still open, triggers the shared disconnect, reset and timer calls and ends
 * that loop.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/** Packet connection framed as [prefix byte][length-size byte][length bytes][payload]. */
public final class PacketConnection implements Runnable
{
    // Connection state.
    private DataInputStream input;
    private DataOutputStream output;
    private StreamConnection connection;
    /**
     * Set only on the main instance, by run(). Each child keeps that main instance in parent and
     * uses its streams and open flag rather than its own.
     */
    private PacketConnection readerLink;
    private PacketConnection writerLink;
    /**
     * Cleared first by close(). Both child loops test parent.open on every pass, so this flag is
     * what stops them.
     */
    private boolean open;

    // Outbound queue consumed by the writer thread.
    private static Vector outgoing = new Vector();

    private Thread thread;

    // When true outgoing packets are discarded instead of written.
    public static boolean paused = false;

    /**
     * Written at the start of every outgoing frame. Its second byte, 65, is the value the reader
     * maps to a 4-byte length field, so every frame this class sends uses the 4-byte form.
     */
    private byte[] header;
    /**
     * Its length, 1, sets how many leading header bytes the reader compares, so only the first of
     * the two incoming header bytes is checked against header.
     */
    private byte[] expectedPrefix;

    // Set for reader / writer child instances.
    private PacketConnection parent;
    /**
     * 0 makes a child run readLoop and any other value runs writeLoop; it is ignored when parent
     * is null.
     */
    private byte channel;

    /** Creates a connection from a URL that may carry an optional "#hex" header byte string. */
    public PacketConnection(String url)
    {
        StreamConnection opened = null;
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.thread = null;
        this.header = new byte[] {(byte)85, (byte)65};
        this.expectedPrefix = new byte[] {(byte)85};

        byte[] preamble = null;

        int index;

        // Split off an optional "#hex" suffix describing bytes to send on connect.
        if ((index = url.indexOf("#")) != -1)
        {
            // Everything after the first '#' is hex, two digits per byte, so "#0a1b" yields the
            // two-byte preamble {0x0a, 0x1b}. The hex part is expected to have an even number of
            // digits.
            String hex = url.substring(index + 1);
            url = url.substring(0, index);
            preamble = new byte[hex.length() / 2];

            for (index = 0; index < hex.length(); index += 2)
            {
                preamble[index / 2] = (byte)Integer.parseInt(hex.substring(index, index + 2), 16);
            }
        }

        try
        {
            // The third argument asks for timeout exceptions from the connection; the streams are
            // opened only after this succeeds.
            opened = (StreamConnection)Connector.open(url, Connector.READ_WRITE, true);
            this.connection = opened;
            this.input = opened.openDataInputStream();
            this.output = opened.openDataOutputStream();
            this.open = true;
            // The outgoing queue is static and shared by every instance, so commands left from an
            // earlier connection are discarded once the new one is open.
            outgoing.removeAllElements();

            if (preamble != null)
            {
                // The preamble is written and flushed before the constructor returns, so it
                // precedes any framed packet the writer sends after start().
                this.output.write(preamble);
                this.output.flush();
            }
        }
        catch (Throwable thrown)
        {
            // nothing else holds this half-opened connection, so it is closed here
            close();
            // The helper's type parameter is inferred as an unchecked type here. The original
            // throwable, checked or not, is therefore rethrown unchanged even though the
            // constructor declares no exceptions.
            throw rethrowUnchecked(thrown);
        }
    }

    /** Creates a child reader (channel 0) or writer (channel 1) bound to {@code parent}. */
    private PacketConnection(PacketConnection parent, byte channel)
    {
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.thread = null;
        this.header = new byte[] {(byte)85, (byte)65};
        this.expectedPrefix = new byte[] {(byte)85};

        // Children get no streams of their own; every read and write goes through parent.
        this.parent = parent;
        this.channel = channel;
    }

    public final void run()
    {
        // The main instance's own thread only spawns the two children and then ends.
        if (this.parent == null)
        {
            // Main connection: spawn dedicated reader (0) and writer (1) instances.
            this.readerLink = new PacketConnection(this, (byte)0);
            new Thread(this.readerLink).start();
            this.writerLink = new PacketConnection(this, (byte)1);
            new Thread(this.writerLink).start();
        }
        else if (this.channel == 0)
        {
            this.readLoop();
        }
        else
        {
            this.writeLoop();
        }
    }

    public final void start()
    {
        // Meant to be called after the public constructor; the reader and writer exist only once
        // this thread has run.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /** Queues a command for the writer thread. */
    public static void send(Command2 command)
    {
        // Can be called before start(); commands wait in the static queue until a writer drains
        // it, and the next successful connection clears them.
        outgoing.addElement(command);
    }

    /** Reads fully into {@code buffer}, zeroing any bytes that weren't supplied before throwing. */
    private static int readFully(InputStream in, byte[] buffer) throws IOException
    {
        int filled = 0;

        try
        {
            while (filled < buffer.length)
            {
                int read;

                if ((read = in.read(buffer, filled, buffer.length - filled)) < 0)
                {
                    // A negative read means end of stream before the buffer is full, and it is
                    // reported as a protocol error.
                    throw new IOException("Wrong protocol");
                }

                filled += read;
            }
        }
        finally
        {
            // Runs on every exit, so after a failed read the unread tail of buffer holds zeros
            // instead of whatever it held before.
            int rest = filled;

            while (rest < buffer.length)
            {
                buffer[rest] = (byte)0;
                ++rest;
            }
        }

        // A normal return happens only once the buffer is full, so the result equals
        // buffer.length.
        return filled;
    }

    /** Reads {@code length} bytes in chunks so the buffer grows only with data actually received. */
    private static byte[] readPayload(InputStream in, int length) throws IOException
    {
        // The first allocation is capped at 4096 bytes, so a large declared length reserves no
        // memory up front. A length of 10000 is read in chunks of at most 4096, and collected
        // grows as bytes arrive.
        int chunkSize = Math.min(length, 4096);
        ByteArrayOutputStream collected = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;

        while (remaining > 0)
        {
            int read;

            // End of stream before remaining reaches zero throws, so a returned array holds
            // exactly length bytes.
            if ((read = in.read(chunk, 0, Math.min(remaining, chunk.length))) < 0)
            {
                throw new IOException("Wrong protocol");
            }

            collected.write(chunk, 0, read);
            remaining -= read;
        }

        return collected.toByteArray();
    }

    /** Reads {@code count} big-endian bytes from the start of {@code data}; {@code offset} is not used. */
    private static long readBigEndian(byte[] data, int offset, int count)
    {
        long value = 0L;

        for (int k = 0; k < count; ++k)
        {
            // Each byte is masked to 0..255 before it is shifted in, so {0x01, 0x02} gives 258 and
            // is not sign-extended.
            value = value << 8 | (long)(data[k + 0] & 255);
        }

        return value;
    }

    /** Closes all streams and nulls references. */
    public final void close()
    {
        // Cleared before anything is closed. If closing makes a blocked loop call throw, that loop
        // sees the flag down and returns without calling the disconnect handlers.
        this.open = false;

        if (this.input != null)
        {
            try
            {
                this.input.close();
            }
            catch (IOException e) {}
        }

        if (this.output != null)
        {
            try
            {
                this.output.close();
            }
            catch (IOException e) {}
        }

        if (this.connection != null)
        {
            try
            {
                this.connection.close();
            }
            catch (IOException e) {}
        }

        // Nulling the references makes a second close() skip every stream.
        this.input = null;
        this.output = null;
        this.connection = null;
    }

    private void readLoop()
    {
        int skipped = 0;

        while (this.parent.open)
        {
            try
            {
                // While throttled, sleep briefly twice before each read.
                if (AppContext.throttled)
                {
                    // With throttling on, two passes sleep 10 ms each and loop back, and the third
                    // does a real read and resets the count. Each packet read is therefore
                    // preceded by about 20 ms of sleep.
                    if (skipped < 2)
                    {
                        ++skipped;

                        try
                        {
                            Thread.sleep(10L);
                        }
                        catch (Exception e) {}

                        continue;
                    }

                    skipped = 0;
                }

                // Reads the framed packet and rebuilds a Command2.
                PacketConnection source = this.parent;
                byte[] head = new byte[2];
                Command2 command;

                // Read header prefix and length type byte.
                if (readFully(source.input, head) != head.length)
                {
                    command = null;
                }
                else
                {
                    // The bound is expectedPrefix.length (1), so only head[0] is compared with
                    // header[0]; head[1] is validated by the switch below.
                    for (int k = 0; k < source.expectedPrefix.length; ++k)
                    {
                        if (source.header[k] != head[k])
                        {
                            throw new IOException("Wrong protocol");
                        }
                    }

                    byte[] lengthField;

                    // Allocate the length field based on the length type.
                    switch (head[1])
                    {
                        case 65:
                            lengthField = new byte[4];
                            break;

                        case 66:
                            lengthField = new byte[2];
                            break;

                        case 67:
                            lengthField = new byte[1];
                            break;

                        default:
                            throw new IOException("Wrong protocol");
                    }

                    // Read the length field.
                    if (readFully(source.input, lengthField) != lengthField.length)
                    {
                        command = null;
                    }
                    else
                    {
                        int length = 0;

                        switch (head[1])
                        {
                            case 65:
                                // The 4-byte value is cast to int, so a value above
                                // Integer.MAX_VALUE turns negative and then yields no payload.
                                length = (int)readBigEndian(lengthField, 0, 4);
                                break;

                            case 66:
                                length = (int)(readBigEndian(lengthField, 0, 2) & 65535L);
                                break;

                            case 67:
                                length = (int)(readBigEndian(lengthField, 0, 1) & 255L);
                                break;

                            default:
                                break;
                        }

                        // The declared length also counts the 2 header bytes and the length field.
                        // With a 4-byte field and a declared length of 16, payloadLength is 16 - 6
                        // = 10.
                        int payloadLength = length - (head.length + lengthField.length);
                        byte[] payload = null;

                        // When the declared length covers only the header and field, or less,
                        // payload stays null and the Command2 is built with no data.
                        if (payloadLength > 0)
                        {
                            payload = readPayload(source.input, payloadLength);

                            if (payload.length != payloadLength)
                            {
                                throw new IOException("Not enough input");
                            }
                        }

                        command = new Command2(payload);
                    }
                }

                if (command == null)
                {
                    continue;
                }

                System.currentTimeMillis();
                // Each complete frame is queued on TaskQueue and counted in
                // Network.instance.received.
                TaskQueue.enqueue(command);
                Network.instance.received++;
            }
            catch (Exception e)
            {
                // On error, tear down the connection and notify if it was still open.
                try
                {
                    // Only a connection that was still open reports the failure; after close() the
                    // loop just returns.
                    if (this.parent.open)
                    {
                        Connection.disconnect();
                        Connection.reset();
                        Timers.enqueue(0, 0, false);
                    }

                    // Either way the reader thread ends here; reading again needs a new
                    // connection.
                    return;
                }
                catch (Exception e1)
                {
                    return;
                }
            }
        }
    }

    private void writeLoop()
    {
        writing:

        while (this.parent.open)
        {
            try
            {
                // Drains every queued command per pass, oldest first, then sleeps 50 ms in finally
                // before checking open again.
                while (outgoing.size() != 0)
                {
                    Command2 command = (Command2)outgoing.elementAt(0);
                    outgoing.removeElementAt(0);
                    PacketConnection target = this.parent;
                    // seal() runs even while paused, so a command sent while paused is prepared
                    // and then dropped, not kept for later.
                    command.seal();

                    if (!paused)
                    {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        DataOutputStream data;
                        (data = new DataOutputStream(buffer)).write(target.header);
                        // The length written is the payload plus the 2 header bytes plus this
                        // 4-byte field. A 10-byte command.data gives 16, which the reader reduces
                        // by 6 to get back to 10.
                        data.writeInt(command.data.length + target.header.length + 4);
                        data.write(command.data);
                        data.flush();
                        // The frame is assembled in memory first and reaches the stream in a
                        // single write and flush.
                        target.output.write(buffer.toByteArray());
                        target.output.flush();
                        data.close();
                        Network.instance.sent++;
                    }

                    System.currentTimeMillis();
                }
            }
            catch (Exception e)
            {
                // On error, tear down the connection and notify if it was still open.
                try
                {
                    if (this.parent.open)
                    {
                        Connection.disconnect();
                        Connection.reset();
                        Timers.enqueue(0, 0, false);
                    }
                }
                catch (Exception e1)
                {
                    break writing;
                }

                // Any error ends the writer; the finally sleep still runs once before the loop
                // exits.
                break writing;
            }
            finally
            {
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception e) {}
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so nothing is tested at run time and the
        // throwable passes through as it is.
        throw (T)thrown;
    }
}
