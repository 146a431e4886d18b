/*
 * Tests how compiled scripts, built in memory with Etf, are loaded through CommandRunner and run.
 * The tests load scripts as sessions, advance them frame by frame with TestDevice.frame, and read
 * what they reported from the shared script variables through Scripts. The phases helper builds
 * one screen script whose functions 0 to 5 each count or store a variable, so a test can see which
 * phases ran, in what order, and how often. Other scripts cover library imports, load failures,
 * natives that throw, files that arrive late, and one screen opening and closing another.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Each test reads results from the global variable table, so every script writes under its own
 * prefix or key.
 */
public class ScriptSessionTest {

    /**
     * A screen script counting its phases in variables: 0 init, 1 and 3 each frame, 4 paint, 5
     * close; 2 keeps what a network message carries.
     */
    private static Etf phases(String prefix, boolean suspend) {
        Etf e = new Etf();
        // The prefix keeps the counters of sessions loaded in the same run apart, because they all
        // write to one shared variable table.
        int init = e.string(prefix + "init"), f1 = e.string(prefix + "f1"), f3 = e.string(prefix + "f3");
        int f4 = e.string(prefix + "f4"), f5 = e.string(prefix + "f5"), resumed = e.string(prefix + "resumed");
        // Function 0 runs once when the script loads and sets init to 1.
        e.function(0).str(init).push(1).call(54, 2, false).ret();
        Scripts.count(e.function(0), f1).ret();
        // phase 2: the int the network message carries
        e.function(0).str(e.string(prefix + "msg")).call(2084, 0, true).call(2052, 1, true).call(54, 2, false).ret();
        // phase 3 suspends; the value it is resumed with is stored
        Etf.Fn phase3 = Scripts.count(e.function(0), f3);
        // Only the first test asks for the suspend; without it, phase 3 counts once on every frame
        // it runs.
        if (suspend)
            phase3.str(resumed).suspend().call(54, 2, false);
        phase3.ret();
        Scripts.count(e.function(0), f4).ret();
        Scripts.count(e.function(0), f5).ret();
        // function 6, exported as "mul": returns arg0 * arg1
        e.function(0).load(0).load(1).op(0x03).retValue();
        // Function 6 is named "mul" here, so callExport can find it by name.
        e.export("mul", 6);
        return e;
    }

    @Test
    public void sessionRunsItsPhasesAndResumesAfterSuspend() throws Exception {
        Session s = TestDevice.load("phases", phases("a.", true), 1);
        assertNotNull(s);
        // The init phase has already run inside load, before any frame.
        assertEquals(1, Scripts.intVar("a.init"));
        TestDevice.frame();
        // Each frame runs phase 1 and the paint phase 4 once, so two frames give 2 for each.
        TestDevice.frame();
        assertEquals(2, Scripts.intVar("a.f1"));
        assertEquals(2, Scripts.intVar("a.f4"));
        // suspended in the first phase 3; the second does nothing
        assertEquals(1, Scripts.intVar("a.f3"));
        assertTrue(s.vm.isSuspended());
        // Phase 3 counted before it suspended, so the resumed run goes on only from the suspend
        // and stores 7 without counting again.
        s.vm.resumeWithValue(7);
        TestDevice.frame();
        assertEquals(7, Scripts.intVar("a.resumed"));
        assertEquals(1, Scripts.intVar("a.f3"));
        // After the resumed call ends, the next frame starts phase 3 afresh and counts to 2.
        TestDevice.frame();
        assertEquals(2, Scripts.intVar("a.f3"));
        // The message is sealed, and its bytes are wrapped in a new Command2 as if it had just
        // been received; on the next frame phase 2 stores its 99.
        Command2 message = new Command2(600);
        message.writeInt(99);
        message.seal();
        TaskQueue.enqueue(new Command2(message.data));
        TestDevice.frame();
        assertEquals(99, Scripts.intVar("a.msg"));
        // Boxed Integer arguments reach function 6 as arg0 and arg1, giving 6 * 7 = 42.
        assertEquals(42, s.callExport("mul", new Object[] { new Integer(6), new Integer(7) }));
    }

    @Test
    public void onlyTheTopAttachedScreenRunsPhase3AndUnloadClosesIt() {
        TestDevice.midlet();
        // Screens the started program already holds are counted first, so the later checks compare
        // relative to them.
        int screens = CommandRunner.activeCount;
        Session low = TestDevice.load("low", phases("b.", false), 1);
        Session top = TestDevice.load("top", phases("c.", false), 1);
        // Entries keep load order, so the last one is the top screen.
        Buffer entries = CommandRunner.getEntries();
        assertSame(top, entries.valueAt(entries.size() - 1));
        assertSame(low, entries.valueAt(entries.size() - 2));
        // In one frame both screens run phase 1, but only the top one runs phase 3.
        TestDevice.frame();
        assertEquals(1, Scripts.intVar("b.f1"));
        assertEquals(0, Scripts.intVar("b.f3"));
        assertEquals(1, Scripts.intVar("c.f3"));
        // Unloading runs the closing phase 5 right away and drops the entry, leaving one screen
        // more than at the start.
        CommandRunner.unload("top");
        assertEquals(1, Scripts.intVar("c.f5"));
        assertNull(CommandRunner.findEntry("top"));
        assertEquals(screens + 1, CommandRunner.activeCount);
        // Now that low is on top, its phase 3 runs, and top's count stays at 1.
        TestDevice.frame();
        assertEquals(1, Scripts.intVar("b.f3"));
        assertEquals(1, Scripts.intVar("c.f3"));
    }

    @Test
    public void importedLibraryFunctionsAndExportsAreCalled() {
        Etf lib = new Etf().library(5);
        lib.function(0).load(0).load(1).op(0x03).retValue();
        lib.export("libmul", 0);
        TestDevice.midlet();
        AppContext.fileStore.store("lib.etf", lib.file(), 0);
        Etf main = new Etf().importModule("lib");
        int imp = main.string("imp");
        // calls function 0 of import slot 1 with two arguments
        main.function(0).str(imp).push(6).push(7).op(0x24, 2).i16(0x1000).call(54, 2, false).ret();
        Session s = TestDevice.load("importer", main, 1);
        // The imported library function returned 6 * 7, which was stored in imp.
        assertEquals(42, Scripts.intVar("imp"));
        // The library is loaded as an entry of its own, of type 2.
        assertEquals(2, CommandRunner.findEntry("lib").getType());
        // The importer's VM reaches the library's export by name: 3 * 4 = 12.
        assertEquals(12, s.vm.callExport("libmul", new int[] { 3, 4 }));
    }

    @Test
    public void badFilesFailTheLoadAndFailingNativesGiveZero() {
        Etf head = new Etf();
        head.function(0).ret();
        byte[] bad = head.bytes();
        bad[3] = 4; // "EGL\4": only versions 2 and 3 load
        TestDevice.midlet();
        // The raw bytes are Base64-encoded before they are stored, so the only fault in this file
        // is its version byte.
        AppContext.fileStore.store("badhead.etf", java.util.Base64.getEncoder().encode(bad), 0);
        CommandRunner.load("badhead", (byte) 1);
        assertNull(CommandRunner.findEntry("badhead"));

        // The import names a module with no file, so the whole load fails and no session comes
        // back.
        Etf missing = new Etf().importModule("nosuch");
        missing.function(0).ret();
        assertNull(TestDevice.load("missing", missing, 1));

        // native 514 (string length) on an int array throws: the result is 0 and the script goes on
        Etf e = new Etf();
        int r = e.string("r"), after = e.string("after");
        e.function(0).str(r).push(3).call(48, 1, true).call(514, 1, true).call(54, 2, false)
                .str(after).push(1).call(54, 2, false).ret();
        // Empty functions 1 to 5 pad the table so that the next function gets index 6.
        for (int i = 1; i < 6; i++)
            e.function(0).ret();
        // function 6, exported as "bad": reads element 5 of a new int[2], which throws
        e.function(0).op(0x3A).i16(2).op(0x2A, 5).retValue();
        e.export("bad", 6);
        // r starts at -1, so reading 0 afterwards shows the failed native really wrote 0; intVar
        // would also give 0 for a missing variable.
        CommandDispatcher.putVariable("r", new Integer(-1));
        Session s = TestDevice.load("throws", e, 1);
        assertEquals(0, Scripts.intVar("r"));
        // after being 1 shows that the script kept running past the failing native.
        assertEquals(1, Scripts.intVar("after"));
        // a call whose script fails gives 0, not what was left on its stack
        assertEquals(0, s.vm.callExport("bad", null));
    }

    @Test
    public void aScreenWhoseItemListIsNullIsNoOverlay() {
        Session s = TestDevice.load("noitems", phases("d.", false), 1);
        boolean below = CommandRunner.hasActiveOverlay();
        s.items = null;
        // Setting the item list to null must not change the answer, so this screen does not count
        // as an overlay.
        assertEquals(below, CommandRunner.hasActiveOverlay());
        // Unloading keeps this screen from affecting later tests.
        CommandRunner.unload("noitems");
    }

    @Test
    public void aScriptNotYetHereLoadsWhenItsFileArrives() {
        TestDevice.midlet();
        CommandRunner.load("late", (byte) 1);
        assertNull(CommandRunner.findEntry("late"));
        // With no file present, the load waits: no entry yet, and loadState holds 1 until it ends
        // at -1.
        assertEquals(1, CommandRunner.loadState);
        Etf e = new Etf();
        e.function(0).str(e.string("late.init")).push(1).call(54, 2, false).ret();
        // the download hands the file on as it arrives
        Audio.persist("late.etf", 0, e.file());
        // The next frame finishes the waiting load, and its init phase then runs.
        TestDevice.frame();
        assertNotNull(CommandRunner.findEntry("late"));
        assertEquals(1, Scripts.intVar("late.init"));
        assertEquals(-1, CommandRunner.loadState);
    }

    @Test
    public void scriptsOpenAnotherScreenWithAPayloadCallItAndCloseIt() {
        Etf child = new Etf();
        int gift = child.string("gift"), self = child.string("child"), closed = child.string("child.closed");
        child.function(0).str(gift).str(self).call(13078, 1, true).call(64, 2, false).ret();
        for (int i = 1; i < 5; i++)
            child.function(0).ret();
        child.function(0).str(closed).push(1).call(54, 2, false).ret();
        child.function(0).load(0).load(1).op(0x01).retValue();
        child.export("add", 6);
        TestDevice.midlet();
        AppContext.fileStore.store("child.etf", child.file(), 0);

        Etf boss = new Etf();
        int name = boss.string("child"), present = boss.string("present"), add = boss.string("add");
        int sum = boss.string("sum"), found = boss.string("found");
        // post("child", "present"), then child's export add(3, 4), then child's name, then close it
        boss.function(1).str(name).str(present).call(13057, 2, false)
                .op(0x3A).i16(2).store(0).push(3).load(0).op(0x2B, 0).push(4).load(0).op(0x2B, 1)
                .str(sum).str(name).str(add).load(0).call(13093, 3, true).call(54, 2, false)
                .str(found).str(name).call(13072, 1, true).call(13062, 1, true).call(64, 2, false)
                .str(name).call(13089, 1, false).ret();
        int screens = CommandRunner.activeCount;
        // Type 0 loads the boss script; its function 1 runs during this load.
        TestDevice.load("boss", boss, 0);
        assertEquals("present", Scripts.var("gift"));
        assertEquals(7, Scripts.intVar("sum"));
        assertEquals("child", Scripts.var("found"));
        // The close request takes effect on the next frame, so the child's closing phase has not
        // run yet.
        assertEquals(0, Scripts.intVar("child.closed"));
        TestDevice.frame();
        assertEquals(1, Scripts.intVar("child.closed"));
        // the closed screen left the stack: it no longer holds back the screens below it
        assertNull(CommandRunner.findEntry("child"));
        assertEquals(screens, CommandRunner.activeCount);
    }

    @Test
    public void aResumeThatComesBeforeTheSuspendIsSavedKeepsItsValue() {
        // as a connection thread may answer native 69 before the script's suspend is saved
        Etf e = new Etf();
        int got = e.string("early");
        for (int i = 0; i < 3; i++)
            e.function(0).ret();
        // Phase 3 calls native 13082 with 5 before it suspends; the early value must be kept until
        // the suspend is saved.
        e.function(0).push(5).call(13082, 1, false).str(got).suspend().call(54, 2, false).ret();
        TestDevice.load("early", e, 1);
        TestDevice.frame();
        // The first frame suspends phase 3, and the second continues it with the kept 5.
        TestDevice.frame();
        assertEquals(5, Scripts.intVar("early"));
    }
}
