/*
 * Holds one queued write: a path, an operation and its payload. toJson emits "update", "set" or
 * "remove" with an empty "opid"; it omits data for removes and returns null for Cancel or on any
 * failure.
 */
package app.database;

import org.json.JSONObject;

public class PendingWrite {
    public String path;
    public WriteOperation operation;
    public Object data;

    public JSONObject toJson(){
        try {
            JSONObject result = new JSONObject();
            result.put("path", this.path);
            // A null operation throws inside the try, so toJson returns null for it too.
            switch(operation){
                case Update: result.put("operation", "update"); result.put("data", data); break;
                case Set: result.put("operation", "set"); result.put("data", data); break;
                case Remove: result.put("operation", "remove"); break;
                default: return null;
            }
            result.put("opid", "");
            return result;
        }catch (Exception e){return null;}
    }
}
