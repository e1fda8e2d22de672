/*
 * Collects draw commands during a frame and paints them later in a single pass. Each static add
 * method builds an entry holding a kind code (0 text, 1 bar, 2 widget, 3 animation), the object to
 * draw and a position, then appends it to one of two shared static lists. drawAll paints the main
 * list first and the deferred list second, so entries added with immediate set appear above the
 * rest. Both lists are emptied after painting, so anything that should stay visible must be queued
 * again each frame.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DrawQueue {
	/**
	 * Painted first by drawAll, so its entries end up underneath the deferred ones.
	 */
	private static Vector queue = new Vector();
	private static Vector deferredQueue = new Vector();
	private int type; 
	private Object target;
	private int x;
	private int y;
	/**
	 * For animation entries this holds the variant, which paintEntry passes as the second argument
	 * of TileSet.draw.
	 */
	private int color;
	private int anchor;
	private boolean hasColor;
	private int flags;
	
	public static void addText(String text, int x, int y, int color, int font, int style, boolean useColor, boolean immediate, int unused) {
		DrawQueue entry = new DrawQueue();
		entry.type = 0; 
		entry.target = text;
		entry.x = x;
		entry.y = y;
		entry.color = color;
		entry.anchor = 0;
		entry.flags = 0x24; 
		entry.hasColor = useColor;
		
		// Immediate entries go to the deferred list, which drawAll paints after the main list, so
		// they draw over everything else queued this frame.
		if (immediate) 
		{
			deferredQueue.addElement(entry);
		}
		else 
		{
			queue.addElement(entry);
		}
	}
	
	public static void addAnimation(TileSet animation, int variant, int x, int y, int unused, boolean immediate) 
	{
		DrawQueue entry = new DrawQueue();
		entry.type = 3; 
		entry.target = animation;
		entry.x = x;
		entry.y = y;
		entry.color = variant;
		entry.flags = 0x06; 
		
		if (immediate) 
		{
			deferredQueue.addElement(entry);
		}
		else 
		{
			queue.addElement(entry);
		}
	}
	
	/**
	 * Bars have no immediate option and always join the main list.
	 */
	public static void addBar(DrawItem drawItem, int x, int y) 
	{
		DrawQueue entry = new DrawQueue();
		entry.type = 1; 
		entry.target = drawItem;
		entry.x = x;
		entry.y = y;
		queue.addElement(entry);
	}
	
	public static void addWidget(FormItem widget, int x, int y, boolean immediate) 
	{
		DrawQueue entry = new DrawQueue();
		entry.type = 2; 
		entry.target = widget;
		entry.x = x;
		entry.y = y;
		
		if (immediate) 
		{
			deferredQueue.addElement(entry);
		}
		else
		{
			queue.addElement(entry);
		}
	}
	
	private void paintEntry(Graphics g) 
	{
		switch (this.type) 
		{
			case 0:
				// The outlined path receives the colour as an argument; the plain path sets it on
				// the Graphics first.
				if (this.hasColor) 
				{
					DrawUtil.drawOutlinedText(g, (String)this.target, this.x, this.y, this.color, this.anchor, this.flags);
				}
				else
				{
					g.setColor(this.color);
					DrawUtil.drawText(g, (String)this.target, this.x, this.y, this.flags);
				}
				break;
			case 1: 
				DrawItem di = (DrawItem)this.target;
				
				if (di.wrapped) 
				{
					// the position moves with the frame, then stays, then moves on by slotZ per frame
					if (di.frame <= di.slotY) 
					{
						// Worked example: slotW=2, frame=3, slotX=1 moves the entry 6 pixels
						// right and 6 pixels up.
						this.x += di.slotW * di.frame * di.slotX;
						this.y -= di.slotW * di.frame;
						di.draw(g, this.x, this.y, di.fontSize, 0, 0, 0);
					}
					else if (di.frame - di.slotY < di.slotH) 
					{
						this.x += di.slotW * di.slotY * di.slotX;
						this.y -= di.slotW * di.slotY;
						di.draw(g, this.x, this.y, di.fontSize, 0, 0, 0);
					}
					else 
					{
						// Frames past the hold, e.g. slotY=3, slotH=2, frame=6 gives overflow 1,
						// so y drops by slotW*3 plus slotZ*1.
						int overflow = di.frame - di.slotY - di.slotH;
						this.x += di.slotW * di.slotY * di.slotX;
						this.y = this.y - di.slotW * di.slotY - di.slotZ * overflow;
						di.draw(g, this.x, this.y, di.fontSize, 0, 0, 0);
					}
				}
				else
				{
					// Passes progress as a percentage of frameCount, so frameCount must not be
					// zero.
					di.draw(g, this.x, this.y, di.fontSize, di.originX, di.frame * 100 / di.frameCount, di.frame);
				}
				break;
			case 2: 
				FormItem widget = (FormItem)this.target;
                                
				widget.draw(g, this.x, this.y);
				break;
			case 3: 
				TileSet animation = (TileSet)this.target;
				// Last case, so there is no fall-through and no break is needed.
				animation.draw(g, this.color, this.x, this.y, 0, this.flags);
		}	
	}
	
	public static void drawAll(Graphics g)
	{
		int count = queue.size();
		for (int i = 0; i < count; i++) 
		{
			DrawQueue entry = (DrawQueue)queue.elementAt(i);
			entry.paintEntry(g);
		}
		// Clearing after painting means each entry is drawn once; the position offsets added for
		// wrapped bars are not applied twice.
		queue.removeAllElements();
		
		count = deferredQueue.size();
		for (int i = 0; i < count; i++) 
		{
			DrawQueue entry = (DrawQueue)deferredQueue.elementAt(i);
			entry.paintEntry(g);
		}
		deferredQueue.removeAllElements();
	}
}
