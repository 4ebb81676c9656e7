/*
 * Keeps the scene objects read by loadObjects and runs the ball's movement. loadObjects reads one
 * record per object, makes Unit instances for types 0 and 1 and fills the two Battlefield boards;
 * setAnimation, advanceFrame, updateScreenPosition and render step animations and draw inside a
 * 240 by 400 view. setTargetPoint, followPath and bounceBall set the ball's velocity and gravity
 * along with the shared static drag, direction, state, launched and targetDirty values.
 * resolveCollisions bounces the ball off goal frames and walls, applies gravity and drag and
 * refreshes the landing target; integrate moves bodies, detects goals and restarts and fills the
 * five predicted ball positions that resolveCollisions and crossesPredicted read.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PhysicsBody {

	/**
	 * The single type 2 object from loadObjects; most static methods here read and write this body
	 * rather than this.
	 */
	public static PhysicsBody ball;

	/**
	 * First type 4 object read.
	 */
	public static PhysicsBody edgeMarker;

	/**
	 * Third type 4 object read; render moves it to shadowX and shadowY each time the ball is
	 * drawn.
	 */
	public static PhysicsBody ballShadow;

	/**
	 * Fourth type 4 object read, given category 5.
	 */
	public static PhysicsBody gridThird;

	/**
	 * First type 5 object read; later type 5 objects get no static reference.
	 */
	public static PhysicsBody goalNet;

	public static int spawnCount;

	public static PhysicsBody spareObjects[];

	public static int objectCount;

	/**
	 * Objects in stream order; each body's index field holds its slot here.
	 */
	public static PhysicsBody objects[];

	/**
	 * 64 by default; 12 marks units and the ball, whose screen position is projected from world
	 * coordinates each frame; 5 is given to type 3 objects and gridThird.
	 */
	public int category;

	public int objectType;

	public SpriteSheet model;

	public int index;

	/**
	 * The four bounds are offsets from the load position, used only by the visibility test in
	 * updateScreenPosition.
	 */
	private int boundLeft;

	private int boundTop;

	private int boundRight;

	private int boundBottom;

	/**
	 * Current frame number, the low 10 bits of the active sequence entry.
	 */
	public int frame;

	public boolean looping;

	public boolean animationEnded;

	/**
	 * Row of model.sequences being played.
	 */
	private int sequence;

	/**
	 * Position inside that row.
	 */
	public int segmentIndex;

	/**
	 * Ticks spent on the current entry, compared with the duration packed into it.
	 */
	public int frameTicks;

	public boolean flipX;

	private boolean flipY;

	/**
	 * Set from the object's index in the stream, not its type: 1 for index 3, 2 for index 4,
	 * otherwise 0.
	 */
	private byte variant;

	public int screenX;

	public int screenY;

	public boolean visible;

	/**
	 * Ground-level screen position of the ball, written by updateScreenPosition so the shadow sits
	 * under an airborne ball.
	 */
	public static int shadowX;

	public static int shadowY;

	/**
	 * World coordinates; the playing area is the box |posX| <= 135168, |posY| <= 86016.
	 */
	public int posX;

	public int posY;

	/**
	 * Height above the ground; integrate never leaves it negative.
	 */
	public int altitude;

	/**
	 * Position before the last integrate step, used to undo a step and to test what the step
	 * crossed.
	 */
	public int prevPosX;

	public int prevPosY;

	private int prevAltitude;

	/**
	 * Signed run of ball frames spent out of play: counts up for frames in the goal region and
	 * down for other out-of-play frames.
	 */
	private static int outOfPlayTicks;

	public int velX;

	public int velY;

	public int velAltitude;

	/**
	 * Amount subtracted from velX and velY each step, computed by updateSpeed from dirX, dirY and
	 * the current drag.
	 */
	public int dragX;

	public int dragY;

	/**
	 * For the ball, the aim point set by setTargetPoint, later replaced by the computed landing
	 * point when targetDirty is handled.
	 */
	public int targetX;

	public int targetY;

	/**
	 * Subtracted from velAltitude once per step while the body is in the air.
	 */
	private int gravity;

	/**
	 * Counts resolveCollisions calls in state 0 after launch; every fifth one checks whether the
	 * path still reaches the target.
	 */
	private static int idleTicks = 0;

	public static boolean hidden = false;

	public static boolean suspended = false;

	/**
	 * Ball motion state: 0 to 5 are the modes set by setTargetPoint and bounceBall (3 after any
	 * rebound), 6 is at rest and 7 is moved by moveTowards or keepBallAtFeet.
	 */
	public static int state = 6;

	/**
	 * When set, resolveCollisions recomputes targetX and targetY and then clears it.
	 */
	private static boolean targetDirty = false;

	/**
	 * Unit direction of ball travel scaled so that 256 means 1; it orients the drag in
	 * updateSpeed.
	 */
	private static int dirX = 0;

	private static int dirY = 0;

	/**
	 * Ground and air drag magnitudes for the current mode; updateSpeed picks one by altitude.
	 */
	private static int groundDrag = 0;

	private static int airDrag = 0;

	/**
	 * In state 0 it stays false until the ball passes its target; clampMinStep applies no minimum
	 * drag before that.
	 */
	public static boolean launched = true;

	/**
	 * Ball positions after each of the next five simulated steps, filled by integrate.
	 */
	public static int predictedX[] = new int[5];

	public static int predictedY[] = new int[5];

	public static int predictedAltitude[] = new int[5];

	/**
	 * Value of GameUtil.tickCounter at which keepBallAtFeet stops steering and fixes the ball to
	 * the unit.
	 */
	private static long deadline;

	public PhysicsBody() {

		// Default category 64: neither projected nor of the fixed-position kinds.
		category = 64;
		looping = true;
	}

	/**
	 * Record layout: unsigned short count, then per object 2 skipped bytes, type byte, sequence
	 * byte, flip byte (bit 0 x, bit 1 y), 1 skipped byte, then posX, posY and four bounds as
	 * signed shorts. The stream must hold at most two type 1 records, since boards has two entries
	 * and the keeper counter indexes it.
	 */
	public static void loadObjects(DataInputStream is) throws IOException {

		// Both boards are recreated, so any earlier teams are dropped before the units are placed.
		Battlefield.boards = new Battlefield[2];
		Battlefield.playerBoard = new Battlefield();
		Battlefield.enemyBoard = new Battlefield();
		Battlefield.boards[0] = Battlefield.playerBoard;
		Battlefield.boards[1] = Battlefield.enemyBoard;
		int outfieldCount = 0;
		int keeperCount = 0;
		int overlayCount = 0;
		int netCount = 0;
		objectCount = is.readUnsignedShort();
		objects = new PhysicsBody[objectCount];
		spareObjects = new PhysicsBody[objectCount];
		for (int i = 0; i < objectCount; i++) {

			is.skipBytes(2);
			int type = is.readUnsignedByte();
			PhysicsBody physicsbody;
			if (type == 1 || type == 0) {

				physicsbody = new Unit();
			} else {

				physicsbody = new PhysicsBody();
			}

			objects[i] = physicsbody;
			switch (type) {

				case 0:
					// Outfield units fill slots 1 to 10 of the player board, then slots 1 to 10 of
					// the enemy board; a 21st or later type 0 record is still created and stored
					// in objects but joins no board and keeps category 64.
					if (outfieldCount < 10) {
						physicsbody.category = 12;
						Battlefield.playerBoard.units[outfieldCount + 1] = (Unit) physicsbody;
					} else if (outfieldCount < 20) {
						physicsbody.category = 12;
						Battlefield.enemyBoard.units[(outfieldCount - 10) + 1] = (Unit) physicsbody;
					}
					outfieldCount++;
					break;

				case 1:
					physicsbody.category = 12;
					// Slot 0 of each board holds its keeper: the first type 1 record goes to the
					// player board, the second to the enemy board.
					Battlefield.boards[keeperCount].units[0] = (Unit) physicsbody;
					keeperCount++;
					break;

				case 2:
					physicsbody.category = 12;
					ball = physicsbody;
					break;

				case 3:
					physicsbody.category = 5;
					break;

				case 4:
					if (overlayCount == 0) {
						edgeMarker = physicsbody;
					} else if (overlayCount != 1) {
						if (overlayCount == 2) {
							ballShadow = physicsbody;
						} else if (overlayCount == 3) {
							gridThird = physicsbody;
							physicsbody.category = 5;
						}
					}
					physicsbody.looping = true;
					overlayCount++;
					break;

				case 5:
					if (netCount == 0) {
						goalNet = physicsbody;
					}
					netCount++;
					break;
			}
			physicsbody.index = i;
			physicsbody.objectType = type;
			physicsbody.sequence = is.readUnsignedByte();
			int flipBits = is.readUnsignedByte();
			physicsbody.flipX = (flipBits & 1) != 0;
			physicsbody.flipY = (flipBits & 2) != 0;
			is.skipBytes(1);
			physicsbody.posX = is.readShort();
			physicsbody.posY = is.readShort();
			// Stored relative to the load position, so with posX 100 and a left edge of 80
			// boundLeft is -20; the box then moves with the body.
			physicsbody.boundLeft = is.readShort() - physicsbody.posX;
			physicsbody.boundTop = is.readShort() - physicsbody.posY;
			physicsbody.boundRight = is.readShort() - physicsbody.posX;
			physicsbody.boundBottom = is.readShort() - physicsbody.posY;
			physicsbody.variant = 0;
			if (i == 3) {
				physicsbody.variant = 1;
			} else if (i == 4) {
				physicsbody.variant = 2;
			}
			// Objects that are not category 12 are never projected, so their screen position stays
			// fixed at the load position.
			if (physicsbody.category != 12) {
				physicsbody.screenX = physicsbody.posX;
				physicsbody.screenY = physicsbody.posY;
			}
		}

		// Runs only after all units are placed, so setSide sees full boards.
		for (int j = 0; j < Battlefield.boards.length; j++) {
			Battlefield.boards[j].setSide(j);
		}

	}

	/**
	 * Restarts the sequence from its first entry unless it is already playing and force is false,
	 * so calling this every frame with force false lets the animation keep running.
	 */
	public final void setAnimation(int newSequence, boolean force) {

		if (force || sequence != newSequence) {
			sequence = newSequence;
			segmentIndex = 0;
			frame = model.sequences[sequence][0] & 0x3ff;
			frameTicks = 0;
			animationEnded = false;
		}
	}

	/**
	 * Each sequence entry packs the frame in bits 0 to 9 and its duration in ticks in bits 10 to
	 * 15: entry 0x0C05 shows frame 5 for 3 ticks. At the end a looping sequence wraps to entry 0,
	 * a non-looping one holds its last entry; animationEnded then stays true until setAnimation
	 * resets it.
	 */
	public final void advanceFrame() {

		// Animation is frozen in game mode 2, sub state 3.
		if (GameUtil.gameMode == 2 && GameUtil.subState == 3) {
			return;
		}

		frameTicks++;
		if (frameTicks >= (model.sequences[sequence][segmentIndex] & 0xffff) >> 10) {
			segmentIndex++;
			if (segmentIndex >= model.sequences[sequence].length) {
				animationEnded = true;
				if (looping) {
					segmentIndex = 0;
				} else {
					segmentIndex--;
				}
			}
			frame = model.sequences[sequence][segmentIndex] & 0x3ff;
			frameTicks = 0;
		}
	}

	/**
	 * Category 12 bodies are projected from world position and altitude; the ball is also
	 * projected at altitude 0 to place its shadow. Visibility is a bounds overlap with the 240 by
	 * 400 view: a body at screenX 250 with boundLeft -20 overlaps a view at cameraX 0 because 230
	 * <= 240.
	 */
	public final void updateScreenPosition(int cameraX, int cameraY) {

		if (category == 12) {
			GameUtil.projectToScreen(posX, posY, altitude);
			screenX = GameUtil.projectedX;
			screenY = GameUtil.projectedY;
			if (objectType == 2) {
				GameUtil.projectToScreen(posX, posY, 0);
				PhysicsBody.shadowX = GameUtil.projectedX;
				PhysicsBody.shadowY = GameUtil.projectedY;
			}
		}
		visible = screenX + boundRight >= cameraX && screenX + boundLeft <= cameraX + 240 && screenY + boundBottom >= cameraY && screenY + boundTop <= cameraY + 400;
	}

	public final void render(Graphics g, int cameraX, int cameraY) {

		// Only the ball draws its shadow, and it skips both shadow and ball while hidden,
		// suspended or while Unit.isKeeperKicking reports true.
		if (objectType == 2) {
			if (hidden || suspended || Unit.isKeeperKicking()) {
				return;
			}
			// Animation 2 is used below altitude 3840 and 3 above it; it is drawn at the
			// ground-projected point that updateScreenPosition stores for the ball.
			PhysicsBody.ballShadow.setAnimation(ball.altitude < 3840 ? 2 : 3, false);
			PhysicsBody.ballShadow.screenX = PhysicsBody.shadowX;
			PhysicsBody.ballShadow.screenY = PhysicsBody.shadowY;
			// The shadow is drawn only while the ball is off the ground, and before the ball so
			// the ball is painted over it.
			if (ball.altitude > 0) {
				PhysicsBody.ballShadow.render(g, cameraX, cameraY);
			}
		}

		int actualX = screenX - cameraX;
		int actualY = screenY - cameraY;
		int flags = 0;
		// Outfield units pass their board side in the flags; keepers pass 2, or 4 for variant 2,
		// with bit 0x80 added under the same hidden and kicking test used for the ball.
		if (objectType == 0) {

			flags += ((Unit) this).board.side;
		} else if (objectType == 1) {

			flags = 2;
			if (variant == 2) {
				flags = 4;
			}
			if (!hidden && !Unit.isKeeperKicking()) {
				flags |= 0x80;
			}
		}
		model.draw(g, actualX, actualY, flipX, flipY, frame, flags);
	}

	/**
	 * Draws this marker only for a unit whose board controller is 20. A unit outside the view gets
	 * the marker on the view edge nearest to it, judged from the view centre at (120, 200): for dx
	 * -200 and dy 50 the horizontal offset is larger, so the marker goes to cameraX + 10,
	 * x-flipped. A unit in view gets it at its own position.
	 */
	public final void drawEdgeIndicator(Graphics g, int cameraX, int cameraY, Unit unit) {

		if (unit != null && unit.board.controller == 20) {
			if (!unit.visible || unit.screenX < cameraX || unit.screenX > cameraX + 240) {
				int dx = (unit.screenX - cameraX) - 120;
				int dy = (unit.screenY - cameraY) - 200;
				// Mostly vertical offset: the marker sits 10 from the top or bottom edge, flipped
				// when the unit is above, with x kept 4 inside the sides.
				if (Math.abs(dy) >= Math.abs(dx)) {
					screenX = GameUtil.clampValue(unit.screenX, cameraX + 4, (cameraX + 240) - 4);
					flipX = false;
					if (dy < 0) {
						screenY = cameraY + 10;
						flipY = true;
					} else {
						screenY = (cameraY + 400) - 10;
						flipY = false;
					}
					if (unit.selected) {
						// Both branches force a restart of the sequence, so the marker stays on
						// its first frame while the unit is off screen.
						setAnimation(1, true);
					} else {
						setAnimation(1, true);
					}
				} else {
					// Mostly horizontal offset: 10 from the left or right edge, with y kept 6
					// inside the top and bottom.
					screenY = GameUtil.clampValue(unit.screenY, cameraY + 6, (cameraY + 400) - 6);
					flipY = false;
					if (dx < 0) {
						screenX = cameraX + 10;
						flipX = true;
					} else {
						screenX = (cameraX + 240) - 10;
						flipX = false;
					}
					if (unit.selected) {
						setAnimation(0, true);
					} else {
						setAnimation(0, true);
					}
				}
			} else {
				screenX = unit.screenX;
				screenY = unit.screenY;
				flipX = false;
				flipY = false;
				// A unit above the view top gets the marker 10 below it, flipped vertically.
				if (screenY < cameraY) {
					screenY = unit.screenY + 10;
					flipY = true;
				}
				if (unit.selected) {
					// A selected unit's marker advances each call and switches to sequence 8
					// without restarting it; an unselected one is forced back to the first frame
					// of sequence 1.
					advanceFrame();
					setAnimation(8, false);
				} else {
					setAnimation(1, true);
				}
			}
			// Forced true because the marker's own visibility is never recomputed here.
			visible = true;
			render(g, cameraX, cameraY);
		}
	}

	/**
	 * Moves the body one step by its velocity and clamps altitude at 0. For the ball it then
	 * handles out-of-play counting, goals and restarts, blocks illegal steps at the goal region
	 * and refills the predicted path; any other body reaching this method must be a Unit, since it
	 * is cast to one.
	 */
	public final void integrate() {

		prevPosX = posX;
		prevPosY = posY;
		prevAltitude = altitude;
		posX += velX;
		posY += velY;
		altitude += velAltitude;
		if (altitude < 0) {
			altitude = 0;
		}
		if (Battlefield.specialMode && objectType == 0) {
			Unit unit = (Unit) this;
			// A selected unit within 30720 of the ball undoes its step and stays where it
			// was.
			if (unit.selected && GameUtil.distanceBetween(PhysicsBody.ball.posX - posX, PhysicsBody.ball.posY - posY) < 30720) {
				posX = prevPosX;
				posY = prevPosY;
				altitude = prevAltitude;
			}
		}
		if (objectType == 2) {
			// outOfPlayTicks counts consecutive out-of-bounds frames, upward while in the goal and
			// downward off it; two in a row either way trigger a goal or a restart.
			if (Battlefield.phase == 0 && (posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016)) {
				Unit pushController = Unit.leader != null ? Unit.leader : Unit.previousLeader;
				// From 0, goal frames count 1 then 2, scoring on the second; after out-of-play
				// frames elsewhere the count first resets to 0, so it takes three goal frames. The
				// other branch mirrors this downward toward -2.
				if (isInGoal()) {
					if (outOfPlayTicks < 0) {
						outOfPlayTicks = 0;
					} else {
						outOfPlayTicks++;
					}
				} else if (outOfPlayTicks > 0) {
					outOfPlayTicks = 0;
				} else {
					outOfPlayTicks--;
				}
				// Two goal frames past the end count as a goal: positive x scores for the active
				// side, negative x for the other side.
				if (outOfPlayTicks >= 2) {
					if (posX > 0) {
						// When period is 100 a goal on the positive side ends the match instead
						// of restarting play.
						if (GameUtil.period == 100) {
							Battlefield.roundWon = true;
						} else {
							// The side that did not score gets phase 1; the scorer's goal count
							// rises, it gains 20 energy and the other board spends 30.
							Battlefield.enterPhase(1, 1 - Battlefield.currentSide, 0, 0);
							Battlefield.boards[Battlefield.currentSide].goals++;
							GameUtil.releaseKeys();
							GameUtil.recordGoal(Battlefield.currentSide);
							Battlefield.boards[Battlefield.currentSide].addEnergy(20);
							Battlefield.boards[1 - Battlefield.currentSide].spendEnergy(30);
						}
					} else {
						Battlefield.enterPhase(1, Battlefield.currentSide, 0, 0);
						Battlefield.boards[1 - Battlefield.currentSide].goals++;
						GameUtil.releaseKeys();
						GameUtil.recordGoal(1 - Battlefield.currentSide);
						Battlefield.boards[1 - Battlefield.currentSide].addEnergy(20);
						Battlefield.boards[Battlefield.currentSide].spendEnergy(30);
					}
				} else if (GameUtil.period != 100 && outOfPlayTicks <= -2) {
					// Restarts are judged from the side that last led: ball past the end line
					// behind its facing direction gives phase 5 to the other side at (±133888,
					// ±84736); past the end line it faces gives phase 4 at (±117504, ±10240); past
					// a sideline gives phase 3 at the same x, just outside that sideline.
					if (pushController.board.facingRight ? posX < -135168 : posX > 135168) {
						Battlefield.enterPhase(5, 1 - pushController.board.side, pushController.board.facingRight ? -133888 : 133888, posY <= 0 ? -84736 : 84736);
					} else if (pushController.board.facingRight ? posX > 135168 : posX < -135168) {
						Battlefield.enterPhase(4, 1 - pushController.board.side, pushController.board.facingRight ? 117504 : -117504, ball.posY > 0 ? 10240 : -10240);
					} else if (posY > 86016 || posY < -86016) {
						Battlefield.enterPhase(3, 1 - pushController.board.side, posX, posY <= 0 ? -87040 : 87552);
					}
				}
			} else {
				// Any frame inside the field, or outside phase 0, clears the count, so only
				// consecutive frames add up.
				outOfPlayTicks = 0;
			}
			// Undoes the step when the body moves between the goal region and the area beside it
			// at the end line, except when it passes straight into or out of the goal along the
			// allowed way.
			if (((Math.abs(PhysicsBody.ball.prevPosX) <= 135168 || Math.abs(PhysicsBody.ball.prevPosX) >= 143104 || PhysicsBody.ball.prevPosY <= -11520 || PhysicsBody.ball.prevPosY >= 11520 || PhysicsBody.ball.prevAltitude >= 11776) ? isInGoal() : !isInGoal()) && Math.abs(PhysicsBody.ball.posX) > 135168
					&& Math.abs(PhysicsBody.ball.prevPosX) > 135168) {
				PhysicsBody.ball.posX = PhysicsBody.ball.prevPosX;
				PhysicsBody.ball.posY = PhysicsBody.ball.prevPosY;
				PhysicsBody.ball.altitude = PhysicsBody.ball.prevAltitude;
				PhysicsBody.ball.velX = 0;
				PhysicsBody.ball.velY = 0;
			}
			// A mode 0 ball counts as launched on the step that GameUtil.isBetween reports as
			// passing its target; targetDirty then makes resolveCollisions find the landing point.
			if (state == 0 && !launched && GameUtil.isBetween(targetX, targetY, posX, posY, prevPosX, prevPosY)) {
				launched = true;
				targetDirty = true;
			}
			// Simulate the next five steps to record the predicted path, then restore the state
			int sx = PhysicsBody.ball.posX;
			int sy = PhysicsBody.ball.posY;
			int sa = PhysicsBody.ball.altitude;
			int svx = PhysicsBody.ball.velX;
			int svy = PhysicsBody.ball.velY;
			int sva = PhysicsBody.ball.velAltitude;
			int sdx = PhysicsBody.ball.dragX;
			int sdy = PhysicsBody.ball.dragY;
			int sd = PhysicsBody.ball.gravity;
			// targetDirty and launched are saved too because updateGravity can set them on a
			// simulated bounce or landing.
			boolean sdirty = targetDirty;
			boolean slaunched = launched;
			// Each simulated step runs only gravity and drag before moving, so wall and goal frame
			// bounces are not part of the predicted path.
			for (int i = 0; i < 5; i++) {
				PhysicsBody.ball.updateGravity();
				PhysicsBody.ball.posX += PhysicsBody.ball.velX;
				PhysicsBody.ball.posY += PhysicsBody.ball.velY;
				PhysicsBody.ball.altitude += PhysicsBody.ball.velAltitude;
				if (PhysicsBody.ball.altitude < 0) {
					PhysicsBody.ball.altitude = 0;
				}
				predictedX[i] = PhysicsBody.ball.posX;
				predictedY[i] = PhysicsBody.ball.posY;
				predictedAltitude[i] = PhysicsBody.ball.altitude;
			}

			PhysicsBody.ball.posX = sx;
			PhysicsBody.ball.posY = sy;
			PhysicsBody.ball.altitude = sa;
			PhysicsBody.ball.velX = svx;
			PhysicsBody.ball.velY = svy;
			PhysicsBody.ball.velAltitude = sva;
			PhysicsBody.ball.dragX = sdx;
			PhysicsBody.ball.dragY = sdy;
			PhysicsBody.ball.gravity = sd;
			targetDirty = sdirty;
			launched = slaunched;
			// Returns so the ball never reaches the Unit cast below.
			return;
		}
		Unit unit2 = (Unit) this;
		// A unit without the ball that steps out of the field during phase 0 or 2 is clamped onto
		// the boundary and made to stand; only the crossing step triggers this, since the previous
		// position must have been inside.
		if ((Battlefield.phase == 0 || Battlefield.phase == 2) && !unit2.hasBall && (posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016) && prevPosX <= 135168 && prevPosX >= -135168 && prevPosY <= 86016 && prevPosY >= -86016) {
			posX = GameUtil.clampValue(posX, -135168, 135168);
			posY = GameUtil.clampValue(posY, -86016, 86016);
			unit2.stand();
		}
	}

	/**
	 * False while the ball is at rest or moved by moveTowards (states 6 and 7); otherwise tests
	 * the point against the straight line from the ball to predicted point index, with 1792 as the
	 * last argument to GameUtil.hitsSegment.
	 */
	public static boolean crossesPredicted(int cx, int cy, int index) {

		if (state == 7 || state == 6) {
			return false;
		} else {
			return GameUtil.hitsSegment(cx, cy, PhysicsBody.ball.posX, PhysicsBody.ball.posY, predictedX[index], predictedY[index], 1792);
		}
	}

	/**
	 * Like crossesPredicted, but tests only the single piece of path that ends at predicted point
	 * index, starting at the ball for index 0.
	 */
	public static boolean crossesPredictedSegment(int cx, int cy, int index) {

		if (state == 7 || state == 6) {
			return false;
		}
		if (index == 0) {
			return GameUtil.hitsSegment(cx, cy, PhysicsBody.ball.posX, PhysicsBody.ball.posY, predictedX[0], predictedY[0], 1792);
		} else {
			return GameUtil.hitsSegment(cx, cy, predictedX[index - 1], predictedY[index - 1], predictedX[index], predictedY[index], 1792);
		}
	}

	/**
	 * Goal region at either end: just past the end line (135168 < |x| < 143104), within 11520 of
	 * the centre line in y and below altitude 11776.
	 */
	private static boolean isInGoal() {

		if (Math.abs(PhysicsBody.ball.posX) > 135168 && Math.abs(PhysicsBody.ball.posX) < 143104 && PhysicsBody.ball.posY > -11520 && PhysicsBody.ball.posY < 11520 && PhysicsBody.ball.altitude < 11776) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For positive x it returns true while the ball is still on the field side of the end line or
	 * above 11776, and true beside the goal region once posY reaches 11520. For zero or negative x
	 * it returns false only while x >= -143104, posY <= 11520 and altitude <= 11776.
	 */
	public static boolean isOffTrack() {

		if (PhysicsBody.ball.posX > 0) {
			if (PhysicsBody.ball.posX <= 135168 || PhysicsBody.ball.altitude > 11776) {
				return true;
			}
			if (isInGoal()) {
				GameUtil.projectToScreen(PhysicsBody.ball.posX, PhysicsBody.ball.posY, PhysicsBody.ball.altitude);
				int tileX = GameUtil.projectedX;
				int tileY = GameUtil.projectedY;
				// Outside the box 1645..1690 x 433..479 the line is not crossed.
				boolean crossedLine = (tileX < 1645 || tileX > 1690 || tileY < 433 || tileY > 479) ? false : (tileY > 433) ? 0 >= (tileY - 433) * 45 : (tileY < 479) ? 0 <= (tileY - 479) * 45 : true;
				if (crossedLine) {
					return true;
				}
			} else if (PhysicsBody.ball.posY >= 11520) {
				return true;
			}
			return false;
		}
		if (PhysicsBody.ball.posX >= -143104 && PhysicsBody.ball.posY <= 11520 && PhysicsBody.ball.altitude <= 11776) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Puts the ball on the ground at the given point with no velocity and marks it at rest.
	 */
	public static void resetPosition(int posX, int posY) {

		PhysicsBody.ball.posX = posX;
		PhysicsBody.ball.posY = posY;
		PhysicsBody.ball.altitude = 0;
		PhysicsBody.ball.velX = 0;
		PhysicsBody.ball.velY = 0;
		PhysicsBody.ball.velAltitude = 0;
		state = 6;
	}

	/**
	 * Before the deadline the ball is steered toward a point 1792 ahead of the unit in its facing
	 * direction, read from Unit.deltaX and deltaY after stepInDirection, plus the unit's velocity;
	 * passing the remaining ticks to moveTowards leaves the deadline unchanged. After it, the ball
	 * takes the unit's velocity with no drag and in phase 0 is placed on that point.
	 */
	public static void keepBallAtFeet(Unit unit) {

		if (GameUtil.tickCounter < deadline) {
			int ticks = (int) (deadline - GameUtil.tickCounter);
			Unit.stepInDirection(1792, unit.facing);
			moveTowards(unit.posX + Unit.deltaX + unit.velX, unit.posY + Unit.deltaY + unit.velY, ticks);
		} else {
			PhysicsBody.ball.velX = unit.velX;
			PhysicsBody.ball.velY = unit.velY;
			PhysicsBody.ball.dragX = 0;
			PhysicsBody.ball.dragY = 0;
			Unit.stepInDirection(1792, unit.facing);
			if (Battlefield.phase == 0) {
				PhysicsBody.ball.posX = unit.posX + Unit.deltaX;
				PhysicsBody.ball.posY = unit.posY + Unit.deltaY;
			}
			state = 7;
		}
	}

	/**
	 * Step length grows with run speed: runSpeed 256 gives 256 << 0 = 256, runSpeed 1024 gives
	 * 1024 << 2 = 4096. The offset that Unit.scaledStepTowards leaves in deltaX and deltaY becomes
	 * the target of a mode 0 kick at ground level.
	 */
	public static void pushBallAhead(Unit unit) {

		// The shift count depends on bits of the run speed above bit 8.
		int stepLength = unit.runSpeed << (unit.runSpeed >> 9);
		Unit.scaledStepTowards(stepLength, unit.velX, unit.velY, 0);
		setTargetPoint(0, unit.posX + Unit.deltaX, unit.posY + Unit.deltaY, 0);
	}

	/**
	 * Sets a constant velocity that covers the offset in duration steps; duration must not be 0.
	 * Integer division truncates, so dx 1000 over 3 steps gives velX 333 and the ball ends 1
	 * short. Drag is zeroed, which state 7 in resolveCollisions then leaves at zero.
	 */
	public static void moveTowards(int targetX, int targetY, int duration) {

		deadline = GameUtil.tickCounter + duration;
		int dx = targetX - PhysicsBody.ball.posX;
		int dy = targetY - PhysicsBody.ball.posY;
		PhysicsBody.ball.velX = dx / duration;
		PhysicsBody.ball.velY = dy / duration;
		PhysicsBody.ball.gravity = 512;
		PhysicsBody.ball.dragX = 0;
		PhysicsBody.ball.dragY = 0;
		state = 7;
	}

	/**
	 * Aims the ball at a target: the direction comes from the offset and the speed from its
	 * length, shaped by the mode's gravity and drag. A target equal to the ball's position returns
	 * at once, which also keeps the distance divisor below from being 0.
	 */
	public static void setTargetPoint(int mode, int targetX, int targetY, int targetAltitude) {

		if (targetX == PhysicsBody.ball.posX && targetY == PhysicsBody.ball.posY) {
			return;
		}
		// For a mode 1 kick from the central band toward the end zone, a target x between 117504
		// and 140288 is pushed out to ±140288, which lies inside the goal region depth.
		if (mode == 1 && PhysicsBody.ball.posY > -26880 && PhysicsBody.ball.posY < 23296 && targetY > -26880 && targetY < 23296 && PhysicsBody.ball.posX > -92416 && PhysicsBody.ball.posX < 92416) {
			if (targetX > 117504 && targetX < 140288) {
				targetX = 140288;
			}
			if (targetX < -117504 && targetX > -140288) {
				targetX = -140288;
			}
		}
		PhysicsBody.ball.targetX = targetX;
		PhysicsBody.ball.targetY = targetY;
		int dx = targetX - PhysicsBody.ball.posX;
		int dy = targetY - PhysicsBody.ball.posY;
		int distance;
		if (mode != 0 && mode != 1) {
			distance = GameUtil.distanceBetween(dx, dy);
		} else {
			distance = GameUtil.distanceBetween(dx, dy);
		}
		// Direction scaled to 256: with dx 3000, dy 4000 and a distance of 5000, dirX is 153 and
		// dirY 204.
		dirX = (dx << 8) / distance;
		dirY = (dy << 8) / distance;
		targetDirty = false;
		// launched starts false; modes 2 and 4 set it true at the end, modes 0 and 5 set it
		// themselves, mode 1 and unknown modes leave it false.
		launched = false;
		state = mode;
		switch (mode) {

			case 1:
				// Longer lobs get lower gravity: 256 at distance 30720, falling by 128 for each
				// further 92160, so 128 at 122880.
				PhysicsBody.ball.gravity = 256 - (128 * (distance - 30720)) / 92160;
				groundDrag = 64;
				airDrag = 64;
				// With airDrag 64 this is about two thirds of the distance: 30720 becomes 20480
				// before GameUtil.scaleDistance.
				distance = ((distance * 8 * airDrag) / 3) >> 8;
				distance = GameUtil.scaleDistance(distance);
				PhysicsBody.ball.velX = (dirX * distance) >> 8;
				PhysicsBody.ball.velY = (dirY * distance) >> 8;
				// The vertical launch speed is chosen so the arc reaches targetAltitude at the
				// target under this gravity; the >> 8 terms keep the products inside int
				// range.
				PhysicsBody.ball.velAltitude = ((8 * airDrag * airDrag * ((targetAltitude - PhysicsBody.ball.altitude) >> 8)) + (PhysicsBody.ball.gravity * ((distance * distance) >> 8))) / (4 * ((airDrag * distance) >> 8));
				// A grounded ball is lifted to altitude 1 so altitude checks, such as the air drag
				// choice in updateSpeed and the shadow test in render, treat it as airborne; an
				// airborne ball instead loses an eighth of its vertical speed.
				if (PhysicsBody.ball.altitude == 0) {
					PhysicsBody.ball.altitude = 1;
				} else {
					PhysicsBody.ball.velAltitude -= PhysicsBody.ball.velAltitude >> 3;
				}
				return;

			case 2:
				// A target within the goal region's width and height gives the last leader's board
				// 20 energy, so Unit.previousLeader must be set for mode 2.
				if (targetY >= -11520 && targetY <= 11520 && targetAltitude <= 11776) {
					Unit.previousLeader.board.addEnergy(20);
				}
				PhysicsBody.ball.gravity = 128;
				groundDrag = 128;
				airDrag = 192;
				if (distance > 40960) {
					// Distances over 40960 lose a quarter: 60000 becomes 45000.
					distance -= distance >> 2;
				}
				distance = ((distance * 32 * airDrag) / 7) >> 8;
				distance = GameUtil.scaleDistance(distance);
				PhysicsBody.ball.velX = (dirX * distance) >> 8;
				PhysicsBody.ball.velY = (dirY * distance) >> 8;
				// Same start and end height gives a vertical speed proportional to distance;
				// otherwise the height difference enters the formula and the sign is flipped when
				// the target is higher.
				if (PhysicsBody.ball.altitude == targetAltitude) {
					PhysicsBody.ball.velAltitude = (PhysicsBody.ball.gravity * distance) / airDrag >> 3;
				} else {
					PhysicsBody.ball.velAltitude = (8 * airDrag * airDrag * ((PhysicsBody.ball.altitude - targetAltitude) >> 8) - PhysicsBody.ball.gravity * ((distance * distance) >> 8)) / (4 * ((airDrag * distance) >> 8));
					if (PhysicsBody.ball.altitude < targetAltitude) {
						PhysicsBody.ball.velAltitude = -PhysicsBody.ball.velAltitude;
					}
				}
				if (PhysicsBody.ball.altitude == 0) {
					PhysicsBody.ball.altitude = 1;
				}
				break;

			case 4:
				PhysicsBody.ball.gravity = 256;
				groundDrag = 64;
				airDrag = 80;
				// b is 8 with gravity 256, so the speed works out to 320 plus an eighth of the
				// distance: 8000 gives 1320; vertical speed is a fixed 1024.
				int b = 2048 / PhysicsBody.ball.gravity;
				distance = ((airDrag * b * b) + 2 * distance) / (2 * b);
				PhysicsBody.ball.velX = (dirX * distance) >> 8;
				PhysicsBody.ball.velY = (dirY * distance) >> 8;
				PhysicsBody.ball.velAltitude = 1024;
				break;

			case 0:
			case 5:
				PhysicsBody.ball.gravity = 208;
				groundDrag = 128;
				airDrag = 144;
				if (mode == 0) {
					// Mode 0 aims 8192 further than the target before scaling by 144/128, and
					// vertical speed is a quarter of the scaled horizontal speed.
					distance += 8192;
				}
				distance = GameUtil.scaleDistance((distance * airDrag) >> 7);
				PhysicsBody.ball.velX = (dirX * distance) >> 8;
				PhysicsBody.ball.velY = (dirY * distance) >> 8;
				PhysicsBody.ball.velAltitude = distance >> 2;
				if (PhysicsBody.ball.altitude == 0) {
					PhysicsBody.ball.altitude = 1;
				}
				// Only mode 5 starts as already launched; mode 0 waits for the step that crosses
				// the target (in update).
				launched = mode == 5;
				return;

			default:
				return;
		}

		// Reached only by modes 2 and 4.
		launched = true;
	}

	/**
	 * Rebounds the ball off a unit, keeping 112/256 of its speed when the unit's targetFacing is 0
	 * and 96/256 otherwise. Facing 0 or 4 reverses y, any other facing reverses x and keeps the
	 * ball inside |x| <= 131328, then redirects it. The new vertical speed is drawn from
	 * randomBetween(distance >> 1, distance) and halved.
	 */
	public static void followPath(Unit unit) {

		int magnitude;
		if (unit.targetFacing == 0) {
			magnitude = 112;
		} else {
			magnitude = 96;
		}
		if (unit.facing == 0 || unit.facing == 4) {
			bounceBall(2, magnitude);
		} else {
			bounceBall(3, magnitude);
			if (PhysicsBody.ball.posY < 15 || PhysicsBody.ball.posY > 15) {
				if (PhysicsBody.ball.posX > 131328) {
					PhysicsBody.ball.posX = 131328;
				}
				if (PhysicsBody.ball.posX < -131328) {
					PhysicsBody.ball.posX = -131328;
				}
				// When the body is moving mostly along x, the axes are swapped and the signs are
				// set away from the centre of the field, so the negation below points the rebound
				// back toward it.
				if (Math.abs(PhysicsBody.ball.velX) > Math.abs(PhysicsBody.ball.velY)) {
					int move = PhysicsBody.ball.velY;
					PhysicsBody.ball.velY = PhysicsBody.ball.velX;
					PhysicsBody.ball.velX = move;
					if (PhysicsBody.ball.posX < 0) {
						PhysicsBody.ball.velX = PhysicsBody.ball.velX > 0 ? -PhysicsBody.ball.velX : PhysicsBody.ball.velX;
					} else {
						PhysicsBody.ball.velX = PhysicsBody.ball.velX > 0 ? PhysicsBody.ball.velX : -PhysicsBody.ball.velX;
					}
					if (PhysicsBody.ball.posY < 0) {
						PhysicsBody.ball.velY = PhysicsBody.ball.velY > 0 ? -PhysicsBody.ball.velY : PhysicsBody.ball.velY;
					} else {
						PhysicsBody.ball.velY = PhysicsBody.ball.velY > 0 ? PhysicsBody.ball.velY : -PhysicsBody.ball.velY;
					}
					PhysicsBody.ball.velX = -PhysicsBody.ball.velX;
					PhysicsBody.ball.velY = -PhysicsBody.ball.velY;
				} else {
					PhysicsBody.ball.velX = -PhysicsBody.ball.velX;
					PhysicsBody.ball.velY = -PhysicsBody.ball.velY;
				}
			}
		}
		int distance = GameUtil.distanceBetween(PhysicsBody.ball.velX, PhysicsBody.ball.velY);
		// dirX and dirY are zeroed first so a stopped ball leaves no stale direction.
		dirX = 0;
		dirY = 0;
		if (distance != 0) {
			dirX = (PhysicsBody.ball.velX << 8) / distance;
			dirY = (PhysicsBody.ball.velY << 8) / distance;
		}
		PhysicsBody.ball.velAltitude = GameUtil.randomBetween(distance >> 1, distance) >> 1;
	}

	/**
	 * Mode 1 reverses vertical speed, 2 reverses y, 3 reverses x; then all three speeds are scaled
	 * by scale/256, so velX 1000 with scale 64 becomes 250. It always leaves state 3 with launched
	 * set and asks for a new landing point through targetDirty.
	 */
	private static void bounceBall(int mode, int scale) {

		PhysicsBody.ball.gravity = 192;
		groundDrag = 64;
		airDrag = 80;
		if (mode == 1) {
			PhysicsBody.ball.velAltitude = -PhysicsBody.ball.velAltitude;
		} else if (mode == 2) {
			PhysicsBody.ball.velY = -PhysicsBody.ball.velY;
		} else if (mode == 3) {
			PhysicsBody.ball.velX = -PhysicsBody.ball.velX;
		}
		PhysicsBody.ball.velX = (PhysicsBody.ball.velX * scale) >> 8;
		PhysicsBody.ball.velY = (PhysicsBody.ball.velY * scale) >> 8;
		PhysicsBody.ball.velAltitude = (PhysicsBody.ball.velAltitude * scale) >> 8;
		int distance;
		if ((distance = GameUtil.distanceBetween(PhysicsBody.ball.velX, PhysicsBody.ball.velY)) != 0) {
			dirX = (PhysicsBody.ball.velX << 8) / distance;
			dirY = (PhysicsBody.ball.velY << 8) / distance;
		} else {
			// A stopped ball gets a fixed diagonal direction so later drag still has a sign to
			// work with.
			dirX = 16;
			dirY = 16;
		}
		state = 3;
		targetDirty = true;
		launched = true;
	}

	/**
	 * Tests whether this step crosses a plane: axis 1 is altitude = boundary, axis 2 is posY =
	 * boundary, axis 3 is posX = boundary. q1 and r2 are the current and next coordinate across
	 * the plane; the other two coordinates are interpolated at the crossing and must lie in
	 * min1..max1 and min2..max2 (note the max2, min2 argument order). On a hit the body is placed
	 * one unit on its current side of the crossing point and true is returned; velocity is left
	 * for the caller to change.
	 */
	public final boolean bounceOffWall(int axis, int boundary, int min1, int max1, int max2, int min2) {

		int p1;
		int p2;
		int q1;
		int q2;
		int r1;
		int r2;
		if (axis == 1) {
			p1 = posX;
			p2 = posY;
			q1 = altitude;
			q2 = posX + velX;
			r1 = posY + velY;
			r2 = altitude + velAltitude;
			if (r2 < 0) {
				r2 = 0;
			}
		} else if (axis == 2) {
			p1 = posX;
			p2 = altitude;
			q1 = posY;
			q2 = posX + velX;
			r1 = altitude + velAltitude;
			r2 = posY + velY;
			if (r1 < 0) {
				r1 = 0;
			}
		} else {
			p1 = posY;
			p2 = altitude;
			q1 = posX;
			q2 = posY + velY;
			r1 = altitude + velAltitude;
			r2 = posX + velX;
			if (r1 < 0) {
				r1 = 0;
			}
		}
		// r2 differs from q1 whenever this test passes, so the division below never sees 0.
		if (q1 < boundary && r2 >= boundary || q1 > boundary && r2 <= boundary) {
			// Interpolate where the step crosses the boundary plane
			int x = ((p1 >> 8) * (r2 - boundary) + (q2 >> 8) * (boundary - q1)) / (r2 - q1) << 8;
			int y = ((p2 >> 8) * (r2 - boundary) + (r1 >> 8) * (boundary - q1)) / (r2 - q1) << 8;
			boolean inBounds = x >= min1 && x <= max1 && y <= max2 && y >= min2;
			if (inBounds) {
				if (axis == 1) {
					if (posX < x) {
						posX = x - 1;
					} else {
						posX = x + 1;
					}
					if (posY < y) {
						posY = y - 1;
					} else {
						posY = y + 1;
					}
					if (altitude < boundary) {
						altitude = boundary - 1;
					} else {
						altitude = boundary + 1;
					}
				} else if (axis == 2) {
					if (posX < x) {
						posX = x - 1;
					} else {
						posX = x + 1;
					}
					if (altitude < y) {
						altitude = y - 1;
					} else {
						altitude = y + 1;
					}
					if (posY < boundary) {
						// The perpendicular coordinate is written to ball rather than this; in
						// practice only the ball reaches this call.
						PhysicsBody.ball.posY = boundary - 1;
					} else {
						PhysicsBody.ball.posY = boundary + 1;
					}
				} else {
					if (posY < x) {
						posY = x - 1;
					} else {
						posY = x + 1;
					}
					if (altitude < y) {
						altitude = y - 1;
					} else {
						altitude = y + 1;
					}
					if (posX < boundary) {
						PhysicsBody.ball.posX = boundary - 1;
					} else {
						PhysicsBody.ball.posX = boundary + 1;
					}
				}
				return true;
			}
		}
		return false;
	}

	private void updateSpeed() {

		int drag;
		// Fast, unlaunched lob (state 1) and state 5 bodies use the mode's friction, groundDrag
		// on the ground and airDrag in the air; slow bodies use a fixed 24 or 32.
		if (GameUtil.distanceBetween(velX, velY) > 1024 || (state == 1 && !launched) || state == 5) {

			// In state 2, once the ball is further out than its target in x, drag drops to 60
			// percent: 128 becomes 76.
			drag = altitude <= 0 ? groundDrag : airDrag;
			if (state == 2 && Math.abs(posX) > Math.abs(targetX)) {
				drag = (drag * 6) / 10;
			}
		} else if (state == 4) {

			drag = 24;
		} else {

			drag = 32;
		}

		// Drag is split along the travel direction, so dirX 256 with drag 128 gives dragX 128.
		dragX = clampMinStep((dirX * drag) >> 8);
		dragY = clampMinStep((dirY * drag) >> 8);
	}

	/**
	 * Once launched, or in any state other than 0 and 1, each drag component is at least 16 in
	 * size (12 in state 4) so the ball reaches a stop in finite steps; a zero component becomes
	 * +16.
	 */
	private static int clampMinStep(int value) {

		if ((launched || (state != 1 && state != 0))) {
			if (state == 4) {
				if (value >= 0 && value < 12) {
					return 12;
				} else if (value < 0 && value > -12) {
					return -12;
				}
			} else {
				if (value >= 0 && value < 16) {
					return 16;
				} else if (value < 0 && value > -16) {
					return -16;
				}
			}
		}
		return value;
	}

	/**
	 * Subtracts drag from each velocity component, or zeroes it when the velocity is already at or
	 * below the drag in the travel direction: with dirX positive, velX 20 and dragX 16 give 4, and
	 * the next step gives 0. When dirX is 0 one of the two tests always holds, so velX is zeroed.
	 */
	private void applyDrag() {

		if (!(dirX >= 0 && velX <= dragX) && !(dirX <= 0 && velX >= dragX)) {
			velX -= dragX;
		} else {
			velX = 0;
		}
		if (!(dirY >= 0 && velY <= dragY) && !(dirY <= 0 && velY >= dragY)) {
			velY -= dragY;
		} else {
			velY = 0;
		}
	}

	/**
	 * A ball landing with vertical speed of -768 or gentler stops vertically; a harder landing
	 * bounces with half the speed, so -2000 becomes 1000. Outside states 0 and 5 the bounce also
	 * pushes it along its direction by an eighth of that, 125 at dirX 256, and marks the landing
	 * point for recomputation. In the air gravity is subtracted; drag is applied last in every
	 * case.
	 */
	private void updateGravity() {

		if (velAltitude < 0 && altitude <= 0) {

			if (velAltitude >= -768) {
				altitude = 0;
				velAltitude = 0;
				if (state != 0 && state != 5) {
					targetDirty = true;
				}
			} else {
				velAltitude = -(velAltitude >> 1);
				if (!(state == 0 || state == 5)) {
					int a = velAltitude >> 3;
					velX += (dirX * a) >> 8;
					velY += (dirY * a) >> 8;
					launched = true;
					targetDirty = true;
				}
			}
		} else if (altitude != 0 || velAltitude != 0) {

			velAltitude -= gravity;
		}
		updateSpeed();
		applyDrag();
	}

	public final void resolveCollisions() {

		// States 1 to 5 go straight to collisions and flight; states 6 and 7 return early and
		// never reach the wall tests.
		switch (state) {
			case 0:
				if (launched) {
					idleTicks++;
					if (!targetDirty && idleTicks >= 5) {
						// If the fifth predicted point is more than 1792 from the target, the
						// landing point is recomputed.
						int miss = GameUtil.distanceBetween(targetX - predictedX[4], targetY - predictedY[4]);
						if (miss > 1792) {
							targetDirty = true;
						}
						idleTicks = 0;
					}
				}
				break;

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				break;

			case 6:
				// A resting ball's target tracks its own position.
				targetX = posX;
				targetY = posY;
				return;

			case 7:
				// State 7 keeps a component while subtracting drag would not reverse it against
				// the drag: velX 10 with dragX 16 gives 0. With dragX 0, as moveTowards and
				// keepBallAtFeet set it, the product is 0 and velX is kept.
				if ((velX - dragX) * dragX >= 0) {
					velX -= dragX;
				} else {
					velX = 0;
				}
				if ((velY - dragY) * dragY >= 0) {
					velY -= dragY;
				} else {
					velY = 0;
				}
				if (altitude > 0) {
					velAltitude -= gravity;
				} else {
					velAltitude = 0;
				}
				if (velX == 0 && velY == 0 && velAltitude == 0) {
					altitude = 0;
					state = 6;
				}
				return;

			default:
				return;
		}
		boolean mirrored;
		// Mirror onto the positive side so the goal checks below cover both ends
		if (mirrored = posX < 0) {
			velX = -velX;
			posX = -posX;
			dirX = -dirX;
			// predictedX[0] is mirrored along with the ball and restored afterwards.
			predictedX[0] = -predictedX[0];
		}
		isInGoal();
		// Repeats while the ball is near or past the positive end line and either beyond it or
		// moving toward it, because a rebound can send the ball across another surface of the same
		// frame; a pass with no hit ends the loop. Surfaces are tried in a fixed order, so an
		// earlier match takes precedence.
		while (posX > 118784 && (posX >= 135168 || velX >= 0)) {
			// Top plane at height 11776 over the goal region: a rising ball keeps a quarter of its
			// speed, a falling one all of it.
			if (bounceOffWall(1, 11776, 136192, 143104, 11520, -11520)) {
				if (velAltitude > 0) {
					bounceBall(1, 64);
				} else {
					bounceBall(1, 256);
				}
			} else if (bounceOffWall(2, -11520, 136192, 143104, 11776, 0)) {
				bounceBall(2, 64);
			} else if (bounceOffWall(2, 11520, 136192, 143104, 11776, 0)) {
				bounceBall(2, 64);
			} else if (bounceOffWall(3, 143104, -11520, 11520, 11776, 0)) {
				bounceBall(3, 32);
			} else if (velX > 0 && bounceOffWall(3, 135168, -11520, 11520, 12800, 10752)) {
				bounceBall(3, 128);
				int speed = GameUtil.distanceBetween(velX, velAltitude);
				if (GameUtil.randomBetween(0, 1) == 0) {
					velX = GameUtil.randomBetween(velX, velX >> 1);
				} else {
					velX = GameUtil.randomBetween(-velX, velX >> 1);
				}
				velAltitude = speed - Math.abs(velX);
				if (GameUtil.randomBetween(0, 1) == 0) {
					velAltitude = -velAltitude;
				}
				Unit.stepTowards(256, PhysicsBody.ball.velX, PhysicsBody.ball.velY);
				dirX = Unit.deltaX;
				dirY = Unit.deltaY;
				if (velX > 0 && ((posX + PhysicsBody.ball.velX) >> 8) <= 528) {
					posX = 135424;
				}
			} else if (velX > 0 && (bounceOffWall(3, 135168, -12544, -10496, 11776, 0) || bounceOffWall(3, 135168, 10496, 12544, 11776, 0))) {
				bounceBall(3, 128);
				int speed = GameUtil.distanceBetween(velX, velY);
				if (GameUtil.randomBetween(0, 1) == 0) {
					velX = GameUtil.randomBetween(velX, velX >> 1);
				} else {
					velX = GameUtil.randomBetween(-velX, velX >> 1);
				}
				velY = speed - Math.abs(velX);
				if (GameUtil.randomBetween(0, 1) == 0) {
					velY = -velY;
				}
				Unit.stepTowards(256, PhysicsBody.ball.velX, PhysicsBody.ball.velY);
				dirX = Unit.deltaX;
				dirY = Unit.deltaY;
				if (velX > 0 && ((posX + PhysicsBody.ball.velX) >> 8) <= 528) {
					posX = 135424;
				}
			} else {
				break;
			}
		}
		if (mirrored) {
			velX = -velX;
			posX = -posX;
			dirX = -dirX;
			predictedX[0] = -predictedX[0];
		}
		// Outer walls at y 98816 and -97280, up to height 35840, halve the speed on rebound.
		if (velY > 0 && posY > 86016 && bounceOffWall(2, 98816, -159488, 159744, 35840, 0)) {
			bounceBall(2, 128);
		} else if (velY < 0 && posY < -86016 && bounceOffWall(2, -97280, -159488, 159744, 35840, 0)) {
			bounceBall(2, 128);
		}
		// Low planes up to height 3840 at y 90112 and 93952 on the positive side, and at -93440
		// and -89600 over two x ranges with a gap near x = 0 on the negative side.
		if (posY > 86016 && (bounceOffWall(2, 90112, -136704, 136960, 3840, 0) || bounceOffWall(2, 93952, -136704, 136960, 3840, 0))) {
			bounceBall(2, 128);
		} else if (posY < -86016 && (bounceOffWall(2, -93440, -116736, -14080, 3840, 0) || bounceOffWall(2, -89600, -116736, -14080, 3840, 0))) {
			bounceBall(2, 128);
		} else if (posY < -86016 && (bounceOffWall(2, -93440, 14336, 116992, 3840, 0) || bounceOffWall(2, -89600, 14336, 116992, 3840, 0))) {
			bounceBall(2, 128);
		} else if (posX < -135168 && bounceOffWall(3, -137728, -79616, -64768, 3840, 0)) {
			bounceBall(3, 128);
		} else if (posX < -135168 && bounceOffWall(3, -137728, -56320, -41728, 3840, 0)) {
			bounceBall(3, 128);
		} else if (posX < -135168 && bounceOffWall(3, -137728, 37632, 52224, 3840, 0)) {
			bounceBall(3, 128);
		} else if (posX < -135168 && bounceOffWall(3, -137728, 60160, 75008, 3840, 0)) {
			bounceBall(3, 128);
		} else if (posX > 135168 && bounceOffWall(3, 137728, -79616, -64768, 3840, 0)) {
			bounceBall(3, 128);
		} else if (posX > 135168 && bounceOffWall(3, 137728, -56320, -41728, 3840, 0)) {
			bounceBall(3, 128);
		} else if (posX > 135168 && bounceOffWall(3, 137728, 37632, 52224, 3840, 0)) {
			bounceBall(3, 128);
		} else if (posX > 135168 && bounceOffWall(3, 137728, 60160, 75008, 3840, 0)) {
			bounceBall(3, 128);
		}
		updateGravity();
		if (targetDirty) {
			// In flight outside state 0, the trajectory is run forward until altitude reaches 0
			// and the landing point becomes the target; position and velocity are restored
			// afterwards. A grounded ball, or a state 0 ball, uses the fifth predicted point
			// instead.
			if (state != 0 && (altitude > 0 || velAltitude != 0)) {
				// Run the flight forward until landing to find the landing point
				int orgX = posX;
				int orgY = posY;
				int orgAlt = altitude;
				int orgVelX = velX;
				int orgVelY = velY;
				int orgVelAlt = velAltitude;
				posX += velX;
				posY += velY;
				altitude += velAltitude;
				// updateSpeed overwrites these inside the loop, so they only seed the first step.
				dragX = (dirX * airDrag) >> 8;
				dragY = (dirY * airDrag) >> 8;
				// Ends only when altitude drops to zero or below; each step subtracts gravity
				// from velAltitude, so a positive gravity always makes the loop finish.
				while (altitude > 0) {
					velAltitude -= gravity;
					updateSpeed();
					applyDrag();
					posX += velX;
					posY += velY;
					altitude += velAltitude;
				}
				targetX = posX;
				targetY = posY;
				posX = orgX;
				posY = orgY;
				altitude = orgAlt;
				velX = orgVelX;
				velY = orgVelY;
				velAltitude = orgVelAlt;
			} else {
				targetX = predictedX[4];
				targetY = predictedY[4];
			}
			targetDirty = false;
		}
		// A fully stopped ball is put on the ground and marked at rest.
		if (velX == 0 && velY == 0 && velAltitude == 0) {
			altitude = 0;
			state = 6;
		}
	}
}
