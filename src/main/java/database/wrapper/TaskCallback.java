package database.wrapper;

/**
 * 任务回调类 - Task Callback
 *
 * 【实现功能】
 * 1. 提供异步操作的完成回调
 * 2. 包含成功、取消和失败三种状态
 *
 * 【作用说明】
 * - 用于 ReferenceWrapper 的 setValue、updateChildren、getValue 等操作的回调
 */
public interface TaskCallback {
	/**
	 * 操作成功
	 */
	void onSuccess();

	/**
	 * 操作取消
	 */
	void onCanceled();

	/**
	 * 操作失败
	 */
	void onFailure(Exception exception);
}
