package com.inet.lib.swing.model;

import javax.swing.DefaultListSelectionModel;

/**
 * <code>ListSelectionModel</code> which has selection and a write protection for the List.
 *
 */
public class ProtectableListSelectionModel extends DefaultListSelectionModel
{
    /**
     * Off by default, so the model acts as a plain DefaultListSelectionModel until protection is
     * enabled.
     */
    private boolean writeProtected = false;

    /**
     * Enable write protection.
     * @param enable if true protection is enabled.
     */
    public void setWriteProtectionEnabled(boolean enable)
    {
        // Turning protection off does not replay changes that were ignored meanwhile.
        writeProtected = enable;
    }

    /**
     * Is write protection enabled.
     * @return true if write protection is enabled.
     */
    public boolean isWriteProtectionEnabled()
    {
        return writeProtected;
    }

    // overwritten methods with interception point to protect content
    /**
     * {@inheritDoc}
     */
    @Override
    public void addSelectionInterval(int index0, int index1)
    {
        // While protected, each mutator returns silently, with no exception and no change.
        if (!writeProtected) super.addSelectionInterval(index0, index1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insertIndexInterval(int index, int length, boolean before)
    {
        // Insertions and removals reported by the list model are dropped too, so while protected
        // the selection indices do not shift with the data.
        if (!writeProtected) super.insertIndexInterval(index, length, before);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeIndexInterval(int index0, int index1)
    {
        if (!writeProtected) super.removeIndexInterval(index0, index1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeSelectionInterval(int index0, int index1)
    {
        if (!writeProtected) super.removeSelectionInterval(index0, index1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setAnchorSelectionIndex(int anchorIndex)
    {
        if (!writeProtected) super.setAnchorSelectionIndex(anchorIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLeadSelectionIndex(int leadIndex)
    {
        if (!writeProtected) super.setLeadSelectionIndex(leadIndex);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelectionInterval(int index0, int index1)
    {
        if (!writeProtected) super.setSelectionInterval(index0, index1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setSelectionMode(int selectionMode)
    {
        if (!writeProtected) super.setSelectionMode(selectionMode);
    }

}
