/*
 * Maps channel keys to Channel instances so a channel can be looked up, added, removed or reset.
 */
package com.lanrilor.sdk.p2p;

public interface ChannelRegistry {
    public Channel getChannel(String key);
    public void registerChannel(String key, Channel channel);
    public void unregisterChannel(String key);
    public void resetChannel(String channelKey);
    public boolean isAvailable2();
}
