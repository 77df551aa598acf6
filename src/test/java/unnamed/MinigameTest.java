package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The mini-games of chapter 2 (index 1), from one boot: their hosts' scripts (401-406) start them,
 * and each game's end sets the result (property 9, the field phase: 1 won, 2 lost) that the
 * script then reads and says. Room 0 holds the snap and pairs hosts, room 1 the marbles hosts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MinigameTest {
    private static Phone phone;
    private static Object lock;

    @BeforeClass
    public static void continueChapterTwo() throws Exception {
        phone = Phone.start("Cheats: true").toTheMainMenu(Phone.LEFT_SOFT);
        // Held while several fields are read or changed together, so that the game's tick, when it
        // locks the same class, sees them all at once.
        lock = phone.type("GameScreen");
        // Chapters 1 and 2 open, so Continue lists both.
        phone.set("inputPhaseB", 1 | 1 << 1);
        choose(228);
        // 153 is chapter 2 (152 + 1).
        choose(153);
        phone.waitForState(10, 10000);
        for (int i = 0; i < 10 && phone.getInt("currentState") == 10; i++) {
            phone.press(Phone.FIRE);
        }
        phone.waitForState(13, 20000);
        assertEquals(1, phone.getInt("activeLevel"));
    }

    /** Moves the menu's highlight down to the item and picks it. */
    private static void choose(int item) throws Exception {
        // Twenty presses at most.
        for (int i = 0; i < 20 && highlighted() != item; i++) {
            phone.press(Phone.DOWN);
        }
        assertEquals(item, highlighted());
        phone.press(Phone.FIRE);
    }

    private static int highlighted() throws Exception {
        int stack = phone.getInt("stackPtr");
        short[][] menus = (short[][]) phone.get("menuEntries");
        return menus[((int[]) phone.get("menuSelection"))[stack]][((int[]) phone.get("selectedItems"))[stack]];
    }

    /** Puts the player at (dx, dy) from actor id, facing (0 up, 1 right, 2 down, 3 left). */
    private static void standBy(int id, int dx, int dy, int facing) throws Exception {
        synchronized (lock) {
            Object actor = phone.call("findEntityById", id);
            Object player = phone.get("player");
            Phone.setInt(player, "x", Phone.intValue(actor, "x") + dx);
            Phone.setInt(player, "y", Phone.intValue(actor, "y") + dy);
            ((byte[]) Phone.value(player, "byteData"))[0] = (byte) facing;
        }
        // Gives the game a few ticks to see the new position.
        Thread.sleep(300);
    }

    /** Puts the player just below host id, facing it, and presses FIRE: its script starts the game. */
    private static void talkTo(int id, int state) throws Exception {
        // 20 px below the host and facing up (0), so facing it.
        standBy(id, 0, 20, 0);
        phone.press(Phone.FIRE);
        // The first game of a kind opens its how-to-play page; FIRE turns it.
        for (int i = 0; i < 100 && phone.getInt("currentState") != state; i++) {
            // Flag 2 is an open text page; the loop waits 10 s at most.
            if ((phone.getInt("activeFlags") & 1 << 2) != 0) {
                phone.press(Phone.FIRE);
            }
            Thread.sleep(100);
        }
        phone.waitForState(state, 5000);
    }

    /** Leaves the game's last screen with the left soft key; returns the line the host then says. */
    private static String leaveAndHear() throws Exception {
        phone.press(Phone.LEFT_SOFT);
        return hear();
    }

    /** Waits for a line; returns its text. */
    private static String hear() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // A line counts as shown only with flag 2 set in state 14; both must hold.
        while ((phone.getInt("activeFlags") & 1 << 2) == 0 || phone.getInt("currentState") != 14) {
            assertTrue("no line after the game", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        return Phone.text(phone.get("mainLabel"));
    }

    private static String text(int id) throws Exception {
        return Phone.text(phone.call("TextRenderer.loadText", id, null));
    }

    /** Closes the host's line; the script goes on and clears the result. */
    private static void closeLine() throws Exception {
        phone.press(Phone.FIRE);
        phone.waitForState(13, 5000);
        Thread.sleep(300);
        // 0 means the script cleared the result after reading it.
        assertEquals("the script went on after its line", 0, phone.getInt("minigameResult"));
    }

    @Test
    public void aSnapPlayedToItsEndSetsTheResultTheScriptReads() throws Exception {
        // Host 4001 runs snap in state 16.
        talkTo(4001, 16);
        // The left soft key pauses the game (flag 5, the pause menu); the right one goes back to it.
        phone.press(Phone.LEFT_SOFT);
        assertTrue("paused", (phone.getInt("activeFlags") & 1 << 5) != 0);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, phone.getInt("activeFlags") & 1 << 5);
        phone.waitForState(16, 2000);
        // Snap on every pair the moment its second card shows, before the opponent can.
        long end = System.currentTimeMillis() + 90000;
        // gameState 7 is the end of snap.
        while (phone.getInt("gameState") != 7) {
            assertTrue("snap did not end", System.currentTimeMillis() < end);
            byte[] lane = (byte[]) phone.get("deckCards");
            int card = phone.getInt("currentCard");
            // In phase 1, a pair is the newest card matching the one under it.
            if (phone.getInt("gameState") == 1 && card > 0 && lane[card] == lane[card - 1]) {
                phone.press(Phone.FIRE);
            }
            Thread.sleep(20);
        }
        // Meeting the opponent's count of piles wins (its false snaps may break pairs up).
        assertEquals("the opponent's piles", 0, phone.getInt("opponentPairCount"));
        assertEquals("won", 1, phone.getInt("minigameResult"));
        assertEquals(text(700), leaveAndHear());
        // Still 1 while the line shows; closeLine checks that it is then cleared.
        assertEquals(1, phone.getInt("minigameResult"));
        closeLine();
    }

    private static List<Object> cards() throws Exception {
        List<Object> cards = new ArrayList<Object>();
        Object[] actors = (Object[]) phone.get("actors");
        for (int i = 0; i < phone.getInt("actorCount"); i++) {
            // Actors of type 27 are the pairs cards; only the first actorCount slots are in use.
            if (Phone.intValue(actors[i], "type") == 27) {
                cards.add(actors[i]);
            }
        }
        return cards;
    }

    private static short[] data(Object card) throws Exception {
        // shortData[1] is the face two cards of a pair share; shortData[2] is 0 on the bomb.
        return (short[]) Phone.value(card, "shortData");
    }

    /** Moves the highlight with the direction keys to the card and turns it with FIRE. */
    private static void turn(Object card) throws Exception {
        // Steps along the larger of the two gaps, ten presses at most: dx 30 and dy -10 press
        // RIGHT.
        for (int i = 0; i < 10 && phone.get("cursorCard") != card; i++) {
            Object at = phone.get("cursorCard");
            int dx = Phone.intValue(card, "x") - Phone.intValue(at, "x");
            int dy = Phone.intValue(card, "y") - Phone.intValue(at, "y");
            phone.press(Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Phone.RIGHT : Phone.LEFT) : (dy > 0 ? Phone.DOWN : Phone.UP));
        }
        // Compared by identity: the cursor must be on this very actor.
        assertTrue(phone.get("cursorCard") == card);
        phone.press(Phone.FIRE);
    }

    /** Waits for the pairs game to be ready for a card (phase 1) or over (4 won, 5 lost). */
    private static int pairsTurn() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            int phase = phone.getInt("gameState");
            if (phone.getInt("currentState") == 17 && (phase == 1 || phase == 4 || phase == 5)) {
                return phase;
            }
            assertTrue("the pairs game stalled in phase " + phase, System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
    }

    @Test
    public void bPairsAMatchScoresAndABombLoses() throws Exception {
        talkTo(4002, 17);
        // Board 0 (scene 55): two pairs, no bomb. A match takes both cards and pays 10, the next
        // one 20.
        int score = 0;
        // Pays 10 and then 20, so the score reads 10 and then 30.
        for (int pay = 10; pay <= 20; pay += 10) {
            assertEquals(1, pairsTurn());
            List<Object> cards = cards();
            Object first = cards.get(0);
            Object second = null;
            for (Object card : cards) {
                // Keeps the last card with the same face as first.
                if (card != first && data(card)[1] == data(first)[1]) {
                    second = card;
                }
            }
            turn(first);
            turn(second);
            assertEquals(1, pairsTurn());
            score += pay;
            assertEquals(score, phone.getInt("pairsScore"));
        }
        // Board 1 (scene 56) holds a bomb: turned with a card of another pair, it blows up and its
        // blast takes every card, so no pair is left and the game is lost.
        // With no pair left the next board is dealt.
        assertEquals(1, pairsTurn());
        assertEquals(1, phone.getInt("pairsBoard"));
        // Board 1 deals six cards, the bomb among them.
        assertEquals(6, cards().size());
        Object bomb = null;
        Object other = null;
        for (Object card : cards()) {
            if (data(card)[2] == 0) {
                bomb = card;
            }
        }
        for (Object card : cards()) {
            // Keeps the last card whose face differs from the bomb's.
            if (data(card)[1] != data(bomb)[1]) {
                other = card;
            }
        }
        turn(bomb);
        turn(other);
        // Phase 5 means the game is lost.
        assertEquals(5, pairsTurn());
        assertEquals(0, cards().size());
        assertEquals("lost", 2, phone.getInt("minigameResult"));
        assertEquals(text(703), leaveAndHear());
        closeLine();
    }

    /** Walks through the room's east doorway into the next room. */
    private static void goEast() throws Exception {
        int room = phone.getInt("cellIndex");
        synchronized (lock) {
            Object player = phone.get("player");
            // Placed near the east doorway so that holding RIGHT walks through it.
            Phone.setInt(player, "x", 280);
            Phone.setInt(player, "y", 200);
        }
        phone.key("keyPressed", Phone.RIGHT);
        long end = System.currentTimeMillis() + 10000;
        while (phone.getInt("cellIndex") == room && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        phone.key("keyReleased", Phone.RIGHT);
        phone.waitForState(13, 10000);
    }

    @Test
    public void cTheMarblesStayOnTheBoard() throws Exception {
        goEast();
        talkTo(4003, 18);
        // Balls are 6 ints: x, y from the board's centre (10 fraction bits), vx, vy, weight, side;
        // the board is the 240 x 320 screen, a ball 7.5 units in radius.
        int edgeX = (120 << 10) - 7680;
        // (160 << 10) - 7680 = 163840 - 7680 = 156160.
        int edgeY = (160 << 10) - 7680;
        int furthest = 0;
        boolean thrown = false;
        Thread cheat = null;
        long end = System.currentTimeMillis() + 60000;
        while (phone.getInt("gameState") != 5) {
            assertTrue("the marbles game did not end", System.currentTimeMillis() < end);
            synchronized (lock) {
                int[] balls = (int[]) phone.get("ballData");
                for (int i = 0; i < phone.getInt("ballDataLength"); i += 6) {
                    // Balls with a negative side are skipped.
                    if (balls[i + 5] >= 0) {
                        assertTrue("ball " + i / 6 + " at x " + balls[i], Math.abs(balls[i]) <= edgeX);
                        assertTrue("ball " + i / 6 + " at y " + balls[i + 1], Math.abs(balls[i + 1]) <= edgeY);
                        // How close any ball came to an edge: 0 is touching it, negative is still
                        // inside.
                        furthest = Math.max(furthest, Math.max(Math.abs(balls[i]) - edgeX, Math.abs(balls[i + 1]) - edgeY));
                    }
                }
            }
            int phase = phone.getInt("gameState");
            if (phase == 1 && !thrown) {
                // Turn the aim from 90 degrees (at the ring) up and away from it, then throw with
                // all the power the gauge gives: the ball runs to the top edge.
                phone.key("keyPressed", Phone.RIGHT);
                Thread.sleep(1000);
                phone.key("keyReleased", Phone.RIGHT);
                Thread.sleep(300);
                phone.key("keyPressed", Phone.FIRE);
                long charge = System.currentTimeMillis() + 3000;
                // Holds FIRE until phase 2 shows a shotPower of at least 2100, or for 3 s at most.
                while ((phone.getInt("gameState") != 2 || phone.getInt("shotPower") < 2100)
                        && System.currentTimeMillis() < charge) {
                    Thread.sleep(5);
                }
                phone.key("keyReleased", Phone.FIRE);
                // Only a charge that reached phase 2 counts as a throw; otherwise phase 1 tries
                // again.
                thrown = phone.getInt("gameState") == 2;
            } else if (phase == 3 && cheat == null) {
                // While the opponent throws, the code 3456: it wins the game at the player's
                // next aim.
                cheat = new Thread() {
                    public void run() {
                        try {
                            for (char digit : "3456".toCharArray()) {
                                phone.press(digit);
                            }
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                };
                cheat.start();
            }
            Thread.sleep(10);
        }
        // Within 1024, one unit, of an edge.
        assertTrue("a ball reached the edge (" + furthest + ")", furthest > -1024);
        // The code must be fully typed before it is typed again.
        cheat.join();
        // Typing the code again toggles its cheat back off for the tests that follow.
        for (char digit : "3456".toCharArray()) {
            phone.press(digit);
        }
        assertEquals("won", 1, phone.getInt("minigameResult"));
        assertEquals(text(704), leaveAndHear());
        closeLine();
    }

    /** Holds the key while on is true, releases it otherwise; returns on. */
    private static boolean hold(int key, boolean on, boolean held) throws Exception {
        // Sends an event only when the wanted state changes, so a held key is not pressed again.
        if (on != held) {
            phone.key(on ? "keyPressed" : "keyReleased", key);
        }
        return on;
    }

    @Test
    public void dTheSightsHeldOnThePixieCatchIt() throws Exception {
        goEast();
        // 40 px below the actor, facing up.
        standBy(4010, 0, 40, 0);
        phone.press(Phone.FIRE);
        // Steer the drifting aim mark back onto the ring, as drawSights places them, until the
        // ring is full: the catch sets the result, and script 407 says it (and clears it).
        boolean left = false, right = false, up = false, down = false;
        long end = System.currentTimeMillis() + 30000;
        while (phone.getInt("currentState") == 13 && System.currentTimeMillis() < end) {
            int gapX, gapY;
            synchronized (lock) {
                Object pixie = phone.get("target");
                if (pixie == null) {
                    break;
                }
                int[] aim = (int[]) Phone.value(phone.get("player"), "intData");
                // The pixie's position on screen: its position less the camera.
                int dx = Phone.intValue(pixie, "x") - phone.getInt("scrollOffsetX");
                int dy = Phone.intValue(pixie, "y") - phone.getInt("scrollOffsetY");
                int w = phone.getInt("ScreenSize.innerWidth"), h = phone.getInt("ScreenSize.innerHeight");
                // Within 33 px of a screen edge the ring is shifted inward by the shortfall: dx 20
                // shifts it 13 px right.
                gapX = aim[6] - Phone.intValue(pixie, "x") - (dx < 33 ? 33 - dx : dx > w - 33 ? w - 33 - dx : 0);
                gapY = aim[7] - Phone.intValue(pixie, "y") - (dy < 33 ? 33 - dy : dy > h - 33 ? h - 33 - dy : 0);
            }
            // A dead zone of 4 px each way keeps the keys from flickering on and off.
            left = hold(Phone.LEFT, gapX > 4, left);
            right = hold(Phone.RIGHT, gapX < -4, right);
            up = hold(Phone.UP, gapY > 4, up);
            down = hold(Phone.DOWN, gapY < -4, down);
            Thread.sleep(10);
        }
        // Releases any key still held, so none carries into the next test.
        hold(Phone.LEFT, false, left);
        hold(Phone.RIGHT, false, right);
        hold(Phone.UP, false, up);
        hold(Phone.DOWN, false, down);
        assertEquals(text(708), hear());
        closeLine();
    }

    @Test
    public void eThePushWinsOnlyTowardTheWall() throws Exception {
        // From the west the crate slides east to the wall: a win. From the east it slides west: a
        // loss. Either way it goes back to its place.
        int[] sides = {-40, 1, 712, 40, 3, 713};
        for (int i = 0; i < sides.length; i += 3) {
            standBy(4012, sides[i], 0, sides[i + 1]);
            phone.press(Phone.FIRE);
            assertEquals(text(sides[i + 2]), hear());
            closeLine();
            Object crate = phone.call("findEntityById", 4012);
            // 150, 250 is the crate's place.
            assertEquals(150, Phone.intValue(crate, "x"));
            assertEquals(250, Phone.intValue(crate, "y"));
        }
    }

    @Test
    public void fAFullChargeKnocksTheDummyDown() throws Exception {
        // FIRE held to the end of the charge (repeating, as a held key does), then only tapped:
        // its health is 30, and a shot takes its power (24 to 32 over the charge) off it.
        long[] holds = {4000, 100};
        int[] lines = {714, 715};
        for (int i = 0; i < holds.length; i++) {
            // 40 px above the dummy, facing down (2).
            standBy(4013, 0, -40, 2);
            phone.key("keyPressed", Phone.FIRE);
            // One repeat every 100 ms, as a held key sends them.
            for (long held = 0; held < holds[i]; held += 100) {
                Thread.sleep(100);
                phone.key("keyRepeated", Phone.FIRE);
            }
            phone.key("keyReleased", Phone.FIRE);
            assertEquals(text(lines[i]), hear());
            closeLine();
            // shortData[11] holds the dummy's health, back at 30 after each try.
            assertEquals(30, ((short[]) Phone.value(phone.call("findEntityById", 4013), "shortData"))[11]);
        }
    }
}

