#!/usr/bin/env python3
"""Makes the game's placeholder data files in src/main/resources: run from the project's root,
python3 tools/makedata.py. The files it writes are committed, so a checkout runs without it."""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import boot   # noqa: E402  init.lib, logo.png, wb.png, s0.lib, s1.lib, sounds.lib
import world  # noqa: E402  gates.lib, tilemap.lib, entities.lib, scripts.lib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    files.update(boot.files())
    files.update(world.files())
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-14s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
