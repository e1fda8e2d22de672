/*
 * Keeps one static list of DrawLayers ordered by zOrder and drives it. updateRange moves each
 * layer and fires its events once per update, and paintRange draws each layer's items clipped to
 * its bounds. Both range methods act only on layers whose keyframes[0] lies in [startZ, endZ).
 * Script events go to the current scene's connection script, using eventId for keys and eventCode
 * for timers.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LayerManager {
	/**
	 * Ascending zOrder is restored only by addLayer. Removals keep the existing order.
	 */
	private static Vector layers;
	public static int eventId;
	public static int lastEventTime;
	public static int eventCode;
	static {
		layers = new Vector();
	}
	
	/**
	 * Walks from the end of the list toward the start, so layers with higher zOrder are updated
	 * and get key events first. Callbacks may remove layers during the loop.
	 */
	public static void updateRange(int startZ, int endZ) {
		for (int i = layers.size() - 1; i >= 0; i--) {
			DrawLayer layer;
			if ((layer = (DrawLayer)layers.elementAt(i)).keyframes[0] >= startZ && layer.keyframes[0] < endZ) {
				DrawLayer d = layer;
				boolean visible = layer.visible;

				if (visible) {
					// A byte offset list takes precedence over animType. Each update subtracts the
					// next (dx, dy) pair; for example, bytes {2,0,2,0} move the layer left 2 on
					// each of two updates, and then the list is dropped.
					if (d.animData != null) {
						if (d.frameIndex < (d.animData.length / 2)) {
							d.x -= d.animData[d.frameIndex << 1];
							d.y -= d.animData[(d.frameIndex << 1) + 1];
							++d.frameIndex;
						} else {
							d.animData = null;
						}
					} else if (d.animType != -1) {
						// Fixed scroll of animStep per update: 0 moves down, 1 right, 2 left and 3
						// up, with y growing downward.
						switch (d.animType) {
							case 0:
								d.y += d.animStep;
								break;
							case 1:
								d.x += d.animStep;
								break;
							case 2:
								d.x -= d.animStep;
								break;
							case 3:
								d.y -= d.animStep;
						}
					}
					// tickCounter counts updates while the layer is visible. An interval of 3
					// fires eventCode on every third update, and an interval of 0 fires it on
					// every update.
					if (d.interval >= 0 && (++d.tickCounter >= d.interval)) {
						ScriptVm script;
						script = (ScriptVm) GameMidlet.instance.currentScene().connection.script;
						script.callFunction(eventCode, new int[]{d.id});
						d.tickCounter = 0L;
					}
					// Key handling runs only when LayerStack.visibleCount is not positive, or when
					// the layer's z is 100 or more.
					if (LayerStack.visibleCount <= 0 || d.keyframes[0] >= 100) {
						// A value of 0 or more is a key code checked together with opaque. -2 only
						// clears keys, -3 fires eventId when any key is held, and -4 also clears
						// keys before firing.
						if (d.alpha >= 0) {
							if (KeyState.checkKey(d.alpha, d.opaque)) {
								ScriptVm script;
								script = (ScriptVm) GameMidlet.instance.currentScene().connection.script;
								script.callFunction(eventId, new int[]{d.id, d.alpha});
							}
						} else if (d.alpha == -2) {
							// Keys are cleared unless something is latched while nothing is held.
							if (KeyState.latchedBits == 0L || KeyState.heldBits != 0L) {
								KeyState.clearKeys();
							}
						} else if (d.alpha == -3) {
							if (KeyState.anyKeyHeld()) {
								ScriptVm script;
								script = (ScriptVm) GameMidlet.instance.currentScene().connection.script;
								script.callFunction(eventId, new int[]{d.id, d.alpha});
							}
						} else if (d.alpha == -4) {
							if (KeyState.anyKeyHeld()) {
								if (KeyState.latchedBits == 0L || KeyState.heldBits != 0L) {
									KeyState.clearKeys();
								}
								ScriptVm script;
								script = (ScriptVm) GameMidlet.instance.currentScene().connection.script;
								script.callFunction(eventId, new int[]{d.id, d.alpha});
							}
						}
					}
				}
				// A callback may have shrunk the list, so the index is clamped to its size; the next
				// step then lands on the first layer not yet updated.
				if (i >= layers.size()) {
					i = layers.size();
				}
			}
		}
	}

	/**
	 * Paints in list order, which is ascending zOrder, so later layers draw over earlier ones. A
	 * visible layer with no items is skipped even when its timer runs. An exception from one item
	 * is swallowed, so the remaining items still draw.
	 */
	public static void paintRange(Graphics g, int startZ, int endZ) {
		DrawLayer layer;

		for (int i = 0; i < layers.size(); i++) {
			if ((layer = (DrawLayer)layers.elementAt(i)).keyframes[0] >= startZ && layer.keyframes[0] < endZ) {
				Graphics g2 = g;
				DrawLayer d = layer;
				if (d.visible) {
					if (d.items.size() == 0) {
						continue;
					}
					// The clip origin is clamped to 0, but width and height are used unchanged.
					g2.setClip((d.x > 0) ? d.x : 0, (d.y > 0) ? d.y : 0, d.width, d.height);
					// This is set once any item of kind 11 has been seen, and the layer-wide shade
					// below is then skipped.
					boolean timerOnly = false;
					for (int j = 0; j < d.items.size(); j++) {
						int hex;
						int tid;
						
						LayerItem item = (LayerItem)d.items.elementAt(j);
						try {
							LayerItem item2 = item;
							Graphics g3 = g2;
							DrawLayer d2 = d;
							Object o = item2.payload;
							int drawX = d2.x + item2.x;
							int y = d2.y + item2.y;

							switch (item2.kind) {
								// Timed shade for one item, with payload {w, h}. For example,
								// duration 1000, elapsedBase 0, elapsed 250 and h 40 give shade 10
								// and a fill 30 pixels high. At the end the shared layer timer is
								// reset.
								case 11:
									if (d2.duration > 0) {
										int elapsed;
										if ((elapsed = (int)(System.currentTimeMillis() - d2.startTime)) >= d2.duration - d2.elapsedBase) {
											d2.duration = 0;
											d2.elapsedBase = 0;
											break;
										}
										int[] xy = (int[])o;
										int shade = (elapsed + d2.elapsedBase) * xy[1] / d2.duration;
										DrawUtil.fillArea(g3, -2013265920, drawX, y + shade, xy[0], xy[1] - shade);
										break;
									}
									break;
								// The low 16 bits of x and y hold the offset. A positive high half
								// of x gives a horizontal run; otherwise a positive high half of y
								// gives a vertical one. param packs two values, split at bit 16,
								// and a negative param hides the item.
								case 10:
									if (item2.param >= 0) {
										int tx = d2.x + (item2.x & 65535);
										int ty = d2.y + (item2.y & 65535);
										if ((item2.x >> 16) > 0) {
											DrawUtil.drawTiledHorizontal(g3, tx, ty, item2.x >> 16, (TileSet)o, item2.param & 65535, item2.param >> 16);
										} else if ((item2.y >> 16) > 0) {
											DrawUtil.drawTiledVertical(g3, tx, ty, item2.y >> 16, (TileSet)o, item2.param & 65535, item2.param >> 16);
										}
									}
									break;
								case 9:
									DrawUtil.drawNumber(g3, ((Integer)o).intValue(), drawX, y, item2.param, false);
									break;
								// The payload is an entity id. An unknown id draws nothing, and
								// param 1 sets the flag passed to paintExtra.
								case 8:
									Panel panel;
									if ((panel = EntityList.getById(((Integer)o).intValue())) != null) {
										panel.paintExtra(g3, drawX, y, item2.param == 1);
									}
									break;
								// Kinds 7 to 4 use param as the color and an int[] payload: {w, h}
								// for areas and rectangles, and {x1, y1, x2, y2} relative to the
								// item for lines.
								case 7:
									int[] xy5 = (int[])o;
									DrawUtil.fillArea(g3, item2.param, drawX, y, xy5[0], xy5[1]);
									break;
								case 6:
									int[] xy4 = (int[])o;
									g3.setColor(item2.param);
									g3.fillRect(drawX, y, xy4[0], xy4[1]);
									break;
								case 5:
									int[] xy3 = (int[])o;
									g3.setColor(item2.param);
									g3.drawRect(drawX, y, xy3[0], xy3[1]);
									break;
								case 4:
									int[] xy2 = (int[])o;
									g3.setColor(item2.param);
									g3.drawLine(xy2[0] + drawX, xy2[1] + y, xy2[2] + drawX, xy2[3] + y);
									break;
								case 3:
									FormItem formItem;
									(formItem = (FormItem)o).draw(g3, drawX, y);
									// The FormItem's tick advances once per paint.
									formItem.tick++;
									// The tick wraps to 0 so the FormItem animation loops while
									// it is painted.
									if (formItem.tick >= formItem.getFrameDuration()) {
										formItem.tick = 0;
									}
									break;
								// The low 16 bits of param give the tile index, and the high 16
								// bits give the last argument to draw. A negative param hides the
								// item.
								case 2:
									if (item2.param >= 0) {
										((TileSet)o).draw(g3, item2.param & 65535, drawX, y, item2.param >> 16);
									}
									break;
								case 1:
									g3.drawImage((Image)o, drawX, y, item2.param);
									break;
								case 0:
									// The high 16 bits of param are a Font size constant, where 0
									// keeps the current font. The low 16 bits go to drawRichText.
									// keyframes[2], keyframes[3] and the flag keyframes[4] != 0
									// come from the layer.
									tid = (hex=item2.param) >> 16;
									hex &= 0xFFFF;

									if (tid == 0) {
										if (d2.keyframes[4] != 0) {
											DrawUtil.drawRichText(g3, (String)o, drawX, y, d2.keyframes[2], d2.keyframes[3], true, hex);
											break;
										}
										DrawUtil.drawRichText(g3, (String)o, drawX, y, d2.keyframes[2], d2.keyframes[3], false, hex);
										break;
									} else {
										// The previous font is restored, so later items are
										// unaffected.
										Font oldFont = g3.getFont();
										g3.setFont(Font.getFont(0, 0, tid));
										if (d2.keyframes[4] != 0) {
											DrawUtil.drawRichText(g3, (String)o, drawX, y, d2.keyframes[2], d2.keyframes[3], true, hex);
										} else {
											DrawUtil.drawRichText(g3, (String)o, drawX, y, d2.keyframes[2], d2.keyframes[3], false, hex);
										}
										g3.setFont(oldFont);
									}
							}
							
							if(item.kind == 11) {
								timerOnly = true;
							}
						} catch(Exception e) {
						}
					}
					// Layer-wide shade, using the same formula over the layer's full height.
					if(!timerOnly) {
						if (d.duration > 0) {
							int elapsed = (int)(System.currentTimeMillis() - d.startTime);
							if ( elapsed >= d.duration - d.elapsedBase) {
								d.duration = 0;
								d.elapsedBase = 0;
							} else {
								int shade = ((elapsed + d.elapsedBase) * d.height / d.duration);
								DrawUtil.fillArea(g2, -2013265920, d.x, d.y+shade, d.width, d.height-shade);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Appends the layer, marks it visible, then selection-sorts the whole list by zOrder, moving
	 * the smallest zOrder from i onward to position i. Only a strictly smaller value replaces the
	 * candidate, so a new layer lands after existing layers that share its zOrder.
	 */
	public static void addLayer(DrawLayer layer) {
		layers.addElement(layer);
		layer.visible = true;
		int size = layers.size();
		for(int i=0;i<size;i++) {
			DrawLayer bottomLayer = (DrawLayer)layers.elementAt(i);
			for(int j=i;j<size;j++) {
				DrawLayer findLayer = (DrawLayer)layers.elementAt(j);
				if(findLayer.zOrder < bottomLayer.zOrder) {
					bottomLayer = findLayer;
				}
			}
			int k;
			if((k = layers.indexOf(bottomLayer)) > i) {
				layers.removeElementAt(k);
				layers.insertElementAt(bottomLayer, i);
			}
		}
	}

	public static void clearLayers() {
		layers.removeAllElements();
	}

	public static void removeLayer(DrawLayer layer) {
		// Only the first matching element is removed.
		layers.removeElement(layer);
	}

	public static void removeLayerById(int id) {
		DrawLayer layer;
		for(int j=0;j<layers.size();j++) {
			if((layer = (DrawLayer)layers.elementAt(j)).id == id) {
				// The j-- offsets the shift caused by the removal, so adjacent layers with the
				// same id are all removed.
				layers.removeElementAt(j--);
			}
		}
	}

	/**
	 * Returns the first layer with the id, or null.
	 */
	public static DrawLayer findLayerById(int id) {
		DrawLayer layer;
		for(int j=0;j<layers.size();j++) {
			if((layer = (DrawLayer)layers.elementAt(j)).id == id) {
				return layer;
			}
		}
		return null;
	}
}
