/*
 * Stand-in for the app's spinner plugin, which no package registry serves. HybridNav calls its
 * showSpinner action while a page loads inside the app; this shows an indeterminate progress
 * spinner over the activity until Cordova reports the page finished.
 */
package spinner;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class SpinnerPlugin extends CordovaPlugin {
    private ProgressBar spinner;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if (!action.equals("showSpinner")) {
            return false;
        }
        final Activity activity = cordova.getActivity();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (spinner == null) {
                    spinner = new ProgressBar(activity);
                    spinner.setIndeterminate(true);
                    activity.addContentView(spinner, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER));
                }
                spinner.setVisibility(View.VISIBLE);
            }
        });
        return true;
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Cordova posts this on the UI thread to every loaded plugin.
        if (id.equals("onPageFinished") && spinner != null) {
            spinner.setVisibility(View.GONE);
        }
        return null;
    }
}
