#!/usr/bin/env python3
"""Writes the plain resources GameCore loads besides texts, sprites and tutorials, into
src/main/resources/Resources: the sine table cosin.bin, the blank placeholder images g and k.png,
and the silent sounds <id>.mid / <id>.wav. Run from the repository root."""
import math, struct, zlib

OUT = 'src/main/resources/Resources/'

# cosin.bin: sin(0..180 degrees) as 181 little-endian int16 at scale 256 (sinDegrees, cosDegrees).
with open(OUT + 'cosin.bin', 'wb') as f:
    for degrees in range(181):
        f.write(struct.pack('<h', round(256 * math.sin(math.radians(degrees)))))

def png(path, width, height, rgb):
    """A blank placeholder: one flat colour."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes(rgb) * width
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))

png(OUT + 'g', 150, 36, (40, 60, 120))      # intro title, centred at y 92 by drawIntro
png(OUT + 'k.png', 102, 22, (20, 70, 30))   # tile drawn by drawTiledImage

# Silent sounds for the ids playEffect asks for: 8 and 11 are WAV, the rest MIDI.
for sound in (0, 1, 2, 3, 4, 5, 6, 9, 12, 14, 15, 18):
    # tempo, then a rest (a quarter note; a minute for the menu music 0, which plays on), end
    rest = b'\xda\x00' if sound == 0 else b'\x60'
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + rest + b'\xff\x2f\x00'
    with open(OUT + '%d.mid' % sound, 'wb') as f:
        f.write(b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)
for sound in (8, 11):
    samples = b'\x80' * 800  # 0.1 s of 8-bit silence at 8000 Hz
    with open(OUT + '%d.wav' % sound, 'wb') as f:
        f.write(b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
                + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(samples)) + samples)
