/*
 * A trade screen that lists this side's items and the rival's items in two priced grids, shows the
 * rival's name, money and status, and takes this side's money offer in a filtered text field. The
 * host feeds rival data through the setters and drives the buttons with setTradeState and
 * setButtonTradeState. A click on Ready or Trade switches the local state first and then notifies
 * the listener. The Add button opens a reused item picker, whose selections go to that same
 * listener. clearView cuts both links so that later callbacks do not reach the old listener.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.InventoryAdapter;
import com.belbelix.caseopener.dialogs.DialogChoiceInventory;
import com.belbelix.caseopener.model.Inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExchangeView extends RelativeLayout implements View.OnClickListener, DialogChoiceInventory.OnChoiceInventoryListener {

    /**
     * Phases of one side of the trade. Each phase carries the string resource shown as that side's
     * status.
     */
    public enum TradeState {
        ADDING(R.string.bluetooth_trade_state_adding),
        READY(R.string.bluetooth_trade_state_ready),
        TRADE(R.string.bluetooth_trade_state_trade);

        public final int titleStrId;

        TradeState(int titleStrId) {
            this.titleStrId = titleStrId;
        }
    }

    /**
     * Receives Ready and Trade clicks, plus the picker's item selections, which this view passes
     * through unchanged.
     */
    public interface OnExchangeViewListener extends DialogChoiceInventory.OnChoiceInventoryListener {
        void onTrade();

        void onReady();
    }

    private InventoryAdapter thisAdapter;
    private InventoryAdapter rivalAdapter;
    private GridView thisItems;
    private GridView rivalItems;

    private TextView buttonAdd;
    private TextView buttonTrade;
    private TextView buttonReady;
    private TextView textStatus;
    private TextView textRivalName;
    private TextView textMoneyRival;
    private EditText editMoney;
    /**
     * Created on the first Add click and reused afterwards, until clearView drops it.
     */
    private DialogChoiceInventory choiceInventoryDialog;
    private OnExchangeViewListener listener;

    public ExchangeView(Context context) {
        super(context);
        init(context);
    }

    public ExchangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExchangeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setListener(OnExchangeViewListener listener) {
        this.listener = listener;
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fragment_bluetooth_exchange, this, true);

        thisAdapter = new InventoryAdapter(context, new ArrayList<Inventory>());
        thisItems = (GridView) findViewById(R.id.this_items);
        thisItems.setAdapter(thisAdapter);

        rivalAdapter = new InventoryAdapter(context, new ArrayList<Inventory>());
        rivalItems = (GridView) findViewById(R.id.rival_items);
        rivalItems.setAdapter(rivalAdapter);

        thisAdapter.setShowPrice(true);
        rivalAdapter.setShowPrice(true);

        buttonAdd = (TextView) findViewById(R.id.button_add);
        buttonTrade = (TextView) findViewById(R.id.button_trade);
        buttonReady = (TextView) findViewById(R.id.button_ready);
        textStatus = (TextView) findViewById(R.id.text_status);
        textRivalName = (TextView) findViewById(R.id.text_rival);
        textMoneyRival = (TextView) findViewById(R.id.text_money_rival);
        editMoney = (EditText) findViewById(R.id.edit_text_money);
        // Limits the typed offer to at most five digits before the point and two after it.
        editMoney.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 2)});

        buttonAdd.setOnClickListener(this);
        buttonTrade.setOnClickListener(this);
        buttonReady.setOnClickListener(this);
    }


    public void setRivalTradeState(TradeState state) {
        textStatus.setText(state.titleStrId);
    }

    public void setRivalName(String name) {
        textRivalName.setText(name);
    }

    public void setRivalMoney(String money) {
        textMoneyRival.setText(money);
    }


    /**
     * Replaces the whole rival grid contents rather than appending to them.
     */
    public void setRivalInventory(List<Inventory> inventories) {
        rivalAdapter.clear();
        rivalAdapter.addAll(inventories);
    }

    public void setThisInventory(List<Inventory> inventories) {
        thisAdapter.clear();
        thisAdapter.addAll(inventories);
    }

    public List<Inventory> getRivalInventory() {
        return rivalAdapter.getItems();
    }

    public List<Inventory> getThisInventory() {
        return thisAdapter.getItems();
    }

    /**
     * Reads the offer as a float. An empty or unparsable field is rewritten to "0.0" and 0 is
     * returned, so callers never see a parse exception.
     */
    public float getEditMoney() {
        String s = editMoney.getText().toString();
        if (s.isEmpty()) {
            editMoney.setText(Float.toString(0f));
            return 0f;
        }
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            editMoney.setText(Float.toString(0f));
        }
        return 0f;
    }

    public void setEditMoney(float money) {
        editMoney.setText(Float.toString(money));
    }

    /**
     * The only method that can enable Trade, because setTradeState leaves it disabled in every
     * state.
     */
    public void setButtonTradeState(boolean enabled) {
        setButtonState(buttonTrade, enabled);
    }

    /**
     * ADDING enables Add, Ready and the money field. READY and TRADE disable all three buttons and
     * the field, so the offer cannot be edited after Ready is pressed.
     */
    public void setTradeState(TradeState state) {
        switch (state) {
            case ADDING:
                setButtonState(buttonAdd, true);
                setButtonState(buttonTrade, false);
                setButtonState(buttonReady, true);
                editMoney.setEnabled(true);
                break;
            case READY:
                setButtonState(buttonAdd, false);
                setButtonState(buttonTrade, false);
                setButtonState(buttonReady, false);
                editMoney.setEnabled(false);
                break;
            case TRADE:
                setButtonState(buttonAdd, false);
                setButtonState(buttonTrade, false);
                setButtonState(buttonReady, false);
                editMoney.setEnabled(false);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                if (choiceInventoryDialog == null) {
                    choiceInventoryDialog = new DialogChoiceInventory(getContext());
                    choiceInventoryDialog.setListener(this);
                }
                choiceInventoryDialog.show();
                break;
            // The buttons are disabled before the listener is told, so later taps on Ready are
            // ignored until the state is set back to ADDING.
            case R.id.button_ready: {
                setTradeState(TradeState.READY);
                if (listener != null) {
                    listener.onReady();
                }
                break;
            }
            case R.id.button_trade: {
                setTradeState(TradeState.TRADE);
                if (listener != null) {
                    listener.onTrade();
                }

                break;
            }
        }
    }

    @Override
    public void onSelected(List<Inventory> inventories, boolean isChanged) {
        if (listener != null)
            listener.onSelected(inventories, isChanged);
    }

    /**
     * Detaches the listener and the picker so that later callbacks go nowhere. The next Add click
     * builds a new picker.
     */
    public void clearView() {
        listener = null;
        if (choiceInventoryDialog != null) {
            choiceInventoryDialog.setListener(null);
            choiceInventoryDialog = null;
        }
    }

    /**
     * Enabled clears the background tint and restores the main text color. Disabled multiplies the
     * background by gray and grays the text, so the button both looks dimmed and ignores clicks.
     */
    protected void setButtonState(TextView view, boolean enable) {
        if (enable) {
            view.getBackground().setColorFilter(null);
            view.setEnabled(true);
            view.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            view.setEnabled(false);
            view.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            view.setTextColor(Color.GRAY);
        }
    }

    /**
     * Refuses any edit whose resulting text would not fully match the pattern.
     */
    public static class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;


        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            // Accepts up to digitsBeforeZero digits, optionally followed by a point and up to
            // digitsAfterZero digits. An empty text or a lone point also matches, so the field can
            // be cleared.
            mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Builds the text as it would read after the edit: the kept prefix, the inserted
            // characters, then the kept suffix. With (5, 2), typing 5 after "1.25" gives "1.255"
            // and is refused, while changing "1.2" to "1.25" passes.
            Matcher matcher = mPattern.matcher(dest.subSequence(0, dstart) + source.subSequence(start, end).toString()
                    + dest.subSequence(dend, dest.length()));
            // Returning an empty string cancels the insertion; returning null accepts it as typed.
            if (!matcher.matches()) return "";
            return null;
        }

    }
}
