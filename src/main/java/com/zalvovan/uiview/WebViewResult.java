package com.zalvovan.uiview;

/**
 * What comes with a web view state: its code (0 unless something failed), message and data.
 */
public class WebViewResult {

    private final int resultCode;
    private final String message;
    private final Object data;

    public WebViewResult(int resultCode, String message, Object data) {
        this.resultCode = resultCode;
        this.message = message;
        this.data = data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
