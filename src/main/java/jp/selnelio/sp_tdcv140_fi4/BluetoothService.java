package jp.selnelio.sp_tdcv140_fi4;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {
	
	/**
	 * Standard Serial Port Profile UUID, so the remote device must offer an SPP RFCOMM service.
	 */
	private static final UUID MY_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public String ConnectedDeviceName = null;
	private ConnectThread mConnectThread;
	private ReadEventThread mReadEventThread;
	private OutputStream mmOutStream;
	private InputStream mmInStream;
	private byte[] ReadBuf = new byte[128];
	private int ReadBytes;
	private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice;
	private volatile boolean ReadEventRun;
	private volatile boolean SendFlg = false;
	private Handler ConnectHandler;
	private Handler ReadEventHandler;
	
	public static final int STATE_NONE = 0;       // We're doing nothing
    public static final int STATE_CONNECTED = 1;	// now connected to a remote device
    public static final int STATE_NOTCONNECTED = 2;
    public static final int STATE_READ = 3;
    public static final int STATE_READERROR = 4;
	
	public int State = STATE_NONE;
	
	public int ReadCnt = 0;
	public int ReadCntMax1;
	public int ReadCntMax2;
	
	public BluetoothService(Context context) {
		
		
	}
	
	/**
	 * Starts an asynchronous connect, and the outcome arrives on the handler as STATE_CONNECTED or
	 * STATE_NOTCONNECTED. Returns false only when there is no adapter. It returns true without
	 * starting anything if a connect is already running or State is not STATE_NONE.
	 */
	public boolean Connect(BluetoothDevice device, Handler handler)
	{
		mmDevice = device;
		ConnectHandler = handler;
		
		if (mAdapter == null)
			return false;
		
		if (mConnectThread != null)
			return true;
			
		if (State != STATE_NONE)
			return true;
		
		mConnectThread = new ConnectThread();
		mConnectThread.start();
		
		return true;
	}

	
	/**
	 * Returns false if not connected or the write fails. On success it sets SendFlg, which
	 * DisConnect waits on until a Read clears it.
	 */
	public synchronized boolean Write(byte[] buff)
	{
		if (State != BluetoothService.STATE_CONNECTED)
			return false;
		
		try {
			mmOutStream.write(buff);
		} catch (IOException e) {
			return false;
		}
		
		SendFlg = true;
		
		return true;
	}
	
	
	/**
	 * Spins on available() until at least one byte is there, so it blocks the caller until a reply
	 * arrives. Returns the byte count, or STATE_NONE (0) on an IOException, so 0 means failure; a
	 * failed read clears SendFlg too, as no reply will come.
	 */
	public int Read(byte[] buff)
	{
		int cnt;
		
		try {
			while(true) {
				cnt = mmInStream.available();
				if (cnt > 0) {
					break;
				}
			}
		} catch (IOException e) {
			SendFlg = false;
			return STATE_NONE;
		}
		
		try {
			cnt = mmInStream.read(buff);
		} catch (IOException e) {
			SendFlg = false;
			return STATE_NONE;
		}
		
		SendFlg = false;
		
		return cnt;
	}
	
	/**
	 * Copies the bytes from the last event-driven read; buf must hold at least ReadBytes bytes, up
	 * to 128.
	 */
	public int GetBuffer(byte[] buf)
	{
		for (int i = 0; i < ReadBytes; i++) {
			buf[i] = ReadBuf[i];
		}
		
		return ReadBytes;
	}
	
	public boolean setReadEvents(Handler handler)
	{
		
		ReadCnt = 0;
		
		if (mReadEventThread != null)
			stopReadEvents();
		
		ReadEventHandler = handler;
		
		ReadEventRun = true;
		mReadEventThread = new ReadEventThread();
		mReadEventThread.start();
		
		return true;
	}


	/**
	 * Handshake with ReadEventThread: clear the flag, then wait until the thread sets it back to
	 * true on exit, or has already ended after a read error.
	 */
	public boolean stopReadEvents()
	{
		if (mReadEventThread == null)
			return true;
		
		synchronized (this) {
			ReadEventRun = false;
		}
		
		// wait until the read thread sets the flag back on exit
		while (ReadEventRun == false && mReadEventThread.isAlive()) {
			;
		}
		// Leave the flag false once the thread has finished.
		ReadEventRun = false;
		
		mReadEventThread = null;
		
		return true;
	}
	
		
	/**
	 * Waits until a Read has consumed the reply to the last Write, or failed, then stops the read
	 * events and closes the socket.
	 */
	public boolean DisConnect()
	{
		while (SendFlg == true) {
			;
		}
		
		if (mReadEventThread != null) {
			stopReadEvents();
			mReadEventThread = null;
		}
		
		try {
			if (mmSocket != null) {
				mmSocket.close();
			}
		} catch (IOException e) {
			return false;
		}
		
		State = STATE_NONE;
		
		return true;
	}
	
	/**
	 * Polls the stream and stores each read in ReadBuf/ReadBytes, then posts STATE_READ; the
	 * handler fetches the data with GetBuffer.
	 */
	private class ReadEventThread extends Thread
	{
		@Override
		public void run() {
			int cnt;
			
			while(ReadEventRun) {
				synchronized (this) {
					try {
						cnt = mmInStream.available();
					} catch (IOException e) {
						SendFlg = false;
						ReadEventHandler.obtainMessage(BluetoothService.STATE_READERROR).sendToTarget();
				        break;
					}
					
					if (cnt > 0) {
						
						ReadBytes = Read(ReadBuf);
						ReadEventHandler.obtainMessage(BluetoothService.STATE_READ).sendToTarget();
			        }
				}
			}
			
			// Signals stopReadEvents that this thread has left its loop.
			ReadEventRun = true;
			
			return;
		}
		
	}
	
	/**
	 * Every failure path posts STATE_NOTCONNECTED and clears mConnectThread so Connect can be
	 * called again.
	 */
	private class ConnectThread extends Thread
	{

		public ConnectThread() {
			
		}
		
		@Override
		public void run() {
			BluetoothSocket mySocket;
			
			try {
				mySocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID_SECURE);
			} catch (IOException e) {
				ConnectHandler.obtainMessage(STATE_NOTCONNECTED).sendToTarget();
				synchronized (BluetoothService.this) {
					mConnectThread = null;
				}
				return;			
				}
				
			mmSocket = mySocket;

			// Discovery slows down an RFCOMM connect, so it is cancelled first.
			mAdapter.cancelDiscovery();
			
			try {
				mmSocket.connect();
			} catch (IOException e) {
				try {
					mmSocket.close();
				} catch (IOException e2) {
				}
				ConnectHandler.obtainMessage(STATE_NOTCONNECTED).sendToTarget();
				
				synchronized (BluetoothService.this) {
					mConnectThread = null;
				}
				
				return;
				
			}
			
			InputStream tmpIn;
			OutputStream tmpOut;
		
			try {
				tmpIn = mmSocket.getInputStream();
				tmpOut = mmSocket.getOutputStream();
			} catch (IOException e) {
				try {
					mmSocket.close();
				} catch (IOException e2) {
				}
				ConnectHandler.obtainMessage(STATE_NOTCONNECTED).sendToTarget();
				
				synchronized (BluetoothService.this) {
					mConnectThread = null;
				}
				
				return;
				
			}
		
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		
			ConnectedDeviceName = mmDevice.getName();
			// State is set before the message, so the handler can write at once.
			State = STATE_CONNECTED;
			ConnectHandler.obtainMessage(STATE_CONNECTED).sendToTarget();
			
			synchronized (BluetoothService.this) {
				mConnectThread = null;
			}
		}
		
	}
	
}
