/*
 * Stand-in for the phone maker's canvas class, which ships with the phone and is not available
 * here. It only routes the MIDP key events to the hooks that its subclasses override.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {

  protected void keyPressed(int keyCode) {
    keyPressee(keyCode);
  }

  protected void keyRepeated(int keyCode) {
    keyRepeatee(keyCode);
  }

  protected void keyReleased(int keyCode) {
    keyReleasee(keyCode);
  }

  protected void keyPressee(int keyCode) {
  }

  protected void keyRepeatee(int keyCode) {
  }

  protected void keyReleasee(int keyCode) {
  }
}
