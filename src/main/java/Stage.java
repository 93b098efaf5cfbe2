/*
 * Plays a scripted cutscene in a single blocking call: run loads map 40, two frame sets, a font
 * and twelve wrapped text entries, then steps a phase state machine (phases 0 to 28) once per
 * frame until phase reaches 29, and finally frees everything and clears the GameWorld cutscene
 * flags. Each phase ticks the world, moves the camera and a scripted figure at baseX, and advances
 * when its timer or a Player or GameWorld condition is met; mode chooses what drawScene adds over
 * the world. Six objects in parallel arrays move through states 0 idle, 1 rising, 2 sliding, 3
 * looping, stepped by updateObjects. A falling shot, moved by clampMove in phase 11 and
 * advanceShot, drives the mid-scene phases when it lands.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage {
    public static GameMain canvas;
    public static GameWorld world;
    public static Graphics graphics;
    public static FrameSet sprite;
    public static FrameSet bigSprite;
    public static ImageFont font;
    public static FrameTimer frameTimer;
    public static int[][][] lines;
    public static KeyedArrayTable texts;
    public static int currentLine = -1;
    public static int phase;
    public static int phaseTimer;
    public static int mode;
    public static int startX;
    public static int startY;
    public static int baseX;
    public static int frame;
    public static int[] objX;
    public static int[] objY;
    public static int[] objState;
    public static int[] objFrame;
    public static int[] objSpeed;
    public static int[] objFall;
    public static int slideSpeed;
    public static int curtainWidth;
    public static int textOffset;
    public static int shotX;
    public static int shotY;
    public static int shotSpeed;

    /**
     * Draws one full frame in a fixed order: world, mode extras, foreground sprites, the curtain
     * of mode 7, the black bars with the current subtitle, then the flush; every world position is
     * turned into a screen position by subtracting the camera.
     */
    private static void drawScene() {
        GameWorld.render();
        // Mode 1 draws the running figure, mapping frame 0 to 5 through Config.spriteFrames; mode
        // 4 uses frame directly as a column of row 0.
        if (mode == 1) {
            sprite.drawCell(graphics,1, 1, Config.spriteFrames[frame], baseX - GameWorld.cameraX, startY - GameWorld.cameraY);
        }
        if (mode == 4) {
            sprite.drawCell(graphics,0, 0, frame, baseX - GameWorld.cameraX, startY - GameWorld.cameraY);
        }
        if (mode == 5) {
            int i;
            // Rising objects are drawn before the shot and sliding or looping objects after it, so
            // the latter appear in front.
            for (i = 0; i < 6; i++) {
                if (objState[i] == 1) {
                    sprite.drawCell(graphics,1, 1, Config.spriteFrames[objFrame[i]], objX[i] - GameWorld.cameraX, objY[i] - GameWorld.cameraY);
                }
            }
            bigSprite.drawCell(graphics,5, 0, 0, shotX - GameWorld.cameraX, shotY - GameWorld.cameraY);
            for (i = 0; i < 6; i++) {
                if (objState[i] == 2) {
                    sprite.drawCell(graphics,1, 0, Config.spriteFrames[objFrame[i]], objX[i] - GameWorld.cameraX, objY[i] - GameWorld.cameraY);
                } else if (objState[i] == 3) {
                    sprite.drawCell(graphics,0, 0, objFrame[i], objX[i] - GameWorld.cameraX, objY[i] - GameWorld.cameraY);
                }
            }
        }
        // The clip is reset to the full 176 by 204 screen because world drawing can leave a
        // narrower clip, as Hotspot.renderOverlay does.
        graphics.setClip(0, 0, 176, 204);
        GameWorld.drawSprites(GameWorld.fgCount, GameWorld.fgDims, GameWorld.fgImages);
        if (mode == 7) {
            graphics.setClip(0, 0, 176, 204);
            graphics.setColor(13100007);
            // The panel covers from curtainWidth to the right edge, so at 176 it is empty and at 0
            // it fills the screen; the text rides on the panel's left edge and is centred once
            // curtainWidth reaches 0, because textOffset is the centring margin.
            graphics.fillRect(curtainWidth, 0, 176 - curtainWidth, 204);
            font.drawString(graphics,curtainWidth + textOffset, (204 - font.charHeight) / 2, 0, lines[11][0]);
        }
        graphics.setClip(0, 0, 176, 204);
        graphics.setColor(0);
        // The bars cover rows 0 to 49 and 159 to 203, leaving 109 rows of scene between them.
        graphics.fillRect(0, 0, 176, 50);
        graphics.fillRect(0, 159, 176, 45);
        if (currentLine > -1) {
            int lineCount = lines[currentLine].length;
            // The subtitle block is centred in the 45-row bottom bar: with charHeight 10 and 2
            // lines, y starts at 159 + (45 - 20) / 2 = 171, and each line is centred across the
            // 176-pixel width.
            int y = 159 + (45 - font.charHeight * lineCount) / 2;
            for (int i = 0; i < lineCount; i++) {
                int x = (176 - font.measureWidth(lines[currentLine][i])) / 2;
                font.drawString(graphics,x, y, 0, lines[currentLine][i]);
                y += font.charHeight;
            }
        }
        canvas.flushGraphics();
    }

    /**
     * Returns false once the shot has landed. Speed rises by 2 per call while below 8, so from -11
     * it goes -9, -7, -5, -3, -1 (25 pixels up in total), then 1, 3, 5, 7, 9 and stays at 9; from
     * 0 it tops out at 8.
     */
    private static boolean advanceShot() {
        boolean active = true;
        if (shotSpeed < 8) {
            shotSpeed += 2;
        }
        if (shotSpeed < 1) {
            shotY += shotSpeed;
        } else {
            int moveX = 0;
            // clampMove returns the distance actually applied downward; anything shorter than the
            // requested speed is taken as the shot being stopped.
            int moveY = GameWorld.clampMove(shotX, shotY, bigSprite.getAnchorX(5), bigSprite.getAnchorY(5), 4, shotSpeed, false);
            shotY += moveY;
            if (moveY < shotSpeed) {
                active = false;
            }
        }
        return active;
    }

    /**
     * Steps the six objects by state; drawScene in mode 5 reads the same arrays, so states 1 to 3
     * must keep objFrame within the range each state uses when drawing.
     */
    private static void updateObjects() {
        for (int i = 0; i < 6; i++) {
            // Rising objects cycle frames 0 to 5, move right by objSpeed and up by objFall, since
            // a positive objFall lowers y.
            if (objState[i] == 1) {
                objFrame[i] = (objFrame[i] + 1) % 6;
                objX[i] += objSpeed[i];
                objY[i] -= objFall[i];
                // Once an object's lower edge passes above screen row 50, the top bar, it is moved
                // into a slot beside the figure: indices 0 to 2 take columns 0, 1 and 2 times row
                // 0's anchor X, and 3 to 5 repeat those columns lowered by an eighth of row 1's
                // anchor Y and moved right by a quarter of row 0's anchor Y.
                if (objY[i] + sprite.getAnchorY(0) - GameWorld.cameraY < 50) {
                    int offsetX = 0;
                    if (i == 1 || i == 4) {
                        offsetX = sprite.getAnchorX(0);
                    }
                    if (i == 2 || i == 5) {
                        offsetX = sprite.getAnchorX(0) * 2;
                    }
                    int offsetY = 0;
                    if (i == 3 || i == 4 || i == 5) {
                        offsetY = sprite.getAnchorY(1) / 8;
                        offsetX += sprite.getAnchorY(0) / 4;
                    }
                    // The extra 54 is used up by the slide in state 2, which moves 9 pixels on
                    // each of 6 frames, so the object comes to rest exactly at baseX plus its slot
                    // offset.
                    objX[i] = baseX + offsetX + 54;
                    objY[i] = startY + offsetY;
                    objFrame[i] = 0;
                    objState[i] = 2;
                }
            } else if (objState[i] == 2) {
                objX[i] -= 9;
                ++objFrame[i];
                // objFrame counts 1 to 6 during the slide; at 6 the object switches to state 3.
                if (objFrame[i] > 5) {
                    objState[i] = 3;
                    objFrame[i] = 0;
                }
            } else if (objState[i] == 3 && phaseTimer % 3 == 0) {
                // Looping objects step through every column of row 0 on one frame in three.
                objFrame[i] = (objFrame[i] + 1) % sprite.getColumnCount(0);
            }
        }
    }

    public static final void run() {
        world = GameWorld.instance;
        graphics = GameWorld.graphics;
        frameTimer = GameWorld.frameTimer;
        canvas = NP.main;
        // While cutscene is set Hotspot.renderOverlay draws nothing; both flags are cleared again
        // after the loop.
        GameWorld.cutscene = true;
        GameWorld.drawPaused = true;
        slideSpeed = 22;
        curtainWidth = 176;
        sprite = new FrameSet(GameMain.resources,45, 44);
        bigSprite = new FrameSet(GameMain.resources,55, 54);
        font = new ImageFont(GameMain.resources,8, 7);
        objX = new int[6];
        objY = new int[6];
        objState = new int[6];
        objFrame = new int[6];
        objSpeed = new int[6];
        objFall = new int[6];
        for (int i = 0; i < 6; ++i) {
            objState[i] = 0;
            objFrame[i] = 0;
        }
        GameWorld.mode = 0;
        // Tick once and copy the camera target into the camera so the first drawn frame starts in
        // place instead of panning in.
        GameWorld.loadMap(40);
        GameWorld.cameraMode = 2;
        GameWorld.msgTimer = -1;
        Player.facing = 2;
        GameWorld.tick(1);
        GameWorld.updateCamera();
        GameWorld.cameraX = GameWorld.targetX;
        GameWorld.cameraY = GameWorld.targetY;
        GameWorld.velX = 0;
        GameWorld.velY = 0;
        startX = Player.posX;
        // The figure's y is the player's y moved by the difference between the player sprite's row
        // 0 anchor Y and this frame set's row 1 anchor Y, and it starts one screen width (176) to
        // the right of the player.
        startY = Player.posY + Player.sprites[Player.state].getAnchorY(0) - sprite.getAnchorY(1);
        baseX = startX + 176;
        frame = 0;
        lines = new int[12][][];
        texts = new KeyedArrayTable(GameMain.resources,5, null);
        for (int i = 0; i < 12; ++i) {
            lines[i] = font.wrapLines(texts.get(50 + i), 172);
        }
        texts.clear();
        texts = null;
        textOffset = (176 - font.measureWidth(lines[11][0])) / 2;
        phase = 0;
        phaseTimer = 0;
        mode = 0;
        // cutscene state machine, one step per frame until the last phase
        while (phase < 29) {
            frameTimer.tick();
            ++phaseTimer;
            if (phase == 0) {
                GameWorld.tick(1);
                GameWorld.updateCamera();
                if (phaseTimer == 10) {
                    currentLine = 0;
                }
                // After 31 frames the figure appears in mode 1; the camera expression centres a
                // cell of row 1's anchor-X width, so with 40 the camera sits at baseX - 68 and the
                // figure spans screen x 68 to 108.
                if (phaseTimer > 30) {
                    ++phase;
                    phaseTimer = 0;
                    mode = 1;
                    Player.posX = startX;
                    GameWorld.cameraX = baseX - (176 - sprite.getAnchorX(1)) / 2;
                }
            } else if (phase == 1) {
                ++frame;
                if (frame > 5) {
                    frame = 0;
                }
                // The figure runs 12 pixels a frame for 21 frames, 252 pixels, with the camera
                // locked on it, then restarts 88 pixels plus one cell width right of the player
                // while the camera snaps back to the world's target.
                baseX += 12;
                GameWorld.cameraX = baseX - (176 - sprite.getAnchorX(1)) / 2;
                if (phaseTimer > 20) {
                    ++phase;
                    phaseTimer = 0;
                    baseX = startX + 88 + sprite.getAnchorX(1);
                    mode = 1;
                    GameWorld.updateCamera();
                    GameWorld.cameraX = GameWorld.targetX;
                    currentLine = -1;
                }
            } else if (phase == 2) {
                ++frame;
                if (frame > 5) {
                    frame = 0;
                }
                baseX += 4;
                GameWorld.tick(1);
                GameWorld.updateCamera();
                // After 26 frames the world is ticked once with 8 before subtitle 1 appears.
                if (phaseTimer > 25) {
                    ++phase;
                    phaseTimer = 0;
                    GameWorld.tick(8);
                    currentLine = 1;
                }
            } else if (phase == 3) {
                ++frame;
                if (frame > 5) {
                    frame = 0;
                }
                baseX += 12;
                GameWorld.tick(1);
                GameWorld.updateCamera();
                if (phaseTimer > 30) {
                    ++phase;
                    phaseTimer = 0;
                    Player.posX = startX;
                    baseX = startX + 88 + sprite.getAnchorX(1);
                    GameWorld.updateCamera();
                    GameWorld.cameraX = GameWorld.targetX;
                    currentLine = -1;
                }
            } else if (phase == 4) {
                if (phaseTimer == 10) {
                    currentLine = 2;
                }
                GameWorld.tick(1);
                ++frame;
                if (frame > 5) {
                    frame = 0;
                }
                baseX += 4;
                // Setting targetX as well as cameraX keeps the camera on the figure, since
                // updateCamera is not called in this phase.
                GameWorld.targetX = GameWorld.cameraX = baseX - (176 - sprite.getAnchorX(1)) / 2;
                if (phaseTimer > 20) {
                    ++phase;
                    phaseTimer = 0;
                }
            } else if (phase == 5) {
                GameWorld.tick(1);
                ++frame;
                if (frame > 5) {
                    frame = 0;
                }
                baseX += 12;
                // Subtracting phaseTimer makes the camera fall further behind the running figure
                // each frame, up to 31 pixels.
                GameWorld.cameraX = baseX - (176 - sprite.getAnchorX(1)) / 2 - phaseTimer;
                if (phaseTimer > 30) {
                    ++phase;
                    phaseTimer = 0;
                    Player.posX = startX;
                    baseX = startX + 117 - sprite.getAnchorX(1) * 3 / 4;
                    GameWorld.cameraMode = 2;
                    GameWorld.updateCamera();
                    GameWorld.velX = 0;
                    GameWorld.velY = 0;
                    GameWorld.cameraX = GameWorld.targetX;
                    currentLine = -1;
                }
            } else if (phase == 6) {
                GameWorld.tick(1);
                GameWorld.updateCamera();
                ++frame;
                if (frame > 5) {
                    frame = 0;
                }
                baseX += 12;
                // The figure runs on until it is more than 176 pixels right of the player, then
                // stands in mode 4 and loops row 0.
                if (baseX > Player.posX + 176) {
                    ++phase;
                    phaseTimer = 0;
                    mode = 4;
                    frame = 0;
                }
            } else if (phase == 7) {
                GameWorld.tick(1);
                GameWorld.updateCamera();
                if (phaseTimer % 3 == 0) {
                    ++frame;
                    if (frame > sprite.getColumnCount(0) - 1) {
                        frame = 0;
                    }
                }
                // When the player comes within 88 pixels the camera aims at the middle of the span
                // from the player to the figure's right edge: with posX 100, baseX 200 and anchor
                // 30 the span is 100 to 230, and (330 - 176) / 2 = 77 centres it.
                if (Player.posX > baseX - 88) {
                    ++phase;
                    phaseTimer = 0;
                    mode = 4;
                    GameWorld.cameraMode = 4;
                    GameWorld.targetX = (baseX + Player.posX + sprite.getAnchorX(0) - 176) / 2;
                    currentLine = 3;
                }
            } else if (phase == 8) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                if (phaseTimer % 3 == 0) {
                    ++frame;
                    if (frame > sprite.getColumnCount(0) - 1) {
                        frame = 0;
                    }
                }
                if (phaseTimer > 30) {
                    ++phase;
                    GameWorld.tick(8);
                    currentLine = -1;
                }
            } else if (phase == 9) {
                GameWorld.tick(0);
                if (phaseTimer % 3 == 0) {
                    ++frame;
                    if (frame > sprite.getColumnCount(0) - 1) {
                        frame = 0;
                    }
                }
                // Waits until Player.state returns to 0 before the figure starts moving again.
                if (Player.state == 0) {
                    ++phase;
                    phaseTimer = 0;
                    GameWorld.targetX = (baseX + Player.posX + sprite.getAnchorX(0) - 176) / 2;
                    frame = 0;
                    mode = 1;
                    currentLine = -1;
                }
            } else if (phase == 10) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                baseX += 12;
                ++frame;
                // Stops after 4 frames or once the figure is more than 45 pixels past the player,
                // whichever comes first.
                if (frame > 3 || baseX - Player.posX > 45) {
                    ++phase;
                    phaseTimer = 0;
                    mode = 5;
                    frame = 0;
                    GameWorld.targetX = (baseX + Player.posX + sprite.getAnchorX(0) - 176) / 2;
                    // The shot starts just above world row 0, 14 pixels right of the player, and
                    // object 0 is parked at the figure already looping in state 3.
                    shotX = Player.posX + 14;
                    shotY = -bigSprite.getAnchorY(5);
                    shotSpeed = 0;
                    objState[0] = 3;
                    objFrame[0] = 0;
                    objX[0] = baseX;
                    objY[0] = startY;
                }
            } else if (phase == 11) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                Stage.updateObjects();
                int moveY = 0;
                // Two fall steps per frame; only the second step's distance decides whether the
                // shot has landed.
                for (int sub = 0; sub < 2; ++sub) {
                    if (shotSpeed < 8) {
                        shotSpeed += 2;
                    }
                    moveY = GameWorld.clampMove(shotX, shotY, bigSprite.getAnchorX(5), bigSprite.getAnchorY(5), 4, shotSpeed, false);
                    shotY += moveY;
                }
                // the shot was stopped short by the ground
                if (moveY < shotSpeed) {
                    ++phase;
                    --phaseTimer;
                    GameWorld.shakeTime = 5;
                    Player.state = 3;
                    Player.frameIndex = 0;
                    Player.speed = -8;
                    // The player is knocked into state 3 with speed -8 and jumpVel 4 when facing
                    // 1, -4 otherwise.
                    Player.jumpVel = (Player.facing == 1 ? 8 : -8) / 2;
                    Player.pendingHit = true;
                    GameWorld.cameraMode = 0;
                    currentLine = 4;
                }
            } else if (phase == 12) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                Stage.updateObjects();
                if (Player.state == 0) {
                    ++phase;
                    phaseTimer = 0;
                    currentLine = -1;
                }
            } else if (phase == 13) {
                GameWorld.tick(1);
                GameWorld.updateCamera();
                Stage.updateObjects();
                if (phaseTimer > 5) {
                    ++phase;
                    phaseTimer = 0;
                    GameWorld.tick(16);
                    currentLine = 5;
                }
            } else if (phase == 14 || phase == 17 || phase == 20) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                updateObjects();
                if (phaseTimer > 3) {
                    phaseTimer = 0;
                    shotSpeed = -11;
                    if (phase == 14) {
                        objX[3] = shotX;
                        objY[3] = shotY;
                        objState[3] = 1;
                        objFrame[3] = 0;
                        objSpeed[3] = 2;
                        objFall[3] = 4;
                    }
                    if (phase == 17) {
                        objX[1] = shotX;
                        objY[1] = shotY;
                        objState[1] = 1;
                        objFrame[1] = 0;
                        objSpeed[1] = 2;
                        objFall[1] = 4;
                        objX[4] = shotX;
                        objY[4] = shotY;
                        objState[4] = 1;
                        objFrame[4] = 0;
                        objSpeed[4] = 4;
                        objFall[4] = 4;
                    }
                    if (phase == 20) {
                        objX[2] = shotX;
                        objY[2] = shotY;
                        objState[2] = 1;
                        objFrame[2] = 0;
                        objSpeed[2] = 2;
                        objFall[2] = 4;
                        objX[5] = shotX;
                        objY[5] = shotY;
                        objState[5] = 1;
                        objFrame[5] = 0;
                        objSpeed[5] = 4;
                        objFall[5] = 4;
                    }
                    ++phase;
                }
            } else if (phase == 15 || phase == 18 || phase == 21) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                Stage.updateObjects();
                // When the shot lands the screen shakes for 4 and the scene moves to the matching
                // wait phase; only the first landing brings up subtitle 6.
                if (!Stage.advanceShot()) {
                    ++phase;
                    phaseTimer = 0;
                    GameWorld.shakeTime = 4;
                    currentLine = -1;
                    if (phase == 16) {
                        currentLine = 6;
                    }
                }
            } else if (phase == 16 || phase == 19 || phase == 22) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                Stage.updateObjects();
                // Phase 16 always waits 46 frames; phases 19 and 22 also end early once
                // Player.state is 0. Subtitle 7 is set on the way into phase 20.
                if (phaseTimer > 45 || (phase != 16 && Player.state == 0)) {
                    if (phase != 22) {
                        GameWorld.tick(16);
                    }
                    ++phase;
                    phaseTimer = 0;
                    currentLine = -1;
                    if (phase == 20) {
                        currentLine = 7;
                    }
                }
            } else if (phase == 23) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                Stage.updateObjects();
                boolean active = true;
                // Advances only when all six objects are looping in state 3, which each reaches
                // after rising, sliding into its slot and finishing the slide.
                for (int i = 0; i < 6; ++i) {
                    if (objState[i] != 3) {
                        active = false;
                    }
                }
                if (active) {
                    ++phase;
                    phaseTimer = 0;
                    for (int i = 0; i < 6; ++i) {
                        objFrame[i] = 0;
                        objState[i] = 2;
                    }
                }
            } else if (phase == 24) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                // All six slide 9 pixels per frame together; objFrame[0] reaching 6 ends the slide
                // after 6 frames, and the player is knocked back as in phase 11.
                for (int i = 0; i < 6; ++i) {
                    ++objFrame[i];
                    objX[i] -= 9;
                }
                if (objFrame[0] > 5) {
                    ++phase;
                    for (int i = 0; i < 6; ++i) {
                        objFrame[i] = 0;
                        objState[i] = 3;
                    }
                    Player.state = 3;
                    Player.frameIndex = 0;
                    Player.speed = -8;
                    Player.jumpVel = (Player.facing == 1 ? 8 : -8) / 2;
                    currentLine = 8;
                }
            } else if (phase == 25) {
                GameWorld.tick(0);
                GameWorld.updateCamera();
                Stage.updateObjects();
                // Once the player settles, the objects switch to state 2 and the camera mode to 3.
                if (Player.state == 0) {
                    ++phase;
                    for (int i = 0; i < 6; ++i) {
                        objFrame[i] = 0;
                        objState[i] = 2;
                    }
                    GameWorld.cameraMode = 3;
                    currentLine = 10;
                }
            } else if (phase == 26) {
                GameWorld.tick(2);
                GameWorld.cameraX -= 3;
                boolean active = true;
                for (int i = 0; i < 6; ++i) {
                    // Frames wrap at 6 so Config.spriteFrames stays in range while state 2 is
                    // drawn.
                    objFrame[i] = (objFrame[i] + 1) % 6;
                    objX[i] -= 6;
                    // The phase ends when every object's right edge, x plus row 1's anchor X, is
                    // at or left of the screen's left edge.
                    if (objX[i] + sprite.getAnchorX(1) - GameWorld.cameraX > 0) {
                        active = false;
                    }
                }
                if (active) {
                    ++phase;
                    phaseTimer = 0;
                    mode = 7;
                    currentLine = -1;
                }
            } else if (phase == 27) {
                GameWorld.tick(2);
                GameWorld.updateCamera();
                for (int i = 0; i < 6; ++i) {
                    objFrame[i] = (objFrame[i] + 1) % 6;
                    objX[i] -= 9;
                }
                // The curtain closes by 22 pixels a frame while the camera pans the same amount:
                // 176 reaches 0 after 8 frames, and the ninth goes below 0, is clamped to 0 and
                // moves to phase 28.
                curtainWidth -= Stage.slideSpeed;
                GameWorld.cameraX += Stage.slideSpeed;
                if (curtainWidth < 0) {
                    curtainWidth = 0;
                    ++phase;
                    phaseTimer = 0;
                }
            } else if (phase == 28 && phaseTimer > 45) {
                ++phase;
            }
            if (frameTimer.isLagging()) {
                Stage.drawScene();
            }
            frameTimer.waitForFrame();
        }
        // After the loop every resource loaded for the scene is released and the GameWorld flags
        // and camera mode are put back to gameplay values.
        GameWorld.unloadMap();
        sprite.release();
        sprite = null;
        bigSprite.release();
        bigSprite = null;
        font.clear();
        font = null;
        lines = null;
        objX = null;
        objY = null;
        objState = null;
        objFrame = null;
        objSpeed = null;
        objFall = null;
        GameWorld.drawPaused = false;
        GameWorld.cutscene = false;
        GameWorld.cameraMode = 0;
        System.gc();
        GameMain.hasSave = false;
    }
}
