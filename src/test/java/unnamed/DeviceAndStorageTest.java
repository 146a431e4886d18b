/*
 * Checks natives that reach the record store and device information from a script. Each script
 * pushes a variable name first and a result on top of it. A two-argument native then files the
 * result under that name, and the test reads the variables back with Scripts.intVar or Scripts.var
 * once TestDevice.load has run function 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class DeviceAndStorageTest {

    @Test
    public void recordStoreWriteIsReadBackAndDeleted() {
        Etf e = new Etf();
        int rs = e.string("save1"), data = e.string("data"), wrote = e.string("wrote"), back = e.string("back");
        int gone = e.string("gone");
        // The chain writes the bytes of "data" into store save1, reads it back, deletes the store
        // and then reads it again. At each step the name pushed first stays under the natives'
        // results until the storing call takes both.
        e.function(0).str(wrote).str(rs).str(data).call(512, 1, true).call(13314, 2, true).call(54, 2, false)
                .str(back).str(rs).call(13313, 1, true).call(64, 2, false)
                .str(rs).call(13315, 1, false)
                .str(gone).str(rs).call(13313, 1, true).call(21, 1, true).call(54, 2, false).ret();
        TestDevice.load("save", e, 0);
        assertEquals(1, Scripts.intVar("wrote"));
        assertArrayEquals("data".getBytes(), (byte[]) Scripts.var("back"));
        assertEquals(1, Scripts.intVar("gone"));
    }

    @Test
    public void scriptsReadDeviceAndBuildInfo() {
        String[] keys = { "varModel", "varVersion", "varUIModel", "varJVMCode", "varChannelCode", "varRevision" };
        Etf e = new Etf();
        Etf.Fn f = e.function(0);
        for (int i = 0; i < keys.length; i++)
            f.str(e.string("got." + keys[i])).str(e.string(keys[i])).call(57, 1, true).call(64, 2, false);
        int platform = e.string("microedition.platform"), profiles = e.string("microedition.profiles");
        f.str(e.string("prop")).str(platform).call(51, 1, true).call(64, 2, false)
                .str(e.string("app")).str(profiles).call(52, 1, true).call(64, 2, false)
                .str(e.string("free")).call(17, 0, true).call(54, 2, false)
                .str(e.string("total")).call(20, 0, true).call(54, 2, false).ret();
        TestDevice.load("device", e, 0);
        // The first value is the JVM's own microedition.platform property; the non-null check
        // keeps the comparisons below from passing on two nulls.
        String[] values = { System.getProperty("microedition.platform"), "2.5", "Midp2Big", "GenericMidp2", "CCCCABSV",
                "PiP" };
        assertNotNull(values[0]);
        for (int i = 0; i < keys.length; i++)
            assertEquals(values[i], Scripts.var("got." + keys[i]));
        assertEquals(values[0], Scripts.var("prop"));
        assertEquals("MIDP-2.0", Scripts.var("app"));
        int free = Scripts.intVar("free");
        // The free figure the script read must be positive and no larger than the total it read.
        assertTrue(free > 0 && free <= Scripts.intVar("total"));
    }
}
