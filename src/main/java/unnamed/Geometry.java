package unnamed;

/**
 * 数学和几何计算工具类
 * 包含三角函数、距离、碰撞检测等计算方法
 */
public final class Geometry {
    /** 随机数生成器 */
    private static Random random = new Random(System.currentTimeMillis());

    /** 正弦查找表，用于快速计算 */
    private static int[] sinTable = new int[]{
        0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564,
        1736, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256,
        3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848,
        5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293,
        6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547,
        7660, 7771, 7880, 7986, 8090, 8192, 8290, 8387, 8480, 8572,
        8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336,
        9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9781, 9816,
        9848, 9877, 9903, 9925, 9945, 9962, 9976, 9986, 9994, 9998, 10000
    };

    /**
     * 从字节数组读取4字节整数（大端序）
     * @param data 源字节数组
     * @param offset 起始偏移量
     * @return 32位整数
     */
    public static int readInt(byte[] data, int offset) {
        // Big-endian. Needs offset + 3 to be a valid index.
        return ((data[offset] & 0xFF) << 24)
               | ((data[offset + 1] & 0xFF) << 16)
               | ((data[offset + 2] & 0xFF) << 8)
               | (data[offset + 3] & 0xFF);
    }

    /**
     * 从字节数组读取2字节短整数（大端序）
     * @param data 源字节数组
     * @param offset 起始偏移量
     * @return 16位短整数
     */
    public static short readShort(byte[] data, int offset) {
        // The cast sign-extends, so bytes FF FF read as -1.
        return (short)(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
    }

    /**
     * 生成0到指定上限（不含）之间的随机整数
     * @param min 未使用
     * @param maxExclusive 最大值（排除）
     * @return 范围内的随机整数，上限不大于0时为0
     */
    public static int randomInt(int min, int maxExclusive) {
        if (maxExclusive <= 0) return 0;
        // The min argument is ignored and the range starts at 0.
        return 0 + Math.abs(random.nextInt()) % maxExclusive;
    }

    /**
     * 检测两个矩形是否相交
     * @param x1 矩形1左上角X
     * @param y1 矩形1左上角Y
     * @param w1 矩形1宽度
     * @param h1 矩形1高度
     * @param x2 矩形2左上角X
     * @param y2 矩形2左上角Y
     * @param w2 矩形2宽度
     * @param h2 矩形2高度
     * @return 是否相交
     */
    public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Comparisons are strict, so rectangles that only share an edge do not count. Example:
        // (0,0,10,10) and (10,0,5,5) gives false.
        if(x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2) {
            return true;
        }
        return false;
    }

    /**
     * 检测两个矩形是否相交（数组重载）
     * @param rect1 矩形1数组 [x, y, width, height]
     * @param rect2 矩形2数组 [x, y, width, height]
     * @return 是否相交
     */
    public static boolean rectsIntersect(int[] rect1, int[] rect2) {
        // Both arrays need at least four elements.
        return rectsIntersect(rect1[0], rect1[1], rect1[2], rect1[3], rect2[0], rect2[1], rect2[2], rect2[3]);
    }

    /**
     * 计算两个矩形的并集
     * @param rect1 矩形1数组 [x, y, width, height]（同时接收结果）
     * @param rect2 矩形2数组 [x, y, width, height]
     */
    public static void unionRect(int[] rect1, int[] rect2) {
        // Only the width marks a rectangle as empty. A zero-width rect2 changes nothing, and a
        // zero-width rect1 takes a copy of rect2.
        if(rect2[2] == 0) return;
        if(rect1[2] == 0) {
            rect1[0] = rect2[0];
            rect1[1] = rect2[1];
            rect1[2] = rect2[2];
            rect1[3] = rect2[3];
            return;
        }
        int oldX = rect1[0];
        int oldY = rect1[1];
        int newX = oldX < rect2[0] ? oldX : rect2[0];
        int newY = oldY < rect2[1] ? oldY : rect2[1];
        // Example: (0,0,10,10) joined with (5,5,10,10) gives right 15 and bottom 15, so the result
        // is (0,0,15,15).
        int right = oldX + rect1[2] > rect2[0] + rect2[2] ? oldX + rect1[2] : rect2[0] + rect2[2];
        int bottom = oldY + rect1[3] > rect2[1] + rect2[3] ? oldY + rect1[3] : rect2[1] + rect2[3];
        rect1[0] = newX;
        rect1[1] = newY;
        // The width and height are measured from the new corner, which was written just above.
        rect1[2] = right - rect1[0];
        rect1[3] = bottom - rect1[1];
    }

    /**
     * 检测点是否在以(x, y)为左上角、宽50高40的范围内
     * @param x 左上角X
     * @param y 左上角Y
     * @param w 未使用
     * @param h 未使用
     * @param px 点X
     * @param py 点Y
     * @return 是否在范围内
     */
    public static boolean isNear(int x, int y, int w, int h, int px, int py) {
        // The box is a fixed 50 by 40, inclusive on all edges. The w and h arguments are ignored.
        if(x <= px && x + 50 >= px && y <= py && y + 40 >= py) {
            return true;
        }
        return false;
    }

    /**
     * 检测点是否在矩形内（数组重载）
     * @param x 点X坐标
     * @param y 点Y坐标
     * @param rect 矩形数组 [x, y, width, height]
     * @return 是否在矩形内
     */
    public static boolean pointInRect(int x, int y, int[] rect) {
        // Inclusive on the right and bottom edges, unlike rectsIntersect.
        if(rect[0] <= x && rect[0] + rect[2] >= x && rect[1] <= y && rect[1] + rect[3] >= y) {
            return true;
        }
        return false;
    }

    /**
     * 计算两点间距离
     * @param x1 点1的X
     * @param y1 点1的Y
     * @param x2 点2的X
     * @param y2 点2的Y
     * @return 距离
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        // The result is rounded down. Example: (0,0) to (1,1) gives 1, and (0,0) to (3,4) gives 5.
        // dx * dx overflows int once |dx| exceeds 46340.
        return (int)isqrt(dx * dx + dy * dy);
    }

    /**
     * 整数平方根计算（逐位法）
     * @param num 要开方的数
     * @return 平方根
     */
    public static long isqrt(long num) {
        long res = 0;
        // Rounds down, so isqrt(10) is 3. It starts at the largest power of four a long can hold.
        // A negative input returns 0.
        long bit = 1L << 62;  // 起始位
        while(bit > 0) {
            if(num >= res + bit) {
                num -= res + bit;
                res = (res >> 1) + bit;
            } else {
                res >>= 1;
            }
            bit >>= 2;
        }
        return res;
    }

    /**
     * 正弦函数（查表法）
     * @param angle 角度（度）
     * @return 正弦值（乘以10000的精度）
     */
    public static int sin(int angle) {
        if(angle < 0) {
            // Lifts the angle to a non-negative value with the same remainder. Example: -30
            // becomes 330, and -360 becomes 360, which reduces to 0.
            angle += (-angle / 360 + 1) * 360;  // 转换到正角度
        }
        angle %= 360;
        int val = 0;
        // The table holds degrees 0..90 only, and the other quadrants mirror it. Example: sin(210)
        // = -sinTable[30] = -5000.
        if(angle >= 0 && angle <= 90) {
            val = sinTable[angle];
        } else if(angle > 90 && angle <= 180) {
            val = sinTable[180 - angle];
        } else if(angle > 180 && angle <= 270) {
            val = -sinTable[angle - 180];
        } else if(angle > 270 && angle < 360) {
            val = -sinTable[360 - angle];
        }
        return val;
    }

    /**
     * 余弦函数
     * @param angle 角度（度）
     * @return 余弦值（乘以10000的精度）
     */
    public static int cos(int angle) {
        // 90 - angle can be negative. sin normalises it.
        return sin(90 - angle);  // cos(x) = sin(90 - x)
    }

    /**
     * 计算方向X偏移
     * @param diffChance 方向差异（0-1）
     * @param direction 方向
     * @param multiplier 乘数
     * @return X偏移
     */
    public static int dirDeltaX(byte diffChance, int direction, int multiplier) {
        // Two entries per direction, and diffChance picks one. It must be 0 or 1 to stay within
        // that direction.
        return Directions.dirDy[(direction << 1) + diffChance] * multiplier;
    }

    /**
     * 计算方向Y偏移
     * @param diffChance 方向差异（0-1）
     * @param direction 方向
     * @param multiplier 乘数
     * @return Y偏移
     */
    public static int dirDeltaY(byte diffChance, int direction, int multiplier) {
        return Directions.dirDx[(direction << 1) + diffChance] * multiplier;
    }

    /**
     * 计算帧偏移
     * @param index 索引
     * @param direction 方向
     * @param animFrame 动画帧（只用最低位）
     * @return 帧偏移
     */
    public static int frameOffset(byte index, int direction, int animFrame) {
        // Four entries per direction: the low bit of animFrame picks the pair and index picks
        // within it. Example: direction 1, frame 3, index 1 gives slot 7.
        return Directions.neighborOffsets[(direction << 2) + ((animFrame & 1) << 1) + index];
    }

    /**
     * 计算面向方向
     * @param startX 起点X
     * @param startY 起点Y
     * @param endX 终点X
     * @param endY 终点Y
     * @param isPlayer 为true时，垂直距离较大则返回垂直方向
     * @return 方向（0-3）
     */
    public static int facing(int startX, int startY, int endX, int endY, boolean isPlayer) {
        int dx = endX - startX;
        int dy = endY - startY;
        // Only a strictly larger vertical distance takes the vertical branch. Equal distances give
        // 1 or 2.
        if(isPlayer && Math.abs(dx) - Math.abs(dy) < 0) {
            if(dy >= 0) return 0;
            else return 3;
        } else {
            if(dx >= 0) return 1;
            else return 2;
        }
    }

    /**
     * 量化角度值
     * @param angle 角度值
     * @return 量化后的值
     */
    public static int quantizeLevel(int angle) {
        byte sign = (byte)(angle > 0 ? 1 : -1);  // 保存符号
        angle *= sign;  // 使用绝对值
        // Thresholds are tested from the top, so the first match wins. Example: -200 becomes -60.
        if(angle > 1143) angle = 89;        // >1143 -> 89度
        else if(angle > 373) angle = 80;    // >373 -> 80度
        else if(angle > 214) angle = 70;    // >214 -> 70度
        else if(angle > 142) angle = 60;    // >142 -> 60度
        else if(angle > 99) angle = 50;     // >99 -> 50度
        else if(angle > 70) angle = 40;     // >70 -> 40度
        else if(angle > 46) angle = 30;     // >46 -> 30度
        else if(angle > 26) angle = 20;     // >26 -> 20度
        else if(angle > 8) angle = 10;      // >8 -> 10度
        else return 0;                       // <=8 -> 0度
        return angle * sign;  // 恢复符号
    }

    /**
     * 除以10并四舍五入
     * @param value 输入值
     * @param unused 未使用参数
     * @return 四舍五入后的商
     */
    public static int roundToTen(int value, int unused) {
        int quotient = value / 10;   // 整数部分
        int remainder = value % 10;  // 余数
        // For negative values the remainder is negative and never rounds. Example: 25 gives 3, 24
        // gives 2, and -15 gives -1.
        if(remainder >= 5) quotient++;  // 四舍五入
        return quotient;
    }
}
