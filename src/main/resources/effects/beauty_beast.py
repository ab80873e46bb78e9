"""beauty_beast: an elegant rose-gold serif italic with a soft golden glow."""


def effect(line):
    line.tags += "\\fnGeorgia\\i1\\1c&HB0C8FF&\\2c&H4060C0&\\3c&H2080C0&\\bord3\\blur3\\fad(400,400)"
