/*
 * Holds one market item's fields, keeping the server's strings and a double price. The constructor
 * takes the list call's values; addDetailedInfo later overwrites them from the detail object. The
 * summary line starts as "" and changes only through setMarketItemSmallDesc. The URL getters turn
 * "" into null, which MarketAdapter.showImage treats as no image.
 */
package org.jalronor.market;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * One item of the sticker market. The list call fills the summary fields; addDetailedInfo adds
 * what the item's detail call returns. It travels to StickerDownloadActivity as the "StickerObj"
 * extra, so it must stay Serializable.
 */
public class MarketItem implements Serializable {

	/**
	 * A fixed value lets a serialized object read back after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String marketItemId;
	private String marketItemName;
	private String marketItemDetailedDesc;
	private String marketItemFilePath;
	private String marketItemType;
	/**
	 * Kept as the server's string; isMarketItemPaid interprets it.
	 */
	private String marketItemIsPaid;
	private String marketItemIcon;
	private String marketItemPreviewImg;
	private String marketItemPackageName;
	private double marketItemPrice;
	/**
	 * Not set by the constructor, so the list shows "" rather than null until
	 * setMarketItemSmallDesc runs.
	 */
	private String marketItemSmallDesc = "";

	public MarketItem(String id, String name, String detailedDesc, String filePath, String type,
			String isPaid, String icon, String previewImg, String packageName, double price) {
		this.marketItemId = id;
		this.marketItemName = name;
		this.marketItemDetailedDesc = detailedDesc;
		this.marketItemFilePath = filePath;
		this.marketItemType = type;
		this.marketItemIsPaid = isPaid;
		this.marketItemIcon = icon;
		this.marketItemPreviewImg = previewImg;
		this.marketItemPackageName = packageName;
		this.marketItemPrice = price;
	}

	/**
	 * Takes one object of the detail call. Keys: "long_description", "file_path" (the name of the
	 * file to download, e.g. "set1.zip"), "preview" (a list of images; the first is shown),
	 * "package_name"; "name", "icon" and "price" may repeat the list's values. A missing key keeps
	 * the value the item already has.
	 */
	public void addDetailedInfo(JSONObject info) {
		marketItemName = info.optString("name", marketItemName);
		marketItemDetailedDesc = info.optString("long_description", marketItemDetailedDesc);
		marketItemFilePath = info.optString("file_path", marketItemFilePath);
		marketItemIcon = info.optString("icon", marketItemIcon);
		// optString(0, fallback) keeps the current preview when the array is empty, e.g.
		// "preview": [].
		if (info.optJSONArray("preview") != null)
			marketItemPreviewImg = info.optJSONArray("preview").optString(0, marketItemPreviewImg);
		marketItemPackageName = info.optString("package_name", marketItemPackageName);
		// optDouble also falls back when the value cannot be read as a number; a numeric string
		// such as "1.5" is parsed.
		marketItemPrice = info.optDouble("price", marketItemPrice);
	}

	public void setMarketItemSmallDesc(String smallDesc) {
		this.marketItemSmallDesc = smallDesc;
	}

	public String getMarketItemId() {
		return marketItemId;
	}

	public String getMarketItemName() {
		return marketItemName;
	}

	public String getMarketItemSmallDesc() {
		return marketItemSmallDesc;
	}

	public String getMarketItemDetailedDesc() {
		return marketItemDetailedDesc;
	}

	public String getMarketItemFilePath() {
		return marketItemFilePath;
	}

	public String getMarketItemPackageName() {
		return marketItemPackageName;
	}

	public double getMarketItemPrice() {
		return marketItemPrice;
	}

	/**
	 * The server sends is_paid as "1" for a paid item; anything else is free.
	 */
	public boolean isMarketItemPaid() {
		// Putting the constant first handles null: "1" is paid, while "0", null and "true" are all
		// free.
		return "1".equals(marketItemIsPaid);
	}

	/**
	 * The icon's full address as the server sends it, or null when the item has none.
	 */
	public String getMarketItemIconUrl() {
		// A null icon stays null, because "".equals(null) is false.
		return "".equals(marketItemIcon) ? null : marketItemIcon;
	}

	/**
	 * The preview image's full address as the server sends it, or null when the item has none.
	 */
	public String getMarketItemPreviewImgUrl() {
		return "".equals(marketItemPreviewImg) ? null : marketItemPreviewImg;
	}
}
