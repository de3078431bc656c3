package com.zalvovan.uiview;

/**
 * The states the web view passes through.
 */
public enum WebViewState {
    OPENED(1),
    CLOSED(2),
    FAILED(3);

    private final int value;

    WebViewState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
