/*
 * Stand-in for the native Go side of worker.Context (part of the worker stand-in described in
 * ShadowServiceWorker): one launched stage, answering its params and forwarding the rest to its
 * worker.
 */
package worker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * ShadowServiceWorker.open fills each Context shadow with its worker, stage name, page path,
 * "next" route and params, and most methods here hand off to that worker, so a Context made any
 * other way has a null worker and those calls throw a NullPointerException. getParam answers from
 * the route's merged params. isStageAvailable checks only the part of the route before "?" against
 * the table's stages. handleQRCode launches the route only when that check passes, returning 0, or
 * 1 without any event. next() does nothing when the stage has no "next". recordEvent queues its
 * RecordEvent event directly, without the worker.
 */
@Implements(Context.class)
public class ShadowContext {
    ShadowServiceWorker worker;
    String stage = "";
    String path = "";
    String next = "";
    Map<String, String> params = new HashMap<>();
    private String extra = "";

    @Implementation
    protected static int __New() {
        return ShadowWorker.refnum();
    }

    @Implementation
    protected ServiceWorker getWorker() {
        return worker == null ? null : worker.real;
    }

    @Implementation
    protected String getExtra() {
        return extra;
    }

    @Implementation
    protected void setExtra(String v) {
        extra = ShadowServiceWorker.text(v);
    }

    @Implementation
    protected String getParam(String key) {
        return ShadowServiceWorker.text(key == null ? null : params.get(key));
    }

    @Implementation
    protected void launchStage(String route) {
        worker.launchStage(route);
    }

    @Implementation
    protected void replaceStage(String route) {
        worker.replaceStage(route);
    }

    @Implementation
    protected void next() {
        if (!next.isEmpty()) {
            worker.replaceStage(next);
        }
    }

    @Implementation
    protected long handleQRCode(String rawData) {
        if (isStageAvailable(rawData) == 0) {
            return 1;
        }
        worker.launchStage(rawData);
        return 0;
    }

    @Implementation
    protected long isStageAvailable(String route) {
        String name = ShadowServiceWorker.text(route).split("\\?")[0];
        return worker.section("stages").containsKey(name) ? 1 : 0;
    }

    @Implementation
    protected String navigationGetCurrent() {
        return worker.current();
    }

    @Implementation
    protected void finish() {
        worker.finishStage(stage, true);
    }

    @Implementation
    protected void finishTo(String stageName) {
        worker.finishTo(stageName);
    }

    @Implementation
    protected void finishWithReturnValue(String value) {
        worker.finishWithReturnValue(value);
    }

    @Implementation
    protected String getReturnValue() {
        return worker.getReturnValue();
    }

    @Implementation
    protected void shutdown() {
        worker.shutdown();
    }

    @Implementation
    protected void recordEvent(String key, String data) {
        Event event = ShadowWorker.event("RecordEvent", "");
        event.setEventID(key);
        event.setEventData(data);
        ShadowWorker.queue(event);
    }

    @Implementation
    protected long handleGray(String name) {
        return worker.gray(ShadowServiceWorker.text(name));
    }

    @Implementation
    protected long refreshRepo(String name) {
        return worker.refreshRepo(name);
    }

    @Implementation
    protected long refreshCentral() {
        return worker.refreshCentral();
    }

    @Implementation
    protected String getAppInfo() {
        return worker.getCentralString("app_info");
    }

    @Implementation
    protected String getRegistryString(String key) {
        return ShadowServiceWorker.text(worker.section("registry").getString(key));
    }

    @Implementation
    protected String getEnvKeys() {
        return JSON.toJSONString(worker.section("envs").keySet());
    }

    @Implementation
    protected void switchEnv(String name) {
        JSONObject values = worker.section("envs").getJSONObject(name);
        if (values != null) {
            for (String key : values.keySet()) {
                worker.env.setEnv(key, values.getString(key));
            }
        }
    }

    @Implementation
    protected long isDebugBuild() {
        return worker.table().getBooleanValue("debug") ? 1 : 0;
    }

    @Implementation
    protected String envGet(String key) {
        return worker.env(key);
    }

    @Implementation
    protected String secureGetString(String key) {
        return worker.secureGetString(key);
    }

    @Implementation
    protected void secureSetString(String key, String value) {
        worker.secureSetString(key, value);
    }

    @Implementation
    protected String sessionGetString(String key) {
        return worker.sessionGetString(key);
    }

    @Implementation
    protected void sessionSetString(String key, String value) {
        worker.sessionSetString(key, value);
    }

    @Implementation
    protected long setToken(String token) {
        return worker.setToken(token);
    }

    @Implementation
    protected void clearToken() {
        worker.clearToken();
    }

    @Implementation
    protected long checkToken() {
        return worker.checkToken();
    }

    @Implementation
    protected String getTokenClaimString(String key) {
        return worker.claim(key);
    }

    @Implementation
    protected String getTokenClaimKeys() {
        return worker.claimKeys();
    }

    @Implementation
    protected String getTimestamp() {
        return worker.getTimestamp();
    }

    @Implementation
    protected void setTimestamp(String timestamp) {
        worker.setTimestamp(timestamp);
    }

    @Implementation
    protected String hashSHA256(String message) {
        return ShadowServiceWorker.sha256(message);
    }

    /** SHA-256 hex of the device ID and the package name. */
    @Implementation
    protected String deviceSignature() {
        return ShadowServiceWorker.sha256(worker.env("DeviceID") + ":" + worker.env("PackageName"));
    }

    @Implementation
    protected String getMappedUrl(String apiPath) {
        return worker.mappedUrl(apiPath, path);
    }

    @Implementation
    protected String getMappedFileUrl(String file) {
        return worker.fileUrl(file);
    }

    @Implementation
    protected String proxyGetAddress() {
        return worker.proxyGetAddress();
    }

    @Implementation
    protected String proxyGetHost() {
        return worker.proxyGetHost();
    }

    @Implementation
    protected long proxyGetPort() {
        return worker.proxyGetPort();
    }

    @Implementation
    protected long registryCustomEncryption(CustomEncryptioner impl, long type) {
        return worker.registryCustomEncryption(impl, type);
    }

    @Implementation
    protected long cancelCustomEncryption() {
        return worker.cancelCustomEncryption();
    }
}
