/*
 * A group chat screen: it loads the stored messages of one group, whose id comes from the
 * "group_id" extra, into a pull-to-refresh list, and sends typed text, picked contacts and tapped
 * map locations to that group's multi-user chat room. Each outgoing item is saved as a Messages
 * row. The cursor adapter is then re-pointed at a fresh getAllData query whose size argument is
 * the current count plus one, so the list catches up. Emoticons picked from a popup pager are
 * drawn inline while their positions are recorded in emoticons_map, which sendMessage turns into
 * text markers. Local broadcast receivers are registered in onResume and unregistered in onPause,
 * and the active chat is set on resume and cleared on destroy.
 */
package org.jalronor.tapurtupur;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jalronor.adapters.DiscussGroupCursorAdapter;
import org.jalronor.adapters.EmoticonsGridAdapter;
import org.jalronor.adapters.EmoticonsPagerAdapter;
import org.jalronor.adapters.MyInfoWindowAdapter;
import org.jalronor.common.ViewUpdater;
import org.jalronor.data.MessageDataHelper;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreFiles;
import org.jalronor.model.StoreMessages;
import org.jalronor.network.ContactInfo;
import org.jalronor.network.GeoCoderAddress;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.network.SmackManager;
import org.jalronor.services.LocationTracker;
import org.jalronor.views.RoundedImageView;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Implements the emoticon grid's key listener, so a picked emoticon arrives here through
 * keyClickedIndex.
 */
public class DetailGroupActivity extends FragmentActivity implements
        EmoticonsGridAdapter.KeyClickListener {
    /**
     * The group id from the launching intent; it is the receiver of every sent message and the key
     * for every getAllData query and the read-marking query.
     */
    private String player = null;
    private EditText content;
    private ImageView send;
    private PullToRefreshListView lv;
    private ListView actualListView;
    /**
     * Player row whose player_name equals the group id; its lastmessage is replaced after each
     * typed send.
     */
    private Player _player;
    private MyAccount myaccount;
    /**
     * Own user name, left null when MyAccount reports no account; it becomes the sender of
     * outgoing messages and the prefix of the room message subject.
     */
    private String account = null;
    private DiscussGroupCursorAdapter cursoradapter;
    private MessageDataHelper databaseHelper;
    public StoreFiles store;
    public TextView msgcount;
    /**
     * Arrivals counted while this screen is open; reset to 0 and the badge hidden in onResume.
     */
    public int unreadcount = 0;
    public StoreMessages mstore;
    private Handler handler = new Handler();
    private MessageDeliveryService mds;
    /**
     * Static, so it outlives this instance; reassigned on every sendToGroup call and set to null
     * in onDestroy.
     */
    public static MultiUserChat muc;
    boolean groupMode = false;
    private LinearLayout parentLayout;
    private LinearLayout emoticonsCover;
    private View popUpView;
    private PopupWindow popupWindow;
    /**
     * Height in pixels used for the emoticon popup and the cover footer; only values above 100 are
     * ever stored, see changeKeyboardHeight.
     */
    private int keyboardHeight;
    /**
     * Set by the layout listener in checkKeyboardHeight and read when the emoticon button decides
     * whether to show the cover footer.
     */
    private boolean isKeyBoardVisible;
    private FrameLayout chat_notify;

    /**
     * Handles "doodle-event" broadcasts: a message starting with "received", or any other message
     * containing "doodle", bumps the unread badge.
     */
    private BroadcastReceiver DoodleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String text = intent.getStringExtra("message");
            if (text.startsWith("received")) {
                notify_new_message_arrived();

            }
            else {
                if (text.contains("doodle"))
                    notify_new_message_arrived();
            }

        }
    };
    /**
     * Handles "message-event" broadcasts: a single space hides the typing indicator, two spaces
     * show it, and any other non-blank text is treated as the numeric id of a message row.
     */
    private BroadcastReceiver MessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("message");
            if (text != null) {
                if (text.equals(" ")) {
                    composingviewstate(0);
                }
                if (text.equals("  ")) {
                    composingviewstate(1);
                }

                // The one- and two-space signals trim to empty, so they never reach this block;
                // text that fails to parse as an integer falls into the empty catch. For "42", row
                // 42 is set to read, saved, and the list is reloaded.
                if (text != null && text.trim().length() > 0) {
                    composingviewstate(0);
                    int id;
                    try {
                        id = Integer.parseInt(text.trim());

                        Messages m = Entity.query(Messages.class).where(Query.eql("_id", id)).execute();
                        m.read = 1;
                        m.save();
                        cursoradapter.changeCursor(databaseHelper.getAllData(player,
                                cursoradapter.getCount() + 1));
                    } catch (Exception e) {

                    }
                }
            }

        }
    };

    /**
     * Handles "progress-event" broadcasts of the form "progress <fraction>" or "received ...".
     */
    private BroadcastReceiver FileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getStringExtra("message");
            Log.d("progress", s);

            if (s != null) {

                String[] tmp = s.split(" ");
                if (s.startsWith("progress")) {
                    try {
                        // The scaled value is truncated toward zero by the cast, so only fractions
                        // that land on exactly -1 show the toast; for example "-0.015" gives -1.5,
                        // which becomes -1.
                        int p = (int) (Float.parseFloat(tmp[1]) * 100);
                        if (p == -1) {
                            Toast.makeText(DetailGroupActivity.this, "unable to receive", Toast.LENGTH_LONG)
                                    .show();

                        }

                    } catch (Exception e) {
                    }

                }
                else {
                    // A finished transfer reloads the list so the new item shows.
                    if (s.startsWith("received")) {
                        cursoradapter.changeCursor(databaseHelper.getAllData(
                                player, cursoradapter.getCount() + 1));
                    }

                }
            }

        }
    };
    /**
     * Becomes true on the first text change and false again when the field becomes empty.
     */
    boolean composing = false;
    /**
     * Request codes that onActivityResult matches against together with RESULT_OK.
     */
    final int YOUR_SELECT_PICTURE_REQUEST_CODE = 101;
    final int YOUR_SELECT_VIDEO_REQUEST_CODE = 102;
    final int YOUR_TAKE_PHOTO_REQUEST_CODE = 103;
    final String DEBUG_TAG = "DEBUG_TAG";
    public LinearLayout attachments;
    FrameLayout mapview;
    String picturePath;
    Uri selectedImageUri;
    private ViewFlipper ainputs;
    /**
     * Text shown by the attachment buttons that have no action behind them.
     */
    private final String UNDONE_FEATURE = "Feature Not Implemented yet";
    private LinearLayout composing_view;

    /**
     * The attach_view button from the last time it was clicked; its icon is reset in onResume and
     * it is passed to togglemenuitem by the other attachment choices.
     */
    View toggleView;
    /**
     * Keyboard height measured on the previous layout pass, compared with the new one to detect
     * the keyboard closing.
     */
    int previousHeightDifference = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        MyLocal.setLocale(this);

        super.onCreate(savedInstanceState);

        databaseHelper = new MessageDataHelper(
                DetailGroupActivity.this);
        mds = new MessageDeliveryService(DetailGroupActivity.this);
        // Window features must be requested before setContentView below; Android throws if they
        // are requested after content is set.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ORMDroid has to be initialized before the Entity.query on the Player table a few lines
        // down.
        ORMDroidApplication.initialize(DetailGroupActivity.this);
        myaccount = new MyAccount(DetailGroupActivity.this);
        store = new StoreFiles(DetailGroupActivity.this);
        mstore = new StoreMessages(DetailGroupActivity.this);
        setContentView(R.layout.discuss_layout);

        ViewUpdater.updateTextView(this, (ViewGroup) findViewById(R.id.list_parent));
        if (myaccount.hasAccount()) {
            account = myaccount.getUserName();
        }

        // The launching intent must carry extras; if it has none, getExtras() returns null and
        // this line throws.
        player = getIntent().getExtras().getString("group_id");
        _player = Entity.query(Player.class).where(Query.eql("player_name", player)).execute();

        // Kept in a field because it later inflates the map view and the location progress view.
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        parentLayout = (LinearLayout) findViewById(R.id.list_parent);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup, null);

        RoundedImageView roundedImageView = ((RoundedImageView) findViewById(R.id.play_avatar));
        roundedImageView.setImageResource(R.drawable.chat_group);
        ((TextView) findViewById(R.id.title)).setText("Group");

        chat_notify = (FrameLayout) findViewById(R.id.chat_notify);
        msgcount = (TextView) findViewById(R.id.messagecount);
        lv = (PullToRefreshListView) findViewById(R.id.listView);
        actualListView = lv.getRefreshableView();

        content = (EditText) findViewById(R.id.text);

        composing_view = (LinearLayout) findViewById(R.id.user_composing_text);

        composing_view.setVisibility(View.GONE);
        send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                sendMessage();
            }
        });

        addTextWatcher();

        attachments = (LinearLayout) findViewById(R.id.attachment_views);
        ainputs = (ViewFlipper) findViewById(R.id.attach_inputs);

        // Inflated once and reused for every location fix that location_listener shows.
        mapview = (FrameLayout) inflater.inflate(R.layout.mapview, null);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen metrics are published through the shared Final statics.
        Final.mHeight = displaymetrics.heightPixels;
        Final.mWidth = displaymetrics.widthPixels;
        Final.mDensity = displaymetrics.densityDpi;
        // Tapping the unread badge does the same as tapping the doodle button, which opens
        // DoodleGroupActivity for this group.
        findViewById(R.id.chat_notify).setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                findViewById(R.id.attach_canvas).performClick();
            }
        });

        // Touching the list closes the emoticon popup; returning false leaves the touch to the
        // list, so scrolling still works.
        lv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (popupWindow.isShowing())
                    popupWindow.dismiss();
                return false;
            }
        });

        // Starting popup height from a dimension resource; changeKeyboardHeight ignores it if it
        // is 100 px or less.
        float popUpheight = getResources().getDimension(R.dimen.keyboard_height);
        changeKeyboardHeight((int) popUpheight);

        ImageView emoticonsButton = (ImageView) findViewById(R.id.emoticons_button);
        emoticonsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the soft keyboard is hidden, the cover footer is shown at keyboard height,
                // which reserves that space under the input row before the popup appears at the
                // bottom.
                if (!popupWindow.isShowing()) {
                    popupWindow.setHeight(keyboardHeight);
                    if (isKeyBoardVisible) {
                        emoticonsCover.setVisibility(View.GONE);
                    } else {
                        emoticonsCover.setVisibility(View.VISIBLE);
                    }
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                } else {
                    popupWindow.dismiss();
                }
            }
        });
        // These two calls must stay in this order: popupWindow exists before the layout listener
        // can dismiss it.
        enablePopUpView();
        checkKeyboardHeight(parentLayout);

        // The first query passes 10 as the size argument; later reloads pass the adapter's current
        // count plus one, or plus ten on a pull.
        cursoradapter = new DiscussGroupCursorAdapter(
                DetailGroupActivity.this, databaseHelper.getAllData(player, 10),
                player, account);
        actualListView.setAdapter(cursoradapter);
        // The adapter's own change callback reloads with the count plus one, the same pattern used
        // after sends.
        cursoradapter.setOnDatasetChanged(new DiscussGroupCursorAdapter.onDatasetChanged() {

            public void onDatasetChanged() {
                cursoradapter.changeCursor(databaseHelper.getAllData(
                        player, cursoradapter.getCount() + 1));
            }
        });
        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Update the LastUpdatedLabel
                DateUtils.formatDateTime(getApplicationContext(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                // The last-updated label is cleared, and GetDataTask ends the refresh after a
                // delay.
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                new GetDataTask().execute();
            }
        });
    }

    /**
     * Sleeps 1.5 s off the UI thread, then on the UI thread ends the pull animation and reloads
     * with a size argument ten larger than the current count.
     */
    private class GetDataTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object... params) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            lv.onRefreshComplete();
            cursoradapter.changeCursor(databaseHelper.getAllData(
                    player, cursoradapter.getCount() + 10));
            super.onPostExecute(result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // "my-event" carries connection state to mMessageReceiver; it is unregistered again in
        // onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("my-event"));
        attachments.setVisibility(View.INVISIBLE);
        if (toggleView != null)
            ((ImageView) toggleView).setImageResource(R.drawable.add_attachments);
        // Shared flag in Final, cleared whenever this screen resumes.
        Final.hasFocus = false;

        // Marks this group as the open chat; onDestroy clears it by passing null.
        MyAccount.setActiveChat(player, DetailGroupActivity.this);
        unreadcount = 0;
        chat_notify.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(this).registerReceiver(FileReceiver,
                new IntentFilter("progress-event"));

        LocalBroadcastManager.getInstance(this).registerReceiver(MessageReceiver,
                new IntentFilter("message-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(DoodleReceiver,
                new IntentFilter("doodle-event"));

        // Marks this group's unread rows as read on a background thread each time the screen
        // resumes.
        new MakeRead().execute();

    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(FileReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(MessageReceiver);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(DoodleReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Shared flag tracking whether this window has focus; on regaining focus the list is
            // reloaded to pick up rows saved in the meantime.
            Final.isChatWindowVisible = true;

            if (cursoradapter != null)
                cursoradapter.changeCursor(databaseHelper.getAllData(
                        player, cursoradapter.getCount() + 1));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

            }

        } else {
            Final.isChatWindowVisible = false;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // reset active user

        MyAccount.setActiveChat(null, DetailGroupActivity.this);
        // Drops the static room reference, so the room from this screen is not kept after the
        // screen is gone.
        muc = null;
    }

    /**
     * Builds the outgoing text from the trimmed field, saves it as a Messages row, sends it to the
     * room, and reloads the list. Html.fromHtml stands an inline image in for one character, so
     * each emoticon occupies one index and emoticons_map looks up each index of the text.
     */
    public void sendMessage() {
        String newMessage = content.getText().toString().trim();
        char buff[] = newMessage.toCharArray();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < buff.length; i++) {
            String code = emoticons_map.get(i);
            if (code == null)
                b.append(buff[i]);
            else {
                // Each position recorded in emoticons_map is replaced by a text marker. For
                // example, picking "e_0_smile.png" stores "e_0_smile", so that character is sent
                // as "e-ee_0_smilee-e".
                b.append("e-e" + code + "e-e");
            }
        }
        newMessage = b.toString();
        // Text that is empty after trimming sends nothing, and leaves both the field and
        // emoticons_map unchanged.
        if (newMessage.length() > 0) {
            // Positions refer to the text being cleared, so the map is reset along with the field.
            emoticons_map = new HashMap<Integer, String>();
            content.setText("");
            Messages m = new Messages();
            try {

                m.receiver = player;
                m.sender = account;
                m.player = account;
                m.text = newMessage;
                // The outgoing row starts out read and delivered; delivered drops to 0 only if
                // sendToGroup throws.
                m.read = 1;
                m.delivered = 1;
                m.time = "" + System.currentTimeMillis();
                m.type = "text";
                sendToGroup("text", newMessage, m);

            } catch (Exception e) {
                m.delivered = 0;

                Toast.makeText(DetailGroupActivity.this, "Unable to deliver",
                        Toast.LENGTH_SHORT).show();

                System.out.println("Error Delivering block");
            } finally {
                // Runs whether or not sending failed: the row is saved, it becomes the group's
                // last message, and the list is reloaded to show it.
                m.save();
                _player.lastmessage = m;
                _player.save();

                cursoradapter.changeCursor(databaseHelper.getAllData(
                        player, cursoradapter.getCount() + 1));
            }

        }
    }

    /**
     * Sends to the group's room with the subject "<own name>:<type>" and keeps the packet id with
     * the stored message.
     */
    private void sendToGroup(String type, String body, Messages m) throws Exception {
        // The room is looked up again on every send; any exception from the lookup or the send
        // reaches the caller before the packet id is stored.
        muc = SmackManager.getGroupChat(this, player);
        Message msg = muc.createMessage();
        msg.setSubject(account + ":" + type);
        msg.setBody(body);
        muc.sendMessage(msg);
        m.packetID = msg.getPacketID();
        m.save();
    }

    /**
     * Reads the media DATA column of the first row for the given content URI; the cursor is closed
     * in the finally block even when the lookup throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Attaches a click listener, a text watcher and a key listener to the input field.
     */
    public void addTextWatcher() {

        content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Tapping the input closes any open attachment panel, such as the location
                // progress view or the map.
                if (ainputs.getChildCount() > 0) {
                    ainputs.removeAllViews();
                    ainputs.setVisibility(View.GONE);
                }
            }
        });

        content.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg, int arg1, int arg2,
                                      int arg3) {
                try {
                    if (!composing) {
                        composing = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable e) {

                if (e.length() == 0) {
                    composing = false;
                }
            }
        });
        content.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The key deletes the character before the cursor, once, as it goes down.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The character before the cursor is the one Delete removes; if an emoticon
                    // was recorded there, its map entry is dropped. For example, with the cursor
                    // at 3, key 2 is removed. Returning false lets the field still perform the
                    // deletion.
                    int cursorposition = content.getSelectionStart() - 1;
                    String code = emoticons_map.get(cursorposition);
                    if (code != null)
                        emoticons_map.remove(cursorposition);

                }
                return false;
            }
        });

    }

    /**
     * Posts to the handler created with this activity, so the visibility change runs on the UI
     * thread; state 0 hides the typing indicator and any other value shows it.
     */
    public void composingviewstate(final int state) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (state == 0)
                    composing_view.setVisibility(View.GONE);
                else
                    composing_view.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Opens the system picker limited to phone contacts; the result comes back in onActivityResult
     * under CONTACT_PICKER_RESULT.
     */
    public void doLaunchContactPicker() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);

    }

    private static final int CONTACT_PICKER_RESULT = 1001;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Without a result intent nothing is done, not even the "sending..." toast.
        if (data == null)
            return;

        Toast.makeText(DetailGroupActivity.this, "sending...", Toast.LENGTH_LONG).show();
        // A picked picture only has its file path stored in picturePath.
        if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE && resultCode == RESULT_OK
                && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();

        }
        if (requestCode == YOUR_TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK
                && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {

                // The camera thumbnail from the "data" extra is written as a PNG under
                // .tapurtupur/files/ on external storage, named by the current time in
                // milliseconds; PNG is lossless, so the quality value 90 has no effect.
                File f = new File(Environment.getExternalStorageDirectory()
                        + "/.tapurtupur/files/");
                if (!f.isDirectory())
                    f.mkdirs();

                Bitmap camera_bitmap = (Bitmap) extras.get("data");
                String filename = Environment.getExternalStorageDirectory()
                        + "/.tapurtupur/files/" + System.currentTimeMillis();
                try {
                    FileOutputStream out = new FileOutputStream(filename);
                    camera_bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
        if (requestCode == YOUR_SELECT_VIDEO_REQUEST_CODE && resultCode == RESULT_OK
                && data != null) {
            // For a picked video, the path is looked up but not kept.
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            cursor.getString(columnIndex);
            cursor.close();

        }

        // A picked contact is encoded as "name-_-number", stored as a sent "contact" row, shown in
        // the list, then sent to the room; every failure along the way is caught and ignored.
        if (requestCode == CONTACT_PICKER_RESULT && resultCode == RESULT_OK && data != null) {
            Uri result = data.getData();
            ContactInfo contact = new ContactInfo(this, result);
            String s = contact.getName() + "-_-" + contact.getNumber();

            int id;
            try {
                id = mstore.storeSent(player, "contact", s, false);
                Messages m = Entity.query(Messages.class).where(Query.eql("_id", id)).execute();
                if (m != null) {
                    cursoradapter.changeCursor(databaseHelper.getAllData(player, cursoradapter.getCount() + 1));
                    sendToGroup("contact", s, m);

                }

            } catch (Exception e) {

            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    LayoutInflater inflater;

    /**
     * Dispatches attachment-bar clicks by view id. Every choice except the doodle button first
     * closes the attachment bar through togglemenuitem on toggleView, and attach_view toggles the
     * bar on itself and records itself as toggleView.
     */
    public void clickEvent(View v) {
        switch (v.getId()) {
            case R.id.attach_audio:
                togglemenuitem(toggleView);
                Toast.makeText(DetailGroupActivity.this, UNDONE_FEATURE, Toast.LENGTH_SHORT).show();

                break;
            case R.id.attach_video:
                togglemenuitem(toggleView);
                Toast.makeText(DetailGroupActivity.this, UNDONE_FEATURE, Toast.LENGTH_SHORT).show();

                break;
            case R.id.attach_camera:
                togglemenuitem(toggleView);
                Toast.makeText(DetailGroupActivity.this, UNDONE_FEATURE, Toast.LENGTH_SHORT).show();

                break;
            case R.id.attach_contact:
                togglemenuitem(toggleView);
                doLaunchContactPicker();

                break;
            case R.id.attach_gallery:
                togglemenuitem(toggleView);

                Toast.makeText(DetailGroupActivity.this, UNDONE_FEATURE, Toast.LENGTH_SHORT).show();
                break;
            case R.id.attach_location:
                togglemenuitem(toggleView);
                // Location works only while connected: a tracker is created with
                // location_listener, and a progress view fills the input panel until a fix or a
                // failure arrives.
                if (Xmpp.isConnected()) {
                    LocationTracker tracker = new LocationTracker(DetailGroupActivity.this);
                    tracker.setOnMyLocationChangedListener(location_listener);
                    ainputs.removeAllViews();
                    ainputs.setVisibility(View.VISIBLE);
                    LinearLayout searching = (LinearLayout) inflater.inflate(R.layout.progress_layout, null);
                    ainputs.addView(searching);

                }
                else {
                    showOfflineToast();
                }
                break;

            case R.id.attach_canvas:
                Intent intent = new Intent(this, DoodleGroupActivity.class);
                intent.putExtra("player", player);
                startActivity(intent);

                break;
            case R.id.attach_view:
                togglemenuitem(v);
                toggleView = v;
                break;

            default:
                break;
        }
    }

    /**
     * Closes any open input panel first, then slides the attachment bar out or in depending on its
     * current visibility and swaps the given button's icon to match.
     */
    public void togglemenuitem(View item) {

        if (ainputs.getChildCount() > 0) {
            ainputs.removeAllViews();
            ainputs.setVisibility(View.GONE);

        }
        if (attachments.getVisibility() == View.VISIBLE) {
            attachments.startAnimation(AnimationUtils.loadAnimation(
                    this, R.anim.slide_top_out));
            attachments.setVisibility(View.INVISIBLE);

            ((ImageView) item).
                    setImageResource(R.drawable.add_attachments);
        } else {
            attachments.startAnimation(AnimationUtils.loadAnimation(
                    this, R.anim.slide_top_in));
            attachments.setVisibility(View.VISIBLE);
            ((ImageView) item).
                    setImageResource(R.drawable.add_attachments_clicked);
            attachments.bringToFront();
        }
    }

    /**
     * Raises the unread count, shows the badge with the new number, shakes it and vibrates for 125
     * ms.
     */
    public void notify_new_message_arrived() {
        unreadcount++;
        chat_notify.setVisibility(View.VISIBLE);
        msgcount.setText("" + unreadcount);

        msgcount.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(125);

    }

    /**
     * Back first closes an open attachment panel; only a press with no panel open finishes the
     * screen.
     */
    @Override
    public void onBackPressed() {

        if (ainputs.getChildCount() > 0) {
            ainputs.removeAllViews();
            ainputs.setVisibility(View.GONE);

        } else
            finish();
    }

    /**
     * Reloads the list only for a message sent by this group id or by the own account; a null
     * message returns at once, and any exception, for example from a null sender, is ignored.
     */
    public void addtoview(Messages m) {
        try {
            if (m == null)
                return;

            if (m.sender.equals(player) || m.sender.equals(account)) {
                cursoradapter.changeCursor(databaseHelper.getAllData(
                        player, cursoradapter.getCount() + 1));

            }
        } catch (Exception e) {
        }
    }


    /**
     * Heights of 100 px or less are ignored; a larger one becomes the popup height and the height
     * of the cover footer.
     */
    private void changeKeyboardHeight(int height) {
        if (height > 100) {
            keyboardHeight = height;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsCover.setLayoutParams(params);
        }
    }

    /**
     * Builds the emoticon pager and the popup that holds it. The popup is created non-focusable,
     * so the input field keeps focus and the keyboard while the popup is shown.
     */
    private void enablePopUpView() {

        ViewPager pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        // Keeps three pages on each side of the current one alive.
        pager.setOffscreenPageLimit(3);
        // The emoticon files the one-to-one chat shows: files/expressions/emoticons/<set>/, each
        // set without its tab icon.
        ArrayList<String> paths = new ArrayList<String>();
        // listFiles returns null when the directory is missing, so the null check makes the outer
        // loop run zero times in that case.
        File[] sets = new File(getFilesDir(), "expressions/emoticons").listFiles();
        for (int i = 0; sets != null && i < sets.length; i++) {
            for (File f : sets[i].listFiles()) {
                if (!f.getName().startsWith("icon"))
                    paths.add(f.getAbsolutePath());
            }
        }

        EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(DetailGroupActivity.this, paths,
                this, false);
        pager.setAdapter(adapter);
        // Created at the current keyboardHeight, which is why changeKeyboardHeight runs before
        // this method in onCreate.
        popupWindow = new PopupWindow(popUpView, LinearLayout.LayoutParams.MATCH_PARENT, keyboardHeight, false);

        LinearLayout backSpace = (LinearLayout) popUpView.findViewById(R.id.back);
        backSpace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back strip performs a click on the input field, which runs the field's click
                // listener.
                content.performClick();

            }
        });
        // Whenever the popup closes, for any reason, the reserved footer is hidden.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {

                emoticonsCover.setVisibility(View.GONE);
            }
        });
    }

    /**
     * On every layout pass, measures the gap between the root view's height and the bottom of the
     * visible frame. For example, a root of 1920 px with a visible bottom at 1100 gives 820, so
     * the keyboard counts as shown and its height becomes 820. A drop of more than 50 from the
     * previous pass, such as 820 to 0, means the keyboard closed, and the popup is dismissed.
     */
    private void checkKeyboardHeight(final View parentLayout) {

        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = parentLayout.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom);

                if ((previousHeightDifference - heightDifference) > 50) {
                    popupWindow.dismiss();
                }

                previousHeightDifference = heightDifference;
                if (heightDifference > 100) {
                    isKeyBoardVisible = true;
                    changeKeyboardHeight(heightDifference);
                } else {
                    isKeyBoardVisible = false;
                }
            }
        });
    }

    /**
     * Maps each emoticon's index in the input text to its code.
     */
    private HashMap<Integer, String> emoticons_map = new HashMap<Integer, String>();

    /**
     * Inserts the chosen emoticon as an inline image at the cursor and records its code at that
     * position. The image getter ignores the src it is given and decodes the picked file directly.
     */
    @Override
    public void keyClickedIndex(final String path) {

        Html.ImageGetter imageGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                Drawable d = new BitmapDrawable(getResources(), path);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }
        };

        Spanned cs = Html.fromHtml("<img src ='" + path + "'/>", imageGetter, null);
        int cursorPosition = content.getSelectionStart();
        // The code is the file name without ".png", e.g. "e_0_smile", as the one-to-one chat
        // sends it and MySpannedText reads it.
        emoticons_map.put(cursorPosition, new File(path).getName().replace(".png", ""));

        content.getText().insert(cursorPosition, cs);

    }

    /**
     * Receives a fix as a "lat,lng" string. A null fix closes the panel and shows a toast;
     * otherwise a marker titled with the own account and the looked-up address is drawn on the
     * map, and the map replaces the progress view.
     */
    public LocationTracker.OnMyLocationChangedListener location_listener = new LocationTracker.OnMyLocationChangedListener() {

        @Override
        public void onLocationChangedListener(String coords) {
            if (coords == null) {

                ainputs.removeAllViews();
                ainputs.setVisibility(View.GONE);
                Toast.makeText(DetailGroupActivity.this, "unable to get current location", Toast.LENGTH_SHORT).show();

            } else {

                try {

                    String temp[] = coords.split(",");
                    final float Longitude = Float.parseFloat(temp[1]);
                    final float Latitude = Float.parseFloat(temp[0]);
                    final String address = new GeoCoderAddress().getAddressHandler(-1, Double.parseDouble(temp[0]), Double.parseDouble(temp[1]));
                    LatLng POSITION = new LatLng(Latitude, Longitude);

                    GoogleMap map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
                    map.clear();
                    map.addMarker(new MarkerOptions().position(POSITION).title(account).snippet(address).icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
                    // Jumps to zoom 15 on the position, then animates to zoom 20 over 2000 ms.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(POSITION, 15));
                    map.animateCamera(CameraUpdateFactory.zoomTo(20), 2000, null);
                    map.setInfoWindowAdapter(new MyInfoWindowAdapter(DetailGroupActivity.this));
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            marker.showInfoWindow();
                            // Returning false keeps the map's default marker behaviour, which
                            // centres the camera and opens the info window.
                            return false;
                        }
                    });

                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            marker.hideInfoWindow();

                            // The location is stored and sent to the group's room as
                            // "lat__lng__address".
                            int id = mstore.storeSent(player, "loc", Latitude + "__" + Longitude + "__" + address, false);
                            try {
                                Messages m = Entity.query(Messages.class).where(Query.eql("_id", id)).execute();
                                if (m != null) {
                                    sendToGroup("loc", Latitude + "__" + Longitude + "__" + address, m);
                                    cursoradapter.changeCursor(databaseHelper.getAllData(player,
                                            cursoradapter.getCount() + 1));
                                }

                            } catch (Exception e) {
                                Toast.makeText(DetailGroupActivity.this, "unable to send location", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    // The map view replaces the progress view in the input panel.
                    ainputs.removeAllViews();
                    ainputs.addView(mapview);
                    ainputs.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                }

            }
        }
    };

    public void showOfflineToast() {
        Toast.makeText(this, "Your are Offline!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Connection state arrives here: "disconnected" in any case, or exactly "terminating", shows
     * the offline toast, and "connected" in any case reloads the list.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
            if (message.equalsIgnoreCase("disconnected") || message.equals("terminating"))
                Toast.makeText(context, getResources().getString(R.string.You_are_Offline), Toast.LENGTH_SHORT).show();
            else if (message.equalsIgnoreCase("connected")) {
                cursoradapter.changeCursor(databaseHelper.getAllData(player, cursoradapter.getCount() + 1));
            }

        }
    };

    /**
     * Marks every stored message sent by this group id with read '0' as read, on a background
     * thread.
     */
    class MakeRead extends AsyncTask {
        protected Object doInBackground(Object... params) {
            // quotes in the group id are doubled so it stays inside the SQL literal
            List<Messages> messages = Entity.query(Messages.class)
                    .where("sender = '" + String.valueOf(player).replace("'", "''") + "' and read = '0'")
                    .executeMulti();
            // The null check lets the loop be skipped when the query returns null.
            if (messages != null) {
                for (Messages m : messages) {
                    m.read = 1;
                    m.save();
                }
            }

            return null;
        }
    }


}
