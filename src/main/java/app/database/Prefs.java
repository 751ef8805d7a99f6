/*
 * Stores the app's settings in the private SharedPreferences file "rainbowdb" and adds small
 * helpers around it: time-ordered ids, random strings, MD5 hex digests, Base64 Java serialization
 * and Map-to-JSON conversion. Every preference read and write goes through storageContext. After
 * setDeviceProtected(…, true) has moved the file, all later accesses use device-protected storage.
 * The flag is a static field that starts false and is not saved, so it has to be set again in each
 * process before the first access. putSerializable and getValue work as a pair: values are
 * serialized to Base64 text on write and deserialized on read.
 */
package app.database;


import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;


import org.json.JSONException;
import org.json.JSONObject;

public class Prefs {
    /**
     * Last second handed out by encodeTimestamp in this process; it keeps generated ids strictly
     * increasing even when several are made in the same second or the clock steps back.
     */
    private static int lastTimestamp = 0;
    /**
     * Builds length characters, each drawn uniformly from alphabet with java.util.Random; length 0
     * gives an empty string, and an empty alphabet makes nextInt throw.
     */
    public static String randomString(int length, String alphabet) {
        Random r = new Random();
        StringBuilder randomChars = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            int k = r.nextInt(alphabet.length());
            randomChars.append(alphabet.charAt(k));
        }
        return randomChars.toString();
    }
    /**
     * Encodes a seconds value as 8 characters, most significant first, six bits per character,
     * then appends 12 random characters from the same alphabet. The alphabet is in ascending ASCII
     * order, so ids sort by time as plain strings. Example: now = 64 has base-64 digits 1 and 0,
     * so the prefix is "------0-".
     */
    public static String encodeTimestamp(int now) {
        String[] id = { null,null,null,null,null,null,null,null,null };
        String p = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        // A zero argument means use the current clock. If that second was already used, the last
        // value plus one is taken instead, so two calls at second 1000 yield 1000 and 1001.
        if (now == 0) {
            now = (int)(System.currentTimeMillis() / 1000);
            if (now <= lastTimestamp) {
                lastTimestamp = lastTimestamp + 1;
            } else {
                lastTimestamp = now;
            }
            now = lastTimestamp;
        }

        int z = now;
        // Index 8 is kept for the random suffix, so only indices 7 down to 0 get timestamp digits.
        for (int i = 8; i >= 0; i--) {
            if (i == 8) {
                id[i] = "";
            } else {
                id[i] = "" + p.charAt(z % 64);
                z = (int)Math.floor(z / 64d);
            }
        }
        // Eight base-64 digits cover 48 bits, more than any non-negative int needs, so z is zero
        // here for such inputs.
        if (z != 0) {
            throw new Error("Unexpected timestamp.");
        }
        id[8] = randomString(12, p);
        String res = TextUtils.join("", id);
        return res;
    }
    /**
     * Returns "" rather than null when setServer has stored nothing; getServerPath and
     * getServerUid do the same.
     */
    public static String getServerDesc(Context c){
        String ret = storageContext(c).getSharedPreferences("rainbowdb",Context.MODE_PRIVATE).getString("rainbow_serverdesc",null);
        if(ret == null)
            ret = "";
        return ret;
    }

    public static String getServerPath(Context c){
        String ret = storageContext(c).getSharedPreferences("rainbowdb",Context.MODE_PRIVATE).getString("rainbow_serverpath",null);
        if(ret == null)
            ret = "";
        return ret;
    }


    /**
     * Time-ordered id from the current clock, 20 characters long: 8 for the second and 12 random.
     */
    public static String newId(){
        return encodeTimestamp(0);
    }



    /**
     * Inverse of serialize: Base64 text back to bytes, then one Java object read from them.
     * Malformed Base64 or stream data raises an exception to the caller.
     */
    public static Object deserialize(String str) throws IOException, ClassNotFoundException {
        byte[] data = Base64.decode(str, Base64.NO_WRAP);
        ObjectInputStream ois = new ObjectInputStream(
                new ByteArrayInputStream(  data ) );
        Object o  = ois.readObject();
        ois.close();
        return o;
    }
    /**
     * Same scheme as randomString, but fixed to 36 symbols: digits and lowercase letters.
     */
    public static String randomAlphanumeric(int iLength) {
        String alphabet = "0123456789qwertyuiopasdfghjklzxcvbnm";
        Random r = new Random();
        StringBuilder randomChars = new StringBuilder(iLength);
        for (int i = 0; i < iLength; i++) {
            int k = r.nextInt(alphabet.length());
            randomChars.append(alphabet.charAt(k));
        }
        return randomChars.toString();
    }
    public static String getServerUid(Context c){
        String ret = storageContext(c).getSharedPreferences("rainbowdb",Context.MODE_PRIVATE).getString("rainbow_serveruid",null);
        if(ret == null)
            ret = "";
        return ret;
    }

    /**
     * Shared by all callers in the process; setDeviceProtected writes it and storageContext reads
     * it.
     */
    private static boolean deviceProtected = false;

    /**
     * Picks the Context whose SharedPreferences are used: the device-protected one when the flag
     * is on, otherwise the caller's own.
     */
    private static Context storageContext(Context c) {
        if (deviceProtected) {
            return c.getApplicationContext().createDeviceProtectedStorageContext();
        }
        return c;
    }

    public static boolean isDiscoverForceFirebase(Context c){
        return storageContext(c).getSharedPreferences("rainbowdb",Context.MODE_PRIVATE).getBoolean("rainbow_discover_force_firebase", false);
    }
    /**
     * Returns the stored session id. The first time, or when the stored value is empty, it creates
     * and saves an 18-character random one; commit writes it synchronously before returning.
     */
    public static String getSessionUid(Context c){
        SharedPreferences prefs = storageContext(c).getSharedPreferences("rainbowdb",Context.MODE_PRIVATE);
        String initialGuid = prefs.getString("rainbow_sessionuid",null);
        if(initialGuid == null || initialGuid.isEmpty()){
            initialGuid = randomAlphanumeric(18);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("rainbow_sessionuid",initialGuid);
            editor.commit();
        }
        return initialGuid;
    }
    /**
     * Reads a value written by putSerializable. A missing key, a non-string entry or any decode
     * failure all yield defaultValue.
     */
    public static Object getValue(Context c,String name,Object defaultValue){
        try {
            String strVal = storageContext(c).getSharedPreferences("rainbowdb", Context.MODE_PRIVATE).getString(name, null);
            if (strVal != null)
                return deserialize(strVal);

        }catch(Exception e){ }
        return defaultValue;
    }
    /**
     * Converts through Gson with serializeNulls, so null map entries appear as JSON null instead
     * of being dropped, then parses the text into an org.json JSONObject. A parse failure is
     * rethrown as a JSONException with the message "fromGson".
     */
    public static JSONObject toJson(Map<String,Object> map) throws JSONException {
        GsonBuilder factory = new GsonBuilder();
        TypeToken<HashMap> ref = new TypeToken<HashMap>() {

        };
        Type t = ref.getType();
        String res = factory.serializeNulls().create().toJson(map,t);
        try {
            return new JSONObject(res);
        } catch (JSONException err){
            throw new JSONException("fromGson");
        }
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset; it returns "" only when the
     * MD5 algorithm is unavailable.
     */
    public static String md5(String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            StringBuilder sb = new StringBuilder(len << 1);
            // Each byte gives two lowercase hex digits, high nibble first. Masking with 0xf0 drops
            // the sign extension of the promoted byte, so byte 0xA5 gives "a5".
            for (byte aA : a) {
                sb.append(Character.forDigit((aA & 0xf0) >> 4, 16));
                sb.append(Character.forDigit(aA & 0x0f, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Sets the flag first, then moves the "rainbowdb" file from the caller's storage into
     * device-protected storage. Turning protection off only flips the flag and moves nothing back.
     */
    public static void setDeviceProtected(Context c, boolean protect) {
        deviceProtected = protect;
        if (protect) {
            Context deCtx = c.getApplicationContext().createDeviceProtectedStorageContext();
            deCtx.moveSharedPreferencesFrom(c, "rainbowdb");
        }
    }
    /**
     * Keys are replaced by their MD5 hex, so any key becomes a fixed 32-character suffix after
     * "rainbow_discover_".
     */
    public static void putDiscover(Context c,String key,String val){
        SharedPreferences prefs = storageContext(c).getSharedPreferences("rainbowdb", Context.MODE_PRIVATE);
        key = md5(key);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("rainbow_discover_" + key,val);
        editor.commit();
    }
    /**
     * All three server fields go through one editor and one commit, so they are saved together.
     */
    public static void setServer(Context c,String path,String uid,String desc){
        SharedPreferences.Editor editor =  storageContext(c).getSharedPreferences("rainbowdb",Context.MODE_PRIVATE).edit();
        editor.putString("rainbow_serverpath", path);
        editor.putString("rainbow_serveruid", uid);
        editor.putString("rainbow_serverdesc", desc);
        editor.commit();
    }
    /**
     * Returns commit's result, or false if serialization fails. A null data stores null, which
     * SharedPreferences treats as removing the key.
     */
    public static boolean putSerializable(Context c,String name, Serializable data){
        String strVal = null;
        try {
            if(data != null)
                strVal = serialize(data);
            SharedPreferences.Editor editor =  storageContext(c).getSharedPreferences("rainbowdb",Context.MODE_PRIVATE).edit();
            editor.putString(name,strVal);
            return editor.commit();
        }catch(Exception e){return false;}
    }
    /**
     * Java-serializes data and Base64-encodes it with NO_WRAP, so the result is a single line that
     * can be stored as a preference string.
     */
    public static String serialize(Serializable data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( baos );
        oos.writeObject( data );
        oos.close();
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
}
