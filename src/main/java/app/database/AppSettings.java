/*
 * Plain holder for connection settings; every string starts empty, tags starts as an empty list
 * and both flags start false, so no field is null after construction.
 */
package app.database;

import java.util.ArrayList;

public class AppSettings {
    public String host;
    public String appId;
    public String secret;
    public ArrayList<String> tags;
    public String region;
    public String locale;
    public String platform;
    public boolean debugMode;
    public boolean secure;

    public AppSettings() {
        this.host = "";
        this.appId = "";
        this.secret = "";
        this.tags = new ArrayList<>();
        this.region = "";
        this.locale = "";
        this.platform = "";
        this.debugMode = false;
        this.secure = false;
    }
}
