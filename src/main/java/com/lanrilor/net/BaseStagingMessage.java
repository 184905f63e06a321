/*
 * Serves as the base for JSON POST requests to the shared-device staging service. Subclasses
 * supply the resource id and the post body. getServerAddress puts the resource id into the staging
 * path under the configured beacon URL. onResponse parses a non-empty reply into the response
 * JSONObject.
 */
package com.lanrilor.net;

import com.lanrilor.bizlib.settings.DeviceConfig;
import com.lanrilor.util.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseStagingMessage
  extends HttpPostMessage
{
  /**
   * Keeps its earlier value, null at first, when the reply is empty or is not valid JSON.
   */
  protected JSONObject response;
  private final String messageUrlTemplate = "deviceservices/awmdmsdk/v3/shareddevice/staging/%s";
  protected final int maxAttempts = 5;
  private final String hmacKeyName = "AWHMACKey";
  private final String authTokenKey = "AWAuthenticationToken";
  protected final String transactionIdentifierKey = "TransactionIdentifier";
  protected final String deviceIdentifierKey = "DeviceIdentifier";
  protected final String deviceTypeKey = "DeviceType";
  protected final String eulaContentIdKey = "EulaContentId";
  protected final String eulaContentKey = "EulaContent";
  protected final String statusKey = "Status";
  private int version = 1;
  protected HashMap<String, String> customHeaders = new HashMap();
  protected String deviceId;
  private String lastResponseText = "";
  private String lastStatusText = "";
  private int lastStatusCode = -1;
  private String lastError = "";
  protected DeviceConfig serverInfo;
  
  public BaseStagingMessage(String userAgent, String deviceId, DeviceConfig serverInfo)
  {
    super(userAgent);
    // A null device id is stored as "".
    String value = deviceId;
    if (deviceId == null) {
      value = "";
    }
    this.deviceId = value;
    // The language is read once here, so later locale changes don't reach this message's headers.
    customHeaders.put("Accept-language", getLocaleTag());
    this.serverInfo = serverInfo;
  }
  
  // Chinese needs the country to tell simplified from traditional.
  private String getLocaleTag()
  {
    // Example: language "zh" with country "TW" gives "zh-TW"; language "en" gives "en" with no
    // country.
    String language = Locale.getDefault().getLanguage();
    if (language.equalsIgnoreCase("zh")) {
      return language + "-" + Locale.getDefault().getCountry();
    }
    return language;
  }
  
  public abstract String getStagingResourceId();
  
  public int getVersion()
  {
    return version;
  }
  
  @Override
  protected int getConnectionTimeout()
  {
    return 60000;
  }
  
  @Override
  public String getContentType()
  {
    return "application/json";
  }
  
  @Override
  public Map<String, String> getCustomHttpHeaders()
  {
    return customHeaders;
  }
  
  @Override
  public abstract byte[] getPostData();
  
  @Override
  public ServerAddress getServerAddress()
  {
    ServerAddress address = serverInfo.getBeaconUrl();
    // For resource id "abc" the path becomes deviceservices/awmdmsdk/v3/shareddevice/staging/abc;
    // the path is set on the address object returned by getBeaconUrl.
    address.setPath(String.format("deviceservices/awmdmsdk/v3/shareddevice/staging/%s", new Object[] { getStagingResourceId() }));
    return address;
  }
  
  @Override
  protected int getSoTimeout()
  {
    return 60000;
  }
  
  @Override
  public void onResponse(byte[] data)
  {
    if ((data != null) && (data.length != 0))
    {
      // Decodes with the platform default charset.
      String text = new String(data);
      if (!"".equals(text))
      {
        Logger.debug("BaseStagingMessage: Response received from server.");
        try
        {
          response = new JSONObject(text);
        }
        catch (JSONException e)
        {
          Logger.error("There was an error in parsing the JSON from the response from Acme.", e);
        }
      }
      else
      {
        Logger.warn("No response was received from the server.");
      }
      Logger.debug("Json.translate end");
    }
  }
}
