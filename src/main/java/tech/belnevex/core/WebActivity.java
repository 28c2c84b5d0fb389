/*
 * Hosts a single web page in a MADWebView whose look and behaviour come from string parameters of
 * a ContextPool.MADContext: "x-" keys control the secure flag, orientation, status bar, window
 * background, skeleton image, placeholder, close/progress bar and splash. onCreate finds that
 * context, applies the window settings, loads the "__Path" URL and then stacks the placeholder and
 * bar views on top of the web view. The placeholder stays until onPageFinished removes it and
 * clears pageLoading, which also stops late placeholder downloads from being shown. Lifecycle
 * calls are forwarded to the web view, to Countly and to a WebViewEventDispatchDelegate.
 * releaseResources tears everything down, except that a configuration-change broadcast leaves the
 * pooled context in place so the recreated activity can pick it up again through Engine's stored
 * bundle.
 */
package tech.belnevex.core;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.regex.Pattern;

import ly.count.android.sdk.Countly;

import tech.belnevex.core.customview.IMADPCustomViewTemplate;
import tech.belnevex.core.customview.MADPCustomViewManager;
import tech.belnevex.core.glide.ImageLoadListener;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.Permission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.reload.Reloadable;
import tech.belnevex.core.rightbar.RightBar;
import tech.belnevex.core.splash.CustomSplashUtil;
import tech.belnevex.core.statusbar.StatusBarManager;
import tech.belnevex.core.utils.AndroidBug5497Workaround;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.NumberParser;
import tech.belnevex.core.weexsupport.cache.NumberUtils;
import tech.belnevex.core.weexsupport.cache.PlaceHolderImageProcessor;
import tech.belnevex.core.webview.EventDispatchCallback;
import tech.belnevex.core.webview.WebViewEventDispatchDelegate;

/**
 * Acts as the web view's listener, the event delegate's callback, a Reloadable and an image-load
 * listener, so these collaborators all call back into this one instance.
 */
public class WebActivity extends AppCompatActivity implements MADWebView.WebViewListener, EventDispatchCallback, Reloadable , ImageLoadListener {
    private static final String TAG = "WebActivity";
    /**
     * Source of every parameter read below; it is null when lookup fails and again after
     * releaseResources, so helpers that dereference it may only run after onCreate's null check.
     */
    private ContextPool.MADContext context;
    /**
     * Stays true until onPageFinished; the asset and downloaded placeholder paths check it, so an
     * image that arrives after the page has painted is dropped.
     */
    private boolean pageLoading = true;
    private Bundle bundle;
    /**
     * Cleared only by configReceiver, so that releaseResources keeps the context in the pool for
     * the activity that the system recreates.
     */
    private boolean removeContextOnRelease = true;
    /**
     * releaseResources can run from both onStop and onDestroy; this flag makes the receiver
     * unregister and the bundle reset happen once.
     */
    private boolean released = false;
    private MADWebView webView;
    private RightBar rightBar;
    private ImageView placeholderImage;
    /**
     * Kept so that releaseResources can cancel a placeholder download that has not finished yet.
     */
    private HttpRequestTask placeholderRequest;
    /**
     * Runs the delayed inject-status update from onJSAPIInjected; releaseResources cancels it with
     * a null token.
     */
    private DelayedRunner taskHandler;
    /**
     * Handed to the splash callback instead of a strong reference to this activity.
     */
    private WeakReference<WebActivity> weakSelf = new WeakReference<>(this);
    /**
     * removePlaceholderView finds the placeholder by this object, so it has to be the same object
     * that addPlaceholderView put on placeholderImage.
     */
    private Object placeholderTag = new Object();
    /**
     * Tracks the appear, disappear, back and inject state and calls back onAppear, onDisappear and
     * onBackEvent.
     */
    private WebViewEventDispatchDelegate  burialPointHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        taskHandler = new DelayedRunner();
        // Both conditions are needed: configReceiver stores the bundle in Engine, and a non-null
        // savedInstanceState shows the system is recreating this activity. A fresh launch that
        // finds a leftover Engine bundle still takes the else branch and reads the intent extras.
        if (null != Engine.getBundle() && savedInstanceState != null) {
            MADPLogger.d("WebActivity Engine.getBundle is not null");
            bundle = Engine.getBundle();
            context = ContextPool.sharedPool().get(bundle);
            // Cleared right after use so that a later fresh launch does not pick up this bundle.
            Engine.setBundle(null);
        } else {
            MADPLogger.d("WebActivity Engine.getBundle is null");
            bundle = getIntent().getExtras();
            context = ContextPool.sharedPool().get(this);
        }
        // Without a context nothing can be set up. The return skips the rest of onCreate, which
        // leaves webView null; the lifecycle methods check for that.
        if (context == null) {
            MADPLogger.d("WebActivity--[onCreate]--无法载入该功能:[path=" + (bundle == null ? null : bundle.getString("__Path")) + " ,name=" + (bundle == null ? null : bundle.getString("__Name")));
            finish();
            return;
        }
        // The window flags, orientation, status bar and background are set before setContentView.
        // The skeleton image loads asynchronously and later replaces the background set just
        // before it.
        applySecureFlag();
        applyHorizontalScreen();
        configureStatusBar();
        applyWindowBackground();
        showSkeletonImage();

        webView = new MADWebView(this);
        // A fully transparent web view lets the window background, either the colour or the
        // skeleton bitmap, show through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setCallbacks(this,this);
        webView.setGeolocationEnabled(true);

        webView.loadUrl(bundle.getString("__Path"));
        // The web view becomes the content first; showPlaceholder and initRightBar then add their
        // views to the same android.R.id.content container, so those views draw above it.
        this.setContentView(webView);

        showPlaceholder();
        initRightBar();
        initSplash();

        Countly.onCreate(this);
        MADPLogger.d("Magician--[onCreate]--activity:" + this);


        AndroidBug5497Workaround.install(this, 0);

        // Registered on the application context, so it outlives this activity until
        // releaseResources unregisters it.
        registerConfigReceiver();

        // The delegate is created last, which is why onJSAPIInjected and the lifecycle methods
        // check it for null.
        burialPointHelper = new WebViewEventDispatchDelegate();
        burialPointHelper.setEventCallback(this);
    }

    /**
     * A value such as "#1A2B3C" or "#801A2B3C" matches the pattern and is used. "#FFF", "red" or
     * an empty value falls through to the default colour resource.
     */
    private void applyWindowBackground() {
        MADPLogger.d("WebActivity--[onCreate]--x-backgroundColor:" + this.context.getParam("x-backgroundColor"));

        if (!TextUtils.isEmpty(this.context.getParam("x-backgroundColor"))) {
            String mBGColor = this.context.getParam("x-backgroundColor");
            if (Pattern.matches("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$", mBGColor)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(mBGColor)));
                return;
            }
            MADPLogger.d("WebActivity--[onCreate]--x-backgroundColor[" + mBGColor + "] format mismatch");
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.defaultBackgroundColor)));
    }

    private void showSkeletonImage() {
        if (!TextUtils.isEmpty(this.context.getParam("x-skeletonImage"))) {
            String skeletonImage = this.context.getParam("x-skeletonImage");
            MADPLogger.d("WebActivity--[onCreate]--x-skeletonImage:" + skeletonImage);
            String imgUrl = null;
            if (skeletonImage.indexOf("/") > -1) {
                imgUrl = this.context.getMappedUrl(skeletonImage);
                MADPLogger.d("WebActivity--[onCreate]--x-skeletonImage : imgUrl=" + imgUrl);
            } else {
                try {
                    String skeletonImageName = skeletonImage;
                    if (skeletonImage.indexOf(".") > 0) {
                        skeletonImageName = skeletonImage.substring(0, skeletonImage.indexOf("."));
                    }
                    imgUrl = "android.resource://" + this.getPackageName() + "/drawable/" + skeletonImageName;
                } catch (Exception e) {
                    MADPLogger.d("WebActivity--[onCreate]--skeletonImageName::read assets file fail, ex :" + e.getMessage());
                }
            }
            // The bitmap is loaded with no disk cache. Because the request is bound through
            // Glide.with(this), it follows this activity's lifecycle.
            Glide.with(this).
                    asBitmap().
                    load(imgUrl).
                    apply(RequestOptions.skipMemoryCacheOf(false).diskCacheStrategy(DiskCacheStrategy.NONE)).
                    into(new SimpleTarget() {

                        // Called only from onResourceReady. The cast there holds because the
                        // request was built with asBitmap.
                        public void showSkeletonBitmap(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            MADPLogger.d("WebActivity--[onCreate]--skeletonImage download complete from:" + skeletonImage);
                            WebActivity.this.getWindow().setBackgroundDrawable(new BitmapDrawable(bitmap));
                        }

                        @Override
                        public void onResourceReady(@NonNull Object resource, @Nullable Transition transition) {
                            showSkeletonBitmap((Bitmap) resource, transition);
                        }
                    });
        }
    }

    /**
     * The bar is built only when a close button or a progress bar is requested, and it is added
     * over the content at full width.
     */
    private void initRightBar() {
        MADPLogger.d("x-rightButton " + this.context.getParam("x-rightButton") + " x-progressBar " + this.context.getParam("x-progressBar"));
        if ("yes".equals(this.context.getParam("x-rightButton"))
                || "yes".equals(this.context.getParam("x-progressBar"))) {
            FrameLayout.LayoutParams wxRBParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            rightBar = new RightBar(this);
            // In fullscreen mode configureStatusBar makes the status bar transparent and stops
            // fitting system windows, so this margin moves the bar down below the status bar.
            if ("yes".equals(this.context.getParam("x-fullscreen"))) {
                int heightStatusBar = rightBar.getStatusBarHeight(this);
                MADPLogger.d("statusBarHeight = " + heightStatusBar);
                wxRBParam.topMargin = heightStatusBar;
            }

            //在主activity层增加自定义按钮
            IMADPCustomViewTemplate tpl = MADPCustomViewManager.getInstance().getCustomViewTemplate();

            //如果不为空，则执行外层的关闭按钮处理方案
            if (tpl != null) {
                // With a template registered, configureRightBar is skipped, so the close image,
                // click handler and close-button visibility all come from the template. Only the
                // progress bar is configured here.
                MADPLogger.d("执行应用层自定义关闭按钮流程");
                rightBar.resetCloseViews();
                tpl.customCloseContainerChildView(this, this.context, rightBar.getCloseViewContainer());
                this.configureProgressBar(rightBar);
                ViewGroup rootContainer = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
                rootContainer.addView(rightBar, wxRBParam);
            } else {
                this.configureRightBar(rightBar);
                this.configureProgressBar(rightBar);
                ViewGroup rootContainer = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
                rootContainer.addView(rightBar, wxRBParam);
            }
        }
    }

    private void initSplash() {
        // Runs only when x-splash is "yes" and a splash callback has been registered; otherwise no
        // splash is shown. getMappedUrl is called on x-splashImgUrl even when that key is empty.
        if ("yes".equals(this.context.getParam("x-splash"))) {
            String splashSeconds = this.context.getParam("x-splashSeconds");
            String imgUrl = this.context.getMappedUrl(this.context.getParam("x-splashImgUrl"));
            String stageUrl = this.context.getParam("x-splashStageUrl");
            MADPLogger.d("WebActivity::initSplash::seconds:" + splashSeconds);
            MADPLogger.d("WebActivity::initSplash::imgUrl:" + imgUrl);
            MADPLogger.d("WebActivity::initSplash::stageUrl:" + stageUrl);
            if (CustomSplashUtil.getInstance().getSplashCallBack() != null) {
                CustomSplashUtil.getInstance().getSplashCallBack().initSplashView(weakSelf.get(), splashSeconds, imgUrl, stageUrl);
            }
        }
    }

    /**
     * The close image comes from one of three sources: a path loaded into the close view with
     * Glide, a drawable resource name, or the default drawable "mad_close".
     */
    public void configureRightBar(RightBar mRightBar) {
        if (!TextUtils.isEmpty(this.context.getParam("x-closeImageBackgroundResourceName"))) {
            MADPLogger.d("x-closeImageBackgroundResourceName " + this.context.getParam("x-closeImageBackgroundResourceName"));
            if (this.context.getParam("x-closeImageBackgroundResourceName").indexOf("/") > -1) {
                String url = this.context.getMappedUrl(this.context.getParam("x-closeImageBackgroundResourceName"));
                MADPLogger.d("x-closeImageBackgroundResourceName " + url);
                Glide.with(this)
                        .load(url)
                        .apply(RequestOptions.skipMemoryCacheOf(false).diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(mRightBar.getCloseImageView());
            } else {
                mRightBar.setCloseImage(getResources().getIdentifier(
                        this.context.getParam("x-closeImageBackgroundResourceName"),
                        "drawable",
                        getBaseContext().getPackageName()));
            }
        } else {
            mRightBar.setCloseImage(getResources().getIdentifier("mad_close", "drawable", getBaseContext().getPackageName()));
        }
        mRightBar.setRightItemClickListener(new RightBar.OnRightItemClickListener() {
            @Override
            public void onItemClick() {
                // The close button finishes the activity directly, while the back key goes through
                // context.finish.
                WebActivity.this.finish();
            }
        });
        // The bar may exist only for the progress bar, in which case the close button is hidden.
        if (!"yes".equals(this.context.getParam("x-rightButton"))) {
            mRightBar.setRightCloseBtnVisibility(false);
        }
    }

    /**
     * Defaults are a height of 4 and a gray background. The height is replaced only when the
     * parameter is numeric, and the colour parameters must be strings that Color.parseColor
     * accepts, such as "#RRGGBB".
     */
    public void configureProgressBar(RightBar mRightBar) {
        int height = 4;
        int color_b = Color.GRAY;
        int color_p = Color.parseColor("#FF5722");
        if (!TextUtils.isEmpty(this.context.getParam("x-progressBarHeight"))
                && (NumberUtils.isNumeric(this.context.getParam("x-progressBarHeight")))) {
            height = Integer.parseInt(this.context.getParam("x-progressBarHeight"));
        }
        if (!TextUtils.isEmpty(this.context.getParam("x-progressBarBgColor"))) {
            color_b = Color.parseColor(this.context.getParam("x-progressBarBgColor"));
        }
        if (!TextUtils.isEmpty(this.context.getParam("x-progressBarPgColor"))) {
            color_p = Color.parseColor(this.context.getParam("x-progressBarPgColor"));
        }
        mRightBar.setProgressColors(color_b, color_p);
        mRightBar.setProgressBarParams(height);
        // This hides the bar unless x-progressBar is "yes". onPageProgress shows it again unless
        // the value is "no", so an absent value ends up visible once loading reports progress.
        if (!"yes".equals(this.context.getParam("x-progressBar"))) {
            mRightBar.setProgressBarVisibility(false);
        }

    }

    /**
     * The ImageView is always added first, then filled from the first source that is configured: a
     * drawable resource name, then an asset file, then a remote image or logo URL. If no source is
     * configured, the empty view still stays until onPageFinished.
     */
    private void showPlaceholder() {
        addPlaceholderView();
        if (!TextUtils.isEmpty(this.context.getParam("x-placeholderImageResourceName"))) {
            MADPLogger.d("WebActivity--[onCreate]--processPlaceHolderImage:start process drawable placeholderImageResourceName,pageloading:" + pageLoading);
            int mImageId = getResources().getIdentifier(this.context.
                    getParam("x-placeholderImageResourceName"), "drawable", getBaseContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name. The code then falls through
            // to the asset and URL sources.
            if (mImageId != 0) {
                PlaceHolderImageProcessor.setPlaceholderResource(this, placeholderImage, this.context.getParam("x-placeholderImageWidth"), this.context.getParam("x-placeholderImageHeight"),
                        this.context.getParam("x-placeholderImageScaleType"), mImageId);
                return;
            }
        }
        if (!TextUtils.isEmpty(this.context.getParam("x-placeholderImageName"))) {
            try {
                InputStream is = this.getResources().getAssets().open(this.context.getParam("x-placeholderImageName"));
                // The whole asset is read into a buffer sized by available().
                byte[] imgByte = new byte[is.available()];
                is.read(imgByte);
                is.close();
                if (pageLoading) {
                    PlaceHolderImageProcessor.showImageWithLogo(this, placeholderImage, imgByte, this.context.getParam("x-placeholderImageName"), this.context.getParam("x-placeholderImageWidth"),
                            this.context.getParam("x-placeholderImageHeight"), this.context.getParam("x-placeholderLogoBottomMarginDP"),
                            this.context.getParam("x-placeholderIsLogo"), this.context.getParam("x-placeholderLogoWidthDP"), this.context.getParam("x-placeholderLogologoHeighDP"));
                }
            } catch (FileNotFoundException e) {
                MADPLogger.d("WebActivity--[onCreate]--processPlaceHolderImage:file not found in assets , ex:" + e.getMessage());
            } catch (Exception e) {
                MADPLogger.d("WebActivity--[onCreate]--processPlaceHolderImage::read assets file fail, ex :" + e.getMessage());
            }
            // This returns even when reading the asset failed, so the URL source is never tried
            // once x-placeholderImageName is set.
            return;
        }

        if (!TextUtils.isEmpty(this.context.getParam("x-placeholderImage")) || !TextUtils.isEmpty(this.context.getParam("x-placeholderLogo"))) {
            MADPLogger.d("WebActivity--[onCreate]--x-placeholderImage:" + this.context.getParam("x-placeholderImage"));
            String imgUrl = null;
            // The logo URL is used only when x-placeholderLogo is set and x-placeholderIsLogo is
            // the string "true", not "yes".
            if (!TextUtils.isEmpty(this.context.getParam("x-placeholderLogo")) && "true".equals(this.context.getParam("x-placeholderIsLogo"))) {
                imgUrl = this.context.getMappedUrl(this.context.getParam("x-placeholderLogo"));
            } else {
                imgUrl = this.context.getMappedUrl(this.context.getParam("x-placeholderImage"));
            }
            MADPLogger.d("WebActivity--[onCreate]--x-placeholderImage:getMappedUrl:" + imgUrl);

            if (!TextUtils.isEmpty(imgUrl)){
                // This is an asynchronous byte download. The callback checks context because
                // releaseResources may already have cleared it, and it checks pageLoading so that
                // an image arriving after the page has loaded is not shown.
                placeholderRequest = CSIIHttpUtils.getInstance().requestGetByte(imgUrl, "web", new HttpResultCallback() {
                    @Override
                    public void onResponse(Object response) {
                        if(response == null || ((byte[]) response).length < 0 || context == null){
                            return;
                        }
                        System.out.println("response = [" + response + "] length:" + ((byte[]) response).length);
                        MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:[200]");
                        if (pageLoading) {
                            String imageName = "";
                            if (!TextUtils.isEmpty(context.getParam("x-placeholderLogo")) && "true".equals(context.getParam("x-placeholderIsLogo"))) {
                                imageName = context.getParam("x-placeholderLogo");
                            } else {
                                imageName = context.getParam("x-placeholderImage");
                            }
                            PlaceHolderImageProcessor.showImageWithLogo(WebActivity.this, placeholderImage, (byte[]) response, imageName, context.getParam("x-placeholderImageWidth")
                                    , context.getParam("x-placeholderImageHeight"), context.getParam("x-placeholderLogoBottomMarginDP"),
                                    context.getParam("x-placeholderIsLogo"), context.getParam("x-placeholderLogoWidthDP"), context.getParam("x-placeholderLogologoHeighDP"));
                            MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");
                        } else {
                            MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap 页面已经加载完成");
                        }
                    }

                    @Override
                    public void onException(int errorCode, Throwable throwable) {
                        // On failure the error is only logged, and the placeholder view stays
                        // empty until the page finishes.
                        MADPLogger.d("WebActivity--[onHttpFinish]--x-placeholderImage:get image failed errorcode:" + errorCode + ",msg:" + throwable.getMessage());
                    }
                });
            }
        }
    }

    @Override
    public void onJSAPIInjected(final boolean status) {
        MADPLogger.d("WebActivity--[onContextJSAPIInjectSuccess]--status:" + status);
        if (null != burialPointHelper) {
            // The update runs 300 ms later and is applied only while the delegate's status is
            // still false. Once a true status is stored, a later false call leaves it unchanged.
            taskHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!burialPointHelper.getInjectStatus()) {
                        burialPointHelper.setInjectStatus(status);
                    }
                }
            }, 300L);
        }
    }

    private void addPlaceholderView() {
        // The ImageView is created once and reused by later calls, for example from reload.
        if (placeholderImage == null) {
            placeholderImage = new ImageView(this);
            placeholderImage.setTag(placeholderTag);
        }
        ViewGroup rootContainer = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
        rootContainer.addView(placeholderImage);
    }

    private void removePlaceholderView() {
        ViewGroup rootContainer = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
        // The view is removed only when a child carrying placeholderTag is found, so calling this
        // more than once, or before the view was added, does nothing.
        if (rootContainer.findViewWithTag(placeholderTag) != null) {
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            rootContainer.removeView(placeholderImage);
        }
    }

    private void removeRightBar() {
        ViewGroup rootContainer = (ViewGroup) this.getWindow().getDecorView().findViewById(android.R.id.content);
        // This does nothing when initRightBar did not build a bar.
        if (rightBar != null) {
            MADPLogger.d("removeRightButtonComponent:执行删除rightBar");
            rootContainer.removeView(rightBar);
        }
    }

    private void applySecureFlag() {
        // The flag is set when either the page parameter or the stored client-secure value is
        // "yes". FLAG_SECURE stops screenshots and screen capture of this window.
        if ("yes".equals(this.context.getParam("x-secure")) || "yes".equals(this.context.secureGetString("client-secure"))) {
            MADPLogger.d("client-secure " + this.context.secureGetString("client-secure"));
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void applyHorizontalScreen() {
        if ("yes".equals(this.context.getParam("x-horizontalScreen"))) {
            // Landscape is requested only when it is not already set, so an unneeded orientation
            // request is avoided.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MADPLogger.d("Magician--[onStart]--activity:" + this);
        if (null != context) {
            MADPLogger.d("Magician--[onStart]--ctx:" + this.context);
            // A Countly session starts only when both x-funcName and x-funcType are set. If
            // Countly is not initialised, a warning is logged instead. onStop mirrors this rule.
            if (!TextUtils.isEmpty(this.context.getParam("x-funcName")) && !TextUtils.isEmpty(this.context.getParam("x-funcType"))) {
                MADPLogger.d("Magician--[onStart]--x-funcName:" + this.context.getParam("x-funcName") + " ,x-funcType:" + this.context.getParam("x-funcType"));
                if (Countly.sharedInstance().isInitialized()) {
                    Countly.sharedInstance().onStart(this, this.getClass().getSimpleName(), this.context.getParam("x-funcName"), this.context.getParam("x-funcType"));
                } else {
                    MADPLogger.d("Magician--[onStart]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        // The web view is resumed before super.onResume. After that the delegate is given status
        // 0, which onPause pairs with status 1.
        if (webView == null) {
            MADPLogger.d("WebActivity::onResume::mWebView is null");
        } else {
            webView.onResume();
        }
        super.onResume();
        if (null != burialPointHelper) {
            burialPointHelper.setViewAppearStatus(0);
        }
    }

    @Override
    public void onAppear() {
        if (webView == null) {
            MADPLogger.d("WebActivity::eventAppear::mWebView is null");
        } else {
            // Called by the delegate. This fires the page's context.eventAppear event on window;
            // onDisappear does the same with eventDisappear.
            webView.evaluateJavascript("window.dispatchEvent(context.eventAppear)", null);
        }
    }

    @Override
    public void onDisappear() {
        if (webView == null) {
            MADPLogger.d("WebActivity::eventDisAppear::mWebView is null");
        } else {
            webView.evaluateJavascript("window.dispatchEvent(context.eventDisappear)", null);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        if (webView == null) {
            MADPLogger.d("WebActivity::onPause::mWebView is null");
        } else {
            webView.onPause();
        }
        super.onPause();
        if (null != burialPointHelper) {
            burialPointHelper.setViewAppearStatus(1);
        }
    }

    @Override
    protected void onStop() {
        MADPLogger.d("Magician--[onStop]--activity:" + this);
        if (null != context) {
            MADPLogger.d("Magician--[onStop]--ctx:" + this.context);
            if (!TextUtils.isEmpty(this.context.getParam("x-funcName")) && !TextUtils.isEmpty(this.context.getParam("x-funcType"))) {
                MADPLogger.d("Magician--[onStop]--x-funcName:" + this.context.getParam("x-funcName") + " ,x-funcType:" + this.context.getParam("x-funcType"));
                if (Countly.sharedInstance().isInitialized()) {
                    Countly.sharedInstance().onStop(this.getClass().getSimpleName(), this.context.getParam("x-funcName"), this.context.getParam("x-funcType"));
                } else {
                    MADPLogger.d("Magician--[onStop]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }
            }
        }
        // When the activity is finishing, resources are freed here without waiting for onDestroy.
        // If onDestroy later calls releaseResources again, the fields nulled here turn most of its
        // steps into no-ops.
        if (this.isFinishing()) {
            releaseResources();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        MADPLogger.d("WebActivity--[onDestroy]--activity:" + this);
        super.onDestroy();
        // This releases again when the activity was destroyed without finishing first, for example
        // when the system recreates it.
        if (this.isDestroyed()) {
            releaseResources();
        }
    }

    @Override
    public void finish() {
        MADPLogger.d("WebActivity--[finish]--activity:" + this);
        super.finish();

    }

    private void releaseResources() {
        MADPLogger.d("WebActivity--[releaseResouces]--activity:" + this);
        // During a recreation caused by a configuration change, removeContextOnRelease is false. The
        // context then stays pooled so the new instance can fetch it with the bundle that
        // configReceiver stored. An activity that is finishing is not recreated, so its context is
        // removed.
        if (removeContextOnRelease || isFinishing()) {
            ContextPool.sharedPool().remove(this);
        }
        if (null != placeholderRequest) {
            // A task that has already finished is not cancelled; in every case the reference is
            // dropped.
            if (null != placeholderRequest && placeholderRequest.getStatus() != AsyncTask.Status.FINISHED) {
                placeholderRequest.cancel(true);
            }
            placeholderRequest = null;
        }
        if (webView != null) {
            MADPLogger.d("WebActivity--[releaseResouces]--mWebView onDestroy");
            webView.destroyWebView();
            webView = null;
        }
        StatusBarManager.with(this).destroy();
        if (context != null) {
            // Detaches this activity from the context so the pooled context no longer holds it.
            if (context.mActivity != null) {
                context.mActivity = null;
            }
            context = null;
        }
        // The receiver is unregistered and Engine's bundle is cleared only once; a failure to
        // unregister is logged and does not stop the rest of the release.
        if (!released) {
            MADPLogger.d("WeexActivity unregisterReceiver ");
            try {
                getApplicationContext().unregisterReceiver(configReceiver);
            } catch (Exception e) {
                MADPLogger.e("WebActivity--[releaseResouces]--unregisterReceiver:" + e);
            }
            Engine.setBundle(null);
            released = true;
        }
        if(null != burialPointHelper) {
            burialPointHelper.destroy();
        }

        if(null != taskHandler){
            taskHandler.cancel(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded to the web view so that requests started from the page receive
        // their result.
        webView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if(null != burialPointHelper) {
            // The delegate is told first, and it may dispatch eventBack to the page through
            // onBackEvent.
            burialPointHelper.eventBack();
        }
        // When the page has set "__handleBackEvent" to "yes" in session storage, the page handles
        // back itself and nothing else happens here.
        if (this.context.sessionGetString("__handleBackEvent").equals("yes")) {
            return;
        }
        // false when the web view consumed the back press
        if (this.webView != null && !this.webView.handleBackKey()) {
            return;
        }
        // Reached only when the web view did not consume the key; the page is closed through its
        // context.
        this.context.finish();
    }

    @Override
    public void onBackEvent() {
        if (webView == null) {
            MADPLogger.d("WebActivity::onBackPressed::mWebView is null");
        } else {
            webView.evaluateJavascript("window.dispatchEvent(context.eventBack)", null);
        }
    }

    private void configureStatusBar() {
        StatusBarManager statusBarManager = StatusBarManager.with(this);
        // The navigation bar is styled only when enabled; a missing or unreadable alpha value
        // falls back to 0.0f.
        if ("yes".equals(this.context.getParam("x-navigationBarEnable"))) {
            statusBarManager.navigationBarEnable(true);
            statusBarManager.navigationBarColor(this.context.getParam("x-navigationBarColor"));
            statusBarManager.navigationBarAlpha(NumberParser.parseFloat(this.context.getParam("x-navigationBarAlpha"), 0.0f));
        } else {
            statusBarManager.navigationBarEnable(false);
        }

        statusBarManager.statusBarEnable(true);
        // Fullscreen means a transparent status bar with content drawn beneath it. Otherwise the
        // status bar is white and the content is fitted below it.
        if ("yes".equals(this.context.getParam("x-fullscreen"))) {
            statusBarManager.transparentStatusBar();
            statusBarManager.fitsSystemWindows(false);
        } else {
            statusBarManager.statusBarColor("#ffffff");
            statusBarManager.fitsSystemWindows(true);

        }

        // Dark status-bar text is the default; only an explicit "no" switches to white text.
        if ("no".equals(this.context.getParam("x-statusBarDarkFont"))) {
            statusBarManager.statusBarFontColor("#ffffff");
            statusBarManager.statusBarDarkFont(false, 0.2f);
        } else {
            statusBarManager.statusBarFontColor("#000000");
            statusBarManager.statusBarDarkFont(true, 0.2f);
        }
        // The settings above take effect only when apply is called.
        statusBarManager.apply();
    }

    @Override
    public void onPageProgress(String mUrl, Bitmap favicon) {
        // The progress bar is shown on every progress callback unless x-progressBar is explicitly
        // "no".
        if (rightBar != null && !"no".equals(this.context.getParam("x-progressBar"))) {
            rightBar.setProgressBarVisibility(true);
        }
    }

    @Override
    public void onPageFinished(String mUrl) {
        MADPLogger.d("WebActivity::onPageFinished::url: " + mUrl);
        // Clearing this flag makes any placeholder image still downloading be dropped. The close
        // button and progress bar are hidden as well, so the close button is only visible while
        // the page loads.
        pageLoading = false;
        removePlaceholderView();
        if (rightBar != null) {
            rightBar.setRightCloseBtnVisibility(false);
            rightBar.setProgressBarVisibility(false);
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, String contentDisposition, long contentLength, String mimetype, String filename) {
        // Storage permission is requested with request code 10001, and the download starts only
        // after it is granted.
        AndPermission.with(WebActivity.this)
                .requestCode(10001)
                .permission(Permission.STORAGE)
                .callback(new PermissionListener() {

                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        MADWebView.startDownload(WebActivity.this, url, userAgent);
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // 是否有不再提示并拒绝的权限。
                        if (AndPermission.hasAlwaysDeniedPermission(WebActivity.this, deniedPermissions)) {
                            // 用默认的提示语。
                            AndPermission.defaultSettingDialog(WebActivity.this).show();
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // When the system asks for an explanation, a rationale dialog is shown,
                        // which can continue or cancel the request.
                        AndPermission.rationaleDialog(WebActivity.this, rationale).show();
                    }
                })
                .start();
    }

    @Override
    public void onPageStarted(String url) {

    }


    @Override
    public void onProgressChanged(int progress) {
        if(null != rightBar) {
            // The progress value is passed straight to the bar; nothing happens when no bar was
            // built.
            rightBar.setProgress(progress);
        }
    }

    public void dispatchJSEvent(final String js) {
        // Can be called from any thread. The script is posted to the UI thread because the WebView
        // must be used there, and it is skipped once releaseResources has cleared webView.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null){
                    MADPLogger.d("WebActivity::dispatchJSEvent::javascript:"+js);
                    webView.evaluateJavascript(js, null);
                }
            }
        });
    }

    @Override
    public void setPlaceholderTag(Object tag) {
        // The new tag is what removePlaceholderView will search for, so it must match the tag on
        // the placeholder view.
        placeholderTag = tag;
    }


    public void registerConfigReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        getApplicationContext().registerReceiver(configReceiver, filter);
    }

    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On a configuration change, the bundle is stored in Engine and removeContextOnRelease
            // is cleared. The recreated activity then sees both the Engine bundle and a saved state
            // in onCreate and reuses the same context.
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                MADPLogger.e("WebActivity 监听系统字体改变");
                removeContextOnRelease = false;
                Engine.setBundle(bundle);
            }
        }
    };

    @Override
    public void reload() {
        Runnable action = new Runnable() {
            @Override
            public void run() {

                // The page reloads and the placeholder is shown again, detached first in case the
                // page has not finished yet, with pageLoading set again so its image is drawn;
                // nothing happens after release has cleared webView.
                if(webView != null) {
                    webView.reload();
                    removePlaceholderView();
                    pageLoading = true;
                    showPlaceholder();
                }
            }
        };
        // Runs immediately when already on the main thread; otherwise it is posted there, because
        // the WebView and the views must be changed on that thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.run();
        } else {
            runOnUiThread(action);
        }
    }

}
