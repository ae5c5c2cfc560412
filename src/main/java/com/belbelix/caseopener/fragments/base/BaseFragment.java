/*
 * Shared base for the app's fragments. It keeps the hosting BaseMainActivity between attach and
 * detach, and sends money, achievements and Google API access through it. Selling an item starts
 * in showSellDialog, whose OK button calls sell; sell credits the price, advances the selling
 * achievements, deletes the item from the database and logs the action. Closing a dialog
 * re-applies full-screen mode. One observer per fragment infers keyboard visibility from layout
 * changes; setKeyboardVisibilityListener installs it and removeKeyboardListener detaches it from
 * the same view.
 */
package com.belbelix.caseopener.fragments.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.BaseMainActivity;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.utils.Utils;
import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseFragment extends Fragment {
    /**
     * Built per instance from the runtime class, so each subclass gets its own log tag without
     * overriding anything.
     */
    public final String TAG = "TAG_" + getClass().getSimpleName();
    /**
     * Set only when the host is a BaseMainActivity, otherwise null. getGoogleApiClient and sell
     * therefore need an attached BaseMainActivity host.
     */
    private BaseMainActivity parent;
    private KeyboardLayoutObserver keyboardLayoutObserver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseMainActivity) {
            parent = (BaseMainActivity) activity;
        }
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass detach so no activity reference outlives the attachment.
        parent = null;
        super.onDetach();
    }

    protected BaseMainActivity getParent() {
        return parent;
    }

    protected GoogleApiClient getGoogleApiClient() {
        return parent.getGoogleApiClient();
    }

    /**
     * Enabled removes the tint and restores the normal text colour. Disabled multiplies the
     * background by gray and greys the text.
     */
    protected void setButtonState(TextView button, boolean state) {
        if (state) {
            button.getBackground().setColorFilter(null);
            button.setEnabled(true);
            button.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            button.setEnabled(false);
            button.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            button.setTextColor(Color.GRAY);
        }
    }

    /**
     * Always returns false, after first resetting the menu button to its menu state when the host
     * is a MainMenuActivity.
     */
    public boolean onBackPressed() {
        if (getParent() instanceof MainMenuActivity) {
            ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_MENU);
        }
        return false;
    }

    /**
     * Ready-made listener for subclasses' dialogs that re-applies Utils.fullScreenCall to the
     * current activity when the dialog closes.
     */
    protected DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Utils.fullScreenCall(getActivity());
        }
    };

    /**
     * A null inventory shows nothing. The price is shown with two decimals in the default locale,
     * e.g. 3.456 becomes "3.46". The dismiss listener runs after Cancel and after OK, so
     * listener.onDismiss fires either way, while onSell follows only a completed sale.
     */
    protected void showSellDialog(final Inventory inventory, final OnSellListener listener) {
        if (inventory == null)
            return;

        String name = inventory.getType().name;
        String price = String.format("%.2f", inventory.price);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_sell_title)
                .setMessage(getString(R.string.dialog_sell_description, name, price))
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Utils.fullScreenCall(getActivity());
                        if(listener != null)
                            listener.onDismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sell(inventory);
                        if(listener != null)
                            listener.onSell();
                    }
                }).show();
    }

    /**
     * Selling achievements advance by whole dollars crossed in the sell-only total, not by the raw
     * price. From 9.70, selling at 0.50 gives 10.20, so amount = 10 - 9 = 1. Selling at 0.20 gives
     * 9.90, so amount = 0 and nothing increments, yet the fraction still counts toward later
     * sales.
     */
    protected void sell(Inventory inventory){
        getParent().addMoney(inventory.price);
        float moneyBefore = Preferences.getOnlySellMoney();
        float moneyAfter = Preferences.incrementGetOnlySellMoney(inventory.price);

        int amount = (int) moneyAfter - (int) moneyBefore;
        if(amount > 0) {
            getParent().incrementAchieve(R.string.achievement_newbie, amount);
            getParent().incrementAchieve(R.string.achievement_expirienced, amount);
            getParent().incrementAchieve(R.string.achievement_dealer, amount);
            getParent().incrementAchieve(R.string.achievement_lord_of_war, amount);
        }

        // The record is deleted only after money and achievements have been applied.
        DBHelper.getWrite().delete(inventory);
        LogHelper.LogAction(LogHelper.POST_SELL_GUN);
    }

    public interface OnSellListener{
        void onDismiss();
        void onSell();
    }

    public boolean checkPermission(String permission) {
        return Utils.checkPermission(permission, getActivity());
    }

    /**
     * Any Throwable is printed and swallowed, such as unregistering a receiver that was never
     * registered, so a call in an uncertain lifecycle order does not crash the fragment.
     */
    protected void unregisterReceiver(BroadcastReceiver receiver){
        try{
            getActivity().unregisterReceiver(receiver);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Failures are printed and swallowed here too, so the caller cannot tell whether registration
     * succeeded.
     */
    protected void registerReceiver(BroadcastReceiver receiver, IntentFilter filter){
        try{
            getActivity().registerReceiver(receiver, filter);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Only one observer is kept in the field. A second call replaces it, and
     * removeKeyboardListener then detaches only the newest one.
     */
    protected void setKeyboardVisibilityListener(View view, OnKeyboardVisibilityListener listener) {
        keyboardLayoutObserver = new KeyboardLayoutObserver(view, listener);
        view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutObserver);
    }

    protected void removeKeyboardListener(View view) {
        if (keyboardLayoutObserver == null)
            return;

        // removeOnGlobalLayoutListener exists from API 16, the first level above
        // ICE_CREAM_SANDWICH_MR1 (15). Older devices use the deprecated
        // removeGlobalOnLayoutListener.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutObserver);
        } else {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutObserver);
        }
    }

    private class KeyboardLayoutObserver implements ViewTreeObserver.OnGlobalLayoutListener {
        private final int defaultKeyboardHeightDP = 100;
        /**
         * The threshold is 148 dp on Lollipop and later, 100 dp before.
         */
        private final int estimatedKeyboardDP = defaultKeyboardHeightDP + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);
        private final Rect rect = new Rect();
        private final OnKeyboardVisibilityListener listener;
        private final View parentView;
        private boolean alreadyOpen;

        public KeyboardLayoutObserver(View parentView, OnKeyboardVisibilityListener listener) {
            this.parentView = parentView;
            this.listener = listener;
        }

        @Override
        public void onGlobalLayout() {
            // The threshold is converted to pixels on each layout. At density 3, 148 dp becomes
            // 444 px. With a 1920 px root and a visible frame 1100 px tall, heightDiff is 820, so
            // the keyboard counts as shown.
            int estimatedKeyboardHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, estimatedKeyboardDP, parentView.getResources().getDisplayMetrics());
            parentView.getWindowVisibleDisplayFrame(rect);
            int heightDiff = parentView.getRootView().getHeight() - (rect.bottom - rect.top);
            boolean isShown = heightDiff >= estimatedKeyboardHeight;

            // Only changes of state are reported. alreadyOpen starts false, so a first layout with
            // the keyboard hidden is not reported.
            if (isShown == alreadyOpen) {
                Log.i("Keyboard state", "Ignoring global layout change...");
                return;
            }

            alreadyOpen = isShown;
            listener.onVisibilityChanged(isShown);
        }
    }

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Empty default, so subclasses override it only when they need the connection callback.
     */
    public void onGoogleApiConnected(Bundle bundle){

    }
}
