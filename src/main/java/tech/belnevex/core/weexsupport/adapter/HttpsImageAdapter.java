/*
 * Loads images for Weex image views through Glide and handles protocol-relative URLs, inline
 * base64 data URLs and network URLs, adding a local auth header for the loopback host. setImage
 * retries through a layout listener once the view has a non-zero size. It then builds a Runnable
 * that chooses Glide options from the view's borderRadius style, the strategy's placeholder and
 * chooseDecodeFormat. The Runnable runs on the main thread, either directly or posted through the
 * Weex SDK, and each Glide request reports its outcome to the strategy's image listener when one
 * is set.
 */
package tech.belnevex.core.weexsupport.adapter;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.taobao.weex.WXSDKManager;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.common.WXImageStrategy;
import com.taobao.weex.dom.WXImageQuality;
import com.taobao.weex.ui.view.WXImageView;

import tech.belnevex.core.Engine;
import tech.belnevex.core.utils.MADPLogger;

/**
 * Weex Glide 属性适配器类
 */

public class HttpsImageAdapter implements IWXImgLoaderAdapter {

    private static final String TAG = "ImageHttpsAdapter";

    /**
     * Weex calls this once per image. It returns early without loading when the view has no layout
     * params or the URL is empty. Otherwise it may start a load now and again after layout.
     */
    @Override
    public void setImage(final String url, final ImageView view, WXImageQuality quality, final WXImageStrategy strategy) {
        MADPLogger.d(TAG, "setImage: url = [" + url + "], view.getHeight() = [" + view.getHeight() + "], view.getWidth() = [" + view.getWidth() + "]");
        // Without layout params the Runnable below could not read the view's declared size, so
        // nothing is loaded.
        if(view == null || view.getLayoutParams() == null){
            return;
        }
        // An empty or null URL ends the call before any listener is registered or any request is
        // made.
        if(TextUtils.isEmpty(url)){
            return;
        }
        // This is debug logging of the component's style size only; it needs an attached
        // component, so plain ImageViews skip it.
        if(view instanceof WXImageView && ((WXImageView) view).getComponent() != null){
            MADPLogger.d(TAG, "setImage: view style width = ["+((WXImageView) view).getComponent().getDomObject().getStyles().getWidth()+"], view style height = ["+((WXImageView) view).getComponent().getDomObject().getStyles().getDefaultHeight());
        }

        //image view has no size yet, load again once it has been laid out
        if(view.getHeight() == 0 || view.getWidth() == 0){
            //add layout listener
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                // The listener is registered only when a side is zero. The current call still goes
                // on to the Runnable below, so this listener adds a second setImage attempt once
                // layout has given the view a size.
                @Override
                public void onGlobalLayout() {
                    MADPLogger.d(TAG, "imageView.onGlobalLayout:: url = [" + url + "]");
                    MADPLogger.d(TAG, "imageView.onGlobalLayout:: image.h = [" + view.getHeight() + "] ,image.w = ["+view.getWidth() + "]");
                    // Layout passes that still leave a zero side are ignored and the listener
                    // stays registered, so it keeps waiting until a pass produces a real size.
                    if(view.getHeight() == 0 || view.getWidth() == 0){
                        return;
                    }
                    // Both sides are non-zero here, so the nested setImage skips the listener
                    // branch and does not register another listener.
                    setImage(url, view, quality, strategy);
                    // The listener is removed after the retry so that each listener issues only
                    // one load; leaving it attached would reload the image on every later layout
                    // pass.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        // Glide's into() must be called on the main thread, so all request building is wrapped
        // here and dispatched at the end of setImage.
        Runnable run = new Runnable() {

            public void run() {
                String imageUrl = url;
                if (url.startsWith("//")) {
                    imageUrl = "https:" + url;
                }

                // The request manager comes from the view's context, so Glide ties these requests
                // to that context's lifecycle.
                RequestManager mGlideRequestManager = null;
                // Loading goes ahead only when both layout-param sizes are positive. MATCH_PARENT
                // (-1) and WRAP_CONTENT (-2) are negative, so such views return here without a
                // request even when their measured size is non-zero.
                if (view.getLayoutParams().width > 0 && view.getLayoutParams().height > 0) {
                    mGlideRequestManager = Glide.with(view.getContext());
                } else {
                    return;
                }

                // This stays null unless a positive borderRadius style is present; the branches
                // below test for null to choose between rounded-corner options and plain decode
                // options.
                RequestOptions mRequestOptions = null;
                if (view instanceof WXImageView) {
                    if(((WXImageView) view).getComponent() != null && ((WXImageView) view).getComponent().getDomObject().getStyles().containsKey("borderRadius")){
                        // The radius is truncated to whole pixels when passed to RoundedCorners,
                        // e.g. 8.7 becomes 8, and hardware bitmaps are disallowed alongside the
                        // transform.
                        float radius = ((WXImageView) view).getComponent().getDomObject().getStyles().getBorderRadius();
                        if(radius > 0){
                            mRequestOptions = new RequestOptions()
                                    .transform(new RoundedCorners((int) radius))
                                    .disallowHardwareConfig();
                        }
                    }
                }
                // Only these five data-URL prefixes are decoded locally; any other string,
                // including other data: types, is treated as a network URL in the else branch.
                if (url.startsWith("data:image/png;base64,") || url.startsWith("data:image/jpg;base64,")|| url.startsWith("data:image/jpeg;base64,")
                        || url.startsWith("data:image/gif;base64,")|| url.startsWith("data:image/*;base64,")) {
                    // split drops trailing empty strings, so data:image/png;base64, with nothing
                    // after the comma gives length 1 and returns here without a request.
                    if(url.split(",").length <= 1){
                        MADPLogger.e("setImage: base64 img may be a null value");
                        return;
                    }
                    // Only the segment after the first comma, up to any second comma, is decoded
                    // into the bytes Glide loads.
                    byte[] imgByteArray = Base64.decode(url.split(",")[1], Base64.NO_WRAP);
                    // Four request shapes follow from two choices: rounded options versus
                    // decode-format options, and with or without the strategy's placeholder shown
                    // as a thumbnail.
                    if (mRequestOptions != null) {

                        if (!TextUtils.isEmpty(strategy.placeHolder)) {
                            // The placeholder is loaded as its own request and attached with
                            // thumbnail(), so Glide can show it in the view until the main image
                            // is ready.
                            RequestBuilder<Drawable> builder = mGlideRequestManager
                                    .load(strategy.placeHolder);
                            // The main request decodes the raw bytes with the rounded options and
                            // targets the view directly.
                            mGlideRequestManager
                                    .load(imgByteArray).apply(mRequestOptions)
                                    .listener(new RequestListener() {
                                        // Each listener forwards the outcome to the strategy's
                                        // image listener when one is set. It returns false so that
                                        // Glide still performs its normal update of the target.
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .thumbnail(builder)
                                    .into(view);
                        } else {
                            // This is the rounded base64 image without a placeholder; the rounded
                            // options carry no decode format, unlike the non-rounded branches.
                            mGlideRequestManager
                                    .load(imgByteArray)
                                    .apply(mRequestOptions)
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .into(view);
                        }
                    } else {
                        if (!TextUtils.isEmpty
                                (strategy.placeHolder)) {
                            RequestBuilder<Drawable> builder = mGlideRequestManager
                                    .load(strategy.placeHolder);
                            // Non-rounded base64 loads pick RGB_565 or ARGB_8888 from the current
                            // memory state, which is checked again each time this runs.
                            RequestOptions options = RequestOptions.
                                    formatOf(chooseDecodeFormat(view.getContext())).
                                    disallowHardwareConfig();
                            mGlideRequestManager
                                    .load(imgByteArray).apply(options)
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .thumbnail(builder)
                                    .into(view);
                        } else {
                            RequestOptions options = RequestOptions.
                                    formatOf(chooseDecodeFormat(view.getContext())).
                                    disallowHardwareConfig();
                            mGlideRequestManager
                                    .load(imgByteArray)
                                    .apply(options)
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .into(view);
                        }

                    }
                } else {
                    //请求图片时携带鉴权token
                    // (only to the engine's own loopback server, 127.0.0.1, as WeexOkHttpAdapter does)
                    LazyHeaders.Builder headers = new LazyHeaders.Builder();
                    // The header is added only when the parsed host is exactly 127.0.0.1. A URL
                    // naming localhost, or a data URL that fell through to this branch, gets no
                    // header.
                    if ("127.0.0.1".equals(Uri.parse(imageUrl).getHost())) {
                        headers.addHeader("X-AuthToken-Local", Engine.getAuthToken());
                    }
                    // GlideUrl carries the headers into Glide's network fetch for this URL.
                    GlideUrl headerUrl = new GlideUrl(imageUrl, headers.build());

                    // Network loads keep the memory cache enabled and cache both original and
                    // transformed data on disk with DiskCacheStrategy.ALL. Here the rounded
                    // options also gain the memory-dependent decode format.
                    if (mRequestOptions != null) {
                        if (!TextUtils.isEmpty(strategy.placeHolder)) {
                            RequestBuilder<Drawable> builder = mGlideRequestManager
                                    .load(strategy.placeHolder);
                            // The listener reports the original url, not the https-rewritten
                            // imageUrl that was actually fetched.
                            mGlideRequestManager
                                    .load(headerUrl)
                                    .apply(mRequestOptions.
                                            skipMemoryCache(false).
                                            diskCacheStrategy(DiskCacheStrategy.ALL).
                                            format(chooseDecodeFormat(view.getContext())))
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .thumbnail(builder)
                                    .into(view);
                        } else {
                            mGlideRequestManager
                                    .load(headerUrl)
                                    .apply(mRequestOptions.
                                            skipMemoryCache(false).
                                            diskCacheStrategy(DiskCacheStrategy.ALL).
                                            format(chooseDecodeFormat(view.getContext())))
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .into(view);
                        }
                    } else {
                        if (!TextUtils.isEmpty(strategy.placeHolder)) {
                            RequestBuilder<Drawable> builder = mGlideRequestManager
                                    .load(strategy.placeHolder);
                            MADPLogger.e("placeholder name = " + strategy.placeHolder);
                            // Without rounding, the cache options are built from scratch with the
                            // same memory and disk settings, plus the decode format and no
                            // hardware bitmaps.
                            RequestOptions cacheOptions = RequestOptions.skipMemoryCacheOf(false).diskCacheStrategy(DiskCacheStrategy.ALL);
                            mGlideRequestManager
                                    .load(headerUrl)
                                    .apply(cacheOptions.
                                            format(chooseDecodeFormat(view.getContext())).
                                            disallowHardwareConfig())
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .thumbnail(builder)
                                    .into(view);
                        } else {
                            RequestOptions cacheOptions = RequestOptions.skipMemoryCacheOf(false).diskCacheStrategy(DiskCacheStrategy.ALL);
                            mGlideRequestManager
                                    .load(headerUrl)
                                    .apply(cacheOptions.
                                            format(chooseDecodeFormat(view.getContext())).
                                            disallowHardwareConfig())
                                    .listener(new RequestListener() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object o, Target target, boolean b) {
                                            MADPLogger.d(TAG + "glide load image failed:e = [" + e + "], o = [" + o + "], target = [" + target + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, true, null);
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Object o, Object o2, Target target, DataSource dataSource, boolean b) {
                                            MADPLogger.d(TAG, "glide load image success:drawable = [" + o + "], o = [" + o2 + "], target = [" + target + "], dataSource = [" + dataSource + "], b = [" + b + "]");
                                            if(strategy.getImageListener() != null){
                                                strategy.getImageListener().onImageFinish(url, view, false, null);
                                            }
                                            return false;
                                        }
                                    })
                                    .into(view);
                        }
                    }
                }
            }
        };
        // When already on the main thread, the Runnable runs inline so the request starts
        // immediately. Otherwise it is posted through the Weex SDK's UI-thread handler with no
        // delay.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            run.run();
        } else {
            WXSDKManager.getInstance().postOnUiThread(run, 0);
        }
    }

    /**
     * 根据系统内存状态选择图片解码格式.
     *
     * @param ctx The context.
     * @return 系统处于低内存状态时返回 RGB_565, 否则返回 ARGB_8888.
     */
    private DecodeFormat chooseDecodeFormat(Context ctx) {
        // This asks the system whether it is currently low on memory. RGB_565 uses 2 bytes per
        // pixel against 4 for ARGB_8888, so a 1000x1000 image decodes to about 2 MB instead of 4
        // MB.
        final ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if(am!=null){
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (info.lowMemory) {
                return DecodeFormat.PREFER_RGB_565;
            } else {
                return DecodeFormat.PREFER_ARGB_8888;
            }
        }else{
            // Falls back to full ARGB_8888 quality when the ActivityManager service is
            // unavailable.
            return DecodeFormat.PREFER_ARGB_8888;
        }
    }
}
