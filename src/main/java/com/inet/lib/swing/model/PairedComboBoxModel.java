package com.inet.lib.swing.model;

import javax.swing.DefaultComboBoxModel;

/**
 * This is a ComboBoxModel which stores a description String for ComboBoxes and
 * a numeric coding of the simple datatype <code>int</code>.
 *
 * Über dieses Modell lassen sich flexibel Filterausdrücke erstellen. Denkbar ist z.
 * B. ein <code>JComboBox</code> mit allen wichtigen Namenstiteln:
 * <pre>
 * {&#64link}code
 * JComboBox bx = new JComboBox(new PairedComboBoxModel(new String[]{&#064;quote}Herr&#064;quote, &#064;quote}Frau&#064;quote, &#064;quote}Dipl. Ing&#064;quote}}, new int[]{1,2,3}));
 * int filter = bx.getSelectedIndex();
 * {&#64link}&#47;code}
 * </pre>
 *
 *
 */
public class PairedComboBoxModel extends DefaultComboBoxModel
{

    /**
     * codes[i] belongs to element i of the model. The array is fixed at construction.
     */
    private int[] codes;

    /**
     * Erstelle ein neues Objekt ausgehend von zwei Arrays.
     *
     * Es wird ein <code>IllegalArgumentException</code> geworfen, wenn die
     * Gr&ouml;&szlig;en dieser Arrays nicht gleich sind.
     * @param items Namenstitel
     * @param codelist codelist
     */
    public PairedComboBoxModel(Object[] items, int[] codelist)
    {
        // Both arrays must have the same length; items[i] is paired with codelist[i].
        if (items.length != codelist.length) throw new IllegalArgumentException();
        codes = new int[codelist.length];
        // Copies the codes so later changes to the caller's array do not alter the model.
        System.arraycopy(codelist, 0, codes, 0, codelist.length);
        for (int i=0; i<codelist.length; i++) super.addElement(items[i]);
    }

    /**
     * Erstelle ein neues Objekt ausgehend von einem gemeinsamen Array.
     *
     * Gerade Positionen des Eingangsarray m&uuml;ssen <code>String</code>
     * Objekte enthalten. Die ungeraden Positionen
     * <code>java.lang.Integer</code> Objekte.
     * @param values nameCodePairs
     */
    public PairedComboBoxModel(Object[] values)
    {
        // Values must hold name and code pairs. An odd length is rejected, and an odd position
        // that is not an Integer throws ClassCastException.
        if (values.length % 2 != 0) throw new IllegalArgumentException();
        codes = new int[values.length / 2];
        for (int i=0; i<values.length; i+=2)
        {
            super.addElement(values[i + 0]);
            codes[i / 2] = ((Integer)values[i + 1]).intValue();
        }
    }

    /**
     * Ermittle den Code zu einem ComboBox Eintrag.
     *
     * Mit dieser Methode l&auml;&szlig;t sich ein <code>int</code>
     * darstellender Wert zu einem in der JComboBox ausgew&auml;hlten Element
     * ermitteln.
     * @param idx Index des ComboBoxelementes.
     * @return <code>int</code> darstellender Wert des ComboBoxelementes.
     */
    public int getCode(int idx)
    {
        // Only indexes 0 to codes.length - 1 are accepted, so the -1 that JComboBox reports when
        // nothing is selected throws IllegalArgumentException.
        if (((idx >= 0) && (idx < codes.length)) == false)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            return codes[idx];
        }
    }

    /**
     * Gebe einen (ggf. f&uuml;r den Benutzer zu ver&auml;ndernden) String
     * zum aktuellen Index zur&uuml;ck.
     * @param idx Betrachtungelementes
     * @return String des aktuellen Elementes.
     */
    public String getTextualByIndex(int idx)
    {
        // String.valueOf turns a null element into the text "null".
        return String.valueOf(super.getElementAt(idx));
    }

    /**
     * Gebe Index zu CodeWert zur&uuml;ck.
     *
     * Sollte kein zum CodeWert passendes Element vorliegen, wird ein
     * 	<code>-1</code> zur&uuml;ckgegeben, was ein einfaches &uuml;berpr&uuml;fen
     * erlaubt.
     * @param code Code
     * @return Gebe Index zu CodeWert zur&uuml;ck.
     */
    public int getIndex(int code)
    {
        // With duplicate codes, the index of the first match is returned.
        for (int i=0; i<codes.length; i++)
        {
            if (codes[i] == code) return i;
        }
        return -1;
    }

    /**
     * Ermittle einen Text zu einem <code>int</code> Wert (z. B. aus Statuswert
     * eines Datensatzes).
     * @param code Code
     * @return Ermittle einen Text zu einem <code>int</code> Wert (z. B. aus
     *            Statuswert eines Datensatzes).
    */
    public String getTextualByCode(int code)
    {
        // An unknown code yields an empty string instead of an exception.
        int index = getIndex(code);
        if (index != -1) return getTextualByIndex(index);
        else return "";
    }

}
