/*
 * Shows the info screen and routes its buttons: one opens this app's store page, one opens the
 * privacy policy in a viewer activity, and one starts the GDPR activity.
 */
package com.belbelix.caseopener.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.gdpr.ActivityGDPR;
import com.belbelix.caseopener.utils.LogHelper;

public class InfoFragment extends BaseFragment implements View.OnClickListener {
    private static final String KEY_IS_REVIEW = "KEY_IS_REVIEW";
    private static final String URL_VK = "https://community.example/app";
    private static final String URL_POLICY = "https://privacy.example/policy";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogHelper.LogAction(LogHelper.GET_INFO);
        TextView textInfo2 = (TextView) view.findViewById(R.id.text_info_2);
        TextView buttonReview = (TextView) view.findViewById(R.id.button_review);
        // These two views may be absent from the layout; findViewById then returns null, so their
        // listeners are set only when they were found.
        buttonPolicy = view.findViewById(R.id.button_policy_privacy);
        buttonGDPR = view.findViewById(R.id.button_gdpr);

        buttonReview.setOnClickListener(this);

        textInfo2.setText(getString(R.string.text_info_2));

        if (buttonPolicy != null) {
            buttonPolicy.setOnClickListener(this);
        }
        if (buttonGDPR != null) {
            buttonGDPR.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_review:
                // The app's own package name selects its store page.
                goToMarket(getActivity().getPackageName(), getActivity());
                break;
            case R.id.button_policy_privacy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_POLICY)));
                break;
            case R.id.button_gdpr:
                startActivity(new Intent(getActivity(), ActivityGDPR.class));
                break;
        }
    }

    private View buttonPolicy;
    private View buttonGDPR;

    /**
     * Tries the store app's market scheme first; if no activity can handle it, it falls back to
     * the web store page for the same package id.
     */
    public static void goToMarket(String packageName, Context context) {
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        try {
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            String urlToWeb = "https://play.google.com/store/apps/details?id=" + packageName;
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToWeb)));
        }
    }
}
