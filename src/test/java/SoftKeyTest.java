import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SoftKeyTest {

    // Counts white label pixels in the soft key band, from x0 to x0 + 60.
    private static int labelPixels(SoftKeyCanvas canvas, int x0) {
        Image shot = Image.createImage(176, 220);
        canvas.paint(shot.getGraphics());
        int[] band = new int[60 * 18];
        shot.getRGB(band, 0, 60, x0, 202, 60, 18);
        int white = 0;
        for (int i = 0; i < band.length; ++i) {
            if ((band[i] & 0xffffff) == 0xffffff) {
                ++white;
            }
        }
        return white;
    }

    @Test
    public void softKeysLabelsPauseAndExit() throws Exception {
        SoftKeyCanvas canvas = Phone.game();
        // Exit sits on the left; OK goes right; state 5 hides both.
        assertTrue(labelPixels(canvas, 0) > 0);
        assertEquals(0, labelPixels(canvas, 116));
        canvas.setSoftKey(new Command("Go", Command.OK, 1), null);
        assertTrue(labelPixels(canvas, 116) > 0);
        GameState.current = 5;
        assertEquals(0, labelPixels(canvas, 0) + labelPixels(canvas, 116));
        GameState.current = 0;

        // Other keys reach the game; the right soft key's OK command leaves it running.
        Phone.key(-4, true);
        assertEquals(1, SpriteKing.player.firstDirection());
        Phone.key(-4, false);
        assertEquals(-1, SpriteKing.player.firstDirection());
        Phone.key(-22, true);
        canvas.keyRepeated(-21);
        assertTrue(Phone.ticking());

        // Hide pauses and show resumes; show(false) skips the next hide and show(true) the show
        // its own switch brings.
        canvas.hideNotify();
        assertFalse(Phone.ticking());
        canvas.showNotify();
        assertTrue(Phone.ticking());
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Canvas other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        canvas.show(false);
        display.setCurrent(other);
        assertTrue(Phone.ticking());
        display.setCurrent(canvas);
        display.setCurrent(other);
        assertFalse(Phone.ticking());
        canvas.show(true);
        assertFalse(Phone.ticking());
        canvas.showNotify();
        assertTrue(Phone.ticking());
        // The phone pausing and restarting the MIDlet does the same.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(Phone.ticking());
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Phone.ticking());

        // The left soft key's Exit ends the game for good.
        Phone.key(-21, true);
        assertFalse(Phone.ticking());
        canvas.showNotify();
        assertFalse(Phone.ticking());
    }
}
