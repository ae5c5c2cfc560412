/*
 * Shows one case, picked by database id, or a synthetic case for one quality tier, picked by
 * GunQuality. It lists the possible items in a grid and runs a horizontal roulette that stops on a
 * pre-generated item. Control runs from openCase to a smooth scroll, then to the RowListener idle
 * callback, then to stopScroll, which saves the won item and shows ConfirmPanel. confirm then
 * builds a new row and restores the open button, and tryToShowAds decides on an interstitial. The
 * fragment arguments decide, in initCase, initGuns and initRandomRow, which source feeds each
 * step, and generatedRow is shared by the adapter, the listener and stopScroll.
 */
package com.belbelix.caseopener.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.adapters.GunsAdapter;
import com.belbelix.caseopener.adapters.RecycleInventoryAdapter;
import com.belbelix.caseopener.database.CasesSQLiteHelper;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.CaseType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.utils.GunUtils;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.views.ConfirmPanel;
import com.belbelix.caseopener.views.recyclerview.SmoothLayoutManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.CupboardFactory;

public class DetailCaseFragment extends BaseFragment implements View.OnClickListener {
    private static final String KEY_CASE_ID = "KEY_CASE_ID";
    private static final String KEY_GUN_QUALITY = "KEY_GUN_QUALITY";
    /**
     * Number of confirmations between regular interstitials in case mode; tryToShowAds uses 4
     * instead in quality mode.
     */
    public static final int SHOW_ADS_EDGE = 9;

    private static final boolean IS_DEBUG = false;

    private static final int STATE_OPEN_CASE = 1;
    private static final int STATE_CONFIRM = 2;

    private static final int OPEN_TIME = 10 * 1000;
    /**
     * Number of items requested from GunUtils for each roulette row, and the base of the scroll
     * target in openCase.
     */
    private static final int NUM_GUNS_IN_ROW = 30;
    /**
     * Static, so the count of confirmed openings carries across fragment instances; confirm
     * increments it and tryToShowAds resets it.
     */
    public static int openCounter = 0;

    /**
     * Creates the fragment for a case stored in the cases database; initCase and initGuns read
     * this id.
     */
    public static DetailCaseFragment newInstance(long caseId) {
        Bundle bundle = new Bundle();
        bundle.putLong(KEY_CASE_ID, caseId);
        DetailCaseFragment fragment = new DetailCaseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Creates the fragment for a synthetic case of one quality tier; initCase accepts only
     * DARK_BLUE, PURPLE, PINK, RED and YELLOW and throws for any other.
     */
    public static DetailCaseFragment newInstance(GunQuality quality) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_GUN_QUALITY, quality.name());
        DetailCaseFragment fragment = new DetailCaseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Item won by the last spin, set in stopScroll; tryToShowAds does nothing while it is null.
     */
    private Inventory curGun;
    private Case aCase;
    /**
     * Possible items of this case, shown in the grid and reused for every roulette row.
     */
    private List<GunType> guns;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail_case, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        buttonPanel = view.findViewById(R.id.button_panel);
        roulettePanel = view.findViewById(R.id.roulette_panel);
        confirmPanel = (ConfirmPanel) view.findViewById(R.id.confirm_panel);
        // Both confirm-panel actions first reset the screen through confirm; the sell path waits
        // to check for an ad until the sell dialog is dismissed.
        confirmPanel.setConfirmListener(new ConfirmPanel.OnConfirmListener() {
            @Override
            public void onConfirm(ConfirmPanel confirmPanel) {
                DetailCaseFragment.this.confirm();
                tryToShowAds();
            }

            @Override
            public void onSell(ConfirmPanel confirmPanel, final Inventory inventory) {
                DetailCaseFragment.this.confirm();
                showSellDialog(inventory, new OnSellListener() {
                    @Override
                    public void onDismiss() {
                        tryToShowAds();
                    }

                    @Override
                    public void onSell() {

                    }
                });
            }
        });
        mainButton = (TextView) view.findViewById(R.id.button_review);
        keyImage = (ImageView) view.findViewById(R.id.key_image);
        caseImage = (ImageView) view.findViewById(R.id.case_image);
        keyName = (TextView) view.findViewById(R.id.key_name);
        caseName = (TextView) view.findViewById(R.id.case_name);
        rowGuns = (RecyclerView) view.findViewById(R.id.row_guns);
        gridGuns = (GridView) view.findViewById(R.id.grid_guns);

        // aCase must be loaded first because the labels, the price and both item lists below read
        // it.
        aCase = initCase();

        keyName.setText(getString(R.string.simulated_key, aCase.name));
        caseName.setText(getString(R.string.simulated_case, aCase.name));
        Picasso.with(getActivity()).load("file:///android_asset/cases/" + aCase.icon).into(caseImage);

        // Two decimals in the default locale, so a price of 2.5 is shown as 2.50.
        String price = String.format("%.2f", aCase.price);
        mainButton.setText(getString(R.string.button_open_case, price));

        // The grid starts empty and item i is added after i*50 ms, so it fills in gradually; the
        // null check drops pending additions once onDestroyView has cleared the adapter.
        gunsAdapter = new GunsAdapter(getActivity(), new ArrayList<GunType>());
        gridGuns.setAdapter(gunsAdapter);
        guns = initGuns(aCase);
        for (int i = 0; i < guns.size(); i++) {
            final int pos = i;
            gridGuns.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gunsAdapter != null) {
                        gunsAdapter.add(guns.get(pos));
                    }
                }
            }, i * 50);
        }
        rowGuns.setClickable(false);
        // The listener ignores scroll events until openCase arms it, so scrolls before a spin do
        // not pick a winner.
        rowListener = new RowListener();
        rowGuns.addOnScrollListener(rowListener);
        SmoothLayoutManager layoutManager = new SmoothLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        rowGuns.setLayoutManager(layoutManager);
        generatedRow = initRandomRow(guns, NUM_GUNS_IN_ROW, aCase);
        // Adapter count is twice the row length: a 30-item row gives 60 positions, which leaves
        // room for the target 55 used in openCase.
        rowAdapter = new RecycleInventoryAdapter(generatedRow, generatedRow.size() * 2, R.layout.layout_gun_item);
        rowGuns.setAdapter(rowAdapter);

        caseImage.setOnClickListener(this);
        mainButton.setOnClickListener(this);

        // Both players are created once per view, reused for every spin and released in
        // onDestroyView.
        scrollSound = MediaPlayer.create(getActivity(), R.raw.roll);
        openGunSound = MediaPlayer.create(getActivity(), R.raw.open_gun);
    }

    @Override
    public void onDestroyView() {
        // Releases the sound players, detaches listeners and drops view references so the
        // destroyed views are no longer reachable from this fragment.
        scrollSound.release();
        openGunSound.release();
        rowAdapter.release();
        rowGuns.clearOnScrollListeners();
        rowListener = null;
        rowGuns = null;

        caseImage.setOnClickListener(null);
        mainButton.setOnClickListener(null);
        buttonPanel = null;
        roulettePanel = null;
        mainButton = null;
        confirmPanel.setConfirmListener(null);
        confirmPanel = null;
        keyImage = null;
        caseImage = null;
        gridGuns = null;
        rowAdapter = null;
        gunsAdapter = null;

        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_review:
                openCase();
                break;
            case R.id.case_image:
                // Leaving through the case image also resets the parent's menu button, but only
                // when the host is MainMenuActivity.
                if (getParent() instanceof MainMenuActivity) {
                    ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_MENU);
                }
                getFragmentManager().beginTransaction().replace(R.id.container, new CasesFragment()).commit();
                break;
        }
    }

    /**
     * confirm raises openCounter before this runs. In case mode a regular ad shows each time the
     * counter reaches 9, after which it resets to 0. A YELLOW, RED or PINK win forces an ad and
     * sets the counter to 4, so the next regular ad comes after 5 more confirms. In quality mode
     * there is no forced ad and the step is 4.
     */
    public void tryToShowAds() {
        if (curGun == null) {
            return;
        }
        int num = SHOW_ADS_EDGE;
        boolean canByPass = false;
        GunQuality quality = curGun.getType().quality;
        if (quality == GunQuality.YELLOW
                || quality == GunQuality.RED
                || quality == GunQuality.PINK) {
            canByPass = true;
        }
        if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            canByPass = false;
            num = 4;
        }

        if (openCounter % num == 0 || canByPass) {
            getParent().showInterstitial();
            if (canByPass) {
                openCounter = 4;
            } else {
                openCounter = 0;
            }
        }
    }

    /**
     * Counts the opening, builds a new random row for the next spin, and swaps the roulette back
     * for the open button and the grid.
     */
    public void confirm() {
        openCounter++;
        roulettePanel.setVisibility(View.INVISIBLE);
        generatedRow = initRandomRow(guns, NUM_GUNS_IN_ROW, aCase);
        rowAdapter = new RecycleInventoryAdapter(generatedRow, generatedRow.size() * 2, R.layout.layout_gun_item);
        rowAdapter.release();
        rowGuns.setAdapter(rowAdapter);
        buttonPanel.setVisibility(View.VISIBLE);
        confirmPanel.setVisibility(View.INVISIBLE);
        gridGuns.setVisibility(View.VISIBLE);
        setEnable(true);
    }

    /**
     * Charges the case price before the spin starts; if the parent reports too little money it
     * returns without spinning.
     */
    public void openCase() {
        LogHelper.LogAction(LogHelper.POST_OPEN_CASE);
        if (!getParent().checkMoney(aCase.price)) {
            return;
        }

        getParent().addMoney(-1 * aCase.price);
        if (Preferences.isVolumeEnabled()) {
            scrollSound.start();
        }
        startTime = System.currentTimeMillis();
        // Disabling the button blocks a second spin until confirm enables it again.
        setEnable(false);
        roulettePanel.setVisibility(View.VISIBLE);
        buttonPanel.setVisibility(View.INVISIBLE);

        // Arming the listener lets the idle event at the end of this smooth scroll call
        // stopScroll; the target is 30 + 25 = 55.
        rowListener.setPosition(NUM_GUNS_IN_ROW + 25);
        rowGuns.smoothScrollToPosition(NUM_GUNS_IN_ROW + 25);
    }

    /**
     * Turns the row item at index into the won item, stores it, updates rank and achievements, and
     * shows it on the confirm panel.
     */
    private void stopScroll(final int index) {
        if (Preferences.isVolumeEnabled()) {
            openGunSound.start();
        }
        long time = System.currentTimeMillis() - startTime;
        Log.d(TAG, "openCase time " + time);
        Inventory inventory = generatedRow.get(index);
        // In case mode a YELLOW result stands for the special placeholder and is replaced below.
        // In quality mode the drawn yellow item is kept as it is. The achievements below count in
        // both modes.
        if (inventory.getType().quality == GunQuality.YELLOW) {
            // replace the special item with a random knife of this case
            if (getArguments().containsKey(KEY_CASE_ID)) {
                // Seeded with the current time; the same generator picks the knife and drives
                // generateInventory.
                Random rand = new Random(System.currentTimeMillis());
                GunType specGun = DBHelper.getRead().query(GunType.class).byId(aCase.knife[rand.nextInt(aCase.knife.length)]).get();
                inventory = GunUtils.generateInventory(specGun, rand);
            }
            // achieve
            getParent().unlockAchieve(R.string.achievement_first_blood);
            getParent().incrementAchieve(R.string.achievement_assassin, 1);
            getParent().incrementAchieve(R.string.achievement_fanatic, 1);

        }

        // Two specific gun type ids each unlock their own achievement.
        long id = inventory.getType().id;
        switch ((int) id) {
            case 513:
                getParent().unlockAchieve(R.string.achievement_solid_as_a_rock);
                break;
            case 588:
                getParent().unlockAchieve(R.string.achievement_may_i_see_your_dragon);
                break;
        }

        curGun = inventory;

        // Sets the flag on InventoryFragment before the item is written through DBHelper.
        InventoryFragment.isUpdate = true;
        DBHelper.getWrite().put(curGun);

        if (getParent() instanceof MainMenuActivity) {
            MainMenuActivity mainMenuActivity = (MainMenuActivity) getParent();
            // The new opened-case count goes to tryUpgradeRank; the parent then gets either the
            // new rank or progress toward it.
            boolean isUpdate = Preferences.tryUpgradeRank(Preferences.incrementOpenedCases());
            if (isUpdate) {
                mainMenuActivity.updateRank(Preferences.getRank());
            } else {
                mainMenuActivity.updateRankProgress(Preferences.getRank(), Preferences.getOpenedCases());
            }
        }

        // gridGuns is null after onDestroyView, so the panel update is skipped then.
        if (gridGuns != null) {
            gridGuns.setVisibility(View.INVISIBLE);
            confirmPanel.inject(inventory);
            confirmPanel.setVisibility(View.VISIBLE);
        }

        if (getParent() != null) {
            getParent().incrementAchieve(R.string.achievement_welcome, 1);
            getParent().incrementAchieve(R.string.achievement_keep_trying, 1);
            getParent().incrementAchieve(R.string.achievement_enthusiasist, 1);
            getParent().incrementAchieve(R.string.achievement_road_to_global, 1);
            getParent().incrementAchieve(R.string.achievement_mvp, 1);
        }
    }

    @Override
    public boolean onBackPressed() {
        super.onBackPressed();
        // Returns to the cases list and consumes the back press by returning true.
        getFragmentManager().beginTransaction().replace(R.id.container, new CasesFragment()).commit();
        return true;
    }

    /**
     * Loads the case row by id, or builds a synthetic case with a fixed price per tier, for
     * example 100 for YELLOW. The extra fields are passed as null, so a synthetic case has no
     * knife list. It throws if neither argument was set.
     */
    private Case initCase() {
        LogHelper.LogAction(LogHelper.GET_SPECIFIC_CASE);
        if (getArguments().containsKey(KEY_CASE_ID)) {
            long caseId = getArguments().getLong(KEY_CASE_ID);
            Cupboard cupboard = CupboardFactory.cupboard();
            SQLiteDatabase sqLiteDatabase = CasesSQLiteHelper.getInstance().getReadableDatabase();
            return cupboard.withDatabase(sqLiteDatabase).get(Case.class, caseId);
        } else if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            GunQuality gunQuality = GunQuality.valueOf(getArguments().getString(KEY_GUN_QUALITY));
            switch (gunQuality) {
                case DARK_BLUE:
                    return new Case("Dark Blue", "blue.png", null, 2f, null, null);
                case PURPLE:
                    return new Case("Purple", "purple.png", null, 5f, null, null);
                case PINK:
                    return new Case("Pink", "pink.png", null, 10f, null, null);
                case RED:
                    return new Case("Red", "red.png", null, 20f, null, null);
                case YELLOW:
                    return new Case("Yellow", "yellow.png", null, 100f, null, null);
                default:
                    throw new RuntimeException("Use only dark blue, purple, pink, red and yellow qualities!");
            }
        } else {
            throw new RuntimeException("Use newInstance for instantiate DetailCaseFragment!");
        }
    }

    private List<GunType> initGuns(Case aCase) {
        List<GunType> guns;
        if (getArguments().containsKey(KEY_CASE_ID)) {
            guns = DBHelper.getGunTypesBy(aCase, true);

            // Only the case named "Gamma 2" has its list order reversed.
            if ("Gamma 2".equals(aCase.name)) {
                Collections.reverse(guns);
            }
            // add special item placeholder
            if (aCase.type == CaseType.CASES) {
                String specialLabel = getString(R.string.special_item);
                GunType specialGun = new GunType(null, specialLabel, "rare.png", GunQuality.YELLOW, 0f);
                guns.add(specialGun);
            }
        } else if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            GunQuality gunQuality = GunQuality.valueOf(getArguments().getString(KEY_GUN_QUALITY));

            // In quality mode every gun type of that tier is listed, sorted by price in ascending
            // order.
            guns = DBHelper.getRead().query(GunType.class).withSelection("quality=?", gunQuality.name()).orderBy("price").list();
        } else {
            throw new RuntimeException("Use newInstance for instantiate DetailCaseFragment!");
        }
        return guns;
    }

    /**
     * Passes the row generation to GunUtils: by case contents in case mode, or by price within the
     * tier in quality mode.
     */
    private List<Inventory> initRandomRow(List<GunType> allGuns, int count, Case aCase) {
        List<Inventory> result = null;

        if (getArguments().containsKey(KEY_CASE_ID)) {
            result = GunUtils.generateGunsRow(allGuns, count, aCase);
        } else if (getArguments().containsKey(KEY_GUN_QUALITY)) {
            GunQuality gunQuality = GunQuality.valueOf(getArguments().getString(KEY_GUN_QUALITY));
            result = GunUtils.generateGunsRowByPrice(allGuns, count, gunQuality);
        } else {
            throw new RuntimeException("Use newInstance for instantiate DetailCaseFragment!");
        }
        return result;
    }

    /**
     * Returns quietly once onDestroyView has cleared mainButton. When disabled, the button
     * background and text are shown in gray.
     */
    private void setEnable(boolean enable) {
        if (mainButton == null) {
            return;
        }
        if (enable) {
            mainButton.getBackground().setColorFilter(null);
            mainButton.setEnabled(true);
            mainButton.setTextColor(getResources().getColor(R.color.main_text_color));
        } else {
            mainButton.setEnabled(false);
            mainButton.getBackground().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            mainButton.setTextColor(Color.GRAY);
        }
    }

    private List<Inventory> generatedRow;
    private View buttonPanel;
    private View roulettePanel;
    private TextView mainButton;
    private RecyclerView rowGuns;
    private ImageView keyImage;
    private ImageView caseImage;
    private TextView keyName;
    private TextView caseName;
    private RecycleInventoryAdapter rowAdapter;
    private GunsAdapter gunsAdapter;
    private GridView gridGuns;
    private ConfirmPanel confirmPanel;
    private RowListener rowListener;
    private MediaPlayer scrollSound;
    private MediaPlayer openGunSound;

    /**
     * Set when a spin starts; stopScroll logs the elapsed time.
     */
    long startTime;

    private class RowListener extends RecyclerView.OnScrollListener {
        /**
         * Starts ignored, so idle events before the first armed spin are skipped.
         */
        public boolean isIgnore = true;
        public int position;

        public void setPosition(int position) {
            this.position = position;
            isIgnore = false;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (isIgnore) {
                return;
            }
            // Only the change to idle after an armed scroll counts, and the listener disarms
            // itself first. Example: target 55 with a 30-item row gives stopScroll index 55 - 30 -
            // 1 = 24.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isIgnore = true;
                stopScroll((position - generatedRow.size()) - 1);
            }
        }
    }
}
