package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A chapter in play, from one boot: walking and walls, a gate to the next room and back, and the
 * chapter's end. The tests run in name order, the end last, since its buy screen is for good.
 * They play chapter 4 (index 3), whose rooms hold no scenes yet; chapter 1 opens with a cutscene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterTest {
    /**
     * Zero-based, so this is chapter 4; bit CHAPTER of inputPhaseB marks it open.
     */
    private static final int CHAPTER = 3;

    private static Phone phone;

    @BeforeClass
    public static void continueChapterFour() throws Exception {
        // The property lets typed codes work, which the last test needs for 5678.
        phone = Phone.start("Cheats: true").toTheMainMenu(Phone.LEFT_SOFT);
        // A game in which chapters 1 and 4 are open: Continue shows, and its list skips 2 and 3.
        phone.set("inputPhaseB", 1 | 1 << CHAPTER);
        phone.press(Phone.DOWN);
        // 228 is the text id of Continue.
        assertEquals(228, highlighted());
        phone.press(Phone.FIRE);
        // Continue's list starts at 152 for chapter 1, so chapter n + 1 is 152 + n.
        assertEquals(152, highlighted());
        phone.press(Phone.DOWN);
        // One DOWN is enough because chapters 2 and 3 are closed and not listed.
        assertEquals(152 + CHAPTER, highlighted());
        phone.press(Phone.FIRE);
        phone.waitForState(10, 10000);
        assertEquals(CHAPTER, phone.getInt("activeLevel"));
        // State 10 shows the intro pages; FIRE turns each, ten at most, until play (13) starts.
        for (int i = 0; i < 10 && phone.getInt("currentState") == 10; i++) {
            phone.press(Phone.FIRE);
        }
        phone.waitForState(13, 20000);
    }

    private static int highlighted() throws Exception {
        int stack = phone.getInt("stackPtr");
        short[][] menus = (short[][]) phone.get("menuEntries");
        // The item under the cursor: the menu on top of the stack, at that level's selected index.
        return menus[((int[]) phone.get("menuSelection"))[stack]][((int[]) phone.get("selectedItems"))[stack]];
    }

    private static int playerField(String name) throws Exception {
        return Phone.intValue(phone.get("player"), name);
    }

    /** Holds a key for about ms milliseconds (the game makes about 12 ticks a second). */
    private static void hold(int key, int ms) throws Exception {
        phone.key("keyPressed", key);
        Thread.sleep(ms);
        phone.key("keyReleased", key);
        // Lets the ticks after the release run before the caller reads the state.
        Thread.sleep(200);
    }

    /** Holds a key until the player has not moved for a second; returns the player's y. */
    private static int holdUntilStill(int key) throws Exception {
        phone.key("keyPressed", key);
        int y = playerField("y");
        long still = System.currentTimeMillis();
        long end = still + 15000;
        // Ends after a second with no change in y, or after 15 s at most, so a player who keeps
        // moving cannot hang the test.
        while (System.currentTimeMillis() - still < 1000 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            if (playerField("y") != y) {
                y = playerField("y");
                still = System.currentTimeMillis();
            }
        }
        phone.key("keyReleased", key);
        return y;
    }

    /** Holds a key until the static int field reaches a value other than from; returns it. */
    private static int holdUntilChanged(int key, String name, int from) throws Exception {
        phone.key("keyPressed", key);
        long end = System.currentTimeMillis() + 15000;
        while (phone.getInt(name) == from && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        phone.key("keyReleased", key);
        // After the room changes, waits for play again and then gives the new room time to settle.
        phone.waitForState(13, 10000);
        Thread.sleep(300);
        return phone.getInt(name);
    }

    @Test
    public void aDirectionKeyWalksThePlayerUntilAWallStopsIt() throws Exception {
        int x = playerField("x");
        int y = playerField("y");
        int cameraY = phone.getInt("scrollOffsetY");
        // 800 ms is about ten ticks.
        hold(Phone.UP, 800);
        assertEquals(x, playerField("x"));
        assertTrue(playerField("y") < y);
        assertEquals("facing up", 0, ((byte[]) Phone.value(phone.get("player"), "byteData"))[0]);
        // The room's top wall is the first 40 px: the player stops on its edge and stays there.
        int stopped = holdUntilStill(Phone.UP);
        // Never inside the wall, and within 8 px of its edge.
        assertTrue("stopped at " + stopped, stopped >= 40 && stopped < 48);
        assertEquals(x, playerField("x"));
        assertTrue("the camera follows", phone.getInt("scrollOffsetY") < cameraY);
    }

    @Test
    public void bAGateLeadsToTheNextRoomAndGoingBackRestoresIt() throws Exception {
        // To the row of the side doorways (y 160..240).
        phone.key("keyPressed", Phone.DOWN);
        long end = System.currentTimeMillis() + 10000;
        // 190 lies inside the doorway row, 160..240.
        while (playerField("y") < 190 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        phone.key("keyReleased", Phone.DOWN);
        Thread.sleep(200);
        // Something left in this room: an extra actor at a spot off the way.
        int room = phone.getInt("cellIndex");
        // The call returns the id of the new actor, here the 902 that was asked for.
        assertEquals(902, ((Number) phone.call("spawnEntity", 902, 2, 0)).intValue());
        Object extra = phone.call("findEntityById", 902);
        Phone.setInt(extra, "x", 100);
        Phone.setInt(extra, "y", 300);

        int next = holdUntilChanged(Phone.RIGHT, "cellIndex", room);
        // Going east leads to the next cellIndex.
        assertEquals(room + 1, next);
        assertTrue("in at the west doorway", playerField("x") < 100);
        // The actor stays with the room it was spawned in.
        assertNull(phone.call("findEntityById", 902));

        assertEquals(room, holdUntilChanged(Phone.LEFT, "cellIndex", next));
        assertTrue("in at the east doorway", playerField("x") > 220);
        Object back = phone.call("findEntityById", 902);
        assertNotNull("the room's actors are kept", back);
        assertEquals(100, Phone.intValue(back, "x"));
        assertEquals(300, Phone.intValue(back, "y"));
    }

    @Test
    public void cTheChapterEndOpensTheNextChapterAndLeadsToTheBuyScreenForGood() throws Exception {
        // The code 5678 ends the chapter as script op 114 does: the results, the next chapter open.
        for (char digit : "5678".toCharArray()) {
            phone.press(digit);
        }
        // Bit 14 of activeFlags is the results screen.
        assertTrue("the results are shown", (phone.getInt("activeFlags") & 1 << 14) != 0);
        // Chapter 5 (bit CHAPTER + 1) is added to chapters 1 and 4: 1 | 8 | 16 = 25.
        assertEquals(1 | 1 << CHAPTER | 1 << CHAPTER + 1, phone.getInt("inputPhaseB"));
        phone.press(Phone.FIRE);
        phone.waitForState(29, 5000);
        // State 29 is the buy screen, and none of these keys may leave it.
        for (int key : new int[] {Phone.FIRE, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, '*', '#', '5', '0'}) {
            phone.press(key);
        }
        assertEquals(29, phone.getInt("currentState"));
        assertFalse(phone.ended());
        // Only the left soft key leaves: it makes a platform request, and then the game ends.
        phone.press(Phone.LEFT_SOFT);
        assertNotNull(phone.waitForPlatformRequest(5000));
        phone.waitForEnd(5000);
    }
}
