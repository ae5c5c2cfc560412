/*
 * Shows a consent screen whose text is a string resource formatted with the app's label, with the
 * phrase "Learn more." turned into a link to a privacy policy page. Each of the two buttons marks
 * the screen as shown in Preferences, stores acceptance as true or false, and then closes the
 * activity.
 */
package com.belbelix.caseopener.gdpr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.Preferences;

public class ActivityGDPR extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr);
        TextView tvText = (TextView) findViewById(R.id.tv_text);
        TextView tvNo = (TextView) findViewById(R.id.tv_no);

        String strTemplate = getString(R.string.gdpr_main_text, getApplicationName(this));
        String learnMore = "Learn more.";
        // The phrase must appear verbatim in the formatted resource text, because its position is
        // where the link span starts and ends.
        int learnMoreInd = strTemplate.indexOf(learnMore);
        SpannableString mainStr = new SpannableString(strTemplate);
        mainStr.setSpan(new URLSpan("https://www.appodeal.com/privacy-policy"), learnMoreInd, learnMoreInd + learnMore.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the URLSpan is only drawn and taps on it would not open the
        // link.
        tvText.setMovementMethod(LinkMovementMethod.getInstance());
        tvText.setText(mainStr);

        findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The shown flag is set along with the answer, so that both buttons leave the same
                // record that the screen was handled.
                Preferences.setGDPRShown(true);
                Preferences.setGDPRAccept(true);
                finish();
            }
        });
        // The disagree label is uppercased, then underlined across its full length from index 0.
        String no = getString(R.string.gdpr_disagree).toUpperCase();
        SpannableString mainStrNo = new SpannableString(no);
        mainStrNo.setSpan(new UnderlineSpan(), 0, mainStrNo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvNo.setText(mainStrNo, TextView.BufferType.SPANNABLE);
        tvNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Preferences.setGDPRShown(true);
                Preferences.setGDPRAccept(false);
                finish();
            }
        });
    }

    /**
     * Returns the label resource when labelRes is non-zero; otherwise it falls back to the label
     * stored directly in ApplicationInfo.
     */
    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

}
