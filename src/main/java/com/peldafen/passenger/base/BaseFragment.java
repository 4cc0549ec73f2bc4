package com.peldafen.passenger.base;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.util.HashMap;
import java.util.Map;

/**
 * The screens' base: strings by name, messages, and loaders kept by tag.
 */
public class BaseFragment extends Fragment {

    /** The backend's dates, as it sends and reads them. */
    public static final DateTimeFormatter sReadFormat = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");
    /** Dates as the user reads them; the backend reads them too. */
    public static final DateTimeFormatter sDateFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    /** Enter, exit, pop enter and pop exit animations for the next screen. */
    protected final int[] animlist = {android.R.animator.fade_in, android.R.animator.fade_out,
            android.R.animator.fade_in, android.R.animator.fade_out};

    private final Map<String, ProgressDialog> mLoaders = new HashMap<>();

    /** The string resource with this name. */
    public String getString(String name) {
        Application app = Application.getInstance();
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    public void showMessage(String message) {
        Toast.makeText(Application.getInstance(), message, Toast.LENGTH_LONG).show();
    }

    public void showError(Throwable t) {
        Log.e(getClass().getSimpleName(), "error", t);
        showMessage(t.getMessage() != null ? t.getMessage() : getString("error_general"));
    }

    public void showLoader(String tag) {
        showLoader(tag, getString("loading"));
    }

    public void showLoader(String tag, String message) {
        Activity activity = getActivity();
        if (isLoaderShowing(tag) || activity == null || activity.isFinishing()) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.show();
        mLoaders.put(tag, dialog);
    }

    public void hideLoader(String tag) {
        ProgressDialog dialog = mLoaders.remove(tag);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isLoaderShowing(String tag) {
        ProgressDialog dialog = mLoaders.get(tag);
        return dialog != null && dialog.isShowing();
    }
}
