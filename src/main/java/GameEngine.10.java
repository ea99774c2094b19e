/*
 * Drives a card game on a 176x205 canvas: a thread loop paces frames, handles input and repaints,
 * while static state shared by every method holds the current state, the piles, the tutorial
 * script and one undo slot. applyEvent switches screenId2 and prepares each state, often setting
 * base and stepIndex so that loadStep can run one loading stage per call. loadTutorialData reads a
 * resource into eventTable, which advanceTutorial walks row by row. refreshScreen draws piles into
 * an offscreen image, either everything or only the area named by pendingRedraw, and then copies
 * it to the screen. The sine table read during loading must exist before sinDeg or cosDeg are
 * called.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static, so every method acts on one shared game; only the two loop timestamps
 * belong to the instance.
 */
public final class GameEngine extends GameCanvas implements Runnable {

   /**
    * Never returns; each pass measures the time since the previous pass, and while isFirstRun
    * stays true it only yields, with no input, sound or drawing.
    */
   public final void run() {
      this.startMillis = System.currentTimeMillis();

      while(true) {
         this.endMillis = System.currentTimeMillis();
         // A gap of more than 2000 ms between two passes calls hideNotify and then showNotify, so
         // the work those callbacks do runs again after any long stall.
         if (this.endMillis - this.startMillis > 2000L) {
            this.hideNotify();
            this.showNotify();
         }

         this.startMillis = this.endMillis;
         Thread.yield();
         if (!isFirstRun) {
            // lastRecord holds a sound queued for this pass; it is played once here and reset to
            // -1, the value meaning nothing is pending.
            if (lastRecord >= 0) {
               playSound(lastRecord);
               lastRecord = -1;
            }

            // startTime is taken before input and painting so the wait below includes their cost:
            // if they take 30 ms, about 20 more ms pass in the 50 ms case.
            startTime = System.currentTimeMillis();
            handleInput();
            this.repaint();
            this.serviceRepaints();
            // frame pacing: slower in state 11
            if (screenId2 == 11) {
               // Yields in a loop rather than sleeping, so a frame never ends sooner than 150 ms
               // after startTime, about 6.7 frames per second.
               while(System.currentTimeMillis() - startTime < 150L) {
                  Thread.yield();
               }
            } else {
               while(System.currentTimeMillis() - startTime < 50L) {
                  Thread.yield();
               }
            }

            // A URL left by MenuScreen goes to the platform once; any failure is ignored and the
            // field is cleared either way, so the request is not repeated on the next pass.
            if (MenuScreen.selectedUrl != null) {
               try {
                  ((MIDlet)midlet).platformRequest(MenuScreen.selectedUrl);
               } catch (Exception e) {
               }

               MenuScreen.selectedUrl = null;
            }
         }
      }
   }

   /**
    * Does nothing when the phase is unchanged or autoMove is set; otherwise it rewinds the
    * croupier animation by setting both indices to -1 and starts the animation matching the new
    * phase.
    */
   public static final void setPhase(int newPhase) {
      if (newPhase != phase && !autoMove) {
         croupierAnimation.imageIndex = -1;
         croupierAnimation.partIndex = -1;
         switch(newPhase) {
         case 0:
            croupierAnimation.setAnimation(1);
            break;
         case 1:
            // Only entering phase 1 also plays a sound, index 10.
            playSound(10);
            croupierAnimation.setAnimation(0);
            break;
         case 2:
            croupierAnimation.setAnimation(3);
            break;
         case 3:
            croupierAnimation.setAnimation(4);
            break;
         // Phase 4 and any unlisted value pick no new animation, yet the phase is still recorded
         // below.
         case 4:
         default:
            break;
         case 5:
            croupierAnimation.setAnimation(2);
         }

         phase = newPhase;
      }

   }

   /**
    * Runs the setup for a new state and then stores it in screenId2; frameCounter is always zeroed
    * first, but the early returns in case 2 leave screenId2 unchanged. Many cases set base and
    * stepIndex to the same value, which starts loadStep at its first stage.
    */
   public static final void applyEvent(int newState) {
      frameCounter = 0;
      switch(newState) {
      case 2:
         difficulty = 2;
         // The checks run in order and the first that applies ends the event: a pending tap on
         // screen 10 or move on screens 7 and 9, then ending the turn on screen 6, then a shown
         // hint.
         if (screenId2 == 10) {
            if (actionResult == 1) {
               handleTap();
               return;
            }

            // A type-2 script row whose third field is 53 is advanced here, and the later checks
            // can still run afterwards.
            if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 53) {
               advanceTutorial();
            }
         }

         if (screenId2 == 7 || screenId2 == 9) {
            if (actionResult == 1) {
               handleMove(true);
               return;
            }

            if (autoMove && eventTable[cursorRow][0] == 2 && eventTable[cursorRow][2] == 56) {
               advanceTutorial();
            }
         }

         if (screenId2 == 6 && lastInputType == 1) {
            lastInputType = 0;
            endTurn();
            return;
         }

         if (hintShown) {
            hintShown = false;
            advanceTutorial();
            return;
         }
         break;
      case 3:
         playSound(1);
         // Screen 12 starts its countdown at 60 instead of 40.
         if (screenId != 12) {
            base = 40;
            stepIndex = 40;
         } else {
            base = 60;
            stepIndex = 60;
         }
         break;
      case 4:
         stepIndex = 6;
         base = 6;
         break;
      case 5:
         // With movingBack set the countdown jumps to 0 and base keeps its earlier value.
         if (!movingBack) {
            base = 5;
            stepIndex = 5;
         } else {
            stepIndex = 0;
         }
         break;
      case 6:
         // Restarts the countdown at whatever base the previous state chose.
         stepIndex = base;
         break;
      case 7:
         stepIndex = 5;
         // Cases 7 to 10 move boardTop in steps of 8 pixels while counting keyRepeat; here the
         // first press only counts, so two presses from 0 move the board up once.
         ++keyRepeat;
         if (keyRepeat > 1) {
            boardTop -= 8;
         }
         break;
      case 8:
         stepIndex = 5;
         --keyRepeat;
         // Moving down needs keyRepeat still positive after the decrement and a colCounts entry of
         // 0 for the active pile.
         if (keyRepeat > 0 && colCounts[activePile2] == 0) {
            boardTop += 8;
         }
         break;
      case 9:
         stepIndex = 0;
         ++keyRepeat;
         if (keyRepeat > 1 && colCounts[activePile2] == 0) {
            boardTop -= 8;
         }
         break;
      case 10:
         stepIndex = 0;
         --keyRepeat;
         boardTop -= 8;
         break;
      case 11:
         blinkStep = 0;
         // Sound 0 plays only when animStep is 1, drawEnabled is already false and menuMode is
         // neither 1 nor 8; drawing is then switched off for this state.
         if (animStep == 1 && menuMode != 1 && !drawEnabled && menuMode != 8) {
            playSound(0);
         }

         drawEnabled = false;
         bonusFlag = 1;
         dirty2 = 1;
         break;
      case 12:
         base = 1000;
         stepIndex = 1000;
         break;
      case 13:
         setPhase(1);
         stepIndex = 8;
         break;
      case 14:
         bonusFlag = 1;
         menuMode = 19;
         introStep = 0;
         buildInfoLines();
         playSound(5);
         break;
      case 15:
      case 17:
      case 18:
      case 19:
      // These cases clear markB and then fall through into the 16/47 branch, so they also set
      // bonusFlag.
      case 48:
         markB = 0;
      case 16:
      case 47:
         bonusFlag = 1;
         break;
      case 21:
         base = 6;
         stepIndex = 6;
         break;
      case 22:
         stepIndex = 10;
         base = 10;
         break;
      case 23:
         stepIndex = 4;
         break;
      case 24:
         stepIndex = 4;
         break;
      case 25:
         clearQueue();
         // Empties the queue and builds the page sprite that drawScoreBoard draws its board with.
         pageSprite = new SpriteSheet();
         pageSprite.loadResourceWithAlpha("/bet.bsprite", true, false);
         pageSprite.buildAllImages();
         dirty2 = 1;
         break;
      case 26:
         extraSprite = new SpriteSheet();
         extraSprite.loadResourceWithAlpha("/broke.bsprite", true, false);
         extraSprite.buildAllImages();
         // The dialog animation is rewound (imageIndex -1) and placed at (14, 102) before
         // animation 2 starts.
         dialog = new AnimPlayer(extraSprite);
         dialog.imageIndex = -1;
         dialog.setPosition(14, 102);
         dialog.setAnimation(2);
         bonusFlag = 1;
         break;
      case 27:
         stepIndex = 10;
         base = 10;
         break;
      case 28:
         base = 1;
         stepIndex = 1;
         break;
      case 29:
         stepIndex = 6;
         base = 6;
         break;
      case 30:
      case 45:
         base = 3;
         stepIndex = 3;
         break;
      case 31:
         stepIndex = 7;
         // Saves activePile, activePile2 and the value 1 into the current history slot before
         // pushHistory runs; popHistory replays these three values through moveCursor.
         historyB[historyPos][0] = activePile;
         historyB[historyPos][1] = activePile2;
         historyB[historyPos][2] = 1;
         pushHistory();
         currentMenu.imageIndex = -1;
         currentMenu.partIndex = -1;
         currentMenu.setAnimation(1);
         currentMenu.setPosition(boardLeft, boardTop);
         break;
      case 33:
         messageSprite.imageIndex = -1;
         messageSprite.setAnimation(0);
         if (screenId == 13) {
            activePile2 = 72;
         }
         // Column x comes from activePile2 >> 4: with 72, forced on screen 13, that is 4, so x =
         // columnLeft + 4 * (cardWidth + cardGap), and the sprite sits 10 pixels below headerTop.
         messageSprite.setPosition(columnLeft + (activePile2 >> 4) * (cardWidth + cardGap), headerTop + 10);
         base = 16;
         stepIndex = 16;
         break;
      case 34:
         selectedIndex2 = cursorX2;
         dirty2 = 1;
         break;
      case 35:
         // bestTimes has four entries indexed by screenId - 10, so screenId must be 10 to 13 here.
         ++bestTimes[screenId - 10];
         dirty2 = 1;
         break;
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 49:
      case 50:
      case 55:
         dirty2 = 1;
         break;
      case 42:
         offsetY2 = 0;
         flagsB[selectedIndex2] = true;
         break;
      case 43:
         ++bestScores2[screenId - 10];
         ++bestTimes[screenId - 10];
         clearQueue();
         scoreRound();
         paintTick = 0;
         // Screens 10 and 12 restart the card animation 80 pixels below the column top; other
         // screens start a particle at (73, 102) instead.
         if (screenId != 10 && screenId != 12) {
            particleX = 73;
            particleY = 102;
            particleSpeed = 1;
            particlePhase = 0;
         } else {
            cardSetSprite.layer = 0;
            cardAnimation.partIndex = -1;
            cardAnimation.imageIndex = -1;
            cardAnimation.setAnimation(0);
            cardAnimation.setPosition(columnLeft, columnTop + 80);
         }
         break;
      case 44:
         // Draws the message straight to screenGraphics, then drops four sprite references and
         // asks for a collection so their memory can be reclaimed.
         drawPanel(1, 82, 173, 43);
         currentPlayer.layer = 1;
         currentPlayer.drawMultiLineText(screenGraphics, stringTable[45], 88, 109, 17);
         currentPlayer.layer = 0;
         playSound(13);
         backgroundSprite2 = null;
         coinSprite = null;
         messageSprite = null;
         cardSetSprite = null;
         System.gc();
         break;
      case 46:
      case 56:
         bonusFlag = 1;
         playSound(13);
         break;
      case 53:
         stepIndex = 6;
         base = 6;
         break;
      case 59:
         MenuScreen.open(stringTable[34], currentSoundIndex);
         break;
      case 60:
         stopSound();
         break;
      default:
         break;
      }

      screenId2 = newState;
   }

   /**
    * Draws a panel across the middle of the screen and centres string 34 on it at (88, 102),
    * always on screenGraphics.
    */
   public static final void drawTitleBox(Graphics g) {
      drawPanel(0, 92, 175, 20);
      cursorCard.drawText(screenGraphics, stringTable[34], 88, 102, 3);
   }

   // table lookup over 0..180 degrees, mirrored for the other half
   public static final int sinDeg(int degrees) {
      int angle;
      // Java's % keeps the sign of the dividend, so -30 stays -30 and is lifted to 330; angles
      // above 180 read entry 360 - angle, so 330 reads entry 30 and 270 reads entry 90.
      if ((angle = degrees % 360) < 0) {
         angle += 360;
      }

      return angle <= 180 ? shortBuffer[angle] : shortBuffer[360 - angle];
   }

   /**
    * Shifts the angle by 90 degrees and reuses sinDeg: cosDeg(0) reads entry 90, and cosDeg(180)
    * becomes -90, normalised to 270, which also reads entry 90.
    */
   public static final int cosDeg(int degrees) {
      return sinDeg(90 - degrees);
   }

   /**
    * Draws an arrow frame in a bottom corner with its bottom edge at y 204; frame -1 draws
    * nothing. The right arrow sits 4 pixels in from the right edge by subtracting its own width,
    * the left one at x 4.
    */
   public static final void drawNavArrow(int frame, boolean left) {
      int right = !left ? 1 : 0;
      if (frame != -1) {
         int x;
         if (right != 0) {
            x = 176 - 4 - arrowSprite.getFrameWidth(frame);
         } else {
            x = 4;
         }

         int y = 204 - arrowSprite.getFrameHeight(frame);
         arrowSprite.drawFrame(screenGraphics, frame, x, y, 0);
      }
   }

   /**
    * Swaps the digit characters of the text for other characters before drawing it at the
    * bottom-left (x 4) or bottom-right (x 172) corner at y 204.
    */
   public static final void drawLabel(SpriteSheet font, String text, boolean left) {
      text = text.replace('0', '\u00e4');
      text = text.replace('1', '\u00e9');
      text = text.replace('2', '\u00da');
      text = text.replace('3', '\u00dc');
      text = text.replace('6', '\u00d3');
      text = text.replace('7', '\u00d9');
      text = text.replace('4', '\u00cd');
      text = text.replace('5', '\u00cc');
      text = text.replace('6', '\u00f3');
      text = text.replace('7', '\u00d9');
      boolean right = !left ? true : false;
      byte anchor;
      byte column;
      if (right) {
         // 32 | 8 and 32 | 4 equal the bottom-right and bottom-left anchor bits of Graphics;
         // column picks the x offset 0 or 168.
         anchor = 8;
         column = 1;
      } else {
         anchor = 4;
         column = 0;
      }

      font.drawText(screenGraphics, text, 4 + 168 * column, 204, 32 | anchor);
   }

   /**
    * Reads the resource named name + ".tut" into a 10000-byte buffer and parses it in one pass
    * with the cursor pos: eight tableau columns, then the waste, then the event script.
    */
   public static final void loadTutorialData(String name) {
      byte[] data = null;

      int i;
      try {
         InputStream in = name.getClass().getResourceAsStream((new StringBuffer()).append(name).append(".tut").toString());
         data = new byte[10000];
         in.read(data, 0, 10000);
         in.close();
      } catch (Exception e) {
      }

      panelSprite = new SpriteSheet();
      panelSprite.loadResourceWithAlpha("/tutorial.bsprite", true, false);
      int pos = 0;

      int j;
      for(i = 0; i < 8; ++i) {
         // Each column starts with its card count followed by one byte per card; every card gets
         // flag bit 1, and bit 2 is added to all cards except on screen 10, where only the last
         // card of each column gets it.
         stackSizes[i] = data[pos++];

         for(j = 0; j < stackSizes[i]; ++j) {
            tableauCards[i][j][1] = data[pos++];
            tableauCards[i][j][0] = 1;
            if (screenId == 10) {
               if (j == stackSizes[i] - 1) {
                  tableauCards[i][j][0] |= 2;
               }
            } else {
               tableauCards[i][j][0] |= 2;
            }
         }
      }

      // The waste count and its cards follow the columns, and cursorX starts equal to that count.
      wasteSize = data[pos++];
      cursorX = wasteSize;

      for(i = 0; i < wasteSize; ++i) {
         deckCards[i][1] = data[pos++];
         deckCards[i][0] = 1;
      }

      maxTurns = data[pos++];
      eventTable = new int[maxTurns][5];
      cursorRow = 0;

      // each event: a type, then four values for type 0, two otherwise
      for(i = 0; i < maxTurns; ++i) {
         eventTable[i][0] = data[pos++];
         // A type-0 event takes five bytes, type plus four values, and any other type three,
         // leaving fields 3 and 4 at 0; bytes 0,1,2,3,4,2,5,6 give the rows [0,1,2,3,4] and
         // [2,5,6,0,0].
         j = eventTable[i][0] == 0 ? 4 : 2;

         for(int k = 0; k < j; ++k) {
            eventTable[i][k + 1] = data[pos++];
         }
      }

      // animating makes the next refreshScreen draw the text panel once.
      animating = true;
   }

   /**
    * Moves to the next script row and acts on its type: past the last row it plays sound 11 and
    * switches to state 28; type 0 shows a hint and moves the cursor with fields 2 to 4; type 4
    * reveals a column's top card and continues at once; other types return to state 2.
    */
   public static final void advanceTutorial() {
      animating = true;
      ++cursorRow;
      if (cursorRow == maxTurns) {
         playSound(11);
         applyEvent(28);
      } else {
         int column;
         if (eventTable[cursorRow][0] == 0) {
            hintShown = true;
            moveCursor(eventTable[cursorRow][2], eventTable[cursorRow][3], eventTable[cursorRow][4]);
         } else if (eventTable[cursorRow][0] == 4) {
            column = eventTable[cursorRow][2];
            // Flags of 3 give the top card of the column in field 2 both bits 1 and 2, and
            // pendingRedraw makes refreshScreen repaint only that column before the recursion
            // reaches the next row, so a run of type-4 rows is handled in one call.
            tableauCards[column][stackSizes[column] - 1][0] = 3;
            pendingRedraw = column;
            refreshScreen();
            advanceTutorial();
         } else {
            // screenId2 is set directly, so none of applyEvent's case 2 setup runs here.
            screenId2 = 2;
         }
      }

   }

   /**
    * Advances the single undo slot and allows one undo: historyB holds one row, so modulo 1 leaves
    * historyPos at 0, and buttonTimer is capped at 1. Clearing autoSolve lets popHistory run
    * again.
    */
   public static final void pushHistory() {
      historyPos = ++historyPos % 1;
      ++buttonTimer;
      if (buttonTimer > 1) {
         buttonTimer = 1;
      }

      autoSolve = false;
      hintRequested = false;
   }

   public static final void popHistory() {
      // Runs only with an undo available and none done since the last push; autoSolve, set below,
      // blocks a second undo until pushHistory clears it.
      if (buttonTimer != 0 && !autoSolve) {
         --buttonTimer;
         --historyPos;
         if (historyPos < 0) {
            historyPos = 0;
         }

         movingBack = true;
         autoSolve = true;
         if (hintRequested) {
            // With a hint pending and a recorded source that is a tableau column holding cards,
            // its top card's flags are reset to 1 and that column is queued for repaint.
            if (historyB[historyPos][0] < columnCount && stackSizes[historyB[historyPos][0]] > 0) {
               tableauCards[historyB[historyPos][0]][stackSizes[historyB[historyPos][0]] - 1][0] = 1;
               pendingRedraw = historyB[historyPos][0];
            }

            hintRequested = false;
         }

         if (screenId == 13 && bonusCount != 0) {
            pickPile(bonusValues[0]);
         }

         // Replays the saved move with its first two fields in swapped order: activePile2 first,
         // then activePile, then the stored 1.
         moveCursor(historyB[historyPos][1], historyB[historyPos][0], historyB[historyPos][2]);
      }
   }

   // loads one step of resources per call, counting stepIndex down from base
   public static final void loadStep() {
      // The stage is chosen by how far stepIndex is below base: with base 6, stepIndex 6 allocates
      // the offscreen image and score arrays, 5 the card and pile arrays, down to 0, which loads
      // records and sounds. Values outside base - 6 to base do nothing.
      if (stepIndex == base) {
         // This image is the offscreen buffer that refreshScreen draws into through bufferGraphics
         // and then copies to the screen.
         backgroundImage2 = Image.createImage(176, 205);
         bufferGraphics = backgroundImage2.getGraphics();
         hintMoves = new int[52];
         flagsB = new boolean[4];
         cardsFlipped = new boolean[4];
         cardsFlipped[0] = true;
         bestTimes = new int[4];
         bestScores2 = new int[4];
      } else if (stepIndex == base - 1) {
         reserveCards = new int[4][13][2];
         // Cards are pairs: index 0 holds flag bits and index 1 the card byte; tableau columns
         // hold up to 21 cards, the deck 52.
         tableauCards = new int[8][21][2];
         cardOffsets = new int[8];
         colCounts = new int[8];
         pileDepth = new int[8];
         dealOrderA = new int[52];
         deckCards = new int[52][2];
         foundationCards = new int[4][2];
         bonusValues = new int[2];
         stackSizes = new int[8];
         pileSizes = new int[4];
         historyB = new int[1][3];
         dragOffsetX = new int[2];
         dragOffsetY = new int[2];
         currentX = new int[2];
         currentY = new int[2];
         shortTableE = new int[2];
         shortTableF = new int[2];
         currentPlayer.buildAllImages();
         backgroundSprite = new SpriteSheet("/font_small_7.bsprite");
         backgroundSprite.buildAllImages();
         backgroundSprite.lineSpacing = 1;
      } else if (stepIndex == base - 2) {
         cursorCard = new SpriteSheet("/font_middle.bsprite");
         cursorCard.lineSpacing = 2;
         cursorCard.buildAllImages();
         loadCasino();
      } else if (stepIndex == base - 3) {
         navArrows = new SpriteSheet();
         navArrows.loadResourceWithAlpha("/big_arrows.bsprite", true, false);
         navArrows.buildAllImages();
         arrowSprite = new SpriteSheet();
         arrowSprite.loadResourceWithAlpha("/arrows.bsprite", true, false);
         arrowSprite.buildAllImages();
         digitSprite = new SpriteSheet();
         digitSprite.loadResourceWithAlpha("/selectgame_items.bsprite", true, false);
         digitSprite.buildAllImages();
         dirtyFlags = new boolean[52];
      } else if (stepIndex == base - 4) {
         heldCards = new int[14];
         initCardLayout();
      } else if (stepIndex == base - 5) {
         frameCounter = 0;
         // 181 entries cover 0 to 180 degrees for sinDeg; the resource supplies two bytes per
         // entry, 362 in all.
         shortBuffer = new short[181];
         byte[] data = null;

         try {
            InputStream in = "a".getClass().getResourceAsStream("/cosin.bin");
            data = new byte[shortBuffer.length * 2];

            for(int i = 0; i < shortBuffer.length * 2; ++i) {
               data[i] = (byte)in.read();
            }

            in.close();
         } catch (Exception e) {
         }

         // 16-bit little-endian values
         for(int i = 0; i <= 180; ++i) {
            // Masking with 255 stops a byte above 127 from sign-extending; bytes 16 then 1 give 1
            // * 256 + 16 = 272.
            shortBuffer[i] = (short)((data[2 * i + 1] & 255) << 8 | data[2 * i] & 255);
         }
      } else if (stepIndex == base - 6) {
         loadRecords(3);
         loadRecords(16);
         // animStep becomes 1 at the last stage, which applyEvent(11) checks before playing its
         // sound.
         animStep = 1;
         loadSounds();
      }

   }

   /**
    * Fills the whole screen area with the color that selectedIndex2 picks from speeds, then draws
    * the module chosen by screenId - 10 and module 4 near the centre.
    */
   public static final void drawBackdrop(Graphics g) {
      g.setColor(speeds[selectedIndex2]);
      g.fillRect(0, 0, 176, 205);
      backgroundSprite2.drawModule(g, screenId - 10, 80, 80, 0, 0, 0);
      backgroundSprite2.drawModule(g, 4, 80, 83, 0, 0, 0);
   }

   /**
    * Repaints the board, then draws the betting screen over it: black boxes, two columns of level
    * markers, the bet and coin texts, arrows and a bonus count; dirty2 is cleared at the end.
    */
   public static final void drawScoreBoard() {
      int i;
      refreshScreen();
      screenGraphics.setColor(0, 0, 0);
      screenGraphics.fillRect(37, 92, 101, 18);
      screenGraphics.fillRect(37, 151, 101, 24);
      screenGraphics.fillRect(6, 92, 24, 56);
      screenGraphics.fillRect(145, 92, 24, 56);
      pageSprite.drawModule(screenGraphics, 0, 82, 110, 0, 0, 0);

      // The left column shows the 8 - levelIndex levels above the current one and the right the
      // levelIndex + 1 reached, 9 markers in all, 6 pixels apart upward from y 148; for levelIndex
      // 2 the left gets 6 and the right 3 at y 142, 136 and 130.
      for(i = levelIndex + 1; i < 9; ++i) {
         pageSprite.drawModule(screenGraphics, 1, 6, 148 - 6 * (i - levelIndex), 0, 0, 0);
      }

      for(i = 1; i <= levelIndex + 1; ++i) {
         pageSprite.drawModule(screenGraphics, 1, 145, 148 - 6 * i, 0, 0, 0);
      }

      cursorCard.layer = 0;
      // The bet shown is levelTimes[levelIndex] multiplied by pow(10, selectedIndex2), after
      // string 38 in upper case.
      cursorCard.drawText(screenGraphics, (new StringBuffer()).append(stringTable[38].toUpperCase()).append(levelTimes[levelIndex] * pow(10, selectedIndex2)).toString(), 88, 156, 17);
      cursorCard.drawText(screenGraphics, (new StringBuffer()).append(stringTable[40].toUpperCase()).append(coins).append("$").toString(), 88, 96, 17);
      backgroundSprite3.drawModule(screenGraphics, 0, 0, 205, 0, 0, 0);
      drawNavArrow(4, false);
      drawNavArrow(6, true);
      currentPlayer.layer = 1;
      // Four per level reached, one less at the top level on screen 11: levelIndex 8 gives 36, or
      // 35 there.
      bonusCounter = 4 * (levelIndex + 1);
      if (screenId == 11 && levelIndex == 8) {
         --bonusCounter;
      }

      currentPlayer.drawText(screenGraphics, (new StringBuffer()).append(bonusCounter).append(" ").append(stringTable[83].toUpperCase()).toString(), 88, 167, 17);
      currentPlayer.layer = 0;
      dirty2 = 0;
   }

   /**
    * Brings the offscreen image up to date and copies it to the screen: a full repaint when
    * gameOver is set, else at most the one area in pendingRedraw, then the score bar, the script
    * panel and the overlays.
    */
   public static final void refreshScreen() {
      int i;
      // hintX equal to 1 or gameOver redraws the backdrop under the full clip; hintX is reset
      // here, gameOver only after the piles are repainted below.
      if (hintX == 1 || gameOver) {
         bufferGraphics.setClip(0, 0, 176, 205);
         drawBackdrop(bufferGraphics);
         hintX = 0;
      }

      if (gameOver) {
         // Screen 13 draws fanned piles and the waste, other screens tableau columns plus four
         // reserve columns; screen 12 then draws four foundations where the others draw the stock.
         if (screenId == 13) {
            for(i = 0; i < columnCount; ++i) {
               paintFannedPile(i);
            }

            paintWaste();
         } else {
            for(i = 0; i < columnCount; ++i) {
               paintTableauColumn(i);
            }

            for(i = 0; i < 4; ++i) {
               paintReserveColumn(i);
            }
         }

         if (screenId != 12) {
            paintStock();
         } else {
            for(i = 0; i < 4; ++i) {
               paintFoundation(i);
            }
         }

         gameOver = false;
      } else if (pendingRedraw != -1) {
         // pendingRedraw selects which area to repaint
         if (pendingRedraw < columnCount) {
            if (screenId == 13) {
               paintFannedPile(pendingRedraw);
            } else {
               paintTableauColumn(pendingRedraw);
            }
         } else if (pendingRedraw >= 8 && pendingRedraw < 72) {
            paintReserveColumn(pendingRedraw >> 4);
         } else if (pendingRedraw == 72) {
            paintStock();
         } else if (pendingRedraw == 80) {
            paintWaste();
         } else if (pendingRedraw >= 74) {
            paintFoundation(pendingRedraw - 74);
         }

         // Reset to -1 so each request repaints once.
         pendingRedraw = -1;
      }

      // The score bar is skipped in states 25, 3 and 42 and while autoMove is set; state 33 draws
      // it with argument 1, others with 0.
      if (dirty == 1 && screenId2 != 25 && screenId2 != 3 && screenId2 != 42 && !autoMove) {
         drawScoreHud(screenId2 == 33 ? 1 : 0);
      }

      if (autoMove && animating) {
         // The script text is confined to the band y 140 to 183; a type-3 row adds string 150 near
         // the bottom and raises the text by 2 pixels. Clearing animating means the panel is
         // redrawn only when the script moves on.
         bufferGraphics.setClip(0, 140, 176, 44);
         panelSprite.drawModule(bufferGraphics, 0, 88, 140, 0, 0, 0);
         if (maxTurns > 0 && eventTable[cursorRow][1] != -1) {
            int shift = 0;
            if (eventTable[cursorRow][0] == 3) {
               shift = 2;
               currentPlayer.drawText(bufferGraphics, stringTable[150], 88, 181, 33);
            }

            backgroundSprite.drawMultiLineText(bufferGraphics, labelsB[eventTable[cursorRow][1]], 88, 162 - shift, 3);
         }

         animating = false;
      }

      bufferGraphics.setClip(0, 0, 176, 205);
      arrowSprite.drawModule(bufferGraphics, 5, 172, 197, 0, 0, 0);
      // Anchor 20 is TOP | LEFT, so the buffer covers the screen from its origin; the phase screen
      // and held cards are painted after this copy, so they sit above the board.
      screenGraphics.drawImage(backgroundImage2, 0, 0, 20);
      if (!autoMove && (flags & 1) != 0) {
         drawPhaseScreen();
      }

      if (screenId2 != 25) {
         paintHeldCards();
      }
   }

   public static int currentSoundIndex = -1;
   public static int selectedIndex = -1;
   public static int mode = 0;
   /**
    * While true, run only keeps time and yields; game work starts once it is cleared.
    */
   public static boolean isFirstRun = true;
   public static boolean drawEnabled = true;
   public static int difficulty = 2;
   public static boolean gameOver;
   public static int[] columnData;
   public static int selectedIndex2;
   public static boolean cardMoved;
   public static int cursorX2 = 0;
   /**
    * Fill colors for drawBackdrop, indexed by selectedIndex2.
    */
   public static int[] speeds = new int[]{171520, 10354688, 10387712, 14238};
   public static SpriteSheet[] cardSprites = new SpriteSheet[4];
   public static boolean hintShown;
   public static boolean autoMove;
   public static boolean autoAdvance;
   public static boolean autoSolve;
   public static boolean movingBack;
   public static boolean dirty3;
   public static boolean dirty4;
   public static boolean dirty5;
   public static boolean stateFlag;
   public static boolean extraFlag;
   public static int activeSlot;
   public static SpriteSheet cursorCard;
   public static SpriteSheet currentPlayer;
   public static SpriteSheet backgroundSprite;
   public static SpriteSheet arrowSprite;
   public static SpriteSheet navArrows;
   public static SpriteSheet digitSprite;
   public static SpriteSheet panelSprite;
   public static SpriteSheet pageSprite;
   public static SpriteSheet backgroundSprite2;
   public static SpriteSheet backgroundSprite3;
   public static SpriteSheet cardSetSprite;
   public static SpriteSheet coinSprite;
   public static SpriteSheet extraSprite;
   public static AnimPlayer croupierAnimation;
   public static AnimPlayer currentMenu;
   public static AnimPlayer messageSprite;
   public static AnimPlayer cardAnimation;
   public static AnimPlayer dialog;
   public static String[] stringTable;
   public static String[] labelsB;
   /**
    * Values 10 to 13 index the four-entry bestTimes and bestScores2 arrays and pick the backdrop
    * module.
    */
   public static int screenId;
   public static Image backgroundImage2;
   public static Graphics screenGraphics;
   public static Graphics bufferGraphics;
   public static int introStep;
   public static int offsetY2;
   public static int blinkStep;
   public static boolean[] flagsB;
   public static boolean[] cardsFlipped;
   public static int[] bestTimes;
   public static int[] bestScores2;
   public static int levelIndex;
   public static int[] levelTimes;
   /**
    * Current state, written by applyEvent and read by run for frame pacing.
    */
   public static int screenId2;
   public static GloftPSOL midlet;
   public static int cursorRow;
   public static int maxTurns;
   /**
    * Script rows of five ints: type, then up to four values; cursorRow is the row in use.
    */
   public static int[][] eventTable;
   public static int[][] historyB;
   /**
    * Undos available, 0 or 1.
    */
   public static int buttonTimer;
   public static int historyPos;
   public static int[] pileSizes;
   public static int[] stackSizes;
   public static boolean[] dirtyFlags;
   public static int[][] foundationCards;
   public static int[][] deckCards;
   public static int[][][] tableauCards;
   public static int columnCount;
   public static int[][][] reserveCards;
   public static int[] dealOrderA;
   public static int[] heldCards;
   public static int dealState;
   public static int bonusCount;
   public static int[] bonusValues;
   public static int cursorX;
   public static int wasteSize;
   public static int[] hintMoves;
   public static int[] cardOffsets;
   public static int[] colCounts;
   public static int[] pileDepth;
   public static int bonusCounter;
   public static int frameCounter;
   /**
    * Starting value of the loadStep countdown; stepIndex holds the current value.
    */
   public static int base;
   public static int stepIndex;
   public static int idleTicks;
   public static int lastScore;
   public static int lastInputType;
   /**
    * Area code for refreshScreen to repaint, or -1 for none.
    */
   public static int pendingRedraw;
   public static int hintX;
   public static int dirty;
   public static int cardMode;
   public static boolean animating;
   public static int phase;
   public static int heldCount;
   public static int emptyPiles;
   public static int actionResult;
   public static int dealCounter;
   public static int activePile;
   public static int activePile2;
   public static int queuePos;
   public static int boardLeft;
   public static int boardTop;
   public static int coins;
   public static int bonusFlag;
   public static int dirty2;
   public static int flags;
   public static int menuMode;
   public static int markB;
   public static int animStep;
   public static int keyRepeat;
   public static int paintTick;
   public static int cardWidth;
   public static int cardGap;
   public static int columnLeft;
   public static int columnTop;
   public static int headerTop;
   public static long startTime;
   /**
    * Sound to play on the next loop pass, or -1 for none.
    */
   public static int lastRecord;
   /**
    * Per-instance timestamps that run uses to detect long gaps between passes.
    */
   public long startMillis = 0L;
   public long endMillis;
   /**
    * Lookup table for sinDeg, filled during loading.
    */
   public static short[] shortBuffer;
   public static int[] dragOffsetX;
   public static int[] dragOffsetY;
   public static int[] currentX;
   public static int[] currentY;
   public static int[] shortTableE;
   public static int[] shortTableF;
   public static int particleSpeed;
   public static int particlePhase;
   public static int particleX;
   public static int particleY;
   /**
    * When true, popHistory also resets the recorded column's top card; both history methods clear
    * it.
    */
   public static boolean hintRequested;
}
