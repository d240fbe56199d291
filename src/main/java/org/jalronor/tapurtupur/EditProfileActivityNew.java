/*
 * Lets the user edit their profile fields and picture, saves them to the stored account, and sends
 * them as a vCard over the XMPP connection. onCreate binds the fields, wires the pickers and fills
 * the fields through setupProfile. Relationship status and gender are chosen from single-choice
 * dialogs. Date of birth comes from a date picker that shares myCalendar. A picked gallery image
 * is scaled so its longer side is 600 pixels, turned upright from its EXIF orientation, written to
 * outPath and shown as the preview. Submit copies the fields into the account's Profile, saves it
 * and runs the Submit task, which reads outPath back, sends the vCard and closes the screen only
 * when sending succeeded.
 */
package org.jalronor.tapurtupur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.jalronor.data.Account;
import org.jalronor.data.Profile;
import org.jalronor.defines.Final;
import org.jalronor.defines.MyLocal;
import org.jalronor.defines.Xmpp;
import org.jalronor.model.MyAccount;
import org.jalronor.views.RoundedImageView;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class EditProfileActivityNew extends Activity implements View.OnFocusChangeListener, View.OnClickListener {

    EditText et_name;
    EditText et_phone;
    EditText et_relationshipStatus;
    EditText et_dob;
    EditText et_gender;
    EditText et_aboutMe;

    ImageView iv_changeImage;
    Button btn_submit;

    RoundedImageView avatar;

    MyAccount myaccount;


    DatePickerDialog.OnDateSetListener dateSetListener;
    /**
     * Holds the last date chosen, which is today until one is picked. The click and focus paths
     * both open the picker at this date, and dateSetListener overwrites it.
     */
    Calendar myCalendar;

    /**
     * Tags the gallery request, so onActivityResult acts only on its own result with RESULT_OK.
     */
    final int YOUR_SELECT_PICTURE_REQUEST_CODE = 1001;
    /**
     * Pixel length of the longer side after resizeImage; the shorter side is scaled in proportion.
     */
    final int MAX_SIZE_PROFILE_PICTURE = 600;
    /**
     * Single fixed file. resizeImage writes the picked picture here, the preview reads it back,
     * and each Submit reads it for the vCard.
     */
    final String outPath = Environment.getExternalStorageDirectory() + "/profile.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLocal.setLocale(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile_new);

        myaccount = new MyAccount(this);

        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_relationshipStatus = (EditText) findViewById(R.id.et_relationshipStatus);
        et_dob = (EditText) findViewById(R.id.et_dob);
        et_gender = (EditText) findViewById(R.id.et_gender);
        et_aboutMe = (EditText) findViewById(R.id.et_aboutMe);

        iv_changeImage = (ImageView) findViewById(R.id.iv_changeImage);

        avatar = (RoundedImageView) findViewById(R.id.avatar);

        btn_submit = (Button) findViewById(R.id.btn_save);


        myCalendar = Calendar.getInstance();

        // The picker's month is zero-based, as Calendar.MONTH expects, so it is set unchanged. For
        // example, year 1990, month 2 and day 5 give "March 05, 1990". Locale.US keeps the month
        // names in English whatever locale MyLocal sets.
        dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                String myFormat = "MMMM dd, yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);

                et_dob.setText(sdf.format(myCalendar.getTime()));
            }

        };

        // Each picker field listens for both focus and click. The first tap on an unfocused field
        // gives it focus without a click, and later taps on the focused field are clicks, so both
        // paths open the same dialog.
        et_relationshipStatus.setOnFocusChangeListener(this);
        et_dob.setOnFocusChangeListener(this);
        et_gender.setOnFocusChangeListener(this);

        et_relationshipStatus.setOnClickListener(this);
        et_dob.setOnClickListener(this);
        et_gender.setOnClickListener(this);

        iv_changeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external images collection returns the content URI of one
                // image, which onActivityResult turns into a file path.
                Intent galleryi = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(galleryi, YOUR_SELECT_PICTURE_REQUEST_CODE);
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                store();
            }
        });

        setupProfile();
    }


    /**
     * Leaves without calling store, so edits not yet submitted are dropped and nothing is sent.
     */
    public void clickBack(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the three picker fields register this listener, so the cast holds.
        EditText et = (EditText) v;

        if (et.equals(et_relationshipStatus)) {
            // No item is preselected (-1). If OK is pressed with nothing chosen,
            // getCheckedItemPosition returns -1 and the field keeps its text. The gender dialog
            // below works the same way.
            new AlertDialog.Builder(EditProfileActivityNew.this)
                    .setSingleChoiceItems(getResources().getStringArray(R.array.relationship_options), -1, null)
                    .setPositiveButton(getResources().getString(R.string.titleDialogPositive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (selectedPosition >= 0)
                                et_relationshipStatus.setText(getResources().getStringArray(R.array.relationship_options)[selectedPosition]);
                        }
                    })
                    .show();
        }
        if (et.equals(et_gender)) {
            new AlertDialog.Builder(EditProfileActivityNew.this)
                    .setSingleChoiceItems(getResources().getStringArray(R.array.gender_options), -1, null)
                    .setPositiveButton(getResources().getString(R.string.titleDialogPositive), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                            if (selectedPosition >= 0)
                                et_gender.setText(getResources().getStringArray(R.array.gender_options)[selectedPosition]);
                        }
                    })
                    .show();
        } else if (et.equals(et_dob)) {
            // Opens at myCalendar's date, which is today on first use and the last chosen date
            // after that.
            new DatePickerDialog(this, dateSetListener, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only gaining focus opens a dialog; losing focus does nothing. The branches match
        // onClick.
        if (hasFocus) {
            EditText et = (EditText) v;

            if (et.equals(et_relationshipStatus)) {
                new AlertDialog.Builder(EditProfileActivityNew.this)
                        .setSingleChoiceItems(getResources().getStringArray(R.array.relationship_options), -1, null)
                        .setPositiveButton(getResources().getString(R.string.titleDialogPositive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                if (selectedPosition >= 0)
                                    et_relationshipStatus.setText(getResources().getStringArray(R.array.relationship_options)[selectedPosition]);
                            }
                        })
                        .show();
            }
            if (et.equals(et_gender)) {
                new AlertDialog.Builder(EditProfileActivityNew.this)
                        .setSingleChoiceItems(getResources().getStringArray(R.array.gender_options), -1, null)
                        .setPositiveButton(getResources().getString(R.string.titleDialogPositive), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                if (selectedPosition >= 0)
                                    et_gender.setText(getResources().getStringArray(R.array.gender_options)[selectedPosition]);
                            }
                        })
                        .show();
            } else if (et.equals(et_dob)) {
                new DatePickerDialog(this, dateSetListener, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A result without data is ignored entirely, including the super call.
        if (data != null) {

            // The toast shows for any result that carries data, before the request code and result
            // code are checked.
            Toast.makeText(EditProfileActivityNew.this, "Sending...", Toast.LENGTH_LONG).show();

            if (requestCode == YOUR_SELECT_PICTURE_REQUEST_CODE && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    // The DATA column gives the image's file path on disk, which both
                    // BitmapFactory and ExifInterface read. A null path makes resizeImage return
                    // false.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    // An empty result (the picked item is gone) gives no path, like a missing one.
                    boolean found = cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);

                    String picturePath = found ? cursor.getString(columnIndex) : null;
                    cursor.close();
                    // The preview changes only when the file was written. It is decoded from
                    // outPath, the same file Submit later sends.
                    if (resizeImage(picturePath, outPath)) {
                        avatar.setImageBitmap(BitmapFactory.decodeFile(outPath));
                    }
                }
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean resizeImage(String path, String outPath) {
        boolean success = false;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inScaled false the file is decoded at its own pixel size, without density scaling,
        // so the ratios below use the real dimensions.
        options.inScaled = false;
        Bitmap temp = BitmapFactory.decodeFile(path, options);
        // No path, or a file that is not a picture: nothing is written and the preview stays.
        if (temp == null)
            return success;
        int outWidth;
        int outHeight;
        int inWidth = temp.getWidth();
        int inHeight = temp.getHeight();
        // The longer side becomes 600 and the other keeps the ratio, rounded down by integer
        // division. 4000x3000 gives 600x450, 3000x4000 gives 450x600, and a square takes the else
        // branch as 600x600. Smaller pictures are enlarged the same way, so 300x200 becomes
        // 600x400.
        if (inWidth > inHeight) {
            outWidth = MAX_SIZE_PROFILE_PICTURE;
            outHeight = (inHeight * MAX_SIZE_PROFILE_PICTURE) / inWidth;
        } else {
            outHeight = MAX_SIZE_PROFILE_PICTURE;
            outWidth = (inWidth * MAX_SIZE_PROFILE_PICTURE) / inHeight;
        }

        // For 90 or 270 the rotated bitmap has its width and height swapped, so 600x450 ends up
        // 450x600. Rotating after scaling means the smaller bitmap is turned.
        int angleToRotate = getExifOrientation(path);
        Matrix matrix = new Matrix();
        // Subtracting 360 gives the same turn: 90 becomes -270, a clockwise quarter turn either
        // way, and 0 becomes -360, no turn.
        matrix.postRotate(angleToRotate - 360);

        // First we resize
        temp = android.graphics.Bitmap.createScaledBitmap(temp, outWidth,
                outHeight, true);
        // Then we rotate

        temp = Bitmap.createBitmap(temp, 0, 0, outWidth, outHeight, matrix, true);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outPath);
            // PNG is lossless, so the quality value has no effect.
            temp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // Set only after the stream closed without error; any exception leaves the result
            // false.
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The final bitmap is recycled whether the write worked or not.
            temp.recycle();
        }

        return success;
    }

    /**
     * Maps the EXIF orientation tag to a clockwise angle: 90, 180 or 270 for the three rotation
     * values. It returns 0 for normal, flipped or missing (-1) orientations and for files that
     * cannot be read.
     */
    private int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;

        try {
            // A read error leaves exif null, so the method returns 0 and the picture stays as
            // decoded.
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    -1);

            switch (orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }

        return degree;
    }


    /**
     * The edits are saved locally before the background send, so they stay in the account even
     * when the vCard cannot be sent. A missing Profile is created first so the assignments have a
     * target.
     */
    private void store() {
        Account account = myaccount.getAccount();
        if (account.profile == null) {
            account.profile = new Profile();
        }
        account.profile.name = et_name.getText().toString();
        account.profile.number = et_phone.getText().toString();
        account.profile.relationshipStatus = et_relationshipStatus.getText().toString();
        account.profile.dob = et_dob.getText().toString();
        account.profile.gender = et_gender.getText().toString();
        account.profile.aboutme = et_aboutMe.getText().toString();

        account.profile.save();
        account.save();

        new Submit().execute();
    }

    /**
     * Leaves every field empty when the account has no Profile. Otherwise each field is set only
     * when its stored value is not null. The phone number falls back to
     * MainActivity.getUserNumber() when the stored one is null or empty. account.avatar is the
     * path that Submit stores.
     */
    private void setupProfile() {
        Account account = myaccount.getAccount();
        Profile profile = account.profile;
        if (profile != null) {
            if (profile.name != null) {
                et_name.setText(profile.name);
            }
            if (profile.aboutme != null) {
                et_aboutMe.setText(profile.aboutme);
            }
            if (profile.gender != null) {
                et_gender.setText(profile.gender);
            }
            if (profile.dob != null) {
                et_dob.setText(profile.dob);
            }
            if (profile.relationshipStatus != null) {
                et_relationshipStatus.setText(profile.relationshipStatus);
            }
            if (profile.number != null && !profile.number.equals("")) {
                et_phone.setText(profile.number);
            } else {
                et_phone.setText(MainActivity.getUserNumber());
            }

            if (account.avatar != null) {
                avatar.setImageURI(Uri.parse(account.avatar));
            }
        }
    }

    /**
     * Sends the profile in the background behind a progress dialog that cannot be cancelled. The
     * activity finishes when the vCard was sent.
     */
    class Submit extends AsyncTask {

        ProgressDialog dialog;

        public Submit() {
            dialog = new ProgressDialog(EditProfileActivityNew.this);
            // Not cancellable, so the user waits until onPostExecute dismisses it on either
            // outcome.
            dialog.setCancelable(false);
            dialog.setTitle(getResources().getString(R.string.progressTitleGeneric));
            dialog.setMessage(getResources().getString(R.string.progressMsgSetupProfile));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {

            try {

                // The picture comes from the fixed outPath file, not from the current pick.
                Bitmap b = ScaledBitmap.decodeBitmapFromFile(outPath, 100, 100);
                VCard vcard = new VCard();

                Account account = myaccount.getAccount();

                // outPath is kept, so a later save sends the same picture again. b is null only
                // while no picture was ever picked: the vCard then has no avatar.
                if (b != null) {
                    vcard.setAvatar(ScaledBitmap.getarraybitmap(b));
                    account.avatar = outPath;
                    account.save();
                }

                Profile profile = account.profile;

                // Screen height, width and density from Final go along as extra vCard fields next
                // to the profile text.
                vcard.setField("HEIGHT", Final.mHeight + "");
                vcard.setField("WIDTH", Final.mWidth + "");
                vcard.setField("DENSITY", Final.mDensity + "");
                vcard.setField("NAME", profile.name);
                vcard.setField("ABOUT", profile.aboutme);
                vcard.setField("NUMBER", profile.number);
                vcard.setField("RELATIONSHIP_STATUS", profile.relationshipStatus);
                vcard.setField("GENDER", profile.gender);
                vcard.setField("DOB", profile.dob);

                // An exception here or above is caught and returned as the result rather than
                // thrown, so onPostExecute can tell success (null) from failure.
                vcard.save(Xmpp.connection);

                // Runs only after vcard.save returned, so the avatar is stored locally only for a
                // profile that was sent.
                MyAccount myaccount = new MyAccount(EditProfileActivityNew.this);
                myaccount.storeMyAvatar(ScaledBitmap.getarraybitmap(b));

            } catch (Exception e) {
                // e.g. no connection: the vCard was not sent
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            dialog.dismiss();
            super.onPostExecute(result);
            if (result != null) {
                // the screen stays open, so the user can save again
                Toast.makeText(EditProfileActivityNew.this, "Profile not sent, please try again", Toast.LENGTH_LONG).show();
                return;
            }
            // Reached only when doInBackground returned null, meaning the vCard was saved.
            finish();
        }
    }

}
