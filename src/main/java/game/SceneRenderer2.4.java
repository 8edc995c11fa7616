/*
 * Runs one gameplay tick for screens 24 and 27. update() first checks global flags in MainGame and
 * SceneRenderer (tip, coin target, overlay, fade, flash), then runs one of three things: a
 * transition tick, a level-end countdown, or the full step. The full step advances the player and
 * periodically spawns a type 8 creature ahead of it. It then moves and prunes the enemies array
 * and resolves each enemy type's attack range against the player. After that it runs the
 * focusSprite fight and finally places the camera, the creatures and the HUD layers. The static
 * animTick2 counter times every branch and is reset to 0 when the stage ends.
 */
package game;

/**
 * Gameplay scene: each tick updates the hero, the enemies, the boss and the camera.
 */
public final class SceneRenderer2 {
    /**
     * Creature fought in the focusUpdate block; cleared once its state 14 has run past timer 10,
     * which also sets levelFinished.
     */
    private Creature focusSprite;
    private int[] tableData;
    private Camera2 viewBounds;
    private boolean pauseFlag = false;
    private boolean holdFlag = false;
    private boolean skipFlag = false;
    private boolean resumeFlag = false;
    private int stepSize = 4;
    private int scrollOffset = 0;
    private int frameIndex = 0;
    private int frameStep = 4;
    private int stepCounter = 0;
    private boolean shaking = false;
    private int shakeTime = 0;
    private boolean blinking = false;
    private int limitX = 250;
    private int limitY = 250;
    private int percentValue = 100;
    private boolean alertShown = false;
    private int maxRetries = 3;
    /**
     * Counts ticks while focusSprite exists; once past 300 the sprite may switch to state 26,
     * which resets it to 0.
     */
    private int kills = 0;
    /**
     * Reset to 0 every focus tick and set to 1 or 0 during the state-3 timer window.
     */
    private int deaths = 0;
    /**
     * Scratch rectangle reused each tick for the player's state-11 strike.
     */
    private Camera2 hitArea;
    /**
     * Cleared when the focus sprite's state-3 timer enters 23..28; nothing here sets it back.
     */
    private boolean bossIdle = true;
    /**
     * Set when the player passes x 3180 (screen 24) or 3160 (screen 27); it stops spawns and lets
     * the flash branch call restartStage.
     */
    private boolean bonusReached = false;
    /**
     * Set on each 200-tick mark and held until the player is in state 1 or 2.
     */
    private boolean spawnPending = false;
    private boolean comboActive = false;
    /**
     * Once true, the full step is skipped and only animTick2 advances.
     */
    private boolean levelFinished;
    /**
     * While true, a countdown calls changeScene at tick 11 and clears this flag at tick 34.
     */
    private boolean levelDone;
    public static boolean debugMode = false;
    private Actor player;
    private static ScreenLayer hud;
    private static ScreenLayer anchorSprite;
    public static int animTick2 = 0;
    /**
     * The last slot is reserved for the periodically spawned type 8 creature and is overwritten on
     * each spawn.
     */
    private Creature[] enemies;
    private boolean inTransition;
    public static boolean resetFlag = false;

    protected final void update() {
        // Runs before every gate except debugMode, so it sees the state even on ticks that return
        // early.
        if (!debugMode)
            handleLevelEnd();

        if (inTransition) MainGame.soundOn = false;
        else MainGame.soundOn = true;

        // Until the tip is shown, each tick only calls initStage.
        if (!MainGame.tipShown) {
            initStage();
            return;
        }
        if (MainGame.coinTarget < 60) return;
        // If a later gate returns early, the HUD keeps this offset; the full step overwrites hud.y
        // with viewport.y at its end.
        hud.y = SceneRenderer.viewport.y - SceneRenderer.unitSize;
        if (MainGame.debugOverlay) return;
        if (SceneRenderer.fading) return;
        // During the flash only the restart check runs, once fadeAlpha reaches 229 with
        // bonusReached set; animTick2 does not advance.
        if (SceneRenderer.flashing) {
            switch (MainGame.currentScreen) {
                case 24:
                    if (SceneRenderer.fadeAlpha >= 229) {
                        if (bonusReached) restartStage();
                    }
                    break;
                case 27:
                    if (SceneRenderer.fadeAlpha >= 229 && bonusReached) {
                        restartStage();
                        return;
                    }
            }
            return;
        }
        // During a transition only the player's sprite and movement advance; the null check covers
        // a player not yet created.
        if( inTransition) {
            if(player != null) {
                player.updateSprite();
                player.move();
            }
            animTick2++;
            return;
        }

        // 非调试模式且 未通关一关 的流程
        if (!debugMode&&!levelFinished) {
            // Fires once per value as the counter passes: tick 11 calls changeScene, tick 34 ends
            // the countdown.
            if (levelDone) {
                if (animTick2 == 11) changeScene();
                if (animTick2 == 34) levelDone = false;
                animTick2++;
                return;
            }
            // Marks a spawn at ticks 200, 400 and so on, never at 0; the mark is cancelled past x
            // 3000, after the bonus, or in demo mode.
            if (animTick2 % 200 == 0 && animTick2 > 0) spawnPending = true;
            if (player.posX >= 3000 || bonusReached) spawnPending = false;
            if (MainGame.demoMode) spawnPending = false;
            // 定时在 player 前方生成一个 type 8 的敌人
            if ((player.state == 1 || player.state == 2) && spawnPending) {
                // Spawns 200 px ahead of and 100 px above the player, facing left, replacing
                // whatever occupied the last slot.
                enemies[(enemies.length - 1)] = new Creature(8 , player.posX + 180 + 20, player.posY - 100, 0);
                enemies[(enemies.length - 1)].facingRight = false;
                enemies[(enemies.length - 1)].setSpeed(SceneRenderer.offsetY , SceneRenderer.scrollY);
                spawnPending = false;
            }

            // Physics runs before the screen checks so the x thresholds use this tick's position.
            player.updatePhysics();

            switch (MainGame.currentScreen) {
                case 24:
                    // With energy at or below 0 the screen checks are skipped, but collisions and
                    // enemy updates still run.
                    if (Actor.energy <= 0) break;
                    // The first crossing sets bonusReached and starts the flash, ending the tick;
                    // afterwards any x of 240 or more calls startStage(2).
                    if (player.posX >= 3180 && !bonusReached) {bonusReached = true;SceneRenderer.startFlash();return;}
                    if (player.posX >= 240 && bonusReached) startStage(2);
                    checkLevelComplete();
                    checkHits();
                    break;
                case 27:
                    if (Actor.energy <= 0) break;
                    if (player.posX >= 3160 && !bonusReached) {bonusReached = true;SceneRenderer.startFlash();return;}
                    break;
            }

            checkCollisions();

            // Each enemy is moved first, then pruned, then checked against the player.
            for (int index = 0; index < enemies.length; index++) {
                if (enemies[index] == null) continue;

                enemies[index].move();

                // 以下两个 type 单独处理
                switch (enemies[index].type) {
                    // Types 6 and 9 in state 14 are dropped once off the 0..240 screen span, past
                    // timer 20, or outside their minX..maxX range; other types are dropped past
                    // timer 7.
                    case 6:case 9:
                        if (enemies[index].state == 14 && (enemies[index].screenX > 240 || enemies[index].screenX < 0 || enemies[index].timer > 20
                                || !SceneRenderer.inRange(enemies[index].minX, enemies[index].maxX, enemies[index].posX)))
                            enemies[index] = null;
                        break;
                    default:
                        if (enemies[index].state == 14 && enemies[index].timer > 7) enemies[index] = null;
                }
                // Pruning may have nulled the slot, so it is checked again before the type switch.
                if (enemies[index] == null) continue;

                switch (enemies[index].type) {
                    case 5:
                        // Type 5 reacts within 80 px horizontally and 20 px vertically: it faces
                        // the player (moveDir 4 right, 1 left) and enters state 3.
                        if (player.frozen) break;
                        if(Math.abs(enemies[index].posX - player.posX) < 80 && (enemies[index].state == 6 || enemies[index].state == 1)){
                            if(Math.abs(enemies[index].posY - player.posY) < 20){
                                switch (player.state){
                                    case 1: case 2:
                                        enemies[index].facingRight = enemies[index].posX <= player.posX;
                                        enemies[index].moveDir = enemies[index].facingRight ? 4 : 1;
                                        enemies[index].setState(3);
                                        break;
                                    default: break;
                                }
                            }
                        }
                        if(enemies[index].state == 3){
                            // Only timer value 15 lands the hit, so each attack removes
                            // difficultyFlag energy at most once and sets player state 23.
                            switch (enemies[index].timer) {
                                case 15: {
                                    switch (player.state) {
                                        case 1: case 2: case 9:
                                            if (Math.abs(enemies[index].posX - player.posX) < 80) {
                                                if (!comboActive) comboActive = true;
                                                player.setState(23);
                                                Actor.energy -= MainGame.difficultyFlag;
                                            }
                                            break;
                                        default: break;
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        if(player.frozen) break;
                        // Type 6 uses a tighter 75 by 10 px box and pushes the player into state
                        // 12 at once.
                        if(Math.abs(enemies[index].posX - player.posX) <= 75 && (enemies[index].state == 6 || enemies[index].state == 1)){
                            if(Math.abs(enemies[index].posY - player.posY) < 10){
                                switch (player.state){
                                    case 1: case 2:
                                        enemies[index].facingRight = enemies[index].posX <= player.posX;
                                        enemies[index].setState(3);
                                        enemies[index].moveDir = enemies[index].facingRight ? 4 : 1;
                                        player.setState(12);
                                        break;
                                    default: break;
                                }
                            }
                        }
                        break;
                    case 8:
                        // Type 8 ignores the player in states 6, 12, 19, 23, 24 and 25. Otherwise
                        // it enters state 2 within 110 px and is dropped once more than 240 px
                        // away; for example, a spawn 200 px ahead switches after closing 90 px.
                        switch (player.state){
                            case 6: case 12: case 19: case 23: case 24: case 25:
                                break;
                            default:
                                if(enemies[index].state == 14) break;
                                if (enemies[index].state != 2) {
                                    if (Math.abs(enemies[index].posX - player.posX) <= 110)
                                        enemies[index].setState(2);
                                } else if (Math.abs(enemies[index].posX - player.posX) > 240) enemies[index] = null;
                                break;
                        }
                }
            }

            // The label lets the state-14 branch leave before focusSprite.move() runs on a null
            // reference.
            focusUpdate:
            if (focusSprite != null) {

                // translucent and deaths are reset every tick and only set again by a hit or the
                // timer window below.
                kills++;
                focusSprite.translucent = false;
                deaths = 0;
                // cooldown acts as remaining hits; at 0 or below the sprite is forced into state
                // 14.
                if(focusSprite.cooldown <= 0 && focusSprite.state != 14) focusSprite.setState(14);
                switch (focusSprite.state) {
                    case 1: case 6:
                        // Acts only while player posY is above 186. A sprite not yet facing the
                        // player only turns this tick and attacks on a later one.
                        if(player.posY <= 186) break;
                        if (SceneRenderer.inRange(-40, 280, focusSprite.screenX) && kills > 300){
                            if(focusSprite.posX > player.posX){ // 敌方人员在右边
                                if(!focusSprite.facingRight) {
                                    focusSprite.setState(26); kills = 0;
                                    break;
                                }
                                focusSprite.facingRight = false;
                                focusSprite.moveDir = 1;
                                break;
                            }
                            if(focusSprite.facingRight) { // 敌方人员在左边
                                focusSprite.setState(26); kills = 0;
                                break;
                            }
                            focusSprite.facingRight = true;
                            focusSprite.moveDir = 4;
                            break;
                        }
                        if(SceneRenderer.inRange(-40, 280, focusSprite.screenX)){
                            if(Math.abs(player.posX - focusSprite.posX) >= 80) break;

                            if(focusSprite.posX > player.posX){ // 敌方人员在右边
                                if(!focusSprite.facingRight){
                                    focusSprite.setState(3);
                                    break;
                                }
                                focusSprite.facingRight = false;
                                focusSprite.moveDir = 1;
                                break;
                            }
                            if(focusSprite.facingRight) { // 敌方人员在左边
                                focusSprite.setState(3);
                                break;
                            }
                            focusSprite.facingRight = true;
                            focusSprite.moveDir = 4;
                        }
                        break;
                    case 3:
                        // deaths alternates every two timer ticks: timer 23 gives 11 % 2 = 1,
                        // timer 24 gives 0, and timer 26 gives 1.
                        if (SceneRenderer.inRange(23, 28, focusSprite.timer)) {
                            bossIdle = false;
                            deaths = (focusSprite.timer / 2) % 2 == 1 ? 1 : 0;
                        }
                        break;
                    case 14: // 死亡
                        // After 10 ticks in state 14, finishes the level once and raises
                        // unlockedLevel to currentScreen - 19 while it is below 10; screen 24
                        // unlocks level 5.
                        if (focusSprite.timer < 10) break;
                        if (!levelFinished) {
                            levelFinished = true;
                            if (MainGame.unlockedLevel < 10 && MainGame.unlockedLevel  < (MainGame.currentScreen - 20) + 1) {
                                MainGame.unlockedLevel = (MainGame.currentScreen - 20) + 1;
                                MainGame.drawLevelSelect();
                            }
                            animTick2 = 0;
                            focusSprite = null;
                            break focusUpdate;
                        }
                }

                focusSprite.move();
                focusSprite.updateHitbox();
                // Zeroed first so a strike box from an earlier tick can never hit. A 43x27 box is
                // set only on tick 4 of player state 11; it spans rightward from posX when facing
                // right, otherwise from posX - 43.
                hitArea.setBounds(0, 0, 0, 0);
                if (player.state == 11){
                    if(player.tick == 4 && player.posY > 186){
                        hitArea.setBounds(player.facingRight ? player.posX : player.posX - 43, player.posY - 27, 43, 27);
                        if(Camera2.intersects(hitArea, focusSprite.hitbox)){
                            focusSprite.translucent = true;
                            // Each overlapping strike removes one hit from cooldown and adds
                            // score.
                            focusSprite.cooldown--;
                            SceneRenderer.addScore();
                        }
                    }
                }
                player.updateHitboxes();
                // State 3 has two bands: timer 23..28 hits within 66 px in front for
                // 2×difficultyFlag, and timer 28..33 hits from 66 to 130 px for 1×. For example,
                // facing right with the player 100 px to the right at timer 30 costs
                // difficultyFlag.
                switch (focusSprite.state) {
                    case 3:
                        if(player.posY < 186) break;
                        if(player.frozen) break;
                        if (SceneRenderer.inRange(23, 28, focusSprite.timer) ) {
                            if(focusSprite.facingRight){
                                if(player.posX > focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 66) {
                                    player.frozen = true;
                                    Actor.energy -= 2*MainGame.difficultyFlag;
                                }
                            } else {
                                if(player.posX < focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 66) {
                                    player.frozen = true;
                                    Actor.energy -= 2*MainGame.difficultyFlag;
                                }
                            }
                        }
                        // Excluding a frozen player keeps one attack from landing in both bands.
                        if(!player.frozen && SceneRenderer.inRange(28, 33, focusSprite.timer)){
                            if(focusSprite.facingRight){
                                if(player.posX > focusSprite.posX && Math.abs(player.posX - focusSprite.posX) > 66
                                        && Math.abs(player.posX - focusSprite.posX) <= 130) {
                                    player.frozen = true; Actor.energy -= MainGame.difficultyFlag;
                                }
                            } else {
                                if(player.posX < focusSprite.posX && Math.abs(player.posX - focusSprite.posX) > 66
                                        && Math.abs(player.posX - focusSprite.posX) <= 130) {
                                    player.frozen = true; Actor.energy -= MainGame.difficultyFlag;
                                }
                            }
                        }
                        break;
                    // State 26 hits within 80 px in front during timer 20..31 for
                    // 2×difficultyFlag.
                    case 26:
                        if(player.posY < 186) break;
                        if(player.frozen) break;
                        if (SceneRenderer.inRange(20, 31, focusSprite.timer)) {
                            if (focusSprite.facingRight) {
                                if (player.posX > focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 80) {
                                    player.frozen = true; Actor.energy -= 2 * MainGame.difficultyFlag;
                                }
                            } else {
                                if (player.posX < focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 80) {
                                    player.frozen = true; Actor.energy -= 2 * MainGame.difficultyFlag;
                                }
                            }
                        }
                        break;
                }
                // Removal path used when levelFinished was already true, so the state-14 branch
                // above did not clear the sprite.
                if (focusSprite.cooldown <= 0 && focusSprite.state == 14 && focusSprite.timer > 10) {
                    focusSprite = null;
                    levelFinished = true;
                    animTick2 = 0;
                }
            }

            followHeroCamera();
            // The camera follows the hero first, then viewport x is clamped to -2960..0.
            SceneRenderer.viewport.x = SceneRenderer.clampInt(-2960,0, SceneRenderer.viewport.x);

            // Zeroed each full step, so the HUD offset applied early in the next tick becomes just
            // viewport.y.
            SceneRenderer.unitSize = 0;
            player.move();
            // Screen positions are refreshed after the camera moves so they use this tick's
            // viewport.
            for (int index = 0; index < enemies.length; index++) {
                if (enemies[index] == null||enemies[index] == null) continue;
                enemies[index].updateScreenPos();
            }

            // The HUD and the optional anchor layer are pinned to the viewport every full step.
            hud.x = SceneRenderer.viewport.x;
            hud.y = SceneRenderer.viewport.y;
            if (anchorSprite != null) {
                anchorSprite.x = hud.x;
                anchorSprite.y = hud.y;
            }

            animTick2++;
            return;
        }
        // Reached after levelFinished is set or in debug mode, where only the counter advances.
        animTick2++;
    }
}
