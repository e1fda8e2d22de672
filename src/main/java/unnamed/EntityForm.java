/*
 * Groups named FormItems into one movable object with a shared origin, plus text lines and timed
 * effects. Each tick, update() moves the origin, advances every item, ages active effects and
 * releases queued ones. Moves either follow the Mover in scroller or step by speed, with blocked
 * moves able to slide sideways. drawContents() then draws the items, text and effects relative to
 * that origin. Item bounds are cached in margins and rebuilt lazily whenever layoutDirty is set.
 * Resources arrive through onEvent: a FrameSource becomes a new item, and a PropertyValue attaches
 * to its item or is parked until that item appears.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 由多个FormItem组成的可移动元素，带文字行和特效
 */
public class EntityForm implements EventListener {
	/**
	 * Passed to the renderer with each deferred text line, and returned by getDepth.
	 */
	protected int layoutMode = 2;
	/**
	 * Holds the same FormItems as itemsByName, in draw order; addItem and removeItem keep the two
	 * collections in step.
	 */
	public Vector items = new Vector();
	protected Hashtable itemsByName = new Hashtable();
	/**
	 * Flat triples of item name, property name and PropertyValue; every loop over it steps by 3
	 * and removes three elements at a time.
	 */
	private Vector pendingProperties = new Vector();
	/**
	 * Maps an awaited key (an item name, or item and property joined by '_') to the resource path
	 * that onEvent matches.
	 */
	protected Hashtable propertyNames = new Hashtable();
	/**
	 * Origin coordinates, changed by setOrigin and scrollBy and used as the base for layout and
	 * drawing.
	 */
	protected int originX = -1000;
	protected int originY;
	protected byte alignment;
	/** 子元素滚动方向 */
	public byte secondaryDirection = -1;
	public byte direction;
	protected short speed;
	private boolean scrollable;
	protected boolean visible;
	private boolean needsUpdate;
	/**
	 * When set, animateScroll probes the scene for blocking before each move.
	 */
	protected boolean clipped;
	/**
	 * Union of the running items' bounds relative to the origin, which transform reports as offset
	 * x, offset y, width and height.
	 */
	private int[] margins = {0, 0, 0, 0};
	private boolean layoutDirty = true;
	private Vector textLines = new Vector();
	/**
	 * [0] text anchor mode, [1] extra gap between lines, [2] text style, [3] and [4] text x/y
	 * offsets, [5] when and how text is drawn.
	 */
	private int[] layoutParams = new int[6];
	public boolean enabled;
	private int textHeight;
	private Vector activeEffects = new Vector();
	private Vector pendingEffects = new Vector();
	/**
	 * Each entry is {pattern, length, scale, counter}; only the head entry plays, and it is
	 * dropped once its counter reaches its length.
	 */
	private Vector frameQueue = new Vector();
	protected int selectedIndex = -1;
	protected int hoverIndex = -1;
	//有动画
	private boolean hasAnimating;
	//每次移动量
	private int stepSize;
	//移动量余数
	private int remainder;
	public Mover scroller;
	/**
	 * While positive, update hides the form for that many ticks and shows it again when the count
	 * reaches zero.
	 */
	private int pauseTicks;
	private int[] scratchRect = new int[4];
	/**
	 * Baseline for text anchor mode 3: the top of the item bounds, unless an EDGE rule overrides
	 * it.
	 */
	private int contentHeight;

	public final void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	public final int getHoverIndex() {
		return hoverIndex;
	}

	public final void setHoverIndex(int index) {
		hoverIndex = index;
	}

	public final byte getAlignment() {
		return alignment;
	}

	public final int getWidth() {
		return originX;
	}

	public final int getHeight() {
		return originY;
	}

	public final int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = (short)speed;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final FormItem getItem(String name) {
		return (FormItem)itemsByName.get(name);
	}

	public FormItem getBody() {
		return (FormItem)itemsByName.get("body");
	}

	public final String getBodyName() {
		return getBody().getName();
	}

	/**
	 * Re-adding the same instance does nothing. A different item with the same name is removed and
	 * released first, and the new item goes to the end of the draw order until sortItems runs.
	 */
	public final void addItem(FormItem item) {
		FormItem formItem;
		if((formItem = (FormItem)itemsByName.get(item.getName())) == item) {
			return;
		}
		removeItem(item.getName());
		items.addElement(item);
		itemsByName.put(item.getName(), item);

		onLayoutChanged();
		layoutDirty = true;
	}

	/**
	 * Removal from the vector is by identity. The item is released against this form, and the
	 * layout is marked dirty.
	 */
	public final void removeItem(String name) {
		FormItem item;
		if((item = (FormItem)itemsByName.remove(name)) != null) {
			int size = items.size();

			for(int i = 0; i < size; ++i) {
				if(items.elementAt(i) == item) {
					items.removeElementAt(i);
					break;
				}
			}

			item.release(this);

			onLayoutChanged();
			layoutDirty = true;
		}
	}

	public final void showItem(String name) {
		FormItem item;
		if((item = (FormItem)itemsByName.get(name)) != null) {
			item.setRunning(true);
		}

	}

	public final void hideItem(String name) {
		FormItem item;
		if((item = (FormItem)itemsByName.get(name)) != null) {
			item.setRunning(false);
		}

	}

	/**
	 * Exchange sort by ascending priority, so higher priorities draw later and end up on top.
	 * Example: priorities [3,1,2] become [1,3,2] on the first pass and [1,2,3] on the second.
	 * Equal priorities may change order.
	 */
	public final void sortItems() {
		int size = items.size();

		for(int i = 0; i < size - 1; ++i) {
			FormItem first = (FormItem)items.elementAt(i);

			for(int j = i + 1; j < size; ++j) {
				FormItem second = (FormItem)items.elementAt(j);
				if(first.getPriority() > second.getPriority()) {
					items.setElementAt(first, j);
					items.setElementAt(second, i);
					first = second;
				}
			}
		}

	}

	public final boolean hasItem(String name) {
		return itemsByName.containsKey(name);
	}

	/**
	 * propagate is not used: only the named item is played, and no shape cache is set.
	 */
	public final void updateItem(String name, int value, int order, int key, Object listener, boolean propagate) {
		updateItemDetail(name, value, order, key, listener, false, null, null);
	}

	/**
	 * With applyAll, every item whose track is the same object as the named item's track gets the
	 * same play call, the named item included. The layout is marked dirty only if the named item's
	 * old frame differs from value.
	 */
	public final void updateItemDetail(String name, int value, int order, int key, Object listener, boolean applyAll, Object predicate, ScriptLayer shapeCache) {
		FormItem item;
		if((item = (FormItem)itemsByName.get(name)) == null) {
			return;
		}

		int oldValue = item.getFrameIndex();
		if(applyAll) {
			int size = items.size();

			for(int idx = 0; idx < size; ++idx) {
				FormItem other;
				if((other = (FormItem)items.elementAt(idx)).getTrack() == item.getTrack()) {
					other.play(value, order, key, (Listener)listener, predicate);
					other.listener = shapeCache;
				}
			}
		} else {
			item.play(value, order, key, (Listener)listener, predicate);
			item.listener = shapeCache;
		}

		if(oldValue != value) {
			layoutDirty = true;
		}
	}

	public void setOrigin(int width, int height) {
		originX = width;
		originY = height;
	}

	/**
	 * 返回 {对齐方式, x, y}
	 */
	public final int[] getPlacement(int index) {
		// Layout is refreshed first; the result is {alignment, originX, originY}.
		if(layoutDirty) {
			updateLayout();
		}

		int x = originX;
		Geometry.dirDeltaY((byte) 0, alignment, margins[2]);
		x += 0;
		int y = originY;
		Geometry.dirDeltaY((byte) 1, alignment, margins[3]);
		return new int[]{alignment, x, y + 0};
	}

	/**
	 * 设置对齐方式
	 * @param value 0~3，超出范围时取0
	 */
	public final void setAlignment(int value) {
		if(value < 0 || value > 3) {
			value = 0;
		}

		alignment = (byte)value;
	}

	public final byte getDirection() {
		return direction;
	}

	public final void setScrollable(boolean flag) {
		scrollable = flag;
	}

	public final boolean isScrollable() {
		return scrollable;
	}

	public void setVisible(boolean flag) {
		visible = flag;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void markNeedsUpdate(boolean flag) {
		needsUpdate = flag;
	}

	public final void setClipped(boolean cliped) {
		clipped = cliped;
		layoutDirty = true;
	}

	/**
	 * The caller's array is kept, not copied, so later writes to it change how text is drawn.
	 */
	public final void setLayoutParams(int[] params) {
		layoutParams = params;
	}

	/**
	 * The int array holds icon frames, each packed with a background frame in the high 16 bits and
	 * the main frame in the low 16 bits.
	 */
	public final void addTextLine(String text, int color, TileSet anim, int[] indexValues) {
		textLines.addElement(new Object[]{text, new Integer(color), anim, indexValues});
	}

	public final void clearTextLines() {
		textLines.removeAllElements();
	}

	public final int getTextHeight() {
		return textHeight;
	}

	/**
	 * Draws the lines upward from a start point chosen by layoutParams[0], each centered
	 * horizontally on x. Then it sets textHeight to the height used. Example in mode 0 with offset
	 * 0, one 12-pixel line and a gap of 2: lineY ends 14 above the top, so textHeight is 14.
	 */
	private void drawTextLines(Graphics graphics, int orginX2, int originY2, boolean deferred, boolean flag) {
		int size = textLines.size();
		if(enabled && size != 0) {
			int x = orginX2;
			int lineY = originY2;
			if(layoutDirty) {
				updateLayout();
			}

			switch (layoutParams[0]) {
				case 0:
					x = margins[2] / 2 + orginX2 + margins[0] + layoutParams[3];
					lineY = margins[1] + originY2 + layoutParams[4];
					break;
				case 1:
					x = orginX2 + layoutParams[3];
					lineY = originY2 + layoutParams[4];
					break;
				case 2:
					x = orginX2 + layoutParams[3];
					lineY = margins[1] + originY2 + layoutParams[4];
					break;
				case 3:
					x = orginX2 + layoutParams[3];
					lineY = contentHeight + originY2 + layoutParams[4];
					break;
				default:
					break;
			}

			for (int index = 0; index < size; ++index) {
				Object[] fixedObjects;
				String name = (String) (fixedObjects = (Object[]) textLines.elementAt(index))[0];
				int color = ((Integer) fixedObjects[1]).intValue();
				TileSet anim = (TileSet) fixedObjects[2];
				int[] frames = (int[]) fixedObjects[3];
				// The text's left edge centers the string on x.
				int width = x - DrawUtil.font.stringWidth(name) / 2;
				int height = DrawUtil.fontHeight;
				if(anim != null) {
					// With no text, the icons are centered on x: the start moves left by half of
					// each icon's width.
					if(name.length() == 0) {
						for (int k = 0; k < frames.length; ++k) {
							width -= anim.getFrameWidth(frames[k] & '\uffff') >> 1;
						}
					}

					for (int k = 0; k < frames.length; ++k) {
						int backFrame = frames[k] >> 16;
						int frame = frames[k] & '\uffff';
						// With no text, icons run left to right, each after the previous one's
						// width; with text, each icon is placed one width further left of the
						// text.
						if(name.length() == 0) {
							width += k == 0?0: anim.getFrameWidth(frames[k - 1] & '\uffff' );
						} else {
							width -= anim.getFrameWidth(frame);
						}

						// Icons are vertically centered on a height of at least one font line.
						height = Math.max(DrawUtil.fontHeight, anim.getFrameHeight(frame));
						// Deferred drawing queues the icon with GameSession.renderer instead of
						// painting now.
						if(deferred) {
							if(backFrame > 0) {
								GameSession.renderer.addAnimation(anim, backFrame, width, lineY - height / 2, 6, flag);
							}

							GameSession.renderer.addAnimation(anim, frame, width, lineY - height / 2, 6, flag);
						} else {
							if(backFrame > 0) {
								anim.draw(graphics, backFrame, width, lineY - height / 2, 0, 6);
							}

							anim.draw(graphics, frame, width, lineY - height / 2, 0, 6);
						}
					}

					// The start is reset to the text's left edge after the icons are placed.
					width = x - DrawUtil.font.stringWidth(name) / 2;
				}

				switch(layoutParams[2]) {
					case 0:
						if(deferred) {
							GameSession.renderer.addText(name, width, lineY, color, 0, 36, true, flag, layoutMode);
							break;
						}
						DrawUtil.drawOutlinedText(graphics, name, width, lineY, color, 0, 36);
						break;
					case 1:
						if(deferred) {
							GameSession.renderer.addText(name, width, lineY, color, 0, 36, false, flag, layoutMode);
							break;
						}
						graphics.setColor(color);
						DrawUtil.drawText(graphics, name, width, lineY, 36);
						break;
					default:
						break;
				}
				// The next line goes above this one, by its height plus the configured gap.
				lineY -= height + layoutParams[1];
			}

			textHeight = originY2 + margins[1] - lineY;
			return;
		}
		textHeight = 0;
	}

	public final void paint(Graphics graphics, int x, int y) {
		drawContents(graphics, x, y, false);
	}

	/**
	 * In relative mode the given point is subtracted from the origin, as a camera offset. Items
	 * get the shake offset from frameQueue, while text and effects use the unshaken base.
	 */
	public final void drawContents(Graphics graphics, int orginX2, int originY2, boolean absolute) {
		if(!visible) {
			return;
		} else {
			int baseX;
			int baseY;
			if(absolute) {
				baseX = orginX2;
				baseY = originY2;
			} else {
				baseX = originX - orginX2;
				baseY = originY - originY2;
			}

			int drawX = baseX;
			int drawY = baseY;
			int frameCount;
			// Only the head shake entry advances per draw, so queued shakes play one after
			// another.
			if((frameCount = frameQueue.size()) > 0) {
				int[] frameData = (int[])frameQueue.firstElement();
				drawX += Geometry.frameOffset((byte)0, frameData[0], frameData[3]) * frameData[2];
				drawY += Geometry.frameOffset((byte)1, frameData[0], frameData[3]) * frameData[2];
				++frameData[3];
				if(frameData[3] >= frameData[1]) {
					frameQueue.removeElementAt(0);
				}
			}

			// layoutParams[5]: 2 draws text immediately before the items, 1 immediately after
			// them, 0 deferred, and any other value deferred with the extra flag set.
			if(layoutParams[5] == 2) {
				drawTextLines(graphics, baseX, baseY, false, false);
			}

			// This first effect pass, before the items, is limited to kind 2; the pass after the
			// items covers every active effect.
			drawEffects(graphics, baseX, baseY, true);
			int itemCount = items.size();

			for (int index = 0; index < itemCount; ++index) {
				FormItem item;
				(item = (FormItem)items.elementAt(index)).draw(graphics, drawX, drawY);
			}

			if(layoutParams[5] == 1) {
				drawTextLines(graphics, baseX, baseY, false, false);
			} else if(layoutParams[5] != 2) {
				if(layoutParams[5] == 0) {
					drawTextLines(graphics, baseX, baseY, true, false);
				} else {
					drawTextLines(graphics, baseX, baseY, true, true);
				}

			}

			drawEffects(graphics, baseX, baseY, false);
			return;
		}

	}

	/**
	 * Moves the origin, then ages the items and effects. Whenever needsUpdate is set, scroller
	 * must be non-null, because scroller.moving is read in every movement path.
	 */
	public final void update() {
		if(needsUpdate && (scrollable || scroller.moving)) {
			if(scroller.moving) {
				Mover mover = scroller;
				// Until the Mover's deadline passes, and while its world is not done, the world
				// origin is interpolated toward posX/posY; after that it snaps to the target and
				// the Mover advances.
				if(Clock.getAdjustedTime() <= mover.nextTime && !mover.world.done) {
					// Snaps once both axes fall in the same 5-unit bucket, for example 12 and 14,
					// both 2 after division.
					if(mover.world.originX / 5 == mover.posX / 5 && mover.world.originY / 5 == mover.posY / 5) {
						mover.world.setOrigin(mover.posX, mover.posY);
						mover.advance(true);
					} else if(mover.speed == 0) {
						mover.startTime = Clock.getAdjustedTime();
						mover.mapX = mover.world.originX;
						mover.mapY = mover.world.originY;
					} else {
						// Linear interpolation with a 50 ms lead. Example: speed 100 and 450 ms
						// elapsed give 500 × 100 / 1000 = 50 units; with dx 100 and distance 100,
						// x lands 50 past mapX.
						int elapsed = Clock.getAdjustedTime() - mover.startTime + 50;
						int dx = mover.posX - mover.mapX;
						int dy = mover.posY - mover.mapY;
						int travelled = elapsed * mover.speed / 1000;
						int targetX;
						int targetY;
						if(mover.distance == 0) {
							targetX = mover.posX;
							targetY = mover.posY;
						} else {
							targetX = mover.mapX + travelled * dx / mover.distance;
							targetY = mover.mapY + travelled * dy / mover.distance;
						}

						mover.world.setOrigin(targetX, targetY);
					}
				} else {
					mover.world.setOrigin(mover.posX, mover.posY);
					mover.advance(true);
				}
			} else {
				EntityForm self = this;
				// Speed accumulates in hundredths of a unit; whole units become the step, and the
				// fraction carries over. Example: 30 per tick gives no step for three ticks, then
				// a 1-unit step with 20 left over.
				remainder += self.speed * GameConfig.speedScale / 10;
				self.stepSize = self.remainder / 100;
				self.remainder -= self.stepSize * 100;
				GameCanvas.dirty = true;
				if(secondaryDirection == -1) {
					animateScroll(alignment);
				} else {
					// A diagonal move takes two steps, along alignment and then
					// secondaryDirection, scaled through roundToTen of 6× and 8× the step. Which
					// axis gets which factor depends on whether alignment is 1 or 2; the original
					// step is restored afterwards.
					int secondary = stepSize;
					if(alignment != 2 && alignment != 1) {
						stepSize = Geometry.roundToTen(secondary * 6, 10);
						animateScroll(alignment);
						stepSize = Geometry.roundToTen(secondary << 3, 10);
						animateScroll(secondaryDirection);
						stepSize = secondary;
					} else {
						stepSize = Geometry.roundToTen(secondary << 3, 10);
						animateScroll(alignment);
						stepSize = Geometry.roundToTen(secondary * 6, 10);
						animateScroll(secondaryDirection);
						stepSize = secondary;
					}
				}
			}
		}

		// Recomputed every tick from the items' pending actions, for use by hasPendingWork.
		hasAnimating = false;
		int itemCount = items.size();

		for (int index = 0; index < itemCount; ++index) {
			FormItem item;
			(item = (FormItem)items.elementAt(index)).advance();
			if(item.hasPendingAction()) {
				hasAnimating = true;
			}
		}

		int effectCount;
		if((effectCount = activeEffects.size()) > 0) {
			for (int index = 0; index < effectCount; ++index) {
				DrawItem effect = (DrawItem)activeEffects.elementAt(index);
				boolean lastFrame = false;
				boolean finished;
				// A positive keyframeIndex delays the effect's start; drawEffects also skips it
				// until the count reaches zero.
				if(effect.keyframeIndex > 0) {
					--effect.keyframeIndex;
					finished = false;
				} else {
					++effect.frame;
					if(effect.frameOffsets != null) {
						if(effect.frame > effect.frameOffsets.length / 2) {
							lastFrame = true;
						}
					} else if(effect.frame >= effect.frameCount) {
						lastFrame = true;
					}
					// On the last frame, an ordered effect with a sub-item reports back with -1
					// and a handle of its tag.
					if(lastFrame && effect.order > 0 && effect.subItem != null) {
						effect.subItem.callFunction(effect.order, new int[]{-1, ScriptVm.storeObject(effect.tag)});
					}
					finished = lastFrame;
				}

				// The index and count are stepped back so the element that slides into this slot
				// is not skipped.
				if(finished) {
					activeEffects.removeElementAt(index);
					--index;
					--effectCount;
				}
			}
		}

		int pendingCount;
		// Only the queue head counts down, so at most one effect is activated per tick. Example: a
		// delay of 3 activates it on the third update.
		if((pendingCount = pendingEffects.size()) > 0) {
			Object[] pending;
			int delay = ((Integer)(pending = (Object[])pendingEffects.firstElement())[1]).intValue();
			if(--delay <= 0) {
				pendingEffects.removeElementAt(0);
				DrawItem effect = (DrawItem)pending[0];
				System.currentTimeMillis();
				activeEffects.addElement(effect);
			} else {
				pending[1] = new Integer(delay);
			}
		}

		if(pauseTicks > 0) {
			visible = false;
			--pauseTicks;
			if(pauseTicks <= 0) {
				visible = true;
			}
		}
	}

	/**
	 * Reflects the item state from the last update and the active effects; effects still waiting
	 * in the queue do not count.
	 */
	public final boolean hasPendingWork() {
		if(!hasAnimating && activeEffects.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Writes into the caller's array, which needs at least four slots: absolute left and top, then
	 * width and height.
	 */
	public int[] transform(int[] values) {
		if(layoutDirty) {
			updateLayout();
		}

		values[0] = margins[0] + originX;
		values[1] = margins[1] + originY;
		values[2] = margins[2];
		values[3] = margins[3];
		return values;
	}

	/**
	 * The dirty flag is cleared first, and the bounds are rebuilt from zero using only running
	 * items.
	 */
	private void updateLayout() {
		layoutDirty = false;
		margins[0] = 0;
		margins[1] = 0;
		margins[2] = 0;
		margins[3] = 0;
		int size = items.size();

		Chunk attr;
		for(int index = 0; index < size; ++index) {
			FormItem item;
			if ((item = (FormItem) items.elementAt(index)).isRunning()) {
				Geometry.unionRect(margins, item.getBounds());
			}
		}

		contentHeight = margins[1];
		// Reaching this point means the body exists, since findElement only finds EDGE through the
		// body's track.
		if((attr = findElement("EDGE")) != null) {
			CollisionData cd = (CollisionData)attr;
			FormItem bodyItem = getBody();
			int value = bodyItem.getFrameIndex();

			// The first rule whose frame range holds the body's current frame wins, and -1 leaves
			// that end open. Example: start 4 and end -1 match frame 7.
			for(int index = 0; index < cd.edges.length; ++index) {
				EdgeRule rule = cd.edges[index];
				if((value >= rule.startFrame || rule.startFrame == -1) && (value < rule.endFrame || rule.endFrame == -1)) {
					contentHeight = rule.top;
					return;
				}
			}
		}

	}

	/**
	 * Looks the named block up in the body item's track; returns null when there is no body or
	 * track.
	 */
	public final Chunk findElement(String name) {
		Object obj = null;

		FormItem item;
		FrameSource source;
		if ((item = getBody()) != null && (source = item.getTrack()) != null) {
			obj = source.getBlock(name);
		}

		return (Chunk) obj;
	}

	/**
	 * 按方向移动一步；开启碰撞检测时被挡住则尝试向两侧绕开
	 * @param direction 移动方向
	 */
	private void animateScroll(byte direction) {
		GameMidlet.instance.currentScene();
		if(clipped) {
			// The probe is an 8×4 box centered on the origin.
			int[] rect = scratchRect;
			EntityForm self = this;
			rect[0] = self.originX - 4;
			rect[1] = self.originY - 2;
			rect[2] = 8;
			rect[3] = 4;
			int left = rect[0];
			int top = rect[1];
			int width = rect[2];
			int height = rect[3];
			Geometry.dirDeltaX((byte) 0, direction, stepSize);
			Geometry.dirDeltaX((byte) 1, direction, stepSize);
			int free;
			// If less than a full step is free, the form moves as far as it can, then tries
			// sliding sideways at growing multiples of the step.
			if((free = Scene.scanBlocked(width, height, direction, stepSize, left, top, scroller.world.isTopLayer())) < stepSize) {
				if(free != 0) {
					scrollBy(direction, free);
				}
				for(int mult = 1; mult <= GameConfig.slideSteps; mult += GameConfig.slideStepInc) {
					byte sideA = direction;
					byte sideB = direction;
					int distance = stepSize * mult;
					// Directions 0 and 3 probe sides 2 and 1; directions 1 and 2 probe sides 3 and
					// 0.
					switch(direction) {
						case 0:
						case 3:
							sideA = 2;
							break;
						case 1:
						case 2:
							sideA = 3;
							break;
						default:
							break;
					}
					Geometry.dirDeltaX((byte) 0, sideA, distance);
					Geometry.dirDeltaX((byte) 1, sideA, distance);
					int freeA = Scene.scanBlocked(width, height, sideA, distance, left, top, scroller.world.isTopLayer());
					switch(direction) {
						case 0:
						case 3:
							sideB = 1;
							break;
						case 1:
						case 2:
							sideB = 0;
							break;
						default:
							break;
					}
					Geometry.dirDeltaX((byte) 0, sideB, distance);
					Geometry.dirDeltaX((byte) 1, sideB, distance);
					int freeB = Scene.scanBlocked(width, height, sideB, distance, left, top, scroller.world.isTopLayer());
					// It slides toward the freer side only if that side stays clear for five
					// steps, and by at most one step. If both sides are blocked, it stops; if they
					// are equally open, the next multiple is tried.
					if(freeA != freeB) {
						if(freeA > freeB) {
							if(Scene.scanBlocked(width, height, sideA, stepSize * 5, left, top, scroller.world.isTopLayer()) >= stepSize * 5) {
								scrollBy(sideA, Math.min(freeA, stepSize));
								return;
							}
							return;
						}
						if(Scene.scanBlocked(width, height, sideB, stepSize * 5, left, top, scroller.world.isTopLayer()) >= stepSize * 5) {
							scrollBy(sideB, Math.min(freeB, stepSize));
							return;
						}
						return;
					}
					if(freeA == 0) {
						return;
					}
				}
				return;
			}
			// Moves by the scanned free distance, which is at least a full step here.
			scrollBy(direction, free);
			return;
		}
		// Without clipping, the form always moves the full step.
		scrollBy(direction, stepSize);
	}

	/** 按方向移动原点 */
	private void scrollBy(int x, int y) {
		originX += Geometry.dirDeltaX((byte) 0, x, y);
		originY += Geometry.dirDeltaX((byte) 1, x, y);
	}

	/** 排队一个特效，已在播放或排队时忽略 */
	protected final void queueEffect(DrawItem effect) {
		int size = activeEffects.size();

		int index;
		for(index = 0; index < size; ++index) {
			if(activeEffects.elementAt(index).equals(effect)) {
				return;
			}
		}

		size = pendingEffects.size();

		for(index = 0; index < size; ++index) {
			if(((Object[])pendingEffects.elementAt(index))[0].equals(effect)) {
				return;
			}
		}

		// Matching uses equals. Each new entry starts with GameConfig.effectDelay ticks to wait.
		pendingEffects.addElement(new Object[]{effect, new Integer(GameConfig.effectDelay)});
	}

	private void drawEffects(Graphics graphics, int x, int y, boolean flag) {
		int size = activeEffects.size();

		for(int len = 0; len < size; ++len) {
			DrawItem effect = (DrawItem)activeEffects.elementAt(len);
			// Kinds 0 and 3 are queued as bars on the renderer; every other kind draws directly.
			if(effect.keyframeIndex <= 0 && (!flag || effect.kind == 2)) {
				if(effect.kind == 0) {
					GameSession.renderer.addBar(effect, x, y);
				} else if(effect.kind == 3) {
					GameSession.renderer.addBar(effect, x, y);
				} else {
					// Wrapped effects move slotW per frame up to frame slotY, hold for slotH
					// frames, then rise slotZ per frame. Example: slotY 3 and slotH 2 hold through
					// frames 4 and 5, then rise from frame 6 on.
					if(effect.wrapped) {
						if(effect.frame <= effect.slotY) {
							int drawX = x + effect.slotW * effect.frame * effect.slotX;
							int drawY = y - effect.slotW * effect.frame;
							effect.draw(graphics, drawX, drawY, effect.fontSize, 0, 0, 0);
						} else if(effect.frame - effect.slotY < effect.slotH) {
							int drawX = x + effect.slotW * effect.slotY * effect.slotX;
							int drawY = y - effect.slotW * effect.slotY;
							effect.draw(graphics, drawX, drawY, effect.fontSize, 0, 0, 0);
						} else {
							int rise = effect.frame - effect.slotY - effect.slotH;
							int drawX = x + effect.slotW * effect.slotY * effect.slotX;
							int drawY = y - effect.slotW * effect.slotY - effect.slotZ * rise;
							effect.draw(graphics, drawX, drawY, effect.fontSize, 0, 0, 0);
						}
					} else {
						// Progress is passed as a percentage, so frameCount must be nonzero here.
						effect.draw(graphics, x, y, effect.fontSize, effect.originX, effect.frame * 100 / effect.frameCount, effect.frame);
					}
				}
			}
		}
	}

	public final void setLayoutMode(int mode) {
		layoutMode = mode;
	}

	public final int getDepth() {
		return layoutMode;
	}

	/**
	 * Detaches a property rather than setting one. A name with no '_' refers to the body item;
	 * otherwise "arm_glow" means property glow on item arm. The awaited key is dropped too, so a
	 * late arrival is unregistered.
	 */
	public String setProperty(String name) {
		String result = null;
		propertyNames.remove(name);
		String[] parts;
		String itemName = (parts = StringUtil.splitChar(name, '_')).length == 1?"body":parts[0];
		String propName = parts.length == 1?parts[0]:parts[1];
		FormItem item;
		if((item = (FormItem)itemsByName.get(itemName)) != null) {
			PropertyValue property;
			// Returns the detached property's name after unregistering it, or null.
			if((property = item.detach(propName)) != null) {
				ResourceCache.unregister(this, property.name, false);
				result = property.name;
			}

			onLayoutChanged();
			layoutDirty = true;
		} else {
			int size = pendingProperties.size();

			// With no such item, every parked triple for this pair is removed; the index and size
			// are stepped back so nothing is skipped.
			for(int i = 0; i < size; i += 3) {
				if(pendingProperties.elementAt(i).equals(itemName) && pendingProperties.elementAt(i + 1).equals(propName)) {
					pendingProperties.removeElementAt(i);
					pendingProperties.removeElementAt(i);
					pendingProperties.removeElementAt(i);
					i -= 3;
					size -= 3;
				}
			}
		}

		return result;
	}

	/**
	 * Records the awaited path under its key and registers this form with ResourceCache to be
	 * notified.
	 */
	public void mapProperty(String key, String path) {
		propertyNames.put(key, path);
		ResourceCache.register(this, path);
	}

	public final void bindProperty(String name, String content) {
		propertyNames.put(name, content);
		ResourceCache.register(this, content);
	}

	/**
	 * Each mapping is used once: the matching key is removed before the value is handled. Paths
	 * that nobody awaits are unregistered.
	 */
	public final void onEvent(String name, Object value) {
		Enumeration keys = propertyNames.keys();
		int found = 0;
		String key = null;

		while (keys.hasMoreElements()) {
			String candidate = (String)keys.nextElement();
			String path;
			if((path = (String)propertyNames.get(candidate)).equals(name)) {
				found = 1;
				key = candidate;
				propertyNames.remove(candidate);
				break;
			}
		}

		if(found == 0) {
			ResourceCache.unregister(this, name, false);
			return;
		}
		if(value instanceof PropertyValue) {
			String[] parts;
			String itemName = (parts = StringUtil.splitChar(key, '_')).length == 1?"body":parts[0];
			String propName = parts.length == 1?parts[0]:parts[1];
			FormItem target;
			if((target = (FormItem)itemsByName.get(itemName)) != null) {
				PropertyValue value1;
				// A property displaced by the attach is unregistered.
				if((value1 = target.attach(propName, (PropertyValue)value)) != null) {
					ResourceCache.unregister(this, value1.name, false);
				}

				onLayoutChanged();
				layoutDirty = true;
				return;
			}
			pendingProperties.addElement(itemName);
			pendingProperties.addElement(propName);
			pendingProperties.addElement(value);
			return;
		}
		// A frame source becomes a new running item named by the key, and any parked properties
		// for that name are attached if the source is loaded. addItem replaces any item that
		// already has the name.
		FrameSource source = (FrameSource)value;
		FormItem item;
		(item = new FormItem(key)).setTrack(source);
		if(source.loaded && pendingProperties != null) {
			for(int i = 0; i < pendingProperties.size(); i += 3) {
				if(key.equals(pendingProperties.elementAt(i))) {
					item.attach((String)pendingProperties.elementAt(i + 1), (PropertyValue)pendingProperties.elementAt(i + 2));
					pendingProperties.removeElementAt(i);
					pendingProperties.removeElementAt(i);
					pendingProperties.removeElementAt(i);
					i -= 3;
				}
			}
		}

		item.setRunning(true);
		addItem(item);
		onItemAdded(key);
	}

	/**
	 * Empty hook run after onEvent adds an item.
	 */
	protected void onItemAdded(String name) {
	}

	/**
	 * Empty hook run on every item or property change, before layoutDirty is set.
	 */
	protected void onLayoutChanged() {
	}

	/**
	 * Releases each item and replaces the collections with new ones, so callers holding the old
	 * items vector keep its old contents. Parked property values, at index 2 of each triple, are
	 * unregistered.
	 */
	public void clearItems() {
		for (int i = 0; i < items.size(); ++i) {
			FormItem item;
			(item = (FormItem)items.elementAt(i)).release(this);
		}

		items = new Vector();
		itemsByName = new Hashtable();
		propertyNames.clear();
		if(pendingProperties != null) {
			for(int i = 2; i < pendingProperties.size(); i += 3) {
				ResourceCache.unregister(this, ((PropertyValue)pendingProperties.elementAt(i)).name, false);
			}

			pendingProperties = new Vector();
		}

	}
}
