#!/usr/bin/env python3
"""Writes a string table in the format GameCore.loadStringTable reads: a little-endian u16 count,
then per string a little-endian u16 length and one byte per character.
Usage: make_table.py TEXTS OUT. TEXTS holds one string a line, "index<TAB>text"; '#' lines are
comments. Missing indexes below the highest get an empty string."""
import struct, sys

texts = {}
for line in open(sys.argv[1], encoding='ascii'):
    line = line.rstrip('\n')
    if not line or line.startswith('#'):
        continue
    index, text = line.split('\t', 1)
    texts[int(index)] = text
with open(sys.argv[2], 'wb') as out:
    count = max(texts) + 1
    out.write(struct.pack('<H', count))
    for i in range(count):
        data = texts.get(i, '').encode('ascii')
        out.write(struct.pack('<H', len(data)) + data)
