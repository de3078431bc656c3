package com.zalvovan.uiview.contents;

/**
 * What the SDK web view shows: the address of its page.
 */
public class Contents {

    private final String url;

    public Contents(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
