package com.inet.lib.swing.widgets;

import com.inet.lib.swing.LaF;

import javax.swing.BoundedRangeModel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider that supports tristate state.
 * This one takes the minimum value (left) in tristate mode.
 */
public class TristateSlider extends JSlider implements TristateComponent {

    /** Whether this component is in tristate state. */
    private boolean tristate=false;

    /** Reset tristate on selection change */
    private ChangeListener changeListener = new ChangeListener() {
        public void stateChanged( ChangeEvent e ) {
            // Fires only when tristate was on, because equal boolean values fire no event.
            firePropertyChange(TristateComponent.TRISTATE, tristate, false);
            if ( TristateSlider.this.tristate ) {
                // Any value change ends the undecided state.
                TristateSlider.this.setTristate(false);
            }
            // Repaints so the dropped background is no longer visible.
            TristateSlider.this.repaint();
        }
    };

    /**
     * Creates a slider to control the range for the value and sets the slider's
     * initial value to <code>50</code>. The default orientation is horizontal.
     */
    public TristateSlider() {
        super();
        // The listener field is set before this line runs because initializers follow super().
        // Each constructor has to add it.
        addChangeListener(changeListener);
    }


    /**
     * Creates a slider with the given orientation.
     * 
     * @param orientation
     */
    public TristateSlider( int orientation) {
        super(orientation);
        addChangeListener(changeListener);
    }


    /**
     * Creates a horizontal slider to control values in the given range. The initial
     * value is taken from <code>getValue()</code> of the given BoundedRangeModel 
     * and will align with the fixed model points maximum and minimum.
     * 
     * @param pBRModel
     */
    public TristateSlider(BoundedRangeModel pBRModel) {
        super(pBRModel);
        addChangeListener(changeListener);
    }


    /**
     * Creates a horizontal slider using the specified min and max, with an
     * initial value in the middle of the range.
     */
    public TristateSlider(int min, int max) {
        super(min, max);
        addChangeListener(changeListener);
    }


    /**
     * Creates a horizontal slider using the specified min, max, and value.
     * 
     * @param min
     * @param max
     * @param val
     */
    public TristateSlider(int min, int max, int val) {
        super(min, max, val);
        addChangeListener(changeListener);
    }


    /**
     * Creates a slider using the specified orientation, min, max, and value.
     * 
     * @param orientation
     * @param min
     * @param max
     * @param val
     */
    public TristateSlider(int orientation, int min, int max, int val) {
        super(orientation, min, max, val);
        addChangeListener(changeListener);
    }
    
    
    /**
     * Slider is in tristate mode.
     * 
     * @return
     *  <code>true</code> if in tristate mode;
     *  <code>false</code> otherwise.
     */
    public boolean isTristate() {
        return this.tristate;
    }

    
    /**
     * Tristate is shown by an opaque gradient background with the knob moved to the minimum.
     */
    public void setTristate(boolean pTristate) {

        tristate = pTristate;

        if ( tristate ) {
            setBackground( LaF.CLR_GRADIENT);
            setOpaque( true);
            // Removed so that moving to the minimum does not switch tristate off straight away.
            removeChangeListener( changeListener );
            setValue( getMinimum());
            addChangeListener( changeListener );
        } else {
            // The background color stays set; without opacity it is simply not painted.
            setOpaque( false);
        }
    }

}
