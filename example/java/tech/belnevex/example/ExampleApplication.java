/*
 * The host app's part: its Application starts the SDK's engine, as every app that embeds the SDK does.
 */
package tech.belnevex.example;

import android.app.Application;

import tech.belnevex.core.Engine;

public class ExampleApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Engine.initEnvironment(this, true, null);
    }
}
