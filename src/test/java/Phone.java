import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots MicroEmulator headless with the stand-in phone, either with the game or
 * with this empty MIDlet (for tests that build their own arena), and builds test arenas.
 */
public class Phone extends MIDlet {

    static void boot(String midlet) {
        Headless.main(new String[]{"--appclassloader", "system", "--device", "phone/device.xml", midlet});
    }

    /**
     * Boots the real game and waits for the arena to show.
     */
    static SoftKeyCanvas game() throws Exception {
        boot("SpriteKing");
        return arenaShown();
    }

    static SoftKeyCanvas arenaShown() throws Exception {
        for (int i = 0; i < 200; ++i) {
            if (GameCanvas.currentDisplayable() instanceof SoftKeyCanvas) {
                Thread.sleep(200);
                return (SoftKeyCanvas) GameCanvas.currentDisplayable();
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the arena never showed");
    }

    /**
     * Boots this empty MIDlet and loads an arena drawn with '#' for solid cells, in gameMode 1,
     * with no level records and progress 0.
     */
    static void arena(String... rows) {
        boot("Phone");
        SpriteKing.gameMode = 1;
        SpriteKing.mapCols = rows[0].length();
        SpriteKing.mapRows = rows.length;
        SpriteKing.mapTiles = new byte[SpriteKing.mapCols * SpriteKing.mapRows];
        for (int i = 0; i < SpriteKing.mapTiles.length; ++i) {
            SpriteKing.mapTiles[i] = (byte) (rows[i / SpriteKing.mapCols].charAt(i % SpriteKing.mapCols) == '#' ? 1 : 0);
        }
        SpriteKing.tileTypes[1] = 1;
        SpriteKing.monsterCount = 0;
        SpriteKing.progress = SpriteKing.mapProgress[0] = SpriteKing.guideProgress = 0;
        SpriteKing.npcCount = SpriteKing.areaCount = SpriteKing.doorCount = SpriteKing.objectCount = SpriteKing.guideCount = 0;
        SpriteKing.pickups = null;
        SpriteKing.inArea = SpriteKing.cheatMode = false;
        SpriteKing.itemCounts = new int[3];
        SpriteKing.shieldLevel = 0;
        random(new Random());
    }

    /**
     * An open 11 x 12 arena with the solid border the game uses.
     */
    static void openArena() {
        arena("###########", "###########", "#.........#", "#.........#", "#.........#", "#.........#",
                "#.........#", "#.........#", "#.........#", "#.........#", "#.........#", "###########");
    }

    /**
     * The player as loadGame makes it, on the centre of cell (cx, cy).
     */
    static GameCanvas player(int cx, int cy) {
        GameCanvas p = new GameCanvas(0, 0, Image.createImage(176, 24));
        p.setTile(cx * 16 + 8, cy * 16 + 8);
        p.hp = p.maxHp = 30;
        p.damage = 2;
        SpriteKing.player = p;
        return p;
    }

    /**
     * A monster of the given type, not yet configured or placed, counted in.
     */
    static GameCanvas monster(int type) {
        int row = GameCanvas.frameSlots[type];
        GameCanvas m = new GameCanvas(1, type, Image.createImage(GameCanvas.frameOffsets[row][GameCanvas.frameOffsets[row].length - 1], 20));
        SpriteKing.monsters[SpriteKing.monsterCount++] = m;
        SpriteKing.aliveMonsters = SpriteKing.monsterCount;
        return m;
    }

    /**
     * A melee monster on cell (cx, cy) that stands still and does not attack for seconds.
     */
    static GameCanvas still(int cx, int cy) {
        GameCanvas m = monster(0);
        m.configure(0, 2, 8, 2, 300, 0, 6, 0, 30000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, cx, cy);
        return m;
    }

    /**
     * Runs the game loop's tick over the given actors for the given time, in 50 ms ticks.
     */
    static void tick(int ms, GameCanvas... actors) {
        for (int t = 0; t < ms; t += 50) {
            for (int i = 0; i < actors.length; ++i) {
                actors[i].alreadyHit = false;
            }
            for (int i = 0; i < actors.length; ++i) {
                actors[i].engine(50, SpriteKing.mapTiles);
            }
            Projectile.update(50);
        }
    }

    /**
     * Fixes every draw of SpriteKing.nextRandom to value.
     */
    static void random(final int value) {
        random(new Random() {
            public int nextInt() {
                return value << 1;
            }
        });
    }

    private static void random(Random r) {
        try {
            Field f = SpriteKing.class.getDeclaredField("random");
            f.setAccessible(true);
            f.set(null, r);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A private int field of an actor.
     */
    static int get(GameCanvas a, String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(a)).intValue();
    }

    static void set(GameCanvas a, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(a, value);
    }

    /**
     * Presses (or releases) a key on the phone; it reaches the shown canvas on the event thread.
     */
    static void key(int code, boolean press) throws Exception {
        if (press) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        } else {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
        Thread.sleep(150);
    }

    /**
     * True when the game loop still ticks, once what the phone was just told has settled.
     */
    static boolean ticking() throws Exception {
        Thread.sleep(150);
        int clock = SpriteKing.clock;
        Thread.sleep(300);
        return SpriteKing.clock != clock;
    }

    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
