package com.bridara.ui;

/**
 * Map from long id to boolean, kept as two parallel arrays with keys sorted ascending in the first
 * size slots. Lookups are binary searches.
 */
class LongBooleanMap {
  private long[] keys;
  private boolean[] values;
  private int size;
  /**
   * Number of true values among the first size entries, kept in step by put and clear.
   */
  private int trueCount;

  LongBooleanMap() {
      this(10);
  }

  private LongBooleanMap(final int initialCapacity) {
      // The default 10 gives arrays of 13: 10*4=40 rounds up to 52, and 52/4=13.
      int capacity = idealCapacity(initialCapacity);

      keys = new long[capacity];
      values = new boolean[capacity];
      size = 0;
      trueCount = 0;
  }

  /**
   * Returns the index of key, or ~insertion point when absent. With keys {2, 5, 9}, 5 gives 1 and
   * 6 gives ~2, which is -3.
   */
  private static int binarySearch(final long[] a, final int start, final int len, final long key) {
      // Both bounds are exclusive; low starts just before the range and high just past it.
      int high = start + len, low = start - 1, guess;

      while (high - low > 1) {
          guess = (high + low) / 2;

          if (a[guess] < key) {
              low = guess;
          } else {
              high = guess;
          }
      }

      if (high == start + len) {
          high = ~(start + len);
      } else if (a[high] != key) {
          high = ~high;
      }

      return high;
  }

  private static int roundToIdealSize(final int size) { // round up to the next power of 2 minus 12; sizes beyond that range are returned unchanged 
      for (int i = 4; i < 32; i++) {
          if (size <= (1 << i) - 12) {
              return (1 << i) - 12;
          }
      }

      return size;
  }

  private static int idealCapacity(final int capacity) { // returns the ideal capacity for the key/value arrays to be of, based on the initial desired capacity 
      return roundToIdealSize(capacity * 4) / 4;
  }

  public int getSize() {
      return size;
  }

  /**
   * index must be below getSize(); slots past it hold stale data after clear.
   */
  long keyAt(final int index) {
      return keys[index];
  }

  public boolean getValue(final long key, boolean fallbackValue) {
      int i = binarySearch(keys, 0, size, key);

      return i >= 0 ? values[i] : fallbackValue;
  }

  public int getTrueCount() {
      return trueCount;
  }

  void put(final long key, final boolean value) { // binary search for the desired key, and overwrite the key/value pair at that index or insert it there 
      int i = binarySearch(keys, 0, size, key);

      if (i >= 0) {
          // The count only moves when the stored value actually changes.
          if (values[i] != value) {
              if (value) {
                  trueCount++;
              } else {
                  trueCount--;
              }
          }
          values[i] = value;
      } else {
          if (value) {
              trueCount++;
          }
          i = ~i;

          if (size >= keys.length) { // time to expand the arrays 
              // E.g. at size 13, idealCapacity(14) gives 29: 56 rounds up to 116, and 116/4=29.
              final int capacity = idealCapacity(size + 1);
              final long[] nkeys = new long[capacity];
              final boolean[] nvalues = new boolean[capacity];

              System.arraycopy(keys, 0, nkeys, 0, keys.length);
              System.arraycopy(values, 0, nvalues, 0, values.length);

              keys = nkeys;
              values = nvalues;
          }

          if (size - i != 0) { // if we are inserting in the middle of the arrays, we need to shift everything over 
              System.arraycopy(keys, i, keys, i + 1, size - i);
              System.arraycopy(values, i, values, i + 1, size - i);
          }

          keys[i] = key;
          values[i] = value;

          size++;
      }
  }

  boolean valueAt(final int index) {
      return values[index];
  }

  void clear() {
      // The arrays are kept. Searches only look at the first size slots, so old entries are never
      // read.
      size = 0;
      trueCount = 0;
  }
}
