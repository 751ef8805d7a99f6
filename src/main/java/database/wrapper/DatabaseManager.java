package database.wrapper;

import android.content.Context;

import app.database.RainbowApp;
import app.database.RainbowConfig;

import cloud.CloudApp;
import cloud.CloudOptions;

/**
 * ============================================================================
 * 数据库管理类 - Database Manager
 * ============================================================================
 * 
 * 【类作用】
 * - 根据配置选择 RainbowDB 流程或 Firebase 流程进行初始化
 * - 保存 Firebase 模式的应用实例或 RainbowDB 模式的会话实例
 * 
 * 【实现功能】
 * 1. 管理数据库初始化（initWithContext / initWithOptions / initWithOptionsAndName）
 * 2. 切换模式时断开之前的 RainbowDB 会话
 * 
 * ============================================================================
 */
public class DatabaseManager {
	
	// 最近一次初始化返回的实例
	private static DatabaseManager instance;
	/** Firebase 模式使用的应用实例 */
	private static CloudApp repo;
	/** RainbowDB（RainbowApp）模式使用的会话实例 */
	private static RainbowApp pendingRepo;
	/** 初始化时传入的 Context */
	private static Context context;
	
	/**
	 * 写操作开关：为 true 时 Firebase 模式的写操作才会发出。
	 * 本类中始终为 true。
	 */
	private static boolean enabled = true;

	public static boolean isEnabled() { return enabled; }

	/**
	 * 初始化数据库
	 *
	 * 【流程】
	 * 1. 如果配置启用且 RainbowApp.isAvailable 返回 false：
	 *    → 调用 {@link #initWithOptions(Context, Object)} 走 RainbowDB 流程
	 * 2. 否则走 Firebase 流程
	 *
	 * @param context Android 上下文
	 * @return DatabaseManager 实例
	 */
	public static DatabaseManager initWithContext(Context context) {
		// The context is stored before the mode is chosen, so both flows keep the latest one.
		DatabaseManager.context = context;

		RainbowConfig rdbConfig = RainbowApp.loadConfig(context);
		// RainbowDB flow is taken only when the config is enabled and RainbowApp.isAvailable
		// returns false; every other case goes to Firebase.
		if (rdbConfig.enabled && !RainbowApp.isAvailable(context)) {
			return initWithOptions(context, rdbConfig);
		}

		// Firebase 流程
		if (pendingRepo != null) {
			// The earlier RainbowDB session is disconnected and cleared, so only one mode holds a
			// live backend at a time.
			pendingRepo.disconnect();
			pendingRepo = null;
		}
		// A non-null repo is what isInitialized reports, and ReferenceCache uses that to pick
		// Firebase mode.
		repo = CloudApp.initialize(context);
		instance = new DatabaseManager();
		// The Firebase flow loads ServerValueMap.TIMESTAMP, while the RainbowDB flow builds its
		// own map, so the server value map always follows the last mode initialised.
		ServerValues.loadDefaultValues();
		return instance;
	}

	/**
	 * 初始化数据库（使用给定的选项）
	 *
	 * 【流程】
	 * 1. 如果传入的是启用的 RainbowConfig 且 RainbowApp.isAvailable 返回 false：
	 *    → 调用 {@link #initWithOptionsAndName} 走 RainbowDB 流程
	 * 2. 否则走 Firebase 流程
	 *
	 * @param ctx  上下文
	 * @param opt  RainbowConfig（RainbowDB 模式）或 CloudOptions（Firebase 模式）
	 * @return DatabaseManager 实例
	 */
	public static DatabaseManager initWithOptions(Context ctx, Object opt) {
		context = ctx;

		// 检测传入的是否是启用的 RainbowConfig
		if (opt instanceof RainbowConfig) {
			RainbowConfig rdbConfig = (RainbowConfig) opt;
			if (rdbConfig.enabled && !RainbowApp.isAvailable(ctx)) {
				// RainbowDB sessions created through this path are always named "default".
				return initWithOptionsAndName(ctx, opt, "default");
			}
		}

		// Firebase 流程
		if (pendingRepo != null) {
			pendingRepo.disconnect();
			pendingRepo = null;
		}
		// Any opt that is not an enabled RainbowConfig is cast to CloudOptions here, so a disabled
		// RainbowConfig also reaches this cast.
		repo = CloudApp.initializeWithOptions(ctx, (CloudOptions) opt);
		instance = new DatabaseManager();
		ServerValues.loadDefaultValues();
		return instance;
	}

	/**
	 * 初始化数据库（使用给定的选项和名称）
	 *
	 * 【流程】
	 * 1. RainbowDB 流程 → 创建 {@link app.database.RainbowApp} 实例
	 * 2. 否则走 Firebase 流程
	 *
	 * @param ctx    上下文
	 * @param opt    RainbowConfig / CloudOptions
	 * @param dbUrl  实例名称
	 * @return DatabaseManager 实例
	 */
	public static DatabaseManager initWithOptionsAndName(Context ctx, Object opt, String dbUrl) {
		context = ctx;

		// When a RainbowDB session already exists and Firebase is not active, the current instance
		// is returned unchanged, even if dbUrl differs, so no second session is created.
		if (opt instanceof RainbowConfig && ((RainbowConfig) opt).enabled && !RainbowApp.isAvailable(ctx)) {
			// RainbowDB 流程
			if (repo == null && pendingRepo != null) {
				// 已经初始化过，直接返回
				return instance;
			}
			// repo is cleared so isInitialized returns false and ReferenceCache takes the
			// RainbowDB branch.
			repo = null;
			pendingRepo = RainbowApp.create(ctx, (RainbowConfig) opt, dbUrl);
			ServerValues.loadTimestampValues();
			instance = new DatabaseManager();
			return instance;
		}

		// Firebase 流程
		if (pendingRepo != null) {
			pendingRepo.disconnect();
			pendingRepo = null;
		}
		repo = CloudApp.initializeWithName(ctx, (CloudOptions) opt, dbUrl);
		instance = new DatabaseManager();
		ServerValues.loadDefaultValues();
		return instance;
	}
	
	/**
	 * 检查 Firebase 模式是否已初始化
	 */
	public static boolean isInitialized() {
		// This is true only in Firebase mode; it stays false after a RainbowDB initialisation.
		return repo != null;
	}
}
