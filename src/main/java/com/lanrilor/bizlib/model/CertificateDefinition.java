/*
 * Holds one certificate's Base64 payload with its password, thumbprint, type, alias name, owning
 * package and numeric id, plus flags for keystore choice and installability. Passing through a
 * Parcel flattens the text fields and the id into a nine-element string array. writeToParcel fills
 * that array and the Parcel constructor reads it back by the same indexes, so the two must change
 * together. Subclasses start from the protected no-argument constructor and fill fields through
 * the setters.
 */
package com.lanrilor.bizlib.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 *     The class defines the information for a certificate.
 */
public class CertificateDefinition implements Parcelable
{
    /**
     * Ids default to -1 and strings to empty, so an instance made with the no-argument constructor
     * returns no null from a getter until a setter or constructor stores one.
     */
    private int certId = -1;
    private int storeId = -1;
    private int groupId = -1;
    private String uuid = "";
    private String password = "";
    private String thumbprint = "";
    private String data = "";
    private String type = "";
    private String name = "";
    private String packageName = "";
    private String crdPassword = "";
    /**
     * These two flags are not in the parcel array, so an unparcelled instance keeps these
     * defaults.
     */
    private boolean timaKeystore = false;
    private boolean installable = true;

    protected CertificateDefinition()
    {
    }

    public CertificateDefinition(Parcel parcel) {
        // Indexes 0 to 8 mirror writeToParcel. Index 8 carries the id as decimal text, so a
        // non-numeric value there makes parseInt throw NumberFormatException.
        String[] strings = new String[9];
        parcel.readStringArray(strings);
        this.thumbprint = strings[0];
        this.data = strings[1];
        this.type = strings[2];
        this.password = strings[3];
        this.name = strings[4];
        this.uuid = strings[5];
        this.crdPassword = strings[6];
        this.packageName = strings[7];
        this.certId = Integer.parseInt(strings[8]);
    }

    /**
     * Copies the id, the strings and the installable flag from cd; a null cd leaves the defaults
     * in place.
     */
    public CertificateDefinition(CertificateDefinition cd)
    {
        if(cd != null)
        {
            certId = cd.getId();
            uuid = cd.getUuid();
            password = cd.getPassword();
            thumbprint = cd.getThumbprint();
            data = cd.getData();
            type = cd.getType();
            name = cd.getName();
            packageName = cd.getPackageName();
            crdPassword = cd.getCrdPassword();
            installable = cd.isInstallable();
        }
    }

    /**
     * Stores the arguments as given, with no null checks; pwd becomes the password and crdpw the
     * crd password.
     */
    public CertificateDefinition(String thumbprint, String data, String type, String pwd, String name, String uuid, String crdpw,
                                 String packageName, int certId, boolean isInstallable)
    {
        this.thumbprint = thumbprint;
        this.data = data;
        this.type = type;
        this.password = pwd;
        this.name = name;
        this.uuid = uuid;
        this.crdPassword = crdpw;
        this.packageName = packageName;

        this.certId = certId;
        this.installable = isInstallable;
    }

    public String getUuid()
    {
        return uuid;
    }

    /**
     * Get the certificate id.
     */
    public int getId()
    {
        return certId;
    }

    /**
     * Get the certificate data, decoded from Base64
     */
    public byte[] getDecodedData()
    {
        // Decodes the stored text with Android's Base64 in default mode, and incorrect padding
        // throws IllegalArgumentException. For example, the text "AQID" decodes to the three bytes
        // 1, 2, 3.
        return Base64.decode(data, Base64.DEFAULT);
    }

    public String getData()
    {
        return data;
    }

    /**
     * Get the certificate password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Get the certificate thumbprint
     */
    public String getThumbprint()
    {
        return thumbprint;
    }

    /**
     * Get the certificate type
     */
    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public String getCrdPassword()
    {
        return crdPassword;
    }

    /**
     * Get the flag for whether the certificate is installable
     */
    public boolean isInstallable()
    {
        return installable;
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    public void setThumbprint(String thumbprint)
    {
        this.thumbprint = thumbprint;
    }

    public void setData(String data)
    {
        this.data = data;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPackageName(String packageName)
    {
        this.packageName = packageName;
    }

    public void setTimaKeystore(boolean timaKeystore)
    {
        this.timaKeystore = timaKeystore;
    }

    public void setInstallable(boolean value)
    {
        installable = value;
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i)
    {
        // Example: certId 42 is stored as the string "42" at index 8, which the Parcel constructor
        // parses back to 42.
        String[] strings = new String[9];
        strings[0] = this.thumbprint;
        strings[1] = this.data;
        strings[2] = this.type;
        strings[3] = this.password;
        strings[4] = this.name;
        strings[5] = this.uuid;
        strings[6] = this.crdPassword;
        strings[7] = this.packageName;
        strings[8] = Integer.toString(this.certId);

        parcel.writeStringArray(strings);
    }

    /**
     * Lets Android rebuild instances from a parcel through the Parcel constructor and allocate
     * typed arrays of them.
     */
    public static final Parcelable.Creator<CertificateDefinition> CREATOR = new Parcelable.Creator<CertificateDefinition>()
    {
        public CertificateDefinition createFromParcel(Parcel source)
        {
            return new CertificateDefinition(source);
        }

        public CertificateDefinition[] newArray(int size)
        {
            return new CertificateDefinition[size];
        }
    };
}
