// STAND-IN: minigame type 6, which has no class in the code; see Minigame.
final class Minigame6 extends Minigame {
}
