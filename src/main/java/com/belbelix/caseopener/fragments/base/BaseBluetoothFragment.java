package com.belbelix.caseopener.fragments.base;

import android.app.Activity;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * The Bluetooth link of the exchange screens. The link (server thread, client thread, the active
 * communicator and the discovered devices) is static: it outlives one fragment, the messages go to
 * the fragment whose view is current. It is closed when the activity is destroyed.
 */
public abstract class BaseBluetoothFragment extends BaseFragment implements SenderReceiver {

    private static final String LINK_TAG = "TAG_BaseBluetoothFragment";

    private static final String NAME = "CaseOpenerExchange";
    private static final UUID APP_UUID = UUID.fromString("6f1c3a52-8d4e-4b7a-9c21-5e0b7d3f9a14");
    private static final String CHARSET = "UTF-8";

    private static final long AWAIT_TIMEOUT = 5000;
    private static final long PING_INTERVAL = 3000;

    private static final String MESSAGE_PING = "MESSAGE_PING";
    private static final String MESSAGE_PONG = "MESSAGE_PONG";

    private static final Gson gson = new Gson();

    private static final List<BluetoothDevice> discoveredDevices = new ArrayList<>();
    private static final List<Await> awaits = new ArrayList<>();

    private static volatile ServerThread serverThread;
    private static volatile ClientThread clientThread;
    private static volatile Communicator activeCommunicator;
    private static BaseBluetoothFragment currentFragment;
    private static Context receiverContext;

    private Handler handler;
    private ProgressDialog progressDialog;

    private static final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("deprecation")
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null || discoveredDevices.contains(device)) {
                    return;
                }
                discoveredDevices.add(device);
                Log.i(LINK_TAG, "device found " + device.getAddress());
                if (currentFragment != null) {
                    currentFragment.discoveredDevicesChanged();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                Log.i(LINK_TAG, "discovery finished, devices: " + discoveredDevices.size());
            }
        }
    };

    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            sendMessage(new BMessage(MESSAGE_PING, null), MESSAGE_PONG);
            getHandler().postDelayed(this, PING_INTERVAL);
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BluetoothAdapter adapter = getAdapter();
        currentFragment = this;
        if (isEnabled(adapter)) {
            ensureServerThread(adapter, true);
        } else {
            Log.i(TAG, "Bluetooth is " + (adapter == null ? "missing" : "off"));
        }
    }

    @Override
    public void onDestroyView() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        removeAwaits(this);
        dismissProgress();
        if (currentFragment == this) {
            currentFragment = null;
            unregisterDiscoveryReceiver();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (!isRemoving()) {
            // not replaced by another screen: the activity is destroyed, and the link with it
            closeLink();
        }
        super.onDestroy();
    }

    protected abstract void discoveredDevicesChanged();

    protected abstract void clientThreadConnected();

    protected List<BluetoothDevice> getDiscoveredDevices() {
        return discoveredDevices;
    }

    public ServerThread getServerThread() {
        BluetoothAdapter adapter = getAdapter();
        if (!isEnabled(adapter)) {
            return null;
        }
        ensureServerThread(adapter, false);
        return serverThread;
    }

    public ClientThread getClientThread() {
        return clientThread;
    }

    protected void discoverDevices() {
        discoveredDevices.clear();
        discoveredDevicesChanged();
        BluetoothAdapter adapter = getAdapter();
        if (!isEnabled(adapter)) {
            Log.e(TAG, "discoverDevices: Bluetooth is missing or off");
            return;
        }
        registerDiscoveryReceiver();
        try {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
            if (!adapter.startDiscovery()) {
                Log.e(TAG, "startDiscovery failed");
            }
        } catch (Throwable e) {
            Log.e(TAG, "discoverDevices: " + e);
            e.printStackTrace();
        }
    }

    protected void host(int discoverableSeconds) {
        BluetoothAdapter adapter = getAdapter();
        if (!isEnabled(adapter)) {
            Log.e(TAG, "host: Bluetooth is missing or off");
            return;
        }
        ensureServerThread(adapter, true);
        try {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            intent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, discoverableSeconds);
            startActivity(intent);
        } catch (Throwable e) {
            Log.e(TAG, "host: " + e);
            e.printStackTrace();
        }
    }

    protected void connect(BluetoothDevice device) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter != null) {
            try {
                adapter.cancelDiscovery();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (device == null || !isEnabled(adapter)) {
            Log.e(TAG, "connect: no device or Bluetooth is off");
            postConnectFailed(null, "connect failed: " + (device == null ? "no device" : "Bluetooth is off"));
            return;
        }
        ClientThread thread;
        synchronized (BaseBluetoothFragment.class) {
            ClientThread old = clientThread;
            Communicator previous = null;
            if (old != null) {
                previous = old.communicator;
            }
            thread = new ClientThread(device, previous);
            clientThread = thread;
        }
        Log.i(TAG, "connect to " + device.getAddress());
        thread.start();
    }

    protected void setCommunicator(Communicator communicator) {
        activeCommunicator = communicator;
    }

    @Override
    public void sendMessage(BMessage bMessage) {
        Communicator communicator = activeCommunicator;
        if (communicator == null || communicator.closed) {
            Log.e(TAG, "sendMessage " + bMessage.getCommand() + ": not connected");
            return;
        }
        communicator.write(bMessage);
    }

    protected void sendMessage(BMessage bMessage, String awaitedCommand) {
        Await await = new Await(this, awaitedCommand, bMessage);
        synchronized (awaits) {
            awaits.add(await);
        }
        getHandler().postDelayed(await, AWAIT_TIMEOUT);
        sendMessage(bMessage);
    }

    @Override
    public void receivedMessage(BMessage bMessage) {
        if (bMessage != null) {
            disarmAwaits(bMessage.getCommand());
        }
    }

    protected void failSendMessage(BMessage bMessage, String message) {
        dismissProgress();
        Log.e(TAG, "failSendMessage " + (bMessage == null ? "null" : bMessage.getCommand()) + ": " + message);
    }

    protected void startPingPong() {
        Handler h = getHandler();
        h.removeCallbacks(pingRunnable);
        h.postDelayed(pingRunnable, PING_INTERVAL);
    }

    @SuppressWarnings("deprecation")
    protected void setProgress(boolean show, Integer titleRes, Integer messageRes) {
        if (!show) {
            dismissProgress();
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
            }
            progressDialog.setTitle(titleRes == null ? null : getString(titleRes));
            progressDialog.setMessage(messageRes == null ? null : getString(messageRes));
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Throwable e) {
            Log.e(TAG, "setProgress: " + e);
            e.printStackTrace();
        }
    }

    protected void dismissProgress() {
        if (progressDialog == null) {
            return;
        }
        try {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        progressDialog = null;
    }

    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    protected void postDelayed(Runnable runnable, long delayMillis) {
        getHandler().postDelayed(runnable, delayMillis);
    }

    private void registerDiscoveryReceiver() {
        Activity activity = getActivity();
        if (activity == null || receiverContext == activity) {
            return;
        }
        unregisterDiscoveryReceiver();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            activity.registerReceiver(discoveryReceiver, filter);
            receiverContext = activity;
        } catch (Throwable e) {
            Log.e(TAG, "registerReceiver: " + e);
            e.printStackTrace();
        }
    }

    private static void unregisterDiscoveryReceiver() {
        Context context = receiverContext;
        receiverContext = null;
        if (context == null) {
            return;
        }
        try {
            context.unregisterReceiver(discoveryReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static BluetoothAdapter getAdapter() {
        try {
            return BluetoothAdapter.getDefaultAdapter();
        } catch (Throwable e) {
            Log.e(LINK_TAG, "getDefaultAdapter: " + e);
            return null;
        }
    }

    private static boolean isEnabled(BluetoothAdapter adapter) {
        try {
            return adapter != null && adapter.isEnabled();
        } catch (Throwable e) {
            Log.e(LINK_TAG, "isEnabled: " + e);
            return false;
        }
    }

    /**
     * Closes the link: the threads, the connection, the awaited answers and the discovered devices.
     */
    private static synchronized void closeLink() {
        Log.i(LINK_TAG, "link closed");
        ServerThread server = serverThread;
        serverThread = null;
        if (server != null) {
            server.cancel();
        }
        ClientThread client = clientThread;
        clientThread = null;
        if (client != null) {
            client.cancel();
        }
        Communicator communicator = activeCommunicator;
        activeCommunicator = null;
        if (communicator != null) {
            communicator.close();
        }
        synchronized (awaits) {
            awaits.clear();
        }
        discoveredDevices.clear();
        unregisterDiscoveryReceiver();
    }

    private static synchronized void ensureServerThread(BluetoothAdapter adapter, boolean restartStopped) {
        ServerThread thread = serverThread;
        if (thread != null && (thread.isAlive() || !restartStopped)) {
            return;
        }
        if (thread != null) {
            thread.closeServerSocket();
        }
        try {
            BluetoothServerSocket serverSocket = adapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
            ServerThread newThread = new ServerThread(serverSocket);
            if (thread != null) {
                newThread.communicator = thread.communicator;
            }
            serverThread = newThread;
            newThread.start();
            Log.i(LINK_TAG, "server thread listens");
        } catch (Throwable e) {
            Log.e(LINK_TAG, "listenUsingRfcommWithServiceRecord: " + e);
            e.printStackTrace();
        }
    }

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void postReceived(final Communicator communicator, final BMessage bMessage) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dispatchMessage(communicator, bMessage);
            }
        });
    }

    private static void dispatchMessage(Communicator communicator, BMessage bMessage) {
        disarmAwaits(bMessage.getCommand());
        if (MESSAGE_PING.equals(bMessage.getCommand())) {
            communicator.write(new BMessage(MESSAGE_PONG, null));
            return;
        }
        if (MESSAGE_PONG.equals(bMessage.getCommand())) {
            return;
        }
        BaseBluetoothFragment fragment = currentFragment;
        if (fragment == null) {
            Log.e(LINK_TAG, "no Bluetooth screen for " + bMessage.getCommand());
            return;
        }
        fragment.receivedMessage(bMessage);
    }

    private static void postConnected(final ClientThread thread) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (thread != clientThread) {
                    Log.i(LINK_TAG, "an older client thread connected");
                    return;
                }
                BaseBluetoothFragment fragment = currentFragment;
                if (fragment == null) {
                    Log.e(LINK_TAG, "no Bluetooth screen for clientThreadConnected");
                    return;
                }
                fragment.clientThreadConnected();
            }
        });
    }

    private static void postConnectFailed(final ClientThread thread, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (thread != null && thread != clientThread) {
                    Log.i(LINK_TAG, "an older client thread failed: " + message);
                    return;
                }
                BaseBluetoothFragment fragment = currentFragment;
                if (fragment == null) {
                    Log.e(LINK_TAG, "no Bluetooth screen for: " + message);
                    return;
                }
                fragment.failSendMessage(null, message);
            }
        });
    }

    private static void disarmAwaits(String command) {
        if (command == null) {
            return;
        }
        List<Await> disarmed = new ArrayList<>();
        synchronized (awaits) {
            Iterator<Await> iterator = awaits.iterator();
            while (iterator.hasNext()) {
                Await await = iterator.next();
                if (command.equals(await.command)) {
                    iterator.remove();
                    disarmed.add(await);
                }
            }
        }
        for (Await await : disarmed) {
            await.owner.getHandler().removeCallbacks(await);
        }
    }

    private static void removeAwaits(BaseBluetoothFragment owner) {
        synchronized (awaits) {
            Iterator<Await> iterator = awaits.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().owner == owner) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * A sent message waiting for the answer {@link #command}; runs on the owner's handler when it times out.
     */
    private static class Await implements Runnable {
        private final BaseBluetoothFragment owner;
        private final String command;
        private final BMessage bMessage;

        Await(BaseBluetoothFragment owner, String command, BMessage bMessage) {
            this.owner = owner;
            this.command = command;
            this.bMessage = bMessage;
        }

        @Override
        public void run() {
            boolean pending;
            synchronized (awaits) {
                pending = awaits.remove(this);
            }
            if (pending) {
                owner.failSendMessage(bMessage, "no " + command + " within " + AWAIT_TIMEOUT + " ms");
            }
        }
    }

    /**
     * Accepts the guests: each accepted socket gets a communicator that replaces the previous one.
     */
    public static class ServerThread extends Thread {
        private final BluetoothServerSocket serverSocket;
        private volatile Communicator communicator;
        private volatile boolean cancelled;

        private ServerThread(BluetoothServerSocket serverSocket) {
            super("BluetoothServer");
            this.serverSocket = serverSocket;
            setDaemon(true);
        }

        public Communicator getCommunicator() {
            return communicator;
        }

        @Override
        public void run() {
            while (!cancelled) {
                BluetoothSocket socket;
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    if (!cancelled) {
                        Log.e(LINK_TAG, "accept: " + e);
                        e.printStackTrace();
                    }
                    break;
                }
                if (socket == null) {
                    continue;
                }
                if (cancelled) {
                    closeSocket(socket);
                    break;
                }
                try {
                    Communicator newCommunicator = new Communicator(socket);
                    Communicator old = communicator;
                    communicator = newCommunicator;
                    newCommunicator.start();
                    if (old != null) {
                        old.close();
                    }
                    Log.i(LINK_TAG, "server accepted a connection");
                } catch (IOException e) {
                    Log.e(LINK_TAG, "server communicator: " + e);
                    e.printStackTrace();
                    closeSocket(socket);
                }
            }
            Log.i(LINK_TAG, "server thread stopped");
        }

        private void closeServerSocket() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void cancel() {
            cancelled = true;
            closeServerSocket();
            interrupt();
            Communicator c = communicator;
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Connects to a host; a socket that the previous client already holds open is kept.
     */
    public static class ClientThread extends Thread {
        private final BluetoothDevice device;
        private final Communicator previous;
        private volatile Communicator communicator;

        private ClientThread(BluetoothDevice device, Communicator previous) {
            super("BluetoothClient");
            this.device = device;
            this.previous = previous;
            setDaemon(true);
        }

        public Communicator getCommunicator() {
            return communicator;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            try {
                socket = device.createRfcommSocketToServiceRecord(APP_UUID);
                Communicator newCommunicator;
                if (previous != null && previous.socket == socket && !previous.closed) {
                    if (!socket.isConnected()) {
                        socket.connect();
                    }
                    newCommunicator = previous;
                } else {
                    if (previous != null) {
                        previous.close();
                    }
                    socket.connect();
                    newCommunicator = new Communicator(socket);
                    newCommunicator.start();
                }
                communicator = newCommunicator;
                Log.i(LINK_TAG, "client connected to " + device.getAddress());
                postConnected(this);
            } catch (Throwable e) {
                Log.e(LINK_TAG, "connect: " + e);
                e.printStackTrace();
                if (previous != null) {
                    previous.close();
                }
                if (socket != null) {
                    closeSocket(socket);
                }
                postConnectFailed(this, "connect failed: " + e);
            }
        }

        private void cancel() {
            Communicator c = communicator;
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * One connection: a reader thread for the newline delimited BMessage JSON and one long-lived writer thread.
     */
    public static class Communicator {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final Thread readerThread;
        private final ExecutorService writer;
        private volatile boolean closed;

        private Communicator(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "BluetoothWriter");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            }, "BluetoothReader");
            readerThread.setDaemon(true);
        }

        private void start() {
            readerThread.start();
        }

        private void readLoop() {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, CHARSET));
                String line;
                while (!closed && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) {
                        continue;
                    }
                    BMessage bMessage;
                    try {
                        bMessage = gson.fromJson(line, BMessage.class);
                    } catch (JsonParseException e) {
                        Log.e(LINK_TAG, "bad message: " + line);
                        continue;
                    }
                    if (bMessage == null || bMessage.getCommand() == null) {
                        Log.e(LINK_TAG, "message without command: " + line);
                        continue;
                    }
                    if (closed) {
                        break;
                    }
                    postReceived(this, bMessage);
                }
            } catch (IOException e) {
                if (!closed) {
                    Log.e(LINK_TAG, "read: " + e);
                    e.printStackTrace();
                }
            }
            if (!closed) {
                Log.i(LINK_TAG, "connection closed by the other side");
                close();
            }
        }

        private void write(BMessage bMessage) {
            if (closed) {
                Log.e(LINK_TAG, "write " + bMessage.getCommand() + ": connection closed");
                return;
            }
            final String line = gson.toJson(bMessage) + "\n";
            try {
                writer.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            outputStream.write(line.getBytes(CHARSET));
                            outputStream.flush();
                        } catch (Throwable e) {
                            Log.e(LINK_TAG, "write: " + e);
                            e.printStackTrace();
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                Log.e(LINK_TAG, "write " + bMessage.getCommand() + ": connection closed");
            }
        }

        private void close() {
            if (closed) {
                return;
            }
            closed = true;
            closeSocket(socket);
            if (readerThread != Thread.currentThread()) {
                readerThread.interrupt();
            }
            writer.shutdown();
        }
    }

    private static void closeSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
