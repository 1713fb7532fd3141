/*
 * Checks the nested PathFinder on small grids drawn as strings: each test loads a grid with init,
 * calls findPath between two cells, then inspects the returned node, its parent chain, or the
 * actor's private waypoints read by reflection. setUp boots an open arena and a player first,
 * because the finder is an inner instance of that actor and writes its route into it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PathTest {

    private GameCanvas.PathFinder finder;
    private GameCanvas actor;

    @Before
    public void setUp() {
        Phone.openArena();
        actor = Phone.player(1, 2);
        // The finder is bound to this actor, so waypoints() reads the route from the same object
        // the search filled.
        finder = actor.new PathFinder();
    }

    // Rows of a grid, '#' solid, as init reads it.
    private static byte[] grid(String... rows) {
        // Cells are stored row-major: for 5-wide rows, index 7 is row 7 / 5 = 1, column 7 % 5 = 2.
        // Every row is assumed as long as the first.
        byte[] g = new byte[rows.length * rows[0].length()];
        for (int i = 0; i < g.length; ++i) {
            g[i] = (byte) (rows[i / rows[0].length()].charAt(i % rows[0].length()) == '#' ? 1 : 0);
        }
        return g;
    }

    private String waypoints() throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("waypoints");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        // Each entry is a {column, row} pair, appended in stored order.
        for (byte[] w : (byte[][]) f.get(actor)) {
            b.append(w[0]).append(',').append(w[1]).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void findPathGoesAroundWallsIntoWaypoints() throws Exception {
        finder.init((byte) 5, (byte) 4, grid(".#...", ".#.#.", ".#.#.", "...#."));
        GameCanvas.PathNode first = finder.findPath((byte) 0, (byte) 0, (byte) 2, (byte) 0, false);
        assertEquals(1, first.tileX);
        assertEquals(0, first.tileY);
        // {column, row}, from the first step to the cell before the goal.
        assertEquals("0,1 0,2 0,3 1,3 2,3 2,2 2,1", waypoints());
    }

    @Test
    public void aWalledOffGoalHasNoPathAfterTheGridIsReloaded() {
        finder.init((byte) 5, (byte) 4, grid(".....", ".....", ".....", "....."));
        assertNotNull(finder.findPath((byte) 0, (byte) 0, (byte) 4, (byte) 3, false));
        // Reloading with init must replace the earlier open grid. Here row 1 columns 3 and 4 and
        // column 3 rows 2 and 3 are solid, which seals (4, 2) and (4, 3) off, so the same query
        // now gives null.
        finder.init((byte) 5, (byte) 4, grid(".....", "...##", "...#.", "...#."));
        assertNull(finder.findPath((byte) 0, (byte) 0, (byte) 4, (byte) 3, false));
    }

    @Test
    public void theShortcutLaysAnLAlongTheColumnThenTheRowThroughWalls() {
        finder.init((byte) 5, (byte) 4, grid(".#...", ".#...", ".#...", "....."));
        GameCanvas.PathNode n = finder.findPath((byte) 0, (byte) 0, (byte) 3, (byte) 2, true);
        StringBuilder chain = new StringBuilder();
        // Following parent from the returned node to null lists the cells in reverse and ends at
        // the start cell (0, 0).
        for (; n != null; n = n.parent) {
            chain.append(n.tileX).append(',').append(n.tileY).append(' ');
        }
        assertEquals("2,3 1,3 0,3 0,2 0,1 0,0", chain.toString().trim());
    }
}
