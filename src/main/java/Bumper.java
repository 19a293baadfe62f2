import javax.microedition.lcdui.Graphics;

/**
 * A shot of the paddle's laser cannon (kinds 0 and 2) or of a firing ball
 * (kind 1). It flies straight on and hits the first brick it meets.
 */
public final class Bumper extends Sprite {

    /** Damage a shot of each kind does to a brick; -1 breaks any brick at once. */
    private static final int[] POWER = { 5, 5, -1 };

    private static final int[] COLOR = { 0xFF4040, 0xFFA020, 0x40FFFF };

    private int kind;

    public Bumper(int resourceId) {
        super(resourceId, -1);
        collisionMask = 1;
    }

    /** Shoots a shot of {@code kind} from ({@code x}, {@code y}) in the direction {@code angle}. */
    public final void fire(int kind, int angle, int x, int y, int z) {
        this.kind = kind;
        setRotationFromAngle(angle);
        // The speed is 192 px in 12-bit fixed point.
        velocity = 786432;
        // The shot is a 2 × 6 px box with its origin at its centre, at (1, 3) px.
        originOffsetX = 4096;
        originOffsetY = 12288;
        setSize(8192, 24576, 0);
        setPosition(x, y, z);
        flags |= 0x100;
    }

    public boolean overlaps(Sprite brick) {
        // Only sprites with category bit 1 are bricks; the shot's flight direction goes along with
        // the hit.
        if ((brick.collisionCategory & 1) != 0 && Sprite.rectsOverlap(boundLeft, boundRight, boundTop, boundBottom,
                brick.boundLeft, brick.boundRight, brick.boundTop, brick.boundBottom)) {
            ((Piece) brick).takeHit(POWER[kind], direction[0], direction[1]);
            // Marks the shot with flag bit 1, the same bit Paddle sets on a caught capsule.
            flags |= 1;
            return true;
        }
        return false;
    }

    public void paint(Graphics g) {
        g.setColor(COLOR[kind]);
        // The layer offset is added before the shift to pixels.
        g.fillRect(boundLeft + layer.posX >> 12, boundTop + layer.posY >> 12, sizeX >> 12, sizeY >> 12);
    }
}
