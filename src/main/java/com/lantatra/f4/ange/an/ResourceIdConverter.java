/*
 * Process-wide table from R.raw field names to their resource ids, filled by reflection in build()
 * and read with get(name); get returns null for any name that is absent or not loaded yet.
 */
package com.lantatra.f4.ange.an;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * ページから渡されるサウンド名をR.rawのリソースIDに変換する。
 */
public class ResourceIdConverter {

	private static final ResourceIdConverter instance = new ResourceIdConverter();

	private final Map<String, Integer> ids = new HashMap<String, Integer>();

	public static ResourceIdConverter get() {
		return instance;
	}

	public void build(Context context) throws IllegalAccessException {
		for (Field field : R.raw.class.getFields()) {
			// Static fields are read with a null receiver; calling build again puts the same names
			// over their earlier values.
			ids.put(field.getName(), field.getInt(null));
		}
	}

	/**
	 * @return リソースID。知らない名前はnull
	 */
	public Integer get(String name) {
		return ids.get(name);
	}
}
