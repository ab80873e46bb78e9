"""slide: the line slides in from the left into its place."""


def effect(line):
    if line.pos:
        x, y = line.pos
        line.pos = None
        line.tags = "\\move(%g,%g,%g,%g,0,400)" % (x - 300, y, x, y) + line.tags
    line.tags += "\\fad(300,0)"
