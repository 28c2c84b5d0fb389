/*
 * Gives Weex JavaScript a way to open the Android share sheet. share and shareWithCallback each
 * take a JSON string and first request the storage permission through AndPermission. Only when
 * that permission is granted do they pass the string to openSystenShare. That method builds an
 * ACTION_SEND intent and adds the optional "title" and "url" as text. It also adds an optional
 * base64 "image", stored through MediaStore or, if that fails, as a file written by saveFile. The
 * cache-deletion helpers at the end work on their own against the disk cache directory.
 */
package tech.belnevex.core.weexsupport.module;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

import tech.belnevex.core.permission.AlertDialog;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.Permission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.utils.MADPLogger;
import tech.belnevex.core.weexsupport.cache.FileCacheUtils;

/**
 * Every UI, permission and storage call here goes through the inherited mWXSDKInstance's Context,
 * so the module needs that instance to be bound before any method runs.
 */
public class WXSystemShareModule extends WXModule {

  @JSMethod
  public void share(String params) {
    MADPLogger.d("WXSystemShareModule::share::params" + params);
    if (TextUtils.isEmpty(params)) {
      MADPLogger.d("系统分享 参数不能为空，请参考参数格式：\n {\n" +
              "  \"title\":\"分享标题\",\n" +
              "  \"image\":\"base64串\",\n" +
              "  \"url\":\"www.baidu.com\"\n" +
              " }");
      return;
    }

    // start() only begins the request. The outcome arrives through the listener below: onSucceed
    // shares, onFailed logs or shows a dialog, and the rationale listener shows the library dialog
    // when an explanation is due.
    AndPermission.with(mWXSDKInstance.getContext())
            .requestCode(10041)
            .permission( Permission.STORAGE)
            .callback(new PermissionListener() {
              @Override
              public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                // 权限申请成功
                openSystenShare(params, null);
              }
              @Override
              public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                // 权限申请失败
                // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
                if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(), deniedPermissions)) {
                  // 用自定义的提示语。
                  AlertDialog.newBuilder(mWXSDKInstance.getContext())
                          .setCancelable(false)
                          .setTitle("权限申请失败")
                          .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              MADPLogger.d("WXSystemShareModule::share::permission deny by user forever");
                            }
                          })
                          .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              MADPLogger.d("WXSystemShareModule::share::permission deny by user forever");
                            }
                          })
                          .show();
                } else {
                  MADPLogger.d("WXSystemShareModule::share::permission deny by user");
                }
              }
            })
            .rationale(new RationaleListener() {
              @Override
              public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                // 用AndPermission默认对话框提示申请理由
                AndPermission.rationaleDialog(mWXSDKInstance.getContext(), rationale).show();
              }
            }).start();


  }

  @JSMethod
  public void shareWithCallback(String params, JSCallback jsCallback) {
    if (TextUtils.isEmpty(params)) {
      MADPLogger.d("系统分享[shareWithCallback] 参数不能为空，请参考参数格式：\n {\n" +
              "  \"title\":\"分享标题\",\n" +
              "  \"image\":\"base64串\",\n" +
              "  \"url\":\"www.baidu.com\"\n" +
              " }");
      // jsCallback is optional; every invoke in this class is guarded by the same null check.
      if (jsCallback != null) {
        jsCallback.invoke("参数不能为空");
        }
      return;
    }


    AndPermission.with(mWXSDKInstance.getContext())
            .requestCode(10041)
            .permission( Permission.STORAGE)
            .callback(new PermissionListener() {
              @Override
              public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                // 权限申请成功
                openSystenShare(params, jsCallback);
              }
              @Override
              public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                // 权限申请失败
                // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
                if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(), deniedPermissions)) {
                  // 用自定义的提示语。
                  AlertDialog.newBuilder(mWXSDKInstance.getContext())
                          .setCancelable(false)
                          .setTitle("权限申请失败")
                          .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                          .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              MADPLogger.d("WXSystemShareModule::shareWithCallback::permission deny by user forever");
                              if (jsCallback != null) {
                                MADPLogger.d("WXSystemShareModule::shareWithCallback::result:权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                                jsCallback.invoke("权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                              }
                            }
                          })
                          .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              MADPLogger.d("WXSystemShareModule::shareWithCallback::permission deny by user forever");
                              if (jsCallback != null) {
                                MADPLogger.d("WXSystemShareModule::shareWithCallback::result:权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                                jsCallback.invoke("权限申请过程中用户点击了拒绝并且不再显示请求弹框");
                              }
                            }
                          })
                          .show();
                } else {
                  // For a plain refusal the callback fires at once, with text that differs from
                  // the "don't ask again" message, so JS can tell the two cases apart.
                  MADPLogger.d("WXSystemShareModule::shareWithCallback::permission deny by user");
                  if (jsCallback != null) {
                    MADPLogger.d("WXSystemShareModule::shareWithCallback::result:权限申请过程中用户点击了拒绝");
                    jsCallback.invoke("权限申请过程中用户点击了拒绝");
                  }
                }
              }
            })
            .rationale(new RationaleListener() {
              @Override
              public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                // 用AndPermission默认对话框提示申请理由
                AndPermission.rationaleDialog(mWXSDKInstance.getContext(), rationale).show();
              }
            }).start();


  }



  private void openSystenShare(String params, JSCallback jsCallback) {
    MADPLogger.d("WXSystemShareModule::share::params" + params);

    try {
      // A malformed params string throws JSONException here. The catch block below handles it and
      // invokes the callback with an error text.
      JSONObject object = new JSONObject(params);
      if (object == null) {
        MADPLogger.d("系统分享 参数转换成JSONObect后为空对象");
        if (jsCallback != null) {
          jsCallback.invoke("");
        }
        return;
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      if (object.has("image") && !TextUtils.isEmpty(object.optString("image"))) {
        shareIntent.setType("image/*");
        byte[] bytes = Base64.decode(object.optString("image"), Base64.NO_WRAP);
        // decodeByteArray returns null when the bytes are not a decodable image, which sends
        // control to the else branch.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) {
          String imagePath;
          // insertImage adds the bitmap to the gallery and returns a content URI string, or null
          // if it fails. saveFile is the fallback and returns a plain file path, turned into a
          // file URI here, or null, which makes new File throw and ends in the catch block.
          imagePath = MediaStore.Images.Media.insertImage(mWXSDKInstance.getContext().getContentResolver(), bitmap, null, null);
          if (TextUtils.isEmpty(imagePath)) {
            imagePath = Uri.fromFile(new File(saveFile(bitmap, 100))).toString();

          }
          Uri uri = Uri.parse(imagePath);
          shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
          MADPLogger.d("系统分享 bitmap is null");
          if (jsCallback != null) {
            jsCallback.invoke("图片解析失败");
          }
          return;
        }
      } else {
        shareIntent.setType("text/plain");
      }

      // title is kept so it can prefix the url text. It stays null when no non-empty title was
      // given.
      String title = null;
      if (object.has("title") && !TextUtils.isEmpty(object.optString("title"))) {
        shareIntent.putExtra(Intent.EXTRA_TITLE, object.optString("title"));
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, object.optString("title"));
        title = object.optString("title");
      }


      if (object.has("url") && !TextUtils.isEmpty(object.optString("url"))) {
        // Example: title "Hi" and url "a.io" give the text "Hia.io", with no separator between
        // them; with no title the text is just "a.io".
        title = (title == null ? "" : title) + object.optString("url");
        shareIntent.putExtra(Intent.EXTRA_TEXT, title);
        shareIntent.putExtra("Kdescription", title);
      } else {
        // Without a url, EXTRA_TEXT is never set, and Kdescription carries the title alone, which
        // may be null.
        shareIntent.putExtra("Kdescription", title);
      }

      // createChooser always shows the picker under the fixed heading. The callback then fires
      // straight away, before the user picks a target, so an empty string means the chooser was
      // launched, not that sharing finished.
      mWXSDKInstance.getContext().startActivity(Intent.createChooser(shareIntent, "分享到"));
      MADPLogger.d("系统分享 success");
      if (jsCallback != null) {
        jsCallback.invoke("");
      }
    } catch (Exception e) {
      // Any failure, whether from JSON, base64, the saved file or startActivity, is logged and
      // reported with an error text, unlike the empty string used for success.
      MADPLogger.d("系统分享 调起系统分享异常：", e);
      if (jsCallback != null) {
        jsCallback.invoke("调起系统分享异常");
      }
    }

  }


  /**
   * 根据缓存标识，清除缓存文件
   * @param cacheName 缓存标识
   */
  protected void deleteCachedJpg(String cacheName) {
    // cacheName is a name relative to the disk cache directory. An empty name returns early, so
    // the whole cache directory is never the target.
    if (TextUtils.isEmpty(cacheName)) {
      return;
    }
    try {
      // If getDiskCacheDir throws, for example because a cache directory is unavailable, the
      // exception is caught here and only its stack trace is printed.
      String cachePath = getDiskCacheDir(mWXSDKInstance.getContext()) + File.separator + cacheName;
      File file = new File(cachePath);
      recursionDeleteFile(file);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Deletes depth-first, because File.delete fails on a non-empty directory, so children must go
   * first. A path that is neither a file nor a directory, such as a missing one, is ignored.
   * Results of delete are never checked.
   */
  private void recursionDeleteFile(File file) {
    if (file.isFile()) {
      file.delete();
      return;
    }

    if (file.isDirectory()) {
      File[] childFiles = file.listFiles();
      // listFiles returns null on an I/O error or when access is denied. In that case the
      // directory's own delete is still attempted.
      if (childFiles == null || childFiles.length == 0) {
        file.delete();
        return;
      }

      for (File childFile : childFiles) {
        recursionDeleteFile(childFile);
      }
      file.delete();
    }
  }

  /**
   * 获取缓存目录
   * @return 外部存储可用时为外部缓存目录，否则为内部缓存目录
   */
  private String getDiskCacheDir(Context context) {
    String cachePath = null;
    // The external cache is used when storage is mounted, or when the primary external storage is
    // built in rather than removable.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
      File externalCacheDir = context.getExternalCacheDir();
      cachePath = externalCacheDir == null ? null : externalCacheDir.getPath();
    }
    // Falls back to the internal cache whenever the external branch was skipped or found no
    // external cache directory.
    if (cachePath == null) {
      cachePath = context.getCacheDir().getPath();
    }

    return cachePath;
  }



  /**
   * Returns the path written, or null when the file cannot be opened or no format is written. The
   * only caller passes 100; JPEG uses the quality value, while PNG is lossless and ignores it.
   */
  private String saveFile(Bitmap bm, int quality) {

    String path = "";

    // From Android 10 on, the file goes to an app-specific pictures directory supplied by
    // FileCacheUtils. Older versions write into the shared DCIM/Camera folder, using the timestamp
    // in the name so that repeated shares do not overwrite each other.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      path = FileCacheUtils.getFilesDirPath(mWXSDKInstance.getContext(), Environment.DIRECTORY_PICTURES)
              + "/" + System.currentTimeMillis() +"_share.jpg";
    }else {
      path = Environment.getExternalStorageDirectory() + "/DCIM/Camera/" + System.currentTimeMillis() + "_share.jpg";
    }

    File f = new File(path);

    FileOutputStream fos;
    try {
      fos = new FileOutputStream(f);
      // JPEG is tried first, and PNG only if the JPEG compress call reports failure. On either
      // success the stream is flushed and closed before the path is returned.
      if (bm.compress(Bitmap.CompressFormat.JPEG, quality, fos)) {
        MADPLogger.d("系统分享 保存为JPEG");
        fos.flush();
        fos.close();
        return path;
      }
      if (bm.compress(Bitmap.CompressFormat.PNG, quality, fos)) {
        MADPLogger.d("系统分享 保存为PNG");
        fos.flush();
        fos.close();
        return path;
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // Reached when neither format was written or an exception was caught. The caller then passes
    // null to new File.
    return null;
  }

}
