/*
 * Maps context IDs to MADContext wrappers around worker.Context objects in one static HashMap, so
 * an activity can find its context from the "__ContextID" extra of its launching intent. A caller
 * registers a raw context with put. get then looks the wrapper up from an activity or a bundle and
 * attaches that activity and bundle to it, and remove or release drop the entry. MADContext reads
 * the path and parameters from the attached bundle first and forwards every other call unchanged
 * to the raw context.
 */
package tech.belnevex.core;

import android.app.Activity;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import tech.belnevex.core.utils.MADPLogger;

import worker.Context;
import worker.CustomEncryptioner;

public class ContextPool
{
//region 基本数据
    private static  ContextPool _pool = new ContextPool();
    public static ContextPool sharedPool(){return  _pool;}
    /**
     * Static and not synchronized, so every ContextPool instance shares this one map. A later put
     * with the same ID replaces the earlier wrapper.
     */
    private static final Map<String,MADContext> _pools = new HashMap<String,MADContext>();
    /**
     * Returns the map itself, so a caller's changes alter the pool.
     */
    public Map<String,MADContext> getPools(){return _pools;}
//endregion

//region 进出ContextPool
    public void put(String contextID, Context rawContext)
    {
        // Each put builds a fresh wrapper, so any activity or bundle attached to an earlier
        // wrapper under the same ID is lost. MADContext is an inner class, so each wrapper also
        // holds a reference to this pool.
        MADContext madContext = new MADContext(rawContext);

        _pools.put(contextID,madContext);
    }

    /**
     * Returns null when the bundle, its "__ContextID" string, or the pool entry is missing.
     */
    public MADContext get(Bundle bundle)
    {
        if(null == bundle)
        {
            return null;
        }
        String contextID = bundle.getString("__ContextID");

        if(null == contextID)
        {
            return null;
        }

        MADContext madContext = _pools.get(contextID);

        if(null == madContext)
        {
            return null;
        }

        // Attaches the bundle but keeps whatever activity was attached last. The wrapper is shared
        // per ID, so every holder now sees this bundle.
        madContext.mBundle = bundle;

        return madContext;
    }

    /**
     * A lookup only: unlike get(Activity), it attaches neither the activity nor the bundle, so the
     * wrapper's mActivity and mBundle stay as they were.
     */
    public MADContext getRefrenceContext(Activity activity)
    {
        if(null == activity)
        {
            return null;
        }
        Bundle bundle = activity.getIntent().getExtras();

        if(null == bundle)
        {
            return null;
        }
        String contextID = bundle.getString("__ContextID");

        if(null == contextID)
        {
            return null;
        }

        MADContext madContext = _pools.get(contextID);

        return madContext;
    }

    public MADContext get(Activity activity)
    {
        if(null == activity)
        {
            return null;
        }
        Bundle bundle = activity.getIntent().getExtras();

        if(null == bundle)
        {
            return null;
        }
        String contextID = bundle.getString("__ContextID");

        if(null == contextID)
        {
            return null;
        }

        MADContext madContext = _pools.get(contextID);

        if(null == madContext)
        {
            return null;
        }

        // Attaching the activity and its extras means getPath and getParam then read this
        // activity's extras.
        madContext.mActivity = new WeakReference<Activity>(activity);
        madContext.mBundle = bundle;

        return madContext;
    }
//endregion

//region MADPContet对象管理
    public void remove(Activity activity)
    {
        if(null == activity)
        {
            return;
        }
        Bundle bundle = activity.getIntent().getExtras();

        if(null == bundle)
        {
            return;
        }
        String contextID = bundle.getString("__ContextID");

        if(null == contextID)
        {
            return;
        }

        MADContext madContext = _pools.get(contextID);

        if(null != madContext)
        {
            // Clearing the fields first means anyone still holding the wrapper gets "" from
            // getPath, and getParam consults only the raw context.
            madContext.mActivity =null;
            madContext.mBundle = null;
        }
        _pools.remove(contextID);

        MADPLogger.d("ContextPool--[remove]--activity:"+activity);
    }

    /**
     * The activity must be non-null. Returns its "__ContextID" extra, or null when the extras or
     * the key are missing, without touching the pool.
     */
    public String findContextIDforActivity(Activity activity)
    {
        String contextID = null;
        Bundle bundle = activity.getIntent().getExtras();

        if(null == bundle)
        {
            return null;
        }
        contextID = bundle.getString("__ContextID");
        return contextID;
    }

    public void release(String contextID){
        // Drops the entry by ID without clearing the wrapper's activity and bundle, unlike remove.
        _pools.remove(contextID);
    }
//endregion

//region MADPContext

    public class MADContext
    {
        //region 基本数据
        public Context rawContext;
        /**
         * Set by get(Activity). As a weak reference, it does not keep the activity from being
         * collected.
         */
        public WeakReference<? extends Activity> mActivity;
        /**
         * The bundle last attached by get. It is null before the first get and after remove.
         */
        public Bundle mBundle;
        /**
         * Leaves rawContext null, so it must be set before any forwarding method is called.
         */
        public MADContext()
        {

        }
        public MADContext(Context rawContext)
        {
            this.rawContext = rawContext;
        }
        //endregion

        public String getPath()
        {
            // Returns "" when no bundle is attached, but null when a bundle is attached without a
            // "__Path" key.
            String pathString = "";

            if(mBundle!= null){
                pathString = mBundle.getString("__Path");
            }

            return pathString;
        }
        /**
         * The bundle value wins over the raw context. For example, with extras {"id":"7"},
         * getParam("id") gives "7" without asking rawContext. A missing key, or no bundle at all,
         * falls through to rawContext.getParam.
         */
        public String getParam(String key)
        {
            String value;
            if(mBundle!= null){
                value = mBundle.getString(key);
                if(value != null)
                {
                    return  value;
                }
            }
            return  rawContext.getParam(key);
        }

        /**
         * This and the methods below forward their arguments unchanged to rawContext and return
         * its result.
         */
        public String getExtra()
        {
            return  rawContext.getExtra();
        }
        public void next()
        {
            rawContext.next();
        }
        public void finish()
        {
            rawContext.finish();
        }
        public void launchStage(String url)
        {
            rawContext.launchStage(url);
        }
        public void replaceStage(String path)
        {
            rawContext.replaceStage(path);
        }
        public String secureGetString(String key)
        {
            return rawContext.secureGetString(key);
        }
        public void secureSetString(String key, String value)
        {
            rawContext.secureSetString(key,value);
        }
        public String sessionGetString(String key)
        {
            return rawContext.sessionGetString(key);
        }
        public void sessionSetString(String key, String value)
        {
            rawContext.sessionSetString(key, value);
        }

        public long setToken(final String token)
        {
            return rawContext.setToken(token);
        }

        public void clearToken()
        {
            rawContext.clearToken();
        }

        public long checkToken()
        {
            return rawContext.checkToken();
        }

        public String getTokenClaimString(final String key)
        {
            return rawContext.getTokenClaimString(key);
        }

        public String getTokenClaimKeys()
        {
            return rawContext.getTokenClaimKeys();
        }

        public String getTimestamp()
        {
            return rawContext.getTimestamp();
        }

        public void setTimestamp(final String timestamp)
        {
            rawContext.setTimestamp(timestamp);
        }

        public String envGet(final String key)
        {
            return rawContext.envGet(key);
        }
        public String hashSHA256(final String data)
        {
            return rawContext.hashSHA256(data);
        }

        public String getMappedFileUrl(final String orignalUrl)
        {
            return rawContext.getMappedFileUrl(orignalUrl);
        }

        public long handleQRCode(final String stringUrl)
        {
            return rawContext.handleQRCode(stringUrl);
        }

        public void shutdown()
        {
            rawContext.shutdown();
        }

        public String deviceSignature()
        {
            return rawContext.deviceSignature();
        }

        public long refreshRepo(final String repoName)
        {
            return rawContext.refreshRepo(repoName);
        }

        public long refreshCentral()
        {
            return rawContext.refreshCentral();
        }

        public long isStageAvailable(final String url)
        {
            return rawContext.isStageAvailable(url);
        }

        public String getMappedUrl(final String originalUrl)
        {
            return rawContext.getMappedUrl(originalUrl);
        }

        public String getRegistryString(final String name)
        {
            return rawContext.getRegistryString(name);
        }

        public String getEnvKeys()
        {
            return rawContext.getEnvKeys();
        }

        public void switchEnv(final String env_key)
        {
            rawContext.switchEnv(env_key);
        }

        public String proxyGetAddress()
        {
            return rawContext.proxyGetAddress();
        }

        public String proxyGetHost()
        {
            return rawContext.proxyGetHost();
        }

        public long proxyGetPort()
        {
            return rawContext.proxyGetPort();
        }

        public void recordEvent(final String eventName, String param)
        {
            rawContext.recordEvent(eventName, param);
        }

        public long handleGray(String originalGrayString)
        {
            return rawContext.handleGray(originalGrayString);
        }

        public long registryCustomEncryption(CustomEncryptioner encryption, final int len)
        {
            // A null encryptioner returns 0 without calling rawContext.
            return encryption == null ? 0 : rawContext.registryCustomEncryption(encryption, len);
        }

        public long cancelCustomEncryption()
        {
            return rawContext.cancelCustomEncryption();
        }

        public void finishWithReturnValue(final String values)
        {
            rawContext.finishWithReturnValue(values);
        }

        public String getReturnValue()
        {
            return rawContext.getReturnValue();
        }

        public String getAppInfo()
        {
            return rawContext.getAppInfo();
        }

        public void finishTo(final String stagename)
        {
            rawContext.finishTo(stagename);
        }

        public String navigationGetCurrent()
        {
            return rawContext.navigationGetCurrent();
        }


    }

//endregion
}
