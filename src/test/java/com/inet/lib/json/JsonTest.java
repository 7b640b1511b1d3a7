/*
 * Round-trips one fully filled Item through text JSON, the binary BON form and the
 * EncodedWriter/EncodedReader pair. It also checks malformed input, unknown fields and type
 * resolvers. The sample method builds the shared fixture, and Item.equals compares every field, so
 * each round trip needs a single assertEquals.
 */
package com.inet.lib.json;

import static org.junit.jupiter.api.Assertions.*;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.io.StringBuilderWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class JsonTest {

    enum Color { RED, GREEN }

    /**
     * TextBox binds T to String through its superclass, so reading the box field resolves a type
     * variable declared in a parent class.
     */
    @JsonData
    static class Box<T> {
        T       value;
        List<T> more;
    }

    @JsonData
    static class TextBox extends Box<String> {
    }

    @JsonData
    static class Item {
        String                           name;
        int                              count;
        long                             big;
        double                           ratio;
        float                            part;
        boolean                          flag;
        char                             letter;
        Color                            color;
        Date                             date;
        GUID                             id;
        int[]                            numbers;
        byte[]                           bytes;
        List<Map<String, List<Integer>>> nested;
        Map<Color, Set<String>>          byColor;
        TextBox                          box;
        Item                             child;

        @Override
        public boolean equals( Object obj ) {
            Item o = (Item)obj;
            return Objects.equals( name, o.name ) && count == o.count && big == o.big && ratio == o.ratio && part == o.part
                            && flag == o.flag && letter == o.letter && color == o.color && Objects.equals( date, o.date )
                            && Objects.equals( id, o.id ) && Arrays.equals( numbers, o.numbers ) && Arrays.equals( bytes, o.bytes )
                            && Objects.equals( nested, o.nested ) && Objects.equals( byColor, o.byColor )
                            && (box == null ? o.box == null : Objects.equals( box.value, o.box.value ) && Objects.equals( box.more, o.box.more ))
                            && Objects.equals( child, o.child );
        }

        @Override
        public int hashCode() {
            // The hash must not change while the parser fills the fields, because the extra-fields
            // map in malformedText is keyed by the item itself. A hash built from the fields would
            // lose that entry.
            return 1; // the extra fields are mapped by the object while its fields are read
        }
    }

    private static Item sample() {
        Item item = new Item();
        // Covers a quote, a backslash, a tab, a newline, two- and three-byte characters, a
        // surrogate pair and a long text, so every escape and encoding path of the writers is
        // used.
        item.name = "Quote \" backslash \\ tab\t line\n \u00e4\u20ac \uD83D\uDE00 and a text longer than 31 characters";
        item.count = -42;
        // 2^40 needs more than 32 bits, so a value narrowed to int would fail the comparison.
        item.big = 1L << 40;
        // -1234567.125 has a fraction of 1/8, which is exact in binary, so the == comparison in
        // equals holds after a text round trip.
        item.ratio = -1234567.125;
        item.part = 2.25f;
        item.flag = true;
        item.letter = '\u05d0';
        item.color = Color.GREEN;
        item.date = new Date( 1700000000123L );
        item.id = GUID.generateNew();
        item.numbers = new int[] { 0, 31, 32, -33, Integer.MAX_VALUE };
        item.bytes = new byte[] { -1, 0, 127 };
        HashMap<String, List<Integer>> map = new HashMap<>();
        map.put( "a", new ArrayList<>( Arrays.asList( 1, 2 ) ) );
        map.put( "empty", new ArrayList<>() );
        item.nested = new ArrayList<>( Arrays.asList( map, new HashMap<>() ) );
        item.byColor = new HashMap<>();
        item.byColor.put( Color.RED, new java.util.HashSet<>( Arrays.asList( "x", "y" ) ) );
        item.box = new TextBox();
        item.box.value = "generic";
        item.box.more = new ArrayList<>( Arrays.asList( "m1", "m2" ) );
        item.child = new Item();
        item.child.name = "child";
        // A padded short id, so the child carries an id that is not random.
        item.child.id = GUID.valueOf( "abc" );
        return item;
    }

    @Test
    public void textRoundTrip() throws IOException {
        Item item = sample();
        String json = new Json().toJson( item );
        assertEquals( item, new Json().fromJson( json, Item.class ) );

        // the same through a UTF-8 stream, as the servlets read it
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        new Json().toJson( item, out );
        // The stream variant must produce exactly the same characters as the String variant once
        // its bytes are decoded as UTF-8.
        assertEquals( json, new String( out.toByteArray(), StandardCharsets.UTF_8 ) );
        assertEquals( item, new Json().fromJson( new FastByteArrayInputStream( out.toByteArray() ), Item.class ) );

        // generic root types and arrays of root values
        Map<String, List<Integer>> map = new Json().fromJson( "{ 'k' : [ 1 , 2 ] }", Map.class, String.class, new JsonParameterizedType( List.class, Integer.class ) );
        assertEquals( Arrays.asList( 1, 2 ), map.get( "k" ) );
        // Without an element type, 2.5 is read as Double, 10000000000 as Long because it exceeds
        // int, and -1 as Integer. List equality compares these boxed types exactly.
        assertEquals( Arrays.asList( 2.5, 10000000000L, -1, true, null, "t" ), new Json().fromJson( "[2.5, 10000000000, -1, true, null, \"t\"]", List.class ) );
        // One Type per element of the root array: 7 becomes a Long, and null stays null even where
        // an Item is expected.
        Object[] values = new Json().fromJson( new FastStringReader( "[\"s\", 7, null]" ), new Type[] { String.class, Long.class, Item.class } );
        assertArrayEquals( new Object[] { "s", 7L, null }, values );
    }

    @Test
    public void malformedText() {
        Json json = new Json();
        assertThrows( JsonException.class, () -> json.fromJson( "{\"name\":\"x\"", Item.class ) ); // not closed
        assertThrows( JsonException.class, () -> json.fromJson( "{\"name\":\"x}", Item.class ) ); // quote not closed
        assertThrows( JsonException.class, () -> json.fromJson( "{\"name\" \"x\"}", Item.class ) ); // no colon
        assertThrows( JsonException.class, () -> json.fromJson( "{\"count\":\"many\"}", Item.class ) ); // no number
        assertThrows( JsonException.class, () -> json.fromJson( "[1,,2]", List.class ) );
        assertThrows( JsonException.class, () -> json.fromJson( "{\"color\":\"BLUE\"}", Item.class ) ); // no such enum
        // Without an extra-fields map, an unknown field is an error whose message names the field.
        JsonException ex = assertThrows( JsonException.class, () -> json.fromJson( "{\"unknown\":1}", Item.class ) );
        assertTrue( ex.getMessage().contains( "unknown" ), ex.getMessage() );

        // with a map for the extra fields the unknown field is kept
        Map<Object, Map<String, String>> extra = new HashMap<>();
        // The unknown value is kept as raw text. Its nested array and object, and the "]" inside a
        // string, must not end it early, and count after it must still be read.
        Item item = json.fromJson( "{\"unknown\":[1,{\"a\":\"]\"}],\"count\":3}", Item.class, extra );
        assertEquals( 3, item.count );
        assertEquals( "[1,{\"a\":\"]\"}]", extra.get( item ).get( "unknown" ) );
    }

    @JsonData
    static class Event {
        String kind;
        Object data;
    }

    @JsonData
    static class Shape {
        String kind;
    }

    @JsonData
    static class Circle extends Shape {
        double radius;
    }

    @Test
    public void typeResolvers() throws IOException {
        // the type of a field depends on a field that was read before, like the events of the web sockets
        JsonTypeResolver resolver = new JsonTypeResolver() {
            @Override
            protected Type getGenericType( Object object, Field field ) {
                if( field.getName().equals( "data" ) && "item".equals( ((Event)object).kind ) ) {
                    return Item.class;
                }
                return super.getGenericType( object, field );
            }

            @Override
            protected Type getMapValueType( Object key, Type valueType ) {
                // Map entries whose key is "item" are read as Item; all others keep the declared
                // value type.
                return "item".equals( key ) ? Item.class : valueType;
            }
        };
        Event event = new Json().fromJson( "{\"kind\":\"item\",\"data\":{\"name\":\"n\",\"count\":5}}", Event.class, resolver );
        assertEquals( 5, ((Item)event.data).count );
        Event binary = new Bon().fromBinary( new Bon().toBinary( event ), Event.class, null, resolver );
        assertEquals( "n", ((Item)binary.data).name );
        Map<String, Object> map = new Json().fromJson( "{\"item\":{\"count\":6}}", HashMap.class, resolver );
        assertEquals( 6, ((Item)map.get( "item" )).count );

        // a registered sub type resolver chooses the class from the collected fields
        Json.registerTypeResolver( Shape.class, ( fields, others ) -> "circle".equals( fields.get( "kind" ) ) ? Circle.class : Shape.class );
        Shape[] shapes = new Json().fromJson( "[{\"kind\":\"circle\",\"radius\":2.5},{\"kind\":\"plain\"}]", Shape[].class );
        assertEquals( 2.5, ((Circle)shapes[0]).radius );
        assertEquals( Shape.class, shapes[1].getClass() );
        Circle circle = new Circle();
        circle.kind = "circle";
        circle.radius = 4;
        assertEquals( 4.0, ((Circle)new Bon().fromBinary( new Bon().toBinary( circle ), Shape.class )).radius );
    }

    @Test
    public void binaryRoundTrip() {
        Item item = sample();
        item.child.child = sample(); // repeated field names are written as references
        byte[] data = new Bon().toBinary( item );
        assertEquals( item, new Bon().fromBinary( data, Item.class ) );
        // Compares the byte length of the binary form with the character length of the JSON text
        // for the same nested item.
        assertTrue( data.length < new Json().toJson( item ).length() );
        List<Object> untyped = Arrays.asList( 2.5, -7, "s", true, null, 1.5f );
        // Untyped elements must keep their boxed types, including Float 1.5f beside Double 2.5 and
        // Integer -7.
        assertEquals( untyped, new Bon().fromBinary( new Bon().toBinary( untyped ), List.class ) );

        // Plain JSON bytes are not accepted as BON, and the exact message is asserted.
        assertEquals( "No valid BON data.", assertThrows( JsonException.class, () -> new Bon().fromBinary( new Json().toJson( item ).getBytes(), Item.class ) ).getMessage() );
        // A form cut in half must fail with JsonException instead of giving a partial object.
        byte[] cut = Arrays.copyOf( data, data.length / 2 );
        assertThrows( JsonException.class, () -> new Bon().fromBinary( cut, Item.class ) );
    }

    /** Values whose declared type is Object are read as lists and maps, from text and from the binary form. */
    @Test
    public void untypedValues() {
        Map<?, ?> map = new Json().fromJson( "{\"m\":{\"l\":[1,\"two\",{\"b\":true}]},\"ll\":[[1,2],[]]}", Map.class );
        Map<String, Object> expected = Map.of( "m", Map.of( "l", List.of( 1, "two", Map.of( "b", true ) ) ), "ll", List.of( List.of( 1, 2 ), List.of() ) );
        assertEquals( expected, map );
        assertEquals( expected, new Bon().fromBinary( new Bon().toBinary( map ), Map.class ) );
    }

    @Test
    public void encodedForm() throws IOException {
        Item item = sample();
        StringBuilderWriter text = new StringBuilderWriter();
        try( EncodedWriter writer = new EncodedWriter( text ) ) {
            new Json().toJson( item, writer );
        }
        String encoded = text.toString();
        // The encoded text does not contain the field name in quotes, so it differs from plain
        // JSON.
        assertFalse( encoded.contains( "\"name\"" ), encoded );
        // The text is read only after the try block has closed the writer.
        assertEquals( item, new Json().fromJson( new EncodedReader( new FastStringReader( encoded ) ), Item.class ) );

        // as bytes, and plain JSON is read as it is
        FastByteArrayOutputStream out = new FastByteArrayOutputStream();
        try( EncodedWriter writer = new EncodedWriter( out ) ) {
            new Json().toJson( item, writer );
        }
        assertEquals( item, new Json().fromJson( new EncodedReader( new ByteArrayInputStream( out.toByteArray() ) ), Item.class ) );
        byte[] plain = new Json().toJson( item ).getBytes( StandardCharsets.UTF_8 );
        // EncodedReader also reads plain JSON bytes as they are.
        assertEquals( item, new Json().fromJson( new EncodedReader( new ByteArrayInputStream( plain ) ), Item.class ) );
    }
}
