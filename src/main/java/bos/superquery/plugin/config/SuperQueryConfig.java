/*
 * Typed configuration entries read through ConfigurationUtil, each with a key, a fallback default
 * and a description. The single entry declared here turns execution logging on or off and defaults
 * to true, so callers read it with getBoolean.
 */
package bos.superquery.plugin.config;

import kd.bos.util.ConfigurationUtil;

/**
 * 系统配置
 */
public class SuperQueryConfig {

    /**
     * 是否记录日志
     */
    public static final SuperQueryConfigItem<Boolean> SUPERQUERY_LOG_ENABLE
            = new SuperQueryConfigItem<>("superquery.execute.log.enable", true, "print execute log");

    /**
     * T should match the getter that is called, because each getter casts defaultValue to its own
     * type.
     */
    public static class SuperQueryConfigItem<T> {
        private final String key;
        private final T defaultValue;
        private final String description;

        public SuperQueryConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * Calling this on an item whose default is not an Integer fails with ClassCastException,
         * for example getInt on SUPERQUERY_LOG_ENABLE. The same holds for the other three getters.
         */
        public int getInt() {
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue);
        }

        public long getLong() {
            return ConfigurationUtil.getLong(key, (Long) defaultValue);
        }

        public String getString() {
            return ConfigurationUtil.getString(key, (String) defaultValue);
        }

        public boolean getBoolean() {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue);
        }

        @Override
        public String toString() {
            // Prints the declared default, not the value currently configured under the key.
            return String.format("[%s=%s,%s]", key, defaultValue, description);
        }

        /**
         * 获取key
         *
         * @return key
         */
        public String getKey() {
            return key;
        }
    }

}
