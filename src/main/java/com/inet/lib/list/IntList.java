/*
 * Stores ints in a growable int array where only the first count slots are live. Additions go
 * through ensureCapacity, which asks ObjectList.computeMinCapacity for a size and reallocates
 * through setCapacity only when that size differs from the current length. Insertion shifts later
 * elements right and removal shifts them left, so live elements stay contiguous from index 0.
 * Serialization writes count and then each int, and readExternal reads back the same layout.
 */
package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/** A list for ints.
 */
final public class IntList implements Externalizable, Cloneable {
	private final static long serialVersionUID=-5936565573903823106L;
    /**
     * Used only as the identity object returned by getID; clone copies this reference, so a clone
     * and its original share it.
     */
    private final Object lock=new Object();
    private int buffer[];
    /**
     * count is the number of live slots; growth is handed unchanged to
     * ObjectList.computeMinCapacity on every capacity request.
     */
    private int count, growth;
    public IntList() {this(10);}
    public IntList( Vector<Integer> vector ) {
        this( vector.size() );
        // Each Integer is unboxed with intValue, so a null element throws NullPointerException.
        for( int i=0; i<vector.size(); i++ ) buffer[i]=vector.elementAt( i ).intValue();
        count = vector.size();
    }

    public IntList( IntList source ) {
        // The buffer is sized exactly to the source, so the first add afterwards always goes
        // through ensureCapacity.
        this( source.size() );
        System.arraycopy( source.buffer, 0, buffer, 0, source.count );
        count = source.count;
    }

    public IntList( int capacity ) {this(capacity,0);}
    public IntList( int capacity, int growth ) {
        buffer = new int[capacity];
        this.growth=growth;
    }

    public final int elementAt( int index ) {
        // A negative index passes this check, and the array access itself throws
        // ArrayIndexOutOfBoundsException.
        if( index<count ) return buffer[index];
        throw new ArrayIndexOutOfBoundsException( index );
    }

    public final void setCapacity( int capacity ) {
        // Shrinking below count drops the tail: with count 5 and capacity 3, only three ints are
        // copied and count becomes 3.
        if( capacity<count ) count=capacity;
        if( capacity!=buffer.length ) {
            int t[] = new int[capacity];
            System.arraycopy( buffer, 0, t, 0, count );
            buffer=t;
        }
    }

    /**
     * Adjusts the capacity of this list to the value computed by
     * ObjectList.computeMinCapacity for the requested minimum capacity.
     *
     * @param minCapacity the desired minimum capacity.
     */
    private final void ensureCapacity( int minCapacity ) {
    	minCapacity = ObjectList.computeMinCapacity(minCapacity, buffer.length, growth);
    	if(minCapacity!=buffer.length) {
    		setCapacity( minCapacity );
        }
    }

    public final void addElement( int element ) {
        if( count >= buffer.length )
            ensureCapacity( count+1 );
        buffer[count++]=element;
    }

    public final void insertElementAt( int object, int index ) {
        if( index>count ) throw new ArrayIndexOutOfBoundsException(index);
        ensureCapacity(count+1);
        // With count 3 and index 1, elements 1 and 2 move to slots 2 and 3 before the new int goes
        // into slot 1; an index equal to count appends.
        System.arraycopy( buffer, index, buffer, index+1, count-index);
        buffer[index]=object;
        count++;
    }

    public final int removeElementAt( int index ) {
        int ret=buffer[index];
        // With count 4 and index 1, elements 2 and 3 move down to slots 1 and 2, then slot 3 is
        // zeroed and count becomes 3.
        if( index<count-1 )
            System.arraycopy( buffer, index+1, buffer, index, count-index-1 );
        buffer[--count]=0;
        return ret;
    }

    public final int size() {
        return count;
    }

    public final void setSize( int size ) {
        // Zeroing the dropped slots first means a later setSize that grows count again exposes 0
        // rather than the old values.
        for( int i=size; i<count; i++ ) {
            buffer[i]=0;
        }
        ensureCapacity( size );
        count=size;
    }

    public final void clear() {
        setSize( 0 );
    }

    @Override
    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( count );
        for( int i=0; i<count; i++ ) {
            out.writeInt( buffer[i] );
        }
    }

    @Override
    public final void readExternal( ObjectInput in ) throws IOException {
        count=in.readInt();
        // The existing buffer is reused when large enough; otherwise one of exactly count slots
        // replaces it.
        if( buffer.length<count ) buffer=new int[count];
        for( int i=0; i<count; i++ ) {
            buffer[i]=in.readInt();
        }
    }

    public final int indexOf( int obj ) {
        for( int i=0; i<count; i++ ) {
            if( obj==buffer[i] ) return i;
        }
        return -1;
    }

    public final void removeElement( int e ) {
        int i = indexOf( e );
        if(i < 0) {
        	return;
        }
        removeElementAt( i );
    }

    public final Vector<Integer> toVector() {
        Vector<Integer> ret = new Vector<Integer>(count);
        for( int i=0; i<count; i++ ) {
            ret.addElement(new Integer(buffer[i]));
        }
        return ret;
    }

    public final boolean contains( int data ) {
        return indexOf( data )>=0;
    }

    public final int[] toArray() {
        return toArray( new int[count] );
    }

    public final int[] toArray( int data[] ) {
        // The given array is reused only when its length equals count exactly, so callers must use
        // the returned array.
        if( data==null || data.length!=count ) data=new int[count];
        System.arraycopy(buffer,0,data,0,count);
        return data;
    }
    
    public final void copyInto( Integer data[] ) {
        // Unlike toArray, a null or wrongly sized target is rejected instead of replaced.
        if( data==null || data.length!=count ) throw new RuntimeException();
        for( int i=0; i<count; i++ ) data[i]=Integer.valueOf( buffer[i] );
    }

    public final void addAll( IntList data ) {
        // Capacity for the combined size is requested before the copy writes past count.
        ensureCapacity( count+data.count );
        System.arraycopy( data.buffer, 0, buffer, count, data.count );
        count+=data.count;
    }

    public final void setElementAt( int data, int index ) {
        if( index<count )
            buffer[index]=data;
        else throw new ArrayIndexOutOfBoundsException(index);
    }

    public final int lastElement() {
        // On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return buffer[count-1];
    }

    @Override
    public final Object clone() {
        IntList ret = null;
        try{ret=(IntList)super.clone();}catch(CloneNotSupportedException e) {throw new IllegalStateException();}
        // The buffer is cloned so the copy's values change independently; count and growth come
        // across from super.clone.
        ret.buffer=buffer.clone();
        return ret;
    }

    public final boolean isEmpty() {
        return count==0;
    }
    
    public final Object getID() {
        return lock;
    }
    
    @Override
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( '(' );
        for( int i=0; i<count; i++ ) {
            if( i>0 ) {sb.append( ',' ).append( ' ' );}
            sb.append( buffer[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
    
    public final Object getObjectAt(int i) {
    	return new Integer(elementAt(i));
    }
}
