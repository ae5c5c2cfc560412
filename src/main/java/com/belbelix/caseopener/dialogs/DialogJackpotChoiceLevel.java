/*
 * Shows every price level in a list with the current one checked, and reports the level the user
 * taps. The dialog cannot be cancelled by back or an outside touch. It closes only through the
 * cancel button, which reports nothing, or through a choice, which calls the listener and then
 * dismisses.
 */
package com.belbelix.caseopener.dialogs;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.adapters.BaseSimpleAdapter;
import com.belbelix.caseopener.model.types.PriceLevel;

public class DialogJackpotChoiceLevel extends AlertDialog {

    private Listener listener;
    private PriceLevel curLevel;
    private View buttonCancel;
    private ListView listPriceLevel;
    private PriceLevelAdapter adapter;

    public DialogJackpotChoiceLevel(Context context, PriceLevel curLevel, Listener listener) {
        super(context);
        setCancelable(false);
        this.curLevel = curLevel;
        this.listener = listener;
        // The view is built after the fields are set, since getView reads curLevel and the click
        // handler reads listener.
        setView(getView());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private View getView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choice_price_level, null);
        buttonCancel = view.findViewById(R.id.button_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        listPriceLevel = (ListView) view.findViewById(R.id.price_levels);
        adapter = new PriceLevelAdapter(getContext());
        listPriceLevel.setAdapter(adapter);
        // The adapter holds PriceLevel.values(), so a level's ordinal is its row position; for
        // example, the third constant is row 2.
        listPriceLevel.setItemChecked(curLevel.ordinal(), true);
        listPriceLevel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Needs a listener from the constructor or setListener; the chosen level is read
                // back from the adapter at the tapped position.
                listener.onPriceLevelSelected(adapter.getItem(position));
                dismiss();
            }
        });
        return view;
    }

    /**
     * Rows are all PriceLevel constants in declaration order, each shown by its title string
     * resource.
     */
    private static class PriceLevelAdapter extends BaseSimpleAdapter<PriceLevel> {

        public PriceLevelAdapter(Context context) {
            super(context, R.layout.layout_item_price_level, PriceLevel.values());
        }

        @Override
        protected BaseHolder<PriceLevel> createHolder(View view) {
            return new Holder(view);
        }

        private static class Holder implements BaseHolder<PriceLevel> {

            TextView title;

            public Holder(View view) {
                title = ((TextView) view.findViewById(R.id.text));
            }

            @Override
            public void inject(PriceLevel level) {
                title.setText(level.titleId);
            }
        }
    }

    public interface Listener {
        void onPriceLevelSelected(PriceLevel level);
    }
}
