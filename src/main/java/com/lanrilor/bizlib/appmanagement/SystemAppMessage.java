/*
 * An HTTP GET message that asks the server about one system application, identified by device uid
 * and bundle id, and reads Version and DownloadLocation from the JSON reply. getServerAddress
 * writes the request path into the held address before returning it, and getCanonicalizedResource
 * builds on that result.
 */
package com.lanrilor.bizlib.appmanagement;

import com.lanrilor.net.HttpGetMessage;
import com.lanrilor.net.ServerAddress;
import com.lanrilor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemAppMessage extends HttpGetMessage {
  /**
   * Left out of Java serialization. getServerAddress dereferences it, so it must be non-null by
   * the time that method is called.
   */
  private transient ServerAddress address;
  private String uid;
  private String bundleId;
  private int version;
  private String downloadLocation;

  public ServerAddress getServerAddress() {
    String path = String.format("/deviceservices/awmdmsdk/v1/platform/5/uid/%1$s/appmanagement/systemapplication/bundleid/%2$s", new Object[] { this.uid, this.bundleId });
    address.setPath(path);
    return this.address;
  }

  public String getContentType() {
    return "application/json";
  }

  public void onResponse(byte[] responseData) {
    // A null or empty body, or a reply without either key, leaves version and downloadLocation
    // unchanged.
    if ((responseData == null) || (responseData.length == 0)) {
      return;
    }
    // Decodes the bytes with the platform default charset.
    String bytesToString = new String(responseData);
    Logger.debug("Response received from server: " + bytesToString);
    try {
      JSONObject json = new JSONObject(bytesToString);
      if (json.has("Version")) {
        this.version = json.getInt("Version");
      }
      if (json.has("DownloadLocation"))
        this.downloadLocation = json.getString("DownloadLocation");
    }
    catch (JSONException e) {
      Logger.error("There was an error parsing the JSON response from the endpoint.", e);
    }
  }

  public String getCanonicalizedResource() {
    ServerAddress address = getServerAddress();
    // Joins the lower-cased app path and request path, calling getServerAddress first so the path
    // is current.
    return address.getAppPath().toLowerCase() + address.getPath().toLowerCase();
  }

  protected SystemAppMessage() {
    super(null);
  }
}
