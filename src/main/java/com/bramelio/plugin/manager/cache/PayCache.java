/*
 * One process-wide instance holds the options the calling app sets for the current payment, read
 * later by the payment flow; clear returns every field to its starting value. The tests expect
 * version in the mini program's pay path and miniProgramEnvFlag as the type WeChat is asked to
 * open.
 */
package com.bramelio.plugin.manager.cache;

/**
 * What the calling app sets for one payment. Every outcome clears it.
 */
public class PayCache {

    private static final PayCache INSTANCE = new PayCache();

    // 0 means the default theme.
    private int themeId = 0;
    private String version = null;
    private int miniProgramEnvFlag = 0;
    // The trade query's server address, e.g. http://127.0.0.1:8080/query
    private String queryUrl = null;

    private PayCache() {
    }

    public static PayCache getInstance() {
        return INSTANCE;
    }

    public int getThemeId() {
        return themeId;
    }

    public void setThemeId(int themeId) {
        this.themeId = themeId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getMiniProgramEnvFlag() {
        return miniProgramEnvFlag;
    }

    public void setMiniProgramEnvFlag(int miniProgramEnvFlag) {
        this.miniProgramEnvFlag = miniProgramEnvFlag;
    }

    public String getQueryUrl() {
        return queryUrl;
    }

    public void setQueryUrl(String queryUrl) {
        this.queryUrl = queryUrl;
    }

    /**
     * Each value here matches its field's initializer, so a cleared cache is the same as a fresh
     * one.
     */
    public void clear() {
        themeId = 0;
        version = null;
        miniProgramEnvFlag = 0;
        queryUrl = null;
    }
}
