package bowling;

class Bowler extends Actor {

    public int shiftX; // horizontal offset from default position
    public int shiftY = 0;

    public Bowler() {
        state = 0;
        nextState = 0;

        // draw origin is 25px left and 27px above the position
        offsetX = 25;
        offsetY = 27;

        // starting position
        posX = 88;
        posY = 195;
    }

    public void createSprite() {
        sprite = new Animation('\0', '\0');
        sprite.setAnim('\0', '\0');
    }

    public void updateState() {
        switch (state) {
            default:
                return;

            case 1:
                // process movement keys
                byte animState = sprite.phase;
                if ((BowlingGame.keyLeftHeld || BowlingGame.keyRightHeld) && animState == 0) {
                    if (BowlingGame.buttonState == 4) {
                        sprite.setAnim('\0', '\u0002');
                    } else {
                        sprite.setAnim('\0', '\u0001');
                    }
                }

                if (animState == 1 || animState == 2) {
                    // move bowler while walk animation is playing
                    int speed = 0;
                    if (BowlingGame.keyLeftHeld) speed -= 2;
                    if (BowlingGame.keyRightHeld) speed += 2;

                    posX += speed;

                    // clamp horizontal position
                    if (posX > 161) {
                        posX = 161;
                    } else if (posX < 16) {
                        posX = 16;
                    }

                    shiftX = posX - 88;
                }

                // stop walking if both keys released
                if (!BowlingGame.keyLeftHeld && !BowlingGame.keyRightHeld && sprite.phase != 0) {
                    sprite.setAnim('\0', '\0');
                }
                break;

            case 3:
                // wait for the animation to finish, then switch to state 4
                if (sprite.finished) {
                    requestState((byte)4);
                }
                break;

            case 4:
                // restart animation 4 once it has finished
                if (sprite.phase == 4 && sprite.finished) {
                    sprite.setAnim('\0', '\u0004');
                }
                break;

            case 5:
                // wait for the animation to finish, then switch to state 6
                if (sprite.finished) {
                    requestState((byte)6);
                }
                break;
        }
    }

    public void enterState(byte newState) {
        switch (newState) {
            case 0:
                sprite.finished = false;
                break;

            case 1:
                shiftX = posX - 88;
                sprite.setAnim('\0', '\0');
                break;

            case 2:
                sprite.setAnim('\0', '\0');
                break;

            case 3:
                sprite.state = 3;
                sprite.looping = false;
                break;

            case 4:
                sprite.setAnim('\0', '\u0004');
                sprite.looping = true;
                break;

            case 5:
                sprite.setAnim('\0', '\u0004');
                break;

            case 6:
                sprite.setAnim('\0', '\u0007');
                break;

            case 7:
                sprite.setAnim('\0', '\u0005');
                break;
        }
    }
}
