/*
 * Runs two scripted boss stages, chosen by MainGame.currentScreen. On screen 25, four creatures in
 * lanes throw lances down at the player, who changes lanes and blocks; it is driven by updateLanes
 * and paintScene. On screen 29, the player shoots upward at a boss while a second creature throws
 * aimed projectiles; it is driven by update and render, and there render also runs the story
 * script. Both screens are built lazily by initStage over successive update calls and share
 * checkGameOver and startStory. The static frameTick is restarted by each timeline (intro card,
 * story, end panel, blocked-lance animation), so these timelines cannot overlap.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.engine.ui.Display2;
import core.engine.ui.MathUtil;
import core.engine.res.SpriteSheet;

/**
 * One instance per stage run; mode is passed only to the level card, while laneIndex, frameTick
 * and gameOver are static and visible across instances.
 */
public final class StoryScene {
    /**
     * Stays in 1..4 once updateLanes clamps it, and the player's x is 40 * lane + 20, so lane 2
     * gives x 100.
     */
    private static int laneIndex; // Lane index of player
    /**
     * Incremented once per update or updateLanes call and reset to 0 whenever a new timeline
     * starts; render and paintScene read it to pick animation frames.
     */
    public static int frameTick = 0;
    public static boolean gameOver; // Lives used up: the game-over panel shows
    /**
     * Kept between frames because the cycleIndex call in render takes the previous frame image as
     * input.
     */
    private int frameImage = 0; // Frame image index
    /**
     * Set once the walking creature finishes its story walk-off, so the banners and targets then
     * appear even while the story is still running.
     */
    private boolean showTargets = false; // Draw banners and targets during the story
    /**
     * frontLayer.y takes windOffset each update, so it shakes with the boss sweeps; backLayer
     * stays at 0,0.
     */
    private Camera frontLayer, backLayer; // map layers drawn over and under the sprites
    private Actor player; // Player
    /**
     * Screen 25 fills five slots: 0..3 are lane throwers and 4 is the walking story creature.
     * Screen 29 fills two: 0 throws projectiles and 1 is the boss.
     */
    private Creature[] sprites; // Sprite array
    /**
     * The four lance arrays are indexed by lane minus 1, matching throwers 0..3.
     */
    private boolean[] lanceActive; // Lance active states
    private boolean[] lanceStopped; // Lance stopped states
    /**
     * Lance hit flags, length 5: entries 0..3 are the ground targets of lanes 1..4, and entry 4 is
     * the player.
     */
    private boolean[] lanceHit;
    /**
     * Fixed at load to (i + 1) * 40 + 15, 5 px left of the thrower, so lane index 0 gives x 55.
     */
    private int[] lanceX; // Lance X positions
    private int[] lanceY; // Lance Y positions
    /**
     * One counter shared by every hit flag; paintScene draws a flagged figure only on odd values,
     * which makes it blink.
     */
    private int hitTimer = 0; // Hit timer
    private boolean paused = false; // Paused flag
    private boolean cleared = false; // Cleared flag
    private int windOffset = 0; // Wind offset
    /**
     * Screen 29's thrower must count more than this many waiting frames before it throws again.
     */
    private int waitLimit = 40; // Wait limit
    private int waitCounter = 0; // Wait counter
    private boolean introPlaying = false; // Intro playing flag
    /**
     * Copy of elapsedSeconds taken just before updateElapsed, used to detect the frame on which
     * the second changes.
     */
    private int prevSecond = 0; // Previous elapsed second
    /**
     * Lances in flight; new throws are only rolled while this is 1 or less, and each lance end
     * (hit, off-screen or blocked) decrements it.
     */
    private int activeLances = 0; // Active lance count
    private int lanceLimit = 30; // Lance count limit
    /**
     * Counts only throws started by the follow-up rule in updateLanes, not the opening throw made
     * when none are active.
     */
    private int lanceCount = 0; // Lance counter
    private boolean storyActive = false; // Story active flag
    /**
     * 1 is the opening script and 2 is the closing script; screen 25 only sets up phase 1.
     */
    private int storyPhase; // Story phase
    /**
     * Position in the current phase's script; each step waits for its condition and then
     * increments this.
     */
    private int scriptStep; // Script step
    /**
     * On screen 25 it selects which portrait paintScene shows beside the dialog text.
     */
    private int dialogIndex; // Dialog index
    private int spotlightX, spotlightY; // Spotlight centre
    private int hudMaxCount, hudCount; // maxCount and count passed to SceneRenderer.drawHud
    private boolean levelDone; // Stage won by outliving the throws
    /**
     * Alternates 1 and 0 with frameTick parity, so banners and targets move up and down by 1 px.
     */
    private int bobOffset = 0; // Bobbing offset
    private int perchOffset = 0; // Perch drop under a creature
    private int mode; // Mode index

    /**
     * Only the mode is stored here; sprites, player, layers and lane arrays are created by
     * initStage on the first update calls.
     */
    public StoryScene(int mode) {
        this.mode = mode;
    }

    /**
     * Loads the stage over several calls, using MainGame.loadStep as the step counter. 0 becomes
     * 2; 2 runs initSprites and becomes 4; any other value builds the current screen. update() and
     * updateLanes() call this every frame until stageLoaded is set, which needs loadStep at 6 or
     * more after a build. Both screens finish at 8.
     */
    private void initStage() {
        switch (MainGame.loadStep) {
            case 0:
                MainGame.loadStep = 2;
                break;
            case 2:
                SceneRenderer.initSprites();
                MainGame.loadStep = 4;
                break;
            default:
                switch (MainGame.currentScreen) {
                    case 25:
                        // Screen 25 layout: four throwers at y 75, spaced 40 px apart, with their
                        // lances and a walker that enters from the left.
                        SceneRenderer.viewport.setBounds(0, 0, 240, 320);
                        sprites = new Creature[5];
                        lanceActive = new boolean[4];
                        lanceStopped = new boolean[4];
                        lanceX = new int[4];
                        lanceY = new int[4];
                        lanceHit = new boolean[5];
                        // Stops one short of the array length, so slot 4 is left for the walker
                        // built below; i = 0 places a thrower at x 60.
                        for (int i = 0; i < sprites.length - 1; i++) {
                            sprites[i] = new Creature(10, (i + 1) * 40 + 20, 75, 2);
                            sprites[i].facingRight = false;
                            lanceActive[i] = false;
                            lanceHit[i] = false;
                            lanceX[i] = (i + 1) * 40 + 20 - 5;
                            lanceStopped[i] = false;
                            sprites[i].updateScreenPos();
                            sprites[i].chooseFrame();
                        }
                        MainGame.loadStep = 4;
                        // Starts off screen at x -50, with its walk bounds running from that start
                        // to 320 so it can cross the whole width.
                        sprites[4] = new Creature(11, -50, 100, 1);
                        sprites[4].facingRight = false;
                        sprites[4].setWalkBounds(-50, 320);
                        MainGame.loadStep = 5;
                        try {
                            SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 280);
                            SceneRenderer.enemySprite.load();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        MainGame.loadStep = 6;
                        laneIndex = 2;
                        // Lane 2 gives x 100 at y 280; state 18 is the idle state that handleInput
                        // accepts block and lane presses in.
                        player = new Actor(1, laneIndex * 40 + 20, 280);
                        player.setState(18);
                        MainGame.loadStep = 7;
                        player.facingRight = false;
                        player.updateAnimation();
                        player.move();
                        // Refills energy only when both lives and energy are used up.
                        if (Actor.lives <= 0 && Actor.energy <= 0) {
                            Actor.energy = 10;
                        }
                        MainGame.loadStep = 8;
                        // Outside demo mode the opening story starts straight after the build, so
                        // the first frames after loading are scripted.
                        if (!MainGame.demoMode) {
                            startStory(1);
                        } else {
                            Actor.lives = MainGame.storyUnlocked ? SceneRenderer.initialLives : 0;
                        }
                        break;
                    case 29:
                        // Same spot and state that resetStage restores after a lost life.
                        player = new Actor(1, 113, 220);
                        player.setState(18);
                        player.facingRight = true;
                        SceneRenderer.setXBounds(10, 230);
                        MainGame.loadStep = 3;
                        try {
                            SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 280);
                            SceneRenderer.enemySprite.load();
                            MainGame.loadStep = 4;
                            SceneRenderer.effectSprite = new SpriteSheet("map01", 48, 20);
                            SceneRenderer.effectSprite.load();
                            MainGame.loadStep = 5;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        MainGame.loadStep = 4;
                        // Two map layers from the shared camera type; render draws backLayer
                        // before the sprites and frontLayer after them.
                        frontLayer = new Camera(0, 43, -1, 0);
                        backLayer = new Camera(0, 44, -1, 0);
                        MainGame.loadStep = 5;
                        sprites = new Creature[2];
                        // Parked at 85,140 in the waiting state 17; the opening script and
                        // resetStage both return it to this spot.
                        sprites[0] = new Creature(11, 85, 140, 1);
                        sprites[0].setWalkBounds(0, 320);
                        sprites[0].facingRight = false;
                        sprites[0].setState(17);
                        sprites[1] = new Creature(12, 120, 212, 0);
                        sprites[1].setWalkBounds(0, 320);
                        sprites[1].facingRight = true;
                        MainGame.loadStep = 6;
                        // startStory runs later in this same build, so on a fresh instance
                        // storyActive is still false here and both creatures stay.
                        if (storyActive) {
                            sprites[0] = null;
                            sprites[1] = null;
                        }
                        SceneRenderer.viewport.setBounds(0, 0, 240, 320);
                        MainGame.loadStep = 7;
                        if (!MainGame.demoMode) {
                            startStory(1);
                        } else {
                            Actor.lives = MainGame.storyUnlocked ? SceneRenderer.initialLives : 0;
                            storyActive = false;
                        }
                        MainGame.loadStep = 8;
                        break;
                }
                // Runs after either screen build, so it replaces the energy and lives set
                // above, including the demo-mode lives, with 2 lives and 10 energy.
                Actor.lives = 2;
                Actor.energy = 10;
                if (MainGame.loadStep >= 6) {
                    MainGame.stageLoaded = true;
                }
                break;
        }
    }

    /**
     * Turns this frame's keys into player actions for the current screen. Each branch returns as
     * soon as it acts, so at most one action happens per call.
     */
    private void handleInput() {
        // directionKey carries this frame's direction: the held key, or else the first direction
        // key polled below.
        SceneRenderer.directionKey = Display2.heldKey;
        // no held key reported: poll the direction keys
        if (SceneRenderer.directionKey == Display2.NO_KEY) {
            // The checks run in a fixed order and the first match wins, so holding two directions
            // picks the earlier one.
            if (MainGame.isKeyPressed(52) || MainGame.isKeyPressed(-3)) {
                SceneRenderer.directionKey = 52;
            } else if (MainGame.isKeyPressed(50) || MainGame.isKeyPressed(-1)) {
                SceneRenderer.directionKey = 50;
            } else if (MainGame.isKeyPressed(56) || MainGame.isKeyPressed(-2)) {
                SceneRenderer.directionKey = 56;
            } else if (MainGame.isKeyPressed(54) || MainGame.isKeyPressed(-4)) {
                SceneRenderer.directionKey = 54;
            }
        }

        switch (MainGame.currentScreen) {
            case 25:
                switch (player.state) {
                    case 18:
                        switch (Display2.pressedKey) {
                            case -5:
                            case 53:
                                // The block is refused while the player's own hit flag,
                                // lanceHit[4], is still set.
                                if (lanceHit[4]) return;
                                player.setState(27);
                                return;
                            case -4:
                            case 54:
                                // The lane can step outside 1..4 here; updateLanes clamps it right
                                // after this call returns, so 4 goes to 5 and then back to 4.
                                laneIndex++;
                                return;
                            case -3:
                            case 52:
                                laneIndex--;
                                return;
                            default:
                                return;
                        }
                    case 27:
                        // The block pose 27 ends once the player's tick passes 4, and idle input
                        // is accepted again.
                        if (player.tick > 4) {
                            player.setState(18);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            case 29:
                // The screen 29 story ignores keys for the player, though directionKey was still
                // recorded above.
                if (storyActive) return;
                switch (player.state) {
                    case 18:
                        switch (Display2.pressedKey) {
                            case -5:
                            case 53:
                                // Only one shot can be in flight: the effect stays set until
                                // update clears it once it rises above screen y 100.
                                if (player.effect == null) {
                                    player.setState(28);
                                }
                                return;
                            case -4:
                            case -3:
                            case 52:
                            case 54:
                                player.setState(30);
                                return;
                            default:
                                return;
                        }
                    case 28:
                        // After more than 5 ticks of firing, a held direction switches to walking,
                        // a new fire press fires again, and no key returns to idle.
                        if (player.tick > 5) {
                            switch (SceneRenderer.directionKey) {
                                case -4:
                                case -3:
                                case 52:
                                case 54:
                                    player.setState(30);
                                    return;
                                default:
                                    switch (Display2.pressedKey) {
                                        case -5:
                                        case 53:
                                            if (player.effect == null) {
                                                player.setState(28);
                                            }
                                            return;
                                        case -4:
                                        case -3:
                                        case 52:
                                        case 54:
                                            player.setState(30);
                                            return;
                                        default:
                                            player.setState(18);
                                            return;
                                    }
                            }
                        }
                        return;
                    case 30:
                        // A held direction moves 10 px per frame, while a single press seen
                        // through pressedKey moves 6; no key drops back to idle.
                        switch (SceneRenderer.directionKey) {
                            case -4:
                            case 54:
                                player.posX += 10;
                                return;
                            case -3:
                            case 52:
                                player.posX -= 10;
                                return;
                            default:
                                switch (Display2.pressedKey) {
                                    case -5:
                                    case 53:
                                        if (player.effect == null) {
                                            player.setState(28);
                                        }
                                        return;
                                    case -4:
                                    case 54:
                                        player.posX += 6;
                                        return;
                                    case -3:
                                    case 52:
                                        player.posX -= 6;
                                        return;
                                    default:
                                        player.setState(18);
                                        return;
                                }
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Uses frontLayer and the sprites[0]/sprites[1] pair built for screen 29. The guards return in a
     * fixed order before gameplay: loading, loadProgress, story, overlay, intro, flash, then end
     * dialogs.
     */
    public final void update() {
        // Set on every call before any early return, so the flag follows storyActive even while
        // loading or paused.
        if (storyActive) {
            MainGame.outsideCutscene = false;
        } else {
            MainGame.outsideCutscene = true;
        }
        if (!MainGame.stageLoaded) {
            initStage();
            return;
        }
        // Nothing runs until loadProgress reaches 60.
        if (MainGame.loadProgress < 60) return;
        // The screen 29 script itself advances in render; here only the story clock moves.
        if (storyActive) {
            frameTick++;
            return;
        }
        if (MainGame.pauseOverlay) return;
        // While the level card shows, the stage is reset at frame 11 and play resumes at frame 34,
        // 23 frames later.
        if (introPlaying) {
            if (frameTick == 11) {
                resetStage();
            }
            if (frameTick == 34) {
                introPlaying = false;
            }
            frameTick++;
            return;
        }
        // While SceneRenderer.flashing is set, gameplay is frozen without advancing frameTick.
        if (SceneRenderer.flashing) return;
        if (gameOver || levelDone) {
            frameTick++;
            return;
        }

        if (MainGame.demoMode) {
            // Pinning hitsLeft at 20 every update keeps the boss from being defeated in demo mode.
            sprites[1].hitsLeft = 20;
            prevSecond = SceneRenderer.elapsedSeconds;
            SceneRenderer.updateElapsed();
            // prevSecond holds the previous second, so the score is added once when elapsedSeconds
            // reaches a multiple of 5, such as 9 to 10. Later updates still at 10 add nothing.
            if (SceneRenderer.elapsedSeconds > 0 &&
                SceneRenderer.elapsedSeconds % 5 == 0 &&
                prevSecond < SceneRenderer.elapsedSeconds) {
                SceneRenderer.addScore();
            }
        }

        if (sprites[0] != null) {
            // Thrower cycle: in state 17, once its timer passes 30 with no projectile out,
            // waitCounter must pass waitLimit (41 such frames at 40) before state 3 throws. At
            // throw timer 6 the projectile is re-aimed at the player via MathUtil.angle of the x
            // and y differences, and after timer 9 the thrower waits again.
            switch (sprites[0].state) {
                case 3:
                    if (sprites[0].timer > 9) {
                        sprites[0].setState(17);
                    }
                    if (sprites[0].timer == 6 && sprites[0].projectile != null) {
                        sprites[0].projectile.angle = MathUtil.angle(
                            player.posX - sprites[0].projectile.x,
                            player.posY - sprites[0].projectile.y);
                    }
                    break;
                case 17:
                    if (sprites[0].timer > 30 && sprites[0].projectile == null) {
                        if (++waitCounter > waitLimit) {
                            sprites[0].setState(3);
                            waitCounter = 0;
                        }
                    }
                    break;
            }

            // A projectile hit takes difficultyFlag energy and removes the projectile; one that
            // passes y 320 is removed without damage.
            if (sprites[0].projectile != null) {
                sprites[0].projectile.act();
                if (Rect.intersects(sprites[0].projectile.hitBox, player.hitbox)) {
                    player.invulnerable = true;
                    Actor.energy -= MainGame.difficultyFlag;
                    sprites[0].projectile = null;
                }
                if (sprites[0].projectile != null && sprites[0].projectile.y > 320) {
                    sprites[0].projectile = null;
                }
            }
            sprites[0].chooseFrame();
            sprites[0].updateOverlay();
            sprites[0].updateScreenPos();
        }
        if (sprites[1] != null) {
            sprites[1].translucent = false;
            // Recomputed from zero each update; the result shifts the player's screenY and frontLayer.
            windOffset = 0;
            sprites[1].move();
            sprites[1].updateScreenPos();

            // During sweeps 20 and 21 after timer 20, (timer - 6) / 2 alternates parity every two
            // ticks. Timer 21 gives 7, offset 0; timers 22 and 23 give 8, offset 2; timer 24 gives
            // 9, offset 0.
            switch (sprites[1].state) {
                case 20:
                case 21:
                    if (sprites[1].timer > 20) {
                        int cycle = (sprites[1].timer - 6) / 2;
                        windOffset = cycle % 2 == 0 ? 2 : 0;
                    }
                    break;
                case 22:
                    if (sprites[1].spriteId == 235) {
                        windOffset = 2;
                    }
                    break;
            }
        }

        // Input is read after the boss moves, so the sweep checks below test the position the
        // player reaches this frame.
        handleInput();

        player.updateAnimation();
        player.configureState();
        player.move();
        // Added after move(), on top of the screen position move() left for this frame, so only
        // the drawn position shakes.
        player.screenY += windOffset;
        player.tick++;

        // The shot is discarded once it rises above screen y 100, which frees the player to fire
        // again.
        if (player.effect != null) {
            player.effect.act();
            if (player.effect.screenY < 100) {
                player.effect = null;
            }
        }

        if (sprites[1] != null) {
            switch (sprites[1].state) {
                case 20:
                    // Each sweep covers one region around x 120: state 20 the right half, 21 the
                    // left half, 22 the band 60..180. A player already invulnerable takes no further
                    // sweep damage.
                    if (!player.invulnerable && player.posX >= 120 && sprites[1].timer > 21) {
                        player.invulnerable = true;
                        Actor.energy -= 2 * MainGame.difficultyFlag;
                    }
                    break;
                case 21:
                    if (!player.invulnerable && player.posX <= 120 && sprites[1].timer > 21) {
                        player.invulnerable = true;
                        Actor.energy -= 2 * MainGame.difficultyFlag;
                    }
                    break;
                case 22:
                    if (!player.invulnerable && SceneRenderer.inRange(60, 180, player.posX) && sprites[1].timer > 23) {
                        player.invulnerable = true;
                        Actor.energy -= 2 * MainGame.difficultyFlag;
                    }
                    break;
                // The boss can only be hurt in state 23, by an active shot inside x 105..145 and
                // between 70 and 40 px above the boss's y. With posY 216 that band is 146..176.
                // Clearing active makes each shot count once.
                case 23:
                    if (player.effect != null &&
                        SceneRenderer.inRange(105, 145, player.effect.screenX) &&
                        SceneRenderer.inRange(sprites[1].posY - 70, sprites[1].posY - 40, player.effect.screenY) &&
                        player.effect.active) {

                        sprites[1].translucent = true;
                        sprites[1].hitsLeft--;
                        player.effect.active = false;
                    }
                    break;
            }

            // hitsLeft is the boss's remaining hits, set to 15 by resetStage. At zero both
            // creatures are removed, story phase 2 starts, and frameTick restarts for its
            // timeline.
            if (sprites[1].hitsLeft <= 0) {
                sprites[0] = null;
                sprites[1] = null;
                startStory(2);
                frameTick = 0;
            }
        }

        // The layer offsets are rewritten every frame, so windOffset from a past sweep never
        // lingers.
        frontLayer.x = 0;
        frontLayer.y = windOffset;
        backLayer.x = 0;
        backLayer.y = 0;

        // checkGameOver runs after frameTick moves, so a refill or game over resets the tick to 0
        // for the new timeline.
        frameTick++;
        checkGameOver();
    }

    /**
     * Called from the intro timeline at frame 11, after a life is lost, to restore the parts of
     * the stage that play changed.
     */
    private void resetStage() {
        switch (MainGame.currentScreen) {
            case 25:
                // Screen 25 clears the active lances and lanceCount, so the 30-throw goal starts
                // over, while the stopped and hit flags are left as they are.
                cleared = false;
                Actor.energy = 10;
                MainGame.elapsedTime = 0L;
                lanceCount = 0;
                for (int i = 0; i < lanceActive.length; i++) {
                    lanceActive[i] = false;
                }
                activeLances = 0;
                break;
            case 29:
                // Screen 29 returns both actors to their start, gives the boss 15 hits again and
                // clears the shot and invulnerability.
                Actor.energy = 10;
                player.setPosition(113, 220);
                player.setState(18);
                player.facingRight = true;
                sprites[0].setState(17);
                sprites[0].chooseFrame();
                sprites[0].projectile = null;
                sprites[1].hitsLeft = 15;
                sprites[1].setState(1);
                sprites[1].chooseFrame();
                player.effect = null;
                player.invulnerableTicks = 0;
                player.invulnerable = false;
                break;
        }
    }

    /**
     * Draws screen 29 and also runs its two story scripts, so script timing depends on this being
     * called each frame.
     */
    public final void render() {
        // Closing iris: from frame 120 the clip shrinks through sizes 300, 260, 140 and 48 to 24,
        // holds 48, flashes 24, then closes to 0 after frame 146. The matching mask images are
        // drawn near the end of this method.
        if (storyActive && storyPhase == 2) {
            if (SceneRenderer.inRange(120, 121, frameTick)) {
                setSpotlight(101, 205, 300);
            }
            if (SceneRenderer.inRange(122, 123, frameTick)) {
                setSpotlight(101, 205, 260);
            }
            if (SceneRenderer.inRange(124, 125, frameTick)) {
                setSpotlight(101, 205, 140);
            }
            if (SceneRenderer.inRange(126, 127, frameTick)) {
                setSpotlight(101, 205, 48);
            }
            if (SceneRenderer.inRange(128, 129, frameTick)) {
                setSpotlight(101, 205, 24);
            }
            if (SceneRenderer.inRange(130, 144, frameTick)) {
                setSpotlight(101, 205, 48);
            }
            if (SceneRenderer.inRange(145, 146, frameTick)) {
                setSpotlight(101, 205, 24);
            }
            if (frameTick > 146) {
                setSpotlight(101, 205, 0);
            }
        }
        // Back layer first, then sprites, then the front layer, so the front layer covers the
        // creatures but not the boss's own draw.
        backLayer.draw();

        if (storyActive && storyPhase == 1) {
            // While the pause overlay is in pausePhase 1, the opening script neither advances nor
            // draws.
            if ((!MainGame.pauseOverlay || MainGame.pausePhase != 1) && storyActive && storyPhase == 1) {
                // steps 1 and 2 also raise the boss into place
                boolean raiseBoss = false;
                // the step that opens the menu skips this frame's drawing
                boolean skipDraw = false;

                // Starting from -20, the thrower slides right 6 px per frame: after 14 steps it is
                // at 64, then 70, which is past 65, so it snaps to 85 and the step advances.
                switch (scriptStep) {
                    case 1:
                        if (sprites[0].posX < 65) {
                            sprites[0].posX += 6;
                        } else {
                            sprites[0].posX = 85;
                            scriptStep++;
                        }
                        raiseBoss = true;
                        break;
                    // Step 2 waits only for the boss to finish rising: it needs 22 frames from 340
                    // against the thrower's 16, so the boss's arrival moves step 2 to 3.
                    case 2:
                        raiseBoss = true;
                        break;
                    // Steps 3 to 5 each wait for the previous line to be dismissed before showing
                    // the next.
                    case 3:
                        if (SceneRenderer.textHidden) {
                            SceneRenderer.showText("\u4F60\u8FD8\u662F\u675F\u624B\u5C31\u64D2\u5427\uFF01", 10, 275);
                            scriptStep++;
                        }
                        break;
                    case 4:
                        if (SceneRenderer.textHidden) {
                            SceneRenderer.showText("\u54C8\u54C8\u54C8\u54C8\u54C8\uFF01\u770B\u4F60\u4EEC\u5982\u4F55\u6253\u8D25\u6211\uFF01", 10, 275);
                            scriptStep++;
                        }
                        break;
                    case 5:
                        if (SceneRenderer.textHidden) {
                            SceneRenderer.showText("\u6843\u592A\u90CE\u724C\u9A6F\u670D\u4E38\u5B50\uFF01", 10, 275);
                            scriptStep++;
                        }
                        break;
                    case 6:
                        if (SceneRenderer.textHidden) scriptStep++;
                        break;
                    // The thrower plays state 28 for more than 16 ticks, then both creatures
                    // return to their idle states before the next line.
                    case 7:
                        if (sprites[0].state != 28) {
                            sprites[0].setState(28);
                        }
                        if (sprites[0].state == 28 && sprites[0].timer > 16) {
                            sprites[0].setState(17);
                            sprites[1].setState(1);
                            SceneRenderer.showText("\u6211\u4EEC\u7528\u7EC6\u80DE\u7F29\u5C0F\u5668\u6765\u5BF9\u4ED8\u4ED6\uFF01", 10, 275);
                            scriptStep++;
                        }
                        break;
                    case 8:
                        if (SceneRenderer.textHidden) {
                            scriptStep++;
                            player.setState(29);
                        }
                        break;
                    // Player state 29 opens the slide with HUD counts 5 of 12 at tick 10 and
                    // closes it after tick 40. A hint then shows, and skipDraw keeps this frame
                    // from drawing the sprites.
                    case 9:
                        if (player.state == 29 && player.tick == 10) {
                            SceneRenderer.slideShowing = true;
                            hudMaxCount = 5;
                            hudCount = 12;
                        }
                        if (player.state == 29 && player.tick > 40) {
                            player.setState(18);
                            SceneRenderer.slideShowing = false;
                            SceneRenderer.showHint(8);
                            scriptStep++;
                            skipDraw = true;
                        }
                        break;
                    // When the hint is dismissed the script ends and frameTick restarts, so
                    // gameplay begins with the thrower back at 85,140.
                    case 10:
                        if (!SceneRenderer.hintShowing) {
                            storyActive = false;
                            sprites[0].setPosition(85, 140);
                            frameTick = 0;
                        }
                        break;
                }

                // Boss climbs 6 px per frame from 340 while above 216, stopping at 214 after 21
                // steps; on the next frame it advances the step and opens the first line.
                if (raiseBoss) {
                    if (sprites[1].posY > 216) {
                        sprites[1].posY -= 6;
                    } else {
                        scriptStep++;
                        SceneRenderer.showText("\u6CA1\u60F3\u5230\u4F60\u4EEC\u8FD8\u662F\u6765\u5230\u4E86\u8FD9\u91CC\u3002", 10, 275);
                    }
                }

                // Drawn from the last index down, so the boss is drawn before the thrower and ends
                // up under it.
                if (!skipDraw) {
                    for (int i = sprites.length - 1; i >= 0; i--) {
                        if (sprites[i] != null) {
                            sprites[i].chooseFrame();
                            sprites[i].updateOverlay();
                            sprites[i].updateScreenPos();
                            sprites[i].drawPlain();
                        }
                    }
                    player.updateAnimation();
                    player.move();
                    player.tick++;
                    SceneRenderer.drawHint();
                }
            }
        }

        // Gameplay draws the creatures in index order; this loop is skipped during any story.
        for (int i = 0; i < sprites.length && !storyActive; i++) {
            if (sprites[i] != null) sprites[i].drawPlain();
        }

        frontLayer.draw();
        // In sweep 22, layer 21 appears after timer 23, and from timers 23 to 31 a layer 21 +
        // (timer - 21) / 2 is added; timer 25 gives 23 and timer 31 gives 26.
        if (sprites[1] != null && !storyActive) {
            switch (sprites[1].state) {
                case 22:
                    if (sprites[1].timer > 23) frontLayer.drawLayer(21);
                    if (SceneRenderer.inRange(23, 31, sprites[1].timer)) {
                        frontLayer.drawLayer(21 + (sprites[1].timer - 21) / 2);
                    }
                    break;
            }
            sprites[1].draw(25);
        }

        if (!storyActive && sprites[0] != null && sprites[0].projectile != null) {
            sprites[0].projectile.drawAll();
        }
        if (!storyActive && player.effect != null) {
            player.effect.draw();
        }
        // The player is hidden only in the closing phase, where the scripted figures below replace
        // it.
        if (!storyActive || storyPhase != 2) {
            player.draw();
        }

        // The closing dialog waits until frame 150, then advances one line per dismissal and
        // leaves for screen 35 after the last one.
        if ((!MainGame.pauseOverlay || MainGame.pausePhase != 1) && storyActive && storyPhase >= 2) {
            if (frameTick > 150) {
                switch (scriptStep) {
                    case 0:
                        SceneRenderer.showText("\u592A\u597D\u4E86\uFF0C\u5907\u7528\u767E\u5B9D\u888B\u7EC8\u4E8E\u627E\u56DE\u6765\u4E86!", 10, 275);
                        scriptStep++;
                        break;
                    case 1:
                        if (SceneRenderer.textHidden) {
                            SceneRenderer.showText("\u54E5\u54E5\uFF0C\u592A\u597D\u4E86\uFF0C\u65F6\u7A7A\u8B66\u5BDF\u628A\u5934\u9886\u7ED9\u6293\u8D77\u6765\u4E86\u3002", 10, 275);
                            scriptStep++;
                        }
                        break;
                    case 2:
                        if (SceneRenderer.textHidden) {
                            SceneRenderer.showText("\u54C6\u5566\u7F8E,\u8C22\u8C22\u4F60\u4E86.\u5927\u5BB6,\u6211\u4EEC\u56DE\u53BB\u5427!", 10, 275);
                            scriptStep++;
                        }
                        break;
                    case 3:
                        if (SceneRenderer.textHidden) {
                            MainGame.goToScreen(35);
                        }
                        break;
                }
            }

            // The frame image is chosen by frameTick ranges: 243 before 16, 190 for 16..23,
            // alternating 189 and 190 for 24..51, cycling 222..227 for 52..87, then 227, 230, 229
            // and 230, and 228 after 107, which also switches the centre sprite to 246.
            if (frameTick < 16) frameImage = 243;
            int centreSprite = 247;
            int arm1Overlay = 0;
            int arm2Overlay = 0;
            int arm1Variant = 0;
            int arm2X = 0;
            int arm2Y = 0;
            int arm1X = 0;
            int arm1Y = 0;
            boolean drawArm1 = true;

            if (SceneRenderer.inRange(16, 23, frameTick)) frameImage = 190;
            if (SceneRenderer.inRange(24, 51, frameTick)) frameImage = (frameTick - 24) % 2 == 0 ? 189 : 190;
            if (SceneRenderer.inRange(52, 87, frameTick)) {
                frameImage = SceneRenderer.cycleIndex(222, 227, frameImage, 2, frameTick);
            }
            if (SceneRenderer.inRange(88, 89, frameTick)) frameImage = 227;
            if (SceneRenderer.inRange(90, 91, frameTick)) frameImage = 230;
            if (SceneRenderer.inRange(92, 103, frameTick)) frameImage = 229;
            if (SceneRenderer.inRange(104, 107, frameTick)) frameImage = 230;
            if (frameTick > 107) {
                frameImage = 228;
                centreSprite = 246;
            }

            // The piece at the fixed point 120,209 is drawn only through frame 8; later frames use
            // the moving position.
            if (frameTick > 8) drawArm1 = false;

            // Settings change in two-frame pairs. In the default case, frames 24..51 move x left 8
            // px per frame from 118 and lift y by 4 on odd offsets: frame 30 gives 70,219 and
            // frame 31 gives 62,215.
            switch (frameTick) {
                case 2:
                case 3:
                    arm1Overlay = 21;
                    break;
                case 4:
                case 5:
                    arm1Overlay = 21;
                    arm1Variant = 4;
                    break;
                case 6:
                case 7:
                    arm1Variant = 5;
                    break;
                case 8:
                case 9:
                    arm1Overlay = 22;
                    break;
                case 10:
                case 11:
                    arm1Overlay = 23;
                    break;
                case 12:
                case 13:
                    arm1Overlay = 23;
                    arm1Variant = 5;
                    break;
                case 14:
                case 15:
                    arm1Overlay = 23;
                    arm1Variant = 4;
                    break;
                case 16:
                case 17:
                    arm1X = 118;
                    arm1Y = 149;
                    break;
                case 18:
                case 19:
                    arm1X = 118;
                    arm1Y = 149;
                    arm1Variant = 5;
                    break;
                case 20:
                case 21:
                    arm1X = 118;
                    arm1Y = 177;
                    break;
                case 22:
                case 23:
                    arm1X = 118;
                    arm1Y = 219;
                    break;
                default:
                    if (frameTick <= 51) {
                        arm1Y = 219 - ((frameTick - 24) % 2 == 0 ? 0 : 4);
                        arm1X = 118 - 8 * (frameTick - 24);
                    }
                    if (SceneRenderer.inRange(52, 87, frameTick)) {
                        arm1Y = 219;
                        arm1X = 240 - 3 * (frameTick - 52);
                    }
                    if (SceneRenderer.inRange(88, 107, frameTick)) {
                        arm1Y = 219;
                        arm1X = 114;
                    }
                    if (frameTick > 107) {
                        arm1Y = 219;
                        arm1X = 126;
                    }
                    break;
            }

            // Each listed pair moves the piece down in steps from 92,120 to 101,210. Any other
            // frame sits at 101,210 with overlay 21 on even frames and 22 on odd ones.
            int wandOverlay, wandX, wandY;
            switch (frameTick) {
                case 2:
                case 3:
                    wandOverlay = 21;
                    wandX = 92;
                    wandY = 120;
                    break;
                case 6:
                case 7:
                    wandOverlay = 22;
                    wandX = 95;
                    wandY = 143;
                    break;
                case 10:
                case 11:
                    wandOverlay = 23;
                    wandX = 99;
                    wandY = 158;
                    break;
                case 14:
                case 15:
                    wandOverlay = 23;
                    wandX = 101;
                    wandY = 178;
                    break;
                case 18:
                case 19:
                    wandOverlay = 23;
                    wandX = 101;
                    wandY = 195;
                    break;
                case 22:
                case 23:
                    wandOverlay = 23;
                    wandX = 101;
                    wandY = 210;
                    break;
                default:
                    wandX = 101;
                    wandY = 210;
                    wandOverlay = frameTick % 2 == 0 ? 21 : 22;
                    break;
            }

            // Outside the listed pairs all four values stay 0, so the second piece has no overlay
            // on those frames.
            switch (frameTick) {
                case 4:
                case 5:
                    arm2Overlay = 21;
                    arm2X = 92;
                    arm2Y = 125;
                    break;
                case 8:
                case 9:
                    arm2Overlay = 22;
                    arm2X = 95;
                    arm2Y = 148;
                    break;
                case 12:
                case 13:
                    arm2Overlay = 23;
                    arm2X = 99;
                    arm2Y = 163;
                    break;
                case 16:
                case 17:
                    arm2Overlay = 23;
                    arm2X = 101;
                    arm2Y = 183;
                    break;
                case 20:
                case 21:
                    arm2Overlay = 23;
                    arm2X = 101;
                    arm2Y = 200;
                    break;
                case 24:
                case 25:
                    arm2Overlay = 23;
                    arm2X = 101;
                    arm2Y = 215;
                    break;
            }

            if (SceneRenderer.inRange(0, 15, frameTick)) {
                if (drawArm1) {
                    if (arm1Variant > 0) {
                        SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                            .drawLayerByKind(true, 120, 209, -1, arm1Variant);
                    } else {
                        SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                            .drawLayer(true, 120, 209);
                    }
                }
                if (arm1Overlay > 0) {
                    if (arm1Variant > 0) {
                        SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                            .drawLayerByKind(true, 120, 209, arm1Overlay, arm1Variant);
                    } else {
                        SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                            .drawLayerIndexed(true, 120, 209, arm1Overlay);
                    }
                }
            }

            if (SceneRenderer.inRange(16, 51, frameTick)) {
                if (arm1Variant > 0) {
                    SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                        .drawLayerByKind(true, arm1X, arm1Y, -1, arm1Variant);
                } else {
                    SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                        .drawLayer(true, arm1X, arm1Y);
                }
            }

            // Frames 2..25 alternate in pairs: when frameTick / 2 is odd, sprite 244 is drawn at
            // the wand position, otherwise 245 at the arm2 position. Frame 6 gives 3, so 244 at
            // 95,143; frame 4 gives 2, so 245 at 92,125.
            if (SceneRenderer.inRange(2, 25, frameTick)) {
                if (frameTick / 2 % 2 == 1) {
                    SpriteBank.sprites[SpriteBank.indexOf(244)]
                        .drawLayerIndexed(true, wandX, wandY, -1);
                    if (wandOverlay > 0) {
                        SpriteBank.sprites[SpriteBank.indexOf(244)]
                            .drawLayerIndexed(true, wandX, wandY, wandOverlay);
                    }
                } else {
                    SpriteBank.sprites[SpriteBank.indexOf(245)]
                        .drawLayerIndexed(true, arm2X, arm2Y, -1);
                    if (arm2Overlay > 0) {
                        SpriteBank.sprites[SpriteBank.indexOf(245)]
                            .drawLayerIndexed(true, arm2X, arm2Y, arm2Overlay);
                    }
                }
            }

            // After frame 25 the centre figure is drawn at 101,221, its overlay switching between
            // 21 and 22 every two frames.
            if (frameTick > 25) {
                SpriteBank.sprites[SpriteBank.indexOf(centreSprite)]
                    .drawLayerIndexed(true, 101, 221, -1);
                SpriteBank.sprites[SpriteBank.indexOf(centreSprite)]
                    .drawLayerIndexed(true, 101, 221, frameTick / 2 % 2 == 1 ? 21 : 22);
            }

            // A mirrored pair centred on x 101: the first copy at arm1X - 20 and the flipped one
            // at 222 - arm1X. Frame 52 has arm1X 240, giving 220 and -18.
            if (SceneRenderer.inRange(52, 87, frameTick)) {
                SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                    .drawLayer(true, arm1X - 20, arm1Y);
                SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                    .drawLayer(false, 101 - (arm1X - 101) + 20, arm1Y);
            }

            // From frame 88 the pair closes in, mirrored about 101; arm1X 114 gives 114 and 88.
            // Between them, frames 92..103 alternate images 194 and 195, anchored HCENTER|BOTTOM
            // just below arm1Y.
            if (frameTick >= 88) {
                if (SceneRenderer.inRange(92, 103, frameTick)) {
                    Image imgSlime = SceneRenderer.enemySprite.getImage(
                        frameTick / 2 % 2 == 0 ? 194 : 195);
                    Display2.graphics.drawImage(imgSlime, 101, arm1Y + 5, 33);
                }
                SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                    .drawLayer(true, arm1X, arm1Y);
                SpriteBank.sprites[SpriteBank.indexOf(frameImage)]
                    .drawLayer(false, 101 - (arm1X - 101), arm1Y);
            }
        }

        // Opening-script portraits by step, shown only while a line of text is visible.
        if (!SceneRenderer.textHidden && storyActive) {
            switch (storyPhase) {
                case 1:
                    switch (scriptStep) {
                        case 3:
                        case 5:
                        case 6:
                            Display2.drawTransformed(SceneRenderer.gutSprite.getImage(17),
                                153, 262, 36, 0);
                            break;
                        case 4:
                        case 8:
                            SpriteBank.sprites[SpriteBank.indexOf(74)]
                                .drawLayer(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
                            break;
                    }
                    SceneRenderer.updateText(
                        SceneRenderer.currentText, 1670146, frameTick);
                    break;
            }
        }

        SceneRenderer.drawScore();
        // hudCount and hudMaxCount stay 0 until a story step sets them, and keep their last values
        // after that.
        SceneRenderer.drawHud(Display2.graphics, hudCount, hudMaxCount, 120);
        if (!storyActive) {
            SceneRenderer.drawTopBar(Display2.graphics, 1, Actor.lives, Actor.energy);
        }
        // Each spotlight window draws the mask image sized to the clip set at the top of this
        // method, darkening everything outside the square.
        if (storyActive && storyPhase == 2) {
            if (SceneRenderer.inRange(120, 121, frameTick)) {
                drawMaskedImage(SceneRenderer.miscSprite.getImage(46), spotlightX, spotlightY);
            }
            if (SceneRenderer.inRange(122, 123, frameTick)) {
                drawMaskedImage(SceneRenderer.miscSprite.getImage(45), spotlightX, spotlightY);
            }
            if (SceneRenderer.inRange(124, 125, frameTick)) {
                drawMaskedImage(SceneRenderer.miscSprite.getImage(44), spotlightX, spotlightY);
            }
            if (SceneRenderer.inRange(126, 127, frameTick)) {
                drawMaskedImage(SceneRenderer.miscSprite.getImage(43), spotlightX, spotlightY);
            }
            if (SceneRenderer.inRange(128, 129, frameTick)) {
                drawMaskedImage(SceneRenderer.miscSprite.getImage(47), spotlightX, spotlightY);
            }
            if (SceneRenderer.inRange(130, 144, frameTick)) {
                drawMaskedImage(SceneRenderer.miscSprite.getImage(43), spotlightX, spotlightY);
            }
            if (SceneRenderer.inRange(145, 146, frameTick)) {
                drawMaskedImage(SceneRenderer.miscSprite.getImage(47), spotlightX, spotlightY);
            }
        }
        if (introPlaying) {
            SceneRenderer.drawLevelCard(mode, Actor.lives, frameTick, 100, 160);
        }
        if (gameOver) {
            SceneRenderer.drawLevelPanel(51, 144, frameTick);
        }
        // Closing portraits alternate sides per line; the clip is first widened to the full screen
        // because the spotlight may have narrowed it.
        if (storyPhase == 2 && !SceneRenderer.textHidden) {
            Display2.graphics.setClip(0, 0, 240, 320);
            switch (scriptStep) {
                case 1:
                    SpriteBank.sprites[SpriteBank.indexOf(66)]
                        .drawLayer(false,
                            40,
                            262 - SpriteBank.sprites[SpriteBank.indexOf(66)].mapHeight / 2);
                    break;
                case 2:
                    SpriteBank.sprites[SpriteBank.indexOf(80)]
                        .drawLayer(true,
                            200,
                            262 - SpriteBank.sprites[SpriteBank.indexOf(80)].mapHeight / 2);
                    break;
                case 3:
                    SpriteBank.sprites[SpriteBank.indexOf(66)]
                        .drawLayer(false,
                            40,
                            262 - SpriteBank.sprites[SpriteBank.indexOf(66)].mapHeight / 2);
                    break;
            }
            SceneRenderer.updateText(SceneRenderer.currentText, 1670146, frameTick);
        }
        SceneRenderer.updateFade();
    }

    /**
     * Losing all energy costs one from Actor.lives, the life count. While that stays 0 or
     * above, energy refills to 10 and the intro replays, which resets the stage. Below 0 the end
     * dialog is raised, and with storyUnlocked outside demo mode state 70 is requested. Gameplay
     * then stops while frameTick keeps counting for the dialog.
     */
    private void checkGameOver() {
        if (Actor.energy > 0) return;
        if (Actor.energy <= 0) {
            Actor.lives--;
        }
        // Lives 2 with energy used up drops to 1 and replays the intro; from 0 it drops to -1 and
        // the game ends.
        if (Actor.lives >= 0) {
            Actor.energy = 10;
            introPlaying = true;
            frameTick = 0;
            return;
        }
        // Records the current screen as nextLevel and sets the two MainGame values before
        // requesting state 70.
        if (MainGame.storyUnlocked && !MainGame.demoMode) {
            MainGame.nextLevel = MainGame.currentScreen;
            MainGame.payStage = 2;
            MainGame.difficultyFlag = 1;
            StoryScreen.requestState(70);
        }
        gameOver = true;
        frameTick = 0;
    }

    /**
     * Screen 25 counterpart of update: it runs the same load, pause and intro guards, then the
     * opening script, then lane gameplay. The rest of the call plays out on the same frame the
     * story ends.
     */
    public final void updateLanes() {
        if (storyActive) {
            MainGame.outsideCutscene = false;
        } else {
            MainGame.outsideCutscene = true;
        }
        if (!MainGame.stageLoaded) {
            initStage();
            return;
        }
        if (MainGame.loadProgress < 60) return;
        if (MainGame.pauseOverlay) return;
        // spritesReady also makes paintScene return, so both update and drawing stop together.
        if (SceneRenderer.spritesReady || SceneRenderer.fading) return;
        if (introPlaying) {
            if (frameTick == 11) {
                resetStage();
            }
            if (frameTick == 34) {
                introPlaying = false;
            }
            frameTick++;
            return;
        }
        if (gameOver || levelDone) {
            frameTick++;
            return;
        }

        // Pause phase 1 keeps the story clock running but freezes the script.
        if (storyActive) {
            if (MainGame.pauseOverlay && MainGame.pausePhase == 1) {
                frameTick++;
                return;
            }
            switch (storyPhase) {
                case 1:
                    switch (scriptStep) {
                        // The walker advances until it leaves walking state 2, then the first line
                        // appears.
                        case 1:
                            sprites[4].move();
                            sprites[4].updateScreenPos();
                            if (sprites[4].state != 2) {
                                scriptStep++;
                                SceneRenderer.showText("\u53EF\u6076\uFF0C\u4F60\u4EEC\u7ADF\u7136\u6765\u5230\u4E86\u8FD9\u91CC\uFF01", 10, 275);
                            }
                            break;
                        // dialogIndex rises by one per dismissed line, from 1 up to 6. On the call
                        // where it reaches 6 the text is still hidden, so the same call moves to
                        // step 3 and steps dialogIndex back to 5.
                        case 2:
                            if (SceneRenderer.textHidden && dialogIndex < 6) dialogIndex++;
                            if (dialogIndex == 6 && SceneRenderer.textHidden) {
                                scriptStep++;
                                dialogIndex--;
                                break;
                            }
                            switch (dialogIndex) {
                                case 2:
                                    SceneRenderer.showText("\u5C31\u662F\u4F60\u62FF\u4E86\u6211\u7684\u767E\u5B9D\u888B\u5417\uFF1F", 10, 275);
                                    break;
                                case 3:
                                    SceneRenderer.showText("\u591A\u4E8F\u4F60\u7684\u767E\u5B9D\u888B\uFF0C\u6211\u5DF2\u7ECF\u7EDF\u6CBB\u4E86\u5468\u56F4\u7684\u90E8\u843D\uFF0C\u505A\u4E86\u5927\u914B\u957F\uFF0C\u53EA\u8981\u6709\u767E\u5B9D\u888B\uFF0C\u5F88\u5FEB\u6211\u5C31\u53EF\u4EE5\u7EDF\u6CBB\u5168\u4E16\u754C\u4E86\uFF01", 10, 275);
                                    break;
                                case 4:
                                    SceneRenderer.showText("\u6211\u4EEC\u4E0D\u4F1A\u8BA9\u4F60\u8FD9\u90AA\u6076\u7684\u8BA1\u5212\u8FBE\u6210\u7684\u3002", 10, 275);
                                    break;
                                case 5:
                                    SceneRenderer.showText("\u73B0\u5728\u8FD9\u91CC\u5DF2\u7ECF\u90FD\u5F52\u6211\u7EDF\u6CBB\uFF0C\u4F60\u4EEC\u662F\u9003\u4E0D\u6389\u7684\u4E86\uFF0C\u6211\u8981\u7528\u201C\u53D8\u5927\u653E\u5927\u955C\u201D\u628A\u6211\u7684\u58EB\u5175\u7684\u957F\u77DB\u65E0\u9650\u653E\u5927\uFF0C\u6295\u5411\u4F60\u4EEC\uff0c\u54C8\u54C8\u54C8\u54C8\uFF01", 10, 275);
                                    break;
                            }
                            break;
                        // While the walker is in state 16 it animates: at its timer 7 a line
                        // appears, and once it leaves 16 the next step starts with another line.
                        case 3:
                            if (SceneRenderer.textHidden && dialogIndex == 6) {
                                dialogIndex++;
                                switch (dialogIndex) {
                                    case 7:
                                        SceneRenderer.showText("\u4E0D\u597D\u610F\u601D\uFF0C\u90A3\u597D\u50CF\u662F\u6211\u76840\u5206\u8BD5\u5377\u2026", 10, 275);
                                        break;
                                }
                            }
                            if (SceneRenderer.textHidden && sprites[4].state == 16) {
                                sprites[4].move();
                                sprites[4].updateScreenPos();
                                if (sprites[4].timer == 7) {
                                    SceneRenderer.showText("\u53D8\u5927\u653E\u5927\u955C~\uFF01", 10, 275);
                                    dialogIndex++;
                                }
                                if (sprites[4].state != 16) {
                                    scriptStep++;
                                    SceneRenderer.showText("\u6211\u518D\u638F\u2026", 10, 275);
                                    dialogIndex++;
                                }
                            }
                            break;
                        // Same pattern as step 3, but for the walker's state 18.
                        case 4:
                            if (SceneRenderer.textHidden && dialogIndex == 9) {
                                dialogIndex++;
                                switch (dialogIndex) {
                                    case 10:
                                        SceneRenderer.showText("\u90A3\u662F\u4EBA\u5BB6\u7279\u610F\u85CF\u8D77\u6765\u7684\u94DC\u9523\u70E7\u5462\uFF01", 10, 275);
                                        break;
                                }
                            }
                            if (SceneRenderer.textHidden && sprites[4].state == 18) {
                                sprites[4].move();
                                sprites[4].updateScreenPos();
                                if (sprites[4].timer == 7) {
                                    SceneRenderer.showText("\u53D8\u5927\u653E\u5927\u955C~\uFF01", 10, 275);
                                    dialogIndex++;
                                }
                                if (sprites[4].state != 18) {
                                    SceneRenderer.showText("\u6211\u638F\u6211\u638F\u6211\u638F\u638F\u638F~\uFF01", 10, 275);
                                    dialogIndex++;
                                    scriptStep++;
                                }
                            }
                            break;
                        // The slide stays up until slideStep passes 20 with dialogIndex at 12.
                        // After that, the walker's state 19 animation reopens the slide with
                        // counts 5 of 13 at timer 7.
                        case 5:
                            if (SceneRenderer.textHidden && dialogIndex == 12 && SceneRenderer.slideStep > 20) {
                                dialogIndex++;
                                SceneRenderer.slideShowing = false;
                                switch (dialogIndex) {
                                    case 13:
                                        SceneRenderer.showText("\u54C8\u54C8\uFF0C\u8FD9\u6B21\u6CA1\u9519\u4E86\uFF0C\u653B\u51FB\uFF01", 10, 275);
                                        break;
                                }
                            }
                            if (!SceneRenderer.slideShowing && SceneRenderer.textHidden) {
                                if (sprites[4].state == 19) {
                                    sprites[4].move();
                                    sprites[4].updateScreenPos();
                                    if (sprites[4].timer == 7) {
                                        SceneRenderer.slideShowing = true;
                                        hudCount = 13;
                                        hudMaxCount = 5;
                                        SceneRenderer.showText("\u53D8\u5927\u653E\u5927\u955C~\uFF01", 10, 275);
                                        dialogIndex++;
                                    }
                                    // Leaving state 19 turns on the targets and sets the walker to
                                    // state 2. It then walks left 6 px per frame, and the step
                                    // ends once its screenX drops below -20.
                                    if (sprites[4].state != 19) {
                                        showTargets = true;
                                        sprites[4].setState(2);
                                        sprites[4].moveDir = 1;
                                        sprites[4].posX -= 6;
                                        sprites[4].updateScreenPos();
                                    }
                                }
                                if (sprites[4].state == 2) {
                                    sprites[4].chooseFrame();
                                    sprites[4].updateOverlay();
                                    sprites[4].updateScreenPos();
                                    sprites[4].posX -= 6;
                                    if (sprites[4].screenX < -20) {
                                        scriptStep++;
                                        SceneRenderer.showText("\u7528\u201C\u7F29\u5C0F\u7535\u7B52\u201D\uFF0C\u628A\u6295\u63B7\u7684\u98DE\u77DB\u53D8\u5230\u6700\u5C0F\uFF01", 10, 275);
                                        dialogIndex++;
                                    }
                                }
                            }
                            break;
                        // Same slide timing as the screen 29 script: counts 4 of 9 at player tick
                        // 10, closed after tick 40. Here the tick is advanced by this step itself.
                        case 6:
                            if (SceneRenderer.textHidden) {
                                if (player.state != 29) player.setState(29);
                                player.updateAnimation();
                                player.move();
                                if (player.state == 29 && player.tick == 10) {
                                    SceneRenderer.slideShowing = true;
                                    hudMaxCount = 4;
                                    hudCount = 9;
                                }
                                if (player.state == 29 && player.tick > 40) {
                                    SceneRenderer.slideShowing = false;
                                    SceneRenderer.showText("\u5927\u5BB6\u540C\u5FC3\u534F\u529B\u4E00\u8D77\u6253\u8D25\u4ED6\uFF01", 10, 275);
                                    dialogIndex++;
                                    scriptStep++;
                                }
                                player.tick++;
                            }
                            break;
                        case 7:
                            if (SceneRenderer.textHidden) {
                                SceneRenderer.showHint(7);
                                scriptStep++;
                            }
                            break;
                        // Dismissing the hint starts the game timer and ends the story, returning
                        // the player to idle.
                        case 8:
                            if (!SceneRenderer.hintShowing) {
                                MainGame.timerRunning = true;
                                storyActive = false;
                                player.setState(18);
                                player.updateAnimation();
                            }
                            break;
                    }
                    break;
                case 2:
                    switch (scriptStep) {
                        case 1:
                            sprites[4].move();
                            sprites[4].updateScreenPos();
                            if (sprites[4].state != 2) {
                                scriptStep++;
                                SceneRenderer.showText("\u53EF\u6076\uFF0C\u4F60\u4EEC\u7ADF\u7136\u6765\u5230\u4E86\u8FD9\u91CC\uFF01", 10, 275);
                            }
                            break;
                    }
                    break;
            }

            frameTick++;
            // Returns only while the story continues; on the call that ends it, gameplay runs at
            // once.
            if (storyActive) return;
        }

        if (MainGame.demoMode) {
            prevSecond = SceneRenderer.elapsedSeconds;
            SceneRenderer.updateElapsed();
            if (SceneRenderer.elapsedSeconds > 0 &&
                SceneRenderer.elapsedSeconds % 5 == 0 &&
                prevSecond < SceneRenderer.elapsedSeconds) {
                SceneRenderer.addScore();
            }
        }

        // Recomputed before drawing so banners and targets bob with frame parity.
        bobOffset = frameTick % 2 == 0 ? 1 : 0;
        handleInput();

        // clampInt with bounds 1 and 4 is applied to handleInput's unbounded lane steps before the
        // player is placed at 40 * lane + 20.
        laneIndex = SceneRenderer.clampInt(1, 4, laneIndex);
        player.posX = 40 * laneIndex + 20;

        player.updateAnimation();
        player.configureState();
        player.move();
        player.tick++;

        int i;
        // Each thrower 0..3 rolls for each of the four lanes while at most one lance is active. A
        // lance in another lane below y 170 allows a counted follow-up throw, and with none active
        // an opening throw can happen.
        for (i = 0; i < sprites.length - 1; i++) {
            if (sprites[i] != null) {
                int j;
                for (j = 0; j < 4; j++) {
                    if (activeLances <= 1) {
                        if (lanceActive[j] && lanceY[j] > 170 && j != i && SceneRenderer.chanceOneIn(3)) {
                            sprites[i].setState(3);
                            lanceCount++;
                            activeLances++;
                        }
                        if (activeLances == 0 && SceneRenderer.chanceOneIn(4)) {
                            sprites[i].setState(3);
                            activeLances++;
                        }
                    }
                }

                sprites[i].move();
                sprites[i].updateScreenPos();

                // A throw only becomes a lance at thrower timer 4, starting at y 75.
                if (sprites[i].state == 3 && sprites[i].timer == 4) {
                    lanceActive[i] = true;
                    lanceY[i] = 75;
                }

                // This loop sits inside the thrower loop, so each active lance moves, 1 or 2 px
                // per roll, once per non-null thrower; with all four present it moves four times
                // per frame.
                for (j = 0; j < 4; j++) {
                    if (lanceActive[j]) {
                        if (!lanceStopped[j]) {
                            lanceY[j] += SceneRenderer.chanceOneIn(2) ? 1 : 2;
                        }
                        System.currentTimeMillis();

                        // A block holds the lance if the player is in block state past tick 1
                        // while the lance is at y 190..230. frameTick resets because paintScene
                        // plays the stop animation on frames 1..6 and removes the lance at 6.
                        if (laneIndex == j + 1) {
                            if (player.state == 27 && player.tick > 1 && !lanceStopped[j] &&
                                SceneRenderer.inRange(190, 230, lanceY[j])) {
                                lanceStopped[j] = true;
                                frameTick = 0;
                            }
                            // An unblocked lance at y 231..275 in the player's lane hits the
                            // player, unless the player's hit flag is already set.
                            if (!lanceStopped[j] && SceneRenderer.inRange(231, 275, lanceY[j]) && !lanceHit[4]) {
                                lanceStopped[j] = false;
                                lanceActive[j] = false;
                                lanceHit[4] = true;
                                hitTimer = 0;
                                activeLances--;
                                Actor.energy -= 2 * MainGame.difficultyFlag;
                            }
                        }

                        // A lance passing y 275 hits its own lane's ground target and costs the
                        // same energy as hitting the player.
                        if (lanceActive[j] && !lanceHit[j] && lanceY[j] > 275) {
                            lanceActive[j] = false;
                            lanceHit[j] = true;
                            hitTimer = 0;
                            activeLances--;
                            Actor.energy -= 2 * MainGame.difficultyFlag;
                        }

                        if (lanceY[j] > 340) {
                            lanceActive[j] = false;
                            activeLances--;
                        }
                    }
                }
            }
        }

        // Only the first set flag advances hitTimer each frame, and clears after it passes 5.
        // hitTimer is not reset when a flag clears, so any other flag still set clears on the next
        // frame it is reached.
        for (i = 0; i < lanceHit.length; i++) {
            if (lanceHit[i]) {
                if (hitTimer > 5) lanceHit[i] = false;
                hitTimer++;
                break;
            }
        }

        checkGameOver();

        if (!MainGame.demoMode) {
            System.out.println("lancecount:" + lanceCount);
            // Outliving more than lanceLimit (30) counted throws ends the stage. levelDone stops
            // further updates, and unlockedLevel rises to currentScreen - 20 + 1 (6 for screen
            // 25), but only when it is below both that value and 10.
            if (lanceCount > lanceLimit) {
                levelDone = true;
                if (MainGame.unlockedLevel < 10 &&
                    MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1) {
                    MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                    MainGame.saveUnlockedLevel();
                }
                frameTick = 0;
            }
        }

        frameTick++;
    }

    /**
     * Blacks out the screen, then clips later drawing to a size-by-size square around 101,205.
     * Size 140 gives clip 31,135,140,140, and size 0 an empty clip.
     */
    private void setSpotlight(int x, int y, int size) {
        Display2.fillScreen(0);
        spotlightX = 101;
        spotlightY = 205;
        Display2.graphics.setClip(spotlightX - size / 2, spotlightY - size / 2, size, size);
    }

    /**
     * The first copy is anchored RIGHT|BOTTOM at the point, and the next three calls pass the
     * other corner anchors 36, 20 and 24. The final setClip undoes setSpotlight's clip.
     */
    private static void drawMaskedImage(Image img, int x, int y) {
        Display2.graphics.drawImage(img, x, y, 40);
        Display2.drawTransformed(img, x, y, 36, 2);
        Display2.drawTransformed(img, x, y, 20, 3);
        Display2.drawTransformed(img, x, y, 24, 6);
        Display2.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Lane i's target sits at x (i + 1) * 40 + 8, so 48 for lane 0, at y 110 plus the bob.
     */
    private void drawTargets() {
        for (int i = 0; i < 4; i++) {
            Display2.drawMirrored(SceneRenderer.enemySprite.getImage(88), (i + 1) * 40 + 20 - 10 - 2, 110 + bobOffset, 1);
        }
    }

    /**
     * Banners are 2 px right of the targets, at (i + 1) * 40 + 10, and 20 px lower at y 130.
     */
    private void drawBanners() {
        for (int i = 0; i < 4; i++) {
            Display2.drawMirrored(SceneRenderer.miscSprite.getImage(30), (i + 1) * 40 + 20 - 10, 130 + bobOffset, 0);
        }
    }

    /**
     * Draws screen 25: background, perches and throwers, lances, the player and ground targets,
     * story portraits, then HUD and panels. It also ends blocked lances, so lane state changes
     * here as well as in updateLanes.
     */
    protected final void paintScene(Graphics g) {
        if (SceneRenderer.spritesReady) return;
        // Anchor 20 is TOP|LEFT, so the background fills the screen from 0,0.
        g.drawImage(SceneRenderer.miscSprite.getImage(57), 0, 0, 20);

        // Each thrower stands on a perch drawn 15 px left and 5 px above its screen position.
        for (int i = 0; i < sprites.length - 1; i++) {
            if (sprites[i] != null) {
                // Sprite ids 183 and 184 lower the perch under the creature by 5 and 10 px.
                switch (sprites[i].spriteId) {
                    case 183:
                        perchOffset = 5;
                        break;
                    case 184:
                        perchOffset = 10;
                        break;
                    default:
                        perchOffset = 0;
                        break;
                }
                g.drawImage(
                    SceneRenderer.miscSprite.getImage(31),
                    sprites[i].screenX - 15,
                    sprites[i].screenY - 5 + perchOffset,
                    20);
                sprites[i].drawPlain();
            }
        }

        if (sprites[4] != null) sprites[4].drawPlain();
        if (!storyActive) {
            drawBanners();
            // Each lance is drawn in two clipped passes: above y 131 with overlay 21, and from 131
            // down with overlay 22 or the stop animation, so it changes look where it passes the
            // banner row.
            for (int lane = 0; lane < 4; lane++) {
                Display2.graphics.setClip(0, 0, 240, 131);
                if (lanceActive[lane]) {
                    SpriteBank.sprites[SpriteBank.indexOf(46)]
                        .drawLayerIndexed(true, lanceX[lane], lanceY[lane], 21);
                }
                Display2.graphics.setClip(0, 0, 240, 320);

                // While a lane's lance is at y 118..139, image 89 is drawn over that lane's
                // target; lane 0 gives x 40.
                if (SceneRenderer.inRange(118, 139, lanceY[lane])) {
                    Display2.drawMirrored(
                        SceneRenderer.enemySprite.getImage(89),
                        (lane + 1) * 40 + 20 - 18 - 2,
                        105 + bobOffset,
                        0);
                }

                Display2.graphics.setClip(0, 131, 240, 320);
                if (lanceActive[lane]) {
                    if (lanceStopped[lane]) {
                        // Blocked lances blink on frameTick, which the block reset to 0: overlay
                        // 22 on frame 1, 21 on frames 3 and 5, nothing on the others. On frame 6
                        // the lance is removed and activeLances drops.
                        switch (frameTick) {
                            case 1:
                                SpriteBank.sprites[SpriteBank.indexOf(46)]
                                    .drawLayerIndexed(true, lanceX[lane], lanceY[lane], 22);
                                break;
                            case 3:
                            case 5:
                                SpriteBank.sprites[SpriteBank.indexOf(46)]
                                    .drawLayerIndexed(true, lanceX[lane], lanceY[lane], 21);
                                break;
                            case 6:
                                lanceStopped[lane] = false;
                                lanceActive[lane] = false;
                                activeLances--;
                                break;
                        }
                    } else {
                        SpriteBank.sprites[SpriteBank.indexOf(46)]
                            .drawLayerIndexed(true, lanceX[lane], lanceY[lane], 22);
                    }
                }
                Display2.graphics.setClip(0, 0, 240, 320);
            }
            drawTargets();
        }

        // A hit figure shows only on odd hitTimer values, so it blinks until its flag clears;
        // during the story the player is always drawn.
        if (!lanceHit[4] ||
            (lanceHit[4] && hitTimer % 2 == 1) ||
            storyActive) {
            player.draw();
        }

        // Ground targets for lanes 1..4 sit at x 60, 100, 140 and 180, drawn up from the bottom
        // edge.
        if (!lanceHit[0] ||
            (lanceHit[0] && hitTimer % 2 == 1)) {
            SpriteBank.sprites[SpriteBank.indexOf(82)]
                .drawLayer(true, 60, 320);
        }
        if (!lanceHit[1] ||
            (lanceHit[1] && hitTimer % 2 == 1)) {
            SpriteBank.sprites[SpriteBank.indexOf(171)]
                .drawLayer(true, 100, 320);
        }
        if (!lanceHit[2] ||
            (lanceHit[2] && hitTimer % 2 == 1)) {
            SpriteBank.sprites[SpriteBank.indexOf(192)]
                .drawLayer(true, 140, 320);
        }
        if (!lanceHit[3] ||
            (lanceHit[3] && hitTimer % 2 == 1)) {
            SpriteBank.sprites[SpriteBank.indexOf(214)]
                .drawLayer(true, 180, 320);
        }

        if (storyActive) {
            switch (storyPhase) {
                case 1:
                    if (showTargets) {
                        drawBanners();
                        drawTargets();
                    }
                    // For script steps 1..7, a visible line shows the portrait chosen by
                    // dialogIndex and the dialog bar anchored LEFT|BOTTOM at 0,320. The HUD is
                    // drawn at y 200.
                    switch (scriptStep) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            if (!SceneRenderer.textHidden) {
                                switch (dialogIndex) {
                                    case 1:
                                        Display2.drawTransformed(
                                            SceneRenderer.gutSprite.getImage(15),
                                            153,
                                            262,
                                            36,
                                            0);
                                        break;
                                    case 2:
                                    case 14:
                                    case 15:
                                        SpriteBank.sprites[SpriteBank.indexOf(74)]
                                            .drawLayer(false,
                                                40,
                                                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
                                        break;
                                    case 3:
                                    case 5:
                                        Display2.drawTransformed(
                                            SceneRenderer.gutSprite.getImage(17),
                                            153,
                                            262,
                                            36,
                                            0);
                                        break;
                                    case 4:
                                        SpriteBank.sprites[SpriteBank.indexOf(74)]
                                            .drawLayer(false,
                                                40,
                                                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
                                        break;
                                    case 6:
                                    case 8:
                                    case 9:
                                    case 13:
                                        Display2.drawTransformed(
                                            SceneRenderer.gutSprite.getImage(15),
                                            153,
                                            262,
                                            36,
                                            0);
                                        break;
                                    case 7:
                                        SpriteBank.sprites[SpriteBank.indexOf(97)]
                                            .drawLayer(false,
                                                40,
                                                262 - SpriteBank.sprites[SpriteBank.indexOf(97)].mapHeight / 2);
                                        break;
                                    case 10:
                                        SpriteBank.sprites[SpriteBank.indexOf(74)]
                                            .drawLayer(false,
                                                40,
                                                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
                                        break;
                                    case 11:
                                    case 12:
                                        Display2.drawTransformed(
                                            SceneRenderer.gutSprite.getImage(17),
                                            153,
                                            262,
                                            36,
                                            0);
                                        break;
                                }
                                g.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
                                SceneRenderer.updateText(SceneRenderer.currentText, 1670146, frameTick);
                            }
                            SceneRenderer.drawHud(g, hudCount, hudMaxCount, 200);
                            break;
                    }
                    break;
            }
            SceneRenderer.drawHint();
        }

        SceneRenderer.drawScore();
        SceneRenderer.drawTopBar(g, 1, Actor.lives, Actor.energy);

        if (introPlaying) {
            SceneRenderer.drawLevelCard(mode, Actor.lives, frameTick, 100, 160);
        }
        if (levelDone) {
            SceneRenderer.drawStageHud(53, 144, frameTick);
        }
        if (gameOver) {
            SceneRenderer.drawLevelPanel(51, 144, frameTick);
        }
        SceneRenderer.updateFade();
    }

    /**
     * Both screens' scripts read storyPhase and scriptStep, which are set here with storyActive.
     */
    private void startStory(int phase) {
        storyPhase = phase;
        storyActive = true;
        switch (MainGame.currentScreen) {
            // Starting at step 1 with dialogIndex 1 lines up with updateLanes' step 2, which
            // counts dialogIndex up to 6.
            case 25:
                switch (storyPhase) {
                    case 1:
                        scriptStep = 1;
                        SceneRenderer.startFade(false);
                        dialogIndex = 1;
                        break;
                }
                break;
            case 29:
                switch (storyPhase) {
                    // Places the thrower off screen left and the boss below the screen in state
                    // 29, so render's steps 1 and 2 can bring them in.
                    case 1:
                        scriptStep = 1;
                        sprites[0].posX = -20;
                        sprites[1].posY = 340;
                        sprites[1].setState(29);
                        break;
                    // The closing phase unlocks the next level the same way a screen 25 win does:
                    // screen 29 gives 29 - 20 + 1 = 10, applied only while unlockedLevel is below
                    // 10.
                    case 2:
                        scriptStep = 0;
                        SceneRenderer.playSound("2.6");
                        if (MainGame.unlockedLevel < 10 &&
                            MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1) {
                            MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                            MainGame.saveUnlockedLevel();
                        }
                        break;
                }
                break;
        }
    }
}
