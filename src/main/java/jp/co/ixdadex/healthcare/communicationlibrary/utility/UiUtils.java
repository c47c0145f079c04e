/*
 * Asks the user to turn Bluetooth on from any thread. The public method hands the context to a
 * small Runnable and posts it to the main looper, which opens the system enable dialog there.
 */
package jp.co.ixdadex.healthcare.communicationlibrary.utility;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import jp.co.ixdadex.healthcare.communicationlibrary.utility.DebugLog.eLogKind;

public class UiUtils
{
	/** Tag for debug log. */
	private static final String logTag = "UiUtils";
	
	/**
	 * Start system screen to turn Bluetooth radio on for communication with peripheral.
	 * <br>ペリフェラルとの通信が可能になるようBluetooth無線機をオンにするシステムスクリーンを表示します。
	 * @param context   Activity from which Bluetooth radio is enabled 
	 *                  <br>Bluetooth無線機がオンになるアクティビティ
	 */
	public static void sendRequestBluetoothOn(final Context context) {
		UtilityDebugLog.v(logTag, eLogKind.S);

		// The request is asynchronous, so the method returns before the activity starts.
		Handler messageHandler = new Handler(Looper.getMainLooper());
		BluetoothEnableTask btEnableTask = new BluetoothEnableTask();

		UtilityDebugLog.v(logTag, eLogKind.S, context);
		btEnableTask.context = context;
		UtilityDebugLog.v(logTag, eLogKind.E);

		messageHandler.post(btEnableTask);

		UtilityDebugLog.v(logTag, eLogKind.E);
	}

	final private static class BluetoothEnableTask implements Runnable
	{
		Context context = null;

		@Override
		public final void run()
		{
			UtilityDebugLog.v( logTag, eLogKind.S );
			Intent enableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
			// FLAG_ACTIVITY_NEW_TASK lets the dialog start even when the context is not an
			// Activity, such as an application or service context.
			enableIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			context.startActivity( enableIntent );
			UtilityDebugLog.v( logTag, eLogKind.E );
		}
	}

}
