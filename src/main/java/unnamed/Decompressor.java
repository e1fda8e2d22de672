/*
 * Turns a stream of 12-bit LZW codes, packed high bits first, back into bytes, rebuilding the
 * compressor's dictionary as it reads. Each entry is a prefix code plus one final byte and is
 * expanded backwards through a stack. Decoding stops at code 4095 or at the end of the input.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * LZW解压器
 * 读取LzwCompressor写出的数据:
 * - 每个编码固定12位, 高位在前
 * - 0..255为单字节, 256..4094为新条目, 4095为结束标记
 */
public final class Decompressor {

    /** 最后一个可用编码 */
    private static final int LAST_CODE = 4094;

    /** 结束标记 */
    private static final int END_CODE = 0x0FFF;

    private Decompressor() {
    }

    /**
     * 公共静态方法：解压字节数组
     *
     * @param data 压缩后的字节数组
     * @return 解压后的字节数组
     */
    public static byte[] decompress(byte[] data) {
        short[] prefixTable = new short[LAST_CODE + 1];   // 条目的前缀编码
        byte[] suffixTable = new byte[LAST_CODE + 1];     // 条目的最后一个字节
        byte[] stack = new byte[LAST_CODE + 1];           // 反向展开条目
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        int nextCode = 256;
        int previous = -1;
        byte first = 0;
        int bitBuffer = 0;
        int bitCount = 0;

        for (int pos = 0; pos < data.length; pos++) {
            // bitCount is between 0 and 11 after each code is taken, so bits shifted out of the
            // top of bitBuffer are never needed; bytes 0x06, 0x10 give code 0x061 = 97 with 4 bits
            // left over.
            bitBuffer = (bitBuffer << 8) | (data[pos] & 0xFF);
            bitCount += 8;
            if (bitCount < 12) {
                continue;
            }
            bitCount -= 12;
            int code = (bitBuffer >> bitCount) & 0x0FFF;
            if (code == END_CODE) {
                break;
            }

            // 展开编码; 尚未定义的编码是 previous + previous的首字节
            int top = 0;
            int c = code;
            // A code not defined yet is previous's string plus previous's first byte, held in
            // first from the last step.
            if (code >= nextCode) {
                stack[top++] = first;
                c = previous;
            }
            while (c >= 256) {
                stack[top++] = suffixTable[c];
                c = prefixTable[c];
            }
            first = (byte) c;
            stack[top++] = first;
            while (top > 0) {
                out.write(stack[--top]);
            }

            // 与压缩端同步添加新条目
            if (previous != -1 && nextCode <= LAST_CODE) {
                prefixTable[nextCode] = (short) previous;
                suffixTable[nextCode] = first;
                nextCode++;
            }
            previous = code;
        }
        return out.toByteArray();
    }
}
