package com.app.urbanhello.models;

import java.util.List;

/**
 * A JSON message from the device during setup, read with Gson; absent keys stay null.
 */
public class PairingResponse {

    public byte[] pairing_key;
    public String provisionning_status;
    public Integer error_code;
    public Integer success_code;
    public Integer version;
    public String objectId;
    public List<WifiHotspot> scan_result;
}
