/*
 * Describes one loudspeaker box model and serialises it in a versioned binary layout, and through
 * JAXB annotations as XML. read and write walk the same fixed sequence: header scalars, counted
 * lists of Source, InputConfiguration and ConfigMap, then geometry, then footer scalars and
 * counted AccPivots groups. The formatVersion string decides which fields are present: with "2.3"
 * the geometry file, reference point and centre of mass are included and intrinsicCardioid is left
 * out, and any other value does the reverse. A stream must therefore be read with the same version
 * it was written with, or every later field shifts.
 */
package com.evberen.d3.speakerlibrary.model.boxes;

import com.evberen.d3.speakerlibrary.utils.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlList;

public class BoxType {
    //region Fields
    //region Header
    private String  speakerId;
    private String  displayName;
    private double  horizontalOpeningAngle;
    private double  verticalOpeningAngle;
    private int     defaultNumBoxes;
    /**
     * Initialised empty so that write works on an instance built by hand; read appends to these
     * lists rather than replacing them.
     */
    private List<Source> source = new ArrayList<>();
    private List<InputConfiguration> inputConfiguration = new ArrayList<>();
    private List<ConfigMap> configMap = new ArrayList<>();
    //endregion Header

    //region Geometry
    private List<Double>    thisPivot;
    private List<Double>    nextPivot;
    //endregion Geometry
    // <geometryFile>XXXX</geometryFile>
    // <referencePoint>0 0 0</referencePoint>
    // <centerOfMass>0 0 0</centerOfMass>
    private double      weight;
    private String      geometryFile;
    /**
     * Both stay null unless read with version 2.3 or set directly; when present, only their first
     * three values are written.
     */
    private List<Double> referencePoint;
    private List<Double> centerOfMass;

    //region Footer
    private String  imageFile;
    private int     d2BoxType;
    private boolean flyable;
    private boolean stackable;
    private double  preAmpGainDb;
    private double  powerAmpGainDb;
    private double  latency;
    private boolean intrinsicCardioid;
    /**
     * A list of groups that each carry their own count, so the binary form holds two levels of
     * counts.
     */
    private List<AccPivots> accPivots = new ArrayList<>();
    //endregion Footer
    //endregion

    //region Getters and Setters
    //region Header
    @XmlElement(name = "internalName")
    public String getSpeakerId() {
        return speakerId;
    }

    public void setSpeakerId(String speakerId) {
        this.speakerId = speakerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public double getHorizontalOpeningAngle() {
        return horizontalOpeningAngle;
    }

    public void setHorizontalOpeningAngle(double horizontalOpeningAngle) {
        this.horizontalOpeningAngle = horizontalOpeningAngle;
    }

    public double getVerticalOpeningAngle() {
        return verticalOpeningAngle;
    }

    public void setVerticalOpeningAngle(double verticalOpeningAngle) {
        this.verticalOpeningAngle = verticalOpeningAngle;
    }

    public int getDefaultNumBoxes() {
        return defaultNumBoxes;
    }

    public void setDefaultNumBoxes(int defaultNumBoxes) {
        this.defaultNumBoxes = defaultNumBoxes;
    }

    @XmlElementWrapper(name = "sources")
    @XmlElement(name = "source")
    public List<Source> getSource() {
        return source;
    }

    public void setSource(List<Source> source) {
        this.source = source;
    }

    @XmlElementWrapper(name = "inputConfigurations")
    @XmlElement(name = "inputConfiguration")
    public List<InputConfiguration> getInputConfiguration() {
        return inputConfiguration;
    }

    public void setInputConfiguration(List<InputConfiguration> inputConfiguration) {
        this.inputConfiguration = inputConfiguration;
    }

    @XmlElementWrapper(name = "configurationMaps")
    @XmlElement(name = "configurationMap")
    public List<ConfigMap> getConfigMap() {
        return configMap;
    }

    public void setConfigMap(List<ConfigMap> configMap) {
        this.configMap = configMap;
    }
    //endregion Header

    //region Geometry
    public String getGeometryFile() {
        return geometryFile;
    }

    public void setGeometryFile(String geometryFile) {
        this.geometryFile = geometryFile;
    }

    @XmlList
    public List<Double> getReferencePoint() {
        return referencePoint;
    }

    public void setReferencePoint(List<Double> referencePoint) {
        this.referencePoint = referencePoint;
    }

    @XmlList
    public List<Double> getThisPivot() {
        return thisPivot;
    }

    public void setThisPivot(List<Double> thisPivot) {
        this.thisPivot = thisPivot;
    }

    @XmlList
    public List<Double> getNextPivot() {
        return nextPivot;
    }

    public void setNextPivot(List<Double> nextPivot) {
        this.nextPivot = nextPivot;
    }

    @XmlList
    public List<Double> getCenterOfMass() {
        return centerOfMass;
    }

    public void setCenterOfMass(List<Double> centerOfMass) {
        this.centerOfMass = centerOfMass;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }
    //endregion Geometry

    //region Footer
    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public int getD2BoxType() {
        return d2BoxType;
    }

    public void setD2BoxType(int d2BoxType) {
        this.d2BoxType = d2BoxType;
    }

    public boolean isFlyable() {
        return flyable;
    }

    public void setFlyable(boolean flyable) {
        this.flyable = flyable;
    }

    public boolean isStackable() {
        return stackable;
    }

    public void setStackable(boolean stackable) {
        this.stackable = stackable;
    }

    @XmlElement(name = "preAmpGaindB")
    public double getPreAmpGainDb() {
        return preAmpGainDb;
    }

    public void setPreAmpGainDb(double preAmpGainDb) {
        this.preAmpGainDb = preAmpGainDb;
    }

    @XmlElement(name = "powerAmpGaindB")
    public double getPowerAmpGainDb() {
        return powerAmpGainDb;
    }

    public void setPowerAmpGainDb(double powerAmpGainDb) {
        this.powerAmpGainDb = powerAmpGainDb;
    }

    public double getLatency() {
        return latency;
    }

    public void setLatency(double latency) {
        this.latency = latency;
    }

    public boolean isIntrinsicCardioid() {
        return intrinsicCardioid;
    }

    public void setIntrinsicCardioid(boolean intrinsicCardioid) {
        this.intrinsicCardioid = intrinsicCardioid;
    }

    @XmlElementWrapper(name = "accPivots")
    @XmlElement(name = "accPivot")
    public List<AccPivots> getAccPivots() {
        return accPivots;
    }

    public void setAccPivots(List<AccPivots> accPivots) {
        this.accPivots = accPivots;
    }
    //endregion Footer
    //endregion

    //region Methods
    public void read(DataInputStream istream, String formatVersion) throws IOException {
        //region Header
        displayName = istream.readUTF();
        // displayName comes before speakerId in the stream, opposite to the field order, and write
        // keeps this same order.
        speakerId = istream.readUTF();
        horizontalOpeningAngle = istream.readDouble();
        verticalOpeningAngle = istream.readDouble();
        defaultNumBoxes = istream.readInt();
        Source src;
        // Each counted list below is appended to the list already held, so read expects a fresh
        // instance; a count of zero or less reads no entries.
        int sourceLength = istream.readInt();
        for (int i = 0; i < sourceLength; i++) {
            src = new Source();
            src.read(istream);
            source.add(src);
        }
        InputConfiguration ic;
        int inputConfigurationLength = istream.readInt();
        for (int i = 0; i < inputConfigurationLength; i++) {
            ic = new InputConfiguration();
            // InputConfiguration gets the version too, since its own field set varies by format;
            // Source and ConfigMap do not.
            ic.read(istream, formatVersion);
            inputConfiguration.add(ic);
        }
        ConfigMap cm;
        int configMapLength = istream.readInt();
        for (int i = 0; i < configMapLength; i++) {
            cm = new ConfigMap();
            cm.read(istream);
            configMap.add(cm);
        }
        //endregion Header

        //region Geometry
        if (formatVersion.equals("2.3")) {
            geometryFile = istream.readUTF();
            referencePoint = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                referencePoint.add(istream.readDouble());
            }
        }
        //region ThisPivot
        thisPivot = StreamUtils.readList(istream);
        //endregion ThisPivot
        //region NextPivot
        nextPivot = StreamUtils.readList(istream);
        //endregion NextPivot
        if (formatVersion.equals("2.3")) {
            // The centre of mass follows the two pivots, again only for 2.3, and is stored as
            // three doubles with no count.
            centerOfMass = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                centerOfMass.add(istream.readDouble());
            }
        }
        // Weight is present in every version and closes the geometry section.
        weight = istream.readDouble();
        //endregion Geometry

        //region Footer
        imageFile = istream.readUTF();
        // After the image file come the box type int, the flyable and stackable flags, then the
        // two gains and the latency as doubles.
        d2BoxType = istream.readInt();
        flyable = istream.readBoolean();
        stackable = istream.readBoolean();
        preAmpGainDb = istream.readDouble();
        powerAmpGainDb = istream.readDouble();
        latency = istream.readDouble();
        // Only versions other than 2.3 carry the intrinsicCardioid flag; with 2.3 the field keeps
        // its current value, false on a new instance.
        if (formatVersion.equals("2.3")) {
            // format 2.3 does not store intrinsicCardioid
        } else {
            intrinsicCardioid = istream.readBoolean();
        }
        AccPivots pivot;
        // Outer count of AccPivots groups; each group then reads its own inner count. Example:
        // groups of 1 and 3 pivots appear as 2, then 1 and its pivot, then 3 and its pivots.
        int pivotsLength = istream.readInt();
        for (int i = 0; i < pivotsLength; i++) {
            pivot = new AccPivots();
            pivot.read(istream);
            accPivots.add(pivot);
        }
        //endregion Footer
    }

    /**
     * Mirrors read field for field, so any change to one must be made in the other. Every String
     * must be non-null, because DataOutputStream.writeUTF throws NullPointerException on null, and
     * each encoded string must fit in 65535 bytes.
     */
    public void write(DataOutputStream ostream, String formatVersion) throws IOException {
        //region Header
        ostream.writeUTF(displayName);
        ostream.writeUTF(speakerId);
        ostream.writeDouble(horizontalOpeningAngle);
        ostream.writeDouble(verticalOpeningAngle);
        ostream.writeInt(defaultNumBoxes);
        // Counts are taken from the current list sizes, so the reader's loops see exactly the
        // entries written here.
        ostream.writeInt(source.size());
        for (Source src : source) {
            src.write(ostream);
        }
        ostream.writeInt(inputConfiguration.size());
        for (InputConfiguration ic : inputConfiguration) {
            ic.write(ostream, formatVersion);
        }
        ostream.writeInt(configMap.size());
        for (ConfigMap config : configMap) {
            config.write(ostream);
        }
        //endregion Header

        //region Geometry
        if (formatVersion.equals("2.3")) {
            // With 2.3, geometryFile must be non-null and referencePoint must hold at least three
            // numbers; fewer raise IndexOutOfBoundsException, and a null list or element raises
            // NullPointerException on unboxing.
            ostream.writeUTF(geometryFile);
            for (int i = 0; i < 3; i++) {
                double refPoint = referencePoint.get(i);
                ostream.writeDouble(refPoint);
            }
        }
        //region ThisPivot
        StreamUtils.writeList(thisPivot, ostream);
        //endregion ThisPivot
        //region NextPivot
        StreamUtils.writeList(nextPivot, ostream);
        //endregion NextPivot
        if (formatVersion.equals("2.3")) {
            // The same rule applies to centerOfMass: three values are needed and only the first
            // three are written.
            for (int i = 0; i < 3; i++) {
                double centMass = centerOfMass.get(i);
                ostream.writeDouble(centMass);
            }
        }
        ostream.writeDouble(weight);
        //endregion Geometry

        //region Footer
        ostream.writeUTF(imageFile);
        ostream.writeInt(d2BoxType);
        ostream.writeBoolean(flyable);
        ostream.writeBoolean(stackable);
        ostream.writeDouble(preAmpGainDb);
        ostream.writeDouble(powerAmpGainDb);
        ostream.writeDouble(latency);
        // A 2.3 stream gets no cardioid byte, so a value set on the object is not kept when
        // written in that format.
        if (formatVersion.equals("2.3")) {
            // format 2.3 does not store intrinsicCardioid
        } else {
            ostream.writeBoolean(intrinsicCardioid);
        }
        // Writes the group count; each AccPivots then writes its own count and items.
        ostream.writeInt(accPivots.size());
        for (AccPivots pivots : accPivots) {
            pivots.write(ostream);
        }
        //endregion Footer
    }
    //endregion
}
