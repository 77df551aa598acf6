/*
 * Drives the screens that end the app (Buy, Exit's yes) and the timed trial end that keeps the
 * player until they buy or exit. Each test boots its own phone because two of them end the app and
 * the third locks it in state 29. The buy URI comes from the JAD in the working directory and must
 * match what the game requests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The screens that end the game (Buy, Exit's yes) or keep it for good (the trial's end): each test
 * boots its own phone.
 */
public class EndingsTest {
    /** The shop page the app properties name. */
    private static String buyUri() throws Exception {
        // Uses the first line starting with "BUY-URI:"; the value is what follows those 8
        // characters, trimmed.
        for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("hphbp.jad"))) {
            if (line.startsWith("BUY-URI:")) {
                return line.substring(8).trim();
            }
        }
        throw new AssertionError("hphbp.jad has no BUY-URI");
    }

    @Test
    public void buyGoesBackOrOpensTheShopPageAndEndsTheGame() throws Exception {
        Phone phone = Phone.start().toTheMainMenu(Phone.LEFT_SOFT);
        MenusTest.highlight(phone, 319);
        phone.press(Phone.FIRE);
        // State 30 is the buy screen: the right soft key goes back to the menu, and the left one
        // requests the shop page.
        phone.waitForState(30, 5000);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(7, 5000);
        phone.press(Phone.FIRE);
        phone.waitForState(30, 5000);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(buyUri(), phone.waitForPlatformRequest(5000));
        phone.waitForEnd(5000);
    }

    @Test
    public void exitYesEndsTheGame() throws Exception {
        Phone phone = Phone.start().toTheMainMenu(Phone.LEFT_SOFT);
        phone.press(Phone.RIGHT_SOFT);
        // State 9 is Exit's confirmation; the left soft key is yes.
        phone.waitForState(9, 5000);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForEnd(5000);
    }

    @Test
    public void sixMinutesOfPlayEndInTheTrialScreenThatOnlyBuysOrExits() throws Exception {
        Phone phone = Phone.start().toTheMainMenu(Phone.LEFT_SOFT);
        MenusTest.play(phone);
        // Five minutes and 59 seconds played; the game's own clock counts the last second.
        phone.set("loadStep", 5);
        phone.set("colorAlt", (byte) 59);
        // The game's clock then reaches six minutes and opens state 29.
        phone.waitForState(29, 5000);
        for (int key : new int[] {Phone.FIRE, Phone.UP, Phone.DOWN, Phone.LEFT, '5', '#'}) {
            phone.press(key);
        }
        // Hiding and showing the canvas must not leave state 29 either.
        phone.showCanvas(false);
        phone.showCanvas(true);
        Thread.sleep(300);
        assertEquals(29, phone.getInt("currentState"));
        assertFalse(phone.ended());
        phone.press(Phone.LEFT_SOFT);
        assertEquals(buyUri(), phone.waitForPlatformRequest(5000));
        phone.waitForEnd(5000);
    }
}
