/*
 * Turns the events in the queue of an AnalyticsSampleSource into one byte array of back-to-back
 * records, one per event with a non-empty key and value. Each record is built in a reused scratch
 * stream: a type code, a size placeholder, the event date, a run of little-endian length fields
 * and the UTF-8 payload. The finished size is then patched into bytes 2 and 3, and the record is
 * appended to an outer stream. Session and bundle strings come from the queue rather than the
 * event, so every record carries the same ones.
 */
package com.lanrilor.workspace.analytics;

import com.lanrilor.core.LanriLorDate;
import com.lanrilor.interrogator.SampleSource;
import com.lanrilor.sdk.profile.AnalyticsEvent;
import com.lanrilor.sdk.profile.AnalyticsEventQueue;
import com.lanrilor.util.ByteConverter;
import com.lanrilor.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class AnalyticsSerializer implements SampleSource {
    private AnalyticsSampleSource sampler;

    public AnalyticsSerializer(AnalyticsSampleSource sampler) {
        this.sampler = sampler;
    }

    @Override
    public byte[] getBytes2() {

        List<AnalyticsEvent> eventList;
        byte[] sampleBytes = new byte[0];
        String eventData;
        String analyticsVersionName;
        String packageName;
        String sessionUUID;
        String analyticsKey;
        String analyticsValue;

        //get the events for this sampler
        AnalyticsEventQueue queue = sampler.getQueue();
        // With no queue, or with a null event list, the method returns the initial zero-length
        // array rather than null.
        if(queue != null){
            eventList = queue.getList();
            if (eventList != null && eventList.size() >= 0) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                LanriLorDate dt = null;
                byte[] blankDate = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
                byte[] encodedEventData;
                byte[] encodedAnalyticsVersionName;
                byte[] encodedPackageName;
                byte[] encodedBundleName;
                byte[] encodedSessionUUID;
                byte[] encodedAnalyticsKey;
                byte[] encodedAnalyticsValue;

                //convert event list into raw array, stop if failed
                try {
                    // The scratch stream holds one record at a time, while bs collects the
                    // finished records in order.
                    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                    DataOutputStream datastream = new DataOutputStream(bytestream);

                    for (AnalyticsEvent analyticsEvent : eventList) {
                        //log info
                        Logger.debug(String.format("Treating Analytics Event for Serialization: %s", analyticsEvent));

                        //create the event date
                        dt = new LanriLorDate(new Date(analyticsEvent.getDate()));
                        // These queue values are read again on each pass. If any of them is null,
                        // the getBytes call below throws, and the generic handler catches it.
                        sessionUUID = queue.getSessionUUID();
                        analyticsKey = analyticsEvent.getAnalyticsKey();
                        analyticsValue = analyticsEvent.getAnalyticsValue();
                        analyticsVersionName = queue.getBundleId();
                        packageName = queue.getBundleVersion();
                        eventData = queue.getBundleName();

                        //dont save if no name or no value
                        if (analyticsKey == null || analyticsKey.length() == 0 || analyticsValue ==null || analyticsValue.length() == 0) {
                            // An event whose key or value is null or empty writes nothing, so the
                            // output can hold fewer records than the list has events.
                            continue;
                        }
                        //use a blank date if there is none
                        if (dt == null) {
                            encodedEventData = blankDate;
                        } else {
                            encodedEventData = dt.toBytes();
                        }
                        // With UTF-8 the length fields count bytes, not characters; a value of "é"
                        // is written with length 2.
                        encodedSessionUUID = sessionUUID.getBytes("UTF-8");
                        encodedAnalyticsKey = analyticsKey.getBytes("UTF-8");
                        encodedAnalyticsValue = analyticsValue.getBytes("UTF-8");
                        encodedAnalyticsVersionName = analyticsVersionName.getBytes("UTF-8");
                        encodedPackageName = packageName.getBytes("UTF-8");
                        encodedBundleName = eventData.getBytes("UTF-8");
                        int datasize = 3;

                        //type must be lowest byte first
                        datastream.writeShort(Short.reverseBytes(sampler.getType().code));

                        //sampleSize is calculated later dont add here
                        datastream.writeShort(0);

                        //event Date
                        datastream.write(encodedEventData);

                        //write event data
                        datastream.writeShort(Short.reverseBytes((short) encodedAnalyticsKey.length));
                        // Each length is cast to short and byte-reversed, so that the big-endian
                        // writeShort lays it down low byte first. A 300-byte key (0x012C) is
                        // written as 2C 01, and a length above 65535 keeps only its low 16 bits.
                        datastream.writeShort(Short.reverseBytes((short) encodedAnalyticsValue.length));
                        datastream.writeShort(Short.reverseBytes((short) encodedAnalyticsVersionName.length));
                        datastream.writeShort(Short.reverseBytes((short) encodedPackageName.length));
                        datastream.writeShort(Short.reverseBytes((short) encodedBundleName.length));
                        datastream.writeShort(Short.reverseBytes((short) 0));
                        datastream.writeShort(Short.reverseBytes((short) datasize));

                        //payload
                        datastream.write(encodedSessionUUID);
                        datastream.write(encodedAnalyticsKey);
                        datastream.write(encodedAnalyticsValue);
                        datastream.write(encodedAnalyticsVersionName);
                        datastream.write(encodedPackageName);
                        datastream.flush();
                        // toByteArray copies the record built so far, so the size patch below
                        // edits that copy while the scratch stream is reset.
                        sampleBytes = bytestream.toByteArray();

                        //patch the sample size into the header
                        byte[] shortbits = ByteConverter.shortToBytes((short) sampleBytes.length);
                        // The size counts the whole record, header included. These two bytes take
                        // whatever order ByteConverter.shortToBytes produces.
                        sampleBytes[2] = shortbits[0];
                        sampleBytes[3] = shortbits[1];
                        // Without the reset, each record would also contain all earlier records,
                        // and its size field would grow with them.
                        bytestream.reset();

                        //add to the overall stream
                        bs.write(sampleBytes);
                    }
                    // This line is reached only when no exception occurred. It replaces the last
                    // single record with the concatenation of all records, so an empty or fully
                    // skipped list gives a zero-length array.
                    sampleBytes = bs.toByteArray();
                } catch (IOException e) {
                    // After a failure, the method returns whatever sampleBytes last held: an empty
                    // array if no record finished, otherwise the most recent single record.
                    Logger.error("IO Exception while serializing analytics event sample. ", e);
                } catch (Exception e) {
                    Logger.error("Unexpected exception occurred while serializing analytics event sample. ", e);
                }
            }

        }
        return sampleBytes;
    }

}
