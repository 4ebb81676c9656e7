/*
 * Plays a drawn match through to its end after the shared start-up and kick-off. Each period is
 * cut to one tick, and playPeriod is called once per period. The test checks that the period
 * counter runs 2, 3 and 4, then jumps to 100 with phase 8, and that one more period finishes the
 * match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShootOutTest {

    @BeforeClass
    public static void load() throws Exception {
        StartTest.load();
        StartTest.kickOff();
    }

    @Test
    public void drawGoesToExtraTimeThenAShootOutThatEndsTheMatch() {
        // With a single tick per period, each playPeriod call reaches the next period quickly, so
        // the test covers the whole match without long loops.
        GameUtil.periodTicks = 1;
        MatchFlowTest.playPeriod();
        assertEquals(2, GameUtil.period);
        MatchFlowTest.playPeriod();
        assertEquals(3, GameUtil.period);
        assertTrue(Battlefield.playerBoard.facingRight);
        MatchFlowTest.playPeriod();
        assertEquals(4, GameUtil.period);
        MatchFlowTest.playPeriod();
        assertEquals(100, GameUtil.period);
        assertEquals(8, Battlefield.phase);
        assertFalse(GameUtil.finished);
        MatchFlowTest.playPeriod();
        assertTrue(GameUtil.finished);
        // A finished shoot-out must not leave the two boards with equal goals.
        assertTrue(Battlefield.playerBoard.goals != Battlefield.enemyBoard.goals);
    }
}
