package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image bank: a sheet of frames (source rectangles with hot spots) cut from one or more images
// (colour variants of the same picture), plus the sheet's animation table. GameScreen keeps 81 of
// them in sprites[]. They draw onto the bound Graphics, or in renderModes 3 and 4 into an int[]
// pixel target (the tile and light layers).
//
// Sheet data (init.lib entries 9-10, the first .lib entry of a sheet), little-endian:
//   u16 N; N x {s16 x, y, w, h, offX, offY}: source rectangle, and where its top-left lies from
//   the hot spot; u8 A; A x u16: where animation a starts in frameIds; u16 L; L x u8: frameIds;
//   for kind 0x10 only: u8 C; (1 + variants) x C x {u8 r, g, b}: palette 0 is the colours of the
//   image, palette k what variant k turns them into.
// Missing trailing parts count as zero. N = 0 makes frame 0 the whole image, hot spot top-left.
// The image entries follow the data entry: kind 0x20 has 1 + variants PNG entries, kind 0x10 one
// PNG (its variants are recoloured from it), kind 0 none.
final class Sprite {
    /** Bumped once by GameScreen.run when the game loop starts. */
    static int loopStarts;

    /** 0: draw on the bound Graphics; 3: into the int[] target; 4: add light into it. */
    static int renderMode;

    /** The MIDP transform of each transform index (bit 0 mirrors x, bit 1 y, bit 2 turns 90). */
    static final int[] midpTransforms = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT90,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90
    };

    // The same transforms as matrices: x' = XX*x + XY*y, y' = YX*x + YY*y around the hot spot.
    private static final int[] XX = {1, -1, 1, -1, 0, 0, 0, 0};
    /**
     * Indexes 4..7 swap the axes: x' depends on y, so a w x h frame covers an h x w box.
     */
    private static final int[] XY = {0, 0, 0, 0, -1, 1, 1, -1};
    private static final int[] YX = {0, 0, 0, 0, 1, -1, 1, -1};
    private static final int[] YY = {1, 1, -1, -1, 0, 0, 0, 0};

    /** Left, top, right and bottom (exclusive) of the last frame measured or drawn. */
    static final int[] bounds = new int[4];

    /**
     * The drawing state is static and shared by every sprite, so draws must not interleave.
     */
    private static Graphics graphics;
    private static int[] target;
    private static int targetScan;
    private static int clipX;
    private static int clipY;
    private static int clipRight;
    private static int clipBottom;
    private static int[] colorMap;
    private static int colorAlpha;
    /**
     * Scratch pixels for paintPixels; grown to the largest frame drawn and never shrunk.
     */
    private static int[] pixels = new int[0];

    // The frame being drawn, filled by locate: source rectangle and hot-spot offset.
    private static int srcX;
    private static int srcY;
    private static int srcW;
    private static int srcH;
    private static int offX;
    private static int offY;

    /** Kind (0x10 recoloured, 0x20 one PNG each) and variant count in bits 0-3; 0x40 needed, 0x80 loaded. */
    int flags;
    /**
     * One Image per colour variant; current picks the one drawn.
     */
    Image[] images;
    /** frames[a] is where animation a starts in frameIds; one more entry ends the last animation. */
    short[] frames;
    byte[] frameIds;
    /**
     * Six shorts per frame: x, y, w, h, offX, offY.
     */
    private short[] rects;
    /**
     * (1 + variants) blocks of the same colour count; block 0 holds the colours found in the
     * image.
     */
    private int[] palettes;
    private int current;

    Sprite(byte kind) {
        // Only the kind and the variant count are set; the loaded bit starts clear.
        flags = kind & 0xff;
    }

    /** Takes the sheet data (frame rectangles, animations, palettes); images come separately. */
    void load(byte[] data) {
        int n = u16(data, 0);
        int pos = 2;
        // Read unsigned, then cast to short, so negative offsets come back signed.
        rects = new short[n * 6];
        for (int i = 0; i < rects.length; i++, pos += 2) {
            rects[i] = (short) u16(data, pos);
        }
        int anims = u8(data, pos++);
        // One extra slot: frames[anims] holds the frameIds length and ends the last animation.
        // Example: starts 0 and 3 with L = 5 give frames {0, 3, 5}.
        frames = new short[anims + 1];
        for (int a = 0; a < anims; a++, pos += 2) {
            frames[a] = (short) u16(data, pos);
        }
        int length = u16(data, pos);
        pos += 2;
        frames[anims] = (short) length;
        frameIds = new byte[length];
        for (int i = 0; i < length; i++) {
            frameIds[i] = (byte) u8(data, pos++);
        }
        palettes = null;
        if ((flags & 0x10) != 0) {
            int colours = u8(data, pos++);
            if (colours > 0) {
                // Example: 2 variants and 4 colours take 12 entries, 36 bytes.
                palettes = new int[(1 + (flags & 15)) * colours];
                for (int i = 0; i < palettes.length; i++, pos += 3) {
                    palettes[i] = u8(data, pos) << 16 | u8(data, pos + 1) << 8 | u8(data, pos + 2);
                }
            }
        }
        // Selects image 0 again after every load.
        current = 0;
    }

    /**
     * Loads the sheet from the open .lib, positioned at its data entry: the data entry, then
     * the image entries its kind has. Marks the sheet loaded.
     */
    void load(GameScreen game, int entry) {
        // A null read counts as empty data, leaving only frame 0, the whole image.
        byte[] data = GameScreen.readBytes(GameScreen.getEntrySize(entry), null, 0);
        load(data != null ? data : new byte[0]);
        // Kind 0x20 is tested first, so it wins when both bits are set.
        if ((flags & 0x20) != 0) {
            images = new Image[1 + (flags & 15)];
            for (int k = 0; k < images.length; k++) {
                // Image entries follow the data entry in order, one per variant.
                images[k] = readImage(entry + 1 + k);
            }
        } else if ((flags & 0x10) != 0) {
            Image base = readImage(entry + 1);
            // setImage recolours from the palettes just loaded, so it must come after load(data).
            setImage(base);
        }
        // Set even when some images are missing.
        flags |= 0x80;
    }

    /** Loads the image from a PNG resource, keeping the frames; a missing file leaves none. */
    void loadImage(String path) {
        try {
            // Variants are rebuilt from the palettes already loaded.
            setImage(Image.createImage(path));
        } catch (IOException e) {
            // Only an IOException is caught here; frames stay as they were.
            images = null;
        }
    }

    /** Drops images and frames and clears the loaded bit. */
    void unload() {
        images = null;
        rects = null;
        frames = null;
        frameIds = null;
        palettes = null;
        current = 0;
        // Kind and variant bits remain, so the sheet can be loaded again.
        flags &= ~0x80;
    }

    Image getImage(int index) {
        // Null when there are no images or index is past the end.
        return images != null && index < images.length ? images[index] : null;
    }

    /** Selects the image (colour variant) that later draws use. */
    void setVariant(int image) {
        // An out-of-range image falls back to image 0 when drawing.
        current = image;
    }

    /** Puts the hot spot of every frame at (x, y) from the frame's top-left. */
    void setOffset(int x, int y) {
        if (rects != null) {
            for (int i = 0; i < rects.length; i += 6) {
                // Stored negated, as the top-left relative to the hot spot: a hot spot at (8, 4)
                // stores (-8, -4).
                rects[i + 4] = (short) -x;
                rects[i + 5] = (short) -y;
            }
        }
    }

    static void bindGraphics(Graphics g) {
        graphics = g;
    }

    /** The int[] pixel target of renderModes 3 and 4, scan pixels a row. */
    static void setTarget(int[] argb, int scan) {
        target = argb;
        // Pixel (x, y) is argb[y * scan + x].
        targetScan = scan;
    }

    /** Clip inside the int[] target. */
    static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        // Right and bottom are exclusive.
        clipRight = x + w;
        clipBottom = y + h;
    }

    /**
     * Light for renderMode 4: map[i] is the light (R << 18 | G << 9 | B, 9 bits a channel) of
     * strength i (0..255); a pixel's strength is its green times its alpha, scaled by alpha/255.
     */
    static void setColorMap(int[] map, int alpha) {
        colorMap = map;
        colorAlpha = alpha;
    }

    /** Fills bounds with the box the frame covers drawn at (x, y); an unknown frame gives an empty box. */
    void measureFrame(int frame, int x, int y, int transform) {
        // Only transform bits 0-2 are used, here and in drawFrame.
        measure(frame, x, y, transform & 7);
    }

    /** Draws the frame with its hot spot at (x, y); transform bits 0-2 index midpTransforms. */
    void drawFrame(int frame, int x, int y, int transform) {
        if (measure(frame, x, y, transform & 7)) {
            // paint draws into the box that measure has just left in bounds.
            paint(transform & 7);
        }
    }

    /**
     * Draws the frame's box placed by anchor, hot spot ignored: 1 centres it on x, 2 puts its
     * right edge at x, 32 its bottom at y; otherwise its top-left is at (x, y).
     */
    void drawFrameAnchored(int frame, int x, int y, int transform, int anchor) {
        // Measured at the origin only for the box size; the hot spot plays no part.
        if (!measure(frame, 0, 0, transform & 7)) {
            return;
        }
        int w = bounds[2] - bounds[0];
        int h = bounds[3] - bounds[1];
        if ((anchor & 1) != 0) {
            // Odd widths round left: a width of 7 centred on 20 starts at 17.
            x -= w >> 1;
        } else if ((anchor & 2) != 0) {
            x -= w;
        }
        if ((anchor & 32) != 0) {
            y -= h;
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = x + w;
        bounds[3] = y + h;
        paint(transform & 7);
    }

    private boolean measure(int frame, int x, int y, int t) {
        if (!locate(frame)) {
            // An empty box at (x, y), so bounds never keep an earlier frame's box.
            bounds[0] = bounds[2] = x;
            bounds[1] = bounds[3] = y;
            return false;
        }
        // Example: mirror-x (t = 1), srcW 10, offX -3: left = 3 - 10 = -7, so the box runs from x
        // - 7 to x + 3, the unmirrored x - 3 to x + 7 flipped about the hot spot.
        int left = XX[t] != 0 ? (XX[t] > 0 ? offX : -offX - srcW) : (XY[t] > 0 ? offY : -offY - srcH);
        int top = YX[t] != 0 ? (YX[t] > 0 ? offX : -offX - srcW) : (YY[t] > 0 ? offY : -offY - srcH);
        bounds[0] = x + left;
        bounds[1] = y + top;
        // The turned transforms swap width and height.
        bounds[2] = bounds[0] + (XX[t] != 0 ? srcW : srcH);
        bounds[3] = bounds[1] + (YX[t] != 0 ? srcW : srcH);
        return true;
    }

    // Fills src* and off* for the frame; false when the sheet has no such frame.
    private boolean locate(int frame) {
        if (rects != null && rects.length > 0) {
            // Frame indexes count rectangles of 6 shorts each.
            if (frame < 0 || frame * 6 >= rects.length) {
                return false;
            }
            int i = frame * 6;
            srcX = rects[i];
            srcY = rects[i + 1];
            srcW = rects[i + 2];
            srcH = rects[i + 3];
            offX = rects[i + 4];
            offY = rects[i + 5];
            return true;
        }
        Image image = image();
        // A sheet without rectangles has only frame 0: the whole current image.
        if (frame != 0 || image == null) {
            return false;
        }
        srcX = srcY = offX = offY = 0;
        srcW = image.getWidth();
        srcH = image.getHeight();
        return true;
    }

    private Image image() {
        if (images == null || images.length == 0) {
            return null;
        }
        return images[current >= 0 && current < images.length ? current : 0];
    }

    // Draws the located frame into the box left in bounds. A frame reaching outside its image is
    // skipped.
    private void paint(int t) {
        Image image = image();
        // A source rectangle outside the image is skipped here rather than passed to drawRegion,
        // which throws for it.
        if (image == null || srcW <= 0 || srcH <= 0 || srcX < 0 || srcY < 0
                || srcX + srcW > image.getWidth() || srcY + srcH > image.getHeight()) {
            return;
        }
        // Other modes draw through the bound Graphics, and only when one is bound.
        if (renderMode == 3 || renderMode == 4) {
            paintPixels(image, t);
        } else if (graphics != null) {
            graphics.drawRegion(image, srcX, srcY, srcW, srcH, midpTransforms[t], bounds[0], bounds[1],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void paintPixels(Image image, int t) {
        // Mode 4 also needs setColorMap to have been called.
        if (target == null || (renderMode == 4 && colorMap == null)) {
            return;
        }
        int w = srcW;
        int h = srcH;
        if (pixels.length < w * h) {
            pixels = new int[w * h];
        }
        // Scan length w: the frame's pixels are packed row after row in the buffer.
        image.getRGB(pixels, 0, w, srcX, srcY, w, h);
        int a = XX[t], b = XY[t], c = YX[t], d = YY[t];
        // Source pixel (u, v) lands at (baseX + a*u + b*v, baseY + c*u + d*v).
        int baseX = bounds[0] + (a < 0 ? w - 1 : 0) + (b < 0 ? h - 1 : 0);
        int baseY = bounds[1] + (c < 0 ? w - 1 : 0) + (d < 0 ? h - 1 : 0);
        for (int v = 0; v < h; v++) {
            for (int u = 0; u < w; u++) {
                int pixel = pixels[v * w + u];
                int alpha = pixel >>> 24;
                if (alpha == 0) {
                    continue;
                }
                int x = baseX + a * u + b * v;
                int y = baseY + c * u + d * v;
                // Tested pixel by pixel against setClip; the clip must lie inside the target.
                if (x < clipX || y < clipY || x >= clipRight || y >= clipBottom) {
                    continue;
                }
                int i = y * targetScan + x;
                if (renderMode == 4) {
                    addLight(i, (pixel >> 8 & 0xff) * alpha / 255);
                } else if (alpha == 255) {
                    // The target stores RGB only; alpha is dropped.
                    target[i] = pixel & 0xffffff;
                } else {
                    // weight 0..256, so that 255 copies and 128 halves
                    int weight = alpha + (alpha >> 7);
                    int dest = target[i];
                    // Red and blue blend in one multiply: the weights sum to 256, so blue stays
                    // below bit 16 and red reaches bit 31 at most, which >>> reads back unsigned.
                    int rb = ((pixel & 0xff00ff) * weight + (dest & 0xff00ff) * (256 - weight)) >>> 8;
                    int g = ((pixel & 0xff00) * weight + (dest & 0xff00) * (256 - weight)) >>> 8;
                    target[i] = rb & 0xff00ff | g & 0xff00;
                }
            }
        }
    }

    // Adds the colour map's light of the given strength to the target pixel, each 9-bit channel
    // saturating at 511.
    private static void addLight(int i, int strength) {
        // Example: strength 200 with colorAlpha 128 gives level 100.
        int level = strength * colorAlpha / 255;
        // Capped at 255, since colorAlpha above 255 can push the level past the map.
        int light = colorMap[level > 255 ? 255 : level];
        int dest = target[i];
        // In mode 4 the target holds 9-bit channels, not ARGB.
        int r = Math.min((dest >> 18 & 511) + (light >> 18 & 511), 511);
        int g = Math.min((dest >> 9 & 511) + (light >> 9 & 511), 511);
        int b = Math.min((dest & 511) + (light & 511), 511);
        target[i] = r << 18 | g << 9 | b;
    }

    private void setImage(Image base) {
        // Without palettes there is only one image, whatever the flags say.
        int variants = palettes != null ? 1 + (flags & 15) : 1;
        images = new Image[variants];
        images[0] = base;
        if (variants == 1 || base == null) {
            return;
        }
        int w = base.getWidth();
        int h = base.getHeight();
        int[] src = new int[w * h];
        int[] out = new int[w * h];
        base.getRGB(src, 0, w, 0, 0, w, h);
        // Colours per palette block.
        int colours = palettes.length / variants;
        for (int k = 1; k < variants; k++) {
            for (int i = 0; i < src.length; i++) {
                int rgb = src[i] & 0xffffff;
                int c = 0;
                // Linear search of palette 0; the first match wins.
                while (c < colours && palettes[c] != rgb) {
                    c++;
                }
                // Keeps the source alpha; colours not found in palette 0 are copied unchanged.
                out[i] = c < colours ? src[i] & 0xff000000 | palettes[k * colours + c] : src[i];
            }
            images[k] = Image.createRGBImage(out, w, h, true);
        }
    }

    // The next image entry of the open .lib as an Image; an empty entry gives none.
    private static Image readImage(int entry) {
        int size = GameScreen.getEntrySize(entry);
        // An empty entry gives no image.
        if (size <= 0) {
            return null;
        }
        byte[] png = GameScreen.readBytes(size, null, 0);
        return Image.createImage(png, 0, size);
    }

    private static int u8(byte[] data, int pos) {
        // Reading past the end gives 0, so missing trailing parts read as zero.
        return pos < data.length ? data[pos] & 0xff : 0;
    }

    private static int u16(byte[] data, int pos) {
        // Little-endian, unlike the text and font data.
        return u8(data, pos) | u8(data, pos + 1) << 8;
    }
}
