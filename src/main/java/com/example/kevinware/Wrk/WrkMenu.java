/*
 * Drives the Bluetooth side of the start menu: turning Bluetooth on, finding nearby phones,
 * joining one by name, or hosting. Scanning registers a receiver that collects found phones into
 * devices and passes them to ctrl; connectToBluetoothDeviceFromName then starts a ConnectThread
 * for a device with a matching name. Hosting asks the user to make the phone discoverable and
 * starts an AcceptThread at once. The launcher callback registered in the constructor later
 * cancels that thread if the request is refused, or if connected is still false when the timeout
 * fires; AcceptThread sets connected through setConnected.
 */
package com.example.kevinware.Wrk;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;

import com.example.kevinware.Ctrl.Ctrl;

import java.util.HashSet;


public class WrkMenu {
    private Ctrl ctrl;
    private Context context;
    private AcceptThread accept;
    private ConnectThread connect;
    private HashSet<BluetoothDevice> devices;
    private ActivityResultLauncher<Intent> requestBluetoothDiscoveryLauncher;
    private ActivityResultLauncher<String> requestLauncher;
    private boolean connected = false;
    /**
     * Uses the main looper, so the hosting timeout runs on the UI thread, where the toast and the
     * ctrl calls are made.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());


    public WrkMenu(Ctrl c, Context context){
        this.devices = new HashSet<>();
        this. ctrl = c;
        this.context = context;

        // registerForActivityResult must be called before the host reaches the STARTED state, so
        // this object has to be built early in the host's lifecycle.
        this.requestBluetoothDiscoveryLauncher =  c.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // RESULT_CANCELED means the user refused to become
                        // discoverable. Otherwise the menu waits 65 seconds, 5 more than the
                        // 60-second discoverable window, then resets only if no peer has
                        // connected. Whenever the menu is reset here, listening stops too.
                        if(result.getResultCode() == Activity.RESULT_CANCELED){
                            ctrl.resetMenu();
                            accept.cancel();
                        }else{
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if(!connected) {
                                        accept.cancel();
                                        ctrl.resetMenu();
                                        Toast.makeText(context,"nobody tried to connect", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, 65000);
                        }
                    }
                });
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT);

                // Only phone device classes are kept, so other Bluetooth devices such as headsets
                // never reach the list.
                int deviceClass = device.getBluetoothClass().getDeviceClass();

                 if (deviceClass == BluetoothClass.Device.PHONE_CELLULAR || deviceClass == BluetoothClass.Device.PHONE_CORDLESS || deviceClass == BluetoothClass.Device.PHONE_ISDN || deviceClass == BluetoothClass.Device.PHONE_SMART || deviceClass == BluetoothClass.Device.PHONE_UNCATEGORIZED || deviceClass == BluetoothClass.Device.PHONE_MODEM_OR_GATEWAY) {
                     if (!devices.contains(device)){
                         devices.add(device);
                     }
                     // The set holds each device once, and ctrl gets the whole set each time a
                     // phone is found, not only the new one.
                     ctrl.addDevicesToList(devices);
                 }
            }
        }
    };


    public void startBluetoothScan(){
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is
        // missed.
        ctrl.registerReceiver(this.receiver, filter);

        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        Boolean result = bluetoothAdapter.startDiscovery();
        if(result) Toast.makeText(context, "discovery started", Toast.LENGTH_SHORT).show();
    }

    public void stopBluetoothScan(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Must follow startBluetoothScan, because unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        ctrl.unregisterReceiver(this.receiver);

        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
        if(bluetoothAdapter.isDiscovering()){
            Boolean result = bluetoothAdapter.cancelDiscovery();
            if(result) Toast.makeText(context, "discovery canceled", Toast.LENGTH_SHORT).show();
        }
    }

    public void connectToBluetoothDeviceFromName(String s){
        // Every found device whose name equals s starts its own ConnectThread with a new
        // WrkClient; connect keeps only the last one started.
        for(BluetoothDevice device: this.devices){
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);

            // found devices may have no name
            if(device.getName() != null && device.getName().equals(s)){
                this.connect = new ConnectThread(this.ctrl, this.context, device, new WrkClient(ctrl, context));
                this.connect.start();
            }
        }
    }

    public void demandeBluetooth(){
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null){
            // Nothing happens when the phone has no Bluetooth adapter or Bluetooth is already on;
            // the enable request sends no result back here.
            if (!mBluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                this.ctrl.startActivity(intent);
            }
        }
    }


    public void startHosting(){
        // A timeout and a connected mark left from an earlier hosting belong to that one.
        this.handler.removeCallbacksAndMessages(null);
        this.connected = false;
        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 60);
        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE);
        // The result arrives later on the UI thread, after accept has been assigned below, and the
        // callback may cancel it.
        requestBluetoothDiscoveryLauncher.launch(discoverableIntent);

        // Listening starts while the discoverable dialog is still open, and each hosting builds a
        // fresh WrkServer and AcceptThread.
        this.accept = new AcceptThread(context, this.ctrl, this, new WrkServer(this.context, this.ctrl));
        accept.start();
    }

    public void setConnected(boolean b){
        this.connected = b;
    }

}
