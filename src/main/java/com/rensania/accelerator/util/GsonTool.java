/*
 * Turns JSON text into objects, by Class or by generic Type, and turns objects back into JSON with
 * one Gson instance. Any Gson exception is logged through LogUtis with the target or method name
 * and becomes a null result.
 */
package com.rensania.accelerator.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Gson 解析工具
 * Every parse gives null on null, empty or bad input instead of throwing.
 */
public class GsonTool {

    private final Gson gson = new Gson();

    public <T> T parseResultJson(String json, Class<T> cls) {
        // Text that is only whitespace counts as empty, so Gson is never called for it.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            LogUtis.e("GsonTool", cls.getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * This overload takes a full Type, so generic targets keep their type arguments.
     */
    public <T> T parseResultJson(String json, Type type) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            LogUtis.e("GsonTool", type + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The result is cast to List<T> without a check, so the Type must describe a list type.
     */
    public <T> List<T> parseResultJsonArray(String json, Type type) {
        return parseResultJson(json, type);
    }

    public String toJson(Object obj) {
        try {
            return gson.toJson(obj);
        } catch (Exception e) {
            LogUtis.e("GsonTool", "toJson: " + e.getMessage());
            return null;
        }
    }
}
