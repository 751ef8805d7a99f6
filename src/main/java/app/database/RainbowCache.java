/*
 * Keeps a local JSON tree of database values that writes change at once and that reads go through,
 * and queues the same writes for the remote database, sending them one at a time in order. A write
 * enters through scheduleEnqueue. enqueue schedules dispatch, which applies the write to the tree
 * and reports the changed paths to config.refreshPaths. enqueue then appends a PendingOp and
 * starts flushRunnable, which sends only the head and waits for its callback to call dequeue
 * before sending the next. The queue and the sending flag are guarded by lock, and the tree is
 * written to a cache file one second after each local change. The tree is null until load runs in
 * the background; until then dispatch retries every second.
 */
package app.database;

import auth.session.Credentials;
import auth.session.RainbowAuth;

import app.tasks.Scheduler;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RainbowCache {
    public void onReady(){};
    private final RemoteDatabase config;
    /**
     * The tree starts null and is filled by load on a background task, so early lookups return
     * null snapshots and early writes wait in dispatch's retry loop.
     */
    public RainbowCache(Context ct,RemoteDatabase cf){
        context = ct;
        root = null;
        config = cf;
        pending = new ArrayList<>(100);
        Scheduler.runInBackground(()->{
           load();
        });

    }
    /**
     * One queued remote write: its target path, the session key it was made under, the kind of
     * write and its value.
     */
    public static class PendingOp{
        String path;
        String sessionKey;
        WriteOperation op;
        WrappedValue value;
        public PendingOp(String p,String sk, WriteOperation o,WrappedValue v){
            path = p;
            sessionKey = sk;
            value = v;
            op = o;
        }
    }
    /**
     * Reads the whole file. Any error, including a missing file, yields an empty array, and
     * readRoot then fails to parse that as JSON.
     */
    private static byte[] readFile(File file)   {
        try {
            InputStream stream = new FileInputStream(file);
            try {
                byte[] data = readStream(stream);
                return data;
            } finally {
                stream.close();
            }
        } catch (Exception err){
            return new byte[0];
        }
    }
    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the caller closes the stream.
     */
    private static byte[] readStream(InputStream stream)
            throws IOException {
        byte buffer[] = new byte[1024];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            while (true) {
                int amountRead = stream.read(buffer, 0, 1024);
                if (amountRead == -1) {
                    return baos.toByteArray();
                }
                baos.write(buffer, 0, amountRead);
            }
        } finally {
            baos.close();
        }
    }

    /**
     * Deletes the node at path from the tree and returns the normalized path, or null if nothing
     * was removed or an error was logged. The path is made to start and end with "/" and is split
     * with limit -1, so the empty segments next to slashes are kept and then skipped. dispatch
     * calls it only after hasPath succeeds, so every segment exists. Example: "a/b" on {a:{b:1}}
     * removes b from a and returns "/a/b/".
     */
    private String removeNode( String path) {
        try{
        if(root != null){
            if(!path.startsWith("/"))
                path = "/" + path;
            if(!path.endsWith("/"))
                path = path + "/";
            if(path.equals("/")){
                //special case, we are deleting everything
                root = new JSONObject();
            } else {
                JSONObject ref = root;
                String[] parts = path.split("/", -1);
                String last = "";
                JSONObject parent = null;
                for (int i = 0; i < parts.length; i = i + 1) {
                    String key = parts[i];
                    if (!key.equals("")) {
                        if (ref.has(key)) {
                            Object v = ref.get(key);
                            if (v instanceof JSONObject) {
                                parent = ref;
                                ref = (JSONObject) v;
                            } else {
                                parent = ref;
                                ref = new JSONObject();
                                parent.put(key, ref);
                            }
                            last = key;
                        }
                    }

                }
                if (parent != null && !last.equals("")) {
                    parent.remove(last);
                    return path;
                }
            }
        }
        }catch(Exception rr){
            AppLog.error(config.getLogLevel(),"RCache",rr.toString());
        }
        return null;
    }
    /**
     * Writes dataRoot as JSON text to the cache file while holding lock, and skips the write while
     * the tree is not loaded. If createNewFile reports that the file already exists, the file is
     * deleted and created again before writing.
     */
    private void writeCache(JSONObject dataRoot) throws IOException {

            synchronized (lock) {
                if (root != null) {
                    File f = cacheFile();
                    if (!f.createNewFile()) {
                        f.delete();
                        f.createNewFile();
                    }
                    FileWriter writer = new FileWriter(f);
                    try {
                        writer.write(dataRoot.toString());
                    } finally {

                        writer.close();
                    }
                }
            }

    }


    /**
     * Pairs an absolute path with the value to store there; collectChildren and collectLeaves
     * produce these.
     */
    private static class PathEntry{
        final String path;
        final WrappedValue node;
        public PathEntry(String p,WrappedValue v){
            path = p;
            node = v;
        }
    }
    /**
     * Set: places the value at path and returns the paths written, for refreshPaths. A non-object
     * value goes straight to putValue. For an object, hasSlashKey decides between storing it whole
     * at path and storing each key as its own child path through collectChildren.
     */
    private ArrayList<String> collectPaths(String path,WrappedValue node){
        ArrayList<String> paths = new ArrayList<>();
        if(!path.startsWith("/"))
            path = "/" + path;
        JSONObject object = node.getJsonObject();
        if(object != null){
            //its an object...
            if(hasSlashKey(object)) {
                String result = putValue(path, node);
                if (result != null)
                    paths.add(result);
            }else{
                ArrayList<PathEntry> entries = collectChildren(path,object);
                for (int i = 0; i < entries.size(); i++) {
                    PathEntry entry = entries.get(i);
                    String result = putValue(entry.path, entry.node);
                    if (result != null)
                        paths.add(result);
                }

            }
        } else {
            //its a value
            String result = putValue(path, node);
            if (result != null)
                paths.add(result);
        }
        return paths;

    }

    /**
     * Lists each key of node as a child of path. Keys starting with "/" are taken as absolute
     * paths and others are appended, so for path "/users" the key "a/b" maps to "/users/a/b" and
     * "/x" stays "/x". An empty object has null names(), so the loop throws, the error is logged
     * and the list is empty.
     */
    private ArrayList<PathEntry> collectChildren(String path,JSONObject node){
        ArrayList<PathEntry> res = new ArrayList<>();
        try{
            if(!path.endsWith("/"))
                path = path + "/";
            JSONArray keys = node.names();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                if(key.indexOf("/") >= 0){
                    if(key.startsWith("/") ) {
                        WrappedValue value = new WrappedValue(node.get(key));
                        res.add(new PathEntry(key, value));
                    } else {
                        WrappedValue value = new WrappedValue(node.get(key));
                        res.add(new PathEntry(path + key, value));
                    }
                } else {
                    WrappedValue value = new WrappedValue(node.get(key));
                    res.add( new PathEntry(path + key, value));
                }
            }
        }catch(Exception dd){
            AppLog.error(config.getLogLevel(),"RCache",dd.toString());
        }
        return res;
    }
    /**
     * Flattens node into its leaves, recursing into non-leaf values, so for path "/u" the value
     * {a:{b:1},c:2} yields "/u/a/b" with 1 and "/u/c" with 2. A key starting with "/" restarts
     * from that absolute path. An empty nested object adds nothing, because its null names()
     * throws inside the nested call and is logged there.
     */
    private ArrayList<PathEntry> collectLeaves(String path,JSONObject node){
        ArrayList<PathEntry> res = new ArrayList<>();
        try{
            if(!path.endsWith("/"))
                path = path + "/";
            JSONArray keys = node.names();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                WrappedValue value = new WrappedValue(node.get(key));
                if(value.isLeaf()){
                    //key is leaf
                    if(key.startsWith("/") ) {
                        res.add( new PathEntry(key,value));
                    } else {
                        res.add( new PathEntry(path + key,value));
                    }
                } else {
                    //key is object
                    if(key.startsWith("/") ) {
                        res.addAll(collectLeaves(key, value.getJsonObject()));
                    } else {
                        res.addAll(collectLeaves(path + key, value.getJsonObject()));
                    }
                }
            }
        }catch(Exception dd){
            AppLog.error(config.getLogLevel(),"RCache",dd.toString());
        }
        return res;
    }
    /**
     * Update: writes each leaf of an object separately, so siblings in the tree that the update
     * does not name stay in place. A non-object value is written at path directly. Returns the
     * paths written.
     */
    private ArrayList<String> collectUpdatePaths(String path,WrappedValue node){
        ArrayList<String> paths = new ArrayList<>();
        if(!path.startsWith("/"))
            path = "/" + path;
        JSONObject object = node.getJsonObject();
        if(object != null){
            //its an object...
            ArrayList<PathEntry> entries = collectLeaves(path,object);
            for(int i=0;i<entries.size();i++) {
                PathEntry entry = entries.get(i);
                String result = updateValue(entry.path, entry.node);
                if (result != null)
                    paths.add(result);
            }
        } else {
            //its a value
            String result = updateValue(path, node);
            if (result != null)
                paths.add(result);
        }
        return paths;
    }
    /**
     * Stores node at path, creating missing objects along the way and replacing any non-object
     * found at an inner segment with an empty object. For example, "/a/b" on {a:5} makes a into
     * {b:node}. The WrappedValue itself is stored, not its JSON, which is why lookup unwraps
     * WrappedValue children. Callers pass paths that already start with "/". Returns the path with
     * a trailing "/", or null on error.
     */
    private String putValue(String path, WrappedValue node){
            try {
                if (root != null) {
                    if(!path.endsWith("/"))
                        path = path + "/";
                    if(path.equals("/")){
                        root = new JSONObject();
                        return path;
                    }
                    JSONObject ref = root;
                    String[] parts = path.split("/", -1);
                    String last = "";
                    JSONObject parent = null;
                    for (int i = 0; i < parts.length; i = i + 1) {
                        String key = parts[i];
                        if (!key.equals("")) {
                            if (ref.has(key)) {
                                Object v = ref.get(key);
                                if (v instanceof JSONObject) {
                                    parent = ref;
                                    ref = (JSONObject) v;
                                } else {
                                    parent = ref;
                                    ref = new JSONObject();
                                    parent.put(key, ref);
                                }
                            } else {
                                parent = ref;
                                ref = new JSONObject();
                                parent.put(key, ref);

                            }
                            last = key;
                        }
                    }
                    if(parent != null && !last.equals("")) {
                        parent.put(last, node);
                        return path;
                    }
                }
            }catch(Exception rr){
                AppLog.error(config.getLogLevel(),"RCache",rr.toString());
            }
        return null;

    }

    /**
     * Same walk and placement as putValue, used by Update for one leaf at a time. For "/" it
     * clears the tree and returns null, so no path is reported.
     */
    private String updateValue(String path, WrappedValue node){
        try {
            if (root != null) {
                if(!path.endsWith("/"))
                    path = path + "/";
                if(path.equals("/")){
                    root = new JSONObject();
                } else {
                    JSONObject ref = root;
                    String[] parts = path.split("/", -1);
                    String last = "";
                    JSONObject parent = null;
                    for (int i = 0; i < parts.length; i = i + 1) {
                        String key = parts[i];
                        if (!key.equals("")) {
                            if (ref.has(key)) {
                                Object v = ref.get(key);
                                if (v instanceof JSONObject) {
                                    parent = ref;
                                    ref = (JSONObject) v;
                                } else {
                                    parent = ref;
                                    ref = new JSONObject();
                                    parent.put(key, ref);
                                }
                            } else {
                                parent = ref;
                                ref = new JSONObject();
                                parent.put(key, ref);

                            }
                            last = key;
                        }
                    }
                    if(parent != null && !last.equals("")) {
                        parent.put(last, node);
                        return path;
                    }
                }
            }
        }catch(Exception rr){
            AppLog.error(config.getLogLevel(),"RCache",rr.toString());
        }
        return null;

    }



    /**
     * True when every segment of path exists and each segment before the last is a plain
     * JSONObject. Reaching a value before the end sets ref to null, and the next segment then
     * returns false. For {a:{b:1}}, "/a/b" is true and "/a/b/c" is false. "/" is true once the
     * tree is loaded, and an unloaded tree gives false.
     */
    private boolean hasPath(String path){
        try {
            if (root != null) {
                if (!path.startsWith("/"))
                    path = "/" + path;
                if (!path.endsWith("/"))
                    path = path + "/";
                if (path.equals("/")) {
                    //It exists
                    return true;
                }
                JSONObject ref = root;
                String[] parts = path.split("/", -1);

                for (int i = 0; i < parts.length; i = i + 1) {
                    String key = parts[i];
                    if (!key.equals("")) {
                        if (ref == null || !ref.has(key))
                            return false;
                        Object v = ref.get(key);
                        ref = (v instanceof JSONObject) ? (JSONObject) v : null;
                    }
                }
                return true;
            }
        }catch(Exception rr){
            AppLog.error(config.getLogLevel(),"RCache",rr.toString());
        }
        return false;

    }
    /**
     * Lives in the app cache directory, which the system may clear; readRoot returns an empty
     * object when the file is gone.
     */
    private File cacheFile(){
        File dest = context.getCacheDir();
        return new File(dest,".rainbowcache");
    }

    private Context context;
    /**
     * The cached tree, with JSONObjects as inner nodes and WrappedValue objects where values were
     * stored; null until load runs.
     */
    private JSONObject root;
    /**
     * Guards pending, sending and cache file reads and writes. Synchronized blocks on it nest,
     * which Java's reentrant monitors allow.
     */
    private Object lock = new Object();
    private boolean hasSlashKey(JSONObject obj){
        try {
            JSONArray keys = obj.names();
            for (int i = 0; i < keys.length(); i = i + 1) {
                String key = keys.getString(i);
                if (key.indexOf("/") >= 0)
                    return true;
            }
        }catch(Exception dd){
            AppLog.error(config.getLogLevel(), "RCache", dd.toString());

        }
        return true;
    }
    /**
     * Writes waiting for the remote database, oldest first; only the head is sent.
     */
    private ArrayList<PendingOp> pending;
    /**
     * True from the moment the head is sent until its callback runs, so at most one remote write
     * is in flight at a time.
     */
    private boolean sending = false;
    /**
     * Sends the head of the queue when nothing is in flight, the queue is not empty and config
     * reports a connection. Otherwise it does nothing, and a later enqueue, dequeue or flush
     * starts it again.
     */
    private Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                synchronized (lock) {
                    if(!sending && pending.size() > 0 && config.isConnected()) {
                        Credentials user = RainbowAuth.getInstance().getCurrentUser();
                        String gid;
                        if (user != null) {
                            gid = user.idToken;
                        } else {
                            gid = "";
                        }
                        PendingOp op = pending.get(0);
                        // An op whose session key differs from the current user's idToken, or from
                        // "" when no user is signed in, is dequeued without being sent.
                        if (op.sessionKey.equals(gid)) {
                            sending = true;

                            DatabaseReference qn = config.createQueryAt(op.path);
                            // In every case, both error and success call dequeue, so the head
                            // leaves the queue either way.
                            switch (op.op) {

                                // Update sends the value as a JSON object of children, Set sends
                                // the raw value, and Remove needs no value.
                                case Update: {
                                    qn.updateChildrenFromJson(op.value.getJsonObject(), new DatabaseReference.CompletionListener() {

                                        @Override
                                        public void onError(NodeError er) {


                                            dequeue();
                                        }

                                        @Override
                                        public void onSuccess() {
                                            dequeue();
                                        }
                                    });

                                    break;
                                }
                                case Remove: {
                                    qn.removeValue(new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onError(NodeError er) {
                                            dequeue();
                                        }

                                        @Override
                                        public void onSuccess() {
                                            dequeue();
                                        }
                                    });
                                    break;
                                }
                                case Set: {
                                    qn.setValue(op.value.getValue(), new DatabaseReference.CompletionListener() {
                                        @Override
                                        public void onError(NodeError er) {

                                            dequeue();
                                        }

                                        @Override
                                        public void onSuccess() {
                                            dequeue();
                                        }
                                    });
                                    break;
                                }
                            }
                        } else {
                            dequeue();
                        }
                    }
                }
            } catch (Exception err){
                // A failure before a callback was set up clears sending, so the head stays queued
                // and is tried again on the next run.
                synchronized (lock) {
                    sending = false;
                }
                AppLog.error(config.getLogLevel(),"RCache",err.toString());
            }
        }
    };
    /**
     * Persists the whole tree to the cache file. It is scheduled one second after each local
     * write, so several close writes each cause a full rewrite.
     */
    private Runnable cleanupRunnable = new Runnable() {
        @Override
        public void run() {

            synchronized (lock) {
                try {
                    writeCache(root);
                } catch (Exception er) {
                    AppLog.error(config.getLogLevel(), "RCache", er.toString());

                }
            }

        }
    };
    /**
     * Schedules the local apply, queues the op for the server, then starts a send attempt that
     * finds the new op already in the queue.
     */
    private void enqueue(String path,WriteOperation op,WrappedValue value,Callback call,String sesKey){
        runSet(path,op,value,call);
        synchronized(lock) {
            pending.add(new PendingOp(path, sesKey, op, value));

        }


        Scheduler.runInBackground(flushRunnable);
    }
    /**
     * Passes the write on to scheduleOp. dispatch's retry also comes back here, so each retry runs
     * again on a background task.
     */
    private void runSet(String path,WriteOperation op,WrappedValue value,Callback call){
        scheduleOp(path,op,value,call);

    }
    /**
     * Applies one write to the tree, reports the changed paths to config.refreshPaths and then
     * calls call.onComplete, all before the server has answered.
     */
    private void dispatch(WriteOperation op,String path,WrappedValue value,Callback call){
        if (root != null) {
            ArrayList<String> paths = new ArrayList<>();
            switch (op) {
                case Set: {
                    paths = collectPaths(path, value);
                    break;

                }
                case Update: {
                    paths = collectUpdatePaths(path, value);
                    break;

                }
                case Remove: {

                    // Nothing is removed unless hasPath finds the whole path, but the path is
                    // still reported with a trailing "/", so listeners are refreshed either way.
                    if (hasPath(path))
                        removeNode(path);

                    if (!path.endsWith("/"))
                        paths.add(path + "/");
                    else
                        paths.add(path);

                    break;
                }
                default: {
                    break;
                }
            }
            config.refreshPaths(paths);
            call.onComplete();
            // cleanupRunnable rewrites the cache file one second later.
            Scheduler.runDelayed(cleanupRunnable, 1000);
        } else {
            // cache not loaded yet, retry later
            Scheduler.runDelayed(()->{
                runSet(path,op,value,call);
            }, 1000);
        }
    }
    /**
     * A read or parse failure also leaves an empty tree, so root is a non-null object once this
     * has run.
     */
    private void load(){
        try{
            root = readRoot();
            // the stored cache is read but the tree always starts empty
            root = new JSONObject();
        }catch(Exception err){
            root = new JSONObject();
        }
    }
    /**
     * Reads and parses the cache file under lock; a missing file gives an empty object. API level
     * 26 and later use java.nio Files and older levels use readFile, whose empty result on error
     * makes the JSON parse throw.
     */
    private JSONObject readRoot() throws IOException, JSONException {
        synchronized (lock) {
            File f = cacheFile();
            if (!f.exists()) {
                return new JSONObject();
            } else {
                byte[] bytes;
                if (Build.VERSION.SDK_INT >= 26) {
                    bytes = Files.readAllBytes(Paths.get(f.getAbsolutePath()));
                } else {
                    bytes = readFile(f);
                }
                // The bytes are decoded with the platform default charset.
                String str = new String(bytes);
                JSONObject object = new JSONObject(str);
                return object;
            }
        }
    }
    /**
     * Signals that a write has been applied to the local tree; it fires before the server has
     * answered.
     */
    public interface Callback{
        public void onComplete();
    }
    /**
     * Builds a snapshot of the value at path from the local tree only. Each segment descends into
     * a JSONObject, or into the JSON of a stored WrappedValue. A missing segment sets child to
     * null, and the later segments keep it null. For a root {a: WrappedValue of {b:1}}, "a/b"
     * reaches a and, if toJsonValue yields that object, returns a snapshot holding 1.
     */
    public DataSnapshot lookup(String path){
        try {
            if (root != null) {
                if (!path.startsWith("/"))
                    path = "/" + path;
                if (!path.endsWith("/"))
                    path = path + "/";
                // The whole tree is returned with a reference built without a path.
                if (path.equals("/")) {
                    DatabaseReference qRef = new DatabaseReference(config);
                    return new DataSnapshot(qRef, new WrappedValue(root));
                }
                JSONObject ref = root;
                String[] parts = path.split("/", -1);
                Object child = null;
                for (int i = 0; i < parts.length; i = i + 1) {
                    String key = parts[i];
                    if (!key.equals("")) {
                        if (ref != null && ref.has(key)) {
                            child = ref.get(key);
                            if (child instanceof JSONObject) {
                                ref = ref.getJSONObject(key);
                            } else {
                                // A Set stores an object whole as one WrappedValue; a deeper
                                // path is read from inside it.
                                Object inner = (child instanceof WrappedValue) ? ((WrappedValue) child).toJsonValue() : null;
                                ref = (inner instanceof JSONObject) ? (JSONObject) inner : null;
                            }
                        } else {
                            child = null;
                            ref = null;
                        }
                    }
                }
                DatabaseReference qRef = new DatabaseReference(config, path);
                // A stored WrappedValue is passed as it is; plain JSON or null is wrapped first.
                if (child instanceof WrappedValue) {
                    return new DataSnapshot(qRef, (WrappedValue) child);
                } else {
                    return new DataSnapshot(qRef, new WrappedValue(child));

                }
            }
        } catch (Exception ddd){
            AppLog.error(config.getLogLevel(), "RCache", ddd.toString());
        }
        // Reached when the tree is not loaded yet or the walk threw; the snapshot then holds null.
        DatabaseReference qRef = new DatabaseReference(config,path);
        return new DataSnapshot(qRef,new WrappedValue(null));
    }
    /**
     * Entry point for a write that must reach the server. The local apply and the queueing both
     * run on a background task, and sesKey is checked against the user's idToken when the op
     * reaches the head of the queue.
     */
    public void scheduleEnqueue(WriteOperation op,String path,String sesKey,WrappedValue value,Callback call){


        Scheduler.runInBackground(() -> {
            enqueue(path,op,value,call,sesKey);
        });
    }
    /**
     * Applies a write to the local tree only, without queueing it for the server.
     */
    public void scheduleOp(String path,WriteOperation op,WrappedValue value,Callback call){
        Scheduler.runInBackground(() -> {
            dispatch(op,path,value,call);
        });
    }

    /**
     * Called when the connection is back. An operation in flight when it was lost gets no answer,
     * so the head of the queue is sent again.
     */
    public void flush() {
        synchronized (lock) {
            sending = false;
        }
        Scheduler.runInBackground(flushRunnable);
    }

    /**
     * Drops the head after its answer, or when it belongs to another session, and starts the next
     * send. With an empty queue it only clears sending.
     */
    private void dequeue() {
        synchronized (lock) {
            sending = false;
            if(pending.size() > 0) {
                pending.remove(0);
                Scheduler.runInBackground(flushRunnable);

            }
        }
    }
}
