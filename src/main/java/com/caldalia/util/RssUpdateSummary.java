/*
 * Groups a section's id and title with one item's title and image URL, filled in by the
 * constructor and read directly by classes in the same package.
 */
package com.caldalia.util;

public class RssUpdateSummary
  {
  /**
   * Package-private fields, visible only within com.caldalia.util.
   */
  String sectionId;
  String sectionTitle;
  String title;
  String imgUrl;
  
  public RssUpdateSummary (String sectionId, String sectionTitle, String title, String imgUrl)
    {
    super();
    this.sectionId = sectionId;
    this.sectionTitle = sectionTitle;
    this.title = title;
    this.imgUrl = imgUrl;
    }
  
  }
