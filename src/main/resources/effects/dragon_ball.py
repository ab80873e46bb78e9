"""dragon_ball: a golden power-up aura; each syllable flares orange as it is sung."""
import qup_fx_utils as fx


def effect(line):
    line.tags += "\\1c&H00D7FF&\\3c&H0045FF&\\bord5\\blur3"
    fx.pulse(line, "\\3c&H00FFFF&\\bord8", "\\3c&H0045FF&\\bord5")
