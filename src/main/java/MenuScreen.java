public final class MenuScreen extends Actor {
	private AnimatedObject player;
	private boolean confirmed;
	private AnimatedObject selected;
	private Sprite pendingTarget;
	private Sprite cursor;

	public MenuScreen(int param) {
		super(param);
	}

	public final Sprite nextEntity() {
		Sprite sprite;
		if( (sprite = super.nextEntity()).state == 10 ) {
			this.player.playAnimation( 6 );
			this.player.flags |= 0x4000;
		} else {
			this.player.flags &= ~0x4000;
		}
		return sprite;
	}

	public final Sprite previousEntity() {
		Sprite sprite;
		if( (sprite = super.previousEntity()).state == 10 ) {
			this.player.playAnimation( 6 );
			this.player.flags |= 0x4000;
		} else {
			this.player.flags &= ~0x4000;
		}
		return sprite;
	}

	public final boolean handleEvent( Sprite source, int event, Object data, int keys ) {
		RICApp ricApp = RICApp.instance;
		if( ricApp.focusObject != this ) {
			if( ricApp.getTopObject().resourceId == 32784
					|| ricApp.getTopObject().resourceId == 36880 ) {
				if( this.player.hitPoints > 0 ) {
					if( this.cycleHead.state == 10 ) {
						((AnimatedObject)this.rightSoftKey).setFrame( 0x104 );
					} else {
						((AnimatedObject)this.rightSoftKey).setFrame( 0x23 );
					}
				} else {
					((AnimatedObject)this.rightSoftKey).setFrame( 0x23 );
				}
			}
		}
		switch( event ) {
			case 0:
				if( this.confirmed ) {
					this.player.loadFromBytes( ricApp.getCurrentProfileName(), false );
					if( this.cursor != null ) {
						this.cursor.setFrameIndex( ricApp.getContinues() );
					}
				} else {
					this.player.setFrame( 0xffffffff );
				}
				this.player.flags |= 0x44000;
				this.player.slotIndex = 6;
				this.player.playAnimation( 6 );
				break;
			case 4:
				if( ricApp.activeObjects.size > 0 && ricApp.getTopObject() == this ) {
					Sprite sprite1 = this.cycleHead;
					switch( sprite1.state ) {
						case 10:
							if( (keys & 0x41000) != 0 ) {
								if( this.canAfford() ) {
									this.nextEntity();
									this.refreshLinks();
									this.flags &= ~0x300000;
								}
								return false;
							} else if( (keys & 0xa0000) != 0 && this.player.hitPoints == 0 ) {
								if( !this.confirmed ) {
									ricApp.flushObjects();
									ricApp.pendingTransition = 2;
									return false;
								}
							} else if( (keys & 0x18000) == 0 ) {
								if( (keys & 0x80000) != 0 ) {
									keys &= ~0x80000;
									keys |= 0x20000;
								}
								this.player.handleEvent( this.player, event, null, keys );
								return false;
							}
							break;
						case 20:
						case 30:
						case 40:
							if( (keys & 0xa0000) != 0 ) {
								if( !this.confirmed ) {
									ricApp.flushObjects();
									ricApp.pendingTransition = 2;
									return false;
								}
							} else {
								switch( sprite1.state ) {
									case 20:
									{
										if( (keys & 0x41020) != 0 ) {
											if( ricApp.hasProfileBits() ) {
												SlotContainer container1;
												(container1 = new SlotContainer( 0x6010, 0xb8, this)).addKeyById( 16, 16 );
												container1.addKeyById( 15, 15 );
												ricApp.addObject( container1 );
											}
											return false;
										}
										break;
									}
									case 30:
									{
										if( (keys & 0x41020) != 0 ) {
											this.nextEntity();
											this.refreshLinks();
											this.flags &= ~0x300000;
											return false;
										} else if( (keys & 0x2010) != 0 ) {
											int i1 = this.cursor.frameIndex - 1;
											if( i1 < 0 ) {
												i1 = this.cursor.frameCount - 1;
											}
											this.cursor.setFrameIndex( i1 );
											return false;
										} else if( (keys & 0x45060) != 0 ) {
											int i1 = this.cursor.frameIndex + 1;
											if( i1 >= this.cursor.frameCount ) {
												i1 = 0;
											}
											this.cursor.setFrameIndex( i1 );
											return false;
										}
										break;
									}
									default:
										if( (keys & 0x41020) != 0 ) {
											if( this.player.hitPoints > 0 ) {
												if( ricApp.isNameUnused( this.player.item, this.player.hitPoints,
														!this.confirmed ) ) {
													if( this.confirmed ) {
														ricApp.setProfileName( this.player.item, this.player.hitPoints );
														ricApp.popObject();
													} else {
														ricApp.createProfile( this.player.item, this.player.hitPoints );
														ricApp.flushObjects();
														ricApp.pendingTransition = 4;
													}
													ricApp.setContinues( this.cursor.frameIndex);
												} else {
													ricApp.addObject( new PairLayout( 0xcb, -1, -1, -1 ) );
													this.nextEntity();
													this.refreshLinks();
												}
											} else {
												ricApp.addObject( new PairLayout( 0xca, -1, -1, -1 ) );
												this.nextEntity();
												this.refreshLinks();
											}
											return false;
										}
										break;
								}
							}
							break;
					}
				}
				break;
			case 0x12D:
				Sprite sprite2;
				switch( (sprite2 = (Sprite)data).state ) {
					case 20:
						this.confirmed = true;
						if( sprite2.tileId != 0 ) {
							this.pendingTarget = sprite2;
							if( !ricApp.hasProfileBits() ) {
								this.pendingTarget.flags |= 0x10;
							}
							break;
						}
						this.selected = (AnimatedObject)sprite2;
						if( !ricApp.hasProfileBits() ) {
							this.selected.setCursor( ricApp.resolveCursor( this.selected.anchorTop ) );
						}
						break;
					case 11:
						this.player = (AnimatedObject)sprite2;
						break;
					case 31:
						this.cursor = sprite2;
						break;
				}
				break;
			case 0x579:
				SlotContainer container2;
				switch( (container2 = (SlotContainer)source).slotId ) {
					case 0xb8:
						switch( keys ) {
							case 0x10:
								ricApp.popObject();
								break;
							case 0xf:
								ricApp.clearProfileBits();
								this.pendingTarget.flags |= 0x10;
								this.selected.setCursor( ricApp.resolveCursor( this.selected.anchorTop ) );
								ricApp.popObject();
								break;
						}
						this.nextEntity();
						this.refreshLinks();
						this.flags &= ~0x300000;
						break;
				}
				break;
		}
		return super.handleEvent( source, event, data, keys );
	}

	public final boolean canAfford() {
		RICApp ricApp = RICApp.instance;
		if( this.player.hitPoints > 0 ) {
			if( !ricApp.isNameUnused( this.player.item, this.player.hitPoints, !this.confirmed )) {
				ricApp.addObject( new PairLayout( 0xcb, -1, -1, -1 ) );
				return false;
			}
			return true;
		}
		ricApp.addObject( new PairLayout( 0xca, -1, -1, -1 ) );
		return false;
	}
}
