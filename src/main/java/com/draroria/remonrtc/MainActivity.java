/*
 * Runs a one-screen video call with chat on top of a RemonCall that draws into the local and
 * remote SurfaceViewRenderers. The drawer lists rooms returned by fetchCalls. The user either
 * names a new room in a dialog or joins a room whose status is WAIT, and both paths call connect.
 * After connecting, a "#RemonConnect#" message tells the peer to switch into the call layout. Chat
 * text then flows through sendMessage and onMessage into mChatList and ChatListAdapter. onClose
 * resets the screen and builds a new RemonCall. Shared flags and the start button's text decide
 * which actions are open: isInit is true from onInit until connect, isJoin marks a join from the
 * list, and the button reads START REMON or CLOSE.
 */
package com.draroria.remonrtc;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.draroria.sdk.PercentFrameLayout;
import com.draroria.sdk.RemonCall;
import com.draroria.sdk.core.SurfaceViewRenderer;
import com.draroria.sdk.data.Room;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Uses the remon.wss system property when it is set and the built-in websocket address
     * otherwise. initRemon passes it to the builder as the signalling socket URL.
     */
    public final static String WSS_HOST = System.getProperty("remon.wss", "wss://signal.draroria.com/ws");

    /**
     * Same lookup for the remon.rest property, used as the call's REST base URL.
     */
    public final static String REST_HOST = System.getProperty("remon.rest", "https://signal.draroria.com/rest/");
    // Set key for remon server
    public final static String REMON_KEY = "YOUR_REMON_KEY";

    /**
     * Passed to the builder in initRemon together with REMON_KEY.
     */
    public final static String SERVICEID = "YOUR_SERVICE_ID";
    // Remon UI for Video Chats
    @BindView(R.id.remoteVideoView)
    SurfaceViewRenderer remoteVideoView;
    @BindView(R.id.remoteVideoLayout)
    PercentFrameLayout remoteVideoLayout;
    @BindView(R.id.localVideoView)
    SurfaceViewRenderer localVideoView;
    @BindView(R.id.localVideoLayout)
    PercentFrameLayout localVideoLayout;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.drawer_layout)
    DrawerLayout drawer_layout;
    @BindView(R.id.nav_view)
    NavigationView navView;
    private Button btnStartRemon;
    private ListView lvChannelList;
    private ImageView imvSearch;
    @BindView(R.id.btnChat)
    ImageView btnChat;
    @BindView((R.id.btnImg))
    ImageView btnImg;
    @BindView(R.id.llBtnBox)
    LinearLayout llBtnBox;
    @BindView(R.id.tvChannelName)
    TextView tvChannelName;
    @BindView(R.id.lvChatList)
    ListView lvChatList;
    @BindView(R.id.rlChatInputBox)
    RelativeLayout rlChatInputBox;
    @BindView(R.id.llChatInputBox)
    LinearLayout llChatInputBox;
    @BindView(R.id.etChatInput)
    BackPressEditText etChatInput;
    @BindView(R.id.imvChatInputFold)
    ImageView imvChatInputFold;
    @BindView(R.id.imvChatSend)
    ImageView imvChatSend;
    @BindView(R.id.rlSharedImg)
    RelativeLayout rlSharedImg;
    @BindView(R.id.imvImgClose)
    ImageView imvImgClose;
    @BindView(R.id.imvSharedImg)
    ImageView imvSharedImg;

    /**
     * Fetched once in onCreate. The keyboard helpers check it for null before use.
     */
    private InputMethodManager mInputMethodManager;

    /**
     * One chat row. isReceive is true for text from the peer via onMessage and false for text sent
     * from etChatInput, and ChatListAdapter uses it to choose which bubble to show.
     */
    class Chat {
        public boolean isReceive;
        public String mMessage;
    }

    /**
     * Backs RoomAdapter. It is cleared before every fetchCalls and refilled in onFetch.
     */
    private ArrayList<Room> mRoomList;
    /**
     * Stays null until a call's chat begins. It is then replaced with a new list and adapter each
     * time, either when the connect marker arrives or in onConnect after a join.
     */
    private ArrayList<Chat> mChatList;
    private RemonCall remonCall;
    private RoomAdapter mAdapter;
    private ChatListAdapter mChatAdapter;
    /**
     * True from onInit until onConnect. It gates room fetches and the create-room dialog, so
     * neither works before the call is ready or while a call is up.
     */
    private boolean isInit = false;
    /**
     * Set when the user joins a room from the list so that onConnect also switches this side into
     * the call layout. onConnect resets it.
     */
    private boolean isJoin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Keeps the display awake for the whole activity while video is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        setSupportActionBar(toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer_layout.addDrawerListener(toggle);
        // Refreshes the room list each time the drawer opens, but only while isInit holds.
        drawer_layout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                if (isInit) {
                    mRoomList.clear();
                    mAdapter.notifyDataSetChanged();
                    remonCall.fetchCalls();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        toggle.syncState();


        navView.setNavigationItemSelectedListener(this);


        // onCreate runs on the UI thread, so runOnUiThread runs initRemon at once, before the
        // header views below are looked up. Its callbacks only use those views later, when they
        // fire.
        runOnUiThread(() -> {
            initRemon();
        });

        // The start button, the search icon and the room list live in the navigation header, so
        // they are found there and not through the activity's @BindView fields.
        View headerView = navView.getHeaderView(0);
        btnStartRemon = headerView.findViewById(R.id.btnStartRemon);
        imvSearch = headerView.findViewById(R.id.imvSearch);
        lvChannelList = headerView.findViewById(R.id.lvChannelList);

        mAdapter = new RoomAdapter(MainActivity.this);
        // RoomAdapter reads mRoomList through the outer field on every call, so it sees this list
        // and all later changes to it.
        mRoomList = new ArrayList<Room>();
        lvChannelList.setAdapter(mAdapter);

        btnStartRemon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's text doubles as the state. "START REMON" opens a dialog to name a
                // new room, but only after onInit. "CLOSE", set in onConnect, ends the call. Any
                // other text does nothing.
                if (btnStartRemon.getText().toString().equals("START REMON") && isInit) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("room name");
                    final EditText input = new EditText(MainActivity.this);
                    builder.setView(input);
                    builder.setPositiveButton("Yes", (dialog, which) -> {
                        // The typed text is both the room id given to connect and the title shown.
                        // Empty text is passed on unchanged.
                        remonCall.connect(input.getText().toString());
                        tvChannelName.setText(input.getText().toString());
                        drawer_layout.closeDrawers();
                        dialog.dismiss();
                    });
                    builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
                    builder.show();
                } else if (btnStartRemon.getText().toString().equals("CLOSE")) {
                    remonCall.close();
                }
            }
        });

        // Manual refresh that uses the same steps as opening the drawer.
        imvSearch.setOnClickListener(view -> {
            if (isInit) {
                mRoomList.clear();
                mAdapter.notifyDataSetChanged();
                remonCall.fetchCalls();
            }
        });

        btnChat.setOnClickListener(view -> chatMode("OPEN"));

        // Back while typing folds the chat box by the same path as the fold icon.
        etChatInput.setOnBackPressListener(() -> chatMode("CLOSE"));

        imvChatInputFold.setOnClickListener(view -> chatMode("CLOSE"));
        imvChatSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored. Otherwise the text goes to the peer, and the posted
                // block reads the field again to add a sent row before clearing it.
                if (!etChatInput.getText().toString().equals("")) {
                    remonCall.sendMessage(etChatInput.getText().toString());
                    runOnUiThread(() -> {
                        Chat chat = new Chat();
                        chat.isReceive = false;
                        chat.mMessage = etChatInput.getText().toString();
                        mChatList.add(chat);
                        mChatAdapter.notifyDataSetChanged();
                        // Selecting the last index scrolls the list to the newest message. The
                        // receive path does the same.
                        lvChatList.setSelection(mChatAdapter.getCount() - 1);
                        etChatInput.setText("");
                    });
                }
            }
        });
    }

    /**
     * "OPEN" shows the input box, raises the keyboard, focuses the field and hides the button bar.
     * "CLOSE" clears the text, restores the hint, hides the box and keyboard and shows the button
     * bar again. Any other string does nothing. Posting to the UI thread lets callers on any
     * thread use it.
     */
    private void chatMode(String mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mode) {
                    case "OPEN":
                        rlChatInputBox.setVisibility(View.VISIBLE);
                        showSoftKey();
                        etChatInput.requestFocus();
                        llBtnBox.setVisibility(View.INVISIBLE);
                        break;
                    case "CLOSE":
                        etChatInput.setText("");
                        etChatInput.setHint("Write Message");
                        rlChatInputBox.setVisibility(View.INVISIBLE);
                        hideSoftKey();
                        llBtnBox.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void hideSoftKey() {
        // Uses the input's window token, then drops its focus so the field does not keep the
        // cursor while hidden.
        if (etChatInput != null && mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(etChatInput.getWindowToken(), 0);
            etChatInput.clearFocus();
        }
    }

    private void showSoftKey() {
        if (mInputMethodManager != null) {
            // toggleSoftInput flips the keyboard rather than forcing it open, so it only opens the
            // keyboard when called while the keyboard is hidden, as it is in OPEN.
            mInputMethodManager.toggleSoftInput(0, 0);
        }
    }

    private void initRemon() {
        // Also called from onClose, so each call that ends before the screen does is followed by a
        // fresh RemonCall with the same views, service id and key.
        remonCall = null;
        // Each build connects the same two renderers, service id, key and URLs. The callbacks
        // below are then registered on this instance.
        remonCall = RemonCall.builder()
                        .context(this)
                        .localView(localVideoView)
                        .remoteView(remoteVideoView)
                        .serviceId(SERVICEID)
                        .key(REMON_KEY)
                        .restUrl(REST_HOST)
                        .wssUrl(WSS_HOST)
                        .build();


        // Once the call is ready, the camera preview is shown in localVideoView and room fetching
        // and the create dialog are turned on.
        remonCall.onInit(() -> {
            remonCall.showLocalVideo();
            isInit = true;
        });

        remonCall.onMessage(new RemonCall.onMessageCallback() {
            @Override
            public void onMessage(String id, String msg) {
                // The marker is a control message and is never shown as chat. On receipt this side
                // moves the local view with the same values onConnect uses after a join, shows the
                // button bar and starts a new, empty chat list. Any other message is appended as a
                // received row.
                if (msg.equals("#RemonConnect#")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            localVideoLayout.setPosition(70, 70, 28, 29);
                            localVideoLayout.requestLayout();
                            llBtnBox.setVisibility(View.VISIBLE);
                            mChatAdapter = new ChatListAdapter(MainActivity.this);
                            mChatList = new ArrayList<Chat>();
                            lvChatList.setAdapter(mChatAdapter);
                            mChatList.clear();
                            lvChatList.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Chat chat = new Chat();
                            chat.isReceive = true;
                            chat.mMessage = msg;
                            mChatList.add(chat);
                            mChatAdapter.notifyDataSetChanged();
                            lvChatList.setSelection(mChatAdapter.getCount() - 1);
                        }
                    });
                }
            }
        });

        remonCall.onConnect(new RemonCall.onConnectCallback() {
            @Override
            public void onConnect(String id) {
                // The marker goes out on every connect so the peer can switch layout through
                // onMessage. This side switches here only when it joined from the list (isJoin).
                remonCall.sendMessage("#RemonConnect#");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isJoin) {
                            localVideoLayout.setPosition(70, 70, 28, 29);
                            localVideoLayout.requestLayout();
                            llBtnBox.setVisibility(View.VISIBLE);

                            mChatAdapter = new ChatListAdapter(MainActivity.this);
                            mChatList = new ArrayList<Chat>();
                            lvChatList.setAdapter(mChatAdapter);
                            mChatList.clear();
                            lvChatList.setVisibility(View.VISIBLE);
                        }
                        btnStartRemon.setText("CLOSE");
                        // isInit is cleared so fetches and the create dialog stay off during the
                        // call, until onClose rebuilds the call and onInit runs again.
                        isInit = false;
                        isJoin = false;
                    }
                });

            }
        });

        remonCall.onClose(new RemonCall.onCloseCallback() {
            @Override
            public void onClose() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lvChatList.setVisibility(View.INVISIBLE);
                        llBtnBox.setVisibility(View.INVISIBLE);
                        tvChannelName.setText("");
                        btnStartRemon.setText("START REMON");
                        // Puts the local view back to 0, 0, 100, 100, replacing the values set
                        // when the call began.
                        localVideoLayout.setPosition(0, 0, 100, 100);
                        // Rebuilds the call so a new one can start, unless the screen is gone.
                        // isInit turns true again only after onInit.
                        if (!isDestroyed()) {
                            initRemon();
                        }
                    }
                });
            }
        });

        remonCall.onFetch(new RemonCall.onFetchCallback() {
            @Override
            public void onFetch(List<Room> rooms) {
                // Appends to mRoomList; every fetchCalls caller clears the list first. The rooms
                // and the adapter notify are posted to the UI thread together.
                runOnUiThread(() -> {
                    for (Room r : rooms) {
                        mRoomList.add(r);
                    }
                    mAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Leaves the call and releases its camera, views and socket with the screen.
        remonCall.close();
        super.onDestroy();
    }

    /**
     * Back closes the open drawer first, and only leaves the activity when the drawer is shut.
     */
    @Override
    public void onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every menu item just closes the drawer. True marks the item as selected.
        drawer_layout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Holds the sent and received text and box of a chat row. ButterKnife fills the fields by id
     * from the row view passed in.
     */
    static class ViewHolderChat {
        @BindView(R.id.tvSendMsg)
        TextView tvSendMsg;
        @BindView(R.id.llSendMsg)
        LinearLayout llSendMsg;
        @BindView(R.id.tvReceiveMsg)
        TextView tvReceiveMsg;
        @BindView(R.id.llReceiveMsg)
        LinearLayout llReceiveMsg;

        public ViewHolderChat(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Holds a room row's name and join button, filled by id from the row view.
     */
    static class ViewHolderChannel {
        @BindView(R.id.tvChannelItemName)
        TextView tvChannelItemName;
        @BindView(R.id.btnChannelJoin)
        Button btnChannelJoin;

        public ViewHolderChannel(View view) {
            ButterKnife.bind(this, view);
        }
    }


    /**
     * One row per Room in mRoomList. Row views are reused through the ViewHolderChannel kept in
     * each view's tag.
     */
    private class RoomAdapter extends BaseAdapter {
        private Activity mActivity = null;

        private RoomAdapter(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public int getCount() {
            return mRoomList.size();
        }

        @Override
        public Object getItem(int position) {
            return mRoomList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderChannel viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // A null parent means the row's own root layout params are not applied against the
                // list.
                convertView = inflater.inflate(R.layout.list_item_channel, null);
                viewHolder = new ViewHolderChannel(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderChannel) convertView.getTag();
            }

            // The room id is shown as the channel name and is also what connect receives.
            viewHolder.tvChannelItemName.setText(
                    mRoomList.get(position).getId()
            );

            // Only rooms whose status is WAIT get a working JOIN button, and all others read FULL.
            // On a recycled row, a listener set earlier may still be attached, so the click checks
            // the status again for this position.
            if (mRoomList.get(position).getStatus().equals("WAIT")) {
                viewHolder.btnChannelJoin.setText("JOIN");
                ViewHolderChannel finalViewHolder = viewHolder;
                viewHolder.btnChannelJoin.setOnClickListener(v -> {
                    if (mRoomList.get(position).getStatus().equals("WAIT")) {
                        remonCall.connect(mRoomList.get(position).getId());
                        tvChannelName.setText(mRoomList.get(position).getId());
                        drawer_layout.closeDrawers();
                        // Marks the row FULL locally and sets isJoin, so that onConnect switches
                        // this side into the call layout.
                        finalViewHolder.btnChannelJoin.setText("FULL");
                        isJoin = true;
                    }
                });
            } else {
                viewHolder.btnChannelJoin.setText("FULL");
            }

            return convertView;
        }
    }


    /**
     * Draws mChatList rows, reusing views through the ViewHolderChat kept in each tag. It is
     * rebuilt together with mChatList at the start of each call.
     */
    private class ChatListAdapter extends BaseAdapter {
        private Activity mActivity = null;

        private ChatListAdapter(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public int getCount() {
            return mChatList.size();
        }

        @Override
        public Object getItem(int position) {
            return mChatList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolderChat viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.list_item_chat, null);
                viewHolder = new ViewHolderChat(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderChat) convertView.getTag();
            }

            // Both branches set both boxes' visibility because a reused row may have shown the
            // other side before. INVISIBLE keeps the hidden box's space, so sent and received
            // bubbles stay on their own sides.
            if (mChatList.get(position).isReceive) {
                viewHolder.llReceiveMsg.setVisibility(View.VISIBLE);
                viewHolder.llSendMsg.setVisibility(View.INVISIBLE);
                viewHolder.tvReceiveMsg.setText(mChatList.get(position).mMessage);
            } else {
                viewHolder.llReceiveMsg.setVisibility(View.INVISIBLE);
                viewHolder.llSendMsg.setVisibility(View.VISIBLE);
                viewHolder.tvSendMsg.setText(mChatList.get(position).mMessage);
            }


            return convertView;
        }
    }

}
