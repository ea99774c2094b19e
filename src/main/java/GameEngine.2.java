/*
 * Drives a card table's timed animation steps and end-of-round result screens, with every value
 * held in shared static fields. Each update method is entered repeatedly with stepIndex as a
 * countdown. It does the work tied to the current step value, redraws through refreshScreen and
 * screenGraphics, then moves stepIndex by one. Card flights split a straight path into seven
 * integer steps, using positions in currentX/currentY and per-card deltas. buildResultText fills
 * helpLines once, and drawResultMenu then shows two of those lines at a time, starting at
 * introStep. Label boxes, panels, progress bars and translucent fills are drawn by shared helpers,
 * and two release methods drop sprite references before asking for garbage collection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every member is static, so there is only one table state. The update methods need the caller to
 * set stepIndex, usually to base, before the first call of a sequence.
 */
public final class GameEngine extends GameCanvas implements Runnable {
   public static Image backgroundImage;
   public static int mode = 0;
   public static boolean drawEnabled = true;
   public static boolean isFirstRun = true;
   public static int level = 2;
   public static int savedStep;
   public static boolean screenId2;
   /**
    * Four flags, one per entry.
    */
   public static boolean[] channelActive = new boolean[4];
   public static int selectedIndex2;
   public static int menuIndex;
   public static int cursorX2 = 0;
   /**
    * Four sheets, cleared together by releaseImages.
    */
   public static SpriteSheet[] cardSprites = new SpriteSheet[4];
   public static boolean autoMove;
   public static boolean autoMove2;
   public static boolean autoPlay;
   public static boolean autoSolve;
   public static boolean movingBack;
   public static boolean recordPending;
   public static boolean followUpMove;
   public static boolean dirty4;
   public static boolean dirty5;
   public static boolean isDefeat;
   public static boolean resumedGame;
   public static SpriteSheet cursorCard;
   public static SpriteSheet backgroundSprite;
   public static SpriteSheet buttonSprite;
   public static SpriteSheet cursorWidget;
   public static SpriteSheet buttonSprite2;
   public static SpriteSheet arrowWidget;
   public static SpriteSheet arrowSprite;
   public static SpriteSheet endGameSprite;
   public static SpriteSheet dialogSprite;
   public static SpriteSheet backgroundSprite2;
   public static SpriteSheet backgroundSprite3;
   public static SpriteSheet buttonWidget;
   public static SpriteSheet casinoBkgSprite;
   public static SpriteSheet cardSetSprite;
   public static SpriteSheet coinSprite;
   public static SpriteSheet borderWidget;
   public static AnimPlayer menuBar;
   public static AnimPlayer croupierAnimation;
   public static AnimPlayer currentMenu;
   public static AnimPlayer bossSprite;
   public static AnimPlayer messageSprite;
   public static AnimPlayer cardAnimation;
   public static String[] stringTable;
   public static int screenId;
   public static Image background;
   public static Image backgroundImage2;
   public static Graphics screenGraphics;
   public static Graphics bufferGraphics;
   public static int introStep;
   /**
    * Ascending payout thresholds; buildResultText counts how many of them a result reaches.
    */
   public static int[] speedTable;
   public static int levelIndex;
   public static int[] factors;
   public static int[] levelTimes;
   public static int gameOver;
   public static int cursorRow;
   public static int maxTurns;
   /**
    * One record per move at historyPos: [0] is the pile of the first card, [1] the pile of the
    * others, [2] the card count.
    */
   public static int[][] historyB;
   public static int historyPos;
   /**
    * Number of cards in each pile, indexed like the first dimension of tableauCards.
    */
   public static int[] stackSizes;
   /**
    * Entry [i][0] is a bit set: bit 0 marks an occupied slot and bit 1 is toggled by the turn and
    * move phases.
    */
   public static int[][] deckCards;
   public static int[][][] tableauCards;
   public static int columnCount;
   public static int[] dealOrderA;
   /**
    * Card codes are stored one-based: drawMenuEntry receives heldCards[i] - 1.
    */
   public static int[] heldCards;
   public static int bonusCount;
   public static int[] bonusValues;
   public static int cursorX;
   public static int wasteSize;
   /**
    * Next free slot in dealOrderA; cards are appended at this index and removed from its end.
    */
   public static int hintIndex;
   public static int frameCounter;
   public static int base;
   public static int stepIndex;
   /**
    * Written just before refreshScreen calls; the values used here are pile indices, 72, 80 and -1.
    */
   public static int targetIndex;
   public static int hintX;
   public static int dirty;
   public static int activeSlot;
   public static boolean animating;
   public static int elapsedTicks;
   public static int phase;
   public static int activePile;
   public static int activePile2;
   public static int dragX;
   public static int dragY;
   public static int bonusTimer;
   public static int boardLeft;
   public static int boardTop;
   public static int autoFlag;
   public static int coins;
   public static int score;
   public static int dirty2;
   public static int animStep;
   public static int animStart;
   public static int cardWidth;
   public static int cardGap;
   public static int wasteGap;
   public static int originY;
   public static int columnLeft;
   public static int stockX;
   public static int colsLeft;
   public static int cursorOffsetX;
   public static int cursorOffsetY;
   public static int bonusGold;
   public static int netPayout;
   public static int rankTier;
   public static String[] helpLines;
   public static int savedCursor;
   public static boolean autoMoveResult;
   public static int lastCell;
   public static int[] dragOffsetX;
   public static int[] dragOffsetY;
   public static int[] currentX;
   public static int[] currentY;
   /**
    * Destination point shared by the card flights; both flight methods set it to (147, 5).
    */
   public static int shortFlagA;
   public static int shortFlagB;
   /**
    * Per-step x and y deltas of each flying card, one seventh of the full distance.
    */
   public static int[] shortTableE;
   public static int[] shortTableF;

   /**
    * Runs in either direction. With movingBack clear, stepIndex counts down from 5 to 0. With movingBack
    * set, it counts up from 0 to 5, and cases 1 to 4 show button frames in the matching order.
    */
   public static final void updateTurnPhase() {
      switch(stepIndex) {
         case 0:
            // End of a downward run: restore the saved waste size and cursor, then switch to phase
            // 2.
            if(!movingBack) {
               targetIndex = 72;
               boardLeft = stockX + cursorOffsetX;
               activeSlot = 1;
               autoFlag = 1;
               cursorX = wasteSize = savedCursor;
            }

            targetIndex = 72;
            refreshScreen();
            if(!movingBack) {
               applyEvent(2);
               break;
            } else {
               // Sets bit 1 on the leading run of occupied entries. It stops at the first entry
               // without bit 0, or after 24 entries.
               for(int i = 0; i < 24 && (deckCards[i][0] & 1) != 0; ++i) {
                  deckCards[i][0] |= 2;
               }

               cursorX = 0;
               activeSlot = 0;
               targetIndex = 72;
               break;
            }
         case 1:
            refreshScreen();
            // Step 1 shows frame 3 and step 4 shows frame 0. Counting down from 4 therefore plays
            // frames 0 to 3; counting up plays them in reverse.
            buttonSprite.drawModuleFrame(screenGraphics, 4 + selectedIndex2 * 2, 3, stockX, colsLeft, 0, 0, 0);
            break;
         case 2:
            refreshScreen();
            buttonSprite.drawModuleFrame(screenGraphics, 4 + selectedIndex2 * 2, 2, stockX, colsLeft, 0, 0, 0);
            break;
         case 3:
            refreshScreen();
            buttonSprite.drawModuleFrame(screenGraphics, 4 + selectedIndex2 * 2, 1, stockX, colsLeft, 0, 0, 0);
            break;
         case 4:
            refreshScreen();
            buttonSprite.drawModuleFrame(screenGraphics, 4 + selectedIndex2 * 2, 0, stockX, colsLeft, 0, 0, 0);
            break;
         case 5:
            if(!movingBack) {
               activeSlot = 0;
               if(screenId == 10) {
                  for(int i = 0; i < 24 && (deckCards[i][0] & 1) != 0; ++i) {
                     // AND with -3 clears only bit 1, the value 2, and keeps every other flag.
                     deckCards[i][0] &= -3;
                  }
               } else {
                  deckCards[0][0] &= -3;
               }

               // Saves the waste size before zeroing it, so case 0 of the downward run can restore
               // it.
               savedCursor = wasteSize;
               wasteSize = 0;
               cursorX = 0;
               updateIdleTimer();
               targetIndex = 72;
            } else {
               targetIndex = 72;
               activeSlot = 1;
               autoFlag = 0;
               // Places the board origin one card width plus gap plus 4 pixels to the right of
               // stockX + cursorOffsetX.
               boardLeft = stockX + cursorOffsetX + cardWidth + cardGap + 4;
               boardTop = colsLeft + cursorOffsetY;
               animStart = 1;
               refreshScreen();
               // Clearing movingBack here means the final adjustment below decrements instead of
               // incrementing.
               movingBack = false;
               applyEvent(2);
            }
      }

      // The same flag that picked a branch above also sets the count direction, so it must not
      // change between calls except in cases 0 and 5.
      if(!movingBack) {
         --stepIndex;
      } else {
         ++stepIndex;
      }

   }

   /**
    * On the first call, when stepIndex equals base, it starts animation 11 + 2*selectedIndex2 at
    * the board origin and lifts the cards off activePile. Each later call redraws with the
    * animation on top. Step 1 puts the cards back, and step 0 re-enables the active slot.
    */
   public static final void updateAttackPhase() {
      if(stepIndex == base) {
         currentMenu.imageIndex = -1;
         currentMenu.frame = 0;
         currentMenu.setPosition(boardLeft, boardTop);
         currentMenu.setAnimation(11 + selectedIndex2 * 2);
         activeSlot = 0;
         targetIndex = activePile;
         takeCards(activePile);
      } else {
         refreshScreen();
         // Resets the clip to the full 176x205 screen before drawing the overlay.
         screenGraphics.setClip(0, 0, 176, 205);
         currentMenu.draw(screenGraphics);
         if(stepIndex == 1) {
            putCard(activePile);
            // Marks the top card of the pile, at index stackSizes - 1, with state 3.
            tableauCards[activePile][stackSizes[activePile] - 1][0] = 3;
            targetIndex = activePile;
            refreshScreen();
         }

         if(stepIndex == 0) {
            activeSlot = 1;
            refreshScreen();
         }
      }

      --stepIndex;
   }

   /**
    * On the first call it starts animation 3 + 2*selectedIndex2 at (stockX, colsLeft). At step 1
    * it steps cursorX back by one and flags that deck entry, so cursorX must be at least 1 by
    * then.
    */
   public static final void updateMovePhase() {
      if(stepIndex == base) {
         currentMenu.imageIndex = -1;
         currentMenu.frame = 0;
         currentMenu.setPosition(stockX, colsLeft);
         currentMenu.setAnimation(3 + selectedIndex2 * 2);
         activeSlot = 0;
         targetIndex = 72;
      } else {
         if(stepIndex == 1) {
            --cursorX;
            deckCards[cursorX][0] |= 2;
            animStart = 1;
            targetIndex = 72;
         }

         refreshScreen();
         screenGraphics.setClip(0, 0, 176, 205);
         currentMenu.draw(screenGraphics);
         if(stepIndex == 0) {
            activeSlot = 1;
         }
      }

      --stepIndex;
   }

   /**
    * Lifts the cards off pile 72 on the first call, then drops two extra steps so the animation
    * runs two ticks shorter than base. At step 0 it puts them back, advances cursorX and ends the
    * pending movingBack turn.
    */
   public static final void updateRetreatPhase() {
      if(stepIndex == base) {
         currentMenu.imageIndex = -1;
         currentMenu.frame = 0;
         currentMenu.setPosition(stockX, colsLeft);
         currentMenu.setAnimation(4 + selectedIndex2 * 2);
         activeSlot = 0;
         takeCards(72);
         stepIndex -= 2;
         targetIndex = 72;
      }

      if(stepIndex != 0) {
         refreshScreen();
         screenGraphics.setClip(0, 0, 176, 205);
         currentMenu.draw(screenGraphics);
      } else {
         activeSlot = 1;
         autoFlag = 1;
         boardLeft = stockX + cursorOffsetX;
         movingBack = false;
         putCard(72);
         ++cursorX;
         updateIdleTimer();
         targetIndex = 72;
         refreshScreen();
      }

      --stepIndex;
   }

   /**
    * At step 7 it tries the move: the cards go from activePile to activePile2, tryAutoMove(false)
    * is probed, and the cards are moved straight back. If the probe succeeds, the count jumps to 2
    * and only the short branch runs.
    */
   public static final void updateSelectPhase() {
      if(stepIndex == 7) {
         takeCards(activePile);
         putCard(activePile2);
         autoMoveResult = tryAutoMove(false);
         takeCards(activePile2);
         putCard(activePile);
         if(autoMoveResult) {
            stepIndex = 2;
         }
      }

      if(!autoMoveResult) {
         // Counting down from 7, the cards blink on the source pile (take 7, put 6, take 5) and
         // then on the target pile (put 4, take 3, put 2). Step 1 restarts the message animation.
         switch(stepIndex) {
            case 1:
               messageSprite.imageIndex = -1;
               messageSprite.setAnimation(0);
               // The high bits of the pile index pick the column. For example, pile 35 gives 35 >>
               // 4 = 2, so x = columnLeft + 2*(cardWidth + cardGap).
               messageSprite.setPosition(columnLeft + (activePile2 >> 4) * (cardWidth + cardGap), colsLeft + 10);
               break;
            case 2:
               putCard(activePile2);
               targetIndex = activePile2;
               break;
            case 3:
               takeCards(activePile2);
               targetIndex = activePile2;
               break;
            case 4:
               messageSprite.setPosition(columnLeft + (activePile2 >> 4) * (cardWidth + cardGap), colsLeft + 10);
               putCard(activePile2);
               targetIndex = activePile2;
               break;
            case 7:
               messageSprite.imageIndex = -1;
               messageSprite.setAnimation(1);
               setPileOrigin(activePile);
               messageSprite.setPosition(dragX, dragY);
               // Case 7 has no break, so after setting up the message sprite and sound it also
               // runs the takeCards call of case 5.
               playSound(4);
            case 5:
               takeCards(activePile);
               targetIndex = activePile;
               break;
            case 6:
               putCard(activePile);
               targetIndex = activePile;
               break;
         }
      } else {
         // After a successful probe, step 2 lifts the cards from the source and step 1 places them
         // on the target.
         switch(stepIndex) {
            case 1:
               putCard(activePile2);
               targetIndex = activePile2;
               break;
            case 2:
               takeCards(activePile);
               targetIndex = activePile;
         }
      }

      if(stepIndex < 9) {
         activeSlot = 0;
      }

      refreshScreen();
      screenGraphics.setClip(0, 0, 176, 205);
      currentMenu.draw(screenGraphics);
      if(!autoMoveResult) {
         messageSprite.draw(screenGraphics);
      }

      // activeSlot is 0 only while this frame renders, then it is restored to 1.
      activeSlot = 1;
      --stepIndex;
   }

   /**
    * Flies the held cards to (147, 5) over seven ticks, then banks them. At step 10 the move is
    * recorded and start points and deltas are set. Steps 9 to 3 advance each card by its delta.
    * Steps 2 and 1 only count down. Step 0 appends the cards to dealOrderA and adds score.
    */
   public static final void updateUnitMoveAnim() {
      int i;
      if(stepIndex == 10) {
         shortFlagA = 147;
         shortFlagB = 5;
         // Automatic moves leave no history entry, so they cannot be undone through
         // updateUnitReturnAnim.
         if(!autoMove) {
            historyB[historyPos][0] = bonusValues[0];
            historyB[historyPos][1] = bonusValues[1];
            historyB[historyPos][2] = bonusCount;
            pushHistory();
         }

         for(i = 0; i < bonusCount; ++i) {
            pullCard(i);
            refreshScreen();
            bonusValues[i] = -1;
         }

         for(i = 0; i < bonusCount; ++i) {
            currentX[i] = dragOffsetX[i];
            currentY[i] = dragOffsetY[i];
            // Integer division truncates, so a card can stop up to 6 pixels short. For example,
            // from x = 78, the step is (147 - 78) / 7 = 9, and seven steps end at x = 141.
            shortTableE[i] = (shortFlagA - dragOffsetX[i]) / 7;
            shortTableF[i] = (shortFlagB - dragOffsetY[i]) / 7;
         }

         refreshScreen();
      } else if(stepIndex > 2) {
         for(i = 0; i < bonusCount; ++i) {
            currentX[i] += shortTableE[i];
            currentY[i] += shortTableF[i];
         }

         refreshScreen();

         for(i = 0; i < bonusCount; ++i) {
            drawMenuEntry(screenGraphics, heldCards[i] - 1, currentX[i], currentY[i], false);
         }
      } else if(stepIndex == 0) {
         for(i = 0; i < bonusCount; ++i) {
            dealOrderA[hintIndex++] = heldCards[i];
            // Each card is worth factors[levelIndex] * 10^selectedIndex2. For example, a factor of
            // 5 at selectedIndex2 = 1 adds 50 per card.
            score += factors[levelIndex] * pow(10, selectedIndex2);
         }

         // Equivalent to !autoMove || cursorRow < maxTurns - 1: the sound is skipped only on the
         // last automatic turn.
         if(!autoMove || autoMove && cursorRow < maxTurns - 1) {
            playSound(4);
         }

         targetIndex = 80;
         dirty = 1;
         refreshScreen();
      }

      --stepIndex;
   }

   /**
    * Undoes the last recorded flight using the same seven-step timing. The cards start at (147, 5)
    * and fly back toward the piles named in historyB[historyPos]. At step 0 each card is restored
    * and its score value is subtracted.
    */
   public static final void updateUnitReturnAnim() {
      int i;
      if(stepIndex == 10) {
         shortFlagA = 147;
         shortFlagB = 5;

         for(i = 0; i < historyB[historyPos][2]; ++i) {
            int j;
            // Card 0 returns to the pile in slot 0 of the record; every later card returns to the
            // pile in slot 1.
            if((j = historyB[historyPos][i == 0?0:1]) < columnCount) {
               // Column piles fan diagonally by 12 pixels. For example, j = 2 with 3 cards gives x
               // = 78 + 24 - 36 = 66 and y = originY + 24 + 36.
               dragOffsetX[i] = 78 + j * 12 - stackSizes[j] * 12;
               dragOffsetY[i] = originY + j * 12 + stackSizes[j] * 12;
            } else {
               // Any index at or above columnCount sits at stockX, and pile 72 sits a further
               // cardWidth + wasteGap to the right.
               dragOffsetX[i] = stockX + (j == 72?cardWidth + wasteGap:0);
               dragOffsetY[i] = colsLeft;
            }
         }

         for(i = 0; i < historyB[historyPos][2]; ++i) {
            // The returning cards are the last count entries appended to dealOrderA; hintIndex is
            // lowered right after to remove them.
            heldCards[i] = dealOrderA[hintIndex + i - historyB[historyPos][2]];
            currentX[i] = shortFlagA;
            currentY[i] = shortFlagB;
            // The deltas are computed as start minus pile and then subtracted, so each card
            // retraces the same truncated path in reverse.
            shortTableE[i] = (shortFlagA - dragOffsetX[i]) / 7;
            shortTableF[i] = (shortFlagB - dragOffsetY[i]) / 7;
         }

         hintIndex -= historyB[historyPos][2];
         targetIndex = 80;
         refreshScreen();
      } else if(stepIndex > 2) {
         for(i = 0; i < historyB[historyPos][2]; ++i) {
            currentX[i] -= shortTableE[i];
            currentY[i] -= shortTableF[i];
         }

         refreshScreen();

         for(i = 0; i < historyB[historyPos][2]; ++i) {
            drawMenuEntry(screenGraphics, heldCards[i] - 1, currentX[i], currentY[i], false);
         }
      } else if(stepIndex == 0) {
         for(i = 0; i < historyB[historyPos][2]; ++i) {
            pushCard(historyB[historyPos][i == 0?0:1], i);
            refreshScreen();
            // Subtracts exactly what updateUnitMoveAnim added per card, provided levelIndex and
            // selectedIndex2 have not changed since then.
            score -= factors[levelIndex] * pow(10, selectedIndex2);
         }

         dirty = 1;
         refreshScreen();
         movingBack = false;
      }

      --stepIndex;
   }

   /**
    * A four-step highlight on the top card of pile lastCell, counted down from 4. Step 4 picks the
    * top index, step 3 sets the card state to 0, and step 1 sets it to 1. When movingBack is set and
    * the record's two piles are the same pile, other than 72, the move is finished at step 1.
    */
   public static final void updateTileSelect() {
      switch(stepIndex) {
         case 0:
            refreshScreen();
            break;
         case 1:
            if(!movingBack) {
               tableauCards[lastCell][bonusTimer][0] = 1;
            } else {
               movingBack = false;
               tableauCards[lastCell][bonusTimer][0] = 1;
               if(historyB[historyPos][1] == historyB[historyPos][0] && historyB[historyPos][0] != 72) {
                  popHistory();
               }
            }

            targetIndex = lastCell;
            refreshScreen();
            targetIndex = -1;
            break;
         case 2:
            refreshScreen();
            break;
         case 3:
            tableauCards[lastCell][bonusTimer][0] = 0;
            targetIndex = lastCell;
            refreshScreen();
            targetIndex = -1;
            break;
         case 4:
            // bonusTimer holds the top index of the pile for the later steps; an empty pile would
            // give -1.
            bonusTimer = stackSizes[lastCell] - 1;
      }

      --stepIndex;
   }

   public static final void resetBattle() {
      // Any level other than 2 is treated as a pending state: it is copied to gameOver and the
      // saved step is restored, then level is reset to 2.
      if(level != 2) {
         gameOver = level;
         stepIndex = savedStep;
         level = 2;
         screenId2 = true;
      } else {
         // Fresh start: the frame count is zeroed, stepIndex is set to -1, mode 2 is entered and
         // the target pile is aimed at activePile.
         frameCounter = 0;
         stepIndex = -1;
         hintX = 1;
         dirty = 1;
         setPhase(2);
         screenId2 = true;
         activeSlot = 1;
         activePile2 = activePile;
         updateTargetPosition(activePile);
         refreshScreen();
         targetIndex = -1;
         if(autoMove) {
            animating = true;
         }
      }

   }

   public static final void buildResultText() {
      screenGraphics.setClip(0, 0, 176, 205);
      int i;
      // Net payout as a percentage of the stake, where the stake is levelTimes[levelIndex] *
      // 10^selectedIndex2. For example, payout 150 against stake 10 * 10 = 100 gives 150.
      int j = (netPayout * 100) / (levelTimes[levelIndex] * pow(10, selectedIndex2));

      // rank is the number of thresholds reached
      for(i = 0; i < speedTable.length && j >= speedTable[i]; ++i) {
         ;
      }

      rankTier = i;
      // A defeat never shows a tier below 3.
      if(rankTier < 3 && isDefeat) {
         rankTier = 3;
      }

      if(!isDefeat) {
         playSound(6);
         // A win has lines for score, optional bonus, the stake deduction, net and coins (4 or 5).
         // A defeat drops the stake line (3 or 4).
         helpLines = new String[bonusGold > 0 ? 5 : 4];
      } else {
         playSound(7);
         if(bonusGold > 0) {
            helpLines = new String[4];
         } else {
            helpLines = new String[3];
         }
      }

      i = 0;
      String[] lines = helpLines;
      String scoreLabel = (new StringBuffer()).append(stringTable[30]).append("\n").toString();
      // The score line always takes slot 0, so the optional lines start at 1.
      ++i;
      lines[0] = (new StringBuffer()).append(scoreLabel).append(score).append("$").toString();
      if(bonusGold > 0) {
         helpLines[i++] = (new StringBuffer()).append(stringTable[31]).append("\n").append(bonusGold).append("$").toString();
      }

      if(!isDefeat) {
         helpLines[i++] = (new StringBuffer()).append(stringTable[38]).append("\n-").append(levelTimes[levelIndex] * pow(10, selectedIndex2)).append("$").toString();
      }

      helpLines[i++] = (new StringBuffer()).append(stringTable[32]).append("\n").append(netPayout).append("$").toString();
      // Coins always take the last slot; here i equals helpLines.length - 1.
      helpLines[i] = (new StringBuffer()).append(stringTable[33]).append("\n").append(coins).append("$").toString();
      if(bonusGold > 0) {
         endGameSprite.drawModule(bufferGraphics, 0, 33, 150, 0, 0, 0);
      }

      if(autoMove2) {
         endGameSprite.drawModule(bufferGraphics, 1, 67, 150, 0, 0, 0);
         cursorCard.layer = 1;
         cursorCard.drawText(bufferGraphics, stringTable[107].toUpperCase(), 60, 140, 17);
      }

      cursorCard.layer = 0;
      drawTitle(cursorCard, stringTable[29].toUpperCase(), true);
      drawSeparator(-1, false);
      screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
      // The rank box is shown only during the first 100 steps counted down from base.
      if(base - stepIndex < 100) {
         drawLabelBox(screenGraphics, backgroundSprite, 0, stringTable[92 + rankTier], 2, 4, 4, true, 0);
      }

   }

   /**
    * Redraws only when dirty2 is 1, and clears it first, so the caller must set dirty2 after any
    * change to introStep. Two lines of helpLines are shown, starting at introStep, 21 pixels
    * apart.
    */
   public static final void drawResultMenu() {
      if(dirty2 == 1) {
         dirty2 = 0;
         screenGraphics.setClip(0, 0, 176, 205);
         screenGraphics.drawImage(backgroundImage2, 0, 0, 0);
         // The up arrow is hidden on the first page and the down arrow on the last, where
         // introStep equals length - 2.
         if(introStep != 0) {
            arrowSprite.drawModule(screenGraphics, 2, 60, 66, 0, 0, 0);
         }

         if(introStep != helpLines.length - 2) {
            arrowSprite.drawModule(screenGraphics, 3, 60, 112, 0, 0, 0);
         }

         if(bonusGold > 0) {
            endGameSprite.drawModule(screenGraphics, 0, 33, 150, 0, 0, 0);
         }

         if(autoMove2) {
            endGameSprite.drawModule(screenGraphics, 1, 67, 150, 0, 0, 0);
            cursorCard.layer = 1;
            cursorCard.drawText(screenGraphics, stringTable[107].toUpperCase(), 60, 140, 17);
         }

         for(int i = 0; i < 2; ++i) {
            // The layer depends on the line's position in helpLines. In a win, layer 3 marks the
            // stake line: slot 1 without a bonus, slot 2 with one. Slots 0 and 1 otherwise use
            // layer 2, and later slots use layer 0.
            switch(i + introStep) {
               case 0:
                  cursorCard.layer = 2;
                  break;
               case 1:
                  if(!isDefeat && bonusGold <= 0) {
                     cursorCard.layer = 3;
                  } else {
                     cursorCard.layer = 2;
                  }
                  break;
               case 2:
                  if(!isDefeat && bonusGold > 0) {
                     cursorCard.layer = 3;
                  } else {
                     cursorCard.layer = 0;
                  }
                  break;
               case 3:
               case 4:
                  cursorCard.layer = 0;
            }

            cursorCard.drawMultiLineText(screenGraphics, helpLines[i + introStep], 60, 70 + i * 21, 17);
         }

         cursorCard.layer = 0;
         drawTitle(cursorCard, stringTable[29], true);
         drawSeparator(-1, false);
         if(base - stepIndex < 100) {
            drawLabelBox(screenGraphics, backgroundSprite, 0, stringTable[92 + rankTier], 2, 4, 4, true, 0);
         }
      }

   }

   /**
    * Fills step i of j + 1 equal parts of the 176-pixel width, with green rising across the
    * screen. For example, j = 4 and i = 4 gives 35 * 5 = 175 pixels, because the division
    * truncates; the width is capped at 176.
    */
   public static final void drawGradientBar(Graphics g, int i, int j, int y) {
      g.setColor(16777215);
      int k = 0;
      int l = 0;
      int i1 = 0;

      if((l = 176 / (j + 1)) * (i + 1) > 176) {
         l = 176;
      } else {
         l = l * (i + 1);
      }

      // Draws columns 0 to l inclusive, each 8 pixels tall, from y to y + 7.
      for(k = 0; k <= l; ++k) {
         g.setColor(255, 119 + 126 * k / 176, 0);
         g.drawLine(k, y, k, y + 7);
      }

   }

   // Draws diagonal hatching over the given area.
   public static final void drawHatchedRect(Graphics g, int x, int y, int w, int h) {
      g.setClip(x, y, w, h);
      // MIDP's setColor(int) uses only the low 24 bits, so this value draws black.
      g.setColor(Integer.MIN_VALUE);

      // Starting h pixels left of x lets lines that enter through the left edge also cover the
      // corner; the lines are 2 pixels apart.
      for(int i = x - h; i < x + w; i += 2) {
         g.drawLine(i, y, i + h, y + h);
      }

      // The clip is reset to the full screen, not to whatever clip was set before.
      g.setClip(0, 0, 176, 205);
   }

   public static final void drawLabelBox(Graphics g, SpriteSheet ld, int layer, String text, int x, int y, int margin, boolean bottom, int flags) {
      drawLabelBoxFull(g, ld, layer, text, x, y, margin, bottom, flags, 0);
   }

   /**
    * The box is sized from the measured text plus 14 pixels on each axis and drawn with rounded
    * corners. The second colour is inset by one pixel, leaving a one-pixel black rim. A border
    * widget is drawn on top: frame 1 at the bottom when highlighted, frame 2 otherwise.
    */
   public static final void drawLabelBoxFull(Graphics g, SpriteSheet ld, int layer, String text, int x, int y, int margin, boolean bottom, int flags, int highlighted) {
      // measureText leaves its result in the static maxLineWidth and totalHeight, which are read
      // straight after.
      ld.measureText(text);
      ld.layer = layer;
      int i = SpriteSheet.maxLineWidth + 14;
      int j = SpriteSheet.totalHeight + 14;
      int x1;
      // Bit 8 anchors at the right and bit 2 centres horizontally; bit 32 anchors at the bottom
      // and bit 1 centres vertically. A value of 4, as used here, keeps the top-left corner at (x,
      // y).
      if((flags & 8) != 0) {
         x1 = x - i;
      } else if((flags & 2) != 0) {
         x1 = x - (i >> 1);
      } else {
         x1 = x;
      }

      int y1;
      if((flags & 32) != 0) {
         y1 = y - j;
      } else if((flags & 1) != 0) {
         y1 = y - (j >> 1);
      } else {
         y1 = y;
      }

      int borderX;
      int borderY;
      if(bottom) {
         // The bottom tail sits margin pixels in from the right edge, on the last row of the box.
         borderX = x1 + i - margin;
         borderY = y1 + j - 1;
      } else {
         borderX = x1;
         borderY = y1 + margin;
      }

      g.setColor(0);
      g.fillRoundRect(x1, y1, i, j, 21, 21);
      g.setColor(16777189);
      g.fillRoundRect(x1 + 1, y1 + 1, i - 2, j - 2, 21, 21);
      ld.drawMultiLineText(g, text, x1 + (i >> 1), y1 + (j >> 1), 3);
      if(bottom) {
         borderWidget.drawModule(g, 1, borderX, borderY, highlighted != 0?1:0, 0, 0);
      } else {
         borderWidget.drawModule(g, 0, borderX, borderY, highlighted != 0?2:0, 0, 0);
      }

   }

   public static final void drawPanel(int x, int y, int w, int h) {
      drawPanelStyled(x, y, w, h, false);
   }

   /**
    * Unselected panels get a vertical gradient, one line per row, from (50, 4, 71) at the top
    * toward (110, 74, 156) at the bottom. With h = 0 the loop never runs, so nothing is divided by
    * zero. The outline is drawn in both styles.
    */
   public static final void drawPanelStyled(int x, int y, int w, int h, boolean isSelected) {
      int i;
      if(isSelected) {
         fillGradientRect(x, y, w, h);
      } else {
         for(i = 0; i < h; ++i) {
            screenGraphics.setColor(50 + 60 * i / h, 4 + 70 * i / h, 71 + 85 * i / h);
            screenGraphics.drawLine(x, y + i, x + w, y + i);
         }
      }

      screenGraphics.setColor(156, 189, 231);
      screenGraphics.drawRect(x, y, w, h);
   }

   // Fills the area with a translucent colour, ten rows at a time.
   public static final void fillGradientRect(int x, int y, int w, int h) {
      int i;
      int[] pixels;
      // One buffer of ten rows is reused for every band.
      int j = (pixels = new int[i = w * 10]).length;
      // An alpha of 192 out of 255 makes the fill about three-quarters opaque.
      int clr = argbColor(192, 110, 74, 156);

      int k;
      for(k = 0; k < j; ++k) {
         pixels[k] = clr;
      }

      // Full 10-row bands are drawn while more than 10 rows remain. The last band covers the rest,
      // 1 to 10 rows. For example, h = 25 gives bands at 0 and 10, then 5 rows at 20.
      for(k = 0; k < h - 10; k += 10) {
         screenGraphics.drawRGB(pixels, 0, w, x, y + k, w, 10, true);
      }

      i = h - k;
      screenGraphics.drawRGB(pixels, 0, w, x, y + h - i, w, i, true);
   }

   // Packs the four channels into one ARGB value.
   public static final int argbColor(int a, int r, int g, int b) {
      // Each channel must be in 0 to 255; a larger value would spill into the next channel's bits.
      return a << 24 | r << 16 | g << 8 | b;
   }

   /**
    * Only drops these references; sprites still referenced elsewhere stay in memory. animStep is
    * set to 1 before the collection request.
    */
   public static final void releaseWidgets() {
      borderWidget = null;
      currentMenu = null;
      buttonSprite = null;
      backgroundSprite2 = null;
      croupierAnimation = null;
      buttonSprite2 = null;
      menuBar = null;
      cursorWidget = null;
      backgroundSprite3 = null;
      coinSprite = null;
      messageSprite = null;
      arrowWidget = null;
      cardSetSprite = null;
      cardAnimation = null;
      animStep = 1;
      System.gc();
   }

   /**
    * Clears the background and card images, including all four cardSprites entries, then requests
    * a collection.
    */
   public static final void releaseImages() {
      bossSprite = null;
      dialogSprite = null;
      casinoBkgSprite = null;
      buttonWidget = null;
      background = null;
      backgroundImage = null;

      for(int i = 0; i < 4; ++i) {
         cardSprites[i] = null;
      }

      System.gc();
   }
}
