/*
 * Runs a two-party trade once a Bluetooth link exists, with each side sending its selected items
 * and money offer to the other. The client side, created with a device, sends MESSAGE_CONNECT
 * carrying the user name, and the host answers MESSAGE_CONNECT_OK with its own name. Both sides
 * then start ping-pong. currentTradeState and rivalTradeState move from ADDING to READY to TRADE,
 * driven by local onReady()/onTrade() calls and by MESSAGE_READY/MESSAGE_TRADE from the peer.
 * checkFinish() runs after both a local and a remote trade, so whichever arrives second applies
 * the money and inventory change and leaves the screen.
 */
package com.belbelix.caseopener.fragments.exchange;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseBluetoothFragment;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ExchangeView;
import com.google.gson.Gson;

import java.util.List;

public class BluetoothExchangeFragment extends BaseBluetoothFragment implements BaseFragment.OnKeyboardVisibilityListener, ExchangeView.OnExchangeViewListener {

    private static final String KEY_DEVICE = "KEY_DEVICE";

    private ExchangeView exchangeView;
    private final Gson gson = new Gson();
    private ExchangeView.TradeState currentTradeState;
    /**
     * The rival starts in ADDING; the own state is set in onViewCreated().
     */
    private ExchangeView.TradeState rivalTradeState = ExchangeView.TradeState.ADDING;
    /**
     * The balance is read once when the fragment is built and used as the upper bound of the
     * offer.
     */
    private final float maxMoney = Preferences.getMoney();
    /**
     * moneyThis is this side's offer and moneyRival is the peer's last offer; checkFinish()
     * applies their difference to the balance.
     */
    private float moneyThis = 0, moneyRival = 0;

    /**
     * Set by either side of the handshake and checked by the 5000 ms timeout.
     */
    private boolean isConnected = false;

    public static BluetoothExchangeFragment newInstance(BluetoothDevice device) {
        Bundle bundle = new Bundle();
        // The device goes into the arguments, and their presence is what makes this instance act
        // as the client.
        bundle.putParcelable(KEY_DEVICE, device);
        BluetoothExchangeFragment fragment = newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static BluetoothExchangeFragment newInstance() {
        return new BluetoothExchangeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        exchangeView = new ExchangeView(inflater.getContext());
        return exchangeView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setKeyboardVisibilityListener(view, this);
        setProgress(true, R.string.bluetooth_exchange_dialog_connecting, R.string.bluetooth_exchange_dialog_wait);
        // Only client instances have arguments; the host waits for MESSAGE_CONNECT instead.
        if (getArguments() != null) {
            connect((BluetoothDevice) getArguments().getParcelable(KEY_DEVICE));
        }
        // If neither handshake path has set isConnected after 5000 ms, the screen backs out to
        // device selection.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isConnected) {
                    onBackPressed();
                }
            }
        }, 5000);

        exchangeView.setListener(this);
        exchangeView.setRivalTradeState(rivalTradeState);
        currentTradeState = ExchangeView.TradeState.ADDING;
        exchangeView.setTradeState(currentTradeState);
    }

    @Override
    public void onDestroyView() {
        exchangeView.clearView();
        exchangeView = null;
        removeKeyboardListener(getView());
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        getFragmentManager().beginTransaction()
                .replace(R.id.container, new BluetoothConnectFragment())
                .commit();
        return true;
    }

    @Override
    public void onTrade() {
        currentTradeState = ExchangeView.TradeState.TRADE;
        // The wait dialog is skipped when the peer has already traded, because checkFinish() below
        // completes the trade at once.
        if (rivalTradeState != ExchangeView.TradeState.TRADE) {
            setProgress(true, R.string.bluetooth_exchange_dialog_trading, R.string.bluetooth_exchange_dialog_response_waiting);
        }
        sendMessage(new BMessage(MESSAGE_TRADE, null));
        checkFinish();
    }

    @Override
    public void onReady() {
        currentTradeState = ExchangeView.TradeState.READY;
        sendMessage(new BMessage(MESSAGE_READY, null));
        setProgress(true, R.string.bluetooth_exchange_dialog_wait, R.string.bluetooth_exchange_dialog_response_waiting);
    }

    @Override
    public void receivedMessage(BMessage bMessage) {
        super.receivedMessage(bMessage);
        // Any incoming message clears whatever dialog is showing.
        dismissProgress();
        switch (bMessage.getCommand()) {
            // Host side: the message carries the client's name, and the reply carries this user's
            // name so both screens show their rival.
            case MESSAGE_CONNECT: {
                isConnected = true;
                setCommunicator(getServerThread().getCommunicator());
                exchangeView.setRivalName(bMessage.getData());
                sendMessage(new BMessage(MESSAGE_CONNECT_OK, Preferences.getUserName()));
                startPingPong();
            }
            break;
            case MESSAGE_CONNECT_OK:
                exchangeView.setRivalName(bMessage.getData());
                startPingPong();
                break;
            case MESSAGE_INVENTORY:
                // Decoded with the shared Gson instance and replaces the rival's shown items.
                exchangeView.setRivalInventory(BMessage.getInventories(bMessage, gson));
                break;
            case MESSAGE_MONEY:
                exchangeView.setRivalMoney(bMessage.getData());
                // Kept for the final balance; Float.parseFloat throws NumberFormatException on
                // text that is not a number.
                moneyRival = Float.parseFloat(bMessage.getData());
                break;
            case MESSAGE_READY:
                rivalTradeState = ExchangeView.TradeState.READY;
                // The peer has just become ready, so only the own state decides whether the trade
                // button is enabled.
                if (currentTradeState == ExchangeView.TradeState.READY) {
                    exchangeView.setButtonTradeState(true);
                }
                exchangeView.setRivalTradeState(rivalTradeState);
                // Acknowledges so the peer can clear its wait dialog and check the same condition.
                sendMessage(new BMessage(MESSAGE_READY_OK, null));
                break;
            case MESSAGE_READY_OK:
                if (currentTradeState == ExchangeView.TradeState.READY && rivalTradeState == ExchangeView.TradeState.READY) {
                    exchangeView.setButtonTradeState(true);
                }
                dismissProgress();
                break;
            case MESSAGE_TRADE:
                rivalTradeState = ExchangeView.TradeState.TRADE;
                exchangeView.setRivalTradeState(rivalTradeState);
                checkFinish();
                break;
        }
    }

    @Override
    protected void failSendMessage(BMessage bMessage, String message) {
        super.failSendMessage(bMessage, message);
        Toast.makeText(getActivity(), R.string.bluetooth_exchange_dialog_fail, Toast.LENGTH_LONG).show();
        onBackPressed();
    }

    @Override
    protected void discoveredDevicesChanged() {

    }

    /**
     * Example: balance 100, moneyThis 30, moneyRival 50 gives a saved balance of 100 + 50 - 30 =
     * 120; the rival's items are stored and this side's offered items deleted.
     */
    private void checkFinish() {
        if (rivalTradeState == ExchangeView.TradeState.TRADE && currentTradeState == ExchangeView.TradeState.TRADE) {
            Preferences.saveMoney(Preferences.getMoney() + moneyRival - moneyThis);
            DBHelper.getWrite().put(exchangeView.getRivalInventory());
            DBHelper.deleteInventories(exchangeView.getThisInventory());
            // Leaves the exchange screen before showing the success dialog.
            onBackPressed();
            LogHelper.LogAction(LogHelper.EXCHANGE_BLUETOOTH);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.bluetooth_exchange_success_title)
                    .setMessage(R.string.bluetooth_exchange_success_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(onDismissListener)
                    .show();
        }
    }

    @Override
    protected void clientThreadConnected() {
        isConnected = true;
        // Client side: as soon as its thread connects, it adopts that communicator and sends its
        // name.
        setCommunicator(getClientThread().getCommunicator());
        sendMessage(new BMessage(MESSAGE_CONNECT, Preferences.getUserName()));
    }

    @Override
    public void onSelected(List<Inventory> inventories, boolean isChanged) {
        // Unchanged selections are neither shown again nor sent.
        if (isChanged) {
            exchangeView.setThisInventory(inventories);
            sendMessage(BMessage.createInventoryMessage(inventories, gson));
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // The money offer is committed when the keyboard hides. It is clamped to the range 0 to
        // maxMoney: with maxMoney 80, 120 becomes 80 and -5 becomes 0. An unchanged value sends
        // nothing.
        if (!visible) {
            float newMoneyValue = exchangeView.getEditMoney();
            if (newMoneyValue == moneyThis) {
                return;
            } else if (newMoneyValue < 0) {
                moneyThis = 0;
            } else if (newMoneyValue > maxMoney) {
                moneyThis = maxMoney;
            } else {
                moneyThis = newMoneyValue;
            }
            // The clamped value is written back so the field matches what is sent.
            exchangeView.setEditMoney(moneyThis);
            sendMessage(new BMessage(MESSAGE_MONEY, Float.toString(moneyThis)));
        }
    }
}
