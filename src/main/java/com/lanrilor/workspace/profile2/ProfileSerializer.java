/*
 * Turns the sampler's profiles into one byte array of back-to-back records, one per profile. Each
 * record holds a header (type code, a length slot, date bytes, two fixed ints), seven shorts, the
 * profile strings, then one block per app. Numbers are byte-reversed before DataOutputStream
 * writes them big-endian, so they land little-endian; strings are UTF-8 with their byte lengths
 * written ahead of them.
 */
package com.lanrilor.workspace.profile2;

import android.util.Log;

import com.lanrilor.core.LanriLorDate;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.interrogator.SamplerType;
import com.lanrilor.util.ByteConverter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProfileSerializer implements SampleSource {
    private final ProfileSampler sampler;

    public ProfileSerializer(ProfileSampler sampler) {
        this.sampler = sampler;
    }

    @Override
    public byte[] getBytes2() {
        // Ends up as the concatenated records; an empty profile list yields an empty array, while
        // an exception leaves null or, once a record has finished, that last finished record.
        byte[] buffer = null;
        ByteArrayOutputStream bout1 = new ByteArrayOutputStream();
        ByteArrayOutputStream bout2 = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout2);
        try {
            for (Profile profile : this.sampler.profiles) {
                out.writeShort(Short.reverseBytes(SamplerType.PROFILE_LIST.code));
                // Zero slot at record bytes 2 and 3, overwritten with the record length once the
                // record is complete.
                out.writeShort(00);

                out.write(new LanriLorDate().toBytes());

                out.writeInt(Integer.reverseBytes(12));
                out.writeInt(Integer.reverseBytes(1)); // count

                // Seven shorts: two empty-string lengths that are always 0, the name, version and
                // description byte lengths, a zero, and the app count; the short cast keeps values
                // only up to 32767 as written, and a name "Work" gives 4.
                out.writeShort(Short.reverseBytes((short) "".getBytes("UTF-8").length)); // filler1Size
                out.writeShort(Short.reverseBytes((short) profile.name.getBytes("UTF-8").length));
                out.writeShort(Short.reverseBytes((short) profile.version.getBytes("UTF-8").length));
                out.writeShort(Short.reverseBytes((short) profile.description.getBytes("UTF-8").length));
                out.writeShort(Short.reverseBytes((short) "".getBytes("UTF-8").length)); // filer5Size
                out.writeShort(Short.reverseBytes((short) 0));
                out.writeShort(Short.reverseBytes((short) profile.apps.size()));

                out.write("".getBytes("UTF-8"));
                out.write(profile.name.getBytes("UTF-8"));
                out.write(profile.version.getBytes("UTF-8"));
                out.write(profile.description.getBytes("UTF-8"));
                out.write("".getBytes("UTF-8"));

                // Per app: six length shorts, an int 1, then the six strings in the same order,
                // three of them empty.
                for (ProfileApp app : profile.apps) {
                    out.writeShort(Short.reverseBytes((short) "".getBytes("UTF-8").length));
                    out.writeShort(Short.reverseBytes((short) app.packageName.getBytes("UTF-8").length));
                    out.writeShort(Short.reverseBytes((short) app.label.getBytes("UTF-8").length));
                    out.writeShort(Short.reverseBytes((short) "".getBytes("UTF-8").length));
                    out.writeShort(Short.reverseBytes((short) app.version.getBytes("UTF-8").length));
                    out.writeShort(Short.reverseBytes((short) "".getBytes("UTF-8").length));
                    out.writeInt(Integer.reverseBytes(1));

                    out.write("".getBytes("UTF-8"));
                    out.write(app.packageName.getBytes("UTF-8"));
                    out.write(app.label.getBytes("UTF-8"));
                    out.write("".getBytes("UTF-8"));
                    out.write(app.version.getBytes("UTF-8"));
                    out.write("".getBytes("UTF-8"));
                }

                // patch the record length into header bytes 2 and 3
                buffer = bout2.toByteArray();
                // The length covers the whole record including its 4-byte start, and the short
                // cast limits it to 32767.
                byte[] bufferSize = ByteConverter.shortToBytes((short) buffer.length);
                buffer[2] = bufferSize[0];
                buffer[3] = bufferSize[1];
                bout1.write(buffer);

                out.close();
                // A fresh stream per profile makes each record start at index 0, so indexes 2 and
                // 3 always hit the current record's slot rather than the first one's.
                bout2 = new ByteArrayOutputStream();
                out = new DataOutputStream(bout2);
            }

            buffer = bout1.toByteArray();
        } catch (Exception e) {
            Log.e("LanriLor", "Error in serializing the profile sample.", e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e("LanriLor",
                        "Error in closing the serialization stream for profile sample.",
                        e);
            }
        }

        return buffer;
    }
}
