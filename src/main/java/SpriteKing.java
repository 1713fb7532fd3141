import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * The game MIDlet and the program's start. startApp shows the splash, which calls loadGame and
 * startGame when it ends. loadGame builds the battle arena with the player, two party members and
 * four monsters; startGame shows the game screen and runs the ticks. The static members are the
 * game state that GameCanvas reads and writes.
 */
public class SpriteKing extends GameHost implements Runnable {

    /**
     * Side of a map cell in integer units.
     */
    public static final int tileSize = 16;
    private static final int TICK_MS = 50;

    // ------------------------------------------------------------------
    // Map
    // ------------------------------------------------------------------
    public static int mapCols;
    public static int mapRows;
    /**
     * One tile id per cell, row-major.
     */
    public static byte[] mapTiles;
    /**
     * Tile id to tile type; type 0 is walkable.
     */
    public static byte[] tileTypes = new byte[256];
    public static int currentMap;
    public static int battleMap;
    /**
     * 1 is a battle; 0 the field, where a monster's contact starts an encounter.
     */
    public static int gameMode;
    public static int progress;
    public static int[] mapProgress = new int[1];
    private static boolean[] frozenMaps = new boolean[1];

    /**
     * The arena: 11 x 12 cells for the 176 x 220 screen above the soft key band. Tile 1 is solid.
     */
    private static final byte[] ARENA = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 1,
        1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };

    // ------------------------------------------------------------------
    // Actors
    // ------------------------------------------------------------------
    public static GameCanvas player;
    private static GameCanvas[] party = new GameCanvas[2];
    public static GameCanvas[] monsters = new GameCanvas[4];
    public static int monsterCount;
    public static int aliveMonsters;
    public static GameCanvas[] objects = new GameCanvas[0];
    public static int objectCount;
    public static byte[][] objectData = new byte[0][];

    /**
     * Per team row, four entries per role: base damage, attack rate, alternate damage, unused.
     */
    public static int[][] fightStats = {
        {2, 4, 3, 0, 2, 4, 5, 0, 3, 3, 6, 0},
        {3, 4, 4, 0, 3, 4, 6, 0, 4, 3, 7, 0},
        {4, 5, 5, 0, 4, 5, 7, 0, 5, 4, 8, 0},
        {5, 5, 6, 0, 5, 5, 8, 0, 6, 4, 9, 0},
        {6, 6, 7, 0, 6, 6, 9, 0, 7, 5, 10, 0}
    };

    // ------------------------------------------------------------------
    // Cast trail, sound, timers and flags
    // ------------------------------------------------------------------
    public static int trailLength;
    public static int trailStepX;
    public static int trailStepY;
    public static int[] trailX = new int[20];
    public static int[] trailY = new int[20];
    public static int[] trailTime = new int[20];

    public static int soundIndex;
    /**
     * Tone notes, 60 being middle C.
     */
    public static int[] sounds = {60, 64, 67, 72, 76, 79};

    public static int clock;
    public static int quakeTimer;
    public static int freezeTimer;
    public static int messageTimer;
    public static int warpTimer;
    public static int scriptTimer;
    public static int guideTimer;
    public static int guideEndTimer;
    public static boolean cheatMode;
    public static boolean guideComplete;
    public static boolean inArea;
    public static int areaEvent;
    public static int shieldLevel;
    public static int shieldHits;
    public static int playerSummonCount;

    // ------------------------------------------------------------------
    // Level records, in the layouts GameCanvas reads; the arena has none
    // ------------------------------------------------------------------
    public static int npcCount;
    public static byte[] npcFlags = new byte[6];
    public static byte[] npcData = new byte[0];
    public static int[] itemCounts = new int[3];
    public static byte[] pickups;
    public static int guideCount;
    public static byte[] guideData = new byte[0];
    public static int guideProgress;
    public static int doorCount;
    public static byte[] doorData = new byte[0];
    public static int areaCount;
    public static byte[] areaData = new byte[0];

    private static Random random = new Random();

    private SoftKeyCanvas canvas;
    private Command exitCommand;
    private boolean started;
    private volatile boolean running;
    private volatile boolean paused;

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------
    public static int nextRandom() {
        return random.nextInt() >>> 1;
    }

    public static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * 16.16 sine with 512 units to a turn: sine(128) is 65536.
     */
    public static int sine(int a) {
        return (int) (Math.sin((a & 511) * Math.PI / 256) * 65536);
    }

    /**
     * The smallest n for which a move of (dx, dy) split into 1 << n steps moves under a quarter
     * cell per step.
     */
    public static int stepShift(int dx, int dy) {
        int m = Math.max(Math.abs(dx), Math.abs(dy));
        int n = 0;
        while ((m >> n) >= tileSize << 14) {
            ++n;
        }
        return n;
    }

    public static boolean isFrozenMap(int map) {
        return frozenMaps[map];
    }

    public static void playSound(int note) {
        try {
            Manager.playTone(note, 150, 60);
        } catch (MediaException e) {
        }
    }

    /**
     * A consumed pickup advances the progress its record was checked against.
     */
    public static void onPickup(boolean isSpawn) {
        if (isSpawn) {
            ++progress;
        } else {
            ++mapProgress[currentMap];
        }
    }

    // ------------------------------------------------------------------
    // MIDlet
    // ------------------------------------------------------------------
    protected void startApp() {
        if (started) {
            resumeApp();
            return;
        }
        started = true;
        new GameCanvas(this, 0, 0, 0).startSplash();
    }

    public void pauseApp() {
        paused = true;
    }

    public void resumeApp() {
        paused = false;
    }

    protected void destroyApp(boolean unconditional) {
        running = false;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private Image loadImage(String name) throws Exception {
        return Image.createImage(GameCanvas.openResource(getClass(), name));
    }

    /**
     * Called by the splash when it ends: builds the arena and its actors.
     */
    public void loadGame() throws Exception {
        gameMode = 1;
        mapCols = 11;
        mapRows = 12;
        mapTiles = ARENA;
        tileTypes[1] = 1;

        player = new GameCanvas(0, 0, loadImage("/player.png"));
        player.setTile(5 * tileSize + 8, 5 * tileSize + 8);
        player.maxHp = 30;
        player.hp = player.maxHp;
        player.damage = 2;

        // configure: speed, damage, hp, mode, wind-up, attack style, range in quarter cells,
        // shot speed, time between attacks, time between shots, shots, orbit projectiles, shot
        // kind, orbit radius, hit box percentage, formation.
        GameCanvas m = addMonster(0);
        m.configure(8, 2, 8, 0, 300, 0, 6, 0, 2000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(1, 0, 2, 3);
        m = addMonster(1);
        m.configure(6, 3, 8, 2, 400, 1, 20, 0, 4000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(2, 0, 8, 3);
        m = addMonster(3);
        m.configure(7, 2, 10, 2, 300, 1, 16, 0, 3000, 0, 0, 0, 0, 0, 50, 0);
        m.placeInGroup(3, 0, 2, 10);
        m = addMonster(6);
        m.configure(5, 2, 10, 3, 400, 2, 32, 80, 3000, 600, 2, 2, 1, 20, 50, 0);
        m.placeInGroup(4, 0, 8, 10);
        aliveMonsters = monsterCount;

        for (int i = 0; i < party.length; ++i) {
            party[i] = new GameCanvas(0, i + 1, loadImage("/party" + (i + 1) + ".png"));
            party[i].initFight(i + 1, 0);
            party[i].placeInGroup(0, 0, 4 + 2 * i, 6);
        }
    }

    private GameCanvas addMonster(int type) throws Exception {
        GameCanvas m = new GameCanvas(1, type, loadImage("/monster" + type + ".png"));
        monsters[monsterCount++] = m;
        return m;
    }

    /**
     * Called by the splash after loadGame: shows the game screen and starts the ticks.
     */
    public void startGame() {
        canvas = new SoftKeyCanvas();
        canvas.setGame(this);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        exitCommand = new Command("Exit", Command.EXIT, 1);
        canvas.setSoftKey(exitCommand, null);
        canvas.show(true);
        running = true;
        new Thread(this).start();
    }

    public void run() {
        long last = GameCanvas.currentTime();
        while (running) {
            long now = GameCanvas.currentTime();
            // Time spent paused is dropped, not replayed.
            if (!paused) {
                tick((int) (now - last));
            }
            last = now;
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
            }
        }
    }

    private void tick(int dt) {
        clock += dt;
        // GameCanvas marks a contact handled for the tick and leaves the clearing to the loop.
        player.alreadyHit = false;
        for (int i = 0; i < party.length; ++i) {
            party[i].alreadyHit = false;
        }
        for (int i = 0; i < monsterCount; ++i) {
            monsters[i].alreadyHit = false;
        }
        for (int i = 0; i < objectCount; ++i) {
            objects[i].alreadyHit = false;
        }

        player.engine(dt, mapTiles);
        for (int i = 0; i < party.length; ++i) {
            party[i].engine(dt, mapTiles);
        }
        for (int i = 0; i < monsterCount; ++i) {
            monsters[i].engine(dt, mapTiles);
        }
        Projectile.update(dt);
        canvas.repaint();
    }

    // ------------------------------------------------------------------
    // Screen and keys
    // ------------------------------------------------------------------
    public void paintGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                g.setColor(GameCanvas.getTileType(mapTiles[row * mapCols + col]) == 0 ? 0x707850 : 0x303040);
                g.fillRect(col * tileSize, row * tileSize, tileSize, tileSize);
            }
        }

        for (int i = 0; i < monsterCount; ++i) {
            paintActor(g, monsters[i]);
        }
        for (int i = 0; i < party.length; ++i) {
            paintActor(g, party[i]);
        }
        paintActor(g, player);
        Projectile.paint(g);
    }

    private void paintActor(Graphics g, GameCanvas a) {
        if (a.aiState == 4) {
            return;
        }

        int code = a.frameCode();
        int frame = code & 0xff;
        int sx;
        int w;
        int x;
        if (a.roleKind == 1) {
            int row = GameCanvas.frameSlots[a.roleType];
            sx = GameCanvas.frameOffsets[row][frame];
            w = GameCanvas.frameOffsets[row][frame + 1] - sx;
            x = a.drawX(row, frame);
        } else {
            sx = frame * a.frameWidth;
            w = a.frameWidth;
            x = a.tileX - (w >> 1);
        }
        g.drawRegion(a.spriteImage, sx, 0, w, a.frameHeight,
                (code & 0x100) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, a.drawY(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A direction key makes its direction the player's only one: UP 0, RIGHT 1, DOWN 2, LEFT 3.
     */
    public void handleKeyPressed(int keyCode) {
        int dir = -1;
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                dir = 0;
                break;
            case Canvas.RIGHT:
                dir = 1;
                break;
            case Canvas.DOWN:
                dir = 2;
                break;
            case Canvas.LEFT:
                dir = 3;
                break;
        }
        if (dir != -1) {
            player.clearDirections();
            player.setDirection(dir);
        }
    }

    public void handleKeyRepeated(int keyCode) {
        handleKeyPressed(keyCode);
    }

    public void handleKeyReleased(int keyCode) {
        player.clearDirections();
    }
}
