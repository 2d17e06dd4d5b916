/*
 * A serializable title and content pair with getters only; nothing in this class assigns either
 * field.
 */
package com.rensania.accelerator.bean;

import java.io.Serializable;

public class PrivacyData implements Serializable{
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
