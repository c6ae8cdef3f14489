/*
 * Holds descriptive metadata for a speaker system: names, type, sector, series and drive strings,
 * the d2ArrayType int and a double driver size. Two properties use different XML element names:
 * internalSystemName for libraryId and displaySystemName for displayName. read and write handle
 * all eleven values in one fixed order that differs from the field order, so the two methods must
 * change together.
 */
package com.evberen.d3.speakerlibrary.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.bind.annotation.XmlElement;

@SuppressWarnings("unused")
public class SystemHeader {
    private String libraryId;
    private String displayName;
    private int d2ArrayType;
    private String dataVersion;
    private String systemType;
    private String drive;
    private String prodSeries;
    private double driverSize;
    private String description;
    private String sector;
    private String type;

    @XmlElement(name = "internalSystemName")
    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    @XmlElement(name = "displaySystemName")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getD2ArrayType() {
        return d2ArrayType;
    }

    public void setD2ArrayType(int d2ArrayType) {
        this.d2ArrayType = d2ArrayType;
    }

    public String getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(String dataVersion) {
        this.dataVersion = dataVersion;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    public String getProdSeries() {
        return prodSeries;
    }

    public void setProdSeries(String prodSeries) {
        this.prodSeries = prodSeries;
    }

    public String getDrive() {
        return drive;
    }

    public void setDrive(String drive) {
        this.drive = drive;
    }

    public double getDriverSize() {
        return driverSize;
    }

    public void setDriverSize(double driverSize) {
        this.driverSize = driverSize;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSector() {
        return sector;
    }

    public void setSector(String sector) {
        this.sector = sector;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The wire order puts displayName before libraryId, and type, sector and description before
     * driverSize. Strings are modified UTF with a two-byte length prefix, d2ArrayType takes four
     * bytes and driverSize eight, all big-endian.
     */
    public void read(DataInputStream in) throws IOException {
        displayName = in.readUTF();
        libraryId = in.readUTF();
        d2ArrayType = in.readInt();
        dataVersion = in.readUTF();
        systemType = in.readUTF();
        type = in.readUTF();
        sector = in.readUTF();
        description = in.readUTF();
        driverSize = in.readDouble();
        prodSeries = in.readUTF();
        drive = in.readUTF();
    }

    /**
     * Writes the same sequence read expects. A null string throws NullPointerException from
     * writeUTF, and one encoding to more than 65535 bytes throws UTFDataFormatException, after the
     * fields before it have already gone to out.
     */
    public void write(DataOutputStream out) throws IOException {
        out.writeUTF(displayName);
        out.writeUTF(libraryId);
        out.writeInt(d2ArrayType);
        out.writeUTF(dataVersion);
        out.writeUTF(systemType);
        out.writeUTF(type);
        out.writeUTF(sector);
        out.writeUTF(description);
        out.writeDouble(driverSize);
        out.writeUTF(prodSeries);
        out.writeUTF(drive);
    }
}
