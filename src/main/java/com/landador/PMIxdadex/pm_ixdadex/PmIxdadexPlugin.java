/*
 * Bridges a Flutter method channel named "pm_ixdadex" to a native peripheral SDK and a set of
 * device classes. onMethodCall dispatches on the method name. initIxdadexSdk sets the API key and
 * registers mMessageReceiver, whose broadcast later answers the stored pendingInitResult.
 * selectDevice builds the single currentDevice that the scan, pairing, sync, info and dispose
 * calls forward to, and those calls reply with a fixed placeholder string instead of a channel
 * error when no device is selected. selectDevice therefore has to come first, and after
 * disposeDevice a new selectDevice is needed.
 */
package com.landador.PMIxdadex.pm_ixdadex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.LibraryManager.IxdadexPeripheralManager;
import com.landador.PMIxdadex.pm_ixdadex.device.Complete;
import com.landador.PMIxdadex.pm_ixdadex.device.M4IntelliIT;
import com.landador.PMIxdadex.pm_ixdadex.device.M7IntelliIT;
import com.landador.PMIxdadex.pm_ixdadex.device.NightView;
import com.landador.PMIxdadex.pm_ixdadex.device.IxdadexDevice;
import com.landador.PMIxdadex.pm_ixdadex.device.Viva;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/** PmIxdadexPlugin */
public class PmIxdadexPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {
  private String TAG = "PmIxdadexPlugin";
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  /**
   * Application context taken from the engine binding, so it is set before any method call can
   * arrive; the SDK manager and LocalBroadcastManager are both obtained through it.
   */
  private Context context;
  /**
   * Passed to each device constructor; it stays null until onAttachedToActivity runs, and the
   * detach callbacks leave the previous value in place.
   */
  private Activity activity;


  /**
   * The device every device call acts on; replaced by each selectDevice, and set to null by an
   * unknown device name or by disposeDevice.
   */
  IxdadexDevice currentDevice;
  /**
   * Holds the pending initIxdadexSdk reply until mMessageReceiver answers it; a second initIxdadexSdk
   * before the notification arrives replaces it.
   */
  Result pendingInitResult = null;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();

    // The channel name must match the one used on the Dart side, or no calls reach this handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "pm_ixdadex");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // Reading the activity again after a configuration change means devices built later get the
    // new Activity; the existing currentDevice is not rebuilt here.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {

  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // Unregistering here also removes the receiver when an initIxdadexSdk notification never
    // arrived.
    LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
  }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    if(call.method.equals("initIxdadexSdk")){
      final String apiKey = call.argument("apiKey");
      // The reply is deferred: nothing is answered before returning, and mMessageReceiver
      // completes this Result when the SDK reports a configuration status.
      this.pendingInitResult = result;

      IxdadexPeripheralManager.sharedManager(context).setAPIKey(apiKey, null);
      // The status carried by this notification decides which init reply Dart receives.
      LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
              new IntentFilter("OMRONBLEConfigDeviceAvailabilityNotification"));
      return;
    }

    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
      return;

    }
    if (call.method.equals("selectDevice")) {
      String selectedDevice = call.argument("device");


      // Matches the exact display string sent from Dart; for example "M700 Intelli IT" builds an
      // M7IntelliIT, and the reply is whatever that device's selectDevice returns.
      switch(selectedDevice) {
              case "NightView":
                this.currentDevice = new NightView(activity, context);
                result.success(currentDevice.selectDevice());
                break;

              case "Complete":
                this.currentDevice = new Complete(activity, context);
                result.success(currentDevice.selectDevice());
                break;

              case "M4 Intelli IT":
                this.currentDevice = new M4IntelliIT(activity, context);
                result.success(currentDevice.selectDevice());
                break;

              case "Viva":
                this.currentDevice = new Viva(activity, context);
                result.success(currentDevice.selectDevice());
                break;

              case "M700 Intelli IT":
                this.currentDevice = new M7IntelliIT(activity, context);
                result.success(currentDevice.selectDevice());
                break;

              // An unknown name also drops any previously selected device, so later calls get the
              // no-device replies; the reply is a successful "error" string, not a channel error.
              default:
                this.currentDevice = null;
                result.success("error");
            }


      return;
    }


    if (call.method.equals("addScanEvents")) {

      // Each device call below follows this pattern: forward to currentDevice and reply success,
      // or reply with a fixed fallback string when none is selected.
      if(currentDevice != null) {
        currentDevice.addScanEvents();
        result.success("addScanEvents Success");
      }else{
        result.success("Device not found");
      }


      return;
    }

    if (call.method.equals("removeScanEvents")) {

      if(currentDevice != null) {
        currentDevice.removeScanEvents();
        result.success("removeScanEvents Success");
      }else{
        result.success("Device not found");
      }


      return;
    }

    if (call.method.equals("startScan")) {

      if(currentDevice != null) {
        currentDevice.scan();
        result.success("startScan Success");
      }else{
        result.success("Device not found");
      }


      return;
    }

    if (call.method.equals("stopScan")) {

      if(currentDevice != null) {
        currentDevice.stopScan();
        result.success("removeScanEvents Success");
      }else{
        result.success("Device not found");
      }


      return;
    }

    if (call.method.equals("deviceFromListScan")) {
      String modelName = call.argument("device");

      // With no device the reply is the string "false", not a boolean, so Dart must compare
      // strings.
      if(currentDevice != null) {
        result.success(currentDevice.deviceFromListScan(modelName));
      }else{
        result.success("false");
      }


      return;
    }

    if (call.method.equals("deviceInfo")) {
      String type = call.argument("type");

      if(currentDevice != null) {
        result.success(currentDevice.deviceInfo(type));
      }else{
        result.success("Device not found");
      }


      return;
    }

    if (call.method.equals("deviceIsScan")) {

      if(currentDevice != null) {
        result.success(currentDevice.deviceIsScan());
      }else{
        result.success("false");
      }


      return;
    }



    if (call.method.equals("getDeviceStatus")) {

      if(currentDevice != null) {
        result.success(currentDevice.getDeviceStatus());
      }else{
        // "-" stands for the status when no device is selected.
        result.success("-");
      }


      return;
    }

    if (call.method.equals("syncDevice")) {

      if(currentDevice != null) {
        result.success(currentDevice.syncDevice());
      }else{
        result.success("");
      }


      return;
    }

    if (call.method.equals("pairDevice")) {

      if(currentDevice != null) {
        result.success(currentDevice.pairDevice());
      }else{
        result.success("");
      }


      return;
    }

    if (call.method.equals("disposeDevice")) {

      if(currentDevice != null) {
        // The reply is taken before the field is cleared, so the disposed device can no longer be
        // reached by any later call.
        String disposeReply = currentDevice.disposeDevice();
        currentDevice = null;
        result.success(disposeReply);
      }else{
        result.success("");
      }
      return;
    }



    // Any method name not matched above ends here.
    result.notImplemented();
  }

  /**
   * Anonymous inner receiver, so it can reach this plugin's pendingInitResult.
   */
  private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Unregisters on the first notification, so each initIxdadexSdk call gets at most one reply; a
      // Flutter Result may be answered only once, and the receiver is registered again on the next
      // initIxdadexSdk.
      if (mMessageReceiver != null) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mMessageReceiver);
      }
      // A missing status key reads as 0, which matches none of the three codes below; any
      // unmatched status is answered as an error.
      int ixdadexConfigurationStatus = intent.getIntExtra("IXDADEXConfigurationStatusKey", 0);
      // Each of the SDK's three known status constants is answered with success and a message;
      // Dart tells extraction success from failure only by that message text.
      if(ixdadexConfigurationStatus == IxdadexPeripheralManager.CONFIG_EXTRACT_SUCCESS) {
        pendingInitResult.success("Config File Extract Success");
      } else if(ixdadexConfigurationStatus == IxdadexPeripheralManager.CONFIG_EXTRACT_FAILURE) {
        pendingInitResult.success("Config File Extract Failure");
      } else if(ixdadexConfigurationStatus == IxdadexPeripheralManager.CONFIG_UPDATE_FAILURE) {
        pendingInitResult.success("Config File Update Failure");
      } else {
        // The raw status becomes the error code; for example, a broadcast without the status key
        // gives code "0".
        pendingInitResult.error(String.valueOf(ixdadexConfigurationStatus), "Unknown configuration status", null);
      }
    }
  };
}
