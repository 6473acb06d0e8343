#!/usr/bin/env python3
"""Writes the placeholder resources under src/main/resources: flat-colour PNGs
(named without extension, as Ui.loadImage loads them), .sprite files, the 32
.promap maps (linked as Hero.spawnTable says) and silent MIDI tracks.
Standard library only. Run: python3 tools/make_resources.py"""
import ast, os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, '..', 'src', 'main', 'java', 'unnamed')
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')

# colours per kind
UI, PANEL, GROUND, WALL = 0x405070, 0x304060, (0x70a040, 0x80b050, 0x90a060, 0x608050, 0xa09070), 0x503020
WARRIOR, WIZARD, NPC, MONSTER, BOSS, SKILL, SCENERY = 0xd03030, 0x3050d0, 0xe0c040, 0x40a080, 0x8030a0, 0xe060e0, 0x206020


def put(path, data):
    p = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


def chunk(tag, body):
    return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body))


def png(path, w, h, rgb, bands=()):
    """One flat colour; bands = [(x, y, w, h, rgb)] are flat areas over it."""
    rows = [bytearray(rgb.to_bytes(3, 'big') * w) for _ in range(h)]
    for bx, by, bw, bh, c in bands:
        for y in range(by, by + bh):
            rows[y][3 * bx:3 * (bx + bw)] = c.to_bytes(3, 'big') * bw
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    put(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sprite(path, w, h, anims, lift=0, cells=1):
    """`cells` rects of w x h side by side; frame k draws rect k from the feet point
    (dx=-w/2, dy=-h+lift); anims = frame counts of type-0 animations, or (count, frame)."""
    d = struct.pack('>ibbi', 0, 0, 0, cells)
    d += b''.join(struct.pack('>4i', k * w, 0, w, h) for k in range(cells))
    d += struct.pack('>i', cells)
    d += b''.join(struct.pack('>7i4i', 1, 0, 0, 0, 0, 0, 0, k, -w // 2, -h + lift, 0) for k in range(cells))
    d += struct.pack('>i', len(anims))
    for a in anims:
        n, k = a if isinstance(a, tuple) else (a, 0)
        d += struct.pack('>ibi', n, 0, 0) + struct.pack('>%di' % n, *[k] * n)
    put(path, d)


def actor(path, w, h, rgb, anims, lift=0):
    png(path, w, h, rgb)
    sprite(path + '.sprite', w, h, anims, lift)


def java_table(cls, name):
    text = open(os.path.join(SRC, cls + '.java'), encoding='utf-8').read()
    body = re.search(name + r'\s*(?:\[\])?\s*=\s*(\{.*?\});', text, re.S).group(1)
    return ast.literal_eval(re.sub(r'//[^\n]*', '', body).replace('{', '[').replace('}', ']'))


# ---- user interface, menus, shops ----
for path, w, h in [('ui/yes_no', 28, 12), ('ui/arrow', 44, 11), ('ui/press', 16, 16), ('ui/equip', 752, 16),
                   ('ui/ui5_3', 160, 180), ('ui/xg', 8, 10), ('ui/ui0_0', 150, 200), ('ui/ui0_1_0', 180, 200),
                   ('ui/ui0_1_1', 40, 20), ('ui/ui0_1_2', 40, 20), ('ui/ui1_0', 180, 200), ('ui/ui2_0', 180, 200),
                   ('ui/ui3_0', 180, 200), ('ui/ui3_1', 60, 50), ('ui/ui3_2', 40, 18), ('ui/ui3_3', 40, 18),
                   ('ui/ui3_4', 60, 50), ('ui/ui3_5', 40, 18), ('ui/ui3_6', 40, 18), ('ui/ui4_0', 180, 200),
                   ('ui/ui5_0', 180, 200), ('ui/ui5_1', 80, 72), ('ui/ui5_2', 80, 72),
                   ('skill/skill_icon', 192, 16), ('obj/choice', 40, 40), ('obj/mission', 160, 200),
                   ('obj/shop', 160, 190), ('obj/shop0', 160, 60), ('obj/better0', 160, 190), ('obj/better1', 16, 16),
                   ('obj/better2', 160, 60), ('obj/better3', 136, 8), ('menu/cg', 600, 175), ('menu/main0', 240, 320),
                   ('menu/ar0', 8, 8), ('menu/ar1', 6, 6), ('menu/ar2', 4, 4),
                   ('fight/pointer', 9, 9), ('fight/fight_2', 80, 5), ('fight/fight_3', 200, 24),
                   ('fight/fight_6', 165, 30), ('fight/fight_7', 240, 40), ('fight/fight_8', 14, 26),
                   ('fight/fight_9', 144, 96), ('fight/fight_10', 200, 100), ('fight/fight_11', 240, 68),
                   ('fight/miss', 24, 10)]:
    png(path, w, h, UI if w < 100 else PANEL)
for i in range(1, 6):
    png('ui/ui1_%d' % i, 16, 16, UI)  # loaded, never drawn
for i in range(4):
    png('ui/num%d' % i, 80, 10, 0xf0f0f0)
png('ui/ui1_6', 40, 48, WARRIOR)
png('ui/ui1_7', 40, 48, WIZARD)
png('menu/menu_letter', 96, 120, UI, [(0, 20 * i, 96, 20, 0x405070 + 0x181818 * i) for i in range(6)])
png('fight/fight_0', 1, 5, WARRIOR)
png('fight/fight_1', 1, 5, WIZARD)
png('fight/fight_4', 56, 71, WARRIOR)
png('fight/fight_5', 56, 71, WIZARD)
for i in range(4):
    png('fight/back_%d' % i, 240, 252, GROUND[i + 1])
actor('fight/levelup', 48, 16, 0xf0e020, [12, 12, 8])

# ---- heroes (map sheets: 8 animations; battle sheets: see battle.md 3.4) ----
actor('hero/hero_0', 16, 24, WARRIOR, [4] * 8, lift=4)
actor('hero/hero_1', 16, 24, WIZARD, [4] * 8, lift=4)
actor('hero/hero_2', 24, 40, WARRIOR, [4, 4, 4, 4, 14, 6, 14, 17, 64, 64])
actor('hero/hero_3', 24, 40, WIZARD, [4, 4, 4, 4, 40, 6, 17, 17])

# ---- monsters: spr_<family>.sprite shared by the colour variants spr_<family>_<v> ----
for fam, (variants, size, rgb) in enumerate([(5, 32, MONSTER), (3, 32, MONSTER), (3, 32, MONSTER), (3, 32, MONSTER),
                                             (2, 48, MONSTER), (2, 48, MONSTER), (1, 64, BOSS), (1, 64, BOSS),
                                             (1, 64, BOSS)]):
    sprite('spx/spr_%d.sprite' % fam, size, size, [4, 8, 8, 6, 8])  # idle, attack, attack, hurt, dying
    for v in range(variants):
        png('spx/spr_%d_%d' % (fam, v), size, size, rgb + 0x0c1800 * fam + 0x200020 * v)

# ---- skill effects: 4 animations each, frame counts from battle.md 3.3 (+2) ----
FRAMES = {0: [12], 1: [12], 2: [6, 10, 23], 3: [12], 4: [13, 23, 55], 5: [5], 6: [10, 15, 37, 37], 7: [42],
          8: [6], 9: [6], 10: [5], 11: [5], 12: [6], 13: [6], 14: [7], 15: [8], 16: [7], 17: [36], 18: [38],
          19: [33], 20: [7], 21: [10], 22: [10]}
for sid, counts in FRAMES.items():
    actor('skill/skill_%d' % sid, 32, 32, SKILL, (counts + [counts[-1]] * 4)[:4])

# ---- NPCs (kinds the maps use), portraits, quest banner, chest with closed/open frames ----
for k in range(7):
    actor('npc/npc_%d' % k, 16, 24, NPC + 0x000808 * k, [4], lift=4)
    png('npc/npc_%d_0' % k, 24, 12, NPC + 0x000808 * k)
actor('npc/npc_13', 16, 24, 0x40e0e0, [4], lift=4)
png('npc/npc_10', 32, 16, 0x806020, [(16, 0, 16, 16, 0xf0d000)])
sprite('npc/npc_10.sprite', 16, 16, [(4, 0), (4, 1)], lift=4, cells=2)
png('npc/ts', 36, 12, 0x808080, [(12, 0, 12, 12, 0x40d040), (24, 0, 12, 12, 0xf0a000)])

# ---- tilesets (tile 0 ground, tile 1 wall) and scenery objects ----
for ts in range(5):
    png('map/map_%d' % ts, 32, 16, GROUND[ts], [(16, 0, 16, 16, WALL)])
png('map/60', 32, 48, SCENERY)  # tree: blocks its bottom third (cells col..col+1 of its row)
png('map/64', 48, 48, 0x906040)  # house: blocks its bottom half
png('map/66', 16, 16, 0xc04080)  # flowers (67 = mirrored 66), no block

# ---- maps ----
SPAWN, TILESET = java_table('Hero', 'spawnTable'), java_table('Camera', 'mapNumbers')
SPECIAL = {  # (col, row) -> event code
    0: {(10, 4): 20, (14, 4): 21, (18, 4): 22, (6, 12): 23, (10, 12): 24, (14, 12): 25, (18, 12): 26,
        (4, 8): 30, (16, 8): 33, (22, 6): 66, (25, 6): 67, (20, 30): 64, (25, 30): 64},
    1: {(5, 20): 30, (3, 10): 60, (24, 15): 60, (4, 30): 60, (24, 30): 60},
}
for m, boss in {6: 28, 11: 27, 16: 29, 22: 31, 31: 32}.items():
    SPECIAL[m] = {(7, 15): boss, (7, 14): 15}
for m in (3, 8, 13, 18, 24, 28):
    SPECIAL[m] = {(3, 3): 30}
for m in range(32):
    w, h = (30, 40) if m < 2 else (15, 20)
    ev = {(c, r): 5 for c in range(w) for r in range(h) if c in (0, w - 1) or r in (0, h - 1)}
    for side in (1, 2, 3, 4):  # exit code % 10: 1 top, 2 bottom, 3 left, 4 right
        exits = [e for e in SPAWN[m] if e[0] % 10 == side]
        for i, (code, target) in enumerate(exits):
            back = [c for c, t in SPAWN[target] if t == m]
            assert len(back) == 1, (m, target)
            if side < 3:
                c = (i + 1) * w // (len(exits) + 1)
                cell, inner = ((c, 0), (c, 1)) if side == 1 else ((c, h - 1), (c, h - 2))
            else:
                r = (i + 1) * h // (len(exits) + 1)
                cell, inner = ((0, r), (1, r)) if side == 3 else ((w - 1, r), (w - 2, r))
            assert inner not in ev
            ev[cell], ev[inner] = code, back[0] + 5
    if m > 1:
        SPECIAL.setdefault(m, {}).update({(2, 16): 60, (11, 16): 60})
    assert not set(SPECIAL[m]) & set(ev)
    ev.update(SPECIAL[m])
    ground = bytes(2 if ev.get((c, r)) == 5 else 1 for r in range(h) for c in range(w))
    events = bytes(ev.get((c, r), 0) for r in range(h) for c in range(w))
    put('map/map_%d_%d.promap' % (m, TILESET[m]), bytes([w, h]) + ground + bytes(w * h) + events)

# ---- silent music: type-0 MIDI, one track holding a delta and end-of-track ----
for n in (1, 2, 3):
    put('sound/%d.mid' % n, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 4) + b'\x60\xff\x2f\x00')
