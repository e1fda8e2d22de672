/*
 * Panel is an abstract EntityForm that holds a caption, a set of child panels arranged around it,
 * and a list of form items that are ticked and drawn with it. Its state changes and item events go
 * to an optional script VM through sendCommand as "GameCommand" exports whose arguments are
 * handles from ScriptVm.storeObject. addChild links a child both ways and then calls
 * layoutChildren, which works out a target point for each matching child and moves that child
 * through its mover. Each tick advances every item and then drives the path walker. drawEffects
 * anchors each item to a point of the transformed default bounds and either queues it on the
 * renderer or draws it at once.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class Panel extends EntityForm implements Listener, Drawable, Palette 
{

    public byte type;
    /**
     * Returned by getState; setState never changes it.
     */
    private int style;
    private String caption;
    /**
     * Holds the '|'-separated pieces that follow the first '|' in the text given to setCaption, or
     * null when that text has no '|'.
     */
    public String[] captionParts;
    public boolean selected;
    private ItemList styleSet = new BasicItemList();
    /**
     * When null, sendCommand returns at once, so nothing is reported. When set, it is also the
     * lock held during each export call.
     */
    public ScriptVm commandSink; //外部监听
    public int mode;
    public boolean selectable;
    public boolean active = true;
    public boolean needsRedraw; //需要重画
    //获得焦点
    public boolean focused;
    public int rowCount;
    public int colCount; //列数（英文列）
    public int depth; //深度
    public int flagBits; //标记位
    public int level; //层级
    public boolean locked; 
    public Hashtable properties = new Hashtable();
    public Vector children = new Vector(); //控件列表
    /**
     * Each child listed here has its parent field set to this panel. addChild caps the list at
     * half the length of Directions.gridOffsets, one offset pair per child.
     */
    private Vector childPanels = new Vector(); //子控件列表
    /**
     * FormItems ticked by tick and drawn by drawEffects; findItem and removeItem look them up by
     * getDefaultDuration, and removeItemByName by getName.
     */
    public Vector items2 = new Vector();
    public boolean scrolling; //是否正在滚动
    int[] cellSizes;
    public int tickCount;
    public int spacing; //间隔
    public int index;
    public int gap;
    public int maxWidth, maxHeight;
    public int weight;
    public int[] extraData = null;
    public int left, top, right, bottom;
    public int[] origin;

    public Panel parent; //父面板
    public boolean visible2 = true;
    public boolean enabled2;
    private boolean needsLayout; //是否需要排掉自己的子控件
    /**
     * tick calls followPath on it while scrolling is set, and otherwise calls advance only while
     * it is active.
     */
    public PathWalker scroller2; //滚动组
    public boolean frozen, done, idle;
    public int[] lastTarget;
    public int stepStart;
    public int numericValue;
    private int[] region;

    public short frameIndex, startFrame;
    /**
     * Scratch buffer shared by every panel. drawEffects reads x, y, width and height from it right
     * after calling transform on it.
     */
    private static int[] defaultBounds = new int[4];

    public Panel nextPanel;
    private static int[] defaultLayout = new int[] { 3, 0, 0, 0, 0, 0 };
    //构造器
    public Panel(int type, int style)
    {
        this.type = (byte) type;
        this.style = style;
        this.caption = "未知";
        this.setAlignment(0);
        super.direction = 0;
        this.markNeedsUpdate(true);
        this.setClipped(false);
        this.scroller2 = new PathWalker(this);
        this.scroller = GameMidlet.instance.createMover();
        this.scroller.world = this;
        this.setLayoutParams(Panel.defaultLayout);
        this.setSpeed(60);
    }

    public final boolean isEnabled()
    {
        return this.enabled2;
    }

    public final byte getType()
    {
        return this.type;
    }

    public final void setType(byte b)
    {
        this.type = b;
    }

    public final int getLevel()
    {
        return this.level;
    }

    public final String getCaption()
    {
        return this.caption;
    }

    /**
     * caption must not be null. For "Name|a|b" the caption becomes "Name" and captionParts is
     * built from "a|b" split on '|'; text with no '|' clears captionParts.
     */
    public final void setCaption(String caption)
    {
        this.caption = caption;
        //文本内容有特殊标识
        final int index;
        if ((index = caption.indexOf(124)) >= 0)
        {
            this.caption = caption.substring(0, index);
            this.captionParts = StringUtil.splitChar(caption.substring(index + 1), '|');
            return;
        }
        this.captionParts = null;
    }

    public final void setSelectable(boolean selectable)
    {
        this.selectable = selectable;
    }

    /**
     * Rejects null, a full list, this panel's own parent and a child already present, and returns
     * false for each. An accepted child is first detached from any old parent, then appended and
     * linked, and then every child is laid out again.
     */
    public final boolean addChild(Panel child)
    {
        if (child == null || this.childPanels.size() >= Directions.gridOffsets.length >> 1 || child == this.parent || this.childPanels.contains(child))
        {
            return false;
        }
        if (child.parent != null)
        {
            child.parent.removeChild(child);
        }
        this.childPanels.addElement(child);
        child.parent = this;
        this.layoutChildren();
        return true;
    }

    /**
     * Clears the child's parent even if the child was not in the list. Unlike addChild, it does
     * not lay out the remaining children.
     */
    public final void removeChild(Panel child)
    {
        child.parent = null;
        this.childPanels.removeElement(child);
    }

    public final void removeAllChildren()
    {
        // Parent links are cleared before the list is emptied, so no removed child keeps pointing
        // here.
        for (int size = this.childPanels.size(), i = 0; i < size; ++i)
        {
            ((Panel) this.childPanels.elementAt(i)).parent = null;
        }
        this.childPanels.removeAllElements();
    }

    protected final void layoutChildren()
    {
        // Both gaps start at 30. With exactly two children, the gap along the layout axis is
        // halved to 15: the x gap for alignment 0 or 3, and the y gap otherwise.
        int gapX = 30;
        int gapY = 30;
        int count;
        if ((count = this.childPanels.size()) > 0)
        {
            if (this.getAlignment() == 0 || this.getAlignment() == 3)
            {
                gapX = 30;
                gapY = 30;
                if (count == 2)
                {
                    gapX = 15;
                }
            }
            else
            {
                gapX = 30;
                gapY = 30;
                if (count == 2)
                {
                    gapY = 15;
                }
            }
            // Base point: the getWidth() and getHeight() values, which this method treats as a
            // position, shifted by the gap times the cornerDy pair for the current alignment.
            int n = this.getWidth() + gapX * Directions.cornerDy[this.getAlignment() << 1];
            int n2 = this.getHeight() + gapY * Directions.cornerDy[(this.getAlignment() << 1) + 1];
            int n3 = 0;
            int n4 = 0;
            for (int i = 0; i < count; ++i)
            {
                Panel panel;
                // Only children whose selected index and hover index equal this panel's are
                // placed; the rest are skipped.
                if ((panel = (Panel) this.childPanels.elementAt(i)).getSelectedIndex() == this.getSelectedIndex() && panel.getHoverIndex() == this.getHoverIndex())
                {
                    // A child that matches its parent exactly in both dimensions clears needsLayout
                    // and is left where it is; the children after it are still placed.
                    if (panel.getWidth() == ((Panel) panel).parent.getWidth() && panel.getHeight() == ((Panel) panel).parent.getHeight())
                    {
                        this.needsLayout = false;
                        continue;
                    }
                    // For alignment 0 or 3, child i takes its x offset from gridOffsets[2i] and
                    // its y offset from gridOffsets[2i+1]; other alignments swap the pair. Each
                    // offset is scaled by the cornerDx pair for the alignment.
                    int x = n + Directions.gridOffsets[(i << 1) + ((this.getAlignment() != 0 && this.getAlignment() != 3) ? 1 : 0)] * Directions.cornerDx[this.getAlignment() << 1];
                    int y = n2 + Directions.gridOffsets[(i << 1) + ((this.getAlignment() != 0 && this.getAlignment() != 3) ? 0 : 1)] * Directions.cornerDx[(this.getAlignment() << 1) + 1];
                    // A child already at its target is not moved.
                    if (panel.getWidth() != x || panel.getHeight() != y)
                    {
                        // With no active session or no map, no child is moved, even when it is off
                        // target.
                        if (GameSession.instance != null && GameSession.instance.map != null)
                        {
                            ((Panel) panel).scroller.moveTo(x, y, ((Panel) panel).getSpeed());
                        }
                    }
                }
            }
        }
    }

    public final void moveTo(int n, int n2, boolean b, final int n3, final int n4, final int n5, final int n6)
    {

        // When the controlled entity shares this panel's selected and hover indices, the panel
        // glides to (n, n2) through its mover, with n5 passed through; otherwise it jumps there
        // through setOrigin.
        if (GameMidlet.instance.getControlledEntity().getSelectedIndex() == this.getSelectedIndex() && GameMidlet.instance.getControlledEntity().getHoverIndex() == this.getHoverIndex())
        {
            this.scroller.startMove(n, n2, false, 0, 0, n5, true, -1);
            return;
        }
        this.setOrigin(n, n2);
    }

    public final void setParams(final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
    {
        // A new array is built on each call and passed to setLayoutParams.
        final int[] layoutParams = new int[6];
        layoutParams[0] = n;
        layoutParams[1] = n2;
        layoutParams[2] = n3;
        layoutParams[3] = n4;
        layoutParams[4] = n5;
        layoutParams[5] = n6;
        this.setLayoutParams(layoutParams);
    }

    public void clearItems()
    {
        super.clearItems();
        // Reports command 10180 with a null payload after the base items are cleared.
        this.sendCommand(10180, null);
    }

    public final synchronized void sendCommand(final int command, final Object o)
    {
        if(this.commandSink == null)
        {
            return;
        }
        // The null check above is needed because synchronizing on a null reference throws
        // NullPointerException.
        synchronized (commandSink)
        {
            this.commandSink.invokeExport("GameCommand", new int[]
            {
                ScriptVm.storeObject(this), command, ScriptVm.storeObject(o)
            });
        }
    }

    /**
     * Returns false and changes nothing when the alignment and the scroll flag both already match
     * and b is false. Otherwise it applies both and sends 10040 with a code: 3 when scrolling was
     * turned on, 4 when it was turned off, 5 for an alignment change only, and 6 when only b
     * forced the call. A scroll change wins over an alignment change, so changing both while
     * turning scrolling on sends 3 alone.
     */
    public boolean setState(final int alignment, final boolean scrollable, final boolean b)
    {
        int n2 = 0;
        int n3 = 0;
        if (this.isScrollable() != scrollable)
        {
            n2 = 1;
        }
        if(this.getAlignment() != alignment)
        {
            n3 = 1;
        }
        if (n3 == 0 && !b && n2 == 0)
        {
            return false;
        }
        if(n3 != 0)
        {
            this.setAlignment(alignment);
            // The alignment is also copied into the inherited direction field as a byte.
            super.direction = (byte) alignment;
        }
        this.setScrollable(scrollable);
        if(n2 != 0)
        {
            if (scrollable)
            {
                this.sendCommand(10040, new Integer(3));
            }
            else
            {
                this.sendCommand(10040, new Integer(4));
            }
        }
        else if(n3 != 0)
        {
            this.sendCommand(10040, new Integer(5));
        }
        else
        {
            this.sendCommand(10040, new Integer(6));
        }
        return true;
    }

    public final ItemList getItemList()
    {
        return this.styleSet;
    }

    public final int[] getColors()
    {
        return this.region;
    }

    public final void setColors(int[] region)
    {
        this.region = region;
    }

    public void onItemAdded(final String s)
    {
        // Reports command 10020 with the item text, then makes the panel visible.
        this.sendCommand(10020, s);
        this.setVisible(true);
    }

    /**
     * Returns false while hasPendingWork() is true or while any item in items2 has a pending
     * action. With no pending work and an empty list, it returns true.
     */
    public boolean isFinished()
    {
        if (this.hasPendingWork() || this.items2.size() != 0)
        {
            if(!this.hasPendingWork())
            {
                for (int i = 0; i < this.items2.size(); ++i)
                {
                    FormItem item;
                    if ((item = (FormItem) this.items2.elementAt(i)).hasPendingAction())
                    {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Linear search that returns the first item whose getDefaultDuration() equals n, or null when
     * none matches.
     */
    public final FormItem findItem(final int n)
    {
        for (int i = 0; i < this.items2.size(); ++i)
        {
            FormItem item;
            if ((item = (FormItem) this.items2.elementAt(i)).getDefaultDuration() == n)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Removes only the first match; later items with the same value stay.
     */
    public final void removeItem(final int n)
    {
        for (int i = 0; i < this.items2.size(); ++i)
        {
            FormItem item;
            if ((item = (FormItem) this.items2.elementAt(i)).getDefaultDuration() == n)
            {
                this.items2.removeElementAt(i);
                return;
            }
        }
    }

    public void tick()
    {
        // Null entries are skipped; every other item advances before the walker moves.
        for (int i = 0; i < this.items2.size(); ++i)
        {
            FormItem item;
            if ((item = (FormItem) this.items2.elementAt(i)) != null)
            {
                item.advance();
            }
        }
        // While scrolling, the walker follows its path and advance is not called in that tick.
        if (this.scrolling)
        {
            this.scroller2.followPath();
            return;
        }
        if (this.scroller2.active)
        {
            this.scroller2.advance();
        }
    }

    //获取样式
    public final int getState()
    {
        return this.style;
    }

    //获取默认边界
    public final int[] getDefaultBounds()
    {
        // Fills the shared defaultBounds buffer through transform and returns transform's result.
        return this.transform(Panel.defaultBounds);
    }

    /**
     * n and n2 are subtracted from each anchor. When b is true, only kind 2 items are drawn; when
     * b is false, kinds 0 and 3 are queued on the renderer, kind 1 is drawn at once, and any other
     * kind is skipped.
     */
    protected final void drawEffects(final Graphics graphics, final int n, final int n2, final boolean b)
    {
        if (this.items2.size() == 0)
        {
            return;
        }
        int n4;
        int n5;
        // The return value is not used; the loop reads the bounds from the shared buffer.
        this.transform(Panel.defaultBounds);
        for (int n6 = 0; n6 < this.items2.size(); ++n6)
        {
            final FormItem formItem = (FormItem) this.items2.elementAt(n6);
            final int flags = formItem.flags;
            // The x anchor is chosen by the first bit set in this order: 0x8 right edge, 0x10
            // horizontal centre, 0x40 getWidth(), otherwise the left edge. With bounds {10, 20,
            // 40, 60} and flags 0x10|0x20, the anchor is (30, 50), drawn at (25, 45) when n and n2
            // are 5.
            if ((flags & 0x8) != 0x0)
            {
                n4 = Panel.defaultBounds[0] + Panel.defaultBounds[2];
            }
            else if ((flags & 0x10) != 0x0)
            {
                n4 = Panel.defaultBounds[0] + (Panel.defaultBounds[2] >> 1);
            }
            else if ((flags & 0x40) != 0x0)
            {
                n4 = this.getWidth();
            }
            else
            {
                n4 = Panel.defaultBounds[0];
            }
            // The y anchor is chosen by the first bit set in this order: 0x2 bottom, 0x20 middle,
            // 0x80 getHeight(), 0x100 one text height above the top, 0x200 getHeight() plus 10,
            // 0x400 13 above the bottom, otherwise the top.
            if ((flags & 0x2) != 0x0)
            {
                n5 = Panel.defaultBounds[1] + Panel.defaultBounds[3];
            }
            else if ((flags & 0x20) != 0x0)
            {
                n5 = Panel.defaultBounds[1] + (Panel.defaultBounds[3] >> 1);
            }
            else if ((flags & 0x80) != 0x0)
            {
                n5 = this.getHeight();
            }
            else if ((flags & 0x100) != 0x0)
            {
                n5 = Panel.defaultBounds[1] - this.getTextHeight();
            }
            else if ((flags & 0x200) != 0x0)
            {
                n5 = this.getHeight() + 10;
            }
            else if ((flags & 0x400) != 0x0)
            {
                n5 = Panel.defaultBounds[1] + Panel.defaultBounds[3] - 13;
            }
            else
            {
                n5 = Panel.defaultBounds[1];
            }
            if (b)
            {
                if (formItem.kind != 2)
                {
                    continue;
                }
            }
            else
            {
                switch (formItem.kind)
                {
                    case 0:
                    {
                        final DrawQueue drawQueue = GameSession.renderer;
                        drawQueue.addWidget(formItem, n4 - n, n5 - n2, false);
                        continue;
                    }
                    case 1:
                    {
                        break;
                    }
                    case 3:
                    {
                        final DrawQueue drawQueue2 = GameSession.renderer;
                        drawQueue2.addWidget(formItem, n4 - n, n5 - n2, true);
                        continue;
                    }
                    default:
                    {
                        continue;
                    }
                }
            }
            // Reached by kind 2 items in the b pass and by kind 1 items in the other pass.
            formItem.draw(graphics, n4 - n, n5 - n2);
        }
    }

    public final void onEvent(final int n, final int n2, final Object o)
    {
        // Forwarded as command 10050; the int[] holds n, n2 and the handle of o, and is itself
        // stored as the payload object.
        this.sendCommand(10050, new int[]
        {
            n, n2, ScriptVm.storeObject(o)
        });
    }

    /**
     * n2 goes to the DrawItem constructor. A kind 0 item takes n as its font size and ignores s;
     * any other kind takes s as its text.
     */
    public final void addItem(final byte b, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final Object o, final BridgeBase bridgeBase, final byte[] array, final int n9, final int n10)
    {
        final DrawItem drawItem;
        (drawItem = new DrawItem(this, null, n2)).kind = b;
        drawItem.order = n8;
        drawItem.tag = o;
        drawItem.subItem = bridgeBase;
        if (drawItem.kind == 0)
        {
            drawItem.fontSize = n;
        }
        else
        {
            drawItem.text = s;
        }
        drawItem.align = n3;
        drawItem.originX = n4;
        drawItem.originY = n5;
        drawItem.frameCount = n6;
        drawItem.keyframeIndex = n7;
        drawItem.frameOffsets = array;
        drawItem.offsetX = n9;
        drawItem.offsetY = n10;
        this.queueEffect(drawItem);
    }

    public final void addSimpleItem(final byte b, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6)
    {
        // Passes 0 for the constructor value and the order, null for the tag, sub-item and frame
        // offsets, and 0 for both offsets. The remaining arguments shift into the align, origin,
        // frame count and keyframe slots.
        this.addItem(b, s, n, 0, n2, n3, n4, n5, n6, 0, null, null, null, 0, 0);
    }

    /**
     * The item is wrapped to the slot rectangle n3, n4, n5, n6. Its originY is the slot's top plus
     * n7 plus the slot's height: n4 = 100, n7 = 4 and n6 = 20 give 124.
     */
    public final void addTextItem(final byte b, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9, final int n10, final int order)
    {
        final DrawItem drawItem;
        (drawItem = new DrawItem(this, null, 0)).kind = b;
        if (drawItem.kind == 0)
        {
            drawItem.fontSize = n;
        }
        else
        {
            drawItem.text = s;
        }
        drawItem.align = n2;
        drawItem.slotX = n3;
        drawItem.slotY = n4;
        drawItem.slotW = n5;
        drawItem.slotH = n6;
        drawItem.slotZ = n8;
        drawItem.frameCount = n9;
        drawItem.wrapped = true;
        drawItem.originY = n4 + n7 + n6;
        drawItem.keyframeIndex = n10;
        drawItem.order = order;
        this.queueEffect(drawItem);
    }

    /**
     * Empty hook for subclasses.
     */
    public void paintExtra(final Graphics graphics, final int n, final int n2, final boolean b)
    {
    }

    /**
     * Default is null; subclasses may return their own bytes.
     */
    public byte[] getData()
    {
        return null;
    }

    /**
     * Removes only the first item with that name. Every item checked must return a non-null name,
     * since equals is called on it.
     */
    public final void removeItemByName(final String s)
    {
        for (int i = 0; i < this.items2.size(); ++i)
        {
            FormItem item;
            if ((item = (FormItem) this.items2.elementAt(i)).getName().equals(s))
            {
                this.items2.removeElementAt(i);
                return;
            }
        }
    }

    /**
     * Empties only items2; unlike clearItems, it sends no command and does not call the base
     * class.
     */
    public final void clearItems2()
    {
        this.items2.removeAllElements();
    }

    public final void onLayoutChanged()
    {
        super.onLayoutChanged();
        // The current alignment and scroll flag are passed back in, so nothing changes. The forced
        // flag makes setState always send 10040 with code 6.
        this.setState(this.getAlignment(), this.isScrollable(), true);
    }

    public final boolean isTopLayer()
    {
        // True only when layoutMode is 5.
        if (this.layoutMode == 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onArrived()
    {
    }

    /**
     * Empty hook for subclasses.
     */
    public void prepareDraw()
    {
    }
}
