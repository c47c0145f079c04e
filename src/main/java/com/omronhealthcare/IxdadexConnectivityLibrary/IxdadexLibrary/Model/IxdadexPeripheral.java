/*
 * Mutable holder for one peripheral. Name and UUID are fixed at construction, while RSSI, serial
 * id, configuration entry and vital data are set later through setters. The model and group
 * getters read keys of the configuration entry, so they return null until setConfigEntry supplies
 * a map holding those keys. Device information and settings are live maps handed out by reference
 * and filled in place.
 */
package com.omronhealthcare.IxdadexConnectivityLibrary.IxdadexLibrary.Model;

import java.util.HashMap;

/**
 * One device as the manager sees it: what its advertisement told (local name, address as UUID,
 * RSSI), the configuration entry it matched (model name, series, group keys), and after a
 * connection or transfer its device information, device settings and vital data.
 */
public class IxdadexPeripheral {
    private final String localName;
    private final String uuid;
    private int rssi;
    /**
     * Starts empty, not null, so the model and group getters return null instead of throwing
     * before a match is set.
     */
    private HashMap<String, String> configEntry = new HashMap<>();
    private String serialId;
    private HashMap<String, String> deviceInformation = new HashMap<>();
    private HashMap<String, String> deviceSettings = new HashMap<>();
    /**
     * Typed Object because it holds either a map of lists or an IxdadexErrorInfo, so a reader must
     * test its type before casting.
     */
    private Object vitalData;

    public IxdadexPeripheral(String localName, String uuid) {
        this.localName = localName;
        this.uuid = uuid;
    }

    public String getLocalName() {
        return localName;
    }

    public String getUuid() {
        return uuid;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getModelName() {
        return configEntry.get("modelName");
    }

    public String getModelSeries() {
        return configEntry.get("modelSeries");
    }

    public String getDeviceGroupIDKey() {
        return configEntry.get("deviceGroupIDKey");
    }

    public String getDeviceGroupIncludedGroupIDKey() {
        return configEntry.get("deviceGroupIncludedGroupIDKey");
    }

    public String getSerialId() {
        return serialId;
    }

    public void setSerialId(String serialId) {
        this.serialId = serialId;
    }

    /** The configuration entry this peripheral's advertised name matched. */
    public HashMap<String, String> getConfigEntry() {
        return configEntry;
    }

    /**
     * Replaces the map by reference; passing null makes the model and group getters throw
     * NullPointerException.
     */
    public void setConfigEntry(HashMap<String, String> configEntry) {
        this.configEntry = configEntry;
    }

    /**
     * Returned by reference with no setter, so callers fill this map itself.
     */
    public HashMap<String, String> getDeviceInformation() {
        return deviceInformation;
    }

    public HashMap<String, String> getDeviceSettings() {
        return deviceSettings;
    }

    /** A map of vital-data lists after a transfer, or an IxdadexErrorInfo. */
    public Object getVitalData() {
        return vitalData;
    }

    public void setVitalData(Object vitalData) {
        this.vitalData = vitalData;
    }
}
