package com.belbelix.caseopener.fragments.exchange;

import static org.junit.Assert.assertEquals;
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
    private MainMenuActivity activity;
    private GooglePlayExchangeFragment fragment;

    private void openExchange() {
        Preferences.setGDPRShown(true);
        activity = Screens.startMain();
        Screens.openMenu(activity, 4);
        Screens.click(activity, R.id.button_google_play_services);
        fragment = Screens.current(activity);
    }

    private Intent clickForResult(int id) {
        Screens.click(activity, id);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static Room room() {
        return new Room("room-1", "p2", new ArrayList<Participant>(Arrays.asList(
                new Participant("p1", Participant.STATUS_JOINED), new Participant("p2", Participant.STATUS_JOINED))));
    }

    private static void receive(RoomConfig config, String command, String data) {
        byte[] json = new Gson().toJson(new BMessage(command, data)).getBytes();
        config.getMessageReceivedListener().onRealTimeMessageReceived(new RealTimeMessage("p2", json));
        Screens.idle();
    }

    private void tap(int id) {
        fragment.getView().findViewById(id).performClick();
        Screens.idle();
    }

    @Test
    public void inviteCreatesRoomAndInboxJoinsOne() {
        openExchange();
        Intent invite = clickForResult(R.id.button_send_invite);
        assertEquals("com.google.android.gms.games.SELECT_OPPONENTS", invite.getAction());
        shadowOf(activity).receiveResult(invite, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(Games.EXTRA_PLAYER_IDS, new ArrayList<String>(Collections.singletonList("p2"))));
        Screens.idleFor(1000);
        RoomConfig created = Games.RealTimeMultiplayer.getLastRoomConfig();
        assertEquals(Collections.singletonList("p2"), created.getInvitedPlayerIds());
        created.getRoomUpdateListener().onRoomCreated(0, room());
        assertEquals("com.google.android.gms.games.SHOW_WAITING_ROOM",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        Intent inbox = clickForResult(R.id.button_open_invite_box);
        assertEquals("com.google.android.gms.games.SHOW_INVITATIONS", inbox.getAction());
        shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("inv-2")));
        assertEquals("inv-2", Games.RealTimeMultiplayer.getLastRoomConfig().getInvitationId());
    }

    @Test
    public void roomMessagesCarryTradeToTheEnd() {
        GunType mine = DBHelper.getRead().get(GunType.class, 5L);
        DBHelper.getWrite().put(new Inventory(mine, GunState.FIELD_TESTED, 1f, false));
        openExchange();
        Intent inbox = clickForResult(R.id.button_open_invite_box);
        shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("inv-3")));
        RoomConfig config = Games.RealTimeMultiplayer.getLastRoomConfig();
        config.getRoomUpdateListener().onJoinedRoom(0, room());
        config.getRoomStatusUpdateListener().onConnectedToRoom(room());
        config.getRoomUpdateListener().onRoomConnected(0, room());
        Screens.idle();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.exchange_view).getVisibility());

        receive(config, "MESSAGE_CONNECT", "Rival");
        assertEquals("Rival", ((TextView) fragment.getView().findViewById(R.id.text_rival)).getText().toString());
        GunType theirs = DBHelper.getRead().get(GunType.class, 16L);
        receive(config, "MESSAGE_INVENTORY", BMessage.createInventoryMessage(Collections.singletonList(
                new Inventory(theirs, GunState.MINIMAL_WEAR, 3f, true)), new Gson()).getData());
        receive(config, "MESSAGE_MONEY", "10.0");

        tap(R.id.button_add);
        Dialog choice = Screens.latestDialog();
        ((GridView) choice.findViewById(R.id.grid_inventory)).performItemClick(null, 0, 0);
        choice.findViewById(R.id.button_ok).performClick();
        Screens.idle();
        tap(R.id.button_ready);
        receive(config, "MESSAGE_READY", null);
        tap(R.id.button_trade);
        receive(config, "MESSAGE_TRADE", null);

        assertEquals(260f, Preferences.getMoney(), 0.001f);
        List<Inventory> stored = DBHelper.getRead().query(Inventory.class).list();
        assertEquals(1, stored.size());
        assertEquals(16L, stored.get(0).getType().id.longValue());
        assertTrue(Screens.current(activity) instanceof ChoiceExchangeTypeFragment);
        assertEquals(activity.getString(R.string.bluetooth_exchange_success_message),
                ((TextView) Screens.latestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void roomErrorToastsAndDisconnectLeaves() {
        openExchange();
        Intent inbox = clickForResult(R.id.button_open_invite_box);
        shadowOf(activity).receiveResult(inbox, Activity.RESULT_OK,
                new Intent().putExtra(Multiplayer.EXTRA_INVITATION, new Invitation("inv-4")));
        RoomConfig config = Games.RealTimeMultiplayer.getLastRoomConfig();
        config.getRoomUpdateListener().onJoinedRoom(6000, null);
        assertEquals(activity.getString(R.string.exchange_google_api_create_room_error), ShadowToast.getTextOfLatestToast());

        config.getRoomStatusUpdateListener().onDisconnectedFromRoom(room());
        Screens.idle();
        assertTrue(Screens.current(activity) instanceof ChoiceExchangeTypeFragment);
    }
}
