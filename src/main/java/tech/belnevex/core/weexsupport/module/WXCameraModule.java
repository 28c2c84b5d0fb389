/*
 * Bridges Weex JavaScript calls to the device camera, the image picker and the media store.
 * startCamera and startGallery store the JS callback in mCallback, ask for camera and storage
 * permission, and on success launch an activity for result. onActivityResult then routes by
 * request code to handleResult, which loads the image, shrinks it through zoomToSize and
 * compressImage, writes it to the public Downloads folder and answers with a JSON string holding
 * isSuccess "1", the Base64 JPEG and its path. Every failure path instead answers with isSuccess
 * "0" and an error text. savePhotoToCamera runs on its own: it decodes a Base64 image, inserts it
 * into the media store and answers "success" or "fail". A later camera or gallery call overwrites
 * mCallback, and a camera result reads imageUri from the startCamera call that launched it.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tech.belnevex.core.permission.AlertDialog;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.Permission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.cache.FileCacheUtils;

public class WXCameraModule extends WXModule {
    /**
     * Request code for both the camera permission request and the capture launch; onActivityResult
     * compares against it to pick the branch that reads imageUri.
     */
    private static final int REQUEST_CODE_CAMERA = 1001;
    /**
     * Request code for the gallery permission request and picker launch; a result with this code
     * is read from the returned Intent's data rather than from imageUri.
     */
    private static final int REQUEST_CODE_GALLERY = 1002;
    /**
     * Content Uri of the blank media-store row that the camera app writes into; it is set only in
     * startCamera's permission success, read when a camera result arrives, and never reset, so it
     * keeps the last inserted row between calls.
     */
    private Uri imageUri;
    /**
     * Callback of the most recent startCamera or startGallery call; onActivityResult and
     * handleResult answer through it, and onActivityDestroy clears it.
     */
    private JSCallback mCallback;

    /**
     * 启动相机
     */
    @JSMethod
    public void startCamera(final JSCallback callback) {
        // Stored before the permission request because the photo arrives later in
        // onActivityResult, which has no other route to this callback; the local callback
        // parameter is used only for the permission and storage failures answered inside this
        // method.
        mCallback = callback;
        // Camera and storage are requested together; the capture starts only from onSucceed, and
        // the rationale listener below shows the library's dialog when the system wants an
        // explanation first.
        AndPermission.with(mWXSDKInstance.getContext())
                .requestCode(REQUEST_CODE_CAMERA)
                .permission(Permission.CAMERA, Permission.STORAGE)
                .callback(new PermissionListener() {
                    // Capture is launched only when external storage is mounted, since the photo
                    // goes into the external images collection; otherwise the callback gets an
                    // isSuccess "0" error at once.
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                        // 申请成功
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // An empty ContentValues makes the insert create a blank image row;
                            // the camera app fills it through the Uri passed as EXTRA_OUTPUT.
                            ContentValues values = new ContentValues();
                            // The Uri must be kept in the field because the camera result Intent
                            // is not read; onActivityResult finds the photo only through imageUri.
                            imageUri = mWXSDKInstance.getContext().getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            // The launch below casts the Weex context to Activity for
                            // startActivityForResult, so this module needs an Activity-backed
                            // instance; any other context throws ClassCastException.
                            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(takePhotoIntent, REQUEST_CODE_CAMERA);
                        } else {
                            // Error payloads carry isSuccess as the string "0", not a number, and
                            // reach the JS side serialised with toJSONString.
                            JSONObject object = new JSONObject();
                            object.put("isSuccess", "0");
                            object.put("error", "设备没有SD卡");
                            MADPLogger.d("WXCameraModule::startCamera::devices has not SD storage");
                            // The callback is optional; with a null one the result is only logged.
                            if (callback != null) {
                                MADPLogger.d("WXCameraModule::startCamera::result:" + object
                                        .toJSONString());
                                callback.invoke(object.toJSONString());
                            }
                        }
                    }

                    // Denials split in two: if any permission was denied with "don't ask again", a
                    // non-cancelable dialog asks the user to grant it in settings and the callback
                    // fires only when a dialog button is pressed; otherwise the callback fires at
                    // once.
                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // 申请失败。
                        // 是否有不再提示并拒绝的权限。
                        if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(),
                                deniedPermissions)) {
                            AlertDialog.newBuilder(mWXSDKInstance.getContext())
                                    .setCancelable(false)
                                    .setTitle("权限申请失败")
                                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                                    .setPositiveButton("确定", new DialogInterface
                                            .OnClickListener() {
                                        // Both dialog buttons send the same failure payload;
                                        // neither opens the settings screen.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            JSONObject object = new JSONObject();
                                            object.put("isSuccess", "0");
                                            object.put("error", "权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                                            MADPLogger.d("WXCameraModule::startCamera::permission deny by user " +
                                                    "forever");
                                            if (callback != null) {
                                                MADPLogger.d("WXCameraModule::startCamera::result:" + object
                                                        .toJSONString());
                                                callback.invoke(object.toJSONString());
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            JSONObject object = new JSONObject();
                                            object.put("isSuccess", "0");
                                            object.put("error", "权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                                            MADPLogger.d("WXCameraModule::startCamera::permission deny by user " +
                                                    "forever");
                                            if (callback != null) {
                                                MADPLogger.d("WXCameraModule::startCamera::result:" + object
                                                        .toJSONString());
                                                callback.invoke(object.toJSONString());
                                            }
                                        }
                                    })
                                    .show();
                            // Ends onFailed while the dialog is still on screen; the callback is
                            // answered later by the button handlers.
                            return;
                        } else {
                            // A plain denial is reported at once, with an error text different
                            // from the permanent-denial case.
                            JSONObject object = new JSONObject();
                            object.put("isSuccess", "0");
                            object.put("error", "权限申请过程中用户点击了拒绝");
                            MADPLogger.d("WXCameraModule::startCamera::permission deny by user");
                            if (callback != null) {
                                MADPLogger.d("WXCameraModule::startCamera::result:" + object
                                        .toJSONString());
                                callback.invoke(object.toJSONString());
                            }
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    // Called when the system wants an explanation before asking again; the
                    // Rationale object is handed to AndPermission.rationaleDialog, which shows it.
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // 这里使用自定义Dialog。
                        AndPermission.rationaleDialog(mWXSDKInstance.getContext(),
                                rationale).show();
                    }
                }).start();
    }

    /**
     * 直接将base64图片保存到本地相机文件夹中
     */
    @JSMethod
    public void savePhotoToCamera(final String imgBase64, final JSCallback callback) {
        // Uses the literal request code 1004 and its own callback parameter, so it leaves
        // mCallback and imageUri untouched and can run while a camera or gallery call is pending;
        // unlike the other calls, it answers with the plain strings "success" or "fail" instead of
        // JSON.
        AndPermission.with(mWXSDKInstance.getContext())
                .requestCode(1004)
                .permission(Permission.CAMERA, Permission.STORAGE)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                        // 申请成功。
                        if (TextUtils.isEmpty(imgBase64)) {
                            // Null or empty input fails before any decode is tried.
                            MADPLogger.d("WXCameraModule::savePhotoToCamera::params imgBase64 is empty");
                            if (callback != null) {
                                callback.invoke("fail");
                            }
                            return;
                        }

                        byte[] bitmapArray;
                        try {
                            bitmapArray = Base64.decode(imgBase64, Base64.NO_WRAP);
                        } catch (IllegalArgumentException e) {
                            // Text that is not plain Base64, such as one still carrying a data-URL
                            // prefix, fails like an image that does not decode.
                            MADPLogger.d("WXCameraModule::savePhotoToCamera::imgBase64 is not Base64");
                            if (callback != null) {
                                callback.invoke("fail");
                            }
                            return;
                        }
                        // Bytes that do not form a decodable image leave bitmap null, which is
                        // reported below as "fail".
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                        if(bitmap != null){
                            // insertImage stores the bitmap in the external images collection
                            // under the title IMG_ plus the current milliseconds and returns the
                            // new row's Uri as a string, or null when the media store refuses it.
                            String url =
                                    MediaStore.Images.Media.insertImage(mWXSDKInstance.getContext()
                                            .getContentResolver(), bitmap,"IMG_" + System.currentTimeMillis()
                                            , null);
                            if (url == null) {
                                MADPLogger.d("WXCameraModule::savePhotoToCamera::insertImage failed");
                                if (callback != null) {
                                    callback.invoke("fail");
                                }
                                return;
                            }
                            Uri uri = Uri.parse(url);
                            // A media-scanner broadcast for the new Uri is sent, and "success" is
                            // reported without waiting for the scan.
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(uri);
                            mWXSDKInstance.getContext().sendBroadcast(intent);
                            MADPLogger.d("WXCameraModule::savePhotoToCamera::success");
                            if (callback != null) {
                                callback.invoke("success");
                            }
                        }else{
                            MADPLogger.d("WXCameraModule::savePhotoToCamera::bitmap is null");
                            if (callback != null) {
                                callback.invoke("fail");
                            }
                        }
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // 申请失败。
                        // 是否有不再提示并拒绝的权限。
                        if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(),
                                deniedPermissions)) {
                            // Same permanent-denial dialog as in startCamera, but both buttons
                            // answer with the plain string "fail".
                            AlertDialog.newBuilder(mWXSDKInstance.getContext())
                                    .setCancelable(false)
                                    .setTitle("权限申请失败")
                                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                                    .setPositiveButton("确定", new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MADPLogger.d("WXCameraModule::savePhotoToCamera::permission deny by user " +
                                                    "forever");
                                            if (callback != null) {
                                                callback.invoke("fail");
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MADPLogger.d("WXCameraModule::savePhotoToCamera::permission deny by user " +
                                                    "forever");
                                            if (callback != null) {
                                                callback.invoke("fail");
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            MADPLogger.d("WXCameraModule::savePhotoToCamera::permission deny by user");
                            if (callback != null) {
                                callback.invoke("fail");
                            }
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // 这里使用自定义Dialog。
                        AndPermission.rationaleDialog(mWXSDKInstance.getContext(),
                                rationale).show();
                    }
                }).start();
    }

    @JSMethod
    public void startGallery(final JSCallback callback) {
        // Overwrites any callback left by an earlier startCamera or startGallery call, so only the
        // latest caller hears the picker result.
        mCallback = callback;
        AndPermission.with(mWXSDKInstance.getContext())
                .requestCode(REQUEST_CODE_GALLERY)
                .permission(Permission.CAMERA, Permission.STORAGE)
                .callback(new PermissionListener() {
                    // Mounted storage is required here as well, because handleResult later writes
                    // the shrunk copy into the public Downloads folder.
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
                        // 申请成功
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            ((Activity) mWXSDKInstance.getContext()).startActivityForResult(intent,
                                    REQUEST_CODE_GALLERY);
                        } else {
                            JSONObject object = new JSONObject();
                            object.put("isSuccess", "0");
                            object.put("error", "设备没有SD卡");
                            MADPLogger.d("WXCameraModule::startGallery::devices has not SD storage");
                            if (callback != null) {
                                MADPLogger.d("WXCameraModule::startGallery::result:" + object
                                        .toJSONString());
                                callback.invoke(object.toJSONString());
                            }
                        }
                    }

                    // Mirrors startCamera's denial handling with the same error texts, so the
                    // payload alone does not show which of the two calls was denied.
                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // 申请失败。
                        // 是否有不再提示并拒绝的权限。
                        if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(),
                                deniedPermissions)) {
                            AlertDialog.newBuilder(mWXSDKInstance.getContext())
                                    .setCancelable(false)
                                    .setTitle("权限申请失败")
                                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                                    .setPositiveButton("确定", new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            JSONObject object = new JSONObject();
                                            object.put("isSuccess", "0");
                                            object.put("error", "权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                                            MADPLogger.d("WXCameraModule::startGallery::permission deny by user " +
                                                    "forever");
                                            if (callback != null) {
                                                MADPLogger.d("WXCameraModule::startGallery::result:" + object
                                                        .toJSONString());
                                                callback.invoke(object.toJSONString());
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface
                                            .OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            JSONObject object = new JSONObject();
                                            object.put("isSuccess", "0");
                                            object.put("error", "权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                                            MADPLogger.d("WXCameraModule::startGallery::permission deny by user " +
                                                    "forever");
                                            if (callback != null) {
                                                MADPLogger.d("WXCameraModule::startGallery::result:" + object
                                                        .toJSONString());
                                                callback.invoke(object.toJSONString());
                                            }
                                        }
                                    })
                                    .show();
                            return;
                        } else {
                            JSONObject object = new JSONObject();
                            object.put("isSuccess", "0");
                            object.put("error", "权限申请过程中用户点击了拒绝");
                            MADPLogger.d("WXCameraModule::startGallery::permission deny by user");
                            if (callback != null) {
                                MADPLogger.d("WXCameraModule::startGallery::result:" + object
                                        .toJSONString());
                                callback.invoke(object.toJSONString());
                            }
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
                        // 这里使用自定义Dialog。
                        AndPermission.rationaleDialog(mWXSDKInstance.getContext(),
                                rationale).show();
                    }
                }).start();

    }

    /**
     * Every activity result reaching this module answers mCallback once: an OK camera or gallery
     * result goes to handleResult, and anything else, including a cancelled result or a request
     * code this module never used, becomes an isSuccess "0" payload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_GALLERY && resultCode == Activity.RESULT_OK) {
            JSONObject object = new JSONObject();
            // A gallery OK result with no Intent gives nowhere to read the Uri from, so it fails
            // here; an Intent whose data is null is caught in handleResult instead.
            if (data == null) {
                object.put("isSuccess", "0");
                object.put("error", "未获取到图片");
                MADPLogger.d("WXCameraModule::onActivityResult::REQUEST_CODE_GALLERY intent data is null");
                if (mCallback != null) {
                    MADPLogger.d("WXCameraModule::onActivityResult::result:" + object
                            .toJSONString());
                    mCallback.invoke(object.toJSONString());
                }
                return;
            }
            Uri dataUri = data.getData();
            // 将照片转成base64编码之后返回(压缩)
            handleResult(dataUri);
        } else if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
            JSONObject object = new JSONObject();
            // The camera branch ignores data and relies on imageUri, which is null when no row was
            // inserted by startCamera in this module instance.
            if (imageUri == null) {
                object.put("isSuccess", "0");
                object.put("error", "未获取到图片");
                MADPLogger.d("WXCameraModule::onActivityResult::REQUEST_CODE_CAMERA imageUri is null");
                if (mCallback != null) {
                    MADPLogger.d("WXCameraModule::onActivityResult::result:" + object
                            .toJSONString());
                    mCallback.invoke(object.toJSONString());
                }
                return;
            }
            // 将照片转成base64编码之后返回(压缩)
            handleResult(imageUri);
        } else {
            // A cancelled capture leaves the blank row startCamera inserted; it is deleted so no
            // empty image stays in the gallery.
            if (requestCode == REQUEST_CODE_CAMERA && imageUri != null) {
                mWXSDKInstance.getContext().getContentResolver().delete(imageUri, null, null);
            }
            JSONObject object = new JSONObject();
            object.put("isSuccess", "0");
            object.put("error", "未获取到图片");
            MADPLogger.d("WXCameraModule::onActivityResult::other null");
            if (mCallback != null) {
                MADPLogger.d("WXCameraModule::onActivityResult::result:" + object
                        .toJSONString());
                mCallback.invoke(object.toJSONString());
            }
        }
    }

    /**
     * Turns a picked or captured image Uri into the success payload; each failing step (null Uri,
     * unreadable bitmap, failed shrink, empty Base64) answers mCallback with the same error text
     * and returns, so the JS side sees one message for all of them.
     */
    private void handleResult(Uri dataUri) {
        JSONObject object;
        if (dataUri == null) {
            object = new JSONObject();
            object.put("isSuccess", "0");
            object.put("error", "未获取到图片");
            MADPLogger.d("WXCameraModule::handleResult::dataUri is null");
            if (mCallback != null) {
                MADPLogger.d("WXCameraModule::handleResult::result:" + object
                        .toJSONString());
                mCallback.invoke(object.toJSONString());
            }
            return;
        }

        // 读取原图，压缩后转成base64编码返回
        Bitmap orginialBitmap =
                getBitmapFromUri(((Activity) mWXSDKInstance.getContext()), dataUri);
        // getBitmapFromUri returns null on any exception, such as a missing row or data that is
        // not an image, and that case lands here.
        if (orginialBitmap == null) {
            object = new JSONObject();
            object.put("isSuccess", "0");
            object.put("error", "未获取到图片");
            MADPLogger.d("WXCameraModule::handleResult::getBitmapFromUri return bitmap is null");
            if (mCallback != null) {
                MADPLogger.d("WXCameraModule::handleResult::result:" + object
                        .toJSONString());
                mCallback.invoke(object.toJSONString());
            }
            return;
        }

        //将原始图片（可能是比较大的图片）进行尺寸和质量压缩
        Bitmap compressedBitmap = zoomToSize(orginialBitmap);

        // The shrunk bitmap is the one that is saved and encoded below; the full-size original is
        // not returned.
        if (compressedBitmap != null) {
            // Names the file with a 14-digit yyyyMMddHHmmss stamp of local time plus .jpg.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            // The public Downloads directory is created if it does not exist yet.
            String dirPath = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            File saveDir = new File(dirPath);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }
            String filepath = dirPath + File.separator + timeStamp + ".jpg";
            MADPLogger.d("WXCameraModule::handleResult::filepath::" + filepath);

            // Writes the shrunk bitmap at quality 100 to filepath, the same path that is returned
            // as imgPath.
            FileCacheUtils.saveBitmap(compressedBitmap, filepath, 100);
            // The Base64 text comes from a separate JPEG encode of the same bitmap, not from
            // reading the saved file.
            String imgBase64 = bitmapToBase64(compressedBitmap);
            // bitmapToBase64 returns null for a null bitmap or after an exception; isEmpty covers
            // null as well as an empty string.
            if (TextUtils.isEmpty(imgBase64)) {
                object = new JSONObject();
                object.put("isSuccess", "0");
                object.put("error", "未获取到图片");
                MADPLogger.d("WXCameraModule::handleResult::bitmap convert to base64[bitmapToBase64] result is null");
                if (mCallback != null) {
                    MADPLogger.d("WXCameraModule::handleResult::result:" + object
                            .toJSONString());
                    mCallback.invoke(object.toJSONString());
                }
                return;
            }
            FileCacheUtils.logLongString("testBase64",imgBase64);
            // Success payload: isSuccess "1", imgBase64 as Base64 without line breaks, and imgPath
            // as the path built above.
            object = new JSONObject();
            object.put("imgBase64", imgBase64);
            object.put("isSuccess", "1");
            object.put("imgPath", filepath);
            MADPLogger.d("WXCameraModule::handleResult::record result imgBase64:" + imgBase64);
            MADPLogger.d("WXCameraModule::handleResult::record result isSuccess:1");
            MADPLogger.d("WXCameraModule::handleResult::record result imgPath:" + filepath);
            if (mCallback != null) {
                MADPLogger.d("WXCameraModule::handleResult::result:" + object
                        .toJSONString());
                mCallback.invoke(object.toJSONString());
            }
        } else {
            // Reached when compressImage returns null, meaning the shrunk JPEG bytes could not be
            // decoded back into a bitmap.
            object = new JSONObject();
            object.put("isSuccess", "0");
            object.put("error", "未获取到图片");
            MADPLogger.d("WXCameraModule::handleResult::compressImage return bitmap is null");
            if (mCallback != null) {
                MADPLogger.d("WXCameraModule::handleResult::result:" + object
                        .toJSONString());
                mCallback.invoke(object.toJSONString());
            }
        }
    }

    /**
     * Drops the callback when the hosting activity is destroyed, so a result delivered afterwards
     * is only logged; imageUri is kept.
     */
    @Override
    public void onActivityDestroy() {
        if (mCallback != null) {
            mCallback = null;
        }
        super.onActivityDestroy();
    }

    /**
     * 质量压缩
     */
    private Bitmap compressImage(Bitmap bitmap) {
        // Re-encodes the bitmap as JPEG at falling quality until the output is at most 400 whole
        // kilobytes, then decodes those bytes back into a new bitmap.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // 循环判断如果压缩后图片是否大于400kb,大于继续压缩
        int options = 100;
        // Integer division floors, so the loop stops once the size is below 401 × 1024 = 410,624
        // bytes; for example 410,000 bytes gives 400 and ends the loop, while 420,000 bytes gives
        // 410 and runs another pass.
        while (baos.toByteArray().length / 1024 > 400) {
            // 重置baos即清空baos
            baos.reset();
            // 这里压缩options%，把压缩后的数据存放到baos中
            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // The first pass inside the loop encodes at 100 again, so the qualities tried are 100,
            // 100, 90, 80 and so on, each 10 lower than the last.
            options -= 10;
        }
        // 把压缩后的数据baos存放到ByteArrayInputStream中
        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());
        // 把ByteArrayInputStream数据生成图片
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * 尺寸压缩，之后再进行质量压缩
     */
    private Bitmap zoomToSize(Bitmap image) {
        // Encodes the bitmap to JPEG, reads the encoded width and height, decodes again with a
        // whole-number sample size aimed at a longer side near 480 wide or 800 high, and passes
        // that bitmap to compressImage.
        final int normalSize = 400;
        float hh = 800f;// 这里设置高度为800f
        float ww = 480f;// 这里设置宽度为480f
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Above 400 KB at quality 100, the image is re-encoded once at 80; both decodes below read
        // these bytes, so the sampled bitmap already carries that JPEG loss.
        if (baos.toByteArray().length / 1024 > normalSize) {// 判断如果图片大于400k,进行压缩避免在生成图片（BitmapFactory
            // .decodeStream）时溢出
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(
                baos.toByteArray());
        BitmapFactory.Options newOpts = new BitmapFactory.Options();
        // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
        newOpts.inJustDecodeBounds = true;
        // With inJustDecodeBounds true, this call returns no bitmap and only fills outWidth and
        // outHeight; it consumes isBm, which is why a second stream over the same bytes is built
        // for the real decode.
        BitmapFactory.decodeStream(isBm, null, newOpts);
        int w = newOpts.outWidth;
        int h = newOpts.outHeight;
        // scale stays 1 when neither branch matches, which covers square images and images within
        // 480 wide or 800 high on their longer side; a 4000 × 3000 landscape photo gives 4000 /
        // 480 ≈ 8.33, and a 3000 × 4000 portrait gives 4000 / 800 = 5.0.
        float scale = 1;
        // 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
        if (w > h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
            scale = ((float) newOpts.outWidth) / ww;
        } else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
            scale = ((float) newOpts.outHeight) / hh;
        }
        if (scale <= 0) {
            scale = 1;
        }
        // The cast truncates, so 8.33 becomes 8 and 5.0 stays 5, while any ratio under 2, such as
        // 600 / 480 = 1.25, becomes 1 and the image is not sampled down at all.
        final int finalScale = (int) scale;
        // The decoder shrinks each side by the sample size, so the 4000 × 3000 example with size 8
        // comes out at 500 × 375.
        newOpts.inSampleSize = finalScale;// 设置大小
        ByteArrayInputStream zoom_isBm = new ByteArrayInputStream(baos.toByteArray());
        // Runs after the bytes were copied into zoom_isBm; closing a ByteArrayOutputStream has no
        // effect on data already taken from it.
        closeStream(baos);
        // Must be reset to false, or the second decode would again fill only the bounds and return
        // no bitmap.
        newOpts.inJustDecodeBounds = false;
        Bitmap bit = BitmapFactory.decodeStream(zoom_isBm, null, newOpts);
        // 压缩好比例大小后再进行质量压缩
        return compressImage(bit);
    }

    /**
     * 将Bitmap转换成base64字符串
     */
    private String bitmapToBase64(Bitmap bitmap) {
        // Encodes at JPEG quality 100 and returns the bytes as Base64 without line breaks; a null
        // bitmap or any exception gives null, which handleResult reports as failure.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                baos.close();

                // toByteArray still works after close because closing a ByteArrayOutputStream
                // keeps its buffer; the second close in the finally block has no effect on this
                // stream type.
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.NO_WRAP);
            }
        } catch (Exception e) {
            MADPLogger.d("WXCameraModule::bitmapToBase64::异常:" + e.toString());
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
            } catch (Exception e) {
                MADPLogger.d("WXCameraModule::bitmapToBase64::关闭IO流异常:" + e.toString());
            }
        }
        return result;
    }

    /**
     * Reads the full-size image through the activity's ContentResolver; any exception is logged
     * and turned into null, so handleResult reports a failure instead of throwing.
     */
    private Bitmap getBitmapFromUri(Activity activity, Uri uri) {
        try {
            ContentResolver cr = activity.getContentResolver();
            return MediaStore.Images.Media.getBitmap(cr, uri);
        } catch (Exception e) {
            MADPLogger.d("WXCameraModule::getBitmapFromUri::关闭IO流异常:" + e.toString());
            return null;
        }
    }

    /**
     * Null-safe close that logs and swallows IOException, so a failed close does not interrupt
     * zoomToSize.
     */
    private void closeStream(OutputStream outputStream) {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                MADPLogger.d("WXCameraModule::getBitmapFromUri::关闭IO流异常:" + e.toString());
            }
        }
    }
}
