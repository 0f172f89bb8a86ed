/*
 * Builds an RFCOMM socket to the chosen device in the constructor, then blocks in connect() when
 * the thread runs. On success it marks Ctrl as connected and passes the socket and this thread to
 * WrkClient. On failure it closes the socket and returns without telling either of them.
 */
package com.example.kevinware.Wrk;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.example.kevinware.Ctrl.Ctrl;

import java.io.IOException;
import java.util.UUID;

/**
 * Opens the joining side's Bluetooth connection to one host and hands the connected socket to
 * WrkClient.
 */
public class ConnectThread extends Thread{
    private Context context;
    private WrkClient client;

    private Ctrl ctrl;

    private final BluetoothSocket mmSocket;


    public ConnectThread(Ctrl c, Context context, BluetoothDevice device, WrkClient client){
        this.ctrl = c;
        this.context = context;
        this.client = client;

        BluetoothSocket tmp = null;
        try {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            // Same UUID as the one AcceptThread listens on. If this throws, the field is left null.
            tmp = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException io) {
            io.printStackTrace();
        }
        mmSocket = tmp;
    }

    public void run(){
        try {
            // connect() blocks until the host accepts or the attempt fails, so it runs here rather
            // than in the constructor.
            mmSocket.connect();
        } catch (IOException e) {
            e.printStackTrace();
            this.cancel();
            return;
        }
        // Marking the app connected stops MainActivity's 65-second scan timeout from resetting
        // the game.
        this.ctrl.setConnected(true);
        // setConnected runs before connected(), so Ctrl is already flagged by the time the client
        // takes the socket.
        this.client.connected(mmSocket, this);
    }

    /**
     * On Android, closing the socket also makes a connect() blocked in run() throw, so run then
     * ends through its catch.
     */
    public void cancel() {
        try {
            mmSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
