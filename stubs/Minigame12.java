// STAND-IN: minigame types 12, 14 and 15, which have no class in the code; see Minigame.
final class Minigame12 extends Minigame {
}
