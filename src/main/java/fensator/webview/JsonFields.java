/*
 * Copies values between an object's instance fields and same-named JSON members by reflection.
 * fieldsOf collects the fields of the class and its superclasses and makes them accessible. toJson
 * writes every collected field, while fromJson fills only members that are present and of a
 * handled type, silently skipping the others.
 */
package fensator.webview;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import fensator.commons.json.annotation.Exclude;

/**
 * オブジェクトのフィールドとJSONのメンバーを同名で対応させます。<br/>
 * staticのフィールドと{@link Exclude}のフィールドは対象外です。
 */
final class JsonFields {

	private JsonFields() {
	}

	static String toJson(Object object) {
		JSONObject json = new JSONObject();
		try {
			for (Field field : fieldsOf(object.getClass())) {
				Object value = field.get(object);
				// JSONObject.put with a null value removes the key, so JSONObject.NULL keeps a
				// null field in the output as an explicit null.
				json.put(field.getName(), value == null ? JSONObject.NULL : value);
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return json.toString();
	}

	static void fromJson(JSONObject json, Object object) throws JSONException, IllegalAccessException {
		for (Field field : fieldsOf(object.getClass())) {
			String name = field.getName();
			// Absent members leave the field at its current value, such as a constructor default.
			if (!json.has(name)) {
				continue;
			}
			Class<?> type = field.getType();
			if (json.isNull(name)) {
				// A JSON null clears object fields but leaves primitives as they were, since null
				// cannot be stored in them.
				if (!type.isPrimitive()) {
					field.set(object, null);
				}
			} else if (type == String.class) {
				field.set(object, json.getString(name));
			} else if (type == int.class || type == Integer.class) {
				field.set(object, json.getInt(name));
			} else if (type == long.class || type == Long.class) {
				field.set(object, json.getLong(name));
			} else if (type == boolean.class || type == Boolean.class) {
				field.set(object, json.getBoolean(name));
			} else if (type == double.class || type == Double.class) {
				field.set(object, json.getDouble(name));
			} else if (type == float.class || type == Float.class) {
				field.set(object, (float) json.getDouble(name));
			}
		}
	}

	private static List<Field> fieldsOf(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		// Subclass fields come first, then each superclass's; Object itself is skipped.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Exclude.class) || field.isSynthetic()) {
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

}
