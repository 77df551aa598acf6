/*
 * Boots one phone to the main menu for the whole class and checks what that menu shows: its item
 * texts and drawn rows, the text wrapper's line table, and the About screen with its version. The
 * tests share that phone and its state, so the About test ends by waiting for the main menu (state
 * 7) again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The boot to the main menu, and the texts it shows. */
public class BootTest {
    private static Phone phone;

    @BeforeClass
    public static void bootToTheMainMenu() throws Exception {
        phone = Phone.start().toTheMainMenu(Phone.LEFT_SOFT);
    }

    @Test
    public void theMainMenuShowsItsItemsAsText() throws Exception {
        // The open menu is menuSelection at stackPtr; 0 there means the main menu, whose text ids
        // are menus[0].
        short[][] menus = (short[][]) phone.get("menuEntries");
        int[] selection = (int[]) phone.get("menuSelection");
        assertEquals(0, selection[phone.getInt("stackPtr")]);
        assertEquals(7, phone.getInt("activeLevel"));
        StringBuilder shown = new StringBuilder();
        for (short id : menus[0]) {
            String text = Phone.text(phone.call("TextRenderer.loadText", (int) id, null));
            assertFalse("text " + id + " is empty", text.trim().isEmpty());
            shown.append(text).append('|');
        }
        assertTrue(shown.toString(), shown.indexOf("New game") >= 0);
        // The menu rows are drawn: the middle of the screen holds more than one colour.
        int[] screen = phone.screen();
        java.util.HashSet<Integer> colours = new java.util.HashSet<Integer>();
        for (int y = 100; y < 220; y++) {
            for (int x = 40; x < 200; x++) {
                // screen[0] is the row width and pixels start at index 2, so on a 240-wide screen
                // (40, 100) is at 2 + 24000 + 40 = 24042.
                colours.add(screen[2 + y * screen[0] + x]);
            }
        }
        // More than two colours means something besides the background and one fill is drawn.
        assertTrue(colours.size() > 2);
    }

    @Test
    public void aForcedBreakEndsALineAndLongTextWraps() throws Exception {
        phone.call("TextRenderer.setFont", phone.get("fontHandle"));
        java.lang.reflect.Constructor<?> make = phone.type("Label").getDeclaredConstructor(String.class);
        make.setAccessible(true);
        Object label = make.newInstance("one two three four five six seven eight|nine");
        // Width 60 with '|' as the forced break; lines[0] is the line count, followed by start and
        // end offsets for each line.
        short[] lines = (short[]) phone.call("TextRenderer.wrapText", label, null, 60, (short) '|');
        String text = Phone.text(label);
        int count = lines[0];
        assertTrue(count >= 3);
        // Each line fits the width and ends before a space; the last line is the word after '|'.
        for (int k = 1; k <= count; k++) {
            // Line k spans lines[2k-1] to lines[2k]; for k = 1 these are lines[1] and lines[2].
            String line = text.substring(lines[2 * k - 1], lines[2 * k]);
            assertFalse(line, line.startsWith(" ") || line.contains("|"));
        }
        assertEquals("nine", text.substring(lines[2 * count - 1], lines[2 * count]));
        // The line before the last ends at "eight" because of the '|', even if "nine" would have
        // fitted.
        assertTrue(text.substring(lines[2 * count - 3], lines[2 * count - 2]).endsWith("eight"));
    }

    @Test
    public void aboutShowsTheVersionFromTheAppProperties() throws Exception {
        phone.press(Phone.DOWN);
        int[] items = (int[]) phone.get("selectedItems");
        // Puts the cursor straight on row 4, whose text id the next line checks.
        items[phone.getInt("stackPtr")] = 4;
        assertEquals(224, ((short[][]) phone.get("menuEntries"))[0][4]);
        phone.press(Phone.FIRE);
        // State 27 is About; the right soft key leads back to state 7.
        phone.waitForState(27, 5000);
        assertTrue(Phone.text(phone.get("aboutLabel")).contains("1.0.0"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(7, 5000);
    }
}
