"""The boot data: init.lib (texts, credits roll, sine table, two fonts, the splash sheets),
logo.png, wb.png, s0.lib and s1.lib (the sprite sheets) and sounds.lib. Placeholders: plain art,
texts from texts.txt and texts_de.txt, silent clips.

Sheet data (Sprite.load, little-endian): u16 N; N x s16 {x, y, w, h, offX, offY}; u8 A;
A x u16 start in frameIds; u16 L; L x u8 frameIds; kind 0x10 only: u8 C; (1 + n) x C x rgb.
Font metrics (TextRenderer, big-endian): u16 firstChar, u16 count, u8 cellW, u8 cellH, advances.
"""
import math
import os
import struct
import zlib

from libfile import lib, png, silent_wav

HERE = os.path.dirname(os.path.abspath(__file__))

# Sheet kind of each of the 81 sprites (GameScreen.spriteKinds): 0x20|n = 1 + n PNGs,
# 0x10|n = 1 PNG recoloured into n variants, 0 = data only.
KINDS = bytes([32, 32, 32, 17, 16, 17, 32, 32, 32, 17, 17, 0, 17, 17, 32, 16, 19, 32, 32, 32, 32, 16, 32,
               16, 17, 0, 17, 32, 32, 32, 32, 32, 32, 32, 32, 35, 0, 17, 32, 32, 16, 34, 17, 32, 32, 16, 17,
               16, 16, 32, 32, 32, 32, 0, 16, 32, 16, 17, 17, 32, 16, 16, 16, 32, 32, 17, 0, 32, 32, 32,
               16, 16, 32, 32, 16, 16, 16, 16, 16, 32, 32])
# The sprites of /s0.lib in entry order (GameScreen.spriteLoadGroups[0]); /s1.lib holds 79 and 80.
S0 = [0, 1, 2, 6, 18, 19, 20, 27, 28, 30, 31, 32, 33, 34, 35, 38, 39, 41, 11, 36, 43, 51, 63, 68, 69, 12,
      58, 5, 65, 16, 24, 42, 47, 23, 45, 57, 26, 10, 37, 3, 46, 9, 13, 60, 54, 40, 71, 56, 15, 48, 62, 4,
      61, 21, 70, 55, 64, 59, 44, 7, 17, 8, 14, 22, 72, 73, 52, 29, 74, 75, 76, 77, 78]
TILES = (74, 75, 76, 77, 78)

# A 5-pixel-wide font for ASCII 32..126, my own drawing: per glyph 7 rows (hex, bit 4 = left
# column) above the baseline, plus 2 descender rows where it has them.
FONT = """
00000000000000 04040404040004 0A0A0000000000 0A0A1F0A1F0A0A 040F140E051E04 18190204081303
0C12140815120D 04040000000000 02040808080402 08040202020408 0004150E150400 0004041F040400
000000000000060204 0000000E000000 00000000000606 01010204081010 0E11131519110E 040C040404040E
0E11010204081F 1F02040201110E 02060A121F0202 1F101E0101110E 0608101E11110E 1F010204080808
0E11110E11110E 0E11110F01020C 00060600060600 000606000606020400 02040810080402 00001F001F0000
08040201020408 0E110102040004 0E11010D15150E 0E11111F111111 1E11111E11111E 0E11101010110E
1C12111111121C 1F10101E10101F 1F10101E101010 0E11101711110F 1111111F111111 0E04040404040E
0702020202120C 11121418141211 1010101010101F 111B1515111111 11111915131111 0E11111111110E
1E11111E101010 0E11111115120D 1E11111E141211 0F10100E01011E 1F040404040404 1111111111110E
11111111110A04 1111111515150A 11110A040A1111 1111110A040404 1F01020408101F 0E08080808080E
10100804020101 0E02020202020E 040A1100000000 0000000000001F 08040000000000 00000E010F110F
1010161911111E 00000E1010110E 01010D1311110F 00000E111F100E 0609081C080808 00000F1111110F010E
10101619111111 04000C0404040E 02000602020202120C 10101214181412 0C04040404040E 00001A15151111
00001619111111 00000E1111110E 00001E1111111E1010 00000F1111110F0101 00001619101010 00000E100E011E
08081C08080906 0000111111130D 00001111110A04 0000111115150A 0000110A040A11 0000111111110F010E
00001F0204081F 02040408040402 04040404040404 08040402040408 00000815020000
""".split()
assert len(FONT) == 95


def glyph(code):
    """The glyph of a character as (rows of 5-bit ints, left column, width)."""
    rows = [int(FONT[code - 32][i:i + 2], 16) for i in range(0, len(FONT[code - 32]), 2)]
    rows += [0] * (9 - len(rows))
    cols = [c for c in range(5) if any(r & (16 >> c) for r in rows)]
    return rows, (cols[0] if cols else 0), (cols[-1] - cols[0] + 1 if cols else 0)


def advance(ch, scale):
    """How far the pen moves after ch: the glyph, its shadow and a gap; a space is 3 px."""
    width = glyph(ord(ch))[2]
    return (width * scale if width else 2 * scale) + scale + 1


def text_width(text, scale):
    return sum(advance(ch, scale) for ch in text)


def draw_text(canvas, text, x, y, scale, ink, shadow):
    """Draws text into canvas (rows of palette indices) with its pen's top-left at (x, y): the
    shadow (scale px down and right) first, then the ink."""
    for ch in text:
        rows, left, _ = glyph(ord(ch))
        for d, index in ((scale, shadow), (0, ink)):
            for r, bits in enumerate(rows):
                for c in range(5):
                    if bits & (16 >> c):
                        for sy in range(scale):
                            for sx in range(scale):
                                canvas[y + r * scale + sy + d][x + (c - left) * scale + sx + d] = index
        x += advance(ch, scale)


def font(scale, ink, highlight):
    """A font's (metrics, PNG sheet, replacement palette): 16 glyph cells a row, a drop shadow.
    The replacement is the highlight palette plus its PLTE CRC, patched in at byte 41."""
    cw, ch = 6 * scale, 11 * scale
    canvas = [[0] * (16 * cw) for _ in range(6 * ch)]
    advances = bytearray()
    for i in range(95):
        draw_text(canvas, chr(32 + i), (i % 16) * cw, (i // 16) * ch + scale, scale, 1, 2)
        advances.append(advance(chr(32 + i), scale))
    metrics = struct.pack(">HHBB", 32, 95, cw, ch) + bytes(advances)
    shade = (32, 32, 32)
    sheet = png(16 * cw, 6 * ch, [(0, 0, 0), ink, shade], canvas, 0)
    plte = bytes((0, 0, 0) + highlight + shade)
    return metrics, sheet, plte + struct.pack(">I", zlib.crc32(b"PLTE" + plte) & 0xFFFFFFFF)


def texts():
    """init.lib entry 0: u16 languages, u16 count, then per language its code and count strings.
    English is texts.txt, German texts_de.txt; each language holds every id that English has."""
    tables = [(code, read_texts(name)) for code, name in (("en", "texts.txt"), ("de", "texts_de.txt"))]
    assert all(set(table) == set(tables[0][1]) for _, table in tables)
    count = max(tables[0][1]) + 1
    out = struct.pack(">HH", len(tables), count)
    for code, table in tables:
        out += utf(code) + b"".join(utf(table.get(i, "")) for i in range(count))
    return out


def read_texts(name):
    """A language's texts file as {id: text}."""
    table = {}
    with open(os.path.join(HERE, name), encoding="ascii") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#"):
                key, _, text = line.partition(" ")
                assert int(key) not in table and all(" " <= c <= "~" for c in text), line
                table[int(key)] = text
    return table


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def credits_roll():
    """init.lib entry 1: no unlock keys, 1 px a tick, lines of (font slot, text id or inline text)."""
    lines = [(4, 225), (255, 24), (2, "HPHBP"), (0, "A game for phones"), (255, 16),
             (0, "Placeholder art, sound and texts"), (255, 16), (2, "Thanks for playing")]
    out = bytearray(struct.pack(">BBH", 0, 1, len(lines)))
    for slot, value in lines:
        if isinstance(value, str):
            out += struct.pack(">Bh", slot, -1) + utf(value)
        else:
            out += struct.pack(">Bh", slot, value)
    return bytes(out)


def sines():
    """init.lib entry 2: sin 0..90 degrees as little-endian ints, 65536 = 1 (sinDeg's scale)."""
    return b"".join(struct.pack("<i", round(math.sin(math.radians(d)) * 65536)) for d in range(91))


def colour(n):
    """A plain colour for sheet n (and its darker border)."""
    c = ((200, 80, 80), (80, 170, 80), (80, 110, 210), (200, 170, 60), (160, 90, 190), (60, 170, 170),
         (210, 130, 60), (150, 150, 150))[n % 8]
    return c, tuple(v // 2 for v in c)


def frames_of(s):
    """Sprite s's frames as (w, h, hot-spot x, hot-spot y, look): every frame index GameScreen and
    Actor draw from it. Look: 'box' the sheet's colour, 'tile' a colour per frame, 'fill' plain
    dark, 'title' the game's name, 'up'/'down' arrows, None blank."""
    box = [(24, 40, 12, 40, "box")]
    if s == 0:
        return box * 128                      # drawCurvedLines uses frame 123
    if s == 2:                                # the interface sheet
        f = [(16, 16, 8, 8, "box")] * 38
        f[6], f[8] = (14, 7, 7, 0, "up"), (14, 7, 7, 7, "down")
        f[10] = (240, 2, 120, 1, "box")       # separator line
        f[11:37] = [(48, 64, 24, 64, "box")] * 26   # portraits (toSpriteIndex)
        f[17], f[22] = (8, 8, 4, 4, "box"), (8, 8, 0, 0, "box")
        f[25], f[37] = (16, 24, 8, 12, "box"), (12, 12, 0, 12, "box")
        return f
    if s in (14, 43):
        return [(16, 16, 8, 8, "box")] * (2 if s == 14 else 10)
    if s == 35:
        return [(16, 24, 8, 12, "box")]
    if s == 54:
        return [(64, 64, 32, 32, None)] * 16  # lights
    if s in TILES:
        return [(40, 40, 0, 0, "tile")] * 64
    if s == 79:                               # menu background: the title; an overlay a language
        return [(240, 100, 0, 0, "title")] + [(240, 20, 0, -100, None)] * 2
    if s == 80:
        return [(240, 320, 0, 0, "fill")]     # loading picture
    return box * 16


def layout(frames):
    """Shelf-packs the frames into a sheet 256 px wide: their positions and the sheet's size."""
    x = y = shelf = width = 0
    places = []
    for w, h, _, _, _ in frames:
        if x + w > 256:
            x, y, shelf = 0, y + shelf, 0
        places.append((x, y))
        x, shelf, width = x + w, max(shelf, h), max(width, x + w)
    return places, width, y + shelf


def sheet(s):
    """Sprite s's data entry and the image entries its kind needs."""
    kind = KINDS[s]
    frames = frames_of(s)
    places, width, height = layout(frames)
    data = bytearray(struct.pack("<H", len(frames)))
    for (w, h, hx, hy, _), (x, y) in zip(frames, places):
        data += struct.pack("<6h", x, y, w, h, -hx, -hy)
    anims = max(32, len(frames)) if s not in (79, 80) else len(frames)
    data += struct.pack("<B", anims) + b"".join(struct.pack("<H", a) for a in range(anims))
    data += struct.pack("<H", anims) + bytes(a % len(frames) for a in range(anims))
    images = []
    if kind & 0x10:
        data += bytes([1]) + b"".join(bytes(colour(s + k)[0]) for k in range(1 + (kind & 15)))
        images.append(picture(frames, places, width, height, s))
    elif kind & 0x20:
        images += [picture(frames, places, width, height, s + k) for k in range(1 + (kind & 15))]
    return [bytes(data)] + images


def picture(frames, places, width, height, n):
    """The sheet image: each frame drawn in its look, the rest see-through."""
    rows = [[0] * width for _ in range(height)]
    for f, ((w, h, _, _, look), (x, y)) in enumerate(zip(frames, places)):
        k = 2 * (f % 8) if look == "tile" else 0
        for j in range(h):
            for i in range(w):
                if look in ("box", "tile"):
                    v = k + (2 if i in (0, w - 1) or j in (0, h - 1) else 1)
                elif look == "fill":
                    v = 2
                elif look in ("up", "down"):
                    r = j if look == "up" else h - 1 - j
                    v = 1 if abs(i * 2 + 1 - w) <= r * 2 + 1 else 0
                else:
                    v = 0
                rows[y + j][x + i] = v
        if look == "title":
            k = 2 * ((3 - n) % 8)           # gold on a dark shadow
            draw_text(rows, "HPHBP", x + (w - text_width("HPHBP", 4)) // 2, y + 30, 4, k + 1, k + 2)
    return png(width, height, [(0, 0, 0)] + [c for k in range(8) for c in colour(n + k)], rows, 0)


def splash(word, background):
    """A 200x80 picture with a word in the font at three times its size, and its sheet data
    (one frame, the hot spot in the middle)."""
    w, h = 200, 80
    rows = [[1] * w for _ in range(h)]
    draw_text(rows, word, (w - text_width(word, 3)) // 2, (h - 21) // 2, 3, 2, 0)
    image = png(w, h, [(0, 0, 0), background, (255, 255, 255)], rows)
    return image, struct.pack("<H6hBH", 1, 0, 0, w, h, -w // 2, -h // 2, 0, 0)


def files():
    logo, logo_data = splash("unnamed", (40, 40, 90))
    title, title_data = splash("HPHBP", (90, 30, 30))
    body = font(1, (255, 255, 255), (255, 220, 60))
    heading = font(2, (250, 210, 110), (255, 255, 255))
    s0 = []
    for s in S0:
        s0 += sheet(s)   # 11 and 36 (data only) draw from 41's images 1 and 2: same layout
    return {
        "init.lib": lib([texts(), credits_roll(), sines()] + list(body) + list(heading) + [logo_data, title_data]),
        "logo.png": logo,
        "wb.png": title,
        "s0.lib": lib(s0),
        "s1.lib": lib(sheet(79) + sheet(80)),
        "sounds.lib": lib([silent_wav(60) for _ in range(21)]),
    }
