/*
 * Lists the SP_TDC folder on external storage, creating it if absent, and lets the user pick one
 * entry, which is copied into the IT01 label. The load button reads that name plus ".csv" into
 * Globals through SettingFileRead and closes the screen; the other button closes it without
 * reading. If external storage is not mounted, an alert closes the screen once OK is pressed.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class FileLoadActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private Globals Global;
	private TextView IT01;
	private ListView LST01;
	private Button BTN01, BTN02;
	private File[] FileList;
	private String FolderName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fileload);
		
		LST01 = (ListView)findViewById(R.id.fload_list);
		IT01 = (TextView)findViewById(R.id.fload_it01);
		BTN01 = (Button)findViewById(R.id.fload_btn01);
		BTN02 = (Button)findViewById(R.id.fload_btn02);
		
		Global = (Globals)getApplication();
		
		BTN01.setOnClickListener(this);
		BTN02.setOnClickListener(this);
		LST01.setOnItemClickListener(this);

		// USB抜き差し確認 ---------------------------------------------------
		String str = Environment.getExternalStorageState();
		// The alert does not stop onCreate; the listing below still runs, and finish happens only
		// on OK.
		if (Environment.MEDIA_MOUNTED.equals(str) == false) {
			new AlertDialog.Builder(this)
			.setTitle("ファイル読込できません。USBを外してください。")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.show();
			
		}
		// ------------------------------------------------------------------
		
		// ファイルリスト ----------------------------------------------------
	    File extdir = Environment.getExternalStorageDirectory();
	    File dir = new File(extdir, "SP_TDC");
	    if (dir.exists() == false) {
	    	dir.mkdir();
	    }
		FolderName = dir.getPath();
		File fpath = new File(FolderName);
		File[] allfiles = fpath.listFiles();
		FileList = allfiles;
		
		// A null listing leaves the list without an adapter.
		if (FileList == null)
			return;
		
		int listsiz = FileList.length;
		int ipos = 0;
		
		String[] fname = new String[listsiz];
		
		// Files have ".csv" and everything after it cut off, and folders get a trailing slash; str
		// is reused from the storage check.
		for (File iFile: allfiles) {
			if (iFile.isFile()) {
				str = iFile.getName();
				int sPos = str.indexOf(".csv");
				if (sPos >= 0)
					str = str.substring(0, sPos);
				fname[ipos] = str;
			}
			else {
				str = iFile.getName() + "/";
				fname[ipos] = str;
			}
			ipos++;
		}
		
		ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fname);
		
		LST01.setAdapter(adp);
		
	}
	
	private void DataRead()
	{
		// The path is the folder plus the label text plus ".csv", e.g. picking "setA" reads
		// SP_TDC/setA.csv.
		String fPath = FolderName + "/" + IT01.getText() + ".csv";
		
		Global.SettingFileRead(fPath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu, so no items are added.
		return true;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.fload_btn01:
			// The file is read before finish, so Globals already hold the settings when the screen
			// closes.
			DataRead();
			finish();
			break;
			
		case R.id.fload_btn02:		// キャンセル
			finish();
			break;
			
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
		// Items are the name strings given to the adapter, so the cast holds.
		String str = (String) adapter.getItemAtPosition(pos);
		IT01.setText(str);
	}

}
