package database.wrapper;

import app.database.RainbowApp;
import app.database.RemoteDatabase;

import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;

/**
 * 引用缓存类 - Reference Cache
 *
 * 【实现功能】
 * 1. 按 URL 缓存数据库实例，避免重复创建
 * 2. 提供获取根引用和 goOffline 等方法
 *
 * 【作用说明】
 * - Firebase 模式包装 FirebaseDatabase
 * - RainbowDB 模式包装 RemoteDatabase 会话
 */
public class ReferenceCache {

	// RemoteDatabase 会话（RainbowDB 模式）
	private RemoteDatabase repo;

	// FirebaseDatabase 实例（Firebase 模式）
	private FirebaseDatabase database;

	// 缓存的 ReferenceCache 实例映射
	private static HashMap<String, ReferenceCache> instances;
	
	/**
	 * 静态初始化块
	 */
	static {
		instances = new HashMap<String, ReferenceCache>();
	}
	
	/**
	 * 构造函数（RainbowDB 模式）
	 */
	public ReferenceCache(RemoteDatabase repo) {
		this.database = null;
		this.repo = repo;
	}

	/**
	 * 构造函数（Firebase 模式）
	 */
	public ReferenceCache(FirebaseDatabase database){
		this.repo = null;
		this.database = database;
	}
	
	/**
	 * 获取默认实例
	 */
	public static ReferenceCache getDefaultInstance(){
		return getInstance("");
	}
	
	/**
	 * 获取指定 URL 的缓存实例
	 * Firebase 模式已初始化时使用 FirebaseDatabase，否则使用 RainbowDB 会话
	 * 
	 * @param url 数据库 URL（空字符串表示默认数据库）
	 */
	public static ReferenceCache getInstance(String url){
		// Locking on the map makes the check-and-create atomic, so each url gets exactly one
		// wrapper.
		synchronized (instances) {
			// The mode is decided at the first lookup for a url; the cached wrapper is kept even
			// if the mode changes later.
			if(!instances.containsKey(url)){
				// 检查 Firebase 模式是否已初始化
				boolean initialized = DatabaseManager.isInitialized();

				if (initialized) {
					// Firebase 模式
					ReferenceCache wrapper;
					// A null or empty url uses the default FirebaseDatabase, but the entry is
					// still stored under that same key, and HashMap accepts null.
					if(url != null && !url.equals("")){
						wrapper = new ReferenceCache(FirebaseDatabase.getInstance(url));
					}else{						
						wrapper = new ReferenceCache(FirebaseDatabase.getInstance());
					}
					
					instances.put(url, wrapper);
				} else {
					// RainbowDB 模式：获取 RainbowApp 实例并保存数据库会话
					RainbowApp app = RainbowApp.getInstance(url);
					// In RainbowDB mode the wrapper holds the app's session, looked up by the same
					// url key.
					RemoteDatabase session = app.getSessionManager();
					ReferenceCache wrapper = new ReferenceCache(session);
					instances.put(url, wrapper);
				}
			}
			
			return instances.get(url);		
		}
	}
	
	/**
	 * 获取引用包装类
	 */
	public ReferenceWrapper getReference(){
		// A non-null database means Firebase mode; otherwise repo is used.
		if(database!=null){
			return new ReferenceWrapper(database.getReference());
		}
		return new ReferenceWrapper(repo.createQuery());
	}
	
	/**
	 * 切换到离线模式
	 */
	public void goOffline(){
		if(database!=null){
			database.goOffline();
		} else {
			repo.goOffline();
		}
	}
}
