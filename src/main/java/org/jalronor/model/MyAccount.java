/*
 * Keeps the signed-in user's data in two stores: an ORMDroid Account row (credentials, avatar
 * path, profile, authenticated flag, screen size) and the default SharedPreferences (username,
 * password, active chat). The constructor initializes ORMDroid and, when an Account row exists,
 * caches it and copies its credentials into the string fields. Most getters query the Account row
 * again on each call. isDevicesResolutionLoaded and storeDeviceResolution reuse the cached row and
 * query only while it is null. create_account writes both stores, but hasAccount, getUserName and
 * getPassword read only preferences, so after logout deletes the row they still report the stored
 * user. logout also disconnects the shared Xmpp connection and sets it to null.
 */
package org.jalronor.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;

import org.jalronor.data.Account;
import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.defines.Xmpp;
import org.jalronor.views.ScaledBitmap;

public class MyAccount {

    /**
     * Filled by getUserInfo and create_account; getUserName and getPassword do not read these and
     * go to preferences instead.
     */
    private String _username = null, _password = null;
    /**
     * Cached Account row, set in the constructor or on first use by the resolution methods, and
     * never re-queried once it is non-null.
     */
    private Account _account = null;
    private SharedPreferences preference;
    private Context context;
    StoreMessages store;

    public MyAccount(Context activity) {

        // Factory
        ORMDroidApplication.initialize(activity);
        context = activity;

        preference = PreferenceManager.getDefaultSharedPreferences(context);

        // This local shadows the field and is copied into it only when a row exists.
        Account _account = Entity.query(Account.class).execute();

        // Check for data existence
        if (_account != null) {
            this._account = _account;

            // Called for its side effect of loading the credential fields; the returned array is
            // dropped.
            this.getUserInfo();
        }
    }

    public void storeMyAvatar(byte[] the_avatar) {
        try {
            // Your avatar should be stored in the cache directory as loginname.PNG
            File file = new File(context.getCacheDir() + "/" + getUserName()
                    + ".PNG");

            FileOutputStream fOut = new FileOutputStream(file);
            try {
                Bitmap bmp = ScaledBitmap.decodeBitmapFromByteArray(the_avatar, 75, 75);
                // PNG is lossless, so Android ignores the quality value 85 here.
                bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
                fOut.flush();
            } finally {
                // Closing in finally releases the file even when decoding or compressing throws.
                fOut.close();
            }
            // The path is recorded only after the file is written; because the catch below
            // swallows every exception, a failed write leaves the old avatar path in place.
            Account _account = Entity.query(Account.class).execute();

            if (_account != null) {

                _account.avatar = file.getAbsolutePath();
                _account.save();
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only when all three values are non-zero; for example width 320, height 480, density 0
     * gives false.
     */
    public static boolean isVcardLoaded(Player player) {
        if (player.height == 0 || player.width == 0 || player.density == 0) {
            return false;
        }

        return true;

    }

    public String getMyAvatar() {
        Account _account = Entity.query(Account.class).execute();

        if (_account != null) {
            return _account.avatar;
        }
        return null;
    }

    public Profile getMyProfile() {
        Account _account = Entity.query(Account.class).execute();
        if (_account == null)
            return null;
        return _account.profile;
    }

    public boolean login() {

        return false;
    }

    public void logout() {
        Account _account = Entity.query(Account.class).execute();
        if (_account != null) {
            // Only the database row is removed; the preference credentials remain, so hasAccount
            // still returns true.
            _account.delete();
        }

        try {
            // Locks on the shared connection object. On any exception the catch still sets it to
            // null, so later code sees no connection.
            synchronized (Xmpp.connection) {
                Xmpp.connection.disconnect();
                Xmpp.connection = null;
            }
        } catch (Exception e) {
            Xmpp.connection = null;
        }

    }

    public String getPassword() {
        return preference.getString("password", null);

    }

    public String getUserName() {
        return preference.getString("username", null);
    }

    /**
     * Static so it can be called without building a MyAccount; commit writes synchronously before
     * returning.
     */
    public static void setActiveChat(String player, Context context) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = preference.edit();
        edit.putString("active", player);
        edit.commit();
    }

    public static synchronized String getActiveChat(Context context) {
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);

        return preference.getString("active", null);
    }

    /**
     * A new account starts unauthenticated until setAuthenticated(true) is called.
     */
    public void create_account(String username, String password,
                               int mHeight, int mWidth, int mDensity) {

        Account account = new Account();
        account.username = username;
        account.password = password;
        account.authenticated = false;
        account.height = mHeight;
        account.width = mWidth;
        account.density = mDensity;
        account.save();
        SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = preference.edit();

        edit.putString("username", username);
        edit.putString("password", password);

        edit.commit();

        _username = username;
        _password = password;

    }

    public int[] getPlayerRes(String player) {
        Player p = Entity.query(Player.class).where(Query
                .eql("player_name", player)).execute();

        if (p != null) {
            // The order is width, height, density, which differs from the height-width-density
            // order of storeDeviceResolution's parameters.
            return new int[]{p.width, p.height, p.density};
        }
        // With no Player row the default is width 320, height 480, density 160.
        return new int[]{320, 480, 160};
    }

    public boolean isAuthenticated() {
        Account _account = Entity.query(Account.class).execute();

        if (_account != null) {
            return _account.authenticated;
        }

        return false;
    }

    public void setAuthenticated(boolean b) {

        // The row is used without a null check, so this expects create_account to have run first.
        Account _account = Entity.query(Account.class).execute();

        _account.authenticated = b;
        _account.save();
    }

    public boolean isDevicesResolutionLoaded() {
        if (_account == null) {
            _account = Entity.query(Account.class).execute();
        }

        if (_account != null) {
            // All three must be non-zero; any zero means the resolution has not been stored.
            return (_account.height != 0 && _account.width != 0 && _account.density != 0);
        }

        return false;
    }

    public synchronized boolean hasAccount() {

        // Checks only the preference username, not the Account row.
        return !(getUserName() == null);
    }

    public Account getAccount() {
        return Entity.query(Account.class).execute();
    }

    public synchronized String[] getUserInfo() {

        Account _account = Entity.query(Account.class).execute();

        if (_account != null) {
            try {
                _username = _account.username;
                _password = _account.password;

            } catch (Exception e) {
            }
        }

        // With no Account row this returns whatever the fields already hold, which may be null for
        // both.
        return new String[]{_username, _password};
    }

    public void storeDeviceResolution(int height, int width, int density) {
        if (_account == null) {
            _account = Entity.query(Account.class).execute();
        }

        // With no Account row the values are dropped and nothing is saved.
        if (_account != null) {
            _account.height = height;
            _account.width = width;
            _account.density = density;

            _account.save();
        }
    }


}
