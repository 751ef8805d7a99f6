/*
 * Wraps one private Android SharedPreferences file named "interface" as a process-wide singleton.
 * It exposes typed getters and setters whose keys are a fixed lowercase prefix followed, for most
 * entries, by a device or child id. Callers get the instance through getInstance, which binds the
 * file from the given context before any accessor can run. Every write goes through apply(), so
 * the next read sees the new value at once while the disk write happens in the background. A few
 * methods go beyond plain storage: they parse stored package strings into AppAction maps, keep
 * four internet permission flags in step with the stored filter kinds, and serialize planner and
 * category lists through SerialCodec.
 */
package app.attrs;

import app.common.SerialCodec;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrelio.parent.apps.AppAction;
import com.pelrelio.parent.apps.StudentApp;
import com.pelrelio.sync.LocalizedLabel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class InterfacePrefs
{

	/**
	 * Handle to the "interface" preferences file. It is null until initialize runs, so every
	 * accessor relies on the instance having come from getInstance.
	 */
	private SharedPreferences prefs;
	/**
	 * Static, so the context passed to the latest initialize call is shared by every instance, and
	 * getContext returns it.
	 */
	private static Context appContext;

	/**
	 * Splits a ';'-separated package string and parses each entry with ':' as its field separator.
	 * Entries that AppAction.parse rejects with null, and entries whose name
	 * StudentApp.isSystemApp flags, are dropped. When two entries share a name, the later one
	 * replaces the earlier in the map. Null or empty input gives a new empty map rather than null.
	 */
	public static HashMap<String, AppAction> parseAppActions(String packages) {
		if (packages == null || packages.isEmpty()) {
			return new HashMap<>();
		}
		String[] apps = packages.split(";");
		// Sized to the entry count because each split item adds at most one map entry.
		HashMap<String, AppAction> map = new HashMap<>(apps.length);
		for (String item : apps) {
			AppAction app = AppAction.parse(
					item, ":");
			if (app != null && !StudentApp.isSystemApp(
					app.getName())) {
				map.put(app.getName(), app);
			}
		}
		return map;
	}

	/**
	 * Lazily created single instance; the private constructor below makes getInstance the only way
	 * to obtain one.
	 */
	private static InterfacePrefs i;
	private InterfacePrefs() { }

	/**
	 * Creates the instance on the first call and rebinds it on every call. Because initialize runs
	 * each time, prefs and the shared static context always come from the most recently passed
	 * context.
	 */
	public static InterfacePrefs getInstance(Context context)
	{
		if (i == null) {
			i = new InterfacePrefs();
		}
		i.initialize(context);
		return i;
	}

	/**
	 * Builds today's UTC date as an eight-character digit string. The format writes year, month,
	 * day, hour, minute and second back to back with zero padding. A four-digit year fills four
	 * characters and each other field two, so substring(0, 8) keeps only year, month and day and
	 * drops the time part.
	 */
	public static String currentUtcStamp() {
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to get months 1 to 12; January, stored as
		// 0, is written as 01.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		String full = String.format("%02d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
		return full.substring(0, 8);
	}

	public String getDevicesAndSettings(String uid){
		return prefs.getString("devicesandsettings"+uid, "");
	}

	public String getSaveFamilySchoolFilter(String uid){
		return prefs.getString("savefamilyschoolfilter"+uid, "");
	}

	public void setDevicesHomeSubject(String uid, String subject){
		prefs.edit().putString("deviceshomesubject"+uid, subject).apply();
	}

	public void setPleaseListenStart(String uid, String date){
		prefs.edit().putString("pleaselistenstart"+uid, date).apply();
	}

	public String getDevicesEmailActive(String uid){
		return prefs.getString("devicesemailactive"+uid, "");
	}

	public String getKeyArrayWordsFilterHistory(String uid){
		return prefs.getString("keyarraywordsfilterhistory"+uid, "");
	}

	public void setDevicesKindHome(String uid, int kind){
		prefs.edit().putInt("deviceskindhome"+uid, kind).apply();
	}

	public void setPleaseListenValue(String uid, int value){
		prefs.edit().putInt("pleaselistenvalue"+uid, value).apply();
	}

	public long getDevicesFilterPerms(String uid){
		return prefs.getLong("devicesfilterperms"+uid, 0);
	}

	public String getKeyArrayWordsFilterHistoryDayKey(String uid){
		return prefs.getString("keyarraywordsfilterhistorydaykey"+uid, "");
	}

	public void setHijoNombre(String uid, String nombre){
		prefs.edit().putString("hijonombre"+uid, nombre).apply();
	}

	/**
	 * Keyed by the student id given as id_alumno; getProfileData reads the same key back, with ""
	 * when nothing is stored.
	 */
	public void setProfileData(String id_alumno, String json){
		prefs.edit().putString("profiledata"+id_alumno, json).apply();
	}

	public String getDevicesHomeFil(String uid){
		return prefs.getString("deviceshomefil"+uid, "");
	}

	public String getKeyArrayWordsFilterHistoryDay(String uid){
		return prefs.getString("keyarraywordsfilterhistoryday"+uid, "");
	}

	public void setHijoNapodo(String uid, String nombre){
		prefs.edit().putString("hijonapodo"+uid, nombre).apply();
	}

	public void setTrdb(int value){
		prefs.edit().putInt("trdb", value).apply();
	}

	public String getDevicesHomeSub(String uid){
		return prefs.getString("deviceshomesub"+uid, "");
	}

	/**
	 * Returns a fixed default string when no serial has been stored through setSNumberHijo. This
	 * entry is global, not keyed by any id.
	 */
	public String getSNumberHijo(){
		return prefs.getString("snumberhijo", "x00000000000000000000000000000001");
	}

	public void setDevicePackages(String uid, String packages) {
		prefs.edit().putString("devicepackages"+uid, packages).apply();
	}

	public void setInicioPhoneKid(boolean value){
		prefs.edit().putBoolean("iniciophonekid", value).apply();
	}

	public String getDevicesHomeSubject(String uid){
		return prefs.getString("deviceshomesubject"+uid, "");
	}

	public String getFamilyAndSettingsPerms(String uid) {
		return prefs.getString("familyandsettingsperms"+uid, "");
	}

	/**
	 * Only ever stores true. isHijoRegisteredDone reports false for an id until this runs for that
	 * id, and within this class only clearAll removes the flag again.
	 */
	public void markHijoRegistered(String uidhijo) {
		prefs.edit().putBoolean("hijoregistereddone"+uidhijo, true).apply();
	}

	/**
	 * Stores the flag and then recomputes the internet permission buttons for the same id.
	 * applyInternetPerms does not read this flag; it works only from the two stored filter kinds.
	 */
	public void setKeySaveFamilyExists(String uid, boolean value)
	{
		prefs.edit().putBoolean("keysavefamilyexists"+uid, value).apply();
		applyInternetPerms(uid);
	}

	public int getDevicesKindHome(String uid){
		return prefs.getInt("deviceskindhome"+uid, 0);
	}

	/**
	 * Defaults to 1 rather than 0 when no alert value has been stored for the id.
	 */
	public int getFamilyAndSettingsPermsAlert(String uid){
		return prefs.getInt("familyandsettingspermsalert"+uid, 1);
	}

	public void setDevicesSchedule(String uid, String schedule){
		prefs.edit().putString("devicesschedule"+uid, schedule).apply();
	}

	public void setSaveFamilySchoolFilter(String uid, String filter){
		prefs.edit().putString("savefamilyschoolfilter"+uid, filter).apply();
	}

	public String getHijoNombre(String uidHijo){
		return prefs.getString("hijonombre"+uidHijo, "");
	}

	/**
	 * Defaults to 7 when no value has been saved for the id.
	 */
	public int getSettingsFDays(String uid) {
		return prefs.getInt("settingsfdays"+uid, 7);
	}

	public void setDevicesSection(String uid, String section){
		prefs.edit().putString("devicessection"+uid, section).apply();
	}

	public void setKeyArrayWordsFilterHistory(String uid, String value){
		prefs.edit().putString("keyarraywordsfilterhistory"+uid, value).apply();
	}

	public String getHijoNapodo(String uidhijo){
		return prefs.getString("hijonapodo"+uidhijo, "");
	}

	public long getAndSett(String uid){
		return prefs.getLong("andsett"+uid, 0);
	}

	/**
	 * Keyed by the child's name rather than an id, so getHijoUid looks up a uid from a name. Two
	 * children stored under the same name share one entry, and the later write wins.
	 */
	public void setHijoUid(String hijoname, String uidhijo){
		prefs.edit().putString("hijouid"+hijoname, uidhijo).apply();
	}

	public void setKeyArrayWordsFilterHistoryDayKey(String uid, String value){
		prefs.edit().putString("keyarraywordsfilterhistorydaykey"+uid, value).apply();
	}

	public String getDevicePackages(String id_alumno) {
		return prefs.getString("devicepackages"+id_alumno, "");
	}

	/**
	 * Defaults to "0.0.0" when no version string has been stored for the id.
	 */
	public String getAndVers(String uid) {
		return prefs.getString("andvers"+uid, "0.0.0");
	}

	/**
	 * Stored once for the whole file rather than per id, so each call replaces the previous array.
	 */
	public void setArrayDispositivos(String arrayJson){
		prefs.edit().putString("arraydispositivos", arrayJson).apply();
	}

	public void setKeyArrayWordsFilterHistoryDay(String uid, String value){
		prefs.edit().putString("keyarraywordsfilterhistoryday"+uid, value).apply();
	}

	/**
	 * Applies the same parsing as parseAppActions to the devicepackages entry: ';' separates
	 * entries, ':' separates fields inside each, rejected and system apps are skipped, and later
	 * duplicates win. The stored value defaults to "", which returns an empty map.
	 */
	public HashMap<String, AppAction> getDeviceAppActions(String uid) {
		String packages = getDevicePackages(uid);
		if (!packages.equals("")) {
			String[] apps = packages.split(";");
			HashMap<String, AppAction> map = new HashMap<>(apps.length);
			for (String app : apps) {
				AppAction application = AppAction.parse(app, ":");
				if (application != null && !StudentApp.isSystemApp(
						application.getName())) {
					map.put(application.getName(), application);
				}
			}
			return map;
		}
		return new HashMap<String, AppAction>();
	}

	public long getStatesDv(String uid){
		return prefs.getLong("statesdv"+uid, 0);
	}

	public void setFamilyAccess(String uid, int value){
		prefs.edit().putInt("familyaccess"+uid, value).apply();
	}

	public void setSNumberHijo(String num_serie){
		prefs.edit().putString("snumberhijo", num_serie).apply();
	}

	public boolean isHijoRegisteredDone(String uidhijo) {
		return prefs.getBoolean("hijoregistereddone"+uidhijo, false);
	}

	public boolean isChangingDevice(String uid) {
		return prefs.getBoolean("changingdevice"+uid, false);
	}

	public void setFamilyAndSettingsParent(String uid, String parent){
		prefs.edit().putString("familyandsettingsparent"+uid, parent).apply();
	}

	public void setFamilyAndSettingsPermsAlert(String uid, int value){
		prefs.edit().putInt("familyandsettingspermsalert"+uid, value).apply();
	}

	public String getDevicesSection(String uid){
		return prefs.getString("devicessection"+uid, "");
	}

	public boolean isDevicesFilterPermsChange(String uid){
		return prefs.getBoolean("devicesfilterpermschange"+uid, false);
	}

	public void setFamilyBaseFilter(String uid, String base){
		prefs.edit().putString("familybasefilter"+uid, base).apply();
	}

	public void setFamilyAndSettingsPerms(String uid, String perms) {
		prefs.edit().putString("familyandsettingsperms"+uid, perms).apply();
	}

	/**
	 * Prefers the nickname and falls back to the stored name when the nickname is empty or unset.
	 * Both keys default to "", so an id with neither value returns "".
	 */
	public String getHijoDisplayName(String uidHijo) {
		if (getHijoNapodo(uidHijo).equals("")) {
			return prefs.getString("hijonombre"+uidHijo, "");
		}
		else {
			return getHijoNapodo(uidHijo);
		}
	}

	/**
	 * Compares two global integers that both default to -1. With neither set, the result is false.
	 * After setRdb(5) alone it is true, since 5 differs from the trdb default of -1.
	 */
	public boolean hasTrdbChanged() {
		return (getTrdb() != getRdb());
	}

	public void setFamilyCurrentSlot(String uid, int slot){
		prefs.edit().putInt("familycurrentslot"+uid, slot).apply();
	}

	public void setSettingsFDays(String uid, int value) {
		prefs.edit().putInt("settingsfdays"+uid, value).apply();
	}

	public String getHijoUid(String hijoname) {
		return prefs.getString("hijouid"+hijoname, "");
	}

	public boolean isKeySaveFamilyExists(String uid)
	{
		return prefs.getBoolean("keysavefamilyexists"+uid, false);
	}

	/**
	 * Writes both kinds in a single edit so they change together, then recomputes the four
	 * internet permission buttons from them.
	 */
	public void setFilterKinds(String uid, int filterKind, int filterKindExtra){
		prefs.edit().putInt("filterkind"+uid, filterKind).putInt("filterkindextra"+uid, filterKindExtra).apply();
		// Reading the kinds back at once works because apply() has already updated the in-memory
		// values that getFilterKind and getFilterKindExtra return.
		applyInternetPerms(uid);
	}

	public void setShowGeoDialog(String uid, boolean value) {
		prefs.edit().putBoolean("showgeodialog"+uid, value).apply();
	}

	public String getFamilyAndSettingsParent(String uid){
		return prefs.getString("familyandsettingsparent"+uid, "");
	}

	public boolean isShowGeoDialog(String uid) {
		// Defaults to true, so the geo dialog counts as enabled for an id until setShowGeoDialog
		// stores false for it.
		return prefs.getBoolean("showgeodialog"+uid, true);
	}

	public void setFamilyGeo(String uid, int geo){
		prefs.edit().putInt("familygeo"+uid, geo).apply();
	}

	public void setFamilyAndSettingsTic(String uid, String tic){
		prefs.edit().putString("familyandsettingstic"+uid, tic).apply();
	}

	public String getFamilyAndSettingsTic(String uid){
		return prefs.getString("familyandsettingstic"+uid, "");
	}

	public String getFamilyBaseFilter(String uid){
		return prefs.getString("familybasefilter"+uid, "");
	}

	public boolean isUnlinkFromApp(String uid){
		return prefs.getBoolean("unlinkfromapp"+uid, false);
	}

	public void setFamilyHistory(String uid, int history){
		prefs.edit().putInt("familyhistory"+uid, history).apply();
	}

	public void setAndSett(String uid, long value){
		prefs.edit().putLong("andsett"+uid, value).apply();
	}

	public int getFamilyCurrentSlot(String uid){
		return prefs.getInt("familycurrentslot"+uid, 0);
	}

	public boolean isUnlinkLastStarted(String uid){
		return prefs.getBoolean("unlinklaststarted"+uid, false);
	}

	public void setFamilyLinkEnabled(String uid, int value){
		prefs.edit().putInt("familylinkenabled"+uid, value).apply();
	}

	public void setAndVers(String uid, String value){
		prefs.edit().putString("andvers"+uid, value).apply();
	}

	public int getFilterKind(String uid){
		return prefs.getInt("filterkind"+uid, 0);
	}

	/**
	 * Trims the entered pin before comparing it with getPin's value. The stored pin is compared
	 * exactly as saved, without trimming. When no pin has ever been set, a match requires getPin's
	 * default. A null argument throws on the trim call.
	 */
	public boolean checkPin(String pin){
		pin = pin.trim();
		String currentPin = getPin();
		if(currentPin.equals(pin)){
			return true;
		}
		return false;
	}

	public void setBaseOnlyMarked(String uid, int value){
		prefs.edit().putInt("baseonlymarked"+uid, value).apply();
	}

	public void setStatesDv(String uid, long value){
		prefs.edit().putLong("statesdv"+uid, value).apply();
	}

	public int getFilterKindExtra(String uid){
		return prefs.getInt("filterkindextra"+uid, 0);
	}

	/**
	 * Removes every key in the file, including the global pin, rdb, trdb and account values and
	 * all per-id entries. Afterwards every getter falls back to its default.
	 */
	public void clearAll(){
		prefs.edit().clear().apply();
	}

	public void setFamilyPackages(String uid, String packages) {
		prefs.edit().putString("familypackages"+uid, packages).apply();
	}

	public void setUnlinkFromApp(String uid, boolean m) {
		prefs.edit().putBoolean("unlinkfromapp"+uid, m).apply();
	}

	public int getFamilyGeo(String uid) {
		return prefs.getInt("familygeo"+uid, 0);
	}

	public void setAccountName(String name) {
		prefs.edit().putString("accountname", name).apply();
	}

	public void setFamilyPin(String uid, String pin){
		prefs.edit().putString("familypin"+uid, pin).apply();
	}

	/**
	 * The device code (family/<uid>/pin) that FamilySync last read, "" when the device has none.
	 */
	public String getFamilyPin(String uid){
		return prefs.getString("familypin"+uid, "");
	}

	/**
	 * The device's lists, planner, history and packages as the JSON of a DataFamily, kept between
	 * the export's snapshot and the writing of the file the parent picks.
	 */
	public void setFamilyJson(String uid, String json){
		prefs.edit().putString("familyjson"+uid, json).apply();
	}

	public String getFamilyJson(String uid){
		return prefs.getString("familyjson"+uid, "");
	}

	public void setUnlinkLastStarted(String uid, boolean m) {
		prefs.edit().putBoolean("unlinklaststarted"+uid, m).apply();
	}

	public int getFamilyHistory(String uid){
		return prefs.getInt("familyhistory"+uid, 0);
	}

	public void setAppInfo(String uid, String packages){
		prefs.edit().putString("appinfo"+uid, packages).apply();
	}

	public void setSchoolFilterForYourFilter(String uid, boolean v){
		prefs.edit().putBoolean("schoolfilterforyourfilter"+uid, v).apply();
	}

	public int getBaseOnlyMarked(String uid){
		return prefs.getInt("baseonlymarked"+uid, 0);
	}

	public void setArrayBlacklist(String uid, String json){
		prefs.edit().putString("arrayblacklist"+uid, json).apply();
	}

	public void setFamilySchoolFilter(String uid, String filter){
		prefs.edit().putString("familyschoolfilter"+uid, filter).apply();
	}

	public String getFamilyPackages(String uid) {
		return prefs.getString("familypackages"+uid, "");
	}

	public void setArrayBlacklistSaved(String uid, String json){
		prefs.edit().putString("arrayblacklistsaved"+uid, json).apply();
	}

	public void setKeyArrayFilterEventsHistory(String uidHijo, String array){
		prefs.edit().putString("keyarrayfiltereventshistory"+uidHijo, array).apply();
	}

	public HashMap<String, AppAction> getFamilyAppActions(String uid) {
		// Delegates to parseAppActions, so the familypackages string is split and filtered exactly
		// as in that method.
		return InterfacePrefs.parseAppActions(this.getFamilyPackages(uid));
	}

	public void setArrayCategories(String uid, String json){
		prefs.edit().putString("arraycategories"+uid, json).apply();
	}

	public void setKeyArrayFilterEventsHistoryDayKey(String uidHijo, String array){
		prefs.edit().putString("keyarrayfiltereventshistorydaykey"+uidHijo, array).apply();
	}

	public boolean isSchoolFilterForYourFilter(String uid){
		return prefs.getBoolean("schoolfilterforyourfilter"+uid, false);
	}

	public void setArrayCategoriesSaved(String uid, String json){
		prefs.edit().putString("arraycategoriessaved"+uid, json).apply();
	}

	public void setKeyArrayFilterEventsHistoryDay(String uidHijo, String array){
		prefs.edit().putString("keyarrayfiltereventshistoryday"+uidHijo, array).apply();
	}

	public String getFamilySchoolFilter(String uid){
		return prefs.getString("familyschoolfilter"+uid, "");
	}

	public void setArrayGeo(String uid, String array){
		prefs.edit().putString("arraygeo"+uid, array).apply();
	}

	public void setKeyArrayFilterHistory(String uidHijo, String array){
		prefs.edit().putString("keyarrayfilterhistory"+uidHijo, array).apply();
	}

	public long getFamilyExtended(String uid){
		return prefs.getLong("familyextended"+uid, 0);
	}

	public void setArrayMarkers(String uid, String array){
		prefs.edit().putString("arraymarkers"+uid, array).apply();
	}

	public void setKeyArrayFilterHistoryDayKey(String uidHijo, String array){
		prefs.edit().putString("keyarrayfilterhistorydaykey"+uidHijo, array).apply();
	}

	public String getAccountName(){
		return prefs.getString("accountname", "");
	}

	public String getKeyArrayFilterEventsHistory(String uid){
		return prefs.getString("keyarrayfiltereventshistory"+uid, "");
	}

	public void setArrayMarkersSaved(String uid, String array){
		prefs.edit().putString("arraymarkerssaved"+uid, array).apply();
	}

	public void setKeyArrayFilterHistoryDay(String uidHijo, String array){
		prefs.edit().putString("keyarrayfilterhistoryday"+uidHijo, array).apply();
	}

	public String getAppInfo(String uid){
		return prefs.getString("appinfo"+uid, "");
	}

	public String getKeyArrayFilterEventsHistoryDayKey(String uid){
		return prefs.getString("keyarrayfiltereventshistorydaykey"+uid, "");
	}

	public void setArrayWhitelist(String uid, String json){
		prefs.edit().putString("arraywhitelist"+uid, json).apply();
	}

	/**
	 * Each of the four setInternetPerm methods opens its own edit, so one recomputation makes four
	 * separate apply() calls. They are private and called only from applyInternetPerms.
	 */
	private void setInternetPerm1(String uid, int filterKind){
		prefs.edit().putInt("internetpermsbtn1"+uid, filterKind).apply();
	}

    public String getArrayBlacklist(String uid){
    	return prefs.getString("arrayblacklist"+uid, "");
	}

	public String getKeyArrayFilterEventsHistoryDay(String uid){
		return prefs.getString("keyarrayfiltereventshistoryday"+uid, "");
	}

	public void setArrayWhitelistSaved(String uid, String json){
		prefs.edit().putString("arraywhitelistsaved"+uid, json).apply();
	}

	private void setInternetPerm2(String uid, int filterKind){
		prefs.edit().putInt("internetpermsbtn2"+uid, filterKind).apply();
	}

	public String getArrayBlacklistSaved(String uid){
		return prefs.getString("arrayblacklistsaved"+uid, "");
	}

	public String getKeyArrayFilterHistory(String uid){
		return prefs.getString("keyarrayfilterhistory"+uid, "");
	}

	public void setArrayWordList(String uid, String json){
		prefs.edit().putString("arraywordlist"+uid, json).apply();
	}

	private void setInternetPerm3(String uid, int filterKind){
		prefs.edit().putInt("internetpermsbtn3"+uid, filterKind).apply();
	}

	public String getArrayCategories(String uid){
		return prefs.getString("arraycategories"+uid, "");
	}

	public String getKeyArrayFilterHistoryDayKey(String uidHijo){
		return prefs.getString("keyarrayfilterhistorydaykey"+uidHijo, "");
	}

	public void setArrayWordListSaved(String uid, String json){
		prefs.edit().putString("arraywordlistsaved"+uid, json).apply();
	}

	private void setInternetPerm4(String uid, int filterKind){
		prefs.edit().putInt("internetpermsbtn4"+uid, filterKind).apply();
	}

	// Selects exactly one of the four internet permission buttons from the
	// stored filter kind; any extra filter kind forces kind 3.
	private void applyInternetPerms(String uid) {
		int filterKind = getFilterKind(uid);
		int filterKindExtra = getFilterKindExtra(uid);
		if (filterKindExtra != 0) {
			filterKind = 3;
		}
		// Kind 0 selects button 2, kind 1 selects button 3, kind 3 selects button 4 and kind 2
		// selects button 1. Any other value matches no branch and leaves the four stored buttons
		// as they were. For example, filterKind 1 with filterKindExtra 2 becomes kind 3, so button
		// 4 is set to 1 and buttons 1 to 3 are set to 0.
		if (filterKind == 0) {
			setInternetPerm1(uid, 0);
			setInternetPerm2(uid, 1);
			setInternetPerm3(uid, 0);
			setInternetPerm4(uid, 0);
		}
		else if (filterKind == 1) {
			setInternetPerm1(uid, 0);
			setInternetPerm2(uid, 0);
			setInternetPerm3(uid, 1);
			setInternetPerm4(uid, 0);
		}
		else if (filterKind == 3) {
			setInternetPerm1(uid, 0);
			setInternetPerm2(uid, 0);
			setInternetPerm3(uid, 0);
			setInternetPerm4(uid, 1);
		}
		else if (filterKind == 2) {
			setInternetPerm1(uid, 1);
			setInternetPerm2(uid, 0);
			setInternetPerm3(uid, 0);
			setInternetPerm4(uid, 0);
		}
	}

	public String getArrayCategoriesSaved(String uid){
		return prefs.getString("arraycategoriessaved"+uid, "");
	}

	public String getKeyArrayFilterHistoryDay(String uidHijo){
		return prefs.getString("keyarrayfilterhistoryday"+uidHijo, "");
	}

	public void setArrayUrlList(String uid, String json){
		prefs.edit().putString("arrayurllist"+uid, json).apply();
	}

	public void setFamilyExtended(String uid, long extended){
		prefs.edit().putLong("familyextended"+uid, extended).apply();
	}

	public String getArrayGeo(String uid){
		return prefs.getString("arraygeo"+uid, "");
	}

	public void setArrayUrlListSaved(String uid, String json){
		prefs.edit().putString("arrayurllistsaved"+uid, json).apply();
	}

	public void setNeedRefreshMain(boolean value){
		prefs.edit().putBoolean("needrefreshmain", value).apply();
	}

	public String getArrayMarkers(String uid){
		return prefs.getString("arraymarkers"+uid, "");
	}

	/**
	 * Defaults to 1 while buttons 2 to 4 default to 0. Before applyInternetPerms has run for an
	 * id, button 1 therefore reads as the selected one.
	 */
	public int getInternetPermsBtn1(String uid){
		return prefs.getInt("internetpermsbtn1"+uid, 1);
	}

	public void setChangingDevice(String uid, boolean v) {
		prefs.edit().putBoolean("changingdevice"+uid, v).apply();
	}

	public void setIsNewUser(boolean value){
		prefs.edit().putBoolean("isnewuser", value).apply();
	}

	public String getArrayMarkersSaved(String uid){
		return prefs.getString("arraymarkerssaved"+uid, "");
	}

	public int getInternetPermsBtn2(String uid){
		return prefs.getInt("internetpermsbtn2"+uid, 0);
	}

	/**
	 * Must run before any accessor because it sets prefs, and getInstance calls it every time. It
	 * first replaces the static context and then opens the file in private mode from that context,
	 * so the file always comes from whichever context was passed last.
	 */
	public void initialize(Context c)
	{
		appContext = c;
		prefs = getContext().getSharedPreferences("interface", Context.MODE_PRIVATE);
	}

	public void setPin(String pin)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("pin", pin).apply();
	}

	public String getArrayWhitelist(String uid){
		return prefs.getString("arraywhitelist"+uid, "");
	}

	public int getInternetPermsBtn3(String uid){
		return prefs.getInt("internetpermsbtn3"+uid, 0);
	}

	public void setRdb(int value){
		prefs.edit().putInt("rdb", value).apply();
	}

	/**
	 * Serializes the list and compares the text with the stored planner, using the serialized
	 * empty list as the default. A write happens only when the two differ, and true is returned
	 * only after a write. For example, an empty list for an id with nothing stored serializes to
	 * the default, so nothing is stored and false comes back. Any exception in the try block is
	 * swallowed and also gives false.
	 */
	public boolean savePlannerIfChanged(String uidhijo, ArrayList<String> list)
	{
		try
		{
			String calendarioss = SerialCodec.serialize(list);
			if(!calendarioss.equals(prefs.getString("plannerforgeniora"+uidhijo, SerialCodec.serialize(emptyStringList())))) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("plannerforgeniora" + uidhijo, calendarioss);
				editor.apply();
				return true;
			}
		}
		catch (Exception ignored) {}
		return false;
	}

	public String getArrayWhitelistSaved(String uid){
		return prefs.getString("arraywhitelistsaved"+uid, "");
	}

	public int getInternetPermsBtn4(String uid){
		return prefs.getInt("internetpermsbtn4"+uid, 0);
	}

	public void setHijoNotifUltima(String uidHijo, long timestamp){
		prefs.edit().putLong("hijonotifultima"+uidHijo, timestamp).apply();
	}

	/**
	 * The planner start, end and state entries for a child are stored separately from the
	 * serialized list, and each setter writes only its own key.
	 */
	public void setPlannerForGenioraEnd(String uidhijo, String time)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("plannerforgenioraend"+uidhijo, time).apply();
	}

	public String getArrayWordList(String uid){
		return prefs.getString("arraywordlist"+uid, "");
	}

	public String getKeyParentName(String uidPadre){
		return prefs.getString("keyparentname"+uidPadre, "");
	}

	public void setHijoNotif(String uidhijo, String notifjson){
		prefs.edit().putString("hijonotif"+uidhijo, notifjson).apply();
	}

	public void setPlannerForGenioraStart(String uidhijo, String time)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("plannerforgeniorastart"+uidhijo, time);
		editor.apply();
	}

	public String getArrayWordListSaved(String uid){
		return prefs.getString("arraywordlistsaved"+uid, "");
	}

	/**
	 * Global pin, not keyed by any id. It returns a fixed default string until setPin stores one,
	 * and checkPin compares against whatever this returns.
	 */
	public String getPin()
	{
		return prefs.getString("pin", "0000");
	}

	public void setListaPadresHijo(String uidhijo, String lista){
		prefs.edit().putString("listapadreshijo"+uidhijo, lista).apply();
	}

	public void setPlannerForGenioraState(String uidhijo, int state)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("plannerforgeniorastate"+uidhijo, state).apply();
	}

	public String getArrayUrlList(String uid){
		return prefs.getString("arrayurllist"+uid, "");
	}

	/**
	 * Reads the stored planner for the child, using the serialized empty list as the default text
	 * when none is stored, and casts the deserialized result to a string list. If SerialCodec or
	 * the cast throws, a new empty list is returned instead of propagating the error.
	 */
	public ArrayList<String> getPlannerForGenioraList(String uidhijo)
	{
		try
		{
			String calendarioss = SerialCodec.serialize(emptyStringList());
			return (ArrayList<String>) SerialCodec.deserialize(prefs.getString("plannerforgeniora"+uidhijo, calendarioss), emptyStringList());
		}
		catch (Exception ignored) { }
		return new ArrayList<>();
	}

	public void setDevicesAndSettings(String uid, String andsett){
		prefs.edit().putString("devicesandsettings"+uid, andsett).apply();
	}

	public void setPlayUpdate(long value){
		prefs.edit().putLong("playupdate", value).apply();
	}

	public String getArrayUrlListSaved(String uid){
		return prefs.getString("arrayurllistsaved"+uid, "");
	}

	/**
	 * Returns a fresh list on each call. The planner methods use it both to build the default
	 * serialized text and as the second argument to SerialCodec.deserialize.
	 */
	public ArrayList<String> emptyStringList() { return new ArrayList<>(); }

	public void setDevicesFilterPermsChange(String uid, boolean value){
		prefs.edit().putBoolean("devicesfilterpermschange"+uid, value).apply();
	}

	public void setBtnPleaseListen1(String uid, int state){
		prefs.edit().putInt("btnpleaselisten1"+uid, state).apply();
	}

	/**
	 * Reads the global arraysettingscategories entry, using the serialized empty settings list as
	 * the default. A null deserialization result or any exception becomes a new empty list, so
	 * callers never receive null.
	 */
	public ArrayList<LocalizedLabel> getSettingsCategories()
	{
		try
		{
			String categoriessj = SerialCodec.serialize(emptySettingsList());
			ArrayList<LocalizedLabel> categories = (ArrayList<LocalizedLabel>) SerialCodec.deserialize(prefs.getString("arraysettingscategories", categoriessj), emptySettingsList());
			return categories != null ? categories : new ArrayList<>();
		}
		catch(Exception e) { return new ArrayList<>(); }
	}

	public String getPlannerForGenioraEnd(String uidhijo) {
		return prefs.getString("plannerforgenioraend"+uidhijo, "");
	}

	public void setDevicesEmail(String uid, String email){
		prefs.edit().putString("devicesemail"+uid, email).apply();
	}

	public void setBtnPleaseListen10(String uid, int state){
		prefs.edit().putInt("btnpleaselisten10"+uid, state).apply();
	}

	/**
	 * Returns a fresh empty list on each call. getSettingsCategories serializes it for the default
	 * text and passes another copy to SerialCodec.deserialize.
	 */
	public ArrayList<LocalizedLabel> emptySettingsList()
	{
		return new ArrayList<>();
	}

	public int getPlannerForGenioraState(String uidhijo) {
		return prefs.getInt("plannerforgeniorastate"+uidhijo, 0);
	}

	public void setDevicesEmail2(String uid, String email){
		prefs.edit().putString("devicesemail2"+uid, email).apply();
	}

	public void setBtnPleaseListen11(String uid, int state){
		prefs.edit().putInt("btnpleaselisten11"+uid, state).apply();
	}

	/**
	 * Returns the static context from the latest initialize call; it stays null until getInstance
	 * has run at least once.
	 */
	public Context getContext()
	{
		return appContext;
	}

	public long getPlayUpdate() { return prefs.getLong("playupdate", 0); }

	public void setDevicesEmailActive(String uid, String active){
		prefs.edit().putString("devicesemailactive"+uid, active).apply();
	}

	public void setBtnPleaseListen2(String uid, int state){
		prefs.edit().putInt("btnpleaselisten2"+uid, state).apply();
	}

	public String getPleaseListenEnd(String uidPadre){
		return prefs.getString("pleaselistenend"+uidPadre, "");
	}

	public void setDevicesEmailActive2(String uid, String active){
		prefs.edit().putString("devicesemailactive2"+uid, active).apply();
	}

	public void setBtnPleaseListen3(String uid, int state){
		prefs.edit().putInt("btnpleaselisten3"+uid, state).apply();
	}

	/**
	 * Defaults to -1, the same sentinel getTrdb uses; hasTrdbChanged depends on the two defaults
	 * being equal.
	 */
	public int getRdb(){
		return prefs.getInt("rdb", -1);
	}

	public int getPleaseListenTime(String uidPadre){
		return prefs.getInt("pleaselistentime"+uidPadre, 0);
	}

	public void setDevicesFilterPerms(String uid, long value){
		prefs.edit().putLong("devicesfilterperms"+uid, value).apply();
	}

	public void setBtnPleaseListen4(String uid, int state){
		prefs.edit().putInt("btnpleaselisten4"+uid, state).apply();
	}

	/**
	 * Defaults to 0 when no notification time has been stored for the child.
	 */
	public long getHijoNotifUltima(String uidHijo){
		return prefs.getLong("hijonotifultima"+uidHijo, 0);
	}

	public int getPleaseListenValue(String uidPadre) {
		return prefs.getInt("pleaselistenvalue"+uidPadre, 0);
	}

	public void setHijoUidReverse(String uidhijo, String uidreverse){
		prefs.edit().putString("hijouidreverse"+uidhijo, uidreverse).apply();
	}

	public void setBtnPleaseListen5(String uid, int state){
		prefs.edit().putInt("btnpleaselisten5"+uid, state).apply();
	}

	public String getHijoNotif(String uidhijo){
		return prefs.getString("hijonotif"+uidhijo, "");
	}

	public String getProfileData(String id_alumno) {
		return prefs.getString("profiledata"+id_alumno, "");
	}

	public void setDevicesHomeFil(String uid, String fil){
		prefs.edit().putString("deviceshomefil"+uid, fil).apply();
	}

	public void setBtnPleaseListen6(String uid, int state){
		prefs.edit().putInt("btnpleaselisten6"+uid, state).apply();
	}

	public String getListaPadresHijo(String uidhijo){
		return prefs.getString("listapadreshijo"+uidhijo, "");
	}

	/**
	 * Defaults to -1 so that, with nothing stored, it matches getRdb's default and hasTrdbChanged
	 * returns false.
	 */
	public int getTrdb(){
		return prefs.getInt("trdb", -1);
	}

	public void setDevicesHomeMode(String uid, int mode){
		prefs.edit().putInt("deviceshomemode"+uid, mode).apply();
	}

	public void setBtnPleaseListen7(String uid, int state){
		prefs.edit().putInt("btnpleaselisten7"+uid, state).apply();
	}

	public String getArrayDispositivos(){
		return prefs.getString("arraydispositivos", "");
	}

	public boolean isInicioPhoneKid(){
		return prefs.getBoolean("iniciophonekid", false);
	}

	public void setDevicesHomeSub(String uid, String sub){
		prefs.edit().putString("deviceshomesub"+uid, sub).apply();
	}

	public void setPleaseListenEnd(String uidPadre, String end) {
		prefs.edit().putString("pleaselistenend"+uidPadre, end).apply();
	}

}
