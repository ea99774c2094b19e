/*
 * Keeps a card solitaire board in static fields that every method shares. The board has tableau
 * columns, four reserve rows built upward by suit from rank 1, single-card cells numbered 74 to
 * 77, and a waste row that a cursor walks through. Each card is an int: the rank is in the low
 * four bits, bit 16 must differ between stacked tableau cards, and the suit is in bits 48. Each
 * slot pairs a state word with its card: bit 1 means present, bit 2 face up and bit 4 selected.
 * resetBoard clears the board and refills the undealt set that dealRandomCard draws from. canStack
 * checks a drop, takeCards and putCard move single cards, and tapPile, pullCard and pushCard
 * select and move top cards whose ranks sum to 13; onPointerReleased routes a release between
 * these paths by screenId.
 */
import java.util.Random;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameEngine extends GameCanvas implements Runnable {
   private static Player[] musicPlayers = new Player[14];
   public static boolean paused = false;
   public static int mode = 0;
   public static boolean isFirstRun = true;
   public static boolean drawEnabled = true;
   public static boolean gameOver;
   public static int selectedIndex2;
   public static int elapsedTicks;
   public static boolean dealing;
   public static int[] speeds = new int[]{171520, 10354688, 10387712, 14238};
   public static SpriteSheet[] cardSprites = new SpriteSheet[4];
   public static SpriteSheet heldCard;
   public static boolean hintShown;
   public static boolean autoMove;
   public static boolean autoPlay;
   public static boolean cardMoved;
   public static boolean autoAdvance;
   public static boolean retargeted;
   public static boolean dirty3;
   public static boolean dirty4;
   public static boolean dirty5;
   public static int defaultState;
   public static SpriteSheet cursorCard;
   public static SpriteSheet backgroundSprite;
   public static AnimPlayer currentMenu;
   public static int screenId;
   public static int levelIndex;
   public static int[] factors;
   public static int screenId2;
   public static int cursorRow;
   public static int[][] eventTable;
   public static int historyPos;
   public static int[] pileSizes;
   public static int[] stackSizes;
   /**
    * One entry per card index 0 to 51. An entry is true while dealRandomCard has not yet handed
    * out that card.
    */
   public static boolean[] dirtyFlags;
   /**
    * Single-card cells for piles 74 to 77, each holding {state, card}.
    */
   public static int[][] foundationCards;
   /**
    * The waste row. Only the first wasteSize slots are used, and removals shift later cards left
    * so the row stays packed.
    */
   public static int[][] deckCards;
   /**
    * Indexed as [column][depth][state or card]. resetBoard clears 21 depths per column.
    */
   public static int[][][] tableauCards;
   public static int columnCount;
   /**
    * Indexed as [suit row][0..12][state or card]. A row counts up from the ace, so its size is
    * also the rank of its top card.
    */
   public static int[][][] reserveCards;
   public static int[] dealOrder;
   /**
    * Cards in hand. Single-card moves use index 0; pair moves use indexes 0 and 1, matching
    * bonusValues.
    */
   public static int[] heldCards;
   /**
    * Counts empty tableau columns plus empty cells. takeCards raises it when a pile empties and
    * putCard lowers it when one is filled.
    */
   public static int emptyPiles;
   /**
    * Number of selected cards, 0 to 2. bonusValues lists their piles, and the slot after the last
    * one holds -1.
    */
   public static int bonusCount;
   public static int[] bonusValues;
   public static int cursorX;
   public static int wasteSize;
   public static int offsetY;
   public static int[] hintMoves;
   public static int[] cardOffsets;
   public static int[] colCounts;
   public static int[] pileDepth;
   public static Random random;
   /**
    * Number of cards still undealt. resetBoard sets it to 52 and each dealRandomCard call lowers
    * it by one.
    */
   public static int coinsWon;
   public static int stepIndex;
   public static int lastPile;
   public static int dirty;
   public static int heldCount;
   public static int actionResult;
   public static int activePile;
   public static int activePile2;
   public static int dragX;
   public static int dragY;
   public static int boardLeft;
   public static int boardTop;
   public static int currentCell;
   public static int autoFlag;
   public static int score;
   public static int heldTimer;
   public static int combo;
   public static int flags;
   public static int animStart;
   public static int cardWidth;
   public static int cardHeight;
   public static int cardGap;
   public static int originX;
   public static int originY;
   public static int foundationY;
   public static int foundationX;
   public static int colsLeft;
   public static int[] dragOffsetX;
   public static int[] dragOffsetY;
   public static boolean pairFound;
   public static boolean hintRequested;

   // Returns how many of the held cards may be dropped on the target pile (0 if none).
   public static final int canStack() {
      // On screen 11 a drop on the waste pile 72 keeps the whole hand. Every other screen refuses
      // pile 72 further down.
      if (activePile2 == 72 && GameEngine.screenId == 11) {
         return heldCount;
      } else {
         // Dropping back on the source pile always succeeds. For piles 8 to 56 it adds back the
         // score that takeCards subtracted when the card was lifted.
         if (activePile2 == currentCell) {
            if (activePile2 >= 8 && activePile2 <= 56) {
               score += factors[levelIndex] * pow(10, selectedIndex2);
            }

            return heldCount;
         } else {
            int ok;
            int idx;
            if (activePile2 < columnCount) {
               // Empty column. On screen 10 only a king (rank 13) may start it; on other screens
               // the drop is refused when the hand holds exactly one card more than emptyPiles.
               if ((idx = stackSizes[activePile2] - 1) < 0) {
                  if (GameEngine.screenId == 10) {
                     if ((heldCards[0] & 15) == 13) {
                        ok = heldCount;
                     } else {
                        ok = 0;
                     }
                  } else if (heldCount == emptyPiles + 1) {
                     ok = 0;
                  } else {
                     ok = heldCount;
                  }
               } else if ((heldCards[0] & 15) == (tableauCards[activePile2][idx][1] & 15) - 1
                  && (heldCards[0] & 16) != (tableauCards[activePile2][idx][1] & 16)) {
                  ok = heldCount;
               } else {
                  ok = 0;
               }
            } else {
               if (activePile2 == 72) {
                  return 0;
               }

               // Cells take exactly one card, and only while their present bit is clear.
               if (activePile2 >= 74) {
                  if (heldCount > 1) {
                     return 0;
                  }

                  if ((foundationCards[activePile2 - 74][0] & 1) != 0) {
                     return 0;
                  }

                  return 1;
               }

               if (heldCount > 1) {
                  return 0;
               }

               int idx2;
               int pileNo;
               // Reserve piles. pile >> 4 picks the row, so pile 35 selects row 2. An empty row
               // takes only rank 1. Otherwise the whole int must equal the top card plus one, so
               // suit and colour bits must match as well.
               if ((idx2 = pileSizes[pileNo = activePile2 >> 4] - 1) < 0) {
                  if ((heldCards[0] & 15) == 1) {
                     ok = heldCount;
                  } else {
                     ok = 0;
                  }
               } else if (heldCards[0] == reserveCards[pileNo][idx2][1] + 1) {
                  ok = heldCount;
               } else {
                  ok = 0;
               }

               // A reserve drop scores at once and sets cardMoved and dirty, so the caller sees
               // the board changed.
               if (ok > 0) {
                  score += factors[levelIndex] * pow(10, selectedIndex2);
                  cardMoved = true;
                  dirty = 1;
               }
            }

            return ok;
         }
      }
   }

   /**
    * Clears every card slot and marks all 52 cards undealt. The generator is reseeded from the
    * clock, so each deal differs. dealRandomCard needs this to run first, because it reads
    * coinsWon and dirtyFlags.
    */
   public static final void resetBoard() {
      for (int ix = 0; ix < 52; ix++) {
         dirtyFlags[ix] = true;
      }

      random = new Random(System.currentTimeMillis());
      coinsWon = 52;
      int i2;
      int i3;

      for (i2 = 0; i2 < columnCount; i2++) {
         for (i3 = 0; i3 < 21; i3++) {
            tableauCards[i2][i3][1] = 0;
            tableauCards[i2][i3][0] = 0;
         }
      }

      for (i2 = 0; i2 < 4; i2++) {
         for (i3 = 0; i3 < 13; i3++) {
            reserveCards[i2][i3][1] = 0;
            reserveCards[i2][i3][0] = 0;
         }
      }

      for(i2 = 0; i2 < 52; ++i2) {
         GameEngine.deckCards[i2][1] = GameEngine.deckCards[i2][0] = 0;
      }

      for(i2 = 0; i2 < 4; ++i2) {
         GameEngine.foundationCards[i2][1] = GameEngine.foundationCards[i2][0] = 0;
      }

      for(i2 = 0; i2 < 52; ++i2) {
         GameEngine.dealOrder[i2] = 0;
      }

   }

   // Picks a random card that has not been dealt yet, or -1 if none is left.
   public static final int dealRandomCard() {
      // Draws a position among the coinsWon cards left, then walks to that undealt card. For
      // example, with 3 cards left at indexes 4, 9 and 20, a draw of 1 skips 4 and returns 9.
      if (coinsWon <= 0) {
         return -1;
      }

      int idx = Math.abs(random.nextInt()) % coinsWon;

      for (int i = 0; i < 52; i++) {
         if (dirtyFlags[i] && --idx < 0) {
            dirtyFlags[i] = false;
            coinsWon--;
            return i;
         }
      }

      return -1;
   }

   public static final void computePileLayout(int pile) {
      int run = 0;
      boolean ok = true;
      pileDepth[pile] = 1;
      int flipped = 0;
      if (stackSizes[pile] > 0 && (tableauCards[pile][stackSizes[pile] - 1][0] & 2) == 0) {
         tableauCards[pile][stackSizes[pile] - 1][0] = 3;
         flipped = 1;
      }

      // Walks from the top card down. run counts face-up cards, and pileDepth grows while each
      // card sits on one rank higher with the other colour bit. The count stops at the first
      // break.
      for (int idx = stackSizes[pile] - 1; idx >= 0; idx--) {
         if ((tableauCards[pile][idx][0] & 2) != 0) {
            run++;
            if (idx != stackSizes[pile] - 1 && ok) {
               if ((tableauCards[pile][idx + 1][1] & 15) == (tableauCards[pile][idx][1] & 15) - 1
                  && (tableauCards[pile][idx + 1][1] & 16) != (tableauCards[pile][idx][1] & 16)) {
                  pileDepth[pile]++;
               } else {
                  ok = false;
               }
            }
         }
      }

      // Height is 2 per face-down card, 8 per face-up card after the first, plus cardHeight. For
      // example, 3 face-down and 4 face-up with cardHeight 30 gives 6 + 24 + 30 = 60.
      int idx5 = stackSizes[pile] - run;
      cardOffsets[pile] = idx5 * 2 + (run - 1) * 8 + cardHeight;
      // The height cap is 110. It drops to 87 for the first three columns when flags bit 1 is set,
      // and for every column under autoMove.
      int limit = 110;
      if (pile < 3 && (flags & 1) != 0 || autoMove) {
         limit = 87;
      }

      if (cardOffsets[pile] > limit) {
         // colCounts is the number of 8-pixel steps needed to bring the column back under the cap,
         // rounded up. With cap 110 a height of 130 gives excess 24, so 3 steps; a height of 131
         // gives 25, so 4 steps.
         int excess = cardOffsets[pile] - (limit - 4);
         colCounts[pile] = excess / 8;
         if (excess % 8 != 0) {
            colCounts[pile]++;
         }

         cardOffsets[pile] = limit;
      } else {
         colCounts[pile] = 0;
      }

      if (flipped != 0) {
         tableauCards[pile][stackSizes[pile] - 1][0] = 1;
      }

   }

   /**
    * Sets dragX and dragY to where the next card of a pile is drawn. Columns are spaced cardWidth
    * + cardGap apart and each card adds 8 pixels of depth. Cells sit along foundationY. Any other
    * pile number uses the second slot of that row at height colsLeft.
    */
   public static final void setPileOrigin(int pile) {
      if (pile < columnCount) {
         dragX = originX + pile * (cardWidth + cardGap);
         dragY = originY + 8 * stackSizes[pile];
      } else if (pile >= 74 && pile <= 77) {
         dragX = foundationX + (pile - 74) * (cardWidth + cardGap);
         dragY = foundationY;
      } else {
         dragX = foundationX + cardWidth + cardGap;
         dragY = colsLeft;
      }

   }

   /**
    * Moves the top card of a pile into heldCards[0] and clears its slot. The pile must hold a
    * card, because an empty column or row would index -1.
    */
   public static final void takeCards(int pile) {
      if (pile < columnCount) {
         heldCards[0] = tableauCards[pile][stackSizes[pile] - 1][1];
         tableauCards[pile][stackSizes[pile] - 1][0] = 0;
         tableauCards[pile][stackSizes[pile] - 1][1] = 0;
         stackSizes[pile]--;
         if (stepIndex == 18) {
            computePileLayout(pile);
         }

         if (stackSizes[pile] == 0) {
            emptyPiles++;
         }
      } else if (pile >= 74 && pile <= 77) {
         heldCards[0] = foundationCards[pile - 74][1];
         foundationCards[pile - 74][1] = 0;
         foundationCards[pile - 74][0] = 0;
         emptyPiles++;
      } else if (pile >= 8 && pile < 72) {
         int col;
         int idx;
         heldCards[0] = reserveCards[col = (pile & 48) >> 4][idx = pileSizes[col] - 1][1];
         reserveCards[col][idx][0] = 0;
         reserveCards[col][idx][1] = 0;
         pileSizes[col]--;
         score -= factors[levelIndex] * pow(10, selectedIndex2);
         dirty = 1;
      } else {
         // A waste card is taken at the cursor, and every later card shifts one slot left.
         heldCards[0] = deckCards[cursorX][1];

         for (int i3 = cursorX; i3 < wasteSize - 1; i3++) {
            deckCards[i3][1] = deckCards[i3 + 1][1];
            deckCards[i3][0] = deckCards[i3 + 1][0];
         }

         deckCards[wasteSize - 1][1] = 0;
         deckCards[wasteSize - 1][0] = 0;
         wasteSize--;
         updateIdleTimer();
      }

   }

   public static final void putCard(int pile) {
      if (pile < columnCount) {
         int idx;
         // idx is -1 for an empty column, so the card lands in slot 0 and that column no longer
         // counts as empty.
         if ((idx = stackSizes[pile] - 1) < 0) {
            emptyPiles--;
         }

         tableauCards[pile][idx + 1][0] = 3;
         tableauCards[pile][idx + 1][1] = heldCards[0];
         stackSizes[pile]++;
         heldCards[0] = 0;
      } else if (pile == 72) {
         wasteSize++;

         int i2;
         for (i2 = wasteSize - 1; i2 > cursorX; i2--) {
            if ((deckCards[i2 - 1][0] & 1) != 0) {
               deckCards[i2][1] = deckCards[i2 - 1][1];
               deckCards[i2][0] = deckCards[i2 - 1][0];
            }
         }

         animStart = 1;
         deckCards[i2][1] = heldCards[0];
         deckCards[i2][0] = 3;
      } else if (pile >= 74 && pile <= 77) {
         foundationCards[pile - 74][0] = 3;
         foundationCards[pile - 74][1] = heldCards[0];
         emptyPiles--;
         heldCards[0] = 0;
      } else {
         int col;
         int idx;
         reserveCards[col = (heldCards[0] & 48) >> 4][idx = pileSizes[col]][0] = 3;
         reserveCards[col][idx][1] = heldCards[0];
         pileSizes[col]++;
         score += factors[levelIndex] * pow(10, selectedIndex2);
         if (stepIndex == 11) {
            playSound(4);
            if (pileSizes[col] < 13) {
               setState(0);
            } else {
               setState(5);
            }
         }

         dirty = 1;
      }

   }

   /**
    * Drops the selected mark from a column top or from the waste card at the cursor. It then
    * clears the selection list, records lastPile and calls applyAction.
    */
   public static final void pickPile(int pile) {
      if (pile < columnCount) {
         tableauCards[pile][stackSizes[pile] - 1][0] &= ~4;
         bonusCount = 0;
         bonusValues[bonusCount] = -1;
         dirty3 = true;
      } else {
         deckCards[cursorX][0] &= ~4;
         bonusCount = 0;
         bonusValues[bonusCount] = -1;
      }

      lastPile = pile;
      applyAction();
   }

   // Toggles the selection of the top card of a pile; two selected ranks summing to 13 form a pair.
   public static final void tapPile(int pile) {
      int idx;
      if (pile < columnCount) {
         if ((idx = stackSizes[pile] - 1) >= 0) {
            if ((tableauCards[pile][idx][0] & 4) == 0) {
               if (bonusCount < 2) {
                  tableauCards[pile][idx][0] |= 4;
                  bonusCount++;
                  bonusValues[bonusCount - 1] = pile;
                  dragOffsetX[bonusCount - 1] = boardLeft - 5;
                  dragOffsetY[bonusCount - 1] = boardTop - 7;
               }
            } else {
               tableauCards[pile][idx][0] &= ~4;
               bonusCount--;
               // When the first of two selections is removed, the second moves to slot 0. That
               // keeps the one remaining selection at index 0.
               if (bonusCount > 0 && bonusValues[0] == pile) {
                  bonusValues[0] = bonusValues[1];
                  dragOffsetX[0] = dragOffsetX[1];
                  dragOffsetY[0] = dragOffsetY[1];
               }

               bonusValues[bonusCount] = -1;
            }
         }

         dirty3 = true;
      } else {
         // Pile 73 names the waste card just left of the cursor. It is turned into 72 with
         // autoFlag set, and the selection stores 73 (pile + 1) so rankAt reads cursorX - 1.
         if (pile == 73) {
            pile = 72;
            autoFlag = 1;
         }

         if (autoFlag == 0) {
            if ((deckCards[cursorX][0] & 1) == 0) {
               return;
            }

            if ((deckCards[cursorX][0] & 4) == 0) {
               if (bonusCount < 2) {
                  deckCards[cursorX][0] |= 4;
                  bonusCount++;
                  bonusValues[bonusCount - 1] = pile;
                  dragOffsetX[bonusCount - 1] = boardLeft - 5;
                  dragOffsetY[bonusCount - 1] = boardTop - 7;
               }
            } else {
               deckCards[cursorX][0] &= ~4;
               bonusCount--;
               if (bonusCount > 0 && bonusValues[0] == pile) {
                  bonusValues[0] = bonusValues[1];
                  dragOffsetX[0] = dragOffsetX[1];
                  dragOffsetY[0] = dragOffsetY[1];
               }

               bonusValues[bonusCount] = -1;
            }
         } else if ((idx = cursorX - 1) >= 0) {
            if ((deckCards[idx][0] & 4) == 0) {
               if (bonusCount < 2) {
                  deckCards[idx][0] |= 4;
                  bonusCount++;
                  bonusValues[bonusCount - 1] = pile + 1;
                  dragOffsetX[bonusCount - 1] = boardLeft - 5;
                  dragOffsetY[bonusCount - 1] = boardTop - 7;
               }
            } else {
               deckCards[cursorX - 1][0] &= ~4;
               bonusCount--;
               if (bonusCount > 0 && bonusValues[0] == pile + 1) {
                  bonusValues[0] = bonusValues[1];
                  dragOffsetX[0] = dragOffsetX[1];
                  dragOffsetY[0] = dragOffsetY[1];
               }

               bonusValues[bonusCount] = -1;
            }
         }
      }

      lastPile = pile;
      // A single selected king counts as a pair by itself. Two selections pair when their ranks
      // sum to 13, such as 6 and 7 or 1 and 12; a mismatch calls setState(1) instead.
      if (bonusCount == 1) {
         if (rankAt(bonusValues[0]) == 13) {
            pairFound = true;
            showMessage(24);
            return;
         }

         if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 53) {
            triggerHint();
            return;
         }
      } else if (bonusCount == 2) {
         if (rankAt(bonusValues[0]) + rankAt(bonusValues[1]) == 13) {
            pairFound = true;
         } else {
            setState(1);
         }

         showMessage(24);
      }

   }

   /**
    * Puts heldCards[idx] back face up on a column or into the waste gap at the cursor. For pile 73
    * the cursor then steps right so the card stays just left of it. animStart is cleared when the
    * cursor reaches the end of the waste.
    */
   public static final void pushCard(int pile, int idx) {
      int i3;
      if (pile < columnCount) {
         tableauCards[pile][stackSizes[pile]][1] = heldCards[idx];
         tableauCards[pile][stackSizes[pile]][0] = 3;
         stackSizes[pile]++;
         dirty3 = true;
      } else {
         wasteSize++;

         for (i3 = wasteSize - 1; i3 > cursorX; i3--) {
            if ((deckCards[i3 - 1][0] & 1) != 0) {
               deckCards[i3][1] = deckCards[i3 - 1][1];
               deckCards[i3][0] = deckCards[i3 - 1][0];
            }
         }

         deckCards[i3][1] = heldCards[idx];
         deckCards[i3][0] = 3;
         if (pile == 73) {
            cursorX++;
         }

         animStart = 1;
         if (cursorX == wasteSize) {
            animStart = 0;
         }
      }

      if (pile == 73) {
         pile--;
      }

      lastPile = pile;
   }

   /**
    * Removes the card chosen in bonusValues[idx] into heldCards[idx]. A waste card comes from the
    * cursor for 72, or from one slot left of it for 73; in the 73 case the cursor steps back to
    * stay on the same card after the shift.
    */
   public static final void pullCard(int idx) {
      int pile;
      int i3;
      int i4;
      if ((pile = bonusValues[idx]) < columnCount) {
         heldCards[idx] = tableauCards[pile][stackSizes[pile] - 1][1];
         tableauCards[pile][stackSizes[pile] - 1][0] = 0;
         tableauCards[pile][stackSizes[pile] - 1][1] = 0;
         stackSizes[pile]--;
         dirty4 = true;
      } else {
         i3 = pile == 72 ? cursorX : cursorX - 1;
         heldCards[idx] = deckCards[i3][1];

         for (i4 = i3; i4 < wasteSize - 1; i4++) {
            deckCards[i4][1] = deckCards[i4 + 1][1];
            deckCards[i4][0] = deckCards[i4 + 1][0];
         }

         deckCards[wasteSize - 1][1] = 0;
         deckCards[wasteSize - 1][0] = 0;
         wasteSize--;
         if (pile == 73) {
            cursorX--;
         }

         updateIdleTimer();
      }

      // lastPile always records 72 for both waste positions.
      if (pile == 73) {
         pile--;
      }

      lastPile = pile;
   }

   // True when no pair summing to 13 (and no king) can be formed any more.
   public static final boolean canFinish() {
      boolean ok = true;
      // Fails when the cursor has moved, or when combo is not 2 and the waste still holds cards.
      // It also fails when the card at the cursor is a king.
      if (cursorX != 0 || combo != 2 && wasteSize != 0) {
         return false;
      } else if ((deckCards[cursorX][1] & 15) == 13) {
         return false;
      } else {
         // A lone card in each of columns 6 and 7, with column 7's card not a king, counts as
         // finished without checking further.
         if (stackSizes[7] == 1 && stackSizes[6] == 1 && (tableauCards[7][stackSizes[7] - 1][1] & 15) != 13 && cursorX == 0) {
            ok = true;
         } else {
            for (int i = 0; i < 7; i++) {
               // Only exposed tops are checked: a column taller than the next one, or column 6.
               // The board can still move if any exposed top is a king, sums to 13 with the cursor
               // card, or sums to 13 with a later exposed top, such as a 4 and a 9.
               if (stackSizes[i] > 0 && (i != 6 && stackSizes[i] > stackSizes[i + 1] || i == 6)) {
                  if ((tableauCards[i][stackSizes[i] - 1][1] & 15) + (deckCards[cursorX][1] & 15) == 13
                     || (tableauCards[i][stackSizes[i] - 1][1] & 15) == 13) {
                     ok = false;
                     break;
                  }

                  if (i != 6) {
                     boolean ok2 = true;

                     for (int i2 = i + 1; i2 < 7; i2++) {
                        if (stackSizes[i2] > 0 && (i2 != 6 && stackSizes[i2] > stackSizes[i2 + 1] || i2 == 6)
                           && (tableauCards[i][stackSizes[i] - 1][1] & 15) + (tableauCards[i2][stackSizes[i2] - 1][1] & 15) == 13) {
                           ok = false;
                           ok2 = false;
                           break;
                        }
                     }

                     if (!ok2) {
                        break;
                     }
                  }
               }
            }
         }

         return ok;
      }
   }

   /**
    * Checks only columns 0 to 6 and the waste row.
    */
   public static final boolean allPilesEmpty() {
      for (int i = 0; i < 7; i++) {
         if (stackSizes[i] != 0) {
            return false;
         }
      }

      return wasteSize != 0 ? false : true;
   }

   /**
    * Gives the rank of a column's top card. For any other pile it reads the waste at the cursor
    * for 72, and one slot left of it for everything else. The pile must not be empty.
    */
   public static final int rankAt(int pile) {
      if (pile < columnCount) {
         return tableauCards[pile][stackSizes[pile] - 1][1] & 15;
      } else {
         return pile == 72 ? deckCards[cursorX][1] & 15 : deckCards[cursorX - 1][1] & 15;
      }
   }

   public static final int currentSelection() {
      int result = -1;
      if (screenId2 == 3) {
         return -1;
      } else if (screenId2 == 41) {
         // A hint entry packs the column in its low four bits and the depth above them. For
         // example, 53 means column 5 at depth 3.
         result = tableauCards[hintMoves[offsetY] & 15][hintMoves[offsetY] >> 4][1];
         return result;
      } else {
         int pileNo;
         int idx;
         if (activePile < columnCount) {
            // A column gives its top card only when that card is face up. A cell gives its card
            // only while it is present.
            if (stackSizes[activePile] == 0 || (tableauCards[activePile][stackSizes[activePile] - 1][0] & 2) != 2) {
               return -1;
            }

            result = tableauCards[activePile][stackSizes[activePile] - 1][1];
         } else if (activePile >= 74 && activePile <= 77) {
            if ((foundationCards[activePile - 74][0] & 1) != 0) {
               result = foundationCards[activePile - 74][1];
            } else {
               result = -1;
            }
         } else if (activePile >= 8 && activePile < 72) {
            if ((idx = pileSizes[pileNo = (activePile & 48) >> 4] - 1) < 0) {
               return -1;
            }

            result = reserveCards[pileNo][idx][1];
         } else if (activePile == 72) {
            if (wasteSize == 0) {
               return -1;
            }

            // With autoFlag set, only screen 13 exposes the card left of the cursor. Otherwise the
            // card at the cursor is used, and a cursor at the end gives -1.
            if (autoFlag == 1) {
               if (cursorX > 0 && cursorX <= wasteSize && GameEngine.screenId == 13) {
                  result = deckCards[cursorX - 1][1];
               } else {
                  result = -1;
               }
            } else if (cursorX != wasteSize) {
               result = deckCards[cursorX][1];
            } else {
               result = -1;
            }
         }

         return result;
      }
   }

   public static final int findNearestPile(int pile) {
      int i2;
      // Searches only when the column is empty and nothing is held. It checks left before right at
      // each distance, so if pile 3 is empty and column 4 holds cards, it returns 4 unless column
      // 2 is also filled. If every column is empty, the pile is returned unchanged.
      if (stackSizes[pile] != 0 || heldCount != 0) {
         return pile;
      } else {
         for (i2 = 1; i2 < columnCount; i2++) {
            if (pile - i2 >= 0 && stackSizes[pile - i2] != 0) {
               return pile - i2;
            }

            if (pile + i2 < columnCount && stackSizes[pile + i2] != 0) {
               return pile + i2;
            }
         }

         return pile;
      }
   }

   public static final void onPointerReleased() {
      // Each branch resets a negative heldTimer to 0 while flags bit 4 is set.
      if (activePile == 72 && autoFlag == 1) {
         if ((flags & 4) != 0 && heldTimer < 0) {
            heldTimer = 0;
         }

         // On screen 13 the turn ends only when nothing is selected and there is no king left of
         // the cursor. Otherwise that card is tapped for pairing.
         if (GameEngine.screenId != 13 || GameEngine.screenId == 13 && bonusCount == 0 && (cursorX == 0 || (deckCards[cursorX - 1][1] & 15) != 13)) {
            endTurn();
            return;
         }

         if (cursorX >= 1) {
            tapPile(activePile);
            return;
         }
      } else if (activePile == 72 && autoFlag == 0) {
         if ((flags & 4) != 0 && heldTimer < 0) {
            heldTimer = 0;
         }

         if (GameEngine.screenId != 11) {
            if (GameEngine.screenId != 13) {
               if (heldCount > 0) {
                  autoAdvance = true;
               }

               handleTap();
            } else {
               tapPile(activePile);
            }

            return;
         }
      } else {
         if (activePile == -1) {
            return;
         }

         if ((flags & 4) != 0 && heldTimer < 0) {
            heldTimer = 0;
         }

         // On screen 12, releasing with an empty hand on an empty cell only calls setState(1).
         if (GameEngine.screenId == 12 && heldCount == 0 && activePile >= 74 && activePile <= 77 && (foundationCards[activePile - 74][0] & 1) == 0) {
            setState(1);
            return;
         }

         if (GameEngine.screenId != 13 && GameEngine.screenId != 11 || GameEngine.screenId == 11 && canMoveAsUnit()) {
            int swap;
            // Releasing a full hand on a column whose top card is present but face down redirects
            // the drop. activePile2 becomes currentCell, activePile takes the old target, and
            // updateTargetPosition moves the cards there. The defaultState check stops a second
            // release on that same pile from redirecting again.
            if (activePile < columnCount && stackSizes[activePile] > 0 && (tableauCards[activePile][stackSizes[activePile] - 1][0] & 2) == 0 && (tableauCards[activePile][stackSizes[activePile] - 1][0] & 1) != 0 && heldCount != 0 && defaultState != activePile) {
               swap = activePile2;
               activePile2 = currentCell;
               activePile = swap;
               retargeted = true;
               updateTargetPosition(currentCell);
               setState(1);
               return;
            }

            // With an empty hand, the same face-down top shows message 53 and sets hintRequested
            // instead of turning the card.
            if (activePile < columnCount && stackSizes[activePile] > 0 && (tableauCards[activePile][stackSizes[activePile] - 1][0] & 2) == 0 && (tableauCards[activePile][stackSizes[activePile] - 1][0] & 1) != 0 && heldCount == 0) {
               showMessage(53);
               hintRequested = true;
               return;
            }

            if (heldCount > 0) {
               autoAdvance = true;
            }

            // defaultState remembers the pile handled by this release. The face-down redirect
            // above compares against it.
            defaultState = activePile;
            handleTap();
            return;
         }

         if (GameEngine.screenId == 13) {
            tapPile(activePile);
            return;
         }

         if (GameEngine.screenId == 11) {
            setState(1);
         }
      }
   }

}
