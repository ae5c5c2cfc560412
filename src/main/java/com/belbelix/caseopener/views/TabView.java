/*
 * A tab header built in code. It inflates a layout and shows one text title, which setTitle can
 * change later.
 */
package com.belbelix.caseopener.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belbelix.caseopener.R;

public class TabView extends LinearLayout {
    private TextView textView;

    /**
     * This is the only constructor, so the view is created from code with its title rather than
     * inflated from XML.
     */
    public TabView(Context context, String title) {
        super(context);
        init(title);
    }

    private void init(String title) {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_tab, this, true);
        textView = (TextView) findViewById(R.id.text);
        textView.setText(title);
    }

    public void setTitle(String title) {
        textView.setText(title);
    }
}
