/*
 * Extends org.json's JSONObject so that lookups log a warning and return null instead of throwing
 * JSONException. The overridden get is the base that getBoolean, getStringWrap and the object and
 * array Wrap getters call, so a missing key becomes null for them. The numeric Wrap getters call
 * the parent's typed getters and turn their JSONException into null. Nested plain JSONObject or
 * JSONArray values are replaced with Bwm copies on first access.
 */
package com.aliyun.migration.workflow.migration.common.bean;

import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BwmJsonObject extends JSONObject {
    private static final Logger log = LoggerFactory.getLogger(BwmJsonObject.class);

    public BwmJsonObject() {
    }

    public BwmJsonObject(Map<?, ?> m) {
        super(m);
    }

    public BwmJsonObject(Object bean) {
        super(bean);
    }

    public BwmJsonObject(String source) throws JSONException {
        super(source);
    }

    public BwmJsonObject(JSONObject jo, String... names) {
        super(jo, names);
    }

    public BwmJsonObject(JSONTokener x) throws JSONException {
        super(x);
    }

    public BwmJsonObject(Object object, String... names) {
        super(object, names);
    }

    public BwmJsonObject(String baseName, Locale locale) throws JSONException {
        super(baseName, locale);
    }

    /**
     * A missing key makes the parent throw; returning null here feeds every caller that goes
     * through this.get.
     */
    @Override
    public Object get(String key) {
        try {
            return super.get(key);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Only JSONException is caught, so a value the parent cannot read as a double gives null after
     * a warning; the float, int and long variants behave the same way.
     */
    public Double getDoubleWrap(String key) {
        try {
            return super.getDouble(key);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    public Float getFloatWrap(String key) {
        try {
            return super.getFloat(key);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    public Integer getIntWrap(String key) {
        try {
            return super.getInt(key);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Accepts Boolean.FALSE or "false" in any case as false, and Boolean.TRUE or "true" in any
     * case as true. Anything else throws: "False" gives false, while "yes" or the number 1 throws,
     * and so does a missing key, which arrives here as null.
     */
    @Override
    public boolean getBoolean(String key) throws JSONException {
        Object object = this.get(key);
        if (!Boolean.FALSE.equals(object) && (!(object instanceof String) || !((String)object).equalsIgnoreCase("false"))) {
            if (Boolean.TRUE.equals(object) || object instanceof String && ((String)object).equalsIgnoreCase("true")) {
                return true;
            } else {
                throw wrongValueFormatException(key, "Boolean", null);
            }
        } else {
            return false;
        }
    }

    private static JSONException wrongValueFormatException(String key, String valueType, Throwable cause) {
        return new JSONException("JSONObject[" + quote(key) + "] is not a " + valueType + ".", cause);
    }

    /**
     * Turns the exception from getBoolean into null, so callers get true, false, or null for a
     * missing or non-boolean value.
     */
    public Boolean getBooleanWrap(String key) {
        try {
            return getBoolean(key);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * A plain JSONArray value is re-parsed into a BwmJsonArray and stored back under the same key,
     * so edits to the result show in this object; a missing key or a non-array value gives null.
     */
    public BwmJsonArray getJsonArrayWrap(String key) {
        try {
            Object object = this.get(key);
            if (object instanceof BwmJsonArray) {
                return (BwmJsonArray)object;
            } else if (object instanceof JSONArray) {
                BwmJsonArray array = new BwmJsonArray(BwmJsonUtil.toJsonString(object));
                this.put(key, array);
                return array;
            } else {
                throw new JSONException("JSONObjet[" + key + "] is not a BwmJsonArray.", null);
            }
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Same as getJsonArrayWrap for nested objects, with a plain JSONObject replaced by a
     * BwmJsonObject copy.
     */
    public BwmJsonObject getJsonObjectWrap(String key) {
        try {
            Object object = this.get(key);
            if (object instanceof BwmJsonObject) {
                return (BwmJsonObject)object;
            } else if (object instanceof JSONObject) {
                BwmJsonObject jsonObject = new BwmJsonObject(BwmJsonUtil.toJsonString(object));
                this.put(key, jsonObject);
                return jsonObject;
            } else {
                throw new JSONException("JSONObjet[" + key + "] is not a BwmJsonObject.", null);
            }
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    public Long getLongWrap(String key) {
        try {
            return super.getLong(key);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Converts any value with toString, so the number 3 becomes "3"; a missing key gives null,
     * while a JSON null value, held as JSONObject.NULL, gives the text "null".
     */
    public String getStringWrap(String key) {
        try {
            Object value = this.get(key);
            return value == null ? null : value.toString();
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    public String toJsonString() {
        return BwmJsonUtil.toJsonString(this);
    }
}
