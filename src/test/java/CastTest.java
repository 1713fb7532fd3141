/*
 * Builds party members as loadGame does and drives them through initFight, castSkill and the tick
 * loop. The tests check whom the members' shots hit, the stats read from fightStats, the cast
 * trail, facing, and a bonus volley's spread. Each test starts from a fresh arena with the player
 * on cell (5, 6), the cell where member also places the caster.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class CastTest {

    @Before
    public void setUp() {
        Phone.openArena();
        Phone.player(5, 6);
    }

    // A party member as loadGame makes it, on the player's cell.
    private static GameCanvas member(int type) {
        GameCanvas a = new GameCanvas(0, type, Image.createImage(type == 1 ? 112 : 96, 20));
        a.initFight(type, 0);
        a.placeInGroup(0, 0, 5, 6);
        return a;
    }

    @Test
    public void aPartyMemberShootsTheNearestMonster() {
        GameCanvas a = member(1);
        GameCanvas near = Phone.still(5, 9);
        GameCanvas far = Phone.still(9, 2);
        // Ticks in steps of 50 until near loses health, stopping at 8000. near is three cells away
        // and far about 5.7, and the expected loss of 2 is type 1's base damage in fightStats row
        // 0.
        for (int t = 0; t < 8000 && near.hp == 8; t += 50) {
            Phone.tick(50, a, near, far);
        }
        assertEquals(6, near.hp);
        assertEquals(8, far.hp);
    }

    @Test
    public void initFightReadsTheTeamRowAndStopsAtARateOfZero() {
        GameCanvas a = member(1);
        // Type 1 reads entries 4 to 6 of row 0: base 2, rate 4 for a delay of 1000 / 4 = 250, and
        // alternate 5. Team 9 then gives row 4's base 6 and 1000 / 6 = 166.
        assertEquals(2, a.baseDamage);
        assertEquals(250, a.attackDelay);
        assertEquals(5, a.altDamage);
        assertEquals(2, Projectile.damage[a.summonIds[2]]);
        a.initFight(1, 9);
        assertEquals(6, a.baseDamage);
        assertEquals(166, a.attackDelay);
        // With row 0's rate set to zero, only the base damage goes back to 2, while the delay 166
        // and alternate 9 from team 9 stay. The rate is restored before the asserts because
        // fightStats is shared static state.
        SpriteKing.fightStats[0][5] = 0;
        a.initFight(1, 0);
        SpriteKing.fightStats[0][5] = 4;
        assertEquals(2, a.baseDamage);
        assertEquals(166, a.attackDelay);
        assertEquals(9, a.altDamage);
    }

    @Test
    public void castsAimLayATrailFaceTheTargetAndSpreadAVolley() throws Exception {
        GameCanvas m = Phone.still(8, 6);
        GameCanvas second = member(2);
        second.castSkill(2);
        assertEquals(3, second.facing);
        Phone.tick(1000, m);
        assertEquals(6, m.hp);

        GameCanvas first = member(1);
        first.castSkill(1);
        assertEquals(6, SpriteKing.trailLength);
        // With the caster at x 88 and the target at 136, six trail points 8 units apart put the
        // second at 96.
        assertEquals(96, SpriteKing.trailX[1]);
        assertEquals(166, SpriteKing.trailTime[1]);
        assertEquals(3, first.facing);

        // A bonus volley sends the other seven shots 45 degrees apart, at the alternate damage.
        Phone.set(second, "bonusVolley", true);
        for (int i = 0; i < 8; ++i) {
            second.castSkill(2);
        }
        Projectile.update(200);
        int flying = 0;
        for (int i = 0; i < 8; ++i) {
            int id = second.summonIds[i];
            if (Projectile.state[id] != 0) {
                ++flying;
                // Compares each flying shot with every earlier one, so no two may share a
                // position.
                for (int j = 0; j < i; ++j) {
                    int other = second.summonIds[j];
                    assertFalse(Projectile.posX[id] == Projectile.posX[other] && Projectile.posY[id] == Projectile.posY[other]);
                }
            }
        }
        assertEquals(8, flying);
        assertEquals(4, Projectile.damage[second.summonIds[7]]);
    }

    @Test
    public void aBonusVolleyOpensWithTheCastersSound() {
        Phone.still(5, 9);
        GameCanvas a = member(1);
        a.strength = 0;
        for (int t = 0; t < 8000 && SpriteKing.soundIndex == 0; t += 50) {
            Phone.tick(50, a);
        }
        assertEquals(4, SpriteKing.soundIndex);
    }
}
