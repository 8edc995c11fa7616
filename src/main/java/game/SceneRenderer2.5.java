/*
 * Draws one frame of the in-level scene for screens 24 and 27: side images, the HUD camera,
 * enemies, the player, and, while a cutscene runs, a per-screen scripted sequence. Each script is
 * a state machine stepped once per call through cutsceneStage. Dialogue stages advance only when
 * menuOpen is set, and they swap in the next line of text through setLabel. The active flag
 * decides whether the player is drawn beneath the enemies or above the cutscene layer. Score, top
 * bar, fades and banners are drawn last so they cover everything else.
 */
package game;

import core.engine.ui.Display2;
import core.engine.gfx.ImageDrawer;

public final class SceneRenderer2 {

	private int bonusPoints = 1;
	private int bonusReached = 3;
	private boolean inTransition;//是否在剧情
	private int phase;//剧情场景编号

	/**
	 * Step index into the current script; this method only ever increments it, so each script
	 * moves forward one stage at a time.
	 */
	private int cutsceneStage;
	private boolean finished3 = false;

	private boolean showDebug = false;
	public static boolean debugMode = false;
	private Actor player;

	private Creature focusSprite;

	// Enemies
	private Creature[] enemies;

	private int[] birdYs;

	private static Camera hud;
	private static Camera anchorSprite;
	private boolean cleared = false;

	private boolean levelFinished;
	private boolean canLoad;
	private boolean bonusReached2 = false;

	private int animTick = 0;
	private Backdrop backdrop;
	private int heroType;
	private boolean menuOpen;
	private String currentText;
	public static int animTick2 = 0;
	private int speed = 4;
	/**
	 * Cutscene branches overwrite this every frame: false draws the player early, under enemies
	 * and props; true draws it after the cutscene layer.
	 */
	private boolean active = true;
	private int stepSize = 4;

	private int cloud2Y = 100;
	private int scrollOffset = 0;
	private boolean comboActive = false;
	private boolean allSlotsEmpty = false;

	public static boolean debugMode2 = false;
	
	/**
	 * Both screen switches ignore any other currentScreen value, so those screens get only the
	 * enemy, player and overlay drawing.
	 */
	public final void render2() {
		switch (MainGame.currentScreen) {
			case 24:
			     Display2.graphics.drawImage(GameView.miscSprite.getImage(18), 0, 20 + GameView.viewport.y, 20);
			     Display2.graphics.drawImage(GameView.miscSprite.getImage(18), 249 - 72, 20 + GameView.viewport.y, 20);
			    break;
			case 27:
			    // The Y offset applies only when unitSize is negative. For example, unitSize = -30
			    // gives (-60)/3 = -20, so the image is drawn at 255 + 20 = 275.
			    Display2.graphics.drawImage(GameView.miscSprite.getImage(18), 0, 255 - (GameView.unitSize < 0 ? (GameView.unitSize << 1) / 3 : 0), 36);
			    Display2.graphics.drawImage(GameView.miscSprite.getImage(18), 249 - 72, 255 - (GameView.unitSize < 0 ? (GameView.unitSize << 1) / 3 : 0), 36);
			    drawClouds(3);
			    break;
			}
			// The offset is added on every call rather than assigned, so a nonzero scrollOffset
			// keeps moving the HUD camera frame after frame.
			hud.y += this.scrollOffset;
			hud.update();
			switch (MainGame.currentScreen) {
			case 24:
			     hud.drawFrame(21);
			if (anchorSprite != null && !this.bonusReached2) {
				anchorSprite.update();
				// Alternates between frames 21 and 22 on the parity of the shared tick. Once
				// bonusReached2 is true the anchor sprite is no longer updated or drawn.
				anchorSprite.drawFrame(animTick2 % 2 == 0 ? 21 : 22);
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
				if (this.enemies[i] != null && GameView.inRange(0, 240, this.enemies[i].screenX)) {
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
		if (this.inTransition && !(MainGame.debugOverlay && MainGame.pauseState == 1)) {
			switch (MainGame.currentScreen) {
			case 24:
			    this.active = false;
			    switch (this.phase) {
			case 1:
				MenuItems.items[MenuItems.indexOf(182)].draw(true, 80 + GameView.viewport.x, 264);
				MenuItems.items[MenuItems.indexOf(106)].draw(true, 60 + GameView.viewport.x, 264);
				MenuItems.items[MenuItems.indexOf(201)].draw(true, 40 + GameView.viewport.x, 264);
				MenuItems.items[MenuItems.indexOf(219)].draw(true, 50 + GameView.viewport.x, 264);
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
					this.focusSprite.setSpeed(0, 260);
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
					// Each dialogue stage shows the current text until menuOpen is seen. It then
					// sets the next line, advances, and leaves the cutscene for this frame so the
					// new text is drawn from the next call.
					if (this.menuOpen) {
						setLabel("妖蛇之首？", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						// Parity picks the speaker side: odd stage 3 draws with flag true at x
						// 200, even stage 2 with flag false at x 40. The portrait's vertical
						// centre is worked out from item 74's height.
						MenuItems.items[MenuItems.indexOf(74)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 3:
					if (this.menuOpen) {
						setLabel("没错，只要被它眼睛发射的光束照到，就会变成石头！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						MenuItems.items[MenuItems.indexOf(218)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 4:
					if (this.menuOpen) {
						setLabel("好可怕！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						MenuItems.items[MenuItems.indexOf(97)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 5:
					if (this.menuOpen) {
						setLabel("我们用“必中弹弓”反击吧！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						MenuItems.items[MenuItems.indexOf(172)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 6:
					if (this.menuOpen) {
						setLabel("把“必中弹弓”交给我，这次让我来吧！", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						MenuItems.items[MenuItems.indexOf(74)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 7:
					// The tick keeps counting every frame while the player is in state 7. The
					// stage ends only after tick passes 40, when state 1 is restored.
					if (this.player.state != 7) {
						this.player.power = 4;
						this.player.flash = 11;
						this.player.setState(7);
									    }
					if (this.player.state == 7 && this.player.tick > 40) {
						this.player.setState(1);
						this.cutsceneStage++;
									    }
					this.player.tick++;
								    break;
				case 8:
					if (this.menuOpen) {
						setLabel("恩，一定要注意保持距离。", 10, 275);
						this.cutsceneStage++;
						break cutscene;
					} else {
						MenuItems.items[MenuItems.indexOf(97)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 9:
					// Unlike the other dialogue stages this one does not break out. The menu draw
					// at the end of the block therefore runs in the same frame that showMenu(5) is
					// called.
					if (this.menuOpen) {
						GameView.showMenu(5);
						MainGame.repaintRequested = true;
						this.cutsceneStage++;
					}
							    else {
						MenuItems.items[MenuItems.indexOf(74)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
						drawDialog(this.currentText, 0x197c02);
							    }
					break;
				case 10:
					// Once the menu is dismissed the script ends. The player is rebuilt at (56,
					// 264) with variant 4, and the creature is dropped so it is no longer drawn.
					if (!GameView.menuVisible) {
						this.inTransition = false;
						this.player = new Actor(this.heroType, 56, 264);
						this.player.variant = 4;
						this.focusSprite = null;
									    }
								    break;
			    }
			if (this.player != null) {
				this.player.updateSprite();
				this.player.move();
			    }
			    break;
				case 2:
				this.active = true;
				MenuItems.items[MenuItems.indexOf(182)].draw(true, 280 + GameView.viewport.x, 231);
				MenuItems.items[MenuItems.indexOf(77)].draw(true, 260 + GameView.viewport.x, 231);
				MenuItems.items[MenuItems.indexOf(201)].draw(true, 240 + GameView.viewport.x, 231);
				MenuItems.items[MenuItems.indexOf(219)].draw(true, 220 + GameView.viewport.x, 231);
				switch (this.cutsceneStage) {
			case 0:
				// Pans the view 12 pixels per frame in three tick windows: left, then right, then
				// left again.
				if (GameView.inRange(0, 10, animTick2)) {
					GameView.viewport.x -= 12;
				    }
				if (GameView.inRange(20, 38, animTick2)) {
					GameView.viewport.x += 12;
				    }
				if (GameView.inRange(50, 59, animTick2)) {
					GameView.viewport.x -= 12;
				    }
				// Keeps the pan within -240..0; for example, -252 becomes -240.
				GameView.viewport.x = GameView.clampInt(-240, 0, GameView.viewport.x);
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
							this.enemies[i].setSpeed(-i * 15, 480);
												    }
												    else {
							this.enemies[i] = new Creature(5, 480 - i * 20, 231, 0);
							this.enemies[i].facingRight = false;
							this.enemies[i].setState(1);
							this.enemies[i].setSpeed(0, 480);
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
				if (this.menuOpen) {
					setLabel("这下可怎么办啊...敌人把我们包围了…", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					MenuItems.items[MenuItems.indexOf(74)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
					drawDialog(this.currentText, 0x197c02);
							    }
				break;
			case 2:
				if (this.menuOpen) {
					setLabel("没有别的办法了，只有消灭所有的敌人，冲出去了。", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					MenuItems.items[MenuItems.indexOf(212)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(212)].height / 2);
					drawDialog(this.currentText, 0x197c02);
							    }
				break;
			case 3:
				// After the last line is acknowledged the cutscene ends and cleared is set, with
				// no further stage.
				if (this.menuOpen) {
					MainGame.repaintRequested = true;
					this.inTransition = false;
					this.cleared = true;
					break cutscene;
				}
				MenuItems.items[MenuItems.indexOf(88)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(88)].height / 2);
				drawDialog(this.currentText, 0x197c02);
			    break;
			    }
		    // The HUD camera follows the panned viewport so both scroll together.
		    hud.x = GameView.viewport.x;
		    break;
			     }
			     break;
			case 27:
			     this.active = false;
			MenuItems.items[MenuItems.indexOf(106)].draw(true, 60 + GameView.viewport.x, 264 - 72);
			MenuItems.items[MenuItems.indexOf(201)].draw(true, 40 + GameView.viewport.x, 264 - 72);
			MenuItems.items[MenuItems.indexOf(219)].draw(true, 50 + GameView.viewport.x, 264 - 72);
			MenuItems.items[MenuItems.indexOf(221)].draw(true, 249 - 36 + GameView.viewport.x, 264 - 6);
			MenuItems.items[MenuItems.indexOf(182)].draw(true, 20 + GameView.viewport.x, 264 - 72);
			switch (this.cutsceneStage) {
			case 0:
			    // The label is reapplied every frame until the shared tick passes 10.
			    setLabel("好多会动的剪纸人", 10, 275);
				if (animTick2 > 10) {
					this.cutsceneStage++;
			    }
				break;
			case 1:
				if (this.menuOpen) {
					setLabel("只要用剪子把“机器人画纸”剪出各种生物的形状，它就会真的动起来。", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					MenuItems.items[MenuItems.indexOf(81)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(81)].height / 2);
					drawDialog(this.currentText, 0x197c02);
			    }
				break;
			case 2:
				if (this.menuOpen) {
					setLabel("那我们怎么办？", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					MenuItems.items[MenuItems.indexOf(74)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
				drawDialog(this.currentText, 0x197c02);
			    }
				break;
			case 3:
				if (this.menuOpen) {
					setLabel("我用格斗刀冲过去。", 10, 275);
					this.cutsceneStage++;
					break cutscene;
				} else {
					MenuItems.items[MenuItems.indexOf(81)].draw(this.cutsceneStage % 2 != 0, this.cutsceneStage % 2 == 0 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(81)].height / 2);
					drawDialog(this.currentText, 0x197c02);
			    }
				break;
			case 4:
				if (this.player.state != 7) {
					this.player.power = 3;
					this.player.flash = 8;
					this.player.setState(7);
				    }
				if (this.player.state == 7 && this.player.tick > 40) {
					this.player.setState(1);
					this.cutsceneStage++;
				    }
				this.player.tick++;
				break;
			case 5:
				if (this.menuOpen) {
					GameView.showMenu(4);
					this.cutsceneStage++;
					break cutscene;
				} else {
					// The parity test is inverted here, so odd stage 5 draws with flag false at x
					// 40.
					MenuItems.items[MenuItems.indexOf(74)].draw(this.cutsceneStage % 2 != 1, this.cutsceneStage % 2 == 1 ? 40 : 200, (262) - MenuItems.items[MenuItems.indexOf(74)].height / 2);
					drawDialog(this.currentText, 0x197c02);
			    }
			    break;
			case 6:
				// The script ends when the menu opened in stage 5 is gone, and a fade is started.
				if (!GameView.menuVisible) {
					MainGame.repaintRequested = true;
					this.inTransition = false;
					GameView.startFade(true);
			    }
			    break;
			    }
			if (this.player != null) {
				this.player.updateSprite();
				this.player.move();
			    }
			    break;
			}
			// Skipped on frames that leave through "break cutscene"; the overlay pass below draws
			// the menu again in any case.
			GameView.drawMenu();
		}
		if (this.active) {
			this.player.draw();
		}
		// The indicator sits 18 pixels left of and 70 pixels above the player's screen position.
		int x = this.player.screenX - 18;
		int y = this.player.screenY - 70;
		int spriteX = x;
		
		if (!this.showDebug && this.comboActive && this.player != null) {
			// Switches between two 18x14 source regions every two ticks: ticks 0-1 use x 0 and
			// ticks 2-3 use x 18.
			if ((this.player.tick / 2) % 2 == 0) {
				ImageDrawer.drawRegion(GameView.miscSprite.getImage(29), spriteX, y, 0, 0, 18, 14, 20);
			} else {
				ImageDrawer.drawRegion(GameView.miscSprite.getImage(29), spriteX, y, 18, 0, 18, 14, 20);
			}
			// Leaving states 23, 24 and 25 sets showDebug. Nothing in this method clears it, so
			// once set the indicator is no longer drawn here.
			if (this.player.state != 25 && this.player.state != 23 && this.player.state != 24) {
				this.showDebug = true;
			}
		}
		// Overlay pass, drawn last so HUD, fades and hit effects sit over the scene.
		GameView.drawScore();
		GameView.drawTopBar(Display2.graphics, heroType, Actor.gameState, Actor.energy);
		GameView.updateFade();
		GameView.updateFlash();
		GameView.updateHitEffect();
		GameView.drawMenu();
		// The end banner, stage HUD and level panel each depend on their own flag and are animated
		// by the shared tick.
		if (this.canLoad) {
			GameView.drawEndBanner(heroType, Actor.gameState, animTick2, 160 - 60, 160);
		}
		
		if (this.levelFinished) {
			GameView.drawStageHud(53,144, animTick2);
		}
		if (debugMode) {
			GameView.drawLevelPanel(51,  144, animTick2);

		}
	}
}
