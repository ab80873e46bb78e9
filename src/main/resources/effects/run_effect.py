"""python3 run_effect.py EFFECT IN.ass OUT.ass

Loads EFFECT.py from this folder and writes IN.ass to OUT.ass with the effect applied to each
Dialogue line."""
import importlib.util
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import qup_fx_utils  # noqa: E402

if len(sys.argv) != 4:
    sys.exit("usage: run_effect.py EFFECT IN.ass OUT.ass")
name, src, dst = sys.argv[1:]
path = os.path.join(HERE, name + ".py")
if not re.fullmatch(r"\w+", name) or not os.path.isfile(path):
    sys.exit("unknown effect: " + name)
spec = importlib.util.spec_from_file_location("qup_effect_" + name, path)
module = importlib.util.module_from_spec(spec)
spec.loader.exec_module(module)
qup_fx_utils.apply_file(module.effect, src, dst)
print("Applied effect %s: %s -> %s" % (name, src, dst))
