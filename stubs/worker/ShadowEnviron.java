/*
 * Stand-in for the native Go side of worker.Environ (part of the worker stand-in described in
 * ShadowServiceWorker): the live string map shared by the SDK and the worker; missing keys give "".
 */
package worker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Environ.class)
public class ShadowEnviron {
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private String dummy = "";

    @Implementation
    protected static int __NewEnviron() {
        return ShadowWorker.refnum();
    }

    @Implementation
    protected String getEnv(String key) {
        String value = key == null ? null : values.get(key);
        return ShadowServiceWorker.text(value);
    }

    @Implementation
    protected void setEnv(String key, String value) {
        values.put(key, ShadowServiceWorker.text(value));
    }

    @Implementation
    protected String getDummy() {
        return dummy;
    }

    @Implementation
    protected void setDummy(String v) {
        dummy = ShadowServiceWorker.text(v);
    }
}
