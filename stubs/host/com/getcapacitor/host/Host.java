// Stand-in for the Capacitor web layer and for the person at the device: starts the app's
// BridgeActivity under Robolectric, sends it plugin calls, keeps the stack of activities the plugins
// start (delivering their results back), answers permission prompts, and taps, goes back and reads
// the screen. The start (Start) and the tests drive the app through it.
package com.getcapacitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class Host {

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent request;

        Screen(ActivityController<? extends Activity> controller, Intent request) {
            this.controller = controller;
            this.request = request;
        }
    }

    public final BridgeActivity bridge;
    /** Every resolve and reject so far, as printed: {"call":"Plugin.method","resolve":{…}} or {…,"reject":"…"}. */
    public final List<JSONObject> results = new ArrayList<>();
    /** The intents started that no activity of the app answers (system pickers, choosers), as printed. */
    public final List<Intent> started = new ArrayList<>();
    private final List<PluginCall> calls = new ArrayList<>();
    private final Deque<Screen> stack = new ArrayDeque<>();
    private final PrintStream out;
    private Intent foreign;
    private Activity foreignCaller;
    private Intent permissionRequest;
    private Activity permissionCaller;
    private volatile long lastOutput = System.currentTimeMillis();

    public Host(Class<? extends BridgeActivity> main, PrintStream out) {
        this.out = out;
        installProviders();
        ActivityController<? extends BridgeActivity> controller = Robolectric.buildActivity(main).setup();
        stack.push(new Screen(controller, null));
        bridge = controller.get();
    }

    private static boolean providersInstalled;

    /**
     * Creates the content providers the manifest declares, as Android does when the app starts;
     * once per sandbox, as the libraries' singletons they set up outlive a test.
     */
    @SuppressWarnings("unchecked")
    private static void installProviders() {
        if (providersInstalled) {
            return;
        }
        providersInstalled = true;
        try {
            Context app = RuntimeEnvironment.getApplication();
            ProviderInfo[] providers = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                Class<ContentProvider> type = (Class<ContentProvider>) Class.forName(provider.name);
                // a FileProvider keeps its paths, under each test's own data dir, in a static cache: Robolectric
                // creates it on first use instead
                if (!FileProvider.class.isAssignableFrom(type)) {
                    Robolectric.buildContentProvider(type).create(provider);
                }
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one plugin call, as the web layer would, with options given as JSON text. */
    public PluginCall call(String plugin, String method, String json) throws Exception {
        JSObject options = new JSObject(json == null || json.isBlank() ? "{}" : json);
        PluginCall call = bridge.call(plugin, method, options, this::report);
        calls.add(call);
        step();
        return call;
    }

    private synchronized void report(PluginCall call, boolean success, JSObject data, String error) {
        try {
            JSONObject line = new JSONObject().put("call", call.getPluginName() + "." + call.getMethodName());
            line.put(success ? "resolve" : "reject", success ? new JSONObject(data.toString()) : error);
            results.add(line);
            out.println(line);
            lastOutput = System.currentTimeMillis();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.peek().controller.get();
    }

    /** Runs what is due on the main thread, then follows activities started and finished, and permission prompts. */
    public void step() {
        for (boolean changed = true; changed; ) {
            shadowOf(Looper.getMainLooper()).idle();
            render();
            changed = false;
            Activity top = top();
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null) {
                changed = true;
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                    // asked by the activity or a fragment of it (e.g. the barcode SDK's PermissionFragment):
                    // answered by allow / deny as the system answers, with the result of this intent
                    permissionRequest = started;
                    permissionCaller = top;
                    print("permission request " + String.join(",",
                            started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " (allow | deny)");
                } else if (started.getComponent() != null && isAppActivity(started)) {
                    stack.push(new Screen(Robolectric.buildActivity(activityClass(started), started).setup(), started));
                } else {
                    foreign = started;
                    foreignCaller = top;
                    this.started.add(started);
                    print("started " + started);
                }
            } else if (stack.size() > 1 && top.isFinishing()) {
                changed = true;
                Screen done = stack.pop();
                ShadowActivity finished = shadowOf(done.controller.get());
                done.controller.pause().stop().destroy();
                shadowOf(top()).receiveResult(done.request, finished.getResultCode(), finished.getResultIntent());
            }
        }
    }

    /** Draws the windows shown whose views asked to be redrawn, as the device's display does. */
    private void render() {
        for (View root : roots()) {
            if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
                root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private boolean isAppActivity(Intent intent) {
        try {
            bridge.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the last intent started outside the app (e.g. Android's image picker) as the person
     * would by picking these files: RESULT_OK with their file Uris, or RESULT_CANCELED for none.
     */
    public void pick(String... files) {
        if (foreign == null) {
            print("no picker started");
            return;
        }
        Intent result = null;
        for (String file : files) {
            Uri uri = Uri.fromFile(new File(file).getAbsoluteFile());
            if (result == null) {
                result = new Intent().setData(uri);
                result.setClipData(ClipData.newRawUri(null, uri));
            } else {
                result.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        shadowOf(foreignCaller).receiveResult(foreign, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        foreign = null;
        step();
    }

    /** Answers the last permission prompt as the person would: all granted, or all refused. */
    public void answerPermissions(boolean allow) {
        if (permissionRequest == null) {
            print("no permission request");
            return;
        }
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            grants[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(bridge.getApplication()).grantPermissions(names);
        }
        Intent request = permissionRequest;
        permissionRequest = null;
        shadowOf(permissionCaller).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        step();
    }

    /** The views shown: the dialog on top, if any, then the top activity's. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    public String screen() {
        StringBuilder text = new StringBuilder(top().getClass().getName()).append('\n');
        for (View root : roots()) {
            describe(root, text);
        }
        return text.toString();
    }

    private void describe(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        String name = idName(view);
        CharSequence label = view instanceof TextView ? ((TextView) view).getText() : null;
        if (name != null || (label != null && label.length() > 0)) {
            text.append("  ").append(name == null ? "-" : name).append(' ').append(view.getClass().getSimpleName());
            if (label != null && label.length() > 0) {
                text.append(" \"").append(label).append('"');
            }
            text.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), text);
            }
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private View find(View view, String name) {
        if (view.isShown() && name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the shown view whose id has this name; false if none is shown. */
    public boolean tap(String idName) {
        for (View root : roots()) {
            View view = find(root, idName);
            if (view != null) {
                view.performClick();
                step();
                return true;
            }
        }
        return false;
    }

    public void back() {
        top().onBackPressed();
        step();
    }

    /** True while a promise call has not settled. */
    public boolean busy() {
        for (PluginCall call : calls) {
            if (!call.isSettled() && !call.isKeepAlive()) {
                return true;
            }
        }
        return false;
    }

    public long lastOutput() {
        return lastOutput;
    }

    private void print(String line) {
        out.println(line);
        lastOutput = System.currentTimeMillis();
    }
}
