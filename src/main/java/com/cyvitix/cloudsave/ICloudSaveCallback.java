/*
 * Callbacks CloudSaveProxy uses to report availability, save outcomes and load outcomes.
 */
package com.cyvitix.cloudsave;

public interface ICloudSaveCallback {
    void OnServiceAvailable();
    void OnServiceUnavailable();
    void OnSaveComplete(boolean success);
    void OnLoadComplete(int requestId, boolean success, String json);
}
