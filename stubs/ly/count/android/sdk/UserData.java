/*
 * Stand-in for the UserData of the modified Countly client the SDK calls: the user's profile, split
 * into the standard properties named in MAINKEYS and the app's custom ones.
 */
package ly.count.android.sdk;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserData {

    /** The standard profile properties; any other key is custom data. */
    public static final List<String> MAINKEYS = Collections.unmodifiableList(Arrays.asList(
            "name", "username", "email", "organization", "phone", "picture", "picturePath", "gender", "byear"));

    private final Map<String, String> data = new HashMap<>();
    private final Map<String, String> custom = new HashMap<>();

    /** Replaces the profile with the given standard and custom properties (either may be null). */
    public void setUserData(Map<String, String> data, Map<String, String> customData) {
        synchronized (this) {
            this.data.clear();
            this.custom.clear();
            if (data != null) {
                this.data.putAll(data);
            }
            if (customData != null) {
                this.custom.putAll(customData);
            }
        }
        Countly.sharedInstance().record("userData", "data=" + this.data + " custom=" + this.custom);
    }
}
