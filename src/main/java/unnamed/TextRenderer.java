package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ea.hphbp.HPHBP_MIDlet;

// The static text and bitmap-font engine: the language/text table of init.lib entry 0, fonts cut
// from PNG glyph sheets, word wrapping of Labels into line tables, and anchored drawing.
//
// Text table (init.lib entry 0), big-endian: u16 languageCount, u16 textCount, then per language
// its locale code ("en") and its textCount texts (id 0 first). Each string is a u16 byte length
// followed by that many UTF-8 bytes. '%' in a text is the placeholder that Label.format fills.
//
// Font metrics (init.lib entries 3 and 6), big-endian: u16 firstChar, u16 charCount, u8 cellWidth,
// u8 cellHeight (also the line height), then charCount u8 advances. Glyph i (char firstChar + i)
// is the cell at column i % (sheetWidth / cellWidth), row i / (sheetWidth / cellWidth) of the PNG.
final class TextRenderer {
    // One font: a glyph sheet and its metrics.
    private static final class Face {
        Image sheet;
        int firstChar;
        int glyphCount;
        int cellWidth;
        int cellHeight;
        int columns;
        byte[] advances;
    }

    private static String locale;
    private static String[] codes;
    private static String[][] texts;
    private static int active;
    private static Face font;
    private static Graphics graphics;

    // The MIDlet holds nothing the engine needs; only the phone's locale is read here.
    static void init(HPHBP_MIDlet midlet) {
        // The property can be missing; an empty locale then matches no language.
        locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = "";
        }
        // Lower-cased to compare with the lower-cased language codes.
        locale = locale.toLowerCase();
    }

    // Reads the whole text table and returns the number of languages.
    static int loadTable(byte[] table) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
            int languages = in.readUnsignedShort();
            int count = in.readUnsignedShort();
            codes = new String[languages];
            // Every language's texts stay in memory together.
            texts = new String[languages][count];
            for (int lang = 0; lang < languages; lang++) {
                codes[lang] = in.readUTF().toLowerCase();
                for (int id = 0; id < count; id++) {
                    texts[lang][id] = in.readUTF();
                }
            }
            // Language 0 is active until validate or setActive changes it.
            active = 0;
            return languages;
        } catch (IOException e) {
            // Any read failure, a short table included, becomes an unchecked exception.
            throw new IllegalArgumentException("bad text table");
        }
    }

    // A valid saved language is made active and returned. Otherwise the player must choose: the
    // result is -1 - n, n being the language that matches the phone's locale (0 if none).
    static int validate(int language) {
        // Needs loadTable to have run first.
        if (language >= 0 && language < texts.length) {
            active = language;
            return language;
        }
        int guess = 0;
        for (int lang = 0; lang < codes.length; lang++) {
            // Prefix match: "en" matches "en-us". Empty codes are skipped because every locale
            // starts with "". The first match wins.
            if (codes[lang].length() > 0 && locale.startsWith(codes[lang])) {
                guess = lang;
                break;
            }
        }
        active = guess;
        // Example: a guess of 2 returns -3; the caller gets 2 back as -1 - result.
        return -1 - guess;
    }

    static void setActive(int language) {
        if (language >= 0 && language < texts.length) {
            active = language;
        }
    }

    // All banks are part of the table loaded at boot, so there is nothing left to load.
    static void loadBank(int bank) {
    }

    // Text id of the active language into label (a new Label when null).
    static Label loadText(int id, Label label) {
        return setText(active, id, label);
    }

    // Text id of the given language, whatever the active one is (the language menu shows each
    // language's own name and soft keys).
    static Label setText(int language, int id, Label label) {
        if (label == null) {
            label = new Label();
        }
        // A reused label keeps its array; only its length is reset.
        label.length = 0;
        if (language < 0 || language >= texts.length) {
            // An out-of-range language falls back to the active one.
            language = active;
        }
        String[] table = texts[language];
        // An unknown id gives an empty label.
        if (id >= 0 && id < table.length) {
            label.append(table[id]);
        }
        return label;
    }

    static Object createFont(Image sheet, byte[] metrics) {
        Face face = new Face();
        // Big-endian u16.
        face.firstChar = ((metrics[0] & 0xff) << 8) | (metrics[1] & 0xff);
        int count = ((metrics[2] & 0xff) << 8) | (metrics[3] & 0xff);
        face.cellWidth = metrics[4] & 0xff;
        face.cellHeight = metrics[5] & 0xff;
        face.advances = new byte[count];
        // metrics must hold 6 + count bytes.
        System.arraycopy(metrics, 6, face.advances, 0, count);
        setSheet(face, sheet);
        return face;
    }

    // A font with the selected font's metrics drawn from another sheet (a recoloured copy).
    static Object wrapImage(Image sheet) {
        if (font == null) {
            return null;
        }
        Face face = new Face();
        face.firstChar = font.firstChar;
        face.cellWidth = font.cellWidth;
        face.cellHeight = font.cellHeight;
        // The advances array is shared with the selected font.
        face.advances = font.advances;
        setSheet(face, sheet);
        return face;
    }

    private static void setSheet(Face face, Image sheet) {
        face.sheet = sheet;
        // At least one column, so drawChars never divides by zero.
        face.columns = Math.max(1, sheet.getWidth() / Math.max(1, face.cellWidth));
        int rows = sheet.getHeight() / Math.max(1, face.cellHeight);
        // Limited to the cells the sheet holds. Example: 96 advances on an 80 x 48 sheet of 8 x 8
        // cells give 10 x 6 = 60 glyphs drawn; the rest only advance.
        face.glyphCount = Math.min(face.advances.length, face.columns * rows);
    }

    static void setFont(Object handle) {
        font = (Face) handle;
    }

    static Object current() {
        return font;
    }

    static void setGraphics(Graphics target) {
        graphics = target;
    }

    static int getLineHeight() {
        // 0 when no font is selected.
        return font == null ? 0 : font.cellHeight;
    }

    static int textWidth(Label text) {
        return width(text.chars, 0, text.length);
    }

    // Breaks text into lines no wider than maxWidth, at spaces where possible and always at
    // breakChar. The table gets [0] = line count and then, for line k (from 1), its start at
    // [2k - 1] and its end (exclusive) at [2k]. A given table keeps only the lines that fit; a
    // null one is made to size.
    static short[] wrapText(Label text, short[] lines, int maxWidth, short breakChar) {
        if (lines == null) {
            // Counts the lines first, then sizes the table: 3 lines need 7 shorts.
            lines = new short[1 + 2 * wrap(text, maxWidth, (char) breakChar, null)];
        }
        lines[0] = (short) wrap(text, maxWidth, (char) breakChar, lines);
        return lines;
    }

    private static int wrap(Label text, int maxWidth, char breakChar, short[] lines) {
        char[] chars = text.chars;
        int n = text.length;
        int count = 0;
        int start = 0;
        while (start < n) {
            int pos = start;
            int lineWidth = 0;
            int space = -1;
            int end;
            int next;
            boolean soft = false;
            while (true) {
                if (pos == n) {
                    end = next = n;
                    break;
                }
                char ch = chars[pos];
                if (ch == breakChar) {
                    end = pos;
                    next = pos + 1;
                    break;
                }
                if (ch == ' ') {
                    space = pos;
                }
                int charWidth = advance(ch);
                // pos > start puts at least one char on every line, even one wider than maxWidth,
                // so the loop always advances.
                if (lineWidth + charWidth > maxWidth && pos > start) {
                    soft = true;
                    // A space at the very start would leave an empty line, so the word is split
                    // instead.
                    if (space > start) {
                        end = space;
                        next = space + 1;
                    } else {
                        // Splits mid-word; the char at pos starts the next line.
                        end = next = pos;
                    }
                    break;
                }
                lineWidth += charWidth;
                pos++;
            }
            // Trailing spaces are trimmed from the stored end only.
            while (end > start && chars[end - 1] == ' ') {
                end--;
            }
            if (lines != null) {
                // A full table stops the wrap and reports only the lines stored.
                if (2 + 2 * count >= lines.length) {
                    return count;
                }
                lines[1 + 2 * count] = (short) start;
                lines[2 + 2 * count] = (short) end;
            }
            count++;
            start = next;
            // Only a soft break skips the next line's leading spaces; after breakChar they are
            // kept.
            if (soft) {
                while (start < n && chars[start] == ' ') {
                    start++;
                }
            }
        }
        return count;
    }

    // Draws count lines of a wrap table from line first (1-based) on, one line height apart. The
    // horizontal part of anchor places each line, the vertical part the whole block.
    static void drawLines(Label text, short[] lines, int first, int count, int x, int y, int anchor) {
        if (first < 1) {
            // Lines before 1 are dropped from count: first -1, count 5 gives first 1, count 3.
            count -= 1 - first;
            first = 1;
        }
        // Never past the last line of the table.
        count = Math.min(count, lines[0] - first + 1);
        if (count <= 0 || font == null) {
            return;
        }
        int height = count * font.cellHeight;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        // Vertical bits are removed so drawChars sees only the horizontal placement.
        anchor &= Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT;
        for (int line = first; line < first + count; line++) {
            drawChars(text.chars, lines[2 * line - 1], lines[2 * line], x, y, anchor);
            y += font.cellHeight;
        }
    }

    // Draws the text as one line with a MIDP anchor (0 = TOP | LEFT).
    static void drawText(Label text, int x, int y, int anchor) {
        if (font == null) {
            return;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.cellHeight >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BASELINE is treated like BOTTOM: the cell has no separate baseline.
            y -= font.cellHeight;
        }
        drawChars(text.chars, 0, text.length, x, y, anchor);
    }

    private static void drawChars(char[] chars, int start, int end, int x, int y, int anchor) {
        if (graphics == null) {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            // Odd widths round left.
            x -= width(chars, start, end) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(chars, start, end);
        }
        Face face = font;
        for (int i = start; i < end; i++) {
            // Chars below firstChar or past glyphCount are not drawn but still advance x.
            int glyph = chars[i] - face.firstChar;
            if (glyph >= 0 && glyph < face.glyphCount) {
                graphics.drawRegion(face.sheet, (glyph % face.columns) * face.cellWidth,
                        (glyph / face.columns) * face.cellHeight, face.cellWidth, face.cellHeight,
                        0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += advance(chars[i]);
        }
    }

    private static int width(char[] chars, int start, int end) {
        int total = 0;
        for (int i = start; i < end; i++) {
            total += advance(chars[i]);
        }
        return total;
    }

    // Characters the font lacks take half a cell.
    private static int advance(char ch) {
        if (font == null) {
            return 0;
        }
        int glyph = ch - font.firstChar;
        // Bounded by the advances, not glyphCount, so a char can have a width and no glyph.
        if (glyph >= 0 && glyph < font.advances.length) {
            return font.advances[glyph] & 0xff;
        }
        return font.cellWidth >> 1;
    }
}
