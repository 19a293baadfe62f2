//Controller for the options screen (sound, pop-ups, profiles, quit)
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

	/**
	 * Events handled here: 0 and 7 set the value labels from the app flags, 4 acts on the selected
	 * row, 301 takes in a child Sprite and 1401 receives the choice made in a SlotContainer this
	 * controller opened. Every path ends in super.handleEvent except a successful quit, which
	 * returns false.
	 */
	public final boolean handleEvent(Sprite source, int event, Object data, int param) {
		RICApp app = RICApp.instance;
		switch (event) {
		case 0:
		case 7:
			AnimatedObject soundLabel;
			// Value labels have the id of their row plus 1000, the same rule used for the lookup
			// in event 4, so row 1 pairs with label 1001.
			if ((soundLabel = (AnimatedObject) this
					.findEntityById(1001)) != null) {
				// Flag set gives text 11 and flag clear gives text 10, the same pairing the event
				// 4 toggles write.
				if (app.hasFlag(1))
					soundLabel.setTextById(11);
				else
					soundLabel.setTextById(10);
			}
			((AnimatedObject) this.findEntityById(1003)).flags &= -3;
			AnimatedObject popupLabel;
			if ((popupLabel = (AnimatedObject) this.findEntityById(1002)) != null) {
				if (app.hasFlag(8))
					popupLabel.setTextById(11);
				else
					popupLabel.setTextById(10);
			}
			app.initDefaultSoundClip();
			break;

		case 4:
			// Input is handled only when this controller is the top object.
			if (app.activeObjects.size > 0
					&& app.getTopObject() == this) {
				SlotContainer keyMenu;
				// The selected row's state selects the case below, and the same value plus 1000
				// finds its label, e.g. row 2 gives label 1002.
				int itemState = this.selection.state;
				// Label belonging to the selected item
				AnimatedObject valueLabel = (AnimatedObject) this
						.findEntityById(itemState + 1000);
				switch (itemState) {
				case 1:
					// With no label the flag is left alone, so the flag and its label text cannot
					// drift apart.
					if ((param & 0x47070) != 0 && valueLabel != null) {
						if (app.hasFlag(1)) {
							valueLabel.setTextById(10);
							app.clearFlag(1);
							app.stopMusic();
							app.stopSound();
						} else {
							valueLabel.setTextById(11);
							app.setFlag(1);
							app.startSound(0);
						}
					}
					break;

				case 2:
					if ((param & 0x47070) != 0 && valueLabel != null) {
						if (app.hasFlag(8)) {
							valueLabel.setTextById(10);
							app.clearFlag(8);
						} else {
							valueLabel.setTextById(11);
							app.setFlag(8);
						}
					}
					break;

				case 4:
					// The list opens only if slot 0 holds a value of 0 or more. The loop stops at
					// the first negative slot or after five, so slots are read as packed from 0.
					if ((param & 0x41020) != 0
							&& app.getSlotValue(0) >= 0) {

						keyMenu = new SlotContainer(24592, 177, this);
						for (int count = 0; count < 5
								&& app.getSlotValue(count) >= 0; count++) {
							String string = new String(
									app.getProfileName(app
											.getSlotValue(count)));
							// Each key's value is the slot value, and it comes back as param in
							// event 1401.
							keyMenu.addKey(string,
									app.getSlotValue(count));
						}
						app.addObject(keyMenu);

					}

					break;

				case 5:
					if ((param & 0x41020) != 0
							&& app.getSlotValue(0) >= 0) {

						// Title 180 tells event 1401 that this list is for erasing, while 177 is
						// for choosing a profile.
						keyMenu = new SlotContainer(24592, 180, this);
						for (int count = 0; count < 5
								&& app.getSlotValue(count) >= 0; count++) {
							String string = new String(
									app.getProfileName(app
											.getSlotValue(count)));
							keyMenu.addKey(string,
									app.getSlotValue(count));
						}
						app.addObject(keyMenu);

					}

					break;

				case 6:
					if ((param & 0x41020) != 0) {
						keyMenu = new SlotContainer(24592, 257, this);
						// Each key value equals its text id, which is why case 257 tests param for
						// 15 and 16.
						keyMenu.addKeyById(15, 15); // Yes
						keyMenu.addKeyById(16, 16); // No
						app.addObject(keyMenu);
					}
					break;
				}

			}
			break;

		case 301:
			Sprite item = (Sprite) data;
			switch (item.state) {
			case 3:
				// A nonzero tileId marks the row's item Sprite; a zero tileId marks its label,
				// which is cast to AnimatedObject.
				if (item.tileId != 0) {
					item.flags |= 0x10;
					item.flags &= -3;
				} else {
					item.flags &= -3;
				}
				break;

			case 4:
				// Outside edit mode, rows 4 and 5 have tileId zeroed and bit 1 set. In edit mode
				// their item and label are kept and greyed when slot 0 is empty.
				if (!editMode) {
					item.tileId = 0;
					item.flags |= 1;
				} else {
					if (item.tileId != 0) {
						editItem = item;
						if (app.getSlotValue(0) < 0)
							editItem.flags |= 0x10;

					} else {
						editLabel = (AnimatedObject) item;
						if (app.getSlotValue(0) < 0)
							editLabel
							.setFont(app.getGreyFont(editLabel.font));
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
						if (app.getSlotValue(0) < 0)
							deleteItem.flags |= 0x10;
					} else {
						deleteLabel = (AnimatedObject) item;
						if (app.getSlotValue(0) < 0)
							deleteLabel.setFont(app.getGreyFont(deleteLabel.font));
					}
				}
				break;

			}
			break;
		case 1401:
			SlotContainer keyMenu;
			// titleId identifies which popup produced the choice.
			switch (((SlotContainer) source).titleId) {
			case 177:
				if (0 <= param && param < 5) {
					app.popObject();
					// param here is the slot value carried by the chosen key, not its position in
					// the list.
					app.setCurrentProfile(param);
					app.addObject(new MenuScreen(36880));
				}
				break;

			case 180:
				if (0 <= param && param < 5) {
					app.popObject(); // Remove current key container

					keyMenu = new SlotContainer(24592, 181, this);
					keyMenu.addKeyById(16, -1); // No
					// The Yes key carries the chosen slot on to case 181.
					keyMenu.addKeyById(15, param); // Yes
					app.addObject(keyMenu);
				}
				break;

			case 181:
				if (0 <= param && param < 5) {
					app.deleteProfile(param);
					// An empty slot 0 means no profile is left, so the edit and erase rows are
					// greyed. This needs the four fields captured during event 301 in edit mode.
					if (app.getSlotValue(0) < 0) {
						editItem.flags |= 0x10;
						editLabel.setFont(app.getGreyFont(editLabel.font));
						deleteItem.flags |= 0x10;
						deleteLabel.setFont(app.getGreyFont(deleteLabel.font));
						nextEntity();
						refreshLinks();
						// -3145729 is the complement of 0x300000, so this clears bits 0x100000 and
						// 0x200000.
						flags &= -3145729;
					}
					app.popObject(); // Remove erase confirmation
				}
				break;

			case 257:
				if (param == 15) {
					app.popObject();
					// Quit game
					RICApp.getInstance().setLanguage(0);
					RICApp.getInstance().saveGame();
					try {
						app.destroyApp(true);
						app.notifyDestroyed();
						return false;
					} catch (Exception e) {
						break;
					}
				}
				if (param == 16)
					app.popObject();
				break;
			}
			break;
		}
		return super.handleEvent(source, event, data, param);
	}
}
