/*
 * Draws and drives a card-table screen on a MIDP game canvas, keeping nearly all game state in
 * static fields that every method reads and writes. getTileCode finds the card under the cursor
 * from whichever area the cursor value selects: columns below columnCount, values 8 to 71 for
 * cardSequences, 72 for cells and 74 to 77 for freeCells. drawMoveIndicator, handleInput and the
 * hint logic branch on that same encoding. updateHintState stores a hint index in blinkTimer,
 * which drawHint later shows, while the fade counter, sine lookup and star-band transition keyed
 * on colCursor are drawing helpers that assume a 176 by 208 screen.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas
  implements Runnable
{
  public static Image cardSheet;
  public static int frameCounter2 = 0;
  public static int auxCounter;
  public static boolean fading;
  public static boolean[] toggles = new boolean[5];
  public static int[] columnHeights;
  public static int[] presetColors = {171520, 10354688, 10387712, 14238};
  public static boolean compactMode;
  public static boolean optionEnabled;
  public static boolean redrawNeeded;
  public static boolean selectionActive;
  public static boolean recordPending;
  public static boolean interrupted;
  public static byte savedIndex;
  public static byte lastKey;
  public static Pile smallFont;
  public static Pile cardSprite;
  public static Pile largeFont;
  public static Pile arrowSprite;
  public static Pile buttonIcon;
  public static Pile cursorSprite;
  public static Cursor buttonSetB;
  public static String[] labels;
  public static byte gameMode;
  public static Image logoImage;
  public static Graphics screenGraphics;
  public static int fadeDirection;
  public static int fadeStep;
  public static byte currentScene;
  public static byte[] sequenceLengths;
  public static byte[] columnSizes;
  /**
   * Four slots reached through cursor values 74 to 77; bit 1 of element 0 must be set for element
   * 1 to be read as the card code.
   */
  public static byte[][] freeCells;
  public static byte[][] cells;
  /**
   * Indexed by column, then position, each entry holding a flag byte and a card code; columnSizes
   * gives each column's count, so the top card sits at columnSizes[c] - 1.
   */
  public static byte[][][] tableau;
  public static byte columnCount;
  /**
   * Indexed by a sequence number taken from bits 4 and 5 of the cursor, with sequenceLengths
   * holding each sequence's count.
   */
  public static byte[][][] cardSequences;
  public static byte[] heldCard;
  public static byte blankMark;
  public static byte[] chosenOptions;
  public static byte currentLevel;
  public static byte wasteCount;
  public static byte cursorIndex;
  /**
   * In scene 41 each entry packs a column in its low four bits and a position above them, as
   * getTileCode decodes.
   */
  public static int[] cursorStack;
  public static byte[] blockedCells;
  public static Random random;
  public static int frameTick;
  public static int idleTicks;
  public static byte drawState;
  public static byte stage;
  public static byte dirtyFlag;
  public static byte cursor;
  public static byte dropStep;
  public static int cursorX;
  public static int cursorY;
  public static byte anchorCell;
  public static byte phase;
  public static int balance;
  public static int balanceAdjust;
  public static byte optionFlags;
  public static int storedValue;
  public static int cachedValue;
  public static int extraValue;
  public static int spareValue;
  public static int workValue;
  public static int tempValue;
  /**
   * Needs at least 181 entries, one per degree from 0 to 180, because sinDegrees indexes it
   * directly.
   */
  public static short[] sineTable;
  public static boolean needsSave;
  /**
   * Hint index chosen by updateHintState, or -1 for none; drawHint uses it to pick a label and a
   * display counter.
   */
  public static int blinkTimer;
  public static int blinkPhase;
  /**
   * Per-hint display counters, created lazily with ten slots to match hint indices 0 to 9.
   */
  public static int[] cellGrid;
  public static int fadeTimer;
  public static int colCursor;
  public static final int[] paletteColors;
  /**
   * Pairs of left and right inset values, two per line of each band, written by initStars and read
   * back in the same order by drawStars.
   */
  public static final int[] pixelBuffer;

  // Card code under the cursor, or -1 if there is none.
  public static final byte getTileCode()
  {
    byte tileCode = -1;
    if(currentScene == 3)
      return -1;
    if(currentScene == 41)
    {
      // Scene 41 reads its position from cursorStack instead of cursor: an entry of 0x23 gives
      // column 3 and position 2.
      tileCode = tableau[cursorStack[cursorIndex] & 15][cursorStack[cursorIndex] >> 4][1];
    }
    else if(cursor < columnCount)
    {
      // A column yields a card only when it is non-empty and its top entry has flag bit 2 set.
      if(columnSizes[cursor] == 0 || (tableau[cursor][columnSizes[cursor] - 1][0] & 2) != 2)
        return -1;
      tileCode = tableau[cursor][columnSizes[cursor] - 1][1];
    }
    else if(cursor >= 74 && cursor <= 77)
    {
      if((freeCells[cursor - 74][0] & 1) != 0)
        tileCode = freeCells[cursor - 74][1];
      else
        tileCode = -1;
    }
    else if(cursor >= 8 && cursor < 72)
    {
      // Cursor values 8 to 71 map to four sequences by bits 4 and 5; cursor 40 gives (40 & 48) >>
      // 4 = 2.
      int sequence = (cursor & 48) >> 4;
      int top;
      if((top = sequenceLengths[sequence] - 1) < 0)
        return -1;
      tileCode = cardSequences[sequence][top][1];
    }
    else if(cursor == 72)
    {
      if(wasteCount == 0)
        return -1;
      // In phase 1 the card one below currentLevel is read, and only in mode 13. In other phases
      // the card at currentLevel is read unless currentLevel has reached wasteCount.
      if(phase == 1)
      {
        if(currentLevel > 0 && currentLevel <= wasteCount && gameMode == 13)
          tileCode = cells[currentLevel - 1][1];
        else
          tileCode = -1;
      }
      else if(currentLevel != wasteCount)
      {
        tileCode = cells[currentLevel][1];
      }
      else
      {
        tileCode = -1;
      }
    }
    return tileCode;
  }

  /**
   * Draws a badge beside the cursor showing the rank and suit of the card that getTileCode
   * reports, and draws nothing when it reports -1. The badge sits to the right when cursorX + 6 is
   * at most 134 and is mirrored otherwise. A non-zero dirtyFlag nudges it, and mode 10 also lowers
   * it by 3.
   */
  public static final void drawMoveIndicator()
  {
    boolean onLeft = false;
    int x = cursorX + 6;
    int y = cursorY + 23;
    byte tileCode = getTileCode();
    if(x <= 134)
    {
      onLeft = true;
      if(dirtyFlag != 0)
      {
        x += 3;
        if(gameMode == 10)
          y += 3;
      }
    }
    else if(dirtyFlag != 0)
    {
      x -= 10;
      if(gameMode == 10)
        y += 3;
    }
    if(tileCode < 0)
      return;
    // At exactly 15 idle ticks only frame 18 is drawn and drawState becomes 1, so no rank or suit
    // appears.
    if(idleTicks == 15)
    {
      if(onLeft)
        buttonIcon.draw(screenGraphics, 18, x, y, 0, 0, 0);
      else
        buttonIcon.draw(screenGraphics, 18, x + 12, y, 1, 0, 0);
      drawState = 1;
      return;
    }
    if(onLeft)
    {
      buttonIcon.draw(screenGraphics, 0, x, y, 0, 0, 0);
    }
    else
    {
      buttonIcon.draw(screenGraphics, 0, x + 12, y, 1, 0, 0);
      // The mirrored badge is drawn from x + 12 with flip 1, so the text origin moves 28 pixels
      // left to land inside it.
      x -= 28;
    }
    int suitFrame;
    int rankFrame;
    // Bit 0x10 chooses a pair of suit frames and the buttonIcon frame, bit 0x20 picks one frame in
    // that pair, and the low four bits give the rank.
    if((tileCode & 0x10) >> 4 == 0)
    {
      if((tileCode & 0x20) == 0)
        suitFrame = 1;
      else
        suitFrame = 3;
      rankFrame = 5 + (tileCode & 0xF);
      buttonIcon.frame = 1;
    }
    else
    {
      if((tileCode & 0x20) == 0)
        suitFrame = 4;
      else
        suitFrame = 2;
      rankFrame = 5 + (tileCode & 0xF);
      buttonIcon.frame = 0;
    }
    // Rank frames come out as 3 + rank, with 4 moved to 17. Rank 1 gives 5 + 1 - 2 = 4, which
    // becomes 17, while rank 5 gives frame 8.
    rankFrame -= 2;
    if(rankFrame == 4)
      rankFrame += 13;
    buttonIcon.draw(screenGraphics, rankFrame, x + 3, y + 14, 0, 0, 0);
    // The suit frame is pushed 5 pixels further right when the rank frame is 13, which is rank 10.
    buttonIcon.draw(screenGraphics, suitFrame, x + 17 + (rankFrame == 13 ? 5 : 0), y + 14, 0, 0, 0);
  }

  /**
   * Uses repeated multiplication, so an exponent of 0 or less returns 1, and large results wrap
   * around silently as Java int arithmetic does.
   */
  public static final int power(int base, int exponent)
  {
    int result = 1;
    for(int count = 0; count < exponent; count++)
      result *= base;

    return result;
  }

  /**
   * Right-side frames are right-aligned to x 172 by subtracting their measured width, and left
   * ones start at x 4; both sit at y 207.
   */
  public static final void drawSideButton(int frame, boolean leftSide)
  {
    boolean rightSide = !leftSide;
    int x;
    if(rightSide)
      x = 172 - arrowSprite.measure(frame);
    else
      x = 4;
    final int flip = 0;
    arrowSprite.draw(screenGraphics, frame, x, 207, flip, 0, 0);
  }

  /**
   * Anchor 8 is Graphics.RIGHT, 4 is LEFT and 0x20 is BOTTOM, so the text ends at x 172 or starts
   * at x 4, with its bottom at y 207.
   */
  public static final void drawTextButton(Pile font, String s, boolean leftSide)
  {
    int x, anchor;
    boolean rightSide = !leftSide;
    if(rightSide)
    {
      x = 172;
      anchor = 8;
    }
    else
    {
      x = 4;
      anchor = 4;
    }
    int extraAnchor = 0;
    font.drawText(screenGraphics, s, x, 207, anchor | extraAnchor | 0x20);
  }

  /**
   * Sizes a rounded bubble from Pile.width and Pile.height after setText, adding a 14-pixel
   * margin. It is placed from textValue horizontally and trackX vertically: arg7 bit 8 ends the
   * bubble at textValue, bit 2 centres it there, and otherwise it starts there. Bits 32 and 1 do
   * the same vertically. For example, a width of 40 with bit 2 and textValue 88 gives bubbleX 68.
   */
  public static final void drawBubbleText(Graphics graphics, Pile font, int selected, String labelIndex, int textValue, int trackX, int trackY, boolean arg6, int arg7)
  {
    font.setText(labelIndex);
    font.frame = selected;
    int bubbleWidth = Pile.width + 14;
    int bubbleHeight = Pile.height + 14;
    int bubbleX;
    if((arg7 & 8) != 0)
      bubbleX = textValue - bubbleWidth;
    else if((arg7 & 2) != 0)
      bubbleX = textValue - (bubbleWidth >> 1);
    else
      bubbleX = textValue;
    int bubbleY;
    if((arg7 & 32) != 0)
      bubbleY = trackX - bubbleHeight;
    else if((arg7 & 1) != 0)
      bubbleY = trackX - (bubbleHeight >> 1);
    else
      bubbleY = trackX;
    int pointerX;
    int pointerY;
    // With arg6 set, pointer frame 1 hangs from the bubble's bottom edge, trackY pixels in from
    // its right side. Otherwise frame 0 sits at the bubble's left edge, trackY below trackX.
    if(arg6)
    {
      pointerX = bubbleX + bubbleWidth - trackY;
      pointerY = bubbleY + bubbleHeight - 1;
    }
    else
    {
      pointerX = bubbleX;
      pointerY = trackX + trackY;
    }

    // A black fill one pixel larger on each side than the light fill forms the outline.
    graphics.setColor(0);
    graphics.fillRoundRect(bubbleX, bubbleY, bubbleWidth, bubbleHeight, 21, 21);
    graphics.setColor(16777189);
    graphics.fillRoundRect(bubbleX + 1, bubbleY + 1, bubbleWidth - 2, bubbleHeight - 2, 21, 21);
    int v4 = 3;
    font.renderText(graphics, labelIndex, bubbleX + (bubbleWidth >> 1), bubbleY + (bubbleHeight >> 1), v4);
    if(arg6)
    {
      cursorSprite.draw(graphics, 1, pointerX, pointerY, 0, 0, 0);
      return;
    }
    cursorSprite.draw(graphics, 0, pointerX, pointerY, 0, 0, 0);
  }

  /**
   * Moves fadeStep between 0 and 3, reversing fadeDirection at each end. The call that overshoots
   * only clamps and reverses, so at 3 going up the next call gives 4, clamps it back to 3 and
   * turns downward, holding each end for two calls.
   */
  public static final void updateFade()
  {
    if(fadeDirection == 1)
    {
      fadeStep++;
      if(fadeStep > 3)
      {
        fadeStep = 3;
        fadeDirection = 0;
        return;
      }
    }
    else
    {
      fadeStep--;
      if(fadeStep < 0)
      {
        fadeStep = 0;
        fadeDirection = 1;
      }
    }
  }

  /**
   * Loads the tile image on first use and keeps it in cardSheet. If loading throws, it requests a
   * collection and draws nothing, so a later call tries the load again.
   */
  public static final void drawTiledBackground(Graphics graphics, int x, int y, int width, int height, int mode)
  {
    if(cardSheet == null)
    {
      try
      {
        cardSheet = Image.createImage("/k.png");
      }
      catch(Exception e)
      {
        System.gc();
        return;
      }
    }
    // Tiles are laid in 102 by 22 steps inside this clip, which cuts partial tiles at the edges;
    // the clip is then reset to the full screen.
    graphics.setClip(x, y, width, height);
    for(int tileX = x; tileX < x + width; tileX += 102)
      for(int tileY = y; tileY < y + height; tileY += 22)
        graphics.drawImage(cardSheet, tileX, tileY, 20);
    graphics.setClip(0, 0, 176, 208);
  }

  // The table holds 0..180 degrees; the rest is mirrored.
  public static final int sinDegrees(int degrees)
  {
    int angle;
    // Java's % keeps the sign, so -30 % 360 is -30, which is shifted to 330 before the table
    // lookup.
    if((angle = degrees % 360) < 0)
      angle += 360;
    if(angle <= 180)
      return sineTable[angle];
    return sineTable[360 - angle];
  }

  public static final int cosDegrees(int degrees)
  {
    // Uses cos(d) = sin(90 - d); a negative 90 - d is normalised by sinDegrees.
    return sinDegrees(90 - degrees);
  }

  /**
   * Routes a select action by cursor area and gameMode: cursor 72 in phase 1, cursor 72 in phase
   * 0, and any other cursor except -1. Each branch first clears a negative balanceAdjust when
   * optionFlags bit 4 is set.
   */
  public static final void handleInput()
  {
    if(cursor == 72 && phase == 1)
    {
      if((optionFlags & 4) != 0 && balanceAdjust < 0)
        balanceAdjust = 0;

      // The stock action runs outside mode 13. It also runs in mode 13 when blankMark is 0 and
      // either currentLevel is 0 or the card below it does not have rank 13. In other cases a tap
      // is made only when currentLevel is at least 1.
      if(gameMode != 13 || gameMode == 13 && blankMark == 0 && (currentLevel == 0 || (cells[currentLevel - 1][1] & 15) != 13))
      {
        drawStock();
        return;
      }

      if(currentLevel >= 1)
      {
        tapCard(cursor);
        return;
      }
    }
    else if(cursor == 72 && phase == 0)
    {
      if((optionFlags & 4) != 0 && balanceAdjust < 0)
        balanceAdjust = 0;

      // Mode 11 takes no action here for cursor 72 in phase 0.
      if(gameMode != 11)
      {
        if(gameMode != 13)
        {
          // recordPending is set whenever a selection is confirmed while dirtyFlag is positive.
          if(dirtyFlag > 0)
            recordPending = true;
          confirmSelection();
          return;
        }
        tapCard(cursor);
        return;
      }
    }
    else if(cursor != -1)
    {
      if((optionFlags & 4) != 0 && balanceAdjust < 0)
        balanceAdjust = 0;

      // In mode 12 with dirtyFlag 0, pressing on an empty slot from 74 to 77 switches the button
      // mode instead of selecting.
      if(gameMode == 12 && dirtyFlag == 0 && cursor >= 74 && cursor <= 77 && (freeCells[cursor - 74][0] & 1) == 0)
      {
        setButtonMode((byte)1);
        return;
      }

      if(gameMode != 13 && gameMode != 11 || gameMode == 11 && canChainToCard())
      {
        // This branch applies when the column's top entry has flag bit 1 but not bit 2, and
        // dirtyFlag is set on a cursor other than lastKey. Cursor then takes the old dropStep and
        // dropStep takes anchorCell, before the target is updated and the button mode changes.
        if(cursor < columnCount && columnSizes[cursor] > 0 && (tableau[cursor][columnSizes[cursor] - 1][0] & 2) == 0 && (tableau[cursor][columnSizes[cursor] - 1][0] & 1) != 0
                && dirtyFlag != 0 && lastKey != cursor)
        {
          byte previousDrop = dropStep;
          dropStep = anchorCell;
          cursor = previousDrop;
          interrupted = true;
          updateTarget((int)anchorCell);
          setButtonMode((byte)1);
          return;
        }

        // The same top-entry state with dirtyFlag 0 triggers state change 53 and marks the game as
        // needing a save.
        if(cursor < columnCount && columnSizes[cursor] > 0 && (tableau[cursor][columnSizes[cursor] - 1][0] & 2) == 0 && (tableau[cursor][columnSizes[cursor] - 1][0] & 1) != 0
                && dirtyFlag == 0)
        {
          applyStateChange((byte)53);
          needsSave = true;
          return;
        }

        if(dirtyFlag > 0)
          recordPending = true;

        // Recording lastKey makes a second press on the same cursor skip the swap branch above.
        lastKey = cursor;
        confirmSelection();
        return;
      }

      if(gameMode == 13)
      {
        tapCard(cursor);
        return;
      }

      if(gameMode == 11)
        setButtonMode((byte)1);
    }
  }

  /**
   * drawRect with the same width and height reaches one pixel further right and down than
   * fillRect, so the border surrounds the fill on those sides.
   */
  public static final void drawPanel(int x, int y, int width, int height)
  {
    screenGraphics.setColor(110, 74, 156);
    screenGraphics.fillRect(x, y, width, height);
    screenGraphics.setColor(156, 189, 231);
    screenGraphics.drawRect(x, y, width, height);
  }

  /**
   * Searches outward only when the column is empty and dirtyFlag is 0, checking the left side
   * before the right at each distance. With column 3 empty and columns 2 and 4 filled it returns
   * 2; if every column is empty it returns the input.
   */
  public static final byte findNearestCell(byte column)
  {
    if(columnSizes[column] == 0 && dirtyFlag == 0)
    {
      for(int distance = 1; distance < columnCount; distance++)
      {
        if(column - distance >= 0 && columnSizes[column - distance] != 0)
          return (byte)(column - distance);
        if(column + distance < columnCount && columnSizes[column + distance] != 0)
          return (byte)(column + distance);
      }

      return column;
    }
    return column;
  }

  /**
   * Tests conditions in priority order and stores the first matching hint index in blinkTimer,
   * leaving -1 when none applies. compactMode suppresses hints entirely.
   */
  public static final void updateHintState()
  {
    if(compactMode)
    {
      blinkTimer = -1;
      return;
    }
    if(gameMode != 13 && gameMode != 11)
    {
      if(stage == 3)
      {
        blinkTimer = 0;
        return;
      }
      if(dirtyFlag < 1 && findAutoMove(false))
      {
        blinkTimer = 1;
        return;
      }
      if(dropStep < columnCount && columnSizes[dropStep] > 1 && dirtyFlag == 0)
      {
        int top = columnSizes[dropStep] - 1;
        int below = columnSizes[dropStep] - 2;
        if((tableau[dropStep][top][0] & 2) != 0)
        {
          // Index 2 applies when the top card is one rank below the card under it and differs in
          // bit 0x10, such as a rank 6 on a rank 7 with the other bit value.
          if((tableau[dropStep][top][1] & 0xf) == (tableau[dropStep][below][1] & 0xf) - 1
                  && (tableau[dropStep][top][1] & 0x10) != (tableau[dropStep][below][1] & 0x10))
          {
            blinkTimer = 2;
            return;
          }
        }
        else if(dirtyFlag < 1)
        {
          blinkTimer = 6;
          return;
        }
      }
      if(dropStep < columnCount && gameMode != 13 && gameMode != 11 && cursor >= 0 && cursor < columnCount && cursor == anchorCell && columnSizes[dropStep] > 0 && dirtyFlag > 0)
      {
        int top = columnSizes[dropStep] - 1;
        // Indexes 3 and 7 apply the same one-rank-lower, different-bit test to heldCard[0] against
        // dropStep's top card. Index 3 is used when cursor equals anchorCell and index 7 when it
        // differs.
        if((heldCard[0] & 0xf) == (tableau[dropStep][top][1] & 0xf) - 1 && (heldCard[0] & 0x10) != (tableau[dropStep][top][1] & 0x10))
        {
          blinkTimer = 3;
          return;
        }
      }
      // A positive blockedCells entry for the target column gives index 4.
      if(dropStep < columnCount && dirtyFlag < 1 && blockedCells[dropStep] > 0)
      {
        blinkTimer = 4;
        return;
      }
      if((dropStep < columnCount || dropStep == 72 && phase == 0) && dirtyFlag < 1)
      {
        blinkTimer = 5;
        return;
      }
      if(dropStep == 72 && phase != 0)
      {
        blinkTimer = 6;
        return;
      }
      if(dropStep < columnCount && gameMode != 13 && gameMode != 11 && cursor >= 0 && cursor < columnCount && cursor != anchorCell && columnSizes[dropStep] > 0 && dirtyFlag > 0)
      {
        int top = columnSizes[dropStep] - 1;
        if((heldCard[0] & 0xf) == (tableau[dropStep][top][1] & 0xf) - 1 && (heldCard[0] & 0x10) != (tableau[dropStep][top][1] & 0x10))
        {
          blinkTimer = 7;
          return;
        }
      }
    }
    else if(gameMode == 13)
    {
      if(dropStep == 72 && phase != 0)
      {
        blinkTimer = 6;
        return;
      }
      if((dropStep < columnCount && columnSizes[dropStep] > 0 || dropStep == 72 && phase == 0) && blankMark != 0)
      {
        // Mode 13 takes the first chosen card's rank from a column top or from cells[currentLevel]
        // and adds it to the target's rank; 6 and 7 make 13 and give index 5.
        byte chosen = chosenOptions[0];
        int chosenRank;
        if(chosen < columnCount)
        {
          int top = columnSizes[chosen] - 1;
          chosenRank = tableau[chosen][top][1] & 0xf;
        }
        else
        {
          chosenRank = cells[currentLevel][1] & 0xf;
        }
        int targetRank;
        if(dropStep < columnCount)
        {
          int top = columnSizes[dropStep] - 1;
          targetRank = tableau[dropStep][top][1] & 0xf;
        }
        else
        {
          targetRank = cells[currentLevel][1] & 0xf;
        }
        // two cards whose ranks add up to 13
        if(targetRank + chosenRank == 13)
        {
          blinkTimer = 5;
          return;
        }
      }
      if((dropStep < columnCount || dropStep == 73) && blankMark != 0)
      {
        blinkTimer = 9;
        return;
      }
    }
    else if(gameMode == 11)
    {
      if(dropStep == 72 && phase != 0)
      {
        blinkTimer = 6;
        return;
      }
      if(dropStep < columnCount)
      {
        int top = columnSizes[dropStep] - 1;
        // Mode 11 gives index 8 when cells[currentLevel] is one rank above or below the target
        // column's top, such as a 4 against a 5 or a 3. An empty column has top -1 and is skipped.
        if(currentLevel > 0 && top >= 0 && ((cells[currentLevel][1] & 0xf) == (tableau[dropStep][top][1] & 0xf) - 1
                || (cells[currentLevel][1] & 0xf) == (tableau[dropStep][top][1] & 0xf) + 1))
        {
          blinkTimer = 8;
          return;
        }
      }
    }
    blinkTimer = -1;
  }

  // Each hint is shown for at most five cycles.
  public static final void drawHint(Graphics graphics)
  {
    if(blinkTimer == -1)
      return;
    if(cellGrid == null)
      cellGrid = new int[10];
    // A counter advances only on calls where blinkPhase is 16, so the limit counts those passes
    // rather than frames. Nothing in this method resets the counters, so an index stays hidden
    // once it passes 5.
    if(blinkPhase == 16)
      cellGrid[blinkTimer]++;
    if(cellGrid[blinkTimer] > 5)
      return;
    graphics.setClip(0, 0, 176, 208);
    graphics.setColor(16777199);
    graphics.fillRect(55, 177, 120, 20);
    graphics.setColor(0);
    graphics.drawRect(55, 177, 119, 19);
    // Hint index i shows labels[131 + i] in upper case, drawn at point (115, 187) inside the box.
    smallFont.renderText(graphics, labels[131 + blinkTimer].toUpperCase(), 115, 187, 3);
  }

  /**
   * On every 30th frameTick in scene 2 with dirtyFlag 0, it checks whether balance differs from
   * the value last recorded in fadeTimer. If so it records balance there and calls saveState with
   * 5 when optionFlags bit 8 is set, or 9 otherwise. Recording first stops repeat saves until
   * balance changes again.
   */
  public static final void handleAutoRepeat()
  {
    if(currentScene == 2 && dirtyFlag == 0 && fadeTimer != balance && frameTick % 30 == 0)
    {
      fadeTimer = balance;
      if((optionFlags & 8) != 0)
      {
        saveState((byte)5);
        return;
      }
      saveState((byte)9);
    }
  }

  /**
   * Fills pixelBuffer with 320 values, two per cell of an 8 by 20 grid. Each value is the squared
   * distance from column 10, plus 20 per row, plus a random 0 to 49; row 2, column 13 gives 9 + 40
   * + r.
   */
  public final void initStars()
  {
    int n = 0;
    random = new Random(System.currentTimeMillis());
    for(int row = 0; row < 8; row++)
      for(int column = 0; column < 20; column++)
      {
        int distance = column - 10;
        if(distance < 0)
          distance = -distance;

        int offset = distance * distance + row * 20;
        pixelBuffer[n++] = offset + Math.abs(random.nextInt() % 50);
        pixelBuffer[n++] = offset + Math.abs(random.nextInt() % 50);
      }
    random = null;
  }

  /**
   * Reads the buffer in the order initStars wrote it, with one palette colour per band, drawing 20
   * lines from y 96 to 115. Each colorOffset step widens both ends by 10 pixels: a start inset of
   * 30 with offset 1 gives startX 20. A line is skipped when its ends cross.
   */
  public final void drawStars(int starDensity, int colorOffset, Graphics graphics)
  {
    int index = 0;
    for(int band = 0; band < starDensity; ++band)
    {
      graphics.setColor(paletteColors[band]);

      for(int height = 0; height < 20; ++height)
      {
        int startX = pixelBuffer[index++] - colorOffset * 10;
        int endX = 176 - pixelBuffer[index++] + colorOffset * 10;
        if(startX < endX)
          graphics.drawLine(startX, 96 + height, endX, 96 + height);
      }
    }
  }

  /**
   * Runs a sequence keyed on colCursor. Value 10 clears the screen and builds the buffer. Values
   * 11 to 14 draw 2, 4, 6 and 8 bands with offsets 7, 5, 3 and 1, values 15 to 18 draw 2 to 8
   * bands with equal offsets, and 19 centres the logo. Values 11 to 19 first black out the strip
   * from y 84 to 123, and paletteColors needs at least eight entries.
   */
  public final void drawTransition(Graphics graphics)
  {
    if(colCursor == 10)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 208);
    }

    if(colCursor == 10)
      this.initStars();

    if(colCursor >= 11 && colCursor <= 19)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 84, 176, 40);
    }

    if(colCursor >= 11 && colCursor <= 14)
    {
      int bands = (colCursor - 10) * 2;
      this.drawStars(bands, 9 - bands, graphics);
    }

    if(colCursor >= 15 && colCursor <= 18)
    {
      int bands = (colCursor - 14) * 2;
      this.drawStars(bands, bands, graphics);
    }

    if(colCursor == 19)
      graphics.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, 86, 0);
  }

  /**
   * Fills a 118 by 14 bar centred on x, with w as the row spacing: bar 2 with w 16 starts 32
   * pixels below y.
   */
  public static final void drawHighlightBar(Graphics g, int x, int y, int w, int barIndex)
  {
    g.setColor(9, 9, 51);
    g.fillRect(x - 59, y + barIndex * w, 118, 14);
  }
}
