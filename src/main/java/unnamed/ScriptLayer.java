/*
 * Wraps one script VM created for this layer, loads its bytecode and links its modules during
 * construction, then forwards engine events to numbered script entry points (1 on update, 2 on
 * requests, 3 after input, 5 on teardown). The type byte picks the behaviour: type 1 layers own
 * scene items and run per-node script handlers in phases, and type 2 layers register their VM by
 * name and start hidden and paused. For phases other than 3, prepareItem must run before runPhase,
 * because it fills the shared batch field that runPhase reads and then clears. Input commands
 * collect in a pending FIFO that runPhase(3) drains.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Script-backed scene layer that owns a list of scene items and forwards events to its script.
public final class ScriptLayer {
   public Hashtable properties;
   /**
    * SceneLayer elements, always walked from the last index down, so later elements are reached
    * first and, during input, a shown selectable one stops the walk before earlier ones.
    */
   public Vector items;
   /**
    * FIFO of commands filled by addCommand and collectInputEvents and drained only through
    * pollCommand inside runPhase(3).
    */
   private Vector pending;
   /**
    * Node list for the current phase, set by prepareItem and reset to null at the end of each
    * non-input runPhase.
    */
   private Vector batch;
   /**
    * Key handed to LayerStack.removeEntry when the layer is destroyed.
    */
   public Integer registrationId;
   public BridgeBase script;
   public String name;
   public boolean attached;
   public boolean disposed;
   /**
    * 1 means an item-owning layer and 2 a layer whose VM is registered by name; any other value
    * only runs the plain script entry points.
    */
   protected byte type;
   boolean playing;
   boolean visible;
   boolean paused;
   /**
    * Reused one-slot argument array for per-node phase callbacks; slot 0 holds the node state
    * handle.
    */
   private int[] singleArg;
   /**
    * Reused argument array for input callbacks: slot 0 the node state handle, slot 1 the command
    * flags, slots 2 and 3 event data such as point coordinates or key index and data.
    */
   private int[] argValues;

   /**
    * The type-specific flags are set before the script exists, and a type 2 VM gets its name and
    * registration before load, so both are in place while the bytecode loads and links.
    */
   public ScriptLayer(String name, byte[] data, byte type) throws IOException {
      this.properties = new Hashtable();
      this.items = new Vector();
      this.pending = new Vector();
      this.batch = null;
      this.type = 0;
      this.visible = true;
      this.singleArg = new int[1];
      this.argValues = new int[4];
      this.name = name;
      this.type = type;
      // Type 1 starts playing; type 2 starts hidden and paused; any other type stays visible,
      // unpaused and not playing.
      if (type == 1) {
         this.playing = true;
      } else if (type == 2) {
         this.visible = false;
         this.paused = true;
      }

      this.script = GameMidlet.instance.createScript(this);
      if (type == 2) {
         this.script.name = name;
         ScriptVm.register(this.script);
      }

      this.attached = true;
      this.script.load(data);
      this.script.linkModules();
   }

   public final byte getType() {
      return this.type;
   }

   /**
    * LayerStack.visibleCount moves only on a real change and only while isActiveFor(true) holds,
    * so repeated calls with the same value leave the counter alone.
    */
   public final void setVisible(boolean visible) {
      if (visible != this.visible) {
         this.visible = visible;
         if (this.isActiveFor(true)) {
            if (visible) {
               LayerStack.visibleCount++;
            } else {
               LayerStack.visibleCount--;
            }
         }
      }
   }

   public final String getName() {
      return this.name;
   }

   public final String toString() {
      return this.name;
   }

   /**
    * Disposed or scriptless layers do nothing; a type 1 layer runs phase 1 over its shown items
    * before script entry 1, so items are laid out first.
    */
   final void update() {
      if (!this.disposed) {
         if (this.script != null) {
            if (this.type == 1) {
               this.flushItems();
            }

            this.script.call(1);
         }
      }
   }

   /**
    * Item input is gathered and its queued commands dispatched before script entry 3 runs.
    */
   public final void collectEvents() {
      if (!this.disposed) {
         if (this.script != null) {
            this.collectInputEvents();
            this.script.call(3);
         }
      }
   }

   public final void dispose() {
      this.disposed = true;
   }

   /**
    * Only type 1 can be active. Example: paused and playing gives true for isActiveFor(true) but
    * false for isActiveFor(false); an unpaused type 1 layer is active either way.
    */
   public final boolean isActiveFor(boolean includePlaying) {
      if (this.type == 1) {
         if (!this.paused || includePlaying && this.playing) {
            return true;
         }
      }

      return false;
   }

   public final void setPaused(boolean paused) {
      this.paused = paused;
   }

   public final void setAttached(boolean attached) {
      this.attached = attached;
   }

   public final boolean isAttached() {
      return this.attached;
   }

   public final boolean isPlaying() {
      return this.playing;
   }

   public final void setPlaying(boolean playing) {
      this.playing = playing;
   }

   /**
    * Unknown layer names are ignored; otherwise GameNotify gets the code as a raw integer and the
    * value as a VM handle, unless the value is itself an Integer.
    */
   public static void notifyLayer(String layerName, int code, Object value) {
      ScriptLayer layer;
      if ((layer = LayerStack.findEntry(layerName)) != null) {
         Object[] args = new Object[]{new Integer(code), value};
         layer.invokeScript("GameNotify", args);
      }
   }

   /**
    * Holds the VM lock while converting arguments and calling, so concurrent invocations on one
    * layer run one at a time. Returns -1 when the script has been released, otherwise the export's
    * result; null args passes a null handle array.
    */
   public final int invokeScript(String functionName, Object[] args) {
      ScriptVm vm;
      if ((vm = this.script) != null) {
         int result;
         synchronized (vm) {
            int[] handles = null;
            if (args != null) {
               handles = new int[args.length];
               for (int i = 0; i < args.length; i++) {
                  // Integers are passed as-is, other objects are registered with the VM
                  if (args[i] instanceof Integer) {
                     handles[i] = ((Integer) args[i]).intValue();
                  } else {
                     handles[i] = ScriptVm.storeObject(args[i]);
                  }
               }
            }
            result = vm.invokeExport(functionName, handles);
         }
         return result;
      }
      return -1;
   }

   /**
    * The script reference is nulled at the end, so a second call does nothing. Type 1 gets entry 5
    * through disposeItems, type 2 skips entry 5, and other types call it directly; all then
    * release pinned objects, leave LayerStack and schedule event 1 carrying a handle to the layer
    * name.
    */
   public final void destroy() {
      if (this.script != null) {
         if (this.type == 1) {
            this.disposeItems();
         } else if (this.type != 2) {
            this.script.call(5);
         }

         this.script.releasePinned();
         this.script = null;
         this.disposed = true;
         LayerStack.removeEntry(this.registrationId);
         EventSender.scheduleEvent(1, ScriptVm.storeInModule((BridgeBase)null, this.name), true);
      }
   }

   /**
    * Only type 1 layers queue commands, and null is ignored; the queue is drained on the next
    * runPhase(3).
    */
   public final void addCommand(StringUtil command) {
      if (this.type == 1) {
         if (command != null) {
            this.pending.addElement(command);
         }
      }
   }

   /**
    * For phases 1 and 4 the scan never breaks, so any non-empty list yields 0. For phase 3 it
    * returns the index of the last shown selectable item, or 0 if none. Example: items A (shown,
    * selectable), B (shown, not selectable), C (hidden) gives 0 for phase 3. Phases 2 and 5 give
    * 0, other phases -1, and an empty list -1.
    */
   final int findStartIndex(int phase) {
      if (this.items.size() <= 0) {
         return -1;
      } else {
         switch(phase) {
         case 1:
         case 3:
         case 4:
            int index;
            for(index = this.items.size() - 1; index >= 0; --index) {
               SceneLayer item;
               if ((item = (SceneLayer)this.items.elementAt(index)).isShown()) {
                  if (phase == 3) {
                     if (item.isSelectable()) {
                        break;
                     }
                  }
               }
            }

            if (index < 0) {
               index = 0;
            }

            return index;
         case 2:
         case 5:
            return 0;
         default:
            return -1;
         }
      }
   }

   /**
    * The packet's read position is rewound before script entry 2 so reading starts at its
    * beginning; items get phase 2 only when the script left the packet unsent.
    */
   public final void handleRequest(Packet info) {
      if (this.type != 2) {
         if (!this.disposed) {
            info.resetRead();
            this.script.call(2);
            if (!info.sent) {
               this.notifyItems();
            }
         }
      }
   }

   /**
    * The start index is 0 here, so every item, shown or not, is prepared and run from last to
    * first.
    */
   private void notifyItems() {
      if (this.items != null) {
         if (this.items.size() > 0) {
            int start;
            if ((start = this.findStartIndex(2)) != -1) {
               int count = this.items.size();

               for(int i = count - 1; i >= start; --i) {
                  this.prepareItem((SceneLayer)this.items.elementAt(i), 2);
                  this.runPhase(2);
               }
            }
         }
      }
   }

   /**
    * Hidden items are skipped entirely, including validation.
    */
   private void flushItems() {
      if (this.items != null) {
         if (this.items.size() > 0) {
            int start;
            if ((start = this.findStartIndex(1)) != -1) {
               int count = this.items.size();

               for(int i = count - 1; i >= start; --i) {
                  SceneLayer item;
                  if ((item = (SceneLayer)this.items.elementAt(i)).isShown()) {
                     this.prepareItem(item, 1);
                     this.runPhase(1);
                     // Only items not yet valid are laid out after their phase 1 handlers run.
                     if (!item.isValid()) {
                        item.validate();
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Each event in the primary dispatcher, then each in the secondary one, is offered to shown
    * items from last down to the phase 3 start, stopping after the first shown selectable item.
    * With A (selectable), B (not selectable), C (hidden), C is skipped, B and then A see the
    * event, and A ends the walk. Pending commands are drained after each dispatcher pass; only the
    * secondary dispatcher is cleared here.
    */
   private void collectInputEvents() {
      if (this.items != null) {
         if (this.items.size() > 0) {
            int start = this.findStartIndex(3);
            Dispatcher dispatcher = Engine.getInstance().getDispatcher();
            if (start != -1) {
               int eventCount = dispatcher.getSize();
               int itemCount = this.items.size();

               for(int e = 0; e < eventCount; ++e) {
                  InputEvent event = dispatcher.getEvent(e);
                  for(int i = itemCount - 1; i >= start; --i) {
                     SceneLayer item;
                     if ((item = (SceneLayer)this.items.elementAt(i)).isShown()) {
                        StringUtil command;
                        if ((command = item.handleInput(event)) != null) {
                           this.pending.addElement(command);
                        }

                        if (item.isSelectable()) {
                           break;
                        }
                     }
                  }
               }
            }

            if (!this.pending.isEmpty()) {
               this.runPhase(3);
            }

            Dispatcher secondary;
            if ((secondary = Engine.getInstance().getSecondaryDispatcher()).getSize() > 0 && start != -1) {
               int eventCount = secondary.getSize();
               int itemCount = this.items.size();

               for(int e = 0; e < eventCount; ++e) {
                  InputEvent event = secondary.getEvent(e);
                  for(int i = itemCount - 1; i >= start; --i) {
                     SceneLayer item;
                     if ((item = (SceneLayer)this.items.elementAt(i)).isShown()) {
                        StringUtil command;
                        if ((command = item.handleInput(event)) != null) {
                           this.pending.addElement(command);
                        }

                        if (item.isSelectable()) {
                           break;
                        }
                     }
                  }
               }
            }

            if (!this.pending.isEmpty()) {
               this.runPhase(3);
            }

            secondary.clear();
         }
      }
   }

   /**
    * Has the item collect its nodes for the phase and keeps that list in batch for the following
    * runPhase.
    */
   final void prepareItem(SceneLayer item, int phase) {
      item.collectCategory(phase);
      this.batch = item.getCategory(phase);
   }

   /**
    * Phase 3 drains the pending command queue; other phases run one callback slot over each node
    * in batch. Nothing runs once the layer is disposed.
    */
   final void runPhase(int phase) {
      if (!this.disposed) {
         if (phase == 3) {
            StringUtil command;
            while((command = this.pollCommand()) != null) {
               // Command flags choose the handler slot in the owner node's state: 144, 160, 192
               // and 240 use slot 39, 2304 and 2560 slot 40, 9 and 11 slot 38, and 589824 slot 41;
               // other flags are dropped.
               switch(command.getFlags()) {
               case 144:
               case 160:
               case 192:
               case 240: {
                  PointEvent pointEvent = (PointEvent)command;
                  int result = 0;
                  Node target;
                  if ((target = pointEvent.getOwner()) != null) {
                     this.argValues[1] = pointEvent.getFlags();
                     this.argValues[2] = pointEvent.point.x;
                     this.argValues[3] = pointEvent.point.y;
                     int function;
                     // A slot value above 0 is a script function index; the node state is stored
                     // as a handle only for the call and released right after, and argValues[0] is
                     // zeroed again.
                     if ((function = target.state[39]) > 0) {
                        int handle = ScriptVm.storeInModule(this.script, target.state);
                        this.argValues[0] = handle;
                        result = this.script.callFunction(function, this.argValues);
                        this.script.tryRelease(handle);
                        this.argValues[0] = 0;
                     }

                     // Bubble the event up through the parents until a handler consumes it
                     if (result == 0) {
                        for(Node parent = target.getParent(); parent != null && result == 0; parent = parent.getParent()) {
                           int parentFunction;
                           if ((parentFunction = parent.state[39]) > 0) {
                              int handle = ScriptVm.storeInModule(this.script, parent.state);
                              this.argValues[0] = handle;
                              result = this.script.callFunction(parentFunction, this.argValues);
                              this.script.tryRelease(handle);
                              this.argValues[0] = 0;
                           }
                        }
                     }
                  }
                  break;
               }
               case 2304:
               case 2560: {
                  DrawEvent drawEvent = (DrawEvent)command;
                  Node target;
                  int function;
                  // Draw commands call only the owner's own handler, ignore its result and do not
                  // bubble to parents.
                  if ((function = (target = drawEvent.getOwner()).state[40]) > 0) {
                     int handle = ScriptVm.storeInModule(this.script, target.state);
                     this.argValues[0] = handle;
                     this.argValues[1] = drawEvent.getFlags();
                     this.script.callFunction(function, this.argValues);
                     this.script.tryRelease(handle);
                  }
                  break;
               }
               case 9:
               case 11: {
                  KeyCommand keyCommand = (KeyCommand)command;
                  int result = 0;
                  Node target;
                  if ((target = keyCommand.getOwner()) != null) {
                     this.argValues[1] = keyCommand.getFlags();
                     this.argValues[2] = keyCommand.getKeyIndex();
                     this.argValues[3] = keyCommand.getData();
                     int function;
                     // Key handlers follow the pointer path: owner first, then parents until one
                     // returns non-zero.
                     if ((function = target.state[38]) > 0) {
                        int handle = ScriptVm.storeInModule(this.script, target.state);
                        this.argValues[0] = handle;
                        result = this.script.callFunction(function, this.argValues);
                        this.script.tryRelease(handle);
                        this.argValues[0] = 0;
                     }

                     if (result == 0) {
                        for(Node parent = target.getParent(); parent != null && result == 0; parent = parent.getParent()) {
                           int parentFunction;
                           if ((parentFunction = parent.state[38]) > 0) {
                              int handle = ScriptVm.storeInModule(this.script, parent.state);
                              this.argValues[0] = handle;
                              result = this.script.callFunction(parentFunction, this.argValues);
                              this.script.tryRelease(handle);
                              this.argValues[0] = 0;
                           }
                        }
                     }

                     // Unhandled kind 9: activate the linked target for the given slot
                     if (result == 0 && this.argValues[1] == 9) {
                        Node linked = null;
                        // The key index picks state slot 34 to 37 as the linked node id resolved
                        // by Engine.findNode. Example: key index 2 reads state[36]; indices
                        // outside 0 to 3 activate nothing.
                        switch(this.argValues[2]) {
                        case 0:
                           Engine.getInstance();
                           linked = Engine.findNode(this, target.state[34]);
                           break;
                        case 1:
                           Engine.getInstance();
                           linked = Engine.findNode(this, target.state[35]);
                           break;
                        case 2:
                           Engine.getInstance();
                           linked = Engine.findNode(this, target.state[36]);
                           break;
                        case 3:
                           Engine.getInstance();
                           linked = Engine.findNode(this, target.state[37]);
                           break;
                        default:
                           break;
                        }

                        if (linked != null) {
                           linked.firePressed();
                        }
                     }
                  }
                  break;
               }
               case 589824: {
                  ShapeEvent shapeEvent = (ShapeEvent)command;
                  Node target;
                  int function;
                  if ((function = (target = shapeEvent.getOwner()).state[41]) > 0) {
                     int handle = ScriptVm.storeInModule(this.script, target.state);
                     // The handler gets a handle to an empty module entry as its third argument;
                     // both handles are released after the call.
                     int emptyHandle = ScriptVm.storeInModule(this.script, null);
                     this.argValues[0] = handle;
                     this.argValues[1] = shapeEvent.getFlags();
                     this.argValues[2] = emptyHandle;
                     this.script.callFunction(function, this.argValues);
                     this.script.tryRelease(handle);
                     this.script.tryRelease(emptyHandle);
                  }
                  break;
               }
               default:
                  break;
               }
            }
         } else {
            // Non-input phases map to state slots 1 to 29, 2 to 32, 4 to 31 and 5 to 33; unknown
            // phases return without touching batch.
            int function;
            switch(phase) {
            case 1:
               function = 29;
               break;
            case 2:
               function = 32;
               break;
            case 3:
            default:
               return;
            case 4:
               function = 31;
               break;
            case 5:
               function = 33;
            }

            LayoutHost clipOwner = null;
            int count = this.batch.size();
            Graphics graphics = null;
            int clipX = 0;
            int clipY = 0;
            int clipWidth = 0;
            int clipHeight = 0;
            // The current clip is saved so it can be restored after painting and whenever a node
            // has no parent.
            if (phase == 4) {
               graphics = Engine.getInstance().getGraphics();
               clipX = graphics.getClipX();
               clipY = graphics.getClipY();
               clipWidth = graphics.getClipWidth();
               clipHeight = graphics.getClipHeight();
            }

            new Point();

            for(int i = 0; i < count; ++i) {
               Node context = (Node)this.batch.elementAt(i);
               // The clip is reset only when the parent differs from the previous node's, so
               // consecutive siblings share one setClip. A null parent restores the saved clip;
               // otherwise the parent's bounds, read into the shared scratchRect, become the clip.
               if (phase == 4 && context.getParent() != clipOwner) {
                  if ((clipOwner = context.getParent()) == null) {
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                  } else {
                     clipOwner.getBounds(Node.scratchRect);
                     graphics.setClip(Node.scratchRect.left, Node.scratchRect.top, Node.scratchRect.width, Node.scratchRect.height);
                  }
               }

               // A slot of -1 means no script handler; in phase 4 the node then paints itself, and
               // in other phases it is skipped.
               if (context.state[function] != -1) {
                  this.singleArg[0] = ScriptVm.storeInModule(this.script, context.state);
                  this.script.callFunction(context.state[function], this.singleArg);
                  this.script.tryRelease(this.singleArg[0]);
               } else if (phase == 4) {
                  context.paint(Engine.getInstance().getGraphics());
               }
            }

            if (phase == 4) {
               graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            this.batch = null;
         }
      }
   }

   /**
    * Items are removed from index 0 through Engine.removeItem until the list is empty, so the loop
    * ends only when that call takes the item out of items. Script entry 5 runs afterwards, then
    * all collections are replaced with empty ones.
    */
   private void disposeItems() {
      if (this.items != null) {
         if (this.items.size() > 0) {
            int start;
            if ((start = this.findStartIndex(5)) != -1) {
               while(this.items.size() > 0) {
                  SceneLayer item;
                  if ((item = (SceneLayer)this.items.elementAt(0)) != null) {
                     Engine.getInstance().removeItem(this, item);
                  }
               }
            }
         }
      }

      this.script.call(5);
      this.items = new Vector();
      this.pending = new Vector();
      this.batch = null;
      this.properties = new Hashtable();
   }

   /**
    * Removes and returns the oldest queued command, or null when the queue is empty.
    */
   final StringUtil pollCommand() {
      StringUtil command = null;
      int size;
      if ((size = this.pending.size()) > 0) {
         command = (StringUtil)this.pending.elementAt(0);
         this.pending.removeElementAt(0);
      }

      return command;
   }
}
