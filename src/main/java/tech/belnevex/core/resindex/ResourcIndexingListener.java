package tech.belnevex.core.resindex;

import android.app.Activity;

/**
 * 资源获取监听
 */
public interface ResourcIndexingListener {
    /**
     * 开始获取服务端资源
     */
    void startIndexing(Activity splashActivity);

    /**
     * 正在获取服务端资源
     *
     * @param total 获取进度
     */
    void indexProgress(Activity splashActivity, int total);

    /**
     * 获取完成
     */
    void finishIndexing(Activity splashActivity);
}
