package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sound prompt's answer decides whether the title clip starts. The clip the game plays is read
 * from the sound class, which keeps it even where the machine has no sound device to play it on.
 */
public class SoundTest {
    /**
     * Reads a field declared on the context's own class; getDeclaredField does not find inherited
     * fields.
     */
    private static Object sound(Phone phone, String field) throws Exception {
        Object context = phone.get("GameContext.instance");
        java.lang.reflect.Field f = context.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(context);
    }

    @Test
    public void withSoundOnTheTitleClipLoopsAndPauseStopsIt() throws Exception {
        Phone phone = Phone.start().toTheMainMenu(Phone.LEFT_SOFT);
        assertTrue((Boolean) phone.get("soundEnabled"));
        // assertSame requires the very array held in soundClips slot 5, not an equal copy.
        assertSame(((byte[][]) phone.get("soundClips"))[5], sound(phone, "playing"));
        assertTrue((Boolean) sound(phone, "looping"));
        phone.call("pauseGame");
        assertNull(sound(phone, "playing"));
    }

    @Test
    public void withSoundOffNoClipStarts() throws Exception {
        Phone phone = Phone.start().toTheMainMenu(Phone.RIGHT_SOFT);
        assertTrue(!(Boolean) phone.get("soundEnabled"));
        assertNull(sound(phone, "playing"));
        // An explicit play request must also stay silent while sound is off.
        phone.call("playSound", 4, false);
        assertNull(sound(phone, "playing"));
    }
}
