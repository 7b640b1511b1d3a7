/*
 * Holds int[] references in a growable array whose first count slots are live, with the same add,
 * insert, remove, resize and conversion operations as the primitive lists. None of the operations
 * copy the contents of a stored array: constructors, toArray, copyInto, addAll and clone move
 * references, so a change to an element array shows through every list holding it. Resizing goes
 * through ensureCapacity, which reallocates through setCapacity only when
 * ObjectList.computeMinCapacity returns a size other than the current length. Serialization writes
 * count, then each array as an object.
 */
package com.inet.lib.list;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * A list for data holding, to handle arrays in an object list.
 */
final public class IntArrayList implements Externalizable, Cloneable {
	private final static long serialVersionUID=-1609708610121579826L;
    /**
     * Used only as the identity object returned by getID; clone shares it with the original.
     */
    private final Object lock=new Object();
    /**
     * Slots past count are set to null by removeElementAt and setSize so the list stops
     * referencing removed arrays.
     */
    private int buffer[][];
    private int count, growth;
    public IntArrayList() {this(10);}
    public IntArrayList( Vector source ) {
        this( source.size() );
        // Vector.copyInto throws ArrayStoreException if any element is not an int[]; the buffer
        // was sized to fit exactly.
        source.copyInto( buffer );
        count = source.size();
    }

    public IntArrayList( IntArrayList source ) {
        this( source.size() );
        System.arraycopy( source.buffer, 0, buffer, 0, source.count );
        count = source.count;
    }

    public IntArrayList( int capacity ) {this(capacity,0);}
    public IntArrayList( int capacity, int growth ) {
        buffer = new int[capacity][];
        this.growth=growth;
    }

    public final int[] elementAt( int index ) {
        if( index<count ) return buffer[index];
        throw new ArrayIndexOutOfBoundsException( index );
    }

    public final void setCapacity( int capacity ) {
        // Shrinking below count drops the tail: with count 5 and capacity 3, only three references
        // are copied and count becomes 3.
        if( capacity<count ) count=capacity;
        if( capacity!=buffer.length ) {
            int t[][] = new int[capacity][];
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

    public final void addElement( int element[] ) {
        // ensureCapacity runs only when the array is full, so most adds are a single store.
        if( count >= buffer.length )
            ensureCapacity(count+1);
        buffer[count++]=element;
    }

    public final void insertElementAt( int[] object, int index ) {
        if( index>count ) throw new ArrayIndexOutOfBoundsException(index);
        ensureCapacity(count+1);
        // With count 3 and index 1, references 1 and 2 move to slots 2 and 3 before the new array
        // goes into slot 1; an index equal to count appends.
        System.arraycopy( buffer, index, buffer, index+1, count-index);
        buffer[index]=object;
        count++;
    }

    public final int[] removeElementAt( int index ) {
        int ret[]=buffer[index];
        if( index<count-1 )
            System.arraycopy( buffer, index+1, buffer, index, count-index-1 );
        // Clearing the vacated last slot drops this list's reference to the element that was
        // shifted down or removed.
        buffer[--count]=null;
        return ret;
    }

    public final int size() {
        return count;
    }

    public final void setSize( int size ) {
        // Dropped slots are nulled before the resize so the list no longer references those
        // arrays.
        for( int i=size; i<count; i++ ) {
            buffer[i]=null;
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
            out.writeObject( buffer[i] );
        }
    }

    @Override
    public final void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException {
        count=in.readInt();
        // The existing buffer is reused when large enough; otherwise one of exactly count slots
        // replaces it.
        if( buffer.length<count ) buffer=new int[count][];
        for( int i=0; i<count; i++ ) {
            // The cast throws ClassCastException if the stream holds anything other than an int[]
            // or null at this position.
            buffer[i]=(int[])in.readObject();
        }
    }

    public final int indexOf( int[] obj ) {
        // A null argument returns -1 at once; otherwise arrays match through Object.equals, which
        // is identity, so a distinct array with equal contents is not found.
        if( obj==null )return -1;
        for( int i=0; i<buffer.length; i++ ) {
            if( obj.equals(buffer[i]) ) return i;
        }
        return -1;
    }

    public final void removeElement( int[] e ) {
        int i = indexOf( e );
        if(i < 0) {
        	return;
        }
        removeElementAt( i );
    }

    public final Vector toVector() {
        Vector ret = new Vector(count);
        for( int i=0; i<count; i++ ) {
            ret.addElement(buffer[i]);
        }
        return ret;
    }

    public final boolean contains( int[] data ) {
        return indexOf( data )>=0;
    }

    public final int[][] toArray() {
        return toArray( new int[count][] );
    }

    public final int[][] toArray( int data[][] ) {
        if( data==null || data.length!=count ) data=new int[count][];
        // Only references are copied, so the returned array shares its element arrays with the
        // list.
        System.arraycopy(buffer,0,data,0,count);
        return data;
    }
    
    public final void copyInto( int data[][] ) {
        if( data==null || data.length!=count ) throw new RuntimeException();
        System.arraycopy(buffer,0,data,0,count);
    }

    public final void addAll( IntArrayList data ) {
        // Capacity for the combined size is requested before the copy writes past count.
        ensureCapacity( count+data.count );
        System.arraycopy( data.buffer, 0, buffer, count, data.count );
        count+=data.count;
    }

    public final void setElementAt( int[] data, int index ) {
        if( index<count )
            buffer[index]=data;
        else throw new ArrayIndexOutOfBoundsException(index);
    }

    public final int[] lastElement() {
        // On an empty list this reads index -1 and throws ArrayIndexOutOfBoundsException.
        return buffer[count-1];
    }

    @Override
    public final Object clone() {
        IntArrayList ret = null;
        try{ret=(IntArrayList)super.clone();}catch(CloneNotSupportedException e) {throw new IllegalStateException();}
        // The clone gets its own outer array of the same length, but both lists point at the same
        // element arrays.
        ret.buffer=new int[buffer.length][];
        System.arraycopy( buffer, 0, ret.buffer, 0, count );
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
            // StringBuffer.append(Object) uses each array's default Object string, so the output
            // shows array identities, not their numbers.
            sb.append( buffer[i] );
        }
        sb.append( ')' );
        return sb.toString();
    }
    
    public final Object getObjectAt(int i) {
    	// Returns the stored array itself, so callers can change the list's element in place.
    	return elementAt(i);
    }
}
