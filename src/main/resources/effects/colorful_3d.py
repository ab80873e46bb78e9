"""colorful_3d: each syllable in its own colour, with a deep shadow for a 3D look."""

PALETTE = ["&H3C3CFF&", "&H00C8FF&", "&H50FF50&", "&HFFC800&", "&HFF50C8&"]


def effect(line):
    line.tags += "\\bord2\\shad6\\4c&H000000&"
    for i, s in enumerate(line.syls):
        s.tags += "\\1c" + PALETTE[i % len(PALETTE)]
