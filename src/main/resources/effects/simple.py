"""simple: the line fades in and out."""


def effect(line):
    line.tags += "\\fad(200,200)"
