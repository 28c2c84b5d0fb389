/*
 * A dialog that cannot be cancelled by the user. It uses its own style and inflates
 * madp_resindexing_dialog, then keeps a reference to the layout's MADPCircleView so the view can
 * be hidden whenever the dialog closes. The reference exists only after onCreate has run, so
 * dismiss and cancel check it for null. dpToPx is a static helper that converts dp to pixels with
 * TypedValue and truncates the result.
 */
package tech.belnevex.core.resindex;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import tech.belnevex.core.R;

/**
 * 资源获取弹窗
 */


public class ResourceIndexingDialog extends Dialog {
    MADPCircleView loadingView;

    public ResourceIndexingDialog(Context context) {
        super(context, R.style.MAD_ResouurceIndexingProgressDialog);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.madp_resindexing_dialog);
        // Together these block both the back key and outside taps, so the dialog closes only when
        // code calls dismiss or cancel.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        findLoadingView();
    }

    private void findLoadingView() {
        loadingView = (MADPCircleView) findViewById(R.id.loadingView);
    }

    @Override
    public void dismiss() {
        // Null until onCreate has run, for example when dismiss is called on a dialog that was
        // never shown.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        super.dismiss();
    }

    @Override
    public void cancel() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        super.cancel();
    }

    public static int dpToPx(Context context, float dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
    }
}
