/*
 * Tests contact combat between the player on cell (3, 6) and monsters: bump damage and knockback,
 * how takeDamage scales and shields a hit, death, and the melee, charger and jumper behaviours
 * that configure selects. Counters, item counts, cheat and shield are static, so each test resets
 * what it changes. attackCooldown is set to -1 before a hit so the hit is not ignored.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MeleeTest {

    private GameCanvas p;

    @Before
    public void setUp() {
        Phone.openArena();
        p = Phone.player(3, 6);
    }

    @Test
    public void walkingIntoAMonsterHitsAndKnocksItBack() {
        GameCanvas m = Phone.still(5, 6);
        p.setDirection(1);
        Phone.tick(1000, p, m);
        assertEquals(6, m.hp);
        // A loss of 2 leaves 6 of 8. The monster is pushed toward +x, the player recoils toward
        // -x, and its direction is cleared.
        assertEquals(5984, m.knockX);
        assertEquals(-2720, p.knockX);
        assertEquals(-1, p.firstDirection());
    }

    @Test
    public void bumpDamageTakesTheItemBonusAndTheCheatValue() {
        // Phone.random fixes the roll so the damage is exact: the bump costs 4 with three of item
        // 0, and 6 more with cheatMode.
        Phone.random(63);
        GameCanvas m = Phone.still(4, 6);
        m.hp = 100;
        m.attackCooldown = -1;
        SpriteKing.itemCounts[0] = 3;
        p.attackRole(m);
        assertEquals(96, m.hp);
        m.attackCooldown = -1;
        SpriteKing.cheatMode = true;
        p.attackRole(m);
        assertEquals(90, m.hp);
        SpriteKing.cheatMode = false;
        SpriteKing.itemCounts[0] = 0;
    }

    @Test
    public void takeDamageScalesRoundsAndHalves() {
        p.attackCooldown = -1;
        Phone.random(0);
        // With roll 0 a hit of 10 costs 8; with roll 63 and one of item 1, a hit of 7 costs 4.
        assertTrue(p.takeDamage(10));
        assertEquals(22, p.hp);
        // The cooldown a hit starts ignores the next one.
        assertFalse(p.takeDamage(10));
        assertEquals(22, p.hp);

        Phone.random(63);
        p.attackCooldown = -1;
        SpriteKing.itemCounts[1] = 1;
        p.takeDamage(7);
        assertEquals(18, p.hp);
        SpriteKing.itemCounts[1] = 0;

        // Shield level 1 with two hits left halves the 8 to 4 and takes the 1 whole, and after
        // these two hits the level is 0.
        SpriteKing.shieldLevel = 1;
        SpriteKing.shieldHits = 2;
        p.attackCooldown = -1;
        p.takeDamage(8);
        assertEquals(14, p.hp);
        p.attackCooldown = -1;
        p.takeDamage(1);
        assertEquals(13, p.hp);
        assertEquals(0, SpriteKing.shieldLevel);

        // heal adds all 40, going above the starting 30.
        p.heal(40);
        assertEquals(53, p.hp);
    }

    @Test
    public void deathFreesShotsAndCountsTheMonsterOutOnce() {
        GameCanvas m = Phone.monster(6);
        m.configure(0, 2, 5, 3, 400, 2, 32, 80, 30000, 600, 2, 2, 1, 20, 50, 0);
        m.placeInGroup(1, 0, 7, 6);
        Phone.tick(50, m);
        // Summon slot 3 is available after one tick and is freed by the death. 1500 later the
        // monster sits at aiState 4, which paintActor skips, and aliveMonsters counts it out.
        assertTrue(Projectile.available[m.summonIds[3]]);
        assertTrue(m.takeDamage(20));
        assertEquals(0, m.hp);
        assertFalse(Projectile.available[m.summonIds[3]]);
        Phone.tick(1500, m);
        assertEquals(4, m.aiState);
        assertEquals(0, SpriteKing.aliveMonsters);

        p.attackCooldown = -1;
        p.takeDamage(100);
        assertEquals(0, p.hp);
        assertEquals(2000, p.deathTimer);
    }

    @Test
    public void aMeleeMonsterStrikesUnlessCheating() {
        GameCanvas m = Phone.monster(0);
        m.configure(0, 2, 8, 0, 300, 0, 6, 0, 1100, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 4, 6);
        SpriteKing.cheatMode = true;
        // With cheatMode on, the player keeps 30 over 3000. Without it, a strike lands within
        // 10000 and leaves stun or knockback.
        Phone.tick(3000, p, m);
        assertEquals(30, p.hp);
        SpriteKing.cheatMode = false;
        for (int t = 0; t < 10000 && p.hp == 30; t += 50) {
            Phone.tick(50, p, m);
        }
        assertTrue(p.hp < 30);
        assertTrue(p.stunTimer > 0 || p.knockX != 0 || p.knockY != 0);
    }

    @Test
    public void aChargerSpeedsUpChasesAndHurts() {
        GameCanvas m = Phone.monster(3);
        m.configure(7, 2, 10, 2, 300, 1, 16, 0, 1100, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 6, 6);
        for (int t = 0; t < 10000 && p.hp == 30; t += 50) {
            Phone.tick(50, p, m);
        }
        // The charger was configured with mode 2 and ends at mode 0 once it has hurt the player.
        assertEquals(0, m.mode);
        assertTrue(p.hp < 30);
    }

    @Test
    public void aJumperIsHitInItsWindUpAndHurtsOnceItJumps() throws Exception {
        GameCanvas m = Phone.monster(1);
        m.configure(6, 3, 8, 2, 400, 1, 20, 0, 1100, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 4, 6);
        // aiState 3 is the wind-up, during which the player's bump wounds the jumper.
        m.aiState = 3;
        m.attackCooldown = -1;
        p.attackRole(m);
        assertTrue(m.hp < 8);
        // Past its 400 wind-up and still low, it hurts the player that bumps it.
        int hp = m.hp;
        Phone.set(m, "jumpTime", 500);
        p.attackCooldown = -1;
        p.attackRole(m);
        assertTrue(p.hp < 30);
        assertEquals(hp, m.hp);
    }

    @Test
    public void aJumperLandsBesideThePlayerAndHoldsIt() {
        GameCanvas m = Phone.monster(1);
        m.configure(6, 3, 8, 2, 400, 1, 20, 0, 1100, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 6, 6);
        boolean rose = false;
        for (int t = 0; t < 6000 && p.deathTimer <= 0; t += 50) {
            Phone.tick(50, p, m);
            rose |= m.heightOffset > 0;
        }
        assertTrue(rose);
        assertTrue(p.deathTimer > 0);
        // Landing sets quakeTimer to 300 and leaves the jumper within 31 units of the player on
        // both axes.
        assertEquals(300, SpriteKing.quakeTimer);
        assertTrue(Math.abs(m.tileX - p.tileX) < 31 && Math.abs(m.tileY - p.tileY) < 31);
    }
}
