"""What the Karaoke Maker effects share: reading and writing the ASS file, and splitting a
Dialogue line (as AssGenerator writes it: {\\pos} then {\\k}/{\\kf} syllables, with duet colour
tags) into its parts, and joining them again."""
import re

TOKEN = re.compile(r"\{([^}]*)\}|([^{]+)")
K_TAG = re.compile(r"\\(kf|ko|k)(\d+)")
POS = re.compile(r"\\pos\(([-\d.]+),([-\d.]+)\)")


class Syllable:
    """One karaoke syllable: its other tags (duet colours), \\k kind and duration (cs), text."""

    def __init__(self, k, dur, tags="", text=""):
        self.k, self.dur, self.tags, self.text = k, dur, tags, text
        self.fx = ""  # the effect's tags, written after the \k tag


class Line:
    """A Dialogue line: its nine fields, \\pos, line-level tags and syllables."""

    def __init__(self, raw):
        parts = raw.split(":", 1)[1].strip().split(",", 9)
        self.fields, text = parts[:9], parts[9]
        self.pos, self.tags, self.syls = None, "", []
        pending = ""
        for tag, plain in TOKEN.findall(text):
            if tag:
                p = POS.search(tag)
                if p:
                    self.pos = (float(p.group(1)), float(p.group(2)))
                    tag = POS.sub("", tag)
                k = K_TAG.search(tag)
                if k:
                    self.syls.append(Syllable(k.group(1), int(k.group(2)), pending + K_TAG.sub("", tag)))
                    pending = ""
                else:
                    pending += tag
            elif self.syls:
                self.syls[-1].text += plain
            else:
                self.syls.append(Syllable("k", 0, pending, plain))
                pending = ""
        self.tags += pending

    def seconds(self, i):
        h, m, s = self.fields[i].split(":")
        return int(h) * 3600 + int(m) * 60 + float(s)

    def duration_ms(self):
        return int(round((self.seconds(2) - self.seconds(1)) * 1000))

    def syllable_times(self):
        """Each syllable with its start and end in ms from the line's start."""
        t = 0
        for s in self.syls:
            yield s, t * 10, (t + s.dur) * 10
            t += s.dur

    def text(self):
        head = ("\\pos(%g,%g)" % self.pos if self.pos else "") + self.tags
        body = "".join("{%s\\%s%d%s}%s" % (s.tags, s.k, s.dur, s.fx, s.text) for s in self.syls)
        return ("{" + head + "}" if head else "") + body

    def __str__(self):
        return "Dialogue: " + ",".join(self.fields) + "," + self.text()


def pulse(line, grow, rest):
    """Each syllable animates to `grow` over the first half of its time and back to `rest`."""
    for s, start, end in line.syllable_times():
        if s.text.strip():
            mid = (start + end) // 2
            s.fx = "%s\\t(%d,%d,%s)\\t(%d,%d,%s)" % (rest, start, mid, grow, mid, end, rest)


def read_ass(path):
    with open(path, encoding="utf-8-sig") as f:
        return f.read().splitlines()


def write_ass(path, lines):
    with open(path, "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")


def apply_file(effect, src, dst):
    """Writes src to dst with effect(line) applied to each Dialogue line; an effect may return extra lines."""
    out = []
    for raw in read_ass(src):
        if raw.startswith("Dialogue:"):
            line = Line(raw)
            extra = effect(line) or []
            out.append(str(line))
            out.extend(str(e) for e in extra)
        else:
            out.append(raw)
    write_ass(dst, out)
