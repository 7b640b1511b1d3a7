/*
 * Checks that TristateCheckBox refuses the tristate until tristate selection is allowed and then
 * cycles through selected, deselected and tristate, and that the group, combo box, slider and text
 * field variants leave the tristate as soon as their value changes.
 */
package com.inet.lib.swing.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/**
 * The tristate components enter the tristate and leave it on a change.
 */
class TristateTest {

    @Test
    void checkBoxCyclesThroughItsStates() {
        TristateCheckBox box = TristateCheckBox.create( "mixed" );
        assertEquals( TristateCheckBox.STATE_DESELECTED, box.getState() );
        assertThrows( IllegalArgumentException.class, () -> box.setTristate( true ) ); // not allowed yet

        box.setTristateSelectionAllowed( true );
        box.setTristate( true );
        assertTrue( box.isTristate() );
        // From the tristate each press moves on: selected, then deselected, then back to tristate.
        int[] expected = { TristateCheckBox.STATE_SELECTED, TristateCheckBox.STATE_DESELECTED, TristateCheckBox.STATE_TRISTATE };
        for( int state : expected ) {
            // Runs the box's "pressed" action from its action map directly.
            box.getActionMap().get( "pressed" ).actionPerformed( new ActionEvent( box, 0, "pressed" ) );
            assertEquals( state, box.getState() );
        }
    }

    @Test
    void otherComponentsLeaveTristateOnChange() {
        TristateButtonGroup group = new TristateButtonGroup();
        JRadioButton first = new JRadioButton( "first" );
        group.add( first );
        group.add( new JRadioButton( "second" ) );
        group.setTristate( true );
        // In the tristate no button of the group is selected.
        assertNull( group.getSelection() );
        first.doClick();
        assertFalse( group.isTristate() );
        assertSame( first.getModel(), group.getSelection() );

        TristateComboBox combo = new TristateComboBox( new String[] { "a", "b" } );
        combo.setTristate( true );
        // While in the tristate the combo has no selection and the slider shows its minimum, 2.
        assertEquals( -1, combo.getSelectedIndex() );
        combo.setSelectedIndex( 1 );
        assertFalse( combo.isTristate() );

        TristateSlider slider = new TristateSlider( 2, 10, 5 );
        slider.setTristate( true );
        assertEquals( 2, slider.getValue() );
        slider.setValue( 7 );
        assertFalse( slider.isTristate() );

        TristateTextField text = new TristateTextField();
        text.setTristate( true );
        // Any new value, here set text, clears the tristate.
        text.setText( "typed" );
        assertFalse( text.isTristate() );
    }
}
