/*
 * Serializes a SystemSampler into one record: a header with type code, length slot and date, then
 * the int 5, version numbers, flags, capabilities, phone type and three UTF-16LE strings with
 * their byte lengths, plus manufacturer and model for newer device service versions. Numbers are
 * byte-reversed, so DataOutputStream's big-endian output comes out little-endian.
 */
package com.lanrilor.workspace.system;

import android.util.Log;

import com.lanrilor.core.LanriLorDate;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.workspace.utility.SamplerTypes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SystemSerializer implements SampleSource {
    private SystemSampler sampler;

    public SystemSerializer(SystemSampler sampler) {
        this.sampler = sampler;
    }

    @Override
    public byte[] getBytes2()
    {
        byte[] payload = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        try {
            out.writeShort(Short.reverseBytes(sampler.getType().code));
            out.writeShort(00);

            // Date bytes are taken up front and copied over the 14-byte zero block at index 4
            // after the record is built; the layout holds only when toBytes returns at most 14
            // bytes, since longer output would overwrite the int 5 and beyond.
            byte[] date = new LanriLorDate().toBytes();
            
            // placeholder for the date, filled in after serialization
            out.write(new byte[]{ 
                    00, 00,
                    00, 00, 00, 00, 
                    00, 00,
                    00, 00, 00, 00,
                    00, 00 });

            out.writeInt(Integer.reverseBytes(5));
            out.writeInt(Integer.reverseBytes(SystemSampler.major));
            out.writeInt(Integer.reverseBytes(SystemSampler.minor));
            out.writeInt(Integer.reverseBytes(SystemSampler.patch));

            out.writeShort(Short.reverseBytes(sampler.flagsA));
            out.writeShort(Short.reverseBytes(sampler.flagsB));
            out.writeShort(Short.reverseBytes(sampler.flagsC));
            // capabilities is a short widened to int, so it takes four bytes here.
            out.writeInt(Integer.reverseBytes(sampler.capabilities));

            out.writeShort(Short.reverseBytes((short) sampler.phoneType));
            // UTF-16LE lengths count two bytes per basic character, so a 6-character name gives
            // 12.
            out.writeShort(Short.reverseBytes((short) SystemSampler.deviceName.getBytes("UTF-16LE").length));
            out.writeShort(Short.reverseBytes((short) SystemSampler.androidVersion.getBytes("UTF-16LE").length));
            out.writeShort(Short.reverseBytes((short) sampler.deviceId.getBytes("UTF-16LE").length));

            out.write(SystemSampler.deviceName.getBytes("UTF-16LE"));
            out.write(SystemSampler.androidVersion.getBytes("UTF-16LE"));
            out.write(sampler.deviceId.getBytes("UTF-16LE"));

            if (SamplerTypes.getDeviceServiceVersion() > 6.0f) {
                // manufacturer and model are only written for device service versions above 6.0
                out.writeShort(Short.reverseBytes((short) SystemSampler.manufacturer.getBytes("UTF-16LE").length));
                out.writeShort(Short.reverseBytes((short) SystemSampler.model.getBytes("UTF-16LE").length));

                out.write(SystemSampler.manufacturer.getBytes("UTF-16LE"));
                out.write(SystemSampler.model.getBytes("UTF-16LE"));
            }
            payload = bout.toByteArray();

            // Record length, header included, goes into the slot at bytes 2 and 3; the short cast
            // keeps values only up to 32767 as written.
            byte[] sizeBuffer = ByteConverter.shortToBytes((short)payload.length);
            payload[2] = sizeBuffer[0];
            payload[3] = sizeBuffer[1];

            // i walks the payload from index 4 while j walks date, stopping after date.length
            // bytes.
            int i = 4;
            for (int j = 0; i < date.length + 4; j++) {
                payload[i] = date[j];
                i++;
            }
        } catch (IOException e) {
            Log.e("LanriLor", "Error in serializing the system sample.", e);
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                Log.e("LanriLor", "Error in closing the serialization stream for system sample.", e);
            }
        }
        // Null if a write failed, otherwise the finished record.
        return payload;
    }
}
