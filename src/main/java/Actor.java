/*
 * Simulates one racer on a tile map: side 0 is the player, drawn at the fixed origin, while other
 * sides drive themselves and are drawn relative to the camera in level. Each frame, updateAndDraw
 * reads the tile under the actor and runs a state machine on state. It then moves the actor with
 * advance and draws its sprite through DigitRenderer. Hitting a wall tile sends the actor through
 * states 136, 101 and 103 (a knockback flight, then recovery) before it returns to 98, normal
 * driving. resolveCollisions, drawMine and drawProjectile are separate per-frame calls that write
 * other actors' fields and the shared GameScreen state (finish order, armor, hit counts) directly.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

final class Actor {
    /**
     * World position in pixels; advance keeps it inside the level's minX..maxX and minY..maxY.
     */
    public int posX;
    public int posY;
    /**
     * Position relative to level.cameraX/cameraY, used only for non-player sides; it is added to
     * the origin when drawing.
     */
    public int screenX;
    public int screenY;
    /**
     * Tile coordinates carry a +1 offset after dividing by the 20-pixel tile size; tileIndex is
     * row-major using mapWidth.
     */
    private int tileX;
    private int tileY;
    private int tileType;
    /**
     * Heading the track tile asks for: tiles 1..8 give 0..7, tile 34 gives world.lineDir, and any
     * other tile gives -1 (no preference).
     */
    private int targetDir;
    private int mapWidth;
    private int tileIndex;
    /**
     * Heading 0..7 indexes DIRS, going clockwise from negative y (0) through positive x (2),
     * positive y (4) and negative x (6).
     */
    public int dir;
    /**
     * Column 0..6 into GameScreen.SPEED_TABLE; it is capped each frame by targetSpeed and clamped
     * to 0..6 in advance.
     */
    public int speedLevel;
    /**
     * State codes: 96 waits until speedLevel rises above 0, 98 drives, 101 flies after a hit, 103
     * recovers until canStep, 112 has finished, 136 starts a flight for one frame, and 137 clears
     * dirBlocked and returns to 98.
     */
    public int state;
    public int tick;
    public boolean visible;
    public int spriteSet;
    private int side;
    /**
     * 32 selects hopStep (wall bounce); 33 to 35 select leapStep (spinning hit from an item).
     */
    private int moveMode;
    /**
     * Step count within a knockback flight; 136 sets it to -1 so the first step counts as 0.
     */
    private int moveCounter;
    private int speed;
    private int moveDir;
    private int flightDir;
    private int hitDir;
    private int spinOffset;
    public boolean hitFlag;
    /**
     * Set only by item hits in resolveCollisions; it makes startKnockback halt a spinning actor
     * that meets a wall instead of bouncing it.
     */
    private boolean stunned;
    private int subStep;
    private int chosenSlot;
    private int waitTicks;
    /**
     * Filled by setBlockedDirs after a flight; a non-player side in state 103 turns to the first
     * true entry.
     */
    public boolean[] dirBlocked;
    /**
     * After a flight outside race kind 12, it holds targetSpeed at 3 until
     * RECOIL_TICKS[engineLevel] ticks have passed since stampTick.
     */
    private boolean dazed;
    int targetSpeed;
    /**
     * Tick at which the actor was last bumped or dazed; both flags time out against it.
     */
    private int stampTick;
    private boolean eliminated;
    /**
     * Set by a body bump so that race kind 11 skips track steering for about 3 ticks and the turn
     * from the bump is kept.
     */
    private boolean bumped;

    /**
     * Checkpoint tiles passed in order this lap, capped at 5; a lap needs more than 3 of them.
     */
    int checkpoints;
    int laps;
    int lastTick;
    /**
     * Debounce for tile triggers: once set, checkpoint and line tiles are ignored until more than
     * 15 ticks after lastTick.
     */
    boolean cooldown;

    boolean nitroActive;
    boolean projectileActive;
    boolean mineActive;

    /**
     * Whether this side may pick up nitro, drop mines or fire projectiles; decided in reset from
     * raceKind and side.
     */
    private boolean usesItems;
    int nitroTicks;
    int projTicks;
    int mineTicks;
    int projX;
    int projY;
    private int projScreenX;
    private int projScreenY;
    int mineX;
    int mineY;
    private int mineScreenX;
    private int mineScreenY;
    /**
     * 0 while the projectile travels, 1 while its impact frames play, and any other value removes
     * it on the next drawProjectile call.
     */
    byte projStage;
    int projDir;
    int mineDir;
    private boolean projVisible;
    private boolean mineVisible;

    /**
     * Ranking score in race kind 11: checkpoints + laps * 10, compared with world.playerPoints.
     */
    int points;

    private GameScreen world;
    private DialogBox level;
    private Random rng = new Random();
    private static byte[][] DIR_OFFSETS;
    private static byte[][] CARDINAL_OFFSETS;
    static final byte[][] DIRS;
    /**
     * Set when a checkpoint is counted while this non-player side trails the player and the
     * player's place is below 3. Nitro and projectiles need it set; mines need it clear.
     */
    private boolean armed;
    private static byte[] RECOIL_TICKS;
    private static byte[][] DIR_STEP;
    private static byte[] CORNER_X;
    private static byte[] CORNER_Y;
    private static byte[][] FLY_STEP;
    private static byte[][] HIT_RANGE;

    /**
     * Side 0 is the player, and side is also this actor's index in the GameScreen arrays placed,
     * wrecked and finishOrder.
     */
    public Actor(GameScreen game, int s) {
        dirBlocked = new boolean[8];
        world = game;
        level = game.dialog;
        side = s;
    }

    public final void reset() {
        state = 96;
        speedLevel = 0;
        this.visible = true;
        // In race kind 11 the actor starts facing the line direction; otherwise it faces 0.
        dir = world.raceKind == 11 ? world.lineDir : 0;
        moveCounter = 0;
        subStep = 0;
        targetSpeed = 5;
        checkpoints = 0;
        laps = 0;
        points = 0;
        cooldown = false;
        eliminated = false;
        mapWidth = level.width;
        dazed = false;
        stunned = false;
        // All entries start true, so a fresh recovery would pick slot 0.
        for (int i = 0; i < 8; i++) {
            dirBlocked[i] = true;
        }
        mineActive = false;
        projectileActive = false;
        nitroActive = false;
        mineTicks = 0;
        projTicks = 0;
        nitroTicks = 0;
        armed = false;
        // In a duel (kind 12) only side 1 uses items; in other kinds except 10, sides 1 and 2 do.
        if (this.world.raceKind == 12) {
            usesItems = side == 1;
        } else {
            this.usesItems = world.raceKind != 10 && (this.side == 1 || this.side == 2);
        }
    }

    /**
     * Per-frame update. It locates the tile, runs the player or AI state machine, moves and draws
     * the sprite, and adds the extra frame shown at top speed. An eliminated non-player actor is
     * neither updated nor drawn.
     */
    public final void updateAndDraw(Graphics g) {
        tick++;
        // Odd ticks draw the sprite shifted by DIR_OFFSETS[dir], which gives a one-pixel jitter
        // while driving.
        int half = tick & 1;
        tileX = (posX + world.originX) / 20 + 1;
        tileY = (posY + world.originY) / 20 + 1;
        tileIndex = tileX + tileY * mapWidth;
        tileType = level.tiles[tileIndex];
        targetDir = tileType < 9 ? (tileType - 1) : (tileType == 34 ? world.lineDir : -1);
        // Applied before the state machine so that a lowered targetSpeed, for example on nitro
        // expiry or daze, takes effect this frame.
        if (speedLevel > targetSpeed) {
            speedLevel = targetSpeed;
        }
        if (side == 0) {
            if (nitroActive) {
                updateNitro();
            }

            // Tiles 14..17 are pads: padKind becomes 0..3, and the heading and a fresh timer are
            // handed to GameScreen.
            if (tileType > 13 && tileType < 18) {
                world.padKind = tileType - 14;
                world.onPad = true;
                world.padHeading = dir;
                world.padTimer = 0;
            }
            if (tileType <= 8) {
                // The heading is wrong-way only when it is exactly opposite the tile's direction,
                // for example targetDir 2 and dir 6 give (8 - 4) % 8 = 4.
                if ((8 + (targetDir - dir)) % 8 == 4) {
                    world.wrongWay = true;
                } else {
                    world.wrongWay = false;
                }
            }

            // states that leave this block early skip the regular move and draw
            playerUpdate: {
                switch (state) {
                    case 96:
                        if (speedLevel > 0) {
                            state = 98;
                        }
                        dir = (8 + dir) % 8;
                        DigitRenderer.draw(dir + (spriteSet << 3), g, world.originX, world.originY, 3);
                        break playerUpdate;
                    case 98:
                        break;
                    case 100:
                    {
                        checkTileAction();
                        startKnockback();
                        // In state 100 movement is left to world.updatePlayer; startKnockback
                        // reads world.heading instead of dir here.
                        world.updatePlayer(g);
                        break playerUpdate;
                    }
                    case 101:
                        checkTileAction();
                        startKnockback();
                        moveByMode();
                        dir = (8 + dir) % 8;
                        DigitRenderer.draw(dir + spriteSet * 8, g, world.originX, world.originY, 3);
                        break playerUpdate;
                    case 103:
                        checkTileAction();
                        // Recovery: the player keeps advancing (its speed was reset to 0 by the
                        // flight) until canStep finds no wall. It then goes to 137, which clears
                        // dirBlocked on the next frame.
                        waitTicks++;
                        advance();
                        if (canStep()) {
                            hitFlag = false;
                            state = 137;
                        }
                        // Drawn on even ticks only, so the player blinks while recovering.
                        if ((tick & 1) == 0) {
                            DigitRenderer.draw(dir + spriteSet * 8, g, world.originX, world.originY, 3);
                        }
                        break playerUpdate;
                    case 105:
                        world.subState = 999;
                        world.frameCounter = 0;
                        break playerUpdate;
                    case 112: {
                        // At the finish, every side not yet placed is appended to finishOrder in
                        // index order after the sides that have already finished.
                        for (int n = 0; n < 6; n++) {
                            if (!world.placed[n]) {
                                world.finishOrder[world.nextPlace] = n;
                                world.nextPlace++;
                            }
                        }
                        world.subState = 10;
                        world.frameCounter = 1;
                        dir = (8 + dir) % 8;
                        DigitRenderer.draw(dir, g, world.originX, world.originY, 3);
                        break playerUpdate;
                    }
                    case 136:
                        moveCounter = -1;
                        state = 101;
                        dir = (8 + dir) % 8;
                        DigitRenderer.draw(dir + (spriteSet << 3), g, world.originX, world.originY, 3);
                        break playerUpdate;
                    case 137:
                        for (int i = 0; i < 8; i++) {
                            dirBlocked[i] = true;
                        }
                        state = 98;
                        break;
                    default:
                        state = 98;
                        break playerUpdate;
                }
                advance();
                startKnockback();
                checkTileAction();
                DigitRenderer.draw(dir + (spriteSet << 3), g, world.originX + (half == 0 ? 0 : DIR_OFFSETS[dir][0]), world.originY + (half == 0 ? 0 : DIR_OFFSETS[dir][1]), 3);
            }
            // At top speed on a cardinal heading an extra frame 57 + dir/2 is drawn 22 pixels (24
            // for spriteSet 2) ahead along CARDINAL_OFFSETS; adding 4 on odd ticks makes it
            // flicker.
            if (speedLevel == 6 && (dir & 1) == 0) {
                final int quotient = dir / 2;
                final int spacing = spriteSet == 2 ? 24 : 22;
                int x = world.originX + CARDINAL_OFFSETS[quotient][0] * spacing;
                int y = world.originY + CARDINAL_OFFSETS[quotient][1] * spacing;
                final int highlight = tick % 2;
                DigitRenderer.draw(57 + quotient + (highlight != 0 ? 4 : 0), g, x, y, 3);
            }
        } else if (!eliminated) {
            screenX = posX - level.cameraX;
            screenY = posY - level.cameraY;
            // Visible only inside a square of half-size viewHalf around the camera; invisible
            // actors still move but skip drawing and firing.
            if (screenX > -world.viewHalf && screenX < world.viewHalf && screenY > -world.viewHalf && screenY < world.viewHalf) {
                visible = true;
            } else {
                visible = false;
            }
            // states that leave this block early are only drawn in place
            aiUpdate: {
                switch (state) {
                    case 96:
                        if (speedLevel > 0) {
                            state = 98;
                        }
                        advanceAnim();
                        break aiUpdate;
                    case 98:
                        break;
                    case 101:
                        checkTileAction();
                        startKnockback();
                        moveByMode();
                        break aiUpdate;
                    case 103:
                        checkTileAction();
                        if (canStep()) {
                            hitFlag = false;
                            state = 98;
                        }
                        // AI recovery over three frames: pick the first true dirBlocked slot, face
                        // it at speed 2, then keep checking for walls. For example, hitDir 2
                        // leaves only slot (5 + 2) % 8 = 7 set.
                        switch (subStep) {
                            case 0:
                                for (int i = 0; i < 8; i++) {
                                    if (dirBlocked[i]) {
                                        chosenSlot = i;
                                        break;
                                    }
                                }
                                subStep++;
                                break;
                            case 1:
                                dir = chosenSlot;
                                speedLevel = 2;
                                subStep++;
                                break;
                            case 2:
                                startKnockback();
                                break;
                        }
                        advance();
                        // Drawn on odd ticks only, so the actor blinks while recovering.
                        if (!visible || (tick & 1) != 1) {
                            return;
                        }
                        DigitRenderer.draw(dir + spriteSet * 8, g, world.originX + screenX, world.originY + screenY, 3);
                        return;
                    case 105:
                        // A wrecked actor is taken out after tick passes 15 and is placed from the
                        // back of finishOrder, with lastPlace counting down.
                        if (tick > 15) {
                            eliminated = true;
                            world.placed[side] = true;
                            world.wrecked[side] = true;
                            world.finishOrder[world.lastPlace] = side;
                            world.lastPlace--;
                        }
                        return;
                    case 112:
                        // A finished actor that drives onto a wall tile (29..33 or above 45) is
                        // removed and parked at 0,0.
                        if (tileType > 28 && tileType < 34 || tileType > 45) {
                            eliminated = true;
                            posX = 0;
                            posY = 0;
                        }
                        advance();
                        break aiUpdate;
                    case 136:
                        moveCounter = -1;
                        state = 101;
                        break aiUpdate;
                    case 137:
                        for (int i = 0; i < 8; i++) {
                            dirBlocked[i] = true;
                        }
                        state = 98;
                        break;
                    default:
                        state = 98;
                        break aiUpdate;
                }
                checkTileAction();
                if (world.raceKind == 12) {
                    // Duel chaser: it follows track arrows and, in duelMode other than 0, runs at
                    // 5 and steers straight at the rival when near. In duelMode 0 it alternates 5
                    // and 4 every four frames while near and cruises at 3 when far.
                    if (side == 1) {
                        if (targetDir != dir && targetDir != -1) {
                            dir = targetDir;
                        }
                        if (world.duelMode != 0) {
                            targetSpeed = 5;
                            if (world.rivalNear) {
                                dir = world.directionIndex(world.rivalDx, world.rivalDy);
                            }
                        } else if (world.rivalNear) {
                            targetSpeed = 4 + ((world.frameCounter & 7) < 4 ? 1 : 0);
                        } else {
                            targetSpeed = 3;
                        }
                        advance();
                    } else {
                        idleTurn();
                    }
                } else if (world.raceKind == 11) {
                    points = checkpoints + laps * 10;
                    // Sides 1 and 2 are paced against the player. Past the lap count they slow to
                    // 3. On the final lap, diff is their checkpoints minus world.checkpoint: 0
                    // gives 4 (or 5 when behind on points from stage 5), 1 or 2 gives 3, 3 or 4
                    // gives 2, and a negative diff gives 5. For example, an AI at checkpoint 3
                    // with the player at 1 has diff 2, so targetSpeed is 3.
                    if (side < 3) {
                        if (nitroActive) {
                            updateNitro();
                        } else {
                            if (laps > world.lapCount) {
                                targetSpeed = 3;
                            } else if (laps >= world.lapCount) {
                                int diff = checkpoints - world.checkpoint;
                                switch (diff) {
                                    case 0:
                                        if (world.stage < 5) {
                                            targetSpeed = 4;
                                        } else {
                                            targetSpeed = points < world.playerPoints ? 5 : 4;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        targetSpeed = 3;
                                        break;
                                    case 3:
                                    case 4:
                                        targetSpeed = 2;
                                        break;
                                    default:
                                        targetSpeed = 5;
                                        break;
                                }
                            } else {
                                targetSpeed = 5;
                            }
                            if (speedLevel > targetSpeed) {
                                speedLevel = targetSpeed;
                            }
                        }
                        if (bumped) {
                            if (tick - stampTick > 3) {
                                bumped = false;
                            }
                        } else if (targetDir != dir && targetDir != -1) {
                            dir = targetDir;
                        }
                        if (dazed) {
                            targetSpeed = 3;
                            // RECOIL_TICKS gives 10, 8, 4 or 2 ticks for engineLevel 0..3.
                            if (tick - stampTick > RECOIL_TICKS[world.engineLevel]) {
                                dazed = false;
                            }
                        }
                        advance();
                    } else {
                        idleTurn();
                    }
                } else {
                    idleTurn();
                }
                advanceAnim();
                startKnockback();
                dir = (8 + dir) % 8;
                if (visible) {
                    // Firing chance is world.itemRate out of 50 per frame. The shot aims along the
                    // rival delta and is kept only if its heading is within one step of dir: diff
                    // 0, 1 or 7. For example, dir 0 and projDir 7 fire, while dir 2 and projDir 0
                    // give diff 2 and cancel.
                    if (visible && world.randomInt(50) < world.itemRate && usesItems && armed && !projectileActive) {
                        projTicks = 0;
                        projX = posX;
                        projY = posY;
                        projStage = 0;
                        projDir = world.directionIndex(world.rivalDx, world.rivalDy);
                        int diff = Math.abs(dir - projDir);
                        if (diff >= 2 && diff != 7) {
                            projectileActive = false;
                        } else {
                            projectileActive = true;
                        }
                    }
                    DigitRenderer.draw(dir + spriteSet * 8, g, world.originX + (half == 0 ? 0 : DIR_OFFSETS[dir][0]) + screenX, world.originY + (half == 0 ? 0 : DIR_OFFSETS[dir][1]) + screenY, 3);
                    if (speedLevel == 6 && (dir & 1) == 0) {
                        final int quotient = dir / 2;
                        final int spacing = spriteSet == 2 ? 24 : 22;
                        int x = world.originX + screenX + CARDINAL_OFFSETS[quotient][0] * spacing;
                        int y = world.originY + screenY + CARDINAL_OFFSETS[quotient][1] * spacing;
                        final int highlight = tick % 2;
                        DigitRenderer.draw(57 + quotient + (highlight != 0 ? 4 : 0), g, x, y, 3);
                    }
                }
                return;
            }
            if (visible) {
                dir = (8 + dir) % 8;
                DigitRenderer.draw(dir + (spriteSet << 3), g, world.originX + screenX, world.originY + screenY, 3);
            }
        }
    }

    /**
     * Moves SPEED_TABLE[engineLevel][speedLevel] pixels on each axis named by DIRS[dir], so a
     * diagonal covers that distance on both x and y. The position is then clamped to the level
     * bounds.
     */
    private void advance() {
        if (speedLevel < 0) {
            speedLevel = 0;
        }
        if (speedLevel > 6) {
            speedLevel = 6;
        }
        dir = (8 + dir) % 8;
        posX += GameScreen.SPEED_TABLE[world.engineLevel][speedLevel] * DIRS[dir][0];
        posY += GameScreen.SPEED_TABLE[world.engineLevel][speedLevel] * DIRS[dir][1];
        if (posX <= level.minX) {
            posX = level.minX;
        }
        if (posX >= level.maxX) {
            posX = level.maxX;
        }
        if (posY <= level.minY) {
            posY = level.minY;
        }
        if (posY >= level.maxY) {
            posY = level.maxY;
        }
    }

    /**
     * Applies the effect of the current tile: ordered checkpoints, nitro and mine pickups, and the
     * start/finish line, whose meaning depends on raceKind.
     */
    private void checkTileAction() {
        if (tick - lastTick > 15) {
            cooldown = false;
        }
        switch (tileType) {
            // Checkpoints must be taken in order: tile 9 + k counts only when checkpoints equals
            // k, so with checkpoints at 2 only tile 11 registers.
            case 9: case 10: case 11: case 12: case 13:
                int press = tileType - 9;
                if (!cooldown && checkpoints == press) {
                    if (side == 0) {
                        // The player's checkpoint is ignored while wrongWay is set, and the method
                        // returns before the cooldown is stamped.
                        if (world.wrongWay) return;
                        world.paused = false;
                    } else {
                        if (points <= world.playerPoints && world.playerPlace < 3) {
                            armed = true;
                        } else {
                            armed = false;
                        }
                    }
                    checkpoints++;
                    if (checkpoints > 5) {
                        checkpoints = 5;
                    }
                    cooldown = true;
                    lastTick = tick;
                }
                break;
            case 19:
                // Nitro chance is itemRate out of 20 per frame on tile 19, for armed item users; a
                // mine on tile 20 needs armed to be clear.
                if (world.randomInt(20) < world.itemRate && usesItems && !nitroActive && armed) {
                    nitroActive = true;
                    nitroTicks = 0;
                }
                break;
            case 20:
                if (world.randomInt(20) < world.itemRate && usesItems && !mineActive && !armed) {
                    mineActive = true;
                    mineTicks = 0;
                    // The mine keeps a quarter-turn index 0..3 from dir / 2 for its sprite.
                    mineDir = dir / 2;
                    mineX = posX;
                    mineY = posY;
                }
                break;
            case 34:
                if (world.raceKind == 11) {
                    // A lap counts only after more than 3 checkpoints. Reaching lapTarget records
                    // the finish place, sets state 112 at speed 3 facing the line, and clears
                    // cooldown.
                    if (checkpoints > 3 && !cooldown) {
                        laps++;
                        checkpoints = 0;
                        cooldown = true;
                        lastTick = tick;
                        if (side == 0) {
                            world.paused = false;
                            world.lapDone = true;
                        }
                        if (laps >= world.lapTarget) {
                            if (side == 0) {
                                world.frameCounter = 0;
                                world.playerPlace = world.nextPlace;
                                world.lapDone = false;
                            }
                            state = 112;
                            speedLevel = 3;
                            dir = world.lineDir;
                            world.finishOrder[world.nextPlace] = side;
                            world.placed[side] = true;
                            cooldown = false;
                            world.nextPlace++;
                        }
                    }
                } else if (world.raceKind == 10) {
                    if (side == 0) {
                        world.subState = 10;
                    } else {
                        state = 112;
                        eliminated = true;
                    }
                } else if (world.raceKind == 12) {
                    // Duel finish line: side 1 reaching it always loses the duel for the player.
                    // The player reaching it wins only when duelMode is not 0, and loses in
                    // duelMode 0.
                    if (world.duelMode == 0 && side == 1 || world.duelMode != 0 && side == 1) {
                        world.duelWon = false;
                        world.subState = 1000;
                        world.frameCounter = 0;
                    } else if (world.duelMode != 0 && side == 0) {
                        world.duelWon = true;
                        world.subState = 1000;
                        world.frameCounter = 0;
                    } else if (world.duelMode == 0 && side == 0) {
                        world.duelWon = false;
                        world.subState = 1000;
                        world.frameCounter = 0;
                    }
                }
                break;
        }
    }

    /**
     * Holds targetSpeed at 6 for 50 ticks; on the 51st call nitro ends and targetSpeed drops to 5.
     */
    private void updateNitro() {
        targetSpeed = 6;
        nitroTicks++;
        if (nitroTicks > 50) {
            nitroActive = false;
            targetSpeed--;
        }
    }

    /**
     * Plain driving: follow the track arrows at a fixed target. In race kind 11 the target is 6 -
     * side, so side 3 runs at 3 and side 5 at 1; otherwise it is 2.
     */
    private void idleTurn() {
        if (world.raceKind == 11) {
            targetSpeed = 6 - side;
        } else {
            targetSpeed = 2;
        }
        if (targetDir != dir && targetDir != -1) {
            dir = targetDir;
        }
        advance();
    }

    /**
     * Detects a wall tile (21..33 or above 45) under the actor and starts a bounce: it backs off,
     * chooses a reflected flight heading and sets state 136. hitFlag blocks re-triggering until
     * recovery or a collision clears it.
     */
    private void startKnockback() {
        dir = (8 + dir) % 8;
        if (hitFlag) return;
        int tx = (posX + world.originX) / 20 + 1;
        int ty = (posY + world.originY) / 20 + 1;
        int lookup = tx + ty * level.width;
        byte hit;
        if ((hit = level.tiles[lookup]) > 20 && hit < 34 || hit > 45) {
            speed = speedLevel;
            moveDir = dir;
            moveDir = (8 + moveDir) % 8;
            if (state == 100) {
                moveDir = world.heading;
            }
            // Above speed 2 the actor is pushed back 14 pixels along its travel direction; a
            // stopped actor is instead pushed 7 pixels against hitDir.
            if (speed > 2) {
                posX -= DIR_STEP[moveDir][0];
                posY -= DIR_STEP[moveDir][1];
            }
            // Tiles 21..28 encode the wall's facing as 0..7; tiles from 29 up bounce straight back
            // along dir + 4.
            if (hit >= 29) {
                hitDir = (dir + 4) % 8;
            } else {
                hitDir = hit - 21;
            }
            if (speed == 0) {
                posX -= DIR_STEP[hitDir][0] / 2;
                posY -= DIR_STEP[hitDir][1] / 2;
            }
            // A stunned actor meeting a wall stops. moveCounter 1000 makes the next hopStep or
            // leapStep end the flight at once.
            if (stunned) {
                speed = 0;
                moveCounter = 1000;
                return;
            }
            state = 136;
            int reflected;
            // Mirrors moveDir across the wall: hitDir 0 or 4 gives 4 - moveDir, so 1 becomes 3;
            // hitDir 2 or 6 gives 8 - moveDir, so 1 becomes 7. Mapping 7 to -1 or 0 to 8 keeps the
            // result in range before the final modulo.
            switch (hitDir) {
                case 0:
                case 4:
                    if (moveDir == 7) {
                        moveDir = -1;
                    }
                    reflected = moveDir * -1 + 4;
                    break;
                case 1:
                case 5:
                    if (moveDir == 0) {
                        moveDir = 8;
                    }
                    reflected = moveDir * -1 + 6;
                    break;
                case 2:
                case 6:
                    if (moveDir == 7) {
                        moveDir = -1;
                    }
                    reflected = moveDir * -1 + 8;
                    break;
                case 3:
                case 7:
                    if (moveDir == 0) {
                        moveDir = 8;
                    }
                    reflected = moveDir * -1 + 10;
                    break;
                default:
                    reflected = (moveDir + 4) % 8;
                    break;
            }
            int adjusted = (reflected + 8) % 8;
            moveMode = 32;
            flightDir = adjusted;
            hitFlag = true;
        }
    }

    /**
     * Reports whether recovery may end. The player checks only its current tile. Other sides test
     * four corners 14 pixels out, and once clear they turn 90 degrees clockwise if they stand on
     * tiles 9..20.
     */
    private boolean canStep() {
        if (this.side != 0) {
            for (int corner = 0; corner < 4; corner = corner + 1) {
                int cx = (posX + CORNER_X[corner] + world.originX) / 20 + 1;
                int cy = (posY + CORNER_Y[corner] + world.originY) / 20 + 1;
                int idx = cx + cy * this.level.width;
                byte cell;
                if ((cell = this.level.tiles[idx]) > 20 && cell < 34 || cell > 45) {
                    return false;
                }
            }
            int cx = (posX + world.originX) / 20 + 1;
            int cy = (posY + world.originY) / 20 + 1;
            int idx = cx + cy * this.level.width;
            byte cell;
            if ((cell = this.level.tiles[idx]) > 8 && cell < 21) {
                this.dir = (this.dir + 2) % 8;
            }
            return true;
        } else if (this.tileType > 20 && this.tileType < 34 || this.tileType > 45) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marks the directions a recovering actor may take after a wall hit. The player gets three
     * consecutive slots starting at hitDir + 3, for example hitDir 0 gives 3, 4 and 5. Other sides
     * get only (hitDir + 5) % 8.
     */
    private void setBlockedDirs() {
        for (int i = 0; i < 8; i++) {
            dirBlocked[i] = false;
        }
        if (side != 0) {
            dirBlocked[(5 + hitDir) % 8] = true;
            return;
        }
        switch (hitDir) {
            case 0:
                dirBlocked[3] = dirBlocked[4] = dirBlocked[5] = true;
                break;
            case 1:
                dirBlocked[4] = dirBlocked[5] = dirBlocked[6] = true;
                break;
            case 2:
                dirBlocked[5] = dirBlocked[6] = dirBlocked[7] = true;
                break;
            case 3:
                dirBlocked[6] = dirBlocked[7] = dirBlocked[0] = true;
                break;
            case 4:
                dirBlocked[7] = dirBlocked[0] = dirBlocked[1] = true;
                break;
            case 5:
                dirBlocked[0] = dirBlocked[1] = dirBlocked[2] = true;
                break;
            case 6:
                dirBlocked[1] = dirBlocked[2] = dirBlocked[3] = true;
                break;
            case 7:
                dirBlocked[2] = dirBlocked[3] = dirBlocked[4] = true;
                break;
        }
    }

    private void moveByMode() {
        switch (moveMode) {
            case 32:
            default:
                hopStep();
                break;
            case 33:
                leapStep();
                break;
            case 34:
            case 35:
                leapStep();
                break;
        }
    }

    /**
     * Wall bounce: moves speed pixels per tick along flightDir. Starting from -1, it ends after
     * five steps, charging the player 2 armor and 1 shield and entering recovery.
     */
    private void hopStep() {
        flightDir = (8 + flightDir) % 8;
        moveCounter++;
        posX += speed * FLY_STEP[flightDir][0];
        posY += speed * FLY_STEP[flightDir][1];
        if (moveCounter > 3) {
            if (side == 0) {
                world.hitTimer = 0;
                world.armor -= 2;
                world.shield--;
            }
            state = 103;
            setBlockedDirs();
            speedLevel = 0;
            moveCounter = -1;
            subStep = 0;
            stunned = false;
            if (world.raceKind != 12) {
                dazed = true;
                stampTick = tick;
            }
            waitTicks = 0;
            bumped = false;
        }
    }

    /**
     * Item hit: moves like hopStep but turns dir by spinOffset each tick. It lasts seven steps and
     * costs the player 3 armor and 2 shield.
     */
    private void leapStep() {
        flightDir = (8 + flightDir) % 8;
        moveCounter++;
        posX += speed * FLY_STEP[flightDir][0];
        posY += speed * FLY_STEP[flightDir][1];
        dir += 8;
        dir = (8 + dir + spinOffset) % 8;
        if (moveCounter > 5) {
            if (side == 0) {
                world.hitTimer = 0;
                world.armor -= 3;
                world.shield -= 2;
                waitTicks = 0;
            }
            state = 103;
            setBlockedDirs();
            speedLevel = 0;
            moveCounter = -1;
            subStep = 0;
            stunned = false;
            if (world.raceKind != 12) {
                dazed = true;
                stampTick = tick;
            }
            bumped = false;
        }
    }

    /**
     * Runs collisions for this actor against all six actors, provided neither is in a flight or
     * finished state (state 101 and up). Item hits can involve any other side, while body bumps
     * test only higher indices so each pair is handled once per frame.
     */
    public final void resolveCollisions(Actor[] others) {
        int distX = 0;
        int distY = 0;
        int mag = 0;
        if (state < 101) {
            for (int n = 0; n < 6; n++) {
                if (others[n].state < 101) {
                    // The projectile takes priority over the mine for the hit position. Any other
                    // actor within 25 pixels on both axes is stunned into a spinning leap at speed
                    // 5.
                    if ((projectileActive || mineActive) && n != side) {
                        int px = projectileActive ? projX : mineX;
                        int py = projectileActive ? projY : mineY;
                        distX = px - others[n].posX;
                        distY = py - others[n].posY;
                        if (Math.abs(distX) < 25 && Math.abs(distY) < 25) {
                            others[n].speed = 5;
                            int spin = world.randomInt(10) > 5 ? 1 : -1;
                            others[n].spinOffset = spin;
                            others[n].flightDir = (8 + others[n].dir + spin) % 8;
                            others[n].state = 136;
                            others[n].moveMode = 33;
                            others[n].stunned = true;
                            others[n].hitFlag = false;
                            // A projectile snaps to its target and jumps to the impact stage. A
                            // mine is consumed, and the player loses 3 fuel.
                            if (projectileActive) {
                                projX = others[n].posX;
                                projY = others[n].posY;
                                projStage = 1;
                                projTicks = -1;
                                if (n == 1) {
                                    world.rivalHits++;
                                }
                                if (n == 0) {
                                    world.armor -= 5;
                                    world.shield -= 5;
                                }
                            } else if (mineActive) {
                                if (n == 0) {
                                    world.fuel -= 3;
                                }
                                mineVisible = false;
                                mineActive = false;
                            }
                        }
                    }

                    if (n > side && visible && others[n].visible) {
                        distX = posX - others[n].posX;
                        distY = posY - others[n].posY;

                        // The hit box depends on heading: dir 0 or 4 uses 18 by 25, and dir 2 or 6
                        // uses 25 by 22.
                        if (Math.abs(distX) < HIT_RANGE[dir % 4][0] && Math.abs(distY) < HIT_RANGE[dir % 4][1]) {
                            int diff = others[n].dir - dir;
                            if (diff < 0) {
                                diff += 8;
                            }

                            int myAnim = speedLevel;
                            int theirAnim = others[n].speedLevel;
                            int weight = new int[]{100, 71, 0, -71, -100, -71, 0, 71}[diff];
                            mag = Math.abs(myAnim - theirAnim * weight / 100);

                            others[n].hitFlag = false;
                            hitFlag = false;

                            // In a duel both cars drop to speed 3 and a player hit on side 1 is
                            // counted once enemyCount exceeds 2; elsewhere each loses one speed
                            // level, floored at 0.
                            if (world.raceKind == 12) {
                                if (side == 0 && n == 1 && world.enemyCount > 2) {
                                    world.rivalHits += 1;
                                    targetSpeed = 5;
                                }
                                others[n].speedLevel = 3;
                                speedLevel = 3;
                            } else {
                                others[n].speedLevel -= 1;
                                speedLevel -= 1;
                                if (others[n].speedLevel < 0) {
                                    others[n].speedLevel = 0;
                                }

                                if (speedLevel < 0) {
                                    speedLevel = 0;
                                }
                            }

                            // The two cars turn one step in opposite directions, and each is
                            // pushed 5 pixels apart on both axes. Equal coordinates push this
                            // actor toward negative.
                            int turn = Math.abs(rng.nextInt() % 10) > 4 ? 1 : -1;
                            dir = (8 + dir + turn) % 8;
                            others[n].dir = (8 + others[n].dir - turn) % 8;
                            others[n].stampTick = others[n].tick;
                            stampTick = tick;
                            int sep = 5;
                            others[n].bumped = true;
                            bumped = true;
                            if (posX > others[n].posX) {
                                posX += sep;
                                others[n].posX -= sep;
                            } else {
                                posX -= sep;
                                others[n].posX += sep;
                            }
                            if (posY > others[n].posY) {
                                posY += sep;
                                others[n].posY -= sep;
                            } else {
                                posY -= sep;
                                others[n].posY += sep;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Raises speedLevel by one on even ticks only, so going from 0 to 5 takes about ten frames.
     */
    private void advanceAnim() {
        if (speedLevel < targetSpeed && (tick & 1) == 0) {
            speedLevel++;
        }
    }

    /**
     * A dropped mine lasts 100 ticks and is drawn as frame 69 + mineDir when on screen.
     */
    public final void drawMine(Graphics g) {
        if (mineActive) {
            mineTicks++;
            if (mineTicks > 100) {
                mineActive = false;
            }
            mineScreenX = mineX - level.cameraX;
            mineScreenY = mineY - level.cameraY;
            if (Math.abs(mineScreenX) < world.viewHalf && Math.abs(mineScreenY) < world.viewHalf) {
                mineVisible = true;
            } else {
                mineVisible = false;
            }
            if (mineVisible) {
                DigitRenderer.draw(57 + mineDir + 12, g, world.originX + mineScreenX, world.originY + mineScreenY, 3);
            }
        }
    }

    /**
     * A projectile travels 40 pixels per tick along projDir for 21 ticks, showing frame 65. Then
     * projTicks is reset to -1 and impact frames 66, 67 and 68 play on the next three calls, and
     * the call after that removes it.
     */
    public final void drawProjectile(Graphics g) {
        if (!projectileActive) return;
        projTicks++;
        projScreenX = projX - level.cameraX;
        projScreenY = projY - level.cameraY;
        if (Math.abs(projScreenX) < world.viewHalf && Math.abs(projScreenY) < world.viewHalf) {
            projVisible = true;
        } else {
            projVisible = false;
        }
        if (projStage == 0) {
            projX += 40 * DIRS[projDir][0];
            projY += 40 * DIRS[projDir][1];
            if (projVisible) {
                DigitRenderer.draw(65, g, world.originX + projScreenX, world.originY + projScreenY, 3);
            }
            if (projTicks > 20) {
                projStage = 1;
                projTicks = -1;
            }
        } else if (projStage == 1) {
            if (projVisible) {
                DigitRenderer.draw(57 + projTicks + 9, g, world.originX + projScreenX, world.originY + projScreenY, 3);
            }
            if (projTicks > 1) {
                projStage = 2;
            }
        } else {
            projectileActive = false;
            projVisible = false;
        }
    }

    static {
        DIR_OFFSETS = new byte[][]{{0, 1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        CARDINAL_OFFSETS = new byte[][]{{0, 1}, {-1, 0}, {0, -1}, {1, 0}};
        // Unit steps for the eight headings, clockwise from negative y; FLY_STEP holds the same
        // vectors for flight movement.
        DIRS = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        RECOIL_TICKS = new byte[]{10, 8, 4, 2};
        // The 14-pixel pushback for wall bounces, per heading; CORNER_X and CORNER_Y give the four
        // corners of a 28-pixel box for canStep.
        DIR_STEP = new byte[][]{{0, -14}, {14, -14}, {14, 0}, {14, 14}, {0, 14}, {-14, 14}, {-14, 0}, {-14, -14}};
        CORNER_X = new byte[]{-14, 14, -14, 14};
        CORNER_Y = new byte[]{-14, -14, 14, 14};
        FLY_STEP = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        // Half-sizes of the bump box on x and y, indexed by dir % 4.
        HIT_RANGE = new byte[][]{{18, 25}, {25, 25}, {25, 22}, {25, 25}};
    }
}
