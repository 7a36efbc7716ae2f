/*
 * Chat list row carrying one mutable count, given at construction and changeable later.
 */
package unnamed;

public class CounterRowData extends ChatRowData {
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public CounterRowData(int count) {
        this.count = count;
    }
}
