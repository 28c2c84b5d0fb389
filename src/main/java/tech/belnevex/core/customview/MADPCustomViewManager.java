/*
 * Holds the custom view template the host app registers. The screens ask for it when they build
 * their right bar; with none registered they show the default close button.
 */
package tech.belnevex.core.customview;

public class MADPCustomViewManager {

    private static volatile MADPCustomViewManager instance;

    private IMADPCustomViewTemplate customViewTemplate;

    private MADPCustomViewManager() {
    }

    public static MADPCustomViewManager getInstance() {
        if (instance == null) {
            synchronized (MADPCustomViewManager.class) {
                if (instance == null) {
                    instance = new MADPCustomViewManager();
                }
            }
        }
        return instance;
    }

    public IMADPCustomViewTemplate getCustomViewTemplate() {
        return customViewTemplate;
    }

    /**
     * Called by the host app; null goes back to the default close button.
     */
    public void setCustomViewTemplate(IMADPCustomViewTemplate customViewTemplate) {
        this.customViewTemplate = customViewTemplate;
    }
}
