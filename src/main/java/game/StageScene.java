/*
 * Runs three stages of a MIDP game on one object. The first is a free-flying shooter with enemy
 * pairs, spray chains, fire emitters and a swinging boss. The second is a four-lane runner whose
 * tiles cost energy or start a backward slide, ending in a scripted climb. The third is a
 * four-lane shooter whose bullets burst falling bombs before a fight with five enemies. Each
 * update method calls setupScene until MainGame.stageLoaded is set, then passes load, pause, intro
 * and round-end gates before handling input, hazards, collisions and scrolling. paint draws the
 * frame and also steps the dialogs; energy, lives, the viewport and load progress are shared
 * statics.
 */
package game;

import javax.microedition.lcdui.Graphics;

import core.engine.gfx.ImageDrawer;
import core.engine.res.SpriteSheet;
import core.engine.ui.Display2;
import core.engine.ui.MathUtil;

/**
 * One scene object runs three stage types, chosen by MainGame.currentScreen. updateFlightStage has
 * only screen-22 branches, updateRunnerStage screen 23, and updateShooterStage with checkBlocks
 * screen 26; paint draws whichever is current. Unused slots are parked rather than freed: bullets
 * and shots at y -30, boxes and droppedBomb at y 350. Tests compare against > -30, < 350 and >
 * 340, so any new parking value must clear them.
 */
public final class StageScene
{
  /**
   * Positions of the two cloud images drawn on screen 22. Outside the intro, each paint moves
   * cloud A down 3 px and cloud B down 2 px. A cloud that passes y 370 is placed again at a random
   * x and a negative y.
   */
  private int cloudAX = 100;
  private int cloudBX = 200;
  private int cloudAY = 30;
  private int cloudBY = 100;
  /**
   * Raised by one each time layerA or layerB scrolls past the bottom in updateFlightStage, and
   * lowered when a back-scroll brings a layer back. setupScene resets it to 0 for screens 23 and
   * 26.
   */
  private int wrapCount;
  /**
   * A random value from 1 to 4, rolled with each new bomb. On screen 23, drawShotsAndBlasts uses
   * it to pick sprite 19 + dropSprite - 1.
   */
  private int dropSprite;
  /**
   * Falling enemy shots on screen 22, one pair per enemy slot with the same index. An enemy fires
   * again only when both boxes of its pair are parked at 350. The screen 22 intro also uses pair
   * 0.
   */
  private Rect[] flakBoxesA;
  private Rect[] flakBoxesB;
  /**
   * Player bullets, with 12 slots on screen 22 and 5 on screen 26. A new shot takes the first slot
   * parked at -30, so when every slot is in flight the shot is lost.
   */
  private Rect[] bullets;
  /**
   * Set during the screen 22 hit sweep when a bullet touches anything, so the bullet is parked
   * when that sweep step ends. It is cleared when the slot is reused.
   */
  private boolean[] bulletUsed;
  /**
   * Each bullet's y saved before this frame's move. The screen 22 pixel sweep starts from it.
   */
  private int[] bulletPrevY;
  /**
   * Two tile layers laid end to end. In demo mode they leapfrog each other to scroll without end.
   * Otherwise their y is derived from SceneRenderer.viewport each frame.
   */
  private Camera layerA;
  private Camera layerB;
  /**
   * Decoration camera that drawDecorLayer places at a layer's origin on screens 23 and 26.
   */
  private Camera decorLayer;
  /**
   * Screen 26 copies of the layer rectangles, moved with the layers. paint uses them to skip the
   * decor of a layer that does not meet SceneRenderer.panel.
   */
  private Rect layerBoundsA;
  private Rect layerBoundsB;
  /**
   * Whether each layer takes part in scrolling. paint draws layerA only while layerAOn is set, but
   * draws layerB every time.
   */
  private boolean layerAOn;
  private boolean layerBOn;
  /**
   * Shared frame counter. The update methods wrap it to 0 after 1000, and it is also reset at
   * dialog steps, at round ends and on life loss. Dialogs, decor animation and the end panels all
   * time themselves with it.
   */
  public static int sceneTimer = 0;
  private Actor player;
  /**
   * The player's screenY minus the top of the layer it stands in. This is the row coordinate
   * passed to tileAt.
   */
  private int yInLayer;
  /**
   * Lane 1 to 4 on screens 23 and 26. The player's x is laneIndex * 40 + 20, which gives 60, 100,
   * 140 or 180.
   */
  private int laneIndex;
  private int stageIndex;
  /**
   * Enemy slots: 2 on screen 22, refilled at random, and 5 on screen 26, filled by initEnemies.
   */
  private Creature[] enemies;
  private Creature[] sprites;
  /**
   * Frames since each screen 22 enemy appeared. Past 100, a hovering enemy turns to leave
   * sideways.
   */
  private int[] enemyAges;
  /**
   * Forward scroll in px per frame: 4 on screen 22, 6 on screen 23 and 5 on screen 26.
   */
  private int scrollSpeed;
  /**
   * Up to three pickups dropped by kind-13 enemies on screen 22. puffState 0 means free, 1 means
   * live and collectable, and 2 means taken. puffPhase 0 falls and 1 bounces up with puffVelocity.
   */
  private int[] puffX;
  private int[] puffY;
  private int[] puffState;
  private int[] puffPhase;
  private Rect[] puffBoxes;
  private int[] puffVelocity;
  private int[] puffFrame;
  /**
   * Four enemy shots released by the fire emitter on screen 22. A slot stays active while its
   * point is inside SceneRenderer.panel.
   */
  private int[] shotX;
  private int[] shotY;
  private boolean[] shotActive;
  private int[] fanAngles;
  /**
   * Fire emitter on screen 22. It descends from the top, sends volleys of the four shots while
   * alive, and one bullet hit removes it.
   */
  private boolean fireActive;
  private int fireX;
  private int fireY;
  private int fireCooldown;
  /**
   * Count of shots still inside the panel, rebuilt each frame. The emitter sends a new volley only
   * when it is 0.
   */
  private int activeShots;
  private int shotSpeed;
  /**
   * 1 for the fixed fan of fanAngles, 2 for a line aimed at the player. It is rolled when an
   * emitter appears.
   */
  private int fireMode;
  private int shotAngle;
  private Rect fireBox;
  /**
   * Frames that spray waves and emitters wait before appearing. It is recomputed each frame from
   * the elapsed seconds.
   */
  private int fireDelay;
  /**
   * Five-link spray chain on screen 22. Link 0 leads and the others trail it, and sprayActive
   * marks the live links. sprayShotX/Y, with sprayFired, hold the single shot each link releases.
   */
  private int[] sprayX;
  private int[] sprayY;
  private int[] sprayShotX;
  private int[] sprayShotY;
  private Rect[] sprayBoxes;
  private boolean[] sprayActive;
  private boolean[] sprayFired;
  private int sprayAngle;
  private int sprayWait;
  /**
   * Live links plus flying spray shots, recounted each frame. At 0, the wait for the next wave
   * starts.
   */
  private int sprayCount;
  private int[] sprayAimAngle;
  /**
   * While true, the updates stop before gameplay, and paint runs the dialog or outro for the
   * current screen.
   */
  private boolean introActive;
  private boolean introShowsPlayer;
  private int introStep;
  private int dialogStep;
  /**
   * Six sprite ids for the screen 22 dialog. Slot 0 is drawn apart from the group formed by slots
   * 1 to 5.
   */
  private int[] dialogSprites;
  /**
   * Kind-21 creature used in the screen 23 intro and finale.
   */
  private Creature cutsceneActor;
  /**
   * Extra bullet rise on screen 22: -4 while up is held, otherwise 0.
   */
  private int bulletDrift;
  /**
   * The screen 22 boss, or a demonstration enemy during the intro. It is null when absent.
   */
  private Creature boss;
  /**
   * Boss swing angle. It moves between 0 and 180 in steps of 3, with bossAngleDown giving the
   * direction.
   */
  private int bossAngle;
  private Rect[] bossBoxesLeft;
  private Rect[] bossBoxesRight;
  private boolean bossAngleDown;
  /**
   * Starts at 120 on screen 23. It gains 15 on each frame a layerB tile 6 check runs.
   */
  private int scoreBonus;
  /**
   * Boss or finale phase. It starts on screen 22 after 120 s, on screen 23 near the top of the
   * track, and on screen 26 once layerA leaves the bottom.
   */
  private boolean finalPhase;
  /**
   * Round won. The updates then only count sceneTimer, and paint shows the stage panel.
   */
  private boolean levelDone;
  /**
   * The boss's y when its entry ended, which sets the vertical reach of its swing.
   */
  private int bossArrivalY;
  /**
   * Falling bomb box, 40x40 on screen 23 and 20x20 on screen 26. It is parked at y 350, and
   * dropReady turns true once it is below 340.
   */
  private Rect droppedBomb;
  /**
   * Frames since the last bomb. Screen 26 waits until it passes 50, and kind-19 enemies until it
   * passes 20.
   */
  private int dropTimer;
  private boolean dropReady;
  /**
   * Direction of the kind-20 enemy's patrol between x 53 and 191.
   */
  private boolean enemyMoveRight;
  /**
   * Added to the bomb's fall, so the runner's states can speed the bomb up, slow it down or hold
   * it still.
   */
  private int extraSpeed;
  /**
   * The lane the player held when the beam was aimed. The beam does damage only if the player is
   * still in it.
   */
  private int aimLane;
  /**
   * Ring of ten bursts left by intercepted bombs on screen 26. blastFrame 0 to 3 is the burst, 4
   * and up the lasting mark, and y -30 an empty slot.
   */
  private int[] blastX;
  private int[] blastY;
  private int[] blastFrame;
  private int blastHead;
  /**
   * Beam of the kind-20 enemy. updateDrop aims it, and paint draws it twice.
   */
  private int beamAngle;
  private int beamLength;
  private int beamX;
  private int beamY;
  private boolean beamShown;
  private int fireCycle;
  /**
   * Demo-mode score. It grows each frame according to the player state and is published to
   * SceneRenderer.gameScores.
   */
  private int score;
  /**
   * True while the stage runs backwards. On screen 23 it is also true while the player is in state
   * 33.
   */
  private boolean scrollingBack;
  /**
   * Pairs of x and y offsets within a layer where a backward slide may end.
   */
  private int[] slideZones;
  /**
   * Back-scroll speed in px per frame: 12 for a slide, 3 while the runner is in state 33.
   */
  private int backScrollSpeed;
  /**
   * Back-scroll phase. 0 waits 10 frames, 1 scrolls back until a slide zone is met, and 2 waits 10
   * frames before normal play resumes.
   */
  private int scrollState;
  /**
   * Frames spent in the current scrollState.
   */
  private int stateTimer;
  /**
   * Tile damage latch. Tiles charge only while it is 0.
   */
  private int hitFlag;
  private boolean finished;
  /**
   * Round lost. The updates then only count sceneTimer, and paint shows the level panel.
   */
  public static boolean gameOver = false;

  /**
   * Only plain values are set here. Arrays, cameras and the player are built later in setupScene,
   * which the update methods call until MainGame.stageLoaded is true.
   */
  public StageScene(int stageIndex)
  {
    int[] layoutZones = { 59, 392, 59, 674, 180, 873, 59, 949, 102, 1514, 137, 1831, 140, 2115, 100, 2316, 102, 2755 };
    this.layerAOn = true;
    this.layerBOn = false;
    this.yInLayer = 0;
    // First upward speed of each puff's bounce. It counts down to 0 and is reset to 10 when the
    // puff falls again.
    this.puffVelocity = new int[] { 10, 10, 10 };
    this.puffFrame = new int[] { 0, 0, 0 };
    // Enemy shot speed on screen 22, in px per frame.
    this.shotSpeed = 10;
    // Starting wait only. updateFlightStage overwrites it each frame from the elapsed time.
    this.fireDelay = 40;
    this.sprayX = new int[5];
    this.sprayY = new int[5];
    this.sprayShotX = new int[5];
    this.sprayShotY = new int[5];
    this.sprayActive = new boolean[] { false, false, false, false, false };
    this.sprayFired = new boolean[] { false, false, false, false, false };
    this.sprayWait = 0;
    this.sprayCount = 0;
    this.sprayAimAngle = new int[5];
    this.introActive = false;
    this.introShowsPlayer = true;
    this.bulletDrift = 0;
    // The boss swing starts at 90, the middle of its 0 to 180 sweep. With bossAngleDown false it
    // first moves toward 0.
    this.bossAngle = 90;
    this.bossAngleDown = false;
    this.scoreBonus = 0;
    this.finalPhase = false;
    this.levelDone = false;
    this.dropTimer = 0;
    // A bomb may be dropped at once.
    this.dropReady = true;
    this.enemyMoveRight = false;
    this.blastHead = 0;
    this.beamShown = false;
    // Player state 27 is set again once player.tick passes fireCycle, and a bullet leaves on tick
    // 1, so fireCycle sets the length of the screen-22 firing cycle. It starts at 16, and each puff
    // picked up takes 4 off, down to no less than 4.
    this.fireCycle = 16;
    this.score = 0;
    this.scrollingBack = false;
    this.slideZones = new int[] { 180, 60, 137, 379, 100, 859, 140, 1458, 102, 1938, 100, 2421 };
    this.backScrollSpeed = 12;
    this.hitFlag = 0;
    this.finished = false;
    this.stageIndex = stageIndex;
  }

  /**
   * This runs on every update call until MainGame.stageLoaded is set, spreading the loading over frames.
   * MainGame.loadStep serves as the progress marker. The first call moves it from 0 to 2. The second
   * call inits sprites and moves it from 2 to 4. From 4 upward, a call builds the current screen
   * and ends at 8. Only screens 22, 23 and 26 push loadStep to 6 or more, which is what sets
   * stageLoaded.
   */
  private void setupScene()
  {
    switch (MainGame.loadStep)
    {
    case 0:
      MainGame.loadStep = 2;
      return;
    case 2:
      SceneRenderer.initSprites();
      MainGame.loadStep = 4;
      return;
    default:
      break;
    }
    switch (MainGame.currentScreen)
    {
    case 22:
      this.scrollSpeed = 4;
      // Each field is assigned before load() runs. If load throws, the field keeps the new
      // unloaded sheet and the rest of the try block is skipped. loadStep is set again further
      // down, so setup still completes.
      try
      {
        (SceneRenderer.effectSprite = new SpriteSheet("map01", 48, 20)).load();
        MainGame.loadStep = 4;
        (SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 280)).load();
        MainGame.loadStep = 5;
      }
      catch (Exception e) {}

      this.layerA = new Camera(1, 42, -1, 0);
      this.layerB = new Camera(1, 42, -1, 0);
      this.player = new Actor(5, 120, 300);
      this.player.setState(18);

      // Demo rounds start with 0 lives, so the first time energy runs out the round ends.
      if (MainGame.demoMode)
      {
        Actor.lives = 0;
      }
      // panel spans 302 px starting at x -31, wider than the 240 px screen. Spray chains spawned
      // at x -30 or 270 therefore start inside it, and shots and links that leave it are retired.
      SceneRenderer.panel = new Rect(-31, 0, 302, 320);
      MainGame.loadStep = 6;

      // These sizes cap what can exist at once: 12 bullets and 2 enemies, each enemy with its own
      // flak pair.
      this.bullets = new Rect[12];
      this.bulletPrevY = new int[12];
      this.bulletUsed = new boolean[12];

      this.enemies = new Creature[2];
      this.flakBoxesA = new Rect[2];
      this.flakBoxesB = new Rect[2];
      this.enemyAges = new int[2];

      this.sprites = new Creature[20];
      this.sprites[0] = new Creature(13, 0, 0, 0);
      MainGame.loadStep = 7;

      // A single 240x320 view. Screen 22 scrolls its layers, not the viewport.
      SceneRenderer.viewport.set(0, 0, 240, 320);

      for (int i = 0; i < this.bullets.length; i++)
      {
        this.bullets[i] = new Rect(0, 0, 13, 20);
        this.bullets[i].setPosition(0, -30);
      }

      for (int i = 0; i < 2; i++)
      {
        this.flakBoxesA[i] = new Rect(0, 0, 13, 20);
        this.flakBoxesB[i] = new Rect(0, 0, 13, 20);
        this.flakBoxesA[i].y = 350;
        this.flakBoxesB[i].y = 350;
      }

      this.fireActive = false;
      this.fireX = 0;
      this.fireY = -30;
      this.fanAngles = new int[4];
      this.shotActive = new boolean[4];
      this.shotY = new int[4];
      this.shotX = new int[4];

      for (int i = 0; i < this.fanAngles.length; i++)
      {
        // fanAngles holds the shot angles 45, 75, 105 and 135 degrees, the fan used by
        // fireMode 1.
        this.fanAngles[i] = 45 + i * 30;
        this.shotY[i] = -30;
        this.shotActive[i] = false;
      }

      this.puffX = new int[3];
      this.puffY = new int[3];
      this.puffState = new int[3];
      this.puffPhase = new int[3];
      this.puffBoxes = new Rect[3];
      this.bossBoxesLeft = new Rect[3];
      this.bossBoxesRight = new Rect[3];

      for (int i = 0; i < this.bossBoxesLeft.length; i++)
      {
        this.bossBoxesLeft[i] = new Rect(0, 350, 13, 20);
        this.bossBoxesRight[i] = new Rect(0, 350, 13, 20);
      }

      this.fireBox = new Rect(0, -30, 18, 13);
      this.sprayBoxes = new Rect[5];

      for (int i = 0; i < this.sprayBoxes.length; i++)
      {
        this.sprayBoxes[i] = new Rect(0, -30, 18, 13);
      }

      // Outside demo mode the intro dialog starts. Without the story unlocked, lives are set to 2,
      // and checkGameOver refills energy until lives drop below 0.
      if (!MainGame.demoMode)
      {
        setStep(1);
        if (!MainGame.storyUnlocked)
        {
          Actor.lives = 2;
        }
      }
      // Cleared for the new round, because gameOver is static and outlives the previous scene.
      gameOver = false;
      this.levelDone = false;
      MainGame.loadStep = 8;
      break;

    case 23:
      this.scrollSpeed = 6;
      try
      {
        (SceneRenderer.effectSprite = new SpriteSheet("map24", 69, 69)).load();
        (SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 280)).load();
      }
      catch (Exception e) {}

      MainGame.loadStep = 4;
      this.finalPhase = false;
      if (!MainGame.demoMode)
      {
        // The viewport covers 5760 px and starts at -5440, the lowest y the runner allows. It
        // moves toward 0 by scrollSpeed, so 5440 / 6 is about 907 frames of forward scrolling.
        SceneRenderer.viewport.set(0, -5440, 240, 5760);
        this.layerA = new Camera(1, 46, 11, 0);
        this.layerB = new Camera(1, 46, 11, 0);
        this.decorLayer = new Camera(0, 47, -1, 0);
        this.layerA.y = -2560;
        this.layerB.y = this.layerA.y - this.layerB.height;
        this.wrapCount = 0;
      }
      else
      {
        this.layerA = new Camera(1, 46, 11, 0);
        this.layerB = new Camera(1, 46, 11, 0);
        this.decorLayer = new Camera(0, 47, -1, 0);
        // Demo mode scrolls the layers themselves. layerA's bottom is set on the screen's bottom
        // edge, and layerB sits right above it.
        this.layerA.y = 320 - this.layerA.height;
        this.layerB.y = this.layerA.y - this.layerB.height;
        // In demo mode, lives come from SceneRenderer.initialLives once the story is unlocked,
        // otherwise 1.
        Actor.lives = MainGame.storyUnlocked ? SceneRenderer.initialLives : 1;
        this.dropReady = true;
        this.layerBOn = true;
      }

      MainGame.loadStep = 5;
      // The 40x40 bomb is drawn at its box position plus 20, which is its centre.
      this.droppedBomb = new Rect(0, 350, 40, 40);
      this.player = new Actor(this.stageIndex, 100, 300);
      this.player.setState(33);

      MainGame.loadStep = 6;
      // Together with state 33, this starts the runner in a slow back-scroll. While state 33
      // holds, updateRunnerStage keeps backScrollSpeed at 3 and scrollState at 1.
      this.scrollingBack = true;

      MainGame.loadStep = 7;
      // Lane 2 puts the player at x 100.
      this.laneIndex = 2;
      this.scoreBonus = 120;

      if (!MainGame.demoMode)
      {
        setStep(1);
      }

      MainGame.loadStep = 8;
      SceneRenderer.startFade(false);
      break;

    case 26:
      this.scrollSpeed = 5;
      try
      {
        (SceneRenderer.effectSprite = new SpriteSheet("map24", 69, 69)).load();
        (SceneRenderer.enemySprite = new SpriteSheet("enemy", 280, 280)).load();
      }
      catch (Exception e) {}

      MainGame.loadStep = 4;
      this.finalPhase = false;
      // Viewport y runs from -3200 to 0, since 3520 - 320 = 3200 px of travel. At 5 px per frame
      // that is 640 frames to the top.
      SceneRenderer.viewport.set(0, -3200, 240, 3520);
      if (!MainGame.demoMode)
      {
        SceneRenderer.viewport.y = -SceneRenderer.viewport.height + 320;
        this.layerB = new Camera(3, 17, -1, 1);
        this.layerA = new Camera(3, 16, 5, 0);
        // layerA follows the viewport 640 px lower, so a viewport.y of -3200 gives a layerA.y of
        // -2560. layerA reaches 320, which turns on finalPhase, once viewport.y is -320.
        this.layerA.y = SceneRenderer.viewport.y + 640;
        this.layerB.y = this.layerA.y - this.layerB.height;
        this.wrapCount = 0;
        // The five final enemies exist from the start. paint draws them throughout, but updateDrop
        // moves them only in the final phase.
        initEnemies();
      }
      else
      {
        this.layerA = new Camera(3, 16, 5, 0);
        this.layerB = new Camera(3, 16, 5, 0);
        this.layerA.y = 320 - this.layerA.height;
        this.layerB.y = this.layerA.y - this.layerB.height;
        this.decorLayer = new Camera(0, 18, -1, 0);
        // Demo rounds on screen 26 start with 0 lives.
        Actor.lives = 0;
        this.dropReady = true;
        this.layerBOn = true;
      }

      this.fireCycle = 10;
      MainGame.loadStep = 5;
      // Rectangles copied from the layers. The update moves them along with the layers.
      this.layerBoundsA = new Rect(this.layerA.x, this.layerA.y, this.layerA.width, this.layerA.height);
      this.layerBoundsB = new Rect(this.layerB.x, this.layerB.y, this.layerB.width, this.layerB.height);

      this.droppedBomb = new Rect(0, 350, 20, 20);
      // The player starts in lane 2 at x 100, matching laneIndex below.
      this.player = new Actor(2, 100, 300);
      this.laneIndex = 2;
      this.player.setState(20);

      MainGame.loadStep = 6;

      this.bullets = new Rect[5];
      this.bulletUsed = new boolean[5];

      for (int i = 0; i < this.bullets.length; i++)
      {
        this.bullets[i] = new Rect(0, 0, 14, 25);
        this.bullets[i].setPosition(0, -30);
        this.bulletUsed[i] = false;
      }

      this.blastX = new int[10];
      this.blastY = new int[10];
      this.blastFrame = new int[10];

      // Each burst slot starts finished (frame 4) and parked (y -30), so nothing is drawn until a
      // bomb is hit.
      for (int i = 0; i < this.blastFrame.length; i++)
      {
        this.blastFrame[i] = 4;
        this.blastY[i] = -30;
      }

      this.bulletDrift = 0;
      MainGame.loadStep = 7;
      if (!MainGame.demoMode)
      {
        setStep(1);
      }
      MainGame.loadStep = 8;
      break;
    default:
      break;
    }

    if (MainGame.loadStep >= 6)
    {
      MainGame.stageLoaded = true;
    }
  }

  /**
   * Returns the tile value under pixel (x, y) of a layer, with 8 px square tiles stored row by
   * row. For example, x 100 and y 45 give column 12 and row 5, so index 5 * columns + 12. y must
   * be relative to the layer's top, which is why callers pass yInLayer.
   */
  private static int tileAt(Camera camera, int x, int y)
  {
    int col = x / 8;
    int row = y / 8;

    if (row * camera.columns + col > camera.tiles.length || row * camera.columns + col < 0)
    {
      System.out.println("x:" + x + " y:" + y);
    }

    return camera.tiles[row * camera.columns + col];
  }

  /**
   * Bullets rise 8 px per frame. During a slide in scrollState 1 the view scrolls back, and
   * bullets climb 12 more px, which equals the initial backScrollSpeed.
   */
  private void moveBullets()
  {
    for (int i = 0; i < this.bullets.length; i++)
    {
      if (this.bullets[i].y > -30)
      {
        if (this.player.state == 31 && this.scrollState == 1)
        {
          this.bullets[i].y = this.bullets[i].y - 8 - 12;
        }
        else
        {
          this.bullets[i].y = this.bullets[i].y - 8;
        }
      }
    }
  }

  /**
   * This draws screen 26's bullets and explosions, then the falling hazard. It also advances
   * explosion state: the explosions scroll with the stage and their frames count up. It must
   * therefore run once per paint.
   */
  private void drawShotsAndBlasts()
  {
    if (MainGame.currentScreen == 26)
    {
      for (int i = 0; i < this.bullets.length; i++)
      {
        if (this.bullets[i].y > -30)
        {
          switch (MainGame.currentScreen)
          {
          case 26:
            Display2.graphics.drawImage(SceneRenderer.actorSprite.getImage(83), this.bullets[i].x, this.bullets[i].y, 20);
            break;
          default:
            break;
          }
        }
      }

      // Bursts are fixed to the terrain, so each one moves as the stage scrolls. They move down by
      // scrollSpeed going forward and up 12 px during a slide. They stop once the round has ended,
      // and in the final phase they move only while viewport.y is below 0.
      for (int i = 0; i < this.blastFrame.length; i++)
      {
        if (this.blastY[i] > -30)
        {
          if (this.player.state != 31)
          {
            if (!MainGame.demoMode)
            {
              if (!this.finalPhase)
              {
                if (!gameOver && !this.levelDone)
                {
                  this.blastY[i] += this.scrollSpeed;
                }
              }
              else if (SceneRenderer.viewport.y < 0)
              {
                this.blastY[i] += this.scrollSpeed;
              }
            }
            else if (!this.finalPhase && !gameOver && !this.levelDone)
            {
              this.blastY[i] += this.scrollSpeed;
            }
          }
          else if (this.scrollState == 1)
          {
            this.blastY[i] -= 12;
          }

          // From frame 4 on, a burst shows its lasting mark. The base drawing is replaced by a
          // kind-4 layer when Display2.random(1, 8) returns 1, and overlay 22 is drawn on top.
          if (this.blastFrame[i] >= 4)
          {
            if (Display2.random(1, 8) == 1)
            {
              SpriteBank.sprites[SpriteBank.indexOf(3)].drawLayerByKind(true, this.blastX[i], this.blastY[i], -1, 4);
            }
            else
            {
              SpriteBank.sprites[SpriteBank.indexOf(3)].drawLayerIndexed(true, this.blastX[i], this.blastY[i], -1);
            }
            SpriteBank.sprites[SpriteBank.indexOf(3)].drawLayerIndexed(true, this.blastX[i], this.blastY[i], 22);
          }
          else
          {
            // Frames 0 to 3 show overlay 21 + frame / 2, that is 21, 21, 22, 22. After that the
            // frame counter reaches 4.
            SpriteBank.sprites[SpriteBank.indexOf(3)].drawLayerIndexed(true, this.blastX[i], this.blastY[i], -1);
            SpriteBank.sprites[SpriteBank.indexOf(3)].drawLayerIndexed(true, this.blastX[i], this.blastY[i], 21 + this.blastFrame[i] / 2);
            this.blastFrame[i]++;
          }

          // A burst scrolled past y 330 frees its slot.
          if (this.blastY[i] > 330)
          {
            this.blastY[i] = -30;
          }
        }
      }
    }

    // The bomb is drawn only while its y lies in the 0 to 320 range.
    if (this.droppedBomb != null && SceneRenderer.inRange(0, 320, this.droppedBomb.y))
    {
      switch (MainGame.currentScreen)
      {
      case 23:
        // dropSprite 1 to 4 selects sprites 19 to 22. Values 1 to 3 animate over 4 frames; value
        // 4 draws a base frame plus 3 animation frames.
        switch (this.dropSprite)
        {
        case 1:
        case 2:
        case 3:
          SpriteBank.sprites[SpriteBank.indexOf(19 + this.dropSprite - 1)].drawLayerIndexed(true, this.droppedBomb.x + 20, this.droppedBomb.y + 20, 21 + sceneTimer % 4);
          return;
        case 4:
          SpriteBank.sprites[SpriteBank.indexOf(19 + this.dropSprite - 1)].drawLayerIndexed(true, this.droppedBomb.x + 20, this.droppedBomb.y + 20, -1);
          SpriteBank.sprites[SpriteBank.indexOf(19 + this.dropSprite - 1)].drawLayerIndexed(true, this.droppedBomb.x + 20, this.droppedBomb.y + 20, 21 + sceneTimer % 3);
          break;
        default:
          break;
        }
        break;
      case 26:
        // On screen 26 the bomb image is drawn at the box corner with anchor 20, which is
        // Graphics.TOP | Graphics.LEFT.
        Display2.graphics.drawImage(SceneRenderer.enemySprite.getImage(270), this.droppedBomb.x, this.droppedBomb.y, 20);
        return;
      default:
        break;
      }
    }
  }

  /**
   * Starts intro step `step` and sets introActive, which halts gameplay updates until paint clears
   * it. On screen 22, step 1 resets the dialog and fills dialogSprites. On screen 23, step 1 hides
   * the player for the dialog and step 2 shows it for the finale. Other screens only set the flag,
   * and paint's screen 26 dialog then starts from the dialogStep already held, which is 0 for a
   * new object.
   */
  private void setStep(int step)
  {
    this.introStep = step;
    this.introActive = true;
    switch (MainGame.currentScreen)
    {
    case 22:
      switch (this.introStep)
      {
      case 1:
        this.dialogStep = 0;
        SceneRenderer.startFade(false);
        this.dialogSprites = new int[6];
        this.dialogSprites[0] = 60;
        this.dialogSprites[5] = 57;
        this.dialogSprites[2] = 82;
        this.dialogSprites[3] = 171;
        this.dialogSprites[4] = 192;
        this.dialogSprites[1] = 214;
        return;
      default:
        return;
      }
    case 23:
      switch (this.introStep)
      {
      case 1:
        this.dialogStep = 0;
        SceneRenderer.startFade(false);
        this.introShowsPlayer = false;
        return;
      case 2:
        this.introShowsPlayer = true;
        break;
      default:
        break;
      }
      return;
    default:
      break;
    }
  }

  /**
   * Builds screen 26's final enemies. Four kind-19 droppers stand in a row at y 108 with x 61,
   * 100, 141 and 181, close to the lane centres 60 to 180. One kind-20 beam enemy stands at x 120,
   * y 70. Any earlier array is replaced.
   */
  private void initEnemies()
  {
    this.enemies = new Creature[5];
    this.enemies[0] = new Creature(19, 61, 108, 0);
    this.enemies[1] = new Creature(19, 100, 108, 0);
    this.enemies[2] = new Creature(19, 141, 108, 0);
    this.enemies[3] = new Creature(19, 181, 108, 0);
    this.enemies[4] = new Creature(20, 120, 70, 0);
  }

  /**
   * Runs the bombs and the final enemies for updateShooterStage. In the final phase, kind-19
   * enemies drop the bombs and the kind-20 enemy patrols and fires its beam. Before that, one bomb
   * at a time falls from the top in a random lane. On both paths a hit parks the bomb at 350, and
   * the next drop is allowed once the bomb is below 340.
   */
  private void updateDrop()
  {
    if (this.finalPhase)
    {
      if (this.enemies == null)
      {
        System.out.println("enemy null");
        return;
      }

      if (SceneRenderer.inRange(0, 350, this.droppedBomb.y) && !gameOver && !this.levelDone)
      {
        // With the viewport stopped at 0, the bomb falls 8 + extraSpeed px. While the viewport is
        // still scrolling, the bomb also moves with the terrain by scrollSpeed.
        if (SceneRenderer.viewport.y >= 0)
        {
          this.droppedBomb.y += 8 + this.extraSpeed;
        }
        else
        {
          this.droppedBomb.y += 8 + this.extraSpeed + this.scrollSpeed;
        }

        // A hit costs difficultyFlag energy, parks the bomb and shows a popup 40 px above the
        // player.
        if (Rect.intersects(this.player.screenHitbox, this.droppedBomb))
        {
          this.droppedBomb.y = 350;
          Actor.energy -= MainGame.difficultyFlag;
          SceneRenderer.spawnPopup(this.player.screenX, this.player.screenY - 40);
        }
      }

      if (this.droppedBomb.y > 340)
      {
        this.dropReady = true;
      }

      // beamShown is cleared every frame. Only a kind-20 enemy in the visible part of its beam
      // sets it again.
      this.beamShown = false;

      for (int i = 0; i < this.enemies.length; i++)
      {
        if (this.enemies[i] != null)
        {
          this.enemies[i].updateScreenPos();

          // An enemy with no hits left enters state 14. The state test means this happens only
          // once.
          if (this.enemies[i].hitsLeft <= 0 && this.enemies[i].state != 14)
          {
            this.enemies[i].setState(14);
          }
          switch (this.enemies[i].type)
          {
          case 19:
            switch (this.enemies[i].state)
            {
            case 1:
              // A kind-19 enemy drops only when all of these hold: the viewport has stopped at the
              // top, no bomb is in flight, SceneRenderer.chanceOneIn(4) holds, and more than 20 frames
              // have passed since the last drop. x - 10 centres the 20-wide bomb under the enemy.
              if (SceneRenderer.viewport.y >= 0 && this.dropReady && SceneRenderer.chanceOneIn(4) && this.dropTimer > 20)
              {
                this.dropReady = false;
                this.enemies[i].setState(3);
                this.droppedBomb.y = this.enemies[i].posY + 20;
                this.droppedBomb.x = this.enemies[i].posX - 10 + SceneRenderer.viewport.x;
                this.dropTimer = 0;
              }
              break;
            case 14:
              if (this.enemies[i].timer > 6)
              {
              }
              break;
            default:
              break;
            }
            break;
          case 20:
            switch (this.enemies[i].state)
            {
            case 1:
              // The kind-20 enemy patrols at 6 px per frame and turns at x 191 and 53. After its
              // timer passes 30 it switches to the beam state 3.
              if (this.enemyMoveRight)
              {
                this.enemies[i].posX += 6;
              }
              else
              {
                this.enemies[i].posX -= 6;
              }

              if (this.enemies[i].posX >= 191)
              {
                this.enemyMoveRight = false;
                this.enemies[i].posX = 191;
              }

              if (this.enemies[i].posX <= 53)
              {
                this.enemies[i].posX = 53;
                this.enemyMoveRight = true;
              }

              if (this.enemies[i].timer > 30)
              {
                this.enemies[i].setState(3);
              }
              break;
            case 3:
              if (SceneRenderer.viewport.y >= 0)
              {
                // This is the beam timeline, counted in the enemy's timer. At 1 the angle to the player is
                // taken and the lane recorded. From 9 the beam shows with length (timer - 8) *
                // 80, for example 160 at 10. At 11 it does damage only if the player is still in
                // the recorded lane, so changing lanes before then dodges it.
                if (this.enemies[i].timer == 1)
                {
                  this.beamAngle = MathUtil.angleTo(-this.enemies[i].posX + this.player.posX, -this.enemies[i].posY + this.player.posY);
                  this.beamX = this.enemies[i].posX - 5 + SceneRenderer.viewport.x;
                  this.beamY = this.enemies[i].posY - 25;
                  this.aimLane = this.laneIndex;
                }

                if (this.enemies[i].timer > 8)
                {
                  this.beamShown = true;
                  this.beamLength = (this.enemies[i].timer - 8) * 80;
                }

                if (this.enemies[i].timer == 11 && this.aimLane == this.laneIndex)
                {
                  Actor.energy -= MainGame.difficultyFlag;
                  this.player.invulnerable = true;
                }
              }
              break;
            case 14:
              // Once the kind-20 enemy's death timer passes 6, the level is won. If unlockedLevel
              // is lower than currentScreen - 19 (7 for screen 26), it is raised to that and saved
              // at once. A level of 10 or more is never raised.
              if (this.enemies[i].timer > 6)
              {
                this.levelDone = true;
                sceneTimer = 0;
                if (MainGame.unlockedLevel < 10 && MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1)
                {
                  MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
                  MainGame.saveUnlockedLevel();
                }
              }
              break;
            default:
              break;
            }
            break;
          default:
            break;
          }

          if (this.enemies[i] != null)
          {
            this.enemies[i].move();
            this.enemies[i].updateScreenPos();
          }
        }
      }

      // Counted on every final-phase frame. It sets the 20-frame spacing between drops.
      this.dropTimer++;
      return;
    }

    // Outside the final phase the bomb falls with the terrain at 8 + extraSpeed + scrollSpeed px
    // per frame, which is 13 on screen 26.
    if (SceneRenderer.inRange(-20, 350, this.droppedBomb.y) && !gameOver && !this.levelDone)
    {
      if (this.scrollState == 1)
      {
        // During the back-scroll the terrain moves up by backScrollSpeed, so that speed is
        // subtracted. On screen 26 this gives 8 + 0 + 5 - 12 = 1 px per frame.
        this.droppedBomb.y += 8 + this.extraSpeed + this.scrollSpeed - this.backScrollSpeed;
      }
      else
      {
        this.droppedBomb.y += 8 + this.extraSpeed + this.scrollSpeed;
      }

      if (Rect.intersects(this.player.screenHitbox, this.droppedBomb))
      {
        this.droppedBomb.y = 350;
        Actor.energy -= MainGame.difficultyFlag;
        SceneRenderer.spawnPopup(this.player.screenX, this.player.screenY - 40);
      }
    }

    if (this.droppedBomb.y > 340)
    {
      this.dropReady = true;
    }

    // A new screen 26 bomb needs the last one gone and more than 50 frames since the last drop.
    if (MainGame.currentScreen == 26 && this.dropReady && this.dropTimer > 50)
    {
      this.dropTimer = 0;
      this.dropReady = false;
      this.dropSprite = Display2.random(1, 4);
      this.droppedBomb.y = -19;
      // The lane is rolled separately from dropSprite, which only chooses the sprite. Lane 2 gives
      // 2 * 40 + 10 = 90, so the 20-wide box is centred on 100, the player's x in lane 2.
      this.droppedBomb.x = Display2.random(1, 4) * 40 + 20 - 10 + SceneRenderer.viewport.x;
    }

    // Screen 23 drops a new bomb as soon as the last one is gone, without waiting on dropTimer.
    if (MainGame.currentScreen == 23 && this.dropReady)
    {
      this.dropTimer = 0;
      this.dropReady = false;
      this.dropSprite = Display2.random(1, 4);
      this.droppedBomb.y = -19;
      this.droppedBomb.x = Display2.random(1, 4) * 40 + 20 - 10 + SceneRenderer.viewport.x;
    }

    this.dropTimer++;
  }

  /**
   * Draws each enemy, refreshing the screen position first on screen 26, where enemies follow the
   * viewport. The boss is drawn last, on top.
   */
  private void drawEnemies()
  {
    if (this.enemies == null)
    {
      return;
    }
    for (int i = 0; i < this.enemies.length; i++)
    {
      if (this.enemies[i] != null)
      {
        if (MainGame.currentScreen == 26)
        {
          this.enemies[i].updateScreenPos();
        }
        this.enemies[i].drawPlain();
      }
    }
    if (this.boss != null)
    {
      this.boss.drawPlain();
    }
  }

  /**
   * Draws four 1 px lines side by side at x, x + 1, x + 2 and x + 3, each from y to the point
   * length px away at angle, which makes a 4 px wide beam. Nothing is drawn when visible is false.
   */
  private static void drawBeam(Graphics graphics, int x, int y, int length, int angle, boolean visible)
  {
    if (!visible)
    {
      return;
    }

    graphics.setColor(16736256);
    graphics.drawLine(x, y, x + MathUtil.offsetX(angle, length), y + MathUtil.offsetY(angle, length));
    graphics.setColor(16777215);
    graphics.drawLine(x + 1, y, x + 1 + MathUtil.offsetX(angle, length), y + MathUtil.offsetY(angle, length));
    graphics.setColor(16771849);
    graphics.drawLine(x + 2, y, x + 2 + MathUtil.offsetX(angle, length), y + MathUtil.offsetY(angle, length));
    graphics.setColor(16736256);
    graphics.drawLine(x + 3, y, x + 3 + MathUtil.offsetX(angle, length), y + MathUtil.offsetY(angle, length));
  }

  /**
   * When energy is empty, one unit is taken from Actor.lives. While that stays 0 or more,
   * energy refills to 10. Below 0 the round ends, except on screen 26 outside demo mode, where
   * only the story hand-off below applies.
   */
  private void checkGameOver()
  {
    if (Actor.energy <= 0)
    {
      Actor.lives -= 1;
    }
    else
    {
      return;
    }

    if (Actor.lives < 0)
    {
      switch (MainGame.currentScreen)
      {
      case 26:
        if (MainGame.demoMode)
        {
          gameOver = true;
          sceneTimer = 0;
        }
        break;
      default:
        gameOver = true;
        sceneTimer = 0;
        break;
      }

      // The story hand-off runs on every screen when the story is unlocked outside demo mode. It
      // sets the next level to this screen, payStage to 2 and difficulty to 1, then sends
      // StoryScreen to state 70.
      if (MainGame.storyUnlocked && !MainGame.demoMode)
      {
        MainGame.nextLevel = MainGame.currentScreen;
        MainGame.payStage = 2;
        MainGame.difficultyFlag = 1;
        StoryScreen.requestState(70);
      }
    }
    else
    {
      // Energy refill. With lives 2, energy can run out three times: lives go to 1, then 0, and
      // the third time to -1, which ends the round.
      Actor.energy = 10;
      this.finished = false;
      sceneTimer = 0;
    }
  }

  /**
   * This checks explosions (blastX/blastY), not shots. An explosion less than 20 px above the
   * player's screenY and under 12 px away sideways puts the player in state 34. The return stops
   * after the first such explosion. Nothing is checked in the boss phase.
   */
  private void checkBlastHits()
  {
    if (this.finalPhase)
    {
      return;
    }
    if (this.player == null)
    {
      return;
    }
    for (int i = 0; i < this.blastY.length; i++)
    {
      if (this.player.screenY - this.blastY[i] < 20
          && this.player.state != 34
          && this.player.screenY > this.blastY[i]
          && Math.abs(this.blastX[i] - this.player.screenX) < 12)
      {
        this.player.setState(34);
        return;
      }
    }
  }

  /**
   * Screen 26 per-frame update. After the setup, load, pause, intro and round-end gates, it
   * resolves bullet hits on the final enemies and on the bomb, then runs updateDrop. It then reads
   * the lane and fire keys, spawns a bullet and updates the player. Next it moves bullets, checks
   * bursts and tiles, scrolls and enters the final phase when due. checkGameOver runs last, so it
   * sees all damage done this frame.
   */
  public final void updateShooterStage()
  {
    // Set before any early return, so MainGame sees it on every call.
    if (this.introActive)
    {
      MainGame.outsideCutscene = false;
    }
    else
    {
      MainGame.outsideCutscene = true;
    }

    if (!MainGame.stageLoaded)
    {
      setupScene();
      return;
    }

    // The layers take the viewport's x every frame, including during the intro.
    this.layerA.x = SceneRenderer.viewport.x;
    this.layerB.x = SceneRenderer.viewport.x;
    if (MainGame.loadProgress < 60)
    {
      return;
    }
    if (MainGame.pauseOverlay)
    {
      return;
    }
    if (this.introActive)
    {
      sceneTimer++;
      return;
    }

    if (gameOver || this.levelDone)
    {
      sceneTimer++;
      return;
    }

    for (int i = 0; i < this.bullets.length; i++)
    {
      if (this.bullets[i].y > -30)
      {
        // In the final phase, each live bullet is tested against every enemy that is not dying.
        // The first enemy it meets loses a hit, and the bullet is parked.
        if (this.enemies != null && this.finalPhase)
        {
          for (int j = 0; j < this.enemies.length; j++)
          {
            if (this.enemies[j] != null)
            {
              this.enemies[j].updateScreenPos();

              if (this.enemies[j].state == 14)
              {
                if (j == 0)
                {
                  System.out.println(j + "  T " + this.enemies[j].timer);
                }

                if (this.enemies[j].type == 20 && this.enemies[j].timer > 10)
                {
                  gameOver = true;
                }
              }
              else if (Rect.intersects(this.enemies[j].hitbox, this.bullets[i]))
              {
                this.enemies[j].hitsLeft--;
                SceneRenderer.spawnPopup(this.enemies[j].screenX, this.enemies[j].screenY);
                this.bullets[i].y = -30;
                break;
              }
            }
          }
        }

        // A bullet can also burst the bomb while the bomb is on screen.
        if (SceneRenderer.inRange(0, 340, this.droppedBomb.y))
        {
          // Both are first moved back 8 px, and the 9 steps below then move each 9 px. With no
          // contact, the bullet ends 1 px higher and the bomb 1 px lower than before this check.
          this.bullets[i].y += 8;
          this.droppedBomb.y -= 8;
          // step the bullet and the bomb towards each other pixel by pixel
          for (int j = 0; j <= 8; j++)
          {
            this.bullets[i].y--;
            this.droppedBomb.y++;
            if (Rect.intersects(this.bullets[i], this.droppedBomb))
            {
              // The explosion starts at the bomb's centre, which is the 20x20 box + 10, with frame
              // 0 beginning its burst. blastHead returns to 0 once it reaches 9, so slots 0 to 8
              // are reused in turn. dropReady lets the next bomb spawn.
              this.blastX[this.blastHead++] = this.droppedBomb.x + 10;
              this.blastY[this.blastHead - 1] = this.droppedBomb.y + 10;
              this.blastFrame[this.blastHead - 1] = 0;
              this.droppedBomb.y = 350;
              this.bullets[i].y = -30;
              this.dropReady = true;
              if (this.blastHead >= this.blastX.length - 1)
              {
                this.blastHead = 0;
              }
              break;
            }
          }
        }
      }
    }

    updateDrop();

    switch (Display2.keyCode)
    {
    // Keys -5 and 53 start state 22, in which a bullet is fired. Keys -4/54 and -3/52 move one
    // lane, except during the slide state 31.
    case -5:
    case 53:
      if (this.player.state != 22)
      {
        this.player.setState(22);
      }
      break;
    case -4:
    case 54:
      if (this.player.state != 31)
      {
        this.laneIndex++;
      }
      break;
    case -3:
    case 52:
      if (this.player.state != 31)
      {
        this.laneIndex--;
      }
      break;
    default:
      break;
    }

    // The lane is clamped before positioning, so pressing past lane 4 keeps the player at x 180.
    this.laneIndex = SceneRenderer.clampInt(1, 4, this.laneIndex);
    this.player.posX = this.laneIndex * 40 + 20;
    this.player.screenX = SceneRenderer.viewport.x + this.player.posX;

    switch (this.player.state)
    {
    case 22:
      // State 22 fires once, on tick 1, into the first parked slot, 50 px above the player. If all
      // 5 slots are in flight, no bullet appears.
      if (this.player.tick == 1)
      {
        for (int j = 0; j < this.bullets.length; j++)
        {
          if (this.bullets[j].y <= -30)
          {
            this.bullets[j].y = this.player.screenY - 50;
            this.bullets[j].x = this.player.screenX;
            this.bulletUsed[j] = false;
            break;
          }
        }
      }
      break;
    default:
      break;
    }

    this.player.update();
    this.player.updateHitboxes();

    moveBullets();
    checkBlastHits();

    // Tile checks stop in the final phase, where layerA has left the screen.
    if (!this.finalPhase)
    {
      checkBlocks();
    }

    // Demo mode scrolls the two layers directly and keeps placing each one above or below the
    // other, so the ground never ends. The real stage scrolls the viewport instead.
    if (MainGame.demoMode)
    {
      if (this.scrollingBack)
      {
        switch (this.scrollState)
        {
        // Slide phases. Phase 0 waits 10 frames, and phase 1 runs until checkBlocks finds a slide
        // zone and sets phase 2. Phase 2 waits 10 frames, returns the player to state 20 and moves
        // the layer holding the player 30 px down.
        case 0:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 1;
          }
          break;
        case 1:
          if (this.layerAOn && this.layerA.y + this.layerA.height <= 320)
          {
            this.layerBOn = true;
            this.layerB.y = this.layerA.y + this.layerA.height;
          }
          if (this.layerBOn && this.layerB.y + this.layerB.height <= 320)
          {
            this.layerAOn = true;
            this.layerA.y = this.layerB.y + this.layerB.height;
          }
          break;
        case 2:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 0;
            this.player.setState(20);
            this.scrollingBack = false;
            if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY))
            {
              this.layerA.y += 30;
              if (this.layerBOn)
              {
                this.layerB.y += 30;
              }
            }
            if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY))
            {
              this.layerB.y += 30;
              if (this.layerAOn)
              {
                this.layerA.y += 30;
              }
            }
          }
          break;
        default:
          break;
        }

        this.stateTimer++;
      }
      else
      {
        this.stateTimer = 0;
      }

      // Forward scrolling moves both layers down by scrollSpeed. When a lone layer's top reaches
      // 0, the other is switched on directly above it, and a layer whose top passes 320 is
      // switched off. For example, with a 640 px high layerA at y 0, layerB goes to -640.
      if (!this.scrollingBack)
      {
        if (this.layerAOn)
        {
          this.layerA.y += this.scrollSpeed;
        }
        if (this.layerBOn)
        {
          this.layerB.y += this.scrollSpeed;
        }

        if (this.layerAOn && this.layerA.y >= 0 && !this.layerBOn)
        {
          this.layerBOn = true;
          this.layerB.y = this.layerA.y - this.layerB.height;
        }
        if (this.layerBOn && this.layerB.y >= 0 && !this.layerAOn)
        {
          this.layerAOn = true;
          this.layerA.y = this.layerB.y - this.layerA.height;
        }

        if (this.layerA.y > 320 && this.layerAOn)
        {
          this.layerAOn = false;
        }
        if (this.layerB.y > 320 && this.layerBOn)
        {
          this.layerBOn = false;
        }
      }
      else if (this.scrollState == 1)
      {
        if (this.layerAOn)
        {
          this.layerA.y -= this.backScrollSpeed;
        }
        if (this.layerBOn)
        {
          this.layerB.y -= this.backScrollSpeed;
        }

        if (this.layerAOn && this.layerA.y + this.layerA.height <= 320 && !this.layerBOn)
        {
          this.layerBOn = true;
          this.layerB.y = this.layerA.y + this.layerA.height;
        }
        if (this.layerBOn && this.layerB.y + this.layerB.height <= 320 && !this.layerAOn)
        {
          this.layerAOn = true;
          this.layerA.y = this.layerB.y + this.layerB.height;
        }

        if (this.layerA.y < -this.layerA.height)
        {
          this.layerAOn = false;
        }
        if (this.layerB.y < -this.layerB.height)
        {
          this.layerBOn = false;
        }
      }

      // The layer holding the player leads. If its top is on screen the other layer sits above it,
      // otherwise below it. With layerA at y 100, layerB goes to 100 - height; with layerA at -50,
      // it goes to -50 + height.
      if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY) && this.layerBOn)
      {
        this.layerB.y = SceneRenderer.inRange(0, 320, this.layerA.y) ? this.layerA.y - this.layerB.height : this.layerA.y + this.layerA.height;
      }

      if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY) && this.layerAOn)
      {
        this.layerA.y = SceneRenderer.inRange(0, 320, this.layerB.y) ? this.layerB.y - this.layerA.height : this.layerB.y + this.layerB.height;
      }
    }
    else
    {
      if (this.scrollingBack)
      {
        switch (this.scrollState)
        {
        case 0:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 1;
            // Starting the slide jumps the view 20 px back, and ending it moves the view 30 px
            // forward.
            SceneRenderer.viewport.y -= 20;
          }
          break;
        case 2:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 0;
            this.player.setState(20);
            this.scrollingBack = false;
            SceneRenderer.viewport.y += 30;
          }
          break;
        default:
          break;
        }

        this.stateTimer++;
      }
      else
      {
        this.stateTimer = 0;
      }

      if (!this.scrollingBack)
      {
        // The view moves forward 5 px per frame, or back by backScrollSpeed during slide phase 1.
        SceneRenderer.viewport.y += this.scrollSpeed;
      }
      else if (this.scrollState == 1)
      {
        SceneRenderer.viewport.y -= this.backScrollSpeed;
      }

      // The view stops at the top, y 0.
      if (SceneRenderer.viewport.y >= 0)
      {
        SceneRenderer.viewport.y = 0;
      }

      // The view never goes below its start, 320 - height. A slide that reaches that point ends at
      // once in state 20.
      if (SceneRenderer.viewport.y < -SceneRenderer.viewport.height + 320)
      {
        if (this.scrollingBack)
        {
          this.scrollingBack = false;
          this.scrollState = 0;
          this.player.setState(20);
        }
        SceneRenderer.viewport.y = -SceneRenderer.viewport.height + 320;
      }

      this.layerA.y = SceneRenderer.viewport.y + 640;
      this.layerB.y = this.layerA.y - this.layerB.height;
      // layerBounds follow the layers so paint can cull decor.
      this.layerBoundsA.setPosition(this.layerA.x, this.layerA.y);
      this.layerBoundsB.setPosition(this.layerB.x, this.layerB.y);
    }

    // The boss phase starts once layerA has scrolled off the bottom. Nothing in this class turns
    // finalPhase off again.
    if (this.layerA.y >= 320 && !this.finalPhase && !MainGame.demoMode)
    {
      this.finalPhase = true;
    }

    sceneTimer++;
    if (sceneTimer > 1000)
    {
      sceneTimer = 0;
    }

    checkGameOver();

    // Demo scoring per frame: states 12, 20, 22 and 34 earn 6, state 32 earns 12, and sliding back
    // in state 31 costs 12. The score never goes below 0. It is stored as score / 50 in slot
    // currentScreen - 21, which is slot 5 for screen 26, so a score of 300 stores 6.
    if (MainGame.demoMode && this.player != null)
    {
      switch (this.player.state)
      {
      case 12:
      case 20:
      case 22:
      case 34:
        this.score += 6;
        break;
      case 31:
        if (this.scrollState == 1)
        {
          this.score -= 12;
        }
        break;
      case 32:
        this.score += 12;
        break;
      default:
        break;
      }

      if (this.score < 0)
      {
        this.score = 0;
      }
      SceneRenderer.gameScores[MainGame.currentScreen - 21] = this.score / 50;
    }
  }

  /**
   * Screen 23 per-frame update. After the shared gates it reads the lane keys, sets scroll and
   * bomb speeds from the player's state, and moves, recycles and tests the bomb against the
   * player. It then starts the finale near the top, checks tiles and slide zones in the layers,
   * ages hitFlag, scrolls and charges life loss. Unlike the other stages, the round-end gate comes
   * before the intro gate, and the bomb keeps falling during the intro.
   */
  public final void updateRunnerStage()
  {
    if (this.introActive)
    {
      MainGame.outsideCutscene = false;
    }
    else
    {
      MainGame.outsideCutscene = true;
    }

    if (!MainGame.stageLoaded)
    {
      setupScene();
      return;
    }

    this.layerA.x = SceneRenderer.viewport.x;
    this.layerB.x = SceneRenderer.viewport.x;
    if (MainGame.loadProgress < 60)
    {
      return;
    }
    if (MainGame.pauseOverlay)
    {
      return;
    }
    if (gameOver || this.levelDone)
    {
      sceneTimer++;
      return;
    }

    if (this.introActive)
    {
      if (SceneRenderer.inRange(-20, 350, this.droppedBomb.y))
      {
        this.droppedBomb.y += 8 + this.extraSpeed;
      }
      sceneTimer++;
      return;
    }

    switch (Display2.keyCode)
    {
    case -4:
    case 54:
      if (this.player.state != 31)
      {
        this.laneIndex++;
      }
      break;
    case -3:
    case 52:
      if (this.player.state != 31)
      {
        this.laneIndex--;
      }
      break;
    default:
      break;
    }

    this.laneIndex = SceneRenderer.clampInt(1, 4, this.laneIndex);
    this.player.posX = this.laneIndex * 40 + 20;
    this.player.screenX = this.player.posX + SceneRenderer.viewport.x;

    switch (this.player.state)
    {
    // Slide state 31 runs the three slide phases, and stateTimer is counted here.
    case 31:
      if (this.scrollingBack)
      {
        switch (this.scrollState)
        {
        case 0:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 1;
            // Entering phase 1 lifts both layers 20 px, and the end of phase 2 puts them back down
            // 20 px.
            this.layerA.y -= 20;
            this.layerB.y -= 20;
            this.backScrollSpeed = 12;
          }
          // The bomb falls 12 + extraSpeed px per frame: 12 normally, 0 in phase 1 so it holds
          // still on screen, 18 in state 32 and 9 in state 33.
          this.extraSpeed = 0;
          break;
        case 1:
          this.extraSpeed = -12;
          this.backScrollSpeed = 12;
          break;
        case 2:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 0;
            this.player.setState(32);
            this.scrollingBack = false;
            this.layerA.y += 20;
            this.layerB.y += 20;
          }
          this.extraSpeed = 0;
          break;
        default:
          break;
        }
        this.stateTimer++;
      }
      else
      {
        this.stateTimer = 0;
      }
      break;
    case 32:
      this.scrollingBack = false;
      this.extraSpeed = 6;
      break;
    case 33:
      // State 33 keeps a slow 3 px back-scroll in phase 1 and slows the bomb by 3 to match.
      this.scrollingBack = true;
      this.backScrollSpeed = 3;
      this.extraSpeed = -3;
      this.scrollState = 1;
      break;
    default:
      break;
    }

    // In the finale player.update is not called; only the player's animation and state setup run.
    if (this.finalPhase)
    {
      this.player.updateAnimation();
      this.player.configureState();
    }
    else
    {
      this.player.update();
    }
    this.player.updateHitboxes();

    if (SceneRenderer.inRange(-20, 350, this.droppedBomb.y))
    {
      this.droppedBomb.y += 12 + this.extraSpeed;
    }

    // The bomb is recycled once it leaves below 340 or above -20.
    if (this.droppedBomb.y > 340 || this.droppedBomb.y < -20)
    {
      this.dropReady = true;
    }

    if (this.dropReady)
    {
      this.dropReady = false;
      this.dropSprite = Display2.random(1, 4);
      this.droppedBomb.y = -19;
      // The box x is lane * 40, from 40 to 160. Since the bomb is drawn at x + 20, its centre
      // lines up with the lane centres 60 to 180.
      this.droppedBomb.x = Display2.random(1, 4) * 40 + SceneRenderer.viewport.x;
    }

    // Swept test. The bomb is checked at each of the 12 positions from its y up to 11 px above it,
    // and put back after each miss. A hit parks the bomb, costs difficultyFlag energy and sets
    // invulnerable.
    if (SceneRenderer.inRange(0, 350, this.droppedBomb.y) && this.player.hitbox != null)
    {
      this.player.updateHitboxes();

      for (int j = 0; j < 12; j++)
      {
        int savedY = this.droppedBomb.y;
        this.droppedBomb.y -= j;
        if (Rect.intersects(this.player.screenHitbox, this.droppedBomb))
        {
          this.droppedBomb.y = 350;
          Actor.energy -= MainGame.difficultyFlag;
          this.player.invulnerable = true;
        }
        else
        {
          this.droppedBomb.y = savedY;
        }
      }
    }

    switch (MainGame.currentScreen)
    {
    case 23:
      // Outside demo mode, the finale starts once viewport.y passes -20. It sets intro step 2, the
      // final phase, and state 32 in lane 2. The kind-21 creature is placed at viewport.height -
      // 640 + 100, which is 5220 for the 5760 px high view.
      if (!MainGame.demoMode && SceneRenderer.viewport.y > -20 && !this.finalPhase)
      {
        setStep(2);
        sceneTimer = 0;
        this.finalPhase = true;
        this.player.setState(32);
        this.laneIndex = 2;
        this.cutsceneActor = new Creature(21, this.laneIndex * 40 + 20, SceneRenderer.viewport.height - 640 + 100, 0);
        this.cutsceneActor.setState(3);
      }

      if (this.cutsceneActor != null)
      {
        this.cutsceneActor.move();
        this.cutsceneActor.updateScreenPos();
      }

      // The player moves 6 px up on screen. On reaching the creature, the player is set 10 px
      // below it in state 33, a popup appears, and the creature takes state 27.
      if (this.finalPhase)
      {
        this.player.screenY -= 6;
        if (this.player.screenY <= this.cutsceneActor.screenY)
        {
          this.player.screenY = this.cutsceneActor.screenY + 10;
          this.player.setState(33);
          SceneRenderer.spawnPopup(this.cutsceneActor.screenX, this.cutsceneActor.screenY);
          this.cutsceneActor.setState(27);
        }
      }
      break;
    default:
      break;
    }

    switch (MainGame.currentScreen)
    {
    case 23:
      // While scrolling back, only this block runs on screen 23; the break below skips the plain
      // tile checks.
      if (this.scrollingBack)
      {
        if (this.scrollState == 1)
        {
          if (this.player.state == 31)
          {
            if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY))
            {
              // Only odd entries are y offsets. A zone within 19 px of posY, measured in layer
              // coordinates, ends the back-scroll. layerA.y = posY - slideZones[j] - 13 puts the zone row
              // 13 px above posY. The x at j - 1 gives the lane: 137 / 40 = 3, 180 / 40 = 4.
              for (int j = 0; j < this.slideZones.length; j++)
              {
                if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerA.y - this.player.posY) <= 19)
                {
                  this.scrollState = 2;
                  this.layerA.y = this.player.posY - this.slideZones[j] - 13;
                  this.layerB.y = this.layerA.y - this.layerB.height;
                  SceneRenderer.viewport.y = this.layerA.y - this.layerB.height;
                  this.laneIndex = this.slideZones[j - 1] / 40;
                  this.player.setState(31);
                  this.player.posX = this.laneIndex * 40 + 20;
                  this.stateTimer = 0;
                  break;
                }
              }
            }
            // The same zone search for layerB. Here layerA is put below layerB, and the viewport
            // takes layerB's y.
            if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY))
            {
              for (int j = 0; j < this.slideZones.length; j++)
              {
                if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerB.y - this.player.posY) <= 19)
                {
                  this.scrollState = 2;
                  this.layerB.y = this.player.posY - this.slideZones[j] - 13;
                  this.layerA.y = this.layerB.y + this.layerA.height;
                  SceneRenderer.viewport.y = this.layerB.y;
                  this.laneIndex = this.slideZones[j - 1] / 40;
                  this.player.setState(31);
                  this.player.posX = this.laneIndex * 40 + 20;
                  this.stateTimer = 0;
                  break;
                }
              }
            }
          }

          // State 33 is also a back-scroll state, so its tile checks are here. Tile 3 costs twice
          // difficultyFlag and tile 5 costs it once; both need hitFlag at 0 and no
          // invulnerability.
          if (this.player.state == 33)
          {
            if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY))
            {
              this.yInLayer = this.player.screenY - this.layerA.y;

              if (this.yInLayer > 0 && this.yInLayer < this.layerA.height)
              {
                System.out.println("blockValue:" + tileAt(this.layerA, this.player.posX, this.yInLayer));
                // Tile values: 3 costs twice difficultyFlag, 5 costs it once, and 6 starts the
                // backward slide in state 31. hitFlag and invulnerable keep a tile from charging on
                // every frame.
                switch (tileAt(this.layerA, this.player.posX, this.yInLayer))
                {
                case 3:
                  if (this.hitFlag == 0 && !this.player.invulnerable)
                  {
                    this.player.invulnerable = true;
                    Actor.energy -= MainGame.difficultyFlag << 1;
                    this.hitFlag = 1;
                  }
                  break;
                case 5:
                  if (this.hitFlag == 0 && !this.player.invulnerable)
                  {
                    this.player.invulnerable = true;
                    Actor.energy -= MainGame.difficultyFlag;
                    this.hitFlag = 1;
                  }
                  break;
                case 6:
                  if (this.player.state != 31)
                  {
                    this.player.setState(31);
                    this.scrollState = 0;

                    // A slide zone within 50 px of the player's posY realigns the layers so the
                    // zone row sits 13 px above posY. In demo mode only layerA is moved.
                    for (int k = 0; k < this.slideZones.length; k++)
                    {
                      if (k % 2 != 0 && Math.abs(this.slideZones[k] + this.layerA.y - this.player.posY) < 50)
                      {
                        if (!MainGame.demoMode)
                        {
                          this.layerA.y = this.player.posY - this.slideZones[k] - 13;
                          this.layerB.y = this.layerA.y - this.layerB.height;
                          SceneRenderer.viewport.y = this.layerA.y - this.layerB.height;
                        }
                        else
                        {
                          this.layerA.y = -this.slideZones[k] + this.player.screenY - 13;
                        }
                        this.stateTimer = 0;
                        break;
                      }
                    }
                    this.scrollingBack = true;
                  }
                  break;
                default:
                  break;
                }
              }
            }
            // The same tile rules for layerB. A tile 6 here also adds 15 to scoreBonus.
            if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY))
            {
              this.yInLayer = this.player.screenY - this.layerB.y;

              if (this.yInLayer > 0 && this.yInLayer < this.layerA.height)
              {
                switch (tileAt(this.layerB, this.player.posX, this.yInLayer))
                {
                case 3:
                  if (this.hitFlag == 0 && !this.player.invulnerable)
                  {
                    this.player.invulnerable = true;
                    Actor.energy -= MainGame.difficultyFlag << 1;
                    this.hitFlag = 1;
                  }
                  break;
                case 5:
                  if (this.hitFlag == 0 && !this.player.invulnerable)
                  {
                    this.player.invulnerable = true;
                    Actor.energy -= MainGame.difficultyFlag;
                    this.hitFlag = 1;
                  }
                  break;
                case 6:
                  if (this.player.state != 31)
                  {
                    this.player.setState(31);

                    for (int k = 0; k < this.slideZones.length; k++)
                    {
                      if (k % 2 != 0 && Math.abs(this.slideZones[k] + this.layerB.y - this.player.posY) < 50)
                      {
                        if (!MainGame.demoMode)
                        {
                          this.layerB.y = -this.slideZones[k] + this.player.screenY - 13;
                          this.layerA.y = this.layerB.y + this.layerB.height;
                          SceneRenderer.viewport.y = this.layerB.y;
                        }
                        else
                        {
                          this.layerB.y = -this.slideZones[k] + this.player.screenY - 13;
                        }
                        this.stateTimer = 0;
                        break;
                      }
                    }
                    this.scrollingBack = true;
                  }
                  this.scoreBonus += 15;
                  break;
                default:
                  break;
                }
              }
            }
          }
        }
        break;
      }

      // Plain tile checks when not scrolling back. Here tile 3 costs difficultyFlag once, and tile
      // 5 charges without setting invulnerable, so only hitFlag spaces its charges.
      if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY))
      {
        this.yInLayer = this.player.screenY - this.layerA.y;

        if (this.yInLayer > 0 && this.yInLayer < this.layerA.height)
        {
          switch (tileAt(this.layerA, this.player.posX, this.yInLayer))
          {
          case 3:
            if (this.hitFlag == 0 && !this.player.invulnerable)
            {
              this.player.invulnerable = true;
              Actor.energy -= MainGame.difficultyFlag;
              this.hitFlag = 1;
            }
            break;
          case 5:
            if (this.hitFlag == 0 && !this.player.invulnerable)
            {
              Actor.energy -= MainGame.difficultyFlag;
              this.hitFlag = 1;
            }
            break;
          case 6:
            if (this.player.state != 31)
            {
              this.player.setState(31);
              this.scrollState = 0;

              for (int j = 0; j < this.slideZones.length; j++)
              {
                if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerA.y - this.player.posY) < 50)
                {
                  if (!MainGame.demoMode)
                  {
                    this.layerA.y = this.player.posY - this.slideZones[j] - 13;
                    this.layerB.y = this.layerA.y - this.layerB.height;
                    SceneRenderer.viewport.y = this.layerA.y - this.layerB.height;
                  }
                  else
                  {
                    this.layerA.y = -this.slideZones[j] + this.player.screenY - 8;
                  }
                  this.stateTimer = 0;
                  break;
                }
              }
              this.scrollingBack = true;
            }
            break;
          default:
            break;
          }
        }
      }

      if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY))
      {
        // In the finale yInLayer is forced to 0, which fails the range test, so layerB tiles do
        // nothing.
        if (!this.finalPhase)
        {
          this.yInLayer = this.player.screenY - this.layerB.y;
        }
        else
        {
          this.yInLayer = 0;
        }

        if (this.yInLayer > 0 && this.yInLayer < this.layerA.height)
        {
          this.scrollState = 0;

          switch (tileAt(this.layerB, this.player.posX, this.yInLayer))
          {
          case 3:
            if (this.hitFlag == 0 && !this.player.invulnerable)
            {
              this.player.invulnerable = true;
              Actor.energy -= MainGame.difficultyFlag << 1;
              this.hitFlag = 1;
            }
            break;
          case 5:
            if (this.hitFlag == 0 && !this.player.invulnerable)
            {
              this.player.invulnerable = true;
              Actor.energy -= MainGame.difficultyFlag;
              this.hitFlag = 1;
            }
            break;
          case 6:
            if (this.player.state != 31)
            {
              this.player.setState(31);

              for (int j = 0; j < this.slideZones.length; j++)
              {
                if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerB.y - this.player.posY) < 50)
                {
                  if (!MainGame.demoMode)
                  {
                    this.layerB.y = -this.slideZones[j] + this.player.screenY - 13;
                    this.layerA.y = this.layerB.y + this.layerB.height;
                    SceneRenderer.viewport.y = this.layerB.y;
                  }
                  else
                  {
                    this.layerB.y = -this.slideZones[j] + this.player.screenY - 13;
                  }
                  this.stateTimer = 0;
                  break;
                }
              }
              this.scrollingBack = true;
            }
            this.scoreBonus += 15;
            break;
          default:
            break;
          }
        }
      }
      break;
    default:
      break;
    }

    // Ages hitFlag. A charge sets it to 1, this frame ends with 2, and the next frame returns it
    // to 0. A tile can therefore charge at most every second frame.
    if (this.hitFlag > 1)
    {
      this.hitFlag = 0;
    }

    if (this.hitFlag == 1)
    {
      this.hitFlag++;
    }

    // Demo scrolling works as in updateShooterStage, with three differences: the end of the slide
    // returns to state 33, it moves the layers 30 px up, and stateTimer counts only in state 31.
    if (MainGame.demoMode)
    {
      if (this.scrollingBack)
      {
        switch (this.scrollState)
        {
        case 0:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 1;
            if (this.layerAOn)
            {
              this.layerA.y -= 20;
            }
            if (this.layerBOn)
            {
              this.layerB.y -= 20;
            }
          }
          break;
        case 1:
          if (this.layerAOn && this.layerA.y + this.layerA.height <= 320)
          {
            this.layerBOn = true;
            this.layerB.y = this.layerA.y + this.layerA.height;
          }
          if (this.layerBOn && this.layerB.y + this.layerB.height <= 320)
          {
            this.layerAOn = true;
            this.layerA.y = this.layerB.y + this.layerB.height;
          }
          break;
        case 2:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 0;
            this.player.setState(33);
            this.scrollingBack = false;

            if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY))
            {
              this.layerA.y -= 30;
              if (this.layerBOn)
              {
                this.layerB.y -= 30;
              }
            }
            if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY))
            {
              this.layerB.y -= 30;
              if (this.layerAOn)
              {
                this.layerA.y -= 30;
              }
            }
          }
          break;
        default:
          break;
        }

        if (this.player.state == 31)
        {
          this.stateTimer++;
        }
      }
      else
      {
        this.stateTimer = 0;
      }

      if (!this.scrollingBack)
      {
        if (this.layerAOn)
        {
          this.layerA.y += this.scrollSpeed;
        }
        if (this.layerBOn)
        {
          this.layerB.y += this.scrollSpeed;
        }

        if (this.layerAOn && this.layerA.y >= 0 && !this.layerBOn)
        {
          this.layerBOn = true;
          this.layerB.y = this.layerA.y - this.layerB.height;
        }
        if (this.layerBOn && this.layerB.y >= 0 && !this.layerAOn)
        {
          this.layerAOn = true;
          this.layerA.y = this.layerB.y - this.layerA.height;
        }

        if (this.layerA.y > 320 && this.layerAOn)
        {
          this.layerAOn = false;
        }
        if (this.layerB.y > 320 && this.layerBOn)
        {
          this.layerBOn = false;
        }
      }
      else if (this.scrollState == 1)
      {
        if (this.layerAOn)
        {
          this.layerA.y -= this.backScrollSpeed;
        }
        if (this.layerBOn)
        {
          this.layerB.y -= this.backScrollSpeed;
        }

        if (this.layerAOn && this.layerA.y + this.layerA.height <= 320 && !this.layerBOn)
        {
          this.layerBOn = true;
          this.layerB.y = this.layerA.y + this.layerA.height;
        }
        if (this.layerBOn && this.layerB.y + this.layerB.height <= 320 && !this.layerAOn)
        {
          this.layerAOn = true;
          this.layerA.y = this.layerB.y + this.layerB.height;
        }

        if (this.layerA.y < -this.layerA.height)
        {
          this.layerAOn = false;
        }
        if (this.layerB.y < -this.layerB.height)
        {
          this.layerBOn = false;
        }
      }

      if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY) && this.layerBOn)
      {
        this.layerB.y = SceneRenderer.inRange(0, 320, this.layerA.y) ? this.layerA.y - this.layerB.height : this.layerA.y + this.layerA.height;
      }

      if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY) && this.layerAOn)
      {
        this.layerA.y = SceneRenderer.inRange(0, 320, this.layerB.y) ? this.layerB.y - this.layerA.height : this.layerB.y + this.layerB.height;
      }
    }
    else
    {
      // Real stage. When its 10 frames are up, phase 0 lifts the view 20 px, and phase 2 moves it
      // 30 px further back and returns to state 33. stateTimer is counted in the state-31 block
      // above.
      if (this.scrollingBack)
      {
        switch (this.scrollState)
        {
        case 0:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 1;
            SceneRenderer.viewport.y -= 20;
          }
          break;
        case 2:
          if (this.stateTimer >= 10)
          {
            this.scrollState = 0;
            this.player.setState(33);
            this.scrollingBack = false;
            SceneRenderer.viewport.y -= 30;
          }
          break;
        default:
          break;
        }
      }
      else
      {
        this.stateTimer = 0;
      }

      // The view moves forward 6 px per frame toward 0, or back by backScrollSpeed in phase 1.
      if (!this.scrollingBack)
      {
        SceneRenderer.viewport.y += this.scrollSpeed;
      }
      else if (this.scrollState == 1)
      {
        SceneRenderer.viewport.y -= this.backScrollSpeed;
      }

      if (SceneRenderer.viewport.y > 0)
      {
        SceneRenderer.viewport.y = 0;
      }

      // The view cannot go past its start, -5440, which is 320 - 5760. A slide that reaches it
      // ends at once in state 33.
      if (SceneRenderer.viewport.y < -5440)
      {
        SceneRenderer.viewport.y = 320 - SceneRenderer.viewport.height;
        if (this.player.state == 31)
        {
          this.player.setState(33);
          this.player.updateAnimation();
        }
      }
      // layerA sits one layer height below the viewport's y, and layerB sits right above it.
      this.layerA.y = SceneRenderer.viewport.y + this.layerA.height;
      this.layerB.y = this.layerA.y - this.layerB.height;
    }

    sceneTimer++;
    if (sceneTimer > 1000)
    {
      sceneTimer = 0;
    }

    checkGameOver();

    if (MainGame.demoMode && this.player != null)
    {
      switch (this.player.state)
      {
      case 12:
      case 20:
      case 22:
      case 34:
        this.score += 6;
        break;
      case 31:
        if (this.scrollState == 1)
        {
          this.score -= 12;
        }
        break;
      case 32:
        this.score += 12;
        break;
      default:
        break;
      }

      if (this.score < 0)
      {
        this.score = 0;
      }
      // Screen 23 stores its score in slot 2 as score / 100.
      SceneRenderer.gameScores[MainGame.currentScreen - 21] = this.score / 100;
    }
  }

  /**
   * Screen 22 per-frame update. After the gates it may spawn the boss, reads the held direction,
   * and moves the spray chain, its shots and the fire emitter. It then moves bullets and falling
   * shots and runs the boss, the enemies and the puffs. Next it updates the player, resolves hits,
   * fires in state 27 and scrolls the layers. Last it ends a beaten boss and ages hitFlag. The
   * intro returns before sceneTimer is counted, because paint counts it while the dialog runs.
   */
  public final void updateFlightStage()
  {
    if (this.introActive)
    {
      MainGame.outsideCutscene = false;
    }
    else
    {
      MainGame.outsideCutscene = true;
    }

    if (!MainGame.stageLoaded)
    {
      setupScene();
      return;
    }

    if (MainGame.loadProgress < 60)
    {
      return;
    }
    if (MainGame.pauseOverlay)
    {
      return;
    }
    if (this.introActive)
    {
      return;
    }
    if (gameOver || this.levelDone)
    {
      sceneTimer++;
      return;
    }

    if (!MainGame.demoMode)
    {
      bossCheck:
      switch (MainGame.currentScreen)
      {
      case 22:
        // The boss phase starts at 120 elapsed seconds.
        if (SceneRenderer.elapsedSeconds >= 120 && !this.finalPhase)
        {
          this.finalPhase = true;
        }

        // the boss only appears once every enemy and spray wave is gone
        if (this.finalPhase && this.boss == null)
        {
          for (int i = 0; i < this.enemies.length; i++)
          {
            if (this.enemies[i] != null)
            {
              break bossCheck;
            }
          }
          if (!this.fireActive)
          {
            for (int i = 0; i < this.sprayActive.length; i++)
            {
              if (this.sprayActive[i])
              {
                break bossCheck;
              }
            }
            this.boss = new Creature(17, 120, -80, 0);
            this.boss.setState(12);
          }
        }
        break;
      default:
        break;
      }
    }

    switch (MainGame.currentScreen)
    {
    case 22:
      // Reset each frame; only holding up sets it.
      this.bulletDrift = 0;

      // When heldKey is Display2.NO_KEY, held keys are polled instead, checked in the order left,
      // up, down, right.
      if ((SceneRenderer.directionKey = Display2.heldKey) == Display2.NO_KEY)
      {
        if (MainGame.isKeyPressed(52) || MainGame.isKeyPressed(-3))
        {
          SceneRenderer.directionKey = 52;
        }
        else if (MainGame.isKeyPressed(50) || MainGame.isKeyPressed(-1))
        {
          SceneRenderer.directionKey = 50;
        }
        else if (MainGame.isKeyPressed(56) || MainGame.isKeyPressed(-2))
        {
          SceneRenderer.directionKey = 56;
        }
        else if (MainGame.isKeyPressed(54) || MainGame.isKeyPressed(-4))
        {
          SceneRenderer.directionKey = 54;
        }
      }

      // Up moves 4 px and sets bulletDrift to -4, which makes bullets climb 4 px faster. Down moves
      // 12 px and sideways moves 6 px.
      switch (SceneRenderer.directionKey)
      {
      case -4:
      case 54:
        this.player.posX += 6;
        break;
      case -3:
      case 52:
        this.player.posX -= 6;
        break;
      case -2:
      case 56:
        this.player.posY += 12;
        break;
      case -1:
      case 50:
      case 116:
        this.bulletDrift = -4;
        this.player.posY -= 4;
        break;
      default:
        break;
      }

      // Keeps the player inside the 240x320 screen.
      this.player.posX = SceneRenderer.clampInt(0, 240, this.player.posX);
      this.player.posY = SceneRenderer.clampInt(0, 320, this.player.posY);

      for (int i = 0; i < this.bullets.length; i++)
      {
        this.bulletPrevY[i] = this.bullets[i].y;
      }

      this.sprayCount = 0;

      // The head link moves 6 px along sprayAngle. Link i is placed i steps behind it, i *
      // offsetX(angle, 18) back in x and i * 20 px up, so link 4 is 80 px above the head.
      this.sprayX[0] += MathUtil.offsetX(this.sprayAngle, 6);
      this.sprayY[0] += MathUtil.offsetY(this.sprayAngle, 6);

      for (int i = 1; i < this.sprayY.length; i++)
      {
        this.sprayX[i] = this.sprayX[0] - i * MathUtil.offsetX(this.sprayAngle, 18);
        this.sprayY[i] = this.sprayY[0] - i * 20;
      }

      // When the middle link crosses x 114 to 126, around the screen's centre at 120, every live
      // link fires once. Each shot is aimed at a point 30 px above the player, and the aim is
      // fixed at that moment.
      if (SceneRenderer.inRange(114, 126, this.sprayX[2]) && this.sprayActive[2] && !this.sprayFired[2])
      {
        for (int i = 0; i < this.sprayY.length; i++)
        {
          if (this.sprayActive[i])
          {
            this.sprayFired[i] = true;
            this.sprayShotX[i] = this.sprayX[i];
            this.sprayShotY[i] = this.sprayY[i];
            this.sprayAimAngle[i] = MathUtil.angleTo(this.player.posX - this.sprayShotX[i], this.player.posY - this.sprayY[i] - 30);
          }
        }
      }

      for (int i = 0; i < this.sprayY.length; i++)
      {
        if (this.sprayFired[i])
        {
          // Fired shots move 9 px per frame along their stored aim, with their 18x13 box placed
          // around the shot.
          this.sprayShotX[i] += MathUtil.offsetX(this.sprayAimAngle[i], 9);
          this.sprayShotY[i] += MathUtil.offsetY(this.sprayAimAngle[i], 9);
          this.sprayBoxes[i].setPosition(this.sprayShotX[i] - 9, this.sprayShotY[i] - 6);
        }
      }

      // The wave ends when the head leaves the panel. While the head lives, the whole chain counts
      // as 5, so the wave cannot end early.
      if (!SceneRenderer.panel.contains(this.sprayX[0], this.sprayY[0]))
      {
        this.sprayActive[0] = false;
      }

      if (this.sprayActive[0])
      {
        this.sprayCount = 5;
      }
      else
      {
        // Without a head, each remaining link counts until it leaves the panel.
        for (int i = 0; i < this.sprayY.length; i++)
        {
          if (this.sprayActive[i])
          {
            if (!SceneRenderer.panel.contains(this.sprayX[i], this.sprayY[i]))
            {
              this.sprayActive[i] = false;
            }
            else
            {
              this.sprayCount++;
            }
          }
        }
      }

      // Shots still in the panel keep the wave alive, and the others are retired.
      for (int i = 0; i < this.sprayY.length; i++)
      {
        if (this.sprayFired[i])
        {
          if (SceneRenderer.panel.contains(this.sprayShotX[i], this.sprayShotY[i]))
          {
            this.sprayFired[i] = true;
            this.sprayCount++;
          }
          else
          {
            this.sprayFired[i] = false;
          }
        }
      }

      // A new wave starts only when nothing of the last one remains and sprayWait has counted past
      // fireDelay frames. In the boss phase it also needs a boss that has left its arrival state
      // 12. A left-edge wave starts at x -30 to 30 with angle 30 to 60; a right-edge wave starts
      // at x 210 to 270 with angle 120 to 150.
      if (this.sprayCount <= 0)
      {
        this.sprayWait++;
        if (this.sprayWait > this.fireDelay && (!this.finalPhase || this.boss != null && this.boss.state != 12))
        {
          if (SceneRenderer.chanceOneIn(2))
          {
            this.sprayAngle = Display2.random(30, 60);
            this.sprayX[0] = Display2.random(-30, 30);
            this.sprayY[0] = 0;
          }
          else
          {
            this.sprayAngle = Display2.random(120, 150);
            this.sprayX[0] = Display2.random(210, 270);
            this.sprayY[0] = 0;
          }

          this.sprayWait = 0;
          this.sprayActive[0] = true;
          this.sprayFired[0] = false;

          for (int i = 1; i < this.sprayY.length; i++)
          {
            this.sprayX[i] = this.sprayX[0] - i * MathUtil.offsetX(this.sprayAngle, 18);
            this.sprayY[i] = this.sprayY[0] - i * 20;
            this.sprayActive[i] = true;
            this.sprayFired[i] = false;
          }
        }
      }

      this.activeShots = 0;

      // fireMode 1 sends the four shots along fanAngles. fireMode 2 sends all of them
      // along shotAngle, placed 15 px apart. Both modes move shotSpeed px per frame.
      switch (this.fireMode)
      {
      case 1:
        for (int i = 0; i < this.shotActive.length; i++)
        {
          if (this.shotActive[i])
          {
            this.shotX[i] += MathUtil.offsetX(this.fanAngles[i], this.shotSpeed);
            this.shotY[i] += MathUtil.offsetY(this.fanAngles[i], this.shotSpeed);
            if (!SceneRenderer.panel.contains(this.shotX[i], this.shotY[i]))
            {
              this.shotActive[i] = false;
            }
            else
            {
              this.activeShots++;
            }
          }
        }
        break;
      case 2:
        for (int i = 0; i < this.shotActive.length; i++)
        {
          if (this.shotActive[i])
          {
            this.shotX[i] += MathUtil.offsetX(this.shotAngle, this.shotSpeed);
            this.shotY[i] += MathUtil.offsetY(this.shotAngle, this.shotSpeed);
            if (!SceneRenderer.panel.contains(this.shotX[i], this.shotY[i]))
            {
              this.shotActive[i] = false;
            }
            else
            {
              this.activeShots++;
            }
          }
        }
        break;
      default:
        break;
      }

      // The emitter moves down 8 px per frame while at or above y 100, so starting from 0 it stops
      // at 104. After that, each time the last volley is gone it sends four shots from itself; in
      // mode 2 they are aimed 30 px above the player.
      if (this.fireActive)
      {
        if (this.fireY <= 100)
        {
          this.fireY += 8;
        }
        else if (this.activeShots <= 0)
        {
          switch (this.fireMode)
          {
          case 1:
            for (int i = 0; i < this.shotActive.length; i++)
            {
              this.shotActive[i] = true;
              this.shotX[i] = this.fireX;
              this.shotY[i] = this.fireY;
            }
            break;
          case 2:
            for (int i = 0; i < this.shotActive.length; i++)
            {
              this.shotActive[i] = true;
              this.shotAngle = MathUtil.angleTo(this.player.posX - this.fireX, this.player.posY - this.fireY - 30);
              this.shotX[i] = this.fireX + MathUtil.offsetX(this.shotAngle, 15) * i;
              this.shotY[i] = this.fireY + MathUtil.offsetY(this.shotAngle, 15) * i;
            }
            break;
          default:
            break;
          }
        }

        this.fireBox.setPosition(this.fireX - 9, this.fireY - 6);
      }
      else if (this.activeShots <= 0)
      {
        this.fireCooldown++;
        if (this.fireCooldown > this.fireDelay)
        {
          if (!this.finalPhase || this.boss != null && this.boss.state != 12)
          {
            this.fireMode = SceneRenderer.chanceOneIn(2) ? 1 : 2;
            this.fireActive = true;
            this.fireX = Display2.random(30, 210);
            this.fireY = 0;
            for (int i = 0; i < this.shotActive.length; i++)
            {
              this.shotActive[i] = false;
            }
            this.fireBox.setPosition(this.fireX - 9, this.fireY - 6);
            this.fireCooldown = 0;
            this.fireBox.setPosition(this.fireX - 9, this.fireY - 6);
          }
        }
        else
        {
          this.fireBox.setPosition(this.fireX - 9, this.fireY - 6);
        }
      }
      else
      {
        this.fireBox.setPosition(this.fireX - 9, this.fireY - 6);
      }

      // fireDelay steps down by 10 every 30 seconds: 40 up to 29 s, 30 up to 59 s, 20 up to 89 s,
      // 10 up to 119 s, and 0 from 120 s, when the boss phase begins. It is computed before
      // updateElapsed, so it uses last frame's seconds.
      this.fireDelay = 40 - SceneRenderer.elapsedSeconds / 30 * 10;
      SceneRenderer.updateElapsed();
      break;
    default:
      break;
    }

    switch (MainGame.currentScreen)
    {
    case 22:
      for (int i = 0; i < this.bullets.length; i++)
      {
        if (this.bullets[i].y > -30)
        {
          // Bullets rise 8 px per frame, plus bulletDrift.
          this.bullets[i].y = this.bullets[i].y - 8 + this.bulletDrift;
        }
      }

      // Enemy and boss shots fall 8 px per frame until they are parked at 350.
      for (int i = 0; i < this.flakBoxesA.length; i++)
      {
        if (this.flakBoxesA[i].y < 350)
        {
          this.flakBoxesA[i].y += 8;
        }
      }

      for (int i = 0; i < this.flakBoxesB.length; i++)
      {
        if (this.flakBoxesB[i].y < 350)
        {
          this.flakBoxesB[i].y += 8;
        }
      }

      for (int i = 0; i < this.bossBoxesLeft.length; i++)
      {
        if (this.bossBoxesLeft[i].y < 350)
        {
          this.bossBoxesLeft[i].y += 8;
        }
        if (this.bossBoxesRight[i].y < 350)
        {
          this.bossBoxesRight[i].y += 8;
        }
      }

      if (MainGame.currentScreen == 22)
      {
        if (this.boss != null)
        {
          switch (this.boss.state)
          {
          case 2:
            // The boss swings back and forth, with the angle sweeping 0 to 180 in steps of 3. x =
            // 120 + offsetX(angle, 100) and y = 30 + offsetY(angle, bossArrivalY - 30). With
            // bossArrivalY 80 the vertical radius is 50.
            this.bossAngle += this.bossAngleDown ? 3 : -3;

            if (this.bossAngle >= 180)
            {
              this.bossAngle = 180;
              this.bossAngleDown = false;
            }

            if (this.bossAngle <= 0)
            {
              this.bossAngle = 0;
              this.bossAngleDown = true;
            }

            this.boss.posX = MathUtil.offsetX(this.bossAngle, 100) + 120;
            this.boss.posY = MathUtil.offsetY(this.bossAngle, this.bossArrivalY - 30) + 30;

            for (int j = this.bossBoxesLeft.length - 1; j >= 0 && this.bossBoxesLeft[j].y >= 340
                && this.bossBoxesRight[j].y >= 340; j--)
            {
              this.boss.setState(3);
            }
            break;
          case 3:
            // In state 3 the boss releases a shot every 3 frames, alternating left (x - 15) and
            // right (x + 3) through pairs 0 to 2. It returns to the swing after timer 19.
            if (this.boss.timer == 1)
            {
              this.bossBoxesLeft[0].x = this.boss.posX - 15;
              this.bossBoxesLeft[0].y = this.boss.posY;
            }

            if (this.boss.timer == 4)
            {
              this.bossBoxesRight[0].x = this.boss.posX + 3;
              this.bossBoxesRight[0].y = this.boss.posY;
            }

            if (this.boss.timer == 7)
            {
              this.bossBoxesLeft[1].x = this.boss.posX - 15;
              this.bossBoxesLeft[1].y = this.boss.posY;
            }

            if (this.boss.timer == 10)
            {
              this.bossBoxesRight[1].x = this.boss.posX + 3;
              this.bossBoxesRight[1].y = this.boss.posY;
            }

            if (this.boss.timer == 13)
            {
              this.bossBoxesLeft[2].x = this.boss.posX - 15;
              this.bossBoxesLeft[2].y = this.boss.posY;
            }

            if (this.boss.timer == 16)
            {
              this.bossBoxesRight[2].x = this.boss.posX + 3;
              this.bossBoxesRight[2].y = this.boss.posY;
            }

            if (this.boss.timer > 19)
            {
              this.boss.setState(2);
            }
            break;
          case 4:
            // After a hit, the boss waits 10 frames in state 4 and then swings again.
            if (this.boss.timer >= 10)
            {
              this.boss.setState(2);
            }
            break;
          case 12:
            // The boss enters from y -80 at 6 px per frame until it reaches 80. That y is stored
            // in bossArrivalY and used by the swing.
            this.boss.posY += 6;
            if (this.boss.posY >= 80)
            {
              this.bossArrivalY = this.boss.posY;
              this.boss.setState(2);
            }
            break;
          default:
            break;
          }

          this.boss.chooseFrame();
          this.boss.updateScreenPos();
          this.boss.updateOverlay();
        }

        // Enemy slots on screen 22. Before the boss phase, an empty slot is filled only when
        // Display2.random(1, 4) returns 4. After 10 seconds, a new enemy is kind 13 when
        // chanceOneIn(5) holds and kind 14 otherwise. In the boss phase, empty slots stay empty.
        for (int j = 0; j < this.enemies.length; j++)
        {
          if (this.enemies[j] == null)
          {
            if (this.finalPhase)
            {
              if (this.boss != null && this.boss.state == 12)
              {
                break;
              }
            }
            else
            {
              if (Display2.random(1, 4) != 4)
              {
                continue;
              }
              if (SceneRenderer.elapsedSeconds >= 10)
              {
                this.enemies[j] = new Creature(SceneRenderer.chanceOneIn(5) ? 13 : 14, 100, -50, 0);
              }
              else
              {
                this.enemies[j] = new Creature(14, 100, -50, 0);
              }

              this.enemyAges[j] = 0;

              // A newcomer starts at x 100, y -50, but its x keeps 30 px clear of the other enemy
              // on the far side. With the other enemy at x 150 it rolls 30 to 120; with it at 80
              // it rolls 110 to 210.
              for (int k = 0; k < this.enemies.length; k++)
              {
                if (this.enemies[k] != null && k != j)
                {
                  if (this.enemies[k].posX > 120)
                  {
                    this.enemies[j].posX = Display2.random(30, this.enemies[k].posX - 30);
                  }
                  else
                  {
                    this.enemies[j].posX = Display2.random(this.enemies[k].posX + 30, 210);
                  }
                }
              }

              this.enemies[j].setState(12);
            }
            if (this.enemies[j] == null)
            {
              continue;
            }
          }

          // Enemy states: 12 enters, 2 hovers, 3 fires, 4 is hit, and 24 and 25 leave to the left
          // and right.
          switch (this.enemies[j].state)
          {
          case 2:
            switch (this.enemies[j].type)
            {
            // While hovering, kind 13 drifts 3 px per frame toward the player's x. Kinds 13, 14
            // and 17 leave toward the nearer side after 100 frames, and they fire again once both
            // of their shots are parked.
            case 13:
              if (this.enemyAges[j] > 100)
              {
                this.enemies[j].setState(this.enemies[j].posX > 120 ? 25 : 24);
                break;
              }
              if (this.enemies[j].posX < this.player.posX)
              {
                this.enemies[j].posX += 3;
              }
              else
              {
                this.enemies[j].posX -= 3;
              }
              if (this.flakBoxesA[j].y >= 350 && this.flakBoxesB[j].y >= 350)
              {
                this.enemies[j].setState(3);
              }
              break;
            case 14:
            case 17:
              if (this.enemyAges[j] > 100)
              {
                this.enemies[j].setState(this.enemies[j].posX > 120 ? 25 : 24);
                break;
              }
              if (this.flakBoxesA[j].y >= 350 && this.flakBoxesB[j].y >= 350)
              {
                this.enemies[j].setState(3);
              }
              break;
            default:
              break;
            }
            break;
          case 3:
            switch (this.enemies[j].type)
            {
            // At timer 1, kinds 13 and 14 drop both shots side by side, 12 px apart. Kind 13
            // returns to hovering after timer 12 and kind 14 after timer 6. Kind 17 drops one shot
            // at x - 15 on timer 1 and one at x + 3 on timer 7.
            case 13:
              if (this.enemies[j].timer > 12)
              {
                this.enemies[j].setState(2);
              }
              if (this.enemies[j].timer == 1)
              {
                this.flakBoxesA[j].x = this.enemies[j].posX - 12;
                this.flakBoxesB[j].x = this.enemies[j].posX;
                this.flakBoxesA[j].y = this.enemies[j].posY;
                this.flakBoxesB[j].y = this.enemies[j].posY;
              }
              break;
            case 14:
              if (this.enemies[j].timer > 6)
              {
                this.enemies[j].setState(2);
              }
              if (this.enemies[j].timer == 1)
              {
                this.flakBoxesA[j].x = this.enemies[j].posX - 12;
                this.flakBoxesB[j].x = this.enemies[j].posX;
                this.flakBoxesA[j].y = this.enemies[j].posY;
                this.flakBoxesB[j].y = this.enemies[j].posY;
              }
              break;
            case 17:
              if (this.enemies[j].timer > 12)
              {
                this.enemies[j].setState(2);
              }
              if (this.enemies[j].timer == 1)
              {
                this.flakBoxesA[j].x = this.enemies[j].posX - 15;
                this.flakBoxesA[j].y = this.enemies[j].posY;
              }
              if (this.enemies[j].timer == 7)
              {
                this.flakBoxesB[j].x = this.enemies[j].posX + 3;
                this.flakBoxesB[j].y = this.enemies[j].posY;
              }
              break;
            default:
              break;
            }
            break;
          case 4:
            // After 10 frames, a hit enemy with no hits left is removed and scored, and a kind-13
            // enemy leaves a puff 22 px to its left and 14 px up. Otherwise the enemy goes back to
            // hovering.
            if (this.enemies[j].timer >= 10)
            {
              if (this.enemies[j].hitsLeft <= 0)
              {
                if (this.enemies[j].type == 13)
                {
                  addPuff(this.enemies[j].posX - 22, this.enemies[j].posY - 14);
                }
                this.enemies[j] = null;
                SceneRenderer.addScore();
                break;
              }
              this.enemies[j].setState(2);
            }
            break;
          case 12:
            // Entry from y -50 at 6 px per frame reaches 82 after 22 frames, the first y at or
            // past 80.
            this.enemies[j].posY += 6;
            if (this.enemies[j].posY >= 80)
            {
              this.enemies[j].setState(2);
            }
            break;
          case 24:
            this.enemies[j].posX -= 6;
            break;
          case 25:
            this.enemies[j].posX += 6;
            break;
          default:
            break;
          }

          if (this.enemies[j] != null)
          {
            this.enemies[j].chooseFrame();
            this.enemies[j].updateScreenPos();
            this.enemies[j].updateOverlay();
            this.enemyAges[j]++;
            // An enemy that has moved outside x -30 to 270 is removed without score.
            if (!SceneRenderer.inRange(-30, 270, this.enemies[j].posX))
            {
              this.enemies[j] = null;
              this.enemyAges[j] = 0;
            }
          }
        }
      }

      // Puffs fall 4 px per frame until y 306, then bounce up by 10, 9 and so on down to 1 px, 55
      // px in all, and fall again. Touching a live puff marks it taken and shortens fireCycle.
      for (int n = 0; n < this.puffState.length; n++)
      {
        if (this.puffState[n] > 0)
        {
          if (this.puffPhase[n] == 0)
          {
            this.puffY[n] += 4;
          }

          if (this.puffPhase[n] == 1)
          {
            this.puffY[n] -= this.puffVelocity[n];
            this.puffVelocity[n]--;
            if (this.puffVelocity[n] <= 0)
            {
              this.puffPhase[n] = 0;
              this.puffVelocity[n] = 10;
            }
          }

          if (this.puffY[n] >= 306)
          {
            this.puffPhase[n] = 1;
          }
          this.puffBoxes[n].setPosition(this.puffX[n], this.puffY[n]);
          if (Rect.intersects(this.player.hitbox, this.puffBoxes[n]) && this.puffState[n] == 1)
          {
            this.puffState[n] = 2;
            this.fireCycle -= 4;
            if (this.fireCycle < 4)
            {
              this.fireCycle = 4;
            }
          }
        }
      }
      break;
    default:
      break;
    }

    this.player.update();
    this.player.updateHitboxes();

    switch (MainGame.currentScreen)
    {
    case 22:
      // Each falling shot that touches the player is parked, makes the player invulnerable and
      // costs difficultyFlag energy.
      for (int i = 0; i < this.flakBoxesA.length; i++)
      {
        if (this.flakBoxesA[i].y < 350 && Rect.intersects(this.player.hitbox, this.flakBoxesA[i]))
        {
          SceneRenderer.spawnPopup(this.flakBoxesA[i].x + 10, this.flakBoxesA[i].y + 35);
          this.flakBoxesA[i].y = 350;
          this.player.invulnerable = true;
          Actor.energy -= MainGame.difficultyFlag;
        }
      }

      for (int i = 0; i < this.flakBoxesB.length; i++)
      {
        if (this.flakBoxesB[i].y < 350 && Rect.intersects(this.player.hitbox, this.flakBoxesB[i]))
        {
          SceneRenderer.spawnPopup(this.flakBoxesB[i].x + 10, this.flakBoxesB[i].y + 25);
          this.flakBoxesB[i].y = 350;
          this.player.invulnerable = true;
          Actor.energy -= MainGame.difficultyFlag;
        }
      }

      // Each bullet is tested at bulletPrevY, then 1 px higher, and so on up to 7 px higher. At
      // any step it can hit one enemy not already in state 4, one spray link, the emitter and the
      // boss. If anything was hit, the bullet is parked and its sweep ends.
      for (int i = 0; i < this.bullets.length; i++)
      {
        if (this.bullets[i].y > -30)
        {
          int startY = this.bulletPrevY[i];

          // sweep the bullet over the pixels it moved this frame
          for (int j = 0; j < 8; j++)
          {
            this.bullets[i].y = startY - j;

            for (int k = 0; k < this.enemies.length; k++)
            {
              if (this.enemies[k] != null && this.enemies[k].state != 4 && Rect.intersects(this.bullets[i], this.enemies[k].hitbox))
              {
                this.bulletUsed[i] = true;
                SceneRenderer.spawnPopup(this.enemies[k].screenX, this.enemies[k].screenY);
                this.enemies[k].setState(4);
                this.enemies[k].hitsLeft--;
                break;
              }
            }

            for (int m = 0; m < this.sprayActive.length; m++)
            {
              if (this.sprayActive[m])
              {
                this.sprayBoxes[m].setPosition(this.sprayX[m] - 9, this.sprayY[m] - 6);
                if (Rect.intersects(this.bullets[i], this.sprayBoxes[m]))
                {
                  this.bulletUsed[i] = true;
                  SceneRenderer.spawnPopup(this.sprayX[m], this.sprayY[m]);
                  this.sprayActive[m] = false;
                  SceneRenderer.addScore();
                  break;
                }
              }
            }
            if (Rect.intersects(this.bullets[i], this.fireBox) && this.fireActive)
            {
              this.bulletUsed[i] = true;
              SceneRenderer.spawnPopup(this.fireX, this.fireY);
              this.fireActive = false;
              SceneRenderer.addScore();
            }
            if (this.boss != null && Rect.intersects(this.bullets[i], this.boss.hitbox))
            {
              this.bulletUsed[i] = true;
              SceneRenderer.spawnPopup(this.boss.screenX, this.boss.screenY);
              this.boss.hitsLeft--;
            }
            if (this.bulletUsed[i])
            {
              this.bullets[i].y = -30;
              break;
            }
          }
        }
      }

      // Damage is checked in order: homing spray, then chain elements, then shots. Each check runs
      // only while the player is not invulnerable, so one that sets invulnerable blocks the later ones this
      // frame.
      if (!this.player.invulnerable)
      {
        for (int i = 0; i < this.sprayActive.length; i++)
        {
          if (this.sprayFired[i] && this.player.hitbox.contains(this.sprayShotX[i], this.sprayShotY[i]))
          {
            this.player.invulnerable = true;
            Actor.energy -= MainGame.difficultyFlag;
            this.sprayFired[i] = false;
            break;
          }
        }

        if (!this.player.invulnerable)
        {
          for (int i = 0; i < this.sprayActive.length; i++)
          {
            if (this.sprayActive[i] && Rect.intersects(this.player.hitbox, this.sprayBoxes[i]))
            {
              SceneRenderer.spawnPopup(this.sprayX[i], this.sprayY[i]);
              this.sprayActive[i] = false;
              this.player.invulnerable = true;
              Actor.energy -= MainGame.difficultyFlag;
              break;
            }
          }

          if (!this.player.invulnerable)
          {
            for (int i = 0; i < this.shotX.length; i++)
            {
              if (this.shotActive[i] && this.player.hitbox.contains(this.shotX[i], this.shotY[i]))
              {
                this.shotActive[i] = false;
                this.player.invulnerable = true;
                Actor.energy -= MainGame.difficultyFlag;
                break;
              }
            }
          }
        }
      }

      // Boss shots. Within each pair the left box is checked first, and the loop stops at the
      // first hit or once the player is invulnerable.
      for (int i = 0; i < this.bossBoxesLeft.length && !this.player.invulnerable; i++)
      {
        if (Rect.intersects(this.player.hitbox, this.bossBoxesLeft[i]))
        {
          Actor.energy -= MainGame.difficultyFlag;
          this.player.invulnerable = true;
          SceneRenderer.spawnPopup(this.bossBoxesLeft[i].x, this.bossBoxesLeft[i].y);
          break;
        }
        if (Rect.intersects(this.player.hitbox, this.bossBoxesRight[i]))
        {
          SceneRenderer.spawnPopup(this.bossBoxesRight[i].x, this.bossBoxesRight[i].y);
          this.player.invulnerable = true;
          Actor.energy -= MainGame.difficultyFlag;
          break;
        }
      }
      break;
    default:
      break;
    }

    switch (this.player.state)
    {
    // Fire state 27 releases a bullet on tick 1 at the player's position, 50 px up, into the first
    // parked of the 12 slots.
    case 27:
      if (this.player.tick == 1)
      {
        for (int j = 0; j < this.bullets.length; j++)
        {
          if (this.bullets[j].y <= -30)
          {
            this.bullets[j].y = this.player.posY - 50;
            this.bullets[j].x = this.player.posX;
            this.bulletUsed[j] = false;
            break;
          }
        }
      }

      if (this.player.tick > this.fireCycle)
      {
        this.player.setState(27);
      }
      break;
    default:
      break;
    }

    // The layers leapfrog as in demo mode, but each layer that leaves at the bottom adds 1 to
    // wrapCount.
    if (!this.scrollingBack)
    {
      if (MainGame.currentScreen != 26 || !this.finalPhase)
      {
        if (this.layerAOn)
        {
          this.layerA.y += this.scrollSpeed;
        }
        if (this.layerBOn)
        {
          this.layerB.y += this.scrollSpeed;
        }

        if (this.layerAOn && this.layerA.y >= 0 && !this.layerBOn)
        {
          this.layerBOn = true;
          this.layerB.y = this.layerA.y - this.layerB.height;
        }

        if (this.layerBOn && this.layerB.y >= 0 && !this.layerAOn)
        {
          this.layerAOn = true;
          this.layerA.y = this.layerB.y - this.layerA.height;
        }

        if (this.layerA.y > 320 && this.layerAOn)
        {
          this.wrapCount++;
          this.layerAOn = false;
        }

        if (this.layerB.y > 320 && this.layerBOn)
        {
          this.wrapCount++;
          this.layerBOn = false;
        }
      }
    }
    else if (this.scrollState == 1)
    {
      if (this.layerAOn)
      {
        this.layerA.y -= this.backScrollSpeed;
      }
      if (this.layerBOn)
      {
        this.layerB.y -= this.backScrollSpeed;
      }

      if (this.layerAOn && this.layerA.y + this.layerA.height <= 320 && !this.layerBOn)
      {
        this.wrapCount--;
        this.layerBOn = true;
        // On the back-scroll the re-enabled layer enters at the bottom. layerB is placed at 320 -
        // backScrollSpeed and layerA at 320.
        this.layerB.y = 320 - this.backScrollSpeed;
      }

      if (this.layerBOn && this.layerB.y + this.layerB.height <= 320 && !this.layerAOn)
      {
        this.wrapCount--;
        this.layerAOn = true;
        this.layerA.y = 320;
      }

      if (this.layerA.y > 320)
      {
        this.layerAOn = false;
      }
      if (this.layerB.y > 320)
      {
        this.layerBOn = false;
      }
    }

    // A boss with no hits left enters state 14. Once its timer passes 7, it is removed and the
    // round is won; unlockedLevel is raised to 3 for screen 22 if it was lower, and saved.
    if (MainGame.currentScreen == 22 && this.boss != null && this.boss.hitsLeft <= 0)
    {
      if (this.boss.state != 14)
      {
        this.boss.setState(14);
      }
      else if (this.boss.timer > 7)
      {
        this.boss = null;
        this.levelDone = true;
        sceneTimer = 0;
        if (MainGame.unlockedLevel < 10 && MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1)
        {
          MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
          MainGame.saveUnlockedLevel();
        }
      }
    }

    // checkBlocks acts only on screen 26, but it also ages hitFlag for this screen.
    checkBlocks();

    sceneTimer++;
    if (sceneTimer > 1000)
    {
      sceneTimer = 0;
    }

    checkGameOver();
  }

  /**
   * Screen 26 tile logic for updateShooterStage. During a slide it only looks for the zone that
   * ends it. Otherwise it reads the tile under the player in layerA, and in demo mode also in
   * layerB: tile 3 empties energy, tile 5 charges difficultyFlag when hitFlag allows, and tile 6
   * starts a slide. Nothing is checked in state 34. hitFlag is aged on every screen.
   */
  private void checkBlocks()
  {
    switch (MainGame.currentScreen)
    {
    case 26:
      if (this.player.state != 34)
      {
        if (this.scrollingBack)
        {
          if (this.scrollState == 1)
          {
            if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY))
            {
              for (int j = 0; j < this.slideZones.length; j++)
              {
                if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerA.y - this.player.posY) <= 19)
                {
                  this.scrollState = 2;
                  this.layerA.y = this.player.posY - this.slideZones[j] - 13;
                  if (this.layerBOn)
                  {
                    this.layerB.y = this.layerA.y - this.layerB.height;
                  }
                  // viewport.y = layerA.y - 640 is the inverse of layerA.y = viewport.y + 640, so
                  // the layer position derived next frame matches.
                  SceneRenderer.viewport.y = this.layerA.y - 640;
                  this.laneIndex = this.slideZones[j - 1] / 40;
                  this.player.setState(31);
                  this.player.posX = this.laneIndex * 40 + 20;
                  this.stateTimer = 0;
                  break;
                }
              }
            }
            // Outside demo mode, layerB is never searched on screen 26.
            if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY)
                && (MainGame.currentScreen != 26 || MainGame.demoMode))
            {
              for (int j = 0; j < this.slideZones.length; j++)
              {
                if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerB.y - this.player.posY) <= 19)
                {
                  this.scrollState = 2;
                  this.layerB.y = this.player.posY - this.slideZones[j] - 13;
                  if (this.layerBOn)
                  {
                    this.layerA.y = this.layerB.y - this.layerA.height;
                  }
                  this.laneIndex = this.slideZones[j - 1] / 40;
                  this.player.setState(31);
                  this.player.posX = this.laneIndex * 40 + 20;
                  this.stateTimer = 0;
                  break;
                }
              }
            }
          }
          // While scrolling back, the tile checks below are skipped.
          break;
        }

        if (SceneRenderer.inRange(this.layerA.y, this.layerA.y + this.layerA.height, this.player.screenY))
        {
          this.yInLayer = this.player.screenY - this.layerA.y;

          if (this.yInLayer > 0 && this.yInLayer < this.layerA.height)
          {
            switch (tileAt(this.layerA, this.player.posX, this.yInLayer))
            {
            case 3:
              // Tile 3 empties energy outright, so the next checkGameOver takes a life.
              Actor.energy = 0;
              break;
            case 5:
              if (this.hitFlag == 0)
              {
                Actor.energy -= MainGame.difficultyFlag;
                this.hitFlag = 1;
              }
              break;
            case 6:
              if (this.player.state != 31)
              {
                this.player.setState(31);
                for (int j = 0; j < this.slideZones.length; j++)
                {
                  // A zone within 50 px realigns layerA so the zone row is 8 px above the player's
                  // screenY, and the viewport follows through the same 640 px link.
                  if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerA.y - this.player.posY) < 50)
                  {
                    if (!MainGame.demoMode)
                    {
                      this.layerA.y = -this.slideZones[j] + this.player.screenY - 8;
                      SceneRenderer.viewport.y = this.layerA.y - 640;
                    }
                    else
                    {
                      this.layerA.y = -this.slideZones[j] + this.player.screenY - 8;
                    }
                    break;
                  }
                }
                this.scrollingBack = true;
              }
              break;
            default:
              break;
            }
          }
        }

        if (SceneRenderer.inRange(this.layerB.y, this.layerB.y + this.layerB.height, this.player.screenY)
            && (MainGame.currentScreen != 26 || MainGame.demoMode))
        {
          // In the final phase, layerB tiles are turned off by forcing yInLayer to 0.
          if (!this.finalPhase)
          {
            this.yInLayer = this.player.screenY - this.layerB.y;
          }
          else
          {
            this.yInLayer = 0;
          }

          if (this.yInLayer > 0 && this.yInLayer < this.layerA.height)
          {
            switch (tileAt(this.layerB, this.player.posX, this.yInLayer))
            {
            case 3:
              Actor.energy = 0;
              break;
            case 5:
              if (this.hitFlag == 0)
              {
                Actor.energy -= MainGame.difficultyFlag;
                this.hitFlag = 1;
              }
              break;
            case 6:
              if (this.player.state != 31)
              {
                this.player.setState(31);
                for (int j = 0; j < this.slideZones.length; j++)
                {
                  if (j % 2 != 0 && Math.abs(this.slideZones[j] + this.layerB.y - this.player.posY) < 50)
                  {
                    if (!MainGame.demoMode)
                    {
                      this.layerB.y = -this.slideZones[j] + this.player.screenY - 8;
                      SceneRenderer.viewport.y = this.layerA.y - 640;
                    }
                    else
                    {
                      this.layerB.y = -this.slideZones[j] + this.player.screenY - 8;
                    }
                    break;
                  }
                }
                this.scrollingBack = true;
              }
              this.scoreBonus += 15;
              break;
            default:
              break;
            }
          }
        }
      }
      break;
    default:
      break;
    }
    if (this.hitFlag > 1)
    {
      this.hitFlag = 0;
    }

    if (this.hitFlag == 1)
    {
      this.hitFlag++;
    }
  }

  /**
   * Places the decor camera at a layer's origin and draws it. The front pass draws its base and
   * three overlays picked by sceneTimer: 30 or 31, changing every 2 frames; 23 to 26 in a 4-step
   * cycle; and 27 to 29 in a 3-step cycle. The back pass draws 21 or 22, changing every 4 frames.
   * At sceneTimer 10 this gives 31, 24 and 29 in front and 21 behind.
   */
  private void drawDecorLayer(boolean front, int transX, int transY)
  {
    switch (MainGame.currentScreen)
    {
    case 23:
      if (this.decorLayer != null && (MainGame.currentScreen != 26 || !this.introActive))
      {
        this.decorLayer.x = transX;
        this.decorLayer.y = transY;
        this.decorLayer.update();
        if (front)
        {
          this.decorLayer.draw();
          this.decorLayer.drawLayer(sceneTimer / 2 % 2 == 0 ? 30 : 31);
          this.decorLayer.drawLayer(sceneTimer / 2 % 4 + 23);
          this.decorLayer.drawLayer(sceneTimer / 2 % 3 + 27);
        }
        else
        {
          this.decorLayer.drawLayer(sceneTimer / 4 % 2 == 0 ? 21 : 22);
        }
      }
      break;
    case 26:
      if (this.decorLayer != null)
      {
        this.decorLayer.x = transX;
        this.decorLayer.y = transY;
        this.decorLayer.update();

        if (front)
        {
          this.decorLayer.draw();
          this.decorLayer.drawLayer(sceneTimer / 2 % 2 == 0 ? 30 : 31);
          this.decorLayer.drawLayer(sceneTimer / 2 % 4 + 23);
          this.decorLayer.drawLayer(sceneTimer / 2 % 3 + 27);
        }
        else
        {
          this.decorLayer.drawLayer(sceneTimer / 4 % 2 == 0 ? 21 : 22);
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Draws one frame in this order: layers and front decor, the stage's hazards, shots and enemies,
   * then the player, beam and back decor. After that come the intro or outro for the screen, and
   * last the score, top bar and end panels. Dialog steps, cloud motion, burst state and the screen
   * 22 puff frames advance here, not in the updates.
   */
  public final void paint(Graphics graphics)
  {
    // A default full-screen panel is supplied if none has been set yet.
    if (SceneRenderer.panel == null)
    {
      SceneRenderer.panel = new Rect(0, 0, 240, 320);
    }

    if (this.layerAOn)
    {
      this.layerA.draw();
      drawDecorLayer(true, this.layerA.x, this.layerA.y);
    }

    this.layerB.draw();
    switch (MainGame.currentScreen)
    {
    case 22:
      Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(37), this.cloudAX, this.cloudAY, 20);
      Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(36), this.cloudBX, this.cloudBY, 20);

      // Clouds hold still during the intro.
      if (!this.introActive)
      {
        this.cloudAY += 3;
        this.cloudBY += 2;
      }

      if (this.cloudAY > 370)
      {
        this.cloudAY = Display2.random(-20, -50);
        this.cloudAX = Display2.random(0, 240);
      }

      if (this.cloudBY > 370)
      {
        this.cloudBX = Display2.random(0, 240);
        this.cloudBY = Display2.random(-30, -60);
      }
      break;
    case 23:
      drawDecorLayer(true, this.layerB.x, this.layerB.y);
      break;
    case 26:
      if (MainGame.demoMode)
      {
        drawDecorLayer(true, this.layerB.x, this.layerB.y);
      }
      break;
    default:
      break;
    }

    switch (MainGame.currentScreen)
    {
    case 22:
      // Overlay 21 of layerA shows during dialog steps 0 to 3.
      if (this.introActive && this.dialogStep <= 3)
      {
        this.layerA.drawLayer(21);
      }
      for (int i = 0; i < this.bullets.length; i++)
      {
        if (this.bullets[i].y > -30)
        {
          switch (MainGame.currentScreen)
          {
          case 22:
            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The centred drawings below use 3, which
            // is Graphics.HCENTER | Graphics.VCENTER.
            Display2.graphics.drawImage(SceneRenderer.enemySprite.getImage(142), this.bullets[i].x, this.bullets[i].y, 20);
            break;
          default:
            break;
          }
        }
      }

      for (int i = 0; i < this.flakBoxesA.length; i++)
      {
        if (this.flakBoxesA[i].y < 350)
        {
          Display2.drawTransformed(SceneRenderer.enemySprite.getImage(142), this.flakBoxesA[i].x, this.flakBoxesA[i].y, 20, 1);
        }
      }

      for (int i = 0; i < this.flakBoxesB.length; i++)
      {
        if (this.flakBoxesB[i].y < 350)
        {
          Display2.drawTransformed(SceneRenderer.enemySprite.getImage(142), this.flakBoxesB[i].x, this.flakBoxesB[i].y, 20, 1);
        }
      }

      for (int i = 0; i < this.bossBoxesLeft.length; i++)
      {
        if (this.bossBoxesLeft[i].y < 350)
        {
          Display2.drawTransformed(SceneRenderer.enemySprite.getImage(142), this.bossBoxesLeft[i].x, this.bossBoxesLeft[i].y, 20, 1);
        }
        if (this.bossBoxesRight[i].y < 350)
        {
          Display2.drawTransformed(SceneRenderer.enemySprite.getImage(142), this.bossBoxesRight[i].x, this.bossBoxesRight[i].y, 20, 1);
        }
      }

      drawEnemies();

      // Links are drawn centred on their point. Shots pick image 213 or 214 at random on each
      // paint, which makes them flicker.
      for (int i = 0; i < this.sprayY.length; i++)
      {
        if (this.sprayActive[i])
        {
          Display2.graphics.drawImage(SceneRenderer.enemySprite.getImage(211), this.sprayX[i], this.sprayY[i], 3);
        }
      }

      for (int i = 0; i < this.sprayY.length; i++)
      {
        if (this.sprayFired[i])
        {
          Display2.graphics.drawImage(SceneRenderer.enemySprite.getImage(SceneRenderer.chanceOneIn(2) ? 213 : 214), this.sprayShotX[i], this.sprayShotY[i], 3);
        }
      }

      if (this.fireActive)
      {
        Display2.graphics.drawImage(SceneRenderer.enemySprite.getImage(212), this.fireX, this.fireY, 3);
      }

      switch (this.fireMode)
      {
      case 1:
        for (int i = 0; i < this.shotActive.length; i++)
        {
          if (this.shotActive[i])
          {
            Display2.graphics.drawImage(SceneRenderer.enemySprite.getImage(SceneRenderer.chanceOneIn(2) ? 213 : 214), this.shotX[i], this.shotY[i], 3);
          }
        }
        break;
      case 2:
        for (int i = 0; i < this.shotActive.length; i++)
        {
          if (this.shotActive[i])
          {
            Display2.graphics.drawImage(SceneRenderer.enemySprite.getImage(SceneRenderer.chanceOneIn(2) ? 213 : 214), this.shotX[i], this.shotY[i], 3);
          }
        }
        break;
      default:
        break;
      }

      for (int i = 0; i < this.puffState.length; i++)
      {
        if (this.puffState[i] == 1)
        {
          // The puff frame cycles 0, 5, 3, 6, 0, one step per paint, and is passed as the
          // transform of the 24x24 region at x 48, so the puff turns a quarter each paint.
          switch (this.puffFrame[i])
          {
          case 0:
            this.puffFrame[i] = 5;
            break;
          case 3:
            this.puffFrame[i] = 6;
            break;
          case 5:
            this.puffFrame[i] = 3;
            break;
          case 6:
            this.puffFrame[i] = 0;
            break;
          default:
            break;
          }

          ImageDrawer.drawMirrored(SceneRenderer.miscSprite.getImage(12), this.puffX[i], this.puffY[i], 48, 0, 24, 24, this.puffFrame[i]);
        }
      }
      break;
    case 23:
      drawShotsAndBlasts();
      break;
    case 26:
      drawEnemies();
      drawShotsAndBlasts();
      break;
    default:
      break;
    }

    switch (MainGame.currentScreen)
    {
    case 22:
      // The player is drawn after the hazards and enemies, so it appears on top.
      this.player.draw();
      break;
    case 23:
      if (!this.introActive)
      {
        // On screen 23 the player is hidden during slide phase 1. Before the finale it is placed
        // at its lane centre plus the viewport's x.
        if (!this.scrollingBack || this.scrollState != 1 || this.player.state != 31)
        {
          if (this.introStep < 2)
          {
            this.player.screenX = this.laneIndex * 40 + 20 + SceneRenderer.viewport.x;
          }
          this.player.draw();
        }
      }
      else if (this.introShowsPlayer)
      {
        this.player.draw();
      }

      drawDecorLayer(false, this.layerA.x, this.layerA.y);
      drawDecorLayer(false, this.layerB.x, this.layerB.y);
      break;
    case 26:
      // Two beams are drawn 6 px apart; drawBeam skips both while beamShown is false.
      drawBeam(Display2.graphics, this.beamX, this.beamY, this.beamLength, this.beamAngle, this.beamShown);
      drawBeam(Display2.graphics, this.beamX + 6, this.beamY, this.beamLength, this.beamAngle, this.beamShown);

      if (!this.introActive && (!this.scrollingBack || this.scrollState != 1))
      {
        this.player.screenX = this.laneIndex * 40 + 20 + SceneRenderer.viewport.x;
        this.player.draw();
      }

      // Back decor is drawn only for layers that meet the panel. The layerB call does not run on
      // screen 26.
      if (Rect.intersects(this.layerBoundsA, SceneRenderer.panel))
      {
        drawDecorLayer(false, this.layerA.x, this.layerA.y);
      }

      if (Rect.intersects(this.layerBoundsB, SceneRenderer.panel) && MainGame.currentScreen != 26)
      {
        drawDecorLayer(false, this.layerB.x, this.layerB.y);
      }
      break;
    default:
      break;
    }

    for (int i = 0; i < this.slideZones.length; i++)
    {
      graphics.setColor(0);
    }

    // Intro and outro scripts. In each step, the code draws and either waits for
    // SceneRenderer.textHidden or counts sceneTimer. It then moves dialogStep on and usually
    // resets sceneTimer.
    dialog:
    switch (MainGame.currentScreen)
    {
    case 22:
      if (this.introActive && (!MainGame.pauseOverlay || MainGame.pausePhase != 1))
      {
        // The dialog steps follow one pattern: showText once, updateText every frame, and advance
        // when SceneRenderer.textHidden.
        switch (this.dialogStep)
        {
        case 0:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            // Group layout: x = 120 plus -(i + 1) / 2 * 40 for odd i and i / 2 * 40 for even i,
            // with i = 5 in the middle. Slots 1 to 5 thus stand at 80, 160, 40, 200 and 120. Steps
            // 1 to 3 use 30 instead, giving 90, 150, 60, 180 and 120.
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 40 : -(i + 1) / 2 * 40), 260, -1);
          }
          this.dialogStep++;
          SceneRenderer.showText("\u524d\u9762\u662f\u4e00\u7247\u6df1\u6e0a\u6211\u4eec\u600e\u4e48\u8fc7\u53bb\u5440\u3002", 10, 275);
          break;
        case 1:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 30 : -(i + 1) / 2 * 30), 260, -1);
          }
          if (SceneRenderer.textHidden)
          {
            this.dialogStep++;
            sceneTimer = 0;
          }
          break;
        case 2:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            if (i != 5)
            {
              SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 30 : -(i + 1) / 2 * 30), 260, -1);
            }
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[0])].drawLayerIndexed(true, 120, 260, sceneTimer > 6 ? 22 : 21);
          }
          // After 6 frames, slot 0 changes overlay and the slide panel shows. After 36 frames the
          // panel closes and the next line starts.
          if (sceneTimer > 6)
          {
            SceneRenderer.slideShowing = true;
          }
          SceneRenderer.drawHud(Display2.graphics, 7, 5, 200);
          if (sceneTimer > 36)
          {
            SceneRenderer.slideShowing = false;
            this.dialogStep++;
            SceneRenderer.showText("\u6211\u4eec\u5229\u7528\u7b4b\u6597\u4e91\u9975\u6599\u98de\u8fc7\u53bb\u3002", 10, 275);
          }
          break;
        case 3:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 30 : -(i + 1) / 2 * 30), 260, -1);
          }
          if (SceneRenderer.textHidden)
          {
            this.dialogStep++;
            sceneTimer = 0;
          }
          break;
        case 4:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            // The group rises 4 px per paint in two columns, x 135 for odd i and 105 for even i,
            // spaced 20 px apart. At sceneTimer 20 the y is 320 - 80 - i * 20 = 240 - i * 20, the
            // position that step 5 keeps them at.
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 320 - (sceneTimer << 2) - i * 20, 21 + sceneTimer / 2 % 2);
          }
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 320 - (sceneTimer << 2) - i * 20, -1);
          }
          if (sceneTimer >= 20)
          {
            this.dialogStep++;
            // A kind-14 creature, held in boss, demonstrates enemy fire. It enters at x 180 from y
            // -30.
            this.boss = new Creature(14, 180, -30, 0);
            this.boss.setState(12);
            sceneTimer = 0;
          }
          break;
        case 5:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + sceneTimer / 2 % 2);
          }
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
          }
          // It descends 8 px per paint while above 60, stopping at 66, and then takes state 3. At
          // timer 1 it drops flak pair 0, which falls 8 px per paint. After timer 7 the pair is
          // parked and the next line starts.
          if (this.boss.posY < 60)
          {
            this.boss.posY += 8;
          }
          else if (this.boss.state != 3)
          {
            this.boss.setState(3);
          }
          if (this.boss.state == 3)
          {
            if (this.boss.timer == 1)
            {
              this.flakBoxesA[0].x = this.boss.posX - 12;
              this.flakBoxesB[0].x = this.boss.posX;
              this.flakBoxesA[0].y = this.boss.posY;
              this.flakBoxesB[0].y = this.boss.posY;
            }
            if (this.boss.timer > 1)
            {
              this.flakBoxesA[0].y += 8;
              this.flakBoxesB[0].y += 8;
            }
          }
          if (this.boss.state == 3 && this.boss.timer > 7)
          {
            this.flakBoxesA[0].y = 350;
            this.flakBoxesB[0].y = 350;
            this.dialogStep++;
            SceneRenderer.showText("\u6211\u4eec\u7528\u7a7a\u6c14\u70ae\u8fdb\u884c\u53cd\u51fb!", 10, 275);
            sceneTimer = 0;
          }
          this.boss.chooseFrame();
          this.boss.updateScreenPos();
          break;
        case 6:
          if (SceneRenderer.textHidden)
          {
            this.dialogStep++;
            sceneTimer = 0;
          }
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + sceneTimer / 2 % 2);
          }
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
          }
          this.boss.chooseFrame();
          this.boss.updateScreenPos();
          if (!SceneRenderer.textHidden)
          {
            SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          }
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
          break;
        case 7:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + sceneTimer / 2 % 2);
          }
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            if (i != 5)
            {
              SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
            }
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[0])].drawLayerIndexed(true, 135, 140, sceneTimer > 6 ? 22 : 21);
          }
          if (sceneTimer > 6)
          {
            SceneRenderer.slideShowing = true;
          }
          SceneRenderer.drawHud(Display2.graphics, 3, 3, 200);
          if (sceneTimer > 36)
          {
            SceneRenderer.slideShowing = false;
            this.dialogStep++;
            SceneRenderer.showText("\u770b\u6211\u7684\u5427\uff0c\u6211\u53ef\u662f\u98de\u673a\u6e38\u620f\u7684\u9ad8\u624b\u3002", 10, 275);
          }
          break;
        case 8:
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + sceneTimer / 2 % 2);
          }
          for (int i = 1; i < this.dialogSprites.length; i++)
          {
            SpriteBank.sprites[SpriteBank.indexOf(this.dialogSprites[i])].drawLayerIndexed(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
          }
          if (SceneRenderer.textHidden)
          {
            // When the last line closes, the demonstration creature is dropped, gameplay starts
            // and sheet release is requested. Without the story unlocked, selectedItem 2 and
            // StoryScreen state 37 are also requested.
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            this.boss = null;
            this.introActive = false;
            MainGame.releaseSheetsRequested = true;
            if (!MainGame.storyUnlocked)
            {
              MainGame.selectedItem = 2;
              StoryScreen.requestState(37);
            }
          }
          if (!SceneRenderer.textHidden)
          {
            SpriteBank.sprites[SpriteBank.indexOf(215)].drawLayer(true, 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(215)].mapHeight / 2);
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          }
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
          break;
        default:
          break;
        }

        // Steps 0 to 3 show the speaker box. Step 1 uses sprite 218 on the right at x 200, and the
        // other steps use sprite 74 on the left at x 40. The frame image is drawn below it with
        // anchor 36, Graphics.BOTTOM | Graphics.LEFT, on the screen's bottom edge.
        if (SceneRenderer.inRange(0, 3, this.dialogStep) && !SceneRenderer.textHidden)
        {
          SpriteBank.sprites[SpriteBank.indexOf(this.dialogStep == 1 ? 218 : 74)].drawLayer(this.dialogStep == 1, this.dialogStep == 1 ? 200 : 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(this.dialogStep == 1 ? 218 : 74)].mapHeight / 2);
          Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
        }

        // The intro advances sceneTimer here, because updateFlightStage returns before counting
        // it.
        sceneTimer++;
      }
      break;
    case 23:
      if (this.introActive && (!MainGame.pauseOverlay || MainGame.pausePhase != 1))
      {
        switch (this.introStep)
        {
        case 1:
          // The party stands 50 px above the viewport's bottom edge. At the start viewport.y is
          // -5440, so the y is 5760 - 5440 - 50 = 270.
          SpriteBank.sprites[SpriteBank.indexOf(54)].drawLayer(true, 120, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 80);
          SpriteBank.sprites[SpriteBank.indexOf(82)].drawLayer(true, 100 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);
          SpriteBank.sprites[SpriteBank.indexOf(192)].drawLayer(true, 70 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);
          SpriteBank.sprites[SpriteBank.indexOf(214)].drawLayer(true, 140 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);
          SpriteBank.sprites[SpriteBank.indexOf(171)].drawLayer(true, 160 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);

          switch (this.dialogStep)
          {
          case 0:
            SceneRenderer.showText("\u8fd9\u4e48\u5927\u7684\u98ce\uff0c\u4e00\u5b9a\u6709\u95ee\u9898\u3002", 10, 275);
            this.dialogStep++;
            break;
          case 1:
            SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(true, 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
            SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
            if (SceneRenderer.textHidden)
            {
              this.dialogStep++;
              sceneTimer = 0;
              this.cutsceneActor = new Creature(21, 120, SceneRenderer.viewport.height - 640 + 100, 0);
              this.cutsceneActor.setState(3);
            }
            break;
          case 2:
            // For frames 0 to 15, layerA and the viewport move 20 px per paint one way, and for
            // frames 46 to 60 they move back, while the creature is moved and drawn.
            if (SceneRenderer.inRange(0, 15, sceneTimer))
            {
              this.layerA.y += 20;
              SceneRenderer.viewport.y += 20;
            }
            if (SceneRenderer.inRange(46, 60, sceneTimer))
            {
              this.layerA.y -= 20;
              SceneRenderer.viewport.y -= 20;
            }
            if (this.cutsceneActor != null)
            {
              this.cutsceneActor.move();
              this.cutsceneActor.updateScreenPos();
              this.cutsceneActor.drawPlain();
              this.cutsceneActor.active = false;
            }
            if (sceneTimer >= 60)
            {
              this.dialogStep++;
              SceneRenderer.showText("\u539f\u6765\u662f\u6709\u4eba\u5728\u4f7f\u7528\u5f3a\u529b\u98ce\u6247\u3002", 10, 275);
            }
            break;
          case 3:
            SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(true, 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
            SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
            if (SceneRenderer.textHidden)
            {
              this.dialogStep++;
              SceneRenderer.showText("\u8bba\u529b\u91cf\u6211\u4e0d\u8f93\u7ed9\u4efb\u4f55\u4eba\uff0c\u770b\u6211\u51b2\u8fc7\u53bb\u628a\u4ed6\u63cd\u6241\u3002", 10, 275);
            }
            break;
          case 4:
            SpriteBank.sprites[SpriteBank.indexOf(200)].drawLayer(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(200)].mapHeight / 2);
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
            SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
            if (SceneRenderer.textHidden)
            {
              this.dialogStep++;
              SceneRenderer.showText("\u6069\uff0c\u8fd9\u662fSL\u70df\u56f1\uff01", 10, 275);
            }
            break;
          case 5:
            SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(true, 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
            SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
            if (SceneRenderer.textHidden)
            {
              sceneTimer = 0;
              this.dialogStep++;
            }
            break;
          case 6:
            if (sceneTimer > 25)
            {
              SceneRenderer.showText("\u53ea\u8981\u6234\u4e0a\u8fd9\u79cd\u5e3d\u5b50\uff0c\u4efb\u4f55\u4eba\u90fd\u6709\u65e0\u7a77\u7684\u524d\u51b2\u529b\u91cf\u3002", 10, 275);
              this.dialogStep++;
              SceneRenderer.slideShowing = false;
            }
            SceneRenderer.slideShowing = true;
            SceneRenderer.drawHud(Display2.graphics, 10, 3, 200);
            break;
          case 7:
            SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(true, 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
            SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
            if (SceneRenderer.textHidden)
            {
              this.dialogStep++;
              SceneRenderer.showHint(9);
              sceneTimer = 0;
              // Leaving through the label skips drawHint on the frame showHint is called.
              break dialog;
            }
            break;
          // Gameplay begins once the hint closes.
          case 8:
            if (!SceneRenderer.hintShowing)
            {
              this.introActive = false;
              MainGame.releaseSheetsRequested = true;
            }
            break;
          default:
            break;
          }
          break;
        // Finale timeline. Sprite 16 falls 10 px per paint until sceneTimer 10. From 11 to 32 the
        // player climbs from y 300 by 10 px per paint, reaching 90, and a popup appears at 32.
        // After 32 the player holds at y 100. After 40 the round is won, and unlockedLevel is
        // raised to 4 if it was lower.
        case 2:
          if (this.player.state != 32)
          {
            this.player.setState(32);
          }
          if (SceneRenderer.inRange(0, 10, sceneTimer))
          {
            SpriteBank.sprites[SpriteBank.indexOf(16)].drawLayer(true, this.player.screenX, sceneTimer * 10 - 20);
          }
          SpriteBank.sprites[SpriteBank.indexOf(256)].drawLayerIndexed(true, this.player.screenX, 80, -1);
          if (SceneRenderer.inRange(11, 32, sceneTimer))
          {
            this.player.screenY = 300 - (sceneTimer - 11) * 10;
            SpriteBank.sprites[SpriteBank.indexOf(16)].drawLayer(true, this.player.screenX, 80);
          }
          if (sceneTimer == 32)
          {
            SceneRenderer.spawnPopup(120, 80);
          }
          if (sceneTimer > 32)
          {
            this.player.screenY = 100;
            SpriteBank.sprites[SpriteBank.indexOf(18)].drawLayerIndexed(true, this.player.screenX, 200 - (sceneTimer - 20) * 10, (sceneTimer - 20) % 4 + 21);
          }
          if (sceneTimer > 40)
          {
            this.introActive = false;
            MainGame.releaseSheetsRequested = true;
            this.levelDone = true;
            sceneTimer = 0;
            if (MainGame.unlockedLevel < 10 && MainGame.unlockedLevel < MainGame.currentScreen - 20 + 1)
            {
              MainGame.unlockedLevel = MainGame.currentScreen - 20 + 1;
              MainGame.saveUnlockedLevel();
            }
          }
          // update is not called during the finale, so the player's animation, state and tick are
          // advanced here.
          this.player.updateAnimation();
          this.player.configureState();
          this.player.tick++;
          this.player.draw();
          break;
        default:
          break;
        }
        SceneRenderer.drawHint();
      }
      break;
    case 26:
      if (this.introActive && (!MainGame.pauseOverlay || MainGame.pausePhase != 1))
      {
        SpriteBank.sprites[SpriteBank.indexOf(54)].drawLayer(true, 120, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 80);
        SpriteBank.sprites[SpriteBank.indexOf(82)].drawLayer(true, 100 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);
        SpriteBank.sprites[SpriteBank.indexOf(192)].drawLayer(true, 70 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);
        SpriteBank.sprites[SpriteBank.indexOf(214)].drawLayer(true, 140 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);
        SpriteBank.sprites[SpriteBank.indexOf(171)].drawLayer(true, 160 + SceneRenderer.viewport.x, SceneRenderer.viewport.height + SceneRenderer.viewport.y - 50);

        switch (this.dialogStep)
        {
        // Step 0 swaps in a short preview stage: a different layerA camera and decor, with a 640
        // px high viewport at -320.
        case 0:
          this.dialogStep++;
          this.layerA = new Camera(3, 17, -1, 1);
          this.layerA.y = -this.layerA.height + 320;
          this.decorLayer = new Camera(0, 19, -1, 0);
          SceneRenderer.viewport.set(0, -320, 240, 640);
          SceneRenderer.showText("\u770b\u524d\u9762!", 10, 275);
          sceneTimer = 0;
          break;
        case 1:
          SpriteBank.sprites[SpriteBank.indexOf(172)].drawLayer(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(172)].mapHeight / 2);
          Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
          if (SceneRenderer.textHidden)
          {
            this.dialogStep++;
            sceneTimer = 0;
            // The final enemies are created for the preview and moved in step 2.
            initEnemies();
          }
          break;
        case 2:
          if (SceneRenderer.inRange(0, 15, sceneTimer))
          {
            this.layerA.y += 20;
            SceneRenderer.viewport.y += 20;
          }
          if (SceneRenderer.inRange(46, 60, sceneTimer))
          {
            this.layerA.y -= 20;
            SceneRenderer.viewport.y -= 20;
          }
          for (int i = 0; i < this.enemies.length; i++)
          {
            if (this.enemies[i] != null)
            {
              this.enemies[i].move();
              this.enemies[i].updateScreenPos();
              this.enemies[i].chooseFrame();
            }
          }
          if (sceneTimer >= 60)
          {
            this.dialogStep++;
            SceneRenderer.showText("\u90a3\u4e2a\u4eba\u7a7f\u7740\u732b\u5934\u9e70\u4eba\u5957\u88c5\uff0c\u4ed6\u63a7\u5236\u7740\u65e0\u654c\u70ae\u53f0\u653b\u51fb\u6211\u4eec\uff0c\u5927\u5bb6\u4e00\u5b9a\u8981\u5c0f\u5fc3\u5730\u8eb2\u5f00\u8fd9\u4e9b\u70ae\u5f39\uff0c\u628a\u90a3\u4e2a\u4eba\u7ed9\u6253\u8d25\u3002", 10, 275);
          }
          break;
        case 3:
          SpriteBank.sprites[SpriteBank.indexOf(97)].drawLayer(true, 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(97)].mapHeight / 2);
          Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
          if (SceneRenderer.textHidden)
          {
            this.dialogStep++;
            SceneRenderer.showText("\u8fd9\u662f\u9a6c\u7af9\uff01\u53ef\u4ee5\u7528\u8fd9\u4e2a\u51b2\u8fc7\u53bb\u3002", 10, 275);
            sceneTimer = 0;
          }
          break;
        case 4:
          SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
          Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
          if (SceneRenderer.textHidden)
          {
            this.dialogStep++;
            sceneTimer = 0;
            SceneRenderer.slideShowing = true;
          }
          break;
        case 5:
          if (sceneTimer > 25)
          {
            SceneRenderer.showText("\u8fd8\u6709\u77ac\u95f4\u7c98\u5408\u67aa\uff01\u53ef\u4ee5\u628a\u70ae\u5f39\u7c98\u5728\u539f\u5730\u3002", 10, 275);
            this.dialogStep++;
            SceneRenderer.slideShowing = false;
            SceneRenderer.slideStep = 0;
          }
          SceneRenderer.slideShowing = true;
          SceneRenderer.drawHud(Display2.graphics, 4, 2, 200);
          break;
        case 6:
          SpriteBank.sprites[SpriteBank.indexOf(74)].drawLayer(false, 40, 262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
          Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
          if (SceneRenderer.textHidden)
          {
            this.dialogStep++;
            sceneTimer = 0;
            SceneRenderer.slideShowing = true;
          }
          break;
        case 7:
          if (sceneTimer > 25)
          {
            SceneRenderer.showText("\u8ba9\u6211\u53bb\u5427\u3002", 10, 275);
            this.dialogStep++;
            SceneRenderer.slideShowing = false;
          }
          SceneRenderer.slideShowing = true;
          SceneRenderer.drawHud(Display2.graphics, 5, 5, 200);
          break;
        case 8:
          SpriteBank.sprites[SpriteBank.indexOf(97)].drawLayer(true, 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(97)].mapHeight / 2);
          Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
          SceneRenderer.updateText(SceneRenderer.currentText, 1670146, sceneTimer);
          if (SceneRenderer.textHidden)
          {
            sceneTimer = 0;
            SceneRenderer.showHint(3);
            this.dialogStep++;
            break dialog;
          }
          break;
        case 9:
          if (!SceneRenderer.hintShowing)
          {
            // After the hint, the real stage is rebuilt as setupScene does outside demo mode. The
            // viewport goes back to -3200, the cameras are new, layerA sits 640 px below the
            // viewport, and the enemies are created again.
            SceneRenderer.viewport.set(0, -3200, 240, 3520);
            SceneRenderer.viewport.y = -SceneRenderer.viewport.height + 320;
            this.layerB = new Camera(3, 17, -1, 1);
            this.decorLayer = new Camera(0, 18, -1, 0);
            this.layerA = new Camera(3, 16, 5, 0);
            this.layerA.y = SceneRenderer.viewport.y + 640;
            this.layerB.y = this.layerA.y - this.layerB.height;
            this.wrapCount = 0;
            initEnemies();
            this.introActive = false;
            MainGame.releaseSheetsRequested = true;
          }
          break;
        default:
          break;
        }
        SceneRenderer.drawHint();
      }
      break;
    default:
      break;
    }

    // Score, corner and top bar are drawn last so they cover the stage. The end panels time
    // themselves with sceneTimer.
    SceneRenderer.drawScore();
    SceneRenderer.drawCorner();

    SceneRenderer.drawTopBar(Display2.graphics, this.stageIndex, Actor.lives, Actor.energy);

    if (this.levelDone)
    {
      SceneRenderer.drawStageHud(53, 144, sceneTimer);
    }

    if (gameOver)
    {
      SceneRenderer.drawLevelPanel(51, 144, sceneTimer);
    }

    SceneRenderer.updateFade();
  }

  /**
   * Places a puff in the first slot whose state is 0 or less, with a 14x14 pickup box. If all
   * three slots are in use, the puff is not placed.
   */
  private void addPuff(int xPos, int yPos)
  {
    for (int i = 0; i < this.puffState.length; i++)
    {
      if (this.puffState[i] <= 0)
      {
        this.puffX[i] = xPos;
        this.puffY[i] = yPos;
        this.puffState[i] = 1;
        this.puffBoxes[i] = new Rect(this.puffX[i], this.puffY[i], 14, 14);
        break;
      }
    }
  }
}
