package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * in this package.
 * <p>An ObjectFactory allows you to programatically
 * construct new instances of the Java representation
 * for XML content. The Java representation of XML
 * content can consist of schema derived interfaces
 * and classes representing the binding of schema
 * type definitions, element declarations and model
 * groups.  Factory methods for each of these are
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName uses the one project namespace, so documents with elements in another namespace
     * will not match these declarations.
     */
    private final static QName _D3Project_QNAME = new QName("http://evberen.com/d3/project", "d3Project");
    private final static QName _SliceModel_QNAME = new QName("http://evberen.com/d3/project", "sliceModel");
    /**
     * Both single-frame and loudspeaker map to plain ConnectibleType, so only the element name
     * tells the two kinds apart.
     */
    private final static QName _ConnectiblesTypeSingleFrame_QNAME = new QName("http://evberen.com/d3/project", "single-frame");
    private final static QName _ConnectiblesTypeMultiFrame_QNAME = new QName("http://evberen.com/d3/project", "multi-frame");
    private final static QName _ConnectiblesTypeLoudspeaker_QNAME = new QName("http://evberen.com/d3/project", "loudspeaker");
    private final static QName _ConnectiblesTypeArray_QNAME = new QName("http://evberen.com/d3/project", "array");
    private final static QName _ConnectiblesTypeCluster_QNAME = new QName("http://evberen.com/d3/project", "cluster");
    /**
     * Hyphenated local names such as single-frame and sub-group must match the XML exactly and
     * can't be derived from the Java names.
     */
    private final static QName _ConnectiblesTypeSubGroup_QNAME = new QName("http://evberen.com/d3/project", "sub-group");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for this package.
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link D3ProjectType }
     * 
     */
    public D3ProjectType createD3ProjectType() {
        // Each create method only calls the no-arg constructor, and list properties start null
        // until their getter is first called.
        return new D3ProjectType();
    }

    /**
     * Create an instance of {@link SliceModelType }
     * 
     */
    public SliceModelType createSliceModelType() {
        return new SliceModelType();
    }

    /**
     * Create an instance of {@link HeaderType }
     * 
     */
    public HeaderType createHeaderType() {
        return new HeaderType();
    }

    /**
     * Create an instance of {@link Point3DType }
     * 
     */
    public Point3DType createPoint3DType() {
        return new Point3DType();
    }

    /**
     * Create an instance of {@link VenueType }
     * 
     */
    public VenueType createVenueType() {
        return new VenueType();
    }

    /**
     * Create an instance of {@link VenueShellType }
     * 
     */
    public VenueShellType createVenueShellType() {
        return new VenueShellType();
    }

    /**
     * Create an instance of {@link GroupType }
     * 
     */
    public GroupType createGroupType() {
        return new GroupType();
    }

    /**
     * Create an instance of {@link GroupsType }
     * 
     */
    public GroupsType createGroupsType() {
        return new GroupsType();
    }

    /**
     * Create an instance of {@link FacesType }
     * 
     */
    public FacesType createFacesType() {
        return new FacesType();
    }

    /**
     * Create an instance of {@link VerticesType }
     * 
     */
    public VerticesType createVerticesType() {
        return new VerticesType();
    }

    /**
     * Create an instance of {@link FaceType }
     * 
     */
    public FaceType createFaceType() {
        return new FaceType();
    }

    /**
     * Create an instance of {@link QuadFaceType }
     * 
     */
    public QuadFaceType createQuadFaceType() {
        return new QuadFaceType();
    }

    /**
     * Create an instance of {@link VertexType }
     * 
     */
    public VertexType createVertexType() {
        return new VertexType();
    }

    /**
     * Create an instance of {@link HoleType }
     * 
     */
    public HoleType createHoleType() {
        return new HoleType();
    }

    /**
     * Create an instance of {@link HolesType }
     * 
     */
    public HolesType createHolesType() {
        return new HolesType();
    }

    /**
     * Create an instance of {@link LayersType }
     * 
     */
    public LayersType createLayersType() {
        return new LayersType();
    }

    /**
     * Create an instance of {@link LayerType }
     * 
     */
    public LayerType createLayerType() {
        return new LayerType();
    }

    /**
     * Create an instance of {@link SoundSystemType }
     * 
     */
    public SoundSystemType createSoundSystemType() {
        return new SoundSystemType();
    }

    /**
     * Create an instance of {@link SetupsType }
     * 
     */
    public SetupsType createSetupsType() {
        return new SetupsType();
    }

    /**
     * Create an instance of {@link SpeakerSetupType }
     * 
     */
    public SpeakerSetupType createSpeakerSetupType() {
        return new SpeakerSetupType();
    }

    /**
     * Create an instance of {@link ComplexMatrixType }
     * 
     */
    public ComplexMatrixType createComplexMatrixType() {
        return new ComplexMatrixType();
    }

    /**
     * Create an instance of {@link SliceMarkersType }
     * 
     */
    public SliceMarkersType createSliceMarkersType() {
        return new SliceMarkersType();
    }

    /**
     * Create an instance of {@link SliceMarkerType }
     * 
     */
    public SliceMarkerType createSliceMarkerType() {
        return new SliceMarkerType();
    }

    /**
     * Create an instance of {@link SliceMarkerGroupsType }
     * 
     */
    public SliceMarkerGroupsType createSliceMarkerGroupsType() {
        return new SliceMarkerGroupsType();
    }

    /**
     * Create an instance of {@link SliceMarkerGroupType }
     * 
     */
    public SliceMarkerGroupType createSliceMarkerGroupType() {
        return new SliceMarkerGroupType();
    }

    /**
     * Create an instance of {@link SliceSegmentsType }
     * 
     */
    public SliceSegmentsType createSliceSegmentsType() {
        return new SliceSegmentsType();
    }

    /**
     * Create an instance of {@link SliceSegmentType }
     * 
     */
    public SliceSegmentType createSliceSegmentType() {
        return new SliceSegmentType();
    }

    /**
     * Create an instance of {@link SegmentSectionsType }
     * 
     */
    public SegmentSectionsType createSegmentSectionsType() {
        return new SegmentSectionsType();
    }

    /**
     * Create an instance of {@link SegmentSectionType }
     * 
     */
    public SegmentSectionType createSegmentSectionType() {
        return new SegmentSectionType();
    }

    /**
     * Create an instance of {@link SliceVertexMarkerType }
     * 
     */
    public SliceVertexMarkerType createSliceVertexMarkerType() {
        return new SliceVertexMarkerType();
    }

    /**
     * Create an instance of {@link ReceiverPointsType }
     * 
     */
    public ReceiverPointsType createReceiverPointsType() {
        return new ReceiverPointsType();
    }

    /**
     * Create an instance of {@link ReceiverPointType }
     * 
     */
    public ReceiverPointType createReceiverPointType() {
        return new ReceiverPointType();
    }

    /**
     * Create an instance of {@link SliceSnapshotsType }
     * 
     */
    public SliceSnapshotsType createSliceSnapshotsType() {
        return new SliceSnapshotsType();
    }

    /**
     * Create an instance of {@link InputFilterSetType }
     * 
     */
    public InputFilterSetType createInputFilterSetType() {
        return new InputFilterSetType();
    }

    /**
     * Create an instance of {@link InputFilterType }
     * 
     */
    public InputFilterType createInputFilterType() {
        return new InputFilterType();
    }

    /**
     * Create an instance of {@link InputFilterParameterType }
     * 
     */
    public InputFilterParameterType createInputFilterParameterType() {
        return new InputFilterParameterType();
    }

    /**
     * Create an instance of {@link SliceSnapshotType }
     * 
     */
    public SliceSnapshotType createSliceSnapshotType() {
        return new SliceSnapshotType();
    }

    /**
     * Create an instance of {@link StringListType }
     * 
     */
    public StringListType createStringListType() {
        return new StringListType();
    }

    /**
     * Create an instance of {@link IntegerListType }
     * 
     */
    public IntegerListType createIntegerListType() {
        return new IntegerListType();
    }

    /**
     * Create an instance of {@link ProcessorsType }
     * 
     */
    public ProcessorsType createProcessorsType() {
        return new ProcessorsType();
    }

    /**
     * Create an instance of {@link ProcessorElementalGroupsType }
     * 
     */
    public ProcessorElementalGroupsType createProcessorElementalGroupsType() {
        return new ProcessorElementalGroupsType();
    }

    /**
     * Create an instance of {@link ProcessorElementalGroupsDataType }
     * 
     */
    public ProcessorElementalGroupsDataType createProcessorElementalGroupsDataType() {
        return new ProcessorElementalGroupsDataType();
    }

    /**
     * Create an instance of {@link BoxResolutionType }
     * 
     */
    public BoxResolutionType createBoxResolutionType() {
        return new BoxResolutionType();
    }

    /**
     * Create an instance of {@link SliceOptimisationType }
     * 
     */
    public SliceOptimisationType createSliceOptimisationType() {
        return new SliceOptimisationType();
    }

    /**
     * Create an instance of {@link SliceOptimisationDataType }
     * 
     */
    public SliceOptimisationDataType createSliceOptimisationDataType() {
        return new SliceOptimisationDataType();
    }

    /**
     * Create an instance of {@link EnvironmentType }
     * 
     */
    public EnvironmentType createEnvironmentType() {
        return new EnvironmentType();
    }

    /**
     * Create an instance of {@link ChartModelType }
     * 
     */
    public ChartModelType createChartModelType() {
        return new ChartModelType();
    }

    /**
     * Create an instance of {@link ChartDataModelType }
     * 
     */
    public ChartDataModelType createChartDataModelType() {
        return new ChartDataModelType();
    }

    /**
     * Create an instance of {@link ComplexDataGroupsType }
     * 
     */
    public ComplexDataGroupsType createComplexDataGroupsType() {
        return new ComplexDataGroupsType();
    }

    /**
     * Create an instance of {@link ComplexDataGroupType }
     * 
     */
    public ComplexDataGroupType createComplexDataGroupType() {
        return new ComplexDataGroupType();
    }

    /**
     * Create an instance of {@link CabinetsType }
     * 
     */
    public CabinetsType createCabinetsType() {
        return new CabinetsType();
    }

    /**
     * Create an instance of {@link CabinetType }
     * 
     */
    public CabinetType createCabinetType() {
        // These factory methods take no arguments and set no defaults, so required fields start as
        // null or zero.
        return new CabinetType();
    }

    /**
     * Create an instance of {@link ConnectiblesType }
     * 
     */
    public ConnectiblesType createConnectiblesType() {
        // Children of ConnectiblesType are told apart by element name through the scoped
        // declarations below, not by these plain factories.
        return new ConnectiblesType();
    }

    /**
     * Create an instance of {@link ConnectibleType }
     * 
     */
    public ConnectibleType createConnectibleType() {
        return new ConnectibleType();
    }

    /**
     * Create an instance of {@link ArrayConnectibleType }
     * 
     */
    public ArrayConnectibleType createArrayConnectibleType() {
        return new ArrayConnectibleType();
    }

    /**
     * Create an instance of {@link MultiFrameConnectibleType }
     * 
     */
    public MultiFrameConnectibleType createMultiFrameConnectibleType() {
        // This returns an instance with frame null, which the schema allows since frame is
        // optional.
        return new MultiFrameConnectibleType();
    }

    /**
     * Create an instance of {@link ClusterConnectibleType }
     * 
     */
    public ClusterConnectibleType createClusterConnectibleType() {
        return new ClusterConnectibleType();
    }

    /**
     * Create an instance of {@link SubGroupConnectibleType }
     * 
     */
    public SubGroupConnectibleType createSubGroupConnectibleType() {
        return new SubGroupConnectibleType();
    }

    /**
     * Create an instance of {@link SubArraysType }
     * 
     */
    public SubArraysType createSubArraysType() {
        return new SubArraysType();
    }

    /**
     * Create an instance of {@link SubArrayType }
     * 
     */
    public SubArrayType createSubArrayType() {
        return new SubArrayType();
    }

    /**
     * Create an instance of {@link SubArrayPatternType }
     * 
     */
    public SubArrayPatternType createSubArrayPatternType() {
        return new SubArrayPatternType();
    }

    /**
     * Create an instance of {@link KernelItemsType }
     * 
     */
    public KernelItemsType createKernelItemsType() {
        return new KernelItemsType();
    }

    /**
     * Create an instance of {@link KernelItemType }
     * 
     */
    public KernelItemType createKernelItemType() {
        return new KernelItemType();
    }

    /**
     * Create an instance of {@link InputSettingsType }
     * 
     */
    public InputSettingsType createInputSettingsType() {
        return new InputSettingsType();
    }

    /**
     * Create an instance of {@link InputGroupsType }
     * 
     */
    public InputGroupsType createInputGroupsType() {
        return new InputGroupsType();
    }

    /**
     * Create an instance of {@link InputGroupType }
     * 
     */
    public InputGroupType createInputGroupType() {
        return new InputGroupType();
    }

    /**
     * Create an instance of {@link SpeakerFlagsType }
     * 
     */
    public SpeakerFlagsType createSpeakerFlagsType() {
        return new SpeakerFlagsType();
    }

    /**
     * Create an instance of {@link SymmetryConfigurationType }
     * 
     */
    public SymmetryConfigurationType createSymmetryConfigurationType() {
        return new SymmetryConfigurationType();
    }

    /**
     * Create an instance of {@link SymmetryPlaneListType }
     * 
     */
    public SymmetryPlaneListType createSymmetryPlaneListType() {
        return new SymmetryPlaneListType();
    }

    /**
     * Create an instance of {@link SymmetryPlaneType }
     * 
     */
    public SymmetryPlaneType createSymmetryPlaneType() {
        return new SymmetryPlaneType();
    }

    /**
     * Create an instance of {@link SymmetryGroupListType }
     * 
     */
    public SymmetryGroupListType createSymmetryGroupListType() {
        return new SymmetryGroupListType();
    }

    /**
     * Create an instance of {@link SymmetryGroupType }
     * 
     */
    public SymmetryGroupType createSymmetryGroupType() {
        return new SymmetryGroupType();
    }

    /**
     * Create an instance of {@link CoverageType }
     * 
     */
    public CoverageType createCoverageType() {
        return new CoverageType();
    }

    /**
     * Create an instance of {@link CoverageZoneType }
     * 
     */
    public CoverageZoneType createCoverageZoneType() {
        return new CoverageZoneType();
    }

    /**
     * Create an instance of {@link MicrophonesType }
     * 
     */
    public MicrophonesType createMicrophonesType() {
        return new MicrophonesType();
    }

    /**
     * Create an instance of {@link MicrophoneType }
     * 
     */
    public MicrophoneType createMicrophoneType() {
        // The returned MicrophoneType has position, name and color null, and those must be set
        // before it can pass schema validation.
        return new MicrophoneType();
    }

    /**
     * Create an instance of {@link CameraPresetsType }
     * 
     */
    public CameraPresetsType createCameraPresetsType() {
        return new CameraPresetsType();
    }

    /**
     * Create an instance of {@link CameraPresetType }
     * 
     */
    public CameraPresetType createCameraPresetType() {
        return new CameraPresetType();
    }

    /**
     * Create an instance of {@link LongListType }
     * 
     */
    public LongListType createLongListType() {
        return new LongListType();
    }

    /**
     * Create an instance of {@link DoubleListType }
     * 
     */
    public DoubleListType createDoubleListType() {
        return new DoubleListType();
    }

    /**
     * Create an instance of {@link SpeakerSetupRefsType }
     * 
     */
    public SpeakerSetupRefsType createSpeakerSetupRefsType() {
        return new SpeakerSetupRefsType();
    }

    /**
     * Create an instance of {@link GroupItemsModelType }
     * 
     */
    public GroupItemsModelType createGroupItemsModelType() {
        return new GroupItemsModelType();
    }

    /**
     * Create an instance of {@link ElementalGroupsType }
     * 
     */
    public ElementalGroupsType createElementalGroupsType() {
        return new ElementalGroupsType();
    }

    /**
     * Create an instance of {@link ElementalGroupType }
     * 
     */
    public ElementalGroupType createElementalGroupType() {
        return new ElementalGroupType();
    }

    /**
     * Create an instance of {@link SpeakerInputGroupsType }
     * 
     */
    public SpeakerInputGroupsType createSpeakerInputGroupsType() {
        return new SpeakerInputGroupsType();
    }

    /**
     * Create an instance of {@link SpeakerInputGroupType }
     * 
     */
    public SpeakerInputGroupType createSpeakerInputGroupType() {
        return new SpeakerInputGroupType();
    }

    /**
     * Create an instance of {@link SpeakerOutputGroupsType }
     * 
     */
    public SpeakerOutputGroupsType createSpeakerOutputGroupsType() {
        return new SpeakerOutputGroupsType();
    }

    /**
     * Create an instance of {@link SpeakerOutputGroupType }
     * 
     */
    public SpeakerOutputGroupType createSpeakerOutputGroupType() {
        return new SpeakerOutputGroupType();
    }

    /**
     * Create an instance of {@link SpeakerLayoutsType }
     * 
     */
    public SpeakerLayoutsType createSpeakerLayoutsType() {
        return new SpeakerLayoutsType();
    }

    /**
     * Create an instance of {@link SpeakerLayoutType }
     * 
     */
    public SpeakerLayoutType createSpeakerLayoutType() {
        return new SpeakerLayoutType();
    }

    /**
     * Create an instance of {@link FavouriteGroupsType }
     * 
     */
    public FavouriteGroupsType createFavouriteGroupsType() {
        return new FavouriteGroupsType();
    }

    /**
     * Create an instance of {@link FavouriteGroupType }
     * 
     */
    public FavouriteGroupType createFavouriteGroupType() {
        return new FavouriteGroupType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link D3ProjectType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "d3Project")
    public JAXBElement<D3ProjectType> createD3Project(D3ProjectType value) {
        // A null scope marks d3Project and sliceModel as global elements that can be document
        // roots.
        return new JAXBElement<D3ProjectType>(_D3Project_QNAME, D3ProjectType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SliceModelType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "sliceModel")
    public JAXBElement<SliceModelType> createSliceModel(SliceModelType value) {
        // The value is wrapped as given; a null value yields a JAXBElement whose content is null.
        return new JAXBElement<SliceModelType>(_SliceModel_QNAME, SliceModelType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConnectibleType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "single-frame", scope = ConnectiblesType.class)
    public JAXBElement<ConnectibleType> createConnectiblesTypeSingleFrame(ConnectibleType value) {
        // This wrapper supplies the element name that separates a single-frame from a loudspeaker
        // when both hold a ConnectibleType.
        return new JAXBElement<ConnectibleType>(_ConnectiblesTypeSingleFrame_QNAME, ConnectibleType.class, ConnectiblesType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MultiFrameConnectibleType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "multi-frame", scope = ConnectiblesType.class)
    public JAXBElement<MultiFrameConnectibleType> createConnectiblesTypeMultiFrame(MultiFrameConnectibleType value) {
        // The declared type is MultiFrameConnectibleType, so the multi-frame element reads back as
        // that subclass rather than as the base type.
        return new JAXBElement<MultiFrameConnectibleType>(_ConnectiblesTypeMultiFrame_QNAME, MultiFrameConnectibleType.class, ConnectiblesType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ConnectibleType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "loudspeaker", scope = ConnectiblesType.class)
    public JAXBElement<ConnectibleType> createConnectiblesTypeLoudspeaker(ConnectibleType value) {
        // This has the same value type as single-frame, so code that reads these elements must
        // check the JAXBElement name, not the value's class.
        return new JAXBElement<ConnectibleType>(_ConnectiblesTypeLoudspeaker_QNAME, ConnectibleType.class, ConnectiblesType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ArrayConnectibleType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "array", scope = ConnectiblesType.class)
    public JAXBElement<ArrayConnectibleType> createConnectiblesTypeArray(ArrayConnectibleType value) {
        // Each scoped element binds to its own subclass, which keeps unmarshal from falling back
        // to plain ConnectibleType.
        return new JAXBElement<ArrayConnectibleType>(_ConnectiblesTypeArray_QNAME, ArrayConnectibleType.class, ConnectiblesType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ClusterConnectibleType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "cluster", scope = ConnectiblesType.class)
    public JAXBElement<ClusterConnectibleType> createConnectiblesTypeCluster(ClusterConnectibleType value) {
        return new JAXBElement<ClusterConnectibleType>(_ConnectiblesTypeCluster_QNAME, ClusterConnectibleType.class, ConnectiblesType.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SubGroupConnectibleType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://evberen.com/d3/project", name = "sub-group", scope = ConnectiblesType.class)
    public JAXBElement<SubGroupConnectibleType> createConnectiblesTypeSubGroup(SubGroupConnectibleType value) {
        // The QName here must stay in step with the name in the @XmlElementDecl above, or marshal
        // and unmarshal will disagree.
        return new JAXBElement<SubGroupConnectibleType>(_ConnectiblesTypeSubGroup_QNAME, SubGroupConnectibleType.class, ConnectiblesType.class, value);
    }

}
