/*
 * Lists every Rank, marks the player's current one and scrolls to it. onViewCreated reads the
 * current rank once from Preferences and passes it to RankAdapter. The adapter's holders load each
 * rank's icon from the app assets with Picasso, set its title and the cases it needs, and give
 * only the current rank the selected background. Checking and selecting use the rank's ordinal as
 * the list position. This works because the adapter is built from Rank.values(), which is in
 * declaration order.
 */
package com.belbelix.caseopener.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.BaseSimpleAdapter;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.types.Rank;
import com.belbelix.caseopener.utils.LogHelper;
import com.squareup.picasso.Picasso;

public class RanksFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ranks, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.LogAction(LogHelper.GET_RANKS);
        // Read once here; the adapter keeps this value, so a rank change made while the screen is
        // open shows only after the view is rebuilt.
        Rank curRank = Preferences.getRank();
        ListView listRanks = (ListView) view.findViewById(R.id.list_ranks);
        listRanks.setAdapter(new RankAdapter(getActivity(), curRank));
        // Row i holds Rank.values()[i], so the ordinal is the row position. For example, a
        // third-declared rank has ordinal 2 and sits in row 2.
        listRanks.setItemChecked(curRank.ordinal(), true);
        listRanks.setSelection(curRank.ordinal());
    }

    private static class RankAdapter extends BaseSimpleAdapter<Rank> {
        private final Rank curRank;

        RankAdapter(Context context, Rank curRank) {
            // The rows are every Rank constant in declaration order, which is what lets
            // onViewCreated use ordinal() as a position.
            super(context, R.layout.layout_rank_item, Rank.values());
            this.curRank = curRank;
        }

        @Override
        protected BaseHolder<Rank> createHolder(View root) {
            return new Holder(root);
        }

        private class Holder implements BaseHolder<Rank> {
            View root;
            ImageView icon;
            TextView title;
            TextView cases;

            Holder(View root) {
                this.root = root;
                icon = (ImageView) root.findViewById(R.id.image);
                title = (TextView) root.findViewById(R.id.text);
                cases = (TextView) root.findViewById(R.id.text_cases);
            }

            @Override
            public void inject(Rank rank) {
                Picasso.with(icon.getContext())
                        .load("file:///android_asset/" + Rank.ASSET_ICONS_PATH + rank.iconName)
                        .into(icon);
                title.setText(rank.titleId);
                // rangeUp is formatted into the rank_cases_needed string as the number of cases
                // this rank needs.
                cases.setText(cases.getContext().getString(R.string.rank_cases_needed, rank.rangeUp));
                // Passing 0 clears the background, so every row that is not the current rank is
                // reset explicitly rather than left as it was.
                root.setBackgroundResource(rank == curRank ? R.drawable.selected_item_background : 0);
            }
        }
    }
}
