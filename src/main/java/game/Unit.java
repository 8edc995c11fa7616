/*
 * Represents one moving or animated object in a level, whose type sets its hit box and sprite at
 * construction. Each frame, act updates the animation frame and position by type, calls
 * updateScreenPosition to shift world coordinates by the viewport and move the hit box, then
 * advances the step counter. draw and drawAll render the body sprite, and drawAll also draws the
 * overlay that act may set. hitsTileUpward and hitsTileDownward walk diagonally from (prevX,
 * prevY) to (x, y) and report whether SceneRenderer2 returns tile kind 1, 2 or 3 on the way.
 */
package game;

import core.engine.ui.Display2;
import core.engine.ui.MathUtil;

public class Unit {
    /**
     * A type missing from a switch gets no hit box, sprite id 0 and no movement in act.
     */
    protected static final int TYPE_ZONGLI     = 1;
    protected static final int TYPE_HAMENG     = 2;
    protected static final int TYPE_LINXICHANG = 3;
    protected static final int TYPE_JINKOU     = 4;
    protected static final int TYPE_SHALOUCHEN = 5;
    protected static final int TYPE_SIWANG     = 6;
    protected static final int TYPE_CHONGDIANTA= 7;
    protected static final int TYPE_YUANCHENGTA= 8;
    protected static final int TYPE_AIHAOZHE   = 9;
    protected static final int TYPE_DAODAN     = 10;
    protected static final int TYPE_DAHAMENG   = 12;
    protected static final int TYPE_MAOMAO     = 13;
    protected static final int TYPE_PAOPAOTA   = 15;

    /**
     * Set to true by the typed constructor; the no-argument constructor leaves it false.
     */
    protected boolean active;
    protected int type;
    protected int x;
    protected int y;

    /**
     * Position before the latest move; both tile walks start here.
     */
    protected int prevX;
    protected int prevY;
    /**
     * Direction for TYPE_PAOPAOTA movement; act moves it only when the value is above 0.
     */
    protected int angle;
    protected boolean facingRight;

    protected Rect hitBox;

    /**
     * World position shifted by the viewport, refreshed by updateScreenPosition.
     */
    protected int screenX;
    protected int screenY;
    /**
     * The body frame stays 0 unless setPosition or act sets it.
     */
    private int spriteId;
    private int frame;
    /**
     * Overlay drawn by drawAll; 0 means none, and act clears it on every call.
     */
    private int extraSpriteId;
    private int extraX;
    private int extraY;
    /**
     * Counts act calls and starts at 0.
     */
    private int step;

    public Unit(int type)
    {
        this.prevX = 0;
        this.prevY = 0;
        this.extraSpriteId = 0;
        this.extraX = 0;
        this.extraY = 0;
        this.active = true;
        this.type = type;
        this.step = 0;
        // x and y are still 0 here, so each box starts near the origin until updateScreenPosition
        // moves it. TYPE_SIWANG gets no box and keeps hitBox null.
        switch (this.type)
        {
        case TYPE_ZONGLI:
        case TYPE_SHALOUCHEN:
        case TYPE_JINKOU:
        case TYPE_AIHAOZHE:
            this.hitBox = new Rect(this.x - 10, this.y - 20, 20, 20);
            break;
        case TYPE_HAMENG:
            this.hitBox = new Rect(this.x - 5, this.y - 12, 10, 24);
            break;
        case TYPE_LINXICHANG:
        case TYPE_YUANCHENGTA:
        case TYPE_PAOPAOTA:
        case TYPE_CHONGDIANTA:
            this.hitBox = new Rect(this.x - 7, this.y - 20, 15, 15);
            break;
        case TYPE_DAODAN:
            this.hitBox = new Rect(this.x - 5, this.y - 12, 10, 24);
            break;
        case TYPE_DAHAMENG:
            this.hitBox = new Rect(this.x - 5, this.y - 12, 10, 24);
            break;
        case TYPE_MAOMAO:
            this.hitBox = new Rect(this.x - 6, this.y - 12, 13, 20);
            break;
        }

        // The id chosen here is used for all later drawing through SpriteBank.indexOf;
        // CHONGDIANTA, YUANCHENGTA and PAOPAOTA share one.
        switch (this.type)
        {
        case TYPE_ZONGLI:
            this.spriteId = 160;
            break;
        case TYPE_LINXICHANG:
            this.spriteId = 48;
            break;
        case TYPE_HAMENG:
            this.spriteId = 204;
            break;
        case TYPE_SIWANG:
            this.spriteId = 253;
            break;
        case TYPE_SHALOUCHEN:
        	this.spriteId = 37;
            break;
        case TYPE_JINKOU:
            this.spriteId = 35;
            break;
        case TYPE_AIHAOZHE:
        	this.spriteId = 36;
            break;
        case TYPE_CHONGDIANTA:        	
        case TYPE_YUANCHENGTA:
        case TYPE_PAOPAOTA:
        	this.spriteId = 44;
            break;
        case TYPE_DAODAN:
            this.spriteId = 47;
            break;
        case TYPE_MAOMAO:
        	this.spriteId = 26;
            break;
        case TYPE_DAHAMENG:
        	this.spriteId = 45;
            break;
        }

        try
        {
            // An exception while building this TileLayer is caught, so construction still
            // completes.
            new TileLayer(true, this.spriteId);
        }
        catch (Exception ignored)
        {
            return;
        }

    }

    /**
     * Leaves type 0, active false, hitBox null and spriteId 0.
     */
    public Unit() {
    }

    // Steps diagonally upward from (prevX, prevY) toward (x, y); true if a tile of kind 1-3 lies on the way.
    public final boolean hitsTileUpward()
    {
    	// distance is the larger axis distance, and the walk takes distance + 1 steps. Clamping
    	// holds each axis at the target once it is reached. When x equals prevX, neither walk runs
    	// and the result is false.
    	int i = 0;
        int distance;
        if (Math.abs(this.x - this.prevX) > Math.abs(this.y - this.prevY))
        {
            distance = Math.abs(this.x - this.prevX);
        }
        else
        {
            distance = Math.abs(this.y - this.prevY);
        }
        // Example: from (0,10) to (3,8), distance is 3 and the probes are (1,9), (2,8), (3,8),
        // (3,8). The starting tile is never tested. If the target lies below the start, the first
        // clamp pins probeY to y, so the walk runs along row y.
        int probeX = this.prevX;
        int probeY = this.prevY;
        if (this.x > this.prevX)
        {
            while (i <= distance)
            {
                probeX++;
                probeY--;
                if (probeX > this.x)
                {
                    probeX = this.x;
                }
                if (probeY < this.y)
                {
                    probeY = this.y;
                }
                switch (SceneRenderer2.tileAt(probeX, probeY))
                {
                case 1:
                case 2:
                case 3:
                        return true;
                }
                i++;
            }
        }

        if (this.x < this.prevX)
        {
            probeX = this.prevX;
            probeY = this.prevY;
            i = 0;
            while (i <= distance)
            {
                probeX--;
                probeY--;
                if (probeX < this.x)
                {
                    probeX = this.x;
                }
                if (probeY < this.y)
                {
                    probeY = this.y;
                }
                switch (SceneRenderer2.tileAt(probeX, probeY))
                {
                case 1:
                case 2:
                case 3:
                    return true;
                }
                i++;
            }
        }
        return false;
    }

    // Steps diagonally downward from (prevX, prevY) toward (x, y); true if a tile of kind 1-3 lies on the way.
    public final boolean hitsTileDownward()
    {
        // Uses the same step count and clamping as hitsTileUpward, with y increasing instead.
        int i = 0;
        int distance;
        if (Math.abs(this.x - this.prevX) > Math.abs(this.y - this.prevY))
        {
            distance = Math.abs(this.x - this.prevX);
        }
        else
        {
            distance = Math.abs(this.y - this.prevY);
        }

        int probeX = this.prevX;
        int probeY = this.prevY;
        if (this.x > this.prevX)
        {
            while (i <= distance)
            {
                probeX++;
                probeY++;
                if (probeX > this.x)
                {
                    probeX = this.x;
                }
                if (probeY > this.y)
                {
                    probeY = this.y;
                }
                switch (SceneRenderer2.tileAt(probeX, probeY))
                {
                case 1:
                case 2:
                case 3:
                    return true;
                }

                i++;
            }
        }
        // Example: from (5,0) to (2,1), distance is 3 and this walk probes (4,1), (3,1), (2,1),
        // (2,1).
        if (this.x < this.prevX)
        {
            probeX = this.prevX;
            probeY = this.prevY;
            i = 0;
            while (i <= distance)
            {
                probeX--;
                probeY++;
                if (probeX < this.x)
                {
                    probeX = this.x;
                }
                if (probeY > this.y)
                {
                    probeY = this.y;
                }
                switch (SceneRenderer2.tileAt(probeX, probeY))
                {
                case 1:
                case 2:
                case 3:
                    return true;
                }

                i++;
            }
        }
        return false;
    }

    /**
     * Chooses the starting frame only for types 1 to 4, and other types keep their current frame.
     * prevX, prevY, the screen position and the hit box stay unchanged until later calls.
     */
    public final void setPosition(boolean facingRight, int x, int y)
    {
    	this.facingRight = facingRight;
        this.x = x;
        this.y = y;
        switch (this.type)
        {
        case TYPE_ZONGLI:
            this.frame = 21;
            break;
        case TYPE_HAMENG:
            this.frame = 21;
            break;
        case TYPE_LINXICHANG:
        case TYPE_JINKOU:
            this.frame = -1;
            break;
        }
    }

    public final void updateScreenPosition()
    {
        // Screen position is the world position shifted by the camera and raised by the jump scroll.
        this.screenX = this.x + SceneRenderer.viewport.x;
        this.screenY = this.y + SceneRenderer.viewport.y - SceneRenderer.jumpScrollY;
        // hitBox is null for TYPE_SIWANG and for units made by the no-argument constructor. These
        // offsets must match the constructor's. The default case covers ZONGLI, SHALOUCHEN, JINKOU
        // and AIHAOZHE.
        if (this.hitBox != null)
            switch (this.type)
            {
            case TYPE_LINXICHANG:
            case TYPE_YUANCHENGTA:
            case TYPE_CHONGDIANTA:
            case TYPE_PAOPAOTA:
                this.hitBox.setPosition(this.x - 7, this.y - 20);
                break;
            case TYPE_HAMENG:
            case TYPE_DAODAN:
            case TYPE_DAHAMENG:
                this.hitBox.setPosition(this.x - 5, this.y - 12);
                break;
            case TYPE_MAOMAO:
                this.hitBox.setPosition(this.x - 6, this.y - 12);
                break;
            default:
                this.hitBox.setPosition(this.x - 10, this.y - 20);
                break;
            }
    }

    public final void act()
    {
        // Clearing first means the overlay appears only on the call that sets it.
        this.extraSpriteId = 0;
        this.extraX = 0;
        this.extraY = 0;
        switch (this.type)
        {
        case TYPE_HAMENG:
            // Uses the screen position from the previous update, so the overlay stays where the
            // unit was before this call's move.
            if (this.step == 2)
            {
                this.extraSpriteId = 205;
                this.extraX = this.screenX;
                this.extraY = this.screenY;
            }
            break;
        }

        // step starts at 0 and is incremented last, so walking types first move on the second
        // call: ZONGLI stays put on call 1, then moves 24 per call.
        switch (this.type)
        {
        case TYPE_ZONGLI:
            if (this.step > 0)// 移动
            	this.x += this.facingRight ? 24 : -24;
            break;
        case TYPE_HAMENG:
            switch (this.step)
            {
            case 1:
                this.frame = 22;
                break;
            default:
                this.frame = 21;
            }
            if (this.step > 0)// 移动
            	this.x += this.facingRight ? 24 : -24;
            break;
        case TYPE_CHONGDIANTA:
        case TYPE_YUANCHENGTA:
        	// Cycles frames 21, 22, 23, 24.
        	this.frame = this.step % 4 + 21;
            break;
        case TYPE_DAODAN:
            // Moves up 10 each call.
            this.y -= 10;
            break;
        case TYPE_DAHAMENG:
            // Holds each frame for two calls: steps 0-1 give 21, 2-3 give 22, 4-5 give 23, and
            // step 6 returns to 21.
            this.frame = this.step / 2 % 3 + 21;
            this.y -= 6;
            break;
        case TYPE_PAOPAOTA:
            this.frame = this.step % 4 + 21;
            // Moves 8 along angle, as computed by MathUtil, from the third call on.
            if (this.angle > 0)
            	if (this.step > 1){
	            	this.x += MathUtil.offsetX(this.angle, 8);
	                this.y += MathUtil.offsetY(this.angle, 8);
            	}
            break;
        }
        
        // The screen position and hit box are refreshed after the move, then step advances for the
        // next call.
        updateScreenPosition();
        this.step++;
    }

    public final void draw()
    {
        // Limits drawing to the top 240 x 190 area, then restores a 240 x 320 clip.
        Display2.graphics.setClip(0, 0, 240, 190);
        // Draws the base layer first, then the indexed frame on top.
        SpriteBank.sprites[SpriteBank.indexOf(this.spriteId)].drawLayer(this.facingRight, this.screenX, this.screenY);
        SpriteBank.sprites[SpriteBank.indexOf(this.spriteId)].drawLayerIndexed(this.facingRight, this.screenX, this.screenY, this.frame);
        Display2.graphics.setClip(0, 0, 240, 320);
    }

    public final void drawAll()
    {
    	// Unlike draw, no clip is set here. TYPE_DAHAMENG skips its body but still draws any
    	// overlay.
    	switch (this.type)
        {
        case TYPE_DAHAMENG:
            break;
        default:
            SpriteBank.sprites[SpriteBank.indexOf(this.spriteId)].drawLayer(this.facingRight, this.screenX, this.screenY);
            SpriteBank.sprites[SpriteBank.indexOf(this.spriteId)].drawLayerIndexed(this.facingRight, this.screenX, this.screenY, this.frame);
        }
        // The overlay uses the coordinates stored by act, not the current screen position.
        if (this.extraSpriteId > 0)
            SpriteBank.sprites[SpriteBank.indexOf(this.extraSpriteId)].drawLayer(this.facingRight, this.extraX, this.extraY);
    }
}
