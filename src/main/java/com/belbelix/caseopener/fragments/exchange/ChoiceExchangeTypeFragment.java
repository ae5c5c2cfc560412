/*
 * Offers a choice between Bluetooth exchange and Google Play services exchange, and replaces the
 * shared container with the matching fragment when one of the two buttons is tapped.
 */
package com.belbelix.caseopener.fragments.exchange;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.fragments.base.BaseFragment;

public class ChoiceExchangeTypeFragment extends BaseFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choice_exchange_type, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.button_bluetooth).setOnClickListener(this);
        view.findViewById(R.id.button_google_play_services).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back state is set before the id is checked, so it also happens for ids that then
        // return without a change.
        if (getParent() instanceof MainMenuActivity) {
            ((MainMenuActivity) getParent()).setMenuButtonState(MainMenuActivity.MENU_BUTTON_STATE_BACK);
        }
        BaseFragment fragment;
        switch (v.getId()) {
            case R.id.button_bluetooth:
                fragment = new BluetoothConnectFragment();
                break;
            case R.id.button_google_play_services:
                fragment = new GooglePlayExchangeFragment();
                break;
            default:
                return;
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }
}
