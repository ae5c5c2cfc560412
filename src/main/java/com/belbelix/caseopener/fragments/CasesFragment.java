/*
 * Builds the case selection screen. Cases read from the SQLite database are split by type into a
 * regular grid and a souvenir grid. A fixed grid offers five quality-based special cases gated by
 * the player's rank, and a self-promotion grid is shown when it has entries. Tapping a regular or
 * souvenir case, or an unlocked special case, replaces the container fragment with
 * DetailCaseFragment, by case id or by quality; tapping a locked special case shows a dialog
 * naming the required rank. All grids are set up once in onViewCreated.
 */
package com.belbelix.caseopener.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.adapters.AdAppAdapter;
import com.belbelix.caseopener.adapters.CasesAdapter;
import com.belbelix.caseopener.database.CasesSQLiteHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Case;
import com.belbelix.caseopener.model.types.CaseType;
import com.belbelix.caseopener.model.types.GunQuality;
import com.belbelix.caseopener.model.types.Rank;
import com.belbelix.caseopener.utils.LogHelper;

import java.util.ArrayList;
import java.util.List;

import nl.qbusict.cupboard.CupboardFactory;

public class CasesFragment extends BaseFragment {

    private GridView gridCases;
    private GridView gridSouvenirs;
    private GridView gridSpecial;
    private AdAppAdapter adAppAdapter;
    private GridView adAppGridView;
    private TextView adTitle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cases, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View titleCases = view.findViewById(R.id.title_cases);
        View titleSouvenirs = view.findViewById(R.id.title_souvenirs);
        View titleSpecial = view.findViewById(R.id.title_special);
        // The special section title is always shown, unlike the other two titles, which initCases
        // hides when their section is empty.
        titleSpecial.setVisibility(View.VISIBLE);
        gridCases = (GridView) view.findViewById(R.id.grid_cases);
        gridSouvenirs = (GridView) view.findViewById(R.id.grid_souvenirs);
        gridSpecial = (GridView) view.findViewById(R.id.grid_special);

        // One query for all cases; initCases filters this same list once per type.
        final List<Case> cases = CupboardFactory.cupboard().withDatabase(CasesSQLiteHelper.getInstance().getReadableDatabase()).query(Case.class).list();
        LogHelper.LogAction(LogHelper.GET_CASES);
        initCases(cases, gridCases, titleCases, CaseType.CASES);
        initCases(cases, gridSouvenirs, titleSouvenirs, CaseType.SOUVENIRS);
        initSpecialCases();
        adTitle = (TextView) view.findViewById(R.id.title_own_ads);
        adAppAdapter = new AdAppAdapter(getActivity());
        adAppGridView = (GridView) view.findViewById(R.id.ad_app_grid);
        adAppGridView.setAdapter(adAppAdapter);
        adAppAdapter.init(adAppGridView);
        // Requested on, but setSelfAds turns it off when the adapter has no entries right after
        // init.
        setSelfAds(true);
    }

    private void setSelfAds(boolean show) {
        Log.i(TAG, "AdApp Count: " + adAppAdapter.getCount());
        // An empty adapter overrides the request, so the title and grid are hidden together.
        show = adAppAdapter.getCount() == 0 ? false : show;
        if (show) {
            adTitle.setVisibility(View.VISIBLE);
            adAppGridView.setVisibility(View.VISIBLE);
        } else {
            adTitle.setVisibility(View.GONE);
            adAppGridView.setVisibility(View.GONE);
        }
    }

    private void initSpecialCases() {
        // Parallel lists: the case at index i is drawn for the quality at index i, and
        // getQualityByPos relies on that pairing, so both must keep the same order and length.
        List<Case> cases = new ArrayList<Case>() {{
            add(new Case("Mill-spec", "blue.png", null, 0f, null, null));
            add(new Case("Restricted", "purple.png", null, 0f, null, null));
            add(new Case("Classified", "pink.png", null, 0f, null, null));
            add(new Case("Covert", "red.png", null, 0f, null, null));
            add(new Case("Knife", "yellow.png", null, 0f, null, null));
        }};
        List<GunQuality> qualities = new ArrayList<GunQuality>() {
            {
                add(GunQuality.DARK_BLUE);
                add(GunQuality.PURPLE);
                add(GunQuality.PINK);
                add(GunQuality.RED);
                add(GunQuality.YELLOW);
            }
        };

        // Read once; the lock icons and the click check use this rank until the view is created
        // again.
        final Rank curRank = Preferences.getRank();
        final SpecialAdapter adapter = new SpecialAdapter(getActivity(), curRank, cases, qualities);
        gridSpecial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final GunQuality quality = adapter.getQualityByPos(position);
                final Rank rank = GunQuality.minRankForSpecialCase(quality);
                // A special case opens when its minimum rank's ordinal is at most the player's;
                // for example, a minimum ordinal of 3 opens at ordinal 3 or 5 and is refused at 2.
                boolean canOpen = rank.ordinal() <= curRank.ordinal();
                if (!canOpen) {
                    String qualityName = getString(quality.name);
                    String rankName = getString(rank.titleId);
                    String message = getString(R.string.dialog_not_available_quality_case_message, qualityName, rankName);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.dialog_not_available_quality_case_title)
                            .setMessage(message)
                            .setOnDismissListener(onDismissListener)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    changeFragment(DetailCaseFragment.newInstance(quality));
                }
            }
        });
        gridSpecial.setAdapter(adapter);
    }

    private void initCases(final List<Case> list, GridView grid, View title, CaseType type) {
        final List<Case> filteredCases = filter(list, type);
        if (filteredCases.isEmpty()) {
            title.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
            return;
        }

        CasesAdapter adapter = new CasesAdapter(getActivity(), filteredCases);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index filteredCases, the same list the adapter shows, so the tapped
                // position maps directly to the case id.
                changeFragment(DetailCaseFragment.newInstance(filteredCases.get(position).id.longValue()));
            }
        });
        grid.setAdapter(adapter);
    }

    /**
     * Switches the menu button to its back state when the host is MainMenuActivity, then replaces
     * the container. Any exception or error is printed, and the current screen stays.
     */
    private void changeFragment(Fragment fragment) {
        try {
            if (getParent() instanceof MainMenuActivity) {
                ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
            }
            getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list with the cases whose type equals the filter, in their original order; an
     * empty result makes initCases hide the section.
     */
    private List<Case> filter(List<Case> list, CaseType filter) {
        List<Case> result = new ArrayList<>();
        for (Case c : list) {
            if (c.type == filter) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Case adapter for the special grid; it also keeps the current rank and the quality list, and
     * uses a layout with a lock icon.
     */
    private static class SpecialAdapter extends CasesAdapter {
        private final Rank curRank;
        private final List<GunQuality> qualities;

        public SpecialAdapter(Context context, Rank rank, List<Case> list, List<GunQuality> qualities) {
            super(context, list);
            curRank = rank;
            this.qualities = qualities;
        }

        public GunQuality getQualityByPos(int position) {
            return qualities.get(position);
        }

        @Override
        protected Holder createHolder(View view) {
            return new SpecHolder(view);
        }

        @Override
        protected void inject(Holder holder, int position) {
            super.inject(holder, position);
            Rank rank = GunQuality.minRankForSpecialCase(qualities.get(position));
            // The lock shows when the quality has no minimum rank or its rank's ordinal exceeds
            // the current one; for example, minimum ordinal 4 at current ordinal 2 shows it.
            boolean canOpen = rank != null && rank.ordinal() <= curRank.ordinal();
            if (!canOpen) {
                ((SpecHolder) holder).lock.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected int getLayoutId() {
            // This layout must contain the R.id.lock view that SpecHolder looks up.
            return R.layout.layout_special_case_item;
        }

        static class SpecHolder extends Holder {

            protected ImageView lock;

            protected SpecHolder(View root) {
                super(root);
                lock = ((ImageView) root.findViewById(R.id.lock));
            }
        }
    }
}
