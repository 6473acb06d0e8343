/*
 * Runs the tile-map view of the game: it loads a map's three 16-pixel tile layers and its event
 * codes from a resource file, builds the map objects, NPCs and hero spawn points, scrolls a
 * 240x320 viewport over the map and draws everything in depth order. The constructor either
 * restores saved progress and reloads that map, or starts on map 0. The `loadMap` method fills
 * `groundData`, `overlayData` and `eventData`, and `loadMapImages` then wraps them in `TileMap`
 * layers. The `update` method moves and sorts the actors each tick, and `paint` draws from them.
 * The `saveState` and `loadState` methods keep gold, rank, story stage, the quest, NPC flags and
 * switches in one record of a per-slot record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Owns the shared `actors` array: slots 0 and 1 always hold the two heroes, and NPC slot n sits at
 * actor slot n+2.
 */
public final class Camera {
	/**
	 * The heroes are created here and written into the caller's array `h`, so the caller and this
	 * object share the same `Hero` instances.
	 */
	public Camera(GameCanvas parent, Hero h[]) {
		this.parent = parent;
		tiles = new MapTile[40];
		actors = new Actor[17]; // 2 heroes and 15 NPCs
		npcs = new Npc[15];
		actors[0] = h[0] = new Hero(0, parent);
		actors[1] = h[1] = new Hero(1, parent);
		heroes = h;
		// A successful restore sets `mapId` from the save. Otherwise play starts on map 0 with
		// both heroes at (160,128), unless that map holds a matching spawn tile.
		if (loadState(GameCanvas.needReload)) {
			loadMap(mapId);
			centerOn(heroes[0].x, heroes[0].y);
			actors[0] = heroes[0];
			actors[1] = heroes[1];
		} else {
			loadMap(0);
			heroes[0].setPosition(160, 128);
			heroes[1].setPosition(160, 128);
			actors[0] = heroes[0];
			actors[1] = heroes[1];
			centerOn(heroes[0].x, heroes[0].y);
		}
		// The help tip is only shown on a new game, and `tipIndex` advances so that the next tip
		// comes up later.
		if (!GameCanvas.needReload) {
			parent.popupBox = new TextBox(GameData.helpTips[tipIndex++], 20, 60,
					200, 2007100, parent);
			parent.setScreen((byte) 16);
		}
		System.out.println("map");
	}

	/**
	 * Map switches happen on a repaint thread that keeps running while `loading` is true;
	 * `isRunning` exposes that flag to it.
	 */
	public final void loadMap(int id) {
		parent.serviceRepaints();
		GameCanvas.clearKeys();
		LoadingBar.getInstance().start(true);
		loading = true;
		(new RepaintThread(this, null)).start();
		mapId = id;
		// Clearing `actors` also removes the heroes. They are put back at the end, or earlier when
		// a spawn tile is found.
		for (int i = 0; i < actors.length; i++)
			actors[i] = null;

		for (int i = 0; i < 40; i++)
			tiles[i] = null;

		for (int i = 0; i < 15; i++)
			npcs[i] = null;

		System.gc();
		GameCanvas.messages.removeAllElements();
		GameCanvas.messageTimer = 0;
		Npc.count = 0;
		// NPC flags are only wiped when a fresh game enters map 0; a reload keeps the flags
		// restored by `loadState`.
		if (id == 0 && !GameCanvas.needReload)
			npcFlags = new boolean[32][10];
		try {
			int tileSet = mapNumbers[id];
			groundData = null;
			overlayData = null;
			eventData = null;
			System.gc();
			// Builds a path of the form `/map/map_<id>_<tileSet>.promap`, for example
			// `/map/map_7_3.promap` for map 7.
			String path = (new StringBuffer())
					.append((new StringBuffer())
							.append((new StringBuffer()).append("/map/map_")
									.append(id).append("_").append(tileSet))
							.append(".promap").toString()).toString();
			byte[] buffer = null;
			DataInputStream input = new DataInputStream(
					GameCanvas.getResourceStream(this.getClass(), path));
			try {
				// The header holds two signed bytes, so a map has at most 127 columns and 127
				// rows. Each tile is 16 pixels, so `pixelWidth` is cols*16.
				cols = input.readByte();
				rows = input.readByte();
				pixelWidth = cols << 4;
				pixelHeight = rows << 4;
				int num = cols * rows;
				groundData = new byte[rows][cols];
				overlayData = new byte[rows][cols];
				eventData = new byte[rows][cols];
				buffer = new byte[num];
				// The file holds three row-major layers of cols*rows bytes each, in this order:
				// ground, overlay, event. The single buffer is reused for all three.
				input.readFully(buffer, 0, num);
				for (byte row = 0; row < rows; row++) {
					for (byte col = 0; col < cols; col++)
						groundData[row][col] = buffer[row * cols + col];

				}

				input.readFully(buffer, 0, num);
				for (byte row = 0; row < rows; row++) {
					for (byte col = 0; col < cols; col++)
						overlayData[row][col] = buffer[row * cols
								+ col];

				}

				input.readFully(buffer, 0, num);
				for (byte row = 0; row < rows; row++) {
					for (byte col = 0; col < cols; col++) {
						eventData[row][col] = buffer[row * cols + col];
						// Event codes 60 to 99 become `MapTile` objects in the first free slot of
						// 40. Once all 40 slots are full, further ones are dropped.
						if (eventData[row][col] >= 60
								&& eventData[row][col] < 100) {
							boolean placed = false;
							for (int slot = 0; slot < tiles.length && !placed; slot++)
								if (tiles[slot] == null) {
									tiles[slot] = new MapTile(
											eventData[row][col], col,
											row);
									placed = true;
								}

						} else if (eventData[row][col] > 19
								&& eventData[row][col] <= 40) {
							for (int slot = 0; slot < npcs.length; slot++)
								if (npcs[slot] == null) {
									actors[slot + 2] = npcs[slot] = new Npc(
											eventData[row][col], col,
											row);
									if (npcs[slot].kind == 10
											&& npcFlags[mapId][npcs[slot].index])
										npcs[slot].setAnimation(1);
									break;
								}

						} else if (eventData[row][col] < 20
								&& spawnTypeFor(spawnMode) != 0
								&& eventData[row][col] == spawnTypeFor(spawnMode)) {
							// Heroes spawn at the tile centre; for example, column 3 and row 5
							// give (56,88).
							int spawnX = (col << 4) + 8;
							int spawnY = (row << 4) + 8;
							for (int i = 0; i < heroes.length; i++) {
								actors[i] = heroes[i];
								heroes[i].setPosition(spawnX, spawnY);
								heroes[i].savePosition();
								// The view is placed so the spawn point sits at the middle of the
								// 240x320 screen, then clamped by the setters.
								setViewX(spawnX - 120);
								setViewY(spawnY - 160);
							}

						}
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("load map error!@");
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("get map data error");
				}
			}
			loadMapImages(mapNumbers[mapId]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Clearing `loading` lets `isRunning` report false again. The encounter counter restarts
		// on every new map.
		loading = false;
		heroes[0].encounterCounter = 0;
		actors[0] = heroes[0];
		actors[1] = heroes[1];
	}

	/**
	 * Returns 0 at once when `verifyChecksum1` holds. Otherwise it looks up `spriteIds` for the
	 * first NPC of kind 7, 8, 9, 11 or 12, and returns -1 when none exists.
	 */
	public final int findEncounterId() {
		if (GameCanvas.verifyChecksum1())
			return 0;
		for (int i = 0; i < npcs.length; i++) {
			if (npcs[i] == null)
				continue;
			int kind = npcs[i].kind;
			if (kind == 7 || kind == 8 || kind == 9 || kind == 11
					|| kind == 12)
				return Npc.spriteIds[kind];
		}

		return -1;
	}

	/**
	 * Needs `groundData` to be filled first, because the layer size is read back from it.
	 */
	private void loadMapImages(int tileSet) {
		tileImage = null;
		layerGround = null;
		layerObject = null;
		layerEvent = null;
		System.gc();
		tileImage = Ui.loadImage((new StringBuffer()).append("/map/map_")
				.append(tileSet).toString());
		// The tile set image is a horizontal strip of 16x16 tiles, so a strip 160 pixels wide
		// yields 10 tiles.
		int count = tileImage.getWidth() >> 4;
		tileImages = new Image[count];
		for (int k = 0; k < count; k++) {
			tileImages[k] = null;
			tileImages[k] = Image.createImage(tileImage, k << 4, 0, 16, 16, 0);
		}

		cols = groundData[0].length;
		rows = groundData.length;
		layerGround = new TileMap(tileImages, groundData, cols, rows);
		layerObject = new TileMap(tileImages, overlayData, cols, rows);
		// The event layer gets no images; it is passed to `Hero.act` for map logic, not drawn.
		layerEvent = new TileMap(null, eventData, cols, rows);
		tileImage = null;
		System.gc();
	}

	/**
	 * Does nothing when `verifyChecksum0` holds. Otherwise the point becomes the screen centre,
	 * and the view is clamped to the map: a hero at (160,128) gives a view of (40,0).
	 */
	public final void centerOn(int x, int y) {
		if (GameCanvas.verifyChecksum0())
			return;
		x -= 120;
		y -= 160;
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		// The upper clamp is applied last, so on a map narrower than 240 pixels the view ends up
		// negative.
		if (x + 240 > pixelWidth)
			x = pixelWidth - 240;
		if (y + 320 > pixelHeight)
			y = pixelHeight - 320;
		viewX = x;
		viewY = y;
		layerGround.setOffset(-viewX, -viewY);
		layerObject.setOffset(-viewX, -viewY);
	}

	public final void paint(Graphics g) {
		if (layerGround != null)
			layerGround.draw(g);
		else
			System.out.println("layerGround is erro");
		// First pass draws map objects above the hero's y behind the actors. Kinds 5, 6, 7 and 32
		// split at half their height, and the listed kinds are always drawn here, under the
		// actors.
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] == null)
				continue;
			switch (tiles[i].kind) {
			case 5:
			case 6:
			case 7:
			case 32:
				if (tiles[i].y + tiles[i].getHeight() / 2 < heroes[0].y)
					tiles[i].draw(g, this);
				break;

			case 10:
			case 11:
			case 12:
			case 13:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
			case 30:
			case 31:
				tiles[i].draw(g, this);
				break;

			default:
				if (tiles[i].y + tiles[i].getHeight() < heroes[0].y)
					tiles[i].draw(g, this);
				break;
			}
		}

		// Draw the bobbing direction arrows over the visible event tiles
		int startCol = viewX >> 4;
		// The visible window is 15 by 20 tiles (240/16 and 320/16), plus one for a partly shown
		// tile, capped at the map size.
		int startRow = viewY >> 4;
		int endCol = startCol + 15 + 1 > cols ? cols : startCol + 15 + 1;
		int endRow = startRow + 20 + 1 > rows ? rows : startRow + 20 + 1;
		g.setColor(0xff0000);
		for (int i = startCol; i < endCol; i++) {
			for (int j = startRow; j < endRow; j++) {
				int px = (i << 4) - viewX + 2;
				int py = (j << 4) - viewY + 2;
				switch (eventData[j][i]) {
				case 1:
				case 11:
					Ui.drawClippedImage(g, Ui.arrowImage, px,
							py + GameCanvas.blinkTick % 3, 0, 0, 11, 11);
					break;

				case 2:
				case 12:
					Ui.drawClippedImage(g, Ui.arrowImage, px,
							py - GameCanvas.blinkTick % 3, 11, 0, 11, 11);
					break;

				case 3:
				case 13:
					Ui.drawClippedImage(g, Ui.arrowImage,
							px + GameCanvas.blinkTick % 3, py, 22, 0, 11, 11);
					break;

				case 4:
				case 14:
					Ui.drawClippedImage(g, Ui.arrowImage,
							px - GameCanvas.blinkTick % 3, py, 33, 0, 11, 11);
					break;
				}
			}

		}

		// Actors are drawn in array order, which `sortActors` keeps sorted by y. An exception from
		// any actor aborts the rest of this loop silently.
		try {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] == null)
					continue;
				actors[i].advanceFrame();
				if (actors[i].alive)
					actors[i].drawAt(g, actors[i].x - getViewX(),
							actors[i].y - getViewY());
			}

		} catch (Exception e) {
		}

		for (int i = 0; i < npcs.length; i++)
			if (npcs[i] != null) {
				npcs[i].drawPortrait(g, this);
				npcs[i].drawBanner(g, this);
			}

		// Second pass draws the remaining map objects, those at or below the hero, over the
		// actors. The always-behind kinds are skipped so they are not drawn twice.
		for (int i = 0; i < tiles.length; i++) {
			if (tiles[i] == null)
				continue;
			switch (tiles[i].kind) {
			case 5:
			case 6:
			case 7:
			case 32:
				if (tiles[i].y + tiles[i].getHeight() / 2 >= heroes[0].y)
					tiles[i].draw(g, this);
				break;

			case 10:
			case 11:
			case 12:
			case 13:
			case 20:
			case 21:
			case 22:
			case 23:
			case 26:
			case 27:
			case 30:
			case 31:
				break;

			default:
				if (tiles[i].y + tiles[i].getHeight() >= heroes[0].y)
					tiles[i].draw(g, this);
				break;
			}
		}

		// The overlay layer is drawn last, so it covers everything else.
		if (layerObject != null)
			layerObject.draw(g);
		else
			System.out.println("layerObject is erro");
	}

	/**
	 * Removes NPCs of kind 7 and up, except kinds 10 and 13, then rebuilds `actors` so each NPC
	 * keeps its slot n+2 mapping.
	 */
	public final void refreshActors() {
		for (int i = 0; i < npcs.length; i++)
			if (npcs[i] != null
					&& npcs[i].kind != 10
					&& npcs[i].kind != 13
					&& npcs[i].kind >= 7) {
				npcs[i] = null;
			}

		for (int i = 0; i < actors.length; i++)
			actors[i] = null;

		actors[0] = heroes[0];
		actors[1] = heroes[1];
		for (int i = 0; i < npcs.length; i++)
			if (npcs[i] != null)
				actors[i + 2] = npcs[i];

	}

	/**
	 * The heroes act first, and then `actors` is sorted by ascending y so that lower actors are
	 * painted on top. Null slots stay where they are.
	 */
	private void sortActors() {
		heroes[0].act(this, layerEvent);
		heroes[1].act(this, layerEvent);
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] == null)
				continue;
			for (int j = i; j < actors.length; j++)
				if (actors[j] != null
						&& actors[i].y > actors[j].y) {
					Actor a = actors[i];
					actors[i] = actors[j];
					actors[j] = a;
				}

		}

	}

	/**
	 * While shaking, the offsets step by 4 toward zero, for example 8 to 4 to 0. `shaking` only
	 * clears on the tick after both offsets reach zero.
	 */
	public final void update() {
		if (shaking) {
			if (shakeX == 0 && shakeY == 0)
				shaking = false;
			else
				shaking = true;
			if (shakeX < 0)
				shakeX += 4;
			else if (shakeX > 0)
				shakeX -= 4;
			if (shakeY > 0)
				shakeY -= 4;
			else if (shakeY < 0)
				shakeY += 4;
			centerOn(shakeX, shakeY);
			sortActors();
		} else {
			// Without a shake, all three layers follow the current view, including the event layer
			// that `Hero.act` receives.
			sortActors();
			layerGround.setOffset(-viewX, -viewY);
			layerObject.setOffset(-viewX, -viewY);
			layerEvent.setOffset(-viewX, -viewY);
		}
		// During `shakeTicks`, the ground and overlay layers jitter by one pixel, chosen by
		// `blinkTick` values 0 to 5. Other `blinkTick` values leave the offsets as they are.
		if (shakeTicks > 0) {
			shakeTicks--;
			switch (GameCanvas.blinkTick) {
			default:
				break;

			case 0:
				layerGround.setOffset(-viewX + 1, -viewY);
				layerObject.setOffset(-viewX + 1, -viewY);
				break;

			case 1:
				layerGround.setOffset(-viewX, -viewY);
				layerObject.setOffset(-viewX, -viewY);
				break;

			case 2:
				layerGround.setOffset(-viewX - 1, -viewY);
				layerObject.setOffset(-viewX - 1, -viewY);
				break;

			case 3:
				layerGround.setOffset(-viewX, -viewY - 1);
				layerObject.setOffset(-viewX, -viewY - 1);
				break;

			case 4:
				layerGround.setOffset(-viewX, -viewY);
				layerObject.setOffset(-viewX, -viewY);
				break;

			case 5:
				layerGround.setOffset(-viewX, -viewY + 1);
				layerObject.setOffset(-viewX, -viewY + 1);
				break;
			}
		}
	}

	/**
	 * Maps spawn modes 1 to 4 to event codes 6 to 9, and modes 11 to 14 to codes 16 to 19. Every
	 * other mode gives 0, meaning no spawn tile.
	 */
	private static int spawnTypeFor(int mode) {
		switch (mode) {
		default:
			return 0;

		case 1:
			return 6;

		case 2:
			return 7;

		case 3:
			return 8;

		case 4:
			return 9;

		case 11:
			return 16;

		case 12:
			return 17;

		case 13:
			return 18;

		case 14:
			return 19;
		}
	}

	public final int getViewX() {
		return viewX;
	}

	public final int getViewY() {
		return viewY;
	}

	/**
	 * Clamps to the range 0 to pixelWidth-240; the upper limit wins when the map is narrower than
	 * the screen.
	 */
	public final void setViewX(int x) {
		viewX = x;
		if (viewX < 0)
			viewX = 0;
		if (viewX > pixelWidth - 240)
			viewX = pixelWidth - 240;
	}

	public final void setViewY(int y) {
		viewY = y;
		if (viewY < 0)
			viewY = 0;
		if (viewY > pixelHeight - 320)
			viewY = pixelHeight - 320;
	}

	public final int getMapId() {
		return mapId;
	}

	public final int getPixelHeight() {
		return pixelHeight;
	}

	public final int getPixelWidth() {
		return pixelWidth;
	}

	/**
	 * The record layout is: map id byte, gold int, rank byte, stage byte, quest flag, then the
	 * quest id and progress bytes, then 320 NPC flags, then 28 switches. `loadState` must read in
	 * this same order.
	 */
	public final void saveState() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore((new StringBuffer())
					.append("fs").append(parent.getSaveSlot()).toString(), true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(
					bytes);
			out.writeByte(mapId);
			out.writeInt(gold);
			out.writeByte(rank);
			out.writeByte(storyStage);
			if (quest != null) {
				out.writeBoolean(true);
				out.writeByte(quest.questId);
				for (int i = 0; i < quest.progress.length; i++)
					out.writeByte(quest.progress[i]);

			} else {
				out.writeBoolean(false);
			}
			for (int i = 0; i < npcFlags.length; i++) {
				for (int j = 0; j < npcFlags[i].length; j++)
					out.writeBoolean(npcFlags[i][j]);

			}

			for (int i = 0; i < switches.length; i++)
				out.writeBoolean(switches[i]);

			byte data[] = bytes.toByteArray();
			// A store with fewer than two records gets the data appended; otherwise record 2 is
			// overwritten.
			if (store.getNumRecords() < 2)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(2, data, 0, data.length);
			bytes.close();
			out.close();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save map rms error");
		}
		// The heroes save themselves even when writing the store has failed.
		for (int i = 0; i < heroes.length; i++)
			heroes[i].save();

	}

	/**
	 * Returns true only after the whole record has been read back. An empty store, no reload
	 * request or any exception gives false, so the caller starts a new game.
	 */
	private boolean loadState(boolean reload) {
		if (!reload)
			return false;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore((new StringBuffer())
					.append("fs").append(parent.getSaveSlot()).toString(), true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return false;
			}
			byte data[] = store.getRecord(2);
			ByteArrayInputStream bytes = new ByteArrayInputStream(
					data);
			DataInputStream in = new DataInputStream(
					bytes);
			mapId = in.readByte();
			gold = in.readInt();
			rank = in.readByte();
			storyStage = in.readByte();
			if (in.readBoolean()) {
				quest = new Quest(in.readByte(), parent);
				for (int i = 0; i < quest.progress.length; i++)
					quest.progress[i] = in.readByte();

				// After the progress bytes are restored, the quest syncs its state and checks
				// completion.
				quest.syncProgress();
				quest.checkCompleted();
			} else {
				quest = null;
			}
			for (int i = 0; i < npcFlags.length; i++) {
				for (int j = 0; j < npcFlags[i].length; j++)
					npcFlags[i][j] = in.readBoolean();

			}

			for (int i = 0; i < switches.length; i++)
				switches[i] = in.readBoolean();

			bytes.close();
			in.close();
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			System.out.println("load map rms error");
		}
		return false;
	}

	public final void addGold(int add) {
		gold += add;
	}

	/**
	 * Progress values such as gold, rank and story stage live here so that `saveState` can store
	 * them with the map.
	 */
	public int gold = 500;
	public int rank = 0;
	public int storyStage;
	public int tipIndex;
	private TileMap layerObject;
	private TileMap layerGround;
	private TileMap layerEvent;
	private byte groundData[][];
	private byte overlayData[][];
	private byte eventData[][];
	private int cols;
	private int rows;
	private int pixelWidth;
	private int pixelHeight;
	private Image tileImage;
	private Image tileImages[];
	public int spawnMode;
	public MapTile tiles[];
	public Npc npcs[];
	/**
	 * Indexed by map id (32 maps) and NPC index (10 per map).
	 */
	public boolean npcFlags[][] = new boolean[32][10];
	public boolean switches[] = new boolean[28];
	Hero heroes[];
	public Quest quest;
	private GameCanvas parent;
	public static boolean active;
	public int mapId;
	private int viewX;
	private int viewY;
	// Tile set number used by each map
	private static int mapNumbers[] = {
	// 0
			0,
			// 1-6
			1, 2, 2, 2, 2, 2,
			// 7-16
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			// 17-22
			2, 2, 2, 2, 2, 2,
			// 23-31
			4, 4, 4, 4, 4, 4, 4, 4, 4 };

	/**
	 * True while `loadMap` runs.
	 */
	private boolean loading;
	private boolean shaking;
	/**
	 * Shake offsets counting toward zero in steps of 4, with a tick count for the one-pixel
	 * jitter.
	 */
	private int shakeX;
	private int shakeY;
	private int shakeTicks;
	Actor actors[];

	// 供RepaintThread访问
	static GameCanvas getCanvas(Camera camera) {
		return camera.parent;
	}

	/**
	 * True from the start of `loadMap` until it has finished.
	 */
	static boolean isRunning(Camera camera) {
		return camera.loading;
	}
}
