package com.inet.lib.json;

import static com.inet.lib.json.TypeInfo.*;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * A util to write objects in bson format.
 *
 * <pre>
 * Byte:  7                                 0
 *      |[-------][-------] [-------]...[------]
 *      |  Token     Data       Data        Data
 * </pre>
 */
class JsonWriter {

  // D7, D6, D5, T4, T3, T2, T1, T0   Description
  // ---------- Simple Types ----------
  static final int TOKEN_NULL = 0x21;
  static final int TOKEN_FALSE = 0x22;
  static final int TOKEN_TRUE = 0x23;
  static final int TOKEN_POS_INT = 0x24; // followed by a var int
  static final int TOKEN_NEG_INT = 0x25; // followed by a var int of the inverted value
  static final int TOKEN_FLOAT = 0x26;
  static final byte TOKEN_DOUBLE = 0x27;
  static final int TOKEN_START_ARRAY = 0x28;
  static final int TOKEN_START_OBJECT = 0x29;
  static final int TOKEN_START_MAP = 0x2A;
  static final int TOKEN_END = 0x2B;
  static final int TOKEN_STRING = 0x2C;

  static final int TOKEN_BYTES = 0x2D;

  // ---------- 010.. Small String Types ----------
  static final int TOKEN_SMALL_STRING_PREFIX = 0x40; // D0...D4 string length

  // ---------- 100.. Small Positive Integer Types ----------
  static final int TOKEN_SMALL_POS_INT_PREFIX = 0x80; // D0.D4 value

  // ---------- 101.. Small Negative Integer Types ----------
  static final int TOKEN_SMALL_NEG_INT_PREFIX = 0xA0; // D0.D4 negative value

  // ---------- var int ----------

  // D0...D7 integer value parts

  private final OutputStream output;

  /**
   * Maps each field name already written by this writer to its index, in first-seen order. It is
   * shared across all objects, so a reader must number names the same way.
   */
  private final HashMap<String, Integer> nameIndex = new HashMap<>();

  /**
   * Create a new instance
   *
   * @param output the underling stream
   * @throws IOException if write fails
   */
  JsonWriter(OutputStream output) throws IOException {
    this.output = output;
    // Every stream starts with the magic bytes "BON" and a version byte of 0, written once per
    // writer.
    output.write('B');
    output.write('O');
    output.write('N');
    output.write(0); // version
  }

  /**
   * Write an object.
   *
   * @param object the object to write to the stream.
   * @throws IOException if write fails
   */
  void writeObject(Object object) throws IOException {
    if (object == null) {
      output.write(TOKEN_NULL);
      return;
    }
    TypeInfo typeInfo = TypeInfo.get(object.getClass());
    int kind = typeInfo.getJsonType();
    switch (kind) {
      case JSON_QUOTE:
        writeString(object.toString());
        return;
      case JSON_ARRAY:
        writeArray(object);
        return;
      case JSON_COLLECTION:
        writeCollection((Collection<?>) object);
        break;
      case JSON_MAP:
        writeMap((Map<?, ?>) object);
        break;
      case JSON_OBJECT:
        writeFields(object, typeInfo);
        return;
      case JSON_ENUM:
        writeString(((Enum<?>) object).name());
        return;
      case JSON_BOOLEAN:
        output.write(((Boolean) object).booleanValue() ? TOKEN_TRUE : TOKEN_FALSE);
        return;
      case JSON_BYTE:
      case JSON_SHORT:
      case JSON_INTEGER:
      case JSON_LONG:
        writeLong(((Number) object).longValue());
        return;
      case JSON_DATE:
        // A date is stored as its millisecond time value.
        writeLong(((Date) object).getTime());
        return;
      case JSON_FLOAT:
        writeFloat(((Float) object).floatValue());
        return;
      case JSON_DOUBLE:
        writeDouble(((Double) object).doubleValue());
        return;
      case JSON_CHAR:
        // A char is written as its numeric code, so it reads back as a number.
        writeLong(((Character) object).charValue());
        return;
      case JSON_BYTES:
        writeBytes((byte[]) object);
        return;
      default:
        throw new JsonException("Unknown json type: " + kind);
    }
  }

  private void writeString(String string) throws IOException {
    int length = string.length();

    // Lengths 0 to 31 go into the token itself; longer ones follow as a var int. The length is the
    // count of UTF-16 chars, not of encoded bytes.
    if (length <= 0x1F) { // the length is fit in the token +0...0x1F
      output.write(TOKEN_SMALL_STRING_PREFIX + length);
    } else {
      output.write(TOKEN_STRING);
      writeVarIntTail(length);
    }
    UTF8StreamWriter w = new UTF8StreamWriter(output);
    w.write(string);
    w.flushSurrogate();
  }

  private void writeBytes(byte[] bytes) throws IOException {
    output.write(TOKEN_BYTES);
    writeVarIntTail(bytes.length);
    output.write(bytes);
  }

  private void writeArray(Object object) throws IOException {
    output.write(TOKEN_START_ARRAY);
    int length = Array.getLength(object);
    for (int i = 0; i < length; i++) {
      writeObject(Array.get(object, i));
    }
    output.write(TOKEN_END);
  }

  private void writeCollection(Collection<?> collection) throws IOException {
    output.write(TOKEN_START_ARRAY);
    for (Iterator<?> iterator = collection.iterator(); iterator.hasNext();) {
      Object value = iterator.next();
      writeObject(value);
    }
    output.write(TOKEN_END);
  }

  private void writeMap(Map<?, ?> map) throws IOException {
    output.write(TOKEN_START_MAP);
    for (Iterator<? extends Entry<?, ?>> iterator = map.entrySet().iterator(); iterator.hasNext();) {
      Entry<?, ?> e = iterator.next();
      writeObject(e.getKey());
      writeObject(e.getValue());
    }
    output.write(TOKEN_END);
  }

  private void writeFields(Object object, TypeInfo typeInfo) throws IOException {
    output.write(TOKEN_START_OBJECT);
    Field[] fields = typeInfo.getFields();
    for (int i = 0; i < fields.length; i++) {
      try {
        Field f = fields[i];
        String name = f.getName();
        Integer num = nameIndex.get(name);
        // The first use of a name writes it as a string and assigns the next index. Later uses
        // write only the index as an integer, e.g. the third distinct name becomes 2.
        if (num == null) {
          writeString(name);
          nameIndex.put(name, nameIndex.size());
        } else {
          writeLong(num.intValue());
        }
        writeObject(f.get(object));
      } catch (IllegalAccessException ex) {
        // should not happen
        ex.printStackTrace(System.err);
      } catch (StackOverflowError e) {
        JsonException causedBy = new JsonException(String.valueOf(object));
        // The marker carries only the object's text, so its own stack trace is dropped.
        causedBy.setStackTrace(new StackTraceElement[0]);
        e.addSuppressed(causedBy);
        // An error built with suppression disabled ignores addSuppressed. In that case a copy with
        // the original stack trace carries the marker instead.
        if (e.getSuppressed().length == 0) {
          StackOverflowError repl = new StackOverflowError(e.getMessage());
          repl.addSuppressed(causedBy);
          if (repl.getSuppressed().length > 0) {
            // the original error did not accept the suppressed info, throw a new one that carries it
            repl.setStackTrace(e.getStackTrace());
            throw repl;
          }
        }
        throw e;
      }
    }
    output.write(TOKEN_END);
  }

  private void writeFloat(float value) throws IOException {
    int iv = (int) value;
    // Integral values in [-2^21, 2^21) are written as integers, so a reader gets an integer back.
    // NaN fails the equality test and keeps its bits; -0.0 passes and is written as 0.
    if (iv == value && iv < 2097152 && iv >= -2097152) {
      writeLong(iv);
    } else {
      int bits = Float.floatToIntBits(value);
      output.write(TOKEN_FLOAT);
      // write(int) keeps only the low 8 bits, so the shifts give the bytes most significant first
      // without masking.
      output.write(bits >> 24);
      output.write(bits >> 16);
      output.write(bits >> 8);
      output.write(bits);
    }
  }

  private void writeDouble(double value) throws IOException {
    long lv = (long) value;
    if (lv == value && lv < 2097152 && lv >= -2097152) {
      // the int part is < 21 bit so we could encode the double as a long
      writeLong(lv);
    } else {
      long bits = Double.doubleToLongBits(value);
      output.write(TOKEN_DOUBLE);
      output.write((int) (bits >> 56)); // MSB
      output.write((int) (bits >> 48));
      output.write((int) (bits >> 40));
      output.write((int) (bits >> 32));
      output.write((int) (bits >> 24));
      output.write((int) (bits >> 16));
      output.write((int) (bits >> 8));
      output.write((int) bits); // LSB
    }
  }

  private void writeLong(long v) throws IOException {
    long k;
    if (v < 0) {
      // Negative values store the bitwise inverse, so -1 becomes 0 and -32 becomes 31, both
      // fitting the small token.
      k = ~v;
      if (k <= 0x1F) { // the int part is fit in the token +0...0x1F
        output.write(TOKEN_SMALL_NEG_INT_PREFIX + (int) k);
        return;
      }
      output.write(TOKEN_NEG_INT);
    } else {
      k = v;
      if (k <= 0x1F) { // the int part is fit in the token +0...0x1F
        output.write(TOKEN_SMALL_POS_INT_PREFIX + (int) k);
        return;
      }
      output.write(TOKEN_POS_INT);
    }
    writeVarIntTail(k);
  }

  private void writeVarIntTail(long v) throws IOException {
    // The value is written in big-endian 7-bit groups, and only the last byte has the top bit set,
    // marking the end. Example: 300 gives body 0x02 and tail 0x80 + 44 = 0xAC.
    writeVarIntBody(v >>> 7);
    output.write((byte) (0x80 + (v & 0x7F))); // set first bit and write last 7 bit
  }

  private void writeVarIntBody(long v) throws IOException {
    // Leading zero groups are omitted, so a value below 128 is written as the tail byte only.
    if (v == 0) {
      return;
    }
    // write the upper 56 bit recursively
    writeVarIntBody(v >>> 7);

    // write the lower 7 bit with disabled first bit
    output.write((byte) (v & 0x7F));
  }

}
