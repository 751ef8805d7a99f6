package perms;

import com.google.gson.Gson;

/**
 * The four device permissions of settings/<section>/tgs (1 allowed, 0 not), which
 * DeviceSyncManager2 keeps in the "interface" preferences (familyandsettingsperms) as the JSON
 * that encode() gives, for example {"camera":1,"micro":1,"settings":0,"addApps":0}.
 */
public class DevicePermissions {
	private int camera = 1;
	private int micro = 1;
	private int settings = 1;
	private int addApps = 1;

	public void setCamera(int camera) {
		this.camera = camera;
	}

	public void setMicro(int micro) {
		this.micro = micro;
	}

	public void setSettings(int settings) {
		this.settings = settings;
	}

	public void setAddApps(int addApps) {
		this.addApps = addApps;
	}

	public String encode() {
		return new Gson().toJson(this);
	}
}
