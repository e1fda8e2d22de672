/*
 * Compresses a byte array with LZW and writes each code as 12 bits, most significant bit first.
 * compress2 runs compressData once over in-memory streams. compressData keeps the code of the
 * current string and looks up the pair (code, next byte) in an open-addressed hash table. On a hit
 * it extends the string; on a miss it writes the code, stores the pair as a new code and restarts
 * from that byte. outputCode carries leftover bits between calls, so each instance serves one run.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * LZW压缩器
 * 算法说明:
 * - 使用开放寻址哈希表存储(前缀, 后缀)到编码的映射
 * - 每个编码固定以12位输出
 */
public final class LzwCompressor {

    /** 输入流 */
    private InputStream input = null;

    /** 输出流 */
    private OutputStream output = null;

    /** 当前位缓冲区中的位数 */
    private int bitCount = 0;

    /** 位输出缓冲区 */
    private int bitBuffer = 0;

    // 哈希表大小
    private static final int HASH_TABLE_SIZE = 5021;  // 字典大小（素数）

    // 哈希表
    private short[] codeTable = new short[HASH_TABLE_SIZE];        // 存储压缩编码
    private short[] prefixTable = new short[HASH_TABLE_SIZE];      // 存储前缀信息
    private short[] suffixTable = new short[HASH_TABLE_SIZE];      // 存储后缀信息

    /**
     * 私有构造函数
     */
    private LzwCompressor(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    /**
     * 核心压缩实现 - 处理整个数据流
     * 实现LZW算法，使用哈希查找
     */
    private void compressData() throws IOException {
        int currentByte;
        short charToWrite;

        /** 在哈希表中找到的槽位 */
        int index = 0;
        short indexStep = 0;

        /** 下一个可用代码 */
        short nextCode = 256;

        // 初始化代码表（-1表示空）
        for (short i = 0; i < HASH_TABLE_SIZE; i++) {
            // -1 marks an empty slot, and codes 0 to 255 stand for the single bytes, which is why
            // new codes start at 256.
            codeTable[i] = -1;
        }

        try {
            // 初始化第一个字符
            charToWrite = (short)input.read();

            // 主循环：读取每个字符并构建字符串
            while ((currentByte = input.read()) != -1) {
                // A byte (at most 255) shifted left by 4, XOR a code (at most 4094), stays below
                // 4096, so the result is always a valid slot in the 5021-slot table; for byte 65
                // and code 66, 1040 ^ 66 = 1106.
                int fcode = (currentByte << 4) ^ charToWrite;
                int i = fcode;  // 从哈希值开始

                // 计算步长（确定探测序列）
                if (i == 0) {
                    indexStep = 1;  // 哈希到0，使用步长1
                } else {
                    // Subtracting 5021 - i and wrapping doubles the slot modulo 5021: from 1106
                    // the next slot is 1106 - 3915 + 5021 = 2212.
                    indexStep = (short)(HASH_TABLE_SIZE - i);  // 计算步长
                }

                // 在哈希表中搜索（开放寻址）
                while (true) {
                    // At most 3839 codes (256 to 4094) fill the 5021 slots, so an empty slot
                    // always exists and the probe ends.
                    if (codeTable[i] == -1) {
                        // 找到空槽
                        index = i;
                        break;
                    }

                    if (prefixTable[i] == charToWrite && suffixTable[i] == currentByte) {
                        // 找到匹配项
                        index = i;
                        break;
                    }

                    i -= indexStep;  // 移动到下一个槽
                    if (i < 0) {
                        i += HASH_TABLE_SIZE;  // 需要时回绕
                    }
                }

                if (codeTable[index] != -1) {
                    // 在哈希表中找到，继续构建字符串
                    charToWrite = codeTable[index];
                } else {
                    // 未找到，此处添加新条目

                    if (nextCode <= 4094) {  // 不要超过12位代码限制
                        // Past 4094 the dictionary stops growing but existing codes are still
                        // matched, and 4095 stays free for the end marker.
                        codeTable[index] = nextCode++;
                        prefixTable[index] = charToWrite;
                        suffixTable[index] = (short)currentByte;
                    }

                    // 将代码输出到输出流
                    outputCode(charToWrite);
                    charToWrite = (short)currentByte;
                }
            }

            // 写出最后的编码
            outputCode(charToWrite);

            // 写出结束标记
            outputCode((short)0x0FFF);  // 4095
            // The trailing zero code also pushes out any four bits of the end marker still held in
            // the buffer.
            outputCode((short)0);       // 0

            output.close();
            input.close();
        } catch (IOException e) {
            System.out.println("IOException in compress()");
            throw e;  // 重新抛出异常
        }
    }

    /**
     * 将编码写入输出流
     * 使用位打包机制，12位一组
     */
    private void outputCode(short codeToWrite) {
        // 将12位添加到位缓冲区
        bitBuffer |= (codeToWrite << (20 - bitCount));
        // bitCount is 0 or 4 on entry, so the shift of 20 or 16 puts the code right below the
        // pending bits; code 0x123 with nothing pending writes byte 0x12 and keeps 0x3 in the top
        // nibble.
        bitCount += 12;

        // 从缓冲区输出完整字节
        while (bitCount >= 8) {
            try {
                // 提取最高8位
                output.write(bitBuffer >> 24);
            } catch (IOException e) {
                System.out.println("IOException in output_code()");
                System.exit(1);
            }

            bitBuffer <<= 8;
            bitCount -= 8;
        }
    }

    /**
     * 公共静态方法：压缩字节数组
     *
     * @param data 字节数组
     * @return 压缩后的字节数组，失败时为null
     */
    public static byte[] compress2(byte[] data) {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            LzwCompressor compressor = new LzwCompressor(bais, baos);
            compressor.compressData();
            return baos.toByteArray();
        } catch (Exception e) {
            // 压缩失败，返回null
            return null;
        }
    }
}
