"""code_breaker: green monospace terminal text; each syllable is decoded (outline karaoke) as sung."""


def effect(line):
    line.tags += "\\fnCourier New\\1c&H00FF00&\\2c&H003300&\\3c&H002200&\\bord2"
    for s in line.syls:
        if s.k == "kf":
            s.k = "ko"
