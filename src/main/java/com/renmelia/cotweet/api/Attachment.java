package com.renmelia.cotweet.api;

/**
 * Value holder for an attachment. Until set, fields hold 0 or null. Neither constructor checks
 * anything; call isValid to confirm.
 */
public class Attachment {
  private String url = null;
  private long organizationMembershipID = 0;
  private String thumbnail;
  private long id;
  private long workgroupId;
  
  public Attachment() {
    super();
  }

  /**
   * The full-size url for this attachment
   */
  public String getUrl() {
    return url;
  }

  /**
   * The full-size url for this attachment
   */
  public void setUrl(String value) {
    url = value;
  }

  /**
   * The id of the membership record that created this attachment
   */
  public long getOrganizationMembershipID() {
    return organizationMembershipID;
  }

  /**
   * The id of the membership record that created this attachment
   */
  public void setOrganizationMembershipID(long value) {
    organizationMembershipID = value;
  }

  /**
   * The url for the thumbnail image for this attachment
   */
  public String getThumbnail() {
    return thumbnail;
  }

  /**
   * The url for the thumbnail image for this attachment
   */
  public void setThumbnail(String value) {
    thumbnail = value;
  }

  /**
   * The id of this attachment
   */
  public long getId() {
    return id;
  }
 
  /**
   * The id of this attachment
   */
  public void setId(long value) {
    id = value;
  }
 
  /**
   * The workgroup id that owns the attachment
   */
  public long getWorkgroupId() {
    return workgroupId;
  }

  /**
   * The workgroup id that owns the attachment
   */
  public void setWorkgroupId(long value) {
    workgroupId = value;
  }
  
  /**
   * Validates data, ensures that all values of this attachment are set
   */
  public Boolean isValid() {
    // All three ids must be strictly positive and both urls non-empty. An object made with the
    // no-arg constructor never passes.
    if (getId() > 0 && getWorkgroupId() > 0 && getOrganizationMembershipID() > 0 &&
      getUrl() != null && getUrl().length() > 0 &&
      getThumbnail() != null && getThumbnail().length() > 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Creates an attachment with all necessary values set
   * @param id
   * @param workgroupId
   * @param organzationMembershipId
   * @param url
   * @param thumbnail
   */
  public Attachment(long id, long workgroupId, long organzationMembershipId, String url, String thumbnail) {
    // Values go through the setters after the no-arg constructor runs, so the setters alone decide
    // what is stored.
    this();
    setId(id);
    setWorkgroupId(workgroupId);
    setOrganizationMembershipID(organzationMembershipId);
    setUrl(url);
    setThumbnail(thumbnail);
  }
}
