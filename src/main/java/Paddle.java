/**
 * A part of the player's paddle: its hull, its laser cannon or the surface
 * that the ball bounces off. Each part catches the falling capsules it
 * touches and gives their bonus.
 */
public final class Paddle extends Sprite {

    public Paddle(int resourceId) {
        super(resourceId, -1);
        // Category bit 4 marks a capsule.
        collisionMask = 4;
    }

    public boolean overlaps(Sprite capsule) {
        if ((capsule.collisionCategory & 4) != 0 && super.overlaps(capsule)) {
            capsule.flags |= 1;
            ((PlayScreen) layer).applyBonus(capsule.frameIndex);
            return true;
        }
        return false;
    }
}
