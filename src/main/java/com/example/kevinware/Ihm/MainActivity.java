/*
 * A single activity that shows two screens from one layout, the connection menu and a
 * rock-paper-scissors round, by switching view visibility in showMenu and showGame. It creates the
 * Ctrl and passes every button or list click to it. Ctrl calls back to fill the device list,
 * reveal the opponent's choice, show the result, reset the board and report the connection. The
 * played flag allows only one choice per round, and the connected flag decides whether the scan
 * timeout sends the user back to the menu. The handler runs on the main looper and holds the
 * pending scan timeout.
 */
package com.example.kevinware.Ihm;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.example.kevinware.Ctrl.Ctrl;
import com.example.kevinware.R;

import java.util.ArrayList;
import java.util.HashSet;

public class MainActivity extends AppCompatActivity {
    private Button btnConnect;
    private Button btnHost;
    private Ctrl ctrl;
    private ArrayAdapter<String> itemsAdapter;
    private ListView lstHosts;
    private ImageButton paper;
    private ImageView player1;
    private ImageView player2;
    private Button quit;
    private ActivityResultLauncher<String> requestLauncher;
    private Button restart;
    private TextView result;
    private ImageButton rock;
    private ImageButton scissors;
    private TextView title;
    /**
     * Refers to this activity; it is handed to Ctrl as the screen that Ctrl calls back.
     */
    private MainActivity main = this;
    /**
     * Read by the scan timeout; cleared when a scan starts and set through setConnected.
     */
    private boolean connected = false;
    /**
     * Locks the three choice buttons after the first pick, until resetGame clears it.
     */
    private boolean played = false;
    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread and can change
     * views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The request is asynchronous, so setup below continues without waiting for the user's
        // answer. Request code 1 is not handled anywhere in this class.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_FINE_LOCATION", "android.permission.BLUETOOTH"}, 1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Ctrl and its workers must exist before the list listener and demanderBluetooth use them.
        this.ctrl = new Ctrl(this, this.main);
        this.lstHosts = findViewById(R.id.lstHosts);
        this.btnConnect = findViewById(R.id.btnConnect);
        this.btnHost = findViewById(R.id.btnHost);
        this.itemsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        this.lstHosts.setAdapter(this.itemsAdapter);
        this.lstHosts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Entries are device names added by addDevicesToList, so the connection is looked
                // up by name.
                String curItem = (String) adapterView.getItemAtPosition(i);
                ActivityCompat.checkSelfPermission(MainActivity.this, "android.permission.BLUETOOTH_CONNECT");
                MainActivity.this.ctrl.connectToDeviceFromName(curItem);
            }
        });
        this.ctrl.demanderBluetooth();
        this.rock = findViewById(R.id.imgBtnRock);
        this.paper = findViewById(R.id.imgBtnPaper);
        this.scissors = findViewById(R.id.imgBtnScissors);
        this.player1 = findViewById(R.id.imgPlayer1);
        this.player2 = findViewById(R.id.imgPlayer2);
        this.title = findViewById(R.id.txtTitle);
        this.result = findViewById(R.id.txtResult);
        this.quit = findViewById(R.id.btnQuit);
        this.restart = findViewById(R.id.btnRestart);
        // Runs last because it uses every view found above; calling it earlier would hit null
        // fields.
        showMenu();
    }

    /**
     * Both buttons are disabled so a second host or scan cannot start; resetMenu enables them
     * again.
     */
    public void onHost(View view) {
        this.btnHost.setEnabled(false);
        this.btnConnect.setEnabled(false);
        this.ctrl.startHosting();
    }

    public void onConnect(View view) {
        // The button text doubles as the scan state: "connect" starts a scan, any other text
        // cancels it. A timeout left from an earlier scan is dropped either way.
        this.handler.removeCallbacksAndMessages(null);
        if (this.btnConnect.getText().equals("connect")) {
            this.btnHost.setEnabled(false);
            this.btnConnect.setText("cancel");
            this.connected = false;
            this.ctrl.startScanBluetooth();
            // Stop scanning after a timeout and go back to the menu if no connection was made
            this.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The scan is stopped whether or not a connection was made; only the return to
                    // the menu depends on connected.
                    MainActivity.this.ctrl.stopScanBluetooth();
                    if (!MainActivity.this.connected) {
                        MainActivity.this.resetMenu();
                    }
                }
            }, 65000L);
            return;
        }
        // Cancel path: the scan stops at once, and the menu is restored without waiting for the
        // timeout.
        this.ctrl.stopScanBluetooth();
        resetMenu();
    }

    /**
     * The host list is emptied so device names from an earlier scan do not stay selectable.
     */
    public void resetMenu() {
        // Clears the result text and the host list and enables the buttons again, but leaves game
        // views as they are; showMenu hides those.
        this.result.setText("");
        this.quit.setVisibility(View.GONE);
        this.restart.setVisibility(View.GONE);
        this.btnHost.setEnabled(true);
        this.btnConnect.setText("connect");
        this.btnConnect.setEnabled(true);
        this.itemsAdapter.clear();
    }

    /**
     * The ARGB colour "#008BC34A" has alpha 00, so it removes the visible highlight that a pick
     * adds with its opaque FF version. Clearing played lets the buttons accept a new choice.
     */
    public void resetGame() {
        this.played = false;
        this.result.setText("");
        this.quit.setVisibility(View.GONE);
        this.restart.setVisibility(View.GONE);
        this.rock.getBackground().setTint(Color.parseColor("#008BC34A"));
        this.paper.getBackground().setTint(Color.parseColor("#008BC34A"));
        this.scissors.getBackground().setTint(Color.parseColor("#008BC34A"));
        this.player1.setImageDrawable(null);
        this.player2.setImageDrawable(null);
        this.result.setText("");
    }

    /**
     * resetMenu runs first, which also hides the result, quit and restart views left over from a
     * finished game.
     */
    public void showMenu() {
        resetMenu();
        this.title.setText("KevinWare!");
        this.rock.setVisibility(View.GONE);
        this.paper.setVisibility(View.GONE);
        this.scissors.setVisibility(View.GONE);
        this.player1.setVisibility(View.GONE);
        this.player2.setVisibility(View.GONE);
        this.btnHost.setVisibility(View.VISIBLE);
        this.btnConnect.setVisibility(View.VISIBLE);
        this.lstHosts.setVisibility(View.VISIBLE);
    }

    /**
     * resetGame runs first so every round starts from an empty board with the choice buttons
     * unlocked.
     */
    public void showGame() {
        resetGame();
        this.title.setText("Choose wisely...");
        this.btnHost.setVisibility(View.GONE);
        this.btnConnect.setVisibility(View.GONE);
        this.itemsAdapter.clear();
        this.lstHosts.setVisibility(View.GONE);
        this.rock.setVisibility(View.VISIBLE);
        this.paper.setVisibility(View.VISIBLE);
        this.scissors.setVisibility(View.VISIBLE);
        this.player1.setVisibility(View.VISIBLE);
        this.player2.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the list contents; HashSet order is unspecified, so the order of entries can change
     * between calls. Two devices with the same name show as two identical entries.
     */
    public void addDevicesToList(HashSet<BluetoothDevice> pairedDevices) {
        this.itemsAdapter.clear();
        for (BluetoothDevice device : pairedDevices) {
            ActivityCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT");
            // found devices may have no name, and the list can't show those
            if (device.getName() != null) {
                this.itemsAdapter.add(device.getName());
            }
        }
    }

    /**
     * Highlights the button, copies its image to the local player slot and sends the play. The
     * played guard means only one play is sent per round; onPaper and onScissors follow the same
     * steps.
     */
    public void onRock(View view) {
        if (!this.played) {
            this.rock.getBackground().setTint(Color.parseColor("#FF8BC34A"));
            this.player1.setImageDrawable(this.rock.getDrawable());
            this.played = true;
            this.ctrl.sendPlay("rock");
        }
    }

    public void onPaper(View view) {
        if (!this.played) {
            this.paper.getBackground().setTint(Color.parseColor("#FF8BC34A"));
            this.player1.setImageDrawable(this.paper.getDrawable());
            this.played = true;
            this.ctrl.sendPlay("paper");
        }
    }

    public void onScissors(View view) {
        if (!this.played) {
            this.scissors.getBackground().setTint(Color.parseColor("#FF8BC34A"));
            this.player1.setImageDrawable(this.scissors.getDrawable());
            this.played = true;
            this.ctrl.sendPlay("scissors");
        }
    }

    public void onQuit(View view) {
        this.ctrl.exitGame();
        showMenu();
    }

    /**
     * Both buttons are disabled so a request cannot be sent twice; gameFinished enables them
     * again.
     */
    public void onRestart(View view) {
        this.ctrl.sendRestart();
        this.restart.setEnabled(false);
        this.quit.setEnabled(false);
    }

    /**
     * Showing player2 reveals the opponent's choice that setPlay2 kept hidden. bringToFront draws
     * the buttons above the game views.
     */
    public void gameFinished(String result) {
        this.player2.setVisibility(View.VISIBLE);
        this.result.setText(result);
        this.quit.setVisibility(View.VISIBLE);
        this.quit.bringToFront();
        this.quit.setEnabled(true);
        this.restart.setVisibility(View.VISIBLE);
        this.restart.bringToFront();
        this.restart.setEnabled(true);
    }

    public void setPlay2(String play) {
        // Opponent's choice stays hidden until the result is shown
        this.player2.setVisibility(View.INVISIBLE);
        // An unknown play sets no image, so the previous one stays.
        switch (play) {
            case "rock":
                this.player2.setImageDrawable(this.rock.getDrawable());
                break;
            case "paper":
                this.player2.setImageDrawable(this.paper.getDrawable());
                break;
            case "scissors":
                this.player2.setImageDrawable(this.scissors.getDrawable());
                break;
        }
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
