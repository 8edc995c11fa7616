/*
 * Runs one game tick of a side-scrolling stage whose behaviour is chosen by `mode`. Each mode
 * branch advances the player and the fixed-slot `enemies` array, tests projectiles
 * (`speechBubble`, `player.effect`) and hitboxes against the player's `bodyRect`, and changes mode
 * when the player passes set x positions. Modes 2 to 4 add a timed aiming throw at enemy slot 0,
 * and mode 5 is a boss fight that ends the level. After the branch, shared steps run in a fixed
 * order: camera follow, HUD placement, lives and energy handling with respawn, `player.move()` and
 * screen-position refresh. State is shared through static fields of `MainGame`, `SceneRenderer`
 * and `Actor`, so other code sees these changes on the same tick.
 */
package game;

import core.engine.ui.Display2;
import core.engine.ui.MathUtil;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Keeps all per-stage progress in instance fields and animation counters in static fields;
 * `update3` is its single per-tick entry point and assumes `player`, `enemies` and `hud` are
 * already set.
 */
public final class SceneRenderer2 {

    private Creature creature;
    private int[] buffer;
    private Rect firstRect;
    private Rect secondRect;
    private boolean finished = false;
    private boolean finished2 = false;
    private boolean finished3 = false;
    private boolean aborted = false;
    private int speed = 4;
    private int index = 0;
    private boolean failed;
    private int phase2 = 0;
    private int stepSize = 4;
    private int elapsed = 0;
    private boolean hasBoss = false;
    private int bonusPoints = 0;
    private boolean bossDefeated = false;
    private int cloud1X = 250;
    private int cloud2X = 250;
    private int cloud2Y = 100;
    private boolean allSlotsEmpty = false;
    private boolean cleared = false;
    private int endPose = 3;
    private boolean levelFinished;
    public static boolean debugMode = false;
    private Image arrowImage;
    private Actor player;
    private int heroType;
    private static Overlay hud;
    private static Overlay anchorSprite;
    private static int animFrame = 0;
    private static int animFrame2 = 0;
    public static int animTick2 = 0;
    /**
     * Slots are fixed roles: slot 0 is the target of the aiming throw and the mode-5 boss, slots 3
     * to 5 deal contact damage in mode 1, and slots 10 to 13 are filled on demand in mode 4; a
     * null slot is skipped everywhere.
     */
    private Creature[] enemies;
    /**
     * Selects the branch in `update3`; modes 1 to 7 are handled, and any other value runs only the
     * shared steps after the switch.
     */
    private int mode;
    /**
     * Set once the player passes a checkpoint (x 1083 in mode 1, x 870 in mode 4); on respawn it
     * picks the later restart point instead of the stage start.
     */
    private boolean aiming;
    /**
     * While true the story sequence runs instead of gameplay, sound is switched off and the camera
     * does not follow the hero.
     */
    private boolean inTransition;
    /**
     * The mode-4 walk toward x 787 only runs while this is below 4.
     */
    private int phase;
    public static boolean debugMode2 = false;
    /**
     * Counts projectile hits on the boss's lower zone in mode 5; the third hit shows a hint label
     * and starts stage 5.
     */
    private int airstrikeCount;
    /**
     * Aiming angle for the throw, swept between 20 and 40 in steps of 2; it is also the angle
     * passed to `MathUtil.sinScaled`/`cosScaled` for the throw's path.
     */
    private int bubbleWidth;
    /**
     * Direction of the angle sweep: true counts `bubbleWidth` up, false counts it down.
     */
    private boolean playerTurn;
    /**
     * Set by a hit on the boss's upper zone; it drives a short shake through `comboTimer` until
     * `animFrame2` passes 8.
     */
    private boolean exitFlag;
    /**
     * True while the boss recoils after an upper-zone hit; it blocks new boss attacks and further
     * projectile hits until the recoil ends.
     */
    private boolean hintShown;
    /**
     * Shake offset during `exitFlag`, flipping between -1 and 1 on alternate frames and reset to 0
     * when the shake ends.
     */
    private int comboTimer;
    /**
     * Offset built up during the recoil: +4 per frame for frames 0 to 15 and -4 per frame for
     * frames 25 to 40.
     */
    private int hitCount;
    /**
     * Offset used by the boss defeat animation: +8 per frame early on, -8 back, then +15 per frame
     * while the boss falls.
     */
    private int deathCount;
    /**
     * Upper-zone hits counted this tick; it is consumed on the same tick, where it lowers the
     * boss's `cooldown` by one.
     */
    private int chainCount;

    /**
     * Must run once per frame; it reads key state from `Display2.keyCode` and may call
     * `setMode`/`startStage`, which reconfigure the fields this method reads later in the same
     * tick.
     */
    protected final void update3() {
        if (this.inTransition) {
            MainGame.soundOn = false;
        } else {
            MainGame.soundOn = true;
        }
        // Until the stage tip has been shown, each tick only runs `initStage`, and even the HUD is
        // not placed.
        if (!MainGame.tipShown) {
            this.initStage();
            return;
        }

        // The HUD is placed one unit above the viewport before the early returns below, so it
        // stays attached to the view while gameplay is paused.
        this.hud.x = SceneRenderer.viewport.x;
        this.hud.y = SceneRenderer.viewport.y - SceneRenderer.unitSize;
        if (MainGame.coinTarget < 60) {
            return;
        }
        if (MainGame.debugOverlay) {
            return;
        }

        // `debugMode` is set when the game-over screen is shown, so after a game over every tick
        // only counts `animTick2` and the stage stops updating.
        if (debugMode) {
            animTick2++;
        } else if (!this.levelFinished) {
            if (SceneRenderer.ready) {
                return;
            }

            // Skips gameplay on tick 1 while the renderer is still fading, so nothing moves before
            // the fade is under way.
            if (animTick2 == 1 && SceneRenderer.fading) {
                return;
            }

            switch (mode) {
                case 1:
                    // If the story ends during this tick, play continues in the same tick;
                    // otherwise the rest of the mode is skipped.
                    if (this.inTransition) {
                        this.updateStory();
                        if (this.inTransition) {
                            break;
                        }
                    }
                    // Once the player reaches x 867, enemy slot 5 keeps turning to face the
                    // player.
                    if (this.player.posX >= 867 && enemies[5] != null) {

                        if (this.player.posX > enemies[5].posX) {
                            enemies[5].facingRight = true;
                        } else {
                            enemies[5].facingRight = false;
                        }
                    }
                    // Reaching x 1250 moves on to mode 2 and stage 2; the rest of this tick still
                    // runs the mode-1 logic below.
                    if (this.player.posX >= 1250) {
                        this.setMode(2);
                        this.startStage(2);
                    }
                    // Passing x 1083 sets the checkpoint, so a later respawn in mode 1 puts the
                    // player at (1083, 223) instead of (100, 256).
                    if (this.player.posX > 1083) {
                        aiming = true;
                    }
                    // Only slots 3 to 5 deal contact damage here; the player is not hit again
                    // while in state 12, 6 or 19.
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            enemies[i].update();
                            if (SceneRenderer.inRange(3, 5, i) && Rect.intersects(this.player.bodyRect, enemies[i].hitbox) && this.player.state != 12 && this.player.state != 6 && this.player.state != 19) {
                                // The player is turned to face the enemy that hit it: if the
                                // player is right of the enemy, it faces left.
                                if (this.player.posX > enemies[i].posX) {
                                    this.player.facingRight = false;
                                } else {
                                    this.player.facingRight = true;
                                }
                                this.player.setState(12);
                                enemies[i].setState(1);
                            }
                        }
                    }
                    // Player physics runs after the enemy updates, so contact checks this tick use
                    // the player's position from before it moved.
                    this.player.updatePhysics();
                    this.moveEntities(this.player.posX, this.player.posY - 10, 10);

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] == null || this.enemies[i].speechBubble == null) {
                            continue;
                        }
                        // only the first projectile that touches the player is handled this tick
                        if (this.player.bodyRect.contains(this.enemies[i].speechBubble.x, this.enemies[i].speechBubble.y) && this.player.state != 19) {

                            // Kind 3 always hurts. Kind 7 first turns a type-4 shooter that is
                            // left of the player to face right, then falls through into the kind-9
                            // handling, which hurts only if the player is not in state 6. Other
                            // kinds are left in place.
                            switch (this.enemies[i].speechBubble.kind) {
                                case 3:

                                    this.player.setState(12);

                                    this.enemies[i].speechBubble = null;
                                    break;
                                case 7:

                                    if (this.enemies[i].type == 4) {
                                        if (this.enemies[i].posX < this.player.posX) {
                                            this.enemies[i].facingRight = true;
                                        }
                                    }
                                case 9:

                                    if (this.player.state != 6) {
                                        this.player.setState(12);
                                        this.enemies[i].speechBubble = null;
                                    }
                                    break;
                            }
                            break;
                        }

                        // Only reached when the projectile missed the player; it is dropped once
                        // its screen x leaves 0 to 320.
                        if (!SceneRenderer.inRange(0, 320, this.enemies[i].speechBubble.screenX)) {
                            this.enemies[i].speechBubble = null;
                        }
                    }

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] == null) {
                            continue;
                        }
                        // An enemy in state 2 attacks when either edge of the player (`posX` ±
                        // `halfWidth`) falls between its `reachFar` and `reachNear` bounds, which
                        // are refreshed from the player's y first. Types 1 and 2 switch to state 3
                        // and type 3 to state 15. A player in state 6 or 12, or frozen, is
                        // ignored.
                        switch (this.enemies[i].state) {
                            case 2:
                                this.enemies[i].updateReach(this.player.posY);
                                if ((SceneRenderer.inRange(this.enemies[i].reachFar, this.enemies[i].reachNear, this.player.posX + this.player.halfWidth) || SceneRenderer.inRange(this.enemies[i].reachFar, this.enemies[i].reachNear, this.player.posX - this.player.halfWidth)) && this.player.state != 6 && this.player.state != 12 && !this.player.frozen) {
                                    switch (this.enemies[i].type) {
                                        case 1:
                                        case 2:
                                            this.enemies[i].setState(3);
                                            break;
                                        case 3:
                                            this.enemies[i].setState(15);
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
                case 2:
                case 3:
                case 4:
                    if (this.inTransition) {
                        this.updateStory();
                        if (this.inTransition) {
                            break;
                        }
                    }

                    switch (mode) {
                        case 2:
                        case 3:
                            // At x 727, modes 2 and 3 advance with `mode++` (2 becomes 3, 3
                            // becomes 4). In demo mode the next mode is instead picked at random
                            // between 2 and 3 with `SceneRenderer.chance(2)`.
                            if (this.player.posX >= 727) {
                                if (MainGame.demoMode) {
                                    this.setMode(SceneRenderer.chance(2) ? 2 : 3);
                                    this.player.variant = 3;
                                } else {
                                    mode++;
                                    this.setMode(mode);
                                }
                            }
                            break;
                        case 4:
                            // Reaching x 2480 in mode 4 starts the mode-5 boss; passing x 870 sets
                            // the mode-4 checkpoint used on respawn.
                            if (this.player.posX >= 2480) {
                                this.setMode(5);
                            }
                            if (this.player.posX >= 870) {
                                aiming = true;
                            }
                            break;
                    }

                    // A type-3 slot-0 enemy in state 2 facing right runs 6 px per tick, and the
                    // slot is cleared once it is more than 300 px ahead of the player.
                    if (enemies[0] != null) {
                        enemies[0].tick();
                        switch (enemies[0].type) {
                            case 3:
                                switch (enemies[0].state) {
                                    case 2:
                                        if (enemies[0].facingRight) {
                                            this.player.variant = 0;
                                            enemies[0].posX += 6;
                                        }
                                        if (enemies[0].posX > this.player.posX + 300) {
                                            enemies[0] = null;
                                        }
                                        break;
                                }
                                break;
                        }
                    }

                    if (mode == 4) {
                        // Each mode-4 shooter is created only while its slot is null, so it spawns
                        // once when the player passes its trigger x; thresholds 1120, 1477, 1870
                        // and 2160 fill slots 10, 11, 13 and 12 in that order.
                        if (this.player.posX >= 1120 && enemies[10] == null) {
                            enemies[10] = new Creature(4, 1196, 73, 3);
                            enemies[10].setSpeed(340, 360);
                        }

                        if (this.player.posX >= 867 && enemies[10] != null) {

                            if (this.player.posX > enemies[10].posX) {
                                enemies[10].facingRight = true;
                            } else {
                                enemies[10].facingRight = false;
                            }
                        }

                        if (this.player.posX >= 1477 && enemies[11] == null) {
                            enemies[11] = new Creature(4, 1607, 89, 3);
                            enemies[11].setSpeed(1550, 1600);
                        }
                        if (enemies[11] != null) {

                            if (this.player.posX > enemies[11].posX) {
                                enemies[11].facingRight = true;
                            } else {
                                enemies[11].facingRight = false;
                            }
                        }

                        if (this.player.posX >= 1870 && enemies[13] == null) {
                            enemies[13] = new Creature(4, 1997, 70, 3);
                            enemies[13].setSpeed(1950, 2000);
                        }
                        if (enemies[13] != null) {

                            if (this.player.posX > enemies[13].posX) {
                                enemies[13].facingRight = true;
                            } else {
                                enemies[13].facingRight = false;
                            }
                        }
                        if (this.player.posX >= 2160 && enemies[12] == null) {
                            enemies[12] = new Creature(4, 2285, 82, 3);
                            enemies[12].setSpeed(1950, 2000);
                        }
                        if (enemies[12] != null) {

                            if (this.player.posX > enemies[12].posX) {
                                enemies[12].facingRight = true;
                            } else {
                                enemies[12].facingRight = false;
                            }
                        }

                        // Starts at 1 because slot 0 is handled by the throw and escape logic
                        // above and below.
                        for (int i = 1; i < enemies.length; i++) {
                            if (enemies[i] == null) {
                                continue;
                            }

                            switch (enemies[i].type) {
                                case 4:
                                    switch (enemies[i].variant) {
                                        case 4:
                                            // A variant-4 shooter fires (state 3) when the player
                                            // is within 100 px horizontally and it has no
                                            // projectile already in flight.
                                            if (Math.abs(this.player.posX - enemies[i].posX) < 100 && enemies[i].state != 3 && enemies[i].speechBubble == null) {
                                                enemies[i].setState(3);
                                            }

                                            if (enemies[i].posX < this.player.posX) {
                                                enemies[i].facingRight = true;
                                            }
                                            break;
                                    }
                                    break;
                            }

                            enemies[i].update();

                            // Only variant-0 enemies deal contact damage here, and not while in
                            // state 14 or 4.
                            switch (enemies[i].variant) {
                                case 0:
                                    if (enemies[i].state != 14 && enemies[i].state != 4 && Rect.intersects(this.player.bodyRect, enemies[i].hitbox) && this.player.state != 12 && this.player.state != 6 && this.player.state != 19) {
                                        if (this.player.posX > enemies[i].posX) {
                                            this.player.facingRight = false;
                                        } else {
                                            this.player.facingRight = true;
                                        }

                                        this.player.setState(12);
                                        enemies[i].setState(1);
                                    }
                                    break;
                            }

                            // Enemies that fall below screen y 320 are removed.
                            if (enemies[i].screenY > 320) {
                                enemies[i] = null;
                            }
                        }
                    }
                    this.player.updatePhysics();
                    this.checkHits();

                    switch (mode) {
                        case 2:
                        case 3:

                            // While slot 0 waits in state 2, the player auto-walks right 6 px per
                            // tick. `animFrame % 4` cycles sprites 77, 75, 77, 76. On reaching x
                            // 380 the player is snapped there, set to state 21 and the frame
                            // counter reset; for example, from x 368 it takes two ticks (374, then
                            // 380).
                            if (enemies[0] != null && enemies[0].state == 2 && this.player.posX < 380) {
                                this.player.posX += 6;

                                switch (animFrame % 4) {
                                    case 0:
                                    case 2:
                                        this.player.spriteId = 77;
                                        break;
                                    case 1:
                                        this.player.spriteId = 75;
                                        break;
                                    case 3:
                                        this.player.spriteId = 76;
                                        break;
                                }
                                animFrame++;
                                if (this.player.posX >= 380) {
                                    this.player.posX = 380;
                                    this.player.setState(21);
                                    animFrame = 0;
                                }
                            }
                            break;
                        case 4:

                            if (mode == 4) {
                                // Same auto-walk for mode 4, stopping at x 787, and only while
                                // `phase` is below 4.
                                if (this.player.posX < 787 && this.phase < 4) {
                                    this.player.posX += 6;

                                    switch (animFrame % 4) {
                                        case 0:
                                        case 2:
                                            this.player.spriteId = 77;
                                            break;
                                        case 1:
                                            this.player.spriteId = 75;
                                            break;
                                        case 3:
                                            this.player.spriteId = 76;
                                            break;
                                    }
                                    animFrame++;
                                    if (this.player.posX >= 787) {
                                        this.player.posX = 787;
                                        this.player.setState(21);
                                        animFrame = 0;
                                    }
                                }
                            }
                            break;
                    }

                    // Aiming only works at exactly x 380 or 787; the snap in the auto-walk above
                    // makes these exact values reachable.
                    if ((this.player.posX == 380 && (mode == 2 || mode == 3)) || (this.player.posX == 787 && mode == 4)) {
                        switch (Display2.keyCode) {
                            case -5:
                            case Canvas.KEY_NUM5:
                                // The throw (state 10) starts on key code -5 or the 5 key, and
                                // only while the player stands ready in state 21 and slot 0 is in
                                // state 2 with no projectile out.
                                if (enemies[0] != null && this.player.state == 21 && enemies[0].speechBubble == null && enemies[0].state == 2) {
                                    this.player.setState(10);
                                }
                                break;
                        }
                        switch (this.player.state) {
                            case 1:
                            case 17:
                            case 21:

                                // the aiming angle swings back and forth between 20 and 40
                                if (this.playerTurn) {
                                    this.bubbleWidth += 2;
                                } else {
                                    this.bubbleWidth -= 2;
                                }

                                if (this.bubbleWidth >= 40) {
                                    this.bubbleWidth = 40;
                                    this.playerTurn = false;
                                }

                                if (this.bubbleWidth <= 20) {
                                    this.bubbleWidth = 20;
                                    this.playerTurn = true;
                                }
                                break;
                            case 10:

                                this.player.auxSpriteId = 186;

                                // Ticks 0 to 5 extend the throw by `(1 + tick)` steps along the
                                // aimed angle and ticks 6 to 11 pull it back by `(12 - tick)`, so
                                // the reach goes 1, 2, ..., 6, 6, 5, ..., 1 steps. Facing right
                                // adds a base x offset of 30, and angles above 30 lift the y
                                // offset from 8 to 13.
                                if (SceneRenderer.inRange(0, 5, this.player.tick)) {
                                    this.player.xShift = this.player.facingRight ? 30 + (1 + this.player.tick) * MathUtil.sinScaled(this.bubbleWidth, 30) : -(1 + this.player.tick) * MathUtil.sinScaled(this.bubbleWidth, 30);
                                    this.player.yShift = (1 + this.player.tick) * MathUtil.cosScaled(this.bubbleWidth, 30) + (this.bubbleWidth > 30 ? 13 : 8);
                                }

                                if (SceneRenderer.inRange(6, 11, this.player.tick)) {
                                    // The catch is decided only at tick 6. Since `bubbleWidth` is
                                    // always even, the values 26 to 34 hit whether or not the
                                    // bounds count; on a hit, player state 16 and slot-0 state 5.
                                    // On a miss, tick 8 sets slot 0 to state 10 in mode 4 and to
                                    // state 3 otherwise.
                                    if (this.player.tick == 6 && SceneRenderer.inRange(25, 35, this.bubbleWidth)) {
                                        this.player.setState(16);
                                        enemies[0].setState(5);
                                    } else {
                                        if (this.player.tick == 8) {
                                            if (mode == 4) {
                                                enemies[0].setState(10);
                                            } else {
                                                enemies[0].setState(3);
                                            }
                                        }
                                    }

                                    this.player.xShift = this.player.facingRight ? 30 + (12 - this.player.tick) * MathUtil.sinScaled(this.bubbleWidth, 30) : -(12 - this.player.tick) * MathUtil.sinScaled(this.bubbleWidth, 30);
                                    this.player.yShift = (12 - this.player.tick) * MathUtil.cosScaled(this.bubbleWidth, 30) + (this.bubbleWidth > 30 ? 13 : 8);
                                }
                                break;
                            case 16:

                                // During the pull (player state 16), types 1 and 2 are held for
                                // ticks 0 to 10 and then reeled in over ticks 11 to 21. Each of
                                // those ticks moves slot 0 by one scale-15 step, so the target
                                // travels along the aiming line. Ticks 6, 8 and 10 nudge it with
                                // `offsetX = 8`.
                                switch (enemies[0].type) {
                                    case 1:
                                    case 2:

                                        if (SceneRenderer.inRange(11, 21, this.player.tick)) {
                                            this.player.xShift = this.player.facingRight ? 30 + (22 - this.player.tick) * MathUtil.sinScaled(this.bubbleWidth, 15) : -(22 - this.player.tick) * MathUtil.sinScaled(this.bubbleWidth, 15);
                                            this.player.yShift = (22 - this.player.tick) * MathUtil.cosScaled(this.bubbleWidth, 15) + 8;

                                            enemies[0].posX -= MathUtil.sinScaled(this.bubbleWidth, 15);
                                            enemies[0].posY += MathUtil.cosScaled(this.bubbleWidth, 15);
                                        }

                                        if (SceneRenderer.inRange(0, 10, this.player.tick)) {
                                            this.player.xShift = this.player.facingRight ? 4 * MathUtil.sinScaled(this.bubbleWidth, 50) : -4 * MathUtil.sinScaled(this.bubbleWidth, 50);
                                            this.player.yShift = 4 * MathUtil.cosScaled(this.bubbleWidth, 50) - 5;
                                        }

                                        switch (this.player.tick) {
                                            case 6:
                                            case 8:
                                            case 10:
                                                enemies[0].offsetX = 8;
                                                break;
                                        }
                                        break;
                                    case 3:

                                        // Type 3 is only held, for ticks 0 to 21, and is never
                                        // moved toward the player; it is nudged on every even tick
                                        // from 6 to 18.
                                        if (SceneRenderer.inRange(0, 21, this.player.tick)) {
                                            this.player.xShift = this.player.facingRight ? 4 * MathUtil.sinScaled(this.bubbleWidth, 50) : -4 * MathUtil.sinScaled(this.bubbleWidth, 50);
                                            this.player.yShift = 4 * MathUtil.cosScaled(this.bubbleWidth, 50) - 5;
                                        }

                                        switch (this.player.tick) {
                                            case 6:
                                            case 8:
                                            case 10:
                                            case 12:
                                            case 14:
                                            case 16:
                                            case 18:
                                                this.enemies[0].offsetX = 8;
                                                break;
                                        }
                                        break;
                                }

                                break;
                        }

                        // While slot 0 is in state 7 it is moved to (350, 199) every tick; in mode
                        // 2 this also starts stage 3.
                        if (enemies[0] != null && enemies[0].state == 7) {
                            if (mode == 2) {
                                this.startStage(3);
                            }
                            enemies[0].moveTo(350, 199);
                        }
                    }

                    this.moveEntities(this.player.posX, this.player.posY - 10, 10);

                    // Kind-7 projectiles hit when their hitbox overlaps the player and put the
                    // player in state 12; all other kinds hit only when their point is inside
                    // `bodyRect` and use state 17.
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] == null || this.enemies[i].speechBubble == null) {
                            continue;
                        }
                        switch (this.enemies[i].speechBubble.kind) {

                            case 7:
                                if (Rect.intersects(this.enemies[i].speechBubble.hitbox, this.player.bodyRect)) {
                                    this.player.setState(12);
                                    this.enemies[i].speechBubble = null;
                                }
                                break;
                            default:
                                if (this.player.bodyRect.contains(this.enemies[i].speechBubble.x, this.enemies[i].speechBubble.y)) {
                                    this.player.setState(17);
                                    this.enemies[i].speechBubble = null;
                                }
                                break;
                        }

                        // Kind-4 projectiles that missed are removed once `isExpired()` reports
                        // true.
                        if (this.enemies[i].speechBubble != null) {

                            switch (this.enemies[i].speechBubble.kind) {
                                case 4:
                                    if (this.enemies[i].speechBubble.isExpired()) {
                                        this.enemies[i].speechBubble = null;
                                    }
                                    break;
                            }
                        }
                    }

                    if (enemies[0] != null) {
                        switch (enemies[0].type) {
                            case 1:
                            case 2:
                                // A caught type-1/2 target (state 7) releases the player: the
                                // arrow image is cleared and `playerFlag` set. If the player is at
                                // screen x 120 or more, the view is scrolled so the player sits at
                                // screen x 120.
                                if (enemies[0].state == 7) {
                                    this.player.playerFlag = true;
                                    this.arrowImage = null;
                                    this.player.variant = 0;
                                    if (this.player.screenX >= 120) {
                                        SceneRenderer.setOffset(this.player.posX - 120, SceneRenderer.scrollY);
                                    }
                                }
                                break;
                            case 3:

                                // A type-3 target that gets more than 290 px ahead of the player
                                // has escaped: a label is shown at (10, 275), stage 4 starts and
                                // slot 0 is cleared.
                                if (enemies[0].posX > this.player.posX + 290) {
                                    this.setLabel("他挣脱套物绳子跑掉了，我们快追！", 10, 275);
                                    this.startStage(4);

                                    this.player.playerFlag = true;

                                    enemies[0] = null;
                                }
                                break;
                        }
                        // Slot 0 is also removed once its x leaves the range from
                        // `SceneRenderer.offsetY` to `SceneRenderer.scrollY`.
                        if (enemies[0] != null && !SceneRenderer.inRange(SceneRenderer.offsetY, SceneRenderer.scrollY, enemies[0].posX)) {
                            enemies[0] = null;
                        }
                    }

                    // With no target left, the aiming arrow is hidden and the player is released.
                    if (enemies[0] == null) {
                        this.arrowImage = null;
                        this.player.playerFlag = true;
                    }

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].updateScreenPos();
                        }
                    }
                    break;
                case 5:
                    // The boss logic stops once `SceneRenderer.ready` is set, which happens when
                    // the boss has fallen off screen.
                    if (!SceneRenderer.ready) {
                        if (this.inTransition) {
                            this.updateStory();
                            break;
                        }
                        if (enemies[0] != null) {
                            // The boss animates only while `cooldown` (remaining upper-zone hits)
                            // is above 0; after that, its effect id is cleared so the defeat
                            // sequence below controls it.
                            if (enemies[0].cooldown > 0) {
                                enemies[0].tick();
                            } else {
                                enemies[0].effectId = 0;
                            }
                        }
                        this.player.updatePhysics();
                        // After `timer` passes 30, and when neither recoiling nor already firing,
                        // the boss picks its attack by height: state 9 if it is more than 30 px
                        // below the player's y, state 10 if more than 30 px above, state 3
                        // otherwise.
                        if (enemies[0].timer > 30 && this.hintShown == false && enemies[0].speechBubble == null) {
                            if (enemies[0].posY > this.player.posY + 30) {
                                enemies[0].setState(9);
                            } else {
                                if (enemies[0].posY < this.player.posY - 30) {
                                    enemies[0].setState(10);
                                } else {
                                    enemies[0].setState(3);
                                }
                            }
                        }

                        this.moveEntities(this.player.posX, this.player.posY - 10, 10);

                        if (enemies[0] != null && enemies[0].speechBubble != null) {

                            enemies[0].speechBubble.update();
                        }

                        // Any boss projectile whose hitbox overlaps the player hurts it (state 12)
                        // and is used up.
                        if (enemies[0] != null && enemies[0].speechBubble != null && Rect.intersects(this.player.bodyRect, enemies[0].speechBubble.hitbox)) {

                            this.player.setState(12);

                            enemies[0].speechBubble = null;
                        }

                        if (enemies[0].speechBubble != null) {

                            // Misses are cleared by kind: kind 1 when it goes above the screen
                            // top; kind 4 when it leaves screen x 0 to 320, or when it expires,
                            // with a hit effect 10 px below its point; kind 5 when it leaves the
                            // 0-310 by 0-240 box or `isFinished()` reports true.
                            switch (enemies[0].speechBubble.kind) {
                                case 1:
                                    if (enemies[0].speechBubble.screenY < 0) {
                                        enemies[0].speechBubble = null;
                                    }
                                    break;
                                case 4:
                                    if (!SceneRenderer.inRange(0, 320, enemies[0].speechBubble.screenX)) {
                                        enemies[0].speechBubble = null;
                                        break;
                                    }

                                    if (enemies[0].speechBubble.isExpired()) {
                                        SceneRenderer.startHitEffect(true, enemies[0].speechBubble.x, enemies[0].speechBubble.y + 10);
                                        enemies[0].speechBubble = null;
                                    }
                                    break;
                                case 5:
                                    if (!SceneRenderer.inRange(0, 310, enemies[0].speechBubble.screenX) || !SceneRenderer.inRange(0, 240, enemies[0].speechBubble.screenY)) {
                                        enemies[0].speechBubble = null;
                                        break;
                                    }
                                    if (enemies[0].speechBubble.isFinished()) {
                                        enemies[0].speechBubble = null;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // This check runs before this tick's hit counting below, so the hint
                        // appears on the tick after the third lower-zone hit.
                        if (this.airstrikeCount >= 3) {
                            this.airstrikeCount = 0;
                            this.setLabel("空气炮很难伤害到这个家伙，有没有其他方法呢？", 10, 275);
                            this.startStage(5);
                        }

                        if (this.player.effect != null && this.hintShown == false) {
                            // The player's projectile is tested against two boss zones using its y
                            // + 10. At x ≥ 170 and 70 to 120 it is an upper-zone hit that starts
                            // the shake and queues a cooldown hit. At x ≥ 180 and 135 to 205 it is
                            // a lower-zone hit that counts toward the hint, sets boss state 11 and
                            // shows a hit effect.
                            if (this.player.effect.x >= 170 && SceneRenderer.inRange(70, 120, this.player.effect.y + 10)) {
                                this.chainCount++;
                                this.exitFlag = true;
                                animFrame2 = 0;
                                this.player.effect = null;
                            }
                            // Rechecks for null because an upper-zone hit just above may already
                            // have used up the projectile.
                            if (this.player.effect != null && this.player.effect.x >= 180 && SceneRenderer.inRange(135, 205, this.player.effect.y + 10)) {
                                this.airstrikeCount++;
                                enemies[0].setState(11);
                                SceneRenderer.startHitEffect(true, this.player.effect.x, this.player.effect.y + 10);
                                this.player.effect = null;
                            }
                        }

                        if (enemies[0] != null) {
                            // Each upper-zone hit removes one `cooldown` point and starts the
                            // recoil; for example, with `cooldown` 3, the third hit reaches 0,
                            // cancels the recoil, resets `animFrame2` and starts the defeat
                            // sequence.
                            if (this.chainCount > 0) {
                                enemies[0].cooldown--;
                                this.hintShown = true;
                                this.chainCount = 0;

                                if (enemies[0].cooldown <= 0) {
                                    this.hintShown = false;
                                    animFrame2 = 0;
                                    this.player.variant = 0;
                                }
                            }

                            // Defeat sequence, indexed by `animFrame2`: the offset rises 8 per
                            // frame for frames 0 to 5, a hit effect plays 40 px above the boss at
                            // frame 5, the offset falls back for frames 6 to 12, and after frame
                            // 13 the boss drops 15 px per frame.
                            if (enemies[0].cooldown <= 0) {

                                enemies[0].frame = 149;

                                if (SceneRenderer.inRange(0, 5, animFrame2)) {
                                    this.deathCount += 8;
                                }
                                if (animFrame2 == 5) {
                                    SceneRenderer.startHitEffect(true, enemies[0].posX, enemies[0].posY - 40);
                                }
                                if (SceneRenderer.inRange(6, 12, animFrame2)) {
                                    this.deathCount -= 8;
                                }

                                if (animFrame2 > 13) {
                                    this.deathCount += 15;
                                    enemies[0].posY += 15;
                                }

                                // Once the boss drops below y 350 the level is done. The unlock
                                // becomes `currentScreen - 20 + 1` (for example 4 when
                                // `currentScreen` is 23), but only if that raises it and it is
                                // still below 10. `ready` then stops the boss logic.
                                if (enemies[0].posY > 350) {
                                    this.levelFinished = true;
                                    if (MainGame.unlockedLevel < 10 && MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1) {
                                        MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                                        MainGame.drawLevelSelect();
                                    }
                                    SceneRenderer.ready = true;
                                    animTick2 = 0;
                                }
                                animFrame2++;
                            }
                        }

                        // Recoil runs on `animFrame2`: the offset rises for frames 0 to 15, the
                        // boss shows frame 149 and shakes ±4 px for frames 16 to 25, the offset
                        // falls for 25 to 40, and the recoil ends after 40.
                        if (this.hintShown) {
                            if (SceneRenderer.inRange(0, 15, animFrame2)) {
                                this.hitCount += 4;
                            }
                            if (SceneRenderer.inRange(16, 25, animFrame2)) {
                                enemies[0].frame = 149;
                                enemies[0].posX += animFrame2 % 2 == 0 ? -4 : 4;
                            }
                            if (SceneRenderer.inRange(25, 40, animFrame2)) {
                                this.hitCount -= 4;
                            }
                            if (animFrame2 > 40) {
                                this.hintShown = false;
                            }
                        }

                        if (this.exitFlag) {
                            this.comboTimer = (animFrame2 % 2 == 0 ? -1 : 1);
                            if (animFrame2 > 8) {
                                this.exitFlag = false;
                                this.comboTimer = 0;
                            }
                        }
                        // `animFrame2` only advances here while recoiling or shaking; during the
                        // defeat sequence it is advanced above instead.
                        if (this.hintShown || this.exitFlag) {
                            animFrame2++;
                        }

                        animFrame++;

                        if (enemies[0] != null) {
                            enemies[0].updateScreenPos();
                        }
                    }

                    break;
                case 6:
                    // Mode 6 lets the player walk back in; at x 290 play returns to mode 2 with
                    // the player in state 2, the transition cleared and a repaint requested.
                    if (this.player.posX >= 290) {
                        this.setMode(2);

                        this.player.state = 2;

                        this.inTransition = false;

                        this.player.variant = 3;

                        MainGame.repaintRequested = true;
                    }

                    this.player.updatePhysics();

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].update();
                            this.enemies[i].updateScreenPos();
                        }
                    }
                    break;
                case 7:
                    this.player.updatePhysics();

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].update();
                            this.enemies[i].updateScreenPos();
                        }
                    }

                    // Mode 7 only moves everyone until x 1680, where the mode-5 boss starts.
                    if (this.player.posX >= 1680) {
                        this.setMode(5);
                    }
                    break;
            }

            // The camera follows the hero only outside story transitions, so a cutscene can hold
            // the view still.
            if (!this.inTransition) {
                this.trackHeroHorizontally();
            }

            // The HUD is placed again after the camera may have moved this tick; `anchorSprite`,
            // when present, is kept at the same spot.
            this.hud.x = SceneRenderer.viewport.x;
            this.hud.y = SceneRenderer.viewport.y - SceneRenderer.unitSize;
            if (this.anchorSprite != null) {
                this.anchorSprite.x = this.hud.x;
                this.anchorSprite.y = this.hud.y;
            }

            if (Actor.gameOver) {
                // With no lives left in story mode (and not demo), the game-over screen is shown
                // and `debugMode` freezes further ticks. With lives left, a life is spent only in
                // story mode and energy is refilled to 10.
                if (Actor.gameState <= 0) {
                    if (MainGame.storyUnlocked && !MainGame.demoMode) {
                        MainGame.nextLevel = MainGame.currentScreen;
                        MainGame.payStage = 2;
                        MainGame.difficultyFlag = 1;

                        GameManager.showGameOver(70);

                        debugMode = true;
                        animTick2 = 0;
                    }
                } else if (Actor.gameState > 0) {
                    if (MainGame.storyUnlocked) {
                        Actor.gameState--;
                    }
                    Actor.energy = 10;
                }
                // Outside story mode the player cannot run out: lives are held at 0 and energy
                // raised to 2.
                if (Actor.gameState <= 0 && Actor.energy < 2 && !MainGame.storyUnlocked) {
                    Actor.gameState = 0;
                    Actor.energy = 2;
                }

                // Respawn by mode, after clearing every live projectile. Mode 1 restarts at the
                // checkpoint or the stage start. Modes 2 and 3 go to mode 6. Mode 4 restarts at
                // (875, 232) with the view at 800 to 2496 if the checkpoint was reached, otherwise
                // it goes to mode 6. Mode 5 always falls back to that mode-4 restart.
                if (Actor.gameState >= 0) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && enemies[i].speechBubble != null) {
                            enemies[i].speechBubble = null;
                        }
                    }

                    switch (mode) {
                        case 1:
                            if (aiming) {
                                this.player.reset(1083, 223, this.heroType);
                            } else {
                                this.player.reset(100, 256 , this.heroType);
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].speechBubble != null) {
                                        enemies[i].speechBubble = null;
                                    }
                                }
                            }

                            break;
                        case 2:
                        case 3:
                            this.setMode(6);
                            break;
                        case 4:
                            if (aiming) {
                                this.setMode(4);
                                enemies[0] = null;

                                this.player.reset(875, 232, this.heroType);

                                this.player.variant = 2;
                                SceneRenderer.setOffset(800, 2496);
                            } else {
                                this.setMode(6);
                            }
                            break;
                        case 5:
                            this.setMode(4);
                            SceneRenderer.setOffset(800, 2496);
                            enemies[0] = null;

                            this.player.reset(875, 232, this.heroType);

                            this.player.variant = 2;
                            break;
                    }
                } else {
                    // A negative life count ends the run; the game-over screen only appears in
                    // story mode, but ticks are frozen either way.
                    if (MainGame.storyUnlocked) {
                        MainGame.nextLevel = MainGame.currentScreen;
                        MainGame.payStage = 2;
                        MainGame.difficultyFlag = 1;

                        GameManager.showGameOver(70);
                    }

                    debugMode = true;
                    animTick2 = 0;
                }
            } else {
                // Without a game-over signal, running out of energy is handled the same way: a
                // story-mode game over when no lives remain, otherwise a life is spent (story mode
                // only) and energy refilled to 10.
                if (Actor.energy <= 0) {
                    if (Actor.gameState <= 0) {
                        if (MainGame.storyUnlocked) {
                            MainGame.nextLevel = MainGame.currentScreen;
                            MainGame.payStage = 2;
                            MainGame.difficultyFlag = 1;

                            GameManager.showGameOver(70);

                            debugMode = true;
                            animTick2 = 0;
                        }
                    } else if (Actor.gameState > 0) {
                        if (MainGame.storyUnlocked) {
                            Actor.gameState--;
                        }
                        Actor.energy = 10;
                    }
                }
                if (Actor.gameState <= 0 && Actor.energy < 2 && !MainGame.storyUnlocked) {
                    Actor.gameState = 0;
                    Actor.energy = 2;
                }
            }

            // The player is moved last, after all state changes and respawns, so this tick's
            // `setState`, `reset` and shift values take effect in one step.
            this.player.move();

            for (int i = 0; i < this.enemies.length; i++) {
                if (this.enemies[i] != null) {
                    this.enemies[i].updateScreenPos();
                }
            }

            // `animTick2` wraps back to 0 after 1000, so the tick-1 fade check above applies again
            // on the tick after each wrap.
            if (++animTick2 > 1000) {
                animTick2 = 0;
            }
        } else {
            // After the level is finished, each tick only advances `animTick2`.
            animTick2++;
        }
    }
}
