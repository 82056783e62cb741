package bowling;

// Base class for actors: holds sprite, hitbox, position and state.

abstract class Actor {

    public Sprite hitBox = null;

    // Visual representation
    public Animation sprite = null;

    // World position
    public short posX;
    public short posY;

    public short aimAngle;

    public byte flags;

    public short swing;

    // Offset from the position to the draw origin
    public short offsetX = 0;
    public short offsetY = 0;

    // Delay before state update kicks in
    public short frameTimer = 0;

    // Previous screen-space position and size
    public int screenX;
    public int screenY;
    public int savedWidth;
    public int savedHeight;

    // Current state & pending state
    protected byte state;
    protected byte nextState;

    public boolean stateChanged;

    public Actor() {}

    public void update() {
        stateChanged = false;
        // While the timer is still positive the whole update is skipped, including pending state
        // changes. Resetting to 0 keeps repeated decrements from drifting negative.
        if (--frameTimer > 0) return;
        frameTimer = 0;

        // capture previous position
        if (hitBox != null) {
            // The previous bounds are captured before the state switch and the hitbox resync, so
            // they describe last tick's placement.
            screenX = hitBox.x;
            screenY = hitBox.y;
            // These hold the hitbox width and height here. Without a hitbox they keep their old
            // values.
            savedWidth = hitBox.width;
            savedHeight = hitBox.height;
        } else {
            screenX = posX - offsetX;
            screenY = posY - offsetY;
        }

        // process pending state change
        if (state != nextState) {
            // This is true only during the update that applied the switch.
            stateChanged = true;
            state = nextState;
            enterState(state);
        }

        // sync collision box to new position
        if (hitBox != null) {
            hitBox.update();
            hitBox.x = (short)(posX - offsetX);
            hitBox.y = (short)(posY - offsetY);
        }

        // sync sprite draw origin
        if (sprite != null) {
            sprite.advance(true);
            sprite.posX = (short)(posX - offsetX);
            sprite.posY = (short)(posY - offsetY);
        }

        // This runs after enterState, so a new state gets its first update on the same tick.
        updateState();
    }

    // Deferred state change — takes effect on the next update
    public void requestState(byte newState) {
        nextState = newState;
        // Zeroing the timer lets the next update apply the change at once.
        frameTimer = 0;
    }

    public abstract void enterState(byte newState);
    public abstract void updateState();
}
