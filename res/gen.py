#!/usr/bin/env python3
"""Builds the game's binary resources from the text sources beside this script.

    python3 res/gen.py

    res/db.txt      -> dbmeta, db                           (state machine tables)
    res/strings.txt -> peveen, pevede, pevees, pevefr, peveit (texts)
    res/media.txt   -> fnt, images, outfits, audio         (fonts, placeholder art, silent music)
    res/check.txt   -> $check                              (strings *787# measures)

Everything goes to src/main/resources/, the root of the jar. All numbers are big-endian.
The loader each writer matches is named in its comment (AppTHQpeve.java).
"""
import os

RES = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(RES, "..", "src", "main", "resources")
BUF = 4998                            # dataBlock: /dbmeta, /db, /fnt are read into it whole
LANGS = ["en", "de", "es", "fr", "it"]
NSTRINGS, NSPRITES, NSOUNDS = 191, 78, 11


def u8(v): return bytes([v & 0xFF])
def u16(v): return (v & 0xFFFF).to_bytes(2, "big")
def s32(v): return (v & 0xFFFFFFFF).to_bytes(4, "big")


def source(name):
    """Yields (section, line) for the lines of a text source, without comments and blank lines."""
    section = None
    for raw in open(os.path.join(RES, name), encoding="utf-8"):
        line = raw.split("#", 1)[0].rstrip()
        if line.startswith("["):
            section = line.strip("[]")
        elif line.strip():
            yield section, line


# ---------------------------------------------------------------- /dbmeta, /db
# loadDatabase + readTableCell (AppTHQpeve.java). /dbmeta: 3 skipped bytes, table count, count of
# extra tables without data (0); per table: column count, column widths, row count.
# /db: 4 skipped bytes; per table its byte length, then the data column by column (all rows of
# column 0, then of column 1, ...).

SPECIAL = {"stop": 0, "exit": -1, "selected": -2, "stay": -3, "back": -4}   # processCode
SLOTS = {"left": 0, "right": 1, "list": 2, "right2": 3, "none": 4, "select": 5}
SCREENS = {"plain": 0, "text": 1, "list": 2}


def entry(words, names):
    """Parses 'cond C cmd M -> T' into (cond, cmd, target word)."""
    w = words[words.index("cond"):]
    assert w[0] == "cond" and w[2] == "cmd" and w[4] == "->" and len(w) == 6, words
    neg = w[1].startswith("!")
    cond = names["cond"][w[1].lstrip("!")] + (128 if neg else 0)
    return cond, names["cmd"][w[3]], w[5]


def build_db():
    tables, names, states, cells = [], {"cmd": {}, "cond": {}}, {}, {}
    scripts, cellmap, masks, cases = [], [], {}, {}
    for sec, line in source("db.txt"):
        w = line.split()
        if sec == "tables":
            rows = int(w[w.index("rows") + 1]) if "rows" in w else None
            widths = [int(x) for x in w[w.index("widths") + 1:w.index("rows") if rows else None]]
            assert int(w[0]) == len(tables)
            tables.append((w[1], widths, rows))
        elif sec in ("commands", "conditions"):
            names["cmd" if sec == "commands" else "cond"][w[1]] = int(w[0])
        elif sec == "states":
            states[int(w[0])] = dict(kv.split("=") for kv in w[1:])
        elif sec == "cells":
            cells[int(w[0])] = SLOTS[w[1]]
        elif sec == "scripts" and w[0] == "script":
            assert int(w[1]) == 103 + len(scripts), "scripts must be numbered 103, 104, ..."
            scripts.append((w[2], []))
        elif sec == "scripts":
            scripts[-1][1].append(entry(w, names))
        elif sec == "cellmap":
            assert w[0] == "state" and w[2] == "cell", line
            cellmap.append((int(w[1]), int(w[3])) + entry(w, names))
        elif sec == "masks":
            masks[w[0]] = int(w[1])
        elif sec == "cases":
            cases[w[0]] = [int(x) for x in w[1:]]

    codes = dict(SPECIAL, **{name: 103 + i for i, (name, _) in enumerate(scripts)})
    def code(word): return codes[word] if word in codes else int(word)
    def cmd(row, key): return names["cmd"][row.get(key, "none")]

    data = {}
    # table 0, states: c0 = once<<24 | entry<<16 | exit<<8 | tick, c1 = time limit<<16,
    # c2 = text label (string id - 66, 0 = per-state text)<<16 | text layer<<8 | screen type
    data["states"] = [[0, 0, 0] for _ in range(103)]
    for s, row in states.items():
        label = int(row["text"]) - 66 if "text" in row else 0
        c0 = cmd(row, "once") << 24 | cmd(row, "entry") << 16 | cmd(row, "exit") << 8 | cmd(row, "tick")
        c2 = label << 16 | int(row.get("layer", 0)) << 8 | SCREENS[row.get("screen", "plain")]
        data["states"][s] = [c0, int(row.get("limit", 0)) << 16, c2]
    data["cells"] = [[cells.get(c, 0)] for c in range(48)]          # table 1: slot of each cell
    data["scripts"], data["entries"] = [], []                       # tables 2 and 3
    for _, entries in scripts:
        data["scripts"].append([len(data["entries"])])             # first entry of the script
        for cond, c, target in entries:                            # next<<16 | cmd<<8 | cond
            data["entries"].append([code(target) << 16 | c << 8 | cond])
    data["cellmap"] = [[cell << 16 | state, code(target) << 16 | c << 8 | cond]   # table 4
                       for state, cell, cond, c, target in cellmap]
    for name, n in (("strings", NSTRINGS), ("sprites", NSPRITES), ("sounds", NSOUNDS)):
        data[name] = [[masks[name]]] * n                            # tables 5-7: load masks
    for name, row in cases.items():                                 # tables 8-11
        data[name] = [row] * dict((t[0], t[2]) for t in tables)[name]

    meta, db = bytearray(3) + u8(len(tables)) + u8(0), bytearray(4)
    for name, widths, rows in tables:
        table = data[name]
        assert rows in (None, len(table)), name
        assert all(len(r) == len(widths) for r in table), name
        meta += u8(len(widths)) + bytes(widths) + u16(len(table))
        block = bytearray()
        for col, width in enumerate(widths):
            for r in table:
                assert -(1 << 8 * width - 1) <= r[col] < 1 << 8 * width - 1, (name, r)
                block += (r[col] % (1 << 8 * width)).to_bytes(width, "big")
        db += u16(len(block)) + block
    check_db(bytes(meta), bytes(db), data, [t[0] for t in tables], len(names["cmd"]))
    return bytes(meta), bytes(db)


def read_tables(meta, db):
    """Reads the tables back the way loadDatabase and readTableCell do."""
    layout, pos = [], 5
    for _ in range(meta[3] + meta[4]):
        n = meta[pos]
        widths, rows = list(meta[pos + 1:pos + 1 + n]), int.from_bytes(meta[pos + 1 + n:pos + 3 + n], "big")
        layout.append((widths, rows))
        pos += 3 + n
    blocks, cur = [], 4
    for _ in range(meta[3]):
        n = int.from_bytes(db[cur:cur + 2], "big")
        blocks.append(db[cur + 2:cur + 2 + n])
        cur += 2 + n
    def read(t, row, col):
        widths, rows = layout[t]
        assert row < rows
        off = sum(rows * w for w in widths[:col]) + row * widths[col]
        return int.from_bytes(blocks[t][off:off + widths[col]], "big", signed=True)
    return read, layout


def always_true(cond):
    """checkCondition: 0, 5 and unlisted tests (29..127) are true; bit 7 negates."""
    base = cond & 0x7F
    return cond < 128 and (base in (0, 5) or base > 28)


def check_db(meta, db, data, order, ncmds):
    assert len(meta) <= BUF and len(db) <= BUF, "dbmeta/db must fit the 4998-byte buffer"
    read, layout = read_tables(meta, db)
    for t, name in enumerate(order):                               # exact read-back
        for r, row in enumerate(data[name]):
            assert [read(t, r, c) for c in range(len(row))] == row, (name, r)
    nscripts, nentries = layout[2][1], layout[3][1]
    def valid_code(c, allow_special): return 0 <= c < 103 + nscripts or allow_special and -4 <= c < 0
    starts = [read(2, s, 0) for s in range(nscripts)] + [nentries]
    for s in range(nscripts):                                      # scripts end in an always-true entry
        assert starts[s] < starts[s + 1], "script %d is empty" % (103 + s)
        last = read(3, starts[s + 1] - 1, 0)
        assert always_true(last & 0xFF), "script %d has no final always-true entry" % (103 + s)
    for j in range(nentries):                                      # next code >>> 16: no negatives
        e = read(3, j, 0)
        assert valid_code(e >> 16, False) and (e >> 8 & 0xFF) < ncmds, "bad script entry %d" % j
    keys = [read(4, i, 0) for i in range(layout[4][1])]
    assert len(keys) == len(set(keys)), "duplicate cell map key"
    for i, key in enumerate(keys):
        spec = read(4, i, 1)
        assert (key & 0xFFFF) < 103 and valid_code(spec >> 16, True), hex(key)
        assert (spec >> 8 & 0xFF) < ncmds, hex(key)
    for s in range(103):
        c0, c2 = read(0, s, 0), read(0, s, 2)
        assert all((c0 >> k & 0xFF) < ncmds for k in (0, 8, 16, 24)), s
        assert (c2 & 0xFF) != 2 or s in (13, 73, 76), "list screens only in states 13, 73, 76"
        assert (c2 & 0xFF) != 1 or (c2 >> 8 & 0xFF) <= 3, "text layers are 0..3"
        assert (c2 >> 16 & 0xFF) + 66 < NSTRINGS or (c2 >> 16 & 0xFF) == 0
    # case_start draws rows 0..7 (0..6 for kind 2) until one has cost <= allowed, which may be 0
    for t, need in zip(range(8, 12), (8, 8, 7, 8)):
        assert layout[t][1] >= need and any(read(t, r, 0) <= 0 for r in range(layout[t][1]))


# ---------------------------------------------------------------- /peve<lang>
# loadStringOffsets + loadNextString (AppTHQpeve.java): 3 skipped bytes, entry count; per entry in
# ascending id order: id, length L, then L bytes holding one writeUTF record (its own length + text).

ARGS = {55: "0", 82: "01", 84: "012", 95: "0", 184: "0", 185: "0"}   # {n} the code fills in


def java_utf(text):
    """Java's modified UTF-8, as DataOutputStream.writeUTF writes it."""
    out = bytearray()
    for ch in text:
        c = ord(ch)
        assert c <= 0xFFFF
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes([0xC0 | c >> 6, 0x80 | c & 0x3F])
        else:
            out += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F])
    return bytes(out)


def build_strings():
    texts = {}
    for _, line in source("strings.txt"):
        cols = [c.strip() for c in line.split(" | ")]
        assert len(cols) in (2, 1 + len(LANGS)), line
        texts[int(cols[0])] = cols[1:] * len(LANGS) if len(cols) == 2 else cols[1:]
    assert sorted(texts) == list(range(NSTRINGS)), "string ids must be 0..190"
    files = {}
    for i, lang in enumerate(LANGS):
        column = [texts[k][i] for k in range(NSTRINGS)]
        assert len(set(column)) == NSTRINGS, "texts of %s must all differ" % lang
        out = bytearray(3) + u16(NSTRINGS)
        for k, text in enumerate(column):
            assert text.count("{") == text.count("}"), (lang, k)
            args = "".join(sorted(set(c for c in "0123456789" if "{%s}" % c in text)))
            assert args == ARGS.get(k, ""), "string %d %s: placeholders {%s}" % (k, lang, args)
            utf = java_utf(text)
            out += u16(k) + u16(2 + len(utf)) + u16(len(utf)) + utf
        files["peve" + lang] = bytes(out)
    return files


# ---------------------------------------------------------------- /fnt, /images, /outfits, /audio

FACES = {"system": 0, "monospace": 32, "proportional": 64}
WEIGHTS = {"plain": 0, "bold": 1, "italic": 2, "underlined": 4}
SIZES = {"medium": 0, "small": 8, "large": 16}
AVATARS = (53, 56, 58, 59, 63, 64, 67, 69, 74)                     # GameState: avatarId
ANCHORS = {0} | {h | v for h in (1, 4, 8) for v in (2, 16, 32)}   # legal Graphics anchors


def rgb(hexcode): return bytes.fromhex(hexcode)


def silent_midi():
    """A format-0 MIDI file, 96 ticks per beat; its one track waits 96 ticks, then ends."""
    track = bytes([0x60, 0xFF, 0x2F, 0x00])                     # delta 96, end of track
    return b"MThd" + s32(6) + u16(0) + u16(1) + u16(96) + b"MTrk" + s32(len(track)) + track


def build_media():
    fonts, palettes, images, sprites, sounds = [], [], [], [], {}
    for sec, line in source("media.txt"):
        w = line.split()
        if sec == "fonts":
            assert int(w[0]) == len(fonts)
            fonts.append(w[1:])
        elif sec == "palettes":
            assert int(w[0]) == len(palettes)
            palettes.append([rgb(c) for c in w[1:]])
        elif sec == "images" and line.startswith(" "):
            images[-1][2].append([0 if ch == "." else int(ch) for ch in w[0]])
        elif sec == "images":
            assert int(w[0]) == len(images)
            images.append((int(w[1]), int(w[2]), []))
        elif sec == "sprites":
            assert int(w[0]) == len(sprites)
            sprites.append([int(x) for x in w[1:]])
        elif sec == "sounds":
            sounds[int(w[0])] = w[1:]

    # loadFonts (AppTHQpeve.java): 3 skipped bytes, 0 glyph containers, 3 styles; per style
    # 2 skipped bytes, row length, row: [0 = system font, face|style|size, R, G, B, spacing, y offset, 0...]
    assert len(fonts) == 3
    fnt = bytearray(3) + u8(0) + u8(3)
    for face, weight, size, colour, spacing, yoff in fonts:
        row = u8(0) + u8(FACES[face] | WEIGHTS[weight] | SIZES[size]) + rgb(colour)
        row += u8(int(spacing)) + u8(int(yoff))
        row += bytes(14 - len(row))
        fnt += bytes(2) + u16(len(row)) + row
    assert len(fnt) <= BUF

    # loadNextImage + encodePng (AppTHQpeve.java): 5 skipped bytes; per run of images
    # with the same tag one pixel block: width, height, palette indexes row by row.
    pix = bytearray(5)
    for i, (tag, transform, rows) in enumerate(images):
        w, h = len(rows[0]), len(rows)
        assert all(len(r) == w for r in rows) and w * h <= BUF
        if i > 0 and tag == images[i - 1][0]:
            assert rows == images[i - 1][2], "images of one run share their pixels"
            continue
        pix += u16(w) + u16(h) + bytes(v for r in rows for v in r)

    # loadSpriteData (AppTHQpeve.java): 3 skipped bytes; images (transform, tag); sprites, 1
    # skipped byte; per sprite [palette, anchor, frame time, x, y, width, height], 0 frame records,
    # image list; palettes (colour count, R G B each).
    assert len(sprites) == NSPRITES
    out = bytearray(3) + u16(len(images))
    for tag, transform, _ in images:
        out += u8(transform) + u16(tag)
    out += u16(len(sprites)) + u8(0)
    for s, (pal, anchor, w, h, *imgs) in enumerate(sprites):
        assert anchor in ANCHORS and imgs and all(i < len(images) for i in imgs) and pal < len(palettes)
        assert s not in AVATARS or (w >= 8 and 1 <= h <= 64), "avatar %d: width >= 8, height 1..64" % s
        for i in imgs:                                              # PNG of each image fits decodeBuffer
            tag, transform, rows = images[i]
            assert max(max(r) for r in rows) < len(palettes[pal])
            assert 93 + 3 * len(palettes[pal]) + len(rows) * (len(rows[0]) + 1) <= 5199
        out += u16(pal) + u8(anchor) + u8(0) + u8(0) + u8(0) + u8(w) + u8(h) + u8(0)
        out += u16(len(imgs)) + b"".join(u16(i) for i in imgs)
    out += u16(len(palettes))
    for colours in palettes:
        assert 1 <= len(colours) <= 256
        out += u16(len(colours)) + b"".join(colours)

    # loadAudioIndex + readSampleData (AppTHQpeve.java): 3 skipped bytes, slot count; per slot:
    # present; if so loop, kind, group, priority, preload, source (-1 = own data), data length, data.
    count = max(sounds) + 1
    assert count <= NSOUNDS
    audio = bytearray(3) + u8(count)
    for slot in range(count):
        if slot not in sounds:
            audio += u8(0)
            continue
        kind, loop, group, priority, preload, clip = sounds[slot]
        assert int(kind) <= 2 and clip == "silent-midi"
        data = silent_midi()
        audio += u8(1) + u8(int(loop)) + u8(int(kind)) + u8(int(group)) + u8(int(priority)) + u8(int(preload))
        audio += u8(-1) + s32(len(data)) + data
    return {"fnt": bytes(fnt), "images": bytes(pix), "outfits": bytes(out), "audio": bytes(audio)}


# ---------------------------------------------------------------- /$check
# toggleStringCheck (AppTHQpeve.java): per string its id and row count, then per row the mode (0: one
# line), the limit key and the font style; id -1 ends the list.

CHECK_KEYS = (5, 6, 15, 18, 27, 33, 49, 60)


def build_check():
    out = bytearray()
    for _, line in source("check.txt"):
        words = line.split()
        out += u16(int(words[0])) + u8(len(words) - 1)
        for row in words[1:]:
            key, style = (int(v) for v in row.split("/"))
            assert key in CHECK_KEYS and 0 <= style < 3, line
            out += u8(0) + u8(key) + u8(style)
    return bytes(out + u16(-1))


def main():
    files = {}
    files["dbmeta"], files["db"] = build_db()
    files.update(build_strings())
    files.update(build_media())
    files["$check"] = build_check()
    os.makedirs(OUT, exist_ok=True)
    for name in sorted(files):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(files[name])
        print("%-8s %5d bytes" % (name, len(files[name])))
    print("checks passed; wrote %d files to src/main/resources" % len(files))


if __name__ == "__main__":
    main()
