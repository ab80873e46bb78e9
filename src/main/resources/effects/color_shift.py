"""color_shift: the sung colour shifts through the spectrum over the line."""


def effect(line):
    third = max(1, line.duration_ms() // 3)
    line.tags += "\\1c&HFFFF00&\\t(0,%d,\\1c&HFF00FF&)\\t(%d,%d,\\1c&H00FFFF&)" % (third, third, 2 * third)
