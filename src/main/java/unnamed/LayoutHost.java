package unnamed;

import java.util.Vector;

/**
 * Node holding child nodes, which its Layout places inside its content area.
 */
public class LayoutHost extends Node {
   public Layout layout;
   private Vector children = new Vector();

   public LayoutHost(ScriptLayer owner, int[] s, String name) {
      super(owner, s);
   }

   public final int getChildCount() {
      return this.children.size();
   }

   public final Node getChild(int i) {
      return (Node)this.children.elementAt(i);
   }

   /**
    * Called through notifyParentAdded, once the child's parent is set to this node.
    */
   public final void childAdded(Node child) {
      // The child is appended last, so getChildAt finds it before earlier children.
      this.children.addElement(child);
      // A new child takes this node's current handler; setHandler later passes any new handler
      // down the whole subtree.
      child.setHandler(this.handler);
      this.changed();
   }

   public final void childRemoved(Node child) {
      this.children.removeElement(child);
      if (this.layout != null) {
         // The layout is told only after the child has left the list.
         this.layout.remove(child);
      }

      this.changed();
   }

   /**
    * Like setShown, a change of the tree resets the scene's node lists.
    */
   private void changed() {
      this.invalidate();
      SceneLayer scene = this.getContainer();
      if (scene != null) {
         scene.reset();
      }
   }

   public void setHandler(InputHandler h) {
      super.setHandler(h);
      for(int i = 0; i < this.children.size(); ++i) {
         this.getChild(i).setHandler(h);
      }
   }

   public void validate() {
      // The layout writes the children's bounds first, then super.validate recomputes this node's
      // own position and marks it valid.
      if (this.layout != null && !this.isValid()) {
         this.layout.layout(this);
      }

      super.validate();
      // Nested containers are laid out here too, whether they are painted or not.
      for(int i = 0; i < this.children.size(); ++i) {
         if (!this.getChild(i).isValid()) {
            this.getChild(i).validate();
         }
      }
   }

   public Size getPreferredSize() {
      // The layout is asked only while this node is invalid or has no cached size, and its answer
      // is cached as the size hint.
      if (this.layout == null || this.isValid() && this.getCachedWidth() != -1 && this.getCachedHeight() != -1) {
         return super.getPreferredSize();
      } else {
         Size sz = this.layout.preferredSize(this);
         this.setSizeHint(sz.width, sz.height);
         return sz;
      }
   }

   /**
    * The content area in the children's coordinates, which start at its top left.
    */
   public final void setFrame(Rect r) {
      this.getContentBounds(r);
      r.left = 0;
      r.top = 0;
   }

   /**
    * Validates the children whose position a layout wrote straight into their state.
    */
   public final void commitLayout() {
      // Every child is validated, whether or not it is already valid.
      for(int i = 0; i < this.children.size(); ++i) {
         this.getChild(i).validate();
      }
   }

   /**
    * Hit test with x and y relative to this node: the deepest shown node there, this node when no
    * child is hit, or null outside it. Later children lie on top.
    */
   public final Node getChildAt(int x, int y) {
      // The bounds test uses the full width and height, so a point on a margin returns this node,
      // not null.
      if (x < 0 || y < 0 || x >= this.state[5] || y >= this.state[6]) {
         return null;
      }

      // Moves the point into the content area, where the children's x and y are measured.
      x -= this.state[15] + this.state[19];
      y -= this.state[16] + this.state[21];
      for(int i = this.children.size() - 1; i >= 0; --i) {
         Node c = this.getChild(i);
         int cx = x - c.state[3] - c.state[45];
         int cy = y - c.state[4] - c.state[46];
         if (c.isShown() && cx >= 0 && cy >= 0 && cx < c.state[5] && cy < c.state[6]) {
            // A nested host where no grandchild is hit returns itself.
            return c instanceof LayoutHost ? ((LayoutHost)c).getChildAt(cx, cy) : c;
         }
      }

      return this;
   }
}
