/*
 * Runs the cursor-driven card table for several layouts selected by gameMode, with the whole table
 * held in shared static fields. initLevel sets card sizes and pile positions and, for a new game,
 * empties the piles and resets score and history. handleKey turns a key code into a targetSlot by
 * walking the slot encoding with the find* helpers, and updateCursorTarget turns that slot into
 * pixel coordinates and an animation step count. confirmSelection and pickOrDrop decide between
 * picking cards up and dropping held ones, recording accepted moves in moveHistory, and finishTurn
 * handles a press on the stock. Each path ends by passing a state code to changeState.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Every method shown is static and works only on the static fields, so all calls share one table
 * state.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable
{
   // ==================== Fields ====================
   public static Image canvasImage;
   /**
    * The value 2 means no state is queued: cancelPending applies any other value, then puts 2
    * back.
    */
   public static byte pendingState = 2;
   /**
    * Copied into stateParam when cancelPending applies pendingState.
    */
   public static int pendingStateParam;
   public static boolean stateChanged;
   public static byte hintStep;
   public static boolean soundOn;
   public static boolean replaying;
   public static boolean gameActive;
   public static boolean cardsMoving;
   public static boolean autoMoving;
   public static boolean recordMove;
   public static boolean moveRejected;
   public static byte dropSlot;
   public static byte pickCursor;
   public static SpriteSheet spriteA;
   public static SpriteSheet spriteB;
   public static SpriteSheet spriteC;
   public static GameApp app;
   public static byte gameMode;
   public static int[] betAmounts = {33, 66, 100, 200, 400, 800};
   public static boolean[] bonusUnlocked;
   public static byte level;
   public static byte screenState;
   /**
    * Each row is {from slot, to slot, count}. A stock press is stored as {72, 72, 0} for a draw or
    * {72, 72, 1} for a redeal. historyIndex is the row written next and advanceCursor moves it on.
    */
   public static byte[][] moveHistory;
   public static byte historyStart;
   public static byte historyIndex;
   /**
    * Indexed by suit, (card & 0x30) >> 4. foundations[suit][count - 1][1] is then the top card of
    * that foundation.
    */
   public static byte[] foundationCounts;
   /**
    * Cards per tableau column. tableau[column][i][0] holds flag bits and tableau[column][i][1] the
    * card code.
    */
   public static byte[] cardCounts;
   /**
    * Four cells. The slot search helpers test bit 0 of freeCells[cell][0].
    */
   public static byte[][] freeCells;
   public static byte[][] wastePile;
   /**
    * The navigation code tests bit 0 of a column's entry 0 to decide whether that column can be
    * visited. The pick and drop code searches a column for entries with bit 1 set.
    */
   public static byte[][][] tableau;
   public static byte columnCount;
   public static byte[][][] foundations;
   /**
    * Card codes keep the rank in the low nibble and the suit in bits 4-5. Only heldCards[0] is
    * checked against foundations and columns.
    */
   public static byte[] heldCards;
   /**
    * Set to 4 only for a new game in mode 11. pickOrDrop compares heldCount with freeCellCapacity
    * + 1.
    */
   public static byte freeCellCapacity;
   public static byte pairCount;
   public static byte[] dropTarget;
   public static byte stockCount;
   public static byte wasteCount;
   public static byte passCount;
   /**
    * Pixel height of each column. updateCursorTarget subtracts cardHeight from it so the cursor
    * lands on the last card.
    */
   public static int[] columnHeights;
   /**
    * When nonzero for a column, updateCursorTarget makes that column the expandedColumn.
    */
   public static byte[] columnExpanded;
   /**
    * Zero for a new game. Otherwise it is 4 * (level + 1), so level 2 gives 12, and mode 10 at
    * level 8 gives 36 - 1 = 35.
    */
   public static int levelGoal;
   public static int frameCount;
   /**
    * Derived in updateCursorTarget from the longer axis distance divided by 16.
    */
   public static int animSteps;
   public static int stateParam;
   public static byte drawPhase;
   public static byte chainLen;
   public static byte expandedColumn;
   public static byte clearRequest;
   public static byte redrawAll;
   public static byte drawMode;
   public static boolean replayPaused;
   public static byte messageId;
   public static byte heldCount;
   public static byte revealPending;
   public static byte dropKind;
   public static byte cursorSlot;
   public static byte targetSlot;
   public static int cursorX;
   public static int cursorY;
   public static int animStartX;
   public static int animStartY;
   public static int targetX;
   public static int targetY;
   public static byte pickSlot;
   public static byte wasteShown;
   /**
    * A value of 1 puts the cursor on the stock pile itself. A value of 0 puts it on the waste pile
    * one card width to the right, still within slot 72.
    */
   public static byte onStock;
   public static int score;
   public static int lastScore;
   /**
    * In mode 12, finishTurn allows a redeal only while this is below 2.
    */
   public static byte redealCount;
   public static byte difficulty;
   public static int elapsedTime = 0;
   public static int bonusPoints;
   public static boolean autoFlip;
   public static int cardWidth;
   public static int cardHeight;
   public static int rowGap;
   public static int columnGap;
   public static int cardInset;
   public static int tableauLeft;
   public static int tableauTop;
   public static int foundationLeft;
   public static int foundationTop;
   public static int stockLeft;
   public static int stockTop;
   public static int cursorOffsetX;
   public static int cursorOffsetY;
   public static long lastTime;
   public static byte[] buffer;
   public static String[] dialogLines = new String[16];
   /**
    * Cleared every time confirmSelection writes a move into moveHistory.
    */
   static boolean historySaved = false;

   // ==================== Initialization ====================
   public static final void initLevel(boolean newGame)
   {
       // Per-deal flags are reset on both paths. Layout metrics are rewritten on every call, but
       // piles, cursor, score and history are reset only when newGame is true. A call with newGame
       // false keeps the table as it is and derives levelGoal from level instead.
       frameCount = 0;
       revealPending = 0;
       clearRequest = 1;
       chainLen = 0;
       // Mode 11 uses eight narrower columns: 8 * (19 + 2) = 168 pixels wide from x = 5. The other
       // modes use seven columns: 7 * (22 + 1) = 161 pixels wide from x = 7.
       if(gameMode == 11)
       {
           cardWidth = 19;
           cardHeight = 29;
           columnGap = 2;
           rowGap = 2;
           tableauLeft = 5;
           tableauTop = 45;
           foundationLeft = 91;
           foundationTop = 7;
           stockLeft = 3;
           stockTop = 3;
           cursorOffsetX = 1;
           cursorOffsetY = 11;
           columnCount = 8;
           tableauTop = 45;
           if(newGame)
           {
               // A new game in mode 11 starts on column 0. cursorX = 5 + 1 + 4 = 10 and cursorY =
               // 45 + 11 + 48 = 104.
               cursorSlot = 0;
               targetSlot = 0;
               cursorX = tableauLeft + cursorOffsetX + 4;
               cursorY = tableauTop + cursorOffsetY + 48;
               freeCellCapacity = 4;
           }
       }
       else
       {
           cardWidth = 22;
           cardHeight = 33;
           columnGap = 1;
           rowGap = 1;
           cardInset = 4;
           tableauLeft = 7;
           foundationLeft = 79;
           foundationTop = 7;
           // Only the tableau top and the stock and foundation positions differ between modes 9,
           // 10 and 12. Any other mode keeps the values assigned above. cardInset is set only in
           // this branch.
           switch(gameMode)
           {
           case 9:
               tableauTop = 52;
               stockLeft = 10;
               stockTop = 7;
               break;
           case 10:
               tableauTop = 52;
               stockLeft = 64;
               stockTop = 7;
               foundationLeft = 0;
               break;
           case 12:
               tableauTop = 20;
               stockLeft = 2;
               stockTop = 7;
               foundationLeft = 60;
               break;
           default:
               break;
           }
           cursorOffsetX = 3;
           cursorOffsetY = 20;
           columnCount = 7;
           if(newGame)
           {
               // The other modes start on the stock slot 72. In mode 9 that gives cursorX = 10 + 3
               // + 4 = 17 and cursorY = 7 + 20 = 27.
               cursorSlot = 72;
               targetSlot = 72;
               cursorX = stockLeft + cursorOffsetX + 4;
               cursorY = stockTop + cursorOffsetY;
               stockCount = 24;
               wasteCount = 24;
               // Mode 12 also clears its pass and pair counters. Both dropTarget entries become
               // -1.
               if(gameMode == 12)
               {
                   passCount = 0;
                   pairCount = 0;
                   dropTarget[1] = -1;
                   dropTarget[0] = -1;
               }
           }
       }

       if(newGame)
       {
           pickSlot = -1;
           heldCount = 0;
           levelGoal = 0;
           hintStep = 0;
           elapsedTime = 0;
           // Only the first columnCount entries are cleared, so both arrays must hold at least
           // eight entries for mode 11.
           for(int column = 0; column < columnCount; column++)
           {
               cardCounts[column] = 0;
               columnExpanded[column] = 0;
           }
           // There are always four foundations, one per suit index 0..3.
           for(int foundation = 0; foundation < 4; foundation++)
           {
               foundationCounts[foundation] = 0;
           }
           level = 0;
           historyIndex = 0;
           redealCount = 0;
           onStock = 1;
           bonusPoints = 0;
           score = 0;
           historyStart = 0;
           lastScore = -1;
       }
       else
       {
           // Worked example: continuing at level 3 gives levelGoal = 4 * 4 = 16.
           levelGoal = 4 * (level + 1);
           if(gameMode == 10 && level == 8)
               levelGoal--;
       }
       cardsMoving = false;
       dropSlot = -1;
       redrawAll = 1;
       messageId = -1;
       // Message 2 is not shown during a replay.
       if(!replaying)
           showMessage((byte)2);
   }

   // ==================== Pending state ====================
   public static final void cancelPending()
   {
       // If a state is queued, it is applied together with its parameter, the sentinel 2 is
       // restored, and the method returns without touching the cursor. For example, pendingState 5
       // with parameter 3 gives screenState 5 and stateParam 3.
       if(pendingState != 2)
       {
           screenState = pendingState;
           stateParam = pendingStateParam;
           pendingState = 2;
           stateChanged = true;
           return;
       }
       frameCount = 0;
       stateParam = -1;
       clearRequest = 1;
       redrawAll = 1;
       showMessage((byte)2);
       stateChanged = true;
       drawMode = 1;
       // targetSlot is set to cursorSlot so updateCursorTarget recomputes the position of the
       // current slot rather than moving to another slot.
       targetSlot = cursorSlot;
       updateCursorTarget((int)cursorSlot);
       renderFrame();
       // This is cleared after updateCursorTarget, which may have set expandedColumn, so no
       // expanded column survives this call.
       expandedColumn = -1;
       if(replaying)
           replayPaused = true;
   }

   // ==================== Slot search ====================
   // Slots: 0..columnCount-1 are tableau columns, 72 the stock, 74..77 the free cells,
   // (n << 4) + 8 foundation n.

   public static final byte findPrevSlot(byte start)
   {
       // Scans foundations downward, starting one below start, for one whose bit 0 flag is set,
       // and returns its slot code. For example, start 4 with only foundation 2 flagged returns (2
       // << 4) + 8 = 40. It returns -1 when none is flagged.
       byte slot = -1;
       byte foundation;
       for(foundation = (byte)(start - 1); foundation >= 0 && (foundations[foundation][0][0] & 1) == 0; foundation--)
       {
       }
       if(foundation > -1)
           slot = (byte)((foundation << 4) + 8);
       return slot;
   }

   public static final byte findNextSlot(byte start)
   {
       // Unlike findPrevSlot, this scan includes start itself and goes upward. start 0 returns the
       // first flagged foundation; start 4 always returns -1.
       byte slot = -1;
       byte foundation;
       for(foundation = start; foundation < 4 && (foundations[foundation][0][0] & 1) == 0; foundation++)
       {
       }
       if(foundation < 4)
           slot = (byte)((foundation << 4) + 8);
       return slot;
   }

   public static final byte findPrevCard(byte start)
   {
       int unused = 0;
       byte cell;
       // Looks for a free cell below start with bit 0 set. If there is none, the search wraps to
       // the last flagged foundation through findPrevSlot(4). For example, start 2 with cell 1
       // flagged returns 75.
       for(cell = (byte)(start - 1); cell >= 0 && (freeCells[cell][0] & 1) == 0; cell--)
       {
       }
       byte slot;
       if(cell > -1)
           slot = (byte)(74 + cell);
       else
           slot = findPrevSlot((byte)4);
       return slot;
   }

   public static final byte findPrevBlocked(byte start)
   {
       // The test is inverted here: it looks for a cell below start whose bit 0 is clear. This
       // never returns -1; with no such cell it returns 56, the slot of foundation 3. start 0
       // therefore always gives 56.
       byte slot = 56;
       byte cell;
       for(cell = (byte)(start - 1); cell >= 0 && (freeCells[cell][0] & 1) != 0; cell--)
       {
       }
       if(cell > -1)
           slot = (byte)(74 + cell);
       return slot;
   }

   public static final byte findNextCard(byte start)
   {
       int unused = 0;
       byte cell;
       // Upward counterpart of findPrevCard. It includes start itself and falls back to the first
       // flagged foundation.
       for(cell = start; cell < 4 && (freeCells[cell][0] & 1) == 0; cell++)
       {
       }
       byte slot;
       if(cell < 4)
           slot = (byte)(74 + cell);
       else
           slot = findNextSlot((byte)0);
       return slot;
   }

   public static final byte findNextBlocked(byte start)
   {
       // Upward counterpart of findPrevBlocked. It never returns -1; with no qualifying cell from
       // start to 3 it returns 8, the slot of foundation 0.
       byte slot = 8;
       byte cell;
       for(cell = start; cell < 4 && (freeCells[cell][0] & 1) != 0; cell++)
       {
       }
       if(cell < 4)
           slot = (byte)(74 + cell);
       return slot;
   }

   public static final byte findPrevTile(byte start)
   {
       byte tile;
       // Stops at column 6 whenever it holds cards. Stops at a lower column when its bit 0 flag is
       // set and it holds more cards than the column to its right, e.g. counts 3 and 2. Because of
       // short-circuiting, tile + 1 is only read for tile < 6. A start of -1 returns -1 at once.
       for(tile = start; tile >= 0 && (tile != 6 || cardCounts[tile] <= 0)
               && (tile >= 6 || (tableau[tile][0][0] & 1) == 0 || cardCounts[tile + 1] >= cardCounts[tile]); tile--)
       {
       }
       if(tile > -1)
           return tile;
       return -1;
   }

   public static final byte findNextTile(byte start)
   {
       byte tile;
       // Same stopping rule as findPrevTile, scanning upward to column 6. It returns -1 when
       // nothing from start on qualifies.
       for(tile = start; tile < 7 && (tile >= 6 || (tableau[tile][0][0] & 1) == 0 || cardCounts[tile + 1] >= cardCounts[tile]) && (tile != 6 || cardCounts[tile] <= 0); tile++)
       {
       }
       if(tile < 7)
           return tile;
       return -1;
   }

   // ==================== Keyboard handling ====================
   public static final void handleKey(short key)
   {
       // previousSlot lets updateCursorTarget restore the slot if a move onto the stock is
       // refused. targetSlot is preset to cursorSlot, so every branch that breaks without
       // assigning leaves the cursor where it is.
       byte previousSlot = cursorSlot;
       targetSlot = cursorSlot;
       switch(key)
       {
       // From a column, the cursor jumps to the top row. Held cards go to slot 8 in modes 9 and
       // 10, and updateCursorTarget then redirects them to their own suit's foundation. In mode 11
       // they go to the first cell findNextBlocked accepts. With nothing held the target is the
       // stock, except in mode 11.
       case 0:
           if(cursorSlot == -1)
               break;
           if(cursorSlot < columnCount)
           {
               if(gameMode != 12)
               {
                   if(heldCount > 0)
                   {
                       if(gameMode != 11)
                       {
                           targetSlot = 8;
                           break;
                       }
                       targetSlot = findNextBlocked((byte)0);
                       break;
                   }
                   if(gameMode != 11)
                       targetSlot = 72;
                   break;
               }
               targetSlot = 72;
               break;
           }
           if(cursorSlot == 72)
           {
           }
           break;
       case 1:
           if(cursorSlot == -1)
           {
               // From slot -1, the cursor enters the stock, or free cell 74 in mode 11.
               targetSlot = gameMode != 11 ? (byte)72 : (byte)74;
               break;
           }
           if(cursorSlot < columnCount)
           {
               if(gameMode != 12)
               {
                   // With nothing held, only columns whose entry 0 has bit 0 set are visited,
                   // wrapping from the left end to the rightmost such column. When holding cards,
                   // every column is visited, so from column 0 the cursor wraps to columnCount -
                   // 1.
                   if(heldCount == 0)
                   {
                       int column;
                       for(column = cursorSlot - 1; column >= 0 && (tableau[column][0][0] & 1) == 0; column--)
                       {
                       }
                       if(column > -1)
                       {
                           targetSlot = (byte)column;
                           break;
                       }
                       int last = columnCount;
                       while(--last >= 0 && (tableau[last][0][0] & 1) == 0)
                       {
                       }
                       if(last > -1)
                           targetSlot = (byte)last;
                       break;
                   }
                   targetSlot = (byte)(cursorSlot - 1);
                   if(targetSlot < 0)
                       targetSlot = (byte)(columnCount - 1);
                   break;
               }
               byte prevTile;
               // Mode 12 moves between the columns findPrevTile accepts, wrapping to a search from
               // column 6.
               if((prevTile = findPrevTile((byte)(cursorSlot - 1))) != -1)
               {
                   targetSlot = prevTile;
                   break;
               }
               byte wrappedTile;
               if((wrappedTile = findPrevTile((byte)6)) != -1)
                   targetSlot = wrappedTile;
               break;
           }
           // On the stock with nothing held, moving back only returns focus from the waste to the
           // pile. The slot stays 72.
           if(cursorSlot == 72)
           {
               if(heldCount == 0)
                   onStock = 1;
               break;
           }
           // Free cells 75..77 and cell 74 take the same steps. With cards held, the cursor goes
           // to the previous cell findPrevBlocked accepts, or its fallback 56. For example, from
           // 74 the search starts below 0 and yields 56. With nothing held, it goes to the
           // previous flagged cell, wrapping to the last flagged foundation.
           if(cursorSlot > 74)
           {
               if(heldCount != 0)
               {
                   byte blocked;
                   if((blocked = findPrevBlocked((byte)(cursorSlot - 74))) != -1)
                   {
                       targetSlot = blocked;
                       break;
                   }
                   targetSlot = 8;
                   break;
               }
               byte card;
               if((card = findPrevCard((byte)(cursorSlot - 74))) != -1)
                   targetSlot = card;
               break;
           }
           if(cursorSlot == 74)
           {
               if(heldCount != 0)
               {
                   byte blocked;
                   if((blocked = findPrevBlocked((byte)(cursorSlot - 74))) != -1)
                   {
                       targetSlot = blocked;
                       break;
                   }
                   targetSlot = 8;
                   break;
               }
               byte card;
               if((card = findPrevCard((byte)(cursorSlot - 74))) != -1)
                   targetSlot = card;
               break;
           }
           // Any slot left at this point is a foundation, and cursorSlot >> 4 gives its index.
           // From 40 the search covers foundations 1 and 0. Past the first one, the cursor goes to
           // the waste side of the stock, or to the last flagged free cell in mode 11.
           if(heldCount == 0)
           {
               byte prevSlot;
               if((prevSlot = findPrevSlot((byte)(cursorSlot >> 4))) > -1)
               {
                   targetSlot = prevSlot;
                   break;
               }
               if(gameMode != 11)
               {
                   targetSlot = 72;
                   onStock = 0;
                   break;
               }
               byte card;
               if((card = findPrevCard((byte)4)) != -1)
                   targetSlot = card;
               break;
           }
           // Holding cards on a foundation, moving back goes to the waste, or in mode 11 to the
           // cell findPrevBlocked(4) picks.
           onStock = 0;
           if(gameMode != 11)
           {
               targetSlot = 72;
               break;
           }
           targetSlot = findPrevBlocked((byte)4);
           break;
       case 2:
           if(cursorSlot == -1)
           {
               byte nextSlot;
               // From slot -1, the cursor enters only when nothing is held and some foundation is
               // flagged.
               if(heldCount == 0 && (nextSlot = findNextSlot((byte)0)) != -1)
                   targetSlot = nextSlot;
               break;
           }
           if(cursorSlot < columnCount)
           {
               if(gameMode != 12)
               {
                   if(heldCount == 0)
                   {
                       int column;
                       for(column = cursorSlot + 1; column < columnCount && (tableau[column][0][0] & 1) == 0; column++)
                       {
                       }
                       if(column < columnCount)
                       {
                           targetSlot = (byte)column;
                           break;
                       }
                       int first;
                       for(first = 0; first < columnCount && (tableau[first][0][0] & 1) == 0; first++)
                       {
                       }
                       if(first < columnCount)
                           targetSlot = (byte)first;
                       break;
                   }
                   // Holding cards, this steps to the next column and wraps to column 0. For
                   // example, 6 + 1 = 7 reaches the column count of 7.
                   targetSlot = (byte)(cursorSlot + 1);
                   if(targetSlot >= columnCount)
                       targetSlot = 0;
                   break;
               }
               byte nextTile;
               if((nextTile = findNextTile((byte)(cursorSlot + 1))) != -1)
               {
                   targetSlot = nextTile;
                   break;
               }
               byte wrappedTile;
               if((wrappedTile = findNextTile((byte)0)) != -1)
               {
                   targetSlot = wrappedTile;
                   break;
               }
               // Mode 12 falls back to the stock when no column is selectable.
               targetSlot = 72;
               break;
           }
           // Slot 77, the last free cell, is excluded here and so shares the stock branch below.
           if(cursorSlot != 72 && cursorSlot != 77)
           {
               if(cursorSlot >= 74 && cursorSlot < 77)
               {
                   if(heldCount != 0)
                   {
                       byte blocked;
                       if((blocked = findNextBlocked((byte)(cursorSlot - 74 + 1))) != -1)
                       {
                           targetSlot = blocked;
                           break;
                       }
                       targetSlot = 8;
                       break;
                   }
                   byte card;
                   if((card = findNextCard((byte)(cursorSlot - 74 + 1))) != -1)
                       targetSlot = card;
                   break;
               }
               // Moving right past the last flagged foundation reaches a free cell only in mode
               // 11. Other modes leave the cursor in place.
               if(heldCount == 0)
               {
                   int foundation;
                   for(foundation = (cursorSlot >> 4) + 1; foundation <= 3 && (foundations[foundation][0][0] & 1) == 0; foundation++)
                   {
                   }
                   if(foundation < 4)
                   {
                       targetSlot = (byte)((foundation << 4) + 8);
                       break;
                   }
                   byte card;
                   if(gameMode == 11 && (card = findNextCard((byte)0)) > -1)
                       targetSlot = card;
                   break;
               }
               if(gameMode == 11)
                   targetSlot = findNextBlocked((byte)0);
               break;
           }
           if(gameMode != 12)
           {
               // On the stock pile, moving right first steps onto the waste when wasteShown is
               // above zero. Only after that does it leave for the first flagged foundation.
               if(onStock == 1)
               {
                   if(wasteShown > 0)
                   {
                       onStock = 0;
                       break;
                   }
                   byte nextSlot;
                   if((nextSlot = findNextSlot((byte)0)) > -1)
                       targetSlot = nextSlot;
                   break;
               }
               byte nextSlot;
               if((nextSlot = findNextSlot((byte)0)) > -1)
               {
                   targetSlot = nextSlot;
                   break;
               }
               // With one held card and no flagged foundation, the target becomes slot 8.
               // updateCursorTarget then maps it to the card's suit.
               if(heldCount == 1)
                   targetSlot = 8;
               break;
           }
           // In mode 12 the only step right from the stock is from the pile to the waste.
           if(onStock == 1 && wasteShown > 0)
               onStock = 0;
           break;
       case 3:
           {
               if(gameMode != 12)
               {
                   // Moving from the top row down to the tableau, each foundation maps to one of
                   // the last four columns. Slot 8 maps to columnCount - 4, which is column 3 with
                   // seven columns or column 4 in mode 11. Free cells 74..77 map to columns 0..3.
                   // The stock maps to column 0 or 1 by onStock, or to column 3 in mode 10.
                   switch(cursorSlot)
                   {
                   case 8:
                       targetSlot = findNearestPile((byte)(columnCount - 4));
                       break;
                   case 24:
                       targetSlot = findNearestPile((byte)(columnCount - 3));
                       break;
                   case 40:
                       targetSlot = findNearestPile((byte)(columnCount - 2));
                       break;
                   case 56:
                       targetSlot = findNearestPile((byte)(columnCount - 1));
                       break;
                   case 72:
                       if(gameMode != 10)
                       {
                           if(onStock == 1)
                           {
                               targetSlot = findNearestPile((byte)0);
                               break;
                           }
                           targetSlot = findNearestPile((byte)1);
                           break;
                       }
                       targetSlot = findNearestPile((byte)3);
                       break;
                   case 74:
                   case 75:
                   case 76:
                   case 77:
                       targetSlot = findNearestPile((byte)(cursorSlot - 74));
                       break;
                   default:
                       break;
                   }
                   break;
               }
               byte firstTile;
               if((firstTile = findNextTile((byte)0)) != -1)
                   targetSlot = firstTile;
               break;
           }
       case 4:
           {
               if(gameMode != 12)
               {
                   // Nothing held goes to the first column with its bit 0 flag set. Holding cards
                   // goes to column 0 unconditionally.
                   if(heldCount == 0)
                   {
                       int column;
                       for(column = 0; column < columnCount && (tableau[column][0][0] & 1) == 0; column++)
                       {
                       }
                       if(column < columnCount)
                           targetSlot = (byte)column;
                       break;
                   }
                   targetSlot = 0;
                   break;
               }
               byte firstTile;
               if((firstTile = findNextTile((byte)0)) != -1)
                   targetSlot = firstTile;
               break;
           }
       case 5:
           // Mirror of key 4: the last flagged column, or the last column when holding cards.
           if(heldCount == 0)
           {
               int column;
               for(column = columnCount - 1; column >= 0 && (tableau[column][0][0] & 1) == 0; column--)
               {
               }
               if(column > -1)
                   targetSlot = (byte)column;
               break;
           }
           targetSlot = (byte)(columnCount - 1);
           break;
       case 6:
           if(heldCount == 0)
           {
               if(gameMode != 11)
               {
                   // An empty stock puts the focus on the waste instead of the pile.
                   if(stockCount == 0)
                       onStock = 0;
                   else
                       onStock = 1;
                   targetSlot = 72;
                   break;
               }
               byte card;
               if((card = findNextCard((byte)0)) != -1)
                   targetSlot = card;
               break;
           }
           if(heldCount == 1 && cursorSlot == 72)
           {
               onStock = 1;
               targetSlot = 72;
           }
           break;
       case 7:
           if(gameMode != 12 && gameMode != 10)
           {
               if(heldCount > 0)
               {
                   if(gameMode != 11)
                   {
                       targetSlot = 8;
                       break;
                   }
                   // The suit index selects the foundation. A non-empty foundation accepts the
                   // card one above its top. For example, top 0x22 accepts held 0x23.
                   int suit = (heldCards[0] & 0x30) >> 4;
                   byte count;
                   if((count = foundationCounts[suit]) > 0)
                   {
                       if(foundations[suit][count - 1][1] + 1 == heldCards[0])
                       {
                           targetSlot = 8;
                           break;
                       }
                       targetSlot = findNextBlocked((byte)0);
                       break;
                   }
                   // An empty foundation takes only rank 1 of a suit: 1, 17, 33 and 49 are 0x01,
                   // 0x11, 0x21 and 0x31. Any other card is sent to a free cell instead.
                   if(1 != heldCards[0] && 17 != heldCards[0] && 33 != heldCards[0] && 49 != heldCards[0])
                   {
                       targetSlot = findNextBlocked((byte)0);
                       break;
                   }
                   targetSlot = 8;
                   break;
               }
               byte prevSlot;
               // With nothing held, key 7 jumps to the last flagged foundation.
               if((prevSlot = findPrevSlot((byte)4)) > -1)
                   targetSlot = prevSlot;
               break;
           }
           if(gameMode == 10)
           {
               onStock = 1;
               targetSlot = 72;
           }
           break;
       case 8:
           if(heldCount == 0)
           {
               if(gameMode != 11)
               {
                   onStock = 1;
                   targetSlot = 72;
                   break;
               }
               byte card;
               if((card = findNextCard((byte)0)) != -1)
                   targetSlot = card;
               break;
           }
           // targetSlot still equals cursorSlot here, so with one card held the cursor goes to the
           // stock, or in mode 11 to a free cell.
           if(heldCount == 1 && targetSlot == cursorSlot)
           {
               if(gameMode != 11)
               {
                   targetSlot = 72;
                   break;
               }
               targetSlot = findNextBlocked((byte)0);
           }
           break;
       default:
           break;
       }
       updateCursorTarget((int)previousSlot);
   }

   public static final void updateCursorTarget(int previousSlot)
   {
       // Targeting the stock with an empty waste and nothing held always focuses the pile.
       if(targetSlot == 72 && wasteShown == 0 && heldCount == 0)
           onStock = 1;
       // drawMode is 0 only for the duration of this renderFrame call and is restored to 1 right
       // after it.
       if(cursorSlot >= 0 && cursorSlot < columnCount && gameMode != 12 && columnExpanded[cursorSlot] > 0)
       {
           expandedColumn = cursorSlot;
           drawMode = 0;
           renderFrame();
           drawMode = 1;
       }
       if(targetSlot == -1)
       {
           // Slot -1 uses the stock position without the extra 4 pixel shift.
           targetX = stockLeft + cursorOffsetX;
           targetY = stockTop + cursorOffsetY;
       }
       else if(targetSlot < columnCount)
       {
           if(gameMode != 12)
           {
               if(gameMode != 12 && columnExpanded[targetSlot] > 0)
                   expandedColumn = targetSlot;
               // For example, mode 9 column 3 gives x = 7 + 3 * 23 + 3 = 79 and y = 52 + 20 = 72.
               // A column whose bit 0 flag is set moves y down to its last card, 8 pixels further
               // when holding cards. A column with the flag clear always gets x + 4.
               targetX = tableauLeft + targetSlot * (cardWidth + columnGap) + cursorOffsetX;
               targetY = tableauTop + cursorOffsetY;
               if((tableau[targetSlot][0][0] & 1) != 0)
               {
                   targetY += columnHeights[targetSlot] - cardHeight;
                   if(heldCount > 0)
                       targetY += 8;
                   if(heldCount != 0)
                       targetX += 4;
               }
               else
                   targetX += 4;
           }
           else
           {
               // Mode 12 positions run diagonally by column and card count. For example, column 2
               // with 1 card gives x = 78 + 12 + 3 + 5 + 5 = 103 and y = 20 + 3 * 12 + 5 = 61.
               targetX = 78 + (targetSlot - cardCounts[targetSlot]) * 12 + cursorOffsetX + (cardWidth >> 2) + 5;
               targetY = tableauTop + (targetSlot + cardCounts[targetSlot]) * 12 + 5;
           }
       }
       else if(targetSlot == 72)
       {
           // Held cards not picked from the stock may not be carried onto it, unless auto-moving
           // or in mode 10. The slot is restored and the method returns before any animation or
           // state change.
           if(heldCount != 0 && pickSlot != 72 && !autoMoving && gameMode != 10)
           {
               targetSlot = (byte)previousSlot;
               return;
           }
           // In mode 9 with nothing held, the pile gives x = 10 + 3 + 4 = 17. The waste is one
           // card width plus the gap further right, so x = 40.
           if(heldCount > 0)
               targetX = stockLeft + cursorOffsetX + 6;
           else
               targetX = stockLeft + cursorOffsetX + 4;
           targetY = stockTop + cursorOffsetY;
           if(onStock == 0)
               targetX += cardWidth + columnGap;
           if(heldCount > 0 && wasteShown == 1 && autoFlip)
               targetX += 2;
       }
       else if(targetSlot >= 74)
       {
           // Free cell n = targetSlot - 74 sits n card widths right of the stock. Mode 11 cell 76
           // with nothing held gives x = 3 + 1 + 2 * 21 = 46.
           if(heldCount > 0)
               targetX = stockLeft + cursorOffsetX + 4 + (cardWidth + columnGap) * (targetSlot - 74);
           else
               targetX = stockLeft + cursorOffsetX + (cardWidth + columnGap) * (targetSlot - 74);
           targetY = stockTop + cursorOffsetY + 3;
       }
       else
       {
           // Carried cards always go to the foundation of their own suit
           if(heldCount > 0)
               targetSlot = (byte)((((heldCards[0] & 0x30) >> 4) << 4) + 8);
           // For example, mode 11 foundation 2 while holding gives x = 91 + 2 * 21 + 1 + 4 = 138
           // before the common held offset below.
           int foundation = targetSlot >> 4;
           targetX = foundationLeft + foundation * (cardWidth + columnGap) + cursorOffsetX + 4;
           targetY = foundationTop + cursorOffsetY;
           if(heldCount == 0)
               targetX -= 4;
       }
       if(heldCount > 0)
       {
           targetX += 4;
           targetY += 2;
       }
       animStartX = cursorX;
       animStartY = cursorY;
       // The step count is the longer axis distance shifted right by 4, minus 1. A move of 40 by
       // 10 pixels gives 2 - 1 = 1. Short moves that would yield -1 are raised to 1, but a
       // zero-length move stays at -1.
       animSteps = Math.max(Math.abs(targetX - animStartX), Math.abs(targetY - animStartY)) >> 4;
       animSteps--;
       if(animSteps < 0 && (targetX != animStartX || targetY != animStartY))
           animSteps = 1;
       changeState((byte)6);
   }

   // ==================== Pick and drop ====================
   public static final void confirmSelection()
   {
       // With nothing held, this starts a pick. pickSlot, targetSlot and pickCursor all record the
       // current slot. An empty column leads to state 13 instead of 7.
       if(heldCount == 0)
       {
           pickSlot = targetSlot = cursorSlot;
           pickCursor = cursorSlot;
           if(cursorSlot >= 0 && cursorSlot < columnCount)
           {
               if(cardCounts[cursorSlot] - 1 < 0)
               {
                   changeState((byte)13);
                   return;
               }
               if(gameMode == 10)
                   pickSlot = cursorSlot;
               changeState((byte)7);
               return;
           }
           changeState((byte)7);
           return;
       }
       // A drop refused by dropCount, outside auto moves, swaps the slots so the cards animate
       // back to pickSlot. Message 1 is then shown.
       if(dropCount() <= 0 && !autoMoving)
       {
           // Drop refused: send the cards back to where they were picked up
           byte target = targetSlot;
           targetSlot = pickSlot;
           cursorSlot = target;
           moveRejected = true;
           updateCursorTarget((int)pickSlot);
           showMessage((byte)1);
           return;
       }
       if(heldCount == 1)
       {
           dropKind = 0;
           // A move is recorded only once per arming of recordMove, only outside replay and auto
           // moves, and only when the cards actually change slot.
           if(!replaying && recordMove && pickSlot != targetSlot && !autoMoving)
           {
               recordMove = false;
               // For example, one card moved from column 3 to foundation 1 is stored as {3, 24,
               // 1}.
               moveHistory[historyIndex][0] = pickSlot;
               moveHistory[historyIndex][1] = targetSlot;
               moveHistory[historyIndex][2] = heldCount;
               advanceCursor();
               historySaved = false;
           }
           changeState((byte)8);
           return;
       }
       // With several cards held, an empty column under the cursor sets revealPending. The drop
       // then goes through state 10 instead of state 8.
       if(cardCounts[cursorSlot] - 1 < 0)
           revealPending = 1;
       dropKind = 1;
       if(!replaying && recordMove && pickSlot != targetSlot && !autoMoving)
       {
           recordMove = false;
           moveHistory[historyIndex][0] = pickSlot;
           moveHistory[historyIndex][1] = targetSlot;
           moveHistory[historyIndex][2] = heldCount;
           advanceCursor();
           historySaved = false;
       }
       changeState((byte)10);
   }

   public static final void pickOrDrop(boolean checkSequence)
   {
       // With checkSequence true, nothing held defers to confirmSelection. Otherwise the scan
       // finds the highest entry in the cursor column with bit 1 set, leaving card at -1 when
       // there is none.
       if(checkSequence)
       {
           if(heldCount < 1)
           {
               confirmSelection();
               return;
           }
           int card;
           for(card = cardCounts[cursorSlot] - 1; card > -1 && (tableau[cursorSlot][card][0] & 2) == 0; card--)
           {
           }
           // In mode 11, holding one card more than the free cell capacity, e.g. 5 with capacity
           // 4, ends in state 2.
           if(gameMode == 11 && freeCellCapacity + 1 == heldCount)
           {
               dropKind = 0;
               changeState((byte)2);
               return;
           }
           // The held card fits when its rank is one below the found card's rank and bit 0x10
           // differs. For example, held 0x05 fits on 0x16. If no flagged entry lies below the
           // found card, revealPending is set and dropKind becomes 0. Otherwise dropKind keeps its
           // earlier value.
           if(card >= 0 && (heldCards[0] & 0xf) == (tableau[cursorSlot][card][1] & 0xf) - 1 && (heldCards[0] & 0x10) != (tableau[cursorSlot][card][1] & 0x10))
           {
               if(card == 0 || (tableau[cursorSlot][card - 1][0] & 2) == 0)
               {
                   revealPending = 1;
                   dropKind = 0;
               }
               changeState((byte)9);
               return;
           }
           dropKind = 0;
           changeState((byte)2);
           return;
       }
       // With checkSequence false and several cards held, positions 20 down to 0 are scanned, so
       // each column needs at least 21 entries. No flagged entry sets revealPending.
       if(heldCount > 1)
       {
           int card;
           for(card = 20; card > -1 && (tableau[cursorSlot][card][0] & 2) == 0; card--)
           {
           }
           if(card < 0)
               revealPending = 1;
           dropKind = 0;
           changeState((byte)10);
           return;
       }
       confirmSelection();
   }

   public static final void finishTurn()
   {
       // A press on the stock. With an empty waste (wasteCount 0), nothing happens beyond the
       // sound and the drawPhase reset.
       playSound(8);
       int top;
       if((top = wasteCount - 1) > -1)
       {
           // If the top waste card lacks bit 1 and the stock still has cards, the press is stored
           // as a draw {72, 72, 0} before state 4.
           if((wastePile[top][0] & 2) == 0 && stockCount > 0)
           {
               if(!replaying)
               {
                   moveHistory[historyIndex][0] = 72;
                   moveHistory[historyIndex][1] = 72;
                   moveHistory[historyIndex][2] = 0;
                   advanceCursor();
               }
               changeState((byte)4);
           }
           else if(stockCount < 1)
           {
               // Since && binds tighter than ||, a redeal is allowed in mode 9 without limit and
               // in mode 12 only while redealCount is 0 or 1. Modes 10 and 11 do nothing on an
               // empty stock.
               if(gameMode == 9 || gameMode == 12 && redealCount < 2)
               {
                   if(!replaying)
                   {
                       moveHistory[historyIndex][0] = 72;
                       moveHistory[historyIndex][1] = 72;
                       moveHistory[historyIndex][2] = 1;
                       advanceCursor();
                   }
                   changeState((byte)5);
                   redealCount++;
               }
           }
           else
           {
               // Otherwise the stock has cards and the top waste card has bit 1 set. The press is
               // handled as a draw, the same as the first branch.
               if(!replaying)
               {
                   moveHistory[historyIndex][0] = 72;
                   moveHistory[historyIndex][1] = 72;
                   moveHistory[historyIndex][2] = 0;
                   advanceCursor();
               }
               changeState((byte)4);
           }
       }
       // drawPhase is reset on every path, including when nothing was drawn.
       drawPhase = 0;
   }
}
