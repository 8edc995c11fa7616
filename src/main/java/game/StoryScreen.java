/*
 * Runs a small state machine for the story intro, the SMS purchase prompts and two banner states,
 * and stores story and progress values through Display2 at fixed offsets. A caller posts a target
 * with requestState, which sets pendingState. advanceState later moves that target into
 * currentState, tears down the state being left and sets up the new one. paintStory then
 * dispatches on currentState each frame, and drawIntroStory posts the next state itself once its
 * last page ends. The state fields are static and shared by every instance, while the page images
 * and animation counters belong to one instance.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.engine.ui.Display2;
import core.engine.ui.ItemList;

/**
 * 故事剧情状态的启动、流程与绘制。
 */
public final class StoryScreen {
    // -- 状态 --
    public static int currentState = -1;
    /**
     * Holds the state being left during advanceState; only the exit switch reads it, to drop the
     * page images of state 37.
     */
    private static int previousState = -1;
    /**
     * -1 means no switch is queued, and advanceState returns at once until requestState stores a
     * target here.
     */
    public static int pendingState = -1;

    // -- 资产 --
    private Image[] frameImages;
    /**
     * One image path per story page; its length sets how many pages drawIntroStory plays before it
     * leaves the intro.
     */
    private static final String[] framePaths = new String[]{
        "/1.png", "/2.png", "/3.png", "/4.png",
        "/5.png", "/6.png", "/7.png", "/8.png"
    };
    /**
     * Caption for each page, indexed by storyIndex; only the first eight entries can be reached
     * because storyIndex is clamped to framePaths.length - 1.
     */
    private static final String[] storyLines = new String[]{
        "空中激烈的战斗",
        "我们迎风前进",
        "尽管困难重重",
        "我们依然在战斗",
        "敌人布置关卡再多",
        "也不能阻止我们",
        "用神奇的百宝袋",
        "打败小偷团！",
        "",
        "",
        "",
    };

    // -- 剧情小节 --
    private int storyIndex = 0;
    /**
     * Paints elapsed on the current page, from 0 to 46; it drives the curtain slides and how many
     * caption characters are revealed.
     */
    private int frameTick = 0;
    /**
     * When false, the next advanceState only swaps the states and sets this back to true, skipping
     * all exit and enter work; requestState sets it to true.
     */
    private static boolean transitionReady = true;

    // -- 标记 --
    public static boolean skipIntro = false;
    private MainGame game;

    // ============================================================
    // 构造
    // ============================================================

    public StoryScreen(MainGame game) {
        this.game = game;
        // currentState is static, so constructing a screen also clears whatever state another
        // instance left active.
        currentState = -1;
    }

    // ============================================================
    // 状态推进
    // ============================================================

    /** 执行 pendingState → currentState 的切换。 */
    public final void advanceState() {
        // Nothing queued means nothing changes, so calling this every frame is harmless.
        if (pendingState < 0) return;

        // The old value must be saved before it is overwritten, and pendingState is cleared so one
        // request causes exactly one switch.
        previousState = currentState;
        currentState = pendingState;
        pendingState = -1;

        if (!transitionReady) {
            transitionReady = true;
            return;
        }

        // 离开旧状态
        switch (previousState) {
            case 37:
                // Releases the page images; loadFrames builds them again the next time state 37 is
                // entered.
                frameImages = null;
                break;
        }

        // 进入新状态
        switch (currentState) {
            case 37:
                // Shared sprites are released before the eight page images load, and both counters
                // restart so the intro begins at page 0, tick 0.
                SceneRenderer.releaseSprites();
                loadFrames();
                storyIndex = 0;
                frameTick = 0;
                SceneRenderer.showText("感谢您试玩本游戏！更多精彩等你体验！", 10, 275);
                break;

            case 70:
                Display2.color = 0xFFFFFFF;
                // The text box is created on first use and then reused by the prompt states 70 to
                // 75.
                if (game.renderer == null) game.renderer = new ItemList();
                // payStage picks the prompt: 1 offers the full unlock and 2 offers a revival. With
                // feeMode false the unlock text quotes two messages and how many remain, so
                // payAttempts 1 gives a remaining count of 1. Any other payStage leaves the box's
                // earlier text.
                switch (MainGame.payStage) {
                    case 1:
                        game.renderer.setText("继续游戏，请正版激活转为完整版，所有关卡全开只需4元，"
                            + "需发送" + (MainGame.feeMode ? 1 : 2)
                            + "条短信，" + (MainGame.feeMode ? 4 : 2)
                            + "元/条（不含通信费）"
                            + (MainGame.feeMode
                                ? "。"
                                : "您已成功发送" + MainGame.payAttempts + "条，"
                                  + "还需发送" + (2 - MainGame.payAttempts) + "条，"));
                        break;
                    case 2:
                        game.renderer.setText("受伤跌倒不要怕，鼓起勇气继续冒险，使主人公复活并赠送2条生命，使您高枕无忧继续旅行，只需1元，需发送1条短信，1元/条（不含通信费）。"
                            + "");
                        break;
                }
                // Each prompt state clears the screen, sets the box's command, mode and position,
                // and copies the box's result into game.mapHeight.
                Display2.clear();
                game.renderer.setCommand(0);
                game.renderer.setMode(8);
                game.renderer.setPosition(220, 227, '|');
                game.mapHeight = game.renderer.result;
                break;

            case 71:
                Display2.clear();
                // Unlike the other prompt states, this one does not create renderer, so it relies
                // on a box made by an earlier prompt.
                game.renderer.setText("发送中...");
                game.renderer.setPosition(220, 227, '|');
                game.renderer.setCommand(0);
                game.renderer.setMode(8);
                game.mapHeight = game.renderer.result;
                break;

            case 72:
                Display2.clear();
                if (game.renderer == null) game.renderer = new ItemList();
                game.renderer.setText("你已经成功发送1条短信，还需发送1条短信，2元/条（不含通信费）"
                        + "。");
                game.renderer.setCommand(0);
                game.renderer.setMode(8);
                game.renderer.setPosition(220, 227, '|');
                game.mapHeight = game.renderer.result;
                break;

            case 73:
                Display2.clear();
                if (game.renderer == null) game.renderer = new ItemList();
                // The success text depends on payStage: the unlock purchase also reports that all
                // levels are open.
                game.renderer.setText(MainGame.payStage == 1
                    ? "|恭喜您，购买成功！所有关卡已全部开通。"
                    : "恭喜您，购买成功！");
                game.renderer.setCommand(0);
                game.renderer.setMode(8);
                game.renderer.setPosition(220, 227, '|');
                game.mapHeight = game.renderer.result;
                break;

            case 74:
                Display2.clear();
                if (game.renderer == null) game.renderer = new ItemList();
                game.renderer.setText("发送失败，是否重试？||请检查手机，设置本程序允许发送短信。");
                game.renderer.setPosition(220, 227, '|');
                game.renderer.setCommand(0);
                game.renderer.setMode(8);
                game.mapHeight = game.renderer.result;
                break;

            case 75:
                Display2.clear();
                if (game.renderer == null) game.renderer = new ItemList();
                game.renderer.setText("您可以尝试挑战一下其他模式。");
                game.renderer.setPosition(220, 227, '|');
                game.renderer.setCommand(0);
                game.renderer.setMode(8);
                game.mapHeight = game.renderer.result;
                break;

            case 80:
            case 82:
                // States 80 and 82 only clear here; their banners are drawn by paintStory.
                Display2.clear();
                break;

            default:
                // Any target not listed, including 36 from drawIntroStory, leaves currentState at
                // -1, and paintStory then draws nothing from this class.
                currentState = -1;
                break;
        }
    }

    // ============================================================
    // 静态工具
    // ============================================================

    /**
     * 请求状态切换。
     * 演示模式下，支付相关状态被拦截。
     */
    public static void requestState(int targetState) {
        // Targets 70 to 75 are the purchase prompts. In demo mode such a request is dropped, and
        // pendingState and transitionReady stay as they were.
        boolean isPaymentState = targetState >= 70 && targetState <= 75;
        if (MainGame.demoMode && isPaymentState) return;
        transitionReady = true;
        pendingState = targetState;
    }

    public static void resetState() {
        // transitionReady is left unchanged, unlike in requestState.
        currentState = -1;
        pendingState = -1;
    }

    // ============================================================
    // 设置 & 存档
    // ============================================================

    /** 保存故事设置。 */
    public static void saveSettings() {
        // The cleared flag is written only when the story is unlocked, but flush runs in both
        // cases.
        if (MainGame.storyUnlocked) {
            Display2.writeByte((byte) (MainGame.storyCleared ? 1 : 0), 0x4d1);
        }
        Display2.flush();
    }

    /** 加载故事设置。 */
    public static void loadSettings() {
        if (MainGame.storyUnlocked) {
            // When the story is locked, the cleared flag is forced to false whatever is stored.
            MainGame.storyCleared = Display2.readInt(0x4d1) > 0;
        } else {
            MainGame.storyCleared = false;
        }
    }

    /** 保存完整游戏进度。 */
    public static void saveGame() {
        // The unlock flag is written first and unconditionally, because loadGame reads it to
        // decide whether to read the rest.
        Display2.writeByte((byte) (MainGame.storyUnlocked ? 1 : 0), 0x4e1);
        if (MainGame.storyUnlocked) {
            // 确保难度合法
            MainGame.difficultyFlag = !MainGame.storyUnlocked ? 0
                : MainGame.difficultyFlag > 0 ? MainGame.difficultyFlag : 1;
            // Negative lives are stored as 0.
            Display2.writeIndexed((Actor.lives < 0 ? 0 : Actor.lives),
                    0x511, 0);
            // When lives and energy are both 0 or less, energy is stored as 10. For example, lives
            // 0 and energy -2 save energy 10.
            Display2.writeIndexed((Actor.lives <= 0 && Actor.energy <= 0 ? 10 : Actor.energy),
                    0x501, 0);
            Display2.writeIndexed(MainGame.difficultyFlag, 0x521, 0);
            Display2.writeByte((byte) (MainGame.storyCleared ? 1 : 0), 0x4d1);
        }
        // payAttempts is saved whether or not the story is unlocked.
        Display2.writeInt(MainGame.payAttempts, 0x4f1);
        Display2.flush();
    }

    /** 加载完整游戏进度。 */
    public static void loadGame() {
        // The unlock flag and payAttempts are read every time. Lives, energy, difficulty and the
        // cleared flag are read only when unlocked; otherwise they keep their in-memory values.
        MainGame.storyUnlocked = Display2.readInt(0x4e1) > 0;
        MainGame.payAttempts = Display2.readInt(0x4f1);
        if (MainGame.storyUnlocked) {
            // Lives are read before energy because the energy rule below tests them. The value is also
            // copied into SceneRenderer.initialLives.
            SceneRenderer.initialLives = Actor.lives = Display2.readIndexed(0x511, 0);
            // Same rule as saveGame: with both values 0 or less, energy becomes 10. The result also
            // goes to SceneRenderer.initialEnergy.
            SceneRenderer.initialEnergy = Actor.energy =
                (Actor.energy = Display2.readIndexed(0x501, 0)) <= 0 && Actor.lives <= 0 ? 10 : Actor.energy;
            // The stored difficulty gets the same normalisation as on save, so a stored -2 loads
            // as 1.
            MainGame.difficultyFlag = Display2.readIndexed(0x521, 0);
            MainGame.difficultyFlag = !MainGame.storyUnlocked ? 0
                : MainGame.difficultyFlag > 0 ? MainGame.difficultyFlag : 1;
            MainGame.storyCleared = Display2.readInt(0x4d1) > 0;
        }
    }

    // ============================================================
    // 绘制
    // ============================================================

    /** 根据当前状态分发到子绘制方法。 */
    public final void paintStory(Graphics g) {
        // States 70 to 75 share the menu painter. States 80 and 82 draw their banner only when
        // DebugFlags.enabled, and any other state draws nothing.
        switch (currentState) {
            case 37:
                drawIntroStory(g);
                break;
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
                game.paintMenu(g);
                break;
            case 80:
                if (DebugFlags.enabled) MainGame.adView.paintTop(g);
                break;
            case 82:
                if (DebugFlags.enabled) MainGame.adView.paintBottom(g);
                break;
        }
    }

    /** 绘制开场故事动画（逐帧展示 + 打字机文本）。 */
    private void drawIntroStory(Graphics g) {
        // There are two phases: the opening text runs until SceneRenderer.textHidden turns true,
        // and the paged story plays after that.
        if (SceneRenderer.textHidden) {
            // 开场文字结束后逐帧播放剧情画面
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            // Anchor 17 is HCENTER|TOP in MIDP Graphics, so each page is centred on x 120 at the
            // top edge.
            g.drawImage(frameImages[storyIndex], 120, 0, 17);
            Display2.drawImage(SceneRenderer.uiSprite.getFrame(33), 0, 160, 1);

            // 绘制上下遮罩的滑动动画
            if (SceneRenderer.inRange(0, 8, frameTick)) {
                Display2.graphics.drawImage(
                    SceneRenderer.uiSprite.getFrame(33), 0,
                    160 - 320 * frameTick / 2 / 8, 36);
            }
            // Closing curtain: the bottom edge is at y = 20 * (frameTick - 38), moving from 0 at
            // tick 38 to 160 at tick 46.
            if (SceneRenderer.inRange(38, 46, frameTick)) {
                Display2.graphics.drawImage(
                    SceneRenderer.uiSprite.getFrame(33), 0,
                    320 * (frameTick - 30 - 8) / 2 / 8, 36);
            }

            // 文本打字机效果
            if (frameTick > 8) {
                g.setColor(0xFFFFFF);
                if (frameTick - 8 <= storyLines[storyIndex].length()) {
                    SceneRenderer.drawWrappedLines(storyLines[storyIndex], 11, 0,
                        frameTick - 8,
                        240 - g.getFont().stringWidth(storyLines[storyIndex]) >> 1,
                        240);
                } else {
                    SceneRenderer.drawWrappedLines(storyLines[storyIndex], 11, 0,
                        storyLines[storyIndex].length(),
                        240 - g.getFont().stringWidth(storyLines[storyIndex]) >> 1,
                        240);
                }
            }

            // The tick wraps after 46, so each page lasts 47 paints before storyIndex moves on.
            frameTick++;
            if (frameTick > 46) {
                frameTick = 0;
                storyIndex++;
            }

            // Past the last page, an unlocked game asks for state 36 and stops painting the intro,
            // while a locked one opens unlock prompt 70. In demo mode that request is dropped, so
            // the last page replays and asks again after each cycle.
            if (storyIndex > framePaths.length - 1) {
                if (MainGame.storyUnlocked) {
                    requestState(36);
                    MainGame.selectedItem = -1;
                    currentState = -1;
                } else {
                    MainGame.payStage = 1;
                    requestState(70);
                }
                // Clamping keeps frameImages[storyIndex] valid on the paints that follow the
                // request.
                storyIndex = framePaths.length - 1; // 防止越界
            }
        } else {
            // 显示开场文字
            Display2.drawImage(SceneRenderer.uiSprite.getFrame(33), 0, 160, 1);
            Display2.drawImage(SceneRenderer.uiSprite.getFrame(33), 0, 0, 0);
            SceneRenderer.updateText(SceneRenderer.currentText, 1670146, frameTick);
            // frameTick does not advance in this phase; it is zeroed as the text hides so the
            // paged phase starts at tick 0.
            if (SceneRenderer.textHidden) frameTick = 0;
            SpriteBank.sprites[SpriteBank.indexOf(66)].drawLayer(false, 40,
                262 - SpriteBank.sprites[SpriteBank.indexOf(74)].mapHeight / 2);
        }
    }

    // ============================================================
    // 加载帧图片
    // ============================================================

    private void loadFrames() {
        // If an image fails to load, the IOException ends the loop and the remaining slots stay
        // null.
        frameImages = new Image[framePaths.length];
        try {
            for (int i = 0; i < framePaths.length; i++) {
                frameImages[i] = Image.createImage(framePaths[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
