/*
 * Drives the settings screen and the ignition and injection map editors without an ECU. Tests set
 * Globals before launch and read them back after leave, which is where the edits are stored. Holds
 * go through hold, which advances the main looper clock so the long-press repeat of
 * LongClickRepeatAdapter runs. Map gestures go through drag and touch, built from raw
 * MotionEvents. The shared mapEditor check runs the same cursor and step path on both editors with
 * each editor's expected texts.
 */
package jp.selnelio.sp_tdcv140_fi4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The settings screen, both map editors, moving between screens. */
public class EditorsTest extends AppTestBase {

    @Test
    public void theSettingsScreenShowsAndKeepsTheSettings() {
        // PickupBaseAdj 25 shows as 2.5 and StartInjectorON 30 as 300; the values saved below use
        // the same scales in reverse.
        app.RpmRange[5] = 3600;
        app.PickupBaseAdj = 25;
        app.StartInjectorON = 30;
        app.TachoPuls = 1;
        launch();
        Screen init = open(main, R.id.menu_03);
        Activity screen = init.get();

        assertEquals("3600", init.text(R.id.init_rpm05));
        assertEquals("2.5", init.text(R.id.init_it01));
        assertEquals("300", init.text(R.id.init_it05));
        assertTrue(((RadioButton) screen.findViewById(R.id.init_it14_1)).isChecked());
        assertEquals("-30%", init.text(R.id.init_loadtxt00));
        assertEquals("50%", init.text(R.id.init_loadtxt06));

        EditText last = screen.findViewById(R.id.init_loadit11);
        // The load labels are recomputed when focus leaves the field, so the edit is followed by a
        // focus move before the check.
        last.requestFocus();
        last.setText("800");
        screen.findViewById(R.id.init_rpm00).requestFocus();
        assertEquals("25%", init.text(R.id.init_loadtxt06));

        View minus = screen.findViewById(R.id.init_btn01);
        View plus = screen.findViewById(R.id.init_btn02);
        plus.performClick();
        assertEquals("2.6", init.text(R.id.init_it01));
        // A one-second hold must change the value in whole units only: from 2.6 it may reach 3.6
        // or 4.6, never 3.7.
        hold(plus, 1000);
        float held = Float.parseFloat(init.text(R.id.init_it01));
        assertTrue(init.text(R.id.init_it01), held > 3 && Math.round((held - 2.6f) * 10) % 10 == 0);
        // Long holds run into the limits of 10.0 and -10.0.
        hold(plus, 15000);
        assertEquals("10.0", init.text(R.id.init_it01));
        hold(minus, 25000);
        assertEquals("-10.0", init.text(R.id.init_it01));
        // At -10.0 minus changes nothing, so the plus after it gives -9.9, which is saved as -99.
        minus.performClick();
        plus.performClick();
        assertEquals("-9.9", init.text(R.id.init_it01));

        ((EditText) screen.findViewById(R.id.init_rpm05)).setText("3700");
        ((EditText) screen.findViewById(R.id.init_it05)).setText("350");
        ((RadioButton) screen.findViewById(R.id.init_it14_2)).setChecked(true);
        leave(init);
        assertEquals(3700, app.RpmRange[5]);
        assertEquals(800, app.LoadRange[11]);
        assertEquals(35, app.StartInjectorON);
        assertEquals(2, app.TachoPuls);
        assertEquals(-99, app.PickupBaseAdj);
    }

    @Test
    public void anEmptyFieldKeepsItsSettingAndEqualLoadEndsScaleByOne() {
        // Setting the last load point equal to LoadRange[1] makes both ends of the scale equal.
        app.LoadRange[11] = app.LoadRange[1];
        launch();
        Screen init = open(main, R.id.menu_03);
        Activity screen = init.get();
        assertEquals("0%", init.text(R.id.init_loadtxt01));
        assertEquals("10000%", init.text(R.id.init_loadtxt06));

        EditText load = screen.findViewById(R.id.init_loadit06);
        load.requestFocus();
        // The emptied load field keeps LoadRange[6] at 500, while the labels are recomputed from
        // the new last point.
        load.setText("");
        EditText last = screen.findViewById(R.id.init_loadit11);
        last.requestFocus();
        last.setText("600");
        screen.findViewById(R.id.init_rpm00).requestFocus();
        assertEquals("50%", init.text(R.id.init_loadtxt06));

        ((EditText) screen.findViewById(R.id.init_rpm05)).setText("");
        ((EditText) screen.findViewById(R.id.init_it05)).setText("3x");
        ((EditText) screen.findViewById(R.id.init_rpm06)).setText("4100");
        leave(init);
        // The empty rpm field and the unparsable "3x" keep their settings, while the valid 4100 is
        // stored.
        assertEquals(3500, app.RpmRange[5]);
        assertEquals(4100, app.RpmRange[6]);
        assertEquals(300, app.StartInjectorON);
        assertEquals(500, app.LoadRange[6]);
        assertEquals(600, app.LoadRange[11]);
    }

    @Test
    public void theIgnitionMapEditorMovesTheCursorAndChangesTheAngle() {
        app.IgnAngl[0][0] = 100;
        launch();
        Screen editor = open(main, R.id.menu_04);
        // values holds, in order, the start cell, the far corner, after one plus, after a long
        // plus hold and after a long minus hold.
        mapEditor(editor, "ign", new String[]{"10.0", "0.0", "0.1", "50.0", "0.0"});
        View map = editor.get().findViewById(R.id.ign_Map);

        // In the first mode a drag moves the cursor: dx changes and moveX stays 0.
        drag(map, 100, 100, 140, 120);
        assertEquals(26f, (float) ReflectionHelpers.getField(editor.get(), "dx"), 0.001f);
        assertEquals(0f, (float) ReflectionHelpers.getField(editor.get(), "moveX"), 0.001f);

        // A tap without movement switches the mode, so the same drag then moves the map by 140 -
        // 100 = 40 in moveX and leaves dx at 26.
        drag(map, 10, 10, 10, 10);
        drag(map, 100, 100, 140, 120);
        assertEquals(26f, (float) ReflectionHelpers.getField(editor.get(), "dx"), 0.001f);
        assertEquals(40f, (float) ReflectionHelpers.getField(editor.get(), "moveX"), 0.001f);

        // Two fingers 100 apart spread to 200 apart, which doubles scaleX.
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
        assertEquals(2f, (float) ReflectionHelpers.getField(editor.get(), "scaleX"), 0.001f);
    }

    @Test
    public void theInjectionMapEditorMovesTheCursorAndChangesTheTime() {
        app.InjTime[0][0] = 100;
        launch();
        Screen editor = open(main, R.id.menu_05);
        mapEditor(editor, "ijc", new String[]{"1000", "0", "10", "5000", "0"});

        // On the injection editor the same tap must set MoveMode to 1.
        drag(editor.get().findViewById(R.id.ijc_Map), 10, 10, 10, 10);
        assertEquals(1, (int) ReflectionHelpers.getField(editor.get(), "MoveMode"));
    }

    /**
     * The cursor starts at 1000 rpm, the first load point, showing values[0]; it stays within the
     * 20 x 12 map; at the last point (0 at first) - and + step by one tenth, held by ten, within
     * the map's range.
     */
    private static void mapEditor(Screen editor, String prefix, String[] values) {
        Activity screen = editor.get();
        View left = button(screen, prefix, 1), up = button(screen, prefix, 2), down = button(screen, prefix, 3);
        View right = button(screen, prefix, 4), minus = button(screen, prefix, 5), plus = button(screen, prefix, 6);
        int rpm = id(prefix + "_it01"), load = id(prefix + "_it02"), value = id(prefix + "_it03");

        assertEquals("1000rpm", editor.text(rpm));
        assertEquals("-30%", editor.text(load));
        assertEquals(values[0], editor.text(value));
        // Left and down at the first cell must leave the cursor at 1000 rpm and -30%.
        left.performClick();
        down.performClick();
        assertEquals("1000rpm", editor.text(rpm));
        assertEquals("-30%", editor.text(load));
        // 20 rights and 12 ups are more than the map's 19 and 11 steps, so the cursor must stop at
        // the last cell.
        for (int i = 0; i < 20; i++) right.performClick();
        for (int i = 0; i < 12; i++) up.performClick();
        assertEquals("10500rpm", editor.text(rpm));
        assertEquals("100%", editor.text(load));
        assertEquals(values[1], editor.text(value));

        plus.performClick();
        assertEquals(values[2], editor.text(value));
        // 60 s of holding is enough to reach either limit of the value.
        hold(plus, 60000);
        assertEquals(values[3], editor.text(value));
        hold(minus, 60000);
        assertEquals(values[4], editor.text(value));
    }

    @Test
    public void aSubScreensMenuItemOpensThatScreenThroughTheMeters() {
        launch();
        Screen init = open(main, R.id.menu_03);

        // A screen other than the meters starts nothing itself, so open returns null; on leaving,
        // the meters start the chosen screen.
        assertNull(open(init, R.id.menu_04));
        leave(init);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(IgnitionActivity.class.getName(), next.getComponent().getClassName());

        Screen ignition = open(main, R.id.menu_04);
        // Choosing the meters from a sub-screen just returns to them, starting nothing and not
        // finishing the meters.
        assertNull(open(ignition, R.id.menu_01));
        leave(ignition);
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertFalse(main.get().isFinishing());
    }

    private static View button(Activity screen, String prefix, int n) {
        return screen.findViewById(id(prefix + "_btn0" + n));
    }

    private static int id(String name) {
        // Looks up the generated R.id field by its name.
        return ReflectionHelpers.getStaticField(R.id.class, name);
    }

    /** Presses a view, holds it for ms of the clock and lets it go. */
    static void hold(View view, long ms) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        // idleFor moves the looper clock forward, so the long-press timeout and the repeats run
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        // While the view is held its tag must be "Repeat", and the release must clear it.
        assertEquals("Repeat", view.getTag());
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
        assertNull(view.getTag());
    }

    /** One finger down, moved and lifted; a tap where it does not move. */
    private static void drag(View map, float fromX, float fromY, float toX, float toY) {
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromX, fromY));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toX, toY));
        map.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toX, toY));
    }

    /** A touch event with one pointer per x, y pair. */
    static MotionEvent touch(int action, float... xy) {
        int pointers = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0, 1 and so on follow the order of the x, y pairs.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The event has time 0, no meta state and a precision of 1 on both axes.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
