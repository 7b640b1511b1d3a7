package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A very simple list implementation with the ability to access the internal Object array by reference. WARNING: The
 * usage is not thread save.
 */
@Deprecated
public final class ObjectList implements Externalizable, Cloneable {

    /**
     * Serial-ID
     */
    private static final long serialVersionUID = 2840624267663061091L;

    // identity object returned by getID()
    private final Object lock = new Object();

    /**
     * Slots 0 to count - 1 hold the list and the array may be longer. Removal and setSize null the
     * slots they free, so dropped objects are not kept reachable.
     */
    private Object[] elements;

    private int count;

    /**
     * Step used by computeMinCapacity. A value of 0 or less means the array doubles instead.
     */
    private int capacityIncrement;

    /**
     * Creates a new empty queue with initial size 10.
     */
    public ObjectList() {
        this(10);
    }

    /**
     * Creates a new empty queue with given initial size.
     * 
     * @param startSize the initial size of this empty object list
     */
    public ObjectList(final int startSize) {
        this(startSize, 0);
    }

    /**
     * Creates a new empty queue with given initial size.
     * 
     * @param startSize the initial size of this empty object list
     * @param increment the increment depending on the next size of the list, if it is larger than previous size.
     */
    public ObjectList(final int startSize, final int increment) {
        // A start size of 0 is allowed: the first add grows the array to 2.
        this.elements = new Object[startSize];
        this.capacityIncrement = increment;
    }

    /**
     * Copy constructor.
     * 
     * @param list the elements of this list will be copied into the new one
     */
    public ObjectList(final ObjectList list) {
        // The copy gets an array exactly as long as the source's count and an increment of 0,
        // whatever the source used.
        this(list.size());
        System.arraycopy(list.elements, 0, this.elements, 0, list.count);
        this.count = list.count;
    }

    /**
     * Copy constructor.
     * 
     * @param list the elements of this list will be copied into the new one
     */
    public ObjectList(final Vector list) {
        // Vector.copyInto needs an array at least as long as the vector, which this length meets.
        this(list.size());
        list.copyInto(this.elements);
        this.count = list.size();
    }

    /**
     * Adds an object at the end of the queue.
     * 
     * @param obj the object that should be stored in the queue
     */
    public final void addElement(final Object obj) {
        if (this.count >= this.elements.length) {
            ensureCapacity(this.count + 1);
        }
        this.elements[this.count] = obj;
        this.count++;
    }

    /**
     * Adds all elements of the given list at the end of the queue.
     * 
     * @param objlist the container for the objects that should be stored in the queue
     */
    public final void addAll(final ObjectList objlist) {
        // This runs even when there is room, so appending can also shrink a large, mostly empty
        // array. Appending a list to itself doubles its contents.
        ensureCapacity(count + objlist.count);
        System.arraycopy(objlist.elements, 0, this.elements, this.count, objlist.count);
        this.count += objlist.count;
    }

    /**
     * Clears the queue.
     */
    public final void clear() {
        // Going through setSize nulls every used slot. An array over 100000 also shrinks, to 0
        // when the increment is 0 or less, since 0 * 2 = 0.
        setSize(0);
    }

    /**
     * Returns the item at the specified position of the queue.
     * 
     * @param index the index/position of the item in this list.
     */
    public final Object elementAt(final int index) {
        // A negative index is left to the array access, which throws the same exception type.
        if (index < this.count) {
            return this.elements[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * Return the index of the element, or -1 when element not found.
     */
    public final int indexOf(final Object obj) {
        // A null argument is never found, so null elements cannot be located or removed by value.
        if (obj == null) {
            return -1;
        }

        for (int i = 0; i < elements.length; i++) {
            // The argument's equals decides a match.
            if (obj.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return true if the list contains the element.
     */
    public final boolean contains(final Object element) {
        final int index = indexOf(element);
        if (index < 0) {
            return false;
        }
        return true;
    }

    /**
     * Remove the element, if available.
     * 
     * @return true, if the element has been removed
     */
    public final boolean removeElement(final Object element) {
        // Only the first equal element is removed.
        final int index = indexOf(element);
        if (index < 0) {
            return false;
        }
        this.removeElementAt(index);
        return true;
    }

    /**
     * Enlarges the array in the queue.
     * 
     * @param minCapacity the minimal capacity of the storage.
     */
    private final void ensureCapacity(final int minCapacity) {
        // Any change of length, growth or shrink, reallocates through setCapacity.
        final int minCap = computeMinCapacity(minCapacity, this.elements.length, this.capacityIncrement);
        if (minCap != this.elements.length) {
            this.setCapacity(minCap);
        }
    }

    /**
     * Returns a vector with the elements of this list.
     */
    public final Vector toVector() {
        final Vector result = new Vector(this.count);

        for (int i = 0; i < this.count; i++) {
            result.addElement(this.elements[i]);
        }
        return result;
    }

    /**
     * Calculates the needed capacity.
     * 
     * @param minCapacity the needed capacity depending of the needed size.
     * @param currentcapacity the current capacity
     * @param increment the increment depending if current capacity must be increment.
     * @return the minimal capacity
     */
    public static final int computeMinCapacity(final int minCapacity, final int currentcapacity, final int increment) {
        // The length grows by whole steps of increment, or doubles when increment is 0 or less,
        // until minCapacity fits. For example, length 10 needing 11 with increment 0 gives 20, and
        // needing 23 with increment 5 gives 25. When there is already room, a length over 100000
        // that is more than twice the need is cut back: length 200000 needing 50000 gives 100000,
        // or 51000 with increment 1000. The result is never below minCapacity, so no stored
        // element is lost.
        int minCap = currentcapacity;
        if (minCapacity > minCap) {
            if (increment > 0) {
                do {
                    minCap += increment;
                } while (minCap < minCapacity);
            } else {
                // Doubling a zero length would stay 0. Starting from 1 makes a need of 5 give 2,
                // 4, then 8.
                if (minCap == 0) {
                    minCap = 1;
                }
                do {
                    minCap = (minCap * 2);
                } while (minCap < minCapacity);
            }
        } else {
            // has enough size
            if (minCap > 100000 && minCap > minCapacity * 2) {
                // shrink large storage that is mostly unused
                if (increment > 0) {
                    minCap = minCapacity + increment;
                } else {
                    minCap = minCapacity * 2;
                }
            }
        }
        return minCap;
    }

    /**
     * Inserts an object at the given index.
     * 
     * @param object the object that should be stored in the list
     * @param index the index that should be used to store the item
     */
    public final void insertElementAt(final Object object, final int index) {
        if (index > this.count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Room must exist before the shift, or the last element would be copied past the array
        // end. An index equal to count appends, and a negative index makes arraycopy throw.
        ensureCapacity(this.count + 1);
        // arraycopy copies overlapping ranges within one array as if through a temporary copy.
        System.arraycopy(this.elements, index, this.elements, index + 1, this.count - index);
        this.elements[index] = object;
        this.count += 1;
    }

    /**
     * Set the minium size to be stored. If this value is less than the current size, all elements over this point will
     * be removed.
     * 
     * @param size the size of this list. Must be at least 0.
     */
    public final void setCapacity(final int size) {
        // Lowering count first drops the tail elements and limits the copy to what fits in the new
        // array.
        if (size < count) {
            count = size;
        }
        if (size != elements.length) {
            Object[] newarray = new Object[size];
            System.arraycopy(this.elements, 0, newarray, 0, this.count);
            elements = newarray;
        }
    }

    /**
     * Changes the size of this list. If the specified size is smaller than the current size, some elements are
     * removed. If the specified size is larger than the current size, some "null" elements are added.
     * 
     * @param size the size of this list. Must be at least 0.
     */
    public final void setSize(final int size) {
        // Slots being cut off are nulled before any reallocation. Growing past count exposes slots
        // that removal and shrinking have already nulled.
        for (int i = size; i < count; i++) {
            elements[i] = null;
        }

        ensureCapacity(size);
        this.count = size;
    }

    public final void setElementAt(final Object obj, final int index) {
        if (index < this.count) {
            this.elements[index] = obj;
        } else {
            throw new ArrayIndexOutOfBoundsException(index);
        }
    }

    /**
     * Removes the element at the given index.
     * 
     * @param removeIndex the index of the item that should be removed.
     * @return the element that was removed.
     */
    public final Object removeElementAt(final int removeIndex) {
        final Object removeObj = this.elements[removeIndex];
        // Removing the last element needs no shift.
        if (removeIndex < this.count - 1) {
            System.arraycopy(this.elements, removeIndex + 1, this.elements, removeIndex, this.count - removeIndex - 1);
        }
        this.count--;
        // Nulling the vacated last slot stops the list from still referencing a moved or removed
        // object.
        this.elements[this.count] = null;
        return removeObj;
    }

    /**
     * Returns the last element (maybe an element added to the end of the list!)
     * 
     * @return the object added as last item to the list.
     */
    public final Object lastElement() {
        // On an empty list the index is -1 and an ArrayIndexOutOfBoundsException is thrown.
        return this.elements[this.count - 1];
    }

    /**
     * Returns the first element.
     * 
     * @return the object added as first item to the list.
     */
    public final Object firstElement() {
        // Slot 0 is read without checking count. An empty list gives null here, or throws if the
        // array has length 0.
        return this.elements[0];
    }

    /**
     * Creates a clone of this instance.
     */
    public final Object clone() {
        ObjectList clon;
        try {
            // This is a shallow copy: it shares the element objects and the lock field, so getID()
            // returns the same object for the clone and the original.
            clon = (ObjectList)super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen: Objects.clone is known to be
            // supported.
            throw new IllegalStateException(e);
        }
        // The clone needs its own array, or adding to one list would overwrite slots in the other.
        clon.clon_IntArray();
        return clon;
    }

    private void clon_IntArray() {
        final Object[] clone = new Object[this.elements.length];
        // Only the used slots are copied, and the length stays the same.
        System.arraycopy(this.elements, 0, clone, 0, this.count);
        this.elements = clone;
    }

    /**
     * Return the number of objects stored in the list.
     * 
     * @return the size of the list counted in elements
     */
    public final int size() {
        return this.count;
    }

    /**
     * Return true if no elements are listed.
     * 
     * @return true if no elements could be found in the list
     */
    public final boolean isEmpty() {
        return this.count == 0;
    }

    /**
     * Writes the list to the stream.
     */
    public final void writeExternal(final ObjectOutput out) throws IOException {
        // The stream holds the count as an int, then each element in order. readExternal reads the
        // same layout.
        out.writeInt(this.count);
        for (int i = 0; i < this.count; i++) {
            out.writeObject(this.elements[i]);
        }
    }

    /**
     * Reads a list from the stream into the list.
     */
    public final void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        this.count = in.readInt();
        // An existing array that is large enough is reused.
        if (this.elements.length < this.count) {
            this.elements = new Object[this.count];
        }
        for (int i = 0; i < this.count; i++) {
            this.elements[i] = in.readObject();
        }
    }

    /**
     * Copy all elements into the Object array from index 0
     * 
     * @param indata the array to copy the elements into
     */
    public final void copyInto(final Object[] indata) {
        if (indata != null && indata.length >= count) {
            System.arraycopy(elements, 0, indata, 0, count);
        } else {
            throw new ArrayIndexOutOfBoundsException("copyInto size=" + count
                + (indata == null ? " array is null" : " length=" + indata.length));
        }
    }

    /**
     * Copy all elements into the Object array beginning from Index pos.
     * 
     * @param indata the array to copy the elements into
     * @param pos the start index
     */
    public final void copyInto(final Object[] indata, final int pos) {
        // A negative pos passes this check and then makes arraycopy throw
        // IndexOutOfBoundsException.
        if (indata != null && indata.length - pos >= count) {
            System.arraycopy(elements, 0, indata, pos, count);
        } else {
            throw new ArrayIndexOutOfBoundsException("copyInto size=" + count
                + (indata == null ? " array is null" : " length=" + indata.length + "; pos=" + pos));
        }
    }

    /**
     * Returns an object array filled with the element of this list.
     * 
     * @return the new array of size count
     */
    public final Object[] toArray() {
        return this.toArray(new Object[count]);
    }

    /**
     * Fill the elements into the array, if the array length is NOT equal count, a new array will be created otherwise
     * the indata array will be used and returned.
     * 
     * @return the array of size count with all elements stored in this list
     */
    public final Object[] toArray(final Object[] indata) {
        Object[] result = indata;
        // The given array is reused only when its length equals count exactly. A longer one is
        // left untouched and a new array is returned.
        if (indata == null || indata.length != count) {
            result = new Object[count];
        }
        System.arraycopy(elements, 0, result, 0, count);
        return result;
    }

    public final Object getObjectAt(final int i) {
        return elementAt(i);
    }

    public final Object getID() {
        return this.lock;
    }

    /**
     * Returns the values within brackets ().
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append('(');
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                buf.append(',');
                buf.append(' ');
            }
            // A null element is written as "null", so a, null gives "(a, null)".
            buf.append(elements[i]);
        }
        buf.append(')');
        return buf.toString();
    }
}
