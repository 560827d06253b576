/*
 * Lists the SP_TDC folder on external storage in a spinner, shows the file name, date and time
 * held in Globals, and talks to the device through the shared BluetoothService. Picking a file and
 * pressing the write button reads that CSV into Globals and stamps it with the name and the
 * current date and time. A background task then sends the prepared buffer in 80 frames, each
 * waiting for a reply. The test buttons send single port frames from the UI thread. Both paths
 * rely on onCreate stopping the service's event reader so that Read gets the replies.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;

public class ECUwriteActivity extends AppCompatActivity implements View.OnClickListener {
	
	/**
	 * Application object; supplies the shared BluetoothService and the FileName, Date, Time and
	 * SDataWork buffers read and written here.
	 */
	private Globals Global;
	private BluetoothService mBluetoothService = null;
	private TextView IT01, IT02, IT03;
	private Spinner SPN01;
	private Button btn01, btn02, btn03, btn04, btn05, btn06;
	private Button btn07, btn08;
	private Button btn09, btn10, btn11, btn12;
	/**
	 * Receives each reply; the bytes are only waited for, never inspected.
	 */
	private byte[] ReadBuf = new byte[128];
	private byte[] SendBuf = new byte[5];
	private byte[] SDataSend = new byte[39];
	private int ReadBytes;
	/**
	 * Write position in 2-byte units, advanced by 16 per frame from 0 up to 1280.
	 */
	private int DataPos;
	private short TestPort;
	private String ReadString;
	private File[] FileList;
	private String FolderName;
	private ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ecuwrite);
		
		IT01 = (TextView)findViewById(R.id.ecu_it01);
		IT02 = (TextView)findViewById(R.id.ecu_it02);
		IT03 = (TextView)findViewById(R.id.ecu_it03);
		
		SPN01 = (Spinner)findViewById(R.id.ecu_spinner1);
		
		btn01 = (Button)findViewById(R.id.ecu_btn01);
		btn02 = (Button)findViewById(R.id.ecu_btn02);
		btn03 = (Button)findViewById(R.id.ecu_btn03);
		btn04 = (Button)findViewById(R.id.ecu_btn04);
		btn05 = (Button)findViewById(R.id.ecu_btn05);
		btn06 = (Button)findViewById(R.id.ecu_btn06);
		btn07 = (Button)findViewById(R.id.ecu_btn07);
		btn08 = (Button)findViewById(R.id.ecu_btn08);
		btn09 = (Button)findViewById(R.id.ecu_btn09);
		btn10 = (Button)findViewById(R.id.ecu_btn10);
		btn11 = (Button)findViewById(R.id.ecu_btn11);
		btn12 = (Button)findViewById(R.id.ecu_btn12);
		
		btn01.setOnClickListener(this);
		btn02.setOnClickListener(this);
		btn03.setOnClickListener(this);
		btn04.setOnClickListener(this);
		btn05.setOnClickListener(this);
		btn06.setOnClickListener(this);
		btn07.setOnClickListener(this);
		btn08.setOnClickListener(this);
		btn09.setOnClickListener(this);
		btn10.setOnClickListener(this);
		btn11.setOnClickListener(this);
		btn12.setOnClickListener(this);
		
		Global = (Globals)getApplication();
		mBluetoothService = Global.BluetoothService;
		
		// While connected, the event reader is stopped so the Read calls in this activity
		// receive the replies directly instead of the reader thread consuming them.
		if (mBluetoothService.State == BluetoothService.STATE_CONNECTED)
			mBluetoothService.stopReadEvents();
		
		DataRead();
		
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("ECUデータ書込中");
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Max equals the final DataPos, so the bar is full once the last frame has been answered.
		pDialog.setMax(1280);
		pDialog.setCancelable(false);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.sub, menu);
		
		return true;
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
		
		menu.findItem(R.id.menu_06).setVisible(false);
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		
		super.onOptionsItemSelected(item);
		
		// The chosen menu item id is handed back to the calling activity as the result code before
		// the screen closes.
		setResult(item.getItemId());
    	
		finish();
		
		return true;
	}
    
    private void DataRead()
    {
        File extdir = Environment.getExternalStorageDirectory();
		File dir = new File(extdir, "SP_TDC");
		FolderName = dir.getPath();
		File fpath = new File(FolderName);
		// listFiles returns null when the folder is missing or cannot be listed; the spinner then
		// gets no adapter.
		File[] allfiles = fpath.listFiles();
		FileList = allfiles;
        
        // ファイルリスト
		if (FileList != null) {
			int listsiz = FileList.length;
			int ipos = 0;
			
			// One name per entry: files lose everything from the first ".csv" on, and folders get
			// a trailing slash, e.g. "setA.csv" shows as "setA" and "logs" as "logs/".
			String[] fname = new String[listsiz];
			
			for (File iFile: allfiles) {
				if (iFile.isFile()) {
					String str = iFile.getName();
					int sPos = str.indexOf(".csv");
					if (sPos >= 0)
						str = str.substring(0, sPos);
					fname[ipos] = str;
				}
				else {
					String str = iFile.getName() + "/";
					fname[ipos] = str;
				}
				ipos++;
			}
			ArrayAdapter<String> adp = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, fname);
			SPN01.setAdapter(adp);
		}
		
        // ファイル情報
        String fname = new String(Global.FileName);
        String fdate = new String(Global.Date);
        String ftime = new String(Global.Time);
		IT01.setText(fname);
		IT02.setText(fdate);
		IT03.setText(ftime);
	}
    
    /**
     * 39-byte frame: 'S' '3', the position written from offset 2, 32 data bytes at offset 6, and
     * an 'E' terminator at 38. datapos counts 2-byte units, e.g. datapos 16 sends SDataWork bytes
     * 32 to 63. Returns false if the frame did not go out.
     */
    private boolean DataSend3(int datapos)
    {
    	SDataSend[0] = 0x53;
    	SDataSend[1] = 0x33;
    	Global.ShortToBuf(SDataSend, 2, datapos);
    	
    	// The last frame, datapos 1264, copies bytes 2528 to 2559, so SDataWork must hold at least
    	// 2560 bytes or arraycopy throws.
    	System.arraycopy(Global.SDataWork, datapos * 2, SDataSend, 6, 32);
    	
    	SDataSend[38] = 0x45;
    	
    	return mBluetoothService.Write(SDataSend);
    }
    
    /**
     * 5-byte frame: 'S' '6', the test port written from offset 2, then an 'E' terminator. Only a
     * frame that went out waits on the UI thread for its reply.
     */
    private void DataSend6()
    {
    	SendBuf[0] = 0x53;
    	SendBuf[1] = 0x36;
    	Global.ByteToBuf(SendBuf, 2, TestPort);
		
    	SendBuf[4] = 0x45;
    	
    	if (mBluetoothService.Write(SendBuf))
    		mBluetoothService.Read(ReadBuf);
    	
    }

	/**
	 * Each test button sends one port number and waits on the UI thread for the reply. The write
	 * needs a file picked.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.ecu_btn01:		// ECUへデータ書込
			// With no adapter or no entries, getSelectedItem returns null and no task starts.
			if (SPN01.getSelectedItem() != null) new SettingDataWrite().execute(0);
			break;
			
		case R.id.ecu_btn02:
			TestPort = 1;
			DataSend6();
			break;
			
		case R.id.ecu_btn03:
			TestPort = 2;
			DataSend6();
			break;
			
		case R.id.ecu_btn04:
			TestPort = 3;
			DataSend6();
			break;
			
		case R.id.ecu_btn05:
			TestPort = 11;
			DataSend6();
			break;
			
		case R.id.ecu_btn06:
			TestPort = 12;
			DataSend6();
			break;
			
		case R.id.ecu_btn07:
			TestPort = 13;
			DataSend6();
			break;
			
		case R.id.ecu_btn08:
			TestPort = 14;
			DataSend6();
			break;
			
		case R.id.ecu_btn11:
			TestPort = 21;
			DataSend6();
			break;

		case R.id.ecu_btn12:
			TestPort = 0;
			DataSend6();
			break;

		}
		
		return;
	}
	
	private class SettingDataWrite extends AsyncTask<Integer, Integer, Integer> {
		
        @Override
        protected void onPreExecute() {
        	
        	// Runs on the UI thread before doInBackground, so the file read and buffer preparation
        	// are finished before the first frame is sent.
        	String fPath = FolderName + "/" + SPN01.getSelectedItem().toString() + ".csv";
			
			Global.SettingFileRead(fPath);
				
			// getBytes uses the default charset, so a non-ASCII character can take several of the
			// 32 bytes.
			byte[] bname = SPN01.getSelectedItem().toString().getBytes();
			// The name field is filled with spaces first and then overwritten with at most 32
			// bytes of the name, e.g. a 40-byte name keeps its first 32 and a 5-byte name is
			// followed by spaces.
			Arrays.fill(Global.FileName, (byte)0x20);
			int tmplen = bname.length;
			if (tmplen > 32)
				tmplen = 32;
			System.arraycopy(bname, 0, Global.FileName, 0, tmplen);
			
	    	// "yyyy/MM/dd" yields 10 characters and "kk:mm" yields 5, matching the counts copied.
	    	byte[] bdate = DateFormat.format("yyyy/MM/dd", Calendar.getInstance()).toString().getBytes();
	    	System.arraycopy(bdate, 0, Global.Date, 0, 10);
	    	
	    	byte[] btime = DateFormat.format("kk:mm", Calendar.getInstance()).toString().getBytes();
	    	System.arraycopy(btime, 0, Global.Time, 0, 5);
			
			Global.SetSendSettingData();
			
			// Shown last, after all preparation, and not cancelable, so the screen stays blocked
			// until onPostExecute dismisses it.
			pDialog.show();
        }
		
		@Override
		protected Integer doInBackground(Integer... arg0) {
			
			DataPos = 0;
			// 1280 / 16 = 80 frames of 32 bytes, 2560 bytes in total. Each frame waits for its
			// reply before the next one is sent; a frame that does not go out ends the write
			// with 1.
			while(true) {
				if (DataPos >= 1280)
					break;

	    		if (!DataSend3(DataPos))
	    			return 1;
	    		// Blocks until the device sends at least one byte, so frames go out one at a time.
	    		mBluetoothService.Read(ReadBuf);
	    		
	        	try {
					// Adds 10 ms between frames, at least 800 ms over the 80 frames.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
	    		
				// Reports the position after this frame, so the first frame shows 16 and the last
				// shows 1280.
				publishProgress(DataPos + 16);
	    		
	    		DataPos += 16;
				
			}
			
			return 0;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			pDialog.setProgress(progress[0]);
		}
        
		@Override
		protected void onPostExecute(Integer result) {
			pDialog.dismiss();
			// Only result 1, a frame that failed to go out, gives a message; a complete write ends
			// silently.
			if (result != 0)
				Toast.makeText(ECUwriteActivity.this, "ECUデータ書込失敗", Toast.LENGTH_LONG).show();
		}
		
	}
}
