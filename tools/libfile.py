"""Writers for the game's data files: the .lib container, indexed PNG images and silent WAV clips.

.lib container (read by GameScreen.openResource): u8 entry count, u8 size width (always 2 here),
the entry sizes as little-endian u16, then the entries back to back.
"""
import struct
import zlib


def lib(entries):
    """The bytes of a .lib file holding the given entries (bytes objects)."""
    if len(entries) > 255:
        raise ValueError("a .lib holds at most 255 entries")
    out = bytearray([len(entries), 2])
    for e in entries:
        if len(e) > 0xFFFF:
            raise ValueError("an entry holds at most 65535 bytes")
        out += struct.pack("<H", len(e))
    for e in entries:
        out += e
    return bytes(out)


def _chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(width, height, palette, rows, transparent=None):
    """An indexed (colour type 3, 8-bit) PNG. palette: list of (r, g, b); rows: height lists of
    palette indices. PLTE follows IHDR directly, so the palette starts at byte 41 of the file.
    transparent: a palette index drawn see-through, or None."""
    raw = b"".join(b"\0" + bytes(r) for r in rows)
    out = b"\x89PNG\r\n\x1a\n" + _chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    out += _chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    if transparent is not None:
        out += _chunk(b"tRNS", bytes(255 if i != transparent else 0 for i in range(len(palette))))
    return out + _chunk(b"IDAT", zlib.compress(raw, 9)) + _chunk(b"IEND", b"")


def blank_png(width, height, colour=(0, 0, 0), transparent=False):
    """A placeholder image of one colour."""
    return png(width, height, [colour], [[0] * width for _ in range(height)], 0 if transparent else None)


def silent_wav(millis=100, rate=8000):
    """A short silent 8-bit mono PCM WAV clip."""
    n = rate * millis // 1000
    fmt = struct.pack("<HHIIHH", 1, 1, rate, rate, 1, 8)
    data = b"\x80" * n
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data)
