package lanvivan.serverux.standin;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the array's management server: the objects behind the lanvivan.common data
 * types. One object holds its values by property name (the getter's name without get/is);
 * a getter reads its value, converted to the getter's type, a setter stores it. A getter with
 * one argument reads "Name.argument". Passed by value, like the real objects.
 */
public final class DataObject implements InvocationHandler, Serializable {

	private static final long serialVersionUID = 1L;

	/** The values by property name. */
	final Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * Makes an object of a data type.
	 *
	 * @param type the data type
	 * @param values its first values
	 * @param also other data types it has
	 * @param <T> the data type
	 * @return the object
	 */
	public static <T> T make(final Class<T> type, final Map<String, ?> values, final Class<?>... also) {
		DataObject handler = new DataObject();
		handler.values.putAll(values);
		Class<?>[] types = new Class<?>[also.length + 1];
		types[0] = type;
		System.arraycopy(also, 0, types, 1, also.length);
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), types, handler));
	}

	/**
	 * Returns the values of a data object made here, or null for another object.
	 *
	 * @param obj the object
	 * @return its values
	 */
	static Map<String, Object> valuesOf(final Object obj) {
		if (obj != null && Proxy.isProxyClass(obj.getClass())
				&& Proxy.getInvocationHandler(obj) instanceof DataObject) {
			return ((DataObject) Proxy.getInvocationHandler(obj)).values;
		}
		return null;
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) {
		String name = method.getName();
		int n = args == null ? 0 : args.length;
		if (name.equals("clone") && n == 0) {
			Class<?>[] types = proxy.getClass().getInterfaces();
			return make(types[0], values, Arrays.copyOfRange(types, 1, types.length));
		} else if (name.equals("equals") && n == 1) {
			return values.equals(valuesOf(args[0]));
		} else if (name.equals("hashCode") && n == 0) {
			return values.hashCode();
		} else if (name.equals("toString") && n == 0) {
			return proxy.getClass().getInterfaces()[0].getSimpleName() + values;
		} else if (name.startsWith("set") && n == 1) {
			values.put(name.substring(3), args[0]);
			return null;
		} else if (name.equals("setLDEVIndex") && n == 3) {
			// An LDEV's index: its LDKC, CU and LDEV number.
			values.putAll(Map.of("SLDKC", args[0], "SCU", args[1], "SLDEV", args[2]));
			return null;
		}
		String key = name.substring(name.startsWith("is") ? 2 : name.startsWith("get") ? 3 : 0);
		Object value = values.get(n == 1 ? key + "." + args[0] : key);
		Class<?> type = method.getReturnType();
		if (value == null && type.isInterface() && type.getName().startsWith("lanvivan.common.")) {
			// A part with nothing stored of its own is this object's values seen as that type.
			return make(type, values);
		}
		return convert(value, type);
	}

	/**
	 * Converts a stored value (an object, or the text of the data file) to a getter's type.
	 *
	 * @param value the value, or null
	 * @param type the getter's type
	 * @return the value of that type: 0, false, an empty array or list, or the time of the read
	 *         where none is stored; bytes and bits from hexadecimal text
	 */
	static Object convert(final Object value, final Class<?> type) {
		if (value == null || value instanceof String && type != String.class) {
			String text = value == null ? "0" : ((String) value).trim();
			if (type == byte[].class && value != null) {
				return HexFormat.of().parseHex(text);
			} else if (type == BitSet.class && value != null) {
				return BitSet.valueOf(HexFormat.of().parseHex(text));
			} else if (List.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class)) {
				return new ArrayList<>();
			} else if (type == Date.class && value == null) {
				return new Date();
			} else if (type.isArray()) {
				return Array.newInstance(type.getComponentType(), 0);
			} else if (type == boolean.class) {
				return Boolean.valueOf(text.equals("1") || text.equalsIgnoreCase("true"));
			} else if (type == int.class || type == Integer.class) {
				return Integer.decode(text);
			} else if (type == short.class) {
				return Integer.decode(text).shortValue();
			} else if (type == long.class) {
				return Long.decode(text);
			} else if (type == byte.class) {
				return Integer.decode(text).byteValue();
			}
			return value == null ? null : text;
		}
		return value;
	}
}
