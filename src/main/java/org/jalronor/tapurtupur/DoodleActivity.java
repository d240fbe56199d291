/*
 * Runs a shared drawing screen for one chat peer, named by the "player" intent extra. On creation
 * it loads usage counters from shared preferences and asks whether to keep earlier work; either
 * answer opens a canvas chooser and replays strokes and images queued per player through
 * drawfromofflinecache. Toolbar taps go through clickEvent, which sets pen colour and width,
 * undoes, switches canvases, and pulls gallery or camera images into a draggable overlay; dropping
 * the overlay draws it and sends it as a file message carrying its position. While resumed, four
 * local broadcast receivers feed incoming strokes, transfer progress, chat messages and presence
 * into the view, and onPause unregisters them. Unsubscribed users are held to counters kept in
 * preferences and are shown a subscribe prompt once a counter runs out.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivotro.dragview.DragActivity;
import com.mivotro.dragview.DragLayer;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jalronor.common.ImageHelper;
import org.jalronor.data.DoodleEvent;
import org.jalronor.data.DoodleFiles;
import org.jalronor.data.DoodleTable;
import org.jalronor.data.Messages;
import org.jalronor.data.Player;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.dialogs.WorkspaceChooser;
import org.jalronor.model.MyAccount;
import org.jalronor.model.StoreFiles;
import org.jalronor.model.StoreMessages;
import org.jalronor.network.MessageDeliveryService;
import org.jalronor.registration.AsyncPremiumFeatureInfoManager;
import org.jalronor.registration.ContactManager;
import org.jalronor.transfers.FileSendingService;
import org.jalronor.transfers.UpdateSubscriptionStatusService;
import org.jalronor.views.ScaledBitmap;
import org.jalronor.views.SurfaceInflater;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

public class DoodleActivity extends Activity {

    /**
     * Set to this at the end of onCreate and returned by getInstance, so it points at the most
     * recently created instance.
     */
    public static DoodleActivity activity;
    MessageDeliveryService mds;
    public StoreFiles store;
    public StoreMessages mstore;
    public String player;
    Vibrator vib;

    ImageView dragview;
    RelativeLayout drag_layout;
    DragActivity dragactivity;

    ImageView pane1, pane2, pane3, pane4;

    SurfaceInflater surface;

    Bitmap capturedBitmap;
    /**
     * The camera writes its full-size photo here through EXTRA_OUTPUT; onActivityResult reads it,
     * writes a resized copy, and then deletes it.
     */
    final String capturedImageFile = Environment.getExternalStorageDirectory() + "/.tapurtupur/files/capturedImage.jpg";

    DragLayer draglayer;

    LinearLayout composing_view;
    View toggleview;
    Thread chatman;

    private ContactManager cm;

    private ImageView avatar;

    private Player _player;
    /**
     * Static so the static getUserNumber can read it; it is assigned in onCreate, so getUserNumber
     * needs an instance to have been created first or it throws a NullPointerException.
     */
    private static SharedPreferences doodlePreferences;
    /**
     * Stays false until the restore dialog is answered; once it is true, every onResume replays
     * the offline queue again.
     */
    private boolean drawOfflineCache;

    /**
     * Persisted under the "doodle" key; only written while the user is unsubscribed (see
     * setDoodleUsageCount).
     */
    private int usage_count;
    /**
     * Counts gallery and camera imports for unsubscribed users, persisted under "location_share";
     * at 3 or more further imports are refused.
     */
    private int location_share_usage_count;
    private int subscribed_user;

    private final String log_tag = "subscription_status";

    /**
     * These codes tell onActivityResult which startActivityForResult call returned: 101 for the
     * gallery picker and 103 for the camera.
     */
    final int YOUR_SELECT_PICTURE_REQUEST_CODE = 101;
    final int YOUR_SELECT_VIDEO_REQUEST_CODE = 102;
    final int YOUR_TAKE_PHOTO_REQUEST_CODE = 103;

    private int	menu_caller;
    /**
     * Hold the localized Small, Medium and Large labels captured while the context menu is built.
     */
    private String Large;
    private String Medium;
    private String Small;

    // Handles the results of subscription status requests
    public Handler myHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // What codes: 10 and 30 show fixed success toasts, while 20 and 40 show the
            // server_response string from the message bundle and then finish the activity.
            // Returning false for any other code lets the Handler fall through to its own
            // handleMessage. The isShowing guard covers replies to the request sent from onCreate,
            // where pd_status was never shown.
            if (msg.what == 10) {
                if (pd_status.isShowing()) pd_status.dismiss();
                Toast.makeText(getApplicationContext(),"You have been successfully subscribed for AT3 Premium Features.",Toast.LENGTH_LONG).show();
                return true;
            } else if (msg.what == 20) {
                if (pd_status.isShowing()) pd_status.dismiss();
                Toast.makeText(getApplicationContext(),msg.getData().getString("server_response"),Toast.LENGTH_LONG).show();
                finish();
                return true;
            }  else if (msg.what == 30) {
                if (pd_status.isShowing()) pd_status.dismiss();
                Toast.makeText(getApplicationContext(),"You have been successfully unsubscribed from AT3 Premium features.",Toast.LENGTH_LONG).show();
                return true;
            }  else if (msg.what == 40) {
                if (pd_status.isShowing()) pd_status.dismiss();
                Toast.makeText(getApplicationContext(),msg.getData().getString("server_response"),Toast.LENGTH_LONG).show();
                finish();
                return true;
            } else {
                return false;
            }
        }
    });
    /**
     * Built in onCreate before the first status request starts, because every myHandler branch
     * touches it.
     */
    public ProgressDialog pd_status;
    private String picturePath;

    /**
     * Created with the activity on the main thread, so runnables posted from the delay threads
     * below run on the UI thread where the views can be drawn.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before any resources are loaded, and requestWindowFeature has to
        // run before setContentView or Android rejects it.
        MyLocal.setLocale(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        pd_status = new ProgressDialog(this);

        // get subscription status
        new UpdateSubscriptionStatusService(getApplicationContext(), UpdateSubscriptionStatusService.REQUEST_SUBSCRIPTION_STATUS, myHandler);

        // Mode 0 is MODE_PRIVATE; the file is named after the package, and it must be loaded
        // before the counters below are read.
        doodlePreferences = getSharedPreferences(this.getPackageName(), 0);
        usage_count = getDoodleUsageCount();
        location_share_usage_count = getLocationUsageCount();

        // register google analytics
        try {
            // Analytics failures only produce a toast; the screen keeps loading.
            Tracker t = ((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.APP_TRACKER);
            t.setScreenName("Doodle");
            t.send(new HitBuilders.AppViewBuilder().build());
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error"+e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // get subscribed status
        subscribed_user = getSubscribedStatus();
        cm = new ContactManager(getContentResolver());
        // Precondition: the launching intent must carry extras with a "player" string, otherwise
        // getExtras() returns null and this line throws.
        player = getIntent().getExtras().getString("player");

        MyAccount.setActiveChat(player,this);
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mds = new MessageDeliveryService( this);

        // ORMDroid has to be initialised before the stores are built and before the Entity.query
        // calls below and in the replay code.
        ORMDroidApplication.initialize(this);
        store = new StoreFiles(this);
        mstore = new StoreMessages(this);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Screen size is published to Final and later used as the decode bounds for every image
        // that goes into the drag overlay.
        Final.mHeight = displaymetrics.heightPixels;
        Final.mWidth = displaymetrics.widthPixels;
        Final.mDensity = displaymetrics.densityDpi;

        setContentView(R.layout.doodle_layout);

        // The download overlay starts hidden and is raised above the canvas so it covers the
        // canvas when DoodleReceiver shows it.
        downloadingimage = (ImageView)findViewById(R.id.downloading_image);
        downloadingimage.bringToFront();
        hideDownloadAnimation();

        TextView title = (TextView) findViewById(R.id.title);

        String contact_name = cm.getContactName(player);
        // An empty looked-up name falls back to the raw player value as the title.
        if(!contact_name.equals("")) {
            title.setText(contact_name);
        } else {
            title.setText(player);
        }

        avatar = (ImageView) findViewById(R.id.play_avatar);
        // The Player row is loaded once here; a missing row or avatar leaves the default image.
        // Its presence field is read again in onResume.
        _player = Entity.query(Player.class).where(Query.eql("player_name", player)).execute();
        if(_player != null) {
            String playavatar = _player.avatar;
            if(playavatar != null) avatar.setImageURI(Uri.parse(playavatar));
        }

        surface = (SurfaceInflater) findViewById(R.id.surface);

        draglayer = (DragLayer)findViewById(R.id.drag_layer);
        dragview = (ImageView) findViewById(R.id.DragImageView);
        drag_layout = (RelativeLayout)findViewById(R.id.drag_layout);
        msgcount = (TextView)findViewById(R.id.messagecount);
        pane1 = (ImageView) findViewById(R.id.space1);
        pane2 = (ImageView) findViewById(R.id.space2);
        pane3 = (ImageView) findViewById(R.id.space3);
        pane4 = (ImageView) findViewById(R.id.space4);

        drawOfflineCache = false;

        // Yes keeps the current drawing and No clears every canvas first. Both then open the
        // workspace chooser, refresh the thumbnails and replay the offline queue. Yes counts a use
        // only for unsubscribed users, while No always increments in memory, but
        // setDoodleUsageCount persists only when unsubscribed. For example, a subscribed user who
        // answers No moves usage_count from 7 to 8 in memory, while the stored value stays 7.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        switchview();
                        updatepane();

                        // Waits 200 ms off the UI thread and then posts the replay back through
                        // handler, so the drawing itself happens on the main thread after the
                        // chooser has been shown.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        drawfromofflinecache();
                                    }
                                });
                            }
                        }).start();

                        drawOfflineCache = true;

                        if(getSubscribedStatus()==0) usage_count++;

                        setDoodleUsageCount(usage_count);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Clearing happens before switchview so the chooser's
                                        // thumbnails, taken from surface.getChildViewAt, already
                                        // show the emptied canvases.
                                        surface.clearAll();
                                        switchview();
                                        updatepane();
                                        drawfromofflinecache();
                                    }
                                });

                            }
                        }).start();
                        drawOfflineCache = true;
                        usage_count++;
                        setDoodleUsageCount(usage_count);
                        break;
                }
            }
        };

        // Not cancelable, so the user must choose Yes or No; the first replay is started only from
        // those buttons, because drawOfflineCache is still false at the first onResume.
        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.Doodle_Load_Previous_Activity))
                .setPositiveButton(getResources().getString(R.string.Yes), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.No), dialogClickListener).show();

        chat_notify = (FrameLayout) findViewById(R.id.chat_notify);
        // Tapping the unread-message badge finishes this screen and returns to whatever activity
        // is below it.
        chat_notify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        }).start();

        // Both tools open their size menu as a context menu; clickEvent calls performLongClick so
        // a plain tap also opens it.
        registerForContextMenu(findViewById(R.id.width_picker));
        registerForContextMenu(findViewById(R.id.eraser));

        activity = this;
    }

    /**
     * Blocking GET of the subscription status using the MainActivity token. The body is logged,
     * parsed as an int and handed to MainActivity.setSubscriptionStatus. Returns the body, or null
     * after a protocol or I/O error.
     */
    private String getData() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Loading Subscription Data ...");
        pd.show();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httppost = new HttpGet("https://subscriptions.example/getsubscriptionstatus" +
                "?token=" + MainActivity.getToken());


        Log.d(log_tag, "https://subscriptions.example/getsubscriptionstatus");

        try {
            final HttpResponse response = httpclient.execute(httppost);
            final String res = EntityUtils.toString(response.getEntity());
            if (res.length() > 4000) {
                Log.v(log_tag, "res.length = " + res.length());
                // Splits long bodies so no single log call carries more than 4000 characters. For
                // 9000 characters, chunk_count is 2: chunks 0 and 1 cover 0-4000 and 4000-8000,
                // and chunk 2 hits max 12000 >= 9000 and logs the tail from 8000. At exactly 8000
                // the last chunk is empty.
                int chunk_count = res.length() / 4000; // integer division
                for (int i = 0; i <= chunk_count; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= res.length()) {
                        Log.v(log_tag, "chunk " + i + " of " + chunk_count + ":" + res.substring(4000 * i));
                    } else {
                        Log.v(log_tag, "chunk " + i + " of " + chunk_count + ":" + res.substring(4000 * i, max));
                    }
                }
            } else {
                Log.v(log_tag, res);
            }
            try {
                // A non-numeric body leaves the stored status unchanged; finally closes the dialog
                // whether or not parsing succeeded.
                MainActivity.setSubscriptionStatus(Integer.parseInt(res));
            } catch (Exception e) {
            } finally {
                pd.dismiss();
            }
            return res;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    private int getSubscribedStatus() {
        // A missing key reads as 0, so every caller treats a user without the stored flag as
        // unsubscribed.
        return doodlePreferences.getInt("subscribed", 0);
    }

    /**
     * Blocking GET to the subscribe endpoint; every path, including both exception branches,
     * dismisses the progress dialog.
     */
    private void sendSubscriptionRequest() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Sending subscription request ...");
        pd.setCancelable(false);
        pd.show();

        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httppost = new HttpGet("https://subscriptions.example/mobilesubscribe" +
                "?token=" + MainActivity.getToken());


        Log.d(log_tag, "https://subscriptions.example/mobilesubscribe");

        try {
            final HttpResponse response = httpclient.execute(httppost);
            final String res = EntityUtils.toString(response.getEntity());
            if (res.length() > 4000) {
                Log.v(log_tag, "res.length = " + res.length());
                int chunk_count = res.length() / 4000; // integer division
                for (int i = 0; i <= chunk_count; i++) {
                    int max = 4000 * (i + 1);
                    if (max >= res.length()) {
                        Log.v(log_tag, "chunk " + i + " of " + chunk_count + ":" + res.substring(4000 * i));
                    } else {
                        Log.v(log_tag, "chunk " + i + " of " + chunk_count + ":" + res.substring(4000 * i, max));
                    }
                }
            } else {
                Log.v(log_tag, res);
            }

            pd.dismiss();
            // The match is exact and case-sensitive, so a body such as "ok\n" or "OK" takes the
            // showUsageError branch.
            if(res.contentEquals("ok")){
                Toast.makeText(getApplicationContext(), "You have been successfully subscribed for DoodleTalk premium features.", Toast.LENGTH_LONG).show();
                MainActivity.setSubscriptionStatus(1);
            } else {
                showUsageError();
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
            pd.dismiss();
        } catch (IOException e) {
            e.printStackTrace();
            pd.dismiss();
        }
    }

    /**
     * Prompt shown when a free allowance runs out. Accepting shows pd_status and starts a
     * REQUEST_SUBSCRIPTION call whose outcome comes back through myHandler, which dismisses
     * pd_status; declining just closes the prompt.
     */
    private void showUsageError() {

        AlertDialog.Builder usage_expired_msg = new AlertDialog.Builder(DoodleActivity.this);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        pd_status.setMessage("Sending subscription request...");
                        pd_status.setCancelable(false);
                        pd_status.show();
                        new UpdateSubscriptionStatusService(DoodleActivity.this, UpdateSubscriptionStatusService.REQUEST_SUBSCRIPTION, myHandler);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };

        usage_expired_msg.setCancelable(false);
        usage_expired_msg.setMessage(getResources().getString(R.string.doodle_usage_expired))
                .setPositiveButton(getResources().getString(R.string.subscribe_OK), dialogClickListener)
                .setNegativeButton(getResources().getString(R.string.subscribe_NO), dialogClickListener).show();
    }

    private int getLocationUsageCount() {
        return doodlePreferences.getInt("location_share", 0);
    }
    private void setLocationUsageCount(int val)
    {
        // apply() writes in the background, and the in-memory counter in the caller is already
        // updated.
        doodlePreferences.edit().putInt("location_share", val).apply();
    }

    /**
     * Shows the chooser with snapshots of all four canvases. On selection that canvas is displayed
     * and its thumbnail highlighted, and if the intent carried an "image_from_chat" path, that
     * file is decoded to screen bounds and placed in the drag overlay. The extra is read on every
     * selection, so the chat image is offered again each time a workspace is picked.
     */
    public void switchview() {

        WorkspaceChooser chooser = new WorkspaceChooser(this);
        chooser.show();
        chooser.setViews(surface.getChildViewAt(0),
                surface.getChildViewAt(1), surface.getChildViewAt(2),surface.getChildViewAt(3));
        chooser
                .setOnWorkspaceSelectedListener(new WorkspaceChooser.onWorkspaceSelected() {
                    @Override
                    public void workspaceselected(int id) {
                        surface.setDisplayedChild(id);
                        switch (id) {
                            case 0:
                                setSelectedPane(findViewById(R.id.space1));
                                String image_from_chat = getIntent().getExtras().getString("image_from_chat");
                                if(image_from_chat != null) {
                                    dropaction(ScaledBitmap.decodeBitmapFromFile(image_from_chat, Final.mWidth, Final.mHeight));
                                }
                            break;

                            case 1:
                                setSelectedPane(findViewById(R.id.space2));
                                image_from_chat = getIntent().getExtras().getString("image_from_chat");
                                if(image_from_chat != null) {
                                    dropaction(ScaledBitmap.decodeBitmapFromFile(image_from_chat, Final.mWidth, Final.mHeight));
                                }
                            break;

                            case 2:
                                setSelectedPane(findViewById(R.id.space3));
                                image_from_chat = getIntent().getExtras().getString("image_from_chat");
                                if(image_from_chat != null) {
                                    dropaction(ScaledBitmap.decodeBitmapFromFile(image_from_chat, Final.mWidth, Final.mHeight));
                                }
                            break;

                            case 3:
                                setSelectedPane(findViewById(R.id.space4));
                                image_from_chat = getIntent().getExtras().getString("image_from_chat");
                                if(image_from_chat != null) {
                                    dropaction(ScaledBitmap.decodeBitmapFromFile(image_from_chat, Final.mWidth, Final.mHeight));
                                }
                            break;

                        }
                    }
                });
    }

    public static DoodleActivity getInstance() {
        return activity;
    }

    /**
     * Copies snapshots of canvases 0 and 1 into the first two thumbnails; called after each change
     * that alters a drawing, such as undo, clear, replay or an incoming event.
     */
    public void updatepane() {
        pane1.setImageBitmap(surface.getChildViewAt(0));
        pane2.setImageBitmap(surface.getChildViewAt(1));
    }

    /**
     * Resets the frames of the first two thumbnails to the normal colour and then marks the parent
     * of v red; v must have a View parent.
     */
    public void setSelectedPane(View v) {
        ((View)pane1.getParent()).setBackgroundColor(this.getResources().getColor(R.color.edittext_text_color));
        ((View)pane2.getParent()).setBackgroundColor(this.getResources().getColor(R.color.edittext_text_color));
        ((View)v.getParent()).setBackgroundColor(Color.RED);
    }

    @SuppressWarnings("deprecation")
    public void clickEvent(View v) {
        // Every toolbar tap gives a 50 ms vibration before dispatching on the view id.
        vib.vibrate(50);
        switch (v.getId()) {
            case R.id.attach_gallery:
                // gallery
                togglemenuitem(toggleview);

                // Free-tier gate shared by gallery and camera: an unsubscribed user with a count
                // of 3 or more gets the subscribe prompt. Otherwise the count is raised, saved and
                // reported with the user number. For example, a count of 2 becomes 3 and the
                // picker opens, and the next tap is refused.
                if(location_share_usage_count >= 3 && getSubscribedStatus()==0) {
                    showUsageError();
                } else {
                    if(getSubscribedStatus()==0) {
                        location_share_usage_count++;
                        setLocationUsageCount(location_share_usage_count);
                        AsyncPremiumFeatureInfoManager mPremiumFeatureInfoManager =
                                new AsyncPremiumFeatureInfoManager(getApplicationContext(),
                                        getUserNumber(),
                                        "POST",
                                        "location_share",
                                        location_share_usage_count);
                        mPremiumFeatureInfoManager.execute();
                    }

                    // Picks from external images; the result arrives in onActivityResult with code
                    // 101.
                    Intent galleryi = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(galleryi, YOUR_SELECT_PICTURE_REQUEST_CODE);
                }
                break;

            case R.id.attach_camera:
                // camera
                togglemenuitem(toggleview);

                if(location_share_usage_count >= 3 && getSubscribedStatus()==0) {
                    showUsageError();
                } else {
                    if(getSubscribedStatus()==0) {
                        location_share_usage_count++;
                        setLocationUsageCount(location_share_usage_count);
                        AsyncPremiumFeatureInfoManager mPremiumFeatureInfoManager =
                                new AsyncPremiumFeatureInfoManager(getApplicationContext(),
                                        getUserNumber(),
                                        "POST",
                                        "location_share",
                                        location_share_usage_count);
                            mPremiumFeatureInfoManager.execute();
                    }

                    // Capture Image
                    File f = new File(Environment.getExternalStorageDirectory() + "/.tapurtupur/files/");
                    // The folder has to exist before the camera app can write capturedImageFile
                    // into it.
                    if (!f.isDirectory())
                        f.mkdirs();

                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // With EXTRA_OUTPUT set, the camera writes the full image to this file rather
                    // than returning a thumbnail, so onActivityResult reads the file and ignores
                    // the returned intent.
                    Uri outputFileUri = Uri.fromFile(new File(capturedImageFile));
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                    startActivityForResult(takePictureIntent, YOUR_TAKE_PHOTO_REQUEST_CODE);
                }
                break;
            case R.id.attach_canvas:
                togglemenuitem(toggleview);
                surface.sendBitmap();
                break;
            case R.id.attach_view:
                toggleview = v;
                togglemenuitem(toggleview);
                break;

            case R.id.drop:
                // The drop button is visible only after dropaction, so dragactivity is set by
                // then. The overlay bitmap is drawn at the drag view's current left and top on the
                // displayed canvas.
                findViewById(R.id.drop).setVisibility(View.GONE);
                drag_layout.setVisibility(View.GONE);
                int x = dragview.getLeft();
                int y = dragview.getTop();
                surface.drawSelfBitmap(dragactivity.getBitmap(),
                        x, y, -1);

                if (Xmpp.isConnected()) {
                    Messages msg = new Messages();
                    msg.id = -1;
                    msg.time = picturePath;
                    msg.receiver = player;
                    msg.sender = new MyAccount(this).getUserName()+"@"+getResources().getString(R.string.ip)+"/Smack";
                    // The type string lists x, y, canvas index, width and height, for example
                    // "doodlefile image 40 120 1 300 200"; the receiving side reads the same five
                    // numbers in the same order. The saved file path travels in the time field.
                    msg.type = "doodlefile image "+x+" "+y+" "+surface.getDisplayedChild()+" "+dragview.getWidth()+" "+dragview.getHeight();
                    new FileSendingService(this, msg, null, null);
                } else {
                    showOfflineToast();
                }
                break;

            case R.id.clear:
                togglemenuitem(toggleview);
                surface.clear();
                updatepane();
                break;

            case R.id.color_picker:
                togglemenuitem(toggleview);
                // The colour dialog opens on red; OK stores the colour and reapplies
                // last_pen_width, so picking a colour after the eraser also restores the pen
                // width.
                AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, Color.RED, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        surface.setColor(color);
                        last_selected_color = color;
                        surface.setWidth(last_pen_width);
                    }

                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {

                    }
                });
                dialog.show();

                break;

            case R.id.width_picker:
                togglemenuitem(toggleview);
                // Opens the context menu registered in onCreate, with items 1 to 3.
                findViewById(R.id.width_picker).performLongClick();
                break;

            case R.id.eraser:
                // The eraser paints in white; its context menu offers items 4 to 6, which change
                // only the width.
                surface.setColor(Color.WHITE);
                togglemenuitem(toggleview);
                findViewById(R.id.eraser).performLongClick();
                break;

            case R.id.undo:
                // Undo is followed by a thumbnail refresh so the panes match the canvas.
                surface.undo();
                updatepane();
                break;

            case R.id.redo:
                surface.redo();
                break;

            case R.id.space1:
                // Tapping the first two thumbnails switches the canvas directly, without the
                // chooser.
                surface.setDisplayedChild(0);
                setSelectedPane(v);
                break;

            case R.id.space2:
                surface.setDisplayedChild(1);
                setSelectedPane(v);
                break;

            default:
                break;
        }
    }

    /**
     * A null bitmap, for example from a failed decode, is ignored. Otherwise the drop button, a
     * usage hint and the overlay are shown, and the image is saved as a JPEG at quality 90 under a
     * timestamp name that becomes picturePath for the drop send. If the write throws, picturePath
     * keeps its earlier value.
     */
    public void dropaction(Bitmap b) {
        if (b != null) {
            findViewById(R.id.drop).setVisibility(View.VISIBLE);

            Toast.makeText(this, "LongPress to Drag\n"+"Pinch to Scale", Toast.LENGTH_LONG).show();
            drag_layout.setVisibility(View.VISIBLE);
            dragactivity = new DragActivity(this);
            dragactivity.setupViews(draglayer, dragview, b);

            // save picture source for sending
            File f = new File(Environment.getExternalStorageDirectory() + "/.tapurtupur/files/");
            if (!f.isDirectory())
                f.mkdirs();

            String filename = Environment.getExternalStorageDirectory() + "/.tapurtupur/files/"
                    + System.currentTimeMillis() + ".jpg";

            try {
                FileOutputStream out = new FileOutputStream(filename);
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                picturePath = filename;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Gallery result: the MediaStore DATA column turns the content URI into a file path, and
        // the image is loaded, rewritten under a timestamp name with 1024 as the size argument,
        // decoded to screen bounds and passed to dropaction.
        if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE
                && resultCode == RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            picturePath = cursor.getString(columnIndex);
            cursor.close();

            // generate image filename
            String time_in_millis = "" + System.currentTimeMillis();
            String image_filename = time_in_millis + ".jpg";

            // set directory
            String temp_directory = Environment.getExternalStorageDirectory() + "/.tapurtupur/files";

            // read image into buffer
            Bitmap temp_image = ImageHelper.getImageFromFile(picturePath);

            // resize and compress
            ImageHelper.resizeAndWriteImageToFile(temp_image, 1024, temp_directory, image_filename);
            dropaction(ScaledBitmap.decodeBitmapFromFile(temp_directory + "/" + image_filename, Final.mWidth, Final.mHeight));
        }

        // camera result
        if (requestCode == YOUR_TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            // By this point we have the camera photo on disk
            if(capturedBitmap != null) {
                capturedBitmap.recycle();
            }

            // Reads the photo the camera wrote through EXTRA_OUTPUT.
            Bitmap temp_image = ImageHelper.getImageFromFile(capturedImageFile);

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // The target width is the screen width minus 20, so a 1080-pixel-wide screen gives
            // 1060; the same value is used to resize and again when writing the copy.
            display.getSize(size);

            // resize image
            temp_image = ImageHelper.resizeImage(temp_image, size.x - 20);

            // write to file
            String directory = Environment.getExternalStorageDirectory() + "/.tapurtupur/files";
            String filename = System.currentTimeMillis() + ".jpg";

            ImageHelper.resizeAndWriteImageToFile(temp_image, size.x - 20, directory, filename);

            // delete old image
            File imageFile = new File(capturedImageFile);
            // The raw capture is deleted once the resized copy exists, so the next capture starts
            // from an empty path.
            imageFile.delete();

            dropaction(ScaledBitmap.decodeBitmapFromFile(directory + "/" + filename, Final.mWidth, Final.mHeight));
        }
    }


    /**
     * Raises the unread count, shows the badge with the number, shakes it and vibrates for 125 ms;
     * onResume resets the count to 0.
     */
    public void notify_new_message_arrived() {
        unreadcount++;
        chat_notify.setVisibility(View.VISIBLE);
        msgcount.setVisibility(View.VISIBLE);
        msgcount.setText(unreadcount + "");

        final Animation animShake = AnimationUtils.loadAnimation(this, R.anim.shake);
        msgcount.startAnimation(animShake);

        Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(125);
    }

    private void setDoodleUsageCount(int val) {
        // Only unsubscribed users have their count stored, so a subscribed user's stored value
        // stays where it was.
        if(getSubscribedStatus()==0){
            doodlePreferences.edit().putInt("doodle", val).apply();
        }
    }

    private int getDoodleUsageCount() {
        return doodlePreferences.getInt("doodle", 0);
    }

    /**
     * Returns "" when no number has been stored; needs doodlePreferences to be set by an earlier
     * onCreate.
     */
    public static String getUserNumber() {
        return doodlePreferences.getString("reg_user_number", "");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read from preferences so the gate in clickEvent uses the stored value after any
        // change made while paused.
        location_share_usage_count = getLocationUsageCount();

        // The presence colour comes from the Player row loaded in onCreate; mPresenceReceiver
        // updates it while resumed.
        if(this._player != null && "available".equals(this._player.presence)){
            ((View) avatar.getParent()).setBackgroundResource(R.drawable.green);
        } else {
            ((View) avatar.getParent()).setBackgroundResource(R.drawable.white);
        }

        MyAccount.setActiveChat(player, this);
        unreadcount = 0;
        chat_notify.setVisibility(View.GONE);
        msgcount.setVisibility(View.GONE);
        Final.hasFocus = true;
        // Each receiver registered here is unregistered in onPause, so they are live only while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPresenceReceiver, new IntentFilter("presence"));
        LocalBroadcastManager.getInstance(this).registerReceiver(FileReceiver, new IntentFilter("progress-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(MessageReceiver, new IntentFilter("message-event"));
        LocalBroadcastManager.getInstance(this).registerReceiver(DoodleReceiver, new IntentFilter("doodle-event"));

        // After the restore dialog has been answered, every return to the foreground replays
        // whatever was queued while paused, using the same 200 ms delay and post.
        if (drawOfflineCache) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            drawfromofflinecache();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Final.hasFocus = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(FileReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(MessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(DoodleReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPresenceReceiver);
    }

    /**
     * Messages starting with "progress" carry a fraction that is scaled by 100 and truncated, so
     * "progress 0.457" shows 45 %; a negative result hides the overlay with an error toast and
     * exactly 100 hides it. Messages starting with "received" carry file data, and anything else
     * is treated as a stroke event and drawn.
     */
    private BroadcastReceiver DoodleReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");
            Log.d("onReceive",message);
            if (message != null) {

                String[] tmp = message.split(" ");
                if (message.startsWith("progress")) {
                    try {
                        int p = (int) (Float.parseFloat(tmp[1]) * 100);
                        showDownloadAnimation();
                        showDownloadPercentage(p);

                        if(p<0) {
                            hideDownloadAnimation();
                            Toast.makeText(DoodleActivity.this, "unable to receive", Toast.LENGTH_LONG).show();
                        } else if(p == 100) hideDownloadAnimation();
                    } catch (Exception e) {}
                } else if (message.startsWith("received")) {

                    try {
                        hideDownloadAnimation();
                        // The text must split on ':' into exactly two parts, for example "received
                        // doodlefile image 40 120 1 300 200:<path>". The first part must give
                        // eight space-separated tokens, so t[3] to t[7] are x 40, y 120, canvas 1,
                        // width 300 and height 200. A path containing ':' fails the check and
                        // draws nothing.
                        String[] file_info = message.split(":");
                        if(file_info.length == 2) {
                            String file_path = file_info[1];
                            String[] t = file_info[0].split(" ");
                            if(t.length == 8 && t[1].equalsIgnoreCase("doodlefile") && t[2].equalsIgnoreCase("image")) {
                                surface.drawBitmap(file_path, Integer.parseInt(t[3]), Integer.parseInt(t[4]), Integer.parseInt(t[5]), Integer.parseInt(t[6]), Integer.parseInt(t[7]));
                            }
                        }
                        updatepane();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    surface.drawEvent(message);
                    updatepane();
                }
            }
        }
    };

    /**
     * Only text with at least one non-whitespace character counts as a new chat message; one or
     * two spaces and other blank strings produce no badge.
     */
    private BroadcastReceiver MessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("message");

            if (text != null) {
                if (text.equals("  ")) {
                } else if (text.equals(" ")) {
                }
                if (text != null && text.trim().length() > 0) {
                    notify_new_message_arrived();
                }
            }
        }
    };

    /**
     * Listens on progress-event; a progress value that scales to exactly -1, such as -0.01, shows
     * the unable-to-receive toast.
     */
    private BroadcastReceiver FileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String message = intent.getStringExtra("message");
            Log.d("progress",message);
            if (message != null) {
                String[] tmp = message.split(" ");
                if (message.startsWith("progress")) {
                    try {
                        int p = (int) (Float.parseFloat(tmp[1]) * 100);
                        if(p == -1) Toast.makeText(DoodleActivity.this, "unable to receive", Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                    }
                } else if (message.startsWith("received")) {
                    try {

                        Messages m = Entity.query(Messages.class).where(Query.eql("_id", tmp[1])).execute();
                    } catch (Exception e) {
                    }
                }
            }

        }
    };

    /**
     * Remember the pen's last width and colour so that choosing a pen size after the eraser
     * restores black or the picked colour; they start at 5 and black.
     */
    private float last_pen_width = 5;
    private int last_selected_color = Color.BLACK;
    public TextView msgcount;
    FrameLayout chat_notify;
    public int unreadcount = 0;
    ImageView downloadingimage;
    /**
     * The message is split at its first space, so "available p1" gives state "available" and
     * player "p1". A message with no space makes indexOf return -1 and substring throw. Only
     * messages for this screen's player change the avatar frame, green when available and white
     * otherwise.
     */
    private BroadcastReceiver mPresenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");

            // message is "<presence> <player>"
            String player = message.substring(message.indexOf(" "), message.length()).trim();
            message = message.substring(0, message.indexOf(" ")).trim();
            if (player.equals(DoodleActivity.this.player)) {
                if (message.equals("available")) {
                    ((View) avatar.getParent())
                            .setBackground(getResources().getDrawable(
                                    R.drawable.green));
                } else {
                    ((View) avatar.getParent())
                            .setBackground(getResources().getDrawable(
                                    R.drawable.white));
                }

            }

        }
    };

    @Override
    protected void onDestroy() {
        player = "";

        super.onDestroy();
    }

    public void showDownloadPercentage(int n) {
        TextView t = (TextView) findViewById(R.id.download_pctng);
        // Shows the value with a percent sign, for example "45 %".
        t.setText(n + " %");
    }

    public void hideDownloadAnimation() {
        ((View) downloadingimage.getParent()).setVisibility(View.GONE);
    }

    /**
     * Starts only when hidden, so repeated progress ticks do not restart the animation. The
     * AnimationDrawable is stopped and started inside a post so it runs after the view has been
     * laid out and always restarts from its first frame.
     */
    public void showDownloadAnimation() {
        View v = (View) downloadingimage.getParent();
        if(v.getVisibility()!=View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            v.bringToFront();
            downloadingimage.setBackgroundResource(R.drawable.downloading_anim);
            downloadingimage.post(new Runnable() {
                @Override
                public void run()
                {
                    AnimationDrawable frameAnimation = (AnimationDrawable) downloadingimage.getBackground();
                    frameAnimation.stop();
                    frameAnimation.start();
                }
            });
        }

    }

    public void showOfflineToast() {
        Toast.makeText(this, "Unable to Deliver. Your are Offline!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Drains the offline queue for this player one row at a time: fetch a DoodleTable row, draw
     * it, delete it, and repeat until the query returns null. doodle_event rows are drawn only
     * when their DoodleEvent type is "stroke"; doodlefile rows draw the stored image with its
     * position fields parsed as ints. Each fetched row is deleted, whatever its type, so the loop
     * moves on. An exception, such as a non-numeric field, stops the replay and leaves that row
     * and later ones queued for the next call.
     */
    public void drawfromofflinecache() {
        try {
            if(player != null) {
                while(true) {
                    DoodleTable t = Entity.query(DoodleTable.class).where(Query.eql("player", this.player)).execute();
                    if(t != null) {
                        if (t.type.equals("doodle_event")) {
                            String event = t.event;
                            DoodleEvent de = new DoodleEvent(event);
                            if (de.getType().equals("stroke")) {
                                surface.drawEvent(event);
                            }
                        } else if (t.type.equals("doodlefile")) {
                            DoodleFiles f = t.files;
                            surface.drawBitmap(f.path, Integer.parseInt(f.left), Integer.parseInt(f.top), Integer.parseInt(f.canvasid), Integer.parseInt(f.width), Integer.parseInt(f.height));
                        }
                        t.delete();
                    } else break;
                }
            }
        } catch(Exception e) {}
    }

    /**
     * Flips the attachment panel between shown and hidden with a fade and swaps the toggle icon;
     * item must be an ImageView.
     */
    private void togglemenuitem(View item){
        LinearLayout attachments = (LinearLayout)findViewById(R.id.attachment_views);
        if(attachments.getVisibility() == View.VISIBLE) {
            attachments.startAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_out));
            attachments.setVisibility(View.GONE);
            ((ImageView)item).setImageResource(R.drawable.add_attachments);
        } else {
            attachments.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            attachments.setVisibility(View.VISIBLE);
            ((ImageView)item).setImageResource(R.drawable.add_attachments_clicked);
            attachments.bringToFront();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

            menu_caller = R.id.width_picker;

            // Pen sizes use ids 1 to 3 and eraser sizes use 4 to 6, so onContextItemSelected can
            // tell which tool opened the menu.
            if (v.getId() == R.id.width_picker) {
                menu.add(0, 1, 0, Small = getResources().getString(
                        R.string.Small));
                menu.add(0, 2, 0, Medium = getResources().getString(
                        R.string.Medium));
                menu.add(0, 3, 0, Large = getResources().getString(
                        R.string.Large));

            } else if (v.getId() == R.id.eraser) {
                menu.add(0, 4, 0, Small = getResources().getString(
                        R.string.Small));
                menu.add(0, 5, 0, Medium = getResources().getString(
                        R.string.Medium));
                menu.add(0, 6, 0, Large = getResources().getString(
                        R.string.Large));
            }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Pen items set widths 5, 10 or 15 and reapply the last colour, which leaves eraser mode.
        // Eraser items set 10, 20 or 25 and keep the current white. Returning true marks the
        // selection as handled.
        if(item.getItemId() == 1) {
            surface.setWidth(5);
            last_pen_width = 5;
            surface.setColor(last_selected_color);
        } else if (item.getItemId() == 2) {
            surface.setWidth(10);
            last_pen_width = 10;
            surface.setColor(last_selected_color);
        } else if (item.getItemId() == 3) {
            surface.setWidth(15);
            last_pen_width = 15;
            surface.setColor(last_selected_color);
        } else if (item.getItemId() == 4) {
            surface.setWidth(10);

        } else if (item.getItemId() == 5) {
            surface.setWidth(20);

        } else if (item.getItemId() == 6) {
            surface.setWidth(25);

        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // reportActivityStart and reportActivityStop are paired in onStart and onStop so analytics
        // sees when the screen becomes visible and when it stops.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
