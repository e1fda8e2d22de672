/*
 * Checks that Decompressor.decompress restores exactly what LzwCompressor.compress2 produced, for
 * empty input, a short text with repeats and a long input.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class DecompressorTest {

    private static void roundTrip(byte[] data) {
        assertArrayEquals(data, Decompressor.decompress(LzwCompressor.compress2(data)));
    }

    @Test
    public void readsBackEmptyInput() {
        roundTrip(new byte[0]);
    }

    @Test
    public void readsBackShortInputWithRepeats() {
        roundTrip("abababababa TOBEORNOTTOBEORTOBEORNOT".getBytes());
    }

    @Test
    public void readsBackLongInputPastTheDictionaryLimit() {
        // 200,000 bytes, every third one random from a fixed seed and the rest from "repeat", so
        // decoding goes on after the dictionary has stopped growing.
        byte[] data = new byte[200000];
        java.util.Random random = new java.util.Random(7);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i % 3 == 0 ? random.nextInt(256) : "repeat".charAt(i % 6));
        }
        roundTrip(data);
    }
}
