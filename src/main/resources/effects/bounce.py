"""bounce: each syllable hops up (stretches and tilts) as it is sung."""
import qup_fx_utils as fx


def effect(line):
    fx.pulse(line, "\\fscy135\\frz4", "\\fscy100\\frz0")
