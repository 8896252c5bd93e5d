/* Host-side stand-in (run by `bash stubs/run-phone`, not a test): the phone. It runs the app under Robolectric from its
 * manifest (LiteApp, then the launcher activity FlashActivity), with its runtime permissions granted, the stand-in
 * earbuds paired (bonded, class 1028, named, connected) and the stand-in update server as the app's server. It follows
 * each activity and service the app starts (results go back to the caller) and reads commands from stdin, one a line:
 *   screen           the visible views: id name (#n for the n-th view of that id), kind, text, checked, disabled
 *   tap ID           clicks the view (or its nearest clickable parent); ID may also be a view's exact text
 *   type ID TEXT     sets the text of an edit field
 *   seek ID N        drags a seek bar to N (another kind of slider to N % of its length) and lets go
 *   back             presses Back
 *   wait MS          lets MS milliseconds pass
 *   boot             sends BOOT_COMPLETED to the app, as on start-up
 *   earbuds off|on   the earbuds go out of reach (their links drop, ACL disconnected) or come back (ACL connected)
 *   earbuds send TEXT  the earbuds send TEXT (and CR LF) on each open AT link, e.g. AT+ALARM to ring the phone
 *   earbuds          prints what the earbuds hold: name, AT values, EQ group and NV values of each earbud, and the
 *                    lines they refused (in hex)
 *   quit
 * printing the screen (and any new toast) after each. When the app starts discovery, the phone reports each nearby
 * device as found, then that discovery finished. The phone plays the app's sounds (raw WAV resources, each as long as
 * its data) and prints "== the app plays res/raw/NAME" when the app starts one.
 * Arguments: [firmware folder for the update server] [chip=AB1568|AB155x|AB1562] [name=...] [partner=true|false]
 * [version=... (the handshake's version field)] [battery=percent] [bluetooth=off] [nearby=NAME@ADDRESS@CLASS ...]. */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixreno.contro.gearphone.R;
import com.ixreno.contro.gearphone.net.Net;
import com.ixreno.contro.gearphone.utils.SPUtils;
import com.lorvevel.libutils.Converter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowEarbudDevice.class, ShadowRealSleepClock.class}, qualifiers = "w411dp-h891dp")
public class Phone {

    /** An activity on the back stack and the intent it was started with. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;

        Entry(ActivityController<? extends Activity> controller, Intent intent) {
            this.controller = controller;
            this.intent = intent;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private Earbuds earbuds;
    private BluetoothDevice device;
    /** Devices in reach that are not paired: name, address, device class. */
    private final List<String[]> nearby = new ArrayList<>();
    private int toasts;
    /** Players whose start the phone has printed. */
    private final Set<MediaPlayer> playing = Collections.newSetFromMap(new WeakHashMap<>());

    public static void main(String[] a) {
        // the test class runs in Robolectric's class loader, where this class's statics are not these
        System.setProperty("phone.args", String.join("\n", a));
        Result result = new JUnitCore().run(Phone.class);
        for (Failure f : result.getFailures()) {
            System.out.println("phone stopped: " + f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        earbuds = Earbuds.current();
        File firmware = null;
        boolean bluetoothOff = false;
        for (String arg : System.getProperty("phone.args", "").split("\n")) {
            if (arg.isEmpty()) continue;
            if (arg.startsWith("chip=")) earbuds.chip = arg.substring(5);
            else if (arg.startsWith("name=")) earbuds.name = arg.substring(5);
            else if (arg.startsWith("partner=")) earbuds.partner = Boolean.parseBoolean(arg.substring(8));
            else if (arg.startsWith("version=")) earbuds.at.version = arg.substring(8);
            else if (arg.startsWith("battery=")) earbuds.batteryLevel = Integer.parseInt(arg.substring(8));
            else if (arg.startsWith("bluetooth=")) bluetoothOff = arg.equals("bluetooth=off");
            else if (arg.startsWith("nearby=")) nearby.add(arg.substring(7).split("@"));
            else firmware = new File(arg);
        }
        if (firmware == null) firmware = Files.createTempDirectory("firmware").toFile();
        UpdateServer server = new UpdateServer(firmware);
        SPUtils.put(app, Net.KEY_BASE_URL, server.baseUrl());

        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        device = ShadowEarbudDevice.pair(earbuds);
        if (bluetoothOff) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        for (Field sound : R.raw.class.getFields()) {
            int id = sound.getInt(null);
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(wavMillis(id), 0);
            // 1 ms in; a player made off the main thread has this event posted twice (start, then its prepare callback)
            media.scheduleEventAtOffset(1, (player, shadow) -> {
                if (playing.add(player)) System.out.println("== the app plays res/raw/" + sound.getName());
            });
            String source = "android.resource://" + app.getPackageName() + "/" + id; // as MediaPlayer.create(context, id)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), media);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        settle(100);
        printScreen();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "screen":
                        break;
                    case "tap":
                        tap(find(line.substring(4).trim()));
                        break;
                    case "type":
                        ((EditText) enabled(find(w[1]))).setText(w.length > 2 ? w[2] : "");
                        break;
                    case "seek":
                        seek(find(w[1]), Integer.parseInt(w[2]));
                        break;
                    case "back":
                        top().onBackPressed();
                        break;
                    case "wait":
                        settle(Long.parseLong(w[1]));
                        break;
                    case "boot":
                        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                        break;
                    case "earbuds":
                        if (w.length == 1) {
                            printEarbuds();
                            continue;
                        }
                        if (w[1].equals("send") && w.length == 3) ShadowEarbudDevice.send(w[2]);
                        else if (w[1].matches("on|off")) reach(w[1].equals("on"));
                        else throw new IllegalArgumentException("earbuds [off|on|send TEXT]");
                        break;
                    case "quit":
                        server.stop();
                        return;
                    default:
                        System.out.println("? commands: screen, tap ID, type ID TEXT, seek ID N, back, wait MS, boot,"
                                + " earbuds [off|on|send TEXT], quit");
                        continue;
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle(100);
            if (stack.isEmpty()) {
                System.out.println("== the app has closed");
                server.stop();
                return;
            }
            printScreen();
        }
        server.stop();
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    /** Lets time pass in steps, for the app's main thread and its background threads alike. */
    private void settle(long ms) throws InterruptedException {
        long steps = Math.max(1, ms / 50);
        for (int i = 0; i < steps; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
        }
    }

    /** Length in ms of a PCM WAV resource (44-byte header): its data size over its byte rate. */
    private int wavMillis(int id) throws IOException {
        try (InputStream in = app.getResources().openRawResource(id)) {
            ByteBuffer header = ByteBuffer.wrap(in.readNBytes(44)).order(ByteOrder.LITTLE_ENDIAN);
            return (int) (header.getInt(40) * 1000L / header.getInt(28));
        }
    }

    /** The earbuds go out of reach (every link drops) or come back, and the phone tells the app. */
    private void reach(boolean on) {
        earbuds.inReach = on;
        if (!on) ShadowEarbudDevice.dropLinks();
        ((ShadowBluetoothDevice) Shadow.extract(device)).setConnected(on);
        app.sendBroadcast(new Intent(on ? BluetoothDevice.ACTION_ACL_CONNECTED : BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void printEarbuds() {
        System.out.println("== earbuds \"" + earbuds.name + "\"" + (earbuds.inReach ? "" : " (out of reach)"));
        System.out.println("AT " + new TreeMap<>(earbuds.at.state));
        printEarbud("agent", earbuds.agentPeqGroup, earbuds.agentNv);
        printEarbud("partner", earbuds.partnerPeqGroup, earbuds.partnerNv);
        for (String line : earbuds.at.refused) System.out.println("refused " + line);
        System.out.flush();
    }

    private static void printEarbud(String side, int eqGroup, Map<Integer, byte[]> nv) {
        StringBuilder sb = new StringBuilder(side + " EQ group " + eqGroup);
        for (Map.Entry<Integer, byte[]> e : new TreeMap<>(nv).entrySet()) {
            sb.append(String.format(", NV %04X=", e.getKey())).append(Converter.bytes2HexStrWithoutSeparator(e.getValue()));
        }
        System.out.println(sb);
    }

    /** Starts what the app asked for and closes what it finished; answers a discovery the app started. */
    private void follow() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            for (String[] n : nearby) {
                BluetoothDevice found = adapter.getRemoteDevice(n[1]);
                ShadowBluetoothDevice shadow = Shadow.extract(found);
                shadow.setName(n[0]);
                shadow.setBluetoothClass(new BluetoothClass(Integer.parseInt(n[2])));
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            }
            adapter.cancelDiscovery();
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }
        ShadowApplication shadowApp = shadowOf(app);
        Intent service;
        while ((service = shadowApp.getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) {
                sc = Robolectric.buildService(loadClass(name, Service.class), service).create();
                services.put(name, sc);
            }
            sc.withIntent(service).startCommand(0, 1);
        }
        while ((service = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(service.getComponent().getClassName());
            if (sc != null) sc.destroy();
        }
        Intent next;
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            start(next);
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            Entry done = stack.pop();
            done.controller.pause().stop().destroy();
            if (!stack.isEmpty()) {
                Entry caller = stack.peek();
                caller.controller.restart();
                Activity child = done.controller.get();
                try {
                    shadowOf(caller.controller.get()).receiveResult(done.intent,
                            shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code: nothing to hand back
                }
                caller.controller.resume();
            }
        }
        if (!stack.isEmpty()) {
            // Robolectric keeps no task list; the app reads the top activity from it.
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top().getComponentName();
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        }
    }

    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("== the app opened the system screen " + intent.getAction());
            return;
        }
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.peek().controller.pause().stop();
        }
        Class<? extends Activity> cls = loadClass(intent.getComponent().getClassName(), Activity.class);
        stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent));
    }

    private static <T> Class<? extends T> loadClass(String name, Class<T> base) {
        try {
            return Class.forName(name).asSubclass(base);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void tap(View v) {
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        if (v == null) throw new IllegalArgumentException("nothing to tap there");
        enabled(v).performClick();
    }

    /** A user cannot operate a disabled view. */
    private static View enabled(View v) {
        if (!v.isEnabled()) throw new IllegalStateException("the view is disabled");
        return v;
    }

    private void seek(View v, int value) {
        enabled(v);
        if (!(v instanceof SeekBar)) {
            // a slider of the app's own: a touch that drags it to value % along it (upwards when it stands upright)
            boolean upright = v.getHeight() > v.getWidth();
            float x = upright ? v.getWidth() / 2f : v.getWidth() * value / 100f;
            float y = upright ? v.getHeight() * (100 - value) / 100f : v.getHeight() / 2f;
            long t = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            }
            return;
        }
        SeekBar bar = (SeekBar) v;
        SeekBar.OnSeekBarChangeListener l = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        if (l != null) l.onStartTrackingTouch(bar);
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true),
                ClassParameter.from(boolean.class, false));
        if (l != null) l.onStopTrackingTouch(bar);
    }

    /** The root views on screen: the top activity, then its showing dialogs. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(top().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) roots.add(d.getWindow().getDecorView());
        }
        return roots;
    }

    /** Visible views by the names printScreen gives them. */
    private Map<String, View> named() {
        Map<String, View> byName = new java.util.LinkedHashMap<>();
        Map<String, Integer> count = new HashMap<>();
        for (View root : roots()) collect(root, byName, count);
        return byName;
    }

    private void collect(View v, Map<String, View> byName, Map<String, Integer> count) {
        if (!visible(v)) return;
        String id = idName(v);
        boolean plainContainer = v instanceof ViewGroup && !v.isClickable() && !(v instanceof TextView);
        if (id != null && !plainContainer) {
            int n = count.merge(id, 1, Integer::sum);
            byName.put(n == 1 ? id : id + "#" + n, v);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            byName.put("@" + System.identityHashCode(v), v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), byName, count);
        }
    }

    private View find(String key) {
        Map<String, View> byName = named();
        View v = byName.get(key);
        if (v != null) return v;
        for (View candidate : byName.values()) {
            if (candidate instanceof TextView && key.contentEquals(((TextView) candidate).getText())) return candidate;
        }
        throw new IllegalArgumentException("no visible view " + key);
    }

    /** Shown, and (inside a pager) on the pager's current page. */
    private boolean visible(View v) {
        if (!v.isShown()) return false;
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof ViewPager) {
                int position = ReflectionHelpers.getField(c.getLayoutParams(), "position");
                if (position != ((ViewPager) c.getParent()).getCurrentItem()) return false;
            }
        }
        return true;
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() <= 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void printScreen() {
        System.out.println("== " + top().getClass().getSimpleName()
                + (ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing) ? " + dialog" : ""));
        for (Map.Entry<String, View> e : named().entrySet()) {
            View v = e.getValue();
            StringBuilder sb = new StringBuilder(e.getKey().startsWith("@") ? "-" : e.getKey());
            sb.append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
            if (v instanceof ProgressBar && !((ProgressBar) v).isIndeterminate()) {
                sb.append(" value=").append(((ProgressBar) v).getProgress());
            }
            if (!v.isEnabled()) sb.append(" disabled");
            System.out.println(sb);
        }
        int shown = ShadowToast.shownToastCount();
        if (shown > toasts) {
            toasts = shown;
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.flush();
    }
}
