/*
 * Game session view. Each frame it builds a draw list of four shorts per record, covering visible
 * tile-group entries and on-screen entities. It sorts everything after groups 0 and 1 and advances
 * any active CameraTween. drawOverlay then draws the list in order and records dirty rects, and
 * paint takes the tween position as the camera while one is active. Two static helpers hit-test
 * entities through a shared scratch array.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapRenderer extends GameSession {
	public static CameraTween cameraPath;
	private static int[] scratchBounds;

	static {
		scratchBounds = new int[4]; 
	}

	public MapRenderer(final TileMapData tileMapData) {
		super(tileMapData);
	}

	/**
	 * Record layout is: kind (0 for an entity, 100 + g for tile group g), index, sort key (the
	 * record's height value plus level.height * (group or depth - 2)), and width.
	 */
	protected final void collectSprites() {
		int count = 0;
		final TileMapData level = map.level;
		for (int i = 0; i < 2; ++i) {
			for (int size = level.tileGroups[i].size(), j = 0; j < size; ++j) {
				final short[] array;
				if (isVisible(array = (short[]) level.tileGroups[i].elementAt(j))) {
					final int width = array[1];
					final int height = array[2];
					// The +100 separates tile records from entity kind 0, and drawOverlay
					// subtracts it to reach the group.
					spriteData[count++] = (short) (i + 100);
					spriteData[count++] = (short) j;
					spriteData[count++] = (short) (height + level.height * (i - 2));
					spriteData[count++] = (short) width;
				}
			}
		}
		final int entityStart = count;
		final int size2 = EntityList.entities.size();
		int selectorCount = 0;
		for (int k = 0; k < size2; ++k) {
			final Drawable drawable;
			if ((drawable = (Drawable) EntityList.entities.elementAt(k)) instanceof Selector) {
				++selectorCount;
				// Selectors beyond GameSettings.maxSelectable are hidden and left out of the list.
				if (selectorCount > GameSettings.maxSelectable) {
					((Selector) drawable).hidden = true;
					continue;
				}
			}
			rect = drawable.transform(rect);
			if (Geometry.rectsIntersect(rect[0], rect[1], rect[2], rect[3], cameraX, cameraY, viewWidth, viewHeight)) {
				spriteData[count++] = 0;
				spriteData[count++] = (short) k;
				spriteData[count++] = (short) (drawable.getHeight() + level.height * (drawable.getDepth() - 2));
				spriteData[count++] = (short) drawable.getWidth();
			}
		}
		for (int l = 2; l < level.tileGroups.length; ++l) {
			for (int size3 = level.tileGroups[l].size(), j = 0; j < size3; ++j) {
				short[] array;
				if (isVisible(array = (short[]) level.tileGroups[l].elementAt(j))) {
					final int width2 = array[1];
					final int height2 = array[2];
					spriteData[count++] = (short) (l + 100);
					spriteData[count++] = (short) j;
					spriteData[count++] = (short) (height2 + level.height * (l - 2));
					spriteData[count++] = (short) width2;
				}
			}
		}
		spriteCount = count;
		// Subtraction binds before the shift, so the count is (spriteCount - entityStart) >> 2
		// records. It covers the entities and the groups from 2 onward, and only groups 0 and 1
		// keep their leading place.
		sortSprites(spriteData, entityStart >> 2, spriteCount - entityStart >> 2);
		if (MapRenderer.cameraPath != null) {
			final CameraTween tween = MapRenderer.cameraPath;
			int elapsed;
			// When a segment's duration passes, the tween snaps to the next key and restarts its
			// clock. At the last segment it finishes only if a callback is set; otherwise
			// cameraPath stays active.
			if ((elapsed = (int) (System.currentTimeMillis() - tween.startTime)) >= tween.durations[tween.keyIndex]) {
				if (tween.keyIndex == tween.durations.length - 1) {
					if (tween.callback != null) {
						tween.finish();
					}
				} else {
					++tween.keyIndex;
					tween.currentX = tween.xKeys[tween.keyIndex];
					tween.currentY = tween.yKeys[tween.keyIndex];
					tween.startTime = System.currentTimeMillis();
				}
			} else {
				// Linear interpolation: keys 0 and 100, duration 500 and elapsed 125 give 0 + 100
				// * 125 / 500 = 25. Because keyIndex + 1 is read, xKeys and yKeys need at least
				// durations.length + 1 entries.
				tween.currentX = tween.xKeys[tween.keyIndex] + ((tween.xKeys[tween.keyIndex + 1] - tween.xKeys[tween.keyIndex]) * elapsed) / tween.durations[tween.keyIndex];
				tween.currentY = tween.yKeys[tween.keyIndex] + ((tween.yKeys[tween.keyIndex + 1] - tween.yKeys[tween.keyIndex]) * elapsed) / tween.durations[tween.keyIndex];
			}
		}
	}

	/**
	 * Shifts the screen point by the camera into map coordinates. Among entities accepted by
	 * filterTarget whose bounds contain the point, it returns the one with the nearest bounds
	 * centre. A distance of 1000 or more never matches.
	 */
	public static Entity findObjectAt(int x, int y) {
		x += GameSession.cameraX;
		y += GameSession.cameraY;
		int bestDistance = 1000;
		Entity inst = null;
		for (int index = 0; index < EntityList.entities.size(); ++index) {
			final Entity entity = (Entity) EntityList.entities.elementAt(index);
			if (PlayerController.pathPicker.filterTarget(entity) != null) {
				MapRenderer.scratchBounds = entity.transform(MapRenderer.scratchBounds);
				final int[] collisionBox = entity.getCollisionBox();
				if (collisionBox != null) {
					// A non-null collision box is used in place of the transformed bounds.
					MapRenderer.scratchBounds = collisionBox;
				}
				if (entity instanceof DataEntity) {
					String s;
					for (int i = 0; i < entity.items2.size(); ++i) {
						// For these item names the box grows 45 pixels upward: the top moves up
						// and the height grows by the same amount, so the bottom edge stays put.
						if ((s = ((FormItem) entity.items2.elementAt(i)).getName()).equals("Deamon_0") || s.equals("Deamon_1") || s.equals("Deamon_2")) {
							final int[] bounds = MapRenderer.scratchBounds;
							final int topIndex = 1;
							bounds[topIndex] -= 45;
							final int[] bounds2 = MapRenderer.scratchBounds;
							final int heightIndex = 3;
							bounds2[heightIndex] += 45;
							break;
						}
					}
					// An enabled DataEntity also gains one text line height above its box.
					if (entity.enabled) {
						final int[] bounds3 = MapRenderer.scratchBounds;
						final int topIndex = 1;
						bounds3[topIndex] -= DrawUtil.lineHeight;
						final int[] bounds4 = MapRenderer.scratchBounds;
						final int heightIndex = 3;
						bounds4[heightIndex] += DrawUtil.lineHeight;
					}
				}
				if (Geometry.pointInRect(x, y, MapRenderer.scratchBounds)) {
					int distance;
					// The centre is taken as x + w / 2, y + h / 2.
					if ((distance = Geometry.distance(MapRenderer.scratchBounds[0] + MapRenderer.scratchBounds[2] / 2, MapRenderer.scratchBounds[1] + MapRenderer.scratchBounds[3] / 2, x, y)) < bestDistance) {
						bestDistance = distance;
						inst = entity;
					}
				}
			}
		}
		return inst;
	}

	/**
	 * The point is tested as given, without the camera offset, against the transformed bounds of
	 * each Marker.
	 */
	public static boolean hasBlockerAt(final int x, final int y) {
		for (int i = 0; i < EntityList.entities.size(); ++i) {
			final Entity entity;
			if ((entity = (Entity) EntityList.entities.elementAt(i)) instanceof Marker) {
				MapRenderer.scratchBounds = entity.transform(MapRenderer.scratchBounds);
				if (Geometry.pointInRect(x, y, MapRenderer.scratchBounds)) {
					return true;
				}
			}
		}
		return false;
	}

	protected final void drawOverlay(final Graphics g, final int offsetX, final int offsetY) {
		// A fresh list is made each frame, and addDirtyRect fills it for every entity drawn.
		dirtyRects = new Vector();
		for (int i = 0; i < spriteCount; i += 4) {
			final short kind = spriteData[i];
			final short index = spriteData[i + 1];
			switch (kind) {
				case 0: {
					// Entity records whose index is now past the end of the list are skipped.
					if (index < EntityList.entities.size()) {
						final Drawable drawable;
						(drawable = (Drawable) EntityList.entities.elementAt(index)).draw(g, offsetX, offsetY);
						rect = drawable.transform(rect);
						this.addDirtyRect(rect, offsetX, offsetY);
						break;
					}
					break;
				}
				default: {
					final short[] tile;
					final short tileId;
					// A tile id of -1 draws a sprite list from level.animations at tile[3]. Other
					// ids take their bounds from tile set 0, shifted by tile[1] and tile[2].
					if ((tileId = (tile = (short[]) map.level.tileGroups[kind - 100].elementAt(index))[0]) == -1) {
						this.drawSpriteList(i, (short[][]) map.level.animations.elementAt(tile[3]), rect, g, offsetX, offsetY);
						break;
					}
					TileMap.tileSets[0].getBoundsInto(rect, tileId);
					final int[] bounds = rect;
					final int xIndex = 0;
					bounds[xIndex] += tile[1];
					final int[] bounds2 = rect;
					final int yIndex = 1;
					bounds2[yIndex] += tile[2];
					this.drawSprite(i, 0, tile, rect, g, offsetX, offsetY);
					break;
				}
			}
		}
	}

	public final void paint(final Graphics graphics, final int x, final int y) {
		// An active camera tween overrides the requested x and y.
		if (MapRenderer.cameraPath != null) {
			super.paint(graphics, MapRenderer.cameraPath.currentX, MapRenderer.cameraPath.currentY);
		} else {
			super.paint(graphics, x, y);
		}
	}
}
