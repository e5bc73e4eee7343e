/**
 * 可增长的short数组，供实体池与标志表使用
 */
public final class ShortArrayList {
    /**
     * The live backing array. It is replaced by a larger one when full, so callers re-read it
     * after anything that may add.
     */
    public short[] data;
    public int size;

    public ShortArrayList(int capacity) {
        // A capacity of zero or less becomes 8, because add doubles the length and a length of 0
        // would never grow.
        data = new short[capacity > 0 ? capacity : 8];
        size = 0;
    }

    /**
     * 追加一个值，空间不足时容量翻倍
     */
    public void add(int value) {
        if (size == data.length) {
            short[] grown = new short[data.length << 1];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = (short) value;
    }
}
