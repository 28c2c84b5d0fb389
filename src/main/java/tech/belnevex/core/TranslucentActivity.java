/*
 * Hosts one Weex page inside a FrameLayout, using the URL and "x-" options held by the ContextPool
 * entry bound to this activity. onCreate reads that context first and finishes at once if the
 * context or the URL is missing. It then applies window, orientation and status-bar options and
 * shows a placeholder image. It waits for WXSDKEngine before rendering. The shared loading flag
 * and the tagged placeholder ImageView tie the async image download to the render callbacks, which
 * remove the placeholder when rendering succeeds or fails. Lifecycle, permission and result events
 * are forwarded to the current WXSDKInstance, and releaseResources tears everything down once the
 * activity is finishing or destroyed.
 */
package tech.belnevex.core;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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

import ly.count.android.sdk.Countly;

import tech.belnevex.core.reload.Reloadable;
import tech.belnevex.core.glide.ImageLoadListener;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.statusbar.StatusBarManager;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.NumberParser;
import tech.belnevex.core.weexsupport.cache.PlaceHolderImageProcessor;

/**
 * The render-listener callbacks end the placeholder phase. Reloadable exposes reload, and
 * ImageLoadListener supplies setPlaceholderTag.
 */
public class TranslucentActivity extends AppCompatActivity implements Handler.Callback,
        IWXRenderListener, WXSDKInstance.NestedInstanceInterceptor, Reloadable, ImageLoadListener {

    /**
     * Source of the page path and of every "x-" option read below. It is set to null by
     * releaseResources, which is why the download callback checks it before use.
     */
    private ContextPool.MADContext madContext;
    private WXSDKInstance wxInstance;
    private ViewGroup rootLayout;
    /**
     * Stays true until onRenderSuccess or onException. A placeholder image that arrives after
     * either of them is therefore not drawn.
     */
    private boolean loading = true;
    /**
     * Runs the one-second retries of loadBundle and is cancelled in releaseResources.
     */
    private DelayedRunner delayHandler;
    /**
     * Kept so an unfinished placeholder download can be cancelled when the activity is released.
     */
    private HttpRequestTask placeholderRequest;

    /**
     * Identity marker that removePlaceholderView uses to find the placeholder among the content
     * view's children.
     */
    private Object placeholderTag = new Object();

    @Override
    public void onCreateNestInstance(WXSDKInstance wxsdkInstance, NestedContainer nestedContainer) {
        // Nested instances are only logged. No extra setup is done for them.
        MADPLogger.d(TranslucentActivity.class.getSimpleName(), "Nested Instance created.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before loadBundle runs, because loadBundle may post a retry to it straight away.
        delayHandler = new DelayedRunner();

        Bundle bundle = this.getIntent().getExtras();
        // The intent data is only a fallback. A non-null path from the context replaces it below.
        bundleUri = getIntent().getData();
        madContext = ContextPool.sharedPool().get(this);

        // Without a context there are no options or path to use, so the activity closes before any
        // layout or rendering.
        if(madContext == null){
            MADPLogger.d("TranslucentActivity--[onCreate]--无法载入该功能:[ctx=null"
                    + ",path=" + (bundle == null ? null : bundle.getString("__Path"))
                    + " ,name=" + (bundle == null ? null : bundle.getString("__Name")));
            finish();
            return;
        }

        String bundleUrl = madContext.getPath();

        MADPLogger.i(TranslucentActivity.class.getSimpleName(),"bundleUrl=="+bundleUrl);

        // Example: if the context path is a URL and the intent also carries data, the context path
        // wins.
        if(bundleUrl != null){
            bundleUri = Uri.parse(bundleUrl);
        }

        if(bundleUri == null){
            MADPLogger.d("TranslucentActivity--[onCreate]--无法载入该功能:[mUri=null"
                    + ",path=" + bundle.getString("__Path")
                    + " ,name=" + bundle.getString("__Name"));
            finish();
            return;
        }

        // Created before the apply steps because applyWindowStyle sets this layout's params and
        // background.
        rootLayout = new FrameLayout(this);

        // Window flags, orientation and styles are set before setContentView, while the window is
        // still being configured.
        applySecureFlag();

        applyOrientation();

        applyWindowStyle();

        applyStatusBarStyle();

        setContentView(rootLayout);

        // Runs after setContentView, so the placeholder is added to the content view after
        // rootLayout and sits above it.
        showPlaceholder();

        loadBundle(bundleUri.toString());

        Countly.onCreate(this);

        MADPLogger.d("Magician--[onCreate]--activity:"+this);
    }

    /**
     * An asset named by x-placeholderImageName takes priority. Otherwise x-placeholderLogo or
     * x-placeholderImage is downloaded. If none is set, the ImageView stays empty until the render
     * callbacks remove it.
     */
    private void showPlaceholder() {
        // Always attached, even when no image option is set, so that the render callbacks have a
        // view to remove.
        addPlaceholderView();
        if(!TextUtils.isEmpty(madContext.getParam("x-placeholderImageName"))){
            try {
                AssetManager assetManager = getResources().getAssets();
                InputStream ims = assetManager.open(madContext.getParam("x-placeholderImageName"));
                // The whole asset is read into one byte array and handed to
                // PlaceHolderImageProcessor together with the size and logo options.
                byte res[] = new byte[ims.available()];
                ims.read(res);
                ims.close();

                // Skips drawing if rendering already finished while the asset was being read.
                if (loading) {
                    PlaceHolderImageProcessor.showImageWithLogo(this, placeholderView, res
                            , madContext.getParam("x-placeholderImageName")
                            , madContext.getParam("x-placeholderImageWidth")
                            , madContext.getParam("x-placeholderImageHeight")
                            , madContext.getParam("x-placeholderLogoBottomMarginDP")
                            , madContext.getParam("x-placeholderIsLogo")
                            ,madContext.getParam("x-placeholderLogoWidthDP")
                            ,madContext.getParam("x-placeholderLogologoHeighDP")
                    );
                }

            } catch (FileNotFoundException e) {
                // A missing asset is only logged. The empty placeholder remains until rendering
                // ends.
                MADPLogger.d("TranslucentActivity--[onCreate]--processPlaceHolderImage:file not found in assets , ex:" + e.getMessage());
            } catch (Exception e) {
                MADPLogger.d("TranslucentActivity--[onCreate]--processPlaceHolderImage::read assets file fail, ex :" + e.getMessage());
            }
        }else if(!TextUtils.isEmpty(madContext.getParam("x-placeholderImage"))
                || !TextUtils.isEmpty(madContext.getParam("x-placeholderLogo"))){
            MADPLogger.d("TranslucentActivity--[onCreate]--x-placeholderImage:"+madContext.getParam("x-placeholderImage"));
            String image;
            // The logo is chosen only when x-placeholderLogo is set and x-placeholderIsLogo is
            // exactly "true". For example, "yes" falls back to x-placeholderImage.
            if(!TextUtils.isEmpty(madContext.getParam("x-placeholderLogo"))
                    && "true".equals(madContext.getParam("x-placeholderIsLogo"))){
                image = madContext.getMappedUrl(madContext.getParam("x-placeholderLogo"));
            }else{
                image = madContext.getMappedUrl(madContext.getParam("x-placeholderImage"));
            }
            MADPLogger.d("TranslucentActivity--[onCreate]--x-placeholderImage:getMappedUrl:"+image);
            if(!TextUtils.isEmpty(image)){
                // The task is kept in placeholderRequest so that releaseResources can cancel it.
                placeholderRequest = CSIIHttpUtils.getInstance().requestGetByte(image, new HttpResultCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if(response != null && ((byte[])response).length >= 0){
                            // The response may arrive after releaseResources has cleared the
                            // context. In that case it is dropped.
                            if(madContext == null){
                                return;
                            }

                            System.out.println("response = [" + response +"] length:" + ((byte[])response).length);

                            MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:[200]");
                            if(loading){
                                String imageName;
                                // Repeats the selection made above so that the name passed on
                                // matches the bytes that were downloaded.
                                if(!TextUtils.isEmpty(madContext.getParam("x-placeholderLogo"))
                                        && "true".equals(madContext.getParam("x-placeholderIsLogo"))){
                                    imageName = madContext.getParam("x-placeholderLogo");
                                }else{
                                    imageName = madContext.getParam("x-placeholderImage");
                                }
                                PlaceHolderImageProcessor.showImageWithLogo(TranslucentActivity.this
                                        , placeholderView
                                        , (byte[])response
                                        , imageName
                                        ,madContext.getParam("x-placeholderImageWidth")
                                        ,madContext.getParam("x-placeholderImageHeight")
                                        ,madContext.getParam("x-placeholderLogoBottomMarginDP")
                                        ,madContext.getParam("x-placeholderIsLogo")
                                        ,madContext.getParam("x-placeholderLogoWidthDP")
                                        ,madContext.getParam("x-placeholderLogologoHeighDP"));
                                MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");
                            }else{
                                MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap 页面已经加载完成");
                            }
                        }
                    }

                    @Override
                    public void onException(int errorCode, Throwable throwable) {
                        // A failed download is only logged. The placeholder stays without an
                        // image.
                        MADPLogger.d("TranslucentActivity--[onHttpFinish]--x-placeholderImage:get image failed errorcode:" + errorCode + ",msg:" + throwable.getMessage());
                    }
                });
            }

        }
    }

    /**
     * Kept so that reload can render the same page again.
     */
    private Uri bundleUri;
    /**
     * A single ImageView is reused across reloads, so the tag lookup always concerns the same
     * view.
     */
    private ImageView placeholderView;

    private void addPlaceholderView() {
        if (placeholderView == null) {
            placeholderView = new ImageView(this);
            placeholderView.setTag(placeholderTag);
        }
        // android.R.id.content is the parent that setContentView filled with rootLayout.
        ViewGroup windowContentView = getWindow().getDecorView().findViewById(android.R.id.content);
        windowContentView.addView(placeholderView);
    }

    private void removePlaceholderView() {
        ViewGroup windowContentView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Because the view is looked up by tag first, removal does nothing when the placeholder is
        // not attached. This lets both onRenderSuccess and onException call it.
        View view = windowContentView.findViewWithTag(placeholderTag);
        if (view != null) {
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            windowContentView.removeView(placeholderView);
        }
    }

    private void applySecureFlag() {
        // Either the page option or the client-wide secure setting set to "yes" turns on
        // FLAG_SECURE. This keeps the window out of screenshots and non-secure displays.
        if ("yes".equals(madContext.getParam("x-secure")) || "yes".equals(madContext.secureGetString("client-secure"))) {
            MADPLogger.d("client-secure " + madContext.secureGetString("client-secure"));
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);

        }
    }

    private void applyOrientation() {
        //横向功能
        if("yes".equals(madContext.getParam("x-horizontalScreen"))){
            // Landscape is requested only when it is not already the requested orientation.
            if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }else{
            // Portrait is not forced on API 26
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    private void applyWindowStyle() {
        // Branches are tried in order and only the first match applies. For example,
        // x-pluginmodule "full" together with x-transparent "yes" takes the x-transparent branch,
        // which has the same effect.
        if("bottom".equals(madContext.getParam("x-pluginmodule"))){
            //从底部浮出
            WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            // The panel spans the full width and 60% of the display height, truncated. For
            // example, a height of 1919 gives 1151.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,(int)(height * 0.6));
            params.gravity = Gravity.BOTTOM;
            rootLayout.setLayoutParams(params);
            rootLayout.setBackgroundColor(Color.WHITE);
            // Dims whatever lies behind the floating panel to half brightness.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.5f);
        } else if("top".equals(madContext.getParam("x-pluginmodule"))){
            //从顶部浮出
            WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            int width = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,(int)(height * 0.6));
            params.gravity = Gravity.TOP;
            rootLayout.setLayoutParams(params);
            rootLayout.setBackgroundColor(Color.WHITE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getWindow().setDimAmount(0.5f);
        } else if("transparent".equals(madContext.getParam("x-pluginmodule"))){
            // Both the root layout and the window background are cleared, so neither paints a
            // colour.
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }else if("yes".equals(madContext.getParam("x-transparent"))){
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }else if("full".equals(madContext.getParam("x-pluginmodule"))){
            //全面屏
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }else {
            // With no matching option, both the page and the window background are white.
            rootLayout.setBackgroundColor(Color.WHITE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }


    @Override
    protected void onStart(){
        super.onStart();
        MADPLogger.d("Magician--[onStart]--activity:"+this);
        if(madContext != null){
            MADPLogger.d("Magician--[onStart]--ctx:"+madContext);
            // Analytics are reported only when both x-funcName and x-funcType are non-empty.
            // onStop applies the same test.
            if(!TextUtils.isEmpty(madContext.getParam("x-funcName"))
                    && !TextUtils.isEmpty(madContext.getParam("x-funcType"))){
                MADPLogger.d("Magician--[onStart]--x-funcName:"+madContext.getParam("x-funcName")  + " ,x-funcType:"+madContext.getParam("x-funcType"));

                if(Countly.sharedInstance().isInitialized()){
                    Countly.sharedInstance().onStart(this,getClass().getSimpleName(),madContext.getParam("x-funcName"),madContext.getParam("x-funcType"));
                }else{
                    MADPLogger.d("Magician--[onStart]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }

            }
        }
    }

    private void loadBundle(final String bundleUrl) {
        // Sometimes TranslucentActivity init so fast that WXSDKEngine doesn't
        // complete yet.
        // So we wait until WXSDKEngine's initialized, then create a
        // WXSDKInstance to render a real WeexView.
        if (!WXSDKEngine.isInitialized()) {
            // There is no retry limit. The method re-posts itself every 1000 ms until the engine
            // reports that it is initialized.
            MADPLogger.d(TranslucentActivity.class.getSimpleName(), "loadWXfromService() wait WXSDKEngine init complete...");
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBundle(bundleUrl);
                }
            }, 1000);

        } else {
            renderBundle(bundleUrl);
        }
    }

    @Override
    public void reload() {
        // Shows the placeholder again and goes through the same engine wait before rendering anew.
        // The placeholder is detached first, in case the last render has not removed it yet, and
        // loading is set again so that its image is drawn.
        if (bundleUri != null) {
            removePlaceholderView();
            loading = true;
            showPlaceholder();
            loadBundle(bundleUri.toString());
        }
    }

    private void renderBundle(String bundleUrl) {
        // A previous instance is destroyed, and its views taken out of rootLayout, before a fresh
        // one is created for this URL.
        if (wxInstance != null) {
            wxInstance.destroy();
            rootLayout.removeAllViews();
        }

        // Each render adds a new RenderContainer to rootLayout for the instance to draw into.
        RenderContainer container = new RenderContainer(this);
        rootLayout.addView(container);
        wxInstance = new WXSDKInstance(this);
        wxInstance.setRenderContainer(container);
        // Routes onViewCreated, onRenderSuccess and onException back to this activity.
        wxInstance.registerRenderListener(this);
        wxInstance.setNestedInstanceInterceptor(this);
        wxInstance.setBundleUrl(bundleUrl);
        wxInstance.setTrackComponent(true);

        // The instance is told that the activity was created before rendering starts. Later
        // lifecycle events are forwarded by the overrides below.
        wxInstance.onActivityCreate();
        // The page is fetched and rendered asynchronously under this class's simple name, with no
        // options and no initial data.
        wxInstance.renderByUrl(TranslucentActivity.class.getSimpleName(), bundleUrl, null, null,
                WXRenderStrategy.APPEND_ASYNC);

    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false reports every message as not handled by this callback.
        return false;
    }

    @Override
    protected void onDestroy() {

        MADPLogger.d("TranslucentActivity--[onDestroy]--activity:"+this);

        super.onDestroy();

        // Resources are released only once the activity is really destroyed. onStop may already
        // have released them when finishing, and the nulled fields then skip most steps.
        if(isDestroyed()){
            releaseResources();
        }
    }

    @Override
    public void finish(){


        MADPLogger.d("TranslucentActivity--[finish]--activity:"+this);

        super.finish();
    }

    /**
     * Steps in order: drop the pool entry, cancel the download and the retries, clear views, tear
     * down the Weex instance, release the status bar, and detach the context.
     */
    private void releaseResources(){


        MADPLogger.d("TranslucentActivity--[releaseResouces]--activity:"+this);

        ContextPool.sharedPool().remove(this);

        if (placeholderRequest != null) {
            if (placeholderRequest != null && placeholderRequest.getStatus() !=  AsyncTask.Status.FINISHED) {
                // Passing true interrupts the download task if it is running.
                placeholderRequest.cancel(true);
            }
            placeholderRequest = null;
        }

        if(delayHandler != null){
            delayHandler.cancel(null);
        }

        if (rootLayout != null) {
            // Views are removed before the layout reference is dropped, so no container stays
            // attached to it.
            rootLayout.removeAllViews();
            rootLayout = null;

        }

        if (wxInstance != null) {
            wxInstance.onActivityDestroy();
            // The listener and interceptor are detached before destroy, so no callback reaches an
            // activity whose rootLayout is now null.
            wxInstance.registerRenderListener(null);
            wxInstance.setNestedInstanceInterceptor(null);
            wxInstance.destroy();
            wxInstance = null;
        }

        StatusBarManager sb = StatusBarManager.with(this);
        sb.destroy();

        if(madContext != null){
            if(madContext.mActivity != null){
                // Clears the context's reference to this activity before the context itself is
                // dropped here.
                madContext.mActivity = null;
            }
            madContext = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The page gets the first chance to handle back. If it does not consume it,
        // madContext.finish() closes the function. While wxInstance is null, the press is ignored
        // because super is never called.
        if (wxInstance != null && !wxInstance.onBackPressed()) {
            madContext.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wxInstance != null) {
            // Resume, pause, permission results and activity results are all forwarded only while
            // an instance exists.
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
    public void onViewCreated(WXSDKInstance wxsdkInstance, View view) {
        MADPLogger.d("into--[onViewCreated]");
        View rootView = null;
        if (rootView != null) {
            view = rootView;
        }
        // The view is added only when it has no parent yet. Adding a view that is already attached
        // would throw.
        if (view.getParent() == null)
            rootLayout.addView(view);
        rootLayout.requestLayout();
        MADPLogger.d("WARenderListener", "onViewCreated");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRenderSuccess");
        // Ends the placeholder phase. A late image download will no longer be drawn.
        loading = false;
        removePlaceholderView();
    }

    @Override
    public void onRefreshSuccess(WXSDKInstance wxsdkInstance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRefreshSuccess");
    }

    @Override
    public void onException(WXSDKInstance wxsdkInstance, String errCode, String errMsg) {
        // A render error also ends the placeholder phase, so the placeholder is not left over an
        // empty page.
        loading = false;
        removePlaceholderView();

        MADPLogger.d("WARenderListener", "onException errCode:" + errCode + " Render ERROR:" + errMsg);
        if (TextUtils.isEmpty(errCode)) return;

        // Codes have the form "type|code". For example, "1|-2013" gives codeType "1" and errorCode
        // "-2013", which takes the bundle-error branch. Either way the error is only logged.
        if (errCode.contains("|")) {
            String[] errRet = errCode.split("\\|");
            String errorCode = errRet[1];
            String codeType = errCode.substring(0, errCode.indexOf("|"));
            if (TextUtils.equals("1", codeType)) {
                String errorBundleMsg = "codeType:" + codeType + "\n errCode:" + errorCode + "\n ErrorInfo:" + errMsg;
                MADPLogger.d("TranslucentActivity--[onException]--" + errorBundleMsg);
            } else {
                String errorMsg = " errCode:" + errorCode + "\n ErrorInfo:" + errMsg;
                MADPLogger.d("TranslucentActivity--[onException]--" + errorMsg);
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
    protected void onStop(){


        MADPLogger.d("Magician--[onStop]--activity:"+this);

        if(madContext != null){

            MADPLogger.d("Magician--[onStop]--ctx:"+madContext);

            // Mirrors onStart, so that each reported start has a matching stop.
            if(!TextUtils.isEmpty(madContext.getParam("x-funcName"))
                    && !TextUtils.isEmpty(madContext.getParam("x-funcType"))){
                MADPLogger.d("Magician--[onStop]--x-funcName:"+madContext.getParam("x-funcName") + " ,x-funcType:"+madContext.getParam("x-funcType"));
                if(Countly.sharedInstance().isInitialized()) {
                    Countly.sharedInstance().onStop(getClass().getSimpleName(), madContext.getParam("x-funcName"), madContext.getParam("x-funcType"));
                }else{
                    MADPLogger.d("Magician--[onStop]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }
            }
        }

        super.onStop();

        // When finishing, resources are released here rather than waiting for onDestroy.
        if(isFinishing()){
            releaseResources();
        }
    }

    private void applyStatusBarStyle(){

        StatusBarManager sb = StatusBarManager.with(this);

        // The navigation bar is styled only when the option is "yes". Its alpha falls back to 0.0f
        // when x-navigationBarAlpha cannot be parsed.
        if("yes".equals(madContext.getParam("x-navigationBarEnable"))){

            sb.navigationBarEnable(true);

            sb.navigationBarColor(madContext.getParam("x-navigationBarColor"));

            sb.navigationBarAlpha(NumberParser.parseFloat(madContext.getParam("x-navigationBarAlpha"), 0.0f));

        }else{

            sb.navigationBarEnable(false);
        }

        // The status bar is made translucent in every case, whether or not it is shown.
        sb.setStatusBarTranslucent(true);

        // Fullscreen hides the status bar. Otherwise the bar is shown in white.
        if("yes".equals(madContext.getParam("x-fullscreen"))){

            sb.transparentStatusBar();
            sb.statusBarVisible(false);
        }else{
            sb.statusBarColor("#ffffff");
            sb.statusBarVisible(true);
        }

        // Dark status-bar text is used unless the option is exactly "no". An absent option
        // therefore gives black text.
        if("no".equals(madContext.getParam("x-statusBarDarkFont"))){
            sb.statusBarFontColor("#ffffff");
            sb.statusBarDarkFont(false, 0.2f);
        }else{
            sb.statusBarFontColor("#000000");
            sb.statusBarDarkFont(true,0.2f);
        }

        // Called after every setter, once all the settings chosen above are in place.
        sb.apply();

    }

    @Override
    public void setPlaceholderTag(Object placeholderTag) {
        // The new tag is used by later lookups in removePlaceholderView. An ImageView keeps the
        // tag it was given when addPlaceholderView created it.
        this.placeholderTag = placeholderTag;
    }

}
