package database.wrapper;

/**
 * 空回调工具类 - Empty Callbacks
 */
public final class EmptyCallbacks {

    /**
     * 不执行任何操作
     *
     * @param callback 被忽略的回调
     */
    public static void noOp(TaskCallback callback) {}
}
