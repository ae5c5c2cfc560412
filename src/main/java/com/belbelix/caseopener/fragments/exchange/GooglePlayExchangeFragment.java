/*
 * Runs a two-player exchange of inventory items and in-game money over Google Play Games real-time
 * multiplayer. A player either picks one opponent, which creates a room and opens the waiting
 * room, or accepts an invitation from the fragment arguments, the invitation inbox or the live
 * listener, which joins a room. Once started, each side sends its name, selected inventory, money
 * offer and ready/trade state as Gson-serialized BMessage JSON to the other joined participants,
 * and incoming messages update the ExchangeView and the rival fields. When both sides reach TRADE,
 * money and items are swapped locally and the screen goes back to the exchange-type choice.
 */
package com.belbelix.caseopener.fragments.exchange;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.belbelix.caseopener.R;
import com.belbelix.caseopener.database.DBHelper;
import com.belbelix.caseopener.database.Preferences;
import com.belbelix.caseopener.fragments.base.BaseFragment;
import com.belbelix.caseopener.model.Inventory;
import com.belbelix.caseopener.model.views.BMessage;
import com.belbelix.caseopener.utils.BaseRoomStatusUpdateListener;
import com.belbelix.caseopener.utils.LogHelper;
import com.belbelix.caseopener.utils.SenderReceiver;
import com.belbelix.caseopener.views.ExchangeView;
import com.belbelix.caseopener.views.ExchangeView.OnExchangeViewListener;
import com.belbelix.caseopener.views.ExchangeView.TradeState;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayExchangeFragment extends BaseFragment implements View.OnClickListener, RoomUpdateListener,
    RealTimeMessageReceivedListener, OnExchangeViewListener, BaseFragment.OnKeyboardVisibilityListener,
    SenderReceiver, OnInvitationReceivedListener {

  private View buttonsPanel;
  private ExchangeView exchangeView;
  /**
   * Serializes outgoing messages in sendMessage and parses incoming ones in
   * onRealTimeMessageReceived.
   */
  private final Gson gson = new Gson();
  /**
   * Null until onJoinedRoom or onRoomConnected copies the room's participants; sendMessage walks
   * this list, so messages go only to participants known at the latest of those callbacks.
   */
  private ArrayList<Participant> participants = null;
  /**
   * Request codes let onActivityResult tell apart the opponent picker, the waiting room and the
   * invitation inbox.
   */
  public static final int RC_SELECT_PLAYERS = 10000;

  public static final int RC_WAITING_ROOM = 10001;
  public static final int RC_INVITATION_INBOX = 10002;

  /**
   * This player's participant id in the room, set in onRoomConnected; sendMessage uses it to skip
   * sending to itself.
   */
  private String myId;
  /**
   * Non-null while in a room; leaveRoom checks and then clears it, so each room is left at most
   * once even though leaveRoom is reached from onStop, back and disconnect.
   */
  private String roomId;
  private TradeState currentTradeState;

  /**
   * Moves from ADDING to READY and then TRADE only when the matching message arrives from the
   * rival.
   */
  private TradeState rivalTradeState = TradeState.ADDING;
  /**
   * Read once when the fragment is constructed; it is the upper bound for the money this player
   * may offer.
   */
  private final float maxMoney = Preferences.getMoney();
  /**
   * Own offer and the rival's last received offer; checkFinish uses both to settle the balance.
   */
  private float moneyThis = 0;
  private float moneyRival = 0;

  /**
   * Set by startGame; the connectivity receiver exits only after this is true.
   */
  private boolean isGameStarted = false;

  public static GooglePlayExchangeFragment newInstance(Bundle data) {
    GooglePlayExchangeFragment result = new GooglePlayExchangeFragment();
    result.setArguments(data);
    return result;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_google_play_exchange, container, false);
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    buttonsPanel = view.findViewById(R.id.init_buttons_panel);
    exchangeView = (ExchangeView) view.findViewById(R.id.exchange_view);
    exchangeView.setListener(this);

    view.findViewById(R.id.button_send_invite).setOnClickListener(this);
    view.findViewById(R.id.button_open_invite_box).setOnClickListener(this);

    // With arguments the fragment accepts the passed invitation; without them it waits for
    // invitations to arrive live.
    if (getArguments() != null) {
      startGameByInvite(getArguments().<Invitation>getParcelable(Multiplayer.EXTRA_INVITATION));
    } else {
      Games.Invitations.registerInvitationListener(getGoogleApiClient(), this);
    }

    exchangeView.setRivalTradeState(rivalTradeState);
    currentTradeState = TradeState.ADDING;
    exchangeView.setTradeState(currentTradeState);
    setKeyboardVisibilityListener(view, this);
  }

  private void startGameByInvite(Invitation invitation) {
    if (invitation == null) {
      return;
    }
    // Joining by invitation id; the outcome arrives in onJoinedRoom.
    RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
    roomConfigBuilder.setInvitationIdToAccept(
        invitation.getInvitationId());
    Games.RealTimeMultiplayer.join(getGoogleApiClient(), roomConfigBuilder.build());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered here and unregistered in onStop, so connectivity is watched only while the
    // fragment is started.
    final IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    getActivity().registerReceiver(connectionReceiver, intentFilter);
  }

  @Override
  public void onStop() {
    // Leaving the room before the receiver goes away ends the session whenever the fragment stops.
    leaveRoom();
    // Any failure to unregister is only printed, so super.onStop is always reached.
    try {
      getActivity().unregisterReceiver(connectionReceiver);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    Games.Invitations.unregisterInvitationListener(getGoogleApiClient());
    exchangeView.clearView();
    exchangeView = null;
    removeKeyboardListener(getView());
    super.onDestroyView();
  }

  @Override
  public void onTrade() {
    // Only the side whose TRADE comes second sees both states as TRADE, so each device completes
    // the exchange once, in its own checkFinish.
    currentTradeState = TradeState.TRADE;
    sendMessage(new BMessage(MESSAGE_TRADE, null));
    checkFinish();
  }

  @Override
  public void onReady() {
    currentTradeState = TradeState.READY;
    sendMessage(new BMessage(MESSAGE_READY, null));
    // The trade button is enabled as soon as this player is ready; the READY handler below enables
    // it only when this side is already ready.
    exchangeView.setButtonTradeState(true);
  }

  @Override
  public void onSelected(List<Inventory> selectedInventories, boolean isChanged) {
    // Unchanged selections are neither redrawn nor sent.
    if (isChanged) {
      exchangeView.setThisInventory(selectedInventories);
      sendMessage(BMessage.createInventoryMessage(selectedInventories, gson));
    }
  }

  /**
   * The offer is committed when the keyboard hides. With maxMoney 50, typing 80 sends 50 and
   * typing -5 sends 0; the clamped value is written back to the field, and nothing is sent if it
   * equals the current offer.
   */
  @Override public void onVisibilityChanged(boolean isVisible) {
    if (isVisible) {
      return;
    }
    final float editMoney = exchangeView.getEditMoney();
    if (editMoney == moneyThis) return;
    if (editMoney < 0) {
      moneyThis = 0;
    } else if (editMoney > maxMoney) {
      moneyThis = maxMoney;
    } else {
      moneyThis = editMoney;
    }
    exchangeView.setEditMoney(moneyThis);
    sendMessage(new BMessage(MESSAGE_MONEY, Float.toString(moneyThis)));
  }

  @Override
  public void receivedMessage(BMessage bMessage) {
    // Commands without a case are ignored.
    switch (bMessage.getCommand()) {
      case MESSAGE_CONNECT:
        exchangeView.setRivalName(bMessage.getData());
        // CONNECT is answered with CONNECT_OK carrying this player's name, so both sides learn
        // each other's name; CONNECT_OK gets no reply, which keeps the two from echoing forever.
        sendMessage(new BMessage(MESSAGE_CONNECT_OK, Preferences.getUserName()));
        break;

      case MESSAGE_CONNECT_OK:
        exchangeView.setRivalName(bMessage.getData());
        break;

      case MESSAGE_INVENTORY:
        exchangeView.setRivalInventory(BMessage.getInventories(bMessage, gson));
        break;

      case MESSAGE_MONEY:
        exchangeView.setRivalMoney(bMessage.getData());
        // The money arrives as text; a value that is not a number makes parseFloat throw.
        moneyRival = Float.parseFloat(bMessage.getData());
        break;

      case MESSAGE_READY:
        rivalTradeState = TradeState.READY;
        if (currentTradeState == TradeState.READY) {
          exchangeView.setButtonTradeState(true);
        }
        exchangeView.setRivalTradeState(rivalTradeState);
        break;

      case MESSAGE_TRADE:
        rivalTradeState = TradeState.TRADE;
        exchangeView.setRivalTradeState(rivalTradeState);
        checkFinish();
        break;
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.button_send_invite:
        // The picker asks for exactly one opponent, minimum and maximum both 1.
        startActivityForResult(Games.RealTimeMultiplayer.getSelectOpponentsIntent(getGoogleApiClient(), 1, 1),
                               RC_SELECT_PLAYERS);
        break;

      case R.id.button_open_invite_box:
        startActivityForResult(Games.Invitations.getInvitationInboxIntent(getGoogleApiClient()), RC_INVITATION_INBOX);
        break;

    }
  }

  /**
   * Also called internally to end the exchange: it leaves the room, swaps in
   * ChoiceExchangeTypeFragment and returns true to consume the back press.
   */
  @Override public boolean onBackPressed() {
    super.onBackPressed();
    leaveRoom();
    getFragmentManager()
        .beginTransaction()
        .replace(R.id.container, new ChoiceExchangeTypeFragment())
        .commit();
    return true;
  }

  @Override
  public void onActivityResult(final int request, final int response, final Intent data) {
    super.onActivityResult(request, response, data);
    Log.i(TAG, request + " " + response);
    switch (request) {
      case RC_SELECT_PLAYERS:
        if (data != null) {
          // Room creation runs one second after the picker returns, posted on a Handler created
          // here.
          new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
              GooglePlayExchangeFragment.this.handleSelectPlayers(data);
            }
          }, 1000L);
        }
        break;

      case RC_WAITING_ROOM:
        // OK from the waiting room starts the game; leaving or cancelling exits the exchange.
        if (response == Activity.RESULT_OK) {
          Log.d(TAG, "Starting game (waiting room returned OK).");
          startGame();
        } else if (response == GamesActivityResultCodes.RESULT_LEFT_ROOM) {
          onBackPressed();
        } else if (response == Activity.RESULT_CANCELED) {
          onBackPressed();
        }
        break;

      case RC_INVITATION_INBOX:
        if (data == null) {
          return;
        }
        final Bundle extras = data.getExtras();
        // The inbox returns the chosen invitation in the extras; accepting it goes through the
        // same join path as startGameByInvite.
        final Invitation invitation = extras.getParcelable(Multiplayer.EXTRA_INVITATION);
        RoomConfig roomConfig;
        // get the invitation ID
        final String invitationId = invitation.getInvitationId();
        roomConfig = makeBasicRoomConfigBuilder()
            .setInvitationIdToAccept(invitationId)
            .build();
        Games.RealTimeMultiplayer.join(getGoogleApiClient(), roomConfig);
        break;

    }
  }

  @Override
  public void onInvitationReceived(Invitation invitation) {
    // Only the first live invitation is accepted; the listener is removed right after, so later
    // invitations are not joined.
    startGameByInvite(invitation);
    Games.Invitations.unregisterInvitationListener(getGoogleApiClient());
  }

  @Override
  public void onInvitationRemoved(String s) {
  }

  @Override
  public void onRealTimeMessageReceived(RealTimeMessage message) {
    // Bytes are decoded with the platform default charset, matching the getBytes call in
    // sendMessage.
    final String json = new String(message.getMessageData());
    receivedMessage(gson.fromJson(json, BMessage.class));
  }

  @Override
  public void onRoomCreated(final int statusCode, final Room room) {
    if (statusCode != GamesStatusCodes.STATUS_OK) {
      Log.e(TAG, "*** Error onRoomCreated " + statusCode);
      Toast.makeText(getActivity(), R.string.exchange_google_api_create_room_error, Toast.LENGTH_SHORT).show();
      return;
    }
    // roomId is stored so leaveRoom can leave this room; the waiting room is opened with 2 as the
    // number of participants needed to start.
    if (room != null) {
      roomId = room.getRoomId();
    }
    startActivityForResult(Games.RealTimeMultiplayer.getWaitingRoomIntent(getGoogleApiClient(), room, 2),
                           RC_WAITING_ROOM);
  }

  @Override
  public void onJoinedRoom(final int statusCode, final Room room) {
    if (statusCode != GamesStatusCodes.STATUS_OK) {
      Log.e(TAG, "*** Error onJoinedRoom " + statusCode);
      Toast.makeText(getActivity(), R.string.exchange_google_api_create_room_error, Toast.LENGTH_SHORT).show();
      return;
    }
    Log.i(TAG, "onJoinedRoom " + statusCode + " " + (room!=null? room.getCreatorId() : ""));
    // A joining player starts the game right after joining, while the creator waits for the
    // waiting room to return OK.
    participants = room.getParticipants();
    roomId = room.getRoomId();
    startGame();
  }

  @Override
  public void onLeftRoom(final int statusCode, final String roomId) {
    Log.i(TAG, "onLeftRoom " + statusCode + " " + roomId);
  }

  @Override
  public void onRoomConnected(final int statusCode, final Room room) {
    if (statusCode != GamesStatusCodes.STATUS_OK) {
      Log.e(TAG, "*** Error onJoinedRoom " + statusCode);
      Toast.makeText(getActivity(), R.string.exchange_google_api_create_room_error, Toast.LENGTH_SHORT).show();
      return;
    }
    participants = room.getParticipants();
    // Maps the signed-in player's id to this room's participant id; an already stored roomId is
    // kept.
    myId = room.getParticipantId(Games.Players.getCurrentPlayerId(getGoogleApiClient()));
    if (roomId == null) {
      roomId = room.getRoomId();
    }
    Log.d(TAG, "Room ID: " + roomId);
    Log.d(TAG, "My ID " + myId);
    Log.d(TAG, "<< CONNECTED TO ROOM>>");
  }

  private void handleSelectPlayers(Intent data) {
    // get the invitee list
    final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

    // get automatch criteria
    Bundle autoMatchCriteria = null;
    // Auto-match criteria are built only when the picker requested auto-match players; with a
    // minimum of 0 only the chosen invitees are asked.
    int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
    int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

    if (minAutoMatchPlayers > 0) {
      autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers,
                                                             maxAutoMatchPlayers, 0);
    }

    // create the room
    RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
    roomConfigBuilder.addPlayersToInvite(invitees);
    if (autoMatchCriteria != null) {
      roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
    }
    final RoomConfig roomConfig = roomConfigBuilder.build();
    Games.RealTimeMultiplayer.create(getGoogleApiClient(), roomConfig);
  }

  @Override
  public void sendMessage(final BMessage data) {
    // The message is serialized once and the same bytes are sent to every recipient.
    final byte[] message = gson.toJson(data).getBytes();
    for (Participant p : participants) {
      // Skips this player and anyone who has not joined, for example invited or left participants.
      if (!p.getParticipantId().equals(myId) && p.getStatus() == Participant.STATUS_JOINED) {
        Games.RealTimeMultiplayer.sendReliableMessage(getGoogleApiClient(), null, message,
                                                      roomId, p.getParticipantId());
      }
    }
  }

  public void startGame() {
    isGameStarted = true;
    // Once a game starts, invitations stop being accepted.
    Games.Invitations.unregisterInvitationListener(getGoogleApiClient());
    sendMessage(new BMessage(MESSAGE_CONNECT, Preferences.getUserName()));
    Log.i(TAG, "Send UserName " + Preferences.getUserName());
  }

  public void leaveRoom() {
    if (roomId != null) {
      Games.RealTimeMultiplayer.leave(getGoogleApiClient(), this, roomId);
      roomId = null;
    }
  }

  private void checkFinish() {
    // Runs only when both sides are TRADE. With 100 money, an own offer of 20 and a rival offer of
    // 30, the saved balance is 100 + 30 - 20 = 110; the rival's items are stored and this player's
    // offered items deleted.
    if (rivalTradeState == TradeState.TRADE && currentTradeState == TradeState.TRADE) {
      Preferences.saveMoney(Preferences.getMoney() + moneyRival - moneyThis);
      // сохранение инвентаря оппонента

      DBHelper.getWrite().put(exchangeView.getRivalInventory());
      DBHelper.deleteInventories(exchangeView.getThisInventory());
      // Leaves the room and swaps the fragment before the success dialog is shown.
      onBackPressed();
      LogHelper.LogAction(LogHelper.EXCHANGE_GOOGLE_PLAY);
      new AlertDialog.Builder(getActivity())
          .setTitle(R.string.bluetooth_exchange_success_title)
          .setMessage(R.string.bluetooth_exchange_success_message)
          .setPositiveButton(android.R.string.ok, null)
          .setOnDismissListener(onDismissListener)
          .show();
    }
  }

  protected RoomConfig.Builder makeBasicRoomConfigBuilder() {
    // Shared room setup for create and both join paths: this fragment receives room updates and
    // messages, the exchange view is shown once connected, and a disconnect exits the exchange.
    return RoomConfig.builder(this)
        .setMessageReceivedListener(this)
        .setRoomStatusUpdateListener(new BaseRoomStatusUpdateListener(true) {

          @Override
          public void onConnectedToRoom(Room room) {
            super.onConnectedToRoom(room);
            buttonsPanel.setVisibility(View.GONE);
            exchangeView.setVisibility(View.VISIBLE);

          }

          @Override
          public void onDisconnectedFromRoom(Room room) {
            super.onDisconnectedFromRoom(room);
            GooglePlayExchangeFragment.this.onBackPressed();
          }
        });
  }

  private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Other actions are ignored; losing connectivity ends the exchange only after the game has
      // started.
      if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) return;
      final boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      Log.i(TAG, "isNoConnectivity " + isNoConnectivity);
      if (isNoConnectivity && isGameStarted) {
        onBackPressed();
      }
    }
  };
}
