/*
 * Reads configuration values from the idi_param_config table by param_key and caches them as
 * strings in the "param" cache region. Each typed getter checks the cache first and queries the
 * table only on a miss. It then caches either the value's text or the "<null>" token, so a missing
 * key costs one database lookup rather than one per call.
 */
package kd.data.idi.engine;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamFactory {
	
	public static String getString(String key){
		// A cached "<null>" means the key was already found absent; any other cached text is
		// returned as is.
		String cacheParamVal = CacheManager.get("param", key);
		if(cacheParamVal != null) {
			if("<null>".equals(cacheParamVal)) {
				return null;
			}
			return cacheParamVal;
		}
		
		Object paramVal = innerGet(key);
		if(paramVal == null) {
			// 说明不存在，填充token，避免重复查库找不存在的参数
			CacheManager.put("param", key, "<null>");
			
			return null;
		}else {
			String valStr = paramVal.toString();
			CacheManager.put("param", key, valStr);
			return valStr;
		}
	}

	/**
	 * Returns the param_val of the last row matching the key, or null when no row matches or the
	 * value column is null.
	 */
	private static Object innerGet(String key) {
		QFilter filter = new QFilter("param_key", "=", key);
		Object paramValue = null;
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("innerGet",
				"idi_param_config", "param_key,param_val",
				new QFilter[]{filter}, null);) {
			if(dataSet != null) {
				// With duplicate keys each row overwrites the previous one, so the last row
				// returned wins.
				for (Row row : dataSet) {
					paramValue = row.get("param_val");
				}
			}
		}
		return paramValue;
	}
	
	public static boolean getBoolean(String key,boolean defaultVal) {
		String cacheParamVal = CacheManager.get("param", key);
		if(cacheParamVal != null) {
			if("<null>".equals(cacheParamVal)) {
				return defaultVal;
			}
			// Only the exact text "true" counts as true; "TRUE" or "1" give false.
			return "true".equals(cacheParamVal);
		}
		
		Object paramVal = innerGet(key);
		if(paramVal == null) {
			CacheManager.put("param", key, "<null>");
			return defaultVal;
		}else {
			CacheManager.put("param", key, paramVal.toString());
			return "true".equals(paramVal);
		}
	}
	
	public static int getInt(String key,int defaultVal) {
		String cacheParamVal = CacheManager.get("param", key);
		if(cacheParamVal != null) {
			if("<null>".equals(cacheParamVal)) {
				return defaultVal;
			}
			// Non-numeric text throws NumberFormatException here and on the database path instead
			// of falling back to the default.
			return Integer.parseInt(cacheParamVal);
		}
		
		Object paramVal = innerGet(key);
		if(paramVal == null) {
			CacheManager.put("param", key, "<null>");
			return defaultVal;
		}else {
			CacheManager.put("param", key, paramVal.toString());
			return Integer.parseInt(paramVal.toString());
		}
	}
	
	public static int getTimeOut(){
		return getInt("timeout", 5000);
	}
	
	public static int getReadTimeOut() {
		return getInt("readtimeout", 1000 * 60 * 3);
	}

	public static DynamicObject getParam(String key) {
		QFilter filter = new QFilter("param_key","=",key);
		return QueryServiceHelper.queryOne("idi_param_config", "param_key,param_desc,param_val", new QFilter[]{filter});
	}

}
