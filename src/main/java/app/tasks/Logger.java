package app.tasks;

import app.database.Prefs;

import java.util.HashMap;

/**
 * The operations of one kind waiting for their replies, by id.
 */
public class Logger<T> {
    private final String name;
    private final HashMap<String, Operation<T>> operations = new HashMap<>();

    public Logger(String name) {
        this.name = name;
    }

    public synchronized Operation<T> create(Operation.OperationCallback<T> callback, Object unused) {
        Operation<T> operation = new Operation<>(this, name + Prefs.randomAlphanumeric(12), callback);
        operations.put(operation.id, operation);
        return operation;
    }

    public synchronized Operation<T> get(String id) {
        return operations.get(id);
    }

    public synchronized Operation<T> take(String id) {
        return operations.remove(id);
    }
}
