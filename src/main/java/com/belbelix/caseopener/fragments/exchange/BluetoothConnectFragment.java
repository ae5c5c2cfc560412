/*
 * Lets the user either host (make this device discoverable) or search and pick a found device,
 * then runs a two-step Bluetooth handshake before replacing itself with the exchange screen. On
 * the client side, once the client thread connects, the fragment waits 500 ms, adopts that
 * thread's communicator and sends MESSAGE_CONNECT. On the host side, receiving MESSAGE_CONNECT
 * makes it adopt the server thread's communicator and reply MESSAGE_CONNECT_OK. The device list is
 * the base class's discovered-device list, refreshed on resume and whenever discovery reports a
 * change.
 */
package com.belbelix.caseopener.fragments.exchange;

import android.Manifest;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.fragments.base.BaseBluetoothFragment;
import com.belbelix.caseopener.model.views.BMessage;

public class BluetoothConnectFragment extends BaseBluetoothFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Passed unchanged to host() each time the host button is pressed.
     */
    private static final int DISCOVERABLE_DURATION = 300;

    private ArrayAdapter<BluetoothDevice> listAdapter;
    private View buttonInstruction, textInstruction;
    private ListView listHost;
    /**
     * Set on each list tap before connecting, and read later when MESSAGE_CONNECT_OK arrives to
     * pass the device to the exchange screen.
     */
    private BluetoothDevice connectDevice;

    public BluetoothConnectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_connect, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.button_search).setOnClickListener(this);
        view.findViewById(R.id.button_host).setOnClickListener(this);
        buttonInstruction = view.findViewById(R.id.button_instruction);
        textInstruction = view.findViewById(R.id.text_instruction);
        buttonInstruction.setOnClickListener(this);
        textInstruction.setOnClickListener(this);

        listHost = (ListView) view.findViewById(R.id.list_host);
        // The adapter is built over the list returned by getDiscoveredDevices(), so later changes
        // only need notifyDataSetChanged() rather than a new adapter.
        listAdapter = new ArrayAdapter<BluetoothDevice>(getActivity(), R.layout.layout_simple_list_item, R.id.text, getDiscoveredDevices()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                BluetoothDevice item = getItem(position);
                ((TextView) v.findViewById(R.id.text)).setText(item.getName());
                return v;
            }
        };
        listHost.setAdapter(listAdapter);
        listHost.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Discovery may have changed the list while the fragment was paused.
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void receivedMessage(BMessage bMessage) {
        super.receivedMessage(bMessage);
        // Any incoming message clears the connecting dialog, including commands not handled below.
        setProgress(false, null, null);
        switch (bMessage.getCommand()) {
            case MESSAGE_CONNECT:
                // Host side: the communicator must be switched to the server thread's before
                // replying, or the OK would not reach the peer that connected.
                setCommunicator(getServerThread().getCommunicator());
                sendMessage(new BMessage(MESSAGE_CONNECT_OK, null));
                // No device argument, so the exchange screen on this side does not start its own
                // connect and waits for the peer.
                changeFragment(BluetoothExchangeFragment.newInstance());
                break;
            case MESSAGE_CONNECT_OK:
                // Client side: the chosen device goes along so the exchange screen connects to it
                // again.
                changeFragment(BluetoothExchangeFragment.newInstance(connectDevice));
                break;
        }
    }

    @Override
    protected void failSendMessage(BMessage bMessage, String message) {
        super.failSendMessage(bMessage, message);
        Toast.makeText(getActivity(), R.string.bluetooth_exchange_dialog_fail, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // Only the instruction button skips these checks; search, host and the instruction text
        // all need coarse location permission and a server thread.
        if (v.getId() != R.id.button_instruction && !checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return;
        }
        // A null server thread is treated as Bluetooth being unavailable, and the user is asked to
        // enable it.
        if (v.getId() != R.id.button_instruction && getServerThread() == null) {
            Toast.makeText(getActivity(), R.string.bluetooth_enable_dialog_message, Toast.LENGTH_LONG).show();
            return;
        }
        switch (v.getId()) {
            case R.id.button_host:
                host(DISCOVERABLE_DURATION);
                break;
            case R.id.button_search:
                discoverDevices();
                break;
            case R.id.button_instruction:
                // The button and the text swap visibility, so exactly one of them is shown after
                // either is tapped.
                buttonInstruction.setVisibility(View.GONE);
                textInstruction.setVisibility(View.VISIBLE);
                break;
            case R.id.text_instruction:
                buttonInstruction.setVisibility(View.VISIBLE);
                textInstruction.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        connectDevice = listAdapter.getItem(position);
        connect(connectDevice);
        // The dialog stays until receivedMessage() dismisses it.
        setProgress(true, R.string.bluetooth_exchange_dialog_connecting, R.string.bluetooth_exchange_dialog_wait);
    }

    @Override
    protected void discoveredDevicesChanged() {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void clientThreadConnected() {
        Log.i(TAG, "clientThreadConnected");
        // Waits 500 ms before reading the communicator; if it is still null the handshake is only
        // logged and never sent.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getClientThread().getCommunicator() == null) {
                    Log.e(TAG, "communicator is null");
                } else {
                    setCommunicator(getClientThread().getCommunicator());
                    // The second argument names MESSAGE_CONNECT_OK as the expected reply.
                    sendMessage(new BMessage(MESSAGE_CONNECT, null), MESSAGE_CONNECT_OK);
                }
            }
        }, 500);
    }

    private void changeFragment(Fragment fragment) {
        // The menu button switches to its back state only when the parent is MainMenuActivity.
        if (getParent() instanceof MainMenuActivity) {
            ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        // Back always returns to the exchange-type choice and reports the press as handled.
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new ChoiceExchangeTypeFragment())
                .commit();
        return true;
    }
}
