import javax.microedition.lcdui.Graphics;

/**
 * The shot pool that GameCanvas drives by id. Positions are 16.16 fixed point like the actors',
 * and posX and posY hold their integer parts. Speeds are in integer units per second. state is 0
 * while a projectile is idle and 1 while it flies. Kind 10 is an orbit projectile: while idle it
 * circles the centre its owner sets every tick, at orbitRadius units and orbitPhase (16384 to a
 * turn). Kinds 2 and 5 are the party's and hit monsters; every other kind hits the player.
 */
public class Projectile {

    public static final int POOL_SIZE = 64;
    public static final int KIND_ORBIT = 10;
    /**
     * How long a released orbit projectile stays away, counted from its release.
     */
    private static final int ORBIT_COOLDOWN = 3000;
    /**
     * Phase added per unit of time, so an orbit takes about two seconds.
     */
    private static final int ORBIT_TURN = 8;
    private static final int RELEASE_SPEED = 96;

    public static int[] kind = new int[POOL_SIZE];
    public static int[] state = new int[POOL_SIZE];
    /**
     * Idle, cooldown over and in use: what a caster may fire next.
     */
    public static boolean[] available = new boolean[POOL_SIZE];
    public static byte[] damage = new byte[POOL_SIZE];
    public static short[] posX = new short[POOL_SIZE];
    public static short[] posY = new short[POOL_SIZE];
    public static int[] orbitRadius = new int[POOL_SIZE];
    public static int[] orbitPhase = new int[POOL_SIZE];
    public static int[] cooldown = new int[POOL_SIZE];

    private static boolean[] inUse = new boolean[POOL_SIZE];
    // 16.16 position; for an idle orbit projectile, the centre of its orbit.
    private static int[] x = new int[POOL_SIZE];
    private static int[] y = new int[POOL_SIZE];
    // 16.16 units per unit of time.
    private static int[] velX = new int[POOL_SIZE];
    private static int[] velY = new int[POOL_SIZE];

    /**
     * Returns the id of a free slot, now idle and available, or -1 when the pool is full.
     */
    public static int allocate(int k) {
        for (int id = 0; id < POOL_SIZE; ++id) {
            if (!inUse[id]) {
                inUse[id] = true;
                kind[id] = k;
                state[id] = 0;
                cooldown[id] = 0;
                available[id] = true;
                return id;
            }
        }
        return -1;
    }

    public static void free(int id) {
        inUse[id] = false;
        state[id] = 0;
        available[id] = false;
    }

    /**
     * Moves an idle projectile; a flying one keeps its course.
     */
    public static void setPosition(int px, int py, int id) {
        if (state[id] == 0) {
            x[id] = px;
            y[id] = py;
            posX[id] = (short) (px >> 16);
            posY[id] = (short) (py >> 16);
        }
    }

    /**
     * Flies from the current position toward the integer point (tx, ty).
     */
    public static void launchAt(int tx, int ty, int speed, int id) {
        int dx = tx - (x[id] >> 16);
        int dy = ty - (y[id] >> 16);
        int len = SpriteKing.distance(dx, dy);
        if (len == 0) {
            len = 1;
        }
        fly(id, (dx << 16) / len, (dy << 16) / len, speed);
    }

    /**
     * Flies from the current position along deg degrees; 0 is +x and 90 is +y.
     */
    public static void launchAngle(int deg, int speed, int id) {
        int a = deg * 512 / 360;
        fly(id, SpriteKing.sine(a + 128), SpriteKing.sine(a), speed);
    }

    /**
     * Sends an orbit projectile outward from its orbit's centre and keeps it unavailable for
     * ORBIT_COOLDOWN.
     */
    public static void release(int id) {
        int a = orbitPhase[id] >> 5;
        x[id] = orbitX(id);
        y[id] = orbitY(id);
        fly(id, SpriteKing.sine(a + 128), SpriteKing.sine(a), RELEASE_SPEED);
        cooldown[id] = ORBIT_COOLDOWN;
    }

    // ux and uy are a 16.16 unit vector.
    private static void fly(int id, int ux, int uy, int speed) {
        velX[id] = ux * speed / 1000;
        velY[id] = uy * speed / 1000;
        state[id] = 1;
        available[id] = false;
    }

    private static int orbitX(int id) {
        return x[id] + SpriteKing.sine((orbitPhase[id] >> 5) + 128) * orbitRadius[id];
    }

    private static int orbitY(int id) {
        return y[id] + SpriteKing.sine(orbitPhase[id] >> 5) * orbitRadius[id];
    }

    private static boolean orbiting(int id) {
        return kind[id] == KIND_ORBIT && state[id] == 0 && cooldown[id] <= 0;
    }

    /**
     * Moves the flying projectiles and turns the orbits. A flight ends on a solid cell, off the
     * map or on a hit.
     */
    public static void update(int dt) {
        for (int id = 0; id < POOL_SIZE; ++id) {
            if (!inUse[id]) {
                continue;
            }

            if (cooldown[id] > 0) {
                cooldown[id] -= dt;
            }

            if (state[id] != 0) {
                x[id] += velX[id] * dt;
                y[id] += velY[id] * dt;
                posX[id] = (short) (x[id] >> 16);
                posY[id] = (short) (y[id] >> 16);
                if (blocked(x[id], y[id]) || hit(id, x[id], y[id])) {
                    state[id] = 0;
                }
            } else if (orbiting(id)) {
                orbitPhase[id] = orbitPhase[id] + dt * ORBIT_TURN & 16383;
                int ox = orbitX(id);
                int oy = orbitY(id);
                posX[id] = (short) (ox >> 16);
                posY[id] = (short) (oy >> 16);
                hit(id, ox, oy);
            }

            available[id] = state[id] == 0 && cooldown[id] <= 0;
        }
    }

    private static boolean blocked(int px, int py) {
        int tx = GameCanvas.toTileX(px);
        int ty = GameCanvas.toTileY(py);
        if (px < 0 || py < 0 || tx >= SpriteKing.mapCols || ty >= SpriteKing.mapRows) {
            return true;
        }
        return GameCanvas.getTileType(SpriteKing.mapTiles[ty * SpriteKing.mapCols + tx]) != 0;
    }

    // Kinds 2 and 5 are the party's, from initFight.
    private static boolean partyShot(int id) {
        return kind[id] == 2 || kind[id] == 5;
    }

    private static boolean hit(int id, int px, int py) {
        if (partyShot(id)) {
            for (int i = 0; i < SpriteKing.monsterCount; ++i) {
                GameCanvas m = SpriteKing.monsters[i];
                if (m.isAlive() && m.containsPoint(px, py)) {
                    m.takeDamage(damage[id]);
                    return true;
                }
            }
            return false;
        }

        GameCanvas p = SpriteKing.player;
        if (p.isAlive() && p.containsPoint(px, py)) {
            p.takeDamage(damage[id]);
            return true;
        }
        return false;
    }

    /**
     * A small mark for each projectile that flies or orbits: blue for the party's, red for the
     * others.
     */
    public static void paint(Graphics g) {
        for (int id = 0; id < POOL_SIZE; ++id) {
            if (inUse[id] && (state[id] != 0 || orbiting(id))) {
                g.setColor(partyShot(id) ? 0x40c0ff : 0xff4040);
                g.fillRect(posX[id] - 1, posY[id] - 1, 3, 3);
            }
        }
    }
}
