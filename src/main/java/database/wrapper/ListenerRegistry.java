/*
 * Keeps one registry per key string in a static map; each maps a caller's ValueListener to the
 * backend callback made for it, so wrappers can later detach that exact callback.
 */
package database.wrapper;

import java.util.HashMap;

/**
 * 监听器注册表类 - Listener Registry
 *
 * 【实现功能】
 * 1. 按路径保存监听器与底层回调对象的对应关系
 * 2. 支持监听器的增删查
 *
 * 【作用说明】
 * - 每个路径字符串对应一个注册表
 * - 同一路径可登记多个不同的监听器
 */
public class ListenerRegistry {

	// 监听器到底层回调对象的映射（每个注册表独立一份）
	private HashMap<ValueListener, Object> listeners = new HashMap<ValueListener, Object>();

	// 按路径保存的所有注册表
	private static HashMap<String, ListenerRegistry> registries;

	/**
	 * 静态初始化块
	 */
	static {
		registries = new HashMap<String, ListenerRegistry>();
	}

	/**
	 * 获取指定路径的注册表，不存在时创建
	 */
	public static ListenerRegistry getRegistry(String url) {
		// One key always yields the same object, so separate wrappers for one path share records
		// and the lock they synchronize on.
		if (registries.containsKey(url)) {
			return registries.get(url);
		}

		ListenerRegistry registry = new ListenerRegistry();
		registries.put(url, registry);
		return registry;
	}

	/**
	 * 检查是否包含指定的监听器
	 */
	public boolean containsListener(ValueListener eventListener) {
		return listeners.containsKey(eventListener);
	}

	/**
	 * 获取指定监听器的回调对象
	 */
	public Object getListener(ValueListener eventListener) {
		return listeners.get(eventListener);
	}

	/**
	 * 添加监听器
	 */
	public void putListener(ValueListener eventListener, Object value) {
		// Putting an already-present listener replaces its stored callback.
		listeners.put(eventListener, value);
	}

	/**
	 * 移除监听器
	 */
	public void removeListener(ValueListener eventListener) {
		listeners.remove(eventListener);
	}
}
