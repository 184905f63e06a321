/*
 * Serializes each CertificateEntry as a sample of its own and concatenates them. Each sample holds
 * a type code, a size placeholder, the current date, the entry type, the subject-name length and
 * the encoded length, followed by the subject name bytes and the encoded certificate. Each record
 * is built in a fresh stream, and its size is patched into bytes 2 and 3 before it is appended to
 * the combined output.
 */
package com.lanrilor.workspace.certificates;

import android.util.Log;

import com.lanrilor.core.LanriLorDate;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.util.ByteConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CertificateListSerializer implements SampleSource {
    private CertificateListSampler sampler;

    public CertificateListSerializer(CertificateListSampler sampler) {
        this.sampler = sampler;
    }

    @Override
    public byte[] getBytes2() {
        ByteArrayOutputStream allSamplesStream;
        ByteArrayOutputStream sampleStream;
        DataOutputStream dataOutputSteam;
        byte[] sampleBytes = null;
        allSamplesStream = new ByteArrayOutputStream();
        sampleStream = new ByteArrayOutputStream(3000);
        dataOutputSteam = new DataOutputStream(sampleStream);

        try {
            // An empty list returns a zero-length array, not null. Each record gets a date taken
            // at serialization time, not at collection time.
            for (CertificateEntry entry : sampler.certificates) {
                dataOutputSteam
                        .writeShort(Short.reverseBytes(sampler.getType().code));

                dataOutputSteam.writeShort(0);

                LanriLorDate dt = new LanriLorDate();
                dataOutputSteam.write(dt.toBytes());

                byte[] subjectNameBytes = entry.subjectNameBytes;
                byte[] encodedCertificate = entry.encodedCertificate;

                // These shorts are byte-reversed so that they land low byte first. The lengths are
                // taken from the entry as stored, so they must match the arrays written below.
                dataOutputSteam.writeShort(Short.reverseBytes(entry.entryType));

                dataOutputSteam
                        .writeShort(Short.reverseBytes(entry.subjectNameLength));

                dataOutputSteam.writeShort(Short.reverseBytes(entry.encodedLength));

                dataOutputSteam.write(subjectNameBytes);
                dataOutputSteam.write(encodedCertificate);
                dataOutputSteam.flush();

                sampleBytes = sampleStream.toByteArray();
                // The patched size covers the whole record, header included.
                byte[] shortbits = ByteConverter.shortToBytes((short) sampleBytes.length);
                sampleBytes[2] = shortbits[0];
                sampleBytes[3] = shortbits[1];

                allSamplesStream.write(sampleBytes);
                dataOutputSteam.close();
                // A new stream for each record keeps each size field limited to its own record.
                sampleStream = new ByteArrayOutputStream(3000);
                dataOutputSteam = new DataOutputStream(sampleStream);
            }

            sampleBytes = allSamplesStream.toByteArray();

        } catch (Exception e) {
            // After a failure the result is null if the first record failed, otherwise the last
            // single record that was built.
            Log.e("LanriLor", "Error in serializing certificate list entry.",
                    e);
        } finally {
            try {
                // Closing a stream backed by a ByteArrayOutputStream releases nothing, so this
                // only logs if close throws.
                dataOutputSteam.close();
            } catch (IOException exc) {
                Log.e("LanriLor",
                        "Error in closing the serialization stream for the certificate sample.",
                        exc);
            }
        }
        return sampleBytes;
    }

}
