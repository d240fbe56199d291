/*
 * When run, reads the roster of the shared Xmpp.connection and creates or updates a Player row for
 * each subscribed entry with its presence type. Each update is reported to the presence listener
 * and as a local "presence" broadcast. After that first pass, a roster listener keeps presence
 * current for players that already have rows, and a VcardLoader thread starts. VcardLoader fetches
 * each non-group player's vCard and stores its size fields, its profile fields and a scaled PNG
 * avatar in the cache directory. The presence listener must be set before run, since both paths
 * call it directly.
 */
package org.jalronor.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.List;

import org.jalronor.data.Player;
import org.jalronor.data.Profile;
import org.jalronor.defines.Xmpp;
import org.jalronor.tapurtupur.R;
import org.jalronor.views.ScaledBitmap;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class ContactList implements Runnable {

    Roster roster;

    public interface onPresenceChanged {
        void presenceChanged(Player p);
    }

    /**
     * Called for every entry in the initial roster pass and for each later presence change of a
     * known player.
     */
    public onPresenceChanged onpresencechanged;

    public void setOnPresenceChangedListener(onPresenceChanged p) {
        onpresencechanged = p;
    }

    public RosterListener rosterlistener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> entries) {
        }

        @Override
        public void entriesUpdated(Collection<String> entries) {
        }

        @Override
        public void entriesDeleted(Collection<String> entries) {
        }

        @Override
        public void presenceChanged(Presence presence) {
            // A sender "alice@host/res" gives the player name "alice".
            String tmp[] = presence.getFrom().split("@");

            Player player = Entity.query(Player.class)
                    .where(Query.eql("player_name", tmp[0])).execute();

            // Presence from a name with no Player row is ignored.
            if (player != null) {
                player.presence = "" + presence.getType();
                player.save();
                // The body pairs the presence type with the name, e.g. "available alice".
                broadcastMessage("presence",
                        presence.getType() + " " + player.player_name);
                onpresencechanged.presenceChanged(player);
            }
        }
    };
    Context context;
    public ContactList(Context context) {
        this.context = context;
    }

    @Override
    public void run() {

        AbstractXMPPConnection connection = Xmpp.connection;

        try {
            Thread.sleep(500);
            roster = Roster.getInstanceFor(connection);
            Collection<RosterEntry> entries = roster.getEntries();
            for (RosterEntry entry : entries) {
                // Entries whose subscription type is none are skipped.
                if (entry.getType().name()
                        .equalsIgnoreCase("none")) {
                    continue;
                }

                String _uname = entry.getUser();
                // Keeps the text before "@" as the player name. An entry without "@" makes
                // substring throw, and the catch below then ends the whole run.
                _uname = _uname.substring(0, _uname.indexOf("@"));

                Presence entryPresence = roster.getPresence(entry.getUser());
                Log.d("Presence changed:", _uname + " " + entryPresence);
                Player player = Entity.query(Player.class)
                        .where(Query.eql("player_name", _uname)).execute();

                // Unknown entries get a new row, so after the loop every processed roster entry
                // has a Player row.
                if (player == null)
                    player = new Player();

                player.player_name = _uname;
                player.presence = "" + entryPresence.getType();
                player.isGroup = false;

                player.save();
                onpresencechanged.presenceChanged(player);
                broadcastMessage("presence", entryPresence.getType() + " "
                        + player.player_name);
            }

            Log.w("**Number Users: " + roster.getEntryCount(),
                    "0");
            // Registered only after the initial pass. Any exception earlier in run skips both this
            // listener and the vCard thread.
            roster.addRosterListener(rosterlistener);
            new Thread(new VcardLoader()).start();
        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    private void broadcastMessage(String str, String body) {

        Intent intent = new Intent(str);
        // You can also include some extra data.
        intent.putExtra("message", body);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Runs on its own thread, started by run after the roster pass.
     */
    class VcardLoader implements Runnable {

        public void run() {

            try {
                // Loads every non-group player row, including rows for names no longer in the
                // roster.
                List<Player> lst = Entity.query(Player.class)
                        .where("isGroup = '0'").executeMulti();

                for (int i = 0; i < lst.size(); i++) {

                    try {
                        VCardManager vcm = VCardManager.getInstanceFor(Xmpp.connection);
                        // The vCard address is the player name plus the host from the R.string.ip
                        // resource.
                        VCard card = vcm.loadVCard(lst.get(i).player_name + "@" + context.getString(R.string.ip));

                        // Each size field is parsed on its own; a missing or non-numeric value
                        // leaves the previous value in place.
                        try {
                            lst.get(i).density = Integer.parseInt(card.getField("DENSITY"));
                        } catch (Exception e) {
                        }
                        try {
                            lst.get(i).height = Integer.parseInt(card.getField("HEIGHT"));
                        } catch (Exception e) {
                        }
                        try {
                            lst.get(i).width = Integer.parseInt(card.getField("WIDTH"));
                        } catch (Exception e) {
                        }

                        try {

                            if (lst.get(i).profile == null)
                                lst.get(i).profile = new Profile();

                            Profile profile = lst.get(i).profile;

                            if (profile != null) {
                                // Fields absent from the vCard come back as null and overwrite
                                // earlier values.
                                profile.name = card.getField("NAME");
                                profile.aboutme = card.getField("ABOUT");
                                profile.work = card.getField("WORK");
                                profile.status = card.getField("STATUS");
                                profile.email = card.getField("EMAIL");
                                profile.number = card.getField("NUMBER");
                                profile.address = card.getField("ADDRESS");
                                profile.save();
                            }

                        } catch (Exception e) {
                        }
                        byte[] avatar = card.getAvatar();

                        // A player without an avatar keeps any earlier avatar path.
                        if (avatar != null) {

                            File filePic = new File(context.getCacheDir() + "/" + lst.get(i).player_name + ".PNG");
                            FileOutputStream fOut = new FileOutputStream(filePic);
                            Bitmap bmp;
                            try {
                                // Decoded for a 75 by 75 target and written as PNG, a lossless
                                // format that ignores the 85 quality value.
                                bmp = ScaledBitmap.decodeBitmapFromByteArray(avatar, 75, 75);

                                bmp.compress(Bitmap.CompressFormat.PNG, 85,
                                        fOut);
                                fOut.flush();
                            } finally {
                                fOut.close();
                            }
                            lst.get(i).avatar = filePic.getAbsolutePath();
                            bmp.recycle();
                        }

                    } catch (Exception xe) {
                        xe.printStackTrace();
                    } finally {
                        lst.get(i).save();
                    }
                }

            } catch (Exception e) {

            }
        }

    }
}
