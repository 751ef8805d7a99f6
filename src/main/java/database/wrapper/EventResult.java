package database.wrapper;

import app.database.NodeError;

import remote.RemoteError;

/**
 * 事件错误结果类 - EventResult
 * 
 * 【实现功能】
 * 1. 封装监听回调中的错误
 * 2. 区分 Firebase 模式的错误和 RainbowDB 模式的错误
 * 
 * 【作用说明】
 * - 用于 ValueListener 的 onError 方法
 */
public class EventResult {
	// Firebase 模式的错误
	private RemoteError remoteError;
	
	// RainbowDB 模式的错误
	private NodeError error;
	
	/**
	 * 构造函数（Firebase 模式错误）
	 */
	public EventResult(RemoteError remoteError) {
		// Exactly one field is set; the null one shows which mode produced the error.
		this.remoteError = remoteError;
		this.error = null;
	}
	
	/**
	 * 构造函数（RainbowDB 模式错误）
	 */
	public EventResult(NodeError error) {
		this.remoteError = null;
		this.error = error;
	}
}
