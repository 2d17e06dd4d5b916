package com.rensania.accelerator.bean;

import com.google.gson.JsonElement;
import com.rensania.accelerator.util.GsonTool;

import java.io.Serializable;
import java.lang.reflect.Type;

/**
 * 接口map基层类 */

public class BaseEntity<DATA> implements Serializable {

    //数据
    private JsonElement info;
    private String status;
    private String msg;
    /**
     * This parser is static, so every instance shares the same one.
     */
    private static final GsonTool gsonTool = new GsonTool();

    /**
     * 获取状态码
     *
     * @return 状态码
     */
    public String getCode() {
        return status;
    }

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public String getMsg() {
        return msg;
    }

    /**
     * 获取JsonElement结构数据
     *
     * @return 原始数据
     */
    public JsonElement getRawData() {
        return info;
    }


    /**
     * 解析json成对象
     *
     * @param type DATA的类型，如 {@code new TypeToken<List<GameData>>(){}.getType()}
     * @return 解析结果
     */
    public DATA getBeanObject(Type type) {
        // Missing info yields null without any parsing.
        if (info == null) {
            return null;
        }
        // Info is turned back into JSON text and parsed again on every call; nothing is cached.
        return gsonTool.parseResultJson(info.toString(), type);
    }
}
