/*
 * Starts the phone, polls until a canvas is active and the Actor loop has begun, then checks the
 * Sprite loop started once and the MIDlet instance exists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsTheGameThread() throws Exception {
        Phone phone = Phone.start();
        // A ten-second deadline turns a stalled game thread into a failure, not a hang.
        long end = System.currentTimeMillis() + 10000;
        while (phone.get("activeCanvas") == null || phone.getInt("Actor.loopStarts") == 0) {
            assertTrue("the game thread did not run", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        assertEquals(1, phone.getInt("Sprite.loopStarts"));
        Object midlet = phone.get("com.ea.hphbp.HPHBP_MIDlet.instance");
        assertTrue(midlet != null);
    }
}
