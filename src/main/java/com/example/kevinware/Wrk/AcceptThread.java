/*
 * Listens on a background thread for one incoming Bluetooth RFCOMM connection and hands the socket
 * to a WrkServer. The constructor opens the listening socket. run then blocks in accept until a
 * peer connects, passes the socket to the server, and marks both the menu and ctrl as connected.
 * cancel closes the listening socket, which also ends a blocked accept.
 */
package com.example.kevinware.Wrk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.example.kevinware.Ctrl.Ctrl;

import java.io.IOException;
import java.util.UUID;

public class AcceptThread extends Thread{
    private Context context;
    private WrkServer server;

    private WrkMenu menu;

    private Ctrl ctrl;

    private final BluetoothServerSocket mmServerSocket;
    private boolean accepting = true;


    public AcceptThread(Context context, Ctrl c, WrkMenu menu, WrkServer server){
        this.context = context;
        this.server = server;
        this.ctrl = c;
        this.menu = menu;

        BluetoothServerSocket tmp = null;
        try {
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
            // A peer must connect with this same UUID to reach this listener; if opening fails,
            // mmServerSocket stays null.
            tmp = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("KevinWareConnect",UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        } catch (IOException io) {
            io.printStackTrace();
        }
        mmServerSocket = tmp;
    }

    public void run(){
        this.accepting = true;
        BluetoothSocket socket;
        while(this.accepting) {
            try {
                socket = mmServerSocket.accept();
            } catch (IOException e) {
                e.printStackTrace();
                // When cancel closes the socket, accept throws, so this break is how a cancel ends
                // the thread.
                break;
            }

            if (socket != null) {
                this.server.connected(socket, this);
                this.menu.setConnected(true);
                this.ctrl.setConnected(true);
                // Only the first connection is taken; the loop stops after it.
                this.accepting = false;
            }
        }
    }

    public void cancel() {
        try {
            mmServerSocket.close();
            this.accepting = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
