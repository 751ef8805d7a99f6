/*
 * Wraps one query from either backend, picking the backend in each method by whether the Firebase
 * query field is set, and turns backend callbacks into ValueListener calls carrying
 * SnapshotWrapper or EventResult. Callbacks made for a listener are recorded in the
 * ListenerRegistry shared by every wrapper with the same key, which lets removeValueListener find
 * them and gives add and remove a common lock.
 */
package database.wrapper;

import app.database.Query;

import remote.RemoteError;
import remote.RemoteValueListener;

/**
 * 查询包装类 - Query Wrapper
 * 
 * 【实现功能】
 * 1. 包装 Firebase Query 或 RainbowDB Query
 * 2. 添加事件监听器（记录到 listeners 注册表）
 * 3. 提供保持同步功能的包装
 * 
 * 【作用说明】
 * - 管理查询的事件监听
 * - 提供同步保持功能
 */
public class QueryWrapper{
	// Firebase 模式的查询
	protected com.google.firebase.database.Query query;
	
	// RainbowDB 模式的查询
	protected Query nativeQuery;
	
	// 监听器注册表
	final ListenerRegistry listeners;
	
	/**
	 * 构造函数（Firebase 模式）
	 */
	public QueryWrapper(com.google.firebase.database.Query query) {
		this.query = query;
		this.nativeQuery = null;
		// The registry is keyed by the path string plus any query constraints, using "/" when query is null.
		listeners = ListenerRegistry.getRegistry(query != null ? query.getRef().toString()
				+ (query.getSpec().isDefault() ? "" : "?" + query.getSpec().getParams().toString()) : "/");
	}
	
	/**
	 * 构造函数（RainbowDB 模式）
	 */
	public QueryWrapper(Query query) {
		this.query = null;
		this.nativeQuery = query;
		// The RainbowDB query key is used as the registry key as is; a null query falls back to
		// the shared "/" registry.
		listeners = ListenerRegistry.getRegistry(query != null ? query.getKey() : "/");
	}
	
	/**
	 * 添加值监听器（RainbowDB 模式下收到一次结果后自动移除）
	 */
	public void addValueListener(final ValueListener listener){
		// The Firebase one-shot read is left to the library and is not recorded, so
		// removeValueListener has nothing to detach for it.
		if(query != null) {
			query.addListenerForSingleValueEvent(new RemoteValueListener(){
				@Override
				public void onCancelled(RemoteError error) {
					listener.onError(new EventResult(error));
				}
				
				@Override
				public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
					listener.onValueChanged(new SnapshotWrapper(snapshot));				
				}});
		} else if(!listeners.containsListener(listener)){
			// RainbowDB 模式
			Query.QueryListener nativeListener = new Query.QueryListener() {
				@Override
				public void onData(app.database.DataSnapshot snapshot) {
					listener.onValueChanged(new SnapshotWrapper(snapshot));
					// Detaching right after delivery makes this a single read: once the first
					// result arrives the record is dropped, and the same listener may be added
					// again later.
					removeValueListener(listener);  // 使用removeValueListener(ValueListener)方法移除
				}

				@Override
				public void onError(app.database.NodeError error) {
					listener.onError(new EventResult(error));
					removeValueListener(listener);  // 使用removeValueListener(ValueListener)方法移除
				}
			};

			nativeQuery.listen(nativeListener);

			// 添加监听器记录
			listeners.putListener(listener, nativeListener);
		}
	}
	
	/**
	 * 添加同步值监听器
	 */
	public void addValueListenerSynced(final ValueListener listener){
		// Holding the shared registry's lock keeps the contains-then-put step from interleaving
		// with removeValueListener on another wrapper of the same key.
		synchronized (listeners) {
			if(query != null) {
				if(!listeners.containsListener(listener)){
					RemoteValueListener eventListener = new RemoteValueListener(){
						@Override
						public void onCancelled(RemoteError error) {
							listener.onError(new EventResult(error));
						}

						@Override
						public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
							listener.onValueChanged(new SnapshotWrapper(snapshot));
						}
					};

					// Unlike addValueListener this stays attached, delivering every change until
					// removeValueListener is called.
					query.addValueEventListener(eventListener);

					// 添加监听器记录
					listeners.putListener(listener, eventListener);
				}
			} else if(!listeners.containsListener(listener)){
				// RainbowDB 模式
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

				nativeQuery.listen(nativeListener);

				listeners.putListener(listener, nativeListener);
			}
		}
	}
	
	/**
	 * 设置保持同步状态
	 */
	public void setKeepSynced(boolean keepSynced){
		if(query != null) {
			query.keepSynced(keepSynced);
		} else {
			nativeQuery.setKeepSynced(keepSynced);
		}
	}
	
	/**
	 * 移除值监听器
	 */
	public void removeValueListener(ValueListener eventListener){
		synchronized (listeners) {
			if(query != null) {
				if(listeners.containsListener(eventListener)){
					// The cast holds because each add path stores a RemoteValueListener when a
					// Firebase query is set and a QueryListener otherwise.
					RemoteValueListener eventListener2 = (RemoteValueListener) listeners.getListener(eventListener);

					query.removeEventListener(eventListener2);
					listeners.removeListener(eventListener);
				}
			} else if(listeners.containsListener(eventListener)){
				// RainbowDB 模式 - 使用 QueryListener 移除监听器
				Query.QueryListener nativeListener = (Query.QueryListener) listeners.getListener(eventListener);
				nativeQuery.removeListener(nativeListener);
				listeners.removeListener(eventListener);
			}
		}
	}
	
	/**
	 * 获取子查询
	 */
	public QueryWrapper child(String path) {
		// The returned wrapper has a start-bound query, so on Firebase its registry key gains a
		// "?" plus the query parameters and its listeners are tracked apart from this one's.
		if(query != null) {
			return new QueryWrapper(query.startAt(path));		
		}
		// RainbowDB 模式
		return new QueryWrapper(nativeQuery.startAtValue(path));
	}
}
