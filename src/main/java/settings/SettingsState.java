package settings;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The four Android options of a device, each 1 (on), -1 (off) or 0 (not set, the device decides),
 * and which of the four the device offers.
 * <p>
 * The options travel as a four-character string, one character an option in row order: '1' on,
 * '0' off, '.' not set; "...." sets nothing. The parent's choice is kept in family/&lt;device&gt;/kps,
 * the device's own state in states/&lt;device&gt;/ks, a planner slot's in sc/pe_&lt;day&gt;_&lt;hour&gt;.
 * <p>
 * Which rows a device offers comes from the JSON that DeviceSyncManager2 keeps in
 * getFamilyAndSettingsPerms (perms.DevicePermissions): rows one to four are its camera, micro,
 * settings and addApps flags, in that order, each shown when it is 1.
 */
public class SettingsState {

    private static final String[] ROW_KEYS = {"camera", "micro", "settings", "addApps"};

    private final int[] options = new int[4];
    private final boolean[] rows = new boolean[4];

    public SettingsState() {
    }

    public SettingsState(String settingString) {
        this.loadFromString(settingString);
    }

    /**
     * Reads an options string; a missing or unknown character reads as not set.
     */
    public void loadFromString(String settingString) {
        for (int i = 0; i < this.options.length; i++) {
            char c = (settingString != null && i < settingString.length()) ? settingString.charAt(i) : '.';
            this.options[i] = (c == '1') ? 1 : (c == '0') ? -1 : 0;
        }
    }

    /**
     * Reads the device's offered rows from its permission JSON; an empty or unreadable text offers
     * none.
     */
    public void loadFromPrefs(String permsJson) {
        JsonObject perms = null;
        try {
            perms = new Gson().fromJson(permsJson, JsonObject.class);
        } catch (Exception ignored) {
        }
        for (int i = 0; i < this.rows.length; i++) {
            JsonElement flag = (perms != null) ? perms.get(ROW_KEYS[i]) : null;
            this.rows[i] = flag != null && flag.isJsonPrimitive() && flag.getAsInt() == 1;
        }
    }

    public String toSettingString() {
        StringBuilder sb = new StringBuilder();
        for (int option : this.options) {
            sb.append(option == 1 ? '1' : option == -1 ? '0' : '.');
        }
        return sb.toString();
    }

    /**
     * Every option that the other state sets replaces this one's.
     */
    public void merge(SettingsState other) {
        for (int i = 0; i < this.options.length; i++) {
            if (other.options[i] != 0) {
                this.options[i] = other.options[i];
            }
        }
    }

    /**
     * True when any option is set.
     */
    public boolean hasValues() {
        for (int option : this.options) {
            if (option != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the device offers any row.
     */
    public boolean hasEntries() {
        for (boolean row : this.rows) {
            if (row) {
                return true;
            }
        }
        return false;
    }

    public int getOptionOne() { return this.options[0]; }
    public int getOptionTwo() { return this.options[1]; }
    public int getOptionThree() { return this.options[2]; }
    public int getOptionFour() { return this.options[3]; }

    public boolean isRowOneVisible() { return this.rows[0]; }
    public boolean isRowTwoVisible() { return this.rows[1]; }
    public boolean isRowThreeVisible() { return this.rows[2]; }
    public boolean isRowFourVisible() { return this.rows[3]; }

    // A (the first cell of a row) sets the option on, B (the second) sets it off; false unsets
    // what that cell had set.
    public void setFirstOptionA(boolean on) { this.set(0, 1, on); }
    public void setFirstOptionB(boolean off) { this.set(0, -1, off); }
    public void setSecondOptionA(boolean on) { this.set(1, 1, on); }
    public void setSecondOptionB(boolean off) { this.set(1, -1, off); }
    public void setThirdOptionA(boolean on) { this.set(2, 1, on); }
    public void setThirdOptionB(boolean off) { this.set(2, -1, off); }
    public void setFourthOptionA(boolean on) { this.set(3, 1, on); }
    public void setFourthOptionB(boolean off) { this.set(3, -1, off); }

    private void set(int index, int value, boolean set) {
        if (set) {
            this.options[index] = value;
        } else if (this.options[index] == value) {
            this.options[index] = 0;
        }
    }

    // A cleared row is off, a filled row is on.
    public void clearRowOne() { this.options[0] = -1; }
    public void clearRowTwo() { this.options[1] = -1; }
    public void clearRowThree() { this.options[2] = -1; }
    public void clearRowFour() { this.options[3] = -1; }
    public void fillRowOne() { this.options[0] = 1; }
    public void fillRowTwo() { this.options[1] = 1; }
    public void fillRowThree() { this.options[2] = 1; }
    public void fillRowFour() { this.options[3] = 1; }

    /**
     * Unsets every option, which leaves each to the device.
     */
    public void clearAll() {
        java.util.Arrays.fill(this.options, 0);
    }
}
