/*
 * Stand-in for React Native's C++ library (libreactnativejni), which cannot load on a JVM: Robolectric
 * shadows, registered in robolectric.properties, that skip ReactBridge's native start and keep the
 * values of the Native map and array classes in plain Java collections.
 */
package com.dorrario.stubs;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Writable shadows fill the same collection that their readable parent shadows hand back through
 * the import methods, so a map or array reads back exactly what was put, in insertion order. Each
 * value's type is inferred from its Java class, ints and longs are stored as doubles, and nested
 * maps and arrays are kept as the same objects.
 */
public final class NativeBridgeShadows {
  private NativeBridgeShadows() {}

  static ReadableType type(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Double) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    return value instanceof ReadableNativeMap ? ReadableType.Map : ReadableType.Array;
  }

  static ReadableType[] types(List<Object> values) {
    return values.stream().map(NativeBridgeShadows::type).toArray(ReadableType[]::new);
  }

  @Implements(ReactBridge.class)
  public static class Bridge {
    /**
     * The body is empty here, so no native library is loaded, whereas React Native's own
     * staticInit loads it through SoLoader.
     */
    @Implementation
    protected static void staticInit() {}
  }

  @Implements(NativeMap.class)
  public static class MapValues {
    final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
  }

  @Implements(ReadableNativeMap.class)
  public static class ReadableMapValues extends MapValues {
    @Implementation
    protected String[] importKeys() {
      return values.keySet().toArray(new String[0]);
    }

    @Implementation
    protected Object[] importValues() {
      return values.values().toArray();
    }

    @Implementation
    protected Object[] importTypes() {
      return types(new ArrayList<>(values.values()));
    }
  }

  @Implements(WritableNativeMap.class)
  public static class WritableMapValues extends ReadableMapValues {
    @Implementation
    protected void putBoolean(String key, boolean value) {
      values.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
      values.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
      values.put(key, (double) value);
    }

    @Implementation
    protected void putLong(String key, long value) {
      values.put(key, (double) value);
    }

    @Implementation
    protected void putNull(String key) {
      values.put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
      values.put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
      values.put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
      values.put(key, value);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap other) {
      values.putAll(((MapValues) Shadow.extract(other)).values);
    }
  }

  @Implements(NativeArray.class)
  public static class ArrayValues {
    final List<Object> values = new ArrayList<>();
  }

  @Implements(ReadableNativeArray.class)
  public static class ReadableArrayValues extends ArrayValues {
    @Implementation
    protected Object[] importArray() {
      return values.toArray();
    }

    @Implementation
    protected Object[] importTypeArray() {
      return types(values);
    }
  }

  @Implements(WritableNativeArray.class)
  public static class WritableArrayValues extends ReadableArrayValues {
    @Implementation
    protected void pushNull() {
      values.add(null);
    }

    @Implementation
    protected void pushBoolean(boolean value) {
      values.add(value);
    }

    @Implementation
    protected void pushDouble(double value) {
      values.add(value);
    }

    @Implementation
    protected void pushInt(int value) {
      values.add((double) value);
    }

    @Implementation
    protected void pushLong(long value) {
      values.add((double) value);
    }

    @Implementation
    protected void pushString(String value) {
      values.add(value);
    }

    @Implementation
    protected void pushNativeArray(ReadableNativeArray value) {
      values.add(value);
    }

    @Implementation
    protected void pushNativeMap(ReadableNativeMap value) {
      values.add(value);
    }
  }
}
