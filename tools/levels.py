#!/usr/bin/env python3
"""Writes the level packs of the MIDlet into src/main/resources: "/3" sounds, "/8" level scripts, "/9" cinematics,
"/10" tile layers, "/11" tilesets, "/12" cell remaps (run from anywhere: python3 tools/levels.py).
tools/gamedata.py calls sheets() (the level/actor sheets of "/4") and texts() (the level text chunks of "/EN").

Byte layouts: as Game.runStep and Game.markScriptSheets read "/8" and "/10", CinematicPlayer and Game.runStep "/9",
SpriteManager.defineLayer the tile layers.
Every level is plain placeholder data: rectangles sized like the actors, a flat floor, one short script.
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import gamedata  # noqa: E402  (pack(), write(), shorts(), sheet(), rect_sheet())

LEVELS = 13
FLAGGED = 1                       # Game.flagTable: level 1 is the swipe/tutorial level (no tile layers)

# Game.levelLayers: per level, records {layer, tileset ("/11" id), block base ("/10"), depth}
ANIM_TABLE = [
    [1, 1, 3, 5, 4, 3, 9, 20],
    [],
    [3, 9, 18, 5, 5, 11, 24, 30],
    [3, 9, 30, 5, 5, 11, 36, 30],
    [0, 12, 39, 1, 1, 13, 42, 5, 3, 9, 45, 5, 5, 11, 51, 30],
    [0, 5, 54, 1, 1, 6, 57, 5, 4, 7, 60, 20],
    [0, 12, 63, 1, 1, 13, 66, 5, 5, 15, 69, 30],
    [0, 12, 72, 1, 5, 15, 81, 30],
    [0, 8, 84, 1, 3, 9, 87, 5, 4, 10, 90, 20, 5, 11, 93, 30],
    [0, 8, 96, 1, 3, 9, 99, 5, 4, 10, 102, 20, 5, 11, 105, 30],
    [0, 12, 108, 1, 5, 15, 111, 20],
    [0, 12, 114, 1, 5, 15, 117, 20],
    [5, 15, 126, 20],
]

# ---------------------------------------------------------------- "/4" sheets (level side)

PLAYER_SHEET = 19                 # the player's sheet on every level but the flagged one
FLAGGED_PLAYER_SHEET = 32         # flagged level: createSprite prerenders frames 197..293 of sheet 32
ENEMY_SHEET = 20                  # enemies ("/12" remaps 0..2 of sheet 20)
ENEMY2_SHEET = 22
OBJECT_SHEET = 37                 # object to grab and throw ("/12" remap 0 of sheet 37)
ITEM_SHEET = 53                   # item to pick: always loaded with a script (pickup records mark no sheet)
CRATE_SHEET = 41                  # grid of crates ("/12" remaps 0..1 of sheet 41)
HELPER_SHEET = 28                 # flagged level helper (Game.reloadLevel: SpriteManager(sheets[28]) anim 9)
STRIP_SHEETS = (27, 29)           # levels 1..3: Game's 23 + 23 parallax strip actors draw sheets 27 and 29

# id: (w, h, frames, anims, colour, anchor) - anchor 'feet' = bottom centre at the actor's position, 'centre' else
SHEETS = {
    13: (48, 48, 1, 256, 0xFFE0E040, 'centre'),   # Monster effects (anims 48, 109, 120, 51 ...)
    16: (24, 24, 8, 8, 0xFFFFFFFF, 'centre'),     # Monster.drawAnim(sheets[16], 0..7)
    17: (32, 32, 1, 64, 0xFFC0C0C0, 'centre'),    # always loaded with a script
    18: (40, 8, 22, 16, 0xFF40E0E0, 'centre'),    # charge bar anim 11; prerendered frames 5, 13..21
    21: (32, 32, 1, 16, 0xFFFFA000, 'centre'),    # hit sparks (spawnEffect/spawnSprite sheet 21, anims 1, 7)
    31: (40, 40, 1, 64, 0xFFA0A0FF, 'centre'),    # spawnEffect sheet 31 (props[6] + 2)
    35: (32, 32, 1, 64, 0xFFFF80FF, 'centre'),    # always loaded; CinematicPlayer command 19 effect
    36: (8, 8, 16, 16, 0x80FFFFFF, 'centre'),     # bonus-round overlay, static (anims 0..13)
    40: (32, 32, 1, 64, 0xFFFF4040, 'centre'),    # spawnEffect sheet 40 (anim 36)
    48: (32, 32, 37, 8, 0xFF808080, 'centre'),   # prerendered frames 32..36
    49: (32, 32, 250, 8, 0xFF808080, 'centre'),  # prerendered frames 23, 24, 248, 249
    PLAYER_SHEET: (60, 120, 2, 256, 0xFF3070FF, 'feet'),
    FLAGGED_PLAYER_SHEET: (60, 120, 294, 256, 0xFF3070FF, 'feet'),
    ENEMY_SHEET: (64, 120, 1, 256, 0xFFE03030, 'feet'),
    ENEMY2_SHEET: (80, 130, 1, 256, 0xFFB04000, 'feet'),
    OBJECT_SHEET: (48, 48, 1, 64, 0xFF8B5A2B, 'feet'),
    ITEM_SHEET: (24, 24, 1, 64, 0xFFFFD700, 'feet'),
    CRATE_SHEET: (40, 40, 1, 64, 0xFF6B4A2B, 'feet'),
    HELPER_SHEET: (48, 96, 28, 28, 0xFF40FF40, 'feet'),
    27: (200, 24, 1, 4, 0xFF9090B0, 'centre'),
    29: (300, 40, 1, 4, 0xFF707090, 'centre'),
}


# Monster animations of hitting states (swing 59..62, combos 7..12 and 219..225, 23, 50, 58, 119, skills 156..158, 163,
# 131..141): they show frame 1, whose rect 1 is the attack box (Actor.checkPlayerHit).
PLAYER_ATTACK_ANIMS = (set(range(7, 13)) | {23, 50, 58, 119, 163} | set(range(59, 63)) | set(range(131, 142))
                       | set(range(156, 159)) | set(range(219, 226)))


def player_sheet(w, h, frames, anims, colour):
    """Frame 0 standing, frame 1 punching (fist + attack box in front); rects 0 hurt, 1 attack, 2 body per frame;
    marker cell 0 = frame point 0, the hand / grab point (Actor.readFramePoint(0))."""
    body = (-(w // 2), -h, w, h)
    hand = (0, w // 2 - 6, -h * 2 // 3)
    cells = [('mark', 1, 1), ('fill', w, h, colour), ('fill', 40, 24, 0xFFFFFFFF)]
    parts = [[(1, body[0], body[1]), hand], [(1, body[0], body[1]), (2, w // 2, -h * 3 // 4), hand]]
    rects = [[body, (0, 0, 0, 0), body], [body, (0, -h, w // 2 + 60, h // 2), body]]
    frame_of = [1 if i in PLAYER_ATTACK_ANIMS else 0 for i in range(anims)]
    # frames 2.. exist for the flagged level's prerender ranges only: the body alone
    return gamedata.sheet(cells, parts + [[(1, body[0], body[1])]] * (frames - 2), [[(f, 1)] for f in frame_of],
                          rects=rects + [[]] * (frames - 2))


def sheets():
    """"/4" sheets this module supplies: {sheet id: bytes} (called by gamedata's "/4" builder)."""
    out = {}
    for sid, (w, h, frames, anims, colour, anchor) in SHEETS.items():
        if sid in (PLAYER_SHEET, FLAGGED_PLAYER_SHEET):
            out[sid] = player_sheet(w, h, frames, anims, colour)
            continue
        dy = -h if anchor == 'feet' else -(h // 2)
        out[sid] = gamedata.rect_sheet(w, h, frames, anims, colour, True, -(w // 2), dy)
    return out


# ---------------------------------------------------------------- texts ("/EN" chunk level + 1)

def text_id(level, k):
    return 1000 * (level + 1) + k


def texts():
    """Level text chunks {chunk: {text id: string}}, chunk = level + 1 (gamedata writes them into every text pack)."""
    out = {}
    for level in range(LEVELS):
        if level == FLAGGED:
            lines = ['Swipe to move. Tap to attack.', 'Well done!', 'Good try!']
        else:
            lines = ['Enemies ahead! Walk into one to grab it, then throw it.', 'Stage clear!']
        out[level + 1] = dict((text_id(level, k), s) for k, s in enumerate(lines))
    return out


# ---------------------------------------------------------------- "/8" level scripts

# Record types and fields as Actor reads them (Actor.java: type constants, init(int, short[]), spawnGrid).
T_PLAYER = 2                      # Monster.spawnMonster
T_ENEMY = 40                      # Actor.ENEMY
T_OBJECT = 15                     # Actor.THROWABLE: grab and throw
T_ITEM = 5                        # Actor.PICKUP (type 5 marks no sheet in markScriptSheets: use an always-loaded sheet)
T_GRID = 24                       # fields 15/16 columns/rows, 17/18 spacing (Actor.spawnGrid)
T_PATH = 90                       # FrameData.addFromData
T_PROP = 11                       # a prop that plays its idle animation
T_TRIGGER = 91                    # zone x..x+w (15), y-h..y (16): player inside -> Game.playCinematic(field 12), once
# Fields 5..19 (as Actor.createFromData reads them): 5 gate closed (1) else -1, 6 base animation, 7 hit points (enemies,
# crates), 8 initial status mask 0, 9 layer 100, 10 depth scale 100, 11 warp path point -1, 12 param (enemy: boss-bar
# icon 0..5; pickup coins, -1 = one; trigger: cinematic id), 13 -1, 14 animation variant 0, 15/16 grid columns/rows
# (trigger zone w/h), 17/18 grid spacing px, 19 unused 0
DEFAULTS = [-1, 0, 0, 0, 100, 100, -1, 0, -1, 0, 1, 1, 0, 0, 0]


def rec(rtype, uid, x, y, sheet, **fields):
    """One actor record: type, uid, x, y (px), "/4" sheet, then DEFAULTS; keyword f<i>=v overrides field i."""
    r = [rtype, uid, x, y, sheet] + DEFAULTS
    for k, v in fields.items():
        r[int(k[1:])] = v
    return r


def path_point(uid, x, y, pid):
    """Type 90 (FrameData.addFromData): 1 uid, 2/3 x/y px, 4 id, 5..12 nextId srcY flags w h speed hitY hitWidth."""
    return [T_PATH, uid, x, y, pid, 0, 0, 0, 0, 0, 0, 0, 0]


GROUND_Y = 440                    # feet line of the actors (px), inside the floor band (y 384..511)
LEVEL_W = 50                      # tiles (1600 px) of the play layers


def script(level):
    """Records of one level: player, path point, enemies, object to throw, item, grid of crates (uids ascending,
    < 6000). The level's flow is its "/9" entry: track 1 at the start, track 2 (ending in Game.nextStage) at the end."""
    flagged = level == FLAGGED
    recs = [rec(T_PLAYER, 1, 120, GROUND_Y, FLAGGED_PLAYER_SHEET if flagged else PLAYER_SHEET)]
    recs.append(path_point(2, 300, GROUND_Y, 1))
    recs.append(path_point(3, 1400, GROUND_Y, 2))   # also pads the checkpoint buffer (parseScript sums 2 bytes a record;
                                                    # the grid's 3 crates save 3 x 2 bytes from one record)
    if level in (1, 2, 3):                          # scenery props: they make the loader load the strip sheets
        recs += [rec(T_PROP, 5 + k, 400 + 600 * k, 120 + 40 * k, STRIP_SHEETS[k], f9=20) for k in (0, 1)]
    recs.append(rec(T_TRIGGER, 7, 0, 512, -1, f12=1, f15=400, f16=512))                 # intro: track 1
    recs.append(rec(T_TRIGGER, 8, 32 * LEVEL_W - 200, 512, -1, f12=2, f15=200, f16=512))  # end: track 2
    recs.append(rec(T_ENEMY, 10, 700, GROUND_Y, ENEMY_SHEET, f7=150))
    if flagged:
        recs.append(rec(T_ENEMY, 11, 1000, GROUND_Y, HELPER_SHEET, f7=150))
    else:
        recs.append(rec(T_ENEMY, 11, 1000, GROUND_Y + 40, ENEMY2_SHEET, f7=300))
        recs.append(rec(T_OBJECT, 20, 450, GROUND_Y, OBJECT_SHEET))
        recs.append(rec(T_ITEM, 21, 850, GROUND_Y, ITEM_SHEET, f12=-1))
        recs.append(rec(T_GRID, 22, 1150, GROUND_Y, CRATE_SHEET, f15=3, f16=1, f17=60))  # a row of three crates
    return recs


def script_bytes(recs):
    return b''.join(struct.pack('<B', len(r)) + gamedata.shorts(r) for r in recs)


# ---------------------------------------------------------------- "/9" cinematics

def seg(end, *instrs):
    """Segment: u16 end frame, i8 count, instructions (bytes: opcode + operands)."""
    return struct.pack('<HB', end, len(instrs)) + b''.join(instrs)


def op(code, fmt='', *args):
    return struct.pack('<B' + fmt, code, *args)


def command(c):
    return op(42, 'h', c)                                   # CinematicPlayer.runCommand(c) on the end frame


def move(x, y):
    return op(21, 'hh', x, y)                               # move the layer's actor (camera for kind 1) to x, y


def message(text):
    return op(100, '8h', 0, 0, 0, text, -1, 0, 0, 0)        # BattleScreen.start(0, text, -1, 0, 0, 0)


def layer(kind, segments, uid=None):
    head = struct.pack('<BB', kind, 0) + (struct.pack('<h', uid) if kind in (2, 3) else b'')
    return head + struct.pack('<h', len(segments)) + b''.join(segments)


def track(tid, layers):
    return struct.pack('<hbH', tid, len(layers), 0) + b''.join(layers)


END_CAMERA_X = 600                # where the closing sequence's camera layer pans the view's left edge (px)


def cinematics(level):
    """Track 1 (start, from the trigger at x 0..400): lock input, the first enemy walks in, message. Track 2 (end, from
    the trigger at the right end): camera pan, message, then command 7 (Game.nextStage). A track stops (and drops its message box)
    once every layer has run its last segment, so a message is never the last segment.
    The flagged level 1 (swipes, the player stays in place) runs a timed-sprite round after its message instead of
    locking input: opcodes 101 (pool of sheet-15 sprites), 102 (one sprite, 60 ticks), 103 (fail id 3, success
    id 2: the player pauses until every sprite is resolved, then starts that track); both end tracks end the level."""
    if level == FLAGGED:
        intro = track(1, [layer(2, [
            seg(0, op(23, 'i', 1)),
            seg(25, move(600, GROUND_Y)),
            seg(26, message(text_id(level, 0))),
            seg(27, op(101, 'hh', 0, 0)),
            seg(28, op(102, '5h', 500, 300, 0, 60, 0)),
            seg(29, op(103, 'hh', 3, 2)),
            seg(30),
        ], uid=10)])
    else:
        intro = track(1, [layer(2, [
            seg(0, command(1), op(23, 'i', 1)),           # lock input; keep the enemy mirrored (faces left)
            seg(25, move(600, GROUND_Y)),
            seg(26, message(text_id(level, 0))),            # the box pauses the track until it is closed;
            seg(27),                                        # this last segment keeps the track (and the box) alive
        ], uid=10)])
    tracks = [intro] + [track(tid, [layer(1, [
        seg(0, command(1)),
        seg(20, move(END_CAMERA_X, 0)),                 # the camera pans back over the level
        seg(21, message(text_id(level, k))),
        seg(22, command(7)),
    ])]) for tid, k in ((2, 1), (3, 2))[:2 if level == FLAGGED else 1]]
    return struct.pack('<b', len(tracks)) + b''.join(tracks)


# ---------------------------------------------------------------- "/10" tile layers, "/11" tilesets

TILESET_COLOURS = {1: 0xFF304050, 3: 0xFF506030, 5: 0xFF403040, 6: 0xFF504030, 7: 0xFF605040, 8: 0xFF203040,
                   9: 0xFF404860, 10: 0xFF485040, 11: 0xFF606060, 12: 0xFF283848, 13: 0xFF384858, 15: 0xFF585048}


def tileset(tid):
    """Frames 0 floor, 1 floor edge, 2 scenery block, 3 sky (32 x 32, drawn from the cell's top left)."""
    c = TILESET_COLOURS[tid]
    cells = [('fill', 32, 32, c), ('fill', 32, 32, (c & 0xFF000000) | ((c & 0xFEFEFE) >> 1)),
             ('fill', 32, 32, (c & 0xFF000000) | ((c & 0xFCFCFC) >> 2)), ('fill', 32, 32, 0xFF000000 | (c & 0xFFFFFF) | 0xA0A0C0)]
    return gamedata.sheet(cells, [[(0, 0, 0)], [(1, 0, 0)], [(2, 0, 0)], [(3, 0, 0)]], [[(0, 1)]])


def buffered(level, layer):
    """True when Game.runStep step 5 gives the layer an image buffer of its own or shares layer 5's (loadLayer with
    bufferLayer >= 0): such a layer is painted into an OPAQUE mutable image, so every cell of it must be filled."""
    if layer in (3, 5) and level in (2, 3, 4, 8, 9):
        return True
    return ((level, layer) in ((0, 1), (0, 4), (5, 4), (6, 5), (7, 5), (10, 0), (11, 0))
            or level == 12 and layer in (0, 5))


def tile_layer(level, layer, depth):
    """(header, map, flags) of one layer. Buffered layers are a whole picture: sky (frame 3), floor edge (1) and floor
    (0) in the bottom rows. The reference layer (depth 20/30: 4, or 5 where Game scrolls by 5) is LEVEL_W x 16 tiles,
    wider than 800 and taller than 480 px as Game's parallax needs, floor rows 12..15 (y 384..511); unbuffered it keeps
    only the floor. Other layers are 25 x 15 (800 x 480): buffered, sky + floor rows 12..14; unbuffered, sparse scenery
    blocks in rows 4..5, the rest empty (0xFFFF)."""
    full = buffered(level, layer)
    if depth >= 20:
        w, h = LEVEL_W, 16
    else:
        w, h = 25, 15
    if full or depth >= 20:
        sky = 3 if full else 0xFFFF
        cells = [sky if r < 12 else 1 if r == 12 else 0 for r in range(h) for c in range(w)]
    else:
        cells = [2 if r in (4, 5) and c % 6 < 3 else 0xFFFF for r in range(h) for c in range(w)]
    return struct.pack('<hh', w, h), struct.pack('<%dH' % len(cells), *cells), None  # no flags: transform 0


def layer_blocks():
    blocks = {}
    for level, row in enumerate(ANIM_TABLE):
        for k in range(0, len(row), 4):
            head, cells, flags = tile_layer(level, row[k], row[k + 3])
            base = row[k + 2]
            blocks[base], blocks[base + 1], blocks[base + 2] = cells, flags, head
    return [blocks.get(i) for i in range(max(blocks) + 1)]


def tilesets():
    ids = sorted(set(row[k + 1] for row in ANIM_TABLE for k in range(0, len(row), 4)))
    return [tileset(i) if i in ids else None for i in range(max(ids) + 1)]


# ---------------------------------------------------------------- "/12" remaps, "/3" sounds

def remaps():
    """Blocks 0..4 of Game.cellMapTable: u16 from, u16 to pairs (identity: cell 0 stays cell 0)."""
    return [struct.pack('<HH', 0, 0)] * 5


def midi(note, ticks=24):
    """Smallest standard MIDI file (format 0, 96 ticks per quarter): one note, then end of track."""
    delta = bytes([0x80 | ticks >> 7, ticks & 0x7F]) if ticks > 0x7F else bytes([ticks])   # variable-length
    events = bytes([0, 0x90, note, 0x60]) + delta + bytes([0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events)


def sounds():
    """90 sounds: 0..5 music (longer notes), 6..89 effects; pitch varies with the id."""
    return [midi(48 + i % 36, 192 if i < 6 else 24) for i in range(90)]


# ---------------------------------------------------------------- main

def main():
    gamedata.write('3', gamedata.pack(sounds()))
    gamedata.write('8', gamedata.pack([script_bytes(script(level)) for level in range(LEVELS)]))
    gamedata.write('9', gamedata.pack([cinematics(level) for level in range(LEVELS)]))
    gamedata.write('10', gamedata.pack(layer_blocks()))
    gamedata.write('11', gamedata.pack(tilesets()))
    gamedata.write('12', gamedata.pack(remaps()))


if __name__ == '__main__':
    main()
