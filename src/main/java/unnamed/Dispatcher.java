package unnamed;

import java.util.Vector;

public final class Dispatcher {
   private Vector events = new Vector();

   public final void clear() {
      this.events.removeAllElements();
   }

   public final int getSize() {
      return this.events.size();
   }

   public final InputEvent getEvent(int i) {
      return (InputEvent)this.events.elementAt(i);
   }

   /**
    * Only the listed codes produce events; key events drop d2 in favour of -1. Other codes are
    * ignored.
    */
   public final void addEvent(int event, int d1, int d2) {
      switch(event) {
      case 9:
      case 10:
         this.events.addElement(new KeyEvent(event, d1, -1));
         break;
      case 144:
      case 160:
      case 176:
         this.events.addElement(new TouchEvent(event, d1, d2));
         break;
      default:
         break;
      }

   }
}
