package com.belnemex.yi.bean;

/**
 * The newest version as the server sends it, every field as text.
 */
public class VersionCheckBean {

    /**
     * Gson fills these by name, so a field renamed away from its JSON key stays null.
     */
    private String version_code;
    private String title;
    private String link;
    private String message;
    private String update_level;

    public String getVersion_code() {
        return version_code;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getMessage() {
        return message;
    }

    public String getUpdate_level() {
        return update_level;
    }
}
