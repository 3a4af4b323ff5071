// Stand-in for the platform's ConfigurationUtil: reads system properties, with the given defaults.
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static Integer getInteger(String key, Integer defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Integer.valueOf(value.trim());
    }

    public static Long getLong(String key, Long defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Long.valueOf(value.trim());
    }

    public static Boolean getBoolean(String key, Boolean defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim());
    }
}
