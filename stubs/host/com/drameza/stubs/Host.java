// Stand-in for the parts of a device that Robolectric leaves to its caller: the Keystore provider,
// an active physical network (INTERNET, NOT_VPN, VALIDATED), starting and stopping the services
// that the app asked for, the user's answer to the VPN permission prompt, and a person reading the
// screen. The tests and the README's start use it.
package com.drameza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public final class Host {
    private static final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private static final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /** The intents that left the app, such as links opened in a browser. */
    public static final List<Intent> outside = new ArrayList<>();

    private Host() {}

    /** Readies the device and the account service; call before the app stores anything. */
    public static AccountService prepare() throws Exception {
        AndroidKeyStoreProvider.install(); services.clear(); activities.clear(); outside.clear();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED})
            shadowOf(capabilities).addCapability(capability);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        return AccountService.start();
    }

    /** Starts the launcher activity that the manifest names, as the home screen would. */
    public static Activity launch() throws Exception {
        while (!activities.isEmpty()) activities.pop().pause().stop().destroy();
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        return top();
    }

    /** The activity in front. */
    public static Activity top() { return activities.peek().get(); }

    private static void start(Intent intent) throws Exception {
        if (!activities.isEmpty()) activities.peek().pause();
        activities.push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    /** Starts the app's activities that were asked for, and brings back the one behind a finished one. */
    private static void activityRequests() throws Exception {
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) start(started);
            else outside.add(started);
        while (activities.size() > 1 && top().isFinishing()) { activities.pop().pause().stop().destroy(); activities.peek().resume(); }
    }

    /** Runs the main looper and the services the app starts or stops until the condition holds. */
    public static void idle(BooleanSupplier until) throws Exception {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle(); serviceRequests(); activityRequests();
            if (until.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out; screen:\n" + screen(activities.isEmpty() ? null : top()));
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static void serviceRequests() throws Exception {
        var app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent started; (started = app.getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            ServiceController<? extends Service> controller = Robolectric.buildService(type, started).create().startCommand(0, services.size() + 1);
            services.add(controller);
        }
        for (Intent stopped; (stopped = app.getNextStoppedService()) != null; )
            for (ServiceController<? extends Service> controller : new ArrayList<>(services))
                if (controller.get().getClass().getName().equals(stopped.getComponent().getClassName())) { controller.destroy(); services.remove(controller); }
    }

    /** The services running now. */
    public static List<Service> running() { List<Service> list = new ArrayList<>(); for (ServiceController<? extends Service> c : services) list.add(c.get()); return list; }

    /** The user's answer to the system's VPN permission prompt that the activity opened. */
    public static void answerVpnPrompt(boolean allow) {
        var request = shadowOf(top()).getNextStartedActivityForResult();
        shadowOf(top()).receiveResult(request.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The texts a person reads on the activity, or on the front dialog when one is showing. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) read(dialog.getWindow().getDecorView(), out);
        else if (activity != null) read(activity.getWindow().getDecorView(), out);
        return out.toString().trim();
    }

    private static void read(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) { EditText field = (EditText) view; out.append('[').append(field.getText().length() > 0 ? field.getText() : field.getHint()).append("]\n"); }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) read(((ViewGroup) view).getChildAt(i), out);
    }

    /** True when the latest dialog shows and says this. */
    public static boolean alerted(String message) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && screen(null).contains(message);
    }
}
