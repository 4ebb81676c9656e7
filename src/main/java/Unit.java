/**
 * Runs one unit of a team, one tick at a time. The walkTo, runTo and order methods only record an
 * order in mode, moveX, moveY and moveKind; update then reads that order and moves the body
 * through the state held in phase. Ball ownership is shared through static fields: takeControl and
 * releaseControl update leader, previousLeader, lastOwned and hoveredUnit, and the kick, tackle,
 * slide and dive paths hand the ball to PhysicsBody through setTargetPoint or followPath. Player
 * input reaches only the selected unit, through commandState and subState, which carry a held
 * button across ticks. The static helpers turn vectors into one of eight directions, 0 to 7
 * clockwise, and leave their results in deltaX and deltaY, so a caller must read those straight
 * after each call.
 */
public final class Unit extends PhysicsBody {

    /**
     * The unit's own team. opponentBoard is the other team: its keeper's phase gates tackles, and
     * its units are read for marking, energy and collision partners.
     */
    public Battlefield board;
    public Battlefield opponentBoard;
    /**
     * Slot in board.units, from 0 to 10. Slot 0 is handled as the keeper throughout: it uses
     * different sight and reach formulas, it can catch, dive and hold the ball, and it is never
     * stored in lastOwned.
     */
    public int playerIndex;
    public int formationLine;
    /**
     * Rating points. The unit gains 2 for each shot it releases or dive save it makes, 1 as the
     * passer of a completed pass, and 2 as the last tackler when its side later collects the ball.
     */
    public int score;
    /**
     * walkSpeed and the speeds below it are set once in initAttributes. slowSpeed is used when
     * walking with the ball and crawlSpeed for sidesteps and backpedals. fastSpeed is the sprint
     * speed without the ball, and runSpeed the sprint speed with the ball or while chasing a
     * pushed ball.
     */
    public int walkSpeed;
    private int slowSpeed;
    private int crawlSpeed;
    private int fastSpeed;
    public int runSpeed;
    /**
     * Number of ticks a stagger lasts after a failed touch or a finished kick. When this unit is
     * tackled, its value is scaled by 3/4 or 3/2 to give the knockdown time.
     */
    private int stopDelay;
    /**
     * Used as the random spread added to shot aim and shot power. In dives it is the highest ball
     * speed at which the keeper still holds the ball instead of parrying it.
     */
    private int sightRange;
    /**
     * Widens the keeper's dive window. For outfield units it also sets the tackle range whenever
     * it exceeds 4096.
     */
    public int tackleReach;
    public int startDelay = 5;
    /**
     * Bearing from 0 to 7 from the unit to the ball. updateKick may reset it, together with
     * distance, from the ball's previous position. findPassTarget adds 4 to it to get the bearing
     * from the ball to the unit.
     */
    public int targetFacing;
    /**
     * Range to the ball. It is compared with fixed thresholds: 1792 for touching the ball, 4096
     * for tackles and 12288 for chasing.
     */
    public int distance;
    /**
     * Set when resolveUnitCollisions shoves the unit. While it is true, moveStep and
     * specialMoveStep compute no new step.
     */
    public boolean stuck;
    private int baseWalkSpeed;
    private int baseStopDelay;
    private int baseSightRange;
    private int baseTackleReach;
    private int rank = 2;
    /**
     * Set once moveStep, specialMoveStep or isReady finds the unit close enough to moveX/moveY.
     * Every new move order clears it.
     */
    private boolean arrived;
    /**
     * One-shot flag. A move order sets it, the next moveStep recomputes the heading from it and
     * then clears it, and later ticks reuse the velocity already set.
     */
    private boolean moveRequested;
    /**
     * Radius within which moveStep snaps the unit onto moveX/moveY. After each step it becomes
     * half the step speed plus 256, scaled in the same way as the velocity.
     */
    private int arriveRadius;
    /**
     * Tick before which isReady stays false. waitFor sets it, and every move, turn or reset clears
     * it.
     */
    private long waitUntil;
    /**
     * Tick at which phase 10 ends and the unit returns to phase 1.
     */
    private long idleUntil;
    public int phase;
    /**
     * The order being carried out: 0 idle, 1 move, 2 short pass, 3 long pass, 4 shot, 5 tackle, 6
     * slide, 7 dive, 8 hold, 11 special move.
     */
    private int mode;
    public int facing;
    public int wantedFacing;
    private int moveX;
    private int moveY;
    /**
     * In mode 1 it selects the stepping style: 0 walk, 1 and 2 crab or backpedal, 3 free steering,
     * 4 and 5 step toward the direction held in moveX, 7 sprint. In kicks it is the third value
     * passed to setTargetPoint: the receiver slot, 5120, or the shot amount. In mode 11 it selects
     * the special move.
     */
    private int moveKind;
    /**
     * -1 means no order, 0 marks the opponent in targetSlot, 1 chases the ball, and 3 runs in and
     * then tackles. takeControl resets it on every unit.
     */
    public int order = -1;
    private int targetSlot;
    /**
     * Action queued for the unit's next touch: 2 short pass, 3 long pass, 4 shot, -1 none.
     * performQueuedAction carries it out.
     */
    public int action;
    /**
     * Direction from 0 to 7 used for the queued action, or -1 when there is none.
     */
    public int aimDir;
    /**
     * Pass target that performQueuedAction uses when board.controller is not 20.
     */
    private int swapX;
    private int swapY;
    private boolean pathBlocked;
    private long staggerUntil;
    /**
     * Copy of moveX, moveY and moveKind taken when a kick starts, so orders given during the kick
     * animation cannot change where the ball goes. pendingHeight keeps the starting ball height
     * for the animation 13 arc.
     */
    private int pendingX;
    private int pendingY;
    private int pendingKind;
    private int pendingHeight;
    /**
     * Last unit whose tackle or slide knocked the ball loose. receiveBall credits it when its own
     * side collects the ball, and clears it either way.
     */
    private static Unit lastTackler = null;
    /**
     * Results of findPassTarget, read by the caller straight after the call. passReceiver is -1
     * when the target is a point rather than a teammate.
     */
    public static int passTargetX;
    public static int passTargetY;
    public static int passReceiver;
    /**
     * Band of y values for shot targets. inShootingRange writes it and orderShot reads it.
     */
    public static int scanLow;
    public static int scanHigh;
    /**
     * Point and height a dive aims at when nobody holds the ball; when someone holds it, dive uses
     * the ball itself.
     */
    public static int diveTargetX;
    public static int diveTargetY;
    public static int diveHeight;
    /**
     * Reset when a dive starts and counted up on each tick that a dive animation from 100 to 105
     * plays.
     */
    private static int stallTicks;
    /**
     * Dive level. dive sets it to -1 or -2 and then to a value from 2 to 4 according to the
     * animation. The phase 7 dive window is tested only at -1 or above; -2 makes the dive act as a
     * tackle.
     */
    private static int chaseLevel;
    public boolean selected = false;
    /**
     * The one unit that takes player input. select and deselect keep this field and each unit's
     * selected flag in step.
     */
    public static Unit selectedUnit;
    /**
     * Input state for the selected unit that lasts across ticks: 0 none, 2 long pass being held, 3
     * shot being held, 4 turning with the ball toward lastAimDir. subState counts ticks within the
     * state.
     */
    public static int commandState;
    public static int subState = 0;
    public static int tickCount = 0;
    /**
     * Last direction key held. It is kept after the key is released so that commandState 4 can
     * finish the turn; -1 means none.
     */
    private static int lastAimDir;
    /**
     * When set, the unit sprints with animations 29 and 30 at fastSpeed or runSpeed, and a holder
     * goes through toggleDribble. redirect then chooses between keeping the ball at the feet and
     * pushing it ahead.
     */
    private boolean turnPending;
    private boolean redirect;
    public boolean hasBall;
    /**
     * Unit that holds the ball, or null while it is loose. takeControl sets it and releaseControl
     * clears it.
     */
    public static Unit leader;
    /**
     * Holder before the current one, or the last holder after a release. Passes, tackles, fouls
     * and parries are resolved through it.
     */
    public static Unit previousLeader;
    /**
     * Unit that pushed the ball ahead and is running after it. Such a unit still counts as chasing
     * and does not stop when it arrives.
     */
    public static Unit hoveredUnit;
    /**
     * Last outfield holder. shouldCatch and the dive code ignore a ball whose last owner was on
     * the keeper's own side.
     */
    public static Unit lastOwned;
    /**
     * Ticks the current holder has kept the ball, counted in the holder's update. takeControl
     * restarts it at 0, or at 3 when a pushed-ahead ball is collected.
     */
    public static int possessionTicks;
    /**
     * Ticks since the last release, counted in the update of the previous holder. A value of 0
     * marks the release tick itself.
     */
    private static int ticksSinceRelease;
    /**
     * Set by startGuard on the side's capture unit. Such a unit runs the guardState sequence in
     * update and the interception checks in canTakeBall.
     */
    public boolean inCombat;
    /**
     * One capture unit per side, indexed by board.side. startGuard fills a slot and clearGuards
     * empties both.
     */
    public static Unit[] captureSlots = new Unit[2];
    /**
     * Guard sequence: 1 waiting to run, 2 running to the ball, 3 settling, 4 following, 5 timing a
     * touch on a ball in the air. guardHeight and guardTicks control the ball's descent in state
     * 5, and guardPending allows one early height check.
     */
    private int guardState;
    private int guardHeight;
    private int guardTicks;
    private boolean guardPending;
    /**
     * Capture unit that Battlefield.isOffside flagged in startGuard. If that unit then takes the
     * ball, takeControl restarts play.
     */
    public static Unit offsideUnit;
    private static boolean clearPath;
    /**
     * Makes setAnimation refresh the sprite even when the frame number has not changed.
     */
    private boolean facingChanged = false;
    private int animation;
    /**
     * Output of the static step helpers. Each call overwrites both values, so callers must read
     * them straight after the call.
     */
    public static int deltaX;
    public static int deltaY;
    public int currentTileX;
    public int currentTileY;
    public int homeTileX;
    public int homeTileY;
    public int formationTileX;
    public int formationTileY;
    public int assignedTileX;
    public int assignedTileY;
    /**
     * Read in moveStep, where role 103 on the keeper quadruples crawl speed, and in
     * resolveUnitCollisions, where role 7 picks the opponent to separate.
     */
    public int role;
    public int plannedRole;
    public int plannedTileX;
    public int plannedTileY;
    public int plannedMarkIndex;
    public int markIndex;
    public int forwardHomeX;
    public int backHomeX;

    /**
     * Derives every movement and skill value from five playerData bytes and the rank. board.side
     * and playerIndex must be set first, because they select which bytes are read.
     */
    public final void initAttributes() {
        // Each team has 88 playerData entries, 8 per unit: index + 0..4 are read here. Side 0 with
        // playerIndex 1 starts at 8.
        int index = board.side * 88 + (playerIndex << 3);
        score = 0;
        // Byte 0: each step up costs 128. Byte 0 = 0 gives 2000, byte 0 = 1 gives 1872, and byte 0
        // = 3 gives 1616.
        baseWalkSpeed = 1872 + (1 - GameUtil.playerData[index] << 7);
        // Byte 1 is doubled and 4 is added, so byte 1 = 3 gives 10 ticks before the rank gap is
        // added.
        baseStopDelay = 4 + (GameUtil.playerData[index + 1] << 1);
        if (playerIndex == 0) {
            // Keeper sight range shrinks by 384 for each step of byte 2; byte 2 = 2 gives 3584.
            baseSightRange = 4352 - GameUtil.playerData[index + 2] * 384;
            // Also (data << 8). The keeper (playerIndex 0) and the others use different bases and
            // multipliers for baseSightRange and baseTackleReach.
            baseTackleReach = 512 - (GameUtil.playerData[index + 3] << 8);
        } else {
            // Outfield sight range grows by 768 for each step of byte 2; byte 2 = 2 gives 1536.
            baseSightRange = 0 + GameUtil.playerData[index + 2] * 768;
            // Byte 3 = 3 gives 2304, byte 3 = 1 gives 3328, and byte 3 = 4 gives 1792.
            baseTackleReach = 2304 + (3 - GameUtil.playerData[index + 3] << 9);
        }
        this.rank = GameUtil.playerData[index + 4];
        // Lower rank means a larger gap and slower, weaker values. Example: rank 2 with
        // baseWalkSpeed 1872 gives walkSpeed 1872 - 50 = 1822.
        int rankGap = 4 - rank;
        walkSpeed = baseWalkSpeed - rankGap * 25;
        arriveRadius = walkSpeed;
        // With walkSpeed 1822 these lines give slowSpeed 1566, crawlSpeed 607, fastSpeed 2277 and
        // runSpeed 2021, so sprinting with the ball is 256 slower than sprinting without it.
        slowSpeed = walkSpeed - 256;
        crawlSpeed = walkSpeed / 3;
        fastSpeed = walkSpeed * 5 / 4;
        runSpeed = fastSpeed - 256;
        stopDelay = baseStopDelay + rankGap;
        if (playerIndex == 0) {
            // sightRange and tackleReach here are derived from baseSightRange and baseTackleReach;
            // the keeper loses range as the gap grows, the others gain range.
            sightRange = baseSightRange - rankGap * 76;
            tackleReach = baseTackleReach - rankGap * 51;
        } else {
            sightRange = baseSightRange + rankGap * 153;
            tackleReach = baseTackleReach - rankGap * 102;
        }
    }

    /**
     * True when the unit has finished its current order. It must not be in the phase 10 run, must
     * face as wanted, must be idle or arrived, must be past waitUntil, and its animation must be
     * at a point where it may be cut off.
     */
    public final boolean isReady() {
        if (phase == 10)
            return false;
        // Arrival here uses a fixed 512 radius, separate from moveStep's arriveRadius, so a target
        // that is nearly reached already counts as done.
        if (mode == 1 && GameUtil.distanceBetween(moveX - posX, moveY - posY) <= 512)
            arrived = true;
        if (facing == wantedFacing && (mode == 0 || arrived)
            && GameUtil.tickCounter >= waitUntil && (animationEnded || looping)) {
            // A command 13 in this unit's queue slot blocks readiness unless this unit holds the
            // ball.
            if (board.commands[playerIndex << 4] == 13 && !hasBall)
                return false;
            return true;
        }
        return false;
    }

    /**
     * With stop, the unit goes fully idle at once: phase 0, standing animation, facing frozen.
     * Without stop, only the order is dropped, and the current phase and animation play on.
     */
    public final void resetOrders(boolean stop) {
        if (stop) {
            phase = 0;
            mode = 0;
            wantedFacing = facing;
            facingChanged = true;
            setAnimation(0);
            arrived = false;
        } else
            mode = 0;
        // Both paths clear waitUntil, which is why waitFor must set its deadline after calling
        // this method.
        waitUntil = 0L;
    }

    public final void waitFor(int delay) {
        resetOrders(false);
        waitUntil = GameUtil.tickCounter + delay;
    }

    /**
     * Sets a walk order for moveStep. A near target, taken without the ball, is walked to while
     * the unit still faces the ball, crabbing sideways (moveKind 1) or backing off (moveKind 2).
     * Otherwise the unit walks forward with moveKind 0.
     */
    public final void walkTo(int targetX, int targetY) {
        int moveFacing = directionOf(targetX - posX, targetY - posY);
        int diff = turnDelta(facing, moveFacing);
        int dist = GameUtil.distanceBetween(posX - targetX, posY - targetY);
        // Example: a unit facing 2 with a target 3000 behind it gets directionOf 6 and turnDelta
        // 4, so moveKind 2 backs it off with animation 24.
        if (diff != 0 && !hasBall && dist <= 16384) {
            mode = 1;
            wantedFacing = targetFacing;
            this.moveX = targetX;
            this.moveY = targetY;
            if (diff == 4 || diff == 0)
                moveKind = 2;
            else
                moveKind = 1;
        } else {
            mode = 1;
            // Beyond 1024 the unit turns to face the target first; nearer targets are stepped to
            // without turning.
            if (dist > 1024)
                wantedFacing = moveFacing;
            this.moveX = targetX;
            this.moveY = targetY;
            moveKind = 0;
        }
        arrived = false;
        moveRequested = true;
        waitUntil = 0L;
    }

    /**
     * Sprint version of walkTo. The unit runs straight at the target with moveKind 0. It crabs or
     * backpedals only when all of these hold: the target is more than one step off its facing, it
     * is facing the ball, it has no ball, it is not guarding, and the target is within 24576.
     */
    public final void runTo(int targetX, int targetY) {
        int moveFacing = directionOf(targetX - posX, targetY - posY);
        int diff;
        if ((diff = turnDelta(facing, moveFacing)) >= -1 && diff <= 1
                || targetFacing != facing || hasBall || inCombat
                || GameUtil.distanceBetween(posX - targetX, posY - targetY) > 24576) {
            mode = 1;
            if (GameUtil.distanceBetween(posX - targetX, posY - targetY) > 512)
                wantedFacing = moveFacing;
            this.moveX = targetX;
            this.moveY = targetY;
            // Clearing turnPending and setting redirect end any sprint dribble, so the next
            // toggleDribble keeps the ball at the feet.
            turnPending = false;
            redirect = true;
            moveKind = 0;
        } else {
            mode = 1;
            this.moveX = targetX;
            this.moveY = targetY;
            if (diff == 4)
                moveKind = 2;
            else
                moveKind = 1;
        }
        arrived = false;
        moveRequested = true;
        waitUntil = 0L;
    }

    /**
     * Gradual turns (within one step) or free states set the facing directly with kind 3, or kind
     * 7 when a turn is pending. Sharper turns store the direction in moveX for a step: kind 5, a
     * half turn, keeps the facing; kind 4 turns toward it as it steps.
     */
    private void turnTowards(int newFacing) {
        int diff;
        if ((diff = turnDelta(facing, newFacing)) >= -1 && diff <= 1
                || targetFacing != facing || hasBall || inCombat) {
            wantedFacing = newFacing;
            moveKind = turnPending ? 7 : 3;
        } else {
            wantedFacing = facing;
            moveX = newFacing;
            if (diff == 4)
                moveKind = 5;
            else {
                wantedFacing = newFacing;
                moveKind = 4;
            }
        }
        mode = 1;
        arrived = false;
        waitUntil = 0L;
    }

    /**
     * -1 means face the ball, using targetFacing. Under board.controller 61 the current order is
     * also dropped, so the unit turns on the spot instead of finishing its move.
     */
    public final void setWantedFacing(int newFacing) {
        if (newFacing == -1)
            wantedFacing = targetFacing;
        else
            wantedFacing = newFacing;
        if (board.controller == 61)
            resetOrders(false);
    }

    public final void setAimDir(int aimIndex) {
        aimDir = aimIndex;
    }

    /**
     * update calls kickBall(2) once the unit faces wantedFacing. targetKind is the receiver's
     * slot, which kickBall uses to stop a running receiver near the target.
     */
    public final void orderPass(int targetX, int targetY, int targetKind) {
        mode = 2;
        this.moveX = targetX;
        this.moveY = targetY;
        moveKind = targetKind;
    }

    /**
     * Queues a short pass to a fixed point. performQueuedAction uses swapX/swapY when
     * board.controller is not 20.
     */
    public final void setSwapTarget(int swapX, int swapY) {
        action = 2;
        this.swapX = swapX;
        this.swapY = swapY;
    }

    /**
     * Sets a long pass that update carries out through kickBall(3). The unit turns toward the
     * target only in open play (Battlefield.phase 0); in other phases it kicks from its current
     * facing.
     */
    public final void orderLongPass(int targetX, int targetY, int targetKind) {
        mode = 3;
        this.moveX = targetX;
        this.moveY = targetY;
        moveKind = targetKind;
        if (Battlefield.phase == 0) {
            int dir;
            if ((dir = directionOf(targetX - posX, targetY - posY)) != facing)
                wantedFacing = dir;
        }
    }

    /**
     * Sets a shot (mode 4) when inShootingRange allows one. Otherwise it sets a mode 3 clearance
     * to a point 122880 ahead of the ball along the current facing. For a shot, moveKind gets its
     * amount from two random draws.
     */
    public final void orderShot() {
        int randomStep = GameUtil.randomBetween(0, 13312);
        // In period 100 every shot also sets Battlefield.nextCheck 25 ticks ahead and clears
        // roundWon.
        if (GameUtil.period == 100) {
            Battlefield.nextCheck = GameUtil.tickCounter + 25L;
            Battlefield.roundWon = false;
        }
        if (inShootingRange()) {
            mode = 4;
            // The target x is ±135168, at the far end in the board's attacking direction.
            moveX = board.facingRight ? 135168 : -135168;
            // Under controller 20 the aim comes from GameUtil.shotAimY, mapped linearly so that
            // 163 gives scanLow and 208 gives scanHigh. Example: a band from -8752 to 12752 and
            // shotAimY 185 give -8752 + 21504 * 22 / 45 = 1761.
            if (board.controller == 20)
                moveY = scanLow + (scanHigh - scanLow)
                        * (GameUtil.shotAimY - 163) / 45;
            else {
                // Otherwise y is drawn at random from the band widened by sightRange on each side.
                // If the draw falls outside ±11520 it is drawn once more, and the second result is
                // kept whatever it is.
                moveY = GameUtil.randomBetween(scanLow - sightRange,
                        scanHigh + sightRange);
                if (moveY < -11520 || moveY > 11520)
                    moveY = GameUtil.randomBetween(scanLow - sightRange,
                            scanHigh + sightRange);
            }
            // Example: draws of 6000 and 1000 give moveKind 7000. kickBall uses the pass
            // animations for values below 2219, and the shot-on-target check requires a value
            // below 11776.
            moveKind = randomStep + GameUtil.randomBetween(0, sightRange);
        } else {
            mode = 3;
            findPassTarget(facing, 3);
            moveX = passTargetX;
            moveY = passTargetY;
            moveKind = 0;
        }
        int dir;
        // In open play the unit turns only when the target is more than one step off its facing; a
        // target one step off is kicked without turning.
        if (Battlefield.phase == 0 && !isAdjacent(dir = directionOf(moveX - posX, moveY - posY), facing))
            wantedFacing = dir;
    }

    public final void requestShot() {
        action = 4;
    }

    /**
     * Tackle and slide orders are ignored while the opposing keeper is in phase 8.
     */
    public final void orderTackle() {
        if (opponentBoard.keeper.phase != 8)
            mode = 5;
    }

    public final void orderSlide() {
        if (opponentBoard.keeper.phase != 8)
            mode = 6;
    }

    public final void orderDive() {
        mode = 7;
    }

    /**
     * Marking runs every tick in update until clearOrder or takeControl resets order.
     */
    public final void markPlayer(int targetSlot) {
        order = 0;
        this.targetSlot = targetSlot;
    }

    public final void clearOrder() {
        order = -1;
    }

    /**
     * Sets a special move for specialMoveStep. Only kind 1, moving to a point, faces the target
     * and arms the one-step flag; the other kinds act from the current facing.
     */
    public final void orderSpecialMove(int targetX, int targetY, int targetKind) {
        mode = 11;
        this.moveX = targetX;
        this.moveY = targetY;
        moveKind = targetKind;
        if ((targetKind == 1 || targetKind == 3 || targetKind == 6 || targetKind == 2)
                && targetKind == 1) {
            wantedFacing = directionOf(moveX - posX, moveY - posY);
            arrived = false;
            moveRequested = true;
            waitUntil = 0L;
        }
    }

    /**
     * Runs one tick for this unit. First the selected unit turns input into orders, then the
     * possession counters and marking advance, and then the switch on phase moves the body.
     * Phases: 0 and 1 free, 2 to 4 kicking, 5 tackle, 6 slide, 7 dive, 8 keeper holding, 9
     * stagger, 10 short run after turning with the ball, 11 special move, 12 recovery.
     */
    public final void update() {

        // guardTicks counts the ticks spent guarding; canTakeBall uses it to bring a ball down
        // over four ticks.
        if (inCombat)
            guardTicks++;

        // Input is handled only for the selected unit, and only in open play outside period 100,
        // or in specialMode. While the ball is hidden and the leader's board has controller 61,
        // the unit just runs to (0, 0).
        if (selected)
            if ((Battlefield.phase != 0 || GameUtil.period == 100) && !Battlefield.specialMode)
                ;
            else if (PhysicsBody.hidden && leader.board.controller == 61)
                runTo(0, 0);
            else {

                // An order 3 flank run is abandoned once the GameUtil timer is done.
                if (order == 3 && GameUtil.timerDone())
                    order = -1;

                if (commandState == 2) {

                    // A long pass keeps charging while button 512 is held and subState has not
                    // reached 4. When it fires, it is aimed by findPassTarget kind 2; with no
                    // receiver in the cone and the unit in the crossing zone, it is aimed at the
                    // goal instead. Without the ball it is queued as action 3.
                    if (GameUtil.isHeld(512) && subState != 4)
                        subState++;
                    else {
                        if (!findPassTarget(wantedFacing, 2) && inCrossingZone())
                            aimAtGoal();
                        if (hasBall)
                            orderLongPass(passTargetX, passTargetY, 5120);
                        else
                            action = 3;
                        commandState = 0;
                    }

                } else if (commandState == 3) {

                    // A shot charges while 1024 is held, up to subState 12, and orderShot then
                    // picks aim and power. Without the ball it is queued as action 4 for the next
                    // touch.
                    if (GameUtil.isHeld(1024) && subState != 12)
                        subState++;
                    else {
                        if (hasBall) {
                            if (subState < 3)
                                orderShot();
                            else {
                                GameUtil.randomBetween(0, 3);
                                orderShot();
                            }
                        } else
                            action = 4;
                        commandState = 0;
                    }

                } else if (!Battlefield.specialMode && GameUtil.wasTapped(1792)) {
                    // 1792 is 256 | 512 | 1024, so a tap on any action button enters here. A
                    // keeper holding a caught ball (phase 8, animation 106 or 107) answers with a
                    // long kick 122880 ahead.
                    if (playerIndex == 0 && phase == 8
                        && (animation == 106 || animation == 107)) {

                        findPassTarget(facing, 3);
                        orderLongPass(passTargetX, passTargetY, 5120);

                    } else if (order != 1 && !inCombat && this != hoveredUnit) {
                        // With the ball, 256 passes at once: to the hinted unit if
                        // Battlefield.hintUnit is set, else to the nearest teammate in the
                        // wantedFacing cone. 512 and 1024 start the held long pass and the held
                        // shot, with subState 4 and 1.
                        if (hasBall) {

                            if (GameUtil.wasTapped(256)) {
                                if (Battlefield.hintUnit == null) {

                                    findPassTarget(wantedFacing, 0);
                                    orderPass(passTargetX, passTargetY, passReceiver);

                                } else {

                                    orderPass(Battlefield.hintX, Battlefield.hintY,
                                        Battlefield.hintUnit.playerIndex);

                                    // A hinted receiver already within 1792 of the hint point
                                    // stops there instead of running on.
                                    if (GameUtil
                                            .distanceBetween(
                                                Battlefield.hintUnit.posX - Battlefield.hintX,
                                                Battlefield.hintUnit.posY - Battlefield.hintY) <= 1792)
                                        Battlefield.hintUnit.stand();
                                }
                            } else if (GameUtil.wasTapped(512)) {
                                commandState = 2;
                                subState = 4;
                            } else if (GameUtil.wasTapped(1024)) {
                                commandState = 3;
                                subState = 1;
                            }

                        } else if (leader != null && board != leader.board) {

                            // Against an opponent holder, 256 tackles within 4096, or else runs to
                            // the board's flank point as order 3, which tackles on arrival. 512
                            // and 1024 both slide.
                            if (opponentBoard.keeper.phase != 8) {
                                if (GameUtil.wasTapped(256)) {
                                    if (distance <= 4096)
                                        orderTackle();
                                    else {
                                        order = 3;
                                        board.computeFlankPoint(playerIndex);
                                        runTo(Battlefield.pointX, Battlefield.pointY);
                                    }
                                } else if (GameUtil.wasTapped(512))
                                    orderSlide();
                                else if (GameUtil.wasTapped(1024))
                                    orderSlide();
                            }

                        } else if (distance < 12288) {

                            // With the ball loose and within 12288, the unit chases it (order 1)
                            // and the tap is queued as an action for the touch.
                            order = 1;

                            if (GameUtil.wasTapped(256))
                                action = 2;
                            else if (GameUtil.wasTapped(512))
                                action = 3;
                            else if (GameUtil.wasTapped(1024))
                                action = 4;
                        }
                    } else if (GameUtil.wasTapped(256))
                        action = 2;
                    else if (GameUtil.wasTapped(512)) {
                        // A unit that is already chasing, guarding or following a pushed ball only
                        // queues a short pass with 256, or starts the held long pass or shot.
                        commandState = 2;
                        subState = 4;
                    } else if (GameUtil.wasTapped(1024)) {
                        commandState = 3;
                        subState = 1;
                    }
                }

                // Direction keys are bits 0 to 7 of the input and map directly to facings. Only
                // the idle and moving modes read them, so kicks, tackles and dives run without
                // interruption.
                if (mode == 1 || mode == 0) {
                    int key = -1;
                    // When several keys are held, the highest bit wins, because the loop keeps
                    // overwriting key.
                    for (int bit = 0; bit <= 7; bit++) {
                        if (GameUtil.isHeld(1 << bit))
                            key = bit;
                        // Any fresh direction tap ends a sprint dribble (turnPending off, redirect
                        // on), so the ball stays at the feet.
                        if (GameUtil.wasTapped(1 << bit)) {
                            turnPending = false;
                            redirect = true;
                        }
                    }
                    // A guarding unit aims its queued action with the key and walks through the
                    // guardState sequence; in this code it moves only through runTo.
                    if (inCombat) {
                        if (key != -1)
                            aimDir = key;
                        switch (guardState) {
                            case 1 :
                                // State 1 waits until the ball was last held by its own side, or
                                // until byDifficulty(0, 10, 20) ticks have passed since the
                                // release. It then runs to the ball's position while
                                // PhysicsBody.launched is set, else to ball.targetX/targetY.
                                if (previousLeader.board.side == board.side
                                    || ticksSinceRelease >= GameUtil
                                            .byDifficulty(0, 10, 20)) {
                                    if (PhysicsBody.launched)
                                        runTo(PhysicsBody.ball.posX,
                                            PhysicsBody.ball.posY);
                                    else
                                        runTo(PhysicsBody.ball.targetX,
                                            PhysicsBody.ball.targetY);
                                    guardState = 2;
                                }
                                break;
                            case 2 :
                                // State 2: on arrival the unit turns to the ball unless it already
                                // faces it or can take it, then goes to state 3. While it is still
                                // running and the ball is launched, it drops its queued action and
                                // re-targets ball.targetX/targetY.
                                if (arrived) {
                                    if (facing != targetFacing
                                        && wantedFacing != targetFacing
                                        && !ballInReach(4) && !canTakeBall())
                                        setWantedFacing(-1);
                                    guardState = 3;
                                } else if (PhysicsBody.launched) {
                                    aimDir = -1;
                                    action = -1;
                                    runTo(PhysicsBody.ball.targetX,
                                        PhysicsBody.ball.targetY);
                                    selectedUnit.pathBlocked = false;
                                }
                                break;
                            case 3 :
                                if (animationEnded || looping)
                                    guardState = 4;
                                break;
                            case 4 :
                                // State 4 keeps following ball.targetX/targetY while the ball is
                                // launched. Once PhysicsBody.state is 0, a key within one step of
                                // the ball's bearing sends the selected unit to the ball.
                                if (PhysicsBody.launched)
                                    runTo(PhysicsBody.ball.targetX,
                                        PhysicsBody.ball.targetY);
                                else if (selected
                                        && PhysicsBody.state == 0 && key != -1
                                        && isAdjacent(key, targetFacing))
                                    runTo(PhysicsBody.ball.posX,
                                        PhysicsBody.ball.posY);
                                break;
                        }
                    } else if (order == 1) {

                        // Chasing re-targets the ball's current position every tick, so the path
                        // bends as the ball moves.
                        runTo(PhysicsBody.ball.posX, PhysicsBody.ball.posY);

                        if (key != -1)
                            aimDir = key;

                    } else if (order == 3) {

                        // A flank run ends in a tackle as soon as the unit arrives or comes within
                        // 4096 of the ball.
                        if (arrived || distance < 4096) {
                            orderTackle();
                            order = -1;
                        }

                    } else if (key != -1) {
                        // The unit chasing its own pushed ball keeps its facing; a key in another
                        // direction turns this into an aimed chase.
                        if (this == hoveredUnit) {
                            turnTowards(facing);
                            if (key != facing) {
                                redirect = true;
                                aimDir = key;
                                order = 1;
                            } else
                                redirect = false;
                        } else if (leader == null && distance < 12288) {
                            // With the ball loose and within 12288, a key makes the unit chase
                            // with that aim.
                            order = 1;
                            aimDir = key;
                        } else {
                            // Otherwise the key is a plain steer: queued actions are dropped, a
                            // commandState 4 turn is cancelled, and turnTowards chooses between
                            // turning and stepping.
                            aimDir = -1;
                            action = -1;
                            pathBlocked = false;
                            if (commandState == 4) {
                                commandState = 0;
                                subState = 0;
                            }
                            turnTowards(key);
                        }
                        // Kept after the key is released so that commandState 4 can keep turning
                        // the holder the same way.
                        lastAimDir = key;
                    } else if (phase == 1) {
                        // No key while moving: a unit following a pushed ball turns back to face
                        // it, and with no action queued and no action button held, subState
                        // becomes 6.
                        if (this == hoveredUnit) {
                            turnTowards(targetFacing);
                            redirect = true;
                            if (action == -1
                                && !GameUtil.isHeld(1792))
                                subState = 6;
                        } else if (commandState == 0) {
                            // A holder that let go of a key enters commandState 4 and keeps
                            // turning toward lastAimDir for up to six ticks before stopping.
                            // Without the ball, or without a remembered key, it simply stops.
                            if (lastAimDir != -1 && hasBall) {
                                commandState = 4;
                                subState = 0;
                                turnTowards(lastAimDir);
                                redirect = true;
                            } else {
                                resetOrders(false);
                                turnPending = false;
                            }
                        } else if (commandState == 4) {
                            if (subState < 6) {
                                subState++;
                                turnTowards(lastAimDir);
                            } else {
                                commandState = 0;
                                lastAimDir = -1;
                                resetOrders(false);
                                turnPending = false;
                            }
                        }
                    } else if (phase == 0 && !hasBall
                             && !inCombat
                             && facing != targetFacing)
                        setWantedFacing(-1);
                }

            }

        // possessionTicks is counted only by the holder and ticksSinceRelease only by the last
        // holder, so these shared counters advance through a single unit's update.
        if (hasBall)
            possessionTicks++;
        else if (previousLeader == this)
            ticksSinceRelease++;

        // Marking: the mark point for the target opponent is recomputed every tick through
        // board.findMarkPoint. The unit runs to it while it is already walking (animation 1) or
        // once it has drifted more than 2560 away.
        if (order == 0) {

            Unit other = opponentBoard.units[targetSlot];
            board.findMarkPoint(other.playerIndex,
                Battlefield.boards[board.side].markMode);

            if (animation == 1
                || GameUtil.distanceBetween(Battlefield.markPointX - posX, Battlefield.markPointY - posY) > 2560)
                runTo(Battlefield.markPointX, Battlefield.markPointY);
        }

        // Each case advances the body state and may set a new phase for the next tick.
        switch (phase) {

            case 0 :
            case 1 :

                // While a one-shot animation plays, only turn animations 2 to 7 can still catch or
                // receive the ball, and control touches 8 and 10 keep the ball at the feet.
                if (!animationEnded && !looping) {
                    if (animation != 2 && animation != 3
                        && animation != 4 && animation != 5
                        && animation != 6 && animation != 7) {
                        if ((animation == 8 || animation == 10) && hasBall)
                            PhysicsBody.keepBallAtFeet(this);
                    } else if (shouldCatch())
                        catchBall();
                    else if (canTakeBall())
                        receiveBall();
                    break;
                }

                // A control touch that ended without the ball means the touch failed, so the unit
                // staggers for stopDelay ticks.
                if (animation == 8 && !hasBall) {
                    stagger(stopDelay);
                    break;
                }

                // After animation 9, a queued action or a held action button switches the unit to
                // chasing.
                if (animation == 9 && (action != -1 || GameUtil.isHeld(1792)))
                    order = 1;

                // A dive order overrides everything else. Otherwise turning to wantedFacing comes
                // before carrying out the order, and a catch or pickup can interrupt a turn.
                if (mode == 7)
                    dive(false);
                else if (wantedFacing != facing) {
                    if (shouldCatch())
                        catchBall();
                    else if (canTakeBall())
                        receiveBall();
                    else if (turnPending && hoveredUnit == this
                             && facing == targetFacing)
                        ;
                    else
                        turnStep();
                } else {
                    switch (mode) {

                        case 0 :
                            stand();
                            break;

                        case 1 :
                            moveStep();
                            break;

                        case 2 :

                            kickBall(2, false);
                            break;

                        case 3 :

                            kickBall(3, false);
                            break;

                        case 4 :

                            kickBall(4, false);
                            break;

                        case 5 :

                            // Tackle order: it is dropped when nobody or a teammate holds the
                            // ball. A keeper inside its own box dives at the holder instead.
                            if (leader == null
                                || leader.board.side == board.side)
                                mode = 0;
                            else if (playerIndex == 0
                                     && board.isInOwnBox(posX, posY)) {

                                facing = targetFacing;
                                wantedFacing = facing;
                                dive(true);
                                // Overrides the level that dive just set, so phase 7 treats this
                                // dive as a tackle: the dive window is skipped, and tackleStep
                                // runs during segments 0 and 1 of animation 102 or 103.
                                chaseLevel = -2;

                            } else {

                                // An AI unit that is already moving may fall instead of tackling.
                                // This happens when its byte 3 beats the holder's byte 2 by at
                                // least 2 and randomBetween(0, 9) comes out below byDifficulty(7,
                                // 5, 3). It then plays animation 16 but still goes on to
                                // tackleStep.
                                if (!selected && phase == 1
                                    && GameUtil.playerData[board.side * 88
                                                           + (playerIndex << 3) + 3]
                                       - GameUtil.playerData[leader.board.side
                                                             * 88
                                                             + (leader.playerIndex << 3)
                                                             + 2] >= 2
                                    && GameUtil
                                            .randomBetween(
                                                0,
                                                9) < GameUtil
                                                    .byDifficulty(
                                                        7,
                                                        5,
                                                        3))
                                    setAnimation(16);
                                else {
                                    // Otherwise the unit stops and may snap to face the ball
                                    // before the tackle animation: always when the holder is
                                    // standing still, and otherwise according to difficulty.
                                    velX = 0;
                                    velY = 0;
                                    if (leader.velX == 0 && leader.velY == 0) {
                                        facing = targetFacing;
                                        wantedFacing = facing;
                                    } else if (selected) {

                                        int diff;

                                        // The selected unit snaps according to byDifficulty:
                                        // always, when within two steps either way (diff from -2
                                        // to 2, or wrapped past ±5), or only when adjacent.
                                        if (GameUtil
                                                .byDifficulty(true,
                                                    (diff = targetFacing
                                                        - facing) < 3
                                                       && diff > -3
                                                       || diff > 5
                                                       || diff < -5,
                                                    isAdjacent(facing,
                                                        targetFacing))) {
                                            facing = targetFacing;
                                            wantedFacing = facing;
                                        }
                                    } else if (GameUtil
                                            .byDifficulty(
                                                facing == targetFacing,
                                                isAdjacent(facing,
                                                    targetFacing),
                                                true)) {
                                        // AI units snap according to byDifficulty: only when
                                        // already facing the ball, when adjacent to it, or always.
                                        facing = targetFacing;
                                        wantedFacing = facing;
                                    }
                                    setAnimation(14);
                                }
                                // The tackle is resolved at once through tackleStep, and again on
                                // each tick of its first two segments in phase 5.
                                phase = 5;
                                GameUtil.recordEvent(
                                    board.side,
                                    GameUtil.EVENT_TACKLE);
                                tackleStep();
                            }
                            break;

                        case 6 :

                            // Slide: the unit launches along its facing at 1024 scaled by
                            // speedScale, or half that from a standstill (phase 0), with a drag of
                            // a twentieth of that velocity per tick. slideStep then tests for
                            // contact on each tick of the first three segments.
                            if (leader == null
                                || leader.board.side == board.side)
                                mode = 0;
                            else {
                                scaledStep(1024, facing);

                                velX = deltaX;
                                velY = deltaY;
                                if (phase == 0) {
                                    velX >>= 1;
                                    velY >>= 1;
                                }
                                dragX = -velX / 20;
                                dragY = -velY / 20;
                                phase = 6;
                                setAnimation(15);
                                GameUtil.recordEvent(
                                    board.side,
                                    GameUtil.EVENT_TACKLE);
                                slideStep();
                            }
                            break;

                        case 8 :
                            holdBall();
                            break;

                        case 11 :
                            specialMoveStep();
                            break;

                        default :
                            break;
                    }

                    // A catch or pickup is checked after the order, so a unit that has just
                    // stepped onto the ball collects it on this tick.
                    if (shouldCatch())
                        catchBall();
                    else if (canTakeBall())
                        receiveBall();
                }
                break;
            case 2 :
            case 3 :
            case 4 :

                // Keeper kick (animation 108): at segment 4 the ball is placed 3072 in front of
                // the keeper at height 3840 and sent by setTargetPoint kind 1 to the pending
                // point, with moveKind.
                if (phase == 3 && animation == 108 && segmentIndex == 4) {
                    stepInDirection(3072, facing);
                    PhysicsBody.ball.posX = posX + deltaX;
                    PhysicsBody.ball.posY = posY + deltaY;
                    PhysicsBody.ball.altitude = 3840;
                    releaseControl();
                    PhysicsBody.setTargetPoint(1, pendingX,
                        pendingY, moveKind);
                }

                // When the kick animation ends, animations 47 and 35 and those from 49 to 52 go
                // through startRecovery. A unit left beyond ±86016 in y stands and runs back to
                // that line. Any other unit staggers for half of stopDelay.
                if (animationEnded) {

                    if (animation == 47 || animation == 35
                        || animation == 49 || animation == 50
                        || animation == 51 || animation == 52)
                        startRecovery();
                    else if (posY > 86016) {
                        stand();
                        runTo(posX, 86016);
                    } else if (posY < -86016) {
                        stand();
                        runTo(posX, -86016);
                    } else
                        stagger(stopDelay >> 1);

                } else if (hasBall)
                    updateKick();
                else if (animation == 15
                         || animation == 35) {


                    // Animation 15 or 35 without the ball is a lunge at a loose ball. Friction
                    // starts from segment 2. Contact needs a point 5120 ahead of the unit within
                    // 1536 of the ball, with the ball below 3072 for animation 15 or below 10240
                    // for animation 35.
                    if (segmentIndex >= 2)
                        applyFriction();

                    if (velX == 0 && velY == 0)
                        ;
                    else if (previousLeader != this && leader == null) {


                        stepInDirection(5120, facing);

                        if (GameUtil.distanceBetween(
                            posX + deltaX - PhysicsBody.ball.posX,
                            posY + deltaY - PhysicsBody.ball.posY) <= 1536
                            && (animation == 15
                                && PhysicsBody.ball.altitude < 3072 || animation == 35
                                                                       && PhysicsBody.ball.altitude < 10240)) {

                            // Calling takeControl and then releaseControl passes possession
                            // through this unit, so previousLeader and ticksSinceRelease name it
                            // as the kicker before the ball is launched.
                            takeControl();
                            releaseControl();

                            // The setTargetPoint kind follows the phase: phase 2 uses kind 0,
                            // phase 3 uses kind 1 with pendingKind, and phase 4 uses kind 2, which
                            // is also scored as a shot.
                            if (phase == 2) {

                                PhysicsBody.setTargetPoint(0,
                                    pendingX,
                                    pendingY, 0);
                                GameUtil.recordEvent(board.side,
                                    GameUtil.EVENT_PASS);

                            } else if (phase == 3) {

                                PhysicsBody.setTargetPoint(1,
                                    pendingX,
                                    pendingY,
                                    pendingKind);
                                GameUtil.recordEvent(board.side,
                                    GameUtil.EVENT_PASS);

                            } else if (phase == 4) {

                                PhysicsBody.setTargetPoint(2,
                                    pendingX,
                                    pendingY,
                                    pendingKind);
                                score += 2;
                                GameUtil.recordEvent(board.side, 0);

                                // A shot counts as on target when pendingY is within ±11520,
                                // pendingKind is below 11776, and the target lies ahead of the
                                // kicker toward the attacked end.
                                if (pendingY > -11520
                                    && pendingY < 11520
                                    && pendingKind < 11776
                                    && (board.facingRight ? pendingX > posX
                                                         : pendingX < posX))
                                    GameUtil.recordEvent(board.side,
                                        GameUtil.EVENT_SHOT_ON_TARGET);
                            }

                            stepInDirection(3072, facing);

                            PhysicsBody.ball.posX = posX + deltaX;
                            PhysicsBody.ball.posY = posY + deltaY;
                            PhysicsBody.ball.altitude = 2048;
                        }
                    }
                }
                break;
            case 5 :
                // After a tackle animation, reactToTackle adjusts energy. The unit then staggers
                // while someone holds the ball, and stands otherwise.
                if (animationEnded) {
                    reactToTackle();
                    if (leader != null)
                        stagger(stopDelay);
                    else
                        stand();
                } else if (segmentIndex < 2)
                    tackleStep();
                break;
            case 6 :
                if (animationEnded) {
                    reactToTackle();
                    if (leader != null)
                        stagger(stopDelay);
                    else
                        stand();
                } else if (segmentIndex < 3)
                    slideStep();
                break;
            case 7 : {


                // Dive animations 100..105 define a catch window: low and high along the goal
                // line, sideBias and margin in height, widened by tackleReach.
                if (animation >= 100 && animation <= 105) {
                    // Labelled block, so that a save can break out past the tackle-dive check
                    // below.
                    chase: {
                        // Runs only while the ball is loose and chaseLevel is -1 or higher, so a
                        // keeper dive started by a tackle order (chaseLevel -2) skips it.
                        if (leader == null && chaseLevel >= -1) {
                            int low, high, sideBias, margin;

                            if (animation == 100) {
                                low = -1536;
                                high = 1536;
                                sideBias = 12800;
                                margin = 0;
                            } else if (animation == 102
                                       || animation == 103) {
                                low = -4096;
                                high = 4096;
                                sideBias = 6144;
                                margin = 0;
                            } else if (animation == 104
                                       || animation == 105) {
                                low = -3072;
                                high = 3072;
                                sideBias = 12800;
                                margin = 6144;
                            } else {
                                low = -1536;
                                high = 1536;
                                sideBias = 6144;
                                margin = 0;
                            }

                            // A negative tackleReach narrows the window and leaves sideBias and
                            // margin as they are. Example: a keeper with byte 3 = 3 at rank 2 has
                            // 512 - 768 - 102 = -358.
                            low -= tackleReach;
                            high += tackleReach;

                            if (tackleReach > 0) {
                                sideBias += tackleReach;
                                margin -= tackleReach;
                            }
                            // margin is never negative, so positive tackleReach cannot lower the
                            // window below height + 0.
                            if (margin < 0)
                                margin = 0;

                            // Under controller 61, byDifficulty moves each end of the window 256
                            // inward, not at all, or 256 outward.
                            if (board.controller == 61) {
                                low += GameUtil.byDifficulty(256, 0, -256);
                                high -= GameUtil.byDifficulty(256, 0, -256);
                            }

                            // bounceOffWall receives the line x = posX with y from posY + low to
                            // posY + high for keepers facing sideways, or the line y = posY
                            // spanning x for facings 0 and 4, together with the heights altitude +
                            // sideBias and altitude + margin.
                            if (facing != 0 && facing != 4
                                    ? PhysicsBody.ball.bounceOffWall(3, posX,
                                        posY + low, posY + high,
                                        altitude + sideBias, altitude + margin)
                                    : PhysicsBody.ball.bounceOffWall(2, posY,
                                        posX + low, posX + high,
                                        altitude + sideBias, altitude + margin)) {

                                int dist = GameUtil
                                        .distanceBetween(PhysicsBody.ball.velX,
                                            PhysicsBody.ball.velY);
                                boolean follow = false;
                                boolean diving = animation >= 100
                                                 && animation <= 105;

                                // The keeper holds the ball when the last outfield owner was not a
                                // teammate, the keeper is diving or could take the ball, and in
                                // addition either the ball is slow (speed up to sightRange), it
                                // moves more along y than along x, or the animation is 101.
                                // Otherwise the keeper parries.
                                if ((lastOwned == null || lastOwned.board.side != board.side)
                                    && (diving || canTakeBall()))
                                    follow = animation == 101
                                             || dist <= sightRange
                                             || Math.abs(PhysicsBody.ball.velY) > Math
                                                     .abs(PhysicsBody.ball.velX);

                                if (follow) {

                                    PhysicsBody.ball.posX = posX;
                                    PhysicsBody.ball.posY = posY;

                                    // Animation 100 holds the ball at 3072, animations 104 and 105
                                    // leave its height as it was, and every other dive matches the
                                    // keeper's altitude.
                                    if (animation == 100)
                                        PhysicsBody.ball.altitude = 5120 - 2048;
                                    else if (animation == 104
                                             || animation == 105)
                                        ;
                                    else
                                        PhysicsBody.ball.altitude = altitude;

                                    PhysicsBody.ball.velX = velX;
                                    PhysicsBody.ball.velY = velY;
                                    PhysicsBody.ball.velAltitude = 0;

                                    takeControl();

                                } else {

                                    // A parry hands the ball to PhysicsBody.followPath, with
                                    // GameUtil.pursuer set to the last holder, and then passes
                                    // possession through the keeper.
                                    GameUtil.pursuer = previousLeader;
                                    PhysicsBody.followPath(this);
                                    takeControl();
                                    releaseControl();
                                }
                                score += 2;

                                break chase;
                            }
                        }

                        // Tackle dives (chaseLevel below -1) test for a tackle during segments 0
                        // and 1 of the sideways dives 102 and 103.
                        if (chaseLevel < -1
                            && (animation == 102 || animation == 103)
                            && segmentIndex < 2)
                            tackleStep();
                    }
                    stallTicks++;
                }

                // While the keeper holds the ball, PhysicsBody.resetPosition is called with the
                // ball's own position and the ball is hidden.
                if (hasBall) {
                    PhysicsBody.resetPosition(PhysicsBody.ball.posX,
                        PhysicsBody.ball.posY);
                    PhysicsBody.hidden = true;
                }

                if (animationEnded) {

                    // When the dive ends, animations 101 to 103 stop the keeper and play the
                    // rising animation 106; the sideways dives 102 and 103 first turn the facing
                    // two steps toward the side given by flipX. The other dives hold the ball if
                    // the keeper has it, and otherwise stagger for half of stopDelay.
                    if (animation >= 101 && animation <= 103) {

                        velX = 0;
                        velY = 0;

                        if (animation == 102
                            || animation == 103) {

                            int turn;
                            if (flipX)
                                turn = facing - 2;
                            else
                                turn = facing + 2;
                            facing = turn & 7;
                            wantedFacing = facing;
                        }
                        setAnimation(106);

                    } else if (animation == 106
                               || animation == 104
                               || animation == 105) {
                        if (hasBall)
                            holdBall();
                        else
                            stagger(stopDelay >> 1);
                    } else if (animation == 100) {
                        if (hasBall)
                            holdBall();
                        else
                            stagger(stopDelay >> 1);
                    } else
                        stagger(stopDelay >> 1);
                }
                break;
            }
            case 8 :

                // Phase 8 is the keeper with the ball in hand; if the ball has been taken away,
                // the order is dropped.
                if (!hasBall)
                    resetOrders(false);

                // A selected keeper that has held the ball for more than 50 ticks is made to kick
                // long, 122880 ahead.
                if (selected && possessionTicks > 50) {

                    findPassTarget(facing, 3);
                    orderLongPass(passTargetX, passTargetY, 5120);
                }

                if (animationEnded) {
                    // Animation 101 leads to 106, and 106 leads to holdBall's 107. If 107 ends in
                    // open play outside the own box, commitFoul is called. A long-kick order turns
                    // the keeper toward the attacked end and starts kick animation 108 in phase 3.
                    if (animation == 101) {
                        PhysicsBody.hidden = true;
                        setAnimation(106);
                    } else if (animation == 106)
                        holdBall();
                    else if (animation == 107 && Battlefield.phase == 0
                             && !board.isInOwnBox(posX, posY))
                        commitFoul();
                    else if (mode == 3) {

                        pendingX = moveX;
                        pendingY = moveY;
                        pendingKind = moveKind;
                        facing = board.facingRight ? 2 : 6;
                        wantedFacing = facing;
                        phase = 3;
                        mode = 3;
                        setAnimation(108);
                    }
                }
                break;
            case 9 :

                // Stagger: friction slows the unit until the animation ends. Animation 17 then
                // leads into recovery; any other unit waits out staggerUntil on the standing
                // frame.
                if (animationEnded) {

                    velY = 0;
                    velX = 0;

                    if (animation == 17)
                        startRecovery();
                    else if (staggerUntil <= GameUtil.tickCounter)
                        stand();
                    else
                        setAnimation(0);
                } else
                    applyFriction();
                break;
            case 10 :
                // Phase 10 is a short run after turning with the ball. During turn animations 2 to
                // 7, idleUntil is pushed back one tick per tick, so the run length counts from the
                // end of the turn.
                if (animation == 2 || animation == 3
                    || animation == 4 || animation == 5
                    || animation == 6 || animation == 7) {

                    if (shouldCatch())
                        catchBall();
                    else if (canTakeBall())
                        receiveBall();

                    if (!animationEnded)
                        idleUntil += 1L;
                    else
                        setAnimation(1);

                } else if (GameUtil.tickCounter > idleUntil)
                    phase = 1;
                else {

                    int speed;

                    // Speed is fastSpeed or runSpeed when sprinting and walkSpeed or slowSpeed
                    // otherwise; in each pair the second value is used when holding the ball.
                    if (turnPending) {

                        speed = hasBall ? runSpeed : fastSpeed;
                        setAnimation(30);

                    } else {

                        speed = hasBall ? slowSpeed : walkSpeed;
                        setAnimation(1);
                    }

                    scaledStep(speed, facing);
                    velX = deltaX;
                    velY = deltaY;

                    if (hasBall) {
                        if (turnPending)
                            toggleDribble();
                        else
                            PhysicsBody.keepBallAtFeet(this);
                    }
                }
                break;
            case 11 :
                // Looping special moves rerun their mode each time the loop ends, turning first if
                // needed. One-shot moves coast under friction and then recover or stand.
                if (looping) {
                    if (animationEnded) {
                        if (facing == wantedFacing) {
                            switch (mode) {
                                case 0 :
                                    stand();
                                    break;
                                case 1 :
                                    moveStep();
                                    break;
                                case 11 :
                                    specialMoveStep();
                                    break;
                            }
                        } else
                            turnStep();
                    }
                } else {

                    applyFriction();

                    if (animationEnded) {
                        if (animation == 35)
                            startRecovery();
                        else
                            stand();
                    }
                }
                break;
            case 12 :
                // Recovery: animation 48 leads into 31, and the unit stands once staggerUntil has
                // passed.
                if (animationEnded) {
                    if (animation == 48)
                        setAnimation(31);
                    else if (staggerUntil <= GameUtil.tickCounter)
                        stand();
                }
                break;
        }

    }

    /**
     * Adds the drag to each nonzero velocity axis but stops at zero instead of reversing. Example:
     * velX 100 with dragX -30 goes 70, 40, 10, then 0.
     */
    private void applyFriction() {
        if (velX != 0)
            if (velX > 0 && velX + dragX < 0 || velX < 0 && velX + dragX > 0)
                velX = 0;
            else
                velX += dragX;
        if (velY != 0)
            if (velY > 0 && velY + dragY < 0 || velY < 0 && velY + dragY > 0)
                velY = 0;
            else
                velY += dragY;
    }

    /**
     * Idles the unit at once: velocity, phase and mode are cleared and the facing is frozen. A
     * holder keeps the ball at its feet.
     */
    public final void stand() {
        velX = 0;
        velY = 0;
        phase = 0;
        mode = 0;
        wantedFacing = facing;
        setAnimation(0);
        if (hasBall)
            PhysicsBody.keepBallAtFeet(this);
    }

    /**
     * Carries out one tick of a mode 1 move according to moveKind, and sets the velocity,
     * arriveRadius and phase 1. Kinds 0 to 2 first check for arrival and stand when done.
     */
    private void moveStep() {

        if (moveKind == 0 || moveKind == 1 || moveKind == 2) {

            // A unit that is not already moving uses the fixed 512 radius; a moving unit keeps the
            // radius from its last step.
            if (phase != 1)
                arriveRadius = 512;

            if (GameUtil.distanceBetween(moveX - posX, moveY - posY) <= arriveRadius) {
                arrived = true;
                posX = moveX;
                posY = moveY;
            }

            // An AI holder also counts as arrived when its next step would take it farther from
            // the target, so it does not run past the target.
            if (!arrived && !selected && hasBall)
                arrived = GameUtil.distanceBetween(moveX
                                              - (posX + velX), moveY
                                                            - (posY + velY)) > GameUtil
                        .distanceBetween(moveX - posX, moveY - posY);

            // A unit chasing its pushed ball does not stop on arrival.
            if (arrived && this != hoveredUnit) {
                stand();
                return;
            }
        }

        int speed = -1;

        switch (moveKind) {
            case 0 :

                // The heading is set only on the tick the order arrives; later ticks keep
                // velX/velY from that step, because speed stays -1 and the velocity update below
                // is skipped.
                if (moveRequested && !stuck) {
                    speed = hasBall ? slowSpeed : walkSpeed;
                    stepTowards(speed, moveX - posX, moveY - posY);
                    moveRequested = false;
                }

                setAnimation(1);
                break;
            case 1 :
            case 2 :

                // Sidesteps and backpedals are not allowed with the ball; the unit stands instead.
                if (hasBall) {
                    stand();
                    wantedFacing = facing;
                    return;
                }
                if (moveRequested && !stuck) {

                    // A keeper with role 103 crabs four times as fast.
                    if (playerIndex == 0 && role == 103)
                        speed = crawlSpeed << 2;
                    else
                        speed = crawlSpeed;
                    stepTowards(speed, moveX - posX, moveY - posY);
                    moveRequested = false;
                }

                if (moveKind == 2)
                    setAnimation(24);
                else
                    setAnimation(1);
                break;
            case 3 : {
                int turnDir = 0;

                // Kind 3 free steering. With the ball loose and the unit facing it, the unit
                // steers straight at the ball. Against an opponent holder whose mark point lies
                // within one step of the facing, it steers to the mark point and faces it.
                // Otherwise it moves straight along its facing.
                if (leader != null) {

                    board.findMarkPoint(leader.playerIndex, 1);
                    turnDir = directionOf(Battlefield.markPointX - posX, Battlefield.markPointY - posY);
                }

                speed = hasBall ? slowSpeed : walkSpeed;

                if (leader == null && facing == targetFacing) {
                    stepTowards(speed, PhysicsBody.ball.posX - posX, PhysicsBody.ball.posY - posY);
                } else if (selected && Battlefield.specialMode || leader == null
                         || leader.board.side == board.side
                         || Math.abs(turnDelta(facing, turnDir)) > 1) {
                    stepInDirection(speed, facing);
                } else {
                    stepTowards(speed, Battlefield.markPointX - posX, Battlefield.markPointY - posY);
                    facing = turnDir;
                }

                setAnimation(1);
                break;
            }
            case 4 :
            case 5 :
                if (hasBall) {
                    stand();
                    wantedFacing = facing;
                    return;
                }
                // Kinds 4 and 5 step at crawlSpeed toward the direction held in moveX.
                stepInDirection(speed = crawlSpeed, moveX);
                if (moveKind == 5)
                    setAnimation(24);
                else
                    setAnimation(1);
                break;
            case 7 :
                // Kind 7 sprint: runSpeed for the chaser of a pushed ball or for a holder,
                // fastSpeed otherwise. Any other unit not facing the ball keeps running ahead. The
                // chaser turns to the ball first and drops the sprint flag. Otherwise the unit
                // runs at the ball.
                if (hoveredUnit == this || hasBall)
                    speed = runSpeed;
                else
                    speed = fastSpeed;

                if (hoveredUnit != this && facing != targetFacing)
                    stepInDirection(speed, facing);
                else if (targetFacing != facing) {
                    wantedFacing = targetFacing;
                    turnStep();
                    turnPending = false;
                    redirect = true;
                    return;
                } else
                    stepTowards(speed, PhysicsBody.ball.posX - posX, PhysicsBody.ball.posY - posY);
                setAnimation(30);
                break;
        }

        // Only ticks that took a step update the velocity; the step is rescaled to speed *
        // speedScale / 256. Example: speed 1822 sets arriveRadius to 1167, and with speedScale 256
        // both stay about the same.
        if (speed != -1) {

            arriveRadius = (speed >> 1) + 256;

            velX = deltaX;
            velY = deltaY;

            int scaled = speed * GameUtil.speedScale >> 8;
            int len;
            if ((len = GameUtil.distanceBetween(velX, velY)) != 0) {

                velX = velX * scaled / len;
                velY = velY * scaled / len;
                arriveRadius = arriveRadius * scaled / len;
            }
        }

        // Outside open play the facing follows the actual velocity for kinds 0, 3 and 7, and
        // setAnimation refreshes the frames for the new facing.
        if (Battlefield.phase != 0 && facing != directionOf(velX, velY)
            && (velX != 0 || velY != 0)
            && (moveKind == 0 || moveKind == 3 || moveKind == 7)) {

            facing = directionOf(velX, velY);
            setAnimation(animation);
        }

        phase = 1;
        mode = phase;

        // A sprinting holder goes through toggleDribble; otherwise the ball stays at the feet.
        if (hasBall)
            if (phase == 1 && turnPending)
                toggleDribble();
            else
                PhysicsBody.keepBallAtFeet(this);
    }

    /**
     * With redirect set, the unit stops chasing and keeps the ball at its feet. With redirect
     * clear, it gives up possession, pushes the ball ahead and becomes hoveredUnit; releaseControl
     * clears hoveredUnit, so that assignment must come after it.
     */
    private void toggleDribble() {

        if (redirect) {
            hoveredUnit = null;
            PhysicsBody.keepBallAtFeet(this);
        } else {
            releaseControl();
            hoveredUnit = this;
            PhysicsBody.pushBallAhead(this);
        }
    }

    /**
     * Turns at most two facing steps per call, or a half turn at once, choosing the turn animation
     * from the ball and sprint state. Example: facing 0 with wantedFacing 5 gives turnDelta -3,
     * which is clamped to -2, so the facing becomes 6; the next call moves it to 5.
     */
    private void turnStep() {

        // A holder whose ball is above 1024 cannot turn with it, and stands instead.
        if (hasBall && PhysicsBody.ball.altitude > 1024) {
            stand();
            return;
        }

        int stepLen = 4;
        int diff;

        // Any turn other than a one-step turn, and any turn while guarding, stops the unit first.
        if ((diff = turnDelta(facing, wantedFacing)) != 1 && diff != -1
            || inCombat) {
            velX = 0;
            velY = 0;
        }

        if (diff == 3)
            diff = 2;
        else if (diff == -3)
            diff = -2;

        switch (diff) {
            case -3 :
            case 3 :
            case 4 :
                // Half turn: a sprint turn (29) when moving fast or without the ball, and a
                // standing turn (7) otherwise.
                if (phase == 1 && (turnPending || !hasBall)) {
                    facingChanged = true;
                    setAnimation(29);
                    stepLen = 5;
                } else {
                    facingChanged = true;
                    setAnimation(7);
                    stepLen = 4;
                }
                facing = facing + diff & 7;
                break;
            case -2 :
                if (hasBall) {
                    facingChanged = true;
                    setAnimation(4);
                } else if (phase == 1 && turnPending) {
                    facingChanged = true;
                    setAnimation(29);
                    stepLen = 5;
                }
                facing = facing - 2 & 7;
                break;
            case -1 :
            case 1 :
                // One-step turns need no animation and move the ball in a single tick.
                facing = facing + diff & 7;
                stepLen = 1;
                break;
            case 2 :
                if (hasBall) {
                    facingChanged = true;
                    setAnimation(5);
                } else if (phase == 1 && turnPending) {
                    facingChanged = true;
                    setAnimation(29);
                    stepLen = 5;
                }
                facing = facing + 2 & 7;
                break;
        }

        // A holder's ball is moved to a point 1792 in front over stepLen ticks. An AI holder that
        // has finished turning while not moving enters phase 10 for five ticks.
        if (hasBall) {
            if (!selected && facing == wantedFacing && mode != 1) {
                idleUntil = GameUtil.tickCounter + 5L;
                phase = 10;
            }
            stepInDirection(1792, facing);
            PhysicsBody.moveTowards(posX + deltaX, posY + deltaY,
                stepLen);
        }
    }

    /**
     * Knocks the unit into phase 9 until delay ticks have passed; the selected unit recovers at
     * once. Falls (animations 16 and 17) slide on at walkSpeed along the facing, losing a fifth or
     * a ninth of that per tick. Every other stagger stops dead.
     */
    private void stagger(int delay) {

        if (this == selectedUnit)
            delay = 0;

        staggerUntil = GameUtil.tickCounter + delay;

        if (animation == 16 || animation == 17) {

            int div = 5;
            if (animation == 17)
                div = 9;
            scaledStep(walkSpeed, facing);
            velX = deltaX;
            velY = deltaY;
            dragX = -velX / div;
            dragY = -velY / div;

        } else {

            velX = 0;
            velY = 0;
            dragY = 0;
            dragX = 0;
        }

        phase = 9;
        mode = 0;

        // A finished animation is replaced by the standing frame so that the stagger shows; an
        // animation still running plays out.
        if (animationEnded)
            setAnimation(0);
    }

    /**
     * Possibly books the slot derived from previousLeader, then restarts play for the side
     * opposite this board. It is reached from tackleStep, slideStep and the keeper's phase 8.
     */
    private void commitFoul() {
        int roll = GameUtil.randomBetween(0, 100);
        // Booking slots: team 0 uses the player index directly, team 1 is offset by
        // side1BookingBase. Each slot can be booked only once.
        int slot = 1 - board.side == 0 ? previousLeader.playerIndex
                : GameUtil.side1BookingBase + previousLeader.playerIndex;
        // bookedNow is cleared first, so it reports only this foul. A roll below
        // GameUtil.bookingChance books the slot only if it has not been booked before.
        GameUtil.bookedNow = false;

        if (roll < GameUtil.bookingChance && GameUtil.booked[slot] == 0) {

            GameUtil.bookedNow = true;
            GameUtil.booked[slot] = 1;
        }

        // Fouls in the own box give a penalty (phase 8) at the fixed spot ±105472 in front of the
        // fouling side's goal; others give a free kick (phase 7) at the unit.
        if (board.isInOwnBox(posX, posY))
            Battlefield.enterPhase(8, 1 - board.side,
                Battlefield.currentSide == board.side ? -105472
                        : 105472, -1024);
        else
            Battlefield.enterPhase(7, 1 - board.side, posX, posY);

        GameUtil.recordEvent(board.side, GameUtil.EVENT_FOUL);
    }

    /**
     * Runs one tick of a special move in phase 11, according to moveKind. Kind 1 walks to
     * moveX/moveY; kinds 3 and 4 lunge with a drag of a ninth and an eighth of the velocity; the
     * other kinds only set an animation.
     */
    private void specialMoveStep() {

        phase = 11;
        velY = 0;
        velX = 0;
        velY = 0;
        dragX = 0;

        switch (moveKind) {
            case 1 : {

                int range = moveKind == 1 ? 1872 : 468;

                // Kind 1 steps at 1872 scaled by speedScale, and the snap radius (1872 >> 1) + 256
                // = 1192 is scaled by the same ratio.
                arriveRadius = scaledStepTowards(range, moveX - posX, moveY
                                                                   - posY, (range >> 1) + 256);

                velX = deltaX;
                velY = deltaY;

                if (GameUtil.distanceBetween(moveX
                                        - posX, moveY - posY) <= arriveRadius) {
                    arrived = true;
                    posX = moveX;
                    posY = moveY;
                }

                if (arrived)
                    stand();
                else {
                    // The facing turns toward the target only on the tick the order arrives.
                    if (moveRequested && !stuck) {
                        moveRequested = false;
                        facing = directionOf(moveX - posX, moveY - posY);
                    }
                    setAnimation(33);
                    mode = 11;
                }
                break;
            }
            case 2 :

                setAnimation(32);
                mode = 11;
                break;
            case 3 :

                scaledStep(1872, facing);

                velX = deltaX;
                velY = deltaY;

                dragX = -velX / 9;
                dragY = -velY / 9;

                setAnimation(34);
                break;
            case 4 :

                scaledStep(1872, facing);

                velX = deltaX;
                velY = deltaY;

                dragX = -velX / 8;
                dragY = -velY / 8;

                setAnimation(35);
                mode = 11;
                break;
            case 5 :
                setAnimation(36);
                mode = 11;
                break;
            case 6 :
                setAnimation(37);
                break;
            case 7 :
                setAnimation(0);
                break;
            case 9 :
                setAnimation(41);
                break;
        }
    }

    private void startRecovery() {
        phase = 12;
        setAnimation(31);
    }

    /**
     * Asks PhysicsBody whether the ball's predicted path crosses the unit's position, at index 4.
     */
    public final boolean ballInReach(int unused) {
        return PhysicsBody.crossesPredicted(posX, posY, 4);
    }

    /**
     * The same test for a single predicted segment, chosen by index.
     */
    private boolean ballPathNear(int index) {
        return PhysicsBody.crossesPredictedSegment(posX, posY,
            index);
    }

    /**
     * Answers whether the unit can take the loose ball now: true only for a near, low ball or a
     * low ball whose path passes close by. For a guarding unit it also drives the interception: it
     * lowers a ball in the air in guardState 5, fires the queued action when the path comes near,
     * or sets up a volley. Those paths return false.
     */
    public final boolean canTakeBall() {

        if (Battlefield.phase != 0)
            return false;

        if (leader != null)
            return false;

        // The unit that has just released the ball cannot take it back for three ticks, so a kick
        // is not collected by its own kicker.
        if (previousLeader == this && ticksSinceRelease < 3)
            return false;

        if (distance < 20480) {

            // Within 1792, a ball at height 4608 or below is taken directly. Farther out, the ball
            // or its first predicted height must be that low, and its path must pass nearby.
            if (distance <= 1792 && PhysicsBody.ball.altitude <= 4608)
                return true;

            if ((PhysicsBody.ball.altitude <= 4608 || PhysicsBody.predictedAltitude[0] <= 4608)
                && ballPathNear(0))
                return true;
        }

        // Guard branch: it excludes the chaser of a pushed ball and applies only to balls below
        // height 23040.
        if (inCombat && this != hoveredUnit
            && PhysicsBody.ball.altitude < 23040) {


            // State 5 lowers a ball crossing the unit from guardHeight to 3073 over four ticks.
            // Example: guardHeight 7169 at guardTicks 2 gives 3073 + 4097 * 2 / 4 = 5121.
            if (guardState == 5) {
                if (PhysicsBody.state == 1 && ballInReach(4)) {
                    if (guardTicks <= 4)
                        PhysicsBody.ball.altitude = 3073 + (guardHeight
                                                            - 3072)
                                                    * (4 - guardTicks)
                                                    / 4;
                    else
                        PhysicsBody.ball.altitude = 3073;
                }
            } else if (arrived) {

                boolean hit = false;

                // Once after startGuard, a ball in flight whose path comes near at index 4 with a
                // predicted height above 3072 counts as a hit.
                if (guardPending && PhysicsBody.state == 1
                    && ballPathNear(4)) {

                    guardPending = false;

                    if (PhysicsBody.predictedAltitude[2] > 3072)
                        hit = true;
                }

                // The touch is triggered by a hit, by the path coming near index 1 for a queued
                // short pass, or by the path coming near index 3 otherwise. With no action queued
                // the unit waits in state 5; otherwise performQueuedAction runs.
                if (hit || action == 2
                    && ballPathNear(1) || action != 2
                                               && ballPathNear(3)) {
                    if (action == -1) {

                        guardState = 5;
                        guardHeight = PhysicsBody.ball.altitude;
                        guardTicks = 0;

                    } else
                        performQueuedAction();
                }
            } else if (action == 4 && playerIndex != 0
                       && board.startZ == 0) {

                // Volley set-up for a queued shot before arrival, for an outfield unit with no
                // start point yet. The ball must not be launched, its path must cross the target
                // at index 2, and the target must be farther than limit.
                int dist = GameUtil
                        .distanceBetween(PhysicsBody.ball.targetX
                                    - posX, PhysicsBody.ball.targetY
                                              - posY);

                // limit is twice the unit's speed: 3644 with walkSpeed 1822, or 4554 when
                // sprinting with fastSpeed 2277.
                int limit = (turnPending ? fastSpeed
                        : walkSpeed) << 1;

                if (!PhysicsBody.launched
                    && PhysicsBody.crossesPredictedSegment(PhysicsBody.ball.targetX,
                        PhysicsBody.ball.targetY, 2)
                    && dist > limit) {

                    int idx;

                    // The predicted point is chosen as index 2 when isBetween(target, unit, ball)
                    // holds, index 1 when isBetween(unit, target, ball) holds, and index 0
                    // otherwise.
                    if (GameUtil.isBetween(
                        PhysicsBody.ball.targetX,
                        PhysicsBody.ball.targetY, posX,
                        posY, PhysicsBody.ball.posX,
                        PhysicsBody.ball.posY))
                        idx = 2;
                    else if (GameUtil.isBetween(
                        posX, posY,
                        PhysicsBody.ball.targetX,
                        PhysicsBody.ball.targetY,
                        PhysicsBody.ball.posX,
                        PhysicsBody.ball.posY))
                        idx = 1;
                    else
                        idx = 0;

                    // The volley is set up only if that point is within limit + 5120.
                    // board.startX/startY then hold the point, with startZ 1 for a ball below 3072
                    // and 2 otherwise, and kickBall uses it.
                    if (GameUtil
                            .distanceBetween(
                                PhysicsBody.predictedX[idx]
                                - posX,
                                PhysicsBody.predictedY[idx]
                                - posY) < limit
                                            + 5120) {

                        board.startX = PhysicsBody.predictedX[idx];
                        board.startY = PhysicsBody.predictedY[idx];

                        if (PhysicsBody.ball.altitude < 3072)
                            board.startZ = 1;
                        else
                            board.startZ = 2;
                        performQueuedAction();
                    }
                }
            }
        }

        return false;
    }

    /**
     * Called when the unit collects a loose ball. It credits the last tackler and the passer and
     * grants energy, then chooses how the ball is controlled: queued action, sprint pickup, first
     * touch, aimed turn, high-ball cushion or plain trap.
     */
    private void receiveBall() {

        // A teammate's tackle is credited only once its side has the ball; lastTackler is then
        // cleared either way.
        if (lastTackler != null
            && lastTackler.board.side == board.side) {

            lastTackler.score += 2;
            GameUtil.recordEvent(board.side, GameUtil.EVENT_TACKLE_WON);
        }

        lastTackler = null;

        // A pass counts as completed when a different teammate held the ball last and the ball is
        // in PhysicsBody state 0 or 1.
        if (previousLeader != this
            && previousLeader.board.side == board.side
            && (PhysicsBody.state == 0 || PhysicsBody.state == 1)) {

            previousLeader.score++;
            GameUtil.recordEvent(board.side, GameUtil.EVENT_PASS_COMPLETED);

            // A forward pass received past x = 0 in the attacking direction, in open play, earns
            // 20 energy when no opponent is within 8192 of the ball and 10 otherwise. Every other
            // completed pass earns 10.
            if ((board.facingRight
                 && previousLeader.posX < posX && posX > 0 || !board.facingRight
                                                     && previousLeader.posX > posX
                                                     && posX < 0)
                && Battlefield.phase == 0) {

                boolean allClear = true;

                for (int idx = 0; idx < 11; idx++)
                    if (opponentBoard.units[idx].distance < 8192) {
                        allClear = false;
                        break;
                    }

                if (allClear)
                    board.addEnergy(20);
                else
                    board.addEnergy(10);

            } else
                board.addEnergy(10);
        }

        int dirToPlayer = directionOf(PhysicsBody.ball.velX, PhysicsBody.ball.velY);

        // Example: a unit running in direction 2 that meets a ball travelling in direction 6 gets
        // turnDelta(2, 6) = 4, so abs is 4 and the ball is deflected.
        int abs = Math.abs(turnDelta(
            velX == 0 && velY == 0 ? dirToPlayer
                    : directionOf(velX, velY),
            dirToPlayer));

        // A queued action plays the ball first time and ends the method.
        if (performQueuedAction())
            return;

        boolean hasAim;

        if (!(hasAim = aimDir != -1
                       && aimDir != facing)
            && phase == 1 && turnPending) {

            // Sprinting without an aim: the unit takes the ball. A unit that pushed the ball ahead
            // itself goes through toggleDribble again; any other unit switches to keeping the ball
            // at its feet.
            takeControl();
            if (this == previousLeader)
                toggleDribble();
            else {
                turnPending = false;
                redirect = true;
            }

        } else if (previousLeader != this
                   && ticksSinceRelease < (inCombat ? 3 : 5)) {

            // A ball arriving head-on (less than 2 steps off the unit's run reversed) is deflected
            // instead of controlled; a standing unit's run counts as the ball's own direction.
            if (abs > 2) {


                setAnimation(16);
                takeControl();
                releaseControl();
                PhysicsBody.followPath(this);
                stagger(5);

            } else if (hasAim) {
                // Reached when another unit released the ball fewer than 3 ticks ago (5 when the
                // receiver is not guarding) and the ball does not arrive head-on. firstTouch then
                // plays the ball toward the aim, or along the facing when there is no aim.
                wantedFacing = aimDir;
                firstTouch(wantedFacing);

            } else
                firstTouch(facing);

        } else if (hasAim) {
            // With an aim, the unit takes the ball and starts turning with it at once.
            wantedFacing = aimDir;
            takeControl();
            turnStep();
            mode = 0;

        } else if (previousLeader != this
                   && PhysicsBody.ball.altitude > 2048
                   && PhysicsBody.state != 4
                   && PhysicsBody.state != 5) {


            // Another unit's high ball (above 2048, and not in PhysicsBody state 4 or 5) is
            // cushioned: the unit plays animation 9, releases the ball, and setTargetPoint kind 5
            // sends it to a point 512 ahead.
            stand();
            setAnimation(9);
            takeControl();
            releaseControl();
            stepInDirection(512, facing);

            PhysicsBody.setTargetPoint(5, PhysicsBody.ball.posX
                                          + deltaX, PhysicsBody.ball.posY + deltaY, 0);
        } else {

            int steps;

            // Plain trap. A still ball takes 2 ticks. A ball arriving more than one step off the
            // facing takes 4 ticks with animation 8, and is first snapped 1792 ahead if it is
            // close and in state 0. A ball from behind takes 4 ticks with animation 10.
            if (PhysicsBody.ball.velX == 0
                && PhysicsBody.ball.velY == 0)
                steps = 2;
            else if (Math.abs(turnDelta(facing, directionOf(
                PhysicsBody.ball.velX,
                PhysicsBody.ball.velY))) >= 2) {

                if (distance < 1792
                    && PhysicsBody.state == 0) {
                    stepInDirection(1792, facing);
                    PhysicsBody.ball.posX = posX
                                           + deltaX;
                    PhysicsBody.ball.posY = posY
                                           + deltaY;
                }

                setAnimation(8);
                steps = 4;

            } else if (isBehind(
                PhysicsBody.ball.posX,
                PhysicsBody.ball.posY)) {
                setAnimation(10);
                steps = 4;
            } else
                steps = 2;

            stepInDirection(1792, facing);

            takeControl();

            // The ball is eased over that many ticks to a point 1792 ahead plus the unit's own
            // motion over those ticks, so it meets the unit where the unit will be.
            PhysicsBody.moveTowards(
                posX + deltaX
                        + velX
                        * steps,
                posY + deltaY
                        + velY
                        * steps,
                steps);
        }
    }

    /**
     * First touch toward angle. A slow ball (speed up to 1872) already along the facing is trapped
     * at the feet. While walking or sprinting (animations 1 and 30) the ball is knocked 12288
     * ahead. Otherwise it gets a shorter 5120 touch with animation 8.
     */
    private void firstTouch(int angle) {

        // Under controller 61, a ball that comes from another unit stops the receiver first.
        if (previousLeader != this && board.controller == 61)
            stand();

        if (angle == facing
            && GameUtil.distanceBetween(PhysicsBody.ball.velX,
                PhysicsBody.ball.velY) <= 1872) {

            takeControl();
            PhysicsBody.keepBallAtFeet(this);

        } else if (animation == 1 || animation == 30) {

            stepInDirection(12288, angle);
            takeControl();
            releaseControl();
            PhysicsBody.setTargetPoint(5, PhysicsBody.ball.posX
                                          + deltaX, PhysicsBody.ball.posY + deltaY, 0);
        } else {

            stepInDirection(5120, angle);
            setAnimation(8);
            takeControl();
            releaseControl();
            PhysicsBody.setTargetPoint(5, PhysicsBody.ball.posX
                                          + deltaX, PhysicsBody.ball.posY + deltaY, 0);
        }

    }

    /**
     * Plays the queued action off the incoming ball as a forced kick and returns true; returns
     * false when nothing is queued.
     */
    private boolean performQueuedAction() {

        // The order methods overwrite mode, so it is restored before kickBall and the current
        // order survives the first-time kick.
        int savedMode = mode;

        if (action == 2) {
            // Under controller 20 the receiver is looked up along aimDir, which defaults to the
            // facing; otherwise the fixed swap point is used.
            if (board.controller == 20) {

                if (aimDir == -1)
                    aimDir = facing;

                findPassTarget(aimDir, 0);
                orderPass(passTargetX, passTargetY, passReceiver);

            } else
                orderPass(swapX, swapY, -1);
            mode = savedMode;
            kickBall(2, true);
            return true;
        }

        if (action == 3) {
            if (board.controller == 20) {

                if (aimDir == -1)
                    aimDir = facing;

                if (!findPassTarget(aimDir, 2)
                    && inCrossingZone())
                    aimAtGoal();

                orderLongPass(passTargetX, passTargetY, 5120);

            } else
                orderLongPass(swapX, swapY, 5120);
            mode = savedMode;
            kickBall(3, true);
            return true;
        }

        if (action == 4) {
            GameUtil.randomBetween(0, 13312);
            orderShot();
            // Out of range, orderShot falls back to mode 3, so the shot becomes a long kick.
            if (mode == 4) {
                mode = savedMode;
                kickBall(4, true);
            } else {
                mode = savedMode;
                kickBall(3, true);
            }
            return true;
        }

        // With nothing queued and the ball in PhysicsBody state 1, its height is stored in
        // guardHeight and the guard timer restarts.
        if (PhysicsBody.state == 1) {
            guardHeight = PhysicsBody.ball.altitude;
            guardTicks = 0;
        }

        return false;
    }

    /**
     * Starts a kick for newPhase (2 pass, 3 long kick, 4 shot) toward moveX/moveY. forced marks a
     * first-time kick off a loose ball from performQueuedAction; it skips the possession and
     * approach checks.
     */
    private void kickBall(int newPhase, boolean forced) {

        // skipTurn is cleared here and set again only in the animation 13 case below.
        GameUtil.skipTurn = false;

        if (!forced) {
            if (!hasBall) {
                mode = 0;
                return;
            }
            // Outside open play the unit first walks to the ball, and kicks only once within 1792.
            if (Battlefield.phase != 0)
                if (distance > 1792) {
                    stepTowards(walkSpeed, PhysicsBody.ball.posX - posX, PhysicsBody.ball.posY
                                                                           - posY);
                    velX = deltaX;
                    velY = deltaY;
                    moveRequested = false;
                    setAnimation(1);
                    return;
                } else {
                    velX = 0;
                    velY = 0;
                    moveRequested = false;
                }
        }

        // altDiff is the ball's height minus its vertical speed. Above 3072 a non-forced kick
        // waits, and the unit crawls along the ball's motion under it with animation 24.
        int altDiff = PhysicsBody.ball.altitude - PhysicsBody.ball.velAltitude;

        // A suspended ball with this unit in focus starts animation 46 at once, facing the target.
        if (PhysicsBody.suspended && Battlefield.focusUnit == this) {

            phase = newPhase;
            pendingX = moveX;
            pendingY = moveY;
            pendingKind = moveKind;
            facing = directionOf(pendingX - posX, pendingY - posY);
            setAnimation(46);

        } else if (!forced && altDiff > 3072) {


            stepTowards(crawlSpeed, PhysicsBody.ball.velX, PhysicsBody.ball.velY);
            velX = deltaX;
            velY = deltaY;
            setAnimation(24);

        } else {

            // The unit stops, unless this is a non-forced shot in a direction adjacent to its
            // facing, which keeps its run-up.
            if (newPhase != 4 || forced
                    || !isAdjacent(facing, directionOf(moveX - posX, moveY - posY))) {
                velY = 0;
                velX = 0;
            }

            phase = newPhase;
            pendingX = moveX;
            pendingY = moveY;
            pendingKind = moveKind;
            pendingHeight = PhysicsBody.ball.altitude;

            // Volley from the point set up in canTakeBall. The unit faces that point, re-aims a
            // pass or long kick forward if the target lies behind it, caps a far target, and then
            // lunges at the point.
            if (forced && board.startZ != 0) {

                int dx;
                int dy;
                int dz;

                facing = directionOf(board.startX - posX, board.startY - posY);
                wantedFacing = facing;

                if (isBehind(pendingX, pendingY)) {
                    if (newPhase == 2) {
                        findPassTarget(facing, 0);
                        orderPass(passTargetX, passTargetY,
                            passReceiver);
                    } else {
                        findPassTarget(facing, 1);
                        orderLongPass(passTargetX, passTargetY, 5120);
                    }

                    pendingX = moveX;
                    pendingY = moveY;
                    pendingKind = moveKind;
                }

                // A target farther than 51200 is pulled in along the same line to 16 steps of
                // 3200, about 51200 away.
                if (GameUtil.distanceBetween(pendingX
                                        - posX, pendingY - posY) > 51200) {
                    stepTowards(3200, pendingX - posX, pendingY
                                                    - posY);
                    pendingX = posX + (deltaX << 4);
                    pendingY = posY + (deltaY << 4);
                }

                if (board.startZ == 1) {

                    // The lunge aims at a point 5120 from the start point, back toward the unit's
                    // side, opposite the facing. Animation 15 is used for a low ball and 35 for a
                    // high one. dz is half the distance, capped at twice fastSpeed.
                    stepInDirection(5120, facing + 4 & 7);
                    dx = board.startX + deltaX
                         - posX;
                    dy = board.startY + deltaY
                         - posY;
                    dz = GameUtil.distanceBetween(dx
                                             , dy) / 2;
                    setAnimation(15);

                } else {

                    stepInDirection(5120, facing + 4 & 7);
                    dx = board.startX + deltaX
                         - posX;
                    dy = board.startY + deltaY
                         - posY;
                    dz = GameUtil.distanceBetween(dx
                                             , dy) / 2;
                    setAnimation(35);
                }

                if (dz > fastSpeed << 1)
                    dz = fastSpeed << 1;

                stepTowards(dz, dx, dy);

                velX = deltaX;
                velY = deltaY;

                // If the resulting velocity points backward, within one step of the reverse
                // facing, the lunge goes forward along the facing instead.
                if (isAdjacent(directionOf(velX, velY),
                    facing + 4 & 7)) {

                    stepInDirection(dz, facing);
                    velX = deltaX;
                    velY = deltaY;
                }

                // A drag of a fifth of the velocity per tick; startZ is cleared so the set-up is
                // used only once.
                dragX = -velX / 5;
                dragY = -velY / 5;

                board.startZ = 0;

            } else if (forced && PhysicsBody.state == 1
                       && ballPathNear(4)
                       && PhysicsBody.predictedAltitude[2] > 3072) {

                int dy;
                int dx;

                // A forced touch on a ball in flight whose path comes near at index 4 with a
                // predicted height above 3072 becomes the animation 13 touch. The unit takes the
                // ball, a far target is capped in the same way, and skipTurn is set.
                takeControl();

                dx = pendingX - posX;
                dy = pendingY - posY;

                if (GameUtil.distanceBetween(dx
                                        , dy) > 51200) {
                    stepTowards(3200, dx, dy);
                    pendingX = posX + (deltaX << 4);
                    pendingY = posY + (deltaY << 4);
                }

                GameUtil.skipTurn = true;
                setAnimation(13);

            } else {

                if (forced) {

                    PhysicsBody other;

                    // A forced kick is abandoned when GameUtil.hitsSegment, with radius 3072,
                    // matches the other side's capture unit against this unit's and the ball's
                    // positions.
                    if ((other = captureSlots[1 - board.side]) != null
                        && GameUtil.hitsSegment(
                            other.posX, other.posY, posX,
                            posY,
                            PhysicsBody.ball.posX,
                            PhysicsBody.ball.posY,
                            3072))
                        return;

                    takeControl();
                }

                // The kick animation follows the turn needed to face the target. Two or three
                // steps off uses a side kick and turns the facing by two. Within one step it is a
                // straight kick: 11 for passes and for shots with moveKind below 2219, 12 for long
                // kicks, 18 for other shots. A half turn uses a back kick and takes wantedFacing.
                switch (turnDelta(facing, directionOf(pendingX
                                                      - posX, pendingY
                                                           - posY))) {
                    case -3 :
                    case -2 :
                        if (newPhase == 2 || newPhase == 3
                            || newPhase == 4 && moveKind < 2219)
                            setAnimation(19);
                        else if (newPhase == 4)
                            setAnimation(25);
                        facing = facing - 2 & 7;
                        break;
                    case -1 :
                    case 0 :
                    case 1 :
                        if (newPhase == 2
                            || newPhase == 4 && moveKind < 2219)
                            setAnimation(11);
                        else if (newPhase == 3)
                            setAnimation(12);
                        else if (newPhase == 4)
                            setAnimation(18);
                        break;
                    case 2 :
                    case 3 :
                        if (newPhase == 2 || newPhase == 3
                            || newPhase == 4 && moveKind < 2219)
                            setAnimation(20);
                        else if (newPhase == 4)
                            setAnimation(26);
                        facing = facing + 2 & 7;
                        break;
                    case 4 :
                        if (newPhase == 2 || newPhase == 3
                            || newPhase == 4 && moveKind < 2219)
                            setAnimation(22);
                        else if (newPhase == 4)
                            setAnimation(28);
                        facing = wantedFacing;
                        break;

                }
            }
        }

        wantedFacing = facing;

        // A teammate running to receive a short pass (pendingKind is its slot) that is already
        // within 1792 of the target stops there.
        if (newPhase == 2 && pendingKind >= 0 && pendingKind < 11
            && board.units[pendingKind].phase == 1
            && GameUtil.distanceBetween(board.units[pendingKind].posX
                                   - pendingX, board.units[pendingKind].posY - pendingY) <= 1792) {

            board.units[pendingKind].stand();
        }

        // A holder starts moving the ball with the kick at once.
        if (hasBall)
            updateKick();
    }

    /**
     * Keeps the ball on the foot through a kick animation and launches it at segment zone. zone is
     * the release segment for each animation: 1 by default, up to 4 for animations 13, 47 and 108.
     */
    private void updateKick() {

        int zone = 1;

        switch (animation) {
            case 12 :
            case 18 :
                zone = 3;
                break;
            case 13 :
            case 47 :
                zone = 4;
                break;
            case 15 :
                zone = 2;
                break;
            case 22 :
            case 28 :
                zone = 2;
                break;
            case 25 :
            case 26 :
                zone = 2;
                break;
            case 35 :
                zone = 2;
                break;
            case 46 :
                zone = 3;
                break;
            case 49 :
            case 50 :
                zone = 2;
                break;
            case 51 :
            case 52 :
                zone = 3;
                break;
            case 108 :
                zone = 4;
                break;
        }

        final int dist = GameUtil.distanceBetween(
            PhysicsBody.ball.prevPosX - posX,
            PhysicsBody.ball.prevPosY - posY);

        final int dirTo = directionOf(PhysicsBody.ball.prevPosX
                                      - posX, PhysicsBody.ball.prevPosY - posY);

        // If the ball's previous position is closer than distance, the ball is moved back there,
        // and distance and targetFacing are taken from that position.
        if (distance > dist) {
            PhysicsBody.ball.posX = PhysicsBody.ball.prevPosX;
            PhysicsBody.ball.posY = PhysicsBody.ball.prevPosY;
            distance = dist;
            targetFacing = dirTo;
        }

        // For ordinary kicks, the ball stays 1792 in front while it is close and within one step
        // of the facing.
        if (animation != 13 && animation != 47) {

            if (distance < 1792 && Math.abs(turnDelta(facing, targetFacing)) <= 1) {
                stepInDirection(1792, facing);
                PhysicsBody.ball.posX = posX + deltaX;
                PhysicsBody.ball.posY = posY + deltaY;
            }

        } else if (segmentIndex < zone) {

            // Example: zone 4, pendingHeight 2048, segmentIndex 0 and frameTicks 0 give 10240 -
            // 8192 * 4 / 5 = 3687; the height rises toward 10240 as the segments pass.
            PhysicsBody.ball.altitude = 10240 + (pendingHeight - 10240)
                                                * (zone + 1 - segmentIndex - frameTicks - 1) / (zone + 1);

            if (distance < 1792) {
                stepInDirection(1792, facing);
                PhysicsBody.ball.posX = posX + deltaX;
                PhysicsBody.ball.posY = posY + deltaY;
            }

        } else {

            // From segment zone onward the ball sits 1792 in front at height 10240.
            stepInDirection(1792, facing);

            PhysicsBody.ball.altitude = 2560 * 4;
            PhysicsBody.ball.posX = posX + deltaX;
            PhysicsBody.ball.posY = posY + deltaY;
        }

        // On the release tick any set piece ends (Battlefield.phase goes back to 0), control is
        // released, and the ball is launched according to phase.
        if (segmentIndex == zone) {

            if (Battlefield.phase != 0) {
                Battlefield.phase = 0;
                Battlefield.specialMode = false;
            }

            // A suspended ball leaves at height 5120, and is sent by setTargetPoint kind 0 in
            // phase 3.
            if (PhysicsBody.suspended
                && Battlefield.focusUnit == this) {

                releaseControl();
                PhysicsBody.suspended = false;
                PhysicsBody.ball.altitude = 2560 * 2;

                if (phase == 3) {

                    PhysicsBody.setTargetPoint(0, pendingX,
                        pendingY, 0);
                    GameUtil.recordEvent(board.side, GameUtil.EVENT_PASS);
                }

            } else if (animation == 13) {

                // Animation 13 sends passes and long kicks with kind 0, and shots with kind 2.
                releaseControl();

                if (phase == 2 || phase == 3) {

                    PhysicsBody.setTargetPoint(0, pendingX,
                        pendingY, 0);
                    GameUtil.recordEvent(board.side, GameUtil.EVENT_PASS);

                } else if (phase == 4) {

                    PhysicsBody.setTargetPoint(2, pendingX,
                        pendingY, pendingKind);
                    score += 2;
                    GameUtil.recordEvent(board.side, 0);

                    if (pendingY > -11520 && pendingY < 11520
                        && pendingKind < 11776
                        && (board.facingRight ? pendingX > posX : pendingX < posX))
                        GameUtil.recordEvent(board.side, GameUtil.EVENT_SHOT_ON_TARGET);
                }

            } else {

                releaseControl();

                if (phase == 2) {

                    PhysicsBody.setTargetPoint(0, pendingX,
                        pendingY, 0);
                    GameUtil.recordEvent(board.side, GameUtil.EVENT_PASS);

                } else if (phase == 3) {

                    PhysicsBody.setTargetPoint(1, pendingX,
                        pendingY, pendingKind);
                    GameUtil.recordEvent(board.side, GameUtil.EVENT_PASS);

                } else if (phase == 4) {

                    PhysicsBody.setTargetPoint(2, pendingX,
                        pendingY, pendingKind);
                    score += 2;
                    GameUtil.recordEvent(board.side, 0);

                    if (pendingY > -11520 && pendingY < 11520
                        && pendingKind < 11776
                        && (board.facingRight ? pendingX > posX : pendingX < posX))
                        GameUtil.recordEvent(board.side, GameUtil.EVENT_SHOT_ON_TARGET);
                }
            }
        }
    }

    /**
     * Tackle resolution: success needs range (5120 in the zone, else tackleReach or at least 4096)
     * and facing, then a coin toss; a tackle from behind can become a foul.
     */
    private void tackleStep() {

        if (leader == null || leader.board.side == board.side) {
            mode = 0;
            return;
        }

        boolean ok;

        if (playerIndex == 0 && board.isInOwnBox(posX, posY))
            ok = distance <= 5120;
        else {

            // Against a keeper holder, or on difficulty 2 under controller 61, the tackler turns
            // to face the ball automatically.
            if (leader.playerIndex == 0
                || GameUtil.difficulty == 2
                && board.controller == 61)
                facing = targetFacing;

            // Range and facing make the tackle possible; a 0 from randomBetween(0, 1) then cancels
            // it.
            if ((ok = (4096 > tackleReach ? distance <= 4096 : distance <= tackleReach)
                      && isAdjacent(facing,
                          targetFacing))
                && GameUtil.randomBetween(0, 1) == 0)
                ok = false;

            // A successful tackle from behind, within 4096 and facing the holder's way, becomes a
            // foul when randomBetween(0, 4) gives 0; the holder falls with animation 17.
            if (ok
                && GameUtil
                        .distanceBetween(posX
                                    - leader.posX, posY - leader.posY) < 4096
                && leader.isBehind(posX, posY)
                && isAdjacent(facing,
                    leader.facing)
                && GameUtil.randomBetween(0, 4) == 0) {

                ok = false;
                leader.setAnimation(17);
                leader.velX = 0;
                leader.velY = 0;
                commitFoul();
            }
        }

        if (ok) {

            int delay;

            // Example: with leader.stopDelay 12 and a light fall (delay 5), a selected holder
            // stays down 9 ticks and an AI holder 18. The heavy fall's 20 is already above both.
            if (GameUtil.randomBetween(0, 3) == 0) {
                leader.setAnimation(17);
                delay = 20;
            } else {
                leader.setAnimation(16);
                delay = 5;
            }

            if (leader.selected) {
                if (leader.stopDelay * 3 / 4 > delay)
                    delay = leader.stopDelay * 3 / 4;
            } else if (leader.stopDelay * 3 / 2 > delay)
                delay = leader.stopDelay * 3 / 2;

            // On difficulty 0 a selected tackler keeps the holder down six ticks longer.
            if (selected && GameUtil.difficulty == 0)
                delay += 6;

            leader.stagger(delay);
            // The holder releases first, so previousLeader below is the tackled unit.
            leader.releaseControl();

            // A keeper's dive tackle (phase 7) keeps the ball. It becomes a foul when the keeper
            // faces within one step of the holder's way and randomBetween(0, 9) comes out below 2.
            if (phase == 7) {
                takeControl();
                if (Math.abs(turnDelta(facing,
                    previousLeader.facing)) <= 1
                    && GameUtil.randomBetween(0, 9) < 2)
                    commitFoul();

            } else {

                Unit pick = null;

                // Otherwise the ball runs loose: either toward one of the two units, chosen by a
                // coin toss, or knocked 5120 ahead along the tackler's facing. The coin toss is
                // used when both face the same way, or on difficulty above 0 when the tackler is
                // not behind the holder and randomBetween(0, 2) gives 0.
                if (GameUtil.difficulty != 0
                    && !previousLeader.isBehind(posX, posY)
                    && GameUtil.randomBetween(0, 2) == 0 || facing == previousLeader.facing)
                    if (GameUtil.randomBetween(0, 1) == 0)
                        pick = previousLeader;
                    else
                        pick = this;

                takeControl();
                releaseControl();

                if (pick != null) {
                    PhysicsBody.ball.velX = 5616;
                    PhysicsBody.ball.velY = 5616;
                    PhysicsBody.followPath(pick);

                } else {

                    stepInDirection(5120, facing);
                    PhysicsBody.setTargetPoint(5, PhysicsBody.ball.posX
                                                  + deltaX, PhysicsBody.ball.posY + deltaY, 0);
                }

                lastTackler = this;

                // On difficulty 0 the selected tackler is given order 3.
                if (selected && GameUtil.difficulty == 0)
                    order = 3;
            }
        }
    }

    private void reactToTackle() {

        if (Battlefield.phase != 0)
            return;

        // In open play, a tackle with the ball left loose and a last holder sharing this unit's
        // playerIndex gives this board 20 energy and makes the opponent spend 10. When an outfield
        // holder is still moving, this outfield unit is within 8192 of the ball, and the holder is
        // nearer this board's own end, the holder's board gains 20.
        if (leader == null && previousLeader.playerIndex == playerIndex) {

            board.addEnergy(20);
            opponentBoard.spendEnergy(10);

        } else if (leader != null && leader.playerIndex != 0
                   && playerIndex != 0 && leader.animation != 0
                   && distance < 8192
                   && (board.facingRight ? leader.posX < posX : leader.posX > posX))
            leader.board.addEnergy(20);
    }

    /**
     * Slide contact test. The unit always slows under friction. A contact from behind with
     * matching facings is always a foul. Otherwise a 0 from randomBetween(0, 1) means a heavy
     * fall, the holder's speed is halved, and the ball runs loose to one of the two units or 5120
     * ahead.
     */
    private void slideStep() {

        applyFriction();

        if (leader == null || leader.board.side == board.side) {
            mode = 0;
            return;
        }

        boolean ok;

        if ((ok = isAdjacent(targetFacing, facing)
                  && distance <= 5120)
            && leader.isBehind(posX, posY)
            && isAdjacent(facing, leader.facing)) {
            leader.setAnimation(17);
            leader.velX = 0;
            leader.velY = 0;
            commitFoul();
            ok = false;
        }

        if (ok) {

            int delay;

            if (GameUtil.randomBetween(0, 1) == 0) {
                leader.setAnimation(17);
                delay = 20;
            } else {
                leader.setAnimation(16);
                delay = 5;
            }

            leader.velX >>= 1;
            leader.velY >>= 1;

            Unit pick = null;

            if (!leader.isBehind(posX, posY)
                && GameUtil.randomBetween(0, 2) == 0)
                if (GameUtil.randomBetween(0, 1) == 0)
                    pick = leader;
                else
                    pick = this;

            if (leader.selected) {
                if (leader.stopDelay * 3 / 4 > delay)
                    delay = leader.stopDelay * 3 / 4;
            } else if (leader.stopDelay * 3 / 2 > delay)
                delay = leader.stopDelay * 3 / 2;

            leader.stagger(delay);
            leader.releaseControl();
            takeControl();
            releaseControl();

            if (pick != null) {
                PhysicsBody.ball.velX = 5616;
                PhysicsBody.ball.velY = 5616;
                PhysicsBody.followPath(pick);

            } else {
                stepInDirection(5120, facing);
                PhysicsBody.setTargetPoint(5, PhysicsBody.ball.posX
                                              + deltaX, PhysicsBody.ball.posY + deltaY, 0);
            }
            lastTackler = this;
        }
    }

    /**
     * Finds the nearest teammate in direction dir, or one step either side, whose distance lies
     * inside the band for kind, and writes passTargetX/Y and passReceiver; returns true when one
     * is found. Bands: kind 0 from 5120 to 89600, kinds 1, 2 and 5 from 30720 to 122880, kind 4
     * from 2560 to 179200, kind 6 from 61440 to 122880.
     */
    public final boolean findPassTarget(int dir, int kind) {

        int minDist;
        int maxDist;
        int fallback;

        if (kind == 0) {

            minDist = 5120;
            maxDist = 89600;
            fallback = 25600;

        } else if (kind == 1) {

            minDist = 30720;
            maxDist = 122880;
            fallback = 76800;

        } else if (kind == 2 || kind == 5) {

            minDist = 30720;
            maxDist = 122880;
            fallback = 76800;

        } else if (kind == 3) {

            // Kind 3 never looks for a teammate; the target is 122880 ahead of the ball.
            stepInDirection(122880, dir);
            passTargetX = PhysicsBody.ball.posX + deltaX;
            passTargetY = PhysicsBody.ball.posY + deltaY;
            passReceiver = -1;

            return false;

        } else if (kind == 4) {

            minDist = 2560;
            maxDist = 179200;
            fallback = 25600;

        } else if (kind == 6) {

            minDist = 61440;
            maxDist = 122880;
            fallback = 76800;

        } else
            return false;

        int bestDist = 0;
        int bestIdx = -1;
        int hitX = 0;
        int hitY = 0;

        for (int idx = 0; idx < 11; idx++) {

            // Skips this unit itself.
            if (idx == playerIndex)
                continue;

            // Kinds 4 and 6 skip the keeper and the holder's slot, so leader must not be null, and
            // they measure from this unit. The other kinds measure from the ball, using the
            // candidate's distance and its targetFacing turned round.
            if ((kind == 4 || kind == 6)
                && (leader.playerIndex == idx || idx == 0))
                continue;

            Unit cand = board.units[idx];

            for (int part = 0; part < 2; part++) {

                if (part == 0) {

                    int cx = cand.posX;
                    int cy = cand.posY;
                    int candDir;
                    int candDist;

                    if (kind == 4 || kind == 6) {
                        candDir = directionOf(cx - posX, cy - posY);
                        candDist = GameUtil.distanceBetween(cx - posX, cy - posY);
                    } else {
                        candDir = cand.targetFacing + 4 & 7;
                        candDist = cand.distance;
                    }

                    if (isAdjacent(candDir, dir)) {
                        // Kind 5 also remembers the last teammate in the cone, whatever its
                        // distance, for the fallback.
                        if (kind == 5) {
                            hitX = cx;
                            hitY = cy;
                            bestIdx = idx;
                        }

                        // Only a strictly nearer candidate wins, so ties keep the lower slot.
                        // Example: kind 0 with teammates at 3000 and 40000 in the cone picks the
                        // second, because the first is too close.
                        if (candDist >= minDist && candDist <= maxDist
                            && (bestDist == 0 || candDist < bestDist)) {
                            passTargetX = cx;
                            passTargetY = cy;
                            passReceiver = idx;
                            bestDist = candDist;
                        }
                    }
                }
            }
        }

        if (bestDist == 0) {
            if (kind == 5 && bestIdx != -1) {
                // The kind 5 fallback points 76800 toward that teammate. The offset is divided by
                // 16 first: 76800 times 140000 exceeds the int range inside stepTowards, but 76800
                // times 8750 does not.
                stepTowards(fallback,
                    hitX - PhysicsBody.ball.posX >> 4,
                    hitY - PhysicsBody.ball.posY >> 4);
                passTargetX = PhysicsBody.ball.posX + deltaX;
                passTargetY = PhysicsBody.ball.posY + deltaY;
                passReceiver = -1;

                return true;
            }

            // With no receiver, the target is fallback ahead of the ball along dir, and
            // passReceiver is -1.
            stepInDirection(fallback, dir);
            passTargetX = PhysicsBody.ball.posX + deltaX;
            passTargetY = PhysicsBody.ball.posY + deltaY;
            passReceiver = -1;

            return false;

        } else
            return true;
    }

    /**
     * Returns the teammate within 76800 whose screen bearing from the ball is closest to aimDir in
     * degrees, up to 45; returns null when none qualifies. The difference is wrapped by one turn,
     * and ties go to the later slot because >= is used.
     */
    public final Unit findPlayerByAngle(int aimDir) {

        int bestDiff = 45;
        Unit best = null;

        for (int idx = 0; idx < 11; idx++) {

            if (idx == playerIndex
                || GameUtil.distanceBetween(board.units[idx].posX
                                       - posX, board.units[idx].posY - posY) > 76800)
                continue;

            Unit cand;
            int diff;

            if ((diff = aimDir - GameUtil.angleOf((cand = board.units[idx]).screenX
                                                  - PhysicsBody.ball.screenX, cand.screenY - PhysicsBody.ball.screenY, GameUtil
                                                          .distanceBetween(cand.screenX - PhysicsBody.ball.screenX,
                                                              cand.screenY - PhysicsBody.ball.screenY))) > 180)
                diff -= 360;
            else if (diff <= -180)
                diff += 360;

            int absDiff = diff >= 0 ? diff : -diff;

            if (bestDiff >= absDiff) {
                bestDiff = absDiff;
                best = cand;
            }
        }

        return best;
    }

    /**
     * Returns true from 53248 onward in the board's orientation. It then sets scanLow/scanHigh to
     * a band around posY / 4 that widens with the unit's distance from the far end and with its
     * facing.
     */
    public final boolean inShootingRange() {

        int goalDist;

        if ((goalDist = board.orient(posX)) >= 53248) {

            int dirNow = facing;

            // For a board facing left the facing is mirrored (8 - f), so the same rules serve both
            // ends.
            if (!board.facingRight)
                dirNow = 8 - dirNow & 7;

            // Example: goalDist 94208 gives 24 + 37 * 40960 / 81920 = 42; facing 2 adds nothing,
            // so posY 8000 gives a band from 2000 - 10752 to 2000 + 10752.
            int span = 24 + 37 * (135168 - goalDist) / 81920;

            // Facing straight along y adds 16; facing backward (5 to 7 after mirroring) adds 32.
            if (dirNow == 0 || dirNow == 4)
                span += 16;
            else if (dirNow == 5 || dirNow == 6 || dirNow == 7)
                span += 32;

            int spanFixed = span << 8;
            // The centre moves 8192 in the facing's y direction for facings 0 and 4, and 4096 for
            // the diagonals.
            int centerY = posY >> 2;

            if (dirNow == 0)
                centerY -= 8192;
            else if (dirNow == 4)
                centerY += 8192;
            else if (dirNow == 1 || dirNow == 7)
                centerY -= 4096;
            else if (dirNow == 3 || dirNow == 5)
                centerY += 4096;

            scanLow = centerY - spanFixed;
            scanHigh = centerY + spanFixed;

            return true;
        }

        return false;
    }

    /**
     * Returns the team's unit nearest the ball among slots 1 to 10, or 0 to 10 with includeFirst.
     * Unit 10 is the starting best, and the strict < keeps earlier winners on ties.
     */
    public static Unit closestToBall(int team, boolean includeFirst) {

        Unit best;
        int bestDist = (best = Battlefield.boards[team].units[10]).distance;

        for (int idx = includeFirst ? 0 : 1; idx < 10; idx++) {

            Unit cand;

            if ((cand = Battlefield.boards[team].units[idx]).distance < bestDist) {

                bestDist = (best = cand).distance;
            }
        }

        return best;
    }

    /**
     * Keeps the two units contesting the ball from overlapping in open play. It picks a pair
     * (first, best) and, when they are within 3584, pushes best aside or back until they are about
     * 3072 apart, marking best as stuck.
     */
    public static void resolveUnitCollisions() {

        if (Battlefield.phase != 0)
            return;

        Unit best = null;
        Unit first;

        // Ball loose: one unit per side is taken, the capture unit if one is set, else the
        // nearest. first comes from the side that did not hold the ball last, and the two are
        // swapped if needed so that first has the higher walkSpeed.
        if (leader == null) {

            Unit cand0;

            if (captureSlots[0] == null)
                cand0 = closestToBall(0, true);
            else
                cand0 = captureSlots[0];

            Unit cand1;

            if (captureSlots[1] == null)
                cand1 = closestToBall(1, true);
            else
                cand1 = captureSlots[1];

            if (previousLeader == null) {
                first = cand0;
                best = cand1;
            } else {

                first = previousLeader.board.side == 0 ? cand1 : cand0;
                best = previousLeader.board.side == 0 ? cand0 : cand1;
            }

            if (first != null && best != null
                && first.walkSpeed < best.walkSpeed) {

                Unit swap = best;
                best = first;
                first = swap;
            }

        } else {

            // Ball held: first is the holder. best is the opponent with role 7 when the holder's
            // opponents use controller 61, else selectedUnit, else the opponent nearest the ball.
            first = leader;

            if (leader.opponentBoard.controller == 61) {
                for (int idx = 0; idx < 11; idx++)
                    if (leader.opponentBoard.units[idx].role == 7) {
                        best = leader.opponentBoard.units[idx];
                        break;
                    }
            } else
                best = selectedUnit;

            if (best == null)
                best = closestToBall(1 - first.board.side, true);
        }

        if (first != null && best != null) {

            // No push while best is sliding, fallen or recovering (animations 15, 17 and 31).
            if (best.animation == 15 || best.animation == 17 || best.animation == 31)
                ;
            else if (GameUtil.distanceBetween(
                first.posX - best.posX,
                first.posY - best.posY) <= 3584) {
                boolean moved = false;

                int dirBA = directionOf(best.posX - first.posX,
                    best.posY - first.posY);
                int speedCap = GameUtil.distanceBetween(best.velX, best.velY);
                int backDir;

                // best in front of first: best is moved sideways to whichever side of first it
                // stands on, 512 at a time, until they are 3072 apart. If best is dead ahead,
                // first also steps back diagonally and is marked stuck.
                if (!first.isBehind(best.posX,
                    best.posY)) {

                    backDir = first.facing;
                    final int sideDir;

                    if (first.isRightOf(best.posX, best.posY,
                        first.facing)) {
                        sideDir = first.facing + 1 & 7;
                        if (dirBA == first.facing)
                            backDir = first.facing - 1 & 7;
                    } else {
                        sideDir = first.facing - 1 & 7;
                        if (dirBA == first.facing)
                            backDir = first.facing + 1 & 7;
                    }

                    stepInDirection(512, sideDir);

                    best.posX += deltaX;
                    best.posY += deltaY;

                    moved = true;

                    if (dirBA == first.facing) {
                        stepInDirection(512, backDir);

                        first.posX += deltaX;
                        first.posY += deltaY;

                        first.moveRequested = true;
                        first.stuck = true;
                    }

                    while (GameUtil.distanceBetween(
                        first.posX - best.posX,
                        first.posY - best.posY) < 3072) {

                        stepInDirection(512, sideDir);

                        best.posX += deltaX;
                        best.posY += deltaY;
                    }

                } else if (isAdjacent(best.facing, directionOf(
                               first.posX - best.posX,
                               first.posY - best.posY))
                           && speedCap > GameUtil.distanceBetween(first.velX,
                               first.velY)) {

                    // best behind first, moving toward it and faster than first: best is placed
                    // 3072 to the side of first.
                    final int sideDir;

                    if (best.isRightOf(first.posX, first.posY, best.facing))
                        sideDir = dirBA + 1 & 7;
                    else
                        sideDir = dirBA - 1 & 7;

                    stepInDirection(3072, sideDir);

                    best.posX = first.posX + deltaX;
                    best.posY = first.posY + deltaY;

                    best.moveRequested = true;
                    best.stuck = true;
                }

                // If first's last step passed within 3072 of best, best is placed 3072 to first's
                // side.
                if (GameUtil.hitsSegment(best.posX, best.posY,
                    first.prevPosX, first.prevPosY, first.posX, first.posY,
                    3072)) {

                    final int sideDir;

                    if (first.isRightOf(best.posX, best.posY,
                        first.facing))
                        sideDir = first.facing + 1 & 7;
                    else
                        sideDir = first.facing - 1 & 7;

                    stepInDirection(3072, sideDir);

                    best.posX = first.posX + deltaX;
                    best.posY = first.posY + deltaY;

                    moved = true;
                }

                // best may move at most twice its own speed in one tick; beyond that it is put
                // halfway back to its previous position.
                if (GameUtil.distanceBetween(best.posX
                                        - best.prevPosX, best.posY - best.prevPosY) > speedCap << 1) {
                    best.posX = (best.posX + best.prevPosX) / 2;
                    best.posY = (best.posY + best.prevPosY) / 2;
                }

                // A final push along the line between the two restores a 3072 gap.
                if (GameUtil.distanceBetween(best.posX
                                        - first.posX, best.posY - first.posY) < 3072) {

                    stepTowards(3072, best.posX - first.posX,
                        best.posY - first.posY);
                    best.posX = first.posX + deltaX;
                    best.posY = first.posY + deltaY;

                    moved = true;
                }

                // A pushed best loses its step, and either turns back toward the ball or drops its
                // order.
                if (moved) {
                    best.moveRequested = true;
                    best.stuck = true;
                    if (best.facing != best.targetFacing)
                        best.setWantedFacing(-1);
                    else
                        best.resetOrders(false);
                }

            }

        }

    }

    /**
     * Starts a keeper dive (phase 7): at the ball when someone holds it, else at diveTargetX/Y and
     * diveHeight. It chooses the animation by distance and height and sets chaseLevel.
     * redirectFlag marks the dive ordered by a tackle.
     */
    private void dive(boolean redirectFlag) {

        // In the shoot-out (period 100) a dive happens only for the penalty kick.
        if (GameUtil.period == 100 && !Battlefield.penaltyKick)
            return;

        stallTicks = 0;
        chaseLevel = redirectFlag ? -2 : -1;

        velX = 0;
        velY = 0;

        phase = 7;

        int pointX;
        int pointY;
        int pointHeight;

        if (leader != null) {
            pointX = PhysicsBody.ball.posX;
            pointY = PhysicsBody.ball.posY;
            pointHeight = PhysicsBody.ball.altitude;
        } else {
            pointX = diveTargetX;
            pointY = diveTargetY;
            pointHeight = diveHeight;
        }

        final int dist = GameUtil.distanceBetween(pointX
                                             - posX, pointY - posY);

        final int dir = directionOf(pointX - posX, pointY - posY);

        int aim = targetFacing;
        int diff = turnDelta(facing, dir);

        // Close dives (under 5120): a ball higher than 6144 gives 100, a distance under 2560 gives
        // 101, and anything else gives 102 or 103 by turn side. Example: a ball 3000 away at
        // height 2000 with a clockwise turn gives 102 and chaseLevel 3.
        if (!redirectFlag && dist < 5120) {
            if (pointHeight > 6144) {
                setAnimation(100);
                chaseLevel = 2;
            } else if (dist < 2560) {
                setAnimation(101);
                chaseLevel = 2;
            } else {
                setAnimation(diff < 0 ? 103 : 102);
                chaseLevel = 3;
            }
        } else if (!redirectFlag && dist >= 5120) {
            // From 5120 to 10240: a sideways dive with a small push, or in a penalty kick a fixed
            // ±1280 in y by Battlefield.penaltyDir. Farther away: the animation only, with no
            // push, and chaseLevel stays -1.
            if (dist < 10240) {
                if (Battlefield.penaltyKick) {
                    if (Battlefield.penaltyDir == 1)
                        velY = 256 * 5;
                    else if (Battlefield.penaltyDir == -1)
                        velY = -256 * 5;
                } else {
                    stepInDirection(256, aim);
                    velX = deltaX;
                    velY = deltaY;
                }
                if (diff < 0)
                    setAnimation(103);
                else
                    setAnimation(102);
                chaseLevel = 3;
            } else if (diff < 0)
                setAnimation(103);
            else
                setAnimation(102);
        } else {
            if (redirectFlag)
                stepInDirection(256, facing);
            else
                stepInDirection(256, aim);

            velX = deltaX;
            velY = deltaY;

            if (diff < 0) {
                if (pointHeight > 6144) {
                    setAnimation(105);
                    chaseLevel = 4;
                } else {
                    setAnimation(103);
                    chaseLevel = 3;
                }
            } else if (pointHeight > 6144) {
                setAnimation(104);
                chaseLevel = 4;
            } else {
                setAnimation(102);
                chaseLevel = 3;
            }

        }

        // Clearing penaltyKick means only one dive uses it.
        Battlefield.penaltyKick = false;

    }

    /**
     * Keeper only. True in open play at least three ticks after any release, with the ball loose
     * and not last owned by the keeper's own outfield. The keeper must be in its own box, within
     * 4096 of the ball and facing within two steps of it, with the ball below 3072.
     */
    private boolean shouldCatch() {

        if (Battlefield.phase != 0)
            return false;

        if (playerIndex != 0)
            return false;

        if (ticksSinceRelease < 3)
            return false;

        boolean noLeader = leader == null
                           && (lastOwned == null
                               || lastOwned.board.side != board.side);

        boolean nearOk = distance < 4096
                        && Math.abs(turnDelta(targetFacing, facing)) < 3
                        && PhysicsBody.ball.altitude < 3072;

        if (noLeader && board.isInOwnBox(posX, posY) && nearOk)
            return true;
        else
            return false;
    }

    /**
     * Catch: the ball is placed on the keeper with the keeper's now-zero velocity, phase and mode
     * become 8, and animation 101 plays.
     */
    private void catchBall() {

        velX = 0;
        velY = 0;
        phase = 8;
        mode = phase;

        setAnimation(101);

        PhysicsBody.ball.posX =
            posX;
        PhysicsBody.ball.posY =
            posY;
        PhysicsBody.ball.altitude =
            altitude;
        PhysicsBody.ball.velX =
            velX;
        PhysicsBody.ball.velY =
            velY;
        PhysicsBody.ball.velAltitude =
            velAltitude;

        takeControl();
    }

    /**
     * The keeper holds the ball: it stops, pins and hides the ball at height 10240, faces the
     * attacked end and plays animation 107.
     */
    private void holdBall() {

        velX = 0;
        velY = 0;

        PhysicsBody.resetPosition(posX, posY);

        PhysicsBody.ball.altitude = 2560 * 4;
        phase = 8;
        mode = phase;
        facing = board.facingRight ? 2 : 6;
        wantedFacing = facing;
        PhysicsBody.hidden = true;
        setAnimation(107);
    }

    /**
     * True while nobody holds the ball, the keeper was the last holder and is playing the 108
     * kick, and ticksSinceRelease is still 0.
     */
    public static boolean isKeeperKicking() {
        if (leader == null && previousLeader != null
            && previousLeader.playerIndex == 0
            && previousLeader.animation == 108
            && ticksSinceRelease == 0)
            return true;
        return false;
    }

    /**
     * Moves input to this unit. The previously selected unit loses its queued action, aim and
     * order. Each new selection resets commandState, lastAimDir and order, but a keeper keeps its
     * current mode.
     */
    public final void select() {

        if (selectedUnit != this) {

            if (selectedUnit != null) {
                selectedUnit.aimDir = -1;
                selectedUnit.action = -1;
                selectedUnit.selected = false;
                selectedUnit.turnPending = false;
                selectedUnit.pathBlocked = false;
                selectedUnit.resetOrders(false);
            }

            selected = true;
            selectedUnit = this;

            if (playerIndex != 0)
                resetOrders(false);

            lastAimDir = -1;
            turnPending = false;
            redirect = true;
            commandState = 0;
            order = -1;
        }
    }

    public static void deselect() {
        if (selectedUnit != null) {
            selectedUnit.aimDir = -1;
            selectedUnit.action = -1;
            selectedUnit.pathBlocked = false;
            selectedUnit.selected = false;
            selectedUnit.resetOrders(false);
            selectedUnit = null;
        }
        commandState = 0;
    }

    /**
     * Aims at the goal centre (x from board.orient(135168), y = 0) with kind 5. If no teammate
     * lies in that cone, it falls back to a kind 2 search straight along y toward y = 0: direction
     * 0 for positive y, 4 for negative y.
     */
    private void aimAtGoal() {

        int dir = directionOf(board.orient(135168)
                              - posX, 0 - posY);

        final int fallbackDir = posY > 0 ? 0 : 4;

        if (!findPassTarget(dir, 5))
            findPassTarget(fallbackDir, 2);
    }

    /**
     * Gives this unit the ball, in this order: the old holder is demoted to previousLeader, the
     * counters reset, the selection moves for controller 20, the guards and every queued action,
     * aim and order on both boards are cleared, and finally an offside capture unit triggers a
     * restart.
     */
    public final void takeControl() {

        if (leader != null) {
            leader.hasBall = false;
            previousLeader = leader;
        }

        hasBall = true;
        leader = this;

        possessionTicks = 0;

        // Collecting a pushed ball starts possessionTicks at 3 instead of 0.
        if (hoveredUnit != null) {
            hoveredUnit = null;
            possessionTicks = 3;
        }

        if (board.controller == 20)
            select();

        clearGuards();

        clearPath = false;

        for (int idx = 0; idx < 11; idx++) {
            Battlefield.playerBoard.units[idx].aimDir = -1;
            Battlefield.playerBoard.units[idx].action = -1;
            Battlefield.playerBoard.units[idx].order = -1;
            Battlefield.enemyBoard.units[idx].aimDir = -1;
            Battlefield.enemyBoard.units[idx].action = -1;
            Battlefield.enemyBoard.units[idx].order = -1;
            Battlefield.playerBoard.units[idx].pathBlocked = false;
            Battlefield.enemyBoard.units[idx].pathBlocked = false;
        }

        // When the opponents use controller 20, the nearest outfield unit of team 0 is selected.
        if (opponentBoard.controller == 20)
            closestToBall(0, false).select();

        // An offside capture unit that takes the ball restarts play in phase 6 for the other side,
        // unless Battlefield.fromThrowIn is set or both prevPhase and phase are 3. Otherwise
        // offsideUnit and fromThrowIn are cleared.
        if (offsideUnit == this && !Battlefield.fromThrowIn) {
            if (Battlefield.prevPhase != 3 || Battlefield.phase != 3) {

                Battlefield.enterPhase(6, 1 - board.side, posX, posY);
                GameUtil.recordEvent(board.side, GameUtil.EVENT_RESTART);
            }
        } else {
            offsideUnit = null;
            Battlefield.fromThrowIn = false;
        }
    }

    /**
     * Releasing keeps lastOwned only for units with playerIndex not 0, so the keeper never counts as an
     * owner for catch checks.
     */
    public final void releaseControl() {

        // The keeper's hidden ball is shown again when the keeper lets go.
        if (playerIndex == 0 && leader == this)
            PhysicsBody.hidden = false;

        hasBall = false;

        if (playerIndex != 0)
            lastOwned = leader;

        previousLeader = leader;
        leader = null;
        hoveredUnit = null;
        // Restarts the three-tick windows in canTakeBall and shouldCatch that block taking the
        // ball back.
        ticksSinceRelease = 0;
    }

    /**
     * Makes this unit its side's capture unit. The old capture unit stops guarding, guardState
     * restarts at 1, any volley set-up is cleared, and guardPending allows one early height check.
     */
    public final void startGuard() {

        if (!inCombat) {

            if (captureSlots[board.side] != null)
                captureSlots[board.side].inCombat = false;

            inCombat = true;
            guardTicks = 0;

            guardState = 1;

            // Offside is checked only when the unit newly takes the slot.
            if (captureSlots[board.side] != this && Battlefield.isOffside(this))
                offsideUnit = this;

            captureSlots[board.side] = this;

            board.startZ = 0;
            turnPending = false;
            redirect = true;
            guardPending = true;
        }
    }

    public static void clearGuards() {

        if (captureSlots[0] != null) {
            captureSlots[0].inCombat = false;
            captureSlots[0].guardState = 0;
            captureSlots[0] = null;
        }

        if (captureSlots[1] != null) {
            captureSlots[1].inCombat = false;
            captureSlots[1].guardState = 0;
            captureSlots[1] = null;
        }
    }

    /**
     * Sets the animation id and its looping flag and, for listed ids, the sprite frame: a base
     * frame plus a facing offset, mirrored with flipX for facings 5 to 7. Unlisted ids change only
     * animation and looping.
     */
    private void setAnimation(int anim) {

        int value = 0;

        animation = anim;

        looping = animation == 0 || animation == 1
                        || animation == 23 || animation == 24
                        || animation == 30 || animation == 32
                        || animation == 33 || animation == 36
                        || animation == 39 || animation == 41;

        // Base frame of each animation in the sprite sheet
        switch (anim) {
            case 0 :
                // Standing frame 102 (103 for positive y) applies only outside open play, to the
                // focus unit of the attacking side once roundPhase reaches 4, in phase 3.
                if (playerIndex == 0)
                    value = 0;
                else if (Battlefield.phase == 0)
                    value = 0;
                else if (board.side == Battlefield.attackSide
                         && playerIndex == Battlefield.focusIndex
                         && Battlefield.roundPhase >= 4)
                    value = Battlefield.phase == 3 ? 102 : 0;
                break;
            case 1 :
                value = 42;
                break;
            case 4 :
            case 5 :
                if (hasBall)
                    value = 35;
                break;
            case 6 :
            case 7 :
                if (hasBall)
                    value = 39;
                else
                    value = 72;
                break;
            case 8 :
                value = 20;
                break;
            case 9 :
                value = 25;
                break;
            case 10 :
                value = 20;
                break;
            case 11 :
                value = 15;
                break;
            case 12 :
                value = 67;
                break;
            case 13 :
                value = 52;
                break;
            case 14 :
                value = 15;
                break;
            case 15 :
                value = 62;
                break;
            case 16 :
                value = 57;
                break;
            case 17 :
                value = 94;
                break;
            case 18 :
                value = 67;
                break;
            case 19 :
            case 20 :
                value = 75;
                break;
            case 21 :
            case 22 :
                value = 83;
                break;
            case 23 :
                value = 10;
                break;
            case 24 :
                value = 47;
                break;
            case 25 :
            case 26 :
                value = 79;
                break;
            case 27 :
            case 28 :
                value = 86;
                break;
            case 29 :
                value = 99;
                break;
            case 30 :
                value = 42;
                break;
            case 31 :
                value = 89;
                break;
            case 32 :
                value = 106;
                break;
            case 33 :
                value = 113;
                break;
            case 34 :
                value = 117;
                break;
            case 35 :
                value = 119;
                break;
            case 36 :
                value = 108;
                break;
            case 37 :
                value = 115;
                break;
            case 41 :
                value = 106;
                break;
            case 46 :
                value = 104;
                break;
            case 100 :
            case 101 :
                value = 0;
                break;
            case 102 :
            case 103 :
                value = 27;
                break;
            case 104 :
            case 105 :
                value = 21;
                break;
            case 106 :
                if (hasBall)
                    value = 5;
                else
                    value = 89;
                break;
            case 107 :
                value = 20;
                break;
            case 108 :
                value = 25;
                break;
        }

        // The keeper draws from sheet 0 for ids below 100 and for 106 without the ball, and from
        // sheet 1 otherwise; a change of sheet forces a refresh.
        if (playerIndex == 0) {
            if (hasBall
                && (animation == 0 || animation == 1))
                PhysicsBody.hidden = false;
            SpriteSheet sheet;
            if (animation >= 0 && animation < 100)
                sheet = SpriteSheet.instances[0];
            else if (animation == 106
                     && !hasBall)
                sheet = SpriteSheet.instances[0];
            else
                sheet = SpriteSheet.instances[1];
            if (model != sheet) {
                facingChanged = true;
                model = sheet;
            }
        }

        int dirValue2;
        // Facings 5 to 7 reuse the frames for 3 to 1, mirrored. Example: walk (animation 1) facing
        // 6 gives frame 42 + 2 with flipX set.
        boolean dirValue = (dirValue2 = facing) > 4;
        boolean flip = true;

        switch (anim) {
            case 0 :
                if (value == 102) {
                    if (posY > 0)
                        value = 103;
                    dirValue2 = 0;
                    break;
                }
                if (dirValue)
                    dirValue2 = 8 - dirValue2;
                break;

            case 1 :
            case 8 :
            case 9 :
            case 10 :
            case 11 :
            case 12 :
            case 13 :
            case 14 :
            case 15 :
            case 16 :
            case 17 :
            case 18 :
            case 23 :
            case 24 :
            case 30 :
            case 31 :
            case 35 :
            case 36 :
            case 39 :
            case 41 :
            case 48 :
            case 100 :
            case 101 :
            case 106 :
                if (dirValue)
                    dirValue2 = 8 - dirValue2;
                break;

            case 4 :
            case 19 :
            case 25 :
            case 49 :
                // Two-frame turns: left turns use facing / 2 unflipped, and right turns (5, 20,
                // 26, 50) use (4 - facing / 2) & 3 flipped, so facing 5 gives 2.
                dirValue2 >>= 1;
                dirValue = false;
                break;

            case 5 :
            case 20 :
            case 26 :
            case 50 :
                dirValue2 = 4 - (dirValue2 >> 1) & 3;
                dirValue = true;
                break;

            case 6 :
            case 7 :
            case 21 :
            case 22 :
            case 27 :
            case 28 :
            case 29 :
            case 51 :
            case 52 :
                // Four-frame sets use facing / 2, and the mirrored facings use (8 - facing) / 2.
                if (dirValue)
                    dirValue2 = (8 - dirValue2) >> 1;
                else
                    dirValue2 >>= 1;
                break;

            case 32 :
            case 37 :
                // Two-way frames: frame 1 for facings 2 to 5 and frame 0 otherwise; animation 47
                // below uses the opposite.
                if (dirValue2 > 1 && dirValue2 < 6)
                    dirValue2 = 1;
                else
                    dirValue2 = 0;
                break;

            case 33 :
            case 34 :
                // Animations 33 and 34 flip facings 5 to 7 and 0, with offsets |facing - 1| for
                // facings 0 to 4 and 9 - facing for 5 to 7.
                dirValue = facing > 4
                           || facing == 0;
                if (facing < 5)
                    dirValue2 = Math.abs(facing - 1);
                else
                    dirValue2 = 9 - facing;
                break;

            case 46 :
                // Animation 46 uses frame 1 for facings 0 to 3 and frame 0 for 4 to 7.
                dirValue2 = 1 - (dirValue2 >> 2);
                break;

            case 47 :
                if (dirValue2 > 1 && dirValue2 < 6)
                    dirValue2 = 0;
                else
                    dirValue2 = 1;
                break;

            case 102 :
            case 104 :
                dirValue2 /= 2;
                dirValue = false;
                break;

            case 103 :
            case 105 :
                dirValue2 = 4 - (dirValue2 >> 1) & 3;
                dirValue = true;
                break;

            case 107 :
                dirValue2 = 0;
                break;

            case 108 :
                dirValue2 = 0;
                break;

            default :

                flip = false;

                break;

        }

        // The frame is applied through the inherited two-argument setAnimation, forced when
        // facingChanged is set.
        if (flip) {

            flipX = dirValue;
            setAnimation(value + dirValue2,
                facingChanged);

            facingChanged = false;
        }

    }

    /**
     * Tests whether the point lies behind the line through the unit square to its facing; the x
     * parameter is compared with posX.
     */
    private boolean isBehind(int x, int y) {

        int dx = x - this.posX;
        int dy = y - posY;

        switch (facing) {

            case 0 :
                if (dy > 0)
                    return true;
                return false;

            case 1 :
                if (dy > dx)
                    return true;
                return false;

            case 2 :
                if (dx < 0)
                    return true;
                return false;

            case 3 :
                if (dy < -dx)
                    return true;
                return false;

            case 4 :
                if (dy < 0)
                    return true;
                return false;

            case 5 :
                if (dy < dx)
                    return true;
                return false;

            case 6 :
                if (dx > 0)
                    return true;
                return false;

            case 7 :
                if (dy > -dx)
                    return true;
                return false;

        }

        return false;
    }

    /**
     * True when the point lies on the clockwise side of the line through the unit along dir.
     * Example: dir 2 (+x) counts points with positive y.
     */
    public final boolean isRightOf(int px, int py, int dir) {

        int dx = px - posX;
        int dy = py - posY;

        switch (dir) {

            case 0 :
                if (dx > 0)
                    return true;
                return false;

            case 1 :
                if (dy > -dx)
                    return true;
                return false;

            case 2 :
                if (dy > 0)
                    return true;
                return false;

            case 3 :
                if (dy > dx)
                    return true;
                return false;

            case 4 :
                if (dx < 0)
                    return true;
                return false;

            case 5 :
                if (dy < -dx)
                    return true;
                return false;

            case 6 :
                if (dy < 0)
                    return true;
                return false;

            case 7 :
                if (dy < dx)
                    return true;
                return false;

        }

        return false;
    }

    // Quantizes a vector to one of eight directions, 0 pointing to negative z and counting clockwise.
    public static int directionOf(int dx, int dy) {

        if (dx == 0) {
            if (dy > 0)
                return 4;
            return 0;
        }

        if (dy == 0) {
            if (dx > 0)
                return 2;
            return 6;
        }

        int ratio;
        int absRatio;

        // The thresholds apply to |dy / dx| * 256: 618 is about tan 67.5° and 106 about tan 22.5°,
        // which split straight from diagonal sectors. Example: (100, 50) gives 128, so direction
        // 3.
        if ((absRatio = (ratio = (dy << 8) / dx) >= 0 ? ratio
                : -ratio) >= 618) {
            if (dy > 0)
                return 4;
            return 0;
        } else if (absRatio <= 106) {
            if (dx > 0)
                return 2;
            return 6;
        } else if (dx > 0)
            if (dy > 0)
                return 3;
            else
                return 1;
        else if (dy > 0)
            return 5;
        else
            return 7;
    }

    /**
     * Signed shortest turn, in facing steps, from the first direction to the second: -3 to 4 for
     * inputs 0 to 7, with a half turn always given as +4. Example: 7 to 1 gives 2, and 1 to 7
     * gives -2.
     */
    public static int turnDelta(int from, int to) {
        int diff;
        if ((diff = to - from) > 4)
            return diff - 7 - 1;
        if (diff < -3)
            return diff + 7 + 1;
        return diff;
    }

    /**
     * True for the same facing or facings one step apart, including the wrap between 7 and 0; both
     * inputs must be in 0..7.
     */
    public static boolean isAdjacent(int from, int to) {

        int diff;

        if ((diff = to - from) == 0 || diff == 1
            || diff == -1 || diff == 7 || diff == -7)
            return true;
        return false;
    }

    // 362/512 approximates 1/sqrt(2) for the diagonal directions.
    public static void stepInDirection(int speed, int dir) {

        // A dir outside 0 to 7 matches no case and leaves deltaX and deltaY as the previous call
        // set them.
        switch (dir) {

            case 2 :
                deltaX = speed;
                deltaY = 0;
                break;

            case 6 :
                deltaX = -speed;
                deltaY = 0;
                break;

            case 0 :
                deltaX = 0;
                deltaY = -speed;
                break;

            case 4 :
                deltaX = 0;
                deltaY = speed;
                break;

            case 3 :
                int comp;
                // Example: speed 1024 on a diagonal gives 724 on each axis.
                deltaX = comp = speed * 362 >> 9;
                deltaY = comp;
                break;

            case 1 :
                deltaX = comp = speed * 362 >> 9;
                deltaY = -comp;
                break;

            case 5 :
                deltaX = -(comp = speed * 362 >> 9);
                deltaY = comp;
                break;

            case 7 :
                deltaX = -(comp = speed * 362 >> 9);
                deltaY = -comp;
                break;
        }
    }

    public static void stepTowards(int speed, int dx, int dy) {

        int len;

        // Divides by GameUtil.distanceBetween of the vector; a zero vector gives a zero step
        // instead of dividing by zero.
        if ((len = GameUtil.distanceBetween(dx, dy)) == 0) {
            deltaX = 0;
            deltaY = 0;
        } else {
            // Example: speed 1000 toward (300, 400), with a length of 500, gives (600, 800).
            deltaX = speed * dx / len;
            deltaY = speed * dy / len;
        }

    }

    /**
     * Like stepInDirection, but the length is rescaled to speed * speedScale / 256; with
     * speedScale 128, a 1872 step becomes about 936.
     */
    private static void scaledStep(int speed, int dir) {

        stepInDirection(speed, dir);

        int scaled = speed * GameUtil.speedScale >> 8;
        int len;

        if ((len = GameUtil.distanceBetween(deltaX, deltaY)) != 0) {
            deltaX = deltaX * scaled / len;
            deltaY = deltaY * scaled / len;
        }

    }

    /**
     * Like stepTowards with the same rescale, and it also returns extra scaled by the same ratio,
     * so a radius shrinks with the step. It returns 0 when extra is 0 or the step is zero.
     */
    public static int scaledStepTowards(int speed, int dx, int dy, int extra) {

        stepTowards(speed, dx, dy);

        int scaled = speed * GameUtil.speedScale >> 8;
        int len;

        if ((len = GameUtil.distanceBetween(deltaX, deltaY)) != 0) {
            deltaX = deltaX * scaled / len;
            deltaY = deltaY * scaled / len;
        }

        if (extra != 0 && len != 0)
            return extra * scaled / len;
        return 0;
    }

    private boolean inCrossingZone() {

        // True only in the attacking third (posX at least 49664 toward the goal the board faces)
        // and in a wide channel (|posY| at least 23296).
        if ((board.facingRight ? posX >= 49664 : posX <= -49664)
            && (posY >= 23296 || posY <= -23296))
            return true;
        return false;
    }

}
