/*
 * Screen that lets the user pick one of four adjustment modes, step a shared value with two
 * buttons, and trade fixed frames with the connected Bluetooth service. onCreate hooks ReadHandler
 * to the service and opens a setup dialog. The dialog's OK sets Global.VrSel (1 or 2 for the BTDC
 * angle, 3 or 4 for injection time), the rpm and load range indexes, and the starting OnbeetVol.
 * Each STATE_READ message copies the received frame into ReadBuf, decodes Rpm and Vac for display,
 * and is answered with one frame from DataSend. All shared values live in the Globals application
 * object, and DispFlg decides whether the real mode or 0 is sent.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OnbeetActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView IT01,IT02,IT03,IT04,IT05,IT06,IT07,TXT03;
    private Button btn01,btn02;

    private BluetoothService mBluetoothService = null;
    private Globals Global;

    /**
     * True only between onResume and onPause, and also cleared when a menu item closes the screen;
     * the dialog callback and ReadHandler both check it before sending.
     */
    private volatile Boolean DispFlg = false;

    /**
     * Filled by GetBuffer on each STATE_READ message and decoded by DataRead.
     */
    private byte ReadBuf[] = new byte [128];
    /**
     * One outgoing frame: 'S' and '4' as header, VrSel at offset 2, rpm index at 4, load index at
     * 6, value from 8, and 'E' at index 12.
     */
    private byte SendBuf[] = new byte [13];

    /**
     * Step for one button press that is not tagged Repeat; the menu sets it to 1 or 10.
     */
    private int ValueAdd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onbeet);

        IT01 = (TextView) findViewById(R.id.onbeet_it01);
        IT02 = (TextView) findViewById(R.id.onbeet_it02);
        IT03 = (TextView) findViewById(R.id.onbeet_it03);
        IT04 = (TextView) findViewById(R.id.onbeet_it04);
        IT05 = (TextView) findViewById(R.id.onbeet_it05);
        IT06 = (TextView) findViewById(R.id.onbeet_it06);
        IT07 = (TextView) findViewById(R.id.onbeet_it07);
        TXT03 = (TextView) findViewById(R.id.onbeet_txt03);
        
        btn01 = (Button) findViewById(R.id.onbeet_btn01);
        btn02 = (Button) findViewById(R.id.onbeet_btn02);

        btn01.setOnClickListener(this);
        btn02.setOnClickListener(this);

        // Globals is the application object, so VrSel, OnbeetVol and the other shared values
        // outlive this screen; its BluetoothService must be non-null here because State is read at
        // once.
        Global = (Globals) getApplication();
        mBluetoothService = Global.BluetoothService;

        if(mBluetoothService.State == BluetoothService.STATE_CONNECTED){
            // The previous read handler is stopped before this screen's handler is registered, and
            // only while connected. Otherwise no received frames reach this screen.
            mBluetoothService.stopReadEvents();
            mBluetoothService.setReadEvents(ReadHandler);
        }

        // The step resets to 1 on each creation, and the dialog opens before onResume has set
        // DispFlg.
        ValueAdd = 1;
        ShowDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.onbeet, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.menu_02);
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch(item.getItemId()){
            case R.id.menu_tani1:
                ValueAdd = 1;
                break;
            case R.id.menu_tani2:
                ValueAdd = 10;
                break;
            // Any other item closes the screen and hands its item id back as the result code;
            // DispFlg is cleared first so a frame received before destruction is answered with
            // mode 0.
            default:
                DispFlg = false;
                setResult(item.getItemId());
                finish();
                break;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        DispFlg = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        DispFlg = true;
    }

    private void ShowDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dlg = inflater.inflate(R.layout.dialog_onbeet, null);

        final RadioGroup mRadio1 = (RadioGroup)dlg.findViewById(R.id.onbeet_radioGroup1);
        final RadioGroup mRadio2 = (RadioGroup)dlg.findViewById(R.id.onbeet_radioGroup2);

        final RadioButton mRd0 = (RadioButton)dlg.findViewById(R.id.onbeet_radio0);
        final RadioButton mRd1 = (RadioButton)dlg.findViewById(R.id.onbeet_radio1);
        final RadioButton mRd2 = (RadioButton)dlg.findViewById(R.id.onbeet_radio2);
        final RadioButton mRd3 = (RadioButton)dlg.findViewById(R.id.onbeet_radio3);

        final Spinner mRpm = (Spinner)dlg.findViewById(R.id.onbeetd_spinner_rpm);
        final Spinner mLoad = (Spinner)dlg.findViewById(R.id.onbeetd_spinner_load);

        // Spinner position 0 is the ALL entry, so position i stands for Global.RpmRange[i - 1];
        // the raw position is what later goes into VrSel_rpm and the frame.
        String RpmRange[] = new String[Global.RpmRange.length + 1];
        RpmRange[0] = "回転数ALL";
        for(int i = 1; i <= Global.RpmRange.length; i++){
            RpmRange[i] = Global.RpmRange[i - 1] + "rpm";
        }
        ArrayAdapter<String> rpmadp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, RpmRange);
        mRpm.setAdapter(rpmadp);

        String LoadRange[] = new String[Global.LoadRange.length + 1];
        // Load percentages are scaled so LoadRange[1] reads 0% and the last entry reads 100%. For
        // example, with LoadRange[1] = 20 and a last entry of 220, load100 is 200, and an entry of
        // 120 shows 50%. LoadRange needs at least two entries; if its last entry equals
        // LoadRange[1], there is no range to scale by and the differences are divided by 1.
        int	load100 = Global.LoadRange[Global.LoadRange.length - 1] - Global.LoadRange[1];
        if (load100 == 0) load100 = 1;
        LoadRange[0] = "エンジン負荷ALL";
        for(int i = 1; i <= Global.LoadRange.length; i++){
            LoadRange[i] = (Global.LoadRange[i - 1] - Global.LoadRange[1]) * 100 / load100 + "%";
        }
        ArrayAdapter<String> loadadp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, LoadRange);
        mLoad.setAdapter(loadadp);

        // The rpm and load spinners are usable only while radio2 is checked in the second group.
        mRadio2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                if(i == R.id.onbeet_radio2){
                    mRpm.setEnabled(true);
                    mLoad.setEnabled(true);
                }
                else{
                    mRpm.setEnabled(false);
                    mLoad.setEnabled(false);
                }
            }
        });

        new AlertDialog.Builder(OnbeetActivity.this)
                .setView(dlg)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // radio0 picks the angle modes, VrSel 1 with ranges or 2 without, starting
                        // from Kak shown in tenths, so a Kak of 125 shows 12.5; any other choice
                        // picks injection-time modes 3 or 4.
                        if(mRadio1.getCheckedRadioButtonId() == R.id.onbeet_radio0){
                            IT04.setText(mRd0.getText());
                            if(mRadio2.getCheckedRadioButtonId() == R.id.onbeet_radio2){
                                Global.VrSel = 1;
                            }
                            else{
                                Global.VrSel = 2;
                            }
                            Global.OnbeetVol = (short) Global.Kak;
                            IT03.setText("" + Global.OnbeetVol / 10.0f);
                            TXT03.setText("BTDC");
                        }
                        else{
                            IT04.setText(mRd1.getText());
                            if(mRadio2.getCheckedRadioButtonId() == R.id.onbeet_radio2){
                                Global.VrSel = 3;
                            }
                            else{
                                IT05.setText(mRd3.getText());
                                Global.VrSel = 4;
                            }
                            // Injection time is held in units of 10, so an InjectTime of 1234
                            // becomes 123 and shows as 1230, dropping the last digit.
                            Global.OnbeetVol = (short)(Global.InjectTime / 10);
                            IT03.setText("" + (Global.OnbeetVol * 10));
                            TXT03.setText("噴射時間μs");
                        }

                        // Spinner positions are stored even while the spinners are disabled and go
                        // out in every later frame.
                        Global.VrSel_rpm = (short) mRpm.getSelectedItemPosition();
                        Global.VrSel_load = (short) mLoad.getSelectedItemPosition();

                        if(mRadio2.getCheckedRadioButtonId() == R.id.onbeet_radio2){
                            IT05.setText(mRd2.getText());
                            IT06.setText(mRpm.getSelectedItem().toString());
                            IT07.setText(mLoad.getSelectedItem().toString());
                        }
                        else{
                            IT05.setText(mRd3.getText());
                            IT06.setText("");
                            IT07.setText("");
                        }

                        // OK sends one frame at once only while resumed and connected; otherwise
                        // the first frame sent with the new mode is the reply to the next received
                        // frame.
                        if(DispFlg){
                            if(mBluetoothService.State == BluetoothService.STATE_CONNECTED){
                                DataSend();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * 受信バッファーから文字にして表示
     */
    private void setDisplay() {
        // Rpm and Vac are set by DataRead just before this runs; when not connected both fields
        // are blanked.
        if(mBluetoothService.State == BluetoothService.STATE_CONNECTED){
            IT01.setText(Global.Rpm + "rpm");
            IT02.setText("" + Global.Vac);
        }
        else{
            IT01.setText("");
            IT02.setText("");
        }
    }

    /**
     * 受信したデータをエディットに表示
     */
    private final Handler ReadHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // While connected, each STATE_READ message gets exactly one reply frame; other message
            // codes are ignored.
            if(msg.what == BluetoothService.STATE_READ){
                mBluetoothService.GetBuffer(ReadBuf);
                DataRead();
                if(mBluetoothService.State == BluetoothService.STATE_CONNECTED){
                    // While the screen is paused or closing, VrSel 0 is sent. No case in
                    // DataSend matches 0, so no value field is written for it. A paused screen
                    // gets the chosen mode back for when it resumes; a closing one keeps 0.
                    short mode = Global.VrSel;
                    if(DispFlg == false) Global.VrSel = 0;
                    DataSend();
                    if(!isFinishing()) Global.VrSel = mode;
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        short dt;
        switch(v.getId()){
            case R.id.onbeet_btn01:
                dt = Global.OnbeetVol;
                // The tag is compared by reference with the "Repeat" literal; on a match the step
                // is 10, otherwise ValueAdd. Modes 1 and 3 floor at 0 and every other mode at
                // -250, so 3 minus 10 in mode 3 gives 0.
                if(v.getTag() == "Repeat") dt = (short) (dt - 10);
                else dt = (short) (dt - ValueAdd);
                if(Global.VrSel == 1 || Global.VrSel == 3){
                    if(dt < 0) dt = 0;
                }
                else{
                    if(dt < -250) dt = -250;
                }
                Global.OnbeetVol = dt;
                break;
            case R.id.onbeet_btn02:
                dt = Global.OnbeetVol;
                if(v.getTag() == "Repeat") dt = (short) (dt + 10);
                else dt = (short) (dt + ValueAdd);
                // Modes 1 and 3 cap at 500 and every other mode at 250, so 245 plus 10 in mode 2
                // gives 250.
                if(Global.VrSel == 1 || Global.VrSel == 3){
                    if(dt > 500) dt = 500;
                }
                else{
                    if(dt > 250) dt = 250;
                }
                if(dt > 500) dt = 500;
                Global.OnbeetVol = dt;
                break;
        }
        // Modes up to 2 show tenths, so -35 shows -3.5; modes 3 and 4 show ten times the value, so
        // 45 shows 450.
        if(Global.VrSel <= 2)   IT03.setText("" + Global.OnbeetVol / 10.0f);
        else                    IT03.setText("" + (Global.OnbeetVol * 10));
    }

    private void DataSend() {
        //データを送信する 
        short nD;
        SendBuf[0] = 'S';
        SendBuf[1] = '4';
        Global.ByteToBuf(SendBuf, 2, Global.VrSel);
        Global.ByteToBuf(SendBuf, 4, Global.VrSel_rpm);
        Global.ByteToBuf(SendBuf, 6, Global.VrSel_load);
        switch(Global.VrSel){
            case 1:
                // Mode 1 sends the distance from 500, so OnbeetVol 120 goes out as 380 and 0 as
                // 500.
                Global.ShortToBuf(SendBuf, 8, 500 - Global.OnbeetVol);
                break;
            case 2:
                // negative values are sent as 1000 + magnitude
                if(Global.OnbeetVol >= 0) Global.ShortToBuf(SendBuf, 8, Global.OnbeetVol);
                else {
                    nD = (short)( 1000 + (Global.OnbeetVol * -1));
                    Global.ShortToBuf(SendBuf, 8, nD);
                }
                break;
            case 3:
                Global.ShortToBuf(SendBuf, 8, Global.OnbeetVol);
                break;
            case 4:
                // Same signed form as mode 2: 250 goes out as 250 and -35 as 1035.
                if(Global.OnbeetVol >= 0) Global.ShortToBuf(SendBuf, 8, Global.OnbeetVol);
                else {
                    nD = (short)( 1000 + (Global.OnbeetVol * -1));
                    Global.ShortToBuf(SendBuf, 8, nD);
                }
                break;
        }
        SendBuf[12] = 'E';
        // The same buffer is reused for every frame, so a field not written in this call keeps its
        // earlier bytes, such as the value field when VrSel is 0.
        mBluetoothService.Write(SendBuf);
    }

    private void DataRead() {
        // Rpm is taken from offset 2 and Vac from offset 6 of the last received frame and stored
        // in Globals before the display refresh.
        Global.Rpm = Global.BufToShort(ReadBuf, 2);
        Global.Vac = Global.BufToShort(ReadBuf, 6);

        setDisplay();
    }
}
