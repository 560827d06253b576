/*
 * Lets the user save the settings held in the shared Globals application object as a .csv file in
 * an SP_TDC folder on external storage. onCreate checks that storage is mounted, creates the
 * folder if needed and lists its entries, showing files without their .csv part and folders with a
 * trailing slash. Tapping an entry copies its shown name into the text box, so saving under that
 * name overwrites the file. The save button calls DataWrite, which writes the file under the typed
 * name and closes the screen on success. The other button closes the screen without saving.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileSaveActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Same object as the Application instance; DataWrite reads every saved value from it.
     */
    private Globals Global;
    private ListView LST01;
    private Button BTN01;
    private Button BTN02;
    private EditText IT01;

    /**
     * Entries of the save folder as listed in onCreate; null when listFiles fails.
     */
    private File[] FileList;
    /**
     * Path of the SP_TDC folder. DataWrite builds its target path from it, so onCreate must set it
     * before any save.
     */
    private String FolderName;

    /**
     * Android ライフサイクル onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filesave);

        //WidgetIDの取得
        LST01 = (ListView)findViewById(R.id.fsave_list);
        IT01 = (EditText)findViewById(R.id.fsave_it01);
        BTN01 = (Button)findViewById(R.id.fsave_btn01);
        BTN02 = (Button)findViewById(R.id.fsave_btn02);

        //Applicationクラスのインスタンス取得
        Global = (Globals)getApplication();

        //ボタンイベント登録
        BTN01.setOnClickListener(this);
        BTN02.setOnClickListener(this);
        LST01.setOnItemClickListener(this);

        //SDカード接続チェック
        String sdStatus = Environment.getExternalStorageState();

        if(!Environment.MEDIA_MOUNTED.equals(sdStatus)){
            // The dialog does not block: the rest of onCreate still runs, and the screen closes
            // only once OK is tapped.
            new AlertDialog.Builder(this)
                    .setTitle("ファイル保存できません。USBを外してください。")
                    .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    }).show();
        }

        //Folder存在チェック
        File dir = new File(Environment.getExternalStorageDirectory(),"SP_TDC");
        // Creates only the SP_TDC folder itself, directly under the external storage root.
        if(!dir.exists()) {
            dir.mkdir();
        }

        FolderName = dir.getPath();

        //ファイル一覧取得
        File file = new File(FolderName);
        FileList = file.listFiles();
        // listFiles gives null when the path is not a readable directory. The list then gets no
        // adapter, but saving still works through FolderName.
        if(FileList == null) return;
        String[] fileName = new String[FileList.length];
        int idx = 0;
        for(File f:FileList){
            String name;
            if(f.isFile()) {
                //ファイル名の場合は拡張子を除去し、リストに表示する
                name = f.getName();
                // Cuts at the first ".csv" anywhere in the name, so "a.csv.bak" shows as "a";
                // names without it are shown whole.
                int n = name.indexOf(".csv");
                if(n >= 0) {
                    name = name.substring(0, n);
                }
            }
            else{
                //フォルダ名の場合は、末尾に/を追加し、リストに表示する
                name = f.getName() + "/";
            }
            fileName[idx++]=name;
        }

        //ファイル名リストをListViewに表示
        ArrayAdapter<String> adp = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, fileName);
        LST01.setAdapter(adp);
    }

    /**
     * テーブルデータファイル書き込み
     * @return false if the file could not be written; a toast says why
     */
    private boolean DataWrite(){
        // Writes 40 lines: thirteen single values, the 20 RPM range points, the 12 load points,
        // twelve ignition rows, the six base times and twelve injection rows.
        // Globals.SettingFileRead reads them back in this same order.
        try {
            //ファイルの書き込み先と書き込み方式を設定
            String filepath = FolderName + "/" + IT01.getText() + ".csv";
            // FileWriter without append replaces any file of that name, such as one picked from
            // the list.
            FileWriter file = new FileWriter(filepath);

            //ファイル書き込み流し込み準備
            BufferedWriter out = new BufferedWriter(file);
            String buf;

            //単一項目データの書き込み
            out.write(String.valueOf(Global.IGcoilOnTime));
            out.newLine();
            out.write(String.valueOf(Global.PickupBaseAdj));
            out.newLine();
            out.write(String.valueOf(Global.RevLimit));
            out.newLine();
            out.write(String.valueOf(Global.StartInjectorON));
            out.newLine();
            out.write(String.valueOf(Global.ColdStartInjTime));
            out.newLine();
            out.write(String.valueOf(Global.ColdStartTempMax));
            out.newLine();
            out.write(String.valueOf(Global.ColdStartTempMin));
            out.newLine();
            // The eighth line is always 0; SettingFileRead reads it and discards it.
            out.write(String.valueOf(0));
            out.newLine();
            out.write(String.valueOf(Global.AtmSensorAdj));
            out.newLine();
            out.write(String.valueOf(Global.PumpMin));
            out.newLine();
            out.write(String.valueOf(Global.PumpMax));
            out.newLine();
            out.write(String.valueOf(Global.StrokeValue));
            out.newLine();
            out.write(String.valueOf(Global.TachoPuls));
            out.newLine();

            //RPMマップレンジの書き込み
            buf = "";
            for(int i=0;i<20;i++){
                buf = buf + String.valueOf(Global.RpmRange[i]);
                if(i<19) buf = buf + ",";
            }
            out.write(buf);
            out.newLine();

            //Loadマップレンジの書き込み
            buf = "";
            for(int i=0;i<12;i++){
                buf = buf + String.valueOf(Global.LoadRange[i]);
                if(i<11) buf = buf + ",";
            }
            out.write(buf);
            out.newLine();

            //点火マップの書き込み
            for(int y=0;y<12;y++){
                buf = "";
                for(int x=0;x<20;x++){
                    buf = buf + String.valueOf(Global.IgnAngl[x][y]);
                    if(x<19) buf = buf + ",";
                }
                out.write(buf);
                out.newLine();
            }

            //ベース噴射時間の書き込み
            buf = "";
            for(int i=0;i<6;i++){
                buf = buf + String.valueOf(Global.BaseInjTime[i]);
                if(i<5) buf = buf + ",";
            }
            out.write(buf);
            out.newLine();

            //噴射時間マップの書き込み
            for(int y=0;y<12;y++){
                buf = "";
                for(int x=0;x<20;x++){
                    buf =  buf + String.valueOf(Global.InjTime[x][y]);
                    if(x<19) buf = buf + ",";
                }
                out.write(buf);
                out.newLine();
            }

            // The file must be complete on disk before the media scanner below is asked to index
            // it.
            out.flush();
            out.close();

            String[] path = {filepath};
            //MediaScannerConnectionで保存したファイルをメディアに登録
            MediaScannerConnection.scanFile(getApplicationContext(), path, null, null);


        } catch (IOException e){
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu stays empty.
        return true;
    }

    /**
     * ボタンクリックイベント
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.fsave_btn01:
                // The screen closes once the settings are saved; after a failed write it stays open.
                if (DataWrite()) finish();
                break;
            case R.id.fsave_btn02:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * リストタップイベント
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
        //タップしたリストのファイル名を取得
        String name = (String)parent.getItemAtPosition(pos);
        //取得したファイル名をテキストボックスにセット
        IT01.setText(name);
    }


}
