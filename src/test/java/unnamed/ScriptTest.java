package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script runtime, run by the game's own loop in chapter 1's first room. The scripts are the
 * test entries of tools/scripts.txt (globals 130-133, group 901); they leave their results in the
 * script globals animTable[250..254].
 */
public class ScriptTest {
    private static Phone phone;
    /**
     * The GameScreen class object. Holding it keeps reads and writes between two ticks of the
     * game's loop.
     */
    private static Object lock;

    @BeforeClass
    public static void startANewGame() throws Exception {
        phone = Phone.start().toTheMainMenu(Phone.LEFT_SOFT);
        lock = phone.type("GameScreen");
        phone.press(Phone.FIRE);
        phone.waitForState(10, 10000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(13, 30000);
        // The room's intro script (301) would open its dialogs: stop it and its group.
        synchronized (lock) {
            short[][] slots = (short[][]) phone.get("effectSlots");
            for (int i = 0; i < slots.length; i++) {
                // slot[0] is the script id, and -1 once the slot is free.
                if (slots[i] != null && slots[i][0] == 301) {
                    phone.call("clearEffect", i);
                }
            }
            phone.call("releaseSlots");
        }
        if (dialogOpen()) {
            // Its first dialog was already open.
            phone.press(Phone.FIRE);
            phone.waitForState(13, 5000);
        }
    }

    /** Starts script id as the game does (spawnEffect), between two ticks; returns its slot. */
    private static int start(int id) throws Exception {
        synchronized (lock) {
            // The boxed int result. A negative slot means none was given.
            return (Integer) phone.call("spawnEffect", id, 0, 0, 0, 0);
        }
    }

    private static short[] slot(int i) throws Exception {
        return ((short[][]) phone.get("effectSlots"))[i];
    }

    private static short global(int i) throws Exception {
        return ((short[]) phone.get("scriptVariables"))[i];
    }

    private static void setGlobal(int i, int value) throws Exception {
        synchronized (lock) {
            ((short[]) phone.get("scriptVariables"))[i] = (short) value;
        }
    }

    // The tick counter: control() adds one every tick.
    private static int tick() throws Exception {
        return phone.getInt("tickCount");
    }

    private static void waitUntilFree(int slot, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // slot[2] is 1 while the script runs and 0 once it has ended.
        while (slot(slot)[2] != 0) {
            assertTrue("script in slot " + slot + " did not end", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void aScriptStartedByIdRunsItsOpsInOrderAndEnds() throws Exception {
        setGlobal(250, 0);
        setGlobal(251, 0);
        int before = tick();
        int slot = start(130);
        assertTrue(slot >= 0);
        assertEquals(130, slot(slot)[0]);
        assertEquals(1, slot(slot)[2]);
        waitUntilFree(slot, 3000);
        // L1 = 2, L1 += 3, g250 = L1, L1 = 10, g251 = L1: one op a tick, in order.
        assertEquals(5, global(250));
        assertEquals(10, global(251));
        // Five ops at one a tick need at least five ticks.
        assertTrue(tick() - before >= 5);
        assertEquals(-1, slot(slot)[0]);
    }

    @Test
    public void theAnswerToAYesNoQuestionPicksTheBranch() throws Exception {
        assertEquals(1, answer(Phone.LEFT_SOFT));
        // Yes (LEFT_SOFT) leaves confirmChoice 1, and no (RIGHT_SOFT) leaves 0.
        assertEquals(1, phone.getInt("confirmChoice"));
        assertEquals(2, answer(Phone.RIGHT_SOFT));
        assertEquals(0, phone.getInt("confirmChoice"));
    }

    // Script 131 asks (dialog layout 1, page mode 1), then sets g252 to 1 on yes, 2 on no.
    private static int answer(int key) throws Exception {
        phone.waitForState(13, 5000);
        setGlobal(252, 0);
        int slot = start(131);
        // State 14 while the question is asked.
        phone.waitForState(14, 3000);
        waitForDialog();
        assertEquals(1, phone.getInt("listPageMode"));
        assertEquals(0, global(252));
        phone.press(key);
        waitUntilFree(slot, 3000);
        return global(252);
    }

    @Test
    public void theSetOpWritesOnlyThePropertyItNames() throws Exception {
        synchronized (lock) {
            Object friend = phone.call("findEntityById", 500);
            Object player = phone.get("player");
            int friendState = Phone.intValue(friend, "state");
            int playerState = Phone.intValue(player, "state");
            // Property 0 is the player's state, whatever actor the id names.
            phone.call("setProperty", 0, 500, 0, friendState + 1);
            assertEquals(friendState + 1, Phone.intValue(player, "state"));
            assertEquals(friendState, Phone.intValue(friend, "state"));
            // Restored, as is data[10] below, so other tests, in whatever order they run, find the
            // game as it was.
            Phone.setInt(player, "state", playerState);
            // Property 102 is a short: 200 reads back as 200.
            short[] data = (short[]) Phone.value(friend, "shortData");
            short kept = data[10];
            phone.call("setProperty", 0, 500, 102, 200);
            // Cast down to int, so the two values compare as numbers, not as objects.
            assertEquals(200, (int) (Integer) phone.call("getProperty", 0, 500, 102));
            data[10] = kept;
        }
    }

    @Test
    public void aRowDialogStepsBackARowAndAnEmptyPagedOneCloses() throws Exception {
        phone.waitForState(13, 5000);
        int speaker = phone.getInt("upperSpeaker");
        // Chapter 1's intro (323) in the upper panel. Beside a portrait (type 11) it wraps to
        // more lines than with a speaker that has none (type 0), whose text takes the 77 px too.
        int[] lines = new int[2];
        for (int k = 0; k < 2; k++) {
            phone.set("upperSpeaker", k == 0 ? 11 : 0);
            say(323, 0);
            lines[k] = ((short[]) phone.get("upperLines"))[0];
            if (k == 0) {
                assertTrue("rows " + phone.getInt("rowCountA"), phone.getInt("rowCountA") >= 2);
                phone.press(Phone.FIRE);
                assertEquals(1, phone.getInt("rowA"));
                // Key 4 is back in page mode 0: a row up, and the dialog stays open.
                phone.press('4');
                assertEquals(0, phone.getInt("rowA"));
                assertTrue(dialogOpen());
            }
            closeDialog();
        }
        phone.set("upperSpeaker", speaker);
        assertTrue("lines " + lines[0] + " and " + lines[1], lines[1] < lines[0]);
        // An empty text (id 4) in the paged layout has no page: FIRE closes it.
        say(4, 1);
        closeDialog();
    }

    // Opens a dialog in page mode 0 as op 100 (say) does, between two ticks.
    private static void say(int text, int layout) throws Exception {
        synchronized (lock) {
            phone.call("showDialog", text, layout, layout == 1 ? Integer.MIN_VALUE : 0, 0);
            // Cleared so the new dialog starts with no key down.
            phone.set("keyState", 0);
        }
        waitForDialog();
    }

    private static void waitForDialog() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (!dialogOpen()) {
            assertTrue("the dialog did not open", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static boolean dialogOpen() throws Exception {
        // Bit 2 (value 4) of activeFlags is set while a dialog is open.
        return (phone.getInt("activeFlags") & 1 << 2) != 0;
    }

    private static void closeDialog() throws Exception {
        // Up to ten FIREs, one page or row each.
        for (int k = 0; k < 10 && dialogOpen(); k++) {
            phone.press(Phone.FIRE);
        }
        assertTrue("the dialog did not close", !dialogOpen());
        phone.waitForState(13, 3000);
    }

    @Test
    public void aGroupMovesItsBoundActorAlongItsPath() throws Exception {
        setGlobal(253, 0);
        start(132);
        // Group 901's line spawns an actor, binds it and walks it from (100, 300) to (200, 300)
        // over 10 ticks; at tick 10 it stores the actor's x in g253, then the line ends.
        List<Integer> xs = new ArrayList<Integer>();
        int id = -1;
        long end = System.currentTimeMillis() + 4000;
        while (global(253) == 0) {
            assertTrue("the group did not reach its step", System.currentTimeMillis() < end);
            synchronized (lock) {
                short[][] data = (short[][]) phone.get("spawnData");
                for (short[] entry : data) {
                    // Only 9-long entries with a positive id at [3] are taken as spawned actors.
                    if (entry != null && entry.length == 9 && entry[3] > 0) {
                        id = entry[3];
                        Object actor = phone.call("findEntityById", id);
                        int x = Phone.intValue(actor, "x");
                        // Spawned at (0, 0); the path places it from its third tick on.
                        if (Phone.intValue(actor, "y") != 300) {
                            continue;
                        }
                        // An x is recorded only when it changes. The Integer from the list is
                        // unboxed, so values are compared, not objects.
                        if (xs.isEmpty() || xs.get(xs.size() - 1) != x) {
                            xs.add(x);
                        }
                    }
                }
            }
            Thread.sleep(10);
        }
        assertTrue("bound actor seen " + xs, xs.size() >= 4);
        for (int k = 1; k < xs.size(); k++) {
            assertTrue("moves east " + xs, xs.get(k) > xs.get(k - 1));
        }
        // The 10 ms poll can miss the first placed ticks, so the first x seen may be past 100.
        assertTrue(xs.get(0) >= 100 && xs.get(0) < 150);
        // The step holds at 9 of 10 ticks of the path: x = 100 + 100 * 9 / 10.
        assertEquals(190, global(253));
        // The line is over: the group is released and the actor it spawned is gone.
        Thread.sleep(300);
        synchronized (lock) {
            for (Object group : (Object[]) phone.get("activeSpawns")) {
                assertNull(group);
            }
            assertNull(phone.call("findEntityById", id));
        }
    }

    @Test
    public void aScriptThatWaitsResumesAfterItsTicks() throws Exception {
        setGlobal(254, 0);
        int slot = start(133);
        int first = -1;
        int second = -1;
        long end = System.currentTimeMillis() + 4000;
        while (second < 0) {
            assertTrue("the wait did not end", System.currentTimeMillis() < end);
            int t;
            short g;
            // Read under the lock, so the tick and the global come from the same moment.
            synchronized (lock) {
                t = tick();
                g = global(254);
            }
            if (g == 1 && first < 0) {
                first = t;
            }
            if (g == 2) {
                second = t;
            }
            Thread.sleep(5);
        }
        assertTrue(first >= 0);
        // g254 = 1, then (wait 10) holds ten ticks, then g254 = 2 on the eleventh.
        assertTrue("resumed after " + (second - first) + " ticks", second - first >= 10 && second - first <= 12);
        waitUntilFree(slot, 1000);
    }
}
