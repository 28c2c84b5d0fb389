/*
 * Exposes fingerprint checks and fingerprint identification to Weex JavaScript pages through
 * JSCallback results. Every JS method reuses the FingerprintIdentify one shared field holds, built
 * for the Weex instance's context on the first call. The three query methods answer with "0" or
 * "1". identify and identifyV1 report failures as Chinese message text and success as "1".
 * cancelIdentify and the pause and destroy hooks all cancel whichever instance the field holds at
 * that moment.
 */
package tech.belnevex.core.weexsupport.module;

import android.app.Activity;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import tech.belnevex.core.fingerprint.FingerprintIdentify;
import tech.belnevex.core.fingerprint.callback.IdentifyCallbacks;
import tech.belnevex.core.utils.MADPLogger;

public class WXFingerPrintModule extends WXModule {

	/**
	 * All JS methods share this field and create the instance only when none exists, so cancel and
	 * the lifecycle hooks reach a running identification; a new identify cancels the one before.
	 */
	private FingerprintIdentify mFingerprintIdentify;

	/**
	 * 开始验证指纹，回调有验证结果
	 * 
	 * @param jsCallback
	 *            回调有验证结果
	 */
	@JSMethod
	public void identify(final JSCallback jsCallback) {
		// The hardware check runs before isRegistered is consulted, and both early exits send
		// message text rather than "1".
		if (mFingerprintIdentify == null) {
			mFingerprintIdentify = new FingerprintIdentify(mWXSDKInstance.getContext());
		}
		if (!mFingerprintIdentify.isHardwareDetected()) {
			if (jsCallback != null) {
				MADPLogger.d("WXFingerPrintModule：" + "指纹设备不可用");
				jsCallback.invoke("指纹设备不可用");
			}
		} else {
			boolean isRegister = mFingerprintIdentify.isRegistered();

			if (!isRegister) {
				if (jsCallback != null) {
					MADPLogger.d("WXFingerPrintModule：" + "您没有设置手指指纹");
					jsCallback.invoke("您没有设置手指指纹");
				}
				return;
			}

			// Outcomes reach JS as "1" on success and as message text in every other case, so the
			// page must treat anything other than "1" as a failure or progress note.
			mFingerprintIdentify.startIdentify(5, new IdentifyCallbacks.IdentifyListener() {
				@Override
				public void onSucceed() {
					if (jsCallback != null) {
						jsCallback.invoke("1");
					}
				}

				@Override
				public void onNotMatch(int availableTimes) {
					if (jsCallback != null) {
						MADPLogger.d("WXFingerPrintModule：" + "指纹不匹配,availableTimes:" + availableTimes);
						if (availableTimes != 0) {
							// invokeAndKeepAlive keeps the Weex callback alive, so this same
							// jsCallback can still deliver a later success or failure. The final
							// outcomes use invoke, which releases it. When availableTimes is 0
							// this handler sends nothing at all.
							jsCallback.invokeAndKeepAlive("指纹不匹配");
						}
					}
				}

				@Override
				public void onFailed(boolean isDeviceLocked, String errMsg) {
					if (jsCallback != null) {
						MADPLogger.d("WXFingerPrintModule：" + "onFailed isDeviceLocked:" + isDeviceLocked + " ,errMsg:" + errMsg);
						if (isDeviceLocked) {
							jsCallback.invoke("您指纹输入错误次数太多，设备暂时已锁定");
						} else {
							// A fixed fallback message is used when the library passes a null
							// errMsg.
							jsCallback.invoke(errMsg != null ? errMsg : "指纹验证失败，请稍后再试");
						}
					}
				}

				@Override
				public void onStartFailedByDeviceLocked() {
					if (jsCallback != null) {
						MADPLogger.d("WXFingerPrintModule：" + "onStartFailedByDeviceLocked：设备暂时已锁定");
						jsCallback.invoke("设备暂时已锁定");
					}
				}
			});
		}
	}

	/**
	 * 验证指纹，指纹库已变更时先回调提示
	 * 
	 * @param jsCallback
	 *            回调有验证结果
	 */
	@JSMethod
	public void identifyV1(final JSCallback jsCallback) {
		if (mFingerprintIdentify == null) {
			mFingerprintIdentify = new FingerprintIdentify(mWXSDKInstance.getContext());
		}
		if (!mFingerprintIdentify.isHardwareDetected()) {
			if (jsCallback != null) {
				MADPLogger.d("WXFingerPrintModule：" + "指纹设备不可用");
				jsCallback.invoke("指纹设备不可用");
			}
		} else {
			boolean isRegister = mFingerprintIdentify.isRegistered();

			if (!isRegister) {
				if (jsCallback != null) {
					MADPLogger.d("WXFingerPrintModule：" + "您没有设置手指指纹");
					jsCallback.invoke("您没有设置手指指纹");
				}
				return;
			}
			// The instance context must be an Activity, or this cast throws ClassCastException. A
			// changed fingerprint set is reported with invokeAndKeepAlive, since it does not stop
			// the flow: identification still starts below and answers through the same callback.
			boolean isChange = mFingerprintIdentify.isFingerprintChanged((Activity) mWXSDKInstance.getContext());
			if (isChange) {
				if (jsCallback != null) {
					MADPLogger.d("WXFingerPrintModule：" + "指纹库已变更");
					jsCallback.invokeAndKeepAlive("指纹库已变更");
				}
			}

			// The listener here behaves exactly like the one in identify.
			mFingerprintIdentify.startIdentify(5, new IdentifyCallbacks.IdentifyListener() {
				@Override
				public void onSucceed() {
					if (jsCallback != null) {
						jsCallback.invoke("1");
					}
				}

				@Override
				public void onNotMatch(int availableTimes) {
					if (jsCallback != null) {
						MADPLogger.d("WXFingerPrintModule：" + "指纹不匹配,availableTimes:" + availableTimes);
						if (availableTimes != 0) {
							jsCallback.invokeAndKeepAlive("指纹不匹配");
						}
					}
				}

				@Override
				public void onFailed(boolean isDeviceLocked, String errMsg) {
					if (jsCallback != null) {
						MADPLogger.d("WXFingerPrintModule：" + "onFailed isDeviceLocked:" + isDeviceLocked + " ,errMsg:" + errMsg);
						if (isDeviceLocked) {
							jsCallback.invoke("您指纹输入错误次数太多，设备暂时已锁定");
						} else {
							jsCallback.invoke(errMsg != null ? errMsg : "指纹验证失败，请稍后再试");
						}
					}
				}

				@Override
				public void onStartFailedByDeviceLocked() {
					if (jsCallback != null) {
						MADPLogger.d("WXFingerPrintModule：" + "onStartFailedByDeviceLocked：设备暂时已锁定");
						jsCallback.invoke("设备暂时已锁定");
					}
				}
			});
		}
	}

	/**
	 * 判断指纹设备是否可用
	 * 
	 * @param callback
	 *            ‘0’代表否，‘1’代表是
	 */
	@JSMethod
	public void isHardwareEnable(JSCallback callback) {
		// "1" is reported only when isHardwareDetected returns true. A null callback makes the
		// call a no-op apart from creating the instance.
		if (mFingerprintIdentify == null) {
			mFingerprintIdentify = new FingerprintIdentify(mWXSDKInstance.getContext());
		}
		if (!mFingerprintIdentify.isHardwareDetected()) {
			if (callback != null) {
				callback.invoke("0");
			}
		} else {
			if (callback != null) {
				callback.invoke("1");
			}
		}
	}

	/**
	 * 判断是否注册指纹
	 * 
	 * @param callback
	 *            ‘0’代表否，‘1’代表是
	 */
	@JSMethod
	public void isRegisteredFingerprint(JSCallback callback) {
		// An instance left by an earlier call is reused instead of being replaced.
		if (mFingerprintIdentify == null) {
			mFingerprintIdentify = new FingerprintIdentify(mWXSDKInstance.getContext());
		}
		boolean isRegister = mFingerprintIdentify.isRegistered();

		if (!isRegister) {
			if (callback != null) {
				callback.invoke("0");
			}
		} else {
			if (callback != null) {
				callback.invoke("1");
			}
		}
	}

	/**
	 * 判断指纹是否变化
	 * 
	 * @param callback
	 *            ‘0’代表有变化，‘1’代表无变化
	 */
	@JSMethod
	public void isFingerprintChange(JSCallback callback) {
		if (mFingerprintIdentify == null) {
			mFingerprintIdentify = new FingerprintIdentify(mWXSDKInstance.getContext());
		}
		// The same Activity cast requirement applies here. The encoding is inverted compared with
		// the other query methods: "0" means changed and "1" means unchanged.
		boolean change = mFingerprintIdentify.isFingerprintChanged((Activity) mWXSDKInstance.getContext());
		MADPLogger.d("FingerprintIdentify：" + "isFingerprintChange :change:" + change);
		if (change) {
			if (callback != null) {
				callback.invoke("0");
			}
		} else {
			if (callback != null) {
				callback.invoke("1");
			}
		}
	}

	/**
	 * 停止指纹验证流程，一般不需要手动调用
	 * 
	 */
	@JSMethod
	public void cancelIdentify() {
		// This does nothing if no JS method has created an instance yet.
		if (mFingerprintIdentify != null) {
			mFingerprintIdentify.cancel();
		}
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		// Identification is cancelled when the page pauses, so the sensor is not left listening in
		// the background.
		if (mFingerprintIdentify != null) {
			mFingerprintIdentify.cancel();
		}
	};

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		// Cancelling again on destroy covers an identification started after the last pause.
		if (mFingerprintIdentify != null) {
			mFingerprintIdentify.cancel();
		}
	}
}
