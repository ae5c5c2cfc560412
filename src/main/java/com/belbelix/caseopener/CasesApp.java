/*
 * Application entry point that sets up app-wide services once per process. attachBaseContext,
 * which Android runs before onCreate, installs MultiDex and builds the billing objects. onCreate
 * then records the singleton, installs a crash handler, and initialises the database, analytics
 * and fonts before connecting billing. The static instance backs getAppContext and getCheckout,
 * and both return null until onCreate has run.
 */
package com.belbelix.caseopener;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.CasesSQLiteHelper;
import com.belbelix.caseopener.database.DBHelper;
import com.flurry.android.FlurryAgent;
import com.ivankocijan.magicviews.MagicViews;

import java.util.Arrays;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;

public class CasesApp extends MultiDexApplication
{
    /**
     * Set in onCreate; the static accessors read it, so they see null before that point.
     */
    private static CasesApp instance;

    private Checkout checkout;
    private Billing billing;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            }
        });

        CasesSQLiteHelper.init(instance);
        DBHelper.initContractExceptions();

        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(true)
                .withContinueSessionMillis(10000L)
                .withLogLevel(Log.VERBOSE)
                .build(this, getString(R.string.flurry_id));

        MagicViews.setFontFolderPath(this, "fonts");
        // billing was built in attachBaseContext, which always runs before onCreate, so it is
        // non-null here.
        billing.connect();
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Checkout getCheckout() {
        // Guards against calls made before onCreate has stored the instance.
        return instance == null ? null : instance.checkout;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);

        billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return getString(R.string.rsa_key);
            }
        });
        // Registers every id from the products string array as an in-app product for Checkout.
        checkout = Checkout.forApplication(billing, Products.create()
                .add(ProductTypes.IN_APP, Arrays.asList(getResources().getStringArray(R.array.products)))
        );
    }

    /**
     * Handle uncaught exceptions
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        FlurryAgent.onError("ThreadHandler", "UncaughtException", e);
        e.printStackTrace();

        // Restarts the main menu with the crash flag set; NEW_TASK is needed because the start
        // comes from the application context rather than an activity.
        Intent intent = new Intent(instance, MainMenuActivity.class);
        intent.putExtra(MainMenuActivity.KEY_IS_CRASH, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        // Ends the process right after queuing the restart, so nothing past the failing point
        // keeps running.
        System.exit(1);
    }
}
