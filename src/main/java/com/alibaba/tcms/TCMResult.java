/*
 * The reply passed between TCMSService actions and their callers as JSON {"code":..., "data":...}.
 * toString writes it and parse reads it back; code 0 means success.
 */
package com.alibaba.tcms;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TCMSService的应答: code为0表示成功
 */
public class TCMResult<T> {
    private final int code;
    private final T data;

    public TCMResult(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public static TCMResult<String> parse(String text) {
        try {
            JSONObject object = new JSONObject(text);
            // data is optional, so {"code":0} parses to code 0 with null data. A missing or
            // non-integer code throws and ends up in the catch.
            return new TCMResult<String>(object.getInt("code"), object.optString("data", null));
        } catch (JSONException e) {
            // Text that is not JSON is kept as data with code -1; for example, "oops" gives (-1,
            // "oops").
            return new TCMResult<String>(-1, text);
        }
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("code", code);
            // data is stored as a string, so an Integer 5 comes back from parse as "5". Null data
            // leaves the key out.
            object.put("data", data == null ? null : String.valueOf(data));
        } catch (JSONException e) {
            return "";
        }
        return object.toString();
    }
}
