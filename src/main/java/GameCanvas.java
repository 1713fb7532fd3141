/*
 * Drives one game actor per instance on a tile grid and, through a second constructor, the
 * start-up splash canvas. A game loop calls engine once per tick. engine dispatches on roleKind,
 * and update moves the actor by its direction flags, applies knockback and runs the attack-state
 * logic; moveWithCollision then re-walks the move in small steps, resolving tiles and contacts
 * through updateAttack. Goals come from chooseNext, stepRoute, setDestination and steerToDest,
 * which set one axis-aligned step at a time, and collideStep notices each step point being crossed
 * and picks the next. Actors share world state through static fields of SpriteKing and the
 * projectile arrays in Projectile, and bossPhase is shared by every instance. The splash
 * constructor decrypts a bundled payload into an image and 20 integers, run shows it for 2048 ms
 * of counted frames, and then markReady opens the time and resource helpers and finishSplash
 * starts the game.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * One game actor, selected by roleKind and roleType, plus the splash screen that unpacks resources
 * before the game starts. worldX, worldY and height are 16.16 fixed point. One map cell is
 * SpriteKing.tileSize << 16 world units, and tileX and tileY hold the integer parts. Timers are
 * reduced by the dt or delta passed in each tick. aiState 3 is the attack state and 4 means
 * removed.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * An actor counts as alive while hp is above zero. takeDamage sets hp to exactly 0 on a
     * killing blow, and heal adds without a cap, so a healed actor can go past maxHp.
     */
    public boolean isAlive() {
        return hp > 0;
    }

    /**
     * tx and ty are integer units, not cells; shifting by 16 gives the matching 16.16 world
     * position. destX, destY and the previous-position fields keep their old values, so
     * placeInGroup follows this with updateTargetBounds to reset the goal.
     */
    public void setTile(int tx, int ty) {
        this.tileX = tx;
        this.tileY = ty;
        this.worldY = tileY << 16;
        this.worldX = tileX << 16;
    }

    /**
     * Drops the direction flags, summon ids, sprite image and slot array and asks the collector to
     * reclaim them. Afterwards only firstDirection and hasSlot check for the nulls, and
     * clearDirections catches the resulting exception; update, setDirection, addSlot and
     * clearSlots index the arrays directly, so the actor must no longer be ticked or drawn.
     */
    public void releaseArrays() {
        this.dirFlags = null;
        this.summonIds = null;
        this.spriteImage = null;
        this.slots = null;
        System.gc();
        Thread.yield();
    }

    /**
     * The comparison is against v cast to byte, so values outside -128..127 wrap before matching.
     * Empty slots hold -1, which makes hasSlot(-1) true whenever a slot is free. Only roleKind 0
     * actors get a slots array; for every other kind this returns false.
     */
    public boolean hasSlot(int v) {
        if (this.slots != null) {
            for (int i = 0; i < this.slots.length; ++i) {
                if (this.slots[i] == (byte) v) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Stores v in the first slot holding -1 and returns false when none is free; duplicates are
     * not checked. The array made by the constructor is filled with zeroes, not -1, so clearSlots
     * has to run before the first addSlot or every slot reads as taken. slotCount only grows here
     * and is zeroed by clearSlots.
     */
    public boolean addSlot(int v) {
        int ln = this.slots.length;

        for (int i = 0; i < ln; ++i) {
            if (this.slots[i] == -1) {
                this.slots[i] = (byte) v;
                ++this.slotCount;
                return true;
            }
        }

        return false;
    }

    /**
     * Marks every slot empty with -1 and zeroes slotCount, so all slotCapacity entries are open to
     * addSlot again.
     */
    public void clearSlots() {
        this.slotCount = 0;

        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = -1;
        }

    }

    /**
     * Number of encodedStrings entries that paint has decoded so far; it stops at 20, the length
     * of that array.
     */
    private int paintCount = 0;
    public Image spriteImage;
    public int frameWidth;
    public int frameHeight;
    public int roleType;
    public int roleKind;
    public int worldX;
    public int worldY;
    public int height;
    /**
     * prevWorldX, prevWorldY and prevHeight are snapshots taken at the start of each update.
     * hasMoved and moveWithCollision measure this tick's motion against them, and collideStep uses
     * them to tell whether a step point was crossed.
     */
    public int prevWorldX;
    public int prevWorldY;
    private int prevHeight;
    public int tileX;
    public int tileY;
    /**
     * Integer part of height. drawY lifts the sprite by it, and the attack checks compare it with
     * frameHeight to decide whether a jumping actor is still low enough to hit or be hit.
     */
    public int heightOffset;
    public boolean active;
    /**
     * Set by setDirection from the direction flags: flag 3 (moving -x) gives 0, flag 0 (moving -y)
     * gives 1, flag 1 (moving +x) gives 3 and flag 2 (moving +y) gives 2. computeFrameCode and the
     * knockback code read it, and facing 3 is drawn as a mirrored frame.
     */
    public int facing;
    /**
     * Speed restored by resetChase, which undoes the 23/10 boost given to charging actors.
     */
    private int baseSpeed;
    /**
     * update multiplies speed by 272 to get 16.16 units per millisecond. Example: speed 10 gives
     * 2720 per ms, so a 50 ms tick moves 136000 units, a little over two integer units.
     */
    private int speed;
    public int hp;
    public int maxHp;
    /**
     * Signed size of the last hp change: takeDamage stores the negated damage and heal stores the
     * amount. Both also set stepTimer to MAX_DELAY.
     */
    public int hpDelta;
    public int damage;
    public int baseDamage;
    public int altDamage;
    /**
     * 1000 divided by the rate entry of fightStats, set by initFight. It is also the amount engine
     * adds back to strength when strength runs low.
     */
    public int attackDelay;
    /**
     * Starts at attackDelay and drops by 10 with every normal shot. When it falls below 10, engine
     * refills it by attackDelay and arms a bonus volley.
     */
    public int strength;
    /**
     * Milliseconds of knockback left. While it is positive, update pushes the actor by knockX and
     * knockY for the part of the tick that decayStun reports as used.
     */
    public int stunTimer;
    /**
     * knockX and knockY are 16.16 units per millisecond applied during the stun; applyKnockback
     * and applyDirKnock set them together with the stun.
     */
    public int knockX;
    public int knockY;
    /**
     * Drops by every update's delta. isCoolingDown is true while it is zero or more, and
     * takeDamage ignores hits in that window, so a fresh value of 1500 protects for about 1.5 s.
     */
    public int attackCooldown;
    /**
     * While the actor moves, it adds the elapsed milliseconds and drives the walk-frame arithmetic
     * in computeFrameCode. While the actor stands still, update resets it to at most 0 and counts
     * it down; after more than 1000 ms without moving and outside the attack state, chooseNext
     * runs.
     */
    private int tickCounter;
    /**
     * Milliseconds since death; at 500 the actor's aiState becomes 4.
     */
    public int idleTime;
    public int targetGroup;
    /**
     * radius and halfHeight are half the hit-box width and height in 16.16 units, set by
     * setHitSize from the frame size.
     */
    public int radius;
    public int halfHeight;
    /**
     * Number of map cells the hit box spans, at least 1. Goal placement, landing spots and
     * findFreeY all look for this many walkable cells.
     */
    private int spanTiles;
    /**
     * Direction flags indexed 0 to 8. update and setDirection read only 0 to 3: 0 moves -y, 1
     * moves +x, 2 moves +y and 3 moves -x. Several can be set at once until clearDirections runs.
     */
    private boolean[] dirFlags;
    public static final byte STATE_ONE = 1;
    public static final byte STATE_TWO = 2;
    private int waypointX;
    private int waypointY;
    /**
     * Index into SpriteKing.monsters chosen by retargetNearest; -1 means no target, and resetChase
     * sets it back to that.
     */
    private int targetIndex;
    public byte[] slots;
    public byte slotCount;
    /**
     * Length of the slots array given to each roleKind 0 actor built after a change, since the
     * constructor reads it once per actor.
     */
    public static int slotCapacity = 2;
    /**
     * Number of projectiles initFight allocates for a caster: 3 for roleType 1 and 8 for roleType
     * 2.
     */
    private int summonSlots;
    /**
     * Base angle of a spread volley, drawn from 0..359; each shot adds 45 for every projectile
     * already fired.
     */
    private int orbitAngle;
    /**
     * Set once the spread volley has drawn its base angle, so later shots of the same volley keep
     * it; cleared when the caster leaves the attack state.
     */
    public boolean volleyAimed;
    private boolean castSoundPlayed;
    /**
     * Armed by engine when strength runs low. While it is set, castSkill uses altDamage and keeps
     * firing until every projectile has gone.
     */
    private boolean bonusVolley;
    public boolean walking;
    /**
     * Selects the hurt frame in computeFrameCode while stunTimer is non-zero. applyKnockback and
     * applyDirKnock clear it for a roleKind 0 actor.
     */
    public boolean hitRecently;
    public boolean triggerSet;
    public boolean triggerMissed;
    public int lastZone;
    public int triggerZone;
    public int triggerId;
    public int triggerFlag;
    public int targetFlag;
    public int groupId;
    /**
     * 2 is the roaming state that the constructor, placeInGroup and resetChase set.
     */
    public int aiState;
    /**
     * 0 chases the target directly through chooseNext; 3 adds the retreat behaviour in updateRole
     * and stepRoute; other values roam to random goals in the quadrant away from the target.
     */
    public int mode;
    public int formation;
    /**
     * 0 is a single melee strike, 1 is a charge or jump, and 2 fires projectiles from summonIds.
     */
    public int attackStyle;
    /**
     * Armed by takeDamage for roleType 3. If the next melee strike misses, engageTarget restarts
     * the wind-up once.
     */
    private boolean pendingSummon;
    public int shotSpeed;
    /**
     * Size of summonIds for roleKind 1. configure's orbit and projectile counts, plus the one
     * projectile the boss appends in phase 1, have to fit in it.
     */
    public static final int SUMMON_LIMIT = 24;
    /**
     * Number of valid entries at the front of summonIds.
     */
    public int summonCount;
    public int[] summonIds;
    /**
     * Projectiles used in the current volley. resetChase sets it to summonCountMax, so counting
     * starts after the orbit entries, and the volley ends when it reaches summonCount.
     */
    public int summonedSoFar;
    /**
     * Number of orbit projectiles. summonIds[0..summonCountMax) holds them and the later entries
     * hold ordinary shots; findReadySummon and summonAttack rely on that split.
     */
    public int summonCountMax;
    /**
     * True while the attack releases orbit projectiles instead of firing shots. beginAttack sets
     * it when the last orbit's cooldown has run out.
     */
    private boolean summonAlt;
    /**
     * Integer position of the last jump landing; the crush check in updateRole measures the player
     * against it.
     */
    public int landedX;
    public int landedY;
    /**
     * Set to 1200 on landing and lowered by five per millisecond, so the crush window lasts 240
     * ms.
     */
    public int landingCooldown;
    /**
     * jumpTime runs from 0 to jumpDuration during a jump; the first stateDuration milliseconds are
     * the wind-up before the actor leaves the ground.
     */
    private int jumpTime;
    private int jumpDuration;
    /**
     * Integer start and landing coordinates of the jump; dxStep and dyStep hold their difference.
     */
    private int jumpStartX;
    private int jumpStartY;
    private int landingX;
    private int landingY;
    private int dxStep;
    private int dyStep;
    /**
     * Set once the current attack has struck or fired its whole volley; the attack state then
     * waits for the exit timing in update.
     */
    private boolean summonDone;
    /**
     * Marks a target already struck in the current contact or charge, so one touch deals damage
     * only once.
     */
    public boolean alreadyHit;
    public boolean chasing;
    public boolean wantLeft;
    public boolean facingLeft;
    /**
     * Wind-up length of an attack in milliseconds; several exit times in update are multiples of
     * it.
     */
    public int stateDuration;
    /**
     * Milliseconds spent in the attack state; stopHere and resetChase zero it.
     */
    public int stateTimer;
    /**
     * Mean delay between attacks. attackWait is that delay with a random offset, and chaseElapsed
     * counts up toward it; the attack starts once chaseElapsed reaches attackWait.
     */
    private int attackInterval;
    private int attackWait;
    private int chaseElapsed;
    /**
     * shotInterval is the gap between shots of a volley, and shotTimer counts down to the next
     * shot.
     */
    private int shotInterval;
    private int shotTimer;
    /**
     * Wander pause in milliseconds; when engine counts it down to zero, the actor picks a new
     * goal.
     */
    private int wanderTimer;
    /**
     * Retreat countdown for mode 3 actors. Values 1..1000 are the final window in which the actor
     * stands still, and 1..499 with no path yet is the point at which stepRoute moves it.
     */
    public int retreatTimer;
    /**
     * Set once stepRoute has moved a retreating actor, so isRetreating turns false and the move
     * happens only once per retreat.
     */
    private boolean pathActive;
    /**
     * Reach per axis in 16.16 units; configure sets it from quarter cells.
     */
    public int attackRange;
    /**
     * Roaming box in cells, both ends included. steerToDest picks a new goal when the next step
     * would leave it, and setNextTarget clamps detours into it.
     */
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;
    /**
     * Current goal in 16.16 units. When the actor stands exactly on it, steerToDest calls
     * chooseNext.
     */
    private int destX;
    private int destY;
    /**
     * Next stopping point on the axis being walked; collideStep stops the actor there once it is
     * crossed.
     */
    public int nextX;
    public int nextY;
    /**
     * Set by setNextTarget for a detour leg. steerToDest then turns onto the other axis instead of
     * walking the larger distance first; setDestination and chooseNext clear it.
     */
    private boolean routeMode;
    /**
     * Cleared each tick by engine and set by stepRoute, so resolveOverlap does not pick a second
     * route in the same tick.
     */
    private boolean reroutedThisTick;
    /**
     * For the player this is 2000 on death and 2080 when crushed by a landing. update does not
     * move any actor by its direction flags while this is positive.
     */
    public int deathTimer;
    /**
     * Starts at -500, is set to MAX_DELAY whenever hp changes, and drops by each update's delta.
     */
    public int stepTimer;
    public static final int MAX_DELAY = 250;
    public static final int MIN_DELAY = 200;
    /**
     * Set to 200 by engageTarget and lowered by each tick's delta.
     */
    public int chaseTime;

    private static final byte CODE_0 = 0;
    private static final byte CODE_1 = 1;
    private static final byte CODE_2 = 2;
    private static final byte CODE_3 = 3;
    private static final byte CODE_4 = 4;
    private static final byte CODE_5 = 5;
    private static final byte CODE_6 = 6;
    private static final byte CODE_7 = 7;
    private static final byte CODE_8 = 8;
    private static final byte CODE_9 = 9;
    private static final byte CODE_10 = 10;
    private static final byte CODE_11 = 11;

    /**
     * Shared by every instance: 0 is the melee phase, 1 the projectile phase and 2 the chase phase
     * of the roleType 11 cycle in update.
     */
    public static byte bossPhase = 0;
    /**
     * Maps a roleKind 1 roleType to a row of frameDivisors, frameOffsets and frameSpans. Example:
     * roleType 0 reads entry 3, and frameDivisors[3] is 4, so its sheet has four columns.
     */
    public static final byte frameSlots[] = new byte[]{3, 4, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0, 1, 2, 14, 15};
    public static final byte frameRows[] = new byte[]{30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 29, 44};
    /**
     * Column count of each sprite-sheet row; the constructor divides the image width by it to get
     * frameWidth.
     */
    public static final byte frameDivisors[] = new byte[]{11, 7, 6, 4, 3, 3, 2, 3, 3, 3, 3, 3, 3, 4, 5};
    /**
     * Running x offsets of the frames in each row, so entry j+1 minus entry j is the width of
     * frame j. Each row has one more entry than the matching frameSpans row, which lets drawX read
     * j+1.
     */
    public static final short frameOffsets[][] = new short[][]{
        {0, 20, 40, 74, 103, 122, 164, 184, 205, 238, 267, 288},
        {0, 19, 38, 54, 73, 89, 107, 136},
        {0, 25, 44, 67, 88, 105, 125},
        {0, 19, 40, 61, 75},
        {0, 19, 37, 55},
        {0, 27, 53, 80},
        {0, 27, 51},
        {0, 29, 57, 105},
        {0, 36, 69, 106},
        {0, 45, 92, 137},
        {0, 32, 67, 110},
        {0, 27, 54, 78},
        {0, 30, 64, 97},
        {0, 53, 99, 151, 192},
        {0, 20, 40, 60, 80, 100}
    };

    /**
     * For each frame, the distance from the frame's left edge to the anchor point that drawX
     * places at tileX.
     */
    public static final byte frameSpans[][] = new byte[][]{
        {10, 7, 18, 11, 12, 18, 11, 11, 20, 18, 10},
        {7, 11, 7, 7, 9, 11, 14},
        {10, 6, 13, 12, 8, 8},
        {11, 13, 13, 7},
        {9, 9, 8},
        {16, 15, 14},
        {11, 8},
        {11, 11, 32},
        {20, 18, 24},
        {23, 24, 23},
        {17, 17, 22},
        {13, 13, 13},
        {15, 15, 18},
        {33, 29, 29, 18},
        {10, 10, 10, 10, 10}
    };

    /**
     * Fixed routes as {x, y} cells, followed by roleKind 3 actors. checkTriggers picks one by
     * guide stage and progress and stores it in waypoints.
     */
    private byte[][] routeInitial;
    private byte[][] routeGuard;
    private byte[][] routeMidA;
    private byte[][] routeHigh;
    private byte[][] routeHighAlt;
    private byte[][] routeMid;
    private byte[][] routeRow;
    private byte[][] routeCorner;
    /**
     * Route being followed, or null. routeIndex is the entry currently aimed at, and -1 means
     * start again at entry 1.
     */
    private byte[][] waypoints;
    private int routeIndex;
    /**
     * Frame code that computeFrameCode returns unchanged for roleKind 0 actors with roleType above
     * 0 in gameMode 0.
     */
    public int cacheId;

    /* ------------------------------------------------------------------ */
    /*   Constructors                                                     */
    /* ------------------------------------------------------------------ */
    public GameCanvas(int kind, int type, Image img) {
        // Builds an actor around a sprite sheet. The number of sheet columns comes from roleKind
        // and roleType, defaulting to 11, and frameWidth is the image width divided by it;
        // setHitSize needs frameWidth, so it runs only after that. Combat values set here are
        // defaults that configure or initFight replace.
        this.dirFlags = new boolean[9];
        this.targetIndex = -1;
        this.routeInitial = new byte[][]{{14, 1}, {14, 2}, {14, 3}, {14, 4}, {14, 5}, {14, 6}, {15, 6}, {16, 6}, {17, 6}, {18, 6}, {19, 6}, {20, 6}};
        this.routeGuard = new byte[][]{{15, 0}, {15, 1}, {15, 2}, {15, 3}, {15, 4}, {15, 5}, {15, 6}, {15, 7}, {15, 8}, {15, 9}, {15, 10}};
        this.routeMidA = new byte[][]{{14, 10}, {14, 9}, {14, 8}, {15, 8}, {15, 7}, {15, 6}, {14, 6}, {13, 6}, {13, 5}, {13, 4}, {13, 3}, {13, 2}, {13, 1}, {13, 0}};
        this.routeHigh = new byte[][]{{18, 26}, {18, 25}, {18, 24}, {18, 23}, {19, 23}, {20, 23}, {21, 23}, {22, 23}, {23, 23}, {24, 23}, {25, 23}, {25, 22}, {25, 21}};
        this.routeHighAlt = new byte[][]{{23, 21}, {23, 20}, {23, 19}, {23, 18}, {22, 18}, {21, 18}, {20, 18}, {19, 18}, {18, 18}, {17, 18}, {16, 18}, {16, 17}, {16, 16}};
        this.routeMid = new byte[][]{{19, 6}, {18, 6}, {17, 6}, {16, 6}, {15, 6}, {15, 7}, {15, 8}, {14, 8}, {14, 9}, {14, 10}, {14, 11}};
        this.routeRow = new byte[][]{{1, 9}, {2, 9}, {3, 9}, {4, 9}, {5, 9}, {6, 9}, {7, 9}, {8, 9}, {9, 9}, {10, 9}, {11, 9}, {12, 9}, {13, 9}};
        this.routeCorner = new byte[][]{{11, 13}, {11, 12}, {11, 11}, {11, 10}, {11, 9}};
        this.waypoints = null;
        this.routeIndex = -1;
        this.cacheId = 0;
        this.roleKind = kind;
        // Default speed; roleKind 3 and casters override it below.
        this.speed = 19;
        this.hp = 1;
        // Negative start, so the hp-change timer reads as long expired.
        this.stepTimer = -500;
        this.heightOffset = 0;
        this.idleTime = 0;
        this.landingCooldown = 0;
        byte colDivision = 11;
        this.spriteImage = img;
        this.frameHeight = img.getHeight();
        // Kinds 0 and 3 take this branch; kinds 1 and 2 take the frame tables in the else branch.
        if (this.roleKind != 1 && this.roleKind != 2) {
            this.roleType = type;
            // A roleType above 0 marks a caster: 3 hp, an attack about every 4000 ms, and the
            // projectile count that initFight uses.
            if (this.roleType > 0) {
                this.baseSpeed = 10;
                this.speed = this.baseSpeed;
                this.aiState = 2;
                if (this.roleType == 1) {
                    this.mode = 2;
                    this.attackStyle = 2;
                    this.stateDuration = 400;
                } else {
                    this.mode = 2;
                    this.attackStyle = 2;
                    this.stateDuration = 400;
                }

                this.chaseTime = 0;
                this.summonDone = false;
                this.chaseElapsed = 0;
                this.stateTimer = 0;
                this.damage = 1;
                this.hp = 3;

                if (this.roleType == 1) {
                    this.attackInterval = 4000;
                    this.shotInterval = 100;
                    this.summonSlots = 3;
                    colDivision = 7;
                } else if (this.roleType == 2) {
                    this.attackInterval = 4000;
                    this.shotInterval = 100;
                    this.summonSlots = 8;
                    colDivision = 6;
                }

                // Provisional roaming box; initFight and placeInGroup recompute it through
                // updateTargetBounds.
                this.minTileX = 1;
                this.minTileY = 2;
                this.maxTileX = 100;
                this.maxTileY = 100;
                // attackInterval plus a random offset from -1024 to 1023, because x & 0x7ff is
                // always 0..2047. Example: 4000 gives 2976..5023.
                this.attackWait = this.attackInterval + (SpriteKing.nextRandom() & 0x7ff) - 1024;
            }

            // roleKind 3 walks slower once progress reaches 1, with roleType 11 one step faster,
            // and may roam the whole map from column 1 and row 2.
            if (this.roleKind == 3) {
                if (SpriteKing.progress < 1) {
                    this.speed = 15;
                } else if (this.roleType != 11) {
                    this.speed = 10;
                } else {
                    this.speed = 11;
                }

                this.minTileX = 1;
                this.minTileY = 2;
                this.maxTileX = SpriteKing.mapCols - 1;
                this.maxTileY = SpriteKing.mapRows - 1;
            }
        } else {
            this.roleType = type;
            // roleKind 2 sheets: types 11 and 13 have 7 columns, type 12 has 6, type 14 has 4 and
            // the rest have 5.
            if (this.roleKind == 2) {
                if (type != 11 && type != 13) {
                    if (type == 12) {
                        colDivision = 6;
                    } else if (type == 14) {
                        colDivision = 4;
                    } else {
                        colDivision = 5;
                    }
                } else {
                    colDivision = 7;
                }
            } else {
                // roleKind 1 takes its column count from frameSlots and frameDivisors.
                colDivision = frameDivisors[frameSlots[this.roleType]];
            }
        }

        this.height = this.heightOffset << 16;
        // frameWidth must be set before setHitSize below, which derives the hit box from it.
        this.frameWidth = img.getWidth() / colDivision;
        this.clearDirections();
        this.triggerZone = -1;
        this.triggerSet = false;
        this.triggerMissed = false;
        // The hit box starts at half the frame in each direction; configure may resize it.
        this.setHitSize(50);
        this.tickCounter = 0;
        this.deathTimer = 0;
        this.facing = 2;
        // roleKind 1 gets room for SUMMON_LIMIT projectile ids; roleKind 0 gets slots and, for
        // casters, summonSlots ids. Other kinds get no summonIds, so configure and initFight need
        // one of these two kinds.
        if (this.roleKind == 1) {
            this.summonIds = new int[SUMMON_LIMIT];
        } else if (this.roleKind == 0) {
            this.slots = new byte[slotCapacity];
            if (this.roleType > 0) {
                this.summonIds = new int[this.summonSlots];
            }
        }

        this.summonCount = 0;
        this.active = true;
    }

    /* ------------------------------------------------------------------ */
    /*   Combat / lifecycle methods                                       */
    /* ------------------------------------------------------------------ */
    public void initFight(int role, int team) {
        // Sets a caster up for battle from SpriteKing.fightStats: row team, capped at 4, with four
        // entries per role, of which damage, rate and alternate damage sit at role*4, role*4+1 and
        // role*4+2. A rate of 4 gives attackDelay 250. A rate of 0 throws, and the catch prints
        // the error and leaves the rest unset. The method then resets the chase, recentres the
        // roaming box and allocates summonSlots projectiles.
        try {
            if (team > 4) {
                team = 4;
            }

            this.baseDamage = SpriteKing.fightStats[team][role * 4 + 0];
            this.attackDelay = 1000 / SpriteKing.fightStats[team][role * 4 + 1];
            this.altDamage = SpriteKing.fightStats[team][role * 4 + 2];
            this.damage = this.baseDamage;
            this.strength = this.attackDelay;
            this.volleyAimed = false;
            this.castSoundPlayed = false;
            this.bonusVolley = false;
            this.resetChase();
            this.mode = 2;
            this.clearDirections();
            this.stunTimer = 0;
            this.chaseElapsed = 0;
            this.stateTimer = 0;
            this.attackWait = this.attackInterval + (SpriteKing.nextRandom() & 0x7ff) - 1024;
            this.updateTargetBounds();
            this.summonCount = 0;

            // roleType 1 gets projectile kind 2 and roleType 2 gets kind 5. Each projectile deals
            // 1 + damage / 2, so damage 6 gives 4.
            for (int i = 0; i < this.summonSlots; ++i) {
                if (this.roleType == 1) {
                    this.summonIds[this.summonCount] = Projectile.allocate(2);
                } else if (this.roleType == 2) {
                    this.summonIds[this.summonCount] = Projectile.allocate(5);
                }

                int id = this.summonIds[this.summonCount];
                Projectile.damage[id] = (byte) (1 + (this.damage >> 1));
                ++this.summonCount;
            }
        } catch (Exception e) {
            System.out.println("initFight_friend error:" + e);
        }

    }

    // Hit box as a percentage of the frame size; also counts the tiles it spans.
    private void setHitSize(int percent) {
        // span is the full box width in integer units, and spanTiles rounds it up to whole cells,
        // with a minimum of 1. Example: frameWidth 40, percent 50 and tileSize 16 give radius 10,
        // span 20 and spanTiles 2.
        this.radius = this.frameWidth * percent / 200;
        this.halfHeight = this.frameHeight * percent / 200;
        this.radius <<= 16;
        this.halfHeight <<= 16;
        int span = this.radius >> 15;
        this.spanTiles = span / SpriteKing.tileSize;
        if (this.spanTiles == 0) {
            this.spanTiles = 1;
        } else if (span % SpriteKing.tileSize != 0) {
            ++this.spanTiles;
        }

    }

    /**
     * Puts the actor back into the roaming state in group gId, targeting group tGroup, at cell
     * (ax, ay). setTile takes integer units, so ax * tileSize + 8 lies 8 units into the cell, its
     * middle when tileSize is 16. updateTargetBounds then centres the roaming box there and picks
     * a first move.
     */
    public void placeInGroup(int gId, int tGroup, int ax, int ay) {
        this.aiState = 2;
        this.stateTimer = 0;
        this.chaseTime = 0;
        this.summonDone = false;
        this.retreatTimer = 0;
        this.groupId = gId;
        this.targetGroup = tGroup;
        this.setTile(ax * SpriteKing.tileSize + 8, ay * SpriteKing.tileSize + 8);
        this.updateTargetBounds();
    }

    /**
     * Loads a monster's full stat set, allocates its orbit and shot projectiles in that order, and
     * starts it with cleared flags and a zero-time updateRole.
     */
    public void configure(int newSpeed, int newDamage, int newHp, int newMode, int duration, int style, int rangeQuarters,
            int newShotSpeed, int newAttackInterval, int newShotInterval, int projectileCount, int orbitCount,
            int projectileType, int orbitRadius, int hitScale, int newFormation) {
        // Speed is 3 by default, 0 on frozen maps, and newSpeed only in gameMode 1, which is also
        // the only case that updates baseSpeed; in other modes resetChase keeps restoring the
        // earlier baseSpeed.
        this.speed = 3;
        this.attackCooldown = 0;
        if (SpriteKing.isFrozenMap(SpriteKing.currentMap)) {
            this.speed = 0;
        }

        if (SpriteKing.gameMode == 1) {
            this.speed = newSpeed;
            this.baseSpeed = newSpeed;
        }

        this.formation = newFormation;
        this.damage = newDamage;
        this.hp = newHp;
        this.maxHp = this.hp;
        this.stateDuration = duration;
        this.mode = newMode;
        this.attackStyle = style;
        this.attackInterval = newAttackInterval;
        // Random offset as in the constructor; for example, newAttackInterval 3000 gives a first
        // wait of 1976..5023.
        this.attackWait = newAttackInterval + (SpriteKing.nextRandom() & 0x7ff) - 1024;
        this.shotInterval = newShotInterval;
        this.summonCount = 0;
        this.pendingSummon = false;
        // Orbit projectiles come first in summonIds, with phases spread evenly over 16384.
        // Example: 4 orbits are 4096 apart, at 0, 4096, 8192 and 12288.
        this.summonCountMax = orbitCount;
        if (orbitCount > 0) {
            int phaseStep = 16384 / orbitCount;

            for (int slot = 0; slot < orbitCount; ++slot) {
                this.summonIds[this.summonCount] = Projectile.allocate(Projectile.KIND_ORBIT);
                int summonId = this.summonIds[this.summonCount];
                Projectile.orbitRadius[summonId] = orbitRadius;
                Projectile.orbitPhase[summonId] = phaseStep * slot;
                ++this.summonCount;
            }
        }

        // Ordinary projectiles follow the orbit entries. Damage is then written to every entry,
        // orbits included, but only for style 2.
        if (style == 2) {
            for (int k = 0; k < projectileCount; ++k) {
                this.summonIds[this.summonCount++] = Projectile.allocate(projectileType);
            }

            for (int k = 0; k < this.summonCount; ++k) {
                Projectile.damage[this.summonIds[k]] = (byte) this.damage;
            }
        }

        // Mode 0 starts with chaseElapsed at attackInterval, which is within 1024 of attackWait, so
        // the first attack comes almost at once.
        if (this.mode == 0) {
            this.chaseElapsed = newAttackInterval;
        }

        // attackRange counts quarter cells: a rangeQuarters of 4 is one cell.
        this.attackRange = rangeQuarters * (SpriteKing.tileSize << 14);
        this.shotSpeed = newShotSpeed;
        this.setHitSize(hitScale);
        this.wanderTimer = 1000;
        this.clearDirections();
        // With a dt of 0, this places the first projectile of a roleType 2 or runs the retreat
        // checks without spending any time.
        this.updateRole(0);
    }

    /**
     * Centres a 7 by 7 cell roaming box on the actor's cell; in gameMode 1 the box is the whole
     * map from column 1 and row 2. The destination is reset to the current position, so chooseNext
     * treats the actor as arrived and picks a new goal at once.
     */
    public void updateTargetBounds() {
        int cx = toTileX(this.worldX);
        int cy = toTileY(this.worldY);
        this.minTileX = cx - 3;
        this.maxTileX = cx + 3;
        this.minTileY = cy - 3;
        this.maxTileY = cy + 3;
        this.destX = this.worldX;
        this.destY = this.worldY;
        if (SpriteKing.gameMode == 1) {
            this.minTileX = 1;
            this.minTileY = 2;
            this.maxTileX = SpriteKing.mapCols - 1;
            this.maxTileY = SpriteKing.mapRows - 1;
        }

        this.chooseNext();
    }

    /**
     * Moves the actor and makes that spot its destination, so it counts as arrived. tileX and
     * tileY are only refreshed by a later update in which the actor moves.
     */
    public void setPosition(int px, int py) {
        this.worldX = px;
        this.worldY = py;
        this.destX = this.worldX;
        this.destY = this.worldY;
    }

    /**
     * Chooses the next goal. roleKind 3 advances along waypoints. Other kinds draw a goal cell in
     * the roaming box, shift it onto a run of spanTiles walkable cells and convert it to a 16.16
     * point; roleKind 0 then heads for the player's cell instead, and the rest head for the goal.
     * Every caller wraps this in a try block.
     */
    public void stepRoute() throws Exception {
        if (this.roleKind == 3) {
            if (this.waypoints == null) {
                return;
            }

            // The index moves one step per call and stays on the last entry; the first call jumps
            // from -1 straight to entry 1.
            if (this.routeIndex != -1) {
                this.routeIndex = this.routeIndex < this.waypoints.length - 1 ? this.routeIndex + 1 : this.routeIndex;
            } else {
                this.routeIndex = 1;
            }

            // Cell centre in 16.16: the cell index times the cell size, plus half a cell. With
            // tileSize 16, cell 3 gives 3 × 1048576 + 524288 = 3670016.
            this.waypointX = this.waypoints[this.routeIndex][0] * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
            this.waypointY = this.waypoints[this.routeIndex][1] * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
            int targetTx = toTileX(this.waypointX);
            int targetTy = toTileY(this.waypointY);
            // Already on the waypoint's cell, so the actor stops instead of walking.
            if (toTileX(this.worldX) == targetTx && toTileY(this.worldY) == targetTy) {
                this.stopHere();
            } else {
                this.setDestination(targetTx * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15),
                        targetTy * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15));
            }
        } else {
            int spanX = this.maxTileX - this.minTileX;
            int spanY = this.maxTileY - this.minTileY;
            if (SpriteKing.gameMode == 1 && this.roleKind == 0 && this.roleType > 0 && this.attackStyle == 2) {
                GameCanvas target = SpriteKing.player;
                toTileX(target.worldX);
                toTileY(target.worldY);
            }

            int goalTx;
            int goalTy;
            if (this.mode != 0 && SpriteKing.gameMode != 0) {
                // Pick a random tile in a quadrant of the roaming area away from the target.
                int quadX = 0;
                int quadY = 0;
                int halfX = spanX >> 1;
                int halfY = spanY >> 1;
                int targetQx = 0;
                int targetQy = 0;
                int midX = (this.minTileX + halfX) * (SpriteKing.tileSize << 16);
                int midY = (this.minTileY + halfY) * (SpriteKing.tileSize << 16);
                GameCanvas playerRef;
                // A roleKind 0 actor with a target flees relative to that monster; every other
                // actor flees relative to the player.
                if (this.roleKind == 0 && this.targetIndex != -1) {
                    playerRef = SpriteKing.monsters[this.targetIndex];
                } else {
                    playerRef = SpriteKing.player;
                }

                if (playerRef.worldX > midX) {
                    targetQx = 1;
                }

                if (playerRef.worldY > midY) {
                    targetQy = 1;
                }

                int myQx = 0;
                int myQy = 0;
                if (this.worldX > midX) {
                    myQx = 1;
                }

                if (this.worldY > midY) {
                    myQy = 1;
                }

                // Opposite half on each axis: 1 - 0 = 1 and 1 - 1 = 0.
                int otherQx = -myQx + 1;
                int otherQy = -myQy + 1;
                // When the actor and the target are in different x halves, the goal keeps the
                // actor's x half and switches its y half; for example, actor (0,0) and target
                // (1,0) give quadrant (0,1). The same happens with the axes swapped. When both
                // share a quadrant, one random axis or both are flipped, never neither.
                if (myQx != targetQx) {
                    quadX = myQx;
                    quadY = otherQy;
                } else if (myQy != targetQy) {
                    quadY = myQy;
                    quadX = otherQx;
                } else {
                    int moved = 0;
                    if ((SpriteKing.nextRandom() & 1) == 0) {
                        moved = 1;
                        quadX = otherQx;
                    }

                    if ((SpriteKing.nextRandom() & 1) == 0) {
                        moved = 1;
                        quadY = otherQy;
                    }

                    if (moved == 0) {
                        if ((SpriteKing.nextRandom() & 1) == 0) {
                            quadX = otherQx;
                        } else {
                            quadY = otherQy;
                        }
                    }
                }

                // Offset inside the chosen half. A halfX or halfY of 0 makes % throw, which the
                // caller catches. With the 7 by 7 box, spanX is 6 and halfX is 3.
                int rndX = SpriteKing.nextRandom() % halfX;
                int rndY = SpriteKing.nextRandom() % halfY;
                goalTx = rndX + halfX * quadX + this.minTileX;
                goalTy = rndY + halfY * quadY + this.minTileY;
            } else {
                // Mode 0 or gameMode 0: the offsets are remainders of spanX and spanY, and a span
                // of 0 throws to the caller.
                goalTx = SpriteKing.nextRandom() % spanX + this.minTileX;
                goalTy = SpriteKing.nextRandom() % spanY + this.minTileY;
            }

            byte[] mapGrid = SpriteKing.mapTiles;
            int cols = SpriteKing.mapCols;
            int placement = 0;
            // A goal off the map skips the fitting below and keeps placement 0, the cell centre.
            if (goalTy >= 0 && goalTx >= 0 && goalTx < cols && goalTy < SpriteKing.mapRows) {
                int baseIdx = goalTy * cols + goalTx;
                int found = 0;
                int run = 0;
                int scanIdx = baseIdx;

                // Scans left from the goal over consecutive walkable cells and stops at the first
                // wall. When the run reaches spanTiles, goalTx becomes the leftmost cell of it,
                // and placement 2 lines the box's left edge up with that cell. Example: spanTiles
                // 2 with cells 5 and 4 free moves goalTx from 5 to 4.
                for (int tx = goalTx; tx >= 0 && found == 0; tx--) {
                    if (getTileType(mapGrid[scanIdx]) == 0) {
                        run++;
                        if (run == this.spanTiles) {
                            goalTx = tx;
                            found = 1;
                            placement = 2;
                        }
                    } else {
                        tx = -1;
                    }

                    scanIdx--;
                }

                if (found == 0) {
                    int run2 = 0;
                    scanIdx = baseIdx;

                    // Same scan to the right; placement 1 lines the box's right edge up with the
                    // right side of the found cell.
                    for (int tx = goalTx; tx < cols && found == 0; tx++) {
                        if (getTileType(mapGrid[scanIdx]) == 0) {
                            run2++;
                            if (run2 == this.spanTiles) {
                                goalTx = tx;
                                found = 1;
                                placement = 1;
                            }
                        } else {
                            tx = 10000;
                        }

                        scanIdx++;
                    }
                }

                // Retreating actors in gameMode 1 try again, restarting the count at walls instead
                // of stopping, so a free run further along the row can still be found.
                if (found == 0 && SpriteKing.gameMode == 1 && this.mode == 3) {
                    scanIdx = baseIdx;
                    int run3 = 0;

                    for (int tx = goalTx; tx >= 0 && found == 0; tx--) {
                        if (getTileType(mapGrid[scanIdx]) == 0) {
                            run3++;
                            if (run3 == this.spanTiles) {
                                goalTx = tx;
                                found = 1;
                                placement = 2;
                            }
                        } else {
                            run3 = 0;
                        }

                        scanIdx--;
                    }

                    if (found == 0) {
                        int run4 = 0;
                        scanIdx = baseIdx;

                        for (int tx = goalTx; tx < cols && found == 0; tx++) {
                            if (getTileType(mapGrid[scanIdx]) == 0) {
                                run4++;
                                if (run4 == this.spanTiles) {
                                    goalTx = tx;
                                    found = 1;
                                    placement = 1;
                                }
                            } else {
                                run4 = 0;
                            }

                            scanIdx++;
                        }
                    }
                }
            }

            // The goal y is always the centre of the goal row.
            int goalY = goalTy * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
            int tileLeft = goalTx * (SpriteKing.tileSize << 16);
            int goalX;
            // Placement 0 centres the actor in the cell, 2 puts its left edge on the cell's left
            // side, and 1 puts its right edge on the cell's right side.
            if (placement == 0) {
                goalX = tileLeft + (SpriteKing.tileSize << 15);
            } else if (placement == 2) {
                goalX = tileLeft + this.radius;
            } else {
                goalX = tileLeft - (this.radius - (SpriteKing.tileSize << 16));
            }

            // Lets resolveOverlap skip its own rerouting for the rest of this tick.
            this.reroutedThisTick = true;
            // A retreating mode 3 actor jumps straight to the goal. pathActive makes isRetreating
            // false, so this happens once per retreat.
            if (this.mode == 3 && this.isRetreating()) {
                this.worldX = goalX;
                this.worldY = goalY;
                this.pathActive = true;
            }

            // roleKind 0 ignores the goal and heads for the player's cell. On that cell it either
            // repeats the search, when it has a target, stands on its destination and has not
            // finished its volley, or stops.
            if (this.roleKind == 0) {
                try {
                    this.waypointX = SpriteKing.player.worldX;
                    this.waypointY = SpriteKing.player.worldY;
                    int tx3 = toTileX(this.waypointX);
                    int ty3 = toTileY(this.waypointY);
                    if (toTileX(this.worldX) == tx3 && toTileY(this.worldY) == ty3) {
                        if (this.targetIndex != -1) {
                            if (this.worldX == this.destX && this.worldY == this.destY && !this.summonDone) {
                                try {
                                    this.stepRoute();
                                } catch (Exception e) {
                                    System.out.println("findDestination Exception!!");
                                }
                            }
                        } else {
                            try {
                                this.stopHere();
                            } catch (Exception e) {
                                System.out.println("stay monster error $$ " + e.getMessage());
                            }
                        }
                    } else {
                        int dstX = tx3 * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
                        int dstY = ty3 * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);

                        try {
                            this.setDestination(dstX, dstY);
                        } catch (Exception e) {
                            System.out.println("setDesPath error ##  " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    System.out.println("role and NPC find path  " + e.getMessage());
                }
            } else {
                try {
                    // Other kinds walk to the fitted goal.
                    this.setDestination(goalX, goalY);
                } catch (Exception e) {
                    System.out.println("setDesPath_monsters error  %  " + e.getMessage());
                }
            }
        }

    }

    /**
     * targetFlag -1 means no target. The 2000 ms cooldown keeps attackRole from adopting a new
     * target at once and makes takeDamage ignore hits in the meantime.
     */
    public void clearTarget() {
        this.targetFlag = -1;
        this.attackCooldown = 2000;
    }

    /**
     * Zero still counts as cooling down, so a new actor, whose counter starts at 0, is protected
     * until its first update lowers it.
     */
    public boolean isCoolingDown() {
        return this.attackCooldown >= 0;
    }

    /**
     * The catch covers the null array left by releaseArrays.
     */
    public void clearDirections() {
        try {
            for (int i = 0; i < 9; ++i) {
                this.dirFlags[i] = false;
            }
        } catch (Exception e) {
            System.out.println("initDirection() error  " + e);
        }

    }

    /**
     * Returns the lowest index of a set flag, or -1 when no flag is set or the flags were
     * released.
     */
    public int firstDirection() {
        if (this.dirFlags == null) {
            return -1;
        }
        int r = -1;
        for (int i = 0; i < 9; ++i) {
            if (this.dirFlags[i]) {
                r = i;
                break;
            }
        }
        return r;
    }

    /**
     * Flags build up until clearDirections runs, and facing is chosen from all set flags by
     * priority 3, 0, 1, 2, not from the new flag alone. Only flags 3 and 1 change facingLeft: 3
     * clears it and 1 sets it.
     */
    public void setDirection(int dir) {
        this.dirFlags[dir] = true;
        if (this.dirFlags[3]) {
            this.facingLeft = false;
            this.facing = 0;
        } else if (this.dirFlags[0]) {
            this.facing = 1;
        } else if (this.dirFlags[1]) {
            this.facingLeft = true;
            this.facing = 3;
        } else if (this.dirFlags[2]) {
            this.facing = 2;
        }
    }

    /**
     * Entry point that drawX calls to learn whether the current frame is mirrored.
     */
    public int frameCode() {
        return this.computeFrameCode();
    }

    // Bit 0x100 of the result marks a mirrored frame.
    public int computeFrameCode() {
        // Returns the frame index within the actor's sheet row. Walk frames alternate on
        // tickCounter * 569 >> 16, which flips every 65536 / 569, about 115 ms of movement; the
        // 700 >> 17 variant flips about every 187 ms. Death, hurt, attack and retreat states are
        // checked first and pick fixed frames, and the rules differ per roleKind and roleType.
        if (SpriteKing.gameMode == 0 && this.roleKind == 0 && this.roleType > 0) {
            return this.cacheId;
        }

        int ret = 0;
        if (this.roleKind != 0 && this.roleKind != 3) {
            if (this.roleKind == 1) {
                if (this.roleType != 0 && this.roleType != 2) {
                    if (this.roleType == 6) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        // Retreat frames: 1000..701 ms left shows 1, 700..401 shows 2, 400..101
                        // shows 1, and the last 100 ms keep 0. Outside that window, a stateTimer
                        // past half of stateDuration shows 1.
                        if (this.retreatTimer > 0 && this.retreatTimer <= 1000) {
                            if (this.retreatTimer > 700) {
                                ret = 1;
                            } else if (this.retreatTimer > 400) {
                                ret = 2;
                            } else if (this.retreatTimer > 100) {
                                ret = 1;
                            }
                        } else if (this.stateTimer > this.stateDuration >> 1) {
                            ret = 1;
                        } else {
                            ret = 0;
                        }
                    } else if (this.roleType == 7) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        ret = 0;
                        if (this.aiState == 3) {
                            ret = 2;
                        } else if (this.hasMoved()) {
                            if ((this.tickCounter * 569 >> 16 & 1) == 0) {
                                ret = 0;
                            } else {
                                ret = 1;
                            }
                        }
                    } else if (this.roleType == 8) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        ret = 0;
                        if (this.aiState == 3) {
                            ret = 2;
                        } else if (this.hasMoved()) {
                            if ((this.tickCounter * 569 >> 16 & 1) == 0) {
                                ret = 0;
                            } else {
                                ret = 1;
                            }
                        }
                    } else if (this.roleType == 9) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        ret = 0;
                        if (this.aiState == 3) {
                            ret = 2;
                        } else if (this.hasMoved()) {
                            if ((this.tickCounter * 569 >> 16 & 1) == 0) {
                                ret = 0;
                            } else {
                                ret = 1;
                            }
                        }
                    } else if (this.roleType == 10) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        if (this.retreatTimer > 0 && this.retreatTimer <= 1000) {
                            if (this.retreatTimer > 700) {
                                ret = 1;
                            } else if (this.retreatTimer > 400) {
                                ret = 2;
                            } else if (this.retreatTimer > 100) {
                                ret = 1;
                            }
                        } else if (this.stateTimer > this.stateDuration >> 1) {
                            ret = 1;
                        } else {
                            ret = 0;
                        }
                    } else if (this.roleType == 11) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        if (this.aiState == 3) {
                            if (this.mode == 0) {
                                ret = 2;
                            } else {
                                ret = 3;
                            }
                        } else if (this.hasMoved()) {
                            if ((this.tickCounter * 700 >> 17 & 1) == 0) {
                                ret = 0;
                            } else {
                                ret = 1;
                            }
                        }

                        if (this.facingLeft) {
                            ret |= 0x100;
                        }
                    } else if (this.roleType == 1) {
                        ret = 1;
                        if (this.aiState == 3) {
                            ret = 0;
                            // During a jump, frame 2 shows in the last fifth of jumpDuration and
                            // frame 0 before that; a standing actor keeps frame 1.
                            if (this.jumpTime > this.jumpDuration * 4 / 5) {
                                ret = 2;
                            }
                        } else if (this.hasMoved()) {
                            // tickCounter * 569 >> 17 steps every 230 ms, and & 3 cycles through
                            // 0..3; values 0 and 2 map to frames 0 and 2 and the others leave 1,
                            // giving the sequence 0, 1, 2, 1.
                            int v = this.tickCounter * 569 >> 17 & 3;
                            if (v == 0) {
                                ret = 0;
                            } else if (v == 2) {
                                ret = 2;
                            }
                        }
                    } else if (this.roleType == 3) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        ret = 0;
                        if (this.aiState == 3) {
                            ret = 2;
                        } else if (this.hasMoved()) {
                            if ((this.tickCounter * 569 >> 16 & 1) == 1) {
                                ret = 0;
                            } else {
                                ret = 1;
                            }
                        }

                        if (this.facingLeft) {
                            ret |= 0x100;
                        }
                    } else if (this.roleType == 4) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        ret = 0;
                        if (this.aiState == 3) {
                            // The attack frame alternates between 0 and 1 every 50 ms of
                            // stateTimer.
                            ret = this.stateTimer / 50 % 2;
                        } else if (this.hasMoved()) {
                            if ((this.tickCounter * 569 >> 16 & 1) == 0) {
                                ret = 0;
                            } else {
                                ret = 1;
                            }
                        }

                        if (this.facingLeft) {
                            ret |= 0x100;
                        }
                    } else if (this.roleType == 5) {
                        if (this.deathTimer > 0) {
                            return 0;
                        }

                        ret = 0;
                        if (this.aiState == 3) {
                            ret = 2;
                        } else if (this.hasMoved()) {
                            if ((this.tickCounter * 569 >> 16 & 1) == 0) {
                                ret = 0;
                            } else {
                                ret = 1;
                            }
                        }

                        if (this.facingLeft) {
                            ret |= 0x100;
                        }
                    }
                } else {
                    // roleKind 1 types 0 and 2 use walk frames 0 and 1. Once stateTimer passes a
                    // third of stateDuration they show the attack frame, 2 for type 0 and 3 for
                    // type 2; stateTimer only grows in the attack state.
                    if (this.hasMoved()) {
                        if ((this.tickCounter * 569 >> 16 & 1) == 0) {
                            ret = 0;
                        } else {
                            ret = 1;
                        }
                    }

                    if (this.roleType == 0) {
                        if (this.stateTimer > this.stateDuration / 3) {
                            ret = 2;
                        }
                    } else if (this.stateTimer > this.stateDuration / 3) {
                        ret = 3;
                    }

                    if (this.facingLeft) {
                        ret |= 0x100;
                    }
                }
            } else if (this.roleKind == 2) {
                // roleKind 2 shows one fixed frame per type; most types use their own number as
                // the frame.
                if (this.roleType != 11 && this.roleType != 13) {
                    if (this.roleType == 12) {
                        ret = 1;
                    } else if (this.roleType == 14) {
                        ret = 0;
                    } else {
                        if (this.roleType == 5) {
                            return 0;
                        }

                        ret = this.roleType;
                    }
                } else {
                    ret = 4;
                }
            }
        } else if (this.roleType > 0 && this.roleType < 10) {
            // roleKind 0 and 3 with roleType 1..9 use two frames per direction starting at facing
            // × 2, with facing 3 drawn as mirrored frame 0. Example: facing 2 on the second walk
            // phase gives 5.
            if (this.roleType == 1) {
                ret = 0;
                // A dead roleType 1 shows frame 6; a hurt one keeps frame 0.
                if (!this.isAlive()) {
                    ret = 6;
                } else if (this.stunTimer == 0 || !this.hitRecently) {
                    if (this.facing == 3) {
                        ret = 256;
                    } else {
                        ret = this.facing * 2;
                    }

                    if (this.hasMoved()) {
                        if (this.facing == 3) {
                            ret = 256;
                        } else {
                            ret = this.facing * 2;
                        }

                        if ((this.tickCounter * 569 >> 16 & 1) == 1) {
                            ++ret;
                        }
                    }
                }
            } else if (this.roleType == 2 && (this.stunTimer == 0 || !this.hitRecently)) {
                if (this.facing == 3) {
                    ret = 256;
                } else {
                    ret = this.facing * 2;
                }

                if (this.hasMoved()) {
                    if (this.facing == 3) {
                        ret = 256;
                    } else {
                        ret = this.facing * 2;
                    }

                    if ((this.tickCounter * 569 >> 16 & 1) == 1) {
                        ++ret;
                    }
                }
            }
        } else if (this.roleType == 0) {
            // The player uses three frames per direction: facing × 3, plus 1 on the second walk
            // phase or plus 2 when hurt. Freeze and message timers show 9. During a warp it shows
            // 6, or 9 when facing 2 or within the last 1500 ms, which also forces facing 2.
            if (SpriteKing.freezeTimer <= 0 && SpriteKing.messageTimer <= 0) {
                if (SpriteKing.warpTimer > 0) {
                    ret = 6;
                    if (this.facing == 2 || SpriteKing.warpTimer < 1500) {
                        this.facing = 2;
                        ret = 9;
                    }
                } else if (!this.isAlive()) {
                    // deathTimer counts down from 2000, so the first 667 ms after death show 6 and
                    // the rest show 10.
                    ret = 10;
                    if (this.deathTimer > 1333) {
                        ret = 6;
                    }
                } else if (this.stunTimer != 0 && this.hitRecently) {
                    int offsetCode = 2;
                    if (this.facing == 3) {
                        ret = 256 + offsetCode;
                    } else {
                        ret = this.facing * 3 + offsetCode;
                    }
                } else {
                    if (this.facing == 3) {
                        ret = 256;
                    } else {
                        ret = this.facing * 3;
                    }

                    if (this.hasMoved()) {
                        if (this.facing == 3) {
                            ret = 256;
                        } else {
                            ret = this.facing * 3;
                        }

                        if ((this.tickCounter * 569 >> 16 & 1) == 1) {
                            ++ret;
                        }
                    }
                }
            } else {
                ret = 9;
            }
        } else if (this.roleType == 11) {
            // roleType 11 of roleKind 0 or 3 follows the same rules as roleType 11 of roleKind 1
            // above.
            if (this.deathTimer > 0) {
                return 0;
            }

            if (this.aiState == 3) {
                if (this.mode == 0) {
                    ret = 2;
                } else {
                    ret = 3;
                }
            } else if (this.hasMoved()) {
                if ((this.tickCounter * 700 >> 17 & 1) == 0) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            }

            if (this.facingLeft) {
                ret |= 0x100;
            }
        }

        return ret;
    }

    /**
     * Returns the x at which to draw frame j of table row i so that the frame's anchor lands on
     * tileX; a mirrored frame measures the anchor from the other side. Example for row 0, frame 2:
     * offsets 40 and 74 give width 34 and the span is 18, so it returns tileX - 18, or tileX - 16
     * when mirrored. Indexes out of range give -1.
     */
    public int drawX(int i, int j) {
        if (i <= frameSpans.length - 1 && i >= 0) {
            if (j <= frameSpans[i].length - 1 && j >= 0) {
                if ((frameCode() & 0x100) == 256) {
                    return this.tileX - (frameOffsets[i][j + 1] - frameOffsets[i][j] - frameSpans[i][j]);
                }
                return this.tileX - frameSpans[i][j];
            }
            return -1;
        }
        return -1;
    }

    /**
     * Top of the sprite: the anchor sits at tileY, and the sprite is raised by the frame height
     * and by heightOffset while airborne.
     */
    public int drawY() {
        return this.tileY - this.frameHeight - this.heightOffset;
    }

    /**
     * Converts 16.16 to a cell index. Division truncates toward zero, so -1 and +1 both map to
     * cell 0. With tileSize 16, 3670016 gives cell 3.
     */
    public static int toTileX(int v) {
        return v / (SpriteKing.tileSize << 16);
    }

    /**
     * Same conversion as toTileX; x and y share one cell size.
     */
    public static int toTileY(int v) {
        return v / (SpriteKing.tileSize << 16);
    }

    /**
     * Returns how many milliseconds of stun this tick used, which update multiplies by the
     * knockback speed. Example: stunTimer 200 with delta 50 returns 50 and leaves 150; stunTimer
     * 30 with delta 50 returns 30 and ends the stun. When the stun ends, roleKind 0 and 1 actors
     * with a non-zero attackStyle choose a new move.
     */
    private int decayStun(int delta) {
        int loss = 0;
        if (this.stunTimer > 0) {
            loss = this.stunTimer;
            this.stunTimer -= delta;
            if (this.stunTimer < 0) {
                this.stunTimer = 0;
                if (this.roleKind == 1 && this.attackStyle != 0) {
                    this.chooseNext();
                } else if (this.roleKind == 0 && this.attackStyle != 0) {
                    this.chooseNext();
                }
            } else {
                loss -= this.stunTimer;
            }
        }

        return loss;
    }

    /**
     * Type 1 fires at the nearest living monster. Type 2 fires one aimed shot, or a spread when a
     * bonus volley is armed (bonusVolley). Nothing is fired when no projectile is ready. feetY
     * here is an integer coordinate half a frame above worldY.
     */
    public void castSkill(int castType) {
        int feetY = this.worldY - (this.frameHeight << 15) >> 16;
        if (castType == 1) {
            // 2^30 is larger than any distance here, so the first living monster always becomes
            // the best so far.
            int minDist = 1073741824;
            int bestIdx = -1;

            for (int idx = 0; idx < SpriteKing.monsterCount; ++idx) {
                if (SpriteKing.monsters[idx].isAlive()) {
                    int dist = SpriteKing.distance(SpriteKing.monsters[idx].tileX - this.tileX, SpriteKing.monsters[idx].tileY - feetY);
                    if (dist < minDist) {
                        minDist = dist;
                        bestIdx = idx;
                    }

                    // Every living mode 3 monster that is not attacking and whose retreatTimer
                    // lies outside 1..1000 gets 1000, which starts its final retreat window in
                    // updateRole.
                    if (SpriteKing.monsters[idx].aiState != 3 && SpriteKing.monsters[idx].mode == 3
                            && (SpriteKing.monsters[idx].retreatTimer > 1000 || SpriteKing.monsters[idx].retreatTimer <= 0)) {
                        SpriteKing.monsters[idx].retreatTimer = 1000;
                    }
                }
            }

            if (bestIdx != -1) {
                int fid = this.findReadySummon();
                if (fid != -1) {
                    GameCanvas best = SpriteKing.monsters[bestIdx];
                    Projectile.setPosition(this.worldX, feetY << 16, fid);
                    // Aims at the target's mid-height point at speed 135.
                    Projectile.launchAt(best.tileX, best.tileY - (best.frameHeight >> 1), 135, fid);
                    ++this.summonedSoFar;
                    // A normal shot uses baseDamage, costs 10 strength and sets summonedSoFar to
                    // summonCount, so the volley is a single shot. During a bonus volley,
                    // altDamage is used and the count rises by one per shot until every projectile
                    // is gone.
                    if (!this.bonusVolley) {
                        this.damage = this.baseDamage;
                        Projectile.damage[fid] = (byte) (1 + (this.damage >> 1));
                        this.summonedSoFar = this.summonCount;
                        this.strength -= 10;
                    } else {
                        this.damage = this.altDamage;
                        Projectile.damage[fid] = (byte) (1 + (this.damage >> 1));
                    }

                    if (this.summonedSoFar == this.summonCount) {
                        this.summonDone = true;
                        this.bonusVolley = false;
                    }

                    short startX = Projectile.posX[fid];
                    short startY = Projectile.posY[fid];
                    int dx = best.tileX - startX;
                    int dy = best.tileY - (best.frameHeight >> 1) - startY;
                    // One trail point per 8 units of distance, capped at 20, with each point timed
                    // 166 ms after the one before. Example: a distance of 100 gives 12 points, and
                    // each step is a twelfth of dx and dy in 16.16.
                    SpriteKing.trailLength = SpriteKing.distance(dx, dy) / 8;
                    if (SpriteKing.trailLength > 0) {
                        if (SpriteKing.trailLength > 20) {
                            SpriteKing.trailLength = 20;
                        }

                        SpriteKing.trailStepX = (dx << 16) / SpriteKing.trailLength;
                        SpriteKing.trailStepY = (dy << 16) / SpriteKing.trailLength;
                        int tx = startX << 16;
                        int ty = startY << 16;

                        for (int i = 0; i < SpriteKing.trailLength; ++i) {
                            SpriteKing.trailX[i] = tx >> 16;
                            SpriteKing.trailY[i] = ty >> 16;
                            SpriteKing.trailTime[i] = i * 1000 / 6;
                            tx += SpriteKing.trailStepX;
                            ty += SpriteKing.trailStepY;
                        }
                    }

                    // Turns toward the target along the larger axis, with ties going to the x
                    // axis. Flag 3 is -x, 1 is +x, 0 is -y and 2 is +y.
                    if (dx <= 0 && Math.abs(dy) <= Math.abs(dx)) {
                        this.setDirection(3);
                    } else if (dx > 0 && Math.abs(dy) <= Math.abs(dx)) {
                        this.setDirection(1);
                    } else if (dy <= 0 && Math.abs(dy) > Math.abs(dx)) {
                        this.setDirection(0);
                    } else if (dy > 0 && Math.abs(dy) > Math.abs(dx)) {
                        this.setDirection(2);
                    }

                    this.stopHere();
                }
            }
        } else if (castType == 2) {
            // Without a bonus volley, castType 2 fires one aimed shot at speed 96 and ends the
            // volley.
            if (!this.bonusVolley) {
                int minDist = 1073741824;
                int bestIdx = -1;

                for (int idx = 0; idx < SpriteKing.monsterCount; ++idx) {
                    if (SpriteKing.monsters[idx].isAlive()) {
                        int dist = SpriteKing.distance(SpriteKing.monsters[idx].tileX - this.tileX, SpriteKing.monsters[idx].tileY - feetY);
                        if (dist < minDist) {
                            minDist = dist;
                            bestIdx = idx;
                        }
                    }
                }

                if (bestIdx != -1) {
                    int fid = this.findReadySummon();
                    if (fid != -1) {
                        GameCanvas best = SpriteKing.monsters[bestIdx];
                        Projectile.setPosition(this.worldX, feetY << 16, fid);
                        Projectile.launchAt(best.tileX, best.tileY - (best.frameHeight >> 1), 96, fid);
                        this.damage = this.baseDamage;
                        Projectile.damage[fid] = (byte) (1 + (this.damage >> 1));
                        this.strength -= 10;
                        this.summonDone = true;
                        this.bonusVolley = false;
                        int tx = (best.tileX << 16) - this.worldX;
                        // The subtraction happens before the shift, so ty, like tx, is a 16.16
                        // offset from the cast point.
                        int ty = best.tileY - (best.frameHeight >> 1) - feetY << 16;
                        if (tx <= 0 && Math.abs(ty) <= Math.abs(tx)) {
                            this.setDirection(3);
                        } else if (tx > 0 && Math.abs(ty) <= Math.abs(tx)) {
                            this.setDirection(1);
                        } else if (ty <= 0 && Math.abs(ty) > Math.abs(tx)) {
                            this.setDirection(0);
                        } else if (ty > 0 && Math.abs(ty) > Math.abs(tx)) {
                            this.setDirection(2);
                        }

                        this.stopHere();
                    }
                }
            } else {
                // The base angle is drawn once per volley. Because summonedSoFar rises before each
                // launch, shots go out at base + 45, base + 90 and so on, and eight projectiles
                // cover 360 degrees.
                if (!this.volleyAimed) {
                    this.volleyAimed = true;
                    this.orbitAngle = SpriteKing.nextRandom() % 360;
                }

                int bid = this.findReadySummon();
                if (bid != -1) {
                    Projectile.setPosition(this.worldX, feetY << 16, bid);
                    ++this.summonedSoFar;
                    Projectile.launchAngle(this.orbitAngle + 45 * this.summonedSoFar, 96, bid);
                    this.damage = this.altDamage;
                    Projectile.damage[bid] = (byte) (1 + (this.damage >> 1));
                    if (this.summonedSoFar == this.summonCount) {
                        this.summonDone = true;
                        this.bonusVolley = false;
                    }
                }
            }
        }

    }

    /**
     * One movement tick of delta milliseconds: walk along the first set direction flag, add
     * knockback, run the attack-state logic of casters and monsters, then resolve collisions. Time
     * left over when a step point is reached is spent by a recursive call, so a long tick can turn
     * corners.
     */
    public void update(int delta, byte[] tileMap) {
        int bumpRemaining = 0;
        int dx = 0;
        int dy = 0;
        // Both timers fall every tick, whether the actor moves or not.
        this.stepTimer -= delta;
        this.attackCooldown -= delta;
        // Snapshots taken before any movement; hasMoved, collideStep and moveWithCollision measure
        // this tick's motion against them.
        this.prevWorldX = this.worldX;
        this.prevWorldY = this.worldY;
        this.prevHeight = this.height;
        if (this.deathTimer <= 0) {
            // Only one flag moves the actor, in priority 0, 2, 3, 1, so movement is never
            // diagonal. Example: speed 10 with flag 0 gives dy = -2720 per ms.
            if (this.dirFlags[0]) {
                this.walking = true;
                dy = -this.speed * 272;
            } else if (this.dirFlags[2]) {
                this.walking = true;
                dy = this.speed * 272;
            } else if (this.dirFlags[3]) {
                this.walking = true;
                dx = -this.speed * 272;
            } else if (this.dirFlags[1]) {
                this.walking = true;
                dx = this.speed * 272;
            }

            this.worldX += dx * delta;
            this.worldY += dy * delta;
        }

        // Knockback covers only the stunned part of the tick. Its speed is added to dx and dy so
        // that collideStep can work out the leftover time.
        int stunDelta = this.decayStun(delta);
        if (stunDelta > 0) {
            dx += this.knockX;
            dy += this.knockY;
            this.worldX += stunDelta * this.knockX;
            this.worldY += stunDelta * this.knockY;
        }

        // roleKind 0 casters in the attack state: after stateDuration they cast every shotInterval
        // until the volley is done. From 1.5 × stateDuration (600 for 400) they return to normal
        // and head for the player's cell.
        if (this.roleKind == 0 && this.roleType > 0 && this.aiState == 3 && this.deathTimer <= 0) {
            this.stateTimer += delta;
            this.shotTimer -= delta;
            if (this.stateTimer >= this.stateDuration) {
                if (!this.summonDone) {
                    if (this.attackStyle == 2 && this.shotTimer <= 0) {
                        // The cast sound plays once per bonus volley: sound 4 for roleType 1 and
                        // sound 5 for roleType 2.
                        if (!this.castSoundPlayed && this.bonusVolley) {
                            this.castSoundPlayed = true;
                            if (this.roleType == 1) {
                                SpriteKing.soundIndex = 4;
                                SpriteKing.playSound(SpriteKing.sounds[SpriteKing.soundIndex]);
                            } else if (this.roleType == 2) {
                                SpriteKing.soundIndex = 5;
                                SpriteKing.playSound(SpriteKing.sounds[SpriteKing.soundIndex]);
                            }
                        }

                        this.castSkill(this.roleType);
                        this.shotTimer = this.shotInterval;
                    }
                } else if (this.stateTimer >= this.stateDuration + (this.stateDuration >> 1)) {
                    this.resetChase();
                    this.volleyAimed = false;
                    this.castSoundPlayed = false;
                    int targetTx = toTileX(SpriteKing.player.worldX);
                    int targetTy = toTileY(SpriteKing.player.worldY);
                    if (toTileX(this.worldX) == targetTx && toTileY(this.worldY) == targetTy) {
                        this.stopHere();
                    } else {
                        this.setDestination(targetTx * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15),
                                targetTy * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15));
                    }
                }
            }
        }

        // roleKind 1 in the attack state, after the stateDuration wind-up: style 0 strikes once
        // and style 2 fires every shotInterval (every 1000 while releasing orbit projectiles).
        // Style 1, except roleType 1, ends the charge.
        if (this.roleKind == 1 && this.aiState == 3 && this.deathTimer <= 0) {
            this.stateTimer += delta;
            this.shotTimer -= delta;
            if (this.stateTimer >= this.stateDuration) {
                if (!this.summonDone) {
                    // Style 0 strikes once through engageTarget at the end of the wind-up.
                    if (this.attackStyle == 0) {
                        this.summonDone = true;
                        this.engageTarget(SpriteKing.player);
                    } else if (this.attackStyle == 2 && this.shotTimer <= 0) {
                        this.summonAttack();
                        // While orbit projectiles are being released, the next release comes after
                        // 1000 ms; ordinary shots use shotInterval.
                        if (this.summonAlt) {
                            this.shotTimer = 1000;
                        } else {
                            this.shotTimer = this.shotInterval;
                        }
                    } else if (this.attackStyle == 1 && this.roleType != 1) {
                        this.summonDone = true;
                        this.chooseNext();
                    }
                } else if (this.roleType != 2) {
                    // roleType 2 never gets here and leaves the attack state through updateRole;
                    // roleType 11 runs the boss cycle below.
                    if (this.roleType == 11) {
                        // Boss cycles: summon phase, chase phase, back to melee.
                        if (bossPhase == 0 && this.stateTimer >= this.attackWait - (this.attackWait >> 2)) {
                            // Phase 1 begins after three quarters of attackWait spent in the
                            // attack state. The actor switches to projectiles, appends one
                            // projectile of kind 1 to summonIds and widens attackRange to 127
                            // quarter cells.
                            this.resetChase();
                            this.attackStyle = 2;
                            this.mode = 2;
                            this.shotSpeed = 55;
                            this.shotInterval = 35;

                            for (int k = 0; k < 1; ++k) {
                                this.summonIds[this.summonCount++] = Projectile.allocate(1);
                            }

                            for (int k = 0; k < this.summonCount; ++k) {
                                Projectile.damage[this.summonIds[k]] = (byte) this.damage;
                            }

                            this.attackRange = 127 * (SpriteKing.tileSize << 14);
                            bossPhase = 1;
                        } else if ((bossPhase == 1 || bossPhase == 2)
                                && this.stateTimer >= this.stateDuration + (this.stateDuration >> 1)) {
                            // Phase 1 to 2 after 1.5 × stateDuration: a new attack begins with the
                            // long reach kept, and stepRoute picks a destination. Phase 2 to 0:
                            // back to melee with a reach of 7 quarter cells; summonCount 0 empties
                            // the list, so the next phase 1 appends its projectile at index 0.
                            this.resetChase();
                            if (bossPhase == 1) {
                                this.beginAttack();
                                this.attackRange = 127 * (SpriteKing.tileSize << 14);

                                try {
                                    this.stepRoute();
                                } catch (Exception e) {
                                    System.out.println("findDesPath error " + e);
                                }

                                bossPhase = 2;
                            } else if (bossPhase == 2) {
                                this.mode = 0;
                                this.attackStyle = 1;
                                this.summonCount = 0;
                                this.shotSpeed = 0;
                                this.shotInterval = 0;
                                this.attackRange = 7 * (SpriteKing.tileSize << 14);
                                bossPhase = 0;
                            }
                        }
                    } else if (this.attackStyle == 1) {
                        // Charging actors other than roleType 1 leave the attack state after three
                        // quarters of attackWait.
                        if (this.roleType != 1 && this.stateTimer >= this.attackWait - (this.attackWait >> 2)) {
                            this.resetChase();
                        }
                    } else if (this.stateTimer >= this.stateDuration + (this.stateDuration >> 1)) {
                        // After 1.5 × stateDuration the attack ends. Melee roleType 0 picks a
                        // route through stepRoute and other melee actors through chooseNext. Mode
                        // 3 actors also start a retreat countdown of attackWait - 1000, for
                        // example 3000 for an attackWait of 4000.
                        this.resetChase();
                        if (this.attackStyle == 0) {
                            if (this.roleType == 0) {
                                try {
                                    this.stepRoute();
                                } catch (Exception e) {
                                    System.out.println("findDesPath_monster Exception!!");
                                }
                            } else {
                                this.chooseNext();
                            }
                        } else if (this.mode == 3) {
                            try {
                                this.stepRoute();
                            } catch (Exception e) {
                                System.out.println("findDestination_ Exception!!");
                            }

                            this.retreatTimer = this.attackWait - 1000;
                            this.pathActive = false;
                        } else {
                            try {
                                this.stepRoute();
                            } catch (Exception e) {
                                System.out.println("findDes   path  Exception!!");
                            }
                        }
                    }
                }
            }
        }

        if (this.hasMoved()) {
            int gridCols = SpriteKing.mapCols;
            int gridRows = SpriteKing.mapRows;
            // The player, roleKind 2 and casters outside gameMode 1 are only kept above the bottom
            // edge, and only in gameMode 1 when not moving +y. Monsters, roleKind 3 and battle
            // casters stop at step points through collideStep and are clamped onto the map,
            // checked top, left, bottom, right in that order, fixing at most one edge per tick.
            if (this.roleKind != 3 && this.roleKind != 1 && (SpriteKing.gameMode != 1 || this.roleKind != 0 || this.roleType <= 0)) {
                if (SpriteKing.gameMode == 1 && !this.dirFlags[2]) {
                    int limit = gridRows * (SpriteKing.tileSize << 16);
                    if (this.worldY >= limit) {
                        this.worldY = limit - 1;
                    }
                }
            } else {
                bumpRemaining = this.collideStep(dx, dy);
                if (this.worldY < 0) {
                    this.worldY = 0;
                } else if (this.worldX < 0) {
                    this.worldX = 0;
                } else {
                    int limit = gridRows * (SpriteKing.tileSize << 16);
                    if (this.worldY >= limit) {
                        this.worldY = limit - 1;
                    } else {
                        int limitX = gridCols * (SpriteKing.tileSize << 16);
                        if (this.worldX >= limitX) {
                            this.worldX = limitX - 1;
                        }
                    }
                }

                // Height never goes below ground level.
                if (this.height < 0) {
                    this.height = 0;
                }
            }

            this.tickCounter += delta;
            // Re-walks the move from the snapshot to the new position, blocking at solid tiles and
            // running contact checks at each step.
            this.moveWithCollision(tileMap, gridCols, gridRows);
            this.tileX = this.worldX >> 16;
            this.tileY = this.worldY >> 16;
            this.heightOffset = this.height >> 16;
            // The leftover milliseconds run as a fresh update along the direction collideStep
            // chose. tickCounter is wound back first so that the walk animation does not count
            // them twice.
            if (bumpRemaining > 0) {
                this.tickCounter -= bumpRemaining;
                this.update(bumpRemaining, tileMap);
            }
        } else if (this.roleKind == 3 || this.roleKind == 1 && this.deathTimer <= 0
                || this.roleKind == 0 && this.roleType > 0 && SpriteKing.gameMode == 1) {
            // Standing still: tickCounter is reset to 0 or below and counts down, and after more
            // than 1000 ms still, outside the attack state, a new move is chosen. updateAttack
            // runs here because moveWithCollision, which calls it during motion, did not run.
            if (this.tickCounter > 0) {
                this.tickCounter = 0;
            }

            this.tickCounter -= delta;
            if (this.tickCounter < -1000 && this.aiState != 3) {
                this.tickCounter = 0;
                this.chooseNext();
            }

            this.updateAttack(this.worldX, this.worldY, this.height);
        }

    }

    /**
     * Leaves the attack state. summonedSoFar starts at summonCountMax so the next volley begins
     * after the orbit projectiles. attackWait is drawn again.
     */
    public void resetChase() {
        this.targetIndex = -1;
        this.summonedSoFar = this.summonCountMax;
        // Restores baseSpeed, undoing the 23/10 charge boost from updateAttack.
        this.speed = this.baseSpeed;
        this.chaseElapsed = 0;
        this.aiState = 2;
        this.summonDone = false;
        this.stateTimer = 0;
        this.attackWait = this.attackInterval + (SpriteKing.nextRandom() & 0x7ff) - 1024;
    }

    /**
     * Per-tick role extras after update: roleType 2 parks its first projectile, roleType 1 runs
     * its jump, mode 3 runs the retreat countdown, and types 6 to 10 bob.
     */
    private void updateRole(int dt) {
        if (this.roleType == 2) {
            int id = this.summonIds[0];
            if (Projectile.state[id] == 0) {
                // While the projectile is idle (state 0) it is held at the actor: 0.8 of the frame
                // width to the right, since 1048576 is 16 << 16, and about 0.86 of the frame
                // height up, since 56173 is 0.857 of 65536. Once the wind-up has passed, the
                // attack ends and a new move is chosen.
                Projectile.setPosition(this.worldX + this.frameWidth * 1048576 / 20, this.worldY - this.frameHeight * 56173, id);
                if (this.stateTimer >= this.stateDuration) {
                    this.resetChase();
                    this.chooseNext();
                }
            }
        } else if (this.roleType == 1) {
            this.landingCooldown -= dt * 5;
            if (this.aiState == 3) {
                // Jump along an arc from the spawn tile to the target tile.
                int x = this.jumpStartX;
                int y = this.jumpStartY;
                // The jump starts after a stateDuration wind-up. Position moves linearly from the
                // start cell to the target over the remaining jumpDuration - stateDuration. Height
                // follows sine over an argument of 0..256, scaled by four frame heights.
                int extra = this.jumpTime - this.stateDuration;
                if (extra > 0) {
                    int span = this.jumpDuration - this.stateDuration;
                    // Linear travel over the jump time. Example: dxStep 60 over a span of 1200 ms,
                    // at 600 ms into the jump, gives an x offset of 30.
                    x += this.dxStep * extra / span;
                    y += this.dyStep * extra / span;
                    this.height = SpriteKing.sine((extra << 8) / span) * (this.frameHeight << 2);
                    this.heightOffset = this.height >> 16;
                }

                this.tileX = x;
                this.tileY = y;
                this.worldX = x << 16;
                this.worldY = y << 16;
                this.jumpTime += dt;
                // On landing the actor snaps to the landing spot, ends the attack, opens the crush
                // window and drops to the ground.
                if (this.jumpTime >= this.jumpDuration) {
                    this.tileX = this.landingX;
                    this.tileY = this.landingY;
                    this.worldX = this.landingX << 16;
                    this.worldY = this.landingY << 16;
                    this.clearDirections();
                    this.resetChase();
                    this.markLanding();
                    this.height = 0;
                    this.heightOffset = 0;
                }

                GameCanvas player = SpriteKing.player;
                // During the 240 ms crush window, a living player within 31 integer units of the
                // landing on both axes gets deathTimer 2080 and loses its direction flags, which
                // stops its movement, unless cheatMode is on.
                if (this.landingCooldown > 0 && player.isAlive() && Math.abs(this.landedX - player.tileX) < 31
                        && Math.abs(this.landedY - player.tileY) < 31 && !SpriteKing.cheatMode) {
                    player.deathTimer = 2080;
                    player.clearDirections();
                }
            }
        } else if (this.mode == 3 && this.aiState != 3 && this.retreatTimer > 0) {
            // Mode 3 retreat: in the last 1000 ms the actor stands still, and between 499 and 1 ms
            // with no path yet, stepRoute moves it straight to a goal.
            if (this.retreatTimer <= 1000) {
                this.clearDirections();
            }

            if (this.isRetreating()) {
                try {
                    this.stepRoute();
                } catch (Exception e) {
                    System.out.println("monsters findDestination_monsters Exception!!");
                }
            }

            this.retreatTimer -= dt;
        }

        // Types 6 to 10 bob with the shared clock.
        if (this.roleType == 6 || this.roleType == 7 || this.roleType == 8
                || this.roleType == 9 || this.roleType == 10) {
            this.updateHeight(1);
        }

    }

    /**
     * Opens the crush window and 300 ms of screen quake; the landing point is what updateRole
     * measures the player against.
     */
    private void markLanding() {
        this.landingCooldown = 1200;
        SpriteKing.quakeTimer = 300;
        this.landedX = this.tileX;
        this.landedY = this.tileY;
    }

    /**
     * Scans NPC records of 6 bytes each, with 6 flags per map, that are active and unlocked: byte
     * 4 chooses global progress (0) or map progress (1), and byte 5 is the level needed. The first
     * zone around such an NPC that the actor has just entered is recorded in lastZone; lastZone !=
     * i stops the same zone matching again while the actor stays in it. Kind 2 entries count only
     * while itemCounts[2] is below 5.
     */
    private void checkZones() {
        for (int i = 0; i < SpriteKing.npcCount; ++i) {
            if (SpriteKing.npcFlags[SpriteKing.currentMap * 6 + i] == 1
                    && (SpriteKing.npcData[i * 6 + 5] <= SpriteKing.progress || SpriteKing.npcData[i * 6 + 4] != 0)
                    && (SpriteKing.npcData[i * 6 + 5] <= SpriteKing.mapProgress[SpriteKing.currentMap] || SpriteKing.npcData[i * 6 + 4] != 1)) {
                byte kind = SpriteKing.npcData[i * 6 + 2];
                // 1441792 is 22 << 16, 917504 is 14 << 16 and 1179648 is 18 << 16, so zones are 22
                // by 22 integer units, or 14 by 18 for kinds 5 and above.
                int zoneW = 1441792;
                int zoneH = 1441792;
                if (kind >= 5) {
                    zoneW = 917504;
                    zoneH = 1179648;
                }

                // Shifting by half the difference between cell size and zone size centres the zone
                // on the cell; with tileSize 16, a 22-unit zone starts 3 units before the cell.
                int zoneX = SpriteKing.npcData[i * 6 + 0] * (SpriteKing.tileSize << 16) + ((SpriteKing.tileSize << 16) - zoneW >> 1);
                int zoneY = SpriteKing.npcData[i * 6 + 1] * (SpriteKing.tileSize << 16) + ((SpriteKing.tileSize << 16) - zoneH >> 1);
                if (this.worldX < zoneX + zoneW && this.worldX > zoneX && this.worldY < zoneY + zoneH && this.worldY > zoneY
                        && this.lastZone != i
                        && (SpriteKing.npcData[i * 6 + 2] != 2 || SpriteKing.itemCounts[2] < 5)) {
                    this.lastZone = i;
                    return;
                }
            }
        }

    }

    /**
     * Pickup records are 10 bytes: state (1 live, -1 taken), x, y, width and height in cells, zone
     * id, lowest and highest level, a notify flag, and a flag choosing map progress over global
     * progress. The first live record whose range holds the level and whose rectangle holds the
     * actor's cell is consumed: it sets triggerZone, is marked -1 and may call onPickup. Example:
     * x 3, y 4, width 2, height 1 covers cells (3,4) and (4,4).
     */
    private void checkPickups() {
        int index = 0;
        int cx = this.tileX / SpriteKing.tileSize;
        int cy = this.tileY / SpriteKing.tileSize;
        byte[] pu = SpriteKing.pickups;
        int maxI = pu.length / 10;

        for (int j = 0; j < maxI; ++j) {
            boolean isSpawn = true;
            int level = SpriteKing.progress;
            byte puMin = pu[index + 6];
            byte puMax = pu[index + 7];
            // Records that use map progress report isSpawn false to onPickup.
            if (pu[index + 9] == 1) {
                isSpawn = false;
                level = SpriteKing.mapProgress[SpriteKing.currentMap];
            }

            if (pu[index] == 1 && level >= puMin && level <= puMax) {
                byte puX = pu[index + 1];
                byte puY = pu[index + 2];
                byte puW = pu[index + 3];
                byte puH = pu[index + 4];
                if (cx >= puX && cx < puX + puW && cy >= puY && cy < puY + puH) {
                    this.triggerZone = pu[index + 5] & 0xff;
                    pu[index] = -1;
                    if (pu[index + 8] == 1) {
                        SpriteKing.onPickup(isSpawn);
                    }

                    return;
                }
            }

            index += 10;
        }

    }

    /**
     * True only in the 1..499 ms part of the retreat countdown and before stepRoute has moved the
     * actor.
     */
    public boolean isRetreating() {
        return !this.pathActive && this.retreatTimer < 500 && this.retreatTimer > 0;
    }

    // Stops at the next step point when it is crossed; returns the time left over.
    int collideStep(int dx, int dy) {
        // Crossing is judged by comparing prevWorldX or prevWorldY with the new position. The
        // overshoot divided by the per-ms speed gives the leftover time: 5440 units past at 2720
        // per ms leaves 2 ms. x is checked first, and only one axis stops per call. In gameMode 0,
        // half of the stops become a wander pause instead of a new step.
        int hitRem = 0;
        if (this.prevWorldX < this.nextX && this.worldX >= this.nextX || this.prevWorldX > this.nextX && this.worldX <= this.nextX) {
            if (dx != 0) {
                hitRem = Math.abs((this.worldX - this.nextX) / dx);
            }

            this.worldX = this.nextX;
            if (!this.rerollWander()) {
                this.steerToDest();
            }
        } else if (this.prevWorldY > this.nextY && this.worldY <= this.nextY || this.prevWorldY < this.nextY && this.worldY >= this.nextY) {
            if (dy != 0) {
                hitRem = Math.abs((this.worldY - this.nextY) / dy);
            }

            this.worldY = this.nextY;
            if (!this.rerollWander()) {
                this.steerToDest();
            }
        }

        return hitRem;
    }

    /**
     * gameMode 0 only: a coin flip sets a pause of 1000 plus a remainder of 1000 ms and clears the
     * flags; engine counts it down and then calls stepRoute.
     */
    private boolean rerollWander() {
        if (SpriteKing.gameMode == 0 && (SpriteKing.nextRandom() & 1) == 0) {
            this.wanderTimer = 1000 + SpriteKing.nextRandom() % 1000;
            this.clearDirections();
            return true;
        } else {
            return false;
        }
    }

    /**
     * A monster of another group within 278528 units (4.25 integer units) on both axes makes this
     * actor pick a new route. Skipped once stepRoute has already run this tick (reroutedThisTick).
     */
    private boolean resolveOverlap() {
        if (!this.reroutedThisTick) {
            int cnt = SpriteKing.monsterCount;
            for (int idx = 0; idx < cnt; idx++) {
                GameCanvas other = SpriteKing.monsters[idx];
                if (this.groupId != other.groupId
                        && Math.abs(this.worldX - other.worldX) < 278528
                        && Math.abs(this.worldY - other.worldY) < 278528) {
                    try {
                        this.stepRoute();
                    } catch (Exception e) {
                        System.out.println("monsters findDestination_monsters Exception!!");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only roleKind 1 actors steer away from other groups.
     */
    private boolean resolveOverlapRole() {
        boolean hit = false;
        if (this.roleKind == 1) {
            hit = this.resolveOverlap();
        }
        return hit;
    }

    /**
     * Sets one axis-aligned step toward destX and destY. Normally it walks the axis with the
     * larger distance, with ties going to y, and aims at the centre of the next cell, clamped to
     * the destination on x; a step that would leave the roaming box calls stepRoute instead. In
     * routeMode it turns onto the other axis after a detour leg. Standing on the destination calls
     * chooseNext.
     */
    private void steerToDest() {
        if (!this.resolveOverlapRole()) {
            if (this.worldX == this.destX && this.worldY == this.destY) {
                this.chooseNext();
            } else {
                this.clearDirections();
                if (!this.routeMode) {
                    int dx = this.destX - this.worldX;
                    int dy = this.destY - this.worldY;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        this.nextX = toTileX(this.worldX);
                        int tx = this.nextX;
                        if (dx > 0) {
                            if (tx + 1 > this.maxTileX) {
                                try {
                                    this.stepRoute();
                                } catch (Exception e) {
                                    System.out.println("setNextStep_monsters: findDestination_monsters Exception!!   " + e.getMessage());
                                }
                            } else {
                                this.setDirection(1);
                                // Centre of the next cell: with tileSize 16 and the actor in cell
                                // 5, nextX becomes 6.5 cells, which is 6815744.
                                this.nextX *= SpriteKing.tileSize << 16;
                                this.nextX += (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
                                if (this.nextX > this.destX) {
                                    this.nextX = this.destX;
                                }
                            }
                        } else if (tx - 1 < this.minTileX) {
                            try {
                                this.stepRoute();
                            } catch (Exception e) {
                                System.out.println("walk_monsters: findDestination_monsters Exception!!");
                            }
                        } else {
                            this.setDirection(3);
                            // Centre of the previous cell, but never past destX.
                            this.nextX *= SpriteKing.tileSize << 16;
                            this.nextX -= SpriteKing.tileSize << 15;
                            if (this.nextX < this.destX) {
                                this.nextX = this.destX;
                            }
                        }
                    } else if (dy != 0) {
                        this.nextY = toTileY(this.worldY);
                        int ty = this.nextY;
                        if (dy > 0) {
                            if (ty + 1 > this.maxTileY) {
                                try {
                                    this.stepRoute();
                                } catch (Exception e) {
                                    System.out.println("findDestination_monsters Exception!!");
                                }
                            } else {
                                this.setDirection(2);
                                // Centre of the next row; unlike x, it is not clamped to destY.
                                this.nextY *= SpriteKing.tileSize << 16;
                                this.nextY += (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
                            }
                        } else if (ty - 1 < this.minTileY) {
                            try {
                                this.stepRoute();
                            } catch (Exception e) {
                                System.out.println("findDestination_monsters Exception!!");
                            }
                        } else {
                            this.setDirection(0);
                            this.nextY *= SpriteKing.tileSize << 16;
                            this.nextY -= SpriteKing.tileSize << 15;
                        }
                    }
                } else if (this.facing != 2 && this.facing != 1) {
                    // After an x leg (facing 0 or 3), walk y to the centre of the destination row.
                    this.nextY = toTileY(this.destY) * (SpriteKing.tileSize << 16);
                    this.nextY += SpriteKing.tileSize << 15;
                    if (this.nextY < this.worldY) {
                        this.setDirection(0);
                    } else {
                        this.setDirection(2);
                    }
                } else {
                    // After a y leg, walk x. Leftward it stops radius units into the cell before
                    // the destination's cell, rightward two radii into the destination's cell, and
                    // in both cases not beyond destX.
                    this.nextX = toTileX(this.destX) * (SpriteKing.tileSize << 16);
                    if (this.destX < this.worldX) {
                        this.setDirection(3);
                        this.nextX -= (SpriteKing.tileSize << 16) - this.radius;
                        if (this.nextX < this.destX) {
                            this.nextX = this.destX;
                        }
                    } else {
                        this.setDirection(1);
                        this.nextX += this.radius << 1;
                        if (this.nextX > this.destX) {
                            this.nextX = this.destX;
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a detour leg toward (targetX, targetY) along one axis: x when targetX differs from
     * worldX, otherwise y. A target outside the roaming box is replaced by the centre of the edge
     * cell. routeMode makes steerToDest turn onto the other axis when this leg ends.
     */
    private void setNextTarget(int targetX, int targetY) {
        this.clearDirections();
        this.nextX = targetX;
        this.nextY = targetY;
        this.routeMode = true;
        if (targetX != this.worldX) {
            if (targetX < this.worldX) {
                if (this.nextX < this.minTileX * (SpriteKing.tileSize << 16)) {
                    this.nextX = this.minTileX * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
                }

                this.setDirection(3);
            } else {
                if (this.nextX > (this.maxTileX + 1) * (SpriteKing.tileSize << 16)) {
                    this.nextX = this.maxTileX * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
                }

                this.setDirection(1);
            }
        } else if (targetY < this.worldY) {
            if (this.nextY < this.minTileY * (SpriteKing.tileSize << 16)) {
                this.nextY = this.minTileY * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
            }

            this.setDirection(0);
        } else {
            if (this.nextY > (this.maxTileY + 1) * (SpriteKing.tileSize << 16)) {
                this.nextY = this.maxTileY * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
            }

            this.setDirection(2);
        }

    }

    /**
     * Sets a new goal and takes the first step toward it at once; routeMode is cleared so steering
     * uses the larger-distance rule.
     */
    private void setDestination(int dstX, int dstY) {
        this.routeMode = false;
        this.destX = dstX;
        this.destY = dstY;
        this.steerToDest();
    }

    /**
     * In gameMode 1, heads for the centre of the player's cell and returns true. Returns false in
     * other modes or when the actor is already on that cell, letting chooseNext fall back to
     * stepRoute.
     */
    private boolean retargetPlayer() {
        GameCanvas p = SpriteKing.player;
        if (SpriteKing.gameMode == 1) {
            int targetTx = toTileX(p.worldX);
            int targetTy = toTileY(p.worldY);
            if (toTileX(this.worldX) != targetTx || toTileY(this.worldY) != targetTy) {
                this.setDestination(targetTx * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15),
                        targetTy * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15));
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the nearest living monster, measured from a point half a frame above worldY, stores it
     * in targetIndex and heads for its cell. targetIndex is set even when the actor already stands
     * on that cell, in which case the method returns false.
     */
    private boolean retargetNearest() {
        int feetY = this.worldY - (this.frameHeight << 15) >> 16;
        int bestDist = 1073741824;
        int bestIdx = -1;
        for (int i = 0; i < SpriteKing.monsterCount; i++) {
            if (SpriteKing.monsters[i].isAlive()) {
                int dist = SpriteKing.distance(SpriteKing.monsters[i].tileX - this.tileX, SpriteKing.monsters[i].tileY - feetY);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestIdx = i;
                }
            }
        }
        if (bestIdx != -1) {
            this.targetIndex = bestIdx;
            this.waypointX = SpriteKing.monsters[bestIdx].worldX;
            this.waypointY = SpriteKing.monsters[bestIdx].worldY;
            int tx = toTileX(this.waypointX);
            int ty = toTileY(this.waypointY);
            if (toTileX(this.worldX) != tx || toTileY(this.worldY) != ty) {
                this.setDestination(tx * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15),
                        ty * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15));
                return true;
            }
        }
        return false;
    }

    /**
     * Mode 0 chases: roleKind 0 goes after the nearest monster and other kinds after the player.
     * stepRoute picks a goal only when no chase step was set and the actor stands on its
     * destination, and for roleKind 0 only when it also has no target. Other modes always go to
     * stepRoute.
     */
    public void chooseNext() {
        this.routeMode = false;
        if (this.mode == 0) {
            if (this.roleKind == 0) {
                if (!this.retargetNearest() && this.worldX == this.destX && this.worldY == this.destY
                        && this.targetIndex == -1) {
                    try {
                        this.stepRoute();
                    } catch (Exception e) {
                        System.out.println("findNextPath_monsters(): findDestination_monsters Exception!!");
                    }
                }
            } else if (!this.retargetPlayer() && this.worldX == this.destX && this.worldY == this.destY) {
                try {
                    this.stepRoute();
                } catch (Exception e) {
                    System.out.println("findNextPath error !~" + e);
                }
            }
        } else {
            try {
                this.stepRoute();
            } catch (Exception e) {
                System.out.println("findDesPath !!" + e);
            }
        }
    }

    /**
     * Runs every tick for roleKind 3. The actor walks to the current waypoint's cell; once it
     * stands exactly on its destination there, the index advances, stopping at the last entry, and
     * the actor heads on. An index of -1 is moved to 1 first.
     */
    public void followRoute(byte[][] route) {
        if (this.routeIndex == -1) {
            this.routeIndex = 1;
        }
        this.waypointX = route[this.routeIndex][0] * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
        this.waypointY = route[this.routeIndex][1] * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
        int targetTx = toTileX(this.waypointX);
        int targetTy = toTileY(this.waypointY);
        if (toTileX(this.worldX) == targetTx && toTileY(this.worldY) == targetTy) {
            if (this.worldX == this.destX && this.worldY == this.destY) {
                if (this.routeIndex != -1) {
                    this.routeIndex = this.routeIndex < route.length - 1 ? this.routeIndex + 1 : this.routeIndex;
                }
                this.waypointX = route[this.routeIndex][0] * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
                this.waypointY = route[this.routeIndex][1] * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
                int nextTx = toTileX(this.waypointX);
                int nextTy = toTileY(this.waypointY);
                if (toTileX(this.worldX) != nextTx || toTileY(this.worldY) != nextTy) {
                    this.setDestination(nextTx * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15),
                            nextTy * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15));
                }
            }
        } else {
            this.setDestination(targetTx * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15),
                    targetTy * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15));
        }
    }

    /**
     * Guide records are 8 bytes: marker x and y at 2 and 3, the roleType they apply to at 4, the
     * guideProgress needed at 5, an active flag at 6 and a reached flag at 7. An inactive record
     * activates once guideProgress reaches its threshold and assigns a route; an active, unreached
     * record is marked reached when the actor's cell enters the marker area.
     */
    private void checkTriggers(byte[] tileMap) {
        for (int i = 0; i < SpriteKing.guideCount; ++i) {
            if (SpriteKing.guideData[i * 8 + 4] == this.roleType) {
                if (SpriteKing.guideData[i * 8 + 6] == 1) {
                    if (SpriteKing.guideData[i * 8 + 7] != 1) {
                        int tx = this.tileX / SpriteKing.tileSize;
                        int ty = this.tileY / SpriteKing.tileSize;
                        byte markX = SpriteKing.guideData[i * 8 + 2];
                        byte markY = SpriteKing.guideData[i * 8 + 3];
                        if (SpriteKing.progress < 1) {
                            // Before progress 1 the area is 3 by 3 around the marker; each marker
                            // reached adds to guideProgress, and 12 completes the guide.
                            if (tx >= markX - 1 && tx < markX + 2 && ty >= markY - 1 && ty < markY + 2) {
                                SpriteKing.guideData[i * 8 + 7] = 1;
                                ++SpriteKing.guideProgress;
                                if (SpriteKing.guideProgress == 12) {
                                    SpriteKing.guideComplete = true;
                                }
                            }
                        } else if (SpriteKing.progress < 21) {
                            // Later the area is one cell wide and three tall, and a reached marker
                            // starts a 600 ms guideTimer; from progress 21 it starts guideEndTimer
                            // instead and guideProgress stays as it is.
                            if (tx >= markX && tx < markX + 1 && ty >= markY - 1 && ty < markY + 2) {
                                SpriteKing.guideData[i * 8 + 7] = 1;
                                ++SpriteKing.guideProgress;
                                SpriteKing.guideTimer = 600;
                            }
                        } else if (tx >= markX && tx < markX + 1 && ty >= markY - 1 && ty < markY + 2) {
                            SpriteKing.guideData[i * 8 + 7] = 1;
                            SpriteKing.guideEndTimer = 600;
                        }
                    }
                } else if (SpriteKing.guideProgress >= SpriteKing.guideData[i * 8 + 5]) {
                    // Before progress 1 the route depends on guideProgress: below 3 the initial
                    // route (keeping routeIndex), 3..6 routeMid, 7..11 routeMidA, 12..15
                    // routeHigh, and 16 and up routeHighAlt. Other roleTypes get routeGuard.
                    if (SpriteKing.progress < 1) {
                        if (this.roleType == 0) {
                            if (SpriteKing.guideProgress < 3) {
                                this.waypoints = this.routeInitial;
                            } else if (SpriteKing.guideProgress >= 3 && SpriteKing.guideProgress <= 6) {
                                this.routeIndex = -1;
                                this.waypoints = this.routeMid;
                            } else if (SpriteKing.guideProgress > 6 && SpriteKing.guideProgress <= 11) {
                                this.routeIndex = -1;
                                this.waypoints = this.routeMidA;
                            } else if (SpriteKing.guideProgress < 16) {
                                this.routeIndex = -1;
                                this.waypoints = this.routeHigh;
                            } else {
                                this.routeIndex = -1;
                                this.waypoints = this.routeHighAlt;
                            }
                        } else {
                            this.routeIndex = -1;
                            this.waypoints = this.routeGuard;
                        }
                    }

                    if (SpriteKing.progress > 1 && SpriteKing.progress < 21 && this.roleType == 11 && SpriteKing.guideProgress > 0) {
                        this.routeIndex = -1;
                        this.waypoints = this.routeRow;
                    }

                    if (SpriteKing.progress > 22 && this.roleType == 0) {
                        this.routeIndex = -1;
                        this.waypoints = this.routeCorner;
                    }

                    // The record is marked active, so each record assigns a route only once.
                    SpriteKing.guideData[i * 8 + 6] = 1;
                }
            }
        }

    }

    /**
     * Per-tick entry for every actor, dispatching on roleKind. Any exception is printed and the
     * rest of the tick is skipped, so one bad tick does not stop the loop.
     */
    public void engine(int dt, byte[] tileMap) {
        try {
            if (this.roleKind == 3) {
                if (SpriteKing.scriptTimer <= 0) {
                    this.checkTriggers(tileMap);
                }

                if (this.waypoints != null) {
                    this.followRoute(this.waypoints);
                }

                this.update(dt, tileMap);
                // The guide stage sets facing. Before progress 1, stages 7..10 turn roleType 1 to
                // facing 0 and roleType 0 to facing 3, and stages 4..6 turn roleType 0 to facing
                // 0. From progress 1 on, facing is always 1.
                if (SpriteKing.progress < 1) {
                    if (SpriteKing.guideProgress >= 7 && SpriteKing.guideProgress <= 10) {
                        if (this.roleType == 1) {
                            this.facing = 0;
                            return;
                        }
                        if (this.roleType == 0) {
                            this.facing = 3;
                        }
                        return;
                    }
                    if (SpriteKing.guideProgress >= 4 && SpriteKing.guideProgress <= 6 && this.roleType == 0) {
                        this.facing = 0;
                    }
                    return;
                }
                this.facing = 1;
                return;
            }

            if (this.roleKind == 0) {
                // The player: in gameMode 1 its projectiles are kept on it, then it moves and
                // checks zones, pickups and areas.
                if (this.roleType == 0) {
                    this.deathTimer -= dt;
                    if (!this.isAlive()) {
                        this.stunTimer = 0;
                    }

                    this.walking = false;
                    if (SpriteKing.gameMode == 1) {
                        for (int i = 0; i < SpriteKing.playerSummonCount; ++i) {
                            Projectile.setPosition(this.worldX, this.worldY - (this.frameHeight << 15), this.summonIds[i]);
                        }
                    }

                    this.update(dt, tileMap);
                    this.checkZones();
                    if (SpriteKing.pickups != null) {
                        this.checkPickups();
                    }

                    this.checkAreas();
                    return;
                }

                // Battle casters are removed 500 ms after death and only run in gameMode 1.
                this.deathTimer -= dt;
                if (!this.isAlive()) {
                    this.idleTime += dt;
                    if (this.idleTime >= 500) {
                        this.aiState = 4;
                    }

                    this.stunTimer = 0;
                    return;
                }

                this.walking = false;
                if (SpriteKing.gameMode == 1) {
                    // Example: attackDelay 250 starts strength at 250. After 25 normal shots it
                    // reaches 0, so it goes back up to 250 and a bonus volley is armed.
                    if (this.strength < 10) {
                        this.strength += this.attackDelay;
                        this.bonusVolley = true;
                        this.castSoundPlayed = false;
                    }

                    this.chaseTime -= dt;
                    this.chaseElapsed += dt;
                    this.reroutedThisTick = false;
                    // A warp cancels the attack, and a message pauses the caster.
                    if (SpriteKing.warpTimer > 0) {
                        this.resetChase();
                        return;
                    }

                    if (SpriteKing.messageTimer > 0) {
                        return;
                    }

                    this.update(dt, tileMap);
                }
                return;
            }

            // Only kinds 0, 1 and 3 tick here.
            if (this.roleKind != 1) {
                return;
            }

            // Removed actors and a global freeze skip the tick.
            if (this.aiState == 4 || SpriteKing.freezeTimer > 0) {
                return;
            }

            // A dead monster only counts down to removal.
            if (!this.isAlive()) {
                this.updateIdle(dt);
                return;
            }

            // When the deathTimer pause ends, the monster chooses a new move.
            if (this.deathTimer > 0) {
                this.deathTimer -= dt;
                if (this.deathTimer <= 0) {
                    this.chooseNext();
                }
            }

            // In gameMode 1 the end of a wander pause calls chooseNext, except for an attacking
            // roleType 2; in other modes it calls stepRoute.
            if (this.wanderTimer > 0) {
                this.wanderTimer -= dt;
                if (this.wanderTimer <= 0) {
                    if (SpriteKing.gameMode == 1) {
                        if (this.roleType != 2 || this.aiState != 3) {
                            this.chooseNext();
                        }
                    } else {
                        try {
                            this.stepRoute();
                        } catch (Exception e) {
                            System.out.println("engine(): findDestination_monsters Exception!! " + e.getMessage());
                        }
                    }
                }
            }

            // In gameMode 1 the orbit projectiles are placed at the actor every tick, half a frame
            // above worldY.
            if (SpriteKing.gameMode == 1) {
                for (int i = 0; i < this.summonCountMax; ++i) {
                    Projectile.setPosition(this.worldX, this.worldY - (this.frameHeight << 15), this.summonIds[i]);
                }
            }

            this.chaseTime -= dt;
            this.chaseElapsed += dt;
            this.reroutedThisTick = false;
            this.update(dt, tileMap);
            // Role extras pause while a message shows, and on frozen maps in gameMode 0 monsters
            // face 2.
            if (SpriteKing.messageTimer <= 0) {
                this.updateRole(dt);
                if (SpriteKing.gameMode == 0 && SpriteKing.isFrozenMap(SpriteKing.currentMap)) {
                    this.facing = 2;
                }
            }
        } catch (Exception e) {
            System.out.println("Role engine error!!  " + e.getMessage());
        }

    }

    // Bobbing height driven by the shared clock.
    void updateHeight(int shift) {
        // The phase adds groupId × 128, so groups bob out of step, and shift slows the clock.
        // himax is a quarter of the frame height, and the constant term lifts the curve by half of
        // it in 16.16.
        int phase = (SpriteKing.clock >> shift) + (this.groupId << 7);
        int himax = this.frameHeight >> 2;
        this.height = (SpriteKing.sine(phase) * himax >> 1) + (himax << 15);
        this.heightOffset = this.height >> 16;
    }

    /**
     * Melee strike at the end of a wind-up. facingLeft is set when the target is at or to the
     * right of the actor. The checks start half a frame above worldY; a hit needs the target in
     * range and a clear line, and applies knockback, then damage. A miss with pendingSummon armed
     * restarts the wind-up once.
     */
    private void engageTarget(GameCanvas target) {
        this.chaseTime = 200;
        this.facingLeft = true;
        if (target.worldX < this.worldX) {
            this.facingLeft = false;
        }

        this.wantLeft = this.facingLeft;
        this.chasing = true;
        int hy = this.worldY - (this.frameHeight << 15);
        if (this.inRange(target, this.worldX, hy) && this.clearLine(target, this.worldX, hy) && !SpriteKing.cheatMode) {
            this.chasing = false;
            this.applyKnockback(target);
            target.takeDamage(this.damage);
        } else if (this.pendingSummon) {
            this.pendingSummon = false;
            this.summonDone = false;
            this.stateTimer = 0;
        }

    }

    /**
     * aliveMonsters drops only once, because engine skips actors with aiState 4 and never calls
     * this again.
     */
    private void updateIdle(int dt) {
        this.idleTime += dt;
        if (this.idleTime >= 500) {
            this.aiState = 4;
            SpriteKing.aliveMonsters--;
        }

    }

    /**
     * Masking with 0xff turns tile ids 128..255, which are negative as bytes, into valid indexes.
     * Type 0 means walkable everywhere in this class.
     */
    public static int getTileType(byte tileId) {
        return SpriteKing.tileTypes[tileId & 0xff];
    }

    /**
     * Each object is hit once. objectData[i][0] counts the triples that follow, and the two bytes
     * after them give the progress range, minimum included and maximum excluded. The overlap band
     * on y runs from two half-heights above the object's worldY to 371370 units (about 5.67) below
     * it, and a hit pushes the actor out beside the object.
     */
    private void checkHitZones(int px, int py) {
        int zoneCount = SpriteKing.objectCount;
        int k = this.radius;

        for (int i = 0; i < zoneCount; ++i) {
            GameCanvas obj = SpriteKing.objects[i];
            if (!obj.alreadyHit) {
                byte[] info = SpriteKing.objectData[i];
                byte wc = info[0];
                byte minLevel = info[1 + wc * 3 + 0];
                byte maxLevel = info[1 + wc * 3 + 1];
                if (SpriteKing.progress >= minLevel && SpriteKing.progress < maxLevel
                        && px - k < obj.worldX + obj.radius
                        && px + k > obj.worldX - obj.radius
                        && py > obj.worldY - (obj.halfHeight << 1)
                        && py < obj.worldY + 371370) {
                    this.placeNearRole(obj);
                    obj.alreadyHit = true;
                }
            }
        }

    }

    /**
     * Contact and attack checks at (px, py), which moveWithCollision passes for every step. The
     * box is centred half a frame above py and reaches radius and halfHeight each way. The player
     * strikes every overlapped living monster once; casters and monsters start attacks once
     * chaseElapsed reaches attackWait; in gameMode 0 a touching monster tags the player with its
     * group.
     */
    private void updateAttack(int px, int py, int height) {
        int feet = py - (this.frameHeight << 15);
        int l = px - this.radius;
        int t = feet - this.halfHeight;
        int w = this.radius << 1;
        int h = this.halfHeight << 1;
        int hr = height >> 16;
        if (this.roleKind == 0) {
            if (this.roleType > 0) {
                // A caster starts its volley with an immediate first shot.
                if (this.chaseElapsed >= this.attackWait && this.attackStyle == 2 && this.aiState != 3) {
                    this.beginAttack();
                    this.shotTimer = 0;
                }
            } else if (this.walking) {
                int cnt = SpriteKing.monsterCount;

                for (int idx = 0; idx < cnt; ++idx) {
                    GameCanvas other = SpriteKing.monsters[idx];
                    // Monsters in the last 1000 ms of a retreat cannot be struck.
                    if (other.aiState != 4 && overlapsRole(l, t, w, h, other) && other.isAlive() && other.active
                            && !other.alreadyHit && (other.retreatTimer <= 0 || other.retreatTimer > 1000)) {
                        this.attackRole(other);
                        other.alreadyHit = true;
                    }
                }

                this.checkHitZones(l + this.radius, t + (this.halfHeight + (this.frameHeight << 15)));
            }
        } else if (this.roleKind == 1) {
            GameCanvas target = SpriteKing.player;
            if (SpriteKing.gameMode == 1) {
                // In gameMode 1 a monster acts once chaseElapsed reaches attackWait.
                if (this.chaseElapsed >= this.attackWait) {
                    if (this.attackStyle == 0) {
                        // Style 0 winds up only with the player in range on both axes and a clear
                        // line.
                        if (this.aiState != 3 && this.inRange(SpriteKing.player, px, feet) && this.clearLine(target, px, feet)) {
                            this.beginAttack();
                        }
                    } else if (this.attackStyle == 1) {
                        if (this.aiState != 3) {
                            // Style 1 charges once the player is in range: roleType 1 picks a
                            // landing spot, and other types except 11 speed up by 23/10 (10
                            // becomes 23) and switch to a direct chase.
                            if (this.inRange(SpriteKing.player, px, feet)) {
                                this.aiState = 3;
                                if (this.roleType == 1) {
                                    this.pickLandingSpot();
                                } else if (this.roleType != 11) {
                                    this.speed = this.speed * 23 / 10;
                                    this.mode = 0;
                                }

                                this.beginAttack();
                            }
                        } else if (!this.alreadyHit && overlapsRole(l, t, w, h, target)
                                && (this.roleType != 1 || hr < this.frameHeight) && !SpriteKing.cheatMode) {
                            // While charging, touching the player deals damage once per charge; a
                            // jumping roleType 1 does so only while lower than one frame height.
                            target.takeDamage(this.damage);
                            this.applyKnockback(target);
                            this.alreadyHit = true;
                        }
                    } else if (this.attackStyle == 2 && this.aiState != 3
                            && (this.retreatTimer <= 0 || this.retreatTimer > 1000)
                            && this.inRange(SpriteKing.player, px, feet) && this.findReadySummon() != -1) {
                        // Style 2 fires only outside the final retreat window and only with a
                        // projectile ready.
                        this.beginAttack();
                        this.shotTimer = 0;
                    }
                }
            } else if (overlapsRole(l, t, w, h, target) && !target.isCoolingDown()) {
                // Outside gameMode 1, touching the player tags it with this group unless the
                // player is cooling down.
                target.targetGroup = this.targetGroup;
                target.targetFlag = this.groupId;
            }
        }
    }

    /**
     * Tries a random cell, with the column offset by 1 and the row by 2, and retries until
     * spanTiles cells from it are walkable. landingX is the middle of that run and landingY is 8
     * units into the row, both in integer units.
     */
    private void pickRandomLandingSpot() {
        int reachableTiles = 0;
        int cols = SpriteKing.mapCols;
        byte[] map = SpriteKing.mapTiles;
        int ttx = SpriteKing.nextRandom() % (cols - 2);
        int tty = SpriteKing.nextRandom() % (SpriteKing.mapRows - 2 - 1);
        ++ttx;
        tty += 2;
        int baseIdx = tty * cols;

        for (int i = ttx; i < ttx + this.spanTiles; ++i) {
            if (getTileType(map[i + baseIdx]) == 0) {
                ++reachableTiles;
            }
        }

        if (reachableTiles >= this.spanTiles) {
            this.landingX = ttx * SpriteKing.tileSize + (this.spanTiles * SpriteKing.tileSize >> 1);
            this.landingY = baseIdx / cols * SpriteKing.tileSize + 8;
            return;
        }

        this.pickRandomLandingSpot();
    }

    // Picks a free landing spot next to the player, avoiding spots other jumpers claimed.
    private void pickLandingSpot() {
        // Tries landing cells around the player's cell in this order: offset 0 in the player's
        // row, then offsets -1..1 in that row, then the row above, then the row below. Spots
        // another living roleType 1 of a different group is already aiming at are skipped. If the
        // result equals the last target, a random spot is used instead. jumpDuration = 4 ×
        // distance + 1000 + stateDuration, so a distance of 50 with stateDuration 400 gives 1600.
        this.jumpTime = 0;
        this.jumpStartX = this.tileX;
        this.jumpStartY = this.tileY;
        GameCanvas player = SpriteKing.player;
        int cols = SpriteKing.mapCols;
        int targetTx = toTileX(player.worldX);
        int targetTy = toTileY(player.worldY);
        byte[] map = SpriteKing.mapTiles;
        int lastRow = SpriteKing.mapRows - 1;
        // Keeps the search off the last map row.
        if (targetTy >= lastRow) {
            targetTy = lastRow - 1;
        }

        int baseIdx = targetTy * cols;
        int prevTx = this.landingX;
        int prevTy = this.landingY;
        int pickDy = 0;
        int pickDx = 0;
        int maxOffset = 0;

        for (int direction = 0; direction < 4; ++direction) {
            if (direction == 1) {
                pickDx = -1;
                maxOffset = 1;
            } else if (direction == 2) {
                pickDy = -cols;
            } else if (direction == 3) {
                pickDy = cols;
            }

            for (int dx = pickDx; dx <= maxOffset; ++dx) {
                int walkableCount = 0;
                int unoccupied = 1;
                if (SpriteKing.aliveMonsters > 1) {
                    int cnt = SpriteKing.monsterCount;

                    for (int i = 0; i < cnt; ++i) {
                        GameCanvas other = SpriteKing.monsters[i];
                        // A spot counts as taken when another living roleType 1 of a different
                        // group already lands on the same column and row.
                        if (other.groupId != this.groupId && other.roleType == 1 && other.isAlive()
                                && other.landingX / SpriteKing.tileSize == targetTx + dx + (this.spanTiles >> 1)
                                && other.landingY / SpriteKing.tileSize * cols == pickDy + baseIdx) {
                            unoccupied = 0;
                        }
                    }
                }

                if (unoccupied != 0) {
                    for (int i = targetTx; i < targetTx + this.spanTiles; ++i) {
                        if (getTileType(map[i + baseIdx + pickDy + dx]) == 0) {
                            ++walkableCount;
                        }
                    }
                }

                if (walkableCount >= this.spanTiles) {
                    // With tileSize 16, spanTiles × 8 is half the run's width, so landingX is the
                    // middle of the run.
                    this.landingX = (targetTx + dx) * SpriteKing.tileSize + this.spanTiles * 8;
                    this.landingY = (baseIdx + pickDy) / cols * SpriteKing.tileSize + 8;
                    // Setting the loop variables past their ends makes both loops stop after the
                    // first fit.
                    dx = maxOffset + 1;
                    direction = 4;
                }
            }
        }

        if (prevTx == this.landingX && prevTy == this.landingY) {
            this.pickRandomLandingSpot();
        }

        int dx = this.landingX - this.tileX;
        int dy = this.landingY - this.tileY;
        this.dxStep = dx;
        this.dyStep = dy;
        this.jumpDuration = SpriteKing.distance(dx, dy) * 4;
        this.jumpDuration += 1000;
        this.jumpDuration += this.stateDuration;
    }

    /**
     * Box test of (l, t, W, H) against r's box, which is centred on r.worldX and half a frame
     * above r.worldY. The near edges use < and the far ones >=, so boxes that just touch on the
     * far side count as overlapping.
     */
    public static boolean overlapsRole(int l, int t, int W, int H, GameCanvas r) {
        int hw = r.radius;
        if (l < r.worldX + hw && l + W >= r.worldX - hw) {
            int hh = r.halfHeight;
            int B = r.worldY - (r.frameHeight << 15);
            if (t < B + hh && t + H >= B - hh) {
                return true;
            }
        }

        return false;
    }

    /**
     * A square reach, not a circle: each axis must be closer than attackRange. With tileSize 16, 7
     * quarter cells give 1835008, which is 28 integer units.
     */
    private boolean inRange(GameCanvas other, int ex, int ey) {
        return Math.abs(other.worldX - ex) < this.attackRange && Math.abs(feetY(other) - ey) < this.attackRange;
    }

    /**
     * Samples 2^shift points from the first step up to the target and fails at the first cell that
     * is not walkable.
     */
    private boolean clearLine(GameCanvas targetA, int ax, int ay) {
        int dx = targetA.worldX - ax;
        int dy = targetA.worldY - ay;
        int shift = SpriteKing.stepShift(dx, dy);
        int stepX = dx >> shift;
        int stepY = dy >> shift;
        int cx = ax + stepX;
        int cy = ay + stepY;
        int cols = SpriteKing.mapCols;
        byte[] map = SpriteKing.mapTiles;

        for (int i = 1 << shift; i >= 1; --i) {
            if (getTileType(map[toTileX(cx) + toTileY(cy) * cols]) != 0) {
                return false;
            }

            cx += stepX;
            cy += stepY;
        }

        return true;
    }

    /**
     * A point half a frame above worldY, the same point that hit boxes and range checks use.
     */
    public static int feetY(GameCanvas rx) {
        return rx.worldY - (rx.frameHeight << 15);
    }

    /**
     * Point test against the hit box, with the left and top edges included and the right and
     * bottom edges excluded.
     */
    public boolean containsPoint(int x, int y) {
        int hw = this.radius;
        int hh = this.halfHeight;
        int l = this.worldX - hw;
        int t = this.worldY - (this.frameHeight << 15) - hh;
        return x >= l && y >= t && x < l + (hw << 1) && y < t + (hh << 1);
    }

    /**
     * Uses the next ready projectile. While orbits are being released, each call frees one, and
     * the phase ends when the last orbit entry goes. Otherwise types 6 to 11 launch from half a
     * frame above worldY; roleType 7 fires four at once, types 8 and 10 fire along rising angles,
     * and the rest aim at the player. The volley ends when summonedSoFar reaches summonCount.
     */
    private void summonAttack() {
        int handle = this.findReadySummon();
        if (handle != -1) {
            GameCanvas target = SpriteKing.player;
            this.facingLeft = true;
            if (target.worldX < this.worldX) {
                this.facingLeft = false;
            }

            if (Projectile.kind[handle] == Projectile.KIND_ORBIT && this.summonAlt) {
                Projectile.release(handle);
                if (handle == this.summonIds[this.summonCountMax - 1]) {
                    this.summonDone = true;
                    this.summonAlt = false;
                }
            } else {
                if (this.roleType == 6 || this.roleType == 7 || this.roleType == 8 || this.roleType == 9 || this.roleType == 10 || this.roleType == 11) {
                    Projectile.setPosition(this.worldX, this.worldY - (this.frameHeight << 15), handle);
                }

                if (this.roleType == 7) {
                    int baseY = this.worldY - (this.frameHeight << 15);

                    for (int i = 0; i < 4; ++i) {
                        Projectile.setPosition(this.worldX, baseY, this.summonIds[i]);
                    }

                    int py = baseY >> 16;
                    // A coin flip chooses between a cross of four targets one tile away and four
                    // corner targets, with the right pair 34 units to the right of the left pair.
                    if ((SpriteKing.nextRandom() & 1) == 0) {
                        Projectile.launchAt(this.tileX - SpriteKing.tileSize, py, this.shotSpeed, this.summonIds[0]);
                        Projectile.launchAt(this.tileX + SpriteKing.tileSize, py, this.shotSpeed, this.summonIds[1]);
                        Projectile.launchAt(this.tileX, py - SpriteKing.tileSize, this.shotSpeed, this.summonIds[2]);
                        Projectile.launchAt(this.tileX, py + SpriteKing.tileSize, this.shotSpeed, this.summonIds[3]);
                    } else {
                        int lx = this.tileX - SpriteKing.tileSize;
                        Projectile.launchAt(lx, py + SpriteKing.tileSize, this.shotSpeed, this.summonIds[0]);
                        Projectile.launchAt(lx, py - SpriteKing.tileSize, this.shotSpeed, this.summonIds[1]);
                        lx += 34;
                        Projectile.launchAt(lx, py - SpriteKing.tileSize, this.shotSpeed, this.summonIds[2]);
                        Projectile.launchAt(lx, py + SpriteKing.tileSize, this.shotSpeed, this.summonIds[3]);
                    }

                    this.summonedSoFar += 4;
                } else {
                    if (this.roleType != 8 && this.roleType != 10) {
                        Projectile.launchAt(target.tileX, feetY(SpriteKing.player) >> 16, this.shotSpeed, handle);
                    } else {
                        Projectile.launchAngle(this.orbitAngle + 45 * this.summonedSoFar, this.shotSpeed, handle);
                    }

                    ++this.summonedSoFar;
                }

                if (this.summonedSoFar == this.summonCount) {
                    this.summonDone = true;
                }
            }
        }

    }

    /**
     * While orbits are being released, returns the first available id in the orbit part, indexes
     * 0..summonCountMax-1; otherwise searches the shot part from summonCountMax up to summonCount.
     * Example: 4 orbits and 3 shots search 4..6. Returns -1 when the volley is done or nothing is
     * available.
     */
    private int findReadySummon() {
        if (this.summonedSoFar < this.summonCount) {
            int first = 0;
            int last = this.summonCount;
            if (this.summonAlt) {
                last = this.summonCountMax;
            } else {
                first = this.summonCountMax;
            }

            for (int j = first; j < last; ++j) {
                int id = this.summonIds[j];
                if (Projectile.available[id]) {
                    return id;
                }
            }
        }

        return -1;
    }

    /**
     * A style 2 actor with orbits releases them in this attack if the last orbit's cooldown has
     * run out. Entering state 3 stops the actor and restarts stateTimer, which begins the wind-up.
     */
    private void beginAttack() {
        if (this.attackStyle == 2 && this.summonCountMax > 0) {
            int last = this.summonIds[this.summonCountMax - 1];
            if (Projectile.cooldown[last] <= 0) {
                this.summonAlt = true;
            }
        }

        this.aiState = 3;
        this.stopHere();
    }

    /**
     * Makes the current position both the destination and the next step, so steerToDest sees an
     * arrival and collideStep has nothing to cross.
     */
    private void stopHere() {
        this.clearDirections();
        this.stateTimer = 0;
        this.destX = this.worldX;
        this.destY = this.worldY;
        this.nextX = this.worldX;
        this.nextY = this.worldY;
    }

    /**
     * Called when the player walks into a monster. With no target, the player adopts the monster's
     * group unless cooling down. A charging monster hurts the player instead, and a jumping
     * roleType 1 does so only while low and past its wind-up. Otherwise a monster not above one
     * frame height is knocked back and damaged: player damage, or 4 in cheatMode, plus
     * itemCounts[0] - 1 when that is positive. Example: damage 5 with itemCounts[0] 3 gives 7
     * before takeDamage's random scaling.
     */
    public void attackRole(GameCanvas other) {
        if (this.targetFlag == -1) {
            if (!this.isCoolingDown()) {
                this.targetGroup = other.targetGroup;
                this.targetFlag = other.groupId;
            }
        } else if (other.attackStyle == 1 && other.aiState == 3
                && (other.roleType != 1 || other.heightOffset < this.frameHeight && other.jumpTime > other.stateDuration)
                && !SpriteKing.cheatMode) {
            this.takeDamage(other.damage);
            this.applyKnockback(this);
        } else if (other.heightOffset < this.frameHeight) {
            this.applyKnockback(other);
            int hitDamage;
            if (SpriteKing.cheatMode) {
                hitDamage = 4;
            } else {
                hitDamage = this.damage;
            }

            if (SpriteKing.itemCounts[0] - 1 > 0) {
                hitDamage += SpriteKing.itemCounts[0] - 1;
            }

            other.takeDamage(hitDamage);
        }

    }

    /**
     * Stuns both actors for 200 ms. The other actor is pushed along this one's facing at 5984 per
     * ms, about 18.3 units over the stun, and this one recoils the opposite way at 2720 per ms,
     * about 8.3 units; facing 0 pushes the other toward -x. A roleKind 0 target gets hitRecently
     * false, so it shows no hurt frame.
     */
    private void applyKnockback(GameCanvas other) {
        this.knockX = 0;
        this.knockY = 0;
        this.stunTimer = 200;
        this.hitRecently = true;
        if (other.roleKind == 0) {
            other.hitRecently = false;
        }

        this.clearDirections();
        other.knockX = 0;
        other.knockY = 0;
        other.stunTimer = 200;
        other.clearDirections();
        if (this.facing == 0) {
            other.knockX = -5984;
            this.knockX = 2720;
        } else if (this.facing == 3) {
            other.knockX = 5984;
            this.knockX = -2720;
        } else if (this.facing == 1) {
            other.knockY = -5984;
            this.knockY = 2720;
        } else {
            other.knockY = 5984;
            this.knockY = -2720;
        }

    }

    /**
     * Pushes this actor just outside the object along its facing: beside it on x for facings 0 and
     * 3, and on y either 742740 units (about 11.3) below it or two half-heights above it.
     */
    private void placeNearRole(GameCanvas other) {
        if (this.facing == 0) {
            this.worldX = other.worldX + other.radius + this.radius;
        } else if (this.facing == 3) {
            this.worldX = other.worldX - other.radius - this.radius;
        } else if (this.facing == 1) {
            this.worldY = other.worldY + 742740;
        } else {
            this.worldY = other.worldY - (other.halfHeight << 1);
        }

    }

    /**
     * Knockback from an outside source in direction type, using the facing mapping; 5440 per ms
     * over the 200 ms stun is about 16.6 units. roleKind 0 actors keep hitRecently false.
     */
    public void applyDirKnock(int type) {
        this.knockX = 0;
        this.knockY = 0;
        this.stunTimer = 200;
        this.hitRecently = true;
        if (this.roleKind == 0) {
            this.hitRecently = false;
        }

        this.clearDirections();
        if (type == 0) {
            this.knockX = -5440;
        } else if (type == 3) {
            this.knockX = 5440;
        } else if (type == 1) {
            this.knockY = -5440;
        } else {
            this.knockY = 5440;
        }

    }

    /**
     * Ignored while dead or cooling down; returns true when the hit counts. Example of the
     * rounding: base 10 with factor 200 gives 2000, the remainder 208 rounds up to 2048, and the
     * result is 8. Player damage is halved, rounding up, while itemCounts[1] is non-zero, and
     * halved again by a shield, which uses up one shield hit. Non-zero damage is at least 1.
     */
    public boolean takeDamage(int base) {
        if (this.isAlive() && !this.isCoolingDown()) {
            if (base != 0) {
                // Scale by a random 75%..100% factor and round to nearest.
                int rndBits = 8;
                int actual = base * ((SpriteKing.nextRandom() & 0x3f) + 192);
                int lowBit = actual >> rndBits << rndBits;
                if (actual - lowBit >= 1 << rndBits - 1) {
                    actual = lowBit + (1 << rndBits);
                }

                base = actual >> rndBits;
                if (this.roleKind == 0) {
                    if (SpriteKing.itemCounts[1] != 0) {
                        base -= base >> 1;
                    }

                    if (SpriteKing.shieldLevel > 0) {
                        base >>= 1;
                        --SpriteKing.shieldHits;
                        if (SpriteKing.shieldHits == 0) {
                            SpriteKing.shieldLevel = 0;
                        }
                    }

                    // The player is protected for 1500 ms after a hit, monsters for 750 ms below.
                    this.attackCooldown = 1500;
                } else {
                    // A hit may bring the next attack forward to 14/16 of attackWait. roleType 3
                    // does this three times in four, also arming a wind-up restart. Others do it 6
                    // times in 16, and only when idle.
                    if (this.roleType == 3 && (SpriteKing.nextRandom() & 3) != 0) {
                        this.chaseElapsed = this.attackWait * 14 >> 4;
                        this.pendingSummon = true;
                    } else if (this.aiState != 3 && this.deathTimer <= 0 && (SpriteKing.nextRandom() & 0xf) < 6) {
                        this.chaseElapsed = this.attackWait * 14 >> 4;
                    }

                    this.attackCooldown = 750;
                }

                if (base == 0) {
                    base = 1;
                }
            }

            this.hp -= base;
            this.hpDelta = -base;
            this.stepTimer = MAX_DELAY;
            // Death frees every projectile, and the player also starts its 2000 ms death
            // animation.
            if (!this.isAlive()) {
                this.releaseSummons();
                if (this.roleKind == 0) {
                    this.deathTimer = 2000;
                }

                this.stateTimer = 0;
                this.hp = 0;
            }

            return true;
        }
        return false;
    }

    /**
     * No cap at maxHp.
     */
    public void heal(int amount) {
        this.hp += amount;
        this.hpDelta = amount;
        this.stepTimer = MAX_DELAY;
    }

    /**
     * Frees every id in summonIds[0..summonCount).
     */
    private void releaseSummons() {
        for (int i = 0; i < this.summonCount; ++i) {
            Projectile.free(this.summonIds[i]);
        }

    }

    // Moves from the previous to the current position in small steps, sliding along solid tiles.
    private void moveWithCollision(byte[] tileMap, int cols, int rows) {
        // Each step calls updateAttack and checks the map row under py across the box width.
        // Crossing a solid tile's side first tries lifting the actor over its top or pushing it
        // under its bottom, then blocks x; crossing its top or bottom first tries sliding around a
        // corner, then blocks y, and a hit from below may match a door. Afterwards a blocked
        // walker gets a detour in gameMode 1 or a new route in other modes.
        int cells = rows * cols;
        int blockedX = 0;
        int blockedY = 0;
        int hitIdx = -1;
        int hitTx = 1000;
        int hitTy = 1000;
        int dx = this.worldX - this.prevWorldX;
        int dy = this.worldY - this.prevWorldY;
        int dh = this.height - this.prevHeight;
        int stepsDiv = SpriteKing.stepShift(dx, dy);
        int sx = dx >> stepsDiv;
        int sy = dy >> stepsDiv;
        int sh = dh >> stepsDiv;
        int curHeight = this.prevHeight + sh;
        int startX = this.prevWorldX;
        int startY = this.prevWorldY;
        // When moving -y, the probe starts 371370 units (about 5.67) higher, so the leading side
        // meets walls first.
        if (sy < 0) {
            startY -= 371370;
        }

        int prevX = startX;
        int prevY = startY;
        int px = startX + sx;
        int py = startY + sy;

        for (int step = 1 << stepsDiv; step >= 1; --step) {
            this.updateAttack(px, py, curHeight);
            int leftTx = toTileX(px - this.radius);
            int rightTx = toTileX(px + this.radius);
            int topTy = toTileY(py);
            int tileTop = topTy * (SpriteKing.tileSize << 16);
            int tileBottom = tileTop + (SpriteKing.tileSize << 16);
            int rowIdx = topTy * cols;
            if (rowIdx >= 0 && rowIdx < cells) {
                for (int tx = leftTx; tx <= rightTx; ++tx) {
                    if (tx >= 0 && tx < cols) {
                        int tidx = rowIdx + tx;
                        if (getTileType(tileMap[tidx]) != 0) {
                            int tileLeft = tx * (SpriteKing.tileSize << 16);
                            int tileRight = tileLeft + (SpriteKing.tileSize << 16);
                            if (prevX + this.radius <= tileLeft && px + this.radius > tileLeft
                                    || prevX - this.radius >= tileRight && px - this.radius < tileRight) {
                                // A side hit near a tile whose cell above is free, with py in the
                                // tile's top half, lifts the actor onto the row above instead of
                                // blocking it.
                                if (rowIdx >= cols && getTileType(tileMap[tidx - cols]) == 0
                                        && py < tileTop + (SpriteKing.tileSize << 15) && py >= tileTop) {
                                    sy = 0;
                                    this.worldY = tileTop - 1;
                                } else if (rowIdx < cells - cols && getTileType(tileMap[tidx + cols]) == 0
                                        && py > tileBottom - 371370) {
                                    // A side hit near the bottom with the cell below free pushes
                                    // the actor below the tile instead.
                                    sy = 0;
                                    this.worldY = tileBottom + 1 + 371370;
                                } else {
                                    // Blocked on x: the actor is placed one unit outside the
                                    // tile's side, and the first blocking tile is remembered for
                                    // the detour.
                                    if (prevX + this.radius <= tileLeft) {
                                        this.worldX = tileLeft - (this.radius + 1);
                                    } else {
                                        this.worldX = tileRight + this.radius + 1;
                                    }

                                    if (blockedY == 0) {
                                        hitTy = topTy;
                                        hitTx = tx;
                                        hitIdx = tidx;
                                        blockedX = 1;
                                    }

                                    sx = 0;
                                }
                            }

                            int rightEdge = px + this.radius;
                            int leftEdge = px - this.radius;
                            if (prevY <= tileTop && py > tileTop || prevY >= tileBottom && py < tileBottom) {
                                // A top or bottom hit near a corner with a free neighbour slides
                                // the actor sideways around it.
                                if (tx > 0 && getTileType(tileMap[tidx - 1]) == 0
                                        && rightEdge < tileLeft + (SpriteKing.tileSize << 15) && rightEdge >= tileLeft) {
                                    sx = 0;
                                    this.worldX = tileLeft - (this.radius + 1);
                                } else if (tx < cols - 1 && getTileType(tileMap[tidx + 1]) == 0
                                        && leftEdge > tileRight - (SpriteKing.tileSize << 15) && leftEdge <= tileRight) {
                                    sx = 0;
                                    this.worldX = tileRight + this.radius + 1;
                                } else {
                                    // Blocked on y; hitting the tile from below also checks the
                                    // door records for it.
                                    if (prevY <= tileTop) {
                                        this.worldY = tileTop - 1;
                                    } else {
                                        this.worldY = tileBottom + 371371;
                                        this.matchTrigger(tx, topTy);
                                    }

                                    if (blockedX == 0) {
                                        hitTy = topTy;
                                        hitTx = tx;
                                        hitIdx = tidx;
                                        blockedY = 1;
                                    }

                                    sy = 0;
                                }
                            }
                        } else if (tidx >= cols && getTileType(tileMap[tidx - cols]) != 0 && sx != 0 && py - tileTop < 371370) {
                            // Walking sideways under a solid cell with py less than 371370 into
                            // the row pushes the actor down so it clears the edge.
                            if (blockedX == 0) {
                                hitTy = topTy;
                                hitTx = tx;
                                hitIdx = tidx;
                                blockedY = 1;
                            }

                            sy = 0;
                            this.worldY = tileTop + 371371;
                        }
                    }
                }
            }

            prevX = px;
            prevY = py;
            px += sx;
            py += sy;
            curHeight += sh;
        }

        // Only walkers respond to being blocked. In gameMode 1, unless stunned, a block away from
        // the map border and outside a detour gets a detour to the nearest free row or column;
        // otherwise chooseNext runs. In other modes any block picks a new route.
        if (this.roleKind == 3 || this.roleKind == 1 || this.roleKind == 0 && this.roleType > 0) {
            if (SpriteKing.gameMode == 1) {
                if (this.stunTimer == 0 && (blockedX != 0 || blockedY != 0)) {
                    if (!this.routeMode && hitTx != 0 && hitTx != cols - 1 && hitTy > 2 && hitTy != rows - 1) {
                        if (blockedX != 0) {
                            int fy = this.findFreeX(hitIdx, hitTy, tileMap, cols);
                            this.setNextTarget(this.worldX, fy);
                        } else {
                            this.setNextTarget(this.findFreeY(hitIdx, hitTx, tileMap), this.worldY);
                        }
                    } else {
                        this.chooseNext();
                    }
                }
            } else if (blockedX != 0 || blockedY != 0) {
                try {
                    this.stepRoute();
                } catch (Exception e) {
                    System.out.println("findDestination_monsters map  Exception!!  " + e.getMessage());
                }
            }
        }

    }

    // Nearest free row above or below a blocked tile, as a world coordinate.
    private int findFreeX(int posTidx, int posTy, byte[] tileMap, int cols) {
        // Walks down, then up, the column from the blocked tile until it finds a walkable cell,
        // and leaving the map counts as 2^30. The nearer side wins, down on a tie, and the centre
        // of that row is returned as a 16.16 y. Example: free 2 rows down and 1 row up from row 5
        // gives the centre of row 4.
        int downOffset = 0;
        int upOffset = 0;
        int idx = posTidx;
        int limit = SpriteKing.mapRows * cols;

        while (getTileType(tileMap[idx]) != 0) {
            idx += cols;
            ++downOffset;
            if (idx >= limit) {
                downOffset = 1073741824;
                break;
            }
        }

        idx = posTidx;

        while (getTileType(tileMap[idx]) != 0) {
            idx -= cols;
            ++upOffset;
            if (idx < 0) {
                upOffset = 1073741824;
                break;
            }
        }

        int row;
        if (downOffset <= upOffset) {
            row = posTy + downOffset;
        } else {
            row = posTy - upOffset;
        }

        return row * (SpriteKing.tileSize << 16) + (SpriteKing.tileSize << 15);
    }

    // Nearest free stretch left or right of a blocked tile, as a world coordinate.
    private int findFreeY(int posTidx, int posTx, byte[] tileMap) {
        // Walks right, then left, from the blocked tile until spanTiles walkable cells have been
        // counted, not necessarily next to each other. The shorter walk wins, right on a tie, and
        // the result is a 16.16 x offset by radius from the cell boundary reached on that side.
        int rightOffset = 0;
        int leftOffset = 0;
        int ptidx = posTidx;
        int counted = 0;

        while (counted < this.spanTiles) {
            if (getTileType(tileMap[ptidx]) == 0) {
                ++counted;
            }

            ++ptidx;
            ++rightOffset;
        }

        ptidx = posTidx;
        int counted1 = 0;

        while (counted1 < this.spanTiles) {
            if (getTileType(tileMap[ptidx]) == 0) {
                ++counted1;
            }

            --ptidx;
            ++leftOffset;
        }

        int result;
        if (rightOffset <= leftOffset) {
            result = (posTx + rightOffset) * (SpriteKing.tileSize << 16) + this.radius;
        } else {
            leftOffset--;
            result = (posTx - leftOffset) * (SpriteKing.tileSize << 16) - this.radius;
        }

        return result;
    }

    /**
     * Door records are 6 bytes: cell x and y, id, then a flag at 4 and the highest progress at 5.
     * Any record for the cell sets triggerFlag. One still within its progress limit sets
     * triggerSet and triggerId and ends the scan; one past it sets triggerMissed and the scan goes
     * on.
     */
    private void matchTrigger(int tx, int ty) {
        int count = SpriteKing.doorCount * 6;
        byte[] triggers = SpriteKing.doorData;

        for (int i = 0; i < count; i += 6) {
            if (tx == triggers[i + 0] && ty == triggers[i + 1]) {
                this.triggerFlag = triggers[i + 4];
                byte reqZone = triggers[i + 5];
                if (SpriteKing.progress <= reqZone) {
                    this.triggerSet = true;
                    this.triggerId = triggers[i + 2];
                    return;
                }

                this.triggerMissed = true;
            }
        }

    }

    /**
     * Any change of x, y or height since the update's snapshot counts as movement.
     */
    public boolean hasMoved() {
        return this.worldX != this.prevWorldX || this.worldY != this.prevWorldY || this.height != this.prevHeight;
    }

    /**
     * Area records are 9 bytes: x, y, width and height in cells, event id, lowest and highest
     * level, a mode byte and the map. Mode 0 checks global progress against a range with both ends
     * included; mode 1 checks map progress with the top excluded. The scan stops at the first
     * record for another map or out of range, so records meant to be live have to come before any
     * that are not.
     */
    private void checkAreas() {
        int mapType = 0;
        // gameMode 0 uses the current map and gameMode 1 the battle map.
        if (SpriteKing.gameMode == 0) {
            mapType = SpriteKing.currentMap;
        } else if (SpriteKing.gameMode == 1) {
            mapType = SpriteKing.battleMap;
        }

        for (int i = 0; i < SpriteKing.areaCount; ++i) {
            if (mapType != SpriteKing.areaData[i * 9 + 8]
                    || SpriteKing.areaData[i * 9 + 7] == 0
                    && (SpriteKing.progress < SpriteKing.areaData[i * 9 + 5] || SpriteKing.progress > SpriteKing.areaData[i * 9 + 6])
                    || SpriteKing.areaData[i * 9 + 7] == 1
                    && (SpriteKing.mapProgress[SpriteKing.currentMap] < SpriteKing.areaData[i * 9 + 5]
                    || SpriteKing.mapProgress[SpriteKing.currentMap] >= SpriteKing.areaData[i * 9 + 6])) {
                break;
            }

            int areaW = SpriteKing.areaData[i * 9 + 2] * (SpriteKing.tileSize << 16);
            int areaH = SpriteKing.areaData[i * 9 + 3] * (SpriteKing.tileSize << 16);
            int areaX = SpriteKing.areaData[i * 9 + 0] * (SpriteKing.tileSize << 16);
            int areaY = SpriteKing.areaData[i * 9 + 1] * (SpriteKing.tileSize << 16);
            int wX = areaX + areaW;
            int hY = areaY + areaH;
            // Events fire on entry only. Once inArea is set the scan ends at the area the actor
            // stands in, and being outside every scanned area clears the flag.
            if (this.worldX < wX && this.worldX > areaX && this.worldY < hY && this.worldY > areaY) {
                if (this.worldX < wX && this.worldX > areaX && this.worldY < hY && this.worldY > areaY) {
                    if (SpriteKing.inArea) {
                        return;
                    }

                    SpriteKing.inArea = true;
                }

                SpriteKing.areaEvent = SpriteKing.areaData[i * 9 + 4];
                return;
            }
        }

        if (SpriteKing.inArea) {
            SpriteKing.inArea = false;
        }
    }

    /**
     * A search cell. fCost is gCost + hCost, all bytes, so costs above 127 wrap around.
     */
    class PathNode {

        public byte fCost;
        public byte gCost;
        public byte hCost;
        public byte tileY;
        public byte tileX;
        public int heapIndex;
        public PathNode parent = null;

        /**
         * The first argument goes to tileX and the second to tileY; when g and h are both 0, every
         * cost stays 0.
         */
        public PathNode(byte row, byte col, byte g, byte h) {
            this.tileX = row;
            this.tileY = col;
            if (g != 0 || h != 0) {
                this.gCost = g;
                this.hCost = h;
                this.fCost = (byte) (this.gCost + this.hCost);
            }

        }

        /**
         * Keeps fCost in step with a lowered gCost; siftUp must follow to restore the heap order.
         */
        public void setGCost(byte val) {
            this.gCost = val;
            this.fCost = (byte) (this.gCost + this.hCost);
        }
    }

    /**
     * A* search over the tile grid, using a binary heap as the open list.
     */
    public class PathFinder {

        /**
         * Node for each cell while the cell is in the open list; pollNode clears it.
         */
        private PathNode[][] nodeGrid = null;
        public static final byte WALL = 1;
        public static final byte OPEN = 0;
        /**
         * closedFlags per cell: the low 4 bits hold WALL or OPEN, CLOSED_BIT (the sign bit) marks
         * an opened cell, and EXPANDED_BIT marks a finished one.
         */
        public static final byte COST_MASK = 15;
        public static final byte CLOSED_BIT = -128;
        public static final byte EXPANDED_BIT = 64;
        private byte[][] closedFlags = null;
        private PathNode startNode = null;
        private PathNode goalNode = null;
        private static final byte SEEN = 1;
        /**
         * rows and cols are bytes, so grids are limited to 127 by 127.
         */
        byte rows = 0;
        byte cols = 0;
        /**
         * Binary heap of open nodes ordered by fCost, starting at index 1; heapSize is how many it
         * holds.
         */
        public PathNode[] heap = null;
        public int heapSize;
        boolean ready = true;

        /**
         * The first call allocates the nodes, heap and node grid, and later calls clear them
         * through reset. Each call rebuilds closedFlags from the tile map, with WALL for any cell
         * that is not walkable. The heap has rows × cols + 1 entries because index 0 stays empty.
         */
        void init(byte wid, byte hgt, byte[] tileMap) {
            this.cols = wid;
            this.rows = hgt;
            if (this.closedFlags != null) {
                this.closedFlags = null;
                this.reset();
            } else {
                this.startNode = new PathNode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
                this.goalNode = new PathNode((byte) 0, (byte) 0, (byte) 0, (byte) 0);
                this.heap = new PathNode[this.rows * this.cols + 1];
                this.nodeGrid = new PathNode[this.rows][this.cols];
            }

            this.closedFlags = new byte[this.rows][this.cols];

            for (int row = 0; row < this.rows; ++row) {
                for (int col = 0; col < this.cols; ++col) {
                    if (getTileType(tileMap[row * this.cols + col]) == 0) {
                        this.closedFlags[row][col] = OPEN;
                    } else {
                        this.closedFlags[row][col] = WALL;
                    }
                }
            }

        }

        /**
         * Empties the node grid and the heap between searches.
         */
        public void reset() {
            for (int r = 0; r < this.rows; ++r) {
                for (int c = 0; c < this.cols; ++c) {
                    this.nodeGrid[r][c] = null;
                }
            }

            for (int k = 0; k < this.heap.length; ++k) {
                this.heap[k] = null;
            }

        }

        public PathNode findPath(byte startY, byte startX, byte goalY, byte goalX, boolean allowShortcut) {
            this.startNode.tileY = startY;
            this.startNode.tileX = startX;
            this.goalNode.tileY = goalY;
            this.goalNode.tileX = goalX;
            if (allowShortcut) {
                // Straight L-shaped path without searching.
                PathNode last = this.startNode;
                if (goalY != startY) {
                    int stepY = (goalY - startY) / Math.abs(goalY - startY);

                    for (byte v = (byte) (startY + stepY); v != goalY; v += stepY) {
                        PathNode tempNode = new PathNode(startX, v, (byte) 0, (byte) 0);
                        tempNode.parent = last;
                        last = tempNode;
                    }
                }

                if (goalX != startX) {
                    int stepX = (goalX - startX) / Math.abs(goalX - startX);

                    for (byte v = startX; v != goalX; v += stepX) {
                        PathNode tempNode = new PathNode(v, goalY, (byte) 0, (byte) 0);
                        tempNode.parent = last;
                        last = tempNode;
                    }
                }

                this.goalNode.parent = last;
                return this.goalNode;
            }

            byte maxRow = this.rows;
            byte maxCol = this.cols;

            for (int i = 0; i < maxRow; ++i) {
                for (int j = 0; j < maxCol; ++j) {
                    this.closedFlags[i][j] &= COST_MASK;
                }
            }

            this.heapSize = 0;

            try {
                this.openNode(this.startNode.tileX, this.startNode.tileY, (byte) 0, null);
            } catch (Exception e) {
                System.out.println("openListInsert error:" + e);
            }

            byte nextRow = 0;
            byte nextCol = 0;
            int curCost = 0;

            while (this.heapSize != 0) {
                PathNode current = this.pollNode();
                if (current.tileX == this.goalNode.tileX && current.tileY == this.goalNode.tileY) {
                    int count = 0;
                    byte[][] path = new byte[1000][2];

                    while (current.parent.tileX != this.startNode.tileX || current.parent.tileY != this.startNode.tileY) {
                        path[count][0] = current.tileY;
                        path[count][1] = current.tileX;
                        current = current.parent;
                        ++count;
                    }

                    path[count][0] = current.tileY;
                    path[count][1] = current.tileX;
                    GameCanvas.this.waypoints = new byte[count][2];

                    for (int k = 0; k < GameCanvas.this.waypoints.length; ++k) {
                        GameCanvas.this.waypoints[k][0] = path[GameCanvas.this.waypoints.length - k][0];
                        GameCanvas.this.waypoints[k][1] = path[GameCanvas.this.waypoints.length - k][1];
                        System.out.println("{" + GameCanvas.this.waypoints[k][0] + ", " + GameCanvas.this.waypoints[k][1] + "},");
                    }

                    return current;
                }

                byte curRow = current.tileX;
                byte curCol = current.tileY;

                for (int i = 0; i < 4; ++i) {
                    switch (i) {
                        case 0:
                            nextRow = (byte) (curRow - 1);
                            if (nextRow < 0) {
                                continue;
                            }

                            nextCol = curCol;
                            curCost = 1;
                            break;
                        case 1:
                            nextCol = (byte) (curCol - 1);
                            if (nextCol < 0) {
                                continue;
                            }

                            nextRow = curRow;
                            curCost = 1;
                            break;
                        case 2:
                            nextCol = (byte) (curCol + 1);
                            if (nextCol >= maxCol) {
                                continue;
                            }

                            nextRow = curRow;
                            curCost = 1;
                            break;
                        case 3:
                            nextRow = (byte) (curRow + 1);
                            if (nextRow >= maxRow) {
                                continue;
                            }

                            nextCol = curCol;
                            curCost = 1;
                            break;
                        default:
                            break;
                    }

                    if ((this.closedFlags[nextRow][nextCol] & COST_MASK) != WALL && (this.closedFlags[nextRow][nextCol] & EXPANDED_BIT) == 0) {
                        if ((this.closedFlags[nextRow][nextCol] & CLOSED_BIT) == 0) {
                            this.openNode(nextRow, nextCol, (byte) (current.gCost + curCost), current);
                        } else {
                            byte newCost = (byte) (current.gCost + curCost);
                            if (this.nodeGrid[nextRow][nextCol].gCost > newCost) {
                                this.nodeGrid[nextRow][nextCol].setGCost(newCost);
                                this.nodeGrid[nextRow][nextCol].parent = current;
                                this.siftUp(this.nodeGrid[nextRow][nextCol].heapIndex);
                            }
                        }
                    }
                }

                this.closedFlags[current.tileX][current.tileY] |= EXPANDED_BIT;
            }

            return null;
        }

        private byte heuristic(byte row, byte col) {
            return (byte) (1 * (Math.abs(this.goalNode.tileX - row) + Math.abs(this.goalNode.tileY - col)));
        }

        public void openNode(byte row, byte col, byte gCost, PathNode par) {
            this.nodeGrid[row][col] = new PathNode(row, col, gCost, this.heuristic(row, col));
            this.nodeGrid[row][col].parent = par;

            try {
                this.pushNode(this.nodeGrid[row][col]);
            } catch (Exception e) {
                System.out.println("heapInsert error:" + e);
            }

            // Sets the sign bit that marks the cell as opened.
            this.closedFlags[row][col] |= CLOSED_BIT;
        }

        public PathNode pollNode() {
            PathNode lowest = this.popMin();
            this.closedFlags[lowest.tileX][lowest.tileY] |= CLOSED_BIT;
            this.nodeGrid[lowest.tileX][lowest.tileY] = null;
            return lowest;
        }

        public void siftUp(int k) {
            if (k <= this.heapSize) {
                for (; k > 1; k /= 2) {
                    if (this.heap[k].fCost >= this.heap[k / 2].fCost) {
                        return;
                    }

                    PathNode temp = this.heap[k];
                    this.heap[k / 2].heapIndex = k;
                    this.heap[k] = this.heap[k / 2];
                    temp.heapIndex = k / 2;
                    this.heap[k / 2] = temp;
                }
            }

        }

        public boolean pushNode(PathNode node) {
            if (this.heapSize != this.heap.length - 1 && node != null) {
                this.heapSize++;
                int tempIndex;
                for (tempIndex = this.heapSize; tempIndex > 1 && node.fCost < this.heap[tempIndex / 2].fCost; tempIndex /= 2) {
                    this.heap[tempIndex / 2].heapIndex = tempIndex;
                    this.heap[tempIndex] = this.heap[tempIndex / 2];
                }

                this.heap[tempIndex] = node;
                this.heap[tempIndex].heapIndex = tempIndex;
                return true;
            }
            return false;
        }

        public PathNode popMin() {
            if (this.heapSize == 0) {
                return null;
            }

            PathNode returnNode = this.heap[1];
            this.heap[this.heapSize].heapIndex = 1;
            this.heap[1] = this.heap[this.heapSize];
            this.heap[this.heapSize] = null;
            --this.heapSize;

            int minIndex;
            for (int tempIndex = 1; 2 * tempIndex <= this.heapSize; tempIndex = minIndex) {
                minIndex = 2 * tempIndex;
                if (minIndex != this.heapSize && this.heap[minIndex].fCost > this.heap[minIndex + 1].fCost) {
                    ++minIndex;
                }

                if (this.heap[tempIndex].fCost <= this.heap[minIndex].fCost) {
                    break;
                }

                PathNode temp = this.heap[tempIndex];
                this.heap[minIndex].heapIndex = tempIndex;
                this.heap[tempIndex] = this.heap[minIndex];
                temp.heapIndex = minIndex;
                this.heap[minIndex] = temp;
            }

            return returnNode;
        }
    }

    public static boolean checkKey0() {
        return checkLong9 != hashString(encodedStrings[9]) - elapsedMs;
    }

    public static boolean checkKey1() {
        return checkLong13 != hashString(encodedStrings[13]) - elapsedMs;
    }

    public static boolean checkKey2() {
        return checkLong17 != hashString(encodedStrings[17]) - elapsedMs;
    }

    // ------------------------------------------------------------------
    // Instance fields
    // ------------------------------------------------------------------
    private int initCount;
    private long timeoutMs;
    private static long elapsedMs;
    private static MIDlet midlet;
    private Image splashImage;
    private byte keyByte = 2;

    private static int initFlag = 0;
    private static int checkInt0 = -598366446;
    private static long checkLong1 = -598366446;
    private static int checkInt2 = -150754113;
    private static long checkLong3 = 1319798952;
    private static int checkInt4 = 333655046;
    private static long checkLong5 = -1671684058;
    private static int checkInt6 = 815846602;
    private static long checkLong7 = 911820069;
    private static int checkInt8 = 19526;
    private static long checkLong9 = 456141970;
    private static int checkInt10 = -126577053;
    private static long checkLong11 = -745015639;
    private static int checkInt12 = 2080603819;
    private static long checkLong13 = 318171201;
    private static int checkInt14 = -136150828;
    private static long checkLong15 = 1610905478;
    private static int checkInt16 = -745015639;
    private static long checkLong17 = 408513641;
    private static int checkInt18 = 987902690;
    private static long checkLong19 = -2125584492;

    // RC4 cipher state (instance-level)
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;

    // SHA-1 state (instance-level)
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    private long shaCount;
    private int shaBufLen;
    private byte[] shaBuf;
    private int[] shaW;

    // ------------------------------------------------------------------
    // Static fields
    // ------------------------------------------------------------------
    private static String[] encodedStrings = new String[20];

    // Encrypted splash resource; the first 80 decrypted bytes hold 20 integers.
    private static byte[] payload = new byte[]{
        2, -8, -79, -123, -65, 66, 19, 13, -88, -84, 91, -73, 116, 109, -5, 72, 107, 21, -57, -120,
        -122, 32, 105, 118, -49, -32, -75, -63, 19, 98, 67, 91, -50, -60, -110, 31, -24, 14, 58, -115,
        67, 119, -70, 49, -92, -86, -123, 103, 94, 15, -7, -124, 90, 50, -3, -101, -121, 39, 66, -127,
        -40, -74, -35, -84, 30, -73, -17, 79, -57, 59, 57, -18, -14, -16, -95, 122, 13, 25, -104, -116,
        -23, -122, -91, -53, -109, 125, -105, 91, 15, 40, -16, -80, -3, 22, 35, -4, 12, -40, 58, 126,
        99, 68, 87, -102, 25, 6, -1, -106, 107, 13, -74, 54, 87, 42, 12, -6, 124, -78, 51, -114,
        -101, 96, 109, 9, -87, -124, 31, 95, 77, -83, 45, -110, 116, 50, -15, 82, -44, 70, 123, -126,
        97, 90, -124, -72, -87, -101, -36, 117, 59, 83, 29, -41, 58, 37, -89, -40, -69, -12, -116, -70,
        63, -29, 86, 79, 101, -58, 84, -62, -54, 61, -125, -101, -88, -101, -10, 22, 20, -82, 106, 66,
        110, 20, -50, 71, 0, -56, 26, 80, 67, -29, 68, -39, 96, 78, 45, -84, 44, 51, -24, -101,
        -113, 68, 46, 18, -98, -82, -19, -83, -48, -96, -31, 109, -9, 94, -105, 74, 34, -120, -67, -111,
        -83, 61, 120, -76, -9, 73, 91, -20, 88, -95, 63, 118, 31, -73, 83, -30, 87, 117, -47, 49,
        -118, -64, 6, -68, -122, 124, -22, 29, 45, -23, -37, -18, 42, 116, -21, 110, 96, -116, 18, 47,
        51, 71, -106, -62, 119, -37, 62, 96, -102, 21, 57, 73, -90, 48, -40, 127, -4, 55, -119, -2,
        -42, -55, 42, 68, -93, 74, 27, -87, -126, -114, -60, -125, -111, -79, -27, 102, 60, 27, 89, -85,
        -59, 111, -6, 90, -114, 106, 37, -70, -25, -20, 55, -19, -84, -107, -88, 49, 68, -100, 77, -98,
        31, 77, -127, -68, 78, -112, 102, -34, 48, -56, 49, -55, 55, 117, 113, -128, -57, 12, -30, 79,
        0, 70, 116, 90, -23, 124, 15, 121, -66, 119, -75, -31, 64, -80, 49, -88, -120, 78, 47, -104,
        -22, 7, -62, 31, 15, 123, -75, -86, -92, -128, 45, -93, 57, -46, -62, 60, -91, 37, 99, -67,
        -68, 39, 35, -43, -22, -60, 24, -2, -120, 41, 80, -21, -120, 25, 94, -12, -120, 17, -75, -47,
        85, -99, -120, -28, 85, -75, 100, -64, -111, -65, -107, -84, 11, -16, -68, 93, 103, 17, 90, 101,
        -48, 99, -8, 14, 83, 56, 46, -8, -67, -3, 90, -32, -117, -126, -101, 48, 127, 63, 83, -88,
        -45, 92, -61, 102, -67, 6, 16, 20, -44, -53, 54, -22, -93, 126, -94, 11, 103, -21, -121, -45,
        117, 78, -29, -22, 37, 0, 117, 60, -98, -49, 83, -98, -26, 70, 57, 96, -120, 94, -122, 13,
        -64, 110, -59, -48, -101, -110, -74, 107, -11, 15, 11, -6, -39, 35, 67, 70, -117, 66, 103, -108,
        112, 127, -120, 37, 22, -23, -82, -13, -6, 74, -94, 75, 73, 82, -82, -103, -101, -41, 2, 95,
        96, 99, -124, 87, 53, 111, 102, 125, 43, -122, -73, 73, 44, -51, -120, -120, 114, -35, 54, 60,
        94, 13, -113, 71, -15, -67, 27, 58, -82, -125, 74, -38, -46, -115, -43, -98, -103, -109, 124, -37,
        11, 73, 60, 73, -18, 98, -11, 13, 87, 102, 73, 127, -57, 103, -30, 86, -46, 13, 61, -119,
        -99, -9, -87, 89, 88, 117, -2, -67, -39, -12, -49, 76, 39, -103, -18, -117, -115, 25, -87, -39,
        -68, -121, -84, -19, 45, 15, 45, -128, -44, -78, 104, 48, -99, 2, -54, 67, 127, -12, -97, 90,
        -106, -33, 36, -23, 62, -50, 31, -88, 64, -64, -11, -4, 79, -66, 48, -44, -75, 47, 7, 34,
        68, 80, -96, 79, 104, 54, -90, 116, 106, -81, 56, 16, -113, -13, -43, -120, 92, 124, -68, 5,
        56, 118, -104, 39, -87, 101, 82, -102, 51, -126, -16, -17, 91, -83, -46, -83, 99, 38, 31, -57,
        -96, -10, -51, 95, 115, -27, 62, 124, -25, 51, 89, -118, 88, 1, -39, -75, -96, 89, 67, -107,
        -71, -21, -90, 100, -23, 22, 75, -101, -112, -87, 83, -117, 12, 50, 80, -12, 123, 65, 127, 71,
        -37, -118, 117, -87, 71, -117, 117, -50, 127, 1, -50, -36, -54, -98, 71, -35, -67, 98, -113, 125,
        -103, -20, 53, 78, 50, -125, -8, -47, -120, -115, 35, 45, -72, -96, 32, -11, 89, -115, 116, 15,
        -81, 24, 47, 114, 87, -63, -62, 79, -84, -87, -101, -96, 50, 108, -34, 72, -41, 96, -41, 80,
        95, 17, 21, 74, 124, -83, -2, -119, 30, -8, 41, 32, -111, 122, -47, 45, 117, 121, 16, -67,
        -127, 16, 112, 102, 56, -95, 58, 110, -37, 91, -44, -40, 30, -58, 84, -100, -100, 63, 6, -24,
        -34, -90, 88, 115, -80, 72, 12, 102, -15, 98, -96, -120, 59, -76, 123, 85, -65, -41, -94, -23,
        -116, 56, -123, 23, 36, -13, -27, 50, 92, -91, 62, 115, -52, -118, 79, 84, -116, 0, -115, -98,
        -60, 77, -127, 14, -110, -62, 32, 126, -111, -76, -108, -2, -29, -123, 9, -91, -104, 10, -23, 68,
        65, 75, -99, -36, -114, -14, -105, 92, 90, -44, -18, 93, -35, 39, -72, 90, 105, -98, 102, -54,
        -63, -54, -83, -20, 38, 70, -40, -95, -88, 100, -91, 75, -30, -108, -125, 43, -110, -18, 104, 29,
        69, -101, 40, -29, -107, -32, 37, 109, 8, -7, 108, 38, 76, -125, -28, -27, 124, -72, 82, -29,
        -18, 34, 5, 110, -31, -82, 28, -75, 73, -47, 109, -99, 67, 96, 30, 17, -114, -10, -96, -94,
        -19, -56, -84, 80, -94, -116, -20, -32, -14, -22, 4, -15, 112, 109, 62, -109, -87, 42, -3, 59,
        -43, 71, 118, -28, -4, 48, -118, 112, 122, -123, 90, 79, -24, -43, 109, -2, -36, -55, 101, -117,
        -54, 69, -85, -12, 8, 61, 27, 97, -127, -26, -28, 76, 34, 74, -5, -55, -22, -123, -16, -119,
        -93, -49, -33, -98, -99, 111, -46, 105, 72, -125, -127, -46, 81, -91, -7, 83, -103, 82, 19, -22,
        70, 70, -39, 79, -22, 53, -15, -78, 32, -18, 107, -63, 76, -113, 3, 115, -127, 109, -95, -104,
        16, 80, -54, -52, -109, 62, -63, 29, -69, 108, -90, 90, 98, -10, 109, -64, -41, 30, -14, 0,
        17, 106, 13
    };

    // ==================================================================
    // Splash, resource decryption and integrity helpers
    // ==================================================================

    private void markReady() {
        initFlag++;
    }

    private String decodeString(String s) {
        char[] buf = new char[s.length()];
        s.getChars(0, s.length(), buf, 0);
        int mask = (char) 0;
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (char) (buf[i] - 1 ^ mask++);
        }
        return new String(buf);
    }

    private final void sha1Reset() {
        sha1H0 = 1732584193;
        sha1H1 = -271733879;
        sha1H2 = -1732584194;
        sha1H3 = 271733878;
        sha1H4 = 0;
        shaCount = 0L;
        shaBufLen = 0;
        sha1H4 = -1009589776;
        shaBuf = new byte[64];
        shaW = new int[80];
    }

    private static final int hashString(String s) {
        byte[] b = s.getBytes();
        int h = 147;
        try {
            int i = b.length;
            while (i > 0) {
                i--;
                h = h * 147 ^ b[i];
            }
            return h;
        } catch (Exception e) {
            return h;
        }
    }

    // ------------------------------------------------------------------
    // Resource files
    // ------------------------------------------------------------------
    private void unpackResources() {
        try {
            payload = loadPayload();
            int offset = 0;
            for (int i = 0; i < encodedStrings.length; i++) {
                int a = (payload[offset] & 0xff) << 24;
                int b = (payload[offset + 1] & 0xff) << 16;
                int c = (payload[offset + 2] & 0xff) << 8;
                int d = payload[offset + 3] & 0xff;
                encodedStrings[i] = new StringBuffer().append("").append(a | b | c | d).toString();
                offset += 4;
            }
            splashImage = Image.createImage(payload, 80, payload.length - 80);
            payload = null;
            if (splashImage == null) {
                midlet.notifyDestroyed();
            }
        } catch (Exception e) {
            payload = null;
            midlet.notifyDestroyed();
        }
    }

    private byte[] loadPayload() {
        try {
            byte[] keyMaterial = new byte[16];
            System.arraycopy(decodeString("f2;6c41b").getBytes(), 0, keyMaterial, 0, 8);
            System.arraycopy(decodeString("98agah8@").getBytes(), 0, keyMaterial, 8, 8);
            return decrypt(keyMaterial, payload);
        } catch (Exception e) {
            return null;
        }
    }

    // Layout: version byte, 7-byte nonce, RC4 body, 20-byte SHA-1 tag.
    private byte[] decrypt(byte[] key, byte[] src) {
        int total = src.length;
        if (total >= 36 && src[0] == keyByte) {
            sha1Reset();
            sha1Update(src, 1, 7);
            sha1Update(key, 0, key.length);
            rc4Init(sha1Digest());

            byte[] cipher = new byte[total - 8];
            rc4Crypt(src, 8, cipher, 0, total - 8);

            sha1Reset();
            sha1Update(src, 0, 8);
            sha1Update(cipher, 0, total - 28);
            byte[] expected = sha1Digest();

            for (int i = 0; i < 20; i++) {
                if (expected[i] != cipher[total - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }

            int len = getInt(cipher, 0);
            int marker = getInt(cipher, 4);
            byte[] result = new byte[len];
            if (marker == -1) {
                System.arraycopy(cipher, 8, result, 0, total - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    private static int getInt(byte[] b, int offset) {
        int a = (b[offset] & 0xff) << 24;
        int b1 = (b[offset + 1] & 0xff) << 16;
        int b2 = (b[offset + 2] & 0xff) << 8;
        int b3 = b[offset + 3] & 0xff;
        return a | b1 | b2 | b3;
    }

    // ------------------------------------------------------------------
    // SHA-1 implementation (instance-level state)
    // ------------------------------------------------------------------
    private final byte[] sha1Digest() {
        byte[] out = new byte[20];
        sha1Finish(out, 0);
        return out;
    }

    private final void sha1Finish(byte[] out, int offset) {
        byte[] buf = shaBuf;
        if (buf != null) {
            int mLen = shaBufLen;
            long bitLen = shaCount + (mLen << 3);
            buf[mLen++] = -128;
            if (mLen > 56) {
                while (mLen < 64) {
                    buf[mLen++] = 0;
                }
                sha1Block(buf, 0);
                mLen = 0;
            }

            while (mLen < 56) {
                buf[mLen++] = 0;
            }

            putInt(buf, 56, (int) (bitLen >> 32));
            putInt(buf, 60, (int) bitLen);
            sha1Block(buf, 0);
            shaBuf = null;
            shaW = null;
        }

        putInt(out, offset, sha1H0);
        putInt(out, offset + 4, sha1H1);
        putInt(out, offset + 8, sha1H2);
        putInt(out, offset + 12, sha1H3);
        putInt(out, offset + 16, sha1H4);
    }

    private static void putInt(byte[] b, int offset, int i) {
        b[offset] = (byte) (i >>> 24);
        b[offset + 1] = (byte) (i >>> 16);
        b[offset + 2] = (byte) (i >>> 8);
        b[offset + 3] = (byte) i;
    }

    private final void sha1Update(byte[] b, int off, int len) {
        if (shaBufLen > 0) {
            int rest = 64 - shaBufLen;
            if (len >= rest) {
                System.arraycopy(b, off, shaBuf, shaBufLen, rest);
                sha1Block(shaBuf, 0);
                shaBufLen = 0;
                off += rest;
                len -= rest;
            }
        }

        while (len >= 64) {
            sha1Block(b, off);
            off += 64;
            len -= 64;
        }

        System.arraycopy(b, off, shaBuf, shaBufLen, len);
        shaBufLen += len;
    }

    private void sha1Block(byte[] buffer, int offset) {
        int[] w = shaW;
        for (int i = 0; i < 16; i++) {
            int a = (buffer[offset] & 0xff) << 24;
            int b = (buffer[offset + 1] & 0xff) << 16;
            int c = (buffer[offset + 2] & 0xff) << 8;
            int d = buffer[offset + 3] & 0xff;
            w[i] = a | b | c | d;
            offset += 4;
        }

        for (int t = 16; t < 80; t++) {
            int n = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
            w[t] = n << 1 | n >>> 31;
        }

        int A = sha1H0;
        int B = sha1H1;
        int C = sha1H2;
        int D = sha1H3;
        int E = sha1H4;

        for (int f = 0; f < 20; f++) {
            int n = (A << 5 | A >>> 27) + (B & C | ~B & D) + E + w[f] + 1518500249;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = n;
        }

        for (int f = 20; f < 40; f++) {
            int n = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + w[f] + 1859775393;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = n;
        }

        for (int f = 40; f < 60; f++) {
            int n = (A << 5 | A >>> 27) + (B & C | B & D | C & D) + E + w[f] - 1894007588;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = n;
        }

        for (int f = 60; f < 80; f++) {
            int n = (A << 5 | A >>> 27) + (B ^ C ^ D) + E + w[f] - 899497514;
            E = D;
            D = C;
            C = B << 30 | B >>> 2;
            B = A;
            A = n;
        }

        sha1H0 += A;
        sha1H1 += B;
        sha1H2 += C;
        sha1H3 += D;
        sha1H4 += E;
        shaCount += 512L;
    }

    // ------------------------------------------------------------------
    // RC4 stream cipher (instance-level state)
    // ------------------------------------------------------------------
    private void rc4Init(byte[] key) {
        for (int k = 0; k < 256; k++) {
            rc4State[k] = (byte) k;
        }
        int j = 0;
        for (int k = 0; k < 256; k++) {
            j = j + rc4State[k] + key[k % key.length] & 0xff;
            byte tmp = rc4State[k];
            rc4State[k] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private void rc4Crypt(byte[] src, int sOff, byte[] dst, int dOff, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = i + 1 & 0xff;
            j = j + rc4State[i] & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            dst[dOff + k] = (byte) (src[sOff + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // ------------------------------------------------------------------
    // Static helpers
    // ------------------------------------------------------------------
    public static long currentTime() {
        if (initFlag >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    public static InputStream openResource(Class cls, String path) {
        if (initFlag >= 1) {
            if (cls != null) {
                return cls.getResourceAsStream(path);
            }
            if (!path.startsWith("/")) {
                path = new StringBuffer().append("/").append(path).toString();
            }
            return "".getClass().getResourceAsStream(path);
        }
        return null;
    }

    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : initFlag < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    // ------------------------------------------------------------------
    // Constructors & lifecycle
    // ------------------------------------------------------------------
    private static final void DrawEffect(Graphics g, String str, int ltx, int lty) {
        // Draws outlined text: four black copies offset one pixel up, left, right and down, then
        // white text on top.
        g.setColor(0);
        g.drawString(str, ltx, lty - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, ltx - 1, lty, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, ltx + 1, lty, Graphics.TOP | Graphics.LEFT);
        g.drawString(str, ltx, lty + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(16777215);
        g.drawString(str, ltx, lty, Graphics.TOP | Graphics.LEFT);
    }

    public void finishSplash() throws Exception {
        ((SpriteKing) midlet).loadGame();
        ((SpriteKing) midlet).startGame();
    }

    private void tick() {
    }

    public GameCanvas(MIDlet dlet, int i, int i1, int i2) {
        initCount = 64;
        timeoutMs = 2048L;
        elapsedMs = 0L;
        midlet = dlet;
        unpackResources();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public void run() {
        // elapsedMs advances by a fixed 64 per shown frame, whatever the real frame time. The
        // splash therefore lasts 32 shown frames (2048 / 64) and ends with elapsedMs exactly 2048.
        // While the canvas is hidden the loop waits a frame at a time and no time is counted; a
        // loop that spun without sleeping could keep a stale isShown and never see the canvas.
        while (elapsedMs < timeoutMs) {
            if (isShown()) {
                long s = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int dt = (int) (System.currentTimeMillis() - s);
                if (dt < initCount) {
                    try {
                        Thread.sleep(initCount - dt);
                    } catch (Exception e) {}
                    elapsedMs += (long) initCount;
                    continue;
                }
                elapsedMs += (long) initCount;
            } else {
                try {
                    Thread.sleep(initCount);
                } catch (Exception e) {}
            }
        }
        markReady();
        try {
            finishSplash();
        } catch (Exception e) {
            System.out.println("finishSplash error:" + e);
        }
    }

    public void startSplash() {
        new Thread(this).start();
    }

    public void paint(Graphics g) {
        if (initFlag < 1) {
            if (paintCount < 20) {
                encodedStrings[paintCount] = decodeString(encodedStrings[paintCount]);
                paintCount++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(16777215);
            if (splashImage != null) {
                g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

}
