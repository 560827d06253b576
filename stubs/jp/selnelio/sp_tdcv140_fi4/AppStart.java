/*
 * HOST STAND-IN: the start of the app, not a test and not the app's code. On a phone Android
 * starts the app; here Robolectric is the host, and this class does Android's part. It mounts
 * external storage, turns Bluetooth on, pairs the ECU stand-in (EcuStandIn, holding the app's
 * default settings) as device "ECU", launches the activity that the manifest's launcher intent
 * names, with Globals as the application, and prints what the main screen shows.
 *
 * Run: mvn -q test-compile exec:exec@start
 */
package jp.selnelio.sp_tdcv140_fi4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Globals app = (Globals) RuntimeEnvironment.getApplication();
        BluetoothDevice ecu = host();

        Globals defaults = new Globals();
        defaults.onCreate();
        defaults.SetSendSettingData();
        new EcuStandIn(ecu, defaults.SDataWork).start();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo main = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(app, main.activityInfo.name);
        Class<? extends Activity> mainClass = Class.forName(main.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(mainClass, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        System.out.println("application: " + activity.getApplication().getClass().getSimpleName());
        System.out.println("title: " + bar.getTitle());
        System.out.println("subtitle: " + (bar.getSubtitle() == null ? "" : bar.getSubtitle()));
        print(activity.findViewById(android.R.id.content));
        System.out.println("permissions asked: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    /** Mounts external storage, turns Bluetooth on and pairs device "ECU", which it returns. */
    static BluetoothDevice host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice ecu = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(ecu).setName("ECU");
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(ecu)));
        return ecu;
    }

    /** One line per text on the screen: its view id and what it shows. */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
