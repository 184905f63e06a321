/*
 * Four integer restriction settings, each with a plain getter and setter.
 */
package com.lanrilor.sdk.profile;

/**
 * Restrictions of an SDK app, sent by the anchor app as JSON.
 */
public class RestrictionPolicy {

    /**
     * None of these fields has an initialiser, so any value that is never set reads as 0.
     */
    private int bluetooth;
    private int camera;
    private int allowOffline;
    private int clipboard;

    public int getBluetooth() {
        return bluetooth;
    }

    public void setBluetooth(int bluetooth) {
        this.bluetooth = bluetooth;
    }

    public int getCamera() {
        return camera;
    }

    public void setCamera(int camera) {
        this.camera = camera;
    }

    public int getAllowOffline() {
        return allowOffline;
    }

    public void setAllowOffline(int allowOffline) {
        this.allowOffline = allowOffline;
    }

    public int getClipboard() {
        return clipboard;
    }

    public void setClipboard(int clipboard) {
        this.clipboard = clipboard;
    }
}
