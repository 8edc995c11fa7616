/*
 * Draws one frame of a side-scrolling scene and holds that scene's per-level state: scrolling
 * backdrop strips, orbiting flyers, enemies, the player and scripted transition cutscenes. render
 * paints its layers back to front in a fixed order and always ends with Camera.finishFrame, so
 * each later call covers the ones before it. loadLevel turns a flat int array of five-value
 * records into Creature objects. changeScene repositions the player and rebuilds enemies for
 * whichever MainGame.currentScreen is active. checkCollisions resolves player attacks and contact
 * hits against those same enemy arrays, so all of them share the player, the enemy arrays and the
 * static HudLayer.
 */
package game;

import core.engine.gfx.ImageDrawer;
import core.engine.ui.Display2;
import core.engine.ui.MathUtil;
import javax.microedition.lcdui.Graphics;

/**
 * All mutable scene state lives in instance fields that the methods read and write directly, so
 * the order of calls between render, changeScene and checkCollisions decides what each one sees.
 */
public final class SceneRenderer2 {

    /**
     * Size of the floor tile region that render draws near the bottom of the screen.
     */
    private static final int FLOOR_TILE_W = 24;
    private static final int FLOOR_TILE_H = 24;
    private static final int BLACK_COLOR = 0x000000;
    /**
     * Screen size used by the full-screen black fills in the transition stages: 240 by 320 covers
     * the whole display.
     */
    private static final int SCREEN_W = 240;
    private static final int SCREEN_H_FULL = 320;
    private static final int WHITE_COLOR = 0xFFFFFF;
    /**
     * Index into cutsceneSprites for the current speaker portrait; in transition stages 1 and 3,
     * even values draw on the left and odd values on the right.
     */
    private int cursorY;

    private boolean finished = false;
    private int animTick;

    private boolean failed;

    private boolean menuOpen;

    private Actor player;

    private int groundY = 0;
    private int speed = 4;
    /**
     * Flat level data that loadLevel reads five ints at a time, starting at dataIndex.
     */
    private int[] birdYs;
    private String currentText;
    /**
     * Parallel to enemies; checkCollisions sets an entry true when an attack lands, and loadLevel
     * skips building a Creature for entries already true.
     */
    private boolean[] enemyDead;
    private boolean bossDefeated = false;
    private boolean inTransition;
    /**
     * phase selects the transition script in render; phase2 is the x of the lead sprite in the
     * phase 2, stage 4 parade, and the other four trail behind it.
     */
    private int phase, phase2 = 0;
    /**
     * Slots may be null, and both checkCollisions and the bonus branch of changeScene must
     * tolerate that.
     */
    private Creature[] enemies;

    private int[] cutsceneSprites;
    private int cutsceneStage;
    private boolean hasBoss = false;
    private boolean finished3 = false;
    private boolean finished2 = false;
    private boolean aborted = false;
    private int levelIndex2 = 0;
    private boolean bossFlag = false;
    private boolean showTarget;
    private int targetX, targetY;

    /**
     * Four-slot arrays drawn only while hasBoss is set; render and changeScene index them 0 to 3.
     */
    private int[] enemyX, enemyY, enemyHp, enemyTimer;
    private boolean[] enemyAlive;
    private boolean[] enemyFlip;

    private int stepSize = 4;
    private int elapsed = 0;
    /**
     * Six-slot flyer arrays; render uses birdY as the orbit radius, birdAngle2 as the angle and
     * birdX as the base y coordinate.
     */
    private int[] birdX, birdY, birdAngle2;
    private boolean[] birdActive2, birdVisible2, birdFlip;
    /**
     * When non-null, render draws image 54 at each one's x plus the camera x, and at its y.
     */
    private Camera2 bottomHitbox, focusSprite;

    private int levelIndex;
    /**
     * The four strips start 177 px apart, so together they span 708 px and the wrap in
     * scrollBackground keeps that spacing.
     */
    private int cloudX1 = 0;
    private int cloudX2 = 177;
    private int cloudX3 = 354;
    private int cloudX4 = 531;

    /**
     * Read cursor into birdYs; loadLevel advances it by five per record and does not reset it, so
     * changeScene sets it to 0 before every reload.
     */
    private int dataIndex = 0;

    private int[] enemyX2, enemyY2, enemyType2;

    private int[] enemyW, enemyH;
    private boolean focusOnHero = false;

    /**
     * World x that anchors the central sprite stack and the flyer orbit; render adds
     * Camera.view.x, and changeScene moves it to 280 for screen 0x1C.
     */
    private int focusX = 70;
    private int heroType;
    private boolean levelFinished;
    private boolean bonusReached = false;
    private int elapsed2 = 0;

    private boolean active = true;
    private boolean canLoad;

    private int playTicks = 0;
    private static HudLayer hud;
    /**
     * Static frame counter that drives the bob and frame cycling of the central sprites and is
     * passed to the message and result drawing.
     */
    public static int animTick2 = 0;

    public static boolean debugMode2 = false;

    private int introTimer = 250;
    private int emergencyTimer = 30;

    public static boolean debugMode = false;

    private int[] distances, extraY;

    /**
     * Rectangles drawn only while aborted; render shifts each one 50 px left per frame after
     * drawing it.
     */
    private int[] bgX, bgY, bgW, bgH, bgColor;

    private Creature companion;
    private int levelPart = 1;

    // ---------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------

    public final void render() {
        // Returning here skips every layer, including Camera.finishFrame, so a skipped frame
        // leaves the previous frame's output in place.
        if (Camera.skipFrame) {
            return;
        }

        // While aborted the strips scroll 12 px per frame; a step of 0 still draws them but leaves
        // their positions unchanged.
        if (aborted) {
            scrollBackground(12);
        } else {
            scrollBackground(0);
        }

        if (aborted) {
            drawClouds(3);
        }

        if (hasBoss && showTarget) {
            SpriteBank.sprites[SpriteBank.indexOf(251)]
                    .drawFrame(true, targetX, targetY, -1);
        }

        // Orbit centre for the flyers. Flyers whose birdVisible2 flag is false are drawn here,
        // before the central sprites, so they appear behind them; the loop after the central
        // sprites draws the rest in front. Each flyer sits at x = centre + projectX(angle, birdY)
        // and y = birdX + projectY(angle, 10).
        int draw2 = focusX + Camera.view.x;

        if (hasBoss) {
            for (int i = 0; i < 6; i++) {
                if (birdActive2[i] && !birdVisible2[i]) {
                    SpriteBank.sprites[SpriteBank.indexOf(birdFlip[i] ? 251 : 250)].drawFrame(
                            true,
                            draw2 + MathUtil.projectX(birdAngle2[i], birdY[i]),
                            birdX[i] + MathUtil.projectY(birdAngle2[i], 10),
                            -1);
                }
            }
        }

        // Base image followed by a frame overlay that bobs and cycles every two ticks. Example:
        // animTick2 = 5 gives 5 / 2 = 2, which is even, so y is 33 and the frame is 2 % 4 + 21 =
        // 23; at ticks 6 and 7 the quotient is 3, so y is 35 and the frame is 24.
        SpriteBank.sprites[SpriteBank.indexOf(208)]
                .draw(true, focusX + Camera.view.x, 35);
        SpriteBank.sprites[SpriteBank.indexOf(208)]
                .drawFrame(true, focusX + Camera.view.x, 35 - (animTick2 / 2 % 2 == 0 ? 2 : 0), animTick2 / 2 % 4 + 21);
        // Unlike the layer above, this one advances through frames 21 to 24 on every tick.
        SpriteBank.sprites[SpriteBank.indexOf(211)]
                .drawFrame(true, focusX + Camera.view.x + 5, 203, animTick2 % 4 + 21);
        SpriteBank.sprites[SpriteBank.indexOf(50)]
                .drawFrame(true, focusX + Camera.view.x, 63, animTick2 / 2 % 2 + 21);

        int combinedPos = focusX + Camera.view.x;

        if (hasBoss) {
            for (int i = 0; i < 6; i++) {
                if (birdActive2[i] && birdVisible2[i]) {
                    SpriteBank.sprites[SpriteBank.indexOf(birdFlip[i] ? 251 : 250)].drawFrame(
                            true,
                            combinedPos + MathUtil.projectX(birdAngle2[i], birdY[i]),
                            birdX[i] + MathUtil.projectY(birdAngle2[i], 10),
                            -1);
                }
            }
        }

        // The HUD layer is drawn after the front flyers, so it covers them.
        hud.draw();

        if (focusSprite != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates place the image's
            // top-left corner.
            Display2.graphics.drawImage(Camera.images.getImage(54), focusSprite.x + Camera.view.x,
                    focusSprite.y, 20);
        }

        if (bottomHitbox != null) {
            Display2.graphics.drawImage(Camera.images.getImage(54),
                    bottomHitbox.x + Camera.view.x, bottomHitbox.y, 20);
        }

        // The player is not drawn here during transitions or after the level is finished; the
        // cutscene stages that need the player call player.draw themselves.
        if (!inTransition && !levelFinished) {
            player.draw();

            // For state 26, during the tick window 0 to 2 checked by Camera.between, two white
            // lines are drawn from a point 10 px right of and 42 px above the player: the upper
            // one rises 10 px over 20 px, and the lower one starts 10 px lower and falls 10 px.
            if (player.state == 26 && Camera.between(0, 2, player.tick)) {
                int baseX = player.screenX + 10;
                int baseY = player.screenY - 42;
                int offset = 2;

                int d1 = baseX;
                int d2 = baseY;
                Graphics g = Display2.graphics;

                g.setColor(WHITE_COLOR);

                // Passes i = 0 and 1 move the upper line up and the lower line down by one pixel,
                // giving each a thickness of 2 px that grows away from the gap.
                for (int i = 0; i < 2; i++) {
                    g.drawLine(d1, d2 - i, d1 + 20, d2 - i - 10);
                    g.drawLine(d1, d2 + i + 10, d1 + 20, d2 + i + 10 + 10);
                }
            }
        }

        if (aborted) {
            Graphics g = Display2.graphics;

            // Each rectangle is drawn at its current position and then moved, and it is only
            // re-randomized once its right edge is left of 0. Example: bgX 30 with width 100 is
            // drawn at 30, -20 and -70, then moves to -120, where -120 + 100 < 0 triggers
            // randomizeCloud.
            for (int i = 0; i < bgX.length; i++) {
                g.setColor(bgColor[i]);
                g.fillRect(bgX[i], bgY[i], bgW[i], bgH[i]);

                int idx = bgX[i] - 50;
                int w = i;
                bgX[w] = idx;

                if (bgX[w] + bgW[i] < 0) {
                    randomizeCloud(w);
                }
            }
        }
        // The foreground covers the player, and the boss enemy slots are drawn on top of the
        // foreground.
        Camera.drawForeground();

        if (hasBoss) {
            for (int i = 0; i < 4; i++) {
                // Here enemyY is passed as the angle and enemyHp as the radius, and the sprite
                // choice is the reverse of the flyers': a true flip flag picks 250 here but 251
                // for the flyers.
                if (enemyAlive[i]) {
                    SpriteBank.sprites[SpriteBank.indexOf(enemyFlip[i] ? 250 : 251)]
                            .drawFrame(
                                    true,
                                    enemyX[i] + MathUtil.projectX(enemyY[i], enemyHp[i]),
                                    enemyTimer[i] + MathUtil.projectY(enemyY[i], 10),
                                    -1);
                }
            }
        }

        // phase picks the transition script and cutsceneStage picks the step within it; stages not
        // listed draw nothing extra.
        if (inTransition) {
            Graphics g = Display2.graphics;
            if (inTransition) {
                switch (phase) {
                    case 1:
                        // These positions are fixed world x values plus Camera.view.x, so they
                        // scroll with the camera; failed is passed as the first draw argument of
                        // every sprite in this phase.
                        SpriteBank.sprites[SpriteBank.indexOf(201)]
                                .draw(failed, 310 + Camera.view.x, 233);
                        SpriteBank.sprites[SpriteBank.indexOf(182)]
                                .draw(failed, 360 + Camera.view.x, 233);
                        SpriteBank.sprites[SpriteBank.indexOf(106)]
                                .draw(failed, 330 + Camera.view.x, 233);
                        SpriteBank.sprites[SpriteBank.indexOf(219)]
                                .draw(failed, 340 + Camera.view.x, 233);

                        // The break inside this if leaves the whole phase switch, so while
                        // skipCutscene is set only sprite 77 is added and no stage content is
                        // drawn.
                        if (Camera.skipCutscene) {
                            SpriteBank.sprites[SpriteBank.indexOf(77)]
                                    .draw(failed, 380 + Camera.view.x, 233);
                            break;
                        }

                        switch (cutsceneStage) {
                            default:
                                break;
                            case 2:
                                SpriteBank.sprites[SpriteBank.indexOf(77)]
                                        .draw(failed, 380 + Camera.view.x, 233);
                                break;
                            case 4:
                                player.draw();
                                break;
                            case 6:
                                player.draw();
                                break;
                            case 3:
                            case 1:
                                // Portrait and dialog are hidden while menuOpen is set. An even
                                // cursorY draws at x 40 with false as the first argument and an
                                // odd one draws at x 200 with true; y centres the sprite on 262,
                                // so a 60 px tall sprite is drawn at y 232.
                                if (!menuOpen) {
                                    SpriteBank.sprites[SpriteBank.indexOf(77)]
                                            .draw(failed, 380 + Camera.view.x, 233);

                                    // The length check keeps the portrait index valid; dialog text
                                    // is drawn only for cursorY 0 to 7, even if the array is
                                    // longer.
                                    if (cursorY < cutsceneSprites.length) {
                                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])]
                                                .draw(cursorY % 2 != 0, cursorY % 2 == 0 ? 40 : 200,
                                                        262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])].height / 2);
                                        switch (cursorY) {
                                            case 7:
                                            case 6:
                                            case 5:
                                            case 4:
                                            case 3:
                                            case 2:
                                            case 1:
                                            case 0:
                                                drawDialog(currentText, 1670146);
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                // Stage 5 draws the player first. The portrait goes right only for
                                // odd cursorY up to 4, so 5 and 7 fall back to the left. There is
                                // no length check here, so cursorY must already index
                                // cutsceneSprites.
                                player.draw();

                                if (!menuOpen) {
                                    SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])]
                                            .draw(cursorY % 2 != 0 && cursorY <= 4,
                                                    cursorY % 2 != 0 && cursorY <= 4 ? 200 : 40,
                                                    262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])].height / 2);
                                    drawDialog(currentText, 1670146);
                                }
                                break;
                        }
                        break;
                    case 2:
                        switch (cutsceneStage) {
                            default:
                                break;
                            case 4:
                                // Parade of five sprites trailing phase2 by 0, 30, 50, 75 and 100
                                // px. Each is drawn as a frame and then as a base image, sits 1 px
                                // lower on odd ticks, and cycles frames 21, 22, 23 through
                                // animTick % 3 + 21.
                                SpriteBank.sprites[SpriteBank.indexOf(174)]
                                        .drawFrame(
                                                true,
                                                phase2 - 30,
                                                175 + (animTick % 2 == 0 ? 0 : 1),
                                                animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(174)]
                                        .draw(true, phase2 - 30, 175 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(87)]
                                        .drawFrame(true, phase2 - 50, 200 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(87)]
                                        .draw(true, phase2 - 50, 200 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(217)]
                                        .drawFrame(true, phase2 - 75, 165 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(217)]
                                        .draw(true, phase2 - 75, 165 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(194)]
                                        .drawFrame(true, phase2 - 100, 195 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(194)]
                                        .draw(true, phase2 - 100, 195 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(68)]
                                        .drawFrame(true, phase2, 190 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(68)]
                                        .draw(true, phase2, 190 + (animTick % 2 == 0 ? 0 : 1));
                                // For animTick 0 and 1 a full-screen black fill covers the parade
                                // after it is drawn, so it first shows at tick 2.
                                if (animTick > 1) {
                                    break;
                                }
                                g.setColor(BLACK_COLOR);
                                g.fillRect(0, 0, SCREEN_W, SCREEN_H_FULL);
                                break;
                            case 1:
                                g.drawImage(Camera.images.getImage(54), 180, 177, 20);
                                SpriteBank.sprites[SpriteBank.indexOf(182)]
                                        .draw(true, 200, 180);
                                break;
                            case 3:
                                // Stage 3 draws four fixed sprites that switch between frames 21
                                // and 22 every tick; 86 and 193 drop 1 px on even ticks while 173
                                // and 216 drop on odd ticks, so the pairs bob in opposite phase.
                                SpriteBank.sprites[SpriteBank.indexOf(173)]
                                        .drawFrame(true, 140, 175 + (animTick % 2 == 0 ? 0 : 1),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(173)]
                                        .draw(true, 140, 175 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(86)]
                                        .drawFrame(true, 120, 200 + (animTick % 2 == 0 ? 1 : 0),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(86)]
                                        .draw(true, 120, 200 + (animTick % 2 == 0 ? 1 : 0));
                                SpriteBank.sprites[SpriteBank.indexOf(216)]
                                        .drawFrame(true, 95, 165 + (animTick % 2 == 0 ? 0 : 1),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(216)]
                                        .draw(true, 95, 165 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(193)]
                                        .drawFrame(true, 70, 195 + (animTick % 2 == 0 ? 1 : 0),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(193)]
                                        .draw(true, 70, 195 + (animTick % 2 == 0 ? 1 : 0));
                                // In state 7 an extra frame is drawn at the player's sprite
                                // position with the same 21/22 alternation, before the normal
                                // player.draw.
                                if (player.state == 7) {
                                    SpriteBank.sprites[SpriteBank.indexOf(player.spriteId)]
                                            .drawFrame(player.facingRight, player.screenX + player.xOffset,
                                                    player.screenY - player.yOffset - Camera.offsetY,
                                                    animTick % 2 == 0 ? 21 : 22);
                                }
                                player.draw();
                                if (!menuOpen) {
                                    SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])]
                                            .draw(false, 40,
                                                    262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].height / 2);
                                    drawDialog(currentText, 1670146);
                                }
                                // Once fadeTimer reaches 250 the black fill hides everything this
                                // stage drew; the overlay, status and HUD calls that follow still
                                // draw over it.
                                if (Camera.fadeTimer >= 250) {
                                    g.setColor(BLACK_COLOR);
                                    g.fillRect(0, 0, SCREEN_W, SCREEN_H_FULL);
                                }
                                break;
                            case 2:
                                g.drawImage(Camera.images.getImage(54), 180, 177, 20);
                                SpriteBank.sprites[SpriteBank.indexOf(182)]
                                        .draw(true, 200, 180);
                                // In stage 2 only the portrait depends on menuOpen; the dialog box
                                // is drawn either way.
                                if (!menuOpen) {
                                    SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])]
                                            .draw(false, 40,
                                                    262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].height / 2);
                                }
                                drawDialog(currentText, 1670146);
                                if (Camera.fadeTimer >= 250) {
                                    g.setColor(BLACK_COLOR);
                                    g.fillRect(0, 0, SCREEN_W, SCREEN_H_FULL);
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // After the transition content the order is fixed: overlay, floor bar, status, HUD,
        // messages, result, and finishFrame last.
        Camera.drawOverlay();

        int hudY = 290;

        // The floor bar and tile are left out during transitions and in demo mode.
        if (!inTransition && !MainGame.demoMode) {
            Display2.graphics.setColor(BLACK_COLOR);
            Display2.graphics.fillRect(0, hudY, 240, 3);
            ImageDrawer.drawRegion(Camera.tiles.getImage(13), groundY, 280, FLOOR_TILE_W, 0, FLOOR_TILE_W,
                    FLOOR_TILE_H, 20);
        }

        Camera.drawStatus();

        if (!inTransition) {
            // The HUD reads heroType plus the static Actor.gameState and Actor.energy; changeScene
            // resets energy to 10 on every scene change.
            Camera.drawHud(Display2.graphics, heroType, Actor.gameState, Actor.energy);
        }

        if (levelFinished) {
            Camera.drawCenteredMessage(53, 144, animTick2);
        }

        if (debugMode) {
            Camera.drawMessage(51, 0x90, animTick2);
        }

        // The result panel is drawn over every other layer, just before the frame is finished.
        if (canLoad) {
            Camera.drawResult(heroType, Actor.gameState, animTick2, 0x64, 0xA0);
        }

        Camera.finishFrame();
    }

    // Four 177px strips wrap around to the end of the row once they leave the screen.
    private void scrollBackground(int step) {
        // A strip is drawn only when its left edge or its left edge plus 177 falls in 0 to 240 as
        // tested by Camera.between; neighbouring strips pass the transform argument 0 and 2
        // alternately.
        if (Camera.between(0, 240, cloudX1) || Camera.between(0, 240, cloudX1 + 177)) {
            Display2.drawTransformed(Camera.tiles.getImage(18), cloudX1, 196, 0);
        }

        if (Camera.between(0, 240, cloudX2) || Camera.between(0, 240, cloudX2 + 177)) {
            Display2.drawTransformed(Camera.tiles.getImage(18), cloudX2, 196, 2);
        }

        if (Camera.between(0, 240, cloudX3) || Camera.between(0, 240, cloudX3 + 177)) {
            Display2.drawTransformed(Camera.tiles.getImage(18), cloudX3, 196, 0);
        }

        if (Camera.between(0, 240, cloudX4) || Camera.between(0, 240, cloudX4 + 177)) {
            Display2.drawTransformed(Camera.tiles.getImage(18), cloudX4, 196, 2);
        }

        // A step of 0, as render uses when not aborted, leaves all four positions unchanged, so no
        // wrap can happen.
        cloudX1 -= step;
        cloudX2 -= step;
        cloudX3 -= step;
        cloudX4 -= step;

        // A strip that reaches -240 is placed 177 px right of the strip before it in the cycle 4,
        // 1, 2, 3. The checks run in order, so a strip moved here can anchor the next check.
        // Example with step 12: cloudX1 reaches -240 after 20 calls, when cloudX4 is 531 - 240 =
        // 291, so cloudX1 becomes 468.
        if (cloudX1 <= -240) {
            cloudX1 = cloudX4 + 177;
        }

        if (cloudX2 <= -240) {
            cloudX2 = cloudX1 + 177;
        }

        if (cloudX3 <= -240) {
            cloudX3 = cloudX2 + 177;
        }

        if (cloudX4 <= -240) {
            cloudX4 = cloudX3 + 177;
        }
    }

    // The level data holds five ints per enemy.
    private void loadLevel() {
        // The record count uses integer division, so leftover ints that do not fill a record are
        // ignored: 23 ints give 4 records and advance dataIndex by 20.
        enemyDead = new boolean[birdYs.length / 5];
        enemyX2 = new int[birdYs.length / 5];
        enemyY2 = new int[birdYs.length / 5];
        enemyType2 = new int[birdYs.length / 5];
        enemyW = new int[birdYs.length / 5];
        enemyH = new int[birdYs.length / 5];
        enemies = new Creature[birdYs.length / 5];

        // distances and extraY are allocated only on screen 0x18; on other screens they keep
        // whatever they held before.
        if (MainGame.currentScreen == 0x18) {
            distances = new int[birdYs.length / 5];
            extraY = new int[birdYs.length / 5];
        }

        for (int i = 0; i < enemyDead.length; i++) {
            enemyDead[i] = false;
        }

        // Each record is read as x, y, type and then two values for setSpeed, starting at
        // dataIndex; birdYs must hold five ints per record from that point or the read throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < enemyDead.length; i++) {
            enemyX2[i] = birdYs[dataIndex++];
            enemyY2[i] = birdYs[dataIndex++];
            enemyType2[i] = birdYs[dataIndex++];
            enemyW[i] = birdYs[dataIndex++];
            enemyH[i] = birdYs[dataIndex++];
        }

        // Every Creature gets 0 as its fourth argument; a slot marked dead gets no object and
        // stays null.
        for (int i = 0; i < enemies.length - 1; i++) {
            if (!enemyDead[i]) {
                enemies[i] = new Creature(enemyX2[i], enemyY2[i], enemyType2[i], 0);
                enemies[i].setSpeed(enemyW[i], enemyH[i]);
            }
        }
    }

    private void checkCollisions() {
        // Before any enemies have been built there is nothing to test.
        if (enemies == null) {
            return;
        }

        for (int i = 0; i < enemies.length; i++) {
            // Only existing enemies count, and only when they are not in state 0xE (the state set
            // when hit) or 4 and their cooldown is above 0.
            if (enemies[i] != null
                    && enemies[i].state != 0xE
                    && enemies[i].state != 4
                    && enemies[i].cooldown > 0) {

                // An attack resolves on a single frame: player state 0xB at tick 4.
                if (player.state == 0xB && player.tick == 4) {
                    if (player.facingRight) {
                        // Facing right, the reach runs from posX to posX plus half the enemy
                        // hitbox width plus 40; with width 30 and posX 100 an enemy at x 100 to
                        // 155 is in range, as checked by Camera.between.
                        if (Camera.between(player.posX, player.posX + enemies[i].hitbox.width / 2 + 40,
                                enemies[i].posX)) {
                            // Types 7 and 8 need the enemy's posY within 50 above the player's;
                            // other types need the player's posY minus 20 to lie within 52 above
                            // the enemy's posY.
                            switch (enemies[i].type) {
                                case 7:
                                    if (Camera.between(player.posY, player.posY - 50, enemies[i].posY)) {
                                        enemyDead[i] = true;
                                        enemies[i].setState(0xE);
                                    }
                                    break;
                                case 8:
                                    if (Camera.between(player.posY, player.posY - 50, enemies[i].posY)) {
                                        enemyDead[i] = true;
                                        enemies[i].setState(0xE);
                                    }
                                    break;
                                default:
                                    if (Camera.between(enemies[i].posY - 52, enemies[i].posY,
                                            player.posY - 20)) {
                                        enemyDead[i] = true;
                                        enemies[i].setState(0xE);
                                    }
                                    break;
                            }
                        }
                    } else if (Camera.between(player.posX, player.posX - enemies[i].hitbox.width / 2 - 80,
                            enemies[i].posX)) {
                        if (enemies[i].type != 7 && enemies[i].type != 8
                                || Camera.between(player.posY, player.posY - 50, enemies[i].posY)) {
                            enemyDead[i] = true;
                            enemies[i].setState(0xE);
                        }
                    }
                }

                // active is set back to true before each enemy's contact test, so its value after
                // the loop comes from the last enemy tested.
                active = true;

                switch (player.state) {
                    default:
                        break;
                    case 1:
                    case 2:
                        // In states 1 and 2, if the tile 2 px below posY at either edge of the
                        // player is 4, active is cleared and continue skips the contact test for
                        // this enemy.
                        if (tileAt(player.posX - player.halfWidth, player.posY + 2) != 4
                                && tileAt(player.posX + player.halfWidth, player.posY + 2) != 4) {
                            break;
                        }
                        active = false;
                        continue;
                    case 6:
                    case 12:
                    // These player states skip contact hits; continue here moves on to the next
                    // enemy, not just out of the switch.
                    case 0x13:
                    case 0x17:
                    case 0x18:
                    case 0x19:
                        continue;
                }

                // The state test is repeated because an enemy set to 0xE by this frame's attack
                // must not also hit the player.
                if (Camera2.intersects(player.bodyRect, enemies[i].hitbox)
                        && enemies[i].state != 0xE
                        && enemies[i].state != 4) {
                    // The player is turned toward the enemy, and equal x positions leave the
                    // player facing right.
                    if (player.posX > enemies[i].posX) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }

                    player.setState(0xC);
                }
            }
        }
    }

    private void changeScene() {
        // Every scene change refills energy to 10 before the screen-specific setup runs.
        Actor.energy = 10;

        switch (MainGame.currentScreen) {
            // Screen 20 uses six fixed creatures instead of level data; the second constructor
            // argument of each one lies within its setSpeed pair, for example 520 within 465 to
            // 631.
            case 20:
                player.setPosition(24, 255);
                levelIndex = 1;
                enemies = null;
                enemies = new Creature[6];
                enemies[0] = new Creature(4, 424, 216, 0);
                enemies[0].setSpeed(424, 426);
                enemies[1] = new Creature(4, 520, 255, 0);
                enemies[1].setSpeed(465, 631);
                enemies[2] = new Creature(4, 650, 255, 0);
                enemies[2].setSpeed(565, 780);
                enemies[3] = new Creature(4, 780, 255, 0);
                enemies[3].setSpeed(665, 880);
                enemies[4] = new Creature(4, 900, 255, 0);
                enemies[4].setSpeed(700, 1000);
                enemies[5] = new Creature(4, 1126, 216, 0);
                enemies[5].setSpeed(1051, 1200);
                player.setState(1);
                player.updateSprite();
                player.frozenTicks = 0;
                player.frozen = false;
                hud.scrollX = 0;
                break;
            case 0x18:
                // On the bonus path the enemy slots are cleared in place, so enemies must already
                // exist, and checkLevelComplete runs before the player is placed.
                if (bonusReached) {
                    levelPart = 0;

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i] = null;
                    }

                    checkLevelComplete();
                    player.setPosition(100, 231);
                    player.setState(1);
                    player.facingRight = true;
                } else {
                    // Resetting the cursor makes loadLevel read birdYs from the first record;
                    // without it a reload would continue past the records already read.
                    dataIndex = 0;
                    loadLevel();
                    player.setPosition(20, 264);
                    player.setState(1);
                    player.updateSprite();
                    player.facingRight = true;
                    Camera.view.setPosition(0, 0);
                    hud.scrollX = 0;
                }

                player.updateSprite();
                break;
            case 0x1B:
                // The bonus path needs companion to be non-null.
                if (bonusReached) {
                    companion.cooldown = 30;
                    companion.setPosition(200, 263);
                    player.setState(1);
                    player.setPosition(24, 263);
                    player.facingRight = true;
                } else {
                    dataIndex = 0;
                    loadLevel();
                    player.setPosition(70, 192);
                    player.setState(1);
                    player.updateSprite();
                    player.facingRight = true;
                    // move and followHeroCamera run before the camera is forced back to 0,0 and
                    // the HUD scroll is cleared.
                    player.move();
                    followHeroCamera();
                    Camera.view.setPosition(0, 0);
                    hud.scrollX = 0;
                }

                // This tail runs on both paths, so the facing and sprite updates above it are
                // repeated here.
                trackHeroHorizontally();
                player.frozenTicks = 0;
                player.frozen = false;
                player.facingRight = true;
                player.updateSprite();
                break;
            // Screen 0x1C clears all boss state and moves the orbit centre to 280; enemyAlive and
            // birdActive2 must already be allocated with at least 4 and 6 slots.
            case 0x1C:
                bossDefeated = false;
                player.setPosition(388, 232);
                player.setState(1);
                player.facingRight = true;
                player.updateSprite();
                player.move();
                focusX = 280;
                resetCamera();
                // The HUD scroll copies the camera x set by resetCamera, so this line must come
                // after that call.
                hud.scrollX = Camera.view.x;
                hasBoss = false;
                levelIndex2 = 0;
                showTarget = false;

                for (int i = 0; i < 4; i++) {
                    enemyAlive[i] = false;
                }

                for (int i = 0; i < 6; i++) {
                    birdActive2[i] = false;
                }

                aborted = false;
                bossFlag = false;
                finished2 = false;
                focusSprite = null;
                finished = false;
                finished3 = false;
                bottomHitbox = null;
                player.updateSprite();
                break;
            // On any other screen only the energy refill above takes effect.
            default:
                break;
        }
    }
}
