import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas and its loop, and the shared match state, data tables, math helpers and input
 * of the other classes.
 */
public final class GameUtil extends Canvas implements Runnable {
    /**
     * Each EVENT_* value indexes the second dimension of events, so every kind must stay within
     * 1..7.
     */
    public static final int EVENT_PASS = 1;
    public static final int EVENT_PASS_COMPLETED = 2;
    public static final int EVENT_TACKLE = 3;
    public static final int EVENT_TACKLE_WON = 4;
    public static final int EVENT_FOUL = 5;
    public static final int EVENT_RESTART = 6;
    public static final int EVENT_SHOT_ON_TARGET = 7;
    /**
     * Match events counted per side, indexed [side][EVENT_*]; kind 0 counts shots.
     */
    public static int[][] events = new int[2][8];
    /**
     * Formation records of 67 bytes: byte 0 unused, bytes 1..4 the ASCII digits that name the
     * formation, six bytes for each of units 1..10 (home tile x and y, then how far the unit may
     * move in -x, +x, -y and +y), then the x limits maxX and minX.
     */
    public static byte[] formationData = {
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
    public static int leftFormation = 0;
    public static int rightFormation = 1;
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
    /**
     * The size of 693 bytes is used as it stands.
     */
    public static byte[] emptyGrid = new byte[693];
    /**
     * One row per goal: credited side, scorer's unit index, scorer's side.
     */
    public static int[][] scoreRecords = new int[64][3];
    /**
     * One booking flag per player: side 0 uses slots 0..10, side 1 slots side1BookingBase + 0..10.
     */
    public static byte[] booked = new byte[22];
    public static int side1BookingBase = 11;
    public static int bookingChance = 30;
    public static int speedScale = 256;
    public static int difficulty = 1;
    public static int period = 1;
    public static long tickCounter;
    public static int projectedX;
    public static int projectedY;
    public static int gameMode = 2;
    public static int subState;
    public static int controlMode;
    public static boolean menuOpen;
    public static int menuIndex;
    public static int layoutIndex;
    public static int eventTimer;
    /**
     * One of 163, 185 or 208, chosen each tick from the held direction bits.
     */
    public static int shotAimY = 185;
    public static int heat;
    public static int frameCount;
    public static boolean swapPending;
    public static int swapX;
    public static int swapY;
    public static int savedX;
    public static int savedY;
    public static boolean skipTurn;
    public static boolean bookedNow;
    public static Unit pursuer;
    public static boolean panDone;
    public static int cornerWhistle = 1;
    public static int freeKickWhistle = 2;
    /**
     * The camera: the pitch pixel at the centre of the 240 x 400 view, the point a pan moves to,
     * and the unit it follows (null for the ball).
     */
    private static int viewX = 895;
    private static int viewY = 524;
    private static int panX;
    private static int panY;
    private static int panSpeed;
    private static boolean panning;
    private static boolean following = true;
    private static Unit followed;
    private static Random random = new Random();
    private static int keysHeld;
    private static int keysTapped;
    private static int arrowsHeld;
    private static int otherKeysHeld;
    /**
     * The direction bit for each set of held arrows (1 up, 2 right, 4 down, 8 left); two arrows
     * give the diagonal between them.
     */
    private static int[] arrowDirections = {-1, 0, 2, 1, 4, -1, 3, 2, 6, 7, -1, 0, 5, 6, 4, -1};
    /**
     * The match clock: ticks played in this period, out of periodTicks.
     */
    public static int clockTicks;
    /**
     * Must stay at least 1, since paint divides by it. The setting is clamped to 1..1000000 for
     * that reason.
     */
    public static int periodTicks = 3600;
    public static boolean finished;
    private static MIDlet midlet;
    private static boolean running;

    public GameUtil(MIDlet owner) {
        GameUtil.midlet = owner;
        this.setFullScreenMode(true);
    }

    /**
     * Loads the settings, the data and the resources in the order the readers need, then opens the
     * match with the line-up of phase 102.
     */
    public static void load(MIDlet owner) throws IOException {
        // Each setting is an application property. A missing or non-numeric value keeps the
        // default, and a number out of range is clamped. Two 67-byte records give a formation
        // range of 0..1.
        GameUtil.difficulty = GameUtil.setting(owner, "Difficulty", 1, 0, 2);
        GameUtil.leftFormation = GameUtil.setting(owner, "Formation-Keys", 0, 0, GameUtil.formationData.length / 67 - 1);
        GameUtil.rightFormation = GameUtil.setting(owner, "Formation-Computer", 1, 0, GameUtil.formationData.length / 67 - 1);
        GameUtil.periodTicks = GameUtil.setting(owner, "Period-Ticks", 3600, 1, 1000000);
        // The sprite sheets are read before the objects, because the loop below binds each object
        // to a sheet.
        DataInputStream data = new DataInputStream(GameUtil.class.getResourceAsStream("/sprites.bin"));
        SpriteSheet.instances = new SpriteSheet[5];
        for (int index = 0; index < 5; index++) {
            (SpriteSheet.instances[index] = new SpriteSheet()).read(data);
        }
        data.close();
        SpriteSheet.instances[0].createCache();
        SpriteSheet.instances[1].createCache();
        data = new DataInputStream(GameUtil.class.getResourceAsStream("/objects.bin"));
        PhysicsBody.loadObjects(data);
        data.close();
        for (int index = 0; index < PhysicsBody.objectCount; index++) {
            PhysicsBody body = PhysicsBody.objects[index];
            // Types 0 and 1 use sheet 0, type 5 uses sheet 3, and every other type uses sheet 2.
            body.model = SpriteSheet.instances[body.objectType <= 1 ? 0 : body.objectType == 5 ? 3 : 2];
            body.setAnimation(body.objectType == 2 ? 4 : body == PhysicsBody.ballShadow ? 2 : 0, true);
        }
        Battlefield.currentSide = 0;
        Battlefield.playerBoard.facingRight = true;
        Battlefield.enemyBoard.facingRight = false;
        Battlefield.playerBoard.controller = 20;
        Battlefield.enemyBoard.controller = 61;
        for (int side = 0; side < 2; side++) {
            for (int index = 0; index < 11; index++) {
                Battlefield.boards[side].units[index].initAttributes();
            }
        }
        // The match waits in phase 102 until FIRE (256) is tapped, and tick then enters phase 2.
        Battlefield.enterPhase(102, 0, 0, 0);
    }

    private static int setting(MIDlet owner, String name, int value, int low, int high) {
        String text = owner == null ? null : owner.getAppProperty(name);
        if (text != null) {
            try {
                value = GameUtil.clampValue(Integer.parseInt(text.trim()), low, high);
            } catch (NumberFormatException e) {
            }
        }
        return value;
    }

    public final void start() {
        GameUtil.running = true;
        new Thread(this).start();
    }

    public final void stop() {
        GameUtil.running = false;
    }

    public final void run() {
        while (GameUtil.running) {
            long started = System.currentTimeMillis();
            GameUtil.tick();
            this.repaint();
            this.serviceRepaints();
            // Each tick gets a 50 ms frame, about 20 ticks a second. Even an overrunning tick
            // sleeps 5 ms, so the event thread still gets to run.
            long rest = 50 - (System.currentTimeMillis() - started);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * One tick of the match: the round script, then (unless it holds the world) the team AI, the
     * players, the physics and the animations, then the camera.
     */
    public static void tick() {
        GameUtil.tickCounter++;
        // Held bits 131 are up, up-right and up-left (keys 1 and 3 included), and bits 56 are the
        // three downward directions. They move the aim from 185 to 163 (22 up) or 208 (23 down).
        GameUtil.shotAimY = GameUtil.isHeld(131) ? 163 : GameUtil.isHeld(56) ? 208 : 185;
        if (Battlefield.phase == 102 && GameUtil.wasTapped(256)) {
            Battlefield.enterPhase(2, Battlefield.currentSide, 0, 0);
        }
        // The clock runs only below phase 9 and never in the shoot-out. The comparison uses the
        // value before the increment. The whistle waits for open play (phase 0), so time that runs
        // out during a stoppage ends the period at the next phase 0.
        if (GameUtil.period != 100 && Battlefield.phase < 9 && GameUtil.clockTicks++ >= GameUtil.periodTicks && Battlefield.phase == 0) {
            Battlefield.enterPhase(9, Battlefield.currentSide, PhysicsBody.ball.posX, PhysicsBody.ball.posY);
        }
        // All units update before any of them integrates, so no unit moves until every unit has
        // chosen its move for the tick. Animations and the camera still advance while the round
        // script holds the world.
        if (!Battlefield.tickRound()) {
            Battlefield.refreshState();
            Battlefield.boards[0].update();
            Battlefield.boards[1].update();
            for (int side = 0; side < 2; side++) {
                for (int index = 0; index < 11; index++) {
                    Battlefield.boards[side].units[index].update();
                }
            }
            for (int side = 0; side < 2; side++) {
                for (int index = 0; index < 11; index++) {
                    Battlefield.boards[side].units[index].integrate();
                }
            }
            PhysicsBody.ball.integrate();
            Unit.resolveUnitCollisions();
            PhysicsBody.ball.resolveCollisions();
        }
        for (int index = 0; index < PhysicsBody.objectCount; index++) {
            PhysicsBody.objects[index].advanceFrame();
        }
        GameUtil.moveCamera();
        // Cleared after the tick has read it, so each tap is seen by one tick. Taps that arrive
        // between ticks add up until the next one.
        GameUtil.keysTapped = 0;
    }

    private static void moveCamera() {
        int x = GameUtil.panX;
        int y = GameUtil.panY;
        if (!GameUtil.panning) {
            if (GameUtil.followed != null) {
                GameUtil.projectToScreen(GameUtil.followed.posX, GameUtil.followed.posY, 0);
            } else if (GameUtil.following) {
                GameUtil.projectToScreen(PhysicsBody.ball.posX, PhysicsBody.ball.posY, 0);
            } else {
                return;
            }
            // Eases a quarter of the remaining distance each tick: 100 pixels off moves 25.
            // Integer division leaves a gap under 4 pixels as it is.
            x = GameUtil.viewX + (GameUtil.projectedX - GameUtil.viewX) / 4;
            y = GameUtil.viewY + (GameUtil.projectedY - GameUtil.viewY) / 4;
        } else {
            // Steps at most panSpeed pixels per axis. The pan ends, and panDone is set, only when
            // both axes have arrived.
            x = GameUtil.viewX + GameUtil.clampValue(x - GameUtil.viewX, -GameUtil.panSpeed, GameUtil.panSpeed);
            y = GameUtil.viewY + GameUtil.clampValue(y - GameUtil.viewY, -GameUtil.panSpeed, GameUtil.panSpeed);
            if (x == GameUtil.panX && y == GameUtil.panY) {
                GameUtil.panning = false;
                GameUtil.panDone = true;
            }
        }
        GameUtil.viewX = x;
        GameUtil.viewY = y;
    }

    protected void paint(Graphics g) {
        // Keeps the 240 x 400 view inside the 1790 x 1048 pitch image, so near an edge the centre
        // point is off the middle of the screen.
        int left = GameUtil.clampValue(GameUtil.viewX - 120, 0, 1790 - 240);
        int top = GameUtil.clampValue(GameUtil.viewY - 200, 0, 1048 - 400);
        g.setColor(0x2e8b2e);
        g.fillRect(0, 0, 240, 400);
        g.setColor(0xffffff);
        g.translate(-left, -top);
        for (int side = -1; side <= 1; side += 2) {
            // The touchlines run at y = plus and minus 86016 between the goal lines at x = plus
            // and minus 135168.
            GameUtil.projectToScreen(-135168, 86016 * side, 0);
            int fromX = GameUtil.projectedX;
            int fromY = GameUtil.projectedY;
            GameUtil.projectToScreen(135168, 86016 * side, 0);
            g.drawLine(fromX, fromY, GameUtil.projectedX, GameUtil.projectedY);
            GameUtil.projectToScreen(135168 * side, -86016, 0);
            fromX = GameUtil.projectedX;
            fromY = GameUtil.projectedY;
            GameUtil.projectToScreen(135168 * side, 86016, 0);
            g.drawLine(fromX, fromY, GameUtil.projectedX, GameUtil.projectedY);
            // Each goal runs 7936 units deep and 23040 wide, with the bar raised 11776. The
            // rectangle starts at the raised top of the near post and is (23040 + 11776) >> 8 =
            // 136 pixels high, down to the far post on the ground.
            GameUtil.projectToScreen(143104 * side, -11520, 11776);
            int backX = GameUtil.projectedX;
            GameUtil.projectToScreen(135168 * side, -11520, 11776);
            g.drawRect(Math.min(backX, GameUtil.projectedX), GameUtil.projectedY, Math.abs(backX - GameUtil.projectedX), (11520 * 2 + 11776) >> 8);
        }
        GameUtil.projectToScreen(0, -86016, 0);
        // The halfway line runs from one touchline down 86016 * 2 >> 8 = 672 pixels.
        g.drawLine(GameUtil.projectedX, GameUtil.projectedY, GameUtil.projectedX, GameUtil.projectedY + (86016 * 2 >> 8));
        g.translate(left, top);
        PhysicsBody.ball.updateScreenPosition(left, top);
        PhysicsBody[] drawn = new PhysicsBody[PhysicsBody.objectCount];
        int count = 0;
        for (int index = 0; index < PhysicsBody.objectCount; index++) {
            PhysicsBody body = PhysicsBody.objects[index];
            if (body.objectType <= 2) {
                body.updateScreenPosition(left, top);
                int at = count++;
                // Insertion sort by screenY. Equal keys keep their order, and bodies lower on the
                // screen are drawn later, in front.
                while (at > 0 && drawn[at - 1].screenY > body.screenY) {
                    drawn[at] = drawn[at - 1];
                    at--;
                }
                drawn[at] = body;
            }
        }
        for (int index = 0; index < count; index++) {
            if (drawn[index].visible) {
                drawn[index].render(g, left, top);
            }
        }
        PhysicsBody.edgeMarker.drawEdgeIndicator(g, left, top, Unit.selectedUnit);
        // Periods 1 and 2 cover 45 minutes from 0 and 45, and periods 3 and 4 cover 15 from 90 and
        // 105. Halfway through period 2 of 3600 ticks reads 45 + 1800 * 45 / 3600 = 67.
        int minute = GameUtil.period <= 2 ? 45 * GameUtil.period - 45 + GameUtil.clockTicks * 45 / GameUtil.periodTicks : 15 * GameUtil.period + 45 + GameUtil.clockTicks * 15 / GameUtil.periodTicks;
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 16);
        g.setColor(0xffffff);
        g.drawString(GameUtil.levelNames[0] + " " + Battlefield.boards[0].goals + ":" + Battlefield.boards[1].goals + " " + GameUtil.levelNames[1] + "  " + (GameUtil.period == 100 ? "pen." : minute + "'"), 120, 1, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        this.keyChanged(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        this.keyChanged(keyCode, false);
    }

    /**
     * Maps a key to its bits; -6 and -7 are the left and right soft keys.
     */
    private void keyChanged(int keyCode, boolean down) {
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // The digit keys and the game actions both feed the same arrow bits, so either layout
        // moves.
        int arrow = keyCode == Canvas.KEY_NUM2 || action == Canvas.UP ? 1 : keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT ? 2 : keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN ? 4 : keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT ? 8 : 0;
        // Keys 1, 3, 7 and 9 give the diagonal direction bits (1 << 7, 1 << 1, 1 << 5, 1 << 3).
        // They are held as other bits, apart from the arrows.
        int bits = keyCode == Canvas.KEY_NUM1 ? 128 : keyCode == Canvas.KEY_NUM3 ? 2 : keyCode == Canvas.KEY_NUM7 ? 32 : keyCode == Canvas.KEY_NUM9 ? 8 : keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE ? 256 : keyCode == Canvas.KEY_STAR || keyCode == -6 ? 512 : keyCode == Canvas.KEY_POUND || keyCode == -7 ? 1024 : keyCode == Canvas.KEY_NUM0 ? 4096 | 8192 : 0;
        GameUtil.setKeys(arrow, bits, down);
    }

    /**
     * Holds or releases arrows (1 up, 2 right, 4 down, 8 left) and other key bits; a bit that goes
     * down counts as tapped until the end of the tick.
     */
    public static void setKeys(int arrows, int bits, boolean down) {
        if (down) {
            GameUtil.arrowsHeld |= arrows;
            GameUtil.otherKeysHeld |= bits;
        } else {
            GameUtil.arrowsHeld &= ~arrows;
            GameUtil.otherKeysHeld &= ~bits;
        }
        // Indexes a table of 16, so arrow bits must stay within 1 | 2 | 4 | 8. Opposite arrows,
        // all four and none give no direction, and three arrows give the middle one.
        int direction = GameUtil.arrowDirections[GameUtil.arrowsHeld];
        int held = GameUtil.otherKeysHeld | (direction < 0 ? 0 : 1 << direction);
        // A bit counts as tapped only when it was up at the last call. Moving from one arrow to a
        // diagonal therefore taps the new direction bit.
        GameUtil.keysTapped |= held & ~GameUtil.keysHeld;
        GameUtil.keysHeld = held;
    }

    public static int randomBetween(int low, int high) {
        if (low > high) {
            int swap = low;
            low = high;
            high = swap;
        }
        // >>> 1 keeps the draw non-negative before the remainder. Both ends are included, so
        // randomBetween(0, 100) gives one of 101 values. Bounds given in either order are
        // accepted.
        return low + (random.nextInt() >>> 1) % (high - low + 1);
    }

    /**
     * The exact length of (dx, dy), rounded down.
     */
    public static int distanceBetween(int dx, int dy) {
        // Squares in long do not overflow for any int pair. The two loops correct the double root
        // by the last unit it can be off: (3, 4) gives 5, and (1, 1) gives 1.
        long square = (long) dx * dx + (long) dy * dy;
        long root = (long) Math.sqrt(square);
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
        long along = (px - ax) * abx + (py - ay) * aby;
        long nearX = ax;
        long nearY = ay;
        // A zero-length segment, or a point before its start, measures to (ax, ay); a point past
        // the end measures to (bx, by).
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
        // Only the position along the segment is tested, not the distance from it. A zero-length
        // segment holds only its own point.
        long along = (px - ax) * abx + (py - ay) * aby;
        return along >= 0 && along <= abx * abx + aby * aby;
    }

    /**
     * Projects a world point (8 fraction bits) with its altitude to pitch pixels in projectedX,
     * projectedY.
     */
    public static void projectToScreen(int x, int y, int altitude) {
        // The x >> 8 step drops the fraction before scaling x by 750 / 528, while y is kept 1:1
        // and altitude lifts the point up the screen. The goal line at x = 135168 lands at 895 +
        // 750 = 1645, and the touchline y = 86016 at 524 + 336 = 860.
        GameUtil.projectedX = 895 + (x >> 8) * 750 / 528;
        GameUtil.projectedY = 524 + (y >> 8) - (altitude >> 8);
    }

    /**
     * The value for the difficulty being played: easy, normal or hard.
     */
    public static int byDifficulty(int easy, int normal, int hard) {
        // Any difficulty other than 0 or 1 plays as hard.
        return GameUtil.difficulty == 0 ? easy : GameUtil.difficulty == 1 ? normal : hard;
    }

    public static boolean byDifficulty(boolean easy, boolean normal, boolean hard) {
        return GameUtil.difficulty == 0 ? easy : GameUtil.difficulty == 1 ? normal : hard;
    }

    /**
     * Whole degrees 0..359 of (dx, dy): 0 along +x, 90 along +y.
     */
    public static int angleTo(int dx, int dy) {
        return GameUtil.angleOf(dx, dy, GameUtil.distanceBetween(dx, dy));
    }

    /**
     * length must be the length of (dx, dy). Since +y is down the screen, 90 points down. (0, 5)
     * gives 90, (-1, 0) gives 180 and (0, -1) gives 270.
     */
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
        // Rounds to the nearer whole degree instead of the one below.
        if (low < 90 && Math.cos(Math.toRadians(low)) * length - ax > ax - Math.cos(Math.toRadians(low + 1)) * length) {
            low++;
        }
        int angle = dx >= 0 ? (dy >= 0 ? low : 360 - low) : (dy >= 0 ? 180 - low : 180 + low);
        // A point on +x with dy below 0 comes out as 360, which this turns into 0.
        return angle % 360;
    }

    /**
     * The starting speed of a kick that comes to rest after the given distance.
     */
    public static int scaleDistance(int distance) {
        // Speed grows with the root of the distance: 1024 gives 512 and 4096 gives 1024.
        return (int) Math.sqrt((double) distance * 256);
    }

    /**
     * Expands an ARGB4444 palette colour to ARGB8888.
     */
    public static int toArgb(int color) {
        int argb = 0;
        for (int shift = 0; shift < 16; shift += 4) {
            int nibble = color >> shift & 15;
            // Each nibble n becomes the byte nn. 0xF80C gives 0xFF8800CC.
            argb |= (nibble << 4 | nibble) << (shift << 1);
        }
        return argb;
    }

    public static void recordEvent(int side, int kind) {
        // side must be 0 or 1, and kind 0..7.
        GameUtil.events[side][kind]++;
    }

    /**
     * Records a goal for the credited side, scored by the last unit to play the ball.
     */
    public static void recordGoal(int side) {
        // Runs after the goal count has gone up, so the first goal fills row 0. After 64 goals the
        // rows are written over from 0 again.
        int[] record = GameUtil.scoreRecords[(Battlefield.boards[0].goals + Battlefield.boards[1].goals - 1) & 63];
        // Without a last toucher, the goal goes to unit 10 of the credited side.
        Unit scorer = Unit.previousLeader != null ? Unit.previousLeader : Battlefield.boards[side].units[10];
        record[0] = side;
        record[1] = scorer.playerIndex;
        record[2] = scorer.board.side;
    }

    public static boolean isHeld(int mask) {
        return (GameUtil.keysHeld & mask) != 0;
    }

    public static boolean wasTapped(int mask) {
        return (GameUtil.keysTapped & mask) != 0;
    }

    /**
     * Ends the period after the whistle scene: the match ends after the last one; a draw after
     * periods 2 and 4 goes to extra time and then to the penalty shoot-out.
     */
    public static void endRound() {
        if (GameUtil.isLastRound()) {
            GameUtil.finished = true;
            GameUtil.running = false;
            if (GameUtil.midlet != null) {
                GameUtil.midlet.notifyDestroyed();
            }
            return;
        }
        // After period 4 comes the shoot-out (100), never period 5. Each new period starts its
        // clock at 0.
        GameUtil.period = GameUtil.period == 4 ? 100 : GameUtil.period + 1;
        GameUtil.clockTicks = 0;
        // Periods 2 and 4 are played with the ends swapped.
        Battlefield.currentSide = GameUtil.period == 2 || GameUtil.period == 4 ? 1 : 0;
        Battlefield.playerBoard.facingRight = Battlefield.currentSide == 0;
        Battlefield.enemyBoard.facingRight = Battlefield.currentSide == 1;
        if (GameUtil.period == 100) {
            Battlefield.roundIndex = 0;
            Battlefield.nextCheck = Long.MAX_VALUE;
            // The shoot-out starts at the spot 105472 units along +x.
            Battlefield.enterPhase(8, Battlefield.currentSide, 105472, -1024);
        } else {
            Battlefield.enterPhase(101, Battlefield.currentSide, 0, 0);
        }
    }

    /**
     * True when the match ends with this period: the shoot-out, or period 2 or 4 with a winner.
     */
    public static boolean isLastRound() {
        // && binds before ||. Odd periods never end the match, and a draw after period 2 or 4
        // plays on.
        return GameUtil.period == 100 || GameUtil.period % 2 == 0 && Battlefield.playerBoard.goals != Battlefield.enemyBoard.goals;
    }

    /**
     * After a goal the keys held so far are let go.
     */
    public static void releaseKeys() {
        // keysTapped is left as it is, so a tap already made this tick still counts.
        GameUtil.arrowsHeld = 0;
        GameUtil.otherKeysHeld = 0;
        GameUtil.keysHeld = 0;
    }

    /**
     * Moves the camera to a pitch pixel: at once, or panning speed pixels a tick; panDone
     * is set when it gets there.
     */
    public static void panCamera(boolean snap, int x, int y, int speed, int direction) {
        GameUtil.followed = null;
        GameUtil.following = false;
        GameUtil.panX = x;
        GameUtil.panY = y;
        // 4096 pixels is more than the pitch width, so a snap, or a speed of zero or below,
        // arrives in one tick.
        GameUtil.panSpeed = snap || speed <= 0 ? 4096 : speed;
        GameUtil.panning = true;
        GameUtil.panDone = false;
    }

    /**
     * The camera follows the unit.
     */
    public static void followUnit(boolean snap, Unit unit, boolean flag) {
        GameUtil.followed = unit;
        GameUtil.panning = false;
        if (snap) {
            // Without a snap the camera eases toward the unit from where it is.
            GameUtil.projectToScreen(unit.posX, unit.posY, 0);
            GameUtil.viewX = GameUtil.projectedX;
            GameUtil.viewY = GameUtil.projectedY;
        }
    }

    /**
     * The camera goes back to following the ball.
     */
    public static void followBall(boolean snap) {
        GameUtil.followed = null;
        GameUtil.panning = false;
        GameUtil.following = true;
        if (snap) {
            GameUtil.projectToScreen(PhysicsBody.ball.posX, PhysicsBody.ball.posY, 0);
            GameUtil.viewX = GameUtil.projectedX;
            GameUtil.viewY = GameUtil.projectedY;
        }
    }

    public static void setFollowBall(boolean on) {
        GameUtil.following = on;
    }

    /**
     * True when the period's time has run out.
     */
    public static boolean timerDone() {
        return GameUtil.clockTicks >= GameUtil.periodTicks;
    }

    /**
     * The referee's whistle for a restart: id 1 a corner, 2 a free kick.
     */
    public static void playSound(int side, int id) {
        // Manager.playTone takes a MIDI note, milliseconds and volume 0..100. A corner plays note
        // 82 and a free kick note 80.
        GameUtil.tone(84 - id * 2, 250);
    }

    public static void startMusic() {
        GameUtil.tone(72, 400);
    }

    public static void playEvent(int a, int b) {
        GameUtil.tone(76 + b, 300);
    }

    private static void tone(int note, int duration) {
        try {
            Manager.playTone(note, duration, 80);
        } catch (MediaException e) {
        } catch (RuntimeException e) {
        }
    }
}
