/*
 * A Serializable record of an application: its package, APK path, name, signing key, state,
 * version, settings and flags. The constructors that take a Context mark an app as market when its
 * APK path is empty, and read the name and public key from the archive on disk. The other
 * constructors take every value directly and convert an integer state code. Equality, hashing and
 * natural order use only the package name, and ordering ignores case. ApplicationSummary is a
 * lighter value with the same package-name identity, and ApplicationState converts between codes
 * and states.
 */
package com.lanrilor.bizlib.appmanagement;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.lanrilor.util.Logger;

import java.io.Serializable;

public class ApplicationInformation implements Serializable, Comparable
{
  private static final long serialVersionUID = 2215314091471219798L;
  private boolean isMarketApp = false;
  private ApplicationState state = ApplicationState.Unknown;
  private String packageName = "";
  private boolean isSystemApp = false;
  private String apkPath = "";
  private String version = "";
  private String appName = "";
  private String publicKey = "";
  private boolean persist = false;
  private boolean ready;
  private String settings = null;

  /**
   * Independent of the state code; only setCode and getCode touch it.
   */
  private int code = 0;

  public ApplicationInformation(Context context, ApplicationState state, String apkPath, String name, boolean isSystem) {
    this.ready = false;
    this.state = state;
    this.apkPath = apkPath;
    this.packageName = name;
    // A null or empty path marks a market app: "" gives true, while "/sdcard/a.apk" gives false.
    this.isMarketApp = ((apkPath == null) || (apkPath.isEmpty()));
    this.isSystemApp = isSystem;

    // Runs last, so the package name assigned above decides whether the archive may supply one.
    populateFromApk(context, apkPath);
  }

  public ApplicationInformation(Context context, ApplicationState state, String apkPath, String name, boolean isSystem, String version, boolean persist, String settings)
  {
    // Delegates first, so archive reading finishes before version, persist and settings are
    // assigned.
    this(context, state, apkPath, name, isSystem);
    this.version = version;
    this.persist = persist;
    this.version = version;
    this.settings = settings;
  }
  public ApplicationInformation(String apkPath, String name, int state, String appName, boolean isMarketApp, boolean isSystemApp,
                                String publicKey, String version, String settings, boolean persist) {
    this.ready = false;
    // Codes outside 1 to 8 become Unknown rather than failing.
    setStateFromInt(state);
    this.apkPath= apkPath;
    this.appName= appName;
    this.isMarketApp = isMarketApp;
    this.packageName = name;
    this.isSystemApp=isSystemApp;
    this.publicKey=publicKey;
    this.version = version;
    this.settings = settings;
    this.persist = persist;
  }


  public ApplicationInformation(String apkPath, String name, int state, String appName, boolean isMarket,
                                boolean isSystemApp, String publicKey, String version, String settings)
  {
    // persist defaults to false.
    this(apkPath,name,state,appName,isMarket, isSystemApp,publicKey, version,settings, false);
  }
  private void populateFromApk(Context context, String path) {
    // A null or blank path leaves appName, packageName and publicKey as the constructor set them.
    if ((path == null) || (path.trim().length() == 0)) {
      Logger.debug("ApplicationInformation", "populateAppInfoFromFile apkFilePath is empty ");
      return;
    }
    // The default name is the text after the last slash, so "/data/app/foo.apk" gives "foo.apk". A
    // path with no slash keeps the whole string, because lastIndexOf returns -1.
    this.appName = path.substring(path.lastIndexOf('/') + 1);
    PackageManager pm = context.getPackageManager();
    // Flag 64 is PackageManager.GET_SIGNATURES, which fills pkgInfo.signatures for
    // encodeSignature.
    PackageInfo pkgInfo = pm.getPackageArchiveInfo(path, 64);
    if (pkgInfo == null) {
      Logger.debug("ApplicationInformation", "populateAppInfoFromFile PackageInfo is null " + path);
      return;
    }

    // The archive supplies the package name only when none was passed. Setting sourceDir and
    // publicSourceDir first lets loadLabel resolve the label from the archive file.
    if (this.packageName == null) {
      pkgInfo.applicationInfo.sourceDir = path;
      pkgInfo.applicationInfo.publicSourceDir = path;
      this.packageName = pkgInfo.packageName;
      this.appName = ((String)pkgInfo.applicationInfo.loadLabel(pm));
    }

    // Assigned even when a package name was given; it is null when the archive has no signatures.
    this.publicKey = encodeSignature(pkgInfo);
  }
  private String encodeSignature(PackageInfo pkgInfo) {
    Signature[] sigs = pkgInfo.signatures;
    if ((sigs != null) && (sigs.length > 0)) {
      byte[] publicKeyToString = sigs[0].toByteArray();
      if (publicKeyToString != null) {
        // Flag 2 is Base64.NO_WRAP, so the encoded key is a single line with no newlines.
        return Base64.encodeToString(publicKeyToString, 2);
      }
    }

    return null;
  }
  public void setState(ApplicationState newState) {
    this.state = newState;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public int getCode() {
    return this.code;
  }

  /**
   * Codes 1 to 8 map the same way as ApplicationState.fromCode; any other value, such as 0 or 9,
   * gives Unknown.
   */
  public void setStateFromInt(int stateVal) {
    switch (stateVal) {
      case 1:
        this.state = ApplicationState.Downloaded;
        break;
      case 2:
        this.state = ApplicationState.InProgress;
        break;
      case 3:
        this.state = ApplicationState.Removed;
        break;
      case 4:
        this.state = ApplicationState.Installed;
        break;
      case 5:
        this.state = ApplicationState.Cancelled;
        break;
      case 6:
        this.state = ApplicationState.MdmRemoved;
        break;
      case 7:
        this.state = ApplicationState.Downloaded_In_Progress;
        break;
      case 8:
        this.state = ApplicationState.Failed;
        break;
      default:
        this.state = ApplicationState.Unknown;
    }
  }

  public ApplicationState getState()
  {
    return this.state;
  }

  public String getApkPath() {
    return this.apkPath;
  }

  public String getAppName() {
    return this.appName;
  }

  public boolean isMarketApp() {
    return this.isMarketApp;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public int getStateCode()
  {
    // Returns the numeric code of the current state; Unknown gives 0.
    return this.state.code;
  }

  public boolean isSystemApp()
  {
    return this.isSystemApp;
  }

  public String getPublicKey() {
    return this.publicKey;
  }

  public void setPublicKey(String key) {
    this.publicKey = key;
  }

  public String getSettings() {
    return this.settings;
  }

  public void setSettings(String aSettings) {
    this.settings = aSettings;
  }

  public boolean isPersist() {
    return this.persist;
  }

  public int compareTo(Object another) {
    // Throws ClassCastException if the argument is not an ApplicationInformation.
    return compareByName((ApplicationInformation)another);
  }

  public int compareByName(ApplicationInformation another) {
    if (another == null) {
      return 1;
    }
    // Case-insensitive, so "Com.A" and "com.a" order as equal even though equals tells them apart.
    // A null package name on either side throws.
    return getPackageName().compareToIgnoreCase(another.getPackageName());
  }

  public int hashCode() {
    return hashName(packageName);
  }

  private static int hashName(String name) {
    int result = 1;
    // Gives 31 plus the name's hash, or 31 for null, so equal package names hash alike.
    result = 31 * result + (name == null ? 0 : name.hashCode());
    return result;
  }

  public boolean equals(Object another) {
    if ((another == null) || (!(another instanceof ApplicationInformation))) {
      return false;
    }
    if (this == another) {
      return true;
    }
    ApplicationInformation otherInformation = (ApplicationInformation)another;
    // Two null package names count as equal.
    return this.packageName != null ? this.packageName.equals(otherInformation.packageName) : otherInformation.packageName == null;
  }

  public String getVersion()
  {
    return this.version;
  }

  /**
   * A summary of one app whose constructor sets every field except location, which stays an empty
   * string.
   */
  public static class ApplicationSummary {
    public ApplicationInformation.ApplicationState state = ApplicationInformation.ApplicationState.Unknown;

    public String packageName = "";
    public String versionName = "";
    public long sizeBytes = -1L;
    public String location = "";
    public String source = "";
    public long timestamp = -1L;
    public boolean enabled = false;

    public ApplicationSummary(int appState, String packageName, String versionName, long sizeBytes, String source, long timestamp, boolean inUse) {
      // Codes that fromCode does not list become Unknown.
      this.state = ApplicationInformation.ApplicationState.fromCode(appState);
      this.packageName = packageName;
      this.versionName = versionName;
      this.sizeBytes = sizeBytes;
      this.source = source;
      this.timestamp = timestamp;
      this.enabled = inUse;
    }

    public int hashCode() {
      // Reuses the outer hash, so a summary and a record for the same package hash alike, though
      // equals never matches across the two types.
      return ApplicationInformation.hashName(packageName);
    }

    public boolean equals(Object another) {
      if ((another == null) || (!(another instanceof ApplicationSummary))) {
        return false;
      }
      if (this == another) {
        return true;
      }
      ApplicationSummary otherSummary = (ApplicationSummary)another;
      // Identity rests on the package name alone and ignores state, version, size and timestamp.
      return this.packageName != null ? this.packageName.equals(otherSummary.packageName) : otherSummary.packageName == null;
    }
  }

  public static enum ApplicationState {
    Downloaded(1), 
    InProgress(2), 
    Removed(3), 
    Installed(4), 
    Cancelled(5), 
    MdmRemoved(6), 
    Downloaded_In_Progress(7), 
    Failed(8), 
    /**
     * Unknown has code 0 but is declared last, so every constant's ordinal differs from its code.
     */
    Unknown(0);

    public final int code;

    private ApplicationState(int val) { this.code = val; }

    /**
     * Never returns null; any code not listed below gives Unknown.
     */
    public static ApplicationState fromCode(int code) {
      ApplicationState info = null;

      switch (code) {
        case 1:
          info = Downloaded;
          break;
        case 2:
          info = InProgress;
          break;
        case 3:
          info = Removed;
          break;
        case 4:
          info = Installed;
          break;
        case 5:
          info = Cancelled;
          break;
        case 6:
          info = MdmRemoved;
          break;
        case 7:
          info = Downloaded_In_Progress;
          break;
        case 8:
          info = Failed;
          break;
        default:
          info = Unknown;
      }

      return info;
    }
  }
}
