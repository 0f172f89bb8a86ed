/*
 * Runs the side that connected out through a ConnectThread, over a Bluetooth socket that is
 * already connected. connected must be called first: it takes the socket's streams, stops any
 * device discovery and asks ctrl on the UI thread to switch to the game view. run then reads
 * incoming words in a loop and forwards each one to ctrl on the UI thread, while write sends bytes
 * back on the same socket. disconnect closes the socket, which ends the read loop, and cancels the
 * ConnectThread that made the link.
 */
package com.example.kevinware.Wrk;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.example.kevinware.Ctrl.Ctrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class WrkClient extends Thread{
    private OutputStream outputStream;
    private InputStream inputStream;
    private byte[] mmBuffer;
    BluetoothSocket socket;
    private ConnectThread connectThread;
    Context context;
    private Ctrl ctrl;

    public WrkClient(Ctrl c, Context context){
        this.context = context;
        this.ctrl = c;
    }

    public void connected(BluetoothSocket socket, ConnectThread connectThread){
        this.socket = socket;
        this.connectThread = connectThread;
        try {
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN);
            // Discovery is stopped once connected, because an ongoing discovery slows an open
            // Bluetooth link.
            if(bluetoothAdapter.isDiscovering()){
                bluetoothAdapter.cancelDiscovery();
            }
            WrkClient client = this;
            Runnable changeVueRunnable = new Runnable() {
                @Override
                public void run() {
                    ctrl.changeView(false,client);
                }
            };
            // Views may only be changed on the UI thread, so the view change is posted there.
            ctrl.runOnUiThread(changeVueRunnable);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void run(){
        mmBuffer = new byte[1024];
        int numBytes;
        while (true) {
            try {
                // Blocks until data arrives and returns at most 1024 bytes; each read is treated
                // as one whole message.
                numBytes = inputStream.read(mmBuffer);
                // -1 is the end of the stream: the other device closed the link.
                if (numBytes == -1) break;

                // Copying only the bytes just read keeps the posted text apart from mmBuffer,
                // which the next read refills while the runnable may still be waiting.
                final byte[] inputbuffer = new byte[numBytes];

                for(int i = 0; i < numBytes; i++)
                    inputbuffer[i] = mmBuffer[i];

                final String res = new String(inputbuffer, StandardCharsets.UTF_8);

                Runnable updateRunnable = new Runnable() {
                    public void run() {
                        // A read matches only when it holds exactly one word. For example, "rock"
                        // reaches setPlay2, but "rockok" from two sends arriving in one read falls
                        // to default and is ignored.
                        switch (res) {
                            case "paper":
                                ctrl.setPlay2(res);
                                break;
                            case "rock":
                                ctrl.setPlay2(res);
                                break;
                            case "scissors":
                                ctrl.setPlay2(res);
                                break;
                            case "restart":
                                ctrl.setRestart(true);
                                break;
                            case "ok":
                                ctrl.restartGame();
                                break;
                            case "quit":
                                ctrl.exitGame();
                                break;
                            default:
                                break;
                        }
                    }
                };

                ctrl.runOnUiThread(updateRunnable);
            } catch (IOException e) {
                // A closed socket, such as after disconnect, makes read throw and ends the thread.
                break;
            }
        }
    }

    /**
     * A failed write is never thrown to the caller; it shows up as a short toast through the
     * callback handler built in the catch.
     */
    public void write(byte[] bytes) {
        try {
            outputStream.write(bytes);
            Handler handler = new Handler();
            Message writtenMsg = handler.obtainMessage(1, -1, -1, mmBuffer);
            writtenMsg.sendToTarget();
        } catch (IOException e) {
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Toast.makeText(context, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
            Message writeErrorMsg = handler.obtainMessage(2);
            Bundle bundle = new Bundle();
            bundle.putString("toast",
                    "Couldn't send data to the other device");
            writeErrorMsg.setData(bundle);
            handler.sendMessage(writeErrorMsg);
        }
    }

    public boolean disconnect(){
        boolean result = false;
        try {
            // Closing the socket is what makes the blocked read in run fail and the thread end;
            // result turns true as soon as the close succeeds.
            this.socket.close();
            result = true;
            this.interrupt();
            this.connectThread.cancel();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
