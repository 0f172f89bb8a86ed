/*
 * Helpers reach into the app's private fields by reflection (ctrl, menu.accept.mmServerSocket,
 * client.socket, jeu) to get at the sockets and threads the app creates. Its reader threads post
 * their results to the main looper, so waitFor alternates sleeping with idling that looper until a
 * condition holds. Every test calls launch first, because every other helper reads the activity
 * field that launch sets.
 */
package com.example.kevinware.Ihm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kevinware.R;
import com.example.kevinware.Wrk.WrkJeu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives each job from the screen, the way a player does; the other phone is played through the
 * shadow sockets and ACTION_FOUND broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the title shown once a game has started; hostGame and joinGame wait for it to know
     * that the link is up.
     */
    private static final String GAME = "Choose wisely...";
    private MainActivity activity;

    /**
     * The adapter state is set before the activity is built, so whatever the activity does on
     * creation sees it; with false, the first test expects an enable request.
     */
    private void launch(boolean bluetoothOn) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Runs the UI thread until what the background threads posted has arrived. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This allows up to 300 rounds of 10 ms, about three seconds. The final assert fails the
        // test if the condition never held, instead of returning quietly.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Posts the broadcast that discovery sends for a device, then idles the main looper so the
     * activity's receiver has handled it before the caller reads the list.
     */
    private void found(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the names back from the adapter in display order; each item is cast to String.
     */
    private List<String> listed() {
        ListAdapter adapter = ((ListView) view(R.id.lstHosts)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add((String) adapter.getItem(i));
        }
        return names;
    }

    private Object ctrl() {
        return getField(activity, "ctrl");
    }

    private ShadowBluetoothServerSocket listening() {
        // The chain ends at the server socket of the current accept thread, so this is only
        // meaningful after btnHost has started listening.
        BluetoothServerSocket server = getField(getField(getField(ctrl(), "menu"), "accept"), "mmServerSocket");
        return Shadow.extract(server);
    }

    /** Hosts, and lets the other phone connect to the listening socket. */
    private BluetoothSocket hostGame() throws InterruptedException {
        click(R.id.btnHost);
        ShadowBluetoothServerSocket shadow = listening();
        // deviceConnected plays the joining phone: it completes the pending accept and returns the
        // socket whose shadow the test then reads and writes as that phone.
        BluetoothSocket socket = shadow.deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        waitFor(() -> GAME.equals(text(R.id.txtTitle)));
        return socket;
    }

    /** Finds two phones and taps the second one's name. */
    private BluetoothSocket joinGame() throws InterruptedException {
        click(R.id.btnConnect);
        found("00:00:00:00:00:01", "Bob", 0x20c);
        found("00:00:00:00:00:02", "Carol", 0x20c);
        ((ListView) view(R.id.lstHosts)).performItemClick(null, listed().indexOf("Carol"), 0);
        waitFor(() -> GAME.equals(text(R.id.txtTitle)));
        // The app's client holds the socket that ConnectThread handed it, and the test returns it
        // so it can talk as the host.
        return getField(getField(ctrl(), "client"), "socket");
    }

    private ShadowBluetoothSocket other(BluetoothSocket socket) {
        return Shadow.extract(socket);
    }

    /** What this phone sent since the last call. */
    private String sent(BluetoothSocket socket) throws IOException {
        // available() counts the bytes written but not yet read, so reading that many drains the
        // sink and the next call sees only newer output; after sending "rock", it returns four
        // bytes.
        InputStream sink = other(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes, UTF_8);
    }

    private void receive(BluetoothSocket socket, String message) throws IOException {
        // Bytes written to the feeder show up on the app's input stream, as if the other phone had
        // sent the message.
        other(socket).getInputStreamFeeder().write(message.getBytes(UTF_8));
    }

    /** The other phone's stream ends: the link's reader stops without an uncaught error. */
    private void streamEnds(BluetoothSocket socket, String link) throws Exception {
        // link is the name of the Ctrl field holding the reader thread, "server" or "client",
        // matching the side the test set up.
        Thread reader = getField(ctrl(), link);
        List<Throwable> errors = new ArrayList<>();
        // The handler is installed before the feeder is closed, so an exception thrown as the
        // stream ends is collected instead of lost.
        reader.setUncaughtExceptionHandler((thread, error) -> errors.add(error));
        other(socket).getInputStreamFeeder().close();
        // This waits at most three seconds; after that the reader must have stopped and collected
        // nothing.
        reader.join(3000);
        assertFalse(reader.isAlive());
        assertEquals(new ArrayList<>(), errors);
    }

    @Test
    public void launchShowsMenuAndAsksForBluetooth() {
        launch(false);
        ShadowActivity shadow = shadowOf(activity);

        assertEquals("KevinWare!", text(R.id.txtTitle));
        assertTrue(view(R.id.btnHost).isEnabled());
        assertTrue(view(R.id.btnConnect).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.lstHosts).getVisibility());
        for (int id : new int[]{R.id.imgBtnRock, R.id.imgBtnPaper, R.id.imgBtnScissors, R.id.imgPlayer1,
                R.id.imgPlayer2, R.id.btnQuit, R.id.btnRestart}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        // containsAll still passes if the request also asks for more permissions than these two.
        assertTrue(Arrays.asList(shadow.getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList("android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION")));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void hostAsksToBeDiscoverableListensAndStartsTheGameAsServer() throws Exception {
        launch(true);
        ShadowActivity shadow = shadowOf(activity);

        click(R.id.btnHost);
        assertFalse(view(R.id.btnHost).isEnabled());
        assertFalse(view(R.id.btnConnect).isEnabled());
        // The same intent is handed back to receiveResult below to play the user's answer to the
        // discoverability request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertEquals(60, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertTrue(((Thread) getField(getField(ctrl(), "menu"), "accept")).isAlive());
        ShadowBluetoothServerSocket refused = listening();
        // Refusing must close the server socket captured above and re-enable hosting.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(view(R.id.btnHost).isEnabled());
        assertTrue(getField(refused, "closed"));

        click(R.id.btnHost);
        // The result code for a discoverable request is the granted duration, so 60 plays the user
        // accepting.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 60, null);
        // Running 65 seconds of looper time with nobody connecting passes the scan timeout, so the
        // toast appears and the listener is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals("nobody tried to connect", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.btnHost).isEnabled());
        // listening() is read again because this attempt created a new accept thread with its own
        // server socket.
        assertTrue(getField(listening(), "closed"));

        BluetoothSocket socket = hostGame();
        // Only a real connection reaches the game screen and sets isServer for the hosting side.
        assertTrue(getField(ctrl(), "isServer"));
        assertEquals(View.VISIBLE, view(R.id.imgBtnRock).getVisibility());
        assertEquals(View.GONE, view(R.id.btnHost).getVisibility());
        streamEnds(socket, "server");

        // After a game, hosting again still gives up when nobody joins.
        click(R.id.btnQuit);
        // The discoverability request is answered the same way as above, so only the timeout can
        // end this attempt.
        click(R.id.btnHost);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 60, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertTrue(view(R.id.btnHost).isEnabled());
    }

    @Test
    public void findListsEachPhoneOnceAndCancelResetsTheMenu() {
        launch(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        click(R.id.btnConnect);
        // While a scan runs, this button becomes the cancel button and hosting is locked out.
        assertEquals("cancel", text(R.id.btnConnect));
        assertFalse(view(R.id.btnHost).isEnabled());
        assertTrue(adapter.isDiscovering());
        assertEquals("discovery started", ShadowToast.getTextOfLatestToast());
        found("00:11:22:33:44:55", "Alice", 0x20c);
        // The same address found a second time must not add a second entry.
        found("00:11:22:33:44:55", "Alice", 0x20c);
        assertEquals(Arrays.asList("Alice"), listed());

        click(R.id.btnConnect);
        assertFalse(adapter.isDiscovering());
        assertEquals("connect", text(R.id.btnConnect));
        assertTrue(view(R.id.btnHost).isEnabled());
        // Cancelling stops discovery and clears the found list along with the buttons.
        assertTrue(listed().isEmpty());
    }

    @Test
    public void discoveryListsPhonesOnly() {
        launch(true);
        click(R.id.btnConnect);
        // Only devices with the six classes in this array should appear. The names are sorted
        // before comparing because list order is not what is tested.
        int[] phones = {0x200, 0x204, 0x208, 0x20c, 0x210, 0x214};
        for (int i = 0; i < phones.length; i++) {
            // Gives addresses 00:00:00:00:00:00 to 00:00:00:00:00:05, one per class.
            found("00:00:00:00:00:0" + i, "phone" + i, phones[i]);
        }
        found("00:00:00:00:01:00", "laptop", 0x10c);
        found("00:00:00:00:01:01", "headset", 0x404);
        found("00:00:00:00:01:02", "other phone", 0x218);
        // A device with a listed class but a null name is still left out.
        found("00:00:00:00:01:03", null, 0x20c);

        List<String> names = listed();
        names.sort(null);
        assertEquals(Arrays.asList("phone0", "phone1", "phone2", "phone3", "phone4", "phone5"), names);
    }

    @Test
    public void joinConnectsToTheTappedHostAndKeepsTheGameAfterTheScanTimeout() throws Exception {
        launch(true);
        BluetoothSocket socket = joinGame();
        // The link must go to the tapped device, Carol's address, not Bob's.
        assertEquals("00:00:00:00:00:02", socket.getRemoteDevice().getAddress());
        assertTrue(socket.isConnected());
        assertFalse(getField(ctrl(), "isServer"));

        // Running past the scan timeout must leave the game screen alone, because ConnectThread
        // has marked Ctrl connected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        assertEquals(GAME, text(R.id.txtTitle));
        assertFalse(view(R.id.btnHost).isEnabled());
        streamEnds(socket, "client");
    }

    @Test
    public void playSendsOneMoveAndShowsTheResultWhenTheOpponentsArrives() throws Exception {
        launch(true);
        BluetoothSocket socket = hostGame();

        click(R.id.imgBtnRock);
        // The second tap must be ignored: exactly one move is sent and shown per round.
        click(R.id.imgBtnPaper);
        assertEquals("rock", sent(socket));
        assertSame(((ImageView) view(R.id.imgBtnRock)).getDrawable(), ((ImageView) view(R.id.imgPlayer1)).getDrawable());
        // Quit stays hidden until the opponent's move has arrived.
        assertEquals(View.GONE, view(R.id.btnQuit).getVisibility());

        // The opponent's move is fed after the local one, so the result is computed when this
        // arrives.
        receive(socket, "scissors");
        waitFor(() -> "you win!".equals(text(R.id.txtResult)));
        assertSame(((ImageView) view(R.id.imgBtnScissors)).getDrawable(), ((ImageView) view(R.id.imgPlayer2)).getDrawable());
        assertEquals(View.VISIBLE, view(R.id.imgPlayer2).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnQuit).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnRestart).getVisibility());
    }

    @Test
    public void restartAskedByEitherSideClearsTheRound() throws Exception {
        launch(true);
        BluetoothSocket socket = hostGame();
        click(R.id.imgBtnRock);
        receive(socket, "paper");
        waitFor(() -> "you loose...".equals(text(R.id.txtResult)));
        // Drains the "rock" sent above so that the next sent() sees only the restart request.
        sent(socket);

        // A local restart only sends the request; the round clears once the other side answers
        // "ok".
        click(R.id.btnRestart);
        assertEquals("restart", sent(socket));
        receive(socket, "ok");
        waitFor(() -> view(R.id.btnRestart).getVisibility() == View.GONE);
        assertEquals("", text(R.id.txtResult));

        click(R.id.imgBtnPaper);
        assertEquals("paper", sent(socket));
        receive(socket, "rock");
        waitFor(() -> "you win!".equals(text(R.id.txtResult)));

        // When the other side asks first, Ctrl's restart flag is set, and a local tap then answers
        // "ok" and clears the round at once.
        receive(socket, "restart");
        waitFor(() -> getField(ctrl(), "restart"));
        click(R.id.btnRestart);
        assertEquals("ok", sent(socket));
        assertEquals("", text(R.id.txtResult));
        assertEquals(View.GONE, view(R.id.btnQuit).getVisibility());
        click(R.id.imgBtnScissors);
        assertEquals("scissors", sent(socket));
    }

    @Test
    public void quitFromEitherSideClosesTheLinkAndReturnsToTheMenu() throws Exception {
        launch(true);
        BluetoothSocket socket = joinGame();
        // Quitting from the joining side sends "quit", closes the socket and brings the menu back.
        click(R.id.btnQuit);
        assertEquals("quit", sent(socket));
        assertFalse(socket.isConnected());
        assertEquals("KevinWare!", text(R.id.txtTitle));
        assertEquals(View.GONE, view(R.id.imgBtnRock).getVisibility());
        assertTrue(view(R.id.btnHost).isEnabled());

        // A second game is hosted to check the other direction: a "quit" that is received must
        // also close the link.
        BluetoothSocket second = hostGame();
        receive(second, "quit");
        waitFor(() -> "KevinWare!".equals(text(R.id.txtTitle)));
        assertFalse(second.isConnected());
    }

    @Test
    public void theMoveThatArrivesSecondDecidesForEveryPair() {
        launch(true);
        // This skips the sockets and sets both moves on WrkJeu directly; resetGame and reset
        // before each pair keep the runs independent.
        WrkJeu jeu = getField(ctrl(), "jeu");
        String[] moves = {"rock", "paper", "scissors"};
        // Rows are the local move and columns the opponent's move; for example, rock against
        // scissors reads expected[0][2], "you win!".
        String[][] expected = {
                {"it's a draw", "you loose...", "you win!"},
                {"you win!", "it's a draw", "you loose..."},
                {"you loose...", "you win!", "it's a draw"}};
        for (int mine = 0; mine < 3; mine++) {
            for (int theirs = 0; theirs < 3; theirs++) {
                for (boolean mineFirst : new boolean[]{true, false}) {
                    activity.resetGame();
                    jeu.reset();
                    if (mineFirst) {
                        jeu.setPlay1(moves[mine]);
                        // With only one move in, the result must stay empty, whichever side moved
                        // first.
                        assertEquals("", text(R.id.txtResult));
                        jeu.setPlay2(moves[theirs]);
                    } else {
                        jeu.setPlay2(moves[theirs]);
                        assertEquals("", text(R.id.txtResult));
                        jeu.setPlay1(moves[mine]);
                    }
                    assertEquals(moves[mine] + " vs " + moves[theirs], expected[mine][theirs], text(R.id.txtResult));
                }
            }
        }
    }
}
