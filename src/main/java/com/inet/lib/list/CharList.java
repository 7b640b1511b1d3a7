/*
 * Stores chars in a growable char array where only the first count slots are live, and returns
 * them mostly as ints. Additions go through ensureCapacity, which asks
 * ObjectList.computeMinCapacity for a size and reallocates through setCapacity only when that size
 * differs from the current length. Insertion shifts later elements right and removal shifts them
 * left, so live elements stay contiguous from index 0. The list converts to and from a Vector of
 * Integer, an int array and a stream of ints.
 */
package com.inet.lib.list;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

public class CharList implements Cloneable {
	
    /**
     * Used only as the identity object returned by getID; clone copies this reference, so a clone
     * and its original share it.
     */
    private final Object lock=new Object();
    private char[] buffer;
    /**
     * count is the number of live slots; growth is handed unchanged to
     * ObjectList.computeMinCapacity on every capacity request.
     */
    private int count, growth;
    public CharList() {this(10);}
    /**
     * Each Integer is narrowed through shortValue and then to char, so 65 becomes 'A' and 65537
     * becomes char 1; a null element throws NullPointerException.
     */
    public CharList( Vector<Integer> vector ) {
        this( vector.size() );
        for( int i=0; i<vector.size(); i++ ) {
        	buffer[i] = (char)vector.elementAt( i ).shortValue();
        }
        count = vector.size();
    }

    public CharList( CharList source ) {
        this( source.size() );
        System.arraycopy( source.buffer, 0, buffer, 0, source.count );
        count = source.count;
    }

    public CharList( int capacity ) {this(capacity,0);}
    public CharList( int capacity, int growth ) {
        buffer = new char[capacity];
        this.growth=growth;
    }

    public final int elementAt( int index ) {
        // A negative index passes this check, and the array access itself throws
        // ArrayIndexOutOfBoundsException.
        if( index<count ) return buffer[index];
        throw new ArrayIndexOutOfBoundsException( index );
    }

    public final void setCapacity( int capacity ) {
        // Shrinking below count drops the tail: with count 5 and capacity 3, only three elements
        // are copied and count becomes 3.
        if( capacity<count ) count=capacity;
        if( capacity!=buffer.length ) {
            char t[] = new char[capacity];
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
    	// A result equal to the current length leaves the array untouched, so no copy is made.
    	if(minCapacity!=buffer.length) {
    		setCapacity( minCapacity );
        }
    }

    public final void addElement( char element ) {
        // ensureCapacity runs only when the array is full, so most adds are a single store.
        if( count >= buffer.length )
            ensureCapacity( count+1 );
        buffer[count++]=element;
    }

    public final void insertElementAt( char object, int index ) {
        if( index>count ) throw new ArrayIndexOutOfBoundsException(index);
        ensureCapacity(count+1);
        // With count 3 and index 1, elements 1 and 2 move to slots 2 and 3 before the new char
        // goes into slot 1; an index equal to count appends.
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
        // rather than the old chars.
        for( int i=size; i<count; i++ ) {
            buffer[i]=0;
        }
        ensureCapacity( size );
        count=size;
    }

    public final void clear() {
        setSize( 0 );
    }

    public final void writeExternal( ObjectOutput out ) throws IOException {
        out.writeInt( count );
        for( int i=0; i<count; i++ ) {
            out.writeInt( buffer[i] );
        }
    }

    public final void readExternal( ObjectInput in ) throws IOException {
        count=in.readInt();
        // The existing buffer is reused when large enough; otherwise one of exactly count slots
        // replaces it.
        if( buffer.length<count ) buffer=new char[count];
        for( int i=0; i<count; i++ ) {
            // elements are written as ints by writeExternal
            buffer[i]=(char)in.readInt();
        }
    }

    public final int indexOf( char obj ) {
        for( int i=0; i<count; i++ ) {
            if( obj==buffer[i] ) return i;
        }
        return -1;
    }

    public final void removeElement( char e ) {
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

    public final boolean contains( char data ) {
        return indexOf( data )>=0;
    }

    public final int[] toArray() {
        return toArray( new int[count] );
    }

    public final int[] toArray( int data[] ) {
        // The given array is reused only when its length equals count exactly, so callers must use
        // the returned array.
        if( data==null || data.length!=count ) data=new int[count];
        for( int i=0; i<count; i++ ) data[i]=buffer[i];
        return data;
    }
    
    public final void copyInto( Integer data[] ) {
        // Unlike toArray, a null or wrongly sized target is rejected instead of replaced.
        if( data==null || data.length!=count ) throw new RuntimeException();
        for( int i=0; i<count; i++ ) data[i]=Integer.valueOf(buffer[i]);
    }

    public final void addAll( CharList data ) {
        // Capacity for the combined size is requested before the copy writes past count.
        ensureCapacity( count+data.count );
        System.arraycopy( data.buffer, 0, buffer, count, data.count );
        count+=data.count;
    }

    public final void setElementAt( char data, int index ) {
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
        CharList ret = null;
        try{ret=(CharList)super.clone();}catch(CloneNotSupportedException e) {throw new IllegalStateException();}
        // The buffer is cloned so the copy's chars change independently; count and growth come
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
            // Chars are appended as characters, so 'a' and 'b' give "(a, b)".
            sb.append( buffer[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
    
    public final Object getObjectAt(int i) {
    	return new Integer(elementAt(i));
    }
}
