/*
 * Shows a table of ignition values from the shared Globals application object as an oblique
 * wireframe surface, drawn as 20 rpm columns by 12 load rows, and lets the user edit it. onCreate
 * wires six buttons and the map view, then calls DrawMap. DrawMap renders everything into a fresh
 * 800x480 bitmap, so the view state lives only in the fields. Each button click and most touch
 * events change a field and call DrawMap again. Buttons move a cursor cell or change its value,
 * dragging tilts or pans the surface depending on a mode toggled by tapping the corner label, and
 * a two-finger pinch zooms.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class IgnitionActivity extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Cursor cell. These are indexes into the first (rpm) and second (load) dimension of
     * Global.IgnAngl, and into RpmRange and LoadRange. onClick clamps them to 0..19 and 0..11.
     */
    private short stPoint_rpm = 0;
    private short stPoint_vc = 0;

    /**
     * 0 makes a drag change the tilt offsets dx/dy, 1 makes it pan through moveX/moveY; DrawMap
     * prints the matching label in the top-left corner.
     */
    private int MoveMode = 0;

    private TextView IT01;
    private TextView IT02;
    private TextView IT03;
    private ImageButton btn01;
    private ImageButton btn02;
    private ImageButton btn03;
    private ImageButton btn04;
    private ImageButton btn05;
    private ImageButton btn06;
    private ImageView map;

    private Paint paint;
    private Matrix matrix;

    private Globals Global;
    /**
     * Zoom applied by DrawMap around the bitmap centre (400,240); onTouch sets it from the pinch
     * ratio.
     */
    private float scaleX;
    private float scaleY;
    /**
     * px is the horizontal finger spread when a pinch starts, used as the divisor for the scale.
     */
    private float px;
    private float py;
    private float moveX;
    private float moveY;
    /**
     * dx/dy (mode 0) or moveX/moveY (mode 1) as captured on ACTION_DOWN, so each drag is applied
     * relative to where it began.
     */
    private float bdx;
    private float bdy;
    private float sx;
    private float sy;
    /**
     * True while a two-finger pinch with a nonzero starting spread is in progress; single-finger
     * dragging is ignored meanwhile.
     */
    private boolean pflg;

    /**
     * Oblique projection offsets: the load axis is drawn dx*(LoadRange.length-1) to the left and
     * dy*(LoadRange.length-1) upward, and both also push the origin bx,by.
     */
    private float dx;
    private float dy;
    /**
     * Pixel width the rpm axis is stretched over; onTouch also uses it to bound dx and dy.
     */
    private float MapWidth;
    private float MapDX;
    private float MapDY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignition);

        IT01 = (TextView) findViewById(R.id.ign_it01);
        IT02 = (TextView) findViewById(R.id.ign_it02);
        IT03 = (TextView) findViewById(R.id.ign_it03);
        btn01 = (ImageButton) findViewById(R.id.ign_btn01);
        btn02 = (ImageButton) findViewById(R.id.ign_btn02);
        btn03 = (ImageButton) findViewById(R.id.ign_btn03);
        btn04 = (ImageButton) findViewById(R.id.ign_btn04);
        btn05 = (ImageButton) findViewById(R.id.ign_btn05);
        btn06 = (ImageButton) findViewById(R.id.ign_btn06);
        map = (ImageView) findViewById(R.id.ign_Map);

        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);
        btn03.setOnClickListener(this);
        btn04.setOnClickListener(this);
        btn05.setOnClickListener(this);
        btn06.setOnClickListener(this);
        map.setOnTouchListener(this);

        LongClickRepeatAdapter.bless(btn01);
        LongClickRepeatAdapter.bless(btn02);
        LongClickRepeatAdapter.bless(btn03);
        LongClickRepeatAdapter.bless(btn04);
        LongClickRepeatAdapter.bless(btn05);
        LongClickRepeatAdapter.bless(btn06);

        // Shared tables (IgnAngl, RpmRange, LoadRange) live on the Application object, so edits
        // here are seen by the file load/save screens.
        Global = (Globals) this.getApplication();

        scaleX = 1;
        scaleY = 1;
        moveX = 0;
        moveY = 0;
        pflg = false;

        // Start tilt: with these values DrawMap places its origin at (180, 360).
        dx = 16;
        dy = 12;

        DrawMap();
    }

    //メニュー作成
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        return true;
    }

    //メニュー表示時処理
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The same menu resource is shared with other screens; menu_04 is hidden here only.
        menu.findItem(R.id.menu_04).setVisible(false);

        return true;
    }

    //メニュー選択時処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        Intent intent;

        switch (item.getItemId()) {
            case R.id.menu_fileload: // FileLoadActivity 起動
                intent = new Intent(getApplicationContext(), FileLoadActivity.class);
                startActivityForResult(intent, 10);
                break;
            case R.id.menu_filesave: // FileSaveActivity 起動
                intent = new Intent(getApplicationContext(), FileSaveActivity.class);
                startActivityForResult(intent, 11);
                break;
            default:
                // Any other item closes this screen and hands the item id back to the caller as
                // the result code.
                this.setResult(item.getItemId());
                this.finish();
                break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 10: // FileLoadActivity
                // A load replaces the Global tables, so the surface and texts are redrawn; a save
                // (request 11) changes nothing shown.
                DrawMap();
                break;
            default:
                break;
        }

    }

    private void DrawMap() {

        // Origin of the rpm-minimum/load-minimum corner. Example: dx=16, dy=12 gives (180, 360).
        final float bx = dx * 5 + 100;
        final float by = dy * 5 + 300;

        float gx1;
        float gy1;
        float gx2;
        float gy2;
        float stpx = 0;
        float stpy = 0;

        MapWidth = 600;
        MapDX = dx * (Global.LoadRange.length - 1);
        MapDY = dy * (Global.LoadRange.length - 1);
        final float MapScale = 2;

        //キャンバス作成
        Bitmap bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        /* Paint & Matrix作成 */
        paint = new Paint();
        matrix = new Matrix();

        //線の描画設定
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);
        // Zoom about the bitmap centre, then pan; only cv uses this matrix.
        matrix.postScale(scaleX, scaleY, 400, 240);
        matrix.postTranslate(moveX, moveY);
        cv.setMatrix(matrix);

        /*** マップ表示 ***/
        for (int iy = 0; iy < 12; iy++) {
            for (int ix = 0; ix < 20; ix++) {
                if (ix > 0) {
                    gx1 = bx - MapPosDX(iy) + MapPosX(ix - 1);
                    // Height is the stored value halved. For example, 300 at the origin cell lands
                    // at y = 360 - 150 = 210.
                    gy1 = by - MapPosDY(iy) - (Global.IgnAngl[ix - 1][iy] / MapScale);
                    gx2 = bx - MapPosDX(iy) + MapPosX(ix);
                    gy2 = by - MapPosDY(iy) - (Global.IgnAngl[ix][iy] / MapScale);
                    cv.drawLine(gx1, gy1, gx2, gy2, paint);
                }
                if (iy > 0) {
                    gx1 = bx - MapPosDX(iy) + MapPosX(ix);
                    gy1 = by - MapPosDY(iy) - (Global.IgnAngl[ix][iy] / MapScale);
                    gx2 = bx - MapPosDX(iy - 1) + MapPosX(ix);
                    gy2 = by - MapPosDY(iy - 1) - (Global.IgnAngl[ix][iy - 1] / MapScale);
                    cv.drawLine(gx1, gy1, gx2, gy2, paint);
                }
                // Records the cursor cell's screen point during the same pass, for the circle
                // drawn after the loops.
                if (ix == stPoint_rpm && iy == stPoint_vc) {
                    stpx = bx - MapPosDX(iy) + MapPosX(ix);
                    stpy = by - MapPosDY(iy) - (Global.IgnAngl[ix][iy] / MapScale);
                }
            }
        }
        /*** マップ表示 ***/

        cv.drawCircle(stpx, stpy, 5, paint);

        /* Textの表示 */
        Canvas txtcv = new Canvas(bmp);
        Paint txtpaint = new Paint();
        txtpaint.setColor(Color.WHITE);
        txtpaint.setTextSize(20);
        txtpaint.setAntiAlias(true);
        if (MoveMode == 0)
            txtcv.drawText("視点", 0, 24, txtpaint);
        else
            txtcv.drawText("移動", 0, 24, txtpaint);

        map.setImageBitmap(bmp);

        IT01.setText(Global.RpmRange[stPoint_rpm] + "rpm");
        // Load is shown as a percentage of the span from LoadRange[1] to the last entry, in
        // integer arithmetic. Example: 20 and 100 as the ends, with 60 at the cursor, gives
        // 40*100/80 = 50%.
        int LoadRange = Global.LoadRange[Global.LoadRange.length-1];
        LoadRange -= Global.LoadRange[1];
        IT02.setText(((Global.LoadRange[stPoint_vc]-Global.LoadRange[1])*100)/LoadRange + "%");
        // Values are stored in tenths; 305 shows as 30.5.
        IT03.setText("" + (Global.IgnAngl[stPoint_rpm][stPoint_vc] / 10f));
    }

    /**
     * Linear map of the rpm value onto 0..MapWidth. Example: a range of 500..10000 puts 5250 at
     * 600*4750/9500 = 300.
     */
    private float MapPosX(int ix) {
        float rw = Global.RpmRange[Global.RpmRange.length-1] - Global.RpmRange[0];
        float rv = Global.RpmRange[ix] - Global.RpmRange[0];
        float mp = (MapWidth * rv) / rw;
        return mp;
    }

    /**
     * Same linear mapping for load, onto 0..MapDY vertically; MapPosDX below does it onto 0..MapDX
     * horizontally.
     */
    private float MapPosDY(int iy) {
        float lw = Global.LoadRange[Global.LoadRange.length-1] - Global.LoadRange[0];
        float lv = Global.LoadRange[iy] - Global.LoadRange[0];
        float mp = (MapDY * lv) / lw;
        return mp;
    }

    private float MapPosDX(int iy) {
        float lw = Global.LoadRange[Global.LoadRange.length-1] - Global.LoadRange[0];
        float lv = Global.LoadRange[iy] - Global.LoadRange[0];
        float mp = (MapDX * lv) / lw;
        return mp;
    }

    @Override
    public void onClick(View v) {
        int dt;
        switch (v.getId()) {
            case R.id.ign_btn01:
                // Cursor moves are clamped at the table edges instead of wrapping.
                if (--stPoint_rpm < 0) stPoint_rpm = 0;
                break;
            case R.id.ign_btn02:
                if (++stPoint_vc > 11) stPoint_vc = 11;
                break;
            case R.id.ign_btn03:
                if (--stPoint_vc < 0) stPoint_vc = 0;
                break;
            case R.id.ign_btn04:
                if (++stPoint_rpm > 19) stPoint_rpm = 19;
                break;
            case R.id.ign_btn05://点火角可変-
                dt = Global.IgnAngl[stPoint_rpm][stPoint_vc];
                // A tag of "Repeat" steps by 10 (1.0 shown), otherwise by 1 (0.1 shown); the
                // result is floored at 0.
                if (v.getTag() == "Repeat") dt -= 10;
                else dt -= 1;
                if (dt < 0) dt = 0;
                Global.IgnAngl[stPoint_rpm][stPoint_vc] = dt;
                break;
            case R.id.ign_btn06://点火角可変+
                dt = Global.IgnAngl[stPoint_rpm][stPoint_vc];
                if (v.getTag() == "Repeat") dt += 10;
                else dt += 1;
                // Ceiling of 500 (50.0 shown). Example: 495 plus a repeat step of 10 gives 505,
                // stored as 500.
                if (dt > 500) dt = 500;
                Global.IgnAngl[stPoint_rpm][stPoint_vc] = dt;
                break;
        }
        DrawMap();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        // Index of the pointer behind a POINTER_DOWN/UP action; it is only written to the log.
        int pointerIndex =
                (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        float mx;

        if (v.getId() == R.id.ign_Map) {
            switch (action & MotionEvent.ACTION_MASK) {
                // Saves the touch start and the base value of whatever the current mode drags.
                case MotionEvent.ACTION_DOWN: // ドラック開始
                    sx = event.getX();
                    sy = event.getY();

                    if (MoveMode == 0) {
                        bdx = dx;
                        bdy = dy;
                    }
                    else {
                        bdx = moveX;
                        bdy = moveY;
                    }

                    Log.d(getString(R.string.app_name), "TUCH DOWN X0=" + event.getX() + " X1=" + event.getX());
                    break;

                case MotionEvent.ACTION_POINTER_DOWN: // マルチタッチ開始
                    // Spread is the absolute x distance between pointers 0 and 1; the y distance
                    // is ignored.
                    if (event.getX(0) < event.getX(1))
                        px = event.getX(1) - event.getX(0);
                    else
                        px = event.getX(0) - event.getX(1);

                    // Fingers with no horizontal gap give nothing to scale by, and start no pinch.
                    pflg = px > 0;

                    Log.d(getString(R.string.app_name), "TUCH POINTER DOWN X:" + px + " Y:" + py + "index:" + pointerIndex);
                    break;
                case MotionEvent.ACTION_MOVE: // ドラッグ
                    if (pflg) {
                        if (event.getX(0) < event.getX(1))
                            mx = event.getX(1) - event.getX(0);
                        else
                            mx = event.getX(0) - event.getX(1);

                        // The scale is set afresh from this pinch's own starting spread rather
                        // than multiplied onto the previous zoom. Example: starting 200 px apart
                        // and now 300 px apart gives 1.5.
                        scaleX = mx / px;
                        scaleY = mx / px;
                        DrawMap();

                    } else {
                        if (MoveMode == 0) {
                            // A quarter of the finger travel, so dragging 40 px right raises dx by
                            // 10.
                            dx = bdx + (event.getX() - sx) / 4;
                            if (dx < 0) dx = 0;
                            // Both offsets are capped at one rpm step width, 600/19 ≈ 31.6 for 20
                            // rpm points.
                            if (dx > (MapWidth / (Global.RpmRange.length-1))) dx = MapWidth / (Global.RpmRange.length-1);
                            dy = bdy + (event.getY() - sy) / 4;
                            if (dy < 0) dy = 0;
                            if (dy > (MapWidth / (Global.RpmRange.length-1))) dy = MapWidth / (Global.RpmRange.length-1);
                        } else {
                            // Pan follows the finger one to one.
                            moveX = bdx + (event.getX() - sx);
                            moveY = bdy + (event.getY() - sy);
                        }
                        DrawMap();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP: // マルチタッチ終了

                    if (event.getX(0) < event.getX(1))
                        mx = event.getX(1) - event.getX(0);
                    else
                        mx = event.getX(0) - event.getX(1);

                    // Applies the final pinch scale only if the pinch had started, then ends it.
                    if (pflg) scaleX = mx / px;
                    if (pflg) scaleY = mx / px;
                    DrawMap();
                    pflg = false;

                    Log.d(getString(R.string.app_name), "TUCH POINTER UP X:" + px + " Y:" + event.getY(pointerIndex) + "index:" + pointerIndex);
                    break;

                case MotionEvent.ACTION_UP:
                    // 左上の表示部分をタップすると視点/移動モードを切り替える
                    if ((event.getX() < 60) && (event.getY() < 30)) {
                        if (MoveMode == 0) MoveMode = 1;
                        else MoveMode = 0;
                    }
                    DrawMap();
                    break;
            }

        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this
        // listener.
        return true;
    }
}
