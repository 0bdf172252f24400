package cyreno.panels;

import changes.Change;
import changes.ChangeListener;

import data.MetaTileset;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import mastersystem.Renderer;

import transactions.TransactionManager;

import cyreno.data.Room;

/**
 * This panel is for editing and rendering the room contents. It renders the room layout and the entities. Whether
 * entities or the meta-tile layout are edited is determined by its mode.
 * 
 */
@SuppressWarnings("serial")
public class RoomPanel extends JPanel {

	/**
	 * Constant for the mode of the room panel. This makes the room panel edit the entities of the room.
	 */
	public static final int MODE_ENTITY_EDITING = 0;
	/**
	 * Constant for the mode of the room panel. This makes the room panel edit the meta-tile layout of the room.
	 */
	public static final int MODE_LAYOUT_EDITING = 1;

	private final BufferedImage roomImage = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
	private final BufferedImage buffer = new BufferedImage(roomImage.getWidth(), roomImage.getHeight(),
			roomImage.getType());

	private final Room room;
	private final MetaTileset tileset;
	private Entity[] entities;
	private boolean maskEntityPositions;

	/**
	 * The mode is static, so it is shared by every RoomPanel instance.
	 */
	private static int mode = MODE_ENTITY_EDITING;
	private boolean showTileAttributes;
	private int selectedEntity = -1;
	private int dragXstart, dragYstart;
	private int dragXoffset, dragYoffset;

	private int selectedMetaTile = -1;
	private boolean selectionEnabled;
	private int selectedTile = -1;

	private TransferHandler additionalTransferHandler;

	private final KeyEventDispatcher keyEventDispatcher = new KeyEventDispatcher() {
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			if (mode == MODE_ENTITY_EDITING && event.getKeyCode() == KeyEvent.VK_CONTROL) {
				// Ctrl is tracked through the global dispatcher so that drops, which carry no
				// modifier state, can still snap. Returning false lets the key event continue to
				// its normal target.
				maskEntityPositions = (event.getID() == KeyEvent.KEY_PRESSED);
			}
			return false;
		}
	};

	private final LinkedList<ActionListener> listeners = new LinkedList<ActionListener>();

	private final ChangeListener roomChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change changeType) {
			update();
		}
	};

	private final ChangeListener metaTilesetChangeListener = new ChangeListener() {
		@Override
		public void changeOccurred(Change changeType) {
			// Meta-tileset changes are ignored for tunnel rooms.
			if (!room.isTunnel()) {
				update();
			}
		}
	};

	/**
	 * Constructor of RoomPanel: makes a new instance of this class, based on the specified room and tileset.
	 * 
	 * @param room A room instance whose contents this panel will show.
	 * @param tileset A tileset instance that stores the meta-tileset.
	 */
	public RoomPanel(Room room, MetaTileset tileset) {
		final Cursor defaultCursor = getCursor();
		final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				final int x = toScreenX(e.getX());
				final int y = toScreenY(e.getY());

				if (x < 0 || y < 0 || x >= 256 || y >= 192) {
					return;
				}

				if (mode == MODE_ENTITY_EDITING) {
					// The selection is cleared before the hit test, so a click on empty space
					// leaves nothing selected.
					if (SwingUtilities.isLeftMouseButton(e) || SwingUtilities.isRightMouseButton(e)) {
						// deselect currently selected enemy
						selectedEntity = -1;
					}
					// A shift double-click with the left button makes this the start room and
					// moves entity 0 to the click.
					if (SwingUtilities.isLeftMouseButton(e) && (e.getClickCount() & 1) == 0 && e.isShiftDown()) {
						TransactionManager.getInstance().runTransaction(new Runnable() {
							@Override
							public void run() {
								// set the starting location of the player
								room.makeStartRoom();
								// registers the room, so the panel redraws when it already was the start room
								room.startMovingEntity(0);
								room.setEntityPosition(0, x, y);
							}
						});
					}

					// find out which entity was clicked
					for (int i = entities.length - 1; i >= 0; i--) {
						if (entities[i] == null) {
							continue;
						}
						if (entities[i].contains(x, y) && room.isEntityValid(i)) {
							setSelectedEntity(i);
							if (SwingUtilities.isLeftMouseButton(e)) {
								// start dragging this entity

								// initialize the drag state
								TransactionManager.getInstance().startTransaction();
								room.startMovingEntity(i);
								dragXoffset = x - entities[i].hPos;
								dragYoffset = y - entities[i].vPos;
								dragYstart = y;
								dragXstart = x;
							}
							break;
						}
					}
					repaint();
				} else if (mode == MODE_LAYOUT_EDITING) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						// get the meta tile coordinates under the cursor
						selectedTile = (y / 32) * 16 + x / 16;
						if (selectedTile >= 0 && selectedTile < 96) {
							// Sampling only notifies the listeners; this panel's selected meta
							// tile is left unchanged.
							if (e.isAltDown()) {
								// a meta tile was sampled
								fireActionPerformed();
							} else if (selectedMetaTile >= 0) {
								// change the underlying meta tile
								TransactionManager.getInstance().runTransaction(new Runnable() {
									@Override
									public void run() {
										room.setMetaTile(selectedTile, selectedMetaTile);
									}
								});
							}
						}
					}
				}
			}

			@Override
			public void mouseExited(MouseEvent e) {
				// reset the selected meta tile location, because the cursor isn't on the raster anymore
				if (mode == MODE_LAYOUT_EDITING) {
					selectedTile = -1;
					repaint();
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				int x = toScreenX(e.getX());
				int y = toScreenY(e.getY());

				if (x < 0 || y < 0 || x >= roomImage.getWidth() || y >= roomImage.getHeight()) {
					return;
				}

				if (mode == MODE_ENTITY_EDITING) {
					// This rejects a drag that would move the entity's anchor left of or above the
					// image.
					if (x - dragXoffset < 0 || y - dragYoffset < 0 || x >= 256 || y >= 192) {
						return;
					}

					// snap the position to the 8-pixel grid while the menu shortcut key is held
					int mask = 0xFF;
					if ((e.getModifiers() & Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0) {
						mask = 0xF8;
					}

					// if shift is held, lock the movement to horizontal or vertical movement
					if (e.isShiftDown()) {
						// The axis lock compares the distance from where the drag started, not
						// from the last event.
						if (Math.abs(x - dragXstart) > Math.abs(y - dragYstart)) {
							y = dragYstart;
						} else {
							x = dragXstart;
						}
					}

					if (room.isEntityValid(selectedEntity) && SwingUtilities.isLeftMouseButton(e)) {
						room.setEntityPosition(selectedEntity, (x - dragXoffset) & mask, (y - dragYoffset) & mask);
						// create a separate undo step each time the entity is moved
						TransactionManager.getInstance().commit();
					}
				} else if (mode == MODE_LAYOUT_EDITING) {
					selectedTile = (y / 32) * 16 + x / 16;
					repaint();

					if (SwingUtilities.isLeftMouseButton(e)) {
						// get the meta tile coordinates under the cursor
						selectedTile = (y / 32) * 16 + x / 16;
						if (selectedTile >= 0 && selectedTile < 96) {
							if (e.isAltDown()) {
								// a meta tile was sampled
								fireActionPerformed();
							} else if (selectedMetaTile >= 0) {
								// change each underlying meta tile
								TransactionManager.getInstance().runTransaction(new Runnable() {
									@Override
									public void run() {
										room.setMetaTile(selectedTile, selectedMetaTile);
									}
								});
							}
						}
					}
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				if (mode == MODE_ENTITY_EDITING) {
					int x = toScreenX(e.getX());
					int y = toScreenY(e.getY());

					for (int i = entities.length - 1; i >= 0; i--) {
						if (entities[i] == null) {
							continue;
						}
						if (entities[i].contains(x, y) && room.isEntityValid(i)) {
							setCursor(handCursor);
							setToolTipText(entities[i].toString());
							return;
						}
					}
				} else if (mode == MODE_LAYOUT_EDITING) {
					int x = toScreenX(e.getX());
					int y = toScreenY(e.getY());
					if (x < 0 || y < 0 || x >= roomImage.getWidth() || y >= roomImage.getHeight()) {
						selectedTile = -1;
					} else {
						// highlight the meta tile under the cursor
						selectedTile = (y / 32) * 16 + x / 16;
					}
					repaint();
				}
				// This is reached when no entity is under the cursor, and always in layout editing
				// mode.
				setCursor(defaultCursor);
				setToolTipText(null);
			}
		});

		// This dispatcher is global, so dispose() must be called to unregister it when the panel
		// is discarded.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyEventDispatcher);

		setTransferHandler(new TransferHandler() {
			@Override
			public boolean canImport(TransferHandler.TransferSupport support) {
				// The additional handler has priority. Otherwise, only a "Tunnel <hex>" string
				// dropped onto a tunnel room is accepted.
				if (additionalTransferHandler == null || !additionalTransferHandler.canImport(support)) {
					if (support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						try {
							String value = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
							String[] tokens = value.split(" ");
							if (tokens.length != 2) {
								// should be: type address
								return false;
							}
							try {
								Integer.parseInt(tokens[1], 16);
								Point p = support.getDropLocation().getDropPoint();
								p.x = toScreenX(p.x);
								p.y = toScreenY(p.y);
								if (maskEntityPositions) {
									p.x &= 0xF8;
									p.y &= 0xF8;
								} else {
									p.x = Math.max(0, p.x - 8);
									p.y = Math.max(0, p.y - 8);
								}
								if ("Tunnel".equals(tokens[0]) && room.isTunnel()) {
									// change one screen of a tunnel room
									return true;
								} else {
									return false;
								}
							} catch (NumberFormatException ex) {
								return false;
							}
						} catch (UnsupportedFlavorException e) {
							e.printStackTrace();
							return false;
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
					} else {
						return false;
					}
				}
				return true;
			}

			@Override
			public boolean importData(TransferHandler.TransferSupport support) {
				// The tunnel checks are not repeated here; this handler relies on canImport having
				// accepted the drop.
				if (additionalTransferHandler != null && additionalTransferHandler.canImport(support)) {
					return additionalTransferHandler.importData(support);
				}
				if (support.isDrop() && support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					try {
						String value = (String) support.getTransferable().getTransferData(DataFlavor.stringFlavor);
						String[] tokens = value.split(" ");
						if (tokens.length != 2) {
							// should be: type address
							return false;
						}
						try {
							final int address = Integer.parseInt(tokens[1], 16);
							final Point p = support.getDropLocation().getDropPoint();
							p.x = toScreenX(p.x);
							p.y = toScreenY(p.y);
							if (!maskEntityPositions) {
								// 8 pixels are used for centering the entities
								p.x = Math.max(0, p.x - 8);
								p.y = Math.max(0, p.y - 8);
							} else {
								// snap to the 8-pixel grid
								p.x &= 0xF8;
								p.y &= 0xF8;
							}
							TransactionManager.getInstance().runTransaction(new Runnable() {
								@Override
								public void run() {
									// change one screen of a tunnel room
									room.setTunnelBlock(p.x / 64, p.y / 64, address);
								}
							});
							return true;
						} catch (NumberFormatException ex) {
							return false;
						}
					} catch (UnsupportedFlavorException e) {
						e.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				} else {
					return false;
				}
			}
		});

		// Room must be set before update(), which reads it on the last line of the constructor.
		this.room = room;
		this.tileset = tileset;
		room.addChangeListener(roomChangeListener);
		tileset.addChangeListener(metaTilesetChangeListener);

		setPreferredSize(new Dimension(roomImage.getWidth(), roomImage.getHeight()));
		update();
	}

	/**
	 * Removes the global key event dispatcher and the listeners on the room and the meta tileset.
	 */
	public void dispose() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyEventDispatcher);
		room.removeChangeListener(roomChangeListener);
		tileset.removeChangeListener(metaTilesetChangeListener);
	}

	/**
	 * Sets the mode of the room panel. Will be one of the following values: MODE_ENTITY_EDITING: this panel mode allows
	 * you to select and move entities. MODE_LAYOUT_EDITING: this panel mode allows you to edit the room's meta-tile
	 * layout.
	 * 
	 * @param mode The room panel mode to set the panel to. Can be either MODE_ENTITY_EDITING or MODE_LAYOUT_EDITING.
	 */
	public static void setMode(int mode) {
		RoomPanel.mode = mode;
	}

	/**
	 * This method returns the mode of the room panel, which is either MODE_ENTITY_EDITING or MODE_LAYOUT_EDITING.
	 * 
	 * @return The mode of the room panel, either MODE_ENTITY_EDITING or MODE_LAYOUT_EDITING.
	 */
	public int getMode() {
		return mode;
	}

	/**
	 * Set if the tile attributes should be rendered over the room layout, and refreshes the rendering.
	 * 
	 * @param show If true, the tile attributes should be shown.
	 */
	public void setShowTileAttributes(boolean show) {
		showTileAttributes = show;
		update();
		repaint();
	}

	/**
	 * Turns a panel x into an x on the room image, undoing the whole-number scale that
	 * paintComponent draws it at.
	 */
	public int toScreenX(int x) {
		return x / Math.max(1, getWidth() / roomImage.getWidth());
	}

	public int toScreenY(int y) {
		return y / Math.max(1, getHeight() / roomImage.getHeight());
	}

	/**
	 * Selects an entity. As a result, the entity will be highlighted. The entity with the specified index must be a
	 * valid entity instance.
	 * 
	 * @param index The index of the entity to highlight.
	 */
	public void setSelectedEntity(int index) {
		// The index is taken only if it is valid. Otherwise, a still-valid previous selection is
		// kept.
		if (room.isEntityValid(index)) {
			// only allowing selection if it can be edited, while
			// an existing selection that's still valid will remain
			selectedEntity = index;
		}

		if (!room.isEntityValid(selectedEntity)) {
			// deselect an entity that is no longer valid
			// again, one can never be selected if it can't be edited
			selectedEntity = -1;
		}
	}

	/**
	 * Sets the selected meta tile for the meta tile layout editing.
	 * 
	 * @param index The index of the new selected meta tile.
	 */
	public void setSelectedMetaTile(int index) {
		selectedMetaTile = index;
	}

	/**
	 * This method clears the entity, meta tile and tile location selections.
	 */
	public void clearSelection() {
		selectedEntity = -1;
		selectedMetaTile = -1;
		selectedTile = -1;
		repaint();
	}

	// update the room rendering
	private void update() {
		final int[] vram = room.getVRAM();
		// get some colors
		final Color[] colors = new Color[32];
		int n = 0;
		for (int c : room.getCRAM()) {
			// Each CRAM entry holds 2 bits per channel, scaled to 0..255. For example, 0x2D gives
			// red 1→85, green 3→255 and blue 2→170.
			colors[n++] = new Color((c & 0x03) * 255 / 3, ((c & 0xC) >> 2) * 255 / 3, ((c & 0x30) >> 4) * 255 / 3);
		}

		// render the room
		final Graphics2D g = roomImage.createGraphics();
		for (int y = 0; y < 24; y++) {
			for (int x = 0; x < 32; x++) {
				// Name table cells start at 0x3800, two bytes per cell and 64 bytes per row of 32
				// cells. For example, x=3, y=2 gives 0x3800|0x80|0x06 = 0x3886.
				final int index = 0x3800 | (y << 6) | (x << 1);
				// The character number is the low byte plus the low four bits of the second byte,
				// so it is 12 bits wide.
				final int ch = ((vram[index | 1] & 0x0F) << 8) | vram[index];
				Renderer.renderCharacter(vram, ch, 8 * x, 8 * y, colors, g);
			}
		}
		g.dispose();

		// render the entities
		entities = new Entity[0x1E];
		// The sprite Y table starts at 0x3f00. Scanning stops at the first 0xd0 entry or after 64
		// sprites, whichever comes first.
		for (int entitySprite = 0; entitySprite < 0x40 && vram[0x3f00 | entitySprite] != 0xd0; entitySprite++) {
			// The stored Y is one less than the drawn line. Values of 240 and above wrap to
			// negative so that sprites partly above the top edge still show. For example, 0xF8
			// gives 249, which becomes -7.
			int vPos = vram[0x3f00 | entitySprite] + 1;
			if (vPos >= 240) {
				vPos -= 256;
			}
			// The X and pattern bytes for a sprite are stored as pairs starting at 0x3f80.
			int hPos = vram[0x3f80 | entitySprite << 1];
			int sprite = vram[0x3f80 | entitySprite << 1 | 1];
			// Each sprite is drawn as two stacked 8x8 characters: the even pattern on top and the
			// odd one below.
			Renderer.renderSpriteCharacter(vram, sprite & 0xFE, hPos, vPos, colors, roomImage);

			// The lower half is skipped when it would start at or below the last line of the
			// 192-line image.
			if (vPos + 8 < 192) {
				Renderer.renderSpriteCharacter(vram, sprite | 0x01, hPos, vPos + 8, colors, roomImage);
			}

			final int actualEntityIndex = room.getEntityIndex(entitySprite);

			// The box grows over every sprite owned by one entity, counting each sprite as 8
			// pixels wide and 16 tall.
			if (actualEntityIndex >= 0) {
				if (entities[actualEntityIndex] == null) {
					entities[actualEntityIndex] = new Entity(room.getEntityData(actualEntityIndex));
				}
				if (vPos < entities[actualEntityIndex].top) {
					entities[actualEntityIndex].top = vPos;
				}
				if (vPos + 16 > entities[actualEntityIndex].bottom) {
					entities[actualEntityIndex].bottom = vPos + 16;
				}
				if (hPos < entities[actualEntityIndex].left) {
					entities[actualEntityIndex].left = hPos;
				}
				if (hPos + 8 > entities[actualEntityIndex].right) {
					entities[actualEntityIndex].right = hPos + 8;
				}
			}
		}

		// find any enemies that are not visible yet
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] == null) {
				Entity e = new Entity(room.getEntityData(i));
				// A type of 0 means the slot is empty.
				if (e.type > 0) {
					entities[i] = e;

					e.left = e.hPos;
					e.top = e.vPos;
					e.right = e.left + 16;
					e.bottom = e.top + 14;

					// draw rough translucent box at the location where the enemy is located
					Graphics2D h = roomImage.createGraphics();
					h.setColor(new Color(0.5f, 0.5f, 0.5f, 0.5f));
					h.fillRect(e.left, e.top, 16, 12);
					h.setColor(Color.CYAN);
					h.drawString(String.format("%02X", e.type), e.left, e.top + 10);
					h.dispose();
				}
			}
		}
		repaint();
	}

	/**
	 * Use this method to enable or disable the selection drawing. This drawing consists of a square surrounding the
	 * selected meta tile tile location.
	 * 
	 * @param selection If true, enables the selection drawing.
	 */
	public void setSelectionEnabled(boolean selection) {
		// Selection drawing is never enabled for a tunnel room.
		selectionEnabled = !room.isTunnel() && selection;
	}

	/**
	 * This is an alternative way of setting the transfer handler, without overwriting the default one. This methods
	 * adds an additional transfer handler.
	 * 
	 * @param transferHandler The additional custom transfer handler.
	 */
	public void setAdditionalTransferHandler(TransferHandler transferHandler) {
		additionalTransferHandler = transferHandler;
	}

	/**
	 * Notifies all action listeners that a meta tile was sampled on the panel.
	 */
	protected final void fireActionPerformed() {
		for (ActionListener l : listeners) {
			// Listeners receive a null event and must not read it.
			l.actionPerformed(null);
		}
	}

	/**
	 * Add an action listener that listens to events that consist of clicks with the mouse on the panel.
	 * 
	 * @param l The action listener to add to this room panel.
	 */
	public final void addActionListener(final ActionListener l) {
		// Adding the same listener twice has no effect.
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}

	/**
	 * Removes an action listener previously added to this panel.
	 * 
	 * @param l The action listener to remove from this room panel.
	 */
	public final void removeActionListener(final ActionListener l) {
		listeners.remove(l);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The overlay is drawn into a separate buffer so that the cached room rendering stays
		// unchanged.
		final Graphics2D b = buffer.createGraphics();
		b.drawImage(roomImage, 0, 0, null);

		if (mode == MODE_ENTITY_EDITING) {
			// The entities array is rebuilt on each update, so a selected slot may be null.
			if (selectedEntity >= 0 && entities[selectedEntity] != null) {
				int l = entities[selectedEntity].left;
				int t = entities[selectedEntity].top;
				int r = entities[selectedEntity].right;
				int b1 = entities[selectedEntity].bottom;
				b.setColor(Color.WHITE);
				b.drawRect(l, t, r - l, b1 - t);
			}
		} else if (mode == MODE_LAYOUT_EDITING) {
			if (selectionEnabled && selectedTile >= 0) {
				b.setColor(Color.WHITE);
				b.drawRect((selectedTile % 16) * 16, (selectedTile / 16) * 32, 16, 32);
			}
		}
		b.dispose();

		// The image is drawn at the largest whole multiple of 256 wide and 192 tall that fits. For
		// example, a width of 600 draws 512 wide, and a panel smaller than the image draws
		// nothing.
		g.drawImage(buffer, 0, 0, getWidth() - getWidth() % buffer.getWidth(), getHeight() - getHeight()
				% buffer.getHeight(), null);
	}

	private class Entity {
		public int type;
		public int hPos;
		public int vPos;

		/**
		 * Top and left start at 256 so that the first sprite always lowers them.
		 */
		public int top = 256;
		public int bottom;
		public int left = 256;
		public int right;

		public Entity(int[] data) {
			type = data[0];
			hPos = data[3];
			vPos = data[5];
		}

		public boolean contains(int x, int y) {
			// The right and bottom edges are exclusive.
			if ((x < left || x >= right || y < top || y >= bottom)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return String.format("%02X", type);
		}
	}
}
