import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play in the open and at stoppages, driven through the game's loop with keys as the canvas feeds
 * them. Each test places the units it needs after the kick-off and retries a bounded number of
 * times, since the game's random generator is not seeded.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void load() throws Exception {
        StartTest.load();
        // A period this long never reaches its whistle during these tests.
        GameUtil.periodTicks = 1000000;
        StartTest.kickOff();
    }

    /** Every test starts in open play with the default difficulty and booking chance. */
    @Before
    public void openPlay() {
        GameUtil.difficulty = 1;
        GameUtil.bookingChance = 30;
        // Lets go of every arrow and key bit a test before may have left down.
        GameUtil.setKeys(15, 0xffff, false);
        resume();
    }

    /** Goes on through any stoppage (the computer takes its own) until open play. */
    static void resume() {
        for (int index = 0; index < 1000 && Battlefield.phase != 0; index++) {
            if (index % 10 == 0) {
                // FIRE every 10 ticks takes the keys' side's own stoppages.
                StartTest.tap(256);
            }
            GameUtil.tick();
        }
        assertEquals(0, Battlefield.phase);
    }

    static Unit us(int index) {
        return Battlefield.playerBoard.units[index];
    }

    static Unit them(int index) {
        return Battlefield.enemyBoard.units[index];
    }

    static int events(int side, int kind) {
        return GameUtil.events[side][kind];
    }

    /** Moves a side's field players to a column at x, spread along the touchlines. */
    static void park(Battlefield board, int x) {
        for (int index = 1; index < 11; index++) {
            board.units[index].posX = x;
            // plus or minus 80000 stays just inside the touchlines at plus or minus 86016, out of
            // the play in the middle.
            board.units[index].posY = index % 2 == 0 ? 80000 : -80000;
        }
    }

    static void place(Unit unit, int x, int y, int facing) {
        unit.posX = x;
        unit.posY = y;
        unit.facing = facing;
        unit.wantedFacing = facing;
        unit.velX = 0;
        unit.velY = 0;
        unit.resetOrders(true);
    }

    /**
     * Gives the ball at the feet of a unit in open play; a unit of the keys' side is selected. The
     * holder lets go first, so a keeper who had it in his hands no longer hides it.
     */
    static void give(Unit unit, int x, int y, int facing) {
        resume();
        if (Unit.leader != null) {
            Unit.leader.releaseControl();
        }
        // Clears the holder's own side to its own end, so no team-mate but the ones placed takes
        // part.
        park(unit.board, unit.board.facingRight ? -120000 : 120000);
        place(unit, x, y, facing);
        Unit.stepInDirection(1792, facing);
        // The ball is put down at Unit.deltaX, Unit.deltaY from the unit, as set by the 1792-unit
        // step along its facing.
        PhysicsBody.resetPosition(x + Unit.deltaX, y + Unit.deltaY);
        unit.takeControl();
    }

    /** Ticks until the condition holds, at most the given count; true if it held. */
    static boolean until(int count, java.util.function.BooleanSupplier check) {
        for (int index = 0; index < count && !check.getAsBoolean(); index++) {
            GameUtil.tick();
        }
        return check.getAsBoolean();
    }

    /** The selected unit runs for the ball with the arrows held toward it, until someone has it. */
    static boolean chase(int count) {
        for (int index = 0; index < count && Unit.leader == null && Battlefield.phase == 0; index++) {
            Unit unit = Unit.selectedUnit;
            int dx = PhysicsBody.ball.posX - unit.posX;
            int dy = PhysicsBody.ball.posY - unit.posY;
            GameUtil.setKeys(15, 0, false);
            // The 1024-unit dead zone stops the arrows flipping from side to side once the unit is
            // level with the ball.
            GameUtil.setKeys((dx > 1024 ? 2 : dx < -1024 ? 8 : 0) | (dy > 1024 ? 4 : dy < -1024 ? 1 : 0), 0, true);
            GameUtil.tick();
        }
        GameUtil.setKeys(15, 0, false);
        return Unit.leader != null;
    }

    @Test
    public void aPassReachesTheTeamMateInTheFacingDirection() {
        boolean received = false;
        for (int attempt = 0; attempt < 5 && !received; attempt++) {
            park(Battlefield.enemyBoard, 120000);
            give(us(6), 0, 0, 2);
            // Facing 2 points toward +x, where the team-mate stands 30720 units away.
            place(us(7), 30720, 0, 6);
            int passes = events(0, GameUtil.EVENT_PASS);
            int completed = events(0, GameUtil.EVENT_PASS_COMPLETED);
            StartTest.tap(256);
            // The pass has left the feet once the ball moves toward +x with no holder.
            assertTrue(until(10, () -> PhysicsBody.ball.velX > 0 && Unit.leader == null));
            assertEquals(30720, PhysicsBody.ball.targetX);
            assertEquals(passes + 1, events(0, GameUtil.EVENT_PASS));
            received = until(60, () -> Unit.leader == us(7));
            // A completion is counted only for a pass that was received.
            assertTrue(!received || events(0, GameUtil.EVENT_PASS_COMPLETED) == completed + 1);
        }
        assertTrue(received);
    }

    @Test
    public void bLongPassLobsToTheAimedTeamMate() {
        boolean received = false;
        for (int attempt = 0; attempt < 5 && !received; attempt++) {
            park(Battlefield.enemyBoard, 120000);
            give(us(6), -100000, 0, 2);
            place(us(7), -40000, 0, 6);
            GameUtil.setKeys(0, 512, true);
            // 512 plays the long pass: state 1 with the ball in the air.
            boolean lobbed = until(10, () -> PhysicsBody.state == 1 && PhysicsBody.ball.altitude > 0);
            GameUtil.setKeys(0, 512, false);
            assertTrue(lobbed);
            assertTrue(Math.abs(PhysicsBody.ball.targetX - us(7).posX) < 4096);
            assertTrue(Math.abs(PhysicsBody.ball.targetY - us(7).posY) < 4096);
            int top = 0;
            for (int index = 0; index < 80 && PhysicsBody.ball.altitude > 0; index++) {
                top = Math.max(top, PhysicsBody.ball.altitude);
                GameUtil.tick();
            }
            // Higher than the 11776 drawn as the goal's height.
            assertTrue("height " + top, top > 11776);
            chase(40);
            received = Unit.leader == us(7);
        }
        assertTrue(received);
    }

    /** Shoots from in front of the computer's goal with 1024 held for some ticks. */
    static void shoot() {
        park(Battlefield.enemyBoard, -120000);
        place(them(0), 130000, 0, 6);
        give(us(9), 96000, 0, 2);
        int shots = events(0, 0);
        GameUtil.setKeys(0, 1024, true);
        // Still charging while held: the ball stays at the feet.
        assertFalse(until(6, () -> Unit.leader != us(9)));
        GameUtil.setKeys(0, 1024, false);
        assertTrue(until(10, () -> PhysicsBody.state == 2));
        // Aimed at the goal line, between the posts, give or take the aim.
        assertEquals(135168, PhysicsBody.ball.targetX);
        assertTrue(Math.abs(PhysicsBody.ball.targetY) < 30000);
        assertTrue(events(0, 0) > shots);
    }

    @Test
    public void cShotChargedWhileHeldReachesTheKeeperOrTheNet() {
        Unit keeper = them(0);
        boolean reached = false;
        for (int attempt = 0; attempt < 12 && !reached; attempt++) {
            int goals = Battlefield.playerBoard.goals;
            shoot();
            // Over the bar or wide it goes out for a goal kick; on target the keeper or the net.
            assertTrue(until(80, () -> Unit.leader == keeper || Unit.previousLeader == keeper
                    || Battlefield.phase == 1 || Battlefield.phase == 4));
            // A goal kick means it missed, so the attempt is tried again.
            reached = Battlefield.phase != 4;
            assertTrue(Battlefield.phase != 1 || Battlefield.playerBoard.goals == goals + 1);
        }
        assertTrue(reached);
    }

    /** A tackle wins the ball only some of the time, so each key has up to 30 tries. */
    @Test
    public void dTackleFromTheFrontWinsTheBallAndSlidesCount() {
        for (int key : new int[] {256, 512, 1024}) {
            boolean won = false;
            for (int attempt = 0; attempt < 30 && !won; attempt++) {
                park(Battlefield.enemyBoard, 120000);
                // The computer's holder faces 6, toward -x, with our defender 3000 in front of
                // him.
                give(them(9), -30000, 0, 6);
                park(Battlefield.playerBoard, -120000);
                place(us(3), -33000, 0, 2);
                us(3).select();
                int tackles = events(0, GameUtil.EVENT_TACKLE);
                int wins = events(0, GameUtil.EVENT_TACKLE_WON);
                StartTest.tap(key);
                assertTrue("key " + key, until(5, () -> events(0, GameUtil.EVENT_TACKLE) == tackles + 1));
                // The loose ball is chased afterwards, so a won tackle also ends with the ball at
                // our feet.
                until(20, () -> Unit.leader == null);
                chase(40);
                won = Unit.leader != null && Unit.leader.board == Battlefield.playerBoard;
                assertTrue(!won || events(0, GameUtil.EVENT_TACKLE_WON) == wins + 1);
            }
            assertTrue("key " + key, won);
        }
    }

    /** A slide from behind the holder is always a foul. */
    static void slideFromBehind(int x) {
        give(them(9), x, 0, 6);
        // 3000 toward +x is behind a holder who faces 6.
        place(us(3), x + 3000, 0, 6);
        us(3).select();
        StartTest.tap(512);
        assertTrue(until(5, () -> Battlefield.phase != 0));
    }

    @Test
    public void eFoulsGiveAFreeKickOrInTheBoxAPenaltyAndBookings() {
        java.util.Arrays.fill(GameUtil.booked, (byte) 0);
        // A chance of 0 never books.
        GameUtil.bookingChance = 0;
        int fouls = events(0, GameUtil.EVENT_FOUL);
        slideFromBehind(-30000);
        // Phase 7 is a free kick for side 1.
        assertEquals(7, Battlefield.phase);
        assertEquals(1, Battlefield.attackSide);
        assertEquals(fouls + 1, events(0, GameUtil.EVENT_FOUL));
        assertFalse(GameUtil.bookedNow);
        // The roll runs from 0 to 100, so only a chance above 100 books every time.
        GameUtil.bookingChance = 101;
        slideFromBehind(-60000);
        assertEquals(7, Battlefield.phase);
        assertTrue(GameUtil.bookedNow);
        int booked = 0;
        for (byte flag : GameUtil.booked) {
            booked += flag;
        }
        assertEquals(1, booked);
        // In the own box: a penalty at the spot before the keys' side's goal.
        slideFromBehind(-110000);
        assertEquals(8, Battlefield.phase);
        assertEquals(1, Battlefield.attackSide);
        goOn();
        assertEquals(-105472, PhysicsBody.ball.posX);
        assertEquals(-1024, PhysicsBody.ball.posY);
    }

    @Test
    public void fPassToAnOffsideTeamMateGivesTheOtherSideAFreeKick() {
        boolean offside = false;
        for (int attempt = 0; attempt < 5 && !offside; attempt++) {
            // With the computer's players at 30000, a receiver at 80000 stands beyond all of them.
            park(Battlefield.enemyBoard, 30000);
            give(us(6), 20000, 0, 2);
            place(us(9), 80000, 0, 6);
            GameUtil.tick();
            StartTest.tap(256);
            until(10, () -> Unit.leader == null);
            chase(60);
            // Phase 6 is the restart for offside.
            offside = Battlefield.phase == 6;
        }
        assertTrue(offside);
        assertEquals(1, Battlefield.attackSide);
    }

    /** Sets the ball rolling from a point after the given unit touched it last. */
    static void roll(Unit last, int x, int y, int velX, int velY) {
        resume();
        park(Battlefield.playerBoard, -20000);
        park(Battlefield.enemyBoard, 20000);
        // Taking control and letting go at once leaves this unit as the last to touch the ball.
        last.takeControl();
        last.releaseControl();
        PhysicsBody.resetPosition(x, y);
        PhysicsBody.ball.velX = velX;
        PhysicsBody.ball.velY = velY;
        until(20, () -> Battlefield.phase != 0 || Unit.leader != null);
    }

    /** Goes on from a stoppage to the point where the ball is placed for it. */
    static void goOn() {
        // Restarts up to roundPhase 4 wait for 4096 taps; at 4 the ball lies on its spot.
        for (int index = 0; index < 100 && Battlefield.roundPhase < 4; index++) {
            StartTest.tap(4096);
        }
        assertTrue(Battlefield.roundPhase >= 4);
    }

    @Test
    public void gBallOutOfPlayRestartsForTheSideThatDidNotTouchItLast() {
        // Last touch (side, unit), where it rolls from and how, then the restart: phase, side, spot.
        int[][] cases = {
            {0, 6, 10000, 84000, 0, 1500, 3, 1, 10000, 87552}, // touchline: throw-in
            {1, 6, -10000, -84000, 0, -1500, 3, 0, -10000, -87040},
            {0, 3, -133000, 40000, -1500, 0, 5, 1, -133888, 84736}, // own goal line: corner
            {1, 3, 133000, -40000, 1500, 0, 5, 0, 133888, -84736},
            {0, 9, 133000, 40000, 1500, 0, 4, 1, 117504, 10240}, // goal line attacked: goal kick
            {1, 9, -133000, -40000, -1500, 0, 4, 0, -117504, -10240}};
        for (int[] out : cases) {
            roll(Battlefield.boards[out[0]].units[out[1]], out[2], out[3], out[4], out[5]);
            assertEquals(out[6], Battlefield.phase);
            assertEquals(out[7], Battlefield.attackSide);
            goOn();
            assertEquals(out[8], PhysicsBody.ball.posX);
            assertEquals(out[9], PhysicsBody.ball.posY);
        }
    }

    @Test
    public void hSetPiecesAimedWithTheKeysAndTakenByTheComputer() {
        // The keys' side's throw-in: the arrows turn the aim, FIRE throws it to a team-mate.
        roll(them(6), 0, 84000, 0, 1500);
        assertEquals(3, Battlefield.phase);
        goOn();
        // roundPhase 5 is where the keys aim the throw.
        assertTrue(until(20, () -> Battlefield.roundPhase == 5));
        int aim = Battlefield.facingDeg;
        // The left arrow is held for five ticks.
        GameUtil.setKeys(8, 0, true);
        until(5, () -> false);
        GameUtil.setKeys(8, 0, false);
        assertNotEquals(aim, Battlefield.facingDeg);
        assertEquals(3, Battlefield.phase);
        Unit taker = Battlefield.focusUnit;
        StartTest.tap(256);
        assertTrue(until(60, () -> Battlefield.phase == 0));
        assertEquals(taker, Unit.previousLeader);
        assertTrue(PhysicsBody.ball.posY < 86016);
        // The computer's corner: it takes it itself once play goes on.
        roll(us(3), -133000, 40000, -1500, 0);
        assertEquals(5, Battlefield.phase);
        goOn();
        Unit kicker = Battlefield.focusUnit;
        assertEquals(Battlefield.enemyBoard, kicker.board);
        assertTrue(until(100, () -> Battlefield.phase == 0));
        assertEquals(kicker, Unit.previousLeader);
    }

    @Test
    public void iKeepersCatchHoldAndKickOut() {
        // The keys' side's keeper gathers a loose ball in his box; a tap kicks it long.
        resume();
        place(us(0), -128000, 0, 2);
        roll(them(9), -120000, 0, -600, 0);
        assertTrue(until(40, () -> Unit.leader == us(0)));
        // Caught, then held up (the ball hidden in his hands) until the keys play it.
        assertTrue(until(30, () -> PhysicsBody.hidden && PhysicsBody.ball.altitude == 10240));
        assertEquals(us(0), Unit.leader);
        assertEquals(8, us(0).phase);
        StartTest.tap(256);
        assertTrue(until(20, () -> Unit.leader == null && PhysicsBody.state == 1));
        assertTrue(PhysicsBody.ball.velX > 0);
        // The computer's keeper dives at a shot; he gathers a loose ball, holds it and kicks it out.
        Unit keeper = them(0);
        boolean dived = false;
        for (int attempt = 0; attempt < 10 && !dived; attempt++) {
            shoot();
            dived = until(20, () -> keeper.phase == 7);
        }
        assertTrue(dived);
        resume();
        place(keeper, 128000, 0, 6);
        roll(us(9), 120000, 0, 600, 0);
        assertTrue(until(40, () -> Unit.leader == keeper));
        assertTrue(until(30, () -> PhysicsBody.hidden && PhysicsBody.ball.altitude == 10240));
        assertEquals(8, keeper.phase);
        assertTrue(until(200, () -> Unit.leader != keeper));
        assertTrue(PhysicsBody.ball.velX < 0);
    }

    @Test
    public void jComputerTeamMarksPressesTacklesPassesAndShootsAtEveryDifficulty() {
        for (int level = 0; level < 3; level++) {
            // The counts start while someone holds the ball: a pass still in flight was counted
            // before, and its completion would be counted after.
            for (int index = 0; index < 400 && Unit.leader == null; index++) {
                // The open play this loop waits for may still be a stoppage taken by the computer.
                resume();
                GameUtil.tick();
            }
            // A fresh table, so counts reads the computer side's row from now on.
            GameUtil.events = new int[2][8];
            int[] counts = GameUtil.events[1];
            boolean marked = false;
            boolean pressed = false;
            Unit holder = Unit.leader;
            int held = 0;
            for (int index = 0; index < 6000 && !(marked && pressed && counts[0] > 0
                    && counts[GameUtil.EVENT_PASS_COMPLETED] > 0 && counts[GameUtil.EVENT_TACKLE] > 0); index++) {
                resume();
                GameUtil.difficulty = level;
                // With no keys pressed, the selected player and an opponent can lock each other
                // by the ball; after 400 ticks with one holder, or none, play starts again.
                held = Unit.leader == holder ? held + 1 : 0;
                holder = Unit.leader;
                if (held > 400) {
                    give(us(6), 0, 0, 2);
                    held = 0;
                }
                for (int unit = 1; unit < 11; unit++) {
                    // Order 0 counts as marking, and a unit within 4096 of our holder as pressing.
                    marked |= them(unit).order == 0;
                    pressed |= Unit.leader != null && Unit.leader.board == Battlefield.playerBoard
                            && them(unit).distance < 4096;
                }
                GameUtil.tick();
            }
            String seen = "difficulty " + level + " " + java.util.Arrays.toString(counts);
            assertTrue(seen, marked && pressed);
            assertTrue(seen, counts[GameUtil.EVENT_PASS] >= counts[GameUtil.EVENT_PASS_COMPLETED]);
            assertTrue(seen, counts[GameUtil.EVENT_PASS_COMPLETED] > 0 && counts[GameUtil.EVENT_TACKLE] > 0);
            // Kind 0 counts the computer's shots.
            assertTrue(seen, counts[0] > 0);
        }
    }

    /** A team-mate runs into the space beside an opponent on the ball holder's heels. */
    @Test
    public void kTeamMateRunsBesideAnOpponentCloseBehindTheHolder() {
        // The side replans only when the ball changes sides, its holder has moved 96 units or
        // turned on the run, or after 30 still ticks, so what the tests before left could hold it
        // off for all six ticks: a tick with the ball on the other side first makes the first of
        // them a replan.
        give(them(5), 0, 0, 6);
        GameUtil.tick();
        park(Battlefield.enemyBoard, 120000);
        give(us(6), 0, 0, 2);
        place(them(5), -10000, 0, 2);
        place(us(7), 2000, 10000, 2);
        // Role 3 is the run into the space beside the opponent.
        assertTrue(until(6, () -> us(7).plannedRole == 3));
    }

    /** A standing player that a short pass reaches at once plays it on along his facing. */
    @Test
    public void lStandingReceiverOfAShortPassTakesAFirstTouch() {
        park(Battlefield.enemyBoard, 120000);
        give(us(6), 0, 0, 2);
        // If the ball changed sides, this tick's replan sends the receiver off before he is placed.
        GameUtil.tick();
        // 4000 ahead of the passer, facing back at him along 6.
        place(us(7), 4000, 0, 6);
        StartTest.tap(256);
        assertTrue(until(10, () -> Unit.previousLeader == us(7)));
        // Deflected, it would go off sideways.
        assertTrue(PhysicsBody.ball.velX < 0);
        assertEquals(0, PhysicsBody.ball.velY);
    }
}
