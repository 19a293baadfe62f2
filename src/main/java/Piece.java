public final class Piece extends Sprite {
	private int waitTicks;
	private int stepSize;
	private int slideX;
	private int slideY;
	private int slideFrames;
	private int moveDx;
	private int moveDy;
	private int moveDistance;

	public int movesLeft;
	public int moves;
	public int points;
	public int kind;

	public Piece(int resourceId, int posX, int posY) {
		super(resourceId, posX);
		this.scratchX = 1;
	}

	public final void setMoves( int i ) {
		this.moves = i;
		this.movesLeft = i;
		switch( this.tileId ) {
			case 2:
				this.stepSize = this.movesLeft / this.frameCount;
				if( this.movesLeft % this.frameCount != 0 ) {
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

	public final void stop() {
		this.movesLeft = 0;
		this.tryMove( 0, 0, 0 );
	}

	public final boolean tryMove( int moveValue, int dirX, int dirY ) {
		if( this.layer == null ) {
			return false;
		}
		PlayScreen playScreen = (PlayScreen)this.layer;
		if( this.tileId == 0xe ) {
			return false;
		}
		if( this.owner != null && (this.owner.scratchY & 0x1000) != 0 ) {
			this.owner.updateFrameData( 0 );
			playScreen.spreadTo( this.owner, this );
			this.flags |= 1;
			this.flags &= ~0x8000;
			this.owner.flags |= 1;
			RICApp.instance.queueSong( 8 );
			playScreen.pauseTimer = 250;
			playScreen.score += 5;
			return true;
		}
		if( moveValue < 0 ) {
			if( this.tileId == 9 ) {
				if( (this.flags & 8) == 0 && this.frameIndex == 0 ) {
					this.flags |= 8;
					Piece piece1 = playScreen.findTarget( this );
					if( piece1 != null && piece1 != this && piece1 == playScreen.findTarget( piece1 ) ) {
						piece1.flags |= 8;
						piece1.stop();
					}
				}
			}
		} else {

			if( this.tileId == 8 ) {
				if( moveValue > 0 ) {
					moveValue = 0;
					if( (dirX != 0 || dirY != 0) && this.frameIndex == 0 ) {
						Ship ship1 = (Ship)playScreen.findActor(5332997, -1);
						if( ship1 != null ) {
							playScreen.addChild( ship1 );
							ship1.reset();
							ship1.setScale( dirX, dirY );
							((Sprite)ship1).velocity = playScreen.cameraTarget;
							if( ((Sprite)ship1).velocity == 0 ) {
								((Sprite)ship1).velocity = playScreen.defaultLimit;
							}
							int i2 = this.sizeX;
							if( this.sizeY > i2 ) {
								i2 = this.sizeY;
							}
							// spawn the ship just outside this piece, along its direction
							ship1.setPosition( this.posX + (int)(((long)i2 * (long)ship1.scale[0]) >> 12),
									this.posY + (int)(((long)i2 * (long)ship1.scale[1]) >> 12), 1064960 );
							ship1.flags |= 0x2008;
							moveValue = 1;
							this.setFrameIndex( 1 );
						}
					}
				}
			} else if( this.tileId == 0xa ) {
				if( moveValue > 0 ) {
					moveValue = 0;
					if( playScreen.kickActor( this ) ) {
						if( this.getSequenceLength() > 1 ) {
							this.flags |= 0x20;
						}
						moveValue = 1;
					}
				}
			} else if( this.tileId == 9 ) {
				if( (this.flags & 8) == 0 ) {
					if( this.frameIndex == 1 ) {
						this.setFrameIndex( 0 );
					} else {
						this.setFrameIndex( 1 );
						Sprite sprite1 = playScreen.findTarget( this );
						if( sprite1 == this ) {
							this.flags |= 8;
							this.stop();
						} else if( sprite1 != null ) {
							this.flags |= 8;
							sprite1.flags |= 8;
							this.linked = null;
							sprite1.linked = null;
							this.scale[0] = sprite1.posX - this.posX;
							this.scale[1] = sprite1.posY - this.posY;
							RICApp.normalizeVector( this.scale, this.scale );
							if( this.resourceId == sprite1.resourceId ) {
								sprite1.scale[0] = -this.scale[0];
								sprite1.scale[1] = -this.scale[1];
								this.owner = sprite1;
								sprite1.owner = this;
							} else {
								sprite1.scale[0] = this.scale[0];
								sprite1.scale[1] = this.scale[1];
								this.scale[0] = -this.scale[0];
								this.scale[1] = -this.scale[1];
							}
							this.velocity = 552960;
							sprite1.velocity = 552960;
						}
					}
					return false;
				}
				if( moveValue > 0 ) {
					moveValue = 0;
				}
			}
		}
		if( this.movesLeft > 0 ) {
			if( moveValue < 0 ) {
				this.movesLeft = 0;
			} else {
				this.movesLeft -= moveValue;
				if( this.movesLeft < 0 ) {
					this.movesLeft = 0;
				}
			}
		}
		if( this.movesLeft == 0 ) {
			if( this.owner != null && (this.owner.scratchY & 0x2000) != 0 ) {
				playScreen.releaseActor( this.owner );
				this.owner = null;
			}
			if( this.tileId != 13 || moveValue == 0 ) {
				this.flags |= 1;
				this.flags &= ~0x8000;
				if( this.tileId == 9 && this.owner != null ) {
					this.owner.owner = null;
					this.owner = null;
				}
				playScreen.pauseTimer = 250;
				playScreen.score += this.points;
				int i2 = this.posX;
				int i3 = this.posY;
				if( i2 < playScreen.originX2 ) {
					i2 = playScreen.originX2;
				} else if( i2 >= playScreen.boundsRight ) {
					i2 = playScreen.boundsRight;
				}
				if( i3 < playScreen.originY2 ) {
					i3 = playScreen.originY2;
				}
				Sprite won1 = playScreen.findActor(1265678, -1);
				if( won1 != null ) {
					won1.state = this.getTileId();
					won1.tileId = this.kind;
					won1.setFrameIndex( moveValue < 0 ? 1 : 0 );
					won1.setPosition( i2, i3, 860160 );
					won1.flags |= 0x20;
					playScreen.addChild( won1 );
				} else {
					playScreen.handleTouch( this.tileId, this.kind, i2, i3 );
				}
				if( this.tileId == 11 ) {
					playScreen.flagGoals();
				}
				return true;
			}
			if( (this.flags & 8) != 0 ) {
				return false;
			}
			this.flags |= 8;
			this.velocity = 552960;
			if( this.frameCount > 1 ) {
				switch( this.frameIndex ) {
					case 0:
						this.scale[0] = 4096;
						this.scale[1] = 0;
						break;
					case 1:
						this.scale[0] = -4096;
						this.scale[1] = 0;
						break;
					case 2:
						this.scale[0] = 0;
						this.scale[1] = -4096;
						break;
					case 3:
						this.scale[0] = 0;
						this.scale[1] = 4096;
						break;
				}
			} else {
				this.flags &= ~0x20;
				// eight compass directions as unit vectors in 12-bit fixed point
				switch( this.frameOffset ) {
					case 0:
						this.scale[0] = 0;
						this.scale[1] = -4096;
						break;
					case 1:
						this.scale[0] = 2896;
						this.scale[1] = -2896;
						break;
					case 2:
						this.scale[0] = 4096;
						this.scale[1] = 0;
						break;
					case 3:
						this.scale[0] = 2896;
						this.scale[1] = 2896;
						break;
					case 4:
						this.scale[0] = 0;
						this.scale[1] = 4096;
						break;
					case 5:
						this.scale[0] = -2896;
						this.scale[1] = 2896;
						break;
					case 6:
						this.scale[0] = -4096;
						this.scale[1] = 0;
						break;
					case 7:
						this.scale[0] = -2896;
						this.scale[1] = -2896;
						break;
				}
			}
			return false;
		}
		if( this.tileId == 2 ) {
			int i2 = (this.movesLeft - 1) / this.stepSize;
			this.setFrameIndex( this.frameCount - 1 - i2 );
		}
		return false;
	}

	public final void setSlide( int moveX, int moveY, int durationMs ) {
		this.slideX = moveX;
		this.slideY = moveY;
		this.slideFrames = durationMs;
		this.flags |= 0x4000;
	}

	public final void addSlide( int moveX, int moveY, int durationMs ) {
		if( (this.flags & 0x4000) == 0 ) {
			this.slideX += moveX;
			this.slideY += moveY;
			this.slideFrames += durationMs;
			this.flags |= 0x4000;
		}
	}

	public final void copyFrom( Piece other ) {
		this.waitTicks = other.waitTicks;
		if( (other.flags & 0x4000) != 0 ) {
			this.flags |= 0x4000;
		} else {
			this.flags &= ~0x4000;
		}
		this.slideX = other.slideX;
		this.slideY = other.slideY;
		this.slideFrames = other.slideFrames;
		super.copyStateFrom( other );
	}

	public final int initialize( int mapToken ) {
		int tile;
		if( (tile = super.initialize( mapToken )) == 100 && (this.scratchY & 1) != 0 ) {
			this.flags |= 0x10000;
			this.movesLeft = 5;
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
					this.movesLeft = 200;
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
					this.movesLeft = -1;
					this.points = 10;
					break;
				case 1892394:
					this.tileId = 2;
					this.movesLeft = 30;
					this.points = 5;
					break;
				case 2297899:
					this.flags &= ~0x10000;
					this.flags |= 0x200;
					this.flags |= 0x400;
					this.tileId = 8;
					this.movesLeft = 5;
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
					this.movesLeft = 20;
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
			this.setMoves( this.movesLeft );
		}
		return tile;
	}

	public final void update( int elapsedMs ) {
		PlayScreen playScreen = (PlayScreen)this.layer;
		int[] splitBuffer = this.path;
		boolean flag = false;
		if( this.waitTicks > 0 ) {
			this.waitTicks -= elapsedMs;
			this.path = null;
		}
		super.update( elapsedMs );
		this.path = splitBuffer;
		for( Sprite sprite1 = this.linked; sprite1 != null; sprite1 = sprite1.linked ) {
			this.moveX += sprite1.moveX;
			this.moveY += sprite1.moveY;
		}
		if( this.slideX != 0 || this.slideY != 0 || this.slideFrames > 0 ) {
			this.flags &= ~0x4000;
			if( this.slideFrames > elapsedMs ) {
				int i2 = ((this.slideX * elapsedMs) / this.slideFrames);
				int i3 = ((this.slideY * elapsedMs) / this.slideFrames);
				this.moveX += i2;
				this.moveY += i3;
				this.slideX -= i2;
				this.slideY -= i3;
				this.slideFrames -= elapsedMs;
			} else {
				this.moveX += this.slideX;
				this.moveY += this.slideY;
				this.slideX = 0;
				this.slideY = 0;
				this.slideFrames = 0;
				flag = true;
			}
		}
		this.setPosition( this.posX + this.moveX, this.posY + this.moveY, this.posZ );
		if( this.owner != null && (this.owner.scratchY & 0x2000) != 0 ) {
			this.owner.setPosition( this.owner.posX + this.moveX, this.owner.posY + this.moveY, this.owner.posZ );
		}
		this.moveDx = this.posX - this.prevX;
		this.moveDy = this.posY - this.prevY;
		// length of this frame's movement, in 12-bit fixed point
		this.moveDistance = (int)(((long)this.moveDx * (long)this.moveDx + (long)this.moveDy * (long)this.moveDy) >> 12);
		if( this.moveDistance != 0 ) {
			this.moveDistance = RICApp.isqrt( this.moveDistance );
		}
		if( (this.flags & 8) == 0 || this.tileId == 0xc || this.tileId == 1 ) {
			if( flag && (this.boundBottom <= playScreen.originY2 || this.boundRight <= playScreen.originX2
					|| this.boundLeft >= playScreen.boundsRight || this.boundTop >= playScreen.boundsBottom) ) {
				this.stop();
			}
		} else {
			if( this.tileId == 9 && this.owner != null && this.owner.owner == this ) {
				int i2 = this.owner.posX - this.posX;
				int i3 = this.owner.posY - this.posY;
				if( i2 < 0 ) {
					i2 = -i2;
				}
				if( i3 < 0 ) {
					i3 = -i3;
				}
				int i4 = this.owner.posX - (this.posX - this.scale[0]);
				int i5 = this.owner.posY - (this.posY - this.scale[1]);
				if( i4 < 0 ) {
					i4 = -i4;
				}
				if( i5 < 0 ) {
					i5 = -i5;
				}
				if( i2 > i4 || i3 > i5 ) {
					this.stop();
					((Piece)this.owner).stop();
					return;
				}
			}
			if( !playScreen.overlapsClip( this.boundLeft, this.boundRight, this.boundTop, this.boundBottom ) ) {
				this.stop();
				return;
			}
			while( this.boundBottom > playScreen.scrollY ) {
				if( !playScreen.advanceTimer() ) {
					break;
				}
			}
		}
	}

	public final boolean overlaps( Sprite sprite ) {
		if( (this.scratchY & 1) == 0 ) {
			return super.overlaps( sprite );
		}
		if( (sprite.scratchY & 1) != 0 ) {
			boolean flag = false;
			if( this.moveDistance > 0 ) {
				int i2;
				if( (i2 = this.sizeX) > this.sizeY ) {
					i2 = this.sizeY;
				}
				i2 *= 3;
				i2 >>= 2;
				int i3 = this.posX;
				int i4 = this.posY;
				// sweep along the movement path so fast pieces do not skip over others
				for( int i5 = 0; i5 < this.moveDistance; i5 += i2 ) {
					this.setPosition( this.prevX + (int)(((long)this.moveDx * (long)i5) / (long)this.moveDistance),
							this.prevY + (int)(((long)this.moveDy * (long)i5) / (long)this.moveDistance), this.posZ );
					if( super.overlaps( sprite ) ) {
						flag = true;
						break;
					}
				}
				this.setPosition( i3, i4, this.posZ );
			}
			if( !flag ) {
				flag = super.overlaps( sprite );
			}
			if( flag ) {
				switch( this.tileId ) {
					case 1:
						this.stop();
						break;
					default:
						if( (sprite.flags & 8) != 0 ) {
							this.stop();
						}
					case 0xc:
						((Piece)sprite).stop();
						break;
					case 0xd:
						switch( sprite.tileId ) {
							case 0xc:
								this.stop();
								return true;
							case 0xd:
								if( (sprite.flags & 8) == 0 ) {
									this.stop();
									((Piece)sprite).tryMove( ((Piece)sprite).movesLeft,
											((Piece)sprite).scale[0], ((Piece)sprite).scale[1] );
								}
								return true;
							default:
								((Piece)sprite).stop();
								return true;
						}
				}
				return true;
			}
		}
		return false;
	}

	public final boolean handleEvent( Sprite sprite, int param, Object obj, int animId ) {
		switch( param ) {
			case 0xc9:
				if( this.tileId == 0xa ) {
					this.flags &= ~0x20;
				}
				break;
		}
		return super.handleEvent( sprite, param, obj, animId );
	}

}
