/**
 * The game screen's current state. SoftKeyCanvas paints only the game, without soft keys, in
 * state 5.
 */
public class GameState {

  public static int current;
}
