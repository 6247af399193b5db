/*
 * The outcome of PluginProviderClient.getPluginFileStream: whether it succeeded, and its message.
 */
package com.vivo.mobilead.appstorePlugin;

public class FileStreamResult {

    public boolean success;
    public String message;

    public FileStreamResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }
}
