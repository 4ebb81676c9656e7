/**
 * Plans and steers one side's eleven units on a 33-by-21 tile grid, and its static members run the
 * phase and restart flow shared by both sides. Each tick refreshState decides whether play moved
 * enough to replan. update then writes plannedRole and planned tiles, adopts them as role and
 * assigned tile, and turns each role into a per-unit command queue. The queue's head goes to Unit
 * orders once the unit is ready. Positions are fixed point with 8 fraction bits, tiles are 32
 * units wide, and facingRight mirrors x so planners reason toward +x. tickRound steps the
 * sub-phases that lay out, aim and take restarts.
 */
public final class Battlefield {
    /**
     * Both boards, indexed by side. setSide reads the other entry as the opponent, so both entries
     * must be stored before either board's side is set.
     */
    public static Battlefield[] boards;
    /**
     * The two boards by role. tickRound and planAll reposition, reset and score both of them
     * directly rather than going through boards[].
     */
    public static Battlefield playerBoard;
    public static Battlefield enemyBoard;
    /**
     * Set from boards[1 - side] in setSide. Every planner reads the other side's units, frontX and
     * planned tiles through it.
     */
    private Battlefield opponent;
    /**
     * Flipped between 0 and 1 after each undecided period-100 round, together with both
     * facingRight flags. Restart layouts compare attackSide with it to choose which way the taker
     * stands.
     */
    public static int currentSide;
    /**
     * When false, orient, dirIndex, toTile, toFixed and toJitteredFixed negate x or turn a
     * direction half a circle, so all planning code is written as if this side attacks toward +x.
     */
    public boolean facingRight;
    /**
     * Slot 0 is the keeper and slots 1..10 are the other units. Every loop in this class assumes
     * exactly 11 units.
     */
    public Unit[] units = new Unit[11];
    /**
     * Alias of units[0], set in setSide and used wherever the code needs this side's keeper.
     */
    public Unit keeper;
    public int side;
    /**
     * Compared only with 20 and 61 in this class. With 20 the automatic ball-carrier logic is
     * skipped and focus selection and pass hints run instead; 61 changes aim blur and adoption
     * delays by difficulty.
     */
    public int controller;
    /**
     * Raised in tickRound for period-100 rounds and compared with the opponent's count in planAll
     * and for role 205.
     */
    public int goals;
    /**
     * Either 65 or 143, written by refreshState: the side whose unit is Unit.leader gets 143 and
     * the other 65, and outside open play the attacking side gets 143. Almost every planning
     * branch tests it.
     */
    private int aiState = 65;
    public int formationIndex;
    /**
     * Eight (dx, dy) pairs, entries 2d and 2d + 1 for direction d: 0 is -y, 2 is +x, 4 is +y, 6 is
     * -x and the odd ones are the diagonals between them. Adding 4 to a direction reverses it.
     */
    private static int[] directionDeltas = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    /**
     * tileX and tileY hold the tile this side plans around: the leader's tile, the ball target's
     * tile or the restart spot, always in this board's mirrored frame.
     */
    private int tileX;
    private int tileY;
    /**
     * 33 columns of 21 cells; tile (x, y) with x in -16..16 and y in -10..10 lives at (x + 16) *
     * 21 + (y + 10). Bit 1 marks side 0 and bit 2 side 1, and a zero cell counts as free in
     * tryPlace.
     */
    private byte[] collisionGrid = new byte[693];
    /**
     * Four bytes per unit at index * 4: how many tiles its target may move back, forward, toward
     * -y and toward +y from its home tile. Slots 0..3 stay zero because loadFormation starts at
     * unit 1.
     */
    private byte[] moveSteps = new byte[44];
    /**
     * 1 when the leader stands on the +y half (tile y 0 or more) in planOpenPlay, else 0. It picks
     * the flank for wide runs in chooseTarget and moveUnit.
     */
    private int sideBias = 0;
    /**
     * Output of chooseTarget, read by planOpenPlay and the restart code right after each call.
     */
    private static int targetTileX;
    private static int targetTileY;
    /**
     * Output of findMarkPoint; callers read it immediately after the call.
     */
    public static int markPointX;
    public static int markPointY;
    /**
     * Output of clampPoint, copied out by findMarkPoint and the wall layout.
     */
    private static int resultX;
    private static int resultY;
    /**
     * Per unit: set when the plan differs from what the unit currently follows. update clears the
     * flag once the plan has been adopted.
     */
    private boolean[] changed = new boolean[11];
    /**
     * Set by update when refreshState reported movement and cleared by the planner that then runs,
     * so each movement report leads to one plan.
     */
    private boolean started = false;
    /**
     * Copied from redirect when a planning round starts. While set, planUnits keeps units in place
     * instead of giving them new formation moves.
     */
    private boolean hold = false;
    private boolean presserSent = false;
    /**
     * Counts update calls since started was set; side 65 only plans when it reaches 3.
     */
    private int phaseTicks;
    /**
     * Output of computeFlankPoint.
     */
    public static int pointX;
    public static int pointY;
    /**
     * Ticks since a presser (role 7) was last given a fresh plan; compared against 30, 45 or 60
     * before it tries another approach.
     */
    private int flankWaitTicks = 0;
    public int markMode = 1;
    /**
     * Per unit: ticks left before update copies a new planned tile into assignedTileX/Y during
     * open play. Filled in planUnits.
     */
    private int[] holdTicks = new int[11];
    /**
     * Five rows of [kind, weight, x, y] filled by chooseAction: row 0 dribble step (kind 5), 1
     * pass (3), 2 long pass (1), 3 shot (500), 4 hold (4).
     */
    private static int[][] scores = new int[5][4];
    /**
     * Pairs of (mirrored direction, distance in units) for opponents near the unit with the ball,
     * built in chooseAction. Only the first neighbourCount pairs are valid.
     */
    private int[] neighbours = new int[20];
    private static int neighbourCount = 0;
    /**
     * nearLeftEdge and the two corner flags describe the ball carrier's spot; chooseAction sets
     * them and pickCandidate and isDirectionBlocked read them.
     */
    private boolean nearLeftEdge;
    private boolean bottomCorner;
    private boolean topCorner;
    /**
     * Output of pickCandidate: the spot of the drawn candidate, or (0, 0) when all weights were 0.
     */
    private static int chosenX = 0;
    private static int chosenY = 0;
    /**
     * Base weight for dribble steps in pickCandidate. It persists between calls, is lowered there
     * and is reset or adjusted by roles 1 and 5 in update.
     */
    private int evadeBudget = 5;
    /**
     * Tile of the furthest-forward point among the ball and the opponent's units 1..10, recomputed
     * at the start of each update. Runs and passes avoid targets beyond frontX + 1.
     */
    private int frontX = 0;
    /**
     * Alternates on each plan so refreshAndPlan runs once after every planOpenPlay, either in the
     * same tick or in the next.
     */
    private boolean toggle = false;
    /**
     * Pass-hint target and receiver shown for controller 20, set in update and tickRound.
     */
    public static int hintX = 0;
    public static int hintY = 0;
    static Unit hintUnit = null;
    public static int pendingStep = 0;
    /**
     * 16 ints per unit: four slots of (type, argX, argY, extra). Slot 0 is the head being carried
     * out; 176 = 11 * 16.
     */
    public int[] commands = new int[176];
    /**
     * Slots in use per unit, head included. 0 means the queue is empty.
     */
    private int[] commandCount = new int[11];
    /**
     * True on a tick when the leading side differs from the previous tick.
     */
    private static boolean switched = false;
    /**
     * Leader position and facing at the last replan; refreshState measures movement from them.
     */
    private static int followX = 0;
    private static int followY = 0;
    private static int followFacing = 0;
    /**
     * Ball target saved when the ball became loose; only later changes of it count as movement.
     */
    private static int lastBallTargetX = 0;
    private static int lastBallTargetY = 0;
    /**
     * True when the leader only turned while moving, without covering 96 units. It becomes hold at
     * the next planning round.
     */
    private static boolean redirect = false;
    /**
     * True when refreshState decided this tick warrants a replan. It also decides whether
     * chooseAction rebuilds the grid.
     */
    private static boolean moved = false;
    /**
     * Ticks without movement; past 30 (or 120 outside open play) a replan is forced.
     */
    private static int stillTicks = 0;
    /**
     * Side of Unit.leader, or 2 when no unit leads; prevActiveSide holds last tick's value.
     */
    private static int activeSide = 2;
    private static int prevActiveSide = 2;
    /**
     * Tiles from formation bytes 65 and 66; updateHomeTiles clamps the ball tile to them so homes
     * stay between the back and forward homes.
     */
    public int maxX;
    public int minX;
    /**
     * Ticks the keeper has spent holding the ball in role 102.
     */
    private long stateTicks = 0L;
    /**
     * Ticks the keeper has stayed in role 100 since its last reposition.
     */
    private long idleTicks = 0L;
    /**
     * Match phase: 0 is open play, and 1..9, 101 and 102 are handled by update, planAll and
     * tickRound. prevPhase feeds the change test in tickRound.
     */
    public static int phase = -1;
    public static int prevPhase = -1;
    /**
     * Set in tickRound when the phase or round sub-phase changed; refreshState then forces a
     * replan.
     */
    private static boolean phaseChanged = false;
    /**
     * Side taking the current restart and its board, set in enterPhase.
     */
    public static int attackSide;
    public static Battlefield attacker;
    /**
     * Index and unit of the restart taker, chosen in tickRound sub-phase 3.
     */
    public static int focusIndex;
    public static Unit focusUnit;
    /**
     * Restart spot in fixed point, fixed by enterPhase.
     */
    private static int launchX;
    private static int launchY;
    /**
     * Sub-phase of the current restart, 0..10, stepped by tickRound and setRoundState.
     */
    public static int roundPhase;
    /**
     * Initialised from roundPhase when the class loads, so the first tickRound compares against
     * that value.
     */
    private static int prevRoundPhase = Battlefield.roundPhase;
    /**
     * Ticks in the current sub-phase. Sub-phase 3 sets it to 10000 so sub-phase 4 times the
     * taker's wait from there.
     */
    public static int roundTicks;
    /**
     * Which restart actions a controller-20 taker may pick in sub-phase 5, set in enterPhase by
     * phase.
     */
    private static boolean canPass;
    private static boolean canLongPass;
    private static boolean canShoot;
    /**
     * Screen position of the ball given to the camera pan in sub-phase 4.
     */
    private static int cachedX;
    private static int cachedY;
    /**
     * Aim angle in degrees for a controller-20 taker. minFacing and maxFacing bound it, and
     * minFacing -1 means any angle, wrapped into 0..360.
     */
    public static int facingDeg;
    private static int minFacing;
    private static int maxFacing;
    /**
     * Point the restart will be played to, chosen while aiming in sub-phase 5.
     */
    private static int pickX;
    private static int pickY;
    /**
     * Set in enterPhase when the attacker is controller 61 and the phase is one of 3..7.
     */
    public static boolean specialMode;
    /**
     * True in phase 8. penaltyDir is -1, 0 or 1, set by taps while waiting or drawn for controller
     * 61, and read when the keeper dives.
     */
    public static boolean penaltyKick;
    public static int penaltyDir;
    /**
     * Round counter for period 100; its parity gives the side that scores a won round.
     */
    public static int roundIndex;
    /**
     * Result per round for the first ten rounds, reused as a ring after that through roundIndex %
     * 10.
     */
    public static boolean[] roundWins = new boolean[10];
    public static boolean roundWon;
    /**
     * tickCounter value after which tickRound settles the current period-100 round.
     */
    public static long nextCheck;
    /**
     * Unit that celebrations or reactions follow in planAll, chosen in enterPhase; hasChase tells
     * whether one was chosen.
     */
    private static boolean hasChase = false;
    private static Unit chaseTarget = null;
    /**
     * Units in the wall, set in tickRound for phases 6 and 7: 0, 3 or up to 5.
     */
    private static int wallSize;
    /**
     * Camera margin passed to GameUtil.panCamera; sub-phase 6 doubles it.
     */
    private static int cameraMargin = 8;
    /**
     * True while a shot is being charged, from the shot tap until release.
     */
    public static boolean spinning = false;
    public static boolean fromThrowIn = false;
    /**
     * extra argument for the repeated command 200 in routines 201 and 202. planAll sets it to 2 on
     * some draws.
     */
    private int specialMoveKind = 0;
    /**
     * Picks among the variants of routines 201 and 202: 0, 1 or 2.
     */
    private int variantIndex = 0;
    /**
     * Kept within 0..110 by addEnergy and spendEnergy.
     */
    public int energy = 55;
    public int startX;
    public int startY;
    public int startZ;

    /**
     * Binds this board to a side: links every unit to this board and its opponent, fixes the
     * keeper's starting plan and walk speed, and loads the formation GameUtil holds for that side.
     * units[0..10] must exist before the call.
     */
    public final void setSide(int side) {
        this.side = side;
        // Reads boards[1 - side], so the opposing board must already be stored there.
        this.opponent = boards[1 - side];
        this.keeper = this.units[0];
        // Sets the keeper's planning state to 100, the default keeper mode used by the update
        // switch.
        this.keeper.plannedRole = 100;
        // Only the keeper gets a walk speed here. update later compares the ball's distance from
        // goal against 16 * walkSpeed.
        this.keeper.walkSpeed = 1872;
        // Each unit learns its board, the opposing board and its slot; findClosestUnit and others
        // map a unit back to its slot through playerIndex.
        for (int index = 0; index < 11; index++) {
            this.units[index].board = this;
            this.units[index].opponentBoard = this.opponent;
            this.units[index].playerIndex = index;
        }
        if (this.side == 0) {
            this.loadFormation(GameUtil.leftFormation);
        } else {
            this.loadFormation(GameUtil.rightFormation);
        }
    }

    public final void loadFormation(int level) {
        this.formationIndex = level;
        int count;
        int middle = (count = GameUtil.formationData[level * 67 + 1] - 48) + GameUtil.formationData[level * 67 + 2] - 48;
        int base = level * 67 + 5;
        // The keeper gets a fixed home of tile -16, on the line, in formation line 0, so
        // updateHomeTiles never moves it.
        this.keeper.formationTileX = -16;
        this.keeper.formationTileY = 0;
        this.keeper.formationLine = 0;
        for (int index = 1; index < 11; index++) {
            int slot = index - 1;
            Unit unit;
            (unit = this.units[index]).formationTileX = GameUtil.formationData[base + slot * 6];
            unit.formationTileY = GameUtil.formationData[base + slot * 6 + 1];
            // The four limits go to moveSteps at index * 4 in the order back, forward, -y, +y, the
            // same order isReachable reads.
            this.moveSteps[index << 2] = GameUtil.formationData[base + slot * 6 + 2];
            this.moveSteps[(index << 2) + 1] = GameUtil.formationData[base + slot * 6 + 3];
            this.moveSteps[(index << 2) + 2] = GameUtil.formationData[base + slot * 6 + 4];
            this.moveSteps[(index << 2) + 3] = GameUtil.formationData[base + slot * 6 + 5];
            // forwardHomeX is the forward home, 4 tiles ahead of formationTileX. backHomeX is the
            // back home, pulled toward -16 by 1/2, 2/3 or 3/4 of the distance depending on the
            // group.
            unit.forwardHomeX = unit.formationTileX + 4;
            if (index <= count) {
                // Example: with formationTileX = 8, (8 + 16) / 2 - 16 gives a back home of -4.
                unit.backHomeX = (unit.formationTileX + 16) / 2 - 16;
                unit.formationLine = 1;
            } else if (index <= middle) {
                unit.backHomeX = (unit.formationTileX + 16 << 1) / 3 - 16;
                unit.formationLine = 2;
            } else {
                unit.backHomeX = (unit.formationTileX + 16) * 3 / 4 - 16;
                unit.formationLine = 3;
            }
        }
        this.maxX = GameUtil.formationData[level * 67 + 65];
        this.minX = GameUtil.formationData[level * 67 + 66];
        // The label is four characters taken from bytes 1..4, with '-' (45) at the odd positions
        // between them: seven characters in all, stored for this side in GameUtil.levelNames.
        byte[] chars = new byte[7];
        for (int index = 0; index < chars.length; index++) {
            if (index % 2 == 1) {
                chars[index] = 45;
            } else {
                chars[index] = GameUtil.formationData[67 * this.formationIndex + 1 + index / 2];
            }
        }
        GameUtil.levelNames[this.side] = new String(chars);
    }

    /**
     * Mirrors a signed x value or velocity into this board's frame. Applying it twice gives the
     * value back.
     */
    public final int orient(int value) {
        if (this.facingRight) {
            return value;
        }
        return -value;
    }

    /**
     * Mirrors a direction 0..7 for a left-facing board by turning it half a circle: 2 (+x) becomes
     * 6 (-x) and 1 becomes 5. It is its own inverse.
     */
    private int dirIndex(int dir) {
        if (this.facingRight) {
            return dir;
        }
        return dir + 4 & 7;
    }

    /**
     * Converts a fixed-point coordinate to a tile in this board's frame, rounding to the nearest
     * 32-unit tile. Example: 20480 (80 units) gives (80 + 16) >> 5 = 3; -16 units gives 0 and -17
     * units gives -1.
     */
    private int toTile(int value) {
        return ((this.facingRight ? value : -value) >> 8) + 16 >> 5;
    }

    /**
     * Centre of a tile in fixed point: tile * 32 units * 256, negated for a left-facing board, so
     * toTile(toFixed(t)) gives t back.
     */
    private int toFixed(int tile) {
        if (this.facingRight) {
            return tile << 13;
        }
        return -(tile << 13);
    }

    // fixed-point position of a tile with a small random offset inside it
    private int toJitteredFixed(int tile) {
        if (this.facingRight) {
            // The offset is added in whole units before the shift to fixed point. The mirrored
            // form negates the whole sum, so the jitter is mirrored along with the tile.
            return (tile << 5) + GameUtil.randomBetween(-16, 16) << 8;
        }
        return -((tile << 5) + GameUtil.randomBetween(-16, 16) << 8);
    }

    /**
     * Caches every unit's current tile in this board's frame, using the same rounding as toTile
     * written inline. findNearestUnit reads only these cached values, so it sees positions as of
     * the last refresh.
     */
    private void updateTileCoords() {
        for (int index = 0; index < 11; index++) {
            Unit unit;
            (unit = this.units[index]).currentTileX = ((this.facingRight ? unit.posX : -unit.posX) >> 8) + 16 >> 5;
            unit.currentTileY = ((this.facingRight ? unit.posY : -unit.posY) >> 8) + 16 >> 5;
        }
    }

    /**
     * Marks or clears a box of tiles around (cx, cy) in collisionGrid. With dir -1 the box reaches
     * radius tiles each way. With a direction and expand false it is cut to the half facing that
     * way, and with expand true it grows to reach radius + 1 tiles along it. mark 0 clears the
     * cells; any other value is OR-ed in, so both sides' bits can share a cell.
     */
    private void markFootprint(int cx, int cy, int radius, int mark, int dir, boolean expand) {
        int low;
        int lowY = low = -radius;
        int highX = radius;
        int highY = radius;
        if (dir != -1) {
            if (expand) {
                // Example: radius 2 and dir 2 (+x) give dx 3 and dy 0, so highX grows to 3 while y
                // stays -2..2. The box then reaches one tile further ahead than behind.
                int dx = (radius + 1) * Battlefield.directionDeltas[dir << 1];
                int dy = (radius + 1) * Battlefield.directionDeltas[(dir << 1) + 1];
                if (low > dx) {
                    low = dx;
                }
                if (lowY > dy) {
                    lowY = dy;
                }
                if (radius < dx) {
                    highX = dx;
                }
                if (radius < dy) {
                    highY = dy;
                }
            } else {
                // Example: radius 2 and dir 2 give dx 2, so low moves from -2 to 0 and highX stays
                // 2, keeping the forward half; dir 6 gives dx -2 and keeps -2..0. A zero delta
                // keeps the full width on that axis.
                int dx = radius * Battlefield.directionDeltas[dir << 1];
                int dy = radius * Battlefield.directionDeltas[(dir << 1) + 1];
                if (low < dx) {
                    low += dx;
                }
                if (lowY < dy) {
                    lowY += dy;
                }
                if (radius > dx) {
                    highX = radius + dx;
                }
                if (radius > dy) {
                    highY = radius + dy;
                }
            }
        }
        // Offsets are clipped to the grid edges -16..16 and -10..10 relative to the centre, so
        // boxes near an edge only mark the cells that exist.
        int clipMinX = -16 - cx;
        int clipMaxX = 16 - cx;
        int clipMinY = -10 - cy;
        int clipMaxY = 10 - cy;
        if (low < clipMinX) {
            low = clipMinX;
        } else if (low > clipMaxX) {
            low = clipMaxX;
        }
        if (highX < clipMinX) {
            highX = clipMinX;
        } else if (highX > clipMaxX) {
            highX = clipMaxX;
        }
        if (lowY < clipMinY) {
            lowY = clipMinY;
        } else if (lowY > clipMaxY) {
            lowY = clipMaxY;
        }
        if (highY < clipMinY) {
            highY = clipMinY;
        } else if (highY > clipMaxY) {
            highY = clipMaxY;
        }
        // cell is the grid index of the box's lowest x and lowest y. Each column marks highY -
        // lowY + 1 cells, and skip then moves on to the same y in the next column. Example: y
        // -2..2 gives 5 cells and a skip of 16, making 21.
        int cell = (cx + low + 16) * 21 + (lowY + cy + 10);
        int skip = lowY + 21 - highY - 1;
        for (int x = low; x <= highX; x++) {
            for (int y = lowY; y <= highY; y++) {
                if (mark == 0) {
                    this.collisionGrid[cell++] = 0;
                } else {
                    this.collisionGrid[cell++] |= mark;
                }
            }
            cell += skip;
        }
    }

    /**
     * Gives a unit without a special role its next planned tile. It starts from the home tile,
     * steps toward the tile the side plans around by that unit's moveSteps limits, applies
     * per-line and per-phase limits, and then lets tryPlace find a free cell.
     */
    private void moveUnit(int index) {
        Unit unit = this.units[index];
        int step = index << 2;
        int startPosX = unit.homeTileX;
        int startPosY = unit.homeTileY;
        // Direction from the home tile toward the plan tile, in this board's frame.
        int dir = Unit.directionOf(this.tileX - startPosX, this.tileY - startPosY);
        int newX;
        int newY;
        // On side 143, when the plan tile lies in the arena and inside this unit's move box, the
        // unit keeps its home tile instead of stepping.
        if (this.aiState == 143 && Battlefield.inArena(this.tileX, this.tileY) && this.isReachable(index, this.tileX, this.tileY)) {
            newX = unit.homeTileX;
            newY = unit.homeTileY;
        } else {
            // Directions 4..7 have dx 0 or -1 and use the back limit, 0..3 the forward one.
            // Directions 2..6 have dy 0 or +1 and use the +y limit, the rest the -y one; a zero
            // delta cancels the step. Example: home (4, 2), plan tile (10, 2), direction 2 and
            // forward limit 3 give (7, 2).
            byte stepX = dir > 3 ? this.moveSteps[step] : this.moveSteps[step + 1];
            byte stepY = dir >= 2 && dir <= 6 ? this.moveSteps[step + 3] : this.moveSteps[step + 2];
            newX = startPosX + Battlefield.directionDeltas[dir * 2] * stepX;
            newY = startPosY + Battlefield.directionDeltas[dir * 2 + 1] * stepY;
        }
        // Line-2 units never step ahead of home on side 65 and never behind it on side 143. An
        // unchanged x is replaced by a full back or forward step, so they still move.
        if (unit.formationLine == 2 && this.aiState == 65) {
            if (newX > unit.homeTileX) {
                newX = unit.homeTileX;
            } else if (newX == unit.homeTileX) {
                newX = unit.homeTileX - this.moveSteps[step];
            }
        } else if (unit.formationLine == 2 && this.aiState == 143) {
            if (newX < unit.homeTileX) {
                newX = unit.homeTileX;
            } else if (newX == unit.homeTileX) {
                newX = unit.homeTileX + this.moveSteps[step + 1];
            }
        }
        // In open play on side 143, once the step comes within 4 tiles behind the plan tile, units
        // already wide (|home y| above 5) on the flank picked by sideBias widen further by their y
        // limit.
        if (Battlefield.phase == 0 && this.aiState == 143 && newX >= this.tileX - 4) {
            if (startPosY > 5 && this.sideBias == 1) {
                newY = startPosY + this.moveSteps[step + 3];
            } else if (startPosY < -5 && this.sideBias == 0) {
                newY = startPosY - this.moveSteps[step + 2];
            }
        }
        // In phase 4, side 65 keeps its units at least one tile behind the tile planned for the
        // opponent's unit 2. The plan is converted through world coordinates because the two
        // boards mirror each other.
        if (Battlefield.phase == 4 && this.aiState == 65 && newX >= this.toTile(this.opponent.toFixed(this.opponent.units[2].plannedTileX))) {
            newX = this.toTile(this.opponent.toFixed(this.opponent.units[2].plannedTileX)) - 1;
        }
        // Open play accepts only cells inside the move box. Other phases retry without that limit,
        // so a unit still gets a free cell when its box is full.
        if (Battlefield.phase == 0) {
            this.tryPlace(index, newX, newY, true);
        } else if (!this.tryPlace(index, newX, newY, true)) {
            this.tryPlace(index, newX, newY, false);
        }
    }

    /**
     * Picks a tile into targetTileX/targetTileY for a supporting run: kind 0 is a wide run on the
     * sideBias flank, 1 a central run, 2 a spot beside and ahead of an opponent near the ball. It
     * returns false only for kind 2, when no such opponent exists or the spot lies off the grid.
     */
    private boolean chooseTarget(int kind) {
        switch (kind) {
            case 0:
                // Near the far end (front tile 14 or more) runs aim at tiles 12..13. Otherwise the
                // run aims from two tiles behind the front line, but not behind the plan tile, up
                // to one past the front line.
                if (this.frontX >= 14) {
                    Battlefield.targetTileX = GameUtil.randomBetween(12, 13);
                } else {
                    Battlefield.targetTileX = GameUtil.randomBetween(Math.max(this.frontX - 2, this.tileX), this.frontX + 1);
                }
                if (this.sideBias == 1) {
                    Battlefield.targetTileY = GameUtil.randomBetween(8, 10);
                    break;
                }
                Battlefield.targetTileY = GameUtil.randomBetween(-10, -8);
                break;
            case 1:
                if (this.frontX >= 14) {
                    Battlefield.targetTileX = GameUtil.randomBetween(12, 13);
                } else {
                    Battlefield.targetTileX = GameUtil.randomBetween(Math.max(this.frontX - 4, this.tileX), this.frontX + 1);
                }
                Battlefield.targetTileY = GameUtil.randomBetween(-3, 3);
                break;
            case 2:
                {
                    Unit leaderUnit = Unit.leader;
                    int found = -1;
                    for (int index = 1; index < 11; index++) {
                        Unit unit;
                        // distance is the opponent's distance to the ball from refreshState, and
                        // 24576 is 96 units. Units 1..10 are scanned in order, and the first whose
                        // facing toward the ball is next to the leader's facing is used.
                        if ((unit = this.opponent.units[index]).distance <= 24576 && Unit.isAdjacent(leaderUnit.facing, unit.targetFacing)) {
                            found = index;
                            break;
                        }
                    }
                    if (found == -1) {
                        return false;
                    }
                    PhysicsBody body = this.opponent.units[found];
                    int dirIdx = this.dirIndex(leaderUnit.facing);
                    Battlefield.targetTileX = this.toTile(body.posX);
                    Battlefield.targetTileY = this.toTile(body.posY);
                    // Two tiles to the side at a right angle to the leader's facing (direction ±
                    // 2), the side chosen by where the opponent stands, then two more tiles along
                    // the leader's facing.
                    Unit.stepInDirection(2, dirIdx + (Unit.leader.isRightOf(body.posX, body.posY, Unit.leader.facing) ? -2 : 2) + 8 & 7);
                    Battlefield.targetTileX += Unit.deltaX;
                    Battlefield.targetTileY += Unit.deltaY;
                    Unit.stepInDirection(2, dirIdx);
                    Battlefield.targetTileX += Unit.deltaX;
                    Battlefield.targetTileY += Unit.deltaY;
                    if (!Battlefield.inArena(Battlefield.targetTileX, Battlefield.targetTileY)) {
                        return false;
                    }
                    break;
                }
            default:
                break;
        }
        return true;
    }

    /**
     * Writes into markPointX/markPointY a point on the line from this board's goal toward the
     * opponent unit, backed off toward the goal. mode 0 uses 16 units, and other modes use
     * mode * 32.
     */
    public final void findMarkPoint(int value, int mode) {
        clampPoint(mode == 0 ? 16 : mode << 5, this.facingRight ? -133120 : 133120, 0, this.opponent.units[value].posX, this.opponent.units[value].posY);
        Battlefield.markPointX = Battlefield.resultX;
        Battlefield.markPointY = Battlefield.resultY;
    }

    /**
     * Moves a point radius units toward the origin along the line between them, or leaves it alone
     * when it already lies within radius. Distances are in whole units. Example: origin (0, 0),
     * point (300, 400) units, a distance of 500 from distanceBetween and radius 64 give an offset
     * of (38, 51), so the result is (262, 349) units.
     */
    private static void clampPoint(int radius, int originX, int originY, int pointXIn, int pointYIn) {
        int dist;
        if ((dist = GameUtil.distanceBetween(pointXIn - originX >> 8, pointYIn - originY >> 8)) <= radius) {
            Battlefield.resultX = pointXIn;
            Battlefield.resultY = pointYIn;
            return;
        }
        int sx = radius * (pointXIn - originX >> 8) / dist;
        int sy = radius * (pointYIn - originY >> 8) / dist;
        Battlefield.resultX = pointXIn - (sx << 8);
        Battlefield.resultY = pointYIn - (sy << 8);
    }

    /**
     * True when the unit's tile lies from depth tiles behind x up to two tiles behind it, and
     * within three tiles of y. Example: x 11 with depth 4 accepts unit tiles 7..9.
     */
    private boolean isInZone(int index, int x, int y, int depth, int nearOffset, int spanLow, int spanHigh) {
        if (this.toTile(this.units[index].posX) >= x - depth && this.toTile(this.units[index].posX) <= x - 2 && this.toTile(this.units[index].posY) >= y - 3 && this.toTile(this.units[index].posY) <= y + 3) {
            return true;
        }
        return false;
    }

    /**
     * Inclusive 0..max test. Callers add a constant to a tile difference so the box need not be
     * centred. Example: currentTileX - tx + 6 within 0..8 lets the unit be from 6 tiles behind to
     * 2 past the target.
     */
    private static boolean inBounds(int x, int y, int maxX, int maxY) {
        if (x < 0 || y < 0 || x > maxX || y > maxY) {
            return false;
        }
        return true;
    }

    /**
     * The target tile must lie in the unit's moveSteps box around its home (homeTileX, homeTileY).
     * Side 143 also may not go more than one tile past frontX.
     */
    private boolean isReachable(int index, int tx, int ty) {
        int unitX = this.units[index].homeTileX;
        int unitY = this.units[index].homeTileY;
        int step = index << 2;
        // Example: home (4, 2) with limits back 2, forward 3, -y 1 and +y 4 accepts x 2..7 and y
        // 1..6.
        if (tx < unitX - this.moveSteps[step] || tx > unitX + this.moveSteps[step + 1] || ty < unitY - this.moveSteps[step + 2] || ty > unitY + this.moveSteps[step + 3]) {
            return false;
        }
        if (this.aiState == 65) {
            return true;
        }
        if (tx <= this.frontX + 1) {
            return true;
        }
        return false;
    }

    /**
     * The tile range that collisionGrid covers, with both ends included.
     */
    private static boolean inArena(int x, int y) {
        if (x > 16 || x < -16 || y > 10 || y < -10) {
            return false;
        }
        return true;
    }

    /**
     * Plans a tile for a unit at (tx, ty). When that cell is taken, off the grid or out of reach,
     * it uses the first free cell on square rings of growing size around it, and setTarget records
     * and marks the result. It returns false when no ring yields a cell, after still planning the
     * wanted tile if it is on the grid, or else the unit's home tile.
     */
    private boolean tryPlace(int index, int tx, int ty, boolean checkReach) {
        int cell = (tx + 16) * 21 + ty + 10;
        if (inArena(tx, ty) && this.collisionGrid[cell] == 0 && (!checkReach || this.isReachable(index, tx, ty))) {
            this.setTarget(index, tx, ty);
            return true;
        }
        // walk square rings around the wanted tile until a free one is found
        int rings = Battlefield.phase == 0 ? 8 : 16;
        // Ring r starts at (tx, ty - r) and runs r steps in +x, then 2r steps each in +y, -x and
        // -y, then r steps in +x. It ends at its start after 8r steps without testing that cell
        // twice. Open play searches up to 8 rings, other phases 16.
        for (int ring = 1; ring <= rings; ring++) {
            int startY = ty - ring;
            int dirStep = 2;
            int dirX = 1;
            int dirY = 0;
            int stepsDone = 0;
            int limit = ring;
            int cx = tx;
            int cy = startY;
            // idx follows the grid index of (cx, cy): ±21 per x step and ±1 per y step. It is read
            // only after inArena has passed, so values that wander off the grid are never used.
            int idx = cell - ring;
            do {
                if (inArena(cx, cy) && this.collisionGrid[idx] == 0 && (!checkReach || this.isReachable(index, cx, cy))) {
                    // In phase 4, side 65 also refuses cells at or past the opponent's planned
                    // unit-2 tile, the same line moveUnit keeps.
                    if (Battlefield.phase != 4) {
                        this.setTarget(index, cx, cy);
                        return true;
                    }
                    if (this.aiState != 65 || cx < this.toTile(this.opponent.toFixed(this.opponent.units[2].plannedTileX))) {
                        this.setTarget(index, cx, cy);
                        return true;
                    }
                }
                if (stepsDone == limit) {
                    dirStep = dirStep + 2 & 7;
                    dirX = Battlefield.directionDeltas[dirStep << 1];
                    dirY = Battlefield.directionDeltas[(dirStep << 1) + 1];
                    stepsDone = 0;
                    limit = ring << 1;
                }
                cx += dirX;
                cy += dirY;
                if (dirStep == 0) {
                    idx--;
                } else if (dirStep == 4) {
                    idx++;
                } else if (dirStep == 2) {
                    idx += 21;
                } else if (dirStep == 6) {
                    idx -= 21;
                }
                stepsDone++;
            } while (cx != tx || cy != startY);
        }
        // No free cell: the unit still gets a plan. The false result lets moveUnit retry without
        // the reach limit.
        if (inArena(tx, ty)) {
            this.setTarget(index, tx, ty);
        } else {
            this.setTarget(index, this.units[index].homeTileX, this.units[index].homeTileY);
        }
        return false;
    }

    /**
     * Manhattan nearest among units that are free (planning state 0), the keeper (100), or,
     * outside phase 0, in state 12. The keeper's distance is halved so it wins ties more often. If
     * nothing is closer than 40, index 0 is returned.
     */
    private int findNearestUnit(int px, int py, boolean skipLeader) {
        int bestDist = 40;
        int bestIndex = 0;
        // With skipLeader the keeper is not scanned, but 0 still comes back when no outfield unit
        // is nearer than 40; callers then act on units[0].
        for (int index = skipLeader ? 1 : 0; index < 11; index++) {
            Unit unit;
            if ((unit = this.units[index]).plannedRole == 0 || unit.plannedRole == 100 || Battlefield.phase != 0 && unit.plannedRole == 12) {
                int dx = px - unit.currentTileX;
                int dy = py - unit.currentTileY;
                // Example: a unit at (3, 1) and a point at (6, -1) give 3 + 2 = 5. For the keeper
                // the same gap counts as 2.
                int dist = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);
                if (index == 0) {
                    dist >>= 1;
                }
                if (bestDist > dist) {
                    bestDist = dist;
                    bestIndex = index;
                }
            }
        }
        return bestIndex;
    }

    /**
     * Picks the unit that should go for the ball. A hovered unit of this side wins. Otherwise the
     * nearest eligible unit to the plan tile is taken, leaving out the keeper on side 65, and on
     * side 143 whenever the ball's target is outside the own box.
     */
    private int findClosestUnit() {
        if (Unit.hoveredUnit != null && Unit.hoveredUnit.board.side == this.side) {
            return Unit.hoveredUnit.playerIndex;
        }
        return this.findNearestUnit(this.tileX, this.tileY, this.aiState == 65 || !this.isInOwnBox(PhysicsBody.ball.targetX, PhysicsBody.ball.targetY));
    }

    /**
     * Records the planned tile and marks its footprint with this side's bit, so later placements
     * in the same plan avoid it. When randomBetween(0, 9) gives 6 or less, an x beyond frontX is
     * pulled back to frontX; the footprint still uses the unclamped (tx, ty).
     */
    private void setTarget(int index, int tx, int ty) {
        if (tx > this.frontX && GameUtil.randomBetween(0, 9) <= 6) {
            this.units[index].plannedTileX = this.frontX;
        } else {
            this.units[index].plannedTileX = tx;
        }
        this.units[index].plannedTileY = ty;
        int mode = 2;
        // Footprint radius: 0 when roundPhase is 0 outside open play, 1 on side 65 and 2
        // otherwise. Example: radius 1 at (3, 2) fills x 2..4 and y 1..3.
        if (Battlefield.roundPhase == 0 && Battlefield.phase != 0) {
            mode = 0;
        } else if (this.aiState == 65) {
            mode = 1;
        }
        this.markFootprint(tx, ty, mode, this.side + 1, -1, false);
    }

    /**
     * Open-play plan for one replan. It finds the plan tile, rebuilds collisionGrid and resets
     * every outfield plan. It then hands out special roles (1 chaser, 3, 2 and 4 runners on side
     * 143, 7 pressers and 8 markers on side 65) before planUnits gives the rest formation moves.
     */
    private void planOpenPlay() {
        this.updateTileCoords();
        this.started = false;
        if (Unit.leader != null) {
            this.tileX = this.toTile(Unit.leader.posX);
            this.tileY = this.toTile(Unit.leader.posY);
            // While the ball is hidden, homes are recomputed from a fixed tile (minX + 6 on side
            // 65, maxX - 4 on side 143) instead of the ball's tile.
            if (PhysicsBody.hidden) {
                this.updateHomeTiles(this.aiState == 65 ? this.minX + 6 : this.maxX - 4);
            }
        } else {
            this.tileX = this.toTile(PhysicsBody.ball.targetX);
            this.tileY = this.toTile(PhysicsBody.ball.targetY);
            // With a unit hovering the ball, the plan tile moves 4 tiles forward on side 143 and 4
            // back on side 65.
            if (Unit.hoveredUnit != null) {
                this.tileX += this.aiState == 143 ? 4 : -4;
            }
        }
        // The grid is copied from GameUtil.emptyGrid on every replan, so marks from earlier plans
        // never carry over.
        System.arraycopy(GameUtil.emptyGrid, 0, this.collisionGrid, 0, 693);
        this.changed[0] = true;
        // The keeper plans 102 while holding the ball, stays in 103 if it is already there, and
        // otherwise plans 100; the matching tick counter restarts.
        if (this.keeper.hasBall) {
            this.commandCount[0] = 0;
            this.keeper.plannedRole = 102;
            this.stateTicks = 0L;
        } else if (this.keeper.role == 103) {
            this.keeper.plannedRole = 103;
        } else {
            this.keeper.plannedRole = 100;
            this.idleTicks = 0L;
        }
        // Resetting outfield plans to 0 makes them free for findNearestUnit and for the formation
        // moves in planUnits.
        for (int index = 1; index < 11; index++) {
            this.units[index].plannedRole = 0;
        }
        // Side 143 marks, with the opponent's bit, the half of a radius-2 box in front of each
        // opponent's facing, so its own runners are not placed there.
        if (this.aiState == 143) {
            int other = 2 - this.side;
            for (int index = 0; index < 11; index++) {
                Unit unit = this.opponent.units[index];
                this.markFootprint(this.toTile(unit.posX), this.toTile(unit.posY), 2, other, this.dirIndex(unit.facing), false);
            }
        }
        // Without a leader, one unit chases the ball. If the nearest is the keeper it plans 101,
        // and on side 65 a second chaser is also chosen; that second search skips the keeper
        // because aiState is 65.
        if (Unit.leader == null) {
            int closest = this.findClosestUnit();
            Unit unit = this.units[closest];
            // startGuard runs only when nothing is hovered and the chosen unit is not the previous
            // leader.
            if (Unit.hoveredUnit == null && unit != Unit.previousLeader) {
                unit.startGuard();
            }
            if (unit.playerIndex == 0) {
                unit.plannedRole = 101;
                if (this.aiState == 65) {
                    int next = this.findClosestUnit();
                    unit = this.units[next];
                    unit.plannedRole = 1;
                }
            } else {
                unit.plannedRole = 1;
            }
            if (this.aiState == 143) {
                // Inside this box on controller 61 at difficulty 0, the aim is blurred to a
                // jittered tile instead of the exact target.
                if (this.controller == 61 && GameUtil.difficulty == 0 && PhysicsBody.ball.targetX > -528 && PhysicsBody.ball.targetX < -361 && PhysicsBody.ball.targetY > -197 && PhysicsBody.ball.targetY < 183) {
                    unit.targetX = this.toJitteredFixed(this.toTile(PhysicsBody.ball.targetX));
                    unit.targetY = this.toJitteredFixed(this.toTile(PhysicsBody.ball.targetY));
                } else {
                    unit.targetX = PhysicsBody.ball.targetX;
                    unit.targetY = PhysicsBody.ball.targetY;
                }
            } else if (Unit.hoveredUnit == null) {
                if (this.controller == 61 && GameUtil.difficulty == 0) {
                    unit.targetX = this.toJitteredFixed(this.toTile(PhysicsBody.ball.targetX) + GameUtil.randomBetween(-1, 1));
                    unit.targetY = this.toJitteredFixed(this.toTile(PhysicsBody.ball.targetY) + GameUtil.randomBetween(-1, 1));
                } else if (this.controller == 61 && GameUtil.difficulty == 2) {
                    unit.targetX = PhysicsBody.ball.targetX;
                    unit.targetY = PhysicsBody.ball.targetY;
                } else {
                    unit.targetX = this.toJitteredFixed(this.toTile(PhysicsBody.ball.targetX));
                    unit.targetY = this.toJitteredFixed(this.toTile(PhysicsBody.ball.targetY));
                }
            } else {
                Unit.stepTowards(GameUtil.distanceBetween(unit.posX - Unit.hoveredUnit.posX, unit.posY - Unit.hoveredUnit.posY), Unit.hoveredUnit.velX, Unit.hoveredUnit.velY);
                unit.targetX = Unit.hoveredUnit.posX + Unit.deltaX;
                unit.targetY = Unit.hoveredUnit.posY + Unit.deltaY;
            }
            // The chaser's footprint is stretched along its facing, so no teammate is planned into
            // its path.
            this.markFootprint(this.tileX, this.tileY, 2, this.side + 1, this.dirIndex(unit.facing), true);
        } else if (this.aiState == 143) {
            if (Unit.leader.playerIndex != 0) {
                Unit.leader.plannedRole = 5;
                if (Unit.leader.role != 1 && Unit.leader.role != 5) {
                    this.commandCount[Unit.leader.playerIndex] = 0;
                }
            }
            this.markFootprint(this.tileX, this.tileY, 2, this.side + 1, this.dirIndex(Unit.leader.facing), true);
        }
        // Support roles are handed out only when a leader exists and the ball is visible.
        if (Unit.leader != null && !PhysicsBody.hidden) {
            if (this.aiState == 143) {
                // sideBias follows the leader's half, so wide runs go down the same flank.
                if (this.toTile(Unit.leader.posY) >= 0) {
                    this.sideBias = 1;
                } else {
                    this.sideBias = 0;
                }
                // Kind 2 gives a spot beside an opponent near the ball. The nearest free unit
                // takes it as role 3 only when it stands from 6 tiles behind to 2 past the spot
                // and within 4 tiles across.
                if (this.chooseTarget(2)) {
                    int best = this.findNearestUnit(Battlefield.targetTileX, Battlefield.targetTileY, true);
                    if (inBounds(this.units[best].currentTileX - Battlefield.targetTileX + 6, this.units[best].currentTileY - Battlefield.targetTileY + 4, 8, 8)) {
                        this.units[best].plannedRole = 3;
                        this.tryPlace(best, Battlefield.targetTileX, Battlefield.targetTileY, false);
                    }
                }
                if (!this.hold) {
                    int wideRun;
                    int runs;
                    // In the middle band (tile y within ±6), or up to tile 11, one wide runner and
                    // two central runners are sent; near the far corners, no wide runner and three
                    // central runners.
                    if (this.tileY < 7 && this.tileY > -7 || this.tileX <= 11) {
                        wideRun = 1;
                        runs = 2;
                    } else {
                        wideRun = 0;
                        runs = 3;
                    }
                    if (wideRun != 0) {
                        this.chooseTarget(0);
                        int best = this.findNearestUnit(Battlefield.targetTileX, Battlefield.targetTileY, true);
                        // The wide runner must stand from 16 tiles behind to 1 past its target and
                        // within 3 tiles of its y.
                        if (inBounds(this.units[best].currentTileX - Battlefield.targetTileX + 16, this.units[best].currentTileY - Battlefield.targetTileY + 3, 17, 6)) {
                            this.units[best].plannedRole = 2;
                            this.tryPlace(best, Battlefield.targetTileX, Battlefield.targetTileY, false);
                        }
                    }
                    for (int k = 0; k < runs; k++) {
                        this.chooseTarget(1);
                        int best = this.findNearestUnit(Battlefield.targetTileX, Battlefield.targetTileY, true);
                        // Central runners must stand from 8 behind to 1 past and within 2 tiles
                        // across. chooseTarget is called again for each, so every runner gets its
                        // own random spot.
                        if (inBounds(this.units[best].currentTileX - Battlefield.targetTileX + 8, this.units[best].currentTileY - Battlefield.targetTileY + 2, 9, 4)) {
                            this.units[best].plannedRole = 4;
                            this.tryPlace(best, Battlefield.targetTileX, Battlefield.targetTileY, false);
                        }
                    }
                }
            } else {
                // Side 65 zones by plan tile: 1 deep (below -8), 2 middle (below 4), 3 forward.
                // Only zones 1 and 2 send a presser here.
                int zone;
                int pressCount;
                if (this.tileX < -8) {
                    zone = 1;
                    pressCount = 1;
                } else if (this.tileX < 4) {
                    zone = 2;
                    pressCount = 1;
                } else {
                    zone = 3;
                    pressCount = 0;
                }
                if (!this.hold) {
                    this.presserSent = false;
                    if (this.controller != 20 && pressCount != 0) {
                        int px = this.tileX;
                        int py = this.tileY;
                        if (inArena(px, py)) {
                            int best = this.findNearestUnit(px, py, true);
                            // The presser must stand from 6 tiles behind to 2 past the leader and
                            // within 6 tiles across.
                            if (inBounds(this.units[best].currentTileX - px + 6, this.units[best].currentTileY - py + 6, 8, 12)) {
                                this.units[best].plannedRole = 7;
                                this.tryPlace(best, px, py, false);
                                this.presserSent = true;
                            }
                        }
                    }
                    // A marker for the leader goes 128 units (mode 4 * 32) goalward of it.
                    this.findMarkPoint(Unit.leader.playerIndex, 4);
                    int hx = this.toTile(Battlefield.markPointX);
                    int hy = this.toTile(Battlefield.markPointY);
                    if (inArena(hx, hy)) {
                        int best = this.findNearestUnit(hx, hy, true);
                        if (inBounds(this.units[best].currentTileX - hx + 6, this.units[best].currentTileY - hy + 4, 8, 8)) {
                            this.units[best].plannedRole = 8;
                            this.units[best].plannedMarkIndex = Unit.leader.playerIndex;
                            this.tryPlace(best, hx, hy, false);
                        }
                    }
                }
                // When no presser was sent and the leader has kept the ball for the tick count
                // GameUtil.byDifficulty picks from 45, 30 and 15, the nearest free unit presses
                // however far away it is.
                if (this.controller != 20 && !this.presserSent && Unit.possessionTicks >= GameUtil.byDifficulty(45, 30, 15)) {
                    int best = this.findNearestUnit(this.tileX, this.tileY, true);
                    this.units[best].plannedRole = 7;
                    this.tryPlace(best, this.tileX, this.tileY, false);
                    this.presserSent = true;
                }
                // Outside zone 3, opponents level with their own front line and central, role-2
                // runners while this side is deep, and role-4 runners each get a marker placed 64
                // units goalward of them.
                if (zone != 3) {
                    for (int k = 1; k < 11; k++) {
                        Unit unit = this.opponent.units[k];
                        int tileId = unit.role;
                        if (this.opponent.toTile(unit.posX) >= this.opponent.frontX - 2 && this.opponent.toTile(unit.posX) <= this.opponent.frontX + 1 && Math.abs(this.toTile(unit.posY)) < 5
                                || tileId == 2 && zone == 1 || tileId == 4) {
                            this.findMarkPoint(k, 2);
                            int hx = this.toTile(Battlefield.markPointX);
                            int hy = this.toTile(Battlefield.markPointY);
                            if (inArena(hx, hy)) {
                                int best = this.findNearestUnit(hx, hy, true);
                                if (inBounds(this.units[best].currentTileX - hx + 6, this.units[best].currentTileY - hy + 6, 8, 12)) {
                                    this.units[best].plannedRole = 8;
                                    this.units[best].plannedMarkIndex = k;
                                    this.tryPlace(best, hx, hy, false);
                                }
                            }
                        }
                    }
                }
            }
        }
        // In period 100 every plan becomes -1, which the command loop at the end of update skips
        // once it has been adopted as the role.
        if (GameUtil.period == 100) {
            for (int index = 0; index < 11; index++) {
                this.units[index].plannedRole = -1;
            }
        }
        this.planUnits(false);
    }

    /**
     * Runs on alternate plans through update's toggle. It refreshes the cached tiles and gives
     * formation moves only to units that have neither a plan nor a role.
     */
    private void refreshAndPlan() {
        this.updateTileCoords();
        this.planUnits(true);
    }

    /**
     * Turns plans into changed flags and adoption delays. With idleOnly it handles units with no
     * plan and no role, otherwise units with either. Units without a special plan get a formation
     * move unless hold is set; under hold, units in roles 2, 4, 7 or 8 keep their role instead.
     */
    private void planUnits(boolean idleOnly) {
        for (int index = 1; index < 11; index++) {
            Unit unit = this.units[index];
            if (idleOnly ? unit.plannedRole == 0 && unit.role == 0 : unit.plannedRole != 0 || unit.role != 0) {
                if (idleOnly || unit.plannedRole == 0) {
                    if (!this.hold) {
                        this.moveUnit(index);
                    } else if (unit.role == 4 || unit.role == 2 || unit.role == 8 || unit.role == 7) {
                        unit.plannedRole = unit.role;
                    }
                }
                if (unit.role != unit.plannedRole) {
                    this.changed[index] = true;
                } else {
                    int state;
                    // Plans 1, 5 and 7 follow moving targets and never count as changed while the
                    // role is unchanged. A marker counts as changed only when its marked opponent
                    // differs, any other role when its planned tile moved.
                    if ((state = unit.plannedRole) != 5 && state != 1 && state != 7) {
                        if (state == 8) {
                            this.changed[index] = unit.markIndex != unit.plannedMarkIndex;
                        } else {
                            this.changed[index] = unit.assignedTileX != unit.plannedTileX || unit.assignedTileY != unit.plannedTileY;
                        }
                    } else {
                        this.changed[index] = false;
                    }
                }
                if (this.changed[index]) {
                    // Delay before adoption: one tick per 32 units from the ball, clamped to
                    // 1..15, then quartered on side 143, or raised by 6 on side 65 and halved when
                    // the ball is at tile 8 or nearer or at difficulty 2. Example: side 65, 5
                    // tiles away, ball at tile 3: 11, halved to 5; controller 61 at difficulty 0
                    // triples that to 15.
                    int ticks;
                    if ((ticks = unit.distance >> 13) == 0) {
                        ticks = 1;
                    } else if (ticks >= 15) {
                        ticks = 15;
                    }
                    if (this.aiState == 143) {
                        ticks >>= 2;
                    } else {
                        ticks += 6;
                        if (this.toTile(PhysicsBody.ball.posX) <= 8 || GameUtil.difficulty == 2) {
                            ticks >>= 1;
                        }
                    }
                    if (this.controller == 61) {
                        if (GameUtil.difficulty == 0) {
                            ticks *= 3;
                        } else if (GameUtil.difficulty == 2) {
                            ticks >>= 1;
                        }
                    }
                    this.holdTicks[index] = ticks;
                }
            }
        }
    }

    /**
     * Lets a side-65 unit within 20 units of the ball challenge the opposing leader in open play:
     * a tackle inside tackleReach, else an approach to cut it off. It returns true whenever those
     * range conditions hold, even when nothing was queued, so the caller skips its own role logic
     * for that tick.
     */
    private boolean tryEngage(int index) {
        Unit unit;
        // Skipped while the head command is a wait (type 12), so a queued pause is not cut short.
        if ((unit = this.units[index]).distance <= 5120 && Unit.leader != null && Unit.leader.board.side != unit.board.side && !PhysicsBody.hidden && Battlefield.phase == 0 && this.commands[index << 4] != 12) {
            this.commandCount[index] = 0;
            if (unit.distance <= unit.tackleReach) {
                // At difficulty 0 a wait of 3 comes before the tackle when the leader moves in the
                // half this side attacks, is not the keeper and does not face this unit, or when
                // it has held the ball under 20 ticks.
                if (GameUtil.difficulty == 0 && ((Unit.leader.velX != 0 || Unit.leader.velY != 0) && (this.facingRight ? PhysicsBody.ball.posX > 0 : PhysicsBody.ball.posX < 0) && Unit.leader.playerIndex != 0
                        && !Unit.isAdjacent(Unit.leader.facing, Unit.directionOf(unit.posX - Unit.leader.posX, unit.posY - Unit.leader.posY)) || Unit.possessionTicks < 20)) {
                    this.queueCommand(index, 12, -1, -1, 3);
                }
                this.queueCommand(index, 7, -1, -1, -1);
            } else if (GameUtil.difficulty != 0 || Unit.leader.velX == 0 && Unit.leader.velY == 0 && Unit.possessionTicks > 20 || Unit.leader.playerIndex == 0) {
                if (GameUtil.difficulty == 0 && Unit.leader.playerIndex != 0) {
                    this.queueCommand(index, 12, -1, -1, 2);
                }
                this.approachFlank(index);
            }
            return true;
        }
        return false;
    }

    /**
     * Runs to the flank point ahead of the leader. At any difficulty but 2 a tackle follows, or
     * sometimes a slide when the unit's ball facing differs from the leader's facing and its own
     * facing is not next to it. Nothing is queued when the unit already stands between the leader
     * and the point.
     */
    private void approachFlank(int index) {
        this.computeFlankPoint(index);
        Unit unit;
        // The same direction from leader to unit and from unit to point means the point lies
        // straight beyond the unit as seen from the leader.
        if (Unit.directionOf((unit = this.units[index]).posX - Unit.leader.posX, unit.posY - Unit.leader.posY) == Unit.directionOf(Battlefield.pointX - unit.posX, Battlefield.pointY - unit.posY)) {
            return;
        }
        this.queueCommand(index, 1, Battlefield.pointX, Battlefield.pointY, -1);
        if (GameUtil.difficulty != 2) {
            if (unit.targetFacing != Unit.leader.facing && GameUtil.randomBetween(1, 10) <= 4 && !Unit.isAdjacent(Unit.leader.facing, unit.facing)) {
                this.queueCommand(index, 8, -1, -1, -1);
                return;
            }
            this.queueCommand(index, 7, -1, -1, -1);
        }
    }

    /**
     * Writes into pointX/pointY where the leader will be after 5, 7 or 9 ticks at its current
     * velocity, plus 896 fixed-point units along its facing. The lead is shortest when the
     * direction from the ball back to the unit is within one step of the leader's facing, that is
     * when the leader heads at the unit.
     */
    public final void computeFlankPoint(int index) {
        Unit unit;
        int rel = Unit.turnDelta((unit = this.units[index]).targetFacing + 4 & 7, Unit.leader.facing);
        int distance;
        if (-1 <= rel && rel <= 1) {
            distance = 5;
        } else if (-2 <= rel && rel <= 2) {
            distance = 7;
        } else {
            distance = 9;
        }
        Battlefield.pointX = Unit.leader.posX + Unit.leader.velX * distance;
        Battlefield.pointY = Unit.leader.posY + Unit.leader.velY * distance;
        Unit.stepInDirection(896, Unit.leader.facing);
        Battlefield.pointX += Unit.deltaX;
        Battlefield.pointY += Unit.deltaY;
    }

    /**
     * Decides the next action for the unit with the ball. It builds candidate spots for a dribble
     * step, a short pass and a long pass, scores a shot and a hold, then draws a row of scores
     * weighted by scores[row][1]. It returns that row; 4 (hold) when every weight is 0, and 1 when
     * a near, open long-pass spot was drawn.
     */
    private int chooseAction(Unit unit) {
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 4; col++) {
                Battlefield.scores[row][col] = 0;
            }
        }
        // Without a movement report the grid is rebuilt with just the opponents' radius-1 boxes.
        // Otherwise it keeps whatever the planners last wrote.
        if (!Battlefield.moved) {
            System.arraycopy(GameUtil.emptyGrid, 0, this.collisionGrid, 0, 693);
            int other = 1 - this.side;
            for (int index = 0; index < 11; index++) {
                PhysicsBody body = this.opponent.units[index];
                this.markFootprint(this.toTile(body.posX), this.toTile(body.posY), 1, other + 1, -1, false);
            }
        }
        Battlefield.neighbourCount = 0;
        for (int index = 0; index < 11; index++) {
            int dist;
            // neighbours[] stores (mirrored direction, distance in units) for opponents within 96
            // units. isDirectionBlocked uses it to reject crowded directions.
            if ((dist = GameUtil.distanceBetween(this.opponent.units[index].posX - unit.posX, this.opponent.units[index].posY - unit.posY) >> 8) <= 96) {
                this.neighbours[Battlefield.neighbourCount << 1] = this.dirIndex(Unit.directionOf(this.opponent.units[index].posX - unit.posX, this.opponent.units[index].posY - unit.posY));
                this.neighbours[(Battlefield.neighbourCount << 1) + 1] = dist;
                Battlefield.neighbourCount++;
            }
        }
        // tx and ty are the unit's own tile. covered is set at tile x 11 or more within 6 tiles of
        // the centre line; it enables the shot row and drops the two run spots.
        int ti = unit.playerIndex;
        int tx = this.toTile(this.units[ti].posX);
        int ty = this.toTile(this.units[ti].posY);
        int covered = tx >= 11 && ty >= -6 && ty <= 6 ? 1 : 0;
        this.nearLeftEdge = this.toTile(unit.posX) < -4;
        this.bottomCorner = this.toTile(unit.posY) <= -7 && this.toTile(unit.posX) >= 12;
        this.topCorner = this.toTile(unit.posY) >= 7 && this.toTile(unit.posX) >= 12;
        int[][] moveSpots = new int[10][3];
        int spotCount = 0;
        // Spot 0 is a run toward tile 16 minus randomBetween(4, 5), at half the unit's y. It is
        // taken only when the unit stands 2 to 4 tiles behind it and within 3 across.
        int runX = 16 - GameUtil.randomBetween(4, 5);
        int runY = (this.toTile(unit.posY) >> 1) + GameUtil.randomBetween(-1, 1);
        if (this.isInZone(unit.playerIndex, runX, runY, 4, -2, 3, 3) && covered == 0) {
            moveSpots[0][0] = this.toFixed(runX);
            moveSpots[0][1] = this.toFixed(runY);
        } else {
            moveSpots[0][2] = -1;
        }
        if (this.isDirectionBlocked(unit, moveSpots[0][0], moveSpots[0][1], 96)) {
            moveSpots[0][2] = -1;
        }
        spotCount++;
        // Spot 1 is near the far corner on the unit's side of the centre line, taken when the unit
        // stands 2 to 6 tiles behind it.
        int wingX = 16 - GameUtil.randomBetween(0, 2);
        int wingY;
        if (unit.posY > 0) {
            wingY = 10 - GameUtil.randomBetween(0, 2);
        } else {
            wingY = -10 + GameUtil.randomBetween(0, 2);
        }
        if (this.isInZone(unit.playerIndex, wingX, wingY, 6, -2, 3, 3) && covered == 0) {
            moveSpots[1][0] = this.toFixed(wingX);
            moveSpots[1][1] = this.toFixed(wingY);
        } else {
            moveSpots[1][2] = -1;
        }
        if (this.isDirectionBlocked(unit, moveSpots[1][0], moveSpots[1][1], 96)) {
            moveSpots[1][2] = -1;
        }
        spotCount++;
        // facingForward: past tile 8 and facing 1..3 in this frame; backward steps are then
        // dropped.
        int facingForward = this.toTile(unit.posX) > 8 && this.dirIndex(unit.facing) > 0 && this.dirIndex(unit.facing) <= 3 ? 1 : 0;
        // Spots 2..9 are the eight neighbouring tiles. Raw directions 6 and 7 count as backward
        // and are also dropped when GameUtil.controlMode is 1.
        for (int dir = 0; dir < 8; dir++) {
            int nextX = this.toTile(unit.posX) + Battlefield.directionDeltas[dir * 2];
            int nextY = this.toTile(unit.posY) + Battlefield.directionDeltas[dir * 2 + 1];
            moveSpots[spotCount][0] = this.toFixed(nextX);
            moveSpots[spotCount][1] = this.toFixed(nextY);
            if (!inArena(nextX, nextY)) {
                moveSpots[spotCount][2] = -1;
            }
            int backward = dir > 5 ? 1 : 0;
            if (this.isDirectionBlocked(unit, moveSpots[spotCount][0], moveSpots[spotCount][1], 96) || GameUtil.controlMode == 1 && backward != 0 || facingForward != 0 && backward != 0) {
                moveSpots[spotCount][2] = -1;
            }
            spotCount++;
        }
        // Row 0 carries the weight of the one step pickCandidate drew, not the sum over all spots,
        // and likewise for rows 1 and 2.
        Battlefield.scores[0][0] = 5;
        Battlefield.scores[0][1] = this.pickCandidate(unit, moveSpots, 10, 5);
        Battlefield.scores[0][2] = Battlefield.chosenX;
        Battlefield.scores[0][3] = Battlefield.chosenY;
        int[][] passSpots = new int[8][3];
        int passCount = 0;
        // One pass spot per direction from findPassTarget mode 0. Rejected are passes in direction
        // 6 from the opponent half into the own half, directions 5..7 near the front line inside
        // the central band, targets at frontX + 1 or beyond, and targets blocked at limit 64.
        for (int dir = 0; dir < 8; dir++) {
            if (!unit.findPassTarget(dir, 0)) {
                passSpots[passCount][2] = -1;
            } else if (this.toTile(unit.posX) > 0 && this.toTile(Unit.passTargetX) < 0 && this.dirIndex(dir) == 6) {
                passSpots[passCount][2] = -1;
            } else if (this.toTile(unit.posX) >= this.frontX - 1 && this.dirIndex(dir) >= 5 && this.dirIndex(dir) <= 7 && this.toTile(unit.posY) < 6 && this.toTile(unit.posY) > -6) {
                passSpots[passCount][2] = -1;
            } else if (this.toTile(Unit.passTargetX) >= this.frontX + 1) {
                passSpots[passCount][2] = -1;
            } else {
                passSpots[passCount][0] = Unit.passTargetX;
                passSpots[passCount][1] = Unit.passTargetY;
                if (this.isDirectionBlocked(unit, passSpots[passCount][0], passSpots[passCount][1], 64)) {
                    passSpots[passCount][2] = -1;
                }
            }
            passCount++;
        }
        Battlefield.scores[1][0] = 3;
        Battlefield.scores[1][1] = this.pickCandidate(unit, passSpots, 8, 3);
        Battlefield.scores[1][2] = Battlefield.chosenX;
        Battlefield.scores[1][3] = Battlefield.chosenY;
        int[][] longPassSpots = new int[5][3];
        int longCount = 0;
        // Long passes only in the five directions that map to 0..4 in this frame, never backward;
        // that is exactly the five entries the array holds.
        for (int dir = 0; dir < 8; dir++) {
            if (this.dirIndex(dir) < 5) {
                if (!unit.findPassTarget(dir, 1)) {
                    longPassSpots[longCount][2] = -1;
                } else if (this.toTile(Unit.passTargetX) >= this.frontX + 1) {
                    longPassSpots[longCount][2] = -1;
                } else {
                    longPassSpots[longCount][0] = Unit.passTargetX;
                    longPassSpots[longCount][1] = Unit.passTargetY;
                    if (this.isDirectionBlocked(unit, longPassSpots[longCount][0], longPassSpots[longCount][1], 40)) {
                        longPassSpots[longCount][2] = -1;
                    }
                }
                longCount++;
            }
        }
        Battlefield.scores[2][0] = 1;
        Battlefield.scores[2][1] = this.pickCandidate(unit, longPassSpots, 5, 1);
        Battlefield.scores[2][2] = Battlefield.chosenX;
        Battlefield.scores[2][3] = Battlefield.chosenY;
        // Shot row: kind 500 with weight 0 unless covered, then 500 before the random cuts below.
        Battlefield.scores[3][0] = 500;
        Battlefield.scores[3][1] = 0;
        if (covered != 0) {
            Battlefield.scores[3][1] = 500;
            unit.inShootingRange();
            // The cuts apply when the unit is off the central box lines (y outside -151..137 units
            // or x short of 393 units) or a unit has led with the ball for 5 ticks. They read the
            // window Unit.scanLow..scanHigh after inShootingRange has run.
            if (unit.posY < -38656 || unit.posY > 35072 || (this.facingRight ? unit.posX < 100608 : unit.posX > -100608) || Unit.leader != null && Unit.possessionTicks >= 5) {
                // Cuts by window: beyond -197..183 units the shot drops when randomBetween(0, 19)
                // <= 18; beyond -105..91 when randomBetween(0, 9) <= 7; beyond ±45 units when the
                // first draw is 0 or, off tile y -2..2 or short of tile 14, a second draw is under
                // 7. Within ±45 it is kept.
                if (Unit.scanLow >= -50432 && Unit.scanHigh <= 46848) {
                    if (Unit.scanLow >= -26880 && Unit.scanHigh <= 23296) {
                        if (Unit.scanLow < -11520 || Unit.scanHigh > 11520) {
                            if (GameUtil.randomBetween(0, 9) != 0) {
                                int unitTileX = this.toTile(unit.posX);
                                int unitTileY = this.toTile(unit.posY);
                                if ((-2 > unitTileY || unitTileY > 2 || unitTileX <= 13) && GameUtil.randomBetween(0, 9) < 7) {
                                    Battlefield.scores[3][1] = 0;
                                }
                            } else {
                                Battlefield.scores[3][1] = 0;
                            }
                        }
                    } else if (GameUtil.randomBetween(0, 9) <= 7) {
                        Battlefield.scores[3][1] = 0;
                    }
                } else if (GameUtil.randomBetween(0, 19) <= 18) {
                    Battlefield.scores[3][1] = 0;
                }
            }
            // A cut shot is restored when the unit is already past the opposing keeper's x.
            if (Battlefield.scores[3][1] == 0 && (this.facingRight && unit.posX > unit.opponentBoard.keeper.posX || !this.facingRight && unit.posX < unit.opponentBoard.keeper.posX)) {
                Battlefield.scores[3][1] = 500;
            }
        }
        Battlefield.scores[4][0] = 4;
        // Hold gets weight 4 only while the unit faces backward (5..7 in this frame).
        if (this.dirIndex(unit.facing) == 6 || this.dirIndex(unit.facing) == 5 || this.dirIndex(unit.facing) == 7) {
            Battlefield.scores[4][1] = 4;
        }
        int total = 0;
        for (int row = 0; row < 5; row++) {
            total += Battlefield.scores[row][1];
        }
        if (total == 0) {
            return 4;
        }
        // Example: weights 80, 0, 5, 500 and 0 give a total of 585. A roll of 83 passes 80 and
        // lands in row 2, since 80 + 0 + 5 = 85.
        int roll = GameUtil.randomBetween(1, total);
        int running = 0;
        for (int row = 0; row < 5; row++) {
            if ((running += Battlefield.scores[row][1]) >= roll) {
                // A drawn long pass to a spot under 175 units away that is not blocked at limit 64
                // is played as a short pass: its target is copied into row 1 and 1 is returned.
                if (row == 2 && GameUtil.distanceBetween(unit.posX - Battlefield.scores[2][2], unit.posY - Battlefield.scores[2][3]) < 44800 && !this.isDirectionBlocked(unit, Battlefield.scores[2][2], Battlefield.scores[2][3], 64)) {
                    Battlefield.scores[1][2] = Battlefield.scores[2][2];
                    Battlefield.scores[1][3] = Battlefield.scores[2][3];
                    return 1;
                }
                return row;
            }
        }
        return -1;
    }

    /**
     * True when the direction to (x, y) is blocked by a nearby opponent. limit 96 is for moves,
     * 64 for short targets and 40 for long ones. The two larger limits randomly ignore blocking in
     * some favoured directions.
     */
    private boolean isDirectionBlocked(Unit unit, int x, int y, int limit) {
        // dir is the mirrored direction toward the spot. The stored neighbour directions were
        // mirrored the same way, so turnDelta compares like with like.
        int dir = this.dirIndex(Unit.directionOf(x - unit.posX, y - unit.posY));
        for (int index = 0; index < Battlefield.neighbourCount; index++) {
            int diff = Unit.turnDelta(dir, this.neighbours[index << 1]);
            if (limit == 96) {
                // The random escape is drawn once per neighbour, so several nearby opponents give
                // it several chances. It frees the inward diagonal from a corner (5 or 7) or
                // straight ahead (2) elsewhere.
                if (GameUtil.randomBetween(0, 3) == 0) {
                    if (this.bottomCorner) {
                        if (Unit.isAdjacent(5, this.dirIndex(dir))) {
                            return false;
                        }
                    } else if (this.topCorner) {
                        if (Unit.isAdjacent(7, this.dirIndex(dir))) {
                            return false;
                        }
                    } else if (Unit.isAdjacent(2, this.dirIndex(dir))) {
                        return false;
                    }
                }
                // Near the front line only a narrow cone blocks: within one step and 48 units, or
                // straight on within 96. Deeper, a wider cone does: within two steps and 48 units,
                // or one step and 96.
                if (this.toTile(unit.posX) >= this.frontX - 1) {
                    if (-1 <= diff && diff <= 1 && this.neighbours[(index << 1) + 1] <= limit >> 1 || diff == 0 && this.neighbours[(index << 1) + 1] <= limit) {
                        return true;
                    }
                } else if (-2 <= diff && diff <= 2 && this.neighbours[(index << 1) + 1] <= limit >> 1
                        || -1 <= diff && diff <= 1 && this.neighbours[(index << 1) + 1] <= limit) {
                    return true;
                }
            } else if (limit == 64) {
                // Short targets ignore blocking whenever a neighbour's draw is 0. Otherwise a
                // neighbour within one step and 32 units, or straight on within 64, blocks.
                if (GameUtil.randomBetween(0, 1) == 0) {
                    return false;
                }
                if (-1 <= diff && diff <= 1 && this.neighbours[(index << 1) + 1] <= limit >> 1 || diff == 0 && this.neighbours[(index << 1) + 1] <= limit) {
                    return true;
                }
            } else if (-1 <= diff && diff <= 1 && this.neighbours[(index << 1) + 1] <= limit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws one candidate spot by weight. It starts from the base weight (5 steps, 3 passes, 1
     * long passes, with evadeBudget standing in for steps), scales by direction, zeroes rejected
     * or crowded spots, and rolls. It writes the pick into chosenX/chosenY and returns its weight,
     * or 0 with (0, 0) when all weights are 0.
     */
    private int pickCandidate(Unit unit, int[][] candidates, int count, int weight) {
        int[] weights = new int[count];
        int ux = this.toTile(unit.posX);
        int uy = this.toTile(unit.posY);
        int w = weight;
        // For steps behind the front line, evadeBudget loses 1 when the unit stands on an
        // opponent-marked cell and 1 more deep in its own half (tile x below -8). The lowered
        // value stays until a caller resets it.
        if (weight == 5 && this.toTile(unit.posX) < this.frontX - 1 && inArena(ux, uy)) {
            if ((this.collisionGrid[(ux + 16) * 21 + (uy + 10)] & 1 - this.side + 1) != 0) {
                this.evadeBudget--;
            }
            if (ux < -8) {
                this.evadeBudget--;
            }
            w = Math.max(this.evadeBudget, 1);
        }
        // flip is drawn once per call and decides which forward diagonal the central band favours.
        int flip = GameUtil.randomBetween(0, 5) < 3 ? 1 : 0;
        for (int k = 0; k < count; k++) {
            if (candidates[k][2] == -1) {
                weights[k] = 0;
            } else {
                weights[k] = w;
                int dir;
                // Direction weights in this frame: straight forward (2) x16, forward diagonals (1,
                // 3) x4, sideways (0, 4) x2, the rest x1. Example: base 5 gives 80 forward, 20
                // diagonal, 10 sideways and 5 backward.
                if ((dir = this.dirIndex(Unit.directionOf(candidates[k][0] - unit.posX, candidates[k][1] - unit.posY))) == 2) {
                    weights[k] <<= 4;
                } else if (dir != 1 && dir != 3) {
                    if (dir != 0 && dir != 4) {
                        weights[k] = weights[k];
                    } else {
                        weights[k] <<= 1;
                    }
                } else {
                    weights[k] <<= 2;
                }
                // Steps only: past tile y 5, directions 3 and 4 are doubled and 0 and 1 halved,
                // mirrored below -5; in between, flip doubles one forward diagonal and halves the
                // other. Example: base 5 at y 6 in direction 3 gives 20, doubled to 40.
                if (weight == 5) {
                    if (uy > 5) {
                        if (dir != 3 && dir != 4) {
                            if (dir == 0 || dir == 1) {
                                weights[k] >>= 1;
                            }
                        } else {
                            weights[k] <<= 1;
                        }
                    } else if (uy < -5) {
                        if (dir != 0 && dir != 1) {
                            if (dir == 3 || dir == 4) {
                                weights[k] >>= 1;
                            }
                        } else {
                            weights[k] <<= 1;
                        }
                    } else if (uy > 0) {
                        if (dir == 1) {
                            weights[k] = flip != 0 ? weights[k] << 1 : weights[k] >> 1;
                        } else if (dir == 3) {
                            weights[k] = flip != 0 ? weights[k] >> 1 : weights[k] << 1;
                        }
                    } else if (dir == 3) {
                        weights[k] = flip != 0 ? weights[k] << 1 : weights[k] >> 1;
                    } else if (dir == 1) {
                        weights[k] = flip != 0 ? weights[k] >> 1 : weights[k] << 1;
                    }
                }
                // The two run spots replace all of that with w << 8, for example 1280 for w 5, so
                // an available run outweighs any single step.
                if (weight == 5 && (k == 0 || k == 1)) {
                    weights[k] = w << 8;
                } else {
                    // Away from the corners, passes are zeroed when the target tile is off the
                    // grid or carries the opponent's bit.
                    if (weight != 5 && !this.bottomCorner && !this.topCorner) {
                        int spotX = this.toTile(candidates[k][0]);
                        int spotY = this.toTile(candidates[k][1]);
                        if (!inArena(spotX, spotY) || (this.collisionGrid[(spotX + 16) * 21 + (spotY + 10)] & 1 - this.side + 1) != 0) {
                            weights[k] = 0;
                        }
                    }
                    // Long passes: x256 when deep (tile x below -4) and forward, or inward along
                    // the goal line from a corner; otherwise halved, so a weight of 1 drops to 0.
                    if (weight == 1) {
                        if (this.nearLeftEdge && dir == 2) {
                            weights[k] <<= 8;
                        } else if (this.topCorner && (dir == 0 || dir == 7) || this.bottomCorner && (dir == 4 || dir == 5)) {
                            weights[k] <<= 8;
                        } else {
                            weights[k] >>= 1;
                        }
                    }
                    // Short passes inward from a corner get x16.
                    if (weight == 3 && (this.topCorner && (dir == 0 || dir == 7) || this.bottomCorner && (dir == 4 || dir == 5))) {
                        weights[k] <<= 4;
                    }
                }
            }
        }
        int sum = 0;
        for (int k = 0; k < count; k++) {
            sum += weights[k];
        }
        if (sum == 0) {
            Battlefield.chosenX = 0;
            Battlefield.chosenY = 0;
            return 0;
        }
        // Example: weights 80, 0 and 20 sum to 100; a roll of 85 passes 80 and picks the third
        // candidate.
        int roll = GameUtil.randomBetween(1, sum);
        int running = 0;
        for (int k = 0; k < count; k++) {
            if ((running += weights[k]) >= roll) {
                Battlefield.chosenX = candidates[k][0];
                Battlefield.chosenY = candidates[k][1];
                return weights[k];
            }
        }
        return -1;
    }

    /**
     * Runs this board for one tick. It refreshes frontX, plans when refreshState reported
     * movement, adopts plans into roles, turns each role into queued commands, then advances every
     * queue and issues the head as a Unit order. It reads moved, redirect and the distance and
     * targetFacing that refreshState writes.
     */
    public final void update() {
        // frontX starts at the ball's x and moves to any opponent outfield unit further toward the
        // far goal in this board's frame.
        int frontPos = PhysicsBody.ball.posX;
        for (int index = 1; index < 11; index++) {
            int unitX = this.opponent.units[index].posX;
            if (this.facingRight ? unitX > frontPos : unitX < frontPos) {
                frontPos = unitX;
            }
        }
        this.frontX = this.toTile(frontPos);
        // A movement report starts one planning round; started stays true until a planner clears
        // it.
        if (Battlefield.moved && !this.started) {
            this.started = true;
            this.phaseTicks = 0;
            this.hold = Battlefield.redirect;
        }
        if (this.started) {
            switch (Battlefield.phase) {
                case 0:
                    // Side 143 plans on the first tick of the round; side 65 waits until
                    // phaseTicks reaches 3, answering three ticks later.
                    if (this.aiState == 143) {
                        this.planOpenPlay();
                        // Each plan is followed by one refreshAndPlan pass: at once when toggle
                        // was set, otherwise on the next tick through the else branch at the end
                        // of this if.
                        if (this.toggle) {
                            this.refreshAndPlan();
                            this.toggle = false;
                        } else {
                            this.toggle = true;
                        }
                    } else if (this.aiState == 65 && this.phaseTicks == 3) {
                        this.planOpenPlay();
                        if (this.toggle) {
                            this.refreshAndPlan();
                            this.toggle = false;
                        } else {
                            this.toggle = true;
                        }
                    }
                    this.phaseTicks++;
                    break;
                case 1:
                case 9:
                case 101:
                case 102:
                    // Phases 1, 9, 101 and 102 plan through planAll, and only in round sub-phase
                    // 0.
                    if (Battlefield.roundPhase == 0) {
                        this.planAll();
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    // Restart layout, once per planning round after sub-phase 0. The plan tile
                    // becomes the launch spot (the formation edge in phase 4), homes are
                    // recomputed from it, and the keepers take role 104 at an arc or fixed
                    // position.
                    if (Battlefield.roundPhase != 0) {
                        this.updateTileCoords();
                        this.started = false;
                        this.tileX = this.toTile(Battlefield.launchX);
                        this.tileY = this.toTile(Battlefield.launchY);
                        if (Battlefield.phase == 4) {
                            int edge = this.aiState == 65 ? this.minX + 6 : this.maxX - 4;
                            this.tileX = edge;
                            this.updateHomeTiles(edge);
                        } else {
                            this.updateHomeTiles(this.toTile(Battlefield.launchX));
                        }
                        this.changed[0] = true;
                        if (this.side == Battlefield.attackSide) {
                            this.updateKeeperTarget();
                            this.keeper.plannedRole = 104;
                        } else {
                            // Defending keeper: 520 units from the centre on its own goal side, or
                            // 528 in phase 8, negated for a right-facing board.
                            int off = 528 - (Battlefield.phase == 8 ? 0 : 8) << 8;
                            if (this.facingRight) {
                                off = -off;
                            }
                            this.keeper.targetX = off;
                            this.keeper.targetY = 0;
                            this.keeper.plannedRole = 104;
                        }
                        System.arraycopy(GameUtil.emptyGrid, 0, this.collisionGrid, 0, 693);
                        if (Battlefield.phase != 6 && Battlefield.phase != 7) {
                            // Phase 8 blocks tile x 11..16 (or -16..-11 for the defending side) by
                            // y -6..6. The first cell is y -6 of the first column, and 13 marked
                            // cells plus a skip of 8 make up one 21-cell column.
                            if (Battlefield.phase == 8) {
                                int lo;
                                int hi;
                                if (Battlefield.attackSide != this.side) {
                                    lo = -16;
                                    hi = -11;
                                } else {
                                    lo = 11;
                                    hi = 16;
                                }
                                int cell = (lo + 16) * 21 + 4;
                                for (int xx = lo; xx <= hi; xx++) {
                                    for (int yy = -6; yy <= 6; yy++) {
                                        this.collisionGrid[cell++] |= this.side + 1;
                                    }
                                    cell += 8;
                                }
                            } else {
                                this.markFootprint(this.tileX, this.tileY, 1, this.side + 1, -1, false);
                            }
                        } else {
                            // Phases 6 and 7 keep a radius-4 box around the launch tile free of
                            // planned units; other phases radius 1.
                            this.markFootprint(this.tileX, this.tileY, 4, this.side + 1, -1, false);
                        }
                        for (int index = 1; index < 11; index++) {
                            this.units[index].plannedRole = 0;
                        }
                        // From sub-phase 4, side 65 builds the wall from unit 10 downward. A wall
                        // unit that is selected makes selectFocusUnit choose someone else, since
                        // it skips role and plan 11.
                        if ((Battlefield.phase == 6 || Battlefield.phase == 7) && Battlefield.roundPhase >= 4 && this.aiState == 65) {
                            for (int index = 0; index < Battlefield.wallSize; index++) {
                                Unit unit;
                                (unit = this.units[10 - index]).plannedRole = 11;
                                this.markFootprint(this.toTile(unit.posX), this.toTile(unit.posY), 2, this.side + 1, -1, false);
                                if (unit.selected) {
                                    this.selectFocusUnit();
                                }
                            }
                        }
                        if (Battlefield.roundPhase >= 4) {
                            if (this.side == Battlefield.attackSide) {
                                Battlefield.focusUnit.plannedRole = 9;
                            }
                            // Side 143 outside phase 8 sends the nearest free unit, as role 10, to
                            // a support spot 2 tiles (phases 3, 5) or 4 tiles (4, 6, 7) along the
                            // leader's facing. Otherwise opponents in roles 10 and 4 get markers,
                            // 64 units and 32 units goalward of them.
                            if (this.aiState == 143 && Battlefield.phase != 8) {
                                int off = 0;
                                if (Battlefield.phase != 3 && Battlefield.phase != 5) {
                                    if (Battlefield.phase == 4 || Battlefield.phase == 6 || Battlefield.phase == 7) {
                                        off = 4;
                                    }
                                } else {
                                    off = 2;
                                }
                                int dirIdx = this.dirIndex(Unit.leader.facing);
                                int px = this.tileX + off * Battlefield.directionDeltas[dirIdx * 2];
                                int py = this.tileY + off * Battlefield.directionDeltas[dirIdx * 2 + 1];
                                int best = this.findNearestUnit(px, py, true);
                                this.units[best].plannedRole = 10;
                                this.tryPlace(best, px, py, false);
                            } else {
                                for (int index = 1; index < 11; index++) {
                                    Unit unit;
                                    int tileId;
                                    if ((tileId = (unit = this.opponent.units[index]).role) == 10 || tileId == 4) {
                                        if (tileId == 4) {
                                            this.findMarkPoint(index, 1);
                                        } else {
                                            this.findMarkPoint(index, 2);
                                        }
                                        int hx = this.toTile(Battlefield.markPointX);
                                        int hy = this.toTile(Battlefield.markPointY);
                                        int best = this.findNearestUnit(hx, hy, true);
                                        this.units[best].plannedRole = 8;
                                        this.units[best].plannedMarkIndex = index;
                                        this.tryPlace(best, hx, hy, false);
                                    }
                                }
                            }
                        }
                        // Side 143 also sends three central runners in phase 5, and in phase 7
                        // when the spot lies past the centre.
                        if ((Battlefield.phase == 5 || Battlefield.phase == 7 && this.tileX > 0) && this.aiState == 143) {
                            for (int index = 0; index < 3; index++) {
                                this.chooseTarget(1);
                                int best = this.findNearestUnit(Battlefield.targetTileX, Battlefield.targetTileY, true);
                                this.units[best].plannedRole = 4;
                                this.tryPlace(best, Battlefield.targetTileX, Battlefield.targetTileY, false);
                            }
                        }
                        if (GameUtil.period == 100) {
                            for (int index = 0; index < 11; index++) {
                                // In period 100 only the attacker's focus unit and the defending
                                // leader keep a plan.
                                if (this.units[index] != Battlefield.focusUnit && this.units[index] != Battlefield.attacker.opponent.keeper) {
                                    this.units[index].plannedRole = -1;
                                }
                            }
                        }
                        // Remaining free units take formation moves; in round sub-phase 2 their
                        // plan then becomes 12, which waits a few ticks and walks to the target
                        // once adopted.
                        for (int index = 1; index < 11; index++) {
                            if (this.units[index].plannedRole == 0) {
                                this.moveUnit(index);
                                if (Battlefield.roundPhase == 2) {
                                    this.units[index].plannedRole = 12;
                                }
                            }
                            // Wall units (role 11) keep their changed flag as set above; markers
                            // compare only their marked opponent.
                            if (this.units[index].role != this.units[index].plannedRole) {
                                this.changed[index] = true;
                            } else {
                                if (this.units[index].role == 8) {
                                    this.changed[index] = this.units[index].markIndex != this.units[index].plannedMarkIndex;
                                    continue;
                                }
                                if (this.units[index].role == 11) {
                                    continue;
                                }
                                this.changed[index] = this.units[index].assignedTileX != this.units[index].plannedTileX || this.units[index].assignedTileY != this.units[index].plannedTileY;
                            }
                        }
                        break;
                    }
                    this.planAll();
                    break;
                default:
                    break;
            }
        } else if (this.toggle) {
            this.refreshAndPlan();
            this.toggle = false;
        }
        // For controller 20 in open play, focus selection runs every tick. On side 143 a pass hint
        // is searched along the selected unit's aim, trying directions d, d + 1 and d - 1 in that
        // order.
        if (this.controller == 20 && Battlefield.phase == 0) {
            this.selectFocusUnit();
            Battlefield.hintUnit = null;
            Unit selected = Unit.selectedUnit;
            if (this.aiState == 143) {
                int dir = selected.aimDir == -1 ? selected.wantedFacing : selected.aimDir;
                int step = -1;
                for (int k = 0; k <= 2; k++) {
                    dir = dir + k * step + 8 & 7;
                    if (selected.findPassTarget(dir, 0)) {
                        Battlefield.hintUnit = this.units[Unit.passReceiver];
                        Battlefield.hintX = Unit.passTargetX;
                        Battlefield.hintY = Unit.passTargetY;
                        break;
                    }
                    step = -step;
                }
            }
        }
        for (int index = 0; index < 11; index++) {
            Unit unit;
            // A selected unit is left to its controller (role -1), except on the defending side in
            // phase 8. Outside open play it still gets a jittered target at its assigned tile.
            if ((unit = this.units[index]).selected && (!Battlefield.penaltyKick || this == Battlefield.attacker)) {
                unit.role = -1;
                if (Battlefield.phase != 0) {
                    unit.targetX = this.toJitteredFixed(unit.assignedTileX);
                    unit.targetY = this.toJitteredFixed(unit.assignedTileY);
                }
            } else {
                int refreshed = 0;
                // The keeper adopts a changed plan at once in open play and in restarts past
                // sub-phase 0.
                if (index == 0 && this.changed[index] && (Battlefield.phase == 0 || Battlefield.roundPhase != 0)) {
                    refreshed = 1;
                    unit.role = unit.plannedRole;
                    this.changed[index] = false;
                } else if (unit.plannedRole != 5 && unit.plannedRole != 1 && unit.plannedRole != 3 && unit.plannedRole != 7 && unit.plannedRole != 8 && Battlefield.phase == 0) {
                    if (this.changed[index]) {
                        if (unit.role == 5 || unit.role == 1 || unit.role == 7 || unit.role == 8 || unit.role == -1 || unit.plannedRole == 3) {
                            this.clearCommands(index);
                            unit.role = unit.plannedRole;
                        }
                        int ready;
                        if (this.holdTicks[index] != 0) {
                            this.holdTicks[index]--;
                            ready = 0;
                        } else {
                            ready = 1;
                        }
                        if (ready != 0) {
                            unit.role = unit.plannedRole;
                            unit.assignedTileX = unit.plannedTileX;
                            unit.assignedTileY = unit.plannedTileY;
                            unit.targetX = this.toJitteredFixed(unit.assignedTileX);
                            unit.targetY = this.toJitteredFixed(unit.assignedTileY);
                            refreshed = 1;
                        }
                    }
                } else {
                    unit.role = unit.plannedRole;
                    if (this.changed[index]) {
                        refreshed = 1;
                        if (unit.plannedRole != 1) {
                            unit.assignedTileX = unit.plannedTileX;
                            unit.assignedTileY = unit.plannedTileY;
                            unit.targetX = this.toJitteredFixed(unit.assignedTileX);
                            unit.targetY = this.toJitteredFixed(unit.assignedTileY);
                        }
                        if (unit.plannedRole == 8) {
                            unit.markIndex = unit.plannedMarkIndex;
                        }
                    }
                }
                if (refreshed != 0) {
                    this.changed[index] = false;
                }
                // Keeper logic runs in open play and in restarts past sub-phase 0; in period 100
                // only in phase 8.
                if (index == 0 && (Battlefield.phase == 0 || Battlefield.roundPhase != 0)) {
                    int distance = unit.distance;
                    if (GameUtil.period != 100 || Battlefield.penaltyKick) {
                        int interceptable = 0;
                        int guardX = 0;
                        int guardY = 0;
                        // ballBehind: the ball lies between the keeper and its own goal while the
                        // ball's state is none of 0, 1 and 2.
                        int ballBehind = (this.facingRight ? PhysicsBody.ball.posX < unit.posX : PhysicsBody.ball.posX > unit.posX) && PhysicsBody.state != 0 && PhysicsBody.state != 1 && PhysicsBody.state != 2 ? 1 : 0;
                        if (Unit.leader == null && Unit.hoveredUnit == null) {
                            guardX = this.facingRight ? -134912 : 134912;
                            // A right-facing side reaches the last branch only with velX below 0,
                            // and a left-facing side only with velX above 0, so the division there
                            // never divides by zero.
                            if (PhysicsBody.ball.targetX < 76800 && PhysicsBody.ball.targetX > -76800 || (this.facingRight ? PhysicsBody.ball.velX >= 0 : PhysicsBody.ball.velX <= 0)) {
                                guardY = PhysicsBody.ball.targetY;
                            } else if (PhysicsBody.state == 2 && (this.facingRight ? PhysicsBody.ball.targetX == -135168 : PhysicsBody.ball.targetX == 135168)) {
                                guardY = PhysicsBody.ball.targetY;
                                interceptable = 1;
                            } else if ((interceptable = (guardY = PhysicsBody.ball.velY * (guardX - PhysicsBody.ball.posX) / PhysicsBody.ball.velX + PhysicsBody.ball.posY) <= 11776
                                    && guardY >= -11776 ? 1 : 0) != 0 && PhysicsBody.launched && PhysicsBody.state != 1 && PhysicsBody.state != 2
                                    && (this.facingRight ? PhysicsBody.ball.posX < -117504 : PhysicsBody.ball.posX > 117504)) {
                                guardX = PhysicsBody.ball.posX;
                                guardY = PhysicsBody.ball.posY;
                            }
                        }
                        // Interception (role 103) needs an interceptable ball last touched by the
                        // other side, its target beyond 361 units, and an empty queue or a walk at
                        // the head. It re-triggers only when the guard point moved while the
                        // keeper faces the ball, or when the keeper is not yet in 103.
                        if (interceptable != 0 && (this.commandCount[0] == 0 || this.commands[0] == 1) && Unit.lastOwned.board.side != this.side
                                && Math.abs(PhysicsBody.ball.targetX) > 92416 && (Battlefield.phase == 0 || Battlefield.roundPhase != 0 && Battlefield.roundPhase != 2) && (GameUtil.period != 100 || Battlefield.penaltyKick)
                                && ((unit.targetX != guardX || unit.targetY != guardY) && unit.facing == unit.targetFacing || unit.role != 103)) {
                            unit.role = 103;
                            unit.targetX = guardX;
                            unit.targetY = guardY;
                            this.clearCommands(0);
                        }
                        // On side 65, an intercepting keeper that is nearer the loose ball in its
                        // box than the closest opponent goes for the ball (101) instead.
                        if (this.aiState == 65 && unit.role == 103 && Unit.leader == null && Unit.hoveredUnit == null && PhysicsBody.state != 2
                                && this.isInOwnBox(PhysicsBody.ball.posX, PhysicsBody.ball.posY) && this.keeperIsClosest()) {
                            PhysicsBody body = Unit.closestToBall(1 - this.side, false);
                            int ballX = PhysicsBody.launched ? PhysicsBody.ball.posX : PhysicsBody.ball.targetX;
                            int ballY = PhysicsBody.launched ? PhysicsBody.ball.posY : PhysicsBody.ball.targetY;
                            if (GameUtil.distanceBetween(unit.posX - ballX, unit.posY - ballY) < GameUtil.distanceBetween(body.posX - ballX, body.posY - ballY)) {
                                this.clearCommands(0);
                                unit.role = 101;
                            }
                        }
                        switch (unit.role) {
                            // 100, the keeper's default. It goes for the ball (101) when the ball
                            // is loose in the box and close, or behind it; with the ball it hands
                            // role 102 to the leader; on side 65 it also goes when the ball is in
                            // the box and near, behind, or within 16 walk steps of goal while the
                            // keeper is closest.
                            case 100:
                                if (Unit.leader == null && Unit.hoveredUnit == null) {
                                    if (this.isInOwnBox(PhysicsBody.ball.posX, PhysicsBody.ball.posY) && distance < 80 && this.keeperIsClosest() || ballBehind != 0) {
                                        this.clearCommands(0);
                                        unit.role = 101;
                                        break;
                                    }
                                } else {
                                    if (Unit.leader != null && unit.hasBall) {
                                        this.clearCommands(0);
                                        Unit.leader.role = 102;
                                        this.stateTicks = 0L;
                                        break;
                                    }
                                    if (this.aiState == 65) {
                                        int goalDistance = GameUtil.distanceBetween(PhysicsBody.ball.posX + (this.facingRight ? 135168 : -135168), PhysicsBody.ball.posY);
                                        if (this.isInOwnBox(PhysicsBody.ball.posX, PhysicsBody.ball.posY)
                                                && (distance < 10240 || ballBehind != 0 || goalDistance < 16 * unit.walkSpeed && this.keeperIsClosest())) {
                                            this.clearCommands(0);
                                            unit.role = 101;
                                            break;
                                        }
                                    }
                                }
                                // After more than 4 idle ticks the arc position is recomputed and
                                // walked to only when it changed, followed by the facing reset
                                // that queueStop appends.
                                if (this.idleTicks++ > 4L && this.updateKeeperTarget()) {
                                    this.clearCommands(0);
                                    this.queueCommand(0, 1, unit.targetX, unit.targetY, -1);
                                    this.queueStop(0);
                                    this.idleTicks = 0L;
                                }
                                break;
                            case 101:
                                {
                                    // 101, going for the ball. With a leader, a keeper holding the
                                    // ball switches to 102. On side 65 it returns to 100 once the
                                    // leader faces straight away from this goal; otherwise it
                                    // tackles within 20 units, and from 40 units with the ball in
                                    // front it approaches a point 20 units goal-side of the ball.
                                    if (Unit.leader != null) {
                                        if (unit.hasBall) {
                                            this.clearCommands(0);
                                            Unit.leader.role = 102;
                                            this.stateTicks = 0L;
                                            break;
                                        }
                                        if (this.aiState == 65) {
                                            this.clearCommands(0);
                                            int ownGoalX = this.facingRight ? -135168 : 135168;
                                            int goalDir = Unit.directionOf(Unit.leader.posX - ownGoalX, Unit.leader.posY);
                                            if (Unit.leader.facing == goalDir) {
                                                unit.role = 100;
                                                this.idleTicks = 0L;
                                                break;
                                            }
                                            if (distance < 5120) {
                                                this.queueCommand(0, 7, -1, -1, -1);
                                                break;
                                            }
                                            if (distance >= 10240 && ballBehind == 0) {
                                                Unit.stepInDirection(5120, goalDir + 4 & 7);
                                                this.queueCommand(0, 1, PhysicsBody.ball.posX + Unit.deltaX, PhysicsBody.ball.posY + Unit.deltaY, -1);
                                                break;
                                            }
                                            this.queueCommand(0, 1, PhysicsBody.ball.posX, PhysicsBody.ball.posY, -1);
                                            break;
                                        }
                                        unit.role = 100;
                                        this.idleTicks = 0L;
                                        break;
                                    }
                                    // slowBall: the keeper is within 8 units of the ball, or the
                                    // ball's speed from distanceBetween is under 2048.
                                    int slowBall = unit.distance >= 2048 && GameUtil.distanceBetween(PhysicsBody.ball.velX, PhysicsBody.ball.velY) >= 2048 ? 0 : 1;
                                    if (unit.inCombat) {
                                        if (this.commandCount[0] != 0 && !PhysicsBody.launched && PhysicsBody.state != 6) {
                                            if (slowBall != 0) {
                                                this.clearCommands(0);
                                                this.queueCommand(0, 1, PhysicsBody.ball.posX, PhysicsBody.ball.posY, -1);
                                            }
                                            break;
                                        }
                                        // A ball target behind the own goal line is replaced by
                                        // the guard point.
                                        int aimX = PhysicsBody.ball.targetX;
                                        int aimY = PhysicsBody.ball.targetY;
                                        if (this.facingRight) {
                                            if (aimX < -135168) {
                                                aimX = guardX;
                                                aimY = guardY;
                                            }
                                        } else if (aimX > 135168) {
                                            aimX = guardX;
                                            aimY = guardY;
                                        }
                                        this.clearCommands(0);
                                        this.queueCommand(0, 1, aimX, aimY, -1);
                                        break;
                                    }
                                    if (slowBall != 0) {
                                        this.clearCommands(0);
                                        this.queueCommand(0, 1, PhysicsBody.ball.posX, PhysicsBody.ball.posY, -1);
                                        break;
                                    }
                                    if (this.commandCount[0] != 0 && !PhysicsBody.launched && PhysicsBody.state != 6) {
                                        break;
                                    }
                                    this.clearCommands(0);
                                    this.queueCommand(0, 1, PhysicsBody.ball.targetX, PhysicsBody.ball.targetY, -1);
                                    break;
                                }
                            case 102:
                                {
                                    // 102, keeper with the ball. It waits while controller 20 has
                                    // it selected, or while the ball is hidden for a random 24..32
                                    // ticks, then turns toward the far goal when facing more than
                                    // one step off and kicks long (type 3) at the pass target
                                    // found in that direction.
                                    this.stateTicks += 1L;
                                    if (this.controller == 20 && unit.selected || PhysicsBody.hidden && this.stateTicks < GameUtil.randomBetween(24, 32)) {
                                        break;
                                    }
                                    this.clearCommands(0);
                                    int clearDir = this.facingRight ? 2 : 6;
                                    unit.findPassTarget(clearDir, 3);
                                    if (Math.abs(Unit.turnDelta(clearDir, unit.facing)) > 1) {
                                        this.queueCommand(0, 6, -1, -1, clearDir);
                                    }
                                    this.queueCommand(0, 3, Unit.passTargetX, Unit.passTargetY, 10240);
                                    this.stateTicks = 0L;
                                    break;
                                }
                            case 103:
                                // 103 unless the keeper's own phase is 7. In phase 8 it dives to
                                // one side or the middle; otherwise it dives at the first of three
                                // predicted ball points that reaches the goal line or the keeper's
                                // x.
                                if (unit.phase != 7) {
                                    int diving = 0;
                                    if (Battlefield.penaltyKick) {
                                        diving = 1;
                                        Unit.diveTargetX = this.facingRight ? -135168 : 135168;
                                        if (this.controller == 61) {
                                            // On controller 61 the dive side is random: values
                                            // -4..4 are reduced to -1, 0 or 1, so 0 has one chance
                                            // in nine.
                                            if ((Battlefield.penaltyDir = GameUtil.randomBetween(-4, 4)) < 0) {
                                                Battlefield.penaltyDir = -1;
                                            } else if (Battlefield.penaltyDir > 0) {
                                                Battlefield.penaltyDir = 1;
                                            }
                                        }
                                        switch (Battlefield.penaltyDir) {
                                            case -1:
                                                Unit.diveTargetY = -10239;
                                                Unit.diveHeight = 0;
                                                break;
                                            case 0:
                                                if (GameUtil.tickCounter % 2L == 0L) {
                                                    Unit.diveTargetY = 0;
                                                    Unit.diveHeight = 11776;
                                                    break;
                                                }
                                                Unit.diveTargetY = 0;
                                                Unit.diveHeight = 11776;
                                                break;
                                            case 1:
                                                Unit.diveTargetY = 10239;
                                                Unit.diveHeight = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        // Prediction is used only while the ball moves toward this
                                        // goal and is still in front of the keeper.
                                        int predicted = -1;
                                        if (this.facingRight ? PhysicsBody.ball.velX < 0 && PhysicsBody.ball.posX > unit.posX : PhysicsBody.ball.velX > 0 && PhysicsBody.ball.posX < unit.posX) {
                                            for (int k = 0; k < 3; k++) {
                                                if (this.facingRight ? PhysicsBody.predictedX[k] <= -135168 || PhysicsBody.predictedX[k] <= unit.posX
                                                        : PhysicsBody.predictedX[k] >= 135168 || PhysicsBody.predictedX[k] >= unit.posX) {
                                                    predicted = k;
                                                    break;
                                                }
                                            }
                                        }
                                        if (predicted >= 0) {
                                            Unit.diveTargetX = PhysicsBody.predictedX[predicted];
                                            Unit.diveTargetY = PhysicsBody.predictedY[predicted];
                                            Unit.diveHeight = PhysicsBody.predictedAltitude[predicted];
                                            diving = 1;
                                        }
                                    }
                                    if (diving != 0) {
                                        this.clearCommands(0);
                                        this.queueCommand(0, 100, -1, -1, -1);
                                        break;
                                    }
                                    // Without a dive, a keeper with a leader on the pitch returns
                                    // to 100 or 102. Alone with an empty queue, it walks to the
                                    // guard point while interceptable and otherwise returns to
                                    // 100.
                                    if (Unit.leader != null) {
                                        if (unit.hasBall) {
                                            this.clearCommands(0);
                                            unit.role = 102;
                                            this.stateTicks = 0L;
                                            break;
                                        }
                                        unit.role = 100;
                                        this.idleTicks = 0L;
                                        break;
                                    }
                                    if (this.commandCount[0] == 0) {
                                        if (interceptable != 0) {
                                            this.queueCommand(0, 1, unit.targetX, unit.targetY, -1);
                                            this.queueStop(0);
                                            break;
                                        }
                                        unit.role = 100;
                                        this.idleTicks = 0L;
                                        break;
                                    }
                                    // When the keeper itself was the last leader, it chases the
                                    // ball rather than guarding.
                                    if (Unit.previousLeader == unit) {
                                        this.clearCommands(0);
                                        this.queueCommand(0, 1, PhysicsBody.ball.posX, PhysicsBody.ball.posY, -1);
                                    }
                                }
                                break;
                            // 104, restart position: walk to the target whenever the queue is
                            // empty.
                            case 104:
                                if (this.commandCount[0] == 0) {
                                    this.queueCommand(0, 1, unit.targetX, unit.targetY, -1);
                                    this.queueStop(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    switch (unit.role) {
                        // Formation and run roles: in phase 8 the queue is dropped; on side 65 a
                        // nearby challenge comes first; a fresh plan walks to its target;
                        // otherwise small moves are made when the queue is empty.
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                        case 10:
                            if (Battlefield.phase == 8) {
                                this.clearCommands(index);
                                break;
                            }
                            if (this.aiState == 65 && this.tryEngage(index)) {
                                break;
                            }
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                this.queueCommand(index, 1, unit.targetX, unit.targetY, -1);
                                this.queueStop(index);
                                break;
                            }
                            if (this.commandCount[index] == 0) {
                                if (Unit.leader != null) {
                                    if (this.aiState == 143) {
                                        // Side-143 units beyond the front line step back to frontX
                                        // - 1 on every 20th tick.
                                        if (this.toTile(unit.posX) > this.frontX && GameUtil.tickCounter % 20L == 0L) {
                                            int stepX = this.frontX - 1;
                                            int stepY = this.toTile(unit.posY);
                                            if (Battlefield.inArena(stepX, stepY)) {
                                                this.queueCommand(index, 1, this.toJitteredFixed(stepX), this.toJitteredFixed(stepY), -1);
                                                this.queueStop(index);
                                            }
                                            break;
                                        }
                                        // Within 64 units of the ball, on every 5th tick, they
                                        // step one tile at a right angle to the leader's facing,
                                        // the side chosen by Unit.isRightOf.
                                        if (unit.distance <= 16384 && GameUtil.tickCounter % 5L == 0L) {
                                            boolean rightSide = Unit.leader.isRightOf(unit.posX, unit.posY, Unit.leader.facing);
                                            int dirIdx = this.dirIndex(Unit.leader.facing) + (rightSide ? 2 : -2) & 7;
                                            int nextX = this.toTile(unit.posX) + Battlefield.directionDeltas[dirIdx * 2];
                                            int nextY = this.toTile(unit.posY) + Battlefield.directionDeltas[dirIdx * 2 + 1];
                                            if (Battlefield.inArena(nextX, nextY)) {
                                                this.queueCommand(index, 1, this.toJitteredFixed(nextX), this.toJitteredFixed(nextY), -1);
                                                this.queueStop(index);
                                            }
                                            break;
                                        }
                                    }
                                    // After a pure turn of the leader (redirect), units shadow it
                                    // one tile in its facing when that tile lies in their move
                                    // box.
                                    if (Battlefield.phase == 0 && Battlefield.redirect) {
                                        int nextX = this.toTile(unit.posX) + Battlefield.directionDeltas[2 * this.dirIndex(Unit.leader.facing)];
                                        int nextY = this.toTile(unit.posY) + Battlefield.directionDeltas[2 * this.dirIndex(Unit.leader.facing) + 1];
                                        if (Battlefield.inArena(nextX, nextY) && this.isReachable(unit.playerIndex, nextX, nextY)) {
                                            this.queueCommand(index, 1, this.toJitteredFixed(nextX), this.toJitteredFixed(nextY), -1);
                                            this.queueStop(index);
                                        }
                                    }
                                    break;
                                }
                                // With no leader, an empty queue only gets the facing reset.
                                this.queueStop(index);
                            }
                            break;
                        // 1, chaser or carrier, for controllers other than 20. While the ball is
                        // out of reach the unit walks to it; once it can take the ball, an action
                        // is chosen and queued.
                        case 1:
                            if (this.controller != 20) {
                                if (!unit.ballInReach(4) && !unit.canTakeBall()) {
                                    if (refreshed != 0) {
                                        this.clearCommands(index);
                                        this.queueCommand(index, 1, unit.targetX, unit.targetY, -1);
                                        break;
                                    }
                                    // It re-aims at the ball's position when an opponent hovers
                                    // it, when the ball stands still or when it is launched.
                                    if (Unit.hoveredUnit != null && Unit.hoveredUnit.board.side != this.side || PhysicsBody.ball.velX == 0 && PhysicsBody.ball.velY == 0 || PhysicsBody.launched) {
                                        this.clearCommands(index);
                                        this.queueCommand(index, 1, PhysicsBody.ball.posX, PhysicsBody.ball.posY, -1);
                                    }
                                    break;
                                }
                                if (this.commandCount[index] == 0) {
                                    // evadeBudget restarts at 1 while the ball is in state 1, else
                                    // at 9.
                                    if (PhysicsBody.state == 1) {
                                        this.evadeBudget = 1;
                                    } else {
                                        this.evadeBudget = 9;
                                    }
                                    int action = this.chooseAction(unit);
                                    this.clearCommands(index);
                                    int turnMode = 0;
                                    // turnMode 0 acts at once, 1 aims first, 2 uses type 10
                                    // followed by type 13. Draws 0..4 give 0, 5..7 give 1 unless
                                    // the unit already faces the target, and 8..9 give 2 (1 for a
                                    // dribble step); ball state 1 forces the last case.
                                    if (Battlefield.scores[action][0] != 4) {
                                        int roll = GameUtil.randomBetween(0, 9);
                                        if (PhysicsBody.state == 1) {
                                            roll = 9;
                                        }
                                        if (roll <= 4) {
                                            turnMode = 0;
                                        } else if (roll <= 7) {
                                            if (Unit.directionOf(Battlefield.scores[action][2] - unit.posX, Battlefield.scores[action][3] - unit.posY) == unit.facing) {
                                                turnMode = 0;
                                            } else {
                                                turnMode = 1;
                                            }
                                        } else {
                                            turnMode = 2;
                                            if (Battlefield.scores[action][0] == 5) {
                                                turnMode = 1;
                                            }
                                        }
                                    }
                                    if (turnMode == 1) {
                                        if (Battlefield.scores[action][0] == 500) {
                                            // A shot aims at the centre of the far goal, 528 units
                                            // out.
                                            this.queueCommand(index, 9, this.facingRight ? 135168 : -135168, 0, -1);
                                        } else {
                                            this.queueCommand(index, 9, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                        }
                                    }
                                    if (turnMode != 2) {
                                        this.queueCommand(index, 13, -1, -1, -1);
                                    }
                                    // Kinds map to commands: 1 long pass (3), 3 pass (2), 5 run
                                    // (1), 500 shot (4, with a random extra up to 13312). Under
                                    // turnMode 2 both passes use type 10 instead.
                                    switch (Battlefield.scores[action][0]) {
                                        case 1:
                                            if (turnMode != 2) {
                                                this.queueCommand(index, 3, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                                break;
                                            }
                                            this.queueCommand(index, 10, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                            this.queueCommand(index, 13, -1, -1, -1);
                                            break;
                                        case 3:
                                            if (turnMode != 2) {
                                                this.queueCommand(index, 2, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                                break;
                                            }
                                            this.queueCommand(index, 10, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                            this.queueCommand(index, 13, -1, -1, -1);
                                            break;
                                        case 4:
                                            this.clearCommands(index);
                                            break;
                                        case 5:
                                            this.queueCommand(index, 1, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                            break;
                                        case 500:
                                            if (turnMode != 2) {
                                                this.queueCommand(index, 4, -1, -1, GameUtil.randomBetween(0, 13312));
                                                break;
                                            }
                                            this.queueCommand(index, 11, -1, -1, GameUtil.randomBetween(0, 46) << 8);
                                            this.queueCommand(index, 13, -1, -1, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            break;
                        // 5, the side-143 leader with the ball: it acts when the queue is empty,
                        // or only a walk remains and the unit is ready. Dribbling short of the
                        // front lowers evadeBudget step by step; any other action resets it to 5;
                        // a hold adds 1 and becomes a wait of 5.
                        case 5:
                            if (this.controller != 20 && (this.commandCount[index] == 0 || this.commandCount[index] == 1 && this.commands[index << 4] == 1 && unit.isReady())) {
                                int action = this.chooseAction(unit);
                                if (Battlefield.scores[action][0] == 5 && this.toTile(unit.posX) < this.frontX - 1) {
                                    if (this.evadeBudget > 5) {
                                        this.evadeBudget = 4;
                                    } else {
                                        this.evadeBudget--;
                                    }
                                } else {
                                    this.evadeBudget = 5;
                                }
                                if (Battlefield.scores[action][0] == 4) {
                                    this.evadeBudget++;
                                }
                                switch (Battlefield.scores[action][0]) {
                                    case 1:
                                        this.queueCommand(index, 3, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                        break;
                                    case 3:
                                        this.queueCommand(index, 2, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                        break;
                                    case 4:
                                        this.queueCommand(index, 12, -1, -1, 5);
                                        break;
                                    case 5:
                                        this.queueCommand(index, 1, Battlefield.scores[action][2], Battlefield.scores[action][3], -1);
                                        break;
                                    case 500:
                                        this.queueCommand(index, 4, -1, -1, GameUtil.randomBetween(0, 13312));
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case 7:
                            {
                                // 7, presser: on side 65 a challenge comes first, and without a
                                // leader nothing is done.
                                if (this.aiState == 65 && this.tryEngage(index) || Unit.leader == null) {
                                    break;
                                }
                                if (refreshed != 0) {
                                    this.clearCommands(index);
                                    this.flankWaitTicks = 0;
                                    this.markMode = 1;
                                } else {
                                    this.flankWaitTicks++;
                                }
                                // Beyond 100 units from the ball the presser first goes 64 units
                                // goalward of the leader and turns toward its marked opponent.
                                // Closer, it marks the leader and, after 60, 45 or 30 ticks
                                // depending on how deep the leader stands, tries an approach.
                                int range = unit.distance >> 8;
                                if (this.commandCount[index] == 0) {
                                    if (range > 100) {
                                        this.findMarkPoint(Unit.leader.playerIndex, 2);
                                        this.queueCommand(index, 1, Battlefield.markPointX, Battlefield.markPointY, -1);
                                        this.queueCommand(index, 6, -1, -1, Unit.directionOf(this.opponent.units[unit.markIndex].posX - unit.targetX, this.opponent.units[unit.markIndex].posY - unit.targetY));
                                        break;
                                    }
                                    unit.markPlayer(Unit.leader.playerIndex);
                                    int leaderTileX = this.toTile(Unit.leader.posX);
                                    if (this.flankWaitTicks >= 60 && leaderTileX > 0 || this.flankWaitTicks >= 45 && leaderTileX >= -8 && leaderTileX <= 0
                                            || this.flankWaitTicks >= 30 && leaderTileX < -8) {
                                        this.flankWaitTicks = 0;
                                        // When the leader faces the same way as the presser and is
                                        // in a non-zero phase, only markMode changes and the
                                        // approach waits for the next count.
                                        if (Unit.leader.facing == unit.facing && Unit.leader.phase != 0) {
                                            this.markMode = 0;
                                            break;
                                        }
                                        if (GameUtil.difficulty == 0 && (Unit.leader.velX != 0 || Unit.leader.velY != 0) && GameUtil.randomBetween(0, 9) >= 5) {
                                            break;
                                        }
                                        this.approachFlank(index);
                                    }
                                }
                                break;
                            }
                        // 8, marker: a fresh plan walks to the assigned point. Each later time the
                        // queue empties it re-marks at 96 units goalward of the leader, 32 from a
                        // central opponent deep in this half (tile x -11 or less, |y| under 5), or
                        // 64 otherwise.
                        case 8:
                            if (this.aiState == 65 && this.tryEngage(index) || Unit.leader == null) {
                                break;
                            }
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                this.queueCommand(index, 1, unit.targetX, unit.targetY, -1);
                                this.queueStop(index);
                                break;
                            }
                            if (this.commandCount[index] == 0) {
                                if (Unit.leader != null && unit.markIndex == Unit.leader.playerIndex) {
                                    this.findMarkPoint(unit.markIndex, 3);
                                } else {
                                    int markX = this.toTile(this.opponent.units[unit.markIndex].posX);
                                    int markY = this.toTile(this.opponent.units[unit.markIndex].posY);
                                    if (markX <= -11 && Math.abs(markY) < 5) {
                                        this.findMarkPoint(unit.markIndex, 1);
                                    } else {
                                        this.findMarkPoint(unit.markIndex, 2);
                                    }
                                }
                                this.queueCommand(index, 1, Battlefield.markPointX, Battlefield.markPointY, -1);
                                this.queueStop(index);
                            }
                            break;
                        // 9, 200 and 206 only drop their queue on adoption; the restart code
                        // queues their commands itself.
                        case 9:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                            }
                            break;
                        // 11, wall unit: a fresh plan gets only the facing reset, so it stays
                        // where the layout put it.
                        case 11:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                this.queueStop(index);
                            }
                            break;
                        // 12: a random wait of 0..5 ticks, then a walk to the target.
                        case 12:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                this.queueCommand(index, 12, -1, -1, GameUtil.randomBetween(0, 5));
                                this.queueCommand(index, 1, unit.targetX, unit.targetY, -1);
                            }
                            break;
                        case 200:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                            }
                            break;
                        // 201, the scorer's routine. A unit beyond the goal line (|x| over 528
                        // units) first walks back onto it, otherwise it waits 15..25 ticks; then,
                        // by variantIndex, a walk followed by move 3 or 4, or one move toward its
                        // target. Later, each time the queue empties, move specialMoveKind
                        // repeats.
                        case 201:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                int waitTicks = GameUtil.randomBetween(15, 25);
                                if (unit.posX > 135168) {
                                    this.queueCommand(index, 1, 135168, unit.posY, 0);
                                } else if (unit.posX < -135168) {
                                    this.queueCommand(index, 1, -135168, unit.posY, 0);
                                } else {
                                    this.queueCommand(index, 12, -1, -1, waitTicks);
                                }
                                if (this.variantIndex == 1) {
                                    this.queueCommand(index, 1, unit.targetX, unit.targetY, 1);
                                    this.queueCommand(index, 200, -1, -1, 3);
                                    break;
                                }
                                if (this.variantIndex == 2) {
                                    this.queueCommand(index, 1, unit.targetX, unit.targetY, 1);
                                    this.queueCommand(index, 200, -1, -1, 4);
                                    break;
                                }
                                this.queueCommand(index, 200, unit.targetX, unit.targetY, 1);
                                break;
                            }
                            if (this.commandCount[index] == 0) {
                                this.queueCommand(index, 200, -1, -1, this.specialMoveKind);
                            }
                            break;
                        // 202, teammates joining: a 25..35 tick wait (or the walk back), a walk to
                        // the gathering tile and, by variant, move 3 or 4. Later they face the
                        // previous leader of this side before repeating.
                        case 202:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                // As in state 201, the walk back replaces the wait, so at most
                                // three commands fill the queue.
                                if (unit.posX > 135168) {
                                    this.queueCommand(index, 1, 135168, unit.posY, 0);
                                } else if (unit.posX < -135168) {
                                    this.queueCommand(index, 1, -135168, unit.posY, 0);
                                } else {
                                    this.queueCommand(index, 12, -1, -1, GameUtil.randomBetween(25, 35));
                                }
                                this.queueCommand(index, 1, unit.targetX, unit.targetY, -1);
                                if (this.variantIndex == 1) {
                                    this.queueCommand(index, 200, -1, -1, 3);
                                    break;
                                }
                                if (this.variantIndex == 2) {
                                    this.queueCommand(index, 200, -1, -1, 4);
                                }
                                break;
                            }
                            if (this.commandCount[index] == 0) {
                                if (Unit.previousLeader != null && Unit.previousLeader.board.side == this.side) {
                                    unit.wantedFacing = Unit.directionOf(Unit.previousLeader.posX - unit.posX, Unit.previousLeader.posY - unit.posY);
                                }
                                this.queueCommand(index, 200, -1, -1, this.specialMoveKind);
                            }
                            break;
                        // 203: a wait, move 5 or 6 at even odds, then in phase 1 the keeper walks
                        // back to its arc and outfield units to their back home x.
                        case 203:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                this.queueCommand(index, 12, -1, -1, GameUtil.randomBetween(15, 35));
                                if (GameUtil.randomBetween(0, 9) < 5) {
                                    this.queueCommand(index, 200, -1, -1, 5);
                                } else {
                                    this.queueCommand(index, 200, -1, -1, 6);
                                }
                                if (Battlefield.phase == 1) {
                                    if (index == 0) {
                                        if (this.updateKeeperTarget()) {
                                            this.queueCommand(index, 1, unit.targetX, unit.targetY, -1);
                                        }
                                        break;
                                    }
                                    this.queueCommand(index, 1, this.toFixed(unit.backHomeX), unit.posY, -1);
                                }
                            }
                            break;
                        // 205: in the last round a winning side plays move 2 (3 in period 100), a
                        // losing one 6, a drawn one none; then all walk to the target.
                        case 205:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                                this.queueCommand(index, 12, -1, -1, GameUtil.randomBetween(15, 45));
                                if (GameUtil.isLastRound()) {
                                    if (this.goals > this.opponent.goals) {
                                        if (GameUtil.period == 100) {
                                            this.queueCommand(index, 200, -1, -1, 3);
                                        } else {
                                            this.queueCommand(index, 200, -1, -1, 2);
                                        }
                                    } else if (this.goals < this.opponent.goals) {
                                        this.queueCommand(index, 200, -1, -1, 6);
                                    }
                                }
                                GameUtil.randomBetween(0, 2);
                                this.queueCommand(index, 1, unit.targetX, unit.targetY, -1);
                            }
                            break;
                        case 206:
                            if (refreshed != 0) {
                                this.clearCommands(index);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Queue advance. An empty queue resets the unit's orders, and in open play its wanted
        // facing. Otherwise, once the unit is ready or the head is the -1 placeholder, slots 1..3
        // shift down, the count drops by one and the new head is dispatched.
        for (int index = 0; index < 11; index++) {
            Unit unit;
            if ((unit = this.units[index]).role != -1) {
                if (this.commandCount[index] == 0) {
                    unit.resetOrders(false);
                    if (Battlefield.phase == 0) {
                        unit.setWantedFacing(-1);
                    }
                } else if (unit.isReady() || this.commands[index << 4] == -1) {
                    for (int k = 0; k < 3; k++) {
                        // Each copy moves one 4-int slot down: 1 to 0, 2 to 1, then 3 to 2. Slot 3
                        // keeps its old ints, which the lowered count puts out of reach.
                        System.arraycopy(this.commands, (index << 4) + (k + 1 << 2), this.commands, (index << 4) + (k << 2), 4);
                    }
                    this.commandCount[index]--;
                    // A count that reaches 0 here means the queue just ran out; the branch above
                    // resets the orders on the next tick.
                    if (this.commandCount[index] != 0) {
                        // A unit whose order is 0 gets clearOrder before the new head is issued.
                        if (unit.order == 0) {
                            this.units[index].clearOrder();
                        }
                        Unit target = this.units[index];
                        int type = this.commands[index << 4];
                        int argX = this.commands[(index << 4) + 1];
                        int argY = this.commands[(index << 4) + 2];
                        int extra = this.commands[(index << 4) + 3];
                        // Types without a case here, such as 13, issue no order and hold the head
                        // until the unit is ready.
                        switch (type) {
                            case 1:
                                // The keeper's moves outside phase 9 use walkTo instead of runTo.
                                if (index == 0 && Battlefield.phase != 9) {
                                    target.walkTo(argX, argY);
                                    break;
                                }
                                target.runTo(argX, argY);
                                break;
                            case 2:
                                target.orderPass(argX, argY, -1);
                                break;
                            case 3:
                                target.orderLongPass(argX, argY, 5120);
                                break;
                            case 4:
                                target.orderShot();
                                break;
                            case 6:
                                target.setWantedFacing(extra);
                                break;
                            case 7:
                                target.orderTackle();
                                break;
                            case 8:
                                target.orderSlide();
                                break;
                            case 9:
                                target.setAimDir(Unit.directionOf(argX - target.posX, argY - target.posY));
                                break;
                            case 10:
                                target.setSwapTarget(argX, argY);
                                break;
                            case 11:
                                target.requestShot();
                                break;
                            case 12:
                                target.waitFor(extra);
                                break;
                            case 100:
                                target.orderDive();
                                break;
                            case 200:
                                target.orderSpecialMove(argX, argY, extra);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the unit the controller steers, except in phase 8, period 100 or with the ball hidden.
     * With a leader on side 65 it takes the outfield unit nearest one tile goalward of the leader
     * (in open play only once the current choice is over 120 units away); side 143 keeps its
     * choice. Without a leader: a hovered unit of this side, then Unit.captureSlots, then the
     * nearest to the ball's target.
     */
    private void selectFocusUnit() {
        if (!Battlefield.penaltyKick && GameUtil.period != 100 && !PhysicsBody.hidden) {
            int search = 0;
            int refX = 0;
            int refY = 0;
            if (Unit.leader != null && Unit.selectedUnit != null) {
                if (this.aiState == 65) {
                    // dirIndex(6) gives -x for a right-facing board and +x otherwise, both toward
                    // the own goal; << 13 turns the delta into one tile in fixed point.
                    refX = Unit.leader.posX + (Battlefield.directionDeltas[2 * this.dirIndex(6)] << 13);
                    refY = Unit.leader.posY;
                    search = 1;
                    if (Battlefield.phase == 0) {
                        search = GameUtil.distanceBetween(Unit.selectedUnit.posX - refX, Unit.selectedUnit.posY - refY) >> 8 > 120 ? 1 : 0;
                    }
                }
            } else {
                refX = PhysicsBody.ball.targetX;
                refY = PhysicsBody.ball.targetY;
                if (Unit.hoveredUnit != null && Unit.hoveredUnit.board.side == this.side) {
                    Unit.hoveredUnit.select();
                } else if (Unit.captureSlots[this.side] != null) {
                    Unit.captureSlots[this.side].select();
                } else {
                    search = 1;
                }
            }
            if (search != 0) {
                // Wall units are never chosen. Unit 1 is the fallback when every unit is 1308
                // units or more away.
                int best = 334848;
                int bestIndex = 1;
                for (int index = 1; index < 11; index++) {
                    Unit unit;
                    if ((unit = this.units[index]).role != 11 && unit.plannedRole != 11) {
                        int dist = GameUtil.distanceBetween(unit.posX - refX, unit.posY - refY);
                        if (best > dist) {
                            best = dist;
                            bestIndex = index;
                        }
                    }
                }
                this.units[bestIndex].select();
            }
            return;
        }
    }

    /**
     * Empties every queue and zeroes all 176 ints, heads included.
     */
    private void clearAllCommands() {
        for (int index = 0; index < 11; index++) {
            this.commandCount[index] = 0;
        }
        for (int index = 0; index < 176; index++) {
            this.commands[index] = 0;
        }
    }

    /**
     * Appends a command. On an empty queue slot 0 gets the -1 placeholder and the command goes to
     * slot 1, so the end-of-update loop pops the placeholder and issues the command in the same
     * tick. Example: the first call leaves count 2 with the command at index * 16 + 4; a third
     * call writes index * 16 + 12, the last slot.
     */
    private void queueCommand(int index, int type, int argX, int argY, int extra) {
        int count;
        if ((count = this.commandCount[index]) == 0) {
            this.commands[index << 4] = -1;
            count = 1;
        }
        this.commandCount[index] = count + 1;
        int at = (index << 4) + (count << 2);
        this.commands[at] = type;
        this.commands[at + 1] = argX;
        this.commands[at + 2] = argY;
        this.commands[at + 3] = extra;
    }

    /**
     * Appends type 6 with extra -1, which the dispatcher issues as setWantedFacing(-1) once the
     * commands before it are done.
     */
    private void queueStop(int index) {
        int count;
        if ((count = this.commandCount[index]) == 0) {
            this.commands[index << 4] = -1;
            count = 1;
        }
        this.commandCount[index] = count + 1;
        int at = (index << 4) + (count << 2);
        this.commands[at] = 6;
        this.commands[at + 1] = -1;
        this.commands[at + 2] = -1;
        this.commands[at + 3] = -1;
    }

    /**
     * Only resets the count. The old ints stay until overwritten, and the next append rewrites the
     * head as -1.
     */
    private void clearCommands(int index) {
        this.commandCount[index] = 0;
    }

    /**
     * Saves the leader's facing, and its position unless this was a pure turn, so the 96-unit test
     * keeps measuring from the last real move.
     */
    private static void rememberFollow() {
        if (!Battlefield.redirect) {
            Battlefield.followX = Unit.leader.posX;
            Battlefield.followY = Unit.leader.posY;
        }
        Battlefield.followFacing = Unit.leader.facing;
    }

    /**
     * Shared per-tick step for both boards. It tracks which side leads and sets aiState, moves
     * homes every 16 ticks, decides whether planners replan (moved) or only hold (redirect), and
     * stores every unit's direction to and distance from the ball.
     */
    public static void refreshState() {
        if (Unit.leader == null) {
            Battlefield.activeSide = 2;
        } else {
            Battlefield.activeSide = Unit.leader.board.side;
        }
        Battlefield.switched = Battlefield.activeSide != Battlefield.prevActiveSide;
        Battlefield.prevActiveSide = Battlefield.activeSide;
        // When the leading side changes, the new leader's side becomes 143 and the other 65. When
        // the ball becomes loose, its target is saved so only later changes count as movement.
        if (Battlefield.switched) {
            if (Battlefield.activeSide == 2) {
                Battlefield.lastBallTargetX = PhysicsBody.ball.targetX;
                Battlefield.lastBallTargetY = PhysicsBody.ball.targetY;
            } else {
                Battlefield.boards[Battlefield.activeSide].aiState = 143;
                Battlefield.boards[1 - Battlefield.activeSide].aiState = 65;
                rememberFollow();
            }
        }
        // Outside open play the attacking side is 143 whoever leads.
        if (Battlefield.phase != 0) {
            Battlefield.boards[Battlefield.attackSide].aiState = 143;
            Battlefield.boards[1 - Battlefield.attackSide].aiState = 65;
        }
        // Every 16th tick (low four bits of tickCounter clear) both sides move their homes with
        // the ball's tile.
        if ((GameUtil.tickCounter & 0xfL) == 0L) {
            for (int i = 0; i < 2; i++) {
                Battlefield.boards[i].updateHomeTiles(Battlefield.boards[i].toTile(PhysicsBody.ball.posX));
            }
        }
        Battlefield.moved = false;
        Battlefield.redirect = false;
        // A change of leading side, phase or sub-phase always counts as movement. In open play
        // with a leader, a move of 96 units on either axis counts; failing that, a change of
        // facing while moving counts and sets redirect. Without a leader, any change of the ball's
        // target counts.
        if (!Battlefield.switched && !Battlefield.phaseChanged) {
            if (Battlefield.phase == 0) {
                if (Unit.leader != null) {
                    int dx = Unit.leader.posX - Battlefield.followX >> 8;
                    int dy = Unit.leader.posY - Battlefield.followY >> 8;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }
                    if (!(Battlefield.moved = dx >= 96 || dy >= 96) && (Battlefield.moved = Battlefield.followFacing != Unit.leader.facing && (Unit.leader.velX != 0 || Unit.leader.velY != 0))) {
                        Battlefield.redirect = true;
                    }
                    if (Battlefield.moved) {
                        rememberFollow();
                    }
                } else if (Battlefield.lastBallTargetX != PhysicsBody.ball.targetX || Battlefield.lastBallTargetY != PhysicsBody.ball.targetY) {
                    Battlefield.moved = true;
                    Battlefield.lastBallTargetX = PhysicsBody.ball.targetX;
                    Battlefield.lastBallTargetY = PhysicsBody.ball.targetY;
                }
            }
        } else {
            Battlefield.moved = true;
        }
        // With no movement for over 30 ticks (over 120 outside open play, once past sub-phase 0) a
        // replan is forced.
        if (Battlefield.stillTicks > (Battlefield.phase == 0 ? 30 : 120) && (Battlefield.phase == 0 || Battlefield.roundPhase != 0)) {
            Battlefield.moved = true;
        }
        if (Battlefield.moved) {
            Battlefield.stillTicks = 0;
        } else {
            Battlefield.stillTicks++;
        }
        // Every unit on both boards gets its direction to the ball (targetFacing) and distance,
        // and stuck is cleared.
        for (int i = 0; i < 2; i++) {
            Battlefield board = Battlefield.boards[i];
            for (int index = 0; index < 11; index++) {
                Unit unit = board.units[index];
                int dx = PhysicsBody.ball.posX - unit.posX;
                int dy = PhysicsBody.ball.posY - unit.posY;
                unit.targetFacing = Unit.directionOf(dx, dy);
                unit.distance = GameUtil.distanceBetween(dx, dy);
                unit.stuck = false;
            }
        }
    }

    /**
     * Interpolates each field unit's home x between its back home (backHomeX) and forward home
     * (forwardHomeX) by the given tile. Example: side 143 with maxX 16 at tile 0 gives backHomeX
     * + (forwardHomeX - backHomeX) * 16 / 32, the midpoint.
     */
    private void updateHomeTiles(int value) {
        for (int index = 1; index < 11; index++) {
            Unit unit = this.units[index];
            if (this.aiState == 143) {
                if (value > this.maxX) {
                    value = this.maxX;
                }
                // Tiles beyond maxX (or below minX for side 65) are clamped first, so homes never
                // pass forwardHomeX or backHomeX.
                unit.homeTileX = unit.backHomeX + (unit.forwardHomeX - unit.backHomeX) * (value - -16) / (this.maxX - -16);
                unit.homeTileY = this.units[index].formationTileY;
            } else {
                if (value < this.minX) {
                    value = this.minX;
                }
                // Side 65 runs the other way: at tile 16 homes are the forward homes, and at minX
                // or below the back homes. Example: backHomeX -4, forwardHomeX 12, minX -8 at tile
                // 4: 12 - 16 * 12 / 24 = 4.
                unit.homeTileX = unit.forwardHomeX - (unit.forwardHomeX - unit.backHomeX) * (16 - value) / (16 - this.minX);
                if (unit.formationLine == 3) {
                    unit.homeTileY = unit.formationTileY;
                } else {
                    unit.homeTileY = unit.formationTileY * 3 >> 2;
                }
            }
        }
    }

    /**
     * True when Unit.closestToBall picks this side's keeper and the ball's y lies between -25216
     * and 23424 (about -98 and 91 units).
     */
    private boolean keeperIsClosest() {
        if (Unit.closestToBall(this.side, true).playerIndex == 0 && PhysicsBody.ball.posY < 23424 && PhysicsBody.ball.posY > -25216) {
            return true;
        }
        return false;
    }

    /**
     * Places the keeper on an arc around the goal centre, facing the target. Returns true only if
     * the target position changed.
     */
    private boolean updateKeeperTarget() {
        int lineX = this.facingRight ? -134912 : 134912;
        int oldX = this.keeper.targetX;
        int oldY = this.keeper.targetY;
        int ballX;
        int ballY;
        // In ball states 1 and 2 the ball's target is used instead of its position.
        if (PhysicsBody.state != 1 && PhysicsBody.state != 2) {
            ballX = PhysicsBody.ball.posX;
            ballY = PhysicsBody.ball.posY;
        } else {
            ballX = PhysicsBody.ball.targetX;
            ballY = PhysicsBody.ball.targetY;
        }
        int dx = ballX - lineX;
        int dy = ballY;
        int abs = Math.abs(dx);
        int dist = GameUtil.distanceBetween(dx, dy);
        int reach;
        // Distance from the goal centre: 56..80 units when the ball is in the box and the keeper
        // is closest, as |dx| held to 96..132 units grows; otherwise 32..64 units as |dx| held to
        // 64..768 units grows. Example: |dx| = 100000 gives 32 + 83616 * 32 / 180224 = 46 units.
        if (this.isInOwnBox(PhysicsBody.ball.posX, PhysicsBody.ball.posY) && this.keeperIsClosest()) {
            reach = 56 + (GameUtil.clampValue(abs, 24576, 33792) - 24576) * 24 / 9216;
        } else {
            reach = 32 + (GameUtil.clampValue(abs, 16384, 196608) - 16384 << 5) / 180224;
        }
        // offX and offY point from the goal centre toward the ball, reach units long.
        int offX = reach * dx / dist;
        int offY = reach * dy / dist;
        // The result is clamped to ±520 units so the keeper stays in front of the line.
        this.keeper.targetX = lineX + (offX << 8);
        this.keeper.targetY = 0 + (offY << 8);
        if (this.facingRight) {
            if (this.keeper.targetX < -133120) {
                this.keeper.targetX = -133120;
            }
        } else if (this.keeper.targetX > 133120) {
            this.keeper.targetX = 133120;
        }
        if (this.keeper.targetX == oldX && this.keeper.targetY == oldY) {
            return false;
        }
        return true;
    }

    /**
     * Switches to a new phase for the given attacking side. It picks a chase target, plays a
     * whistle for phases 5, 6 and 7, fixes the launch spot, resets the round to sub-phase 0 (3 for
     * phase 2), sets which actions are allowed, and releases the ball and all selection so
     * tickRound can lay out the restart.
     */
    public static void enterPhase(int newPhase, int sideIndex, int spawnX, int spawnY) {
        // This call and the one before the walk command in update discard their result but still
        // advance the random sequence.
        GameUtil.randomBetween(0, 3);
        Battlefield.hasChase = false;
        // Phase 1: when randomBetween(0, 7) gives 0 or 1 and the previous leader belongs to the
        // side not taking the restart, that unit becomes the chase target.
        if (newPhase == 1 && GameUtil.randomBetween(0, 7) <= 1) {
            if (Unit.previousLeader != null && Unit.previousLeader.board.side == 1 - sideIndex) {
                Battlefield.chaseTarget = Unit.previousLeader;
                Battlefield.hasChase = true;
            }
        } else if (newPhase == 9 && GameUtil.isLastRound() && Battlefield.playerBoard.goals > Battlefield.enemyBoard.goals) {
            if (GameUtil.period == 100) {
                if (Battlefield.roundIndex % 2 == 0) {
                    Battlefield.chaseTarget = Battlefield.playerBoard.units[Battlefield.focusIndex = (10 - (Battlefield.roundIndex >> 1) + 11) % 11];
                } else {
                    Battlefield.chaseTarget = Battlefield.playerBoard.keeper;
                }
            } else {
                Battlefield.chaseTarget = Unit.selectedUnit;
            }
            Battlefield.hasChase = true;
        }
        if (newPhase == 5) {
            GameUtil.playSound(sideIndex, GameUtil.cornerWhistle);
        } else if (newPhase == 7 || newPhase == 6) {
            GameUtil.playSound(sideIndex, GameUtil.freeKickWhistle);
        }
        Battlefield.phase = newPhase;
        Battlefield.attackSide = sideIndex;
        Battlefield.attacker = Battlefield.boards[sideIndex];
        // Phases 6 and 7 keep the launch no deeper than 412 units into the attacker's own half:
        // for a right-facing attacker an x below -105472 becomes -105472, mirrored for the other.
        if (newPhase != 7 && newPhase != 6 || (!Battlefield.attacker.facingRight || spawnX >= -105472) && (Battlefield.attacker.facingRight || spawnX <= 105472)) {
            Battlefield.launchX = spawnX;
        } else {
            Battlefield.launchX = Battlefield.attacker.facingRight ? -105472 : 105472;
        }
        Battlefield.launchY = spawnY;
        if (newPhase == 2) {
            Battlefield.roundPhase = 3;
        } else {
            Battlefield.roundPhase = 0;
        }
        Battlefield.roundTicks = 0;
        // Phase 8 forbids the short pass, phases 1, 2, 3 and 8 forbid the long pass, and the shot
        // is allowed only in 6, 7 and 8 when the current leader is in shooting range.
        Battlefield.canPass = newPhase != 8;
        Battlefield.canLongPass = newPhase != 1 && newPhase != 2 && newPhase != 3 && newPhase != 8;
        Battlefield.canShoot = (newPhase == 8 || newPhase == 7 || newPhase == 6) && Unit.leader != null && Unit.leader.inShootingRange();
        // A leader loses control and the ball is re-seated where it lies, except in period 100 or
        // while the ball is hidden.
        if (Unit.leader != null && GameUtil.period != 100 && !PhysicsBody.hidden) {
            Unit.leader.releaseControl();
            PhysicsBody.resetPosition(PhysicsBody.ball.posX, PhysicsBody.ball.posY);
        }
        Unit.deselect();
        Battlefield.hintUnit = null;
        Unit.hoveredUnit = null;
        // Clearing started on both boards drops any planning round in progress.
        Battlefield.playerBoard.started = false;
        Battlefield.enemyBoard.started = false;
        Battlefield.cachedX = 0;
        Battlefield.cachedY = 0;
        Battlefield.specialMode = Battlefield.attacker.controller == 61 && (Battlefield.phase == 5 || Battlefield.phase == 3 || Battlefield.phase == 6 || Battlefield.phase == 7 || Battlefield.phase == 4);
        Battlefield.penaltyKick = Battlefield.phase == 8;
        Battlefield.penaltyDir = 0;
        GameUtil.controlMode = 10;
    }

    /**
     * Clears orders and stops all 22 units, altitude speed included.
     */
    private static void resetUnits() {
        for (int index = 0; index < 11; index++) {
            Battlefield.playerBoard.units[index].resetOrders(true);
            Battlefield.enemyBoard.units[index].resetOrders(true);
            Battlefield.playerBoard.units[index].velX = 0;
            Battlefield.playerBoard.units[index].velY = 0;
            Battlefield.playerBoard.units[index].velAltitude = 0;
            Battlefield.enemyBoard.units[index].velX = 0;
            Battlefield.enemyBoard.units[index].velY = 0;
            Battlefield.enemyBoard.units[index].velAltitude = 0;
        }
    }

    /**
     * Advances the restart for one tick. Open play only settles round results in period 100;
     * phases 1..8 step through sub-phases 0..10. Returns true in sub-phases 1, 6 and 9, in 2 when
     * a menu is shown or tapped away, and for unknown sub-phases; false otherwise.
     */
    public static boolean tickRound() {
        // phaseChanged is read by refreshState, which forces a replan after any phase or sub-phase
        // change.
        Battlefield.phaseChanged = Battlefield.prevPhase != Battlefield.phase || Battlefield.prevRoundPhase != Battlefield.roundPhase;
        Battlefield.prevPhase = Battlefield.phase;
        Battlefield.prevRoundPhase = Battlefield.roundPhase;
        Battlefield.roundTicks++;
        roundBlock: {
            switch (Battlefield.phase) {
                case 0:
                    // Period 100, once past nextCheck: record the round just played and decide
                    // whether the series is over.
                    if (GameUtil.period == 100 && GameUtil.tickCounter > Battlefield.nextCheck) {
                        if (Battlefield.roundWon) {
                            // A won round scores for the side at roundIndex % 2.
                            Battlefield.boards[Battlefield.roundIndex % 2].goals++;
                            GameUtil.recordGoal(Battlefield.currentSide);
                        }
                        Battlefield.roundWins[Battlefield.roundIndex % 10] = Battlefield.roundWon;
                        int winner = 2;
                        // During the first ten rounds the later entries are filled starting with
                        // this result and alternating, and wins are counted by round parity
                        // against attackSide. A win that puts the attacking side ahead, or a miss
                        // that leaves it behind, decides the series.
                        if (Battlefield.roundIndex < 10) {
                            boolean won = Battlefield.roundWon;
                            for (int k = Battlefield.roundIndex + 1; k < 10; k++) {
                                Battlefield.roundWins[k] = won;
                                won = !won;
                            }
                            int sideWins = 0;
                            int otherWins = 0;
                            for (int k = 0; k < 10; k++) {
                                if (Battlefield.roundWins[k]) {
                                    if (k % 2 == Battlefield.attackSide) {
                                        sideWins++;
                                    } else {
                                        otherWins++;
                                    }
                                }
                            }
                            if (Battlefield.roundWon) {
                                if (sideWins > otherWins) {
                                    winner = Battlefield.attackSide;
                                }
                            } else if (sideWins < otherWins) {
                                winner = 1 - Battlefield.attackSide;
                            }
                        } else if (Battlefield.roundIndex % 2 == 1 && Battlefield.roundWins[Battlefield.roundIndex % 10] != Battlefield.roundWins[Battlefield.roundIndex % 10 - 1]) {
                            if (Battlefield.roundWon) {
                                winner = Battlefield.attackSide;
                            } else {
                                winner = 1 - Battlefield.attackSide;
                            }
                        }
                        // Undecided: swap the taking side and both boards' direction, then start
                        // the next phase-8 restart at x 412 units, y -4 units.
                        if (winner == 2) {
                            Battlefield.currentSide = 1 - Battlefield.currentSide;
                            Battlefield.playerBoard.facingRight = !Battlefield.playerBoard.facingRight;
                            Battlefield.enemyBoard.facingRight = !Battlefield.enemyBoard.facingRight;
                            Battlefield.enterPhase(8, Battlefield.currentSide, 105472, -1024);
                            Battlefield.roundIndex++;
                        } else {
                            // Decided: move to phase 9 and raise GameUtil.heat, capped at 255.
                            Battlefield.enterPhase(9, Battlefield.currentSide, PhysicsBody.ball.posX, PhysicsBody.ball.posY);
                            GameUtil.frameCount = 106;
                            if (GameUtil.heat < 255) {
                                GameUtil.heat++;
                            }
                        }
                    }
                    return false;
                case 1:
                case 2:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    break roundBlock;
                case 3:
                    Battlefield.fromThrowIn = true;
                    break roundBlock;
                case 9:
                    switch (Battlefield.roundPhase) {
                        case 0:
                            // Phase 9 ends the round after 200 ticks or a tap.
                            if (Battlefield.roundTicks >= 200 || GameUtil.wasTapped(256)) {
                                GameUtil.endRound();
                            }
                            return false;
                        default:
                            return false;
                    }
                case 101:
                    Battlefield.enterPhase(2, Battlefield.currentSide, 0, 0);
                    return false;
                case 102:
                    return false;
                default:
                    break;
            }
            return false;
        }
        // Phases 1..8 from here: the attacker's cached tiles are refreshed every tick for
        // findNearestUnit.
        Battlefield.attacker.updateTileCoords();
        switch (Battlefield.roundPhase) {
            case 0:
                // Sub-phase 0 is a timed opening. It ends at once for most phases; later
                // period-100 phase-8 rounds wait up to 50 ticks or a tap; phase 1 starts music and
                // the net animation at tick 50 and ends on a tap after 100 or at tick 150.
                if (Battlefield.phase == 6) {
                    Battlefield.roundTicks = 200;
                } else if (Battlefield.phase == 8 && GameUtil.period == 100 && Battlefield.roundIndex != 0) {
                    if (Battlefield.roundTicks >= 50 || GameUtil.wasTapped(4352)) {
                        Battlefield.roundTicks = 200;
                    }
                } else if (Battlefield.phase == 1) {
                    if (Battlefield.roundTicks == 50) {
                        GameUtil.startMusic();
                        GameUtil.playEvent(0, 2);
                        PhysicsBody.goalNet.setAnimation(0, true);
                    } else if (Battlefield.roundTicks >= 100 && GameUtil.wasTapped(8192)) {
                        Battlefield.roundTicks = 200;
                    } else if (Battlefield.roundTicks == 150) {
                        Battlefield.roundTicks = 200;
                    }
                } else if (Battlefield.phase != 1) {
                    Battlefield.roundTicks = 200;
                }
                if (Battlefield.roundTicks >= 200) {
                    Battlefield.roundPhase = Battlefield.phase != 2 && Battlefield.phase != 1 ? 2 : 3;
                }
                return false;
            case 1:
                // Sub-phase 1 lasts until 300 ticks (250 in later period-100 rounds) counted from
                // the start, or until a tap.
                if (Battlefield.roundTicks >= 200 + (GameUtil.period == 100 && Battlefield.roundIndex != 0 ? 50 : 100) || GameUtil.wasTapped(4352)) {
                    GameUtil.menuOpen = false;
                    GameUtil.menuIndex = 0;
                    Battlefield.roundPhase = 3;
                }
                return true;
            case 2:
                // Sub-phase 2: a tap goes straight to layout, tick 201 closes the menu, and an
                // open menu or a later period-100 round moves to sub-phase 1.
                if (GameUtil.wasTapped(4352)) {
                    GameUtil.menuOpen = false;
                    GameUtil.menuIndex = 0;
                    Battlefield.roundPhase = 3;
                    return true;
                }
                if (Battlefield.roundTicks == 201) {
                    GameUtil.menuOpen = false;
                    GameUtil.menuIndex = 0;
                }
                if (GameUtil.menuOpen || GameUtil.period == 100 && Battlefield.roundIndex != 0) {
                    Battlefield.setRoundState(1);
                    return true;
                }
                return false;
            case 3:
                // Sub-phase 3, layout: apply a pending camera swap, snap units to their targets
                // (or reset the keeper in period 100), put the ball on the launch spot, then place
                // the taker per phase.
                if (GameUtil.swapPending) {
                    GameUtil.savedX = GameUtil.swapX;
                    GameUtil.savedY = GameUtil.swapY;
                    GameUtil.swapPending = false;
                    GameUtil.followBall(true);
                }
                if (Battlefield.phase == 3 || Battlefield.phase == 4 || Battlefield.phase == 5) {
                    Battlefield.resetPositions(0);
                } else if (Battlefield.phase == 6 || Battlefield.phase == 7 || Battlefield.phase == 8) {
                    Battlefield.resetPositions(0);
                }
                PhysicsBody.resetPosition(Battlefield.launchX, Battlefield.launchY);
                // Phases 1 and 2: every unit restarts from its formation x pulled back to 4/5
                // (attacking side) or 2/3 (other side) of the way from -16, kept in its own half;
                // plans and queues are wiped, and unit 10 takes the ball with unit 9 beside it.
                if (Battlefield.phase == 1 || Battlefield.phase == 2) {
                    for (int sideIdx = 0; sideIdx < 2; sideIdx++) {
                        for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                            Unit unit = Battlefield.boards[sideIdx].units[unitIdx];
                            Battlefield.boards[sideIdx].changed[unitIdx] = false;
                            unit.plannedRole = -1;
                            unit.role = -1;
                            int startTile;
                            if (Battlefield.attackSide == sideIdx) {
                                startTile = (unit.formationTileX + 16 << 2) / 5 - 16;
                            } else {
                                startTile = (unit.formationTileX + 16 << 1) / 3 - 16;
                            }
                            // Example: attacking with formationTileX 8 gives 24 * 4 / 5 - 16 = 3,
                            // which becomes -3 near the middle (|y| under 3) and -1 elsewhere.
                            if (startTile > -3 && unit.formationTileY > -3 && unit.formationTileY < 3) {
                                startTile = -3;
                            } else if (startTile >= 0) {
                                startTile = -1;
                            }
                            unit.posX = Battlefield.boards[sideIdx].toFixed(startTile);
                            unit.posY = Battlefield.boards[sideIdx].toFixed(unit.formationTileY);
                            unit.altitude = 0;
                            if (sideIdx == 0) {
                                unit.facing = 2;
                            } else {
                                unit.facing = 6;
                            }
                        }
                    }
                    resetUnits();
                    Battlefield.playerBoard.clearAllCommands();
                    Battlefield.enemyBoard.clearAllCommands();
                    if (Unit.leader != null) {
                        Unit.leader.releaseControl();
                    }
                    Unit.hoveredUnit = null;
                    Unit.clearGuards();
                    Battlefield.hintUnit = null;
                    PhysicsBody.suspended = false;
                    Battlefield.focusIndex = 10;
                    (Battlefield.focusUnit = Battlefield.attacker.units[Battlefield.focusIndex]).posX = Battlefield.launchX;
                    Battlefield.focusUnit.posY = Battlefield.launchY + (Battlefield.attackSide == Battlefield.currentSide ? 1792 : -1792);
                    Battlefield.focusUnit.facing = Battlefield.attackSide == Battlefield.currentSide ? 0 : 4;
                    Battlefield.attacker.units[9].posX = 0;
                    Battlefield.attacker.units[9].posY = Battlefield.attackSide == Battlefield.currentSide ? -6912 : 6912;
                    Battlefield.attacker.units[9].facing = Battlefield.attackSide == Battlefield.currentSide ? 4 : 0;
                } else if (Battlefield.phase == 3) {
                    // Phase 3: the attacker nearest the spot takes it, facing the centre line of
                    // the pitch, with the ball held suspended 20 units up.
                    int spotX = Battlefield.attacker.toTile(Battlefield.launchX);
                    int spotY = Battlefield.attacker.toTile(Battlefield.launchY);
                    Battlefield.focusIndex = Battlefield.attacker.findNearestUnit(spotX, spotY, true);
                    (Battlefield.focusUnit = Battlefield.attacker.units[Battlefield.focusIndex]).posX = Battlefield.launchX;
                    Battlefield.focusUnit.posY = Battlefield.launchY;
                    Battlefield.focusUnit.facing = Battlefield.launchY < 0 ? 4 : 0;
                    PhysicsBody.ball.altitude = 5120;
                    PhysicsBody.ball.velX = 0;
                    PhysicsBody.ball.velY = 0;
                    PhysicsBody.ball.velAltitude = 0;
                    PhysicsBody.suspended = true;
                } else if (Battlefield.phase == 4) {
                    Battlefield.focusIndex = 0;
                    (Battlefield.focusUnit = Battlefield.attacker.units[Battlefield.focusIndex]).posX = Battlefield.launchX + (Battlefield.attackSide == Battlefield.currentSide ? -5120 : 5120);
                    Battlefield.focusUnit.posY = Battlefield.launchY;
                    Battlefield.focusUnit.facing = Battlefield.attackSide == Battlefield.currentSide ? 2 : 6;
                } else if (Battlefield.phase == 5) {
                    Battlefield.focusIndex = GameUtil.randomBetween(0, 1) == 0 ? 5 : 8;
                    (Battlefield.focusUnit = Battlefield.attacker.units[Battlefield.focusIndex]).posX = Battlefield.launchX;
                    Battlefield.focusUnit.posY = Battlefield.launchY + (Battlefield.launchY < 0 ? -5120 : 5120);
                    Battlefield.focusUnit.facing = Battlefield.launchY < 0 ? 4 : 0;
                } else if (Battlefield.phase == 6 || Battlefield.phase == 7) {
                    int goalTileX;
                    int goalDir;
                    int awayDir = (goalDir = Unit.directionOf(((goalTileX = 1 - Battlefield.attackSide == Battlefield.currentSide ? -520 : 520) << 8) - Battlefield.launchX, 0 - Battlefield.launchY)) + 4 & 7;
                    Battlefield.focusIndex = GameUtil.randomBetween(0, 1) == 0 ? 5 : 8;
                    Battlefield.focusUnit = Battlefield.attacker.units[Battlefield.focusIndex];
                    Unit.stepInDirection(5120, awayDir);
                    Battlefield.focusUnit.posX = Battlefield.launchX + Unit.deltaX;
                    Battlefield.focusUnit.posY = Battlefield.launchY + Unit.deltaY;
                    Battlefield.focusUnit.facing = goalDir;
                    if (Battlefield.attackSide == Battlefield.currentSide && Battlefield.launchX > 0 || Battlefield.attackSide != Battlefield.currentSide && Battlefield.launchX < 0) {
                        int goalDistance;
                        // Wall size by distance to the goal: none beyond 467 units, 3 beyond 317,
                        // otherwise 5, less 1 from a diagonal and less 2 from straight beside the
                        // goal (directions 0 and 4).
                        if ((goalDistance = GameUtil.distanceBetween((goalTileX << 8) - Battlefield.launchX, 0 - Battlefield.launchY)) >> 8 > 467) {
                            Battlefield.wallSize = 0;
                        } else if (goalDistance >> 8 > 317) {
                            Battlefield.wallSize = 3;
                        } else {
                            Battlefield.wallSize = 5;
                            if (goalDir != 2 && goalDir != 6) {
                                if (goalDir != 0 && goalDir != 4) {
                                    Battlefield.wallSize--;
                                } else {
                                    Battlefield.wallSize -= 2;
                                }
                            }
                        }
                        // Wall unit 10 stands 92 units from the ball toward the goal. The others
                        // alternate to either side at right angles to that line: 12 units out for
                        // units 9 and 8, 24 for units 7 and 6.
                        if (Battlefield.wallSize != 0) {
                            int wallSide = 1 - Battlefield.attackSide;
                            Battlefield.clampPoint(92, goalTileX << 8, 0, Battlefield.launchX, Battlefield.launchY);
                            Battlefield.boards[wallSide].units[10].posX = Battlefield.resultX;
                            Battlefield.boards[wallSide].units[10].posY = Battlefield.resultY;
                            int turn = 2;
                            for (int k = 0; k < Battlefield.wallSize - 1; k++) {
                                turn = -turn;
                                Unit.stepInDirection(3072 * ((k >> 1) + 1), awayDir + turn + 8 & 7);
                                Battlefield.boards[wallSide].units[10 - (k + 1)].posX = Battlefield.boards[wallSide].units[10].posX + Unit.deltaX;
                                Battlefield.boards[wallSide].units[10 - (k + 1)].posY = Battlefield.boards[wallSide].units[10].posY + Unit.deltaY;
                            }
                        }
                    } else {
                        Battlefield.wallSize = 0;
                    }
                } else if (Battlefield.phase == 8) {
                    // Period 100: both teams line up 10 units either side of the centre line,
                    // spaced 10 units in y from -50, leaving out the defending keeper. The taker
                    // index steps down from 10 by one every two rounds.
                    if (GameUtil.period == 100) {
                        for (int i = 0; i < 11; i++) {
                            if (i != 0 || Battlefield.playerBoard == Battlefield.attacker) {
                                Battlefield.playerBoard.units[i].posX = -2560;
                                Battlefield.playerBoard.units[i].posY = -50 + i * 10 << 8;
                                Battlefield.playerBoard.units[i].facing = 2;
                                Battlefield.playerBoard.units[i].resetOrders(true);
                            }
                            if (i != 0 || Battlefield.enemyBoard == Battlefield.attacker) {
                                Battlefield.enemyBoard.units[i].posX = 2560;
                                Battlefield.enemyBoard.units[i].posY = -50 + i * 10 << 8;
                                Battlefield.enemyBoard.units[i].facing = 6;
                                Battlefield.enemyBoard.units[i].resetOrders(true);
                            }
                        }
                        Battlefield.focusIndex = (10 - (Battlefield.roundIndex >> 1) + 11) % 11;
                    } else {
                        Battlefield.focusIndex = 10;
                    }
                    (Battlefield.focusUnit = Battlefield.attacker.units[Battlefield.focusIndex]).posX = Battlefield.launchX + (Battlefield.attackSide == Battlefield.currentSide ? -5120 : 5120);
                    Battlefield.focusUnit.posY = Battlefield.launchY;
                    Battlefield.focusUnit.facing = Battlefield.attackSide == Battlefield.currentSide ? 2 : 6;
                }
                // The taker gets the ball, then refreshState runs so aiState and distances match
                // the new layout.
                Battlefield.focusUnit.takeControl();
                Battlefield.refreshState();
                if (Battlefield.phase == 1 || Battlefield.phase == 2) {
                    for (int i = 0; i < 11; i++) {
                        Battlefield.playerBoard.units[i].facing = Battlefield.playerBoard.units[i].targetFacing;
                        Battlefield.enemyBoard.units[i].facing = Battlefield.enemyBoard.units[i].targetFacing;
                    }
                }
                resetUnits();
                PhysicsBody.hidden = false;
                // Controller 20 steers the taker. Otherwise phase 8 selects the defending keeper
                // and other phases the defending side's focus unit.
                if (Battlefield.attacker.controller == 20) {
                    Battlefield.focusUnit.select();
                } else if (Battlefield.phase == 8) {
                    Battlefield.attacker.opponent.keeper.select();
                } else {
                    Battlefield.attacker.opponent.selectFocusUnit();
                }
                GameUtil.followBall(true);
                GameUtil.setFollowBall(true);
                Battlefield.roundTicks = 10000;
                Battlefield.roundPhase = 4;
                // A controller-20 taker gets a start angle in degrees and its allowed range per
                // phase.
                if (Battlefield.attacker.controller == 20 && (Battlefield.phase == 3 || Battlefield.phase == 4 || Battlefield.phase == 5 || Battlefield.phase == 6 || Battlefield.phase == 7 || Battlefield.phase == 8)) {
                    if (Battlefield.phase == 3) {
                        if (PhysicsBody.ball.posY > 0) {
                            Battlefield.facingDeg = 270;
                            Battlefield.minFacing = 180;
                            Battlefield.maxFacing = 360;
                        } else {
                            Battlefield.facingDeg = 90;
                            Battlefield.minFacing = 0;
                            Battlefield.maxFacing = 180;
                        }
                    } else if (Battlefield.phase == 4) {
                        if (PhysicsBody.ball.posX > 0) {
                            Battlefield.facingDeg = 180;
                            Battlefield.minFacing = 135;
                            Battlefield.maxFacing = 225;
                        } else {
                            Battlefield.facingDeg = 0;
                            Battlefield.minFacing = -45;
                            Battlefield.maxFacing = 45;
                        }
                    } else if (Battlefield.phase == 5) {
                        if (PhysicsBody.ball.posX > 0) {
                            if (PhysicsBody.ball.posY > 0) {
                                Battlefield.facingDeg = 260;
                                Battlefield.minFacing = 180;
                                Battlefield.maxFacing = 270;
                            } else {
                                Battlefield.facingDeg = 100;
                                Battlefield.minFacing = 90;
                                Battlefield.maxFacing = 180;
                            }
                        } else if (PhysicsBody.ball.posY > 0) {
                            Battlefield.facingDeg = 280;
                            Battlefield.minFacing = 270;
                            Battlefield.maxFacing = 360;
                        } else {
                            Battlefield.facingDeg = 80;
                            Battlefield.minFacing = 0;
                            Battlefield.maxFacing = 90;
                        }
                    } else {
                        if (Battlefield.phase != 6 && Battlefield.phase != 7) {
                            if (Battlefield.phase == 8) {
                                Battlefield.facingDeg = Battlefield.attacker.facingRight ? 0 : 180;
                                Battlefield.minFacing = -1;
                            }
                        } else {
                            Battlefield.facingDeg = GameUtil.angleTo(((Battlefield.attacker.facingRight ? 528 : -528) << 8) - PhysicsBody.ball.posX, -PhysicsBody.ball.posY);
                            Battlefield.minFacing = -1;
                        }
                    }
                }
                if (Battlefield.phase == 8 && Battlefield.attacker.controller == 61) {
                    if (Battlefield.attacker.facingRight) {
                        GameUtil.panCamera(false, 1651, 510, Battlefield.cameraMargin, -1);
                    } else {
                        GameUtil.panCamera(false, 193, 510, Battlefield.cameraMargin, -1);
                    }
                }
                return false;
            case 4:
                if (Battlefield.attacker.controller == 20) {
                    if (Battlefield.phase != 1 && Battlefield.phase != 2) {
                        if (Battlefield.phase == 8) {
                            Battlefield.setRoundState(7);
                        } else {
                            if (Battlefield.phase == 5 && Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing, 6)) {
                                Battlefield.hintUnit = Battlefield.attacker.units[Unit.passReceiver];
                            } else if (Battlefield.phase == 4) {
                                Battlefield.hintUnit = Battlefield.attacker.units[7];
                            } else if (Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing, 4)) {
                                Battlefield.hintUnit = Battlefield.attacker.units[Unit.passReceiver];
                            } else {
                                int nearest = Battlefield.attacker.findNearestUnit(Battlefield.launchX, Battlefield.launchY, true);
                                Battlefield.hintUnit = Battlefield.attacker.units[nearest];
                            }
                            Battlefield.pendingStep = 0;
                            Battlefield.cachedX = PhysicsBody.ball.posX;
                            Battlefield.cachedY = PhysicsBody.ball.posY;
                            GameUtil.projectToScreen(Battlefield.cachedX, Battlefield.cachedY, 0);
                            Battlefield.cachedX = GameUtil.projectedX;
                            Battlefield.cachedY = GameUtil.projectedY;
                            Battlefield.spinning = false;
                            Battlefield.roundPhase = 5;
                            GameUtil.panCamera(true, Battlefield.cachedX, Battlefield.cachedY, -1, Battlefield.focusUnit.facing);
                        }
                    } else if (GameUtil.wasTapped(256) || Battlefield.roundTicks > 10100) {
                        Battlefield.focusUnit.orderPass(Battlefield.focusUnit.board.units[9].posX, Battlefield.focusUnit.board.units[9].posY, -1);
                    }
                } else if (Battlefield.roundTicks > (Battlefield.phase == 8 ? 10050 : 10020)) {
                    if (Battlefield.phase != 1 && Battlefield.phase != 2) {
                        if (Battlefield.phase == 8) {
                            Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 4, -1, -1, GameUtil.randomBetween(0, 13312));
                        } else if (Battlefield.phase == 5 && GameUtil.randomBetween(0, 10) != 0) {
                            if (Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing, 1)) {
                                Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 3, Unit.passTargetX, Unit.passTargetY, 5120);
                            } else {
                                Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 3, Battlefield.launchX > 0 ? 117504 : -117504, 0, 5120);
                            }
                        } else if (Battlefield.phase == 4) {
                            if (GameUtil.randomBetween(0, 7) != 0) {
                                Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 3, GameUtil.randomBetween(-200, 200) << 8, GameUtil.randomBetween(-250, 250) << 8, 5120);
                            } else {
                                PhysicsBody body = Battlefield.attacker.units[GameUtil.randomBetween(2, 3)];
                                Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 2, body.posX, body.posY, 0);
                            }
                        } else if (Battlefield.phase == 3) {
                            if (!Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing, 0) && !Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing + 1 & 7, 0)) {
                                Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing - 1 & 7, 0);
                            }
                            Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 3, Unit.passTargetX, Unit.passTargetY, 0);
                        } else if (Battlefield.attacker.toTile(Battlefield.launchX) < -8) {
                            Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing, 3);
                            Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 3, Unit.passTargetX, Unit.passTargetY, 5120);
                        } else if (Battlefield.focusUnit.inShootingRange() && GameUtil.randomBetween(0, 9) <= 5) {
                            Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 4, -1, -1, GameUtil.randomBetween(0, 13312));
                        } else {
                            Battlefield.focusUnit.findPassTarget(Battlefield.focusUnit.facing, 0);
                            Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 2, Unit.passTargetX, Unit.passTargetY, 0);
                        }
                    } else {
                        Battlefield.focusUnit.plannedRole = 9;
                        Battlefield.attacker.queueCommand(Battlefield.focusUnit.playerIndex, 2, Battlefield.focusUnit.board.units[9].posX, Battlefield.focusUnit.board.units[9].posY, 0);
                    }
                    Battlefield.setRoundState(10);
                } else if (Battlefield.penaltyKick) {
                    if (Battlefield.attacker.facingRight) {
                        if (GameUtil.wasTapped(1)) {
                            Battlefield.penaltyDir = -1;
                        } else if (GameUtil.wasTapped(16)) {
                            Battlefield.penaltyDir = 1;
                        }
                    } else if (GameUtil.wasTapped(16)) {
                        Battlefield.penaltyDir = 1;
                    } else if (GameUtil.wasTapped(1)) {
                        Battlefield.penaltyDir = -1;
                    }
                }
                return false;
            case 5:
                // Sub-phase 5, aiming: buttons 64 and 4 turn the aim by 2 degrees, reversed while
                // the taker faces 3..5; in phases 4, 6 and 7 buttons 1 and 16 turn it, reversed in
                // periods 2 and 4.
                if (Battlefield.phase != 4 && Battlefield.phase != 7 && Battlefield.phase != 6) {
                    if (Battlefield.phase != 4 && Battlefield.phase != 7 && Battlefield.phase != 6) {
                        if (GameUtil.wasTapped(64) || GameUtil.isHeld(64)) {
                            if (Battlefield.focusUnit.facing >= 3 && Battlefield.focusUnit.facing <= 5) {
                                Battlefield.facingDeg += 2;
                            } else {
                                Battlefield.facingDeg -= 2;
                            }
                        }
                        if (GameUtil.wasTapped(4) || GameUtil.isHeld(4)) {
                            if (Battlefield.focusUnit.facing >= 3 && Battlefield.focusUnit.facing <= 5) {
                                Battlefield.facingDeg -= 2;
                            } else {
                                Battlefield.facingDeg += 2;
                            }
                        }
                    }
                } else {
                    if (GameUtil.wasTapped(1) || GameUtil.isHeld(1)) {
                        if (GameUtil.period != 2 && GameUtil.period != 4) {
                            Battlefield.facingDeg -= 2;
                        } else {
                            Battlefield.facingDeg += 2;
                        }
                    }
                    if (GameUtil.wasTapped(16) || GameUtil.isHeld(16)) {
                        if (GameUtil.period != 2 && GameUtil.period != 4) {
                            Battlefield.facingDeg += 2;
                        } else {
                            Battlefield.facingDeg -= 2;
                        }
                    }
                }
                // minFacing -1 wraps into 0..360; the -45..45 range is clamped on a -180..180
                // scale and stored back in 0..360; other ranges are clamped directly.
                if (Battlefield.minFacing == -1) {
                    if (Battlefield.facingDeg < 0) {
                        Battlefield.facingDeg += 360;
                    }
                    if (Battlefield.facingDeg > 360) {
                        Battlefield.facingDeg -= 360;
                    }
                } else if (Battlefield.minFacing == -45 && Battlefield.maxFacing == 45) {
                    if (Battlefield.facingDeg > 180) {
                        Battlefield.facingDeg -= 360;
                    }
                    if (Battlefield.facingDeg < Battlefield.minFacing) {
                        Battlefield.facingDeg = Battlefield.minFacing;
                    } else if (Battlefield.facingDeg > Battlefield.maxFacing) {
                        Battlefield.facingDeg = Battlefield.maxFacing;
                    }
                    if (Battlefield.facingDeg < 0) {
                        Battlefield.facingDeg += 360;
                    }
                } else if (Battlefield.facingDeg < Battlefield.minFacing) {
                    Battlefield.facingDeg = Battlefield.minFacing;
                } else if (Battlefield.facingDeg > Battlefield.maxFacing) {
                    Battlefield.facingDeg = Battlefield.maxFacing;
                }
                // The aim picks a receiver by angle, or falls back to a point 100 units ahead of
                // the taker.
                if ((Battlefield.hintUnit = Battlefield.focusUnit.findPlayerByAngle(Battlefield.facingDeg)) == null) {
                    Unit.stepInDirection(25600, Battlefield.focusUnit.facing);
                    Battlefield.pickX = Battlefield.focusUnit.posX + Unit.deltaX;
                    Battlefield.pickY = Battlefield.focusUnit.posY + Unit.deltaY;
                } else {
                    Battlefield.pickX = Battlefield.hintUnit.posX;
                    Battlefield.pickY = Battlefield.hintUnit.posY;
                }
                // Outside phase 3 a long-pass preview is set: tickCount is the distance in
                // 120-unit steps, capped at 4.
                if (Battlefield.phase != 3) {
                    Unit.commandState = 2;
                    Unit.subState = 0;
                    if ((Unit.tickCount = GameUtil.distanceBetween(Battlefield.pickX - PhysicsBody.ball.posX, Battlefield.pickY - PhysicsBody.ball.posY) / 30720) > 4) {
                        Unit.tickCount = 4;
                    }
                }
                // Taps choose a pass (256, pan then kick), a long pass (512, charge) or a shot
                // (1024, charge with spin), each only when allowed.
                if (Battlefield.canPass && GameUtil.wasTapped(256) || Battlefield.canLongPass && GameUtil.wasTapped(512) || Battlefield.canShoot && GameUtil.wasTapped(1024)) {
                    if (GameUtil.wasTapped(256)) {
                        Unit.commandState = 1;
                        Battlefield.setRoundState(6);
                    } else if (GameUtil.wasTapped(512)) {
                        Battlefield.setRoundState(9);
                    } else if (GameUtil.wasTapped(1024)) {
                        Unit.commandState = 3;
                        Unit.subState = 0;
                        Battlefield.spinning = true;
                        Battlefield.setRoundState(9);
                    }
                }
                return false;
            case 6:
                if (GameUtil.panDone) {
                    Battlefield.setRoundState(10);
                }
                return true;
            case 7:
                if (GameUtil.panDone) {
                    Battlefield.setRoundState(8);
                }
                return false;
            case 8:
                if (GameUtil.wasTapped(1024)) {
                    Battlefield.setRoundState(9);
                }
                return false;
            case 9:
                // Sub-phase 9, charging: holding the long-pass button raises subState toward 4,
                // the shot button toward 12; release moves to the kick.
                if (Unit.commandState == 2) {
                    if (GameUtil.isHeld(512) && Unit.subState != 4) {
                        Unit.subState++;
                    } else {
                        Battlefield.setRoundState(6);
                    }
                } else if (Unit.commandState == 3) {
                    if (GameUtil.isHeld(1024) && Unit.subState != 12) {
                        Unit.subState++;
                    } else {
                        Battlefield.spinning = false;
                        Battlefield.setRoundState(6);
                    }
                }
                return true;
            case 10:
                // Sub-phase 10 kicks. A pass longer than 354 units is cut to 350 units toward the
                // pick; a long pass goes 120 units per subState level toward it; a shot is simply
                // ordered.
                if (Unit.commandState == 1) {
                    if (Battlefield.phase == 3) {
                        Battlefield.focusUnit.orderLongPass(Battlefield.pickX, Battlefield.pickY, 0);
                    } else {
                        if (GameUtil.distanceBetween(Battlefield.pickX - PhysicsBody.ball.posX, Battlefield.pickY - PhysicsBody.ball.posY) > 90624) {
                            Unit.stepTowards(350, Battlefield.pickX - PhysicsBody.ball.posX, Battlefield.pickY - PhysicsBody.ball.posY);
                            Battlefield.pickX = PhysicsBody.ball.posX + (Unit.deltaX << 8);
                            Battlefield.pickY = PhysicsBody.ball.posY + (Unit.deltaY << 8);
                        }
                        Battlefield.focusUnit.orderPass(Battlefield.pickX, Battlefield.pickY, -1);
                    }
                } else if (Unit.commandState == 2) {
                    Unit.stepTowards(30720 * Unit.subState, Battlefield.pickX - PhysicsBody.ball.posX >> 4, Battlefield.pickY - PhysicsBody.ball.posY >> 4);
                    Battlefield.focusUnit.orderLongPass(PhysicsBody.ball.posX + Unit.deltaX, PhysicsBody.ball.posY + Unit.deltaY, 0);
                } else if (Unit.commandState == 3) {
                    Battlefield.focusUnit.orderShot();
                }
                Unit.commandState = 0;
                Unit.tickCount = 0;
                return false;
            default:
                return true;
        }
    }

    /**
     * Enters a round sub-phase and runs its one-off setup.
     */
    private static void setRoundState(int newRoundPhase) {
        Battlefield.roundPhase = newRoundPhase;
        switch (newRoundPhase) {
            case 1:
                if (GameUtil.period == 100 && Battlefield.roundIndex != 0) {
                    break;
                }
                // Sub-phase 1 gathers every unit at the origin, stopped on animation 0, then picks
                // layout 0 for phases 3..5 and 1 otherwise, with its camera pan and three posed
                // units. Later period-100 rounds skip this.
                for (int sideIdx = 0; sideIdx < 2; sideIdx++) {
                    for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                        PhysicsBody body;
                        (body = Battlefield.boards[sideIdx].units[unitIdx]).posX = 0;
                        body.posY = 0;
                        body.setAnimation(0, true);
                        body.velX = 0;
                        body.velY = 0;
                    }
                }
                if (Battlefield.phase != 3 && Battlefield.phase != 4 && Battlefield.phase != 5) {
                    GameUtil.layoutIndex = 1;
                } else {
                    GameUtil.layoutIndex = 0;
                }
                if (GameUtil.layoutIndex == 0) {
                    GameUtil.panCamera(true, 565, 170, -1, -1);
                    Battlefield.boards[0].units[1].setAnimation(123, true);
                    Battlefield.boards[0].units[7].setAnimation(1, true);
                    Battlefield.boards[1].units[8].setAnimation(0, true);
                } else {
                    GameUtil.panCamera(true, 520, 300, -1, -1);
                    Battlefield.boards[0].units[1].setAnimation(124, true);
                    Battlefield.boards[0].units[7].setAnimation(1, true);
                    Battlefield.boards[1].units[8].setAnimation(0, true);
                }
                GameUtil.startMusic();
                PhysicsBody.goalNet.setAnimation(0, true);
                GameUtil.eventTimer = 0;
                return;
            // 6 pans to the taker and 7 to the goal end, 8 starts a shot charge, 9 seeds the
            // charge level and 10 makes the camera follow the ball.
            case 6:
                GameUtil.panCamera(false, Battlefield.focusUnit.screenX, Battlefield.focusUnit.screenY, Battlefield.cameraMargin << 1, Battlefield.focusUnit.facing);
                return;
            case 7:
                if (Battlefield.attacker.facingRight) {
                    GameUtil.panCamera(false, 1651, 510, Battlefield.cameraMargin, -1);
                    return;
                }
                GameUtil.panCamera(false, 193, 510, Battlefield.cameraMargin, -1);
                return;
            case 8:
                Unit.commandState = 3;
                Unit.subState = 0;
                Battlefield.spinning = true;
                return;
            case 9:
                if (Unit.commandState == 2) {
                    Unit.subState = 4;
                    return;
                }
                if (Unit.commandState == 3) {
                    Unit.subState = 1;
                    return;
                }
                break;
            case 10:
                GameUtil.followBall(true);
                GameUtil.setFollowBall(true);
                break;
            default:
                break;
        }
    }

    /**
     * In period 100 only the defending keeper is reset, to the goal line facing -x. Otherwise every
     * unit is snapped to its current target.
     */
    private static void resetPositions(int mode) {
        if (GameUtil.period == 100) {
            Unit keeper;
            (keeper = Battlefield.attacker.opponent.keeper).posX = 135168;
            keeper.posY = 0;
            keeper.facing = 6;
            return;
        }
        // Each unit's target becomes its position, so the planned layout is applied at once.
        for (int sideIdx = 0; sideIdx < 2; sideIdx++) {
            for (int unitIdx = 0; unitIdx < 11; unitIdx++) {
                PhysicsBody body;
                (body = Battlefield.boards[sideIdx].units[unitIdx]).posX = body.targetX;
                body.posY = body.targetY;
            }
        }
    }

    /**
     * Plans for phases 1, 9, 101, 102 and 8. Every unit starts with plan 200, roles are then
     * handed out per phase, and any unit whose role differs from its plan is flagged changed.
     */
    private void planAll() {
        this.started = false;
        System.arraycopy(GameUtil.emptyGrid, 0, this.collisionGrid, 0, 693);
        for (int index = 0; index < 11; index++) {
            this.units[index].plannedRole = 200;
        }
        switch (Battlefield.phase) {
            case 1:
            case 9:
                // Phase 9 without a chase target: everyone, except the keeper from period 4 on,
                // plays routine 205 toward tile (-1, ±12) while the camera pans.
                if (Battlefield.phase == 9 && !Battlefield.hasChase) {
                    GameUtil.panCamera(false, 895, 527, 4, -1);
                    for (int index = GameUtil.period >= 4 ? 1 : 0; index < 11; index++) {
                        this.units[index].plannedRole = 205;
                        this.units[index].plannedTileX = -1;
                        this.units[index].plannedTileY = this.facingRight ? -12 : 12;
                    }
                    break;
                }
                // The side not taking the phase-1 restart, or the side ahead in phase 9, gathers:
                // in the chase target's quarter (x ±8, y ±10), or at the far corner (16, ±10) when
                // there is none.
                if (1 - Battlefield.attackSide == this.side && Battlefield.phase == 1 || this.goals > this.opponent.goals && Battlefield.phase == 9) {
                    int gatherX;
                    int gatherY;
                    if (Battlefield.hasChase) {
                        gatherX = this.toTile(Battlefield.chaseTarget.posX) > 0 ? 8 : -8;
                        gatherY = this.toTile(Battlefield.chaseTarget.posY) >= 0 ? 10 : -10;
                    } else {
                        gatherX = 16;
                        gatherY = GameUtil.randomBetween(0, 1) == 0 ? 10 : -10;
                    }
                    // specialMoveKind becomes 2 when randomBetween(0, 9) is under 6; otherwise it
                    // keeps its earlier value.
                    if (GameUtil.randomBetween(0, 9) < 6) {
                        this.specialMoveKind = 2;
                    }
                    // The score record of the last round decides the scorer. When entries 0 and 2
                    // differ, there is no scorer and the opposing keeper is followed instead.
                    int record = Battlefield.playerBoard.goals + Battlefield.enemyBoard.goals - 1;
                    Unit scorer;
                    if (GameUtil.scoreRecords[record][0] != GameUtil.scoreRecords[record][2]) {
                        scorer = null;
                    } else {
                        scorer = Battlefield.boards[GameUtil.scoreRecords[record][2]].units[GameUtil.scoreRecords[record][1]];
                    }
                    if (scorer != null) {
                        this.variantIndex = GameUtil.randomBetween(0, 2);
                        GameUtil.followUnit(false, scorer, false);
                        scorer.plannedRole = 201;
                        this.tryPlace(scorer.playerIndex, gatherX, gatherY, false);
                    } else {
                        this.variantIndex = 0;
                        GameUtil.followUnit(false, this.opponent.keeper, false);
                    }
                    for (int index = 0; index < 11; index++) {
                        if (this.units[index].plannedRole == 200) {
                            // Joiners: in phase 9, every third unit in period 100 or else those in
                            // the chase target's half; in phase 1, those beyond tile 8.
                            int joins = 0;
                            if (Battlefield.phase == 9) {
                                if (GameUtil.period == 100) {
                                    joins = index % 3 == 0 ? 1 : 0;
                                } else {
                                    joins = Battlefield.chaseTarget.posX > 0 && this.units[index].posX > 0 || Battlefield.chaseTarget.posX < 0 && this.units[index].posX < 0 ? 1 : 0;
                                }
                            } else if (this.toTile(this.units[index].posX) > 8) {
                                joins = this.toTile(this.units[index].posX) > 8 ? 1 : 0;
                            }
                            if (joins != 0) {
                                this.units[index].plannedRole = 202;
                                this.tryPlace(index, gatherX, gatherY, false);
                            }
                        }
                    }
                    break;
                }
                // Any other side plays routine 203 with all its units.
                for (int index = 0; index < 11; index++) {
                    this.units[index].plannedRole = 203;
                }
                break;
            case 8:
                // Period 100: after a won round, the non-attacking side's unit at focusIndex plays
                // 201 at tile (0, 0) and the attacking side's keeper 203; after a miss, that
                // non-attacking unit plays 203.
                if (GameUtil.period == 100) {
                    if (Battlefield.roundWon) {
                        if (this.side == 1 - Battlefield.attackSide) {
                            this.variantIndex = 0;
                            this.units[Battlefield.focusIndex].plannedRole = 201;
                            this.units[Battlefield.focusIndex].plannedTileX = 0;
                            this.units[Battlefield.focusIndex].plannedTileY = 0;
                            break;
                        }
                        this.keeper.plannedRole = 203;
                        break;
                    }
                    if (this.side == 1 - Battlefield.attackSide) {
                        this.units[Battlefield.focusIndex].plannedRole = 203;
                    }
                }
                break;
            case 101:
                for (int index = 0; index < 11; index++) {
                    this.units[index].plannedRole = 206;
                }
                GameUtil.panCamera(false, 895, 700, 4, -1);
                break;
            // Phase 102 lines both teams up 179 units along +y, spread from the centre in 20-unit
            // steps, all facing +y.
            case 102:
                for (int index = 0; index < 11; index++) {
                    Unit unit;
                    (unit = Battlefield.playerBoard.units[index]).posX = -(40 + index * 20) << 8;
                    unit.posY = 45824;
                    unit.facing = 4;
                    unit.resetOrders(true);
                    Unit other;
                    (other = Battlefield.enemyBoard.units[index]).posX = 40 + index * 20 << 8;
                    other.posY = 45824;
                    other.facing = 4;
                    other.resetOrders(true);
                }
                for (int index = 0; index < 11; index++) {
                    this.units[index].plannedRole = 206;
                }
                GameUtil.panCamera(false, 895, 700, 4, -1);
                break;
            default:
                break;
        }
        for (int index = 0; index < 11; index++) {
            if (this.units[index].role != this.units[index].plannedRole) {
                this.changed[index] = true;
            }
        }
    }

    /**
     * True when a unit of the side that last led stands offside in open play with the ball in
     * neither state 2 nor 3. It must be at least 4 units ahead of the previous leader, in the
     * opponent half, and ahead of every opposing outfield unit by a margin growing with its
     * distance from the ball holder; the keeper is not compared.
     */
    public static boolean isOffside(Unit unit) {
        if (Battlefield.phase == 0 && unit != null && PhysicsBody.state != 2 && PhysicsBody.state != 3 && Unit.previousLeader.board.side == unit.board.side) {
            if (unit.board.facingRight ? unit.posX < Unit.previousLeader.posX + 1024 : unit.posX > Unit.previousLeader.posX - 1024) {
                return false;
            }
            int otherSide = 1 - unit.board.side;
            int margin;
            if (Unit.leader != null) {
                // Example: 100 units apart in x and 50 in y give 25600 / 8 + 12800 / 32 = 3600,
                // about 14 units.
                margin = (Math.abs(unit.posX - Unit.leader.posX) >> 3) + (Math.abs(unit.posY - Unit.leader.posY) >> 5);
            } else {
                margin = (Math.abs(unit.posX - Unit.previousLeader.posX) >> 3) + (Math.abs(unit.posY - Unit.previousLeader.posY) >> 5);
            }
            if (unit.board.facingRight) {
                if (unit.posX < 0) {
                    return false;
                }
                for (int k = 1; k < 11; k++) {
                    if (unit.posX < Battlefield.boards[otherSide].units[k].posX + margin) {
                        return false;
                    }
                }
            } else {
                if (unit.posX > 0) {
                    return false;
                }
                for (int k = 1; k < 11; k++) {
                    if (unit.posX > Battlefield.boards[otherSide].units[k].posX - margin) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Adds energy, capped at 110.
     */
    public final void addEnergy(int amount) {
        this.energy += amount;
        if (this.energy > 110) {
            this.energy = 110;
        }
    }

    /**
     * Removes energy, floored at 0.
     */
    public final void spendEnergy(int amount) {
        this.energy -= amount;
        if (this.energy < 0) {
            this.energy = 0;
        }
    }

    /**
     * True for x, mirrored, below -361 units and y strictly between -197 and 183 units.
     */
    public final boolean isInOwnBox(int x, int y) {
        if ((this.facingRight ? x : -x) < -92416 && y > -50432 && y < 46848) {
            return true;
        }
        return false;
    }
}
