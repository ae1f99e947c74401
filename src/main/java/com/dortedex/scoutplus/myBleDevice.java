/*
 * Manages one Bluetooth LE peripheral described by a name/address/type string: a self-reposting
 * Runnable on a shared Handler keeps connecting, and once services are discovered, configuration
 * steps for the device type are queued on writeQueue. Every read, characteristic-write and
 * descriptor-write completion calls writeQueue.issue(). Notifications and reads become Handler
 * messages: RSSI (3), temperatures (4), key state (5), battery (6) and alerts (100, 200). For type
 * 0 each target temperature feeds a sliding-sum analysis that raises an alert when the sum of the
 * last para1 readings beats the sum para1 readings earlier by more than para3, then holds off for
 * para2 ms. The owner calls onResume to start connecting, onPause to stop retries and onDestroy to
 * release the GATT.
 */
package com.dortedex.scoutplus;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * myBleDevice
 * 
 * The device descriptor passed to the constructor has the form
 * name/address/type[,para0*10[,para1[,para2 in s[,para3[,battery level]]]]]
 */
@SuppressLint("DefaultLocale")
public class myBleDevice {	
	/**
	 * Static fields, so each constructor overwrites context, handler and adapter for every
	 * instance; all devices post to the handler passed last.
	 */
	private static Context context;
	private static Handler handler ;
	private static BluetoothAdapter mBluetoothAdapter;
	/**
	 * Resolved from the address in the constructor, or lazily in connect() if still null.
	 */
	private BluetoothDevice mBtDevice;
	private String bleName;
	private String bleAddress;
	private int bleType;
	/**
	 * Set from outside and copied into alert messages 100 and 200.
	 */
	private int actID;
	
	private static final short OAD_CONN_MIN_INTERVAL	= (400);  // 400 ticks = 500ms
	private static final short OAD_CONN_MAX_INTERVAL	= OAD_CONN_MIN_INTERVAL;
	private static final short OAD_SUPERVISION_TIMEOUT 	= (800);

	
	/**
	 * Current GATT client, null before the first connect and after onDestroy. Queued runnables
	 * from write(), notify() and readBattery() read this field when they run, not when queued.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * Set true only by updateRssi and DiggestCharacteristicChange. Set false by every connection
	 * state change except a duplicate connect, and at the start of each RSSI callback.
	 */
	private boolean connected;
    /**
     * Always twice para1: the first half holds readings, the second half running sums.
     */
    private int bufferLength;
	/**
	 * Stored as a tenth of the descriptor field, e.g. 900 becomes 90; getPara multiplies it back
	 * by 10.
	 */
	private int para0 = 90;
	private int para1 = 5;      // buffer size
	/**
	 * Hold-off after an alert, in ms; the descriptor gives seconds, so 10 becomes 10000.
	 */
	private int para2 = 10*1000;// ms 
	/**
	 * Threshold on the rise of the window sum that triggers an alert.
	 */
	private float para3 = 2.0f;
	private int mBatteryLevel = 99;
	/**
	 * Starts positive so the first successful RSSI read sends status message 3; updateRssi sends
	 * it only while the stored value is above 0.
	 */
	private int mRssi = 1;
	/**
	 * Gates connect() and the Reconnect loop; cleared on the first connected event, set again on
	 * disconnect or status 8.
	 */
	private boolean Reconnecting = true;
	private double si = 0;
	/**
	 * Default length 10 until init_buffer sizes it to 2 * para1 for type 0 devices.
	 */
	private double buffer[] = new double[10];
	private int dataIndex = 0;
	/**
	 * 0 while the buffer is still filling; after that, the earliest time in ms at which another
	 * alert may fire.
	 */
	private long AnalysisTime = 0;
	
	/**
	 * Serializes GATT operations; each helper wraps its call in a Runnable and queues it here.
	 */
	private WriteQueue writeQueue = new WriteQueue();
	
	/**
	 * Compared with Arrays.equals against the value read back after a write to UUID_BLT_COMPOUND;
	 * writeLED tests only identity with colorK.
	 */
	public static final byte[] colorR = new byte[]{(byte) (0xF0),0x00,0x00,(byte) (0xF0)};
	public static final byte[] colorG = new byte[]{0x00,(byte) (0xF0),0x00,(byte) (0xF0)};
	public static final byte[] colorB = new byte[]{0x00,0x00,(byte) (0xF0),(byte) (0xF0)};
	public static final byte[] colorC = new byte[]{0x00,(byte) (0xF0),(byte) (0xF0),(byte) (0xF0)};
	public static final byte[] colorM = new byte[]{(byte) (0xF0),0x00,(byte) (0xF0),(byte) (0xF0)};
	public static final byte[] colorY = new byte[]{(byte) (0xF0),(byte) (0xF0),0x00,(byte) (0xF0)};
	public static final byte[] colorK = new byte[]{0x00,0x00,0x00,0x00};
	public static final byte[] colorW = new byte[]{(byte) (0xF0),(byte) (0xF0),(byte) (0xF0),(byte) (0xF0)};
	

	
		
	
	private static final UUID UUID_IRT_SERV = UUID.fromString("f000aa00-0451-4000-b000-000000000000"); // service uuid
	private static final UUID UUID_IRT_DATA = UUID.fromString("f000aa01-0451-4000-b000-000000000000"); // data characteristic uuid
	private static final UUID UUID_IRT_CONF = UUID.fromString("f000aa02-0451-4000-b000-000000000000"); // configuration characteristic uuid
	private static final UUID UUID_IRT_PERI = UUID.fromString("f000aa03-0451-4000-b000-000000000000"); // period characteristic uuid ( = Data Sample Rate)
	/**
	 * Standard Client Characteristic Configuration descriptor, written by notify() to switch
	 * notifications on or off.
	 */
	private static final UUID UUID_CCC  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb") ;
	
	private static final UUID UUID_CON_SERV = UUID.fromString("f000CCC0-0451-4000-b000-000000000000"); // service uuid
	private static final UUID UUID_CON_CON2 = UUID.fromString("f000CCC2-0451-4000-b000-000000000000"); // configuration characteristic uuid
	
	/**
	 * Standard Battery Service and Battery Level characteristic; the level is read as one unsigned
	 * byte.
	 */
	private static final UUID UUID_BAT_SERV = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"); // service uuid
	private static final UUID UUID_BAT_DATA = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"); // data characteristic uuid
	
	private static final UUID UUID_KEY_SERV = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"); // service uuid
	private static final UUID UUID_KEY_DATA = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"); // data characteristic uuid
	
	private static final UUID UUID_BP_SERV = UUID.fromString("0000f110-0000-1000-8000-00805f9b34fb");   // service uuid
	private static final UUID UUID_BP_CONFIG = UUID.fromString("0000f111-0000-1000-8000-00805f9b34fb"); // configuration characteristic  
	
	private static final UUID UUID_BLT_SERV = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb")  ; // service uuid
	private static final UUID UUID_BLT_COMPOUND = UUID.fromString("0000ffb5-0000-1000-8000-00805f9b34fb"); // data characteristic uuid    
	

	/**
	 * Example: "tag/AA:BB:CC:DD:EE:FF/0,900,5,10,2.0,80" gives type 0, para0 90, para1 5, para2
	 * 10000 ms, para3 2.0 and battery 80.
	 */
	public myBleDevice(
			String bleDeviceInfo, Context appContext,Handler messagehandler,BluetoothAdapter mBTAdapter
			) {
		
		context = appContext;
		handler = messagehandler;
		
		// parsing device's name, address, type, parameters
		String[] tmp = bleDeviceInfo.split("/"); 
		bleName = tmp[0];
		bleAddress = tmp[1]; 
		String[] para = tmp[2].split(",");
		 
		// Cases fall through on purpose, so six fields set all values and fewer fields leave the
		// later ones at their defaults; the type is always the first field.
		switch(para.length){
		  case 6:
			mBatteryLevel = Integer.valueOf(para[5]);		  
		  case 5:
			para3 = Float.valueOf(para[4]);  
		  case 4:
			para2 = Integer.valueOf(para[3])*1000;
		  case 3:
			para1 = Integer.valueOf(para[2]);
		  case 2:
			para0 = Integer.valueOf(para[1])/10;
		  case 1:
			bleType = Integer.valueOf(para[0]);
		
		  // Inside case 1, so only descriptors with one to six comma fields get the device, buffer
		  // and Runnables set up; more fields leave Reconnect and checkRssi null.
		  mBluetoothAdapter = mBTAdapter;
		  if( mBluetoothAdapter != null){
		      if ( !bleAddress.isEmpty() )
		    	   mBtDevice = mBluetoothAdapter.getRemoteDevice(bleAddress);
		      
		      // Only type 0 uses the analysis buffer; it is sized from para1 as just parsed.
		      if(bleType == 0)
		    	   init_buffer(para1); 
		      
		      // Removes any pending copy of itself first, so at most one retry chain stays posted;
		      // it keeps reposting every 3 s until Reconnecting is cleared.
		      Reconnect = new Runnable() {
					@Override
					public void run() {
						handler.removeCallbacks(Reconnect);
						connect(bleAddress);
						if(Reconnecting) handler.postDelayed(this, 3000);	
					}
		      }; 
		      // One-shot read; the result goes to onReadRemoteRssi, and updateRssi posts this
		      // again after 10 minutes.
		      checkRssi = new Runnable() {
					@Override
					public void run() {
						handler.removeCallbacks(checkRssi);
						if(mBluetoothGatt!=null) mBluetoothGatt.readRemoteRssi();	
					}
		      }; 
		  }				
		  break;
		}
		
		
				   
	}
	
	
	
	/**
	 * Reconnecting must be set before posting, because connect() does nothing while it is false.
	 */
	public void onResume(){
		Reconnecting = true;
		// connect
	    handler.post(Reconnect);
	}
	
	/**
	 * Leaves Reconnecting as it is, so a later disconnect callback still posts Reconnect.
	 */
	public void onPause(){  
	    handler.removeCallbacks(Reconnect); // stop to connect
	    handler.removeCallbacks(checkRssi);
	}
	
	/**
	 * Clearing Reconnecting first keeps a Reconnect that is already running from opening a new
	 * GATT, and the flush leaves the sensor-off write as the only queued operation.
	 */
	public void onDestroy(){
		Reconnecting = false;
		writeQueue.flush();
		handler.removeCallbacks(Reconnect);
		if (mBluetoothGatt != null){
			write(UUID_IRT_SERV, UUID_IRT_CONF, new byte[]{0x00});
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		
	}


	// Reconnect retries the connection every 3s, checkRssi reads the remote RSSI
	private Runnable Reconnect,checkRssi;   
	
	//  ********************  Call-Back Functions ************************
	/**
	 * 此方法为BlueTooth Device所用到的Call Back
	 * 当有任何的动作如：read/write/recognize/connect/disconnect/notify/change/
	 * 都会做出相对应的决定或动作
	 */
	private final BluetoothGattCallback btCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			// Every branch below except a duplicate connect ends by marking the device offline.
			super.onConnectionStateChange(gatt, status, newState);
			
			Log.e("connect", "BluetoothGattCallback" );
			//*******************   disconnect, reconnect **************************
			if(status == 8){
				// Status 8 replaces any pending retry with a new chain starting in 3 s.
				Log.e("connect", "status==8");
				Reconnecting = true;
				handler.removeCallbacks(Reconnect);
				handler.postDelayed(Reconnect, 3000);
			}else if (status != BluetoothGatt.GATT_SUCCESS) {
				// Any other failure posts no Reconnect here.
				Log.e("connect", "裝置連線錯誤 ---");
				Log.d("BTLE", "getBTCallbackDevice: GATT connector error ");
				mBluetoothAdapter.startDiscovery(); // to find out new Devices again
				
		    }else 
		    	switch (newState) {
					case android.bluetooth.BluetoothProfile.STATE_CONNECTED:
						Log.e("connect", "STATE_CONNECTED");
						// A connected event while Reconnecting is already false returns early, so
						// services are discovered only once per connection and connected is left
						// unchanged.
						handler.removeCallbacks(Reconnect);
						if(!Reconnecting) return;
						Reconnecting = false;
						
						// Stale queued operations from the previous link are dropped before
						// discovery.
						writeQueue.flush();
						gatt.discoverServices();
						break;
					case android.bluetooth.BluetoothProfile.STATE_DISCONNECTED:
						Log.e("connect", "裝置離線 ---Reconnect");
						writeQueue.flush();
						Reconnecting = true;
						// Not preceded by removeCallbacks; the Reconnect run removes duplicates
						// itself.
						handler.postDelayed(Reconnect, 6000);	
						break;
					case android.bluetooth.BluetoothProfile.STATE_DISCONNECTING:
						break;
					case android.bluetooth.BluetoothProfile.STATE_CONNECTING:
						break;
				}
		    	
		    
		    connected = false;
		}
		
		

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			super.onServicesDiscovered(gatt, status);
			// On failure nothing is configured and the link stays up unconfigured.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				writeQueue.flush();
				ConfigureGattService(gatt);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			// Notifications share the same handling as successful reads.
			DiggestCharacteristicChange(characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			// issue() runs before the status check, so a failed read still advances the queue.
			writeQueue.issue();
			// if request successful, handle the value read
			if (status == BluetoothGatt.GATT_SUCCESS)
				DiggestCharacteristicChange(characteristic); 
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// Same as reads: the queue advances whatever the status.
			writeQueue.issue();
			
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String uuid = characteristic.getUuid().toString();
				// led data write complete, return the color
				if(  UUID_BLT_COMPOUND.toString().equals(uuid) ){
					byte[] tmp = characteristic.getValue();
					// Maps the echoed value to messages: colorK 18, colorW 17, colorR to colorY 11
					// to 16, anything else 19.
					if( Arrays.equals(colorK, tmp)) handler.sendEmptyMessage(18);
					else if( Arrays.equals(colorW, tmp)) handler.sendEmptyMessage(17);
					else if( Arrays.equals(colorR, tmp)) handler.sendEmptyMessage(11);
					else if( Arrays.equals(colorG, tmp)) handler.sendEmptyMessage(12);
					else if( Arrays.equals(colorB, tmp)) handler.sendEmptyMessage(13);
					else if( Arrays.equals(colorC, tmp)) handler.sendEmptyMessage(14);
					else if( Arrays.equals(colorM, tmp)) handler.sendEmptyMessage(15);
					else if( Arrays.equals(colorY, tmp)) handler.sendEmptyMessage(16);
					else handler.sendEmptyMessage(19);
				}
				
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}
		
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			// Descriptor writes come from notify(), so subscribing also advances the queue.
			writeQueue.issue();
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			// Cleared before the status check, so a failed RSSI read leaves the device reported
			// offline.
			connected = false;
			if (status == BluetoothGatt.GATT_SUCCESS) {
				updateRssi(rssi);
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}
	};
	
	// *******************   主动 para  *********************	
	public void setDeviceAddress(String newaddress){bleAddress = newaddress;}
	public void setDeviceName(String newName){bleName = newName;}
	public void setDeviceType(int newType){bleType = newType;}
	public void setActID(int id){actID = id;}
	public String getDeviceAddress(){return bleAddress;}
	public String getDeviceName(){return bleName;}
	public int getDeviceType(){return bleType;}
	public int getActID(){return actID;}
	public int getRssi(){return mRssi;}
	public boolean isOnline(){return connected;}
	
	/**
	 * Inverse of the constructor's parsing; e.g. type 0 with defaults yields
	 * "name/addr/0,900,5,10,2.0,99".
	 */
	public String getPara(){
		String tmp = "";
		switch(bleType){
		  case 0:   // sensor
			// Locale.US keeps the decimal point a dot, so the constructor's Float.valueOf can
			// parse it back.
			tmp = String.format(Locale.US, ",%d,%d,%d,%.1f,%d", para0*10,para1,para2/1000,para3,mBatteryLevel ); 
			break;
		  case 1:
		  case 2:
			tmp = "," +  mBatteryLevel ;
			break;
		  case 3:	// LED bulb
			tmp = "";
			break;
		}
		
		// Types outside 0 to 3 get no suffix, like type 3.
		return bleName+"/"+bleAddress+"/"+bleType+tmp;
	}
	
	/**
	 * Reads only the part after the first "/", then splits on commas; cases fall through as in the
	 * constructor.
	 */
	public void setPara(String parameter){
		if(parameter != null){
			String[] tmp = parameter.substring(parameter.indexOf("/")+1).split(",");
			switch(tmp.length){					
				case 6:
					mBatteryLevel = Integer.valueOf(tmp[5]);
				case 5:
					para3 = Float.valueOf(tmp[4]);
				case 4:
					para2 = Integer.valueOf(tmp[3]); 					
				case 3:
					para1 = Integer.valueOf(tmp[2]); 
				case 2:
					para0 = Integer.valueOf(tmp[1]);
				case 1:
					break;
				default:
					// More than six fields returns without changing the type or buffer.
					return;
				}
			
			bleType = Integer.valueOf(tmp[0]);
					
			// Resizing the buffer discards all collected readings and restarts the fill phase.
			if(bleType == 0)
				init_buffer(para1); 
		}
	}
	
	/* --------- BLE device function ------------- */
	// *****************  application 被动 *******************	
	
	private void connect(String bleAddress) {
		// Does nothing once onDestroy or a connected event has cleared Reconnecting, or when the
		// address is empty.
		if(Reconnecting && !bleAddress.isEmpty()){						
			if (mBluetoothGatt != null){
				mBluetoothGatt.disconnect();
				mBluetoothGatt.close();
				mBluetoothGatt = null;
				// These sleeps block the Handler's thread: 1 s when an old GATT is closed,
				// otherwise 0.5 s.
				try { Thread.sleep(500); } catch (Exception ex) {}
			}
  
			try { Thread.sleep(500); } catch (Exception ex) {}
			if( mBtDevice==null )
				mBtDevice = mBluetoothAdapter.getRemoteDevice(bleAddress);
			if( mBtDevice!=null ){			
				Log.d("connect", "mBluetoothGatt = mBtDevice.connectGatt(context, false,btCallback)");
				// autoConnect false makes a direct attempt; a failure comes back through
				// onConnectionStateChange.
				mBluetoothGatt = mBtDevice.connectGatt(context, false,btCallback);
			}
		}
	}
        
        /**
	 * 更新RSSI並通知handler
	 * @param rssi 信号强度
	 */
	private  void  updateRssi(int rssi) { 
		// mRssi is still the previous value here, so only the first reading, while it is the
		// initial 1, or any reading after a positive one, sends message 3.
		if(mRssi>0){
			Message statusChange = new Message();
			statusChange.what = 3;
			Bundle BleBundle = new Bundle();
			BleBundle.putString("device", bleName+"/"+bleAddress);
			statusChange.setData(BleBundle);
			handler.sendMessage(statusChange); 
		}
		mRssi = rssi;
		connected = true;
		
		// Re-arms checkRssi, giving a read every 10 minutes while connected.
		handler.postDelayed(checkRssi, 600000);	// read the RSSI again in 10 minutes
	}
	
	/**
	 * Enables the services of the device according to its type
	 * 
	 * @param gatt
	 *            藍芽溝通上的功能
	 */
	private void ConfigureGattService(BluetoothGatt gatt) {    
		// Queue order for type 0: connection parameters, sensor on, period, battery read, then
		// both notification subscriptions.
		switch(bleType){
		// thermometer
		case 0:
			setConnectionParameters();
			enableIr();
			setIrPeri();
			readBattery();
			notify(UUID_IRT_SERV, UUID_IRT_DATA, true);
			notify(UUID_BAT_SERV, UUID_BAT_DATA, true);
			break;
		// key devices
		case 1:	
		case 2:	
			setConnectionParameters();
			readBattery();
			notify(UUID_BAT_SERV, UUID_BAT_DATA, true);
			notify(UUID_KEY_SERV, UUID_KEY_DATA, true);
			break;
		// LED bulb
		case 3:
			// writeLED flushes the queue first, which is harmless here since this branch queues
			// nothing before it.
			writeLED(colorK);
			break;
		}
		
		// read RSSI , post task, wait to execute
		writeQueue.queueRunnable(new Runnable() {
			@Override  
			public void run() {
				// Queued last for every type, including unknown ones; its result starts the
				// 10-minute RSSI loop.
				mBluetoothGatt.readRemoteRssi();
			}
		});			
	}
	
	/**
	 * Writes the connection interval and supervision timeout to the device
	 */
	private void setConnectionParameters() {
		// Three 16-bit fields plus zero latency: bytes 0-1 min interval, 2-3 max interval, 4-5
		// latency, 6-7 supervision timeout.
		byte[] value = new byte[8];
		
		// min/max conn interval 
		value[0] = BTUtils.loUint16( OAD_CONN_MIN_INTERVAL );
		value[1] = BTUtils.hiUint16( OAD_CONN_MIN_INTERVAL );
		value[2] = BTUtils.loUint16( OAD_CONN_MAX_INTERVAL );
		value[3] = BTUtils.hiUint16( OAD_CONN_MAX_INTERVAL );
		
		// Slave Conn Latency
		value[4] = 0x00;
		value[5] = 0x00;
		
		// supervision timeout
		value[6] = BTUtils.loUint16( OAD_SUPERVISION_TIMEOUT );
		value[7] = BTUtils.hiUint16( OAD_SUPERVISION_TIMEOUT );
		
		// Update the Central unit
		write(UUID_CON_SERV, UUID_CON_CON2, value);
	}
	
	/**
	 * Switches the LED: colorK writes 0, any other color writes 1
	 * @param bytesRGBW color to set
	 */
	public void writeLED(byte[] bytesRGBW) {
		// Discards anything still pending, so only this LED write remains queued. With no GATT,
		// nothing is queued.
		writeQueue.flush();
		if (mBluetoothGatt == null) return;
		
		if(bytesRGBW == colorK ){
			writeBP0(mBluetoothGatt,UUID_BP_SERV,UUID_BP_CONFIG,true);
        }else{
        	writeBP1(mBluetoothGatt,UUID_BP_SERV,UUID_BP_CONFIG,true);
        }
	}
	
	/**
	 * 開啟Sensor元件
	 */
	private void enableIr() {
		write(UUID_IRT_SERV, UUID_IRT_CONF, new byte[]{0x01});
	}
	
	/**
	 * 設定量測週期
	 */
	private void setIrPeri() {
		// Overrides whatever the descriptor gave, so getPara reports 1000 afterwards.
		this.para0 = 100;
		write(UUID_IRT_SERV, UUID_IRT_PERI, new byte[]{(byte) (0x48)});
	}
	
	/**
	 * 讀取電池
	 */
	private void readBattery() {
		// The value arrives in onCharacteristicRead and is reported as message 6.
		if (mBluetoothGatt != null) { 
			writeQueue.queueRunnable(new Runnable() {
				@Override
				public void run() {				
					BluetoothGattService serv = mBluetoothGatt.getService(UUID_BAT_SERV);
					if (serv != null) {
						BluetoothGattCharacteristic mCharacteristic = serv.getCharacteristic(UUID_BAT_DATA);
						mBluetoothGatt.readCharacteristic(mCharacteristic);
					}
				}
			});
		} 
	}	

	/**
	 * 寫入動佈於裝置的功能
	 * @param uuid_serv
	 * @param uuid_conf
	 * @param value
	 */
	private void write(final UUID uuid_serv, final UUID uuid_conf, final byte[] value) {
		// Nothing is queued without a GATT; the value is captured now, but the service is looked
		// up when the Runnable runs, and a missing service skips the write.
		if (mBluetoothGatt != null) { 
			writeQueue.queueRunnable( new Runnable() {
				@Override
				public void run() {
					BluetoothGattService serv = mBluetoothGatt.getService(uuid_serv);
					if (serv != null) {
						BluetoothGattCharacteristic config = serv.getCharacteristic(uuid_conf);
						config.setValue(value);
						mBluetoothGatt.writeCharacteristic(config);					
					}

				}
			});
		}
	}
	
	/**
	 * 訂閱所有有可能變化的功能
	 * 
	 * @param uuid_serv 溝通的uuid
	 * @param uuid_data 溝通的uuid
	 * @param enable  決定要不要做這件事
	 */
	private void notify(final UUID uuid_serv, final UUID uuid_data, final boolean enable) {
		// Queued like write(); a missing service skips the subscription.
		if (mBluetoothGatt != null) {
			writeQueue.queueRunnable( new Runnable() {
				@Override
				public void run() {
					BluetoothGattService serv = mBluetoothGatt.getService(uuid_serv);
					if (serv != null) {									
						BluetoothGattCharacteristic config = serv.getCharacteristic(uuid_data);
						// Both steps are needed: the local flag lets Android deliver
						// notifications, and the CCC descriptor write tells the peripheral to send
						// them.
						mBluetoothGatt.setCharacteristicNotification(config, enable);
						BluetoothGattDescriptor configurCCC = config.getDescriptor( UUID_CCC);
						configurCCC.setValue(enable? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
						mBluetoothGatt.writeDescriptor(configurCCC);
					}
				}
			});
		}
	}
	

	private void DiggestCharacteristicChange(BluetoothGattCharacteristic characteristic) {
		// Any characteristic, even an unrecognised one, marks the device online.
		connected = true;
		String uuid = characteristic.getUuid().toString();
		Message statusChange = new Message();
		Bundle BleBundle = new Bundle();
		BleBundle.putString("bleAddress", bleAddress);
		if (UUID_IRT_DATA.toString().equals(uuid)) { 
			//获得传感器温度读取数据
			double T1 = BTUtils.extractAmbientTemperature(characteristic);
			double T2 = BTUtils.extractTargetTemperature(characteristic, T1);	
			String msg = String.valueOf(T2);
			Log.e("TargetTemperature", msg);	
			
			// Analysis uses only the time and T2; T1 is passed but not used there.
			if(Analysis( System.currentTimeMillis(),T1,T2 )){			        								
               Message alert = new Message();
               Bundle alertBundle = new Bundle();
               alertBundle.putString("bleAddress", bleAddress);       
               alert.what = 100;
               alertBundle.putInt("actID", actID);
               alert.setData(alertBundle);
 			   handler.sendMessage(alert);
			}
			
			// Message 4 is sent after any alert, carrying both temperatures.
			statusChange.what = 4;
			BleBundle.putDouble("T1", T1);
			BleBundle.putDouble("T2", T2);
		} else if (UUID_KEY_DATA.toString().equals(uuid)) {
			// key state, a value above 0 means pressed
			int BtnOnOff = characteristic.getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			// Alert 200 fires on every nonzero value; message 5 is sent for presses and releases
			// alike.
			if(BtnOnOff > 0){				
                Message alert = new Message();
                Bundle alertBundle = new Bundle();
                alertBundle.putString("bleAddress", bleAddress);
                alert.what = 200;
                alertBundle.putInt("actID", actID);
                alert.setData(alertBundle);
    			handler.sendMessage(alert);
				
			}
			statusChange.what = 5;
			BleBundle.putInt("BtnOnOff", BtnOnOff);
		} else if (UUID_BAT_DATA.toString().equals(uuid)) {
			// Stored so that getPara, sent as "Para", carries the new level as its last field for
			// type 0, 1 and 2.
			mBatteryLevel = characteristic.getIntValue( BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			statusChange.what = 6;
			BleBundle.putString("Para", this.getPara());
		}else
			return;
		
		// Reached only for the three recognised UUIDs.
		statusChange.setData(BleBundle);
		handler.sendMessage(statusChange);
	}
	
	//********************** Task SI Controller -- Temperature detection   ********************* 
    private void init_buffer(int size){
        // A size of 5 gives bufferLength 10: slots 0 to 4 for readings, 5 to 9 for sums.
        this.para1 = size;
        bufferLength = this.para1*2;
        buffer  =  new double[bufferLength];           
        dataIndex = 0;
        AnalysisTime = 0;
    }       

    // Keeps the last para1 readings and their running sums; returns true when the sum rises by more than para3
    private boolean Analysis( long systemClock, double T1, double T2 ){
	         	        		        		         	
    	// Fill phase while AnalysisTime is 0, analysis phase after.
    	if( AnalysisTime > 0L )    	        	
      	{         	        		        		
     		// step2 update the running sum with the newest reading
			int id_ref = dataIndex-this.para1;
			// The reading slot trails the sum slot by para1, so it holds the oldest reading in the
			// window.
			double oldest = buffer[id_ref];
			double sum = buffer[dataIndex];
			dataIndex++;
			if(dataIndex >= bufferLength) dataIndex = this.para1;
			// Slides the window: e.g. with para1 5, S10 = S9 - R5 + R10.
			double newSum = sum - oldest + T2;   			
			// After the move, this slot holds the sum from para1 readings earlier; it is read
			// before being overwritten.
			sum = buffer[dataIndex];
			buffer[id_ref] = T2;
			buffer[dataIndex] = newSum;						    		 
			
			// step 3, only check while the hold-off time has passed
			if( systemClock < AnalysisTime ) return false;  		
							 
			// step 4 if exceptional, hold off for para2 ms
			if( ( newSum - sum) > this.para3)
			{
				// Buffers keep updating during the hold-off, so the next check compares current
				// sums. Example: para1 5, para3 2.0 alerts when R6..R10 total more than 2.0 above
				// R1..R5.
				AnalysisTime = systemClock + this.para2;
				return true;
	 		} else return false;   			
 		}
 		else   // initialize...
 		{    		    			
    		// The first para1 readings fill slots 0 to para1-1 while their total accumulates in
    		// slot para1.
    		if (dataIndex<this.para1){
    			buffer[dataIndex++]=T2; 
    			buffer[this.para1]=buffer[this.para1]+T2;
     		}                   		
    		else{
     			int id_ref = dataIndex - this.para1;
	 			double oldest = buffer[id_ref];
	 			double sum = buffer[dataIndex];
	 			dataIndex++;
				// With para1 5 this triggers on the ninth reading, when sums fill slots 5 to 9;
				// the next reading is the first one checked.
				if(dataIndex >= bufferLength-1){ 
					AnalysisTime = systemClock; // Filled up the array with samples
				}
				double newSum = sum - oldest + T2;   			
				buffer[id_ref] = T2;
	 			buffer[dataIndex] = newSum;    	
    		}
 		}         			  

    	return false;
    }
    

	//********************** BP Control LED	********************* 
	private void writeBP0(final BluetoothGatt gatt, final UUID uuidBPServ, final UUID uuidBPConfig, final boolean enable) {
		// Queues a one-byte write of 0 on the GATT passed in.
		writeQueue.queueRunnable(new Runnable() {
			@Override
			public void run() {
				// Uses the GATT captured when queued, not the current field. A missing service is
				// skipped, as in write().
				BluetoothGattService serv = gatt.getService(uuidBPServ);				
				if (serv == null) return;
				BluetoothGattCharacteristic config = serv.getCharacteristic(uuidBPConfig);
				// A missing characteristic is not checked; only the service is.
				byte[] bytesRGBW =  new byte[]{0x00};
				config.setValue(bytesRGBW);
				gatt.writeCharacteristic(config);										 
									
			}
		});
	}
	
	/**
	 * Same as writeBP0 but writes 1; writeLED picks it for every array except colorK itself.
	 */
	private void writeBP1(final BluetoothGatt gatt, final UUID uuidBPServ, final UUID uuidBPConfig, final boolean enable) {
		writeQueue.queueRunnable(new Runnable() {
			@Override
			public void run() {									
				BluetoothGattService serv = gatt.getService(uuidBPServ);
				
				if (serv == null) return;
				BluetoothGattCharacteristic config = serv.getCharacteristic(uuidBPConfig);
				byte[] bytesRGBW = new byte[]{0x01};
				config.setValue(bytesRGBW);
				gatt.writeCharacteristic(config);															
			}
		});
	}

       
	
	
	
}
