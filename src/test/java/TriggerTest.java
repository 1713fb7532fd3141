/*
 * Checks how actors react to SpriteKing's static trigger tables during Phone.tick: pickups, NPC
 * and area records, doors, pushable objects and guide markers. openArena resets those tables, and
 * each test then fills them, places or aims an actor, ticks, and reads back the actor's trigger
 * fields and SpriteKing's progress counters.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TriggerTest {

    private GameCanvas p;

    @Before
    public void setUp() {
        Phone.openArena();
        p = Phone.player(5, 6);
    }

    @Test
    public void aPickupIsConsumedOnceAndAdvancesItsProgress() {
        // Cells 4..6 x 5..7, zone 200, for progress 0..5; the second counts map progress.
        SpriteKing.pickups = new byte[]{
            1, 4, 5, 3, 3, (byte) 200, 0, 5, 1, 0,
            1, 4, 5, 3, 3, 9, 0, 5, 1, 1};
        // Records are 10 bytes long. The first tick consumes the first record and sets its first
        // byte to -1. The second tick takes the second record, and 500 ms more changes neither
        // counter, so each pickup counts once.
        Phone.tick(50, p);
        assertEquals(200, p.triggerZone);
        assertEquals(1, SpriteKing.progress);
        assertEquals(-1, SpriteKing.pickups[0]);
        Phone.tick(50, p);
        assertEquals(9, p.triggerZone);
        assertEquals(1, SpriteKing.mapProgress[0]);
        Phone.tick(500, p);
        assertEquals(1, SpriteKing.progress);
        assertEquals(1, SpriteKing.mapProgress[0]);
    }

    @Test
    public void zonesAndAreasReportOnEntry() {
        // NPCs 1 and 2 stand on the player's cell, but 1 needs progress 2.
        SpriteKing.npcCount = 3;
        SpriteKing.npcFlags = new byte[]{1, 1, 1, 0, 0, 0};
        // Six bytes per NPC. Bytes 6 to 11 and 12 to 17 put NPCs 1 and 2 on cell (5, 6).
        SpriteKing.npcData = new byte[]{1, 1, 1, 0, 0, 0, 5, 6, 1, 0, 0, 2, 5, 6, 1, 0, 0, 0};
        // The player stands in the second of three areas; the other two do not clear its entry.
        SpriteKing.areaCount = 3;
        // Nine bytes per area. The second area spans cells 4..6 by 5..7, which holds the player,
        // and reports event 9.
        SpriteKing.areaData = new byte[]{8, 1, 2, 2, 7, 0, 5, 0, 0, 4, 5, 3, 3, 9, 0, 5, 0, 0, 1, 9, 2, 2, 8, 0, 5, 0, 0};
        Phone.tick(50, p);
        assertEquals(2, p.lastZone);
        assertEquals(9, SpriteKing.areaEvent);
        SpriteKing.areaEvent = 0;
        // Staying inside for 100 ms does not repeat the event. Moving to (2, 3) clears inArea, and
        // coming back reports event 9 again.
        Phone.tick(100, p);
        assertEquals(0, SpriteKing.areaEvent);
        p.setTile(2 * 16 + 8, 3 * 16 + 8);
        Phone.tick(50, p);
        assertFalse(SpriteKing.inArea);
        p.setTile(5 * 16 + 8, 6 * 16 + 8);
        Phone.tick(50, p);
        assertEquals(9, SpriteKing.areaEvent);
    }

    @Test
    public void aSolidCellHitFromBelowMatchesItsDoorsByProgress() {
        // Index 4 * 11 + 5 is cell (5, 4), two rows above the player, who walks up with direction
        // 0.
        SpriteKing.mapTiles[4 * 11 + 5] = 1;
        SpriteKing.progress = 1;
        SpriteKing.doorCount = 2;
        // Two 6-byte door records for cell (5, 4). With progress 1 the test expects the second
        // record's id 8 and flag 4.
        SpriteKing.doorData = new byte[]{5, 4, 7, 0, 3, 0, 5, 4, 8, 0, 4, 2};
        p.setDirection(0);
        Phone.tick(1000, p);
        assertTrue(p.triggerMissed && p.triggerSet);
        assertEquals(8, p.triggerId);
        assertEquals(4, p.triggerFlag);
        // 5 * 16 << 16 is the top of row 5, the lower edge of the solid cell, and the player stops
        // a fixed offset below it.
        assertEquals((5 * 16 << 16) + 371371, p.worldY);
    }

    @Test
    public void anObjectPushesAWalkerBesideItOnce() {
        GameCanvas obj = new GameCanvas(2, 1, Image.createImage(80, 16));
        // The object sits on cell (5, 4), straight up the player's path.
        obj.setTile(5 * 16 + 8, 4 * 16 + 8);
        SpriteKing.objects = new GameCanvas[]{obj};
        SpriteKing.objectCount = 1;
        SpriteKing.objectData = new byte[][]{{0, 0, 5}};
        p.setDirection(0);
        for (int t = 0; t < 1000 && !obj.alreadyHit; t += 50) {
            Phone.tick(50, p);
        }
        assertTrue(obj.alreadyHit);
        // When contact is flagged, the player is held a fixed distance below the object. 300 ms
        // later the player has moved past it to a smaller y.
        assertEquals(obj.worldY + 742740, p.worldY);
        Phone.tick(300, p);
        assertTrue(p.worldY < obj.worldY);
    }

    @Test
    public void anNpcWalksItsRouteAndReachesTheGuideMarker() {
        Phone.arena("######################", "#....................#", "#....................#", "#....................#",
                "#....................#", "#....................#", "#....................#", "#....................#",
                "#....................#", "#....................#", "#....................#", "######################");
        SpriteKing.gameMode = 0;
        Phone.player(2, 9);
        GameCanvas npc = new GameCanvas(3, 0, Image.createImage(64, 24));
        npc.setPosition(14 * 16 + 8 << 16, 1 * 16 + 8 << 16);
        npc.setTile(14 * 16 + 8, 1 * 16 + 8);
        SpriteKing.guideCount = 1;
        SpriteKing.guideData = new byte[]{0, 0, 16, 6, 0, 0, 0, 0};
        // 200 ticks are run. The NPC starts on cell (14, 1), and the test expects it on (20, 6),
        // with bytes 6 and 7 of the 8-byte guide record set to 1 and guideProgress at 1.
        for (int t = 0; t < 10000; t += 50) {
            Phone.tick(50, npc);
        }
        assertEquals(1, SpriteKing.guideData[6]);
        assertEquals(1, SpriteKing.guideData[7]);
        assertEquals(1, SpriteKing.guideProgress);
        assertEquals(20, GameCanvas.toTileX(npc.worldX));
        assertEquals(6, GameCanvas.toTileY(npc.worldY));
    }
}
