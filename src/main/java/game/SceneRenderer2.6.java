/*
 * Sets up and runs the scenes of one play area, sharing state through fields and a few statics.
 * setMode clears and rebuilds the hero, the creature slots, the cameras and an image buffer for
 * each mode, and it can open a cutscene through startStage. It also reallocates the scratch arrays
 * that checkHits uses. Each tick, moveEntities steps every creature's projectile and checkHits
 * tests the hero's projectile against creatures and map tiles, both reading positions that setMode
 * placed. tileAt and isSolidAt read the tile grid of the static hud2 camera, so a mode that
 * creates hud2 must run before any tile query.
 */
package game;

import core.engine.ui.Display2;
import core.engine.ui.MathUtil;
import javax.microedition.lcdui.Image;

public final class SceneRenderer2 {

    // === VARIABLES DE ESTADO ===
    private Creature creature;
    private int[] bgColor;
    private Camera2 auxCamera;
    private boolean exitLevelRequested = false;
    private int activeEntityCount = 4;
    private int particleLifetime = 0;
    /**
     * Cleared when screen 24 enters phase 2 of its cutscene; nothing here sets it back to true.
     */
    private boolean controlEnabled = true;
    private Image canvasBuffer;
    private Actor heroEntity;
    private int backgroundType;
    /**
     * Static, so every instance shares it; its tiles and mapWidth are the grid read by tileAt and
     * isSolidAt, and modes 2, 3, 4, 5 and 7 replace it.
     */
    private static Camera hud2;
    /**
     * Replaced only by modes 1, 4 and 5; other modes keep the previous camera.
     */
    private static Camera backgroundCamera;
    private static int frameTimer = 0;
    /**
     * Public and static; setMode always zeroes it, and startStage zeroes it again for screen 24
     * phase 2.
     */
    public static int animCounter = 0;

    // === ENTIDADES ===
    private Creature[] enemyActors;

    /**
     * The mode last given to setMode; moveEntities chooses projectile steps by it.
     */
    private int currentState;
    private boolean sceneLocked;
    private boolean isActive;
    private int animTick;
    /**
     * The cutscene stage last started; startStage compares new stages against it to refuse
     * repeats.
     */
    private int phase;
    private int cursorIndex;
    /**
     * Set together with introState and animFrame for each stage of screens 21 and 28.
     */
    private int finished2;
    private int animFrame;
    private int[] introState;
    /**
     * Scratch arrays for checkHits, reallocated by setMode to the creature count: distances holds
     * projectile-to-creature gaps and heights holds the matching creature index, or -1 for an
     * empty slot.
     */
    private int[] distances;
    private int[] heights;

    // === CONFIGURACIÓN VISUAL ===
    private int[] cloudPos;
    private int[] cloudHeights;
    private int[] cloudAmplitudes;
    private int[] cloudSpeed;
    private int[] cloudShade;
    private boolean isShaking;
    private boolean slideFinished;
    private int slideOffsetY;
    private int slideOffsetX;
    private int shakeCounter;
    private int slideOffsetY2;
    /**
     * While this holds a label, setLabel refuses to start another.
     */
    private String currentText;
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
     * Prepara y configura la escena según el modo de juego actual.
     */
    private void setMode(int newMode) {
        // The shared counter and SceneRenderer.unitSize restart on every mode change, before any
        // case runs, so no mode inherits the previous one's values.
        animCounter = 0;
        SceneRenderer.unitSize = 0;
        this.currentState = newMode;

        // Limpiar entidades
        for (int i = 0; i < enemyActors.length; i++) {
            enemyActors[i] = null;
        }

        Display2.currentColor = 0x0FFFFFFF;
        Display2.currentFillColor = 0x0FFFFFFF;

        switch (currentState) {
            case 1:
                // startStage runs here before heroEntity is replaced below, so on screens that
                // move the hero in stage 1 it acts on the hero object from before this call, which
                // must already exist.
                if (isActive) {
                    startStage(1);
                    cursorIndex = 0;
                }
                backgroundCamera = new Camera(0, 10, -1, 0);
                SceneRenderer.setOffset(0, 1260);
                heroEntity = new Actor(backgroundType, 100, 256);
                canvasBuffer = Image.createImage(100, 280);
                // The buffer is created first at 100 by 280, and the helper's result replaces it.
                canvasBuffer = createGradientImage(canvasBuffer, 5, 30, 0x00FAF605);
                // Creatures built with a last argument of 1 go in slots 0 to 2 and those with 0 in
                // slots 3 and 4; each gets a setSpeed pair with the smaller value first.
                enemyActors[0] = new Creature(1, 300, 100, 1);
                enemyActors[0].setSpeed(180, 580);
                enemyActors[1] = new Creature(2, 560, 100, 1);
                enemyActors[1].setSpeed(400, 900);
                enemyActors[2] = new Creature(3, 800, 100, 1);
                enemyActors[2].setSpeed(700, 1200);
                enemyActors[3] = new Creature(1, 176, 258, 0);
                enemyActors[3].setSpeed(12, 370);
                enemyActors[4] = new Creature(2, 572, 227, 0);
                enemyActors[4].setSpeed(570, 757);
                // Screen positions are computed once here so the creatures have valid screen
                // coordinates before the first draw or hit test.
                for (int i = 0; i < enemyActors.length; i++) {
                    if (enemyActors[i] != null) {
                        enemyActors[i].updateScreenPos();
                    }
                }
                // Actor.energy is static, so this refill is seen by every Actor; mode 6 does the
                // same.
                Actor.energy = 10;
                sceneLocked = false;
                break;

            case 2:
                this.isActive = false;
                this.sceneLocked = false;
                this.canvasBuffer = null;
                canvasBuffer = Image.createImage(180, 130);
                canvasBuffer = createShadowImage(canvasBuffer, 350, 0x0005FA22);
                hud2 = null;
                hud2 = new Camera(6, 7, 0, 1);
                // An existing hero is moved instead of rebuilt, keeping its other fields; a new
                // one is made only on first use.
                if (heroEntity == null) {
                    heroEntity = new Actor(backgroundType, 330, 200);
                } else {
                    heroEntity.setPosition(330, 200);
                }
                heroEntity.setState(2);
                SceneRenderer.setOffset(330, 737);
                for (int i = 0; i < enemyActors.length; i++) {
                    enemyActors[i] = null;
                }
                // Slot 0 starts inactive and facing left, while the hero faces right, so the two
                // begin facing each other.
                enemyActors[0] = new Creature(1, 550, 120, 1);
                enemyActors[0].active = false;
                enemyActors[0].facingRight = false;
                animCounter = 0;
                heroEntity.active = false;
                heroEntity.facingRight = true;
                // Modes 2 and 3 differ mainly in this sprite variant (0 versus 3) and the creature
                // type in slot 0 (1 versus 2).
                heroEntity.spriteVariant = 0;
                frameTimer = 0;
                break;

            case 3:
                this.isActive = false;
                this.canvasBuffer = null;
                canvasBuffer = Image.createImage(180, 130);
                canvasBuffer = createShadowImage(canvasBuffer, 350, 0x0005FA22);
                if (heroEntity == null) {
                    heroEntity = new Actor(backgroundType, 330, 200);
                } else {
                    heroEntity.setPosition(330, 200);
                }
                hud2 = null;
                hud2 = new Camera(6, 7, 0, 1);
                SceneRenderer.setOffset(330, 737);
                for (int i = 0; i < enemyActors.length; i++) {
                    enemyActors[i] = null;
                }
                enemyActors[0] = new Creature(2, 550, 120, 1);
                enemyActors[0].active = false;
                enemyActors[0].facingRight = false;
                heroEntity.setState(2);
                heroEntity.active = false;
                heroEntity.facingRight = true;
                heroEntity.spriteVariant = 3;
                frameTimer = 0;
                break;

            case 4:
                // Mode 4 places the hero at x 740 with the view offset 737 to 2496, then fills
                // slots 1 to 9 with patrolling creatures along that stretch.
                backgroundCamera = new Camera(0, 9, -1, 0);
                this.isActive = false;
                this.canvasBuffer = null;
                canvasBuffer = Image.createImage(180, 130);
                canvasBuffer = createShadowImage(canvasBuffer, 350, 0x0005FA22);
                hud2 = null;
                hud2 = new Camera(6, 7, 0, 1);
                if (heroEntity == null) {
                    heroEntity = new Actor(backgroundType, 740, 200);
                } else {
                    heroEntity.setPosition(740, 200);
                }
                SceneRenderer.setOffset(737, 2496);
                for (int i = 0; i < enemyActors.length; i++) {
                    enemyActors[i] = null;
                }
                enemyActors[0] = new Creature(3, 957, 120, 1);
                enemyActors[0].active = false;
                enemyActors[0].facingRight = false;
                // From here each creature has a start x and a setSpeed pair; slot 9 starts at the
                // same x as slot 8 but gets a pair further right.
                enemyActors[1] = new Creature(2, 1104, 249, 0);
                enemyActors[1].setSpeed(1008, 1104);
                enemyActors[2] = new Creature(1, 1273, 224, 0);
                enemyActors[2].setSpeed(1136, 1273);
                enemyActors[3] = new Creature(3, 1350, 199, 0);
                enemyActors[3].setSpeed(1297, 1401);
                enemyActors[4] = new Creature(3, 1520, 240, 0);
                enemyActors[4].setSpeed(1431, 1569);
                enemyActors[5] = new Creature(2, 1561, 240, 0);
                enemyActors[5].setSpeed(1561, 1704);
                enemyActors[6] = new Creature(1, 1800, 232, 0);
                enemyActors[6].setSpeed(1808, 1984);
                enemyActors[7] = new Creature(3, 2010, 184, 0);
                enemyActors[7].setSpeed(2009, 2192);
                enemyActors[8] = new Creature(1, 2250, 233, 0);
                enemyActors[8].setSpeed(2225, 2377);
                enemyActors[9] = new Creature(3, 2250, 233, 0);
                enemyActors[9].setSpeed(2360, 2479);
                heroEntity.setState(2);
                heroEntity.active = false;
                heroEntity.facingRight = true;
                heroEntity.spriteVariant = 3;
                frameTimer = 0;
                break;

            case 5:
                // All cabin tracking is reset when mode 5 begins, so a re-entry starts outside any
                // cabin with its timer at zero.
                inCabin = false;
                waitingHandlerReply = false;
                currentCabinDoor = 0;
                currentCabinScene = 0;
                cabinRoomTimer = 0;
                isActive = false;
                canvasBuffer = null;

                hud2 = null;
                hud2 = new Camera(0, 11, 3, 0);
                backgroundCamera = new Camera(0, 12, -1, 0);

                if (heroEntity == null) {
                    heroEntity = new Actor(backgroundType, 10, 260);
                } else {
                    heroEntity.setPosition(10, 260);
                }
                heroEntity.setState(1);
                heroEntity.spriteVariant = 2;

                SceneRenderer.setOffset(0, 240);
                for (int i = 0; i < enemyActors.length; i++) {
                    enemyActors[i] = null;
                }

                // Slot 0 gets a cooldown of 3; checkHits sends a creature to state 4 while
                // cooldown is above 1 and to state 14 otherwise.
                enemyActors[0] = new Creature(3, 210, 170, 1);
                enemyActors[0].active = false;
                enemyActors[0].facingRight = false;
                enemyActors[0].cooldown = 3;
                break;

            case 6:
                // Mode 6 always builds a new hero and leaves every creature slot empty from the
                // clear above; it creates no camera, so hud2 keeps its earlier value.
                heroEntity = new Actor(backgroundType, 144, 222);
                heroEntity.facingRight = true;
                Actor.energy = 10;
                SceneRenderer.setOffset(0, 300);

                break;

            case 7:
                this.isActive = false;
                // Only mode 7 sets sceneLocked to true; modes 1 and 2 clear it.
                this.sceneLocked = true;
                hud2 = null;
                hud2 = new Camera(6, 7, 0, 1);
                heroEntity = new Actor(backgroundType, 740, 199);
                SceneRenderer.setOffset(800, 2496);
                for (int i = 0; i < enemyActors.length; i++) {
                    enemyActors[i] = null;
                }
                heroEntity.setState(1);
                heroEntity.facingRight = true;
                heroEntity.spriteVariant = 2;
                frameTimer = 0;
                break;

            default:
                break;
        }

        // Reallocated after every mode so both arrays always match enemyActors in length, which
        // checkHits needs for its indexing.
        distances = new int[enemyActors.length];
        heights = new int[enemyActors.length];

    }

    /**
     * Obtiene el tile en coordenadas de píxel.
     */
    public static int tileAt(int pixelX, int pixelY) {
        // Tiles are 8 by 8 pixels and stored row by row; for pixel (20, 17), col 2 and row 2 give
        // index 2 * mapWidth + 2.
        int tx = pixelX / 8;
        int ty = pixelY / 8;
        // Out-of-range coordinates are printed to the console; the lookup still goes ahead.
        if (ty * hud2.mapWidth + tx > hud2.tiles.length || ty * hud2.mapWidth + tx < 0) {
            String string = new StringBuffer().append("x:").append(pixelX).append(" y:").append(pixelY).toString();
            System.out.println(string);
        }
        // An index at or past the end reads the last tile instead, so queries below or right of
        // the map see the final tile's value.
        int maxOfs = ty * hud2.mapWidth + tx >= hud2.tiles.length ? hud2.tiles.length - 1 : ty * hud2.mapWidth + tx;
        return hud2.tiles[maxOfs];
    }

    /**
     * Retorna true si hay un tile bloqueante en las coordenadas de píxel.
     */
    public static boolean isSolidAt(int pixelX, int pixelY) {
        // Uses the same 8-pixel grid as tileAt but with no clamping, so callers must keep the
        // point inside the tile array.
        int col = pixelX / 8;
        int row = pixelY / 8;
        if (SceneRenderer.isBlocked(hud2.tiles[row * hud2.mapWidth + col])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mueve los proyectiles de las entidades según su tipo.
     *
     * Parámetros:
     *   targetY: coordenada comparada con screenY del proyectil
     *   targetX: coordenada comparada con posX del proyectil
     */
    private void moveEntities(int targetY, int targetX, int spriteId) {

        // Each creature owns at most one projectile, held in speechBubble; empty slots and
        // creatures without one are skipped.
        for (int i = 0; i < enemyActors.length; i++) {
            if (enemyActors[i] != null && enemyActors[i].speechBubble != null) {
                // The angle comes from the absolute offsets between projectile and target, so it
                // ignores direction; the sign of each step is chosen separately below.
                int dx = MathUtil.angle(Math.abs(enemyActors[i].speechBubble.posX - targetX),
                        Math.abs(enemyActors[i].speechBubble.screenY - targetY));
                // The projectile's kind is stored in its posY field and chooses its motion; kinds
                // with no case here neither move nor redraw their state, apart from updateSprite.
                switch (enemyActors[i].speechBubble.posY) {
                    case 1:
                        // Kind 1 flies straight along screenY, 10 per tick in mode 5 and 20 in
                        // other modes, with xOffset choosing the sign.
                        if (currentState == 5) {
                            enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                            enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                            enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? 10 : -10;
                        } else {
                            enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                            enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                            enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? 20 : -20;
                        }
                        break;
                    case 3:
                        // Se dirige hacia el objetivo
                        if (SceneRenderer.inRange(targetY - 3, targetY + 3, enemyActors[i].speechBubble.screenY)) {
                            enemyActors[i].speechBubble.screenY = targetY;
                            enemyActors[i].speechBubble.posX += enemyActors[i].speechBubble.posX - targetX > 0 ? -10 : 10;
                        } else if (enemyActors[i].speechBubble.posX == targetX) {
                            enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.screenY - targetY > 0 ? -10 : 10;
                        } else if (dx > 0 && dx < 90) {
                            enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.screenY - targetY > 0 ? -MathUtil.cosScaled(dx, 10) : MathUtil.cosScaled(dx, 10);
                            enemyActors[i].speechBubble.posX += enemyActors[i].speechBubble.posX - targetX > 0 ? -MathUtil.sinScaled(dx, 10) : MathUtil.sinScaled(dx, 10);
                        }
                        break;
                    case 4:
                    case 9:
                        // Kinds 4 and 9 follow a fixed slanted path set by the current mode; only
                        // in mode 1 can configureState end the projectile with a hit effect.
                        switch (currentState) {
                            case 1:
                                enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                                enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                                enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? MathUtil.cosScaled(20, 20) : -MathUtil.cosScaled(20, 20);
                                enemyActors[i].speechBubble.posX += MathUtil.sinScaled(20, 20);
                                // When configureState returns true the projectile is dropped,
                                // after spawning a hit effect 10 past its posX.
                                if (enemyActors[i].speechBubble.configureState()) {
                                    SceneRenderer.startHitEffect(true, enemyActors[i].speechBubble.screenY, enemyActors[i].speechBubble.posX + 10);
                                    enemyActors[i].speechBubble = null;
                                }
                                break;
                            case 2:
                            case 3:
                                enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                                enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                                enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? MathUtil.cosScaled(20, 20) : -MathUtil.cosScaled(60, 20);
                                enemyActors[i].speechBubble.posX += MathUtil.sinScaled(60, 20);
                                break;
                            case 4:
                                enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                                enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                                enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? MathUtil.cosScaled(20, 20) : -MathUtil.cosScaled(65, 20);
                                enemyActors[i].speechBubble.posX += MathUtil.sinScaled(60, 20);
                                break;
                            case 5:
                                enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                                enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                                enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? MathUtil.cosScaled(55, 10) : -MathUtil.cosScaled(55, 10);
                                enemyActors[i].speechBubble.posX += MathUtil.sinScaled(55, 10);
                                break;
                        }
                        break;
                    // Kind 5 moves along screenY like kind 4 but decreases posX; outside mode 5
                    // its slant uses the live angle to the target instead of a fixed 55.
                    case 5:
                        if (currentState == 5) {
                            enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                            enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                            enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? MathUtil.cosScaled(55, 10) : -MathUtil.cosScaled(55, 10);
                            enemyActors[i].speechBubble.posX -= MathUtil.sinScaled(55, 10);
                        } else {
                            enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                            enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                            enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? MathUtil.cosScaled(dx, 20) : -MathUtil.cosScaled(dx, 20);
                            enemyActors[i].speechBubble.posX -= MathUtil.sinScaled(dx, 20);
                        }
                        break;
                    // Kind 7 drifts 3 per tick along screenY and 7 along posX, refreshes its
                    // hitboxes, then may end through configureState.
                    case 7:
                        enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                        enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                        enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? 3 : -3;
                        enemyActors[i].speechBubble.posX += 7;
                        enemyActors[i].speechBubble.updateHitboxes();
                        if (enemyActors[i].speechBubble.configureState()) {
                            enemyActors[i].speechBubble = null;
                        }
                        break;
                    // Kind 8 only drifts along screenY and is never removed here.
                    case 8:
                        enemyActors[i].speechBubble.prevX = enemyActors[i].speechBubble.screenY;
                        enemyActors[i].speechBubble.prevY = enemyActors[i].speechBubble.posX;
                        enemyActors[i].speechBubble.screenY += enemyActors[i].speechBubble.xOffset ? 3 : -3;
                        enemyActors[i].speechBubble.updateHitboxes();
                        break;
                }
                // Kind 7 or mode 1 may have just cleared the projectile, so the sprite is
                // refreshed only if it still exists.
                if (enemyActors[i].speechBubble != null) {
                    enemyActors[i].speechBubble.updateSprite();
                }
            }
        }

    }

    /**
     * Inicia una etapa/cutscene del escenario.
     *
     * Notas:
     *   - Si MainGame.demoMode está activo, no hace nada
     *   - Cada pantalla tiene sus propias secuencias
     */
    private void startStage(int stage) {

        // In demo mode no cutscene starts, and phase, animTick and isActive stay unchanged.
        if (MainGame.demoMode) {
            return;
        }

        SceneRenderer.menuVisible = false;

        switch (MainGame.currentScreen) {
            case 21:
                // En esta pantalla las etapas a partir de la 5 pueden repetirse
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
        isActive = true;
        phase = stage;
        animTick = 0;

        switch (MainGame.currentScreen) {
            case 20:
                switch (phase) {
                    case 1:
                        animFrame = 0;
                        heroEntity.setPosition(100, 255);
                        heroEntity.move();

                        break;
                    case 2:
                        animFrame = 0;
                        heroEntity.setPosition(24, 255);
                        heroEntity.move();
                        break;
                }
                break;
            case 21:
                switch (phase) {
                    case 1:
                        // Stage 1 of screen 21 loads five values into introState; the later stages
                        // keep a one-slot array, filling it only for stage 2.
                        introState = new int[5];
                        introState[0] = 172;
                        introState[1] = 218;
                        introState[2] = 200;
                        introState[3] = 81;
                        introState[4] = 74;
                        finished2 = 6;
                        animFrame = 1;
                        break;
                    case 2:
                        introState = new int[1];
                        introState[0] = 74;
                        cursorIndex = 0;
                        finished2 = 4;
                        animFrame = 1;
                        break;
                    case 3:
                        introState = new int[1];
                        finished2 = 7;
                        animFrame = 0;
                        break;
                    case 4:
                        introState = new int[1];
                        finished2 = 4;
                        animFrame = 1;
                        break;
                    case 5:
                        introState = new int[1];
                        finished2 = 2;
                        animFrame = 1;
                        break;
                }
                break;

            case 24:
                switch (phase) {
                    case 1:
                        animFrame = 0;
                        break;
                    case 2:
                        animCounter = 0;
                        animFrame = 0;
                        heroEntity.setPosition(240, 231);
                        heroEntity.setState(1);
                        controlEnabled = false;
                        break;
                }
                break;

            case 27:
                animFrame = 0;
                break;
            case 28:
                switch (phase) {
                    case 1:
                        introState = new int[8];
                        introState[0] = 74;
                        introState[1] = 97;
                        introState[2] = 172;
                        introState[3] = 81;
                        introState[4] = 74;
                        introState[5] = 196;
                        introState[6] = 74;
                        introState[7] = 180;
                        finished2 = 6;
                        animFrame = 1;
                        break;

                    case 2:
                        introState = new int[1];
                        introState[0] = 74;
                        finished2 = 4;
                        animFrame = 1;
                        break;
                }
                break;

        }

        // Screen 21 hands control to updateStory right away, after introState and finished2 are
        // ready for it.
        switch (MainGame.currentScreen) {
            case 21:
                updateStory();
                break;
        }

    }

    /**
     * Verifica colisiones entre el proyectil del jugador y el enemigo más cercano.
     *
     * Funcionamiento:
     *   - Calcula distancia a cada enemigo
     *   - Ordena por distancia
     *   - Si hay colisión, cambia el estado del enemigo
     */
    private void checkHits() {

        // With no hero projectile in flight there is nothing to test, and the scratch arrays keep
        // their last contents.
        if (heroEntity.speechBubble == null) {
            return;
        }

        // Each slot gets its projectile gap and own index; empty slots get -1 in both arrays so
        // they sort to the end and are skipped.
        for (int i = 0; i < enemyActors.length; i++) {
            if (enemyActors[i] == null) {
                distances[i] = -1;
                heights[i] = -1;
            } else if (heroEntity.speechBubble != null) {
                // The gap is taken between the projectile's screenY and the creature's posX, the
                // same pairing moveEntities uses.
                distances[i] = Math.abs(heroEntity.speechBubble.screenY - enemyActors[i].posX);
                heights[i] = i;
            }
        }

        // Ordenar por distancia
        for (int i = 0; i < distances.length; i++) {
            for (int j = 0; j < distances.length; j++) {
                if (distances[i] > distances[j]) {
                    distances[i] += distances[j];
                    distances[j] = distances[i] - distances[j];
                    distances[i] = distances[i] - distances[j];
                    heights[i] += heights[j];
                    heights[j] = heights[i] - heights[j];
                    heights[i] = heights[i] - heights[j];
                }
            }
        }

        // Verificar colisión
        for (int i = 0; i < heights.length; i++) {
            // Empty slots, -1 entries and creatures already in state 14 are passed over.
            if (heights[i] < 0
                    || enemyActors[heights[i]] == null
                    || enemyActors[heights[i]].state == 14) {
                continue;
            }
            // Only creatures of variant 0 are tested against the projectile; other variants are
            // skipped.
            switch (enemyActors[heights[i]].variant) {
                case 0:
                    // Verificar colisión del proyectil con el enemigo
                    if (heroEntity.speechBubble == null) {
                        return;
                    }
                    enemyActors[heights[i]].updateScreenPos();
                    // The projectile's yOffset rectangle is swept across 24 positions from its
                    // previous point, forward in the hero's facing direction and offset by 20
                    // behind it, so a fast shot still meets creatures it passed between ticks.
                    for (int j = 0; j < 24; j++) {
                        heroEntity.speechBubble.yOffset.setPosition(heroEntity.speechBubble.prevX + (heroEntity.facingRight ? j : -j) - 10 + (heroEntity.facingRight ? -20 : 20), heroEntity.speechBubble.prevY - 20);
                        // On contact the creature turns toward the hero; cooldown above 1 puts it
                        // in state 4, otherwise state 14, and the projectile is spent with an
                        // immediate return.
                        if (Camera2.intersects(heroEntity.speechBubble.yOffset, enemyActors[heights[i]].hitbox)) {
                            enemyActors[heights[i]].facingRight = enemyActors[heights[i]].posX <= heroEntity.posX;
                            enemyActors[heights[i]].moveDir = enemyActors[heights[i]].facingRight ? 4 : 1;
                            if (enemyActors[heights[i]].cooldown > 1) {
                                enemyActors[heights[i]].setState(4);
                            } else {
                                enemyActors[heights[i]].setState(14);
                                // A score is added on the final hit only while demo mode is on.
                                if (MainGame.demoMode) {
                                    SceneRenderer.addScore();
                                }
                            }
                            SceneRenderer.startHitEffect(true, enemyActors[heights[i]].posX, heroEntity.speechBubble.posX + 10);
                            heroEntity.speechBubble = null;
                            return;
                        } else {
                            // El proyectil choca con tiles de tipo 1, 2 o 3
                            for (int k = 0; k <= heroEntity.speechBubble.yOffset.width; k++) {
                                // The scan runs rightward when prevX is less than screenY, which
                                // means the shot moved that way this tick, and leftward otherwise.
                                if (heroEntity.speechBubble.prevX < heroEntity.speechBubble.screenY) {

                                    switch (tileAt(heroEntity.speechBubble.prevX + k, heroEntity.speechBubble.prevY)) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            SceneRenderer.startHitEffect(true, heroEntity.speechBubble.prevX + k, heroEntity.speechBubble.posX + 10);
                                            heroEntity.speechBubble = null;
                                            return;

                                    }

                                } else {

                                    switch (tileAt(heroEntity.speechBubble.prevX - k, heroEntity.speechBubble.prevY)) {
                                        case 1:
                                        case 2:
                                        case 3:
                                            SceneRenderer.startHitEffect(true, heroEntity.speechBubble.prevX - k, heroEntity.speechBubble.posX + 10);
                                            heroEntity.speechBubble = null;
                                            return;

                                    }
                                }
                            }
                        }

                    }
                    break;
            }
        }

        // Colisión del jugador contra tiles de tipo 2
        if (heroEntity.state == 8 && heroEntity.tick == 4) {
            heroEntity.updateHitboxes();
            if (heroEntity.facingRight) // Mirando a la derecha
            {
                // The break only leaves the switch, so the loop keeps scanning, and each tile-2
                // column starts its own hit effect.
                for (int i = 0; i < 25; i++) {
                    switch (tileAt(heroEntity.bodyRect.right() + i, heroEntity.posY - 10)) {
                        case 2:
                            System.out.println("02");
                            SceneRenderer.startHitEffect(true, heroEntity.bodyRect.right() + i, heroEntity.posY + 10);
                            heroEntity.speechBubble = null;
                            break;
                    }
                }
                // After the rightward scan the method returns, so the leftward scan below runs
                // only when the hero faces left.
                return;
            }

            // Mirando a la izquierda
            for (int i = 0; i < 25; i++) {
                switch (tileAt(heroEntity.bodyRect.left() - i, heroEntity.posY - 10)) {
                    case 2:
                        SceneRenderer.startHitEffect(true, heroEntity.bodyRect.left() - i, heroEntity.posY + 10);
                        heroEntity.speechBubble = null;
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
        cloudPos[i] = Display2.randomRange(240, 720);
        cloudHeights[i] = Display2.randomRange(5, 315);
        cloudAmplitudes[i] = Display2.randomRange(20, 120);
        cloudSpeed[i] = Display2.randomRange(1, 2);
        // A roll below 6 on the 1 to 10 draw picks the first colour, otherwise white.
        cloudShade[i] = Display2.randomRange(1, 10) < 6 ? 0x003AA7D2 : 0x00FFFFFF;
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
        isShaking = false;
        slideFinished = false;
        // The slide restarts at X 275 and Y2 275 with shakeCounter at 10, and isShaking and
        // slideFinished are cleared.
        slideOffsetY = 0xa;
        slideOffsetX = 275;
        shakeCounter = 10;
        slideOffsetY2 = 275;

    }

}
