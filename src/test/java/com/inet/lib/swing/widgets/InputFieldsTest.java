/*
 * Checks validation of IntegerInputField, DoubleInputField, the min/max pair from SwingFunctions
 * and NumberField by editing their document or text and reading validity, value, messages and
 * background. Expected messages are built from LibBase with the same keys and arguments, so the
 * results do not depend on the language.
 */
package com.inet.lib.swing.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.lib.core.LibBase;
import com.inet.lib.swing.event.ValidationEvent;
import com.inet.lib.util.SwingFunctions;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.text.Document;

import org.junit.jupiter.api.Test;

/**
 * The input fields take valid input and refuse invalid input with the library's messages.
 */
class InputFieldsTest {

    @Test
    void integerFieldChecksCharsFormatAndRange() throws Exception {
        // setValue(42) below already sends one event, so the event counts start at one.
        IntegerInputField field = new IntegerInputField( 0, 100 );
        List<ValidationEvent> events = new ArrayList<>();
        field.addValidationListener( events::add );
        field.setValue( 42 );
        assertTrue( field.isValidInput() );
        assertEquals( 42, field.getValue() );

        Document doc = field.getDocument();
        // Both inserts are refused, leaving "42" and the value unchanged.
        doc.insertString( 0, "-", null ); // no minus sign for a positive range
        doc.insertString( 1, "x", null );
        assertEquals( 42, field.getValue() );

        // Inserting at 2 appends: "420" is a well-formed number but above 100.
        doc.insertString( 2, "0", null ); // typed: 420
        assertFalse( field.isValidInput() );
        assertEquals( LibBase.getInstance().msg( "inet.lib.valuenotinrange", 0L, 100L ), field.getValidityMessage().toString() );
        assertEquals( 0, field.getValue() ); // the default value for invalid input
        // One event from setValue, one for the change to invalid input.
        assertEquals( 2, events.size() ); // the listener hears of the change to invalid input
        assertSame( field, events.get( 1 ).getSource() );

        doc.remove( 2, 1 ); // the user deletes the last digit: 42 again
        assertTrue( field.isValidInput() );
        assertEquals( 3, events.size() ); // and of the change back

        // Removing both remaining digits leaves an empty field.
        doc.remove( 0, 2 );
        assertEquals( LibBase.getInstance().msg( "inet.lib.missingcontent" ), field.getValidityMessage().toString() );
    }

    @Test
    void doubleFieldAndRelatedFields() throws Exception {
        DoubleInputField field = new DoubleInputField( -1.5, 2.5 );
        field.setValue( 1.25 );
        assertTrue( field.isValidInput() );
        // Appending "." to the text makes the format invalid.
        field.getDocument().insertString( field.getLength(), ".", null );
        assertEquals( LibBase.getInstance().msg( "inet.lib.invalidformat" ), field.getValidityMessage().toString() );
        // 3 is above the maximum of 2.5, and an invalid double field returns NaN as its value.
        field.setValue( 3 );
        assertFalse( field.isValidInput() );
        assertTrue( Double.isNaN( field.getValue() ) );

        // a minimum field must stay below its maximum field
        IntegerInputField[] minMax = SwingFunctions.createMinMaxInput( 0, 100, 10, 5 );
        // The arguments 10 and 5 set a minimum above its maximum; retestInput runs the check, and
        // the message carries them as 10.0 and 5.0.
        minMax[0].retestInput();
        assertEquals( LibBase.getInstance().msg( "inet.lib.notlower", 10.0, 5.0 ), minMax[0].getValidityMessage().toString() );
        // 3 is below the maximum field's 5, so the pair is valid again.
        minMax[0].setValue( 3 );
        assertTrue( minMax[0].isValidInput() );
    }

    @Test
    void numberFieldMarksValuesOutsideItsRange() {
        NumberField field = new NumberField( NumberField.INTEGER_STYLE );
        // 0 is inclusive and 10 exclusive, so 0 to 9 are accepted.
        field.setMinValue( 0, true );
        field.setMaxValue( 10, false );
        // The light red background marks text outside the range.
        Color invalid = new Color( 255, 179, 179 );
        field.setText( "0" );
        assertEquals( 0L, field.getNumber().longValue() );
        assertFalse( invalid.equals( field.getBackground() ) );
        field.setText( "10" ); // the maximum is exclusive
        assertNull( field.getNumber() );
        assertEquals( invalid, field.getBackground() );
        // Text that is not a number yields no number.
        field.setText( "abc" );
        assertNull( field.getNumber() );
        field.setText( "" ); // empty is allowed
        assertFalse( invalid.equals( field.getBackground() ) );
    }
}
