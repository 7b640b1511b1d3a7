package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tree node that inherits key and label from LocalizedKey, so equality and hash code depend on
 * the key only.
 */
@JsonData
public class TreeConfigPropertyNode extends LocalizedKey implements Comparable<TreeConfigPropertyNode> , Iterable<TreeConfigPropertyNode>
{
    /**
     * A raw map, so the types of detail keys and values are not checked.
     */
    private HashMap details;

    private List<TreeConfigPropertyNode> nodes;

    /**
     * Create new node
     */
    @SuppressWarnings("unused") // required for restore
    private TreeConfigPropertyNode()
    {
        // Key and label are null until restore fills them.
        super( null, null );
    }

    /**
     * Create new node
     *
     * @param key the key
     * @param label the label
     * @param details the detail info
     */
    public TreeConfigPropertyNode( @Nonnull String key, String label, HashMap details )
    {
        super( key, label );
        this.details = details;
    }

    /**
     * Adds a new node to this element
     * 
     * @param node the new node
     */
    public void add( TreeConfigPropertyNode node )
    {
        // The list is created on the first add, so a non-null list always has at least one child.
        if( nodes == null )
        {
            nodes = new ArrayList<TreeConfigPropertyNode>();
        }
        nodes.add( node );
    }

    @Override
    public Iterator<TreeConfigPropertyNode> iterator()
    {
        if( nodes == null )
        {
            // A leaf can be iterated without a null check.
            return Collections.<TreeConfigPropertyNode> emptyIterator();
        }
        return nodes.iterator();
    }

    /**
     * @return the details
     */
    public HashMap getDetails()
    {
        return details;
    }

    /**
     * Sorts the node
     */
    public void sort()
    {
        // Sorts in place, recursively through all levels below this node.
        if( nodes != null )
        {
            Collections.sort( nodes );
            for( TreeConfigPropertyNode n : nodes )
            {
                n.sort();
            }
        }
    }

    /**
     * Get all children for this node. Maybe there are zero or null children
     * 
     * @return the nodes or null if there are zero children
     */
    @Nullable
    public List<TreeConfigPropertyNode> getNodes()
    {
        return nodes;
    }

    @Override
    public int compareTo( TreeConfigPropertyNode o )
    {
        // Nodes with children come before leaves. Within each kind they are ordered by label.
        if( nodes == null && o.nodes != null )
        {
            return 1;
        }
        if( nodes != null && o.nodes == null )
        {
            return -1;
        }
        // Falls back to the key when there is no label, so two nodes without labels are ordered by
        // key.
        String label = getLabel() == null ? getKey() : getLabel();
        String otherLabel = o.getLabel() == null ? o.getKey() : o.getLabel();
        // Plain String order, which is case sensitive, so uppercase sorts before lowercase.
        return label.compareTo( otherLabel );
    }
}
