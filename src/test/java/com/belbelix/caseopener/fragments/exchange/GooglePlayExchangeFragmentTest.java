/*
 * Drives the Google Play real-time trade screen under Robolectric. Helpers open the screen from
 * the main menu, press a button and capture the activity it starts for result, then feed results
 * back as if the Games screens had answered. They also push JSON messages straight into the room
 * config's message listener. The tests share the activity and fragment fields, so open or join
 * must first run with start true before any call with start false. Each test triggers the screen's
 * UI and then plays the room's side by calling the listeners it reads back from
 * Games.RealTimeMultiplayer and Games.Invitations.
 */
package com.belbelix.caseopener.fragments.exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.Screens;
import com.belbelix.caseopener.activities.MainMenuActivity;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.model.GunType;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.types.GunState;
import com.belbelix.caseopener.model.views.BMessage;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayExchangeFragmentTest {
    /**
     * Room handed to the room callbacks in the tests; it holds two participants, both with joined
     * status.
     */
    private static final Room ROOM = new Room("room-1", "p2", new ArrayList<Participant>(Arrays.asList(
            new Participant("p1", Participant.STATUS_JOINED), new Participant("p2", Participant.STATUS_JOINED))));
    /**
     * Set by open(true, ...) and reused by later calls made with start false.
     */
    private MainMenuActivity activity;
    private GooglePlayExchangeFragment fragment;

    /**
     * Presses buttonId on the exchange screen and returns the intent of the next activity started
     * for result. With start true it first marks the GDPR notice as shown, launches the main menu,
     * opens menu item 4 and taps the Google Play services button to reach the fragment. With false
     * it reuses the fragment from an earlier call, so start must be true the first time in a test.
     */
    private Intent open(boolean start, int buttonId) {
        if (start) {
            Preferences.setGDPRShown(true);
            activity = Screens.startMain();
            Screens.openMenu(activity, 4);
            Screens.click(activity, R.id.button_google_play_services);
            fragment = Screens.current(activity);
        }
        fragment.getView().findViewById(buttonId).performClick();
        // Queued main-looper work must run before the started activity is read, or the intent may
        // not be recorded yet.
        Screens.idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Opens the invitation inbox and answers it with RESULT_OK and an Invitation of the given id.
     * It returns the room config the screen built in response, whose listeners the tests then call
     * to act as the room.
     */
    private RoomConfig join(boolean start, String invitationId) {
        Intent inbox = open(start, R.id.button_open_invite_box);
        shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation(invitationId)));
        return Games.RealTimeMultiplayer.getLastRoomConfig();
    }

    /**
     * Wraps command and data in a BMessage, serialises it to JSON bytes and delivers it as an
     * incoming real-time message. It then idles so UI updates land before assertions; data may be
     * null, as the READY and TRADE messages send it.
     */
    private static void receive(RoomConfig config, String command, String data) {
        byte[] json = new Gson().toJson(new BMessage(command, data)).getBytes();
        config.getMessageReceivedListener().onRealTimeMessageReceived(new RealTimeMessage(json));
        Screens.idle();
    }

    @Test
    public void inviteCreatesRoomAndInboxJoinsOne() {
        Intent invite = open(true, R.id.button_send_invite);
        assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", invite.getAction());
        // The opponent picker answers with one selected player id, "p2", which must reappear as
        // the invited ids of the created room.
        shadowOf(activity).receiveResult(invite, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<String>(Collections.singletonList("p2"))));
        // The room config is read only after 1000 ms of looper time, so any delayed room creation
        // has run.
        Screens.idleFor(1000);
        RoomConfig created = Games.RealTimeMultiplayer.getLastRoomConfig();
        assertEquals(Collections.singletonList("p2"), created.getInvitedPlayerIds());
        // Reporting the room created with status 0 makes the screen start the waiting-room
        // activity.
        created.getRoomUpdateListener().onRoomCreated(0, ROOM);
        assertEquals("com.google.android.gms.games.SHOW_WAITING_ROOM",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Reuses the same fragment (start false): the inbox opens the invitations screen, and
        // accepting "inv-2" yields a config carrying that invitation id.
        assertEquals("com.google.android.gms.games.SHOW_INVITATIONS", open(false, R.id.button_open_invite_box).getAction());
        assertEquals("inv-2", join(false, "inv-2").getInvitationId());
    }

    @Test
    public void roomMessagesCarryTradeToTheEnd() {
        // Seeds one owned item (gun type 5, field tested, price 1, no StatTrak), so the add
        // dialog's grid has an entry at position 0.
        DBHelper.getWrite().put(new Inventory(DBHelper.getRead().get(GunType.class, 5L), GunState.FIELD_TESTED, 1f, false));
        RoomConfig config = join(true, "inv-3");
        // The room goes through joined, connected-to-room and room-connected in that order before
        // the exchange view is expected to be visible.
        config.getRoomUpdateListener().onJoinedRoom(0, ROOM);
        config.getRoomStatusUpdateListener().onConnectedToRoom(ROOM);
        config.getRoomUpdateListener().onRoomConnected(0, ROOM);
        Screens.idle();
        View view = fragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.exchange_view).getVisibility());

        // The rival's side: CONNECT sets its shown name, INVENTORY offers one item (type 16,
        // minimal wear, price 3, StatTrak) and MONEY offers 10.0.
        receive(config, "MESSAGE_CONNECT", "Rival");
        assertEquals("Rival", ((TextView) view.findViewById(R.id.text_rival)).getText().toString());
        Inventory theirs = new Inventory(DBHelper.getRead().get(GunType.class, 16L), GunState.MINIMAL_WEAR, 3f, true);
        receive(config, "MESSAGE_INVENTORY",
                BMessage.createInventoryMessage(Collections.singletonList(theirs), new Gson()).getData());
        receive(config, "MESSAGE_MONEY", "10.0");

        // Our side picks grid position 0, the seeded item, and confirms. Ready and trade are each
        // pressed before the rival's matching message arrives.
        view.findViewById(R.id.button_add).performClick();
        Dialog choice = Screens.latestDialog();
        ((GridView) choice.findViewById(R.id.grid_inventory)).performItemClick(null, 0, 0);
        choice.findViewById(R.id.button_ok).performClick();
        Screens.idle();
        view.findViewById(R.id.button_ready).performClick();
        receive(config, "MESSAGE_READY", null);
        view.findViewById(R.id.button_trade).performClick();
        receive(config, "MESSAGE_TRADE", null);

        // 260 is the 10.0 offered added to the 250 balance that TimeServiceTest sees when no bonus
        // is given.
        assertEquals(260f, Preferences.getMoney(), 0.001f);
        List<Inventory> stored = DBHelper.getRead().query(Inventory.class).list();
        // Exactly one item remains and it is type 16: the seeded type-5 item left and the rival's
        // item arrived.
        assertEquals(1, stored.size());
        assertEquals(16L, stored.get(0).getType().id.longValue());
        // After the trade, the screen returns to ChoiceExchangeTypeFragment and shows the
        // completion message in a dialog.
        assertTrue(Screens.current(activity) instanceof ChoiceExchangeTypeFragment);
        assertEquals("The exchange is complete.",
                ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void leavingTheScreenStopsListeningForInvitations() {
        Preferences.setGDPRShown(true);
        activity = Screens.startMain();
        Screens.openMenu(activity, 4);
        Screens.click(activity, R.id.button_google_play_services);
        // While shown, the fragment itself is the registered invitation listener; switching to
        // menu item 0 must clear it to null.
        assertSame(Screens.current(activity), Games.Invitations.getInvitationListener());
        Screens.openMenu(activity, 0);
        assertNull(Games.Invitations.getInvitationListener());
    }

    @Test
    public void roomErrorToastsAndDisconnectLeaves() {
        RoomConfig config = join(true, "inv-4");
        // A join status of 6000 with a null room must only raise the "could not create" toast.
        config.getRoomUpdateListener().onJoinedRoom(6000, null);
        assertEquals("Could not create a game room. Please try again later.", ShadowToast.getTextOfLatestToast());
        // A disconnect afterwards takes the user back to the exchange type choice screen.
        config.getRoomStatusUpdateListener().onDisconnectedFromRoom(ROOM);
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof ChoiceExchangeTypeFragment);
    }
}
