/*
 * Holds the whole state of a solitaire-style card game in static fields, and implements its screen
 * states, card moves and per-frame drawing onto the shared off-screen backGraphics. setState is
 * the entry point for a state change: it seeds the animStep and dealBase counters, and updateMove,
 * dealAnimation and collectAnimation then count animStep down, doing one step of work per call.
 * Every card move goes through removeCard and addCard, which take a numeric cell code and hand the
 * moving card over through heldCards[0]. Each score change also sets jumpCount to 1, and
 * paintTipBox clears it after drawing the counter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameCore extends GameCanvas implements Runnable {

	/**
	 * Offset used by paintVoidTimer for the croupier slide: it runs from 0 down to -30 while
	 * sliding out and back up to 0 while sliding in.
	 */
	public static int frameCount;
	/**
	 * Starts true. State 11 clears it after reading it, so the sound check there only passes on a
	 * later entry into state 11.
	 */
	public static boolean running = true;
	public static byte lastState = 2;
	public static byte themeIndex;
	public static byte unlockedLevel = 0;
	public static boolean fireHeld;
	public static boolean tutorialActive;
	public static boolean hasSave;
	public static boolean boardChanged;
	public static boolean hasSelection;
	public static boolean showPause;
	public static boolean facingLeft;
	public static boolean autoPlay;

	public static SpriteSheet fontMain, fontNote, cardIcons, characterSprite, arrowSprite2,
			buttonSprite, backgroundImage, enemySprite, cardSprites, cardRenderer, dialogPanel;
	public static AnimationPlayer menuScreen, croupierSprite, cursor;
	public static AnimationPlayer optionsScreen, cardsetSprite, animB;

	public static String[] labels;
	public static byte colorScheme;

	public static Image background;

	public static Graphics backGraphics;

	private static TaskQueue gameLoop;

	static long lastTick = 0L;

	public static int menuCursor, tickCount, bobOffset;
	public static boolean[] faceUpFlags;
	public static int[] scoreThresholds = {0, 1000, 10000, 100000};
	public static int charIndex;
	public static int[] bestTimes, gamesWon;
	public static byte betIndex;
	/**
	 * Points per card for each bet level. A card is worth multipliers[betIndex] * power(10,
	 * themeIndex), and the same product is added or removed on every foundation or stock change.
	 */
	public static int[] multipliers = {3, 4, 5, 6, 8, 10, 13, 16, 20};
	/**
	 * Jiggle offsets for the cursor, as {x, y} pairs. paintSoftKeys indexes this table with
	 * (animTimer >> 2) & 7, so each pair lasts four ticks and the pattern repeats every 32 ticks.
	 */
	public static byte[][] moveDeltas = {{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}};
	public static byte screenState, cursorRow2;
	public static byte[][] mapData, moveHistory;
	public static byte historyIndex;
	public static byte[] foundationCounts, columnCounts;
	public static byte[][] freeCells, wasteCards;
	/**
	 * Indexed [column][row][field]: field 0 holds a flag (addCard writes 3) and field 1 holds the
	 * card byte. columnCounts gives each column's height.
	 */
	public static byte[][][] tableau;
	public static byte boardLimit;
	public static byte[][][] foundations;
	/**
	 * heldCards holds the cards being carried. Entries are stored as card value + 1 because every
	 * drawCard call subtracts 1. dealtFlags is used as a stack with stockCount as its top.
	 */
	public static byte[] dealtFlags, heldCards;
	/**
	 * removeCard and addCard keep emptyColumns as the count of empty tableau columns plus empty
	 * free cells. Each time either kind becomes empty it goes up, and each time one is filled it
	 * goes down.
	 */
	public static byte emptyColumns, selectedCount;
	public static byte[] optionValues;
	public static byte wasteIndex, wasteCount, stockCount;
	public static byte[] ammoTypes, tabMap;
	public static int bulletCount;
	public static byte highlightIndex;
	public static int animTimer, dealBase, animStep, focusReset;
	public static byte moveDirection, drawCount, jumpCount, animPhase, ammoSlot,
			difficulty, heldCount, bonusFlag2, cursorCell, cursorRow3;
	public static int hpTotal, coinTotal, cursorX2, cursorY2, accumulatedTicks,
			cameraX, score, randomSeed;
	public static byte needsRedraw, clearFlag, optionFlags, menuLevel, hudMode;
	public static byte drawMode = -1;
	public static int frameTick = 0;
	public static int wasteDirty;
	public static int lastRespawn = 0;
	public static int cardWidth, baseOffset, columnGap, padOffset, boardLeft, baseY,
			bandY, foundationY, graceTicks, bottomEdge;
	public static int idleCounter = 0;
	public static int[] directionSigns = {-1, -1, -1, -1, 1, 1};
	public static final short[] lockTimers = {110, 110};
	public static int bonusPayout;
	public static String[] menuItems = null;

	/**
	 * Result of the trial autoMove in updateMove. It is kept between calls so the two-step fast
	 * path still runs on the call after the trial.
	 */
	static boolean needsRedraw2 = false;

	public static int[] startX, startY, bulletXs, bulletYs;
	public static int rangeStart, rangeEnd;
	public static int[] weaponCosts, weaponDamage;
	public static boolean scoreChanged;

	static long lastPlayTime = 0L;

	static int moveX, dropCount, hitFlashTimer, posY, checkTimer;

	private static int byteCount;

	/**
	 * Only draws when clearFlag is 1 and resets it right away, so the menu is redrawn once per
	 * request rather than every frame.
	 */
	public static void paintMenu() {

		if (clearFlag == 1) {
			clearFlag = 0;
			backGraphics.setClip(12, 52, 100, 127);
			enemySprite.drawParts(backGraphics, 0, 80, 80, 0, 0, 0);

			// The up arrow is hidden on the first item and the down arrow on the last pair. Two
			// items are visible at once, so the last valid cursor is menuItems.length - 2.
			if (menuCursor != 0) {
				arrowSprite2.drawParts(backGraphics, 2, 57, 56, 0, 0, 0);
			}
			if (menuCursor != menuItems.length - 2) {
				arrowSprite2.drawParts(backGraphics, 3, 57, 108, 0, 0, 0);
			}

			if (bonusPayout > 0) {
				buttonSprite.drawParts(backGraphics, 0, 25, 150, 0, 0, 0);
			}
			if (hasSave) {
				buttonSprite.drawParts(backGraphics, 1, 67, 150, 0, 0, 0);
				fontMain.setPaletteIndex(3);
				fontMain.drawTextLine(backGraphics, labels[126].toUpperCase() + "!", 60, 130,
						Graphics.HCENTER | Graphics.TOP);
			}

			// Draws the two visible items, starting at menuCursor and spaced 19 pixels apart. The
			// palette depends on the absolute item index i2 + menuCursor, so items 1 and 2 change
			// colour with facingLeft and bonusPayout.
			for (int i2 = 0; i2 < 2; i2++) {
				switch (i2 + menuCursor) {
				case 0:
					fontMain.setPaletteIndex(4);
					break;
				case 1:
					if (facingLeft || bonusPayout > 0) {
						fontMain.setPaletteIndex(4);
					} else {
						fontMain.setPaletteIndex(5);
					}
					break;
				case 2:
					if (facingLeft || bonusPayout <= 0) {
						fontMain.setPaletteIndex(0);
					} else {
						fontMain.setPaletteIndex(5);
					}
					break;
				case 3:
				case 4:
				case 5:
					fontMain.setPaletteIndex(0);
					break;
				}
				fontMain.drawText(backGraphics, menuItems[menuCursor + i2], 60, 70 + i2 * 19,
						Graphics.HCENTER | Graphics.TOP);
			}

			characterSprite.drawParts(
					backGraphics, facingLeft ? 0 : 1, 176 - characterSprite.frameBounds[(facingLeft ? 0
							: 1 << 2) + 2], 86, 0, 0, 0);
		}
	}

	/**
	 * Every call resets animTimer. The cases mostly seed animStep, and often dealBase, for the
	 * per-frame step methods. screenState is only overwritten at the end, so state 2 can still
	 * test the previous state, and its early returns leave screenState unchanged.
	 */
	public static void setState(byte state) {
	    animTimer = 0;

	    switch (state) {
	        case 2: {
	            lastState = 2;

	            // Leaving state 10 with bonusFlag2 set hands control to handleSelect instead of
	            // entering state 2. In tutorial mode, reaching the step whose mapData row reads
	            // 2/53 advances the tutorial.
	            if (screenState == 10) {
	                if (bonusFlag2 == 1) {
	                    handleSelect();
	                    return;
	                }
	                if (tutorialActive &&
	                    mapData[cursorRow2][0] == 2 &&
	                    mapData[cursorRow2][2] == 53) {
	                    advanceTutorial();
	                }
	            }

	            if (screenState == 7 || screenState == 9) {
	                if (bonusFlag2 == 1) {
	                    handleAction(true);
	                    return;
	                }
	                if (tutorialActive &&
	                    mapData[cursorRow2][0] == 2 &&
	                    mapData[cursorRow2][2] == 56) {
	                    advanceTutorial();
	                }
	            }

	            // Returning from state 6 with a pending moveDirection of 1 consumes it and hands
	            // off to tryAutoMove without entering state 2.
	            if (screenState == 6 && moveDirection == 1) {
	                moveDirection = 0;
	                tryAutoMove();
	                return;
	            }

	            if (fireHeld) {
	                fireHeld = false;
	                advanceTutorial();
	                return;
	            }
	            break;
	        }

	        case 3:
	            playEffect(1);
	            // The deal runs for 40 steps, or 60 when colorScheme is 11.
	            if (colorScheme != 11) {
	                dealBase = animStep = 20 * 2;
	            } else {
	                dealBase = animStep = 20 * 3;
	            }
	            break;

	        case 4:
	            dealBase = animStep = 6;
	            break;

	        case 5:
	            if (!hasSelection) {
	                dealBase = animStep = 5;
	            } else {
	                // With a selection already active, animStep starts at 0 and dealBase keeps its
	                // previous value.
	                animStep = 0;
	            }
	            break;

	        case 6:
	            animStep = dealBase;
	            break;

	        case 7:
	            animStep = 5;
	            frameTick++;
	            // Each stacked entry after the first moves the cursor up 8 pixels. Case 8 undoes
	            // this, but only for a target cell whose ammoTypes entry is 0.
	            if (frameTick > 1) {
	                cursorY2 -= 8;
	            }
	            break;

	        case 8:
	            animStep = 5;
	            frameTick--;
	            if (frameTick > 0 && ammoTypes[cursorRow3] == 0) {
	                cursorY2 += 8;
	            }
	            break;

	        case 9:
	            animStep = 0;
	            frameTick++;
	            if (frameTick > 1 && ammoTypes[cursorRow3] == 0) {
	                cursorY2 -= 8;
	            }
	            break;

	        case 10:
	            animStep = 0;
	            frameTick--;
	            cursorY2 -= 8;
	            break;

	        case 11:
	            bobOffset = 0;
	            // menuLevel == 0 already implies menuLevel != 1. The sound plays only when
	            // drawMode is 1 and running was already false on entry.
	            if (drawMode == 1 && menuLevel != 1 && !running &&
	                (menuLevel == 0)) {
	                playEffect(0);
	            }
	            running = false;
	            needsRedraw = 1;
	            clearFlag = 1;
	            break;

	        // Drops the large sprite sheets and the queued tasks and asks for garbage collection.
	        // States that use these objects therefore need them rebuilt first.
	        case 12:
	            dealBase = animStep = 1000;
	            gameLoop.clear();
	            backgroundImage = null;
	            cardRenderer = null;
	            optionsScreen = null;
	            cardSprites = null;
	            System.gc();
	            break;

	        case 13:
	            paintBonusIcon((byte) 1);
	            animStep = 8;
	            break;

	        case 14:
	            needsRedraw = 1;
	            menuLevel = 18;
	            menuCursor = 0;
	            buildStatsLines();
	            playEffect(2);
	            break;

	        // 15, 17, 18, 19 and 48 reset hudMode and then fall through into the shared palette
	        // reset and redraw of 16 and 47.
	        case 15:
	        case 17:
	        case 18:
	        case 19:
	        case 48:
	            hudMode = 0;
	        case 16:
	        case 47:
	            fontMain.setPaletteIndex(0);
	            needsRedraw = 1;
	            break;

	        case 21:
	            dealBase = animStep = 17;
	            break;

	        case 22:
	            dealBase = animStep = 10;
	            break;

	        case 23:
	            animStep = 4;
	            break;

	        case 24:
	            animStep = 4;
	            break;

	        case 25:
	            clearInput();
	            clearFlag = 1;
	            // Target card count for the round: 4 per bet level. For example betIndex 2 gives
	            // 12, and the top bet (betIndex 8) gives 36, lowered to 35 when colorScheme is 10.
	            bulletCount = 4 * (betIndex + 1);
	            if (colorScheme == 10 && betIndex == 8) {
	                bulletCount--;
	            }
	            break;

	        case 26:
	            dialogPanel = new SpriteSheet();
	            dialogPanel.loadSprite("/Resources/broke", true, false);
	            animB = new AnimationPlayer(dialogPanel);
	            animB.fixedFrame = -1;
	            animB.setPosition(14, 110);
	            animB.setSequence(2);
	            needsRedraw = 1;
	            break;

	        case 27:
	            dealBase = animStep = 11;
	            break;

	        case 28:
	            dealBase = animStep = 1;
	            break;

	        case 29:
	        case 30:
	            enemySprite = null;
	            dealBase = animStep = 10;
	            break;

	        case 31:
	            animStep = 7;

	            // Records a single-card move for undo: source cell, target cell and a count of 1,
	            // stored before pushHistory advances the entry.
	            moveHistory[historyIndex][0] = cursorCell;
	            moveHistory[historyIndex][1] = cursorRow3;
	            moveHistory[historyIndex][2] = 1;

	            pushHistory();

	            cursor.fixedFrame = -1;
	            cursor.sequence = -1;
	            cursor.setSequence(1);

	            cursor.setPosition(cursorX2, cursorY2);
	            break;

	        case 33:
	            optionsScreen.fixedFrame = -1;
	            optionsScreen.setSequence(0);
	            if (colorScheme == 12) {
	                cursorRow3 = 72;
	            }
	            // cursorRow3 >> 4 picks the slot along the band. For example, cell 72 (the value
	            // forced for colorScheme 12) gives 72 >> 4 = 4, so x = bandY + 4 * (cardWidth +
	            // columnGap).
	            optionsScreen.setPosition(bandY +
	                                      (cursorRow3 >> 4) * (cardWidth +
	            		columnGap), bottomEdge + 10);
	            dealBase = animStep = 16;
	            break;

	        case 34:
	            themeIndex = unlockedLevel;
	            clearFlag = 1;
	            break;

	        case 35:
	            // Per-scheme counters are indexed by colorScheme - 9, so these states assume
	            // colorScheme is at least 9.
	            bestTimes[colorScheme - 9] =
	                    bestTimes[colorScheme - 9] + 1;
	            clearFlag = 1;
	            break;

	        case 36:
	        case 37:
	        case 38:
	        case 39:
	        case 40:
	        case 49:
	        case 50:
	        case 55:
	        case 57:
	            clearFlag = 1;
	            break;

	        case 42:
	            tickCount = 0;
	            faceUpFlags[themeIndex] = true;
	            break;

	        case 43:
	            clearInput();
	            gamesWon[colorScheme - 9] =
	                    gamesWon[colorScheme - 9] + 1;
	            bestTimes[colorScheme - 9] =
	                    bestTimes[colorScheme - 9] + 1;
	            // After a win, the counters are bumped and settleScore runs. Schemes 9 and 11 then
	            // restart the card-set animation, and the others seed the values used by a drop
	            // sequence.
	            settleScore();
	            if (colorScheme == 9 || colorScheme == 11) {
	                cardSprites.setPaletteIndex(0);
	                cardsetSprite.sequence = -1;
	                cardsetSprite.fixedFrame = -1;
	                cardsetSprite.setSequence(0);
	                cardsetSprite.setPosition(bandY, foundationY + 86);
	            } else {
	                hitFlashTimer = 73;
	                posY = 110;
	                moveX = 1;
	                dropCount = 0;
	            }
	            break;

	        case 44:
	            drawGradientBar(1, 82, 173, 38);
	            fontNote.setPaletteIndex(1);
	            fontNote.drawTextLine(backGraphics, labels[52], 88, 109,
	                                  Graphics.HCENTER | Graphics.TOP);
	            fontNote.setPaletteIndex(0);
	            playEffect(18);
	            lastRespawn = 0;
	            backgroundImage = null;
	            cardRenderer = null;
	            optionsScreen = null;
	            cardSprites = null;
	            System.gc();
	            break;

	        case 45:
	            enemySprite = null;
	            dealBase = animStep = 3;
	            break;

	        case 46:
	        case 56:
	            needsRedraw = 1;
	            playEffect(18);
	            break;

	        case 53:
	            animStep = dealBase = 6;
	            historyIndex = 0;
	            boardChanged = true;
	            break;
	    }

	    screenState = state;
	}

	static final int DELAY_MS = 103;

	/**
	 * Draws the cursor or the carried cards only while animPhase is 1; in drawMode 0 on state 11
	 * it draws nothing. While animStep is above 0 the jiggle is off. Otherwise, for example
	 * animTimer 9 gives (9 >> 2) & 7 = 2 and the offsets {0, -1}.
	 */
	public static void paintSoftKeys() {
		if(drawMode == 0 && (screenState == 11)) {

		} else if(animPhase == 1) {
			if (animStep > 0) {
				accumulatedTicks = 0;
				cameraX = 0;
			} else {
				accumulatedTicks = moveDeltas[animTimer >> 2 & 7][0];
				cameraX = moveDeltas[animTimer >> 2 & 7][1];
			}

			// A cursor card hint is drawn only after 15 idle ticks, with option bit 2 on, no
			// pending input and no tutorial.
			if (focusReset < 15 || (optionFlags & 2) == 0 || hasInput() || tutorialActive) {

			} else {
				drawCursorCard();

			}


			// With nothing held, a plain cursor glyph is drawn. Once focusReset reaches 1600 idle
			// ticks without input, the croupier is switched to animation 3 and an animated cursor
			// is painted inside a 60x64 clip around it.
			if (heldCount == 0) {
				if (screenState == 3) {
					focusReset = 0;
				}
				if (focusReset < 1600 || hasInput()) {
					backGraphics.setClip(0, 0, 176, 220);
					cardIcons.drawGlyph(
						backGraphics, 0, 0, cursorX2 + accumulatedTicks, cursorY2 +
						cameraX, 0, 0, 0);
				} else {
					paintBonusIcon((byte) 3);

					backGraphics.setClip(cursorX2 - 20, cursorY2 - 20, 60, 64);
					cursor.fixedFrame = -1;
					cursor.sequence = -1;
					cursor.setSequence(0);
					cursor.setPosition(cursorX2, cursorY2);
					cursor.paint(backGraphics);
				}
			} else {
				backGraphics.setClip(0, 0, 176, 220);
				// When two cards are carried, the second is drawn first and 2 pixels lower so the
				// first card covers it. An icon is then placed at the top card's corner.
				if (heldCount > 1) {
					drawCard(
							(byte) (heldCards[1] - 1),
							cursorX2 + accumulatedTicks - 10,
							cursorY2 + cameraX - 4 + 2,
							false);
				}

				drawCard((byte)
									(heldCards[0] - 1),
							cursorX2 +
							accumulatedTicks - 10,
							cursorY2 +
							cameraX - 4,
							false);

				cardIcons.drawParts(
						backGraphics,
						4,
						cursorX2 + accumulatedTicks -
								10 + cardWidth -
								6,
						cursorY2 + cameraX -
								4 + baseOffset -
								9, 0, 0, 0);

			}
			// Idle time only accumulates in states 2 and 41, and entering state 3 resets it.
			if (screenState == 2 || screenState == 41) {
				focusReset++;
			}
		}
	}

	/**
	 * Switches the croupier animation and records it in difficulty. Requests are ignored when the
	 * animation is unchanged, during the tutorial, or while animation 6 (slid out) is current and
	 * the request is not 7. Request 7 from state 6 starts a slide-in from frameCount -30. From any
	 * other state, 7 replays the current animation.
	 */
	public static void paintBonusIcon(byte newAnim) {
		if (newAnim != difficulty) {
			if (tutorialActive) {
				return;
			}
			if (newAnim != 7 &&
					difficulty == 6) {
				return;
			}
			croupierSprite.fixedFrame = -1;
			croupierSprite.sequence = -1;
			if (newAnim == 7) {
				if (difficulty == 6) {
					frameCount = -30;
					difficulty = newAnim;
					return;
				}
				newAnim = difficulty;
			}
			switch (newAnim) {
				default:
					break;
				case 1:
					playEffect(12);
					croupierSprite.setSequence(0);
					break;
				case 3:
					croupierSprite.setSequence(4);
					break;
				case 5:
					croupierSprite.setSequence(2);
					break;
				case 6:
					frameCount = 0;
					break;
				case 2:
					croupierSprite.setSequence(3);
					break;
				case 0:
					croupierSprite.setSequence(1);
					break;
			}
			difficulty = newAnim;
			// Marks that the croupier animation changed; paintVoidTimer clears this after
			// painting.
			ammoSlot = 1;
		}
	}

	/**
	 * Animation 6 slides the croupier out by 10 pixels a frame until -30. Animation 7 slides it
	 * back in to 0, then switches to idle animation 2. Animations 0, 1 and 5 return to 2 on their
	 * last frame, and 3 holds a still frame while menuScreen is painted over it.
	 */
	public static void paintVoidTimer() {
		backGraphics.setClip(0, 0, 176, 220);
		if (screenState == 25) {
			paintBonusIcon((byte) 2);
			characterSprite.drawParts(backGraphics, 2, 0, charIndex, 0, 0,
					0);
		} else {
			if (difficulty == 6) {
				if (frameCount <= -30) {
					frameCount = -30;
				} else {
					frameCount -= 10;
					characterSprite.drawParts(backGraphics, 2, frameCount,
							charIndex, 0, 0, 0);
				}

			} else {
				if (difficulty == 7) {
					if (frameCount < 0) {
						frameCount += 10;
						characterSprite.drawParts(backGraphics, 2, frameCount,
								charIndex, 0, 0, 0);
						return;
					} else {
						frameCount = 0;
						paintBonusIcon((byte) 2);
					}
				}

				if (difficulty == 1 || difficulty == 0) {
					if (croupierSprite.isLastFrame()) {
						paintBonusIcon((byte) 2);
						characterSprite.drawParts(backGraphics, 2,
								0, charIndex, 0, 0, 0);
					} else {
						croupierSprite.paint(backGraphics);
					}
				} else if (difficulty == 5) {
					if (croupierSprite.isLastFrame()) {
						paintBonusIcon((byte) 2);
						characterSprite.drawParts(backGraphics, 2,
								0, charIndex, 0, 0, 0);
					} else {
						croupierSprite.paint(backGraphics);
					}
				} else if (difficulty == 3) {
					if (croupierSprite.isLastFrame()) {
						characterSprite.drawGlyph(backGraphics, 4, 2,
								0, charIndex, 0, 0, 0);
					} else {
						croupierSprite.paint(backGraphics);
					}
					menuScreen.paint(backGraphics);
				} else {
					croupierSprite.paint(backGraphics);
				}

				ammoSlot = 0;
			}
		}
	}

	public static void paintTipBox(int off) {
		backGraphics.setClip(55, 204, 105, 13);
		refreshScore();

		// Converts the score back into a card count. For example, if the per-card value is 30, a
		// score of 300 gives 10. The count is coloured by whether it is below, equal to or above
		// the bulletCount target.
		int xx1 = score / (multipliers[betIndex] * power(10, themeIndex));
		if ((optionFlags & 8) != 0) {
			if (xx1 < bulletCount) {
				fontMain.setPaletteIndex(5);
			} else if (xx1 == bulletCount) {
				fontMain.setPaletteIndex(0);
			} else {
				fontMain.setPaletteIndex(4);
			}

			fontMain.drawTextLine(backGraphics, xx1 +
							"", 68, 206,
					Graphics.RIGHT | Graphics.TOP);
		} else {
			fontMain.setPaletteIndex(0);
		}


		// Palette 3 is only forced for the score when the caller passes 3; otherwise the palette
		// left by the branch above applies.
		if (off == 3) {
			fontMain.setPaletteIndex(off);
		}

		fontMain.drawTextLine(backGraphics, score +
				"", 155, 206, Graphics.RIGHT | Graphics.TOP);

		if ((optionFlags & 8) != 0) {
			fontMain.setPaletteIndex(0);
			fontMain.drawTextLine(backGraphics, "/" + bulletCount, 68, 206,
					Graphics.LEFT | Graphics.TOP);
		}

		jumpCount = 0;
	}


	/**
	 * Writes a cell's screen position into hpTotal (x) and coinTotal (y). For a tableau column, x
	 * = boardLeft + i * (cardWidth + columnGap) and y sits 8 pixels lower per card already in the
	 * column. Cells 74 to 77 form a row at foundationY. Any other cell maps to the single slot one
	 * card to the right of graceTicks.
	 */
	static void computeCardPosition(int i) {
		if (i < boardLimit) {
			hpTotal = boardLeft + i *
					(cardWidth + columnGap);
			coinTotal = baseY +
					columnCounts[i] * 8;
			return;
		}
		if (i >= 74 && i <= 77) {
			hpTotal = graceTicks + (i - 74) * (cardWidth + columnGap);
			coinTotal = foundationY;
			return;
		}
		hpTotal = graceTicks +
				cardWidth + columnGap;
		coinTotal = bottomEdge;
	}

	/**
	 * Takes the top card of a cell into heldCards[0]. Cells below boardLimit are tableau columns;
	 * 74 to 77 are free cells, checked before the foundation range; 8 to 71 are foundations;
	 * anything else is the waste card at wasteIndex. The cell must not be empty, because each
	 * branch indexes count - 1.
	 */
	public static void removeCard(int cell) {
		if (cell >= boardLimit) {
			if (cell >= 74 && cell <= 77) {
				heldCards[0] = freeCells[cell -
						74][1];
				freeCells[cell -
						74][1] = 0;
				freeCells[cell -
						74][0] = 0;
				emptyColumns++;
				return;
			}
			if (cell >= 8 && cell < 72) {
				// Bits 4 and 5 of the cell pick the foundation. For example, cell 40 gives (40 &
				// 48) >> 4 = 2.
				int sc2 = (cell & 48) >> 4;
				int ifoundation2 = foundationCounts[sc2] - 1;
				heldCards[0] =
						foundations[sc2][ifoundation2][1];
				foundations[sc2][ifoundation2][0] = 0;
				foundations[sc2][ifoundation2][1] = 0;
				foundationCounts[sc2]--;
				score -= multipliers[betIndex] *
						power(10, themeIndex);
				jumpCount = 1;
				return;
			}
			heldCards[0] =
					wasteCards[wasteIndex][1];
			// Closes the gap by moving every later waste entry down one, then clears the
			// now-unused last slot.
			for (int k2 = wasteIndex; k2 < wasteCount -
					1; k2++) {
				wasteCards[k2][1] = wasteCards[k2 +
						1][1];
				wasteCards[k2][0] = wasteCards[k2 +
						1][0];
			}
			wasteCards[wasteCount - 1][1] = 0;
			wasteCards[wasteCount - 1][0] = 0;
			wasteCount--;
			updateStrikeTimer();
			return;
		}
		heldCards[0] = tableau[cell][columnCounts[cell] -
				1][1];
		tableau[cell][columnCounts[cell] - 1][0] = 0;
		tableau[cell][columnCounts[cell] - 1][1] = 0;
		columnCounts[cell]--;
		// During the step when animStep is 18, the column layout is recomputed after each removal.
		if (animStep == 18) {
			layoutColumn(cell);
		}
		if (columnCounts[cell] == 0) {
			emptyColumns++;
		}
	}

	/**
	 * Places heldCards[0] into a cell, mirroring removeCard's cell codes, except that cell 72
	 * means the waste and any unmatched code means a foundation. Foundations are chosen by the
	 * card's own bits 4 and 5 rather than by the cell.
	 */
	public static void addCard(int cell) {
		if (cell < boardLimit) {
			int num2 = columnCounts[cell] -
					1;
			// An empty column (count 0 gives num2 = -1) stops being empty, so the empty-slot count
			// drops.
			if (num2 < 0) {
				emptyColumns--;
			}
			tableau[cell][num2 + 1][0] = 3;
			tableau[cell][num2 + 1][1] =
					heldCards[0];
			columnCounts[cell]++;
			heldCards[0] = 0;
			return;
		}
		if (cell == 72) {
			wasteCount++;
			int k2 = wasteCount - 1;
			// shift the waste cards above the insertion point up by one
			while (k2 > wasteIndex) {
				if ((wasteCards[k2 - 1][0] &
						1) != 0) {
					wasteCards[k2][1] =
							wasteCards[k2 - 1][1];
					wasteCards[k2][0] =
							wasteCards[k2 - 1][0];
				}
				k2--;
			}

			wasteDirty = 1;

			wasteCards[k2][1] = heldCards[0];
			wasteCards[k2][0] = 3;
			return;
		}
		if (cell >= 74 && cell <= 77) {
			freeCells[cell - 74][0] = 3;
			freeCells[cell - 74][1] = heldCards[0];
			emptyColumns--;
			heldCards[0] = 0;
			return;
		}
		int sc = (heldCards[0] & 48) >> 4;
		byte cc = foundationCounts[sc];
		foundations[sc][cc][0] = 3;
		foundations[sc][cc][1] = heldCards[0];
		foundationCounts[sc]++;
		score += multipliers[betIndex] *
				power(10, themeIndex);
		// Only the step when animStep is 11 gives feedback: a sound, plus croupier animation 0, or
		// 5 once a foundation holds all 13 cards.
		if (animStep == 11) {
			playEffect(9);
			if (foundationCounts[sc] < 13) {
				paintBonusIcon((byte) 0);
			} else {
				paintBonusIcon((byte) 5);
			}

		}
		jumpCount = 1;
	}

	/**
	 * Plays one step of a single-card move per call, counting animStep down from 7. On step 7 the
	 * move is tried, autoMove(false) is consulted, and the move is undone. If that reports true,
	 * the card moves directly in steps 2 and 1. Otherwise steps 7 to 2 take the card off and put
	 * it back at source and target in turn before leaving it on the target.
	 */
	public static void updateMove() {
		if (animStep == 7) {
			removeCard(cursorCell);
			addCard(cursorRow3);
			needsRedraw2 = autoMove(false);
			removeCard(cursorRow3);
			addCard(cursorCell);
			if (needsRedraw2) {
				animStep = 2;
			}
		}
		if (!needsRedraw2) {
			switch (animStep) {
				default:
					break;
				// Step 7 falls through into step 5 so the card is also lifted from its source on
				// the first frame.
				case 7:
					optionsScreen.fixedFrame = -1;
					optionsScreen.setSequence(1);
					computeCardPosition(
							cursorCell);
					optionsScreen.setPosition(hpTotal, coinTotal);
					playEffect(9);
				case 5:
					removeCard(cursorCell);
					drawCount = cursorCell;
					break;
				case 6:
					addCard(cursorCell);
					drawCount = cursorCell;
					break;
				case 1:
					optionsScreen.fixedFrame = -1;
					optionsScreen.setSequence(0);
					optionsScreen
							.setPosition(
									bandY + (cursorRow3 >> 4) * (cardWidth +
											columnGap),
									bottomEdge + 10);
					break;
				case 2:
					addCard(cursorRow3);
					drawCount = cursorRow3;
					break;
				case 3:
					removeCard(cursorRow3);
					drawCount = cursorRow3;
					break;
				case 4:
					optionsScreen
							.setPosition(
									bandY + (cursorRow3 >> 4) * (cardWidth +
											columnGap),
									bottomEdge + 10);
					addCard(cursorRow3);
					drawCount = cursorRow3;
					break;
			}
		} else
			switch (animStep) {
				case 2:
					playEffect(9);
					removeCard(cursorCell);
					drawCount = cursorCell;
					break;
				case 1:
					addCard(cursorRow3);
					drawCount = cursorRow3;
					break;
			}

		// animPhase is forced to 0 during redrawBoard so paintSoftKeys draws no cursor, then set
		// back to 1.
		if (animStep < 9) {
			animPhase = 0;
		}
		redrawBoard();
		backGraphics.setClip(0, 0, 176, 220);
		cursor.paint(backGraphics);
		if (!tutorialActive) {
			optionsScreen.paint(backGraphics);
		}
		animPhase = 1;
		animStep--;
	}

	/**
	 * Animates the selected cards flying to the stock at (147, 5). animStep 10 sets up, steps 9 to
	 * 3 move each card one seventh of the way, steps 2 and 1 do nothing, and 0 pushes the cards
	 * onto dealtFlags and scores them.
	 */
	public static void dealAnimation() {
		if (animStep == 10) {
			rangeStart = 147;
			rangeEnd = 5;
			if (!tutorialActive) {
				// The undo entry stores the first card's source, the source of the rest, and the
				// count. collectAnimation reads it back in that layout.
				moveHistory[historyIndex][0] =
						optionValues[0];
				moveHistory[historyIndex][1] =
						optionValues[1];
				moveHistory[historyIndex][2] =
						selectedCount;
				pushHistory();
			}
			for (byte k2 = 0; k2 < selectedCount; k2++) {
				takeCard(k2);
				redrawBoard();
				optionValues[k2] = -1;
			}
			// cards fly from their start positions to the target in 7 steps
			for (int i2 = 0; i2 <
					selectedCount; i2++) {
				bulletXs[i2] = startX[i2];
				bulletYs[i2] = startY[i2];
				// Per-step deltas use integer division, so the last position can fall short. For
				// example, a start x of 60 gives (147 - 60) / 7 = 12, and after 7 steps x is 144.
				weaponCosts[i2] =
						(rangeStart - startX[i2]) /
								7;
				weaponDamage[i2] =
						(rangeEnd - startY[i2]) /
								7;
			}
			redrawBoard();
		} else if (animStep > 2) {
			for (int i = 0; i <
					selectedCount; i++) {
				bulletXs[i] += weaponCosts[i];
				bulletYs[i] += weaponDamage[i];
			}
			redrawBoard();
			for (int i = 0; i <
					selectedCount; i++) {
				drawCard((byte) (heldCards[i] - 1),
						bulletXs[i],
						bulletYs[i], false);
			}
		} else if (animStep == 0) {
			for (int i = 0; i <
					selectedCount; i++) {
				dealtFlags[stockCount++] =
						heldCards[i];
				score += multipliers[betIndex] *
						power(10, themeIndex);
			}
			playEffect(9);
			drawCount = 80;
			jumpCount = 1;
			redrawBoard();
		}
		animStep--;
	}

	/**
	 * Reverses dealAnimation for the latest history entry over the same 10-step schedule: it pops
	 * the cards off dealtFlags, flies them back and drops them into their source cells, taking
	 * their points back.
	 */
	public static void collectAnimation() {
		if (animStep == 10) {

			redrawBoard();

			rangeStart = 147;
			rangeEnd = 5;
			for (byte k2 = 0; k2 <
					moveHistory[historyIndex][2]; k2++) {
				byte cc = moveHistory[historyIndex][k2 == 0 ? 0 : 1];
				if (cc < boardLimit) {
					// Start points are rebuilt from the recorded cells. Tableau cells use offsets
					// derived from the column index and its current card count. Other cells use
					// the graceTicks slot, shifted right by cardWidth + padOffset for the waste
					// cell 72.
					startX[k2] = 78 +
							cc * 12 -
							columnCounts[cc] * 12;
					startY[k2] =
							baseY + cc * 12 + columnCounts[cc] * 12;
				} else {
					startX[k2] =
							graceTicks + (cc ==
									72 ? cardWidth + padOffset : 0);
					startY[k2] = bottomEdge;
				}
			}
			// cards fly back from the target to their start positions in 7 steps
			for (byte k2 = 0; k2 <
					moveHistory[historyIndex][2]; k2++) {
				// The last count entries on the dealtFlags stack are these cards. stockCount is
				// only lowered afterwards, so the indexes here stay relative to the old top.
				heldCards[k2] = dealtFlags[stockCount +
						k2 - moveHistory[historyIndex][2]];
				bulletXs[k2] = rangeStart;
				bulletYs[k2] = rangeEnd;
				weaponCosts[k2] =
						(rangeStart - startX[k2]) /
								7;
				weaponDamage[k2] =
						(rangeEnd - startY[k2]) /
								7;
			}
			stockCount -=
					moveHistory[historyIndex][2];
			drawCount = 80;

			redrawBoard();



		} else if (animStep > 2) {
			for (int i2 = 0; i2 <
					moveHistory[historyIndex][2]; i2++) {
				bulletXs[i2] -= weaponCosts[i2];
				bulletYs[i2] -= weaponDamage[i2];
			}
			redrawBoard();
			for (int i = 0; i <
					moveHistory[historyIndex][2]; i++) {
				drawCard((byte) (heldCards[i] - 1),
						bulletXs[i],
						bulletYs[i], false);
			}
		} else if (animStep == 0) {
			for (byte k2 = 0; k2 <
					moveHistory[historyIndex][2]; k2++) {
				dropCards(moveHistory[historyIndex][k2 == 0 ? 0 : 1], k2);
				redrawBoard();
				score -= multipliers[betIndex] *
						power(10, themeIndex);
			}
			jumpCount = 1;
			redrawBoard();
			// Clearing hasSelection lets state 5 seed a fresh 5-step countdown next time.
			hasSelection = false;
		}
		animStep--;
	}

}
