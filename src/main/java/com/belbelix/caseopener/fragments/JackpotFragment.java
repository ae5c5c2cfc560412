/*
 * Runs a simulated jackpot round. The player's chosen items arrive as arguments and form the
 * starting stake, and pressing start then adds randomly generated items every 0.5 to 1.5 seconds
 * until the pot holds fifty. The player's chance is the stake's share of the pot's total value.
 * When the pot is full, thirty player entries are drawn, each a winner with that chance, and a
 * horizontal row scrolls while the result of entry 24 decides whether the pot is saved to the
 * database or the stake is deleted. A cooldown then blocks new rounds, shown by a once-per-second
 * countdown, and while it lasts an ad grid can replace the item list.
 */
package com.belbelix.caseopener.fragments;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.adapters.AdAppAdapter;
import com.belbelix.caseopener.adapters.SimpleInventoryAdapter;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.dialogs.DialogJackpotChoiceLevel;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.PriceLevel;
import com.belbelix.caseopener.receivers.JackpotReceiver;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.utils.Utils;
import com.belbelix.caseopener.views.recyclerview.SmoothLayoutManager;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class JackpotFragment extends BaseFragment implements View.OnClickListener {
    private static final boolean IS_DEBUG = false;
    private static final String KEY_INVENTORY_ITEMS = "KEY_INVENTORY_ITEMS";
    private static final String KEY_IS_FIRST_TIME_INSTRUCTION = "KEY_INSTRUCTION";
    private static final String KEY_IS_FIRST_TIME_JACKPOT = "KEY_JACKPOT";
    /**
     * Pot size at which adding stops and the draw begins; the starting stake counts toward it.
     */
    public static final int MAX_ITEMS_FOR_JACKPOT = 50;

    /**
     * Cooldown added to the current time in milliseconds after each round, read from the rank when
     * the fragment is constructed.
     */
    public final int NEXT_JACKPOT_DURATION = Preferences.getRank().getJackpotTime() - 1;
    private ImageView backStar;
    private TextView buttonAdd;
    private TextView buttonStart;
    private TextView buttonSettings;
    private View roulettePanel;
    private RecyclerView rowUsers;
    private SimpleInventoryAdapter inventoryAdapter;
    private ListView listItems;
    private GridView adAppGridView;
    private AdAppAdapter adAppAdapter;
    private TextView textChance;
    private TextView textGunCount;
    private TextView textTotalMoney;
    private View messageTryAnotherGames;
    private RowListener rowListener;
    /**
     * The thirty draw entries of the last round; RowListener reads the outcome from here.
     */
    private List<UserItem> userItems;
    /**
     * All gun types sorted by price, loaded only when a stake was passed in; addRandomInventory
     * picks from it.
     */
    private List<GunType> guns;
    private PriceLevel curLevel = PriceLevel.VERY_LOW;
    private Handler handler;
    /**
     * True while the add loop runs; clearing it ends the loop at its next step.
     */
    private boolean isJackPotStarted = false;
    private Timer timer;
    /**
     * Value of the stake alone, the numerator of calculateChance.
     */
    private float startTotalPrice;
    /**
     * The player's own items, deleted from the database when the round is lost.
     */
    private List<Inventory> startInventory;
    private MediaPlayer scrollSound;
    private MediaPlayer successJackpotSound;

    /**
     * The list goes into the arguments bundle, where onViewCreated reads it back.
     */
    public static JackpotFragment newInstance(ArrayList<Inventory> inventories) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_INVENTORY_ITEMS, inventories);
        JackpotFragment fragment = new JackpotFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_jackpot, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        roulettePanel = view.findViewById(R.id.roulette_panel);

        backStar = (ImageView) view.findViewById(R.id.back_star);
        buttonAdd = (TextView) view.findViewById(R.id.button_add);
        buttonStart = (TextView) view.findViewById(R.id.button_start);
        buttonSettings = (TextView) view.findViewById(R.id.button_settings);

        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_p);
        backStar.startAnimation(anim);

        textChance = (TextView) view.findViewById(R.id.text_jackpot_chance);
        textGunCount = (TextView) view.findViewById(R.id.text_gun_count);
        textTotalMoney = (TextView) view.findViewById(R.id.text_total_money);
        messageTryAnotherGames = view.findViewById(R.id.message_try_products);

        rowListener = new RowListener();
        rowUsers = (RecyclerView) view.findViewById(R.id.row_users);
        rowUsers.setLayoutManager(new SmoothLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        rowUsers.addOnScrollListener(rowListener);

        inventoryAdapter = new SimpleInventoryAdapter(getActivity());
        listItems = (ListView) view.findViewById(R.id.list_items);
        listItems.setAdapter(inventoryAdapter);

        adAppAdapter = new AdAppAdapter(getActivity());
        adAppGridView = (GridView) view.findViewById(R.id.ad_app_grid);
        adAppGridView.setAdapter(adAppAdapter);
        adAppAdapter.init(adAppGridView);

        setButtonState(buttonAdd, true);
        setButtonState(buttonSettings, true);

        buttonAdd.setOnClickListener(this);
        buttonStart.setOnClickListener(this);
        buttonSettings.setOnClickListener(this);
        buttonSettings.setText(curLevel.titleId);

        // Without a stake the start button stays disabled and the gun list is never loaded, so no
        // round can begin.
        if (getArguments() == null || !getArguments().containsKey(KEY_INVENTORY_ITEMS)) {
            textChance.setVisibility(View.INVISIBLE);
            setButtonState(buttonStart, false);
        } else {
            startInventory = (ArrayList<Inventory>) getArguments().getSerializable(KEY_INVENTORY_ITEMS);
            inventoryAdapter.addAll(startInventory);
            startTotalPrice = inventoryAdapter.getTotalPrice();
            setButtonState(buttonStart, true);

            textChance.setVisibility(View.VISIBLE);
            textChance.setText(getString(R.string.jackpot_your_chance, calculateChance()));

            guns = DBHelper.getRead().query(GunType.class).list();
            guns = GunUtils.sortByPrice(guns);
        }

        textGunCount.setText(inventoryAdapter.getCount() + "/" + MAX_ITEMS_FOR_JACKPOT);
        textTotalMoney.setText(
                getString(R.string.jackpot_total_money_pattern,
                        String.format("$%.2f", inventoryAdapter.getTotalPrice())));
        // A cooldown still pending from an earlier round disables add and start and resumes the
        // countdown to the stored end time.
        if ((Preferences.getNextJackpotTime() - System.currentTimeMillis()) > 0) {
            setButtonState(buttonAdd, false);
            setButtonState(buttonStart, false);
            startTimer(Preferences.getNextJackpotTime());
            setSelfAds(true);
        } else setSelfAds(false);
    }

    private void setSelfAds(boolean visibility) {
        Log.i(TAG, "AdApp Count: " + adAppAdapter.getCount());
        // The ad grid appears only when the ad adapter has entries; otherwise the item list stays
        // visible whatever was asked.
        visibility = adAppAdapter.getCount() == 0 ? false : visibility;
        if (visibility) {
            messageTryAnotherGames.setVisibility(View.VISIBLE);
            adAppGridView.setVisibility(View.VISIBLE);
            listItems.setVisibility(View.GONE);
        } else {
            messageTryAnotherGames.setVisibility(View.GONE);
            adAppGridView.setVisibility(View.GONE);
            listItems.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        handler = new Handler();
        // onStop removed the pending add steps, so a round left running is switched to stopped
        // here, which restores the start label and the settings button.
        if (isJackPotStarted) startStopJackpot();
        // The instruction dialog appears once, because the flag is stored before it is shown.
        if (Preferences.isFirstTimeGet(KEY_IS_FIRST_TIME_INSTRUCTION)) {
            Preferences.isFirstTimeSet(KEY_IS_FIRST_TIME_INSTRUCTION);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.jackpot_instruction_title)
                    .setMessage(R.string.jackpot_instruction_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (getActivity() != null) Utils.fullScreenCall(getActivity());
                        }
                    })
                    .show();
        }
    }

    @Override
    public void onStop() {
        // Clearing and nulling the handler cancels the pending add step, and countdown ticks and
        // the panel-hiding step skip their work until onStart creates a new handler.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (successJackpotSound != null) {
            successJackpotSound.stop();
            successJackpotSound.release();
            successJackpotSound = null;
        }
        if (scrollSound != null) {
            scrollSound.stop();
            scrollSound.release();
            scrollSound = null;
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The timer keeps firing on its own thread until cancelled, so it is stopped along with
        // the view.
        rowUsers.clearOnScrollListeners();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the item selection screen; the menu button becomes a back button only when
            // getParent() is a MainMenuActivity.
            case R.id.button_add:
                if (getParent() instanceof MainMenuActivity)
                    ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
                getFragmentManager().beginTransaction()
                        .replace(R.id.container, new JackpotSelectFragment())
                        .commit();
                break;
            case R.id.button_start:
                startStopJackpot();
                break;
            case R.id.button_settings:
                final DialogJackpotChoiceLevel jackpotDialog = new DialogJackpotChoiceLevel(
                        getActivity(), curLevel, new DialogJackpotChoiceLevel.Listener() {
                    @Override
                    public void onPriceLevelSelected(PriceLevel level) {
                        curLevel = level;
                        buttonSettings.setText(curLevel.titleId);
                    }
                });

                jackpotDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On dismiss the level listener is detached and full-screen mode is
                        // restored.
                        jackpotDialog.setListener(null);
                        if (getActivity() != null)
                            Utils.fullScreenCall(getActivity());
                    }
                });

                jackpotDialog.show();
                break;
        }
    }

    private int calculateChance() {
        // Stake value as a truncated percentage of the pot: a stake worth 20 in a pot worth 80
        // gives 25, and before anything is added the result is 100.
        return (int) (startTotalPrice / inventoryAdapter.getTotalPrice() * 100);
    }

    private void startStopJackpot() {
        if (!isJackPotStarted) {
            LogHelper.LogAction(LogHelper.POST_JACKPOT);
            // The win sound is created on demand and kept until onStop releases it.
            if (successJackpotSound == null)
                successJackpotSound = MediaPlayer.create(getActivity(), R.raw.open_gun);
            isJackPotStarted = true;

            setButtonState(buttonAdd, false);
            buttonStart.setText(R.string.jackpot_button_stop);
            setButtonState(buttonSettings, false);

            // The seed is the current time; the same Random drives item picks, delays and the
            // draw.
            addRandomInventory(new Random(System.currentTimeMillis()));
        } else {
            // Stopping only clears the flag, which ends the loop before its next item; the add
            // button stays disabled.
            isJackPotStarted = false;

            buttonStart.setText(R.string.jackpot_button_start);
            setButtonState(buttonSettings, true);
        }
    }

    private void addRandomInventory(final Random random) {
        if (!isJackPotStarted) return;

        // Guns are sorted by price; each price level picks from its own slice
        int part = guns.size() / PriceLevel.values().length;
        // nextInt yields startIndex to max minus 1: with 103 guns and four levels, part is 25 and
        // a level with ordinal 1 picks indices 25 to 49; for HIGH the upper bound becomes the list
        // end, e.g. 75 to 102 if HIGH were ordinal 3.
        int startIndex = curLevel.ordinal() * part;
        int max = startIndex + part;
        if (curLevel == PriceLevel.HIGH) max = guns.size();
        int gunIndex = random.nextInt((max - startIndex)) + startIndex;
        Inventory inventory = GunUtils.generateInventory(guns.get(gunIndex), random);
        inventoryAdapter.add(inventory);

        listItems.smoothScrollToPosition(inventoryAdapter.getCount() - 1);
        textChance.setText(getString(R.string.jackpot_your_chance, calculateChance()));
        textGunCount.setText(inventoryAdapter.getCount() + "/" + MAX_ITEMS_FOR_JACKPOT);

        textTotalMoney.setText(
                getString(R.string.jackpot_total_money_pattern,
                        String.format("$%.2f", inventoryAdapter.getTotalPrice())));

        // Reaching the limit starts the draw instead of scheduling another item.
        if (inventoryAdapter.getCount() == MAX_ITEMS_FOR_JACKPOT) {
            stopJackpot(random);
            return;
        }

        // A null handler means the fragment is stopped, so no further step is scheduled.
        if (handler == null) return;
        // The next item arrives after 500 to 1499 ms.
        int delay = random.nextInt(1000) + 500;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                addRandomInventory(random);
            }
        }, delay);
    }

    private void stopJackpot(Random random) {
        isJackPotStarted = false;

        setButtonState(buttonAdd, false);
        setButtonState(buttonStart, false);
        setButtonState(buttonSettings, false);

        // The chance is fixed here from the full pot and used for every entry.
        int chance = calculateChance();

        if (Preferences.isFirstTimeGet(KEY_IS_FIRST_TIME_JACKPOT)) {
            curLevel.ordinal();
            PriceLevel.NORMAL.ordinal();
            Preferences.isFirstTimeSet(KEY_IS_FIRST_TIME_JACKPOT);
        }

        String[] images = new String[]{ "ct1.jpg", "ct2.jpg", "ct3.jpg" };

        // Each of the 30 entries wins on its own when nextInt(100) falls below chance, so a chance
        // of 25 makes draws of 0 to 24 winners; winners get one portrait, and the others get one
        // of three at random.
        userItems = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            UserItem item = new UserItem();
            item.isWin = (random.nextInt(100) < chance);
            item.portraitPath = item.isWin ? "t.jpg" : images[random.nextInt(images.length)];
            userItems.add(item);
        }

        // The adapter reports 60 rows over 30 entries, so the row can scroll past the end of the
        // list and repeat it.
        rowUsers.setAdapter(new UserItemAdapter(userItems, 60));

        roulettePanel.setVisibility(View.VISIBLE);

        scrollSound = MediaPlayer.create(getActivity(), R.raw.roll);

        // The outcome is taken from entry 24 and written as soon as scrolling starts: a win stores
        // the whole pot, and a loss deletes the stake items.
        rowUsers.post(new Runnable() {
            @Override
            public void run() {
                if (Preferences.isVolumeEnabled()) scrollSound.start();
                // Scrolls toward row 55 and arms the listener to report entry 24 once scrolling
                // comes to rest.
                startScroll(55, 24);
                if (userItems.get(24).isWin) {
                    DBHelper.getWrite().put(inventoryAdapter.getItems());
                } else {
                    DBHelper.deleteInventories(startInventory);
                }
            }
        });
    }

    private void startScroll(int pos, int stopPosition) {
        rowListener.setStopPos(stopPosition);
        rowUsers.smoothScrollToPosition(pos);
    }

    /**
     * Ends a round: it shows the outcome, empties the pot, records the cooldown end in preferences
     * and with JackpotReceiver, starts the countdown and hides the roulette panel one second
     * later.
     */
    private void stopScroll(boolean isWin) {
        if (successJackpotSound != null && Preferences.isVolumeEnabled())
            successJackpotSound.start();

        if (isWin) {
            textChance.setText(R.string.jackpot_you_won);
            backStar.setImageResource(R.drawable.roll_green);

        } else {
            textChance.setText(R.string.jackpot_you_lose);
            backStar.setImageResource(R.drawable.roll_red);

        }

        buttonStart.setText(R.string.jackpot_button_start);
        inventoryAdapter.clear();
        // With a duration of 60000, for example, the next round opens one minute from now.
        long time = System.currentTimeMillis() + NEXT_JACKPOT_DURATION;
        Preferences.setNextJackpotTime(time);

        JackpotReceiver.startTimer(time);

        startTimer(time);
        setSelfAds(true);

        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    roulettePanel.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }
    }

    /**
     * The Timer fires every second starting at once; each tick hands its work to the handler, so
     * views are updated on the main thread.
     */
    private void startTimer(long nextJackpotTime) {
        timer = new Timer();
        CountdownTask task = new CountdownTask(nextJackpotTime);
        timer.schedule(task, 0, 1000);
        textTotalMoney.setText(R.string.jackpot_next_jackpot);
    }

    private static class UserItemAdapter extends RecyclerView.Adapter<UserItemAdapter.Holder> {
        private List<UserItem> users;
        private int length;

        public UserItemAdapter(List<UserItem> users, int length) {
            this.users = users;
            this.length = length;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_user_item, parent, false));
        }

        /**
         * Positions beyond the list are reduced by its size until in range, so with 30 entries row
         * 45 shows entry 15 and row 55 shows entry 25.
         */
        @Override
        public void onBindViewHolder(Holder holder, int position) {
            while (position >= users.size()) position -= users.size();
            UserItem item = users.get(position);
            Picasso.with(holder.image.getContext())
                    .load("file:///android_asset/users/" + item.portraitPath)
                    .into(holder.image);
            holder.colorAccent.setBackgroundResource(item.isWin ? R.color.win_user_background
                    : R.color.lose_user_background);
        }

        @Override
        public int getItemCount() {
            // Row count is the length given at construction, independent of the list size.
            return length;
        }

        static class Holder extends RecyclerView.ViewHolder {
            ImageView image;
            View colorAccent;

            public Holder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                colorAccent = itemView.findViewById(R.id.color);
            }
        }
    }

    class RowListener extends RecyclerView.OnScrollListener {
        /**
         * Starts disarmed, so scrolling before a draw reports nothing.
         */
        private boolean isIgnore = true;
        private int stopPos;

        public void setStopPos(int stopPos) {
            this.stopPos = stopPos;
            isIgnore = false;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (isIgnore) return;

            // Only the settle to idle counts; the result is reported once, and the listener then
            // disarms until the next setStopPos.
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return;
            UserItem item = userItems.get(stopPos);
            stopScroll(item.isWin);
            isIgnore = true;
        }
    }


    private static class UserItem {
        String portraitPath;
        boolean isWin;
    }

    class CountdownTask extends TimerTask {
        private long endTime;
        /**
         * Formatting the remaining milliseconds as a UTC time turns them into a minutes:seconds
         * countdown, so 125000 ms shows 02:05; whole hours are not displayed.
         */
        private DateFormat format = new SimpleDateFormat("mm:ss");

        public CountdownTask(long endTime) {
            this.endTime = endTime;
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        @Override
        public void run() {
            final Handler handler = JackpotFragment.this.handler;
            // Ticks that arrive while the fragment is stopped are dropped.
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long diff = endTime - System.currentTimeMillis();
                    // At or past the end time the cooldown is over: the list replaces the ads, add
                    // and settings are re-enabled, and GO! replaces the count.
                    if (diff <= 0) {
                        setSelfAds(false);
                        textChance.setVisibility(View.INVISIBLE);
                        textGunCount.setText("GO!");
                        textTotalMoney.setVisibility(View.INVISIBLE);
                        setButtonState(buttonAdd, true);
                        setButtonState(buttonSettings, true);
                        backStar.setImageResource(R.drawable.roll_black);
                        return;
                    }

                    // Until then each tick keeps the ad grid up and shows the remaining time.
                    setSelfAds(true);
                    textGunCount.setText(format.format(new Date(diff)));
                }
            });
        }
    }
}
