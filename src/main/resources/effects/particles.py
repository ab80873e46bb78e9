"""particles: a few small sparks twinkle around the line while it is shown."""
import random


def effect(line):
    if not line.pos:
        return []
    x, y = line.pos
    rnd = random.Random(line.fields[1])
    sparks = []
    for _ in range(5):
        sx, sy = x + rnd.randint(-400, 400), y + rnd.choice([-1, 1]) * rnd.randint(30, 60)
        sparks.append("Dialogue: 1,%s,%s,%s,,0,0,0,,{\\pos(%d,%d)\\an5\\bord0\\shad0\\1c&H80FFFF&"
                      "\\fad(150,300)\\t(\\frz180)\\p1}m 0 -6 l 2 -2 6 0 2 2 0 6 -2 2 -6 0 -2 -2{\\p0}"
                      % (line.fields[1], line.fields[2], line.fields[3], sx, sy))
    return sparks
