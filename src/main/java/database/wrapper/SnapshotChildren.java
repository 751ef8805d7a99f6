/*
 * Copies a snapshot's children into a list when built and hands them out one by one as
 * SnapshotWrappers for for-each loops; which of the two lists is set tells the backend.
 */
package database.wrapper;

import app.database.DataSnapshot;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 快照子节点类 - Snapshot Children
 *
 * 【实现功能】
 * 1. 支持子节点的迭代访问
 * 2. 包装 Firebase DataSnapshot 或 DataSnapshot（RainbowDB）
 * 3. 提供 Iterator 接口
 *
 * 【作用说明】
 * - 允许遍历快照的所有子节点
 * - 支持 for-each 循环
 */
public class SnapshotChildren implements Iterable<SnapshotWrapper> {
	// Firebase 模式的子节点列表
	private ArrayList<com.google.firebase.database.DataSnapshot> nativeChildren;

	// RainbowDB 模式的子节点列表
	private ArrayList<DataSnapshot> mutableChildren;

	// 当前索引
	private int index = 0;

	/**
	 * 构造函数（Firebase 模式）
	 */
	public SnapshotChildren(com.google.firebase.database.DataSnapshot snapshot) {
		this.mutableChildren = null;
		// The list is presized from the child count, and each child is cast back from the loop's
		// Object.
		this.nativeChildren = new ArrayList<com.google.firebase.database.DataSnapshot>((int)snapshot.getChildrenCount());
		for(Object o : snapshot.getChildren()) {
			nativeChildren.add((com.google.firebase.database.DataSnapshot) o);
		}
	}

	/**
	 * 构造函数（RainbowDB 模式）
	 */
	public SnapshotChildren(DataSnapshot snapshot) {
		this.nativeChildren = null;
		this.mutableChildren = new ArrayList<DataSnapshot>((int)snapshot.getChildrenCount());
		for(DataSnapshot child : snapshot.getChildren()) {
			mutableChildren.add(child);
		}
	}

	/**
	 * 返回迭代器
	 */
	@Override
	public Iterator<SnapshotWrapper> iterator() {
		// The position is the outer field index, shared by every iterator of this instance, so a
		// second loop continues where the first stopped.
		return new Iterator<SnapshotWrapper>() {
			@Override
			public SnapshotWrapper next() {
				SnapshotWrapper result = null;
				if(nativeChildren != null) {
					if( index < nativeChildren.size()) {
						result = new SnapshotWrapper(nativeChildren.get(index));
						index++;
					}
				} else {
					if(index < mutableChildren.size()) {
						result = new SnapshotWrapper(mutableChildren.get(index));
						index++;
					}
				}
				// Past the end the result stays null rather than an exception being thrown.
				return result;
			}

			@Override
			public boolean hasNext() {
				if(nativeChildren != null) {
					return index < nativeChildren.size();
				}
				return index < mutableChildren.size();
			}
		};
	}
}
