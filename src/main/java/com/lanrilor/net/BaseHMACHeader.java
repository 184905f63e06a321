/*
 * Produces the HTTP header map for HMAC-SHA256 device authentication. A constructor stores the
 * group id, the device uid and any optional content or conditional header values, turning each
 * null into an empty string. getHeaders stamps a new date and fills the fixed aw-auth-* headers.
 * It then puts the Authorization value from the subclass's computeSignature, which HMACHeader
 * computes over buildStringToSign. buildStringToSign reads date, and date is assigned only in
 * getHeaders, so the date must be set before a signature is computed.
 */
package com.lanrilor.net;

import android.text.TextUtils;

import com.lanrilor.core.LanriLorDate;
import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseHMACHeader
  implements Serializable
{
  /**
   * Body text that goes into the string to sign; defaults to empty so the concatenation never
   * holds the text "null".
   */
  String body = "";
  String contentEncoding = "";
  String contentLanguage = "";
  String contentType = "";
  /**
   * Stays null until getHeaders assigns it.
   */
  LanriLorDate date = null;
  String deviceUid = "";
  String extra = "";
  String groupId = "";
  String ifMatch = "";
  String ifModifiedSince = "";
  String ifNoneMatch = "";
  String ifUnmodifiedSince = "";
  String range = "";
  String signatureVersion = "1";
  String uidHeader = "";
  /**
   * Formatted with the device uid into uidHeader, e.g. uid "D1" gives "aw-device-uid:D1\n".
   */
  String uidHeaderFormat = "aw-device-uid:%s\n";
  
  /**
   * An exception from initialize is logged, not thrown, so the object is still built with its
   * remaining field defaults.
   */
  public BaseHMACHeader(String groupId, String deviceUid)
  {
    try
    {
      initialize(groupId, deviceUid);
      return;
    }
    catch (Exception e)
    {
      Logger.error("Unexpected exception in HMAC initialization.", e);
    }
  }
  
  /**
   * Each optional value given as null becomes "", so getHeaders leaves that header out and the
   * string to sign has an empty line in its place.
   */
  public BaseHMACHeader(String groupId, String deviceUid, String contentEncoding, String contentLanguage, String contentType, String ifModifiedSince, String ifMatch, String ifNoneMatch, String ifUnmodifiedSince, String range)
  {
    try
    {
      initialize(groupId, deviceUid);
      String value = contentEncoding;
      if (contentEncoding == null) {
        value = "";
      }
      this.contentEncoding = value;
      value = contentLanguage;
      if (contentLanguage == null) {
        value = "";
      }
      this.contentLanguage = value;
      value = contentType;
      if (contentType == null) {
        value = "";
      }
      this.contentType = value;
      value = ifModifiedSince;
      if (ifModifiedSince == null) {
        value = "";
      }
      this.ifModifiedSince = value;
      value = ifMatch;
      if (ifMatch == null) {
        value = "";
      }
      this.ifMatch = value;
      value = ifNoneMatch;
      if (ifNoneMatch == null) {
        value = "";
      }
      this.ifNoneMatch = value;
      value = ifUnmodifiedSince;
      if (ifUnmodifiedSince == null) {
        value = "";
      }
      this.ifUnmodifiedSince = value;
      value = range;
      if (range == null) {
        value = "";
      }
      this.range = value;
      return;
    }
    catch (Exception e)
    {
      Logger.error("Unexpected exception in HMAC initialization.", e);
    }
  }
  
  /**
   * Builds a new map on each call. Optional headers go in only when their value is non-empty.
   */
  public Map<String, String> getHeaders()
  {
    // A new date is taken before computeSignature runs, so the Date header and the signed date are
    // the same value.
    date = new LanriLorDate();
    HashMap headers = new HashMap();
    headers.put("aw-auth-signature-version", signatureVersion);
    headers.put("aw-auth-signature-method", "HMAC-SHA256");
    headers.put("aw-auth-realm", "device");
    headers.put("aw-device-uid", deviceUid);
    headers.put("aw-auth-device-uid", deviceUid);
    headers.put("aw-auth-group-id", groupId);
    headers.put("Date", this.date.getFormattedDate());
    // The value is the device uid, a colon, then the signature, e.g. "D1:" followed by the Base64
    // HMAC text.
    headers.put("Authorization", deviceUid + ":" + computeSignature());
    if (!TextUtils.isEmpty(this.ifNoneMatch)) {
      headers.put("If-None-Match", this.ifNoneMatch);
    }
    if (!TextUtils.isEmpty(this.contentType)) {
      headers.put("content-type", this.contentType);
    }
    if (!TextUtils.isEmpty(this.contentEncoding)) {
      headers.put("content-encoding", this.contentEncoding);
    }
    if (!TextUtils.isEmpty(this.contentLanguage)) {
      headers.put("Content-Language", this.contentLanguage);
    }
    if (!TextUtils.isEmpty(this.ifModifiedSince)) {
      headers.put("If-Modified-Since", this.ifModifiedSince);
    }
    if (!TextUtils.isEmpty(this.ifMatch)) {
      headers.put("If-Match", this.ifMatch);
    }
    if (!TextUtils.isEmpty(this.ifUnmodifiedSince)) {
      headers.put("If-Unmodified-Since", this.ifUnmodifiedSince);
    }
    if (!TextUtils.isEmpty(this.range)) {
      headers.put("Range", this.range);
    }
    return headers;
  }
  
  public abstract void setContent(Object value);
  
  public abstract void setContent(Object value, String type);
  
  public void setBody(String value)
  {
    body = value;
    if (value == null) {
      body = "";
    }
  }
  
  /**
   * groupId null becomes ""; deviceUid is stored as given and formatted into uidHeader.
   */
  void initialize(String groupId, String deviceUid)
  {
    ArgumentChecks.checkNotNull(groupId);
    this.groupId = groupId;
    if (groupId == null) {
      this.groupId = "";
    }
    this.deviceUid = deviceUid;
    uidHeader = String.format(uidHeaderFormat, new Object[] { deviceUid });
  }
  
  abstract String computeSignature();
  
  /**
   * Extra text is signed right after uidHeader, with no separator.
   */
  public void setExtra(String value)
  {
    extra = value;
    if (value == null) {
      extra = "";
    }
  }
  
  // Newline-separated request values that the HMAC signature is computed over.
  String buildStringToSign()
  {
    // Each value up to range is followed by "\n". uidHeader already ends in "\n", and extra and
    // the body hash are appended directly. With every value empty, a date D and uid U, the result
    // is "\n\n\n\nD\n\n\n\n\n\naw-device-uid:U\n" plus the body hash.
    return body + "\n" + contentEncoding + "\n" + contentLanguage + "\n" + contentType + "\n" + date.getFormattedDate() + "\n" + ifModifiedSince + "\n" + ifMatch + "\n" + ifNoneMatch + "\n" + ifUnmodifiedSince + "\n" + range + "\n" + uidHeader + extra + getBodyHash();
  }
  
  public abstract String getKey();
  
  abstract String computeBodyHash();
  
  abstract String getBodyHash();
  
  public abstract boolean isConfigured();
}
