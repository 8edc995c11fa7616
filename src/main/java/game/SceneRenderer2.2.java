/*
 * Advances one frame of a scrolling flying stage and decides when it ends. tick() first passes
 * several gates: sound, the first-run setup, a coin threshold, the load countdown, pause, dialog
 * and story. While hasBoss is set, it moves six bird slots, a pool of four falling enemies and one
 * arcing projectile. The player is moved through levelIndex2, a horizontal offset that is taken
 * off player.x, adjusted by input, clamped and added back each frame. After that tick() runs
 * collisions, per-state handling, recoil and the camera, and then calls handleLevelEnd().
 * drawClouds() scrolls two cloud images, and checkLevelComplete() either finishes the level or
 * reloads it for the next round.
 */
package game;

import core.engine.ui.Display2;
import core.engine.ui.MathUtil;

// Part 2 of 10 of SceneRenderer2. This part holds the stage's per-frame tick: birds, falling enemies,
// the projectile, camera follow, player state handling and the level-end checks.
// Used here, declared in other parts:
//   private void initStage()
//   private void changeScene()
//   private void loadLevel()
//   private void startStage(int)
//   private void setLabel(String, int, int)
//   private void updateStory()
//   private void resetCamera()
public final class SceneRenderer2 {

    private Actor actor;
    private int[] stageData;
    private boolean finished = false;
    private boolean finished2 = false;
    private boolean finished3 = false;
    private boolean aborted = false;
    private boolean cleared = false;
    private boolean projectileActive;
    
    /**
     * checkLevelComplete() compares this with difficulty, which starts at 1 and rises by one on
     * each reload outside demo mode; with 3, the level finishes on the first empty check once
     * difficulty has reached 3.
     */
    private int endPose = 3;
    /**
     * 0 means no recoil. It is set to 1 when the player comes within 59 pixels of focusX, counts
     * up each frame and returns to 0 after five pushed frames. Left and right input is ignored
     * while it is nonzero.
     */
    private int recoilFrame = 0;
    /**
     * Used as the projectile spawn cooldown: spawnCounter must exceed it, so a new projectile
     * appears 11 frames after the last one ends in demo mode and 41 frames after it otherwise.
     */
    private int scrollSpeed = Game.demoMode ? 10 : 40;
    /**
     * Horizontal offset applied to player.x. Each frame it is subtracted, changed by input or
     * recoil, clamped and added back, so player.x moves only by the change in the offset.
     */
    private int levelIndex2 = 0;
    private int spawnCounter;
    /**
     * targetX, targetY, targetVelX and targetVelY hold the projectile's position and per-frame
     * velocity; exitBox is its 16x14 hitbox centred on that position.
     */
    private int targetX;
    private int targetY;
    private int targetVelX;
    private int targetVelY;
    private int speed = 4;
    private int comboCounter = 0;
    private int stepSize = 4;
    private int cloud1X = 250;
    private int cloud2X = 250;
    private int cloud1Y = 30;
    private int cloud2Y = 100;
    private int difficulty = 1;
    private int groundY = 0;
    /**
     * Viewport width minus 518; used only as the divisor that maps player.x onto the 0 to 230
     * progress value in groundY.
     */
    private int hudX = Camera.viewport.width - 120 - 388 - 10;
    /**
     * Frames since the last enemy spawn. It is shared by all four slots and reset on every spawn,
     * so at most one enemy appears per cooldown.
     */
    private int coinCount=0;
    private int coinTarget=50;
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Not health: it is passed only as the second argument to MathUtil.waveX, and it is 15 or 20
     * by kind.
     */
    private int[] enemyHp;
    /**
     * Fall speed in pixels per frame, chosen by kind and demo mode.
     */
    private int[] enemyFrame;
    /**
     * A trailing x position that moves right by speed once aborted is set. Coming within 59 pixels
     * of it costs energy and starts the recoil.
     */
    private int focusX = 70;
    /**
     * Wave phase, kept between 0 and 180 and bounced at both ends by enemyTimer, which holds the
     * signed phase step.
     */
    private int[] enemyType;
    private int[] enemyTimer;
    private int dataIndex = 0;
    private int elapsed=0;
    private int[] birdY;
    private int[] birdX;
    private int[] birdAngle;
    private int[] birdSpeed;
    private boolean[] birdVisible;
    private boolean[] birdActive;
    private boolean[] birdFlip;
    private boolean bossFlag = false;
    /**
     * Gates birds, enemies, the projectile, collisions and directional movement; landing on a rect
     * in state 14 sets it to true.
     */
    private boolean hasBoss = false;
    private boolean bossDefeated = false;
    private Rect exitBox;
    /**
     * bottomHitbox and focusSprite are 32x38 rects made in state 26. While hasBoss is set they
     * follow the player, and state 14 uses them as landing surfaces.
     */
    private Rect bottomHitbox;
    private Rect[] enemyBoxes;
    private Rect focusSprite;
    /**
     * Static frame counter. handleLevelEnd() and checkLevelComplete() reset it to 0 so that it can
     * time the load countdown.
     */
    public static int animTick2 = 0;
    private boolean allSlotsEmpty=false;
    private Actor[] enemies;
    private Player player;
    private boolean levelFinished;
    private boolean[] enemyAlive;    
    /**
     * While set, tick() runs only the load countdown and then returns.
     */
    private boolean canLoad;
    /**
     * When set, tick() skips the whole gameplay block and handleLevelEnd() returns at once;
     * handleLevelEnd() sets it when the run ends.
     */
    public static boolean debugMode = false;
    private boolean stageFlag;
    public static boolean debugMode2 = false;
    private boolean inTransition;
    private int phase;
    private static ScrollLayer hud;
    private boolean[] enemyFlip;    

    /**
     * The order of the checks matters: each early return leaves every later step, including the
     * camera and handleLevelEnd(), unrun for that frame.
     */
    protected final void tick() {
        // Sound is switched off for exactly the frames in which the stage is in its transition.
        if(inTransition)                {Game.soundOn = false;}
        else{Game.soundOn = true;}
        // Until Game.tipShown is set, every tick only calls initStage(), so none of the stage
        // state below is touched.
        if(!Game.tipShown)
        {
            initStage();
            return;
        }
        // This reads Game.coinTarget, not this class's coinTarget field; below 60 the frame does
        // nothing at all.
        if(Game.coinTarget<60)
        {
            return;
        }   
        // sr1 to sr6 are all the same object as this; they only group the field accesses of each
        // block.
        SceneRenderer2 sr1=this;        
        // update the birds
        if(hasBoss)
        {
            for (int i = 0; i < 6; i++) {                   // loop through all 6 bird slots
                if (!sr1.birdActive[i]) {                      // bird is inactive
                    if (Camera.chance(2)) {
                        sr1.birdActive[i] = true;                  // activate the slot
                        sr1.birdX[i] = 340;                        // start just right of the screen
                        sr1.birdY[i] = 30;                         // spawn at upper area
                        // A speed of 10 to 20 takes a bird from 340 to below 0 in about 18 frames
                        // at 20 (340 - 360 = -20) and 35 frames at 10.
                        sr1.birdSpeed[i] = Display2.randomInt(10, 20); 
                        sr1.birdFlip[i] = Camera.chance(2);        // random facing direction
                    }
                } else {                                    // bird is alive
                    sr1.birdX[i] -= sr1.birdSpeed[i];               // move leftward across screen
                    // 18 steps of 20 take the angle from 0 to 360, which is wrapped to 0, so the
                    // angle repeats every 18 frames.
                    sr1.birdAngle[i] += 20;
                    if (sr1.birdAngle[i] > 359) {                   // wrap the angle
                        sr1.birdAngle[i] = 0;
                    }
                    if (sr1.birdX[i] < 0) {                     // left the screen
                        sr1.birdActive[i] = false;                 // mark as despawned
                    }
                    // Visibility follows the angle, so a bird switches between shown and hidden as
                    // its angle sweeps through the 18-frame cycle.
                    sr1.birdVisible[i] = Camera.inRange(0, 180, sr1.birdAngle[i]);
                }
            }
        }
        
       SceneRenderer2 sr2=this;
        // spawn and move the falling enemies
        if(hasBoss)
        {
            // The timer advances once per frame even when all four slots are alive, so a freed
            // slot may refill on the very next frame.
            sr2.coinCount++;                                        // advance spawn timer
            for (int i = 0; i < 4; i++) {                   // loop through enemy pool (4 max)
                if (!sr2.enemyAlive[i]) {                      // dead enemy: waiting to spawn
                  // With coinTarget 50, a spawn happens on the 51st frame after the last one.
                  // Resetting the count stops the other empty slots from spawning in the same
                  // frame.
                  if (sr2.coinCount > sr2.coinTarget) {                   // cooldown elapsed?
                        sr2.enemyAlive[i] = true;                  // activate this slot
                        sr2.enemyX[i] = Display2.randomInt(80, 230);   // random horizontal position
                        sr2.enemyY[i] = 0;                         // spawn at top of screen
                        sr2.enemyFlip[i] = Camera.chance(2);       // random kind
                        sr2.enemyFrame[i] =                        // fall speed
                            sr2.enemyFlip[i] ? (Game.demoMode ? 15 : 8) : (Game.demoMode ? 10 : 6);
                        sr2.enemyHp[i] = sr2.enemyFlip[i] ? 15 : 20;
                        sr2.enemyType[i] = Display2.randomInt(0, 180);   // random wave phase
                        sr2.enemyTimer[i] = Display2.randomInt(30, 40); // random wave speed
                        // The offsets are half the box size, so (enemyX, enemyY) is the box
                        // centre: 20x24 for one kind and 16x14 for the other. The rect is created
                        // once per slot and reused after that.
                        if (sr2.enemyBoxes[i] == null) {            // first spawn: create rect
                            sr2.enemyBoxes[i] = new Rect(
                                sr2.enemyX[i] - (sr2.enemyFlip[i] ? 10 : 8),
                                sr2.enemyY[i] - (sr2.enemyFlip[i] ? 12 : 7),
                                sr2.enemyFlip[i] ? 20 : 16,
                                sr2.enemyFlip[i] ? 24 : 14);
                        } else {                                // reuse existing rect
                            sr2.enemyBoxes[i].setBounds(
                                sr2.enemyX[i] - (sr2.enemyFlip[i] ? 10 : 8),
                                sr2.enemyY[i] - (sr2.enemyFlip[i] ? 12 : 7),
                                sr2.enemyFlip[i] ? 20 : 16,
                                sr2.enemyFlip[i] ? 24 : 14);
                        }
                        sr2.coinCount = 0;                         // reset cooldown
                    }
                } else {                                    // enemy is alive
                   sr2.enemyY[i] += sr2.enemyFrame[i];              // fall downward
                   sr2.enemyType[i] += sr2.enemyTimer[i];           // advance wave oscillation
                   // Example: at phase 170 with step 35, the phase reaches 205, is held at 180 and
                   // the step becomes -35, so it then falls back toward 0.
                   if (sr2.enemyType[i] >= 180) { sr2.enemyType[i] = 180; sr2.enemyTimer[i] = -sr2.enemyTimer[i]; }   // reverse at end
                   if (sr2.enemyType[i] <= 0)   { sr2.enemyType[i] = 0;   sr2.enemyTimer[i] = -sr2.enemyTimer[i]; }   // reverse at start
                   if (sr2.enemyY[i] > 340) { sr2.enemyAlive[i] = false; }     // off-screen: despawn
                   // The hitbox adds the wave offsets to the falling centre, so collisions follow
                   // the drawn sway rather than the straight fall line.
                   sr2.enemyBoxes[i].setBounds(
                        sr2.enemyX[i] - (sr2.enemyFlip[i] ? 10 : 8) + MathUtil.waveX(sr2.enemyType[i], sr2.enemyHp[i]),
                        sr2.enemyY[i] - (sr2.enemyFlip[i] ? 12 : 7) + MathUtil.waveY(sr2.enemyType[i], 10),
                        sr2.enemyFlip[i] ? 20 : 16,
                        sr2.enemyFlip[i] ? 24 : 14);
                }
            }
        }

        SceneRenderer2 sr3=this;
        // fire the projectile across the screen
        if(hasBoss)                                          
        {
            if (sr3.projectileActive) {                        // projectile in flight
                sr3.targetX += sr3.targetVelX;                         // move right
                sr3.targetY += sr3.targetVelY;                         // move vertically
               // velY starts between -10 and 0 and gains 1 per frame, so the shot rises and then
               // drops. At 10 pixels per frame from x 40, it passes x 240 after 21 frames unless
               // it falls below y 320 first.
               sr3.targetVelY++;                            // gravity
               sr3.exitBox.setPosition(sr3.targetX - 8, sr3.targetY - 7);    // update hitbox position
                if (sr3.targetX > 240 || sr3.targetY > 320) {              // off-screen: despawn
                   sr3.projectileActive = false;
                }
            } else {                                    // no projectile: waiting to spawn
                sr3.spawnCounter++;                                     // count up spawn timer
                if (sr3.spawnCounter > sr3.scrollSpeed) {                     // cooldown elapsed
                    sr3.spawnCounter = 0;                              // reset timer
                    sr3.projectileActive = true;                       // activate projectile
                    sr3.targetX = 40;                                  // start from left edge
                    sr3.targetY = Display2.randomInt(80, 240);         // random starting height
                    sr3.targetVelX = 10;                               // initial horizontal speed
                    sr3.targetVelY = Display2.randomInt(-10, 0);       // initial vertical speed (upward)
                    // The hitbox is created only on the first launch and then moved on later
                    // launches, which keeps its 16x14 size.
                    if (sr3.exitBox == null) {                  // first spawn: create rect
                        sr3.exitBox = new Rect(sr3.targetX - 8, sr3.targetY - 7, 16, 14);
                    }
                    sr3.exitBox.setPosition(sr3.targetX - 8, sr3.targetY - 7);
                }
            }
        }
        hud.offsetX = Camera.viewport.x;                              // sync HUD to horizontal scroll
        // The HUD layer tracks the camera vertically minus Camera.cameraOffset.
        hud.offsetY = Camera.viewport.y - Camera.cameraOffset;                       // sync HUD to vertical scroll
        if(player!=null) elapsed=0;
        // While debugMode or levelFinished is set, only animTick2 advances each frame.
        if(!debugMode&&!levelFinished) {                                  // level not transitioning out
            SceneRenderer2 sr4=this;
            if (!inTransition && !Game.demoMode) {
                // Multiplying before dividing keeps precision in this integer mapping of player.x
                // onto the progress range.
                sr4.groundY = (sr4.player.x - 388) * 230 / sr4.hudX;     // map player x onto the progress range
            }
            // handleLevelEnd() starts this countdown at 0. changeScene() runs at tick 11 and the
            // flag clears at tick 34, and every one of those frames returns here.
            if(canLoad) {
                if(animTick2==11)
                {
                    changeScene();
                }
                if(animTick2==34)   {
                    canLoad=false;
                }
                animTick2++;
                return;
            }
            if(Camera.paused)                                       
            {return;}
            if(Game.debugOverlay) return;
            // With a dialog open outside demo mode, startStage(1) is called every frame, and in
            // phase 1 a label is placed at (10, 275). Gameplay waits until the dialog closes.
            if(Camera.dialogOpen)                                       
            {
                if(Game.demoMode==false) {
                startStage(1); 
                if(phase==1)
                    setLabel("我们必须用竹蜻蜓飞过去。",10,275); 
                }               
                return;}
            if(inTransition)                              // level intro transition: run story
            {
                updateStory();
                // updateStory() may end the transition; this check lets the same frame go on into
                // gameplay once it does.
                if(inTransition)                                   // still transitioning: block gameplay
                {return;}
                if(Camera.paused)                               // still paused: block gameplay
                {return;}
            }                    
            // The previous frame's offset is removed here so that it can be changed and clamped
            // before it is applied again.
            player.x-=levelIndex2;
             if(Game.demoMode&&aborted)
            {
                // comboCounter keeps the score from before advanceTimer(). The tone plays only
                // when the score rises this frame onto a positive multiple of 5, for example from
                // 9 to 10.
                comboCounter=Camera.score;
                Camera.advanceTimer();
                if ((Camera.score>0)&&(Camera.score % 5 == 0)&&(comboCounter<Camera.score)) 
                    Camera.playTone();
            }
            // Reaching the end of the level while alive starts stage 2 and drops both platform
            // rects. The return skips input, collisions and handleLevelEnd() for this frame.
            if (!Game.demoMode&&player.x > Camera.viewport.width-120&&Player.energy>0) {     // player reached the end of the level
                startStage(2);
                focusSprite=null;
                bottomHitbox=null;
                return;                                         // skip remaining tick this frame
            }
            
             // When keyCode equals 268435455, the held keys are polled in the order left, up,
             // down, right. The first match is written as keyCode, so left wins when several are
             // held.
             if(Display2.keyCode==268435455){
                if(Game.isKeyPressed(52)||Game.isKeyPressed(-3))
                Display2.keyCode=52;
                else if(Game.isKeyPressed(50)||Game.isKeyPressed(-1))
                Display2.keyCode=50;
                else if(Game.isKeyPressed(56)||Game.isKeyPressed(-2))
                Display2.keyCode=56;
                else if(Game.isKeyPressed(54)||Game.isKeyPressed(-4))
                Display2.keyCode=54;
            } 
            // Left and right change only the offset, in steps of 10, and not during recoil. Up and
            // down move player.y directly; all four need hasBoss and energy above 0.
            switch(Display2.keyCode)                                  
            {
                case 52: case 102:
                case -3:                                   // left
                {
                    if(recoilFrame==0&&hasBoss &&Player.energy>0)
                    {
                        levelIndex2-=10;
                    }
                    break;
                }
                case 54: case 104:
                case -4:                                  // right
                {
                    if(recoilFrame==0&&hasBoss&&Player.energy>0)
                    {
                        levelIndex2+=10;
                    }
                    break;
                }
                case 50: case 116:
                case -1:                                   // up
                {
                    if(hasBoss&&Player.energy>0)
                    {
                        player.y-=10;
                    }
                    break;
                }
                case 56: case 98:
                case -2:                                   // down
                {
                    if(hasBoss&&Player.energy>0)
                    {
                        player.y+=10;
                    }
                    break;
                }
            }
            // After the clamp, the offset is also capped so that player.x plus viewport.x plus the
            // offset stays at or below 240. Example: with player.x 150, viewport.x 0 and offset
            // 120, the total is 270, so the offset becomes 90.
            levelIndex2=Camera.clamp(-180,120,levelIndex2);  
            if(player.x+Camera.viewport.x+levelIndex2>240)                         
            {
                levelIndex2=240-player.x-Camera.viewport.x;
            } 
            if(Player.energy>0) {
            // The vertical limit applies only while energy remains, so a player with no energy can
            // fall past y 360.
            player.y=Camera.clamp(80,280,player.y); 
             }      
            player.x+=levelIndex2;
            switch(Display2.actionCode)                                  
            {                
                case -5: case 53:                               // fire key
                {
                    // State 26 is entered only before hasBoss is set, and not while already in 26,
                    // in state 3, or just after state 14.
                    if(hasBoss==false &&player.state!=26 
                    &&player.lastState!=14
                    &&player.state!=3
                    )
                    {
                       player.setState(26);
                    }
                    break;
                }
            }
            if(hasBoss)                                            
            {
                if(focusSprite!=null)  
                {                                 
                    focusSprite.y = player.y - 3;
                    focusSprite.x = player.x - 15;
                }
                // While finished3 is set, the bottom rect stops following the player and sinks 20
                // pixels per frame instead.
                if(bottomHitbox!=null&&!finished3)                                    
                {
                    bottomHitbox.y = player.y - 3;
                    bottomHitbox.x = player.x - 15;
                }
                if(finished3)                                   
                {
                    bottomHitbox.y += 20;
                }
            }
            if(Player.energy>0)
            {
                player.controllable = true;
            }
            else 
            {
                player.controllable = false;
            }

                               
            // Physics runs before the collision checks, so the tests below use this frame's
            // hitBox.
            player.updatePhysics();
            SceneRenderer2 sr5=this;
            // player vs projectile and enemy collision
             if(hasBoss&&Player.energy>0) 
            {
                if (sr5.projectileActive)               // AABB: projectile vs player hitbox
                {
                    if (Rect.intersects(sr5.player.hitBox, sr5.exitBox )) {
                        // The effect takes a screen x, so the viewport x is subtracted from the
                        // world position.
                        Camera.spawnEffect(sr5.targetX-Camera.viewport.x, sr5.targetY);        // spawn hit effect
                        sr5.projectileActive = false;                       // despawn projectile
                        sr5.player.setState(12);             // set player to hit state
                        Player.energy -= Game.difficultyFlag;
                    }
                }
                for (int i = 0; i < 4; i++) {           // AABB: each alive enemy vs player
                    // The loop ends at the first slot that is not alive, so a live enemy in a
                    // later slot is tested only when every earlier slot is alive.
                    if (!sr5.enemyAlive[i]) break;             // inactive slot: stop checking
                    if (Rect.intersects(sr5.player.hitBox, sr5.enemyBoxes[i])) {
                        Camera.spawnEffect(sr5.enemyX[i]-Camera.viewport.x, sr5.enemyY[i]);
                        sr5.enemyAlive[i] = false;              // despawn this enemy
                        sr5.player.setState(12);
                        // The flipped kind costs twice the energy: with difficultyFlag 1, it costs
                        // 2 and the other kind costs 1.
                        Player.energy -= (sr5.enemyFlip[i] ? 2 :1)*Game.difficultyFlag; 
                    }
                }
            }
            switch (player.state) {                       
               case 1:                                  
                   if(finished3)
                   {
                       player.setState(15);
                   } 
                    break;          
               case 14:                                    
               { 
               SceneRenderer2 sr6=this;
            //determine where the hero should land
            int max = Math.abs(sr6.player.y - sr6.player.prevY) > Math.abs(sr6.player.x-sr6.player.prevX) ? Math.abs(sr6.player.y - sr6.player.prevY) : Math.abs(sr6.player.x-sr6.player.prevX);
            int delta = 0;
            int u = 0, uq = 0;
            boolean slope = false;
            // Each probe moves footBox one pixel further along each axis, capped at the distance
            // moved on that axis and always added in the positive direction. Example: with dy 5
            // and dx 2, the probes are (1,1), (2,2), (3,2), (4,2), (5,2), (5,2).
            while (delta<=max) {
                ++u;
                ++uq;
                if(Math.abs(sr6.player.y - sr6.player.prevY) < u )  {u= Math.abs(sr6.player.y - sr6.player.prevY);}
                if(uq > Math.abs(sr6.player.x-sr6.player.prevX)){ uq = Math.abs(sr6.player.x-sr6.player.prevX);}
                sr6.player.footBox.setPosition( sr6.player.x + uq, sr6.player.y + u);
                if (sr6.bottomHitbox != null && Rect.intersects(sr6.player.footBox, sr6.bottomHitbox)) {
                     // A hit counts as a landing only when the player's y is at most 5 below the
                     // rect's top. The player is then placed 3 below that top, and the search
                     // stops.
                     if(sr6.player.y-sr6.bottomHitbox.y<=5)
                     {
                       sr6.player.x+=uq;
                       sr6.player.y =sr6.bottomHitbox.y+3;
                       sr6.finished=false;
                       slope=true;
                       break;
                     }
                     //hit from the side: stop searching
                     sr6.player.setState(15);
                     break;
                 }     
                else if (sr6.focusSprite!= null && Rect.intersects(sr6.player.footBox, sr6.focusSprite ) ) {
                   if(sr6.player.y-sr6.focusSprite.y<=5)
                   {
                    sr6.player.x+=uq;
                    sr6.player.y =sr6.focusSprite.y+3;
                    sr6.bossFlag=false;
                    slope=true;
                    break;
                   }
                   //hit from the side: stop searching
                   sr6.player.setState(15);
                   break;
                 }      
                else delta++;
            }
            // A landing on either rect turns hasBoss on and moves the player to state 1, which
            // enables birds, enemies, the projectile and left and right movement.
            if (slope) {
                hasBoss = true;
                    player.setState(1);
            }                              
            break;
           }         
           case 26:
            // On animation frame 6, a 32x38 rect is placed ahead of the player. Example: a player
            // at (100, 200) gets a rect at (134, 161). Once aborted is set, the first such frame
            // makes focusSprite and a later one makes bottomHitbox, and near the top (y below 40)
            // the player's y itself is used as the rect's top.
            if (player.frame ==6)
             { 
               if(!aborted)
               focusSprite = new Rect(player.x + 50 - 16, player.y - 39, 32, 38);
               else if(focusSprite ==null)
               focusSprite = new Rect(player.x + 50 - 16, player.y <40 ? player.y  : player.y -39, 32, 38);
               else if (bottomHitbox == null) bottomHitbox = new Rect(player.x + 50 - 16, player.y <40 ? player.y  : player.y -39, 32, 38);
            }
            break;
            case 3:                                    
                if(aborted==false) {                  
                aborted=true;
                }
                // Shift binds looser than multiply, so the drop is 4 * frame * frame: frame 3
                // moves the rect down 36 pixels.
                if(Camera.inRange(0, 7, player.frame)&&finished3) bottomHitbox.y+=player.frame*player.frame<<2;
                // On frame 8 the bottom rect is discarded and both flags are cleared.
                if(player.frame==8&&finished3)      
                {
                finished=false;
                finished3=false;
                bottomHitbox=null;  
                }
                break;
          
            default:
                break;
            } 
      // Once aborted is set, the player, both rects and focusX all drift right by speed (4) every
      // frame, so the gap to focusX stays as it is unless the player moves.
      if(aborted)
      {
      if(focusSprite!=null) focusSprite.x+=speed;                             
      if(bottomHitbox!=null) bottomHitbox.x+=speed;
        player.x+=speed;
        focusX+=speed;
      }
        // blink is cleared every frame and set only on the frame in which energy is lost to
        // focusX.
        player.blink = false;
        // With focusX at its starting 70, this fires once player.x is 129 or less.
        if(player.x-focusX<=59&&recoilFrame==0){
        Player.energy-=Game.difficultyFlag;
        player.blink = true;
        recoilFrame=1;
    }
        if(recoilFrame>0)
        {
            player.x-=levelIndex2;
            // The push shrinks by 2 each recoil frame: 20, 18, 16, 14, 12. Starting from offset 0,
            // the offset goes 20, 38, 54, then 60 twice, because of the 60 limit.
            levelIndex2+=20-((recoilFrame-1)<<1); 
            levelIndex2=Camera.clamp(-180,60,levelIndex2); 
            player.x+=levelIndex2;
            recoilFrame++;
               // The rects are moved again because the recoil changed player.x after they were
               // first placed.
               if(hasBoss) 
            { 
                if(focusSprite!=null)                                       
                {
                    focusSprite.y = player.y - 3;
                    focusSprite.x = player.x - 15; 
                }
                if(bottomHitbox!=null)                                     
                { 
                    bottomHitbox.y = player.y - 3;
                    bottomHitbox.x = player.x - 15; 
                }
            }
        }
        // recoilFrame reaches 6 after five pushed frames, and that ends the recoil.
        if(recoilFrame>5)
        {
            recoilFrame=0;
        }    
        
       // The camera is reset before player.move(), and hud.offsetX is copied again afterwards so
       // the HUD matches the final viewport.
       resetCamera();
        player.move(); 
        hud.offsetX =Camera.viewport.x;
        animTick2++;                             
        // Once the story is unlocked, falling to y 360 or below empties the energy, so
        // handleLevelEnd() runs its end logic in this same frame.
        if(player.y>=360&&Game.storyUnlocked==true)
        {
            Player.energy=0;
        }   
        handleLevelEnd();
    }
    else
    {
      // The counter keeps running while gameplay is halted, so any code that reads animTick2 still
      // sees time pass.
      animTick2++;                             
    }           
    }
 
    
    /**
     * Acts only when debugMode is off, GameManager.currentState is -1 and energy has run out;
     * every other call returns without changing anything.
     */
    private void handleLevelEnd() {
        if (debugMode) {
            return;
        }
        if(GameManager.currentState!=-1)
        {
            return;
        }
        if(Player.energy>0)
        {
            return;
        }
        if(Player.energy<=0) 
           {
               // Each empty-energy call takes one from Player.gameState.
               Player.gameState--;
           }
        else if(bossDefeated == false && Player.energy<=0) 
        { 
            if(Game.storyUnlocked)
            {
                Player.gameState--; 
            } 
           bossDefeated = true;
        }
        // While gameState stays at 0 or above, play continues with energy 10. Example: at
        // gameState 1, the first time energy runs out it becomes 0 and energy is refilled; the
        // next time it becomes -1 and the run ends below.
        if(Player.gameState>=0)
        {
            Player.energy=10;
        }
        else if(Player.gameState>= 0) {
            if(Game.currentScreen != 28) {
                canLoad = true;
                animTick2 = 0;
                return;
            }
            else if(Game.currentScreen == 28&&Game.storyUnlocked&&!Game.demoMode) 
            {
                Game.nextLevel=Game.currentScreen;
                Game.payStage=2;
                Game.difficultyFlag=1;
                GameManager.goTo(70);
            }
            if(player.y > 360) {
                canLoad = true;
                animTick2 = 0;
                return;
            }
        } else {
            // When the run ends with the story unlocked outside demo mode, gameState is set back
            // to 0, the current screen is stored as nextLevel and GameManager.goTo(70) is called.
            // Screen 28 takes the same path as every other screen.
            if(Game.currentScreen == 28) 
            {
                if(Game.storyUnlocked&&!Game.demoMode) 
                {
                    Player.gameState=0;
                    Game.nextLevel=Game.currentScreen;
                    Game.payStage=2;
                    Game.difficultyFlag=1;
                    GameManager.goTo(70);
                }
                // Setting debugMode stops both the gameplay block of tick() and any later call
                // here, so this ending runs only once.
                debugMode = true;                     
                animTick2 = 0;     
                if(player.y > 360) {
                    if(Game.storyUnlocked&&!Game.demoMode) 
                    {
                        Player.gameState=0;
                        Game.nextLevel=Game.currentScreen;
                        Game.payStage=2;
                        Game.difficultyFlag=1;
                        GameManager.goTo(70);
                    }
                    debugMode = true;
                    animTick2 = 0;
                    return;
                }
            } else {
                if(Game.storyUnlocked&&!Game.demoMode) 
                {
                    Player.gameState=0;
                    Game.nextLevel=Game.currentScreen;
                    Game.payStage=2;
                    Game.difficultyFlag=1;
                    GameManager.goTo(70);
                }
                debugMode = true;
                animTick2 = 0;
            }
        }
        
    }

    /**
     * Each cloud is drawn before it moves, so the image shown this frame is at its old position.
     */
    private void drawClouds(int x) {
        Display2.graphics.drawImage(Camera.images.getImage( 2),cloud1X,cloud1Y,20);
        Display2.graphics.drawImage(Camera.images.getImage( 3),cloud2X,cloud2Y,20); 
        // The two clouds move at different speeds, 3 and 2 pixels per frame. Cloud 1 starting at
        // 250 passes -60 after 104 frames (250 - 312 = -62).
        cloud1X-=3;
        cloud2X-=2;
        // A cloud that leaves on the left comes back at x 250 to 270, at a new random height from
        // 10 to 100.
        if(cloud1X<-60){
            cloud1X=Display2.randomInt(250,270);
            cloud1Y=Display2.randomInt(10,100); // its for cloud 1
        }
         if(cloud2X<-60){
            cloud2X=Display2.randomInt(250,270);
            cloud2Y=Display2.randomInt(10,100);  // its for cloud 2
        }
    }

    private void checkLevelComplete() {
        // Nothing is checked until cleared is set.
        if(!cleared)
        {
            return;
        }
         allSlotsEmpty = true;
         // A slot counts as empty only when it is null, so any non-null enemy in the array keeps
         // the round open.
         for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                // Check if a slot is not empty
                allSlotsEmpty = false;
            }
        }
        // Finishing sets levelFinished, which halts the gameplay block of tick(). The unlocked
        // level rises to currentScreen - 19 when that is higher and the current value is below 10;
        // for example, screen 23 unlocks 4.
        if(allSlotsEmpty && difficulty>=endPose)
        {
            levelFinished=true;
             animTick2= 0; 
            if(Game.unlockedLevel<10    
            && Game.unlockedLevel<Game.currentScreen-20+1)
                {
                    Game.unlockedLevel=Game.currentScreen-20+1;
                    Game.drawLevelSelect();
                } 
        }
        
        if(allSlotsEmpty&&difficulty<endPose)
            {
                // dataIndex goes back to 0 before loadLevel(), so the reload starts reading
                // stageData from its first entry. In demo mode difficulty never rises, so this
                // branch repeats on every empty check.
                dataIndex=0;
                loadLevel();
                if(!Game.demoMode) {difficulty++;}
                return;
            }
    }

}
