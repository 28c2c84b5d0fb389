package tech.belnevex.core.utils;

public class MADConfig {

    public enum LaunchModel {
        SYNC, ASYNC;
    }

    public static boolean fullReload = false;

    public static boolean disableLocalIntercept = false;

    public static boolean debugEnabled = false;

}
