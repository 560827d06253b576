/*
 * Shows an editable 3D wireframe of the shared injection-time table in Global.InjTime, 20 rpm
 * columns by 12 load rows, drawn as an oblique projection onto an 800x480 bitmap. DrawMap does all
 * rendering and refreshes the three value fields, so every button press, touch change and
 * file-load return ends by calling it. Arrow buttons move a cursor cell, while the minus and plus
 * buttons change that cell's value in Global. Touch on the map either tilts the projection by
 * changing the per-row offsets dx/dy, pans it, or pinch-zooms it, with a tap in the top-left
 * corner switching between tilt and pan.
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

public class InjectionActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener {
    private ImageButton btn01, btn02, btn03, btn04, btn05, btn06;
    private TextView IT01, IT02, IT03;
    /**
     * Cursor cell: stPoint_rpm is the InjTime column (kept 0..19 by onClick) and stPoint_vc the
     * row (kept 0..11), matching the 20x12 loops in DrawMap.
     */
    private short stPoint_rpm = 0;         //カーソル初期位置
    private short stPoint_vc = 0;

    private Globals Global;
    private ImageView map;
    private Paint paint;
    private Matrix matrix;
    /**
     * Zoom factor that DrawMap applies about the bitmap centre; a pinch sets it to current finger
     * gap over starting gap, so each pinch replaces the zoom rather than compounding it.
     */
    private float scaleX, scaleY;
    private float moveX, moveY;
    /**
     * sx/sy hold the ACTION_DOWN touch point, and bdx/bdy the dx/dy or moveX/moveY values at that
     * moment, so drags apply offsets from a fixed baseline.
     */
    private float sx, sy;
    private float bdx, bdy;
    /**
     * px is the horizontal finger gap when the second pointer went down; pflg marks a pinch in
     * progress and keeps ACTION_MOVE from also dragging.
     */
    private float px, py;
    /**
     * Shift of each successive load row to the left (dx) and up (dy), which sets the viewing
     * angle; tilt drags change these.
     */
    private float dx, dy;
    private boolean pflg;
    /**
     * 0 means drags change dx/dy (tilt, labelled 視点), 1 means drags pan the whole image (labelled
     * 移動).
     */
    private int MoveMode = 0;
    private float MapWidth, MapDX, MapDY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_injection);

        //初期化
        IT01 = (TextView) findViewById(R.id.ijc_it01);
        IT02 = (TextView) findViewById(R.id.ijc_it02);
        IT03 = (TextView) findViewById(R.id.ijc_it03);
        btn01 = (ImageButton) findViewById(R.id.ijc_btn01);
        btn02 = (ImageButton) findViewById(R.id.ijc_btn02);
        btn03 = (ImageButton) findViewById(R.id.ijc_btn03);
        btn04 = (ImageButton) findViewById(R.id.ijc_btn04);
        btn05 = (ImageButton) findViewById(R.id.ijc_btn05);
        btn06 = (ImageButton) findViewById(R.id.ijc_btn06);
        map = (ImageView) findViewById(R.id.ijc_Map);

        // クリックリスナー登録
        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);
        btn03.setOnClickListener(this);
        btn04.setOnClickListener(this);
        btn05.setOnClickListener(this);
        btn06.setOnClickListener(this);
        map.setOnTouchListener(this);
        // 長押し登録
        LongClickRepeatAdapter.bless(btn01);
        LongClickRepeatAdapter.bless(btn02);
        LongClickRepeatAdapter.bless(btn03);
        LongClickRepeatAdapter.bless(btn04);
        LongClickRepeatAdapter.bless(btn05);
        LongClickRepeatAdapter.bless(btn06);

        Global = (Globals) this.getApplication();
        scaleX = 1.0f;
        scaleY = 1.0f;
        moveX = 0.0f;
        moveY = 0.0f;
        pflg = false;
        dx = 16.0f;
        dy = 12.0f;
        DrawMap();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        //メニュー05を非表示に変更
        menu.findItem(R.id.menu_05).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_fileload:
                Intent it1 = new Intent(getApplicationContext(), FileLoadActivity.class);
                startActivityForResult(it1, 10);
                break;
            case R.id.menu_filesave:
                Intent it2 = new Intent(getApplicationContext(), FileSaveActivity.class);
                startActivityForResult(it2, 11);
                break;
            default:
                // Any other item closes this screen and hands the item id back to the caller as
                // the result code.
                setResult(item.getItemId());
                finish();
                break;
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10, the load screen, redraws, since a load can change the Global tables
        // shown; returning from save (11) leaves the view as it was.
        if (requestCode == 10) DrawMap();
    }

    private void DrawMap() {
        MapWidth = 600;
        // The full row shift scales with the number of load rows, e.g. dx=16 with 12 LoadRange
        // entries shifts the top row 16*11=176 px left.
        MapDX = dx * (Global.LoadRange.length - 1);
        MapDY = dy * (Global.LoadRange.length - 1);

        float mapScale = 2;

        Bitmap bmp = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        paint = new Paint();
        matrix = new Matrix();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2);

        // Zoom is applied about (400, 240), the bitmap centre, before the pan offset, so panning
        // is not scaled.
        matrix.postScale(scaleX, scaleY, 400, 240);
        matrix.postTranslate(moveX, moveY);
        cv.setMatrix(matrix);

        float gx1, gy1, gx2, gy2;
        float stpx = 0, stpy = 0;
        // Base point of row 0, column 0; with the starting dx=16, dy=12 it is (180, 360), leaving
        // room for rows to rise up and left.
        float by = dy * 5 + 300;
        float bx = dx * 5 + 100;

        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 20; x++) {
                if (x > 0) {
                    // Horizontal segment from column x-1 to x in row y; a point's height is its
                    // InjTime value halved, so a value of 100 lifts it 50 px above its row
                    // baseline.
                    gx1 = bx - MapPosDX(y) + MapPosX(x - 1);
                    gy1 = by - MapPosDY(y) - Global.InjTime[x - 1][y] / mapScale;
                    gx2 = bx - MapPosDX(y) + MapPosX(x);
                    gy2 = by - MapPosDY(y) - Global.InjTime[x][y] / mapScale;
                    cv.drawLine(gx1, gy1, gx2, gy2, paint);
                }
                if (y > 0) {
                    // Vertical segment joining the same column in rows y and y-1, which together
                    // with the horizontal ones forms the grid mesh.
                    gx1 = bx - MapPosDX(y) + MapPosX(x);
                    gy1 = by - MapPosDY(y) - Global.InjTime[x][y] / mapScale;
                    gx2 = bx - MapPosDX(y - 1) + MapPosX(x);
                    gy2 = by - MapPosDY(y - 1) - Global.InjTime[x][y - 1] / mapScale;
                    cv.drawLine(gx1, gy1, gx2, gy2, paint);
                }
                if (x == stPoint_rpm && y == stPoint_vc) {
                    stpx = bx - MapPosDX(y) + MapPosX(x);
                    stpy = by - MapPosDY(y) - Global.InjTime[x][y] / mapScale;
                }
            }
        }
        cv.drawCircle(stpx, stpy, 5, paint);

        // The mode label is drawn through a fresh Canvas without the matrix, so it stays fixed in
        // the top-left corner where a tap toggles it.
        Canvas txtcv = new Canvas(bmp);
        Paint txtpaint = new Paint();
        txtpaint.setColor(Color.WHITE);
        txtpaint.setTextSize(20);
        txtpaint.setAntiAlias(true);
        if (MoveMode == 0) {
            txtcv.drawText("視点", 0, 24, txtpaint);
        } else {
            txtcv.drawText("移動", 0, 24, txtpaint);
        }
        map.setImageBitmap(bmp);

        IT01.setText(Global.RpmRange[stPoint_rpm] + "rpm");
        // Load is shown as a percentage with LoadRange[1] as zero, in integer arithmetic: with
        // LoadRange[1]=20, last entry 120 and cursor value 70, (70-20)*100/100 gives 50%.
        int max = Global.LoadRange[Global.LoadRange.length - 1] - Global.LoadRange[1];
        IT02.setText((Global.LoadRange[stPoint_vc] - Global.LoadRange[1]) * 100 / max + "%");
        IT03.setText("" + Global.InjTime[stPoint_rpm][stPoint_vc] * 10);
    }

    /**
     * Maps column x linearly onto 0..MapWidth by its rpm value, e.g. with RpmRange from 1000 to
     * 11000, rpm 6000 lands at 600*5000/10000 = 300.
     */
    private float MapPosX(int x) {
        float rpmwidth = Global.RpmRange[Global.RpmRange.length - 1] - Global.RpmRange[0];
        float val = Global.RpmRange[x] - Global.RpmRange[0];

        float pos = MapWidth * val / rpmwidth;
        return pos;
    }

    /**
     * Like MapPosX but for load row y, scaled to MapDY so the last row gets the full upward shift;
     * MapPosDX does the same for the leftward shift.
     */
    private float MapPosDY(int y) {
        float loadwidth = Global.LoadRange[Global.LoadRange.length - 1] - Global.LoadRange[0];
        float val = Global.LoadRange[y] - Global.LoadRange[0];

        float pos = MapDY * val / loadwidth;
        return pos;
    }

    private float MapPosDX(int y) {
        float loadwidth = Global.LoadRange[Global.LoadRange.length - 1] - Global.LoadRange[0];
        float val = Global.LoadRange[y] - Global.LoadRange[0];

        float pos = MapDX * val / loadwidth;
        return pos;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //カーソル移動左
            case R.id.ijc_btn01:
                if (--stPoint_rpm < 0) stPoint_rpm = 0;
                break;
            //カーソル移動上
            case R.id.ijc_btn02:
                if (++stPoint_vc > 11) stPoint_vc = 11;
                break;
            //カーソル移動下
            case R.id.ijc_btn03:
                if (--stPoint_vc < 0) stPoint_vc = 0;
                break;
            //カーソル移動右
            case R.id.ijc_btn04:
                if (++stPoint_rpm > 19) stPoint_rpm = 19;
                break;
            //- Button
            case R.id.ijc_btn05:
                int dt = Global.InjTime[stPoint_rpm][stPoint_vc];
                // A view tagged "Repeat" steps by 10 instead of 1, and the result is clamped at 0.
                if (v.getTag() == "Repeat") dt -= 10;
                else dt--;
                if (dt < 0) dt = 0;
                Global.InjTime[stPoint_rpm][stPoint_vc] = dt;
                break;
            //+ Button
            case R.id.ijc_btn06:
                dt = Global.InjTime[stPoint_rpm][stPoint_vc];
                if (v.getTag() == "Repeat") dt += 10;
                else dt++;
                // Values are capped at 500, matching the floor of 0 in the minus case.
                if (dt > 500) dt = 500;
                Global.InjTime[stPoint_rpm][stPoint_vc] = dt;
                break;
        }
        DrawMap();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int evt = event.getAction();
        // The pointer index bits of the action are masked out and shifted down, used only in the
        // log lines.
        int pointerIndex = event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK;
        pointerIndex = pointerIndex >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

        if (v.getId() == R.id.ijc_Map) {
            switch (evt & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    sx = event.getX();
                    sy = event.getY();
                    // The baseline depends on the mode, so the same drag later adjusts either the
                    // row offsets or the pan.
                    if (MoveMode == 0) {
                        bdx = dx;
                        bdy = dy;
                    } else {
                        bdx = moveX;
                        bdy = moveY;
                    }
                    Log.d(getString(R.string.app_name), "TUCH DOWN X0=" + event.getX() + " X1=" + event.getX());
                    break;
                case MotionEvent.ACTION_UP:
                    // A release inside the 60x30 corner where the mode label sits switches between
                    // tilt and pan.
                    if (event.getX() < 60 && event.getY() < 30) {
                        if (MoveMode == 0) MoveMode = 1;
                        else MoveMode = 0;
                    }
                    DrawMap();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    float mx;
                    // The scale is the absolute horizontal finger gap over the gap at pinch start;
                    // pflg guards against using px when no pinch began.
                    if (event.getX(0) < event.getX(1)) mx = event.getX(1) - event.getX(0);
                    else mx = event.getX(0) - event.getX(1);
                    if (pflg) scaleX = mx / px;
                    if (pflg) scaleY = mx / px;
                    DrawMap();
                    pflg = false;
                    Log.d(getString(R.string.app_name), "TUCH POINTER UP X:" + px + " Y:" + event.getY(pointerIndex) + "index:" + pointerIndex);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getX(0) < event.getX(1)) px = event.getX(1) - event.getX(0);
                    else px = event.getX(0) - event.getX(1);
                    // Fingers with no horizontal gap give nothing to scale by, and start no pinch.
                    pflg = px > 0;
                    Log.d(getString(R.string.app_name), "TUCH POINTER DOWN X:" + px + " Y:" + py + "index:" + pointerIndex);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pflg) {
                        if (event.getX(0) < event.getX(1)) mx = event.getX(1) - event.getX(0);
                        else mx = event.getX(0) - event.getX(1);
                        scaleX = mx / px;
                        scaleY = mx / px;
                        DrawMap();
                    } else {
                        if (MoveMode == 0) {
                            // Tilt follows a quarter of the finger travel, e.g. a 40 px drag right
                            // adds 10 to dx, and both offsets are clamped between 0 and MapWidth
                            // divided by the number of rpm steps.
                            dx = bdx + (event.getX() - sx) / 4;
                            if (dx < 0) dx = 0;
                            if (dx > MapWidth / (Global.RpmRange.length - 1))
                                dx = MapWidth / (Global.RpmRange.length - 1);

                            dy = bdy + (event.getY() - sy) / 4;
                            if (dy < 0) dy = 0;
                            if (dy > MapWidth / (Global.RpmRange.length - 1))
                                dy = MapWidth / (Global.RpmRange.length - 1);
                        } else {
                            // Pan follows the finger one to one from the offset held at
                            // ACTION_DOWN.
                            moveX = bdx + (event.getX() - sx);
                            moveY = bdy + (event.getY() - sy);
                        }
                        DrawMap();
                    }
                    break;
            }
        }
        // Always consuming the event keeps later events of the gesture coming to this listener.
        return true;
    }
}
