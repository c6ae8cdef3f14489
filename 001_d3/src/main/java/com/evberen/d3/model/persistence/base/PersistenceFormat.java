/*
 * Lists the file formats known to the persistence layer, each pairing a service-name key with a
 * MIME type and a file extension that the getters return unchanged.
 */
package com.evberen.d3.model.persistence.base;

public enum PersistenceFormat
{
    /** D3 format (file extension .d3). */
    XML("xml", "application/display-3", "d3"),
    /**
     * XML and YAML share the MIME type and the d3 extension, so only the service-name key tells
     * them apart.
     */
    YAML("yaml", "application/display-3", "d3"),

    /**
     * The key here is csv-venue, not the extension csv.
     */
    CSV("csv-venue", "text/csv", "csv"),

    /** D3 preset format (file extension .d3p). */
    D3P("d3p", "application/display-3-preset", "d3p"),

    /** Display 2 format (file extension .mat). */
    D2("d2", "application/display-2", "mat" ),

    SKP("skp", "application/sketchup", "skp");
   
    private String serviceNameKey;

    private String mimeType;

    private String fileExtension;

    private PersistenceFormat( String serviceNameKey, String mimeType, String fileExtension )
    {
        this.serviceNameKey = serviceNameKey;
        this.mimeType = mimeType;
        this.fileExtension = fileExtension;
    }

    public String getServiceNameKey() { return serviceNameKey; }

    public String getMimeType() { return mimeType; }

    public String getFileExtension() { return fileExtension; }
}
