/*
 * Starts the game headless and drives it only through key bits and single ticks. It checks that
 * loading fills the sprite sheets, physics bodies and level names, and that the game waits on the
 * line-up in phase 102. It then checks that FIRE leads through phase 2 to play in phase 0. The
 * kickOff and tap helpers are static so that other test classes can reach the same point.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void load() throws Exception {
        // The headless emulator runs before GameUtil.load because the game loads its resources
        // through it.
        org.microemu.app.Headless.main(new String[0]);
        GameUtil.load(null);
    }

    static void ticks(int count) {
        for (int index = 0; index < count; index++) {
            GameUtil.tick();
        }
    }

    /**
     * Holds the bits for exactly one tick and then releases them, so each call is one press and
     * one release.
     */
    static void tap(int bits) {
        GameUtil.setKeys(0, bits, true);
        GameUtil.tick();
        GameUtil.setKeys(0, bits, false);
    }

    /**
     * The start loads every resource and opens on the line-up; FIRE starts the kick-off and it is
     * taken.
     */
    @Test
    public void kickOffFollowsTheLineUp() {
        for (int index = 0; index < 5; index++) {
            assertNotNull(SpriteSheet.instances[index].sequences);
        }
        assertEquals(27, PhysicsBody.objectCount);
        assertNotNull(PhysicsBody.ball);
        assertNotNull(PhysicsBody.ballShadow);
        assertNotNull(PhysicsBody.goalNet);
        assertEquals("4-4-1-1", GameUtil.levelNames[0]);
        assertEquals(102, Battlefield.phase);
        ticks(20);
        assertEquals(102, Battlefield.phase);
        // The line-up stands in a row below the halfway point.
        assertEquals(45824, Battlefield.enemyBoard.units[5].posY);
        kickOff();
        assertEquals(0, Battlefield.phase);
    }

    /**
     * FIRE starts the kick-off from the line-up; FIRE (or the timeout) takes it.
     */
    static void kickOff() {
        // The first FIRE only leaves the line-up; if the game is already past it, this step is
        // skipped.
        if (Battlefield.phase == 102) {
            tap(256);
            assertEquals(2, Battlefield.phase);
        }
        // FIRE is tapped on ticks 0, 20, 40 and so on, which is at most 20 taps in 400 ticks. The
        // loop stops as soon as phase 2 ends.
        for (int index = 0; index < 400 && Battlefield.phase == 2; index++) {
            if (index % 20 == 0) {
                tap(256);
            }
            GameUtil.tick();
        }
    }

    @Test
    public void selectedPlayerFollowsAHeldArrow() {
        kickOff();
        GameUtil.setKeys(4, 0, true);
        int steps = 0;
        for (int index = 0; index < 300 && steps < 10; index++) {
            // Any restart that leaves phase 0 is passed with the same FIRE taps used for the
            // kick-off.
            if (Battlefield.phase != 0 && index % 20 == 0) {
                tap(256);
            }
            // The unit and its position are read before the tick, so the move is measured on the
            // same unit even if the selection changes during the tick.
            Unit unit = Unit.selectedUnit;
            int x = unit == null ? 0 : unit.posX;
            int y = unit == null ? 0 : unit.posY;
            GameUtil.tick();
            // A step counts only if it moves more than 1024 in posY and less than 256 in posX; ten
            // of these are needed within 300 ticks.
            if (unit != null && unit.posY - y > 1024 && Math.abs(unit.posX - x) < 256) {
                steps++;
            }
        }
        GameUtil.setKeys(4, 0, false);
        assertTrue("steps down " + steps, steps >= 10);
    }
}
