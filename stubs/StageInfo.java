// STAND-IN: minigame type 5, which has no class in the code; see Minigame.
final class StageInfo extends Minigame {
    /** Index into the "/29" string table 0 for the "%s" of type 5's tutorial text. */
    static int getNameIndex() {
        return 0;
    }
}
