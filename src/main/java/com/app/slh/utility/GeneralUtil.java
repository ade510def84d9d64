/*
 * Builds a HashMap from comma-separated pairs, splitting each at its first colon only and trimming
 * both sides, so "a: 1, b:2:3" gives a=1 and b=2:3.
 */
package com.app.slh.utility;

import java.util.HashMap;
import java.util.Map;

public class GeneralUtil {

	// Parses "key:value,key:value" into a map; pairs without a ':' are skipped.
	public static Map<String, String> parseCSVString(String csv) {
		Map<String, String> map = new HashMap<String, String>();
		if (csv == null || csv.isEmpty())
			return map;

		for (String pair : csv.split(",")) {
			int split = pair.indexOf(':');
			// A colon at index 0 means an empty key, so that pair is skipped too; a repeated key
			// keeps its last value.
			if (split > 0) {
				map.put(pair.substring(0, split).trim(), pair.substring(split + 1).trim());
			}
		}
		return map;
	}
}
