/*
 * Lets a Weex page pick one phone contact and get it back as a JSON string holding name and phone.
 * requestContactAuthor keeps the JS callback in a field, asks for the contacts permission, and on
 * success opens the system phone picker with startActivityForResult. The answer comes back later
 * through onActivityResult, which reads the picked row with getPhoneContacts and invokes the
 * stored callback. Every denial, cancel or read failure invokes the callback with an empty string.
 * onActivityDestroy drops the stored callback, so a result that arrives afterwards reaches no one.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.util.List;

import org.json.JSONObject;

import tech.belnevex.core.permission.AlertDialog;
import tech.belnevex.core.permission.AndPermission;
import tech.belnevex.core.permission.Permission;
import tech.belnevex.core.permission.PermissionListener;
import tech.belnevex.core.permission.Rationale;
import tech.belnevex.core.permission.RationaleListener;
import tech.belnevex.core.utils.MADPLogger;

public class WXContactsModule extends WXModule {
    /**
     * The callback from the latest requestContactAuthor call, shared by the permission listeners
     * and onActivityResult. A second call before the first result arrives replaces it, so only the
     * newest caller is answered.
     */
    private JSCallback jsCallback;

    /**
     * Entry point from JS, and it must be called first. The callback is not invoked here when
     * permission is granted; the contact reaches it later through onActivityResult.
     */
    @JSMethod
    public void requestContactAuthor(JSCallback jsCallback) {
        // Stored in the field rather than only captured, because onActivityResult runs outside
        // this method and has no other way to reach the caller.
        this.jsCallback = jsCallback;
        AndPermission.with(mWXSDKInstance.getContext())
                .requestCode(1001)
                .permission(Permission.CONTACTS)
                .callback(new PermissionListener() {
                    @Override
                    public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
                        // Picking from the Phone data URI makes the returned Uri point at a single
                        // phone-number row, which is what getPhoneContacts reads. The cast
                        // requires the instance context to be an Activity.
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        ((Activity) (mWXSDKInstance.getContext())).startActivityForResult(intent, REQUEST_CONTACTS_CODE);
                    }

                    @Override
                    public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                        // A permanent denial gets a dialog that cannot be cancelled. Both of its
                        // buttons answer JS with "", so the caller is not left waiting whichever
                        // button is pressed.
                        if (AndPermission.hasAlwaysDeniedPermission(mWXSDKInstance.getContext(), deniedPermissions)) {
                            AlertDialog.newBuilder(mWXSDKInstance.getContext())
                                    .setCancelable(false)
                                    .setTitle("权限申请失败")
                                    .setMessage("我们需要的一些权限被您拒绝或者系统发生错误申请失败，请您到设置页面手动授权，否则功能无法正常使用！")
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (WXContactsModule.this.jsCallback != null) {
                                                MADPLogger.d("WXContactsModule::onActivityResult::权限过程中用户点击了拒绝");
                                                WXContactsModule.this.jsCallback.invoke("");
                                            }
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (WXContactsModule.this.jsCallback != null) {
                                                MADPLogger.d("WXContactsModule::onActivityResult::权限过程中用户点击了拒绝");
                                                WXContactsModule.this.jsCallback.invoke("");
                                            }
                                        }
                                    })
                                    .show();
                        } else {
                            // An ordinary denial skips the dialog and answers "" straight away.
                            if (WXContactsModule.this.jsCallback != null) {
                                MADPLogger.d("WXContactsModule::onActivityResult::权限过程中用户点击了拒绝");
                                WXContactsModule.this.jsCallback.invoke("");
                            }
                        }
                    }
                })
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        // Shows the library's default rationale dialog. Its outcome comes back
                        // through the same onSucceed or onFailed listener above.
                        AndPermission.rationaleDialog(mWXSDKInstance.getContext(), rationale).show();
                    }
                })
                .start();
    }

    /**
     * Only REQUEST_CONTACTS_CODE is handled. RESULT_OK with readable data yields the JSON; missing
     * data, a failed read or RESULT_CANCELED yields "". Other result codes for this request invoke
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CONTACTS_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String contact = getPhoneContacts(data.getData());
                if (contact != null) {
                    if (jsCallback != null) {
                        MADPLogger.d("WXContactsModule::onActivityResult::contact=" + contact);
                        jsCallback.invoke(contact);
                    }
                } else {
                    MADPLogger.d("WXContactsModule::onActivityResult::contact is null");
                    if (jsCallback != null) {
                        MADPLogger.d("WXContactsModule::onActivityResult::异常空串");
                        jsCallback.invoke("");
                    }
                }
            } else {
                MADPLogger.d("WXContactsModule::onActivityResult::data is null");
                if (jsCallback != null) {
                    MADPLogger.d("WXContactsModule::onActivityResult::异常空串");
                    jsCallback.invoke("");
                }
            }
        } else if (requestCode == REQUEST_CONTACTS_CODE && resultCode == Activity.RESULT_CANCELED) {
            // The user left the picker without choosing anyone. This still counts as an answer, so
            // JS receives "".
            MADPLogger.d("WXContactsModule::onActivityResult::cancle");
            if (jsCallback != null) {
                MADPLogger.d("WXContactsModule::onActivityResult::用户取消");
                jsCallback.invoke("");
            }
        }
    }

    /**
     * Clearing the field means a late onActivityResult finds null and skips the invoke.
     */
    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (jsCallback != null) {
            jsCallback = null;
        }
    }

    /**
     * Request code sent with the picker intent and checked in onActivityResult. It is separate
     * from the 1001 code passed to the permission request.
     */
    private static final int REQUEST_CONTACTS_CODE = 0x999;

    /**
     * Queries the picked Uri and builds {"name":..., "phone":...} from the first row. It returns
     * null when the query gives no cursor or no rows; the caller turns null into "".
     */
    private String getPhoneContacts(Uri uri) {
        JSONObject contact = new JSONObject();
        Cursor cursor = mWXSDKInstance.getContext().getContentResolver().query(uri, null, null, null, null);
        if (null == cursor) {
            return null;
        }
        // The cursor is closed in the finally block inside this branch, or before returning null.
        if (cursor.moveToFirst()) {
            try {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
                contact.put("name", TextUtils.isEmpty(name) ? "" : name);
                // Spaces are stripped, so "138 0000 1111" becomes "13800001111". A null or empty
                // value is stored as "".
                contact.put("phone", TextUtils.isEmpty(phoneNumber) ? "" : phoneNumber.replaceAll(" ", ""));
            } catch (Exception e) {
                // A failed read is only logged. The object is still returned with whatever fields
                // were set before the failure, for example "{}".
                MADPLogger.d("WXContactsModule::getPhoneContacts::" + e.getMessage());
            } finally {
                cursor.close();
            }
            // Reached even after an exception, so a non-null result does not guarantee that both
            // keys are present.
            return contact.toString();
        } else {
            cursor.close();
            return null;
        }
    }
}
