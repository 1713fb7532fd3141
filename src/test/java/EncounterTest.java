/*
 * In the field (gameMode 0), a monster touching the player records the monster's group and flag in
 * the player and leaves the monster's health unchanged. After clearTarget, contacts are ignored
 * for 2000.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EncounterTest {

    @Test
    public void outsideBattleAContactRecordsTheMonstersGroupUntilCleared() {
        Phone.openArena();
        SpriteKing.gameMode = 0;
        GameCanvas p = Phone.player(5, 6);
        GameCanvas m = Phone.monster(0);
        m.configure(8, 2, 8, 2, 300, 0, 6, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(3, 7, 2, 3);
        Phone.tick(100, p, m);
        assertEquals(0, p.targetFlag);

        m.setTile(p.tileX, p.tileY);
        Phone.tick(50, p, m);
        assertEquals(7, p.targetGroup);
        assertEquals(3, p.targetFlag);
        assertEquals(8, m.hp);

        // Cleared, the player ignores contacts for 2000, then records again.
        p.clearTarget();
        m.setTile(p.tileX, p.tileY);
        // Only the player ticks here, so the monster stays on it, and at 1050 the contact still
        // falls inside the ignore window.
        Phone.tick(1000, p);
        Phone.tick(50, p, m);
        assertEquals(-1, p.targetFlag);
        Phone.tick(1000, p);
        m.placeInGroup(4, 8, 5, 6);
        Phone.tick(50, p, m);
        assertEquals(8, p.targetGroup);
        assertEquals(4, p.targetFlag);
    }
}
