/*
 * Holds a card game's whole state in static fields, along with the routines that select, lift,
 * drop and auto-play cards, load and free sprite sheets, read a tutorial script and set up a
 * record-store save. Each pile is addressed by one byte: values below columnCount are tableau
 * columns, 72 is the waste card at wasteIndex, 73 is the waste card just before it, and 74 upward
 * are reserve slots. Every card slot is a flag byte followed by a card byte; the card byte keeps
 * the rank in its low four bits and the suit in bits 4 and 5, and flag bit 4 marks a selected
 * card. toggleSelection fills heldCount, dropTarget and the lane arrays, pickCard lifts cards into
 * heldCards from those same entries, and placeCard drops them again, so the calls must come in
 * that order.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so all instances share one game state.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {

  /**
   * Set to true for all four entries only when openSaveStore creates a fresh record store.
   */
  public static boolean[] slotUnlocked = new boolean[4];
  
  /**
   * Used as an index into croupierOffsets, as part of the croupier resource name and as the
   * backgrounds bank, so it must stay within 0 to 3.
   */
  public static byte difficulty2;

  public static boolean paused;

  /**
   * Filled with the sheets casino0 to casino3 by loadCasinoImages and emptied by
   * releaseCasinoImages.
   */
  public static SpriteSheet[] casinoImages = new SpriteSheet[4];
  public static boolean animating;
  public static boolean hintsDisabled ;
  public static boolean canMove;
  public static boolean autoSpin;
  public static boolean cardMoved;
  public static boolean boardChanged;
  public static boolean levelComplete;
  public static byte lastIndex;
  public static SpriteSheet splashImage;
  public static SpriteSheet cardIcons;
  public static SpriteSheet panelSprite;
  public static SpriteSheet buttonSprite;
  public static SpriteSheet arrowSprite;
  public static SpriteSheet backSprite;
  public static SpriteSheet dialogSprite;
  public static SpriteSheet charSprite;
  public static SpriteSheet betImage;
  public static SpriteSheet backgroundsImage;
  public static SpriteSheet inGameMenu;
  public static SpriteSheet casinoIconsImage;
  public static SpriteSheet casinoBackgroundImage;
  public static SpriteSheet spareSheet;
  public static SpriteSheet cardSetImage;
  public static SpriteSheet zoomInImage;
  public static SpriteSheet arrowSheet;

  public static Animation fontMap;
  public static Animation activeMenu;
  public static Animation cursor;
  public static Animation loadingMenu;
  public static Animation animator;
  public static Animation bonusBoard;

  public static byte gameMode;

  public static Graphics bufferGraphics;
  public static boolean backPressed;

  public static int[] betAmounts = {33, 66, 100, 200, 400, 800};

  public static boolean[] bonusUnlocked;

  /** Vertical offsets of the croupier images. */
  public static int[] croupierOffsets = { 83, 81, 85, 84 };

  public static int buttonY;
  public static int[] bonusScores;

  public static byte screenState;

  // Tutorial data.
  public static byte currentRow;
  public static byte dialogCount;
  public static byte[][] actionTable;
  public static byte currentMap;
  public static byte[][] cursorOrder;
  public static byte cameraX;
  public static byte cameraY;
  // Solitaire fields.
  /** Cards played to the foundation. */
  public static byte[] foundationCounts;
  /** Cards used in each column. */
  public static byte[] cardCounts;
  /** Reserve card pile. */
  public static byte[][] reserveCards;
  /** Waste card piles. */
  public static byte[][] wastePile;
  /** Main board data. */
  public static byte[][][] tableau;
  /** Amount of columns in the tableau. */
  public static byte columnCount;
  /** Cards on each foundation pile. */
  public static byte[][][] bulletData;
  /**
   * Cards lifted by pickCard, indexed by selection entry 0 or 1; placeCard reads them back by the
   * same index.
   */
  public static byte[] heldCards;
  /**
   * Number of selected cards; toggleSelection keeps it between 0 and 2, and selectPile resets it
   * to 0.
   */
  public static byte heldCount;
  /** Piles of the selected cards. */
  public static byte[] dropTarget;
  /**
   * Waste position addressed as pile 72; pile 73 reads wasteIndex - 1, so 73 needs a wasteIndex of
   * at least 1.
   */
  public static byte wasteIndex;
  /**
   * Count of used wastePile entries; pickCard zeroes the entry freed at the end.
   */
  public static byte wasteCount;
  public static int animStep;
  public static byte hintCount;
  /**
   * Pile last touched; the selection, pick and place routines store 72 in place of 73.
   */
  public static byte highlightSlot;
  public static boolean dialogDirty;
  public static byte ammo;
  public static byte animFrame2;
  public static byte cardIndex2;
  /**
   * autoMove stores (suit << 4) + 8 here, for example 40 for suit 2.
   */
  public static byte targetPile;
  public static int cursorX;
  public static int cursorY2;
  public static byte anchorPos;
  /**
   * Set to 1 when pile 73 is toggled; only setSelection clears it again.
   */
  public static byte altPileFlag;
  public static byte bonusUses;

  /**
   * loadScreenImages leaves 0 here and releaseImages leaves 1.
   */
  public static byte inputMode = -1;

  /**
   * placeCard leaves 1 while waste cards lie beyond wasteIndex, and 0 once wasteIndex reaches
   * wasteCount.
   */
  public static int cooldown;
  public static long lastTime;

  /** Record store holding the save data. */
  public static RecordStore saveStore = null;

  /** Save data. */
  public static byte[] saveData;

  /**
   * Written as record 4 by openSaveStore.
   */
  public static byte[] buffer;

  /**
   * Written as record 2 by openSaveStore.
   */
  public static byte[] gameBuffer;

  /**
   * Written as record 3 by openSaveStore.
   */
  public static byte[] levelBuffer;

  public static int[] deltaTable = { -1, -1, -1, -1, 1, 1 };

  public static int damage;

  /** Cursor positions at which the selected cards were picked. */
  public static int[] laneX;
  /**
   * Holds the cursor y minus 7 at selection time; like laneX, its second entry moves into the
   * first when the first card is deselected.
   */
  public static int[] laneY;

  public static int activeColumn;

  public static boolean creditsShown;

  /**
   * Set when autoMove turns up a tableau card in mode 9, so stepBack can set that card back to
   * flag 1; advanceCursor clears it.
   */
  static boolean cosineLoaded = false;

  /**
   * Clears the selection mark on one pile's top card and empties the selection list. A tableau
   * pile must be non-empty, because the code indexes cardCounts[pile] - 1.
   */
  public static final void selectPile(byte pile) {
    if (pile < columnCount) {
      tableau[pile][cardCounts[pile] - 1][0] &= ~4;
      heldCount = 0;
      dropTarget[heldCount] = -1;
      boardChanged = true;
    } else {
      wastePile[pile == 73 ? wasteIndex - 1 : wasteIndex][0] &= ~4;
      heldCount = 0;
      dropTarget[heldCount] = (byte) -1;
    }

    highlightSlot = pile;
    renderFrame();
  }

  /** Selects or deselects the top card of a pile and checks for a pair adding up to 13. */
  public static final void toggleSelection(byte pile) {
    if (pile < columnCount) {
      // A top card without bit 4 is marked only while fewer than two cards are held; a card that
      // is already marked gets unmarked instead.
      if ((tableau[pile][cardCounts[pile] - 1][0] & 4) == 0) {
        if (heldCount < 2) {
          tableau[pile][cardCounts[pile] - 1][0] |= 4;
          ++heldCount;
          dropTarget[heldCount - 1] = pile;
          laneX[heldCount - 1] = cursorX - 5;
          laneY[heldCount - 1] = cursorY2 - 7;
        }
      } else {
        tableau[pile][cardCounts[pile] - 1][0] &= ~4;
        --heldCount;

        // When the removed card was the first of two, the second entry slides into place 0.
        // Example: dropTarget {3, 5} becomes heldCount 1 with dropTarget {5, -1} after pile 3 is
        // deselected.
        if (heldCount > 0 && dropTarget[0] == pile) {
          dropTarget[0] = dropTarget[1];
          laneX[0] = laneX[1];
          laneY[0] = laneY[1];
        }

        dropTarget[heldCount] = -1;
      }
      boardChanged = true;
    } else {
      int count = 0;

      // Pile 73 is handled as 72 with altPileFlag set, acting on the card at wasteIndex - 1; its
      // dropTarget entry is stored as pile + 1, which is 73 again.
      if (pile == 73) {
        pile = 72;
        altPileFlag = 1;
      }

      if (altPileFlag == 0) {
        // The waste card at wasteIndex can be selected only if its flag has bit 1.
        if ((wastePile[wasteIndex][0] & 1) != 0) {
          if ((wastePile[wasteIndex][0] & 4) == 0) {
            if (heldCount < 2) {
              wastePile[wasteIndex][0] |= 4;
              ++heldCount;
              dropTarget[heldCount - 1] = pile;
              laneX[heldCount - 1] = cursorX - 5;
              laneY[heldCount - 1] = cursorY2 - 7;
            }
          } else {
            wastePile[wasteIndex][0] &= ~4;
            --heldCount;

            if (heldCount > 0 && dropTarget[0] == pile) {
              dropTarget[0] = dropTarget[1];
              laneX[0] = laneX[1];
              laneY[0] = laneY[1];
            }
            dropTarget[heldCount] = -1;
          }
        }
      } else {
        if ((wastePile[wasteIndex - 1][0] & 4) == 0) {
          if (heldCount < 2) {
            wastePile[wasteIndex - 1][0] |= 4;
            ++heldCount;
            dropTarget[heldCount - 1] = (byte) (pile + 1);
            laneX[heldCount - 1] = cursorX - 5;
            laneY[heldCount - 1] = cursorY2 - 7;
          }
        } else {
          wastePile[wasteIndex - 1][0] &= ~4;
          --heldCount;
          if (heldCount > 0 && dropTarget[0] == (byte) (pile + 1)) {
            dropTarget[0] = dropTarget[1];
            laneX[0] = laneX[1];
            laneY[0] = laneY[1];
          }
          dropTarget[heldCount] = -1;
        }
      }
    }
    highlightSlot = (byte) pile;
    // A single held card of rank 13 completes a move by itself: creditsShown is set and state 24
    // follows.
    if (heldCount == 1) {
      if (getCardValue(dropTarget[0]) == 13) {
        creditsShown = true;
        changeState((byte) 24);
        return;
      }
      // With hintsDisabled set and the current script row being type 2 with value 53, the
      // selection advances the tutorial instead.
      if (hintsDisabled) {
        if (actionTable[currentRow][0] == 2 && actionTable[currentRow][2] == 53) {
          advanceTutorial();
          return;
        }
      }
    } else if (heldCount == 2) {
      if (getCardValue(dropTarget[0]) + getCardValue(dropTarget[1]) == 13) {
        creditsShown = true;
      } else {
        setScreen((byte) 1);
      }
      changeState((byte) 24);
    }
  }
  
  /**
   * Drops heldCards[card] onto a tableau column as a new top card with flags 3, or inserts it into
   * the waste pile at position wasteIndex.
   */
  public static final void placeCard(byte pile, byte card) {
    if (pile < columnCount) {
      tableau[pile][cardCounts[pile]][1] = heldCards[card];
      tableau[pile][cardCounts[pile]][0] = 3;
      ++cardCounts[pile];
      boardChanged = true;
    } else {
      ++wasteCount;

      int i;
      // Shifts waste entries up one place to open position wasteIndex, and the loop ends with i
      // equal to wasteIndex. Example: wasteCount 3 and wasteIndex 1 become wasteCount 4; entries 2
      // and 1 move to 3 and 2, and the card lands at 1.
      for (i = wasteCount - 1; i > wasteIndex; --i) {
        if ((wastePile[i - 1][0] & 1) != 0) {
          wastePile[i][1] = wastePile[i - 1][1];
          wastePile[i][0] = wastePile[i - 1][0];
        }
      }
      wastePile[i][1] = heldCards[card];
      wastePile[i][0] = 3;
      // For pile 73 the index steps past the inserted card, so that card again sits at wasteIndex
      // - 1, where pile 73 points.
      if (pile == 73) {
        ++wasteIndex;
      }

      cooldown = 1;
      if (wasteIndex == wasteCount) {
        cooldown = 0;
      }
    }
    if (pile == 73) {
      pile = 72;
    }
    highlightSlot = (byte) pile;
  }

  /**
   * Lifts the top card of the pile named by dropTarget[slot] into heldCards[slot] and zeroes the
   * place it came from.
   */
  public static final void pickCard(byte slot) {
    byte source;
    if ((source = dropTarget[slot]) < columnCount) {
      heldCards[slot] = tableau[source][cardCounts[source] - 1][1];
      tableau[source][cardCounts[source] - 1][0] = 0;
      tableau[source][cardCounts[source] - 1][1] = 0;
      cardCounts[source] -= 1; 
      levelComplete = true;
    } else {
      // Pile 72 takes the card at wasteIndex and pile 73 the card before it; later waste cards
      // then move down one place. Example: wasteCount 4, taking index 1 moves entries 2 and 3 down
      // to 1 and 2, clears 3 and leaves wasteCount 3.
      byte from = source == 72 ? wasteIndex : (byte) (wasteIndex - 1);
      heldCards[slot] = wastePile[from][1];
      for (int i = from; i < wasteCount - 1; ++i) {
        wastePile[i][1] = wastePile[i + 1][1];
        wastePile[i][0] = wastePile[i + 1][0];
      }
      wastePile[wasteCount - 1][1] = 0;
      wastePile[wasteCount - 1][0] = 0;
      --wasteCount;

      // Taking from 73 lowers wasteIndex, so the index still points at the card that was there
      // before.
      if (source == 73) {
        --wasteIndex;
      }

      updateCooldown();
    }
    if (source == 73) {
      source = 72;
    }

    highlightSlot = (byte) source;
  }

  /**
   * Returns true only when wasteIndex is 0, either the waste is empty or bonusUses is 2, and no
   * rank 13 and no pair summing to 13 appears among the waste top and the open column tops; any
   * such card returns false.
   */
  public static final boolean canAutoFinish() {
    if (wasteIndex == 0 && (bonusUses == 2 || wasteCount == 0)) {
      if ((wastePile[wasteIndex][1] & 0xf) == 13) {
        return false;
      }

      // When columns 6 and 7 each hold one card and column 7's card is not rank 13, the result is
      // true without a scan.
      if (cardCounts[7] == 1 && cardCounts[6] == 1
          && (tableau[7][cardCounts[7] - 1][1] & 0xf) != 13 && wasteIndex == 0) {
        return true;
      }

      for (int i = 0; i < 7; ++i) {
        // Column i counts as open when it is non-empty and holds more cards than column i + 1;
        // column 6 is open whenever it is non-empty. Example: counts 3 and 2 in columns 2 and 3
        // make column 2 open.
        if (cardCounts[i] > 0
            && (i != 6 && cardCounts[i] > cardCounts[i + 1] || i == 6)) {
          // An open top of rank 13, or one that sums to 13 with the waste top (such as 4 and 9),
          // returns false.
          if (((tableau[i][cardCounts[i] - 1][1] & 0xf) + (wastePile[wasteIndex][1] & 0xf)) == 13
              || (tableau[i][cardCounts[i] - 1][1] & 0xf) == 13) {
            return false;
          }

          if (i != 6) {
            // Pairs each open top with every open top to its right and checks for a sum of 13.
            for (int j = i + 1; j < 7; ++j) {
              if (cardCounts[j] > 0
                  && (j != 6 && cardCounts[j] > cardCounts[j + 1] || j == 6)) {
                if (((tableau[i][cardCounts[i] - 1][1] & 0xf) + (tableau[j][cardCounts[j] - 1][1] & 0xf)) == 13) {
                  return false;
                }
              }
            }
          }
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Looks only at columns 0 to 6 and the waste count; column 7 and the reserve slots are not
   * checked.
   */
  public static final boolean isBoardEmpty() {
    for (byte column = 0; column < 7; ++column) {
      if (cardCounts[column] != 0) {
        return false;
      }
    }

    if (wasteCount != 0) {
      return false;
    }

    return true;
  }

  /**
   * Returns the rank of a pile's top card. A tableau column must be non-empty, and pile 73 needs a
   * wasteIndex of at least 1.
   */
  public static final int getCardValue(int pile) {
    if (pile < columnCount) {
      return tableau[pile][cardCounts[pile] - 1][1] & 15;
    }
    if (pile == 72) {
      return wastePile[wasteIndex][1] & 15;
    }
    return wastePile[wasteIndex - 1][1] & 15;
  }

  /** Looks for a card that can go to a foundation; when apply is set, the move is started. */
  public static final boolean autoMove(boolean apply) {
    int next;

    // In mode 9, a top card whose flags have bit 1 but not bit 2 is turned up by setting its flags
    // to 3. This step is part of the condition only when apply is true, so a check-only call skips
    // it.
    if (gameMode == 9) {
      for (byte column = 0; column < columnCount; ++column) {
        if (cardCounts[column] > 0
            && (tableau[column][cardCounts[column] - 1][0] & 2) == 0
            && (tableau[column][cardCounts[column] - 1][0] & 1) != 0 && apply) {
          tableau[column][cardCounts[column] - 1][0] = 3;
          highlightSlot = column;
          renderFrame();
          cosineLoaded = true;

          if (hintsDisabled) {
            advanceTutorial();
          }
          return true;
        }
      }
    }

    for (byte column = 0; column < columnCount; ++column) {
      if (cardCounts[column] == 0) {
        continue;
      }

      int suit = ((tableau[column][cardCounts[column] - 1][1] & 0x30) >> 4);

      // next indexes the foundation's top card and is -1 when the foundation is empty. An empty
      // foundation takes only rank 1; otherwise the whole card byte must be one more than the top
      // card's byte, which means the same suit and a rank one higher. Unless hintsDisabled is set
      // or the foundation is empty, suits (suit + 1) % 4 and (suit + 3) % 4 must each hold at
      // least next cards. Example: a foundation holding 4 cards gives next 3, so a 5 moves there
      // only if both neighbouring suits hold 3 or more.
      if (((next = foundationCounts[suit] - 1) < 0
          && (tableau[column][cardCounts[column] - 1][1] & 0xf) == 1
          || next >= 0 && tableau[column][cardCounts[column] - 1][1] == bulletData[suit][next][1] + 1)
          && (hintsDisabled || next < 0 || foundationCounts[(suit + 1) % 4] >= next
              && foundationCounts[(suit + 3) % 4] >= next)) {
        if (apply) {
          // The previous cardIndex2 goes to animFrame2 and the source pile to cardIndex2, then
          // state 31 carries out the move.
          animFrame2 = cardIndex2;
          targetPile = (byte) ((suit << 4) + 8);
          cardIndex2 = column;
          changeState((byte) 31);
        }
        return true;
      }
    }

    if (gameMode == 9) {
      // The waste index is checked to lie within 0 to 23; in this branch the neighbour-suit rule
      // applies even when hintsDisabled is set.
      if (wasteIndex >= 24 || wasteIndex < 0) {
        return false;
      }
      int suit = (wastePile[wasteIndex][1] & 0x30) >> 4;

      if ((next = foundationCounts[suit] - 1) < 0
          && (wastePile[wasteIndex][1] & 0xf) == 1
          || (next >= 0
              && wastePile[wasteIndex][1] == (bulletData[suit][next][1]) + 1
              && foundationCounts[(suit + 1) % 4] >= next && foundationCounts[(suit + 3) % 4] >= next)) {
        if (apply) {
          animFrame2 = cardIndex2;
          targetPile = (byte) ((suit << 4) + 8);
          cardIndex2 = 72;
          changeState((byte) 31);
        }
        return true;
      }
    } else if (gameMode == 11) {
      // Mode 11 scans the four reserve slots whose flags have bit 1 and reports them as piles 74
      // to 77.
      for (byte slot = 0; slot < 4; ++slot) {
        if ((reserveCards[slot][0] & 1) != 0) {
          int suit = (reserveCards[slot][1] & 0x30) >> 4;

          if ((next = foundationCounts[suit] - 1) < 0
              && (reserveCards[slot][1] & 0xf) == 1
              || (next >= 0
                  && reserveCards[slot][1] == (bulletData[suit][next][1]) + 1
                  && foundationCounts[(suit + 1) % 4] >= next && foundationCounts[(suit + 3) % 4] >= next)) {
            if (apply) {
              animFrame2 = cardIndex2;
              targetPile = (byte) ((suit << 4) + 8);
              cardIndex2 = (byte) (74 + slot);
              changeState((byte) 31);
            }
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Returns true when wasteIndex is 0 and no non-empty column top differs by exactly one in rank
   * from the waste card; a nonzero wasteIndex returns false at once. Ranks do not wrap, so 13 and
   * 1 are not neighbours.
   */
  public static final boolean hasNoAdjacentCard() {
    if (wasteIndex != 0) {
      return false;
    }

    for (int i = 0; i < columnCount; ++i) {
      if (cardCounts[i] > 0
          && ((tableau[i][cardCounts[i] - 1][1] & 0xf) == (wastePile[wasteIndex][1] & 0xf) + 1 || (tableau[i][cardCounts[i] - 1][1] & 0xf) == (wastePile[wasteIndex][1] & 0xf) - 1)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Tests whether the top of column cardIndex2 is one rank above or below the waste card at
   * wasteIndex, for example 8 or 6 against 7. No card exists at wasteIndex when it equals
   * wasteCount, so that case returns false. cardIndex2 must be a non-empty column.
   */
  public static final boolean canPlayWasteCard() {
    if (wasteIndex == wasteCount) {
      return false;
    }

    if ((tableau[cardIndex2][cardCounts[cardIndex2] - 1][1] & 0xf) == (wastePile[wasteIndex][1] & 0xf) + 1
        || (tableau[cardIndex2][cardCounts[cardIndex2] - 1][1] & 0xf) == (wastePile[wasteIndex][1] & 0xf) - 1) {
      return true;
    }

    return false;
  }

  /**
   * map always goes to currentMap. If target differs from last, mode 12 switches to state 27;
   * other modes record both piles, clear altPileFlag and ammo, set cardMoved and call
   * updateCursorTarget. If they are equal, pile 72 re-aims the cursor (in mode 12 it also
   * deselects a held waste card), while a column is stored in activeColumn and leads to state 23.
   */
  public static final void setSelection(byte target, byte last, byte map) {
    currentMap = map;
    if (target != last) {
      if (gameMode == 12) {
        changeState((byte) 27);
        return;
      }
      lastIndex = last;
      targetPile = target;
      altPileFlag = 0;
      ammo = 0;
      cardMoved = true;

      updateCursorTarget(anchorPos);
    } else {
      targetPile = last;
      if (targetPile == 72) {
        if (gameMode == 12) {
          if (dropTarget[0] == 72) {
            toggleSelection(dropTarget[0]);
          }
        }
        altPileFlag = 0;
        targetPile = 72;

        updateCursorTarget(anchorPos);
      } else {
        activeColumn = targetPile;
        canMove = false;
        changeState((byte) 23);
        return;
      }
    }
  }
  
  /**
   * cameraX advances but never goes past 1. Clearing canMove lets the next stepBack run, and
   * clearing cosineLoaded stops that stepBack from turning a card back.
   */
  public static final void advanceCursor() {
    cameraY = (byte) (++cameraY % 1);

    if (++cameraX > 1) {
      cameraX = 1;
    }

    canMove = false;
    cosineLoaded = false;
  }

  /**
   * Nothing happens when cameraX is 0 or canMove is already set, so further calls before
   * advanceCursor are ignored.
   */
  public static final void stepBack() {
    if (cameraX == 0 || canMove) {
      return;
    }

    --cameraX;
    if (--cameraY < 0) {
      cameraY = 0;
    }
    autoSpin = true;
    canMove = true;

    // If autoMove turned a card up, the top card of column cursorOrder[cameraY][0] gets flag 1
    // again, hiding it.
    if (cosineLoaded) {
      if (cursorOrder[cameraY][0] < columnCount
          && cardCounts[cursorOrder[cameraY][0]] > 0) {
        tableau[cursorOrder[cameraY][0]][cardCounts[cursorOrder[cameraY][0]] - 1][0] = 1;
        highlightSlot = cursorOrder[cameraY][0];
      }
      cosineLoaded = false;
    }

    if (gameMode == 12) {
      if (heldCount != 0) {
        selectPile(dropTarget[0]);
      }
    }

    // The cursorOrder row supplies the target in entry 1, the last pile in entry 0 and the map in
    // entry 2.
    setSelection(cursorOrder[cameraY][1], cursorOrder[cameraY][0],
        cursorOrder[cameraY][2]);
  }

  /**
   * Drops the references to the game screen's sheets and animations so System.gc can reclaim them;
   * betImage, backSprite and the casino sheets are kept. loadScreenImages must run again before
   * any of these are drawn.
   */
  public static final void releaseImages() {
    arrowSheet = null;
    cursor = null;
    cardIcons = null;
    backgroundsImage = null;
    activeMenu = null;
    buttonSprite = null;
    fontMap = null;
    panelSprite = null;
    inGameMenu = null;
    zoomInImage = null;
    animator = null;
    arrowSprite = null;
    cardSetImage = null;
    bonusBoard = null;
    
    inputMode = 1;
    System.gc();
  }

  /**
   * Screen numbers 1 to 8 each load their own sheets, and any other number loads nothing. Case 2
   * reuses cardSetImage, so case 3 must run first and again after any releaseImages.
   */
  public static final void loadScreenImages(int screen) {
    switch (screen) {
      case 1:
        betImage = new SpriteSheet();
        betImage.loadSheet("/Resources/bet", true, false);
        betImage.cacheImages(0, 0, -1, -1);
        break;
      case 2:
        cardSetImage.cacheImages(2, 0, -1, -1);
        bonusBoard = new Animation(cardSetImage);
        break;
      case 3:
        cardSetImage = new SpriteSheet();
        cardSetImage.loadSheet("/Resources/new_cardset", true, false);
        cardSetImage.cacheImages(0, 0, -1, -1);
        break;
      case 4:
        arrowSprite = new SpriteSheet();
        arrowSprite.loadSheet("/Resources/particles", true, false);
        arrowSprite.cacheImages(0, 0, -1, -1);
        animator = new Animation(arrowSprite);
        break;
      case 5:
        inGameMenu = new SpriteSheet();
        inGameMenu.loadSheet("/Resources/ingame_menu", true, false);
        zoomInImage = new SpriteSheet();
        zoomInImage.loadSheet("/Resources/zoomin", true, false);
        break;
      case 6:
        if (!hintsDisabled) {
          buttonSprite = new SpriteSheet();
          buttonSprite.loadSheet(("/Resources/croupier" + difficulty2),
              true, false);
          // Example: difficulty2 0 gives buttonY 220 - 83 = 137, and the second animation sits 15
          // pixels to the right at the same height.
          buttonY = 220
              - croupierOffsets[difficulty2];
          activeMenu = new Animation(buttonSprite);
          activeMenu.setPosition(0, buttonY);
          panelSprite = new SpriteSheet();
          panelSprite.loadSheet("/Resources/zzz", true, false);
          fontMap = new Animation(panelSprite);

          fontMap.spriteIndex = -1;
          fontMap.staticIndex = -1;
          fontMap.setSequence(0);
          fontMap.setPosition(15, buttonY);
        }
        break;
      case 7:
          backgroundsImage = new SpriteSheet();
          backgroundsImage.loadSheet("/Resources/backgrounds", true, false);
          backgroundsImage.currentBank = difficulty2;
          break;
      case 8:
        arrowSheet = new SpriteSheet("/Resources/dialog_arrow");
        cardIcons = new SpriteSheet();
        cardIcons.loadSheet("/Resources/hand", true, false);
        cursor = new Animation(cardIcons);
        break;
      default:
        break;
    }

    inputMode = 0;
  }

  static int fadeFrame = 0;

  /**
   * bufferGraphics must already be set, because the splash is drawn into it. splashImage is loaded
   * only when absent. Any exception stops loading, leaves the sheets loaded so far assigned, runs
   * System.gc and increments animStep.
   */
  public static final void loadCasinoImages() {
    try {
      dialogSprite = new SpriteSheet();
      dialogSprite.loadSheet("/Resources/selectgame", true, false);
      loadingMenu = new Animation(dialogSprite);
      loadingMenu.setPosition(82, 25);

      casinoBackgroundImage = new SpriteSheet();
      casinoBackgroundImage.loadSheet("/Resources/casino_bkg", true, false);

      casinoIconsImage = new SpriteSheet();
      casinoIconsImage.loadSheet("/Resources/casinoicons", true, false);

      for (int i = 0; i < 4; ++i) {
        casinoImages[i] = new SpriteSheet();
        casinoImages[i].loadSheet("/Resources/casino" + i, true, false);
      }

      
      if (splashImage == null) {
        splashImage = new SpriteSheet();
        splashImage.loadSheet("/Resources/splash", true, false);
      }

      if (splashImage != null) {
        splashImage.drawSequence(bufferGraphics, 0, 80, 80, 0, 0, 0);
      }

    } catch (Exception ex) {
      System.gc();
      ++animStep;
    }
  }

  /**
   * Also clears splashImage, so the next loadCasinoImages reads the splash again.
   */
  public static final void releaseCasinoImages() {
    loadingMenu = null;
    dialogSprite = null;

    casinoBackgroundImage = null;
    casinoIconsImage = null;

    splashImage = null;

    for (int i = 0; i < 4; ++i) {
      casinoImages[i] = null;
    }

    System.gc();
  }

  /** Loads a tutorial layout: tableau columns, waste pile and the scripted steps. */
  public static final void loadTutorial(String name) {
    byte[] data = null;
    int pos = 0;
    try {

      // The lookup goes through the String class, so a name without a leading slash resolves
      // against that class's package.
      InputStream stream = name.getClass().getResourceAsStream(
          name + ".tut");

      data = new byte[10000];

      int n;
      while (pos < data.length && (n = stream.read(data, pos, data.length - pos)) > 0) {
        pos += n;
      }
      stream.close();
    } catch (Exception ex) {
    }

    charSprite = new SpriteSheet();
    charSprite.loadSheet("/Resources/tutorial", true, false);
    int p = 0;
    
    // Each of the 8 columns is a count byte followed by that many card bytes. Every card gets flag
    // 1; mode 9 adds bit 2 only to a column's last card, and other modes add it to all cards.
    for (int col = 0; col < 8; ++col) {
      cardCounts[col] = data[p++];
      
      for (int row = 0; row < cardCounts[col]; ++row) {
        tableau[col][row][1] = data[p++];
        tableau[col][row][0] = 1;
        
        if (gameMode == 9) {
          if (row == cardCounts[col] - 1) {
            tableau[col][row][0] |= 2;
          }
        } else {
          tableau[col][row][0] |= 2;
        }       
      }      
    }

    wasteCount = data[p++];
    // wasteIndex starts one past the last waste card.
    wasteIndex = wasteCount;
    
    for (int i = 0; i < wasteCount; ++i) {
      wastePile[i][1] = data[p++];
      wastePile[i][0] = 1;
    }
    
    dialogCount = (data[p++]);
    actionTable = new byte[dialogCount][5];
    currentRow = 0;
    for (int i = 0; i < dialogCount; ++i) {
      actionTable[i][0] = data[p++];
      // Rows are 5 bytes. Type 0 fills entries 1 to 4 from the data, other types fill entries 1
      // and 2, and the rest stay 0.
      int count = (actionTable[i][0] == 0 ? 4 : 2);
      
      for (int j = 0; j < count; ++j) {        
        actionTable[i][j + 1] = (data[p++]);        
      }
    }

    dialogDirty = true;
  }

  /**
   * Type 0 rows move the cursor through setSelection; type 4 rows turn up the top card of column
   * entry 2 and move straight on by recursion; any other type sets screenState 2 and stops. Once
   * the last row has passed, onAction(14) runs and state 28 follows.
   */
  public static final void advanceTutorial() {
    dialogDirty = true;
    currentRow++;

    if (currentRow == dialogCount) {
      onAction(14);
      changeState((byte) 28);    
      return;
    }

    if (actionTable[currentRow][0] == 0) {
      animating = true;
      setSelection(actionTable[currentRow][2],
          actionTable[currentRow][3], actionTable[currentRow][4]);
    } else if (actionTable[currentRow][0] == 4) {
      byte column = (byte) actionTable[currentRow][2];

      tableau[column][cardCounts[column] - 1][0] = 3;
      highlightSlot = (byte) column;
      renderFrame();
  
      advanceTutorial();
    } else {    
      screenState = 2;
    }
  }

  /**
   * Draws a horizontal gradient bar filled in proportion to width / total.
   */
  public static final void drawProgressBar(Graphics graphics, int width, int total,
      int y) {
    graphics.setColor(0xffffff);
    // The length is 136 / total * width with the integer division done first. Example: total 4 and
    // width 3 give 34 * 3 = 102 lines from x 20. A total above 136 draws nothing, and a total of 0
    // throws ArithmeticException.
    for (int i = 0; i < 136 / total * width; ++i) {
      // Green rises by one per line from 0x77, shading from orange toward yellow, and reaches 0xfe
      // on the 136th line.
      graphics.setColor(0xff, 0x77 + i, 0x00);
      graphics.drawLine(20 + i, y, 20 + i, y + 7);
    }
  }

  /**
   * Only a store with no records gets the four records: 22 settings bytes as record 1, the two
   * 603-byte buffers as records 2 and 3, and the 52-byte buffer as record 4. The fixed ids 1 to 4
   * rely on a new store numbering its first records from 1. Any exception is swallowed, which can
   * leave saveStore null.
   */
  public static final void openSaveStore() {
    saveData = new byte[22];
    buffer = new byte[52];
    gameBuffer = new byte[603];
    levelBuffer = new byte[603];

    try {
      saveStore = RecordStore.openRecordStore("PlatinumSolitaire.sav", true);
      if (saveStore.getNumRecords() == 0) {
        saveStore.addRecord(saveData, 0, saveData.length);

        for (int i = 0; i < saveData.length; ++i) {
          saveData[i] = 0;
        }

        saveData[0] = 'y';
        saveData[1] = 'd';
        saveData[8] = 1;
        saveStore.setRecord(1, saveData, 0, saveData.length);
        saveStore.addRecord(gameBuffer, 0, gameBuffer.length);
        saveStore.setRecord(2, gameBuffer, 0, gameBuffer.length);
        saveStore.addRecord(levelBuffer, 0, levelBuffer.length);
        saveStore.setRecord(3, levelBuffer, 0, levelBuffer.length);
        saveStore.addRecord(buffer, 0, buffer.length);
        for (int i = 0; i < buffer.length; ++i) {
          buffer[i] = 0;
        }
        saveStore.setRecord(4, buffer, 0, buffer.length);

        for (int i = 0; i < 4; ++i) {
          slotUnlocked[i] = true;
        }
      }
    } catch (Exception ex) {

    }
  }
}
