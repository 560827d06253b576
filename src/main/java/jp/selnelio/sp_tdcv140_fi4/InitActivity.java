/*
 * Lets the user view and change a set of numeric settings kept in the Globals application object,
 * among them a 20-entry rpm table, a 12-entry load table, injection times and a choice of three
 * tacho pulse settings. onCreate binds the views, then DataRead copies Globals into the fields and
 * CalLoadFactor shows each load entry as a percentage. Edits stay only in the fields until
 * onPause, where DataWrite copies them back. Leaving the screen for any reason, whether finishing
 * or opening the file load or save screen, stores them first. The pickup adjustment is the
 * exception: its two buttons change Globals directly on each tap. After a file load the fields are
 * refilled from Globals and the percentages redone.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class InitActivity extends AppCompatActivity implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * The app's Application object cast to Globals; it outlives this activity, so values written
     * to it remain after the screen finishes.
     */
    private Globals Global;
    private TextView IT01; private ImageButton BTN01,BTN02; private EditText IT02,IT03,IT04,IT05;
    private EditText IT051,IT052,IT053; private EditText IT055;
    private EditText IT06,IT07,IT08,IT09,IT10,IT11; private EditText IT12,IT13;
    private RadioGroup IT14G; private RadioButton IT14_0,IT14_1,IT14_2;
    /**
     * RPMIT[i] edits Global.RpmRange[i] and LOADIT[i] edits Global.LoadRange[i]; the loop bounds
     * of 20 and 12 in DataRead, DataWrite and CalLoadFactor match these array sizes.
     */
    private EditText[] RPMIT = new EditText[20]; private EditText[] LOADIT = new EditText[12];
    /**
     * LOADTXT[i] shows LOADIT[i] as a percentage of the span from LOADIT[1] to LOADIT[11], as
     * filled in by CalLoadFactor.
     */
    private TextView[] LOADTXT = new TextView[12];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);
        // Assign each components to components
        RPMIT[0] = (EditText) findViewById(R.id.init_rpm00);
        RPMIT[1] = (EditText) findViewById(R.id.init_rpm01);
        RPMIT[2] = (EditText) findViewById(R.id.init_rpm02);
        RPMIT[3] = (EditText) findViewById(R.id.init_rpm03);
        RPMIT[4] = (EditText) findViewById(R.id.init_rpm04);
        RPMIT[5] = (EditText) findViewById(R.id.init_rpm05);
        RPMIT[6] = (EditText) findViewById(R.id.init_rpm06);
        RPMIT[7] = (EditText) findViewById(R.id.init_rpm07);
        RPMIT[8] = (EditText) findViewById(R.id.init_rpm08);
        RPMIT[9] = (EditText) findViewById(R.id.init_rpm09);
        RPMIT[10] = (EditText) findViewById(R.id.init_rpm10);
        RPMIT[11] = (EditText) findViewById(R.id.init_rpm11);
        RPMIT[12] = (EditText) findViewById(R.id.init_rpm12);
        RPMIT[13] = (EditText) findViewById(R.id.init_rpm13);
        RPMIT[14] = (EditText) findViewById(R.id.init_rpm14);
        RPMIT[15] = (EditText) findViewById(R.id.init_rpm15);
        RPMIT[16] = (EditText) findViewById(R.id.init_rpm16);
        RPMIT[17] = (EditText) findViewById(R.id.init_rpm17);
        RPMIT[18] = (EditText) findViewById(R.id.init_rpm18);
        RPMIT[19] = (EditText) findViewById(R.id.init_rpm19);
        LOADIT[0] = (EditText) findViewById(R.id.init_loadit00);
        LOADIT[1] = (EditText) findViewById(R.id.init_loadit01);
        LOADIT[2] = (EditText) findViewById(R.id.init_loadit02);
        LOADIT[3] = (EditText) findViewById(R.id.init_loadit03);
        LOADIT[4] = (EditText) findViewById(R.id.init_loadit04);
        LOADIT[5] = (EditText) findViewById(R.id.init_loadit05);
        LOADIT[6] = (EditText) findViewById(R.id.init_loadit06);
        LOADIT[7] = (EditText) findViewById(R.id.init_loadit07);
        LOADIT[8] = (EditText) findViewById(R.id.init_loadit08);
        LOADIT[9] = (EditText) findViewById(R.id.init_loadit09);
        LOADIT[10] = (EditText) findViewById(R.id.init_loadit10);
        LOADIT[11] = (EditText) findViewById(R.id.init_loadit11);
        LOADTXT[0] = (TextView) findViewById(R.id.init_loadtxt00);
        LOADTXT[1] = (TextView) findViewById(R.id.init_loadtxt01);
        LOADTXT[2] = (TextView) findViewById(R.id.init_loadtxt02);
        LOADTXT[3] = (TextView) findViewById(R.id.init_loadtxt03);
        LOADTXT[4] = (TextView) findViewById(R.id.init_loadtxt04);
        LOADTXT[5] = (TextView) findViewById(R.id.init_loadtxt05);
        LOADTXT[6] = (TextView) findViewById(R.id.init_loadtxt06);
        LOADTXT[7] = (TextView) findViewById(R.id.init_loadtxt07);
        LOADTXT[8] = (TextView) findViewById(R.id.init_loadtxt08);
        LOADTXT[9] = (TextView) findViewById(R.id.init_loadtxt09);
        LOADTXT[10] = (TextView) findViewById(R.id.init_loadtxt10);
        LOADTXT[11] = (TextView) findViewById(R.id.init_loadtxt11);
        // IT01 is a TextView, not an EditText, so the pickup adjustment can be changed only
        // through BTN01 and BTN02.
        IT01    = (TextView) findViewById(R.id.init_it01);
        IT02    = (EditText) findViewById(R.id.init_it02);
        IT03    = (EditText) findViewById(R.id.init_it03);
        IT04    = (EditText) findViewById(R.id.init_it04);
        IT05    = (EditText) findViewById(R.id.init_it05);
        IT051   = (EditText) findViewById(R.id.init_it051);
        IT052   = (EditText) findViewById(R.id.init_it052);
        IT053   = (EditText) findViewById(R.id.init_it053);
        IT055   = (EditText) findViewById(R.id.init_it055);
        IT06    = (EditText) findViewById(R.id.init_it06);
        IT07    = (EditText) findViewById(R.id.init_it07);
        IT08    = (EditText) findViewById(R.id.init_it08);
        IT09    = (EditText) findViewById(R.id.init_it09);
        IT10    = (EditText) findViewById(R.id.init_it10);
        IT11    = (EditText) findViewById(R.id.init_it11);
        IT12    = (EditText) findViewById(R.id.init_it12);
        IT13    = (EditText) findViewById(R.id.init_it13);
        IT14G   = (RadioGroup) findViewById(R.id.init_it14g);
        IT14_0  = (RadioButton) findViewById(R.id.init_it14_0);
        IT14_1  = (RadioButton) findViewById(R.id.init_it14_1);
        IT14_2  = (RadioButton) findViewById(R.id.init_it14_2);
        BTN01   = (ImageButton) findViewById(R.id.init_btn01);
        BTN02   = (ImageButton) findViewById(R.id.init_btn02);

        // Both buttons go to onClick, which tells them apart by view ID.
        BTN01.setOnClickListener(this);
        BTN02.setOnClickListener(this);
        LongClickRepeatAdapter.bless(BTN01);
        LongClickRepeatAdapter.bless(BTN02);

        // Only the load fields get the focus listener, since CalLoadFactor reads no other field;
        // leaving any one of them refreshes all twelve labels.
        for(int i=0; i<12; i++) LOADIT[i].setOnFocusChangeListener(this);

        // Must be set before DataRead and CalLoadFactor, which both read Globals.
        Global = (Globals) this.getApplication();
        DataRead();						// データ取り込み
        CalLoadFactor();				// 負荷率の表示
    }

    // =====================================================
    // データの取り込み
    // =====================================================
    private void DataRead() {
        int i;

        for(i=0;i<20;i++) RPMIT[i].setText(String.valueOf(Global.RpmRange[i]));
        for(i=0;i<12;i++) LOADIT[i].setText(String.valueOf(Global.LoadRange[i]));

        // PickupBaseAdj is kept in tenths and shown with one decimal: 15 shows as 1.5 and -100 as
        // -10.0.
        IT01.setText(String.valueOf(Global.PickupBaseAdj / 10f));// ピックアップ
        IT02.setText(String.valueOf(Global.IGcoilOnTime));//Dwell
        IT03.setText(String.valueOf(Global.RevLimit));	//回転制限
        IT04.setText(String.valueOf(Global.StrokeValue));// エンジンタイプ
        // Several values are shown ten times larger than they are stored; DataWrite divides them
        // back by 10, so a stored 12 shows here as 120.
        IT05.setText(String.valueOf(Global.StartInjectorON * 10));

        IT051.setText(String.valueOf(Global.ColdStartInjTime * 10)); // 冷間始動噴射時間
        IT053.setText(String.valueOf(Global.ColdStartTempMax));		// 冷間始動時温度
        IT052.setText(String.valueOf(Global.ColdStartTempMin));		// 復帰温度
        IT055.setText(String.valueOf(Global.AtmSensorAdj));			// 大気圧センサー電圧補正


        IT06.setText(String.valueOf(Global.BaseInjTime[0] * 10));				// 基本噴射時間
        IT07.setText(String.valueOf(Global.BaseInjTime[1] * 10));
        IT08.setText(String.valueOf(Global.BaseInjTime[2] * 10));
        IT09.setText(String.valueOf(Global.BaseInjTime[3] * 10));
        IT10.setText(String.valueOf(Global.BaseInjTime[4] * 10));
        IT11.setText(String.valueOf(Global.BaseInjTime[5] * 10));

        IT12.setText(String.valueOf(Global.PumpMin));				// 定圧制御最小率
        IT13.setText(String.valueOf(Global.PumpMax));				// 定圧制御圧縮サイクル噴射量加算値

        // A TachoPuls outside 0 to 2 checks no button here, so the group stays as the layout left
        // it.
        switch (Global.TachoPuls) {
            case 0:
                IT14_0.setChecked(true);
                break;
            case 1:
                IT14_1.setChecked(true);
                break;
            case 2:
                IT14_2.setChecked(true);
                break;
        }
    }

    /**
     * A field that is empty or not an integer keeps the value that it replaces (see FieldValue).
     * This runs from onPause, when the screen is left.
     */
    private void DataWrite() {
        int i;
        for(i=0; i<20; i++) Global.RpmRange[i] = FieldValue(RPMIT[i], Global.RpmRange[i]);
        for(i=0; i<12; i++) Global.LoadRange[i] = FieldValue(LOADIT[i], Global.LoadRange[i]);

        Global.IGcoilOnTime=FieldValue(IT02, Global.IGcoilOnTime);//Dwell
        Global.RevLimit=FieldValue(IT03, Global.RevLimit);//回転制限
        // A short cast keeps only the low 16 bits, so an entry of 40000 is stored as -25536.
        Global.StrokeValue = (short)FieldValue(IT04, Global.StrokeValue);
        // Integer division drops the last digit: 125 becomes 12, and -125 becomes -12 because it
        // truncates toward zero. An unparsable field falls back to the stored value times 10,
        // which divides back to the same stored value.
        Global.StartInjectorON=FieldValue(IT05, Global.StartInjectorON * 10)/10;

        Global.ColdStartInjTime =FieldValue(IT051, Global.ColdStartInjTime * 10)/10; // 冷間始動噴射時間
        Global.ColdStartTempMax = (short)FieldValue(IT053, Global.ColdStartTempMax);				// 冷間始動時温度
        Global.ColdStartTempMin = (short)FieldValue(IT052, Global.ColdStartTempMin);				// 復帰温度
        Global.AtmSensorAdj = (short)FieldValue(IT055, Global.AtmSensorAdj);					// 大気圧センサー電圧補正

        Global.BaseInjTime[0] = FieldValue(IT06, Global.BaseInjTime[0] * 10)/10;
        Global.BaseInjTime[1] = FieldValue(IT07, Global.BaseInjTime[1] * 10)/10;
        Global.BaseInjTime[2] = FieldValue(IT08, Global.BaseInjTime[2] * 10)/10;
        Global.BaseInjTime[3] = FieldValue(IT09, Global.BaseInjTime[3] * 10)/10;
        Global.BaseInjTime[4] = FieldValue(IT10, Global.BaseInjTime[4] * 10)/10;
        Global.BaseInjTime[5] = FieldValue(IT11, Global.BaseInjTime[5] * 10)/10;

        Global.PumpMin = (short)FieldValue(IT12, Global.PumpMin);
        Global.PumpMax = (short)FieldValue(IT13, Global.PumpMax);

        // With no button checked, getCheckedRadioButtonId gives -1, no case matches and TachoPuls
        // keeps its value.
        switch (IT14G.getCheckedRadioButtonId()) {
            case R.id.init_it14_0:
                Global.TachoPuls = 0;
                break;
            case R.id.init_it14_1:
                Global.TachoPuls = 1;
                break;
            case R.id.init_it14_2:
                Global.TachoPuls = 2;
                break;
        }


    }

    /**
     * The field's integer, or value, the one that it stands for in Globals, while the field is
     * empty or holds no integer.
     */
    private int FieldValue(EditText field, int value) {
        try {
            // parseInt throws NumberFormatException for an empty string, a decimal such as "1.5"
            // or a number beyond int range, and each of these falls to the catch.
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return value;
        }
    }

    // =====================================================
    // 負荷のテキストが変化した場合読み直し
    // =====================================================
    private void CalLoadFactor(){
        int		i,w1,w2;
        // Reads the fields rather than Globals, so the percentages follow edits that DataWrite has
        // not stored yet; Globals is only the fallback for a field that does not parse.
        w1=FieldValue(LOADIT[1], Global.LoadRange[1]);
        w2=FieldValue(LOADIT[11], Global.LoadRange[11])-w1;
        // If LOADIT[11] equals LOADIT[1], there is no range to scale by: the differences are
        // divided by 1.
        if (w2 == 0) w2 = 1;

        for(i=0; i<12; i++){	// 負荷百分割
            int j = FieldValue(LOADIT[i], Global.LoadRange[i]);
            j -= w1;
            // LOADIT[1] maps to 0% and LOADIT[11] to 100%. With 20 and 100, w2 is 80, so a field
            // of 60 shows (60-20)*100/80 = 50% and a field of 0 shows -25%. Integer division drops
            // any fraction.
            j = j * 100 / w2;
            LOADTXT[i].setText(j + "%");
        }
    }


    // =====================================================
    // メニューの表示
    // =====================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setting, menu);
        return true;
    }

    // =====================================================
    // menu_03 を非表示にする
    // =====================================================
    @Override
    public boolean onPrepareOptionsMenu (Menu menu){
        super.onPrepareOptionsMenu(menu);
        // Runs each time the menu is prepared, so menu_03 never shows on this screen.
        MenuItem item = menu.findItem(R.id.menu_03);
        item.setVisible(false);
        return true;
    }

    // =====================================================
    // メニューが選択されたときの動作
    // ファイル読込・保存以外はメニュー番号を結果として返して終了する
    // =====================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Intent intent = null;
        // Request codes 10 and 11 come back to onActivityResult, where only 10 leads to a reload.
        switch (item.getItemId()) {
            case R.id.menu_fileload:
                intent = new Intent(getApplicationContext(), FileLoadActivity.class);
                startActivityForResult(intent, 10);
                break;
            case R.id.menu_filesave:
                intent = new Intent(getApplicationContext(), FileSaveActivity.class);
                startActivityForResult(intent, 11);
                break;
            default:
                // Any other item ends this screen and hands its menu item ID to the caller as the
                // result code; finishing still runs onPause, so the edits reach Globals.
                setResult(item.getItemId());
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also runs when FileLoadActivity or FileSaveActivity is started, so the current edits are
        // already in Globals while those screens are open.
        DataWrite();						// データ切り戻し
    }

    // =====================================================
    // フォーカスが替わったことを契機に負荷率を再計算
    // =====================================================
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus) return;	// Aktiveの場合は実行しない
        CalLoadFactor();		// フォーカスがOutの場合は実行する
    }

    // =====================================================
    // ファイルロード メニュー後の反映メソッド
    // ロードした後、反映させる。
    // =====================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Loaded values replace what DataWrite stored during onPause, so the fields must be read
        // again, and the load percentages worked out from them.
        if (requestCode == 10) {
            // resultCode is not checked, so the fields are refilled from Globals however the load
            // screen ended; a save (request 11) leaves the fields as they are.
            DataRead();
            CalLoadFactor();
        }
    }

    @Override
    public void onClick(View v) {
        int k;
        switch (v.getId()) {
            case (R.id.init_btn01):
                k=Global.PickupBaseAdj;
                // The step is 10 when the clicked view's tag is the "Repeat" string and 1
                // otherwise; with k at -95, a step of 10 gives -105, which is clamped to -100
                // (shown as -10.0).
                if(v.getTag()=="Repeat")  k=k-10; else k--;
                if(k<-100) k=-100;
                // Written straight to Globals; DataWrite never touches PickupBaseAdj, so this
                // value needs nothing from onPause.
                Global.PickupBaseAdj = k;
                break;
            case (R.id.init_btn02):
                k=Global.PickupBaseAdj;
                // Mirrors BTN01 upward: 95 plus a step of 10 gives 105, clamped to 100 (shown as
                // 10.0).
                if(v.getTag()=="Repeat")  k=k+10; else k++;
                if(k>100) k=100;
                Global.PickupBaseAdj = k;
                break;
        }

        // Runs after every click, so IT01 always shows the current Globals value in tenths.
        IT01.setText(String.valueOf(Global.PickupBaseAdj / 10f));// ピックアップ
    }
}
