/*
 * Before the splash ends, currentTime reads 0 and openResource and currentDisplayable give null.
 * Once the arena shows, they follow the system clock, load resources and return the game canvas,
 * and all three key checks are false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class IntegrityTest {

    @Test
    public void helpersAreGatedUntilTheSplashEndsAndTheChecksPass() throws Exception {
        Phone.boot("SpriteKing");
        assertEquals(0, GameCanvas.currentTime());
        assertNull(GameCanvas.openResource(SpriteKing.class, "/player.png"));
        assertNull(GameCanvas.currentDisplayable());

        SoftKeyCanvas canvas = Phone.arenaShown();
        assertTrue(Math.abs(GameCanvas.currentTime() - System.currentTimeMillis()) < 1000);
        assertNotNull(GameCanvas.openResource(SpriteKing.class, "/player.png"));
        assertSame(canvas, GameCanvas.currentDisplayable());
        assertFalse(GameCanvas.checkKey0());
        assertFalse(GameCanvas.checkKey1());
        assertFalse(GameCanvas.checkKey2());
    }
}
