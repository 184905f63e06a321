/*
 * Signs requests by putting a Base64 HMAC of buildStringToSign, in UTF-8 bytes, into the headers
 * built by BaseHMACHeader, using the key held as bytes. The body hash appended to that string
 * comes from setContent: a byte array is digested through OpenSSLManager, and a File through a
 * FIPS SHA-256 file hash. Builder gathers the string fields and calls the eleven-argument
 * constructor.
 */
package com.lanrilor.net;

import android.util.Base64;

import com.lanrilor.core.ArgumentChecks;
import com.lanrilor.crypto.openssl.CryptoOperations;
import com.lanrilor.crypto.openssl.OpenSSLHashAlgorithms;
import com.lanrilor.crypto.openssl.OpenSSLManager;
import com.lanrilor.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class HMACHeader
  extends BaseHMACHeader
{
  /**
   * While null, getBodyHash recomputes the hash on every call.
   */
  private String cachedBodyHash = null;
  private Object content = null;
  private CryptoOperations hasher;
  private byte[] key = null;
  
  /**
   * getBytes uses the platform default charset, and a null key throws here, outside the base
   * constructor's catch.
   */
  public HMACHeader(String hmacKey, String groupId, String deviceUid)
  {
    super(groupId, deviceUid);
    initWithKey(hmacKey.getBytes(), groupId, deviceUid);
  }
  
  public HMACHeader(String hmacKey, String groupId, String deviceUid, String contentEncoding, String contentLanguage, String contentType, String ifModifiedSince, String ifMatch, String ifNoneMatch, String ifUnmodifiedSince, String range)
  {
    super(groupId, deviceUid, contentEncoding, contentLanguage, contentType, ifModifiedSince, ifMatch, ifNoneMatch, ifUnmodifiedSince, range);
    initWithKey(hmacKey.getBytes(), groupId, deviceUid);
  }
  
  public HMACHeader(byte[] hmacKey, String groupId, String deviceUid)
  {
    super(groupId, deviceUid);
    initWithKey(hmacKey, groupId, deviceUid);
  }
  
  private String hashFile(File file)
    throws IOException
  {
    byte[] digest = hasher.hashFile(file, OpenSSLHashAlgorithms.FIPS_SHA_256);
    // NO_WRAP keeps the Base64 text on one line, so no newline gets into the signed string.
    return new String(Base64.encode(digest, Base64.NO_WRAP));
  }
  
  private String hashBytes(byte[] data)
    throws NoSuchAlgorithmException
  {
    return new String(Base64.encode(OpenSSLManager.digest(data), Base64.NO_WRAP));
  }
  
  private String hmacBytes(byte[] data, byte[] secret)
    throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException
  {
    return new String(Base64.encode(hasher.generateHmacSha(data, secret), Base64.NO_WRAP));
  }
  
  public static int getSixtyTwo()
  {
    return 62;
  }
  
  public static int getZero()
  {
    return 0;
  }
  
  public static int getOne()
  {
    return 1;
  }
  
  public static int getTwo()
  {
    return 2;
  }
  
  @Override
  public void setContent(Object value)
  {
    content = value;
  }
  
  @Override
  public void setContent(Object value, String type)
  {
    // Also sets contentType, which goes into both the content-type header and the string to sign;
    // null becomes "".
    content = value;
    String resolvedType = type;
    if (type == null) {
      resolvedType = "";
    }
    contentType = resolvedType;
  }
  
  @Override
  public void setBody(String value)
  {
    body = value;
    if (value == null) {
      body = "";
    }
  }
  
  /**
   * A null key becomes an empty array, which makes isConfigured return false. groupId and
   * deviceUid are set again, the same way initialize sets them.
   */
  void initWithKey(byte[] keyBytes, String groupId, String deviceUid)
  {
    ArgumentChecks.checkNotNull(deviceUid);
    ArgumentChecks.checkNotNull(groupId);
    hasher = OpenSSLManager.getInstance();
    if (keyBytes == null) {
      keyBytes = new byte[0];
    }
    key = keyBytes;
    String resolvedGroupId = groupId;
    if (groupId == null) {
      resolvedGroupId = "";
    }
    this.groupId = resolvedGroupId;
    this.deviceUid = deviceUid;
    uidHeader = String.format(uidHeaderFormat, new Object[] { deviceUid });
  }
  
  @Override
  String computeSignature()
  {
    Logger.debug("Get request header");
    try
    {
      // On any failure the error is logged and "" is returned, so the Authorization header becomes
      // the uid followed by a bare colon.
      return hmacBytes(buildStringToSign().getBytes("UTF-8"), key);
    }
    catch (Exception e)
    {
      Logger.error("The SHA256 Broke somehow. You should have a look.", e);
      return "";
    }
  }
  
  @Override
  public void setExtra(String value)
  {
    extra = value;
    if (value == null) {
      extra = "";
    }
  }
  
  @Override
  public String getKey()
  {
    // Decodes the key bytes with the default charset and trims surrounding whitespace.
    return new String(key).trim();
  }
  
  // Hash of the request content, which may be a byte array or a file.
  @Override
  String computeBodyHash()
  {
    try
    {
      // An empty byte array, null content or any other type gives an empty hash.
      if ((content instanceof byte[]))
      {
        byte[] bytes = (byte[])content;
        if (bytes.length > 0) {
          return hashBytes(bytes);
        }
      }
      else if ((content instanceof File))
      {
        return hashFile((File)content);
      }
    }
    catch (Exception e)
    {
      Logger.error("Borked the SHA256 Encoding", e);
    }
    return "";
  }
  
  @Override
  String getBodyHash()
  {
    if (cachedBodyHash != null) {
      return cachedBodyHash;
    }
    return computeBodyHash();
  }
  
  @Override
  public boolean isConfigured()
  {
    // Needs a non-empty key and group id; the device uid is not checked.
    return (key != null) && (key.length > 0) && (groupId.length() > 0);
  }
  
  /**
   * Fields start as null. At build time the constructor maps null optional values to "", so fields
   * with no with-method end up empty, and a missing key throws in the constructor.
   */
  public static class Builder
  {
    private String contentEncoding;
    private String contentLanguage;
    private String contentType;
    private String deviceUid;
    private String groupId;
    private String ifMatch;
    private String ifModifiedSince;
    private String ifNoneMatch;
    private String ifUnmodifiedSince;
    private String key;
    private String range;
    
    public Builder withDeviceUid(String value)
    {
      deviceUid = value;
      return this;
    }
    
    public HMACHeader build()
    {
      return new HMACHeader(key, groupId, deviceUid, contentEncoding, contentLanguage, contentType, ifModifiedSince, ifMatch, ifNoneMatch, ifUnmodifiedSince, range);
    }
    
    public Builder withGroupId(String value)
    {
      groupId = value;
      return this;
    }
    
    public Builder withKey(String value)
    {
      key = value;
      return this;
    }
    
    public Builder withContentLanguage(String value)
    {
      contentLanguage = value;
      return this;
    }
    
    public Builder withContentType(String value)
    {
      contentType = value;
      return this;
    }
    
    public Builder withIfModifiedSince(String value)
    {
      ifModifiedSince = value;
      return this;
    }
    
    public Builder withIfNoneMatch(String value)
    {
      ifNoneMatch = value;
      return this;
    }
  }
}
