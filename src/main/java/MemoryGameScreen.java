/**
 * Quiz mini-game: each round shows a question with four shuffled answers.
 * Rounds are read from a table of strings loaded from a resource.
 */
public final class MemoryGameScreen implements GameConstants {

	/* ---- Game phase flow ---- */
	/** 0 = waiting to start, 1 and 3 = result countdown, 2 = interactive play, 4 = exiting */
	private static int phase;

	/* ---- Round data ---- */
	private static int roundIndex;          // current quiz round
	/**
	 * loadRound always sets this to 3, because the fourth choice is the one taken from the tail of
	 * roundData; shuffleStrings then moves it along with that string.
	 */
	private static byte answerIndex;        // correct answer position (0-3)
	private static String[] roundData;      // question and three choices per round, then one extra choice per round
	private static String[] roundChoices;   // shuffled answer choices for current round
	/**
	 * release never clears this, so a later initRound continues from the round after the last one
	 * played instead of picking a random start.
	 */
	private static int lastIndex = -1;      // last played round (-1 = none yet)
	private static byte selectedIndex;      // player's selected answer (-1 = none)
	private static int timeLeft;

	private static int score;
	private static int state;
	private static boolean answered;

	private static Actor board;
	private static Sprite background;

	@SuppressWarnings("unused")
	private static void render() {
		clearScreen();

		switch (phase) {
			case 2:
				drawStatus();
				drawOptions();
				addChoiceButtons();
				break;
			default:
				break;
		}
	}

	private static void drawStatus() {
		final int frameWidth = ButtonInput.getIconSprite().getWidth(3);
		ButtonInput.getIconSprite().setPalette(3);
		Utils.drawFrame(10, 36, frameWidth, 123);

		// Each round owns four consecutive entries, so round 5's question is roundData[20] and its
		// three choices are roundData[21] to roundData[23].
		final String question = roundData[roundIndex * 4];
		TextPager.setTextOptions(question, TextRenderer.getSmallFont(), 1, 14, 51, 156, 156, 4, false, true);
		TextPager.update(false);

		// Animation 1 is set once by initRound; when it finishes, the board switches to animation
		// 0 for the rest of play.
		if (board.animation == 1 && board.isFinished()) {
			board.setAnimation(0, -1);
		}
		board.draw();
	}

	private static void drawOptions() {
		for (int i = 0; i < 4; i++) {
			Utils.drawFrame(10, 163 + (30 * i), 219, 26);

			// A selectedIndex of -1 matches no row; once an answer is given, its row stays
			// highlighted until the next round resets it to -1.
			if (selectedIndex == i) {
				Graphics2.graphics.setColor(0xBC21E9);
				Graphics2.graphics.fillRect(15, 163 + (30 * i) + 5, 209, 16);
			}

			TextRenderer.getSmallFont().setPalette(1);

			// Rows are labelled 1 to 4, matching keys 7 to 10 in handleInput.
			TextRenderer.getSmallFont().drawText(
					Graphics2.graphics,
					(i + 1) + ". " + roundChoices[i],
					18,
					171 + (30 * i),
					20);
		}

	}

	private static void clearScreen() {
		Graphics2.setColor(0x000000);
		Graphics2.graphics.fillRect(0, 0, 240, 320);
		background.draw(Graphics2.graphics, 1, 0, 0, 0);
	}

	private static void setPhase(final int newPhase) {
		phase = newPhase;

		switch (newPhase) {
			case 1:
			case 3:
				timeLeft = 1000;
				break;
			default:
				break;
		}
	}

	private static void updateLogic() {
		switch (phase) {
			case 0:
				if (ButtonInput.gameSprite.isFinished()) {
					setPhase(2);
				}
				break;
			case 1:
			case 3:
				timeLeft -= Graphics2.frameTime;

				// Phase 1 reports a win and phase 3 a loss; either way phase 4 follows and closes
				// the game on the next update.
				if (timeLeft < 0) {// MILLIS BEFORE NEXT STATE
					ButtonInput.setWon(phase == 1);
					timeLeft = 6000;
					ButtonInput.startTimer(0, false);
					setPhase(4);
					break;
				}
				break;
			case 2:

				switch (state) {
					case 0:
						if (board != null) {
							board.update(Graphics2.frameTime);
						}

						// handleInput sets answered; state 1 then waits for the success or fail
						// cursor to finish before loading the next round.
						if (answered) {
							state = 1;
						}
						break;
					case 1:
						if (ButtonInput.isCursorDone()) {
							roundIndex++;
							// Only rounds 0 to 154 are played, the same range initRound draws its
							// random start from.
							if (roundIndex >= 155) {
								roundIndex = 0;
							}
							selectedIndex = -1;
							loadRound();
							lastIndex = roundIndex;
							state = 0;
						}
						break;
				}

				// When the ButtonInput timer runs out outside level-controlled play, the game ends
				// through phase 1, so the countdown reports it as won.
				if (phase != 3
						&& phase != 1
						&& ButtonInput.getTimeRemaining() <= 0
						&& !LevelController.active) {
					ButtonInput.hideCursor();
					setPhase(1);
					return;
				}

				break;
			case 4:

				ButtonInput.closeGame();
				// No case matches -1, so closeGame runs only once.
				setPhase(-1);

				return;
		}
	}

	private static void addChoiceButtons() {
		GameCanvas.resetButtons();

		for (int i = 0; i < 4; i++) {
			GameCanvas.addButton(
					LayoutConstants.choiceKeys[i],
					10,
					165 + (i * 30),
					210,
					28);
		}
	}

	private static void loadRound() {
		for (int i = 0; i < 3; i++) {
			roundChoices[i] = roundData[(roundIndex * 4) + 1 + i];
		}

		// The extra choices start after the 156 four-entry blocks, at index 624, so round 3 reads
		// roundData[627].
		roundChoices[3] = roundData[(156 * 4) + roundIndex];

		answerIndex = 3;

		shuffleStrings(roundChoices);

		answered = false;
	}

	// Shuffles the choices while keeping answerIndex on the correct one
	private static void shuffleStrings(String[] arr) {
		// Each position is swapped with a random target while answerIndex follows the correct
		// string: with answerIndex 3, i = 0 and target 3, the correct string moves to 0 and
		// answerIndex becomes 0.
		for (int i = 0; i < arr.length; i++) {
			final String temp = arr[i];
			Graphics2.randomInRange(0, 10);
			final int random = Graphics2.toFixed(Graphics2.randomInRange(0, 10));
			// Values are 8.8 fixed point, so 10 << 8 is 10.0 and the draw becomes a fraction that
			// the next line scales by arr.length - 1, giving a target from 0 to 3.
			final int randomAmount = Graphics2.divide(random, 10 << 8);
			final int swapWith = Graphics2.fromFixed(Graphics2.mulFixed(randomAmount, arr.length - 1 << 8));

			final int target = Graphics2.abs(swapWith);

			if (i == answerIndex) {
				answerIndex = (byte) target;
			} else if (target == answerIndex) {
				answerIndex = (byte) i;
			}

			arr[i] = arr[target];
			arr[target] = temp;
		}
	}

	private static void handleInput() {
		switch (phase) {
			case 2:

				switch (state) {
					case 0:
						final int key = Graphics2.getLastKey();
						switch (key) {
							case 7:
							case 8:
							case 9:
							case 10:

								// Keys 7, 8, 9 and 10 map to choices 0, 1, 2 and 3.
								selectedIndex = (byte) ((key - 6) - 1);

								if (selectedIndex == answerIndex) {
									ButtonInput.showCursorSuccessCentered();
									score++;
									ButtonInput.setPlayerScore(score);
								} else {
									ButtonInput.showCursorFailCentered();
								}

								// Only state 0 accepts keys, so one answer is taken per round;
								// state 1 ignores input until the next round loads.
								answered = true;
								break;
						}
						break;

				}

				break;
		}

	}

	public static void runState(int newState) {
		// Ids 3 to 6 dispatch to update, input, render and release; 1 keeps loading until loadNext
		// returns false, then builds the round; only 0 and 7 reach the resource queueing below.
		switch (newState) {
			case 1:
				if (ResourceLoader.loadNext()) {
					return;
				}

				initRound();
				ResourceLoader.finishLoading();
				return;
			case 2:

				// Play lasts 60 seconds when Settings.isInPlay is false and 45 seconds otherwise.
				if (!Settings.isInPlay()) {
					ButtonInput.startTimer(60000, true);
				} else {
					ButtonInput.startTimer(45000, true);
				}

				ButtonInput.setInit(true);
				return;
			case 0:
				break;
			case 3:
				updateLogic();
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
				// Releasing before queueing "/17" again makes the next load rebuild every round
				// field through initRound.
				release();
				break;
			default:
				return;
		}
		final byte[] resourceTypes = {8};
		final String[] resourcePaths = {"/17"};
		final int[] loadFlags = {3};

		ResourceLoader.beginCategory(18);
		ResourceLoader.queue(resourceTypes, resourcePaths, loadFlags, 2);

		ButtonInput.startTimer(0, false);
	}

	private static void release() {
		background = null;
		roundData = null;
		roundChoices = null;
		board = null;

		// Phase, score and lastIndex keep their values here; initRound resets phase and score.
		state = 0;
	}

	private static void initRound() {
		if (GameCanvas.backgroundImage != null) {
			GameCanvas.backgroundImage = null;
		}

		// Only the first session starts at a random round.
		if (lastIndex == -1) {
			roundIndex = Graphics2.randomInRange(0, 155);
		} else {
			roundIndex = lastIndex + 1;
		}

		score = 0;
		selectedIndex = -1;

		background = (Sprite) ResourceLoader.getResource("/17", 1);
		roundData = (String[]) ResourceLoader.getResource("/17", 2);
		roundChoices = new String[4];

		board = new Actor();
		board.setSprite(Settings.getCursor().sprite);
		board.setAnimation(1, 1);
		board.setPosition(200, 160);

		loadRound();

		phase = 0;
		state = 0;
	}
}
