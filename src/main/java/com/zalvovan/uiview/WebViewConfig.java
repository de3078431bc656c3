package com.zalvovan.uiview;

import org.json.JSONObject;

/**
 * The web view's options; a missing option keeps its default.
 */
public class WebViewConfig {

    private String title = "";

    public WebViewConfig update(JSONObject json) {
        title = json.optString("title", title);
        return this;
    }

    public String getTitle() {
        return title;
    }
}
