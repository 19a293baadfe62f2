/**
 * Runs the screen where a player types a profile name of up to six characters and picks a paddle
 * style, either to create a new profile or, in editing mode, to rename the current one. Child
 * entities report themselves through event 0x12D, and each is kept by its state: 11 is the name
 * field, 20 the reset entries, 31 the paddle preview. Registering any state-20 entity also
 * switches the screen into editing mode. Event 0 fills the name field, event 4 routes keys by the
 * state of the selected entity, and event 0x579 carries a confirmation dialog's answer. The name
 * field must be registered before events 0 or 4 arrive, because both use it without a null check.
 */
public final class MenuScreen extends Actor {
	private AnimatedObject nameField;
	private boolean editing;
	private AnimatedObject resetLabel;
	private Sprite resetItem;
	private Sprite paddlePreview;

	public MenuScreen(int resourceId) {
		super(resourceId);
	}

	/**
	 * Moves the selection through the superclass, then keeps name-field flag 0x4000 set only while
	 * the new selection has state 10, with the caret placed at position 6.
	 */
	public final Sprite nextEntity() {
		Sprite sprite;
		if( (sprite = super.nextEntity()).state == 10 ) {
			this.nameField.setCaret( 6 );
			this.nameField.flags |= 0x4000;
		} else {
			this.nameField.flags &= ~0x4000;
		}
		return sprite;
	}

	/**
	 * Mirrors nextEntity for backward movement, so bit 0x4000 stays correct whichever way the
	 * selection moves.
	 */
	public final Sprite previousEntity() {
		Sprite sprite;
		if( (sprite = super.previousEntity()).state == 10 ) {
			this.nameField.setCaret( 6 );
			this.nameField.flags |= 0x4000;
		} else {
			this.nameField.flags &= ~0x4000;
		}
		return sprite;
	}

	public final boolean handleEvent( Sprite source, int event, Object data, int keys ) {
		RICApp app = RICApp.instance;
		// When another object has focus and the top object is one of the two listed resources,
		// relabels the right soft key. It shows text 0x104 only when the name is non-empty and the
		// name row (state 10) is selected; in every other case it shows 0x23.
		if( app.focusObject != this ) {
			if( app.getTopObject().resourceId == 32784
					|| app.getTopObject().resourceId == 36880 ) {
				if( this.nameField.charCount > 0 ) {
					if( this.selection.state == 10 ) {
						((AnimatedObject)this.rightSoftKey).setTextById( 0x104 );
					} else {
						((AnimatedObject)this.rightSoftKey).setTextById( 0x23 );
					}
				} else {
					((AnimatedObject)this.rightSoftKey).setTextById( 0x23 );
				}
			}
		}
		switch( event ) {
			case 0:
				// When editing, the name field and the paddle frame are loaded from the current
				// profile; a new profile starts from text id 0xffffffff. In both cases the field
				// is capped at 6 characters with the caret at 6.
				if( this.editing ) {
					this.nameField.loadFromBytes( app.getCurrentProfileName(), false );
					if( this.paddlePreview != null ) {
						this.paddlePreview.setFrameIndex( app.getPaddleStyle() );
					}
				} else {
					this.nameField.setTextById( 0xffffffff );
				}
				this.nameField.flags |= 0x44000;
				this.nameField.maxLength = 6;
				this.nameField.setCaret( 6 );
				break;
			case 4:
				// Keys are handled only while this screen is the top object. Otherwise they go
				// straight to the superclass.
				if( app.activeObjects.size > 0 && app.getTopObject() == this ) {
					Sprite current = this.selection;
					switch( current.state ) {
						case 10:
							// Keys in mask 0x41000 on the name row validate the name through
							// checkName and move on only if it passes. Clearing 0x300000 on this
							// screen is repeated after every programmatic selection move below.
							if( (keys & 0x41000) != 0 ) {
								if( this.checkName() ) {
									this.nextEntity();
									this.refreshLinks();
									this.flags &= ~0x300000;
								}
								return false;
							} else if( (keys & 0xa0000) != 0 && this.nameField.charCount == 0 ) {
								if( !this.editing ) {
									app.flushObjects();
									app.pendingTransition = 2;
									return false;
								}
							} else if( (keys & 0x18000) == 0 ) {
								if( (keys & 0x80000) != 0 ) {
									keys &= ~0x80000;
									keys |= 0x20000;
								}
								this.nameField.handleEvent( this.nameField, event, null, keys );
								return false;
							}
							break;
						case 20:
						case 30:
						case 40:
							if( (keys & 0xa0000) != 0 ) {
								if( !this.editing ) {
									app.flushObjects();
									app.pendingTransition = 2;
									return false;
								}
							} else {
								switch( current.state ) {
									case 20:
									{
										if( (keys & 0x41020) != 0 ) {
											// Opens a two-key confirmation dialog with title 0xb8
											// only when hasProfileBits is true. Its answer comes
											// back as event 0x579 with the chosen key id in keys.
											if( app.hasProfileBits() ) {
												SlotContainer dialog;
												(dialog = new SlotContainer( 0x6010, 0xb8, this)).addKeyById( 16, 16 );
												dialog.addKeyById( 15, 15 );
												app.addObject( dialog );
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
											// Steps the preview one frame back, wrapping around:
											// with frameCount 4, frame 0 becomes -1 and then 3.
											int frame = this.paddlePreview.frameIndex - 1;
											if( frame < 0 ) {
												frame = this.paddlePreview.frameCount - 1;
											}
											this.paddlePreview.setFrameIndex( frame );
											return false;
										} else if( (keys & 0x45060) != 0 ) {
											// Steps one frame forward, wrapping: with frameCount
											// 4, frame 3 becomes 0.
											int frame = this.paddlePreview.frameIndex + 1;
											if( frame >= this.paddlePreview.frameCount ) {
												frame = 0;
											}
											this.paddlePreview.setFrameIndex( frame );
											return false;
										}
										break;
									}
									default:
										// Confirming on the last row requires a non-empty name
										// that isNameUnused accepts. Editing then renames and pops
										// this screen, while creating makes the profile, flushes
										// the stack and requests transition 4; the paddle style is
										// saved from the preview frame in both cases. A rejected
										// name shows message 0xcb and an empty one 0xca, each
										// followed by a selection move.
										if( (keys & 0x41020) != 0 ) {
											if( this.nameField.charCount > 0 ) {
												if( app.isNameUnused( this.nameField.chars, this.nameField.charCount,
														!this.editing ) ) {
													if( this.editing ) {
														app.setProfileName( this.nameField.chars, this.nameField.charCount );
														app.popObject();
													} else {
														app.createProfile( this.nameField.chars, this.nameField.charCount );
														app.flushObjects();
														app.pendingTransition = 4;
													}
													app.setPaddleStyle( this.paddlePreview.frameIndex);
												} else {
													app.addObject( new PairLayout( 0xcb, -1, -1, -1 ) );
													this.nextEntity();
													this.refreshLinks();
												}
											} else {
												app.addObject( new PairLayout( 0xca, -1, -1, -1 ) );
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
				Sprite entity;
				// State-20 entities with a non-zero tileId become the reset item, and the rest
				// become the reset label. Each is greyed (flag 0x10 or grey font) at once if the
				// profile has no bits to reset.
				switch( (entity = (Sprite)data).state ) {
					case 20:
						this.editing = true;
						if( entity.tileId != 0 ) {
							this.resetItem = entity;
							if( !app.hasProfileBits() ) {
								this.resetItem.flags |= 0x10;
							}
							break;
						}
						this.resetLabel = (AnimatedObject)entity;
						if( !app.hasProfileBits() ) {
							this.resetLabel.setFont( app.getGreyFont( this.resetLabel.font ) );
						}
						break;
					case 11:
						this.nameField = (AnimatedObject)entity;
						break;
					case 31:
						this.paddlePreview = entity;
						break;
				}
				break;
			case 0x579:
				// Handles the answer from the 0xb8 dialog. Key 0x10 just closes it, while key 0xf
				// clears the profile bits, greys both reset entries and closes it; after either,
				// the selection moves on.
				switch( ((SlotContainer)source).titleId ) {
					case 0xb8:
						switch( keys ) {
							case 0x10:
								app.popObject();
								break;
							case 0xf:
								app.clearProfileBits();
								this.resetItem.flags |= 0x10;
								this.resetLabel.setFont( app.getGreyFont( this.resetLabel.font ) );
								app.popObject();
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

	/**
	 * Returns true only for a non-empty name that isNameUnused accepts. The third argument is true
	 * when creating a profile. On failure it pushes message 0xcb for a rejected name or 0xca for
	 * an empty one.
	 */
	public final boolean checkName() {
		RICApp app = RICApp.instance;
		if( this.nameField.charCount > 0 ) {
			if( !app.isNameUnused( this.nameField.chars, this.nameField.charCount, !this.editing )) {
				app.addObject( new PairLayout( 0xcb, -1, -1, -1 ) );
				return false;
			}
			return true;
		}
		app.addObject( new PairLayout( 0xca, -1, -1, -1 ) );
		return false;
	}
}
