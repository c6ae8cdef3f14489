/*
 * Lists the file formats the UI can persist, each pairing a service name key with a MIME type and
 * a file extension; constructor arguments come in the order key, MIME type, extension.
 */
package com.evberen.common.ui.services;

public enum PersistenceFormat {
    YAML("yaml", "application/display-3", "d3"),
    CSV("csv-venue", "text/csv", "csv"),
    D3P("d3p", "application/display-3-preset", "d3p"),
    D2("d2", "application/display-2", "mat"),
    SFI("sfi", "application/xml", "sfi");

    private String mimeType;
    private String serviceNameKey;
    private String fileExtension;

    PersistenceFormat(String serviceNameKey, String mimeType, String fileExtension) {
        this.serviceNameKey = serviceNameKey;
        this.mimeType = mimeType;
        this.fileExtension = fileExtension;
    }

    public String getServiceNameKey() {
        return serviceNameKey;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileExtension() {
        return fileExtension;
    }
}
