package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With the app property "Cheats: true", digits typed in any state are matched against the codes of
 * cheatCodes, and a whole code toggles its flag. (MenusTest types the same code without the property.)
 */
public class CheatsTest {
    @Test
    public void aTypedCodeTogglesItsFlag() throws Exception {
        Phone phone = Phone.start("Cheats: true").toTheMainMenu(Phone.LEFT_SOFT);
        String[] codes = (String[]) phone.get("cheatCodes");
        assertEquals("1234", codes[0]);
        for (char digit : "1234".toCharArray()) {
            phone.press(digit);
        }
        // Bit 0 of activeCheats belongs to code 0.
        assertEquals(1, phone.getInt("activeCheats"));
        // Code 0 opens every chapter.
        assertEquals(255, phone.getInt("inputPhaseB"));
        assertTrue("the active codes are shown", phone.getInt("cheatListTicks") > 0);
        // Typing the same code again toggles its flag back off.
        for (char digit : "1234".toCharArray()) {
            phone.press(digit);
        }
        assertEquals(0, phone.getInt("activeCheats"));
    }
}
