/**
 * Mini-game where the player picks the area with the most coloured squares.
 * The first player to reach 10 correct picks ends the game.
 */
public final class AreaGameScreen implements GameConstants {

	/* ---- Game phase flow ---- */
	/** 0 = start, 1 and 3 = result countdown, 2 = interactive play, 5 = level-controlled play, 6 = exiting */
	private static int state;
	/** Current substate within interactive play: 0 = new round, 1 = picking, 2 = board animation */
	private static int subState;

	/** Set to true once any player reaches 10 correct picks (ends the game) */
	private static boolean answered;
	/** Pause, in frames, between filling and clearing the board in the animation */
	private static int fillPause;

	/* ---- Timing & animation ---- */
	/** Countdown used by the end states (in ms) */
	private static int moveTimer;
	/** Per-difficulty pairs of round duration and opponent pick chance */
	private static int[] roundSettings;

	/** Scores per player (index 0 = user) */
	private static int[] scores;
	/** Anchor positions of the score labels (8 values: x0,y0,x1,y1,...) */
	private static int[] labelPositions;
	/** The area each player has picked this round */
	private static int[] picks;
	/**
	 * Tracks marked state per player.
	 * [p][0] = picked correctly this round (cleared by clearMarks),
	 * [p][1] = reached 10 points (cleared by clearSecondaryMarks)
	 */
	private static boolean[][] marked;
	/** Players in the order they reached 10 points (-1 = free). */
	public static int[] finishOrder;

	/** Area holding the most coloured squares this round */
	private static int targetArea;

	/** Pixel offsets of the grid relative to the board panel */
	static int offsetY;
	static int offsetX ;
	/** Size of each grid cell in pixels */
	static int cellHeight ;
	static int cellWidth ;

	/** Coloured squares of each of the four areas (4 x 16 cells) */
	private static boolean[][] filled;
	/** Frames the picked area has blinked since the last substate change */
	static int frameCount;
	/** Whether the current highlight is drawn in "on" or "off" state */
	static boolean blinkOn;
	/** Number of frames the picked area blinks */
	static int frameLimit;
	/** Current step of the board fill/clear animation */
	static int frameIndex;
	/** System timestamp of the last round start (ms) */
	static long lastTick;

	/** Sprite reference loaded from resources */
	private static Sprite boardSprite;
	/** Sprite for the score labels */
	private static Sprite labelFont;
	/** Animated cursor actor */
	private static Actor cursor;

	static int idleCount;
	private static long roundDuration;
	private static int opponentChance;
	private static boolean revealed;
	private static boolean drawCell;

	static {
		// Used only until the first round reads it from roundSettings.
		roundDuration = 1200;
		fillPause = 1;
		opponentChance = 22;
		targetArea = 3;
		revealed = false;
		offsetY = 54;
		offsetX = 9;
		cellHeight = 21;
		cellWidth = 28;
		answered = false;
		state = 0;
		scores = new int[]{0, 0, 0, 0};
		picks = new int[]{-1, -1, -1, -1};
		marked = new boolean[][]{{false, false}, {false, false}, {false, false},
				{false, false}};
		finishOrder = new int[]{-1, -1, -1};
		subState = 0;
		frameCount = 0;
		blinkOn = true;
		frameLimit = 4;
		frameIndex = 0;
		idleCount = 0;
		drawCell = true;
	}

	@SuppressWarnings("unused")
	private static void render() {
		if (GameCanvas.redrawNeeded) {

			ButtonInput.setBackgroundPosition(0, 6);

			boardSprite.draw(Graphics2.graphics, 0, 0, 16, 0);
			boardSprite.draw(Graphics2.graphics, 1, 0, 20, 0);

			drawBoard();

			if (!LevelController.active) {
				TextRenderer.getSmallFont().setPalette(1);
				TextRenderer.getSmallFont().drawText(
						Graphics2.graphics,
						"Select the area with the\nmost coloured squares",
						120,
						53,
						3);

				TextRenderer.getSmallFont().drawText(
						Graphics2.graphics,
						"Player",
						44,
						306,
						3);

				TextRenderer.getSmallFont().drawText(
						Graphics2.graphics,
						"Opponents",
						161,
						298,
						3);
			}
		}

		drawCells();

		switch (state) {
			case 2:
				drawScores();
				break;
		}
	}

	private static void drawCells() {
		int start_x = 0;
		int start_y = 0;

		// Blinking stops after frameLimit frames; from then on the picked area is drawn every
		// frame.
		if (frameCount > frameLimit) {
			drawCell = true;
			blinkOn = true;
		}

		if (picks[0] != -1) {

			// Areas run clockwise from the top left: 0, 1, 2, 3, each 4 by 4 cells of 28 by 21 px.
			switch (picks[0]) {
				default:
				case 0:
					start_x = 0;
					start_y = 0;
					break;
				case 1:
					start_x = cellWidth * 4;
					start_y = 0;
					break;
				case 2:
					start_x = cellWidth * 4;
					start_y = cellHeight * 4;
					break;
				case 3:
					start_x = 0;
					start_y = cellHeight * 4;
					break;
			}

			if (blinkOn) {
				for (int i = 0; i < 16; i++) {
					if (filled[picks[0]][i]) {
						drawSquare(
								(revealed ? targetArea : picks[0]),
								((i % 4) * cellWidth) + start_x + offsetX,
								(((i / 4) * cellHeight) + start_y + offsetY) + 20);
					}
				}
				blinkOn = false;
			} else {
				blinkOn = true;
			}

			frameCount++;
		}
	}

	private static void setState(int state_) {

		state = state_;
	}

	private static void setSubState(int subState_) {
		// Restarts the blink count of the picked area.
		frameCount = 0;
		subState = subState_;
	}

	private static void update() {
		ButtonInput.disableTimer();
		GameCanvas.redrawNeeded = true;

		switch (state) {
			case 0:
				// Waits while LevelController is aligning.
				if (LevelController.aligned) {
					break;
				}

				if (LevelController.active) {
					generateBoard();
					setState(5);
				} else {
					setState(2);
				}

				break;
			case 1:
			case 3:
				moveTimer -= Graphics2.frameTime;

				if (moveTimer < 0) {
					ButtonInput.setWon(state == 1);
					moveTimer = 6000;
					ButtonInput.hideCursor();
					setState(6);
					// Slot order is user, then players 3, 2 and 1.
					final int[] slotValues = ButtonInput.getSlotValues();
					slotValues[0] = scores[0];
					slotValues[1] = scores[3];
					slotValues[2] = scores[2];
					slotValues[3] = scores[1];
					// Players tied at 10 rank in the order they reached it (finishOrder), as the round
					// was decided; the host ranks by these values alone.
					for (int c = 0; c < 3; c++) {
						if (finishOrder[c] != -1) {
							slotValues[(4 - finishOrder[c]) % 4] += 3 - c;
						}
					}
				}

				break;
			case 2:
				cursor.update(Graphics2.frameTime);

				if (cursor.isFinished()) {
					cursor.setAnimation(0, 1);
				}

				switch (subState) {
					// Start a new round
					case 0:

						// roundSettings holds pairs: round duration in ms, then opponent pick chance in
						// percent. Settings.difficulty 1 reads roundSettings[2] and roundSettings[3].
						roundDuration = roundSettings[Settings.difficulty * 2];
						opponentChance = roundSettings[(Settings.difficulty * 2) + 1];

						clearPicks();

						// We generate the cells
						generateBoard();

						// And reset the round marks
						clearMarks();

						setSubState(1);
						break;
					case 1:
						if (!LevelController.active) {
							pickForOpponent();
						}

						// Picks are cleared before the scoring loop below, so a pick still
						// standing when time runs out is not scored.
						if ((System.currentTimeMillis() - lastTick > roundDuration)) {
							clearPicks();
							clearBoard();

							if (LevelController.active) {
							}

							setSubState(2);
						}

						for (int i = 0; i < 4; i++) {
							// marked limits each player to one point per round and stops players
							// who already have 10.
							if (!isMarked(i) && picks[i] == targetArea) {
								scores[i]++;

								if (i == 0) {
									ButtonInput.setPlayerScore(scores[0]);
									cursor.setAnimation(2, 1);
								}

								if ((scores[i] >= 10)) {
									// answered becomes true once any player is recorded as
									// finished.
									answered = recordFinish(i);
								}

								setMarked(i, true, false);
							}
						}
						break;
					case 2:

						// With fillPause 1 the animation runs steps 0 to 65; step 66 ends it.
						if (frameIndex > 64 + fillPause) {
							if (answered) {
								moveTimer = 1000;
								// The user wins only by finishing first.
								if (finishOrder[0] == 0) {
									setState(1);
								} else {
									setState(3);
								}

								break;
							}

							frameIndex = 0;
							clearBoard();
							drawTargetSquare();

							// We reset the time
							lastTick = System.currentTimeMillis();
							revealed = false;

							// Otherwise frameIndex stays 0 and the animation plays again.
							if (ButtonInput.gameSprite.isFinished() || LevelController.isPlayable()) {
								setSubState(0);
							}

						} else {
							lightCell(frameIndex);
							frameIndex++;
							revealed = true;
							drawBoard();
						}

						break;
				}

				break;
			case 5:

				if (LevelController.active) {
					// At scroll position 128 the level script skips two pages and starts picking.
					if (LevelController.getScrollPos() == 128) {
						setSubState(1);
						LevelController.nextPage();
						LevelController.nextPage();
						break;
					}

					if (frameCount > frameLimit) {
						if (picks[0] == 0) {
							picks[0] = -1;
							LevelController.nextPage();
							break;
						}

						if (picks[0] != -1) {
							picks[0] = -1;
							LevelController.prevPage();
						}


					}

					break;
				}

				setState(0);
				break;
			case 6:
				ButtonInput.closeGame();
				setState(-1);
				break;
		}

		if ((LevelController.active) && !LevelController.aligned) {
			LevelController.getActor().setFrame(0);
		}
	}

	private static void clearChosen() {
		finishOrder[0] = -1;
		finishOrder[1] = -1;
		finishOrder[2] = -1;
	}

	private static void handleInput() {
		final int key = Graphics2.getLastKey();

		if (LevelController.aligned) {
			return;
		}

		switch (subState) {
			case 1:

				if (picks[0] == -1) {
					// Only the user's first pick in a round counts.
					if (key >= 0) {
						switch (key) {
							default:
								return;
							// Key 13 maps to area 3 and key 15 to area 2, following the clockwise
							// area order.
							case 7:
								System.out.println("UNO");
								setPick(0, 0);
								break;
							case 9:
								setPick(0, 1);
								break;
							case 13:
								setPick(0, 3);
								break;
							case 15:
								setPick(0, 2);
								break;

						}

						// The feedback depends on whether the pick is the right area.
						if (picks[0] == targetArea) {
							ButtonInput.startCursorSuccessAt(120, 160);
						} else {
							ButtonInput.startCursorFailAt(120, 160);
						}

						GameCanvas.redrawNeeded = true;
					}
				}

				break;
			case 2:
				break;
		}
	}

	private static void loadFont() {
		// Loaded only once; release sets labelFont back to null, so it is loaded again after that.
		if (labelFont == null) {
			Graphics2.openArchive("/24");
			labelFont = ResourceLoader.loadSprite(1, true);
			Graphics2.closeArchive();
		}
	}

	public static void changeState(final int id) {
		switch (id) {
			case 1:
				if (ResourceLoader.loadNext()) {
					return;
				}

				initialize();
				ResourceLoader.finishLoading();
				return;
			case 2:
				return;
			case 0:
				break;
			case 3:
				update();
				return;
			case 4:
				handleInput();
				return;
			case 5:
				render();
				return;
			case 6:
				release();
				return;
			case 7:
				if (LevelController.active) {
					TextPager.reset();
					LevelController.jumpTo(0);
					TextPager.setPage(0);	
				}
			
				
				ButtonInput.hideCursor();
				ButtonInput.setPlayerScore(0);

				ButtonInput.clearScreenBuffer();
				// Safe after release because resetIfReady skips when the arrays are null.
				resetIfReady();
				break;
			case 9:
				ButtonInput.hideCursor();
				return;
			default:
				return;
		}

		final byte[] resourceTypes = {8};
		final String[] resourcePaths = {"/9"};
		final int[] loadFlags = {3};

		loadFont();

		ResourceLoader.beginCategory(4);
		ResourceLoader.queue(resourceTypes, resourcePaths, loadFlags, 2);
	}

	private static void release() {
		finishOrder = null;
		scores = null;
		picks = null;
		marked = null;
		filled = null;
		labelFont = null;
		cursor = null;
		boardSprite = null;
	}

	private static void initialize() {
		filled = new boolean[4][16];
		// finishOrder starts as zeros here; resetIfReady must set it to -1 before play, or player 0
		// would count as finished.
		finishOrder = new int[3];
		scores = new int[4];
		picks = new int[4];
		marked = new boolean[4][4];

		if (GameCanvas.backgroundImage != null) {
			GameCanvas.backgroundImage = null;
		}

		clearBoard();

		boardSprite = (Sprite) ResourceLoader.getResource("/9", 1);
		cursor = new Actor();
		cursor.setSprite(boardSprite);
		cursor.setAnimation(0, 1);
		cursor.setPosition(24, 296);

		ButtonInput.setInit(true);
		ButtonInput.setPlayerScore(0);

		roundSettings = (int[])ResourceLoader.getResource("/9", 2);
		labelPositions = boardSprite.getFrameOffsets(0);

		resetIfReady();

		// When not playable, the board animation runs first.
		if (LevelController.isPlayable()) {
			setSubState(0);
		} else {
			setSubState(2);
		}

		setState(0);
	}

	private static void setTargetArea(final int index) {
		targetArea = index;
	}

	// One step of the board animation: fills areas 0/2, then 1/3, then clears them
	private static void lightCell(final int id) {

		// With fillPause 1: steps 0-15 fill areas 0 and 2, 16-31 fill areas 1 and 3, 32 pauses,
		// 33-48 clear areas 0 and 2, and 49-64 clear areas 1 and 3.
		if (id < 16) {
			filled[0][id] = true;
			filled[2][id] = true;
		} else if (id < 32) {
			filled[1][id - 16] = true;
			filled[3][id - 16] = true;
		}

		else if (id < 48 + fillPause && id >= 32 + fillPause) {
			filled[0][id - 32 - fillPause] = false;
			filled[2][id - 32 - fillPause] = false;
		} else if (id < 64 + fillPause && id >= 32 + fillPause) {
			filled[1][id - 48 - fillPause] = false;
			filled[3][id - 48 - fillPause] = false;
		}
	}

	private static void generateBoard() {
		int c = Graphics2.randomInRange(0, 4);

		if (LevelController.active) {
			c = 0;
		}

		System.out.println("c :" + c);

		targetArea = c;

		// n is the smallest number of squares the target area will get.
		final int n = Graphics2.randomInRange(4, 8);

		System.out.println("n :" + n);

		setTargetArea(c);

		// countFilled counts squares already present, so this relies on the board being cleared
		// first. One pass can fill several cells, so the target can end above n.
		while (countFilled(c) < n) {
			for (int i = 0; i < filled[c].length; i++) {
				// The target area always ends up with the most squares
				if (1 == Graphics2.randomInRange(0, 2)
						&& !filled[c][i]) {
					filled[c][i] = true;
				}
			}
		}

		for (int i = 0; i < 4; i++) {
			final int value = Graphics2.randomInRange(1, n - 2);

			if (i == c) {
				continue;
			}

			// Other areas gain at most one cell per pass and stop at n - value. This stays below
			// the target as long as value is at least 1.
			while (countFilled(i) < n - value) {
				for (int j2 = 0; j2 < filled[i].length; j2++) {
					if (1 == Graphics2.randomInRange(0, 2)) {
						if (!filled[i][j2]) {
							filled[i][j2] = true;
						}

						break;
					}
				}

			}
		}
		
	}

	private static int countFilled(final int id) {
		int count = 0;
		for (int i = 0; i < filled[id].length; i++) {
			if (filled[id][i]) {
				count++;
			}
		}

		return count;
	}

	// Opponents randomly pick the right area
	private static void pickForOpponent() {
		idleCount++;

		// Each frame, one random opponent (1 to 3) may pick the right area; opponents never pick a
		// wrong one.
		if (Graphics2.randomInRange(0, 100) < opponentChance) {
			setPick(Graphics2.randomInRange(1, 4), targetArea);
		}
	}

	private static void setPick(final int player, final int area) {
		picks[player] = area;
	}

	private static void clearPicks() {
		for (int i = 0; i < 4; i++) {
			picks[i] = -1;
		}
	}

	private static void resetIfReady() {
		// Lets the reset called from changeState(7) run after release without failing.
		if (scores == null
				|| picks == null
				|| finishOrder == null
				|| filled == null
				|| marked == null) {
			return;
		}

		for (int i = 0; i < 4; i++) {
			scores[i] = 0;
		}

		clearPicks();
		clearChosen();
		clearBoard();
		clearSecondaryMarks();
		clearMarks();

		answered = false;
		revealed = false;
	}

	private static void clearBoard() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 16; j++) {
				filled[i][j] = false;
			}
		}
	}

	private static void drawSquare(int id, final int x, final int y) {
		// Maps area 0, 1, 2 and anything else to board sprite frames 1, 3, 4 and 2.
		switch (id) {
			case 0:
				id = 1;
				break;
			case 1:
				id = 3;
				break;
			case 2:
				id = 4;
				break;
			default:
				id = 2;
				break;
		}

		boardSprite.draw(Graphics2.graphics, id, x, y, 0);
	}

	private static void drawScores() {
		cursor.draw();
		labelFont.setPalette(2);

		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[0] - (labelFont.getWidth(11) >> 1),
				labelPositions[1] + (labelFont.getHeight(11) >> 1) + 1,
				0);
		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[2] - (labelFont.getWidth(11) >> 1),
				labelPositions[3] + (labelFont.getHeight(11) >> 1) + 1,
				0);
		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[4] - (labelFont.getWidth(11) >> 1),
				labelPositions[5] + (labelFont.getHeight(11) >> 1) + 1,
				0);
		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[6] - (labelFont.getWidth(11) >> 1),
				labelPositions[7] + (labelFont.getHeight(11) >> 1) + 1,
				0);
		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[0] - (labelFont.getWidth(11) >> 1),
				labelPositions[1] + (labelFont.getHeight(11) >> 1) + 1,
				0);
		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[2] - (labelFont.getWidth(11) >> 1),
				labelPositions[3] + (labelFont.getHeight(11) >> 1) + 1,
				0);
		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[4] - (labelFont.getWidth(11) >> 1),
				labelPositions[5] + (labelFont.getHeight(11) >> 1) + 1,
				0);
		labelFont.draw(
				Graphics2.graphics,
				11,
				labelPositions[6] - (labelFont.getWidth(11) >> 1),
				labelPositions[7] + (labelFont.getHeight(11) >> 1) + 1,
				0);

		try {
			ResultScreen.drawNumber(
					scores[0],
					labelPositions[0] - (labelFont.getWidth(11) >> 1),
					labelPositions[1] + (labelFont.getHeight(11) >> 1) + 1);
			ResultScreen.drawNumber(
					scores[1],
					labelPositions[2] - (labelFont.getWidth(11) >> 1),
					labelPositions[3] + (labelFont.getHeight(11) >> 1) + 1);
			ResultScreen.drawNumber(
					scores[2],
					labelPositions[4] - (labelFont.getWidth(11) >> 1),
					labelPositions[5] + (labelFont.getHeight(11) >> 1) + 1);
			ResultScreen.drawNumber(
					scores[3],
					labelPositions[6] - (labelFont.getWidth(11) >> 1),
					labelPositions[7] + (labelFont.getHeight(11) >> 1) + 1);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	private static void drawBoard() {
		int start_x = 0, start_y = 0;

		GameCanvas.resetButtons();

		for (int i = 0; i < 4; i++) {
			// The buttons are 110 by 83 px, laid out row by row (i%2, i/2), not in the clockwise
			// area order.
			GameCanvas.addButton(
					LayoutConstants.cornerKeys[i],
					10 + ((i % 2) * 110),
					73 + ((i / 2) * 83),
					110,
					83);

			switch (i) {
				default:
				case 0:
					start_x = 0;
					start_y = 0;
					break;
				case 1:
					start_x = cellWidth * 4;
					start_y = 0;
					break;
				case 2:
					start_x = cellWidth * 4;
					start_y = cellHeight * 4;
					break;
				case 3:
					start_x = 0;
					start_y = cellHeight * 4;
					break;
			}

			for (int j = 0; j < 16; j++) {
				if (filled[i][j]) {
					// The picked area is drawn by drawCells while it blinks
					if (i == picks[0]) {
						drawCell = false;
					}

					if (drawCell) {
						drawSquare((revealed ? targetArea : i), (((j % 4) * cellWidth) + start_x) + offsetX, ((((j / 4) * cellHeight) + start_y) + offsetY) + 20);
					}

					// drawCell covers one cell only, so other areas are still drawn.
					drawCell = true;
				}
			}
		}
	}

	private static void drawTargetSquare() {
		drawSquare(targetArea, 0, 0);
	}

	private static boolean isMarked(final int id) {
		// Either mark keeps the player from scoring.
		return (marked[id][0] || marked[id][1]);
	}

	private static void setMarked(final int id, final boolean scored, final boolean finished) {
		marked[id][0] = scored;

		// The second mark is set here but never cleared; only clearSecondaryMarks clears it.
		if (finished) {
			marked[id][1] = true;
		}

	}

	private static boolean recordFinish(final int id) {
		// Records the order in which players reach 10, with one entry per player and at most three
		// entries.
		if (id != finishOrder[0]
				&& id != finishOrder[1]
				&& id != finishOrder[2]
				&& scores[id] >= 10) {
			if (finishOrder[0] == -1) {
				finishOrder[0] = id;
				setMarked(id, true, true);
			} else if (finishOrder[1] == -1) {
				finishOrder[1] = id;
				setMarked(id, true, true);
			} else if (finishOrder[2] == -1) {
				finishOrder[2] = id;
				setMarked(id, true, true);
			}

		}
		// True once anyone has finished, not just this player.
		return (finishOrder[0] != -1);
	}

	private static void clearMarks() {
		marked[0][0] = false;
		marked[1][0] = false;
		marked[2][0] = false;
		marked[3][0] = false;
	}

	private static void clearSecondaryMarks() {
		marked[0][1] = false;
		marked[1][1] = false;
		marked[2][1] = false;
		marked[3][1] = false;
	}
}
