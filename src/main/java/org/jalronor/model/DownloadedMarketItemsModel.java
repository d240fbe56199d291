package org.jalronor.model;

import android.content.Context;

import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.ORMDroidApplication;
import com.roscopeco.ormdroid.Query;

import org.jalronor.data.DownloadedStickersTable;

/**
 * A class with class Downloaded Stickers Table as its model, it query and
 * insert downloaded sticker sets, it also checks if a sticker already exists
 */
public class DownloadedMarketItemsModel {

    private DownloadedStickersTable downloadedStickers;
    private Context appContext;

    /**
     * Constructor to initialize DownloadedMarketItemsModel
     */
    public DownloadedMarketItemsModel(Context c) {
        appContext = c;
        // ORMDroid must be initialized with a context before any Entity query or save in this
        // class can run.
        ORMDroidApplication.initialize(c);
    }

    /**
     * This method takes a sticker id and checks DownloadedStickersTable model
     * to see if it exists and returns true if it does otherwise false
     *
     * @param id String sticker set id
     * @return boolean
     */
    public boolean isStickerAvailable(String id) {
        // The query returns the first matching row or null, so any row with this set id counts,
        // even if several were saved.
        DownloadedStickersTable dmi = Entity
                .query(DownloadedStickersTable.class)
                .where(Query.eql("setId", id)).execute();
        if (dmi != null) {
            return true;
        }
        return false;
    }

    /**
     * This method takes a sticker id and insert that id into
     * DownloadedStickersTable model
     *
     * @param setId String sticker set id
     */
    public void insertSetId(String setId) {
        // No existence check is made, so each call saves a new row, even for a set id already
        // stored.
        DownloadedStickersTable dmi = new DownloadedStickersTable();
        dmi.setId = setId;
        dmi.save();
    }

}
