import static org.junit.Assert.*;

import org.junit.Test;

public class MovementTest {

    private static boolean open(GameCanvas a) {
        int cell = GameCanvas.toTileY(a.worldY) * SpriteKing.mapCols + GameCanvas.toTileX(a.worldX);
        return GameCanvas.getTileType(SpriteKing.mapTiles[cell]) == 0;
    }

    @Test
    public void monstersRoamAndChaseOverOpenCells() {
        Phone.arena("###########", "###########", "#.........#", "#.........#", "#..#...#..#", "#.........#",
                "#.........#", "#....#....#", "#.........#", "#..#...#..#", "#.........#", "###########");
        GameCanvas p = Phone.player(2, 3);
        GameCanvas roamer = Phone.monster(3);
        roamer.configure(6, 2, 10, 2, 300, 1, 16, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        roamer.placeInGroup(1, 0, 8, 9);
        GameCanvas chaser = Phone.monster(0);
        chaser.configure(8, 2, 8, 0, 300, 0, 6, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        chaser.placeInGroup(2, 0, 8, 3);
        int roamX = roamer.worldX;
        int roamY = roamer.worldY;
        int nearest = 1000;
        for (int t = 0; t < 5000; t += 50) {
            Phone.tick(50, roamer, chaser);
            assertTrue(open(roamer) && open(chaser));
            nearest = Math.min(nearest, Math.abs(chaser.tileX - p.tileX) + Math.abs(chaser.tileY - p.tileY));
        }
        assertTrue(roamer.worldX != roamX || roamer.worldY != roamY);
        // The chaser came within its attack range of 24 units.
        assertTrue(nearest < 24);
    }

    @Test
    public void outsideBattleAMonsterRoamsWithinThreeCells() {
        Phone.openArena();
        SpriteKing.gameMode = 0;
        Phone.player(1, 2);
        GameCanvas m = Phone.monster(0);
        m.configure(8, 2, 8, 2, 300, 0, 6, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 5, 6);
        boolean moved = false;
        for (int t = 0; t < 10000; t += 50) {
            Phone.tick(50, m);
            moved |= m.tileX != 5 * 16 + 8 || m.tileY != 6 * 16 + 8;
            assertTrue(Math.abs(GameCanvas.toTileX(m.worldX) - 5) <= 3 && Math.abs(GameCanvas.toTileY(m.worldY) - 6) <= 3);
        }
        assertTrue(moved);
    }

    @Test
    public void aRetreatJumpsOnceToTheQuarterAwayFromThePlayer() {
        Phone.openArena();
        Phone.player(2, 3);
        GameCanvas m = Phone.monster(6);
        m.configure(0, 2, 10, 3, 400, 2, 1, 80, 30000, 600, 2, 2, 1, 20, 50, 0);
        m.placeInGroup(1, 0, 8, 9);
        m.retreatTimer = 400;
        assertTrue(m.isRetreating());
        Phone.tick(50, m);
        assertFalse(m.isRetreating());
        // The player is in the other x half, so x stays on the right and y goes to the top.
        int cx = GameCanvas.toTileX(m.worldX);
        int cy = GameCanvas.toTileY(m.worldY);
        assertTrue("cell " + cx + "," + cy, cx >= 4 && cx <= 9 && cy >= 2 && cy <= 5);
    }

    @Test
    public void aBlockedChaserDetoursToTheNearestOpenRowOrStretch() {
        // Column 5 is solid on rows 4 to 6: rows 3 and 7 are as near, and down wins the tie.
        Phone.arena("###########", "###########", "#.........#", "#.........#", "#....#....#", "#....#....#",
                "#....#....#", "#.........#", "#.........#", "#...####..#", "#.........#", "###########");
        GameCanvas p = Phone.player(8, 5);
        GameCanvas m = Phone.monster(0);
        m.configure(8, 2, 8, 0, 300, 0, 6, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 3, 5);
        for (int t = 0; t < 2000 && m.firstDirection() != 2; t += 50) {
            Phone.tick(50, m);
        }
        assertEquals(2, m.firstDirection());
        assertEquals(7 * 16 + 8 << 16, m.nextY);

        // Row 9 is solid on columns 4 to 7: from below at column 5, the box, under a cell wide,
        // finds an open cell two cells to the left and three to the right, so it detours left.
        p.setTile(5 * 16 + 8, 7 * 16 + 8);
        m.placeInGroup(1, 0, 5, 10);
        for (int t = 0; t < 2000 && m.firstDirection() != 3; t += 50) {
            Phone.tick(50, m);
        }
        assertEquals(3, m.firstDirection());
        assertEquals((3 * 16 << 16) - m.radius, m.nextX);
    }

    @Test
    public void stepRouteSnapsTheGoalToARunOfOpenCells() throws Exception {
        Phone.arena("###########", "###########", "#.........#", "##........#", "#.........#", "#.........#",
                "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "###########");
        SpriteKing.gameMode = 0;
        Phone.player(5, 6);
        Phone.random(0);
        GameCanvas m = Phone.monster(0);
        m.configure(8, 2, 8, 2, 300, 0, 6, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        // The bounds start at cell (1, 3), where the random goal falls. Solid, it is kept as is.
        m.placeInGroup(1, 0, 4, 6);
        m.stepRoute();
        assertEquals(1 * 16 + 8 << 16, Phone.get(m, "destX"));
        assertEquals(3 * 16 + 8 << 16, Phone.get(m, "destY"));
        // Open, with a wall on its left, the cell holds the 8-unit box: its left end is the goal.
        SpriteKing.mapTiles[3 * 11 + 1] = 0;
        m.stepRoute();
        assertEquals((1 * 16 << 16) + m.radius, Phone.get(m, "destX"));
        // An 18-unit box spans two cells, so the goal becomes the right end of two open cells.
        m.configure(8, 2, 8, 2, 300, 0, 6, 0, 30000, 0, 0, 0, 0, 0, 100, 0);
        m.stepRoute();
        assertEquals((3 * 16 << 16) - m.radius, Phone.get(m, "destX"));
    }
}
