/**
 * Acts as a hazard sprite that destroys category-1 pieces it touches. With a resource (id 0 or
 * above), it animates through the superclass and its hit box is trimmed toward a target size.
 * Without one, it uses tileId as an elapsed-time counter, growing from nothing to the target size
 * over 650 ms and then setting flag bit 1. reset must supply the target size before update runs.
 */
public final class ShrinkingPiece extends Sprite {
	private int targetWidth;
	private int targetHeight;

	public ShrinkingPiece(int resourceId ) {
		super(resourceId, -1);
		this.flags |= 0x80;
		this.collisionMask = 1;
	}

	/**
	 * A resourced sprite restarts at frame 0. Otherwise the timer, size and offsets are zeroed so
	 * growth starts from nothing.
	 */
	public final void reset( int x, int y, int z, int width, int height ) {
		if( this.resourceId >= 0 ) {
			this.setFrameIndex( 0 );
		} else {
			this.tileId = 0;
			this.sizeX = 0;
			this.sizeY = 0;
			this.sizeZ = 0;
			this.originOffsetX = 0;
			this.originOffsetY = 0;
			this.offsetZ = 0;
		}
		this.setPosition( x, y, z );
		this.targetWidth = width;
		this.targetHeight = height;
	}

	public final void update( int elapsedMs ) {
		if( this.resourceId >= 0 ) {
			super.update( elapsedMs );
		} else if( this.tileId > 650 ) {
			this.flags |= 1;
		} else {
			// without a resource, grow to the target size over 650 ms
			this.tileId += elapsedMs;
			this.sizeX = this.targetWidth;
			this.sizeY = this.targetHeight;
			if( this.tileId < 650 ) {
				this.sizeX *= this.tileId;
				this.sizeX /= 650;
				this.sizeY *= this.tileId;
				this.sizeY /= 650;
			}
			this.originOffsetX = this.sizeX >> 1;
			this.originOffsetY = this.sizeY >> 1;
			this.setPosition( this.posX, this.posY, this.posZ );
		}
	}

	public final boolean overlaps( Sprite sprite ) {
		if( (sprite.collisionCategory & 1) != 0 ) {
			boolean flag = false;
			int left = this.boundLeft;
			int right = this.boundRight;
			int top = this.boundTop;
			int bottom = this.boundBottom;
			if( this.resourceId >= 0 ) {
				int dw = this.sizeX - this.targetWidth;
				int dh = this.sizeY - this.targetHeight;
				// On the last sequence frame, each box edge moves inward by half the size
				// difference, or outward if the sprite is smaller than the target. Earlier frames
				// only trim: size 40 with target 20 moves each edge 10 inward.
				if( this.frameOffset == this.getSequenceLength() - 1 ) {
					if( dw != 0 ) {
						dw >>= 1;
						left += dw;
						right -= dw;
					}
					if( dh != 0 ) {
						dh >>= 1;
						top += dh;
						bottom -= dh;
					}
				} else {
					if( dw > 0 ) {
						dw >>= 1;
						left += dw;
						right -= dw;
					}
					if( dh > 0 ) {
						dh >>= 1;
						top += dh;
						bottom -= dh;
					}
				}
			}
			if( right > sprite.boundLeft && sprite.boundRight > left && bottom > sprite.boundTop && sprite.boundBottom > top ) {
				flag = true;
			}
			if( flag ) {
				// Launched pieces of type 9 or 13 are spared.
				if( (sprite.flags & 8) != 0 ) {
					switch( sprite.tileId ) {
						case 9:
						case 0xd:
							return false;
					}
				}
				((Piece)sprite).destroy();
				return true;
			}
		}
		return false;
	}
}
