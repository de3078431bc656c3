/*
 * Callback that receives each web view state change with its result.
 */
package com.zalvovan.uiview;

public interface OnWebViewEventListener {
    void onEvent(WebViewState webViewState, WebViewResult webViewResult);
}
