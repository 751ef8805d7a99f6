package database.wrapper;

/**
 * 值监听器接口 - Value Listener Interface
 * 
 * 【实现功能】
 * 1. 定义值变化事件的监听接口
 * 2. 包含 onValueChanged 和 onError 两个回调方法
 * 
 * 【作用说明】
 * - 用于监听数据库节点的值变化
 */
public interface ValueListener {
	/**
	 * 当值发生变化时的回调
	 */
	void onValueChanged(SnapshotWrapper snapshot);
	
	/**
	 * 当发生错误时的回调
	 */
	void onError(EventResult error);
}
