/*
 * Drives the Play Games side of the main menu with no signed-in player: header defaults, sign-in
 * attempts under request code 9001, achievements that fall back to sign-in, and an invitation
 * passed on connect. Sign-in launches appear as intent-sender requests on the shadow activity, and
 * errors appear as the message of the latest dialog.
 */
package com.belbelix.caseopener.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.fragments.exchange.GooglePlayExchangeFragment;
import com.belbelix.caseopener.utils.BaseGameUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    private static String dialogMessage() {
        return ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void withoutPlayerSignInIsAskedForAndAchievementsWait() {
        MainMenuActivity activity = Screens.startMain();
        ShadowActivity shadow = shadowOf(activity);
        // With no player, the header keeps the default nickname and the unknown avatar.
        ImageView icon = (ImageView) activity.findViewById(R.id.drawer_menu).findViewById(R.id.image);
        assertEquals("Guardian", ((TextView) activity.findViewById(R.id.nick_name)).getText().toString());
        assertEquals(R.drawable.unknown_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Start-up has already launched a sign-in resolution with request code 9001.
        ShadowActivity.IntentSenderRequest signIn = shadow.getLastIntentSenderRequest();
        assertEquals(9001, signIn.requestCode);
        // A cancelled result with no data shows the generic sign-in error.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.signin_other_error), dialogMessage());

        // Tapping achievements while signed out launches a new sign-in request with the same code
        // instead of showing achievements.
        Screens.click(activity, R.id.button_achievements);
        assertNotSame(signIn, shadow.getLastIntentSenderRequest());
        assertEquals(9001, shadow.getLastIntentSenderRequest().requestCode);
        // These updates happen while signed out, and the test passes only if they return without
        // throwing.
        activity.incrementAchieve(R.string.achievement_economist, 1);
        activity.unlockAchieve(R.string.achievement_welcome);

        // A SIGN_IN_REQUIRED result built without a PendingIntent has no resolution. The call
        // returns false and shows the given text as the error.
        assertFalse(BaseGameUtils.resolveConnectionFailure(activity, activity.getGoogleApiClient(),
                new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, null), 9001, "no games"));
        assertEquals("no games", dialogMessage());
    }

    @Test
    public void connectingWithInvitationOpensGooglePlayExchange() {
        MainMenuActivity activity = Screens.startMain();
        Bundle hint = new Bundle();
        // An invitation in the connection hint switches to the exchange screen, checks drawer
        // entry 4, and builds the room config with that invitation id.
        hint.putParcelable(Multiplayer.EXTRA_INVITATION, new Invitation("inv-7"));
        activity.onConnected(hint);
        Screens.idle();

        assertTrue(Screens.current(activity) instanceof GooglePlayExchangeFragment);
        ListView menu = (ListView) activity.findViewById(R.id.list_slider_menu);
        assertEquals(4, menu.getCheckedItemPosition());
        assertEquals("inv-7", Games.RealTimeMultiplayer.getLastRoomConfig().getInvitationId());
    }
}
