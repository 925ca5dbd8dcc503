/*
 * Stand-in for the ParcelableGenerator library (com.baoyz.pg, not served by a registry). The library
 * generates Parcelable code for classes marked @Parcelable; here such a class implements
 * android.os.Parcelable itself and hands its fields to PG, which writes every instance field that is
 * not @ParcelIgnore (strings, boxed primitives, lists and nested plain objects) and reads them back.
 */
package com.baoyz.pg;

import android.os.Parcel;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class PG {

	public static android.os.Parcelable convertParcelable(Object object) {
		return (android.os.Parcelable) object;
	}

	public static void write(Object object, Parcel out) {
		for (Field field : fields(object.getClass())) {
			try {
				writeValue(field.get(object), out);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static <T> android.os.Parcelable.Creator<T> creator(final Class<T> type) {
		return new android.os.Parcelable.Creator<T>() {
			public T createFromParcel(Parcel in) {
				return type.cast(read(type, in));
			}

			@SuppressWarnings("unchecked")
			public T[] newArray(int size) {
				return (T[]) java.lang.reflect.Array.newInstance(type, size);
			}
		};
	}

	private static List<Field> fields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isAnnotationPresent(ParcelIgnore.class)) {
					continue;
				}
				field.setAccessible(true);
				list.add(field);
			}
		}
		return list;
	}

	private static Object read(Class<?> type, Parcel in) {
		try {
			java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object object = constructor.newInstance();
			for (Field field : fields(type)) {
				field.set(object, readValue(in));
			}
			return object;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void writeValue(Object value, Parcel out) {
		if (value instanceof List) {
			List<?> list = (List<?>) value;
			out.writeInt(1);
			out.writeInt(list.size());
			for (Object item : list) {
				writeValue(item, out);
			}
		} else if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
			out.writeInt(0);
			out.writeValue(value);
		} else {
			out.writeInt(2);
			out.writeString(value.getClass().getName());
			write(value, out);
		}
	}

	private static Object readValue(Parcel in) {
		int kind = in.readInt();
		if (kind == 1) {
			int size = in.readInt();
			List<Object> list = new ArrayList<Object>(size);
			for (int i = 0; i < size; i++) {
				list.add(readValue(in));
			}
			return list;
		}
		if (kind == 0) {
			return in.readValue(PG.class.getClassLoader());
		}
		try {
			return read(Class.forName(in.readString()), in);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
