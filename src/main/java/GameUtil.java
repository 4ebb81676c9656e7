import java.util.Random;

/**
 * Shared match state, data tables, math helpers and input for the other classes; every member is
 * static.
 */
public final class GameUtil {
    public static final int EVENT_SHOT_ON_TARGET = 0;
    public static final int EVENT_PASS = 1;
    public static final int EVENT_PASS_COMPLETED = 2;
    public static final int EVENT_TACKLE = 3;
    public static final int EVENT_TACKLE_WON = 4;
    public static final int EVENT_FOUL = 5;
    public static final int EVENT_RESTART = 6;
    /**
     * Match events counted per side, indexed [side][EVENT_*].
     */
    public static int[][] events = new int[2][7];
    /**
     * Formation records of 67 bytes: byte 0 unused, bytes 1..4 the ASCII digits that name the
     * formation, six bytes for each of units 1..10 (home tile x and y, then how far the unit may
     * move in -x, +x, -y and +y), then the x limits maxX and minX.
     */
    public static byte[] levelData = {
        0, '4', '4', '1', '1',
        -11, -7, 4, 8, 3, 4, -11, -2, 4, 8, 4, 4, -11, 2, 4, 8, 4, 4, -11, 7, 4, 8, 4, 3,
        -4, -8, 6, 8, 3, 5, -4, -3, 6, 8, 5, 5, -4, 3, 6, 8, 5, 5, -4, 8, 6, 8, 5, 3,
        3, 0, 8, 7, 6, 6, 8, 0, 8, 6, 6, 6,
        12, -8,
        0, '4', '3', '2', '1',
        -11, -7, 4, 8, 3, 4, -11, -2, 4, 8, 4, 4, -11, 2, 4, 8, 4, 4, -11, 7, 4, 8, 4, 3,
        -4, -5, 6, 8, 5, 5, -4, 0, 6, 8, 5, 5, -4, 5, 6, 8, 5, 5,
        2, -4, 7, 7, 6, 6, 2, 4, 7, 7, 6, 6, 8, 0, 8, 6, 6, 6,
        12, -8
    };
    public static int leftLevel = 0;
    public static int rightLevel = 1;
    public static String[] levelNames = new String[2];
    /**
     * Eight bytes per unit and 88 per side; Unit.initAttributes reads bytes 0..4: pace (0 fast, 1
     * slow), recovery, keeper reach or marking, tackling, rank.
     */
    public static byte[] playerData = {
        0, 1, 2, 1, 3, 0, 0, 0, 1, 2, 1, 3, 2, 0, 0, 0, 1, 1, 1, 3, 3, 0, 0, 0,
        1, 1, 1, 2, 2, 0, 0, 0, 1, 2, 1, 3, 2, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0,
        0, 1, 2, 1, 4, 0, 0, 0, 1, 0, 2, 1, 3, 0, 0, 0, 0, 1, 2, 2, 3, 0, 0, 0,
        0, 0, 3, 1, 4, 0, 0, 0, 0, 1, 3, 0, 4, 0, 0, 0,
        1, 1, 1, 2, 3, 0, 0, 0, 1, 1, 1, 3, 3, 0, 0, 0, 1, 2, 1, 3, 2, 0, 0, 0,
        1, 1, 2, 2, 2, 0, 0, 0, 1, 2, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 0, 0, 0,
        0, 1, 2, 1, 3, 0, 0, 0, 0, 1, 2, 2, 4, 0, 0, 0, 1, 0, 2, 1, 3, 0, 0, 0,
        0, 0, 3, 1, 3, 0, 0, 0, 0, 1, 3, 0, 4, 0, 0, 0
    };
    public static byte[] emptyGrid = new byte[693];
    /**
     * One row per goal: credited side, scorer's unit index, scorer's side.
     */
    public static int[][] scoreRecords = new int[64][3];
    /**
     * One booking flag per player: side 0 uses slots 0..10, side 1 slots tileBase + 0..10.
     */
    public static byte[] claimed = new byte[22];
    public static int tileBase = 11;
    public static int flagChance = 30;
    public static int speedScale = 256;
    public static int difficulty = 1;
    public static int stage = 1;
    public static long tickCounter;
    public static int tileX;
    public static int tileY;
    public static int gameMode = 2;
    public static int subState;
    public static int controlMode;
    public static boolean menuOpen;
    public static int menuIndex;
    public static int layoutIndex;
    public static int eventTimer;
    public static int cursorRow = 185;
    public static int heat;
    public static int frameCount;
    public static boolean swapPending;
    public static int swapX;
    public static int swapY;
    public static int savedX;
    public static int savedY;
    public static boolean skipTurn;
    public static boolean flagSet;
    public static Unit pursuer;
    public static boolean animationDone;
    public static int soundLeft = 1;
    public static int soundRight = 2;
    private static Random random = new Random();
    private static int keysHeld;
    private static int keysTapped;

    public static int randomBetween(int low, int high) {
        if (low > high) {
            int swap = low;
            low = high;
            high = swap;
        }
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    /**
     * The exact length of (dx, dy), rounded down.
     */
    public static int distanceBetween(int dx, int dy) {
        long square = (long) dx * dx + (long) dy * dy;
        long root = (long) Math.sqrt((double) square);
        while (root * root > square) {
            root--;
        }
        while ((root + 1) * (root + 1) <= square) {
            root++;
        }
        return (int) root;
    }

    public static int clampValue(int value, int low, int high) {
        if (value < low) {
            return low;
        }
        if (value > high) {
            return high;
        }
        return value;
    }

    /**
     * True when the point (px, py) lies within tolerance of the segment from (ax, ay) to (bx, by).
     */
    public static boolean hitsSegment(int px, int py, int ax, int ay, int bx, int by, int tolerance) {
        long abx = bx - ax;
        long aby = by - ay;
        long length = abx * abx + aby * aby;
        long along = (long) (px - ax) * abx + (long) (py - ay) * aby;
        long nearX = ax;
        long nearY = ay;
        if (length != 0 && along > 0) {
            if (along >= length) {
                nearX = bx;
                nearY = by;
            } else {
                nearX = ax + abx * along / length;
                nearY = ay + aby * along / length;
            }
        }
        long dx = px - nearX;
        long dy = py - nearY;
        return dx * dx + dy * dy <= (long) tolerance * tolerance;
    }

    /**
     * True when the point (px, py) falls between (ax, ay) and (bx, by) measured along that segment.
     */
    public static boolean isBetween(int px, int py, int ax, int ay, int bx, int by) {
        long abx = bx - ax;
        long aby = by - ay;
        long along = (long) (px - ax) * abx + (long) (py - ay) * aby;
        return along >= 0 && along <= abx * abx + aby * aby;
    }

    /**
     * Projects a world point (8 fraction bits) with its altitude to pitch pixels in tileX, tileY.
     */
    public static void projectTile(int x, int y, int altitude) {
        GameUtil.tileX = 895 + (x >> 8) * 750 / 528;
        GameUtil.tileY = 524 + (y >> 8) - (altitude >> 8);
    }

    /**
     * The value for the difficulty being played: easy, normal or hard.
     */
    public static int pickWeighted(int easy, int normal, int hard) {
        return GameUtil.difficulty == 0 ? easy : GameUtil.difficulty == 1 ? normal : hard;
    }

    public static boolean pickWeighted(boolean easy, boolean normal, boolean hard) {
        return GameUtil.difficulty == 0 ? easy : GameUtil.difficulty == 1 ? normal : hard;
    }

    /**
     * Whole degrees 0..359 of (dx, dy): 0 along +x, 90 along +y.
     */
    public static int angleTo(int dx, int dy) {
        return GameUtil.angleOf(dx, dy, GameUtil.distanceBetween(dx, dy));
    }

    public static int angleOf(int dx, int dy, int length) {
        if (length == 0) {
            return 0;
        }
        int low = 0;
        int high = 90;
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        // Binary search of the first-quadrant angle whose cosine matches ax / length.
        while (low < high) {
            int middle = (low + high + 1) >> 1;
            if (Math.cos(Math.toRadians(middle)) * length >= ax) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        if (low < 90 && Math.cos(Math.toRadians(low)) * length - ax > ax - Math.cos(Math.toRadians(low + 1)) * length) {
            low++;
        }
        int angle = dx >= 0 ? (dy >= 0 ? low : 360 - low) : (dy >= 0 ? 180 - low : 180 + low);
        return angle % 360;
    }

    /**
     * The starting speed of a kick that comes to rest after the given distance.
     */
    public static int scaleDistance(int distance) {
        return (int) Math.sqrt((double) distance * 256);
    }

    /**
     * Expands an ARGB4444 palette colour to ARGB8888.
     */
    public static int toArgb(int color) {
        int argb = 0;
        for (int shift = 0; shift < 16; shift += 4) {
            int nibble = color >> shift & 15;
            argb |= (nibble << 4 | nibble) << (shift << 1);
        }
        return argb;
    }

    public static void recordEvent(int side, int kind) {
        GameUtil.events[side][kind]++;
    }

    /**
     * Records a goal for the credited side, scored by the last unit to play the ball.
     */
    public static void assignSide(int side) {
        int[] record = GameUtil.scoreRecords[(Battlefield.boards[0].wins + Battlefield.boards[1].wins - 1) & 63];
        Unit scorer = Unit.previousLeader != null ? Unit.previousLeader : Battlefield.boards[side].units[10];
        record[0] = side;
        record[1] = scorer.side;
        record[2] = scorer.board.side;
    }

    public static boolean isHeld(int mask) {
        return (GameUtil.keysHeld & mask) != 0;
    }

    public static boolean wasTapped(int mask) {
        return (GameUtil.keysTapped & mask) != 0;
    }

    public static void endRound() {
    }

    public static boolean isLastRound() {
        return false;
    }

    public static void resetPositions() {
    }

    public static void spawnRegion(boolean snap, int x, int y, int speed, int direction) {
    }

    public static void placeUnit(boolean snap, Unit unit, boolean flag) {
    }

    public static void resetScene(boolean snap) {
    }

    public static void setEnabled(boolean on) {
    }

    public static boolean timerDone() {
        return false;
    }

    public static void playSound(int side, int id) {
    }

    public static void startMusic() {
    }

    public static void playEvent(int a, int b) {
    }
}
