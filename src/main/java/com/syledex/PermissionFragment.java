package com.syledex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Headless fragment that asks for one runtime permission, reports the grant result to the static
 * listener, then pops itself off the back stack.
 */
public class PermissionFragment extends Fragment {
    private static final String TAG = "c";
    /**
     * Static, so each startRequest replaces the listener; a pending request reports to whichever
     * listener was set last.
     */
    private static PermissionResultListener callback;

    private SharedPreferences prefs;

    /**
     * Request given permission
     *
     * @param permission permission
     */
    private void requestPermission(String permission) {
        if (!TextUtils.isEmpty(permission)) {
            requestPermissions(new String[]{permission}, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always present when created through newInstance, which stores the permission under this
        // key.
        String permission = getArguments().getString("ARG_PERMISSION");

        // prepare shared preferences for managing permissions
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName() + "_syledex", Context.MODE_PRIVATE);
        // if deny again selected, then show permanently denied dialog
        if (prefs.getBoolean(permission + "_dont_ask_again", false)) {
            showPermanentlyDeniedDialog();
        } else { // if not permanently denied, then request permission
            // The same key suffix is written in onRequestPermissionsResult, so a permission
            // flagged there skips the system prompt here on the next request.
            requestPermission(permission);
        }
    }

    /**
     * Handle granted/denied permission
     *
     * @param requestCode  request code for permission
     * @param permissions  permission list
     * @param grantResults grant results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Activity activity = getActivity();
        // An interrupted request delivers empty arrays; it is reported as denied.
        if (grantResults.length == 0) {
            finishWithResult(PackageManager.PERMISSION_DENIED);
            return;
        }
        // Only index 0 is read because exactly one permission is requested. A grant, or a detached
        // fragment, forwards the result unchanged.
        if (activity != null && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // After a denial, false here means the system will no longer prompt. The flag stored
            // below makes the next request show the permanently denied dialog instead.
            if (activity.shouldShowRequestPermissionRationale(permissions[0])) {
                showRationaleDialog(permissions[0], grantResults[0]);
                // The result is delivered later from a dialog button, not here.
                return;
            } else {
                prefs.edit().putBoolean(permissions[0] + "_dont_ask_again", true).apply();
            }
        }
        finishWithResult(grantResults[0]);
    }

    /**
     * Static constructor for request fragment
     *
     * @param permission required permission
     * @return permission fragment
     */
    private static PermissionFragment newInstance(String permission) {
        PermissionFragment fragment = new PermissionFragment();

        Bundle args = new Bundle();
        args.putString("ARG_PERMISSION", permission);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Check if given permission is granted
     *
     * @param context    context
     * @param permission required permission
     * @return true if permission is granted
     */
    static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request given permission
     *
     * @param context  application context
     * @param permission required permission Constants
     */
    static void startRequest(Context context, String permission, PermissionResultListener resultListener) {
        // Stored before the branch; the non-Activity path notifies resultListener directly
        // instead.
        callback = resultListener;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            FragmentManager manager = activity.getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            PermissionFragment fragment = newInstance(permission);
            // Added without a container, so it has no UI. The back stack entry is what
            // finishWithResult pops.
            transaction.add(fragment, TAG);
            transaction.addToBackStack(TAG);
            transaction.commit();
        } else {
            // if activity is not current so just inform user about denied operation
            if (resultListener != null) {
                resultListener.onResult(PackageManager.PERMISSION_DENIED);
            }
        }
    }

    /**
     * Show dialog when rationale is necessary for given permission
     *
     * @param permission   required permission
     * @param grantResult  permission grant result
     */

    private void showRationaleDialog(final String permission, final int grantResult) {
        final Activity activity = getActivity();
        // When detached, no dialog is shown and no result is delivered.
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle(R.string.bkd_camera_permission_rationale_title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Asks again; the answer comes back through onRequestPermissionsResult.
                        requestPermission(permission);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithResult(grantResult);
                    }
                })
                .show();
    }

    /**
     * Show dialog when permission is permanently denied
     */
    private void showPermanentlyDeniedDialog() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.bkd_camera_permission_warning)
                .setCancelable(false)
                .setNegativeButton(R.string.bkd_btn_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This path never re-requests; it always reports denied.
                        finishWithResult(PackageManager.PERMISSION_DENIED);
                    }
                })
                .show();
    }

    /**
     * Finalize operation and inform caller about requested permission result
     *
     * @param result request permission result
     */
    private void finishWithResult(int result) {
        // remove current fragment if possible
        Activity activity = getActivity();
        // The fragment is popped before the listener runs, so the listener sees it already
        // removed.
        if (activity != null) {
            FragmentManager manager = activity.getFragmentManager();
            manager.popBackStack();
        }
        // return requested result
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * Permission result listener for caller
     */
    interface PermissionResultListener {
        /**
         * Permission result
         *
         * @param result request permission result
         */
        void onResult(int result);
    }

}
