"""bulge: a syllable grows while it is sung, then settles back."""
import qup_fx_utils as fx


def effect(line):
    fx.pulse(line, "\\fscx125\\fscy125", "\\fscx100\\fscy100")
