/*
 * Shows the apps listed in the ad entity held by OwnAdsRepository as a clickable grid. The list is
 * read once, when the adapter is built, and an absent entity or list gives an empty grid. init
 * must be called with the GridView to pick a column count and attach ClickListener. ClickListener
 * opens the tapped app's store page and logs the move with the entity name. Each cell's icon is
 * loaded from a file in the app's private storage, named by the item.
 */
package com.belbelix.caseopener.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.caseopener.CasesApp;
import com.belbelix.caseopener.R;
import com.belbelix.caseopener.fragments.InfoFragment;
import com.belbelix.caseopener.utils.LogHelper;
import com.telredex.ownadslib.OwnAdsRepository;
import com.telredex.ownadslib.model.AdAppInfo;
import com.telredex.ownadslib.model.AdEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AdAppAdapter extends BaseSimpleAdapter<AdAppInfo> {


    public AdAppAdapter(Context context) {
        super(context, R.layout.layout_item_ad_app, getContent(context));
    }

    /**
     * Sets the column count from the item count: 1 item gives 1 column, any even count gives 2 (so
     * 0 and 4 both give 2), and every other count gives 3, for example 5 or 9.
     */
    public void init(GridView gridView) {
        int count = getCount();
        if (count == 1) {
            gridView.setNumColumns(1);
        } else if (count % 2 == 0) {
            gridView.setNumColumns(2);
        } else if (count % 3 == 0) {
            gridView.setNumColumns(3);
        } else {
            gridView.setNumColumns(3);
        }
        gridView.setOnItemClickListener(new ClickListener());

    }

    @Override
    public AdAppInfo getItem(int position) {
        // Returns null for a null list or an out-of-range position instead of throwing, and
        // onItemClick skips null items.
        return getItems() != null && position >= 0 && position < getItems().size() ? getItems().get(position) : null;
    }

    @Override
    protected Holder createHolder(View root) {
        return new Holder(root);
    }


    private static List<AdAppInfo> getContent(Context context) {
        AdEntity adEntity = OwnAdsRepository.getAdEntity();
        List<AdAppInfo> adAppInfoList = adEntity != null ? adEntity.adAppInfoList : null;
        if (adAppInfoList == null)
            return new ArrayList<>();

        return adAppInfoList;
    }

    public static class ClickListener implements AdapterView.OnItemClickListener {
        private final String STATISTIC_PARAMETER;

        public ClickListener() {
            AdEntity adEntity = OwnAdsRepository.getAdEntity();
            // The entity name is captured once here, so later changes in the repository do not
            // change what is logged; it is null when no entity exists.
            STATISTIC_PARAMETER = adEntity != null ? adEntity.entityName : null;

        }


        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AdAppAdapter adapter = (AdAppAdapter) parent.getAdapter();

            if (adapter == null)
                return;

            AdAppInfo item = adapter.getItem(position);

            if (item != null) {
                InfoFragment.goToMarket(item.packageId, adapter.getContext());
                LogHelper.LogOwnAdTransition(STATISTIC_PARAMETER, item.appName);
            }
        }
    }

    private static class Holder implements BaseHolder<AdAppInfo> {


        private ImageView appIcon;
        private TextView appName;

        public Holder(View root) {
            appIcon = (ImageView) root.findViewById(R.id.app_image);
            appName = (TextView) root.findViewById(R.id.app_name);
        }

        @Override
        public void inject(AdAppInfo item) {
            // getFileStreamPath resolves the image name against the app's private files directory.
            File file = CasesApp.getAppContext().getFileStreamPath(item.imagePath);
            appIcon.setImageURI(Uri.fromFile(file));
            appName.setText(item.appName);
        }
    }
}
