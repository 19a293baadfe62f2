//Controller for Menu Screen
public final class MenuController extends Actor {

	private AnimatedObject leftLabel;
	private Sprite leftItem;
	private AnimatedObject rightLabel;
	private Sprite rightItem;
	private boolean editMode;

	public MenuController(boolean editMode) {
		super(12304);
		this.editMode = editMode;
	}

	public final boolean handleEvent(Sprite items, int index, Object itemm,
			int actor) {
		RICApp rICApp = RICApp.instance;
		switch (index) {
		case 0:
		case 7:
			AnimatedObject mainTitle;
			if ((mainTitle = (AnimatedObject) (AnimatedObject) this
					.findEntityById(1001)) != null) {
				if (rICApp.hasFlag(1))
					mainTitle.setFrame(11);
				else
					mainTitle.setFrame(10);
			}
			Object eraseButtons;
			((Sprite) (eraseButtons = (AnimatedObject) this.findEntityById(1003))).flags
					&= -3;
			AnimatedObject eraseNo;
			if ((eraseNo = (AnimatedObject) this.findEntityById(1002)) != null) {
				if (rICApp.hasFlag(8))
					eraseNo.setFrame(11);
				else
					eraseNo.setFrame(10);
			}
			rICApp.initDefaultRecord();
			break;

		case 4:
			if (rICApp.activeObjects.size > 0
					&& rICApp.getTopObject() == this) {
				SlotContainer keyMenu;
				int itemState = this.cycleHead.state;
				// Label belonging to the selected item
				AnimatedObject mainMenu = (AnimatedObject) this
						.findEntityById(itemState + 1000);
				switch (itemState) {
				case 1:
					if ((actor & 0x47070) != 0 && mainMenu != null) {
						if (rICApp.hasFlag(1)) {
							mainMenu.setFrame(10);
							rICApp.clearFlag(1);
							rICApp.flushConnection();
							rICApp.stopSong();
						} else {
							mainMenu.setFrame(11);
							rICApp.setFlag(1);
							rICApp.startSong(0);
						}
					}
					break;

				case 2:
					if ((actor & 0x47070) != 0 && mainMenu != null) {
						if (rICApp.hasFlag(8)) {
							mainMenu.setFrame(10);
							rICApp.clearFlag(8);
						} else {
							mainMenu.setFrame(11);
							rICApp.setFlag(8);
						}
					}
					break;

				case 4:
					if ((actor & 0x41020) != 0
							&& rICApp.getSlotValue(0) >= 0) {

						keyMenu = new SlotContainer(24592, 177, this);
						for (int count = 0; count < 5
								&& rICApp.getSlotValue(count) >= 0; count++) {
							String string = new String(
									rICApp.getProfileName(rICApp
											.getSlotValue(count)));
							keyMenu.addKey(string,
									rICApp.getSlotValue(count));
						}
						rICApp.addObject(keyMenu);

					}

					break;

				case 5:
					if ((actor & 0x41020) != 0
							&& rICApp.getSlotValue(0) >= 0) {

						keyMenu = new SlotContainer(24592, 180, this);
						for (int count = 0; count < 5
								&& rICApp.getSlotValue(count) >= 0; count++) {
							String string = new String(
									rICApp.getProfileName(rICApp
											.getSlotValue(count)));
							keyMenu.addKey(string,
									rICApp.getSlotValue(count));
						}
						rICApp.addObject(keyMenu);

					}

					break;

				case 6:
					if ((actor & 0x41020) != 0) {
						keyMenu = new SlotContainer(24592, 257, this);
						keyMenu.addKeyById(15, 15); // Yes
						keyMenu.addKeyById(16, 16); // No
						rICApp.addObject(keyMenu);
					}
					break;
				}

			}
			break;

		case 301:
			Sprite item = (Sprite) itemm;
			switch (item.state) {
			case 3:
				if (item.tileId != 0) {
					item.flags |= 0x10;
					item.flags &= -3;
				} else {
					item.flags &= -3;
				}
				break;

			case 4:
				if (!editMode) {
					item.tileId = 0;
					item.flags |= 1;
				} else {
					if (item.tileId != 0) {
						leftItem = item;
						if (rICApp.getSlotValue(0) < 0)
							leftItem.flags |= 0x10;

					} else {
						leftLabel = (AnimatedObject) item;
						if (rICApp.getSlotValue(0) < 0)
							leftLabel
							.setCursor(rICApp.resolveCursor(leftLabel.anchorTop));
					}
				}
				break;
			case 5:// 'Erase'
				if (!editMode) {
					item.tileId = 0;
					item.flags |= 1;
				} else {
					if (item.tileId != 0) {
						rightItem = item;
						if (rICApp.getSlotValue(0) < 0)
							rightItem.flags |= 0x10;
					} else {
						rightLabel = (AnimatedObject) item;
						if (rICApp.getSlotValue(0) < 0)
							rightLabel.setCursor(rICApp.resolveCursor(rightLabel.anchorTop));
					}
				}
				break;

			}
			break;
		case 1401:
			SlotContainer keyMenu;
			switch (((SlotContainer) items).slotId) {
			case 177:
				if (0 <= actor && actor < 5) {
					rICApp.popObject();
					rICApp.setCurrentProfile(actor);
					rICApp.addObject(new MenuScreen(36880));
				}
				break;

			case 180:
				if (0 <= actor && actor < 5) {
					rICApp.popObject(); // Remove current key container

					keyMenu = new SlotContainer(24592, 181, this);
					keyMenu.addKeyById(16, -1); // No
					keyMenu.addKeyById(15, actor); // Yes
					rICApp.addObject(keyMenu);
				}
				break;

			case 181:
				if (0 <= actor && actor < 5) {
					rICApp.deleteProfile(actor);
					if (rICApp.getSlotValue(0) < 0) {
						leftItem.flags |= 0x10;
						leftLabel.setCursor(rICApp.resolveCursor(leftLabel.anchorTop));
						rightItem.flags |= 0x10;
						rightLabel.setCursor(rICApp.resolveCursor(rightLabel.anchorTop));
						nextEntity();
						refreshLinks();
						flags &= -3145729;
					}
					rICApp.popObject(); // Remove erase confirmation
				}
				break;

			case 257:
				if (actor == 15) {
					rICApp.popObject();
					// Quit game
					RICApp.getInstance().setCurrentSlot(0);
					RICApp.getInstance().saveGame();
					try {
						rICApp.destroyApp(true);
						rICApp.notifyDestroyed();
						return false;
					} catch (Exception e) {
						break;
					}
				}
				if (actor == 16)
					rICApp.popObject();
				break;
			}
			break;
		}
		return super.handleEvent(items, index, itemm, actor);
	}
}
