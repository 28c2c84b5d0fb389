/*
 * Hosts one Weex page as an Android screen. onCreate resolves a page context from ContextPool,
 * using either a bundle the engine kept across a configuration change or the launching intent, and
 * reads its "x-" parameters to set up the window. It then renders the page's bundle URL once the
 * Weex SDK reports it is initialized. A placeholder image and an optional right bar cover the page
 * while pageLoading is true, and render success or failure clears that flag and removes them.
 * Lifecycle, permission and activity-result callbacks are forwarded to the current WXSDKInstance.
 * releaseResources tears everything down when the activity is destroyed or stops while finishing.
 */
package tech.belnevex.core;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.RenderContainer;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;
import com.taobao.weex.ui.component.NestedContainer;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import ly.count.android.sdk.Countly;

import tech.belnevex.core.customview.IMADPCustomViewTemplate;
import tech.belnevex.core.customview.MADPCustomViewManager;
import tech.belnevex.core.reload.Reloadable;
import tech.belnevex.core.glide.ImageLoadListener;
import tech.belnevex.core.http.CSIIHttpUtils;
import tech.belnevex.core.http.HttpRequestTask;
import tech.belnevex.core.http.HttpResultCallback;
import tech.belnevex.core.rightbar.RightBar;
import tech.belnevex.core.splash.CustomSplashUtil;
import tech.belnevex.core.statusbar.StatusBarManager;
import tech.belnevex.core.utils.AndroidBug5497Workaround;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.NumberParser;
import tech.belnevex.core.utils.OrientationUtils;
import tech.belnevex.core.weexsupport.cache.PlaceHolderImageProcessor;

/**
 * Acts as the Weex render listener and nested-instance interceptor for its own instance, as a
 * Reloadable page, and as an ImageLoadListener whose only method sets the tag used to find the
 * placeholder view.
 */
public class WeexActivity extends AppCompatActivity implements Handler.Callback, IWXRenderListener, WXSDKInstance.NestedInstanceInterceptor
        , Reloadable, ImageLoadListener {

    /**
     * Stays true until onRenderSuccess or onException, and both placeholder paths check it so an
     * image that arrives late is not drawn over a page that has already rendered.
     */
    private boolean pageLoading = true;
    /**
     * Carries the one-second retries of loadBundleWhenReady; releaseResources calls cancel on
     * it during teardown.
     */
    private DelayedRunner delayedRunner;
    /**
     * Current page instance; renderBundle destroys and replaces it on every render, including
     * reloads.
     */
    private WXSDKInstance weexInstance;
    private ViewGroup contentLayout;
    /**
     * Pooled page context that supplies the bundle path and every "x-" option; releaseResources
     * sets it to null, and the async placeholder callback checks for that.
     */
    private ContextPool.MADContext context;
    /**
     * Bundle URL; the intent data is only a fallback, because the context path overrides it
     * whenever that path is non-null.
     */
    private Uri mUri;
    /**
     * Marker set on placeholderView; removePlaceholderView searches the content frame for the
     * current value of this field, so replacing it through setPlaceholderTag changes what that
     * search matches.
     */
    private Object placeholderTag = new Object();
    private ImageView placeholderView;
    private RightBar rightBar;
    /**
     * Weak handle to this activity, passed to helpers and used inside anonymous callbacks.
     */
    private WeakReference<WeexActivity> activityRef = new WeakReference<>(this);
    /**
     * Pending network fetch for the placeholder image, kept so that releaseResources can cancel it
     * if it has not finished.
     */
    private HttpRequestTask placeholderRequest;
    /**
     * Extras used to look up the context; configReceiver hands it back to Engine so a recreated
     * activity can find the same context.
     */
    private Bundle bundle;
    /**
     * configReceiver sets this to false so the pooled context outlives this activity across a
     * configuration change.
     */
    private boolean removeContextOnRelease = true;
    /**
     * releaseResources unregisters the receiver only while this is false and then sets it to true,
     * so the unregistration runs at most once, even though both onStop and onDestroy can call
     * releaseResources.
     */
    private boolean receiverUnregistered = false;
    /**
     * Fed every touch from dispatchTouchEvent; sgListener restores orientation on vertical
     * scrolls.
     */
    private GestureDetector gestureDetector;
    private MyScrollGestureListener sgListener;

    @Override
    public void onCreateNestInstance(WXSDKInstance instance, NestedContainer container) {
        // Nested instances get no extra setup; the callback only logs.
        MADPLogger.d(WeexActivity.class.getSimpleName(), "Nested Instance created.");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any render step, because loadBundleWhenReady may post a retry to it
        // during this method.
        delayedRunner = new DelayedRunner();

        // Both conditions must hold: Engine holds a bundle (set by configReceiver) and the
        // activity is being recreated. The context is then looked up by that bundle, and the
        // engine copy is cleared so a later fresh launch does not reuse it. Otherwise the context
        // is looked up by this activity.
        if (Engine.getBundle() != null && savedInstanceState != null) {
            MADPLogger.d("WeexActivity Engine.getBundle is not null");
            bundle = Engine.getBundle();
            context = ContextPool.sharedPool().get(bundle);
            Engine.setBundle(null);
        } else {
            MADPLogger.d("WeexActivity Engine.getBundle is null");
            bundle = getIntent().getExtras();
            context = ContextPool.sharedPool().get(this);
        }

        mUri = getIntent().getData();

        // Every later step reads context, so without one the activity closes at once.
        if(context == null){
            MADPLogger.d("WeexActivity--[onCreate]--无法载入该功能:[ctx=null,path="+(bundle == null ? null : bundle.getString("__Path"))+" ,name="+(bundle == null ? null : bundle.getString("__Name")));
            finish();
            return;
        }

        String url = context.getPath();

        MADPLogger.i(WeexActivity.class.getSimpleName(), "bundleUrl==" + url);
        if (url != null) {
            // 从Context对象反取
            mUri = Uri.parse(url);
        }

        // No context path and no intent data means there is nothing to render.
        if(mUri == null){
            MADPLogger.d("WeexActivity--[onCreate]--无法载入该功能:[mUri=null,path="+bundle.getString("__Path")+" ,name="+bundle.getString("__Name"));
            finish();
            return;
        }

        // 先设置默认窗口背景色
        initWindowBackground();

        // 容器
        contentLayout = new FrameLayout(this);

        // 设置加载时显示的背景骨架图
        initSkeletonImage();

        // secure
        applySecureFlag();

        // 横屏
        applyHorizontalScreen();

        //导航条
        initStatusBar();

        // brightness
        applyBrightness();

        // Placeholder and right bar are set up after this, because they are added to the
        // android.R.id.content frame after contentLayout and therefore draw on top of the page.
        setContentView(contentLayout);

        //占位图
        initPlaceholderImage();

        //控制栏
        initRightButton();

        // Runs twice: once here with no instance, and again after loadBundleWhenReady. The second
        // call gets a non-null instance only if the SDK was already initialized and renderBundle
        // ran synchronously. Otherwise weexInstance is still null, and the activity-only overload
        // is called again.
        initSplash(null);

        // Synchronous render when the SDK is ready; otherwise a retry is queued on delayedRunner.
        loadBundleWhenReady(mUri.toString());

       initSplash(weexInstance);

        //统计
        Countly.onCreate(this);

        MADPLogger.d("Magician--[onCreate]--activity:" + this);

        // Only the exact value "yes" turns an option on here and in the other yes/no checks.
        if ("yes".equals(context.getParam("x-fixedHeight"))) {
            AndroidBug5497Workaround.install(this, 0);
        }

        // Registered on the application context, so the receiver outlives this activity until
        // releaseResources unregisters it.
        registerConfigReceiver();

        sgListener = new MyScrollGestureListener();
        gestureDetector = new GestureDetector(this,sgListener);

    }

    /**
     * Runs only when x-splash is "yes" and an app-level splash callback is registered. The image
     * URL goes through getMappedUrl, while the stage URL and the seconds string are passed on as
     * given.
     */
    private void initSplash(WXSDKInstance instance) {

        if ("yes".equals(context.getParam("x-splash"))) {
            String seconds = context.getParam("x-splashSeconds");
            String imgUrl = context.getParam("x-splashImgUrl");
            String stageUrl = context.getParam("x-splashStageUrl");

            imgUrl = context.getMappedUrl(imgUrl);

            MADPLogger.d("WeexActivity::initSplash::seconds:" + seconds);
            MADPLogger.d("WeexActivity::initSplash::imgUrl:" + imgUrl);
            MADPLogger.d("WeexActivity::initSplash::stageUrl:" + stageUrl);

            if ( CustomSplashUtil.getInstance().getSplashCallBack()!=null) {
                if (instance == null) {
                    CustomSplashUtil.getInstance().getSplashCallBack().initSplashView(activityRef .get(), seconds, imgUrl, stageUrl);
                } else {
                    CustomSplashUtil.getInstance().getSplashCallBack().initSplashView(activityRef .get(), instance, seconds, imgUrl, stageUrl);
                }
            }
        }
    }

    /**
     * Gray is set first, but every path replaces it: either with a valid x-backgroundColor or with
     * the defaultBackgroundColor resource.
     */
    private void initWindowBackground() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.GRAY));
        MADPLogger.d("WeexActivity--[onCreate]--x-backgroundColor:" + context.getParam("x-backgroundColor"));

        if (!TextUtils.isEmpty(context.getParam("x-backgroundColor"))) {
            String backgroundColor = context.getParam("x-backgroundColor");
            // Accepts only #RRGGBB or #AARRGGBB. For example "#FF0000" is applied, while "#F00" or
            // "red" is logged and falls through to the resource color.
            if (Pattern.matches("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})$", backgroundColor)) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(backgroundColor)));
                return;
            }
            MADPLogger.d("WeexActivity--[onCreate]--x-backgroundColor[" + backgroundColor + "] format mismatch");
        }
        // 通过资源文件获取defaultBackgroundColor表示的颜色值
        getWindow().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(
                tech.belnevex.core.R.color.defaultBackgroundColor)));
    }

    /**
     * A value containing "/" is mapped as a remote image path; any other value is a drawable name.
     * The bitmap becomes the background of contentLayout and shows behind the render container
     * until the page draws.
     */
    private void initSkeletonImage() {

        if (!TextUtils.isEmpty(context.getParam("x-skeletonImage"))) {
            String skeletonImage = context.getParam("x-skeletonImage");
            MADPLogger.d("WeexActivity--[onCreate]--x-skeletonImage:" + skeletonImage);
            String imgUrl = null;
            if (skeletonImage.indexOf("/") > -1) { //有/表示是网络图片
                imgUrl = context.getMappedUrl(skeletonImage);
                MADPLogger.d("WeexActivity--[onCreate]--x-skeletonImage : imgUrl=" + imgUrl);
            } else { //不带/表示是从客户端的drawable资源文件中取
                try {
                    String skeletonImageName = skeletonImage;
                    if (skeletonImage.indexOf(".") > 0) { //带后缀先去掉后缀
                        skeletonImageName = skeletonImage.substring(0, skeletonImage.indexOf("."));
                    }
                    imgUrl = "android.resource://" + getPackageName() + "/drawable/" + skeletonImageName;
                } catch (Exception ex) {
                    MADPLogger.d("WeexActivity--[onCreate]--skeletonImageName::read assets file fail, ex :" + ex.getMessage());
                }
            }

            // Disk caching is disabled, so the image is fetched again for each new activity
            // instead of being read from Glide's disk cache.
            Glide.with(this).asBitmap().load(imgUrl).apply(RequestOptions.skipMemoryCacheOf(false).diskCacheStrategy(DiskCacheStrategy.NONE)).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap image, @Nullable Transition<? super Bitmap> transition) {
                    MADPLogger.d("WeexActivity--[onCreate]--skeletonImage download complete from:" + skeletonImage);
                    contentLayout.setBackground(new BitmapDrawable(image));
                }
            });
        }
    }


    /**
     * Runs only when x-rightButton is "yes". The bar spans the full width of the content frame and
     * is as tall as its content. Under x-fullscreen its top margin equals the status bar height,
     * so it sits below the transparent status bar.
     */
    private void initRightButton() {
        if ("yes".equals(context.getParam("x-rightButton"))) {
            ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightBar = new RightBar(this);
            if ("yes".equals(context.getParam("x-fullscreen"))) {
                int statusBarHeight = rightBar.getStatusBarHeight(this);
                MADPLogger.d("statusBarHeight = " + statusBarHeight);
                flp.topMargin = statusBarHeight;
            }

            IMADPCustomViewTemplate customViewTemplate = MADPCustomViewManager.getInstance().getCustomViewTemplate();
            // When the app registers a custom view template, it fills the close container itself,
            // and this path sets no click listener.
            if(customViewTemplate!=null){
                MADPLogger.d("执行应用层自定义关闭按钮流程");
                rightBar.resetCloseViews();
                customViewTemplate.customCloseContainerChildView(this,context,rightBar.getCloseViewContainer());
                rightBar.setProgressBarVisibility(false);
                viewGroup.addView(rightBar, flp);
            }else{

                if (!TextUtils.isEmpty(context.getParam("x-rightButtonBackgroundResourceName"))) {
                    // getIdentifier returns 0 when no drawable has that name, and that 0 is passed
                    // on unchanged.
                    int drawble = getResources().getIdentifier(context.getParam("x-rightButtonBackgroundResourceName"), "drawable", getBaseContext().getPackageName());
                    rightBar.setRightBackground(drawble);
                }

                if (!TextUtils.isEmpty(context.getParam("x-closeImageBackgroundResourceName"))) {
                    MADPLogger.d("x-closeImageBackgroundResourceName " + context.getParam("x-closeImageBackgroundResourceName"));
                    // A close image value containing "/" is loaded from the network into the close
                    // image view. Any other value is a drawable name, and when the value is absent
                    // the bundled "mad_close" drawable is used.
                    if (context.getParam("x-closeImageBackgroundResourceName").indexOf("/") > -1) { //有/表示是网络图片
                        String imgUrl = context.getMappedUrl(context.getParam("x-closeImageBackgroundResourceName"));
                        MADPLogger.d("x-closeImageBackgroundResourceName " + imgUrl);
                        Glide.with(this).load(imgUrl).apply(RequestOptions.skipMemoryCacheOf(false).diskCacheStrategy(DiskCacheStrategy.NONE)).into(rightBar.getCloseImageView());

                    } else {
                        int drawble = getResources().getIdentifier(context.getParam("x-closeImageBackgroundResourceName"), "drawable", getBaseContext().getPackageName());
                        rightBar.setCloseImage(drawble);
                    }
                } else {
                    int drawble = getResources().getIdentifier("mad_close", "drawable", getBaseContext().getPackageName());
                    rightBar.setCloseImage(drawble);
                }

                // In the default path, tapping the bar's item closes this activity.
                rightBar.setRightItemClickListener(new RightBar.OnRightItemClickListener() {
                    @Override
                    public void onItemClick() {
                        finish();
                    }
                });
                rightBar.setProgressBarVisibility(false);
                viewGroup.addView(rightBar, flp);

            }

        }
    }

    /**
     * Tries three sources in order and uses the first that applies: a drawable named by
     * x-placeholderImageResourceName, an asset file named by x-placeholderImageName, and then a
     * network image or logo. reload calls this again before it re-renders.
     */
    private void initPlaceholderImage() {

        addPlaceholderView();

        //优先使用drawbable中的占位图
        if (!TextUtils.isEmpty(context.getParam("x-placeholderImageResourceName"))) {
            MADPLogger.d("WeexActivity--[onCreate]--processPlaceHolderImage:start process drawable placeholderImageResourceName,pageloading:" + pageLoading);
            int drawble = getResources().getIdentifier(context.getParam("x-placeholderImageResourceName"), "drawable",getBaseContext().getPackageName());
            // A name that does not resolve (identifier 0) falls through to the asset and network
            // sources, instead of ending here.
            if (drawble != 0) {
                PlaceHolderImageProcessor.setPlaceholderResource(this, placeholderView, context.getParam("x-placeholderImageWidth"), context.getParam("x-placeholderImageHeight"), context.getParam("x-placeholderImageScaleType"), drawble);
                return;
            }
        }

        if (!TextUtils.isEmpty(context.getParam("x-placeholderImageName"))) {//如果android获取assets文件夹里面的占位图

            try {

                InputStream fs = getResources().getAssets().open(context.getParam("x-placeholderImageName"));
                // The buffer is sized from available() and filled by a single read before the
                // stream is closed.
                byte[] buffer = new byte[fs.available()];
                fs.read(buffer);
                fs.close();

                MADPLogger.d("WeexActivity--[onCreate]--processPlaceHolderImage:start process assets placeHolderImage,pageloading:" + pageLoading);

                // 页面加载完成后不再处理占位图
                if (pageLoading) {
                    PlaceHolderImageProcessor.showImageWithLogo(this, placeholderView, buffer,
                            context.getParam("x-placeholderImageName"), context.getParam("x-placeholderImageWidth"), context.getParam("x-placeholderImageHeight"),
                            context.getParam("x-placeholderLogoBottomMarginDP"), context.getParam("x-placeholderIsLogo"), context.getParam("x-placeholderLogoWidthDP"),
                            context.getParam("x-placeholderLogologoHeighDP"));
                }
            } catch (FileNotFoundException ex) {
                MADPLogger.d("WeexActivity--[onCreate]--processPlaceHolderImage:file not found in assets , ex:" + ex.getMessage());
            } catch (Exception ex) {
                MADPLogger.d("WeexActivity--[onCreate]--processPlaceHolderImage::read assets file fail, ex :" + ex.getMessage());
            }
          //从服务端获取占位图片
        } else if (!TextUtils.isEmpty(context.getParam("x-placeholderImage"))
                || !TextUtils.isEmpty(context.getParam("x-placeholderLogo"))) {

            MADPLogger.d("WeexActivity--[onCreate]--x-placeholderImage:" + context.getParam("x-placeholderImage"));
            String imgUrl = null;
            // The logo wins only when x-placeholderIsLogo is exactly "true", not the "yes" used by
            // the other flags. For example, logo set with flag "yes" falls back to
            // x-placeholderImage.
            if (!TextUtils.isEmpty(context.getParam("x-placeholderLogo")) && "true".equals(context.getParam("x-placeholderIsLogo"))) {
                // 显示logo
                imgUrl = context.getMappedUrl(context.getParam("x-placeholderLogo"));
            } else {
                imgUrl = context.getMappedUrl(context.getParam("x-placeholderImage"));
            }

            MADPLogger.d("WeexActivity--[onCreate]--x-placeholderImage:getMappedUrl:" + imgUrl);
            if (!TextUtils.isEmpty(imgUrl)) {
                // Asynchronous byte fetch; the task is kept in placeholderRequest so
                // releaseResources can cancel it.
                placeholderRequest = CSIIHttpUtils.getInstance().requestGetByte(imgUrl, new HttpResultCallback() {
                    @Override
                    public void onResponse(Object response) {
                        // A null context means releaseResources has already run, so the late
                        // response is dropped.
                        if(response==null || ((byte[])response).length<0 ||context==null){
                            return;
                        }
                        System.out.println("response = [" + response + "] length:"+((byte[])response).length);
                        MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:[200]");

                        // 页面加载完成后不再处理占位图
                        if (pageLoading) {
                            // The fetch used the mapped URL, but the processor receives the raw
                            // parameter value as the image name.
                            String imgUrl = null;
                            if (!TextUtils.isEmpty(context.getParam("x-placeholderLogo")) && "true".equals(context.getParam("x-placeholderIsLogo"))) {
                                // 显示logo
                                imgUrl = context.getParam("x-placeholderLogo");
                            } else {
                                imgUrl = context.getParam("x-placeholderImage");
                            }

                            PlaceHolderImageProcessor.showImageWithLogo(activityRef.get(), placeholderView, (byte[])response, imgUrl,
                                    context.getParam("x-placeholderImageWidth"), context.getParam("x-placeholderImageHeight"), context.getParam("x-placeholderLogoBottomMarginDP"),
                                    context.getParam("x-placeholderIsLogo"), context.getParam("x-placeholderLogoWidthDP"), context.getParam("x-placeholderLogologoHeighDP"));

                            MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap bitmap");
                        } else {
                            MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:setImageBitmap 页面已经加载完成");
                        }
                    }

                    @Override
                    public void onException(int exceptionCode, Throwable exception) {
                        MADPLogger.d("WeexActivity--[onHttpFinish]--x-placeholderImage:get image failed errorcode:" + exceptionCode + ",msg:" + exception.getMessage());
                    }
                });


            }
        }
    }

    /**
     * The view is created and tagged once and reused after that. It is added to the content frame
     * after contentLayout, so it covers the page until it is removed.
     */
    private void addPlaceholderView(){
        if (placeholderView == null) {
            placeholderView = new ImageView(activityRef.get());
            placeholderView.setTag(placeholderTag);
        }

        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        viewGroup.addView(placeholderView);

    }

    /**
     * Removes the view only when a view carrying the current tag is found in the content frame.
     */
    private void removePlaceholderView(){
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        if(viewGroup.findViewWithTag(placeholderTag)!=null){
            MADPLogger.d("removePlaceHolderComponent:执行删除imageView");
            viewGroup.removeView(placeholderView);

        }
    }

    /**
     * Removes the right bar from the content frame; this does nothing when x-rightButton never
     * created one.
     */
    private void removeRightButton(){
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        if(rightBar!=null){
            MADPLogger.d("removeRightButtonComponent:执行删除rightBar");
            viewGroup.removeView(rightBar);
        }
    }


    private void applySecureFlag() {
        // Either the page parameter or the client-secure value read through secureGetString turns
        // on FLAG_SECURE, which blocks screenshots of this window.
        if ("yes".equals(context.getParam("x-secure")) || "yes".equals(context.secureGetString("client-secure"))) {
            MADPLogger.d("client-secure " + context.secureGetString("client-secure"));
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void applyBrightness() {
        if ("yes".equals(context.getParam("x-bright"))) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The override applies only to this window's brightness while it is shown.
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
            getWindow().setAttributes(lp);
        }
    }

    private void applyHorizontalScreen() {
        if ("yes".equals(context.getParam("x-horizontalScreen"))) { //屏幕水平方向
            // Requests landscape only when it is not already requested.
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                // 非横屏时设置为SCREEN_ORIENTATION_LANDSCAPE
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MADPLogger.d("Magician--[onStart]--activity:" + this);
        if (context != null) {
            MADPLogger.d("Magician--[onStart]--ctx:" + context);
            // Countly tracking needs both x-funcName and x-funcType; onStop applies the same test,
            // so start and stop events stay paired.
            if (!TextUtils.isEmpty(context.getParam("x-funcName")) && !TextUtils.isEmpty(context.getParam("x-funcType"))) {
                MADPLogger.d("Magician--[onStart]--x-funcName:" + context.getParam("x-funcName") + " ,x-funcType:" + context.getParam("x-funcType"));
                if (Countly.sharedInstance().isInitialized()) {
                    Countly.sharedInstance().onStart(this, this.getClass().getSimpleName(), context.getParam("x-funcName"), context.getParam("x-funcType"));
                } else {
                    MADPLogger.d("Magician--[onStart]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }
            }
        }
    }

    /**
     * <p>
     * 等待weex引擎初始化完成后再加载bundle
     * </p>
     *
     * @param bundleUrl bundle地址
     */
    private void loadBundleWhenReady(final String bundleUrl) {
        // Polls every 1000 ms with no limit on retries. For example, if the SDK finishes
        // initializing at 2.5 s, the check at 3 s renders the bundle.
        if (WXSDKEngine.isInitialized()) {
            renderBundle(bundleUrl);
        } else {
            MADPLogger.d(WeexActivity.class.getSimpleName(), "loadWXfromService() wait WXSDKEngine init complete...");
            delayedRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBundleWhenReady(bundleUrl);
                }
            }, 1000L);
        }
    }

    @Override
    public void reload() {
        // Does nothing when there is no URL; otherwise it shows the placeholder again and renders
        // a fresh instance. The placeholder is detached first, in case the last render has not
        // removed it yet, and pageLoading is set again so that its image is drawn.
        if (mUri != null) {
            removePlaceholderView();
            pageLoading = true;
            initPlaceholderImage();
            loadBundleWhenReady(mUri.toString());
        }
    }

    /**
     * Any previous instance is destroyed first and its views are taken out of contentLayout. A new
     * RenderContainer is added to contentLayout on every call.
     */
    private void renderBundle(String bundleUrl) {
        if (weexInstance != null) {
            weexInstance.destroy();
            contentLayout.removeAllViews();
        }

        // 添加Weex控件容器
        RenderContainer container = new RenderContainer(this);
        contentLayout.addView(container);

        weexInstance = new WXSDKInstance(this);

        // The splash callback sees the new instance before it has a container or a bundle URL.
        if (CustomSplashUtil.getInstance().getSplashCallBack() != null) {
            CustomSplashUtil.getInstance().getSplashCallBack().renderBegin(weexInstance);

        }
        // 设置容器
        weexInstance.setRenderContainer(container);

        // The listener and the interceptor are attached before renderByUrl, so the first render
        // callbacks already reach this activity.
        weexInstance.registerRenderListener(this);
        weexInstance.setNestedInstanceInterceptor(this);

        // 加载js
        weexInstance.setBundleUrl(bundleUrl);
        weexInstance.setTrackComponent(true);
        weexInstance.onActivityCreate();
        weexInstance.renderByUrl(WeexActivity.class.getSimpleName(), bundleUrl, null, null, WXRenderStrategy.APPEND_ASYNC);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false reports that no message was handled here.
        return false;
    }

    @Override
    protected void onDestroy() {
        MADPLogger.d("WeexActivity--[onDestroy]--activity:" + this + " ,isDestroyed："+this.isDestroyed());
        super.onDestroy();
        // isDestroyed is checked after super.onDestroy has run.
        if (isDestroyed()) {
            releaseResources();
        }
    }

    @Override
    public void finish() {
        MADPLogger.d("WeexActivity--[onDestroy]--activity:" + this);
        super.finish();
    }

    private void releaseResources(){
        MADPLogger.d("WeexActivity--[releaseResouces]--activity:" + this);

        // After a configuration change this stays false, so the context remains in the pool for
        // the recreated activity; an activity that is finishing is not recreated.
        if (removeContextOnRelease || isFinishing()) {
            ContextPool.sharedPool().remove(this);
        }

        if (placeholderRequest != null) {
            if (placeholderRequest != null && placeholderRequest.getStatus() != AsyncTask.Status.FINISHED) {
                placeholderRequest.cancel(true);
            }
            placeholderRequest = null;
        }

        // 取消Delayed Runner
        if (this.delayedRunner != null) {
            this.delayedRunner.cancel(null);
        }

        // 释放Weex View
        if (this.contentLayout != null) {
            this.contentLayout.removeAllViews();
            this.contentLayout = null;
        }

        if (this.weexInstance != null) {
            // The listener and the interceptor are detached before destroy, so teardown callbacks
            // do not reach this activity.
            this.weexInstance.onActivityDestroy();
            this.weexInstance.registerRenderListener(null);
            this.weexInstance.setNestedInstanceInterceptor(null);
            this.weexInstance.destroy();
            this.weexInstance = null;
        }

        //释放状态条资源
        StatusBarManager.with(this).destroy();

        if (this.context != null) {
            // Clears the pooled context's link to this activity before dropping the context.
            if (this.context.mActivity != null) {
                this.context.mActivity = null;
            }
            this.context = null;
        }

        if (!receiverUnregistered) {
            MADPLogger.d("WeexActivity unregisterReceiver ");
            try {
                getApplicationContext().unregisterReceiver(configReceiver);
            } catch (Exception e) {
                MADPLogger.e("WeexActivity--[releaseResouces]--unregisterReceiver:" + e);
            }

            // Clears any bundle parked by configReceiver in the same step.
            Engine.setBundle(null);
            receiverUnregistered = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The instance returns true when the page handled back itself. Otherwise the context is
        // closed. With no instance, back is ignored.
        if (weexInstance != null && !weexInstance.onBackPressed()) {
            // 关闭MagicianContext
            this.context.finish();
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (weexInstance != null) {
            weexInstance.onActivityResume();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (weexInstance != null) {
            weexInstance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (weexInstance != null) {
            weexInstance.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Adds the instance's root view to contentLayout only when it has no parent, so a view already
     * placed inside the RenderContainer is not added twice.
     */
    @Override
    public void onViewCreated(WXSDKInstance instance, View view) {

        MADPLogger.d("into--[onViewCreated]");
        View wrappedView = null;
        if (wrappedView != null) {
            view = wrappedView;
        }

        if(view.getParent() == null){
            contentLayout.addView(view);
        }

        contentLayout.requestLayout();

        MADPLogger.d("WARenderListener", "onViewCreated");
    }

    @Override
    public void onRenderSuccess(WXSDKInstance instance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRenderSuccess");

        // After this point the placeholder paths stop drawing. The right bar is removed together
        // with the placeholder, so it shows only while the page loads.
        pageLoading = false;

        removePlaceholderView();
        removeRightButton();

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance instance, int width, int height) {
        MADPLogger.d("WARenderListener", "onRefreshSuccess");
    }

    @Override
    public void onException(WXSDKInstance instance, String errCode, String msg) {
        // On failure the placeholder is removed but the right bar stays, so its close item is
        // still available.
        pageLoading = false;

        removePlaceholderView();

        MADPLogger.d("WARenderListener", "onException errCode:" + errCode + " Render ERROR:" + msg);

        // Only this exact error message opens a dialog. The dialog cannot be cancelled, and its
        // only button exits the app.
        if ("通讯异常,证书不合法".equals(msg)) {
            if (AppManagerDelegate.getInstance().currentActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AppManagerDelegate.getInstance().currentActivity(), tech.belnevex.core.R.style.ErrorDialogTheme);
                builder.setTitle("错误");
                builder.setMessage(msg);
                builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppManagerDelegate.getInstance().exitApp();
                    }
                });
                AlertDialog alertDialog = builder.create();//创建出该对话框
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();//显示该对话框

                WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                Window dialogWindow = alertDialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Width is 85% of the display width; for example, a 1080-pixel display gives 918.
                lp.width = (int) (display.getWidth() * 0.85);
                dialogWindow.setAttributes(lp);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Orientation is restored when the page leaves the foreground, before the instance is
        // paused.
        if (OrientationUtils.shouldRestore(activityRef.get())) {
            OrientationUtils.restore(activityRef.get());
        }
        if (weexInstance != null) {
            weexInstance.onActivityPause();
        }
    }

    @Override
    protected void onStop() {
        MADPLogger.d("Magician--[onStop]--activity:" + this + " ,isFinishing :" + this.isFinishing());
        if (context != null) {
            MADPLogger.d("Magician--[onStop]--ctx:" + context);
            if (!TextUtils.isEmpty(context.getParam("x-funcName")) && !TextUtils.isEmpty(context.getParam("x-funcType"))) {
                MADPLogger.d("Magician--[onStop]--x-funcName:" + context.getParam("x-funcName") + " ,x-funcType:" + context.getParam("x-funcType"));
                if (Countly.sharedInstance().isInitialized()) {
                    // Reported before super.onStop, paired with the onStart event.
                    Countly.sharedInstance().onStop(this.getClass().getSimpleName(), context.getParam("x-funcName"), context.getParam("x-funcType"));
                } else {
                    MADPLogger.d("Magician--[onStop]--Countly is not initialized , please make sure call Engine.startBurialPointWithHost() after Engine.initEnvironment()");
                }
            }
        }
        super.onStop();

        if (weexInstance != null) {
            weexInstance.onActivityStop();
        }
        // A finishing activity is released here instead of waiting for onDestroy; the receiver
        // flag keeps unregistration from running twice.
        if (this.isFinishing()) {
            this.releaseResources();
        }

    }

    /**
     * The navigation bar is styled only when enabled with "yes". Its alpha is parsed with 0.0f as
     * the fallback value.
     */
    private void initStatusBar() {
        StatusBarManager sbManager = StatusBarManager.with(this);
        if ("yes".equals(context.getParam("x-navigationBarEnable"))) {
            sbManager.navigationBarEnable(true);
            sbManager.navigationBarColor(context.getParam("x-navigationBarColor"));
            sbManager.navigationBarAlpha(NumberParser.parseFloat(context.getParam("x-navigationBarAlpha"), 0.0f));
        } else {
            sbManager.navigationBarEnable(false);
        }

        sbManager.statusBarEnable(true);

        // Fullscreen gives a transparent bar that the content draws under; otherwise the bar is
        // white and the content is fitted below it.
        if ("yes".equals(context.getParam("x-fullscreen"))) {
            sbManager.transparentStatusBar();
            sbManager.fitsSystemWindows(false);
        } else {
            sbManager.statusBarColor("#ffffff");
            sbManager.fitsSystemWindows(true);
        }

        // 处理沉浸式后字体颜色
        if ("no".equals(context.getParam("x-statusBarDarkFont"))) {
            sbManager.statusBarFontColor("#ffffff");
            sbManager.statusBarDarkFont(false, 0.2f);
        } else {
            sbManager.statusBarFontColor("#000000");
            sbManager.statusBarDarkFont(true, 0.2f);
        }

        sbManager.apply();
    }

    @Override
    public void setPlaceholderTag(Object placeholderTag) {
        this.placeholderTag = placeholderTag;
    }


    /**
     * Listens only for configuration changes; releaseResources unregisters the receiver from the
     * same application context.
     */
    public void registerConfigReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        getApplicationContext().registerReceiver(configReceiver, intentFilter);
    }

    private BroadcastReceiver configReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // On a configuration change the context is kept in the pool and the bundle is parked
            // in Engine. The recreated activity's onCreate then sees both the saved state and
            // Engine.getBundle, and looks up the same context.
            if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                MADPLogger.e("WeexActivity 监听系统字体改变");
                removeContextOnRelease = false;
                Engine.setBundle(bundle);
            }

        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before normal dispatch. The method returns false whatever
        // super returns.
        gestureDetector.onTouchEvent(ev);
        super.dispatchTouchEvent(ev);
        return false;
    }


    private class MyScrollGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Upward (e1 below e2 on screen, so a larger start y) and downward scrolls are handled
            // alike. Each restores orientation when OrientationUtils says so, and returns true.
            if(e1.getY() - e2.getY() > 0){
                MADPLogger.i("GestureDetector::onScroll::上滑");
                if (OrientationUtils.shouldRestore(activityRef.get())) {
                    OrientationUtils.restore(activityRef.get());
                }
                return true;
            }

            //向下滑动
            if(e2.getY() - e1.getY() > 0){
                MADPLogger.i("GestureDetector::onScroll::下滑");
                if (OrientationUtils.shouldRestore(activityRef.get())) {
                    OrientationUtils.restore(activityRef.get());
                }
                return true;
            }
            // No vertical movement, for example equal y values, leaves the scroll unhandled.
            return false;
        }
    }

}
