/*
 * Draws the game's overlays on a 240 by 320 screen through Display2.graphics: the dialogue box,
 * control hints, scrolling lists, fades and flashes, score popups, level intro and outro banners,
 * and the top status bar. It also keeps per-session scores and starts music cues. Most visual
 * effects come in pairs. A starter (showText, showHint, startFade, startFlash, spawnPopup,
 * startHitEffect) sets flags and positions. A per-frame method then reads those flags, draws one
 * step, advances its counter, and clears the flag when the effect ends. Input comes from
 * Display2.keyCode and Display2.gameAction, read inside the per-frame methods. The sprite sheets
 * created by initSprites are used by nearly every draw method.
 */
package game;

import core.engine.gfx.ImageDrawer;
import core.engine.res.SpriteSheet;
import core.engine.ui.Display2;
import core.engine.ui.ItemList;
import core.engine.ui.MathUtil;
import core.engine.ui.SoundClip;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state. Counters such as slideStep, hintFrame and fadeAlpha advance once per
 * call, so animation speed follows how often the caller invokes them. Clip changes end by
 * resetting to the full 240 by 320 screen, not to the caller's clip.
 */
public final class SceneRenderer {

    /**
     * Starting counts for a level; nextLevel overwrites both on every call, so these initial
     * values only last until the first nextLevel.
     */
    public static int initialLives = 3;
    public static int initialEnergy = 10;

    // ── 精灵表 ──
    public static SpriteSheet attackSprite;
    /**
     * initSprites creates neither uiSprite nor effectSprite, while drawList, drawLevelPanel,
     * drawStageHud, drawLevelCard and drawCorner read uiSprite directly, so it must be assigned
     * before any of them runs.
     */
    public static SpriteSheet uiSprite;
    /**
     * initSprites creates attrSprite without calling load on it, unlike the sheets created around
     * it.
     */
    public static SpriteSheet attrSprite;
    public static SpriteSheet dataSprite;
    public static SpriteSheet simpleSprite;
    public static SpriteSheet effectSprite;
    public static SpriteSheet gutSprite;
    public static SpriteSheet actorSprite;
    public static SpriteSheet miscSprite;
    public static SpriteSheet enemySprite;

    public static Rect panel;
    /**
     * Created by initSprites as a 1848 by 320 rectangle; its x is added to the screen x of popups
     * and hit effects, and its y seeds leftBound.
     */
    public static Rect viewport;

    /**
     * defaultWidth is only set by initSprites; setXBounds later replaces leftBound and rightBound
     * directly and ignores it.
     */
    private static int defaultWidth;
    public static int leftBound;
    public static int rightBound;

    /**
     * fadeImage and fadeAlpha are shared by the fade and the flash, so starting one while the
     * other runs changes the image and alpha that both draw with.
     */
    public static Image fadeImage;
    public static boolean fading;
    private static boolean fadeIn;
    public static boolean flashing;
    public static int fadeAlpha;

    /**
     * Subtracted twice from the y of popups and hit effects when they are drawn.
     */
    public static int jumpScrollY;

    public static boolean spritesReady;

    private static boolean hitActive;
    /**
     * hitEffIndex counts frames of the single hit effect; the layer drawn is hitEffIndex / 2 + 21,
     * and the effect ends once the count passes 6.
     */
    private static int hitEffIndex = 0;
    private static int hitX = 0;
    private static int hitY = 0;
    private static long startTickMs;
    private static long currentTickMs;
    public static boolean elapsedStarted = false;
    public static int elapsedSeconds = 0;

    // ── 文本框 ──
    public static boolean textHidden = true;
    public static boolean textScrolling = false;
    /**
     * showText sets these; updateText moves textY upward while scrolling, but clipY stays put, so
     * the text slides through a fixed 36-pixel window.
     */
    private static int textX;
    private static int textY;
    private static int scrollStartY;
    private static int clipX;
    private static int clipY;

    /**
     * showText accepts a new string only while this holds no text; updateText sets it back to null
     * when the box closes.
     */
    public static String currentText;

    // 触屏机型与按键机型使用不同的提示文字
    private static String[] hintTexts = "N73".endsWith("5800")
            ? new String[] {
                "\u70b9\u51fb\u5706\u5708\u952e\u4f7f\u7528\u900f\u660e\u62ab\u98ce\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb",
                "\u5f53\u9ec4\u7ebf\u5904\u4e8e\u84dd\u8272\u533a\u57df\u65f6\u70b9\u51fb\u5706\u5708\u952e\u53ef\u6293\u4f4f\u654c\u4eba\u54e6",
                "\u70b9\u51fb\u5706\u5708\u952e\u4f7f\u7528\u7a7a\u6c14\u70ae\u6d88\u706d\u654c\u4eba",
                "\u70b9\u51fb\u5706\u5708\u952e\u4f7f\u7528\u7c98\u5408\u67aa\uff0c\u70b9\u51fb\u65b9\u5411\u952e\u63a7\u5236\u9a6c\u7af9\u79fb\u52a8",
                "\u70b9\u51fb\u5706\u5708\u952e\u4f7f\u7528\u683c\u6597\u5200\u6d88\u706d\u654c\u4eba",
                "\u70b9\u51fb\u5706\u5708\u952e\u4f7f\u7528\u5f39\u5f13\u6d88\u706d\u654c\u4eba",
                "\u70b9\u51fb\u5706\u5708\u952e3\u6b21\u53ef\u89e3\u9664\u77f3\u5316\u72b6\u6001",
                "\u70b9\u51fb\u5706\u5708\u952e\u4f7f\u7528\u7f29\u5c0f\u7535\u7b52\u6321\u4f4f\u654c\u4eba\u7684\u653b\u51fb",
                "\u5728\u7329\u7329\u543c\u53eb\u65f6\uff0c\u4f7f\u7528\u7ec6\u80de\u7f29\u5c0f\u5668\u653b\u51fb\u6709\u6548",
                "\u70b9\u51fb\u5706\u5708\u952e\u4f7f\u7528\u9053\u5177\u5411\u524d\u51b2\u523a\uff0c\u70b9\u51fb\u5de6\u53f3\u65b9\u5411\u952e\u5de6\u53f3\u79fb\u52a8",
                "\u70b9\u51fb\u5706\u5708\u952e\u5f00\u59cb\u6e38\u620f,\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\u8eb2\u907f\u6811\u53f6",
                "", "", "", ""
            }
            : new String[] {
                "\u63095\u952e\u4f7f\u7528\u900f\u660e\u62ab\u98ce\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb",
                "\u5f53\u9ec4\u7ebf\u5904\u4e8e\u84dd\u8272\u533a\u57df\u65f6\u6309\u4e0b5\u952e\u53ef\u6293\u4f4f\u654c\u4eba\u54e6",
                "\u63095\u952e\u4f7f\u7528\u7a7a\u6c14\u70ae\u6d88\u706d\u654c\u4eba",
                "\u63095\u952e\u4f7f\u7528\u7c98\u5408\u67aa\uff0c4\u30016\u952e\u63a7\u5236\u9a6c\u7af9\u79fb\u52a8",
                "\u63095\u952e\u4f7f\u7528\u683c\u6597\u5200\u6d88\u706d\u654c\u4eba",
                "\u63095\u952e\u4f7f\u7528\u5f39\u5f13\u6d88\u706d\u654c\u4eba",
                "\u63095\u952e3\u6b21\u53ef\u89e3\u9664\u77f3\u5316\u72b6\u6001",
                "\u63095\u952e\u4f7f\u7528\u7f29\u5c0f\u7535\u7b52\u6321\u4f4f\u654c\u4eba\u7684\u653b\u51fb",
                "\u5728\u7329\u7329\u543c\u53eb\u65f6\uff0c\u4f7f\u7528\u7ec6\u80de\u7f29\u5c0f\u5668\u653b\u51fb\u6709\u6548",
                "5\u952e\u4f7f\u7528\u9053\u5177\u5411\u524d\u51b2\u523a\uff0c4\u30016\u952e\u5de6\u53f3\u79fb\u52a8",
                "\u63095\u952e\u5f00\u59cb\u6e38\u620f,\u4e0a\u4e0b\u5de6\u53f3\u79fb\u52a8\u8eb2\u907f\u6811\u53f6",
                "", "", "", ""
            };

    /**
     * hintShowing gates drawHint, and showHint restarts hintFrame at 0 so the prompt blink starts
     * from its visible phase.
     */
    public static boolean hintShowing = false;
    private static String hintText = "";
    private static int hintFrame = 0;

    public static boolean listDrawn;
    /**
     * Taken once from Layout.scrollBarY when the class initialises, not from drawList's y
     * argument, so the thumb's vertical position does not follow a list drawn at another y.
     */
    private static int thumbTopY = Layout.scrollBarY;
    /**
     * One offset for all lists. Nothing in this class resets it between lists, so a newly drawn
     * list starts at the old offset clamped to its own range.
     */
    public static int scrollOffset = 0;
    private static int musicPlayCount = 0;
    /**
     * One counter per screen from 21 to 29, indexed by currentScreen - 21. addScore and drawScore
     * index it without a range check, so they need currentScreen in that range; saveBest checks
     * the range itself.
     */
    public static int[] gameScores = new int[9];

    public static int directionKey;
    /**
     * slideStep counts drawHud calls while slideShowing is true; drawHud resets it to 0 on any
     * call made while slideShowing is false.
     */
    public static int slideStep;
    public static boolean slideShowing = false;

    /**
     * 0 while the flash brightens, 1 while it dims; updateFlash can pass from 0 to 1 and dim in
     * the same call.
     */
    private static int flashPhase = 0;

    /**
     * Parallel arrays; popupX, popupY and popupFrame take their size from popupActive.
     */
    private static boolean[] popupActive = new boolean[10];
    private static int[] popupX = new int[popupActive.length];
    private static int[] popupY = new int[popupActive.length];
    private static int[] popupFrame = new int[popupActive.length];

    /**
     * restoreLives is written by drawLevelPanel and drawStageHud when a level ends and read by
     * nextLevel. canProceed is set by the first of those two drawing calls so that its music cue
     * plays once; nothing in this class clears it.
     */
    private static boolean restoreLives = true;
    public static boolean canProceed = false;
    private static int stageHudCalls = 0;
    /**
     * Direction flag for bounceIndex, kept in one static field, so all callers of bounceIndex
     * share and flip the same direction.
     */
    private static boolean bounceRising = true;

    /**
     * Creates each sheet only when its field is null, so a repeat call keeps sheets already made
     * and retries only the missing ones. MainGame.loadStep reports progress as 1, 2 and 3 between
     * the groups of sheets.
     */
    public static void initSprites() {
        try {
            if (enemySprite == null) {
                enemySprite = new SpriteSheet("enemy", 280, 560);
                enemySprite.load();
            }
            if (gutSprite == null) {
                gutSprite = new SpriteSheet("gutimg", 36, 72);
                gutSprite.load();
            }
            if (miscSprite == null) {
                miscSprite = new SpriteSheet("misc", 69, 138);
                miscSprite.load();
            }

            // If a load throws, later sheets stay null and loadStep keeps the last value reached,
            // because the catch surrounds all loads.
            MainGame.loadStep = 1;
            if (actorSprite == null) {
                actorSprite = new SpriteSheet("actor", 101, 202);
                actorSprite.load();
            }
            if (simpleSprite == null) {
                simpleSprite = new SpriteSheet("simple");
                simpleSprite.load();
            }

            MainGame.loadStep = 2;
            if (dataSprite == null) {
                dataSprite = new SpriteSheet("data", 48, 0);
                dataSprite.load();
            }
            if (attrSprite == null) {
                attrSprite = new SpriteSheet("attr", 12, 0);
            }

            MainGame.loadStep = 3;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even when loading failed. rightBound ends defaultWidth (1260) right of leftBound.
        viewport = new Rect(0, 0, 1848, 320);
        defaultWidth = 1260;
        leftBound = viewport.y;
        rightBound = leftBound + defaultWidth;
        spritesReady = false;
    }

    /**
     * elapsedSeconds only changes when this runs, so it lags by however long the caller waits
     * between calls.
     */
    public static void updateElapsed() {
        // The first call fixes the start time. Clearing elapsedStarted restarts the count. Whole
        // seconds are truncated: 1999 ms gives 1.
        if (!elapsedStarted) {
            startTickMs = System.currentTimeMillis();
            elapsedStarted = true;
        }
        currentTickMs = System.currentTimeMillis();
        elapsedSeconds = (int) ((currentTickMs - startTickMs) / 1000);
    }

    /**
     * The box position is fixed at 10, 275 whatever x and y are. Clearing textScrolling means a
     * new text never starts mid-scroll.
     */
    public static void showText(String s, int x, int y) {
        if (currentText != "" && currentText != null) {
            return;
        }

        currentText = s;
        textHidden = false;
        textScrolling = false;
        textX = 10;
        textY = 275;
        clipX = 10;
        clipY = 275;
    }

    /**
     * Draws the box and the string s, not currentText, each frame: 11 characters per line, 18
     * pixels per line, through a 36-pixel clip that shows two lines. It then reacts to key -5 or
     * 53 and steps any scroll that is running.
     */
    public static void updateText(String s, int color, int frame) {
        int lines;
        int bottom;
        int promptCellX;

        if (textHidden) {
            return;
        }

        drawTextBox();
        // Ceiling division by 11: 23 characters give 2 full lines plus a partial one, so 3 lines,
        // and bottom is textY + 54.
        lines = s.length() / 11 + (s.length() % 11 == 0 ? 0 : 1);
        bottom = lines * 18 + textY;
        Display2.graphics.setClip(clipX, clipY, 240, 36);
        drawTextLines(s, 11, s.length() / 11 + (s.length() % 11 == 0 ? 0 : 1), 0, textX, textY, color);

        switch (Display2.keyCode) {
            case -5:
            case 53:
                // Example: textY 275 with 3 lines gives bottom 329, which is past 311, so the
                // first press scrolls. After the scroll textY is 257 and bottom is 311, no longer
                // past, so the next press closes the box. Presses during a scroll do not restart
                // it.
                if (bottom > clipY + 36) {
                    if (!textScrolling) {
                        textScrolling = true;
                        scrollStartY = textY;
                    }
                } else {
                    textHidden = true;
                    currentText = null;
                }
                break;
            default:
                break;
        }

        // 文字向上滚动一行
        if (textScrolling) {
            // 6 pixels per call, so a scroll takes three calls and stops exactly 18 pixels (one
            // line) higher.
            textY -= 6;
            if (scrollStartY - textY >= 18) {
                textScrolling = false;
            }
        }
        Display2.graphics.setClip(0, 0, 240, 320);
        // The prompt at 215, 295 alternates between two 18-pixel cells, changing every two frames.
        if ((frame / 2) % 2 == 0) {
            promptCellX = 0;
        } else {
            promptCellX = 18;
        }
        ImageDrawer.drawRegion(miscSprite.getImage(29), 215, 295, promptCellX, 0, 18, 14, 20);
    }

    /**
     * Unlike startFade, this restarts even while a flash is running, resetting the alpha to 0 and
     * the phase to brightening. The 30 by 30 black tile is made once and reused.
     */
    public static void startFlash() {
        if (fadeImage == null) {
            fadeImage = Image.createImage(30, 30);
        }
        Graphics g = fadeImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 30, 30);
        fadeAlpha = 0;
        flashPhase = 0;
        flashing = true;
    }

    /**
     * Ignored while a fade runs. The tile is black, so with fadeIn true the overlay goes from
     * clear to opaque black, and with false from opaque back to clear.
     */
    public static void startFade(boolean fadeIn) {
        Graphics g;
        if (fading) {
            return;
        }
        if (fadeImage == null) {
            fadeImage = Image.createImage(30, 30);
        }
        g = fadeImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 30, 30);
        fading = true;
        SceneRenderer.fadeIn = fadeIn;
        if (fadeIn) {
            fadeAlpha = 0;
        } else {
            fadeAlpha = 255;
        }
    }

    // 控制按键的文字显示
    public static void showHint(int idx) {
        // The device test in hintTexts compares two literals, so the second array is always used.
        // Indices 11 to 14 are empty and show only the backdrop and prompt; indices outside 0 to
        // 14 throw.
        hintText = hintTexts[idx];
        // Resetting hintFrame to 0 makes the continue prompt visible on the first frame.
        hintShowing = true;
        hintFrame = 0;
    }

    // 控制按键的文字显示
    public static void drawHint() {
        String msg;
        int lines;
        int centerX;
        int offsetVal;
        int startY;
        int lineH;
        int lineLen;
        int i;

        if (!hintShowing) {
            return;
        }
        msg = hintText;
        msg.length();
        // Same 11-character, 18-pixel wrapping as updateText. The text block ends at y 160, above
        // the prompt at 163. Example: 20 characters give 2 lines, rows at 124 and 142, and a
        // backdrop from y 114 with height 74.
        lines = msg.length() / 11 + (msg.length() % 11 == 0 ? 0 : 1);
        // Evaluates to 120, the screen centre; anchor 17 is HCENTER | TOP, so each row is centred
        // on it.
        centerX = 240 / 2 - 120 + 120;
        offsetVal = 0;
        startY = (320 / 2 - 320 / 2) + 160 - lines * 18;
        lineH = 18;
        lineLen = 11;
        Display2.graphics.setColor(0);
        ImageDrawer.fillRectAlpha(0, 150 - lines * 18, 240, 20 + (lines + 1) * 18, 0, 80);
        Display2.graphics.setColor(0xffffff);
        for (i = 0; i < lines; i++) {
            if (msg.substring(offsetVal + i * lineLen).length() >= lineLen) {
                Display2.graphics.drawString(msg.substring(offsetVal + i * lineLen, offsetVal + i * lineLen + lineLen),
                        centerX, startY + i * lineH, 17);
            } else {
                Display2.graphics.drawString(msg.substring(offsetVal + i * lineLen), centerX, startY + i * lineH, 17);
            }
        }
        // Blinks the prompt every two frames, driven by hintFrame counting calls.
        if ((hintFrame / 2) % 2 == 0) {
            Display2.graphics.setColor(0xf2e30c);
            Display2.graphics.drawString("N73".endsWith("5800") ? "点击圆圈键继续" : "按0键继续", centerX, 320 / 2 + 3, 17);
        }
        // Key codes 109 and -5 close the hint, and the device test compares two literals, so the
        // middle alternative is always 48.
        if ((Display2.keyCode == 109) || (Display2.keyCode == ("N73".equals("N5800") ? 53 : 48))
                || (Display2.keyCode == -5)) {
            hintShowing = false;
            hintText = "";
        }
        // hintFrame still advances on the frame that closes the hint; showHint resets it for the
        // next one.
        hintFrame = hintFrame + 1;
    }

    // ── 文字框 ──
    public static void drawTextBox() {
        // Fills a 220 by 38 panel at 10, 272, then frames it with tiles from gutSprite images 34
        // and 35: six pieces at the two ends, then a row along the top at y 262 and a row along
        // the bottom at y 320.
        Display2.graphics.setColor(0xbcffec);
        Display2.graphics.fillRect(10, 272, 220, 38);
        Display2.drawMirrored(gutSprite.getImage(34), 0, 320, 36, 1);
        Display2.drawMirrored(gutSprite.getImage(35), 0, 290, 36, 4);
        Display2.drawMirrored(gutSprite.getImage(34), 0, 282, 36, 0);
        Display2.drawMirrored(gutSprite.getImage(34), 240, 282, 40, 5);
        Display2.drawMirrored(gutSprite.getImage(35), 250, 290, 40, 7);
        Display2.drawMirrored(gutSprite.getImage(34), 240, 320, 40, 3);

        // The first ten top tiles step 20 pixels from x 20 to 200; the eleventh is placed at 220
        // with 24 instead of 20 as its fourth argument.
        for (int i = 0; i < 11; i++) {
            if (i < 10) {
                Display2.drawMirrored(gutSprite.getImage(35), 20 + i * 20, 262, 20, 0);
            } else {
                Display2.drawMirrored(gutSprite.getImage(35), 220, 262, 24, 0);
            }
        }

        // The bottom row runs right to left: x 220 down to 40 for the first ten tiles, then a last
        // tile at 20.
        for (int i = 0; i < 11; i++) {
            if (i < 10) {
                Display2.drawMirrored(gutSprite.getImage(35), 240 - (i + 1) * 20, 320, 40, 1);
            } else {
                Display2.drawMirrored(gutSprite.getImage(35), 20, 320, 36, 1);
            }
        }
    }

    /**
     * Draws itemList's lines at x, y in a 169 by 174 window with 18-pixel rows in the colour set
     * here, whatever w, h, lineH and color are. Lists that fit are drawn flat. Longer ones get a
     * scroll bar at x + 169, and scrollOffset moves with gameAction.
     */
    public static void drawList(ItemList itemList, int x, int y, int w, int h, int lineH,
                                int color) {

        int totalScroll;
        int stepPx;
        int stepTenths;
        int scrollRemainder;
        int i;
        int scrollable = 0;

        listDrawn = true;
        Display2.graphics.setColor(0xdd8407);

        // A list fits when count * 18 is at most 174, so up to 9 items; 10 items leave 6 pixels
        // over and take the scrolling path.
        if (itemList.count * 18 - 174 <= 0) {
            for (i = 0; i < itemList.count; i++) {
                String s0 = itemList.getLine(i);
                Display2.graphics.drawString(s0, x, y + i * 18, 20);
            }
            return;
        }

        // 滚动条
        for (i = 2; i >= 0; i--) {
            if (i == 2) {
                ImageDrawer.drawImage(uiSprite.getImage(11), x + 169, y + 174 - uiSprite.getImage(11).getHeight(), 1);
            } else {
                ImageDrawer.drawImage(uiSprite.getImage(11), x + 169, y + i * 75, 0);
            }
        }
        scrollable = itemList.count * 18 - 174;
        totalScroll = scrollable / 18 + 1;
        // The 134-pixel thumb track is split into totalScroll steps, as whole pixels plus tenths.
        // With 15 items: scrollable is 96, totalScroll 6, stepPx 22, stepTenths 223 and
        // scrollRemainder 3. At offset 6 the thumb sits 132 + 18/10 = 133 pixels down.
        stepPx = 134 / totalScroll;
        stepTenths = 1340 / totalScroll;
        scrollRemainder = stepTenths - stepPx * 10;
        // Actions -2 or 56 move down one row and -1 or 50 move up one; each call that sees the
        // action moves the offset once.
        switch (Display2.gameAction) {
            case -2:
            case 56:
                scrollOffset++;
                break;
            case -1:
            case 50:
                scrollOffset--;
                break;
            default:
                break;
        }
        // Offsets run from 0 to totalScroll inclusive. With 15 items the largest offset 6 shifts
        // the rows up 108 pixels, so the last row sits at y + 144.
        scrollOffset = clampInt(0, totalScroll, scrollOffset);
        int scrollBarY;
        // With more than 134 steps, stepPx is 0 and the thumb moves by the tenths term alone.
        if (stepPx > 0) {
            scrollBarY = scrollOffset * stepPx;
        } else {
            scrollBarY = 0;
        }
        Display2.graphics.drawImage(uiSprite.getImage(10),
                x + 169 - 5,
                thumbTopY + scrollBarY + scrollOffset * scrollRemainder / 10,
                20);

        // Rows outside the window are cut by the clip, but every row is still drawn on each call.
        Display2.graphics.setClip(x, y, 169, 174);
        for (i = 0; i < itemList.count; i++) {
            String s1 = itemList.getLine(i);
            Display2.graphics.drawString(s1, x, y - scrollOffset * 18 + i * 18, 20);
        }
        Display2.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the first textLen characters of s, 11 per row, 18 pixels apart; calling it with a
     * growing textLen reveals the string progressively.
     */
    public static void drawWrappedText(String s, int maxCharsPerLine, int lineH, int textLen,
                                       int x, int y, int color) {
        // clampInt(0, 0xffffff, 0xffffff) always returns 0xffffff, so this text is white
        // regardless of color.
        Display2.graphics.setColor(clampInt(0, 0xffffff, 0xffffff));

        // textLen must not exceed s.length(), or substring throws. y is the y of the first
        // row; the rows always start at x 10.
        String tmp = s.substring(0, textLen);
        // Ceiling division: a textLen of 12 gives 2 rows, the second holding one character; a
        // textLen of 0 gives no rows.
        int lines = (textLen % 11 == 0) ? (textLen / 11) : (textLen / 11 + 1);
        int chunkSize = 11;
        for (int i = 0; i < lines; i++) {
            if (tmp.substring(0 + i * chunkSize).length() >= chunkSize) {
                Display2.graphics.drawString(tmp.substring(0 + i * chunkSize, 0 + i * chunkSize + chunkSize), 10, y + 18 * i, 20);
            } else {
                Display2.graphics.drawString(tmp.substring(0 + i * chunkSize), 10, y + 18 * i, 20);
            }
        }
    }

    // ── 文字绘制 ──
    public static void drawWrappedLines(String s, int maxCharsPerLine, int lineH,
                                        int textLen, int x, int y) {
        // Each row goes through drawOutlinedText, so each one costs five drawString calls; x is
        // passed through unchanged.
        String tmp = s.substring(0, textLen);

        // textLen is the character count drawn. Rows start at y 240 whatever y is,
        // and the colours are fixed.
        int lines = (textLen % 11 == 0) ? (textLen / 11) : (textLen / 11 + 1);
        int chunkSize = 11;
        for (int i = 0; i < lines; i++) {
            if (tmp.substring(0 + i * chunkSize).length() >= chunkSize) {
                drawOutlinedText(tmp.substring(0 + i * chunkSize, 0 + i * chunkSize + chunkSize),
                        0x2fafa, 0x905fa, x, 240 + i * 18, 20);
            } else {
                drawOutlinedText(tmp.substring(0 + i * chunkSize), 0x2fafa, 0x905fa, x, 240 + i * 18, 20);
            }
        }
    }

    // ── 分数显示 ──
    public static void drawScore() {
        // Only in demo mode. Shows the current screen's running score centred at 120, 54; anchor
        // 33 is HCENTER | BOTTOM.
        if (!MainGame.demoMode) {
            return;
        }

        String msg = "得分：" + gameScores[MainGame.currentScreen - 21];
        drawOutlinedText(msg, 0xffffff, 0xc47d00, 120, 54, 33);
    }

    /**
     * Runs only when StoryScreen.currentState is -1 or 37. It clears musicRestartRequested and
     * picks a clip by currentScreen. Screens with no case play nothing, but they still clear the
     * request and add to musicPlayCount.
     */
    public static void playScreenMusic() {
        if (StoryScreen.currentState != -1
                && StoryScreen.currentState != 37) {
            return;
        }
        MainGame.musicRestartRequested = false;
        switch (MainGame.currentScreen) {
            case 1:
            case 2:
            case 30:
            case 31:
                playSound("1.1");
                break;
            case 20:
            case 21:
                playSound("2.1");
                break;
            case 22:
            case 28:
                playSound("2.4");
                break;
            case 23:
            case 26:
                playSound("2.3");
                break;
            case 24:
            case 27:
                playSound("2.2");
                break;
            case 25:
            case 29:
                playSound("2.5");
                break;
            case 32:
            case 36:
                playSound("1.2");
                break;
            default:
                break;
        }
        musicPlayCount++;
    }

    /**
     * The caller gives numLines, and rows are always 11 characters and 18 pixels apart whatever
     * lineLen is. numLines must not exceed the ceiling of text.length() / 11, or substring throws.
     */
    public static void drawTextLines(String text, int lineLen, int numLines, int unused, int x, int y, int color) {
        String line;
        Display2.graphics.setColor(color);
        for (int i = 0; i < numLines; i++) {
            if (text.substring(0 + i * 11).length() >= 11) {
                line = text.substring(0 + i * 11, 0 + i * 11 + 11);
                Display2.graphics.drawString(line, x, y + i * 18, 20);
            } else {
                line = text.substring(0 + i * 11);
                Display2.graphics.drawString(line, x, y + i * 18, 20);
            }
        }
    }

    /**
     * Clears only the session counters; the saved bests in MainGame.levelScores are untouched.
     */
    public static void resetScores() {
        for (int i = 0; i < gameScores.length; i++) {
            gameScores[i] = 0;
        }
    }

    /**
     * Demo mode only: adds one point per call to the current screen's slot.
     */
    public static void addScore() {
        if (!MainGame.demoMode) {
            return;
        }

        gameScores[MainGame.currentScreen - 21]++;
    }

    /**
     * Stores and saves only when the session score is strictly higher than the saved best, so an
     * equal score writes nothing.
     */
    public static void saveBest() {
        if (!MainGame.demoMode) {
            return;
        }

        if (!inRange(21, 29, MainGame.currentScreen)) {
            return;
        }
        if (gameScores[MainGame.currentScreen - 21] > MainGame.levelScores[MainGame.currentScreen - 21]) {
            MainGame.levelScores[MainGame.currentScreen - 21] = gameScores[MainGame.currentScreen - 21];
            MainGame.saveLevelScore();
        }
    }

    public static void noop() {
    }

    // ── 释放精灵 ──
    public static void releaseSprites() {
        // Releases four sheets but leaves their fields set. A later initSprites, which skips
        // non-null fields, will not create these sheets again.
        if (uiSprite != null) {
            uiSprite.release();
        }
        if (miscSprite != null) {
            miscSprite.release();
        }
        if (enemySprite != null) {
            enemySprite.release();
        }
        if (effectSprite != null) {
            effectSprite.release();
        }
    }

    /**
     * Animates a panel while slideShowing is set. A sprite 209 layer cycles frames 21 to 23, the
     * panel image is picked by count, and from step 10 a 22-pixel strip from miscSprite image 11,
     * at row count - 1, widens centred on x 120.
     */
    public static void drawHud(Graphics g, int count, int maxCount, int y) {
        int row;
        if (!slideShowing) {
            slideStep = 0;
            return;
        }

        // row runs 0,0,1,1,2,2 and repeats, so each layer frame shows for two calls.
        row = slideStep / 2 % 3;

        SpriteBank.sprites[SpriteBank.indexOf(209)].drawLayerIndexed(true, 120, y - 30, row + 21);
        SpriteBank.sprites[SpriteBank.indexOf(209)].drawLayer(true, 120, y - 30);
        // count 8 and count 7 use fixed regions of miscSprite image 7; any other count goes
        // through drawFrameImage with 70 by 70 cells, picking cell count.
        if (count == 8) {
            ImageDrawer.drawRegion(miscSprite.getImage(7), 120, y, 197, 81, 81, 55, 33);
        } else if (count == 7) {
            ImageDrawer.drawRegion(miscSprite.getImage(7), 120, y, 140, 70, 60, 55, 33);
        } else {
            drawFrameImage(miscSprite.getImage(7), 120, y, count == 7 ? 60 : 70, 70, count, 33);
        }

        if (inRange(12, 12 + (maxCount << 1) - 1, slideStep)) {
            drawClippedImage(g, miscSprite.getImage(11), 120, y, 0, (count - 1) * 22,
                    18 * ((slideStep - 10) / 2) + (count == 10 ? 5 : 0), 22, 33);
        }
        // From step 10 the strip widens 18 pixels per call. Example with maxCount 5: step 10 gives
        // 18, step 13 gives 72, and from step 14 it stays at 90, or 95 when count is 10.
        if (slideStep > 9) {
            if (slideStep < maxCount + 9) {
                drawClippedImage(g, miscSprite.getImage(11), 120, y, 0, (count - 1) * 22,
                        (slideStep - 9) * 18, 22, 33);
            } else {
                drawClippedImage(g, miscSprite.getImage(11), 120, y, 0, (count - 1) * 22,
                        maxCount * 18 + (count == 10 ? 5 : 0), 22, 33);
            }
        }

        slideStep++;
    }

    /**
     * Alpha rises 25 per call and then falls 25 per call. At the turn, both phases run in one
     * call, so 275 clamps to 255 and drops straight to 230. Starting from 0, 20 frames are drawn,
     * peaking at 250, and the 21st call ends the flash and drops fadeImage.
     */
    public static void updateFlash() {
        if (!flashing) {
            flashPhase = 0;
            return;
        }

        if (flashPhase == 0) {
            fadeAlpha += 25;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                flashPhase = 1;
            }
        }
        if (flashPhase == 1) {
            fadeAlpha -= 25;
            if (fadeAlpha <= 0) {
                flashPhase = 1;
                fadeAlpha = 0;
                flashing = false;
            }
        }

        if (flashing) {
            drawTiled(fadeImage, 0, 0, 240, 320, fadeAlpha);
        } else {
            fadeImage = null;
        }
    }

    /**
     * Replaces fadeImage with an alpha copy of img and tiles it in 30-pixel cells: 9 columns by 11
     * rows cover 270 by 330, past the screen edges. x, y, w and h do not affect where the tiles
     * go.
     */
    public static void drawTiled(Image img, int x, int y, int w, int h, int alpha) {
        int col;
        int row;
        fadeImage = withAlpha(img, alpha);
        Display2.graphics.setClip(0, 0, 240, 320);
        for (col = 0; col < 9; col++) {
            for (row = 0; row < 320 / 30 + 1; row++) {
                Display2.graphics.drawImage(fadeImage, 0 + col * 30, 0 + row * 30, 20);
            }
        }
        Display2.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Alpha moves 25 per call. A fade-in from 0 draws 10 frames at 25 to 250; the 11th call
     * reaches 255, clears fading and drops fadeImage without drawing. A fade-out likewise draws
     * 230 down to 5.
     */
    public static void updateFade() {
        if (!fading) {
            return;
        }

        if (fadeIn) {
            fadeAlpha += 25;
            if (fadeAlpha >= 255) {
                fadeAlpha = 255;
                fading = false;
            }
        } else {
            fadeAlpha -= 25;
            if (fadeAlpha <= 0) {
                fadeAlpha = 0;
                fading = false;
            }
        }

        if (fading) {
            drawTiled(fadeImage, 0, 0, 240, 320, fadeAlpha);
        } else {
            fadeImage = null;
        }
    }

    public static void setXBounds(int left, int right) {
        leftBound = left;
        rightBound = right;
    }

    /**
     * Takes the first free slot of ten; when all ten are busy the popup is dropped. popupFrame
     * needs no reset here because updatePopups zeroes it when it frees a slot.
     */
    public static void spawnPopup(int x, int y) {
        for (int i = 0; i < popupActive.length; i++) {
            if (!popupActive[i]) {
                popupActive[i] = true;
                popupX[i] = x;
                popupY[i] = y;
                break;
            }
        }
    }

    /**
     * Each active popup draws sprite 31's layer popupFrame / 2 + 21, so it shows layers 21, 21,
     * 22, 22, 23, 23 and 24 over seven calls, then its slot frees.
     */
    public static void updatePopups() {
        for (int i = 0; i < popupActive.length; i++) {
            if (popupActive[i]) {
                SpriteBank.sprites[SpriteBank.indexOf(31)].drawLayerIndexed(true,
                        popupX[i] + viewport.x, popupY[i] - jumpScrollY - jumpScrollY, popupFrame[i] / 2 + 21);
                popupFrame[i]++;
                if (popupFrame[i] > 6) {
                    popupActive[i] = false;
                    popupFrame[i] = 0;
                }
            }
        }
    }

    /**
     * There is one hit effect. Calling this again while it runs moves it but keeps the current
     * hitEffIndex, and the left argument is not read.
     */
    public static void startHitEffect(boolean left, int x, int y) {
        hitActive = true;
        hitX = x;
        hitY = y;
    }

    /**
     * Same seven-call timing as a popup, with layers 21 to 24 of sprite 38.
     */
    public static void updateHitEffect() {
        int idx;
        if (!hitActive) {
            return;
        }

        idx = hitEffIndex / 2;
        SpriteBank.sprites[SpriteBank.indexOf(38)].drawLayerIndexed(true, hitX + viewport.x, hitY - jumpScrollY - jumpScrollY, idx + 21);
        hitEffIndex++;
        if (hitEffIndex > 6) {
            hitActive = false;
            hitEffIndex = 0;
        }
    }

    /**
     * Only tiles 1, 2 and 4 count as solid; every other value, including 0 and 3, does not.
     */
    public static boolean isSolidTile(int tile) {
        switch (tile) {
            case 1:
            case 2:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * Called each frame with elapsed counting up, and skipped while either StoryScreen state is in
     * the listed set. Up to 20, four 37-pixel pieces slide in from the right at 9 pixels per
     * frame, alternate pieces bobbing 5 pixels. After 20 they rest from x 51. From 40 to 51,
     * uiSprite shutters close toward y 160 in 26-pixel steps every two frames.
     */
    public static void drawLevelPanel(int unused1, int unused2, int elapsed) {
        switch (StoryScreen.pendingState) {
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 80:
            case 82:
                return;
            default:
                break;
        }
        switch (StoryScreen.currentState) {
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 80:
            case 82:
                return;
            default:
                break;
        }

        // drawStageHud shares canProceed, so whichever of the two runs first plays its cue and the
        // other stays silent.
        if (!canProceed) {
            canProceed = true;
            playMusic("1.4");
        }

        if (elapsed <= 20) {
            ImageDrawer.drawRegion(miscSprite.getImage(40), 240 - elapsed * 9,
                    144 + (elapsed % 2 == 0 ? 0 : -5), 0, 0, 37, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(40), 240 - elapsed * 9 + 37,
                    144 + (elapsed % 2 == 0 ? -5 : 0), 37, 0, 37, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(40), 240 - elapsed * 9 + 74,
                    144 + (elapsed % 2 == 0 ? 0 : -5), 74, 0, 37, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(40), 240 - elapsed * 9 + 111,
                    144 + (elapsed % 2 == 0 ? -5 : 0), 111, 0, 37, 33, 20);
        } else {
            ImageDrawer.drawRegion(miscSprite.getImage(40), 51, 144, 0, 0, 37, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(40), 88, 144, 37, 0, 37, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(40), 125, 144, 74, 0, 37, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(40), 162, 144, 111, 0, 37, 33, 20);
        }
        if (inRange(40, 51, elapsed)) {
            Display2.graphics.drawImage(uiSprite.getImage(33), 0, (elapsed - 40) / 2 * 26, 36);
            Display2.drawFlipped(uiSprite.getImage(33), 0, 320 - (elapsed - 40) / 2 * 26, 1);
        }

        // This runs on every call while elapsed stays above 51, so the score submission or
        // goToScreen(32) repeats until the caller stops calling.
        if (elapsed > 51) {
            if (OnlineConfig.enabled) {
                if (MainGame.demoMode) {
                    saveBest();
                    int total = 0;
                    // The total sums every saved level score after saveBest has stored this
                    // level's best.
                    for (int i = 0; i < MainGame.levelScores.length; i++) {
                        total += MainGame.levelScores[i];
                    }
                    System.out.println("上传QQ积分: 本关:" + MainGame.levelScores[MainGame.currentScreen - 21] + ", 总积分: " + total);
                    MainGame.adView.submitScore(total);
                    MainGame.adView.setLeaderboard(60001);
                } else {
                    MainGame.goToScreen(32);
                }
            } else {
                MainGame.goToScreen(32);
            }
            restoreLives = true;

            Display2.graphics.drawImage(uiSprite.getImage(33), 0, 160, 36);
            Display2.drawFlipped(uiSprite.getImage(33), 0, 160, 1);
        }
    }

    /**
     * Same gating and shutter timing as drawLevelPanel, with five pieces from miscSprite image 41.
     * They slide in 18 pixels per frame up to elapsed 10, ending 40 apart from x 60. The first
     * then rests at 53, the gap shrinks from 37 to 31 over 11 to 13 and grows back to 40 over 14
     * to 16.
     */
    public static void drawStageHud(int unused1, int unused2, int elapsed) {
        switch (StoryScreen.pendingState) {
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 80:
            case 82:
                return;
            default:
                break;
        }
        switch (StoryScreen.currentState) {
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 80:
            case 82:
                return;
            default:
                break;
        }
        stageHudCalls++;

        if (!canProceed) {
            canProceed = true;
            playMusic("1.5");
        }

        if (elapsed <= 10) {
            ImageDrawer.drawRegion(miscSprite.getImage(41), 240 - elapsed * 18, 144, 0, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 240 - elapsed * 18 + 30 + 10, 144, 30, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 240 - elapsed * 18 + 80, 144, 60, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 240 - elapsed * 18 + 120, 144, 90, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 240 - elapsed * 18 + 160, 144, 120, 0, 12, 33, 20);
        }
        if (inRange(11, 13, elapsed)) {
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53, 144, 0, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 93 - (elapsed - 10) * 3, 144, 30, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53 + (40 - (elapsed - 10) * 3) * 2, 144, 60, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53 + (40 - (elapsed - 10) * 3) * 3, 144, 90, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53 + (40 - (elapsed - 10) * 3) * 4, 144, 120, 0, 12, 33, 20);
        }
        if (inRange(14, 16, elapsed)) {
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53, 144, 0, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 84 + (elapsed - 13) * 3, 144, 30, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53 + (31 + (elapsed - 13) * 3) * 2, 144, 60, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53 + (31 + (elapsed - 13) * 3) * 3, 144, 90, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53 + (31 + (elapsed - 13) * 3) * 4, 144, 120, 0, 12, 33, 20);
        }
        if (elapsed > 16) {
            ImageDrawer.drawRegion(miscSprite.getImage(41), 53, 144, 0, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 93, 144, 30, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 133, 144, 60, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 173, 144, 90, 0, 30, 33, 20);
            ImageDrawer.drawRegion(miscSprite.getImage(41), 213, 144, 120, 0, 12, 33, 20);
        }
        if (inRange(40, 51, elapsed)) {
            Display2.graphics.drawImage(uiSprite.getImage(33), 0, (elapsed - 40) / 2 * 26, 36);
            Display2.drawFlipped(uiSprite.getImage(33), 0, 320 - (elapsed - 40) / 2 * 26, 1);
        }

        // After 51, screen 21 before the story unlock diverts to StoryScreen state 37 with
        // selectedItem 1. Otherwise restoreLives is true only for screen 21, screens 20 to 29 go
        // to screen 36, and others go to screen 2.
        if (elapsed > 51) {
            Display2.graphics.drawImage(uiSprite.getImage(33), 0, 160, 36);
            Display2.drawFlipped(uiSprite.getImage(33), 0, 160, 1);
            if (MainGame.currentScreen == 21 && !MainGame.storyUnlocked) {
                MainGame.selectedItem = 1;
                StoryScreen.requestState(37);
                return;
            }
            if (MainGame.currentScreen == 21) {
                restoreLives = true;
            } else {
                restoreLives = false;
            }
            if (inRange(20, 29, MainGame.currentScreen)) {
                MainGame.goToScreen(36);
                return;
            }
            MainGame.goToScreen(2);
        }
    }

    public static void nextLevel(int level) {
        StoryScreen.resetState();

        switch (level) {
            case 20:
            case 21:
                if (restoreLives) {
                    initialLives = MainGame.storyUnlocked ? initialLives : 4;
                    // Energy returns to 10 only when the story is locked and both energy and lives
                    // are 0 or below; otherwise it keeps its value.
                    initialEnergy = !MainGame.storyUnlocked && initialEnergy <= 0 && initialLives <= 0 ? 10 : initialEnergy;
                }
                break;
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                if (restoreLives) {
                    initialLives = MainGame.storyUnlocked ? initialLives : 0;
                    initialEnergy = !MainGame.storyUnlocked && initialEnergy <= 0 && initialLives <= 0 ? 10 : initialEnergy;
                }
                break;
            default:
                break;
        }

        // Whatever the switch assigned, the method ends with initialLives at 0 in demo mode or 2
        // otherwise, and initialEnergy at 10.
        initialLives = MainGame.demoMode ? 0 : 2;
        initialEnergy = 10;
    }

    /**
     * frame drives the card. From 0 to 11 the uiSprite shutters close toward y 160; from 12 to 22
     * they hold closed with the type icon and a lives digit; from 23 to 34 they reopen. type 1 to
     * 5 picks icon columns 0, 4, 2, 1, 3; other types draw no icon.
     */
    public static void drawLevelCard(int type, int lives, int frame, int unused1, int unused2) {
        int idx;

        idx = lives + 1;
        if (inRange(0, 11, frame)) {
            Display2.graphics.drawImage(uiSprite.getImage(33), 0, frame / 2 * 26, 36);
            Display2.drawFlipped(uiSprite.getImage(33), 0, 320 - frame / 2 * 26, 1);
        }

        if (inRange(23, 34, frame)) {
            Display2.graphics.drawImage(uiSprite.getImage(33), 0, 160 - (frame - 23) / 2 * 26, 36);
            Display2.drawFlipped(uiSprite.getImage(33), 0, 160 + (frame - 23) / 2 * 26, 1);
        }

        if (inRange(12, 22, frame)) {
            Display2.graphics.drawImage(uiSprite.getImage(33), 0, 160, 36);
            Display2.drawFlipped(uiSprite.getImage(33), 0, 160, 1);

            switch (type) {
                case 1:
                    ImageDrawer.drawRegion(miscSprite.getImage(13), 76, 150, 0, 0, 24, 24, 20);
                    break;
                case 2:
                    ImageDrawer.drawRegion(miscSprite.getImage(13), 76, 150, 24 * 4, 0, 24, 24, 20);
                    break;
                case 3:
                    ImageDrawer.drawRegion(miscSprite.getImage(13), 76, 150, 24 * 2, 0, 24, 24, 20);
                    break;
                case 4:
                    ImageDrawer.drawRegion(miscSprite.getImage(13), 76, 150, 24 * 1, 0, 24, 24, 20);
                    break;
                case 5:
                    ImageDrawer.drawRegion(miscSprite.getImage(13), 76, 150, 24 * 3, 0, 24, 24, 20);
                    break;
                default:
                    break;
            }
            ImageDrawer.drawRegion(miscSprite.getImage(15), 100, 160, 0 * 8, 0, 8, 10, 20);
            // Draws cell 0, then cell lives + 2 of the 8-pixel strip.
            ImageDrawer.drawRegion(miscSprite.getImage(15), 100 + 8, 160, (idx + 1) * 8, 0, 8, 10, 20);
        }
    }

    // ── 顶部状态栏 ──
    public static void drawTopBar(Graphics g, int type, int lives, int energy) {
        // Draws the bar background, the type icon at 8, 7 with the same column mapping as
        // drawLevelCard, a lives digit from 7-pixel cells, then five heart slots filled from
        // energy.
        int idx;

        idx = lives + 1;
        g.drawImage(miscSprite.getImage(17), 0, 0, 20);

        switch (type) {
            case 1:
                ImageDrawer.drawRegion(miscSprite.getImage(13), 8, 7, 0, 0, 24, 24, 20);
                break;
            case 2:
                ImageDrawer.drawRegion(miscSprite.getImage(13), 8, 7, 24 * 4, 0, 24, 24, 20);
                break;
            case 3:
                ImageDrawer.drawRegion(miscSprite.getImage(13), 8, 7, 24 * 2, 0, 24, 24, 20);
                break;
            case 4:
                ImageDrawer.drawRegion(miscSprite.getImage(13), 8, 7, 24 * 1, 0, 24, 24, 20);
                break;
            case 5:
                ImageDrawer.drawRegion(miscSprite.getImage(13), 8, 7, 24 * 3, 0, 24, 24, 20);
                break;
            default:
                break;
        }
        ImageDrawer.drawRegion(miscSprite.getImage(15), 40, 22, 0, 0, 7, 10, 20);
        // The cell is lives + 2, and any lives of -1 or below gives cell 1. Example: lives 2 reads
        // the cell at x 28.
        ImageDrawer.drawRegion(miscSprite.getImage(15), 40 + 8, 22, 7 * ((idx > 0 ? idx : 0) + 1), 0, 7, 10, 20);
        // 空心、满心、半心
        for (int i = 0; i < 5; i++) {
            ImageDrawer.drawRegion(miscSprite.getImage(14), 44 + i * 11, 7, 22, 0, 11, 10, 20);
        }
        // Each two points of energy fill one of the five 11-pixel slots, and an odd point adds a
        // half cell. energy 7 gives full slots at x 44, 55 and 66 and a half at 77. Values above 10
        // draw past the five slots.
        for (int i = 0; i < energy / 2; i++) {
            ImageDrawer.drawRegion(miscSprite.getImage(14), 44 + i * 11, 7, 0, 0, 11, 10, 20);
        }
        if (energy % 2 == 1) {
            ImageDrawer.drawRegion(miscSprite.getImage(14), 44 + energy / 2 * 11, 7, 11, 0, 11, 10, 20);
        }
    }

    /**
     * The outline is always 38 by 38 and 3 pixels thick, drawn in g's current colour.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
        g.fillRect(x, y, 35, 3);
        g.fillRect(x, y + 35, 38, 3);
        g.fillRect(x, y, 3, 35);
        g.fillRect(x + 35, y, 3, 35);
    }

    /**
     * Always 3 by 108 in g's current colour, whatever height and color are; drawHorizontalBar
     * below is likewise always 143 by 3.
     */
    public static void drawVerticalBar(Graphics g, int x, int y, int height, int color) {
        g.fillRect(x, y, 3, 108);
    }

    public static void drawHorizontalBar(Graphics g, int x, int y, int width, int color) {
        g.fillRect(x, y, 143, 3);
    }

    public static void drawClippedImage(Graphics g, Image img, int screenX, int bottomY, int unused2,
                                        int rowOffset, int visibleWidth, int regionWidth, int partialY) {
        // A negative rowOffset becomes 0, so the first row is shown.
        if (rowOffset < 0) {
            rowOffset = 0;
        }
        // The source is read as a stack of 22-pixel rows. rowOffset selects the row and
        // visibleWidth is the width shown, centred on x 120, with the strip's bottom at bottomY.
        g.setClip(240 / 2 - visibleWidth / 2, bottomY - 22, visibleWidth, 22);
        // Anchor 0x10 | 0x4 is TOP | LEFT. The image is shifted up by rowOffset so the chosen row
        // falls inside the 22-pixel clip.
        g.drawImage(img, 240 / 2 - visibleWidth / 2, bottomY - rowOffset - 22, 0x10 | 0x4);
        g.setClip(0, 0, 240, 320);
    }

    // ── 图片裁剪 ──
    public static void drawFrameImage(Image img, int x, int y, int cellW, int cellH, int index, int anchor) {
        // index counts from 1 along rows. With 3 cells per row, index 3 gives column 0, which maps
        // to the last cell (x 2 * cellW) of row 0, and index 4 gives x 0 of row 1. Index 0 would
        // give row -1.
        int frameCol = index % (img.getWidth() / cellW);
        img.getHeight();
        int frameRow = index / (img.getWidth() / cellW) + (index % (img.getWidth() / cellW) == 0 ? -1 : 0);
        ImageDrawer.drawRegion(img, x, y, cellW * (frameCol - 1 + (frameCol == 0 ? img.getWidth() / cellW : 0)),
                cellH * (frameRow), cellW, cellH, anchor);
    }

    // ── 轮廓绘制 ──
    public static Image toSilhouette(Image src) {
        // Any pixel with non-zero alpha becomes opaque white, and fully transparent pixels become
        // 0. Because >> is signed, alpha 0x80 or more gives a negative value, not 0, so it still
        // counts. Any failure returns null.
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgbs = new int[w * h];
            src.getRGB(rgbs, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgbs.length; i++) {
                if ((rgbs[i] >> 24) == 0) {
                    rgbs[i] = 0;
                } else {
                    rgbs[i] = 0xffffffff;
                }
            }
            return Image.createRGBImage(rgbs, w, h, true);
        } catch (Exception e) {
            System.out.println("create rgb img error : " + e.getMessage());
            return null;
        }
    }

    public static void drawCorner() {
        // Anchored by its bottom-left corner at 5, 315.
        Display2.graphics.drawImage(uiSprite.getImage(42), 5, 315, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Keeps each pixel's RGB and replaces its alpha with the clamped value; pixels exactly 0 are
     * left fully transparent. Example: alpha 128 turns 0xff000000 into 0x80000000. A null input or
     * any failure returns null.
     */
    public static Image withAlpha(Image src, int alpha) {
        if (src == null) {
            return null;
        }

        // 把alpha值限定在0-255之间
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }

        try {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgbs = new int[w * h];
            src.getRGB(rgbs, 0, w, 0, 0, w, h);
            for (int i = 0; i < rgbs.length; i++) {
                if (rgbs[i] == 0) {
                    continue;
                }
                rgbs[i] = rgbs[i] & 0x00ffffff;
                rgbs[i] = rgbs[i] | (alpha << 24);
            }
            return Image.createRGBImage(rgbs, w, h, true);
        } catch (Exception e) {
            System.out.println("create rgb img error : " + e.getMessage());
            return null;
        }
    }

    public static void drawAimLine(int startX, int startY, int angle, int length, int color) {
        int ex;
        int ey;

        // The line length is always 170, passed as the scale to MathUtil, whatever length is; the
        // colour is set here, not taken from color.
        ex = startX + MathUtil.cosScaled(angle, 170); // 计算终止位置的x坐标
        // y subtracts the sine term, so the line goes up the screen when sinScaled is positive.
        ey = startY - MathUtil.sinScaled(angle, 170); // 计算终止位置的y坐标
        Display2.graphics.setColor(0xfed203);
        Display2.graphics.drawLine(startX, startY, ex, ey); // 绘制线段
    }

    public static void drawArc(Graphics g, int cx, int cy, int w, int h, int startDeg, int arcDeg, int color) {
        g.setColor(color);
        // The arc box is centred on cx, cy; MIDP fillArc measures degrees counter-clockwise from
        // the 3 o'clock direction.
        g.fillArc(cx - w / 2, cy - h / 2, w, h, startDeg, arcDeg);
    }

    /**
     * Inclusive at both ends. Swapped bounds are put back in order with sum arithmetic, so
     * inRange(29, 21, 25) is true.
     */
    public static boolean inRange(int min, int max, int value) {
        int tmp;
        if (min > max) {
            tmp = min + max;
            max = tmp - max;
            min = tmp - max;
        }
        if ((value >= min) && (value <= max)) {
            return true;
        }
        return false;
    }

    /**
     * Four copies offset by one pixel in outlineColor form the outline, then the text goes on top;
     * textColor is left as the Graphics colour.
     */
    public static final void drawOutlinedText(String s, int textColor, int outlineColor,
                                              int x, int y, int anchor) {
        Display2.graphics.setColor(outlineColor);
        Display2.graphics.drawString(s, x - 1, y, anchor);
        Display2.graphics.drawString(s, x + 1, y, anchor);
        Display2.graphics.drawString(s, x, y - 1, anchor);
        Display2.graphics.drawString(s, x, y + 1, anchor);

        Display2.graphics.setColor(textColor);
        Display2.graphics.drawString(s, x, y, anchor);
    }

    /**
     * Limits value to the range from min to max, reordering swapped bounds the same way as
     * inRange; clampInt(0, 6, 9) returns 6.
     */
    public static int clampInt(int min, int max, int value) {
        int tmp;

        if (min > max) {
            tmp = min + max;
            max = tmp - max;
            min = tmp - max;
        }
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }

    public static boolean chanceOneIn(int value) {
        // Zero and negatives return true without calling randomInclusive.
        if (value <= 1) {
            return true;
        }

        // True only when randomInclusive(1, value) returns value itself; chanceOneIn(4) needs a
        // draw of 4.
        if (Display2.randomInclusive(1, value) == value) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Errors are printed, not thrown, so a clip that fails does not stop the drawing that
     * triggered it; playSound below does the same through Display2.playClip.
     */
    private static void playMusic(String code) {
        try {
            Display2.play(new SoundClip(code), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playSound(String code) {
        try {
            Display2.playClip(new SoundClip(code));
        } catch (Exception e) {
            System.out.println(e + "sound");
        }
    }

    /**
     * Wraps one step around 0 to 3: 4 gives 0 and -1 gives 3, and any value further out also lands
     * on 0 or 3.
     */
    public static int wrapLevel(int unused1, int unused2, int value) {
        if (value > 3) {
            return 0;
        }
        if (value < 0) {
            return 3;
        }
        return value;
    }

    /**
     * Adds one when timer is a multiple of speed, or always when speed is 0 or below, and wraps
     * past max back to min. An out-of-range value resets to min. Example: min 2, max 4, speed 3,
     * value 4 at timer 6 returns 2.
     */
    public static int cycleIndex(int min, int max, int value, int speed, int timer) {
        if ((value < min) || (value > max)) {
            return min;
        }
        if ((speed <= 0) || (timer % speed == 0)) {
            value++;
        }
        if (value > max) {
            return min;
        }
        return value;
    }

    /**
     * Ping-pongs through 0 to 2, and each turn returns the end value again. Starting rising from 0
     * the results are 1, 2, 2, 1, 0, 0, 1.
     */
    public static int bounceIndex(int unused1, int unused2, int value, int unused3) {
        if (bounceRising) {
            value++;
            if (value > 2) {
                bounceRising = false;
                return 2;
            }
            return value;
        }
        value--;
        if (value < 0) {
            bounceRising = true;
            return 0;
        }
        return value;
    }
}
