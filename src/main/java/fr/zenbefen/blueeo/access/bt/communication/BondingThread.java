/*
 * Bonds with a Bluetooth device through the hidden IBluetooth interface on its own thread, then
 * wakes the task thread given to the constructor. run binds to the single system service that
 * answers the IBluetooth intent and waits on this object until mConnection delivers the binder. It
 * then reads the device's PIN, starts bonding and waits again until mReceiver reports BONDED or
 * NONE or the timeout runs out. mReceiver also answers pairing requests by passing the PIN to
 * setPin. Each return path of run notifies mTask; isPaired and getIBluetooth expose the outcome.
 */
package fr.zenbefen.blueeo.access.bt.communication;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.IBluetooth;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import fr.zenbefen.blueeo.domain.eop.PojoCarte;

import java.io.UnsupportedEncodingException;
import java.util.List;

class BondingThread extends Thread {

	private static final String TAG= BondingThread.class.getCanonicalName();
	
	private BluetoothDevice mDevice;
	private PojoCarte.Generation mGeneration;
	private Thread mTask;
	private Context mContext;
	private BluetoothAdapter mAdapter;
	/**
	 * Set from the existing bond state in run, or by mReceiver when the bond state changes.
	 */
	private boolean paired = false;
    private String pCodePin;

	/**
	 * Null until onServiceConnected supplies the binder; run checks it after waiting.
	 */
	private IBluetooth mIBluetooth = null;

	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (BondingThread.this) {
				Log.v(TAG, "Get IBluetooth access");
				mIBluetooth = IBluetooth.Stub.asInterface(service);
				Log.v(TAG,"Hello Thread !");
				// Notifying under this object's lock wakes run's 60 second wait for the binding.
				BondingThread.this.notify();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Nothing to do ...
		}
	};

	BondingThread(BluetoothDevice device, Thread task, Context context, PojoCarte.Generation generation) {
		mDevice = device;
		mTask = task;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mContext = context;
		mGeneration = generation;
	}
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				Log.v(TAG, "Device state " + mDevice.getBondState() );
				// BONDED sets paired and NONE clears it; both wake run's bonding wait, while
				// intermediate states wake nothing.
				if(mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					paired=true;
					Log.v(TAG, "Device state notify");
					synchronized(BondingThread.this) {
						Log.v(TAG,"Hello Thread !");
						BondingThread.this.notify();
					}
				} else if((mDevice.getBondState() == BluetoothDevice.BOND_NONE)) {
					paired=false;
					Log.v(TAG, "Device state notify");
					synchronized(BondingThread.this) {
						Log.v(TAG,"Hello Thread !");
						BondingThread.this.notify();
					}      
				}
			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				Log.v(TAG, "Device Pairing Request");
				pairDevice();
			}  else {
				Log.d(TAG, action + " request");
			}
		}

		protected void pairDevice() {
			// For this fixed PIN value no PIN is set.
			if (!"19989999".equals(pCodePin)) {
                byte[] pinBytes = convertPinToBytes(pCodePin);
                try {
                    Log.v(TAG, "Set Pin code : " + pCodePin);
                    // Passes a fixed length of 8 with the bytes; pinBytes is null when
                    // convertPinToBytes rejected the PIN. A RemoteException is only logged.
                    mIBluetooth.setPin(mDevice, true, 8, pinBytes, mContext.getAttributionSource());
                } catch (RemoteException e) {
                    Log.e(TAG, "erreur", e);
                }
            }
		}

		byte[] convertPinToBytes(String pin) {
			if (pin == null) {
				return null;
			}
			byte[] pinBytes;
			try {
				pinBytes = pin.getBytes("UTF8");
			} catch (UnsupportedEncodingException uee) {
				Log.e(TAG, "UTF8 not supported?!?"); //$NON-NLS-1$
				return null;
			}
			// Accepts 1 to 16 encoded bytes: "1234" gives 4 bytes, while an empty PIN or one of 17
			// or more bytes gives null.
			if (pinBytes.length <= 0 || pinBytes.length > 16) {
				return null;
			}
			return pinBytes;
		}
	};

	@SuppressLint("NewApi")
    @TargetApi(17)
	public void run() {
		Intent intent;
		try {
			if (mIBluetooth==null) {
				PackageManager packageManager = mContext.getPackageManager();
				intent = new Intent(IBluetooth.class.getName());
				List<ResolveInfo> info = packageManager.queryIntentServices(intent, 0);
				// Binding is attempted only when exactly one service matches; with zero or
				// several, the task is woken and run ends.
				if ((info != null) && (info.size() == 1)) {
					ResolveInfo serviceInfo = info.get(0);
					String packageName = serviceInfo.serviceInfo.packageName;
					String className = serviceInfo.serviceInfo.name;
					ComponentName component = new ComponentName(packageName, className);
					intent = new Intent();
					intent.setComponent(component);
					synchronized (this) {
						Log.v(TAG, "Hidden BT API Binding");
						if (mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
							Log.v(TAG, "Bonding Thread going to sleep");
							// wait releases the monitor so onServiceConnected can enter and
							// notify. After 60000 ms, or on interruption, execution falls through
							// to the checks below.
							this.wait(60000);
							Log.v(TAG, "Bonding Thread wakes up");
						} else {
							Log.w(TAG, "Fail connecting Bluetooth API Service");
							synchronized (mTask) { mTask.notify(); }
							return;
						}
					}
				} else {
					synchronized (mTask) { mTask.notify(); }
					return;
				}
			}
		} catch (InterruptedException e) {
			Log.w(TAG, "Task wait interruption");
		}

		// If the binding timed out, mIBluetooth is still null, so bonding is skipped, yet mTask is
		// still notified below.
		if (mDevice !=null && mIBluetooth!= null) {
            pCodePin = BondingTools.getPin(mDevice);
            Log.v(TAG, "Device " + mDevice.getName() +
                    "(" + mDevice.getAddress() +
                    ") PIN : " + pCodePin
            );

            // An already bonded device counts as paired without bonding again.
            if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) paired = true;
            // Bond only when the PIN is not the special value and the device is not bonded yet
			if (!"19989999".equals(pCodePin) && mDevice.getBondState() != BluetoothDevice.BOND_BONDED && Build.VERSION.SDK_INT >= 17) {
				boolean bonding = false;
                try {
                    synchronized (this) {
                        bonding = bond(mDevice, pCodePin);
                        Log.v(TAG, "Bonding request returned: " + bonding);
                        Log.v(TAG, "Bonding Thread going to sleep");
                        // Waits 60 s when the request was accepted and 2 s otherwise; mReceiver's
                        // notify ends the wait early.
                        if (bonding)
                            this.wait(60000);
                        else
                            this.wait(2000);

                        Log.v(TAG, "Bonding Thread wakes up");
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Bond not granted", e);
                } catch (InterruptedException e)
                {
                    Log.w(TAG, "Task wait interruption");
                }
				Log.v(TAG, "create bon result as " + bonding);
			}
		} else {
			Log.w(TAG, "Fail using Hidden Bluetooth API");
		}

		synchronized (mTask) {
			Log.d(TAG, "Hello Task !");
			mTask.notify();
		}
	}

    /**
     * Cancels discovery, cancels any pending bond, removes an existing bond and then creates a new
     * one. Any Throwable from these calls is swallowed, leaving false. The fixed PIN value returns
     * true without any call.
     */
    protected boolean bond(BluetoothDevice dev, String pin) throws RemoteException
    {
    	boolean status = false;
		if(!"19989999".equals(pin))
		{
	        mAdapter.cancelDiscovery();
	        BluetoothDevice remoteDevice = mAdapter.getRemoteDevice(dev.getAddress());
	        
	        try
	        {
	            mIBluetooth.cancelBondProcess(remoteDevice, mContext.getAttributionSource());
	            mIBluetooth.removeBond(remoteDevice, mContext.getAttributionSource());
	            status = mIBluetooth.createBond(remoteDevice, 0, null, null, mContext.getAttributionSource());
	        }
	        catch(Throwable t){}
		}
		else
			status = true;
        
        return status;
    }
	
	/**
	 * Meaningful once mTask has been woken by run.
	 */
	boolean isPaired() {
		return paired;
	}
	
	IBluetooth getIBluetooth() {
		return mIBluetooth;
	}
	
}
