"""The world files: gates.lib, tilemap.lib, entities.lib and scripts.lib, built from tools/rooms.txt
(rooms and their doorways) and tools/scripts.txt (scripts). All numbers are little-endian.

Every room is the same 8 x 10 tile box (320 x 400 px) with walls around it and a doorway gap in
each wall that leads somewhere. A doorway works by a global watcher script (ids 100..103, one per
side) that the room's scene starts with the arrival spot as its locals.
"""
import os
import re
import struct

from libfile import lib

HERE = os.path.dirname(os.path.abspath(__file__))

COLS, ROWS = 8, 10                      # room size in 40-px tiles (scripts.txt 100..103 assume it)
PLAYER_BANK = 3                         # image bank (GameScreen.sprites index) of the player
SIDES = "NESW"                          # side index = facing: 0 up, 1 right, 2 down, 3 left
DOOR_TILES = {"N": [(3, 0), (4, 0)], "E": [(7, 4), (7, 5)], "S": [(3, 9), (4, 9)], "W": [(0, 4), (0, 5)]}
DOOR_SPOT = {"N": (160, 20), "E": (300, 200), "S": (160, 380), "W": (20, 200)}    # gate records
ARRIVAL = {"N": (160, 60, 2), "E": (260, 200, 3), "S": (160, 340, 0), "W": (60, 200, 1)}
OPPOSITE = {"N": "S", "S": "N", "E": "W", "W": "E"}
WATCHER = 100                           # + side index: the doorway watcher scripts

# GameScreen: levelRanges (scripts.lib entries of the globals, then of chapters 0..6) and the
# chapters' start script ids (levelData[c * 9 + 4]), the first id of each chapter's range.
RANGES = [(0, 34), (34, 61), (61, 99), (99, 108), (108, 131), (131, 150), (150, 153), (153, 169)]
FIRST_ID = [100, 300, 400, 500, 600, 700, 800, 1000]
GROUPS = 28
TILEMAPS, SCENES, CHAPTERS = 35, 69, 8  # entries of tilemap.lib, entities.lib; palettes

OPS = dict(
    block=0, act=10, state=11, move=12, spawn=13, remove=14, follow=15, look=16, finished=17,
    path=18, flag_on=19, flag_off=20, pan=21, test=31, set=32, eq=33, let=34, is_state=35,
    set_state=36, add=37, get=38, get_state=39, wait=40, call=41, sound=42, group=43, letterbox=44,
    g_eq=45, g_set=46, g_get=47, kill=48, end_groups=49, bounds=50, end=52, say=100, objective=101,
    reveal=102, complete=103, warp=104, count=105, shake=106, portrait=107, effect=108, effect2=109,
    marker=110, max_len=111, min_len=112, menu=113, done=114, route=115, point=116, point_at=117,
    game=118, blink=119, special=120, end_special=121, chase=122, end_chase=123, sees=124,
    restart=125, hint=126, unhint=127, shot=128, lock=129, unlock=130, fade_out=131, fade_in=132,
    timer_on=133, timer_off=134, goal=135, fade=136, stop_sound=137)
NAMES = dict(P=16000, **{"L%d" % i: 15000 + i for i in range(4)}, **{"F%d" % i: 14995 + i for i in range(9)})


def actor(kind, ident, x, y, facing=0, layer=1, bank=255, anim=255, box_w=0, box_h=0, flags=0,
          data=(), shorts=()):
    """An entities.lib actor record (type byte first); data fill byteData[1..], shorts shortData[0..]."""
    return (struct.pack("<BhhhBBBBBBh", kind, ident, x, y, facing, layer, bank, anim, box_w, box_h, flags)
            + bytes([len(data)]) + bytes(b & 0xFF for b in data)
            + bytes([len(shorts)]) + b"".join(struct.pack("<h", s) for s in shorts))


def run(script, locals4=(0, 0, 0, 0), always=False):
    """An entities.lib op-50 record: starts the script with its four locals (sub-op 0: not again
    when the room comes back from its snapshot, which keeps the running scripts)."""
    return struct.pack("<BhhhhhhB", 50, 0, script, *locals4, 1 if always else 0)


def walls(doors):
    """The room's wall tiles: the border less the doorways."""
    gaps = {t for d in doors for t in DOOR_TILES[d]}
    return [[(c in (0, COLS - 1) or r in (0, ROWS - 1)) and (c, r) not in gaps for c in range(COLS)]
            for r in range(ROWS)]


def wall_records(grid):
    """Op-1 records (fill the 10-px collision grid with 1) for the wall tiles, as merged rectangles."""
    runs = []
    for r, row in enumerate(grid):
        c = 0
        while c < COLS:
            if row[c]:
                start = c
                while c < COLS and row[c]:
                    c += 1
                for run_ in runs:       # grow the rectangle above when it has the same columns
                    if run_[0] == start and run_[1] == c and run_[3] == r:
                        run_[3] = r + 1
                        break
                else:
                    runs.append([start, c, r, r + 1])
            c += 1
    return b"".join(struct.pack("<BhhBhh", 1, a * 40, top * 40, 0, (b - a) * 40, (bottom - top) * 40)
                    for a, b, top, bottom in runs)


def tilemap(doors, layer):
    """A tilemap.lib entry: sheet 74 + layer, tiles {0: frame 0 floor, 1: frame 1 wall}, the cells."""
    cells = b"".join(bytes([1 if w else 0, 0]) for row in walls(doors) for w in row)
    return struct.pack("<BBhhBB", layer, 2, 0, 1, COLS, ROWS) + cells


def read_rooms():
    """Rooms from rooms.txt: a list of dicts (chapter, key, tilemap, scene, doors, extra)."""
    rooms = []
    with open(os.path.join(HERE, "rooms.txt")) as f:
        for line in f:
            p = line.split("#")[0].split()
            if not p:
                continue
            if p[0] == "actor":
                kw = {k: [int(v) for v in vals.split(",")] for k, vals in (t.split("=") for t in p[12:])}
                rooms[-1]["extra"] += actor(*map(int, p[1:12]), data=kw.get("b", ()), shorts=kw.get("s", ()))
            elif p[0] == "run":
                nums = [int(v) for v in p[1:] if v != "always"]
                rooms[-1]["extra"] += run(nums[0], (nums[1:] + [0] * 4)[:4], "always" in p)
            else:
                doors = [(d[0], int(d[2:])) for d in p[4:]]
                rooms.append(dict(chapter=int(p[0]), key=int(p[1]), tilemap=int(p[2]), scene=int(p[3]),
                                  doors=doors, extra=b""))
    return rooms


def scene(room):
    """An entities.lib entry: the player, the walls, a watcher per doorway, then the extra records."""
    out = actor(0, 16000, 160, 200, 2, 1, PLAYER_BANK, 0)
    out += wall_records(walls([d for d, _ in room["doors"]]))
    for side, key in room["doors"]:
        x, y, facing = ARRIVAL[OPPOSITE[side]]
        out += run(WATCHER + SIDES.index(side), (key, x, y, facing))
    return out + room["extra"]


def gates(rooms, chapter):
    """A gates.lib gate entry: per doorway s16 id (the room it leads to), u8 cell (index of the room
    in levelMaps[chapter]), s16 x, s16 y."""
    mine = [r for r in rooms if r["chapter"] == chapter]
    return b"".join(struct.pack("<hBhh", key, i, *DOOR_SPOT[side])
                    for i, r in enumerate(mine) for side, key in r["doors"])


def parse(text):
    """scripts.txt as nested lists of tokens."""
    tokens = re.findall(r"\(|\)|[^\s()]+", re.sub(r"#.*", "", text))
    stack = [[]]
    for t in tokens:
        if t == "(":
            stack.append([])
        elif t == ")":
            done = stack.pop()
            stack[-1].append(done)
        else:
            stack[-1].append(t)
    return stack[0]


def value(atom):
    return NAMES[atom] if atom in NAMES else int(atom)


def assemble(op):
    """One op (a list) as shorts."""
    head = op[0]
    if head in ("block", "step"):
        lead = [value(op[1])] if head == "step" else []
        body = [assemble(o) for o in op[1 + len(lead):]]
        code = sum(body, [])
        return [OPS[head] if head == "block" else 3, 3 + len(lead) + len(code), len(body)] + lead + code
    if head in ("if", "while"):
        conds = [assemble(o) for o in op[1]]
        body = [assemble(o) for o in op[2:]]
        code = sum(conds, []) + sum(body, [])
        return [1 if head == "if" else 2, 4 + len(code), len(conds), len(body)] + code
    return [OPS[head] if head in OPS else int(head)] + [value(a) for a in op[1:]]


def shorts(values):
    return b"".join(struct.pack("<h", v) for v in values)


def scripts():
    """scripts.lib: entries 0..168 (entry = script id, ops; a script ends at its entry's end), then
    one entry with the 28 group records (s16 id, s16 lines, per line s16 len = shorts + 2, s16
    target, the ops)."""
    ids = {}
    for part, (lo, hi) in enumerate(RANGES):
        for e in range(lo, hi):
            ids[FIRST_ID[part] + e - lo] = e
    entries = [[FIRST_ID[p] + e - lo] for p, (lo, hi) in enumerate(RANGES) for e in range(lo, hi)]
    groups = []
    with open(os.path.join(HERE, "scripts.txt")) as f:
        items = parse(f.read())
    target = None
    i = 0
    while i < len(items):
        item = items[i]
        if isinstance(item, list):
            target.append(assemble(item))
        elif item == "group":
            groups.append([int(items[i + 1]), []])
            i += 1
        elif item == "line":
            target = [int(items[i + 1])]
            groups[-1][1].append(target)
            i += 1
        else:
            target = entries[ids[int(item)]]
        i += 1
    if len(groups) > GROUPS:
        raise ValueError("more than %d groups" % GROUPS)
    groups += [[-1, []]] * (GROUPS - len(groups))
    blob = b""
    for gid, lines in groups:
        blob += shorts([gid, len(lines)])
        for line in lines:
            code = sum(line[1:], [])
            blob += shorts([len(code) + 2, line[0]] + code)
    flat = [shorts(e[:1] + sum(e[1:], [])) for e in entries]
    return lib(flat + [blob])


def files():
    rooms = read_rooms()
    used = {}
    for r in rooms:
        used.setdefault(r["tilemap"], set()).update(d for d, _ in r["doors"])
    by_scene = {r["scene"]: r for r in rooms}
    closed = dict(chapter=-1, key=-1, doors=[], extra=b"")
    palette = bytes([200, 230, 255])    # b, g, r: one warm light colour per chapter
    return {
        "gates.lib": lib([palette] * CHAPTERS + [gates(rooms, c) for c in range(7)] + [b""] * 7),
        "tilemap.lib": lib([tilemap(used.get(t, ()), t % 5) for t in range(TILEMAPS)]),
        "entities.lib": lib([scene(by_scene.get(s, closed)) for s in range(SCENES)]),
        "scripts.lib": scripts(),
    }
