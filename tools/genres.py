#!/usr/bin/env python3
"""Writes every game resource into src/main/resources as blank placeholders.

Standard library only. Art is flat colour: each category of sprite gets its own tile colour
so it can be told apart on screen. Run: python3 tools/genres.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def put(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(w, h, rgb, top=None):
    """8-bit RGB PNG, filter 0 on every row; `top` recolours rows 0-1 (a wall's top slice)."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(top if top and y < 2 else rgb) * w for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(notes=(60, 64, 67, 72)):
    """Format 0 Standard MIDI File: tempo, piano, the notes, end of track. MicroEmulator plays
    MIDI players but refuses WAV ones, so sound effects are short MIDI files too."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00\xc0\x00'
    for note in notes:
        ev += bytes([0, 0x90, note, 100, 0x30, 0x80, note, 64])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def shorts(*arrays):
    """The game's array format: 32-bit LE length, then 16-bit LE values (readShortArray)."""
    out = b''
    for a in arrays:
        assert all(-32768 <= v <= 65535 for v in a)
        out += struct.pack('<I', len(a)) + b''.join(struct.pack('<H', v & 0xFFFF) for v in a)
    return out


# ---- A. splash (GameConfig) and B. sounds -------------------------------------------------
SPLASH = {'/logo.png': (120, 60, (200, 30, 30)), '/logo/star0.png': (40, 12, (230, 230, 230)),
          '/logo/star1.png': (14, 14, (255, 210, 0)), '/logo/star2.png': (14, 14, (90, 90, 90)),
          '/logo/ask0.png': (120, 20, (230, 230, 230)), '/logo/ask1.png': (4, 1, (160, 160, 160)),
          '/logo/ask2.png': (40, 16, (80, 200, 80)), '/logo/ask3.png': (40, 16, (200, 80, 80)),
          '/logo/ani0.png': (176, 208, (20, 30, 60)), '/sp.png': (120, 120, (40, 40, 40))}
for i in range(1, 9):  # characters drawn on ani0 at x 35/88/140
    SPLASH['/logo/ani%d.png' % i] = (24, 32, (60 + 20 * i, 200 - 15 * i, 120))
for name, (w, h, c) in SPLASH.items():
    put(name, png(w, h, c))
put('/logo/sound1.mid', midi())
for sid in (2, 3, 4, 5, 6, 7, 8, 10):
    put('/snd%d.mid' % sid, midi((50 + 3 * sid,)))

# ---- C. tile and pattern images ------------------------------------------------------------
# Tile t<N>.png is TILES[N]; 64x64 holds every region cut from it (all regions start at 0,0).
TILES = [('object', (140, 90, 40)), ('player', (40, 90, 230)), ('player2', (100, 150, 255)),
         ('soldier', (200, 40, 40)), ('soldier2', (240, 110, 110)), ('vehicle', (40, 110, 40)),
         ('vehicle2', (90, 170, 90)), ('health', (255, 40, 100)), ('halfhealth', (255, 160, 190)),
         ('armour', (60, 200, 220)), ('key', (250, 220, 0)), ('weapon', (255, 140, 0)),
         ('switchoff', (110, 60, 140)), ('switchon', (230, 80, 230)), ('platform', (150, 150, 150)),
         ('shot', (255, 255, 120)), ('shot2', (255, 200, 60)), ('effect', (255, 100, 20)),
         ('smoke', (210, 210, 210)), ('gun', (30, 30, 30)), ('light', (255, 255, 220))]
T = {name: n for n, (name, _) in enumerate(TILES)}
for n, (_, c) in enumerate(TILES):
    put('/t%d.png' % n, png(64, 64, c))
PATTERNS = [(55, 55, 65), (85, 75, 55), (150, 40, 20)]  # p0 dark floor, p1 other, p2 hot floor
for n, c in enumerate(PATTERNS):
    put('/p%d.png' % n, png(32, 32, c))

# ---- D. wall images: 4-byte BE length + PNG of getWallSize(type) x 16 -------------------
def wall_size(t):
    return 72 if t in (0, 3, 6, 8, 9, 15) else 144 if t in (1, 4, 5, 7, 10, 13, 14) else 36


WALL_TYPES = (0, 1, 2)  # 72, 144 and 36 wide; the levels use only these
for t in WALL_TYPES:
    data = png(wall_size(t), 16, (170, 170, 170), top=(215, 215, 215))
    put('/w%02d.img' % t, struct.pack('>I', len(data)) + data)

# ---- E. tables.bin ---------------------------------------------------------------------------
img = [0]       # imageIndexTable; index 0 is a dummy so the triples sit at 1, 4, 7, ...
regions = {}


def region(tile, w, h):
    """Index of the triple [tile, x<<8|y, w<<8|h] for a w x h region at 0,0 of a tile."""
    key = (T[tile], 0, w << 8 | h)
    if key not in regions:
        regions[key] = len(img)
        img.extend(key)
    return regions[key]


# Animation 1683 has no frames of its own: drawn, its frame 0 reads frameTable[1686] (= 1, the
# frame count of 1686) as an image index, so index 1 must be a real triple.
assert region('object', 16, 16) == 1
REL0 = ((0 + 127) << 8 | (0 + 127)) - 32767     # offset word for relX = relY = 0, i.e. -128


def anim(frames, delay, w, h, loop, tiles):
    """frameTable words: count (+0x200 loop), delay, w<<8|h, then (image index, offset) per frame."""
    assert loop or (frames >= 1 and delay >= 1), 'the game waits for non-looping anims to end'
    words = [frames | (0x200 if loop else 0), delay, w << 8 | h]
    for i in range(frames):
        words += [region(tiles[i % len(tiles)], w, h), REL0]
    return words


# Copied from EntityManager.objectAnims: destructible object ids 9.. use these anims.
WEAPON_FRAME_IDS = [1510, 1505, 1683, 1686, 1505, 1505, 1691, 1505, 1505, 1696, 1505, 1505, 1701,
                    1706, 1716, 1505, 1505, 1505, 1505, 1721, 1726, 1731, 1736, 1741, 1746, 1751,
                    1756, 1711, 1505, 1505, 1522, 1527, 1761, 1532, 1537, 1542, 1547, 1552, 1552,
                    1552, 1465, 1485, 1470, 1490, 1475, 1495, 1480, 1500, 1557, 1634]
FIXED = {i: anim(1, 0, 16, 16, True, ['object']) for i in WEAPON_FRAME_IDS}
FIXED.update({
    612: anim(1, 0, 12, 12, True, ['gun']),                      # player weapon overlay
    632: anim(1, 0, 12, 12, True, ['gun']),                      # soldier weapon helper
    832: anim(2, 1, 16, 16, True, ['shot', 'shot2']),            # rocket
    861: anim(2, 1, 8, 8, True, ['shot2', 'shot']),              # flame / MG shot
    1327: anim(2, 2, 8, 8, True, ['gun', 'vehicle2']),           # wheels: as many frames as the
    1336: anim(2, 2, 8, 8, True, ['gun', 'vehicle2']),           # vehicle body (they copy its frame)
    1515: anim(2, 0, 16, 16, True, ['switchoff', 'switchon']),   # plate: frame 0 off, 1 on
    1683: [0, 0, 16 << 8 | 16],                                  # zero frames, see region() above
    1686: [1, -128, 16 << 8 | 16, region('object', 16, 16), REL0],  # -128: 1683's frame-0 offset
    1766: anim(10, 0, 12, 12, True, ['health', 'halfhealth', 'armour', 'key', 'object']
               + ['weapon'] * 5),                                # items: frame = id (+1 from id 4)
})
ids = sorted(FIXED)
for a, b in zip(ids, ids[1:]):    # the spacing of the fixed ids caps their frame counts
    assert (FIXED[a][0] & 0xFF) <= (b - a - 3) // 2 and len(FIXED[a]) <= b - a, a

ft, owner = [], {}                # frameTable, and which anim owns each word


def place(at, words):
    ft.extend([0] * max(0, at + len(words) - len(ft)))
    for i, w in enumerate(words):
        assert at + i not in owner, 'overlap at %d' % (at + i)
        owner[at + i] = at
        ft[at + i] = w
    return at


for a in ids:
    place(a, FIXED[a])
cursor = 1


def alloc(*args):
    """First fit from the low end, stepping over the fixed anims."""
    global cursor
    words = anim(*args)
    while any(cursor + i in owner for i in range(len(words))):
        cursor += 1
    cursor = place(cursor, words) + len(words)
    return cursor - len(words)


P = 'player', 'player2'
PLAYER = [alloc(2, 2, 16, 16, True, P),                                  # 0 walk
          alloc(3, 1, 16, 16, False, ['player', 'gun', 'player']),       # 1 draw light
          alloc(3, 1, 16, 16, False, ['player', 'weapon', 'player']),    # 2 draw heavy
          alloc(3, 1, 16, 16, False, ['player', 'gun', 'player']),       # 3 holster light
          alloc(3, 1, 16, 16, False, ['player', 'weapon', 'player']),    # 4 holster heavy
          alloc(3, 1, 16, 16, False, ['player', 'shot', 'player']),      # 5 fire light
          alloc(3, 1, 16, 16, False, ['player', 'shot2', 'player']),     # 6 fire heavy
          alloc(1, 0, 16, 16, True, ['player']),                         # 7 idle empty
          alloc(1, 0, 16, 16, True, ['player']),                         # 8 idle light
          alloc(1, 0, 16, 16, True, ['player2']),                        # 9 idle heavy
          alloc(6, 2, 16, 16, False, ['player', 'effect', 'smoke']),     # 10 death
          alloc(8, 2, 16, 16, False, ['player', 'player2', 'light']),    # 11 level exit
          alloc(2, 1, 16, 16, True, P)]                                  # 12 charge-walk
GUNS = [alloc(1, 0, 12, 12, True, ['gun']) for _ in range(6)]           # overlay per weapon kind
S = 'soldier', 'soldier2'
SOLDIER = [alloc(2, 2, 16, 16, True, S), alloc(3, 1, 16, 16, False, ['soldier', 'shot', 'soldier']),
           alloc(1, 0, 16, 16, True, ['soldier'])]                      # walk, attack, idle
VEHICLE = [alloc(2, 2, 32, 32, True, ['vehicle', 'vehicle2']), alloc(1, 0, 4, 4, True, ['light']),
           alloc(1, 0, 16, 16, True, ['gun'])]                          # body, lights, top
EFFECTS = [alloc(f, d, s, s, False, ['effect', 'shot2', 'smoke'])      # world effects 0..10
           for s, f, d in ((8, 3, 1), (24, 6, 2), (8, 3, 1), (8, 3, 1), (16, 4, 1), (16, 4, 1),
                           (12, 3, 1), (16, 5, 2), (12, 3, 1), (24, 6, 2), (8, 3, 2))]
PLATFORM = alloc(1, 0, 32, 32, True, ['platform'])

st = [0] * 135
for g, a in enumerate(PLAYER):
    st[4 * g:4 * g + 4] = [a] * 4           # one anim serves all four facings
for k, a in enumerate(GUNS):
    st[52 + 4 * k:56 + 4 * k] = [a] * 4
st[76:96] = [PLAYER[7]] * 20                # unused entries, any valid anim
for base, a in zip((96, 100, 104, 112, 116, 120), SOLDIER + VEHICLE):
    st[base:base + 4] = [a] * 4
st[108:112] = [st[112]] * 4                 # empty range [st[108], st[112]) for getAnimLength
st[124:135] = EFFECTS
assert all(owner.get(a) == a for a in st + ids), 'every anim id must start an animation'
put('/tables.bin', shorts(st, ft, img))

# ---- F. levels -------------------------------------------------------------------------------
# Entity sizes for the placement checks: 4 player, 7 item/object, 8 soldier/vehicle, 10 platform.
SIZE = {4: 16, 7: 16, 8: 16, 10: 32}


class Level:
    def __init__(self, w, h):
        self.w, self.h, self.recs, self.events = w, h, [], []

    def rec(self, kind, *fields, note=None):
        self.recs.append((kind, list(fields), note))

    def rects(self):
        """Boxes that things occupy: (x, y, w, h, kind, record); walls are kind-0 boxes."""
        for kind, f, note in self.recs:
            if kind == 2:
                yield f[0], f[1], f[2], f[3], f[4], note
            elif kind == 4:
                yield f[2], f[3], 16, 16, 'ent', note
            elif kind == 7:
                yield f[1], f[2], 12 if f[0] < 9 else 16, 12 if f[0] < 9 else 16, 'ent', note
            elif kind == 8:
                s = 32 if f[0] >= 3 else 16
                for x, y in [f[2:4]] + list(zip(f[6::2], f[7::2])):
                    yield x, y, s, s, 'ent', note
            elif kind == 9:
                yield f[0], f[1], f[2], f[3], 'ent', note
            elif kind == 10:
                for x, y in zip(f[7::2], f[8::2]):
                    yield x, y, 32, 32, 'ent', note
            elif kind == 11:    # the door's own box, see createDoor
                x, y, n = f[1], f[2], f[3]
                yield (x - 8, y, 16, n, 0, note) if f[4] else (x, y - 8, n, 16, 0, note)

    def check(self):
        hit = lambda a, b: a[0] < b[0] + b[2] and b[0] < a[0] + a[2] and a[1] < b[1] + b[3] and b[1] < a[1] + a[3]
        rs = list(self.rects())
        for r in rs:
            assert 16 <= r[0] and r[0] + r[2] <= self.w - 16 and 16 <= r[1] and r[1] + r[3] <= self.h - 16 \
                or r[4] == 0, r
            if r[4] == 'ent':
                assert not any(hit(r, b) for b in rs if b[4] == 0), ('in a wall', r)
        start = next(r for r in rs if r[5] == 'start')
        room = (start[0] - 40, start[1] - 40, 56 + 40, 56 + 40)
        assert not any(hit(room, b) for b in rs if b is not start), 'start needs 40 px free'

    def data(self):
        a = [0, 0, self.w, self.h]
        for kind, f, _ in self.recs:
            a += [kind] + f
        return shorts([1], a, [v for e in self.events for v in e])


def border(L, floors):
    """Kind-0 boxes around the edge, wall strips on their inner edges, floor patches inside."""
    for x, y, w, h in ((0, 0, 480, 16), (0, 624, 480, 16), (0, 0, 16, 640), (464, 0, 16, 640)):
        L.rec(2, x, y, w, h, 0)
    for y in (16, 624):                     # 128 + 128 + 128 + 64 + 32 = the 480 px width
        for x, t in ((0, 1), (128, 1), (256, 1), (384, 0), (448, 2)):
            L.rec(5, 0, t, x, y, 0, 8)
    for x in (16, 464):
        for y in range(0, 640, 128):
            L.rec(5, 0, 1, x, y, 0, 9)
    L.rec(3, 16, 16, floors[0], 14, 10, 0)     # north half, 14 x 10 patterns of 32 px
    L.rec(3, 16, 320, floors[1], 14, 10, 0)    # south half


def pickup(L, item, x, y, note):
    L.rec(7, item, x, y, 0, 0, 1, -1, 0, 0, -1, note=note)


def soldier(L, defIdx, x, y, path, note):
    L.rec(8, defIdx, 1, x, y, -1, len(path), *[v for p in path for v in p], note=note)


# Level 0: start in the south, an inner wall with door 0 across the middle, a side room in
# the south-west behind locked door 1, the soldier, platform and exit in the north.
L0 = Level(480, 640)
border(L0, (1, 0))
L0.rec(3, 384, 464, 2, 2, 2, 0, note='hot floor patch')
L0.rec(2, 384, 464, 64, 64, 52, note='tile-52 box')
L0.rec(2, 400, 200, 32, 32, 51, note='tile-51 box')
L0.rec(2, 432, 16, 32, 32, 3, note='exit -> level 1')
L0.rec(1, 300, 200, 40, 24, 1, note='rectangle')
L0.rec(1, 64, 64, 32, 32, 0, note='rectangle')
L0.rec(4, 0, 33, 232, 560, st[28], note='start')
L0.rec(2, 16, 312, 192, 16, 0, note='inner wall W')
L0.rec(2, 272, 312, 192, 16, 0, note='inner wall E')
for x, t in ((16, 1), (144, 0), (272, 0), (336, 1)):
    L0.rec(5, 0, t, x, 320, 0, 8)
L0.rec(11, 0, 208, 320, 64, 0, 1, 0, note='door 0 (open)')
L0.rec(2, 16, 488, 128, 16, 0, note='side room N wall')
L0.rec(5, 0, 1, 16, 496, 0, 8)
L0.rec(2, 136, 560, 16, 64, 0, note='side room E wall')
L0.rec(5, 0, 0, 144, 560, 0, 9)
L0.rec(11, 0, 144, 496, 64, 1, 1, 1, note='door 1 (locked)')
L0.rec(9, 296, 556, 24, 24, 0, 0, 1, -1, -1, -1, note='switch (event 1)')
L0.rec(9, 368, 400, 16, 16, 1, 0, 2, 3, -1, -1, note='plate (events 2/3)')
L0.rec(7, 9, 320, 400, 0, 1, 1, -1, 0, 0, -1, note='pushable block')
# Fields after the id and position: destructible, patrol, flag, dropId, idx1, link, event. For ids 9 and up,
# destructible sets the state bit (0x100 of field 25) that makes the object breakable.
L0.rec(7, 10, 80, 380, 1, 0, 1, 0, 0, 0, -1, note='destructible, drops health')
pickup(L0, 0, 40, 340, 'health')
pickup(L0, 1, 40, 420, 'half health')
pickup(L0, 2, 424, 580, 'armour')
pickup(L0, 4, 200, 440, 'weapon 1')
pickup(L0, 6, 64, 552, 'heavy weapon (side room)')
soldier(L0, 0, 240, 120, [(160, 120), (320, 120)], 'soldier')
L0.rec(10, 48, 232, PLATFORM, 32, 25, 1, 2, 48, 232, 176, 232, note='platform')
L0.events = [(1, 0, 1), (1, 2, 26), (2, 0, 1), (2, 2, 26)]

# Level 1: a plain room; the exit in the north-west corner restarts level 0.
L1 = Level(480, 640)
border(L1, (0, 1))
L1.rec(4, 0, 33, 232, 560, st[28], note='start')
L1.rec(2, 16, 16, 32, 32, 2, note='exit -> level 0')
pickup(L1, 0, 100, 520, 'health')
pickup(L1, 2, 360, 520, 'armour')
pickup(L1, 5, 360, 380, 'weapon 2')
pickup(L1, 7, 400, 380, 'weapon 4 (flame)')
pickup(L1, 8, 400, 440, 'weapon 5')
L1.rec(7, 10, 220, 300, 1, 0, 1, 1, 0, 0, -1, note='destructible, drops half health')
soldier(L1, 0, 96, 160, [(96, 160), (96, 300)], 'soldier')
soldier(L1, 3, 300, 120, [(300, 120), (400, 120)], 'vehicle')

for n, L in enumerate((L0, L1)):
    L.check()
    put('/level%d.bin' % n, L.data())
    counts = {}
    for kind, _, _ in L.recs:
        counts[kind] = counts.get(kind, 0) + 1
    print('level%d  %dx%d  records by type: %s  events: %s' % (n, L.w, L.h, ' '.join(
        '%d:%d' % kv for kv in sorted(counts.items())), L.events))
    for kind, f, note in L.recs:
        if note:
            print('  %-32s type %-2d %s' % (note, kind, f))
print('tables  spriteTable %d, frameTable %d, imageIndexTable %d words; sprite[28]=%d sprite[0]=%d '
      'effects=%s platform=%d' % (len(st), len(ft), len(img), st[28], st[0], EFFECTS, PLATFORM))
