/*
 * Keeps values for the whole process in four static maps, one per type: int, long, String and
 * Bitmap. Any code can store a value under a string key and read it back later. Each type has its
 * own map, so one key can hold a value of each type at once. Puts skip a null or empty key, and no
 * method removes entries.
 */
package gxt.common;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.HashMap;

// 缓存管理类
public final class YxdCache {
    /**
     * These maps are shared by every caller, and entries stay until the process ends.
     */
    protected static HashMap<String, Integer> intCache = new HashMap<String, Integer>();
    protected static HashMap<String, Long> longCache = new HashMap<String, Long>();
    protected static HashMap<String, String> strCache = new HashMap<String, String>();
    protected static HashMap<String, Bitmap> bmpCache = new HashMap<String, Bitmap>();
      
    //根据key返回bitmap
    public static Bitmap getBitmap(String key) {
        Bitmap value;
        value = bmpCache.get(key);      
        return value;
    }
    //根据key返回整数
    public static int getInt(String key, int defaultVal) {
        Integer value;
        value = intCache.get(key);      
        // An absent key yields defaultVal instead of failing on unboxing null.
        return (value != null) ?  value.intValue() : defaultVal;
    }
    
    //根据key返回长整数
    public static long getLong(String key, long defaultVal) {
        Long value;
        value = longCache.get(key);      
        return (value != null) ?  value.longValue() : defaultVal;
    }    
      
    //返回字符串
    public static String getString(String key) {
        String value = null;
        value = strCache.get(key);        
        return value;
    }      

    //存整数
    public static void put(String key, int value) {
        if (!TextUtils.isEmpty(key))
            intCache.put(key, Integer.valueOf(value));
    }

    //存长整数
    public static void put(String key, long value) {
        if (!TextUtils.isEmpty(key))
            longCache.put(key, Long.valueOf(value));
    }

    //存bitmap
    public static void put(String key, Bitmap bitmap) {
        // A null bitmap is not stored, so getBitmap returns null only for a key that was never
        // stored.
        if ((!TextUtils.isEmpty(key)) && (bitmap != null))
            bmpCache.put(key, bitmap);
    }    

    //存字符串
    public static void put(String key, String value) {
        // Unlike the bitmap put, a null value is stored. So getString returns null both for a
        // missing key and for a key stored as null.
        if (!TextUtils.isEmpty(key))
            strCache.put(key, value);
    }
}
