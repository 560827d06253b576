package jp.selnelio.sp_tdcv140_fi4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** On-board adjust, the ECU write and the output tests. */
public class EcuScreensTest extends AppTestBase {

    @Test
    public void onBoardAdjustSendsTheChosenPointAndValue() {
        startEcu(g -> { });
        ecu.Rpm = 5200;
        ecu.Vac = 450;
        ecu.Kak = 125;
        launch();
        connectAndRead();

        // Opening on-board adjust shows a dialog that picks the point or mode before the screen
        // starts sending.
        Screen onbeet = open(main, R.id.menu_02);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.onbeetd_spinner_rpm)).setSelection(3);
        ((Spinner) dialog.findViewById(R.id.onbeetd_spinner_load)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("12.5", onbeet.text(R.id.onbeet_it03));
        assertEquals("2000rpm", onbeet.text(R.id.onbeet_it06));
        assertEquals("Map point", onbeet.text(R.id.onbeet_it05));
        waitFor("mode 1 at point 3, 2", () -> ecu.AdjustMode == 1 && ecu.AdjustRpm == 3 && ecu.AdjustLoad == 2);
        assertEquals(500 - 125, ecu.AdjustValue);
        // Pausing must send mode 0, and resuming must send mode 1 again.
        onbeet.controller.pause();
        waitFor("mode 0 while paused", () -> ecu.AdjustMode == 0);
        onbeet.controller.resume();
        waitFor("mode 1 again", () -> ecu.AdjustMode == 1);
        waitFor("the live rpm", () -> onbeet.text(R.id.onbeet_it01).equals("5200rpm") && onbeet.text(R.id.onbeet_it02).equals("450"));

        onbeet.get().findViewById(R.id.onbeet_btn02).performClick();
        assertEquals("12.6", onbeet.text(R.id.onbeet_it03));
        waitFor("+0.1 sent", () -> ecu.AdjustValue == 500 - 126);
        // menu_tani2 switches the step from one tenth to a whole unit, so minus goes from 12.6 to
        // 11.6 and sends 500 - 116.
        shadowOf(onbeet.get()).clickMenuItem(R.id.menu_tani2);
        onbeet.get().findViewById(R.id.onbeet_btn01).performClick();
        assertEquals("11.6", onbeet.text(R.id.onbeet_it03));
        waitFor("-1.0 sent", () -> ecu.AdjustValue == 500 - 116);

        // Choosing the meters must send mode 0 before the screen is left.
        open(onbeet, R.id.menu_01);
        waitFor("mode 0 on leaving", () -> ecu.AdjustMode == 0);
        leave(onbeet);
    }

    @Test
    public void onBoardAdjustOfTheWholeMapSendsANegativeValueAsThousandPlus() {
        startEcu(g -> { });
        ecu.Kak = 2;
        launch();
        connectAndRead();

        Screen onbeet = open(main, R.id.menu_02);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.onbeet_radio3)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Seven presses of minus bring the shown value to -0.5, which must go out as 1000 plus 5.
        for (int i = 0; i < 7; i++) onbeet.get().findViewById(R.id.onbeet_btn01).performClick();

        assertEquals("-0.5", onbeet.text(R.id.onbeet_it03));
        assertEquals("Whole map", onbeet.text(R.id.onbeet_it05));
        waitFor("mode 2 with -5", () -> ecu.AdjustMode == 2 && ecu.AdjustValue == 1005);
    }

    @Test
    public void writingASavedFileStampsItAndANewConnectReadsItBack() {
        startEcu(g -> { });
        launch();
        connectAndRead();
        // Settings changed after the read are saved under TRACK. PickupBaseAdj and RevLimit are
        // then changed again, so a write taken from memory would send other values.
        app.PickupBaseAdj = -5;
        app.RevLimit = 11000;
        app.IgnAngl[4][7] = 321;
        app.InjTime[19][11] = 444;
        saveAs("TRACK");
        app.PickupBaseAdj = 0;
        app.RevLimit = 9000;

        Screen write = open(main, R.id.menu_06);
        // The write screen must offer the saved file as its selection.
        assertEquals("TRACK", ((Spinner) write.get().findViewById(R.id.ecu_spinner1)).getSelectedItem());
        write.get().findViewById(R.id.ecu_btn01).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the write", () -> !progress.isShowing());
        String today = DateFormat.format("yyyy/MM/dd", Calendar.getInstance()).toString();

        Globals written = new Globals();
        written.SDataWork = ecu.Image;
        written.GetSendSettingData();
        assertEquals(-5, written.PickupBaseAdj);
        assertEquals(11000, written.RevLimit);
        assertEquals(321, written.IgnAngl[4][7]);
        assertEquals(444, written.InjTime[19][11]);
        // The name is padded with spaces to the full FileName length, and the date and time carry
        // the moment of the write.
        assertEquals("TRACK                           ", new String(written.FileName));
        assertEquals(today, new String(written.Date));
        assertTrue(new String(written.Time).matches("\\d\\d:\\d\\d"));
        leave(write);

        // A new connect reads the written image back, so RevLimit returns from 0 to 11000 and the
        // -5 shows as -0.5.
        open(main, R.id.menu_disconnect);
        app.RevLimit = 0;
        connectAndRead();
        assertEquals(11000, app.RevLimit);
        Screen settings = open(main, R.id.menu_03);
        assertEquals("-0.5", settings.text(R.id.init_it01));
        leave(settings);
        write = open(main, R.id.menu_06);
        assertEquals("TRACK                           ", write.text(R.id.ecu_it01));
        assertEquals(today, write.text(R.id.ecu_it02));
        assertEquals(new String(written.Time), write.text(R.id.ecu_it03));
    }

    @Test
    public void aWriteWithoutAFileOrALinkDoesNothingOrSaysSo() throws Exception {
        // With no ECU and no saved file, the write button opens no dialog and an output test does
        // nothing visible.
        launch();
        Screen write = open(main, R.id.menu_06);
        write.get().findViewById(R.id.ecu_btn01).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        write.get().findViewById(R.id.ecu_btn02).performClick();
        leave(write);
        saveAs("TRACK");

        // With a file but no link, the write shows its progress dialog, closes it and toasts the
        // failure text.
        write = open(main, R.id.menu_06);
        write.get().findViewById(R.id.ecu_btn01).performClick();
        Dialog unlinked = ShadowDialog.getLatestDialog();
        waitFor("the write to end", () -> !unlinked.isShowing());
        assertEquals("ECUデータ書込失敗", ShadowToast.getTextOfLatestToast());
        leave(write);

        startEcu(g -> g.IgnAngl[0][0] = 100);
        connectAndRead();
        write = open(main, R.id.menu_06);
        ecu.Silent = true;
        byte[] before = ecu.Image.clone();
        // reset drops the earlier failure toast, so the check below sees only this write's toast.
        ShadowToast.reset();
        write.get().findViewById(R.id.ecu_btn01).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor("the first block", () -> !Arrays.equals(before, ecu.Image));
        ecu.close();
        waitFor("the write to end", () -> !progress.isShowing());
        assertEquals("ECUデータ書込失敗", ShadowToast.getTextOfLatestToast());
    }

    /** Menu Save from the meters: the settings saved under name, back to the meters. */
    private void saveAs(String name) {
        Screen save = open(main, R.id.menu_filesave);
        ((EditText) save.get().findViewById(R.id.fsave_it01)).setText(name);
        save.get().findViewById(R.id.fsave_btn01).performClick();
        leave(save);
    }

    @Test
    public void eachOutputTestReachesTheEcuWithItsPort() {
        startEcu(g -> { });
        launch();
        connectAndRead();
        Screen write = open(main, R.id.menu_06);

        int[][] buttons = {{R.id.ecu_btn02, 1}, {R.id.ecu_btn03, 2}, {R.id.ecu_btn04, 3},
                {R.id.ecu_btn05, 11}, {R.id.ecu_btn06, 12}, {R.id.ecu_btn07, 13},
                {R.id.ecu_btn08, 14}, {R.id.ecu_btn11, 21}, {R.id.ecu_btn12, 0}};
        for (int[] button : buttons) {
            // TestPort is reset to -1 before each click, so a value left from the previous button
            // cannot pass.
            ecu.TestPort = -1;
            write.get().findViewById(button[0]).performClick();
            assertEquals(button[1], ecu.TestPort);
        }
    }
}
