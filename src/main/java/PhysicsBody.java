import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class PhysicsBody {

	public static PhysicsBody player;

	public static PhysicsBody gridFirst;

	public static PhysicsBody gridSecond;

	public static PhysicsBody gridThird;

	public static PhysicsBody finishMarker;

	public static int spawnCount;

	public static PhysicsBody spareObjects[];

	public static int objectCount;

	public static PhysicsBody objects[];

	public int category;

	public int objectType;

	public SpriteSheet model;

	public int index;

	private int boundLeft;

	private int boundTop;

	private int boundRight;

	private int boundBottom;

	public int frame;

	public boolean looping;

	public boolean animationEnded;

	private int sequence;

	public int segmentIndex;

	public int frameTicks;

	public boolean flipX;

	private boolean flipY;

	private byte variant;

	public int screenX;

	public int screenY;

	public boolean visible;

	public static int cameraX;

	public static int cameraY;

	public int posX;

	public int posY;

	public int altitude;

	public int prevPosX;

	public int prevPosY;

	private int prevAltitude;

	private static int airTicks;

	public int velX;

	public int velY;

	public int velAltitude;

	public int dragX;

	public int dragY;

	public int targetX;

	public int targetY;

	private int deceleration;

	private static int idleTicks = 0;

	public static boolean hidden = false;

	public static boolean suspended = false;

	public static int state = 6;

	private static boolean targetDirty = false;

	private static int dirX = 0;

	private static int dirY = 0;

	private static int steerFactor = 0;

	private static int speedFactor = 0;

	public static boolean launched = true;

	public static int predictedX[] = new int[5];

	public static int predictedY[] = new int[5];

	public static int predictedAltitude[] = new int[5];

	private static long deadline;

	public PhysicsBody() {

		category = 64;
		looping = true;
	}

	public static void loadObjects(DataInputStream is) throws IOException {

		Battlefield.boards = new Battlefield[2];
		Battlefield.playerBoard = new Battlefield();
		Battlefield.enemyBoard = new Battlefield();
		Battlefield.boards[0] = Battlefield.playerBoard;
		Battlefield.boards[1] = Battlefield.enemyBoard;
		int objectIndex = 0;
		int ourGoalIndex = 0;
		int theirGoalIndex = 0;
		int markerIndex = 0;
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

				// Only the first 20 type-0 objects are put on boards, 10 per side; slot 0 of each
				// board is kept for a type-1 object. A third type-1 object would overflow boards.
				case 0:
					if (objectIndex < 10) {
						physicsbody.category = 12;
						Battlefield.playerBoard.units[objectIndex + 1] = (Unit) physicsbody;
					} else if (objectIndex < 20) {
						physicsbody.category = 12;
						Battlefield.enemyBoard.units[(objectIndex - 10) + 1] = (Unit) physicsbody;
					}
					objectIndex++;
					break;

				case 1:
					physicsbody.category = 12;
					Battlefield.boards[ourGoalIndex].units[0] = (Unit) physicsbody;
					ourGoalIndex++;
					break;

				case 2:
					physicsbody.category = 12;
					player = physicsbody;
					break;

				case 3:
					physicsbody.category = 5;
					break;

				case 4:
					if (theirGoalIndex == 0) {
						gridFirst = physicsbody;
					} else if (theirGoalIndex != 1) {
						if (theirGoalIndex == 2) {
							gridSecond = physicsbody;
						} else if (theirGoalIndex == 3) {
							gridThird = physicsbody;
							physicsbody.category = 5;
						}
					}
					physicsbody.looping = true;
					theirGoalIndex++;
					break;

				case 5:
					if (markerIndex == 0) {
						finishMarker = physicsbody;
					}
					markerIndex++;
					break;
			}
			physicsbody.index = i;
			physicsbody.objectType = type;
			physicsbody.sequence = is.readUnsignedByte();
			int k = is.readUnsignedByte();
			physicsbody.flipX = (k & 1) != 0;
			physicsbody.flipY = (k & 2) != 0;
			is.skipBytes(1);
			physicsbody.posX = is.readShort();
			physicsbody.posY = is.readShort();
			// The bounds are stored relative to the starting position read from the stream, so
			// they move with the body.
			physicsbody.boundLeft = is.readShort() - physicsbody.posX;
			physicsbody.boundTop = is.readShort() - physicsbody.posY;
			physicsbody.boundRight = is.readShort() - physicsbody.posX;
			physicsbody.boundBottom = is.readShort() - physicsbody.posY;
			physicsbody.variant = 0;
			// Variant depends on the position of the object in the file, not on its type.
			if (i == 3) {
				physicsbody.variant = 1;
			} else if (i == 4) {
				physicsbody.variant = 2;
			}
			if (physicsbody.category != 12) {
				physicsbody.screenX = physicsbody.posX;
				physicsbody.screenY = physicsbody.posY;
			}
		}

		for (int j = 0; j < Battlefield.boards.length; j++) {
			Battlefield.boards[j].setSide(j);
		}

	}

	public final void setAnimation(int flags, boolean force) {

		if (force || sequence != flags) {
			sequence = flags;
			segmentIndex = 0;
			// The low 10 bits of a sequence entry are the frame and the bits above them are its
			// duration in ticks.
			frame = model.sequences[sequence][0] & 0x3ff;
			frameTicks = 0;
			animationEnded = false;
		}
	}

	public final void advanceFrame() {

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
					// A sequence that does not loop stays on its last segment.
					segmentIndex--;
				}
			}
			frame = model.sequences[sequence][segmentIndex] & 0x3ff;
			frameTicks = 0;
		}
	}

	public final void updateScreenPosition(int cameraX, int cameraY) {

		if (category == 12) {
			GameUtil.projectTile(posX, posY, altitude);
			screenX = GameUtil.tileX;
			screenY = GameUtil.tileY;
			if (objectType == 2) {
				GameUtil.projectTile(posX, posY, 0);
				PhysicsBody.cameraX = GameUtil.tileX;
				PhysicsBody.cameraY = GameUtil.tileY;
			}
		}
		// The view is 240 by 400; the bounds are relative to the position, so an object partly on
		// screen still counts as visible.
		visible = screenX + boundRight >= cameraX && screenX + boundLeft <= cameraX + 240 && screenY + boundBottom >= cameraY && screenY + boundTop <= cameraY + 400;
	}

	public final void render(Graphics g, int cameraX, int cameraY) {

		if (objectType == 2) {
			if (hidden || suspended || Unit.isKeeperKicking()) {
				return;
			}
			// Animation 2 is used below altitude 3840 and 3 above it; it is drawn at the
			// ground-projected point that updateScreenPosition stores for the player.
			PhysicsBody.gridSecond.setAnimation(player.altitude < 3840 ? 2 : 3, false);
			PhysicsBody.gridSecond.screenX = PhysicsBody.cameraX;
			PhysicsBody.gridSecond.screenY = PhysicsBody.cameraY;
			if (player.altitude > 0) {
				PhysicsBody.gridSecond.render(g, cameraX, cameraY);
			}
		}

		int actualX = screenX - cameraX;
		int actualY = (screenY + 0) - cameraY;
		int flags = 0;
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

	public final void drawEdgeIndicator(Graphics g, int cameraX, int cameraY, Unit unit) {

		if (unit != null && unit.board.controller == 20) {
			if (!unit.visible || unit.screenX < cameraX || unit.screenX > cameraX + 240) {
				int dx = (unit.screenX - cameraX) - 120;
				int dy = (unit.screenY - cameraY) - 200;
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
						setAnimation(1, true);
					} else {
						setAnimation(1, true);
					}
				} else {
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
				if (screenY < cameraY) {
					screenY = unit.screenY + 10;
					flipY = true;
				}
				if (unit.selected) {
					advanceFrame();
					setAnimation(8, false);
				} else {
					setAnimation(1, true);
				}
			}
			visible = true;
			render(g, cameraX, cameraY);
		}
	}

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
			// A selected unit within 30720 of the player body undoes its step and stays where it
			// was.
			if (unit.selected && GameUtil.distanceBetween(PhysicsBody.player.posX - posX, PhysicsBody.player.posY - posY) < 30720) {
				posX = prevPosX;
				posY = prevPosY;
				altitude = prevAltitude;
			}
		}
		if (objectType == 2) {
			// airTicks counts consecutive out-of-bounds frames, upward while on the ramp and
			// downward off it; two in a row either way trigger a goal or a restart.
			if (Battlefield.phase == 0 && (posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016)) {
				Unit pushController = Unit.leader != null ? Unit.leader : Unit.previousLeader;
				if (isOnRamp()) {
					if (airTicks < 0) {
						airTicks = 0;
					} else {
						airTicks++;
					}
				} else if (airTicks > 0) {
					airTicks = 0;
				} else {
					airTicks--;
				}
				// Two ramp frames past the end count as a goal: positive x scores for the active
				// side, negative x for the other side.
				if (airTicks >= 2) {
					if (posX > 0) {
						// When gameTimer is 100 a goal on the positive side ends the match instead
						// of restarting play.
						if (GameUtil.stage == 100) {
							Battlefield.roundWon = true;
						} else {
							Battlefield.enterPhase(1, 1 - Battlefield.currentSide, 0, 0);
							Battlefield.boards[Battlefield.currentSide].goals++;
							GameUtil.resetPositions();
							GameUtil.assignSide(Battlefield.currentSide);
							Battlefield.boards[Battlefield.currentSide].addEnergy(20);
							Battlefield.boards[1 - Battlefield.currentSide].spendEnergy(30);
						}
					} else {
						Battlefield.enterPhase(1, Battlefield.currentSide, 0, 0);
						Battlefield.boards[1 - Battlefield.currentSide].goals++;
						GameUtil.resetPositions();
						GameUtil.assignSide(1 - Battlefield.currentSide);
						Battlefield.boards[1 - Battlefield.currentSide].addEnergy(20);
						Battlefield.boards[Battlefield.currentSide].spendEnergy(30);
					}
				} else if (GameUtil.stage != 100 && airTicks <= -2) {
					// The restart type (5, 4 or 3) depends on which line was crossed compared with
					// the facing of the last side to touch the body.
					if (pushController.board.facingRight ? posX < -135168 : posX > 135168) {
						Battlefield.enterPhase(5, 1 - pushController.board.side, pushController.board.facingRight ? -133888 : 133888, posY <= 0 ? -84736 : 84736);
					} else if (pushController.board.facingRight ? posX > 135168 : posX < -135168) {
						Battlefield.enterPhase(4, 1 - pushController.board.side, pushController.board.facingRight ? 117504 : -117504, player.posY > 0 ? 10240 : -10240);
					} else if (posY > 86016 || posY < -86016) {
						Battlefield.enterPhase(3, 1 - pushController.board.side, posX, posY <= 0 ? -87040 : 87552);
					}
				}
			} else {
				airTicks = 0;
			}
			// Undoes the step when the body moves between the ramp region and the area beside it
			// at the end line, except when it passes straight into or out of the ramp along the
			// allowed way.
			if (((Math.abs(PhysicsBody.player.prevPosX) <= 135168 || Math.abs(PhysicsBody.player.prevPosX) >= 143104 || PhysicsBody.player.prevPosY <= -11520 || PhysicsBody.player.prevPosY >= 11520 || PhysicsBody.player.prevAltitude >= 11776) ? isOnRamp() : !isOnRamp()) && Math.abs(PhysicsBody.player.posX) > 135168
					&& Math.abs(PhysicsBody.player.prevPosX) > 135168) {
				PhysicsBody.player.posX = PhysicsBody.player.prevPosX;
				PhysicsBody.player.posY = PhysicsBody.player.prevPosY;
				PhysicsBody.player.altitude = PhysicsBody.player.prevAltitude;
				PhysicsBody.player.velX = 0;
				PhysicsBody.player.velY = 0;
			}
			// Flags the body as launched once the step from the previous to the new position
			// crosses the target point.
			if (state == 0 && !launched && GameUtil.isBetween(targetX, targetY, posX, posY, prevPosX, prevPosY)) {
				launched = true;
				targetDirty = true;
			}
			// Simulate the next five steps to record the predicted path, then restore the state
			int sx = PhysicsBody.player.posX;
			int sy = PhysicsBody.player.posY;
			int sa = PhysicsBody.player.altitude;
			int svx = PhysicsBody.player.velX;
			int svy = PhysicsBody.player.velY;
			int sva = PhysicsBody.player.velAltitude;
			int sdx = PhysicsBody.player.dragX;
			int sdy = PhysicsBody.player.dragY;
			int sd = PhysicsBody.player.deceleration;
			boolean sdirty = targetDirty;
			boolean slaunched = launched;
			for (int i = 0; i < 5; i++) {
				PhysicsBody.player.updateGravity();
				PhysicsBody.player.posX += PhysicsBody.player.velX;
				PhysicsBody.player.posY += PhysicsBody.player.velY;
				PhysicsBody.player.altitude += PhysicsBody.player.velAltitude;
				if (PhysicsBody.player.altitude < 0) {
					PhysicsBody.player.altitude = 0;
				}
				predictedX[i] = PhysicsBody.player.posX;
				predictedY[i] = PhysicsBody.player.posY;
				predictedAltitude[i] = PhysicsBody.player.altitude;
			}

			PhysicsBody.player.posX = sx;
			PhysicsBody.player.posY = sy;
			PhysicsBody.player.altitude = sa;
			PhysicsBody.player.velX = svx;
			PhysicsBody.player.velY = svy;
			PhysicsBody.player.velAltitude = sva;
			PhysicsBody.player.dragX = sdx;
			PhysicsBody.player.dragY = sdy;
			PhysicsBody.player.deceleration = sd;
			targetDirty = sdirty;
			launched = slaunched;
			return;
		}
		Unit unit2 = (Unit) this;
		// Only a unit not under control, stepping from inside the field to outside it, is clamped
		// to the edge and halted.
		if ((Battlefield.phase == 0 || Battlefield.phase == 2) && !unit2.hasBall && (posX > 135168 || posX < -135168 || posY > 86016 || posY < -86016) && prevPosX <= 135168 && prevPosX >= -135168 && prevPosY <= 86016 && prevPosY >= -86016) {
			posX = GameUtil.clampValue(posX, -135168, 135168);
			posY = GameUtil.clampValue(posY, -86016, 86016);
			unit2.stand();
		}
	}

	public static boolean crossesPredicted(int cx, int cy, int index) {

		if (state == 7 || state == 6) {
			return false;
		} else {
			return GameUtil.hitsSegment(cx, cy, PhysicsBody.player.posX, PhysicsBody.player.posY, predictedX[index], predictedY[index], 1792);
		}
	}

	public static boolean crossesPredictedSegment(int cx, int cy, int index) {

		if (state == 7 || state == 6) {
			return false;
		}
		if (index == 0) {
			return GameUtil.hitsSegment(cx, cy, PhysicsBody.player.posX, PhysicsBody.player.posY, predictedX[0], predictedY[0], 1792);
		} else {
			return GameUtil.hitsSegment(cx, cy, predictedX[index - 1], predictedY[index - 1], predictedX[index], predictedY[index], 1792);
		}
	}

	private static boolean isOnRamp() {

		if (Math.abs(PhysicsBody.player.posX) > 135168 && Math.abs(PhysicsBody.player.posX) < 143104 && PhysicsBody.player.posY > -11520 && PhysicsBody.player.posY < 11520 && PhysicsBody.player.altitude < 11776) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isOffTrack() {

		if (PhysicsBody.player.posX > 0) {
			if (PhysicsBody.player.posX <= 135168 || PhysicsBody.player.altitude > 11776) {
				return true;
			}
			if (isOnRamp()) {
				GameUtil.projectTile(PhysicsBody.player.posX, PhysicsBody.player.posY, PhysicsBody.player.altitude);
				int tileX = GameUtil.tileX;
				int tileY = GameUtil.tileY;
				// Outside the box 1645..1690 x 433..479 the line is not crossed.
				boolean crossedLine = (tileX < 1645 || tileX > 1690 || tileY < 433 || tileY > 479) ? false : (tileY > 433) ? 0 >= (tileY - 433) * 45 : (tileY < 479) ? 0 <= (tileY - 479) * 45 : true;
				if (crossedLine) {
					return true;
				}
			} else if (PhysicsBody.player.posY >= 11520) {
				return true;
			}
			return false;
		}
		if (PhysicsBody.player.posX >= -143104 && PhysicsBody.player.posY <= 11520 && PhysicsBody.player.altitude <= 11776) {
			return false;
		} else {
			return true;
		}
	}

	public static void resetPosition(int posX, int posY) {

		PhysicsBody.player.posX = posX;
		PhysicsBody.player.posY = posY;
		PhysicsBody.player.altitude = 0;
		PhysicsBody.player.velX = 0;
		PhysicsBody.player.velY = 0;
		PhysicsBody.player.velAltitude = 0;
		state = 6;
	}

	public static void respawn(Unit unit) {

		if (GameUtil.tickCounter < deadline) {
			int ticks = (int) (deadline - GameUtil.tickCounter);
			Unit.stepInDirection(1792, unit.facing);
			moveTowards(unit.posX + Unit.deltaX + unit.velX, unit.posY + Unit.deltaY + unit.velY, ticks);
		} else {
			PhysicsBody.player.velX = unit.velX;
			PhysicsBody.player.velY = unit.velY;
			PhysicsBody.player.dragX = 0;
			PhysicsBody.player.dragY = 0;
			Unit.stepInDirection(1792, unit.facing);
			if (Battlefield.phase == 0) {
				PhysicsBody.player.posX = unit.posX + Unit.deltaX;
				PhysicsBody.player.posY = unit.posY + Unit.deltaY;
			}
			state = 7;
		}
	}

	public static void applyBoost(Unit unit) {

		// The shift count depends on bits of the run speed above bit 8.
		int buttons = unit.runSpeed << (unit.runSpeed >> 9);
		Unit.scaledStepTowards(buttons, unit.velX, unit.velY, 0);
		setTargetPoint(0, unit.posX + Unit.deltaX, unit.posY + Unit.deltaY, 0);
	}

	public static void moveTowards(int targetX, int targetY, int duration) {

		deadline = GameUtil.tickCounter + duration;
		int dx = targetX - PhysicsBody.player.posX;
		int dy = targetY - PhysicsBody.player.posY;
		// Integer division slows the body over duration ticks, and remainders are dropped; a
		// duration of zero throws.
		PhysicsBody.player.velX = dx / duration;
		PhysicsBody.player.velY = dy / duration;
		PhysicsBody.player.deceleration = 512;
		PhysicsBody.player.dragX = 0;
		PhysicsBody.player.dragY = 0;
		state = 7;
	}

	public static void setTargetPoint(int mode, int targetX, int targetY, int targetAltitude) {

		if (targetX == PhysicsBody.player.posX && targetY == PhysicsBody.player.posY) {
			return;
		}
		if (mode == 1 && PhysicsBody.player.posY > -26880 && PhysicsBody.player.posY < 23296 && targetY > -26880 && targetY < 23296 && PhysicsBody.player.posX > -92416 && PhysicsBody.player.posX < 92416) {
			if (targetX > 117504 && targetX < 140288) {
				targetX = 140288;
			}
			if (targetX < -117504 && targetX > -140288) {
				targetX = -140288;
			}
		}
		PhysicsBody.player.targetX = targetX;
		PhysicsBody.player.targetY = targetY;
		int dx = targetX - PhysicsBody.player.posX;
		int dy = targetY - PhysicsBody.player.posY;
		int distance;
		if (mode != 0 && mode != 1) {
			distance = GameUtil.distanceBetween(dx, dy);
		} else {
			distance = GameUtil.distanceBetween(dx, dy);
		}
		// dirX and dirY are unit vectors scaled by 256; for dx = 3000 and dy = 4000 at distance
		// 5000 they come out as 153 and 204. The early return when the target equals the position
		// keeps distance from being zero here.
		dirX = (dx << 8) / distance;
		dirY = (dy << 8) / distance;
		targetDirty = false;
		launched = false;
		state = mode;
		switch (mode) {

			case 1:
				// The arc grows with distance: 256 at 30720 falls to 128 at 122880 and keeps
				// falling beyond that.
				PhysicsBody.player.deceleration = 256 - (128 * (distance - 30720)) / 92160;
				steerFactor = 64;
				speedFactor = 64;
				distance = ((distance * 8 * speedFactor) / 3) >> 8;
				distance = GameUtil.scaleDistance(distance);
				PhysicsBody.player.velX = (dirX * distance) >> 8;
				PhysicsBody.player.velY = (dirY * distance) >> 8;
				// The vertical launch speed is chosen so the arc reaches targetAltitude at the
				// target under this deceleration; the >> 8 terms keep the products inside int
				// range.
				PhysicsBody.player.velAltitude = ((8 * speedFactor * speedFactor * ((targetAltitude - PhysicsBody.player.altitude) >> 8)) + (PhysicsBody.player.deceleration * ((distance * distance) >> 8))) / (4 * ((speedFactor * distance) >> 8));
				if (PhysicsBody.player.altitude == 0) {
					PhysicsBody.player.altitude = 1;
				} else {
					PhysicsBody.player.velAltitude -= PhysicsBody.player.velAltitude >> 3;
				}
				return;

			case 2:
				if (targetY >= -11520 && targetY <= 11520 && targetAltitude <= 11776) {
					Unit.previousLeader.board.addEnergy(20);
				}
				PhysicsBody.player.deceleration = 128;
				steerFactor = 128;
				speedFactor = 192;
				// Beyond 40960 a quarter of the distance is removed, e.g. 60000 becomes 45000.
				if (distance > 40960) {
					distance -= distance >> 2;
				}
				distance = ((distance * 32 * speedFactor) / 7) >> 8;
				distance = GameUtil.scaleDistance(distance);
				PhysicsBody.player.velX = (dirX * distance) >> 8;
				PhysicsBody.player.velY = (dirY * distance) >> 8;
				if (PhysicsBody.player.altitude == targetAltitude) {
					PhysicsBody.player.velAltitude = (PhysicsBody.player.deceleration * distance) / speedFactor >> 3;
				} else {
					PhysicsBody.player.velAltitude = (8 * speedFactor * speedFactor * ((PhysicsBody.player.altitude - targetAltitude) >> 8) - PhysicsBody.player.deceleration * ((distance * distance) >> 8)) / (4 * ((speedFactor * distance) >> 8));
					if (PhysicsBody.player.altitude < targetAltitude) {
						PhysicsBody.player.velAltitude = -PhysicsBody.player.velAltitude;
					}
				}
				if (PhysicsBody.player.altitude == 0) {
					PhysicsBody.player.altitude = 1;
				}
				break;

			case 4:
				PhysicsBody.player.deceleration = 256;
				steerFactor = 64;
				speedFactor = 80;
				// b = 2048 / 256 = 8; the starting speed is set so the drag brings the body to
				// rest close to the target.
				int b = 2048 / PhysicsBody.player.deceleration;
				distance = ((speedFactor * b * b) + 2 * distance) / (2 * b);
				PhysicsBody.player.velX = (dirX * distance) >> 8;
				PhysicsBody.player.velY = (dirY * distance) >> 8;
				PhysicsBody.player.velAltitude = 1024;
				break;

			case 0:
			case 5:
				PhysicsBody.player.deceleration = 208;
				steerFactor = 128;
				speedFactor = 144;
				if (mode == 0) {
					// Mode 0 aims 8192 beyond the target, so the body still has speed when it
					// reaches the target.
					distance += 8192;
				}
				distance = GameUtil.scaleDistance((distance * speedFactor) >> 7);
				PhysicsBody.player.velX = (dirX * distance) >> 8;
				PhysicsBody.player.velY = (dirY * distance) >> 8;
				PhysicsBody.player.velAltitude = distance >> 2;
				if (PhysicsBody.player.altitude == 0) {
					PhysicsBody.player.altitude = 1;
				}
				// Only mode 5 starts as already launched; mode 0 waits for the step that crosses
				// the target (line 456).
				launched = mode == 5;
				return;

			default:
				return;
		}

		// Modes 2 and 4 fall through to here and are marked as launched at once.
		launched = true;
	}

	public static void followPath(Unit unit) {

		int magnitude;
		if (unit.targetFacing == 0) {
			magnitude = 112;
		} else {
			magnitude = 96;
		}
		if (unit.facing == 0 || unit.facing == 4) {
			configureMode(2, magnitude);
		} else {
			configureMode(3, magnitude);
			// This is true for every posY other than 15.
			if (PhysicsBody.player.posY < 15 || PhysicsBody.player.posY > 15) {
				if (PhysicsBody.player.posX > 131328) {
					PhysicsBody.player.posX = 131328;
				}
				if (PhysicsBody.player.posX < -131328) {
					PhysicsBody.player.posX = -131328;
				}
				// When the body is moving mostly along x, the axes are swapped and the signs are
				// set away from the centre of the field, so the negation below points the rebound
				// back toward it.
				if (Math.abs(PhysicsBody.player.velX) > Math.abs(PhysicsBody.player.velY)) {
					int move = PhysicsBody.player.velY;
					PhysicsBody.player.velY = PhysicsBody.player.velX;
					PhysicsBody.player.velX = move;
					if (PhysicsBody.player.posX < 0) {
						PhysicsBody.player.velX = PhysicsBody.player.velX > 0 ? -PhysicsBody.player.velX : PhysicsBody.player.velX;
					} else {
						PhysicsBody.player.velX = PhysicsBody.player.velX > 0 ? PhysicsBody.player.velX : -PhysicsBody.player.velX;
					}
					if (PhysicsBody.player.posY < 0) {
						PhysicsBody.player.velY = PhysicsBody.player.velY > 0 ? -PhysicsBody.player.velY : PhysicsBody.player.velY;
					} else {
						PhysicsBody.player.velY = PhysicsBody.player.velY > 0 ? PhysicsBody.player.velY : -PhysicsBody.player.velY;
					}
					PhysicsBody.player.velX = -PhysicsBody.player.velX;
					PhysicsBody.player.velY = -PhysicsBody.player.velY;
				} else {
					PhysicsBody.player.velX = -PhysicsBody.player.velX;
					PhysicsBody.player.velY = -PhysicsBody.player.velY;
				}
			}
		}
		int distance = GameUtil.distanceBetween(PhysicsBody.player.velX, PhysicsBody.player.velY);
		dirX = 0;
		dirY = 0;
		if (distance != 0) {
			dirX = (PhysicsBody.player.velX << 8) / distance;
			dirY = (PhysicsBody.player.velY << 8) / distance;
		}
		PhysicsBody.player.velAltitude = GameUtil.randomBetween(distance >> 1, distance) >> 1;
	}

	private static void configureMode(int mode, int scale) {

		PhysicsBody.player.deceleration = 192;
		steerFactor = 64;
		speedFactor = 80;
		if (mode == 1) {
			PhysicsBody.player.velAltitude = -PhysicsBody.player.velAltitude;
		} else if (mode == 2) {
			PhysicsBody.player.velY = -PhysicsBody.player.velY;
		} else if (mode == 3) {
			PhysicsBody.player.velX = -PhysicsBody.player.velX;
		}
		PhysicsBody.player.velX = (PhysicsBody.player.velX * scale) >> 8;
		PhysicsBody.player.velY = (PhysicsBody.player.velY * scale) >> 8;
		PhysicsBody.player.velAltitude = (PhysicsBody.player.velAltitude * scale) >> 8;
		int distance;
		// With zero speed the direction defaults to (16, 16) so that drag still has a non-zero
		// sign to work with.
		if ((distance = GameUtil.distanceBetween(PhysicsBody.player.velX, PhysicsBody.player.velY)) != 0) {
			dirX = (PhysicsBody.player.velX << 8) / distance;
			dirY = (PhysicsBody.player.velY << 8) / distance;
		} else {
			dirX = 16;
			dirY = 16;
		}
		state = 3;
		// Every bounce marks the target as stale, so resolveCollisions works out a new landing
		// point later in the same pass.
		targetDirty = true;
		launched = true;
	}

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
		// A crossing needs the coordinate along the axis to start on one side of the boundary and
		// finish on the other side or on it; a step that starts on the boundary is never a
		// crossing.
		if (q1 < boundary && r2 >= boundary || q1 > boundary && r2 <= boundary) {
			// Interpolate where the step crosses the boundary plane
			int x = ((p1 >> 8) * (r2 - boundary) + (q2 >> 8) * (boundary - q1)) / (r2 - q1) << 8;
			int y = ((p2 >> 8) * (r2 - boundary) + (r1 >> 8) * (boundary - q1)) / (r2 - q1) << 8;
			boolean inBounds = x >= min1 && x <= max1 && y <= max2 && y >= min2;
			if (inBounds) {
				if (axis == 1) {
					// The body is placed one unit off the crossing, on the side it started from,
					// so the same face is not hit again straight away.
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
						// The perpendicular coordinate is written to player rather than this; in
						// practice only player reaches this call.
						PhysicsBody.player.posY = boundary - 1;
					} else {
						PhysicsBody.player.posY = boundary + 1;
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
						PhysicsBody.player.posX = boundary - 1;
					} else {
						PhysicsBody.player.posX = boundary + 1;
					}
				}
				return true;
			}
		}
		return false;
	}

	private void updateSpeed() {

		int magnitude;
		int thrust;
		// Fast, unlaunched lob (state 1) and state 5 bodies use the mode's friction, steerFactor
		// on the ground and speedFactor in the air; slow bodies use a fixed 24 or 32.
		if ((magnitude = GameUtil.distanceBetween(velX, velY)) > 1024 || (state == 1 && !launched) || state == 5) {

			thrust = altitude <= 0 ? steerFactor : speedFactor;
			if (state == 2 && Math.abs(posX) > Math.abs(targetX)) {
				thrust = (thrust * 6) / 10;
			}
		} else if (state == 4) {

			thrust = 24;
		} else {

			thrust = 32;
		}

		dragX = clampMinStep((dirX * thrust) >> 8);
		dragY = clampMinStep((dirY * thrust) >> 8);
	}

	private static int clampMinStep(int value) {

		// Before launch in states 0 and 1 the drag is left raw; otherwise any drag smaller than 16
		// (12 in state 4) is raised to it, so the body always comes to rest.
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

	private void applyDrag() {

		// Takes drag away until the velocity would pass it in the direction of travel, then sets
		// that axis to zero rather than reversing it.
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

	private void updateGravity() {

		if (velAltitude < 0 && altitude <= 0) {

			// An impact at -768 or slower ends the bounce and the body rests; a harder impact
			// rebounds at half speed, and outside states 0 and 5 it also gains some forward speed.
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

			velAltitude -= deceleration;
		}
		updateSpeed();
		applyDrag();
	}

	public final void resolveCollisions() {

		switch (state) {
			case 0:
				if (launched) {
					idleTicks++;
					// Once launched, the five-step prediction is checked every fifth tick; if its
					// end lies more than 1792 from the target, the target is recomputed on the
					// next collision pass.
					if (!targetDirty && idleTicks >= 5) {
						int i = GameUtil.distanceBetween(targetX - predictedX[4], targetY - predictedY[4]);
						if (i > 1792) {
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
				targetX = posX;
				targetY = posY;
				return;

			case 7:
				// In state 7, drag is taken away only while it does not flip the sign of the
				// velocity; a step that would cross zero sets the axis to zero instead.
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
					velAltitude -= deceleration;
				} else {
					velAltitude = 0;
				}
				// Once every velocity is zero the body is pinned to the ground and set to state 6,
				// which makes later calls only copy the position into the target.
				if (velX == 0 && velY == 0 && velAltitude == 0) {
					altitude = 0;
					state = 6;
				}
				return;

			default:
				return;
		}
		PhysicsBody body = this;
		PhysicsBody loopBody = this;
		PhysicsBody checkBody = this;
		PhysicsBody moveBody = this;
		boolean mirrored;
		// Mirror onto the positive side so the goal checks below cover both ends
		if (mirrored = posX < 0) {
			moveBody.velX = -moveBody.velX;
			moveBody.posX = -moveBody.posX;
			dirX = -dirX;
			predictedX[0] = -predictedX[0];
		}
		isOnRamp();
		// Runs while the body is near the positive end; each hit changes velocity and position, so
		// the walls are tested again until a pass hits nothing and breaks out.
		while (loopBody.posX > 118784 && (loopBody.posX >= 135168 || loopBody.velX >= 0)) {
			if (checkBody.bounceOffWall(1, 11776, 136192, 143104, 11520, -11520)) {
				if (checkBody.velAltitude > 0) {
					configureMode(1, 64);
				} else {
					configureMode(1, 256);
				}
			} else if (checkBody.bounceOffWall(2, -11520, 136192, 143104, 11776, 0)) {
				configureMode(2, 64);
			} else if (checkBody.bounceOffWall(2, 11520, 136192, 143104, 11776, 0)) {
				configureMode(2, 64);
			} else if (checkBody.bounceOffWall(3, 143104, -11520, 11520, 11776, 0)) {
				configureMode(3, 32);
			} else if (moveBody.velX > 0 && moveBody.bounceOffWall(3, 135168, -11520, 11520, 12800, 10752)) {
				configureMode(3, 128);
				int speed = GameUtil.distanceBetween(moveBody.velX, moveBody.velAltitude);
				if (GameUtil.randomBetween(0, 1) == 0) {
					moveBody.velX = GameUtil.randomBetween(moveBody.velX, moveBody.velX >> 1);
				} else {
					moveBody.velX = GameUtil.randomBetween(-moveBody.velX, moveBody.velX >> 1);
				}
				// The speed lost from velX goes into velAltitude, so the total of their magnitudes
				// stays close to the speed before the bounce.
				moveBody.velAltitude = speed - Math.abs(moveBody.velX);
				if (GameUtil.randomBetween(0, 1) == 0) {
					moveBody.velAltitude = -moveBody.velAltitude;
				}
				Unit.stepTowards(256, PhysicsBody.player.velX, PhysicsBody.player.velY);
				dirX = Unit.deltaX;
				dirY = Unit.deltaY;
				// A step that would leave the body at or below 528 in shifted units (528 << 8 =
				// 135168, the goal line) is pushed just past it to 135424, so the next pass does
				// not bounce off the same face.
				if (moveBody.velX > 0 && ((moveBody.posX + PhysicsBody.player.velX) >> 8) <= 528) {
					moveBody.posX = 135424;
				}
			} else if (moveBody.velX > 0 && (moveBody.bounceOffWall(3, 135168, -12544, -10496, 11776, 0) || moveBody.bounceOffWall(3, 135168, 10496, 12544, 11776, 0))) {
				configureMode(3, 128);
				int speed = GameUtil.distanceBetween(moveBody.velX, moveBody.velY);
				if (GameUtil.randomBetween(0, 1) == 0) {
					moveBody.velX = GameUtil.randomBetween(moveBody.velX, moveBody.velX >> 1);
				} else {
					moveBody.velX = GameUtil.randomBetween(-moveBody.velX, moveBody.velX >> 1);
				}
				moveBody.velY = speed - Math.abs(moveBody.velX);
				if (GameUtil.randomBetween(0, 1) == 0) {
					moveBody.velY = -moveBody.velY;
				}
				Unit.stepTowards(256, PhysicsBody.player.velX, PhysicsBody.player.velY);
				dirX = Unit.deltaX;
				dirY = Unit.deltaY;
				if (moveBody.velX > 0 && ((moveBody.posX + PhysicsBody.player.velX) >> 8) <= 528) {
					moveBody.posX = 135424;
				}
			} else {
				break;
			}
		}
		if (mirrored) {
			moveBody.velX = -moveBody.velX;
			moveBody.posX = -moveBody.posX;
			dirX = -dirX;
			predictedX[0] = -predictedX[0];
		}
		if (body.velY > 0 && body.posY > 86016 && body.bounceOffWall(2, 98816, -159488, 159744, 35840, 0)) {
			configureMode(2, 128);
		} else if (body.velY < 0 && body.posY < -86016 && body.bounceOffWall(2, -97280, -159488, 159744, 35840, 0)) {
			configureMode(2, 128);
		}
		if (body.posY > 86016 && (body.bounceOffWall(2, 90112, -136704, 136960, 3840, 0) || body.bounceOffWall(2, 93952, -136704, 136960, 3840, 0))) {
			configureMode(2, 128);
		} else if (body.posY < -86016 && (body.bounceOffWall(2, -93440, -116736, -14080, 3840, 0) || body.bounceOffWall(2, -89600, -116736, -14080, 3840, 0))) {
			configureMode(2, 128);
		} else if (body.posY < -86016 && (body.bounceOffWall(2, -93440, 14336, 116992, 3840, 0) || body.bounceOffWall(2, -89600, 14336, 116992, 3840, 0))) {
			configureMode(2, 128);
		} else if (body.posX < -135168 && body.bounceOffWall(3, -137728, -79616, -64768, 3840, 0)) {
			configureMode(3, 128);
		} else if (body.posX < -135168 && body.bounceOffWall(3, -137728, -56320, -41728, 3840, 0)) {
			configureMode(3, 128);
		} else if (body.posX < -135168 && body.bounceOffWall(3, -137728, 37632, 52224, 3840, 0)) {
			configureMode(3, 128);
		} else if (body.posX < -135168 && body.bounceOffWall(3, -137728, 60160, 75008, 3840, 0)) {
			configureMode(3, 128);
		} else if (body.posX > 135168 && body.bounceOffWall(3, 137728, -79616, -64768, 3840, 0)) {
			configureMode(3, 128);
		} else if (body.posX > 135168 && body.bounceOffWall(3, 137728, -56320, -41728, 3840, 0)) {
			configureMode(3, 128);
		} else if (body.posX > 135168 && body.bounceOffWall(3, 137728, 37632, 52224, 3840, 0)) {
			configureMode(3, 128);
		} else if (body.posX > 135168 && body.bounceOffWall(3, 137728, 60160, 75008, 3840, 0)) {
			configureMode(3, 128);
		}
		updateGravity();
		if (targetDirty) {
			PhysicsBody probe = this;
			// Only an airborne body in a non-zero state is stepped forward until it lands;
			// otherwise the target falls back to the last of the five predicted points.
			if (state != 0 && (probe.altitude > 0 || probe.velAltitude != 0)) {
				// Run the flight forward until landing to find the landing point
				int orgX = probe.posX;
				int orgY = probe.posY;
				int orgAlt = probe.altitude;
				int orgVelX = probe.velX;
				int orgVelY = probe.velY;
				int orgVelAlt = probe.velAltitude;
				// The first step adds velocity before any drag or gravity, matching the order
				// integrate uses, so the landing point agrees with the real path.
				probe.posX += probe.velX;
				probe.posY += probe.velY;
				probe.altitude += probe.velAltitude;
				probe.dragX = (dirX * speedFactor) >> 8;
				probe.dragY = (dirY * speedFactor) >> 8;
				// Ends only when altitude drops to zero or below; each step subtracts deceleration
				// from velAltitude, so a positive deceleration always makes the loop finish.
				while (probe.altitude > 0) {
					probe.velAltitude -= probe.deceleration;
					probe.updateSpeed();
					probe.applyDrag();
					probe.posX += probe.velX;
					probe.posY += probe.velY;
					probe.altitude += probe.velAltitude;
				}
				probe.targetX = probe.posX;
				probe.targetY = probe.posY;
				// The position and velocities are put back; the drag and the shared launched and
				// targetDirty flags changed by updateSpeed and applyDrag are not restored.
				probe.posX = orgX;
				probe.posY = orgY;
				probe.altitude = orgAlt;
				probe.velX = orgVelX;
				probe.velY = orgVelY;
				probe.velAltitude = orgVelAlt;
			} else {
				probe.targetX = predictedX[4];
				probe.targetY = predictedY[4];
			}
			targetDirty = false;
		}
		if (velX == 0 && velY == 0 && velAltitude == 0) {
			altitude = 0;
			state = 6;
		}
	}
}
