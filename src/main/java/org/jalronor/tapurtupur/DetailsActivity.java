/*
 * Runs the chat screen for one contact, who is named by the launching intent, and keeps its
 * message list, input box, emoticon popup and attachment panel in step. Messages live in the local
 * database. Sending stores a row, hands it to MessageDeliveryService, FileSendingService or
 * StickerSendingService, and then re-queries a growing window of rows into DiscussCursorAdapter.
 * Local broadcasts registered in onResume and unregistered in onPause feed typing, seen, presence,
 * connection and doodle events back into the views. Emoticon and sticker sets are scanned from
 * disk on a worker thread into expressions, and the popup's tab row is built from that list.
 * emoticons_map, which is shared with CustomTextWatcher, records where emoticon images sit in the
 * input, so sendMessage can swap them for codes, while attachment picks return through
 * onActivityResult by request code.
 */
package org.jalronor.tapurtupur;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import ar.com.daidalos.afiledialog.FileChooserActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.ion.Ion;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.jalronor.adapters.DiscussCursorAdapter;
import org.jalronor.adapters.EmoticonsGridAdapter;
import org.jalronor.adapters.EmoticonsPagerAdapter;
import org.jalronor.adapters.MyInfoWindowAdapter;
import org.jalronor.common.ImageHelper;
import org.jalronor.common.Tags;
import org.jalronor.data.MessageDataHelper;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.market.EncryptDecryptHelper;
import org.jalronor.market.StickerMarketActivity;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreFiles;
import org.jalronor.model.StoreMessages;
import org.jalronor.network.ContactInfo;
import org.jalronor.network.GeoCoderAddress;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.registration.AsyncPremiumFeatureInfoManager;
import org.jalronor.registration.ContactManager;
import org.jalronor.services.LocationTracker;
import org.jalronor.transfers.FileSendingService;
import org.jalronor.transfers.StickerSendingService;
import org.jalronor.transfers.UpdateSubscriptionStatusService;
import org.jalronor.util.MySpannedText;
import org.jalronor.views.RecordAudioDialog;
import org.jalronor.views.RoundedImageView;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Implements KeyClickListener so the emoticon pager can call keyClickedIndex with the file path of
 * a tapped image. Most fields below are shared by lifecycle callbacks, broadcast receivers and
 * click listeners, which all run on the main thread. Exceptions are copyExpressions, which appends
 * to expressions from its own thread, and the AsyncTask doInBackground bodies.
 */
public class DetailsActivity extends FragmentActivity implements EmoticonsGridAdapter.KeyClickListener {

    /**
     * Request code for the contact picker. It differs from the 101 to 107 codes below, so
     * onActivityResult can tell the results apart.
     */
    private final static int CONTACT_PICKER_RESULT = 1001;

    private ContactManager cm;
    private SharedPreferences mPrefs;
    /**
     * Contact user name, taken from the "player_name" extra in onCreate. It is the key for every
     * message query, file store and Player lookup, and with "@" plus R.string.ip appended it
     * becomes the delivery address.
     */
    private String player = null;
    /**
     * The logged-in user name from MyAccount. It is compared with a row's sender to decide whether
     * Resend is offered and whether addtoview refreshes.
     */
    private String account = null;

    private ImageView send;
    private ImageView send_voice_msg;
    private PullToRefreshListView lv;
    private ListView actualListView;
    private LinearLayout attachments;
    private LinearLayout composing_view;
    private ViewFlipper ainputs;
    private TextView status;
    private static boolean show = true;
    String in_text = "";
    String out_text;
    /**
     * Doodle-event notifications received since the last resume. notify_new_message_arrived
     * increments it and writes it into msgcount, and onResume sets it back to zero and hides the
     * badge.
     */
    private int unreadcount = 0;
    /**
     * Created during construction, so it is bound to the main looper. composingviewstate posts
     * through it, so the indicator's visibility is always changed on the main thread, whichever
     * thread makes the call.
     */
    private Handler handler = new Handler();

    private MessageDataHelper databaseHelper;
    private Vibrator vib;
    private AbstractXMPPConnection connection;
    private MyAccount myaccount;

    private int rowcount = 0, totalmessages = 0;

    /**
     * The list row a context menu was opened on. onCreateContextMenu sets it and
     * onContextItemSelected reads its columns, so the menu must be built before a selection is
     * handled.
     */
    private Cursor mRow;

    private RoundedImageView player_avatar;
    private TextView msgcount;
    private FrameLayout chat_notify;

    /**
     * Maps a message id, as a string, to the TextView that shows its upload progress.
     * addProgressBar fills it. Every onCreate replaces it with a new empty map, which drops
     * entries left by an earlier instance.
     */
    public static HashMap<String, TextView> progress_map;
    private Player _player;

    private StoreFiles store;
    private StoreMessages mstore;
    /**
     * Upload limit in bytes, 3 × 10 × 1000 × 1000 = 30,000,000. fileSizeCheck accepts a file of
     * exactly 30,000,000 bytes and rejects one of 30,000,001.
     */
    private final double MAX_UPLOAD_SIZE = 3 * 10 * 1000 * 1000;
    /**
     * Passed as MediaStore.EXTRA_DURATION_LIMIT, which is in seconds, so camera recordings stop at
     * ten minutes.
     */
    private final int MAX_VIDEO_RECORDING_DURATION = 600;

    private MessageDeliveryService mds;
    ImageView iv_composing;

    List<LinearLayout> expressions_layout = new ArrayList<>();

    private Dialog videoPickerDialog;

    private ProgressDialog pd_status;

    /**
     * Attachment action named by the "trigger" extra, such as "camera" or "location".
     * performTriggerAction clicks the matching item. While the value is not empty, clickEvent
     * skips togglemenuitem, because the menu was never opened, and then resets it to "" so later
     * taps behave normally.
     */
    private String source_trigger;
    /**
     * Map layout inflated once in onCreate. The location listener swaps it into ainputs each time
     * a position arrives.
     */
    private FrameLayout mapview;

    /**
     * Receives replies from UpdateSubscriptionStatusService, which is passed this handler in
     * showUsageError and for location taps. Codes 10, 20, 30 and 40 each close pd_status if it is
     * open, then show a toast. Codes 10 and 30 show fixed text, and codes 20 and 40 show the
     * "server_response" string from the message data. Any other code returns false, which lets the
     * Handler's own handleMessage run.
     */
    public  Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result = true;
            if(msg.what == 10) {
                if (pd_status.isShowing()) {
                    pd_status.dismiss();
                }
                Toast.makeText(getApplicationContext(), "You have been successfully subscribed for AT3 Premium Features.", Toast.LENGTH_LONG).show();
            }
            else if(msg.what == 20) {
                if (pd_status.isShowing()) {
                    pd_status.dismiss();
                }
                Toast.makeText(getApplicationContext(), msg.getData().getString("server_response"), Toast.LENGTH_LONG).show();
            }
            else if(msg.what == 30) {
                if (pd_status.isShowing()) {
                    pd_status.dismiss();
                }
                Toast.makeText(getApplicationContext(), "You have been successfully unsubscribed from AT3 Premium features.", Toast.LENGTH_LONG).show();
            }
            else if(msg.what == 40) {
                if (pd_status.isShowing()) {
                    pd_status.dismiss();
                }
                Toast.makeText(getApplicationContext(), msg.getData().getString("server_response"), Toast.LENGTH_LONG).show();
            }
            else{
                result = false;
            }
            return result;
        }

    });

    public List<Expression> expressions = new ArrayList<>();
    /**
     * Listens for "doodle-event" while the screen is resumed. Text that starts with "received"
     * carries file details to store. Text that starts with "[{" only raises the badge, and any
     * other text is ignored.
     */
    private BroadcastReceiver DoodleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("message");
            Log.d("doodle_receiver", "Here:" + text);
            if (text.startsWith("received")||text.startsWith("[{")) {
                if(text.startsWith("received")){
                    StoreFiles store = new StoreFiles(context);
                    // substring(9) skips the eight letters of "received" plus one separator. For
                    // example, "received:a:b" gives "a:b", which splits into ["a", "b"]. Any other
                    // number of parts stores nothing, but the badge is still raised below.
                    String[] file_info = text.substring(9).split(":");
                    if(file_info.length == 2){
                        store.storeDoodleFile(file_info[0],player,file_info[1]);
                    }
                }
                // Both accepted prefixes reach this line, so each of them adds one to the unread
                // badge.
                notify_new_message_arrived();
            }
        }
    };

    /**
     * Listens for "message-event". A single space hides the typing indicator and two spaces show
     * it. Any other non-blank text hides the indicator and reloads the list. If that text also
     * contains ":seen", the "Seen at" label is shown.
     */
    private BroadcastReceiver MessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("message");
            if (text != null) {

                if (text.equals(" ")) {
                    composingviewstate(0);
                } else if (text.equals("  ")) {
                    composingviewstate(1);
                } else if (text != null && text.trim().length() > 0) {
                    composingviewstate(0);
                    try {
                        // Passes the adapter's current row count plus one, so the window grows by
                        // one row and takes in the new message. A failing query is swallowed, and
                        // the old cursor stays in place.
                        cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
                    } catch (Exception ex) {
                    }

                    if (text.contains(":seen")) {
                        // "hh:mm a" is a 12-hour clock with a marker, so 14:05 shows as "02:05
                        // PM". The time used is when this broadcast arrives on the device.
                        SimpleDateFormat timeformat = new SimpleDateFormat("hh:mm a");
                        String curtime = timeformat.format(new Date());
                        status.setText("Seen at " + curtime);
                        status.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    private BroadcastReceiver FileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    };
    private PopupWindow popupWindow;
    /**
     * Message input. CustomTextWatcher and keyClickedIndex both edit its text, and the keys of
     * emoticons_map are character positions within it.
     */
    private EditText content;
    boolean composing = false;
    /**
     * Request codes for startActivityForResult. onActivityResult matches each of them, together
     * with CONTACT_PICKER_RESULT, in a separate if block.
     */
    final int YOUR_SELECT_PICTURE_REQUEST_CODE = 101;
    final int YOUR_SELECT_VIDEO_REQUEST_CODE = 102;
    final int YOUR_TAKE_PHOTO_REQUEST_CODE = 103;
    final int YOUR_SELECT_MUSIC_REQUEST_CODE = 104;
    final int ACTIVITY_CHOOSE_FILE = 105;
    final int VIDEO_CAPTURE = 106;
    final int MAP_SHARING_OPTION_CHOOSER = 107;
    /**
     * Fixed path the camera is told to write to through EXTRA_OUTPUT. onActivityResult reads it,
     * writes resized copies elsewhere, and deletes it, so each capture reuses the same name.
     */
    final String capturedImageFile = Environment.getExternalStorageDirectory() + "/.tapurtupur/files/capturedImage.jpg";
    Bitmap capturedBitmap = null;
    String picturePath ;
    private View popUpView;
    private LinearLayout emoticonsCover;
    /**
     * Number of numbered emoticon files, "1.png" to "22.png", that readEmoticons decodes.
     */
    private static final int NO_OF_EMOTICONS = 22;
    private Bitmap[] emoticons;
    /**
     * isKeyBoardVisible and keyboardHeight are updated by the layout listener in
     * checkKeyboardHeight. keyboardHeight sizes both the emoticon popup and emoticonsCover. It
     * starts at 40% of the screen height until the keyboard is first measured.
     */
    private boolean isKeyBoardVisible;
    private int keyboardHeight;
    private LinearLayout parentLayout;
    ViewPager pager;
    SharedPreferences prefs;
    LayoutInflater inflater;
    private CustomTextWatcher contentTextWatcher;
    final String DEBUG_TAG = "DEBUG_TAG";
    Uri selectedImageUri;
    View toggleView;
    ImageView top_market_button;
    private int SUBSCRIBED_USER;
    /**
     * Count of map-doodle shares by a user who is not subscribed. It is mirrored under the
     * preference key "location_share", and onCreate and onResume load it again from there.
     */
    private int location_share_usage_count;
    EncryptDecryptHelper edh;
    GoogleMap map;
    /**
     * LocationTracker calls this with a "latitude,longitude" string, or with null when no fix is
     * found. With null, the panel closes and a toast is shown. Otherwise the coordinates are
     * geocoded, a draggable marker is placed, and the map replaces the progress view in ainputs.
     * Tapping the marker's info window opens SharingOptionChooser with the current extras.
     */
    public LocationTracker.OnMyLocationChangedListener location_listener = new LocationTracker.OnMyLocationChangedListener() {
        @Override
        public void onLocationChangedListener(String coords) {
            if(coords == null){
                ainputs.removeAllViews();
                ainputs.setVisibility(View.GONE);
                Toast.makeText(DetailsActivity.this, "unable to get current location", Toast.LENGTH_SHORT).show();
            }
            else {
                try {

                    // For example, "12.5,45.25" gives a latitude of 12.5 from temp[0] and a
                    // longitude of 45.25 from temp[1].
                    String[] temp = coords.split(",");
                    float Longitude = Float.parseFloat(temp[1]);
                    float Latitude = Float.parseFloat(temp[0]);
                    String address = new GeoCoderAddress().getAddressHandler(-1,Latitude, Longitude);
                    final LatLng POSITION = new LatLng(Latitude, Longitude);
                    // This intent is final and captured by the drag and info-window listeners. A
                    // drag therefore rewrites the extras that a later info-window tap sends to the
                    // chooser.
                    final Intent intent = new Intent(DetailsActivity.this, SharingOptionChooser.class);
                    intent.putExtra("longitude", Longitude);
                    intent.putExtra("latitude", Latitude);
                    intent.putExtra("address",address);

                    map =  ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
                    // Removes the marker from any earlier location request before the new one is
                    // added.
                    map.clear();
                    final Marker marker = map.addMarker(new MarkerOptions()
                            .position(POSITION)
                            .title(getResources().getString(R.string.Share_Location_Title))
                            .snippet(address)
                            .icon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.map_marker)));
                    marker.setDraggable(true);
                    // Centres the camera on the fix at zoom level 15.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(POSITION, 15));
                    map.setInfoWindowAdapter(new MyInfoWindowAdapter(DetailsActivity.this));
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker clicked) {
                            clicked.showInfoWindow();
                            // Returning false keeps the map's default marker-click behaviour in
                            // addition to the explicit showInfoWindow call.
                            return false;
                        }
                    });
                    map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                        @Override
                        public void onMarkerDragStart(Marker marker) {}
                        @Override
                        public void onMarkerDragEnd(Marker m) {
                            // Cast to float so the dragged position is stored with the same extra
                            // type as the first putExtra. onActivityResult reads these values back
                            // with getFloat.
                            intent.putExtra("longitude", (float)m.getPosition().longitude);
                            intent.putExtra("latitude",(float)m.getPosition().latitude);
                            String address = new GeoCoderAddress().getAddressHandler(-1, m.getPosition().latitude, m.getPosition().longitude);
                            intent.putExtra("address", address);
                            // Updates the captured outer marker. It is the only marker on the map
                            // after clear(), so it is the one being dragged.
                            marker.setSnippet(address);
                            Log.d("mds",marker.getPosition().latitude+" "+marker.getPosition().longitude);
                        }
                        @Override
                        public void onMarkerDrag(Marker marker) {}});
                    map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker clicked) {
                            clicked.hideInfoWindow();
                            Log.d("mds", "Long:" + clicked.getPosition().longitude + " Lat:" + clicked.getPosition().latitude);
                            Log.d("mds", "Long:" + Longitude + " Lat:" + Latitude );
                            startActivityForResult(intent, MAP_SHARING_OPTION_CHOOSER);
                        }
                    });
                    ainputs.removeAllViews();
                    ainputs.addView(mapview);
                    ainputs.setVisibility(View.VISIBLE);
                } catch (Exception nulle) {
                    nulle.printStackTrace();
                }

            }
        }
    };
    int previousHeightDifference = 0;

    private String expression=null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and before any resource lookup in this method.
        MyLocal.setLocale(this);

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. Android throws if they are
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.discuss_layout);
        pd_status = new ProgressDialog(this);


        // A failure to get the analytics tracker only shows a toast. The rest of the setup
        // continues.
        try {
            // Get tracker.
            Tracker t = ((MyApplication) getApplication()).getTracker(
                    MyApplication.TrackerName.APP_TRACKER);

            // Set screen name.
            t.setScreenName("Chat Window");

            // Send a screen view.
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        catch(Exception ex){
            Toast.makeText(getApplicationContext(),"Error"+ex.getMessage(),Toast.LENGTH_SHORT).show();
        }
        edh = new EncryptDecryptHelper(getApplicationContext());

        // Private preferences file named after the package. It holds the "location_share" usage
        // count.
        mPrefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);

        location_share_usage_count = getLocationUsageCount();


        databaseHelper = new MessageDataHelper(this);

        cm = new ContactManager(getContentResolver());


        progress_map = new HashMap<>();
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mds = new MessageDeliveryService(this);
        ORMDroidApplication.initialize(this);
        myaccount = new MyAccount(this);
        store = new StoreFiles(this);
        mstore = new StoreMessages(this);
        source_trigger = "";

        account = myaccount.getUserName();

        // The launching intent must carry extras. "player_name" is needed by every query below.
        // "trigger" may be missing, because performTriggerAction maps null to "".
        Bundle bun = getIntent().getExtras();
        player = bun.getString("player_name");
        source_trigger = bun.getString("trigger");
        // Kept in the _player field for the send paths, presence colouring and lastmessage
        // updates. The local _player below is a separate query for the same name, used only for
        // the avatar.
        _player = Entity.query(Player.class).where(Query.eql("player_name", player)).execute();

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        totalmessages = databaseHelper.getAllMessagesCount(player);
        parentLayout = (LinearLayout) findViewById(R.id.list_parent);
        composing_view = (LinearLayout) findViewById(R.id.ll_composing);
        emoticonsCover = (LinearLayout) findViewById(R.id.footer_for_emoticons);
        content = (EditText) findViewById(R.id.text);
        popUpView = getLayoutInflater().inflate(R.layout.emoticons_popup,null);
        top_market_button = (ImageView) findViewById(R.id.imgViewOpenSticker);
        top_market_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(DetailsActivity.this,StickerMarketActivity.class));
            }
        });

        player_avatar = (RoundedImageView) findViewById(R.id.play_avatar);
        Player _player = Entity.query(Player.class).where(Query.eql("player_name", player)).execute();
        // With no Player row, the avatar keeps whatever image the layout gives it.
        if (_player != null) {
            String playavatar = _player.avatar;
            if (playavatar != null) {
                player_avatar.setImageURI(Uri.parse(playavatar));
            } else {
                player_avatar.setImageResource(R.drawable.anonymous);
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Input mode preference. It is "" when unset, and only the value "phonetic_bangla" selects
        // the mode that shows the manual button.
        in_method = prefs.getString("prefChangeKeyboard","");

        // emoticons_map is a field initialised at its declaration, so it already exists here. The
        // watcher and sendMessage share this single map instance.
        contentTextWatcher = new CustomTextWatcher(content,this,mds,player+"@"+getResources().getString(R.string.ip),emoticons_map);

        content.addTextChangedListener(contentTextWatcher);

        /** Key pad for default input method */
        key_sc = (Button) findViewById(R.id.key_sc);
        key_manual = (ImageView) findViewById(R.id.key_manual);
        // Below Jelly Bean the mode switch is hidden. in_method keeps the stored preference, and
        // key_manual keeps its layout visibility.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            key_sc.setVisibility(View.GONE);
        }
        else {
            if(in_method.equals("phonetic_bangla")){
                key_sc.setText("A");
                key_manual.setVisibility(View.VISIBLE);
            }
            else{
                key_sc.setText("অ");
                key_manual.setVisibility(View.GONE);
            }
            key_sc.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap flips the preference between "default" and "phonetic_bangla". It
                    // also sets the button label and the manual button's visibility to match, and
                    // commit writes the change before in_method is read again.
                    SharedPreferences.Editor editor = prefs.edit();
                    if(in_method.equals("phonetic_bangla")){
                        key_sc.setText("অ");
                        editor.putString("prefChangeKeyboard", "default");
                        editor.commit();
                        key_manual.setVisibility(View.GONE);
                        Log.d("mapTest", "Changed to Default");
                    }
                    else{
                        key_sc.setText("A");
                        editor.putString("prefChangeKeyboard", "phonetic_bangla");
                        editor.commit();
                        key_manual.setVisibility(View.VISIBLE);
                        Log.d("mapTest", "Changed to Phonetic Bangla");
                    }
                    in_method = prefs.getString("prefChangeKeyboard", "");
                    // Each switch of input mode also empties the input box.
                    content.setText("");
                }
            });
        }
        key_manual.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DetailsActivity.this, TourActivity.class);
                intent.putExtra(Tags.KEY_MANUAL, Tags.REQUEST_KEYBOARD_MANUAL);
                startActivity(intent);
            }
        });
        player_avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DetailsActivity.this, ProfileActivityNew.class);
                i.putExtra("uname", player);
                startActivity(i);
            }


        });

        // Fetches the contact's vCard off the main thread. When it returns, a stored avatar
        // replaces the image set just above.
        new loadvcard(player).execute();

        TextView title = (TextView) findViewById(R.id.title);
        // An empty name means the user name has no matching contact entry, so the title falls back
        // to the user name itself.
        String contact_name = cm.getContactName(player);
        if (!contact_name.equals("")) {
            title.setText(contact_name);
        } else {
            title.setText(player);
        }

        chat_notify = (FrameLayout) findViewById(R.id.chat_notify);
        msgcount = (TextView) findViewById(R.id.messagecount);
        lv = (PullToRefreshListView) findViewById(R.id.listView);
        actualListView = lv.getRefreshableView();

        // Registers the inner ListView rather than the pull-to-refresh wrapper. The menu info
        // positions are therefore that list's positions, which onCreateContextMenu passes to
        // getItemAtPosition.
        registerForContextMenu(actualListView);


        send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(new OnClickListener() {
            public void onClick(View arg) {
                sendMessage();
            }
        });

        send_voice_msg = (ImageView) findViewById(R.id.send_voice_msg);
        // Toggles the voice recorder panel. If ainputs is showing, it is closed. Otherwise a
        // RecordAudioDialog is inflated into it, and a finished recording is stored as "audio",
        // refreshed into the list and uploaded. Unlike the attach_audio item, this path does not
        // check Xmpp.isConnected.
        send_voice_msg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ainputs.getVisibility() == View.VISIBLE) {
                    ainputs.removeAllViews();
                    ainputs.setVisibility(View.GONE);
                } else {

                    RecordAudioDialog record = (RecordAudioDialog) inflater.inflate(R.layout.audio_record_view, null);
                    record.setOnRecordCompletionListener(new RecordAudioDialog.OnRecordComplitionLIstener() {

                        @Override
                        public void OnRecordFinished(String audiofilepath) {
                            Messages mid = store.storeSentFile("audio", player, audiofilepath);
                            addtoview(mid);
                            send(mid);
                            // Clicking the input runs the listener from addContentClickListener,
                            // which removes the recorder from ainputs.
                            content.performClick();
                        }
                    });
                    ainputs.addView(record);
                    ainputs.setVisibility(View.VISIBLE);
                }
            }
        });


        attachments = (LinearLayout) findViewById(R.id.attachment_views);
        // The listeners above read ainputs only when they are clicked, so assigning it here, after
        // they were attached, is enough.
        ainputs = (ViewFlipper) findViewById(R.id.attach_inputs);
        mapview = (FrameLayout) inflater.inflate(R.layout.mapview,null);
        // The input's click listener uses attachments and ainputs, which are now set. popupWindow
        // is only read when a click happens, after enablePopUpView below has created it.
        addContentClickListener();

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen metrics are stored in Final's static fields, where other classes can read them.
        Final.mHeight = displaymetrics.heightPixels;
        Final.mWidth = displaymetrics.widthPixels;
        Final.mDensity = displaymetrics.densityDpi;
        // Tapping the new-doodle badge clicks the doodle item, which opens DoodleActivity for this
        // contact.
        findViewById(R.id.chat_notify).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.attach_canvas).performClick();
            }
        });

        // Any touch on the list closes the emoticon popup. Returning false leaves scrolling and
        // item clicks to the list.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                return false;
            }
        });
        getResources().getDimension(R.dimen.keyboard_height);


        //hardcoded initial keyboard height
        Display display = getWindowManager().getDefaultDisplay();
        //noinspection deprecation
        Point size = new Point();


        display.getSize(size);
        int height = size.y;
        // Starts with 40% of the display height. For example, 1920 gives 768. The layout listener
        // replaces this once the keyboard has been measured.
        changeKeyboardHeight((int)(height * 0.4));
        ImageView emoticonsButton = (ImageView) findViewById(R.id.emoticons_button);
        // Toggles the emoticon popup at the bottom of the screen, sized to the latest
        // keyboardHeight. When the software keyboard is hidden, emoticonsCover, which has the same
        // height, is shown so the layout makes room for the popup. The popup's dismiss listener
        // hides the cover again.
        emoticonsButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if (!popupWindow.isShowing()) {
                    popupWindow.setHeight((keyboardHeight));

                    /**** Show the cover only while the software keyboard is hidden ****/
                    if(isKeyBoardVisible){
                        emoticonsCover.setVisibility(LinearLayout.GONE);
                    }
                    else
                    {
                        emoticonsCover.setVisibility(LinearLayout.VISIBLE);
                    }
                    popupWindow.showAtLocation(parentLayout, Gravity.BOTTOM, 0, 0);
                }
                else {
                    popupWindow.dismiss();
                }
            }
        });


        //Reading emoticons
        readEmoticons();
        //load expression sets from the expression folders
        copyExpressions();
        try {
            // copyExpressions fills expressions on another thread, and this pause gives it time
            // before enablePopUpView reads the list. Nothing waits for the thread to finish, so
            // sets found later appear when onResume rebuilds the tab row.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        enablePopUpView();

        // Installed after enablePopUpView, because the layout listener calls
        // popupWindow.dismiss().
        checkKeyboardHeight(parentLayout);


        // The first window shows 10 rows. Later reloads grow it by one per new message, or by 10
        // per pull-to-refresh.
        cursoradapter = new DiscussCursorAdapter(DetailsActivity.this,databaseHelper.getAllData(player,10),player,account);
        actualListView.setAdapter(cursoradapter);


        lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The formatted date is discarded, and the last-updated label is set to empty
                // below.
                DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");

                // Do work to refresh the list here.
                new GetDataTask().execute();
            }
        });
        status = (TextView) findViewById(R.id.status_seen);
        iv_composing = (ImageView) findViewById(R.id.iv_composing);
        // Ion loads the animated typing image from the app folder on external storage into the
        // composing indicator.
        Ion.with(iv_composing)
                .load(Environment.getExternalStorageDirectory() + "/.tapurtupur/files/typing2.gif");
        // Runs last, because it clicks attachment items whose handlers need the views, adapter and
        // popup set up above.
        performTriggerAction();

    }

    /**
     * Maps the "trigger" extra to one attachment item and calls performClick on it, which runs
     * that item's click handling as a user tap would. A null, empty or unknown trigger clicks
     * nothing.
     */
    private void performTriggerAction(){
        LinearLayout at_audio = (LinearLayout) findViewById(R.id.attach_audio);
        LinearLayout at_video = (LinearLayout) findViewById(R.id.attach_video);
        LinearLayout at_photo = (LinearLayout) findViewById(R.id.attach_camera);
        LinearLayout at_loc = (LinearLayout) findViewById(R.id.attach_location);
        LinearLayout at_photo_share = (LinearLayout) findViewById(R.id.attach_gallery);
        LinearLayout at_contact_share = (LinearLayout) findViewById(R.id.attach_contact);
        LinearLayout at_music_share = (LinearLayout) findViewById(R.id.attach_music);
        LinearLayout at_doodle = (LinearLayout) findViewById(R.id.attach_canvas);
        LinearLayout at_doc = (LinearLayout) findViewById(R.id.attach_doc);
        if(source_trigger==null){
            source_trigger = "";
        }
        // contentEquals compares characters only. "" matches no branch, so nothing is clicked.
        if (source_trigger.contentEquals("audio")){
            at_audio.performClick();
        }
        else if (source_trigger.contentEquals("camera")){
            at_photo.performClick();
        }
        else if (source_trigger.contentEquals("contact")){
            at_contact_share.performClick();
        }
        else if (source_trigger.contentEquals("gallery")){
            at_photo_share.performClick();
        }
        else if (source_trigger.contentEquals("location")){
            at_loc.performClick();
        }
        else if (source_trigger.contentEquals("music")){
            at_music_share.performClick();
        }
        else if (source_trigger.contentEquals("video")){
            at_video.performClick();
        }
        else if (source_trigger.contentEquals("doc")){
            at_doc.performClick();
        }
        else if (source_trigger.contentEquals("doodle")){
            at_doodle.performClick();
        }
    }
    /**
     * Scans expression sets on a new thread, but only when the internal "expressions" folder
     * exists. The external sticker folder is scanned inside that same check. Each subfolder
     * becomes one Expression, appended in this order: internal emoticons marked false, internal
     * stickers marked true, then external stickers marked true. When an emoticon folder exists,
     * expressions.get(0) is therefore an emoticon set.
     */
    private void copyExpressions() {
        final String url = getFilesDir().getAbsolutePath() + "/expressions";
        File dirExpression = new File(url);

        if(dirExpression.isDirectory()){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File emoticons = new File(url+"/emoticons");
                    if(emoticons.exists()){
                        for(File f : emoticons.listFiles()){
                            if(f.isDirectory()){
                                expressions.add(new Expression(f.getAbsolutePath(),false));
                            }
                        }
                    }
                    File stickers = new File(url+"/stickers");
                    if(stickers.exists()){
                        for(File f : stickers.listFiles()){
                            if(f.isDirectory()){
                                expressions.add(new Expression(f.getAbsolutePath(),true));
                            }

                        }
                    }
                    // The external folder name comes from R.string.stickerDirectory, under the
                    // root of external storage.
                    String external_sticker_dir = Environment.getExternalStorageDirectory() + "/"+ getApplicationContext().getResources().getString(R.string.stickerDirectory);
                    File new_stickers = new File(external_sticker_dir);
                    if(new_stickers.exists()){
                        for(File f : new_stickers.listFiles()){
                            if(f.isDirectory()){
                                expressions.add(new Expression(f.getAbsolutePath(),true));
                            }
                        }
                    }
                    Log.d("expressions","Loaded "+expressions.size()+" sets of expressions");
                    // Logs each set's kind and file count so the scan can be checked.
                    for(int i = 0;i<expressions.size();i++){
                        Expression expression = expressions.get(i);
                        Log.d("expressions","Set "+i+": "+ (expression.isSticker()?"is Sticker":"is Emoticon")+ " size=> "+expression.getCount());
                    }

                }
            }).start();
        }
    }

    /**
     * Returns 0 when the key has never been written.
     */
    private int getLocationUsageCount() {
        return mPrefs.getInt("location_share", 0);
    }

    private void setLocationUsageCount(int val) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        mPrefs.edit().putInt("location_share", val).apply();
    }

    /**
     * One expression set, backed by one folder. The constructor lists the folder synchronously. A
     * file named "icon.png" or "icon" becomes the tab icon, and every other plain file becomes an
     * entry. Subfolders are skipped. The order of entries follows File.listFiles, which does not
     * promise any order.
     */
    private class Expression{
        ArrayList<String> data = new ArrayList<>();
        private String url;
        private String icon_url;
        private boolean isSticker;
        Expression(String url,boolean isSticker){
            this.url = url;
            this.isSticker = isSticker;
            loadData();
        }
        private void loadData(){
            File root = new File(url);
            if(root.isDirectory()){
                for(File f: root.listFiles()){
                    if(f.isFile()){
                        if(f.getName().equals("icon.png")||f.getName().equals("icon")) {
                            // If there are several icon files, the last one listed wins. If there
                            // are none, icon_url stays null.
                            icon_url = f.getAbsolutePath();
                        }
                        else{
                            data.add(f.getAbsolutePath());
                            Log.d("expressions", "Added: " + f.getName());
                        }
                    }
                }
            }
        }
        public int getCount(){
            return data.size();
        }
        public String getExpressionAt(int position){
            // An index at or past the end returns null instead of throwing. For example, position
            // 5 in a set of 5 gives null.
            return position<data.size()?data.get(position):null;
        }

        public boolean isSticker() {
            return isSticker;
        }

        public String getIconUrl(){
            return icon_url;
        }

        public ArrayList<String> getExpressions(){
            // Returns the live list rather than a copy. The pager adapters built in the tab
            // listeners hold this same list object.
            return data;
        }
    }
    /**
     * Copies one asset to toPath, creating the target file first. It returns true only when
     * opening, copying and closing all complete. Any exception is printed and false is returned.
     */
    private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        boolean copied;
        try {
            InputStream in = assetManager.open(fromAssetPath);
            new File(toPath).createNewFile();
            OutputStream out = new FileOutputStream(toPath);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            copied = true;
        } catch(Exception e) {
            e.printStackTrace();
            copied = false;
        }
        return copied;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read. For
     * example, 2500 bytes are written as 1024, 1024 and then 452.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * Each resume re-reads the share count and recolours the avatar from the stored presence. It
     * marks this chat active and registers five receivers, each of which onPause unregisters. It
     * closes the attachment menu, clears the badge and marks messages read. Finally it reloads the
     * list and rebuilds the expression sets and popup tabs.
     */
    @Override
    public void onResume() {
        super.onResume();

        location_share_usage_count = getLocationUsageCount();

        // The constant comes first, so a null presence takes the white background instead of
        // throwing.
        if ("available".equals(_player.presence)) {
            ((View) player_avatar.getParent()).setBackgroundResource((R.drawable.green));
        } else {
            ((View) player_avatar.getParent()).setBackgroundResource((R.drawable.white));
        }
        // Paired with setActiveChat(null, ...) in onPause, so the active-chat value names this
        // contact only while the screen is resumed.
        MyAccount.setActiveChat(player, this);


        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("my-event"));


        LocalBroadcastManager.getInstance(this).
                registerReceiver(mPresenceReceiver, new IntentFilter("presence"));

        // The menu may have been left open before the pause. It is closed here, and the toggle
        // icon is reset if the menu has ever been opened.
        attachments.setVisibility(View.INVISIBLE);
        if (toggleView != null) {
            ((ImageView) toggleView).setImageResource(R.drawable.add_attachments);
        }
        Final.hasFocus = false;
        unreadcount = 0;
        chat_notify.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(this).
                registerReceiver(FileReceiver, new IntentFilter("progress-event"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(MessageReceiver, new IntentFilter("message-event"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(DoodleReceiver, new IntentFilter("doodle-event"));
        // Marks this contact's unread rows as read in the background and sends one seen notice.
        new MakeRead().execute();
        try {
            // Reloads with the same row count as before the pause, so rows stored in the meantime
            // replace older ones in the window instead of growing it. A failure keeps the old
            // cursor.
            cursoradapter.changeCursor(databaseHelper.getAllData(player, cursoradapter.getCount()));
        } catch (Exception ex) {
        }



        // copyExpressions only appends, so the list is cleared first. Otherwise each resume would
        // add duplicate sets.
        expressions.clear();
        readEmoticons();
        copyExpressions();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Keeps the existing popupWindow and rebuilds only the pager and the tab row.
        reEnablePopUpView();
    }

    /**
     * Listens for "my-event". "disconnected" in any letter case, or exactly "terminating", shows
     * the offline toast. "connected" in any case reloads with one more row. Other messages are
     * ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equalsIgnoreCase("disconnected") || message.equals("terminating")) {
                Toast.makeText(context, getResources().getString(R.string.You_are_Offline), Toast.LENGTH_SHORT).show();
            } else if (message.equalsIgnoreCase("connected")) {
                cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
            }
        }
    };


    /**
     * Listens for "presence" messages in the form "status user", split at the first space. For
     * example, "available user1" gives a status of "available" and a user of "user1". Only the
     * open contact's avatar frame is recoloured: green for "available" and white for anything
     * else.
     */
    private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            String player = message.substring(message.indexOf(" "), message.length()).trim();
            message = message.substring(0, message.indexOf(" ")).trim();
            if (player.equals(DetailsActivity.this.player)) {
                if (message.equals("available"))
                    ((View) DetailsActivity.this.player_avatar.getParent()).setBackground(DetailsActivity.this.getResources().getDrawable(R.drawable.green));
                else
                    ((View) DetailsActivity.this.player_avatar.getParent()).setBackground(DetailsActivity.this.getResources().getDrawable(R.drawable.white));
            }
        }
    };

    /**
     * Unregisters each receiver that onResume registered, so none of them runs while the screen is
     * paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(FileReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DoodleReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPresenceReceiver);
        MyAccount.setActiveChat(null,this);

    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Before sending, each character whose position is a key in emoticons_map is replaced by "e-e"
     * + code + "e-e". An image that keyClickedIndex inserted occupies one character of the text.
     * For example, "ok" followed by an image at index 2 with the code CODE becomes "oke-eCODEe-e".
     */
    @SuppressLint("UseSparseArrays") public void sendMessage() {
        String newMessage = content.getText().toString().trim();
        char[] buff = newMessage.toCharArray();
        StringBuffer buffer = new StringBuffer();
        for(int i=0;i<buff.length;i++){
            String val = emoticons_map.get(i);
            if(val==null) {
                buffer.append(buff[i]);
            }
            else{
                buffer.append("e-e"+val+"e-e");
            }
        }
        newMessage = buffer.toString();

        // A blank message sends nothing and keeps emoticons_map. After a send, the map is cleared
        // (the text watcher shares it) so the positions of the next message start empty.
        if (newMessage.length() > 0) {
            emoticons_map.clear();
            content.setText("");
            // The row is filled in as read and delivered before the send. If the send throws,
            // delivered is set back to 0. The finally block saves the row whatever happens, makes
            // it the contact's last message, grows the list by one row and hides the "Seen" label.
            Messages m = new Messages();

            try {
                m.receiver = player;
                m.sender = account;
                m.player = account;
                m.text = newMessage;
                m.read = 1;
                m.delivered = 1;
                m.time = "" + System.currentTimeMillis();
                m.type = "text";

                // The address is the user name plus "@" and the R.string.ip resource, the same
                // form used by every send in this class.
                mds.sendMessage(player + "@" + getResources().getString(R.string.ip), "text", newMessage, m, true);

            } catch (Exception e) {
                m.delivered = 0;
                Toast.makeText(this, "Unable to deliver", Toast.LENGTH_SHORT).show();
                System.out.println("Error Delivering block");
            } finally {
                m.save();
                _player.lastmessage = m;
                _player.save();
                cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
                status.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Works the same way as sendMessage, with the type "sticker". The text is the code built by
     * keyClickedIndex: either a file name stem or a Base64 PNG. There is no check for an empty
     * code.
     */
    public void sendSticker(String code){

        Messages m = new Messages();
        try {
            m.receiver = player;
            m.sender = account;
            m.player = account;
            m.text = code;
            m.read = 1;
            m.delivered = 1;
            m.time = "" + System.currentTimeMillis();
            m.type = "sticker";

            mds.sendMessage(player + "@" + getResources().getString(R.string.ip), "sticker", code, m, true);

        } catch (Exception e) {
            m.delivered = 0;
            Toast.makeText(this, "Unable to deliver", Toast.LENGTH_SHORT).show();
            System.out.println("Error Delivering block");
        } finally {
            m.save();
            _player.lastmessage = m;
            _player.save();
            cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
            status.setVisibility(View.GONE);
        }
    }
    /**
     * An empty code does nothing. Otherwise the partly filled message goes to
     * StickerSendingService along with the adapter and the contact. This method saves the row with
     * delivered 0 only when creating the service throws.
     */
    public void sendStickerURL(String code){
        if(!code.isEmpty()) {
            Messages m = new Messages();
            try {
                m.receiver = player;
                m.sender = account;
                m.player = account;
                new StickerSendingService(this, m, cursoradapter,null, _player, code);
            } catch (Exception e) {
                m.delivered = 0;
                Toast.makeText(this, "Unable to deliver", Toast.LENGTH_SHORT).show();
                System.out.println("Error Delivering block");
                m.save();
                _player.lastmessage = m;
                _player.save();
                cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
                status.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Looks up the DATA column for a content URI and returns it from the first row. The finally
     * block closes the cursor even though the method returns from inside the try.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Installs a click listener on the input. Tapping it closes the attachment
     * menu, the attachment panel and the emoticon popup. Other code calls content.performClick()
     * to get the same reset.
     */
    public void addContentClickListener() {
        content.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                attachments.setVisibility(View.INVISIBLE);
                if (toggleView != null) {
                    ((ImageView) toggleView).setImageResource(R.drawable.add_attachments);
                }
                if (ainputs.getChildCount() > 0) {
                    ainputs.removeAllViews();
                    ainputs.setVisibility(View.GONE);
                }
                if(popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
            }
        });
    }
    /**
     * A state of 0 hides the indicator, and any other value shows it. The indicator's parent is
     * brought to the front so the indicator draws above the list.
     */
    public void composingviewstate(final int state) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((View) composing_view.getParent()).bringToFront();
                if (state == 0) {

                    composing_view.setVisibility(View.GONE);
                } else {
                    composing_view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. "Yes" shows a progress
     * dialog that also cannot be cancelled and creates UpdateSubscriptionStatusService with
     * REQUEST_SUBSCRIPTION and myHandler. Only myHandler closes that progress dialog, when code
     * 10, 20, 30 or 40 arrives.
     */
    private void showUsageError() {
        AlertDialog.Builder usage_expired_msg = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        dialog.dismiss();
                        pd_status.setMessage("Sending subscription request...");
                        pd_status.setCancelable(false);
                        pd_status.show();
                        UpdateSubscriptionStatusService service = new UpdateSubscriptionStatusService(DetailsActivity.this.getApplicationContext(), UpdateSubscriptionStatusService.REQUEST_SUBSCRIPTION,myHandler);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        dialog.dismiss();
                        break;
                }
            }
        };
        usage_expired_msg.setCancelable(false);
        usage_expired_msg.setMessage(getResources().getString(R.string.doodle_usage_expired))
                .setPositiveButton(getResources().getString(R.string.subscribe_OK), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.subscribe_NO), dialogClickListener)
                .show();
    }

    public void doLaunchContactPicker() {
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
                ContactsContract.Contacts.CONTENT_URI);
        // Setting the phone content type limits the picker to phone-number entries. The result
        // comes back under CONTACT_PICKER_RESULT.
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only phone numbers
        startActivityForResult(pickContactIntent, CONTACT_PICKER_RESULT);
    }





    /**
     * Each request code has its own if block, not an else chain. The map-doodle limit check
     * returns early and skips super.onActivityResult.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

            // The chooser returns "chosen" with one of three values. "share_location" sends the
            // coordinates as text, "share_map" sends a map snapshot as a photo, and
            // "share_map_doodle" opens the snapshot in DoodleActivity. An empty value does
            // nothing.
            if(reqCode == MAP_SHARING_OPTION_CHOOSER && resultCode == RESULT_OK && null != data) {
                String chosen = data.getExtras().getString("chosen");
                if(!chosen.equals("")){
                    if(chosen.equals("share_location")){
                        Toast.makeText(this,"location on activity",Toast.LENGTH_SHORT).show();
                        float longitude = data.getExtras().getFloat("longitude");
                        float latitude = data.getExtras().getFloat("latitude");
                        String address = data.getExtras().getString("address");
                        Log.d("mds", "Long:"+longitude+" Lat:"+latitude);
                        // The payload is "latitude__longitude__address", for example
                        // "12.5__45.25__Some Street". The row is stored first, and then read back
                        // by its returned id so sendMessage receives the saved entity.
                        int id = mstore.storeSent(player, "loc", latitude+"__"+longitude+"__"+address, true);
                        try {
                            Messages m = Entity.query(Messages.class).where(Query.eql("_id", id)).execute();
                            if (m != null) {
                                mds.sendMessage(player + "@" + getResources().getString(R.string.ip), "loc", latitude+"__"+longitude+"__"+address, m, true);
                                cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
                                _player.lastmessage = m;
                                _player.save();
                            }
                        } catch (Exception ex) {
                            Toast.makeText(this, "unable to send location", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else if(chosen.equals("share_map")){
                        // The map snapshot is sent the way a gallery photo is, once the map hands it over.
                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                sendPicture(bitmap);
                            }
                        });
                    }
                    else if(chosen.equals("share_map_doodle")){
                        // A user who is not subscribed, with status 0, gets three map-doodle
                        // shares. Counts 0, 1 and 2 pass and are raised to 1, 2 and 3. At 3, the
                        // subscription dialog is shown and the method returns. Each counted use
                        // also reports the new count with a POST labelled "location_share".
                        // Subscribed users are not counted.
                        if(location_share_usage_count>=3 && MainActivity.getSubscribedStatus() == 0) {
                            showUsageError();
                            return;
                        }
                        else{
                            if (MainActivity.getSubscribedStatus() == 0) {
                                location_share_usage_count++;
                                setLocationUsageCount(location_share_usage_count);
                                new AsyncPremiumFeatureInfoManager(getApplicationContext(), MainActivity.getUserNumber(), "POST", "location_share", location_share_usage_count).execute();
                            }
                        }
                        // The doodle opens once the map hands its snapshot over and it is written.
                        map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                            @Override
                            public void onSnapshotReady(Bitmap bitmap) {
                                // captureScreen returns {directory, file name}, which are joined
                                // with "/" into the full path for DoodleActivity.
                                String map_image_path[] = captureScreen(bitmap);
                                Intent intent = new Intent(DetailsActivity.this,DoodleActivity.class);
                                intent.putExtra("image_from_chat", map_image_path[0] + "/" + map_image_path[1]);
                                intent.putExtra("player", player);
                                startActivity(intent);
                            }
                        });
                    }
                    Log.d("mapTest",chosen);
                }
            }
            if (reqCode == YOUR_SELECT_PICTURE_REQUEST_CODE && resultCode == RESULT_OK
                    && null != data) {
                // Resolves the picked image to a file path through the DATA column, decodes it
                // with ImageHelper, and hands the bitmap to sendPicture.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                picturePath = cursor.getString(columnIndex);
                cursor.close();
                sendPicture(ImageHelper.getImageFromFile(picturePath));

            }
            // The camera wrote to capturedImageFile. A copy resized to 1024 goes to the public
            // image folder, and a thumbnail with the same name plus "_thumb" goes to the app
            // folder. The capture file is then deleted.
            if (reqCode == YOUR_TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
                if(capturedBitmap!=null){
                    capturedBitmap.recycle();
                }

                String time_in_millis = ""+System.currentTimeMillis();
                String image_filename = myaccount.getUserName() + "_" + time_in_millis + ".jpg";
                String image_orig = Environment.getExternalStorageDirectory() + "/AT3/AT3 Images";
                String image_thumb = Environment.getExternalStorageDirectory() + "/.tapurtupur/files";
                Bitmap temp_image = ImageHelper.getImageFromFile(capturedImageFile);
                ImageHelper.resizeAndWriteImageToFile(temp_image, 1024, image_orig, image_filename);

                ImageHelper.resizeAndWriteImageToFile(temp_image, ImageHelper.getThumbnailSize(getApplicationContext(), temp_image.getWidth(), temp_image.getHeight()), image_thumb, image_filename + "_thumb");
                new File(capturedImageFile).delete();
                // Up to Jelly Bean MR2, the gallery is refreshed by broadcasting
                // ACTION_MEDIA_MOUNTED for the image folder. Later versions use
                // ImageHelper.updateGallery for the single new file.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/AT3/AT3 Images")));
                }
                else{
                    ImageHelper.updateGallery(this,image_orig + "/" + image_filename);
                }


                String imgPath = image_orig + "/" +image_filename;
                // The size check runs on the resized copy. An oversized copy is deleted and a
                // toast is shown.
                if (fileSizeCheck(imgPath)) {
                    Messages mid = store.storeSentFile("camera", player, imgPath);
                    addtoview(mid);
                    send(mid);
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Filesize_limit_exceeded), Toast.LENGTH_LONG).show();
                    File temp_file = new File(imgPath);
                    temp_file.delete();
                }

            }
            if (reqCode == YOUR_SELECT_VIDEO_REQUEST_CODE && resultCode == RESULT_OK
                    && null != data) {
                // Images.Media.DATA names the same "_data" column that the video provider uses, so
                // this lookup returns the video's path.
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String videoPath = cursor.getString(columnIndex);
                cursor.close();
                // An oversized picked video is left on disk, since it is the user's own file. Only
                // a toast is shown.
                if (fileSizeCheck(videoPath)) {
                    Messages mid = store.storeSentFile("video", player, videoPath);
                    addtoview(mid);
                    send(mid);
                }
                else
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.Filesize_limit_exceeded) ,Toast.LENGTH_LONG).show();
            }
            // Same lookup as for a picked video. Here, though, an oversized recording made by the
            // camera is deleted.
            if (reqCode == VIDEO_CAPTURE && resultCode == RESULT_OK
                    && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String videoPath = cursor.getString(columnIndex);
                cursor.close();
                if (fileSizeCheck(videoPath)) {
                    Messages mid = store.storeSentFile("video", player, videoPath);
                    addtoview(mid);
                    send(mid);
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.Filesize_limit_exceeded), Toast.LENGTH_LONG).show();
                    File temp_file = new File(videoPath);
                    temp_file.delete();
                }
            }
            if (reqCode == YOUR_SELECT_MUSIC_REQUEST_CODE && resultCode == RESULT_OK
                    && null != data) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                String musicPath = cursor.getString(columnIndex);
                cursor.close();
                if (fileSizeCheck(musicPath)) {
                    // Picked music is stored with the type "audio", the same type as voice
                    // recordings, so it uploads through the same path.
                    Messages mid = store.storeSentFile("audio", player, musicPath);
                    addtoview(mid);
                    send(mid);
                }
                else
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.Filesize_limit_exceeded) ,Toast.LENGTH_LONG).show();
            }
            if (reqCode == ACTIVITY_CHOOSE_FILE && resultCode == RESULT_OK && null != data) {
                String filePath = "";
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The file chooser returns the picked file as a File object under
                    // "output_file_object".
                    File file = (File) bundle.get("output_file_object");
                    filePath = file.getAbsolutePath();
                }
                if (fileSizeCheck(filePath)) {
                    Messages mid = store.storeSentFile("document", player, filePath);
                    addtoview(mid);
                    send(mid);
                }
                else
                Toast.makeText(getApplicationContext(),getResources().getString(R.string.Filesize_limit_exceeded)  ,Toast.LENGTH_LONG).show();
            }
            if (reqCode == CONTACT_PICKER_RESULT && resultCode == RESULT_OK
                    && null != data) {
                Uri result = data.getData();
                ContactInfo contact = new ContactInfo(this, result);
                // The contact is sent as "name-_-number". Unlike the location send, the list
                // refreshes before the send, and any failure is swallowed without a toast.
                String contstring = contact.getName() + "-_-" + contact.getNumber();
                try {
                    int id = mstore.storeSent(player, "contact", contstring, false);
                    Messages m = Entity.query(Messages.class).where(Query.eql("_id", id)).execute();
                    if (m != null) {
                        cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
                        mds.sendMessage(player + "@" + getResources().getString(R.string.ip), "contact", contstring, m, true);
                        _player.lastmessage = m;
                        _player.save();
                    }
                } catch (Exception ex) {
                }

            }
        super.onActivityResult(reqCode, resultCode, data);
    }
    /**
     * Handles every attachment item. Each tap gives a 50 ms vibration and a click sound. A user
     * tap on an item happens while the menu is open, which attach_view opened and recorded as
     * toggleView, so togglemenuitem closes it again. Items clicked by performTriggerAction skip
     * the toggle, and most items reset source_trigger afterwards.
     */
    public void clickEvent(View v) {

            vib.vibrate(50);
            v.playSoundEffect(SoundEffectConstants.CLICK);
        Intent i;
        switch(v.getId())  {
            case R.id.attach_audio:
                if(source_trigger.isEmpty()) {
                    togglemenuitem(toggleView);
                }
                // Voice recording needs a connection. The recorder panel toggles the same way as
                // with the voice button in onCreate.
                if(Xmpp.isConnected()){
                    if (ainputs.getVisibility() == View.VISIBLE) {
                        ainputs.removeAllViews();
                        ainputs.setVisibility(View.GONE);
                    } else {
                        RecordAudioDialog record = (RecordAudioDialog) inflater.inflate(R.layout.audio_record_view, null);
                        record.setOnRecordCompletionListener(new RecordAudioDialog.OnRecordComplitionLIstener() {
                            @Override
                            public void OnRecordFinished(String audiofilepath) {
                                Messages mid = store.storeSentFile("audio", player, audiofilepath);
                                addtoview(mid);
                                Log.d("file_transfer","Before sending");
                                send(mid);
                                content.performClick();
                            }
                        });
                        ainputs.addView(record);
                        ainputs.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    showOfflineToast();
                }
                source_trigger = "";
                break;
            case R.id.attach_video:
                if(source_trigger.isEmpty()){
                    togglemenuitem(toggleView);
                }
                // The dialog offers gallery or camera. Only the gallery choice checks the
                // connection.
                showvideopickerdialog();
                source_trigger = "";
                break;
            case R.id.attach_camera:
                if(source_trigger.isEmpty()){
                    togglemenuitem(toggleView);
                }
                if (Xmpp.isConnected()) {
                    // Creates the app folder, because the camera must be able to write
                    // capturedImageFile there.
                    File f = new File(Environment.getExternalStorageDirectory() + "/.tapurtupur/files/");
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Uri outputFileUri = Uri.fromFile(new File(capturedImageFile));
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                    startActivityForResult(takePictureIntent, YOUR_TAKE_PHOTO_REQUEST_CODE);
                } else {
                    showOfflineToast();
                }
                source_trigger = "";
                break;
            case R.id.attach_location:
                // A location tap also asks for the subscription status, with the answer going to
                // myHandler. A progress view fills ainputs until location_listener replaces it
                // with the map or closes it.
                new UpdateSubscriptionStatusService(getApplicationContext(),UpdateSubscriptionStatusService.REQUEST_SUBSCRIPTION_STATUS,myHandler);
                if(source_trigger.isEmpty()){
                    togglemenuitem(toggleView);
                }
                if(Xmpp.isConnected()){
                    LocationTracker tracker = new LocationTracker(this);
                    tracker.setOnMyLocationChangedListener(location_listener);
                    ainputs.removeAllViews();
                    ainputs.setVisibility(View.VISIBLE);
                    LinearLayout searching = (LinearLayout) inflater.inflate(R.layout.progress_layout, null);
                    ainputs.addView(searching);
                }
                else{
                    showOfflineToast();
                }
                source_trigger = "";
                break;
            case R.id.attach_gallery:
                if(source_trigger.isEmpty()){
                    togglemenuitem(toggleView);
                }
                if(Xmpp.isConnected()) {
                    Intent galleryi = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryi, YOUR_SELECT_PICTURE_REQUEST_CODE);
                }
                else{
                    showOfflineToast();
                }
                source_trigger = "";
                break;
            case R.id.attach_contact:
                if(source_trigger.isEmpty()) {
                    togglemenuitem(toggleView);
                }
                doLaunchContactPicker();
                source_trigger = "";
                break;
            case R.id.attach_music:
                if(source_trigger.isEmpty()){
                    togglemenuitem(toggleView);
                }
                if(Xmpp.isConnected()) {
                    Intent musici = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(musici, YOUR_SELECT_MUSIC_REQUEST_CODE);
                }
                else{
                    showOfflineToast();
                }
                source_trigger = "";
                break;
            case R.id.attach_canvas:
                // Opens the doodle screen for this contact. It neither toggles the menu nor resets
                // source_trigger.
                i = new Intent(this, DoodleActivity.class);
                i.putExtra("player", player);
                startActivity(i);
                break;

            case R.id.attach_doc:
                if(source_trigger.isEmpty()) {
                    togglemenuitem(toggleView);
                }
                if(Xmpp.isConnected()) {
                    Intent i1 = new Intent(this, FileChooserActivity.class);
                    // Regular expression passed to the file chooser, limiting the list to the
                    // document extensions named here.
                    i1.putExtra("input_regex_filter", ".*pdf|.*doc|.*docx|.*ppt|.*pps|.*pptx|.*xls|.*xlsx");
                    startActivityForResult(i1, ACTIVITY_CHOOSE_FILE);
                }
                else{
                    showOfflineToast();
                }
                source_trigger = "";
                break;
            // The "+" button. It toggles the menu and records itself as toggleView, so other code
            // can reset its icon when the menu closes.
            case R.id.attach_view:
                togglemenuitem(v);
                toggleView = v;

                break;
        }
    }
    /**
     * Sends the picture as a gallery photo: a thumbnail and a copy resized to 1024 go to the app
     * folder, and the copy is stored, shown and uploaded.
     */
    private void sendPicture(Bitmap temp_image) {
        // File names are the user name, an underscore and the current time in milliseconds. For
        // example, "u1_123.jpg" is the full copy and "u1_123.jpg_thumb" is the thumbnail, both in
        // the app folder.
        String time_in_millis = ""+System.currentTimeMillis();
        String image_filename = myaccount.getUserName() + "_" + time_in_millis + ".jpg";
        String temp_directory = Environment.getExternalStorageDirectory() + "/.tapurtupur/files";

        ImageHelper.resizeAndWriteImageToFile(temp_image, ImageHelper.getThumbnailSize(getApplicationContext(), temp_image.getWidth(), temp_image.getHeight()), temp_directory, image_filename + "_thumb");
        ImageHelper.resizeAndWriteImageToFile(temp_image, 1024, temp_directory, image_filename);

        String imgPath = temp_directory + "/" +image_filename;
        // An oversized copy is deleted and nothing is sent. The thumbnail written above stays.
        if (fileSizeCheck(imgPath)) {
            Messages mid = store.storeSentFile("gallery", player, imgPath);
            addtoview(mid);
            send(mid);
        }
        else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Filesize_limit_exceeded), Toast.LENGTH_LONG).show();
            File temp_file = new File(imgPath);
            temp_file.delete();
        }
    }

    /**
     * Writes the map's snapshot to a file named by the current time in milliseconds and returns
     * {directory, file name}.
     */
    public String[] captureScreen(Bitmap bitmap){
        final String fileDirectory = Environment.getExternalStorageDirectory() + "";
        final String fileName = System.currentTimeMillis()+".jpg";
        ImageHelper.resizeAndWriteImageToFile(bitmap, bitmap.getWidth(), fileDirectory, fileName);
        return new String[]{fileDirectory,
                fileName};
    }
    /**
     * Clears ainputs first, so only one panel is open. Closing slides the menu out and resets the
     * icon. Opening hides the soft keyboard, slides the menu in, sets the pressed icon and brings
     * the menu above the list.
     */
    public void togglemenuitem(View item) {
        if (ainputs.getChildCount() > 0) {
            ainputs.removeAllViews();
            ainputs.setVisibility(View.GONE);
        }
        if (attachments.getVisibility() == View.VISIBLE) {
            attachments.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_out));

            attachments.setVisibility(View.INVISIBLE);
            ((ImageView) item).setImageResource(R.drawable.add_attachments);
        } else {
            // Hide the Mobile Keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(content.getWindowToken(), 0);

            attachments.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_top_in));
            attachments.setVisibility(View.VISIBLE);

            ((ImageView) item).setImageResource(R.drawable.add_attachments_clicked);

            attachments.bringToFront();
        }
    }


    /**
     * Each call adds one to the badge and shows it. For example, a third doodle event shows "3".
     * The count shakes, and the phone vibrates for 125 ms.
     */
    public void notify_new_message_arrived() {

        unreadcount++;
        chat_notify.setVisibility(View.VISIBLE);


        msgcount.setText("" + unreadcount);

        msgcount.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(125);
    }

    /**
     * Back first closes an open panel in ainputs. Only when no panel is open does back finish the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (ainputs.getChildCount() > 0) {
            ainputs.removeAllViews();
            ainputs.setVisibility(View.GONE);
        } else {
            finish();
        }
    }


    /**
     * Pull-to-refresh task. It waits 1500 ms in the background, then on the main thread ends the
     * refresh, grows the window by 10 rows and scrolls to position 1.
     */
    private class GetDataTask extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // Simulates a background job.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            lv.onRefreshComplete();
            // rows move down: cached rows would keep the date header and avatar of their old place
            cursoradapter.clearDataMap();
            cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 10));
            actualListView.smoothScrollToPosition(1);

            super.onPostExecute(result);
        }
    }

    /**
     * Creates a 10sp progress label with a 10 px left margin for file types and for an empty type,
     * keyed by message id. An earlier label for the same id is replaced. The label is not added to
     * any layout here.
     */
    public void addProgressBar(Messages m) {
            if(m.type.equals("camera")||
               m.type.equals("gallery")||
               m.type.equals("video")||
               m.type.equals("document")||
               m.type.equals("audio")||
               m.type.equals("")){
                Log.d("file_transfer","Passed Type Check");
                TextView progress_tv = new TextView(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 0, 0, 0);
                progress_tv.setLayoutParams(params);
                progress_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                progress_map.put(m.id + "", progress_tv);
            }
    }

    /**
     * Ignores a null message. It prepares the progress label first, then grows the list by one row
     * when the sender is the contact or this account. Any exception is swallowed.
     */
    public void addtoview(Messages m) {
        if (m != null) {
            try {
                addProgressBar(m);
                if (m.sender.equals(player) || m.sender.equals(account)) {
                    cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Heights of 100 px or less are ignored and keyboardHeight keeps its value. For example, 80
     * changes nothing, while 700 sets keyboardHeight and resizes emoticonsCover to match.
     */
    private void changeKeyboardHeight(int height) {

        if (height > 100) {
            keyboardHeight = height;
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
            emoticonsCover.setLayoutParams(params);
        }

    }



    /**
     * Builds the popup once. The pager starts on the first expression set, passing false as the
     * sticker flag. The popup window is created non-focusable, so input focus stays on content.
     * One tab per set is added to the menu row, and dismissing the popup hides emoticonsCover.
     */
    private void enablePopUpView()
    {
        pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        pager.setOffscreenPageLimit(3);
        ArrayList<String> paths = new ArrayList<>();

        for(short i=1; i<=NO_OF_EMOTICONS; i++)
            paths.add(i+".png");

        if(expressions.size()>0) {
            EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, expressions.get(0).getExpressions(),this,false);
            pager.setAdapter(adapter);
        }

        popupWindow = new PopupWindow(popUpView, LayoutParams.MATCH_PARENT, keyboardHeight, false);
        LinearLayout backSpace = (LinearLayout) popUpView.findViewById(R.id.back);

        backSpace.setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                      // Clicking the input closes the popup through the input's click listener.
                      content.performClick();

                    }
                }
        );
        ImageView eb = (ImageView)popUpView.findViewById(R.id.emoticon_back);
        eb.setOnClickListener(
           new OnClickListener() {
               @Override
               public void onClick(View view) {

                   // The back-arrow icon in the popup opens the sticker market.
                   startActivity(new Intent(DetailsActivity.this, StickerMarketActivity.class));

               }
           }
        );

        RelativeLayout rl = (RelativeLayout)popUpView.findViewById(R.id.emo_menu);
        LinearLayout  ll = new LinearLayout(this);
        ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
        for(int i =0;i<expressions.size();i++) {

            LinearLayout fl = new LinearLayout(this);
            fl.setGravity(Gravity.CENTER);
            int screen_width = getScreenWidth();
            // Each tab is 15% of the screen width, and its icon is a 10% square. For example, a
            // 1080 px screen gives 162 px tabs with 108 px icons.
            fl.setLayoutParams(new LayoutParams(15*screen_width/100,LayoutParams.MATCH_PARENT));

            if(i==0) {
                fl.setBackgroundColor(getResources().getColor(R.color.emoticon_menu_selected));
            }
            else{
                fl.setBackgroundColor(getResources().getColor(R.color.emoticon_menu));
            }
            ImageView iv = new ImageView(this);


            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(10*screen_width/100, 10*screen_width/100);
            iv.setLayoutParams(lp2);
            Uri uri = Uri.parse(expressions.get(i).getIconUrl());
            String uri_str = uri.getPath();

            // Icons ending in ".png" load from their URI. Any other icon file is decoded through
            // EncryptDecryptHelper.
            if(uri_str.endsWith(".png")){
                iv.setImageURI(uri);
            }
            else{
                iv.setImageBitmap(edh.getImageFromFile(new File(uri_str)));
            }
            fl.addView(iv);
            final Expression tempData = expressions.get(i);
            // A tab click shows its set in the pager and highlights that tab. Every other tab in
            // expressions_layout is set back to the normal colour.
            fl.setOnClickListener(new OnClickListener() {
                final ArrayList<String> temp = tempData.getExpressions();
                @Override
                public void onClick(View v) {
                    EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(DetailsActivity.this, temp, DetailsActivity.this,tempData.isSticker());
                    pager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    v.setBackgroundColor(getResources().getColor(R.color.emoticon_menu_selected));
                    for(int i=0;i<expressions_layout.size();i++){
                        if(!expressions_layout.get(i).equals(v)){
                            expressions_layout.get(i).setBackgroundColor(getResources().getColor(R.color.emoticon_menu));
                        }
                    }
                    Log.d("expressions","My ID: "+ v.getId());
                }
            });
            ll.addView(fl);
            expressions_layout.add(fl);
            Log.d("expressions","created");
        }
        rl.addView(ll);

        popupWindow.setOnDismissListener(
                new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        emoticonsCover.setVisibility(LinearLayout.GONE);
                    }
                });
    }

    /**
     * Same as enablePopUpView, but it keeps the existing popupWindow and its dismiss listener and
     * replaces the tab row.
     */
    private void reEnablePopUpView()
    {
        // Runs on each resume after the list of sets has been rebuilt. Like enablePopUpView, it
        // resets the pager to the first set, and it also clears expressions_layout so tab
        // highlighting covers only the new tabs.
        pager = (ViewPager) popUpView.findViewById(R.id.emoticons_pager);
        pager.setOffscreenPageLimit(3);
        ArrayList<String> paths = new ArrayList<>();

        for(short i=1; i<=NO_OF_EMOTICONS; i++)
            paths.add(i+".png");

        if(expressions.size()>0) {
            EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(this, expressions.get(0).getExpressions(),this,false);
            pager.setAdapter(adapter);
        }

        RelativeLayout rl = (RelativeLayout)popUpView.findViewById(R.id.emo_menu);
        // The tab row is built anew, so the old row and its tabs go first.
        rl.removeAllViews();
        expressions_layout.clear();
        LinearLayout  ll = new LinearLayout(this);
        ll.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));
        for(int i =0;i<expressions.size();i++) {

            LinearLayout fl = new LinearLayout(this);
            fl.setGravity(Gravity.CENTER);
            int screen_width = getScreenWidth();
            fl.setLayoutParams(new LayoutParams(15*screen_width/100,LayoutParams.MATCH_PARENT));
            if(i==0) {
                fl.setBackgroundColor(getResources().getColor(R.color.emoticon_menu_selected));
            }
            else{
                fl.setBackgroundColor(getResources().getColor(R.color.emoticon_menu));
            }
            ImageView iv = new ImageView(this);

            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(10*screen_width/100, 10*screen_width/100);
            iv.setLayoutParams(lp2);
            Uri uri = Uri.parse(expressions.get(i).getIconUrl());
            String uri_str = uri.getPath();
            if(uri_str.endsWith(".png")){
                iv.setImageURI(uri);
            }
            else{
                iv.setImageBitmap(edh.getImageFromFile(new File(uri_str)));
            }
            fl.addView(iv);
            final Expression tempData = expressions.get(i);
            fl.setOnClickListener(new OnClickListener() {
                final ArrayList<String> temp = tempData.getExpressions();
                @Override
                public void onClick(View v) {
                    EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(DetailsActivity.this, temp, DetailsActivity.this,tempData.isSticker());
                    pager.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    v.setBackgroundColor(getResources().getColor(R.color.emoticon_menu_selected));
                    for(int i=0;i<expressions_layout.size();i++){
                        if(!expressions_layout.get(i).equals(v)){
                            expressions_layout.get(i).setBackgroundColor(getResources().getColor(R.color.emoticon_menu));
                        }
                    }
                    Log.d("expressions","My ID: "+ v.getId());
                }
            });
            ll.addView(fl);
            expressions_layout.add(fl);
            Log.d("expressions","created");
        }
        rl.addView(ll);
    }

    /**
     * Decodes "1.png" to "22.png" by relative path. BitmapFactory.decodeFile returns null for a
     * file it cannot decode, so missing files leave null slots in the array.
     */
    private void readEmoticons()
    {
        emoticons = new Bitmap[NO_OF_EMOTICONS];
        for(short i=0; i<NO_OF_EMOTICONS; i++)
            emoticons[i] = getImage((i+1)+".png");
    }

    private Bitmap getImage(String path)
    {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * On each layout pass, the gap between the root view's height and the bottom of the visible
     * frame is taken as the keyboard's height. For example, with a root height of 1920 and a frame
     * bottom of 1100, the gap is 820, so the keyboard is visible and keyboardHeight becomes 820.
     */
    private void checkKeyboardHeight(final View parentLayout){

        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(r);

                int screenHeight = parentLayout.getRootView().getHeight();
                int heightDifference = screenHeight - (r.bottom);

                // A gap that shrinks by more than 50 px means the keyboard has closed, so the
                // popup is dismissed. For example, going from 820 to 0 dismisses it.
                if (previousHeightDifference - heightDifference > 50) {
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
     * Called with the path of a tapped image. A ".png" name, split on "_" after the extension is
     * removed, must have exactly three parts. A first part of "s" marks a sticker, and the stem
     * becomes the code. For example, "s_1_2.png" sends the sticker "s_1_2", while "e_1_2.png"
     * inserts an emoticon. Any other name sets no code.
     */
    @Override
    public void keyClickedIndex(final String path) {
        Log.d("expressions","Index:"+path);
        Html.ImageGetter imageGetter = new Html.ImageGetter() {

            @Override
            public Drawable getDrawable(String source) {
                Drawable d;
                if(path.endsWith(".png")){
                    // The image for the input span is loaded the same way as the tab icons: ".png"
                    // files directly, and any other file through EncryptDecryptHelper.
                    d = new BitmapDrawable(getResources(),path);
                }
                else {
                    d = new BitmapDrawable(getResources(), edh.getImageFromFile(new File(path)));
                }

                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                return d;
            }
        };

        Spanned cs = Html.fromHtml("<img src ='" + path + "'/>", imageGetter, null);

        // Taken before the insert. The emoticons_map key is therefore the index of the single
        // character the image span occupies.
        int cursorPosition = content.getSelectionStart();
        boolean isSticker = false;
        // A name that matches neither form below leaves no code, so nothing is inserted or sent.
        expression = null;
        if(path.endsWith(".png")) {
            StringTokenizer st = new StringTokenizer(new File(path).getName(), ".");

            if (st.hasMoreTokens()) {
                String file_name = st.nextToken();

                StringTokenizer st2 = new StringTokenizer(file_name, "_");
                if (st2.countTokens() == 3) {
                    if (st2.nextToken().equals("s")) {
                        isSticker = true;
                    } else {
                        isSticker = false;
                    }
                    st2.nextToken();
                    expression = file_name;
                }
            }
        }
        else{
            // A file that is not ".png" counts as a sticker only when its name starts with "s".
            // Its bitmap is re-encoded as a full-quality PNG, and the Base64 text of that PNG
            // becomes the sticker code.
            String path_tokens[] = path.split("/");
            if(path_tokens[path_tokens.length-1].startsWith("s")){
                isSticker=true;
                Bitmap b = edh.getImageFromFile(new File(path));
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                expression = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
            }
        }


        Log.d("expressions","Index:"+expression);
        // An emoticon is recorded and inserted at the cursor, to be turned into a code by
        // sendMessage. A sticker is sent at once and does not touch the input.
        if(expression!=null){
            if(!isSticker) {

                emoticons_map.put(cursorPosition, expression);
                content.getText().insert(cursorPosition, cs);
            }
            else{
                sendSticker(expression);
                Log.d("expressions","Sticker sent:"+expression);
            }
        }
    }
@Override
public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if(hasFocus){
        // Final.isChatWindowVisible follows the window's focus. It is true only while this chat
        // window has focus.
        Final.isChatWindowVisible = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){

        }
    }
    else{
        Final.isChatWindowVisible = false;
    }
}
    /**
     * Menu labels are read again from resources each time a menu is built. onContextItemSelected
     * matches the chosen item by its title against these same strings, not by an item id.
     */
    private String menu_item_1;
    private String menu_item_2;
    private String menu_item_3;
    private String menu_item_4;
    private int menu_index = -1;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu_item_1 = getResources().getString(R.string.Copy);
        menu_item_2 = getResources().getString(R.string.Delete);
        menu_item_3 = getResources().getString(R.string.Resend);
        menu_item_4 = getResources().getString(R.string.doodle_share);
        menu_index = -1;
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // For a cursor-backed list, getItemAtPosition returns the adapter's cursor moved to that
        // row. mRow is that same cursor object.
        Cursor cursor = (Cursor) actualListView.getItemAtPosition(acmi.position);
        mRow = cursor;
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String sender = cursor.getString(cursor.getColumnIndex("sender"));
        // Text rows get Copy and Delete. File rows get Delete. Both add Resend when the sender is
        // this account. Other types get only Delete. Gallery and camera rows also get the
        // doodle-share item.
        if (type.equals("text")) {
            menu.add(menu_item_1);
            menu.add(menu_item_2);
            if (sender.equals(account))
                menu.add(menu_item_3);
        } else if (type.equals("gallery") || type.equals("camera") || type.equals("audio") || type.equals("video") || type.equals("document")) {
            menu.add(menu_item_2);
            if (sender.equals(account))
                menu.add(menu_item_3);
        } else {
            menu.add(menu_item_2);
        }
        if(type.equals("gallery")||type.equals("camera")){
            menu.add(menu_item_4);
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);


    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        menu_index = 100;
        if (item.toString().equalsIgnoreCase(menu_item_1)) {
            String text = mRow.getString(mRow.getColumnIndex("text"));
            // The stored text is rendered through MySpannedText before it is placed on the
            // clipboard as plain text.
            SpannableStringBuilder cp = MySpannedText.getText(this, text);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", cp);
            clipboard.setPrimaryClip(clip);
        } else if (item.toString().equalsIgnoreCase(menu_item_2)) {
            // Deletes the row, then makes the contact's newest remaining text message the last
            // message. The contact name is quoted with sqlEscapeString. If no text message
            // remains, lastmessage is left as it was.
            String id = mRow.getString(mRow.getColumnIndex("_id"));
            Messages m = Entity.query(Messages.class).where("_id = '" + id + "'").execute();
            if (m != null) {
                m.delete();
                String quotedPlayer = DatabaseUtils.sqlEscapeString(player);
                Messages lm = Entity.query(Messages.class).where("(sender = " + quotedPlayer + " or receiver = " + quotedPlayer + ") and type = 'text' ORDER BY time DESC").execute();
                if (lm != null) {
                    _player.lastmessage = lm;
                    _player.save();
                }
                cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount()));
            }
        } else if (item.toString().equalsIgnoreCase(menu_item_3)) {
            // A row with delivered 2 is copied into a new row for the resend. Any other row is
            // resent in place. Text is sent directly. For files, delivered is set to 0 before
            // send(), because send() skips rows whose delivered is 2.
            String id = mRow.getString(mRow.getColumnIndex("_id"));
            int delivered = mRow.getInt(mRow.getColumnIndex("delivered"));
            String type = mRow.getString(mRow.getColumnIndex("type"));
            Messages m = Entity.query(Messages.class).where("_id = '" + id + "'").execute();
            if (m != null) {
                Messages m2;
                if (delivered == 2)
                    m2 = copy(m);
                else {
                    m2 = m;
                }
                if (type.equals("text")) {
                    String text = mRow.getString(mRow.getColumnIndex("text"));
                    try {
                        if(m2 != null) {
                            mds.sendMessage(player + "@" + getResources().getString(R.string.ip), "text", text, m2, true);
                            // For text, delivered is set to 1 only after sendMessage returns
                            // without throwing.
                            m2.delivered = 1;
                            m2.save();
                        }
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                } else {
                    if(m2 != null) {
                        m2.delivered = 0;
                        m2.save();
                        send(m2);
                    }
                }
                try{
                cursoradapter.changeCursor(databaseHelper.getAllData(player,cursoradapter.getCount() + 1));
                }
                catch (Exception ex){}
            }
        }
        else if(item.toString().equalsIgnoreCase(menu_item_4)){
            String id = mRow.getString(mRow.getColumnIndex("_id"));
            Messages m = Entity.query(Messages.class).where("_id = '" + id + "'").execute();
            if(m != null){
                Intent intent = new Intent(this,DoodleActivity.class);
                // Opens the message's stored file in the doodle screen for this contact.
                intent.putExtra("image_from_chat", m.file.path);
                intent.putExtra("player", player);
                startActivity(intent);
            }
        }

        return true;
    }

    public void showOfflineToast(){
        Toast.makeText(this,"Your are Offline!",Toast.LENGTH_SHORT).show();
    }
    public void showvideopickerdialog(){
        // A new dialog is built each time. video_picker_listener closes it before acting on the
        // choice.
        videoPickerDialog = new Dialog(this);
        videoPickerDialog.setTitle("Select Source");
        videoPickerDialog.setContentView(R.layout.video_picker_dialog_layout);
        TextView source_gallery = (TextView) videoPickerDialog.findViewById(R.id.video_pick_gallery);
        TextView source_camera = (TextView) videoPickerDialog.findViewById(R.id.video_pick_camera);
        source_camera.setOnClickListener(video_picker_listener);
        source_gallery.setOnClickListener(video_picker_listener);
        videoPickerDialog.show();
    }
    /**
     * Creates and saves a new row with the current time and delivered set to 0, so it gets its own
     * id. The file, location and contacts fields point to the same objects as the original
     * message.
     */
    public Messages copy(Messages m) {
        Messages m2 = new Messages();
        m2.sender = m.sender;
        m2.receiver = m.receiver;
        m2.text = m.text;
        m2.time = "" + System.currentTimeMillis();
        m2.read = m.read;
        m2.type = m.type;
        m2.delivered = 0;
        m2.location = m.location;
        m2.file = m.file;
        m2.contacts = m.contacts;
        m2.player = m.player;
        m2.save();
        return m2;
    }

    /**
     * The gallery choice checks the connection first. The camera choice limits recording to 600
     * seconds at quality 0, the low setting of EXTRA_VIDEO_QUALITY, and starts only when some app
     * can handle the capture intent.
     */
    public View.OnClickListener video_picker_listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            videoPickerDialog.dismiss();
            switch(v.getId()){
                case R.id.video_pick_gallery:
                    if(Xmpp.isConnected()) {
                        Intent videoi = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(videoi, YOUR_SELECT_VIDEO_REQUEST_CODE);
                    }
                    else{
                        showOfflineToast();
                    }
                    break;
                case R.id.video_pick_camera:
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_RECORDING_DURATION);
                    takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                    if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takeVideoIntent, VIDEO_CAPTURE);
                    }
                    break;
                default:
                    break;
            }
        }
    };



    /**
     * Starts an upload only for gallery, camera, audio, video and document messages whose
     * delivered value is not 2. It sets up the progress label, makes the message the contact's
     * last message, and passes the list and adapter to FileSendingService. Other types, and null,
     * do nothing here.
     */
    public void send(Messages message) {
        Log.d("file_transfer","Got into send function");
        if (message != null) {
            if (message.type.equals("gallery") ||
                    message.type.equals("camera") ||
                    message.type.equals("audio") ||
                    message.type.equals("video") ||
                    message.type.equals("document")) {
                Log.d("file_transfer","Got into file type check");
                if (message.delivered != 2) {
                    Log.d("file_transfer","Got into file sending service initiator");

                    addProgressBar(message);
                    _player.lastmessage = message;
                    _player.save();

                    new FileSendingService(DetailsActivity.this, message, actualListView, cursoradapter);
                }
            }
        }
    }

    public boolean fileSizeCheck(String filePath){
        File f = new File(filePath);
        long fLength = f.length();
        Log.d("File Length", "" + fLength);
        // Compares the file length with MAX_UPLOAD_SIZE and returns true when the file is at or
        // under the limit.
        return (fLength > MAX_UPLOAD_SIZE)?false:true;
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity start and stop are reported in pairs, in onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * The constructor looks up the Player row on the calling thread. The background step loads the
     * vCard, copies DENSITY, HEIGHT, WIDTH and the profile fields, and writes the avatar as a PNG
     * in the cache folder. onPostExecute shows a saved avatar on the main thread. Inside this
     * task, player means this Player field, not the activity's name string.
     */
    class loadvcard extends AsyncTask<Object, Void, Object> {
        VCard vcard;
        Player player;

        public loadvcard(String name) {
            player = Entity.query(Player.class).where(Query.eql("player_name", name)).execute();
        }

        @Override
        protected Object doInBackground(Object... params) {
            if (player != null) {
                try {
                    vcard = VCardManager.getInstanceFor(Xmpp.connection).loadVCard(player.player_name + "@" + getResources().getString(R.string.ip));

                    // Each numeric field is parsed in its own try, so a missing or non-numeric
                    // value leaves only that field unchanged.
                    try {
                        player.density = Integer.parseInt(vcard.getField("DENSITY"));
                    } catch (Exception ex) {
                    }
                    try {
                        player.height = Integer.parseInt(vcard.getField("HEIGHT"));
                    } catch (Exception ex) {
                    }
                    try {
                        player.width = Integer.parseInt(vcard.getField("WIDTH"));
                    } catch (Exception ex) {
                    }
                    try {
                        if (player.profile == null)
                            player.profile = new Profile();

                        Profile profile = player.profile;
                        if(profile != null) {
                            profile.name = vcard.getField("NAME");
                            profile.aboutme = vcard.getField("ABOUT");
                            profile.work = vcard.getField("WORK");
                            profile.status = vcard.getField("STATUS");
                            profile.email = vcard.getField("EMAIL");
                            profile.number = vcard.getField("NUMBER");
                            profile.address = vcard.getField("ADDRESS");
                            profile.save();
                        }
                    } catch (Exception ex) {
                    }

                    File file;
                    byte[] bytes = vcard.getAvatar();
                    if (bytes != null) {
                        file = new File(getCacheDir() + "/" + player.player_name + ".PNG");
                        FileOutputStream fOut = new FileOutputStream(file);
                        // The avatar is decoded at a target size of 75 by 75. The PNG quality of
                        // 85 has no effect, because PNG compression is lossless.
                        Bitmap bmp = ScaledBitmap.decodeBitmapFromByteArray(bytes, 75, 75);
                        try {
                            bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                            fOut.flush();
                        } finally {
                            fOut.close();
                        }
                        player.avatar = file.getAbsolutePath();
                        bmp.recycle();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    // Saves the player in every case, so fields filled in before a failure are
                    // kept.
                    player.save();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (player != null) {
                if (player.avatar != null)
                    player_avatar.setImageURI(Uri.parse(player.avatar));
            }

        }
    }

    /**
     * Marks every unread row for this contact as read and saves it. It then sends one "packet"
     * message whose text is the last row's packetID plus ":seen". Nothing is sent when there are
     * no unread rows. A NotConnectedException is only printed, and the rows stay marked read.
     */
    class MakeRead extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            String packID = "";
            List<Messages> messages = Entity.query(Messages.class).where("player = " + DatabaseUtils.sqlEscapeString(player) + " and read = '0'").executeMulti();

            if (messages != null && messages.size() > 0) {
                for (Messages m : messages) {
                    m.read = 1;
                    packID = m.packetID;
                    m.save();
                }
                try {
                    mds.sendMessage(player + "@" + getResources().getString(R.string.ip), "packet", packID + ":seen", null, false);
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
    }
    /**
     * Called once for each tab while the tab row is built. It returns the display width in pixels.
     */
    private int getScreenWidth(){
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size  = new Point();
        display.getSize(size);
        Log.d("expressions", "Screen Width:"+size.x);
        return size.x;
    }
    /**
     * Shared by CustomTextWatcher and sendMessage. A key is a character index in content, and its
     * value is the emoticon code found at that index. sendMessage clears the map after a non-blank
     * send.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer,String> emoticons_map = new HashMap<>();//used for key = character position in cursor, value = emoticon code

    /**
     * Assigned in onCreate before onResume registers the receivers that use it.
     */
    private DiscussCursorAdapter cursoradapter;

    /**
     * The current input mode, re-read from "prefChangeKeyboard" after each switch made with
     * key_sc.
     */
    private String in_method;
    Button key_sc;
    ImageView key_manual;

}
