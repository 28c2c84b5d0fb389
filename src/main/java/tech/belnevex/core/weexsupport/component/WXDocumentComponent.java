/*
 * Downloads a remote or mapped document and previews it inside a Weex component. Once the src,
 * filename and filetype attributes are all set, it asks for storage and phone permissions and
 * makes sure the TBS core is initialised. It then fetches the bytes through the Weex HTTP adapter
 * and writes them into the public Downloads directory. Images are shown in a restricted WebView
 * and other formats in a TbsReaderView. The path is setter, then checkProperty, then
 * requestPermission, then downloadFile (either directly or after onViewInitFinished), then
 * onHttpFinish, then a posted displayFile. Unless save is true, destroy deletes the downloaded
 * file again.
 */
package tech.belnevex.core.weexsupport.component;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.common.WXRequest;
import com.taobao.weex.common.WXResponse;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.TbsReaderView;
import com.tencent.smtt.utils.TbsLogClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tech.belnevex.core.ContextPool;
import tech.belnevex.core.Engine;
import tech.belnevex.core.MADWebView;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.utils.SslUtils;

/**
 * Implements the HTTP listener to receive the download result and PreInitCallback to learn when
 * core init is done. TbsListener only logs core download and install progress. ReaderCallback is
 * passed to the TbsReaderView it creates.
 */
public class WXDocumentComponent extends WXComponent<FrameLayout> implements IWXHttpAdapter.OnHttpListener, QbSdk.PreInitCallback, TbsListener, TbsReaderView.ReaderCallback {

    /**
     * Holds the URL-decoded src, which is either an http(s) URL or a value that is resolved
     * through ContextPool's getMappedUrl.
     */
    private String fileSrc;
    private String fileType;
    /**
     * downloadFile may rewrite this field to add the extension, and the rewritten name is the one
     * destroy later deletes.
     */
    private String fileName;
    /**
     * Defaults to false, so the downloaded file is deleted on destroy unless the page sets save to
     * true.
     */
    private boolean save;
    /**
     * Created only in displayFile; destoryView calls onStop on it but does not null it.
     */
    private TbsReaderView tbsReaderView;
    /**
     * Created only for image types; destoryView destroys it and sets it back to null.
     */
    private MADWebView webView;

    public WXDocumentComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected FrameLayout initComponentHostView(@NonNull Context context) {
        // The host is a FrameLayout whose child 0 is a centred TextView used as status text. Later
        // code finds that TextView by checking that child 0 is a TextView, and the viewers replace
        // it through removeAllViews.
        FrameLayout hostView = new FrameLayout(context);
        hostView.setBackgroundColor(Color.rgb(243, 244, 247));
		
		TextView textView = new TextView(context);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		hostView.addView(textView, lp);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.BLACK);
		
		HashMap map = new HashMap();
		map.put("use_speedy_classloader", true);
		// The TBS settings are applied here, before initX5Environment can be called from
		// requestPermission.
		QbSdk.initTbsSettings(map);
		//x5内核相关设置
		QbSdk.setDownloadWithoutWifi(true);
		// TBS logging is switched on only when the APK is debuggable; otherwise the log client is
		// cleared.
		if(WXEnvironment.isApkDebugable()){
			QbSdk.setTbsLogClient(new TbsLogClient(context));
		}else{
			QbSdk.setTbsLogClient(null);
		}
		// Registering here sends core download and install progress to the logging callbacks
		// before any init starts.
		QbSdk.setTbsListener(this);

        return hostView;
    }

    @Override
    public void destroy() {
        // The base class is torn down first, then the viewers, then the file, so deleting the file
        // never races the viewer that still holds it open.
        super.destroy();
        MADPLogger.d("WXDocumentComponent::destroy");
        destoryView();
        // Deletes only when save is false and a name was given; downloadTarget returns null for
        // names that resolve outside Downloads, so those are never deleted.
        if(!save && !TextUtils.isEmpty(fileName)){
            File file = downloadTarget(fileName);
            //存在，删除
            if(file != null && file.exists()){
                MADPLogger.d("WXDocumentComponent::destroy::delete file name:"+fileName);
                file.delete();
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        MADPLogger.d("WXDocumentComponent::onActivityDestroy");
        destoryView();
        // This repeats the cleanup in destroy. Running it twice is harmless because webView is
        // nulled and the file check uses exists().
        if(!save && !TextUtils.isEmpty(fileName)){
            File file = downloadTarget(fileName);
            //存在，删除
            if(file != null && file.exists()){
                MADPLogger.d("WXDocumentComponent::destroy::delete file name:"+fileName);
                file.delete();
            }
        }
        // Unlike destroy, super is called last here, after the view and file cleanup.
        super.onActivityDestroy();
    }

    /**
     * Resolves a name under the public Downloads directory and returns null if its canonical path
     * escapes it. For example, "../x.pdf" resolves to the parent of Downloads, fails the prefix
     * check and yields null. The appended separator stops a sibling directory whose name merely
     * starts with the Downloads path from matching.
     */
    private File downloadTarget(String name){
        File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(base, name);
        try {
            String basePath = base.getCanonicalPath();
            if (file.getCanonicalPath().startsWith(basePath + File.separator)) {
                return file;
            }
        } catch (IOException e) {
            MADPLogger.d("WXDocumentComponent::downloadTarget::ex:" + e.getMessage());
        }
        MADPLogger.d("WXDocumentComponent::downloadTarget::file name outside download dir:" + name);
        return null;
    }

    /**
     * The WebView is detached from its parent before it is destroyed and is then nulled, so a
     * second call does nothing to it.
     */
    private void destoryView(){
        if(tbsReaderView!=null) {
            tbsReaderView.onStop();
        }
        if(webView!=null) {
            ViewParent vp = webView.getParent();
            if (null != vp) {
                ((ViewGroup) vp).removeView(webView);
            }

            webView.stopLoading();
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        MADPLogger.d("WXDocumentComponent::onCreate");
    }

    @Override
    public View detachViewAndClearPreInfo() {
        return super.detachViewAndClearPreInfo();
    }

    private void requestPermission() {
        // Asks for storage, phone-state and network permissions under one request code. Only the
        // success path continues toward a download; denial at most shows the settings dialog, and
        // nothing retries automatically.
        AndPermission.with(getContext())
                .requestCode(10082)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                        MADPLogger.d("WXDocumentComponent::AndPermission::onSucceed");
                        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // Creates Downloads first so that onHttpFinish can create the target file
                        // inside it.
                        if(!downloadDir.exists()){
                            downloadDir.mkdirs();
                        }

                        // If the core is not ready, the download is deferred to
                        // onViewInitFinished, which initX5Environment calls through the
                        // PreInitCallback. Otherwise the download starts at once.
                        if(!QbSdk.isTbsCoreInited()) {
                            MADPLogger.d("WXDocumentComponent::AndPermission::onSucceed::加载X5内核:内核未初始化");
                            QbSdk.setTbsListener(WXDocumentComponent.this);
                            QbSdk.initX5Environment(getContext(), WXDocumentComponent.this);

                            // Updates the status text only while the placeholder TextView is still
                            // child 0, that is, before a viewer has replaced it.
                            if(getHostView() != null && getHostView().getChildCount() > 0 && getHostView().getChildAt(0) instanceof TextView) {
                                ((TextView) getHostView().getChildAt(0)).setText("初始化预览模块...");
                            }
                        }else {
                            MADPLogger.d("WXDocumentComponent::AndPermission::onSucceed::加载X5内核:内核已经初始化");
                            downloadFile();
                        }
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        if (AndPermission.hasAlwaysDeniedPermission(getContext(), deniedPermissions)) {
                            // 这些权限被用户总是拒绝。
                            AndPermission.defaultSettingDialog(getContext()).show();
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(getContext(), rationale).show();
                    }
                })
                .start();

    }


    @Override
    public void updateAttrs(WXComponent component) {
        super.updateAttrs(component);

    }

    @WXComponentProp(name = "src")
    public void setFileSrc(String fileSrc) {
        // An empty src is ignored, and any earlier value stays in place.
        if(TextUtils.isEmpty(fileSrc)) return;
        MADPLogger.d("WXDocumentComponent::setFileSrc::src解码前:" + fileSrc);
        try {
            // If decoding throws, fileSrc keeps its previous value, which may be null, so
            // checkProperty then blocks the request.
            this.fileSrc = URLDecoder.decode(fileSrc, "utf-8");
            MADPLogger.d("WXDocumentComponent::setFileSrc::src解码后:" + fileSrc);
        }catch (Exception e){
            MADPLogger.d("WXDocumentComponent::setFileSrc::ex:"+e.getMessage());
        }
        // Each of src, filename and filetype runs this check, so the permission request starts
        // when the last of the three arrives, in whatever order. Setting any of them again repeats
        // the request and the download.
        if(checkProperty()) {
            requestPermission();
        }
    }

    @WXComponentProp(name = "save")
    public void setSave(boolean save) {
        // Setting save does not start a request; it is read only on destroy.
        this.save = save;
        MADPLogger.d("WXDocumentComponent::setSave::setSave:" + this.save);
    }

    @WXComponentProp(name = "filename")
    public void setFileName(String fileName) {
        this.fileName = fileName;
        MADPLogger.d("WXDocumentComponent::setFileName::setFileName:" + fileName);
        if(checkProperty()) {
            requestPermission();
        }

    }

    @WXComponentProp(name = "filetype")
    public void setFileType(String fileType) {
        this.fileType = fileType;
        MADPLogger.d("WXDocumentComponent::setFileType::setFileType:" + fileType);
        if(checkProperty()) {
            requestPermission();
        }
    }

    @WXComponentProp(name = "loadingTextColor")
    public void setLoadingTextColor(String loadingTextColor) {
        // The colour is applied only while the status TextView is still child 0. The value must be
        // in a form Color.parseColor accepts, such as "#RRGGBB".
        if(getHostView() != null && getHostView().getChildCount() > 0 && getHostView().getChildAt(0) instanceof TextView && !TextUtils.isEmpty(loadingTextColor)) {
            ((TextView) getHostView().getChildAt(0)).setTextColor(Color.parseColor(loadingTextColor));
            MADPLogger.d("WXDocumentComponent::setLoadingTextColor::setLoadingTextColor:" + loadingTextColor);
        }
    }


    @Override
    public void onCallBackAction(Integer actionId, Object obj1, Object obj2) {
        MADPLogger.d("WXDocumentComponent::onCallBackAction");
    }

    @Override
    public void onCoreInitFinished() {
        MADPLogger.d("WXDocumentComponent::onCoreInitFinished::noparam");
    }

    @Override
    public void onViewInitFinished(boolean b) {
        MADPLogger.d("WXDocumentComponent::onViewInitFinished::bool:" + b);
        // The download starts whether b is true or false, so it still runs even if the view init
        // reports false.
        downloadFile();
    }

    private void downloadFile(){
        //先检查参数是否完善
        if(!checkProperty()) return;
        // The extension is appended only when the name does not already end with the type. For
        // example, "report" with "pdf" becomes "report.pdf", while "report.pdf" stays unchanged.
        // The check has no dot, so "mypdf" with "pdf" is also left as it is.
        if(!fileName.endsWith(fileType)) fileName = fileName + "." + fileType;

        Uri rewrited = Uri.parse(fileSrc); //最后实际url

	    //uri path为空的情况
	    if(TextUtils.isEmpty(rewrited.getPath())){
		    MADPLogger.d("WXDocumentComponent::downloadFile::rewrited.getPath() path is null:"+rewrited.toString());
		    return;
	    }
		
		if(getHostView() != null && getHostView().getChildCount() > 0 && getHostView().getChildAt(0) instanceof TextView) {
            ((TextView) getHostView().getChildAt(0)).setText("正在加载文件...");
        }

        //自己下载
        IWXHttpAdapter iwxHttpAdapter = WXSDKEngine.getIWXHttpAdapter();
        Map<String, String> headers = new HashMap<>();
        // paramMap carries the request headers; asking for octet-stream requests the raw file
        // bytes.
        headers.put("Accept", "application/octet-stream");

        //如果url是http开头
        if ("http".equals(rewrited.getScheme()) || "https".equals(rewrited.getScheme())) {
            WXRequest wxRequest = new WXRequest();
            wxRequest.method = "GET";
            wxRequest.url = rewrited.toString();
            wxRequest.paramMap = headers;
            MADPLogger.d("WXDocumentComponent::downloadFile::url type is weex :" + rewrited.toString());
            iwxHttpAdapter.sendRequest(wxRequest, this);
        }else if(getContext() instanceof Activity && ContextPool.sharedPool().get((Activity) getContext())!=null) {
            WXRequest wxRequest = new WXRequest();
            wxRequest.method = "GET";
            wxRequest.paramMap = headers;
            wxRequest.url = ContextPool.sharedPool().get((Activity) getContext()).getMappedUrl(fileSrc);
            MADPLogger.d("WXDocumentComponent::downloadFile::url type is worker getMappedUrl :" + wxRequest.url);
            iwxHttpAdapter.sendRequest(wxRequest, this);
        }
    }

    /**
     * Returns true only when src, name and type are all non-empty, logging the first one that is
     * missing.
     */
    private boolean checkProperty(){
        if(TextUtils.isEmpty(fileSrc)){
            MADPLogger.d("WXDocumentComponent::downloadFile::文档地址不能为空:" + fileSrc);
            return false;
        }
        if(TextUtils.isEmpty(fileName)){
            MADPLogger.d("WXDocumentComponent::downloadFile::文档名不能为空:" + fileName);
            return false;
        }
        if(TextUtils.isEmpty(fileType)){
            MADPLogger.d("WXDocumentComponent::downloadFile::文档类型不能为空:" + fileType);
            return false;
        }
        return true;
    }

    @Override
    public void onDownloadFinish(int i) {
        MADPLogger.d("WXDocumentComponent::onDownloadFinish::i:" + i);
    }

    @Override
    public void onInstallFinish(int i) {
        MADPLogger.d("WXDocumentComponent::onInstallFinish::i:" + i);
    }

    @Override
    public void onDownloadProgress(int i) {
        MADPLogger.d("WXDocumentComponent::onDownloadProgress::i:" + i);
    }

    //预览
    private void displayFile(File file){
        // Previews a file that has already been written. Lower-case png, jpg and jpeg go to the
        // WebView, and every other type goes to the TbsReaderView if the reader supports that
        // extension. Any failure is printed and the preview is skipped, including the error an X5
        // build without the reader throws from the TbsReaderView constructor.
        try {
            MADPLogger.d("WXDocumentComponent::displayFile:: filetype:"+fileType + " ,filePath :"+file.getPath());
            MADPLogger.d("WXDocumentComponent::displayFile:: filePath:"+file.getPath() + " ,exist :"+file.exists());
            if(!file.exists()){
                MADPLogger.d("WXDocumentComponent::file 不存在");
                return;
            }
            // A null host means the component has no view, so nothing is shown.
            if(getHostView()!=null) {
                // The match is exact and case-sensitive, so "PNG" goes to the reader path instead.
                if ("png".equals(fileType) || "jpg".equals(fileType) || "jpeg".equals(fileType)) {
                    displayByWebView(file);
                } else {
                    // The reader is created before the support check, so tbsReaderView is set even
                    // when the format is rejected and the status text stays in place.
                    tbsReaderView = new TbsReaderView(getContext(),this);
                    if (TbsReaderView.isSupportExt(getContext(),fileType)){
                        getHostView().removeAllViews();
                        getHostView().addView(tbsReaderView, new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                        Bundle localBundle = new Bundle();
                        localBundle.putString("filePath", file.getPath());
                        // The reader gets the application cache directory for its temporary files.
                        localBundle.putString("tempPath", getContext().getApplicationContext().getCacheDir().getPath());
                        MADPLogger.d("WXDocumentComponent::displayFile:: tempPath :"+getContext().getApplicationContext().getCacheDir().getPath());
                        // openFile runs only when preOpen succeeds; on false the empty reader
                        // stays in the host.
                        boolean result = tbsReaderView.preOpen(fileType, false);
                        MADPLogger.d("WXDocumentComponent::displayFile::open file module tbsReaderView");
                        MADPLogger.d("WXDocumentComponent::displayFile::tbsReaderView.preOpen result:" + result);
                        if (result) {
                            tbsReaderView.openFile(localBundle);
                        }
                    }else{
                        MADPLogger.d("WXDocumentComponent::displayFile::X5 not support format:"+ fileType);
                    }
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    private void displayByWebView(File file){

        // Builds a WebView with scripts, storage, caching and file access turned off, then shows
        // the image through a mapped URL.
        webView = new MADWebView(getContext());
        webView.setBackgroundColor(Color.WHITE);
        // The initial scale is given in percent, so pages start zoomed out and can be zoomed in
        // with the built-in controls.
        webView.setInitialScale(25);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        WebSettings wSet = webView.getSettings();
        // The auth token is appended to the user agent, so requests from this WebView carry it in
        // that header.
        wSet.setUserAgentString(wSet.getUserAgentString() + " X-AuthToken-Local/" + Engine.getAuthToken());
        //关闭JS脚本
        wSet.setJavaScriptEnabled(false);

        //关闭数据库
        wSet.setDatabaseEnabled(false);
        //不保存密码
        wSet.setSavePassword(false);
        //关闭当前file域通过file方式访问其他file域的资源的能力
        wSet.setAllowFileAccessFromFileURLs(false);
        //关闭当前file域访问任意资源的能力
        wSet.setAllowUniversalAccessFromFileURLs(false);
        //禁止js自动打开窗口
        wSet.setJavaScriptCanOpenWindowsAutomatically(false);
        //关闭file域的文件访问能力
        wSet.setAllowFileAccess(false);
        //布局算法
        wSet.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // 支持缩放
        wSet.setSupportZoom(true);
        // 设置内置的缩放控件
        wSet.setBuiltInZoomControls(true);
        // 隐藏原声的缩放控件
        wSet.setDisplayZoomControls(false);
        // 自适应屏幕
        wSet.setUseWideViewPort(true);
        // 关闭webview缓存
        wSet.setAppCacheEnabled(false);
        wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //it's check local address.
                if (error.getUrl().contains("127.0.0.1")) {
                    if (!SslUtils.handleSslError(handler, error)) {
                        super.onReceivedSslError(view, handler, error);
                    }
                } else {
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });
        MADPLogger.d("WXDocumentComponent::displayFile::open file module webview");
        // Without an Activity registered in ContextPool, the WebView is built but never attached
        // or loaded.
        if(getContext() instanceof  Activity && ContextPool.sharedPool().get((Activity) getContext())!=null) {
            // The local file path is turned into a URL that the WebView can load while file access
            // is disabled.
            String url = ContextPool.sharedPool().get((Activity) getContext()).getMappedFileUrl(file.getPath());
            MADPLogger.d("WXDocumentComponent::displayByWebView::下载后获取MappedFileUrl :" + url);
            getHostView().removeAllViews();
            getHostView().addView(webView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));


            // The mapped URL is placed inside single quotes in the img tag of a minimal white page
            // that fills the width.
            String data = "<html><body style='margin: 0px; background: #ffffff;width:100%;'><img src='" + url + "'/></body></html>";
            webView.loadData(data, "text/html; charset=UTF-8", null);
        }else {
            MADPLogger.d("WXDocumentComponent::displayByWebView::context is empty");
        }
    }

    @Override
    public void onHttpStart() {
        //无处理
    }

    @Override
    public void onHeadersReceived(int statusCode, Map<String, List<String>> headers) {
        //无处理
    }

    @Override
    public void onHttpUploadProgress(int progress) {
        //无处理
    }

    @Override
    public void onHttpResponseProgress(int progress) {
        //无处理
    }

    @Override
    public void onHttpFinish(WXResponse response) {
        //文件下载完毕
        try {

            if (response != null) {
                // errorCode "-1" counts as a failure even if a status code is present.
                if (response.errorCode != null && response.errorCode.equals("-1")) {
                    //错误处理
                    MADPLogger.d("WXDocumentComponent::onHttpFinish::get file failed:"+response.errorMsg);
                } else if (response.statusCode == null) {
                    MADPLogger.d("WXDocumentComponent::onHttpFinish::get file failed response statusCode is null");
                } else {
                    // A non-numeric status makes parseInt throw, which the outer catch logs.
                    int statusCode = Integer.parseInt(response.statusCode);
                    // Any status from 200 to 299 counts as success; for example, a 204 with no
                    // body goes on to the empty-data branch.
                    if (statusCode >= 200 && statusCode < 300) {
                        //下载成功
                        if(response.originalData!=null && response.originalData.length>0) {
                            MADPLogger.d("WXDocumentComponent::onHttpFinish::originalData length:"+response.originalData.length);
                            // A name that resolves outside Downloads stops the write without a
                            // message beyond the one logged in downloadTarget.
                            File file = downloadTarget(fileName);
                            if(file == null){
                                return;
                            }
                            MADPLogger.d("WXDocumentComponent::onHttpFinish::file:"+file.getPath());
                            if(!file.exists()){
                                file.createNewFile();
                            }

                            ByteArrayInputStream is = new ByteArrayInputStream(response.originalData);
                            ReadableByteChannel src = Channels.newChannel(is);
                            // FileOutputStream truncates the file, so a repeat download overwrites
                            // the earlier content rather than appending to it.
                            FileOutputStream fos = new FileOutputStream(file);
                            try {
                                FileChannel dest = fos.getChannel();
                                // Copies the whole byte array into the file, starting at position 0.
                                dest.transferFrom(src, 0, response.originalData.length);
                            } finally {
                                // The stream is closed also when the write fails.
                                fos.close();
                            }
                            is.close();

                            //预览
                            if(getHostView()!=null) {
                                // Display is posted to the host view so that the viewer is built
                                // on the UI thread, whichever thread the adapter calls back on.
                                getHostView().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        displayFile(file);
                                    }
                                });
                            }

                        }else{
                            MADPLogger.d("WXDocumentComponent::onHttpFinish::response originalData null or length<0");
                        }


                    } else {
                        //下载失败了
                        MADPLogger.d("WXDocumentComponent::onHttpFinish::get file failed response.statusCode:"+response.statusCode + ",response.errorCode:"+response.errorCode + ",response.errorMsg:"+response.errorMsg);
                    }
                }
            } else {
                MADPLogger.d("WXDocumentComponent::onHttpFinish::get file failed response is null");
            }

        }catch (Exception e){
            MADPLogger.d("WXDocumentComponent::onHttpFinish::ex:"+e.getMessage());
        }

    }

}
