/**
 * Ordered, growable list of sprites: the scene stacks, the children of a
 * widget group, a screen's selectable items and the resource cache.
 */
public final class EntityList {

    /** The elements; slots from {@link #size} on are null. */
    public Sprite[] items;

    /** Number of elements. */
    public int size;

    public EntityList() {
        this(16);
    }

    public EntityList(int capacity) {
        items = new Sprite[capacity];
    }

    /** Appends {@code item} at the end. */
    public final void add(Sprite item) {
        insert(item, size);
    }

    /** Inserts {@code item} before {@code index}, shifting the later items right. */
    public final void insert(Sprite item, int index) {
        if (size == items.length) {
            // Growing to 2n + 1 lets a list created with capacity 0 grow too.
            Sprite[] grown = new Sprite[(size << 1) + 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        // index must lie between 0 and size inclusive; the items from index on move one slot
        // right.
        System.arraycopy(items, index, items, index + 1, size - index);
        items[index] = item;
        size++;
    }

    /** Removes the first occurrence of {@code item}, keeping the order of the others. */
    public final boolean remove(Sprite item) {
        int index = indexOf(item, 0);
        if (index == -1) {
            return false;
        }
        removeAt(index);
        return true;
    }

    /** Removes the element at {@code index}, keeping the order of the others. */
    public final void removeAt(int index) {
        // index must be below size. The freed last slot is nulled so the list holds no reference
        // to a removed sprite.
        size--;
        System.arraycopy(items, index + 1, items, index, size - index);
        items[size] = null;
    }

    /** Returns the index of {@code item} at or after {@code from}, or -1. */
    public final int indexOf(Sprite item, int from) {
        for (int i = from; i < size; i++) {
            // Items are compared by identity, not by equals.
            if (items[i] == item) {
                return i;
            }
        }
        return -1;
    }

    public final boolean contains(Sprite item) {
        return indexOf(item, 0) != -1;
    }

    public final void clear() {
        // Capacity is kept; only the slots are nulled.
        while (size > 0) {
            items[--size] = null;
        }
    }
}
