package jp.selnelio.sp_tdcv140_fi4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start, the answer to the permission request, Bluetooth off. */
public class StartTest extends AppTestBase {

    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void startShowsTheDisconnectedMeters() {
        MainActivity activity = launch();

        assertTrue(activity.getApplication() instanceof Globals);
        assertNull(activity.getSupportActionBar().getSubtitle());
        for (int id : new int[]{R.id.main_it01, R.id.main_it02, R.id.main_it04, R.id.main_it05,
                R.id.main_it06, R.id.main_it07, R.id.main_it08}) {
            assertEquals("", main.text(id));
        }
        assertEquals("START LOG", main.text(R.id.main_btn01));
        assertEquals(meter("tacho", "_off", "warmup_off", "hari_off", 0), drawing(activity, R.id.main_TachoMeter));
        assertTrue(drawing(activity, R.id.main_LoadMeter).startsWith("loadpanel_off\n"));
        assertTrue(storage("SP_TDCLOG").isDirectory());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
    }

    @Test
    public void grantedPermissionsSetUpTheLogFolder() {
        MainActivity activity = launch();
        File logs = storage("SP_TDCLOG");
        assertTrue(logs.delete());

        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);

        assertTrue(logs.isDirectory());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        MainActivity activity = launch();
        answer(activity, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);

        assertEquals(activity.getString(R.string.fileaccess_is_not_working), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = launch();
        answer(activity, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);

        assertEquals(activity.getString(R.string.location_is_not_working), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity activity = launch();

        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    private static void answer(MainActivity activity, int location, int storage) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{location, storage});
    }
}
