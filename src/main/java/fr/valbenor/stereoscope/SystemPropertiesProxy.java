package fr.valbenor.stereoscope;

import android.content.Context;

/**
 * Reads a system property through android.os.SystemProperties, which is hidden API. Gives ""
 * when the property can't be read.
 */
public class SystemPropertiesProxy {

	public static String get(Context context, String key) {
		try {
			Class<?> sp = context.getClassLoader().loadClass("android.os.SystemProperties");
			String value = (String) sp.getMethod("get", String.class).invoke(null, key);
			return value != null ? value : "";
		} catch (Exception e) {
			return "";
		}
	}
}
