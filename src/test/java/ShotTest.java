/*
 * Tests monsters that fire Projectile slots. Each test builds an open arena with the player on
 * cell (5, 6), configures a monster type, and runs Phone.tick, which calls each actor's engine and
 * then Projectile.update every 50 ms. Results are read from Projectile's static per-slot arrays,
 * indexed by the ids in the monster's summonIds. The last test skips monsters and drives two slots
 * directly through allocate, setPosition and the launch calls.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class ShotTest {

    private GameCanvas p;

    @Before
    public void setUp() {
        Phone.openArena();
        p = Phone.player(5, 6);
    }

    // The arena's shooter: two orbit projectiles and two aimed shots, standing still.
    private GameCanvas shooter() {
        GameCanvas m = Phone.monster(6);
        m.configure(0, 2, 10, 3, 400, 2, 32, 80, 1100, 600, 2, 2, 1, 20, 50, 0);
        m.placeInGroup(1, 0, 5, 3);
        return m;
    }

    @Test
    public void aShooterReleasesItsOrbitThenAimsShotsThatHurtThePlayer() {
        GameCanvas m = shooter();
        // Index 0 is one of the two orbit projectiles and index 2 the first aimed shot, as the
        // shooter's comment describes.
        int orbit = m.summonIds[0];
        int shot = m.summonIds[2];
        boolean released = false;
        boolean aimed = false;
        // The loop stops as soon as a release, an aimed shot and player damage have all been seen,
        // with a cap of 200 ticks.
        for (int t = 0; t < 10000 && !(released && aimed && p.hp < 30); t += 50) {
            Phone.tick(50, p, m);
            // Read from its cooldown: a release from a wall or the player ends within the tick.
            released |= Projectile.cooldown[orbit] > 0;
            aimed |= Projectile.state[shot] != 0;
        }
        assertTrue(released && aimed);
        assertTrue(p.hp < 30);
    }

    @Test
    public void orbitProjectilesCircleLeaveAndComeBackAfterTheirCooldown() {
        GameCanvas m = shooter();
        int id = m.summonIds[1];
        Phone.tick(500, m);
        int cx = m.tileX;
        // The orbit centre is taken 10 units above the monster's tile position, and r is the
        // Manhattan distance from it, which must lie between 19 and 29.
        int cy = m.tileY - 10;
        int r = Math.abs(Projectile.posX[id] - cx) + Math.abs(Projectile.posY[id] - cy);
        assertTrue(r >= 19 && r <= 29);
        int x = Projectile.posX[id];
        Phone.tick(250, m);
        // Five more ticks must have moved the projectile, which shows it is still circling.
        assertTrue(x != Projectile.posX[id]);

        Projectile.release(id);
        assertFalse(Projectile.available[id]);
        // After release the slot stays unavailable through 2000 ms and is available again by 3050
        // ms.
        Phone.tick(2000, m);
        assertFalse(Projectile.available[id]);
        Phone.tick(1050, m);
        assertTrue(Projectile.available[id]);
    }

    @Test
    public void typeSevenFiresFourWays() {
        GameCanvas m = Phone.monster(7);
        m.configure(0, 2, 10, 2, 400, 2, 32, 80, 1100, 600, 4, 0, 1, 0, 50, 0);
        m.placeInGroup(1, 0, 5, 4);
        for (int t = 0; t < 6000 && Projectile.state[m.summonIds[3]] == 0; t += 50) {
            Phone.tick(50, p, m);
        }
        for (int i = 0; i < 4; ++i) {
            assertTrue(Projectile.state[m.summonIds[i]] != 0);
            for (int j = 0; j < i; ++j) {
                // No two of the four shots may share a point after firing.
                assertFalse(Projectile.posX[m.summonIds[i]] == Projectile.posX[m.summonIds[j]]
                        && Projectile.posY[m.summonIds[i]] == Projectile.posY[m.summonIds[j]]);
            }
        }
    }

    @Test
    public void theBossGoesFromMeleeToShotsAndBack() {
        GameCanvas m = Phone.monster(11);
        m.configure(0, 2, 100, 0, 300, 1, 28, 80, 1100, 600, 0, 0, 1, 0, 50, 0);
        m.placeInGroup(1, 0, 5, 4);
        String phases = "0";
        SpriteKing.cheatMode = true;
        // phases gains one digit per change of the static bossPhase, and the loop stops at four
        // digits. cheatMode is turned off afterwards so later tests start without it.
        for (int t = 0; t < 30000 && phases.length() < 4; t += 50) {
            Phone.tick(50, p, m);
            // '0' + bossPhase is an int compared with the char, which holds for single-digit
            // phases.
            if (phases.charAt(phases.length() - 1) != '0' + GameCanvas.bossPhase) {
                phases += GameCanvas.bossPhase;
            }
        }
        SpriteKing.cheatMode = false;
        assertEquals("0120", phases);
        // 7 * (16 << 14) equals 28 << 16, that is 28 units in the 16.16 fixed point used for
        // positions, matching the 28 passed to configure.
        assertEquals(7 * (16 << 14), m.attackRange);
        assertEquals(1, m.attackStyle);
    }

    private static void fly(int ms) {
        // Only projectiles advance here, so the monster and the player stay where they are.
        for (int t = 0; t < ms; t += 50) {
            Projectile.update(50);
        }
    }

    @Test
    public void shotsHitOnlyTheirSideAndEndOnWalls() {
        GameCanvas m = Phone.still(3, 6);
        m.attackCooldown = -1;
        p.attackCooldown = -1;
        int enemy = Projectile.allocate(1);
        int friend = Projectile.allocate(2);
        Projectile.damage[enemy] = 3;
        Projectile.damage[friend] = 3;

        // Past the monster into the player, then past the player into the monster.
        Projectile.setPosition(20 << 16, 93 << 16, enemy);
        // Flying from x 20 to 150 crosses the monster's column at x 56 and then the player's at x
        // 88. The enemy shot must leave the monster's 8 hp untouched and hurt the player.
        Projectile.launchAt(150, 93, 100, enemy);
        fly(1000);
        assertEquals(0, Projectile.state[enemy]);
        assertEquals(8, m.hp);
        assertTrue(p.hp < 30);
        Projectile.setPosition(150 << 16, 93 << 16, friend);
        Projectile.launchAt(20, 93, 100, friend);
        fly(1000);
        assertEquals(0, Projectile.state[friend]);
        assertTrue(m.hp < 8);

        // From (88, 60) at angle 270 the shot is still flying after 200 ms and is gone by 400 ms.
        // It must end between y 16 and 32, in solid row 1.
        Projectile.setPosition(88 << 16, 60 << 16, enemy);
        Projectile.launchAngle(270, 100, enemy);
        fly(200);
        assertTrue(Projectile.state[enemy] != 0);
        fly(200);
        assertEquals(0, Projectile.state[enemy]);
        assertTrue(Projectile.posY[enemy] < 32 && Projectile.posY[enemy] > 16);
    }
}
