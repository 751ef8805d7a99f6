package app.database;

import java.util.Map;

import org.json.JSONObject;

import auth.session.RainbowAuth;

/**
 * Extends Query with navigation (child, parent, root, push) and write calls. Every write forwards
 * this reference's path, the current user id from RainbowAuth and the keepSynced flag to
 * RemoteDatabase, and reports through a CompletionListener. Navigation builds new references from
 * path strings only, so filters and keepSynced are not carried from a parent to a child.
 */
public class DatabaseReference extends Query {
    /**
     * Callback for the write methods below; RemoteDatabase decides which of the two methods fires.
     */
    public interface CompletionListener{
        public void onSuccess();
        public void onError(NodeError error);
    }

    public DatabaseReference(RemoteDatabase repo){
        super(repo, "/");
    }
    public DatabaseReference(RemoteDatabase repo, String path){
        super(repo, path);
    }
    protected DatabaseReference(RemoteDatabase repo, String path, JSONObject keydata){
        super(repo, path, keydata);
    }
    /**
     * The key is a Query key whose fields are joined with "##:##"; parseKey splits it into the
     * JSON fields the protected constructor reads.
     */
    public static DatabaseReference fromKey(RemoteDatabase repo, String key){
        JSONObject keydata = parseKey(key);
        return new DatabaseReference(repo, key, keydata);
    }
    /**
     * Copies only repo and path; filters, order, limit and keepSynced start from the Query
     * defaults.
     */
    public DatabaseReference(Query parent){
        super(parent.repo, parent.getPath());
    }

    /**
     * Any exception from RainbowAuth yields "", so writes are still sent without a user id.
     */
    private String getToken(){
        try {
            return RainbowAuth.getInstance().getUserId();
        }catch (Exception e){
            return "";
        }
    }

    /**
     * resolvePath joins the segments, e.g. "/a" plus "b" gives "/a/b".
     */
    public DatabaseReference child(String p) { return new DatabaseReference(this.repo, this.resolvePath(p)); }
    public String getKey2() {
        String path = this.getPath(); String[] parts;
        if(path.endsWith("/")){
            path = path.substring(0, path.length()-1);
        }
        parts = path.split("/");
        return parts[parts.length-1];
    }
    /**
     * Trims one trailing slash and cuts at the last one: "/a/b/" becomes "/a"; "/a" cuts to "",
     * which the Query constructor turns into "/". The root and an empty path return this
     * reference.
     */
    public DatabaseReference getParent(){
        String path = this.getPath(); int n;
        if(path.equals("")||path.equals("/")){
            //do nothing
        }else {
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            n = path.lastIndexOf("/");
            if(n>=0){
                path = path.substring(0, n);
                return new DatabaseReference(repo, path);
            }
        }
        return this;
    }

    /**
     * The root of the same database.
     */
    public DatabaseReference getRoot() { return new DatabaseReference(repo); }

    /**
     * The new child is named by Prefs.newId(); nothing is written until a write method is called
     * on the result.
     */
    public DatabaseReference push() {
        return child(Prefs.newId());
    }
    /**
     * keepSynced is passed so RemoteDatabase can treat writes to synced paths differently.
     */
    public void removeValue(CompletionListener completionListener) {
        repo.removeValue(this.getPath(), this.getToken(), keepSynced, completionListener);
    }
    public void setValue(Object data, CompletionListener completionListener) {
        repo.setValue(this.getPath(), data, this.getToken(), keepSynced, completionListener);
    }
    public void updateChildren(Map<String, Object> data, CompletionListener completionListener) {
        repo.updateWithMap(this.getPath(), data, this.getToken(), keepSynced, completionListener);
    }
    /**
     * Takes a JSONObject and forwards it to updateValue, whereas updateChildren takes a Map and
     * forwards it to updateWithMap.
     */
    public void updateChildrenFromJson(JSONObject data, CompletionListener completionListener) {
        repo.updateValue(this.getPath(), data, this.getToken(), keepSynced, completionListener);
    }

}
