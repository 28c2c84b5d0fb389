/*
 * Handles the FatalError command by waiting for a usable foreground activity and then showing a
 * non-cancelable error dialog whose only button exits the app. The wait runs on an AsyncTask
 * background thread, which polls AppManagerDelegate's current activity once a second. The dialog
 * is built in onPostExecute on the main thread and shows the event name as its message.
 */
package tech.belnevex.core.dispatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.AsyncTask;

import tech.belnevex.core.AppManagerDelegate;
import tech.belnevex.core.R;
import tech.belnevex.core.utils.MADPLogger;

import worker.Environ;
import worker.Event;
import worker.ServiceWorker;

public class FatalErrorHandler implements EventHandler {

    @Override
    public boolean accepts(Event event) {
        return "FatalError".equals(event.getCommand());
    }

    @Override
    public void handle(final Application application, final ServiceWorker serviceWorker, final Event event, Environ environ) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Loops with no limit until the current activity exists and is neither finishing
                // nor destroyed. An interrupted sleep is swallowed and polling continues.
                while (true) {
                    Activity activity = AppManagerDelegate.getInstance().currentActivity();
                    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                        try {
                            MADPLogger.d(FatalErrorHandler.class.getSimpleName(), "Engine::FatalError::waiting Activity");
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                    } else {
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                MADPLogger.d(FatalErrorHandler.class.getSimpleName(), "Engine::FatalError::ID[CODE]:" + event.getID() + " ,Name:" + event.getName());
                // Re-read and re-checked because the activity can change or start finishing
                // between the background check and this main-thread callback; if it has, no dialog
                // is shown.
                final Activity activity = AppManagerDelegate.getInstance().currentActivity();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.ErrorDialogTheme);
                    builder.setTitle("错误");
                    builder.setMessage(event.getName());
                    builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppManagerDelegate.getInstance().exitApp();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    // Both calls stop back presses and outside touches from closing the dialog,
                    // which leaves the exit button as the only way out.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
