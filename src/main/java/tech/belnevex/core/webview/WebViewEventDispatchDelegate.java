/*
 * Holds back view appear, disappear and back events for a web view until an injection flag is set,
 * then forwards them to one EventDispatchCallback. The latest appear status is remembered, so an
 * appear that arrived before injection is delivered once setInjectStatus(true) is called.
 * Disappear and back events that arrive early are only logged and dropped. destroy returns
 * everything to the starting state and drops the callback.
 */
package tech.belnevex.core.webview;

import tech.belnevex.core.utils.MADPLogger;

public class WebViewEventDispatchDelegate {

    public static final int VIEW_APPEAR = 0;

    public static final int VIEW_DISAPPEAR = 1;

    /**
     * -1 means no status has been reported yet; setInjectStatus only reacts when this equals
     * VIEW_APPEAR.
     */
    private int viewAppearStatus = -1;

    private boolean injectStatus;

    private EventDispatchCallback eventCallback;

    public void setEventCallback(EventDispatchCallback callback) {
        eventCallback = callback;
    }

    public void setInjectStatus(boolean status) {
        MADPLogger.d("WebViewEventDispatchDelegate", "setInjectStatus::status: " + status);
        injectStatus = status;
        // Replays a pending appear: setViewAppearStatus(VIEW_APPEAR) followed by
        // setInjectStatus(true) fires onAppear once here. Calling it again with true while
        // still appeared fires it again.
        if (injectStatus && viewAppearStatus == VIEW_APPEAR && eventCallback != null) {
            eventCallback.onAppear();
        }
    }

    public boolean getInjectStatus() {
        return injectStatus;
    }

    public void setViewAppearStatus(int status) {
        viewAppearStatus = status;
        // The status is stored before the switch, so values other than 0 and 1 are kept but
        // dispatch nothing.
        switch (status) {
            case VIEW_APPEAR:
                if (injectStatus) {
                    if (eventCallback != null) {
                        eventCallback.onAppear();
                    }
                } else {
                    MADPLogger.d("WebViewEventDispatchDelegate", "WebViewEventDispatchDelegate::setViewAppearStatus::VIEW_APPEAR:waiting contextJS inject Success");
                }

                break;
            case VIEW_DISAPPEAR:
                if (injectStatus) {
                    if (eventCallback != null) {
                        eventCallback.onDisappear();
                    }
                } else {
                    MADPLogger.d("WebViewEventDispatchDelegate", "WebViewEventDispatchDelegate::setViewAppearStatus::VIEW_DISAPPEAR:waiting contextJS inject Success");
                }

                break;
        }
    }

    public void eventBack() {
        if (injectStatus) {
            if (eventCallback != null) {
                eventCallback.onBackEvent();
            }
        } else {
            MADPLogger.d("WebViewEventDispatchDelegate", "WebViewEventDispatchDelegate::eventBack::waiting contextJS inject Success");
        }
    }

    public void destroy() {
        injectStatus = false;
        viewAppearStatus = -1;
        eventCallback = null;
        MADPLogger.d("WebViewEventDispatchDelegate", "WebViewEventDispatchDelegate::destroy");
    }
}
