#!/usr/bin/env python3
"""Writes the game's world content: script packs, maps, sprites and their placeholder sheets.

    python3 tools/make_world.py           write everything, then check it
    python3 tools/make_world.py --check   only read back and check what is on disk

Output, under src/main/resources:
    pak/NAME       script packs   (MapLoader type 0; ScriptEngine runs blob 0 first)
    dat/NAME.dat   maps           (MapLoader type 1; opcode 4 "4|NAME")
    sr/NAME.sr     sprites        (MapLoader type 2 for map actors, type 4 for createEntity)
    Image/*.png    flat one-colour sheets named by the .dat/.sr files (never overwritten)

The world (tile coordinates are col,row; every map has walls round the edge, water, a ledge,
lava, black void tiles and a yellow trigger door; every setup is 4, 17.., 3, 27, 35, 42):

  k3.p     village, the new-game pack (GameMidlet.newGamePack). Intro on the first visit
           (jq=0): camera pan 36/42, dialogue 16, elder walks 11/30, effect 37, message 39.
           npc0 elder (face): quest with a choice 26 read back by 5/6/7, shows npc3 with 44.
           npc3 Xiaohu (face, hidden until the quest): dialogue 54, walks, sets jq=9.
           npc1 granny (face): shop, 48 buy / 53 sell.   npc2 post station: big map 43.
           door (10,0): gate to k1.p (29), or pushed back (50).  door (4,4): locked, 39 + 50.
           bx1 chest: two capture nets (46) once (story flag chest=1), then empty.
           Tasks: the intro opens main task 1 (taskMain), Xiaohu main task 2, the station
           (big map open) task 3; the elder's quest is side task 0 (56: open 1, done 20).
  k1.p     training ground (FightScene.fightTag: a lost fight here only heals the pets).
           Random encounters 20 (guai5, guai6, the fire rat guai20).  npc4 challenger: fight 34.  npc5 pet keeper: 57/58/59.
  l0.p     big-map destination 0: sign (big map); random encounters 20 with the crab guai12.
  l5.p     destination 1 (9 <= jq < 18): npc5 timed task 40 (30 s); npc6 stone ends it
           (task_value=100, jq=18).  Time out -> task100.pak.
  task100.pak  the time-out room: sign, door back to l5.p.
  n1.p     destination 1 (jq >= 18): npc7 guide 60, opens every destination (jq=45).
  o0.p     destination 2: npc8 shows a CG screen 49.
  p0.p     destination 3: npc10 back to the main menu 55.
  q1.p, r5.p   destinations 4 and 5: sign.
  Every map but k3 has a door (9,21) back to k3.p and a sign npc2 that opens the big map.
"""

import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, "src", "main", "resources")

# The three "special" codes of every .dat and .sr file. A part whose code equals one of them is
# a box, stored as -code (MapLoader) and matched against Actor.extentBoxCode/collisionBoxCode/spareBoxCode:
#   EXTENT (first)  the drawing extent used by SpriteLayerManager.paintSprites
#   BOX    (second) the collision box (moveSprite -> resolveTileCollision / checkSpriteHits)
#   SPARE  (third)  unused.
# Positive values keep -code clear of the image indices, which start at 0.
EXTENT, BOX, SPARE = 100, 101, 102
TILE = 16


# ---------------------------------------------------------------------------------------------
# Binary writers (big-endian, the layout MapLoader.load reads)

class Out:
    def __init__(self):
        self.b = bytearray()
        self.s16(0)                      # every file starts with one ignored short

    def u8(self, v):
        self.b += struct.pack(">B", v)

    def s8(self, v):
        self.b += struct.pack(">b", v)

    def s16(self, v):
        self.b += struct.pack(">h", v)

    def utf(self, s):                    # DataInput.readUTF (ASCII names only)
        data = s.encode("ascii")
        self.s16(len(data))
        self.b += data

    def save(self, path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(self.b)


def write_pak(name, scripts):
    """scripts: list of (script name, [instruction, ...]); blob 0 is the map setup."""
    out = Out()
    out.s8(len(scripts))
    for script_name, lines in scripts:
        blob = "^".join(lines).encode("utf-8")
        out.utf(script_name)
        out.s16(len(blob))
        out.b += blob
    out.save(os.path.join(RES, "pak", name))


def write_parts(out, parts):
    out.s16(len(parts))
    for x, y, w, h, code, transform in parts:
        out.s16(x), out.s16(y), out.s16(w), out.s16(h), out.s8(code), out.s8(transform)


def write_sr(name, sprite):
    """sprite: dict(images=[png], parts=[(x, y, w, h, code, transform)],
    states=[[frame, ...], ...]) where a frame is [(part, dx, dy), ...]."""
    out = Out()
    out.u8(len(sprite["images"]))
    for image in sprite["images"]:
        out.utf(image)
    out.s8(EXTENT), out.s8(BOX), out.s8(SPARE)
    write_parts(out, sprite["parts"])
    out.s16(len(sprite["states"]))
    for frames in sprite["states"]:
        out.s16(len(frames))
        for frame in frames:
            out.s16(len(frame) * 3)
            for part, dx, dy in frame:
                out.s16(part), out.s16(dx), out.s16(dy)
    out.save(os.path.join(RES, "sr", name + ".sr"))


def write_png(name, w, h, rgb):
    """A flat one-colour RGB PNG. Existing files are left alone."""
    path = os.path.join(RES, "Image", name)
    if os.path.exists(path):
        return
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)
    row = b"\0" + bytes(rgb) * w
    png = (b"\x89PNG\r\n\x1a\n"
           + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
           + chunk(b"IDAT", zlib.compress(row * h))
           + chunk(b"IEND", b""))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(png)


# ---------------------------------------------------------------------------------------------
# Maps (type 1). One char per tile:  char: (tile entry or None for empty, meta)

MAP_FILES = ["GROUND", "t_wall.png", "t_water.png", "t_ledge.png", "t_lava.png",
             "t_house.png", "t_door.png", "o_tree.png"]       # GROUND is the map's own
TILES = {
    ".": (0, 0),      # ground
    "T": (0, 0),      # ground with a tree object on it
    "#": (1, 1),      # wall (meta 1 blocks; only the dragon, pet 4, passes)
    "~": (2, 2),      # water: crab (guai12) or dragon
    "^": (3, 3),      # ledge: fire rat (guai20) or dragon
    "*": (4, 4),      # lava: fire rat or dragon
    "H": (5, 5),      # house (meta 5 always blocks)
    "D": (6, 10),     # trigger: runs the script of script 0's matching 27 entry
    " ": (None, 1),   # empty tile id (-1 after loading) drawn with black.png, blocked
}
TILE_COLOURS = {"t_wall.png": (90, 90, 90), "t_water.png": (40, 90, 220),
                "t_ledge.png": (150, 110, 60), "t_lava.png": (220, 60, 20),
                "t_house.png": (160, 40, 40), "t_door.png": (240, 220, 40)}

K3_MAP = [
    "##########D###########",
    "#....................#",
    "#.HHHH........HHHH...#",
    "#.HHHH........HHHH...#",
    "#.HHDH........HHHH...#",
    "#....................#",
    "#..T..............T..#",
    "#....................#",
    "#....................#",
    "#....................#",
    "#....~~~~............#",
    "#....~~~~.....^^^^^..#",
    "#....~~~~............#",
    "#....................#",
    "#..**........T.......#",
    "#..**................#",
    "#....................#",
    "#....................#",
    "#................    #",
    "#................    #",
    "#................    #",
    "######################",
]

FIELD_MAP = [
    "####################",
    "#  ................#",
    "#  ..~~~~....^^^^..#",
    "#....~~~~..........#",
    "#....~~~~..........#",
    "#..................#",
    "#..T...........T...#",
    "#..................#",
    "#..................#",
    "#.......****.......#",
    "#.......****.......#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#########D##########",
]

# map name: (layout, ground colour)
MAPS = {
    "k3": (K3_MAP, (90, 170, 70)),
    "k1": (FIELD_MAP, (150, 150, 110)),
    "l0": (FIELD_MAP, (70, 150, 90)),
    "l5": (FIELD_MAP, (120, 160, 60)),
    "task100": (FIELD_MAP, (110, 80, 120)),
    "n1": (FIELD_MAP, (60, 140, 140)),
    "o0": (FIELD_MAP, (170, 140, 80)),
    "p0": (FIELD_MAP, (130, 130, 170)),
    "q1": (FIELD_MAP, (80, 120, 60)),
    "r5": (FIELD_MAP, (170, 110, 110)),
}


def write_dat(name, layout, ground):
    files = [("g_%s.png" % name) if f == "GROUND" else f for f in MAP_FILES]
    out = Out()
    out.u8(len(files))
    for f in files:
        out.utf(f)
    out.s8(EXTENT), out.s8(BOX), out.s8(SPARE)
    # tile rectangles: entry k is the whole 16x16 image of file k
    out.s16(7)
    for k in range(7):
        out.s16(0), out.s16(0), out.s8(TILE), out.s8(TILE), out.s8(k), out.s8(0)
    out.s16(len(layout)), out.s16(len(layout[0]))
    trees = []
    for row, line in enumerate(layout):
        for col, ch in enumerate(line):
            entry, meta = TILES[ch]
            out.s8(0 if entry is None else entry + 1)
            out.s8(meta)
            if ch == "T":
                trees.append((row, col))
    # object parts ("doors"): the tree picture, its drawing extent and its collision box
    write_parts(out, [(0, 0, 16, 24, files.index("o_tree.png"), 0),
                      (0, 0, 16, 24, EXTENT, 0),
                      (0, 0, 12, 8, BOX, 0)])
    # objects of kind 1 (trees) at (row, col); kind k animates with group k-1
    out.s8(1)
    out.s8(1), out.s8(len(trees))
    for row, col in trees:
        out.s8(row), out.s8(col)
    out.s8(1)                      # one group
    out.s8(1)                      # of one frame
    frame = [0, -8, -20, 1, -8, -20, 2, -6, -4]
    out.s8(len(frame))
    for v in frame:
        out.s16(v)
    out.save(os.path.join(RES, "dat", name + ".dat"))
    write_png(files[0], TILE, TILE, ground)
    for f, rgb in TILE_COLOURS.items():
        write_png(f, TILE, TILE, rgb)
    write_png("o_tree.png", 16, 24, (30, 110, 30))


# ---------------------------------------------------------------------------------------------
# Sprites. Sheets are flat colours; parts cut 16x24 (or other) cells out of them.

def frame(pictures, dy=0, box=(3, -6, -4)):
    """One frame: the picture parts (moved by dy), then the extent box (part 2) and the
    collision box (part 3) at the feet. Parts are centred on x so mirroring does not move them."""
    return [(p, x, y + dy) for p, x, y in pictures] + [(2, -8, -20), box]


def character(name, rgb):
    """An NPC: states 0-2 stand up/down/side, 3-5 walk up/down/side (the digit in "4D")."""
    parts = [(0, 0, 16, 24, 0, 0),       # 0 picture, frame A
             (16, 0, 16, 24, 0, 0),      # 1 picture, frame B
             (0, 0, 16, 24, EXTENT, 0),  # 2 extent
             (0, 0, 12, 8, BOX, 0)]      # 3 collision box
    stand = [frame([(0, -8, -20)])]
    walk = [frame([(0, -8, -20)]), frame([(1, -8, -20)], dy=-2)]
    write_png("sr_%s.png" % name, 32, 24, rgb)
    return {"images": ["sr_%s.png" % name], "parts": parts,
            "states": [stand, stand, stand, walk, walk, walk]}


def player():
    """States (FightScene.setPlayerState): 100/101 on foot -> 0-2 stand, 3-5 walk (up, down,
    side; left is the side state mirrored). Riding (petTable modelNumber -> state): guai12 102/103
    -> 6-11, guai20 104/105 -> 12-17, guai14 106/107 -> 18-23, guai9 (dragon) 108/109 -> 24.
    25-28: spare poses for opcode 38 "38|player|25|n" (centerCamera returns them to 100)."""
    images = ["sr_player.png", "sr_ride12.png", "sr_ride20.png", "sr_ride14.png", "sr_ride9.png"]
    parts = [(0, 0, 16, 24, 0, 0),       # 0 rider, frame A
             (16, 0, 16, 24, 0, 0),      # 1 rider, frame B
             (0, 0, 16, 24, EXTENT, 0),  # 2 extent
             (0, 0, 8, 6, BOX, 0),       # 3 collision box (small: 6 px steps, 16 px tiles)
             (0, 0, 24, 12, 1, 0),       # 4 crab (guai12)
             (0, 0, 24, 12, 2, 0),       # 5 fire rat (guai20)
             (0, 0, 24, 12, 3, 0),       # 6 guai14
             (0, 0, 32, 16, 4, 0)]       # 7 dragon (guai9)
    def ride(rider, mount=None, dy=0):
        pictures = []
        if mount is not None:                    # the pet under the rider
            pictures.append((mount, -16 if mount == 7 else -12, -10))
        pictures.append((rider, -8, -20 if mount is None else -28))
        return frame(pictures, dy, box=(3, -4, -2))
    def stand(mount=None):
        return [ride(0, mount)]
    def walk(mount=None):
        return [ride(0, mount), ride(1, mount, dy=-2)]
    states = []
    for mount in (None, 4, 5, 6):
        states += [stand(mount)] * 3 + [walk(mount)] * 3
    states.append(walk(7))                       # 24 dragon
    states += [stand()] * 4                      # 25-28
    write_png("sr_player.png", 32, 24, (40, 60, 200))
    write_png("sr_ride12.png", 24, 12, (200, 80, 60))
    write_png("sr_ride20.png", 24, 12, (240, 140, 20))
    write_png("sr_ride14.png", 24, 12, (120, 200, 200))
    write_png("sr_ride9.png", 32, 16, (200, 200, 230))
    return {"images": images, "parts": parts, "states": states}


def face(name, rgb):
    """Dialogue portrait (loadFaceData "npc0face1" -> state 1): two variants."""
    write_png("sr_%s.png" % name, 80, 40, rgb)
    return {"images": ["sr_%s.png" % name],
            "parts": [(0, 0, 40, 40, 0, 0), (40, 0, 40, 40, 0, 0)],
            "states": [[[(0, -20, -44)]], [[(1, -20, -44)]]]}


def effect(image):
    """Effects (opcode 37, skills): state 0 grows, state 1 (skill tiers 3-4) shrinks; they end
    on their last frame."""
    sizes = [8, 14, 20, 26, 32, 32]
    parts = [(0, 0, s, s, 0, 0) for s in sizes]
    grow = [[(i, -s // 2, -s // 2)] for i, s in enumerate(sizes)]
    return {"images": [image], "parts": parts, "states": [grow, grow[::-1]]}


def blinker(image, w, h, rgb, dx, dy, step=(0, -2), frames=2):
    """One state of a few frames, the picture moving by step each frame."""
    write_png(image, w, h, rgb)
    return {"images": [image], "parts": [(0, 0, w, h, 0, 0)],
            "states": [[[(0, dx + step[0] * i, dy + step[1] * i)] for i in range(frames)]]}


def ui_fight():
    """Battle action ring (drawActionMenu): state 0 opens (plays once), states 1-6 show the
    chosen action raised: 1 attack, 2 shop/items(14), 3 bag(9), 4 flee, 5 switch pet, 6 event."""
    write_png("sr_ui_fight.png", 16, 16, (230, 200, 60))
    parts = [(0, 0, 16, 16, 0, 0)]
    def ring(spread, raised=-1):                 # six icons, spread 1..4 quarters of full
        return [(0, (16 * i - 40) * spread // 4 - 8, 40 - (6 if i == raised else 0))
                for i in range(6)]
    states = [[ring(1), ring(2), ring(3), ring(4)]]
    states += [[ring(4, k - 1)] for k in range(1, 7)]
    return {"images": ["sr_ui_fight.png"], "parts": parts, "states": states}


NPC_COLOURS = {"npc0": (120, 80, 40), "npc1": (200, 120, 160), "npc2": (140, 100, 60),
               "npc3": (240, 160, 40), "npc4": (160, 40, 160), "npc5": (60, 160, 200),
               "npc6": (120, 120, 120), "npc7": (40, 180, 120), "npc8": (200, 200, 80),
               "npc10": (100, 100, 200), "bx1": (180, 140, 40)}
FACES = {"playerface": (80, 100, 230), "npc0face": (150, 100, 60),
         "npc1face": (220, 140, 180), "npc3face": (250, 180, 60)}   # FightScene.loadFaceData


def all_sprites():
    sprites = {"player": player()}
    for name, rgb in NPC_COLOURS.items():
        sprites[name] = character(name, rgb)
    for name, rgb in FACES.items():
        sprites[name] = face(name, rgb)
    write_png("sr_fx.png", 32, 32, (255, 240, 160))
    for i in range(22):                                  # GameData.effectNames
        sprites["tx%d" % i] = effect("sr_fx.png")
    sprites["ui_fight"] = ui_fight()
    sprites["ui_select"] = blinker("sr_ui_select.png", 8, 8, (255, 255, 255), -10, -12, (2, 0))
    sprites["tx_ke"] = blinker("sr_tx_ke.png", 24, 24, (220, 40, 40), -12, -12, (0, -4), 3)
    sprites["tx_qu"] = blinker("sr_tx_qu.png", 24, 24, (40, 120, 220), -12, -12, (0, -4), 3)
    sprites["start"] = blinker("sr_start.png", 24, 24, (250, 210, 90), -12, -12)
    sprites["paopao8"] = blinker("sr_paopao8.png", 12, 12, (255, 80, 80), -6, -12)
    sprites["guai8"] = blinker("sr_guai8.png", 32, 32, (150, 60, 150), -16, -16, (0, 0), 1)
    return sprites


# ---------------------------------------------------------------------------------------------
# Scripts. One list item per instruction; fields joined with "|".

def setup(map_name, player_at, actors, triggers, extra=()):
    """Script 0: 4 load map, 17 actors, 3 build the renderer, 27 triggers, 35 start the map,
    42 camera follows the player. actors: (name, facing, col, row, talk script)."""
    col, row, facing = player_at
    lines = ["4|%s" % map_name, "17|player|%s|%d|%d|idle|0" % (facing, col, row)]
    lines += ["17|%s|%s|%d|%d|%s|1" % a for a in actors]
    lines.append("3")
    lines += ["27|%d|%d|%s" % t for t in triggers]
    lines += ["35", "42"]
    return ("main", lines + list(extra))


def sign(text, map_index):
    return ["16|-1|%s" % text, "26|打开大地图|留在这里", "5|select=0", "43|%d" % map_index, "6"]


def destination(map_name, text, map_index, npcs=(), scripts=(), back=("29|k3.p|1",), extra=()):
    """A big-map destination: player by the door (9,21), which runs "back" (to k3.p)."""
    actors = [("npc2", "1D", 11, 18, "sign")] + list(npcs)
    return [setup(map_name, (9, 19, "U"), actors, [(9, 21, "exit")], extra),
            ("idle", ["6"]),
            ("exit", list(back)),
            ("sign", sign(text, map_index))] + list(scripts)


PACKS = {
    "k3.p": [
        setup("k3", (10, 16, "U"),
              [("npc0", "1D", 10, 8, "elder"), ("npc1", "1D", 16, 5, "shop"),
               ("npc2", "1D", 18, 9, "station"), ("npc3", "1D", 18, 16, "xiaohu"),
               ("bx1", "1D", 3, 8, "chest")],
              [(10, 0, "gate"), (4, 4, "locked")],
              ["5|jq<9", "44|npc3|false", "6",          # Xiaohu shows once the quest is on
               "5|ask=1", "44|npc3|true", "6",
               "5|jq=0",                                # first visit only
               "36|10|8",
               "16|npc0face0|孩子，你终于醒了！欢迎来到仙宠村。",
               "11|npc0|4D|10|10",
               "16|npc0face1|村里最近不太平。有空来找我说说话吧。",
               "11|npc0|3U|10|8",
               "30|npc0|10|8|1D",
               "42",
               "37|tx0|10|16|8|8|false",
               "39|按5键与人交谈，左软键打开菜单。|false",
               "7|taskMain=1",
               "7|jq=1",
               "6"]),
        ("idle", ["6"]),
        ("elder", ["5|jq>8",
                   "16|npc0face0|谢谢你找回了小虎！去驿站看看吧，那里能去更远的地方。",
                   "15", "6",
                   "5|ask=1",
                   "16|npc0face1|小虎应该就在村子东南边，快去找找吧。",
                   "15", "6",
                   "16|npc0face0|孩子，小虎一早出门就没回来，你能帮我找找他吗？",
                   "26|好的，我去找|现在没空",
                   "5|select=0",
                   "7|ask=1",
                   "56|0|1",
                   "44|npc3|true",
                   "37|tx1|18|16|8|8|false",
                   "39|东南边好像有人影……|false",
                   "6",
                   "5|select=1",
                   "16|npc0face1|唉，那我再等等吧。",
                   "6"]),
        ("xiaohu", ["5|jq<9",
                    "54|npc3face0|呜呜……我迷路了。谢谢你来找我！",
                    "7|jq=9",
                    "7|taskMain=2",
                    "56|0|20",
                    "11|npc3|3U|18|13",
                    "30|npc3|18|13|1D",
                    "54|npc3face1|村口的驿站现在可以去更远的地方了！",
                    "15", "6",
                    "54|npc3face1|谢谢你带我回家！"]),
        ("shop", ["16|npc1face0|我这里有各种道具，要买还是要卖？",
                  "26|买东西|卖东西|离开",
                  "5|select=0", "48", "6",
                  "5|select=1", "53", "6"]),
        ("station", ["5|jq<9",
                     "16|-1|驿站：现在只有近处的路是通的。",
                     "6",
                     "7|taskMain=3",
                     "16|-1|驿站：从这里可以去往远方。",
                     "26|打开大地图|算了",
                     "5|select=0", "43|0", "6"]),
        ("gate", ["16|playerface0|要去村外的训练场吗？",
                  "26|去训练场|不去",
                  "5|select=0", "29|k1.p|1", "6",
                  "5|select=1", "50", "6"]),
        ("locked", ["39|门锁着，进不去。|false", "50"]),
        ("chest", ["5|chest=1", "39|宝箱是空的。|false", "15", "6",
                   "7|chest=1", "46|17|2", "39|得到捕兽网x2！|false"]),
    ],
    "k1.p": destination(
        "k1", "训练场：在这里战败不会有损失。", 0,
        [("npc4", "1D", 5, 14, "challenge"), ("npc5", "1D", 14, 14, "keeper")],
        [("challenge", ["16|-1|想和我的仙宠比试一下吗？",
                        "26|来吧|下次吧",
                        "5|select=0", "34|fight_mid|guai7|3|k1.p|0|-1", "6"]),
         ("keeper", ["16|-1|我是仙宠管理员，要做什么？",
                     "26|放生仙宠|寄存仙宠|取回仙宠|离开",
                     "5|select=0", "57", "6",
                     "5|select=1", "58", "6",
                     "5|select=2", "59", "6"])],
        extra=["20|fight_mid|3|guai5|guai6|guai20|30%|2|5|k1.p|-1",   # random encounters here
               "5|fight_Value=3",                             # back from the challenge
               "39|挑战结束！|false",
               "7|fight_Value=0",
               "6"]),
    "l0.p": destination("l0", "这里是青草坡。", 0,
                        extra=["20|fight_mid|1|guai12|30%|2|5|l0.p|-1"]),
    "l5.p": destination(
        "l5", "这里是石碑林。", 1,
        [("npc5", "1D", 5, 14, "trial"), ("npc6", "1D", 14, 6, "stone")],
        [("trial", ["5|jq>17",
                    "16|-1|你已经通过了试炼。",
                    "15", "6",
                    "16|-1|试炼：三十秒内走到北边的石碑！",
                    "26|开始|等一下",
                    "5|select=0", "40|30", "39|计时开始！|false", "6"]),
         ("stone", ["5|task_value=-1",
                    "7|task_value=100",
                    "7|jq=18",
                    "37|tx2|14|6|8|8|false",
                    "16|-1|试炼完成！远方的道路开启了。",
                    "15", "6",
                    "16|-1|一块古老的石碑。"])]),
    "task100.pak": destination(
        "task100", "时间到了，试炼失败！", 1,
        back=["16|-1|回石碑林再试一次吧。", "29|l5.p|1"],
        extra=["7|task_value=0"]),                # the stone no longer counts the lost run
    "n1.p": destination(
        "n1", "这里是清水湾。", 1,
        [("npc7", "1D", 5, 14, "guide")],
        [("guide", ["16|-1|远方的路都已打通，去大地图看看吧。",
                    "7|jq=45",
                    "60|0|0",
                    "39|大地图的所有地点都已开启！|false"])]),
    "o0.p": destination(
        "o0", "这里是古树林。", 2,
        [("npc8", "1D", 5, 14, "story")],
        [("story", ["16|-1|我给你看一幅画。",
                    "49|CG2|很久以前，仙宠和人们一起生活在这片大陆上。@按右软键跳过。"])]),
    "p0.p": destination(
        "p0", "这里是天边崖。", 3,
        [("npc10", "1D", 5, 14, "farewell")],
        [("farewell", ["16|-1|要结束旅程，回到主菜单吗？",
                       "26|回主菜单|继续冒险",
                       "5|select=0", "55", "6"])]),
    "q1.p": destination("q1", "这里是火山口。", 4),
    "r5.p": destination("r5", "这里是龙之巢。", 5),
}


def generate():
    for name, (layout, ground) in MAPS.items():
        write_dat(name, layout, ground)
    for name, sprite in all_sprites().items():
        write_sr(name, sprite)
    for name, scripts in PACKS.items():
        write_pak(name, scripts)


# ---------------------------------------------------------------------------------------------
# Checker: reads the files back the way MapLoader.load does, then cross-checks references.

class Reader:
    def __init__(self, path):
        with open(path, "rb") as f:
            self.d = f.read()
        self.i = 0
        self.s16()                       # the ignored short

    def take(self, n):
        if self.i + n > len(self.d):
            raise ValueError("file ends early at byte %d" % self.i)
        v = self.d[self.i:self.i + n]
        self.i += n
        return v

    def u8(self):
        return struct.unpack(">B", self.take(1))[0]

    def s8(self):
        return struct.unpack(">b", self.take(1))[0]

    def s16(self):
        return struct.unpack(">h", self.take(2))[0]

    def utf(self):
        return self.take(struct.unpack(">H", self.take(2))[0]).decode("utf-8")

    def specials(self):
        return [-99 if v == -1 else v for v in (self.s8(), self.s8(), self.s8())]

    def done(self):
        if self.i != len(self.d):
            raise ValueError("%d bytes left over" % (len(self.d) - self.i))


def read_pak(path):                      # case 0
    r = Reader(path)
    blobs = []
    for _ in range(r.s8()):
        name = r.utf()
        blobs.append((name, r.take(r.s16())))
    r.done()
    return blobs


def read_dat(path, pool):                # case 1; pool is the loader's string pool
    r = Reader(path)
    files = []
    for _ in range(r.u8()):
        f = r.utf()
        if f in ("jin0.png", "jin1.png"):
            f = "obj_" + f
        files.append(f)
        if f not in pool:
            pool.append(f)
    sp = r.specials()
    entries = []
    for _ in range(r.s16()):
        x, y, w, h = r.s16(), r.s16(), r.s8(), r.s8()
        entries.append((x, y, w, h, pool.index(files[r.s8()]), r.s8()))
    rows, cols = r.s16(), r.s16()
    tiles = [[(r.s8() - 1, r.s8()) for _ in range(cols)] for _ in range(rows)]
    doors = []
    for _ in range(r.s16()):
        x, y, w, h, code = r.s16(), r.s16(), r.s16(), r.s16(), r.s8()
        doors.append((x, y, w, h, -code if code in sp else pool.index(files[code]), r.s8()))
    extras = []
    for _ in range(r.s8()):
        kind, pairs = r.s8(), r.s8()
        extras.append((kind, [(r.s8(), r.s8()) for _ in range(pairs)]))
    groups = [[[r.s16() for _ in range(r.s8())] for _ in range(r.s8())] for _ in range(r.s8())]
    r.done()
    return dict(files=files, specials=sp, entries=entries, tiles=tiles, doors=doors,
                extras=extras, groups=groups)


def read_sr(path, pool=None):            # case 2 with a pool, case 4 without
    r = Reader(path)
    files = [r.utf() for _ in range(r.u8())]
    if pool is not None:
        for f in files:
            if f not in pool:
                pool.append(f)
    sp = r.specials()
    parts = []
    for _ in range(r.s16()):
        x, y, w, h, code = r.s16(), r.s16(), r.s16(), r.s16(), r.s8()
        if code in sp:
            code = -code
        elif pool is not None:
            code = pool.index(files[code])
        parts.append((x, y, w, h, code, r.s8()))
    states = [[[r.s16() for _ in range(r.s16())] for _ in range(r.s16())]
              for _ in range(r.s16())]
    r.done()
    return dict(files=files, specials=sp, parts=parts, states=states)


# Resource names -> their short codes (ScriptEngine.replacements). The engine expands the codes
# in this order before splitting; the checker does the same.
SHORT_CODES = [("box", "a1#"), ("bx1", "a2#"), ("bx2", "a3#"), ("bx3", "a4#"), ("guai0", "a6#")] + \
    [("guai%d" % n, c) for n, c in zip(range(5, 50), [
        "b1#", "b2#", "b3#", "b4#", "b5#", "b6#", "b7#", "b8#", "b9#", "c0#", "c1#", "c2#",
        "c3#", "c4#", "c5#", "c6#", "c7#", "c8#", "c9#", "d0#", "d1#", "d2#", "d3#", "d4#",
        "d5#", "d6#", "d7#", "d8#", "d9#", "e0#", "e1#", "e2#", "e3#", "e4#", "e5#", "e6#",
        "e7#", "e8#", "e9#", "f0#", "f1#", "f2#", "f3#", "f4#", "f5#"])] + [
    ("jineng1", "f6#"), ("jineng2", "f7#"), ("jinshu_leidian", "f8#"), ("mu_du", "f9#"),
    ("mu_paopao", "g0#"), ("npc0face", "g2#"), ("npc0", "g1#"), ("npc1face", "g4#"),
    ("npc1", "g3#"), ("npc2", "g5#"), ("npc3face", "g7#"), ("npc3", "g6#"), ("npc4", "g8#"),
    ("npc5", "g9#"), ("npc6", "h0#"), ("npc7-1", "h1#"), ("npc7-2", "h2#"), ("npc7", "h3#"),
    ("npc8", "h4#"), ("npc10", "h5#"), ("npc11", "h6#"), ("npc13", "h7#"), ("npc14", "h8#"),
    ("npc15", "h9#"), ("npc16", "i0#"), ("npc17", "i1#"), ("npc18", "i2#"), ("npc19", "i3#"),
    ("paopao0", "i4#"), ("paopao1", "i5#"), ("paopao2", "i6#"), ("paopao3", "z0#"),
    ("paopao4", "i7#"), ("paopao5", "i8#"), ("paopao6", "i9#"), ("paopao7", "j0#"),
    ("paopao8", "j1#"), ("playerface", "j2#"), ("player", "j3#"), ("王大爷", "j4#"),
    ("李奶奶", "j5#"), ("小虎", "j6#"), ("风雅灵", "j7#"), ("共宛", "j8#"), ("爷爷", "j9#"),
    ("小灵子", "k0#")]

# opcode: allowed field counts (after the opcode). Layouts from ScriptEngine.runScript.
FIELDS = {3: {0}, 4: {1}, 5: {1}, 6: {0}, 7: {1}, 11: {4}, 15: {0}, 16: {2, 3}, 17: {6},
          20: None, 26: None, 27: {3}, 28: {2}, 29: {1, 2}, 30: {4}, 34: {6}, 35: {0},
          36: {2}, 37: {6}, 39: {2}, 40: {1}, 41: {1}, 42: {0}, 43: {1}, 44: {2}, 46: {2},
          47: {0}, 48: {0}, 49: {2}, 50: {0}, 53: {0}, 54: {2, 3}, 55: {0}, 56: {2}, 57: {0}, 58: {0},
          59: {0}, 60: {2}, 62: {1}}
INT_FIELDS = {4: [], 11: [2, 3], 17: [2, 3, 5], 27: [0, 1], 28: [0, 1], 29: [1], 30: [1, 2],
              34: [2], 36: [0, 1], 37: [1, 2, 3, 4], 40: [0], 41: [0], 43: [0], 46: [0, 1], 56: [0, 1],
              62: [0]}
FACE_NAMES = ["playerface", "npc0face", "npc3face", "npc1face"]   # FightScene.loadFaceData
BIG_MAP = ["l0", "l5", "n1", "o0", "p0", "q1", "r5"]             # FightScene gameMode 5


def java_int(s):
    """Integer.parseInt: an optional sign and digits, nothing else."""
    body = s[1:] if s[:1] in "+-" else s
    return body.isdigit() and body.isascii()


def check():
    errors = []
    def err(where, msg):
        errors.append("%s: %s" % (where, msg))
    def res(*p):
        return os.path.join(RES, *p)

    sprites = {}
    for f in sorted(os.listdir(res("sr"))):
        try:
            sprites[f[:-3]] = read_sr(res("sr", f))
        except Exception as e:
            err("sr/" + f, e)
    for name, s in sprites.items():
        where = "sr/%s.sr" % name
        for f in s["files"]:
            if not os.path.exists(res("Image", f)):
                err(where, "missing image %s" % f)
        boxes = [-c for c in s["specials"]]
        for i, (x, y, w, h, code, t) in enumerate(s["parts"]):
            if code not in boxes and not 0 <= code < len(s["files"]):
                err(where, "part %d has code %d" % (i, code))
        for k, frames in enumerate(s["states"]):
            if not frames:
                err(where, "state %d has no frames" % k)
            for frame in frames:
                if len(frame) % 3 or not all(0 <= frame[j] < len(s["parts"]) for j in range(0, len(frame), 3)):
                    err(where, "state %d has a bad frame %s" % (k, frame))

    # sprites the Java code names directly, with the states it uses
    need = {"player": 25, "start": 1, "paopao8": 1, "guai8": 1, "ui_fight": 7, "ui_select": 1,
            "tx_ke": 1, "tx_qu": 1}
    need.update({"tx%d" % i: 2 for i in range(22)})
    need.update({f: 1 for f in FACE_NAMES})
    for name, states in need.items():
        if name not in sprites:
            err("sr", "missing %s.sr" % name)
        elif len(sprites[name]["states"]) < states:
            err("sr/%s.sr" % name, "needs %d states" % states)
    player_boxes = [p for p in sprites["player"]["parts"] if p[4] == -BOX]
    if not player_boxes:
        err("sr/player.sr", "no collision box")

    maps = {}
    for f in sorted(os.listdir(res("dat"))):
        try:
            maps[f[:-4]] = read_dat(res("dat", f), [])
        except Exception as e:
            err("dat/" + f, e)
    for name, m in maps.items():
        where = "dat/%s.dat" % name
        for f in m["files"]:
            if not os.path.exists(res("Image", f)):
                err(where, "missing image %s" % f)
        metas = [meta for row in m["tiles"] for _, meta in row]
        if 10 not in metas:
            err(where, "no trigger tile (meta 10)")
        if any(t < -1 or t >= len(m["entries"]) for row in m["tiles"] for t, _ in row):
            err(where, "tile id out of range")
        if len(m["tiles"]) * TILE < 320 or len(m["tiles"][0]) * TILE < 240:
            err(where, "smaller than the 240x320 view")
        for kind, pairs in m["extras"]:
            if not 1 <= kind <= len(m["groups"]):
                err(where, "object kind %d has no group" % kind)
        for group in m["groups"]:
            for frame in group:
                if any(not 0 <= frame[j] < len(m["doors"]) for j in range(0, len(frame), 3)):
                    err(where, "object frame names a missing part")

    packs = {}
    for f in sorted(os.listdir(res("pak"))):
        try:
            packs[f] = read_pak(res("pak", f))
        except Exception as e:
            err("pak/" + f, e)
    for start in ["k3.p", "task100.pak", "k1.p"] + [m + ".p" for m in BIG_MAP]:
        if start not in packs:
            err("pak", "missing %s" % start)

    for pack, blobs in packs.items():
        names = [n for n, _ in blobs]
        scripts = []
        for n, blob in blobs:
            text = blob.decode("utf-8")
            for full, code in SHORT_CODES:
                text = text.replace(code, full)
            scripts.append((n, [ins.split("|") for ins in text.split("^")]))
        setup_lines = scripts[0][1]
        actors = {}                                  # label -> sprite (17 entries of script 0)
        map_name = None
        for n, lines in scripts:
            where = "pak/%s:%s" % (pack, n)
            for k, ins in enumerate(lines):
                here = "%s[%d] %s" % (where, k, "|".join(ins))
                if ins == [""]:
                    err(here, "empty instruction")
                    continue
                if not java_int(ins[0]):
                    err(here, "opcode is not a number")
                    continue
                op, f = int(ins[0]), ins[1:]
                if op not in FIELDS:
                    err(here, "unknown opcode")
                    continue
                if FIELDS[op] is not None and len(f) not in FIELDS[op]:
                    err(here, "wants %s fields" % sorted(FIELDS[op]))
                    continue
                for j in INT_FIELDS.get(op, []):
                    if not java_int(f[j]):
                        err(here, "field %d is not an integer" % j)
                if op == 5:
                    ops = [o for o in (">=", "<=", "!=", "=", ">", "<") if o in f[0]]
                    if not ops or len(ops[0]) != 1 or not java_int(f[0].split(ops[0], 1)[1]):
                        err(here, "condition must be key, one of = > <, integer")
                    if not any(l2[0] == "6" for l2 in lines[k + 1:]):
                        err(here, "no 6 after the condition")
                if op == 7 and ("=" not in f[0] or not java_int(f[0].split("=", 1)[1])):
                    err(here, "value must be an integer (opcode 5 parses it)")
                if op == 4:
                    map_name = f[0]
                    if f[0] not in maps:
                        err(here, "missing dat/%s.dat" % f[0])
                if op == 17:
                    if n != scripts[0][0]:
                        err(here, "17 belongs in script 0")
                    if f[0] not in sprites:
                        err(here, "missing sr/%s.sr" % f[0])
                    if len(f[0]) < 2:
                        err(here, "checkSpriteHits takes the first two characters of the name")
                    if f[4] not in names:
                        err(here, "no script %s" % f[4])
                    if f[5] not in ("0", "1"):
                        err(here, "type must be 0 or 1 (others load the .sr as a pack)")
                    actors[f[0]] = f
                if op == 27 and f[2] not in names:
                    err(here, "no script %s" % f[2])
                if op == 29 and f[0] not in packs:
                    err(here, "missing pak/%s" % f[0])
                if op in (16, 54):
                    pic = f[-2]
                    if pic != "-1" and (pic[:-1] not in FACE_NAMES or not pic[-1].isdigit()
                                        or int(pic[-1]) >= len(sprites.get(pic[:-1], {"states": []})["states"])):
                        err(here, "face %s is not a face name plus a state digit" % pic)
                if op == 26 and not f:
                    err(here, "a choice needs labels")
                if op == 37 and f[0] not in sprites:
                    err(here, "missing sr/%s.sr" % f[0])
                if op == 43 and not 0 <= int(f[0]) <= 5:
                    err(here, "big map index 0-5")
                if op == 49 and not os.path.exists(res("Image", f[0] + ".png")):
                    err(here, "missing Image/%s.png" % f[0])
                if op in (20, 34):
                    monsters = f[2:2 + int(f[1])] if op == 20 else [f[1]]
                    if op == 20 and (len(f) != 7 + int(f[1]) or not f[2 + int(f[1])].endswith("%")):
                        err(here, "20|bg|n|names..|rate%|lo|hi|pak|extra")
                    for mon in monsters:
                        if not (mon.startswith("guai") and java_int(mon[4:]) and int(mon[4:]) < 50):
                            err(here, "monster %s is not guai0..guai49" % mon)
                        elif not os.path.exists(res("Image", mon + ".png")):
                            err(here, "missing Image/%s.png" % mon)
                    if not os.path.exists(res("Image", f[0] + ".png")):
                        err(here, "missing background Image/%s.png" % f[0])
                    pak = f[3] if op == 34 else f[-2]
                    if op == 20 and not (java_int(f[3 + int(f[1])]) and java_int(f[4 + int(f[1])])):
                        err(here, "level range must be integers")
                    if pak not in packs:
                        err(here, "missing pak/%s" % pak)
                if op in (11, 30, 44) and f[0] != "player":
                    label = f[0]
                    if label not in actors:
                        err(here, "%s is not an actor of script 0" % label)
                    elif op in (11, 30):
                        look = f[1] if op == 11 else f[3]
                        states = len(sprites[actors[label][0]]["states"])
                        if len(look) != 2 or not look[0].isdigit() or int(look[0]) >= states \
                                or look[1] not in "UDLR":
                            err(here, "%s: want a state digit below %d and U/D/L/R" % (look, states))
        # script 0: the setup order the code needs
        ops = [int(i[0]) for i in setup_lines]
        where = "pak/%s:%s" % (pack, scripts[0][0])
        if ops[:1] != [4]:
            err(where, "must start with 4 (load the map)")
        for a, b in ((17, 3), (3, 27), (3, 35), (3, 44), (35, 42)):
            if a in ops and b in ops and max(i for i, o in enumerate(ops) if o == a) > ops.index(b):
                err(where, "%d must come before %d" % (a, b))
        if "player" not in actors or actors["player"][5] != "0":
            err(where, "needs 17|player|...|0")
        if 3 not in ops or 35 not in ops:
            err(where, "needs 3 and 35")
        if map_name in maps:
            m = maps[map_name]
            pool = list(m["files"])
            for label, f in actors.items():
                try:
                    read_sr(res("sr", f[0] + ".sr"), pool)        # type 2, pooled
                except Exception as e:
                    err(where, "%s: %s" % (f[0], e))
                col, row = int(f[2]), int(f[3])
                if not (0 <= row < len(m["tiles"]) and 0 <= col < len(m["tiles"][0])) \
                        or m["tiles"][row][col][1] != 0:
                    err(where, "%s stands on a blocked or missing tile" % label)
            for ins in setup_lines:
                if ins[0] == "27":
                    col, row = int(ins[1]), int(ins[2])
                    if not (0 <= row < len(m["tiles"]) and 0 <= col < len(m["tiles"][0])):
                        err(where, "trigger outside the map")
                    elif m["tiles"][row][col][1] != 10:
                        err(where, "27|%d|%d: the map has no meta-10 tile there" % (col, row))

    for line in errors:
        print("ERROR", line)
    print("checked %d packs, %d maps, %d sprites: %d errors"
          % (len(packs), len(maps), len(sprites), len(errors)))
    return not errors


if __name__ == "__main__":
    if "--check" not in sys.argv:
        generate()
    sys.exit(0 if check() else 1)
