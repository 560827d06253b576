package jp.selnelio.sp_tdcv140_fi4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Connect, the settings read, live meters, log, disconnect, exit. */
public class EcuLinkTest extends AppTestBase {

    @Test
    public void connectShowsTheDeviceAndARefusedLinkClearsIt() throws Exception {
        startEcu(g -> { });
        ecu.close();
        MainActivity activity = launch();

        connect();
        assertEquals("connecting...", activity.getSupportActionBar().getSubtitle());
        waitFor("the refusal", () -> activity.getSupportActionBar().getSubtitle() == null);

        startEcu(g -> { });
        connect();
        assertEquals("connecting...", activity.getSupportActionBar().getSubtitle());
        waitFor("connected", () -> "connected to ECU".equals(String.valueOf(activity.getSupportActionBar().getSubtitle())));
        waitFor("the first live frame", () -> !main.text(R.id.main_it07).isEmpty());

        // Disconnect goes through the same menu path; the subtitle must be cleared as soon as it
        // returns.
        open(main, R.id.menu_disconnect);
        assertNull(activity.getSupportActionBar().getSubtitle());
        connectAndRead();
        assertEquals("connected to ECU", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void theSettingsReadFillsGlobalsWithTheEcus() {
        // Every map cell gets its own value, so a cell read from the wrong place fails:
        // IgnAngl[19][2] is 19 * 12 + 2 = 230 and InjTime[9][11] is 300 - 9 - 11 = 280.
        byte[] image = image(g -> {
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 12; j++) {
                    g.IgnAngl[i][j] = i * 12 + j;
                    g.InjTime[i][j] = 300 - i - j;
                }
                g.RpmRange[i] = 800 + i * 600;
            }
            g.PickupBaseAdj = -35;
            g.RevLimit = 12500;
            g.ColdStartTempMax = 60;
            g.AtmSensorAdj = 7;
            g.BaseInjTime[5] = 140;
            g.TachoPuls = 2;
            g.LoadRange[11] = 640;
            // Only the first 5 bytes of FileName are set, and the check below reads back just
            // those 5.
            System.arraycopy("MAP A".getBytes(), 0, g.FileName, 0, 5);
            System.arraycopy("2026/12/01".getBytes(), 0, g.Date, 0, 10);
            System.arraycopy("08:15".getBytes(), 0, g.Time, 0, 5);
        });
        ecu = new EcuStandIn(ecuDevice, image);
        ecu.start();
        launch();

        connect();
        waitFor("the settings read", () -> ShadowDialog.getLatestDialog() != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The screen is paused and resumed while the progress dialog shows; the read must still
        // end and close the dialog.
        main.controller.pause().resume();
        waitFor("the end of the settings read", () -> !progress.isShowing());
        waitFor("the first live frame", () -> !main.text(R.id.main_it07).isEmpty());

        // The two ranges are compared with what the same image decodes to, not with the values
        // written into it.
        Globals expected = new Globals();
        expected.SDataWork = image;
        expected.GetSendSettingData();
        assertEquals(-35, app.PickupBaseAdj);
        assertEquals(12500, app.RevLimit);
        assertEquals(60, app.ColdStartTempMax);
        assertEquals(7, app.AtmSensorAdj);
        assertEquals(140, app.BaseInjTime[5]);
        assertEquals(2, app.TachoPuls);
        assertEquals(230, app.IgnAngl[19][2]);
        assertEquals(280, app.InjTime[9][11]);
        assertArrayEquals(expected.RpmRange, app.RpmRange);
        assertArrayEquals(expected.LoadRange, app.LoadRange);
        assertEquals("MAP A", new String(app.FileName, 0, 5));
        assertEquals("2026/12/01", new String(app.Date));
        assertEquals("08:15", new String(app.Time));
    }

    @Test
    public void liveFramesReachTheMetersUntilTheScreenPauses() {
        startEcu(g -> { });
        ecu.Vlt = 854;
        ecu.Rpm = 4500;
        ecu.Vac = 480;
        ecu.Kak = 152;
        ecu.InjectTime = 2100;
        ecu.PumpOnDuty = 35;
        ecu.TempValue = 82;
        ecu.TempAdj = 12;
        ecu.AtmValue = 1013;
        MainActivity activity = launch();
        connectAndRead();

        waitFor("the fields", () -> main.text(R.id.main_it07).equals("14.0V"));
        assertEquals("82℃", main.text(R.id.main_it01));
        assertEquals("12%", main.text(R.id.main_it02));
        assertEquals("BTDC15.2", main.text(R.id.main_it04));
        assertEquals("2100μs", main.text(R.id.main_it05));
        assertEquals("35%", main.text(R.id.main_it06));
        assertEquals("1013hPa", main.text(R.id.main_it08));
        // The expected tacho frame has the warm-up lamp on and the needle rotated 90 degrees;
        // waitFor is used because the meter may first draw an older frame.
        String live = meter("tacho", "", "warmup_on", "hari", 90);
        waitFor("the warm-up lamp", () -> live.equals(drawing(activity, R.id.main_TachoMeter)));
        assertTrue(drawing(activity, R.id.main_LoadMeter).endsWith("rotate 140.0 225.0 225.0]]"));

        // After a pause the count must rest: waitQuiet lets frames already under way finish, then
        // 300 ms of looper time may add none.
        main.controller.pause();
        waitQuiet();
        int stopped = ecu.FrameCount;
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) idle();
        assertEquals(stopped, ecu.FrameCount);

        // A new voltage proves that the frames resume with fresh data rather than a redrawn old
        // frame.
        ecu.Vlt = 610;
        main.controller.resume();
        waitFor("the frames again", () -> main.text(R.id.main_it07).equals("10.0V"));
        activity.invalidateOptionsMenu();
        waitQuiet();
    }

    @Test
    public void theLogHasOneRowPerFrameWithACounter() throws Exception {
        startEcu(g -> { });
        ecu.Rpm = 3000;
        launch();
        connectAndRead();
        // Polling is stopped before the counter is set, so no frame can change it between the
        // write and the log start.
        main.controller.pause();
        waitQuiet();

        // Starting at 254 makes the counter wrap during the run.
        ecu.FrameCount = 254;
        main.get().findViewById(R.id.main_btn01).performClick();
        assertEquals("STOP LOG", main.text(R.id.main_btn01));
        main.controller.resume();
        // The count is at least 3 and below 200 only once it has wrapped past 255, so the log must
        // cover the wrap.
        waitFor("five frames", () -> ecu.FrameCount >= 3 && ecu.FrameCount < 200);
        main.controller.pause();
        waitQuiet();
        int next = ecu.FrameCount;
        main.get().findViewById(R.id.main_btn01).performClick();
        assertEquals("START LOG", main.text(R.id.main_btn01));

        // Exactly one file may be written, named LOG plus 12 digits.
        File[] logs = storage("SP_TDCLOG").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName(), logs[0].getName().matches("LOG\\d{12}\\.csv"));
        List<String> lines = Files.readAllLines(logs[0].toPath(), StandardCharsets.UTF_8);
        assertEquals("RPM,BTDC,InjectTime,VC,ATM,TEMP,WARMUP,CNT", lines.get(0));
        List<String> counters = new ArrayList<>();
        for (String row : lines.subList(1, lines.size())) {
            assertTrue(row, row.startsWith("3000,"));
            counters.add(row.substring(row.lastIndexOf(',') + 1));
        }
        List<String> expected = new ArrayList<>();
        // Expected counters run from 254 up to the one before next, wrapping at 256 and skipping
        // 0: with next at 4 that is 254, 255, 1, 2, 3.
        for (int count = 254; count != next; count = (count + 1) & 255) {
            if (count != 0) expected.add(String.valueOf(count));
        }
        assertEquals(expected, counters);
    }

    @Test
    public void aLogNeedsItsFolderAndOneRunningAtExitIsKept() throws Exception {
        startEcu(g -> { });
        ecu.Rpm = 2500;
        launch();
        connectAndRead();
        File folder = storage("SP_TDCLOG");
        // delete succeeds only on an existing empty folder, so this also proves no log file was
        // there yet.
        assertTrue(folder.delete());

        // With no folder the button must stay START LOG and the toast must name the folder.
        main.get().findViewById(R.id.main_btn01).performClick();
        assertEquals("START LOG", main.text(R.id.main_btn01));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("SP_TDCLOG"));

        assertTrue(folder.mkdir());
        main.get().findViewById(R.id.main_btn01).performClick();
        int from = ecu.FrameCount;
        waitFor("three frames", () -> ecu.FrameCount >= from + 3);
        // Exit comes while the log runs; the rows written before the destroy must remain in the
        // file.
        open(main, R.id.menu_99);
        main.controller.pause().stop().destroy();
        List<String> lines = Files.readAllLines(folder.listFiles()[0].toPath(), StandardCharsets.UTF_8);
        assertEquals("RPM,BTDC,InjectTime,VC,ATM,TEMP,WARMUP,CNT", lines.get(0));
        assertTrue(lines.toString(), lines.size() >= 3 && lines.get(1).startsWith("2500,"));
    }

    @Test
    public void disconnectTurnsTheMetersOffAndClosesTheLink() {
        startEcu(g -> { });
        ecu.Vlt = 854;
        MainActivity activity = launch();
        connectAndRead();

        open(main, R.id.menu_disconnect);
        waitQuiet();

        assertEquals(0, app.BluetoothService.State);
        assertEquals("", main.text(R.id.main_it07));
        assertEquals("", main.text(R.id.main_it01));
        // The tacho is drawn with its off panel, off lamp and off needle at angle 0.
        assertEquals(meter("tacho", "_off", "warmup_off", "hari_off", 0), drawing(activity, R.id.main_TachoMeter));
        assertNull(activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void anEcuThatHangsAndGoesOffCanBeDisconnected() throws Exception {
        startEcu(g -> { });
        ecu.Vlt = 854;
        launch();
        connectAndRead();
        ecu.Silent = true;
        int asked = ecu.FrameCount;
        waitFor("a request left unanswered", () -> ecu.FrameCount != asked);
        ecu.close();

        // The disconnect must return within the watchdog's 5 s; otherwise the busy waits are
        // released and the test fails.
        withoutHanging("Disconnect", () -> open(main, R.id.menu_disconnect));
        assertEquals(0, app.BluetoothService.State);
        assertEquals("", main.text(R.id.main_it07));
    }

    @Test
    public void exitStopsPollingAndClosesTheApp() {
        startEcu(g -> { });
        MainActivity activity = launch();
        connectAndRead();

        // Exit (menu_99) must finish the meters and drop the link to state 0.
        open(main, R.id.menu_99);
        waitQuiet();

        assertTrue(activity.isFinishing());
        assertEquals(0, app.BluetoothService.State);
    }
}
