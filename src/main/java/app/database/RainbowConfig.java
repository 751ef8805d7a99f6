package app.database;

/**
 * The app's RainbowDB settings (host is the server's base URL); enabled picks RainbowDB over Firebase.
 */
public class RainbowConfig extends AppSettings {
    public boolean enabled;
}
