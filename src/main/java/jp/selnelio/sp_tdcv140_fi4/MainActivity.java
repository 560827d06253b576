/*
 * Runs the main screen of a Bluetooth link to an engine control unit: it connects to a chosen
 * device, reads a settings block, then keeps polling for live data. It shows that data as two
 * gauges and a set of text fields, and can save it to a CSV log. On each connect message,
 * SettingDataRead sends 80 S1 requests on a background thread while a progress dialog shows. When
 * that finishes, ReadHandler takes over: each S2 request gets one reply, which is parsed into the
 * shared Globals application object, and the next S2 request is sent only after a reply arrives.
 * DispFlg decides whether that chain continues.
 */
package jp.selnelio.sp_tdcv140_fi4;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity implements View.OnClickListener{
	private Bitmap  TachoPanel;
	private Bitmap  TachoPanel_Off;
	private Bitmap  AutoWarmup;
	private Bitmap  AutoWarmup_Off;
	private Bitmap  LoadPanel;
	private Bitmap  LoadPanel_Off;
	private Bitmap  Hari;
	private Bitmap  Hari_Off;
	private Bitmap  bmpTacho;
	private Bitmap  bmpLoad;
	private Canvas  cvTacho;
	private Canvas  cvLoad;
	private Paint   paint;
	private Matrix  matrix;
	private Typeface typeface;
	/**
	 * Holds one reply at a time: the settings read fills it from its background thread, and later
	 * ReadHandler fills it on the main thread; ReadHandler is only attached after the settings
	 * read ends.
	 */
	private byte[]  ReadBuf  = new byte[128];
	/**
	 * S1 request frame: 'S', '1', the position field written from index 2, and 'E' at index 6.
	 */
	private byte[]  SendBuf1 = new byte[7];
	/**
	 * S2 request frame: just 'S', '2', 'E'.
	 */
	private byte[]  SendBuf2 = new byte[3];

	private ProgressDialog pDialog;
	/**
	 * Start position of the S1 request in flight; it rises by 16 per request, up to 1280.
	 */
	private int DataPos;

    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_ENABLEBLUETOOTH = 101;
    private static final int REQUEST_MULTI_PERMISSIONS = 103;

    // Layout Views

    private TextView IT01;
    private TextView IT02;
    private TextView IT04;
    private TextView IT05;
    private TextView IT06;
    private TextView IT07;
    private TextView IT08;

    private Button btn01;
    private ImageView  TachoMeter;
    private ImageView  LoadMeter;


    private float DisplayDensity;
    private int DisplayWidth;
    private int DisplayHeight;


    // Name of the connected device
    private String mConnectedDeviceName = null;
    // String buffer for outgoing messages
    private StringBuffer mOutStringBuffer;
    // Local Bluetooth adapter
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the Bluetooth service
    private BluetoothService mBluetoothService = null;

    /**
     * While true, each parsed live reply is followed by the next S2 request; once it is false, the
     * request/reply chain stops after the reply in flight.
     */
    private volatile Boolean DispFlg = false;

    private Globals Global;

    /**
     * Cycles 0 to 4, so the slower text fields are refreshed on one live reply in five.
     */
    private int  DispCnt = 0;

    /**
     * True between the two presses of btn01, while LogFileBuf is open and every live reply may add
     * a CSV row.
     */
    private boolean LogFlg = false;

    private String LogFilePath;
    private FileWriter LogFile;
    private BufferedWriter LogFileBuf;
    private String FolderName;
    /**
     * Counter taken from byte 34 of each live reply; a value of 0 makes LogWrite skip the row and
     * is also written as the last CSV column.
     */
    private int  LogCnt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        TachoMeter = (ImageView)findViewById(R.id.main_TachoMeter);
        LoadMeter = (ImageView)findViewById(R.id.main_LoadMeter);


        IT01 = (TextView) findViewById(R.id.main_it01);
        IT02 = (TextView) findViewById(R.id.main_it02);
        IT04 = (TextView) findViewById(R.id.main_it04);
        IT05 = (TextView) findViewById(R.id.main_it05);
        IT06 = (TextView) findViewById(R.id.main_it06);
        IT07 = (TextView) findViewById(R.id.main_it07);
        IT08 = (TextView) findViewById(R.id.main_it08);

        btn01 = (Button) findViewById(R.id.main_btn01);
        btn01.setOnClickListener(this);

        Global = (Globals)this.getApplication();

        DisplayWidth   = getResources().getDisplayMetrics().widthPixels;
        DisplayHeight  = getResources().getDisplayMetrics().heightPixels;
        DisplayDensity = getResources().getDisplayMetrics().density;


        TachoPanel     = BitmapFactory.decodeResource(getResources(), R.drawable.tachopanel);
        TachoPanel_Off     = BitmapFactory.decodeResource(getResources(), R.drawable.tachopanel_off);
        LoadPanel      = BitmapFactory.decodeResource(getResources(), R.drawable.loadpanel);
        LoadPanel_Off      = BitmapFactory.decodeResource(getResources(), R.drawable.loadpanel_off);

        Hari           = BitmapFactory.decodeResource(getResources(), R.drawable.hari);
        Hari_Off           = BitmapFactory.decodeResource(getResources(), R.drawable.hari_off);

        AutoWarmup           = BitmapFactory.decodeResource(getResources(), R.drawable.warmup_on);
        AutoWarmup_Off           = BitmapFactory.decodeResource(getResources(), R.drawable.warmup_off);

        // Both gauges are drawn off-screen into 450 dp squares, matching the 225 dp rotation
        // centre used in setMeter; the canvases reuse these bitmaps on every redraw.
        bmpTacho  = Bitmap.createBitmap((int)(450*DisplayDensity), (int)(450*DisplayDensity), Bitmap.Config.ARGB_8888);
        bmpLoad  = Bitmap.createBitmap((int)(450*DisplayDensity), (int)(450*DisplayDensity), Bitmap.Config.ARGB_8888);

        cvTacho = new Canvas(bmpTacho);
        cvLoad = new Canvas(bmpLoad);

        paint = new Paint();

        matrix = new Matrix();

        typeface = Typeface.createFromAsset(getAssets(), "dfsoge9.ttf");

        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setColor(Color.WHITE);
        // Right alignment makes the x passed to drawText the right edge of the text, so longer
        // numbers grow to the left.
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTextSize(50 * DisplayDensity);
        paint.setTextSkewX(-0.25f);


        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Quits the Activity if BT is not available
        if (mBluetoothAdapter == null)
        {
            Toast.makeText(MainActivity.this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Permission request processing
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermission();
        }

		// Runs before storage permission may be granted, so onRequestPermissionsResult runs it
		// again after a grant.
		SetupDirectory();

		pDialog = new ProgressDialog(this);
		// Set progress dialog title
		pDialog.setTitle("ECUデータ読込中");
		// Set progress dialog style horizontal
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// 80 requests of 16 positions each, so the last publishProgress value of 1280 fills the
		// bar.
		pDialog.setMax(80*16);
		pDialog.setCancelable(false);
	}

    @Override
    protected void onStart()
    {
        super.onStart();

        // Set up the Bluetooth service if it does not exist yet
        if (mBluetoothService == null) setupBluetooth();
		setDisplay();
		setMeter();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
    	// Stops live polling while the screen is hidden; onResume restarts it.
    	DispFlg = false;
    }

    @Override
	protected void onResume()
    {
    	super.onResume();

    	// Ask to enable Bluetooth if it is off
    	requestBluetoothFeature();
    	// Set before the restart below, because ReadHandler only sends the next request while this
    	// flag is true.
    	DispFlg = true;
    	// While the settings read runs, its dialog shows and it starts polling itself.
    	if (mBluetoothService.State == BluetoothService.STATE_CONNECTED && !pDialog.isShowing())
    	{
    		// The handler is detached and attached again, and one S2 request is sent to restart
    		// the chain stopped in onPause or by the menu.
    		mBluetoothService.stopReadEvents();
    		mBluetoothService.setReadEvents(ReadHandler);

    		DataSend2();
    	}


	}


//Menu
public boolean onCreateOptionsMenu(Menu menu)
{
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
}

public boolean onOptionsItemSelected(MenuItem menuItem)
{
	super.onOptionsItemSelected(menuItem);
	MenuSelect(menuItem.getItemId());
	return true;
}


//Intent
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
	super.onActivityResult(requestCode, resultCode, data);

	switch( requestCode )
	{
		// The file-save screen is also started with request code 1, so its result lands in this
		// branch too.
		case REQUEST_CONNECT_DEVICE_SECURE:	if (resultCode == Activity.RESULT_OK)
            									connectDevice(data, true);
			break;

		// Any other result code is treated as a menu item id, so a child screen can trigger, for
		// example, a disconnect by returning that id.
		default:MenuSelect(resultCode);
	}
}

public boolean onPrepareOptionsMenu(Menu menu)
{
	super.onPrepareOptionsMenu(menu);

	menu.findItem(R.id.menu_01).setVisible(false);

	// Opening the menu stops live polling; only onResume sends the S2 request that restarts it.
	DispFlg = false;

	return true;
}


    // Request Bluetooth to be enabled if it is off
    private void requestBluetoothFeature()
    {
        if(mBluetoothAdapter.isEnabled()) return;

        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLEBLUETOOTH);

    }

    // Permission request processing
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermission() {

		// Request Permissions
		ArrayList<String> reqPermissions = new ArrayList<String>();

		if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			reqPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}

		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			reqPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		// Only permissions not yet held are requested; the answer arrives in
		// onRequestPermissionsResult under REQUEST_MULTI_PERMISSIONS.
		if (!reqPermissions.isEmpty()) {
			requestPermissions(reqPermissions.toArray(new String[reqPermissions.size()]),
					REQUEST_MULTI_PERMISSIONS);
		}

    }

    // Confirm a permission
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_MULTI_PERMISSIONS:
				// Quit if a required permission was not granted.
				if (grantResults.length == 0) { // is for the cancellation.
					break;
				}
				// A denial of either location or storage access shows a message and closes the
				// activity before the directory setup below.
				for (int i = 0; i < permissions.length; i++) {

					if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(this, R.string.location_is_not_working,
									Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
					}

					if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
							Toast.makeText(this, R.string.fileaccess_is_not_working,
									Toast.LENGTH_SHORT).show();
							finish();
							return;
						}
					}
				}

				// Storage access is granted at this point, so the log folder can be created if the
				// call in onCreate could not create it.
				SetupDirectory();

				break;
		}
	}

    // Processing of Menu selection
    private void MenuSelect(Integer item)
    {
	    switch(item)
	    {
 		case R.id.menu_connect:		
									Intent serverIntent = new Intent(getApplicationContext(), DeviceListActivity.class);
									startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
									break;

		case R.id.menu_disconnect:	
									// The flag is cleared first so ReadHandler sends no new
									// request; the thread then waits 100 ms on the UI thread
									// before read events are stopped and the link is closed.
									DispFlg = false;
					         		try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
					         		if(mBluetoothService  != null) mBluetoothService.stopReadEvents();
									if(mBluetoothService  != null) mBluetoothService.DisConnect();
					         		setStatus(null);
									setDisplay();
									setMeter();
									break;

        case R.id.menu_02:
		                    Intent intent1 = new Intent(getApplicationContext(), OnbeetActivity.class);
                            startActivityForResult(intent1, 10);
                            break;

	    case R.id.menu_03:
		                    Intent intent2 = new Intent(getApplicationContext(), InitActivity.class);
                            startActivityForResult(intent2, 10);
                            break;

        case R.id.menu_04:
		                    Intent intent3 = new Intent(getApplicationContext(), IgnitionActivity.class);
                            startActivityForResult(intent3, 10);
                            break;

	    case R.id.menu_05:
		                    Intent intent4 = new Intent(getApplicationContext(), InjectionActivity.class);
                            startActivityForResult(intent4, 10);
                            break;

	    case R.id.menu_06:
		                    Intent intent5 = new Intent(getApplicationContext(), ECUwriteActivity.class);
                            startActivityForResult(intent5, 10);
                            break;

        case R.id.menu_99:
					         DispFlg = false;
					         try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
					         if(mBluetoothService  != null)
					         {
					        	 mBluetoothService.stopReadEvents();
					        	 mBluetoothService.DisConnect();
					         }
			                 // Exit follows the same order as disconnect: stop polling, wait, stop
			                 // read events, disconnect, then finish.
			                 finish();
			                 break;
        case R.id.menu_filesave:
		                   
			                    Intent intent10 = new Intent(getApplicationContext(), FileSaveActivity.class);
                                startActivityForResult(intent10, 1);
                                break;
		default:
			break;

        }

	}


    // Connect to the device chosen in the device list
	private void connectDevice(Intent data, boolean secure)
	{

		// A second selection while connected is ignored, so a live link is never replaced.
		if (mBluetoothService.State == BluetoothService.STATE_CONNECTED) return;

        // mHandler, passed to Connect, later receives the connected or not-connected state and
        // updates this subtitle.
        setStatus(R.string.title_connecting);
    	// Get the device MAC address
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBluetoothService.Connect(device, mHandler);
	}

	private void setupBluetooth()
	{
        mBluetoothService = new BluetoothService(this);

        // The service is also stored on the application object, which outlives this activity.
        Global.BluetoothService = mBluetoothService;

        //Initialize for sending out buffer
        mOutStringBuffer = new StringBuffer("");
	}


    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler()
    {
	        @Override
	        public void handleMessage(Message msg)
	        {
	            switch (msg.what)
	            {
	                // The settings read starts on every connect message; a failed connect clears
	                // the subtitle. The meters are redrawn for every message type.
	                case BluetoothService.STATE_CONNECTED:
	                    setStatus(getString(R.string.title_connected_to, mBluetoothService.ConnectedDeviceName));

						//初回のみECUから設定値
						new SettingDataRead().execute(0);
	                    break;

	                case BluetoothService.STATE_NOTCONNECTED:
	                    // Clear the subtitle
	                    setStatus(null);
	                    break;
	            }

	            // The meters are redrawn with lit or dark panels according to the service state at
	            // this moment.
	            setMeter();

	        }
    };



	//Set Titlebar
	private final void setStatus(int resId) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(resId);
	}

	private final void setStatus(CharSequence subTitle) {
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setSubtitle(subTitle);
	}

    //meter
	private void setMeter()
	{
		if (mBluetoothService.State == BluetoothService.STATE_CONNECTED)
		{
			float Angle1,Angle2,f;

			// The tacho sweeps 300 degrees over 0 to 15000 rpm, so 7500 rpm gives 150 degrees.
			Angle1 = (Global.Rpm / 15000.0f) * 300.0f;

			matrix.reset();
			// The needle bitmap is first placed at (207, 190) dp and then turned about the gauge
			// centre (225, 225) dp of the 450 dp bitmap.
			matrix.postTranslate(207 * DisplayDensity,190 * DisplayDensity);
			matrix.postRotate(Angle1, 225 * DisplayDensity, 225 * DisplayDensity);

			// The panel is drawn first so that the warm-up lamp, the text and the needle land on
			// top of it.
			cvTacho.drawBitmap(TachoPanel, 0, 0, paint);

			if(Global.TempAdj==0)
			cvTacho.drawBitmap(AutoWarmup_Off, 150 * DisplayDensity, 130 * DisplayDensity, paint);
			else
			cvTacho.drawBitmap(AutoWarmup, 150 * DisplayDensity, 130 * DisplayDensity, paint);

			// The colour is reset on every redraw because the disconnected branch leaves the
			// shared paint dark grey.
			paint.setColor(Color.WHITE);

			cvTacho.drawText(Global.Rpm + "rpm", 310 * DisplayDensity, 290 * DisplayDensity, paint);

            cvTacho.drawBitmap(Hari, matrix, paint);

			TachoMeter.setImageBitmap(bmpTacho);

			//------------------------

			f = Global.LoadRange[11] - Global.LoadRange[1];

			// Vac is mapped between LoadRange[1] and LoadRange[11] onto 60 to 260 degrees; for
			// example, with the range 100 to 600, a Vac of 350 gives 250/500 × 200 + 60 = 160
			// degrees. f is a float, so equal range ends divide by zero without an exception.
			Angle2 = ((Global.Vac - Global.LoadRange[1]) / f) * 200.0f + 60.0f;

			matrix.reset();
			matrix.postTranslate(207 * DisplayDensity,190 * DisplayDensity);
			matrix.postRotate(Angle2, 225 * DisplayDensity, 225 * DisplayDensity);

			cvLoad.drawBitmap(LoadPanel, 0, 0, paint);

			paint.setColor(Color.WHITE);

			cvLoad.drawText(String.valueOf(Global.Vac), 260 * DisplayDensity, 290 * DisplayDensity, paint);

            cvLoad.drawBitmap(Hari, matrix, paint);

			LoadMeter.setImageBitmap(bmpLoad);
		}
        else
		{
            // Disconnected, both needles use rotation 0 with the dark bitmaps, and both readouts
            // show zero in dark grey.
            matrix.reset();
            matrix.postTranslate(207 * DisplayDensity,190 * DisplayDensity);
            matrix.postRotate(0, 225 * DisplayDensity, 225 * DisplayDensity);

            cvTacho.drawBitmap(TachoPanel_Off, 0, 0, paint);
			cvTacho.drawBitmap(AutoWarmup_Off, 150 * DisplayDensity, 130 * DisplayDensity, paint);

            paint.setColor(Color.DKGRAY);

            cvTacho.drawText("0rpm", 310 * DisplayDensity, 290 * DisplayDensity, paint);

            cvTacho.drawBitmap(Hari_Off, matrix, paint);

            TachoMeter.setImageBitmap(bmpTacho);

            //------------------------

			cvLoad.drawBitmap(LoadPanel_Off, 0, 0, paint);

			paint.setColor(Color.DKGRAY);

			cvLoad.drawText("0", 260 * DisplayDensity, 290 * DisplayDensity, paint);

            cvLoad.drawBitmap(Hari_Off, matrix, paint);

			LoadMeter.setImageBitmap(bmpLoad);

		}

    }

	private void setDisplay()
	{
		if (mBluetoothService.State == BluetoothService.STATE_CONNECTED)
		{

            IT01.setText(Global.TempValue + "℃");
            IT02.setText(Global.TempAdj+ "%");
            // Kak is held in tenths of a degree, so 125 shows as BTDC12.5.
            IT04.setText("BTDC"+(float)Global.Kak/10);
            IT05.setText(Global.InjectTime + "μs");
            IT06.setText(Global.PumpOnDuty + "%");
            // The raw Vlt value is divided by 61 and shown with one decimal; for example, 854
            // gives 14.0V.
            IT07.setText(String.format( "%.1f", (float)Global.Vlt /61) + "V");
            IT08.setText(Global.AtmValue + "hPa");
		}
		else
		{
            IT01.setText("");
            IT02.setText("");
            IT04.setText("");
            IT05.setText("");
            IT06.setText("");
            IT07.setText("");
            IT08.setText("");
		}

	}

	private void DataSend1(int pos)
	{
		SendBuf1[0] = (byte)'S';
		SendBuf1[1] = (byte)'1';
		// The position goes into the bytes between index 2 and the 'E' at index 6, using the
		// Globals helper.
		Global.ShortToBuf(SendBuf1,2,pos);
		SendBuf1[6] = (byte)'E';
		mBluetoothService.Write(SendBuf1);

	}

	private void DataSend2()
	{
		// The reply to this frame has '2' as its second byte, which is how ReadHandler picks it
		// out.
		SendBuf2[0] = (byte)'S';
		SendBuf2[1] = (byte)'2';
		SendBuf2[2] = (byte)'E';
		mBluetoothService.Write(SendBuf2);
	}

	//ECU情報の読み込み
	private void SettingDataRead() {

		// The reply's position field starts at index 2, and its data starts 4 bytes later, at
		// index 6.
		int j=2;
		int n;

		n = Global.BufToShort(ReadBuf,j);

		// A negative position, or one whose 32 bytes would run past SDataWork, leaves the reply
		// unused.
		if (n < 0 || n * 2 + 32 > Global.SDataWork.length) {
			return;
		}

		j+=4;

		// 32 reply bytes go to SDataWork starting at twice the position; for example, position 16
		// fills indices 32 to 63.
		for(int k=n*2;k<n*2+32;k++)
		{
			Global.SDataWork[k] = ReadBuf[j];
			j++;
		}
	}

	private void DataRead()
	{

		// The fast values are parsed from fixed offsets on every live reply and shown on the
		// gauges at once.
		Global.Vac = Global.BufToShort(ReadBuf,6);
		Global.Rpm = Global.BufToShort(ReadBuf,14);
		// The angle is stored as 500 minus the raw value; for example, raw 375 gives 125, which
		// shows as BTDC12.5.
		Global.Kak = 500 - Global.BufToShort(ReadBuf,18);
		Global.InjectTime = Global.BufToShort(ReadBuf,22);
		LogCnt = Global.BufToByte(ReadBuf, 34);
		Global.AtmValue = Global.BufToShort(ReadBuf, 36);

		setMeter();

		// The text-field values are parsed only when the counter is 0, on one reply in five.
		if(DispCnt==0)
		{
			Global.Vol = Global.BufToShort(ReadBuf, 2);
			Global.Vlt = Global.BufToShort(ReadBuf, 10);
			Global.PumpOnDuty = Global.BufToByte(ReadBuf, 26);
			Global.TempValue = Global.BufToByte(ReadBuf, 28);
			Global.TempAdj = Global.BufToShort(ReadBuf, 30);

			setDisplay();
		}

		// Counts 0, 1, 2, 3, 4, then back to 0.
		DispCnt++;
		if(DispCnt==5)
			DispCnt=0;

		// The row uses the values held at this moment, including the slow fields from the last
		// time they were refreshed.
		if(LogFlg==true)
		{
			LogWrite();
		}
	}

	private void SetupDirectory()
	{
		// Create
		File dir = new File(Environment.getExternalStorageDirectory(),"SP_TDCLOG");

		if(!dir.exists())
		{
			dir.mkdir();
		}

		// The path is kept even if mkdir fails; opening a log there then throws in onClick, which
		// turns logging back off.
		FolderName = dir.getPath();
	}

	private void LogWrite()
	{
		String str="";

		// Replies whose counter byte is 0 add no row.
		if(LogCnt==0)
			return;

		// The column order matches the header written when the log is opened: rpm, angle in
		// degrees, injection time, Vac, atmosphere, temperature, warm-up, counter.
		str +=  String.valueOf(Global.Rpm);
		str += ",";
		str += String.valueOf((float)Global.Kak/10);
		str += ",";
		str += String.valueOf(Global.InjectTime);
		str += ",";
		str += String.valueOf(Global.Vac);
		str += ",";
		str += String.valueOf(Global.AtmValue);
		str += ",";
		str += String.valueOf(Global.TempValue);
		str += ",";
		str += String.valueOf(Global.TempAdj);
		str += ",";
		str += String.valueOf(LogCnt);

		try {
			LogFileBuf.write(str);
			LogFileBuf.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId())
    	{

		case R.id.main_btn01:

			// The first press opens a new CSV file and writes its header; the next press closes
			// it.
			if(LogFlg == false) {
				btn01.setText("STOP LOG");
				btn01.setTextColor(Color.RED);

				LogFlg = true;

				//Open File
				String str;
				// LogFileが存在しない場合は新規作成

				str = "";
				str += FolderName;
				str += "/LOG";
				// The name joins the date and the hour and minute; FileWriter(String) truncates an
				// existing file, so two logs started in the same minute share one path.
				str += DateFormat.format("yyyyMMdd", Calendar.getInstance()).toString();
				str += DateFormat.format("kkmm", Calendar.getInstance()).toString();
				str += ".csv";

				LogFilePath = str;

				try {
					// On failure the button and flag go back to the stopped state, so LogWrite
					// never runs without an open writer.
					LogFile = new FileWriter(str);
				} catch (IOException e) {
					e.printStackTrace();
					// No log without its file: the button goes back and says why.
					btn01.setText("START LOG");
					btn01.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
					LogFlg = false;
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
					break;
				}

				// Rows are buffered and only reach the file on flush or close, both done when
				// logging stops or in onDestroy.
				LogFileBuf = new BufferedWriter(LogFile);

				//HEADER
				str = "";
				str += "RPM";
				str += ",";
				str += "BTDC";
				str += ",";
				str += "InjectTime";
				str += ",";
				str += "VC";
				str += ",";
				str += "ATM";
				str += ",";
				str += "TEMP";
				str += ",";
				str += "WARMUP";
				str += ",";
				str += "CNT";

				try {
					LogFileBuf.write(str);
					LogFileBuf.newLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				btn01.setText("START LOG");
				btn01.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
				LogFlg = false;

				//Close File
				try {
					// Flush and close run before the media scan, so the scanned file is complete.
					LogFileBuf.flush();
					LogFileBuf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				//Scan media
				String[] flist = {LogFilePath};
				// Scanning the path makes the finished log visible to other apps and to USB file
				// access.
				MediaScannerConnection.scanFile(getApplicationContext(), flist, null, null);

			}

			break;

		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A log still running when the app closes is written out and closed.
		if (LogFlg) {
			try {
				LogFileBuf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the one-time settings read: the dialog shows on the UI thread, the S1 requests run on a
	 * background thread, and live polling starts when it ends.
	 */
	private class SettingDataRead extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Show progress dialog before reading the settings
			pDialog.show();
		}


		@Override
		protected Integer doInBackground(Integer... args) {

			// Each step sends one request, reads one reply into ReadBuf, stores it, then pauses 10
			// ms; 80 steps cover positions 0 to 1264.
			for(DataPos=0;DataPos<(80*16);)
			{
				DataSend1(DataPos);
				// Reads the reply directly rather than through ReadHandler, which is not attached
				// until onPostExecute.
				mBluetoothService.Read(ReadBuf);
				SettingDataRead();

				try {Thread.sleep(10);} catch (InterruptedException e) {e.printStackTrace();}

				// Reports the end of the chunk just read, so the bar reaches 1280 on the last
				// step.
				publishProgress(DataPos+16);

				DataPos += 16;

			}

			return 0;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// setting progress percentage
			pDialog.setProgress(progress[0]);
		}


		@Override
		protected void onPostExecute(Integer result) {

			Global.GetSendSettingData();

			pDialog.dismiss();

			// Attaching ReadHandler and sending one S2 request starts the live request/reply
			// chain.
			mBluetoothService.setReadEvents(ReadHandler);
			DataSend2();

		}

	}

	//BlueTooth先行割込データ受信(ECU接続状態のみ)
	private final Handler ReadHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {

                case BluetoothService.STATE_READ:
					// The received bytes are copied into the shared ReadBuf before its second byte
					// is checked.
					mBluetoothService.GetBuffer(ReadBuf);
					// Only live-data replies are parsed; any other reply sends no new request, so
					// the chain stops there.
					if(ReadBuf[1]=='2')
					{
						DataRead();

					// The next request goes out only while connected and while DispFlg is set, so
					// at most one S2 request is outstanding.
					if(mBluetoothService.State == BluetoothService.STATE_CONNECTED) {
						if (DispFlg) {
							DataSend2();
						}
					}
					}


					break;

            }

        }
    };


}
