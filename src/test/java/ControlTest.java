import static org.junit.Assert.*;

import org.junit.Test;

public class ControlTest {

    @Test
    public void arrowKeysWalkThePlayerUntilAWall() throws Exception {
        SoftKeyCanvas canvas = Phone.game();
        canvas.hideNotify();
        Thread.sleep(100);
        // Alone in the arena, on the centre of cell (5, 6).
        SpriteKing.monsterCount = 0;
        GameCanvas p = SpriteKing.player;
        p.setTile(5 * 16 + 8, 6 * 16 + 8);

        Phone.key(-3, true);
        Phone.tick(3000, p);
        // Stopped one unit right of column 0's wall, its box 4 units wide each side.
        assertEquals((16 + 4 << 16) + 1, p.worldX);
        assertEquals(6 * 16 + 8 << 16, p.worldY);

        Phone.key(-3, false);
        Phone.key(-2, true);
        Phone.tick(300, p);
        assertTrue(p.worldY > 6 * 16 + 8 << 16);
        Phone.key(-2, false);
        int y = p.worldY;
        Phone.tick(300, p);
        assertEquals(y, p.worldY);
    }
}
