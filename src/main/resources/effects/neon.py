"""neon: a bright magenta tube outline around white letters, slightly blurred."""


def effect(line):
    line.tags += "\\1c&HFFFFFF&\\3c&HFF00FF&\\bord4\\blur2\\shad0"
