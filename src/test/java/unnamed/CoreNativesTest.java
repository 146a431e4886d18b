/*
 * Runs small scripts built with Etf through TestDevice.load and checks what the core natives,
 * called by number, leave behind. Each script stores its results under string names, objects with
 * native 64 and ints with native 54, and the assertions read them back with Scripts.var and
 * Scripts.intVar. Where a native calls back into the script, as a sort comparator or a timer
 * handler does, functions 1 to 5 are empty returns so that the callback is function 6.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class CoreNativesTest {

    @Test
    public void variablesStringsArraysAndTheTemporaryHeap() {
        Etf e = new Etf();
        int cat = e.string("cat"), ab = e.string("ab"), cd = e.string("cd"), sub = e.string("sub");
        int hello = e.string("hello"), hex = e.string("hex"), u1f = e.string("u1F"), buf = e.string("buf");
        int yz = e.string("yz"), sv = e.string("sv"), name = e.string("name"), gone = e.string("gone");
        int parts = e.string("parts"), list = e.string("a,b"), comma = e.string(","), arr = e.string("arr");
        int alen = e.string("alen"), freed = e.string("freed");
        // Native 513 joins "ab" and "cd" into "abcd", 515 cuts "hello" from 1 to 3 into "ell", and
        // 24 turns "u1F" into 31, the value of hex 1F.
        e.function(2).str(cat).str(ab).str(cd).call(513, 2, true).call(64, 2, false)
                .str(sub).str(hello).push(1).push(3).call(515, 3, true).call(64, 2, false)
                .str(hex).str(u1f).call(24, 1, true).call(54, 2, false)
                // StringBuffer: "ab", cut to 1, + "yz"
                .call(534, 0, true).store(0).load(0).str(ab).call(535, 2, false).load(0).push(1)
                .call(536, 2, false).load(0).str(yz).call(535, 2, false)
                .str(buf).load(0).call(537, 1, true).call(64, 2, false)
                // string variables: put, get, remove
                .str(name).str(hello).call(56, 2, false).str(sv).str(name).call(57, 1, true).call(64, 2, false)
                .str(name).call(53, 1, false).str(gone).str(name).call(57, 1, true).call(64, 2, false)
                .str(parts).str(list).str(comma).call(13585, 2, true).call(64, 2, false)
                // int[4] in a permanent slot; arr[2] = 9; arraycopy(arr, 2, arr, 0, 1)
                .push(4).op(0x38, 3).store(1).push(9).load(1).push(2).op(0x3C)
                .load(1).push(2).load(1).push(0).push(1).call(50, 5, false)
                .str(arr).load(1).call(64, 2, false).str(alen).load(1).call(36, 1, true).call(54, 2, false)
                // a temporary copy of a string is gone after native 112
                .str(freed).str(ab).call(9, 1, true).call(112, 0, false).call(21, 1, true).call(54, 2, false)
                .ret();
        TestDevice.load("strings", e, 0);
        assertEquals("abcd", Scripts.var("cat"));
        assertEquals("ell", Scripts.var("sub"));
        assertEquals(31, Scripts.intVar("hex"));
        assertEquals("ayz", Scripts.var("buf"));
        assertEquals("hello", Scripts.var("sv"));
        // After native 53 removes the variable, native 57 reads it back as an empty string.
        assertEquals("", Scripts.var("gone"));
        // Native 13585 splits "a,b" at "," into a two-element string array.
        assertArrayEquals(new String[] { "a", "b" }, (Object[]) Scripts.var("parts"));
        // Setting arr[2] = 9 and then copying one element from index 2 to index 0 gives {9, 0, 9,
        // 0}; native 36 reports the length 4.
        assertArrayEquals(new int[] { 9, 0, 9, 0 }, (int[]) Scripts.var("arr"));
        assertEquals(4, Scripts.intVar("alen"));
        // Native 21 gives 1 for the handle of the temporary copy once native 112 has run.
        assertEquals(1, Scripts.intVar("freed"));
    }

    @Test
    public void aFailedItemCreateLeavesNoItemBehind() {
        Etf e = new Etf();
        e.function(0).ret();
        EtfVm vm = TestDevice.load("items", e, 0).vm;
        // Both text lists are pinned handles of empty int arrays.
        int none = vm.pinObject(EtfVm.storeObject(new int[0]), true);
        // the data block promises one key and its text and holds neither
        int broken = vm.pinObject(EtfVm.storeObject(new byte[] { 0, 1 }), true);
        // Native 12800 returns -1 on the short data block, and item 7 is then not found.
        assertEquals(-1, vm.callNative((short) 12800, new int[] { 7, 0, none, none, broken }));
        assertNull(ItemDef.find(7, false));
    }

    @Test
    public void vectorSortedByAScriptFunctionAndBothDictionaries() {
        Etf e = new Etf();
        int a = e.string("a"), b = e.string("b"), c = e.string("c"), z = e.string("z"), vec = e.string("vec");
        int vsize = e.string("vsize"), first = e.string("first"), k1 = e.string("k1"), k2 = e.string("k2");
        int v2 = e.string("v2");
        // The vector goes [b, a], then z is inserted at index 0 for [z, b, a], index 1 is removed
        // for [z, a], and c is appended; sorting 0..3 with function 6 gives [a, c, z], so native
        // 2308 at index 0 returns a.
        Etf.Fn f = e.function(2).call(2304, 0, true).store(0)
                .load(0).str(b).call(2306, 2, false).load(0).str(a).call(2306, 2, false)
                .load(0).str(z).push(0).call(2310, 3, false).load(0).push(1).call(2307, 2, false)
                .load(0).str(c).call(2306, 2, false)
                // [z, a, c] sorted by function 6
                .load(0).push(0).push(3).push(6).call(2312, 4, false)
                .str(vec).load(0).call(2311, 1, true).call(64, 2, false)
                .str(vsize).load(0).call(2305, 1, true).call(54, 2, false)
                .str(first).load(0).push(0).call(2308, 2, true).call(64, 2, false);
        String[] names = { "map.", "buffer." };
        for (int i = 0; i < 2; i++) {
            String p = names[i];
            int get = e.string(p + "get"), size = e.string(p + "size"), has = e.string(p + "has");
            int hasValue = e.string(p + "hasValue"), values = e.string(p + "values"), key0 = e.string(p + "key0");
            // Both dictionary kinds get the same calls: k1 and k2 are put, then k1 is removed, so
            // get, size, has, hasValue and values all see the single pair k2 with v2.
            f.call(2560 + i, 0, true).store(1)
                    .load(1).str(k1).str(a).call(2565, 3, false).load(1).str(k2).str(v2).call(2565, 3, false)
                    .load(1).str(k1).call(2567, 2, false)
                    .str(get).load(1).str(k2).call(2566, 2, true).call(64, 2, false)
                    .str(size).load(1).call(2576, 1, true).call(54, 2, false)
                    .str(has).load(1).str(k2).call(2577, 2, true).call(54, 2, false)
                    .str(hasValue).load(1).str(v2).call(2578, 2, true).call(54, 2, false)
                    .str(values).load(1).call(2569, 1, true).call(64, 2, false);
            // Only the second kind is asked for the key at an index; index 0 gives k2.
            if (i == 1)
                f.str(key0).load(1).push(0).call(2562, 2, true).call(64, 2, false);
        }
        f.ret();
        for (int i = 1; i < 6; i++)
            e.function(0).ret();
        // Function 6 is the sort comparator: it passes its two arguments to native 539 and returns
        // the result, which orders the strings as a, c, z.
        e.function(0).load(0).load(1).call(539, 2, true).retValue();
        TestDevice.load("collections", e, 0);
        assertArrayEquals(new Object[] { "a", "c", "z" }, (Object[]) Scripts.var("vec"));
        assertEquals(3, Scripts.intVar("vsize"));
        assertEquals("a", Scripts.var("first"));
        for (int i = 0; i < 2; i++) {
            String p = names[i];
            assertEquals("v2", Scripts.var(p + "get"));
            assertEquals(1, Scripts.intVar(p + "size"));
            assertEquals(1, Scripts.intVar(p + "has"));
            assertEquals(1, Scripts.intVar(p + "hasValue"));
            assertArrayEquals(new Object[] { "v2" }, (Object[]) Scripts.var(p + "values"));
        }
        assertEquals("k2", Scripts.var("buffer.key0"));
    }

    @Test
    public void randomTimeCountdownsAndTimerEvents() {
        Etf e = new Etf();
        int r = e.string("r"), secs = e.string("secs"), cd = e.string("cd"), left = e.string("left");
        int gone = e.string("cdgone"), keys = e.string("keys"), args = e.string("args");
        int restarted = e.string("restarted");
        // Native 16 draws a random number below 10000 and native 18 gives the clock in seconds,
        // within the bounds the assertions check.
        e.function(0).str(r).call(16, 0, true).call(54, 2, false).str(secs).call(18, 0, true).call(54, 2, false)
                // a 5 s countdown: millis left, then cancelled
                .str(cd).push(5000).call(82, 1, true).call(54, 2, false)
                .str(left).str(cd).call(55, 1, true).call(85, 1, true).call(54, 2, false)
                .str(cd).call(55, 1, true).call(83, 1, false)
                .str(gone).str(cd).call(55, 1, true).call(84, 1, true).call(54, 2, false)
                // a 5 s countdown on the system clock (negative duration), restarted: millis left
                .str(cd).push(-5000).call(82, 1, true).call(54, 2, false).str(cd).call(55, 1, true).call(86, 1, false)
                .str(restarted).str(cd).call(55, 1, true).call(85, 1, true).call(54, 2, false)
                // this session takes timer keys 50 and 51; events (50, 5) and (51, 6) are queued
                .push(50).call(13104, 1, false).push(51).call(13104, 1, false)
                .push(50).push(5).push(0).call(13094, 3, false).push(51).push(6).push(0).call(13094, 3, false)
                .ret();
        for (int i = 1; i < 6; i++)
            e.function(0).ret();
        // function 6 runs for each event: it adds up keys and args, then takes the event off the queue
        e.function(0).str(keys).str(keys).call(55, 1, true).call(13095, 0, true).op(0x01).call(54, 2, false)
                .str(args).str(args).call(55, 1, true).call(13097, 0, true).op(0x01).call(54, 2, false)
                .call(13095, 0, true).call(13096, 1, false).ret();
        // Read before the script runs, so the script's seconds must lie within one second of this
        // value.
        long now = System.currentTimeMillis() / 1000;
        TestDevice.load("timers", e, 1);
        int random = Scripts.intVar("r");
        assertTrue(random >= 0 && random < 10000);
        assertTrue(Math.abs(Scripts.intVar("secs") - now) <= 1);
        int millis = Scripts.intVar("left");
        assertTrue(millis > 4000 && millis <= 5000);
        // Native 84 gives -1 for a countdown that native 83 has cancelled.
        assertEquals(-1, Scripts.intVar("cdgone"));
        millis = Scripts.intVar("restarted");
        // A countdown with a negative duration, restarted by native 86, again has just under 5000
        // ms left.
        assertTrue(millis > 4000 && millis <= 5000);
        // Queued timer events are not handled while the script loads; the next frame runs function
        // 6 once per event, summing keys 50 + 51 and args 5 + 6.
        assertNull(Scripts.var("keys"));
        TestDevice.frame();
        assertEquals(50 + 51, Scripts.intVar("keys"));
        assertEquals(5 + 6, Scripts.intVar("args"));
    }

    @Test
    public void dataStreamsAndBase64() {
        Etf e = new Etf();
        int hi = e.string("hi"), b64 = e.string("b64"), i = e.string("i"), s = e.string("s"), b = e.string("b");
        int n = e.string("n");
        e.function(3).call(1539, 0, true).store(0)
                .load(0).push(258).call(1545, 2, false).load(0).str(hi).call(1553, 2, false)
                .load(0).push(-2).call(1554, 2, false).load(0).call(1557, 1, true).store(1)
                .str(b64).load(1).call(88, 1, true).call(64, 2, false)
                .load(1).call(1538, 1, true).store(2)
                .str(i).load(2).call(1540, 1, true).call(54, 2, false)
                .str(s).load(2).call(1544, 1, true).call(64, 2, false)
                .str(b).load(2).call(1542, 1, true).call(54, 2, false)
                .str(n).load(0).call(1556, 1, true).call(54, 2, false).ret();
        TestDevice.load("streams", e, 0);
        // Native 1545 writes 258 as the big-endian int 0, 0, 1, 2, native 1553 writes "hi" after a
        // two-byte length, and native 1554 writes -2 as one byte, giving 4 + 4 + 1 = 9 bytes, the
        // count native 1556 reports as n.
        byte[] written = { 0, 0, 1, 2, 0, 2, 'h', 'i', -2 };
        assertEquals(java.util.Base64.getEncoder().encodeToString(written), Scripts.var("b64"));
        // Reading the bytes back in the same order through the stream from native 1538 returns
        // each written value.
        assertEquals(258, Scripts.intVar("i"));
        assertEquals("hi", Scripts.var("s"));
        assertEquals(-2, Scripts.intVar("b"));
        assertEquals(9, Scripts.intVar("n"));
    }
}
