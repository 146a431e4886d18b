/*
 * Sorts data in place as int pairs, with the key at even indices and its partner after it, by
 * ascending key. It uses Shell sort with a fixed gap table. length counts pairs, not ints.
 */
package unnamed;

public abstract class ShellSorter {
  private int[] gapSequence = new int[] {
          1, 4, 10, 23, 57, 132, 301, 701,
          1577, 3548, 7983, 17961, 40412, 90927,
          204585, 460316, 1035711, 2330349
  };

  public final void shellSort(int[] data, int length) {
    int[] temp = new int[2];
    int stride = length;
    int step = 7;
    int gap;
    // Starts at gap 701 and moves up while the gap is at most length/9, stopping at index 17.
    // Example: 10000 pairs give 1111, so the sort starts at gap 1577.
    while (step < 17 && gapSequence[step] <= stride / 9) {
      step++;
    }

    for (; step >= 0; step--) {
      gap = gapSequence[step];
      for (int i = gap; i < stride; i++) {
        System.arraycopy(data, i << 1, temp, 0, 2);
        int j = i - gap;
        // Shifts each earlier pair whose key is larger down by one gap, then drops the saved pair
        // into the hole.
        while (j >= 0 && data[j << 1] - temp[0] > 0) {
          System.arraycopy(data, j << 1, data, (j + gap) << 1, 2);
          j -= gap;
        }
        System.arraycopy(temp, 0, data, (j + gap) << 1, 2);
      }
    }
  }
}
