package unnamed;

// A growable char buffer holding one text: filled by TextRenderer.loadText, extended with the
// append methods, then wrapped and drawn by TextRenderer.
final class Label {
    // TextRenderer reads and refills these directly.
    char[] chars;
    /**
     * Only chars[0..length) is text; anything after it is left over from earlier contents.
     */
    int length;

    Label() {
        // length starts at 0; ensure grows the array as text is added.
        chars = new char[32];
    }

    Label(String text) {
        // At least 16 chars of room, even for a short or empty text.
        chars = new char[Math.max(text.length(), 16)];
        append(text);
    }

    Label append(String text) {
        int n = text.length();
        ensure(length + n);
        text.getChars(0, n, chars, length);
        length += n;
        return this;
    }

    Label appendText(Label text) {
        ensure(length + text.length);
        System.arraycopy(text.chars, 0, chars, length, text.length);
        length += text.length;
        return this;
    }

    Label appendInt(int value) {
        return append(String.valueOf(value));
    }

    // Puts value in place of the first '%' (the placeholder of the text table); a text without
    // one is left as it is.
    Label format(String value) {
        int at = 0;
        while (at < length && chars[at] != '%') {
            at++;
        }
        if (at == length) {
            return this;
        }
        int n = value.length();
        // An empty value needs one char less and never grows the array; the tail simply shifts
        // left.
        ensure(length - 1 + n);
        // The tail after '%' moves before value is written over it. Example: "a%b" with "12": "b"
        // moves from 2 to 3, giving "a12b", length 4.
        System.arraycopy(chars, at + 1, chars, at + n, length - at - 1);
        value.getChars(0, n, chars, at);
        length += n - 1;
        return this;
    }

    private void ensure(int size) {
        if (size > chars.length) {
            // At least doubles, so a run of appends copies the array only a few times.
            char[] grown = new char[Math.max(size, chars.length * 2)];
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }
}
