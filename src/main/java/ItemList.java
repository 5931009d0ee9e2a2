/**
 * Growable list of objects. The slots after the last element are null, so elements can be scanned
 * up to the first null.
 */
public class ItemList {
    /** The slots; only the first size ones hold elements. */
    public Object[] elements;
    /** Number of elements. */
    public int size;
    /** Slots added when the list is full. */
    private int growBy;

    public ItemList() {
        this(10, 10);
    }

    public ItemList(int capacity) {
        this(capacity, 10);
    }

    public ItemList(int capacity, int growBy) {
        elements = new Object[capacity];
        this.growBy = growBy;
    }

    public int size() {
        return size;
    }

    public boolean contains(Object element) {
        return indexOf(element) != -1;
    }

    public int indexOf(Object element) {
        for (int i = 0; i < size; i++) {
            if (element.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    public Object get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return elements[index];
    }

    public Object set(int index, Object element) {
        Object old = get(index);
        elements[index] = element;
        return old;
    }

    public void add(Object element) {
        if (size == elements.length) {
            grow();
        }
        elements[size++] = element;
    }

    public void insert(int index, Object element) {
        if (index > size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (size == elements.length) {
            grow();
        }
        System.arraycopy(elements, index, elements, index + 1, size - index);
        elements[index] = element;
        size++;
    }

    /**
     * @return the removed element
     */
    public Object removeAt(int index) {
        Object element = get(index);
        System.arraycopy(elements, index + 1, elements, index, size - index - 1);
        elements[--size] = null;
        return element;
    }

    /**
     * @return true when the element was in the list
     */
    public boolean remove(Object element) {
        int index = indexOf(element);
        if (index == -1) {
            return false;
        }
        removeAt(index);
        return true;
    }

    public void clear() {
        for (int i = 0; i < size; i++) {
            elements[i] = null;
        }
        size = 0;
    }

    /**
     * Copies the elements into the given array, which must hold size elements, and returns it.
     */
    public Object[] toArray(Object[] target) {
        System.arraycopy(elements, 0, target, 0, size);
        return target;
    }

    private void grow() {
        Object[] grown = new Object[elements.length + (growBy > 0 ? growBy : 1)];
        System.arraycopy(elements, 0, grown, 0, size);
        elements = grown;
    }
}
