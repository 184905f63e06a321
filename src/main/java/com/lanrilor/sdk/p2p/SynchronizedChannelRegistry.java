/*
 * Holds channels in a synchronized HashMap, so each lookup, registration or removal runs under the
 * map's lock. Registering an existing key replaces its channel.
 */
package com.lanrilor.sdk.p2p;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SynchronizedChannelRegistry implements ChannelRegistry{
    protected final Map<String, Channel> channels = Collections.synchronizedMap(new HashMap<String, Channel>());

    @Override
    public Channel getChannel(String channelKey) {
        return channels.get(channelKey);
    }

    @Override
    public void unregisterChannel(String channelKey) {
        channels.remove(channelKey);
    }

    @Override
    public void registerChannel(String channelKey, Channel channel) {
        channels.put(channelKey, channel);
    }

    /**
     * Does nothing; registered channels stay as they are.
     */
    @Override
    public void resetChannel(String channelKey) {

    }

    /**
     * Always reports availability.
     */
    @Override
    public boolean isAvailable2() {
        return true;
    }
}
