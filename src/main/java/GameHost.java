import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * What SoftKeyCanvas calls on its game. The game sets screenWidth and screenHeight from its
 * canvas before the first setSoftKey.
 */
public abstract class GameHost extends MIDlet implements CommandListener {

  public static int screenWidth;
  public static int screenHeight;

  public abstract void paintGame(Graphics g);

  public abstract void handleKeyPressed(int keyCode);

  public abstract void handleKeyRepeated(int keyCode);

  public abstract void handleKeyReleased(int keyCode);

  public abstract void resumeApp();

  public abstract void pauseApp();
}
