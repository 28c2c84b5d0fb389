/*
 * Implemented by the host app to draw its own close area on a screen's right bar. The screen
 * empties the bar's close container and hands it over; the template fills it and sets its own
 * click handling.
 */
package tech.belnevex.core.customview;

import android.app.Activity;
import android.widget.LinearLayout;

import tech.belnevex.core.ContextPool;

public interface IMADPCustomViewTemplate {

    void customCloseContainerChildView(Activity activity, ContextPool.MADContext context, LinearLayout closeContainer);
}
