/*
 * Runs the hosting side over a socket accepted by AcceptThread. connected stores the socket and
 * its streams and asks ctrl on the UI thread to switch to the game view. run then reads incoming
 * words and forwards each to ctrl on the UI thread, and write sends bytes back. disconnect closes
 * the socket, which ends the read loop, and cancels the listening AcceptThread. The words handled
 * here are the same ones WrkClient handles, so both sides speak one set of messages.
 */
package com.example.kevinware.Wrk;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.example.kevinware.Ctrl.Ctrl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class WrkServer extends Thread {
    private OutputStream outputStream;
    private InputStream inputStream;
    private byte[] mmBuffer;
    private BluetoothSocket socket;
    private AcceptThread acceptThread;
    private Context context;
    private Ctrl ctrl;

    public WrkServer(Context context, Ctrl ctrl){
        this.context = context;
        this.ctrl = ctrl;
    }

    public void connected(BluetoothSocket socket, AcceptThread acceptThread){
        this.socket = socket;
        this.acceptThread = acceptThread;
        try {
            // Called on the AcceptThread's thread, which is why the view change below is posted to
            // the UI thread.
            this.inputStream = socket.getInputStream();
            this.outputStream = socket.getOutputStream();
            WrkServer server = this;
            Runnable changeVueRunnable = new Runnable() {
                @Override
                public void run() {
                    ctrl.changeView(true, server);
                }
            };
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
                // Blocks for at most 1024 bytes; each read is taken as one whole message.
                numBytes = inputStream.read(mmBuffer);
                // -1 is the end of the stream: the other device closed the link.
                if (numBytes == -1) break;

                // Copying just numBytes keeps the posted text apart from mmBuffer, which the next
                // read overwrites while the runnable may still be queued.
                final byte[] inputbuffer = new byte[numBytes];

                for(int i = 0; i < numBytes; i++)
                    inputbuffer[i] = mmBuffer[i];

                final String res = new String(inputbuffer, StandardCharsets.UTF_8);

                Runnable updateRunnable = new Runnable() {
                    public void run() {
                        // Choices go to setPlay2, "restart" calls setRestart, "ok" calls
                        // restartGame and "quit" calls exitGame. Any other text, including two
                        // words arriving in one read, is ignored.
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
                // A closed socket makes read throw, so this break is how disconnect or a lost link
                // ends the thread.
                break;
            }
        }
    }

    /**
     * Success sends a message with what 1. Failure sends what 2 to a handler that shows the text
     * under "toast".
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
            // The socket is closed first so the blocked read fails and run ends.
            // acceptThread.cancel catches its own IOException, so result turns true once this
            // close succeeds.
            this.socket.close();
            this.acceptThread.cancel();
            result = true;
            this.interrupt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
