/*
 * Tracks keys as two-bit fields in two static words, with key index k owning bits 2k and 2k+1.
 * checkKey and anyKeyHeld test only heldBits, while pressKey, holdKey and releaseKey write
 * latchedBits. Unless GameCanvas.suspended is set, and only when LayerStack reports visible
 * content, they queue dispatcher event 9, event 10, or both for pressKey.
 */
package unnamed;

public class KeyState {

    public static long latchedBits = 0L;
    public static long heldBits = 0L;

    public static boolean checkKey(int keyIndex, boolean consume) {
        // Key 3 gives 3 shifted by 6, covering bits 6 and 7; consuming clears both bits in both
        // words. Indexes up to 31 fit, and toKeyIndex yields at most 22.
        long mask = 3L << (keyIndex << 1);
        boolean pressed = (heldBits & mask) != 0L;
        if(consume && pressed) {
            latchedBits &= ~mask;
            heldBits &= ~mask;
        }
        return pressed;
    }

    public static boolean anyKeyHeld() {
        return heldBits != 0L;
    }

    public static void clearKeys() {
        heldBits = 0L;
        latchedBits = 0L;
    }

    /**
     * Returns the first key in array order found held, consuming only that one, or -1 when none
     * is.
     */
    public static int checkAnyKey(int keys[], boolean consume) {
        for(int i = 0; i < keys.length; i++)
            if(checkKey(keys[i], consume))
                return keys[i];

        return -1;
    }

    public static void pressKey(int keyIndex) {
        if(keyIndex >= 0)
            latchedBits |= 3L << (keyIndex << 1);
        // pressKey leaves only the low bit set, holdKey sets both bits, and releaseKey clears the
        // high bit.
        if(keyIndex >= 0)
            latchedBits &= ~(2L << (keyIndex << 1));
        if(!GameCanvas.suspended) {
            Dispatcher dispatcher = Engine.getInstance().getDispatcher();
            if(LayerStack.hasVisibleWithContent()) {
                dispatcher.addEvent(9, keyIndex, -1);
                dispatcher.addEvent(10, keyIndex, -1);
            }
        }
    }

    public static void holdKey(int keyIndex) {
        if(keyIndex >= 0)
            latchedBits |= 3L << (keyIndex << 1);
        if(!GameCanvas.suspended) {
            Dispatcher dispatcher = Engine.getInstance().getDispatcher();
            if(LayerStack.hasVisibleWithContent())
                dispatcher.addEvent(9, keyIndex, -1);
        }
    }

    public static void releaseKey(int keyIndex) {
        if(keyIndex >= 0)
            latchedBits &= ~(2L << (keyIndex << 1));
        if(!GameCanvas.suspended) {
            Dispatcher dispatcher = Engine.getInstance().getDispatcher();
            if(LayerStack.hasVisibleWithContent())
                dispatcher.addEvent(10, keyIndex, -1);
        }
    }

    public static int toKeyIndex(int gameAction) {
        switch(gameAction) {
        case 1: // '\001'
            return 0;

        case 6: // '\006'
            return 9;

        case 7: // '\007'
            return 10;

        case 2: // '\002'
            return 1;

        case 5: // '\005'
            return 4;

        case 3: // '\003'
            return 2;

        case 4: // '\004'
            return 3;

        case 35: // '#'
            return 21;

        case 42: // '*'
            return 22;
        }
        // Digit characters '0' to '9' map to indexes 11 to 20, so '5' (53) gives 16.
        if(gameAction >= 48 && gameAction <= 57)
            return 11 + (gameAction - 48);
        else
            return -1;
    }
}
