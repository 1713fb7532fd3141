import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashThenArenaWithMovingActors() throws Exception {
        assertEquals(0, GameCanvas.currentTime());
        SoftKeyCanvas canvas = Phone.game();
        assertNotNull(SpriteKing.player);
        assertEquals(4, SpriteKing.monsterCount);
        assertEquals(176, GameHost.screenWidth);
        assertEquals(220, GameHost.screenHeight);
        int[] x = new int[4];
        for (int i = 0; i < 4; ++i) {
            x[i] = SpriteKing.monsters[i].worldX + SpriteKing.monsters[i].worldY;
        }
        int clock = SpriteKing.clock;
        Thread.sleep(1500);
        assertTrue(SpriteKing.clock > clock);
        int moved = 0;
        for (int i = 0; i < 4; ++i) {
            if (SpriteKing.monsters[i].worldX + SpriteKing.monsters[i].worldY != x[i]) {
                ++moved;
            }
        }
        assertTrue(moved > 0);
    }
}
