/*
 * Plays the other phone in a Bluetooth trade by using Robolectric's shadow sockets. @Before turns
 * on the adapter, grants coarse location, creates the remote device rival and opens the Bluetooth
 * connect screen. Messages are Gson-encoded BMessage lines ending in a newline. write feeds them
 * into the socket's input stream and read collects the app's output until a newline.
 * hostToExchange connects twice, first to the connect screen and then to the exchange screen, and
 * each side sends its name in MESSAGE_CONNECT traffic; the app calls itself "Guardian".
 */
package com.belbelix.caseopener.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseBluetoothFragment;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;
import com.belbelix.caseopener.model.views.BMessage;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothExchangeTest {

    /**
     * One Gson instance both encodes what the rival sends and decodes what the app writes.
     */
    private static final Gson GSON = new Gson();

    private ActivityController<MainMenuActivity> controller;
    private MainMenuActivity activity;
    private BluetoothDevice rival;

    @Before
    public void openBluetoothScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The remote device stands in for the other phone in every test.
        rival = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Screens.allowSounds();
        controller = Robolectric.buildActivity(MainMenuActivity.class).setup();
        activity = controller.get();
        Screens.idle();
        // Menu entry 4 opens the exchange choice, and the Bluetooth button then shows the connect
        // screen.
        Screens.openMenu(activity, 4);
        Screens.click(activity, R.id.button_bluetooth);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    @Test
    public void hostIsDiscoverableAndAnswersTheGuest() throws Exception {
        Screens.click(activity, R.id.button_host);
        Intent discoverable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.getAction());
        // The host asks to stay discoverable for 300 seconds.
        assertEquals(300, discoverable.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

        BluetoothSocket socket = hostToExchange();
        assertTrue(Screens.current(activity) instanceof BluetoothExchangeFragment);
        assertEquals("Rival", text(R.id.text_rival));
        // A line that is not valid JSON, a blank line and an empty object are all skipped, so the
        // next valid message is still handled.
        shadowOf(socket).getInputStreamFeeder().write("not a message\n\n{}\n".getBytes("UTF-8")); // skipped
        send(socket, "MESSAGE_MONEY", "5.5");
        assertEquals("5.5", text(R.id.text_money_rival));
        Screens.current(activity).getView().findViewById(R.id.button_add).performClick();
        // The local inventory is empty, so the picker shows its empty message.
        assertEquals(View.VISIBLE, Screens.latestDialog().findViewById(R.id.text_empty_inventory).getVisibility());
    }

    @Test
    public void guestFindsTheHostConnectsAndExchangesNames() throws Exception {
        shadowOf(rival).setName("Rival phone");
        Screens.click(activity, R.id.button_search);
        // The broadcast stands in for discovery, and the host list shows the device by name.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, rival));
        Screens.idle();
        ListView hosts = (ListView) activity.findViewById(R.id.list_host);
        assertEquals(1, hosts.getAdapter().getCount());
        TextView item = (TextView) hosts.getAdapter().getView(0, null, hosts).findViewById(R.id.text);
        assertEquals("Rival phone", item.getText().toString());

        // The socket is created before the click because the shadow device hands the app this same
        // socket until reset.
        BluetoothSocket socket = rival.createRfcommSocketToServiceRecord(UUID.randomUUID());
        hosts.performItemClick(null, 0, 0);
        // A step of 100 ms moves the clock while waiting, which lets the connect attempt proceed.
        assertEquals("MESSAGE_CONNECT", read(socket, 100).getCommand());
        ShadowBluetoothDevice.reset(); // the exchange screen connects again, on a new socket
        send(socket, "MESSAGE_CONNECT_OK", null);

        socket = rival.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // After the reset, the exchange screen connects on this second socket.
        BMessage hello = read(socket);
        assertTrue(Screens.current(activity) instanceof BluetoothExchangeFragment);
        assertEquals("MESSAGE_CONNECT", hello.getCommand());
        assertEquals("Guardian", hello.getData());
        send(socket, "MESSAGE_CONNECT_OK", "Host");
        assertEquals("Host", text(R.id.text_rival));
    }

    @Test
    public void bothTradeSoItemsAndMoneyMove() throws Exception {
        // Gun 5 at 4.0 is the only local item the test offers.
        DBHelper.getWrite().put(new Inventory(gun(5), GunState.FIELD_TESTED, 4f, false));
        BluetoothSocket socket = hostToExchange();
        BluetoothExchangeFragment exchange = Screens.current(activity);

        exchange.getView().findViewById(R.id.button_add).performClick();
        Dialog choice = Screens.latestDialog();
        ((GridView) choice.findViewById(R.id.grid_inventory)).performItemClick(null, 0, 0);
        choice.findViewById(R.id.button_ok).performClick();
        // The app sends its offer as a list of inventories as soon as the picker closes.
        List<Inventory> offered = BMessage.getInventories(read(socket), GSON);
        assertEquals(5L, (long) offered.get(0).getType().id);

        EditText money = (EditText) activity.findViewById(R.id.edit_text_money);
        // 300 is more than the balance of 250, so the app sends 250.0. onVisibilityChanged(false)
        // is what makes it send the amount.
        money.setText("300");
        exchange.onVisibilityChanged(false);
        assertEquals("250.0", read(socket).getData());
        money.setText("20");
        exchange.onVisibilityChanged(false);
        assertEquals("20.0", read(socket).getData());

        // The rival offers a StatTrak gun 23 priced 30 together with 5.5 in money.
        Inventory knife = new Inventory(gun(23), GunState.FACTORY_NEW, 30f, true);
        write(socket, BMessage.createInventoryMessage(Collections.singletonList(knife), GSON));
        send(socket, "MESSAGE_MONEY", "5.5");
        send(socket, "MESSAGE_READY", null);
        // The app answers the rival's READY with READY_OK and shows the rival's offer.
        assertEquals("MESSAGE_READY_OK", read(socket).getCommand());
        assertEquals(1, ((GridView) activity.findViewById(R.id.rival_items)).getAdapter().getCount());
        assertEquals("5.5", text(R.id.text_money_rival));
        assertEquals(activity.getString(R.string.bluetooth_trade_state_ready), text(R.id.text_status));

        Screens.click(activity, R.id.button_ready);
        assertEquals("MESSAGE_READY", read(socket).getCommand());
        send(socket, "MESSAGE_READY_OK", null);
        // Both sides have sent READY and READY_OK, so trade is allowed. The rival's TRADE reply
        // completes the swap.
        Screens.click(activity, R.id.button_trade);
        assertEquals("MESSAGE_TRADE", read(socket).getCommand());
        send(socket, "MESSAGE_TRADE", null);

        // 250 minus the 20 sent plus the 5.5 received gives 235.5. Gun 5 leaves and gun 23
        // arrives.
        assertEquals(235.5f, Preferences.getMoney(), 0.001f);
        List<Inventory> inventory = DBHelper.getRead().query(Inventory.class).list();
        assertEquals(1, inventory.size());
        assertEquals(23L, (long) inventory.get(0).getType().id);
        assertTrue(Screens.current(activity) instanceof BluetoothConnectFragment);
        TextView message = (TextView) Screens.latestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.bluetooth_exchange_success_message), message.getText().toString());
    }

    @Test
    public void bluetoothOffAndUnansweredPingFail() throws Exception {
        // The connect screen's listening thread owns the server socket that is closed below.
        Thread listening = ((BaseBluetoothFragment) Screens.current(activity)).getServerThread();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ((BluetoothServerSocket) ReflectionHelpers.getField(listening, "serverSocket")).close(); // as the system does
        listening.interrupt();
        // The listener is stopped the same way the system stops it when Bluetooth goes off: its
        // socket is closed, the thread is interrupted, and the test waits up to 2 seconds for it
        // to end.
        listening.join(2000);
        Screens.click(activity, R.id.button_search);
        // Searching with the adapter off shows the enable-Bluetooth toast.
        assertEquals(activity.getString(R.string.bluetooth_enable_dialog_message), ShadowToast.getTextOfLatestToast());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSocket socket = hostToExchange();
        Screens.idleFor(3000);
        // After 3 quiet seconds the app sends a ping.
        assertEquals("MESSAGE_PING", read(socket).getCommand());
        Screens.idleFor(5000);
        // Five more seconds without an answer make the app report failure and go back to the
        // connect screen.
        assertEquals(activity.getString(R.string.bluetooth_exchange_dialog_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(Screens.current(activity) instanceof BluetoothConnectFragment);
    }

    /** The guest connects to the connect screen, then again to the exchange screen, and names itself "Rival" */
    private BluetoothSocket hostToExchange() throws Exception {
        BluetoothSocket first = guestConnects();
        send(first, "MESSAGE_CONNECT", null);
        assertEquals("MESSAGE_CONNECT_OK", read(first).getCommand());
        BluetoothSocket second = guestConnects();
        send(second, "MESSAGE_CONNECT", "Rival");
        BMessage answer = read(second);
        assertEquals("MESSAGE_CONNECT_OK", answer.getCommand());
        assertEquals("Guardian", answer.getData());
        return second;
    }

    private BluetoothSocket guestConnects() {
        // The fragment on screen must be a BaseBluetoothFragment that is already listening.
        BaseBluetoothFragment fragment = Screens.current(activity);
        BluetoothServerSocket serverSocket = ReflectionHelpers.getField(fragment.getServerThread(), "serverSocket");
        // deviceConnected returns the test's end of the socket that the app's server accepts.
        return shadowOf(serverSocket).deviceConnected(rival);
    }

    private static GunType gun(long id) {
        return DBHelper.getRead().get(GunType.class, id);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void send(BluetoothSocket socket, String command, String data) throws Exception {
        // data may be null for commands that carry no payload.
        write(socket, new BMessage(command, data));
    }

    private static void write(BluetoothSocket socket, BMessage message) throws Exception {
        // The trailing newline ends the message, because the app reads line by line.
        shadowOf(socket).getInputStreamFeeder().write((GSON.toJson(message) + "\n").getBytes("UTF-8"));
        shadowOf(socket).getInputStreamFeeder().flush();
        // Up to 500 real sleeps of 10 ms wait for the app's reader thread to post work to the main
        // looper. The looper is then run whether or not anything arrived.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        Screens.idle();
    }

    private static BMessage read(BluetoothSocket socket) throws Exception {
        // A step of 0 runs queued work without moving the clock.
        return read(socket, 0);
    }

    /** Reads the app's next message, running the main looper (and moving its clock by step ms) meanwhile */
    private static BMessage read(BluetoothSocket socket, long step) throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        StringBuilder line = new StringBuilder();
        // Up to 500 rounds, each with a 10 ms sleep, wait for output. Each byte becomes one char
        // until a newline completes the message. The looper then runs once more so the app can
        // react.
        for (int i = 0; i < 500; i++) {
            Screens.idleFor(step);
            while (sink.available() > 0) {
                int c = sink.read();
                if (c == '\n') {
                    Screens.idle();
                    return GSON.fromJson(line.toString(), BMessage.class);
                }
                line.append((char) c);
            }
            Thread.sleep(10);
        }
        // Fails with whatever partial text was read if no full line arrives in time.
        throw new AssertionError("no message, got: " + line);
    }
}
