# Generates placeholder resources (blank art) for the game: objects.bin, sprites.bin,
# PLAYER, GOALIE and plain one-colour PNGs, written next to this script.
#
# sprites.bin sheet order (start code: instances[i] = new SpriteSheet(); instances[i].read(data)):
#   0 kind 162 /PLAYER  player sheet, 125 sequences (Unit: animations < 100, 106 uncontrolled)
#   1 kind 162 /GOALIE  goalie sheet, 31 sequences (Unit: keeper animations >= 100)
#   2 kind 160 arrow.png  seq 0 side arrow, 1 top/bottom arrow, 2/3 ball shadow low/high,
#                         4 ball, 5-7 spare, 8 selected-unit marker
#   3 kind 161 net.png    seq 0 net (goalNet)
#   4 kind 159 crowd.png  seq 0 crowd strip (nothing uses it yet)
# objects.bin order: 0-2 players, 3-4 keepers (positions 3 and 4 give variants 1 and 2),
#   5-21 players, 22 ball, 23 arrow (edgeMarker), 24 unused type 4, 25 shadow (ballShadow), 26 net.
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
JAVA = os.path.join(HERE, '..', 'java', 'SpriteSheet.java')
H = 40            # sprite height cut from the 43-pixel cells (top 259 + 40 <= 301)


def table(name):  # reads a static int/byte table out of SpriteSheet.java
    body = re.search(name + r' = new \w+\[\] \{(.*?)\};', open(JAVA).read(), re.S).group(1)
    return [int(v) for v in body.replace('\n', ' ').split(',') if v.strip()]


def write(name, data):
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def sequences(count, frame_of, steps=8, ticks=1):
    out = struct.pack('>H', count)
    for s in range(count):
        out += struct.pack('>BB', 0, steps)
        out += b''.join(struct.pack('<H', (ticks << 10) | frame_of(s, k)) for k in range(steps))
    return out


def image_sheet(kind, regions, frames, seq_frames):
    # regions: (x, y, w, h); frames: lists of parts (region, flags, dx, dy)
    out = struct.pack('>HH', kind, len(regions))
    out += b''.join(struct.pack('>HHBB', *r) for r in regions)
    out += struct.pack('>H', len(frames))
    for parts in frames:
        out += struct.pack('>HB', 0, len(parts))
        out += b''.join(struct.pack('>HHhh', *p) for p in parts)
    return out + sequences(len(seq_frames), lambda s, k: seq_frames[s])


def palette_file(widths, n, goalie):
    rows = 23
    out = struct.pack('>IBiBB', 0, 6, 0, rows, 0)
    shirts = [(15, 2, 2), (2, 4, 15), (15, 15, 2), (2, 12, 2), (15, 8, 0), (12, 2, 12)]
    for r in range(rows):
        cr, cg, cb = shirts[r % len(shirts)]
        for c in range(32):  # ARGB4444, opaque, darker towards the end of the row
            d = c // 8
            out += struct.pack('>H', 0xF000 | max(cr - d, 0) << 8 | max(cg - d, 0) << 4 | max(cb - d, 0))
    out += struct.pack('>H', n)
    out += b''.join(struct.pack('>BBbb', widths[i], H, -(widths[i] // 2), 4 - H) for i in range(n))
    out += b''.join(struct.pack('>i', i) for i in range(n))
    if goalie:
        out += struct.pack('>%dh' % n, *([0] * n)) + bytes(2242)
    return out


def obj(typ, seq, x, y, box):
    l, t, r, b = box
    return struct.pack('>HBBBBhhhhhh', 0, typ, seq, 0, 0, x, y, x + l, y + t, x + r, y + b)


def main():
    widths, lefts, tops = table('frameWidths'), table('frameLefts'), table('frameTops')
    n_player, n_goalie = len(widths), len(table('goalieLefts'))      # 421, 110
    write('PLAYER', palette_file(widths, n_player, False))
    write('GOALIE', palette_file(widths, n_goalie, True))

    # 1.png..6.png: frames 0-81, 82-168, 169-243, 244-309, 310-389, 390+ (see createCache)
    starts = [0, 82, 169, 244, 310, 390, n_player]
    colours = [(40, 90, 200), (200, 40, 40), (40, 160, 60), (200, 200, 40), (160, 60, 200), (40, 200, 200)]
    for s in range(6):
        idx = range(starts[s], starts[s + 1])
        png('%d.png' % (s + 1), max(240, max(lefts[i] + widths[i] for i in idx)),
            max(tops[i] for i in idx) + H + 2, colours[s])
    png('gk_1.png', 240, 302, (230, 130, 20))     # goalie cells are 43 high: 259 + 43, 173 + 43
    png('gk_2.png', 240, 216, (230, 130, 20))
    png('arrow.png', 48, 16, (255, 255, 255))
    png('net.png', 16, 48, (220, 220, 220))
    png('crowd.png', 240, 32, (90, 90, 110))

    arrow_regions = [(0, 0, 12, 8), (12, 0, 8, 12), (20, 0, 6, 3), (26, 0, 8, 4), (34, 0, 6, 6), (40, 0, 6, 4)]
    arrow_frames = [[(i, 0, -(w // 2), -(h // 2))] for i, (_, _, w, h) in enumerate(arrow_regions)]
    write('sprites.bin',
          struct.pack('>H', 162) + sequences(125, lambda s, k: (s + k) % n_player)
          + struct.pack('>H', 162) + sequences(31, lambda s, k: (s + k) % n_goalie)
          + image_sheet(160, arrow_regions, arrow_frames, [0, 1, 2, 3, 4, 4, 4, 4, 5])
          + image_sheet(161, [(0, 0, 16, 48)], [[(0, 0, -8, -24)]], [0])
          + image_sheet(159, [(0, 0, 240, 32)], [[(0, 0, -120, -16)]], [0]))

    man, keeper = (-12, -36, 12, 4), (-12, -36, 12, 4)
    players = [obj(0, 0, (-1 if i < 10 else 1) * (2000 + 2500 * (i % 10)), 3000 * (i % 5 - 2), man)
               for i in range(20)]
    far, off = -2000, (-8, -8, 8, 8)
    objs = (players[:3] + [obj(1, 0, -30000, 0, keeper), obj(1, 0, 30000, 0, keeper)] + players[3:]
            + [obj(2, 4, 0, 0, (-3, -3, 3, 3)),
               obj(4, 0, far, far, off), obj(4, 0, far, far, off), obj(4, 2, far, far, off),
               obj(5, 0, 1668, 456, (-8, -24, 8, 24))])
    write('objects.bin', struct.pack('>H', len(objs)) + b''.join(objs))


main()
