/*
 * Runs one on-screen character as a tick-driven state machine: it reads key input, picks the next
 * state, moves, collides with tiles and draws itself. In updatePhysics, input is read into
 * pressedKey and heldKey and the position is saved in prevX and prevY. chooseState then picks a
 * transition, walking moves the actor and updateAnimation picks the image and may spawn an effect
 * Unit. configureState applies this tick's motion, move clamps the position and derives screen
 * coordinates, and a tile sweep corrects the result. setState zeroes tick, so any caller that must
 * keep a tick restores it after the call. The static lives, energy and gameOver are shared by
 * every Actor and by the scene code that reads them.
 */
package game;

import core.engine.ui.Display2;
import core.engine.gfx.ImageDrawer;
import javax.microedition.lcdui.Graphics;

public class Actor {
   /**
    * Shared by every Actor; each constructor reloads it from SceneRenderer.initialLives.
    */
   public static int lives;
   /**
    * Set in states 13 and 15 when a pressed or polled direction steers the actor in the air;
    * entering state 13 clears it.
    */
   private boolean airSteered;
   /**
    * World position plus the viewport offset, recomputed by move and update; draw and the hitbox
    * use it.
    */
   protected int screenX;
   protected int screenY;
   /**
    * Horizontal reference point; hitboxes extend halfWidth (or 8) to its left, and posY is the
    * bottom edge.
    */
   protected int posX;
   protected int posY;
   /**
    * Horizontal jitter added when drawing; configureState zeroes it every tick and only state 24
    * sets it.
    */
   protected int shakeX;
   /**
    * Vertical offset subtracted from the drawn y, so a positive value raises the sprite; reset
    * every tick.
    */
   protected int liftY;
   /**
    * Position before this tick's movement, saved in updatePhysics; the collision sweeps, moveDir
    * and the jumpScrollY sum measure from it.
    */
   protected int prevX;
   protected int prevY;
   /**
    * Sprite and frame for the effect drawn by drawSprite, with offsets added to the body position.
    */
   protected int effectImageId;
   protected int effectOffsetX;
   protected int effectOffsetY;
   private int effectFrame;
   /**
    * Ticks spent in the current state; setState zeroes it, and updatePhysics advances it unless a
    * hint is showing.
    */
   protected int tick;
   protected int state;
   protected int imageId;
   /**
    * Direction of this tick's horizontal move: 0 none, 1 left, 4 right, chosen by comparing posX
    * with prevX before collision.
    */
   private int moveDir;
   /**
    * Fixed at construction; selects hitbox size, images and how much input applies (kind 4 skips
    * most key handling).
    */
   protected int kind;
   protected boolean facingRight;
   protected static boolean gameOver;
   /**
    * Projectile spawned at tick 3 of states 8, 9 and 28; updatePhysics advances it and drops it
    * once it leaves the screen. Several attack transitions wait until it is null.
    */
   protected Unit effect;
   /**
    * World-space box kept in step with posX and posY by updateHitboxes; screenHitbox is the same
    * box shifted into view.
    */
   protected Rect hitbox;
   protected Rect screenHitbox;
   /**
    * Only kinds 1, 2 and 4 set it, all to 8; kinds 3 and 5 keep 0, so their edge probes sample
    * posX itself.
    */
   protected int halfWidth;
   /**
    * When false, updatePhysics feeds no keys, so chooseState sees idle input.
    */
   protected boolean active;
   protected boolean invulnerable;
   /**
    * Copies of Display2's keys taken each tick; heldKey is then overridden by direct key polling.
    */
   private int pressedKey;
   private int heldKey;
   /**
    * Counts updateAnimation calls while invulnerable; draw blinks on its parity.
    */
   protected int invulnerableTicks;
   /**
    * Chooses which attack state the attack key enters; the constructor sets 1.
    */
   protected int attackType;
   public static int energy;
   /**
    * True only on ticks 0 and 1 of state 23, when draw uses drawLayerPacked.
    */
   protected boolean flashing;
   /**
    * Counts completed state-24 passes; after two, the next pass ends early and the count is
    * cleared.
    */
   private int repeatCount;
   /**
    * Set when an attack starts in the air; states 8, 9 and 11 then resume resumeState instead of
    * standing. Only applyBufferedInput clears it, so one airborne attack is allowed per landing.
    */
   private boolean attackBuffered;
   /**
    * Index 0 holds the state and index 1 the tick to resume after an airborne attack.
    */
   protected int[] resumeState;
   /**
    * Direction polled at the end of the last updatePhysics: -1 none, 0 left alone, 1 right; both
    * held leaves it unchanged.
    */
   private int lastDirection;
   /**
    * Frame for the state-31 overlay; it persists between draws so cycleIndex can advance it.
    */
   private int overlayFrame;
   /**
    * skill and skillPoints only feed the state-7 panel drawn at the end of draw.
    */
   protected int skillPoints;
   protected int skill;

   /**
    * Only kinds 1 to 5 receive hitboxes; move and updateHitboxes use them on every tick.
    */
   public Actor(int actorKind, int startX, int startY) {
      this.airSteered = false;
      this.flashing = false;
      this.repeatCount = 0;
      this.attackBuffered = false;
      this.resumeState = new int[2];
      this.lastDirection = -1;
      this.overlayFrame = 0;
      this.skillPoints = 0;
      this.skill = 0;
      this.kind = actorKind;
      // reset runs before the hitboxes exist, which is fine because it only reaches
      // updateAnimation, and that does not read them.
      this.reset(startX, startY, 1);
      this.invulnerable = false;
      switch(actorKind) {
      case 1:
         this.hitbox = new Rect(startX, startY, 16, 40);
         this.screenHitbox = new Rect(startX, startY, 16, 40);
         break;
      case 2:
      case 4:
         this.hitbox = new Rect(startX, startY, 20, 50);
         this.screenHitbox = new Rect(startX, startY, 20, 50);
         break;
      case 3:
      case 5:
         this.hitbox = new Rect(startX, startY, 16, 30);
         this.screenHitbox = new Rect(startX, startY, 16, 30);
      }

      this.facingRight = true;
      switch(actorKind) {
      case 1:
         this.halfWidth = 8;
         break;
      case 2:
      case 4:
         this.halfWidth = 8;
      }

      // A zero or negative setting is replaced in SceneRenderer itself, so later actors also start
      // from 10.
      if (SceneRenderer.initialEnergy <= 0) {
         SceneRenderer.initialEnergy = 10;
      }

      // Overwrites the 10 that reset just stored with the configured starting energy.
      energy = SceneRenderer.initialEnergy;
      lives = SceneRenderer.initialLives;
      this.attackType = 1;
   }

   /**
    * Places the actor and enters newState without zeroing tick. It clears gameOver and sets the
    * shared energy to 10, whatever initialEnergy says.
    */
   public final void reset(int xPos, int yPos, int newState) {
      this.posX = xPos;
      this.posY = yPos;
      this.state = newState;
      gameOver = false;
      this.updateAnimation();
      this.active = true;
      energy = 10;
   }

   /**
    * Keeps both sides inside the level bounds: with rightBound 200 and halfWidth 8, posX 195
    * becomes 192. The left check runs second, so it wins when the bounds are too narrow.
    */
   public final void move() {
      if (this.posX + this.halfWidth > SceneRenderer.rightBound) {
         this.posX = SceneRenderer.rightBound - this.halfWidth;
      }

      if (this.posX - this.halfWidth < SceneRenderer.leftBound) {
         this.posX = SceneRenderer.leftBound + this.halfWidth;
      }

      this.screenX = this.posX + SceneRenderer.viewport.x;
      this.screenY = this.posY + SceneRenderer.viewport.y;
      this.updateHitboxes();
      // Uses screenY, which includes viewport.y, so the game-over line is measured on screen.
      if (this.screenY >= 350) {
         gameOver = true;
      }

   }

   /**
    * Entering a state always zeroes tick, even when it is the current state. Entering 13 also
    * clears airSteered.
    */
   public final void setState(int newState) {
      switch(newState) {
      case 12:
         // An invulnerable actor ignores further hits until updateAnimation ends it, so it takes
         // no damage during that time.
         if (this.invulnerable) {
            return;
         }
         break;
      case 13:
         this.airSteered = false;
      }

      // Callers that must keep progress, such as resuming a buffered attack or sliding off a wall,
      // write tick back after this call.
      this.state = newState;
      this.tick = 0;
      switch(this.state) {
      case 12:
         if (MainGame.currentScreen != 28) {
            this.invulnerable = true;
         }
      }

      // Each entry into 12 or 17 subtracts MainGame.difficultyFlag from the shared energy, except in
      // MainGame.currentScreen 28 or 20. Re-entering 17 repeatedly subtracts again each time.
      switch(this.state) {
      case 12:
      case 17:
         if (MainGame.currentScreen != 28 && MainGame.currentScreen != 20) {
            energy -= MainGame.difficultyFlag;
         }
      }
   }

   /**
    * Only stores the coordinates; screen position and hitboxes catch up at the next move or
    * updateHitboxes call.
    */
   public final void setPosition(int posX, int posY) {
      this.posX = posX;
      this.posY = posY;
   }

   /**
    * Clears the per-tick offsets and effect frame, then applies this tick's motion for the current
    * state. effectImageId -1 means no effect sprite is drawn.
    */
   public final void configureState() {
      this.shakeX = 0;
      this.liftY = 0;
      this.effectImageId = -1;
      this.effectFrame = -1;
      this.effectOffsetX = 0;
      this.effectOffsetY = 0;
      motion:
      switch(this.state) {
      // Directional jump: ticks 0 and 1 pause, then each tick SceneRenderer.inRange(2, 7) accepts
      // moves 6 forward and rises 24 - 4 * (tick - 2), that is 24, 20, 16 and down to 4. Tick 8
      // only drifts forward.
      case 3:
         if (this.kind != 4) {
            // Reads Display2.pressedKey directly, so only a fresh press can turn the actor
            // mid-jump.
            switch(Display2.pressedKey) {
            case -4:
            case 54:
               this.facingRight = true;
               break;
            case -3:
            case 52:
               this.facingRight = false;
            }
         }

         switch(this.tick) {
         case 0:
         case 1:
            break;
         case 8:
            this.posX += this.facingRight ? 6 : -6;
            break;
         default:
            if (SceneRenderer.inRange(2, 7, this.tick)) {
               this.posX += this.facingRight ? 6 : -6;
               this.posY -= 24 - 4 * (this.tick - 2);
            }
         }
         break;
      // Alternating liftY of 0 and 1 makes the sprite bob one pixel every other tick.
      case 4:
         this.liftY = this.tick % 2 == 0 ? 0 : 1;
         break;
      case 8:
         // Effect frame advances every two ticks: ticks 0 and 1 give 21, ticks 2 and 3 give 22,
         // ticks 4 and 5 give 23.
         if (SceneRenderer.inRange(0, 5, this.tick)) {
            this.effectImageId = 161;
            this.effectFrame = this.tick / 2 + 21;
         }
         break;
      // Knockback: ticks 0 to 3 each push 5 pixels away from the facing direction, 20 in all.
      // Ticks 0 and 1 also lift the sprite 10 pixels. Tick 2 falls through to the shared push;
      // from tick 4 on there is no motion.
      case 12:
         if (MainGame.currentScreen != 28) {
            this.effectImageId = 38;
            switch(this.tick) {
            case 0:
            case 1:
               this.posX += this.facingRight ? -5 : 5;
               this.liftY = 10;
               this.effectFrame = 21 + this.tick;
               break motion;
            case 2:
               this.effectFrame = 23;
               break;
            case 3:
               break;
            default:
               break motion;
            }

            this.posX += this.facingRight ? -5 : 5;
         }
         break;
      case 13:
         // Steering priority is heldKey, then pressedKey, then polled codes 49 and 51. Only the
         // last two sources set airSteered.
         if (this.kind != 4) {
            switch(this.heldKey) {
            case -4:
            case 54:
               this.posX += 6;
               this.facingRight = true;
               break;
            case -3:
            case 52:
               this.posX -= 6;
               this.facingRight = false;
               break;
            default:
               switch(this.pressedKey) {
               case -4:
               case 54:
                  this.posX += 6;
                  this.facingRight = true;
                  this.airSteered = true;
                  break;
               case -3:
               case 52:
                  this.posX -= 6;
                  this.facingRight = false;
                  this.airSteered = true;
                  break;
               default:
                  if (MainGame.isKeyPressed(49)) {
                     this.posX -= 6;
                     this.facingRight = false;
                     this.airSteered = true;
                     break;
                  }

                  if (MainGame.isKeyPressed(51)) {
                     this.posX += 6;
                     this.facingRight = true;
                     this.airSteered = true;
                  }
               }
            }
         }

         // Same rise curve as state 3 but with no built-in forward drift; horizontal motion comes
         // only from the steering above.
         switch(this.tick) {
         case 0:
         case 1:
         case 8:
            break;
         default:
            if (SceneRenderer.inRange(2, 7, this.tick)) {
               this.posY -= 24 - 4 * (this.tick - 2);
            }
         }

         if (this.airSteered) {
         }
         break;
      // Fall after state 3: keeps drifting 6 forward, and a held direction can flip facing. The
      // drop is 4 * tick while inRange(0, 5) accepts the tick, so 0, 4, 8 and so on, then a
      // constant 20.
      case 14:
         if (this.kind != 4) {
            switch(this.heldKey) {
            case -4:
            case 54:
               this.facingRight = true;
               break;
            case -3:
            case 52:
               this.facingRight = false;
            }
         }

         this.posX += this.facingRight ? 6 : -6;
         if (SceneRenderer.inRange(0, 5, this.tick)) {
            this.posY += 4 * this.tick;
            break;
         }

         this.posY += 20;
         break;
      case 15:
         // Straight fall: horizontal motion comes only from keys, using the same gravity curve as
         // state 14.
         switch(this.heldKey) {
         case -4:
         case 54:
            this.airSteered = true;
            this.facingRight = true;
            this.posX += 6;
            break;
         case -3:
         case 52:
            this.facingRight = false;
            this.airSteered = true;
            this.posX -= 6;
            break;
         default:
            if (MainGame.isKeyPressed(49)) {
               this.posX -= 6;
               this.facingRight = false;
               this.airSteered = true;
               break;
            }

            if (MainGame.isKeyPressed(51)) {
               this.posX += 6;
               this.facingRight = true;
               this.airSteered = true;
            }
         }

         if (SceneRenderer.inRange(0, 5, this.tick)) {
            this.posY += 4 * this.tick;
            break;
         }

         this.posY += 20;
         break;
      case 17:
         // Hit reaction without knockback: only the lift and effect frames of state 12 are
         // applied.
         this.effectImageId = 38;
         switch(this.tick) {
         case 0:
         case 1:
            this.liftY = 10;
            this.effectFrame = 21 + this.tick;
            break;
         case 2:
            this.effectFrame = 23;
         }
         break;
      case 19:
         // Ticks 0 to 4 hold still, ticks accepted by inRange(5, 9) rise 10 each, and every tick
         // after 9 drops 10.
         if (SceneRenderer.inRange(5, 9, this.tick)) {
            this.posY -= 10;
         }

         if (this.tick > 9) {
            this.posY += 10;
         }
         break;
      case 23:
         switch(this.tick) {
         case 0:
         case 1:
            this.flashing = true;
            break;
         default:
            this.flashing = false;
         }
         break;
      case 24:
         if (SceneRenderer.inRange(0, 5, this.tick)) {
            // shakeX alternates -1 and 1 while the range check holds, then stays 0.
            this.shakeX = this.tick % 2 == 0 ? -1 : 1;
         }
         break;
      case 26:
         this.effectImageId = 176;
         // Effect starts 30 pixels ahead and moves 4 per tick, so it sits at 30 on tick 0 and 50
         // on tick 5; the sign follows facing.
         this.effectOffsetX = (this.facingRight ? 4 * this.tick : -4 * this.tick) + (this.facingRight ? 30 : -30);
         this.effectOffsetY = 20;
         // tick / 2 % 3 cycles the frame 21, 21, 22, 22, 23, 23, then starts again.
         this.effectFrame = this.tick / 2 % 3 + 21;
         break;
      case 27:
         switch(this.kind) {
         case 1:
            this.effectImageId = 210;
            this.effectOffsetX = this.facingRight ? 5 : -5;
            this.effectOffsetY = 30;
            // Ticks not listed, such as 2, keep the -1 frame set at the top of this method.
            switch(this.tick) {
            case 0:
               this.effectFrame = 21;
               break;
            case 1:
               this.effectFrame = 22;
               break;
            case 3:
            case 5:
               this.effectFrame = 23;
               break;
            case 4:
               this.effectFrame = 24;
            }
            break;
         case 5:
            this.effectImageId = 33;
            if (SceneRenderer.inRange(1, 3, this.tick)) {
               this.effectFrame = this.tick - 1 + 21;
            }

            // Kind 5 uses a fixed offset of 7 whatever way it faces.
            this.effectOffsetX = 7;
            this.effectOffsetY = 40;
         }
         break;
      case 31:
         this.effectImageId = 110;
         break;
      case 33:
         this.liftY = this.tick % 2 == 0 ? 1 : 0;
      }

      // Kind 4 never touches jumpScrollY. For the other kinds, every state outside this switch resets
      // it to 0.
      if (this.kind != 4) {
         switch(this.state) {
         case 3:
         case 13:
         case 14:
         case 15:
            // While jumping or falling, jumpScrollY accumulates a quarter of this tick's vertical
            // movement, with prevY as saved in updatePhysics. A negative total is kept by
            // returning. A positive total breaks out to the reset below, so jumpScrollY never stays
            // above 0. A rise of 24 adds -6. Integer division drops moves under 4 pixels, since -3
            // / 4 is 0.
            if ((SceneRenderer.jumpScrollY += (this.posY - this.prevY) / 4) > 0) {
               break;
            }

            return;
         }

         SceneRenderer.jumpScrollY = 0;
      }
   }

   /**
    * Picks the next state from the current one, tick and keys; it runs before updateAnimation each
    * tick. Most branches end in setState or return. Only breaks from state 4 and from states 12/17
    * for kind 4 reach the final setState(1).
    */
   private void chooseState() {
      switch(this.state) {
      case 1:
         // Ground check: if neither bottom corner is solid, a tile value 1 or 4 ten pixels below
         // either corner pulls the actor down 8 pixels. Otherwise it starts falling in state 15.
         if (this.kind != 4 && !SceneRenderer2.isSolidAt(this.posX - this.halfWidth, this.posY) && !SceneRenderer2.isSolidAt(this.posX + this.halfWidth, this.posY)) {
            if (SceneRenderer2.tileAt(this.posX - this.halfWidth, this.posY + 10) != 1 && SceneRenderer2.tileAt(this.posX + this.halfWidth, this.posY + 10) != 1 && SceneRenderer2.tileAt(this.posX - this.halfWidth, this.posY + 10) != 4 && SceneRenderer2.tileAt(this.posX + this.halfWidth, this.posY + 10) != 4) {
               this.setState(15);
               return;
            }

            this.posY += 8;
         }

         if (this.kind == 4) {
            return;
         }

         // Reacts to a fresh press; held keys are only checked afterwards.
         switch(this.pressedKey) {
         case -5:
         case 53:
            // An attack only begins while no effect Unit is alive.
            if (this.effect == null) {
               switch(this.kind) {
               case 1:
                  switch(this.attackType) {
                  case 1:
                     this.setState(6);
                     break;
                  case 2:
                     this.setState(8);
                     break;
                  case 3:
                     this.setState(10);
                     break;
                  case 6:
                     this.setState(11);
                  }
                  break;
               case 2:
                  this.setState(9);
                  break;
               case 4:
                  this.setState(26);
               }

               // Checked after the attack state is set, so holding a jump code turns the attack
               // into a jump (13). The state-4 guard sees the state just set, not state 1.
               switch(this.heldKey) {
               case -5:
               case 53:
                  if (this.effect == null) {
                     switch(this.kind) {
                     case 1:
                        switch(this.attackType) {
                        case 1:
                           this.setState(6);
                        }
                     }
                  }
                  break;
               case -1:
               case 50:
               case 116:
                  switch(this.state) {
                  case 4:
                     break;
                  default:
                     this.setState(13);
                  }
               }
            }
            break;
         case -4:
         case -3:
         case 52:
         case 54:
            switch(this.state) {
            case 4:
               break;
            default:
               this.setState(2);
            }
            break;
         case -1:
         case 50:
         case 116:
            switch(this.state) {
            case 4:
               break;
            default:
               this.setState(13);
            }
            break;
         // Codes 49/114 and 51/121 start a directional jump (state 3) facing left and right
         // respectively.
         case 49:
         case 114:
            switch(this.state) {
            case 4:
               break;
            default:
               this.facingRight = false;
               this.setState(3);
            }
            break;
         case 51:
         case 121:
            switch(this.state) {
            case 4:
               break;
            default:
               this.facingRight = true;
               this.setState(3);
            }
            break;
         default:
            // With no fresh press, a held direction starts walking.
            switch(this.heldKey) {
            case -4:
            case -3:
            case 52:
            case 54:
               switch(this.state) {
               case 4:
                  break;
               default:
                  this.setState(2);
               }
            }
         }

         return;
      case 2:
         if (!SceneRenderer2.isSolidAt(this.posX - this.halfWidth, this.posY) && !SceneRenderer2.isSolidAt(this.posX + this.halfWidth, this.posY)) {
            if (SceneRenderer2.tileAt(this.posX - this.halfWidth, this.posY + 10) != 1 && SceneRenderer2.tileAt(this.posX + this.halfWidth, this.posY + 10) != 1 && SceneRenderer2.tileAt(this.posX - this.halfWidth, this.posY + 10) != 4 && SceneRenderer2.tileAt(this.posX + this.halfWidth, this.posY + 10) != 4) {
               this.setState(15);
               return;
            }

            this.posY += 8;
         }

         // Walking reads heldKey, so keeping attack held re-attacks whenever the effect is gone.
         // Releasing every key returns to standing.
         switch(this.heldKey) {
         case -5:
         case 53:
            if (this.effect == null) {
               switch(this.kind) {
               case 1:
                  switch(this.attackType) {
                  case 1:
                     this.setState(6);
                     return;
                  case 2:
                     this.setState(8);
                     return;
                  case 6:
                     this.setState(11);
                     return;
                  default:
                     return;
                  }
               case 2:
                  this.setState(9);
                  return;
               }

               return;
            }

            return;
         case -4:
         case -3:
         case 52:
         case 54:
            // A held direction keeps walking unless a jump code is also polled, which turns it
            // into a directional jump.
            if (!MainGame.isKeyPressed(50) && !MainGame.isKeyPressed(116) && !MainGame.isKeyPressed(-1)) {
               return;
            }

            this.setState(3);
            return;
         case -1:
         case 50:
         case 116:
            this.setState(13);
            return;
         case 49:
         case 114:
            this.facingRight = false;
            this.setState(3);
            return;
         case 51:
         case 121:
            this.facingRight = true;
            this.setState(3);
            return;
         case Display2.NO_KEY:
            this.setState(1);
            return;
         default:
            this.setState(1);
            return;
         }
      case 3:
         // Attacks can be buffered while the jump is still rising; after tick 8 the actor falls in
         // state 14.
         if (SceneRenderer.inRange(0, 8, this.tick)) {
            this.bufferAttack();
         }

         if (this.tick > 8) {
            if (this.state == 13) {
               this.setState(15);
               return;
            }

            this.setState(14);
         }
         return;
      case 4:
         // State 4 lasts only while heldKey is 42; anything else breaks to the final setState(1).
         if (this.heldKey != 42) {
            break;
         }

         return;
      case 6:
         // The attack lasts while attack is held; on release, applyBufferedInput picks what
         // follows.
         if (this.heldKey != 53 && this.heldKey != -5) {
            this.applyBufferedInput();
         }
         return;
      case 8:
         // After tick 6 an airborne attack resumes the saved state and tick. For example,
         // attacking at tick 3 of state 14 resumes 14 at tick 3, so the fall curve continues.
         // attackBuffered stays set until landing.
         if (this.tick > 6) {
            if (this.attackBuffered) {
               this.setState(this.resumeState[0]);
               this.tick = this.resumeState[1];
               return;
            }

            this.setState(1);
         }
         return;
      case 9:
         if (this.tick > 6) {
            if (this.attackBuffered) {
               this.setState(this.resumeState[0]);
               this.tick = this.resumeState[1];
               return;
            }

            this.setState(1);
         }
         return;
      case 10:
         // Only attackType 3 reaches state 21 after the 12-tick animation; any other type stands.
         if (this.tick > 11) {
            switch(this.attackType) {
            case 3:
               this.setState(21);
               return;
            default:
               this.setState(1);
               return;
            }
         }
         return;
      case 11:
         if (this.tick > 6) {
            if (this.attackBuffered) {
               this.setState(this.resumeState[0]);
               this.tick = this.resumeState[1];
               return;
            }

            this.setState(1);
         }
         return;
      case 12:
      case 17:
         // Kind 4 ignores energy and input here and stands once tick passes 5.
         if (this.kind == 4) {
            if (this.tick > 5) {
               break;
            }

            return;
         }

         // Out of energy leads to state 19, except on MainGame.currentScreen 21, 20, 24 and 27.
         if (energy <= 0 && MainGame.currentScreen != 21 && MainGame.currentScreen != 20 && MainGame.currentScreen != 24 && MainGame.currentScreen != 27) {
            this.setState(19);
            return;
         }

         // After tick 3 the hit ends and input picks the next state; attackType 3 then overrides
         // every choice with 21.
         if (this.tick > 3) {
            switch(this.pressedKey) {
            case -5:
            case 53:
               switch(this.attackType) {
               case 1:
                  this.setState(6);
                  break;
               case 2:
                  if (this.effect == null) {
                     this.setState(8);
                  }
                  break;
               case 4:
                  if (this.effect == null) {
                     this.setState(9);
                  }
                  break;
               case 6:
                  this.setState(11);
               }
               break;
            case -4:
            case -3:
            case 52:
            case 54:
               this.setState(2);
               break;
            case -1:
            case 50:
            case 116:
               this.setState(13);
               break;
            case Display2.NO_KEY:
               this.setState(1);
               break;
            default:
               this.setState(1);
            }

            switch(this.attackType) {
            case 3:
               this.setState(21);
            }
         }
         return;
      case 13:
         // Besides buffering attacks, a held direction turns the actor during the rise; after tick
         // 8 it falls in state 15.
         if (SceneRenderer.inRange(0, 8, this.tick)) {
            this.bufferAttack();
            switch(this.heldKey) {
            case -4:
            case 54:
               this.facingRight = true;
               break;
            case -3:
            case 52:
               this.facingRight = false;
            }
         }

         if (this.tick > 8) {
            if (this.state == 13) {
               this.setState(15);
               return;
            }

            this.setState(14);
         }
         return;
      case 14:
      case 15:
         // Falls can buffer an attack at any tick; landing is found by the tile sweep in
         // updatePhysics.
         this.bufferAttack();
         return;
      case 16:
         if (this.tick > 21) {
            this.setState(21);
         }
         return;
      case 18:
         switch(this.kind) {
         case 5:
            this.setState(27);
         }
         return;
      case 20:
         return;
      case 21:
         switch(this.attackType) {
         case 0:
            this.setState(1);
         }
         return;
      case 22:
         if (this.tick > 3) {
            this.setState(20);
         }
         return;
      case 23:
         if (this.tick >= 6) {
            switch(this.pressedKey) {
            case -5:
            case 53:
               this.setState(24);
            }
         }
         return;
      case 24:
         // Worked cycle: 24 runs to tick 9, then 25 waits for an attack press that re-enters 24.
         // That happens twice, after which repeatCount is 2. The third pass ends at tick 6 and
         // returns to standing.
         if (this.tick > 5 && this.repeatCount >= 2) {
            this.setState(1);
            this.repeatCount = 0;
            return;
         }

         if (this.tick > 8) {
            ++this.repeatCount;
            this.setState(25);
         }
         return;
      case 25:
         switch(this.pressedKey) {
         case -5:
         case 53:
            this.setState(24);
         }
         return;
      case 26:
         if (this.tick > 5) {
            this.setState(3);
         }
         return;
      case 27:
         switch(this.kind) {
         case 1:
            if (this.tick > 9) {
               this.setState(18);
            }
            break;
         case 5:
            return;
         }
         return;
      case 31:
         return;
      case 32:
         // States 32 and 33 toggle: 32 holds while codes 50, -1, 53 or -5 are held, and 33 returns
         // to 32 when one is held again.
         if (this.heldKey != 50 && this.heldKey != -1 && this.heldKey != 53 && this.heldKey != -5) {
            this.setState(33);
         }
         return;
      case 33:
         if (this.heldKey != 50 && this.heldKey != -1 && this.heldKey != 53 && this.heldKey != -5) {
            return;
         }

         this.setState(32);
         return;
      case 34:
         if (this.tick > 7) {
            this.setState(20);
         }
         return;
      default:
         return;
      }

      this.setState(1);
   }

   /**
    * Sets imageId from state, kind and tick; kinds without a case keep their previous image. It
    * also spawns effect Units on tick 3 of states 8, 9 and 28 and counts down invulnerability.
    */
   public final void updateAnimation() {
      int secondImage = 0;
      int firstImage = 0;
      switch(this.state) {
      case 1:
         switch(this.kind) {
         case 1:
            this.imageId = 77;
            break;
         case 2:
            this.imageId = 106;
            break;
         case 3:
            this.imageId = 199;
            break;
         case 4:
            this.imageId = 182;
         }
         break;
      case 2:
         switch(this.kind) {
         case 1:
            // tick % 4 gives the walk cycle 75, 77, 76, 77.
            switch(this.tick % 4) {
            case 0:
               this.imageId = 75;
               break;
            case 1:
            case 3:
               this.imageId = 77;
               break;
            case 2:
               this.imageId = 76;
            }
            break;
         case 2:
            this.imageId = SceneRenderer.cycleIndex(98, 103, this.imageId, 1, this.tick);
         }
         break;
      case 3:
      case 13:
         switch(this.kind) {
         case 1:
            switch(this.tick) {
            case 0:
            case 1:
               this.imageId = 71;
               break;
            default:
               this.imageId = 72;
            }
            break;
         case 2:
            // Kind 2 uses 94 on ticks 0 and 1, then 95 and 96 by range; ticks past both ranges
            // keep the last image.
            switch(this.tick) {
            case 0:
            case 1:
               this.imageId = 94;
               break;
            default:
               if (SceneRenderer.inRange(2, 8, this.tick)) {
                  this.imageId = 95;
               }

               if (SceneRenderer.inRange(9, 14, this.tick)) {
                  this.imageId = 96;
               }
               break;
            }
            break;
         case 4:
            switch(this.tick) {
            case 0:
            case 1:
               this.imageId = 177;
               break;
            default:
               if (SceneRenderer.inRange(2, 8, this.tick)) {
                  this.imageId = 178;
               }

               if (SceneRenderer.inRange(9, 14, this.tick)) {
                  this.imageId = 179;
               }
            }
         case 3:
         }
         break;
      case 4:
         switch(this.kind) {
         case 1:
            this.imageId = 67;
            break;
         case 2:
            this.imageId = 86;
         }
         break;
      case 5:
         switch(this.kind) {
         case 1:
            this.imageId = 68;
         }
         break;
      case 6:
         switch(this.kind) {
         case 1:
            this.imageId = 77;
         }
         break;
      case 7:
         switch(this.kind) {
         case 1:
            if (SceneRenderer.inRange(0, 10, this.tick)) {
               this.imageId = 78;
               break;
            }

            this.imageId = 79;
         }
         break;
      case 8:
         switch(this.kind) {
         case 1:
            // Image 73 marks an attack started in the air, 51 one started on the ground.
            this.imageId = this.attackBuffered ? 73 : 51;
         }

         // Spawned 40 pixels ahead and 5 above posY; a new spawn replaces the reference to any
         // older effect.
         if (this.tick == 3) {
            this.effect = new Unit(Unit.TYPE_ZONGLI);
            this.effect.setPosition(this.facingRight, this.posX + (this.facingRight ? 40 : -40), this.posY - 5);
         }
         break;
      case 9:
         switch(this.tick) {
         case 0:
         case 1:
            this.imageId = 104;
            break;
         default:
            if (this.tick == 3) {
               this.effect = new Unit(Unit.TYPE_HAMENG);
               // State 9 spawns its effect 20 pixels ahead and 35 above posY.
               this.effect.setPosition(this.facingRight, this.posX + (this.facingRight ? 20 : -20), this.posY - 35);
            }

            this.imageId = 105;
         }
         break;
      case 10:
      case 16:
         this.imageId = 63;
         break;
      case 11:
         switch(this.tick) {
         case 0:
         case 1:
            this.imageId = 52;
            break;
         default:
            this.imageId = 53;
         }
         break;
      case 12:
      case 17:
         // Kinds 1 and 2 show their first image on ticks 0 and 1 and the second after that. Kinds
         // 4 and 5 use one fixed image. Kind 3 gets 0 from both locals, so draw skips its body.
         switch(this.kind) {
         case 1:
            firstImage = 61;
            secondImage = 62;
            break;
         case 2:
            firstImage = 83;
            secondImage = 84;
         }

         switch(this.tick) {
         case 0:
         case 1:
            this.imageId = firstImage;
            break;
         default:
            this.imageId = secondImage;
         }

         switch(this.kind) {
         case 4:
            this.imageId = 170;
            break;
         case 5:
            this.imageId = 214;
         }
         break;
      case 14:
      case 15:
         switch(this.kind) {
         case 1:
            this.imageId = 72;
            break;
         case 2:
            this.imageId = 96;
            break;
         case 4:
            this.imageId = 179;
         }
         break;
      case 18:
         switch(this.kind) {
         case 1:
            this.imageId = 54;
            break;
         case 2:
            this.imageId = 82;
            break;
         case 5:
            this.imageId = 214;
         }
         break;
      case 19:
         switch(this.kind) {
         case 1:
            this.imageId = 62;
            break;
         case 2:
            this.imageId = 83;
         }
         break;
      case 20:
         switch(this.kind) {
         case 2:
            firstImage = 90;
            secondImage = 91;
         }

         // Alternates every two ticks: ticks 0 and 1 give 90, ticks 2 and 3 give 91 for kind 2;
         // other kinds get 0 and draw no body.
         this.imageId = this.tick / 2 % 2 == 0 ? firstImage : secondImage;
         break;
      case 21:
         this.imageId = 63;
         break;
      case 22:
         this.imageId = 89;
         break;
      case 23:
      case 25:
         switch(this.kind) {
         case 2:
            this.imageId = 107;
         }
         break;
      case 24:
         switch(this.kind) {
         case 2:
            this.imageId = 109;
         }
         break;
      case 26:
         switch(this.kind) {
         case 4:
            this.imageId = 181;
         }
         break;
      case 27:
         switch(this.kind) {
         case 1:
            this.imageId = 55;
            break;
         case 5:
            this.imageId = 213;
         }
         break;
      case 28:
         switch(this.kind) {
         case 1:
            this.imageId = 56;
            if (this.tick == 3) {
               this.effect = new Unit(Unit.TYPE_DAHAMENG);
               // The offset of 10 is added whatever way the actor faces.
               this.effect.setPosition(this.facingRight, this.posX + 10, this.posY + 20);
            }
         }
         break;
      case 29:
         this.imageId = 60;
         break;
      case 30:
         // tick / 2 % 4 gives 58, 54, 59, 54, each held for two ticks.
         switch(this.tick / 2 % 4) {
         case 0:
            this.imageId = 58;
            break;
         case 1:
         case 3:
            this.imageId = 54;
            break;
         case 2:
            this.imageId = 59;
         }
         break;
      case 31:
         switch(this.kind) {
         case 2:
            // imageId 0 on odd ticks hides the body, making kinds 2 and 3 blink.
            if (this.tick % 2 == 0) {
               this.imageId = 90;
            } else {
               this.imageId = 0;
            }
            break;
         case 3:
            if (this.tick % 2 == 0) {
               this.imageId = 198;
            } else {
               this.imageId = 0;
            }
         }
         break;
      case 32:
         switch(this.kind) {
         case 3:
            this.imageId = 198;
         }
         break;
      case 33:
         switch(this.kind) {
         case 3:
            this.imageId = 197;
         }
         break;
      case 34:
         switch(this.kind) {
         case 2:
            // 92 on ticks 0, 1, 6 and 7 and 93 on all others.
            switch(this.tick) {
            case 0:
            case 1:
            case 6:
            case 7:
               this.imageId = 92;
               break;
            default:
               this.imageId = 93;
            }
         }
      }

      // invulnerableTicks advances once per updateAnimation call, not per frame. update,
      // updatePhysics and each landing all call it. Kind 5 recovers after 11 calls and resets the
      // count before the 20-call check is reached.
      if (this.invulnerable) {
         ++this.invulnerableTicks;
         switch(this.kind) {
         case 5:
            if (this.invulnerableTicks > 10) {
               this.invulnerable = false;
               this.invulnerableTicks = 0;
            }
         }

         if (this.invulnerableTicks > 20) {
            this.invulnerable = false;
            this.invulnerableTicks = 0;
         }
      }

   }

   /**
    * The actor's origin is the bottom centre, so the top of the hitbox is posY minus its height.
    * Kind 1 is resized to width 20 on every call. The screen copy uses jumpScrollY rather than
    * camera.y for y.
    */
   public final void updateHitboxes() {
      switch(this.kind) {
      case 1:
         // Kind 1 starts 8 left of posX but is 20 wide, so it spans posX - 8 to posX + 12.
         this.hitbox.setBounds(this.posX - 8, this.posY - 40, 20, 40);
         break;
      case 2:
      case 4:
         this.hitbox.moveTo(this.posX - this.halfWidth, this.posY - 50);
         break;
      case 3:
      case 5:
         this.hitbox.moveTo(this.posX - 8, this.posY - 30);
      }

      this.screenHitbox.moveTo(this.hitbox.x + SceneRenderer.viewport.x, this.hitbox.y - SceneRenderer.jumpScrollY);
   }

   /**
    * Acts only on an attack press and only once before landing. It saves where to resume: rising
    * jumps continue as falls from tick 0, while falls keep their own state and tick. attackTypes
    * 1, 3 and 5 set the flag without starting an attack, which still blocks further buffering.
    */
   private void bufferAttack() {
      switch(this.pressedKey) {
      case -5:
      case 53:
         if (!this.attackBuffered) {
            // remember where to continue once the attack has finished
            switch(this.state) {
            case 3:
               this.resumeState[0] = 14;
               this.resumeState[1] = 0;
               break;
            case 13:
               this.resumeState[0] = 15;
               this.resumeState[1] = 0;
               break;
            case 14:
            case 15:
               this.resumeState[0] = this.state;
               this.resumeState[1] = this.tick;
            }

            switch(this.attackType) {
            case 2:
               this.setState(8);
               break;
            case 4:
               this.setState(9);
               break;
            case 6:
               this.setState(11);
            }

            this.attackBuffered = true;
         }
      }
   }

   /**
    * Runs on landing and when attack is released in state 6, and clears the buffered-attack flag.
    * Kind 4 only reacts to attack (26) or codes -4/54 (3).
    */
   private void applyBufferedInput() {
      this.attackBuffered = false;
      if (this.kind == 4) {
         switch(this.pressedKey) {
         case -5:
         case 53:
            this.setState(26);
            return;
         case -4:
         case 54:
            this.setState(3);
         }

         return;
      }

      // pressedKey is handled first, then heldKey overrides. For example, pressing 53 while
      // holding 54 ends in walking (2), not attacking.
      switch(this.pressedKey) {
      case -5:
      case 53:
         switch(this.attackType) {
         case 1:
            this.setState(6);
            break;
         case 4:
            this.setState(9);
            break;
         case 5:
            this.setState(26);
            break;
         case 6:
            this.setState(11);
         }
         break;
      case -4:
      case -3:
      case 52:
      case 54:
         if (this.kind != 4) {
            this.setState(2);
         }
         break;
      case -1:
      case 50:
      case 116:
         this.setState(13);
         break;
      case 49:
      case 114:
         this.facingRight = false;
         this.setState(3);
         break;
      case 51:
      case 121:
         this.facingRight = true;
         this.setState(3);
         break;
      default:
         this.setState(1);
      }

      switch(this.heldKey) {
      case -4:
      case -3:
      case 52:
      case 54:
         this.setState(2);
         return;
      case -1:
      case 50:
      case 116:
         this.setState(13);
         break;
      case 49:
      case 114:
         this.facingRight = false;
         this.setState(3);
         return;
      case 51:
         this.facingRight = true;
         this.setState(3);
         return;
      }
   }

   /**
    * Alternate per-frame path with no collision. It does not save prevX or prevY, and screenY
    * omits camera.y because draw subtracts jumpScrollY itself.
    */
   public final void update() {
      // Uses Display2's keys as they arrive and polls keys only when nothing is held. Polling
      // priority is left, jump, down, right.
      this.pressedKey = Display2.pressedKey;
      this.heldKey = Display2.heldKey;
      if (this.heldKey == Display2.NO_KEY) {
         if (MainGame.isKeyPressed(52) || MainGame.isKeyPressed(-3)) {
            this.heldKey = 52;
         } else if (MainGame.isKeyPressed(50) || MainGame.isKeyPressed(-1)) {
            this.heldKey = 50;
         } else if (MainGame.isKeyPressed(56) || MainGame.isKeyPressed(-2)) {
            this.heldKey = 56;
         } else if (MainGame.isKeyPressed(54) || MainGame.isKeyPressed(-4)) {
            this.heldKey = 54;
         }
      }

      this.chooseState();
      this.updateAnimation();
      // Per-state motion runs only on MainGame.currentScreen 22; other screens animate in place.
      switch(MainGame.currentScreen) {
      case 22:
         this.configureState();
      }

      this.screenX = this.posX + SceneRenderer.viewport.x;
      this.screenY = this.posY;
      ++this.tick;
   }

   public final void updatePhysics() {
      if (this.active) {
         this.pressedKey = Display2.pressedKey;
         this.heldKey = Display2.heldKey;
         // Unlike update, polling always overrides heldKey. Priority is codes 52/-3, 54/-4, 50/-1
         // and 56/-2, then 51, which becomes 49 when Display2 holds 49, and then 49.
         if (MainGame.isKeyPressed(52) || MainGame.isKeyPressed(-3)) {
            this.heldKey = 52;
         } else if (MainGame.isKeyPressed(54) || MainGame.isKeyPressed(-4)) {
            this.heldKey = 54;
         } else if (MainGame.isKeyPressed(50) || MainGame.isKeyPressed(-1)) {
            this.heldKey = 50;
         } else if (MainGame.isKeyPressed(56) || MainGame.isKeyPressed(-2)) {
            this.heldKey = 56;
         } else if (MainGame.isKeyPressed(51)) {
            this.heldKey = 51;
            if (Display2.heldKey == 49) {
               this.heldKey = 49;
            }
         } else if (MainGame.isKeyPressed(49)) {
            this.heldKey = 49;
         }
      } else {
         this.pressedKey = Display2.NO_KEY;
         this.heldKey = Display2.NO_KEY;
      }

      // Saved before any movement so the sweeps below can cover the whole path of this tick.
      this.prevX = this.posX;
      this.prevY = this.posY;
      this.chooseState();
      // Walking moves 6 pixels a tick; a polled 49 or 51 turns the walk into a directional jump.
      if (this.state == 2) {
         switch(this.heldKey) {
         case -4:
         case 54:
            this.facingRight = true;
            this.posX += 6;
            if (MainGame.isKeyPressed(49)) {
               this.facingRight = false;
               this.setState(3);
            } else if (MainGame.isKeyPressed(51)) {
               this.facingRight = true;
               this.setState(3);
            }
            break;
         case -3:
         case 52:
            // With both directions held, the key added last wins. Left held alone last tick
            // (lastDirection 0) plus right now walks right. Right held last tick (lastDirection 1)
            // plus left now walks left, since heldKey prefers 52.
            if (!MainGame.isKeyPressed(54) && !MainGame.isKeyPressed(-4) || this.lastDirection != 0) {
               this.facingRight = false;
               this.posX -= 6;
            } else {
               this.facingRight = true;
               this.posX += 6;
            }

            if (MainGame.isKeyPressed(49)) {
               this.facingRight = false;
               this.setState(3);
            } else if (MainGame.isKeyPressed(51)) {
               this.facingRight = true;
               this.setState(3);
            }
         }
      }

      this.updateAnimation();
      // The effect keeps its previous position before act() and is dropped once its screenX passes
      // 300 or goes below -60.
      if (this.effect != null) {
         this.effect.prevX = this.effect.x;
         this.effect.prevY = this.effect.y;
         this.effect.act();
         if (this.effect.screenX > 300 || this.effect.screenX < -60) {
            this.effect = null;
         }
      }

      this.configureState();
      // Compared before move clamps, so walking and state motion both count, but clamping does
      // not.
      this.moveDir = 0;
      if (this.posX > this.prevX) {
         this.moveDir = 4;
      }

      if (this.posX < this.prevX) {
         this.moveDir = 1;
      }

      // Clamps and refreshes screen coordinates before collision reads the position.
      this.move();
      // tile collision along the path from the previous position; leaving the block skips the final move()
      collide:
      if (this.kind != 4) {
         this.updateHitboxes();
         switch(this.state) {
         case 1:
            // Scans the feet row 4 pixels above posY across the hitbox width; the first ground
            // tile lifts the actor 8 pixels onto it.
            for(int i = 0; i < this.hitbox.width; ++i) {
               if (SceneRenderer2.tileAt(this.posX - this.halfWidth + i, this.posY - 4) == 1 || SceneRenderer2.tileAt(this.posX - this.halfWidth + i, this.posY - 4) == 4) {
                  this.posY -= 8;
                  break;
               }
            }
            break;
         case 2:
         case 12:
            switch(this.moveDir) {
            case 1:
               // Probes each pixel passed on the leading edge. Every hit on tile 1 or 4 lifts 8
               // more. Tile 2 pushes out to the tile's right edge: prevX 100 with halfWidth 8
               // probes 92, giving posX (88 + 8) + 8 = 104.
               for(int i = 0; i <= this.prevX - this.posX; ++i) {
                  switch(SceneRenderer2.tileAt(this.prevX - this.halfWidth - i, this.posY - 4)) {
                  case 1:
                  case 4:
                     this.posY -= 8;
                     break;
                  case 2:
                     this.posX = ((this.prevX - this.halfWidth - i) / 8 << 3) + 8 + this.halfWidth;
                  }
               }
               break;
            case 4:
               for(int i = 0; i <= this.posX - this.prevX; ++i) {
                  switch(SceneRenderer2.tileAt(this.prevX + this.halfWidth + i, this.posY - 4)) {
                  case 1:
                  case 4:
                     this.posY -= 8;
                     break;
                  case 2:
                     // Mirror push-out: prevX 100 meeting tile 2 at probe 110 gives posX (13 << 3)
                     // - 8 = 96.
                     this.posX = ((this.prevX + this.halfWidth + i) / 8 << 3) - this.halfWidth;
                  }
               }
            }
            break;
         case 3: {
            int hs;
            // Steps along the larger of the two displacements so no pixel of the path is skipped.
            if (Math.abs(this.posY - this.prevY) > Math.abs(this.posX - this.prevX)) {
               hs = Math.abs(this.posY - this.prevY);
            } else {
               hs = Math.abs(this.posX - this.prevX);
            }

            int vd = 0;
            int hd = 0;

            // vd always ends each step equal to |dy|, since -1 is below any absolute value, while
            // hd grows by 1 up to |dx|. So the rising jump probes sideways at its new height; a
            // move of 6 across and 24 up probes 1 to 6 pixels out at 24 up.
            for(int i = 0; i <= hs; ++i) {
               ++hd;
               --vd;
               if (Math.abs(this.posY - this.prevY) > vd) {
                  vd = Math.abs(this.posY - this.prevY);
               }

               if (hd > Math.abs(this.posX - this.prevX)) {
                  hd = Math.abs(this.posX - this.prevX);
               }

               switch(this.moveDir) {
               case 1:
                  switch(SceneRenderer2.tileAt(this.prevX - hd - this.halfWidth, this.prevY - vd)) {
                  case 1:
                  case 2:
                  case 4:
                     this.posX = ((this.prevX - hd - this.halfWidth) / 8 << 3) + 8 + this.halfWidth;
                  }
                  break;
               case 4:
                  switch(SceneRenderer2.tileAt(this.prevX + hd + this.halfWidth, this.prevY - vd)) {
                  case 1:
                  case 2:
                  case 4:
                     this.posX = ((this.prevX + hd + this.halfWidth) / 8 << 3) - this.halfWidth;
                  }
               }
            }
            break;
         }
         case 14:
         // Falling sweep: hd and vd each grow by one per step, capped at |dx| and |dy|. With dx 6
         // and dy 20 the probe moves diagonally for six steps, then straight down to 20.
         case 15: {
            int vs;
            if (Math.abs(this.posY - this.prevY) > Math.abs(this.posX - this.prevX)) {
               vs = Math.abs(this.posY - this.prevY);
            } else {
               vs = Math.abs(this.posX - this.prevX);
            }

            int vd = 0;
            int hd = 0;

            for(int i = 0; i <= vs; ++i) {
               ++hd;
               ++vd;
               if (Math.abs(this.posY - this.prevY) < vd) {
                  vd = Math.abs(this.posY - this.prevY);
               }

               if (hd > Math.abs(this.posX - this.prevX)) {
                  hd = Math.abs(this.posX - this.prevX);
               }

               switch(this.moveDir) {
               case 1:
                  // Clamps the sweep so the left probe never samples left of SceneRenderer.leftBound.
                  if (this.prevX - hd - this.halfWidth < SceneRenderer.leftBound) {
                     hd = this.prevX - this.halfWidth - SceneRenderer.leftBound;
                  }

                  switch(SceneRenderer2.tileAt(this.prevX - hd - this.halfWidth, this.prevY + vd)) {
                  case 1:
                  case 4:
                     // Landing snaps to the 8-pixel grid: prevY + vd of 157 gives posY 152. The
                     // next state is then chosen from input and the image refreshed.
                     this.posY = (this.prevY + vd) / 8 << 3;
                     this.applyBufferedInput();
                     this.updateAnimation();
                     break collide;
                  case 2: {
                     // A wall during a fall pushes the actor out and makes it fall straight in
                     // state 15, keeping tick so fall speed stays the same.
                     int savedTick = this.tick;
                     this.posX = ((this.prevX - hd - this.halfWidth) / 8 << 3) + 8 + this.halfWidth;
                     this.setState(15);
                     this.tick = savedTick;
                     break;
                  }
                  case 3:
                     gameOver = true;
                     break collide;
                  }

                  switch(SceneRenderer2.tileAt(this.prevX - hd + this.halfWidth, this.prevY + vd)) {
                  case 1:
                  case 4:
                     this.posY = (this.prevY + vd) / 8 << 3;
                     this.applyBufferedInput();
                     this.updateAnimation();
                     break collide;
                  }
                  break;
               case 4:
                  // Same clamp on the right, against SceneRenderer.rightBound.
                  if (this.prevX + hd + this.halfWidth > SceneRenderer.rightBound) {
                     hd = SceneRenderer.rightBound - this.prevX - this.halfWidth;
                  }

                  switch(SceneRenderer2.tileAt(this.prevX + hd - this.halfWidth, this.prevY + vd)) {
                  case 1:
                  case 4:
                     this.posY = (this.prevY + vd) / 8 << 3;
                     this.applyBufferedInput();
                     this.updateAnimation();
                     break collide;
                  }

                  switch(SceneRenderer2.tileAt(this.prevX + hd + this.halfWidth, this.prevY + vd)) {
                  case 1:
                  case 4:
                     this.posY = (this.prevY + vd) / 8 << 3;
                     this.applyBufferedInput();
                     this.updateAnimation();
                     break collide;
                  case 2: {
                     int savedTick = this.tick;
                     this.posX = ((this.prevX + hd + this.halfWidth) / 8 << 3) - this.halfWidth;
                     this.setState(15);
                     this.tick = savedTick;
                     break;
                  }
                  case 3:
                     gameOver = true;
                     energy = 0;
                     break collide;
                  }
               }
            }

            // Straight falls scan both bottom corners pixel by pixel from prevY down to posY.
            if (Math.abs(this.posX - this.prevX) == 0) {
               for(int i = 0; i <= this.posY - this.prevY; ++i) {
                  switch(SceneRenderer2.tileAt(this.posX - this.halfWidth, this.prevY + i)) {
                  case 1:
                  case 4:
                     this.posY = (this.prevY + i) / 8 << 3;
                     this.applyBufferedInput();
                     this.updateAnimation();
                     break collide;
                  case 3:
                     gameOver = true;
                     break collide;
                  }

                  switch(SceneRenderer2.tileAt(this.posX + this.halfWidth, this.prevY + i)) {
                  case 1:
                  case 4:
                     this.posY = (this.prevY + i) / 8 << 3;
                     // The right corner picks walking or standing before applyBufferedInput, which
                     // can still replace that choice.
                     switch(this.heldKey) {
                     case -4:
                     case -3:
                     case 52:
                     case 54:
                        this.setState(2);
                        break;
                     default:
                        this.setState(1);
                     }

                     this.applyBufferedInput();
                     this.updateAnimation();
                     break collide;
                  case 3:
                     gameOver = true;
                     break collide;
                  }
               }
            }
            break;
         }
         }

         this.move();
      }

      // Freezing tick while a hint shows also freezes every tick-driven animation and motion
      // curve.
      if (!SceneRenderer.hintShowing) {
         ++this.tick;
      }

      // Recorded after this tick's movement for the next tick's direction choice when both arrows
      // are held.
      if (MainGame.isKeyPressed(-3) || MainGame.isKeyPressed(52)) {
         if (!MainGame.isKeyPressed(-4) && !MainGame.isKeyPressed(54)) {
            this.lastDirection = 0;
         }
      } else if (!MainGame.isKeyPressed(-4) && !MainGame.isKeyPressed(54)) {
         this.lastDirection = -1;
      } else {
         this.lastDirection = 1;
      }

   }

   /**
    * Draws in layers: the state-31 under-layer, then the effect on screen 22 and the indexed body
    * parts. Next come the body itself, the effect on other screens, the overlay, the top parts,
    * the effect Unit and finally the state-7 panel.
    */
   public final void draw() {
      // While invulnerable, every even invulnerableTicks skips drawing, which makes the actor
      // blink. States 6 and 19 always draw.
      if (this.invulnerable) {
         switch(this.state) {
         case 6:
         case 19:
            break;
         default:
            if (this.invulnerableTicks % 2 == 0) {
               return;
            }
         }
      }

      int partFrame = 0;
      int image = 0;
      switch(this.state) {
      case 31:
         image = 110;
         // Frames run 25, 25, 26, 26, 27, 27 while the range holds, then alternate 27 and 26 every
         // two ticks, drawn 20 pixels above the feet.
         if (SceneRenderer.inRange(0, 5, this.tick)) {
            partFrame = this.tick / 2 % 3 + 25;
         } else {
            partFrame = (this.tick / 2 % 2 == 1 ? 0 : 1) + 26;
         }
      }

      if (image > 0 && partFrame > 0) {
         SpriteBank.sprites[SpriteBank.indexOf(110)].drawLayerIndexed(this.facingRight, this.screenX + this.shakeX, this.screenY - 20 - SceneRenderer.jumpScrollY, partFrame);
      }

      // A zero image, as on blinking ticks, skips the body but still draws the overlay.
      if (this.imageId <= 0) {
         this.drawOverlay();
         return;
      }

      // The effect sprite is drawn behind the body in MainGame.currentScreen 22 and on top of it otherwise.
      switch(MainGame.currentScreen) {
      case 22:
         this.drawSprite(this.effectImageId, this.effectFrame);
      }

      partFrame = 0;
      // These part frames are drawn before, and so beneath, the body; state 34 always yields 21.
      switch(this.state) {
      case 4:
         partFrame = this.tick % 2 == 0 ? 21 : 22;
         break;
      case 6:
         partFrame = this.tick % 2 == 0 ? 21 : 22;
         break;
      case 11:
         switch(this.tick) {
         case 2:
         case 3:
            partFrame = 21;
            break;
         case 4:
         case 5:
            partFrame = 22;
         }
         break;
      case 24:
         if (SceneRenderer.inRange(0, 5, this.tick)) {
            partFrame = this.tick / 2 % 2 + 21;
         }
         break;
      case 29:
         partFrame = SceneRenderer.inRange(0, 10, this.tick) ? 21 : 22;
         break;
      case 34:
         switch(this.tick) {
         case 0:
         case 1:
         case 4:
         case 5:
            partFrame = 21;
            break;
         default:
            partFrame = 21;
         }
      }

      switch(this.kind) {
      case 5:
         // Kind 5 ignores the state and cycles parts 21, 22, 23.
         partFrame = this.tick % 3 + 21;
      }

      if (partFrame > 0) {
         SpriteBank.sprites[SpriteBank.indexOf(this.imageId)].drawLayerIndexed(this.facingRight, this.screenX + this.shakeX, this.screenY - this.liftY - SceneRenderer.jumpScrollY, partFrame);
      }

      // The variant chosen decides which layer method draws the body: state 6 uses frame 46, and
      // flashing uses the packed call.
      if (this.state == 6) {
         SpriteBank.sprites[SpriteBank.indexOf(this.imageId)].drawLayerFrame(this.facingRight, this.screenX + this.shakeX, this.screenY - this.liftY - SceneRenderer.jumpScrollY, 46);
      } else if (this.flashing) {
         SpriteBank.sprites[SpriteBank.indexOf(this.imageId)].drawLayerPacked(this.facingRight, this.screenX + this.shakeX, this.screenY - this.liftY - SceneRenderer.jumpScrollY, -1);
      } else {
         SpriteBank.sprites[SpriteBank.indexOf(this.imageId)].drawLayer(this.facingRight, this.screenX + this.shakeX, this.screenY - this.liftY - SceneRenderer.jumpScrollY);
      }

      switch(MainGame.currentScreen) {
      case 22:
         break;
      default:
         this.drawSprite(this.effectImageId, this.effectFrame);
      }

      this.drawOverlay();
      partFrame = 0;
      int extra = 0;
      // Parts drawn above the body: kind 2 standing adds frame 21 on every tenth tick, and state
      // 32 also adds an extra frame cycling 23 to 26.
      switch(this.state) {
      case 1:
         switch(this.kind) {
         case 2:
            partFrame = this.tick % 10 == 0 ? 21 : 0;
         }
         break;
      case 32:
         partFrame = this.tick % 2 == 1 ? 21 : 22;
         extra = this.tick % 4 + 23;
         break;
      case 33:
         partFrame = this.tick % 2 == 1 ? 21 : 22;
      }

      if (partFrame > 0) {
         SpriteBank.sprites[SpriteBank.indexOf(this.imageId)].drawLayerIndexed(this.facingRight, this.screenX + this.shakeX, this.screenY - this.liftY - SceneRenderer.jumpScrollY, partFrame);
      }

      if (extra > 0) {
         SpriteBank.sprites[SpriteBank.indexOf(this.imageId)].drawLayerIndexed(this.facingRight, this.screenX + this.shakeX, this.screenY - this.liftY - SceneRenderer.jumpScrollY, extra);
      }

      // The projectile draws after every layer of the actor.
      if (this.effect != null) {
         this.effect.draw();
      }

      Graphics graphics = Display2.graphics;
      int skillLevel = this.skill;
      switch(this.state) {
      case 7:
         // The panel is drawn at fixed screen positions rather than relative to the actor, apart
         // from the first image. Skill level 8 uses one fixed region, and level 7 a narrower frame
         // shifted 14 left.
         if (this.tick > 10) {
            SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(12), this.screenX + (this.facingRight ? -8 : -16), this.screenY - 30, 24, 24, skillLevel, 20);
            SpriteBank.sprites[SpriteBank.indexOf(209)].drawLayerIndexed(true, 120, 100, this.tick / 2 % 3 + 21);
            SpriteBank.sprites[SpriteBank.indexOf(209)].drawLayer(true, 120, 100);
            if (skillLevel == 8) {
               ImageDrawer.drawImageRegion(SceneRenderer.miscSprite.getImage(7), 120, 130, 197, 81, 81, 55, 33);
            } else {
               SceneRenderer.drawFrameImage(SceneRenderer.miscSprite.getImage(7), 120 + (skillLevel == 7 ? -14 : 0), 130, skillLevel == 7 ? 65 : 70, 70, skillLevel, 33);
            }

            // The bar's width argument grows 18 per two ticks. With skillPoints 3 the range is 12
            // to 17, and ticks 12, 14 and 16 give 18, 36 and 54.
            if (SceneRenderer.inRange(12, 12 + (this.skillPoints << 1) - 1, this.tick)) {
               SceneRenderer.drawClippedImage(graphics, SceneRenderer.miscSprite.getImage(11), 120, 130, 0, (skillLevel - 1) * 22, 18 * ((this.tick - 10) / 2), 22, 33);
            }

            // After tick 19 the bar is drawn at full width, skillPoints * 18.
            if (this.tick > 19) {
               SceneRenderer.drawClippedImage(graphics, SceneRenderer.miscSprite.getImage(11), 120, 130, 0, (skillLevel - 1) * 22, this.skillPoints * 18, 22, 33);
            }
         }
      }
   }

   /**
    * Adds layers of image 110 only in state 31, 20 pixels above the feet. Parts run 28, 28, 29,
    * 29, 30, 30 while the range holds, then alternate 30 and 29.
    */
   private void drawOverlay() {
      int partFrame = 0;
      int image = 0;
      switch(this.state) {
      case 31:
         image = 110;
         this.overlayFrame = SceneRenderer.cycleIndex(21, 24, this.overlayFrame, 1, this.tick);
         if (SceneRenderer.inRange(0, 5, this.tick)) {
            partFrame = this.tick / 2 % 3 + 28;
         } else {
            partFrame = (this.tick / 2 % 2 == 1 ? 0 : 1) + 29;
         }
      }

      if (image <= 0) {
         return;
      }

      if (this.overlayFrame > 0) {
         SpriteBank.sprites[SpriteBank.indexOf(110)].drawLayerIndexed(this.facingRight, this.screenX + this.shakeX, this.screenY - 20 - SceneRenderer.jumpScrollY, this.overlayFrame);
      }

      if (partFrame > 0) {
         SpriteBank.sprites[SpriteBank.indexOf(110)].drawLayerIndexed(this.facingRight, this.screenX + this.shakeX, this.screenY - 20 - SceneRenderer.jumpScrollY, partFrame);
      }
   }

   /**
    * Effect offsets are added unmirrored, so configureState gives effectOffsetX its sign from
    * facing. liftY applies to the effect as well as the body.
    */
   private void drawSprite(int imageId, int frameId) {
      if (imageId <= 0) {
         return;
      }

      SpriteBank.sprites[SpriteBank.indexOf(imageId)].drawLayerIndexed(this.facingRight, this.screenX + this.shakeX + this.effectOffsetX, this.screenY - this.liftY - this.effectOffsetY - SceneRenderer.jumpScrollY, frameId);
   }

   /**
    * Leaves every field at Java defaults: state 0, hitbox, screenHitbox and resumeState null, and
    * lastDirection 0 rather than -1.
    */
   public Actor() {
   }
}
