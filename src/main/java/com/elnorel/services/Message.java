package com.elnorel.services;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A push message: who sends it, its text, what it asks the application to do (instruction 1 to
 * 4) and the addresses of its web page and icon.
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private int id;
    private String from = "";
    private String text = "";
    private int instruction;
    private String url = "";
    private String iconUrl = "";

    public Message(int id) {
        this.id = id;
    }

    /**
     * Reads the fields from the JSON of the message; missing ones keep their values.
     */
    public void setJSON(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        id = jsonObject.optInt("id", id);
        from = jsonObject.optString("from", from);
        text = jsonObject.optString("text", text);
        instruction = jsonObject.optInt("instruction", instruction);
        url = jsonObject.optString("url", url);
        iconUrl = jsonObject.optString("iconUrl", iconUrl);
    }

    public int getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getText() {
        return text;
    }

    public int getInstruction() {
        return instruction;
    }

    public String getUrl() {
        return url;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
