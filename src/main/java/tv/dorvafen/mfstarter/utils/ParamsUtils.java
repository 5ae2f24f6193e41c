/*
 * Turns a field map into one deterministic string for signing.
 */
package tv.dorvafen.mfstarter.utils;

import java.util.HashMap;
import java.util.Map.Entry;
import java.util.TreeMap;

public class ParamsUtils {

	/**
	 * The string a request's sign is made from: its fields as key=value, sorted by key and joined
	 * with "&", e.g. eventId=7&timestamp=1450000000000.
	 */
	public static String buildSignString(HashMap<String, String> fields) {
		StringBuilder sb = new StringBuilder();
		// A TreeMap copy orders keys by case-sensitive String.compareTo, independent of HashMap
		// order, so "Z" sorts before "a"; a null value is appended as "null".
		for (Entry<String, String> field : new TreeMap<String, String>(fields).entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(field.getKey()).append('=').append(field.getValue());
		}
		return sb.toString();
	}
}
