/*
 * Holds the per-scene state for screens 20, 21, 24, 27 and 28: the player, enemy and bird slots,
 * cloud data and spawn tables. initStage is a loader driven by Game.loadStep, so it is called
 * repeatedly until Game.loaded is set. On each call it either advances a preparation step or
 * builds the whole current screen in one pass. restartStage rebuilds only the smaller arenas of
 * screens 24 and 27 on the existing player object. The HUD layers and a few flags are static, so
 * every instance shares them and each load replaces them.
 */
package game;
import javax.microedition.lcdui.Image;
import core.engine.res.SpriteSheet;
import core.engine.ui.Display2;

// Scene state and stage setup for the stage renderer.
public final class SceneRenderer2 {
    /**
     * The single creature used only by the fast-mode arena of screen 27; it is created in
     * initStage and recreated in restartStage.
     */
    private Creature creature;
    /**
     * Points at whichever spawn table the current screen uses: stage24Spawns, stage27Spawns or
     * bonusSpawns. It stays null until initStage or restartStage assigns it.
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
    private int animTick = 0;
    private boolean blocked = false;
    private int waitTime = 250;
    private int idleTime = 250;
    private int blinkTime = 30;
    private int duration = 100;
    private boolean levelFinished = false;
    private boolean cleared = false;
    private int speedFactor = 1;
    private int retries = 3;
    private int score = 0;
    private int bonus = 0;
    private Rect collisionRect;
    private int offsetX = 0;
    private int hudX = 70;
    /**
     * Evaluated when the object is constructed, using the viewport width at that moment. Screen 28
     * recomputes it after resizing the viewport, because the value taken at construction would be
     * stale by then.
     */
    private int hudMaxX = Camera.viewport.width - 120 - 388 - 10;
    private int scrollX = 0;
    private int targetX;
    private int targetY;
    /**
     * Read once, at construction. Game.fastMode gives 10, otherwise 40.
     */
    private int startDelay = Game.fastMode ? 10 : 40;
    private int cursorX;
    private int cursorY;
    private int selection;
    private boolean selected;
    private Rect selectRect;
    private int[] enemyHp;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyFrame;
    private int[] enemyTimer;
    private int[] enemyType;
    private boolean[] enemyAlive;
    private boolean[] enemyFlip;
    private int birdCount = 0;
    private int birdInterval = 50;
    private Rect[] enemyBoxes;
    private int[] birdHeight;
    private int[] birdX;
    private int[] birdAngle;
    private int[] birdSpeed;
    private boolean[] birdVisible;
    private boolean[] birdHit;
    private boolean[] birdFlip;
    /**
     * The four cloud offsets start 177 apart: 0, 177, 354 and 531.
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
            2880, 3177, 8, 2809, 91, Camera.minBoundX, Camera.maxBoundX};
    /**
     * Six five-value entries. The second value is -10, -30 or -50 in the first three entries, and
     * Camera.maxBoundX plus 10, 30 or 50 in the last three. Camera.maxBoundX is read when the
     * object is built, not when the table is used.
     */
    private int[] bonusSpawns = {5, -10, 231, -10, 490, 5, -30, 231, -30, 490, 5, -50, 231, -50, 490, 5, Camera.maxBoundX + 10, 231, -10, 490,
            5, Camera.maxBoundX + 30, 231, -10, 490, 5, Camera.maxBoundX + 50, 231, -10, 490};
    /**
     * Uses the same five-value layout as stage27Spawns. Its last entry takes Camera.minBoundX and
     * Camera.maxBoundX as its final two values, and these are captured at construction time.
     */
    private int[] stage24Spawns = {7, 260, 210, 130, 392, 7, 150, 210, 130, 392, 6, 200, 261, 130, 392, 5, 600, 189, 472, 785, 7,
            500, 134, 472, 785, 7, 640, 134, 472, 785, 7, 700, 134, 472, 785, 5, 750, 191, 600, 800, 6, 850, 191, 700,
            900, 5, 950, 191, 800, 1000, 6, 1050, 191, 900, 1100, 7, 800, 134, 650, 950, 7, 900, 134, 750, 1050, 7,
            1000, 134, 850, 1150, 5, 1200, 191, 1050, 1300, 7, 1650, 206, 1590, 2110, 7, 1700, 206, 1650, 2110, 7, 1750,
            206, 1600, 2110, 7, 1850, 206, 1600, 2110, 7, 1900, 206, 1600, 2110, 7, 1950, 206, 1600, 2110, 7, 2000, 206,
            1600, 2110, 7, 2050, 206, 1600, 2110, 7, 2070, 206, 1600, 2110, 5, 2272, 191, 2200, 2500, 6, 2572, 191,
            2300, 2600, 5, 2672, 191, 2400, 2700, 6, 2772, 191, 2500, 2800, 7, 2300, 255, 2000, 2600, 7, 2700, 255,
            2300, 2800, 8, 696, 160, Camera.minBoundX, Camera.maxBoundX};
    private int dataIndex = 0;
    private boolean[] spawned;
    private int[] spawnX;
    private int[] spawnY;
    private int[] spawnType;
    private int[] spawnMinX;
    private int[] spawnMaxX;
    private boolean canLoad = true;
    private boolean bonusReached = false;
    private boolean levelDone = false;
    private boolean comboActive = false;
    private boolean showDebug = false;
    private boolean cooldown;
    private boolean active;
    /**
     * Public and static, so it is shared by every instance and any other class can change it.
     */
    public static boolean sceneFlag = false;
    private Image mapImage;
    private Player player;
    private int heroType;
    /**
     * Static and shared with every instance; each screen's load path assigns a new layer,
     * replacing the previous one.
     */
    private static ScrollLayer hud;
    private static ScrollLayer anchorLayer;
    private static int frameCounter = 0;
    private static int tickCounter = 0;
    public static int globalTick = 0;
    /**
     * The slot count depends on the screen: 15 for screens 20 and 21, 15 or 6 for screen 24
     * depending on the branch, and 1 for screen 27.
     */
    private Creature[] enemies;
    private int mode;
    private boolean modeChanged;
    private boolean inTransition;
    private int phase;
    private int stage;
    private int stageTimer;
    private int stageX;
    private int stageY;
    private int[] stageData;
    private int[] enemyDelays;
    private int[] enemyStates;
    private int[] birdYs;
    private int[] cloudX;
    private int[] cloudY;
    private int[] cloudW;
    private int[] cloudH;
    private boolean playerTurn;
    private boolean hintShown;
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
    private int airstrikeCount;
    private int levelIndex;
    private int bubbleWidth;
    private boolean confirmed;
    private boolean exitFlag;
    private boolean hintDone;
    private int comboTimer;
    private int hitCount;
    private int deathCount;
    private int chainCount;
    private int totalScore;

    /**
     * Sets the counters, flags and hint state to their starting values and records the hero type
     * that every Player built in initStage uses. inTransition starts as true. Several initStage
     * paths clear it, and on the normal path of screen 24 it decides which Player is created.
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
        playerTurn = true;
        hintShown = false;
        airstrikeCount = 0;
        levelIndex = 0;
        bubbleWidth = 30;
        confirmed = true;
        exitFlag = false;
        hintDone = false;
        comboTimer = 0;
        hitCount = 0;
        deathCount = 0;
        chainCount = 0;
        totalScore = 0;
        this.heroType = heroType;
        comboActive = false;
        showDebug = false;
    }

    // Loads the current screen's resources one load step at a time.
    private void initStage() {
        // A Game.loadStep of 0 or 2 only advances the step and returns, giving one call for each.
        // Step 2 resets the Camera before moving to 4. Any other value, including 4, falls through
        // to the per-screen build below.
        switch (Game.loadStep) {
            case 0:
                Game.loadStep = 2;
                return;
            case 2:
                Camera.reset();
                Game.loadStep = 4;
                return;
            // Each screen case runs to the end in a single call. The intermediate loadStep
            // assignments are overwritten within that same call, and most cases finish at 8. A
            // sheet that fails to load is only printed, so loading continues and still reaches the
            // loaded state.
            default:
                switch (Game.currentScreen) {
                    // Screen 20 uses a 1224-wide viewport limited to 0..1224, with 15 enemy slots
                    // and the player at (24, 255). updateSprite runs after startStage(1) so the
                    // sprite is refreshed after the stage has started.
                    case 20:
                        try {
                            Camera.mapSheet = new SpriteSheet("map01", 48, 96);
                            Camera.mapSheet.load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Game.loadStep = 4;
                        this.enemies = new Creature[15];
                        hud = new ScrollLayer(6, 8, 1, 2);
                        hud.speed = -2;
                        Game.loadStep = 5;
                        Camera.viewport.setBounds(0, 0, 1224, 320);
                        Camera.setLimits(0, 1224);
                        this.player = new Player(this.heroType, 24, 255);
                        this.player.setState(1);
                        this.player.variant = 2;
                        Game.loadStep = 6;
                        Camera.ready = false;
                        this.inTransition = false;
                        Game.loadStep = 7;
                        startStage(1);
                        this.player.updateSprite();
                        Game.loadStep = 8;
                        break;
                    // Screen 21 allocates 15 enemy slots. Game.fastMode picks both the HUD layer
                    // and the mode passed to setMode. In fast mode, Player.gameState becomes
                    // Camera.startState when sound is enabled and 0 when it is not.
                    case 21:
                        try {
                            Camera.mapSheet = new SpriteSheet("map01", 48, 48);
                            Camera.mapSheet.load();
                            Camera.enemySheet = new SpriteSheet("enemy", 280, 280);
                            Camera.enemySheet.load();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Game.loadStep = 4;
                        this.enemies = new Creature[15];
                        Game.loadStep = 6;
                        if (Game.fastMode) {
                            hud = new ScrollLayer(6, 7, 0, 1);
                            setMode(2);
                            this.player.variant = 3;
                            Player.gameState = Game.soundEnabled ? Camera.startState : 0;
                        } else {
                            hud = new ScrollLayer(6, 6, 2, 0);
                            hud.speed = -2;
                            setMode(1);
                            Game.loadStep = 7;
                        }
                        Game.loadStep = 8;
                        break;
                    // Screen 24 has two layouts, chosen by bonusReached. Fast mode jumps straight
                    // to the small bonus arena and marks the level cleared, sets gameState to 0
                    // and ends the transition. Otherwise gameState is set to 2 and the long stage
                    // is built.
                    case 24:
                        try {
                            Camera.mapSheet = new SpriteSheet("map35", 50, 50);
                            Camera.mapSheet.load();
                            Game.loadStep = 4;
                            Camera.enemySheet = new SpriteSheet("enemy", 280, 100);
                            Camera.enemySheet.load();
                            Game.loadStep = 5;
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        if (Game.fastMode) {
                            this.bonusReached = true;
                            this.cleared = true;
                            Player.gameState = 0;
                            this.inTransition = false;
                        } else {
                            this.bonusReached = false;
                            Player.gameState = 2;
                        }
                        // The long stage uses a 3200-wide viewport limited to 0..3190.
                        // inTransition is read after startStage(1). While it is still true, the
                        // player is built with type 1 at (96, 264); once it is false, the player
                        // uses heroType at (56, 264) with variant 4. spawnData is set to
                        // stage24Spawns just before loadLevel runs.
                        if (!this.bonusReached) {
                            hud = new ScrollLayer(15, 35, 6, 0);
                            Game.loadStep = 6;
                            anchorLayer = new ScrollLayer(0, 39, -1, 0);
                            Game.loadStep = 7;
                            startStage(1);
                            if (!this.inTransition) {
                                this.player = new Player(this.heroType, 56, 264);
                                this.player.variant = 4;
                            } else {
                                this.player = new Player(1, 96, 264);
                            }
                            Camera.viewport.setBounds(0, 0, 3200, 320);
                            Camera.setLimits(0, 3190);
                            this.spawnData = this.stage24Spawns;
                            loadLevel();
                        } else {
                            hud = new ScrollLayer(15, 36, 7, 1);
                            Game.loadStep = 6;
                            this.player = new Player(this.heroType, 86, 232);
                            this.player.variant = 4;
                            Camera.viewport.setBounds(0, 0, 480, 320);
                            Camera.setLimits(10, 470);
                            this.enemies = new Creature[6];
                            this.enemyDelays = new int[this.enemies.length];
                            this.enemyStates = new int[this.enemies.length];
                            this.spawnData = this.bonusSpawns;
                            startStage(2);
                        }
                        Game.loadStep = 7;
                        Game.loadStep = 8;
                        break;
                    // Screen 27 loads three sheets: map, enemy and enemy data. The normal path is
                    // a 3200-wide stage that spawns from stage27Spawns through loadLevel, with a
                    // single enemy slot.
                    case 27:
                        try {
                            Camera.mapSheet = new SpriteSheet("map35", 50, 50);
                            Camera.mapSheet.load();
                            Game.loadStep = 4;
                            Camera.enemySheet = new SpriteSheet("enemy", 280, 280);
                            Camera.enemySheet.load();
                            Game.loadStep = 5;
                            Camera.enemyDataSheet = new SpriteSheet("enemydata");
                            Camera.enemyDataSheet.load();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                        if (!Game.fastMode) {
                            hud = new ScrollLayer(15, 37, 8, 2);
                            Game.loadStep = 6;
                            Camera.viewport.setBounds(0, 0, 3200, 320);
                            Camera.setLimits(0, 3190);
                            this.player = new Player(this.heroType, 80, 192);
                            this.player.variant = 6;
                            this.enemies = new Creature[1];
                            this.spawnData = this.stage27Spawns;
                            loadLevel();
                            Game.loadStep = 7;
                        } else {
                            hud = new ScrollLayer(4, 38, 9, 14);
                            Camera.viewport.setBounds(0, 0, 480, 320);
                            Camera.setLimits(0, 480);
                            this.creature = new Creature(18, 200, 264, 0);
                            this.creature.setSpeed(30, 450);
                            this.creature.chooseFrame();
                            this.creature.move();
                            this.creature.cooldown = 10000;
                            this.player = new Player(this.heroType, 24, 264);
                            this.player.variant = 6;
                            this.player.move();
                            this.enemies = new Creature[1];
                            this.inTransition = false;
                            Game.loadStep = 7;
                        }
                        Game.loadStep = 8;
                        // Both branches of screen 27 end with an empty collision rectangle at (0,
                        // 0) of size zero.
                        this.collisionRect = new Rect(0, 0, 0, 0);
                        break;
                    // Screen 28 allocates 4 enemy slots in parallel arrays and 6 birds. Birds are
                    // spaced 30 apart starting at 320, so i from 0 to 5 gives x values of 320,
                    // 350, 380, 410, 440 and 470. Each bird gets a random angle from
                    // randomBetween(0, 359), a random speed from randomBetween(10, 20), a height
                    // of 30 and a random flip.
                    case 28:
                        try {
                            Camera.mapSheet = new SpriteSheet("map35", 50, 50);
                            Camera.mapSheet.load();
                        } catch (Exception e4) {
                            e4.printStackTrace();
                        }
                        debugMode2 = false;
                        this.enemyHp = new int[4];
                        this.enemyX = new int[4];
                        this.enemyY = new int[4];
                        this.enemyFrame = new int[4];
                        this.enemyAlive = new boolean[4];
                        this.enemyTimer = new int[4];
                        this.enemyFlip = new boolean[4];
                        this.enemyType = new int[4];
                        this.enemyBoxes = new Rect[4];
                        this.birdHeight = new int[6];
                        this.birdX = new int[6];
                        this.birdAngle = new int[6];
                        this.birdSpeed = new int[6];
                        this.birdVisible = new boolean[6];
                        this.birdHit = new boolean[6];
                        this.birdFlip = new boolean[6];
                        for (int i = 0; i < 6; i++) {
                            this.birdX[i] = 320 + (i * 30);
                            this.birdAngle[i] = Display2.randomBetween(0, 359);
                            this.birdSpeed[i] = Display2.randomBetween(10, 20);
                            this.birdHeight[i] = 30;
                            this.birdFlip[i] = Camera.randomChance(2);
                        }
                        Game.loadStep = 4;
                        hud = new ScrollLayer(0, 40, -1, 0);
                        this.player = new Player(this.heroType, 388, 232);
                        Game.loadStep = 5;
                        // Fast mode widens the bounds and limits from 4000 to 100000. The viewport
                        // then starts at x = -240, and the HUD x is copied from it so the two
                        // begin aligned.
                        Camera.viewport.setBounds(0, 0, Game.fastMode ? 100000 : 4000, 240);
                        Camera.setLimits(0, Game.fastMode ? 100000 : 4000);
                        Camera.viewport.x = -240;
                        hud.x = Camera.viewport.x;
                        Game.loadStep = 6;
                        this.cutsceneActive = true;
                        // The 30-slot cloud and bird-y arrays are allocated only when birdYs is
                        // still null. A reload therefore reuses the arrays, and the loop below
                        // re-randomizes all 30 entries on every load.
                        if (this.birdYs == null) {
                            this.birdYs = new int[30];
                            this.cloudX = new int[30];
                            this.cloudY = new int[30];
                            this.cloudW = new int[30];
                            this.cloudH = new int[30];
                        }
                        for (int i2 = 0; i2 < 30; i2++) {
                            randomizeCloud(i2);
                        }
                        Game.loadStep = 7;
                        // Fast mode moves the viewport to -268 and the HUD x to 280, ends the
                        // transition and enables debugMode2. It re-syncs hud.x after viewport.x
                        // has changed, then updates and moves the player.
                        if (Game.fastMode) {
                            Camera.viewport.x = -268;
                            Player.gameState = 0;
                            this.hudX = 280;
                            this.inTransition = false;
                            debugMode2 = true;
                            hud.x = Camera.viewport.x;
                            this.player.updateSprite();
                            this.player.move();
                        }
                        Camera.setPaused(false);
                        Game.loadStep = 8;
                        Camera.setVersion("2.4");
                        // Recomputed here because the viewport bounds were just set. The field
                        // initializer had used the width at construction time.
                        this.hudMaxX = ((Camera.viewport.width - 120) - 388) - 10;
                        break;
                    default:
                        break;
                }
                // Only screens that reached step 6 or higher mark the game as loaded. For a screen
                // number not listed above, loadStep stays at 4, so Game.loaded is not set and
                // later calls re-enter the default branch.
                if (Game.loadStep >= 6) {
                    Game.loaded = true;
                }
                return;
        }
    }

    /**
     * Rebuilds the small arena of screen 24 or 27 while keeping the current player object. Any
     * other screen leaves everything unchanged.
     */
    private void restartStage() {
        switch (Game.currentScreen) {
            // Returns to the same bonus arena that initStage builds for screen 24: the player at
            // (86, 232), a 480-wide viewport limited to 10..470, and 6 fresh enemy slots.
            // enemyDelays and enemyStates are resized to match, and spawnData is set back to
            // bonusSpawns.
            case 24:
                hud = new ScrollLayer(15, 36, 7, 1);
                this.player.setPosition(86, 232);
                this.player.setState(1);
                Camera.viewport.setBounds(0, 0, 480, 320);
                Camera.setLimits(10, 470);
                this.enemies = null;
                this.enemies = new Creature[6];
                this.enemyDelays = new int[this.enemies.length];
                this.enemyStates = new int[this.enemies.length];
                this.spawnData = this.bonusSpawns;
                this.player.updateSprite();
                this.player.move();
                return;
            // Recreates the type-18 creature with the same position and speed as the fast path of
            // initStage, and moves the player back to (24, 264). The enemies array keeps its
            // length, but every slot is cleared to null.
            case 27:
                hud = new ScrollLayer(4, 38, 9, 14);
                Camera.viewport.setBounds(0, 0, 480, 320);
                Camera.setLimits(0, 480);
                this.creature = new Creature(18, 200, 264, 0);
                this.creature.setSpeed(30, 450);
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

}
