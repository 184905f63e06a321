/*
 * Writes the whole application list as one sample. The sample holds a type code, a two-byte size
 * patched in at the end and the current date. Then comes one record per entry with a little-endian
 * record length, type, size, three string lengths and the UTF-8 strings. When the device service
 * version is above 6.0, each record also ends with a one-byte enabled flag. The per-record header
 * size is static and set by each constructor call, so it is shared by all instances.
 */
package com.lanrilor.workspace.apps;

import android.util.Log;

import com.lanrilor.bizlib.appmanagement.ApplicationEntry;
import com.lanrilor.core.LanriLorDate;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.workspace.utility.SamplerTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.UnsupportedEncodingException;

public final class ApplicationListSerializer implements SampleSource {
    private ApplicationListSampler listSampler;
    
    /**
     * The fixed bytes per record are 2 for the record length, 4 for type, 4 for size and 2 for
     * each of the three string lengths, 16 in all; the enabled byte makes 17.
     */
    private static int headerSize = 17;

    public ApplicationListSerializer(ApplicationListSampler sampler) {
        this.listSampler = sampler;
        if (SamplerTypes.getDeviceServiceVersion() > 6.0f){
            headerSize = 17; //one more byte for the enabled flag
        }
        else {
            headerSize = 16;
        }
    }

    @Override
    public byte[] getBytes2() {
        // 3000 is only the initial capacity; the stream grows as entries are written.
        ByteArrayOutputStream sampleStream = new ByteArrayOutputStream(3000);
        DataOutputStream dataOutputSteam = new DataOutputStream(sampleStream);
        byte[] sampleBytes = null;
        try {
            dataOutputSteam
                    .writeShort(Short.reverseBytes(this.listSampler.getType().code));

            dataOutputSteam.writeShort(0);
            //write date
            LanriLorDate dt = new LanriLorDate();
            dataOutputSteam.write(dt.toBytes());
            
            // An empty list produces just the type, size and date header.
            for (ApplicationEntry entry : listSampler.applications) {
                byte[] encodedLabel = encodeString(entry.label);
                byte[] encodedName = encodeString(entry.name);
                byte[] encodedIdentifier = encodeString(entry.identifier);

                // Worked record length above version 6.0: a 4-byte name, a 14-byte identifier and
                // a 3-byte label give 17 + 4 + 14 + 3 = 38.
                dataOutputSteam.writeShort(Short
                        .reverseBytes((short) (headerSize + encodedName.length
                                + encodedIdentifier.length + encodedLabel.length)));
                dataOutputSteam.writeInt(Integer.reverseBytes(entry.type));
                dataOutputSteam.writeInt(Integer.reverseBytes(entry.size));
                dataOutputSteam
                        .writeShort(Short.reverseBytes((short) encodedLabel.length));
                dataOutputSteam
                        .writeShort(Short.reverseBytes((short) encodedName.length));
                dataOutputSteam
                        .writeShort(Short.reverseBytes((short) encodedIdentifier.length));

                dataOutputSteam.write(encodedLabel);
                dataOutputSteam.write(encodedName);
                dataOutputSteam.write(encodedIdentifier);
                // The same version test as in the constructor decides whether the flag byte
                // counted in headerSize is actually written.
                if (SamplerTypes.getDeviceServiceVersion() > 6.0f){
                    if (entry.enabled)
                        dataOutputSteam.writeByte(1);
                    else
                        dataOutputSteam.writeByte(0);
                }
                dataOutputSteam.flush();
            }
            sampleBytes = sampleStream.toByteArray();
            // The total is cast to short, so a sample larger than 65535 bytes keeps only its low
            // 16 bits.
            byte[] shortbits = ByteConverter.shortToBytes((short) sampleBytes.length);
            sampleBytes[2] = shortbits[0];
            sampleBytes[3] = shortbits[1];
        } catch (Exception e) {
            // Any failure returns null, because sampleBytes is assigned only after the last entry.
            Log.e("LanriLor", "Error in serializing app list entry.", e);
        }
        return sampleBytes;
    }

    /**
     * Null and empty strings both map to a zero-length array, so a missing value is written as
     * length 0 with no payload.
     */
    private byte[] encodeString(String stringToEncode) throws UnsupportedEncodingException {
        byte[] encoded;
        if (stringToEncode == null || "".equals(stringToEncode)) {
            encoded = new byte[0];
        } else {
            encoded = stringToEncode.getBytes("UTF-8");
        }
        return encoded;
    }
}
