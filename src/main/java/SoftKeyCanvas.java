import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoftKeyCanvas extends Canvas {

  protected GameHost game = null;
  private boolean skipShowNotify = false;
  private boolean skipHideNotify = false;
  private Command leftCommand = null;
  private Command rightCommand = null;
  private Image leftImage = null;
  private Image rightImage = null;
  private int textColor = 0;
  private Font labelFont = null;
  private int leftLabelY = 0;
  private int rightLabelY = 0;

  public SoftKeyCanvas() {

    setFullScreenMode(true);

    game = null;
    skipShowNotify = false;
    skipHideNotify = false;
    leftCommand = null;
    rightCommand = null;
    leftImage = null;
    rightImage = null;

    setTextColor(0xFFFFFFFF);
    labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD
        , Font.SIZE_SMALL);

  }

  public void setGame(GameHost game) {
    this.game = game;
  }

  /**
   * Called when the system wants the canvas to paint itself.
   */
  public void paint(Graphics g) {
    // Any Throwable, including one from an unset game, is swallowed here.
    try {
      // paint game
      game.paintGame(g);

      // paint soft keys
      if (GameState.current != 5) {
        // In state 5 only the game is painted.
        drawSoftKeys(g);
      }

    } catch (Throwable e) {
    }
  }

  /**
   * Called when a key has been pressed.
   */
  protected void keyPressed(int keyCode) {
    try {
      if (keyCode == -21) { // left soft key
        if (leftCommand != null) {
          game.commandAction(leftCommand, this);
        }
      } else if (keyCode == -22) { // right soft key
        if (rightCommand != null) {
          game.commandAction(rightCommand, this);
        }
      } else {
        game.handleKeyPressed(keyCode);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Called when a key is pressed and held.
   */
  protected void keyRepeated(int keyCode) {

    try {
      // Soft keys act only on press, so their repeats never reach the game.
      if ((keyCode != -21) && (keyCode != -22)) {
        game.handleKeyRepeated(keyCode);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Called when a key has been released.
   */
  protected void keyReleased(int keyCode) {
    try {
      if ((keyCode != -21) && (keyCode != -22)) {
        game.handleKeyReleased(keyCode);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Called when this canvas is hidden.
   */
  protected void hideNotify() {
    try {
      // The flag is one-shot and skips only a single notification.
      if (skipHideNotify) {
        skipHideNotify = false;
      } else {
        game.pauseApp();
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Called when this canvas is shown.
   */
  protected void showNotify() {
    try {
      if (skipShowNotify) {
        skipShowNotify = false;
      } else {
        game.resumeApp();
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Switches to or from this canvas. This is usefull to work around
   * two problems. Using <code>Display.setCurrent()</code> to switch
   * to this canvas always calls showNotify() and switching to another canvas
   * always calls hideNotify(). The first problem occures when switching
   * from this canvas to a canvas that doesn't extends this class. In this
   * case only hideNotify() must be called. The second problem occures when
   * a canvas that doesn't extend this class is launched and switched to this
   * canvas. In this case only showNotify() must be called.
   *
   * @param state set "true" to switch to canvas otherwise
   *        "false" to switch to system.
   */
  public void show(boolean state) {
    // The skip flag is set before setCurrent so that the showNotify it triggers does not call
    // resumeApp. Unlike the rest of this class, this is not wrapped in a try, and it needs setGame
    // to have been called first.
    if (state) {
      skipShowNotify = true;
      Display.getDisplay(game).setCurrent(this);
    } else {
      // Only arms the flag; the caller switches the display itself, and the next hideNotify then
      // skips pauseApp.
      skipHideNotify = true;
    }
  }

  /**
   * Sets the softkey.
   * @param command A command object that identifies command and adds it to the Canvas.
   * @param image Image to display for this Command. Can be null if there is no image.
   */
  public void setSoftKey(Command command, Image image) {
    // Centres the label in an 18-pixel band at the bottom. With screenHeight 220 and font height
    // 12, Y is 202 + 3 = 205. An image taller than 18 gives a negative offset and sits above the
    // band.
    int labelY = GameHost.screenHeight - 18;

    labelY += ((image == null)
          ? ((18 - labelFont.getHeight()) >> 1)
          : ((18 - image.getHeight()) >> 1));

    switch (command.getCommandType()) {
      case Command.SCREEN:
      case Command.OK:
      case Command.HELP:
      case Command.ITEM:
        rightCommand = command;
        rightImage = image;
        rightLabelY = labelY;
        break;
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
        leftCommand = command;
        leftImage = image;
        leftLabelY = labelY;
        break;
    }
  }

  /**
   * Clears the softkey for this command.
   * @param command Command object that has been used for the missing softkey.
   */
  public void clearSoftKey(Command command) {
    // Label Y values are kept, so drawSoftKeys still clips using the cleared side's old row.
    switch (command.getCommandType()) {
      case Command.SCREEN:
      case Command.OK:
      case Command.HELP:
      case Command.ITEM:
        rightCommand = null;
        rightImage = null;
        break;
      case Command.BACK:
      case Command.CANCEL:
      case Command.STOP:
      case Command.EXIT:
        leftCommand = null;
        leftImage = null;
        break;
    }
  }

  /**
   * Set the text color.
   */
  public void setTextColor(int color) {
    textColor = color;
  }

  /**
   * Draws the Soft keys
   */
  private void drawSoftKeys(Graphics g) {
    // Clip starts one pixel above the higher label row so the upward shadow pass is not cut off. A
    // side that was never set keeps Y 0, which gives -1 and leaves the clip covering the whole
    // screen.
    int y0 = Math.min(leftLabelY, rightLabelY) - 1;
    g.setClip(0, y0, GameHost.screenWidth, GameHost.screenHeight - y0);

    g.setFont(labelFont);
    g.setColor(textColor);

    if (leftCommand != null) {
      if (leftImage != null) {
        g.drawImage(leftImage, 2, leftLabelY, g.TOP | g.LEFT);
      } else {
        int x = 3;
        int y = leftLabelY;

        //Shadow
        g.setColor(0);
        // Black copies offset one pixel in four directions, drawn before the text, give it an
        // outline.
        g.drawString(leftCommand.getLabel(), x - 1, y, g.TOP | g.LEFT);
        g.drawString(leftCommand.getLabel(), x, y - 1, g.TOP | g.LEFT);
        g.drawString(leftCommand.getLabel(), x + 1, y, g.TOP | g.LEFT);
        g.drawString(leftCommand.getLabel(), x, y + 1, g.TOP | g.LEFT);
        //Text
        g.setColor(textColor);
        g.drawString(leftCommand.getLabel(), x, y, g.TOP | g.LEFT);
      }
    }

    if (rightCommand != null) {
      if (rightImage != null) {
        g.drawImage(rightImage, GameHost.screenWidth - 2, rightLabelY, g.TOP | g.RIGHT);
      } else {
        int x = GameHost.screenWidth - 2;
        int y = rightLabelY;

        //Shadow
        g.setColor(0);
        g.drawString(rightCommand.getLabel(), x - 1, y, g.TOP | g.RIGHT);
        g.drawString(rightCommand.getLabel(), x, y - 1, g.TOP | g.RIGHT);
        g.drawString(rightCommand.getLabel(), x + 1, y, g.TOP | g.RIGHT);
        g.drawString(rightCommand.getLabel(), x, y + 1, g.TOP | g.RIGHT);
        //Text
        g.setColor(textColor);
        g.drawString(rightCommand.getLabel(), x, y, g.TOP | g.RIGHT);
      }
    }
  }

}
