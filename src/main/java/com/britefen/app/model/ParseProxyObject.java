/*
 * Copies a Parse object's fields into a serializable map, keeping byte arrays, strings, integers
 * and booleans, proxying nested ParseUser values recursively, and dropping every other type. Typed
 * getters then read the map with defaults.
 */
package com.britefen.app.model;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.Serializable;
import java.util.HashMap;

public class ParseProxyObject implements Serializable {

    private static final long serialVersionUID = 1L;
    private HashMap<String, Object> values =  new HashMap<String, Object>();

    public ParseProxyObject(ParseObject p) {
         // objectId is always stored, even when null, so has("objectId") is always true.
         values.put("objectId", p.getObjectId());
        for (String k : p.keySet()) {
            Class valueClass = p.get(k).getClass();
            if(valueClass == byte[].class || valueClass == String.class || valueClass == Integer.class || valueClass == Boolean.class){
                values.put(k, p.get(k));
            } else if( valueClass == ParseUser.class){
                ParseProxyObject parseUserObject = new ParseProxyObject((ParseObject)p.get(k));
                values.put(k, parseUserObject);
            }
        }
    }

    public HashMap<String, Object> getValues() {
        return values;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;
    }

    /**
     * Each typed getter returns a default for an absent key: empty string, 0, false, empty array
     * or null; a present value of another type throws ClassCastException.
     */
    public String getString(String key){
        return has(key) ? (String) values.get(key) : "" ;
    }

    public int getInt(String key){
        return has(key) ? (Integer) values.get(key) : 0 ;
    }

    public Boolean getBoolean(String key){
        return has(key) ? (Boolean) values.get(key) : false ;
    }

    public byte[] getBytes(String key){
        return has(key) ? (byte[]) values.get(key) : new byte[0] ;
    }

    public ParseProxyObject getParseUser(String key){
        return has(key) ? (ParseProxyObject) values.get(key) : null ;
    }

    public Boolean has(String key){
        return values.containsKey(key);
    }

}
