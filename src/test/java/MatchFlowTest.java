import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The tests share the static game state and each goes on from where the last one left it, so they
 * must run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchFlowTest {

    @BeforeClass
    public static void load() throws Exception {
        StartTest.load();
        StartTest.kickOff();
    }

    /**
     * Puts the ball in the goal that the keys' side attacks, last played by the given unit, and
     * plays until the goal scene starts.
     */
    static void score(Unit lastPlayed) {
        // Takes any stoppage with FIRE and 4096 until open play.
        for (int index = 0; index < 400 && Battlefield.phase != 0; index++) {
            StartTest.tap(256 | 4096);
        }
        if (Unit.leader != null) {
            // Let go so that no holder carries the ball back out of the net.
            Unit.leader.releaseControl();
        }
        Unit.previousLeader = lastPlayed;
        // 138000 lies past the goal line at 135168, and y = 0 lies between the posts at plus and
        // minus 11520.
        PhysicsBody.resetPosition(Battlefield.playerBoard.facingRight ? 138000 : -138000, 0);
        for (int index = 0; index < 10 && Battlefield.phase == 0; index++) {
            GameUtil.tick();
        }
        assertEquals(1, Battlefield.phase);
    }

    /**
     * Plays on, taking every set piece and shooting every penalty, until the period ends.
     */
    static void playPeriod() {
        int stage = GameUtil.period;
        for (int index = 0; index < 20000 && GameUtil.period == stage && !GameUtil.finished; index++) {
            // Out of every 20 ticks, tick 0 taps FIRE and 4096 to take set pieces and ticks 1..7
            // hold 1024. Everything is released after each tick.
            GameUtil.setKeys(0, index % 20 == 0 ? 256 | 4096 : index % 20 < 8 ? 1024 : 0, true);
            GameUtil.tick();
            GameUtil.setKeys(15, 256 | 4096 | 1024, false);
        }
    }

    @Test
    public void test1HalfTimeSwapsTheEndsAndTheOtherSideKicksOff() {
        // Twenty ticks a period reach the whistle quickly. The long period set at the end keeps
        // the tests after this one in play.
        GameUtil.periodTicks = 20;
        for (int index = 0; index < 2000 && Battlefield.phase != 9; index++) {
            StartTest.tap(index % 20 == 0 ? 4096 : 0);
        }
        assertEquals(9, Battlefield.phase);
        assertEquals(1, GameUtil.period);
        // Once the whistle scene is showing, one FIRE tap starts period 2.
        StartTest.tap(256);
        assertEquals(2, GameUtil.period);
        assertFalse(Battlefield.playerBoard.facingRight);
        assertTrue(Battlefield.enemyBoard.facingRight);
        assertEquals(1, Battlefield.currentSide);
        GameUtil.tick();
        assertEquals(2, Battlefield.phase);
        assertEquals(1, Battlefield.attackSide);
        GameUtil.periodTicks = 100000;
    }

    @Test
    public void test2GoalIsCreditedAndRecorded() {
        Unit scorer = Battlefield.playerBoard.units[9];
        score(scorer);
        assertEquals(1, Battlefield.playerBoard.goals);
        assertEquals(0, Battlefield.enemyBoard.goals);
        assertEquals(1, Battlefield.attackSide);
        // The first goal fills record row 0.
        assertEquals(0, GameUtil.scoreRecords[0][0]);
        assertEquals(9, GameUtil.scoreRecords[0][1]);
        assertEquals(0, GameUtil.scoreRecords[0][2]);
        // An own goal: the last touch was the computer's, the goal counts for the keys' side.
        score(Battlefield.enemyBoard.units[4]);
        assertEquals(2, Battlefield.playerBoard.goals);
        assertEquals(0, GameUtil.scoreRecords[1][0]);
        assertEquals(4, GameUtil.scoreRecords[1][1]);
        assertEquals(1, GameUtil.scoreRecords[1][2]);
    }

    /** After a goal, the scoring side's players standing in the net walk back out of it. */
    @Test
    public void test2bPlayersInTheNetWalkOutAfterAGoal() {
        // Three goals, since the walk-out's variant is drawn at random.
        for (int goal = 0; goal < 3; goal++) {
            PlayTest.resume();
            Unit inNet = Battlefield.playerBoard.units[10];
            // Inside the goal behind the line, off the centre line.
            PlayTest.place(inNet, Battlefield.playerBoard.facingRight ? 137000 : -137000, -10000, 2);
            score(Battlefield.playerBoard.units[9]);
            StartTest.ticks(40);
            // Out of the net: back over the goal line or past a post, since the gathering point
            // may lie on the goal line by the corner flag.
            assertTrue(Math.abs(inNet.posX) <= 135168 || Math.abs(inNet.posY) >= 11520);
        }
    }

    @Test
    public void test3MatchEndsAfterTheLastPeriodWithAWinner() {
        // The keys' side is ahead from the goals above, so ending period 2 ends the match.
        GameUtil.periodTicks = 1;
        playPeriod();
        assertTrue(GameUtil.finished);
        assertEquals(2, GameUtil.period);
    }
}
