package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The screens the main menu opens and that lead back to it, driven with their keys from one boot:
 * each test starts and ends on the main menu (state 7). About is in BootTest; the screens that end
 * the game are in EndingsTest.
 */
public class MenusTest {
    private static Phone phone;

    @BeforeClass
    public static void bootToTheMainMenu() throws Exception {
        phone = Phone.start().toTheMainMenu(Phone.LEFT_SOFT);
    }

    /** Moves the main menu's cursor down to the item with this text id. */
    static void highlight(Phone phone, int item) throws Exception {
        // Eight presses at most, so a missing item fails the assert instead of looping forever.
        for (int i = 0; i < 8 && highlighted(phone) != item; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(item, highlighted(phone));
    }

    private static int highlighted(Phone phone) throws Exception {
        int stack = phone.getInt("stackPtr");
        short[][] menus = (short[][]) phone.get("menuEntries");
        return menus[((int[]) phone.get("menuSelection"))[stack]][((int[]) phone.get("selectedItems"))[stack]];
    }

    /** New game, through the chapter's intro pages, to play (state 13). */
    static void play(Phone phone) throws Exception {
        // 220 is New game.
        highlight(phone, 220);
        phone.press(Phone.FIRE);
        phone.waitForState(10, 10000);
        // State 10 shows the intro pages; FIRE turns each, ten at most.
        for (int i = 0; i < 10 && phone.getInt("currentState") == 10; i++) {
            phone.press(Phone.FIRE);
        }
        phone.waitForState(13, 20000);
    }

    static Object field(Object object, String name) throws Exception {
        // getDeclaredField finds only the fields declared in the object's own class, not inherited
        // ones.
        java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    private static int[] pixels() throws Exception {
        int[] screen = phone.screen();
        // Drops the width and height at indexes 0 and 1, leaving only the pixels.
        return Arrays.copyOfRange(screen, 2, screen.length);
    }

    @Test
    public void optionsToggleTheSoundAndOpenTheLanguageMenu() throws Exception {
        highlight(phone, 222);
        phone.press(Phone.FIRE);
        phone.waitForState(19, 5000);
        assertEquals(0, phone.getInt("optionsRow"));
        assertTrue((Boolean) phone.get("soundEnabled"));
        int[] soundOn = pixels();
        // The sound service, read to see which clip is playing.
        Object sound = phone.get("GameContext.instance");
        // The first row switches the sound off, which stops the menu music, and on again, which
        // brings it back.
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get("soundEnabled"));
        // With sound off, no clip is playing.
        assertNull(field(sound, "playing"));
        assertFalse("the row shows the change", Arrays.equals(soundOn, pixels()));
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get("soundEnabled"));
        // Back on, the menu music is clip 5, the very same array.
        assertSame(((byte[][]) phone.get("soundClips"))[5], field(sound, "playing"));
        // The language row opens the language menu; Back returns to Options.
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(20, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(19, 5000);
        // The last row asks first; Yes returns to the list with its cursor at the top.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(21, 5000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(19, 5000);
        assertEquals(0, phone.getInt("optionsRow"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(7, 5000);
    }

    @Test
    public void theLanguageMenuSwitchesTheMainMenusTexts() throws Exception {
        highlight(phone, 222);
        int[] english = pixels();
        chooseLanguage(1);
        // Language 1 is German.
        assertEquals("Neues Spiel", Phone.text(phone.call("TextRenderer.loadText", 220, null)));
        highlight(phone, 222);
        assertFalse("the menu is drawn in German", Arrays.equals(english, pixels()));
        chooseLanguage(0);
        assertEquals("New game", Phone.text(phone.call("TextRenderer.loadText", 220, null)));
    }

    /** Main menu, Options, its language row, the language n; back to the main menu. */
    private static void chooseLanguage(int n) throws Exception {
        highlight(phone, 222);
        phone.press(Phone.FIRE);
        phone.waitForState(19, 5000);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForState(20, 5000);
        // Moves only when the cursor is not already on n; one press covers the two languages used
        // here, 0 and 1.
        if (phone.getInt("menuIndex") != n) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.waitForState(19, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(7, 5000);
    }

    @Test
    public void helpScrollsItsTextAndGoesBack() throws Exception {
        highlight(phone, 223);
        phone.press(Phone.FIRE);
        phone.waitForState(23, 5000);
        assertEquals(0, phone.getInt("helpScroll"));
        int[] top = pixels();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Each DOWN scrolls by the same amount, so half of two presses is one press; UP then takes
        // one back.
        int line = phone.getInt("helpScroll") / 2;
        assertTrue(line > 0);
        assertFalse(Arrays.equals(top, pixels()));
        phone.press(Phone.UP);
        assertEquals(line, phone.getInt("helpScroll"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(7, 5000);
    }

    @Test
    public void theCreditsRollAndReturnToTheMenu() throws Exception {
        highlight(phone, 225);
        phone.press(Phone.FIRE);
        phone.waitForState(22, 5000);
        Object roll = phone.get("gameTimer");
        // The credits roll is the gameTimer object, and its scrollY falls as the text moves up.
        int start = (Integer) field(roll, "scrollY");
        Thread.sleep(1500);
        // 1.5 s is about 18 ticks at 12 a second, which needs well over 5 units of movement.
        assertTrue("the roll moves up each tick", (Integer) field(roll, "scrollY") < start - 5);
        // Its first line has come in at the bottom.
        int[] screen = phone.screen();
        boolean drawn = false;
        // The bottom 20 rows start at index 2 + width * (height - 20).
        for (int i = 2 + screen[0] * (screen[1] - 20); i < screen.length; i++) {
            // Ignores alpha, so any pixel that is not black counts.
            drawn |= (screen[i] & 0xffffff) != 0;
        }
        assertTrue(drawn);
        // Close to its end (as after half a minute), the roll runs out and the menu is back.
        java.lang.reflect.Field scrollY = roll.getClass().getDeclaredField("scrollY");
        scrollY.setAccessible(true);
        // Leaves only 5 units before the roll has scrolled its whole height, so it ends within a
        // few ticks.
        scrollY.setInt(roll, 5 - (Integer) field(roll, "totalHeight"));
        phone.waitForState(7, 3000);
    }

    @Test
    public void exitAsksFirstAndNoReturnsToTheMenu() throws Exception {
        // On the main menu the right soft key is Exit; state 9 asks, and its right soft key is No.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(9, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(7, 5000);
        assertFalse(phone.ended());
    }

    @Test
    public void withoutTheCheatsPropertyTypedCodesDoNothing() throws Exception {
        // The code CheatsTest uses, typed on a boot without the Cheats property.
        for (int key : new int[] {'1', '2', '3', '4'}) {
            phone.press(key);
        }
        assertEquals(0, phone.getInt("activeCheats"));
        // Without the property, digits are not even collected.
        assertEquals(0, phone.getInt("codeLength"));
        // Only chapter 1 stays open.
        assertEquals(1, phone.getInt("inputPhaseB"));
        assertEquals(7, phone.getInt("currentState"));
    }

    @Test
    public void hidingTheCanvasInPlayOpensThePauseMenu() throws Exception {
        play(phone);
        short[] items = (short[]) phone.get("pauseOptions");
        // Hiding the canvas in play pauses: state 14, with the pause menu as flag 5.
        phone.showCanvas(false);
        assertTrue((Boolean) phone.get("paused"));
        assertEquals(14, phone.getInt("currentState"));
        assertTrue("the pause menu is open", (phone.getInt("activeFlags") & 1 << 5) != 0);
        showAgain();
        // Its first item continues the game.
        assertEquals(228, items[phone.getInt("pauseOptionIndex")]);
        phone.press(Phone.FIRE);
        phone.waitForState(13, 5000);
        // Its last item quits, after a confirmation, to the main menu.
        phone.showCanvas(false);
        showAgain();
        // UP from the first item wraps to the last.
        phone.press(Phone.UP);
        assertEquals(267, items[phone.getInt("pauseOptionIndex")]);
        phone.press(Phone.FIRE);
        assertTrue("the confirmation is open", (phone.getInt("activeFlags") & 1 << 10) != 0);
        phone.press(Phone.LEFT_SOFT);
        // 20 s leaves time to leave play and load the menu.
        phone.waitForState(7, 20000);
    }

    /** Shows the canvas again and waits out the ticks in which the game ignores keys after a resume. */
    private static void showAgain() throws Exception {
        phone.showCanvas(true);
        assertFalse((Boolean) phone.get("paused"));
        long end = System.currentTimeMillis() + 3000;
        // Keys pressed while delayTicks runs are ignored; this waits 3 s at most.
        while (phone.getInt("delayTicks") > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
    }
}
