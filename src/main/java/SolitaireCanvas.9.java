/*
 * Keeps the game's whole state in static fields and moves it between those fields and a record
 * store. It also draws the selection marker with a label for the selected card, keeps a seconds
 * clock, and plays sound resources. saveState and loadState share one byte layout per record:
 * record 1 holds options, 2 and 3 hold board snapshots in the same format, and 4 holds statistics.
 * A bit mask chooses which records are touched, and every multi-byte integer is stored low byte
 * first. The store handle, the four byte buffers and the pile arrays must already exist before
 * either method is called. getSelectedCard reads the piles at the cursor's pile index,
 * drawSelection uses its result to pick sprite frames, and playSound and stopSound share the clip
 * cache and currentSound.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Every member shown is static, so all callers share one copy of the state and the canvas instance
 * itself holds none of it.
 */
public final class SolitaireCanvas extends GameCanvas implements Runnable {

    /**
     * Saved inverted: a stored 1 means the entry is false, and loadState turns it back by testing
     * for 0.
     */
    public static boolean[] slotUnlocked = new boolean[4];
    public static int tickCounter = 0;
    // Bits of the part mask taken by saveState and loadState
    static final int RECORD_OPTIONS = 1;
    static final int RECORD_STATS = 2;
    static final int RECORD_GAME = 4;
    static final int RECORD_LEVEL = 8;
    /**
     * Bit of optionFlags that loadState keeps at its in-memory value instead of taking the stored
     * one.
     */
    static final int OPT_ALWAYS_DEAL_3 = 0x10;
    /**
     * Value of cardIndex2 that getSelectedCard treats as the stock/waste position; indices below
     * columnCount are tableau columns.
     */
    static final int STOCK = 72;
    /**
     * Lowest cardIndex2 that getSelectedCard reads as a foundation, up to but not including STOCK;
     * bits 0x30 of the index pick one of the four foundations.
     */
    static final int FOUNDATION = 8;
    /**
     * First of four cardIndex2 values (CELL to CELL + 3) that address reserveCards.
     */
    static final int CELL = 74;
    /**
     * Matches the length of audioClips and resourceStreams; playSound ignores ids at or above it.
     */
    static final int MAX_RESOURCE_COUNT = 0x13;
    /**
     * Five totals saved to record 4 as four bytes each, ahead of deathCount and bonusScores.
     */
    public static int[] scores = {0, 0, 0, 0, 0};
    public static int[] bonusScores;
    public static int[] deathCount;
    public static boolean[] keysHeld;
    public static boolean[] bonusUnlocked;
    public static byte groupIndex;
    public static byte gameMode;
    public static byte difficulty2;
    public static byte dealCount;
    public static byte bestSlot = 0;
    public static boolean hintsDisabled;
    public static boolean isBusy;
    public static int lives;
    public static boolean canMove;
    public static SpriteSheet backSprites;
    public static SpriteSheet bgScreen;
    public static byte optionFlags;
    public static byte screenState;
    public static Graphics canvasGraphics;
    /**
     * Clip cache indexed by sound id; a non-null entry is replayed rather than rebuilt by
     * playSound.
     */
    private static AudioClip[] audioClips = new AudioClip[19];
    static InputStream[] resourceStreams = new InputStream[19];
    public static byte difficulty;
    public static byte[][] cursorOrder;
    public static byte cameraX;
    public static byte cameraY;
    public static byte[] foundationCounts;
    public static byte[] cardCounts;
    public static byte[][] reserveCards;
    public static byte[][] wastePile;
    /**
     * Indexed [column][position][field]; field 1 holds the card byte and field 0 a flag byte whose
     * bit 2 getSelectedCard requires on the top card.
     */
    public static byte[][][] tableau;
    public static byte columnCount;
    /**
     * Foundation piles, indexed [foundation][position][field] with the same field order as
     * tableau; foundationCounts gives each pile's height.
     */
    public static byte[][][] bulletData;
    public static byte[] bulletTimers;
    public static byte[] heldCards;
    public static byte emptySlots;
    public static byte heldCount;
    public static byte[] dropTarget;
    public static byte wasteIndex;
    public static byte wasteCount;
    public static byte buttonIndex;
    public static byte selectionIndex;
    public static int[] inventoryMap;
    public static int idleTicks;
    public static byte charState;
    public static byte ammo;
    public static byte modeFlag;
    public static byte cardIndex2;
    public static byte targetPile;
    public static int cursorX;
    public static int cursorY2;
    public static int offsetValue;
    public static byte anchorPos;
    public static byte altPileFlag;
    /**
     * Saved to record 1; when it is below 10 and betPlaced is false, 100 is written instead,
     * though the in-memory value stays as it is.
     */
    public static int score2 = 100;
    public static int gameScore;
    /**
     * Seconds counter driven by updateClock; a negative value stops it from advancing.
     */
    public static int cursorY;
    public static byte bonusUses;
    public static int frameCount = 0;
    public static boolean betPlaced;
    public static boolean autoPlayDone;
    public static int cooldown;
    public static long currentTime;
    public static long lastTime;
    public static RecordStore saveStore = null;
    public static byte[] saveData;
    public static byte[] buffer;
    public static byte[] gameBuffer;
    public static byte[] levelBuffer;
    static short[] shortTable = null;

    /**
     * Writes the parts selected by the mask to the record store, then reopens the store.
     */
    public static final void saveState(byte whichParts) {
        // Reused as a scratch value for the little-endian writes below; it starts as score2 for
        // the options record.
        long whichParts_ = score2;
        // With this flag set nothing is written and the store is not reopened.
        if (hintsDisabled) {
            return;
        }
        int i2 = 0;
        if ((whichParts & RECORD_OPTIONS) != 0) {
            // Example: score2 = 7 with no bet placed stores 100; score2 = 7 after a bet stores 7.
            if (score2 < 10 && !betPlaced) {
                whichParts_ = 100;
            }
            saveData[i2++] = optionFlags;
            // Low byte first: 300 (0x12C) is written as 44, 1, 0, 0.
            for (int i = 0; i < 4; i++) {
                saveData[i2++] = (byte) (whichParts_ & 0xff);
                whichParts_ = whichParts_ >> 8;
            }
            saveData[i2++] = dealCount;
            saveData[i2++] = betPlaced == true ? (byte) 1 : (byte) 0;
            saveData[i2++] = autoPlayDone == true ? (byte) 1 : (byte) 0;
            for (int i = 0; i < 4; i++) {
                saveData[i2++] = bonusUnlocked[i] == true ? (byte) 1 : (byte) 0;
            }
            saveData[i2++] = bestSlot;
            for (int i = 0; i < 4; i++) {
                saveData[i2++] = keysHeld[i] == true ? (byte) 1 : (byte) 0;
            }
            for (int i = 0; i < 4; i++) {
                saveData[i2++] = slotUnlocked[i] == false ? (byte) 1 : (byte) 0;
            }
            try {
                // Writes the whole buffer, so any bytes past the last field keep whatever the
                // buffer held before; a failed write is silently ignored.
                saveStore.setRecord(1, saveData, 0, saveData.length);
            } catch (Exception ex) {
            }
        }
        if ((whichParts & RECORD_GAME) != 0) {
            // Snapshot layout: four header bytes, each column's count followed by
            // card-byte/flag-byte pairs, then the foundations in the same form, the waste header
            // and pairs, four reserve pairs, timers, cursor, camera and score fields, and finally
            // the held cards.
            gameBuffer[i2++] = groupIndex;
            gameBuffer[i2++] = gameMode;
            gameBuffer[i2++] = difficulty2;
            gameBuffer[i2++] = bonusUses;
            // Only columnCount columns are written, so loadState must derive the same count from
            // gameMode to read them back.
            int j = (int) columnCount;
            for (int i = 0; i < j; i++) {
                gameBuffer[i2++] = cardCounts[i];
                for (int k = 0; k < cardCounts[i]; k++) {
                    // Field 1 is written before field 0 for every pile entry, and loadState reads
                    // them in that order.
                    gameBuffer[i2++] = tableau[i][k][1];
                    gameBuffer[i2++] = tableau[i][k][0];
                }
            }
            for (int i = 0; i < 4; i++) {
                gameBuffer[i2++] = foundationCounts[i];
                for (int k = 0; k < foundationCounts[i]; k++) {
                    gameBuffer[i2++] = bulletData[i][k][1];
                    gameBuffer[i2++] = bulletData[i][k][0];
                }
            }
            gameBuffer[i2++] = wasteIndex;
            gameBuffer[i2++] = wasteCount;
            gameBuffer[i2++] = altPileFlag;
            for (int i = 0; i < wasteCount; i++) {
                gameBuffer[i2++] = wastePile[i][1];
                gameBuffer[i2++] = wastePile[i][0];
            }
            for (int i = 0; i < 4; i++) {
                gameBuffer[i2++] = reserveCards[i][1];
                gameBuffer[i2++] = reserveCards[i][0];
            }
            gameBuffer[i2++] = buttonIndex;
            // buttonIndex serves as the count of timer bytes that follow, so it must not exceed
            // the length of bulletTimers.
            for (int i = 0; i < buttonIndex; i++) {
                gameBuffer[i2++] = bulletTimers[i];
            }
            for (int i = 0; i < 1; i++) {
                for (int k = 0; k < 3; k++) {
                    gameBuffer[i2++] = cursorOrder[i][k];
                }
            }
            gameBuffer[i2++] = cameraY;
            gameBuffer[i2++] = cameraX;
            gameBuffer[i2++] = difficulty;
            // gameScore is written as four bytes, low byte first, in the same way as score2.
            whichParts_ = gameScore;
            for (int i = 0; i < 4; i++) {
                gameBuffer[i2++] = (byte) (whichParts_ & 0xff);
                whichParts_ = whichParts_ >> 8;
            }
            gameBuffer[i2++] = canMove == true ? (byte) 1 : (byte) 0;
            int j2 = cursorX;
            for (int i = 0; i < 4; i++) {
                gameBuffer[i2++] = (byte) (j2 & 0xff);
                j2 = j2 >> 8;
            }
            // Only the low eight bits are kept, so a value such as 200 reads back as -56.
            gameBuffer[i2++] = (byte) cursorY2;
            gameBuffer[i2++] = (byte) cooldown;
            gameBuffer[i2++] = emptySlots;
            gameBuffer[i2++] = heldCount;
            for (int i = 0; i < 2; i++) {
                gameBuffer[i2++] = dropTarget[i];
            }
            gameBuffer[i2++] = cardIndex2;
            gameBuffer[i2++] = targetPile;
            gameBuffer[i2++] = anchorPos;
            gameBuffer[i2++] = ammo;
            // ammo is written as the count of heldCards entries, and loadState also copies it into
            // frameCount.
            for (int i = 0; i < ammo; i++) {
                gameBuffer[i2++] = heldCards[i];
            }
            try {
                saveStore.setRecord(2, gameBuffer, 0, gameBuffer.length);
            } catch (Exception ex) {
            }
        }
        if ((whichParts & RECORD_LEVEL) != 0) {
            // Uses the same layout as the game snapshot but is written to record 3 from
            // levelBuffer.
            levelBuffer[i2++] = groupIndex;
            levelBuffer[i2++] = gameMode;
            levelBuffer[i2++] = difficulty2;
            levelBuffer[i2++] = bonusUses;
            int j = (int) columnCount;
            for (int i = 0; i < j; i++) {
                levelBuffer[i2++] = cardCounts[i];
                for (int k = 0; k < cardCounts[i]; k++) {
                    levelBuffer[i2++] = tableau[i][k][1];
                    levelBuffer[i2++] = tableau[i][k][0];
                }
            }
            for (int i = 0; i < 4; i++) {
                levelBuffer[i2++] = foundationCounts[i];
                for (int k = 0; k < foundationCounts[i]; k++) {
                    levelBuffer[i2++] = bulletData[i][k][1];
                    levelBuffer[i2++] = bulletData[i][k][0];
                }
            }
            levelBuffer[i2++] = wasteIndex;
            levelBuffer[i2++] = wasteCount;
            levelBuffer[i2++] = altPileFlag;
            for (int i = 0; i < wasteCount; i++) {
                levelBuffer[i2++] = wastePile[i][1];
                levelBuffer[i2++] = wastePile[i][0];
            }
            for (int i = 0; i < 4; i++) {
                levelBuffer[i2++] = reserveCards[i][1];
                levelBuffer[i2++] = reserveCards[i][0];
            }
            levelBuffer[i2++] = buttonIndex;
            for (int i = 0; i < buttonIndex; i++) {
                levelBuffer[i2++] = bulletTimers[i];
            }
            for (int i = 0; i < 1; i++) {
                for (int k = 0; k < 3; k++) {
                    levelBuffer[i2++] = cursorOrder[i][k];
                }
            }
            levelBuffer[i2++] = cameraY;
            levelBuffer[i2++] = cameraX;
            levelBuffer[i2++] = difficulty;
            whichParts_ = gameScore;
            for (int i = 0; i < 4; i++) {
                levelBuffer[i2++] = (byte) (whichParts_ & 0xff);
                whichParts_ = whichParts_ >> 8;
            }
            levelBuffer[i2++] = canMove == true ? (byte) 1 : (byte) 0;
            int j2 = cursorX;
            for (int i = 0; i < 4; i++) {
                levelBuffer[i2++] = (byte) (j2 & 0xff);
                j2 = j2 >> 8;
            }
            levelBuffer[i2++] = (byte) cursorY2;
            levelBuffer[i2++] = (byte) cooldown;
            levelBuffer[i2++] = emptySlots;
            levelBuffer[i2++] = heldCount;
            for (int i = 0; i < 2; i++) {
                levelBuffer[i2++] = dropTarget[i];
            }
            levelBuffer[i2++] = cardIndex2;
            levelBuffer[i2++] = targetPile;
            levelBuffer[i2++] = anchorPos;
            levelBuffer[i2++] = ammo;
            for (int i = 0; i < ammo; i++) {
                levelBuffer[i2++] = heldCards[i];
            }
            try {
                saveStore.setRecord(3, levelBuffer, 0, levelBuffer.length);
            } catch (Exception ex) {
            }
        }
        if ((whichParts & RECORD_STATS) != 0) {
            // Uses its own offset starting at 0, so the statistics layout does not depend on which
            // other parts are selected.
            int i3 = 0;
            // Writes all scores, then all deathCount entries, then all bonusScores, each as four
            // bytes low first; buffer must be at least four bytes per entry in total.
            for (int j = 0; j < scores.length; j++) {
                int k = scores[j];
                for (int m = 0; m < 4; m++) {
                    buffer[i3++] = (byte) (k & 0xff);
                    k = k >> 8;
                }
            }
            for (int j = 0; j < deathCount.length; j++) {
                int k = deathCount[j];
                for (int m = 0; m < 4; m++) {
                    buffer[i3++] = (byte) (k & 0xff);
                    k = k >> 8;
                }
            }
            for (int j = 0; j < bonusScores.length; j++) {
                int k = bonusScores[j];
                for (int m = 0; m < 4; m++) {
                    buffer[i3++] = (byte) (k & 0xff);
                    k = k >> 8;
                }
            }
            try {
                saveStore.setRecord(4, buffer, 0, buffer.length);
            } catch (Exception ex) {
            }
        }
        try {
            // Leaves saveStore as a freshly opened handle on the same store, creating it if
            // absent; if either step fails the exception is dropped and saveStore may be left
            // closed.
            saveStore.closeRecordStore();
            saveStore = RecordStore.openRecordStore("PlatinumSolitaire.sav", true);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads the parts selected by the mask back from the record store.
     */
    public static final void loadState(byte whichParts) {
        int i = 0;
        int j = 0;
        int k = 0;
        if ((whichParts & RECORD_OPTIONS) != 0) {
            try {
                // If the read fails, the previous contents of saveData are parsed instead.
                saveData = saveStore.getRecord(1);
            } catch (Exception ex) {
            }
            int alwaysDeal3 = 0;
            // Captures the bit before optionFlags is overwritten so the block below can restore
            // it.
            if ((optionFlags & OPT_ALWAYS_DEAL_3) != 0) {
                alwaysDeal3 = 1;
            }
            optionFlags = saveData[i++];
            // The current state of this option bit wins over the stored one
            if ((optionFlags & OPT_ALWAYS_DEAL_3) != 0 && alwaysDeal3 == 0) {
                optionFlags = (byte) (optionFlags & ~OPT_ALWAYS_DEAL_3);
            }
            if ((optionFlags & OPT_ALWAYS_DEAL_3) == 0 && alwaysDeal3 != 0) {
                optionFlags = (byte) (optionFlags | OPT_ALWAYS_DEAL_3);
            }
            score2 = 0;
            for (j = 0; j < 4; j++) {
                // Masking with 0xff stops sign extension: a stored byte -1 contributes 255, not
                // -1.
                k = saveData[i++] & 0xff;
                // Reassembles low byte first, so bytes 44, 1, 0, 0 give 300.
                score2 |= k << (8 * j);
            }
            dealCount = saveData[i++];
            betPlaced = saveData[i++] == 1;
            autoPlayDone = saveData[i++] == 1;
            for (j = 0; j < 4; j++) {
                bonusUnlocked[j] = saveData[i++] == 1;
            }
            bestSlot = saveData[i++];
            for (j = 0; j < 4; j++) {
                keysHeld[j] = saveData[i++] == 1;
            }
            for (j = 0; j < 4; j++) {
                // Inverse of the save step: a stored 0 becomes true.
                slotUnlocked[j] = saveData[i++] == 0;
            }
        }
        if ((whichParts & RECORD_GAME) != 0) {
            try {
                gameBuffer = saveStore.getRecord(2);
            } catch (Exception ex) {
            }
            groupIndex = gameBuffer[i++];
            gameMode = gameBuffer[i++];
            difficulty2 = gameBuffer[i++];
            bonusUses = gameBuffer[i++];
            // The column count is not stored; it is rebuilt from gameMode, with mode 11 giving 8
            // columns and any other mode giving 7.
            columnCount = (byte) (gameMode == 11 ? 8 : 7);
            for (j = 0; j < columnCount; j++) {
                cardCounts[j] = gameBuffer[i++];
                for (k = 0; k < cardCounts[j]; k++) {
                    tableau[j][k][1] = gameBuffer[i++];
                    tableau[j][k][0] = gameBuffer[i++];
                }
                // For an empty column k is still 0, so this clears the flag byte of the first
                // slot.
                if (cardCounts[j] == 0) {
                    tableau[j][k][0] = 0;
                }
            }
            for (j = 0; j < 4; j++) {
                foundationCounts[j] = gameBuffer[i++];
                for (k = 0; k < foundationCounts[j]; k++) {
                    bulletData[j][k][1] = gameBuffer[i++];
                    bulletData[j][k][0] = gameBuffer[i++];
                }
                // Clears the flag byte of slot 0 when the foundation is empty, in the same way as
                // for the tableau.
                if (foundationCounts[j] == 0) {
                    bulletData[j][k][0] = 0;
                }
            }
            wasteIndex = gameBuffer[i++];
            // wasteCount decides how many pairs are read next, so it must match what saveState
            // wrote.
            wasteCount = gameBuffer[i++];
            altPileFlag = gameBuffer[i++];
            for (j = 0; j < wasteCount; j++) {
                wastePile[j][1] = gameBuffer[i++];
                wastePile[j][0] = gameBuffer[i++];
            }
            for (j = 0; j < 4; j++) {
                reserveCards[j][1] = gameBuffer[i++];
                reserveCards[j][0] = gameBuffer[i++];
            }
            buttonIndex = gameBuffer[i++];
            for (j = 0; j < buttonIndex; j++) {
                bulletTimers[j] = gameBuffer[i++];
            }
            for (j = 0; j < 1; j++) {
                for (k = 0; k < 3; k++) {
                    cursorOrder[j][k] = gameBuffer[i++];
                }
            }
            cameraY = gameBuffer[i++];
            cameraX = gameBuffer[i++];
            difficulty = gameBuffer[i++];
            gameScore = 0;
            for (j = 0; j < 4; j++) {
                k = gameBuffer[i++] & 0xff;
                gameScore |= k << (8 * j);
            }
            canMove = gameBuffer[i++] == 1;
            // The cursor, camera and canMove values just read are then reset, so reading them only
            // keeps the offsets aligned with the saved layout.
            for (j = 0; j < 1; j++) {
                for (k = 0; k < 3; k++) {
                    cursorOrder[j][k] = 0;
                }
            }
            cameraY = 0;
            cameraX = 0;
            canMove = true;
            cursorX = 0;
            // cursorX comes back from four bytes low first, the reverse of the save loop.
            for (j = 0; j < 4; j++) {
                k = gameBuffer[i++] & 0xff;
                cursorX |= k << (8 * j);
            }
            // Single saved bytes come back sign-extended, so values above 127 return negative.
            cursorY2 = gameBuffer[i++];
            cooldown = gameBuffer[i++];
            emptySlots = gameBuffer[i++];
            heldCount = gameBuffer[i++];
            for (j = 0; j < 2; j++) {
                dropTarget[j] = gameBuffer[i++];
            }
            cardIndex2 = gameBuffer[i++];
            targetPile = gameBuffer[i++];
            anchorPos = gameBuffer[i++];
            ammo = gameBuffer[i++];
            // frameCount is set to the number of held cards restored.
            frameCount = ammo;
            for (j = 0; j < ammo; j++) {
                heldCards[j] = gameBuffer[i++];
            }
        }
        if ((whichParts & RECORD_LEVEL) != 0) {
            try {
                // If this read fails, the previous levelBuffer contents are parsed.
                levelBuffer = saveStore.getRecord(3);
            } catch (Exception ex) {
            }
            groupIndex = levelBuffer[i++];
            gameMode = levelBuffer[i++];
            difficulty2 = levelBuffer[i++];
            bonusUses = levelBuffer[i++];
            // Derived from gameMode in the same way as for the game record.
            columnCount = (byte) (gameMode == 11 ? 8 : 7);
            for (j = 0; j < columnCount; j++) {
                cardCounts[j] = levelBuffer[i++];
                for (k = 0; k < cardCounts[j]; k++) {
                    tableau[j][k][1] = levelBuffer[i++];
                    tableau[j][k][0] = levelBuffer[i++];
                }
                if (cardCounts[j] == 0) {
                    tableau[j][k][0] = 0;
                }
            }
            for (j = 0; j < 4; j++) {
                foundationCounts[j] = levelBuffer[i++];
                for (k = 0; k < foundationCounts[j]; k++) {
                    bulletData[j][k][1] = levelBuffer[i++];
                    bulletData[j][k][0] = levelBuffer[i++];
                }
                if (foundationCounts[j] == 0) {
                    bulletData[j][k][0] = 0;
                }
            }
            wasteIndex = levelBuffer[i++];
            wasteCount = levelBuffer[i++];
            altPileFlag = levelBuffer[i++];
            for (j = 0; j < wasteCount; j++) {
                wastePile[j][1] = levelBuffer[i++];
                wastePile[j][0] = levelBuffer[i++];
            }
            for (j = 0; j < 4; j++) {
                reserveCards[j][1] = levelBuffer[i++];
                reserveCards[j][0] = levelBuffer[i++];
            }
            buttonIndex = levelBuffer[i++];
            for (j = 0; j < buttonIndex; j++) {
                bulletTimers[j] = levelBuffer[i++];
            }
            for (j = 0; j < 1; j++) {
                for (k = 0; k < 3; k++) {
                    cursorOrder[j][k] = levelBuffer[i++];
                }
            }
            cameraY = levelBuffer[i++];
            cameraX = levelBuffer[i++];
            // canMove is set here, then overwritten by the stored byte, then forced back to true
            // below.
            canMove = true;
            difficulty = levelBuffer[i++];
            gameScore = 0;
            for (j = 0; j < 4; j++) {
                k = levelBuffer[i++] & 0xff;
                gameScore |= k << (8 * j);
            }
            canMove = levelBuffer[i++] == 1;
            for (j = 0; j < 1; j++) {
                for (k = 0; k < 3; k++) {
                    cursorOrder[j][k] = 0;
                }
            }
            cameraY = 0;
            cameraX = 0;
            canMove = true;
            cursorX = 0;
            for (j = 0; j < 4; j++) {
                k = levelBuffer[i++] & 0xff;
                cursorX |= k << (8 * j);
            }
            cursorY2 = levelBuffer[i++];
            cooldown = levelBuffer[i++];
            emptySlots = levelBuffer[i++];
            heldCount = levelBuffer[i++];
            for (j = 0; j < 2; j++) {
                dropTarget[j] = levelBuffer[i++];
            }
            cardIndex2 = levelBuffer[i++];
            targetPile = levelBuffer[i++];
            anchorPos = levelBuffer[i++];
            ammo = levelBuffer[i++];
            for (j = 0; j < ammo; j++) {
                heldCards[j] = levelBuffer[i++];
            }
        }
        if ((whichParts & RECORD_STATS) != 0) {
            // Resets the offset because the statistics record has its own layout starting at 0.
            i = 0;
            try {
                buffer = saveStore.getRecord(4);
            } catch (Exception ex) {
            }
            for (k = 0; k < scores.length; k++) {
                for (int l = 0; l < 4; l++) {
                    j = buffer[i++] & 0xff;
                    // Bytes are OR-ed into the existing entries, so the stored value comes out
                    // unchanged only when the entry starts at zero.
                    scores[k] |= (j << (8 * l));
                }
            }
            for (k = 0; k < deathCount.length; k++) {
                for (int l = 0; l < 4; l++) {
                    j = buffer[i++] & 0xff;
                    deathCount[k] |= (j << (8 * l));
                }
            }
            for (k = 0; k < bonusScores.length; k++) {
                for (int l = 0; l < 4; l++) {
                    j = buffer[i++] & 0xff;
                    bonusScores[k] |= (j << (8 * l));
                }
            }
        }
    }

    /**
     * Adds at most one second per call and then sets lastTime to now, so any time past the first
     * second of a long gap between calls is dropped.
     */
    public static final void updateClock() {
        if (cursorY >= 0) {
            currentTime = System.currentTimeMillis();
            if (currentTime > lastTime + 1000) {
                cursorY++;
                // Wraps around after 999, so the counter stays in 0..999.
                if (cursorY > 999) {
                    cursorY = 0;
                }
                lastTime = currentTime;
            }
        }
    }

    /**
     * Returns the card byte at the cursor's pile, or -1 when there is none: an empty pile, a top
     * tableau card without flag bit 2, a reserve slot without flag bit 1, or a waste position at
     * its end.
     */
    public static final byte getSelectedCard() {
        if (screenState == 3) {
            return (byte) -1;
        }
        byte temp = (byte) -1;
        if (screenState == 41) {
            // inventoryMap entries pack the column in the low four bits and the position in the
            // upper bits, e.g. 0x23 gives column 3, position 2.
            temp = tableau[(int) inventoryMap[selectionIndex] & 0x0f][(int) inventoryMap[selectionIndex] >> 4][1];
        } else {
            if (cardIndex2 < columnCount) {
                if (cardCounts[cardIndex2] == 0 || (tableau[cardIndex2][cardCounts[cardIndex2] - 1][0] & 2) != 2) {
                    return (byte) -1;
                }
                // When isBusy is set the card at position lives is read instead of the top card.
                if (isBusy) {
                    temp = (byte) (tableau[cardIndex2][lives][1]);
                } else {
                    temp = (byte) (tableau[cardIndex2][cardCounts[cardIndex2] - 1][1]);
                }
            } else if (cardIndex2 >= CELL && cardIndex2 <= (CELL + 3)) {
                if ((reserveCards[cardIndex2 - CELL][0] & 1) != 0) {
                    temp = (byte) (reserveCards[cardIndex2 - CELL][1]);
                } else {
                    temp = (byte) -1;
                }
            } else if (cardIndex2 >= FOUNDATION && cardIndex2 < STOCK) {
                // Example: cardIndex2 = 40 (0x28) masks to 0x20 and picks foundation 2.
                int foundationIndex = (int) (cardIndex2 & 0x30) >> 4;
                int last;
                if ((last = foundationCounts[foundationIndex] - 1) < 0) {
                    return (byte) -1;
                }
                temp = (byte) (bulletData[foundationIndex][last][1]);
            } else if (cardIndex2 == STOCK) {
                if (wasteCount == 0) {
                    return (byte) -1;
                }
                // With altPileFlag at 1 the card just below wasteIndex is used, and only in mode
                // 12; otherwise the card at wasteIndex is used.
                if (altPileFlag == 1) {
                    if (wasteIndex > 0 && wasteIndex <= wasteCount && gameMode == 12) {
                        temp = (byte) (wastePile[wasteIndex - 1][1]);
                    } else {
                        temp = (byte) -1;
                    }
                } else if (wasteIndex != wasteCount) {
                    temp = (byte) (wastePile[wasteIndex][1]);
                } else {
                    temp = (byte) -1;
                }
            }
        }
        return temp;
    }

    /**
     * Draws nothing when no card is selected or the card byte is 62; the marker faces one way when
     * its x is at or below 134 and is mirrored beyond that.
     */
    public static final void drawSelection() {
        int i = 0;
        int horizFlip;
        int sprite;
        int winWidth = 134;
        byte selectedCard;
        // The marker sits at an offset of 6 and 23 from the cursor position.
        int x = cursorX + 6;
        int y = cursorY2 + 23;
        selectedCard = getSelectedCard();
        if (x <= winWidth) {
            horizFlip = 1;
            // When cards are held, the marker is nudged 3 to the right (or 10 to the left when
            // mirrored) and, in mode 9, 3 further down.
            if (ammo != 0) {
                x += 3;
                if (gameMode == 9) {
                    y += 3;
                }
            }
        } else {
            horizFlip = 0;
            if (ammo != 0) {
                x -= 10;
                if (gameMode == 9) {
                    y += 3;
                }
            }
        }
        if (selectedCard >= 0 && selectedCard != 62) {
            // At exactly 15 idle ticks frame 18 is drawn in place of the label, and charState is
            // set to 1.
            if (idleTicks == 15) {
                if (horizFlip != 0) {
                    bgScreen.drawFrame(canvasGraphics, 18, x, y, 0, 0, 0);
                } else {
                    // The mirrored frame is drawn 12 pixels further right to keep it in line with
                    // the unmirrored one.
                    bgScreen.drawFrame(canvasGraphics, 18, x + 12, y, 1, 0, 0);
                }
                charState = 1;
            } else {
                if (horizFlip != 0) {
                    bgScreen.drawFrame(canvasGraphics, 0, x, y, 0, 0, 0);
                } else {
                    bgScreen.drawFrame(canvasGraphics, 0, x + 12, y, 1, 0, 0);
                    // Moves the label that follows 28 pixels left when the marker is mirrored.
                    x -= 28;
                }
                // Bits 0x10 and 0x20 of the card byte pick one of sprites 1 to 4, and bit 0x10
                // also selects colorVariant.
                if (((selectedCard & 0x10) >> 4) == 0) {
                    if ((selectedCard & 0x20) == 0) {
                        sprite = 1;
                    } else {
                        sprite = 3;
                    }
                    i = 5 + (selectedCard & 0x0f);
                    bgScreen.colorVariant = 1;
                } else {
                    if ((selectedCard & 0x20) == 0) {
                        sprite = 4;
                    } else {
                        sprite = 2;
                    }
                    i = 5 + (selectedCard & 0x0f);
                    bgScreen.colorVariant = 0;
                }

                // The frame for the low four bits is 3 plus their value, except that a value of 1
                // (frame 4) is moved to frame 17; a value of 10 gives frame 13.
                i -= 2;
                if (i == 4) {
                    i += 13;
                }

                // Frame 13 shifts the label one pixel left when sprite 1 is not in use, and that
                // frame also spaces the second sprite differently.
                if (sprite != 1 && i == 13) {
                    x--;
                }
                bgScreen.drawFrame(canvasGraphics, i, x + 5, y + 14, 0, 0, 0);
                if (sprite == 1) {
                    x += 2;
                } else if (i == 13) {
                    x += 4;
                }
                bgScreen.drawFrame(canvasGraphics, sprite, x + 18, y + 14, 0, 0, 0);
            }
        }
    }
    static int currentSound = -1;

    public static final boolean playSound(int id) {
        try {
            // Ids at or above MAX_RESOURCE_COUNT are ignored, though true is still returned.
            if (id < MAX_RESOURCE_COUNT) {
                // Replaying the current non-zero id only stops its clip and keeps it cached; any
                // other id releases the current clip. When currentSound is -1, stopSound does
                // nothing.
                if (id == currentSound && id != 0) {
                    stopSound(currentSound, false);
                } else {
                    stopSound(currentSound, true);
                }
                String resourcePath = "/Resources/";
                // Builds the resource path from the id, e.g. id 5 gives "/Resources/5.mmf".
                resourcePath = new String(resourcePath + id + ".mmf");
                synchronized (audioClips) {
                    // A cached clip is replayed as it is, and currentSound is set only when a new
                    // clip is created here.
                    if (audioClips[id] != null) {
                        audioClips[id].play(1, 4);
                        System.currentTimeMillis();
                    } else {
                        audioClips[id] = new AudioClip(1, resourcePath);
                        audioClips[id].play(1, 4);
                        currentSound = id;
                        System.currentTimeMillis();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, and the method still returns true.
            e.printStackTrace();
        }
        return true;
    }

    public static final void stopSound(int id, boolean dontFree) {
        // Ids outside 0..30 are ignored, which includes the -1 that marks no current sound.
        if (id <= 30 && id >= 0) {
            // Without the flag the clip is only stopped; with it the clip is also released
            if (!dontFree) {
                try {
                    if (audioClips[id] != null) {
                        audioClips[id].stop();
                    }
                    // Returns after the stop attempt; if that attempt throws, execution falls
                    // through to the release path below.
                    return;
                } catch (Exception exception1) {
                }
            }
            audioClips[id].stop();
            // Dropping the cache entry makes the next playSound for this id build a new clip, and
            // currentSound is reset to -1.
            audioClips[id] = null;
            currentSound = -1;
        }
    }
}
