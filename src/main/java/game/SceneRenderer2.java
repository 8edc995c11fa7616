/*
 * Holds the per-scene state for screens 20, 21, 24, 27 and 28: the player, enemy and bird slots,
 * cloud data and spawn tables. initStage is a loader driven by MainGame.loadStep, so it is called
 * repeatedly until MainGame.stageLoaded is set. On each call it either advances a preparation step or
 * builds the whole current screen in one pass. restartStage rebuilds only the smaller arenas of
 * screens 24 and 27 on the existing player object. The map layers and a few flags are static, so
 * every instance shares them and each load replaces them.
 */
package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import core.engine.gfx.ImageDrawer;
import core.engine.res.SpriteSheet;
import core.engine.ui.Display2;
import core.engine.ui.MathUtil;

// Scene state and stage setup for the stage renderer.
public final class SceneRenderer2 {
    /**
     * The single creature used only by the fast-mode arena of screen 27, fought in the
     * focusUpdate block; it is created in initStage and recreated in restartStage, and cleared
     * once its state 14 has run past timer 10, which also sets levelFinished.
     */
    private Creature focusSprite;
    /**
     * Flat level data that loadLevel reads five ints at a time, starting at dataIndex. It points
     * at whichever spawn table the current screen uses: stage24Spawns, stage27Spawns or
     * bonusSpawns, and stays null until initStage or restartStage assigns it.
     */
    private int[] spawnData;
    private Rect bounds;
    private Rect area;
    private boolean started = false;
    private boolean finished = false;
    private boolean waiting = false;
    private boolean shaking = false;
    private boolean flashing = false;
    private int stepCount = 4;
    private int tick = 0;
    private int counter = 0;
    private boolean cutsceneActive;
    private int step = 0;
    private int stepLimit = 4;
    private int frame = 0;
    private boolean frozen = false;
    /**
     * Per-instance tick counter raised at the end of each updateStory call; stages reset it to 0
     * so that pans, fades and waits are timed from their own start.
     */
    private int animTick = 0;
    private boolean blocked = false;
    private int waitTime = 250;
    private int idleTime = 250;
    private int blinkTime = 30;
    private int duration = 100;
    /**
     * Once true, the full step is skipped and only animTick2 advances.
     */
    private boolean levelFinished = false;
    private boolean cleared = false;
    private int speedFactor = 1;
    private int retries = 3;
    private int score = 0;
    private int bonus = 0;
    /**
     * Scratch rectangle reused each tick for the player's state-11 strike.
     */
    private Rect collisionRect;
    private int offsetX = 0;
    /**
     * World x that anchors the central sprite stack and the flyer orbit; render adds
     * SceneRenderer.viewport.x. It is also the camera anchor used by resetCamera (the default of
     * 70 puts viewport.x at -40), and changeScene moves it to 280 for screen 0x1C. The screen 28
     * cutscenes raise it by 10 during one pan, recompute it from animTick while escaping, and set
     * it to 260 when the hero is restored. Once aborted is set it trails the player, moving right
     * by speed each frame; coming within 59 pixels of it costs energy and starts the recoil.
     */
    private int focusX = 70;
    /**
     * Viewport width minus 518; used only as the divisor that maps player.posX onto the 0 to 230
     * progress value in progressX. It is evaluated when the object is constructed, using the
     * viewport width at that moment; screen 28 recomputes it after resizing the viewport, because
     * the value taken at construction would be stale by then.
     */
    private int progressRange = SceneRenderer.viewport.width - 120 - 388 - 10;
    private int scrollX = 0;
    /**
     * projectileX, projectileY, projectileVelX and projectileVelY hold the projectile's position
     * and per-frame velocity; projectileBox is its 16x14 hitbox centred on that position.
     */
    private int projectileX;
    private int projectileY;
    /**
     * Read once, at construction. MainGame.demoMode gives 10, otherwise 40.
     */
    private int startDelay = MainGame.demoMode ? 10 : 40;
    private int cursorX;
    /**
     * Dialog line counter shared by consecutive stages: screen 21 phase 1 runs it from 0 to 3 in
     * stage 2 and on to 5 in stage 4, and screen 28 phase 1 runs it from 1 to 3 and then from 4 to
     * 7, so it must not be reset between those stages. It also indexes cutsceneSprites for the
     * current speaker portrait (bounds-checked against the array length in drawStep); in
     * transition stages 1 and 3, even values draw on the left and odd values on the right.
     */
    private int dialogLine;
    private int selection;
    private boolean selected;
    private Rect selectRect;
    /**
     * Width of each faller's sideways wave: the radius passed to MathUtil.waveX, 15 or 20 by kind.
     */
    private int[] enemyWaveRadius;
    /**
     * Four-slot arrays drawn only while flightStarted is set; render and changeScene index them 0 to 3.
     */
    private int[] enemyX;
    private int[] enemyY;
    /**
     * Fall speed in pixels per frame, chosen by kind and demo mode.
     */
    private int[] enemyFallSpeed;
    private int[] enemyWaveStep;
    /**
     * Wave phase, kept between 0 and 180 and bounced at both ends by enemyWaveStep, which holds the
     * signed phase step.
     */
    private int[] enemyWavePhase;
    private boolean[] enemyAlive;
    /**
     * A faller's kind: true gives the 20x24 hit box, the faster fall and two energy per hit.
     */
    private boolean[] enemyLarge;
    private int birdCount = 0;
    private int birdInterval = 50;
    private Rect[] enemyBoxes;
    private int[] birdOrbitRadius;
    /**
     * Six-slot flyer arrays; render draws each flyer at birdAngle on a circle of birdOrbitRadius
     * around the centre x, with birdBaseY (which rises by birdSpeed each frame) as its base y.
     */
    private int[] birdBaseY;
    private int[] birdAngle;
    private int[] birdSpeed;
    private boolean[] birdVisible;
    private boolean[] birdActive;
    private boolean[] birdFlip;
    /**
     * The four cloud strips start 177 px apart (0, 177, 354 and 531), so together they span
     * 708 px and the wrap in scrollBackground keeps that spacing.
     */
    private int cloudX1 = 0;
    private int cloudX2 = 177;
    private int cloudX3 = 354;
    private int cloudX4 = 531;
    // Spawn entries of five values each.
    private int[] stage27Spawns = {9, 183, 256, 159, 392, 7, 350, 210, 130, 392, 9, 528, 191, 479, 775, 7, 727, 158, 600, 840, 9,
            830, 191, 700, 1000, 7, 900, 158, 800, 1150, 9, 1200, 191, 1100, 1350, 7, 1350, 158, 1300, 1480, 9, 750,
            191, 600, 800, 7, 850, 158, 700, 900, 9, 950, 191, 800, 1000, 9, 1050, 191, 900, 1100, 7, 800, 134, 650,
            950, 7, 950, 134, 750, 1050, 7, 1100, 134, 850, 1150, 9, 1665, 255, 1591, 1768, 7, 2000, 158, 1695, 2024, 9,
            1923, 191, 1850, 2024, 9, 2200, 120, 2111, 2312, 7, 2300, 85, 2015, 2617, 7, 2500, 85, 2015, 2617, 9, 2408,
            120, 2320, 2521, 7, 2700, 157, 2606, 2860, 9, 2680, 192, 2615, 2792, 7, 2900, 220, 2872, 3185, 9, 2984, 255,
            2880, 3177, 8, 2809, 91, SceneRenderer.leftBound, SceneRenderer.rightBound};
    /**
     * Six five-value entries. The second value is -10, -30 or -50 in the first three entries, and
     * SceneRenderer.rightBound plus 10, 30 or 50 in the last three. SceneRenderer.rightBound is read when the
     * object is built, not when the table is used.
     */
    private int[] bonusSpawns = {5, -10, 231, -10, 490, 5, -30, 231, -30, 490, 5, -50, 231, -50, 490, 5, SceneRenderer.rightBound + 10, 231, -10, 490,
            5, SceneRenderer.rightBound + 30, 231, -10, 490, 5, SceneRenderer.rightBound + 50, 231, -10, 490};
    /**
     * Uses the same five-value layout as stage27Spawns. Its last entry takes SceneRenderer.leftBound and
     * SceneRenderer.rightBound as its final two values, and these are captured at construction time.
     */
    private int[] stage24Spawns = {7, 260, 210, 130, 392, 7, 150, 210, 130, 392, 6, 200, 261, 130, 392, 5, 600, 189, 472, 785, 7,
            500, 134, 472, 785, 7, 640, 134, 472, 785, 7, 700, 134, 472, 785, 5, 750, 191, 600, 800, 6, 850, 191, 700,
            900, 5, 950, 191, 800, 1000, 6, 1050, 191, 900, 1100, 7, 800, 134, 650, 950, 7, 900, 134, 750, 1050, 7,
            1000, 134, 850, 1150, 5, 1200, 191, 1050, 1300, 7, 1650, 206, 1590, 2110, 7, 1700, 206, 1650, 2110, 7, 1750,
            206, 1600, 2110, 7, 1850, 206, 1600, 2110, 7, 1900, 206, 1600, 2110, 7, 1950, 206, 1600, 2110, 7, 2000, 206,
            1600, 2110, 7, 2050, 206, 1600, 2110, 7, 2070, 206, 1600, 2110, 5, 2272, 191, 2200, 2500, 6, 2572, 191,
            2300, 2600, 5, 2672, 191, 2400, 2700, 6, 2772, 191, 2500, 2800, 7, 2300, 255, 2000, 2600, 7, 2700, 255,
            2300, 2800, 8, 696, 160, SceneRenderer.leftBound, SceneRenderer.rightBound};
    /**
     * Read cursor into spawnData; loadLevel advances it by five per record and does not reset it, so
     * changeScene sets it to 0 before every reload.
     */
    private int dataIndex = 0;
    private boolean[] spawned;
    private int[] spawnX;
    private int[] spawnY;
    private int[] spawnType;
    private int[] spawnMinX;
    private int[] spawnMaxX;
    /**
     * Runs the end sequence: while it is set, tick() and update2 run only the load countdown,
     * which calls changeScene at tick 11 and clears this flag at tick 34.
     */
    private boolean canLoad;
    /**
     * Set when the player passes x 3180 (screen 24) or 3160 (screen 27); it stops spawns and lets
     * the flash branch call restartStage.
     */
    private boolean bonusReached = false;
    private boolean levelDone = false;
    private boolean comboActive = false;
    private boolean showDebug = false;
    private boolean cooldown;
    /**
     * Cutscene branches overwrite this every frame: false draws the player early, under enemies
     * and props; true draws it after the cutscene layer.
     */
    private boolean active;
    /**
     * Public and static, so it is shared by every instance and any other class can change it.
     */
    public static boolean sceneFlag = false;
    private Image mapImage;
    private Actor player;
    private int heroType;
    /**
     * The current screen's tile map, static and shared with every instance; each screen's load
     * path (and modes 2, 3, 4, 5 and 7) assigns a new one, replacing the previous one. Its tiles
     * and columns are the grid read by tileAt and isSolidAt. updateStory copies viewport.x into its
     * x after every screen 28 update that does not return early, and update2 copies the viewport
     * into its offsets on every active tick, so the map follows the camera.
     */
    private static Camera mapLayer;
    /**
     * A second map layer, drawn alternating frames 21 and 22; replaced by the screen-24 load and by
     * modes 1, 4 and 5; other modes keep the previous one.
     */
    private static Camera overlayLayer;
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    public static int globalTick = 0;
    /**
     * The slot count depends on the screen: 15 for screens 20 and 21, 15 or 6 for screen 24
     * depending on the branch, and 1 for screen 27. The last slot is reserved for the periodically
     * spawned type 8 creature and is overwritten on each spawn. Slots have fixed roles: slot 0 is
     * the target of the aiming throw and the mode-5 boss, slots 3 to 5 deal contact damage in
     * mode 1, and slots 10 to 13 are filled on demand in mode 4; mode 1 reads the first three
     * slots during a transition. Slots may be null, and every user (drawing, checkCollisions, the
     * bonus branch of changeScene) skips null slots.
     */
    private Creature[] enemies;
    /**
     * The mode last given to setMode. It selects the branch in `update3` and in render's switch;
     * modes 1 to 7 are handled there, and any other value runs only the shared steps after the
     * switch and draws only the backdrop and HUD. moveEntities chooses projectile steps by it.
     */
    private int mode;
    private boolean modeChanged;
    /**
     * True while a scripted cutscene runs: the story sequence runs instead of gameplay (gameplay in
     * update2 is skipped and render3 advances the script), controls are disabled,
     * MainGame.outsideCutscene is false and the camera does not follow the hero. It is cleared when cutsceneStage
     * passes phaseEndStep, or when the hero is restored on screen 28, which marks the scripted
     * sequence as over.
     */
    private boolean inTransition;
    /**
     * The cutscene stage last started, which picks the script; startStage compares new stages
     * against it to refuse repeats. In render3, values below 2 run the intro dialogue and values
     * of 2 or more the single control-hint script; the mode-4 walk toward x 787 only runs while it
     * is below 4.
     */
    private int phase;
    private int stage;
    private int stageTimer;
    private int stageX;
    private int stageY;
    private int[] stageData;
    private int[] enemyDelays;
    private int[] enemyStates;
    private int[] bgColor;
    /**
     * Rectangles drawn only while aborted; render shifts each one 50 px left per frame after
     * drawing it.
     */
    private int[] bgX;
    private int[] bgY;
    private int[] bgW;
    private int[] bgH;
    /**
     * Direction of the angle sweep: true counts `aimAngle` up, false counts it down.
     */
    private boolean aimRising;
    /**
     * True while the boss recoils after an upper-zone hit; it blocks new boss attacks and further
     * projectile hits until the recoil ends. Screen 21's phase 5 also sets it, to show the hurt
     * pose while it waits.
     */
    private boolean bossHurt;
    private int messageX;
    private int messageY;
    private int messageTimer;
    private int messageLine;
    private int messageLength;
    private String message;
    /**
     * Screen 28 always resets this to false during loading and sets it to true only on its
     * fast-mode path.
     */
    public static boolean debugMode2 = false;
    /**
     * Counts projectile hits on the boss's lower zone in mode 5; the third hit shows a hint label
     * and starts stage 5.
     */
    private int airstrikeCount;
    private int levelIndex;
    /**
     * Aiming angle for the throw, swept between 20 and 40 in steps of 2; it is also the angle
     * passed to `MathUtil.sinScaled`/`cosScaled` for the throw's path.
     */
    private int aimAngle;
    /**
     * Set by drawDialog once the whole text has been shown and a key is pressed; stages read it to
     * advance (render3 reads it as the condition for leaving most dialogue steps), and while it is
     * true drawDialog draws nothing.
     */
    private boolean confirmed;
    /**
     * Set by a hit on the boss's upper zone; it drives a short shake through `bossShakeX` until
     * `animFrame2` passes 8.
     */
    private boolean bossShaking;
    private boolean hintDone;
    /**
     * Shake offset during `bossShaking`, flipping between -1 and 1 on alternate frames and reset to 0
     * when the shake ends.
     */
    private int bossShakeX;
    /**
     * Offset built up during the recoil: +4 per frame for frames 0 to 15 and -4 per frame for
     * frames 25 to 40.
     */
    private int recoilOffset;
    /**
     * Offset used by the boss defeat animation: +8 per frame early on, -8 back, then +15 per frame
     * while the boss falls.
     */
    private int defeatOffset;
    /**
     * Upper-zone hits counted this tick; it is consumed on the same tick, where it lowers the
     * boss's `hitsLeft` by one.
     */
    private int upperZoneHits;
    /**
     * Kept between 0 and 359 by the key handling at the end of render.
     */
    private int keyAngle;

    /**
     * Sets the counters, flags and hint state to their starting values and records the hero type
     * that every Actor built in initStage uses. inTransition starts as true. Several initStage
     * paths clear it, and on the normal path of screen 24 it decides which Actor is created.
     */
    public SceneRenderer2(int heroType) {
        int[] checkpointXs = {434, 545, 883, 977, 1800, 1918, 2887, 3070};
        int[] markerXs = {79, 294, 734, 1189, 1405, 1621, 2077, 2291, 2503, 2719};
        cooldown = false;
        active = false;
        inTransition = true;
        phase = 0;
        boolean[] slotFlags = {false, false, false, false};
        int[] startValues = {868, -1, -1, -1, -10};
        int[] resetValues = {0, 0, 0, 0, 0};
        aimRising = true;
        bossHurt = false;
        airstrikeCount = 0;
        levelIndex = 0;
        aimAngle = 30;
        confirmed = true;
        bossShaking = false;
        hintDone = false;
        bossShakeX = 0;
        recoilOffset = 0;
        defeatOffset = 0;
        upperZoneHits = 0;
        keyAngle = 0;
        this.heroType = heroType;
        comboActive = false;
        showDebug = false;
    }

    // Loads the current screen's resources one load step at a time.
    private void initStage() {
        // A MainGame.loadStep of 0 or 2 only advances the step and returns, giving one call for each.
        // Step 2 resets the Camera before moving to 4. Any other value, including 4, falls through
        // to the per-screen build below.
        switch (MainGame.loadStep) {
            case 0:
                MainGame.loadStep = 2;
                return;
            case 2:
                SceneRenderer.initSprites();
                MainGame.loadStep = 4;
                return;
            // Each screen case runs to the end in a single call. The intermediate loadStep
            // assignments are overwritten within that same call, and most cases finish at 8. A
            // sheet that fails to load is only printed, so loading continues and still reaches the
            // loaded state.
            default:
                switch (MainGame.currentScreen) {
                    // Screen 20 uses a 1224-wide viewport limited to 0..1224, with 15 enemy slots
                    // and the player at (24, 255). updateAnimation runs after startStage(1) so the
                    // sprite is refreshed after the stage has started.
                    case 20:
                        try {
                            SceneRenderer.effectSprite = new SpriteSheet("map01", 48, 96);
                            SceneRenderer.effectSprite.load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainGame.loadStep = 4;
                        this.enemies = new Creature[15];
                        mapLayer = new Camera(6, 8, 1, 2);
                        mapLayer.speed = -2;
                        MainGame.loadStep = 5;
                        SceneRenderer.viewport.setBounds(0, 0, 1224, 320);
                        SceneRenderer.setXBounds(0, 1224);
                        this.player = new Actor(this.heroType, 24, 255);
                        this.player.setState(1);
                        this.player.attackType = 2;
                        MainGame.loadStep = 6;
                        SceneRenderer.spritesReady = false;
                        this.inTransition = false;
                        MainGame.loadStep = 7;
                        startStage(1);
                        this.player.updateAnimation();
                        MainGame.loadStep = 8;
                        break;
                    // Screen 21 allocates 15 enemy slots. MainGame.demoMode picks both the map layer
                    // and the mode passed to setMode. In fast mode, Actor.lives becomes
                    // SceneRenderer.initialLives when the story is unlocked and 0 when it is not.
                    case 21:
                        try {
                            SceneRenderer.effectSprite = new SpriteSheet("map01", 48, 48);
                            SceneRenderer.effectSprite.load();
                            SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 280);
                            SceneRenderer.enemySprite.load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MainGame.loadStep = 4;
                        this.enemies = new Creature[15];
                        MainGame.loadStep = 6;
                        if (MainGame.demoMode) {
                            mapLayer = new Camera(6, 7, 0, 1);
                            setMode(2);
                            this.player.attackType = 3;
                            Actor.lives = MainGame.storyUnlocked ? SceneRenderer.initialLives : 0;
                        } else {
                            mapLayer = new Camera(6, 6, 2, 0);
                            mapLayer.speed = -2;
                            setMode(1);
                            MainGame.loadStep = 7;
                        }
                        MainGame.loadStep = 8;
                        break;
                    // Screen 24 has two layouts, chosen by bonusReached. Fast mode jumps straight
                    // to the small bonus arena and marks the level cleared, sets lives to 0
                    // and ends the transition. Otherwise lives is set to 2 and the long stage
                    // is built.
                    case 24:
                        try {
                            SceneRenderer.effectSprite = new SpriteSheet("map35", 50, 50);
                            SceneRenderer.effectSprite.load();
                            MainGame.loadStep = 4;
                            SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 100);
                            SceneRenderer.enemySprite.load();
                            MainGame.loadStep = 5;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        if (MainGame.demoMode) {
                            this.bonusReached = true;
                            this.cleared = true;
                            Actor.lives = 0;
                            this.inTransition = false;
                        } else {
                            this.bonusReached = false;
                            Actor.lives = 2;
                        }
                        // The long stage uses a 3200-wide viewport limited to 0..3190.
                        // inTransition is read after startStage(1). While it is still true, the
                        // player is built with type 1 at (96, 264); once it is false, the player
                        // uses heroType at (56, 264) with variant 4. spawnData is set to
                        // stage24Spawns just before loadLevel runs.
                        if (!this.bonusReached) {
                            mapLayer = new Camera(15, 35, 6, 0);
                            MainGame.loadStep = 6;
                            overlayLayer = new Camera(0, 39, -1, 0);
                            MainGame.loadStep = 7;
                            startStage(1);
                            if (!this.inTransition) {
                                this.player = new Actor(this.heroType, 56, 264);
                                this.player.attackType = 4;
                            } else {
                                this.player = new Actor(1, 96, 264);
                            }
                            SceneRenderer.viewport.setBounds(0, 0, 3200, 320);
                            SceneRenderer.setXBounds(0, 3190);
                            this.spawnData = this.stage24Spawns;
                            loadLevel();
                        } else {
                            mapLayer = new Camera(15, 36, 7, 1);
                            MainGame.loadStep = 6;
                            this.player = new Actor(this.heroType, 86, 232);
                            this.player.attackType = 4;
                            SceneRenderer.viewport.setBounds(0, 0, 480, 320);
                            SceneRenderer.setXBounds(10, 470);
                            this.enemies = new Creature[6];
                            this.enemyDelays = new int[this.enemies.length];
                            this.enemyStates = new int[this.enemies.length];
                            this.spawnData = this.bonusSpawns;
                            startStage(2);
                        }
                        MainGame.loadStep = 7;
                        MainGame.loadStep = 8;
                        break;
                    // Screen 27 loads three sheets: map, enemy and enemy data. The normal path is
                    // a 3200-wide stage that spawns from stage27Spawns through loadLevel, with a
                    // single enemy slot.
                    case 27:
                        try {
                            SceneRenderer.effectSprite = new SpriteSheet("map35", 50, 50);
                            SceneRenderer.effectSprite.load();
                            MainGame.loadStep = 4;
                            SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 280);
                            SceneRenderer.enemySprite.load();
                            MainGame.loadStep = 5;
                            SceneRenderer.attackSprite = new SpriteSheet("enemydata");
                            SceneRenderer.attackSprite.load();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        if (!MainGame.demoMode) {
                            mapLayer = new Camera(15, 37, 8, 2);
                            MainGame.loadStep = 6;
                            SceneRenderer.viewport.setBounds(0, 0, 3200, 320);
                            SceneRenderer.setXBounds(0, 3190);
                            this.player = new Actor(this.heroType, 80, 192);
                            this.player.attackType = 6;
                            this.enemies = new Creature[1];
                            this.spawnData = this.stage27Spawns;
                            loadLevel();
                            MainGame.loadStep = 7;
                        } else {
                            mapLayer = new Camera(4, 38, 9, 14);
                            SceneRenderer.viewport.setBounds(0, 0, 480, 320);
                            SceneRenderer.setXBounds(0, 480);
                            this.focusSprite = new Creature(18, 200, 264, 0);
                            this.focusSprite.setWalkBounds(30, 450);
                            this.focusSprite.chooseFrame();
                            this.focusSprite.move();
                            this.focusSprite.hitsLeft = 10000;
                            this.player = new Actor(this.heroType, 24, 264);
                            this.player.attackType = 6;
                            this.player.move();
                            this.enemies = new Creature[1];
                            this.inTransition = false;
                            MainGame.loadStep = 7;
                        }
                        MainGame.loadStep = 8;
                        // Both branches of screen 27 end with an empty collision rectangle at (0,
                        // 0) of size zero.
                        this.collisionRect = new Rect(0, 0, 0, 0);
                        break;
                    // Screen 28 allocates 4 enemy slots in parallel arrays and 6 birds. Birds are
                    // spaced 30 apart starting at 320, so i from 0 to 5 gives base y values of 320,
                    // 350, 380, 410, 440 and 470. Each bird gets a random angle from
                    // randomBetween(0, 359), a random speed from randomBetween(10, 20), an orbit
                    // radius of 30 and a random flip.
                    case 28:
                        try {
                            SceneRenderer.effectSprite = new SpriteSheet("map35", 50, 50);
                            SceneRenderer.effectSprite.load();
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                        debugMode2 = false;
                        this.enemyWaveRadius = new int[4];
                        this.enemyX = new int[4];
                        this.enemyY = new int[4];
                        this.enemyFallSpeed = new int[4];
                        this.enemyAlive = new boolean[4];
                        this.enemyWaveStep = new int[4];
                        this.enemyLarge = new boolean[4];
                        this.enemyWavePhase = new int[4];
                        this.enemyBoxes = new Rect[4];
                        this.birdOrbitRadius = new int[6];
                        this.birdBaseY = new int[6];
                        this.birdAngle = new int[6];
                        this.birdSpeed = new int[6];
                        this.birdVisible = new boolean[6];
                        this.birdActive = new boolean[6];
                        this.birdFlip = new boolean[6];
                        for (int i = 0; i < 6; i++) {
                            this.birdBaseY[i] = 320 + (i * 30);
                            this.birdAngle[i] = Display2.randomBetween(0, 359);
                            this.birdSpeed[i] = Display2.randomBetween(10, 20);
                            this.birdOrbitRadius[i] = 30;
                            this.birdFlip[i] = SceneRenderer.chanceOneIn(2);
                        }
                        MainGame.loadStep = 4;
                        mapLayer = new Camera(0, 40, -1, 0);
                        this.player = new Actor(this.heroType, 388, 232);
                        MainGame.loadStep = 5;
                        // Fast mode widens the bounds and limits from 4000 to 100000. The viewport
                        // then starts at x = -240, and the map layer x is copied from it so the two
                        // begin aligned.
                        SceneRenderer.viewport.setBounds(0, 0, MainGame.demoMode ? 100000 : 4000, 240);
                        SceneRenderer.setXBounds(0, MainGame.demoMode ? 100000 : 4000);
                        SceneRenderer.viewport.x = -240;
                        mapLayer.x = SceneRenderer.viewport.x;
                        MainGame.loadStep = 6;
                        this.cutsceneActive = true;
                        // The 30-slot cloud and bird-y arrays are allocated only when bgColor is
                        // still null. A reload therefore reuses the arrays, and the loop below
                        // re-randomizes all 30 entries on every load.
                        if (this.bgColor == null) {
                            this.bgColor = new int[30];
                            this.bgX = new int[30];
                            this.bgY = new int[30];
                            this.bgW = new int[30];
                            this.bgH = new int[30];
                        }
                        for (int i2 = 0; i2 < 30; i2++) {
                            randomizeCloud(i2);
                        }
                        MainGame.loadStep = 7;
                        // Fast mode moves the viewport to -268 and the map layer x to 280, ends the
                        // transition and enables debugMode2. It re-syncs mapLayer.x after viewport.x
                        // has changed, then updates and moves the player.
                        if (MainGame.demoMode) {
                            SceneRenderer.viewport.x = -268;
                            Actor.lives = 0;
                            this.focusX = 280;
                            this.inTransition = false;
                            debugMode2 = true;
                            mapLayer.x = SceneRenderer.viewport.x;
                            this.player.updateAnimation();
                            this.player.move();
                        }
                        SceneRenderer.startFade(false);
                        MainGame.loadStep = 8;
                        SceneRenderer.playSound("2.4");
                        // Recomputed here because the viewport bounds were just set. The field
                        // initializer had used the width at construction time.
                        this.progressRange = ((SceneRenderer.viewport.width - 120) - 388) - 10;
                        break;
                    default:
                        break;
                }
                // Only screens that reached step 6 or higher mark the game as loaded. For a screen
                // number not listed above, loadStep stays at 4, so MainGame.stageLoaded is not set and
                // later calls re-enter the default branch.
                if (MainGame.loadStep >= 6) {
                    MainGame.stageLoaded = true;
                }
                return;
        }
    }

    /**
     * Rebuilds the small arena of screen 24 or 27 while keeping the current player object. Any
     * other screen leaves everything unchanged.
     */
    private void restartStage() {
        switch (MainGame.currentScreen) {
            // Returns to the same bonus arena that initStage builds for screen 24: the player at
            // (86, 232), a 480-wide viewport limited to 10..470, and 6 fresh enemy slots.
            // enemyDelays, enemyStates and checkHits' distances and hitOrder are resized to match,
            // and spawnData is set back to bonusSpawns.
            case 24:
                mapLayer = new Camera(15, 36, 7, 1);
                this.player.setPosition(86, 232);
                this.player.setState(1);
                SceneRenderer.viewport.setBounds(0, 0, 480, 320);
                SceneRenderer.setXBounds(10, 470);
                this.enemies = null;
                this.enemies = new Creature[6];
                this.enemyDelays = new int[this.enemies.length];
                this.enemyStates = new int[this.enemies.length];
                this.distances = new int[this.enemies.length];
                this.hitOrder = new int[this.enemies.length];
                this.spawnData = this.bonusSpawns;
                this.player.updateAnimation();
                this.player.move();
                return;
            // Recreates the type-18 creature with the same position and speed as the fast path of
            // initStage, and moves the player back to (24, 264). The enemies array keeps its
            // length, but every slot is cleared to null.
            case 27:
                mapLayer = new Camera(4, 38, 9, 14);
                SceneRenderer.viewport.setBounds(0, 0, 480, 320);
                SceneRenderer.setXBounds(0, 480);
                this.focusSprite = new Creature(18, 200, 264, 0);
                this.focusSprite.setWalkBounds(30, 450);
                this.player.setPosition(24, 264);
                this.player.move();
                for (int i = 0; i < this.enemies.length; i++) {
                    this.enemies[i] = null;
                }
                return;
            default:
                return;
        }
    }

    /*
     * Advances one frame of a scrolling flying stage and decides when it ends. tick() first sets
     * MainGame.outsideCutscene, then passes several gates: the first-run setup, the load progress, the load countdown, pause, dialog
     * and story. While flightStarted is set, it moves six bird slots, a pool of four falling enemies and one
     * arcing projectile. The player is moved through levelIndex2, a horizontal offset that is taken
     * off player.posX, adjusted by input, clamped and added back each frame. After that tick() runs
     * collisions, per-state handling, recoil and the camera, and then calls handleLevelEnd().
     * drawClouds() scrolls two cloud images, and checkLevelComplete() either finishes the level or
     * reloads it for the next round.
     */

    private Actor actor;
    private boolean finished2 = false;
    private boolean finished3 = false;
    private boolean aborted = false;
    private boolean projectileActive;
    
    /**
     * checkLevelComplete() compares this with round, which starts at 1 and rises by one on
     * each reload outside demo mode; with 3, the level finishes on the first empty check once
     * round has reached 3.
     */
    private int lastRound = 3;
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
    private int projectileDelay = MainGame.demoMode ? 10 : 40;
    /**
     * Two uses, by screen. In the flying stage (tick) it is a horizontal offset applied to
     * player.posX: each frame it is subtracted, changed by input or recoil, clamped and added
     * back, so player.posX moves only by the change in the offset. In the tutorial stage (update2)
     * it is the hint step: set to 1 when the intro ends, raised one step at a time up to 5, and
     * render3 draws arrows only for steps 1, 2 and 4.
     */
    private int levelIndex2 = 0;
    private int spawnCounter;
    private int projectileVelX;
    private int projectileVelY;
    private int speed = 4;
    private int comboCounter = 0;
    /**
     * Per-frame step for paradeX; at 4, the climb from 170 to beyond 370 takes 51 frames.
     */
    private int stepSize = 4;
    private int cloud1X = 250;
    private int cloud2X = 250;
    private int cloud1Y = 30;
    private int cloud2Y = 100;
    private int round = 1;
    private int progressX = 0;
    /**
     * Frames since the last enemy spawn. It is shared by all four slots and reset on every spawn,
     * so at most one enemy appears per cooldown.
     */
    private int enemySpawnTimer=0;
    private int enemySpawnDelay=50;
    private int elapsed=0;
    private boolean bossFlag = false;
    /**
     * Gates birds, enemies, the projectile, collisions and directional movement; landing on a rect
     * in state 14 sets it to true.
     */
    private boolean flightStarted = false;
    private boolean bossDefeated = false;
    private Rect projectileBox;
    /**
     * bottomHitbox and topHitbox are 32x38 rects made in state 26. While flightStarted is set they
     * follow the player, and state 14 uses them as landing surfaces.
     * When non-null, render draws image 54 at each one's x plus the camera x, and at its y.
     */
    private Rect bottomHitbox;
    private Rect topHitbox;
    /**
     * Public static frame counter, shared by every instance. update2 increments it once per
     * unpaused tick and updateStory once per completed call. It drives the bob and frame cycling
     * of the central sprites, is passed to the message and result drawing, and drawDialog uses it
     * to blink the prompt; the menu stages wait for it to exceed 2 after a menu closes. The
     * expression animTick2 / 2 % 2 flips every two ticks, for example giving 0, 0, 1, 1 for ticks
     * 0 to 3. setMode always zeroes it and startStage zeroes it again for screen 24 phase 2; it is
     * also reset when the goal is reached, when the flash starts, and by handleLevelEnd() and
     * checkLevelComplete() so that it can time the load countdown.
     */
    public static int animTick2 = 0;
    private boolean allSlotsEmpty=false;
    /**
     * When set, tick() skips the whole gameplay block and handleLevelEnd() returns at once;
     * handleLevelEnd() sets it when the run ends.
     */
    public static boolean gameOverShown = false;
    private boolean stageFlag;    

    /**
     * The order of the checks matters: each early return leaves every later step, including the
     * camera and handleLevelEnd(), unrun for that frame.
     */
    protected final void tick() {
        // outsideCutscene is false for exactly the frames in which the stage is in its transition.
        if(inTransition)                {MainGame.outsideCutscene = false;}
        else{MainGame.outsideCutscene = true;}
        // Until MainGame.stageLoaded is set, every tick only calls initStage(), so none of the stage
        // state below is touched.
        if(!MainGame.stageLoaded)
        {
            initStage();
            return;
        }
        // This reads MainGame.loadProgress; below 60 the frame does nothing at all.
        if(MainGame.loadProgress<60)
        {
            return;
        }   
        // update the birds
        if(flightStarted)
        {
            for (int i = 0; i < 6; i++) {                   // loop through all 6 bird slots
                if (!birdActive[i]) {                      // bird is inactive
                    if (SceneRenderer.chanceOneIn(2)) {
                        birdActive[i] = true;                  // activate the slot
                        birdBaseY[i] = 340;                        // start just below the screen
                        birdOrbitRadius[i] = 30;                         // orbit radius
                        // A speed of 10 to 20 takes a bird from 340 to below 0 in about 18 frames
                        // at 20 (340 - 360 = -20) and 35 frames at 10.
                        birdSpeed[i] = Display2.randomInt(10, 20); 
                        birdFlip[i] = SceneRenderer.chanceOneIn(2);        // random facing direction
                    }
                } else {                                    // bird is alive
                    birdBaseY[i] -= birdSpeed[i];               // rise up the screen
                    // 18 steps of 20 take the angle from 0 to 360, which is wrapped to 0, so the
                    // angle repeats every 18 frames.
                    birdAngle[i] += 20;
                    if (birdAngle[i] > 359) {                   // wrap the angle
                        birdAngle[i] = 0;
                    }
                    if (birdBaseY[i] < 0) {                     // above the screen
                        birdActive[i] = false;                 // mark as despawned
                    }
                    // Visibility follows the angle, so a bird switches between shown and hidden as
                    // its angle sweeps through the 18-frame cycle.
                    birdVisible[i] = SceneRenderer.inRange(0, 180, birdAngle[i]);
                }
            }
        }
        
        // spawn and move the falling enemies
        if(flightStarted)
        {
            // The timer advances once per frame even when all four slots are alive, so a freed
            // slot may refill on the very next frame.
            enemySpawnTimer++;                                        // advance spawn timer
            for (int i = 0; i < 4; i++) {                   // loop through enemy pool (4 max)
                if (!enemyAlive[i]) {                      // dead enemy: waiting to spawn
                  // With enemySpawnDelay 50, a spawn happens on the 51st frame after the last one.
                  // Resetting the count stops the other empty slots from spawning in the same
                  // frame.
                  if (enemySpawnTimer > enemySpawnDelay) {                   // cooldown elapsed?
                        enemyAlive[i] = true;                  // activate this slot
                        enemyX[i] = Display2.randomInt(80, 230);   // random horizontal position
                        enemyY[i] = 0;                         // spawn at top of screen
                        enemyLarge[i] = SceneRenderer.chanceOneIn(2);       // random kind
                        enemyFallSpeed[i] =                        // fall speed
                            enemyLarge[i] ? (MainGame.demoMode ? 15 : 8) : (MainGame.demoMode ? 10 : 6);
                        enemyWaveRadius[i] = enemyLarge[i] ? 15 : 20;
                        enemyWavePhase[i] = Display2.randomInt(0, 180);   // random wave phase
                        enemyWaveStep[i] = Display2.randomInt(30, 40); // random wave speed
                        // The offsets are half the box size, so (enemyX, enemyY) is the box
                        // centre: 20x24 for one kind and 16x14 for the other. The rect is created
                        // once per slot and reused after that.
                        if (enemyBoxes[i] == null) {            // first spawn: create rect
                            enemyBoxes[i] = new Rect(
                                enemyX[i] - (enemyLarge[i] ? 10 : 8),
                                enemyY[i] - (enemyLarge[i] ? 12 : 7),
                                enemyLarge[i] ? 20 : 16,
                                enemyLarge[i] ? 24 : 14);
                        } else {                                // reuse existing rect
                            enemyBoxes[i].setBounds(
                                enemyX[i] - (enemyLarge[i] ? 10 : 8),
                                enemyY[i] - (enemyLarge[i] ? 12 : 7),
                                enemyLarge[i] ? 20 : 16,
                                enemyLarge[i] ? 24 : 14);
                        }
                        enemySpawnTimer = 0;                         // reset cooldown
                    }
                } else {                                    // enemy is alive
                   enemyY[i] += enemyFallSpeed[i];              // fall downward
                   enemyWavePhase[i] += enemyWaveStep[i];           // advance wave oscillation
                   // Example: at phase 170 with step 35, the phase reaches 205, is held at 180 and
                   // the step becomes -35, so it then falls back toward 0.
                   if (enemyWavePhase[i] >= 180) { enemyWavePhase[i] = 180; enemyWaveStep[i] = -enemyWaveStep[i]; }   // reverse at end
                   if (enemyWavePhase[i] <= 0)   { enemyWavePhase[i] = 0;   enemyWaveStep[i] = -enemyWaveStep[i]; }   // reverse at start
                   if (enemyY[i] > 340) { enemyAlive[i] = false; }     // off-screen: despawn
                   // The hitbox adds the wave offsets to the falling centre, so collisions follow
                   // the drawn sway rather than the straight fall line.
                   enemyBoxes[i].setBounds(
                        enemyX[i] - (enemyLarge[i] ? 10 : 8) + MathUtil.waveX(enemyWavePhase[i], enemyWaveRadius[i]),
                        enemyY[i] - (enemyLarge[i] ? 12 : 7) + MathUtil.waveY(enemyWavePhase[i], 10),
                        enemyLarge[i] ? 20 : 16,
                        enemyLarge[i] ? 24 : 14);
                }
            }
        }

        // fire the projectile across the screen
        if(flightStarted)                                          
        {
            if (projectileActive) {                        // projectile in flight
                projectileX += projectileVelX;                         // move right
                projectileY += projectileVelY;                         // move vertically
               // projectileVelY starts between -10 and 0 and gains 1 per frame, so the shot rises and then
               // drops. At 10 pixels per frame from x 40, it passes x 240 after 21 frames unless
               // it falls below y 320 first.
               projectileVelY++;                            // gravity
               projectileBox.setPosition(projectileX - 8, projectileY - 7);    // update hitbox position
                if (projectileX > 240 || projectileY > 320) {              // off-screen: despawn
                   projectileActive = false;
                }
            } else {                                    // no projectile: waiting to spawn
                spawnCounter++;                                     // count up spawn timer
                if (spawnCounter > projectileDelay) {                     // cooldown elapsed
                    spawnCounter = 0;                              // reset timer
                    projectileActive = true;                       // activate projectile
                    projectileX = 40;                                  // start from left edge
                    projectileY = Display2.randomInt(80, 240);         // random starting height
                    projectileVelX = 10;                               // initial horizontal speed
                    projectileVelY = Display2.randomInt(-10, 0);       // initial vertical speed (upward)
                    // The hitbox is created only on the first launch and then moved on later
                    // launches, which keeps its 16x14 size.
                    if (projectileBox == null) {                  // first spawn: create rect
                        projectileBox = new Rect(projectileX - 8, projectileY - 7, 16, 14);
                    }
                    projectileBox.setPosition(projectileX - 8, projectileY - 7);
                }
            }
        }
        mapLayer.x = SceneRenderer.viewport.x;                              // sync map layer to horizontal scroll
        // The map layer tracks the camera vertically minus SceneRenderer.jumpScrollY.
        mapLayer.y = SceneRenderer.viewport.y - SceneRenderer.jumpScrollY;                       // sync map layer to vertical scroll
        if(player!=null) elapsed=0;
        // While gameOverShown or levelFinished is set, only animTick2 advances each frame.
        if(!gameOverShown&&!levelFinished) {                                  // level not transitioning out
            if (!inTransition && !MainGame.demoMode) {
                // Multiplying before dividing keeps precision in this integer mapping of player.posX
                // onto the progress range.
                progressX = (player.posX - 388) * 230 / progressRange;     // map player x onto the progress range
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
            if(SceneRenderer.hintShowing)                                       
            {return;}
            if(MainGame.pauseOverlay) return;
            // With a dialog open outside demo mode, startStage(1) is called every frame, and in
            // phase 1 a label is placed at (10, 275). Gameplay waits until the dialog closes.
            if(SceneRenderer.fading)                                       
            {
                if(MainGame.demoMode==false) {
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
                if(SceneRenderer.hintShowing)                               // still paused: block gameplay
                {return;}
            }                    
            // The previous frame's offset is removed here so that it can be changed and clamped
            // before it is applied again.
            player.posX-=levelIndex2;
             if(MainGame.demoMode&&aborted)
            {
                // comboCounter keeps elapsedSeconds from before updateElapsed(). addScore() runs only
                // when the count rises this frame onto a positive multiple of 5, for example from
                // 9 to 10.
                comboCounter=SceneRenderer.elapsedSeconds;
                SceneRenderer.updateElapsed();
                if ((SceneRenderer.elapsedSeconds>0)&&(SceneRenderer.elapsedSeconds % 5 == 0)&&(comboCounter<SceneRenderer.elapsedSeconds)) 
                    SceneRenderer.addScore();
            }
            // Reaching the end of the level while alive starts stage 2 and drops both platform
            // rects. The return skips input, collisions and handleLevelEnd() for this frame.
            if (!MainGame.demoMode&&player.posX > SceneRenderer.viewport.width-120&&Actor.energy>0) {     // player reached the end of the level
                startStage(2);
                topHitbox=null;
                bottomHitbox=null;
                return;                                         // skip remaining tick this frame
            }
            
             // When keyCode equals 268435455, the held keys are polled in the order left, up,
             // down, right. The first match is written as keyCode, so left wins when several are
             // held.
             if(Display2.keyCode==268435455){
                if(MainGame.isKeyPressed(52)||MainGame.isKeyPressed(-3))
                Display2.keyCode=52;
                else if(MainGame.isKeyPressed(50)||MainGame.isKeyPressed(-1))
                Display2.keyCode=50;
                else if(MainGame.isKeyPressed(56)||MainGame.isKeyPressed(-2))
                Display2.keyCode=56;
                else if(MainGame.isKeyPressed(54)||MainGame.isKeyPressed(-4))
                Display2.keyCode=54;
            } 
            // Left and right change only the offset, in steps of 10, and not during recoil. Up and
            // down move player.posY directly; all four need flightStarted and energy above 0.
            switch(Display2.keyCode)                                  
            {
                case 52: case 102:
                case -3:                                   // left
                {
                    if(recoilFrame==0&&flightStarted &&Actor.energy>0)
                    {
                        levelIndex2-=10;
                    }
                    break;
                }
                case 54: case 104:
                case -4:                                  // right
                {
                    if(recoilFrame==0&&flightStarted&&Actor.energy>0)
                    {
                        levelIndex2+=10;
                    }
                    break;
                }
                case 50: case 116:
                case -1:                                   // up
                {
                    if(flightStarted&&Actor.energy>0)
                    {
                        player.posY-=10;
                    }
                    break;
                }
                case 56: case 98:
                case -2:                                   // down
                {
                    if(flightStarted&&Actor.energy>0)
                    {
                        player.posY+=10;
                    }
                    break;
                }
            }
            // After the clamp, the offset is also capped so that player.posX plus viewport.x plus the
            // offset stays at or below 240. Example: with player.posX 150, viewport.x 0 and offset
            // 120, the total is 270, so the offset becomes 90.
            levelIndex2=SceneRenderer.clampInt(-180,120,levelIndex2);  
            if(player.posX+SceneRenderer.viewport.x+levelIndex2>240)                         
            {
                levelIndex2=240-player.posX-SceneRenderer.viewport.x;
            } 
            if(Actor.energy>0) {
            // The vertical limit applies only while energy remains, so a player with no energy can
            // fall past y 360.
            player.posY=SceneRenderer.clampInt(80,280,player.posY); 
             }      
            player.posX+=levelIndex2;
            switch(Display2.actionCode)                                  
            {                
                case -5: case 53:                               // fire key
                {
                    // State 26 is entered only before flightStarted is set, and not while already in 26,
                    // in state 3, or just after state 14.
                    if(flightStarted==false &&player.state!=26 
                    &&player.resumeState[0]!=14
                    &&player.state!=3
                    )
                    {
                       player.setState(26);
                    }
                    break;
                }
            }
            if(flightStarted)                                            
            {
                if(topHitbox!=null)  
                {                                 
                    topHitbox.y = player.posY - 3;
                    topHitbox.x = player.posX - 15;
                }
                // While finished3 is set, the bottom rect stops following the player and sinks 20
                // pixels per frame instead.
                if(bottomHitbox!=null&&!finished3)                                    
                {
                    bottomHitbox.y = player.posY - 3;
                    bottomHitbox.x = player.posX - 15;
                }
                if(finished3)                                   
                {
                    bottomHitbox.y += 20;
                }
            }
            if(Actor.energy>0)
            {
                player.active = true;
            }
            else 
            {
                player.active = false;
            }

                               
            // Physics runs before the collision checks, so the tests below use this frame's
            // hitBox.
            player.updatePhysics();
            // player vs projectile and enemy collision
             if(flightStarted&&Actor.energy>0) 
            {
                if (projectileActive)               // AABB: projectile vs player hitbox
                {
                    if (Rect.intersects(player.hitbox, projectileBox )) {
                        // The effect takes a screen x, so the viewport x is subtracted from the
                        // world position.
                        SceneRenderer.spawnPopup(projectileX-SceneRenderer.viewport.x, projectileY);        // spawn hit effect
                        projectileActive = false;                       // despawn projectile
                        player.setState(12);             // set player to hit state
                        Actor.energy -= MainGame.difficultyFlag;
                    }
                }
                for (int i = 0; i < 4; i++) {           // AABB: each alive enemy vs player
                    if (!enemyAlive[i]) continue;          // inactive slot: skip it
                    if (Rect.intersects(player.hitbox, enemyBoxes[i])) {
                        SceneRenderer.spawnPopup(enemyX[i]-SceneRenderer.viewport.x, enemyY[i]);
                        enemyAlive[i] = false;              // despawn this enemy
                        player.setState(12);
                        // The large kind costs twice the energy: with difficultyFlag 1, it costs
                        // 2 and the other kind costs 1.
                        Actor.energy -= (enemyLarge[i] ? 2 :1)*MainGame.difficultyFlag; 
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
            //determine where the hero should land
            int maxProbe = Math.abs(player.posY - player.prevY) > Math.abs(player.posX-player.prevX) ? Math.abs(player.posY - player.prevY) : Math.abs(player.posX-player.prevX);
            int probe = 0;
            int probeY = 0, probeX = 0;
            boolean landed = false;
            // Each probe moves player.screenHitbox one pixel further along each axis, capped at the distance
            // moved on that axis and always added in the positive direction. Example: with dy 5
            // and dx 2, the probes are (1,1), (2,2), (3,2), (4,2), (5,2), (5,2).
            while (probe<=maxProbe) {
                ++probeY;
                ++probeX;
                if(Math.abs(player.posY - player.prevY) < probeY )  {probeY= Math.abs(player.posY - player.prevY);}
                if(probeX > Math.abs(player.posX-player.prevX)){ probeX = Math.abs(player.posX-player.prevX);}
                player.screenHitbox.setPosition( player.posX + probeX, player.posY + probeY);
                if (bottomHitbox != null && Rect.intersects(player.screenHitbox, bottomHitbox)) {
                     // A hit counts as a landing only when the player's y is at most 5 below the
                     // rect's top. The player is then placed 3 below that top, and the search
                     // stops.
                     if(player.posY-bottomHitbox.y<=5)
                     {
                       player.posX+=probeX;
                       player.posY =bottomHitbox.y+3;
                       finished=false;
                       landed=true;
                       break;
                     }
                     //hit from the side: stop searching
                     player.setState(15);
                     break;
                 }     
                else if (topHitbox!= null && Rect.intersects(player.screenHitbox, topHitbox ) ) {
                   if(player.posY-topHitbox.y<=5)
                   {
                    player.posX+=probeX;
                    player.posY =topHitbox.y+3;
                    bossFlag=false;
                    landed=true;
                    break;
                   }
                   //hit from the side: stop searching
                   player.setState(15);
                   break;
                 }      
                else probe++;
            }
            // A landing on either rect turns flightStarted on and moves the player to state 1, which
            // enables birds, enemies, the projectile and left and right movement.
            if (landed) {
                flightStarted = true;
                    player.setState(1);
            }                              
            break;
           }         
           case 26:
            // On animation frame 6, a 32x38 rect is placed ahead of the player. Example: a player
            // at (100, 200) gets a rect at (134, 161). Once aborted is set, the first such frame
            // makes topHitbox and a later one makes bottomHitbox, and near the top (y below 40)
            // the player's y itself is used as the rect's top.
            if (player.tick ==6)
             { 
               if(!aborted)
               topHitbox = new Rect(player.posX + 50 - 16, player.posY - 39, 32, 38);
               else if(topHitbox ==null)
               topHitbox = new Rect(player.posX + 50 - 16, player.posY <40 ? player.posY  : player.posY -39, 32, 38);
               else if (bottomHitbox == null) bottomHitbox = new Rect(player.posX + 50 - 16, player.posY <40 ? player.posY  : player.posY -39, 32, 38);
            }
            break;
            case 3:                                    
                if(aborted==false) {                  
                aborted=true;
                }
                // Shift binds looser than multiply, so the drop is 4 * frame * frame: frame 3
                // moves the rect down 36 pixels.
                if(SceneRenderer.inRange(0, 7, player.tick)&&finished3) bottomHitbox.y+=player.tick*player.tick<<2;
                // On frame 8 the bottom rect is discarded and both flags are cleared.
                if(player.tick==8&&finished3)      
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
      if(topHitbox!=null) topHitbox.x+=speed;                             
      if(bottomHitbox!=null) bottomHitbox.x+=speed;
        player.posX+=speed;
        focusX+=speed;
      }
        // blink is cleared every frame and set only on the frame in which energy is lost to
        // focusX.
        player.flashing = false;
        // With focusX at its starting 70, this fires once player.posX is 129 or less.
        if(player.posX-focusX<=59&&recoilFrame==0){
        Actor.energy-=MainGame.difficultyFlag;
        player.flashing = true;
        recoilFrame=1;
    }
        if(recoilFrame>0)
        {
            player.posX-=levelIndex2;
            // The push shrinks by 2 each recoil frame: 20, 18, 16, 14, 12. Starting from offset 0,
            // the offset goes 20, 38, 54, then 60 twice, because of the 60 limit.
            levelIndex2+=20-((recoilFrame-1)<<1); 
            levelIndex2=SceneRenderer.clampInt(-180,60,levelIndex2); 
            player.posX+=levelIndex2;
            recoilFrame++;
               // The rects are moved again because the recoil changed player.posX after they were
               // first placed.
               if(flightStarted) 
            { 
                if(topHitbox!=null)                                       
                {
                    topHitbox.y = player.posY - 3;
                    topHitbox.x = player.posX - 15; 
                }
                if(bottomHitbox!=null)                                     
                { 
                    bottomHitbox.y = player.posY - 3;
                    bottomHitbox.x = player.posX - 15; 
                }
            }
        }
        // recoilFrame reaches 6 after five pushed frames, and that ends the recoil.
        if(recoilFrame>5)
        {
            recoilFrame=0;
        }    
        
       // The camera is reset before player.move(), and mapLayer.x is copied again afterwards so
       // the map layer matches the final viewport.
       resetCamera();
        player.move(); 
        mapLayer.x =SceneRenderer.viewport.x;
        animTick2++;                             
        // Once the story is unlocked, falling to y 360 or below empties the energy, so
        // handleLevelEnd() runs its end logic in this same frame.
        if(player.posY>=360&&MainGame.storyUnlocked==true)
        {
            Actor.energy=0;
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
     * Acts only when gameOverShown is off, StoryScreen.currentState is -1 and energy has run out;
     * every other call returns without changing anything.
     */
    private void handleLevelEnd() {
        if (gameOverShown) {
            return;
        }
        if(StoryScreen.currentState!=-1)
        {
            return;
        }
        if(Actor.energy>0)
        {
            return;
        }
        if(Actor.energy<=0) 
           {
               // Each empty-energy call takes one from Actor.lives.
               Actor.lives--;
           }
        else if(bossDefeated == false && Actor.energy<=0) 
        { 
            if(MainGame.storyUnlocked)
            {
                Actor.lives--; 
            } 
           bossDefeated = true;
        }
        // While lives stays at 0 or above, play continues with energy 10. Example: at
        // lives 1, the first time energy runs out it becomes 0 and energy is refilled; the
        // next time it becomes -1 and the run ends below.
        if(Actor.lives>=0)
        {
            Actor.energy=10;
        }
        else if(Actor.lives>= 0) {
            if(MainGame.currentScreen != 28) {
                canLoad = true;
                animTick2 = 0;
                return;
            }
            else if(MainGame.currentScreen == 28&&MainGame.storyUnlocked&&!MainGame.demoMode) 
            {
                MainGame.nextLevel=MainGame.currentScreen;
                MainGame.payStage=2;
                MainGame.difficultyFlag=1;
                StoryScreen.requestState(70);
            }
            if(player.posY > 360) {
                canLoad = true;
                animTick2 = 0;
                return;
            }
        } else {
            // When the run ends with the story unlocked outside demo mode, lives is set back
            // to 0, the current screen is stored as nextLevel and StoryScreen.requestState(70) is called.
            // Screen 28 takes the same path as every other screen.
            if(MainGame.currentScreen == 28) 
            {
                if(MainGame.storyUnlocked&&!MainGame.demoMode) 
                {
                    Actor.lives=0;
                    MainGame.nextLevel=MainGame.currentScreen;
                    MainGame.payStage=2;
                    MainGame.difficultyFlag=1;
                    StoryScreen.requestState(70);
                }
                // Setting gameOverShown stops both the gameplay block of tick() and any later call
                // here, so this ending runs only once.
                gameOverShown = true;                     
                animTick2 = 0;     
                if(player.posY > 360) {
                    if(MainGame.storyUnlocked&&!MainGame.demoMode) 
                    {
                        Actor.lives=0;
                        MainGame.nextLevel=MainGame.currentScreen;
                        MainGame.payStage=2;
                        MainGame.difficultyFlag=1;
                        StoryScreen.requestState(70);
                    }
                    gameOverShown = true;
                    animTick2 = 0;
                    return;
                }
            } else {
                if(MainGame.storyUnlocked&&!MainGame.demoMode) 
                {
                    Actor.lives=0;
                    MainGame.nextLevel=MainGame.currentScreen;
                    MainGame.payStage=2;
                    MainGame.difficultyFlag=1;
                    StoryScreen.requestState(70);
                }
                gameOverShown = true;
                animTick2 = 0;
            }
        }
        
    }

    /**
     * Each cloud is drawn before it moves, so the image shown this frame is at its old position.
     */
    private void drawClouds(int x) {
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage( 2),cloud1X,cloud1Y,20);
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage( 3),cloud2X,cloud2Y,20); 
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
        if(allSlotsEmpty && round>=lastRound)
        {
            levelFinished=true;
             animTick2= 0; 
            if(MainGame.unlockedLevel<10    
            && MainGame.unlockedLevel<MainGame.currentScreen-20+1)
                {
                    MainGame.unlockedLevel=MainGame.currentScreen-20+1;
                    MainGame.saveUnlockedLevel();
                } 
        }
        
        if(allSlotsEmpty&&round<lastRound)
            {
                // dataIndex goes back to 0 before loadLevel(), so the reload starts reading
                // stageData from its first entry. In demo mode round never rises, so this
                // branch repeats on every empty check.
                dataIndex=0;
                loadLevel();
                if(!MainGame.demoMode) {round++;}
                return;
            }
    }

    /*
     * Draws one frame of a side-scrolling scene and holds that scene's per-level state: scrolling
     * backdrop strips, orbiting flyers, enemies, the player and scripted transition cutscenes. render
     * paints its layers back to front in a fixed order and always ends with SceneRenderer.updateFade, so
     * each later call covers the ones before it. loadLevel turns a flat int array of five-value
     * records into Creature objects. changeScene repositions the player and rebuilds enemies for
     * whichever MainGame.currentScreen is active. checkCollisions resolves player attacks and contact
     * hits against those same enemy arrays, so all of them share the player, the enemy arrays and the
     * static Camera.
     */
    /*
     * All mutable scene state lives in instance fields that the methods read and write directly, so
     * the order of calls between render, changeScene and checkCollisions decides what each one sees.
     */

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

    private boolean failed;
    /**
     * While this holds a label, setLabel refuses to start another.
     */
    private String currentText;
    /**
     * Parallel to enemies; checkCollisions sets an entry true when an attack lands, and loadLevel
     * skips building a Creature for entries already true.
     */
    private boolean[] enemyDead;
    /**
     * The x of the lead sprite in the phase 2, stage 4 parade of screen 28; the other four trail
     * behind it. It is set to 170 when that stage starts and raised by stepSize each frame until
     * it passes 370.
     */
    private int paradeX = 0;

    /**
     * Slot 0 holds the frame index for the speaker shown with the dialog; stages switch it between
     * 200 and 74.
     */
    private int[] cutsceneSprites;
    /**
     * The step within the current phase's script. Each step (for example each case in
     * updateStory) waits for a condition, most often confirmed, and then increments it, so each
     * script moves forward one stage at a time.
     */
    private int cutsceneStage;
    private boolean showTarget;

    private int[] recordType, recordX, recordY;

    private int[] recordMinX, recordMaxX;
    private boolean focusOnHero = false;
    private int elapsed2 = 0;

    private int playTicks = 0;

    private int introTimer = 250;
    private int emergencyTimer = 30;

    /**
     * Scratch arrays for checkHits: distances holds projectile-to-creature gaps and hitOrder the
     * matching creature index, or -1 for an empty slot; checkHits sorts them together and tests
     * creatures in hitOrder's order. Both are reallocated to the creature count by setMode and
     * whenever the six patrolling creatures are created after the intro.
     */
    private int[] distances, hitOrder;
    private int levelPart = 1;

    // ---------------------------------------------------------------
    // Rendering
    // ---------------------------------------------------------------

    public final void drawScene() {
        // Returning here skips every layer, including SceneRenderer.updateFade, so a skipped frame
        // leaves the previous frame's output in place.
        if (SceneRenderer.spritesReady) {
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

        if (flightStarted && showTarget) {
            SpriteBank.sprites[SpriteBank.indexOf(251)]
                    .drawLayerIndexed(true, projectileX, projectileY, -1);
        }

        // Orbit centre for the flyers. Flyers whose birdVisible flag is false are drawn here,
        // before the central sprites, so they appear behind them; the loop after the central
        // sprites draws the rest in front. Each flyer sits at x = centre + projectX(angle, birdOrbitRadius)
        // and y = birdBaseY + projectY(angle, 10).
        int orbitCentreX = focusX + SceneRenderer.viewport.x;

        if (flightStarted) {
            for (int i = 0; i < 6; i++) {
                if (birdActive[i] && !birdVisible[i]) {
                    SpriteBank.sprites[SpriteBank.indexOf(birdFlip[i] ? 251 : 250)].drawLayerIndexed(
                            true,
                            orbitCentreX + MathUtil.projectX(birdAngle[i], birdOrbitRadius[i]),
                            birdBaseY[i] + MathUtil.projectY(birdAngle[i], 10),
                            -1);
                }
            }
        }

        // Base image followed by a frame overlay that bobs and cycles every two ticks. Example:
        // animTick2 = 5 gives 5 / 2 = 2, which is even, so y is 33 and the frame is 2 % 4 + 21 =
        // 23; at ticks 6 and 7 the quotient is 3, so y is 35 and the frame is 24.
        SpriteBank.sprites[SpriteBank.indexOf(208)]
                .drawLayer(true, focusX + SceneRenderer.viewport.x, 35);
        SpriteBank.sprites[SpriteBank.indexOf(208)]
                .drawLayerIndexed(true, focusX + SceneRenderer.viewport.x, 35 - (animTick2 / 2 % 2 == 0 ? 2 : 0), animTick2 / 2 % 4 + 21);
        // Unlike the layer above, this one advances through frames 21 to 24 on every tick.
        SpriteBank.sprites[SpriteBank.indexOf(211)]
                .drawLayerIndexed(true, focusX + SceneRenderer.viewport.x + 5, 203, animTick2 % 4 + 21);
        SpriteBank.sprites[SpriteBank.indexOf(50)]
                .drawLayerIndexed(true, focusX + SceneRenderer.viewport.x, 63, animTick2 / 2 % 2 + 21);

        int frontOrbitCentreX = focusX + SceneRenderer.viewport.x;

        if (flightStarted) {
            for (int i = 0; i < 6; i++) {
                if (birdActive[i] && birdVisible[i]) {
                    SpriteBank.sprites[SpriteBank.indexOf(birdFlip[i] ? 251 : 250)].drawLayerIndexed(
                            true,
                            frontOrbitCentreX + MathUtil.projectX(birdAngle[i], birdOrbitRadius[i]),
                            birdBaseY[i] + MathUtil.projectY(birdAngle[i], 10),
                            -1);
                }
            }
        }

        // The map layer is drawn after the front flyers, so it covers them.
        mapLayer.draw();

        if (topHitbox != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the coordinates place the image's
            // top-left corner.
            Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(54), topHitbox.x + SceneRenderer.viewport.x,
                    topHitbox.y, 20);
        }

        if (bottomHitbox != null) {
            Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(54),
                    bottomHitbox.x + SceneRenderer.viewport.x, bottomHitbox.y, 20);
        }

        // The player is not drawn here during transitions or after the level is finished; the
        // cutscene stages that need the player call player.draw themselves.
        if (!inTransition && !levelFinished) {
            player.draw();

            // For state 26, during the tick window 0 to 2 checked by SceneRenderer.inRange, two white
            // lines are drawn from a point 10 px right of and 42 px above the player: the upper
            // one rises 10 px over 20 px, and the lower one starts 10 px lower and falls 10 px.
            if (player.state == 26 && SceneRenderer.inRange(0, 2, player.tick)) {
                int baseX = player.screenX + 10;
                int baseY = player.screenY - 42;
                Graphics g = Display2.graphics;

                g.setColor(WHITE_COLOR);

                // Passes i = 0 and 1 move the upper line up and the lower line down by one pixel,
                // giving each a thickness of 2 px that grows away from the gap.
                for (int i = 0; i < 2; i++) {
                    g.drawLine(baseX, baseY - i, baseX + 20, baseY - i - 10);
                    g.drawLine(baseX, baseY + i + 10, baseX + 20, baseY + i + 10 + 10);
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

                bgX[i] -= 50;

                if (bgX[i] + bgW[i] < 0) {
                    randomizeCloud(i);
                }
            }
        }
        // The foreground covers the player, and the boss enemy slots are drawn on top of the
        // foreground.
        SceneRenderer.updateHitEffect();

        if (flightStarted) {
            for (int i = 0; i < 4; i++) {
                // Here enemyY is passed as the angle and enemyWaveRadius as the radius, and the sprite
                // choice is the reverse of the flyers': a true enemyLarge picks 250 here, while a
                // true birdFlip picks 251 for the flyers.
                if (enemyAlive[i]) {
                    SpriteBank.sprites[SpriteBank.indexOf(enemyLarge[i] ? 250 : 251)]
                            .drawLayerIndexed(
                                    true,
                                    enemyX[i] + MathUtil.projectX(enemyY[i], enemyWaveRadius[i]),
                                    enemyWaveStep[i] + MathUtil.projectY(enemyY[i], 10),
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
                        // These positions are fixed world x values plus SceneRenderer.viewport.x, so they
                        // scroll with the camera; failed is passed as the first draw argument of
                        // every sprite in this phase.
                        SpriteBank.sprites[SpriteBank.indexOf(201)]
                                .drawLayer(failed, 310 + SceneRenderer.viewport.x, 233);
                        SpriteBank.sprites[SpriteBank.indexOf(182)]
                                .drawLayer(failed, 360 + SceneRenderer.viewport.x, 233);
                        SpriteBank.sprites[SpriteBank.indexOf(106)]
                                .drawLayer(failed, 330 + SceneRenderer.viewport.x, 233);
                        SpriteBank.sprites[SpriteBank.indexOf(219)]
                                .drawLayer(failed, 340 + SceneRenderer.viewport.x, 233);

                        // The break inside this if leaves the whole phase switch, so while
                        // SceneRenderer.fading is set, only sprite 77 is added and no stage content is
                        // drawn.
                        if (SceneRenderer.fading) {
                            SpriteBank.sprites[SpriteBank.indexOf(77)]
                                    .drawLayer(failed, 380 + SceneRenderer.viewport.x, 233);
                            break;
                        }

                        switch (cutsceneStage) {
                            default:
                                break;
                            case 2:
                                SpriteBank.sprites[SpriteBank.indexOf(77)]
                                        .drawLayer(failed, 380 + SceneRenderer.viewport.x, 233);
                                break;
                            case 4:
                                player.draw();
                                break;
                            case 6:
                                player.draw();
                                break;
                            case 3:
                            case 1:
                                // Portrait and dialog are hidden while confirmed is set. An even
                                // dialogLine draws at x 40 with false as the first argument and an
                                // odd one draws at x 200 with true; y centres the sprite on 262,
                                // so a 60 px tall sprite is drawn at y 232.
                                if (!confirmed) {
                                    SpriteBank.sprites[SpriteBank.indexOf(77)]
                                            .drawLayer(failed, 380 + SceneRenderer.viewport.x, 233);

                                    // The length check keeps the portrait index valid; dialog text
                                    // is drawn only for dialogLine 0 to 7, even if the array is
                                    // longer.
                                    if (dialogLine < cutsceneSprites.length) {
                                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])]
                                                .drawLayer(dialogLine % 2 != 0, dialogLine % 2 == 0 ? 40 : 200,
                                                        262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])].mapHeight / 2);
                                        switch (dialogLine) {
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
                                // odd dialogLine up to 4, so 5 and 7 fall back to the left. There is
                                // no length check here, so dialogLine must already index
                                // cutsceneSprites.
                                player.draw();

                                if (!confirmed) {
                                    SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])]
                                            .drawLayer(dialogLine % 2 != 0 && dialogLine <= 4,
                                                    dialogLine % 2 != 0 && dialogLine <= 4 ? 200 : 40,
                                                    262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])].mapHeight / 2);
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
                                // Parade of five sprites trailing paradeX by 0, 30, 50, 75 and 100
                                // px. Each is drawn as a frame and then as a base image, sits 1 px
                                // lower on odd ticks, and cycles frames 21, 22, 23 through
                                // animTick % 3 + 21.
                                SpriteBank.sprites[SpriteBank.indexOf(174)]
                                        .drawLayerIndexed(
                                                true,
                                                paradeX - 30,
                                                175 + (animTick % 2 == 0 ? 0 : 1),
                                                animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(174)]
                                        .drawLayer(true, paradeX - 30, 175 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(87)]
                                        .drawLayerIndexed(true, paradeX - 50, 200 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(87)]
                                        .drawLayer(true, paradeX - 50, 200 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(217)]
                                        .drawLayerIndexed(true, paradeX - 75, 165 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(217)]
                                        .drawLayer(true, paradeX - 75, 165 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(194)]
                                        .drawLayerIndexed(true, paradeX - 100, 195 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(194)]
                                        .drawLayer(true, paradeX - 100, 195 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(68)]
                                        .drawLayerIndexed(true, paradeX, 190 + (animTick % 2 == 0 ? 0 : 1), animTick % 3 + 21);
                                SpriteBank.sprites[SpriteBank.indexOf(68)]
                                        .drawLayer(true, paradeX, 190 + (animTick % 2 == 0 ? 0 : 1));
                                // For animTick 0 and 1 a full-screen black fill covers the parade
                                // after it is drawn, so it first shows at tick 2.
                                if (animTick > 1) {
                                    break;
                                }
                                g.setColor(BLACK_COLOR);
                                g.fillRect(0, 0, SCREEN_W, SCREEN_H_FULL);
                                break;
                            case 1:
                                g.drawImage(SceneRenderer.miscSprite.getImage(54), 180, 177, 20);
                                SpriteBank.sprites[SpriteBank.indexOf(182)]
                                        .drawLayer(true, 200, 180);
                                break;
                            case 3:
                                // Stage 3 draws four fixed sprites that switch between frames 21
                                // and 22 every tick; 86 and 193 drop 1 px on even ticks while 173
                                // and 216 drop on odd ticks, so the pairs bob in opposite phase.
                                SpriteBank.sprites[SpriteBank.indexOf(173)]
                                        .drawLayerIndexed(true, 140, 175 + (animTick % 2 == 0 ? 0 : 1),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(173)]
                                        .drawLayer(true, 140, 175 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(86)]
                                        .drawLayerIndexed(true, 120, 200 + (animTick % 2 == 0 ? 1 : 0),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(86)]
                                        .drawLayer(true, 120, 200 + (animTick % 2 == 0 ? 1 : 0));
                                SpriteBank.sprites[SpriteBank.indexOf(216)]
                                        .drawLayerIndexed(true, 95, 165 + (animTick % 2 == 0 ? 0 : 1),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(216)]
                                        .drawLayer(true, 95, 165 + (animTick % 2 == 0 ? 0 : 1));
                                SpriteBank.sprites[SpriteBank.indexOf(193)]
                                        .drawLayerIndexed(true, 70, 195 + (animTick % 2 == 0 ? 1 : 0),
                                                animTick % 2 == 0 ? 21 : 22);
                                SpriteBank.sprites[SpriteBank.indexOf(193)]
                                        .drawLayer(true, 70, 195 + (animTick % 2 == 0 ? 1 : 0));
                                // In state 7 an extra frame is drawn at the player's sprite
                                // position with the same 21/22 alternation, before the normal
                                // player.draw.
                                if (player.state == 7) {
                                    SpriteBank.sprites[SpriteBank.indexOf(player.imageId)]
                                            .drawLayerIndexed(player.facingRight, player.screenX + player.shakeX,
                                                    player.screenY - player.liftY - SceneRenderer.jumpScrollY,
                                                    animTick % 2 == 0 ? 21 : 22);
                                }
                                player.draw();
                                if (!confirmed) {
                                    SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])]
                                            .drawLayer(false, 40,
                                                    262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].mapHeight / 2);
                                    drawDialog(currentText, 1670146);
                                }
                                // Once fadeAlpha reaches 250 the black fill hides everything this
                                // stage drew; the overlay, status and HUD calls that follow still
                                // draw over it.
                                if (SceneRenderer.fadeAlpha >= 250) {
                                    g.setColor(BLACK_COLOR);
                                    g.fillRect(0, 0, SCREEN_W, SCREEN_H_FULL);
                                }
                                break;
                            case 2:
                                g.drawImage(SceneRenderer.miscSprite.getImage(54), 180, 177, 20);
                                SpriteBank.sprites[SpriteBank.indexOf(182)]
                                        .drawLayer(true, 200, 180);
                                // In stage 2 only the portrait depends on confirmed; the dialog box
                                // is drawn either way.
                                if (!confirmed) {
                                    SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])]
                                            .drawLayer(false, 40,
                                                    262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].mapHeight / 2);
                                }
                                drawDialog(currentText, 1670146);
                                if (SceneRenderer.fadeAlpha >= 250) {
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
        // messages, result, and updateFade last.
        SceneRenderer.drawHint();

        int hudY = 290;

        // The floor bar and tile are left out during transitions and in demo mode.
        if (!inTransition && !MainGame.demoMode) {
            Display2.graphics.setColor(BLACK_COLOR);
            Display2.graphics.fillRect(0, hudY, 240, 3);
            ImageDrawer.drawRegion(SceneRenderer.miscSprite.getImage(13), progressX, 280, FLOOR_TILE_W, 0, FLOOR_TILE_W,
                    FLOOR_TILE_H, 20);
        }

        SceneRenderer.drawScore();

        if (!inTransition) {
            // The HUD reads heroType plus the static Actor.lives and Actor.energy; changeScene
            // resets energy to 10 on every scene change.
            SceneRenderer.drawTopBar(Display2.graphics, heroType, Actor.lives, Actor.energy);
        }

        if (levelFinished) {
            SceneRenderer.drawStageHud(53, 144, animTick2);
        }

        if (gameOverShown) {
            SceneRenderer.drawLevelPanel(51, 0x90, animTick2);
        }

        // The result panel is drawn over every other layer, just before the frame is finished.
        if (canLoad) {
            SceneRenderer.drawLevelCard(heroType, Actor.lives, animTick2, 0x64, 0xA0);
        }

        SceneRenderer.updateFade();
    }

    // Four 177px strips wrap around to the end of the row once they leave the screen.
    private void scrollBackground(int step) {
        // A strip is drawn only when its left edge or its left edge plus 177 falls in 0 to 240 as
        // tested by SceneRenderer.inRange; neighbouring strips pass the transform argument 0 and 2
        // alternately.
        if (SceneRenderer.inRange(0, 240, cloudX1) || SceneRenderer.inRange(0, 240, cloudX1 + 177)) {
            Display2.drawTransformed(SceneRenderer.miscSprite.getImage(18), cloudX1, 196, 0);
        }

        if (SceneRenderer.inRange(0, 240, cloudX2) || SceneRenderer.inRange(0, 240, cloudX2 + 177)) {
            Display2.drawTransformed(SceneRenderer.miscSprite.getImage(18), cloudX2, 196, 2);
        }

        if (SceneRenderer.inRange(0, 240, cloudX3) || SceneRenderer.inRange(0, 240, cloudX3 + 177)) {
            Display2.drawTransformed(SceneRenderer.miscSprite.getImage(18), cloudX3, 196, 0);
        }

        if (SceneRenderer.inRange(0, 240, cloudX4) || SceneRenderer.inRange(0, 240, cloudX4 + 177)) {
            Display2.drawTransformed(SceneRenderer.miscSprite.getImage(18), cloudX4, 196, 2);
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
        enemyDead = new boolean[spawnData.length / 5];
        recordType = new int[spawnData.length / 5];
        recordX = new int[spawnData.length / 5];
        recordY = new int[spawnData.length / 5];
        recordMinX = new int[spawnData.length / 5];
        recordMaxX = new int[spawnData.length / 5];
        enemies = new Creature[spawnData.length / 5];

        // distances and hitOrder are allocated only on screen 0x18; on other screens they keep
        // whatever they held before.
        if (MainGame.currentScreen == 0x18) {
            distances = new int[spawnData.length / 5];
            hitOrder = new int[spawnData.length / 5];
        }

        for (int i = 0; i < enemyDead.length; i++) {
            enemyDead[i] = false;
        }

        // Each record is read as type, x, y and then the min and max x for setWalkBounds, starting at
        // dataIndex; spawnData must hold five ints per record from that point or the read throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < enemyDead.length; i++) {
            recordType[i] = spawnData[dataIndex++];
            recordX[i] = spawnData[dataIndex++];
            recordY[i] = spawnData[dataIndex++];
            recordMinX[i] = spawnData[dataIndex++];
            recordMaxX[i] = spawnData[dataIndex++];
        }

        // Every Creature gets 0 as its fourth argument; a slot marked dead gets no object and
        // stays null.
        for (int i = 0; i < enemies.length; i++) {
            if (!enemyDead[i]) {
                enemies[i] = new Creature(recordType[i], recordX[i], recordY[i], 0);
                enemies[i].setWalkBounds(recordMinX[i], recordMaxX[i]);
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
            // when hit) or 4 and their hitsLeft is above 0.
            if (enemies[i] != null
                    && enemies[i].state != 0xE
                    && enemies[i].state != 4
                    && enemies[i].hitsLeft > 0) {

                // An attack resolves on a single frame: player state 0xB at tick 4.
                if (player.state == 0xB && player.tick == 4) {
                    if (player.facingRight) {
                        // Facing right, the reach runs from posX to posX plus half the enemy
                        // hitbox width plus 40; with width 30 and posX 100 an enemy at x 100 to
                        // 155 is in range, as checked by SceneRenderer.inRange.
                        if (SceneRenderer.inRange(player.posX, player.posX + enemies[i].hitbox.width / 2 + 40,
                                enemies[i].posX)) {
                            // Types 7 and 8 need the enemy's posY within 50 above the player's;
                            // other types need the player's posY minus 20 to lie within 52 above
                            // the enemy's posY.
                            switch (enemies[i].type) {
                                case 7:
                                    if (SceneRenderer.inRange(player.posY, player.posY - 50, enemies[i].posY)) {
                                        enemyDead[i] = true;
                                        enemies[i].setState(0xE);
                                    }
                                    break;
                                case 8:
                                    if (SceneRenderer.inRange(player.posY, player.posY - 50, enemies[i].posY)) {
                                        enemyDead[i] = true;
                                        enemies[i].setState(0xE);
                                    }
                                    break;
                                default:
                                    if (SceneRenderer.inRange(enemies[i].posY - 52, enemies[i].posY,
                                            player.posY - 20)) {
                                        enemyDead[i] = true;
                                        enemies[i].setState(0xE);
                                    }
                                    break;
                            }
                        }
                    } else if (SceneRenderer.inRange(player.posX, player.posX - enemies[i].hitbox.width / 2 - 80,
                            enemies[i].posX)) {
                        if (enemies[i].type != 7 && enemies[i].type != 8
                                || SceneRenderer.inRange(player.posY, player.posY - 50, enemies[i].posY)) {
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
                if (Rect.intersects(player.hitbox, enemies[i].hitbox)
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
            // argument of each one lies within its setWalkBounds pair, for example 520 within 465 to
            // 631.
            case 20:
                player.setPosition(24, 255);
                levelIndex = 1;
                enemies = null;
                enemies = new Creature[6];
                enemies[0] = new Creature(4, 424, 216, 0);
                enemies[0].setWalkBounds(424, 426);
                enemies[1] = new Creature(4, 520, 255, 0);
                enemies[1].setWalkBounds(465, 631);
                enemies[2] = new Creature(4, 650, 255, 0);
                enemies[2].setWalkBounds(565, 780);
                enemies[3] = new Creature(4, 780, 255, 0);
                enemies[3].setWalkBounds(665, 880);
                enemies[4] = new Creature(4, 900, 255, 0);
                enemies[4].setWalkBounds(700, 1000);
                enemies[5] = new Creature(4, 1126, 216, 0);
                enemies[5].setWalkBounds(1051, 1200);
                player.setState(1);
                player.updateAnimation();
                player.invulnerableTicks = 0;
                player.invulnerable = false;
                mapLayer.x = 0;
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
                    // Resetting the cursor makes loadLevel read spawnData from the first record;
                    // without it a reload would continue past the records already read.
                    dataIndex = 0;
                    loadLevel();
                    player.setPosition(20, 264);
                    player.setState(1);
                    player.updateAnimation();
                    player.facingRight = true;
                    SceneRenderer.viewport.setPosition(0, 0);
                    mapLayer.x = 0;
                }

                player.updateAnimation();
                break;
            case 0x1B:
                // The bonus path needs focusSprite to be non-null.
                if (bonusReached) {
                    focusSprite.hitsLeft = 30;
                    focusSprite.setPosition(200, 263);
                    player.setState(1);
                    player.setPosition(24, 263);
                    player.facingRight = true;
                } else {
                    dataIndex = 0;
                    loadLevel();
                    player.setPosition(70, 192);
                    player.setState(1);
                    player.updateAnimation();
                    player.facingRight = true;
                    // move and followHeroCamera run before the camera is forced back to 0,0 and
                    // the map layer scroll is cleared.
                    player.move();
                    followHeroCamera();
                    SceneRenderer.viewport.setPosition(0, 0);
                    mapLayer.x = 0;
                }

                // This tail runs on both paths, so the facing and sprite updates above it are
                // repeated here.
                trackHeroHorizontally();
                player.invulnerableTicks = 0;
                player.invulnerable = false;
                player.facingRight = true;
                player.updateAnimation();
                break;
            // Screen 0x1C clears all boss state and moves the orbit centre to 280; enemyAlive and
            // birdActive must already be allocated with at least 4 and 6 slots.
            case 0x1C:
                bossDefeated = false;
                player.setPosition(388, 232);
                player.setState(1);
                player.facingRight = true;
                player.updateAnimation();
                player.move();
                focusX = 280;
                resetCamera();
                // The map layer scroll copies the camera x set by resetCamera, so this line must come
                // after that call.
                mapLayer.x = SceneRenderer.viewport.x;
                flightStarted = false;
                levelIndex2 = 0;
                showTarget = false;

                for (int i = 0; i < 4; i++) {
                    enemyAlive[i] = false;
                }

                for (int i = 0; i < 6; i++) {
                    birdActive[i] = false;
                }

                aborted = false;
                bossFlag = false;
                finished2 = false;
                topHitbox = null;
                finished = false;
                finished3 = false;
                bottomHitbox = null;
                player.updateAnimation();
                break;
            // On any other screen only the energy refill above takes effect.
            default:
                break;
        }
    }

    /*
     * Runs one gameplay tick for screens 24 and 27. update() first checks global flags in MainGame and
     * SceneRenderer (stage loaded, load progress, overlay, fade, flash), then runs one of three things: a
     * transition tick, a level-end countdown, or the full step. The full step advances the player and
     * periodically spawns a type 8 creature ahead of it. It then moves and prunes the enemies array
     * and resolves each enemy type's attack range against the player. After that it runs the
     * focusSprite fight and finally places the camera, the creatures and the map layers. The static
     * animTick2 counter times every branch and is reset to 0 when the stage ends.
     */
    /*
     * Gameplay scene: each tick updates the hero, the enemies, the boss and the camera.
     */
    private int[] tableData;
    private Rect viewBounds;
    private boolean pauseFlag = false;
    private boolean holdFlag = false;
    private boolean skipFlag = false;
    private boolean resumeFlag = false;
    private int scrollOffset = 0;
    private int frameIndex = 0;
    private int frameStep = 4;
    private int stepCounter = 0;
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
    private int focusTicks = 0;
    /**
     * Reset to 0 every focus tick and set to 1 or 0 during the state-3 timer window.
     */
    private int deaths = 0;
    /**
     * Cleared when the focus sprite's state-3 timer enters 23..28; nothing here sets it back.
     */
    private boolean bossIdle = true;
    /**
     * Set on each 200-tick mark and held until the player is in state 1 or 2.
     */
    private boolean spawnPending = false;
    public static boolean resetFlag = false;

    protected final void update() {
        // Runs before every gate except gameOverShown, so it sees the state even on ticks that return
        // early.
        if (!gameOverShown)
            handleLevelEnd();

        if (inTransition) MainGame.outsideCutscene = false;
        else MainGame.outsideCutscene = true;

        // Until the stage is loaded, each tick only calls initStage.
        if (!MainGame.stageLoaded) {
            initStage();
            return;
        }
        if (MainGame.loadProgress < 60) return;
        // If a later gate returns early, the map layer keeps this offset; the full step overwrites mapLayer.y
        // with viewport.y at its end.
        mapLayer.y = SceneRenderer.viewport.y - SceneRenderer.jumpScrollY;
        if (MainGame.pauseOverlay) return;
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
                player.updateAnimation();
                player.move();
            }
            animTick2++;
            return;
        }

        // 非调试模式且 未通关一关 的流程
        if (!gameOverShown&&!levelFinished) {
            // Fires once per value as the counter passes: tick 11 calls changeScene, tick 34 ends
            // the countdown.
            if (canLoad) {
                if (animTick2 == 11) changeScene();
                if (animTick2 == 34) canLoad = false;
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
                enemies[(enemies.length - 1)].setWalkBounds(SceneRenderer.leftBound , SceneRenderer.rightBound);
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
                        if (player.invulnerable) break;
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
                        if(player.invulnerable) break;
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
                focusTicks++;
                focusSprite.translucent = false;
                deaths = 0;
                // hitsLeft acts as remaining hits; at 0 or below the sprite is forced into state
                // 14.
                if(focusSprite.hitsLeft <= 0 && focusSprite.state != 14) focusSprite.setState(14);
                switch (focusSprite.state) {
                    case 1: case 6:
                        // Acts only while player posY is above 186. A sprite not yet facing the
                        // player only turns this tick and attacks on a later one.
                        if(player.posY <= 186) break;
                        if (SceneRenderer.inRange(-40, 280, focusSprite.screenX) && focusTicks > 300){
                            if(focusSprite.posX > player.posX){ // 敌方人员在右边
                                if(!focusSprite.facingRight) {
                                    focusSprite.setState(26); focusTicks = 0;
                                    break;
                                }
                                focusSprite.facingRight = false;
                                focusSprite.moveDir = 1;
                                break;
                            }
                            if(focusSprite.facingRight) { // 敌方人员在左边
                                focusSprite.setState(26); focusTicks = 0;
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
                                MainGame.saveUnlockedLevel();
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
                collisionRect.setBounds(0, 0, 0, 0);
                if (player.state == 11){
                    if(player.tick == 4 && player.posY > 186){
                        collisionRect.setBounds(player.facingRight ? player.posX : player.posX - 43, player.posY - 27, 43, 27);
                        if(Rect.intersects(collisionRect, focusSprite.hitbox)){
                            focusSprite.translucent = true;
                            // Each overlapping strike removes one hit from hitsLeft and adds
                            // score.
                            focusSprite.hitsLeft--;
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
                        if(player.invulnerable) break;
                        if (SceneRenderer.inRange(23, 28, focusSprite.timer) ) {
                            if(focusSprite.facingRight){
                                if(player.posX > focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 66) {
                                    player.invulnerable = true;
                                    Actor.energy -= 2*MainGame.difficultyFlag;
                                }
                            } else {
                                if(player.posX < focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 66) {
                                    player.invulnerable = true;
                                    Actor.energy -= 2*MainGame.difficultyFlag;
                                }
                            }
                        }
                        // Excluding an invulnerable player keeps one attack from landing in both bands.
                        if(!player.invulnerable && SceneRenderer.inRange(28, 33, focusSprite.timer)){
                            if(focusSprite.facingRight){
                                if(player.posX > focusSprite.posX && Math.abs(player.posX - focusSprite.posX) > 66
                                        && Math.abs(player.posX - focusSprite.posX) <= 130) {
                                    player.invulnerable = true; Actor.energy -= MainGame.difficultyFlag;
                                }
                            } else {
                                if(player.posX < focusSprite.posX && Math.abs(player.posX - focusSprite.posX) > 66
                                        && Math.abs(player.posX - focusSprite.posX) <= 130) {
                                    player.invulnerable = true; Actor.energy -= MainGame.difficultyFlag;
                                }
                            }
                        }
                        break;
                    // State 26 hits within 80 px in front during timer 20..31 for
                    // 2×difficultyFlag.
                    case 26:
                        if(player.posY < 186) break;
                        if(player.invulnerable) break;
                        if (SceneRenderer.inRange(20, 31, focusSprite.timer)) {
                            if (focusSprite.facingRight) {
                                if (player.posX > focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 80) {
                                    player.invulnerable = true; Actor.energy -= 2 * MainGame.difficultyFlag;
                                }
                            } else {
                                if (player.posX < focusSprite.posX && Math.abs(player.posX - focusSprite.posX) <= 80) {
                                    player.invulnerable = true; Actor.energy -= 2 * MainGame.difficultyFlag;
                                }
                            }
                        }
                        break;
                }
                // Removal path used when levelFinished was already true, so the state-14 branch
                // above did not clear the sprite.
                if (focusSprite.hitsLeft <= 0 && focusSprite.state == 14 && focusSprite.timer > 10) {
                    focusSprite = null;
                    levelFinished = true;
                    animTick2 = 0;
                }
            }

            followHeroCamera();
            // The camera follows the hero first, then viewport x is clamped to -2960..0.
            SceneRenderer.viewport.x = SceneRenderer.clampInt(-2960,0, SceneRenderer.viewport.x);

            // Zeroed each full step, so the map layer offset applied early in the next tick becomes just
            // viewport.y.
            SceneRenderer.jumpScrollY = 0;
            player.move();
            // Screen positions are refreshed after the camera moves so they use this tick's
            // viewport.
            for (int index = 0; index < enemies.length; index++) {
                if (enemies[index] == null||enemies[index] == null) continue;
                enemies[index].updateScreenPos();
            }

            // The map layer and the optional overlay layer are pinned to the viewport every full step.
            mapLayer.x = SceneRenderer.viewport.x;
            mapLayer.y = SceneRenderer.viewport.y;
            if (overlayLayer != null) {
                overlayLayer.x = mapLayer.x;
                overlayLayer.y = mapLayer.y;
            }

            animTick2++;
            return;
        }
        // Reached after levelFinished is set or in debug mode, where only the counter advances.
        animTick2++;
    }

    /*
     * Draws one frame of the in-level scene for screens 24 and 27: side images, the map layer,
     * enemies, the player, and, while a cutscene runs, a per-screen scripted sequence. Each script is
     * a state machine stepped once per call through cutsceneStage. Dialogue stages advance only when
     * confirmed is set, and they swap in the next line of text through setLabel. The active flag
     * decides whether the player is drawn beneath the enemies or above the cutscene layer. Score, top
     * bar, fades and banners are drawn last so they cover everything else.
     */

	private int bonusPoints = 1;

	// Enemies

	private int[] birdYs;
	private Rect backdrop;
	
	/**
	 * Both screen switches ignore any other currentScreen value, so those screens get only the
	 * enemy, player and overlay drawing.
	 */
	public final void render2() {
		switch (MainGame.currentScreen) {
			case 24:
			     Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(18), 0, 20 + SceneRenderer.viewport.y, 20);
			     Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(18), 249 - 72, 20 + SceneRenderer.viewport.y, 20);
			    break;
			case 27:
			    // The Y offset applies only when jumpScrollY is negative. For example, jumpScrollY = -30
			    // gives (-60)/3 = -20, so the image is drawn at 255 + 20 = 275.
			    Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(18), 0, 255 - (SceneRenderer.jumpScrollY < 0 ? (SceneRenderer.jumpScrollY << 1) / 3 : 0), 36);
			    Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(18), 249 - 72, 255 - (SceneRenderer.jumpScrollY < 0 ? (SceneRenderer.jumpScrollY << 1) / 3 : 0), 36);
			    drawClouds(3);
			    break;
			}
			// The offset is added on every call rather than assigned, so a nonzero scrollOffset
			// keeps moving the map layer frame after frame.
			mapLayer.y += this.scrollOffset;
			mapLayer.update();
			switch (MainGame.currentScreen) {
			case 24:
			     mapLayer.drawLayer(21);
			if (overlayLayer != null && !this.bonusReached) {
				overlayLayer.update();
				// Alternates between frames 21 and 22 on the parity of the shared tick. Once
				// bonusReached is true the overlay layer is no longer updated or drawn.
				overlayLayer.drawLayer(animTick2 % 2 == 0 ? 21 : 22);
			    }
			    break;
			}
			if (!this.active) {
			    this.player.draw();
			}
			if (this.enemies != null) {
			for (int i = 0; i < this.enemies.length; i++) {
				// Enemies whose screenX lies outside 0..240 are skipped, so off-screen creatures
				// are neither drawn nor null-dereferenced.
				if (this.enemies[i] != null && SceneRenderer.inRange(0, 240, this.enemies[i].screenX)) {
					this.enemies[i].drawPlain();
				}
			}
		}
			switch (MainGame.currentScreen) {
			case 27:
			if (this.focusSprite != null) {
				this.focusSprite.updateScreenPos();
				this.focusSprite.screenY += this.scrollOffset;
				this.focusSprite.drawPlain();
			    }
			    break;
			}
		// The shift comes after the early player draw, so it only affects the late draw and the
		// indicator position below.
		this.player.screenY += this.scrollOffset;

		// leaving this block early also skips the rest of this frame's cutscene drawing
		cutscene:
		if (this.inTransition && !(MainGame.pauseOverlay && MainGame.pausePhase == 1)) {
			switch (MainGame.currentScreen) {
			case 24:
			    this.active = false;
			    switch (this.phase) {
			case 1:
				SpriteBank.sprites[SpriteBank.indexOf(182)].drawLayer(true, 80 + SceneRenderer.viewport.x, 264);
				SpriteBank.sprites[SpriteBank.indexOf(106)].drawLayer(true, 60 + SceneRenderer.viewport.x, 264);
				SpriteBank.sprites[SpriteBank.indexOf(201)].drawLayer(true, 40 + SceneRenderer.viewport.x, 264);
				SpriteBank.sprites[SpriteBank.indexOf(219)].drawLayer(true, 50 + SceneRenderer.viewport.x, 264);
				if (this.focusSprite != null) {
					this.focusSprite.drawPlain();
							}
							// Stage 0 spawns the creature and stage 1 walks it in. Stages 2 to 6
							// and 8 are dialogue, stage 7 is a player power-up animation, stage 9
							// opens menu 5, and stage 10 waits for that menu to close.
							switch (this.cutsceneStage) {
				case 0:
					this.focusSprite = new Creature(5, 250, 264, 0);
					this.focusSprite.facingRight = false;
					this.focusSprite.setWalkBounds(0, 260);
					this.cutsceneStage++;
								    break;
				case 1:
					// The creature switches to state 3 once it has walked from x 250 to 210 or
					// less. After 10 timer ticks in that state the first line of dialogue is set.
					if (this.focusSprite.posX <= 210 && this.focusSprite.state != 3) {
						this.focusSprite.setState(3);
									    }
					if (this.focusSprite.state == 3 && this.focusSprite.timer >= 10) {
						setLabel("小心被石化！敌人居然用了“妖蛇之首”。", 10, 275);
						this.cutsceneStage++;
									    }
					this.focusSprite.move();
					this.focusSprite.updateScreenPos();
								    break;
				case 2:
					// Each dialogue stage shows the current text until confirmed is seen. It then
					// sets the next line, advances, and leaves the cutscene for this frame so the
					// new text is drawn from the next call.
					if (this.confirmed) {
						setLabel("妖蛇之首？", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						// Parity picks the speaker side: odd stage 3 draws with flag true at x
						// 200, even stage 2 with flag false at x 40. The portrait's vertical
						// centre is worked out from item 74's height.
						SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 3:
					if (this.confirmed) {
						setLabel("没错，只要被它眼睛发射的光束照到，就会变成石头！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						SpriteBank.sprites[SpriteBank.indexOf(218)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 4:
					if (this.confirmed) {
						setLabel("好可怕！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						SpriteBank.sprites[SpriteBank.indexOf(97)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 5:
					if (this.confirmed) {
						setLabel("我们用“必中弹弓”反击吧！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						SpriteBank.sprites[SpriteBank.indexOf(172)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 6:
					if (this.confirmed) {
						setLabel("把“必中弹弓”交给我，这次让我来吧！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 7:
					// The tick keeps counting every frame while the player is in state 7. The
					// stage ends only after tick passes 40, when state 1 is restored.
					if (this.player.state != 7) {
						this.player.skillPoints = 4;
						this.player.skill = 11;
						this.player.setState(7);
									    }
					if (this.player.state == 7 && this.player.tick > 40) {
						this.player.setState(1);
						this.cutsceneStage++;
									    }
					this.player.tick++;
								    break;
				case 8:
					if (this.confirmed) {
						setLabel("恩，一定要注意保持距离。", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						SpriteBank.sprites[SpriteBank.indexOf(97)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 9:
					// Unlike the other dialogue stages this one does not break out. The menu draw
					// at the end of the block therefore runs in the same frame that showHint(5) is
					// called.
					if (this.confirmed) {
						SceneRenderer.showHint(5);
						MainGame.releaseSheetsRequested = true;
						this.cutsceneStage++;
					}
							    else {
						SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 10:
					// Once the menu is dismissed the script ends. The player is rebuilt at (56,
					// 264) with variant 4, and the creature is dropped so it is no longer drawn.
					if (!SceneRenderer.hintShowing) {
						this.inTransition = false;
						this.player = new Actor(this.heroType, 56, 264);
						this.player.attackType = 4;
						this.focusSprite = null;
									    }
								    break;
			    }
			if (this.player != null) {
				this.player.updateAnimation();
				this.player.move();
			    }
			    break;
				case 2:
				this.active = true;
				SpriteBank.sprites[SpriteBank.indexOf(182)].drawLayer(true, 280 + SceneRenderer.viewport.x, 231);
				SpriteBank.sprites[SpriteBank.indexOf(77)].drawLayer(true, 260 + SceneRenderer.viewport.x, 231);
				SpriteBank.sprites[SpriteBank.indexOf(201)].drawLayer(true, 240 + SceneRenderer.viewport.x, 231);
				SpriteBank.sprites[SpriteBank.indexOf(219)].drawLayer(true, 220 + SceneRenderer.viewport.x, 231);
				switch (this.cutsceneStage) {
			case 0:
				// Pans the view 12 pixels per frame in three tick windows: left, then right, then
				// left again.
				if (SceneRenderer.inRange(0, 10, animTick2)) {
					SceneRenderer.viewport.x -= 12;
				    }
				if (SceneRenderer.inRange(20, 38, animTick2)) {
					SceneRenderer.viewport.x += 12;
				    }
				if (SceneRenderer.inRange(50, 59, animTick2)) {
					SceneRenderer.viewport.x -= 12;
				    }
				// Keeps the pan within -240..0; for example, -252 becomes -240.
				SceneRenderer.viewport.x = SceneRenderer.clampInt(-240, 0, SceneRenderer.viewport.x);
				int i;
				// Needs enemies to be non-null with at least six slots. Empty slots are refilled
				// and existing ones are kept walking.
				for (i = 0; i < 6; i++) {
					if (this.enemies[i] != null) {
						this.enemies[i].setState(1);
						this.enemies[i].move();
						this.enemies[i].updateScreenPos();
								    }
								    else {
						// The left group spawns at x 0, 20 and 40 facing right, with first speed
						// arguments 0, -15 and -30. The right group spawns at 420, 400 and 380
						// facing left.
						if (i < 3) {
							this.enemies[i] = new Creature(5, i * 20, 231, 0);
							this.enemies[i].facingRight = true;
							this.enemies[i].setState(1);
							this.enemies[i].setWalkBounds(-i * 15, 480);
												    }
												    else {
							this.enemies[i] = new Creature(5, 480 - i * 20, 231, 0);
							this.enemies[i].facingRight = false;
							this.enemies[i].setState(1);
							this.enemies[i].setWalkBounds(0, 480);
												    }
										    }
								    }
				// Once the shared tick passes 60 the ambush line is set, and the dialogue stages
				// take over from here.
				if (animTick2 > 60) {
					setLabel("糟糕，我们中埋伏了。", 10, 275);
					this.cutsceneStage++;
								    }
				break;
			case 1:
				if (this.confirmed) {
					setLabel("这下可怎么办啊...敌人把我们包围了…", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
					drawDialog(this.currentText, 0x197c02);
							    }
				break;
			case 2:
				if (this.confirmed) {
					setLabel("没有别的办法了，只有消灭所有的敌人，冲出去了。", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					SpriteBank.sprites[SpriteBank.indexOf(212)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(212)].mapHeight / 2);
					drawDialog(this.currentText, 0x197c02);
							    }
				break;
			case 3:
				// After the last line is acknowledged the cutscene ends and cleared is set, with
				// no further stage.
				if (this.confirmed) {
					MainGame.releaseSheetsRequested = true;
					this.inTransition = false;
					this.cleared = true;
					break cutscene;
				}
				SpriteBank.sprites[SpriteBank.indexOf(88)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(88)].mapHeight / 2);
				drawDialog(this.currentText, 0x197c02);
			    break;
			    }
		    // The map layer follows the panned viewport so both scroll together.
		    mapLayer.x = SceneRenderer.viewport.x;
		    break;
			     }
			     break;
			case 27:
			     this.active = false;
			SpriteBank.sprites[SpriteBank.indexOf(106)].drawLayer(true, 60 + SceneRenderer.viewport.x, 264 - 72);
			SpriteBank.sprites[SpriteBank.indexOf(201)].drawLayer(true, 40 + SceneRenderer.viewport.x, 264 - 72);
			SpriteBank.sprites[SpriteBank.indexOf(219)].drawLayer(true, 50 + SceneRenderer.viewport.x, 264 - 72);
			SpriteBank.sprites[SpriteBank.indexOf(221)].drawLayer(true, 249 - 36 + SceneRenderer.viewport.x, 264 - 6);
			SpriteBank.sprites[SpriteBank.indexOf(182)].drawLayer(true, 20 + SceneRenderer.viewport.x, 264 - 72);
			switch (this.cutsceneStage) {
			case 0:
			    // The label is reapplied every frame until the shared tick passes 10.
			    setLabel("好多会动的剪纸人", 10, 275);
				if (animTick2 > 10) {
					this.cutsceneStage++;
			    }
				break;
			case 1:
				if (this.confirmed) {
					setLabel("只要用剪子把“机器人画纸”剪出各种生物的形状，它就会真的动起来。", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					SpriteBank.sprites[SpriteBank.indexOf(81)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(81)].mapHeight / 2);
					drawDialog(this.currentText, 0x197c02);
			    }
				break;
			case 2:
				if (this.confirmed) {
					setLabel("那我们怎么办？", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
				drawDialog(this.currentText, 0x197c02);
			    }
				break;
			case 3:
				if (this.confirmed) {
					setLabel("我用格斗刀冲过去。", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					SpriteBank.sprites[SpriteBank.indexOf(81)].drawLayer(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(81)].mapHeight / 2);
					drawDialog(this.currentText, 0x197c02);
			    }
				break;
			case 4:
				if (this.player.state != 7) {
					this.player.skillPoints = 3;
					this.player.skill = 8;
					this.player.setState(7);
				    }
				if (this.player.state == 7 && this.player.tick > 40) {
					this.player.setState(1);
					this.cutsceneStage++;
				    }
				this.player.tick++;
				break;
			case 5:
				if (this.confirmed) {
					SceneRenderer.showHint(4);
					this.cutsceneStage++;
					break cutscene;
				} else {
					// The parity test is inverted here, so odd stage 5 draws with flag false at x
					// 40.
					SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(this.cutsceneStage % 2 != 1, this.cutsceneStage % 2 == 1 ? 40 : 200, (262) - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
					drawDialog(this.currentText, 0x197c02);
			    }
			    break;
			case 6:
				// The script ends when the menu opened in stage 5 is gone, and a fade is started.
				if (!SceneRenderer.hintShowing) {
					MainGame.releaseSheetsRequested = true;
					this.inTransition = false;
					SceneRenderer.startFade(true);
			    }
			    break;
			    }
			if (this.player != null) {
				this.player.updateAnimation();
				this.player.move();
			    }
			    break;
			}
			// Skipped on frames that leave through "break cutscene"; the overlay pass below draws
			// the menu again in any case.
			SceneRenderer.drawHint();
		}
		if (this.active) {
			this.player.draw();
		}
		// The indicator sits 18 pixels left of and 70 pixels above the player's screen position.
		int x = this.player.screenX - 18;
		int y = this.player.screenY - 70;
		
		if (!this.showDebug && this.comboActive && this.player != null) {
			// Switches between two 18x14 source regions every two ticks: ticks 0-1 use x 0 and
			// ticks 2-3 use x 18.
			if ((this.player.tick / 2) % 2 == 0) {
				ImageDrawer.drawRegion(SceneRenderer.miscSprite.getImage(29), x, y, 0, 0, 18, 14, 20);
			} else {
				ImageDrawer.drawRegion(SceneRenderer.miscSprite.getImage(29), x, y, 18, 0, 18, 14, 20);
			}
			// Leaving states 23, 24 and 25 sets showDebug. Nothing in this method clears it, so
			// once set the indicator is no longer drawn here.
			if (this.player.state != 25 && this.player.state != 23 && this.player.state != 24) {
				this.showDebug = true;
			}
		}
		// Overlay pass, drawn last so HUD, fades and hit effects sit over the scene.
		SceneRenderer.drawScore();
		SceneRenderer.drawTopBar(Display2.graphics, heroType, Actor.lives, Actor.energy);
		SceneRenderer.updateFade();
		SceneRenderer.updateFlash();
		SceneRenderer.updateHitEffect();
		SceneRenderer.drawHint();
		// The end banner, stage HUD and level panel each depend on their own flag and are animated
		// by the shared tick.
		if (this.canLoad) {
			SceneRenderer.drawLevelCard(heroType, Actor.lives, animTick2, 160 - 60, 160);
		}
		
		if (this.levelFinished) {
			SceneRenderer.drawStageHud(53,144, animTick2);
		}
		if (gameOverShown) {
			SceneRenderer.drawLevelPanel(51,  144, animTick2);

		}
	}

    /*
     * Sets up and runs the scenes of one play area, sharing state through fields and a few statics.
     * setMode clears and rebuilds the hero, the creature slots, the cameras and an image buffer for
     * each mode, and it can open a cutscene through startStage. It also reallocates the scratch arrays
     * that checkHits uses. Each tick, moveEntities steps every creature's projectile and checkHits
     * tests the hero's projectile against creatures and map tiles, both reading positions that setMode
     * placed. tileAt and isSolidAt read the tile grid of the static mapLayer camera, so a mode that
     * creates mapLayer must run before any tile query.
     */

    // === STATE VARIABLES ===
    private Creature creature;
    private Rect auxCamera;
    private boolean exitLevelRequested = false;
    private int activeEntityCount = 4;
    private int particleLifetime = 0;
    /**
     * Cleared when screen 24 enters phase 2 of its cutscene; nothing here sets it back to true.
     */
    private boolean controlEnabled = true;
    private Image arrowImage;
    private static int animFrame = 0;

    // === ENTITIES ===
    private boolean sceneLocked;
    /**
     * Set together with cutsceneSprites and cutsceneStage for each stage of screens 21 and 28.
     * Last stage number of the current phase; once cutsceneStage exceeds it, the phase ends.
     */
    private int phaseEndStep;

    // === VISUAL SETTINGS ===
    /**
     * True while drawDialog is sliding the text up by one 18-pixel line.
     */
    private boolean scrolling;
    private int boxX;
    /**
     * Vertical text offset passed to drawTextLines; it drops by 6 per frame while scrolling.
     */
    private int textY;
    private int textX;
    private int boxY;
    public static boolean unitSize2 = false;
    /**
     * The cabin fields are only reset here, when mode 5 starts.
     */
    private boolean inCabin;
    private boolean waitingHandlerReply;
    private int currentCabinDoor;
    private int currentCabinScene;
    private int cabinRoomTimer;

    /**
     * Prepares and sets up the scene for the given game mode.
     */
    private void setMode(int newMode) {
        // The shared counter and SceneRenderer.jumpScrollY restart on every mode change, before any
        // case runs, so no mode inherits the previous one's values.
        animTick2 = 0;
        SceneRenderer.jumpScrollY = 0;
        this.mode = newMode;

        // Clear the entities
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }

        Display2.currentColor = 0x0FFFFFFF;
        Display2.currentFillColor = 0x0FFFFFFF;

        switch (mode) {
            case 1:
                // startStage runs here before player is replaced below, so on screens that
                // move the hero in stage 1 it acts on the hero object from before this call, which
                // must already exist.
                if (inTransition) {
                    startStage(1);
                    dialogLine = 0;
                }
                overlayLayer = new Camera(0, 10, -1, 0);
                SceneRenderer.setXBounds(0, 1260);
                player = new Actor(heroType, 100, 256);
                arrowImage = Image.createImage(100, 280);
                // The buffer is created first at 100 by 280, and the helper's result replaces it.
                arrowImage = createGradientImage(arrowImage, 5, 30, 0x00FAF605);
                // Creatures built with a last argument of 1 go in slots 0 to 2 and those with 0 in
                // slots 3 and 4; each gets a setWalkBounds pair with the smaller value first.
                enemies[0] = new Creature(1, 300, 100, 1);
                enemies[0].setWalkBounds(180, 580);
                enemies[1] = new Creature(2, 560, 100, 1);
                enemies[1].setWalkBounds(400, 900);
                enemies[2] = new Creature(3, 800, 100, 1);
                enemies[2].setWalkBounds(700, 1200);
                enemies[3] = new Creature(1, 176, 258, 0);
                enemies[3].setWalkBounds(12, 370);
                enemies[4] = new Creature(2, 572, 227, 0);
                enemies[4].setWalkBounds(570, 757);
                // Screen positions are computed once here so the creatures have valid screen
                // coordinates before the first draw or hit test.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].updateScreenPos();
                    }
                }
                // Actor.energy is static, so this refill is seen by every Actor; mode 6 does the
                // same.
                Actor.energy = 10;
                sceneLocked = false;
                break;

            case 2:
                this.inTransition = false;
                this.sceneLocked = false;
                this.arrowImage = null;
                arrowImage = Image.createImage(180, 130);
                arrowImage = createShadowImage(arrowImage, 350, 0x0005FA22);
                mapLayer = null;
                mapLayer = new Camera(6, 7, 0, 1);
                // An existing hero is moved instead of rebuilt, keeping its other fields; a new
                // one is made only on first use.
                if (player == null) {
                    player = new Actor(heroType, 330, 200);
                } else {
                    player.setPosition(330, 200);
                }
                player.setState(2);
                SceneRenderer.setXBounds(330, 737);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                // Slot 0 starts inactive and facing left, while the hero faces right, so the two
                // begin facing each other.
                enemies[0] = new Creature(1, 550, 120, 1);
                enemies[0].active = false;
                enemies[0].facingRight = false;
                animTick2 = 0;
                player.active = false;
                player.facingRight = true;
                // Modes 2 and 3 differ mainly in this sprite variant (0 versus 3) and the creature
                // type in slot 0 (1 versus 2).
                player.attackType = 0;
                animFrame = 0;
                break;

            case 3:
                this.inTransition = false;
                this.arrowImage = null;
                arrowImage = Image.createImage(180, 130);
                arrowImage = createShadowImage(arrowImage, 350, 0x0005FA22);
                if (player == null) {
                    player = new Actor(heroType, 330, 200);
                } else {
                    player.setPosition(330, 200);
                }
                mapLayer = null;
                mapLayer = new Camera(6, 7, 0, 1);
                SceneRenderer.setXBounds(330, 737);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies[0] = new Creature(2, 550, 120, 1);
                enemies[0].active = false;
                enemies[0].facingRight = false;
                player.setState(2);
                player.active = false;
                player.facingRight = true;
                player.attackType = 3;
                animFrame = 0;
                break;

            case 4:
                // Mode 4 places the hero at x 740 with the view offset 737 to 2496, then fills
                // slots 1 to 9 with patrolling creatures along that stretch.
                overlayLayer = new Camera(0, 9, -1, 0);
                this.inTransition = false;
                this.arrowImage = null;
                arrowImage = Image.createImage(180, 130);
                arrowImage = createShadowImage(arrowImage, 350, 0x0005FA22);
                mapLayer = null;
                mapLayer = new Camera(6, 7, 0, 1);
                if (player == null) {
                    player = new Actor(heroType, 740, 200);
                } else {
                    player.setPosition(740, 200);
                }
                SceneRenderer.setXBounds(737, 2496);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                enemies[0] = new Creature(3, 957, 120, 1);
                enemies[0].active = false;
                enemies[0].facingRight = false;
                // From here each creature has a start x and a setWalkBounds pair; slot 9 starts at the
                // same x as slot 8 but gets a pair further right.
                enemies[1] = new Creature(2, 1104, 249, 0);
                enemies[1].setWalkBounds(1008, 1104);
                enemies[2] = new Creature(1, 1273, 224, 0);
                enemies[2].setWalkBounds(1136, 1273);
                enemies[3] = new Creature(3, 1350, 199, 0);
                enemies[3].setWalkBounds(1297, 1401);
                enemies[4] = new Creature(3, 1520, 240, 0);
                enemies[4].setWalkBounds(1431, 1569);
                enemies[5] = new Creature(2, 1561, 240, 0);
                enemies[5].setWalkBounds(1561, 1704);
                enemies[6] = new Creature(1, 1800, 232, 0);
                enemies[6].setWalkBounds(1808, 1984);
                enemies[7] = new Creature(3, 2010, 184, 0);
                enemies[7].setWalkBounds(2009, 2192);
                enemies[8] = new Creature(1, 2250, 233, 0);
                enemies[8].setWalkBounds(2225, 2377);
                enemies[9] = new Creature(3, 2250, 233, 0);
                enemies[9].setWalkBounds(2360, 2479);
                player.setState(2);
                player.active = false;
                player.facingRight = true;
                player.attackType = 3;
                animFrame = 0;
                break;

            case 5:
                // All cabin tracking is reset when mode 5 begins, so a re-entry starts outside any
                // cabin with its timer at zero.
                inCabin = false;
                waitingHandlerReply = false;
                currentCabinDoor = 0;
                currentCabinScene = 0;
                cabinRoomTimer = 0;
                inTransition = false;
                arrowImage = null;

                mapLayer = null;
                mapLayer = new Camera(0, 11, 3, 0);
                overlayLayer = new Camera(0, 12, -1, 0);

                if (player == null) {
                    player = new Actor(heroType, 10, 260);
                } else {
                    player.setPosition(10, 260);
                }
                player.setState(1);
                player.attackType = 2;

                SceneRenderer.setXBounds(0, 240);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }

                // Slot 0 gets a hitsLeft of 3; checkHits sends a creature to state 4 while
                // hitsLeft is above 1 and to state 14 otherwise.
                enemies[0] = new Creature(3, 210, 170, 1);
                enemies[0].active = false;
                enemies[0].facingRight = false;
                enemies[0].hitsLeft = 3;
                break;

            case 6:
                // Mode 6 always builds a new hero and leaves every creature slot empty from the
                // clear above; it creates no camera, so mapLayer keeps its earlier value.
                player = new Actor(heroType, 144, 222);
                player.facingRight = true;
                Actor.energy = 10;
                SceneRenderer.setXBounds(0, 300);

                break;

            case 7:
                this.inTransition = false;
                // Only mode 7 sets sceneLocked to true; modes 1 and 2 clear it.
                this.sceneLocked = true;
                mapLayer = null;
                mapLayer = new Camera(6, 7, 0, 1);
                player = new Actor(heroType, 740, 199);
                SceneRenderer.setXBounds(800, 2496);
                for (int i = 0; i < enemies.length; i++) {
                    enemies[i] = null;
                }
                player.setState(1);
                player.facingRight = true;
                player.attackType = 2;
                animFrame = 0;
                break;

            default:
                break;
        }

        // Reallocated after every mode so both arrays always match enemies in length, which
        // checkHits needs for its indexing.
        distances = new int[enemies.length];
        hitOrder = new int[enemies.length];

    }

    /**
     * Returns the tile at the given pixel coordinates.
     */
    public static int tileAt(int pixelX, int pixelY) {
        // Tiles are 8 by 8 pixels and stored row by row; for pixel (20, 17), col 2 and row 2 give
        // index 2 * mapWidth + 2.
        int tx = pixelX / 8;
        int ty = pixelY / 8;
        // Out-of-range coordinates are printed to the console; the lookup still goes ahead.
        if (ty * mapLayer.columns + tx > mapLayer.tiles.length || ty * mapLayer.columns + tx < 0) {
            System.out.println(new StringBuffer().append("x:").append(pixelX).append(" y:").append(pixelY).toString());
        }
        // An index at or past the end reads the last tile instead, so queries below or right of
        // the map see the final tile's value.
        int maxOfs = ty * mapLayer.columns + tx >= mapLayer.tiles.length ? mapLayer.tiles.length - 1 : ty * mapLayer.columns + tx;
        return mapLayer.tiles[maxOfs];
    }

    /**
     * Returns true if there is a blocking tile at the given pixel coordinates.
     */
    public static boolean isSolidAt(int pixelX, int pixelY) {
        // Uses the same 8-pixel grid as tileAt but with no clamping, so callers must keep the
        // point inside the tile array.
        int col = pixelX / 8;
        int row = pixelY / 8;
        if (SceneRenderer.isSolidTile(mapLayer.tiles[row * mapLayer.columns + col])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the creatures' projectiles according to their kind.
     *
     * Parameters:
     *   targetX, targetY: the point that homing projectiles steer toward; callers pass the hero's
     *   x and y - 10.
     */
    private void moveEntities(int targetX, int targetY, int spriteId) {

        // Each creature owns at most one projectile, held in projectile; empty slots and
        // creatures without one are skipped.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].projectile != null) {
                // The angle comes from the absolute offsets between projectile and target, so it
                // ignores direction; the sign of each step is chosen separately below.
                int angle = MathUtil.angle(Math.abs(enemies[i].projectile.y - targetY),
                        Math.abs(enemies[i].projectile.x - targetX));
                // The projectile's kind is stored in its type field and chooses its motion; kinds
                // with no case here neither move nor redraw their state, apart from updateScreenPosition.
                switch (enemies[i].projectile.type) {
                    case Unit.TYPE_ZONGLI:
                        // Kind 1 flies straight along x, 10 per tick in mode 5 and 20 in
                        // other modes, with facingRight choosing the sign.
                        if (mode == 5) {
                            enemies[i].projectile.prevX = enemies[i].projectile.x;
                            enemies[i].projectile.prevY = enemies[i].projectile.y;
                            enemies[i].projectile.x += enemies[i].projectile.facingRight ? 10 : -10;
                        } else {
                            enemies[i].projectile.prevX = enemies[i].projectile.x;
                            enemies[i].projectile.prevY = enemies[i].projectile.y;
                            enemies[i].projectile.x += enemies[i].projectile.facingRight ? 20 : -20;
                        }
                        break;
                    case Unit.TYPE_LINXICHANG:
                        // Steers toward the target
                        if (SceneRenderer.inRange(targetX - 3, targetX + 3, enemies[i].projectile.x)) {
                            enemies[i].projectile.x = targetX;
                            enemies[i].projectile.y += enemies[i].projectile.y - targetY > 0 ? -10 : 10;
                        } else if (enemies[i].projectile.y == targetY) {
                            enemies[i].projectile.x += enemies[i].projectile.x - targetX > 0 ? -10 : 10;
                        } else if (angle > 0 && angle < 90) {
                            enemies[i].projectile.x += enemies[i].projectile.x - targetX > 0 ? -MathUtil.cosScaled(angle, 10) : MathUtil.cosScaled(angle, 10);
                            enemies[i].projectile.y += enemies[i].projectile.y - targetY > 0 ? -MathUtil.sinScaled(angle, 10) : MathUtil.sinScaled(angle, 10);
                        }
                        break;
                    case Unit.TYPE_JINKOU:
                    case Unit.TYPE_AIHAOZHE:
                        // Kinds 4 and 9 follow a fixed slanted path set by the current mode; only
                        // in mode 1 can hitsTileDownward end the projectile with a hit effect.
                        switch (mode) {
                            case 1:
                                enemies[i].projectile.prevX = enemies[i].projectile.x;
                                enemies[i].projectile.prevY = enemies[i].projectile.y;
                                enemies[i].projectile.x += enemies[i].projectile.facingRight ? MathUtil.cosScaled(20, 20) : -MathUtil.cosScaled(20, 20);
                                enemies[i].projectile.y += MathUtil.sinScaled(20, 20);
                                // When hitsTileDownward returns true the projectile is dropped,
                                // after spawning a hit effect 10 below its y.
                                if (enemies[i].projectile.hitsTileDownward()) {
                                    SceneRenderer.startHitEffect(true, enemies[i].projectile.x, enemies[i].projectile.y + 10);
                                    enemies[i].projectile = null;
                                }
                                break;
                            case 2:
                            case 3:
                                enemies[i].projectile.prevX = enemies[i].projectile.x;
                                enemies[i].projectile.prevY = enemies[i].projectile.y;
                                enemies[i].projectile.x += enemies[i].projectile.facingRight ? MathUtil.cosScaled(20, 20) : -MathUtil.cosScaled(60, 20);
                                enemies[i].projectile.y += MathUtil.sinScaled(60, 20);
                                break;
                            case 4:
                                enemies[i].projectile.prevX = enemies[i].projectile.x;
                                enemies[i].projectile.prevY = enemies[i].projectile.y;
                                enemies[i].projectile.x += enemies[i].projectile.facingRight ? MathUtil.cosScaled(20, 20) : -MathUtil.cosScaled(65, 20);
                                enemies[i].projectile.y += MathUtil.sinScaled(60, 20);
                                break;
                            case 5:
                                enemies[i].projectile.prevX = enemies[i].projectile.x;
                                enemies[i].projectile.prevY = enemies[i].projectile.y;
                                enemies[i].projectile.x += enemies[i].projectile.facingRight ? MathUtil.cosScaled(55, 10) : -MathUtil.cosScaled(55, 10);
                                enemies[i].projectile.y += MathUtil.sinScaled(55, 10);
                                break;
                        }
                        break;
                    // Kind 5 moves along screenY like kind 4 but decreases posX; outside mode 5
                    // its slant uses the live angle to the target instead of a fixed 55.
                    case Unit.TYPE_SHALOUCHEN:
                        if (mode == 5) {
                            enemies[i].projectile.prevX = enemies[i].projectile.x;
                            enemies[i].projectile.prevY = enemies[i].projectile.y;
                            enemies[i].projectile.x += enemies[i].projectile.facingRight ? MathUtil.cosScaled(55, 10) : -MathUtil.cosScaled(55, 10);
                            enemies[i].projectile.y -= MathUtil.sinScaled(55, 10);
                        } else {
                            enemies[i].projectile.prevX = enemies[i].projectile.x;
                            enemies[i].projectile.prevY = enemies[i].projectile.y;
                            enemies[i].projectile.x += enemies[i].projectile.facingRight ? MathUtil.cosScaled(angle, 20) : -MathUtil.cosScaled(angle, 20);
                            enemies[i].projectile.y -= MathUtil.sinScaled(angle, 20);
                        }
                        break;
                    // Kind 7 drifts 3 per tick along x and 7 along y, refreshes its
                    // hitboxes, then may end through hitsTileDownward.
                    case Unit.TYPE_CHONGDIANTA:
                        enemies[i].projectile.prevX = enemies[i].projectile.x;
                        enemies[i].projectile.prevY = enemies[i].projectile.y;
                        enemies[i].projectile.x += enemies[i].projectile.facingRight ? 3 : -3;
                        enemies[i].projectile.y += 7;
                        enemies[i].projectile.updateScreenPosition();
                        if (enemies[i].projectile.hitsTileDownward()) {
                            enemies[i].projectile = null;
                        }
                        break;
                    // Kind 8 only drifts along x and is never removed here.
                    case Unit.TYPE_YUANCHENGTA:
                        enemies[i].projectile.prevX = enemies[i].projectile.x;
                        enemies[i].projectile.prevY = enemies[i].projectile.y;
                        enemies[i].projectile.x += enemies[i].projectile.facingRight ? 3 : -3;
                        enemies[i].projectile.updateScreenPosition();
                        break;
                }
                // Kind 7 or mode 1 may have just cleared the projectile, so the sprite is
                // refreshed only if it still exists.
                if (enemies[i].projectile != null) {
                    enemies[i].projectile.updateScreenPosition();
                }
            }
        }

    }

    /**
     * Starts a stage (cutscene) of the scene.
     *
     * Notes:
     *   - If MainGame.demoMode is set, it does nothing
     *   - Each screen has its own sequences
     */
    private void startStage(int stage) {

        // In demo mode no cutscene starts, and phase, animTick and inTransition stay unchanged.
        if (MainGame.demoMode) {
            return;
        }

        SceneRenderer.hintShowing = false;

        switch (MainGame.currentScreen) {
            case 21:
                // On this screen, stages from 5 on may be repeated
                if (phase < 5 && phase >= stage) {
                    return;
                }

                break;
            default:
                // On every other screen a stage runs only if it is later than the current phase,
                // so phase 2 refuses startStage(2).
                if (phase >= stage) {
                    return;
                }
                break;
        }

        // Phase is set before the screen switch below because the nested switches read phase, not
        // the stage argument.
        inTransition = true;
        phase = stage;
        animTick = 0;

        switch (MainGame.currentScreen) {
            case 20:
                switch (phase) {
                    case 1:
                        cutsceneStage = 0;
                        player.setPosition(100, 255);
                        player.move();

                        break;
                    case 2:
                        cutsceneStage = 0;
                        player.setPosition(24, 255);
                        player.move();
                        break;
                }
                break;
            case 21:
                switch (phase) {
                    case 1:
                        // Stage 1 of screen 21 loads five values into cutsceneSprites; the later stages
                        // keep a one-slot array, filling it only for stage 2.
                        cutsceneSprites = new int[5];
                        cutsceneSprites[0] = 172;
                        cutsceneSprites[1] = 218;
                        cutsceneSprites[2] = 200;
                        cutsceneSprites[3] = 81;
                        cutsceneSprites[4] = 74;
                        phaseEndStep = 6;
                        cutsceneStage = 1;
                        break;
                    case 2:
                        cutsceneSprites = new int[1];
                        cutsceneSprites[0] = 74;
                        dialogLine = 0;
                        phaseEndStep = 4;
                        cutsceneStage = 1;
                        break;
                    case 3:
                        cutsceneSprites = new int[1];
                        phaseEndStep = 7;
                        cutsceneStage = 0;
                        break;
                    case 4:
                        cutsceneSprites = new int[1];
                        phaseEndStep = 4;
                        cutsceneStage = 1;
                        break;
                    case 5:
                        cutsceneSprites = new int[1];
                        phaseEndStep = 2;
                        cutsceneStage = 1;
                        break;
                }
                break;

            case 24:
                switch (phase) {
                    case 1:
                        cutsceneStage = 0;
                        break;
                    case 2:
                        animTick2 = 0;
                        cutsceneStage = 0;
                        player.setPosition(240, 231);
                        player.setState(1);
                        controlEnabled = false;
                        break;
                }
                break;

            case 27:
                cutsceneStage = 0;
                break;
            case 28:
                switch (phase) {
                    case 1:
                        cutsceneSprites = new int[8];
                        cutsceneSprites[0] = 74;
                        cutsceneSprites[1] = 97;
                        cutsceneSprites[2] = 172;
                        cutsceneSprites[3] = 81;
                        cutsceneSprites[4] = 74;
                        cutsceneSprites[5] = 196;
                        cutsceneSprites[6] = 74;
                        cutsceneSprites[7] = 180;
                        phaseEndStep = 6;
                        cutsceneStage = 1;
                        break;

                    case 2:
                        cutsceneSprites = new int[1];
                        cutsceneSprites[0] = 74;
                        phaseEndStep = 4;
                        cutsceneStage = 1;
                        break;
                }
                break;

        }

        // Screen 21 hands control to updateStory right away, after cutsceneSprites and phaseEndStep are
        // ready for it.
        switch (MainGame.currentScreen) {
            case 21:
                updateStory();
                break;
        }

    }

    /**
     * Checks collisions between the player's projectile and the nearest enemy.
     *
     * How it works:
     *   - Works out the distance to each enemy
     *   - Sorts by distance
     *   - On a collision, changes the enemy's state
     */
    private void checkHits() {

        // With no hero projectile in flight there is nothing to test, and the scratch arrays keep
        // their last contents.
        if (player.effect == null) {
            return;
        }

        // Each slot gets its projectile gap and own index; empty slots get -1 in both arrays so
        // they sort to the end and are skipped.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] == null) {
                distances[i] = -1;
                hitOrder[i] = -1;
            } else if (player.effect != null) {
                // The gap is taken between the projectile's screenY and the creature's posX, the
                // same pairing moveEntities uses.
                distances[i] = Math.abs(player.effect.x - enemies[i].posX);
                hitOrder[i] = i;
            }
        }

        // Sort by distance
        for (int i = 0; i < distances.length; i++) {
            for (int j = 0; j < distances.length; j++) {
                if (distances[i] > distances[j]) {
                    distances[i] += distances[j];
                    distances[j] = distances[i] - distances[j];
                    distances[i] = distances[i] - distances[j];
                    hitOrder[i] += hitOrder[j];
                    hitOrder[j] = hitOrder[i] - hitOrder[j];
                    hitOrder[i] = hitOrder[i] - hitOrder[j];
                }
            }
        }

        // Check for a collision
        for (int i = 0; i < hitOrder.length; i++) {
            // Empty slots, -1 entries and creatures already in state 14 are passed over.
            if (hitOrder[i] < 0
                    || enemies[hitOrder[i]] == null
                    || enemies[hitOrder[i]].state == 14) {
                continue;
            }
            // Only creatures of variant 0 are tested against the projectile; other variants are
            // skipped.
            switch (enemies[hitOrder[i]].variant) {
                case 0:
                    // Check the projectile against the enemy
                    if (player.effect == null) {
                        return;
                    }
                    enemies[hitOrder[i]].updateScreenPos();
                    // The projectile's hitBox is swept across 24 positions from its
                    // previous point, forward in the hero's facing direction and offset by 20
                    // behind it, so a fast shot still meets creatures it passed between ticks.
                    for (int j = 0; j < 24; j++) {
                        player.effect.hitBox.setPosition(player.effect.prevX + (player.facingRight ? j : -j) - 10 + (player.facingRight ? -20 : 20), player.effect.prevY - 20);
                        // On contact the creature turns toward the hero; hitsLeft above 1 puts it
                        // in state 4, otherwise state 14, and the projectile is spent with an
                        // immediate return.
                        if (Rect.intersects(player.effect.hitBox, enemies[hitOrder[i]].hitbox)) {
                            enemies[hitOrder[i]].facingRight = enemies[hitOrder[i]].posX <= player.posX;
                            enemies[hitOrder[i]].moveDir = enemies[hitOrder[i]].facingRight ? 4 : 1;
                            if (enemies[hitOrder[i]].hitsLeft > 1) {
                                enemies[hitOrder[i]].setState(4);
                            } else {
                                enemies[hitOrder[i]].setState(14);
                                // A score is added on the final hit only while demo mode is on.
                                if (MainGame.demoMode) {
                                    SceneRenderer.addScore();
                                }
                            }
                            SceneRenderer.startHitEffect(true, enemies[hitOrder[i]].posX, player.effect.y + 10);
                            player.effect = null;
                            return;
                        } else {
                            // The projectile hits tiles of type 1, 2 or 3
                            for (int k = 0; k <= player.effect.hitBox.width; k++) {
                                // The scan runs rightward when prevX is less than x, which
                                // means the shot moved that way this tick, and leftward otherwise.
                                if (player.effect.prevX < player.effect.x) {

                                    switch (tileAt(player.effect.prevX + k, player.effect.prevY)) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            SceneRenderer.startHitEffect(true, player.effect.prevX + k, player.effect.y + 10);
                                            player.effect = null;
                                            return;

                                    }

                                } else {

                                    switch (tileAt(player.effect.prevX - k, player.effect.prevY)) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            SceneRenderer.startHitEffect(true, player.effect.prevX - k, player.effect.y + 10);
                                            player.effect = null;
                                            return;

                                    }
                                }
                            }
                        }

                    }
                    break;
            }
        }

        // The player's strike against tiles of type 2
        if (player.state == 8 && player.tick == 4) {
            player.updateHitboxes();
            if (player.facingRight) // Facing right
            {
                // The break only leaves the switch, so the loop keeps scanning, and each tile-2
                // column starts its own hit effect.
                for (int i = 0; i < 25; i++) {
                    switch (tileAt(player.hitbox.right() + i, player.posY - 10)) {
                        case 2:
                            System.out.println("02");
                            SceneRenderer.startHitEffect(true, player.hitbox.right() + i, player.posY + 10);
                            player.effect = null;
                            break;
                    }
                }
                // After the rightward scan the method returns, so the leftward scan below runs
                // only when the hero faces left.
                return;
            }

            // Facing left
            for (int i = 0; i < 25; i++) {
                switch (tileAt(player.hitbox.left() - i, player.posY - 10)) {
                    case 2:
                        SceneRenderer.startHitEffect(true, player.hitbox.left() - i, player.posY + 10);
                        player.effect = null;
                        break;
                }
            }
        }

    }

    /**
     * Draws fresh random values for one cloud slot across all five parallel arrays, so the index
     * must be valid for each of them.
     */
    private void randomizeCloud(int i) {
        bgX[i] = Display2.randomRange(240, 720);
        bgY[i] = Display2.randomRange(5, 315);
        bgW[i] = Display2.randomRange(20, 120);
        bgH[i] = Display2.randomRange(1, 2);
        // A roll below 6 on the 1 to 10 draw picks the first colour, otherwise white.
        bgColor[i] = Display2.randomRange(1, 10) < 6 ? 0x003AA7D2 : 0x00FFFFFF;
    }

    /**
     * The speed and shake arguments are not stored; each call resets the slide and shake values to
     * the same start.
     */
    private void setLabel(String text, int speed, int shake) {
        // A label already showing is never replaced; currentText has to be cleared before a new
        // label can start.
        if (currentText != "" && currentText != null) {
            return;
        }

        currentText = text;
        scrolling = false;
        confirmed = false;
        // The slide restarts with textY and boxY at 275 and textX at 10, and scrolling
        // and confirmed are cleared.
        boxX = 0xa;
        textY = 275;
        textX = 10;
        boxY = 275;

    }

    /*
     * Drives scripted story cutscenes frame by frame and draws their dialog box; updateStory moves
     * cutsceneStage forward inside the current screen and phase, and drawDialog sets confirmed, which
     * the stages check before moving on.
     */
    private Creature activeCreature;
    private int[] frameData;
    private Rect viewport;
    private int moveStep = 4;
    private boolean locked = false;
    private int modeIndex = 1;
    private int repeatCount = 3;
    /**
     * Static frame counter for the phase 5 wait; reset to 0 when that phase's stage 1 is confirmed
     * and again when the phase ends.
     */
    private static int animFrame2 = 0;
    /**
     * Value of textY when the current scroll began; scrolling stops once textY is 18 pixels below
     * it.
     */
    private int scrollStartY;
    public static boolean paused = false;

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
        int textBottom = text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1);
        // Total text height at 18 pixels per line, shifted by the scroll offset: 3 lines at offset
        // 0 give 54, and after one 18-pixel scroll they give 36.
        textBottom = textBottom * 18;
        textBottom += textY;
        // Limits drawing to the 240 by 36 text window, which fits exactly two 18-pixel lines, so
        // lines outside it are cut off.
        Display2.graphics.setClip(boxX, boxY, 240, 36);
        SceneRenderer.drawTextLines(text, 11, (text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1)), 0,
                textX, textY, 1670146);
        // Only the two listed key codes act on the dialog; any other key leaves it unchanged.
        switch (Display2.keyCode) {
            case -5:
            case 53:
                // If text still reaches below the window, the key starts a one-line scroll instead
                // of closing; with boxY at 0, a height of 54 exceeds 36 and scrolls, while 36
                // after one scroll does not, so the next press confirms.
                if (textBottom > boxY + 36) {
                    // Presses during a running scroll are ignored, which keeps scrollStartY at the
                    // scroll's start, so one press never moves more than one line.
                    if (!scrolling) {
                        scrolling = true;
                        scrollStartY = textY;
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
            textY = textY - 6;
            if (scrollStartY - textY >= 18) {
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
        if (MainGame.pauseOverlay) return;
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
                                    bossHurt = true;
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
                        // On finishing, the menu and hurt pose are hidden and animFrame2 is reset, so
                        // the next use of that counter starts from 0.
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            SceneRenderer.hintShowing = false;
                            bossHurt = false;
                            animFrame2 = 0;
                            MainGame.releaseSheetsRequested = true;

                        }
                        break;
                    case 2:
                        // Enemy 0, if present, keeps idling and animating in the background for
                        // the whole phase.
                        if (enemies[0] != null) {
                            enemies[0].tick();
                            enemies[0].updateOverlay();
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
                                // state 21, animTick2 restarts and menu 1 opens.
                                if (player.state != 7) {
                                    player.skillPoints = 4;
                                    player.skill = 2;
                                    player.setState(7);
                                    player.attackType = 3;
                                }

                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(21);
                                    cutsceneStage++;
                                    animTick2 = 0;
                                    SceneRenderer.showHint(1);
                                }
                                break;
                            case 4:
                                // While the menu is open the method returns before the tick
                                // increments; the stage advances once the menu is gone and
                                // animTick2 exceeds 2.
                                if (!SceneRenderer.hintShowing) {
                                    if (animTick2 > 2) cutsceneStage++;
                                } else return;
                                break;
                        }
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            MainGame.releaseSheetsRequested = true;
                        }
                        // The player is animated, its tick raised and it is moved every frame of
                        // this phase, after the stage logic, and the view then follows the hero
                        // horizontally.
                        player.updateAnimation();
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
                            player.attackType = 0;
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
                            MainGame.releaseSheetsRequested = true;

                        }
                        player.updateAnimation();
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
                                        enemies[index].move();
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
                                    player.skillPoints = 3;
                                    player.skill = 3;
                                    player.setState(7);
                                }

                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(1);
                                    cutsceneStage++;
                                    player.attackType = 2;
                                }
                                break;
                        }
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            MainGame.releaseSheetsRequested = true;
                        }
                        player.updateAnimation();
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
                                        enemies[index].move();
                                        enemies[index].updateOverlay();
                                    }
                                }
                                // After the pan, the reset flag is set, the first line is shown
                                // and the three enemies are removed.
                                if (animTick > 81) {
                                    MainGame.releaseMenuSheetRequested = true;
                                    cutsceneStage++;
                                    setLabel("快看！这个时代怎么会有人在天上飞,用的竟然是竹蜻蜓呢。", 10, 275);
                                    for (int index = 0; index < 3; index++) {
                                        enemies[index] = null;
                                    }
                                }


                                if (player != null) player.updateAnimation();
                                break;
                            case 2:
                                if (confirmed) {
                                    dialogLine++;
                                }
                                // dialogLine starts this stage at 0, and each confirm shows the next
                                // of three lines; at 3 the stage advances, leaving dialogLine at 3
                                // for stage 4.
                                switch (dialogLine) {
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
                                if (dialogLine == 3) {
                                    cutsceneStage++;
                                }
                                break;
                            case 3:
                                if (enemies[0] == null) {
                                    // Spawns enemy 0 only once, at x 326 (400 minus 74) and y 100,
                                    // facing left, with speed settings 10 and 330.
                                    enemies[0] = new Creature(1, 400 - 74, 100, 1);
                                    enemies[0].facingRight = false;
                                    enemies[0].setWalkBounds(10, 330);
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
                                    // Moves the enemy's projectile object each frame: its old
                                    // coordinates are saved first, then x moves by polarX(20, 20),
                                    // its sign picked by facingRight, and y moves by
                                    // polarY(20, 20).
                                    if (enemies[0].projectile != null) {
                                        enemies[0].projectile.prevX = enemies[0].projectile.x;
                                        enemies[0].projectile.prevY = enemies[0].projectile.y;

                                        enemies[0].projectile.x += enemies[0].projectile.facingRight
                                                ? MathUtil.polarX(20, 20)
                                                : -MathUtil.polarX(20, 20);
                                        enemies[0].projectile.y += MathUtil.polarY(20, 20);
                                        enemies[0].projectile.updateScreenPosition();

                                        // When hitsTileDownward returns true, a hit effect starts at
                                        // the object's position with y offset by 10, the object
                                        // is dropped and the warning line appears.
                                        if (enemies[0].projectile.hitsTileDownward()) {
                                            SceneRenderer.startHitEffect(true, enemies[0].projectile.x,
                                                    enemies[0].projectile.y + 10);
                                            enemies[0].projectile = null;
                                            cutsceneStage++;
                                            setLabel("小心！是百发百中手枪！", 10, 275);
                                        }
                                    }

                                }
                                for (int index = 0; index < 3; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].move();
                                        enemies[index].updateOverlay();
                                    }
                                }
                                break;
                            case 4:
                                if (confirmed) {
                                    dialogLine++;
                                }
                                // dialogLine continues from 3: the first confirm makes it 4 and shows
                                // the plan line, and the second makes it 5 and advances.
                                switch (dialogLine) {
                                    case 4:
                                        setLabel("直接飞上天空抓他们太危险了，我们先用透明披风悄悄的跟在他们后面，再想办法抓住他们。", 10, 275);
                                        break;
                                }
                                if (dialogLine > 4) {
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
                                    player.skillPoints = 4;
                                    player.skill = 1;
                                    player.setState(7);
                                }
                                // After more than 40 ticks in state 7, the player stands, menu 0
                                // opens and animTick2 is reset, so stage 6 waits at least three
                                // frames after the menu closes.
                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(1);
                                    SceneRenderer.showHint(0);
                                    animTick2 = 0;
                                    cutsceneStage++;
                                }

                                player.tick++;
                                break;
                            case 6:
                                if (!SceneRenderer.hintShowing) {
                                    if (animTick2 > 2) cutsceneStage++;
                                } else return;

                                break;
                        }
                        if (player != null) {
                            player.updateAnimation();
                            player.move();
                        }
                        // Ending this phase also switches to mode 1.
                        if (cutsceneStage > phaseEndStep) {
                            inTransition = false;
                            MainGame.releaseSheetsRequested = true;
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
                                // Here dialogLine runs from 1 to 3 and each value sets a line;
                                // reaching 3 resets animTick so that stage 2 times its pan from 0.
                                if (confirmed) {
                                    dialogLine++;
                                }
                                switch (dialogLine) {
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
                                if (dialogLine == 3) {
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
                                    dialogLine++;
                                }
                                switch (dialogLine) {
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
                                if (dialogLine > 6) {
                                    player = new Actor(1, 380, 233);
                                    player.facingRight = false;
                                    player.setState(7);
                                    player.skillPoints = 5;
                                    player.skill = 6;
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
                                player.updateAnimation();
                                player.updateHitboxes();
                                player.move();
                                player.tick++;

                                break;
                            case 5:
                                if (confirmed) {
                                    cutsceneStage++;
                                    SceneRenderer.showHint(10);
                                    animTick = 0;
                                }
                                break;
                            case 6:
                                // Menu 10 holds the cutscene through early returns, with no tick
                                // increments, until it closes; after more than 2 further ticks the
                                // player is rebuilt as heroType at x 388 and the phase ends
                                // without advancing cutsceneStage.
                                if (!SceneRenderer.hintShowing) {
                                    if (animTick > 2) {
                                        player = new Actor(heroType, 380 + 8, 232);
                                        inTransition = false;
                                        MainGame.releaseSheetsRequested = true;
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
                                        player.updateAnimation();
                                        player.updateHitboxes();
                                        return;
                                    } else SceneRenderer.startFade(true);
                                }
                                break;
                            case 3:
                                // On its first frame the stage fades out; at tick 30 the level
                                // counts as finished.
                                if (animTick == 0) SceneRenderer.startFade(false);
                                if (animTick == 30) {
                                    MainGame.releaseSheetsRequested = true;
                                    levelFinished = true;
                                    // Raises unlockedLevel to currentScreen minus 19 only when
                                    // that is higher and unlockedLevel is below 10; on screen 28
                                    // that gives 9, so a value of 5 becomes 9, while 9 or 10 stay
                                    // as they are.
                                    if (
                                            (MainGame.unlockedLevel < 10) && (MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1)
                                    ) {
                                        MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                                        MainGame.saveUnlockedLevel();
                                    }
                                    SceneRenderer.startFade(true);
                                    animTick2 = 0;
                                }
                                // After tick 30, a confirm puts the player into state 7 with power
                                // 5 and flash 7, and does so only once.
                                if (animTick > 30) {
                                    if (confirmed) {
                                        if (player.state != 7) {
                                            player.skillPoints = 5;
                                            player.skill = 7;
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
                                    player.updateAnimation();
                                    player.updateHitboxes();
                                    player.tick++;
                                }

                                break;
                            case 4:
                                // Stage 3 resets animTick to 0 and the end-of-method increment
                                // makes it 1, so this branch runs on the stage's first frame,
                                // starting a fade out and setting paradeX to 170 without stepping
                                // it.
                                if (animTick == 1) {
                                    SceneRenderer.startFade(false);
                                    paradeX = 170;
                                    break;
                                }
                                // paradeX climbs by stepSize; at 4 per frame it passes 370 after 51
                                // frames (170 plus 204 gives 374), and then level completion and
                                // unlock run as in stage 3.
                                paradeX += stepSize;
                                if (paradeX > 370) {
                                    MainGame.releaseSheetsRequested = true;
                                    levelFinished = true;
                                    if (
                                            (MainGame.unlockedLevel < 10) && (MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1)
                                    ) {
                                        MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                                        MainGame.saveUnlockedLevel();
                                    }
                                    SceneRenderer.startFade(true);
                                    animTick2 = 0;
                                }
                                break;
                        }
                        break;
                }
                // Keeps mapLayer scrolled with the viewport after each screen 28 update.
                mapLayer.x = SceneRenderer.viewport.x;
                break;
        }
        // Both counters advance only on calls that reach this point; early returns while a menu is
        // open or after rebuilding the player skip them.
        animTick++;
        animTick2++;
    }

    /*
     * Runs one game tick of a side-scrolling stage whose behaviour is chosen by `mode`. Each mode
     * branch advances the player and the fixed-slot `enemies` array, tests projectiles
     * (`projectile`, `player.effect`) and hitboxes against the player's `hitbox`, and changes mode
     * when the player passes set x positions. Modes 2 to 4 add a timed aiming throw at enemy slot 0,
     * and mode 5 is a boss fight that ends the level. After the branch, shared steps run in a fixed
     * order: camera follow, map layer placement, lives and energy handling with respawn, `player.move()` and
     * screen-position refresh. State is shared through static fields of `MainGame`, `SceneRenderer`
     * and `Actor`, so other code sees these changes on the same tick.
     */
    /*
     * Keeps all per-stage progress in instance fields and animation counters in static fields;
     * `update3` is its single per-tick entry point and assumes `player`, `enemies` and `mapLayer` are
     * already set.
     */
    private int[] buffer;
    private Rect firstRect;
    private Rect secondRect;
    private int index = 0;
    /**
     * Set once the player passes a checkpoint (x 1083 in mode 1, x 870 in mode 4); on respawn it
     * picks the later restart point instead of the stage start.
     */
    private boolean aiming;

    /**
     * Must run once per frame; it reads key state from `Display2.keyCode` and may call
     * `setMode`/`startStage`, which reconfigure the fields this method reads later in the same
     * tick.
     */
    protected final void update3() {
        if (this.inTransition) {
            MainGame.outsideCutscene = false;
        } else {
            MainGame.outsideCutscene = true;
        }
        // Until the stage is loaded, each tick only runs `initStage`, and even the map layer is
        // not placed.
        if (!MainGame.stageLoaded) {
            this.initStage();
            return;
        }

        // The map layer is placed at the viewport, less jumpScrollY, before the early returns below, so it
        // stays attached to the view while gameplay is paused.
        this.mapLayer.x = SceneRenderer.viewport.x;
        this.mapLayer.y = SceneRenderer.viewport.y - SceneRenderer.jumpScrollY;
        if (MainGame.loadProgress < 60) {
            return;
        }
        if (MainGame.pauseOverlay) {
            return;
        }

        // `gameOverShown` is set when the game-over screen is shown, so after a game over every tick
        // only counts `animTick2` and the stage stops updating.
        if (gameOverShown) {
            animTick2++;
        } else if (!this.levelFinished) {
            if (SceneRenderer.spritesReady) {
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
                            enemies[i].move();
                            if (SceneRenderer.inRange(3, 5, i) && Rect.intersects(this.player.hitbox, enemies[i].hitbox) && this.player.state != 12 && this.player.state != 6 && this.player.state != 19) {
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
                        if (this.enemies[i] == null || this.enemies[i].projectile == null) {
                            continue;
                        }
                        // only the first projectile that touches the player is handled this tick
                        if (this.player.hitbox.contains(this.enemies[i].projectile.x, this.enemies[i].projectile.y) && this.player.state != 19) {

                            // Kind 3 always hurts. Kind 7 first turns a type-4 shooter that is
                            // left of the player to face right, then falls through into the kind-9
                            // handling, which hurts only if the player is not in state 6. Other
                            // kinds are left in place.
                            switch (this.enemies[i].projectile.type) {
                                case Unit.TYPE_LINXICHANG:

                                    this.player.setState(12);

                                    this.enemies[i].projectile = null;
                                    break;
                                case Unit.TYPE_CHONGDIANTA:

                                    if (this.enemies[i].type == 4) {
                                        if (this.enemies[i].posX < this.player.posX) {
                                            this.enemies[i].facingRight = true;
                                        }
                                    }
                                case Unit.TYPE_AIHAOZHE:

                                    if (this.player.state != 6) {
                                        this.player.setState(12);
                                        this.enemies[i].projectile = null;
                                    }
                                    break;
                            }
                            break;
                        }

                        // Only reached when the projectile missed the player; it is dropped once
                        // its screen x leaves 0 to 320.
                        if (!SceneRenderer.inRange(0, 320, this.enemies[i].projectile.screenX)) {
                            this.enemies[i].projectile = null;
                        }
                    }

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] == null) {
                            continue;
                        }
                        // An enemy in state 2 attacks when either edge of the player (`posX` ±
                        // `halfWidth`) falls between its `reachFar` and `reachNear` bounds, which
                        // are refreshed from the player's y first. Types 1 and 2 switch to state 3
                        // and type 3 to state 15. A player in state 6 or 12, or invulnerable, is
                        // ignored.
                        switch (this.enemies[i].state) {
                            case 2:
                                this.enemies[i].updateReach(this.player.posY);
                                if ((SceneRenderer.inRange(this.enemies[i].reachFar, this.enemies[i].reachNear, this.player.posX + this.player.halfWidth) || SceneRenderer.inRange(this.enemies[i].reachFar, this.enemies[i].reachNear, this.player.posX - this.player.halfWidth)) && this.player.state != 6 && this.player.state != 12 && !this.player.invulnerable) {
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
                            // between 2 and 3 with `SceneRenderer.chanceOneIn(2)`.
                            if (this.player.posX >= 727) {
                                if (MainGame.demoMode) {
                                    this.setMode(SceneRenderer.chanceOneIn(2) ? 2 : 3);
                                    this.player.attackType = 3;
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
                                            this.player.attackType = 0;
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
                            enemies[10].setWalkBounds(340, 360);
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
                            enemies[11].setWalkBounds(1550, 1600);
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
                            enemies[13].setWalkBounds(1950, 2000);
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
                            enemies[12].setWalkBounds(1950, 2000);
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
                                            if (Math.abs(this.player.posX - enemies[i].posX) < 100 && enemies[i].state != 3 && enemies[i].projectile == null) {
                                                enemies[i].setState(3);
                                            }

                                            if (enemies[i].posX < this.player.posX) {
                                                enemies[i].facingRight = true;
                                            }
                                            break;
                                    }
                                    break;
                            }

                            enemies[i].move();

                            // Only variant-0 enemies deal contact damage here, and not while in
                            // state 14 or 4.
                            switch (enemies[i].variant) {
                                case 0:
                                    if (enemies[i].state != 14 && enemies[i].state != 4 && Rect.intersects(this.player.hitbox, enemies[i].hitbox) && this.player.state != 12 && this.player.state != 6 && this.player.state != 19) {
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
                                        this.player.imageId = 77;
                                        break;
                                    case 1:
                                        this.player.imageId = 75;
                                        break;
                                    case 3:
                                        this.player.imageId = 76;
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
                                            this.player.imageId = 77;
                                            break;
                                        case 1:
                                            this.player.imageId = 75;
                                            break;
                                        case 3:
                                            this.player.imageId = 76;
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
                                if (enemies[0] != null && this.player.state == 21 && enemies[0].projectile == null && enemies[0].state == 2) {
                                    this.player.setState(10);
                                }
                                break;
                        }
                        switch (this.player.state) {
                            case 1:
                            case 17:
                            case 21:

                                // the aiming angle swings back and forth between 20 and 40
                                if (this.aimRising) {
                                    this.aimAngle += 2;
                                } else {
                                    this.aimAngle -= 2;
                                }

                                if (this.aimAngle >= 40) {
                                    this.aimAngle = 40;
                                    this.aimRising = false;
                                }

                                if (this.aimAngle <= 20) {
                                    this.aimAngle = 20;
                                    this.aimRising = true;
                                }
                                break;
                            case 10:

                                this.player.effectImageId = 186;

                                // Ticks 0 to 5 extend the throw by `(1 + tick)` steps along the
                                // aimed angle and ticks 6 to 11 pull it back by `(12 - tick)`, so
                                // the reach goes 1, 2, ..., 6, 6, 5, ..., 1 steps. Facing right
                                // adds a base x offset of 30, and angles above 30 lift the y
                                // offset from 8 to 13.
                                if (SceneRenderer.inRange(0, 5, this.player.tick)) {
                                    this.player.effectOffsetX = this.player.facingRight ? 30 + (1 + this.player.tick) * MathUtil.sinScaled(this.aimAngle, 30) : -(1 + this.player.tick) * MathUtil.sinScaled(this.aimAngle, 30);
                                    this.player.effectOffsetY = (1 + this.player.tick) * MathUtil.cosScaled(this.aimAngle, 30) + (this.aimAngle > 30 ? 13 : 8);
                                }

                                if (SceneRenderer.inRange(6, 11, this.player.tick)) {
                                    // The catch is decided only at tick 6. Since `aimAngle` is
                                    // always even, the values 26 to 34 hit whether or not the
                                    // bounds count; on a hit, player state 16 and slot-0 state 5.
                                    // On a miss, tick 8 sets slot 0 to state 10 in mode 4 and to
                                    // state 3 otherwise.
                                    if (this.player.tick == 6 && SceneRenderer.inRange(25, 35, this.aimAngle)) {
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

                                    this.player.effectOffsetX = this.player.facingRight ? 30 + (12 - this.player.tick) * MathUtil.sinScaled(this.aimAngle, 30) : -(12 - this.player.tick) * MathUtil.sinScaled(this.aimAngle, 30);
                                    this.player.effectOffsetY = (12 - this.player.tick) * MathUtil.cosScaled(this.aimAngle, 30) + (this.aimAngle > 30 ? 13 : 8);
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
                                            this.player.effectOffsetX = this.player.facingRight ? 30 + (22 - this.player.tick) * MathUtil.sinScaled(this.aimAngle, 15) : -(22 - this.player.tick) * MathUtil.sinScaled(this.aimAngle, 15);
                                            this.player.effectOffsetY = (22 - this.player.tick) * MathUtil.cosScaled(this.aimAngle, 15) + 8;

                                            enemies[0].posX -= MathUtil.sinScaled(this.aimAngle, 15);
                                            enemies[0].posY += MathUtil.cosScaled(this.aimAngle, 15);
                                        }

                                        if (SceneRenderer.inRange(0, 10, this.player.tick)) {
                                            this.player.effectOffsetX = this.player.facingRight ? 4 * MathUtil.sinScaled(this.aimAngle, 50) : -4 * MathUtil.sinScaled(this.aimAngle, 50);
                                            this.player.effectOffsetY = 4 * MathUtil.cosScaled(this.aimAngle, 50) - 5;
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
                                            this.player.effectOffsetX = this.player.facingRight ? 4 * MathUtil.sinScaled(this.aimAngle, 50) : -4 * MathUtil.sinScaled(this.aimAngle, 50);
                                            this.player.effectOffsetY = 4 * MathUtil.cosScaled(this.aimAngle, 50) - 5;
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
                            enemies[0].setPosition(350, 199);
                        }
                    }

                    this.moveEntities(this.player.posX, this.player.posY - 10, 10);

                    // Kind-7 projectiles hit when their hitbox overlaps the player and put the
                    // player in state 12; all other kinds hit only when their point is inside
                    // `player.hitbox` and use state 17.
                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] == null || this.enemies[i].projectile == null) {
                            continue;
                        }
                        switch (this.enemies[i].projectile.type) {

                            case Unit.TYPE_CHONGDIANTA:
                                if (Rect.intersects(this.enemies[i].projectile.hitBox, this.player.hitbox)) {
                                    this.player.setState(12);
                                    this.enemies[i].projectile = null;
                                }
                                break;
                            default:
                                if (this.player.hitbox.contains(this.enemies[i].projectile.x, this.enemies[i].projectile.y)) {
                                    this.player.setState(17);
                                    this.enemies[i].projectile = null;
                                }
                                break;
                        }

                        // Kind-4 projectiles that missed are removed once `hitsTileDownward()` reports
                        // true.
                        if (this.enemies[i].projectile != null) {

                            switch (this.enemies[i].projectile.type) {
                                case Unit.TYPE_JINKOU:
                                    if (this.enemies[i].projectile.hitsTileDownward()) {
                                        this.enemies[i].projectile = null;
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
                                // arrow image is cleared and `player.active` set. If the player is at
                                // screen x 120 or more, the view is scrolled so the player sits at
                                // screen x 120.
                                if (enemies[0].state == 7) {
                                    this.player.active = true;
                                    this.arrowImage = null;
                                    this.player.attackType = 0;
                                    if (this.player.screenX >= 120) {
                                        SceneRenderer.setXBounds(this.player.posX - 120, SceneRenderer.rightBound);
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

                                    this.player.active = true;

                                    enemies[0] = null;
                                }
                                break;
                        }
                        // Slot 0 is also removed once its x leaves the range from
                        // `SceneRenderer.leftBound` to `SceneRenderer.rightBound`.
                        if (enemies[0] != null && !SceneRenderer.inRange(SceneRenderer.leftBound, SceneRenderer.rightBound, enemies[0].posX)) {
                            enemies[0] = null;
                        }
                    }

                    // With no target left, the aiming arrow is hidden and the player is released.
                    if (enemies[0] == null) {
                        this.arrowImage = null;
                        this.player.active = true;
                    }

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].updateScreenPos();
                        }
                    }
                    break;
                case 5:
                    // The boss logic stops once `SceneRenderer.spritesReady` is set, which happens when
                    // the boss has fallen off screen.
                    if (!SceneRenderer.spritesReady) {
                        if (this.inTransition) {
                            this.updateStory();
                            break;
                        }
                        if (enemies[0] != null) {
                            // The boss animates only while `hitsLeft` (remaining upper-zone hits)
                            // is above 0; after that, its effect id is cleared so the defeat
                            // sequence below controls it.
                            if (enemies[0].hitsLeft > 0) {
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
                        if (enemies[0].timer > 30 && this.bossHurt == false && enemies[0].projectile == null) {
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

                        if (enemies[0] != null && enemies[0].projectile != null) {

                            enemies[0].projectile.act();
                        }

                        // Any boss projectile whose hitbox overlaps the player hurts it (state 12)
                        // and is used up.
                        if (enemies[0] != null && enemies[0].projectile != null && Rect.intersects(this.player.hitbox, enemies[0].projectile.hitBox)) {

                            this.player.setState(12);

                            enemies[0].projectile = null;
                        }

                        if (enemies[0].projectile != null) {

                            // Misses are cleared by kind: kind 1 when it goes above the screen
                            // top; kind 4 when it leaves screen x 0 to 320, or when `hitsTileDownward()` reports true,
                            // with a hit effect 10 px below its point; kind 5 when it leaves the
                            // 0-310 by 0-240 box or `hitsTileUpward()` reports true.
                            switch (enemies[0].projectile.type) {
                                case Unit.TYPE_ZONGLI:
                                    if (enemies[0].projectile.screenY < 0) {
                                        enemies[0].projectile = null;
                                    }
                                    break;
                                case Unit.TYPE_JINKOU:
                                    if (!SceneRenderer.inRange(0, 320, enemies[0].projectile.screenX)) {
                                        enemies[0].projectile = null;
                                        break;
                                    }

                                    if (enemies[0].projectile.hitsTileDownward()) {
                                        SceneRenderer.startHitEffect(true, enemies[0].projectile.x, enemies[0].projectile.y + 10);
                                        enemies[0].projectile = null;
                                    }
                                    break;
                                case Unit.TYPE_SHALOUCHEN:
                                    if (!SceneRenderer.inRange(0, 310, enemies[0].projectile.screenX) || !SceneRenderer.inRange(0, 240, enemies[0].projectile.screenY)) {
                                        enemies[0].projectile = null;
                                        break;
                                    }
                                    if (enemies[0].projectile.hitsTileUpward()) {
                                        enemies[0].projectile = null;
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

                        if (this.player.effect != null && this.bossHurt == false) {
                            // The player's projectile is tested against two boss zones using its y
                            // + 10. At x ≥ 170 and 70 to 120 it is an upper-zone hit that starts
                            // the shake and queues a cooldown hit. At x ≥ 180 and 135 to 205 it is
                            // a lower-zone hit that counts toward the hint, sets boss state 11 and
                            // shows a hit effect.
                            if (this.player.effect.x >= 170 && SceneRenderer.inRange(70, 120, this.player.effect.y + 10)) {
                                this.upperZoneHits++;
                                this.bossShaking = true;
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
                            // Each upper-zone hit removes one `hitsLeft` point and starts the
                            // recoil; for example, with `hitsLeft` 3, the third hit reaches 0,
                            // cancels the recoil, resets `animFrame2` and starts the defeat
                            // sequence.
                            if (this.upperZoneHits > 0) {
                                enemies[0].hitsLeft--;
                                this.bossHurt = true;
                                this.upperZoneHits = 0;

                                if (enemies[0].hitsLeft <= 0) {
                                    this.bossHurt = false;
                                    animFrame2 = 0;
                                    this.player.attackType = 0;
                                }
                            }

                            // Defeat sequence, indexed by `animFrame2`: the offset rises 8 per
                            // frame for frames 0 to 5, a hit effect plays 40 px above the boss at
                            // frame 5, the offset falls back for frames 6 to 12, and after frame
                            // 13 the boss drops 15 px per frame.
                            if (enemies[0].hitsLeft <= 0) {

                                enemies[0].spriteId = 149;

                                if (SceneRenderer.inRange(0, 5, animFrame2)) {
                                    this.defeatOffset += 8;
                                }
                                if (animFrame2 == 5) {
                                    SceneRenderer.startHitEffect(true, enemies[0].posX, enemies[0].posY - 40);
                                }
                                if (SceneRenderer.inRange(6, 12, animFrame2)) {
                                    this.defeatOffset -= 8;
                                }

                                if (animFrame2 > 13) {
                                    this.defeatOffset += 15;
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
                                        MainGame.saveUnlockedLevel();
                                    }
                                    SceneRenderer.spritesReady = true;
                                    animTick2 = 0;
                                }
                                animFrame2++;
                            }
                        }

                        // Recoil runs on `animFrame2`: the offset rises for frames 0 to 15, the
                        // boss shows frame 149 and shakes ±4 px for frames 16 to 25, the offset
                        // falls for 25 to 40, and the recoil ends after 40.
                        if (this.bossHurt) {
                            if (SceneRenderer.inRange(0, 15, animFrame2)) {
                                this.recoilOffset += 4;
                            }
                            if (SceneRenderer.inRange(16, 25, animFrame2)) {
                                enemies[0].spriteId = 149;
                                enemies[0].posX += animFrame2 % 2 == 0 ? -4 : 4;
                            }
                            if (SceneRenderer.inRange(25, 40, animFrame2)) {
                                this.recoilOffset -= 4;
                            }
                            if (animFrame2 > 40) {
                                this.bossHurt = false;
                            }
                        }

                        if (this.bossShaking) {
                            this.bossShakeX = (animFrame2 % 2 == 0 ? -1 : 1);
                            if (animFrame2 > 8) {
                                this.bossShaking = false;
                                this.bossShakeX = 0;
                            }
                        }
                        // `animFrame2` only advances here while recoiling or shaking; during the
                        // defeat sequence it is advanced above instead.
                        if (this.bossHurt || this.bossShaking) {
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

                        this.player.attackType = 3;

                        MainGame.releaseSheetsRequested = true;
                    }

                    this.player.updatePhysics();

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].move();
                            this.enemies[i].updateScreenPos();
                        }
                    }
                    break;
                case 7:
                    this.player.updatePhysics();

                    for (int i = 0; i < this.enemies.length; i++) {
                        if (this.enemies[i] != null) {
                            this.enemies[i].move();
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

            // The map layer is placed again after the camera may have moved this tick; `overlayLayer`,
            // when present, is kept at the same spot.
            this.mapLayer.x = SceneRenderer.viewport.x;
            this.mapLayer.y = SceneRenderer.viewport.y - SceneRenderer.jumpScrollY;
            if (this.overlayLayer != null) {
                this.overlayLayer.x = this.mapLayer.x;
                this.overlayLayer.y = this.mapLayer.y;
            }

            if (Actor.gameOver) {
                // With no lives left in story mode (and not demo), the game-over screen is shown
                // and `gameOverShown` freezes further ticks. With lives left, a life is spent only in
                // story mode and energy is refilled to 10.
                if (Actor.lives <= 0) {
                    if (MainGame.storyUnlocked && !MainGame.demoMode) {
                        MainGame.nextLevel = MainGame.currentScreen;
                        MainGame.payStage = 2;
                        MainGame.difficultyFlag = 1;

                        StoryScreen.requestState(70);

                        gameOverShown = true;
                        animTick2 = 0;
                    }
                } else if (Actor.lives > 0) {
                    if (MainGame.storyUnlocked) {
                        Actor.lives--;
                    }
                    Actor.energy = 10;
                }
                // Outside story mode the player cannot run out: lives are held at 0 and energy
                // raised to 2.
                if (Actor.lives <= 0 && Actor.energy < 2 && !MainGame.storyUnlocked) {
                    Actor.lives = 0;
                    Actor.energy = 2;
                }

                // Respawn by mode, after clearing every live projectile. Mode 1 restarts at the
                // checkpoint or the stage start. Modes 2 and 3 go to mode 6. Mode 4 restarts at
                // (875, 232) with the view at 800 to 2496 if the checkpoint was reached, otherwise
                // it goes to mode 6. Mode 5 always falls back to that mode-4 restart.
                if (Actor.lives >= 0) {
                    for (int i = 0; i < enemies.length; i++) {
                        if (enemies[i] != null && enemies[i].projectile != null) {
                            enemies[i].projectile = null;
                        }
                    }

                    switch (mode) {
                        case 1:
                            if (aiming) {
                                this.player.reset(1083, 223, this.heroType);
                            } else {
                                this.player.reset(100, 256 , this.heroType);
                                for (int i = 0; i < enemies.length; i++) {
                                    if (enemies[i] != null && enemies[i].projectile != null) {
                                        enemies[i].projectile = null;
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

                                this.player.attackType = 2;
                                SceneRenderer.setXBounds(800, 2496);
                            } else {
                                this.setMode(6);
                            }
                            break;
                        case 5:
                            this.setMode(4);
                            SceneRenderer.setXBounds(800, 2496);
                            enemies[0] = null;

                            this.player.reset(875, 232, this.heroType);

                            this.player.attackType = 2;
                            break;
                    }
                } else {
                    // A negative life count ends the run; the game-over screen only appears in
                    // story mode, but ticks are frozen either way.
                    if (MainGame.storyUnlocked) {
                        MainGame.nextLevel = MainGame.currentScreen;
                        MainGame.payStage = 2;
                        MainGame.difficultyFlag = 1;

                        StoryScreen.requestState(70);
                    }

                    gameOverShown = true;
                    animTick2 = 0;
                }
            } else {
                // Without a game-over signal, running out of energy is handled the same way: a
                // story-mode game over when no lives remain, otherwise a life is spent (story mode
                // only) and energy refilled to 10.
                if (Actor.energy <= 0) {
                    if (Actor.lives <= 0) {
                        if (MainGame.storyUnlocked) {
                            MainGame.nextLevel = MainGame.currentScreen;
                            MainGame.payStage = 2;
                            MainGame.difficultyFlag = 1;

                            StoryScreen.requestState(70);

                            gameOverShown = true;
                            animTick2 = 0;
                        }
                    } else if (Actor.lives > 0) {
                        if (MainGame.storyUnlocked) {
                            Actor.lives--;
                        }
                        Actor.energy = 10;
                    }
                }
                if (Actor.lives <= 0 && Actor.energy < 2 && !MainGame.storyUnlocked) {
                    Actor.lives = 0;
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

    /*
     * Draws one frame of a horizontally scrolling scene and keeps a shared camera on the hero. The
     * camera is SceneRenderer.viewport.x, a negative scroll offset that followHeroCamera nudges and
     * trackHeroHorizontally recenters; both clamp it so a 240-pixel screen stays between
     * SceneRenderer.leftBound and SceneRenderer.rightBound. render advances the player, paints the backdrop, then the
     * objects, enemies and player for the current mode, then the HUD layers in a fixed order, and
     * finally adjusts keyAngle from the last key. The two image helpers paint into the given image
     * and return a new RGB copy with computed alpha.
     */
    private int maxValue = 100;
    private boolean cancelled = false;

    /**
     * Eases the camera so the hero sits 80 pixels from the left edge when facing right, or at 160
     * when facing left, stepping 12 pixels per call in states 2, 3 and 14 and 6 otherwise.
     */
    private void followHeroCamera() {
        // When the camera is already pinned at an end and the hero is on that side of screen x
        // 119, scrolling further would only be clamped back, so nothing is changed.
        if (SceneRenderer.viewport.x == -SceneRenderer.leftBound && player.screenX <= 119) {
            return;
        }
        if (SceneRenderer.viewport.x == 240 - SceneRenderer.rightBound && player.screenX >= 119) {
            return;
        }

        if (player.facingRight) {
            if (player.screenX > 80) {
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        SceneRenderer.viewport.x -= 12;
                        break;
                    default:
                        SceneRenderer.viewport.x -= 6;
                        break;
                }
                // screenX is read again after the move so the step can be trimmed; if it went past
                // 80, viewport.x gets 80 - screenX added, so the hero ends at 80 rather than
                // overshooting.
                player.move();
                if (player.screenX <= 80) {
                    SceneRenderer.viewport.x += -player.screenX + 80;
                }
            } else {
                // Hero already at or left of 80: the whole gap is closed at once, e.g. screenX 70
                // adds 10 to viewport.x.
                SceneRenderer.viewport.x += -player.screenX + 80;
            }
        } else {
            if (player.screenX < 160) {
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        SceneRenderer.viewport.x += 12;
                        break;
                    default:
                        SceneRenderer.viewport.x += 6;
                        break;
                }
                player.move();
                if (player.screenX >= 160) {
                    SceneRenderer.viewport.x += -player.screenX + 160;
                }
            } else {
                SceneRenderer.viewport.x += -player.screenX + 160;
            }
        }

        // Clamp to the scroll band. With leftBound 0 and rightBound 1000, viewport.x ends up in [-760,
        // 0]; if rightBound - leftBound is under 240, the second clamp wins.
        if (-SceneRenderer.viewport.x < SceneRenderer.leftBound) {
            SceneRenderer.viewport.x = -SceneRenderer.leftBound;
        }
        if (-SceneRenderer.viewport.x + 240 > SceneRenderer.rightBound) {
            SceneRenderer.viewport.x = 240 - SceneRenderer.rightBound;
        }
    }

    private void resetCamera() {
        // Not clamped, unlike the tracking methods.
        SceneRenderer.viewport.x = -(focusX - 30);
    }

    /**
     * Snaps the camera in one step so the hero sits at screen x 119, e.g. screenX 150 subtracts 31
     * from viewport.x, then applies the same early returns and clamp as followHeroCamera.
     */
    private void trackHeroHorizontally() {
        if (SceneRenderer.viewport.x == -SceneRenderer.leftBound && player.screenX <= 119) {
            return;
        }
        if (SceneRenderer.viewport.x == 240 - SceneRenderer.rightBound && player.screenX >= 119) {
            return;
        }

        SceneRenderer.viewport.x += -player.screenX + 119;
        if (-SceneRenderer.viewport.x < SceneRenderer.leftBound) {
            SceneRenderer.viewport.x = -SceneRenderer.leftBound;
        }
        if (-SceneRenderer.viewport.x + 240 > SceneRenderer.rightBound) {
            SceneRenderer.viewport.x = 240 - SceneRenderer.rightBound;
        }
    }

    // Paints two arcs over the image and returns a copy whose alpha fades from left to right;
    // black pixels become fully transparent.
    private static Image createShadowImage(Image image, int arcSize, int color) {
        // getGraphics runs before the try, so its failures reach the caller, while later failures
        // are printed and return null.
        if (image == null) {
            return null;
        }
        Graphics graphics = image.getGraphics();
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] rgb = new int[width * height];
            int[] alpha = new int[width * height];
            int accum = 0;

            // Clearing to black first matters because opaque black pixels are the ones turned
            // fully transparent below.
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);

            SceneRenderer.drawArc(graphics, 0, height, arcSize, arcSize, 20, 20, color);
            SceneRenderer.drawArc(graphics, 0, height, arcSize, arcSize, 25, 10, 146585);

            image.getRGB(rgb, 0, width, 0, 0, width, height);
            // Alpha drops by 255 / height per column: with height 50, column x gets 180 - 5 * (x +
            // 1), reaching 0 at column 35. If height exceeds 255 the step is 0 and every non-black
            // pixel stays at 180.
            for (int x = 0; x < width; x++) {
                accum += 255 / height;
                for (int y = 0; y < height; y++) {
                    if (rgb[x + y * width] == -16777216) {
                        alpha[x + y * width] = 0;
                    } else {
                        alpha[x + y * width] = 180 - accum;
                        if (alpha[x + y * width] < 0) {
                            alpha[x + y * width] = 0;
                        }
                        if (alpha[x + y * width] > 255) {
                            alpha[x + y * width] = 255;
                        }
                    }
                }
            }
            // Pixels whose value is exactly 0 keep alpha 0; every other pixel has its alpha byte
            // replaced by the computed value, and opaque black gets 0 here.
            for (int x = 0; x < rgb.length; x++) {
                if (rgb[x] != 0) {
                    rgb[x] &= 16777215;
                    rgb[x] |= alpha[x] << 24;
                }
            }
            return Image.createRGBImage(rgb, width, height, true);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString());
            return null;
        }
    }

    // Paints a slanted light beam over the image and returns a copy whose alpha fades from top
    // to bottom; black pixels become fully transparent.
    private Image createGradientImage(Image image, int bandWidth, int tipWidth, int color) {
        if (image == null) {
            return null;
        }
        Graphics graphics = image.getGraphics();
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] rgb = new int[width * height];
            int[] alpha = new int[width * height];
            int accum = 0;

            // Fill with black, draw the beam as a triangle plus a band at the right edge, then cut
            // a black triangle from the right edge so only a slanted wedge keeps colour.
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);

            graphics.setColor(color);
            graphics.fillTriangle(width - bandWidth, 0, 0, height, width - bandWidth, height);

            graphics.fillRect(width - bandWidth, 0, bandWidth - 2, height);

            graphics.setColor(0);
            graphics.fillTriangle(width - 2, 0, width - tipWidth, height, width - 2, height);

            image.getRGB(rgb, 0, width, 0, 0, width, height);
            // Alpha drops per row by 255 divided by three quarters of the height: with height 40
            // the step is 8, so row y gets 200 - 8 * (y + 1). A height of 1 makes that divisor 0;
            // the exception is caught and null returned.
            for (int y = 0; y < height; y++) {
                accum += 255 / (height * 3 / 4);
                for (int x = 0; x < width; x++) {
                    if (rgb[x + y * width] == -16777216) {
                        alpha[x + y * width] = 0;
                    } else {
                        alpha[x + y * width] = 200 - accum;
                        if (alpha[x + y * width] < 0) {
                            alpha[x + y * width] = 0;
                        }
                        if (alpha[x + y * width] > 255) {
                            alpha[x + y * width] = 255;
                        }
                    }
                }
            }
            for (int x = 0; x < rgb.length; x++) {
                if (rgb[x] != 0) {
                    rgb[x] &= 16777215;
                    rgb[x] |= alpha[x] << 24;
                }
            }
            return Image.createRGBImage(rgb, width, height, true);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString());
            return null;
        }
    }

    // Draws the backdrop, the scene of the current mode and the HUD.
    public final void render(Graphics graphics) {
        // The player is advanced before anything is drawn, so this frame's screen position is used
        // by the camera-relative drawing below.
        if (player != null) {
            player.move();
        }

        Display2.screenGraphics.setColor(34999);
        Display2.screenGraphics.fillRect(0, 250, 240, 90);
        // Two copies of the same image are tiled side by side with anchor 20 (TOP | LEFT). A
        // negative jumpScrollY pushes them down by two thirds of its size, e.g. -30 gives y 43.
        Display2.screenGraphics.drawImage(SceneRenderer.effectSprite.getImage(0), 0, 23 - (SceneRenderer.jumpScrollY < 0 ? (SceneRenderer.jumpScrollY << 1) / 3 : 0), 20);
        Display2.screenGraphics.drawImage(SceneRenderer.effectSprite.getImage(0), SceneRenderer.effectSprite.getImage(0).getWidth(), 23 - (SceneRenderer.jumpScrollY < 0 ? (SceneRenderer.jumpScrollY << 1) / 3 : 0), 20);

        mapLayer.draw();
        if (overlayLayer != null && !MainGame.demoMode) {
            overlayLayer.update();
            // The overlay layer alternates frames 21 and 22 every two ticks of animTick2, e.g.
            // ticks 0 and 1 show 21 and ticks 2 and 3 show 22.
            overlayLayer.drawLayer((animTick2 / 2) % 2 == 0 ? 21 : 22);
        }
        mapLayer.drawLayer(21);

        switch (mode) {
            case 1: {
                if (aiming) {
                    // A world object at x 1083 shifted by the camera, anchored bottom-left (36);
                    // the aiming image and a higher overlay (48 above instead of 20) mark the
                    // aiming state.
                    graphics.drawImage(SceneRenderer.miscSprite.getImage(6), 240 + 843 + SceneRenderer.viewport.x, 223 - SceneRenderer.jumpScrollY, 36);

                    ImageDrawer.draw(SceneRenderer.miscSprite.getImage(15), 240 + 843 + SceneRenderer.viewport.x + 13, 223 - SceneRenderer.jumpScrollY - 48, 14, 0, 7, 10, 20);
                } else {
                    graphics.drawImage(SceneRenderer.miscSprite.getImage(5), 240 + 843 + SceneRenderer.viewport.x, 223 - SceneRenderer.jumpScrollY, 36);
                    ImageDrawer.draw(SceneRenderer.miscSprite.getImage(15), 240 + 843 + SceneRenderer.viewport.x + 13, 223 - SceneRenderer.jumpScrollY - 20, 14, 0, 7, 10, 20);
                }
                // During a transition only the first three slots are drawn, and those same slots
                // get an arrow whose side, offset and flip follow the enemy's facing.
                for (int i = 0; i < (inTransition ? 3 : enemies.length); i++) {
                    if (enemies[i] != null) {
                        enemies[i].drawPlain();
                        if (mode == 1 && i <= 2) {
                            Display2.drawImageFlip(arrowImage, enemies[i].screenX + (enemies[i].facingRight ? 3 : -3), enemies[i].screenY - 45 + enemies[i].offsetY - SceneRenderer.jumpScrollY, enemies[i].facingRight ? 20 : 24, enemies[i].facingRight ? 2 : 0);
                        }
                    }
                }
                player.draw();
                if (inTransition) {
                    // drawStep is drawn over the scene only while a transition runs; the frame
                    // ends the same way in both cases.
                    drawStep();
                    break;
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                // The aim arrow and line appear only when the hero stands at x 380 in modes 2 and
                // 3 or at x 787 in mode 4, the first enemy exists and is not in state 7, no
                // transition is running, the hero's variant is 3 and energy is positive.
                if ((player.posX == 380 && (mode == 2 || mode == 3) || player.posX == 787 && mode == 4) && enemies[0] != null && !inTransition && player.attackType == 3 && enemies[0].state != 7 && Actor.energy > 0) {
                    graphics.drawImage(arrowImage, player.screenX + 10, player.screenY - 15, 36);
                    SceneRenderer.drawAimLine(player.screenX + 10, player.screenY - 15, aimAngle, 170, 16699907);
                }
                graphics.drawImage(SceneRenderer.miscSprite.getImage(aiming ? 6 : 5), 294 + 583 + SceneRenderer.viewport.x, 177 + 56 - SceneRenderer.jumpScrollY, 36);
                if (aiming) {
                    ImageDrawer.draw(SceneRenderer.miscSprite.getImage(15), 294 + 583 + SceneRenderer.viewport.x + 13, 177 + 56 - SceneRenderer.jumpScrollY - 48, 21, 0, 7, 10, 20);
                } else {
                    ImageDrawer.draw(SceneRenderer.miscSprite.getImage(15), 294 + 583 + SceneRenderer.viewport.x + 13, 177 + 56 - SceneRenderer.jumpScrollY - 20, 21, 0, 7, 10, 20);
                }
                for (int i = 0; i < enemies.length; i++) {
                    // Enemies are drawn only while screenX is in the range -100 to 340, around the
                    // visible 240 pixels.
                    if (enemies[i] != null && SceneRenderer.inRange(-100, 340, enemies[i].screenX)) {
                        enemies[i].drawPlain();
                    }
                }
                player.draw();
                // In states 10 and 16 a line is drawn from the hero's hand point to an end point
                // offset by effectOffsetX and effectOffsetY, with two lines in a second colour one
                // pixel above and below it.
                if (player.state == 10 || player.state == 16) {
                    int startX = player.screenX + 10;
                    int startY = player.screenY - 15;
                    int endX = player.screenX + player.effectOffsetX - 5;
                    int endY = player.screenY - player.effectOffsetY - 13;
                    int shadowColor = 7556617;
                    int lineColor = 16762368;

                    graphics.setColor(lineColor);
                    graphics.drawLine(startX, startY, endX, endY);

                    graphics.setColor(shadowColor);
                    graphics.drawLine(startX, startY + 1, endX, endY + 1);
                    graphics.drawLine(startX, startY - 1, endX, endY - 1);
                }
                if (inTransition) {
                    drawStep();
                    break;
                }
                break;
            }
            case 5: {
                // Only the first enemy slot is drawn in this mode.
                if (enemies[0] != null) {
                    enemies[0].drawPlain();
                }
                player.draw();
                if (!SceneRenderer.spritesReady) {
                    if (bossHurt) {
                        // Both images follow bossShakeX horizontally; while the boss is hurt the image
                        // alternates 35 and 37 on animFrame2, otherwise image 35 is lowered by
                        // defeatOffset, and image 36 is lowered by recoilOffset and flipped on animFrame
                        // parity.
                        graphics.drawImage(SceneRenderer.effectSprite.getImage(animFrame2 % 2 == 0 ? 35 : 37), 43 + 159 + bossShakeX, 61 - SceneRenderer.jumpScrollY, 20);
                    } else {
                        graphics.drawImage(SceneRenderer.effectSprite.getImage(35), 43 + 159 + bossShakeX, 61 - SceneRenderer.jumpScrollY + defeatOffset, 20);
                    }
                    Display2.drawImageFlip(SceneRenderer.effectSprite.getImage(36), 40 + 159 + bossShakeX, 68 - SceneRenderer.jumpScrollY + recoilOffset, 20, animFrame % 2 == 0 ? 2 : 0);
                    // The menu item is shown for animFrame2 1 to 6, with frames (animFrame2 - 1) /
                    // 2 + 21, giving 21, 21, 22, 22, 23, 23.
                    if (animFrame2 > 0 && animFrame2 < 7 && !inTransition) {
                        SpriteBank.sprites[SpriteBank.indexOf(38)].drawLayerIndexed(false, 36 + 159, 115 - SceneRenderer.jumpScrollY, (animFrame2 - 1) / 2 + 21);
                    }
                    if (inTransition) {
                        drawStep();
                    }
                }
                break;
            }
            case 6:
            case 7: {
                // Only mode 6 draws the fixed object at x 145; mode 7 draws just the enemies and
                // player, with no range check and no transition overlay.
                if (mode == 6) {
                    graphics.drawImage(SceneRenderer.miscSprite.getImage(6), 145 + SceneRenderer.viewport.x, 223 - SceneRenderer.jumpScrollY, 36);
                    ImageDrawer.draw(SceneRenderer.miscSprite.getImage(15), 145 + SceneRenderer.viewport.x + 13, 223 - SceneRenderer.jumpScrollY - 48, 14, 0, 7, 10, 20);
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].drawPlain();
                    }
                }
                player.draw();
                break;
            }
        }

        // HUD layers are drawn after the scene in this order, so the top bar and fade sit over
        // every mode.
        SceneRenderer.updateHitEffect();
        SceneRenderer.drawScore();
        SceneRenderer.drawTopBar(Display2.screenGraphics, heroType, Actor.lives, Actor.energy);
        SceneRenderer.updateFade();

        if (levelFinished) {
            SceneRenderer.drawStageHud(53, 56 + 88, animTick2);
        }
        if (gameOverShown) {
            SceneRenderer.drawLevelPanel(33 + 18, 56 + 88, animTick2);
        }

        graphics.setColor(0);
        // Key -3 lowers keyAngle and key -4 raises it, one per frame, clamped to 0 and 359;
        // returning at the lower clamp ends the method the same way it would end anyway.
        if (Display2.lastKey == -3) {
            keyAngle--;
            if (keyAngle < 0) {
                keyAngle = 0;
                return;
            }
        } else if (Display2.lastKey == -4) {
            keyAngle++;
            if (keyAngle > 359) {
                keyAngle = 359;
            }
        }
    }

    /*
     * Runs a scripted tutorial stage. update2 advances game logic once per tick and render3 draws each
     * frame. While inTransition is true a cutscene is running: player controls are off, update2 only keeps
     * the map layer on the camera and counts ticks, and render3 moves the script forward through
     * cutsceneStage. Once the cutscene ends, update2 runs movement, collisions and enemy patrols, and
     * levelIndex2 steps through the hints as keys are pressed or positions are passed; render3 draws
     * the arrows for the current hint. The static animTick2 serves both as the blink clock for
     * animations and as the timer for flashes and banners.
     */

    private boolean bossFlag2 = false;

    private boolean nextFlag = false;

    private boolean phase42 = false;

    private boolean phase32 = false;

    /**
     * Draws the portrait and dialogue text for the current phase and cutsceneStage, then the menu,
     * and does nothing when no cutscene runs. Portraits are centred vertically on y 262, so a
     * sprite 100 high is drawn at y 212. Left-side portraits pair false with x 40 and right-side
     * ones pair true with x 200.
     */
    private void drawStep() {
        if (!inTransition) return;
        switch (phase) {
            case 5:
                switch (cutsceneStage) {
                    case 1: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].drawLayer(false,
                                40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                    }
                    break;
                }
                break;
            case 4:
                switch (cutsceneStage) {
                    case 1: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].drawLayer(false,
                                40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                    }
                    break;
                    case 3: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].drawLayer(false,
                                40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                    }
                    break;
                }
                break;
            case 3:
                switch (cutsceneStage) {
                    case 1: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].drawLayer(true,
                                200, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                    }
                    break;
                    case 2:
                    case 4:
                    case 6: {
                        Display2.drawStrip(SceneRenderer.gutSprite.getImage(14), 0, 262, 36, 2);
                        drawDialog(currentText, 1670146);
                    }
                    break;
                    case 3:
                    case 5:
                    case 7: {
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].drawLayer(true,
                                200, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[0])].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                    }
                    break;
                }
                break;
            case 2:
                switch (cutsceneStage) {
                    case 2: {
                        // This break leaves only the inner switch, so the outer break still runs
                        // and drawHint is reached.
                        if (dialogLine >= cutsceneSprites.length) break;
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])].drawLayer(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                        // The indicator alternates between two 18-pixel-wide regions of the same
                        // image, source x 0 and source x 18, every two ticks.
                        if (animTick2 / 2 % 2 == 0) {
                            ImageDrawer.drawRegion(SceneRenderer.miscSprite.getImage(29), 215, 295, 0, 0, 18, 14, 20);
                        } else {
                            ImageDrawer.drawRegion(SceneRenderer.miscSprite.getImage(29), 215, 295, 18, 0, 18, 14, 20);
                        }
                    }
                    break;
                }
                break;
            case 1:
                // Draws the same four fixed sprites at viewport-relative x and y 256 as the intro
                // branch of render3.
                SpriteBank.sprites[SpriteBank.indexOf(182)].drawLayer(true,
                        SceneRenderer.viewport.x + 80, 256);
                SpriteBank.sprites[SpriteBank.indexOf(106)].drawLayer(true,
                        SceneRenderer.viewport.x + 60, 256);
                SpriteBank.sprites[SpriteBank.indexOf(201)].drawLayer(true,
                        SceneRenderer.viewport.x + 40, 256);
                SpriteBank.sprites[SpriteBank.indexOf(219)].drawLayer(true,
                        SceneRenderer.viewport.x + 50, 256);
                switch (cutsceneStage) {
                    case 2:
                    case 4: {
                        if (dialogLine >= cutsceneSprites.length) break;
                        // dialogLine 1 and 3 put the portrait on the right (true, x 200). Values 0, 2
                        // and 4, and any value above 4, put it on the left. For example, dialogLine 3
                        // is odd and not above 4, so it gives x 200.
                        SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])].drawLayer(
                                dialogLine % 2 != 0 && dialogLine <= 4,
                                (dialogLine % 2 != 0 && dialogLine <= 4) ? 200 : 40,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(cutsceneSprites[dialogLine])].mapHeight / 2);
                        // Text is drawn only for dialogLine 0 to 4. Higher indices show the portrait
                        // alone.
                        switch (dialogLine) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4: {
                                drawDialog(currentText, 1670146);
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
        }
        // Reached only while inTransition is true, because of the early return at the top.
        SceneRenderer.drawHint();
    }


    /**
     * Advances one tick of stage logic. The checks run in order: load the stage, wait out the
     * intro timer and pause, handle the cutscene, handle the goal or end state, then normal play.
     */
    public final void update2() {
        // Controls follow inTransition exactly, and this happens before any early return, so they switch
        // even on ticks that do nothing else.
        if (inTransition) MainGame.outsideCutscene = false;
        else MainGame.outsideCutscene = true;
        // Until the stage is loaded, each call only runs initStage. Gameplay starts on a later
        // tick.
        if (!MainGame.stageLoaded) {
            initStage();
            return;
        }
        // The intro timer and pause freeze everything, animTick2 included.
        if (MainGame.loadProgress < 60) return;
        if (MainGame.pauseOverlay) return;
        // During a cutscene only the map layer and the tick counter move. The script itself is stepped
        // in render3, which uses animTick2 for its timed steps.
        if (inTransition) {
            mapLayer.x = SceneRenderer.viewport.x;
            mapLayer.y = SceneRenderer.viewport.y - SceneRenderer.jumpScrollY;
            if (!MainGame.pauseOverlay)
                animTick2++;
            return;
        }
        // With gameOverShown set or the goal reached, only animTick2 advances, in the else branch.
        // That drives the overlays render3 draws for those states.
        if (!gameOverShown && !levelFinished) {
            // changeScene fires at tick 11 and the flag clears at tick 34. Each fires once,
            // provided the sequence starts with animTick2 at 11 or less.
            if (canLoad) {
                if (animTick2 == 11)
                    changeScene();
                if (animTick2 == 34)
                    canLoad = false;
                animTick2++;
                return;
            }

            // The hint checks run from the highest step down, so one tick advances at most one
            // step. For example, at step 1 with a qualifying key only the final switch matches and
            // sets 2; the step-2 check sees that value on a later tick.
            if ((Display2.keyCode == 103 || Display2.keyCode == 53 || Display2.keyCode == -5 || Display2.keyCode == 121) &&
                    levelIndex2 == 4)
                levelIndex2 = 5;
            // Step 3 advances by position, once the player's x reaches 273, not by a key.
            if (this.player.posX >= 273 && levelIndex2 == 3)
                levelIndex2 = 4;

            if ((Display2.keyCode == 51 || Display2.keyCode == 121) && levelIndex2 == 2)
                levelIndex2 = 3;

            switch (Display2.keyCode) {
                case -4:
                case -3:
                case 51:
                case 54:
                    if (levelIndex2 == 1) levelIndex2 = 2;
            }


            // The goal is reached within 20 of SceneRenderer.rightBound. The unlock becomes
            // MainGame.currentScreen - 19, so screen 21 gives 2. It is applied only when it raises
            // unlockedLevel, and only while unlockedLevel is below 10. animTick2 is reset so the
            // goal overlay animates from 0.
            if (this.player.posX >= SceneRenderer.rightBound - 20) {
                levelFinished = true;
                if (MainGame.unlockedLevel < 10 && MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1) {
                    MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                    MainGame.saveUnlockedLevel();
                }
                animTick2 = 0;
                return;
            }
            //////移动
            this.checkCollisions();
            this.player.move();
            this.player.updatePhysics();
            this.checkHits();
            this.trackHeroHorizontally();

            mapLayer.x = SceneRenderer.viewport.x;
            mapLayer.y = SceneRenderer.viewport.y - SceneRenderer.jumpScrollY;
            int i;

            this.player.updateAnimation();
            // Null slots are skipped; render3 clears slots between scripts.
            for (i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    this.enemies[i].move();
                    this.enemies[i].updateScreenPos();
                }
            }

            // Under these conditions energy cannot stay below 2.
            if (MainGame.currentScreen <= 21 && Actor.lives <= 0 && Actor.energy < 2 && !MainGame.storyUnlocked) {
                Actor.energy = 2;
            }
            // Falling below y 360 calls handleLevelEnd, and the tick is still counted afterwards.
            if (this.player.posY > 360) {
                handleLevelEnd();
            }
            animTick2++;
        } else {
            animTick2++;
        }
    }

    /**
     * Draws one frame in layers: background, map layer, creatures, player, cutscene script, hint arrows,
     * then overlays.
     */
    public final void render3() {
        // Fills a full-width band from y 250 to 340 before any sprite is drawn.
        Display2.graphics.setColor(34999);
        Display2.graphics.fillRect(0, 250, 240, 90);
        // Two copies of the image are placed side by side. A negative jumpScrollY shifts them down by
        // two thirds of it, truncated toward zero: jumpScrollY -9 gives 23 - (-18 / 3) = 29.
        Display2.graphics.drawImage(SceneRenderer.effectSprite.getImage(0), 0, 23 - (SceneRenderer.jumpScrollY < 0 ? (SceneRenderer.jumpScrollY << 1) / 3 : 0), 20);
        Display2.graphics.drawImage(SceneRenderer.effectSprite.getImage(0), SceneRenderer.effectSprite.getImage(0).getWidth(), 23 - (SceneRenderer.jumpScrollY < 0 ? (SceneRenderer.jumpScrollY << 1) / 3 : 0), 20);
        mapLayer.draw();
        mapLayer.drawLayer(21);
        // Outside a cutscene, creatures are only drawn here. During a cutscene the loop below
        // animates, updates and draws them instead.
        if (!inTransition)
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null)
                    this.enemies[i].drawPlain();
            }
        player.draw();
        // a labelled break skips the player update for that frame
        cutscene:
        if (inTransition && (MainGame.pausePhase != 1 || !MainGame.pauseOverlay)) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    this.enemies[i].chooseFrame();
                    this.enemies[i].think();
                    this.enemies[i].updateScreenPos();
                    this.enemies[i].drawPlain();
                }
            }
            // The hint script sets its label, then marks the player's screen position until
            // confirmed is true, and then ends the cutscene.
            if (phase >= 2) {
                switch (cutsceneStage) {
                    case 0:
                        setLabel("点击箭头指示方向移动角色，点击角色使用道具。", 10, 275);
                        cutsceneStage++;
                        break;
                    case 1:
                        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(55), this.player.screenX, this.player.screenY, 33);
                        if (confirmed) {

                            cutsceneStage++;
                            inTransition = false;
                        }
                        drawDialog(currentText, 1670146);
                        break;
                }
            } else {
                // The intro dialogue. A step that only sets a label shows its text from the next
                // frame on.
                SpriteBank.sprites[SpriteBank.indexOf(182)].drawLayer(true,
                        SceneRenderer.viewport.x + 80, 256);
                SpriteBank.sprites[SpriteBank.indexOf(106)].drawLayer(true,
                        SceneRenderer.viewport.x + 60, 256);
                SpriteBank.sprites[SpriteBank.indexOf(201)].drawLayer(true,
                        SceneRenderer.viewport.x + 40, 256);
                SpriteBank.sprites[SpriteBank.indexOf(219)].drawLayer(true,
                        SceneRenderer.viewport.x + 50, 256);
                switch (cutsceneStage) {
                    case 0:
                        setLabel("这就是古巴比伦时代了。", 10, 275);
                        cutsceneStage++;
                        break;
                    case 1:
                        if (confirmed) {
                            setLabel("好大的一片森林啊。", 10, 275);
                            cutsceneStage++;
                            break cutscene;
                        }
                        SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(
                                false,
                                40,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                        break;
                    case 2:
                        if (confirmed) {
                            // Spawns two non-hostile creatures just right of each other at x 240
                            // and 260. animTick2 is reset so the next step can time their run-in.
                            enemies = new Creature[2];
                            this.enemies[0] = new Creature(4, 240, 217, 0);
                            this.enemies[0].active = false;
                            this.enemies[1] = new Creature(4, 240 + 20, 217, 0);
                            this.enemies[1].active = false;
                            animTick2 = 0;
                            cutsceneStage++;
                            break cutscene;
                        }
                        // At step 2 the parity expressions give false and x 40, so this portrait
                        // is on the left.
                        SpriteBank.sprites[SpriteBank.indexOf(215)].drawLayer(
                                cutsceneStage % 2 == 0 ? false : true,
                                cutsceneStage % 2 == 0 ? 40 : 200,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(215)].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                        break;
                    case 3:
                        // Relies on both slots filled by step 2. Each creature gets action 6 once
                        // and moves left 3 pixels on frames where frameTick / 2 % 2 is 1. Once its
                        // x is 220 or less it is placed at y 255. After animTick2 passes 20, both
                        // switch to action 1 and the warning label is shown.
                        for (int i = 0; i < enemies.length; i++) {
                            if (enemies[i].state != 6) enemies[i].setState(6);
                            enemies[i].posX -= enemies[i].timer / 2 % 2 == 1 ? 3 : 0;
                            if (enemies[i].posX <= 220) enemies[i].posY = 255;
                        }
                        if (animTick2 > 20) {
                            this.enemies[0].setState(1);
                            this.enemies[1].setState(1);
                            setLabel("好多的猴子冲过来攻击我们了！", 10, 275);
                            cutsceneStage++;
                        }
                        break;
                    case 4:
                        // Gives the player 3 of 3 ammo and action 7. The next step waits until
                        // stateTimer, incremented at the end of this branch, passes 50.
                        if (confirmed) {
                            player.setState(7);
                            player.skillPoints = 3;
                            player.skill = 3;
                            cutsceneStage++;
                            break cutscene;
                        }
                        SpriteBank.sprites[SpriteBank.indexOf(172)].drawLayer(
                                cutsceneStage % 2 != 0,
                                cutsceneStage % 2 == 0 ? 40 : 200,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(172)].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                        break;
                    case 5:
                        if (this.player.tick > 50) {
                            setLabel("在必要的时候，使用空气炮来保护我们的安全吧。", 10, 275);
                            this.player.setState(1);
                            cutsceneStage++;
                        }
                        break;
                    case 6:
                        // On the first frame after confirmed, the flash starts and animTick2
                        // resets. Because of the flashing check it starts only once. Nine or more
                        // ticks later the cutscene ends: the intro creatures are dropped, hint
                        // step 1 begins and six patrolling creatures are created.
                        if (confirmed) {
                            if (!SceneRenderer.flashing) {
                                SceneRenderer.startFlash();
                                animTick2 = 0;
                            }
                            if (animTick2 >= 9) {
                                inTransition = false;
                                MainGame.releaseSheetsRequested = true;
                                enemies[0] = null;
                                enemies[1] = null;
                                player.setPosition(24, 255);
                                levelIndex2 = 1;
                                enemies = null;
                                enemies = new Creature[6];
                                // The first and last creatures sit at y 216 and the rest at 255.
                                // Each patrols its own x range; for example, slot 1 spawns at 520
                                // and patrols 465 to 631.
                                this.enemies[0] = new Creature(4, 424, 216, 0);
                                this.enemies[0].setWalkBounds(424, 426);
                                this.enemies[1] = new Creature(4, 520, 255, 0);
                                this.enemies[1].setWalkBounds(465, 631);
                                this.enemies[2] = new Creature(4, 650, 255, 0);
                                this.enemies[2].setWalkBounds(565, 780);
                                this.enemies[3] = new Creature(4, 780, 255, 0);
                                this.enemies[3].setWalkBounds(665, 880);
                                this.enemies[4] = new Creature(4, 900, 255, 0);
                                this.enemies[4].setWalkBounds(700, 1000);
                                this.enemies[5] = new Creature(4, 1126, 216, 0);
                                this.enemies[5].setWalkBounds(1051, 1200);

                                distances = new int[enemies.length];
                                hitOrder = new int[enemies.length];
                            }
                            break;
                        }
                        SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(
                                cutsceneStage % 2 != 0,
                                cutsceneStage % 2 == 0 ? 40 : 200,
                                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
                        drawDialog(currentText, 1670146);
                        break;
                }
                // The player keeps thinking and animating during the dialogue, even with controls
                // off.
                this.player.configureState();
                this.player.updateAnimation();
                this.player.update();
                this.player.tick++;
            }
        }
        SceneRenderer.updateFlash();
        // tutorial hint arrows
        if (levelIndex2 == 1) {
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0x40 + SceneRenderer.viewport.x, 255 - 40 - SceneRenderer.jumpScrollY, 43, 43, 3, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0x40 + SceneRenderer.viewport.x + 38, 255 - 40 - SceneRenderer.jumpScrollY, 43, 43, 4, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(42), 0x40 + SceneRenderer.viewport.x, 255 - 40 - SceneRenderer.jumpScrollY, 11, 15, 8, 3);
        }
        if (levelIndex2 == 2) {
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0xC9 + SceneRenderer.viewport.x, 255 - 63 - SceneRenderer.jumpScrollY, 43, 43, 3, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0xC9 + SceneRenderer.viewport.x + 38, 255 - 93 - SceneRenderer.jumpScrollY, 43, 43, 2, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(42), 0xC9 + SceneRenderer.viewport.x, 255 - 63 - SceneRenderer.jumpScrollY, 11, 15, 5, 3);
        }
        if (levelIndex2 == 4) {
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(animTick2 / 2 % 2 == 0 ? 48 : 49), 0x16B + SceneRenderer.viewport.x, 255 - 64 - SceneRenderer.jumpScrollY, 43, 43, 3, 3);
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(42), 0x16B + SceneRenderer.viewport.x, 255 - 64 - SceneRenderer.jumpScrollY, 11, 15, 7, 3);
        }
        SceneRenderer.drawTopBar(Display2.graphics, heroType, Actor.lives, Actor.energy);
        // These overlays use animTick2 as their timer, which update2 resets or keeps counting in
        // the matching states.
        if (levelFinished)
            SceneRenderer.drawStageHud(53, 0x90, animTick2);
        if (gameOverShown)
            SceneRenderer.drawLevelPanel(51, 0x90, animTick2);
        if (canLoad)
            SceneRenderer.drawLevelCard(heroType, Actor.lives, animTick2, 100, 0xA0);
        SceneRenderer.updateFade();
    }
}
