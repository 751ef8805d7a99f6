/*
 * Describes a read at a database path with optional filters: an equality value, start and end
 * bounds with inclusivity flags, a limit with the side it applies to, an order and a keepSynced
 * flag. getKey and encodeKey join these nine fields with "##:##", path first. parseKey splits such
 * a key back into JSON, which the protected constructor reads, so a key can round-trip to a query.
 * Listening and unlistening go through the shared RemoteDatabase with this query as the subject.
 * The public constructor makes every path start with "/".
 */
package app.database;

import org.json.JSONException;
import org.json.JSONObject;

public class Query {
    /**
     * Shared with every reference derived from this query; all reads, writes and listeners go
     * through it.
     */
    protected final RemoteDatabase repo;
    private String path;
    private String equalTo;
    private String startAt;
    private boolean startInclude;
    private String endAt;
    private boolean endInclude;
    /**
     * Defaults to 0; limitStart defaults to true and records which end the limit counts from.
     */
    private int limit;
    private boolean limitStart;
    private String order;
    protected boolean keepSynced;

    public interface QueryListener{
        public void onData(DataSnapshot snapshot);
        public void onError(NodeError error);
    }

    /**
     * "users" becomes "/users"; filters start empty, both bounds inclusive and the limit at 0.
     */
    public Query(RemoteDatabase repo, String path){
        if(path.startsWith("/")==false){
            path = "/" + path;
        }
        keepSynced = false;
        this.repo = repo;
        this.path = path;
        this.equalTo = "";
        this.startAt = "";
        this.startInclude = true;
        this.endAt = "";
        this.endInclude = true;
        this.limit = 0;
        this.limitStart = true;
        this.order = "";
    }

    // Key format: the query fields joined with "##:##", path first.
    public static String encodeKey(RemoteDatabase repo, JSONObject keydata){
        String path = null;
        try {
            path = keydata.getString("path");
            // A trailing slash is added so "/a" and "/a/" give the same key, matching getKey.
            if(path.endsWith("/")){
            }else{
                path += "/";
            }
            // For path "/a", equalto "x", empty bounds and order, both flags true, limit 0 and
            // limitstart true, this gives
            // "/a/##:##x##:####:##true##:####:##true##:##0##:##true##:##".
            path = path + "##:##" + keydata.getString("equalto") + "##:##" + keydata.getString("startat")
                    + "##:##" + keydata.getString("startinclude") + "##:##" + keydata.getString("endat")
                    + "##:##" + keydata.getString("endinclude") + "##:##" + keydata.getInt("limit") + "##:##" + keydata.getBoolean("limitstart") + "##:##" + keydata.getString("order");
        }catch (Exception e){AppLog.error(repo.getLogLevel(),"RQuery", e.toString()); path = null;}
        return path;
    }
    /**
     * Every value is stored as a string, and the path keeps its trailing slash; a key with fewer
     * than eight parts throws an index error and returns null.
     */
    public static JSONObject parseKey(String key){
        try{
            String[] parts = key.split("##:##");
            JSONObject result = new JSONObject();
            result.put("path", parts[0]);
            result.put("equalto", parts[1]);
            result.put("startat", parts[2]);
            result.put("startinclude", parts[3]);
            result.put("endat", parts[4]);
            result.put("endinclude", parts[5]);
            result.put("limit", parts[6]);
            result.put("limitstart", parts[7]);
            // String.split drops trailing empty strings, so a key with an empty order yields only
            // eight parts.
            result.put("order", parts.length>8 ? parts[8] : "");
            return result;
        }catch(Exception e){}
        return null;
    }

    /**
     * Needs at least seven parts; otherwise, or on failure, null. The result keeps the trailing
     * slash the key builders add.
     */
    public static String getPathFromKey(String key){
        String result = null;
        try{
            String[] parts = key.split("##:##");
            if(parts.length>=7){
                result = parts[0];
            }
        }catch(Exception e){}
        return result;
    }

    /**
     * Returns whatever repo.addListener returns for this query and listener.
     */
    public QueryListener listen(QueryListener listener){
        return repo.addListener(this, listener);
    }

    /**
     * Strips one leading slash from the child and joins with exactly one separator: "/a" plus "/b"
     * gives "/a/b", "/" plus "b" gives "/b", and an empty child returns the path unchanged.
     */
    protected String resolvePath(String child){
        String result = "";
        if(child.equals("")){
            result = this.path;
        }else {
            if (this.path.endsWith("/")) {
                result = this.path + (child.startsWith("/") ? child.substring(1) : child);
            } else {
                result = this.path + "/" + (child.startsWith("/") ? child.substring(1) : child);
            }
        }
        return result;
    }

    public String getKey(){
        String path = this.path;
        if(this.path.endsWith("/")){
        }else{
            path += "/";
        }
        // Uses the same field order as encodeKey; booleans print as "true" or "false" and the
        // limit as a decimal, so parseKey can read the key back.
        return path + "##:##" + this.equalTo + "##:##" + this.startAt + "##:##" + this.startInclude + "##:##" + this.endAt + "##:##" + this.endInclude
                + "##:##" + this.limit + "##:##" + this.limitStart + "##:##" + this.order;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("path", this.path);
        result.put("equalto", this.equalTo);
        result.put("startat", this.startAt);
        result.put("startinclude", this.startInclude);
        result.put("endat", this.endAt);
        result.put("endinclude", this.endInclude);
        result.put("limit", this.limit);
        result.put("limitstart", this.limitStart);
        result.put("order", this.order);
        return result;
    }

    public String getPath(){
        return path;
    }

    public boolean isKeepSynced() {
        return keepSynced;
    }
    /**
     * "/.info/connected" is true; "/.info" alone is false because the slash after ".info" is
     * required.
     */
    public boolean isInfoPath(){
        String path = this.path;
        if(path.startsWith("/")) path = path.substring(1);
        if(path.startsWith(".info/")) return true;
        return false;
    }

    public void setKeepSynced(boolean b) {
        this.keepSynced = b;
    }

    public Query clearOrder() {
        order = "";
        return this;
    }

    public void removeListener(QueryListener listener){
        repo.removeListener(this, listener);
    }

    public Query startAtValue(String targetValue) {
        startAt = targetValue;
        return this;
    }

    /**
     * Reads the fields parseKey stores; getBoolean and getInt accept its string forms such as
     * "true" and "0".
     */
    protected Query(RemoteDatabase repo, String path, JSONObject keydata){
        this.repo = repo;
        try {
            this.path = keydata.getString("path");
            this.equalTo = keydata.getString("equalto");
            this.startAt = keydata.getString("startat");
            this.startInclude = keydata.getBoolean("startinclude");
            this.endAt = keydata.getString("endat");
            this.endInclude = keydata.getBoolean("endinclude");
            this.limit = keydata.getInt("limit");
            this.limitStart = keydata.getBoolean("limitstart");
            this.order = keydata.getString("order");
        }catch (Exception e){
        }
    }

    @Override
    public String toString(){
        // Builds version base plus path: base "v1" with "/a/b" gives "v1/a/b", and "v1/" with "/"
        // gives "v1" after the trailing slash is trimmed.
        String myurl = repo.getVersion();
        if(myurl.endsWith("/")){
        }else{
            myurl = myurl + "/";
        }
        myurl += (this.path.startsWith("/") ? this.path.substring(1) : this.path);
        if(myurl.endsWith("/")){
            myurl = myurl.substring(0, myurl.length()-1);
        }
        return myurl;
    }

}
