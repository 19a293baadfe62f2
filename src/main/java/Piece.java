/**
 * Models a destructible piece on a PlayScreen. initialize maps the piece's resource id to a type
 * (kept in tileId), health and points, and takeHit applies damage with type-specific rules: type 8
 * launches a Ship, type 10 tries a kick, type 9 pairs with a partner, and type 13 is launched
 * instead of removed. update counts down waits, adds movement from linked sprites and consumes
 * queued slides, then destroys pieces that leave the play area. overlaps sweeps along the last
 * movement so fast pieces still collide. These methods share the flag bits: 1 is set on removal, 8
 * marks a launched piece, and 0x4000 marks a slide queued since the last update.
 */
public final class Piece extends Sprite {
	/**
	 * While positive, update subtracts elapsed milliseconds and hides path from the superclass
	 * update.
	 */
	private int waitTicks;
	/**
	 * Health represented by each damage frame of a type-2 piece, computed in setHealth.
	 */
	private int stepSize;
	/**
	 * Pending slide offset, with the milliseconds left to apply it.
	 */
	private int slideX;
	private int slideY;
	private int slideTime;
	/**
	 * Last update's displacement and its length, which overlaps uses for its sweep.
	 */
	private int moveDx;
	private int moveDy;
	private int moveDistance;

	public int health;
	public int maxHealth;
	public int points;
	public int bonusMask;

	public Piece(int resourceId, int altResourceId, int unused) {
		super(resourceId, altResourceId);
		this.collisionMask = 1;
	}

	/**
	 * Type 2 gets stepSize = ceil(health / frameCount); for example, 30 health over 4 frames gives
	 * 7 remainder 2, so 8. Type 14 returns with 0x8000 set, and every other type clears it.
	 */
	public final void setHealth( int i ) {
		this.maxHealth = i;
		this.health = i;
		switch( this.tileId ) {
			case 2:
				this.stepSize = this.health / this.frameCount;
				if( this.health % this.frameCount != 0 ) {
					this.stepSize++;
				}
				this.setFrameIndex( 0 );
				break;
			case 14:
				this.flags |= 0x8000;
				return;
		}
		this.flags &= ~0x8000;
	}

	/**
	 * Zeroing health first makes takeHit take the death path with damage 0. For type 13 this
	 * removes the piece rather than launching it.
	 */
	public final void destroy() {
		this.health = 0;
		this.takeHit( 0, 0, 0 );
	}

	public final boolean takeHit( int damage, int dirX, int dirY ) {
		if( this.layer == null ) {
			return false;
		}
		PlayScreen playScreen = (PlayScreen)this.layer;
		if( this.tileId == 0xe ) {
			return false;
		}
		// A piece whose owner has category 0x1000 spreads to that owner instead of taking damage.
		// Both are marked with bit 1, sound 8 plays and 5 points are added.
		if( this.owner != null && (this.owner.collisionCategory & 0x1000) != 0 ) {
			this.owner.updateFrameData( 0 );
			playScreen.spreadTo( this.owner, this );
			this.flags |= 1;
			this.flags &= ~0x8000;
			this.owner.flags |= 1;
			RICApp.instance.queueSound( 8 );
			playScreen.clearCheckTimer = 250;
			playScreen.score += 5;
			return true;
		}
		// Negative damage kills outright below. An unlaunched type 9 at frame 0 also destroys its
		// partner, but only if each piece targets the other.
		if( damage < 0 ) {
			if( this.tileId == 9 ) {
				if( (this.flags & 8) == 0 && this.frameIndex == 0 ) {
					this.flags |= 8;
					Piece partner = playScreen.findTarget( this );
					if( partner != null && partner != this && partner == playScreen.findTarget( partner ) ) {
						partner.flags |= 8;
						partner.destroy();
					}
				}
			}
		} else {

			// Positive damage is absorbed. Only a directed hit on frame 0 launches a Ship, counts
			// as 1 damage and switches to frame 1, so it cannot fire again until the frame is
			// reset.
			if( this.tileId == 8 ) {
				if( damage > 0 ) {
					damage = 0;
					if( (dirX != 0 || dirY != 0) && this.frameIndex == 0 ) {
						Ship ball = (Ship)playScreen.findActor(5332997, -1);
						if( ball != null ) {
							playScreen.addChild( ball );
							ball.reset();
							ball.setDirection( dirX, dirY );
							ball.velocity = playScreen.topSpeed;
							// Falls back to bounceSpeedUp when topSpeed is 0.
							if( ball.velocity == 0 ) {
								ball.velocity = playScreen.bounceSpeedUp;
							}
							// The larger side sets the spawn offset: size × direction >> 12, so a
							// size of 8192 with direction (4096, 0) puts the Ship 8192 to the
							// right.
							int size = this.sizeX;
							if( this.sizeY > size ) {
								size = this.sizeY;
							}
							// spawn the ship just outside this piece, along its direction
							ball.setPosition( this.posX + (int)(((long)size * (long)ball.direction[0]) >> 12),
									this.posY + (int)(((long)size * (long)ball.direction[1]) >> 12), 1064960 );
							ball.flags |= 0x2008;
							damage = 1;
							this.setFrameIndex( 1 );
						}
					}
				}
			} else if( this.tileId == 0xa ) {
				// Positive damage counts as 1 only when kickActor succeeds. Bit 0x20 is set only
				// for sequences with more than one frame.
				if( damage > 0 ) {
					damage = 0;
					if( playScreen.kickActor( this ) ) {
						if( this.getSequenceLength() > 1 ) {
							this.flags |= 0x20;
						}
						damage = 1;
					}
				}
			} else if( this.tileId == 9 ) {
				// An unlaunched type 9 toggles its frame on a hit, taking no damage. Turning to
				// frame 1 pairs it: self-targeting destroys it, while with a partner the same
				// resource sends both toward each other as mutual owners, and different resources
				// send them apart.
				if( (this.flags & 8) == 0 ) {
					if( this.frameIndex == 1 ) {
						this.setFrameIndex( 0 );
					} else {
						this.setFrameIndex( 1 );
						Sprite partner = playScreen.findTarget( this );
						if( partner == this ) {
							this.flags |= 8;
							this.destroy();
						} else if( partner != null ) {
							this.flags |= 8;
							partner.flags |= 8;
							this.linked = null;
							partner.linked = null;
							this.direction[0] = partner.posX - this.posX;
							this.direction[1] = partner.posY - this.posY;
							RICApp.normalizeVector( this.direction, this.direction );
							if( this.resourceId == partner.resourceId ) {
								partner.direction[0] = -this.direction[0];
								partner.direction[1] = -this.direction[1];
								this.owner = partner;
								partner.owner = this;
							} else {
								partner.direction[0] = this.direction[0];
								partner.direction[1] = this.direction[1];
								this.direction[0] = -this.direction[0];
								this.direction[1] = -this.direction[1];
							}
							this.velocity = 552960;
							partner.velocity = 552960;
						}
					}
					return false;
				}
				// A launched type 9 takes no positive damage.
				if( damage > 0 ) {
					damage = 0;
				}
			}
		}
		// Health at or below zero is not changed here. A type-12 piece starts at -1, so only
		// destroy can zero it.
		if( this.health > 0 ) {
			if( damage < 0 ) {
				this.health = 0;
			} else {
				this.health -= damage;
				if( this.health < 0 ) {
					this.health = 0;
				}
			}
		}
		if( this.health == 0 ) {
			// An owner with category 0x2000 is released and unlinked.
			if( this.owner != null && (this.owner.collisionCategory & 0x2000) != 0 ) {
				playScreen.releaseKey( this.owner );
				this.owner = null;
			}
			// A type-13 piece is removed only with damage 0 (destroy). Any other hit that empties
			// its health launches it below.
			if( this.tileId != 13 || damage == 0 ) {
				this.flags |= 1;
				this.flags &= ~0x8000;
				if( this.tileId == 9 && this.owner != null ) {
					this.owner.owner = null;
					this.owner = null;
				}
				playScreen.clearCheckTimer = 250;
				playScreen.score += this.points;
				// The drop point is clamped to the area horizontally and at the top only; for
				// example, x below areaLeft becomes areaLeft.
				int x = this.posX;
				int y = this.posY;
				if( x < playScreen.areaLeft ) {
					x = playScreen.areaLeft;
				} else if( x >= playScreen.areaRight ) {
					x = playScreen.areaRight;
				}
				if( y < playScreen.areaTop ) {
					y = playScreen.areaTop;
				}
				// A pooled actor becomes the drop when findActor returns one, carrying the piece
				// type in state and bonusMask in tileId. Frame 1 marks a kill by negative damage.
				// Otherwise spawnDrop creates the drop.
				Sprite drop = playScreen.findActor(1265678, -1);
				if( drop != null ) {
					drop.state = this.getTileId();
					drop.tileId = this.bonusMask;
					drop.setFrameIndex( damage < 0 ? 1 : 0 );
					drop.setPosition( x, y, 860160 );
					drop.flags |= 0x20;
					playScreen.addChild( drop );
				} else {
					playScreen.spawnDrop( this.tileId, this.bonusMask, x, y );
				}
				if( this.tileId == 11 ) {
					playScreen.removeKickers();
				}
				return true;
			}
			// Launches once. The direction comes from frameIndex when there are several frames,
			// otherwise from frameOffset; 2896 is 4096 × 0.7071 for the diagonals.
			if( (this.flags & 8) != 0 ) {
				return false;
			}
			this.flags |= 8;
			this.velocity = 552960;
			if( this.frameCount > 1 ) {
				switch( this.frameIndex ) {
					case 0:
						this.direction[0] = 4096;
						this.direction[1] = 0;
						break;
					case 1:
						this.direction[0] = -4096;
						this.direction[1] = 0;
						break;
					case 2:
						this.direction[0] = 0;
						this.direction[1] = -4096;
						break;
					case 3:
						this.direction[0] = 0;
						this.direction[1] = 4096;
						break;
				}
			} else {
				this.flags &= ~0x20;
				// eight compass directions as unit vectors in 12-bit fixed point
				switch( this.frameOffset ) {
					case 0:
						this.direction[0] = 0;
						this.direction[1] = -4096;
						break;
					case 1:
						this.direction[0] = 2896;
						this.direction[1] = -2896;
						break;
					case 2:
						this.direction[0] = 4096;
						this.direction[1] = 0;
						break;
					case 3:
						this.direction[0] = 2896;
						this.direction[1] = 2896;
						break;
					case 4:
						this.direction[0] = 0;
						this.direction[1] = 4096;
						break;
					case 5:
						this.direction[0] = -2896;
						this.direction[1] = 2896;
						break;
					case 6:
						this.direction[0] = -4096;
						this.direction[1] = 0;
						break;
					case 7:
						this.direction[0] = -2896;
						this.direction[1] = -2896;
						break;
				}
			}
			return false;
		}
		// Shows damage by frame. With stepSize 8 and 4 frames, health 30 shows frame 0, 17 shows
		// frame 1 ((16 / 8) = 2, so 3 - 2) and 1 shows frame 3.
		if( this.tileId == 2 ) {
			this.setFrameIndex( this.frameCount - 1 - (this.health - 1) / this.stepSize );
		}
		return false;
	}

	/**
	 * Replaces any pending slide. Setting 0x4000 blocks addSlide until the next update clears it.
	 */
	public final void setSlide( int moveX, int moveY, int durationMs ) {
		this.slideX = moveX;
		this.slideY = moveY;
		this.slideTime = durationMs;
		this.flags |= 0x4000;
	}

	/**
	 * Adds to the pending slide at most once between updates, and never after setSlide in the same
	 * frame.
	 */
	public final void addSlide( int moveX, int moveY, int durationMs ) {
		if( (this.flags & 0x4000) == 0 ) {
			this.slideX += moveX;
			this.slideY += moveY;
			this.slideTime += durationMs;
			this.flags |= 0x4000;
		}
	}

	/**
	 * Copies wait and slide state, including bit 0x4000, before the superclass copies its own
	 * state.
	 */
	public final void copyFrom( Piece other ) {
		this.waitTicks = other.waitTicks;
		if( (other.flags & 0x4000) != 0 ) {
			this.flags |= 0x4000;
		} else {
			this.flags &= ~0x4000;
		}
		this.slideX = other.slideX;
		this.slideY = other.slideY;
		this.slideTime = other.slideTime;
		super.copyStateFrom( other );
	}

	/**
	 * Applies only when the superclass returns 100 and collision category bit 1 is set. The
	 * defaults are 5 health and flag 0x10000, which some types clear; unknown resources become
	 * type 0 worth 1 point, and setHealth then derives the per-type state.
	 */
	public final int initialize( int mapToken ) {
		int result;
		if( (result = super.initialize( mapToken )) == 100 && (this.collisionCategory & 1) != 0 ) {
			this.flags |= 0x10000;
			this.health = 5;
			switch( this.resourceId ) {
				case 1048610:
					this.tileId = 1;
					this.points = 5;
					break;
				case 1056804:
					this.tileId = 4;
					this.points = 1;
					break;
				case 1089583:
					this.flags &= ~0x10000;
					this.tileId = 0xb;
					this.points = 10;
					break;
				case 1093667:
					this.tileId = 3;
					this.points = 1;
					break;
				case 1146917:
					this.flags &= ~0x10000;
					this.tileId = 0x5;
					this.health = 200;
					this.points = 20;
					break;
				case 1171497:
					this.tileId = 6;
					this.points = 5;
					break;
				case 1523757:
				case 1540140:
					this.tileId = 9;
					this.points = 5;
					break;
				case 1642544:
					this.flags &= ~0x10000;
					this.flags |= 8;
					this.tileId = 0xc;
					this.health = -1;
					this.points = 10;
					break;
				case 1892394:
					this.tileId = 2;
					this.health = 30;
					this.points = 5;
					break;
				case 2297899:
					this.flags &= ~0x10000;
					this.flags |= 0x200;
					this.flags |= 0x400;
					this.tileId = 8;
					this.health = 5;
					this.points = 5;
					break;
				case 2691121:
				case 4247602:
					this.tileId = 0xd;
					this.points = 5;
					break;
				case 3133486:
					this.flags &= ~0x10000;
					this.flags &= ~0x20;
					this.tileId = 0xa;
					this.health = 20;
					this.points = 5;
					break;
				case 6426930:
					this.tileId = 0xe;
					this.points = 100;
					break;
				default:
					this.tileId = 0;
					this.points = 1;
					break;
			}
			this.setHealth( this.health );
		}
		return result;
	}

	/**
	 * The superclass moves without a path during a wait. Movement from every sprite in the linked
	 * chain is then added to this piece's own.
	 */
	public final void update( int elapsedMs ) {
		PlayScreen playScreen = (PlayScreen)this.layer;
		int[] savedPath = this.path;
		boolean slideDone = false;
		if( this.waitTicks > 0 ) {
			this.waitTicks -= elapsedMs;
			this.path = null;
		}
		super.update( elapsedMs );
		this.path = savedPath;
		for( Sprite sprite1 = this.linked; sprite1 != null; sprite1 = sprite1.linked ) {
			this.moveX += sprite1.moveX;
			this.moveY += sprite1.moveY;
		}
		if( this.slideX != 0 || this.slideY != 0 || this.slideTime > 0 ) {
			this.flags &= ~0x4000;
			// Slides are applied in proportion to time. For example, an offset of 100 over 200 ms
			// with 50 ms elapsed moves 25 and leaves 75 over 150 ms; once time runs out, the
			// remainder is applied and slideDone is set.
			if( this.slideTime > elapsedMs ) {
				int stepX = ((this.slideX * elapsedMs) / this.slideTime);
				int stepY = ((this.slideY * elapsedMs) / this.slideTime);
				this.moveX += stepX;
				this.moveY += stepY;
				this.slideX -= stepX;
				this.slideY -= stepY;
				this.slideTime -= elapsedMs;
			} else {
				this.moveX += this.slideX;
				this.moveY += this.slideY;
				this.slideX = 0;
				this.slideY = 0;
				this.slideTime = 0;
				slideDone = true;
			}
		}
		this.setPosition( this.posX + this.moveX, this.posY + this.moveY, this.posZ );
		// An owner with category 0x2000 is carried by the same movement.
		if( this.owner != null && (this.owner.collisionCategory & 0x2000) != 0 ) {
			this.owner.setPosition( this.owner.posX + this.moveX, this.owner.posY + this.moveY, this.owner.posZ );
		}
		this.moveDx = this.posX - this.prevX;
		this.moveDy = this.posY - this.prevY;
		// length of this frame's movement, in 12-bit fixed point
		this.moveDistance = (int)(((long)this.moveDx * (long)this.moveDx + (long)this.moveDy * (long)this.moveDy) >> 12);
		if( this.moveDistance != 0 ) {
			this.moveDistance = RICApp.fixedSqrt( this.moveDistance );
		}
		// Unlaunched pieces, and types 12 and 1 always, are destroyed only when a slide just
		// finished leaving them wholly outside the area.
		if( (this.flags & 8) == 0 || this.tileId == 0xc || this.tileId == 1 ) {
			if( slideDone && (this.boundBottom <= playScreen.areaTop || this.boundRight <= playScreen.areaLeft
					|| this.boundLeft >= playScreen.areaRight || this.boundTop >= playScreen.areaBottom) ) {
				this.destroy();
			}
		} else {
			// For mutually owned type-9 pieces, the separation is compared with the one measured
			// one direction step back. If the separation grew on either axis they have passed each
			// other, and both are destroyed.
			if( this.tileId == 9 && this.owner != null && this.owner.owner == this ) {
				int dx = this.owner.posX - this.posX;
				int dy = this.owner.posY - this.posY;
				if( dx < 0 ) {
					dx = -dx;
				}
				if( dy < 0 ) {
					dy = -dy;
				}
				int backDx = this.owner.posX - (this.posX - this.direction[0]);
				int backDy = this.owner.posY - (this.posY - this.direction[1]);
				if( backDx < 0 ) {
					backDx = -backDx;
				}
				if( backDy < 0 ) {
					backDy = -backDy;
				}
				if( dx > backDx || dy > backDy ) {
					this.destroy();
					((Piece)this.owner).destroy();
					return;
				}
			}
			// A launched piece that no longer touches the clip region is destroyed.
			if( !playScreen.overlapsClip( this.boundLeft, this.boundRight, this.boundTop, this.boundBottom ) ) {
				this.destroy();
				return;
			}
			// Barrier rows are removed until the bottom edge is above barrierY or removeBarrierRow
			// refuses.
			while( this.boundBottom > playScreen.barrierY ) {
				if( !playScreen.removeBarrierRow() ) {
					break;
				}
			}
		}
	}

	/**
	 * Only category-1 sprites are tested, sampled every three quarters of the smaller side along
	 * the last movement. For example, sides 16 and 24 give a step of 12, so a distance of 40 is
	 * sampled at 0, 12, 24 and 36; the position is restored afterwards.
	 */
	public final boolean overlaps( Sprite sprite ) {
		if( (this.collisionCategory & 1) == 0 ) {
			return super.overlaps( sprite );
		}
		if( (sprite.collisionCategory & 1) != 0 ) {
			boolean hit = false;
			if( this.moveDistance > 0 ) {
				int step;
				if( (step = this.sizeX) > this.sizeY ) {
					step = this.sizeY;
				}
				step *= 3;
				step >>= 2;
				int savedX = this.posX;
				int savedY = this.posY;
				// sweep along the movement path so fast pieces do not skip over others
				for( int dist = 0; dist < this.moveDistance; dist += step ) {
					this.setPosition( this.prevX + (int)(((long)this.moveDx * (long)dist) / (long)this.moveDistance),
							this.prevY + (int)(((long)this.moveDy * (long)dist) / (long)this.moveDistance), this.posZ );
					if( super.overlaps( sprite ) ) {
						hit = true;
						break;
					}
				}
				this.setPosition( savedX, savedY, this.posZ );
			}
			if( !hit ) {
				hit = super.overlaps( sprite );
			}
			if( hit ) {
				// Type 1 destroys only itself. Any other type destroys itself if the other piece
				// is launched, then falls through to destroy the other, as type 12 does. Type 13
				// dies against type 12; against an unlaunched type 13 it dies and strikes the
				// other with that piece's full health in its own direction.
				switch( this.tileId ) {
					case 1:
						this.destroy();
						break;
					default:
						if( (sprite.flags & 8) != 0 ) {
							this.destroy();
						}
					case 0xc:
						((Piece)sprite).destroy();
						break;
					case 0xd:
						switch( sprite.tileId ) {
							case 0xc:
								this.destroy();
								return true;
							case 0xd:
								if( (sprite.flags & 8) == 0 ) {
									this.destroy();
									((Piece)sprite).takeHit( ((Piece)sprite).health,
											sprite.direction[0], sprite.direction[1] );
								}
								return true;
							default:
								((Piece)sprite).destroy();
								return true;
						}
				}
				return true;
			}
		}
		return false;
	}

	public final boolean handleEvent( Sprite sprite, int event, Object obj, int animId ) {
		switch( event ) {
			// Event 0xc9 clears the 0x20 bit that a successful kick set on a type-10 piece.
			case 0xc9:
				if( this.tileId == 0xa ) {
					this.flags &= ~0x20;
				}
				break;
		}
		return super.handleEvent( sprite, event, obj, animId );
	}

}
