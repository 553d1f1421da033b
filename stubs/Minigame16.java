// STAND-IN: minigame type 16, which has no class in the code; see Minigame.
final class Minigame16 extends Minigame {
}
