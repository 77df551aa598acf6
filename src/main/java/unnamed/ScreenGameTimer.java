package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

// A credits-style roll: text lines, centred, scroll up from below the screen until the last one
// has left the top or a key is pressed. Its data (init.lib entry 1, big-endian):
//   u8  K, then K x s16: raw key codes to type in the main menu to list the roll (K = 0: listed)
//   u8  pixels scrolled per tick (0 counts as 1)
//   u16 N, then N line records:
//       u8 slot: 0..4 = font from setFonts (0,1,3 body, 2 highlighted body, 4 title); 255 = gap
//       s16 value: slot 0..4: text id (>= 0) for TextRenderer.loadText, or -1 followed by the
//           line itself as readUTF text (u16 byte length + UTF-8); slot 255: gap height in pixels
final class ScreenGameTimer extends GameTimer {
    /**
     * A slot read with readByte comes back as -1 for 255, so every check masks it with 0xff first.
     */
    private static final int GAP = 255;

    private final int width;
    private final int height;
    private Object[] fonts;

    private short[] unlockKeys = new short[0];
    private int unlockPos;
    private int speed = 1;

    private byte[] lineSlots = new byte[0];
    private short[] lineValues;
    private Label[] labels;
    private int[] lineHeights;
    private int totalHeight;

    private int scrollY;
    private boolean running;

    ScreenGameTimer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void loadData(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short[] keys = new short[in.readUnsignedByte()];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = in.readShort();
            }
            int step = Math.max(in.readUnsignedByte(), 1);
            int count = in.readUnsignedShort();
            byte[] slots = new byte[count];
            short[] values = new short[count];
            Label[] texts = new Label[count];
            for (int i = 0; i < count; i++) {
                slots[i] = in.readByte();
                values[i] = in.readShort();
                if ((slots[i] & 0xff) != GAP) {
                    // Lines with a text id get an empty Label here; reset fills it from the text
                    // table.
                    texts[i] = new Label(values[i] < 0 ? in.readUTF() : "");
                }
            }
            // Fields are set only once every record has been read, so a failed parse changes none
            // of them.
            unlockKeys = keys;
            speed = step;
            lineSlots = slots;
            lineValues = values;
            labels = texts;
            lineHeights = new int[count];
        } catch (Exception e) {
            // Missing or short data leaves the roll empty, so menu item 225 stays hidden.
        }
        // Any load rewinds the unlock sequence and stops a running roll.
        unlockPos = 0;
        running = false;
    }

    void setFonts(Object[] fonts) {
        this.fonts = fonts;
    }

    boolean isEnabled() {
        // K = 0 counts as already typed; a roll with no lines is never enabled.
        return lineSlots.length > 0 && unlockPos >= unlockKeys.length;
    }

    void reset() {
        totalHeight = 0;
        for (int i = 0; i < lineSlots.length; i++) {
            int slot = lineSlots[i] & 0xff;
            if (slot == GAP) {
                // A gap's value is its height in pixels.
                lineHeights[i] = lineValues[i];
            } else {
                if (lineValues[i] >= 0) {
                    labels[i] = TextRenderer.loadText(lineValues[i], labels[i]);
                }
                // Needs setFonts first; a text line is as tall as its font's cell.
                TextRenderer.setFont(fonts[slot]);
                lineHeights[i] = TextRenderer.getLineHeight();
            }
            // Example: three 12-pixel lines and a 20-pixel gap give 56; with height 200 the roll
            // ends after 256 pixels of scrolling.
            totalHeight += lineHeights[i];
        }
        // The first line starts just below the bottom edge.
        scrollY = height;
        running = lineSlots.length > 0;
    }

    boolean hasNext() {
        return running;
    }

    void next() {
        scrollY -= speed;
        // Ends once the bottom of the last line has reached the top edge.
        if (scrollY + totalHeight <= 0) {
            running = false;
        }
    }

    void draw(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int y = scrollY;
        // Stops at the first line starting below the screen; lines wholly above are not drawn but
        // still move y down.
        for (int i = 0; i < lineSlots.length && y < height; i++) {
            int slot = lineSlots[i] & 0xff;
            if (slot != GAP && y + lineHeights[i] > 0) {
                TextRenderer.setFont(fonts[slot]);
                TextRenderer.drawText(labels[i], width >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += lineHeights[i];
        }
    }

    void handleKey(int rawKeyCode) {
        if (running) {
            // Any key skips the rest of the roll; state 22 then returns to the menu.
            running = false;
        } else if (unlockPos < unlockKeys.length) {
            // A wrong key restarts the sequence, counting itself if it is the first key.
            if (unlockKeys[unlockPos] == rawKeyCode) {
                unlockPos++;
            } else {
                // Example: keys {5, 5, 7}, typed 5, 5, 5: the third 5 does not match 7 but matches
                // the first key, so the count goes back to 1.
                unlockPos = unlockKeys[0] == rawKeyCode ? 1 : 0;
            }
        }
    }
}
