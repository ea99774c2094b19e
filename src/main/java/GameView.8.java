/*
 * Holds the whole game state in static fields and runs a card game played for money: cards move
 * between tableau columns, free cells, foundations and a waste list, and the balance rises or
 * falls by one stake as cards enter or leave a foundation. applyStateChange switches currentScene
 * and loads the countdown pair menuLength/animState for the new scene. updateMoveState then spends
 * animState one step per call, moving heldCard between piles through removeCardFromPile and
 * addCardToPile. At the end of a round, showResults builds listEntries and draws the result
 * screen, and redrawResults repaints two of those lines at a time from listOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every field and method is static, so all methods here read and write the same state without an
 * instance.
 */
public final class GameView extends GameCanvas implements Runnable {
   public static boolean animating = false;
   public static int frameCounter2 = 0;
   public static boolean active = true;
   public static byte menuState = 2;
   public static boolean dirty;
   public static boolean[] keyHeld = new boolean[5];
   public static int[] columnHeights;
   public static byte selectedSlot;
   public static byte activeSlot = 0;
   public static int[] highlightColors = {171520, 10354688, 10387712, 14238};
   public static boolean advancePending;
   public static boolean compactMode;
   public static boolean canUndo;
   public static boolean bonusAwarded;
   public static boolean bonusPending;
   public static boolean fading;
   public static boolean musicOn;
   public static boolean flipped2;
   public static Pile bodyFont;
   public static Pile smallFont;
   public static Pile largeFont;
   public static Pile cardSprite;
   public static Pile croupierSprite;
   public static Pile arrowSprite;
   public static Pile iconSprite;
   public static Pile betScreen;
   public static Pile backgroundsSprite;
   public static Pile buttonSprite;
   public static Pile buttonIcon;
   public static Pile alertPanel;
   public static Cursor buttonSetA;
   public static Cursor buttonSetB;
   public static Cursor buttonSetC;
   public static Cursor buttonSetE;
   public static Cursor buttonSetF;
   public static Cursor brokeButton;
   public static String[] labels;
   public static byte gameMode;
   public static Image backgroundImage;
   public static Graphics screenGraphics;
   public static int listOffset;
   public static int loopCount;
   public static int fadeStep;
   public static int[] rankThresholds;
   public static boolean[] cellVisited;
   public static int[] attemptCounts;
   public static int[] bestScores2;
   public static byte chipIndex;
   public static int[] baseCosts;
   public static int[] baseValues;
   /**
    * Indexed by (frameTick >> 2) & 7 in drawDraggedCard, so it needs at least eight rows whose
    * entries 0 and 1 are the x and y bob offsets.
    */
   public static byte[][] animFrames;
   public static byte currentScene;
   public static byte bonusTimer;
   public static byte moveIndex;
   /**
    * In compactMode, applyStateChange checks row moveIndex here: entry 0 equal to 2 and entry 2
    * equal to 53 or 56 makes it call advanceLevel.
    */
   public static byte[][] cardTable;
   /**
    * State 31 fills row cursorRow with the source pile, the destination pile and 1.
    */
   public static byte[][] bonusRules;
   public static byte cursorRow;
   /**
    * Cards per suit on the foundations, indexed 0 to 3 by bits 4 and 5 of a card or pile number;
    * it is also the index of the next free slot in cardSequences.
    */
   public static byte[] foundationCounts;
   /**
    * Card count of each tableau column; the top card sits at index size - 1 of that column in
    * tableau.
    */
   public static byte[] columnSizes;
   /**
    * Four cells addressed as piles 74 to 77; entry 0 is a flag (3 when filled) and entry 1 is the
    * card.
    */
   public static byte[][] freeCells;
   /**
    * A list of wasteCount entries kept gap-free: removals shift later entries down and inserts at
    * currentLevel shift them up.
    */
   public static byte[][] cells;
   /**
    * Indexed [column][depth][0 flag or 1 card].
    */
   public static byte[][][] tableau;
   public static byte columnCount;
   /**
    * Foundation cards indexed [suit][position][0 flag or 1 card].
    */
   public static byte[][][] cardSequences;
   /**
    * Entry 0 is the card in hand and entry 1 a second card shown under it. Zero means empty, and
    * drawDraggedCard draws value - 1.
    */
   public static byte[] heldCard;
   /**
    * Shared count of empty tableau columns and empty free cells; both kinds of pile raise it when
    * emptied and lower it when filled.
    */
   public static byte emptyColumns;
   public static byte currentLevel;
   public static byte wasteCount;
   public static byte[] blockedCells;
   public static int bonusPoints2;
   public static int frameTick;
   public static int menuLength;
   /**
    * Countdown consumed by updateMoveState, which decrements it once per call; applyStateChange
    * sets its start value.
    */
   public static int animState;
   public static int idleTicks;
   public static byte anchor;
   public static byte currentColumn;
   public static byte animPhase;
   public static byte drawState;
   public static byte buttonMode;
   public static byte dirtyFlag;
   public static byte dialogMode;
   public static byte cursor;
   public static byte dropStep;
   public static int cardX;
   public static int cardY;
   public static byte markIndex;
   public static int cursorX;
   public static int cursorY;
   public static int bobX;
   public static int bobY;
   public static byte stepIndex;
   public static byte stepCount;
   public static byte stepMode;
   public static int coinCount;
   public static int balance;
   public static byte soundIndex;
   public static byte fullRedraw;
   public static byte redraw;
   public static byte optionFlags;
   public static byte markCount;
   public static byte menuChoice;
   public static byte loadStage;
   public static int frameCounter;
   public static int stockChanged;
   public static int wagerAmount;
   public static int cardWidth;
   public static int cardHeight;
   public static int cardGap;
   public static int tableauX;
   public static int tableauY;
   public static int foundationX;
   public static int foundationY;
   public static int wasteX;
   public static int hasteTimer;
   public static byte pauseFlag;
   public static int jackpotAmount;
   public static int bonusPoints;
   public static int extraTime;
   public static String[] listEntries;
   public static boolean autoMoved;
   public static int offsetValue;
   public static int ammo;
   public static int angle;
   public static int originX;
   public static int armor;

   /**
    * The percent, rank and list text set here are reused unchanged by redrawResults.
    */
   public static final void showResults() {
      iconSprite = new Pile();
      iconSprite.load("/endgameicons", true, false);

      // On failure backgroundImage keeps whatever value it had before.
      try {
         backgroundImage = Image.createImage("/winlose.png");
      } catch (Exception ignored) {
         ;
      }

      screenGraphics.setClip(0, 0, 176, 208);
      // Result as a whole percent of the stake, truncated. For example, with a stake product of 50
      // and bonusPoints of 75, percent is 7500 / 50 = 150. A zero stake product would throw
      // ArithmeticException.
      int percent = bonusPoints * 100 / (baseValues[chipIndex] * power(10, selectedSlot));

      int rank;
      // Counts how many thresholds percent reaches and stops at the first one it misses. With
      // thresholds 50, 100 and 200 and a percent of 150, rank ends at 2.
      for(rank = 0; rank < rankThresholds.length && percent >= rankThresholds[rank]; ++rank) {
         ;
      }

      // extraTime now holds the rank; labels[92 + extraTime] picks the headline text.
      extraTime = rank;
      flipped2 = false;
      if (bonusPoints > 0) {
         flipped2 = true;
      }

      // Any round with positive bonusPoints is raised to at least rank 3, whatever its percent.
      if (extraTime < 3 && flipped2) {
         extraTime = 3;
      }

      // Array size follows the lines written below. A win has balance, optional jackpot, points
      // and coins, so 3 or 4 entries. A loss without a jackpot has balance, loss, points and
      // coins, so 4.
      if (!flipped2) {
         playSound(3);
         listEntries = new String[4];
      } else {
         playSound(4);
         if (jackpotAmount > 0) {
            listEntries = new String[4];
         } else {
            listEntries = new String[3];
         }
      }

      int index = 0;
      // Each entry is an upper-cased label, a newline, then the amount followed by "$".
      listEntries[index++] = (new StringBuffer()).append(labels[30].toUpperCase()).append("\n").append(balance).append("$").toString();
      if (jackpotAmount > 0) {
         listEntries[index++] = (new StringBuffer()).append(labels[31].toUpperCase()).append("\n").append(jackpotAmount).append("$").toString();
      }

      if (!flipped2) {
         // The loss line shows the stake product with a leading minus sign.
         listEntries[index++] = (new StringBuffer()).append(labels[38].toUpperCase()).append("\n-").append(baseValues[chipIndex] * power(10, selectedSlot)).append("$").toString();
      }

      listEntries[index++] = (new StringBuffer()).append(labels[32].toUpperCase()).append("\n").append(bonusPoints).append("$").toString();
      // The last entry is written without advancing index, since nothing follows it.
      listEntries[index] = (new StringBuffer()).append(labels[33].toUpperCase()).append("\n").append(coinCount).append("$").toString();
      screenGraphics.drawImage(backgroundImage, 0, 0, 0);
      // frameBounds holds four bytes per frame; entries 2 and 3 are width and height
      croupierSprite.drawFrame(screenGraphics, flipped2 ? 0 : 1, 176 - (croupierSprite.frameBounds[(flipped2 ? 0 : 1) << 2 | 2] & 255), 208 - (croupierSprite.frameBounds[(flipped2 ? 0 : 1) << 2 | 3] & 255) - 0, 0, 0, 0);
      if (jackpotAmount > 0) {
         iconSprite.drawFrame(screenGraphics, 0, 33, 150, 0, 0, 0);
      }

      // Icon 1 and labels[105] are drawn in font colour 1, so the colour must be set back to 0
      // before the button text.
      if (canUndo) {
         iconSprite.drawFrame(screenGraphics, 1, 67, 150, 0, 0, 0);
         bodyFont.colorIndex = 1;
         bodyFont.drawString(screenGraphics, labels[105].toUpperCase(), 60, 140, 17);
      }

      // bodyFont is shared, so the colour left by the branch above is reset here.
      bodyFont.colorIndex = 0;
      drawTextButton(bodyFont, labels[29].toUpperCase(), true);
      // The headline bubble appears only while menuLength - animState is below 100. After state 12
      // sets both to 1000, that holds until animState drops below 901.
      if (menuLength - animState < 100) {
         drawBubbleText(screenGraphics, largeFont, 0, labels[92 + extraTime], 2, 4, 4, true, 0);
      }

   }

   /**
    * Draws only when redraw is 1, and clears the flag first so one request gives one repaint.
    */
   public static final void redrawResults() {
      if (redraw == 1) {
         redraw = 0;
         screenGraphics.setClip(0, 0, 176, 208);
         screenGraphics.drawImage(backgroundImage, 0, 0, 0);
         // The up arrow is shown whenever the list is scrolled away from its first pair of lines.
         if (listOffset != 0) {
            arrowSprite.drawFrame(screenGraphics, 2, 60, 66, 0, 0, 0);
         }

         // The down arrow is hidden only at the last pair. With 4 entries, listOffset runs 0 to 2,
         // and the arrow disappears at 2.
         if (listOffset != listEntries.length - 2) {
            arrowSprite.drawFrame(screenGraphics, 3, 60, 114, 0, 0, 0);
         }

         if (jackpotAmount > 0) {
            iconSprite.drawFrame(screenGraphics, 0, 33, 150, 0, 0, 0);
         }

         if (canUndo) {
            iconSprite.drawFrame(screenGraphics, 1, 67, 150, 0, 0, 0);
            bodyFont.colorIndex = 1;
            bodyFont.drawString(screenGraphics, labels[105].toUpperCase(), 60, 140, 17);
         }

         // two result lines are visible at a time
         for(int row = 0; row < 2; ++row) {
            // The colour depends on the entry's absolute index, not the visible row. For a loss
            // without a jackpot the loss line is entry 1, which takes colour 3. With a jackpot the
            // loss line shifts to entry 2, which then takes colour 3.
            switch(row + listOffset) {
            case 0:
               bodyFont.colorIndex = 2;
               break;
            case 1:
               if (!flipped2 && jackpotAmount <= 0) {
                  bodyFont.colorIndex = 3;
               } else {
                  bodyFont.colorIndex = 2;
               }
               break;
            case 2:
               if (!flipped2 && jackpotAmount > 0) {
                  bodyFont.colorIndex = 3;
               } else {
                  bodyFont.colorIndex = 0;
               }
               break;
            case 3:
            case 4:
               bodyFont.colorIndex = 0;
            }

            // The two visible rows are drawn at y 70 and 92.
            bodyFont.drawLines(screenGraphics, listEntries[row + listOffset], 60, 70 + row * 22, 17);
         }

         croupierSprite.drawFrame(screenGraphics, flipped2 ? 0 : 1, 176 - (croupierSprite.frameBounds[(flipped2 ? 0 : 1) << 2 | 2] & 255), 208 - (croupierSprite.frameBounds[(flipped2 ? 0 : 1) << 2 | 3] & 255) - 0, 0, 0, 0);
         bodyFont.colorIndex = 0;
         drawTextButton(bodyFont, labels[29].toUpperCase(), true);
         if (menuLength - animState < 100) {
            drawBubbleText(screenGraphics, largeFont, 0, labels[92 + extraTime], 2, 4, 4, true, 0);
         }
      }

   }

   /**
    * Resets frameTick, applies the side effects of entering newState, and records it in
    * currentScene. The early returns in state 2 skip that last step, so currentScene keeps its
    * previous value there.
    */
   public static final void applyStateChange(byte newState) {
      frameTick = 0;
      switch(newState) {
      case 2:
         menuState = 2;
         // What state 2 does depends on the scene being left, because currentScene still holds the
         // old value here.
         if (currentScene == 10) {
            if (dialogMode == 1) {
               confirmSelection();
               return;
            }

            // Unlike the dialog branch, this advanceLevel call does not return, so the later
            // checks in state 2 still run.
            if (compactMode && cardTable[moveIndex][0] == 2 && cardTable[moveIndex][2] == 53) {
               advanceLevel();
            }
         }

         if (currentScene == 7 || currentScene == 9) {
            if (dialogMode == 1) {
               handleCancel(true);
               return;
            }

            if (compactMode && cardTable[moveIndex][0] == 2 && cardTable[moveIndex][2] == 56) {
               advanceLevel();
            }
         }

         // Leaving scene 6 with anchor set clears it and redraws the stock instead of continuing.
         if (currentScene == 6 && anchor == 1) {
            anchor = 0;
            drawStock();
            return;
         }

         // advancePending is consumed here, so a pending level advance runs at most once.
         if (advancePending) {
            advancePending = false;
            advanceLevel();
            return;
         }
         break;
      case 3:
         playSound(1);
         // Mode 12 gets a 60-tick countdown; every other mode gets 40.
         if (gameMode != 12) {
            menuLength = 40;
            animState = 40;
         } else {
            menuLength = 60;
            animState = 60;
         }
         break;
      case 4:
         animState = 6;
         menuLength = 6;
         break;
      case 5:
         // With music on, animState is zeroed and menuLength is left as it was.
         if (!musicOn) {
            menuLength = 5;
            animState = 5;
         } else {
            animState = 0;
         }
         break;
      case 6:
         // Restarts the countdown from the length already stored.
         animState = menuLength;
         break;
      case 7:
         // States 7 to 10 step frameCounter and move cursorY in 8-pixel steps. States 8 and 9 move
         // only when blockedCells[dropStep] is 0, and state 10 always moves.
         animState = 5;
         ++frameCounter;
         if (frameCounter > 1) {
            cursorY -= 8;
         }
         break;
      case 8:
         animState = 5;
         --frameCounter;
         if (frameCounter > 0 && blockedCells[dropStep] == 0) {
            cursorY += 8;
         }
         break;
      case 9:
         animState = 0;
         ++frameCounter;
         if (frameCounter > 1 && blockedCells[dropStep] == 0) {
            cursorY -= 8;
         }
         break;
      case 10:
         animState = 0;
         --frameCounter;
         cursorY -= 8;
         break;
      case 11:
         fadeStep = 0;
         // Sound 0 plays only if active was still true, so it is read before being cleared below.
         if (loadStage == 1 && markCount != 1 && !active) {
            playSound(0);
         }

         active = false;
         fullRedraw = 1;
         redraw = 1;
         break;
      case 12:
         // Drops four sprite references and requests garbage collection. Any later draw through
         // those fields needs them loaded again first.
         menuLength = 1000;
         animState = 1000;
         backgroundsSprite = null;
         buttonIcon = null;
         buttonSetE = null;
         buttonSprite = null;
         System.gc();
         break;
      case 13:
         setButtonMode((byte) 1);
         animState = 8;
         break;
      case 14:
         fullRedraw = 1;
         markCount = 18;
         listOffset = 0;
         buildStatLines();
         playSound(2);
         break;
      case 15:
      case 17:
      case 18:
      case 19:
      case 48:
         // No break: these states reset menuChoice and then fall through to the full-redraw
         // request shared with states 16 and 47.
         menuChoice = 0;
      case 16:
      case 47:
         fullRedraw = 1;
         break;
      case 22:
      case 27:
         menuLength = 10;
         animState = 10;
         break;
      case 21:
         menuLength = 6;
         animState = 6;
         break;
      case 23:
      case 24:
         animState = 4;
         break;
      case 25:
         // Held keys are cleared before the bet screen is built, so a key still down is not
         // applied to it.
         clearKeys();
         betScreen = new Pile();
         betScreen.load("/bet", true, false);
         betScreen.build();
         redraw = 1;
         break;
      case 26:
         alertPanel = new Pile();
         alertPanel.load("/broke", true, false);
         alertPanel.build();
         // Every setAnimation call in this code is preceded by setting frameIndex to -1;
         // brokeButton follows the same order.
         brokeButton = new Cursor(alertPanel);
         brokeButton.frameIndex = -1;
         brokeButton.setPosition(14, 104);
         brokeButton.setAnimation(2);
         fullRedraw = 1;
         break;
      case 28:
         menuLength = 1;
         animState = 1;
         break;
      case 29:
         backgroundImage = null;
         animState = 6;
         menuLength = 6;
         break;
      case 30:
      case 45:
         backgroundImage = null;
         menuLength = 3;
         animState = 3;
         break;
      case 31:
         // Records the chosen move (source cursor, destination dropStep) and sets animState to 7,
         // so the next updateMoveState tries the move and checks for an automatic follow-up.
         animState = 7;
         bonusRules[cursorRow][0] = cursor;
         bonusRules[cursorRow][1] = dropStep;
         bonusRules[cursorRow][2] = 1;
         advanceTurn();
         buttonSetC.frameIndex = -1;
         buttonSetC.frameTimer = -1;
         buttonSetC.setAnimation(1);
         buttonSetC.setPosition(cursorX, cursorY);
         break;
      case 33:
         buttonSetE.frameIndex = -1;
         buttonSetE.setAnimation(0);
         // Mode 13 always targets pile 72, which addCardToPile treats as the waste list.
         if (gameMode == 13) {
            dropStep = 72;
         }

         System.out.println((new StringBuffer()).append("mSuitsLeft = ").append(foundationX).append(" mDestPile=").append(dropStep).append(" mCardWidth=").append(cardWidth).append(" mStackGap = ").append(cardGap).append(" mDeckTop = ").append(hasteTimer).toString());
         // The x column comes from bits 4 and up of dropStep. For dropStep 72, 72 >> 4 = 4, so the
         // sprite sits four card widths plus gaps right of foundationX.
         buttonSetE.setPosition(foundationX + (dropStep >> 4) * (cardWidth + cardGap), hasteTimer + 10);
         menuLength = 16;
         animState = 16;
         break;
      case 34:
         selectedSlot = activeSlot;
         redraw = 1;
         break;
      case 35:
         // Indexed by gameMode - 10, so gameMode must be at least 10 here and in state 43.
         attemptCounts[gameMode - 10]++;
         redraw = 1;
         break;
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 49:
      case 50:
      case 55:
         redraw = 1;
         break;
      // The default is placed mid-switch, but case order does not change matching; unlisted states
      // only update currentScene.
      default:
         break;
      case 42:
         loopCount = 0;
         cellVisited[selectedSlot] = true;
         break;
      case 43:
         bestScores2[gameMode - 10]++;
         attemptCounts[gameMode - 10]++;
         clearKeys();
         settleRound();
         wagerAmount = 0;
         // Modes other than 10 and 12 reset the originX, armor, ammo and angle group; modes 10 and
         // 12 restart the buttonSetF animation 80 pixels below the foundations instead.
         if (gameMode != 10 && gameMode != 12) {
            originX = 73;
            armor = 104;
            ammo = 1;
            angle = 0;
         } else {
            buttonSprite.colorIndex = 0;
            buttonSetF.frameTimer = -1;
            buttonSetF.frameIndex = -1;
            buttonSetF.setAnimation(0);
            buttonSetF.setPosition(foundationX, foundationY + 80);
         }
         break;
      case 44:
         // Draws its panel immediately rather than on the next repaint, then releases the same
         // sprites as state 12.
         drawPanel(1, 82, 173, 38);
         smallFont.colorIndex = 1;
         smallFont.drawString(screenGraphics, labels[45], 88, 109, 17);
         smallFont.colorIndex = 0;
         playSound(13);
         backgroundsSprite = null;
         buttonIcon = null;
         buttonSetE = null;
         buttonSprite = null;
         System.gc();
         break;
      case 46:
      case 56:
         fullRedraw = 1;
         playSound(13);
         break;
      case 53:
         animState = 6;
         menuLength = 6;
         break;
      case 57:
         loadAdImages();
         break;
      case 58:
         bonusTimer = 35;
         markCount = 19;
         loadStage = 0;
      }

      currentScene = newState;
   }

   /**
    * Nothing is drawn when loadStage is 0 in scene 11, and nothing is drawn unless drawState is 1.
    */
   public static final void drawDraggedCard() {
      if (loadStage != 0 || currentScene != 11) {
         if (drawState == 1) {
            // The bob offset is held at zero while a countdown runs. After that it cycles the
            // eight animFrames rows, advancing every 4 ticks; for example frameTick 13 gives (13
            // >> 2) & 7 = 3.
            if (animState > 0) {
               bobX = 0;
               bobY = 0;
            } else {
               bobX = animFrames[frameTick >> 2 & 7][0];
               bobY = animFrames[frameTick >> 2 & 7][1];
            }

            // The move hint needs at least 15 idle ticks, option bit 2, no key down and
            // non-compact mode.
            if (idleTicks >= 15 && (optionFlags & 2) != 0 && !hasKey() && !compactMode) {
               drawMoveIndicator();
            }

            // dirtyFlag 0 means no card is held, so only the pointer is drawn.
            if (dirtyFlag == 0) {
               if (currentScene == 3) {
                  idleTicks = 0;
               }

               // After 600 idle ticks with no key down, the pointer switches to buttonSetC,
               // clipped to a 60 by 64 area around the cursor.
               if (idleTicks >= 600 && !hasKey()) {
                  setButtonMode((byte) 3);
                  screenGraphics.setClip(cursorX - 20, cursorY - 20, 60, 64);
                  buttonSetC.frameIndex = -1;
                  buttonSetC.frameTimer = -1;
                  buttonSetC.setAnimation(0);
                  buttonSetC.setPosition(cursorX, cursorY);
                  buttonSetC.draw(screenGraphics);
               } else {
                  screenGraphics.setClip(0, 0, 176, 208);
                  cardSprite.drawSequenceFrame(screenGraphics, 0, 0, cursorX + bobX, cursorY + bobY, 0, 0, 0);
               }
            } else {
               screenGraphics.setClip(0, 0, 176, 208);
               // When dirtyFlag exceeds 1, the second held card is drawn 2 pixels lower, behind
               // the first.
               if (dirtyFlag > 1) {
                  drawCard((byte)(heldCard[1] - 1), cursorX + bobX - 10, cursorY + bobY - 4 + 2, false);
               }

               drawCard((byte)(heldCard[0] - 1), cursorX + bobX - 10, cursorY + bobY - 4, false);
               // Frame 4 is drawn at the lower right of the held card, 6 and 9 pixels inside its
               // width and height.
               cardSprite.drawFrame(screenGraphics, 4, cursorX + bobX - 10 + cardWidth - 6, cursorY + bobY - 4 + cardHeight - 9, 0, 0, 0);
            }

            // Idle time accumulates only in scene 2; scene 3 resets it above.
            if (currentScene == 2) {
               ++idleTicks;
            }
         }

      }
   }

   /**
    * Does nothing when mode equals buttonMode or compactMode is on, so in compact mode buttonMode
    * never changes. Mode 4 and unknown modes are stored without starting an animation.
    */
   public static final void setButtonMode(byte mode) {
      if (mode != buttonMode && !compactMode) {
         buttonSetB.frameIndex = -1;
         buttonSetB.frameTimer = -1;
         switch(mode) {
         case 0:
            buttonSetB.setAnimation(1);
            break;
         case 1:
            playSound(10);
            buttonSetB.setAnimation(0);
            break;
         case 2:
            buttonSetB.setAnimation(3);
            break;
         case 3:
            buttonSetB.setAnimation(4);
            break;
         case 4:
         default:
            break;
         case 5:
            buttonSetB.setAnimation(2);
         }

         buttonMode = mode;
      }

   }

   public static final void updateDealButton() {
      screenGraphics.setClip(0, 0, 176, 208);
      // Modes 0, 1 and 5 fall back to mode 2 once their animation finishes and draw croupier frame
      // 2 at the bottom edge. Mode 3 instead shows sequence 4 and also draws buttonSetA.
      if (buttonMode != 1 && buttonMode != 0) {
         if (buttonMode == 5) {
            if (buttonSetB.isFinished()) {
               setButtonMode((byte) 2);
               croupierSprite.drawFrame(screenGraphics, 2, 0, 208, 0, 0, 0);
            } else {
               buttonSetB.draw(screenGraphics);
            }
         } else if (buttonMode == 3) {
            if (buttonSetB.isFinished()) {
               croupierSprite.drawSequenceFrame(screenGraphics, 4, 2, 0, 208, 0, 0, 0);
            } else {
               buttonSetB.draw(screenGraphics);
            }

            buttonSetA.draw(screenGraphics);
         } else {
            buttonSetB.draw(screenGraphics);
         }
      } else if (buttonSetB.isFinished()) {
         setButtonMode((byte) 2);
         croupierSprite.drawFrame(screenGraphics, 2, 0, 208, 0, 0, 0);
      } else {
         buttonSetB.draw(screenGraphics);
      }

   }

   /**
    * Repaints only the bottom strip, from y 189 with height 17.
    */
   public static final void drawBankroll(int color) {
      screenGraphics.setClip(0, 189, 176, 17);
      drawStatusBar();
      // Whole stakes the balance covers, truncated; for example, a balance of 450 and a cost
      // product of 50 give 9.
      int units = balance / (baseCosts[chipIndex] * power(10, selectedSlot));
      // With option bit 8, units are compared to bonusPoints2: below gives colour 3, equal gives
      // 0, above gives 2. With 9 units and a target of 10 the count shows in colour 3.
      if ((optionFlags & 8) != 0) {
         if (units < bonusPoints2) {
            bodyFont.colorIndex = 3;
         } else if (units == bonusPoints2) {
            bodyFont.colorIndex = 0;
         } else {
            bodyFont.colorIndex = 2;
         }

         bodyFont.drawString(screenGraphics, String.valueOf(units), 68, 197, 10);
      } else {
         bodyFont.colorIndex = 0;
      }

      // A color of 1 overrides the colour of the balance figure only; the "/" target below is
      // always drawn in colour 0.
      if (color == 1) {
         bodyFont.colorIndex = color;
      }

      bodyFont.drawString(screenGraphics, String.valueOf(balance), 158, 197, 10);
      if ((optionFlags & 8) != 0) {
         bodyFont.colorIndex = 0;
         bodyFont.drawString(screenGraphics, (new StringBuffer()).append("/").append(bonusPoints2).toString(), 68, 197, 6);
      }

      // Clears the flag that foundation moves set, marking the bankroll as repainted.
      animPhase = 0;
   }

   /**
    * Sets cardX and cardY to where a card on the given pile is drawn.
    */
   public static final void computeCardPosition(int pile) {
      if (pile < columnCount) {
         cardX = tableauX + pile * (cardWidth + cardGap);
         // The y offset uses the current size, 8 pixels per card, so it is the spot a newly added
         // card would take. For column 2 holding 3 cards, with width 20 and gap 4, the result is
         // tableauX + 48 and tableauY + 24.
         cardY = tableauY + 8 * columnSizes[pile];
      } else if (pile >= 74 && pile <= 77) {
         cardX = wasteX + (pile - 74) * (cardWidth + cardGap);
         cardY = foundationY;
      } else {
         // Every pile code other than tableau columns and free cells maps to the single spot right
         // of wasteX.
         cardX = wasteX + cardWidth + cardGap;
         cardY = hasteTimer;
      }
   }

   /**
    * Pile codes: below columnCount is a tableau column, 74 to 77 a free cell, 8 to 71 a
    * foundation, and anything else the waste entry at currentLevel. The chosen pile must not be
    * empty, since its top index is size - 1.
    */
   public static final void removeCardFromPile(int pile) {
      if (pile < columnCount) {
         heldCard[0] = tableau[pile][columnSizes[pile] - 1][1];
         tableau[pile][columnSizes[pile] - 1][0] = 0;
         tableau[pile][columnSizes[pile] - 1][1] = 0;
         --columnSizes[pile];
         // The column is laid out again only when the countdown stands at 18.
         if (animState == 18) {
            layoutColumn(pile);
         }

         if (columnSizes[pile] == 0) {
            ++emptyColumns;
         }
      } else if (pile >= 74 && pile <= 77) {
         // Emptying a free cell raises the same counter as emptying a column.
         heldCard[0] = freeCells[pile - 74][1];
         freeCells[pile - 74][1] = 0;
         freeCells[pile - 74][0] = 0;
         ++emptyColumns;
      } else if (pile >= 8 && pile < 72) {
         // foundation piles: bits 4-5 of the pile number select the suit
         int suit = (pile & 48) >> 4;
         // For example, pile 37 gives (37 & 48) >> 4 = 2, and its top card is at
         // foundationCounts[2] - 1.
         int top = foundationCounts[suit] - 1;
         heldCard[0] = cardSequences[suit][top][1];
         cardSequences[suit][top][0] = 0;
         cardSequences[suit][top][1] = 0;
         --foundationCounts[suit];
         // Taking a card off a foundation removes exactly the amount addCardToPile credited when
         // it went on.
         balance -= baseCosts[chipIndex] * power(10, selectedSlot);
         animPhase = 1;
      } else {
         heldCard[0] = cells[currentLevel][1];

         // Entries after currentLevel shift down one place so the list stays gap-free.
         for(int slot = currentLevel; slot < wasteCount - 1; ++slot) {
            cells[slot][1] = cells[slot + 1][1];
            cells[slot][0] = cells[slot + 1][0];
         }

         cells[wasteCount - 1][1] = 0;
         cells[wasteCount - 1][0] = 0;
         --wasteCount;
         tickTimer();
      }

   }

   /**
    * The reverse of removeCardFromPile: heldCard[0] goes on the pile coded by pos, and each placed
    * slot gets flag 3.
    */
   public static final void addCardToPile(int pos) {
      int slot;
      if (pos < columnCount) {
         // A size of 0 gives slot -1, so the column was empty, the counter drops, and the card
         // lands at index 0.
         if ((slot = columnSizes[pos] - 1) < 0) {
            --emptyColumns;
         }

         tableau[pos][slot + 1][0] = 3;
         tableau[pos][slot + 1][1] = heldCard[0];
         ++columnSizes[pos];
         heldCard[0] = 0;
      } else if (pos == 72) {
         ++wasteCount;

         // Makes room at currentLevel by shifting entries whose flag has bit 0 set up one place.
         // For wasteCount 3 becoming 4 with currentLevel 1, slots 3 and 2 take 2 and 1, and the
         // card goes in slot 1.
         for(slot = wasteCount - 1; slot > currentLevel; --slot) {
            if ((cells[slot - 1][0] & 1) != 0) {
               cells[slot][1] = cells[slot - 1][1];
               cells[slot][0] = cells[slot - 1][0];
            }
         }

         stockChanged = 1;
         cells[slot][1] = heldCard[0];
         cells[slot][0] = 3;
      } else if (pos >= 74 && pos <= 77) {
         freeCells[pos - 74][0] = 3;
         freeCells[pos - 74][1] = heldCard[0];
         --emptyColumns;
         heldCard[0] = 0;
      } else {
         // The suit comes from the card's own bits 4 and 5, not from pos. For example, card 37
         // goes to suit 2.
         int suit = (heldCard[0] & 48) >> 4;
         byte top = foundationCounts[suit];
         cardSequences[suit][top][0] = 3;
         cardSequences[suit][top][1] = heldCard[0];
         ++foundationCounts[suit];
         balance += baseCosts[chipIndex] * power(10, selectedSlot);
         // Only during countdown step 11 does a foundation drop play sound 8 and set the button
         // mode: 0 normally, or 5 once that suit holds 13 cards.
         if (animState == 11) {
            playSound(8);
            if (foundationCounts[suit] < 13) {
               setButtonMode((byte) 0);
            } else {
               setButtonMode((byte) 5);
            }
         }

         animPhase = 1;
      }

   }

   /**
    * Runs one step of a move animation per call, with animState counting down to 0; the source is
    * pile cursor and the destination dropStep.
    */
   public static final void updateMoveState() {
      if (animState == 7) {
         // try the move, check for an automatic follow-up, then undo it
         removeCardFromPile(cursor);
         // The trial reverses itself, so both piles are as before once it ends. If an automatic
         // move follows, the countdown jumps to 2.
         addCardToPile(dropStep);
         autoMoved = findAutoMove(false);
         removeCardFromPile(dropStep);
         addCardToPile(cursor);
         if (autoMoved) {
            animState = 2;
         }
      }

      // autoMoved is reassigned only at step 7, so the chosen path holds for the rest of the
      // countdown.
      if (!autoMoved) {
         switch(animState) {
         case 1:
            buttonSetE.frameIndex = -1;
            buttonSetE.setAnimation(0);
            buttonSetE.setPosition(foundationX + (dropStep >> 4) * (cardWidth + cardGap), hasteTimer + 10);
            break;
         case 2:
            addCardToPile(dropStep);
            currentColumn = dropStep;
            break;
         case 3:
            removeCardFromPile(dropStep);
            currentColumn = dropStep;
            break;
         case 4:
            buttonSetE.setPosition(foundationX + (dropStep >> 4) * (cardWidth + cardGap), hasteTimer + 10);
            addCardToPile(dropStep);
            currentColumn = dropStep;
            break;
         // No break: step 7 also runs step 5, lifting the card from cursor and starting the slide
         // sprite. Counting down, the card is lifted at 7, returned at 6, lifted at 5 and placed
         // on dropStep at 4; steps 3 and 2 lift and place it on dropStep again.
         case 7:
            buttonSetE.frameIndex = -1;
            buttonSetE.setAnimation(1);
            computeCardPosition(cursor);
            buttonSetE.setPosition(cardX, cardY);
            playSound(8);
         case 5:
            removeCardFromPile(cursor);
            currentColumn = cursor;
            break;
         case 6:
            addCardToPile(cursor);
            currentColumn = cursor;
            break;
         default:
            break;
         }
      } else {
         switch(animState) {
         case 1:
            addCardToPile(dropStep);
            currentColumn = dropStep;
            break;
         // On the automatic path, the card leaves cursor in the same call that set 2, and lands on
         // dropStep on the next call at step 1.
         case 2:
            removeCardFromPile(cursor);
            currentColumn = cursor;
            break;
         default:
            break;
         }
      }

      // Below step 9 drawState is 0 while updateSprites runs, which keeps drawDraggedCard from
      // drawing; it is set back to 1 after this step's drawing.
      if (animState < 9) {
         drawState = 0;
      }

      updateSprites();
      screenGraphics.setClip(0, 0, 176, 208);
      buttonSetC.draw(screenGraphics);
      if (!autoMoved) {
         buttonSetE.draw(screenGraphics);
      }

      drawState = 1;
      // The countdown drops once per call.
      --animState;
   }
}
