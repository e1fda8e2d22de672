/*
 * Keeps each node's geometry and flags in an int array indexed by fixed slots: 3-4 position, 5-6
 * size, 15-18 margins, 19-22 padding (left, right, top, bottom), 23-24 cached preferred size,
 * 43-44 cached absolute position, 45-46 extra offset, and 7-13 boolean flags. Absolute position is
 * built by walking the parent chain and summing each ancestor's content origin, then cached until
 * the node is invalidated. invalidate clears the valid flag upward, and validate or paint
 * recompute the cache. The static scratch objects are shared by every node, so a caller must read
 * tmpPoint before another node's method overwrites it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Node {
   public ScriptLayer model;
   /**
    * The constructor writes index 47, so the array needs at least 48 slots.
    */
   public int[] state;
   /**
    * When non-null, paint draws the fill and border inline instead of calling paintDefault.
    */
   private StringUtil background;
   private Painter renderer;
   private LayoutHost parent;
   /**
    * When null, isPointerOver and isPointerDown report false and firePressed does nothing.
    */
   protected InputHandler handler;
   /**
    * Chooses whether getHierarchyBounds clips to each node's full bounds or to its area inside
    * margins and padding.
    */
   public static boolean rawBounds;
   public static Rect tmpRect;
   /**
    * Written by paint, validate, getBounds and getHierarchyBounds.
    */
   public static Point tmpPoint;
   public static Rect scratchRect;

   public final void setRenderer(Painter p) {
      this.renderer = p;
   }

   public void onStateChanged(boolean entered, boolean isCurrent) {
   }

   public final void onVisibleChange(boolean becomingVisible) {
   }

   static {
      rawBounds = false;
      tmpRect = new Rect(0, 0, 0, 0);
      tmpPoint = new Point(0, 0);
      scratchRect = new Rect(0, 0, 0, 0);
   }

   /**
    * Sets the flags slot and the cached sizes and position to -1 (unknown), and sets dirty, shown
    * and ready to 1; slot 10 is not written, so validity starts as whatever the array already
    * holds.
    */
   public Node(ScriptLayer owner, int[] s) {
      this.model = owner;
      this.state = s;
      this.state[1] = -1;
      this.setCachedHeight(-1);
      this.setCachedWidth(-1);
      this.clearCache(-1, -1);
      this.state[12] = 1;
      this.state[11] = 1;
      this.state[13] = 1;
      this.state[47] = 0;
      this.handler = null;
      this.parent = null;
      this.background = null;
      this.state[2] = 0;
   }

   public Node() {
   }

   public final boolean isValid() {
      return this.state[10] != 0;
   }

   /**
    * These cache slots are what getPreferredSize returns while the node stays valid.
    */
   public final void setSizeHint(int w, int h) {
      this.setCachedWidth(w);
      this.setCachedHeight(h);
   }

   public final LayoutHost getParent() {
      return this.parent;
   }

   public final Size getSize() {
      return new Size((short)this.state[5], this.getHeight());
   }

   /**
    * Only an actual change clears the cached preferred size and absolute position and invalidates
    * the node.
    */
   public final void setSize(int w, int h) {
      short curW = (short)this.state[5];
      short curH = this.getHeight();
      if (curW != w || curH != h) {
         this.state[5] = w;
         this.state[23] = -1;
         this.state[6] = h;
         this.state[24] = -1;
         this.state[43] = -1;
         this.state[44] = -1;
         this.invalidate();
      }
   }

   /**
    * Cache slots 43-44 are left alone, but invalidate makes isValid false, so
    * computeAbsolutePosition ignores them and recomputes.
    */
   public final void setBounds(int x, int y, int w, int h) {
      this.state[5] = w;
      this.state[6] = h;
      this.state[3] = x;
      this.state[4] = y;
      this.state[24] = -1;
      this.state[23] = -1;
      this.invalidate();
   }

   /**
    * Coordinates are relative to the node's own origin; e.g. width 100 with left margin 4, left
    * padding 2, right margin 4 and right padding 2 gives left 6 and width 100 - (6 + 4 + 2) = 88.
    */
   public final void getContentBounds(Rect rect) {
      rect.left = this.state[15] + this.state[19];
      rect.top = this.state[16] + this.state[21];
      rect.width = this.state[5] - (rect.left + this.state[17] + this.state[20]);
      rect.height = this.state[6] - (rect.top + this.state[18] + this.state[22]);
   }

   public final boolean isHighlighted() {
      return this.state[7] != 0;
   }

   public final boolean isFocusable() {
      return this.state[9] != 0;
   }

   public final boolean hasBackground() {
      return this.state[8] != 0;
   }

   public void paint(Graphics g) {
      if (this.isShown()) {
         // Validating first refreshes the cached absolute position used below.
         if (!this.isValid()) {
            this.validate();
         }

         if (this.renderer != null) {
            this.renderer.paint(this, g);
         }

         if (this.background != null) {
            // Same frame as paintDefault
            this.computeAbsolutePosition(tmpPoint);
            Size sz = this.getSize();
            int leftm = this.state[15];
            int topm = this.state[16];
            int rightm = this.state[17];
            int bottomm = this.state[18];
            int color = 0;
            if (this.hasBackground()) {
               DrawUtil.fillArea(g, this.state[25], tmpPoint.x, tmpPoint.y, sz.width, sz.height);
            }

            boolean renderBorder = false;
            if (this.isHighlighted()) {
               color = this.state[27];
               renderBorder = true;
            }

            // Checked after highlight, so the focus colour in slot 28 overrides the highlight
            // colour in slot 27.
            if (this.isFocusable() && (this.isPointerOver() || this.isPointerDown())) {
               color = this.state[28];
               renderBorder = true;
            }

            // Draws four strips whose thickness is the matching margin; e.g. a 50x20 node with top
            // margin 2 gets a 50x2 strip along its top edge.
            if (renderBorder) {
               g.setColor(color);
               g.fillRect(tmpPoint.x, tmpPoint.y, sz.width, topm);
               g.fillRect(tmpPoint.x, tmpPoint.y, leftm, sz.height);
               g.fillRect(tmpPoint.x, tmpPoint.y + sz.height - bottomm, sz.width, bottomm);
               g.fillRect(tmpPoint.x + sz.width - rightm, tmpPoint.y, rightm, sz.height);
            }
         } else {
            this.paintDefault(g);
         }
      }

   }

   /**
    * Fills the whole node with the slot 25 colour when hasBackground is set, then draws the margin
    * border.
    */
   public void paintDefault(Graphics g) {
      tmpPoint.x = 0;
      tmpPoint.y = 0;
      this.computeAbsolutePosition(tmpPoint);
      Size sz = this.getSize();
      int leftm = this.state[15];
      int topm = this.state[16];
      int rightm = this.state[17];
      int bottomm = this.state[18];
      int color = 0;
      if (this.hasBackground()) {
         DrawUtil.fillArea(g, this.state[25], tmpPoint.x, tmpPoint.y, sz.width, sz.height);
      }

      boolean renderBorder = false;
      if (this.isHighlighted()) {
         color = this.state[27];
         renderBorder = true;
      }

      if (this.isFocusable() && (this.isPointerOver() || this.isPointerDown())) {
         color = this.state[28];
         renderBorder = true;
      }

      if (renderBorder) {
         g.setColor(color);
         g.fillRect(tmpPoint.x, tmpPoint.y, sz.width, topm);
         g.fillRect(tmpPoint.x, tmpPoint.y, leftm, sz.height);
         g.fillRect(tmpPoint.x, tmpPoint.y + sz.height - bottomm, sz.width, bottomm);
         g.fillRect(tmpPoint.x + sz.width - rightm, tmpPoint.y, rightm, sz.height);
      }

   }

   /**
    * Clears the valid flag up the parent chain and stops at the root or at a parent that is
    * already invalid; e.g. for valid nodes A above B above C, C.invalidate clears C, B and A, and
    * nothing happens if C is already invalid.
    */
   public final void invalidate() {
      for(Node child = this; child.state[10] != 0; child = child.parent) {
         child.state[10] = 0;
         if (child.parent == null || child.parent.state[10] == 0) {
            return;
         }
      }

   }

   /**
    * Recomputes and caches the absolute position when the cache is missing or the node is invalid,
    * then marks only this node valid.
    */
   public void validate() {
      if (this.state[43] == -1 || this.state[44] == -1 || !this.isValid()) {
         this.computeAbsolutePosition(tmpPoint);
      }

      this.state[10] = 1;
   }

   /**
    * While valid with both cached values set, returns the hint; otherwise the current size becomes
    * the new hint.
    */
   public Size getPreferredSize() {
      if (this.isValid() && this.getCachedWidth() != -1 && this.getCachedHeight() != -1) {
         return new Size(this.getCachedWidth(), this.getCachedHeight());
      } else {
         Size sz;
         if (this.background != null) {
            // The background never reports a size of its own
            sz = new Size((short)-1, (short)-1);
            if (sz.width != -1 && sz.height != -1) {
               this.setSizeHint(sz.width, sz.height);
               return sz;
            }
         }

         // E.g. a node sized 40x12 stores 40x12 in slots 23-24 and returns it.
         this.setSizeHint(this.state[5], this.state[6]);
         sz = new Size((short)this.state[5], (short)this.state[6]);
         return sz;
      }
   }

   public final int getLeftMargin() {
      return this.state[15];
   }

   public final int getTopMargin() {
      return this.state[16];
   }

   public final int getRightMargin() {
      return this.state[17];
   }

   public final int getBottomMargin() {
      return this.state[18];
   }

   public final int getLeftPadding() {
      return this.state[19];
   }

   public final int getTopPadding() {
      return this.state[21];
   }

   public final int getRightPadding() {
      return this.state[20];
   }

   public final int getBottomPadding() {
      return this.state[22];
   }

   public final void setDirty(boolean b) {
      this.state[12] = b ? 1 : 0;
   }

   /**
    * Needs the dirty flag, the ready flag, and every ancestor shown.
    */
   public final boolean isPaintable() {
      return this.state[12] != 0 && this.isShown() && this.isReady();
   }

   public final boolean isPointerOver() {
      return this.handler != null ? this.handler.isOver(this) : false;
   }

   public final boolean isPointerDown() {
      return this.handler != null ? this.handler.isDown(this) : false;
   }

   public boolean isSelectable() {
      return false;
   }

   public final boolean isReady() {
      return this.state[13] != 0;
   }

   /**
    * Pointer tracking is cancelled before hiding; invalidation happens only on a change, while the
    * scene reset runs on every call.
    */
   public final void setShown(boolean b) {
      if (!b && this.isPointerOver()) {
         this.handler.cancel();
      }

      boolean old = this.isShown();
      if (old != b) {
         this.state[11] = b ? 1 : 0;
         this.invalidate();
      }

      SceneLayer scene = this.getContainer();
      if (scene != null) {
         scene.reset();
      }

   }

   /**
    * Any hidden ancestor hides the whole subtree.
    */
   public final boolean isShown() {
      if (this.parent == null) {
         return this.state[11] != 0;
      } else {
         return this.state[11] != 0 && this.parent.isShown();
      }
   }

   /**
    * Type 17 marks a scene layer; only this node and the topmost ancestor are checked, so a
    * type-17 node in between is not returned.
    */
   public final SceneLayer getContainer() {
      if (17 == this.state[2]) {
         return (SceneLayer)this;
      } else {
         Node root = null;

         for(Node it = this.parent; it != null; it = it.parent) {
            root = it;
         }

         if (root != null && 17 == root.state[2]) {
            return (SceneLayer)root;
         } else {
            return null;
         }
      }
   }

   public final void clearCache(int width, int height) {
      this.state[43] = -1;
      this.state[44] = -1;
   }

   /**
    * E.g. a parent at x=10 with left margin 2, left padding 3 and no offset adds 15, so a child at
    * x=5 with offset 1 gets 5 + 15 + 1 = 21, which is cached in slot 43.
    */
   public final void computeAbsolutePosition(Point absolute) {
      if (this.isValid() && this.state[43] != -1 && this.state[44] != -1) {
         absolute.x = this.state[43];
         absolute.y = this.state[44];
      } else {
         absolute.x = this.state[3];
         absolute.y = this.state[4];
         if (this.parent != null) {
            this.parent.accumulateOffset(absolute);
         }

         absolute.x = absolute.x + this.state[45];
         absolute.y = absolute.y + this.state[46];
         this.state[43] = absolute.x;
         this.state[44] = absolute.y;
      }

   }

   /**
    * Recurses to the root first and adds each ancestor's position, margin, padding and offset;
    * ancestors' cached positions are not used.
    */
   protected final void accumulateOffset(Point offset) {
      if (this.parent != null) {
         this.parent.accumulateOffset(offset);
      }

      offset.x = offset.x + (this.state[3] + this.state[15] + this.state[19] + this.state[45]);
      offset.y = offset.y + (this.state[4] + this.state[16] + this.state[21] + this.state[46]);
   }

   public final void setFlags(int flags) {
      this.state[1] = flags;
   }

   public final int getFlags() {
      return this.state[1];
   }

   /**
    * Type 17 is what getContainer looks for.
    */
   public final void setType(int flags) {
      this.state[2] = flags;
   }

   public final int getType() {
      return this.state[2];
   }

   /**
    * Changing the background also changes which paint path runs.
    */
   public final void setBackground(StringUtil bg) {
      if (this.background != bg) {
         this.background = bg;
         this.invalidate();
      }

   }

   /**
    * Does nothing if there is no handler or the node is not paintable.
    */
   public final void firePressed() {
      if (this.handler != null && this.isPaintable() && this.isReady()) {
         this.handler.press(this);
      }

   }

   public final void cancelPointer() {
      if (this.isPointerOver()) {
         this.handler.cancel();
      }

   }

   /**
    * Forwards to the parent's childAdded; does nothing without a parent.
    */
   public final void notifyParentAdded() {
      if (this.parent != null) {
         this.parent.childAdded(this);
      }

   }

   public final void notifyParentRemoved() {
      if (this.parent != null) {
         this.parent.childRemoved(this);
      }

   }

   /**
    * The old handler's tracking is cancelled only if it reports the pointer over this node.
    */
   public void setHandler(InputHandler h) {
      if (h != this.handler) {
         if (this.handler != null) {
            this.cancelPointer();
         }

         this.handler = h;
      }
   }

   /**
    * A node passed as its own parent is ignored.
    */
   public final void setParent(LayoutHost parent) {
      if (parent != this) {
         this.parent = parent;
      }
   }

   private void setCachedWidth(int width) {
      this.state[23] = width;
   }

   private void setCachedHeight(int height) {
      this.state[24] = height;
   }

   public final short getWidth() {
      return (short)this.state[5];
   }

   public final short getHeight() {
      return (short)this.state[6];
   }

   public final int getX() {
      return this.state[3];
   }

   public final int getY() {
      return this.state[4];
   }

   /**
    * Raw slot write with no invalidation, so layout slots changed here keep stale caches until
    * something invalidates.
    */
   public final void setAttribute(int idx, int val) {
      this.state[idx] = val;
   }

   public final int getAttribute(int idx) {
      return this.state[idx];
   }

   protected final short getCachedWidth() {
      return (short)this.state[23];
   }

   protected final short getCachedHeight() {
      return (short)this.state[24];
   }

   /**
    * Starts from the absolute rectangle, then intersects it with the parent and each ancestor
    * above it.
    */
   public final void getBounds(Rect r) {
      this.computeAbsolutePosition(tmpPoint);
      r.left = this.state[43];
      r.top = this.state[44];
      r.width = this.state[5];
      r.height = this.state[6];
      if (this.parent != null) {
         this.parent.getHierarchyBounds(r);
      }

   }

   /**
    * Intersects the rectangle with this node and every ancestor up to the root, using content
    * areas unless rawBounds is set.
    */
   public final void getHierarchyBounds(Rect r) {
      Node p = this;

      while(true) {
         p.computeAbsolutePosition(tmpPoint);
         if (rawBounds) {
            r.intersect(p.state[43], p.state[44], p.state[5], p.state[6]);
         } else {
            r.intersect(p.state[43] + p.state[15] + p.state[19], p.state[44] + p.state[16] + p.state[21], p.state[5] - (p.state[15] + p.state[19] + p.state[17] + p.state[20]), p.state[6] - (p.state[16] + p.state[21] + p.state[18] + p.state[22]));
         }

         if (p.parent == null) {
            return;
         }

         p = p.parent;
      }
   }

   /**
    * The no-arg constructor skips initialisation; the state array is copied while handler, parent,
    * background and renderer are shared, and the parent is not notified of the copy.
    */
   public Node copyFor(ScriptLayer model) {
      Node copy = new Node();
      copy.state = this.cloneState();
      copy.model = model;
      this.copyStateTo(copy);
      return copy;
   }

   public void copyStateTo(Node copy) {
      copy.handler = this.handler;
      copy.parent = this.parent;
      copy.background = this.background;
      copy.renderer = this.renderer;
   }

   /**
    * Element-wise copy, so later slot writes on either node do not affect the other.
    */
   final int[] cloneState() {
      int[] tmp = new int[this.state.length];
      System.arraycopy(this.state, 0, tmp, 0, this.state.length);
      return tmp;
   }

   public final Painter getRenderer() {
      return this.renderer;
   }
}
