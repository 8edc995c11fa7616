/*
 * Animates, moves and draws one on-screen figure as a state machine keyed by state, type and
 * variant. tick and move both run think, which compares timer with a per-state limit and may call
 * setState, and then chooseFrame, which picks spriteId for the resulting state and advances timer.
 * updateOverlay then derives extra drawn parts, offsets, effects and some position steps. setState
 * is the only code that zeroes timer and chooseFrame the only code that raises it, so every state
 * duration counts chooseFrame calls. updateScreenPos turns posX/posY into screen coordinates and
 * re-places the hitbox; draw and drawPlain render everything plus any projectile.
 */
package game;

public final class Creature {
    /**
     * Anchor point in world coordinates. The constructor lays its hitboxes out around it, mostly
     * centred on posX with the bottom edge at posY, and updateOverlay and move step it directly
     * during several states.
     */
    protected int posX;
    protected int posY;
    /**
     * Selects facing, hitbox, hitsLeft and nearly every sprite and overlay branch; it never
     * changes after construction.
     */
    protected int type;
    /**
     * Set only by updateScreenPos as posX/posY plus SceneRenderer.viewport, so the values go stale
     * after posX/posY change until that runs again. Drawing uses these, as do the hitboxes of
     * types 13, 14, 17, 19 and 20 and the type 11 check in think.
     */
    protected int screenX;
    protected int screenY;
    /**
     * Body sprite picked by chooseFrame; 0 draws no body. Many branches set it only for listed
     * types, so other types keep the previous call's value. updateHitbox and updateOverlay read it
     * for type 18, and cycleIndex receives it as its current value.
     */
    protected int spriteId;
    /**
     * Changed only through setState, except in the constructor, which assigns the starting state
     * directly.
     */
    protected int state;
    /**
     * Calls to chooseFrame since the last setState. Branches read it before chooseFrame increments
     * it, so the first frame of a state sees 0.
     */
    protected int timer;
    /**
     * Chooses the starting state in the constructor. In think, state 3 branches on it, and move
     * never walks a variant 3 figure; chooseFrame spawns the type 4 projectile only for variants 3
     * and 4.
     */
    protected int variant;
    /**
     * 1 means stepping toward smaller posX and 4 toward larger. move rebuilds it from facingRight
     * before reading it.
     */
    protected int moveDir;
    /**
     * Pixel offsets applied to drawing only, not to posX/posY or the hitbox; updateOverlay zeroes
     * both at the start of every call.
     */
    protected int offsetY;
    protected int offsetX;
    /**
     * Extra layer indices passed to drawLayerIndexed on the body sprite, where 0 means the layer
     * is skipped. updateOverlay zeroes them each call and then sets values from 21 upward.
     */
    private int topFrame;
    private int midFrame;
    private int bottomFrame;
    private int extraFrame;
    /**
     * draw and drawPlain pass the inverse of this as their flip flag, while drawEffect passes it
     * unchanged.
     */
    protected boolean facingRight;
    /**
     * setState sets it false in states 3 and 5 and true in every other state; move only walks or
     * clamps while it is true.
     */
    protected boolean active;
    /**
     * Replaced by a new Unit whenever chooseFrame reaches a spawn timer, and drawn by draw and
     * drawPlain when non-null. think's variant 3 branch reads it.
     */
    protected Unit projectile;
    /**
     * Sprite id for the first overlay effect. When it is 0 or less, drawEffect returns before
     * drawing either effect.
     */
    protected int effectId;
    /**
     * Effect offsets and frame are added to the screen position in drawEffect; the second set
     * mirrors the first for the second effect.
     */
    private int effectDx;
    private int effectDy;
    private int effectFrame;
    private int effectId2;
    private int effect2Dx;
    private int effect2Dy;
    private int effectFrame2;
    /**
     * World x positions ahead of posX in the facing direction, written only by updateReach.
     */
    protected int reachFar;
    protected int reachNear;
    /**
     * Walking bounds for move, both 0 until setWalkBounds is called.
     */
    protected int minX;
    protected int maxX;
    /**
     * The constructor sets the size once per type, and updateHitbox usually only moves it. Types
     * 18 and 19 resize it in updateHitbox.
     */
    protected Rect hitbox;
    /**
     * Number of random actions type 12 has taken since its last state 23.
     */
    private int stepCount = 0;
    /**
     * Set per type by the constructor and lowered by setState. This class never reads it, so
     * acting on it is left to the code that holds the figure.
     */
    protected int hitsLeft;
    /**
     * Written only by updateOverlay for type 20 in states 3, 10 and 15, on odd timers inside
     * inRange(0, 8). It is never reset elsewhere, so it keeps its last value after those states.
     * When true, the body is drawn through drawLayerByKind with kind 4.
     */
    protected boolean translucent;

    /**
     * Setup runs in three passes: facing by type, then starting state by variant, then hitbox and
     * hitsLeft by type.
     */
    public Creature(int type, int startX, int startY, int variant) {
        this.type = type;
        this.posX = startX;
        this.posY = startY;
        this.variant = variant;
        this.active = true;
        this.hitbox = new Rect(0, 0, 0, 0);
        // types 8, 17 and 18 face left and types 13 and 14 face right. The variant pass below
        // reads this facing to set moveDir.
        switch(type) {
            case 8:
                this.facingRight = false;
                break;
            case 18:
                this.facingRight = false;
                break;
            case 14:
            case 13:
                this.facingRight = true;
                break;
            case 17:
                this.facingRight = false;
                break;
            default:
                // Types without a fixed facing take it from SceneRenderer.chanceOneIn(2), facing right when
                // that returns false.
                this.facingRight = !SceneRenderer.chanceOneIn(2);
                break;
        }
        // Variant 4 leaves moveDir at 0, but move rebuilds moveDir from facingRight before it
        // walks, so the start value is never used there.
        switch(variant) {
            case 3:
                // Assigning the state directly skips setState, so active keeps the true set above
                // and hitsLeft is not lowered. timer is already 0 on a new object.
                this.state = 12;
                break;
            case 1:
                this.state = 2;
                // moveDir is 4 for right and 1 for left, the same convention that move uses.
                this.moveDir = facingRight ? 4 : 1;
                break;
            case 4:
                this.state = 1;
                break;
            default:
                this.moveDir = facingRight ? 4 : 1;
                this.state = 1;
                break;
        }
        // Each box is (left, top, width, height) relative to the anchor. For type 1 at (100, 200),
        // the box runs from x 90 to 110 and from y 160 to 200, so posY is its bottom edge.
        switch(type) {
            case 1:
                hitbox.set(posX - 10, posY - 40, 20, 40);
                break;
            case 3:
                hitbox.set(posX - 10, posY - 40, 20, 40);
                break;
            case 2:
                hitbox.set(posX - 10, posY - 40, 20, 40);
                break;
            // Types 12 and 18 never size their hitbox here, so it stays 0 by 0 at the origin. Type
            // 18 gets a size from updateHitbox once its spriteId is one of those listed there; type
            // 12 never gets one in this class.
            case 12:
                this.hitsLeft = 15;
                // The early returns keep the per-type hitsLeft. Every type that breaks falls
                // through to hitsLeft 1, while types 13 and 14 return without setting it, so
                // theirs is 0.
                return;
            case 5:
                // The type 5 box starts 30 above posY and is 47 tall, so it reaches 17 pixels
                // below the anchor, unlike the other types.
                hitbox.set(posX - 10, posY - 30, 20, 47);
                this.hitsLeft = 2;
                return;
            case 8:
                hitbox.set(posX - 11, posY - 19, 22, 19);
                break;
            case 6:
            case 9:
                hitbox.set(posX - 10, posY - 40, 20, 40);
                break;
            case 7:
                // Type 7 gets a low, wide box, 24 by 13, sitting on the anchor.
                hitbox.set(posX - 12, posY - 13, 24, 13);
                break;
            case 4:
                hitbox.set(posX - 5, posY - 28, 10, 28);
                break;
            case 13:
            case 14:
                // Width 33 from posX - 16 puts the right edge at posX + 17, one pixel wider on the
                // right than on the left.
                hitbox.set(posX - 16, posY - 28, 33, 28);
                return;
            case 17:
                hitbox.set(posX - 16, posY - 28, 33, 28);
                this.hitsLeft = 30;
                return;
            case 20:
                this.hitsLeft = 15;
                hitbox.set(posX - 16, posY - 28, 33, 28);
                return;
            case 18:
                this.hitsLeft = 10;
                return;
            case 19:
                // Type 19 is later re-sized from screenX/screenY in updateHitbox with the same
                // size, so this first box only holds until updateScreenPos runs.
                hitbox.set(posX - 18, posY - 28, 37, 28);
                this.hitsLeft = 3;
                return;
            default:
                break;
        }
        // Reached by types 1, 2, 3, 4, 6, 7, 8, 9 and any unlisted type; every other listed case
        // returned earlier.
        this.hitsLeft = 1;
    }

    /**
     * Only posX/posY change here; screenX, screenY and the hitbox follow on the next
     * updateScreenPos.
     */
    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * No ordering check is made. move clamps walking figures against these values, and state 26
     * passes them to clampInt as the low and high bounds.
     */
    public final void setWalkBounds(int minX, int maxX) {
        this.minX = minX;
        this.maxX = maxX;
    }

    /**
     * Both reaches grow with vertical distance to targetY and use integer division. With posY 100
     * and targetY 40 the distance is 60, so facing right reachFar is posX + 20 and reachNear is
     * posX + 6; facing left both are subtracted.
     */
    public final void updateReach(int targetY) {
        if (facingRight) {
            reachFar = posX + Math.abs(posY - targetY) / 3;
            reachNear = posX + Math.abs(posY - targetY) / 10;
        } else {
            reachFar = posX - Math.abs(posY - targetY) / 3;
            reachNear = posX - Math.abs(posY - targetY) / 10;
        }
    }

    /**
     * Reads state, type, variant and timer and only decides transitions; timer is never advanced
     * here. Because setState zeroes timer, a transition made earlier in one call stops any later
     * timer check in the same call from firing.
     */
    public final void think() {
        switch(state) {
            case 1:
                switch(type) {
                    // Type 4 variant 4 cycles between idle and state 13: after more than 20 ticks
                    // it enters 13, which returns to 1 after 16 more. It never reaches the generic
                    // idle-to-6 rule below.
                    case 4:
                        if (variant == 4) {
                            if (timer > 20) setState(13);
                            return;
                        }
                        break;
                    // Types 10, 19 and 20 stay idle in state 1 until code outside think calls
                    // setState.
                    case 10:
                        return;
                    // After more than 20 idle ticks, type 12 picks a random action. chanceOneIn(3)
                    // chooses 21; otherwise chanceOneIn(2) chooses 20, and failing both it picks
                    // 22. Three such picks raise stepCount to 3, so the fourth idle timeout goes
                    // to state 23 and resets the count.
                    case 12:
                        if (timer > 20) {
                            if (stepCount < 3) {
                                stepCount++;
                                setState(SceneRenderer.chanceOneIn(3) ? 21 : SceneRenderer.chanceOneIn(2) ? 20 : 22);
                            } else {
                                stepCount = 0;
                                setState(23);
                            }
                        }
                        return;
                    case 18:
                        if (timer > 25) {
                            this.setState(6);
                        }
                        return;
                    case 19:
                        return;
                    case 20:
                        return;
                    default:
                        break;
                }
                // The generic idle rule: any type that reaches here leaves state 1 for state 6 on
                // the first check where timer exceeds 20.
                if (timer > 20) setState(6);
                break;
            // In state 2 only type 11 has an exit, once screenX reaches 110. screenX comes from
            // the last updateScreenPos, so move alone never updates what this compares.
            case 2:
                switch(type) {
                    case 11:
                        if (this.screenX >= 110) this.setState(16);
                        break;
                    default:
                        break;
                }
                break;
            // Two switches both run here. For type 20 with the default variant, the first would
            // wait for timer above 30, but the type switch leaves at 13 via timer > 12, so type 20
            // returns to idle after 13 ticks.
            case 3:
                switch(variant) {
                    case 3:
                        // Re-entering state 3 restarts its timer. This class never sets
                        // projectile back to null, so once any projectile exists this branch stops
                        // looping.
                        if (timer > 20 && projectile == null) this.setState(3);
                        break;
                    case 4:
                        if (timer > 20) this.setState(1);
                        break;
                    default:
                        switch(type) {
                            case 5:
                            case 6:
                            case 10:
                            case 19:
                                if (timer > 30) this.setState(1);
                                break;
                            case 18:
                            case 21:
                                break;
                            default:
                                if (timer > 30) this.setState(2);
                                break;
                        }
                        break;
                }
                // These type rules apply on top of the variant rules above. For type 18 they are
                // the only exit, at timer 34, because the type switch above skips type 18.
                switch(type) {
                    case 18:
                        if (timer > 33) this.setState(1);
                        break;
                    case 20:
                        if (timer > 12) this.setState(1);
                        break;
                    case 21:
                        if (timer > 10) this.setState(3);
                        break;
                    default:
                        break;
                }
                break;
            // The state 4 reaction lasts five chooseFrame calls, timers 0 to 4, and returns to
            // idle on the check that sees 5.
            case 4:
                if (timer > 4) this.setState(1);
                break;
            // After more than 21 ticks, type 3 moves on to 8 and types 1 and 2 to 7 with a score.
            // Every other type has no exit from state 5 in think.
            case 5:
                if (timer > 21) {
                    switch(type) {
                        case 3:
                            this.setState(8);
                            break;
                        case 1:
                        case 2:
                            this.setState(7);
                            // The state leaves 5 right here, so addScore runs once per pass
                            // through state 5.
                            SceneRenderer.addScore();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 6:
                switch(type) {
                    case 18:
                        if (timer > 30) setState(1);
                        break;
                    default:
                        break;
                }
                break;
            // Leaving state 8 always turns the figure to face right before walking again, whatever
            // its facing was.
            case 8:
                if (timer > 5) {
                    setState(2);
                    facingRight = true;
                }
                break;
            // States 9, 10 and 15 share one duration and all return to walking.
            case 9:
            case 10:
            case 15:
                if (timer > 30) setState(2);
                break;
            case 11:
                if (timer > 3) this.setState(2);
                break;
            case 12:
                if (timer > 20) setState(3);
                break;
            case 13:
                if (timer > 16) setState(1);
                break;
            // The chain 16, 18, 19, 17 takes 20, 20 and 21 ticks. Type 11 enters it from state 2
            // at screenX 110, and think gives state 17 no exit.
            case 16:
                if (timer > 19) setState(18);
                break;
            case 18:
                if (timer > 19) setState(19);
                break;
            case 19:
                if (timer > 20) setState(17);
                break;
            case 21:
            case 20:
                if (timer > 30) setState(1);
                break;
            // States 22 and 23 last 32 and 35 ticks and return to idle, which lets type 12 pick
            // its next action.
            case 22:
                if (timer > 31) setState(1);
                break;
            case 23:
                if (timer > 34) setState(1);
                break;
            // Only type 18 leaves state 26, after 31 ticks; for other types the state persists.
            case 26:
                switch(type) {
                    case 18:
                        if (timer > 30) this.setState(1);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Re-entering the current state still restarts timer, so a state whose exit calls setState
     * with itself loops its animation.
     */
    public final void setState(int state) {
        this.state = state;
        this.timer = 0;
        // active is rewritten on every call, so any state other than 3 or 5 turns it back on.
        switch(this.state) {
            case 5:
                active = false;
                break;
            case 3:
                active = false;
                break;
            default:
                active = true;
                break;
        }
        // Each entry into state 4 or 14 lowers hitsLeft by one, including re-entry. This class
        // only decrements it; the constructor sets the start value per type.
        switch(state) {
            case 14:
                this.hitsLeft--;
                break;
            case 4:
                this.hitsLeft--;
                break;
            default:
                break;
        }
    }

    /**
     * updateHitbox runs last so the types that place their box from screen coordinates use the
     * values just computed. move does not call this, but drawEffect does.
     */
    public final void updateScreenPos() {
        screenX = posX + SceneRenderer.viewport.x;
        screenY = posY + SceneRenderer.viewport.y;
        updateHitbox();
    }

    /**
     * Picks spriteId for the current state and timer. As a side effect it creates
     * projectiles at fixed timer values. A spriteId of 0 draws nothing, which several states use
     * to blink on alternate ticks.
     */
    public final void chooseFrame() {
        // Three-phase frames for attack-like states: frameA at timer 0, frameB at timers 1 to 3
        // and frameC from timer 4.
        int frameA = 0;
        int frameB = 0;
        int frameC = 0;
        // These types get a base sprite first; the state switch below may replace it.
        switch(type) {
            case 13:
                spriteId = 27;
                switch(state) {
                    case 4:
                        // spriteId 0 on odd timers makes the sprite blink while in state 4.
                        if (timer % 2 == 1) spriteId = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                spriteId = 28;
                switch(state) {
                    case 4:
                        if (timer % 2 == 1) spriteId = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                this.spriteId = 4;
                break;
            case 20:
                this.spriteId = 1;
                break;
            default:
                break;
        }
        // The label lets the type 4 branch leave the whole state switch early at timers 0 and 1.
        stateSwitch:
        switch(state) {
            case 1:
                switch(type) {
                    case 1:
                        spriteId = 123;
                        break;
                    case 2:
                        spriteId = 136;
                        break;
                    case 3:
                        spriteId = 159;
                        break;
                    case 4:
                        spriteId = 190;
                        break;
                    case 5:
                        spriteId = 207;
                        break;
                    case 6:
                        spriteId = 41;
                        break;
                    case 7:
                        spriteId = 203;
                        break;
                    case 8:
                        spriteId = 43;
                        break;
                    case 9:
                        spriteId = 221;
                        break;
                    case 10:
                        spriteId = 185;
                        break;
                    case 12:
                        spriteId = 248;
                        break;
                    case 18:
                        spriteId = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 17:
                switch(type) {
                    case 1:
                        spriteId = 116;
                        break;
                    case 2:
                        spriteId = 129;
                        break;
                    case 3:
                        spriteId = 152;
                        break;
                    case 8:
                        spriteId = 43;
                        break;
                    case 11:
                        spriteId = 137;
                        break;
                    case 13:
                        spriteId = 27;
                        break;
                    case 14:
                        spriteId = 28;
                        break;
                    case 17:
                        spriteId = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Type 4 in state 3 is handled completely here. It shows 187 at timers 0 and 1,
                // 188 from 2 to 9 and 190 after that, and the break below skips the generic attack
                // frames.
                if (type == 4) {
                    switch(timer) {
                        case 0:
                        case 1:
                            spriteId = 187;
                            break stateSwitch;
                        case 2:
                            switch(variant) {
                                case 3:
                                    // Projectile creation is keyed to timer == 2, which chooseFrame
                                    // passes exactly once per entry into the state. Each entry
                                    // therefore creates one projectile, replacing any earlier one.
                                    projectile = new Unit(Unit.TYPE_CHONGDIANTA);
                                    projectile.setPosition(facingRight, posX + (facingRight ? 15 : -15), posY - 10);
                                    break;
                                case 4:
                                    projectile = new Unit(Unit.TYPE_YUANCHENGTA);
                                    projectile.setPosition(facingRight, posX + (facingRight ? 15 : -15), posY - 10);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // Timer 2 falls through from the spawn switch to here, so it also shows 188.
                    if (timer < 10) spriteId = 188;
                    else spriteId = 190;
                    break;
                }
                switch(type) {
                    case 1:
                        frameA = 111;
                        frameB = 112;
                        frameC = 116;
                        break;
                    case 2:
                        frameA = 124;
                        frameB = 125;
                        frameC = 129;
                        break;
                    case 3:
                        frameB = 145;
                        frameA = 145;
                        frameC = 152;
                        break;
                    case 10:
                        frameA = 183;
                        frameB = 184;
                        frameC = 185;
                        break;
                    default:
                        break;
                }
                // For types not listed above, frameA, frameB and frameC stay 0. This then sets
                // spriteId 0 unless the type switch further down overrides it.
                switch(timer) {
                    case 0:
                        spriteId = frameA;
                        break;
                    default:
                        switch(type) {
                            case 1:
                            case 2:
                                if (timer == 2) {
                                    projectile = new Unit(Unit.TYPE_LINXICHANG);
                                    projectile.setPosition(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                            case 3:
                                if (timer == 2) {
                                    projectile = new Unit(Unit.TYPE_ZONGLI);
                                    projectile.setPosition(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                            default:
                                break;
                        }
                        spriteId = frameB;
                        if (timer > 3) spriteId = frameC;
                        break;
                }
                // This switch runs after the phase frames and overrides spriteId for the types it
                // lists.
                switch(type) {
                    case 5:
                        spriteId = 206;
                        break;
                    case 6:
                        if (timer < 2) spriteId = 39;
                        else spriteId = 41;
                        break;
                    case 10:
                        // For type 10 the three checks run in order, so the last matching one
                        // wins: 183 before timer 4, 184 within inRange(4, 16) and 185 above 16.
                        if (timer < 4) spriteId = frameA;
                        if (SceneRenderer.inRange(4, 16, timer)) spriteId = frameB;
                        if (timer > 16) spriteId = frameC;
                        break;
                    case 11:
                        if (timer < 3) spriteId = 144;
                        else spriteId = 141;
                        // The type 11 projectile spawns at timer 5 and is always set with a facing
                        // of true, 15 pixels left of posX, whatever facingRight holds.
                        if (timer == 5) {
                            projectile = new Unit(Unit.TYPE_PAOPAOTA);
                            projectile.setPosition(true, posX - 15, posY - 15);
                        }
                        break;
                    case 13:
                        spriteId = 27;
                        break;
                    case 14:
                        spriteId = 28;
                        break;
                    case 17:
                        // Java division truncates toward zero, so timer 0 gives -1/3 = 0 as well.
                        // Timers 0 to 3 show 25, 4 to 6 show 24, 7 to 9 show 25 again, and from 16
                        // on the sprite is 23.
                        if (timer < 16) spriteId = ((timer - 1) / 3 % 2 == 0 ? 25 : 24);
                        else spriteId = 23;
                        break;
                    case 18:
                        // Type 18 shows 9 while timer is within inRange(0, 20) and 10 after that.
                        if (SceneRenderer.inRange(0, 20, timer)) spriteId = 9;
                        else spriteId = 10;
                        break;
                    case 19:
                        spriteId = 4;
                        break;
                    case 20:
                        spriteId = 1;
                        break;
                    case 21:
                        if (timer > 5) spriteId = 17;
                        else spriteId = 16;
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch(type) {
                    case 1:
                        spriteId = 113;
                        break;
                    case 2:
                        spriteId = 126;
                        break;
                    case 3:
                        spriteId = 148;
                        break;
                    case 5:
                        spriteId = 207;
                        break;
                    case 6:
                        spriteId = 40;
                        break;
                    case 7:
                        spriteId = 202;
                        break;
                    case 8:
                        spriteId = 42;
                        break;
                    case 9:
                        spriteId = 220;
                        break;
                    case 17:
                        spriteId = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch(type) {
                    case 1:
                        spriteId = 114;
                        break;
                    case 2:
                        spriteId = 127;
                        break;
                    case 3:
                        spriteId = 150;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch(type) {
                    case 1:
                        // cycleIndex receives the range 117 to 122, the current spriteId, a step
                        // of 2 and timer, and its result becomes the new spriteId.
                        spriteId = SceneRenderer.cycleIndex(117, 122, spriteId, 2, timer);
                        break;
                    case 2:
                        spriteId = SceneRenderer.cycleIndex(130, 135, spriteId, 2, timer);
                        break;
                    case 3:
                        spriteId = SceneRenderer.cycleIndex(153, 158, spriteId, 2, timer);
                        break;
                    case 4:
                        // Alternates every two ticks: timers 0 and 1 give 190, 2 and 3 give 189, 4
                        // and 5 give 190 again.
                        spriteId = timer / 2 % 2 == 0 ? 190 : 189;
                        break;
                    case 5:
                        spriteId = 207;
                        break;
                    case 6:
                        spriteId = 41;
                        break;
                    case 7:
                        spriteId = 203;
                        break;
                    case 8:
                        spriteId = 43;
                        break;
                    case 9:
                        spriteId = 221;
                        break;
                    case 18:
                        this.spriteId = SceneRenderer.cycleIndex(12, 15, spriteId, 3, timer);
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch(type) {
                    case 1:
                        spriteId = 115;
                        break;
                    case 2:
                        spriteId = 128;
                        break;
                    case 3:
                        spriteId = 128;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch(type) {
                    case 3:
                        spriteId = 146;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch(type) {
                    case 3:
                        frameB = 147;
                        frameA = 147;
                        frameC = 152;
                        break;
                    default:
                        break;
                }
                switch(timer) {
                    case 0:
                        spriteId = frameA;
                        break;
                    default:
                        switch(type) {
                            case 3:
                                if (timer == 2) {
                                    projectile = new Unit(Unit.TYPE_SHALOUCHEN);
                                    projectile.setPosition(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                            default:
                                break;
                        }
                        spriteId = frameB;
                        if (timer > 3) spriteId = frameC;
                        break;
                }
                break;
            case 10:
                switch(type) {
                    case 3:
                        frameB = 146;
                        frameA = 146;
                        frameC = 152;
                        break;
                    default:
                        break;
                }
                switch(timer) {
                    case 0:
                        spriteId = frameA;
                        break;
                    default:
                        switch(type) {
                            case 3:
                                if (timer == 2) {
                                    projectile = new Unit(Unit.TYPE_JINKOU);
                                    projectile.setPosition(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                            default:
                                break;
                        }
                        spriteId = frameB;
                        if (timer > 3) spriteId = frameC;
                        break;
                }
                break;
            case 11:
                spriteId = 149;
                break;
            // Types 13, 14 and 17 keep their fixed sprites in these states. Any other type shows
            // 190 at timers 8 and 9.
            case 24:
            case 25:
            case 12:
                switch(type) {
                    case 13:
                        spriteId = 27;
                        break;
                    case 14:
                        spriteId = 28;
                        break;
                    case 17:
                        spriteId = 23;
                        break;
                    default:
                        switch(timer) {
                            case 8:
                            case 9:
                                spriteId = 190;
                                break;
                            default:
                                // Only a spriteId above 9 is replaced, so a lower value is kept. A
                                // variant 3 figure starts in state 12 with spriteId 0, so it draws
                                // nothing through timer 7, shows 190 at 8 and 9, and from timer 10
                                // shows 189.
                                if (spriteId > 9) spriteId = 189;
                                break;
                        }
                        break;
                }
                break;
            // The same two-tick 190/189 alternation that type 4 uses in state 6, here applied to
            // every type.
            case 13:
                spriteId = timer / 2 % 2 == 0 ? 190 : 189;
                break;
            // For most types state 14 reuses their state 4 sprites; types 17 and 18 blink instead.
            case 14:
                switch(type) {
                    case 1:
                        spriteId = 113;
                        break;
                    case 2:
                        spriteId = 126;
                        break;
                    case 3:
                        spriteId = 148;
                        break;
                    case 5:
                        spriteId = 207;
                        break;
                    case 6:
                        spriteId = 40;
                        break;
                    case 7:
                        spriteId = 202;
                        break;
                    case 8:
                        spriteId = 42;
                        break;
                    case 9:
                        spriteId = 220;
                        break;
                    case 17:
                        // Even timers give spriteId 0, so the sprite blinks while in state 14.
                        spriteId = timer % 2 == 0 ? 0 : 23;
                        break;
                    case 18:
                        spriteId = timer % 2 == 0 ? 0 : 6;
                        break;
                    case 19:
                        spriteId = 5;
                        break;
                    case 20:
                        spriteId = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                switch(type) {
                    case 3:
                        frameB = 146;
                        frameA = 146;
                        frameC = 152;
                        break;
                    default:
                        break;
                }
                switch(timer) {
                    case 0:
                        spriteId = frameA;
                        break;
                    default:
                        switch(type) {
                            case 3:
                                if (timer == 2) {
                                    projectile = new Unit(Unit.TYPE_AIHAOZHE);
                                    projectile.setPosition(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                            default:
                                break;
                        }
                        spriteId = frameB;
                        if (timer > 3) spriteId = frameC;
                        break;
                }
                break;
            // A fixed frame table for type 11 covering timers 0 to 21. Later timers keep the last
            // sprite, 141.
            case 16:
                switch(type) {
                    case 11:
                        switch(timer) {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                                spriteId = 138;
                                break;
                            case 2:
                            case 3:
                                spriteId = 139;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                spriteId = 140;
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                spriteId = 141;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // States 18 and 19 use the same table as state 16 but for every type. Timers outside
            // both ranges keep the previous sprite.
            case 18:
            case 19:
                switch(timer) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        spriteId = 138;
                        break;
                    case 2:
                    case 3:
                        spriteId = 139;
                        break;
                    default:
                        if (SceneRenderer.inRange(6, 13, timer)) spriteId = 140;
                        if (SceneRenderer.inRange(14, 21, timer)) spriteId = 141;
                        break;
                }
                break;
            // Timers within inRange(0, 20) show 237, timers 21 and 22 show 238, and every other
            // timer shows 239.
            case 20:
                switch(timer) {
                    case 21:
                    case 22:
                        spriteId = 238;
                        break;
                    default:
                        spriteId = SceneRenderer.inRange(0, 20, timer) ? 237 : 239;
                        break;
                }
                break;
            case 21:
                switch(timer) {
                    case 21:
                    case 22:
                        spriteId = 232;
                        break;
                    default:
                        spriteId = SceneRenderer.inRange(0, 20, timer) ? 231 : 233;
                        break;
                }
                break;
            // After the first range, the sprite alternates in pairs: timer 21 gives 236, timers 22
            // and 23 give 235, and timers 24 and 25 give 236.
            case 22:
                if (SceneRenderer.inRange(0, 20, timer)) spriteId = 234;
                else spriteId = (timer - 6) / 2 % 2 == 0 ? 235 : 236;
                break;
            // Timers 0 to 2 show 240, then three-tick blocks alternate: timers 3 to 5 show 242 and
            // timers 6 to 8 show 241.
            case 23:
                switch(timer) {
                    case 0:
                    case 1:
                    case 2:
                        spriteId = 240;
                        break;
                    default:
                        spriteId = timer / 3 % 2 == 0 ? 241 : 242;
                        break;
                }
                break;
            // Type 18 shows 8 while timer is within inRange(20, 31), the same window in which
            // updateOverlay lunges it forward, and 7 otherwise.
            case 26:
                switch(type) {
                    case 18:
                        spriteId = SceneRenderer.inRange(20, 31, timer) ? 8 : 7;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch(type) {
                    case 18:
                        spriteId = 18;
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch(type) {
                    case 11:
                        switch(timer) {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                                spriteId = 138;
                                break;
                            case 2:
                            case 3:
                                spriteId = 139;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                spriteId = 142;
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                spriteId = 143;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                spriteId = 249;
                break;
            default:
                break;
        }
        // Every branch above read timer before this increment, so a state entered during think is
        // drawn first at timer 0.
        timer++;
    }

    /**
     * Everything drawn as an overlay is rebuilt from state and timer on each call, so nothing
     * carries over from the previous state except translucent. Some branches also step posX, posY
     * or facingRight, so each extra call moves the figure again.
     */
    public final void updateOverlay() {
        topFrame = 0;
        midFrame = 0;
        bottomFrame = 0;
        extraFrame = 0;
        effectId = 0;
        effectId2 = 0;
        effectFrame = 0;
        effect2Dx = 0;
        effect2Dy = 0;
        effectDx = 0;
        effectDy = 0;
        effectFrame2 = 0;
        offsetX = 0;
        offsetY = 0;
        // timer here is already one higher than the value chooseFrame just used, because
        // chooseFrame increments it.
        switch(state) {
            case 2:
            case 17:
                switch(type) {
                    case 8:
                        // Type 8 drifts 10 pixels toward smaller x on every call, whatever its
                        // facing. Since + binds tighter than <<, the vertical step is (timer + 1)
                        // * 2: timer 0 adds 18, timer 9 adds 0, and timer 11 subtracts 2.
                        posX -= 10;
                        if (SceneRenderer.inRange(0, 9, timer)) posY += 20 - (timer + 1 << 1);
                        if (SceneRenderer.inRange(11, 20, timer)) posY -= timer - 10 << 1;
                        break;
                    case 13:
                    case 14:
                        // Types 13 and 14 bob on the opposite phase to the default below: even
                        // timers show 21, and odd timers lift the body by 1 instead of lowering
                        // it.
                        topFrame = (timer % 2 == 0 ? 21 : 22);
                        offsetY = (timer % 2 == 1 ? -1 : 0);
                        break;
                    default:
                        offsetY = (timer % 2 == 1 ? 1 : 0);
                        topFrame = (timer % 2 == 1 ? 21 : 22);
                        break;
                }
                break;
            case 3:
            case 10:
            case 15:
                switch(type) {
                    case 5:
                        // Type 5 plays a fixed layer sequence from timer 13 to 19; timer 14 shows
                        // no layers at all.
                        switch(timer) {
                            case 13:
                                extraFrame = 21;
                                break;
                            case 15:
                                extraFrame = 21;
                                midFrame = 22;
                                bottomFrame = 23;
                                break;
                            case 16:
                                extraFrame = 21;
                                midFrame = 24;
                                break;
                            case 17:
                                extraFrame = 21;
                                bottomFrame = 23;
                                midFrame = 25;
                                break;
                            case 18:
                                extraFrame = 21;
                                midFrame = 26;
                                break;
                            case 19:
                                extraFrame = 21;
                                midFrame = 25;
                                break;
                            default:
                                // Before timer 13 the layer blinks in pairs, on timers where timer
                                // / 2 is even, such as 0, 1, 4 and 5.
                                if (SceneRenderer.inRange(0, 12, timer) && timer / 2 % 2 == 0) {
                                    bottomFrame = 21;
                                }
                                break;
                        }
                        break;
                    case 6:
                        switch(timer) {
                            case 1:
                                // Type 6 jumps 40 pixels forward once, at timer 1, in each of
                                // these states.
                                posX += facingRight ? 40 : -40;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        break;
                    case 11:
                        offsetY = (timer % 2 == 1 ? 1 : 0);
                        topFrame = (timer % 2 == 1 ? 21 : 22);
                        break;
                    case 13:
                    case 14:
                        topFrame = (timer % 2 == 0 ? 21 : 22);
                        offsetY = (timer % 2 == 1 ? -1 : 0);
                        // Two copies of effect 33 sit 6 pixels either side of the body and animate
                        // in step through frames 21 to 23, one per two ticks.
                        effectId = 33;
                        effectDx = -6;
                        effectDy = -5;
                        effectId2 = 33;
                        effect2Dx = 6;
                        effect2Dy = -5;
                        switch(timer) {
                            case 0:
                            case 1:
                                effectFrame = 21;
                                effectFrame2 = 21;
                                break;
                            case 2:
                            case 3:
                                effectFrame = 22;
                                effectFrame2 = 22;
                                break;
                            case 4:
                            case 5:
                                effectFrame = 23;
                                effectFrame2 = 23;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 17:
                        topFrame = (timer % 2 == 0 ? 21 : 22);
                        offsetY = (timer % 2 == 1 ? -1 : 0);
                        effectId = 33;
                        effectDx = -12;
                        effectDy = -5;
                        effectId2 = 33;
                        effect2Dx = 12;
                        effect2Dy = -5;
                        // The effects take turns in three-tick blocks: timers 1 to 3 animate the
                        // left one through frames 21 to 23, 4 to 6 the right one. At timer 0,
                        // (timer - 1) % 3 is -1 in Java, so effectFrame is 20.
                        if ((timer - 1) / 3 % 2 == 0) effectFrame = 21 + (timer - 1) % 3;
                        if ((timer - 1) / 3 % 2 == 1) effectFrame2 = 21 + (timer - 1) % 3;
                        break;
                    case 18:
                        // Effect 11 is placed 70 pixels ahead in the facing direction. From timer
                        // 26 its frame counts up from 21, giving 28 at timer 33.
                        this.effectId = 11;
                        this.effectDx = facingRight ? 70 : -70;
                        if (SceneRenderer.inRange(0, 20, timer)) topFrame = timer % 2 == 0 ? 21 : 22;
                        switch(timer) {
                            case 23:
                            case 24:
                                topFrame = 21;
                                break;
                            case 25:
                            case 26:
                                topFrame = 22;
                                break;
                            case 27:
                            case 28:
                                topFrame = 23;
                                break;
                            default:
                                break;
                        }
                        if (SceneRenderer.inRange(26, 33, timer)) effectFrame = (21 + timer - 26);
                        break;
                    case 19:
                        if (SceneRenderer.inRange(0, 3, timer)) {
                            midFrame = (timer / 2 % 2 == 0 ? 21 : 22);
                        }
                        break;
                    case 20:
                        // Odd timers in the range set translucent and even ones clear it, so timer
                        // 8 leaves it false. After the range, layer 23 is shown.
                        if (SceneRenderer.inRange(0, 8, timer)) translucent = timer % 2 != 0;
                        else midFrame = 23;
                        break;
                    case 21:
                        if (timer > 5) midFrame = timer > 7 ? 22 : 21;
                        break;
                    default:
                        // Every type not listed above except type 4 gets the default bob plus
                        // effect 161, which shows frames 21 to 23 at timers 1 to 3.
                        if (type != 4) {
                            offsetY = (timer % 2 == 1 ? 1 : 0);
                            topFrame = (timer % 2 == 1 ? 21 : 22);
                            effectId = 161;
                            effectDx = 0;
                            switch(timer) {
                                case 1:
                                    effectFrame = 21;
                                    break;
                                case 2:
                                    effectFrame = 22;
                                    break;
                                case 3:
                                    effectFrame = 23;
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                }
                break;
            case 4:
                switch(type) {
                    case 5:
                        switch(timer) {
                            case 0:
                            case 1:
                                // A type 5 hit pushes it 2 pixels away from its facing for timers
                                // 0 to 3, 8 pixels in total, and lifts it 2 for the first two.
                                posX += facingRight ? -2 : 2;
                                offsetY -= 2;
                                break;
                            case 2:
                            case 3:
                                posX += facingRight ? -2 : 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                    case 9:
                        // Types 6 and 9 show three layers, turn around at timer 6, and from timer
                        // 9 step 6 pixels per call in the new direction.
                        switch(timer) {
                            case 0:
                            case 1:
                                topFrame = 21;
                                break;
                            case 2:
                            case 3:
                                topFrame = 22;
                                break;
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                                topFrame = 23;
                                break;
                            case 6:
                                facingRight = !facingRight;
                                break;
                            default:
                                posX += facingRight ? 6 : -6;
                                break;
                        }
                        break;
                    case 7:
                    case 8:
                        // The body sinks 5 pixels per tick of the state; timer 4 draws it 20
                        // pixels lower.
                        offsetY = timer * 5;
                        switch(timer) {
                            case 0:
                            case 1:
                                topFrame = 21;
                                break;
                            case 2:
                            case 3:
                                topFrame = 22;
                                break;
                            case 4:
                            case 5:
                                topFrame = 23;
                                break;
                            case 6:
                            case 7:
                                topFrame = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                    case 14:
                        topFrame = (timer % 2 == 0 ? 21 : 22);
                        offsetY = (timer % 2 == 1 ? -1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                topFrame = (timer % 2 == 1 ? 21 : 22);
                if (SceneRenderer.inRange(0, 5, timer)) this.midFrame = timer / 2 + 23;
                else this.midFrame = 25;
                break;
            case 6:
            case 13:
                switch(type) {
                    case 4:
                        // timer / 2 % 4 equals 2 at timers 4, 5, 12, 13 and so on, so type 4 is
                        // drawn 10 pixels higher for two ticks in every eight.
                        switch(timer / 2 % 4) {
                            case 2:
                                this.offsetY = -10;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        // offsetY was zeroed at the top of this method, so += leaves just +1 or -1
                        // rather than accumulating.
                        this.offsetY += timer % 2 == 0 ? 1 : -1;
                        break;
                    case 6:
                    case 9:
                        this.offsetY += timer % 2 == 0 ? 4 : -4;
                        break;
                    case 7:
                    case 8:
                        // timer % 9 repeats every nine ticks: early in each cycle posY goes down 5
                        // per call and later up 5, with remainder 4 outside both ranges.
                        if (SceneRenderer.inRange(0, 3, timer % 9)) this.posY += 5;
                        if (SceneRenderer.inRange(5, 8, timer % 9)) this.posY -= 5;
                        break;
                    case 18:
                        // The type 18 step depends on the sprite chooseFrame picked this tick, so
                        // the stride follows the walk animation.
                        switch(spriteId) {
                            case 13:
                            case 15:
                                // This steps 6 pixels only on sprites 13 and 15 while timer / 3 % 3
                                // == 2, that is on timers 6-8, 15-17, 24-26 and so on.
                                if (timer / 3 % 3 == 2) posX += this.facingRight ? 6 : -6;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                // Effect 151 shows frames 21 to 23 for two ticks each and is then hidden, because
                // effectFrame stays 0 from timer 6.
                effectId = 151;
                switch(timer) {
                    case 0:
                    case 1:
                        effectFrame = 21;
                        break;
                    case 2:
                    case 3:
                        effectFrame = 22;
                        break;
                    case 4:
                    case 5:
                        effectFrame = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                offsetY = (timer % 2 == 1 ? 1 : 0);
                topFrame = (timer % 2 == 1 ? 21 : 22);
                effectId = 161;
                switch(timer) {
                    case 1:
                        effectFrame = 21;
                        break;
                    case 2:
                        effectFrame = 22;
                        break;
                    case 3:
                        effectFrame = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 11:
                topFrame = (timer % 2 == 1 ? 21 : 22);
                break;
            case 12:
                switch(type) {
                    case 13:
                    case 14:
                    case 17:
                        topFrame = (timer % 2 == 0 ? 21 : 22);
                        offsetY = (timer % 2 == 1 ? -1 : 0);
                        break;
                    default:
                        // Effect 191 is drawn 10 pixels below the body. Early frames alternate 21
                        // and 22; from timer 8 the frame counts 23 to 26 every two ticks: timers 8
                        // and 9 give 23 and timers 14 and 15 give 26.
                        effectId = 191;
                        effectDy = 10;
                        if (SceneRenderer.inRange(0, 7, timer)) effectFrame = timer % 2 == 0 ? 21 : 22;
                        if (SceneRenderer.inRange(8, 15, timer)) effectFrame = (timer - 8) / 2 % 4 + 23;
                        break;
                }
                break;
            case 14:
                switch(type) {
                    case 6:
                    case 9:
                        switch(timer) {
                            case 0:
                            case 1:
                                topFrame = 21;
                                break;
                            case 2:
                            case 3:
                                topFrame = 22;
                                break;
                            case 4:
                            case 5:
                                topFrame = 23;
                                break;
                            case 6:
                                facingRight = !facingRight;
                                break;
                            default:
                                // From timer 7 on, types 6 and 9 are moved 6 pixels per call and
                                // bounced 4 pixels up or down on alternate timers.
                                posX += facingRight ? 6 : -6;
                                posY += timer % 2 == 0 ? -4 : 4;
                                break;
                        }
                        break;
                    case 7:
                    case 8:
                        offsetY = timer * 5;
                        switch(timer) {
                            case 0:
                            case 1:
                                topFrame = 21;
                                break;
                            case 2:
                            case 3:
                                topFrame = 22;
                                break;
                            case 4:
                            case 5:
                                topFrame = 23;
                                break;
                            case 6:
                            case 7:
                                topFrame = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        break;
                    case 19:
                    case 20:
                        switch(timer) {
                            case 0:
                            case 1:
                            case 2:
                                this.midFrame = 21;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                this.midFrame = 22;
                                break;
                            default:
                                this.midFrame = 23;
                                break;
                        }
                        break;
                    default:
                        // The first four timers lift the figure 5 pixels per call and push it 2
                        // back from its facing; after that it drops 10 per call. think has no exit
                        // from state 14, so the drop continues until other code changes state.
                        if (SceneRenderer.inRange(0, 3, timer)) {
                            posX += facingRight ? -2 : 2;
                            posY -= 5;
                        } else {
                            posY += 10;
                        }
                        break;
                }
                break;
            case 16:
                switch(type) {
                    case 11:
                        // Dividing timer by 2 makes type 11 alternate layers every two ticks here,
                        // half the rate of states 18 and 19.
                        offsetY = (timer / 2 % 2 == 1 ? 1 : 0);
                        topFrame = (timer / 2 % 2 == 1 ? 21 : 22);
                        switch(timer) {
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                this.midFrame = 23;
                                break;
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                this.midFrame = 23;
                                this.bottomFrame = 26;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                this.midFrame = 23;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch(type) {
                    case 11:
                        offsetY = timer % 2 == 1 ? 1 : 0;
                        topFrame = timer % 2 == 1 ? 21 : 22;
                        switch(timer) {
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                this.midFrame = 24;
                                break;
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                this.midFrame = 24;
                                this.bottomFrame = 26;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                this.midFrame = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch(type) {
                    case 11:
                        offsetY = (timer % 2 == 1 ? 1 : 0);
                        topFrame = (timer % 2 == 1 ? 21 : 22);
                        switch(timer) {
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                midFrame = 25;
                                break;
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                midFrame = 25;
                                bottomFrame = 27;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                midFrame = 25;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                // After timer 20 the body slides right by 5 per tick, drawn only through offsetX:
                // timer 21 gives 10 and timer 25 gives 30. posX and the hitbox stay put.
                if (timer > 20) offsetX = 5 * (timer - 19);
                // The layer steps every two ticks: timers 21 and 22 show 21, and 27 and 28 show
                // 24.
                if (SceneRenderer.inRange(21, 28, timer)) this.midFrame = 21 + (timer - 21) / 2;
                break;
            case 21:
                if (timer > 20) offsetX = -5 * (timer - 19);
                if (SceneRenderer.inRange(21, 28, timer)) this.midFrame = 21 + (timer - 21) / 2;
                break;
            case 24:
            case 25:
                switch(type) {
                    case 13:
                    case 14:
                        topFrame = (timer % 2 == 0 ? 21 : 22);
                        offsetY = (timer % 2 == 1 ? -1 : 0);
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // During this window the figure lunges 34 pixels per call. move clamps posX before
                // it calls this method, so after a move it can sit up to 34 past a bound until the
                // next clamp.
                if (SceneRenderer.inRange(20, 31, timer)) {
                    topFrame = (timer % 2 == 0 ? 21 : 22);
                    this.posX += this.facingRight ? 34 : -34;
                }
                break;
            case 27:
                // The layer cycles through 21, 22, 23 and 24 on consecutive ticks for as long as
                // state 27 lasts.
                this.topFrame = 21 + timer % 4;
                break;
            case 28:
                switch(type) {
                    case 11:
                        offsetY = (timer / 2 % 2 == 1 ? 1 : 0);
                        topFrame = (timer / 2 % 2 == 1 ? 21 : 22);
                        switch(timer) {
                            case 12:
                            case 13:
                                this.midFrame = 23;
                                break;
                            case 14:
                            case 15:
                                this.midFrame = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Type 20's top layer is forced after the state switch, so it alternates every two ticks
        // in every state and replaces any topFrame set above.
        switch(type) {
            case 20:
                topFrame = timer / 2 % 2 == 0 ? 21 : 22;
                break;
            default:
                break;
        }
    }

    /**
     * Most types only move their box, keeping the size from the constructor; types 18 and 19 also
     * resize it. Types not listed, such as 10, 11, 12 and 21, keep their box where it is.
     */
    public final void updateHitbox() {
        switch(type) {
            case 1:
            case 2:
            case 3:
                // The offsets match the constructor's boxes, so a type 1 box stays centred on posX
                // with its bottom edge at posY.
                hitbox.moveTo(posX - 10, posY - 40);
                break;
            case 4:
                hitbox.moveTo(posX - 5, posY - 28);
                break;
            case 5:
                hitbox.moveTo(posX - 10, posY - 30);
                break;
            case 8:
                hitbox.moveTo(posX - 11, posY - 19);
                break;
            case 6:
            case 9:
                hitbox.moveTo(posX - 10, posY - 40);
                break;
            case 7:
                hitbox.moveTo(posX - 12, posY - 13);
                break;
            case 20:
            case 17:
            case 14:
            case 13:
                // These types place the box from screenX/screenY, already offset by SceneRenderer.viewport,
                // while types 1 to 9 and 18 use posX/posY. The two groups are in different
                // coordinate spaces.
                hitbox.moveTo(screenX - 16, screenY - 28);
                break;
            case 19:
                // Type 19 resets its size as well as its position on every call.
                hitbox.set(screenX - 18, screenY - 28, 37, 28);
                break;
            case 18:
                // The hitbox size follows the current sprite
                switch(spriteId) {
                    case 6:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        // These sprites share a 30 by 70 box centred on posX, standing on posY.
                        hitbox.set(posX - 15, posY - 70, 30, 70);
                        break;
                    case 7:
                    case 8:
                        // Facing left, the box is shifted so that it ends at posX, running from
                        // posX - 70 to posX. The sprite 10 box is 80 wide, so facing left it spans
                        // posX - 70 to posX + 10.
                        hitbox.set(posX + (facingRight ? 0 : -70), posY - 70, 70, 70);
                        break;
                    case 10:
                        hitbox.set(posX + (facingRight ? 0 : -70), posY - 65, 80, 65);
                        break;
                    // Other sprites keep whatever box was last set, including the initial empty
                    // one.
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public final void tick() {
        // The order matters. think may call setState, which zeroes timer; chooseFrame then picks
        // the sprite for timer 0 and advances timer to 1. updateOverlay therefore sees timer one
        // higher than the sprite just chosen.
        this.think();
        this.chooseFrame();
        this.updateScreenPos();
        this.updateOverlay();
    }

    /**
     * Unlike tick, this does not call updateScreenPos, so screenX, screenY and the hitbox lag
     * behind the step taken here until updateScreenPos runs, for example inside drawEffect.
     */
    public final void move() {
        this.think();
        this.chooseFrame();
        // An inactive figure, in state 3 or 5, does not walk but still gets its overlay. States 1,
        // 3, 14 and 17 stand still, and state 26 is only clamped.
        if (this.active) switch(this.state) {
            case 1:
            case 3:
            case 14:
            case 17:
                break;
            case 26:
                // Clamping happens before updateOverlay, which adds the state 26 lunge afterwards.
                this.posX = SceneRenderer.clampInt(this.minX, this.maxX, this.posX);
                break;
            default:
                switch(this.variant) {
                    case 3:
                        break;
                    default:
                        // moveDir is recomputed from facingRight on every call, so only
                        // facingRight decides the walking direction.
                        if (this.facingRight) this.moveDir = 4;
                        else this.moveDir = 1;
                        switch(this.moveDir) {
                            case 1:
                                switch(this.state) {
                                    case 2:
                                        // State 2 walks 3 pixels per call and state 6 walks 2;
                                        // every other state takes no step here but is still
                                        // bounds-checked.
                                        this.posX -= 3;
                                        break;
                                    case 6:
                                        switch(this.type) {
                                            case 4:
                                                // timer here was already incremented by chooseFrame.
                                                // The two tests hold at timers 4 and 6 of each
                                                // eight-tick block (4, 6, 12, 14, ...), so type 4
                                                // hops 6 pixels twice, 12 pixels per eight ticks.
                                                if (this.timer / 2 % 4 == 2 && (this.timer - 1) / 2 % 4 == 1) this.posX -= 6;
                                                if (this.timer / 2 % 4 == 3 && (this.timer - 1) / 2 % 4 == 2) this.posX -= 6;
                                                break;
                                            default:
                                                this.posX -= 2;
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Reaching minX pins the figure there and turns it around, so it
                                // walks back on the next call.
                                if (this.posX < this.minX) {
                                    this.facingRight = true;
                                    this.posX = this.minX;
                                    this.moveDir = 4;
                                }
                                break;
                            case 4:
                                switch(this.state) {
                                    case 2:
                                        this.posX += 3;
                                        break;
                                    case 6:
                                        switch(this.type) {
                                            case 4:
                                                if (this.timer / 2 % 4 == 2 && (this.timer - 1) / 2 % 4 == 1) this.posX += 6;
                                                if (this.timer / 2 % 4 == 3 && (this.timer - 1) / 2 % 4 == 2) this.posX += 6;
                                                break;
                                            default:
                                                this.posX += 2;
                                                break;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (this.posX > this.maxX) {
                                    this.facingRight = false;
                                    this.posX = this.maxX;
                                    this.moveDir = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        // This catches posX past maxX while walking left, such as after an overlay
                        // step, and flips facing. If setWalkBounds was never called, both bounds are 0
                        // and a walking creature is pinned to x 0.
                        if (this.posX > this.maxX) {
                            this.posX = this.maxX;
                            this.facingRight = !this.facingRight;
                        }
                        break;
                }
                break;
        }
        // Runs whether or not the figure walked, so overlay steps to posX/posY also happen for
        // inactive figures.
        updateOverlay();
    }

    /**
     * The second effect is only considered when the first has an id, and each effect is drawn at
     * the body position plus its own offsets and the shared offsetY.
     */
    private void drawEffect() {
        if (effectId <= 0) return;
        // Refreshing the screen position here also re-places the hitbox, so drawing keeps both in
        // step with any move.
        updateScreenPos();
        // Effects are flipped by facingRight while the body uses its inverse. effectDx is not
        // mirrored here, so only branches that compute it from facing, such as type 18, place the
        // effect by direction.
        SpriteBank.sprites[SpriteBank.indexOf(effectId)].drawLayerIndexed(facingRight, screenX + effectDx, screenY + offsetY + effectDy - SceneRenderer.jumpScrollY, effectFrame);
        if (effectId2 <= 0) return;
        SpriteBank.sprites[SpriteBank.indexOf(effectId2)].drawLayerIndexed(facingRight, screenX + effect2Dx, screenY + offsetY + effect2Dy - SceneRenderer.jumpScrollY, effectFrame2);
    }

    /**
     * Nothing is drawn for the body when spriteId is 0. Part 25 goes first, then the overlay parts in
     * the order top, extra, mid, bottom, so later parts cover earlier ones.
     */
    public final void draw(int layer) {
        // jumpScrollY is subtracted from every drawn y, so the whole figure shifts with it.
        // offsetX applies to the body and its layers but not to the effects.
        if (spriteId > 0) {
            if (!translucent) {
                SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, 25);
                if (topFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, topFrame);
                if (extraFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, extraFrame);
                if (midFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, midFrame);
                if (bottomFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, bottomFrame);
            } else {
                // The translucent path draws the same parts through drawLayerByKind with kind 4
                // and adds a layer -1 pass between the top part and the extra part.
                SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerByKind(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, 25, 4);
                if (topFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerByKind(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, topFrame, 4);
                SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerByKind(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, -1, 4);
                if (extraFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerByKind(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, extraFrame, 4);
                if (midFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerByKind(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, midFrame, 4);
                if (bottomFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerByKind(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, bottomFrame, 4);
            }
        }
        // Effects and the projectile are drawn even when spriteId is 0, so a blinking body does
        // not hide them.
        drawEffect();
        if (projectile != null)
            projectile.drawAll();
    }

    /**
     * Draws the same parts as draw but without layer 25: the top layer goes under the body, which
     * is drawn by drawLayer, and translucent only changes the body call.
     */
    public final void drawPlain() {
        if (spriteId > 0) {
            if (topFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, topFrame);
            if (!translucent) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayer(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY);
            else SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerByKind(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, -1, 4);
            if (extraFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, extraFrame);
            if (midFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, midFrame);
            if (bottomFrame > 0) SpriteBank.sprites[SpriteBank.indexOf(spriteId)].drawLayerIndexed(!facingRight, screenX + offsetX, screenY + offsetY - SceneRenderer.jumpScrollY, bottomFrame);
        }
        drawEffect();
        if (projectile != null)
            projectile.drawAll();
    }
}
