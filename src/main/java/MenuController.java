//Controller for the options screen
public final class MenuController extends Actor {

	private AnimatedObject editLabel;
	private Sprite editItem;
	private AnimatedObject deleteLabel;
	private Sprite deleteItem;
	private boolean editMode;

	public MenuController(boolean editMode) {
		super(12304);
		this.editMode = editMode;
	}

	public final boolean handleEvent(Sprite source, int event, Object data, int param) {
		RICApp rICApp = RICApp.instance;
		switch (event) {
		case 0:
		case 7:
			AnimatedObject soundLabel;
			if ((soundLabel = (AnimatedObject) this
					.findEntityById(1001)) != null) {
				if (rICApp.hasFlag(1))
					soundLabel.setTextById(11);
				else
					soundLabel.setTextById(10);
			}
			((AnimatedObject) this.findEntityById(1003)).flags &= -3;
			AnimatedObject popupLabel;
			if ((popupLabel = (AnimatedObject) this.findEntityById(1002)) != null) {
				if (rICApp.hasFlag(8))
					popupLabel.setTextById(11);
				else
					popupLabel.setTextById(10);
			}
			rICApp.initDefaultSoundClip();
			break;

		case 4:
			if (rICApp.activeObjects.size > 0
					&& rICApp.getTopObject() == this) {
				SlotContainer keyMenu;
				int itemState = this.selection.state;
				// Label belonging to the selected item
				AnimatedObject valueLabel = (AnimatedObject) this
						.findEntityById(itemState + 1000);
				switch (itemState) {
				case 1:
					if ((param & 0x47070) != 0 && valueLabel != null) {
						if (rICApp.hasFlag(1)) {
							valueLabel.setTextById(10);
							rICApp.clearFlag(1);
							rICApp.stopMusic();
							rICApp.stopSong();
						} else {
							valueLabel.setTextById(11);
							rICApp.setFlag(1);
							rICApp.startSong(0);
						}
					}
					break;

				case 2:
					if ((param & 0x47070) != 0 && valueLabel != null) {
						if (rICApp.hasFlag(8)) {
							valueLabel.setTextById(10);
							rICApp.clearFlag(8);
						} else {
							valueLabel.setTextById(11);
							rICApp.setFlag(8);
						}
					}
					break;

				case 4:
					if ((param & 0x41020) != 0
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
					if ((param & 0x41020) != 0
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
					if ((param & 0x41020) != 0) {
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
			Sprite item = (Sprite) data;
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
						editItem = item;
						if (rICApp.getSlotValue(0) < 0)
							editItem.flags |= 0x10;

					} else {
						editLabel = (AnimatedObject) item;
						if (rICApp.getSlotValue(0) < 0)
							editLabel
							.setFont(rICApp.getGreyFont(editLabel.font));
					}
				}
				break;
			case 5:// 'Erase'
				if (!editMode) {
					item.tileId = 0;
					item.flags |= 1;
				} else {
					if (item.tileId != 0) {
						deleteItem = item;
						if (rICApp.getSlotValue(0) < 0)
							deleteItem.flags |= 0x10;
					} else {
						deleteLabel = (AnimatedObject) item;
						if (rICApp.getSlotValue(0) < 0)
							deleteLabel.setFont(rICApp.getGreyFont(deleteLabel.font));
					}
				}
				break;

			}
			break;
		case 1401:
			SlotContainer keyMenu;
			switch (((SlotContainer) source).titleId) {
			case 177:
				if (0 <= param && param < 5) {
					rICApp.popObject();
					rICApp.setCurrentProfile(param);
					rICApp.addObject(new MenuScreen(36880));
				}
				break;

			case 180:
				if (0 <= param && param < 5) {
					rICApp.popObject(); // Remove current key container

					keyMenu = new SlotContainer(24592, 181, this);
					keyMenu.addKeyById(16, -1); // No
					keyMenu.addKeyById(15, param); // Yes
					rICApp.addObject(keyMenu);
				}
				break;

			case 181:
				if (0 <= param && param < 5) {
					rICApp.deleteProfile(param);
					if (rICApp.getSlotValue(0) < 0) {
						editItem.flags |= 0x10;
						editLabel.setFont(rICApp.getGreyFont(editLabel.font));
						deleteItem.flags |= 0x10;
						deleteLabel.setFont(rICApp.getGreyFont(deleteLabel.font));
						nextEntity();
						refreshLinks();
						flags &= -3145729;
					}
					rICApp.popObject(); // Remove erase confirmation
				}
				break;

			case 257:
				if (param == 15) {
					rICApp.popObject();
					// Quit game
					RICApp.getInstance().setLanguage(0);
					RICApp.getInstance().saveGame();
					try {
						rICApp.destroyApp(true);
						rICApp.notifyDestroyed();
						return false;
					} catch (Exception e) {
						break;
					}
				}
				if (param == 16)
					rICApp.popObject();
				break;
			}
			break;
		}
		return super.handleEvent(source, event, data, param);
	}
}
