/*
 * Draws one frame of a horizontally scrolling scene and keeps a shared camera on the hero. The
 * camera is GameView.viewport.x, a negative scroll offset that followHeroCamera nudges and
 * trackHeroHorizontally recenters; both clamp it so a 240-pixel screen stays between
 * GameView.offsetY and GameView.scrollY. render advances the player, paints the backdrop, then the
 * objects, enemies and player for the current mode, then the HUD layers in a fixed order, and
 * finally adjusts totalScore from the last key. The two image helpers paint into the given image
 * and return a new RGB copy with computed alpha.
 */
package game;

import core.engine.gfx.ImageDrawer;
import core.engine.ui.Display2;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SceneRenderer2 {

    private Creature focusSprite;
    private int[] birdYs;
    private Camera2 backdrop;
    private boolean bossFlag = false;
    private boolean finished3 = false;
    private boolean aborted = false;
    private int speed = 4;
    private int comboCounter = 0;
    private int phase2 = 0;
    private int stepSize = 4;
    private int elapsed = 0;
    private boolean hasBoss = false;
    private int bonusPoints = 0;
    private boolean bossDefeated = false;
    private int maxValue = 100;
    private boolean cancelled = false;
    /**
     * Camera anchor used by resetCamera; the default of 70 puts viewport.x at -40.
     */
    private int focusX = 70;
    private boolean showStageHud;
    public static boolean debugMode = false;
    private Image arrowImage;
    private Actor player;
    private int heroType;
    private static Camera hud;
    private static Camera anchorSprite;
    private static int animFrame = 0;
    private static int animFrame2 = 0;
    public static int animTick2 = 0;
    /**
     * Indexed by slot; null slots are skipped when drawing, and mode 1 reads the first three slots
     * during a transition.
     */
    private Creature[] enemies;
    /**
     * Selects the branch of render's switch; modes 1 to 7 have scenes, and any other value draws
     * only the backdrop and HUD.
     */
    private int mode;
    private boolean aiming;
    private boolean inTransition;
    public static boolean debugMode2 = false;
    private int bubbleWidth;
    private boolean hintShown;
    private int comboTimer;
    private int hitCount;
    private int deathCount;
    /**
     * Kept between 0 and 359 by the key handling at the end of render.
     */
    private int totalScore;

    /**
     * Eases the camera so the hero sits 80 pixels from the left edge when facing right, or at 160
     * when facing left, stepping 12 pixels per call in states 2, 3 and 14 and 6 otherwise.
     */
    private void followHeroCamera() {
        // When the camera is already pinned at an end and the hero is on that side of screen x
        // 119, scrolling further would only be clamped back, so nothing is changed.
        if (GameView.viewport.x == -GameView.offsetY && player.screenX <= 119) {
            return;
        }
        if (GameView.viewport.x == 240 - GameView.scrollY && player.screenX >= 119) {
            return;
        }

        if (player.facingRight) {
            if (player.screenX > 80) {
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        GameView.viewport.x -= 12;
                        break;
                    default:
                        GameView.viewport.x -= 6;
                        break;
                }
                // screenX is read again after the move so the step can be trimmed; if it went past
                // 80, viewport.x gets 80 - screenX added, so the hero ends at 80 rather than
                // overshooting.
                player.move();
                if (player.screenX <= 80) {
                    GameView.viewport.x += -player.screenX + 80;
                }
            } else {
                // Hero already at or left of 80: the whole gap is closed at once, e.g. screenX 70
                // adds 10 to viewport.x.
                GameView.viewport.x += -player.screenX + 80;
            }
        } else {
            if (player.screenX < 160) {
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        GameView.viewport.x += 12;
                        break;
                    default:
                        GameView.viewport.x += 6;
                        break;
                }
                player.move();
                if (player.screenX >= 160) {
                    GameView.viewport.x += -player.screenX + 160;
                }
            } else {
                GameView.viewport.x += -player.screenX + 160;
            }
        }

        // Clamp to the scroll band. With offsetY 0 and scrollY 1000, viewport.x ends up in [-760,
        // 0]; if scrollY - offsetY is under 240, the second clamp wins.
        if (-GameView.viewport.x < GameView.offsetY) {
            GameView.viewport.x = -GameView.offsetY;
        }
        if (-GameView.viewport.x + 240 > GameView.scrollY) {
            GameView.viewport.x = 240 - GameView.scrollY;
        }
    }

    private void resetCamera() {
        // Not clamped, unlike the tracking methods.
        GameView.viewport.x = -(focusX - 30);
    }

    /**
     * Snaps the camera in one step so the hero sits at screen x 119, e.g. screenX 150 subtracts 31
     * from viewport.x, then applies the same early returns and clamp as followHeroCamera.
     */
    private void trackHeroHorizontally() {
        if (GameView.viewport.x == -GameView.offsetY && player.screenX <= 119) {
            return;
        }
        if (GameView.viewport.x == 240 - GameView.scrollY && player.screenX >= 119) {
            return;
        }

        GameView.viewport.x += -player.screenX + 119;
        if (-GameView.viewport.x < GameView.offsetY) {
            GameView.viewport.x = -GameView.offsetY;
        }
        if (-GameView.viewport.x + 240 > GameView.scrollY) {
            GameView.viewport.x = 240 - GameView.scrollY;
        }
    }

    // Paints two arcs over the image and returns a copy whose alpha fades from left to right;
    // black pixels become fully transparent.
    private static Image createShadowImage(Image image, int offsetX, int offsetY) {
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

            GameView.drawArc(graphics, 0, height, 350, 350, 20, 20, 391714);
            GameView.drawArc(graphics, 0, height, 350, 350, 25, 10, 146585);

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
            String message = new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString();
            System.out.println(message);
            return null;
        }
    }

    // Paints a slanted light beam over the image and returns a copy whose alpha fades from top
    // to bottom; black pixels become fully transparent.
    private Image createGradientImage(Image image, int pad1, int pad2, int pad3) {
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

            int color = 16446981;
            int tipWidth = 30;
            int bandWidth = 5;
            int h = height;
            int w = width;
            Graphics pen = graphics;

            graphics.setColor(color);
            pen.fillTriangle(w - bandWidth, 0, 0, h, w - bandWidth, h);

            pen.fillRect(w - bandWidth, 0, bandWidth - 2, h);

            pen.setColor(0);
            pen.fillTriangle(w - 2, 0, w - tipWidth, h, w - 2, h);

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
            String message = new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString();
            System.out.println(message);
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
        // negative unitSize pushes them down by two thirds of its size, e.g. -30 gives y 43.
        Display2.screenGraphics.drawImage(GameView.effectSprite.getImage(0), 0, 23 - (GameView.unitSize < 0 ? (GameView.unitSize << 1) / 3 : 0), 20);
        Display2.screenGraphics.drawImage(GameView.effectSprite.getImage(0), GameView.effectSprite.getImage(0).getWidth(), 23 - (GameView.unitSize < 0 ? (GameView.unitSize << 1) / 3 : 0), 20);

        hud.draw();
        if (anchorSprite != null && !Game.demoMode) {
            anchorSprite.update();
            // The anchor sprite alternates frames 21 and 22 every two ticks of animTick2, e.g.
            // ticks 0 and 1 show 21 and ticks 2 and 3 show 22.
            anchorSprite.setFrame((animTick2 / 2) % 2 == 0 ? 21 : 22);
        }
        hud.setFrame(21);

        switch (mode) {
            case 1: {
                Graphics gfx = graphics;
                SceneRenderer2 self = this;
                if (aiming) {
                    // A world object at x 1083 shifted by the camera, anchored bottom-left (36);
                    // the aiming image and a higher overlay (48 above instead of 20) mark the
                    // aiming state.
                    gfx.drawImage(GameView.miscSprite.getImage(6), 240 + 843 + GameView.viewport.x, 223 - GameView.unitSize, 36);

                    ImageDrawer.draw(GameView.miscSprite.getImage(15), 240 + 843 + GameView.viewport.x + 13, 223 - GameView.unitSize - 48, 14, 0, 7, 10, 20);
                } else {
                    gfx.drawImage(GameView.miscSprite.getImage(5), 240 + 843 + GameView.viewport.x, 223 - GameView.unitSize, 36);
                    ImageDrawer.draw(GameView.miscSprite.getImage(15), 240 + 843 + GameView.viewport.x + 13, 223 - GameView.unitSize - 20, 14, 0, 7, 10, 20);
                }
                // During a transition only the first three slots are drawn, and those same slots
                // get an arrow whose side, offset and flip follow the enemy's facing.
                for (int i = 0; i < (self.inTransition ? 3 : self.enemies.length); i++) {
                    if (self.enemies[i] != null) {
                        self.enemies[i].drawPlain();
                        if (self.mode == 1 && i <= 2) {
                            Display2.drawImageFlip(self.arrowImage, self.enemies[i].screenX + (self.enemies[i].facingRight ? 3 : -3), self.enemies[i].screenY - 45 + self.enemies[i].offsetY - GameView.unitSize, self.enemies[i].facingRight ? 20 : 24, self.enemies[i].facingRight ? 2 : 0);
                        }
                    }
                }
                self.player.draw();
                if (self.inTransition) {
                    // drawStep is drawn over the scene only while a transition runs; the frame
                    // ends the same way in both cases.
                    self.drawStep();
                    break;
                }
                break;
            }
            case 2:
            case 3:
            case 4: {
                Graphics gfx = graphics;
                SceneRenderer2 self = this;
                // The aim arrow and line appear only when the hero stands at x 380 in modes 2 and
                // 3 or at x 787 in mode 4, the first enemy exists and is not in state 7, no
                // transition is running, the hero's variant is 3 and energy is positive.
                if ((player.posX == 380 && (self.mode == 2 || self.mode == 3) || self.player.posX == 787 && self.mode == 4) && self.enemies[0] != null && !self.inTransition && self.player.variant == 3 && self.enemies[0].state != 7 && Actor.energy > 0) {
                    gfx.drawImage(self.arrowImage, self.player.screenX + 10, self.player.screenY - 15, 36);
                    GameView.drawAimLine(self.player.screenX + 10, self.player.screenY - 15, self.bubbleWidth, 170, 16699907);
                }
                gfx.drawImage(GameView.miscSprite.getImage(self.aiming ? 6 : 5), 294 + 583 + GameView.viewport.x, 177 + 56 - GameView.unitSize, 36);
                if (self.aiming) {
                    ImageDrawer.draw(GameView.miscSprite.getImage(15), 294 + 583 + GameView.viewport.x + 13, 177 + 56 - GameView.unitSize - 48, 21, 0, 7, 10, 20);
                } else {
                    ImageDrawer.draw(GameView.miscSprite.getImage(15), 294 + 583 + GameView.viewport.x + 13, 177 + 56 - GameView.unitSize - 20, 21, 0, 7, 10, 20);
                }
                for (int i = 0; i < self.enemies.length; i++) {
                    // Enemies are drawn only while screenX is in the range -100 to 340, around the
                    // visible 240 pixels.
                    if (self.enemies[i] != null && GameView.inRange(-100, 340, self.enemies[i].screenX)) {
                        self.enemies[i].drawPlain();
                    }
                }
                self.player.draw();
                // In states 10 and 16 a line is drawn from the hero's hand point to an end point
                // offset by xShift and yShift, with two lines in a second colour one pixel above
                // and below it.
                if (self.player.state == 10 || self.player.state == 16) {
                    int startX = self.player.screenX + 10;
                    int startY = self.player.screenY - 15;
                    int endX = self.player.screenX + self.player.xShift - 5;
                    int endY = self.player.screenY - self.player.yShift - 13;
                    int endXCopy = endX;
                    int startYCopy = startY;
                    int startXCopy = startX;
                    int shadowColor = 7556617;
                    int lineColor = 16762368;
                    Graphics gfx2 = gfx;

                    gfx.setColor(16762368);
                    gfx2.drawLine(startXCopy, startYCopy, endXCopy, endY);

                    gfx2.setColor(7556617);
                    gfx2.drawLine(startXCopy, startYCopy + 1, endXCopy, endY + 1);
                    gfx2.drawLine(startXCopy, startYCopy - 1, endXCopy, endY - 1);
                }
                if (self.inTransition) {
                    self.drawStep();
                    break;
                }
                break;
            }
            case 5: {
                Graphics gfx = graphics;
                SceneRenderer2 self = this;
                // Only the first enemy slot is drawn in this mode.
                if (enemies[0] != null) {
                    self.enemies[0].drawPlain();
                }
                self.player.draw();
                if (!GameView.ready) {
                    if (self.hintShown) {
                        // Both images follow comboTimer horizontally; with a hint shown the image
                        // alternates 35 and 37 on animFrame2, otherwise image 35 is lowered by
                        // deathCount, and image 36 is lowered by hitCount and flipped on animFrame
                        // parity.
                        gfx.drawImage(GameView.effectSprite.getImage(animFrame2 % 2 == 0 ? 35 : 37), 43 + 159 + self.comboTimer, 61 - GameView.unitSize, 20);
                    } else {
                        gfx.drawImage(GameView.effectSprite.getImage(35), 43 + 159 + self.comboTimer, 61 - GameView.unitSize + self.deathCount, 20);
                    }
                    Display2.drawImageFlip(GameView.effectSprite.getImage(36), 40 + 159 + self.comboTimer, 68 - GameView.unitSize + self.hitCount, 20, animFrame % 2 == 0 ? 2 : 0);
                    // The menu item is shown for animFrame2 1 to 6, with frames (animFrame2 - 1) /
                    // 2 + 21, giving 21, 21, 22, 22, 23, 23.
                    if (animFrame2 > 0 && animFrame2 < 7 && !self.inTransition) {
                        MenuItems.items[MenuItems.indexOf(38)].draw(false, 36 + 159, 115 - GameView.unitSize, (animFrame2 - 1) / 2 + 21);
                    }
                    if (self.inTransition) {
                        self.drawStep();
                    }
                }
                break;
            }
            case 6:
            case 7: {
                // Only mode 6 draws the fixed object at x 145; mode 7 draws just the enemies and
                // player, with no range check and no transition overlay.
                if (mode == 6) {
                    graphics.drawImage(GameView.miscSprite.getImage(6), 145 + GameView.viewport.x, 223 - GameView.unitSize, 36);
                    ImageDrawer.draw(GameView.miscSprite.getImage(15), 145 + GameView.viewport.x + 13, 223 - GameView.unitSize - 48, 14, 0, 7, 10, 20);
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
        GameView.updateHitEffect();
        GameView.drawScore();
        GameView.drawTopBar(Display2.screenGraphics, heroType, Actor.gameState, Actor.energy);
        GameView.updateFade();

        if (showStageHud) {
            GameView.drawStageHud(53, 56 + 88, animTick2);
        }
        if (debugMode) {
            GameView.drawLevelPanel(33 + 18, 56 + 88, animTick2);
        }

        graphics.setColor(0);
        // Key -3 lowers totalScore and key -4 raises it, one per frame, clamped to 0 and 359;
        // returning at the lower clamp ends the method the same way it would end anyway.
        if (Display2.lastKey == -3) {
            totalScore--;
            if (totalScore < 0) {
                totalScore = 0;
                return;
            }
        } else if (Display2.lastKey == -4) {
            totalScore++;
            if (totalScore > 359) {
                totalScore = 359;
            }
        }
    }

}
