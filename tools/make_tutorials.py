#!/usr/bin/env python3
"""Writes the four tutorial scripts and their texts.

Outputs (paths relative to the repository root):
  src/main/resources/Resources/tutorial0.tut   Klondike (menu item 9,  colorScheme 9)
  src/main/resources/Resources/tutorial1.tut   Golf     (menu item 10, colorScheme 10)
  src/main/resources/Resources/tutorial2.tut   FreeCell (menu item 11, colorScheme 11)
  src/main/resources/Resources/tutorial3.tut   Pyramid  (menu item 12, colorScheme 12)
  tools/texts_t.txt                            "index<TAB>text" lines for /Resources/t
Then build the table with:
  python3 tools/make_table.py tools/texts_t.txt src/main/resources/Resources/t

Script format, as GameCore.loadTutorial reads it (one byte per value, signed):
  8 x [count, card...]      columns 0..7; card = rank (1..13) + 16 * suit (0..3); bit 0x10 is
                            the colour. Klondike deals every card but the last face down.
  count, card...            the stock; loaded face down, the LAST card is turned over first
  count                     number of steps
  per step: type, text, operand [, operand, operand]   (type 0 has three operands)
    0 AUTO   text, source cell, target cell, count     the game moves one card by itself
    1 CURSOR text, cell                                done when the cursor arrives on the cell
    2 KEY    text, key code                            done when the key's action has finished
    3 PAGE   text, 0                                   any key goes on
    4 FLIP   -1, column                                turns the column's top card face up
  The text is an index into /Resources/t, drawn in the strip at the bottom (-1 = none).
  The first step must be a page: nothing starts step 0, the game just waits in it.

Cells are numbered as in GameCore: columns 0..7, foundation of suit s = 8 + 16 * s,
72 = stock / waste, 74..77 = free cells.

Besides writing the files, the script replays every step on a small model of the board and
stops with an error if a move breaks the game's rules (checkDrop, the Golf rank test, the
Pyramid 13 rule) or if a cursor step could never finish.
"""
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT_DIR = os.path.join(ROOT, 'src', 'main', 'resources', 'Resources')
TEXTS = os.path.join(ROOT, 'tools', 'texts_t.txt')

KLONDIKE, GOLF, FREECELL, PYRAMID = 9, 10, 11, 12
AUTO, CURSOR, KEY, PAGE, FLIP = 0, 1, 2, 3, 4
FIRE, LEFT, RIGHT, DOWN, ZERO = 53, 52, 54, 56, 48   # key codes after GameCore.queueKey
WASTE = 72
FREE_CELL = 74
CLOSING_TEXT = 55        # GameCore draws menuLabels[55] on the closing screen (state 28)
MAX_LINE = 24            # characters per line in the bottom strip (176 px)
MAX_LINES = 3


def foundation(suit):
    return 8 + 16 * suit


def card(name):
    """'Q/0' -> 12 + 16 * 0. Ranks A 2..10 J Q K, suits 0..3."""
    rank, suit = name.split('/')
    rank = {'A': 1, 'J': 11, 'Q': 12, 'K': 13}.get(rank) or int(rank)
    return rank + 16 * int(suit)


def rank(c):
    return c & 15


def suit(c):
    return c >> 4


def colour(c):
    return (c >> 4) & 1


class Script:
    """One tutorial: a deal, a list of steps, and a model of the board that checks them."""

    def __init__(self, game, columns, stock):
        self.game = game
        self.deal = [[card(c) for c in col] for col in columns]
        self.deal += [[]] * (8 - len(self.deal))
        self.deal_stock = [card(c) for c in stock]
        everything = [c for col in self.deal for c in col] + self.deal_stock
        assert len(set(everything)) == len(everything), 'a card is dealt twice'
        self.steps = []      # (type, text or None, operands)
        # The model. Columns hold [card, face_up]; stock and waste have their top at the end.
        self.columns = [[[c, game != KLONDIKE or i == len(col) - 1] for i, c in enumerate(col)]
                        for col in self.deal]
        self.stock = list(self.deal_stock)
        self.waste = []
        self.foundations = [0, 0, 0, 0]          # top rank per suit
        self.free_cells = [None] * 4
        self.held = None                         # (card, source cell)
        self.selected = []                       # Pyramid: picked cells
        # startLevel puts the cursor on column 0 (FreeCell) or the stock (the others)
        self.cursor = 0 if game == FREECELL else WASTE
        self.on_waste = False                    # at cell 72: waste slot rather than stock
        # Set after a Golf play by the player or a Pyramid removal: the game then moves the
        # cursor by itself once the step has ended, which would end a LEFT/RIGHT key step at
        # once and would spoil an automatic move, so neither may come next.
        self.cursor_busy = False

    # ---- steps ----

    def add(self, kind, text, operands):
        self.steps.append((kind, text, operands))
        self.cursor_busy = False

    def page(self, text):
        self.add(PAGE, text, [0])

    def auto(self, text, source, target):
        """The game lifts the top card of source and drops it on target by itself."""
        assert self.steps, 'step 0 must be a page'
        assert not self.cursor_busy, 'the cursor is still moving after the last step'
        if self.game == PYRAMID:
            # In Pyramid a scripted move between two cells replays the undo animation, so the
            # only automatic step is source == target == 72: the cursor goes to the waste card.
            assert source == target == WASTE and self.waste
            self.cursor, self.on_waste = WASTE, True
        else:
            assert source != target
            c = self.take(source)
            self.put(c, source, target)
            self.cursor = foundation(suit(c)) if 8 <= target < WASTE else target
            self.on_waste = target == WASTE
            if self.game == GOLF:
                self.cursor = source             # a card played onto the waste: back to its column
        self.add(AUTO, text, [source, target, 1])

    def flip(self, column):
        col = self.columns[column]
        assert col and not col[-1][1], 'flip needs a face-down top card'
        col[-1][1] = True
        self.add(FLIP, None, [column])

    def cursor_to(self, text, cell):
        """The player moves the cursor (arrows, 1 3 7 9) until it is on cell."""
        assert cell != self.cursor, 'the cursor is already there, the step would never end'
        if cell < 8:
            assert self.columns[cell], 'the cursor stops on columns with cards only'
            if self.game == PYRAMID:
                assert self.exposed(cell)
        if cell == WASTE:
            assert self.held is None, 'no way up to the stock with a card in hand'
            self.on_waste = False                # UP and 1 arrive on the stock
        if 8 <= cell < WASTE:
            assert self.held and cell == foundation(suit(self.held[0])), \
                'UP takes a held card to its own foundation only'
        self.cursor = cell
        self.add(CURSOR, text, [cell])

    def key(self, text, code):
        """The player presses one key; the model does what the game does with it."""
        assert not (self.cursor_busy and code in (LEFT, RIGHT)), 'the step would end at once'
        busy = getattr(self, 'press_%d' % code)()
        self.add(KEY, text, [code])
        self.cursor_busy = bool(busy)

    # ---- what the keys do ----

    def press_54(self):                          # RIGHT, used on the stock: go to the waste
        assert self.cursor == WASTE and not self.on_waste and self.waste
        self.on_waste = True

    def press_48(self):                          # 0: cursor to the stock and turn a card
        assert self.game in (GOLF, PYRAMID) and self.held is None
        self.selected = []
        self.draw()
        self.cursor, self.on_waste = WASTE, False

    def press_53(self):                          # 5 / FIRE
        c = self.cursor
        if self.game == PYRAMID:
            return self.pick(c)
        elif c == WASTE and not self.on_waste:
            assert self.held is None
            self.draw()
        elif self.held:
            held, source = self.held
            self.held = None
            self.put(held, source, c)
        elif c < 8 and not self.columns[c][-1][1]:
            self.columns[c][-1][1] = True        # state 53 turns the card over
        elif self.game == GOLF:
            assert c < 8
            self.put(self.take(c), c, WASTE)     # played at once, the cursor comes back
            return True
        else:
            self.held = (self.take(c), c)

    def draw(self):
        assert self.stock, 'the stock is empty'
        self.waste.append(self.stock.pop())

    def pick(self, cell):
        """Pyramid: select a card; a King or two cards that make 13 leave the game."""
        if cell == WASTE:
            assert self.on_waste and self.waste
            value = rank(self.waste[-1])
        else:
            assert self.exposed(cell)
            value = rank(self.columns[cell][-1][0])
        self.selected.append((cell, value))
        values = [v for _, v in self.selected]
        if values == [13] or len(values) == 2:
            assert sum(values) == 13, 'the two cards do not make 13'
            for where, _ in self.selected:
                if where == WASTE:
                    self.waste.pop()
                else:
                    self.columns[where].pop()
            self.selected = []
            if self.cursor < 8:                  # state 22 then steps the cursor right
                self.cursor = self.next_exposed(self.cursor + 1)
                return True

    # ---- the board ----

    def take(self, cell):
        if cell < 8:
            c, face_up = self.columns[cell].pop()
            assert face_up, 'moving a face-down card'
            return c
        if cell >= FREE_CELL:
            c, self.free_cells[cell - FREE_CELL] = self.free_cells[cell - FREE_CELL], None
            assert c is not None
            return c
        if cell == WASTE:
            return self.waste.pop()
        raise AssertionError('cards are not taken from foundations here')

    def put(self, c, source, target):
        if target == source:
            pass
        elif target < 8:
            col = self.columns[target]
            if not col:
                assert self.game != KLONDIKE or rank(c) == 13, 'only a King fills a column'
            else:
                top, face_up = col[-1]
                assert face_up and rank(c) == rank(top) - 1 and colour(c) != colour(top), \
                    'columns build down in alternate colours'
            col.append([c, True])
        elif target >= FREE_CELL:
            assert self.game == FREECELL and self.free_cells[target - FREE_CELL] is None
            self.free_cells[target - FREE_CELL] = c
        elif target == WASTE:
            assert self.game == GOLF and self.waste, 'only Golf plays onto the waste'
            assert abs(rank(c) - rank(self.waste[-1])) == 1, 'Golf: one rank up or down'
            self.waste.append(c)
        else:
            assert target == foundation(suit(c)), 'wrong foundation'
            assert rank(c) == self.foundations[suit(c)] + 1, 'foundations go up from Ace'
            self.foundations[suit(c)] += 1

    def exposed(self, d):
        """Pyramid: the top of diagonal d is free when diagonal d + 1 is shorter."""
        n = len(self.columns[d])
        return n > 0 and (d == 6 or len(self.columns[d + 1]) < n)

    def next_exposed(self, start):
        for d in list(range(start, 7)) + list(range(0, 7)):
            if self.exposed(d):
                return d
        return WASTE

    # ---- output ----

    def encode(self, text_index):
        assert self.steps[0][0] == PAGE, 'step 0 must be a page'
        assert self.held is None and not self.selected
        out = bytearray()
        for col in self.deal:
            out.append(len(col))
            out += bytes(col)
        out.append(len(self.deal_stock))
        out += bytes(self.deal_stock)
        out.append(len(self.steps))
        for kind, text, operands in self.steps:
            out.append(kind)
            out += struct.pack('b', -1 if text is None else text_index[text])
            out += bytes(operands)
        return bytes(out)


# ---------------------------------------------------------------------------------------------
# Klondike: the cursor starts on the stock.

def klondike():
    s = Script(KLONDIKE, [
        ['5/3'],
        ['J/0', '9/1'],
        ['4/1', 'Q/2'],
        ['2/0', 'A/0', '8/2'],
        ['7/3', '10/0'],
        ['6/2', 'K/1'],
        ['3/3', '9/2', '4/0'],
    ], stock=['3/1', '10/3', 'Q/0'])
    s.page('KLONDIKE|Build four foundations|from Ace up to King.')
    s.page('In the columns a card|goes on one rank higher|of the other colour.')
    s.auto('Watch: the 8 moves|onto the 9.', 3, 1)
    s.flip(3)
    s.auto('An uncovered card turns|face up. The Ace goes|up to a foundation.', 3, foundation(0))
    s.flip(3)
    s.auto('The 2 of the same suit|follows the Ace.', 3, foundation(0))
    s.auto('Only a King may fill|an empty column.', 5, 3)
    s.cursor_to('Your turn. Press UP to|move to the stock.', WASTE)
    s.key('Press 5 to turn over|a card from the stock.', FIRE)
    s.key('Press RIGHT to move to|the waste card.', RIGHT)
    s.key('Press 5 to pick up|the Queen.', FIRE)
    s.cursor_to('Press DOWN, then RIGHT|until it is over|the King.', 3)
    s.key('Press 5 to put the|Queen on the King.', FIRE)
    s.cursor_to('Now move RIGHT to the|face-down card.', 5)
    s.key('Press 5 to turn it|face up.', FIRE)
    s.page('Build down, turn cards|over, and move them all|up to the foundations.')
    return s


# ---------------------------------------------------------------------------------------------
# Golf: the cursor starts on the stock. A card played from a column onto the waste makes the
# cursor go back to that column, so the step after such a play is never a cursor step to it.

def golf():
    s = Script(GOLF, [
        ['K/0', '3/1', '8/0'],
        ['2/2', '5/3', 'K/3'],
        ['A/1', '10/0', '8/1'],
        ['4/2', 'Q/3', '2/0'],
        ['9/0', '5/1', '7/2'],
        ['J/0', '4/3', '9/3'],
        ['3/2', '10/3', 'Q/2'],
    ], stock=['5/0', 'J/1', '7/0'])
    s.page('GOLF|Play every card onto|the waste pile.')
    s.page('A card may go on the|waste if it is one rank|higher or lower.')
    s.page('Suits and colours do|not matter here.')
    s.key('Press 0 to turn the|first stock card.', ZERO)
    s.auto('The 8 is one above|the 7, so it is played.', 0, WASTE)
    s.auto('Then the 9 goes on|the 8.', 5, WASTE)
    s.auto('Going down works too:|the 8 on the 9.', 2, WASTE)
    s.cursor_to('Your turn. Press RIGHT|twice to the 7.', 4)
    s.key('Press 5 to play the 7|on the 8.', FIRE)
    s.key('No card fits now.|Press 0 for a new card|from the stock.', ZERO)
    s.auto('The Queen goes on|the Jack.', 6, WASTE)
    s.page('Clear all seven columns|before the stock runs|out to win.')
    return s


# ---------------------------------------------------------------------------------------------
# FreeCell: the cursor starts on column 0.

def freecell():
    s = Script(FREECELL, [
        ['K/2', '7/3', 'J/1'],
        ['3/0', 'Q/0'],
        ['4/3', 'A/1', '9/0'],
        ['10/2', '6/1'],
        ['K/1', '8/2'],
        ['2/3', '10/1'],
        ['Q/3', '5/0'],
        ['7/0', '2/1'],
    ], stock=[])
    s.page('FREECELL|All cards are face up.|Build the foundations.')
    s.page('Move one card at a time,|down in rank and in|alternate colours.')
    s.auto('Any card may wait in|one of the four free|cells at the top left.', 2, FREE_CELL)
    s.auto('The uncovered Ace goes|up to its foundation.', 2, foundation(1))
    s.auto('The 9 comes back down|onto the 10 of the|other colour.', FREE_CELL, 5)
    s.cursor_to('Your turn. Move RIGHT|to the 2.', 7)
    s.key('Press 5 to pick it up.', FIRE)
    s.cursor_to('Press UP to carry it|to its foundation.', foundation(1))
    s.key('Press 5 to put it down.', FIRE)
    s.cursor_to('Press DOWN, then RIGHT|to the 5.', 6)
    s.key('Press 5 to pick up|the 5.', FIRE)
    s.cursor_to('Move LEFT until it is|over the 6.', 3)
    s.key('Press 5 to put the 5|on the 6.', FIRE)
    s.page('Free cells and empty|columns help you reach|buried cards.')
    return s


# ---------------------------------------------------------------------------------------------
# Pyramid: the cursor starts on the stock. The pyramid is given row by row, top to bottom;
# card k of row r is card r - k of diagonal k (GameCore's column k), whose last card is the
# bottom one. After a removal the game steps the cursor right to the next free card.

def pyramid_columns(rows):
    return [[rows[r][k] for r in range(k, 7)] for k in range(7)]


def pyramid():
    s = Script(PYRAMID, pyramid_columns([
        ['Q/0'],
        ['4/1', '10/2'],
        ['J/3', '2/0', '9/1'],
        ['A/2', '7/3', '3/0', 'K/2'],
        ['10/1', '5/3', 'J/0', '4/2', '9/3'],
        ['2/1', '8/0', 'Q/3', '6/2', '3/3', 'A/0'],
        ['5/1', 'J/2', 'K/1', '5/0', '6/0', '7/1', '2/3'],
    ]), stock=['Q/2', '3/1', '8/2'])
    s.page('PYRAMID|Take away cards in pairs|that add up to 13.')
    s.page('Jack is 11, Queen 12,|King 13. Only uncovered|cards can be taken.')
    s.cursor_to('A King goes alone. Press|DOWN, then RIGHT to it.', 2)
    s.key('Press 5 to take away|the King.', FIRE)
    s.cursor_to('Now move RIGHT to|the 6.', 4)
    s.key('Press 5 to pick the 6.', FIRE)
    s.cursor_to('Move RIGHT to the 7.', 5)
    s.key('Press 5: 6 and 7|make 13.', FIRE)
    s.key('Press 0 to turn a card|from the stock.', ZERO)
    s.auto('The waste card can pair|with a pyramid card.', WASTE, WASTE)
    s.key('Press 5 to pick the 8.', FIRE)
    s.cursor_to('Press DOWN, then RIGHT|to reach the 5.', 3)
    s.key('Press 5: 8 and 5|make 13.', FIRE)
    s.page('Clear the whole pyramid|to win the game.')
    return s


# ---------------------------------------------------------------------------------------------

def check_text(text):
    lines = text.split('|')
    assert all(32 <= ord(ch) < 127 and ch not in '^~' for ch in text), text
    assert len(lines) <= MAX_LINES and all(0 < len(l) <= MAX_LINE for l in lines), text


def main():
    scripts = [klondike(), golf(), freecell(), pyramid()]   # tutorial0..3 = menu items 9..12
    texts = {CLOSING_TEXT: 'Well done!'}
    text_index = {}
    free = (i for i in range(128) if i != CLOSING_TEXT)
    for s in scripts:
        for _, text, _ in s.steps:
            if text is not None and text not in text_index:
                check_text(text)
                text_index[text] = next(free)
                texts[text_index[text]] = text
    for i in range(CLOSING_TEXT):
        texts.setdefault(i, 'Press any key.')
    for n, s in enumerate(scripts):
        with open(os.path.join(OUT_DIR, 'tutorial%d.tut' % n), 'wb') as f:
            f.write(s.encode(text_index))
    with open(TEXTS, 'w', encoding='ascii') as f:
        f.write('# Tutorial texts (/Resources/t), written by tools/make_tutorials.py.\n')
        f.write('# "|" starts a new line. 55 is the closing screen.\n')
        for i in sorted(texts):
            f.write('%d\t%s\n' % (i, texts[i]))
    print('%d scripts, %d texts' % (len(scripts), len(texts)), file=sys.stderr)


if __name__ == '__main__':
    main()
