/*
 * Extends the certificate definition with an issuer and a database mapping, and can build one from
 * a profile group by matching setting names. The profile constructor copies the group's uuid and
 * then walks every setting, storing each recognised value through the inherited setters. It turns
 * the certificate name into an install alias with CertificateInstaller.toAliasName.
 * toContentValues and getKey let the record be written to a table whose columns COLUMNS lists.
 */
package com.lanrilor.bizlib.model;

import android.content.ContentValues;

import com.lanrilor.bizlib.profile.ProfileGroup;
import com.lanrilor.bizlib.profile.ProfileSetting;
import com.lanrilor.util.Logger;

import java.util.zip.DataFormatException;

public class CertificateDefinitionAnchorApp extends CertificateDefinition implements DbRecord
{
    /**
     * These columns are used for reading and writing the data to the database
     */
    public static String COLUMNS[] = new String[] { "_id", "thumbprint", "uuid", "data", "type", "pwd", "name", "crdpw", "package_name",
            "installable", "issuer"};

    /**
     * issuer is set only by the full constructor; an instance built from a profile keeps it empty.
     */
    private String issuer = "";
    private String originalName = "";
    private String source = "";

    public CertificateDefinitionAnchorApp(String thumbprint, String data, String type, String pwd, String name, String uuid, String crdpw,
                                          String packageName, String issuer, int certId, boolean isInstallable)
    {
        super(thumbprint, data, type, pwd, name, uuid, crdpw, packageName, certId, isInstallable);
        this.issuer = issuer;
    }

    /**
     * A null group yields an instance with the inherited defaults. Setting names are compared
     * case-insensitively and unrecognised names are ignored. When a name repeats, the later value
     * wins.
     */
    public CertificateDefinitionAnchorApp(ProfileGroup pg)
    {
        if(pg != null)
        {
            setUuid(pg.getUuid());

            for(ProfileSetting setting : pg.getSettings())
            {
                String settingName = setting.getName();

                if (settingName.equalsIgnoreCase("CertificateName"))
                {
                    setName(setting.getValue());
                    // The raw value is kept in originalName before it is shortened. Example:
                    // "Corp.Root.cer" becomes the alias "CorpRoot".
                    if(getName() != null)
                    {
                        originalName = getName();
                        setName(CertificateInstaller.toAliasName(getName()));
                    }
                }
                else if (settingName.equalsIgnoreCase("CertificateData"))
                {
                    setData(setting.getValue());
                }
                else if (settingName.equalsIgnoreCase("CertificatePassword"))
                {
                    setPassword(setting.getValue());
                }
                else if (settingName.equalsIgnoreCase("CertificateThumbprint"))
                {
                    setThumbprint(setting.getValue());
                }
                else if (settingName.equalsIgnoreCase("CertificateType"))
                {
                    setType(setting.getValue());
                }
                else if (settingName.equalsIgnoreCase("packageid"))
                {
                    setPackageName(setting.getValue());
                }
                else if (settingName.equalsIgnoreCase("enableTimaKeystore"))
                {
                    try
                    {
                        // A value that parseBoolean rejects is only logged, so the flag keeps its
                        // earlier value, false by default.
                        setTimaKeystore(setting.parseBoolean());
                    }
                    catch(DataFormatException dfe)
                    {
                        Logger.error(String.format("The setting for %s was not in the correct format.", settingName), dfe);
                    }
                }
                else if (settingName.equalsIgnoreCase("CertificateInstallable"))
                {
                    try
                    {
                        // A rejected value is only logged, so installable keeps its earlier value,
                        // true by default.
                        setInstallable(setting.parseBoolean());
                    }
                    catch(DataFormatException dfe)
                    {
                        Logger.error(String.format("The setting for %s was not in the correct format.", settingName), dfe);
                    }
                }
                else if (settingName.equalsIgnoreCase("CertificateSource"))
                {
                    setSource(setting.getValue());
                }
            }
        }
    }

    private void setSource(String source) {
        this.source = source;
    }

    public String getIssuer()
    {
        return issuer;
    }

    @Override
    public ContentValues toContentValues()
    {
        // _id is left out so the database can supply it. The order of the puts does not matter,
        // since ContentValues is keyed by column name.
        ContentValues values = new ContentValues();
        values.put("thumbprint", getThumbprint());
        values.put("uuid", getUuid());
        values.put("data", getData());
        values.put("type", getType());
        values.put("pwd", getPassword());
        values.put("name", getName());
        values.put("crdpw", getCrdPassword());
        values.put("package_name", getPackageName());
        values.put("installable", isInstallable());
        values.put("issuer", getIssuer());
        return values;
    }

    @Override
    public String getKey() {
        // The Base64 data is the record's key, so two records with the same payload share a key.
        return getData();
    }
}
