/*
 * Checks the frame codes that frameCode gives for facing, walking, stun and death, where the low
 * byte picks the frame and 0x100 mirrors it, and where drawX and drawY place the drawn frame.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FrameTest {

    @Test
    public void framesFollowFacingMotionAndHarmAndMirrorToTheRight() {
        Phone.openArena();
        GameCanvas p = Phone.player(5, 6);
        assertEquals(6, p.frameCode());
        p.setDirection(0);
        assertEquals(3, p.frameCode());
        p.clearDirections();
        p.setDirection(1);
        // Facing right is frame 0 with the mirror bit, which paintActor turns into TRANS_MIRROR,
        // and walking shows frame 1 mirrored.
        assertEquals(0x100, p.frameCode());
        boolean stepped = false;
        for (int t = 0; t < 400; t += 50) {
            Phone.tick(50, p);
            stepped |= p.frameCode() == 0x101;
        }
        assertTrue(stepped);
        assertEquals(6 * 16 + 8 - 24, p.drawY());

        p.clearDirections();
        p.setDirection(2);
        p.stunTimer = 100;
        p.hitRecently = true;
        assertEquals(8, p.frameCode());
        // A dead player shows 6 while deathTimer is 2000 and 10 once it reaches 1000.
        p.hp = 0;
        p.deathTimer = 2000;
        assertEquals(6, p.frameCode());
        p.deathTimer = 1000;
        assertEquals(10, p.frameCode());
    }

    @Test
    public void aMonsterFrameIsAnchoredFromTheRightWhenMirrored() {
        Phone.openArena();
        Phone.player(1, 2);
        GameCanvas m = Phone.monster(3);
        m.configure(0, 2, 10, 2, 300, 1, 16, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 5, 6);
        Phone.tick(50, m);
        m.heightOffset = 3;
        int row = GameCanvas.frameSlots[3];
        m.facingLeft = false;
        assertEquals(0, m.frameCode());
        assertEquals(m.tileX - 16, m.drawX(row, 0));
        m.facingLeft = true;
        assertEquals(0x100, m.frameCode());
        // Mirrored, the same monster frame is drawn 11 units left of tileX instead of 16.
        assertEquals(m.tileX - 11, m.drawX(row, 0));
        assertEquals(-1, m.drawX(row, 3));
        assertEquals(m.tileY - 20 - 3, m.drawY());
    }
}
