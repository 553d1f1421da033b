// STAND-IN: minigame type 2, which has no class in the code; see Minigame.
final class Minigame2 extends Minigame {
}
