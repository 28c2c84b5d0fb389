/*
 * Stand-in for the Weex SDK (0.18.0 API): the adapters handed to WXSDKEngine.initialize.
 */
package com.taobao.weex;

import com.taobao.weex.adapter.IWXHttpAdapter;
import com.taobao.weex.adapter.IWXImgLoaderAdapter;
import com.taobao.weex.adapter.IWXJSExceptionAdapter;

/**
 * build returns one shared config that later setters still change; Weex's build makes a fresh
 * InitConfig.
 */
public class InitConfig {
    IWXImgLoaderAdapter imgAdapter;
    IWXJSExceptionAdapter jsExceptionAdapter;
    IWXHttpAdapter httpAdapter;

    private InitConfig() {
    }

    public static class Builder {
        private final InitConfig config = new InitConfig();

        public Builder() {
        }

        public Builder setImgAdapter(IWXImgLoaderAdapter adapter) {
            config.imgAdapter = adapter;
            return this;
        }

        public Builder setJSExceptionAdapter(IWXJSExceptionAdapter adapter) {
            config.jsExceptionAdapter = adapter;
            return this;
        }

        public Builder setHttpAdapter(IWXHttpAdapter adapter) {
            config.httpAdapter = adapter;
            return this;
        }

        public InitConfig build() {
            return config;
        }
    }
}
