package com.inet.search.index;

/**
 * Instruction to apply pending updates to the index
 */
class PendingUpdate
{
    /**
     * split() sets the nodes, and applyPending() swaps them for file ids.
     */
    SortedValueNode addedNode;

    SortedValueNode removedNode;

    Integer addedId;

    Integer removedId;

    Object extra;
}
