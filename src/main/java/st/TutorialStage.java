/*
 * Runs a scripted tutorial stage. update2 advances game logic once per tick and render3 draws each
 * frame. While phase3 is true a cutscene is running: player controls are off, update2 only keeps
 * the HUD on the camera and counts ticks, and render3 moves the script forward through
 * cutsceneStage. Once the cutscene ends, update2 runs movement, collisions and enemy patrols, and
 * levelIndex2 steps through the hints as keys are pressed or positions are passed; render3 draws
 * the arrows for the current hint. The static animTick2 serves both as the blink clock for
 * animations and as the timer for flashes and banners.
 */
package st;

public final class TutorialStage {

    private Creature focusSprite;

    private int[] birdYs;

    private Camera2 backdrop;

    private boolean bossFlag = false;

    private boolean hasBoss = false;

    private boolean bossFlag2 = false;

    private boolean nextFlag = false;

    private int speed = 4;

    private int cloud2Y = 0;

    private int stepSize = 4;

    private int elapsed = 0;

    private boolean allSlotsEmpty = false;

    private int endPose = 0;

    private int bonusPoints = 100;

    private boolean phase42 = false;

    private boolean phase32 = false;

    private int difficulty = 1;

    private int phase2 = 3;

    private boolean reachedGoal;

    /**
     * Runs the end sequence in update2. While it is true, that method only counts ticks and calls
     * changeScene at tick 11.
     */
    private boolean cleared;

    public static boolean debugMode2 = false;

    private Actor player;

    private int stageIndex;

    /**
     * Shared by all instances. update2 copies the viewport into its offsets on every active tick,
     * so the HUD follows the camera.
     */
    private static HudLayer hud;

    /**
     * update2 increments it once per unpaused tick, and it is reset to 0 when the goal is reached
     * and when the flash starts. The expression animTick2 / 2 % 2 flips every two ticks, for
     * example giving 0, 0, 1, 1 for ticks 0 to 3.
     */
    public static int animTick2 = 0;

    private Creature[] enemies;

    /**
     * True while a scripted cutscene runs. Controls are disabled, gameplay in update2 is skipped
     * and render3 advances the script.
     */
    private boolean phase3;

    /**
     * Picks the script. Values below 2 run the intro dialogue in render3, and values of 2 or more
     * run the single control-hint script.
     */
    private int phase;

    /**
     * Indexes cutsceneSprites in drawStep. It is bounds-checked against the array length before
     * each use.
     */
    private int cursorY;

    /**
     * The step within the current script. Most steps wait until menuOpen is true and then
     * increment it.
     */
    private int cutsceneStage;

    private int[] cutsceneSprites;

    /**
     * Reallocated to enemies.length whenever the six patrolling creatures are created after the
     * intro, and so is extraY.
     */
    private int[] distances;

    private int[] extraY;

    /**
     * render3 reads this as the condition for leaving most dialogue steps.
     */
    private boolean menuOpen;

    private String currentText;

    public static boolean active = false;

    /**
     * The hint step. It is set to 1 when the intro ends, and update2 raises it one step at a time
     * up to 5. render3 draws arrows only for steps 1, 2 and 4.
     */
    private int levelIndex2;

    /**
     * Draws the portrait and dialogue text for the current phase and cutsceneStage, then the menu,
     * and does nothing when no cutscene runs. Portraits are centred vertically on y 262, so a
     * sprite 100 high is drawn at y 212. Left-side portraits pair false with x 40 and right-side
     * ones pair true with x 200.
     */
    private void drawStep() {
        if (!phase3) return;
        switch (phase) {
            case 5:
                switch (cutsceneStage) {
                    case 1: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].draw(false,
                                40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].height / 2);
                        drawText(currentText, 1670146);
                    }
                    break;
                }
                break;
            case 4:
                switch (cutsceneStage) {
                    case 1: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].draw(false,
                                40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].height / 2);
                        drawText(currentText, 1670146);
                    }
                    break;
                    case 3: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].draw(false,
                                40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].height / 2);
                        drawText(currentText, 1670146);
                    }
                    break;
                }
                break;
            case 3:
                switch (cutsceneStage) {
                    case 1: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].draw(true,
                                200, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].height / 2);
                        drawText(currentText, 1670146);
                    }
                    break;
                    case 2:
                    case 4:
                    case 6: {
                        engine.core.screen.Display2.drawStrip(SceneRenderer.gutSprite.getImage(14), 0, 262, 36, 2);
                        drawText(currentText, 1670146);
                    }
                    break;
                    case 3:
                    case 5:
                    case 7: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].draw(true,
                                200, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].height / 2);
                        drawText(currentText, 1670146);
                    }
                    break;
                }
                break;
            case 2:
                switch (cutsceneStage) {
                    case 2: {
                        // This break leaves only the inner switch, so the outer break still runs
                        // and drawMenu is reached.
                        if (cursorY >= cutsceneSprites.length) break;
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])].draw(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])].height / 2);
                        drawText(currentText, 1670146);
                        // The indicator alternates between two 18-pixel-wide regions of the same
                        // image, source x 0 and source x 18, every two ticks.
                        if (animTick2 / 2 % 2 == 0) {
                            engine.core.draw.ImageDrawer.drawRegion(SceneRenderer.miscSprite.getImage(29), 215, 295, 0, 0, 18, 14, 20);
                        } else {
                            engine.core.draw.ImageDrawer.drawRegion(SceneRenderer.miscSprite.getImage(29), 215, 295, 18, 0, 18, 14, 20);
                        }
                    }
                    break;
                }
                break;
            case 1:
                // Draws the same four fixed sprites at viewport-relative x and y 256 as the intro
                // branch of render3.
                SpriteBank.sprites[SpriteBank.indexOf(182)].draw(true,
                        SceneRenderer.viewport.x + 80, 256);
                SpriteBank.sprites[SpriteBank.indexOf(106)].draw(true,
                        SceneRenderer.viewport.x + 60, 256);
                SpriteBank.sprites[SpriteBank.indexOf(201)].draw(true,
                        SceneRenderer.viewport.x + 40, 256);
                SpriteBank.sprites[SpriteBank.indexOf(219)].draw(true,
                        SceneRenderer.viewport.x + 50, 256);
                switch (cutsceneStage) {
                    case 2:
                    case 4: {
                        if (cursorY >= cutsceneSprites.length) break;
                        // cursorY 1 and 3 put the portrait on the right (true, x 200). Values 0, 2
                        // and 4, and any value above 4, put it on the left. For example, cursorY 3
                        // is odd and not above 4, so it gives x 200.
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])].draw(
                                cursorY % 2 != 0 && cursorY <= 4,
                                (cursorY % 2 != 0 && cursorY <= 4) ? 200 : 40,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[cursorY])].height / 2);
                        // Text is drawn only for cursorY 0 to 4. Higher indices show the portrait
                        // alone.
                        switch (cursorY) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                drawText(currentText, 1670146);
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
        }
        // Reached only while phase3 is true, because of the early return at the top.
        SceneRenderer.drawMenu();
    }


    /**
     * Advances one tick of stage logic. The checks run in order: load the stage, wait out the
     * intro timer and pause, handle the cutscene, handle the goal or end state, then normal play.
     */
    public final void update2() {
        // Controls follow phase3 exactly, and this happens before any early return, so they switch
        // even on ticks that do nothing else.
        if (phase3) Game.controlsEnabled = false;
        else Game.controlsEnabled = true;
        // Until the stage is loaded, each call only runs initStage. Gameplay starts on a later
        // tick.
        if (!Game.stageLoaded) {
            initStage();
            return;
        }
        // The intro timer and pause freeze everything, animTick2 included.
        if (Game.introTimer < 60) return;
        if (Game.paused) return;
        // During a cutscene only the HUD and the tick counter move. The script itself is stepped
        // in render3, which uses animTick2 for its timed steps.
        if (phase3) {
            hud.offsetX = SceneRenderer.viewport.x;
            hud.offsetY = SceneRenderer.viewport.y - SceneRenderer.unitSize;
            if (!Game.paused)
                animTick2++;
            return;
        }
        // With debugMode2 set or the goal reached, only animTick2 advances, in the else branch.
        // That drives the overlays render3 draws for those states.
        if (!debugMode2 && !reachedGoal) {
            // changeScene fires at tick 11 and the flag clears at tick 34. Each fires once,
            // provided the sequence starts with animTick2 at 11 or less.
            if (cleared) {
                if (animTick2 == 11)
                    changeScene();
                if (animTick2 == 34)
                    cleared = false;
                animTick2++;
                return;
            }

            // The hint checks run from the highest step down, so one tick advances at most one
            // step. For example, at step 1 with a qualifying key only the final switch matches and
            // sets 2; the step-2 check sees that value on a later tick.
            if ((engine.core.screen.Display2.keyCode == 103 || engine.core.screen.Display2.keyCode == 53 || engine.core.screen.Display2.keyCode == -5 || engine.core.screen.Display2.keyCode == 121) &&
                    levelIndex2 == 4)
                levelIndex2 = 5;
            // Step 3 advances by position, once the player's x reaches 273, not by a key.
            if (this.player.x >= 273 && levelIndex2 == 3)
                levelIndex2 = 4;

            if ((engine.core.screen.Display2.keyCode == 51 || engine.core.screen.Display2.keyCode == 121) && levelIndex2 == 2)
                levelIndex2 = 3;

            switch (engine.core.screen.Display2.keyCode) {
                case -4:
                case -3:
                case 51:
                case 54:
                    if (levelIndex2 == 1) levelIndex2 = 2;
            }


            // The goal is reached within 20 of SceneRenderer.scrollY. The unlock becomes
            // currentLevel - 19, so currentLevel 21 gives 2. It is applied only when it raises
            // unlockedLevel, and only while unlockedLevel is below 10. animTick2 is reset so the
            // goal overlay animates from 0.
            if (this.player.x >= SceneRenderer.scrollY - 20) {
                reachedGoal = true;
                if (Game.unlockedLevel < 10 && Game.unlockedLevel < Game.currentLevel - 20 + 1) {
                    Game.unlockedLevel = Game.currentLevel - 20 + 1;
                    Game.drawLevelSelect();
                }
                animTick2 = 0;
                return;
            }
            //////移动
            this.checkCollisions();
            this.player.move();
            this.player.update();
            this.checkHits();
            this.trackHeroHorizontally();

            hud.offsetX = SceneRenderer.viewport.x;
            hud.offsetY = SceneRenderer.viewport.y - SceneRenderer.unitSize;
            int i;

            this.player.update();
            // Null slots are skipped; render3 clears slots between scripts.
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    this.enemies[i].move();
                    this.enemies[i].update();
                }
            }

            // Under these conditions energy cannot stay below 2.
            if (Game.currentLevel <= 21 && Actor.gameState <= 0 && Actor.energy < 2 && !Game.challengeMode) {
                Actor.energy = 2;
            }
            // Falling below y 360 calls handleLevelEnd, and the tick is still counted afterwards.
            if (this.player.y > 360) {
                handleLevelEnd();
            }
            animTick2++;
        } else {
            animTick2++;
        }
    }

    /**
     * Draws one frame in layers: background, HUD, creatures, player, cutscene script, hint arrows,
     * then overlays.
     */
    public final void render3() {
        // Fills a full-width band from y 250 to 340 before any sprite is drawn.
        engine.core.screen.Display2.graphics.setColor(34999);
        engine.core.screen.Display2.graphics.fillRect(0, 250, 240, 90);
        // Two copies of the image are placed side by side. A negative unitSize shifts them down by
        // two thirds of it, truncated toward zero: unitSize -9 gives 23 - (-18 / 3) = 29.
        engine.core.screen.Display2.graphics.drawImage(SceneRenderer.effectSprite.getImage(0), 0, 23 - (SceneRenderer.unitSize < 0 ? (SceneRenderer.unitSize << 1) / 3 : 0), 20);
        engine.core.screen.Display2.graphics.drawImage(SceneRenderer.effectSprite.getImage(0), SceneRenderer.effectSprite.getImage(0).getWidth(), 23 - (SceneRenderer.unitSize < 0 ? (SceneRenderer.unitSize << 1) / 3 : 0), 20);
        hud.draw();
        hud.drawLayer(21);
        // Outside a cutscene, creatures are only drawn here. During a cutscene the loop below
        // animates, updates and draws them instead.
        if (!phase3)
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null)
                    this.enemies[i].draw();
            }
        player.draw();
        // a labelled break skips the player update for that frame
        cutscene:
        if (phase3 && (Game.pauseOption != 1 || !Game.paused)) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    this.enemies[i].animate();
                    this.enemies[i].think();
                    this.enemies[i].update();
                    this.enemies[i].draw();
                }
            }
            // The hint script sets its label, then marks the player's screen position until
            // menuOpen is true, and then ends the cutscene.
            if (phase >= 2) {
                switch (cutsceneStage) {
                    case 0:
                        setLabel("点击箭头指示方向移动角色，点击角色使用道具。", 10, 275);
                        cutsceneStage++;
                        break;
                    case 1:
                        engine.core.screen.Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(55), this.player.screenX, this.player.screenY, 33);
                        if (menuOpen) {

                            cutsceneStage++;
                            phase3 = false;
                        }
                        drawText(currentText, 1670146);
                        break;
                }
            } else {
                // The intro dialogue. A step that only sets a label shows its text from the next
                // frame on.
                SpriteBank.sprites[SpriteBank.indexOf(182)].draw(true,
                        SceneRenderer.viewport.x + 80, 256);
                SpriteBank.sprites[SpriteBank.indexOf(106)].draw(true,
                        SceneRenderer.viewport.x + 60, 256);
                SpriteBank.sprites[SpriteBank.indexOf(201)].draw(true,
                        SceneRenderer.viewport.x + 40, 256);
                SpriteBank.sprites[SpriteBank.indexOf(219)].draw(true,
                        SceneRenderer.viewport.x + 50, 256);
                switch (cutsceneStage) {
                    case 0:
                        setLabel("这就是古巴比伦时代了。", 10, 275);
                        cutsceneStage++;
                        break;
                    case 1:
                        if (menuOpen) {
                            setLabel("好大的一片森林啊。", 10, 275);
                            cutsceneStage++;
                            break cutscene;
                        }
                        SpriteBank.sprites[SpriteBank.indexOf(74)].draw(
                                false,
                                40,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].height / 2);
                        drawText(currentText, 1670146);
                        break;
                    case 2:
                        if (menuOpen) {
                            // Spawns two non-hostile creatures just right of each other at x 240
                            // and 260. animTick2 is reset so the next step can time their run-in.
                            enemies = new Creature[2];
                            this.enemies[0] = new Creature(4, 240, 217, 0);
                            this.enemies[0].hostile = false;
                            this.enemies[1] = new Creature(4, 240 + 20, 217, 0);
                            this.enemies[1].hostile = false;
                            animTick2 = 0;
                            cutsceneStage++;
                            break cutscene;
                        }
                        // At step 2 the parity expressions give false and x 40, so this portrait
                        // is on the left.
                        SpriteBank.sprites[SpriteBank.indexOf(215)].draw(
                                cutsceneStage % 2 == 0 ? false : true,
                                cutsceneStage % 2 == 0 ? 40 : 200,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(215)].height / 2);
                        drawText(currentText, 1670146);
                        break;
                    case 3:
                        // Relies on both slots filled by step 2. Each creature gets action 6 once
                        // and moves left 3 pixels on frames where frameTick / 2 % 2 is 1. Once its
                        // x is 220 or less it is placed at y 255. After animTick2 passes 20, both
                        // switch to action 1 and the warning label is shown.
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].action != 6) enemies[i].setAction(6);
                            enemies[i].x -= enemies[i].frameTick / 2 % 2 == 1 ? 3 : 0;
                            if (enemies[i].x <= 220) enemies[i].y = 255;
                        }
                        if (animTick2 > 20) {
                            this.enemies[0].setAction(1);
                            this.enemies[1].setAction(1);
                            setLabel("好多的猴子冲过来攻击我们了！", 10, 275);
                            cutsceneStage++;
                        }
                        break;
                    case 4:
                        // Gives the player 3 of 3 ammo and action 7. The next step waits until
                        // stateTimer, incremented at the end of this branch, passes 50.
                        if (menuOpen) {
                            player.setAction(7);
                            player.ammo = 3;
                            player.maxAmmo = 3;
                            cutsceneStage++;
                            break cutscene;
                        }
                        SpriteBank.sprites[SpriteBank.indexOf(172)].draw(
                                cutsceneStage % 2 != 0,
                                cutsceneStage % 2 == 0 ? 40 : 200,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(172)].height / 2);
                        drawText(currentText, 1670146);
                        break;
                    case 5:
                        if (this.player.stateTimer > 50) {
                            setLabel("在必要的时候，使用空气炮来保护我们的安全吧。", 10, 275);
                            this.player.setAction(1);
                            cutsceneStage++;
                        }
                        break;
                    case 6:
                        // On the first frame after menuOpen, the flash starts and animTick2
                        // resets. Because of the flashing check it starts only once. Nine or more
                        // ticks later the cutscene ends: the intro creatures are dropped, hint
                        // step 1 begins and six patrolling creatures are created.
                        if (menuOpen) {
                            if (!SceneRenderer.flashing) {
                                SceneRenderer.startFlash();
                                animTick2 = 0;
                            }
                            if (animTick2 >= 9) {
                                phase3 = false;
                                Game.tutorialDone = true;
                                enemies[0] = null;
                                enemies[1] = null;
                                player.setAction(24, 255);
                                levelIndex2 = 1;
                                enemies = null;
                                enemies = new Creature[6];
                                // The first and last creatures sit at y 216 and the rest at 255.
                                // Each patrols its own x range; for example, slot 1 spawns at 520
                                // and patrols 465 to 631.
                                this.enemies[0] = new Creature(4, 424, 216, 0);
                                this.enemies[0].setPatrolRange(424, 426);
                                this.enemies[1] = new Creature(4, 520, 255, 0);
                                this.enemies[1].setPatrolRange(465, 631);
                                this.enemies[2] = new Creature(4, 650, 255, 0);
                                this.enemies[2].setPatrolRange(565, 780);
                                this.enemies[3] = new Creature(4, 780, 255, 0);
                                this.enemies[3].setPatrolRange(665, 880);
                                this.enemies[4] = new Creature(4, 900, 255, 0);
                                this.enemies[4].setPatrolRange(700, 1000);
                                this.enemies[5] = new Creature(4, 1126, 216, 0);
                                this.enemies[5].setPatrolRange(1051, 1200);

                                distances = new int[enemies.length];
                                extraY = new int[enemies.length];
                            }
                            break;
                        }
                        SpriteBank.sprites[SpriteBank.indexOf(74)].draw(
                                cutsceneStage % 2 != 0,
                                cutsceneStage % 2 == 0 ? 40 : 200,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].height / 2);
                        drawText(currentText, 1670146);
                        break;
                }
                // The player keeps thinking and animating during the dialogue, even with controls
                // off.
                this.player.think();
                this.player.animate();
                this.player.update();
                this.player.stateTimer++;
            }
        }
        SceneRenderer.initStars();
        // tutorial hint arrows
        if (levelIndex2 == 1) {
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0x40 + SceneRenderer.viewport.x, 255 - 40 - SceneRenderer.unitSize, 43, 43, 3, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0x40 + SceneRenderer.viewport.x + 38, 255 - 40 - SceneRenderer.unitSize, 43, 43, 4, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(42), 0x40 + SceneRenderer.viewport.x, 255 - 40 - SceneRenderer.unitSize, 11, 15, 8, 3);
        }
        if (levelIndex2 == 2) {
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0xC9 + SceneRenderer.viewport.x, 255 - 63 - SceneRenderer.unitSize, 43, 43, 3, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0xC9 + SceneRenderer.viewport.x + 38, 255 - 93 - SceneRenderer.unitSize, 43, 43, 2, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(42), 0xC9 + SceneRenderer.viewport.x, 255 - 63 - SceneRenderer.unitSize, 11, 15, 5, 3);
        }
        if (levelIndex2 == 4) {
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0x16B + SceneRenderer.viewport.x, 255 - 64 - SceneRenderer.unitSize, 43, 43, 3, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(42), 0x16B + SceneRenderer.viewport.x, 255 - 64 - SceneRenderer.unitSize, 11, 15, 7, 3);
        }
        SceneRenderer.drawTopBar(engine.core.screen.Display2.graphics, stageIndex, Actor.gameState, Actor.energy);
        // These overlays use animTick2 as their timer, which update2 resets or keeps counting in
        // the matching states.
        if (reachedGoal)
            SceneRenderer.drawStageHud(53, 0x90, animTick2);
        if (debugMode2)
            SceneRenderer.drawLevelPanel(51, 0x90, animTick2);
        if (cleared)
            SceneRenderer.drawEndBanner(stageIndex, Actor.gameState, animTick2, 100, 0xA0);
        SceneRenderer.drawMenu2();
    }

}
