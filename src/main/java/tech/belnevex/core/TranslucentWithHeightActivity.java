/*
 * Hosts one Weex page inside a FrameLayout whose height, screen security, status bar and
 * navigation bar come from the parameters of the MADContext that ContextPool holds for this
 * activity. onCreate resolves the bundle URI, applies the window settings and hands the URL to
 * loadBundle. loadBundle retries every second until WXSDKEngine is initialized, then renderBundle
 * builds a fresh WXSDKInstance whose render callbacks come back to this class. reload also shows a
 * placeholder image, read from the assets or downloaded, which stays until onRenderSuccess or
 * onException clears pageLoading and removes it. releaseResources runs from onStop when finishing
 * and from onDestroy, and lifecycle events are forwarded to the current instance.
 */
package tech.belnevex.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import ly.count.android.sdk.Countly;

import tech.belnevex.core.reload.Reloadable;
import tech.belnevex.core.glide.ImageLoadListener;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.statusbar.StatusBarManager;
import tech.belnevex.core.utils.AndroidBug5497Workaround;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.NumberParser;
import tech.belnevex.core.weexsupport.cache.PlaceHolderImageProcessor;

public class TranslucentWithHeightActivity extends AppCompatActivity implements Handler.Callback, IWXRenderListener, WXSDKInstance.NestedInstanceInterceptor, Reloadable, ImageLoadListener {
        /**
         * Root view passed to setContentView; every RenderContainer and Weex root view is added
         * here, and it is set to null in releaseResources.
         */
        private ViewGroup contentContainer;
        /**
         * The current Weex instance; renderBundle destroys the previous one before replacing it,
         * so only one instance gets lifecycle forwarding.
         */
        private WXSDKInstance wxInstance;
        /**
         * Starts as the intent data and is overwritten in onCreate whenever the context supplies a
         * path.
         */
        private Uri bundleUri;
        /**
         * Per-activity context from ContextPool that supplies every "x-" parameter read here; set
         * to null in releaseResources.
         */
        private ContextPool.MADContext madContext;

        /**
         * Stays true until rendering succeeds or fails; the placeholder is drawn only while it is
         * true, which also covers an image response that arrives late.
         */
        private boolean pageLoading = true;



    /**
     * Only logs; nested instances get no extra setup.
     */
    @Override
    public void onCreateNestInstance(WXSDKInstance parentInstance, NestedContainer container) {
        MADPLogger.d(TranslucentWithHeightActivity.class.getSimpleName(), "Nested Instance created.");
    }


    /**
     * Schedules the loadBundle retries; releaseResources calls cancel(null) on it so no retry
     * fires after teardown.
     */
    private DelayedRunner taskRunner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before loadBundle below, because that call may schedule a retry on it.
        taskRunner = new DelayedRunner();

        Bundle bundle = getIntent().getExtras();
        bundleUri = this.getIntent().getData();

        // The context is looked up by this activity; if none is registered the activity closes
        // before any view is built.
        madContext = ContextPool.sharedPool().get(this);

        if (madContext == null) {
            MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--无法载入该功能:[ctx=null,path=" + (bundle == null ? null : bundle.getString("__Path")) + " ,name=" + (bundle == null ? null : bundle.getString("__Name")));
            finish();
            return;
        }

        String bundleUrl = madContext.getPath();
        MADPLogger.i(TranslucentWithHeightActivity.class.getSimpleName(), "bundleUrl==" + bundleUrl);

        if (bundleUrl != null) {
            // The context path takes precedence, so the intent data is used only when getPath
            // returns null.
            bundleUri = Uri.parse(bundleUrl);
        }
        if (bundleUri == null) {
            MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--无法载入该功能:[mUri=null,path=" + bundle.getString("__Path") + " ,name=" + bundle.getString("__Name"));
            finish();
            return;
        }

        // Created before applyHeightScale, which sets layout params on this container.
        contentContainer = new FrameLayout(this);


        // FLAG_SECURE is applied before the content view is set.
        applySecureFlag();

        applyHeightScale();
        applyStatusBarStyle();

        setContentView(contentContainer);



        // The first load shows no placeholder; only reload calls processPlaceholderImage before
        // loading.
        loadBundle(bundleUri.toString());

        /** Countly 相关 */
        Countly.onCreate(this);


        MADPLogger.d("Magician--[onCreate]--activity:" + this);

        // Installs the keyboard-resize workaround only when x-fixedHeight is exactly "yes".
        if ("yes".equals(madContext.getParam("x-fixedHeight"))) {

            AndroidBug5497Workaround.install(this, 0);
        }
    }


    /**
     * The placeholder ImageView and the image processor get the activity through this reference.
     */
    private WeakReference<TranslucentWithHeightActivity> activityRef = new WeakReference<>(this);

    /**
     * Shrinks the container by the x-heightScale percentage; e.g. "30%" with heightPixels 2000
     * gives scale 0.30 and a height of (int)(2000 * 0.70) = 1400.
     */
    private void applyHeightScale() {

        String scaleString = madContext.getParam("x-heightScale");

        // An empty or missing parameter leaves the container at its default layout params.
        if (!TextUtils.isEmpty(scaleString)) {

                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    double scale = 0;
                    try {
                        // The "%" sign is stripped first, so "30" and "30%" give the same result;
                        // a non-numeric value throws, is logged, and the layout is left unchanged.
                        scale = Double.parseDouble(scaleString.replace("%","")) * 0.01;
                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (screenHeight * (1 - scale)));
                        contentContainer.setLayoutParams(layoutParams);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        MADPLogger.d("TranslucentWithHeightActivity--[processXContainerHeight]-- x-heightScale:"+scaleString+" scale:"+screenHeight +", ex:"+ex.getMessage());
                    }
        }
    }


    // Shows a placeholder image, from the assets or downloaded, until the page has rendered.
    private void processPlaceholderImage() {


        // The view is added before any image is known, so it covers the page even when both image
        // branches below end up showing nothing.
        addPlaceholderView();

        // An asset name takes precedence; the URL parameters are read only when
        // x-placeholderImageName is empty.
        if (!TextUtils.isEmpty(madContext.getParam("x-placeholderImageName"))) {

            try {

                InputStream is = getResources().getAssets().open(madContext.getParam("x-placeholderImageName"));
                // The whole asset is read into one array sized by available().
                byte[] bitmap = new byte[is.available()];
                is.read(bitmap);
                is.close();



                MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--processPlaceHolderImage:start process assets placeHolderImage,pageloading:"+pageLoading);
                // The image is skipped if the page already finished rendering while the asset was
                // being read.
                if (pageLoading) {
                    PlaceHolderImageProcessor.showImageWithLogo(this, placeholderView, bitmap, madContext.getParam("x-placeholderImageName"), madContext.getParam("x-placeholderImageWidth"), madContext.getParam("x-placeholderImageHeight"),
                            madContext.getParam("x-placeholderLogoBottomMarginDP"), madContext.getParam("x-placeholderIsLogo"), madContext.getParam("x-placeholderLogoWidthDP"), madContext.getParam("x-placeholderLogologoHeighDP"));

                }
            } catch (FileNotFoundException ex) {
                MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--processPlaceHolderImage:file not found in assets , ex:" + ex.getMessage());
            } catch (Exception ex) {
                MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--processPlaceHolderImage::read assets file fail, ex :" + ex.getMessage());
            }
        } else {

            // The remote branch runs only when an image URL or a logo URL is configured.
            if (!TextUtils.isEmpty(madContext.getParam("x-placeholderImage")) || !TextUtils.isEmpty(madContext.getParam("x-placeholderLogo"))) {

                MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--x-placeholderImage:" + madContext.getParam("x-placeholderImage"));


                String placeholderUrl = null;

                // The logo is used only when x-placeholderLogo is set and x-placeholderIsLogo is
                // exactly "true"; e.g. a logo with isLogo "false" falls back to
                // x-placeholderImage, which may be empty.
                if (!TextUtils.isEmpty(madContext.getParam("x-placeholderLogo"))) {
                    if ("true".equals(madContext.getParam("x-placeholderIsLogo"))) {
                        placeholderUrl = madContext.getMappedUrl(madContext.getParam("x-placeholderLogo"));
                    } else {
                        placeholderUrl = madContext.getMappedUrl(madContext.getParam("x-placeholderImage"));
                    }
                } else {
                    placeholderUrl = madContext.getMappedUrl(madContext.getParam("x-placeholderImage"));
                }

                MADPLogger.d("TranslucentWithHeightActivity--[onCreate]--x-placeholderImage:getMappedUrl:" + placeholderUrl);

                // An empty mapped URL means no request, and the placeholder view stays empty until
                // rendering ends.
                if (!TextUtils.isEmpty(placeholderUrl)) {
                    // The task is kept so releaseResources can cancel it if it is still running.
                    placeholderRequest = CSIIHttpUtils.getInstance().requestGetByte(placeholderUrl, new HttpResultCallback() {
                        @Override
                        public void onResponse(Object response) {

                            if (response != null) {
                                byte[] bitmap = (byte[]) response;


                                if (bitmap == null || bitmap.length < 0 || madContext == null) {
                                    return;
                                }

                                System.out.println("response = [" + response + "] length:" + bitmap.length);


                                MADPLogger.d("TranslucentWithHeightActivity--[onHttpFinish]--x-placeholderImage:[" + 200 + "]");

                                // The response can arrive after rendering finished; then it is
                                // only logged and nothing is drawn.
                                if (pageLoading) {
                                    String imageName = null;

                                    // This makes the same logo-or-image choice as above, but
                                    // passes the raw parameter rather than the mapped URL as the
                                    // image name.
                                    if (!TextUtils.isEmpty(madContext.getParam("x-placeholderLogo")) && "true".equals(madContext.getParam("x-placeholderIsLogo"))) {
                                        imageName = madContext.getParam("x-placeholderLogo");

                                    } else {
                                        imageName = madContext.getParam("x-placeholderImage");

                                    }

                                    PlaceHolderImageProcessor.showImageWithLogo(activityRef.get(), placeholderView,
                                            bitmap, imageName, madContext.getParam("x-placeholderImageWidth"), madContext.getParam("x-placeholderImageHeight")
                                            , madContext.getParam("x-placeholderLogoBottomMarginDP"), madContext.getParam("x-placeholderIsLogo"), madContext.getParam("x-placeholderLogoWidthDP"), madContext.getParam("x-placeholderLogologoHeighDP"));


                                    MADPLogger.d("TranslucentWithHeightActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");

                                } else {
                                    MADPLogger.d("TranslucentWithHeightActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap 页面已经加载完成");
                                }
                            }
                        }

                        @Override
                        public void onException(int errorCode, Throwable throwable) {
                            MADPLogger.d("TranslucentWithHeightActivity--[onHttpFinish]--x-placeholderImage:get image failed errorcode:" + errorCode+",msg:"+throwable.getMessage());
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the placeholder inside the window content; it is set on the ImageView when the view is
     * first created, and removal looks the view up by the current value.
     */
    private Object placeholderTag = new Object();
    private ImageView placeholderView;
    private HttpRequestTask placeholderRequest;


    private void addPlaceholderView() {


        // One ImageView is created lazily and reused across reloads.
        if (placeholderView == null) {

            placeholderView = new ImageView(activityRef.get());
            placeholderView.setTag(placeholderTag);

        }

        // The view goes into the window's android.R.id.content rather than contentContainer, so it
        // overlays the page and is not removed by contentContainer.removeAllViews.
        ViewGroup contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.addView(placeholderView);
    }

    private void removePlaceholderView() {

        ViewGroup view = getWindow().getDecorView().findViewById(android.R.id.content);
        // Removal happens only when a view with the tag is found, so calling this with no
        // placeholder attached does nothing.
        View imgView = view.findViewWithTag(placeholderTag);
        if (null != imgView) {
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            view.removeView(placeholderView);
        }
    }

    private void applySecureFlag() {
        // Either the page parameter x-secure or the securely stored client-secure value set to
        // "yes" turns on FLAG_SECURE, which blocks screenshots and screen recording of this
        // window.
        if ("yes".equals(madContext.getParam("x-secure")) || "yes".equals(madContext.secureGetString("client-secure"))) {

            MADPLogger.d("client-secure " + madContext.secureGetString("client-secure"));

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        MADPLogger.d( "Magician--[onStart]--activity:" + this);


        if (madContext != null) {
            MADPLogger.d( "Magician--[onStart]--ctx:" + madContext);


            // Countly tracking needs both x-funcName and x-funcType; onStop makes the matching
            // onStop call under the same condition.
            if (!TextUtils.isEmpty(madContext.getParam("x-funcName")) && !TextUtils.isEmpty(madContext.getParam("x-funcType"))) {

                MADPLogger.d( "Magician--[onStart]--x-funcName:" + madContext.getParam("x-funcName") + " ,x-funcType:" + madContext.getParam("x-funcType"));

                if (Countly.sharedInstance().isInitialized()) {
                    Countly.sharedInstance().onStart(this, this.getClass().getSimpleName(), madContext.getParam("x-funcName"), madContext.getParam("x-funcType"));
                } else {
                    MADPLogger.d( "Magician--[onStart]--" + "Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }
            }
        }
    }

    /**
     * Load JS from service.
     */
    private void loadBundle(final String url) {
        // Polls once a second for as long as the engine is uninitialized; each retry calls
        // loadBundle again with the same URL.
        if (!WXSDKEngine.isInitialized()) {
            MADPLogger.d(TranslucentWithHeightActivity.class.getSimpleName(), "loadWXfromService() wait WXSDKEngine init complete...");
            taskRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBundle(url);
                }
            }, 1000);
        } else {
            renderBundle(url);
        }
    }

    @Override
    public void reload() {
        // Shows the placeholder first, then reloads the same bundle through the same polling path
        // as onCreate.
        // The placeholder is detached first, in case the last render has not removed it yet, and
        // pageLoading is set again so that its image is drawn.
        if (bundleUri != null) {
            removePlaceholderView();
            pageLoading = true;
            processPlaceholderImage();
            loadBundle(bundleUri.toString());
        }
    }

    /**
     * Rnder JS
     */
    private void renderBundle(String bundleUrl) {
        // Destroying the old instance first stops it from receiving the lifecycle events forwarded
        // below; its views leave contentContainer with it.
        if (wxInstance != null) {
            wxInstance.destroy();
            contentContainer.removeAllViews();
        }
        RenderContainer container = new RenderContainer(this);

        contentContainer.addView(container);

        wxInstance = new WXSDKInstance(this);
        wxInstance.setRenderContainer(container);
        wxInstance.registerRenderListener(this);

        wxInstance.setNestedInstanceInterceptor(this);

        wxInstance.setBundleUrl(bundleUrl);
        wxInstance.setTrackComponent(true);
        // onActivityCreate is called before renderByUrl; with APPEND_ASYNC the result arrives
        // later through onViewCreated, onRenderSuccess or onException.
        wxInstance.onActivityCreate();
        wxInstance.renderByUrl(
                TranslucentWithHeightActivity.class.getSimpleName(),
                bundleUrl,
                null,
                null,
                WXRenderStrategy.APPEND_ASYNC);
    }


    /**
     * No messages are handled; returning false leaves them to the Handler's own handling.
     */
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    protected void onDestroy() {
        MADPLogger.d("TranslucentWithHeightActivity--[onDestroy]--activity:" +this);
        super.onDestroy();

        // releaseResources may already have run from onStop; the null checks inside let most steps
        // skip a second pass.
        if (isDestroyed()) {
            releaseResources();
        }
    }

    @Override
    public void finish() {
        MADPLogger.d("TranslucentWithHeightActivity--[onDestroy]--activity:" +this);
        super.finish();
    }


    /**
     * @desc 释放资源
     */
    private void releaseResources() {
        MADPLogger.d("TranslucentWithHeightActivity--[releaseResouces]--activity:" + this);

        // The context is removed from the pool first, so later lookups for this activity return
        // null.
        ContextPool.sharedPool().remove(this);

        if (placeholderRequest != null) {
            // Only a task that has not finished is cancelled, with interruption allowed; the field
            // is cleared either way.
            if (placeholderRequest != null && placeholderRequest.getStatus() != AsyncTask.Status.FINISHED) {
                placeholderRequest.cancel(true);
            }
            placeholderRequest = null;
        }

        if (taskRunner != null) {
            // Drops any pending loadBundle retry so it cannot render into a torn-down activity.
            taskRunner.cancel(null);

        }

        if (null != contentContainer) {
            contentContainer.removeAllViews();

            contentContainer = null;
        }

        if (wxInstance != null) {

            // The instance is detached from this activity (listener and interceptor set to null)
            // before being destroyed, so no callback reaches the released views.
            wxInstance.onActivityDestroy();
            wxInstance.registerRenderListener(null);
            wxInstance.setNestedInstanceInterceptor(null);
            wxInstance.destroy();
            wxInstance = null;
        }
        // Undoes the StatusBarManager setup made in applyStatusBarStyle.
        StatusBarManager.with(this).destroy();

        if (madContext != null) {

            // Clears the context's reference to this activity before dropping the context itself.
            if (madContext.mActivity != null) {
                madContext.mActivity = null;
            }

            madContext = null;
        }
    }




    @Override
    public void onBackPressed() {
        // The Weex page handles back first; only when it does not consume it does
        // madContext.finish close the function, and super.onBackPressed is never called.
        if (wxInstance != null) {
            if (!wxInstance.onBackPressed()) {
                madContext.finish();
                return;
            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wxInstance != null) {
            wxInstance.onActivityResume();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (wxInstance != null) {
            wxInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (wxInstance != null) {
            wxInstance.onActivityResult(requestCode, resultCode, data);
        }


    }

    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {
        MADPLogger.d( "into--[onViewCreated]");

        if (view == null) view = null;


        // The view is added only if it has no parent yet, so a view already placed in a container
        // is not added twice.
        if (view.getParent() == null) {
            contentContainer.addView(view);
        }

        contentContainer.requestLayout();
        MADPLogger.d("WARenderListener", "onViewCreated");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRenderSuccess");

        // pageLoading is cleared before removal so a late placeholder response does not draw the
        // image again.
        pageLoading = false;

        removePlaceholderView();
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRefreshSuccess");

    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {

        // Failure also ends loading, so the placeholder is removed just as on success.
        pageLoading = false;

        removePlaceholderView();
        MADPLogger.d("WARenderListener", "onException errCode:" + errCode + " Render ERROR:" + msg);


        // Only this exact message text opens the blocking dialog; any other error is only logged.
        if ("通讯异常,证书不合法".equals(msg)) {
            if (AppManagerDelegate.getInstance().currentActivity() != null) {
                // The dialog is built on the activity AppManagerDelegate reports as current, which
                // may not be this one.
                AlertDialog.Builder builder = new AlertDialog.Builder(AppManagerDelegate.getInstance().currentActivity(), R.style.ErrorDialogTheme);
                builder.setTitle("错误");
                builder.setMessage(msg);
                builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManagerDelegate.getInstance().exitApp();
                    }
                });
                AlertDialog dialogMsg = builder.create();
                // The dialog cannot be dismissed by back or an outside tap; its only button exits
                // the app.
                dialogMsg.setCancelable(false);
                dialogMsg.setCanceledOnTouchOutside(false);
                dialogMsg.show();

                // Size is set after show(): width is 85% of the display, e.g. 1080 px gives
                // (int)(1080 * 0.85) = 918, and height wraps the content.
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

                Window dialogWindow = dialogMsg.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.width = (int) (display.getWidth() * 0.85);

                dialogWindow.setAttributes(lp);

            }
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (wxInstance != null) {
            wxInstance.onActivityPause();
        }


    }


    @Override
    protected void onStop() {

        MADPLogger.d("Magician--[onStop]--activity:" + this);

        if (madContext != null) {
            MADPLogger.d("Magician--[onStop]--ctx:" + madContext);


            // Mirrors the Countly start condition in onStart, so tracking starts and stops for the
            // same pages.
            if (!TextUtils.isEmpty(madContext.getParam("x-funcName")) && !TextUtils.isEmpty(madContext.getParam("x-funcType"))) {
                MADPLogger.d("Magician--[onStop]--x-funcName:" + madContext.getParam("x-funcName") + " ,x-funcType:" + madContext.getParam("x-funcType"));

                if (Countly.sharedInstance().isInitialized()) {
                    Countly.sharedInstance().onStop(this.getClass().getSimpleName(), madContext.getParam("x-funcName"), madContext.getParam("x-funcType"));
                } else {
                    MADPLogger.d("Magician--[onStop]--" + "Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }
            }
        }

        // Resources are released here while finishing, before onDestroy runs.
        super.onStop();

        if (this.isFinishing()) {
            releaseResources();
        }

    }

    private void applyStatusBarStyle() {

        StatusBarManager manager = StatusBarManager.with(this);

        if ("yes".equals(madContext.getParam("x-navigationBarEnable"))) {
            manager.navigationBarEnable(true);

            manager.navigationBarColor(madContext.getParam("x-navigationBarColor"));

            // An unparsable or missing alpha falls back to 0f.
            manager.navigationBarAlpha(NumberParser.parseFloat(madContext.getParam("x-navigationBarAlpha"), 0f));

        } else {
            manager.navigationBarEnable(false);
        }

        // Keeps space for the status bar so the content is laid out below it.
        manager.fitsSystemWindows(true);  //must show status bar for a height

        // Only "yes" gives a transparent, hidden status bar; any other value gives a visible white
        // one.
        if ("yes".equals(madContext.getParam("x-fullscreen"))) {


            manager.transparentStatusBar();
            manager.statusBarVisible(false);

        } else {

            manager.statusBarColor("#ffffff");
            manager.statusBarVisible(true);

        }
        // Only "no" selects light status-bar text; a missing value gives dark text.
        if ("no".equals(madContext.getParam("x-statusBarDarkFont"))) {

            manager.statusBarFontColor("#ffffff");
            manager.statusBarDarkFont(false, 0.2f);
        } else {
            manager.statusBarFontColor("#000000");
            manager.statusBarDarkFont(true, 0.2f);
        }

        // Nothing configured above takes effect until apply is called.
        manager.apply();
    }

    /**
     * Only changes the tag that removePlaceholderView searches for; an ImageView created earlier
     * keeps its original tag.
     */
    @Override
    public void setPlaceholderTag(Object tag) {
        placeholderTag = tag;

    }
}
