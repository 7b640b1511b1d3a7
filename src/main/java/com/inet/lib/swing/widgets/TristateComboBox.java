package com.inet.lib.swing.widgets;

import com.inet.lib.swing.LaF;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

/**
 * An combobox that supports tristate state.
 * This one does not select any item in tristate state and shows itself with a colored border.
 * <br><br> <h3>Examples:</h3>
 * <ul>
 * <li>This code creates a combobox with some example items and sets it to tristate (default would
 * be 'false').
 * <pre>
 * tristateComboBox = new TristateComboBox(); <br>
 * tristateComboBox.addItem(somethingItem);<br>
 * tristateComboBox.addItem(somethingItem);<br>
 * tristateComboBox.setTristate(true);
 * </pre>
 * <li>To change the state after construction to tristate again... <br>
 * <pre>
 * tristateComboBox.setTristate(true);
 * </pre>
 * <li>To check whether a combobox is in tristate state you can write: <br>
 * <pre>
 * (tristateComboBox.isTristate()) 
 * </pre>
 * </ul>
 */
public class TristateComboBox extends JComboBox implements TristateComponent {

    /** Whether this component is in tristate state. */
    private boolean tristate=false;

    /** Reset tristate on selection change */
    private ItemListener itemListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            // Component.firePropertyChange fires only if the old and new values differ, so the
            // event goes out only when tristate was on.
            firePropertyChange(TristateComponent.TRISTATE, tristate, false);
            // The selection changed, so the combobox is no longer undecided. A second item event
            // from the same change finds tristate already false.
            if ( TristateComboBox.this.tristate ) {
                TristateComboBox.this.setTristate(false);
            }
        }
    };

    /**
     * Create a tristate combo box to display the items of the given model.
     * 
     * @see #setTristate(boolean)
     * 
     * @param pModel
     *      the <code>ComboBoxModel</code> to associate with this
     *      <code>TristateComboBox</code>.
     */
    public TristateComboBox(ComboBoxModel pModel) {
        super(pModel);
        // Field initializers run after super(), so itemListener is already set here. Every
        // constructor must register it.
        addItemListener( itemListener);
    }
    
    /**
     * Create a tristate combo box to display the given items.
     * 
     * @see #setTristate(boolean)
     * 
     * @param pItems
     *      an array of objects to insert into the <code>TristateComboBox</code>
     *      displayed in the list.
     */
    public TristateComboBox(final Object[] pItems) {
        super(pItems);
        addItemListener( itemListener);
    }
    
    /**
     * Create a tristate combo box to display the given items.
     * 
     * @see #setTristate(boolean)
     * 
     * @param pItems
     *      a vector of objects to insert into the <code>TristateComboBox</code>
     *      displayed in the list.
     */
    public TristateComboBox(final Vector<?> pItems) {
        super(pItems);
        addItemListener( itemListener);
    }

    /**
     * Create an empty tristate combo box.
     * 
     * @see #setTristate(boolean)
     */
    public TristateComboBox() {
        super();
        addItemListener( itemListener);
    }

    /**
     * Determine whether this TristateComboBox is in tristate state or not.
     * 
     * @return  <code>true</code>  This button is in tristate state
     *          <code>false</code> This button is not in tristate state 
     */
    public boolean isTristate() {
        return this.tristate;
    }

    /**
     * Sets the tristate state of this combobox.
     * 
     * @param pTristate
     *      <code>true</code> to enable tristate selection,
     *      <code>false</code> to disable it again.
     */
    public void setTristate(boolean pTristate) {
        
        tristate = pTristate;

        // as long as we support only two states, tristate == no item selected
        if ( tristate ) {
            // The colored border is what marks the undecided state.
            setBorder(BorderFactory.createLineBorder(LaF.CLR_GRADIENT, 2));
            // the listener is removed so that clearing the selection does not reset the tristate state
            removeItemListener( itemListener );
            setSelectedIndex(-1);
            addItemListener( itemListener );
        } else {
            // The border is taken from a fresh JComboBox so the current look and feel's default
            // border is restored.
            setBorder( new JComboBox<Object>().getBorder());
        }
    }

}
