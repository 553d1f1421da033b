/**
 * STAND-IN, not the game's own code. Minigame types 2, 5, 6, 12 (also 14 and 15) and 16 have no class
 * anywhere in the code, so this placeholder (with Minigame2, StageInfo, Minigame6, Minigame12 and
 * Minigame16, the names the host dispatches to) only follows the host's dispatch contract
 * (ButtonInput.dispatchScreen): codes 0 and 7 queue the type's pack under its loader category and
 * stop the timer, 1 builds once the loader is done, 2 starts the timer, 3 updates, 4 reads input,
 * 5 draws, 6 releases, 9 resets the field. The screen shows the game's name; confirming (FIRE or 5)
 * ends the round with a win, and the time running out ends it with a loss, through setWon,
 * hideCursor and then closeGame.
 */
class Minigame {


    /** Above any opponent score the "/26" ranges can give, so a confirmed round ranks first. */
    private static final int WIN_SCORE = 999;

    /** 0 waits for the intro, 1 plays, 2 shows the feedback, 3 closes, 4 is done. */
    private static int phase;
    private static int countdown;
    private static boolean won;
    private static Object art;

    static void handle(int code) {
        switch (code) {
            case 0:
                break;
            case 1:
                if (!ResourceLoader.loadNext()) {
                    art = ResourceLoader.getResource(pack(), 1);
                    phase = 0;
                    ResourceLoader.finishLoading();
                }
                return;
            case 2:
                ButtonInput.startTimer(Settings.isInPlay() ? 45000 : 60000, true);
                ButtonInput.setInit(true);
                // The whole play area confirms on touch.
                GameCanvas.resetButtons();
                GameCanvas.addButton(-5, 0, 40, 240, 240);
                return;
            case 3:
                update();
                return;
            case 4:
                if (!Graphics2.isKeyPressed(5) && !Graphics2.isKeyPressed(11)) {
                    return;
                }
                if (LevelController.active) {
                    // A tutorial's practice half-page goes on to its next page when confirmed.
                    if (!LevelController.aligned) {
                        LevelController.nextPage();
                    }
                } else if (phase == 1) {
                    ButtonInput.setPlayerScore(WIN_SCORE);
                    ButtonInput.showCursorSuccessCentered();
                    finish(true);
                }
                return;
            case 5:
                draw();
                return;
            case 6:
                art = null;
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
                art = null;
                break;
            case 9:
                phase = 0;
                return;
            default:
                return;
        }
        ResourceLoader.beginCategory(ButtonInput.getGameCategory(ButtonInput.currentGameType));
        ResourceLoader.queue(new byte[] {8}, new String[] {pack()}, new int[] {1}, 2);
        ButtonInput.startTimer(0, false);
    }

    /** The type's pack, one of the packs no other code reads; its entry 1 is optional art. */
    private static String pack() {
        switch (ButtonInput.currentGameType) {
            case 2:
                return "/3";
            case 5:
                return "/4";
            case 6:
                return "/6";
            case 16:
                return "/12";
            default:
                return "/10";
        }
    }

    private static void update() {
        switch (phase) {
            case 0:
                if (ButtonInput.gameSprite.isFinished() && !LevelController.active) {
                    phase = 1;
                }
                break;
            case 1:
                if (ButtonInput.getTimeRemaining() <= 0L) {
                    ButtonInput.showCursorFailCentered();
                    finish(false);
                }
                break;
            case 2:
                countdown -= Graphics2.frameTime;
                if (countdown < 0) {
                    ButtonInput.setWon(won);
                    ButtonInput.hideCursor();
                    phase = 3;
                }
                break;
            case 3:
                ButtonInput.closeGame();
                phase = 4;
                break;
            default:
                break;
        }
    }

    /** One second of feedback before the round is closed. */
    private static void finish(boolean hasWon) {
        won = hasWon;
        countdown = 1000;
        phase = 2;
    }

    private static void draw() {
        if (art instanceof Sprite) {
            ((Sprite) art).draw(Graphics2.graphics, 0, 0, 0, 0);
        }
        TextRenderer.drawText(0, Graphics2.getString(ButtonInput.nameTextForGameType(ButtonInput.currentGameType)), 120, 150, 3);
        if (phase == 1) {
            ResultScreen.drawBlinkingPrompt(120, 190);
        }
    }
}
