/*
 * Wraps one value of several kinds, tags it with a ValueType and lets callers navigate and convert
 * it as a tree. JSON objects, JSON arrays and Maps are containers; strings, numbers and booleans
 * are leaves, and anything else becomes Null. getValue converts to plain Java values, widening
 * Integer to Long and Float to Double and turning objects keyed "0", "1", ... into Lists.
 * toJsonValue converts to org.json values instead, replacing nested Maps with JSONObjects in
 * place. hasChild, getChildCount and getChildKeys only see Obj and Arr values, while getChild also
 * reads Maps. Wrapped containers are held by reference, so the in-place conversions also change
 * the caller's objects.
 */
package app.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WrappedValue {

    /**
     * Obj holds a JSONObject, Arr a JSONArray and Map a java.util.Map; only the field matching the
     * current type is read.
     */
    private enum ValueType{
        Null, String, Int, Long, Double, Float, Boolean, Map, Obj, Arr
    }
    private ValueType type;
    private String stringValue;
    private Long longValue;
    private Integer intValue;
    private Boolean boolValue;
    private Double doubleValue;
    private Float floatValue;
    private JSONObject objectValue;
    private JSONArray arrayValue;
    private Map<String, Object> mapValue;

    /**
     * Replaces each Map element of d in place with a JSONObject built by Prefs.toJson and passed
     * through fixObject; other elements are left as they are.
     */
    private static JSONArray fixArray(JSONArray d) throws JSONException {
        for(int i=0; i< d.length(); i++){
            Object o = d.get(i);
            if(o!=null){
                if(o instanceof Map) {
                    JSONObject mo = Prefs.toJson((Map)o);
                    mo = fixObject(mo);
                    d.put(i, mo);
                }
            }
        }
        return d;
    }
    /**
     * Converts Map children to JSONObject and recurses into arrays, mutating d in place. An empty
     * object has no names and comes back as it is.
     */
    private static JSONObject fixObject(JSONObject d) throws JSONException {
        JSONArray keys = d.names();
        if(keys == null) return d;
        for(int i=0; i< keys.length(); i++){
            String key = keys.getString(i);
            Object child = d.get(key);
            if(child!=null){
                // The converted map goes back through fixObject, so Maps nested at any depth
                // become JSONObjects too.
                if(child instanceof Map) {
                    JSONObject mo = Prefs.toJson((Map)child);
                    mo = fixObject(mo);
                    d.put(key, mo);
                }else if(child!=null && child instanceof JSONArray) {
                    JSONArray cd = (JSONArray)child;
                    cd = fixArray(cd);
                    d.put(key, cd);
                }
            }
        }
        return d;
    }

    /**
     * A List becomes an array. Unrecognised types, such as a Short, leave the value as Null. Wrapping another
     * WrappedValue shares its containers rather than copying them.
     */
    public WrappedValue(Object data){
        type = ValueType.Null;
        if(data==null){
            type = ValueType.Null;
        }else if(data instanceof WrappedValue){
            copyFrom((WrappedValue)data);
        }else if(data instanceof String){
            stringValue = (String)data;
            type = ValueType.String;
        }else if(data instanceof Long){
            longValue = (Long)data;
            type = ValueType.Long;
        }else if(data instanceof Integer){
            intValue = (Integer)data;
            type = ValueType.Int;
        }else if(data instanceof Boolean){
            boolValue = (Boolean)data;
            type = ValueType.Boolean;
        }else if(data instanceof Double){
            doubleValue = (Double)data;
            type = ValueType.Double;
        }else if(data instanceof Float){
            floatValue = (Float)data;
            type = ValueType.Float;
        }else if(data instanceof JSONObject){
            objectValue = (JSONObject)data;
            type = ValueType.Obj;
        }else if(data instanceof JSONArray){
            arrayValue = (JSONArray) data;
            type = ValueType.Arr;
        }else if(data instanceof Map){
            // The map is kept by reference; getValue later rewrites its Integer values to Long
            // inside this same map.
            mapValue = (Map)data;
            type = ValueType.Map;
        }else if(data instanceof List){
            // The list's elements are copied into a new JSONArray here, so later changes to the
            // list are not seen.
            arrayValue = new JSONArray((List) data);
            type = ValueType.Arr;
        }
    }

    public static WrappedValue wrap(Object data){
        return new WrappedValue(data);
    }

    // Returns the values as an array when the keys are "0", "1", "2"... in order; otherwise null.
    private static JSONArray arrayFromIndexedKeys(JSONObject o) throws JSONException {
        JSONArray result = new JSONArray();
        Iterator<String> keys = o.keys();
        // Keys are read in the object's iteration order: "0","1" gives [v0,v1]; "0","2" fails at 2
        // because index is 1; a non-numeric key fails in parseInt; an empty object returns null at
        // the end.
        int index = 0;
        while(keys.hasNext()){
            String key = keys.next();
            try {
                int k = Integer.parseInt(key);
                if(k!=index){
                    return null;
                }
                Object value = o.get(key);
                result.put(value);
                index++;
            }catch(Exception e){
                return null;
            }
        }
        if(result.length()>0) return result; else return null;
    }
    /**
     * Builds a HashMap, recursing into nested containers: arrays become Lists, objects keyed
     * "0","1",... become Lists, other objects become Maps and Integer values become Long. Other
     * values, JSONObject.NULL included, are stored unchanged.
     */
    private static Map<String, Object> toMap(JSONObject o) throws JSONException {
        Map<String, Object> result = new HashMap<>();
        Iterator<String> keys = o.keys();
        while(keys.hasNext()){
            String key = keys.next();
            Object value = o.get(key);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                JSONObject ov = (JSONObject)value;
                JSONArray iarray = arrayFromIndexedKeys(ov);
                if(iarray!=null){
                    value = toList(iarray);
                }else {
                    value = toMap(ov);
                }
            }
            if(value instanceof Integer){
                Long lv = ((Integer)value).longValue();
                result.put(key, lv);
            }else{
                result.put(key, value);
            }
        }
        return result;
    }
    /**
     * Converts like toMap and additionally widens Float elements to Double.
     */
    private static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONArray) {
                value = toList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                JSONObject ov = (JSONObject) value;
                JSONArray iarray = arrayFromIndexedKeys(ov);
                if(iarray!=null){
                    value = toList(iarray);
                }else {
                    value = toMap(ov);
                }
            }
            if(value instanceof Integer){
                Long lv = ((Integer)value).longValue();
                list.add(lv);
            }else if(value instanceof Float){
                Double lv = ((Float)value).doubleValue();
                list.add(lv);
            }else {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Copies references, not contents, so the in-place changes made by fixArray, fixObject or
     * getValue's Map case show up through both wrappers.
     */
    public void copyFrom(WrappedValue data){
        type = data.type;
        objectValue = data.objectValue;
        arrayValue = data.arrayValue;
        stringValue = data.stringValue;
        longValue = data.longValue;
        intValue = data.intValue;
        doubleValue = data.doubleValue;
        floatValue = data.floatValue;
        boolValue = data.boolValue;
        mapValue = data.mapValue;
    }

    /**
     * Returns null for non-arrays and for indexes JSONArray.get rejects; a JSONObject.NULL element
     * matches no type and wraps as Null.
     */
    public WrappedValue getIndex(int index){
        try {
            if (type == ValueType.Arr){
                Object result = arrayValue.get(index);
                return new WrappedValue(result);
            }
        } catch (Exception e) {}
        return null;
    }
    /**
     * Outcomes differ by type: a missing Obj key throws and returns null, a missing Map key wraps
     * null as a Null value, and an Arr key must parse as an index, so "2" reads element 2 and "x"
     * returns null.
     */
    public WrappedValue getChild(String key){
        try {
            if (type == ValueType.Obj){
                Object result = objectValue.get(key);
                return new WrappedValue(result);
            }else if(type == ValueType.Map){
                Object result = mapValue.get(key);
                return new WrappedValue(result);
            }else if(type == ValueType.Arr){
                return getIndex(Integer.parseInt(key));
            }
        } catch (Exception e) {}
        return null;
    }

    /**
     * Containers come back as plain Java values; numeric leaves are widened, so an Int 5 returns
     * 5L and a Float returns a Double.
     */
    public Object getValue(){
        switch(type){
            case Obj:
            {
                try {
                    JSONArray iarray = arrayFromIndexedKeys(objectValue);
                    if(iarray != null) {
                        return toList(iarray);
                    }else{
                        return toMap(objectValue);
                    }
                }catch (Exception e){
                    return null;
                }
            }
            case String:
                return stringValue;
            case Int:
                return intValue.longValue();
            case Long:
                return longValue.longValue();
            case Boolean:
                return boolValue.booleanValue();
            case Double:
                return doubleValue.doubleValue();
            case Float:
                return floatValue.doubleValue();
            // Integer entries are replaced by Long in the wrapped map itself, top level only, and
            // the same map is returned.
            case Map: {
                for (Map.Entry<String, Object> item : mapValue.entrySet()) {
                    String key = item.getKey();
                    Object value = item.getValue();
                    if (value != null && value instanceof Integer) {
                        Long longvalue = ((Integer) value).longValue();
                        mapValue.put(key, longvalue);
                    }
                }
                return mapValue;
            }
            case Arr:
                // A conversion failure falls through to the final null.
                try { return toList(arrayValue); } catch (Exception e) {}
                break;
        }
        return null;
    }
    /**
     * Only Obj values give a JSONObject; Map and Arr values give null.
     */
    public JSONObject getJsonObject(){
        switch(type){
            case Obj:
                return objectValue;
        }
        return null;
    }
    public boolean hasIndex(int index){
        if(type == ValueType.Arr) {
            if(index >=0 && index < arrayValue.length()) return true;
        }
        return false;
    }
    /**
     * For arrays the key must parse as an in-range index: on a two-element array "1" is true,
     * while "2", "-1" and "a" are false. Other types always give false.
     */
    public boolean hasChild(String key){
        if(type == ValueType.Obj){
            return objectValue.has(key);
        }else if(type == ValueType.Arr){
            try{
                int index = Integer.parseInt(key);
                return hasIndex(index);
            }catch(Exception e){}
        }
        return false;
    }
    /**
     * Null counts as a leaf, along with every scalar type.
     */
    public boolean isLeaf(){
        switch(type){
            case Obj:
            case Map:
            case Arr:
                return false;
        }
        return true;
    }
    /**
     * Map values count as 0 children.
     */
    public int getChildCount(){
        if(type == ValueType.Obj){
            return objectValue.length();
        }else if(type == ValueType.Arr){
            return arrayValue.length();
        }
        return 0;
    }
    /**
     * Obj keys come from names(), which is null for an empty object; Arr keys are "0" to "n-1";
     * every other type yields an empty array.
     */
    public JSONArray getChildKeys(){
        if(type == ValueType.Obj){
            return objectValue.names();
        }else if(type == ValueType.Arr){
            JSONArray keys = new JSONArray();
            for(int i=0; i<arrayValue.length(); i++){
                keys.put(""+i);
            }
            return keys;
        }
        return new JSONArray();
    }
    /**
     * An Obj keyed "0","1",... comes back as a JSONArray; a failure while converting an Obj
     * returns null.
     */
    public Object toJsonValue() throws JSONException {
        switch(type){
            case Obj:
            {
                try {
                    JSONArray iarray = arrayFromIndexedKeys(objectValue);
                    if(iarray != null) {
                        return fixArray(iarray);
                    }else{
                        return fixObject(objectValue);
                    }
                }catch (Exception e){
                }
            }
            return null;
            case String:
                return stringValue;
            case Int:
                return intValue.longValue();
            case Long:
                return longValue.longValue();
            case Boolean:
                return boolValue.booleanValue();
            case Double:
                return doubleValue.doubleValue();
            case Float:
                return floatValue.doubleValue();
            // Prefs.toJson builds a new object, and fixObject then converts any Maps nested inside
            // it.
            case Map:
                JSONObject mo = Prefs.toJson(mapValue);
                mo = fixObject(mo);
                return mo;
            case Arr:
            {
                // fixArray changes arrayValue in place, so the wrapped array itself is returned
                // with its Maps replaced.
                JSONArray cd = arrayValue;
                cd = fixArray(cd);
                return cd;
            }
        }
        return null;
    }
}
