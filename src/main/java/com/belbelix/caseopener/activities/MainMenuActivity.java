/*
 * Runs the drawer-menu main screen, where each menu row maps to a fragment placed into the
 * container, together with a title and a button that either opens the drawer or acts as back.
 * onCreate wires the views, shows the stored rank, picks the starting item from the launch intent,
 * and registers a local broadcast receiver for money updates, which onDestroy unregisters.
 * onResume refreshes the user info and asks TimeService for the time, so it can grant a daily
 * bonus. A Google API connection that carries an invitation jumps straight to the exchange screen,
 * and every connection is then passed on to the current fragment. Back presses go to that fragment
 * first.
 */
package com.belbelix.caseopener.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.BaseSimpleAdapter;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.CasesFragment;
import com.belbelix.caseopener.fragments.ContractsFragment;
import com.belbelix.caseopener.fragments.DetailCaseFragment;
import com.belbelix.caseopener.fragments.InfoFragment;
import com.belbelix.caseopener.fragments.InventoryFragment;
import com.belbelix.caseopener.fragments.JackpotFragment;
import com.belbelix.caseopener.fragments.RanksFragment;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.fragments.exchange.ChoiceExchangeTypeFragment;
import com.belbelix.caseopener.fragments.exchange.GooglePlayExchangeFragment;
import com.belbelix.caseopener.model.types.Rank;
import com.belbelix.caseopener.receivers.BaseReceiver;
import com.belbelix.caseopener.services.TimeService;
import com.belbelix.caseopener.utils.Utils;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.squareup.picasso.Picasso;

public class MainMenuActivity extends BaseMainActivity
        implements AdapterView.OnItemClickListener {

    /**
     * This is a value of the KEY_POSITION extra, not a menu position: onCreate turns it into the
     * JACKPOT ordinal, which is 3.
     */
    public static final  int POS_JACKPOT = 1;
    public static final String KEY_POSITION = "KEY_POSITION";
    public static final String KEY_IS_CRASH = "KEY_IS_CRASH";
    public static final int MENU_BUTTON_STATE_MENU = 1;
    public static final int MENU_BUTTON_STATE_BACK = 2;
    /**
     * This is static, so it is shared by every instance; it is true only between onResume and
     * onPause.
     */
    public static boolean isRunning;
    private ListView menuList;
    private DrawerLayout drawerLayout;
    private ImageView buttonOpenMenu;
    private MenuAdapter adapter;
    /**
     * -1 matches no row, so the first tap on any item is handled; after that, tapping the item
     * already shown is ignored.
     */
    private int lastPosition = -1;
    private TextView userName;
    private TextView title;
    private View drawerMenu;
    private ImageView userIcon;
    private ImageView rankImage;
    private TextView rankTitle;
    private ProgressBar progressBarRank;

    /**
     * onClick reads this to choose between opening the drawer and going back.
     */
    private int curMenuButtonState = MENU_BUTTON_STATE_MENU;

    /**
     * Each UPDATE_MONEY_EVENT local broadcast makes the shown balance refresh.
     */
    private BroadcastReceiver updateMoneyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateMoney();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        initBaseViews();

        drawerMenu = findViewById(R.id.drawer_menu);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuList = (ListView) findViewById(R.id.list_slider_menu);
        menuList.setItemChecked(0, true);
        adapter = new MenuAdapter(this);
        menuList.setAdapter(adapter);
        menuList.setOnItemClickListener(this);

        buttonOpenMenu = (ImageView) findViewById(R.id.button_menu);
        buttonOpenMenu.setOnClickListener(this);

        userIcon = (ImageView) findViewById(R.id.image);
        userName = (TextView) findViewById(R.id.nick_name);
        title = (TextView) findViewById(R.id.label_title);
        rankImage = (ImageView) findViewById(R.id.rank_image);
        rankTitle = (TextView) findViewById(R.id.rank_name);
        progressBarRank = (ProgressBar) findViewById(R.id.progress_bar_rank);
        // The progress bar is filled from the stored count of opened cases.
        updateRank(Preferences.getRank());

        // Only the presence of the extra matters; its value is ignored.
        if (getIntent().hasExtra(KEY_IS_CRASH)) {
            new AlertDialog.Builder(this)
                    .setMessage("Ooops...Sorry :)")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }

        // Traced: an extra of 1 selects JACKPOT (position 3), while any other value, or no extra
        // at all, selects position 0, which is CASES.
        if (!getIntent().hasExtra(KEY_POSITION)) {
            setPosition(0);
        } else {
            if (getIntent().getIntExtra(KEY_POSITION, 0) == POS_JACKPOT) {
                setPosition(MenuAdapter.Item.JACKPOT.ordinal());
            } else {
                setPosition(0);
            }
        }

        IntentFilter filter = new IntentFilter(Preferences.UPDATE_MONEY_EVENT);
        // This registration is undone in onDestroy; without that, the receiver would outlive the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateMoneyReceiver, filter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_menu:
                // In back state, the click goes through onBackPressed so that the fragment can
                // consume it.
                if (curMenuButtonState == MENU_BUTTON_STATE_MENU) {
                    drawerLayout.openDrawer(Gravity.LEFT);
                } else {
                    onBackPressed();
                }
                break;
            default:
                super.onClick(v);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The drawer closes even when the tapped row is already shown; that row's fragment is not
        // recreated.
        drawerLayout.closeDrawer(Gravity.LEFT);
        if (position == lastPosition) {
            return;
        }

        // A top-level item is now shown, so the button goes back to opening the drawer.
        setMenuButtonState(MENU_BUTTON_STATE_MENU);
        setPosition(position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
        updateUserInfo(getPortraitUri(), getName());
        BaseReceiver.clearAllNotifies();
        // The ResultReceiver's Handler is built on the main thread, so the callback runs there and
        // can show a dialog. A time of 0 is treated as no time, and the bonus check is skipped.
        TimeService.startActionGetTime(this, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (resultCode == TimeService.RESULT_CODE_GET_TIME) {
                    long time = resultData.getLong(TimeService.RESULT_PARAM_TIME);
                    if (time != 0) {
                        checkEverydayBonus(time);
                    }
                }
            }
        });
    }

    private void checkEverydayBonus(long time) {
        // A bonus is granted only on the first run of the day for the given time, and only when
        // Utils returns a positive amount; the amount is saved to the balance before the dialog is
        // shown.
        if (Utils.isFirstRunInDay(time)) {
            int money = Utils.checkEverydayBonus();
            if (money > 0) {
                Preferences.saveMoney(Preferences.getMoney() + money);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_everyday_bonus_title)
                        .setMessage(getString(R.string.dialog_everyday_bonus_message, money + ""))
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(onDismissListener)
                        .show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        super.onConnected(connectionHint);
        // This bypasses setPosition so that GooglePlayExchangeFragment gets the connection hint
        // instead of ChoiceExchangeTypeFragment. The checked row, lastPosition and title are set
        // by hand to match.
        if (connectionHint != null && connectionHint.containsKey(Multiplayer.EXTRA_INVITATION)) {
            Log.i(TAG, "onConnected INVITATION");
            int pos = MenuAdapter.Item.EXCHANGE.ordinal();
            menuList.setItemChecked(pos, true);
            this.lastPosition = pos;
            title.setText(MenuAdapter.Item.EXCHANGE.titleId);
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, GooglePlayExchangeFragment.newInstance(connectionHint))
                    .commit();
            // Forces the replace to take effect now, so that the lookup below returns the exchange
            // fragment rather than the old one.
            getFragmentManager().executePendingTransactions();
        }

        // The cast assumes the container holds a BaseFragment; a null result is only logged.
        BaseFragment fragment = (BaseFragment) getFragmentManager()
                .findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onGoogleApiConnected(connectionHint);
        } else {
            Log.e(TAG, "not BaseFragment");
        }
    }

    @Override
    protected void onDestroy() {
        // Any failure while unregistering is printed and swallowed, so super.onDestroy still runs.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(updateMoneyReceiver);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        updateMoneyReceiver = null;
        super.onDestroy();
    }

    @Override
    protected void updateUserInfo(Uri uri, String name) {
        // Picasso shows the placeholder while the portrait loads; the name is also saved to
        // Preferences.
        Picasso.with(this)
                .load(uri)
                .placeholder(R.drawable.unknown_icon)
                .into(userIcon);
        Preferences.setUserName(name);
        userName.setText(name);
    }

    /**
     * lastPosition must be set here so that onItemClick can ignore a repeated tap on this row.
     */
    private void setPosition(int position) {
        menuList.setItemChecked(position, true);
        lastPosition = position;
        BaseFragment fragment;
        MenuAdapter.Item item = adapter.getItem(position);
        // All seven items have a case, so the default branch runs only for an item added without
        // one.
        switch (item) {
            case CASES:
                fragment = new CasesFragment();
                break;
            case INVENTORY:
                fragment = new InventoryFragment();
                break;
            case CONTRACTS:
                fragment = new ContractsFragment();
                break;
            case JACKPOT:
                fragment = new JackpotFragment();
                break;
            case EXCHANGE:
                fragment = new ChoiceExchangeTypeFragment();
                break;
            case RANKS:
                fragment = new RanksFragment();
                break;
            case INFO:
                fragment = new InfoFragment();
                break;
            default:
                fragment = DetailCaseFragment
                        .newInstance(1L);
                break;
        }
        title.setText(item.titleId);
        // commit schedules the replace; it is not applied synchronously.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    public void updateRank(Rank rank) {
        Picasso.with(this)
                .load("file:///android_asset/ranks/" + rank.iconName)
                .into(rankImage);
        rankTitle.setText(rank.titleId);
        updateRankProgress(rank, Preferences.getOpenedCases());
    }

    public void updateRankProgress(Rank curRank, int statistics) {
        // Traced: if the current rangeUp is 10, the next is 25 and 17 cases are opened, then the
        // maximum is 15 and the progress is 7. The last rank has no next rank, so the bar is
        // hidden.
        if (curRank.ordinal() < Rank.values().length - 1) {
            Rank nextRank = Rank.values()[curRank.ordinal() + 1];
            int for1up = nextRank.rangeUp - curRank.rangeUp;
            int stat = statistics - curRank.rangeUp;
            progressBarRank.setMax(for1up);
            progressBarRank.setProgress(stat);
        } else {
            // INVISIBLE keeps the bar's space in the layout.
            progressBarRank.setVisibility(View.INVISIBLE);
        }
    }

    public void setMenuButtonState(int buttonState) {
        // Unknown values match no case and leave the state unchanged.
        switch (buttonState) {
            case MENU_BUTTON_STATE_BACK:
                curMenuButtonState = buttonState;
                buttonOpenMenu.setImageResource(R.drawable.button_back);
                ((TextView) findViewById(R.id.label_button_menu)).setText(R.string.label_button_back);
                break;
            case MENU_BUTTON_STATE_MENU:
                curMenuButtonState = buttonState;
                buttonOpenMenu.setImageResource(R.drawable.button_menu);
                ((TextView) findViewById(R.id.label_button_menu)).setText(R.string.label_button_menu);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = (BaseFragment) getFragmentManager()
                .findFragmentById(R.id.container);
        // The fragment gets the first chance; if there is none, or it returns false, the default
        // back behaviour runs.
        boolean isConsumed = fragment != null && fragment.onBackPressed();
        if (!isConsumed) {
            super.onBackPressed();
        }
    }

    /**
     * Rows come from Item.values() in declaration order, so a list position equals the item's
     * ordinal. setPosition and onConnected rely on this.
     */
    private static class MenuAdapter extends BaseSimpleAdapter<MenuAdapter.Item> {

        public MenuAdapter(Context context) {
            super(context, R.layout.layout_item_menu, Item.values());
        }

        @Override
        protected BaseHolder<Item> createHolder(View mainView) {
            return new Holder(mainView);
        }

        /**
         * Holds one row's views so that inject can bind an item without looking them up again.
         */
        private static class Holder implements BaseHolder<MenuAdapter.Item> {

            ImageView icon;
            TextView title;

            Holder(View mainView) {
                icon = (ImageView) mainView.findViewById(R.id.image);
                title = (TextView) mainView.findViewById(R.id.text);
            }

            @Override
            public void inject(MenuAdapter.Item data) {
                icon.setImageResource(data.iconId);
                title.setText(data.titleId);
            }
        }

        /**
         * The declaration order sets the menu order and the ordinals used as positions; reordering
         * it changes which item POS_JACKPOT and the invitation path open.
         */
        public enum Item {
            CASES(R.string.tabs_cases, R.drawable.icon_cases),
            INVENTORY(R.string.tabs_inventory, R.drawable.icon_inventory),
            CONTRACTS(R.string.tabs_contracts, R.drawable.icon_trade),
            JACKPOT(R.string.tabs_jackpot, R.drawable.icon_jackpot),
            EXCHANGE(R.string.tabs_exchange, R.drawable.icon_exchange),
            RANKS(R.string.tabs_ranks, R.drawable.icon_ranks),
            INFO(R.string.tabs_info, R.drawable.icon_info);

            final int titleId;
            final int iconId;

            Item(int titleId, int iconId) {
                this.titleId = titleId;
                this.iconId = iconId;
            }
        }

    }
}
