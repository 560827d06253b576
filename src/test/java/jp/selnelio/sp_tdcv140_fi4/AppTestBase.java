package jp.selnelio.sp_tdcv140_fi4;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Does the host's part for the tests, as the start does (AppStart.host); launches MainActivity
 * from the launcher and moves between screens as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Globals app;
    protected BluetoothDevice ecuDevice;
    protected EcuStandIn ecu;
    protected Screen main;

    /** A running screen, the screen that opened it and the intent that it was opened with. */
    protected static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen opener;
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Screen opener, Intent intent) {
            this.controller = controller;
            this.opener = opener;
            this.intent = intent;
        }

        Activity get() {
            return controller.get();
        }

        String text(int id) {
            return ((TextView) controller.get().findViewById(id)).getText().toString();
        }
    }

    @Before
    public void host() {
        app = (Globals) RuntimeEnvironment.getApplication();
        ecuDevice = AppStart.host();
    }

    @After
    public void switchOffEcu() throws Exception {
        if (ecu != null) ecu.close();
    }

    /** The settings image of an ECU holding the app's defaults changed by settings. */
    protected static byte[] image(Consumer<Globals> settings) {
        Globals g = new Globals();
        g.onCreate();
        settings.accept(g);
        g.SetSendSettingData();
        return g.SDataWork;
    }

    protected void startEcu(Consumer<Globals> settings) {
        ecu = new EcuStandIn(ecuDevice, image(settings));
        ecu.start();
    }

    protected MainActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = new Screen(Robolectric.buildActivity(MainActivity.class, launcher).setup(), null, launcher);
        idle();
        return (MainActivity) main.get();
    }

    /** Opens a screen's menu and picks an item; returns the screen that it opened, or null. */
    protected Screen open(Screen from, int menuId) {
        from.get().invalidateOptionsMenu();
        idle();
        if (ecu != null) waitQuiet();
        ShadowActivity shadow = shadowOf(from.get());
        shadow.clearNextStartedActivities();
        shadow.clickMenuItem(menuId);
        Intent intent = shadow.getNextStartedActivity();
        if (intent == null) return null;
        from.controller.pause().stop();
        Class<? extends Activity> screen;
        try {
            screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Screen opened = new Screen(Robolectric.buildActivity(screen, intent).setup(), from, intent);
        idle();
        return opened;
    }

    /** Leaves a screen (Back, unless it has finished itself) and returns to its opener. */
    protected void leave(Screen screen) {
        Activity activity = screen.get();
        if (!activity.isFinishing()) activity.finish();
        screen.controller.pause();
        screen.opener.controller.restart();
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(screen.opener.get()).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
        screen.opener.controller.resume();
        screen.controller.stop().destroy();
    }

    /** Connect from the meters' menu: the device list, a tap on the ECU, back to the meters. */
    protected void connect() {
        Screen list = open(main, R.id.menu_connect);
        ListView devices = list.get().findViewById(R.id.device_list);
        devices.performItemClick(null, 0, 0);
        leave(list);
    }

    /** Connects and waits until the settings are read and the first live frame is shown. */
    protected void connectAndRead() {
        connect();
        waitFor("the first live frame", () -> !main.text(R.id.main_it07).isEmpty());
    }

    /** Waits until no live frame has gone out for a while. */
    protected void waitQuiet() {
        int[] seen = {ecu.FrameCount};
        long[] since = {System.currentTimeMillis()};
        waitFor("the live frames to stop", () -> {
            if (ecu.FrameCount != seen[0]) {
                seen[0] = ecu.FrameCount;
                since[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - since[0] > 300;
        });
    }

    /**
     * Runs a step that must not hang on the link's busy waits. After 5 s the waits in
     * BluetoothService are let go, so that the test ends, and it fails.
     */
    protected void withoutHanging(String what, Runnable step) {
        BluetoothService link = app.BluetoothService;
        AtomicBoolean done = new AtomicBoolean(), hung = new AtomicBoolean();
        Thread watchdog = new Thread(() -> {
            long end = System.currentTimeMillis() + 5000;
            while (!done.get()) {
                if (System.currentTimeMillis() > end) {
                    hung.set(true);
                    ReflectionHelpers.setField(link, "ReadEventRun", true);
                    ReflectionHelpers.setField(link, "SendFlg", false);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watchdog.setDaemon(true);
        watchdog.start();
        step.run();
        done.set(true);
        if (hung.get()) fail(what + " hung");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; 20 s at the most. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The last frame drawn into a meter's bitmap, from its panel on, as Robolectric records it. */
    static String drawing(MainActivity activity, int meter) {
        ImageView view = activity.findViewById(meter);
        String all = shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription();
        return all.substring(Math.max(all.lastIndexOf("tachopanel"), all.lastIndexOf("loadpanel")));
    }

    /** One frame of the tacho or load meter as Robolectric records its drawing. */
    static String meter(String panel, String state, String lamp, String needle, int angle) {
        String resource = "\nBitmap for resource:jp.selnelio.sp_tdcv140_fi4:drawable/";
        return panel + "panel" + state + resource + lamp + " at (150,130)" + resource + needle
                + " transformed by Matrix[pre=[], set={}, post=[translate 207.0 190.0, rotate " + angle + ".0 225.0 225.0]]";
    }

    protected static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }
}
