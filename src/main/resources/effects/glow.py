"""glow: a blurred, wider outline in a soft light colour."""


def effect(line):
    line.tags += "\\bord6\\blur6\\3c&HFFE0A0&"
