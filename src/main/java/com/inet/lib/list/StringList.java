package com.inet.lib.list;

import java.io.BufferedReader;
import java.io.Externalizable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The StringList provide simple operations to work with string arrays like ArrayList.
 * 
 * @see java.util.ArrayList
 */
public final class StringList implements Externalizable, Cloneable {

    /**
     * Decl. Variable serialVersionUID: {@value}.
     */
    private static final long serialVersionUID = 8534014732794122033L;

    // identity object returned by getID()
    private final Object lock = new Object();

    /**
     * Slots 0 to count - 1 hold the list. Removal and setSize null the slots they free.
     */
    private String[] elements;

    private int count;

    private int capacityIncrement;

    /**
     * Creates a new empty queue with initial size 10.
     */
    public StringList() {
        this(10);
    }

    /**
     * Creates a new empty queue with given initial size.
     * 
     * @param startSize the initial size of this empty String list
     */
    public StringList(final int startSize) {
        this(startSize, 0);
    }

    /**
     * Creates a new empty queue with given initial size.
     * 
     * @param startSize the initial size of this empty String list
     * @param increment the increment depending on the next size of the list, if it is larger than previous size.
     */
    public StringList(final int startSize, final int increment) {
        this.elements = new String[startSize];
        this.capacityIncrement = increment;
    }

    /**
     * Copy constructor.
     * 
     * @param list the elements of this list will be copied into the new one
     */
    public StringList(final StringList list) {
        // The copy gets an array exactly as long as the source's count and an increment of 0.
        this(list.size());
        System.arraycopy(list.elements, 0, this.elements, 0, list.count);
        this.count = list.count;
    }

    /**
     * Copy constructor.
     * 
     * @param list the elements of this list will be copied into the new one
     */
    public StringList(final Vector list) {
        // Vector.copyInto needs an array at least as long as the vector, which this length meets.
        this(list.size());
        list.copyInto(this.elements);
        this.count = list.size();
    }

    /**
     * Creates a list with size of given array and adds all elements from array into the list.
     * 
     * @param list the list to copy
     */
    public StringList(final String[] list) {
        // The array gets exactly the source length. A null argument throws NullPointerException
        // here, before addAll's own check.
        this(list.length);
        addAll(list);
    }

    /**
     * Adds an object at the end of the queue.
     * 
     * @param obj the object that should be stored in the queue
     */
    public final void addElement(final String obj) {
        if (this.count >= this.elements.length) {
            ensureCapacity(this.count + 1);
        }
        this.elements[this.count] = obj;
        this.count++;
    }

    /**
     * Clears the queue.
     */
    public final void clear() {
        setSize(0);
    }

    /**
     * Returns the item at the specified position of the queue.
     * 
     * @param index the index/position of the item in this list.
     */
    public final String elementAt(final int index) {
        if (index < this.count) {
            return this.elements[index];
        }
        throw new ArrayIndexOutOfBoundsException(index);
    }

    /**
     * 
     * @param obj the value to search for
     * @return the index of the value, or -1 if the value is NOT found.
     */
    public final int indexOf(final String obj) {
        if (obj == null) {
            return -1;
        }

        // Only the first count slots are searched, and a null argument never matches.
        for (int i = 0; i < count; i++) {
            if (obj.equals(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 
     * @param obj the value to search for, ignoring case
     * @return the index of the value, or -1 if the value is NOT found.
     */
    public final int indexOfIgnoreCase(final String obj) {
        if (obj == null) {
            return -1;
        }

        for (int i = 0; i < count; i++) {
            // equalsIgnoreCase returns false for a null element, so null slots are skipped.
            if (obj.equalsIgnoreCase(elements[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the value from the list if possible.
     * 
     * @param element the value to be removed
     */
    public final void removeElement(final String element) {
        final int index = indexOf(element);
        if (index < 0) {
            return;
        }
        this.removeElementAt(index);
    }

    /**
     * Enlarges the array in the queue.
     * 
     * @param minCapacity the minimal capacity of the storage.
     */
    private final void ensureCapacity(final int minCapacity) {
        final int minCap = ObjectList.computeMinCapacity(minCapacity, this.elements.length, this.capacityIncrement);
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
     * Return true if the list contains the element.
     * 
     * @param element the element to search for
     */
    public final boolean contains(final String element) {
        return this.indexOf(element) >= 0;
    }

    /**
     * Return true if the list contains the element.
     * 
     * @param element the element to search for
     */
    public final boolean containsIgnoreCase(final String element) {
        return this.indexOfIgnoreCase(element) >= 0;
    }

    /**
     * Instead of having to check every element with indexOf with every element in the list, this function just checks
     * for duplicates in the already entered elements. If a duplicate is found, it will be returned - otherwise it
     * returns an empty string.
     * 
     * @return Returns either the first encounterd duplicate or an empty string.
     */
    public final String containsDuplicates() {
        // Each element is compared case-insensitively with every later one, so the cost grows with
        // the square of the size. For example, ("a", "B", "b") returns "B". An empty string is
        // also returned when the empty string itself is duplicated. A null element in any slot but
        // the last makes the call throw.
        for (int i = 0; i < count; i++) {
            final String element = this.elements[i];
            for (int j = i + 1; j < count; j++) {
                final String verglElement = this.elements[j];
                if (element.equalsIgnoreCase(verglElement)) {
                    return element;
                }
            }
        }
        return "";
    }

    /**
     * Inserts an object at the given index.
     * 
     * @param object the object that should be stored in the list
     * @param index the index that should be used to store the item
     */
    public final void insertElementAt(final String object, final int index) {
        if (index > this.count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Room must exist before the shift, or the last element would be copied past the array
        // end. An index equal to count appends.
        this.ensureCapacity(this.count + 1);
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
        // Lowering count first drops the tail elements and limits the copy to the new array.
        if (size < this.count) {
            this.count = size;
        }
        if (size != this.elements.length) {
            String[] newarray = new String[size];
            System.arraycopy(this.elements, 0, newarray, 0, this.count);
            this.elements = newarray;
        }
    }

    /**
     * Changes the size of this list. If the specified size is smaller than the current size, some elements are
     * removed. If the specified size is larger than the current size, some "null" elements are added.
     * 
     * @param size the size of this list. Must be at least 0.
     */
    public final void setSize(final int size) {
        // Slots being cut off are nulled before any reallocation, so the array keeps no reference
        // to them.
        for (int i = size; i < count; i++) {
            elements[i] = null;
        }

        ensureCapacity(size);
        this.count = size;
    }

    /**
     * Changes the text at a specific index in this list.
     * 
     * @param obj the Object to replace the object at a certain index in this list
     * @param index the index of the object to replace
     */
    public final void setElementAt(final String obj, final int index) {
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
    public final String removeElementAt(final int removeIndex) {
        final String removeObj = this.elements[removeIndex];
        // Removing the last element needs no shift.
        if (removeIndex < this.count - 1) {
            System.arraycopy(this.elements, removeIndex + 1, this.elements, removeIndex, this.count - removeIndex - 1);
        }
        this.count--;
        // Nulling the vacated last slot stops the list from still referencing the moved string.
        this.elements[this.count] = null;
        return removeObj;
    }

    /**
     * Returns the last element (maybe an element added to the end of the list!)
     */
    public final String lastElement() {
        // On an empty list the index is -1 and an ArrayIndexOutOfBoundsException is thrown.
        return this.elements[this.count - 1];
    }

    /**
     * Creates a clone of this instance.
     */
    public final Object clone() {
        StringList clon;
        try {
            // This is a shallow copy that shares the lock field, so getID() returns the same
            // object for the clone and the original.
            clon = (StringList)super.clone();
        } catch (CloneNotSupportedException e) {
            // This should never happen: Objects.clone is known to be
            // supported.
            throw new IllegalStateException();
        }
        // The clone needs its own array, or changes to one list would show in the other.
        clon.clon_StringArray();
        return clon;
    }

    private void clon_StringArray() {
        final String[] clone = new String[this.elements.length];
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
        // The stream holds the count as an int, then each string in order. readExternal reads the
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
            this.elements = new String[this.count];
        }
        for (int i = 0; i < this.count; i++) {
            // A non-String object in the stream throws ClassCastException.
            this.elements[i] = (String)in.readObject();
        }
    }

    /**
     * Copy all elements into the String array.
     * 
     * @param indata the array to copy the elements into, its length must equal the size of this list
     */
    public final void copyInto(final String[] indata) {
        // The length must equal count exactly, so a longer array is rejected as well.
        if (indata == null || indata.length != count) {
            throw new RuntimeException();
        }
        System.arraycopy(elements, 0, indata, 0, count);
    }

    /**
     * Return the elements into an array (new one, if the indata array does enough size otherwise the given array will
     * be filled and returned).
     * 
     * @return the new array of size count
     */
    public final String[] toArray() {
        return this.toArray(new String[count]);
    }

    /**
     * Return the elements into an array (new one, if the indata array does enough size otherwise the given array will
     * be filled and returned).
     * 
     * @return the array of size count, where the indata array is the base for the result array size. If only the size
     *         must be created the indata array can be an string array with size 0.
     */
    public final String[] toArray(final String[] indata) {
        // The given array is reused only when its length equals count exactly. Any other length,
        // including a longer one, gets a new array.
        if (indata == null || indata.length != count) {
            String[] result = new String[count];
            System.arraycopy(elements, 0, result, 0, count);
            return result;
        }
        System.arraycopy(elements, 0, indata, 0, count);
        return indata;
    }

    /**
     * Copy all elements into the end of this list.
     * 
     * @param add the values to add at the end of this list.
     */
    public final void addAll(final String[] add) {
        // A null array is rejected before anything changes.
        if (add == null) {
            throw new RuntimeException();
        }
        // Like every ensureCapacity call, this can also shrink a large, mostly unused array, even
        // when the added array is empty.
        ensureCapacity(this.count + add.length);
        System.arraycopy(add, 0, this.elements, this.count, add.length);
        this.count += add.length;
    }

    /**
     * Copy all elements into the end of this list.
     * 
     * @param list the StringList to extent this list
     */
    public final void addAll(final StringList list) {
        // Appending a list to itself doubles its contents.
        ensureCapacity(this.count + list.count);
        System.arraycopy(list.elements, 0, this.elements, this.count, list.count);
        this.count += list.count;
    }

    /**
     * Returns the value at the index.
     * 
     * @param i the index of an element
     */
    public final Object getObjectAt(final int i) {
        return elementAt(i);
    }

    /**
     * Returns the id of the list
     */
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
            buf.append(elements[i]);
        }
        buf.append(')');
        return buf.toString();
    }

    public final void save(final File file) throws IOException {
        // FileWriter uses the platform default charset. Each element becomes one line, and a null
        // element becomes the text "null".
        PrintWriter out = new PrintWriter(new FileWriter(file));
        for (int i = 0; i < count; i++) {
            out.println(elements[i]);
        }
        out.close();
    }

    public final void load(final File file) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(file));
        // Lines are appended to the current contents, which are not cleared first. An element that
        // held a line break comes back as several elements.
        String line = in.readLine();
        while (line != null) {
            addElement(new String(line));
            line = in.readLine();
        }
        in.close();
    }

    /**
     * Sorts this list using the <code>java.util.Arrays.sort</code> method
     */
    public final void sort() {
        // Only slots 0 to count - 1 are sorted. String.compareTo puts uppercase before lowercase,
        // and a null element throws NullPointerException.
        Arrays.sort(elements, 0, count, new Comparator() {

            public int compare(final Object o1, final Object o2) {
                final String v1 = (String)o1;
                final String v2 = (String)o2;
                return v1.compareTo(v2);
            }

        });
    }
}
