/*
 * Extends org.json's JSONArray so that failed reads log a warning and give null instead of
 * throwing. The constructors only pass through to the parent. The Wrap getters build on the
 * overridden get. They turn plain JSONObject or JSONArray elements into the Bwm subclasses by
 * re-parsing the text from BwmJsonUtil.toJsonString, then store the converted element back so
 * later reads return the same instance.
 */
package com.aliyun.migration.workflow.migration.common.bean;

import com.aliyun.migration.workflow.migration.common.utils.BwmJsonUtil;
import com.google.gson.JsonArray;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BwmJsonArray extends JSONArray {
    private static final Logger log = LoggerFactory.getLogger(BwmJsonArray.class);

    public BwmJsonArray() {
    }

    public BwmJsonArray(JSONTokener x) throws JSONException {
        super(x);
    }

    public BwmJsonArray(String source) throws JSONException {
        super(source);
    }

    public BwmJsonArray(Collection<?> collection) {
        super(collection);
    }

    public BwmJsonArray(Iterable<?> iter) {
        super(iter);
    }

    public BwmJsonArray(BwmJsonArray array) {
        super(array);
    }

    public BwmJsonArray(JsonArray array) {
        super(array);
    }

    public BwmJsonArray(Object array) throws JSONException {
        super(array);
    }

    public BwmJsonArray(int initialCapacity) throws JSONException {
        super(initialCapacity);
    }

    /**
     * An index outside the array makes the parent throw JSONException; here it is logged and null
     * comes back, so callers must check for null rather than catch.
     */
    @Override
    public Object get(int index) {
        try {
            return super.get(index);
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for an out-of-range index or for an element that is not an object, such as a
     * string, number or array, because the thrown JSONException is caught below. Writing the
     * converted copy back with put means edits to the returned object are seen in this array on
     * later reads.
     */
    public BwmJsonObject getJsonObjectWrap(int index) {
        try {
            Object object = this.get(index);
            if (object instanceof BwmJsonObject) {
                return (BwmJsonObject)object;
            } else if (object instanceof JSONObject) {
                BwmJsonObject jsonObject = new BwmJsonObject(BwmJsonUtil.toJsonString(object));
                this.put(index, jsonObject);
                return jsonObject;
            } else {
                throw new JSONException("JSONArray[" + index + "] is not a BwmJsonObject.", null);
            }
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * Same pattern as getJsonObjectWrap for nested arrays: a plain JSONArray element is replaced
     * in place by a re-parsed BwmJsonArray, and anything else gives null.
     */
    public BwmJsonArray getJsonArrayWrap(int index) {
        try {
            Object object = this.get(index);
            if (object instanceof BwmJsonArray) {
                return (BwmJsonArray)object;
            } else if (object instanceof JSONArray) {
                BwmJsonArray array = new BwmJsonArray(BwmJsonUtil.toJsonString(object));
                this.put(index, array);
                return array;
            } else {
                throw new JSONException("JSONArray[" + index + "] is not a BwmJsonArray.", null);
            }
        } catch (JSONException e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    public String toJsonString() {
        return BwmJsonUtil.toJsonString(this);
    }
}
