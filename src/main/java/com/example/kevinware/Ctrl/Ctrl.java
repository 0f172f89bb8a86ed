/*
 * Connects the activity to the Bluetooth menu worker, the game worker and the peer thread, passing
 * calls in both directions. Screen events come in from MainActivity and are sent to WrkMenu for
 * hosting, scanning and connecting, or to WrkJeu and the peer thread once a game is running. Calls
 * from the workers, such as receiver registration, starting activities, UI-thread posts and
 * results, are passed back to the activity. changeView must run before sendPlay, sendRestart or
 * exitGame, because those write through the server or client field, which stays null until then.
 */
package com.example.kevinware.Ctrl;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.example.kevinware.Ihm.MainActivity;
import com.example.kevinware.Wrk.WrkClient;
import com.example.kevinware.Wrk.WrkJeu;
import com.example.kevinware.Wrk.WrkMenu;
import com.example.kevinware.Wrk.WrkServer;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public class Ctrl {
    private WrkClient client;
    private Context context;
    private WrkJeu jeu;
    private MainActivity main;
    private WrkMenu menu;
    private WrkServer server;
    /**
     * Chooses which peer field every write goes through; changeView assigns only one of server or
     * client.
     */
    private boolean isServer = false;
    /**
     * True once setRestart(true) has recorded a restart request; sendRestart uses it up, and
     * exitGame clears it.
     */
    private boolean restart = false;

    /**
     * Both workers are built at once, while the peer thread is only supplied later through
     * changeView.
     */
    public Ctrl(Context context, MainActivity main) {
        this.context = context;
        this.main = main;
        this.jeu = new WrkJeu(this, this.context);
        this.menu = new WrkMenu(this, this.context);
    }

    public void startHosting() {
        this.menu.startHosting();
    }

    public void startScanBluetooth() {
        this.menu.startBluetoothScan();
    }

    public void stopScanBluetooth() {
        this.menu.stopBluetoothScan();
    }

    public void connectToDeviceFromName(String name) {
        this.menu.connectToBluetoothDeviceFromName(name);
    }

    /**
     * AndroidX accepts launcher registration only before the activity is started, so callers must
     * do this early, for example during onCreate.
     */
    public ActivityResultLauncher<Intent> registerForActivityResult(ActivityResultContracts.StartActivityForResult contract, ActivityResultCallback callback) {
        return this.main.registerForActivityResult(contract, callback);
    }

    public void addDevicesToList(HashSet<BluetoothDevice> pairedDevices) {
        this.main.addDevicesToList(pairedDevices);
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        this.main.registerReceiver(receiver, filter);
    }

    public void demanderBluetooth() {
        this.menu.demandeBluetooth();
    }

    public void startActivity(Intent intent) {
        this.main.startActivity(intent);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        this.main.unregisterReceiver(receiver);
    }

    public void resetMenu() {
        this.main.resetMenu();
    }

    /**
     * Lets worker threads post view updates, which must run on the main thread.
     */
    public void runOnUiThread(Runnable r) {
        this.main.runOnUiThread(r);
    }

    /**
     * The thread must be a WrkServer when server is true and a WrkClient otherwise, or the cast
     * throws ClassCastException. The game screen is shown before the thread is started.
     */
    public void changeView(boolean server, Thread thread) {
        this.isServer = server;
        this.main.showGame();
        if (this.isServer) {
            this.server = (WrkServer) thread;
            this.server.start();
            System.out.println("this device is the server");
            return;
        }
        this.client = (WrkClient) thread;
        this.client.start();
        System.out.println("this device is the client");
    }

    /**
     * Records the local play, then sends it to the peer as UTF-8 bytes; for example, "rock" goes
     * out as four bytes.
     */
    public void sendPlay(String play) {
        this.jeu.setPlay1(play);
        if (this.isServer) {
            this.server.write(play.getBytes(StandardCharsets.UTF_8));
        } else {
            this.client.write(play.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void showResult(String result) {
        this.main.gameFinished(result);
    }

    /**
     * The opponent's play goes to both the screen and the game state, so that each holds both
     * choices.
     */
    public void setPlay2(String play) {
        this.main.setPlay2(play);
        this.jeu.setPlay2(play);
    }

    /**
     * Returns to the menu, then sends "quit" before disconnecting, because nothing can be written
     * once the connection is closed. The thread is interrupted last.
     */
    public void exitGame() {
        this.restart = false;
        this.jeu.reset();
        this.main.showMenu();
        if (this.isServer) {
            this.server.write("quit".getBytes(StandardCharsets.UTF_8));
            this.server.disconnect();
            this.server.interrupt();
            return;
        }
        this.client.write("quit".getBytes(StandardCharsets.UTF_8));
        this.client.disconnect();
        this.client.interrupt();
    }

    /**
     * Example: if neither side has asked yet, this sends "restart" and waits. If setRestart(true)
     * came first, the board is reset here, the flag is cleared and "ok" is sent.
     */
    public void sendRestart() {
        String restartSignal;
        this.jeu.reset();
        // If the opponent already asked for a restart, confirm it; otherwise ask for one
        if (this.restart) {
            this.main.resetGame();
            this.restart = false;
            restartSignal = "ok";
        } else {
            restartSignal = "restart";
        }
        if (this.isServer) {
            this.server.write(restartSignal.getBytes(StandardCharsets.UTF_8));
        } else {
            this.client.write(restartSignal.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Game state is reset in both cases; b is only read by the next sendRestart.
     */
    public void setRestart(boolean b) {
        this.jeu.reset();
        this.restart = b;
    }

    public void restartGame() {
        this.main.resetGame();
    }

    public void setConnected(boolean b) {
        this.main.setConnected(b);
    }
}
