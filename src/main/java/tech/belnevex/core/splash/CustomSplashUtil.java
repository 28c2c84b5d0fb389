/*
 * Holds the splash callback the host app registers. Screens whose page asks for a splash hand it
 * their activity (and Weex instance), and CustomSplashView tells it to close the splash.
 */
package tech.belnevex.core.splash;

public class CustomSplashUtil {

    private static volatile CustomSplashUtil instance;

    private SplashCallBack splashCallBack;

    private CustomSplashUtil() {
    }

    public static CustomSplashUtil getInstance() {
        if (instance == null) {
            synchronized (CustomSplashUtil.class) {
                if (instance == null) {
                    instance = new CustomSplashUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Null when the host app registered none; the screens then show no splash.
     */
    public SplashCallBack getSplashCallBack() {
        return splashCallBack;
    }

    public void setSplashCallBack(SplashCallBack splashCallBack) {
        this.splashCallBack = splashCallBack;
    }
}
