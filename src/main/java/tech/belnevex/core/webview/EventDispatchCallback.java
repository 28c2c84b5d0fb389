/*
 * What WebViewEventDispatchDelegate calls once the page's context API is injected: the screen
 * showing the page dispatches the matching event of window.context to it.
 */
package tech.belnevex.core.webview;

public interface EventDispatchCallback {

    void onAppear();

    void onDisappear();

    void onBackEvent();
}
