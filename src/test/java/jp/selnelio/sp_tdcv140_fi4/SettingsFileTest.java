package jp.selnelio.sp_tdcv140_fi4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.Consumer;

/** Save settings to a file, load them back, the list of values. */
public class SettingsFileTest extends AppTestBase {

    private static final Consumer<Globals> SETTINGS = g -> {
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 12; j++) {
                g.IgnAngl[i][j] = (i * 7 + j * 3) % 500;
                g.InjTime[i][j] = 50 + i * 10 + j;
            }
            g.RpmRange[i] = 900 + i * 550;
        }
        for (int j = 0; j < 12; j++) g.LoadRange[j] = 300 + j * 30;
        for (int k = 0; k < 6; k++) g.BaseInjTime[k] = 90 + k;
        g.IGcoilOnTime = 4200;
        g.PickupBaseAdj = -17;
        g.RevLimit = 11800;
        g.StartInjectorON = 31;
        g.ColdStartInjTime = 27;
        g.ColdStartTempMax = 48;
        g.ColdStartTempMin = 9;
        g.AtmSensorAdj = 3;
        g.PumpMin = 80;
        g.PumpMax = 120;
        g.StrokeValue = 20;
        g.TachoPuls = 2;
    };

    @Test
    public void savedSettingsLoadBackIntoTheScreenThatAsks() throws Exception {
        assertTrue(storage("SP_TDC/old").mkdirs());
        assertTrue(storage("SP_TDC/OLD.csv").createNewFile());
        SETTINGS.accept(app);
        launch();

        Screen save = open(main, R.id.menu_filesave);
        ListView files = save.get().findViewById(R.id.fsave_list);
        assertEquals(Arrays.asList("OLD", "old/"), listed(files));
        files.performItemClick(null, listed(files).indexOf("OLD"), 0);
        assertEquals("OLD", save.text(R.id.fsave_it01));
        ((EditText) save.get().findViewById(R.id.fsave_it01)).setText("5/1");
        save.get().findViewById(R.id.fsave_btn01).performClick();
        assertFalse(save.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("5/1.csv"));
        ((EditText) save.get().findViewById(R.id.fsave_it01)).setText("RUN1");
        save.get().findViewById(R.id.fsave_btn01).performClick();
        leave(save);
        assertTrue(storage("SP_TDC/RUN1.csv").isFile());

        app.onCreate();
        Screen ignition = open(main, R.id.menu_04);
        loadFile(ignition, "old/");
        assertEquals(5000, app.IGcoilOnTime);
        loadFile(ignition, "OLD");
        assertEquals(5000, app.IGcoilOnTime);
        loadFile(ignition, "RUN1");
        assertEquals(String.valueOf(app.IgnAngl[0][0] / 10f), ignition.text(R.id.ign_it03));

        Globals expected = new Globals();
        expected.onCreate();
        SETTINGS.accept(expected);
        expected.SetSendSettingData();
        app.SetSendSettingData();
        assertArrayEquals(expected.SDataWork, app.SDataWork);

        app.onCreate();
        leave(ignition);
        Screen settings = open(main, R.id.menu_03);
        loadFile(settings, "RUN1");
        assertEquals("-1.7", settings.text(R.id.init_it01));
        assertEquals("11800", settings.text(R.id.init_it03));
    }

    @Test
    public void withoutStorageTheFileScreensSaySoAndClose() {
        launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        Screen save = open(main, R.id.menu_filesave);
        assertSaysSoAndCloses(save.get(), "ファイル保存できません。USBを外してください。");
        leave(save);
        Screen settings = open(main, R.id.menu_03);
        Screen load = open(settings, R.id.menu_fileload);
        assertSaysSoAndCloses(load.get(), "ファイル読込できません。USBを外してください。");
    }

    @Test
    public void theValueListShowsNumberValueAndUnit() {
        Activity activity = launch();
        ListEditAdapter adapter = new ListEditAdapter(activity, new int[]{1200, 1350}, "rpm");
        ListView list = new ListView(activity);

        assertEquals(2, adapter.getCount());
        android.view.View row = adapter.getView(1, null, list);
        assertEquals("2", ((android.widget.TextView) row.findViewById(R.id.lst_txt01)).getText().toString());
        assertEquals("1350", ((EditText) row.findViewById(R.id.init_it02)).getText().toString());
        assertEquals("rpm", ((android.widget.TextView) row.findViewById(R.id.lst_txt02)).getText().toString());
    }

    /** Menu Load from a screen: the file picked in the list, loaded, back to the screen. */
    private void loadFile(Screen from, String name) {
        Screen load = open(from, R.id.menu_fileload);
        ListView files = load.get().findViewById(R.id.fload_list);
        files.performItemClick(null, listed(files).indexOf(name), 0);
        assertEquals(name, load.text(R.id.fload_it01));
        load.get().findViewById(R.id.fload_btn01).performClick();
        leave(load);
    }

    private static void assertSaysSoAndCloses(Activity screen, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    private static java.util.List<String> listed(ListView files) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) names.add((String) files.getItemAtPosition(i));
        java.util.Collections.sort(names);
        return names;
    }
}
