/*
 * Provides the Bluetooth RFCOMM link for the exchange screens, holding the threads, connection and
 * discovered devices in static fields. Each screen becomes current when its view is created and
 * makes sure a ServerThread is listening; connect() starts a ClientThread toward a chosen host
 * instead. Either side wraps its socket in a Communicator, which reads newline-separated Gson JSON
 * BMessages on its own thread and posts each one to the main thread. There dispatch answers pings
 * itself and hands the rest to the current screen. sendMessage with an awaited command arms a
 * main-thread timeout that any message with that command disarms, otherwise failSendMessage runs.
 */
package com.belbelix.caseopener.fragments.base;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.utils.SenderReceiver;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Bluetooth link of the exchange screens. The link outlives one fragment (the connect screen hands it
 * over to the exchange screen): received messages go to the fragment whose view is current.
 */
public abstract class BaseBluetoothFragment extends BaseFragment implements SenderReceiver {
    /**
     * Log tag for the static threads and dispatch, which run without a fragment instance.
     */
    private static final String LINK_TAG = "TAG_BluetoothLink";
    private static final String NAME = "CaseOpenerExchange";
    /**
     * The server listens under this UUID and the client connects with it, so both devices must use
     * the same value to find each other.
     */
    private static final UUID APP_UUID = UUID.fromString("6f1c3a52-8d4e-4b7a-9c21-5e0b7d3f9a14");
    /**
     * In milliseconds: a reply must arrive within 5 s. Pings go out every 3 s, so one ping's
     * timeout is still pending when the next ping is sent.
     */
    private static final long ANSWER_TIMEOUT = 5000;
    private static final long PING_INTERVAL = 3000;
    /**
     * Both commands are handled in dispatch and never reach a subclass's receivedMessage: pings
     * are answered on the link and pongs only disarm timeouts.
     */
    private static final String MESSAGE_PING = "MESSAGE_PING";
    private static final String MESSAGE_PONG = "MESSAGE_PONG";
    /**
     * One Gson instance is shared by every reader and writer thread; Gson is safe to use from
     * several threads.
     */
    private static final Gson gson = new Gson();

    /**
     * Static, so the device list survives moving between screens; discoverDevices and closeLink
     * are the only places that empty it.
     */
    private static final List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private static ServerThread serverThread;
    private static ClientThread clientThread;
    private static Communicator communicator;
    /**
     * The screen that receives incoming messages and connection results; null between screens, in
     * which case messages are logged and dropped.
     */
    private static BaseBluetoothFragment current;

    /**
     * All timeouts, pings and awaits changes run on this main-thread handler, and dispatch also
     * runs on the main thread, so awaits needs no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // timeouts of sent messages, by the command each one awaits
    private final Map<Runnable, String> awaits = new HashMap<>();
    private ProgressDialog progressDialog;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // BluetoothDevice equality compares the hardware address, so a device found twice in
            // one scan is listed once.
            if (!discoveredDevices.contains(device)) {
                discoveredDevices.add(device);
                discoveredDevicesChanged();
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the base checks anything else, so messages arriving from now on reach this
        // screen.
        current = this;
        // Called only for its side effect: it starts listening when Bluetooth is on, and the
        // returned thread is ignored here.
        getServerThread();
    }

    @Override
    public void onDestroyView() {
        // The handler belongs to this fragment, so pending timeouts and the ping loop stop with
        // its view; clearing awaits keeps disarm from seeing stale entries.
        handler.removeCallbacksAndMessages(null);
        awaits.clear();
        dismissProgress();
        unregisterReceiver(discoveryReceiver);
        // Only clears current if no newer screen has taken it already, so an old screen's teardown
        // cannot cut off the screen that replaced it.
        if (current == this) {
            current = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (!isRemoving()) { // the activity ends, not just this screen
            // The static link is shut only when the whole activity goes; a screen replaced by
            // another leaves it open for the next screen.
            closeLink();
        }
        super.onDestroy();
    }

    protected abstract void discoveredDevicesChanged();

    protected abstract void clientThreadConnected();

    protected List<BluetoothDevice> getDiscoveredDevices() {
        return discoveredDevices;
    }

    /**
     * @return the thread listening for guests, or null while Bluetooth is off
     */
    public ServerThread getServerThread() {
        // getDefaultAdapter returns null on a device without Bluetooth.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        // A new listener is made only when there is none or the last one has ended, for example
        // after cancel closed its socket; otherwise the running one is reused.
        if (serverThread == null || !serverThread.isAlive()) {
            try {
                serverThread = new ServerThread(adapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID));
                serverThread.start();
            } catch (IOException e) {
                // On failure serverThread keeps its old value, null or a finished thread, and that
                // value is returned.
                Log.e(TAG, "listen: " + e.getMessage());
            }
        }
        return serverThread;
    }

    public ClientThread getClientThread() {
        return clientThread;
    }

    protected void discoverDevices() {
        // The list is emptied and the screen notified before the scan starts, so old results
        // disappear at once; new devices arrive through discoveryReceiver.
        discoveredDevices.clear();
        discoveredDevicesChanged();
        registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    protected void host(int discoverableSeconds) {
        // Listening starts before the user is asked to make the device visible, so a guest who
        // finds it can connect right away.
        getServerThread();
        // Asks the user to make this device discoverable for discoverableSeconds seconds.
        startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
                .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableSeconds));
    }

    protected void connect(BluetoothDevice device) {
        // Discovery is stopped first because an ongoing scan slows a connection attempt.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        // Only one client connection is kept: the previous one is closed before a new ClientThread
        // replaces it.
        if (clientThread != null && clientThread.communicator != null) {
            clientThread.communicator.close();
        }
        clientThread = new ClientThread(device);
        clientThread.start();
    }

    protected void setCommunicator(Communicator communicator) {
        // Static, so every screen's sendMessage writes to the same connection until closeLink
        // clears it; subclasses choose which thread's communicator to use.
        BaseBluetoothFragment.communicator = communicator;
    }

    @Override
    public void sendMessage(BMessage bMessage) {
        // With no connection the message is dropped with a log line, and no error reaches the
        // caller.
        if (communicator == null) {
            Log.e(TAG, "sendMessage " + bMessage.getCommand() + ": not connected");
            return;
        }
        communicator.write(bMessage);
    }

    /**
     * Sends a message that fails when no message with the awaited command comes in time
     */
    protected void sendMessage(final BMessage bMessage, final String awaitedCommand) {
        // For example, sendMessage(m, "X") at time 0 runs failSendMessage(m, "no X") at 5000 ms
        // unless a message with command X arrives first.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                // The timeout removes its own entry, which is why the map is keyed by the
                // runnable.
                awaits.remove(this);
                failSendMessage(bMessage, "no " + awaitedCommand);
            }
        };
        // Armed before the message is written, so a reply can never find the await missing.
        awaits.put(timeout, awaitedCommand);
        handler.postDelayed(timeout, ANSWER_TIMEOUT);
        sendMessage(bMessage);
    }

    @Override
    public void receivedMessage(BMessage bMessage) {
        // Subclasses that override this must call super, or their awaited replies never disarm and
        // every timeout fires.
        disarm(bMessage.getCommand());
    }

    private void disarm(String command) {
        // Removing through the iterator avoids ConcurrentModificationException. Every await for
        // the command is cleared, not only the oldest, so one pong answers all outstanding pings.
        Iterator<Map.Entry<Runnable, String>> iterator = awaits.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Runnable, String> await = iterator.next();
            if (await.getValue().equals(command)) {
                handler.removeCallbacks(await.getKey());
                iterator.remove();
            }
        }
    }

    /**
     * The base version hides the progress dialog and logs; bMessage is null when a client
     * connection attempt failed.
     */
    protected void failSendMessage(BMessage bMessage, String message) {
        dismissProgress();
        Log.e(TAG, "failSendMessage: " + message);
    }

    protected void startPingPong() {
        // The first ping goes out after 3 s and each run schedules the next, so pings go out at 3,
        // 6, 9 s and so on until onDestroyView removes the handler's callbacks. Each ping awaits a
        // pong within 5 s.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendMessage(new BMessage(MESSAGE_PING, null), MESSAGE_PONG);
                handler.postDelayed(this, PING_INTERVAL);
            }
        }, PING_INTERVAL);
    }

    protected void setProgress(boolean show, Integer titleRes, Integer messageRes) {
        // Any previous dialog is closed first, so at most one is shown.
        dismissProgress();
        if (show) {
            // Indeterminate and not cancelable by the user. When show is true, titleRes and
            // messageRes must be non-null, since they are unboxed for getString.
            progressDialog = ProgressDialog.show(getActivity(), getString(titleRes), getString(messageRes), true, false);
        }
    }

    protected void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Reset so further calls do nothing.
            progressDialog = null;
        }
    }

    protected Handler getHandler() {
        return handler;
    }

    protected void postDelayed(Runnable runnable, long delayMillis) {
        handler.postDelayed(runnable, delayMillis);
    }

    /**
     * Cancelling the server closes its socket, which ends its accept loop. The client's connection
     * is closed, and all static link state is reset so the next screen starts from nothing.
     */
    private static void closeLink() {
        if (serverThread != null) {
            serverThread.cancel();
        }
        if (clientThread != null && clientThread.communicator != null) {
            clientThread.communicator.close();
        }
        serverThread = null;
        clientThread = null;
        communicator = null;
        discoveredDevices.clear();
    }

    private static void runOnMainThread(Runnable runnable) {
        // Link threads post through here, so fragment callbacks, awaits and the progress dialog
        // are only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Answers pings on the link itself; every other message goes to the current screen
     */
    private static void dispatch(Communicator from, BMessage bMessage) {
        if (MESSAGE_PING.equals(bMessage.getCommand())) {
            // Pings are answered on the connection they came from, even when no screen is current,
            // so the other side's pongs keep arriving between screens.
            from.write(new BMessage(MESSAGE_PONG, null));
        } else if (current == null) {
            Log.e(LINK_TAG, "no Bluetooth screen for " + bMessage.getCommand());
        } else if (MESSAGE_PONG.equals(bMessage.getCommand())) {
            // A pong only disarms pong timeouts and is not passed on to the screen.
            current.disarm(MESSAGE_PONG);
        } else {
            current.receivedMessage(bMessage);
        }
    }

    /**
     * Accepts guests: each accepted connection replaces the previous one
     */
    public static class ServerThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        /**
         * Volatile because it is written by this thread and read from the main thread through
         * getCommunicator.
         */
        private volatile Communicator communicator;

        private ServerThread(BluetoothServerSocket serverSocket) {
            super("BluetoothServer");
            this.serverSocket = serverSocket;
        }

        public Communicator getCommunicator() {
            return communicator;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // accept blocks until a guest connects; the new Communicator starts reading
                    // right away. The loop ends only when accept throws, for example after cancel
                    // closes the socket.
                    Communicator accepted = new Communicator(serverSocket.accept());
                    // The old connection is closed only after the new one is accepted, so the two
                    // never share this field.
                    if (communicator != null) {
                        communicator.close();
                    }
                    communicator = accepted;
                }
            } catch (IOException e) {
                Log.i(LINK_TAG, "server stopped: " + e.getMessage());
            }
        }

        private void cancel() {
            try {
                // Closing the server socket makes the blocked accept throw, which ends run.
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (communicator != null) {
                communicator.close();
            }
        }
    }

    /**
     * Connects to a host
     */
    public static class ClientThread extends Thread {
        private final BluetoothDevice device;
        private volatile Communicator communicator;

        private ClientThread(BluetoothDevice device) {
            super("BluetoothClient");
            this.device = device;
        }

        public Communicator getCommunicator() {
            return communicator;
        }

        @Override
        public void run() {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(APP_UUID);
                socket.connect();
                // Set before the main thread is told, so clientThreadConnected can already read it
                // through getCommunicator.
                communicator = new Communicator(socket);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (current != null) {
                            current.clientThreadConnected();
                        }
                    }
                });
            } catch (final IOException e) {
                // A failed connection is reported through failSendMessage with no message, as the
                // base version allows.
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (current != null) {
                            current.failSendMessage(null, "connect: " + e.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * One connection: reads BMessage JSON lines on its own thread, writes them on one writer thread
     */
    public static class Communicator extends Thread {
        private final BluetoothSocket socket;
        /**
         * A single writer thread keeps messages in the order they were sent and keeps socket
         * writes off the caller's thread.
         */
        private final ExecutorService writer = Executors.newSingleThreadExecutor();

        private Communicator(BluetoothSocket socket) {
            super("BluetoothReader");
            this.socket = socket;
            // Reading starts in the constructor, so any constructed Communicator immediately
            // dispatches what it receives.
            start();
        }

        @Override
        public void run() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                String line;
                // Each line is one message; readLine returns null when the other side closes the
                // stream.
                while ((line = reader.readLine()) != null) {
                    final BMessage bMessage;
                    try {
                        // A line that is not valid JSON is logged and skipped, and the connection
                        // stays open.
                        bMessage = gson.fromJson(line, BMessage.class);
                    } catch (JsonParseException e) {
                        Log.e(LINK_TAG, "read: " + e.getMessage());
                        continue;
                    }
                    // Gson returns null for an empty line; such lines and messages without a
                    // command are skipped before dispatch.
                    if (bMessage == null || bMessage.getCommand() == null) {
                        continue;
                    }
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            dispatch(Communicator.this, bMessage);
                        }
                    });
                }
            } catch (IOException e) {
                Log.i(LINK_TAG, "connection closed: " + e.getMessage());
            }
            // Reached at end of stream or on a read error; shuts the writer so later writes log
            // and return.
            close();
        }

        private void write(final BMessage bMessage) {
            // After close, writes are logged and dropped instead of being handed to the shut-down
            // executor.
            if (writer.isShutdown()) {
                Log.e(LINK_TAG, "write " + bMessage.getCommand() + ": connection closed");
                return;
            }
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        OutputStream out = socket.getOutputStream();
                        // The trailing newline marks the end of each message for readLine on the
                        // other side; Gson escapes newlines inside strings, so a message is always
                        // one line.
                        out.write((gson.toJson(bMessage) + "\n").getBytes("UTF-8"));
                        out.flush();
                    } catch (IOException e) {
                        Log.e(LINK_TAG, "write: " + e.getMessage());
                    }
                }
            });
        }

        private void close() {
            try {
                // Closing the socket also unblocks a readLine that is waiting on the reader
                // thread.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            interrupt();
            // shutdown stops new writes from being accepted, which is what write's isShutdown
            // check tests.
            writer.shutdown();
        }
    }
}
