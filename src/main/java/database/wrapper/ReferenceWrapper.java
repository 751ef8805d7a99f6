/*
 * Wraps one database node from either backend behind a single API for writes, reads, listeners and
 * navigation; each method picks the backend by whether the Firebase reference is set. Firebase
 * writes run only while DatabaseManager.isEnabled() is true, and when it is false callbacks and
 * sources report success without writing. Outcomes reach callers as TaskCallback calls or through
 * a CompletionSource. Listener callbacks are recorded in the ListenerRegistry keyed by the node's
 * string form, so any wrapper of the same node can find and detach them.
 */
package database.wrapper;

import app.database.DatabaseReference;
import app.database.Query;

import async.CompletionSource;

import remote.RemoteError;
import remote.RemoteValueListener;

import com.google.android.gms.tasks.Task;

import java.util.Map;

/**
 * ============================================================================
 * 引用包装类 - Reference Wrapper
 * ============================================================================
 *
 * 【类作用】
 * 包装 Firebase DatabaseReference（Firebase 模式）或 DatabaseReference（RainbowDB 模式），
 * 提供对数据库节点的读写操作，以及事件监听功能。
 *
 * 【实现功能】
 * 1. 数据写入和删除操作（setValue, removeValue, getValue）
 * 2. 子节点操作（child, updateChildren）
 * 3. 事件监听器管理
 * 4. 查询创建
 * 5. 双模式支持：Firebase 和 RainbowDB
 *
 * ============================================================================
 */
public class ReferenceWrapper {
	// Firebase 模式的引用（RainbowDB 模式下为空，使用 nativeRef）
	private final com.google.firebase.database.DatabaseReference database;

	// RainbowDB 模式下的原生引用类型
	private final DatabaseReference nativeRef;

	// 监听器注册表（按路径保存监听器）
	final ListenerRegistry listeners;

	/**
	 * 构造函数（Firebase 模式）
	 *
	 * @param database Firebase DatabaseReference
	 */
	public ReferenceWrapper(com.google.firebase.database.DatabaseReference database) {
		this.database = database;
		this.nativeRef = null;
		// Keying by toString() means wrappers whose references print the same string, for example
		// one from child() and one from a snapshot's getRef(), share listener records; a null
		// reference uses "/".
		listeners = ListenerRegistry.getRegistry(database != null ? database.toString() : "/");
	}

	/**
	 * 构造函数（RainbowDB 模式）
	 *
	 * @param nativeRef RainbowDB DatabaseReference
	 */
	public ReferenceWrapper(DatabaseReference nativeRef) {
		this.database = null;
		this.nativeRef = nativeRef;
		listeners = ListenerRegistry.getRegistry(nativeRef != null ? nativeRef.toString() : "/");
	}

	/**
	 * 获取此引用的查询
	 */
	public QueryWrapper getQuery() {
		if(database != null) {
			// The Firebase side orders by key, while the RainbowDB side takes the reference with
			// its ordering cleared.
			return new QueryWrapper(database.orderByKey());
		}
		return new QueryWrapper(nativeRef.clearOrder());
	}

	/**
	 * 生成带新唯一键的子引用
	 */
	public ReferenceWrapper push() {
		if(database != null) {
			// The pushed child gets its own wrapper and its own registry keyed by the new path.
			return new ReferenceWrapper(database.push());
		}
		return new ReferenceWrapper(nativeRef.push());
	}

	/**
	 * 移除指定的值监听器
	 *
	 * @param listener 要移除的监听器
	 */
	public void removeValueListener(ValueListener listener) {
		// Only listeners recorded by addValueListenerSynced or by the RainbowDB addValueListener
		// path can be detached here; the Firebase single-value read is never recorded.
		synchronized (listeners) {
			if(database != null) {
				if(listeners.containsListener(listener)) {
					RemoteValueListener eventListener = (RemoteValueListener) listeners.getListener(listener);
					database.removeEventListener(eventListener);
					listeners.removeListener(listener);
				}
			} else {
				// RainbowDB 模式 - 按登记的 QueryListener 移除
				if(listeners.containsListener(listener)) {
					Query.QueryListener nativeListener = (Query.QueryListener) listeners.getListener(listener);
					nativeRef.removeListener(nativeListener);
					listeners.removeListener(listener);
				}
			}
		}
	}

	/**
	 * 删除该节点及其所有子节点
	 */
	public void removeValue() {
		// The Firebase delete is skipped while writes are disabled, but the RainbowDB delete is
		// always issued, with a null completion listener so its outcome is not reported.
		if(database != null) {
			if (DatabaseManager.isEnabled()) {
				database.removeValue();
			}
		} else {
			nativeRef.removeValue(null);
		}
	}

	/**
	 * 删除该节点及其所有子节点，完成后回调
	 *
	 * @param callback 完成回调
	 */
	public void removeValue(final TaskCallback callback) {
		if(database != null) {
			if (DatabaseManager.isEnabled()) {
				database.removeValue()
						.addOnSuccessListener(aVoid -> notifyRemoveSuccess(callback, aVoid))
						.addOnFailureListener(exception -> notifyRemoveFailure(callback, exception))
						.addOnCanceledListener(() -> notifyRemoveCancelled(callback));
			} else {
				// With writes disabled nothing is deleted, yet the callback reports success, so
				// callers proceed as if the node were gone.
				callback.onSuccess();
			}
		} else {
			nativeRef.removeValue(new DatabaseReference.CompletionListener() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError(app.database.NodeError error) {
					// A RainbowDB failure reaches the callback twice, first as onFailure with the
					// underlying exception and then as onCanceled; a Firebase failure gives only
					// onFailure.
					callback.onFailure(error.getException());
					callback.onCanceled();
				}
			});
		}
	}

	/**
	 * 在该路径设置值，覆盖当前值
	 *
	 * @param value    要存储的值
	 * @param callback 完成回调
	 */
	public void setValue(Object value, final TaskCallback callback) {
		if(database != null) {
			if (DatabaseManager.isEnabled()) {
				database.setValue(value)
						.addOnSuccessListener(aVoid -> notifySetSuccess(callback, aVoid))
						.addOnFailureListener(exception -> notifySetFailure(callback, exception))
						.addOnCanceledListener(() -> notifySetCancelled(callback));
			} else {
				// As with removeValue, the disabled Firebase path reports success without storing
				// anything.
				callback.onSuccess();
			}
		} else {
			nativeRef.setValue(value, new DatabaseReference.CompletionListener() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError(app.database.NodeError error) {
					callback.onFailure(error.getException());
					callback.onCanceled();
				}
			});
		}
	}

	/**
	 * 更新子节点
	 *
	 * @param value 子节点更新映射
	 * @return 任务完成源
	 */
	public CompletionSource<Void> updateChildrenTask(Map<String, Object> value) {
		if(database != null) {
			if (DatabaseManager.isEnabled()) {
				// Each task outcome is mirrored on the source: failure as fail, cancellation as
				// cancel(null), success as succeed(null), and every outcome additionally as
				// complete(null).
				CompletionSource<Void> source = new CompletionSource<>();
				database.updateChildren(value)
						.addOnFailureListener(exception -> failTaskSource(source, exception))
						.addOnCanceledListener(() -> resolveTaskSourceNull(source))
						.addOnSuccessListener(aVoid -> resolveTaskSourceVoid(source, aVoid))
						.addOnCompleteListener(aVoid -> completeTaskSource(source, aVoid));
				return source;
			} else {
				// The disabled path returns a source that has already succeeded and completed, so
				// waiting on it does not block.
				CompletionSource<Void> source = new CompletionSource<>();
				source.succeed(null);
				source.complete(null);
				return source;
			}
		} else {
			CompletionSource<Void> source = new CompletionSource<>();
			nativeRef.updateChildren(value, new DatabaseReference.CompletionListener() {
				@Override
				public void onSuccess() {
					// Both succeed and complete are called, matching what the Firebase path does
					// on success.
					source.succeed(null);
					source.complete(null);
				}

				@Override
				public void onError(app.database.NodeError error) {
					// RainbowDB errors fail the source, then complete it, as on the Firebase path.
					failTaskSource(source, error.getException());
					source.complete(null);
				}
			});
			return source;
		}
	}

	/**
	 * 异步更新子节点
	 *
	 * @param value   子节点更新映射
	 * @param callback 完成回调
	 */
	public void updateChildren(Map<String, Object> value, final TaskCallback callback) {
		if(database != null) {
			if (DatabaseManager.isEnabled()) {
				database.updateChildren(value)
						.addOnSuccessListener(aVoid -> notifyUpdateSuccess(callback, aVoid))
						.addOnFailureListener(exception -> notifyUpdateFailure(callback, exception))
						.addOnCanceledListener(() -> notifyUpdateCancelled(callback));
			} else {
				callback.onSuccess();
			}
		} else {
			nativeRef.updateChildren(value, new DatabaseReference.CompletionListener() {
				@Override
				public void onSuccess() {
					callback.onSuccess();
				}

				@Override
				public void onError(app.database.NodeError error) {
					// Same double report as removeValue: onFailure, then onCanceled.
					callback.onFailure(error.getException());
					callback.onCanceled();
				}
			});
		}
	}

	/**
	 * 添加值监听器（RainbowDB 模式下收到一次结果后自动移除）
	 *
	 * @param listener 值监听器
	 */
	public void addValueListener(final ValueListener listener) {
		// On Firebase the library delivers one value and drops the listener itself; nothing is
		// recorded here.
		if(database != null) {
			database.addListenerForSingleValueEvent(new RemoteValueListener() {
				@Override
				public void onCancelled(RemoteError error) {
					listener.onError(new EventResult(error));
				}

				@Override
				public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
					listener.onValueChanged(new SnapshotWrapper(snapshot));
				}
			});
		} else if(!listeners.containsListener(listener)) {
			// RainbowDB 模式 - 使用 DatabaseReference.listen(QueryListener)
			Query.QueryListener nativeListener = new Query.QueryListener() {
				@Override
				public void onData(app.database.DataSnapshot snapshot) {
					// The record is removed before the listener runs, so onValueChanged may
					// register the same listener again and get a fresh read.
					removeValueListener(listener);
					listener.onValueChanged(new SnapshotWrapper(snapshot));
				}

				@Override
				public void onError(app.database.NodeError error) {
					removeValueListener(listener);
					listener.onError(new EventResult(error));
				}
			};

			nativeRef.listen(nativeListener);

			listeners.putListener(listener, nativeListener);
		}
	}

	/**
	 * 添加同步值监听器（防止重复添加）
	 *
	 * @param listener 值监听器
	 */
	public void addValueListenerSynced(final ValueListener listener) {
		// The containment check and the put run under the registry's lock, so concurrent adds of
		// one listener for the same node attach it once.
		synchronized (listeners) {
			if(database != null) {
				if(!listeners.containsListener(listener)) {
					RemoteValueListener eventListener = new RemoteValueListener() {
						@Override
						public void onCancelled(RemoteError error) {
							listener.onError(new EventResult(error));
						}

						@Override
						public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
							listener.onValueChanged(new SnapshotWrapper(snapshot));
						}
					};

					// This listener stays attached and fires on every change until
					// removeValueListener detaches it.
					database.addValueEventListener(eventListener);

					listeners.putListener(listener, eventListener);
				}
			} else if(!listeners.containsListener(listener)) {
				// RainbowDB 模式 - 使用 DatabaseReference.listen(QueryListener)
				Query.QueryListener nativeListener = new Query.QueryListener() {
					@Override
					public void onData(app.database.DataSnapshot snapshot) {
						listener.onValueChanged(new SnapshotWrapper(snapshot));
					}

					@Override
					public void onError(app.database.NodeError error) {
						listener.onError(new EventResult(error));
					}
				};

				nativeRef.listen(nativeListener);

				listeners.putListener(listener, nativeListener);
			}
		}
	}

	/**
	 * 获取子节点的引用
	 *
	 * @param path 子节点的路径
	 * @return 返回一个新的 ReferenceWrapper 对象
	 */
	public ReferenceWrapper child(String path) {
		if(database != null) {
			// child() and getRoot() always return fresh wrappers; listener records carry over only
			// through the shared registry for the resulting path.
			return new ReferenceWrapper(database.child(path));
		}
		return new ReferenceWrapper(nativeRef.child(path));
	}

	/**
	 * 获取此引用的键名
	 */
	public String getKey() {
		if(database != null) {
			return database.getKey();
		}
		return nativeRef.getKey2();
	}

	/**
	 * 获取此引用的独立根
	 */
	public ReferenceWrapper getRoot() {
		if(database != null) {
			return new ReferenceWrapper(database.getRoot());
		}
		return new ReferenceWrapper(nativeRef.getRoot());
	}

	/**
	 * 设置此引用是否保持与服务器同步
	 */
	public void setKeepSynced(boolean sync) {
		if(database != null) {
			// Passed straight to the backend; the wrapper keeps no sync state of its own.
			database.keepSynced(sync);
		} else {
			nativeRef.setKeepSynced(sync);
		}
	}

	/**
	 * 返回此引用的字符串形式
	 */
	@Override
	public String toString() {
		// This string is also the registry key chosen in the constructor.
		if(database != null) {
			return database.toString();
		}
		return nativeRef.toString();
	}

	/**
	 * 通知更新成功
	 */
	private static void notifyUpdateSuccess(TaskCallback callback, Void aVoid) {
		// These static helpers give each Task listener a one-line forwarder; the Void result is
		// ignored.
		callback.onSuccess();
	}

	/**
	 * 通知更新失败
	 */
	private static void notifyUpdateFailure(TaskCallback callback, Exception exception) {
		callback.onFailure(exception);
	}

	/**
	 * 通知更新取消
	 */
	private static void notifyUpdateCancelled(TaskCallback callback) {
		callback.onCanceled();
	}

	/**
	 * 通知删除操作成功
	 */
	private static void notifyRemoveSuccess(TaskCallback callback, Void aVoid) {
		callback.onSuccess();
	}

	/**
	 * 通知删除操作失败
	 */
	private static void notifyRemoveFailure(TaskCallback callback, Exception exception) {
		callback.onFailure(exception);
	}

	/**
	 * 通知删除操作取消
	 */
	private static void notifyRemoveCancelled(TaskCallback callback) {
		callback.onCanceled();
	}

	/**
	 * 通知设置值成功
	 */
	private static void notifySetSuccess(TaskCallback callback, Void aVoid) {
		callback.onSuccess();
	}

	/**
	 * 通知设置值失败
	 */
	private static void notifySetFailure(TaskCallback callback, Exception exception) {
		callback.onFailure(exception);
	}

	/**
	 * 通知设置值取消
	 */
	private static void notifySetCancelled(TaskCallback callback) {
		callback.onCanceled();
	}

	/**
	 * 完成任务源
	 */
	private static void completeTaskSource(CompletionSource<Void> source, Task<Void> task) {
		// The finished Task is not inspected; completion is signalled as null for every outcome.
		source.complete(null);
	}

	/**
	 * 以 null 结果标记任务源成功
	 */
	private static void resolveTaskSourceVoid(CompletionSource<Void> source, Void aVoid) {
		source.succeed(null);
	}

	/**
	 * 标记任务源已取消
	 */
	private static void resolveTaskSourceNull(CompletionSource<Void> source) {
		// A cancelled Firebase update reaches the source as cancel(null), not as a failure.
		source.cancel(null);
	}

	/**
	 * 任务失败
	 */
	private static void failTaskSource(CompletionSource<Void> source, Exception exception) {
		// Failures from both backends reach updateChildrenTask's source through this single fail
		// call.
		source.fail(exception);
	}
}
