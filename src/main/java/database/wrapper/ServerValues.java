/*
 * Holds the server-value marker map that DatabaseManager replaces on every initialization, per
 * backend.
 */
package database.wrapper;

import remote.ServerValueMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器值类 - ServerValues
 * 
 * 【实现功能】
 * 1. 保存服务器端值（服务器时间戳）的映射
 * 2. 提供默认值和时间戳值的加载方法
 */
public class ServerValues {
	// 服务器端值映射
	public static Map<String, String> serverValues = new HashMap<String, String>();
	
	/**
	 * 加载默认值
	 */
	public static void loadDefaultValues(){
		serverValues = ServerValueMap.TIMESTAMP;
	}
	
	/**
	 * 加载时间戳值
	 */
	public static void loadTimestampValues(){
		// A new map each call keeps the put below out of the library's TIMESTAMP map.
		serverValues = new HashMap<String, String>();
		serverValues.put(".sv", "timestamp");
	}
}
