/*
 * Turns loosely typed values into a requested number or string type without throwing on bad input.
 * The toX methods map boxed primitives, Boolean, Character and numeric strings to one primitive,
 * and give 0 for anything else. convert tries a direct cast first, then falls back to float
 * parsing of strings and then to the toX methods. convertOrDefault substitutes a default when
 * convert returns null.
 */
package app.consent;

public class ValueConverter {

  /**
   * Boolean maps to 1 or 0 and Character to its code, so 'A' gives 65.0. A null, an unparsable
   * string or another type such as Byte gives 0.
   */
  public static double toDouble(Object o) {
    double result = 0;
    if (o instanceof Float) result = (float)o;
    else if (o instanceof Double) result = (double)o;
    else if (o instanceof Short) result = (short)o;
    else if (o instanceof Integer) result = (int)o;
    else if (o instanceof Long) result = (long)o;
    else if (o instanceof Boolean) result = (boolean)o ? 1 : 0;
    else if (o instanceof Character) result = (char)o;
    else if (o instanceof String) {
      try {
        // Double.valueOf trims surrounding whitespace and accepts exponents, so " 1e3 " gives
        // 1000.0; on a parse failure the trace is printed and 0 is kept.
        result = Double.valueOf(String.valueOf(o));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  public static float toFloat(Object o) {
    float result = 0;
    if (o instanceof Float) result = (float)o;
    else if (o instanceof Double) result = (float)((double)o);
    else if (o instanceof Short) result = (short)o;
    else if (o instanceof Integer) result = (int)o;
    else if (o instanceof Long) result = (long)o;
    else if (o instanceof Boolean) result = (boolean)o ? 1 : 0;
    else if (o instanceof Character) result = (char)o;
    else if (o instanceof String) {
      try {
        result = Float.valueOf(String.valueOf(o));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  public static int toInt(Object o) {
    int result = 0;
    // Casts truncate toward zero and narrowing keeps the low bits: 2.9f gives 2, -2.9 gives -2,
    // and the Long 4294967297 gives 1.
    if (o instanceof Float) result = (int)((float)o);
    else if (o instanceof Double) result = (int)((double)o);
    else if (o instanceof Short) result = (short)o;
    else if (o instanceof Integer) result = (int)o;
    else if (o instanceof Long) result = (int)((long)o);
    else if (o instanceof Boolean) result = (boolean)o ? 1 : 0;
    else if (o instanceof Character) result = (char)o;
    else if (o instanceof String) {
      try {
        // Integer.valueOf rejects decimal text, so "2.5" gives 0 here, whereas convert parses it
        // as a float first and gives 2.
        result = (Integer.valueOf(String.valueOf(o)));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  public static long toLong(Object o) {
    long result = 0;
    if (o instanceof Float) result = (long)((float)o);
    else if (o instanceof Double) result = (long)((double)o);
    else if (o instanceof Short) result = (short)o;
    else if (o instanceof Integer) result = (int)o;
    else if (o instanceof Long) result = (Long)o;
    else if (o instanceof Boolean) result = (boolean)o ? 1 : 0;
    else if (o instanceof Character) result = (char)o;
    else if (o instanceof String) {
      try {
        result = (Long.valueOf(String.valueOf(o)));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  public static short toShort(Object o) {
    short result = 0;
    // Floating values narrow through int first, so 70000.0 becomes 70000 and then 4464 as a short.
    if (o instanceof Float) result = (short)((float)o);
    else if (o instanceof Double) result = (short)((double)o);
    else if (o instanceof Short) result = (Short)o;
    else if (o instanceof Integer) result = (short)((int)o);
    else if (o instanceof Long) result = (short)((long)o);
    else if (o instanceof Boolean) result = (short)((boolean)o ? 1 : 0);
    else if (o instanceof Character) result = (short)((char)o);
    else if (o instanceof String) {
      try {
        result = (Short.valueOf(String.valueOf(o)));
      } catch (NumberFormatException e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * tClass.cast(def) requires def to be null or an instance of tClass; with a primitive class such
   * as int.class only null passes, because no object is an instance of a primitive class.
   */
  public static <T> T convertOrDefault(Object o, Class<T> tClass, Object def) {
    T value = convert(o, tClass);
    return value == null ? tClass.cast(def) : value;
  }

  public static <T> T convert(Object o, Class tClass) {
    if (o == null) {
      return null;
    }
    try {
      // With a primitive tClass, the cast throws ClassCastException for any non-null value, which
      // sends the value to the conversion branch; a null tClass lands in the NullPointerException
      // handler.
      return (T) tClass.cast(o);
    } catch (NullPointerException e) {
      return null;
    } catch (ClassCastException e) {
      // primitive classes never match a boxed value, so use the wrapper class
      Class<?> clazz = null;
      if (tClass == float.class) clazz = Float.class;
      else if (tClass == double.class) clazz = Double.class;
      else if (tClass == short.class) clazz = Short.class;
      else if (tClass == int.class) clazz = Integer.class;
      else if (tClass == long.class) clazz = Long.class;
      else clazz = tClass;
      Object value = null;
      // Strings are parsed as float, so "2.7" gives 2 for Integer and "70000" gives 4464 for
      // Short. Precision is limited to 24 bits: "16777217" becomes 16777216 as a Long.
      if (o instanceof String) {
        Number number = parseNumber(String.valueOf(o));
        if (number != null) {
          if (clazz == Float.class) value = number.floatValue();
          else if (clazz == Double.class) value = number.doubleValue();
          else if (clazz == Short.class) value = number.shortValue();
          else if (clazz == Integer.class) value = number.intValue();
          else if (clazz == Long.class) value = number.longValue();
        }
      }
      // Non-strings, and strings that failed float parsing, go to the toX methods, where an
      // unparsable string gives 0 rather than null. A String target stringifies the value.
      // Character and unlisted targets such as Boolean give null.
      if (value == null) {
        if (clazz == Float.class) value = toFloat(o);
        else if (clazz == Double.class) value = toDouble(o);
        else if (clazz == Short.class) value = toShort(o);
        else if (clazz == Integer.class) value = toInt(o);
        else if (clazz == Long.class) value = toLong(o);
        else if (clazz == String.class) value = String.valueOf(o);
        else if (clazz == Character.class) return null;
        else {
          DebugLog.warn(DebugLog.callerTag(), "test... " + clazz + " : " + o);
          return null;
        }
      }
      // The value is boxed and clazz is its wrapper class, so the cast succeeds; a caller who
      // asked for int.class receives an Integer.
      return (T) clazz.cast(value);
    }
  }

  private static Number parseNumber(String value) {
    try {
      return Float.parseFloat(value);
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
