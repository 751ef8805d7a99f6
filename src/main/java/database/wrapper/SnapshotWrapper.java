/*
 * Wraps one snapshot from either backend and forwards each read to it, wrapping child snapshots,
 * child lists and references in the matching wrapper types. The Firebase snapshot is checked
 * first; otherwise the RainbowDB one is used.
 */
package database.wrapper;

import app.database.DataSnapshot;

/**
 * 快照包装类 - Snapshot Wrapper
 *
 * 【实现功能】
 * 1. 包装 Firebase DataSnapshot 或 DataSnapshot（RainbowDB）
 * 2. 提供获取快照相关信息的方法
 *
 * 【作用说明】
 * - 统一快照的访问接口
 * - 支持获取子节点、数据、引用等
 */
public class SnapshotWrapper {
	// Firebase 模式的快照
	private com.google.firebase.database.DataSnapshot nativeSnapshot;

	// RainbowDB 模式的快照
	private DataSnapshot mutableData;

	/**
	 * 构造函数（Firebase 模式）
	 */
	public SnapshotWrapper(com.google.firebase.database.DataSnapshot snapshot) {
		this.nativeSnapshot = snapshot;
		this.mutableData = null;
	}

	/**
	 * 构造函数（RainbowDB 模式）
	 */
	public SnapshotWrapper(DataSnapshot snapshot) {
		this.nativeSnapshot = null;
		this.mutableData = snapshot;
	}

	/**
	 * 获取子节点快照
	 */
	public SnapshotWrapper child(String path) {
		if(nativeSnapshot != null) {
			// Child lookups return a new wrapper on the same backend.
			return new SnapshotWrapper(nativeSnapshot.child(path));
		}
		return new SnapshotWrapper(mutableData.child(path));
	}

	/**
	 * 检查是否存在
	 */
	public boolean exists() {
		if(nativeSnapshot != null) {
			return nativeSnapshot.exists();
		}
		// A wrapper holding neither snapshot counts as not existing here, and getValue returns
		// null for it.
		return mutableData != null && mutableData.exists();
	}

	/**
	 * 获取子节点迭代器
	 */
	public SnapshotChildren getChildren() {
		if(nativeSnapshot != null) {
			return new SnapshotChildren(nativeSnapshot);
		}
		return new SnapshotChildren(mutableData);
	}

	/**
	 * 获取键名
	 */
	public String getKey() {
		if(nativeSnapshot != null) {
			return nativeSnapshot.getKey();
		}
		// Unlike exists and getValue, this branch calls the RainbowDB snapshot directly, so it
		// expects one to be set.
		return mutableData.getKey();
	}

	/**
	 * 获取引用
	 */
	public ReferenceWrapper getRef() {
		if(nativeSnapshot != null) {
			// Each call builds a new ReferenceWrapper; its listener records come from the registry
			// for that reference's string form.
			return new ReferenceWrapper(nativeSnapshot.getRef());
		}
		return new ReferenceWrapper(mutableData.getRef());
	}

	/**
	 * 获取值
	 */
	public Object getValue() {
		if(nativeSnapshot != null) {
			return nativeSnapshot.getValue();
		}
		return mutableData != null ? mutableData.getValue() : null;
	}

	/**
	 * 检查是否有指定子节点
	 */
	public boolean hasChild(String name) {
		if(nativeSnapshot != null) {
			return nativeSnapshot.hasChild(name);
		}
		return mutableData.hasChild(name);
	}

	/**
	 * 检查是否有子节点
	 */
	public boolean hasChildren() {
		if(nativeSnapshot != null) {
			return nativeSnapshot.hasChildren();
		}
		return mutableData.hasChildren();
	}
}
