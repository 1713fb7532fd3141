import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test
    public void theSplashGivesWayToAMovingArena() throws Exception {
        SoftKeyCanvas canvas = Phone.game();
        assertEquals(4, SpriteKing.monsterCount);
        // The two party members are armed with the party's shot kinds.
        java.lang.reflect.Field f = SpriteKing.class.getDeclaredField("party");
        f.setAccessible(true);
        GameCanvas[] party = (GameCanvas[]) f.get(null);
        assertEquals(2, Projectile.kind[party[0].summonIds[2]]);
        assertEquals(5, Projectile.kind[party[1].summonIds[7]]);
        assertEquals(176, GameHost.screenWidth);
        assertEquals(220, GameHost.screenHeight);
        int[] at = new int[4];
        for (int i = 0; i < 4; ++i) {
            at[i] = SpriteKing.monsters[i].worldX + SpriteKing.monsters[i].worldY;
        }
        Thread.sleep(1500);
        int moved = 0;
        for (int i = 0; i < 4; ++i) {
            if (SpriteKing.monsters[i].worldX + SpriteKing.monsters[i].worldY != at[i]) {
                ++moved;
            }
        }
        assertTrue(moved > 0);

        // Paused, every actor is drawn; the player, drawn last, shows its sheet's colour.
        canvas.hideNotify();
        Thread.sleep(100);
        Image shot = Image.createImage(176, 220);
        canvas.paint(shot.getGraphics());
        GameCanvas p = SpriteKing.player;
        int[] body = new int[16 * 24];
        shot.getRGB(body, 0, 16, p.tileX - 8, p.tileY - 24, 16, 24);
        int own = 0;
        for (int i = 0; i < body.length; ++i) {
            if ((body[i] & 0xffffff) == 0x3050e0) {
                ++own;
            }
        }
        assertTrue(own > 300);
        // The shooter's first orbit projectile circles it, or has been sent out.
        GameCanvas shooter = SpriteKing.monsters[3];
        int id = shooter.summonIds[0];
        assertTrue(Math.abs(Projectile.posX[id] - shooter.tileX) + Math.abs(Projectile.posY[id] - (shooter.tileY - 13)) >= 19);

        // Each tick clears the contacts GameCanvas marked as handled.
        for (int i = 0; i < 4; ++i) {
            SpriteKing.monsters[i].alreadyHit = true;
        }
        canvas.showNotify();
        Thread.sleep(300);
        for (int i = 0; i < 4; ++i) {
            assertFalse(SpriteKing.monsters[i].alreadyHit);
        }
    }
}
