/**
 * Mini-game screen: entries appear at the centre, move out along one of four lanes,
 * and are cleared by pressing the button matching their type while inside a hit zone.
 */
public final class GameScreen3 implements GameConstants {

	/**
	 * Phase values: 0 starts play, 2 runs play, 1 and 3 are one-second end countdowns (1 reports a
	 * win, 3 a loss), 4 closes the mini-game, and -1 leaves update() doing nothing.
	 */
	private static int phase;
	private static int maxEntries = 6;
	private static int minEntries = 2;
	private static int spawnChance = 20;
	private static int countdown;
	/**
	 * Each row is {lane, type, x, y, speed, state}. Lane is 0, 2, 4 or 6, and state 0 waits for
	 * the spawn marker while 1 moves. Rows 0..entryCount-1 are always filled and packed.
	 */
	private static int[][] entries;
	/**
	 * One row per lane (lane / 2) holding {top, bottom, left, right}, a 30-pixel square centred on
	 * that button's anchor.
	 */
	private static int[][] hitZones;

	private static int entryCount = 0;
	private static int hitCount = 0;
	private static int[] config;
	private static Sprite spriteSheet;
	private static Actor cursorActor;
	private static Actor[] markerActors;
	private static Actor[] buttonActors;
	private static int[] buttonPositions;
	private static boolean[] pressedButtons;
	private static boolean answered;

	static int frameCount = 0;
	private static long lastSpawnTime = 0;

	public static final int[] keyCodes = {'1', '2', '3', '4', '5', '6', '7', '8', '9'};

	private static void refreshSprites() {
		cursorActor.draw();
		markerActors[0].draw();
		markerActors[1].draw();
		buttonActors[0].draw();
		buttonActors[1].draw();
		buttonActors[2].draw();
		buttonActors[3].draw();
		drawEntries();
		layoutButtons();
	}

	/**
	 * Only phases 1 and 3 reset the countdown. Stopping the timer keeps the time-out check from
	 * firing again during the countdown.
	 */
	private static void setPhase(int ph) {
		phase = ph;
		switch (phase) {
			case 1:
			case 3:
				countdown = 1000;
				ButtonInput.disableTimer();
				break;
		}
	}

	private static void update() {
		frameCount++;
		// Pads each frame to at least 150 ms. For example, a frameDelay of 40 sleeps 110 ms.
		if (Graphics2.frameDelay < 150) {
			try {
				Thread.sleep(150 - Graphics2.frameDelay);
			} catch (Exception e) {
			}
		}

		switch (phase) {
			case 2:
				if (!LevelController.active) {
					if (ButtonInput.gameSprite.isFinished()) {
						ButtonInput.enableTimer();
					}
				}

				if (ButtonInput.getTimeRemaining() <= 0 &&
						LevelController.active == false) {
					setPhase(1);
				}

				buttonActors[0].update(Graphics2.frameTime);
				buttonActors[1].update(Graphics2.frameTime);
				buttonActors[2].update(Graphics2.frameTime);
				buttonActors[3].update(Graphics2.frameTime);
				buttonActors[0].setPosition(40 + buttonPositions[0], 75 + buttonPositions[1]);
				buttonActors[1].setPosition(40 + buttonPositions[2], 75 + buttonPositions[3]);
				buttonActors[2].setPosition(40 + buttonPositions[4], 75 + buttonPositions[5]);
				buttonActors[3].setPosition(40 + buttonPositions[6], 75 + buttonPositions[7]);
				markerActors[0].update(Graphics2.frameTime);
				markerActors[1].update(Graphics2.frameTime);

				// Blinks the cursor: pose 1 for frames 3-5 and pose 0 for frames 0-2 of every
				// 6-frame cycle.
				if (frameCount % 6 > 2) {
					cursorActor.setFrame(1);
				} else {
					cursorActor.setFrame(0);
				}

				// Per frame, spawns with a chance of about spawnChance in 1001, or always while
				// below minEntries. For example, 20 gives roughly 2%. The 700 ms gap still limits
				// how fast entries appear.
				if (Graphics2.randomInRange(0, 1001) < spawnChance || entryCount < minEntries) {
					if (System.currentTimeMillis() - lastSpawnTime > 700) {
						spawnEntry();
					}
				}

				Graphics2.randomInRange(0, 1001);

				moveEntries();

				// An entry that leaves its zone without being hit counts as a miss. Its lane
				// button shows frame 3, and the score drops by one but never below zero.
				for (int i = 0; i < entryCount; i++) {
					if (isExpired(i)) {
						markerActors[0].setPalette(getSpriteFrame(i));
						markerActors[0].setAnimation(getHighlightFrame(i, true), 1);
						markerActors[0].setPosition(entries[i][2], entries[i][3]);

						switch (entries[i][0]) {
							case 0:
								buttonActors[0].setAnimation(3, 1);
								break;
							case 2:
								buttonActors[1].setAnimation(3, 1);
								break;
							case 4:
								buttonActors[2].setAnimation(3, 1);
								break;
							case 6:
								buttonActors[3].setAnimation(3, 1);
								break;
							default:
								break;
						}

						removeEntry(i);

						if (hitCount > 0) {
							hitCount--;
							ButtonInput.setPlayerScore(hitCount);
						}
					}
				}
				break;

			case 0:
				setPhase(2);
				break;

			case 1:
			case 3:
				countdown -= Graphics2.frameTime;

				if (countdown < 0) {
					ButtonInput.setWon(phase == 1);
					countdown = 6000;
					ButtonInput.hideCursor();
					setPhase(4);
				}
				break;

			case 4:
				ButtonInput.closeGame();
				setPhase(-1);
				break;
		}
	}

	/**
	 * Returns the sprite frame for an entry based on its type.
	 *
	 * @param entryIndex index of the entry
	 * @return sprite frame index
	 */
	private static int getSpriteFrame(int entryIndex) {
		// Several types share one image set, so the frame alone does not tell the types apart.
		switch (entries[entryIndex][1]) {
			case 0:
				return 4;
			case 1:
			case 2:
				return 2;
			case 3:
			case 4:
				return 7;
			case 5:
				return 5;
			case 6:
			case 7:
			case 8:
				return 0;
			default:
				return 0;
		}
	}

	/**
	 * Returns the highlight marker frame based on entry type.
	 *
	 * @param entryIndex  index of the entry
	 * @param successHit  selects the frame used for type 8
	 * @return sprite frame index for the highlight
	 */
	private static int getHighlightFrame(int entryIndex, boolean successHit) {
		// successHit only changes the result for type 8.
		switch (entries[entryIndex][1]) {
			case 0:
			case 2:
			case 4:
			case 6:
				return 5;
			case 1:
			case 3:
			case 5:
			case 7:
				return 7;
			case 8:
				if (successHit) {
					return 8;
				}
				return 9;
			default:
				return 0;
		}
	}

	/**
	 * Checks if an entry has moved past the far edge of its lane's hit zone.
	 *
	 * @param entryIndex index of the entry
	 * @return true if the entry should be removed
	 */
	private static boolean isExpired(int entryIndex) {
		// Each lane is tested against the far edge of its own zone, in its direction of travel.
		// Lane 0 moves up, 2 left, 4 down, 6 right. Other lane values never expire.
		switch (entries[entryIndex][0]) {
			case 0:
				if (entries[entryIndex][3] < hitZones[0][0]) {
					return true;
				}
				break;
			case 2:
				if (entries[entryIndex][2] < hitZones[1][2]) {
					return true;
				}
				break;
			case 4:
				if (entries[entryIndex][3] > hitZones[2][1]) {
					return true;
				}
				break;
			case 6:
				if (entries[entryIndex][2] > hitZones[3][3]) {
					return true;
				}
				break;
		}
		return false;
	}

	/**
	 * Moves all visible entries along their direction.
	 * Entries become visible once the spawn marker animation has finished.
	 */
	private static void moveEntries() {
		for (int i = 0; i < entryCount; i++) {
			// All waiting entries share the one spawn marker, so they all start moving once that
			// marker reaches its last frame.
			if (entries[i][5] == 1) {
				// Move entry in its direction
				switch (entries[i][0]) {
					case 0:
						// Movement stops at the screen edge. An entry there stays in the list
						// until isExpired removes it.
						if (entries[i][3] > 0) {
							entries[i][3] -= entries[i][4];
						}
						break;
					case 2:
						if (entries[i][2] > 0) {
							entries[i][2] -= entries[i][4];
						}
						break;
					case 4:
						if (entries[i][3] < Graphics2.getScreenHeight()) {
							entries[i][3] += entries[i][4];
						}
						break;
					case 6:
						if (entries[i][2] < Graphics2.getScreenWidth()) {
							entries[i][2] += entries[i][4];
						}
						break;
				}
			} else if (entries[i][5] == 0) {
				// Waiting for the spawn animation to finish
				if (markerActors[1].getFrameCount() - 1 == markerActors[1].frame) {
					entries[i][5] = 1;
				}
			}
		}
	}

	/**
	 * Draws all visible entries on screen.
	 */
	private static void drawEntries() {
		for (int i = 0; i < entryCount; i++) {
			if (entries[i][5] == 1) {
				spriteSheet.draw(Graphics2.graphics, entries[i][1],
						entries[i][2] - (spriteSheet.getWidth(entries[i][1]) >> 1),
						entries[i][3] - (spriteSheet.getHeight(entries[i][1]) >> 1), 0);
			}
		}
	}

	/**
	 * Spawns a new entry of random type, direction and speed at the first button's anchor.
	 */
	private static void spawnEntry() {
		int idx = entryCount;

		// Keeps idx inside entries, which initLevel sizes to maxEntries.
		if (entryCount >= maxEntries) {
			return;
		}

		// While LevelController is active, only one entry exists at a time.
		if (LevelController.active) {
			if (entryCount > 0) {
				return;
			}
		} else if (!ButtonInput.gameSprite.isFinished()) {
			return;
		}

		if (LevelController.aligned) {
			return;
		}

		lastSpawnTime = System.currentTimeMillis();
		entries[idx] = new int[6];
		int animalType = randomEntryType();
		int side = indexToLane(Graphics2.randomInRange(0, 4));
		int speed = Graphics2.randomInRange(1, 3);
		// The spawn point takes the x of the first anchor and the y of the second anchor, plus the
		// same 40/75 screen offset used for the zones.
		int spawnX = buttonPositions[0];
		int spawnY = buttonPositions[3];
		System.out.println("################### x = " + spawnX + " y = " + spawnY);
		entries[idx][0] = side;
		entries[idx][1] = animalType;
		entries[idx][2] = 40 + spawnX;
		entries[idx][3] = 75 + spawnY;
		entries[idx][4] = speed;
		entries[idx][5] = 0;
		entryCount++;
		markerActors[1].setPalette(getSpriteFrame(idx));
		markerActors[1].setAnimation(getHighlightFrame(idx, false), 1);
		markerActors[1].setPosition(entries[idx][2], entries[idx][3]);
	}

	/**
	 * Returns a random entry type based on current sub-state/difficulty.
	 *
	 * @return entry type index
	 */
	private static int randomEntryType() {
		// Sub-state 0 only yields the even types, which are the same values as the lanes.
		if (Settings.difficulty == 0) {
			// Only the even types
			switch (Graphics2.randomInRange(0, 4)) {
				case 0:
					return 0;
				case 1:
					return 2;
				case 2:
					return 4;
				case 3:
					return 6;
			}
		} else if (Settings.difficulty == 1) {
			return Graphics2.randomInRange(0, 6);
		}

		return Graphics2.randomInRange(0, 9);
	}

	/**
	 * Maps a small index (0-3) to a lane direction.
	 *
	 * @param smallIdx the random direction index
	 * @return direction value
	 */
	private static int indexToLane(int smallIdx) {
		switch (smallIdx) {
			case 0:
				return 0;
			case 1:
				return 2;
			case 2:
				return 4;
			case 3:
				return 6;
			default:
				return 0;
		}
	}

	/**
	 * Removes an entry by index, shifting all subsequent entries down.
	 *
	 * @param removeIdx index of the entry to remove
	 */
	private static void removeEntry(int removeIdx) {
		// Nulling and then shifting keeps the live rows contiguous, so entryCount still marks the
		// end.
		GameState.playSound(0, 20, 1);
		entries[removeIdx] = null;
		int i = removeIdx;
		while (i < entryCount - 1) {
			if (null == entries[i] && entries[i + 1] != null) {
				entries[i] = entries[i + 1];
				entries[i + 1] = null;
			}
			i++;
		}
		entryCount--;
	}

	/**
	 * Maps the pressed key to an answer and checks it.
	 */
	private static void checkInput() {
		int pressed = Graphics2.getLastKey();
		// getLastKey repeats a held key every frame; only the frame it went down counts.
		if (pressed >= 0 && !Graphics2.isKeyPressed(pressed)) {
			pressed = -1;
		}
		if (LevelController.aligned) {
			return;
		}

		switch (pressed) {
			case 1:
			case 8:
				checkAnswer(0);
				return;
			case 2:
			case 14:
				checkAnswer(4);
				return;
			case 3:
			case 10:
				checkAnswer(2);
				return;
			case 4:
			case 12:
				checkAnswer(6);
				return;
			case 7:
				checkAnswer(1);
				return;
			case 9:
				checkAnswer(7);
				return;
			case 11:
				checkAnswer(8);
				return;
			case 13:
				checkAnswer(3);
				return;
			case 15:
				checkAnswer(5);
				return;
		}
	}

	/**
	 * Checks if the player's pressed answer matches any entry of that type
	 * inside a hit zone. A correct hit increments the score, a miss lowers it.
	 */
	private static void checkAnswer(int pressedAnswer) {
		// A press that matches no entry in any zone lowers the score by one, but not below zero.
		// The sound plays only after a hit.
		boolean hit = false;
		System.out.println("check pressed answer: " + pressedAnswer);

		for (int i = 0; i < entryCount; i++) {
			for (int z = 0; z < 4; z++) {
				if (pressedAnswer == entries[i][1] &&
						Utils.containsPoint(entries[i][2], entries[i][3], hitZones[z])) {
					hit = true;
					answered = true;
					hitCount++;

					if (LevelController.active) {
						LevelController.nextPage();
					}

					markerActors[0].setPalette(getSpriteFrame(i));
					markerActors[0].setAnimation(getHighlightFrame(i, true), 1);
					markerActors[0].setPosition(entries[i][2], entries[i][3]);

					switch (entries[i][0]) {
						case 0:
							buttonActors[0].setAnimation(2, 1);
							break;
						case 2:
							buttonActors[1].setAnimation(2, 1);
							break;
						case 4:
							buttonActors[2].setAnimation(2, 1);
							break;
						case 6:
							buttonActors[3].setAnimation(2, 1);
							break;
					}

					removeEntry(i);
					ButtonInput.setPlayerScore(hitCount);
					if (entryCount == 0) {
						break;
					}
					i = 0;
				}
			}
		}

		if (!hit && hitCount > 0) {
			hitCount--;
			ButtonInput.setPlayerScore(hitCount);
		}

		if (answered) {
			switch (pressedAnswer) {
				case 0:
					GameState.playSound(0, 30, 1);
					break;
				case 1:
					GameState.playSound(0, 29, 1);
					break;
				case 2:
					GameState.playSound(0, 32, 1);
					break;
				case 3:
					GameState.playSound(0, 35, 1);
					break;
				case 4:
					GameState.playSound(0, 36, 1);
					break;
				case 5:
					GameState.playSound(0, 37, 1);
					break;
				case 6:
					GameState.playSound(0, 34, 1);
					break;
				case 7:
					GameState.playSound(0, 31, 1);
					break;
				case 8:
					GameState.playSound(0, 33, 1);
					break;
			}
			answered = false;
		}
	}

	/**
	 * Main command dispatcher for the mini-game screen.
	 *
	 * @param command the game command to handle
	 */
	public static void handleCommand(int command) {
		// Only commands 0 and 7 fall through to the preload below. Every other case returns.
		switch (command) {
			case 0:
				break;
			case 1:
				if (!ResourceLoader.loadNext()) {
					initLevel();
					ResourceLoader.finishLoading();
					return;
				}
				return;
			case 2:
				return;
			case 3:
				update();
				return;
			case 4:
				checkInput();
				return;
			case 5:
				refreshSprites();
				return;
			case 6:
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
				break;
			case 9:
				cursorActor.setAnimation(0, -1);
				cursorActor.setPosition(40, 75);
				// Resets the round but keeps the config and sprites loaded by initLevel.
				phase = 0;
				entryCount = 0;
				hitCount = 0;
				resetPressed();
				return;
			default:
				return;
		}

		System.out.println("CALL_INIT");
		byte[] groupIds = {8};
		String[] resourceNames = {"/19"};
		int[] resourceIds = {3};
		ResourceLoader.beginCategory(11);
		ResourceLoader.queue(groupIds, resourceNames, resourceIds, 2);
		ButtonInput.startTimer(0, false);
	}

	/**
	 * Initializes the mini-game level: loads config timers, loads the sprite sheet,
	 * creates hit zones for each button, marker sprites, cursor, and sets phase to 0.
	 */
	private static void initLevel() {
		config = (int[]) ResourceLoader.getResource("/19", 2);
		if (Settings.isInPlay()) {
			// config holds five ints per sub-state: play timer, other timer, minEntries,
			// maxEntries and spawn chance. For example, sub-state 2 reads indices 10 to 14.
			ButtonInput.startTimer(config[Settings.difficulty * 5], false);
		} else {
			ButtonInput.startTimer(config[Settings.difficulty * 5 + 1], false);
		}

		minEntries = config[Settings.difficulty * 5 + 2];
		maxEntries = config[Settings.difficulty * 5 + 3];
		spawnChance = config[Settings.difficulty * 5 + 4];
		System.out.println("Init()");

		if (GameCanvas.backgroundImage != null) {
			GameCanvas.backgroundImage = null;
		}

		spriteSheet = (Sprite) ResourceLoader.getResource("/19", 1);
		buttonPositions = spriteSheet.getFrameOffsets(1);
		hitZones = new int[4][4];
		// Anchors come in x,y pairs per button and get the same +40/+75 screen offset as the
		// sprites. For example, anchor y 100 gives rows 160 to 190.
		hitZones[0][0] = 75 + buttonPositions[1] - 15;
		hitZones[0][1] = 75 + buttonPositions[1] + 15;
		hitZones[0][2] = 40 + buttonPositions[0] - 15;
		hitZones[0][3] = 40 + buttonPositions[0] + 15;
		hitZones[1][0] = 75 + buttonPositions[3] - 15;
		hitZones[1][1] = 75 + buttonPositions[3] + 15;
		hitZones[1][2] = 40 + buttonPositions[2] - 15;
		hitZones[1][3] = 40 + buttonPositions[2] + 15;
		hitZones[2][0] = 75 + buttonPositions[5] - 15;
		hitZones[2][1] = 75 + buttonPositions[5] + 15;
		hitZones[2][2] = 40 + buttonPositions[4] - 15;
		hitZones[2][3] = 40 + buttonPositions[4] + 15;
		hitZones[3][0] = 75 + buttonPositions[7] - 15;
		hitZones[3][1] = 75 + buttonPositions[7] + 15;
		hitZones[3][2] = 40 + buttonPositions[6] - 15;
		hitZones[3][3] = 40 + buttonPositions[6] + 15;
		markerActors = new Actor[2];
		markerActors[0] = new Actor();
		markerActors[0].setSprite(spriteSheet);
		markerActors[1] = new Actor();
		markerActors[1].setSprite(spriteSheet);
		buttonActors = new Actor[4];
		buttonActors[0] = new Actor();
		buttonActors[0].setSprite(spriteSheet);
		buttonActors[1] = new Actor();
		buttonActors[1].setSprite(spriteSheet);
		buttonActors[2] = new Actor();
		buttonActors[2].setSprite(spriteSheet);
		buttonActors[3] = new Actor();
		buttonActors[3].setSprite(spriteSheet);
		cursorActor = new Actor();
		cursorActor.setSprite(spriteSheet);
		cursorActor.setAnimation(0, -1);
		cursorActor.setPosition(40, 75);
		// Rows are created by spawnEntry, so slots at or past entryCount may be null.
		entries = new int[maxEntries][];
		phase = 0;
		entryCount = 0;
		hitCount = 0;
		ButtonInput.setInit(true);
		pressedButtons = new boolean[4];
		resetPressed();
	}

	/** Clears the pressed-button flags. */
	private static void resetPressed() {
		for (int i = 0; i < pressedButtons.length; i++) {
			pressedButtons[i] = false;
		}
	}

	/** Draws the 3x3 answer buttons and registers them as touch buttons. */
	private static void layoutButtons() {
		int sx = 0;
		int sy = 35;
		int idx = 0;
		int selectedId = GameCanvas.getSelectedButtonId();
		GameCanvas.resetButtons();
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				// Cells with an even r+c use a 66 step plus a 33 offset, and odd cells use a 100
				// step. This gives a diamond: (33,68), (100,35), (165,68), (0,135), (99,134),
				// (200,135), (33,200), (100,235), (165,200).
				int step = (r + c) % 2 == 0 ? 66 : 100;
				int off = (r + c) % 2 == 0 ? 33 : 0;
				int x = sx + c * step + off;
				int y = sy + r * step + off;
				// Pressed art sits 9 frames after the normal art, at 34 to 42 instead of 25 to 33.
				int interactiveSpriteID = (idx == selectedId && GameCanvas.isTouchPressed()) ? 25 + idx + 9 : 25 + idx;
				spriteSheet.draw(Graphics2.graphics, interactiveSpriteID, x + 20, y + 20, 0);
				GameCanvas.addButtonEx(keyCodes[idx], x, y, 40, 40, true, idx);
				idx++;
			}
		}
	}
}
