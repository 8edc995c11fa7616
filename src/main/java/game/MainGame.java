package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.engine.gfx.ImageDrawer;
import core.engine.pay.DefaultPayService;
import core.engine.pay.PayListener;
import core.engine.pay.PayService;
import core.engine.res.Palette;
import core.engine.res.SpriteSheet;
import core.engine.ui.Display2;
import core.engine.ui.Effect;
import core.engine.ui.ItemList;
import core.engine.ui.MathUtil;
import core.engine.ui.Popup;

public final class MainGame implements PayListener, NetListener {
    /**
     * Built in the constructor with this instance. updateScreen calls its onLeave before and
     * onEnter after each applied change, paintGame calls its paint near the end of every call, and
     * drawStartPrompt zeroes its counter and sets phase 1 whenever a key code is present.
     */
    private ImageRes keyHandler;
    /**
     * Code of the screen paintGame draws. The constructor sets -1, which matches no case in
     * paintGame's switch, so only overlays are painted until updateScreen applies the first queued
     * screen. Values 20..29 are the level screens, and many checks test that range.
     */
    static int currentScreen;
    /**
     * Target queued by goToScreen, -1 meaning none. updateScreen consumes it and writes -1 back,
     * so a change takes effect only at that call, never inside goToScreen itself.
     */
    private static int pendingScreen = -1;
    /**
     * Screen that was current before the last applied change; updateScreen uses it to release what
     * the old screen held: the memory blocks of 10, the misc sheet of 32 and 36, the level sprites
     * of 20..29.
     */
    static int previousScreen = -1;
    /**
     * Blink phase of the start prompt, kept in 0..7 by drawStartPrompt and reset to 0 on every
     * applied screen change.
     */
    public static int blinkCounter;
    /**
     * Step of screen 60's cell wipe over the entry image, raised by 2 per frame and zeroed when
     * the entry changes or a screen change is applied.
     */
    public static int scrollOffset;
    private Display2 canvas;
    /**
     * Created in loadResources group 0. paintGame defers to it while StoryScreen has a current or
     * pending state, and screen 6 paints it directly.
     */
    public static StoryScreen storyScreen;
    /**
     * Sheet "raw" opened in loadResources; its data blocks 0, 1, 3 and 4 become the about text and
     * the three help tabs.
     */
    private SpriteSheet rawResources;
    /**
     * List paintMenu draws for states 70, 72, 73 and 74; its scroll and lineCount decide when the
     * left button appears and whether it reacts.
     */
    public ItemList renderer;
    /**
     * Read from the app property FeeMode on the first entry to screen 2, true when it equals "1".
     * In handleKey it makes one successful stage-1 payment count as both attempts.
     */
    public static boolean feeMode = false;
    /**
     * Copy of the Platform flag taken at class load. With it set and adView reporting a nonzero
     * status, handlePayment sends the charge through adView.billing instead of through payment.
     */
    private static boolean debugMode = Platform.isNotN5800;
    /**
     * Created once, on the first applied entry to screen 2, with this object passed in as its
     * listener.
     */
    private static PayService payment;
    /**
     * Set when unlockedLevel is above 9 on entering a level, or when the ending screen finishes.
     * It makes every map marker use the unlocked image, opens menu row 3, and selects the
     * alternate packed menu codes.
     */
    public static boolean storyCleared = false;
    /**
     * Set by a completed stage-1 purchase in handleKey. Story start then uses difficulty 1 and 0
     * lives, and entering a level from the demoMode map requires it unless storyCleared is set.
     */
    public static boolean storyUnlocked = false;
    /**
     * Which purchase the payment flow is for: handlePayment and handleKey branch on 1 and 2; -1
     * means none.
     */
    public static byte payStage = -1;
    /**
     * Successful stage-1 payments so far; the stage is complete at 2. handlePayment derives the
     * billing amount from it as (2 - payAttempts) * 20, so 0 gives 40 and 1 gives 20.
     */
    public static byte payAttempts;
    /**
     * Evaluated during class initialisation after storyUnlocked, declared above, already holds
     * false, so it starts at 0. Story start sets 0 or 1 and either purchase sets 2.
     */
    public static int difficultyFlag = !MainGame.storyUnlocked ? 0 : 1;
    /**
     * Created on entry to screen 2 when the Platform flag is set. While it is visible paintGame
     * hands the whole frame to it, and every applied screen change is reported to it.
     */
    public static NetPlatform adView;
    /**
     * Set by resumeGame; the next paintPauseMenu call restarts the screen music and clears it.
     * paintPauseMenu runs on screen 7 and on level screens once ImageRes is ready.
     */
    public static boolean musicRestartRequested = false;
    private SpriteSheet gsImages;
    /**
     * Call counter of paintMenu; state 71 masks it to 0..3 to step the clip width of its text.
     */
    private byte animFrame = 0;
    public static int nextLevel = -1;
    /**
     * Which entry started the payment flow; paintMenu reads 1 and 2 to decide where a finished or
     * cancelled stage-1 flow goes, and resets it to -1 on leaving the dialog.
     */
    public static int selectedItem = -1;
    /**
     * True when screen 60 was opened by menu option 6, false when opened by -7 on the title. When
     * true, -7 on screen 60 ends the app and opening a link exits afterwards; it also picks which
     * half of image 7 is drawn.
     */
    private boolean moreGamesMode = false;
    private SpriteSheet moreGamesImages;
    /**
     * 1-based entry shown on screen 60, cycling through 1..3; indexes titles, descriptions and
     * sheet images 4..6.
     */
    private int moreGameIndex = 1;
    private int moreGameFrame;
    /**
     * Three text lines per screen-60 entry, read as descriptions[moreGameIndex - 1][line] and
     * drawn 23 px apart under the entry image.
     */
    private String[][] descriptions = {
            { "\u662f\u7537\u4eba\u5c31\u522b\u8717\u5c45", "\u662f\u7537\u4eba\u5c31\u7ed9\u5979\u5efa",
                    "\u5927\u697c\u3001\u7b51\u7231\u5de2\uff01" },
            { "\u4e0e\u54c6\u5566A\u68a6\u548c\u5927", "\u96c4\u4e00\u8d77\u52c7\u95ef\u767d\u57a9",
                    "\u7eaa\u6050\u9f99\u5927\u4e16\u754c\uff01" },
            { "\u4e00\u8d77\u75af\u72c2\u6253\u7816\u5757\uff0c", "\u706b\u7206\u8fde\u51fb\u9f50\u723d\u65e0",
                    "\u6bd4\uff01" } };
    /**
     * Heading per screen-60 entry, read as titles[moreGameIndex - 1] and drawn outlined at y 37.
     */
    private static String[] titles = { "\u662f\u7537\u4eba\u5c31\u76d6100\u5c42",
            "\u54c6\u5566A\u68a6-\u5927\u96c4\u7684\u6050\u9f99", "\u75af\u72c2\u6253\u7816\u57572010" };
    /**
     * Rectangle the screen-60 trail runs around, set once from the first entry image while
     * pathPoints is null: left 3 px outside the image's left edge, top 67 (3 px above the image),
     * right and bottom on the image's right and bottom edges.
     */
    private int layoutLeft = 0;
    private int layoutTop = 0;
    private int layoutRight = 0;
    private int layoutBottom = 0;
    /**
     * Trail of 16 points around that rectangle. Point 0 is the head; each step copies every point
     * into the next slot toward the tail, so the tail retraces the head's path 15 steps behind.
     */
    private int[][] pathPoints;
    /**
     * Head direction in px per step; one component is always 0 and the other is 2 or -2 wherever
     * these are set.
     */
    private int pathDx = 0;
    private int pathDy = 0;
    /**
     * Horizontal shake of screen 60's two arrows: shakeOffset moves by shakeStep each frame, and
     * the step flips sign when the offset reaches 5 or 0.
     */
    private int shakeOffset = 0;
    private int shakeStep = 1;
    /**
     * Shared x of two scrolling strips: screen 60's banner, moving 2 px left per frame and back to
     * 240 once wholly past the left edge, and the title marquee, moving 1 px per frame.
     */
    private int scrollX = 206;
    /**
     * 30 x 30 image filled black, made once in loadResources group 0.
     */
    private static Image blankImage = null;
    /**
     * 900 ints, the same count as blankImage's 30 x 30 pixels; allocated once in loadResources
     * group 0.
     */
    private static int[] frameBuffer = null;
    /**
     * Highest level index unlocked (record 114, slot 0). Menu options 0, 1 and 10 clamp values of
     * 9 and above to 9, and map markers past it use the locked image outside storyCleared.
     */
    public static int unlockedLevel;
    /**
     * One score per level screen 21..29 (record 146, slot i): screen 20 + n uses slot n - 1, so
     * the demo map shows levelScores[levelIndex - 1].
     */
    public static int[] levelScores = new int[9];
    private boolean paused = false;
    /**
     * While true, onPause adds the time since timerStart to elapsedTime; while false, onPause
     * resets elapsedTime to 0.
     */
    public static boolean timerRunning = false;
    public static long elapsedTime = 0;
    private static long timerStart;
    /**
     * When false, updateScreen swaps the screen numbers but skips every release, setup and
     * notification step for that change, then puts true back. goToScreen sets it to true on each
     * call.
     */
    private static boolean screenChangeReady = true;
    /**
     * Tab of the help page, 0..2, choosing helpPage0, helpPage1 or helpPage2; wraps at both ends.
     */
    private int menuSelection = 0;
    /**
     * Volume step 0..3; paintVolume rebuilds it from Display2.volume on each call.
     */
    private int volumeLevel = 1;
    /**
     * Shared animation flag. On the volume page it makes the current step hop until sceneTimer
     * passes 21; on the world map it runs the eight-step splash slide.
     */
    private boolean menuSlide = false;
    /**
     * Shared by the help, volume and about pages: set by -7 after the opening shutter, it plays
     * the closing shutter and then leaves the page.
     */
    private boolean shutterClosing = false;
    /**
     * Star field arrays, each of length 30 once initStars has run. starAngle starts with length 1
     * and is replaced together with the others on that first call.
     */
    private int[] starX;
    private int[] starY;
    private int[] starLength;
    private int[] starSpeed;
    private int[] starColor;
    private int[] starAngle = new int[1];
    /**
     * Top-left pixel of the item grid cursor. Cells are 35 px, so x takes 50, 85, 120, 155 and y
     * takes 80, 115, 150.
     */
    private int gridX = 50;
    private int gridY = 80;
    /**
     * 1-based cell under the cursor, recomputed on each paintEncyclopedia call.
     */
    private int gridIndex;
    /**
     * Bar length per item cell 1..12, read with gridIndex - 1 and passed to drawHud on the
     * description page.
     */
    private int[] itemBarLengths = { 4, 4, 3, 2, 5, 5, 5, 3, 4, 3, 4, 5 };
    /**
     * True while the item description page is open; grid movement keys are ignored then and -7
     * closes the page instead of leaving.
     */
    private boolean pageOpen = false;
    /**
     * Description per item cell 1..12, typed out one character per frame when the page opens.
     */
    private String[] itemTexts = { "\u53ea\u8981\u62ab\u4e0a\u8fd9\u79cd\u62ab\u98ce\uff0c\u5c31\u4f1a\u53d8\u5f97\u900f\u660e\u3002",
            "\u53ea\u8981\u4f60\u7ed9\u8fd9\u6839\u5957\u7269\u7ef3\u5b50\u4e0b\u4e00\u9053\u547d\u4ee4\uff0c\u5c31\u80fd\u628a\u4efb\u4f55\u4e1c\u897f\uff0c\u4ece\u4efb\u4f55\u5730\u65b9\u5957\u8fc7\u6765\u3002",
            "\u8fd9\u662f\u4e00\u79cd\u5229\u7528\u6c14\u538b\u7684\u6b66\u5668\uff0c\u53ef\u4ee5\u6234\u5728\u624b\u4e0a\u4f7f\u7528\u3002",
            "\u8fd9\u662f\u4e8c\u5341\u4e00\u4e16\u7eaa\u51fa\u73b0\u7684\u4e00\u79cd\u6700\u65b0\u751f\u7269\uff0c\u5954\u8dd1\u7684\u901f\u5ea6\u975e\u5e38\u5feb\u3002",
            "\u8fd9\u662f\u4e00\u79cd\u8f6c\u77ac\u4e4b\u95f4\u5c31\u80fd\u628a\u654c\u4eba\u7c98\u4f4f\u7684\u67aa\u3002",
            "\u53ea\u8981\u5403\u4e0b\u8fd9\u79cd\u836f\uff0c\u5927\u58f0\u4e00\u558a\uff0c\u58f0\u97f3\u5c31\u4f1a\u51dd\u56fa\uff0c\u5e76\u5728\u7a7a\u4e2d\u98de\u884c\uff0c\u7ecf\u8fc7\u8bad\u7ec3\u80fd\u591f\u81ea\u7531\u7684\u9a7e\u9a6d\u3002",
            "\u8fd9\u662f\u4e00\u79cd\u3010\u7b4b\u6597\u4e91\u3011\u6700\u7231\u5403\u7684\u9975\u6599\uff0c\u5229\u7528\u7b4b\u6597\u4e91\u9975\u6599\uff0c\u53ef\u4ee5\u628a\u3010\u7b4b\u6597\u4e91\u3011\u5f15\u8bf1\u8fc7\u6765\u6293\u4f4f\u3002",
            "\u7528\u8fd9\u79cd\u5200\u5207\u5272\u4e1c\u897f\uff0c\u771f\u7684\u80fd\u591f\u5207\u4e0b\u6765\uff0c\u4f46\u662f\u53ea\u8981\u7528\u914d\u5957\u7684\u80f6\u6c34\u5c31\u80fd\u7acb\u523b\u63a5\u4e0a\u3002",
            "\u53ea\u8981\u88ab\u8fd9\u79cd\u7f29\u5c0f\u7535\u7b52\u7684\u706f\u5149\u7167\u7740\uff0c\u65e0\u8bba\u662f\u4ec0\u4e48\u4e1c\u897f\u90fd\u4f1a\u7f29\u5c0f\u3002",
            "\u53ea\u8981\u6234\u4e0a\u8fd9\u79cd\u5e3d\u5b50\uff0c\u4efb\u4f55\u4e00\u4e2a\u4eba\u90fd\u4f1a\u53d8\u5f97\u50cfSL\u4e00\u6837\u5f3a\u5065\u6709\u529b\u3002",
            "\u8fd9\u662f\u4e00\u79cd\u7784\u51c6\u76ee\u6807\u540e\uff0c\u767e\u53d1\u767e\u4e2d\u7684\u5f39\u5f13\u3002",
            "\u4ece\u8fd9\u79cd\u7ec6\u80de\u7f29\u5c0f\u5668\u4e2d\u53d1\u5c04\u51fa\u7684\u5149\u7ebf\uff0c\u53ea\u8981\u7167\u5728\u52a8\u7269\u6216\u690d\u7269\u4e0a\uff0c\u88ab\u7167\u5c04\u7684\u52a8\u690d\u7269\u5c31\u4f1a\u4e0d\u65ad\u7684\u7f29\u5c0f\u3002" };
    /**
     * Dialog position in paintStoryIntro: 0 until the first line appears at tick 11, then n while
     * line n is on screen; 25 means the dialog is over and portraits stop.
     */
    private int dialogLine = 0;
    /**
     * Sprite ids, one per dialog line 1..24, read as dialogPortraits[dialogLine - 1] and passed to
     * SpriteBank.
     */
    private int[] dialogPortraits = { 69, 97, 69, 85, 69, 97, 69, 97, 80, 69, 80, 66, 80, 66, 97, 97, 97, 180, 97, 200, 81, 74, 180, 74 };
    /**
     * Phase flags of paintStoryIntro, checked in this order: star field, then intro text; with
     * neither set the dialog runs. introFinished marks the star field's closing shutter.
     */
    private boolean starFieldRunning = false;
    private boolean introTextRunning = false;
    private boolean introFinished = false;
    /**
     * Text typed one character per frame during the intro text phase, on a cleared black screen.
     */
    private String introText = "\u5c31\u8fd9\u6837\uff0c\u54c6\u5566A\u68a6\u3001\u5927\u96c4\u548c\u4ed6\u7684\u4f19\u4f34\u4eec\uff0c\u4e00\u8d77\u8e0f\u4e0a\u4e86\u524d\u5f80\u53e4\u5df4\u6bd4\u4f26\u7684\u65f6\u7a7a\u4e4b\u65c5\u2026\u2026";
    /**
     * Set when the ending screen starts its fade-out; a few frames later storyCleared is saved and
     * the title queued.
     */
    private boolean endingRunning = false;
    /**
     * Map marker position per level index 0..9, used on screens 32 and 36.
     */
    private static int[] levelPosX = { 31, 11, 38, 57, 107, 170, 203, 217, 177, 166 };
    private static int[] levelPosY = { 253, 200, 199, 151, 91, 61, 120, 166, 225, 291 };
    /**
     * Selected level index on the world map, 0..9; confirming enters screen 20 + levelIndex.
     */
    private int levelIndex = 0;
    /**
     * Two clouds on the world map; each drifts left (3 and 2 px per frame) and is respawned at a
     * random x 250..270 and y 10..100 once past -80 or -50.
     */
    private int cloudX = 250;
    private int cloudX2 = 250;
    private int cloudY = 30;
    private int cloudY2 = 100;
    /**
     * Which button of the reset dialogs is selected; both dialogs share it.
     */
    private static boolean yesSelected = true;
    /**
     * First reset dialog, opened by activating row 1 while unlockedLevel is above 0.
     */
    private static boolean resetPrompt = false;
    /**
     * Second reset dialog, opened when the first is confirmed with yesSelected; activating the
     * button that goes with yesSelected false there calls resetProgress.
     */
    private static boolean resetConfirmShown = false;
    private boolean lockedNotice = false;
    private int unlockState = 0;
    /**
     * Three map balloons; positions are recomputed on each updateBalloons call from the angle in
     * degrees.
     */
    private int[] balloonX = new int[3];
    private int[] balloonY = new int[3];
    private int[] balloonAngle = new int[3];
    /**
     * Frame counter of screen 36's animation; that screen queues 32 when it reaches 24.
     */
    private int bounceStep = 0;
    /**
     * Step 0..7 of the world map splash slide, started by moving the selection.
     */
    private int slideStep = 0;
    /**
     * Set by confirming a level on the map; plays the closing shutter, then queues 20 +
     * levelIndex.
     */
    private boolean levelEntering = false;
    private int idleX = 120;
    private int idleY = 200;
    private static int centerX = 120;
    private static int startWaveLimit = GameConfig.listY + 200;
    /**
     * Frozen frame for the pause overlay: allocated on first use, filled during the capture frame,
     * dropped when the overlay closes.
     */
    private Image backBuffer;
    /**
     * Display2.graphics saved during the capture frame and put back before the overlay is drawn.
     */
    private Graphics savedGraphics;
    /**
     * 0 means the next frame captures the current screen into backBuffer; 1 means captured, so
     * backBuffer is redrawn instead of the screen. Set back to 0 when the overlay closes.
     */
    public static int pausePhase = 0;
    private static SceneRenderer2 rendererScene;
    private static StageScene stageScene;
    private static StoryScene storyScene;
    /**
     * Limits paintGame's level music start to one call per level entry; updateScreen clears it
     * whenever a level screen is entered.
     */
    private boolean levelMusicStarted = false;
    /**
     * When false, the pause key and the level popups are both held back on level screens.
     */
    public static boolean outsideCutscene = true;
    /**
     * MIDP Font.getFont(face, style, size) with 0, 0 for the system face in plain style; size 8 is
     * SIZE_SMALL, 0 is SIZE_MEDIUM and 16 is SIZE_LARGE.
     */
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static Font fontMedium = Font.getFont(0, 0, 0);
    private static Font fontLarge = Font.getFont(0, 0, 16);
    /**
     * State of the test screens: the height of screen 9's white band, which font screen 9 has set,
     * and screen 12's call counter.
     */
    private int debugHeight = 0;
    private int fontIndex = 0;
    private int debugCounter = 0;
    /**
     * Text lists built from the raw sheet's data blocks: the about text from block 0 and help tabs
     * 0, 1 and 2 from blocks 1, 3 and 4.
     */
    private ItemList helpPage1;
    private ItemList aboutText;
    private ItemList helpPage0;
    private ItemList helpPage2;
    /**
     * Number of 16-line pages in helpPage1, rounded up.
     */
    private int totalPages;
    public int mapHeight;
    /**
     * 1-based title menu row; wraps between 1 and GameConfig.versionCode.
     */
    private int titleCursor = 1;
    /**
     * Cleared by goToScreen and by the payment dialog's exits in stage 2.
     */
    public static boolean stageLoaded = false;
    /**
     * Loading bar state: loadStep is the target in tens and loadProgress the shown fill, 0..60.
     * goToScreen zeroes both on every call.
     */
    public static int loadStep = 0;
    public static int loadProgress = 0;
    /**
     * Title rows shown are titleScroll + 1 through titleScroll + 6.
     */
    private int titleScroll = 0;
    private int unusedCounter = 0;
    private static boolean moreGamesRequested = false;
    /**
     * Set by menu options 1 and 10 and cleared by option 0. On the map it hides marker 0, wraps
     * the selection over 1..9, shows scores, and gates level entry.
     */
    public static boolean demoMode;
    /**
     * Frame counter shared by most painters; each resets it when a phase starts, so its value
     * means frames into the current phase.
     */
    private static int sceneTimer = 0;
    /**
     * Title menu is folding away; at tick 22 the chosen row's option code is dispatched.
     */
    private boolean menuClosing = false;
    /**
     * Set when a page queues the title, so the title begins with just its opening shutter before
     * unfolding.
     */
    private boolean transitionPending = false;
    /**
     * Packed 4-bit option codes, one per title row with the lowest nibble for row 1. paintTitle
     * and updateScreen overwrite it; this initialiser reads levelIndex, which is still 0 at this
     * point.
     */
    private long menuOptionCodes = Platform.isNotN5800 ? 435020483488L : levelIndex < 9 ? 1699298208L : 1699295760L;
    /**
     * Colour step 0..3 of the flashing second footer label on the title.
     */
    private int flashStep = 0;
    /**
     * Requests handled at the end of paintGame, after the frame has finished drawing: release the
     * misc, gut and ui sheets, or the ui sheet alone.
     */
    public static boolean releaseSheetsRequested = false;
    public static boolean releaseMenuSheetRequested = false;
    /**
     * 1-based pause menu row, clamped each frame to 1..5 with the device flag or 1..4 without.
     */
    private int menuCursor = 1;
    /**
     * Pause menu is folding away to resume play (row 1).
     */
    private boolean exitPending = false;
    /**
     * Pause menu is folding away to act on rows 2..5 once the closing shutter is done.
     */
    private boolean confirmPending = false;
    /**
     * Pause overlay over a level: set by -6 in paintGame, cleared when play resumes or the title
     * is chosen.
     */
    public static boolean pauseOverlay = false;
    /**
     * Help or volume page drawn in place of the pause menu on a level; the page clears it when its
     * closing shutter completes.
     */
    private static boolean helpShown = false;
    private static boolean volumeShown;
    /**
     * 240 x 320 image filled with a new Image's default black graphics colour; drawn with alpha
     * 153 as the dim layer behind item descriptions.
     */
    private Image dimImage;
    /**
     * Vertical bounce of the menu highlight after a move, stepped by updateCursorOffset.
     */
    private int cursorOffset = 0;
    private int cursorStep = 0;
    private boolean cursorMoving = false;
    private boolean cursorMovingDown;
    /**
     * Holds the 10 KB blocks screen 10 allocates; emptied, with a gc hint, when screen 10 is left.
     */
    private Vector memoryBallast = new Vector();
    static Effect[] effects = new Effect[11];
    public static int itemCount = 0;
    public static Palette[] itemTypes = { new Palette(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }),
            new Palette(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }),
            new Palette(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }),
            new Palette(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }), new Palette(16777215),
            new Palette(16436746), new Palette(16771849) };

    static {
        int[] unusedPosX = { 43, 14, 48, 84, 150, 260, 283, 237, 196, 232 };
        int[] unusedPosY = { 190, 149, 156, 113, 73, 88, 131, 141, 193, 199 };
    }

    /**
     * Only stores the display and builds the key handler; resources come from loadResources and
     * screens from goToScreen.
     */
    public MainGame(Display2 display) {
        String[] introLines = { "",
                "\u54c6\u5566A\u68a6\u548c\u4ed6\u7684\u4f19\u4f34\u4eec\u4e3a\u4e86\u5bfb\u627e\u9057\u5931\u7684\u767e\u5b9d\u888b\uff0c\u6765\u5230\u4e86\u4f20\u8bf4\u4e2d\u7684\u53e4\u5df4\u6bd4\u4f26\u65f6\u671f\uff0c\u9047\u89c1\u4f7f\u7528\u5907\u7528\u767e\u5b9d\u888b\u9053\u5177\u7684\u795e\u79d8\u7ec4\u7ec7\u3002\u662f\u8c01\u5229\u7528\u4e86\u9057\u5931\u767e\u5b9d\u888b\u4e2d\u7684\u9053\u5177\uff1f\u80cc\u540e\u5230\u5e95\u6709\u7740\u600e\u4e48\u6837\u7684\u60ca\u5929\u9634\u8c0b\uff1f",
                "" };
        String[] menuLabels = { "\u6545\u4e8b\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u9053\u5177\u56fe\u9274",
                "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
        String[] testLabels = { "\u5b57\u4f53\u6d4b\u8bd5", "\u5185\u5b58\u6d4b\u8bd5", "\u952e\u503c\u6d4b\u8bd5",
                "\u4e2d\u65ad\u6d4b\u8bd5", "\u77ed\u4fe1\u6d4b\u8bd5", "\u58f0\u97f3\u6d4b\u8bd5" };
        canvas = display;
        currentScreen = -1;
        keyHandler = new ImageRes(this);
    }

    /**
     * Loads by screen group, screenCode / 10. Java integer division truncates toward zero, so
     * codes -9..9 all land in group 0, 20..29 in group 2 and 30..39 in group 3; group 1 and any
     * other group load nothing.
     */
    public final void loadResources(int screenCode) {
        switch (screenCode / 10) {
        case 0:
            if (frameBuffer == null) {
                frameBuffer = new int[900];
            }
            if (blankImage == null) {
                blankImage = Image.createImage(30, 30);
                blankImage.getGraphics().setColor(0);
                blankImage.getGraphics().fillRect(0, 0, 30, 30);
            }
            Display2.init();
            storyScreen = new StoryScreen(this);
            StoryScreen.loadGame();
            rawResources = new SpriteSheet("raw", 5, 0);
            helpPage1 = new ItemList(rawResources.getData(3));
            aboutText = new ItemList(rawResources.getData(0));
            helpPage0 = new ItemList(rawResources.getData(1));
            helpPage2 = new ItemList(rawResources.getData(4));
            // Page count rounds up: 40 lines give 40 / 16 = 2, and the remainder 8 adds one, so 3
            // pages.
            mapHeight = helpPage1.lineCount;
            totalPages = helpPage1.lineCount / 16;
            if (mapHeight % 16 != 0) {
                totalPages++;
            }
            rawResources.load();
            return;
        case 1:
            return;
        case 2:
            // The menu sheet is built only while null; after load each of its 54 images is
            // requested once before initSprites runs.
            if (SceneRenderer.uiSprite == null) {
                SceneRenderer.uiSprite = new SpriteSheet("mainmenu", 54, 108);
                SceneRenderer.uiSprite.load();
                for (int i = 0; i < 54; i++) {
                    SceneRenderer.uiSprite.getImage(i);
                }
                SceneRenderer.initSprites();
            }
            // Progress is read again on every group-2 load: record 114 slot 0 for the unlocked
            // level, record 146 slots 0..8 for the scores.
            unlockedLevel = Display2.loadRecord(114, 0);
            for (int i = 0; i < levelScores.length; i++) {
                levelScores[i] = Display2.loadRecord(146, i);
            }
            StoryScreen.loadGame();
            ImageDrawer.init();
            return;
        case 3:
            Popup.init();
            break;
        default:
            break;
        }
    }

    /**
     * Starts a charge for the current payStage with input disabled; handleKey re-enables it. Stage
     * 1 sends (2 - payAttempts) * 20 on the adView path, 40 on the first attempt and 20 on the
     * second, or pay(2, "01", "01") otherwise; stage 2 sends "10" or pay(1, "02", "02").
     */
    private void handlePayment() {
        Display2.setInputEnabled(false);
        switch (payStage) {
        case 1:
            if (debugMode && adView.getStatus() != 0) {
                adView.billing.send("02", new StringBuffer().append((2 - payAttempts) * 20).append("").toString());
                break;
            }
            payment.pay(2, "01", "01");
            return;
        case 2:
            if (debugMode && adView.getStatus() != 0) {
                adView.billing.send("02", "10");
                return;
            }
            payment.pay(1, "02", "02");
            break;
        default:
            break;
        }
    }

    /**
     * Payment outcome handler: -1 requests state 74; 1 applies a success for the current payStage,
     * requests the next dialog state and saves; any other key only re-enables input.
     */
    public final void handleKey(int key) {
        Display2.setInputEnabled(true);
        switch (key) {
        case -1:
            StoryScreen.requestState(74);
            return;
        case 1:
            switch (payStage) {
            case 1:
                payAttempts++;
                // Precedence makes this (debugMode && status == 1) || feeMode; either way the
                // stage counts as finished, so state 73 and the rewards below both follow from a
                // single payment.
                if (debugMode && adView.getStatus() == 1 || feeMode) {
                    payAttempts = 2;
                }
                // Example: a first success with neither condition leaves payAttempts at 1, so
                // state 72 asks for the second payment and no reward is applied yet.
                if (payAttempts < 2) {
                    StoryScreen.requestState(72);
                    break;
                }
                StoryScreen.requestState(73);
                break;
            case 2:
                StoryScreen.requestState(73);
                break;
            default:
                break;
            }
            switch (payStage) {
            case 1:
                // Stage 1 rewards apply only once both payments are in: energy 10, lives 2,
                // difficulty 2, and storyUnlocked set.
                if (payAttempts >= 2) {
                    Actor.energy = 10;
                    Actor.lives = 2;
                    SceneRenderer.initialLives = 2;
                    SceneRenderer.initialEnergy = 10;
                    difficultyFlag = 2;
                    storyUnlocked = true;
                }
                break;
            case 2:
                // Stage 2 clears the game-over flags of all three scene types and sets their tick
                // counters to 12, restoring 2 lives and 10 energy on the running level.
                difficultyFlag = 2;
                Actor.lives = 2;
                Actor.energy = 10;
                Actor.gameOver = false;
                SceneRenderer.initialLives = 2;
                StoryScene.frameTick = 12;
                SceneRenderer2.animTick2 = 12;
                StageScene.sceneTimer = 12;
                SceneRenderer.initialEnergy = 10;
                StoryScene.gameOver = false;
                SceneRenderer2.gameOverShown = false;
                StageScene.gameOver = false;
                break;
            default:
                break;
            }
            // Runs after every key-1 result, whichever stage applied.
            StoryScreen.saveGame();
            break;
        default:
            break;
        }
    }

    public final void resetInput() {
        Display2.clear(0);
    }

    public final void showText(String message) {
        drawFooterLeft(message, 16777215);
    }

    public final void showNotice(String text) {
        drawFooterRight(text, 16777215);
    }

    public final void setFlag(boolean enabled) {
        Display2.setInputEnabled(enabled);
    }

    /**
     * Input is re-enabled before queueing screen 32; the change itself happens at the next
     * updateScreen.
     */
    public final void showLoading() {
        Display2.setInputEnabled(true);
        goToScreen(32);
    }

    /**
     * Zeroes sceneTimer so the title's unfold starts at tick 0 once the change is applied.
     */
    public final void startGame() {
        Display2.setInputEnabled(true);
        sceneTimer = 0;
        goToScreen(2);
    }

    /**
     * Unlike startGame this queues no screen; the flag makes the next paintPauseMenu call restart
     * the music.
     */
    public final void resumeGame() {
        Display2.setInputEnabled(true);
        musicRestartRequested = true;
        sceneTimer = 0;
    }

    /**
     * Results 0 and 1 both call handlePayment again, so the charge is re-sent: 0 requests state 71
     * first, 1 shows a message through adView and requests state 80. Other results are ignored.
     */
    public final void onPayResult(int result) {
        if (result == 0) {
            StoryScreen.requestState(71);
            handlePayment();
            return;
        }
        if (result == 1) {
            adView.showMessage(0, "Q\u5e01\u652f\u4ed8\u4e2d...");
            StoryScreen.requestState(80);
            handlePayment();
        }
    }

    public final void openMenu() {
        StoryScreen.requestState(70);
    }

    /**
     * handleKey(1) applies the success and requests its own state; state 73 is requested after it,
     * so a stage-1 success that handleKey sends to 72 is followed by a request for 73.
     */
    public final void finishStage() {
        handleKey(1);
        StoryScreen.requestState(73);
    }

    public final void navigateTo(int screen) {
        goToScreen(screen);
    }

    /**
     * Draws the payment dialog for StoryScreen states 70..74 and handles its two buttons: the left
     * one at x 0..53 and the right one at x 187..240, both in the bottom 36 px. Each call reads
     * Display2.keyCode, so a press acts on the frame it arrives.
     */
    public final void paintMenu(Graphics g) {
        // The gs sheet is opened once; an exception from its constructor is printed and leaves
        // gsImages null.
        if (gsImages == null) {
            try {
                gsImages = new SpriteSheet("gs", 3, 3);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (gsImages != null) {
                    gsImages.load();
                }
            }
        }
        animFrame++;
        Display2.clear(16777215);
        Display2.graphics.setColor(0);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(34), 0, 0, 20);
        Display2.graphics.drawImage(gsImages.getImage(0), 120, 0, 17);
        // height is read from gsImages.lastImage after image 0 was fetched for the header, and the
        // text panel runs from there to y 284, leaving the 36 px button bar.
        int height = gsImages.lastImage.getHeight();
        Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 0, height, 240, 320 - height - 36);
        // Number of text lines that fit: 227 / fontHeight, e.g. 14 with a 16 px font.
        int i = 227;
        i /= Display2.fontHeight;
        switch (StoryScreen.currentState) {

        case 70:
            renderer.draw(6, height + 6, null);
            // The left button appears only when scroll + visible lines reaches lineCount; with 20
            // lines and 14 visible that is a scroll of 6 or more.
            if (renderer.scroll + i >= renderer.lineCount) {
                Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 0, 284, 53, 36);
                Display2.drawRegion(gsImages.getImage(2), 9, 293, 0, 0, 35, 18);
            }
            Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 187, 284, 53, 36);
            Display2.drawRegion(gsImages.getImage(2), 196, 293, 0, 18, 35, 18);
            switch (Display2.keyCode) {
            case -6:
            case 8976:
                // The left button is ignored while the list has more lines than fit and its end is
                // not yet showing, so the charge starts only after the whole text could be read.
                if (renderer.lineCount > i && renderer.scroll + i < renderer.lineCount) {
                    break;
                }
                StoryScreen.requestState(71);
                handlePayment();
                break;
            case -7:
            case 8977:
                StoryScreen.currentState = -1;
                // In stage 1 the target is 32 for selectedItem 2, else 22, and goToScreen runs
                // only in stage 1; stage 2 also clears stageLoaded, and both other branches
                // restart the music.
                int target = selectedItem == 2 && payStage == 1 ? 32 : payStage == 1 ? 22 : nextLevel;
                if (payStage == 1) {
                    goToScreen(target);
                } else if (payStage == 2) {
                    SceneRenderer.playScreenMusic();
                    stageLoaded = false;
                } else {
                    SceneRenderer.playScreenMusic();
                }
                selectedItem = -1;
                break;
            }
            break;
        case 71:
            // Activation wait: the clip widens by 9 px per step over four steps (54, 63, 72, 81
            // px), revealing the text a piece at a time.
            animFrame &= 3;
            g.setColor(0);
            g.setClip(84, 0, 54 + animFrame * 18 / 2, 320);
            g.drawString("\u6fc0\u6d3b\u4e2d...", 84, 160, 20);
            break;
        case 72:
            renderer.draw(6, height + 6, null);
            if (renderer.scroll + i >= renderer.lineCount) {
                Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 0, 284, 53, 36);
                Display2.drawRegion(gsImages.getImage(2), 9, 293, 0, 0, 35, 18);
            }
            Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 187, 284, 53, 36);
            Display2.drawRegion(gsImages.getImage(2), 196, 293, 0, 18, 35, 18);
            switch (Display2.keyCode) {
            case -6:
            case 8976:
                if (renderer.lineCount > i && renderer.scroll + i < renderer.lineCount) {
                    break;
                }
                StoryScreen.requestState(71);
                handlePayment();
                break;
            case -7:
            case 8977:
                StoryScreen.currentState = -1;
                int target = selectedItem == 2 && payStage == 1 ? 32 : payStage == 1 ? 22 : nextLevel;
                // Unlike state 70, stage 1 leaves to another screen here only for selectedItem 1
                // or 2.
                if (payStage == 1 && (selectedItem == 1 || selectedItem == 2)) {
                    goToScreen(target);
                } else if (payStage == 2) {
                    SceneRenderer.playScreenMusic();
                    stageLoaded = false;
                } else {
                    SceneRenderer.playScreenMusic();
                }
                StoryScreen.currentState = -1;
                selectedItem = -1;
                StoryScreen.currentState = -1;
                break;
            }
            break;
        case 73:
            // Finished dialog: only the right button, drawn from source y 54 of image 2. Stage 1
            // started from item 1 goes to screen 36; otherwise the music restarts, after clearing
            // stageLoaded in stage 2.
            renderer.draw(6, height + 6, null);
            Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 187, 284, 53, 36);
            Display2.drawRegion(gsImages.getImage(2), 196, 293, 0, 54, 35, 18);
            switch (Display2.keyCode) {
            case -7:
            case 8977:
                StoryScreen.currentState = -1;
                if (payStage == 1 && selectedItem == 1) {
                    goToScreen(36);
                } else {
                    if (payStage == 2) {
                        stageLoaded = false;
                    }
                    SceneRenderer.playScreenMusic();
                }
                selectedItem = -1;
                break;
            }
            break;
        // State 74 follows a -1 result: the left button retries through handlePayment once the
        // text has been seen, the right one gives up, going to the map in stage 1.
        case 74:
            renderer.draw(6, height + 6, null);
            if (renderer.scroll + i >= renderer.lineCount) {
                Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 0, 284, 53, 36);
                Display2.drawRegion(gsImages.getImage(2), 9, 293, 0, 36, 35, 18);
            }
            Popup.fillPanel(g, gsImages.getImage(1), 16777215, 100, 187, 284, 53, 36);
            Display2.drawRegion(gsImages.getImage(2), 196, 293, 0, 18, 35, 18);
            switch (Display2.keyCode) {
            case -6:
            case 8976:
                if (renderer.lineCount > i && renderer.scroll + i < renderer.lineCount) {
                    break;
                }
                StoryScreen.requestState(71);
                handlePayment();
                break;
            case -7:
            case 8977:
                StoryScreen.currentState = -1;
                if (payStage == 1) {
                    goToScreen(32);
                } else if (payStage == 2) {
                    SceneRenderer.playScreenMusic();
                    stageLoaded = false;
                } else {
                    SceneRenderer.playScreenMusic();
                }
                StoryScreen.currentState = -1;
                selectedItem = -1;
                break;
            }
            break;

        }
    }

    /**
     * Null strings draw nothing. A distinct outline colour is drawn at the four 1 px offsets
     * first, then the fill on top; equal colours skip the outline passes.
     */
    public static void drawOutlinedText(String s, int x, int y, int anchor, int fillColor, int outlineColor) {
        if (s == null)
            return;
        if (outlineColor != fillColor) {
            Display2.graphics.setColor(outlineColor);
            Display2.graphics.drawString(s, x - 1, y, anchor);
            Display2.graphics.drawString(s, x + 1, y, anchor);
            Display2.graphics.drawString(s, x, y - 1, anchor);
            Display2.graphics.drawString(s, x, y + 1, anchor);
        }
        Display2.graphics.setColor(fillColor);
        Display2.graphics.drawString(s, x, y, anchor);
    }

    /**
     * Writes record 114 slot 0 and flushes immediately.
     */
    public static void saveUnlockedLevel() {
        Display2.saveRecord(unlockedLevel, 114, 0);
        Display2.flushRecords();
    }

    /**
     * Only on screens 21..29; screen 23, for example, writes levelScores[2] into slot 2. Screen 20
     * has no slot and writes nothing.
     */
    public static void saveLevelScore() {
        if (SceneRenderer.inRange(21, 29, currentScreen)) {
            Display2.saveRecord(levelScores[currentScreen - 20 - 1], 146, currentScreen - 20 - 1);
            Display2.flushRecords();
        }
    }

    /**
     * The music call happens only when no StoryScreen state is showing, or the state is 37.
     * elapsedTime grows by the running interval while the timer runs; otherwise the -elapsedTime
     * term sets it to 0.
     */
    public final void onPause() {
        if (storyScreen == null || StoryScreen.currentState == -1 || StoryScreen.currentState == 37) {
            SceneRenderer.playScreenMusic();
        }
        paused = true;
        elapsedTime += timerRunning ? System.currentTimeMillis() - timerStart : -elapsedTime;
    }

    /**
     * Clears held keys and restarts the interval at the current time, so time spent paused is not
     * added by the next onPause.
     */
    public static void onResume() {
        Display2.stopSound();
        Display2.keyStates = 0;
        if (timerRunning) {
            timerStart = System.currentTimeMillis();
        } else {
            timerStart = 0L;
        }
    }

    /**
     * Applies a change queued by goToScreen and does nothing when none is pending. Order matters:
     * old-screen cleanup, then level save and sprite release, then the new screen's setup, then
     * the adView notice and keyHandler.onEnter.
     */
    public final void updateScreen() {
        if (pendingScreen < 0) {
            return;
        }
        previousScreen = currentScreen;
        currentScreen = pendingScreen;
        pendingScreen = -1;
        if (!screenChangeReady) {
            screenChangeReady = true;
            return;
        }
        blinkCounter = 0;
        scrollOffset = 0;
        keyHandler.onLeave();
        switch (previousScreen) {
        case 10:
            // Drops the memory test's blocks and asks for a collection.
            memoryBallast.removeAllElements();
            System.gc();
            break;
        case 32:
        case 36:
            // Screens 32 and 36 draw from the misc sheet; it is released when either is left.
            SceneRenderer.miscSprite.release();
            break;
        case 60:
            SceneRenderer.playScreenMusic();
            break;
        case 60000:
        case 60001:
            // Leaving 60000 or 60001 restarts music unless the title follows, since the title's
            // own setup below starts music anyway.
            if (currentScreen != 2) {
                SceneRenderer.playScreenMusic();
            }
            break;
        default:
            break;
        }
        // Entering a level: an unlockedLevel above 9 marks the story cleared and saves settings;
        // the game is always saved here and the menu sheet released if loaded.
        if (SceneRenderer.inRange(20, 29, currentScreen)) {
            if (unlockedLevel + 20 > 29) {
                storyCleared = true;
                StoryScreen.saveSettings();
            }
            StoryScreen.saveGame();
            if (SceneRenderer.uiSprite != null) {
                SceneRenderer.uiSprite.release();
            }
        }
        // Leaving a level releases its sprites, even when the next screen is another level.
        if (SceneRenderer.inRange(20, 29, previousScreen)) {
            SceneRenderer.releaseSprites();
        }
        // Every applied change resets elapsedTime and the scores before the new screen's setup.
        elapsedTime = 0L;
        SceneRenderer.resetScores();
        switch (currentScreen) {
        case 2:
            StoryScreen.loadSettings();
            // The packed codes are recomputed right after loadSettings, from the Platform flag and
            // storyCleared.
            menuOptionCodes = Platform.isNotN5800 ? storyCleared ? 435020481040L : 435020483488L : levelIndex < 9 ? 1699298208L : 1699295760L;
            SceneRenderer.playScreenMusic();
            // The first entry to the title creates the payment service and, with the Platform
            // flag, the network view; later entries reuse both.
            if (payment == null) {
                feeMode = STA.instance.getAppProperty("FeeMode").trim().equals("1");
                payment = new DefaultPayService(this);
                payment.init(STA.instance);
            }
            if (Platform.isNotN5800 && adView == null) {
                adView = new NetPlatform(STA.instance, STA.display, STA.gameCanvas, -6, -7, 240, 320, 28, 64, this);
            }
            break;
        case 3:
            sceneTimer = 0;
            break;
        case 7:
            Popup.reset();
            exitPending = false;
            confirmPending = false;
            sceneTimer = 0;
            break;
        case 10:
            // allocate filler blocks until the heap reaches the test size
            for (long total = Runtime.getRuntime().totalMemory(); total < 1843200L; total = Runtime.getRuntime().totalMemory()) {
                memoryBallast.addElement(new byte[10240]);
            }
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
            Display2.stopSound();
            levelMusicStarted = false;
            // Each level entry builds a fresh scene object. Screens 20, 22, 24, 25, 27 and 29
            // start a fade, while 21, 23, 26 and 28 do not; onSelectAction(11) repeats the same
            // mapping.
            SceneRenderer.nextLevel(currentScreen);
            switch (currentScreen) {
            case 20:
                SceneRenderer.startFade(false);
                rendererScene = new SceneRenderer2(1);
                break;
            case 21:
                rendererScene = new SceneRenderer2(1);
                break;
            case 22:
                SceneRenderer.startFade(false);
                stageScene = new StageScene(5);
                break;
            case 23:
                stageScene = new StageScene(3);
                break;
            case 24:
                SceneRenderer.startFade(false);
                rendererScene = new SceneRenderer2(2);
                break;
            case 25:
            case 29:
                SceneRenderer.startFade(false);
                storyScene = new StoryScene(1);
                break;
            case 26:
                stageScene = new StageScene(2);
                break;
            case 27:
                SceneRenderer.startFade(false);
                rendererScene = new SceneRenderer2(1);
                break;
            case 28:
                rendererScene = new SceneRenderer2(4);
                break;
            default:
                break;
            }
            break;
        case 30:
            sceneTimer = 0;
            break;
        // 36 resets bounceStep and then runs the setup of 32: game-over flags cleared, sound "1.2"
        // played, and outside demoMode the map selection jumps to unlockedLevel.
        case 36:
            bounceStep = 0;
        case 32:
            StoryScene.gameOver = false;
            SceneRenderer2.gameOverShown = false;
            StageScene.gameOver = false;
            SceneRenderer.playSound("1.2");
            if (!demoMode) {
                levelIndex = unlockedLevel;
            }
            break;
        case 34:
            sceneTimer = 0;
            break;
        case 35:
            initStars();
            sceneTimer = 0;
            break;
        // Screen 60 opens its sheet on every entry; an exception from the constructor is only
        // printed.
        case 60:
            Display2.stopSound();
            try {
                moreGamesImages = new SpriteSheet("moregame", 10, 10);
            } catch (Exception e) {
                e.printStackTrace();
            }
            moreGamesImages.load();
            moreGameIndex = 1;
            break;
        case 60000:
        case 60001:
            Display2.stopSound();
            break;
        default:
            break;
        }
        // adView is told about every applied change once it exists.
        if (Platform.isNotN5800 && adView != null) {
            adView.onScreenChanged(currentScreen);
        }
        keyHandler.onEnter();
    }

    /**
     * Help page with three tabs. On a level it draws only while helpShown is set; input is read
     * once the opening shutter has finished, from tick 12.
     */
    private void paintHelp() {
        if (SceneRenderer.inRange(20, 29, currentScreen) && !helpShown) {
            return;
        }
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(36), 0, 0, 20);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(35), 128, 34, 3);
        // Arrow pair animation: sceneTimer / 2 % 3 cycles through three poses, each held for two
        // frames.
        switch (sceneTimer / 2 % 3) {
        case 0:
            ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(15), 61, 22, 22, 0, 16, 23, 2);
            ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(15), 179, 22, 22, 0, 16, 23, 0);
            break;
        case 1:
            ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(15), 60, 22, 22, 0, 16, 23, 2);
            ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(15), 180, 22, 22, 0, 16, 23, 0);
            break;
        case 2:
            ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(15), 53, 22, 0, 0, 22, 23, 2);
            ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(15), 181, 22, 0, 0, 22, 23, 0);
            break;
        }
        // -7 starts the close at tick 10; the closing block further down advances it to 11 in the
        // same call.
        if (sceneTimer > 11 && !shutterClosing) {
            switch (Display2.keyCode) {
            case -7:
                shutterClosing = true;
                sceneTimer = 10;
                SceneRenderer.scrollOffset = 0;
                break;
            case -4:
            case 54:
                menuSelection++;
                SceneRenderer.scrollOffset = 0;
                break;
            case -3:
            case 52:
                menuSelection--;
                SceneRenderer.scrollOffset = 0;
                break;
            }
            // Tabs wrap: left from 0 gives 2, right from 2 gives 0.
            if (menuSelection < 0) {
                menuSelection = 2;
            }
            if (menuSelection > 2) {
                menuSelection = 0;
            }
        }
        ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(19), 128, 32, 0, 20 * menuSelection, 70, 20, 3);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(20), 235, 315, 40, 0);
        if (menuSelection == 2) {
            SceneRenderer.drawList(helpPage2, GameConfig.listX, GameConfig.listY, 169, 174, 0, 14517255);
        }
        if (menuSelection == 1) {
            SceneRenderer.drawList(helpPage1, GameConfig.listX, GameConfig.listY, 169, 174, 0, 14517255);
        }
        if (menuSelection == 0) {
            SceneRenderer.drawList(helpPage0, GameConfig.listX, GameConfig.listY, 169, 174, 0, 14517255);
        }
        // Opening shutter: image 33 is drawn bottom-left anchored (36) at 160 - (t / 2) * 26 with
        // a flipped copy at 160 + (t / 2) * 26, so the halves part by 26 px every two frames and
        // sit 130 px from the centre at t = 10.
        if (SceneRenderer.inRange(0, 11, sceneTimer) && !shutterClosing) {
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160 - sceneTimer / 2 * 26, 36);
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160 + sceneTimer / 2 * 26, 1);
        }
        if (shutterClosing) {
            ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(19), 128, 32, 0, 20 * menuSelection, 70, 20, 3);
            Display2.drawAnchored(SceneRenderer.uiSprite.getImage(20), 235, 315, 40, 0);
            if (SceneRenderer.inRange(11, 22, sceneTimer)) {
                // Closing shutter: the halves come in from the edges as (t - 11) / 2 * 26,
                // reaching 130 and 190 at t = 22; past 22 both are drawn at 160.
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, (sceneTimer - 11) / 2 * 26, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 320 - (sceneTimer - 11) / 2 * 26, 1);
            }
            if (sceneTimer > 22) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
                // On a level the page just clears helpShown so the pause menu returns; from the
                // title it queues the title with its opening shutter.
                if (SceneRenderer.inRange(20, 29, currentScreen)) {
                    helpShown = false;
                } else {
                    goToScreen(2);
                    transitionPending = true;
                }
                shutterClosing = false;
                sceneTimer = 0;
                return;
            }
            sceneTimer++;
            return;
        }
        sceneTimer++;
    }

    /**
     * Volume sub-page. volumeLevel is recomputed from Display2.volume every frame, so the volume is
     * the stored value. Level 0..3 maps to volume 80 - 80 * (3 - level) / 3, i.e. 0, 27, 54, 80,
     * and back by volume * 3 / 80 (27 gives 1, 54 gives 2, 80 gives 3).
     */
    private void paintVolume() {
        volumeLevel = Display2.volume * 3 / 80;
        // volumeLevel is refreshed before the early return, so it stays in step with
        // Display2.volume even while the page is hidden.
        if (SceneRenderer.inRange(20, 29, currentScreen) && !volumeShown) {
            return;
        }
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(36), 0, 0, 20);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(9), 120, 46, 33);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(32), 120, 160, 3);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(24), 120, 103, 40);
        SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(17), 80, 160, 30, 30, 7, 3);
        SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(17), 120, 160, 30, 30, 8, 3);
        SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(17), 160, 160, 30, 30, 9, 3);
        // Step 1 sits at x 80, 2 at 120 and 3 at 160 (above 2 adds 40, below 2 subtracts 40); step
        // 0 draws no highlight.
        if (volumeLevel > 0) {
            SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(17), 120 + (volumeLevel > 2 ? 40 : volumeLevel < 2 ? -40 : 0), 160, 30, 30, 3 + volumeLevel, 3);
        }
        for (int i = 0; i < 4; i++) {
            if (i != 0) {
                // Each step is raised by its number times 5 px; while menuSlide runs, the selected
                // one hops 3 px higher on even ticks and 1 px at tick 12.
                if (menuSlide && i == volumeLevel) {
                    SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(17), 120 + (volumeLevel > 2 ? 40 : volumeLevel < 2 ? -40 : 0), 160 - volumeLevel * 5 + (menuSlide ? (sceneTimer == 12 ? -1 : sceneTimer % 2 == 0 ? -3 : 0) : 0), 30, 30, i, 3);
                } else {
                    SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(17), 120 + (i > 2 ? 40 : i < 2 ? -40 : 0), 160 - i * 5, 30, 30, i, 3);
                }
            }
        }
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(20), 235, 315, 40, 0);
        // menuSlide ends once sceneTimer passes 21, about ten frames after a change sets it to 11.
        if (menuSlide) {
            if (sceneTimer == 12) {
                Display2.drawAnchored(SceneRenderer.uiSprite.getImage(16), 190, 160, 36, 1);
            } else {
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(16), 190, 160, 0);
            }
            if (sceneTimer > 21) {
                menuSlide = false;
            }
        } else {
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(16), 190, 160, 0);
        }
        if (shutterClosing) {
            if (SceneRenderer.inRange(11, 22, sceneTimer)) {
                // This close uses (t - 10), so at t = 11 the halves start at the very edges, 0 and
                // 320.
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, (sceneTimer - 10) / 2 * 26, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 320 - (sceneTimer - 10) / 2 * 26, 1);
            }
            if (sceneTimer > 22) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
                if (SceneRenderer.inRange(20, 29, currentScreen)) {
                    volumeShown = false;
                } else {
                    goToScreen(2);
                    transitionPending = true;
                }
                shutterClosing = false;
                sceneTimer = 0;
            }
            sceneTimer++;
            return;
        }
        // Input is read only once the opening shutter has finished, from tick 12.
        if (SceneRenderer.inRange(0, 11, sceneTimer)) {
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160 - sceneTimer / 2 * 26, 36);
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160 + sceneTimer / 2 * 26, 1);
        } else {
            switch (Display2.keyCode) {
            case -7:
                shutterClosing = true;
                sceneTimer = 10;
                break;
            case -4:
            case 54:
                menuSlide = true;
                volumeLevel++;
                volumeLevel = SceneRenderer.wrapLevel(0, 3, volumeLevel);
                // Example: one step up from 2 gives step 3 and volume 80 - 0 = 80; landing on 0
                // gives volume 80 - 80 = 0 and stops the sound. sceneTimer 11 restarts the hop
                // window without replaying the shutter.
                if ((Display2.volume = 80 - 80 * (3 - volumeLevel) / 3) == 0) {
                    Display2.stopSound();
                }
                SceneRenderer.playScreenMusic();
                sceneTimer = 11;
                break;
            case -3:
            case 52:
                menuSlide = true;
                volumeLevel--;
                volumeLevel = SceneRenderer.wrapLevel(0, 3, volumeLevel);
                if ((Display2.volume = 80 - 80 * (3 - volumeLevel) / 3) == 0) {
                    Display2.stopSound();
                }
                SceneRenderer.playScreenMusic();
                sceneTimer = 11;
                break;
            }
        }
        sceneTimer++;
    }

    /**
     * Respawns one star on the circle of radius 160 around (120, 160) at a random angle 0..359,
     * with a random line length 20..120 and one of two colours, the first when random(1, 10) is
     * below 6.
     */
    private void initStar(int index) {
        starAngle[index] = Display2.random(0, 359);
        starX[index] = MathUtil.cos(starAngle[index], 160) + 120;
        starY[index] = MathUtil.sin(starAngle[index], 160) + 160;
        starLength[index] = Display2.random(20, 120);
        starSpeed[index] = Display2.random(1, 2);
        starColor[index] = Display2.random(1, 10) < 6 ? 16248382 : 16777215;
    }

    /**
     * Arrays are allocated on the first call only; every call re-randomises all 30 stars.
     */
    private void initStars() {
        if (starX == null) {
            starAngle = new int[30];
            starX = new int[30];
            starY = new int[30];
            starLength = new int[30];
            starSpeed = new int[30];
            starColor = new int[30];
        }
        for (int i = 0; i < 30; i++) {
            initStar(i);
        }
    }

    /**
     * Each star is drawn as a 2 px thick line from its position along its angle, then pulled 50
     * units back toward the centre. angle / 90 picks the quadrant 0..3, and each quadrant respawns
     * the star once x or y reaches the centre line from its side; angle 30, for example, respawns
     * when y <= 160 or x <= 120.
     */
    private void paintStars(Graphics g) {
        for (int i = 0; i < starX.length; i++) {
            g.setColor(starColor[i]);
            int x = starX[i];
            int y = starY[i];
            int length = starLength[i];
            int angle = starAngle[i];
            Display2.graphics.drawLine(x, y, MathUtil.cos(angle, length) + x, MathUtil.sin(angle, length) + y);
            Display2.graphics.drawLine(x, y - 1, MathUtil.cos(angle, length) + x, MathUtil.sin(angle, length) + y - 1);
            starX[i] -= MathUtil.cos(starAngle[i], 50);
            starY[i] -= MathUtil.sin(starAngle[i], 50);
            switch (starAngle[i] / 90) {
            case 0:
                if (starY[i] <= 160 || starX[i] <= 120) {
                    initStar(i);
                }
                break;
            case 1:
                if (starY[i] <= 160 || starX[i] >= 120) {
                    initStar(i);
                }
                break;
            case 2:
                if (starY[i] >= 160 || starX[i] >= 120) {
                    initStar(i);
                }
                break;
            case 3:
                if (starY[i] >= 160 || starX[i] <= 120) {
                    initStar(i);
                }
                break;
            }
        }
    }

    /**
     * Item grid: 4 columns by 3 rows of 35 px cells holding icons 1..12. Select opens a
     * description page for the cell under the cursor, typed out over a dimmed screen with the
     * item's bar.
     */
    private void paintEncyclopedia() {
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(36), 0, 0, 20);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(9), 120, 46, 33);
        // Column plus four per row, 1-based: gridX 120 and gridY 115 give 70 / 35 + 1 + (35 / 35
        // << 2) = 2 + 1 + 4 = 7.
        gridIndex = (gridX - 50) / 35 + 1 + ((gridY - 80) / 35 << 2);
        int startY = 80;
        int startX = 50;
        Display2.graphics.setColor(0);
        // Four horizontal rules and five vertical ones outline the 4 x 3 cells.
        for (int i = 0; i < 5; i++) {
            if (i < 4) {
                SceneRenderer.drawHorizontalBar(Display2.graphics, startX, startY + i * 35, 143, 3);
            }
            SceneRenderer.drawVerticalBar(Display2.graphics, startX + i * 35, startY, 108, 3);
        }
        for (int i = 0; i < 12; i++) {
            // Icon i sits 17 px inside its cell corner: x 67 + col * 35, y 97 + row * 35.
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(12), 67 + i % 4 * 35, 97 + i / 4 * 35, 24, 24, i + 1, 3);
        }
        if (!pageOpen) {
            switch (Display2.keyCode) {
            case -7:
                goToScreen(2);
                break;
            case -5:
            case 53:
                if (gridIndex < 13) {
                    pageOpen = true;
                    SceneRenderer.slideShowing = true;
                    sceneTimer = 0;
                }
                break;
            case -4:
            case 54:
                gridX += 35;
                break;
            case -3:
            case 52:
                gridX -= 35;
                break;
            case -2:
            case 56:
                gridY += 35;
                break;
            case -1:
            case 50:
                gridY -= 35;
                break;
            }
        }
        // Clamping keeps the cursor on the 12 cells (x 50..155, y 80..150), so gridIndex stays
        // within 1..12 for itemTexts and itemBarLengths.
        gridX = SceneRenderer.clampInt(50, 155, gridX);
        gridY = SceneRenderer.clampInt(80, 150, gridY);
        Display2.graphics.setColor(16385285);
        SceneRenderer.drawFrame(Display2.graphics, gridX, gridY, 35, 35, 3);
        if (pageOpen) {
            // Closing the page sets sceneTimer to 12, past the opening shutter's ticks 0..11, so
            // the grid does not replay it.
            if (Display2.keyCode == -7) {
                pageOpen = false;
                SceneRenderer.slideShowing = false;
                sceneTimer = 12;
            }
            if (dimImage == null) {
                dimImage = Image.createImage(240, 320);
                dimImage.getGraphics().fillRect(0, 0, 240, 320);
            }
            Display2.graphics.drawImage(SceneRenderer.withAlpha(dimImage, 153), 0, 0, 20);
            // sceneTimer counts typed characters from 0 at opening; once it passes the text length
            // the full text stays.
            if (sceneTimer <= itemTexts[gridIndex - 1].length()) {
                SceneRenderer.drawWrappedText(itemTexts[gridIndex - 1], 11, 0, sceneTimer, 10, 120, 16777215);
            } else {
                SceneRenderer.drawWrappedText(itemTexts[gridIndex - 1], 11, 0, itemTexts[gridIndex - 1].length(), 10, 120, 16777215);
            }
            SceneRenderer.drawHud(Display2.graphics, gridIndex, itemBarLengths[gridIndex - 1], 100);
        }
        if (!pageOpen && SceneRenderer.inRange(0, 11, sceneTimer)) {
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160 - sceneTimer / 2 * 26, 36);
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160 + sceneTimer / 2 * 26, 1);
        }
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(20), 235, 315, 40, 0);
        sceneTimer++;
    }

    /**
     * Story intro in three phases, checked latest first: star field, intro text, dialog. The
     * dialog shows its next line each time the current one is dismissed, and -7 after tick 11
     * skips straight to the star field.
     */
    private void paintStoryIntro() {
        if (starFieldRunning) {
            paintStars(Display2.graphics);
            Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(32), 120, 160, 3);
            // After 50 frames the star field switches to its closing shutter, ticks 11..22, and
            // then queues the world map at unlockedLevel clamped to 0..9.
            if (sceneTimer > 50 && !introFinished) {
                introFinished = true;
                sceneTimer = 11;
            }
            if (introFinished) {
                if (SceneRenderer.inRange(11, 22, sceneTimer)) {
                    Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, (sceneTimer - 10) / 2 * 26, 36);
                    Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 320 - (sceneTimer - 10) / 2 * 26, 1);
                }
                if (sceneTimer > 22) {
                    Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
                    Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
                    goToScreen(32);
                    levelIndex = unlockedLevel;
                    levelIndex = SceneRenderer.clampInt(0, unlockedLevel, levelIndex);
                    levelIndex = SceneRenderer.clampInt(0, 9, levelIndex);
                    sceneTimer = 0;
                }
            }
            SceneRenderer.updateFade();
            sceneTimer++;
            return;
        }
        // The text phase types from tick 10, showing sceneTimer - 9 characters. With text length L
        // the fade-out starts at tick L + 10 and the star field 9 frames later, e.g. L = 40 gives
        // 50 and 59.
        if (introTextRunning && sceneTimer > 9) {
            Display2.clear(0);
            if (sceneTimer - 9 <= introText.length()) {
                SceneRenderer.drawWrappedText(introText, 11, 0, sceneTimer - 9, 10, 60, 16777215);
            } else {
                SceneRenderer.drawWrappedText(introText, 11, 0, introText.length(), 10, 60, 16777215);
            }
            if (sceneTimer == introText.length() + 10) {
                SceneRenderer.startFade(true);
            }
            if (sceneTimer == introText.length() + 10 + 9) {
                initStars();
                sceneTimer = 0;
                starFieldRunning = true;
                SceneRenderer.startFade(false);
            }
            SceneRenderer.updateFade();
            sceneTimer++;
            return;
        }
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(33), 0, 0, 20);
        if (SceneRenderer.textHidden) {
            switch (dialogLine) {
            case 1:
                SceneRenderer.showText("\u54c6\u5566A\u68a6\uff0c\u53d1\u751f\u4ec0\u4e48\u4e86\uff1f", 10, 275);
                dialogLine++;
                break;
            case 2:
                SceneRenderer.showText("\u545c\u545c\uff0c\u4eba\u5bb6\u53bb\u672a\u6765\u4ea4\u9001\u201c\u767e\u5b9d\u888b\u201d\u8fdb\u884c\u4f8b\u884c\u68c0\u67e5\uff0c\u56de\u6765\u65f6\u6b63\u51c6\u5907\u628a\u201c\u767e\u5b9d\u888b\u201d\u6234\u4e0a\uff0c\u7a81\u7136\u4ece\u65f6\u5149\u673a\u91cc\u7a9c\u51fa\u4e00\u53ea\u8001\u9f20\uff01", 10, 275);
                dialogLine++;
                break;
            case 3:
                SceneRenderer.showText("\u54c8\u54c8\uff0c\u4f60\u662f\u6700\u6015\u8001\u9f20\u7684\u4e86\uff0c\u540e\u6765\u600e\u4e48\u6837\u4e86\u5462\uff1f", 10, 275);
                dialogLine++;
                break;
            case 4:
                SceneRenderer.showText("\u5907\u7528\u201c\u767e\u5b9d\u888b\u201d\u88ab\u6211\u5931\u624b\u6389\u5165\u672a\u77e5\u7684\u65f6\u7a7a\u91cc\u53bb\u4e86\u2026", 10, 275);
                dialogLine++;
                break;
            case 5:
                SceneRenderer.showText("\u90a3\u6ca1\u5173\u7cfb\u554a\uff0c\u4e22\u5931\u7684\u53ea\u662f\u5907\u7528\u7684\u800c\u5df2\u5566\u3002", 10, 275);
                dialogLine++;
                break;
            case 6:
                SceneRenderer.showText("\u4e0d\u662f\u8fd9\u6837\u7684\uff0c\u5982\u679c\u88ab\u574f\u4eba\u6361\u53bb\u5229\u7528\uff0c\u4f1a\u6539\u53d8\u5386\u53f2\u548c\u672a\u6765\uff0c\u5e26\u6765\u65f6\u7a7a\u707e\u96be\u7684\u554a\uff01\u54c6\u5566\u7f8e\u5df2\u7ecf\u5728\u672a\u6765\u4e16\u754c\u7269\u54c1\u9057\u5931\u5904\u5e2e\u6211\u6253\u542c\u4e0b\u843d\u4e86\u5462\u3002", 10, 275);
                dialogLine++;
                break;
            case 7:
                SceneRenderer.showText("\u539f\u6765\u662f\u8fd9\u6837\u554a\u3002", 10, 275);
                dialogLine++;
                break;
            case 8:
                SceneRenderer.showText("\u54e5\u54e5\uff0c\u4f60\u5b89\u6392\u6211\u7684\u4e8b\u60c5\uff0c\u6211\u5df2\u7ecf\u67e5\u6e05\u695a\u4e86\u3002", 10, 275);
                dialogLine++;
                break;
            case 9:
                SceneRenderer.showText("\u600e\u4e48\u6837\uff1f", 10, 275);
                dialogLine++;
                break;
            case 10:
                SceneRenderer.showText("\u6709\u4eba\u5728\u516c\u5143\u524d3500\u5e74\u7684\u53e4\u5df4\u6bd4\u4f26\u6361\u5230\u4e00\u4e9b\u767e\u5b9d\u888b\u9057\u5931\u7269\uff0c\u5907\u7528\u201c\u767e\u5b9d\u888b\u201d\u5e94\u8be5\u662f\u6389\u843d\u5728\u4e86\u53e4\u5df4\u6bd4\u4f26\u5462\u3002", 10, 275);
                dialogLine++;
                break;
            case 11:
                SceneRenderer.showText("\u592a\u597d\u4e86\u3002", 10, 275);
                dialogLine++;
                break;
            case 12:
                SceneRenderer.showText("\u6211\u8fd8\u5e26\u56de\u4e86\u4f60\u7684\u201c\u767e\u5b9d\u888b\u201d\uff0c\u5df2\u7ecf\u68c0\u67e5\u5b8c\u6bd5\uff0c\u8d76\u5feb\u6234\u4e0a\u5427\u3002\u6069\uff0c\u6211\u8fd8\u8981\u8d76\u5feb\u56de\u53bb\uff0c\u5e2e\u4f60\u5411\u65f6\u7a7a\u8b66\u5bdf\u62a5\u6848\uff0c\u5148\u8d70\u4e86\u54e6~", 10, 275);
                dialogLine++;
                break;
            case 13:
                SceneRenderer.showText("\u8c22\u8c22\u4f60\uff0c\u54c6\u5566\u7f8e\u3002", 10, 275);
                dialogLine++;
                break;
            case 14:
                SceneRenderer.showText("\u6559\u79d1\u4e66\u4e0a\u8bf4\uff0c\u53e4\u5df4\u6bd4\u4f26\u662f\u56db\u5927\u6587\u660e\u53e4\u56fd\u4e4b\u4e00\uff0c\u4ed6\u4eec\u66fe\u7ecf\u5efa\u7b51\u4e86\u6709\u540d\u7684\u7a7a\u4e2d\u82b1\u56ed\uff0c\u4e00\u5b9a\u5f88\u795e\u5947\u5427\u3002\u6211\u4eec\u5feb\u70b9\u53bb\u5bfb\u627e\u5427\u3002", 10, 275);
                dialogLine++;
                break;
            case 15:
                SceneRenderer.showText("\u7b49\u4e00\u7b49\uff0c\u6211\u5148\u53bb\u5f00\u95e8\u3002", 10, 275);
                dialogLine++;
                break;
            case 16:
                SceneRenderer.showText("\u662f\u4f60\u4eec\u554a\u3002", 10, 275);
                dialogLine++;
                break;
            case 17:
                SceneRenderer.showText("\u5927\u96c4\uff0c\u4e00\u8d77\u51fa\u53bb\u73a9\u5427\u3002", 10, 275);
                dialogLine++;
                break;
            case 18:
                SceneRenderer.showText("\u4e0d\u884c\uff0c\u54c6\u5566A\u68a6\u7684\u5907\u7528\u767e\u5b9d\u888b\u4e0d\u5c0f\u5fc3\u4e22\u5728\u522b\u7684\u65f6\u7a7a\u91cc\uff0c\u6211\u4eec\u6b63\u51c6\u5907\u53bb\u5bfb\u627e\u3002", 10, 275);
                dialogLine++;
                break;
            case 19:
                SceneRenderer.showText("\u53ef\u4ee5\u53bb\u5176\u4ed6\u65f6\u7a7a\u73a9\uff1f\u5c45\u7136\u6562\u4e0d\u53eb\u4e0a\u6211\uff01\uff01", 10, 275);
                dialogLine++;
                break;
            case 20:
                SceneRenderer.showText("\u554a\uff0c\u90a3...\u5927\u5bb6\u4e00\u8d77\u53bb\u5427\u2026", 10, 275);
                dialogLine++;
                break;
            case 21:
                SceneRenderer.showText("\u2026\u2026", 10, 275);
                dialogLine++;
                break;
            case 22:
                SceneRenderer.showText("\u54c6\u5566A\u68a6\uff0c\u6211\u4eec\u4e5f\u5e2e\u4f60\u53bb\u5bfb\u627e\u767e\u5b9d\u888b\u5427\u3002", 10, 275);
                dialogLine++;
                break;
            case 23:
                SceneRenderer.showText("\u597d\u554a\uff0c\u90a3\u6211\u4eec\u51fa\u53d1\u5427\u3002", 10, 275);
                dialogLine++;
                break;
            case 24:
                SceneRenderer.startFade(true);
                introTextRunning = true;
                sceneTimer = 0;
                dialogLine++;
                break;
            }
        }
        if (!SceneRenderer.textHidden && dialogLine < 25) {
            switch (dialogLine) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 10:
                SpriteBank.sprites[SpriteBank.indexOf(sceneTimer % 2 == 0 ? 69 : 70)].drawLayer(dialogLine % 2 != 0, dialogLine % 2 == 0 ? 40 : 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(dialogPortraits[dialogLine - 1])].mapHeight / 2);
                break;
            default:
                SpriteBank.sprites[SpriteBank.indexOf(dialogPortraits[dialogLine - 1])].drawLayer(dialogLine % 2 != 0, dialogLine % 2 == 0 ? 40 : 200, 262 - SpriteBank.sprites[SpriteBank.indexOf(dialogPortraits[dialogLine - 1])].mapHeight / 2);
                break;
            }
            Display2.graphics.drawImage(SceneRenderer.gutSprite.getImage(34), 0, 320, 36);
        }
        SceneRenderer.updateText(SceneRenderer.currentText, 638235, sceneTimer);
        // The opening shutter runs while no fade is active; at tick 11 it shows the first line and
        // sets dialogLine to 1.
        if (SceneRenderer.inRange(0, 11, sceneTimer) && !SceneRenderer.fading) {
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160 - sceneTimer / 2 * 26, 36);
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160 + sceneTimer / 2 * 26, 1);
            if (sceneTimer == 11) {
                SceneRenderer.showText("\u7cdf\u7cd5\u5566\uff0c\u7cdf\u7cd5\u5566!", 10, 275);
                dialogLine++;
            }
        }
        // Skip: jumps to the star field with a fade-in and drops the current text.
        if (sceneTimer > 11 && Display2.keyCode == -7) {
            initStars();
            sceneTimer = 0;
            starFieldRunning = true;
            SceneRenderer.startFade(false);
            SceneRenderer.textHidden = true;
            SceneRenderer.currentText = null;
        }
        // The skip hint shows on four frames of every eight, when sceneTimer / 4 is odd.
        if (sceneTimer / 4 % 2 == 1) {
            SceneRenderer.drawOutlinedText("\u6309\u53f3\u8f6f\u952e\u8df3\u8fc7\u5267\u60c5", 12182521, 24238, 120, 160, 33);
        }
        SceneRenderer.updateFade();
        sceneTimer++;
    }

    /**
     * After 30 frames of star field a fade-out starts and sceneTimer resets; once it exceeds 8,
     * storyCleared is saved and the title queued.
     */
    private void paintEnding() {
        Display2.clear(0);
        paintStars(Display2.graphics);
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(32), 120, 160, 3);
        if (sceneTimer > 30 && !endingRunning) {
            endingRunning = true;
            SceneRenderer.startFade(true);
            sceneTimer = 0;
        }
        if (endingRunning && sceneTimer > 8) {
            storyCleared = true;
            StoryScreen.saveSettings();
            goToScreen(2);
            sceneTimer = 0;
            endingRunning = false;
        }
        SceneRenderer.updateFade();
        sceneTimer++;
    }

    /**
     * Sprite 252, frames 21..24, each held two ticks, drawn 23 px above the point.
     */
    private static void drawBubble(int tick, int x, int y) {
        SpriteBank.sprites[SpriteBank.indexOf(252)].drawLayerIndexed(true, x, y - 23, tick / 2 % 4 + 21);
    }

    /**
     * Frame level + 1 of a strip of 91x17 cells, so level n shows frame n + 1.
     */
    private static void drawSplash(int level, int x, int y) {
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(35), x, 20, 3);
        SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(38), x - 45, 12, 91, 17, level + 1, 0);
    }

    /**
     * Second reset dialog, drawn only while resetConfirmShown. Left and right toggle the selection
     * and keep it open; select closes it, resetting progress and folding the menu only when
     * yesSelected is false. Touch codes 2000 and 2001 each stand for one button: a first touch
     * selects it, a second touch activates it.
     */
    private void updateResetConfirm() {
        if (!resetConfirmShown) {
            return;
        }
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(50), 120, 160, 3);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(53), 120, 160, 33);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(51), 120, 160, 17);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(30), 65, 200, 17);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(30), 175, 200, 17);
        SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(21), 175, 200, 20, 21, yesSelected ? 4 : 2, 17);
        SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(21), 65, 200, 20, 21, yesSelected ? 1 : 3, 17);
        switch (Display2.keyCode) {
        case -5:
        case 53:
            if (!yesSelected) {
                resetProgress();
                menuClosing = true;
                sceneTimer = 0;
            }
            break;
        case -4:
        case -3:
        case 52:
        case 54:
            yesSelected = !yesSelected;
            return;
        case 2000:
            if (yesSelected) {
                yesSelected = false;
                return;
            }
            resetProgress();
            menuClosing = true;
            sceneTimer = 0;
            break;
        case 2001:
            if (!yesSelected) {
                yesSelected = true;
                return;
            }
            break;
        default:
            return;
        }
        resetConfirmShown = false;
    }

    /**
     * Clears unlocked level and scores and writes both records: every score slot here, since
     * saveLevelScore writes a score record only while a level screen 21..29 is current.
     */
    private void resetProgress() {
        unlockedLevel = 0;
        for (int i = 0; i < levelScores.length; i++) {
            levelScores[i] = 0;
            Display2.saveRecord(0, 146, i);
        }
        saveUnlockedLevel();
        saveLevelScore();
    }

    /**
     * Three balloons circle the map: around (100, 150) with cos radius 100 and sin radius 50, (50,
     * 50) with 50 and 10, and (161, 42) with 70 and 20, the third with a falling angle. Each
     * alternates frames every two calls while its angle lies in the given range.
     */
    private void updateBalloons() {
        drawTile(SceneRenderer.miscSprite.getImage(39), balloonX[0], balloonY[0], 18, 9, SceneRenderer.inRange(100, 225, balloonAngle[0]) && balloonAngle[0] / 4 % 2 == 0 ? 6 : 5, 20);
        drawTile(SceneRenderer.miscSprite.getImage(39), balloonX[1], balloonY[1], 18, 9, SceneRenderer.inRange(0, 90, balloonAngle[1]) && balloonAngle[1] / 4 % 2 == 0 ? 2 : 1, 20);
        drawTile(SceneRenderer.miscSprite.getImage(39), balloonX[2], balloonY[2], 18, 9, SceneRenderer.inRange(0, 90, balloonAngle[2]) && balloonAngle[2] / 4 % 2 == 0 ? 4 : 3, 20);
        balloonAngle[0] += 2;
        balloonAngle[1] += 2;
        balloonAngle[2] -= 2;
        if (balloonAngle[1] >= 360) {
            balloonAngle[1] = 0;
        }
        if (balloonAngle[0] >= 360) {
            balloonAngle[0] = 0;
        }
        // The third angle wraps from 0 or below back to 359.
        if (balloonAngle[2] <= 0) {
            balloonAngle[2] = 359;
        }
        balloonX[0] = 100 + MathUtil.cos(balloonAngle[0], 100);
        balloonY[0] = 150 + MathUtil.sin(balloonAngle[0], 50);
        balloonX[1] = 50 + MathUtil.cos(balloonAngle[1], 50);
        balloonY[1] = 50 + MathUtil.sin(balloonAngle[1], 10);
        balloonX[2] = 161 + MathUtil.cos(balloonAngle[2], 70);
        balloonY[2] = 42 + MathUtil.sin(balloonAngle[2], 20);
    }

    /**
     * World map. Input waits for the opening shutter, ticks 0..11; left and right move the
     * selection with a splash slide, select enters a level through the closing shutter, and -7
     * returns to the title.
     */
    private void paintWorldMap() {
        Display2.clear(897279);
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(34), 0, 320, 36);
        updateBalloons();
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(37), cloudX, cloudY, 20);
        Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(36), cloudX2, cloudY2, 20);
        cloudX -= 3;
        cloudX2 -= 2;
        if (cloudX < -80) {
            cloudX = Display2.random(250, 270);
            cloudY = Display2.random(10, 100);
        }
        if (cloudX2 < -50) {
            cloudX2 = Display2.random(250, 270);
            cloudY2 = Display2.random(10, 100);
        }
        // demoMode skips marker 0. A marker uses image 68 when storyCleared; otherwise image 67 in
        // demoMode without storyUnlocked or past unlockedLevel, and 68 else. Java evaluates the
        // image argument before x and y, so lastImage is read after that getImage call.
        for (int i = demoMode ? 1 : 0; i < 10; i++) {
            if (i != levelIndex) {
                Display2.graphics.drawImage(storyCleared ? SceneRenderer.miscSprite.getImage(68) : demoMode && !storyUnlocked || i > unlockedLevel ? SceneRenderer.miscSprite.getImage(67) : SceneRenderer.miscSprite.getImage(68),
                        levelPosX[i] - (SceneRenderer.miscSprite.lastImage.getWidth() >> 1), levelPosY[i] - SceneRenderer.miscSprite.lastImage.getHeight(), 20);
            }
        }
        drawBubble(sceneTimer, levelPosX[levelIndex], levelPosY[levelIndex]);
        if (menuSlide) {
            // Splash slide: steps 0..3 move x from -60 by 42 px a step (-60, -18, 24, 66), steps
            // 4..7 wobble between 117 and 123, and then it settles at 120.
            if (SceneRenderer.inRange(0, 3, slideStep)) {
                drawSplash(levelIndex, -60 + slideStep * 126 / 3, 20);
            }
            if (SceneRenderer.inRange(4, 7, slideStep)) {
                drawSplash(levelIndex, 120 + ((slideStep - 4) % 2 == 0 ? -3 : 3), 20);
            }
            slideStep++;
            if (slideStep > 7) {
                drawSplash(levelIndex, 120, 20);
                slideStep = 0;
                menuSlide = false;
            }
        } else {
            drawSplash(levelIndex, 120, 20);
            if (demoMode) {
                // The score slot for level index n is n - 1, the slot screen 20 + n saves to.
                int prevLevel = levelIndex > 0 ? levelIndex - 1 : 0;
                SceneRenderer.drawOutlinedText(new StringBuffer().append("\u672c\u5173\uff1a").append(levelScores[prevLevel]).toString(), 16776992, 13518848, 6, 50, 20);
                int total = 0;
                for (int i = 0; i < levelScores.length; i++) {
                    total += levelScores[i];
                }
                SceneRenderer.drawOutlinedText(new StringBuffer().append("\u603b\u5206\uff1a").append(total).toString(), 16776992, 13518848, 6, 70, 20);
            }
        }
        if (levelEntering) {
            if (SceneRenderer.inRange(11, 22, sceneTimer)) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, (sceneTimer - 10) / 2 * 26, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 320 - (sceneTimer - 10) / 2 * 26, 1);
            }
            if (sceneTimer > 22) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
                switch (levelIndex) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    goToScreen(20 + levelIndex);
                    break;
                }
                levelEntering = false;
                sceneTimer = 0;
            }
            sceneTimer++;
            return;
        }
        if (SceneRenderer.inRange(0, 11, sceneTimer)) {
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160 - sceneTimer / 2 * 26, 36);
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160 + sceneTimer / 2 * 26, 1);
        } else {
            if (!Popup.isShowing()) {
                switch (Display2.keyCode) {
                case -5:
                case 53:
                    // The entry check applies only in demoMode before the story is cleared:
                    // storyUnlocked is required, and the level must not lie past unlockedLevel.
                    if (!storyCleared && demoMode) {
                        if (!storyUnlocked) {
                            Popup.showToast("\u8bf7\u5148\u8fdb\u5165\u6545\u4e8b\u6a21\u5f0f\u719f\u6089\u6e38\u620f", -1, 268435454);
                            break;
                        }
                        if (levelIndex > unlockedLevel) {
                            Popup.showToast("\u8bf7\u5148\u8fdb\u5165\u6545\u4e8b\u6a21\u5f0f\u89e3\u9501\u672c\u5173", -1, 268435454);
                            break;
                        }
                    }
                    levelEntering = true;
                    sceneTimer = 10;
                    break;
                case -4:
                case 54:
                    menuSlide = true;
                    slideStep = 0;
                    levelIndex++;
                    break;
                case -3:
                case 52:
                    levelIndex--;
                    menuSlide = true;
                    slideStep = 0;
                    break;
                }
            }
            Display2.drawAnchored(SceneRenderer.uiSprite.getImage(20), 235, 315, 40, 0);
            if (Display2.keyCode == -7) {
                goToScreen(2);
            }
            // Wrap rules: demoMode keeps 1..9; story mode keeps 0..max, with max 9 when
            // storyCleared, else unlockedLevel. With unlockedLevel 3, right from 3 gives 0 and
            // left from 0 gives 3.
            if (demoMode) {
                if (levelIndex > 9) {
                    levelIndex = 1;
                }
                if (levelIndex <= 0) {
                    levelIndex = 9;
                }
            } else {
                if (levelIndex > (storyCleared ? 9 : unlockedLevel)) {
                    levelIndex = 0;
                }
                if (levelIndex < 0) {
                    levelIndex = storyCleared ? 9 : unlockedLevel;
                }
            }
        }
        sceneTimer++;
    }

    /**
     * Only queues the change; updateScreen performs it later. The per-screen HUD flags and load
     * counters are reset here, before pendingScreen is set, so the next screen never starts with
     * the old loading bar or loaded state. Calling this twice in one frame keeps only the last
     * target.
     */
    public static void goToScreen(int targetScreen) {
        SceneRenderer.saveBest();
        SceneRenderer.elapsedStarted = false;
        SceneRenderer.elapsedSeconds = 0;
        SceneRenderer.slideShowing = false;
        stageLoaded = false;
        SceneRenderer.jumpScrollY = 0;
        switch (targetScreen) {
        case 2:
            StoryScene.gameOver = false;
            SceneRenderer2.gameOverShown = false;
            StageScene.gameOver = false;
            StoryScreen.saveGame();
            // Returning to the title plays sound "1.1" only when coming from a level, the ending
            // (35) or the map screens 32 and 36.
            if (!SceneRenderer.inRange(20, 29, currentScreen) && currentScreen != 35 && currentScreen != 32 && currentScreen != 36) {
                break;
            }
            SceneRenderer.playSound("1.1");
            break;
        case 32:
        case 36:
            StoryScene.gameOver = false;
            SceneRenderer2.gameOverShown = false;
            StageScene.gameOver = false;
            StoryScreen.saveGame();
            break;
        default:
            break;
        }
        SceneRenderer2.debugMode2 = false;
        loadStep = 0;
        loadProgress = 0;
        stageLoaded = false;
        screenChangeReady = true;
        pendingScreen = targetScreen;
    }

    /**
     * Top-left anchored (20) at (6, 301) in the given colour.
     */
    public static void drawFooterLeft(String text, int color) {
        Display2.graphics.setColor(color);
        Display2.graphics.drawString(text, 6, 301, 20);
    }

    /**
     * Top-right anchored (24) at (234, 301), the right end of the footer line.
     */
    public static void drawFooterRight(String text, int color) {
        Display2.graphics.setColor(16777215);
        Display2.graphics.drawString(text, 234, 301, 24);
    }

    /**
     * platformRequest may throw. With exitAfterRequest the finally block always destroys and exits
     * the app and returns, whether the request succeeded or failed. Otherwise control falls
     * through to stop the sound and refresh the display.
     */
    private void openUrl(String url, boolean exitAfterRequest) {
        try {
            STA.instance.platformRequest(url);
        } catch (Exception e) {
            if (exitAfterRequest) {
                STA.instance.destroyApp(false);
                STA.instance.notifyDestroyed();
                return;
            }
            if ("Nokia".startsWith("sonyericsson")) {
                goToScreen(2);
                shutterClosing = false;
                menuClosing = false;
                SceneRenderer.scrollOffset = 0;
                Display2.keyCode = Display2.NO_KEY;
                canvas.hideNotify();
                return;
            }
        } finally {
            if (exitAfterRequest) {
                STA.instance.destroyApp(false);
                STA.instance.notifyDestroyed();
                return;
            }
        }
        Display2.stopSound();
        Display2.refresh();
    }

    /**
     * Per-call entry point. Order: adView takeover, StoryScreen dialogs, level music start, pause
     * capture, the current screen's update and draw, then level popups and pause menu, the pause
     * key, adView overlay, key handler, popups, and deferred sheet releases.
     */
    public final void paintGame(Graphics g) {
        // The font is reset on each call since screen 9 can switch Display2.graphics to another
        // font.
        Display2.graphics.setFont(fontSmall);
        SceneRenderer.noop();
        if (Platform.isNotN5800 && adView != null && adView.visible) {
            adView.paint(g);
            return;
        }
        // StoryScreen dialogs take precedence: a pending state is applied first, and while any
        // state is current or pending the screen below is neither updated nor drawn.
        if (storyScreen != null) {
            if (StoryScreen.pendingState != -1) {
                storyScreen.advanceState();
            }
            if (StoryScreen.currentState != -1) {
                storyScreen.paintStory(g);
                Popup.paint(g);
            }
            if (StoryScreen.currentState != -1 || StoryScreen.pendingState != -1) {
                return;
            }
        }
        // The first frame a level screen finishes loading (loadProgress reached 60) calls
        // playScreenMusic once, which starts the level's music. levelMusicStarted is reset on each
        // level entry.
        if (SceneRenderer.inRange(20, 29, currentScreen) && !levelMusicStarted && loadProgress >= 60) {
            SceneRenderer.playScreenMusic();
            levelMusicStarted = true;
        }
        SceneRenderer.listDrawn = false;
        // Capture frame of the pause overlay: Display2.graphics is pointed at backBuffer so the
        // current screen draws into it once, and g follows so direct draws land there too.
        if (pauseOverlay && pausePhase == 0) {
            if (backBuffer == null) {
                backBuffer = Image.createImage(240, 320);
            }
            savedGraphics = Display2.graphics;
            Graphics bufferGraphics = backBuffer.getGraphics();
            Display2.graphics = bufferGraphics;
            bufferGraphics.setFont(fontSmall);
            g = Display2.graphics;
        }
        // Once captured, the frozen image is drawn instead of calling the screen's code, so the
        // level's update calls below stop while paused.
        if (pauseOverlay && pausePhase == 1) {
            Display2.graphics.drawImage(backBuffer, 0, 0, 20);
        } else {
            switch (currentScreen) {
            case 2:
                paintTitle();
                break;
            case 3:
                paintHelp();
                break;
            case 6:
                storyScreen.paintStory(g);
                break;
            case 7:
                paintPauseMenu();
                break;
            case 9:
                // Font test: keys 50 and 56 (the digits 2 and 8, codes 48 + n) shrink and grow the
                // white band, 52 and 54 switch fonts, and 48 returns to the title.
                Display2.clear(0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.setColor(16777215);
                g.fillRect(0, 0, 240, debugHeight);
                g.setColor(16711680);
                g.drawString(new StringBuffer().append("\u5b57\u4f53\u9ad8\u5ea6:").append(fontSmall.getHeight()).append("|").append(fontMedium.getHeight()).append("|").append(fontLarge.getHeight()).toString(), 120, 0, 17);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("\u5f53\u524d\u9ad8\u5ea6\uff1a").append(debugHeight).toString(), 120, 30, 17);
                switch (Display2.keyCode) {
                case 48:
                    goToScreen(2);
                    break;
                case 116:
                case 50:
                    if (debugHeight > 0) {
                        debugHeight--;
                    }
                    break;
                case 52:
                    if (fontIndex > 0) {
                        fontIndex--;
                        updateFont();
                    }
                    break;
                case 54:
                    if (fontIndex < 2) {
                        fontIndex++;
                        updateFont();
                    }
                    break;
                case 56:
                    debugHeight++;
                    break;
                }
                break;
            case 10:
                // Memory test: shows total heap and used heap (total minus free) while
                // updateScreen's blocks are held.
                g.setColor(0);
                g.fillRect(0, 0, 240, 60);
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("\u603b\u5185\u5b58\uff1a").append(Runtime.getRuntime().totalMemory()).toString(), 120, 0, 17);
                g.drawString(new StringBuffer().append("\u5df2\u5360\u7528\uff1a").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString(), 120, 30, 17);
                switch (Display2.keyCode) {
                case 48:
                    goToScreen(2);
                    break;
                }
                break;
            case 11:
                g.setColor(16777215);
                g.drawString(new StringBuffer().append("\u6309\u4e0b\uff1a").append(Display2.pressedKey).toString(), 120, 20, 20);
                g.drawString(new StringBuffer().append("\u6309\u952e\uff1a").append(Display2.keyCode).toString(), 120, 38, 20);
                break;
            case 12:
                Display2.clear(0);
                g.setColor(16777215);
                g.drawString("\u8bf7\u6253\u7535\u8bdd\u6216\u8005\u53d1\u77ed\u4fe1\uff01", 120, 0, 17);
                g.drawString(new StringBuffer().append("\u8ba1\u6570\u5668\uff1a").append(debugCounter).toString(), 120, 30, 17);
                // Counts calls until key 48 returns to the title.
                debugCounter++;
                switch (Display2.keyCode) {
                case 48:
                    goToScreen(2);
                    break;
                }
                break;
            // Level screens always update their scene. They render it only when ImageRes is ready
            // and the loading bar is full (loadProgress >= 60); until then the loading bar is drawn
            // instead.
            case 20:
                rendererScene.update2();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(12057075);
                    rendererScene.render3();
                    break;
                }
                paintLoadingBar();
                break;
            case 21:
                rendererScene.update3();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(12057075);
                    g.setColor(12057075);
                    rendererScene.render(g);
                    break;
                }
                paintLoadingBar();
                break;
            case 22:
                stageScene.updateFlightStage();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(0);
                    stageScene.paint(g);
                    break;
                }
                paintLoadingBar();
                break;
            case 23:
                stageScene.updateRunnerStage();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(0);
                    stageScene.paint(g);
                    break;
                }
                paintLoadingBar();
                break;
            case 24:
                rendererScene.update();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(0);
                    rendererScene.render2();
                    break;
                }
                paintLoadingBar();
                break;
            case 25:
                storyScene.updateLanes();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(12057075);
                    storyScene.paintScene(Display2.graphics);
                    break;
                }
                paintLoadingBar();
                break;
            case 26:
                stageScene.updateShooterStage();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(6702117);
                    stageScene.paint(g);
                    break;
                }
                paintLoadingBar();
                break;
            case 27:
                rendererScene.update();
                Display2.clear(2736895);
                if (ImageRes.isReady() && loadProgress >= 60) {
                    rendererScene.render2();
                    break;
                }
                paintLoadingBar();
                break;
            case 28:
                rendererScene.tick();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(2736895);
                    rendererScene.drawScene();
                    break;
                }
                paintLoadingBar();
                break;
            case 29:
                storyScene.update();
                if (ImageRes.isReady() && loadProgress >= 60) {
                    Display2.clear(12057075);
                    storyScene.render();
                    break;
                }
                paintLoadingBar();
                break;
            case 30:
                paintVolume();
                break;
            case 31:
                Display2.clear(0);
                paintStoryIntro();
                break;
            case 32:
                paintWorldMap();
                break;
            case 33:
                paintEncyclopedia();
                break;
            case 34:
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(36), 0, 0, 20);
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(9), 120, 46, 33);
                SceneRenderer.drawList(aboutText, 38, 49, 169, 174, 0, 14517255);
                if (shutterClosing) {
                    Display2.drawAnchored(SceneRenderer.uiSprite.getImage(20), 235, 315, 40, 0);
                    if (SceneRenderer.inRange(11, 22, sceneTimer)) {
                        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, (sceneTimer - 11) / 2 * 26, 36);
                        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 320 - (sceneTimer - 11) / 2 * 26, 1);
                    }
                    if (sceneTimer > 22) {
                        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
                        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
                        goToScreen(2);
                        transitionPending = true;
                        shutterClosing = false;
                        SceneRenderer.scrollOffset = 0;
                        sceneTimer = 0;
                    } else {
                        sceneTimer++;
                    }
                } else {
                    if (sceneTimer > 11) {
                        switch (Display2.keyCode) {
                        case -7:
                            shutterClosing = true;
                            sceneTimer = 10;
                            break;
                        }
                    }
                    Display2.drawAnchored(SceneRenderer.uiSprite.getImage(20), 235, 315, 40, 0);
                    if (SceneRenderer.inRange(0, 11, sceneTimer) && !shutterClosing) {
                        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160 - sceneTimer / 2 * 26, 36);
                        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160 + sceneTimer / 2 * 26, 1);
                    }
                    sceneTimer++;
                }
                switch (Display2.pressedKey) {
                case -4:
                    idleX++;
                    break;
                case -3:
                    idleX--;
                    break;
                case -2:
                    idleY++;
                    break;
                case -1:
                    idleY--;
                    break;
                }
                break;
            case 35:
                paintEnding();
                break;
            case 36:
                // Map step after a level: the bubble at the previous marker (levelIndex - 1, so
                // levelIndex must be at least 1), sprites 162..169 at the new marker for steps
                // 0..15 with each frame held two steps, sprite 169 alternating two draw calls on
                // steps 16..19, then the map at step 24.
                Display2.clear(897279);
                Display2.graphics.drawImage(SceneRenderer.miscSprite.getImage(34), 0, 320, 36);
                updateBalloons();
                drawBubble(sceneTimer, levelPosX[levelIndex - 1], levelPosY[levelIndex - 1]);
                if (bounceStep < 16) {
                    SpriteBank.sprites[SpriteBank.indexOf(162 + bounceStep / 2 % 8)].drawLayer(true, levelPosX[levelIndex], levelPosY[levelIndex]);
                }
                if (bounceStep == 16 || bounceStep == 18) {
                    SpriteBank.sprites[SpriteBank.indexOf(169)].drawLayerPacked(true, levelPosX[levelIndex], levelPosY[levelIndex], -1);
                }
                if (bounceStep == 17 || bounceStep == 19) {
                    SpriteBank.sprites[SpriteBank.indexOf(169)].drawLayer(true, levelPosX[levelIndex], levelPosY[levelIndex]);
                }
                if (bounceStep == 24) {
                    goToScreen(32);
                }
                sceneTimer++;
                bounceStep++;
                break;
            case 60:
                // Screen 60: header and footer bars, a scrolling banner, the entry image under a
                // cell wipe and a running border trail, tabs, shaking arrows and three description
                // lines.
                Display2.clear(0);
                g.setColor(6710886);
                g.fillRect(0, 0, 240, 22);
                g.fillRect(0, 298, 240, 22);
                g.setColor(3355443);
                g.fillRect(1, 1, 238, 20);
                g.fillRect(1, 299, 238, 20);
                Image scrollImage = moreGamesImages.getImage(9);
                int panelWidth = 240;
                int panelTop = 5;
                g.setClip(0, panelTop, panelWidth, scrollImage.getHeight());
                g.setColor(16777215);
                g.drawImage(scrollImage, scrollX, panelTop, 20);
                scrollX -= 2;
                if (scrollX < -scrollImage.getWidth()) {
                    scrollX = 240;
                }
                g.setClip(0, 0, 240, 320);
                moreGameFrame++;
                Image spriteA = moreGamesImages.getImage(2);
                // Image 2 shows its top half while moreGameFrame is 1..4 and its bottom half for
                // 5..11, after which the counter wraps to 0: an 11-frame cycle.
                if (moreGameFrame < 5) {
                    g.drawRegion(spriteA, 0, 0, spriteA.getWidth(), spriteA.getHeight() / 2, 0, 4, 316, 36);
                } else {
                    g.drawRegion(spriteA, 0, spriteA.getHeight() / 2, spriteA.getWidth(), spriteA.getHeight() / 2, 0, 4, 316, 36);
                }
                if (moreGameFrame > 10) {
                    moreGameFrame = 0;
                }
                Image spriteB = moreGamesImages.getImage(7);
                g.drawRegion(spriteB, moreGamesMode ? spriteB.getWidth() / 2 : 0, 0, spriteB.getWidth() / 2, spriteB.getHeight(), 0, 236, 316, 40);
                drawOutlinedText(titles[moreGameIndex - 1], 120, 37, 17, 16777215, 16711680);
                Image gameImage = moreGamesImages.getImage(4 + moreGameIndex - 1);
                g.drawImage(gameImage, 120, 70, 17);
                g.setColor(0);
                // Cell wipe over 11 x 7 cells of 16 px: each side is col + row + 19 -
                // scrollOffset, capped at 16, skipped below 0, and centred in its cell. At 0 every
                // cell is full; cell (0, 0) vanishes at 19 and (10, 6) at 35, so the image is
                // uncovered from the top-left corner outward.
                for (int col = 0; col < 11; col++) {
                    for (int row = 0; row < 7; row++) {
                        int cellW = col + row + 16 - scrollOffset + 3;
                        int cellH = col + row + 16 - scrollOffset + 3;
                        if (cellW < 0 || cellH < 0)
                            continue;
                        if (cellW > 16)
                            cellW = 16;
                        if (cellH > 16)
                            cellH = 16;
                        g.fillRect((240 - gameImage.getWidth()) / 2 + (col << 4) + (16 - cellW >> 1), 70 + (row << 4) + (16 - cellH >> 1), cellW, cellH);
                    }
                }
                scrollOffset += 2;
                // First frame only: the rectangle and trail come from the first entry image, with
                // all 16 points at the top-left corner and the head moving down.
                if (pathPoints == null) {
                    pathPoints = new int[16][2];
                    pathDx = 0;
                    pathDy = 2;
                    layoutLeft = (240 - gameImage.getWidth()) / 2 - 3;
                    layoutTop = 67;
                    layoutRight = (240 + gameImage.getWidth()) / 2;
                    layoutBottom = 70 + gameImage.getHeight();
                    for (int point = 0; point < pathPoints.length; point++) {
                        pathPoints[point][0] = (240 - gameImage.getWidth()) / 2 - 3;
                        pathPoints[point][1] = 67;
                    }
                }
                // Three 2 px steps per frame. The turn rules send the head down the left edge,
                // right along the bottom, up the right edge and left along the top, each turn
                // firing inside a 10 px zone near its corner.
                for (int step = 0; step < 3; step++) {
                    if (pathPoints[0][0] < layoutLeft + 2 && pathPoints[0][1] < layoutTop + 10) {
                        pathDx = 0;
                        pathDy = 2;
                    } else if (pathPoints[0][1] <= layoutTop && pathPoints[0][0] < layoutRight + 10) {
                        pathDx = -2;
                        pathDy = 0;
                    }
                    if (pathPoints[0][0] >= layoutRight && pathPoints[0][1] > layoutBottom - 10) {
                        pathDx = 0;
                        pathDy = -2;
                    } else if (pathPoints[0][1] >= layoutBottom && pathPoints[0][0] > layoutLeft - 10) {
                        pathDx = 2;
                        pathDy = 0;
                    }
                    pathPoints[0][0] += pathDx;
                    pathPoints[0][1] += pathDy;
                    for (int pt = pathPoints.length - 1; pt > 0; pt--) {
                        pathPoints[pt][0] = pathPoints[pt - 1][0];
                        pathPoints[pt][1] = pathPoints[pt - 1][1];
                    }
                    // Edges the tail has already passed are filled solid; the tail's position
                    // selects how many of the sides (left, bottom, right, top) are drawn, the last
                    // one partly.
                    if (pathPoints[pathPoints.length - 1][0] == layoutLeft) {
                        g.setColor(16737843);
                        g.fillRect(layoutLeft, layoutTop, 2, pathPoints[pathPoints.length - 1][1] - layoutTop);
                    } else if (pathPoints[pathPoints.length - 1][1] == layoutBottom + 1) {
                        g.setColor(16737843);
                        g.fillRect(layoutLeft, layoutTop, 2, layoutBottom + 1 - layoutTop);
                        g.fillRect(layoutLeft, layoutBottom + 1, pathPoints[pathPoints.length - 1][0] - layoutLeft, 2);
                    } else if (pathPoints[pathPoints.length - 1][0] == layoutRight + 1) {
                        g.setColor(16737843);
                        g.fillRect(layoutLeft, layoutTop, 2, layoutBottom + 1 - layoutTop);
                        g.fillRect(layoutLeft, layoutBottom + 1, layoutRight + 3 - layoutLeft, 2);
                        g.fillRect(layoutRight + 1, pathPoints[pathPoints.length - 1][1], 2, layoutBottom + 1 - pathPoints[pathPoints.length - 1][1]);
                    } else if (pathPoints[pathPoints.length - 1][1] == layoutTop) {
                        g.setColor(16737843);
                        g.fillRect(layoutLeft, layoutTop, 2, layoutBottom + 1 - layoutTop);
                        g.fillRect(layoutLeft, layoutBottom + 1, layoutRight + 3 - layoutLeft, 2);
                        g.fillRect(layoutRight + 1, layoutTop, 2, layoutBottom + 1 - layoutTop);
                        g.fillRect(pathPoints[pathPoints.length - 1][0], layoutTop, layoutRight + 3 - pathPoints[pathPoints.length - 1][0], 2);
                    }
                    // Points are coloured from head to tail, the colour changing by a fixed step
                    // every two points.
                    for (int pt = 0; pt < pathPoints.length; pt++) {
                        g.setColor(16737843 + (pathPoints.length - pt) / 2 * 4864);
                        g.fillRect(pathPoints[pt][0], pathPoints[pt][1], 2, 2);
                    }
                    // While the head is within 18 px past the top-left corner a white double frame
                    // flashes; the head reaching exactly layoutLeft + 2 near the top advances to
                    // the next entry and restarts the wipe.
                    if (pathPoints[0][0] >= layoutLeft + 2 && pathPoints[0][0] <= layoutLeft + 20 && pathPoints[0][1] < layoutTop + 10) {
                        g.setColor(16777215);
                        g.drawRect((240 - gameImage.getWidth()) / 2 - 2, 68, gameImage.getWidth() + 1 + 2, gameImage.getHeight() + 1 + 2);
                        g.drawRect((240 - gameImage.getWidth()) / 2 - 3, 67, gameImage.getWidth() + 5, gameImage.getHeight() + 5);
                    }
                    if (pathPoints[0][0] == layoutLeft + 2 && pathPoints[0][1] < layoutTop + 10) {
                        moreGameIndex = moreGameIndex == 3 ? 1 : moreGameIndex + 1;
                        scrollOffset = 0;
                    }
                }
                g.setColor(16777215);
                g.fillRect(layoutLeft + 2, layoutBottom - 10, 56, 10);
                Image tabStrip = moreGamesImages.getImage(3);
                // Three tabs: the current one is red with image 8 above it, and each shows the
                // tab-th 4 px slice of image 3 through a 4 x 5 clip.
                for (int tab = 0; tab < 3; tab++) {
                    if (moreGameIndex - 1 == tab) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(3355443);
                    }
                    g.fillRect(layoutLeft + tab * 18 + 4, layoutBottom - 9, 17, 8);
                    if (moreGameIndex - 1 == tab) {
                        g.drawImage(moreGamesImages.getImage(8), layoutLeft + tab * 18 + 10, layoutBottom - 9, 36);
                    }
                    int tabX = layoutLeft + tab * 18 + 10;
                    int tabY = layoutBottom - 7;
                    g.setClip(tabX, tabY, 4, 5);
                    g.drawImage(tabStrip, tabX - (tab << 2), tabY, 20);
                    g.setClip(0, 0, 240, 320);
                }
                g.setColor(16777215);
                g.drawRect((240 - gameImage.getWidth()) / 2 - 1, 69, gameImage.getWidth() + 1, gameImage.getHeight() + 1);
                g.drawRect((240 - gameImage.getWidth()) / 2 - 4, 66, gameImage.getWidth() + 7, gameImage.getHeight() + 7);
                int leftX = (240 - gameImage.getWidth()) / 2 - 20;
                int rightX = (240 + gameImage.getWidth()) / 2 + 20;
                int midY = 70 + gameImage.getHeight() / 2;
                // Arrows: image 0 on the left and the same image with transform 3 (TRANS_ROT180)
                // on the right, moving apart and together with shakeOffset.
                g.drawImage(moreGamesImages.getImage(0), leftX - shakeOffset, midY, 6);
                g.drawRegion(moreGamesImages.getImage(0), 0, 0, moreGamesImages.lastImage.getWidth(), moreGamesImages.lastImage.getHeight(), 3, rightX + shakeOffset, midY, 10);
                shakeOffset += shakeStep;
                if (shakeOffset >= 5 || shakeOffset <= 0) {
                    shakeStep = -shakeStep;
                }
                int textY = 70 + moreGamesImages.getImage(4).getHeight() + 15;
                for (int line = 0; line < 3; line++) {
                    drawOutlinedText(descriptions[moreGameIndex - 1][line], 120, textY, 17, 16777215, 26265);
                    textY = textY + 18 + 5;
                }
                switch (Display2.keyCode) {
                case -7:
                    if (moreGamesMode) {
                        STA.instance.notifyDestroyed();
                    } else {
                        goToScreen(2);
                        moreGamesImages.release();
                    }
                    break;
                case -5:
                case 53:
                    // Opens the link in app property "Tj" + index + "Url", e.g. Tj2Url for entry
                    // 2; in moreGamesMode the app exits afterwards.
                    openUrl(STA.instance.getAppProperty(new StringBuffer().append("Tj").append(moreGameIndex).append("Url").toString()), moreGamesMode);
                    break;
                case -6:
                    openUrl(STA.instance.getAppProperty(new StringBuffer().append("Tj").append(moreGameIndex).append("Url").toString()), moreGamesMode);
                    break;
                // Navigation changes the entry and puts the trail head back at the top-left corner
                // moving down, restarting the wipe.
                case -2:
                case 56:
                case -4:
                case 54:
                    moreGameIndex = moreGameIndex == 3 ? 1 : moreGameIndex + 1;
                    pathPoints[0][0] = (240 - gameImage.getWidth()) / 2 - 3;
                    pathPoints[0][1] = layoutTop;
                    pathDx = 0;
                    pathDy = 2;
                    scrollOffset = 0;
                    break;
                case -1:
                case 50:
                case -3:
                case 52:
                    moreGameIndex = moreGameIndex == 1 ? 3 : moreGameIndex - 1;
                    pathPoints[0][0] = (240 - gameImage.getWidth()) / 2 - 3;
                    pathPoints[0][1] = layoutTop;
                    pathDx = 0;
                    pathDy = 2;
                    scrollOffset = 0;
                    break;
                }
                break;
            default:
                break;
            }
        }
        // End of the capture frame: the real graphics are restored, so the pause menu below draws
        // on screen over the frozen image from now on.
        if (pauseOverlay && pausePhase == 0) {
            pausePhase = 1;
            Display2.graphics = savedGraphics;
            g = Display2.graphics;
        }
        switch (currentScreen) {
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
            // Popups update only when no page or overlay is shown, loading is done and the scene
            // is outside a cutscene; paintPauseMenu returns at once on a level unless the overlay
            // is on.
            if (ImageRes.isReady()) {
                if (!helpShown && !volumeShown && !pauseOverlay && loadProgress >= 60 && outsideCutscene) {
                    SceneRenderer.updatePopups();
                }
                paintPauseMenu();
            }
            break;
        }
        // If nothing set listDrawn during this call, the list scroll is reset so the next list
        // shown starts at the top.
        if (!SceneRenderer.listDrawn) {
            SceneRenderer.scrollOffset = 0;
        }
        if (releaseMenuSheetRequested) {
            releaseMenuSheetRequested = false;
            SceneRenderer.uiSprite.release();
        }
        // Left soft key (-6) opens the pause overlay on a level. This only happens once loading is
        // done, with no payment state active or queued, no sub-page already shown, and the scene
        // outside an intro, story or transition sequence (outsideCutscene).
        if (SceneRenderer.inRange(20, 29, currentScreen) && StoryScreen.currentState == -1 && StoryScreen.pendingState == -1 && !helpShown && !volumeShown && !pauseOverlay && loadProgress >= 60) {
            switch (Display2.keyCode) {
            case -6:
                if (outsideCutscene) {
                    pauseOverlay = true;
                }
                break;
            }
        }
        if (Platform.isNotN5800 && adView != null) {
            adView.paintOverlay(currentScreen, g);
        }
        keyHandler.paint();
        Popup.paint(g);
        // Deferred releases run after all drawing of this call.
        if (releaseSheetsRequested) {
            releaseSheetsRequested = false;
            SceneRenderer.miscSprite.release();
            SceneRenderer.gutSprite.release();
            SceneRenderer.uiSprite.release();
        }
    }

    /**
     * Sets the font on the current Display2.graphics; paintGame puts fontSmall back at the start
     * of each call.
     */
    private void updateFont() {
        switch (fontIndex) {
        case 0:
            Display2.graphics.setFont(fontSmall);
            return;
        case 1:
            Display2.graphics.setFont(fontMedium);
            return;
        case 2:
            Display2.graphics.setFont(fontLarge);
            break;
        }
    }

    /**
     * Blinking start prompt, black outline under a white fill: shown while blinkCounter is 0..3,
     * i.e. on four calls of every eight.
     */
    public final void drawStartPrompt() {
        // Display2.NO_KEY is the value this class stores in keyCode to consume a press. Any
        // other value restarts the key handler's idle counter.
        if (Display2.keyCode != Display2.NO_KEY) {
            keyHandler.counter = 0;
            keyHandler.phase = 1;
        }
        if (blinkCounter < 4) {
            Display2.graphics.setColor(0);
            Display2.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 119, 270, 17);
            Display2.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 121, 270, 17);
            Display2.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 271, 17);
            Display2.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 269, 17);
            Display2.graphics.setColor(16777215);
            Display2.graphics.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 270, 17);
        }
        blinkCounter = ++blinkCounter & 7;
        Display2.graphics.setColor(0);
    }

    /**
     * Side card of the menu highlight: two 26 x 39 frames alternate every two ticks and images 12
     * and 13 every tick. The unselected side draws mirrored variants, with the flipped image
     * placed 26 px further right.
     */
    private void drawCard(int x, int y, int tick, boolean selected) {
        if (selected) {
            if (tick / 2 % 2 == 0) {
                ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(14), x, y, 0, 0, 26, 39, 20);
            } else {
                ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(14), x, y, 26, 0, 26, 39, 20);
            }
            if (tick % 2 == 0) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(13), x, y, 24);
            } else {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(12), x, y, 24);
            }
        } else {
            if (tick / 2 % 2 == 0) {
                ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(14), x, y, 0, 0, 26, 39, 2);
            } else {
                ImageDrawer.drawMirrored(SceneRenderer.uiSprite.getImage(14), x, y, 26, 0, 26, 39, 2);
            }
            if (tick % 2 == 0) {
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(13), x + 26, y, 2);
            } else {
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(12), x + 26, y, 2);
            }
        }
    }

    /**
     * Tall frame of the title menu: a top piece at y, side pieces at y + 71 and y + 139, and
     * bottom pieces at y + 204, all at fixed x positions 70, 77, 156 and 171.
     */
    private void drawFrame(int x, int y) {
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(27), 70, y, 20);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 77, y + 71, 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 156, y + 71, 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 77, y + 71 + 68, 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 156, y + 71 + 68, 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(29), 70, y + 71 + 133, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(29), 171, y + 71 + 133, 24, 2);
    }

    /**
     * Pause menu rows: bar pieces 21 px apart, with a fifth row and label only under the Platform
     * flag. Labels are cells 8, 9, 4, 5 and 13 of image 26's 57 x 19 grid, the same cells
     * paintPauseMenu highlights in image 25.
     */
    private void drawMenuBox(int x, int y) {
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(40), 85, y, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 21, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 42, 20, 0);
        if (Platform.isNotN5800) {
            Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 63, 20, 0);
        }
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(40), 85, y + 21 * (Platform.deviceIsNotN5800 ? 4 : 3), 20, 1);
        drawTile(SceneRenderer.uiSprite.getImage(26), 92, y + 5, 57, 19, 8, 20);
        drawTile(SceneRenderer.uiSprite.getImage(26), 92, y + 5 + 20, 57, 19, 9, 20);
        drawTile(SceneRenderer.uiSprite.getImage(26), 92, y + 3 + 40, 57, 19, 4, 20);
        drawTile(SceneRenderer.uiSprite.getImage(26), 92, y + 3 + 60, 57, 19, 5, 20);
        if (Platform.isNotN5800) {
            drawTile(SceneRenderer.uiSprite.getImage(26), 92, y + 3 + 80, 57, 19, 13, 20);
        }
    }

    /**
     * cell is a 1-based, row-major cell index in a grid of cellWidth x cellHeight cells. With 3
     * columns, cell 4 gives source (0, 19) and cell 3 gives (114, 0). cell 0 yields a negative
     * source row.
     */
    private static void drawTile(Image image, int x, int y, int cellWidth, int cellHeight, int cell, int unusedAnchor) {
        int columns = image.getWidth() / cellWidth;
        ImageDrawer.drawPart(image, x, y, (cell % columns - 1 + (cell % columns == 0 ? columns : 0)) * cellWidth, (cell / columns + (cell % columns == 0 ? -1 : 0)) * cellHeight, cellWidth, cellHeight, 20);
    }

    /**
     * Shorter frame for the pause menu: the bottom pieces sit at y + 169, and all lower pieces
     * move 21 px up without the device flag.
     */
    private void drawFrameBox(int x, int y) {
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(27), 70, y, 20);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 77, y + 71, 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 156, y + 71, 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 77, y + 71 + 33 + (Platform.deviceIsNotN5800 ? 0 : -21), 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(28), 156, y + 71 + 33 + (Platform.deviceIsNotN5800 ? 0 : -21), 0);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(29), 70, y + 71 + 133 - 35 + (Platform.deviceIsNotN5800 ? 0 : -21), 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(29), 171, y + 71 + 133 - 35 + (Platform.deviceIsNotN5800 ? 0 : -21), 24, 2);
    }

    /**
     * Loading bar for level screens. loadProgress grows 2 per frame while loadProgress / 10 <
     * loadStep and is clamped to 0..60, so it reaches 60 only once loadStep is at least 6. 60 is
     * the value every level check treats as "ready".
     */
    private static void paintLoadingBar() {
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
        Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
        if (loadProgress / 10 < loadStep) {
            loadProgress += 2;
        }
        loadProgress = SceneRenderer.clampInt(0, 60, loadProgress);
        // The fill clip widens symmetrically from the centre. With t = loadProgress it starts at
        // x = 115 - t with width 10 + 2t, so at t = 60 it spans x 55 to 185.
        Display2.graphics.setClip(115 - loadProgress, 192, 10 + (loadProgress << 1), 15);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(37), 120, 192, 17);
        Display2.graphics.setClip(0, 0, 240, 320);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(7), 120, 191, 17);
        // Two markers move out from the centre with the fill, capped at 55 px either side.
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(38), 120 + (loadProgress > 55 ? 55 : loadProgress), 205, 17, 1);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(38), 120 - (loadProgress > 55 ? 55 : loadProgress), 185, 17, 2);
        Display2.graphics.setClip(83, 227, SceneRenderer.chanceOneIn(2) ? 68 : 55, 13);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(22), 120, 227, 17);
        Display2.graphics.setClip(0, 0, 240, 320);
        // x = loadProgress * 4 moves this image from 0 to 240 as loading goes from 0 to 60.
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(2), loadProgress << 2, 105 + (SceneRenderer.chanceOneIn(2) ? 1 : 0), 17);
    }

    /**
     * Title list frame: end pieces 120 px apart with five 20 px pieces between, then six label
     * rows read from the packed codes.
     */
    private void drawBars(int x, int y) {
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(40), 85, y, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 20, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 40, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 60, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 80, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(39), 85, y + 100, 20, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(40), 85, y + 120, 20, 1);
        // Only 6 rows are visible. titleScroll slides that window over the packed list. In (i +
        // titleScroll) << 2 the addition binds tighter than the shift, so row 2 with titleScroll 1
        // reads bits 12 to 15. The code found there picks a 19-px-tall strip row, so code 4 is
        // drawn from y 76 of image 26.
        for (int i = 0; i < 6; i++) {
            // each menu entry's label index is packed as a 4-bit nibble in menuOptionCodes
            ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(26), 92, y + 2 + i * 19 + 11, 0, (int) (19L * (menuOptionCodes >> (i + titleScroll << 2) & 0xFL)), 71, 19, 20);
        }
    }

    /**
     * Title screen (2). If transitionPending is set, only the opening shutter runs. Otherwise,
     * with menuClosing, the menu collapses and at tick 22 the chosen option is dispatched.
     * Otherwise the menu unfolds over ticks 0..16 and takes input from tick 17.
     */
    private void paintTitle() {
        // Codes are recomputed every call from the Platform flag and storyCleared, so a row's
        // action follows the current state.
        menuOptionCodes = Platform.isNotN5800 ? storyCleared ? 435020481040L : 435020483344L : storyCleared ? 1699295760 : 1699298064;
        // flashStep cycles 0..3 and shifts both colours of the second footer label each call.
        flashStep++;
        flashStep &= 3;
        Display2.clear(16777215);
        Display2.graphics.setColor(0);
        Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(34), 0, 0, 20);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(6), 120, 10, 17, 0);
        Display2.drawAnchored(SceneRenderer.uiSprite.getImage(8), 120, 72, 17, 0);
        // Entry after a page: only the opening shutter plays, then sceneTimer restarts at 0 and
        // the normal unfold runs.
        if (transitionPending) {
            if (SceneRenderer.inRange(0, 11, sceneTimer)) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160 - sceneTimer / 2 * 26, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160 + sceneTimer / 2 * 26, 1);
            }
            if (++sceneTimer > 11) {
                sceneTimer = 0;
                transitionPending = false;
            }
            return;
        }
        if (menuClosing) {
            // Fold-away plays the opening poses backwards; ticks 2 and 3 fall through into the 0
            // and 1 drawing, so both poses are drawn on those ticks.
            switch (sceneTimer) {
            case 2:
            case 3:
                drawFrame(70, 94);
                drawBars(85, 150);
                drawCard(39, 128, sceneTimer, true);
                drawCard(175, 128, sceneTimer, false);
            case 0:
            case 1:
                drawFrame(70, 88);
                drawBars(85, 155);
                drawCard(39, 145, sceneTimer, true);
                drawCard(175, 145, sceneTimer, false);
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 155, 20);
                ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(25), 87, 159, 0, 0, 68, 19, 20);
                break;
            case 4:
            case 5:
                drawFrame(70, -5);
                drawBars(85, 221);
                drawCard(39, 106, sceneTimer, true);
                drawCard(175, 106, sceneTimer, false);
                break;
            case 6:
            case 7:
                drawFrame(70, -95);
                drawBars(85, 263);
                drawCard(40, 86, sceneTimer, true);
                drawCard(174, 86, sceneTimer, false);
                break;
            case 8:
            case 9:
                drawFrame(70, -145);
                drawBars(85, 312);
                drawCard(20, 73, sceneTimer, true);
                drawCard(194, 73, sceneTimer, false);
                break;
            case 10:
            case 11:
                drawFrame(70, -185);
                drawCard(0, 59, sceneTimer, true);
                drawCard(214, 59, sceneTimer, false);
                break;
            default:
                break;
            }
            // Same (t - 10) closing shutter as the other pages; the dispatch below runs on every
            // call past tick 22 until menuClosing clears, which it does at once.
            if (SceneRenderer.inRange(11, 22, sceneTimer)) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, (sceneTimer - 10) / 2 * 26, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 320 - (sceneTimer - 10) / 2 * 26, 1);
            }
            if (sceneTimer > 22) {
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
                Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
                // Each main-menu row has a 4-bit option code packed into menuOptionCodes. Row n
                // (titleCursor) is read from bits 4*(n-1) to 4*(n-1)+3, so cursor 3 shifts right
                // by 8 and masks with 0xF. The switch below dispatches on that code, not on the
                // cursor position, so the same row can mean different actions depending on
                // platform and storyCleared.
                int option = (int) (menuOptionCodes >> (titleCursor - 1 << 2) & 0xFL);
                System.out.println(new StringBuffer().append(">>> ").append(option).toString());
                switch (option) {
                // Option 0 with unlockedLevel 1..9 goes straight to the map at that level. With 0,
                // or 10 and above first clamped to 9, it starts the intro and resets its phases,
                // the dialog, and the player's lives and energy.
                case 0:
                    demoMode = false;
                    sceneTimer = 0;
                    if (unlockedLevel > 0 && unlockedLevel + 20 <= 29) {
                        unlockedLevel = unlockedLevel + 20 >= 29 ? 9 : unlockedLevel;
                        goToScreen(32);
                        levelIndex = unlockedLevel;
                        levelIndex = SceneRenderer.clampInt(0, 9, levelIndex);
                        break;
                    }
                    unlockedLevel = unlockedLevel + 20 >= 29 ? 9 : unlockedLevel;
                    goToScreen(31);
                    starFieldRunning = false;
                    introTextRunning = false;
                    introFinished = false;
                    SceneRenderer.textHidden = true;
                    SceneRenderer.textScrolling = false;
                    dialogLine = 0;
                    SceneRenderer.currentText = null;
                    difficultyFlag = storyUnlocked ? 1 : 0;
                    // With storyUnlocked the story begins at difficulty 1 with 0 lives, otherwise
                    // at difficulty 0 with 4 lives; energy is 10 either way.
                    Actor.lives = storyUnlocked ? 0 : 4;
                    Actor.energy = 10;
                    SceneRenderer.initialLives = storyUnlocked ? 0 : 4;
                    SceneRenderer.initialEnergy = 10;
                    StoryScene.gameOver = false;
                    SceneRenderer2.gameOverShown = false;
                    StageScene.gameOver = false;
                    break;
                case 1:
                case 10:
                    unlockedLevel = unlockedLevel + 20 >= 29 ? 9 : unlockedLevel;
                    demoMode = true;
                    levelIndex = 1;
                    goToScreen(32);
                    break;
                case 2:
                case 11:
                    goToScreen(33);
                    break;
                case 3:
                    goToScreen(30);
                    break;
                case 4:
                    goToScreen(3);
                    break;
                case 5:
                    goToScreen(34);
                    break;
                case 6:
                    moreGamesMode = true;
                    goToScreen(60);
                    break;
                case 9:
                    Display2.keyCode = Display2.NO_KEY;
                    moreGamesRequested = false;
                    menuClosing = false;
                    Display2.stopSound();
                    openUrl(STA.instance.getAppProperty("GameCenterUrl"), false);
                    break;
                case 12:
                    if (Platform.isNotN5800) {
                        adView.openChallenge(0);
                        System.out.println("\u8054\u7f51\u6311\u6218");
                    }
                    break;
                case 13:
                    if (Platform.isNotN5800) {
                        adView.openRanking(0);
                        System.out.println("\u79ef\u5206\u699c\u5355");
                    }
                    break;
                default:
                    break;
                }
                menuClosing = false;
            }
            sceneTimer++;
            return;
        }
        // Unfold: ticks 0..9 bring the frame, bars and cards in from above and the sides, tick 10
        // clears to white, 11..16 settle with a small overshoot, and from tick 17 the menu is
        // live.
        switch (sceneTimer) {
        case 0:
        case 1:
            drawFrame(70, -185);
            drawCard(0, 59, sceneTimer, true);
            drawCard(214, 59, sceneTimer, false);
            break;
        case 2:
        case 3:
            drawFrame(70, -145);
            drawBars(85, 312);
            drawCard(20, 73, sceneTimer, true);
            drawCard(194, 73, sceneTimer, false);
            break;
        case 4:
        case 5:
            drawFrame(70, -95);
            drawBars(85, 263);
            drawCard(40, 86, sceneTimer, true);
            drawCard(174, 86, sceneTimer, false);
            break;
        case 6:
        case 7:
            drawFrame(70, -5);
            drawBars(85, 221);
            drawCard(39, 106, sceneTimer, true);
            drawCard(175, 106, sceneTimer, false);
            break;
        case 8:
        case 9:
            drawFrame(70, 64);
            drawBars(85, 172);
            drawCard(39, 106, sceneTimer, true);
            drawCard(175, 106, sceneTimer, false);
            break;
        case 10:
            Display2.clear(16777215);
            break;
        case 11:
        case 12:
            drawFrame(70, 94);
            drawBars(85, 150);
            drawCard(39, 128, sceneTimer, true);
            drawCard(175, 128, sceneTimer, false);
            break;
        case 13:
        case 14:
            drawFrame(70, 88);
            drawBars(85, 155);
            drawCard(39, 139, sceneTimer, true);
            drawCard(175, 139, sceneTimer, false);
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 145, 20);
            ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(25), 87, 149, 0, 0, 68, 19, 20);
            break;
        case 15:
        case 16:
            drawFrame(70, 88);
            drawBars(85, 155);
            drawCard(39, 145, sceneTimer, true);
            drawCard(175, 145, sceneTimer, false);
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 155, 20);
            ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(25), 87, 159, 0, 0, 68, 19, 20);
            break;
        default:
            break;
        }
        if (sceneTimer > 16) {
            drawFrame(70, 88);
            drawBars(85, 155);
            // Highlight y is 145 + (titleCursor - titleScroll - 1) * 19 + cursorOffset + 11, the
            // cursor's on-screen row times 19 px.
            drawCard(39, 145 + (titleCursor - titleScroll - 1) * 19 + cursorOffset + 11, sceneTimer, true);
            drawCard(175, 145 + (titleCursor - titleScroll - 1) * 19 + cursorOffset + 11, sceneTimer, false);
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 155 + (titleCursor - titleScroll - 1) * 19 + cursorOffset + 11, 20);
            // The highlighted label comes from image 25 at source y 19 * code, using the same
            // nibble the dispatch reads.
            ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(25), 87, 159 + (titleCursor - titleScroll - 1) * 19 + cursorOffset + 11, 0, (int) (19L * (menuOptionCodes >> (titleCursor - 1 << 2) & 0xFL)), 68, 19, 20);
            switch (titleCursor) {
            case 2:
                if (unlockState == 1 && !Popup.isShowing()) {
                    Popup.showMessage("\u6545\u4e8b\u6a21\u5f0f\u901a\u5173\u540e\u5f00\u653e", -1);
                    unlockState = 2;
                }
                break;
            default:
                break;
            }
            // Footer labels and menu input only while no popup or reset dialog is showing.
            if (!Popup.isShowing() && !resetPrompt && !resetConfirmShown && unlockState != 1) {
                SceneRenderer.drawOutlinedText("\u786e\u8ba4", 16776010, 11419930, 5, 315, 36);
                SceneRenderer.drawOutlinedText("\u66f4\u591a\u7cbe\u5f69", 16776010 - 21760 * flashStep, 11419930 - 1785676 * flashStep, 235, 315, 40);
                if (Platform.isNotN5800) {
                    Graphics g = Display2.graphics;
                    int clipWidth = 27;
                    String marquee = "\u5f3a\u70c8\u63a8\u8350\u8fdb\u5165[\u6b8b\u5c40\u6a21\u5f0f]\u4e0e\u5176\u4ed6\u73a9\u5bb6\u8054\u7f51\u6311\u6218";
                    g.setClip(0, 0, clipWidth, 18);
                    g.setColor(16777215);
                    // The marquee scrolls only when wider than the 27 px clip; it shares scrollX
                    // with screen 60.
                    if (Display2.font.stringWidth(marquee) <= clipWidth) {
                        g.drawString(marquee, 120, 0, 17);
                    } else {
                        g.drawString(marquee, scrollX, 0, 20);
                        scrollX--;
                        if (scrollX < -Display2.font.stringWidth(marquee)) {
                            scrollX = 240;
                        }
                    }
                }
                switch (Display2.keyCode) {
                case -7:
                    moreGamesRequested = true;
                    moreGamesMode = false;
                    goToScreen(60);
                    break;
                case -6:
                case -5:
                case 53:
                    // Activation checks the row, not its code: row 1 asks about resetting when
                    // progress exists, row 3 stays locked until storyCleared, and other rows fold
                    // the menu.
                    switch (titleCursor) {
                    case 1:
                        if (unlockedLevel > 0) {
                            resetPrompt = true;
                            Display2.keyCode = Display2.NO_KEY;
                            break;
                        }
                        menuClosing = true;
                        sceneTimer = 0;
                        break;
                    case 2:
                        menuClosing = true;
                        sceneTimer = 0;
                        lockedNotice = false;
                        break;
                    case 3:
                        if (!storyCleared) {
                            Popup.showMessage("\u6545\u4e8b\u6a21\u5f0f\u901a\u5173\u540e\u5f00\u653e", -1);
                            lockedNotice = true;
                            break;
                        }
                        menuClosing = true;
                        sceneTimer = 0;
                        lockedNotice = false;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        menuClosing = true;
                        sceneTimer = 0;
                        break;
                    default:
                        break;
                    }
                    break;
                case -2:
                case 56:
                    titleCursor++;
                    // Down past the last row wraps to 1 and resets the scroll; moving below the
                    // six visible rows scrolls down one row.
                    if (titleCursor > GameConfig.versionCode) {
                        titleCursor = 1;
                    }
                    if (titleCursor <= 0) {
                        titleCursor = GameConfig.versionCode;
                    }
                    if (titleCursor == 1) {
                        titleScroll = 0;
                    } else if (titleCursor > titleScroll + 6) {
                        titleScroll++;
                    }
                    cursorMoving = true;
                    cursorStep = 0;
                    cursorMovingDown = true;
                    break;
                case -1:
                case 50:
                case 116:
                    titleCursor--;
                    if (titleCursor > GameConfig.versionCode) {
                        titleCursor = 1;
                    }
                    if (titleCursor <= 0) {
                        titleCursor = GameConfig.versionCode;
                    }
                    // Up from row 1 wraps to the last row and scrolls to show the last 6. This
                    // needs GameConfig.versionCode >= 6 or the scroll goes negative.
                    if (titleCursor == GameConfig.versionCode) {
                        titleScroll = GameConfig.versionCode - 6;
                    } else if (titleScroll > 0 && titleScroll > titleCursor - 1) {
                        titleScroll--;
                    }
                    cursorMoving = true;
                    cursorStep = 0;
                    cursorMovingDown = false;
                    break;
                default:
                    // Codes 1000..1020 are touches on visible rows 0..20. A first touch moves the
                    // cursor to that row (offset by titleScroll); touching the row already
                    // selected activates it.
                    if (SceneRenderer.inRange(1000, 1020, Display2.keyCode)) {
                        // The touched row is keyCode - 1000 + 1 + titleScroll.
                        if (titleCursor != Display2.keyCode - 1000 + 1 + titleScroll) {
                            cursorMovingDown = titleCursor <= Display2.keyCode - 1000 + 1;
                            cursorStep = 0;
                            cursorMoving = true;
                            titleCursor = Display2.keyCode - 1000 + 1 + titleScroll;
                            break;
                        }
                        switch (titleCursor) {
                        case 1:
                            if (unlockedLevel > 0) {
                                resetPrompt = true;
                                Display2.keyCode = Display2.NO_KEY;
                                break;
                            }
                            menuClosing = true;
                            sceneTimer = 0;
                            break;
                        case 2:
                            menuClosing = true;
                            sceneTimer = 0;
                            lockedNotice = false;
                            break;
                        case 3:
                            if (!storyCleared) {
                                Popup.showMessage("\u6545\u4e8b\u6a21\u5f0f\u901a\u5173\u540e\u5f00\u653e", -1);
                                lockedNotice = true;
                                break;
                            }
                            menuClosing = true;
                            sceneTimer = 0;
                            lockedNotice = false;
                            break;
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            menuClosing = true;
                            sceneTimer = 0;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                }
            } else {
                // Reset dialogs: updateResetConfirm draws and handles the second one if open, then
                // the first is handled here. Select with yesSelected opens the second dialog;
                // without it the menu folds and the row's option is dispatched without a reset.
                updateResetConfirm();
                if (resetPrompt) {
                    Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(50), 120, 160, 3);
                    Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(52), 120, 160, 3);
                    Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(30), 65, 200, 17);
                    Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(30), 175, 200, 17);
                    SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(21), 175, 200, 20, 21, yesSelected ? 4 : 2, 17);
                    SceneRenderer.drawFrameImage(SceneRenderer.uiSprite.getImage(21), 65, 200, 20, 21, yesSelected ? 1 : 3, 17);
                    switch (Display2.keyCode) {
                    case -5:
                    case 53:
                        if (yesSelected) {
                            resetConfirmShown = true;
                            resetPrompt = false;
                            break;
                        }
                        menuClosing = true;
                        sceneTimer = 0;
                        resetPrompt = false;
                        break;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        yesSelected = !yesSelected;
                        break;
                    case 2000:
                        if (yesSelected) {
                            yesSelected = false;
                            break;
                        }
                        menuClosing = true;
                        sceneTimer = 0;
                        resetPrompt = false;
                        break;
                    case 2001:
                        if (yesSelected) {
                            resetConfirmShown = true;
                            resetPrompt = false;
                            break;
                        }
                        yesSelected = true;
                        break;
                    default:
                        break;
                    }
                }
            }
            // The highlight bounce advances only while the menu is live.
            updateCursorOffset();
        }
        sceneTimer++;
    }

    /**
     * True when bit keyToIndex(key) of Display2.keyStates is set.
     */
    public static boolean isKeyPressed(int key) {
        if ((Display2.keyStates >> keyToIndex(key) & 1) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Bit index per key: digits 48..57 map to 0..9, 42 (*) to 10, 35 (#) to 11, -6 to 12, -7 to
     * 13, -5 to 14, -3 to 15, -4 to 16, -1 to 17, -2 to 18, and any other key shares bit 19.
     */
    public static int keyToIndex(int key) {
        if (key >= 48 && key <= 57) {
            return key - 48;
        }
        switch (key) {
        case -7:
            return 13;
        case -6:
            return 12;
        case -5:
            return 14;
        case -4:
            return 16;
        case -3:
            return 15;
        case -2:
            return 18;
        case -1:
            return 17;
        case 35:
            return 11;
        case 42:
            return 10;
        default:
            return 19;
        }
    }

    /**
     * Pause menu for screen 7 and the level overlay. On a level it draws only while pauseOverlay
     * is set, and the help or volume page replaces it while shown. After the 17-frame unfold it
     * takes input; leaving runs the fold and, except for resume, a closing shutter before acting
     * on the row.
     */
    private void paintPauseMenu() {
        if (musicRestartRequested) {
            SceneRenderer.playScreenMusic();
            musicRestartRequested = false;
        }
        if (SceneRenderer.inRange(20, 29, currentScreen) && !pauseOverlay) {
            return;
        }
        if (helpShown) {
            paintHelp();
            return;
        }
        if (volumeShown) {
            paintVolume();
            return;
        }
        if (!exitPending && !confirmPending) {
            switch (sceneTimer) {
            case 0:
            case 1:
                drawFrameBox(70, -185);
                drawCard(0, 59, sceneTimer, true);
                drawCard(214, 59, sceneTimer, false);
                break;
            case 2:
            case 3:
                drawFrameBox(70, -145);
                drawMenuBox(85, 312);
                drawCard(20, 73, sceneTimer, true);
                drawCard(194, 73, sceneTimer, false);
                break;
            case 4:
            case 5:
                drawFrameBox(70, -95);
                drawMenuBox(85, 263);
                drawCard(40, 86, sceneTimer, true);
                drawCard(174, 86, sceneTimer, false);
                break;
            case 6:
            case 7:
                drawFrameBox(70, -5);
                drawMenuBox(85, 221);
                drawCard(39, 106, sceneTimer, true);
                drawCard(175, 106, sceneTimer, false);
                break;
            case 8:
            case 9:
                drawFrameBox(70, 64);
                drawMenuBox(85, 172);
                drawCard(39, 106, sceneTimer, true);
                drawCard(175, 106, sceneTimer, false);
                break;
            case 10:
                Display2.clear(16777215);
                break;
            case 11:
            case 12:
                drawFrameBox(70, 94);
                drawMenuBox(85, 150);
                drawCard(39, 128, sceneTimer, true);
                drawCard(175, 128, sceneTimer, false);
                break;
            case 13:
            case 14:
                drawFrameBox(70, 88);
                drawMenuBox(85, 155);
                drawCard(39, 139, sceneTimer, true);
                drawCard(175, 139, sceneTimer, false);
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 145, 20);
                // Source y 133 is row 7 of image 25's 19 px label rows.
                ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(25), 87, 149, 0, 133, 68, 19, 20);
                break;
            case 15:
            case 16:
                drawFrameBox(70, 88);
                drawMenuBox(85, 155);
                drawCard(39, 145, sceneTimer, true);
                drawCard(175, 145, sceneTimer, false);
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 155, 20);
                drawTile(SceneRenderer.uiSprite.getImage(25), 87, 159 + (menuCursor - 1) * 19 + cursorOffset, 68, 19, 8, 20);
                break;
            default:
                break;
            }
            if (sceneTimer > 16) {
                boolean showing;
                // Only row 2 opens a confirm popup: confirming starts the closing sequence,
                // cancelling just closes it. showing stays true so no key is handled on the call
                // where the popup closes on confirm.
                if (showing = Popup.isShowing()) {
                    switch (menuCursor) {
                    case 2:
                        if (Popup.isConfirmed()) {
                            System.out.println("3333333333333333333333333333");
                            confirmPending = true;
                            showing = true;
                            sceneTimer = 0;
                            Popup.close();
                            Popup.reset();
                            break;
                        }
                        if (Popup.isCancelled()) {
                            Popup.reset();
                            Popup.close();
                        }
                        break;
                    default:
                        break;
                    }
                }
                if (!showing) {
                    switch (Display2.keyCode) {
                    case -5:
                    case 53:
                        // Row 1 resumes, row 2 asks for confirmation first, and rows 3..5 fold the
                        // menu and act after the shutter.
                        switch (menuCursor) {
                        case 1:
                            exitPending = true;
                            sceneTimer = 0;
                            break;
                        case 2:
                            confirmPending = false;
                            Popup.reset();
                            Popup.showConfirm("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                            System.out.println("2222222222222222222222222222222222");
                            break;
                        case 3:
                        case 4:
                            confirmPending = true;
                            sceneTimer = 0;
                            break;
                        case 5:
                            confirmPending = true;
                            sceneTimer = 0;
                            break;
                        default:
                            break;
                        }
                        break;
                    case -2:
                    case 56:
                        menuCursor++;
                        cursorMoving = true;
                        cursorStep = 0;
                        cursorMovingDown = true;
                        break;
                    case -1:
                    case 50:
                    case 116:
                        menuCursor--;
                        cursorMoving = true;
                        cursorStep = 0;
                        cursorMovingDown = false;
                        break;
                    default:
                        if (SceneRenderer.inRange(1000, 1005, Display2.keyCode)) {
                            System.out.println("545");
                            if (menuCursor != Display2.keyCode - 1000 + 1) {
                                cursorMovingDown = menuCursor <= Display2.keyCode - 1000 + 1;
                                cursorStep = 0;
                                cursorMoving = true;
                                menuCursor = Display2.keyCode - 1000 + 1;
                                break;
                            }
                            switch (menuCursor) {
                            case 1:
                                exitPending = true;
                                sceneTimer = 0;
                                break;
                            case 2:
                                confirmPending = false;
                                Popup.reset();
                                Popup.showConfirm("\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", "\u786e\u5b9a", "\u53d6\u6d88");
                                System.out.println("2222222222222222222222222222222222");
                                break;
                            case 3:
                            case 4:
                                confirmPending = true;
                                sceneTimer = 0;
                                break;
                            case 5:
                                confirmPending = true;
                                sceneTimer = 0;
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    }
                }
                // Rows clamp rather than wrap: 1..5 with the device flag, 1..4 without. This also
                // lifts menuCursor 0, set when returning to the title, back to 1.
                menuCursor = SceneRenderer.clampInt(1, 0 + (Platform.deviceIsNotN5800 ? 5 : 4), menuCursor);
                updateCursorOffset();
                drawFrameBox(70, 88);
                drawMenuBox(85, 155);
                drawCard(39, 145 + (menuCursor - 1) * 19 + cursorOffset, sceneTimer, true);
                drawCard(175, 145 + (menuCursor - 1) * 19 + cursorOffset, sceneTimer, false);
                Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 155 + (menuCursor - 1) * 19 + cursorOffset, 20);
                // Highlight labels use drawMenuBox's cell order: 8, 9, 4, 5, 13.
                switch (menuCursor) {
                case 1:
                    drawTile(SceneRenderer.uiSprite.getImage(25), 87, 159 + (menuCursor - 1) * 19 + cursorOffset, 68, 19, 8, 20);
                    break;
                case 2:
                    drawTile(SceneRenderer.uiSprite.getImage(25), 87, 159 + (menuCursor - 1) * 19 + cursorOffset, 68, 19, 9, 20);
                    break;
                case 3:
                    drawTile(SceneRenderer.uiSprite.getImage(25), 87, 159 + (menuCursor - 1) * 19 + cursorOffset, 68, 19, 4, 20);
                    break;
                case 4:
                    drawTile(SceneRenderer.uiSprite.getImage(25), 87, 159 + (menuCursor - 1) * 19 + cursorOffset, 68, 19, 5, 20);
                    break;
                case 5:
                    drawTile(SceneRenderer.uiSprite.getImage(25), 87, 159 + (menuCursor - 1) * 19 + cursorOffset, 68, 19, 13, 20);
                    break;
                case 6:
                    drawTile(SceneRenderer.uiSprite.getImage(25), 87, 159 + (menuCursor - 1) * 19 + cursorOffset, 68, 19, 8, 20);
                    break;
                default:
                    break;
                }
            }
            sceneTimer++;
            return;
        }
        // Fold-away as on the title: ticks 2 and 3 fall through into the 0 and 1 drawing.
        switch (sceneTimer) {
        case 2:
        case 3:
            drawFrameBox(70, 94);
            drawMenuBox(85, 150);
            drawCard(39, 128, sceneTimer, true);
            drawCard(175, 128, sceneTimer, false);
        case 0:
        case 1:
            drawFrameBox(70, 88);
            drawMenuBox(85, 155);
            drawCard(39, 145, sceneTimer, true);
            drawCard(175, 145, sceneTimer, false);
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(31), 83, 155, 20);
            ImageDrawer.drawPart(SceneRenderer.uiSprite.getImage(25), 87, 159, 0, 133, 68, 19, 20);
            break;
        case 4:
        case 5:
            drawFrameBox(70, -5);
            drawMenuBox(85, 221);
            drawCard(39, 106, sceneTimer, true);
            drawCard(175, 106, sceneTimer, false);
            break;
        case 6:
        case 7:
            drawFrameBox(70, -95);
            drawMenuBox(85, 263);
            drawCard(40, 86, sceneTimer, true);
            drawCard(174, 86, sceneTimer, false);
            break;
        case 8:
        case 9:
            drawFrameBox(70, -145);
            drawMenuBox(85, 312);
            drawCard(20, 73, sceneTimer, true);
            drawCard(194, 73, sceneTimer, false);
            break;
        case 10:
        case 11:
            drawFrameBox(70, -185);
            drawCard(0, 59, sceneTimer, true);
            drawCard(214, 59, sceneTimer, false);
            break;
        default:
            break;
        }
        // Resume: the overlay state is cleared and backBuffer dropped. The menu sheet is released
        // at the end of this frame through releaseMenuSheetRequested.
        if (sceneTimer > 10 && exitPending) {
            exitPending = false;
            pauseOverlay = false;
            pausePhase = 0;
            releaseMenuSheetRequested = true;
            backBuffer = null;
            dimImage = null;
            sceneTimer = 0;
            return;
        }
        if (SceneRenderer.inRange(11, 22, sceneTimer)) {
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, (sceneTimer - 10) / 2 * 26, 36);
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 320 - (sceneTimer - 10) / 2 * 26, 1);
        }
        // After the shutter: row 2 returns to the title and drops the overlay, rows 3 and 4 show
        // the volume or help page over the level, and row 5 opens the network challenge.
        if (sceneTimer > 22) {
            Display2.graphics.drawImage(SceneRenderer.uiSprite.getImage(33), 0, 160, 36);
            Display2.drawFlipped(SceneRenderer.uiSprite.getImage(33), 0, 160, 1);
            switch (menuCursor) {
            case 2:
                System.out.println("1111111111111111111111111111111111111");
                goToScreen(2);
                confirmPending = false;
                transitionPending = true;
                pauseOverlay = false;
                pausePhase = 0;
                backBuffer = null;
                menuCursor = 0;
                sceneTimer = 0;
                SceneRenderer.textHidden = true;
                SceneRenderer.currentText = null;
                break;
            case 3:
                volumeShown = true;
                sceneTimer = 0;
                break;
            case 4:
                helpShown = true;
                sceneTimer = 0;
                break;
            case 5:
                confirmPending = false;
                if (Platform.isNotN5800) {
                    adView.openChallenge(1);
                    System.out.println("\u8054\u7f51\u6311\u6218");
                }
                sceneTimer = 0;
                break;
            default:
                break;
            }
            confirmPending = false;
        }
        sceneTimer++;
    }

    /**
     * Highlight bounce after a move: offsets -5, -9, 1, -1, 1, -1 when moving down and the mirror
     * when moving up, one per call; the seventh call ends it and sets the offset to 0.
     */
    private void updateCursorOffset() {
        if (!cursorMoving)
            return;
        if (cursorMovingDown) {
            switch (cursorStep) {
            case 0:
                cursorOffset = -5;
                break;
            case 1:
                cursorOffset = -9;
                break;
            case 2:
            case 4:
                cursorOffset = 1;
                break;
            case 3:
            case 5:
                cursorOffset = -1;
                break;
            }
        } else {
            switch (cursorStep) {
            case 0:
                cursorOffset = 5;
                break;
            case 1:
                cursorOffset = 9;
                break;
            case 2:
            case 4:
                cursorOffset = -1;
                break;
            case 3:
            case 5:
                cursorOffset = 1;
                break;
            }
        }
        if (cursorStep > 5) {
            cursorMoving = false;
            cursorOffset = 0;
        }
        cursorStep++;
    }

    /**
     * Action 11 rebuilds the current level's scene object with updateScreen's mapping, without
     * stopping sound, clearing levelMusicStarted or calling nextLevel; actions 1, 2 and any other
     * do nothing.
     */
    public static void onSelectAction(int action) {
        switch (action) {
        case 1:
            return;
        case 2:
            return;
        case 11:
            switch (currentScreen) {
            case 20:
                SceneRenderer.startFade(false);
                rendererScene = new SceneRenderer2(1);
                return;
            case 21:
                rendererScene = new SceneRenderer2(1);
                return;
            case 22:
                SceneRenderer.startFade(false);
                stageScene = new StageScene(5);
                return;
            case 23:
                stageScene = new StageScene(3);
                return;
            case 24:
                SceneRenderer.startFade(false);
                rendererScene = new SceneRenderer2(2);
                return;
            case 25:
            case 29:
                SceneRenderer.startFade(false);
                storyScene = new StoryScene(1);
                return;
            case 26:
                stageScene = new StageScene(2);
                return;
            case 27:
                SceneRenderer.startFade(false);
                rendererScene = new SceneRenderer2(1);
                return;
            case 28:
                rendererScene = new SceneRenderer2(4);
                return;
            default:
                return;
            }
        default:
            break;
        }
    }
}
