package game;

import core.engine.ui.Display2;
import core.engine.ui.MathUtil;
import core.engine.gfx.ImageDrawer;

/**
 * Drives scripted story cutscenes frame by frame and draws their dialog box; updateStory moves
 * cutsceneStage forward inside the current screen and phase, and drawDialog sets confirmed, which
 * the stages check before moving on.
 */
public final class SceneRenderer2 {
    private Creature activeCreature;
    private int[] frameData;
    private Viewport viewport;
    private boolean finished = false;
    private int moveStep = 4;
    private int counter = 0;
    private boolean failed;
    /**
     * Position counter for the last stage of screen 28: set to 170 when that stage starts and
     * raised by stepSize each frame until it passes 370.
     */
    private int phase2 = 0;
    /**
     * Per-frame step for phase2; at 4, the climb from 170 to beyond 370 takes 51 frames.
     */
    private int stepSize = 4;
    private boolean hasBoss = false;
    private boolean bossDefeated = false;
    private int cloud2Y = 100;
    private boolean locked = false;
    private int modeIndex = 1;
    private int repeatCount = 3;
    /**
     * Horizontal focus value changed by the screen 28 cutscenes: raised by 10 during one pan,
     * recomputed from animTick while escaping, and set to 260 when the hero is restored.
     */
    private int focusX = 70;
    private boolean levelFinished;
    public static boolean debugMode = false;
    private Actor player;
    private int heroType;
    /**
     * Shared by all instances; updateStory copies viewport.x into its scrollX after every screen
     * 28 update that does not return early.
     */
    private static Camera hud;
    /**
     * Static frame counter for the phase 5 wait; reset to 0 when that phase's stage 1 is confirmed
     * and again when the phase ends.
     */
    private static int animFrame2 = 0;
    /**
     * Public static tick counter that updateStory raises once per completed call; drawDialog uses
     * it to blink the prompt, and the menu stages wait for it to exceed 2 after a menu closes.
     */
    public static int animTick2 = 0;
    private Creature[] enemies;
    /**
     * Cleared when cutsceneStage passes phaseEndStep, or when the hero is restored on screen 28,
     * which marks the scripted sequence as over.
     */
    private boolean inTransition;
    /**
     * Per-instance tick counter raised at the end of each updateStory call; stages reset it to 0
     * so that pans, fades and waits are timed from their own start.
     */
    private int animTick;
    private int phase;
    /**
     * Dialog line counter shared by consecutive stages: screen 21 phase 1 runs it from 0 to 3 in
     * stage 2 and on to 5 in stage 4, and screen 28 phase 1 runs it from 1 to 3 and then from 4 to
     * 7, so it must not be reset between those stages.
     */
    private int cursorY;
    /**
     * Last stage number of the current phase; once cutsceneStage exceeds it, the phase ends.
     */
    private int phaseEndStep;
    /**
     * Step within the current phase; each case in updateStory waits for a condition and then
     * increments it.
     */
    private int cutsceneStage;
    /**
     * Slot 0 holds the frame index for the speaker shown with the dialog; stages switch it between
     * 200 and 74.
     */
    private int[] cutsceneSprites;
    /**
     * Set by drawDialog once the whole text has been shown and a key is pressed; stages read it to
     * advance, and while it is true drawDialog draws nothing.
     */
    private boolean confirmed;
    /**
     * True while drawDialog is sliding the text up by one 18-pixel line.
     */
    private boolean scrolling;
    private int menuIndex;
    /**
     * Vertical text offset passed to drawTextLines; it drops by 6 per frame while scrolling.
     */
    private int maxX;
    /**
     * Value of maxX when the current scroll began; scrolling stops once maxX is 18 pixels below
     * it.
     */
    private int cursorSlot;
    private int boxX;
    private int boxY;
    private String currentText;
    public static boolean paused = false;
    private boolean hintShown;

    // Draws the dialog text (11 characters per line); a key press scrolls it or closes it.
    private void drawDialog(String text, int index) {
        // A confirmed dialog is skipped entirely, so no box, text or prompt is drawn until
        // confirmed is cleared elsewhere.
        if (confirmed) {
            return;
        }
        SceneRenderer.drawTextBox();
        // Line count is the ceiling of length over 11: 25 characters give 2 full lines plus a
        // remainder, so 3 lines.
        int maxY = text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1);
        // Total text height at 18 pixels per line, shifted by the scroll offset: 3 lines at offset
        // 0 give 54, and after one 18-pixel scroll they give 36.
        maxY = maxY * 18;
        maxY += maxX;
        // Limits drawing to the 240 by 36 text window, which fits exactly two 18-pixel lines, so
        // lines outside it are cut off.
        Display2.graphics.setClip(boxX, boxY, 240, 36);
        SceneRenderer.drawTextLines(text, 11, (text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1)), 0,
                menuIndex, maxX, 1670146);
        // Only the two listed key codes act on the dialog; any other key leaves it unchanged.
        switch (Display2.keyCode) {
            case -5:
            case 53:
                // If text still reaches below the window, the key starts a one-line scroll instead
                // of closing; with boxY at 0, a height of 54 exceeds 36 and scrolls, while 36
                // after one scroll does not, so the next press confirms.
                if (maxY > boxY + 36) {
                    // Presses during a running scroll are ignored, which keeps cursorSlot at the
                    // scroll's start, so one press never moves more than one line.
                    if (!scrolling) {
                        scrolling = true;
                        cursorSlot = maxX;
                    }
                } else {
                    confirmed = true;
                    // Clearing currentText together with setting confirmed ends this dialog.
                    currentText = null;
                }
                break;

            default:
                break;
        }
        // At 6 pixels per frame the scroll reaches 18 pixels after 3 frames and then stops,
        // landing exactly on the next line.
        if (scrolling) {
            maxX = maxX - 6;
            if (cursorSlot - maxX >= 18) {
                scrolling = false;
            }
        }
        // Restores the full 240 by 320 clip before drawing the prompt, which sits outside the text
        // window.
        Display2.graphics.setClip(0, 0, 240, 320);
        // The prompt switches between the left and right 18-pixel halves of misc frame 29 every 2
        // ticks of animTick2.
        if ((animTick2 / 2) % 2 == 0) {
            ImageDrawer.drawRegion(SceneRenderer.miscSprite.getFrame(29), 215, 295, 0, 0, 18, 14, 20);
        } else {
            ImageDrawer.drawRegion(SceneRenderer.miscSprite.getFrame(29), 215, 295, 18, 0, 18, 14, 20);
        }
    }

    /**
     * Moves the cutscene for the current screen (21 or 28) and phase forward by one frame; each
     * stage waits on confirmed, a timer or a menu, and the tick counters advance at the end only
     * when no branch returns early.
     */
    private void updateStory() {
        // While the debug overlay is on, the story is frozen, and so are its tick counters.
        if (MainGame.debugOverlay) return;
        switch (MainGame.currentScreen) {
            case 21:
                switch (phase) {
                    case 5:
                        // Stage 1 shows speaker frame 74 until confirmed; stage 2 then waits while
                        // animFrame2 counts up from 0, and the check passes on the tenth call,
                        // when it reads 9.
                        switch (cutsceneStage) {
                            case 1:
                                cutsceneSprites[0] = 74;
                                if (confirmed) {
                                    cutsceneStage++;
                                    hintShown = true;
                                    animFrame2 = 0;
                                }
                                break;
                            case 2:
                                if (animFrame2 > 8) {
                                    cutsceneStage++;
                                }
                                animFrame2++;
                                break;
                        }
                        // On finishing, the menu and hint are hidden and animFrame2 is reset, so
                        // the next use of that counter starts from 0.
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            SceneRenderer.menuVisible = false;
                            hintShown = false;
                            animFrame2 = 0;
                            MainGame.repaintRequested = true;

                        }
                        break;
                    case 2:
                        // Enemy 0, if present, keeps idling and animating in the background for
                        // the whole phase.
                        if (enemies[0] != null) {
                            enemies[0].updateIdle();
                            enemies[0].animate();
                        }
                        switch (cutsceneStage) {
                            case 1:
                                // Walks the player right 6 pixels per frame and clamps at 380:
                                // from 376 the next step gives 382, which is set back to 380, then
                                // the player stands and the first line appears.
                                if (player.posX < 380) {
                                    if (player.state != 2) player.setState(2);
                                    player.posX += 6;
                                    if (player.posX >= 380) {
                                        player.posX = 380;
                                        player.setState(1);
                                        setLabel("现在是抓捕他们的时候了！", 10, 275);
                                        cutsceneStage++;
                                    }
                                }

                                break;
                            case 2:
                                if (confirmed) {
                                    cutsceneStage++;
                                }
                                break;
                            case 3:
                                // State 7 is entered once with its power, flash and variant
                                // settings; after more than 40 ticks in it, the player switches to
                                // state 21 and menu 1 opens.
                                if (player.state != 7) {
                                    player.power = 4;
                                    player.flash = 2;
                                    player.setState(7);
                                    player.variant = 3;
                                }

                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(21);
                                    cutsceneStage++;
                                    SceneRenderer.showMenu(1);
                                }
                                break;
                            case 4:
                                // While the menu is open the method returns before the tick
                                // increments; the stage advances once the menu is gone and
                                // animTick2 exceeds 2.
                                if (!SceneRenderer.menuVisible) {
                                    if (animTick2 > 2) cutsceneStage++;
                                } else return;
                                break;
                        }
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            MainGame.repaintRequested = true;
                        }
                        // The player is animated, its tick raised and it is moved every frame of
                        // this phase, after the stage logic, and the view then follows the hero
                        // horizontally.
                        player.updateFrame();
                        player.tick++;
                        player.move();
                        trackHeroHorizontally();
                        break;
                    case 3:
                        // Acts as one-time setup: the first frame finds enemy 0 facing left, turns
                        // the two to face each other and starts at stage 1; later frames skip it
                        // because facingRight stays true. This needs enemies[0] to be non-null for
                        // the whole phase.
                        if (!enemies[0].facingRight) {
                            enemies[0].facingRight = true;
                            player.facingRight = false;
                            cutsceneStage = 1;
                            setLabel("哼，快点交代，你怎么会有这些道具！", 10, 275);
                            player.variant = 0;
                        }
                        player.setState(1);
                        // Each confirm moves one stage, and the next switch picks the dialog line
                        // for that stage, so stages 2 to 7 give six lines in turn.
                        if (confirmed) {
                            cutsceneStage++;
                        }
                        switch (cutsceneStage) {
                            case 2:
                                setLabel("是我们的头领，他有一个小口袋，装着数不清的神奇道具。他要利用那些道具，统治这个世界。", 10, 275);
                                break;
                            case 3:
                                setLabel("那肯定是我的百宝袋，你们是什么人？", 10, 275);
                                break;
                            case 4:
                                setLabel("我们是文化遗产小偷团，为躲避时空警察的追缉而逃到这个时空。", 10, 275);
                                break;
                            case 5:
                                setLabel("你们的头领在哪里？", 10, 275);
                                break;
                            case 6:
                                setLabel("他正在这里最深处的森林祭坛。", 10, 275);
                                break;
                            case 7:
                                setLabel("我们必须要阻止他的计划，拿回百宝袋！", 10, 275);
                                break;

                        }
                        // Stage 1 shows speaker frame 200, even stages show 74, and stages 3, 5
                        // and 7 keep whatever was last set.
                        switch (cutsceneStage) {
                            case 1:
                                cutsceneSprites[0] = 200;
                                break;
                            case 2:
                            case 4:
                            case 6:
                                cutsceneSprites[0] = 74;
                                break;
                        }
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            // Enemy 0 is removed when the conversation ends, so later phases start
                            // without it.
                            enemies[0] = null;
                            MainGame.repaintRequested = true;

                        }
                        player.updateFrame();
                        break;
                    case 4:
                        switch (cutsceneStage) {
                            case 1:
                                player.setState(1);
                                cutsceneSprites[0] = 200;
                                if (confirmed) {
                                    cutsceneStage++;
                                    animTick = 0;
                                }
                                break;
                            case 2:
                                // Pans the viewport left 20 per frame during ticks 0 to 30 and
                                // back right during ticks 41 to 71, with a pause between; both
                                // windows are the same width, so the view returns to where it
                                // began.
                                if (SceneRenderer.inRange(0, 0 + 30, animTick))
                                    SceneRenderer.viewport.x -= 20;
                                if (SceneRenderer.inRange(0 + 30 + 11, 0 + 30 + 11 + 30, animTick))
                                    SceneRenderer.viewport.x += 20;
                                // After tick 71 the pan is over and the next dialog line is shown.
                                if (animTick > 71) {
                                    cutsceneStage++;
                                    cutsceneSprites[0] = 74;
                                    setLabel("前方有好多的敌人，还是用空气炮冲过去吧。", 10, 275);
                                }
                                // Every enemy updates during the pan, so they are seen moving
                                // while the camera passes over them.
                                for (int index = 0; index < enemies.length; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].update();
                                    }
                                }
                                break;
                            case 3:
                                if (confirmed) {
                                    cutsceneStage++;
                                    animTick = 0;
                                }
                                break;
                            case 4:
                                // Same action pattern as phase 2 but with power 3 and flash 3;
                                // after 40 ticks the player stands again with variant 2.
                                if (player.state != 7) {
                                    player.power = 3;
                                    player.flash = 3;
                                    player.setState(7);
                                }

                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(1);
                                    cutsceneStage++;
                                    player.variant = 2;
                                }
                                break;
                        }
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            MainGame.repaintRequested = true;
                        }
                        player.updateFrame();
                        player.move();
                        player.tick++;
                        break;
                    case 1:
                        // The player may be null in this phase, hence the checks before each use
                        // here and after the switch.
                        if (player != null) player.move();
                        switch (cutsceneStage) {
                            case 1:
                                // Same pan shape as phase 4 but starting 10 ticks later: left
                                // during ticks 10 to 40, right during ticks 51 to 81.
                                if (SceneRenderer.inRange(10, 40, animTick))
                                    SceneRenderer.viewport.x -= 20;
                                if (SceneRenderer.inRange(51, 81, animTick))
                                    SceneRenderer.viewport.x += 20;
                                // Only the first three enemy slots are used here, so enemies must
                                // have at least three entries.
                                for (int index = 0; index < 3; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].update();
                                        enemies[index].animate();
                                    }
                                }
                                // After the pan, the reset flag is set, the first line is shown
                                // and the three enemies are removed.
                                if (animTick > 81) {
                                    MainGame.resetRequested = true;
                                    cutsceneStage++;
                                    setLabel("快看！这个时代怎么会有人在天上飞,用的竟然是竹蜻蜓呢。", 10, 275);
                                    for (int index = 0; index < 3; index++) {
                                        enemies[index] = null;
                                    }
                                }


                                if (player != null) player.updateFrame();
                                break;
                            case 2:
                                if (confirmed) {
                                    cursorY++;
                                }
                                // cursorY starts this stage at 0, and each confirm shows the next
                                // of three lines; at 3 the stage advances, leaving cursorY at 3
                                // for stage 4.
                                switch (cursorY) {
                                    case 0:
                                        setLabel("快看！这个时代怎么会有人在天上飞,用的竟然是竹蜻蜓呢。",10,275);
                                        break;
                                    case 1:
                                        setLabel("抓住他们就能找到丢失百宝袋的下落。",10, 275);
                                        break;
                                    case 2:
                                        setLabel("用竹蜻蜓飞上去抓住他们！",10, 275);
                                        break;
                                }
                                if (cursorY == 3) {
                                    cutsceneStage++;
                                }
                                break;
                            case 3:
                                if (enemies[0] == null) {
                                    // Spawns enemy 0 only once, at x 326 (400 minus 74) and y 100,
                                    // facing left, with speed settings 10 and 330.
                                    enemies[0] = new Creature(1, 400 - 74, 100, 1);
                                    enemies[0].facingRight = false;
                                    enemies[0].setSpeed(10, 330);
                                }
                                if (enemies[0] != null) {
                                    enemies[0].updateReach(player.posY);
                                    // Enemy 0 in state 2 switches to state 3 when either the
                                    // player's front point (posX plus 40) or back edge (posX minus
                                    // halfWidth) lies between reachFar and reachNear, which
                                    // updateReach has just set from the player's y.
                                    if ((SceneRenderer.inRange(enemies[0].reachFar, enemies[0].reachNear, player.posX + 40)
                                            || SceneRenderer.inRange(enemies[0].reachFar, enemies[0].reachNear, player.posX - player.halfWidth))
                                            && enemies[0].state == 2) {
                                        enemies[0].setState(3);
                                    }
                                    // Moves the enemy's speechBubble object each frame: its old
                                    // coordinates are saved first, then screenY shifts by a random
                                    // amount whose sign xOffset picks, and posX shifts by a random
                                    // offset.
                                    if (enemies[0].speechBubble != null) {
                                        enemies[0].speechBubble.prevX = enemies[0].speechBubble.screenY;
                                        enemies[0].speechBubble.prevY = enemies[0].speechBubble.posX;

                                        enemies[0].speechBubble.screenY += enemies[0].speechBubble.xOffset
                                                ? MathUtil.randomSpeed(20, 20)
                                                : -MathUtil.randomSpeed(20, 20);
                                        enemies[0].speechBubble.posX += MathUtil.randomOffset(20, 20);
                                        enemies[0].speechBubble.updateSprite();

                                        // When configureState returns true, a hit effect starts at
                                        // the object's position with posX offset by 10, the object
                                        // is dropped and the warning line appears.
                                        if (enemies[0].speechBubble.configureState()) {
                                            SceneRenderer.startHitEffect(true, enemies[0].speechBubble.screenY,
                                                    enemies[0].speechBubble.posX + 10);
                                            enemies[0].speechBubble = null;
                                            cutsceneStage++;
                                            setLabel("小心！是百发百中手枪！", 10, 275);
                                        }
                                    }

                                }
                                for (int index = 0; index < 3; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].update();
                                        enemies[index].animate();
                                    }
                                }
                                break;
                            case 4:
                                if (confirmed) {
                                    cursorY++;
                                }
                                // cursorY continues from 3: the first confirm makes it 4 and shows
                                // the plan line, and the second makes it 5 and advances.
                                switch (cursorY) {
                                    case 4:
                                        setLabel("直接飞上天空抓他们太危险了，我们先用透明披风悄悄的跟在他们后面，再想办法抓住他们。", 10, 275);
                                        break;
                                }
                                if (cursorY > 4) {
                                    cutsceneStage++;
                                }
                                break;
                            case 5:
                                // All enemies are cleared before the player's action, so none
                                // remain after the cutscene.
                                for (int index = 0; index < enemies.length; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index] = null;
                                    }
                                }
                                if (player.state != 7) {
                                    player.power = 4;
                                    player.flash = 1;
                                    player.setState(7);
                                }
                                // After more than 40 ticks in state 7, the player stands, menu 0
                                // opens and animTick2 is reset, so stage 6 waits at least three
                                // frames after the menu closes.
                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(1);
                                    SceneRenderer.showMenu(0);
                                    animTick2 = 0;
                                    cutsceneStage++;
                                }

                                player.tick++;
                                break;
                            case 6:
                                if (!SceneRenderer.menuVisible) {
                                    if (animTick2 > 2) cutsceneStage++;
                                } else return;

                                break;
                        }
                        if (player != null) {
                            player.updateFrame();
                            player.move();
                        }
                        // Ending this phase also switches to mode 1.
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            MainGame.repaintRequested = true;
                            setMode(1);
                        }
                        break;
                }
                break;
            case 28:
                switch (phase) {
                    case 1:
                        switch (cutsceneStage) {
                            case 1:
                                // Here cursorY runs from 1 to 3 and each value sets a line;
                                // reaching 3 resets animTick so that stage 2 times its pan from 0.
                                if (confirmed) {
                                    cursorY++;
                                }
                                switch (cursorY) {
                                    case 1:
                                        setLabel("为什么突然起风了？", 10, 275);
                                        break;
                                    case 2:
                                        setLabel("看身后!", 10, 275);
                                        break;
                                    case 3:
                                        failed = false;
                                        break;
                                }
                                if (cursorY == 3) {
                                    animTick = 0;
                                    cutsceneStage++;
                                }
                                break;
                            case 2:
                                // Pans right 10 per frame during ticks 10 to 30; then during ticks
                                // 31 to 45 it pans back left while raising focusX by the same 10,
                                // so focusX plus viewport.x stays fixed through the second part.
                                if (SceneRenderer.inRange(10, 30, animTick))
                                    SceneRenderer.viewport.x += 10;
                                if (SceneRenderer.inRange(31, 45, animTick)) {
                                    focusX += 10;
                                    SceneRenderer.viewport.x -= 10;
                                }
                                if (animTick > 45) {
                                    cutsceneStage++;
                                    setLabel("哇~~呃！！是龙卷风刮过来了！~~", 10, 275);
                                }
                                break;
                            case 3:
                                if (confirmed) {
                                    cursorY++;
                                }
                                switch (cursorY) {
                                    case 4:
                                        setLabel("是敌人使用“发条式台风”制造的龙卷风。", 10, 275);
                                        break;
                                    case 5:
                                        setLabel("怎么办？竹蜻蜓飞行的速度根本不够快，这样下去大家会被卷落掉下深渊的。", 10, 275);
                                        break;
                                    case 6:
                                        setLabel("用“空中飞行型声音凝固剂”，利用风的力量飞过去。", 10, 275);
                                        break;
                                }
                                // After the third line in this stage, a new type-1 actor replaces
                                // the player at 380, 233, facing left and already in state 7 with
                                // power 5 and flash 6.
                                if (cursorY > 6) {
                                    player = new Actor(1, 380, 233);
                                    player.facingRight = false;
                                    player.setState(7);
                                    player.power = 5;
                                    player.flash = 6;
                                    animTick = 0;
                                    cutsceneStage++;
                                }
                                break;
                            case 4:
                                // This check runs before the state-1 switch below, so the stage
                                // advances on the frame after the player leaves state 7.
                                if (player.state != 7) {
                                    cutsceneStage++;
                                    setLabel("让我来。", 10, 275);
                                }
                                if (player.tick > 40) {
                                    player.setState(1);
                                }
                                player.updateFrame();
                                player.updateBounds();
                                player.move();
                                player.tick++;

                                break;
                            case 5:
                                if (confirmed) {
                                    cutsceneStage++;
                                    SceneRenderer.showMenu(10);
                                    animTick = 0;
                                }
                                break;
                            case 6:
                                // Menu 10 holds the cutscene through early returns, with no tick
                                // increments, until it closes; after more than 2 further ticks the
                                // player is rebuilt as heroType at x 388 and the phase ends
                                // without advancing cutsceneStage.
                                if (!SceneRenderer.menuVisible) {
                                    if (animTick > 2) {
                                        player = new Actor(heroType, 380 + 8, 232);
                                        inTransition = false;
                                        MainGame.repaintRequested = true;
                                        focusX = 260;
                                        animTick2 = 0;
                                    }
                                } else return;

                                break;
                        }
                        break;
                    case 2:
                        switch (cutsceneStage) {
                            case 1:
                                // While escaping, the player stays at screen x 200, and focusX
                                // plus viewport.x equals 130 minus 10 per tick: at tick 18 it is
                                // 130 minus 180, or -50, which is below -40, so the stage advances
                                // then.
                                player.screenX = 200;
                                focusX = 130 - (animTick * 10) - SceneRenderer.viewport.x;
                                if (focusX + SceneRenderer.viewport.x < -40) {
                                    cutsceneStage++;
                                    setLabel("终于逃离了龙卷风的追击，已经没有风了，大家用竹蜻蜓来飞吧。", 10, 275);
                                    SceneRenderer.fadeAlpha = 0;
                                }
                                break;
                            case 2:
                                if (confirmed) {
                                    // Each confirm starts a fade in until fadeAlpha reaches 250;
                                    // then the player is rebuilt as a type-1 actor at 170, 190 in
                                    // state 4, and the early return skips the tick increments, so
                                    // stage 3 first sees animTick at 0.
                                    if (SceneRenderer.fadeAlpha >= 255 - 5) {
                                        cutsceneStage++;
                                        animTick = 0;
                                        player = new Actor(1, 170, 190);
                                        player.setState(4);
                                        player.screenX = 170;
                                        player.screenY = 190;
                                        player.updateFrame();
                                        player.updateBounds();
                                        return;
                                    } else SceneRenderer.startFade(true);
                                }
                                break;
                            case 3:
                                // On its first frame the stage fades out; at tick 30 the level
                                // counts as finished.
                                if (animTick == 0) SceneRenderer.startFade(false);
                                if (animTick == 30) {
                                    MainGame.repaintRequested = true;
                                    levelFinished = true;
                                    // Raises unlockedLevel to currentScreen minus 19 only when
                                    // that is higher and unlockedLevel is below 10; on screen 28
                                    // that gives 9, so a value of 5 becomes 9, while 9 or 10 stay
                                    // as they are.
                                    if (
                                            (MainGame.unlockedLevel < 10) && (MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1)
                                    ) {
                                        MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                                        MainGame.drawLevelSelect();
                                    }
                                    SceneRenderer.startFade(true);
                                    animTick2 = 0;
                                }
                                // After tick 30, a confirm puts the player into state 7 with power
                                // 5 and flash 7, and does so only once.
                                if (animTick > 30) {
                                    if (confirmed) {
                                        if (player.state != 7) {
                                            player.power = 5;
                                            player.flash = 7;
                                            player.setState(7);
                                        }
                                    }
                                }
                                // At exactly 30 player ticks in state 7 the final line is set;
                                // after that, a confirm either starts the fade in or, once
                                // fadeAlpha is 255, moves to stage 4.
                                if (player.tick == 30 && player.state == 7) {
                                    setLabel("大家坐在筋斗云上吧。", 10, 275);
                                }
                                if (player.tick > 30 && player.state == 7) {
                                    if (confirmed) {
                                        if (SceneRenderer.fadeAlpha >= 255) {
                                            animTick2 = 0;
                                            cutsceneStage++;
                                            animTick = 0;
                                        } else SceneRenderer.startFade(true);
                                    }
                                }
                                if (player != null) {
                                    player.updateFrame();
                                    player.updateBounds();
                                    player.tick++;
                                }

                                break;
                            case 4:
                                // Stage 3 resets animTick to 0 and the end-of-method increment
                                // makes it 1, so this branch runs on the stage's first frame,
                                // starting a fade out and setting phase2 to 170 without stepping
                                // it.
                                if (animTick == 1) {
                                    SceneRenderer.startFade(false);
                                    phase2 = 170;
                                    break;
                                }
                                // phase2 climbs by stepSize; at 4 per frame it passes 370 after 51
                                // frames (170 plus 204 gives 374), and then level completion and
                                // unlock run as in stage 3.
                                phase2 += stepSize;
                                if (phase2 > 370) {
                                    MainGame.repaintRequested = true;
                                    levelFinished = true;
                                    if (
                                            (MainGame.unlockedLevel < 10) && (MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1)
                                    ) {
                                        MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                                        MainGame.drawLevelSelect();
                                    }
                                    SceneRenderer.startFade(true);
                                    animTick2 = 0;
                                }
                                break;
                        }
                        break;
                }
                // Keeps hud scrolled with the viewport after each screen 28 update.
                hud.scrollX = SceneRenderer.viewport.x;
                break;
        }
        // Both counters advance only on calls that reach this point; early returns while a menu is
        // open or after rebuilding the player skip them.
        animTick++;
        animTick2++;
    }
}
