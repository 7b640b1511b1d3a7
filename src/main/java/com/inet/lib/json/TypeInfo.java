package com.inet.lib.json;

import com.inet.annotations.JsonData;
import com.inet.lib.util.DebugUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An type utility with all necessary mapping information from the generic types and the java classes to avoid
 * reflection and annotation lookup (very slow)
 */
class TypeInfo {

  /**
   * One instance per Type, shared by all readers; lookups depend on the equals and hashCode of the
   * Type.
   */
  private final static Map<Type, TypeInfo> typeCache = new ConcurrentHashMap<>();

  private final static Type[] emptyTypes = new java.lang.reflect.Type[0];

  /**
   * the json value can be send as is, the type required no quotation mark
   */
  static final int JSON_NON_QUOTE = 1;

  /**
   * the json value must be surrounded by quotation marks
   */
  static final int JSON_QUOTE = 2;

  static final int JSON_COLLECTION = 3;

  static final int JSON_MAP = 4;

  static final int JSON_ARRAY = 5;

  static final int JSON_ENUM = 6;

  static final int JSON_OBJECT = 7;

  static final int JSON_DATE = 8;

  static final int JSON_BOOLEAN = 9;

  static final int JSON_BYTE = 10;

  static final int JSON_SHORT = 11;

  static final int JSON_INTEGER = 12;

  static final int JSON_LONG = 13;

  static final int JSON_FLOAT = 14;

  static final int JSON_DOUBLE = 15;

  static final int JSON_CHAR = 16;

  static final int JSON_BYTES = 17;

  private final Class<?> rawClass;

  private final Type genericType;

  private final Map<String, Field> fieldCache = new ConcurrentHashMap<>();

  private Constructor<?> constructor;

  /**
   * Not the jsonType codes: 0 is undetected, 1 static valueOf(String), 2 char, 3 string or number
   * text, 4 enum.
   */
  private int conversionKind;

  private Method valueOfMethod;

  private JsonSubTypeResolver<?> subTypeResolver;

  private Field[] fields;

  private int jsonType;

  private Type[] typeArguments;

  private TypeInfo(final Type type) {
    this.rawClass = toRawClass(type);
    this.genericType = type;
  }

  /**
   * Return the only instance for a specific type
   *
   * @param type the java object type
   * @return the info
   */
  static TypeInfo get(Type type) {
    // The Void type gets an instance whose newInstance returns null.
    TypeInfo typeInfo;
    if ((typeInfo = typeCache.get(type)) == null) {
      if (type == Void.class) {
        typeInfo = new TypeInfo(type) {

          @Override
          Object newInstance() throws JsonException {
            return null;
          }
        };
      } else {
        typeInfo = new TypeInfo(type);
      }
      typeCache.put(type, typeInfo);
    }
    return typeInfo;
  }

  /**
   * The raw java class of type
   *
   * @return the raw java class
   */
  Class<?> getRawClass() {
    return rawClass;
  }

  /**
   * Get the field by name on this instance
   *
   * @param name the field name
   * @return the field found, maybe null if no field with this name exists
   */
  Field getField(final String name) {
    // The first call fills the cache from getFields, where superclass fields come first. For a
    // name that also exists in a superclass, the subclass field is put last and wins.
    Field field;
    if ((field = fieldCache.get(name)) != null) {
      return field;
    }
    Field[] fields = getFields();

    // put all fields to the cache
    for (Field f : fields) {
      fieldCache.put(f.getName(), f);
    }
    if ((field = fieldCache.get(name)) != null) {
      return field;
    }
    // A name not in getFields, such as a static or transient field, is searched in the declared
    // fields up the class chain and then cached.
    return AccessController.doPrivileged(new PrivilegedAction<Field>() {

      /**
       * The method to look for a declared field
       *
       * @return the field found, maybe null if no field with this name exists
       */
      @Override
      public Field run() {
        return lookupField();
      }

      private Field lookupField() {
        Class<?> c = rawClass;
        while (c != null) {
          try {
            Field field = c.getDeclaredField(name);
            field.setAccessible(true);
            // put it in the cache
            fieldCache.put(name, field);
            return field;
          } catch (NoSuchFieldException e) {
            // ignore
          }
          c = c.getSuperclass();

        }
        return null;

      }
    });
  }

  private void detectConversionKind() throws JsonException {
    if (rawClass == Character.class || rawClass == char.class) {
      // we know we have to parse a string to the correct char
      conversionKind = JSON_QUOTE;
    } else if (rawClass == String.class) {
      // strings are taken as they are
      conversionKind = 3;
    } else if (Enum.class.isAssignableFrom(rawClass)) {
      // all enum must be created by its name
      conversionKind = 4;
    } else {
      // we do not have a string, check if we have a static valueOf(String)
      try {
        valueOfMethod = rawClass.getMethod("valueOf", String.class);
        // An instance method named valueOf cannot be called without an object, so the text is kept
        // as a string.
        if ((valueOfMethod.getModifiers() & Modifier.STATIC) > 0) {
          // we have a static valueOf(String)
          conversionKind = JSON_NON_QUOTE;
        } else {
          conversionKind = 3;
        }
      } catch (Exception e2) {
        // we have to store it as a string in all cases
        conversionKind = 3;
      }
    }
  }

  boolean hasValueOfMethod() {
    // Zero means not yet detected; the detection runs once.
    if (conversionKind == 0) {
      detectConversionKind();
    }
    return conversionKind == JSON_NON_QUOTE;
  }

  /**
   * For kind 3 with nonQuoteValue false, the text is tried as a boolean, then Integer, Long and
   * Double, in this order. Example: "12" gives Integer 12, "3000000000" gives Long, "1.5" gives
   * Double, and "abc" ends in the exception below.
   */
  Object convertValue(final String value, boolean nonQuoteValue) throws JsonException {
    switch (conversionKind) {
      case TypeInfo.JSON_NON_QUOTE:// static valueOf(String str)
        try {
          return valueOfMethod.invoke(null, value);
        } catch (Exception e) {
          throw (JsonException) new JsonException("Value '" + value + "' can't convert to type: " + rawClass)
              .initCause(e);
        }
      case TypeInfo.JSON_QUOTE: // character
        // Only the first character of the value is used.
        return new Character(value.charAt(0));
      case 3: // string
        if (nonQuoteValue) {
          return value;
        }
        switch (value) {
          case "false":
            return Boolean.FALSE;
          case "true":
            return Boolean.TRUE;
        }
        try {
          return Integer.valueOf(value);
        } catch (NumberFormatException e) {
          // ignore
        }
        try {
          if (value.indexOf('.') < 0 && value.indexOf('e') < 0 && value.indexOf('E') < 0) {
            return Long.valueOf(value);
          }
          return Double.valueOf(value);
        } catch (NumberFormatException e) {
          // ignore
        }
        break;
      case 4: // enum
        // An unknown name throws IllegalArgumentException from Enum.valueOf, not a JsonException.
        return Enum.valueOf((Class<? extends Enum>)rawClass, value);
      default:
        // Detection always sets a kind from 1 to 4, so this recursion runs at most once.
        detectConversionKind();
        return convertValue(value, nonQuoteValue);
    }
    throw new JsonException("Value '" + value + "' can't convert to type: " + rawClass);
  }

  /**
   * Generate a new object of the rawClass
   *
   * @return the new instance
   * @throws JsonException if the creation failed
   */
  Object newInstance() throws JsonException {
    // The first call tries the declared no-argument constructor and caches it on success. Example
    // of the fallback: List, Collection and Iterable get ArrayList, Set gets HashSet, Map gets
    // HashMap. Any other type, such as SortedMap, rethrows.
    try {
      if (constructor == null) {
        try {

          return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {

            @Override
            public Object run() throws Exception {
              Constructor<?> constructor = rawClass.getDeclaredConstructor();
              constructor.setAccessible(true);
              Object value = constructor.newInstance();
              TypeInfo.this.constructor = constructor;
              return value;
            }
          });

        } catch (Exception e) {
          if (rawClass.isAssignableFrom(ArrayList.class)) {
            constructor = ArrayList.class.getConstructor();
          } else if (rawClass.isAssignableFrom(Set.class)) {
            constructor = HashSet.class.getConstructor();
          } else if (rawClass.isAssignableFrom(Map.class)) {
            constructor = HashMap.class.getConstructor();
          } else {
            throw e;
          }
        }
      }
      Object value = constructor.newInstance();
      return value;
    } catch (Exception e) {
      // Every failure reaches the caller as a JsonException.
      throw JsonException.create(e);
    }
  }

  /**
   * Type variables and wildcards must be resolved before this; they fail the cast to Class.
   */
  private Class<?> toRawClass(Type type) {
    if (type instanceof ParameterizedType) {
      return (Class<?>) ((ParameterizedType) type).getRawType();
    } else if (type instanceof GenericArrayType) {
      Class<?> componentRawClass = toRawClass(((GenericArrayType) type).getGenericComponentType());
      return Array.newInstance(componentRawClass, 0).getClass();
    } else {
      return (Class<?>) type;
    }
  }

  /**
   * Same as {@link java.lang.Class#getDeclaredFields()} but without static and transient fields and with the
   * fields of the super classes first.
   *
   * @return the fields
   */
  Field[] getFields() {
    // Computed once. In debug mode, classes outside java. and javax. must carry JsonData, and a
    // field name may occur only once across the class chain.
    if (fields == null) {
      AccessController.doPrivileged(new PrivilegedAction<Object>() {

        /**
         * The method to get all java fields
         *
         * @return the field
         */
        @Override
        public Object run() {
          String name = rawClass.getName();
          if (DebugUtils.DEBUG && !name.startsWith("java.") && !name.startsWith("javax.")) {
            JsonData data = rawClass.getAnnotation(JsonData.class);
            if (data == null) {
              JsonException exception = new JsonException(rawClass + " has no JsonData annotation");
              throw exception;
            }
          }
          Field[] fields = null;
          if (fields == null) {
            try {
              // Lets a class supply its own list through a public static getDeclaredFields(); any
              // failure falls back to reflection.
              fields = (Field[]) rawClass.getMethod("getDeclaredFields").invoke(null);
            } catch (Throwable e) {
              // ignore
            }
          }
          if (fields == null) {
            fields = rawClass.getDeclaredFields();
          }
          for (int i = 0; i < fields.length; i++) {
            // remove static and transient fields
            if ((fields[i].getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) > 0) {
              // Example: for [a, static s, b] at i=1, the copy [a, s] gets b moved to index 1,
              // giving [a, b]. The i-- makes the shifted field get checked too.
              Field[] copyField = Arrays.copyOf(fields, fields.length - 1);
              System.arraycopy(fields, i + 1, copyField, i, copyField.length - i);
              fields = copyField;
              i--;
            }
          }
          for (int i = 0; i < fields.length; i++) {
            // enable all fields
            fields[i].setAccessible(true);
          }
          Class<?> superclass = rawClass.getSuperclass();
          if (superclass != null) {
            // Recurses through the cached TypeInfo of each superclass; Object has no superclass,
            // which ends the chain.
            TypeInfo superInfo = TypeInfo.get(superclass);
            Field[] superFields = superInfo.getFields();
            if (superFields.length > 0) {
              // the fields of the super type come first
              int superLen = superFields.length;
              Field[] newArray = Arrays.copyOf(superFields, superLen + fields.length);
              System.arraycopy(fields, 0, newArray, superLen, fields.length);
              fields = newArray;
            }
          }

          if (DebugUtils.DEBUG && fields.length > 0) {
            HashSet<String> names = new HashSet<>();
            for (Field field : fields) {
              if (!names.add(field.getName())) {
                throw new JsonException(rawClass + " has a duplicate field: " + field.getName());
              }
            }
          }

          TypeInfo.this.fields = fields;
          return null;
        }
      });
    }
    return fields;
  }

  /**
   * The type of java object as a json type
   *
   * @return the json type
   */
  int getJsonType() {
    // The order matters. Boolean, the number wrappers and enums all have a static valueOf(String),
    // so they must be matched before hasValueOfMethod. Otherwise they would become JSON_QUOTE.
    if (jsonType == 0) {
      if (Boolean.class == rawClass || boolean.class == rawClass) {
        jsonType = JSON_BOOLEAN;
      } else if (Byte.class == rawClass || byte.class == rawClass) {
        jsonType = JSON_BYTE;
      } else if (Short.class == rawClass || short.class == rawClass) {
        jsonType = JSON_SHORT;
      } else if (Integer.class == rawClass || int.class == rawClass) {
        jsonType = JSON_INTEGER;
      } else if (Long.class == rawClass || long.class == rawClass) {
        jsonType = JSON_LONG;
      } else if (Float.class == rawClass || float.class == rawClass) {
        jsonType = JSON_FLOAT;
      } else if (Double.class == rawClass || double.class == rawClass) {
        jsonType = JSON_DOUBLE;
      } else if (Number.class.isAssignableFrom(rawClass)) {
        // other Number types are treated as JSON_NON_QUOTE values
        jsonType = JSON_NON_QUOTE;
      } else if (Collection.class.isAssignableFrom(rawClass)) {
        jsonType = JSON_COLLECTION;
      } else if (Map.class.isAssignableFrom(rawClass)) {
        jsonType = JSON_MAP;
      } else {
        if (String.class == rawClass) {
          jsonType = JSON_QUOTE;
        } else if (Character.class == rawClass || char.class == rawClass) {
          jsonType = JSON_CHAR;
        } else if (byte[].class == rawClass) {
          jsonType = JSON_BYTES;
        } else if (rawClass.isArray()) {
          jsonType = JSON_ARRAY;
        } else if (Enum.class.isAssignableFrom(rawClass)) {
          jsonType = JSON_ENUM;
        } else if (Date.class == rawClass) {
          jsonType = JSON_DATE;
        } else if (hasValueOfMethod()) {
          jsonType = JSON_QUOTE;
        } else if (CharSequence.class.isAssignableFrom(rawClass)) {
          jsonType = JSON_QUOTE;
        } else {
          jsonType = JSON_OBJECT;
        }
      }
    }
    return jsonType;
  }

  /**
   * Without its own arguments, a class takes those of its generic superclass. Example: a class
   * extending ArrayList<String> gives [String]. Interfaces have none.
   */
  Type[] getTypeArguments() {
    if (typeArguments == null) {
      if (genericType instanceof ParameterizedType) {
        Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
        try {
          // create the infos of all type arguments
          for (Type t : args) {
            get(t);
          }
        } catch (Exception e) {
          // a type argument that can't be handled means no usable type arguments
          args = emptyTypes;
        }
        typeArguments = args;
      } else {
        Type superType = rawClass.getGenericSuperclass();
        if (superType != null) {
          TypeInfo info = TypeInfo.get(superType);
          Type[] args = info.getTypeArguments();
          if (args == null) {
            args = emptyTypes;
          }
          typeArguments = args;
        } else {
          typeArguments = emptyTypes;
        }
      }
    }
    // Callers only test for null; an empty array is never returned.
    if (typeArguments.length == 0) {
      return null;
    }
    return typeArguments;
  }

  boolean hasSubTypeResolver() {
    if (subTypeResolver == null) {
      return false;
    }
    return true;
  }

  void setSubTypeResolver(JsonSubTypeResolver<?> resolver) {
    subTypeResolver = resolver;
  }

  /**
   * Requires a sub type resolver; callers test hasSubTypeResolver first.
   */
  Type resolveType(final Map<String, Object> jsonObject, final HashMap<String, Object> context) throws JsonException {
    return subTypeResolver.getTypeFor(jsonObject, context);
  }
}
