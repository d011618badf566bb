package com.caldalia.encappsulate;

/**
 * Accumulates non-null data for building a notification. Invoked as class, may
 * or may not contain information.
 * 
 */
public class EncappNotificationInfo {

	/**
	 * Total number of new articles. If this and newSections are both zero, then
	 * no new articles.
	 */
	public int newItems = 0;

	/** Total number of new sections. */
	public int newSections = 0;

	/** The section of the preferred item */
	public String primarySectionId = null;

	/** The last new section encountered. */
	public String lastSectionId = null;

	/** The item id of the preferred item. */
	public long primaryItemId = 0;

	/**
	 * The title of the preferred image, may not be set if primaryImageUrl is
	 * set. If this and primaryImageUrl are both null, ignore image.
	 */
	public String primaryTitle = null;

	/**
	 * The image url of the preferred image, may not be set if primaryTitle is
	 * set. If this and primaryTitle are both null, ignore image.
	 */
	public String primaryImageUrl = null;

	/**
	 * Adds the item to the notification cache
	 * 
	 * @param sectionId
	 *            the id of the section.
	 * @param itemId
	 *            the item id.
	 * @param title
	 *            the item title.
	 * @param url
	 *            the image url (if any).
	 */
	public void record(final String sectionId, final long itemId,
			final String title, final String url) {
		// Every call counts one item, whatever its section.
		newItems++;
		// Track newSections
		if (lastSectionId == null || !lastSectionId.equals(sectionId)) {
			// This counts changes between consecutive sections, not distinct ones. Records in
			// sections A, B, A give 3.
			newSections++;
			lastSectionId = sectionId;
		}
		// Remember image
		if (primaryImageUrl == null && (primaryTitle == null || url != null)) {
			// Replaced while no image url is held and either no title is held or this record has a
			// url. So the first record with an image url wins and is kept after that.
			primaryImageUrl = url;
			primaryTitle = title;
			primarySectionId = sectionId;
			primaryItemId = itemId;
		}
	}

	public String getTitle() {
		// Plural only above one: 1 gives "1 new article", 3 gives "3 new articles".
		return "" + newItems + " new article" + (newItems > 1 ? "s" : "");
	}
}
