package com.evberen.common.speaker.library.xsd.speaker;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.evberen.common.speaker.library.xsd.speaker package. 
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
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.evberen.common.speaker.library.xsd.speaker
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link LimitType }
     * 
     */
    public LimitType createLimitType() {
        // Each factory method only calls the no-argument constructor. JAXB finds this class
        // through @XmlRegistry when the context is built for this package.
        return new LimitType();
    }

    /**
     * Create an instance of {@link LimitType.BoxTypes }
     * 
     */
    public LimitType.BoxTypes createLimitTypeBoxTypes() {
        // Nested static classes get their own factory methods, named after the outer type followed
        // by the nested type.
        return new LimitType.BoxTypes();
    }

    /**
     * Create an instance of {@link AnglesType }
     * 
     */
    public AnglesType createAnglesType() {
        return new AnglesType();
    }

    /**
     * Create an instance of {@link PinPointsType }
     * 
     */
    public PinPointsType createPinPointsType() {
        return new PinPointsType();
    }

    /**
     * Create an instance of {@link FrameDeploymentsType }
     * 
     */
    public FrameDeploymentsType createFrameDeploymentsType() {
        return new FrameDeploymentsType();
    }

    /**
     * Create an instance of {@link LinksType }
     * 
     */
    public LinksType createLinksType() {
        return new LinksType();
    }

    /**
     * Create an instance of {@link InputsType }
     * 
     */
    public InputsType createInputsType() {
        return new InputsType();
    }

    /**
     * Create an instance of {@link BoxConfigurationsType }
     * 
     */
    public BoxConfigurationsType createBoxConfigurationsType() {
        return new BoxConfigurationsType();
    }

    /**
     * Create an instance of {@link InputConfigurationsType }
     * 
     */
    public InputConfigurationsType createInputConfigurationsType() {
        return new InputConfigurationsType();
    }

    /**
     * Create an instance of {@link SourcesType }
     * 
     */
    public SourcesType createSourcesType() {
        return new SourcesType();
    }

    /**
     * Create an instance of {@link TargetFilterBlockType }
     * 
     */
    public TargetFilterBlockType createTargetFilterBlockType() {
        return new TargetFilterBlockType();
    }

    /**
     * Create an instance of {@link TargetFilterBlockType.TargetFilterGroups }
     * 
     */
    public TargetFilterBlockType.TargetFilterGroups createTargetFilterBlockTypeTargetFilterGroups() {
        return new TargetFilterBlockType.TargetFilterGroups();
    }

    /**
     * Create an instance of {@link LimBlockType }
     * 
     */
    public LimBlockType createLimBlockType() {
        return new LimBlockType();
    }

    /**
     * Create an instance of {@link ConBlockType }
     * 
     */
    public ConBlockType createConBlockType() {
        return new ConBlockType();
    }

    /**
     * Create an instance of {@link FrameBlockType }
     * 
     */
    public FrameBlockType createFrameBlockType() {
        return new FrameBlockType();
    }

    /**
     * Create an instance of {@link DeployBlockType }
     * 
     */
    public DeployBlockType createDeployBlockType() {
        return new DeployBlockType();
    }

    /**
     * Create an instance of {@link SourceBlockType }
     * 
     */
    public SourceBlockType createSourceBlockType() {
        return new SourceBlockType();
    }

    /**
     * Create an instance of {@link BoxBlockType }
     * 
     */
    public BoxBlockType createBoxBlockType() {
        return new BoxBlockType();
    }

    /**
     * Create an instance of {@link SM }
     * 
     */
    public SM createSM() {
        // SM has a two-letter name and its contents are not shown here. This factory method simply
        // constructs one.
        return new SM();
    }

    /**
     * Create an instance of {@link FileHeaderType }
     * 
     */
    public FileHeaderType createFileHeaderType() {
        return new FileHeaderType();
    }

    /**
     * Create an instance of {@link SystemHeaderType }
     * 
     */
    public SystemHeaderType createSystemHeaderType() {
        return new SystemHeaderType();
    }

    /**
     * Create an instance of {@link Geometry }
     * 
     */
    public Geometry createGeometry() {
        return new Geometry();
    }

    /**
     * Create an instance of {@link Vector3Type }
     * 
     */
    public Vector3Type createVector3Type() {
        return new Vector3Type();
    }

    /**
     * Create an instance of {@link BoxType }
     * 
     */
    public BoxType createBoxType() {
        return new BoxType();
    }

    /**
     * Create an instance of {@link CoverageMapsType }
     * 
     */
    public CoverageMapsType createCoverageMapsType() {
        return new CoverageMapsType();
    }

    /**
     * Create an instance of {@link ConfigurationMapType }
     * 
     */
    public ConfigurationMapType createConfigurationMapType() {
        return new ConfigurationMapType();
    }

    /**
     * Create an instance of {@link ConfigurationMapsType }
     * 
     */
    public ConfigurationMapsType createConfigurationMapsType() {
        return new ConfigurationMapsType();
    }

    /**
     * Create an instance of {@link SourceDefinitionType }
     * 
     */
    public SourceDefinitionType createSourceDefinitionType() {
        return new SourceDefinitionType();
    }

    /**
     * Create an instance of {@link DeploymentType }
     * 
     */
    public DeploymentType createDeploymentType() {
        return new DeploymentType();
    }

    /**
     * Create an instance of {@link FrameType }
     * 
     */
    public FrameType createFrameType() {
        return new FrameType();
    }

    /**
     * Create an instance of {@link ConnectorType }
     * 
     */
    public ConnectorType createConnectorType() {
        return new ConnectorType();
    }

    /**
     * Create an instance of {@link LimitType.BoxTypes.BoxType }
     * 
     */
    public LimitType.BoxTypes.BoxType createLimitTypeBoxTypesBoxType() {
        // This class and BoxBlockType each have their own nested BoxTypes, so the outer class
        // prefix keeps the method names apart.
        return new LimitType.BoxTypes.BoxType();
    }

    /**
     * Create an instance of {@link AnglesType.Angle }
     * 
     */
    public AnglesType.Angle createAnglesTypeAngle() {
        return new AnglesType.Angle();
    }

    /**
     * Create an instance of {@link PinPointsType.PinPoint }
     * 
     */
    public PinPointsType.PinPoint createPinPointsTypePinPoint() {
        return new PinPointsType.PinPoint();
    }

    /**
     * Create an instance of {@link FrameDeploymentsType.Deployment }
     * 
     */
    public FrameDeploymentsType.Deployment createFrameDeploymentsTypeDeployment() {
        return new FrameDeploymentsType.Deployment();
    }

    /**
     * Create an instance of {@link LinksType.Link }
     * 
     */
    public LinksType.Link createLinksTypeLink() {
        return new LinksType.Link();
    }

    /**
     * Create an instance of {@link InputsType.Input }
     * 
     */
    public InputsType.Input createInputsTypeInput() {
        return new InputsType.Input();
    }

    /**
     * Create an instance of {@link BoxConfigurationsType.BoxConfiguration }
     * 
     */
    public BoxConfigurationsType.BoxConfiguration createBoxConfigurationsTypeBoxConfiguration() {
        return new BoxConfigurationsType.BoxConfiguration();
    }

    /**
     * Create an instance of {@link InputConfigurationsType.InputConfiguration }
     * 
     */
    public InputConfigurationsType.InputConfiguration createInputConfigurationsTypeInputConfiguration() {
        return new InputConfigurationsType.InputConfiguration();
    }

    /**
     * Create an instance of {@link SourcesType.Source }
     * 
     */
    public SourcesType.Source createSourcesTypeSource() {
        return new SourcesType.Source();
    }

    /**
     * Create an instance of {@link TargetFilterBlockType.TargetFilterGroups.TargetFilterGroup }
     * 
     */
    public TargetFilterBlockType.TargetFilterGroups.TargetFilterGroup createTargetFilterBlockTypeTargetFilterGroupsTargetFilterGroup() {
        return new TargetFilterBlockType.TargetFilterGroups.TargetFilterGroup();
    }

    /**
     * Create an instance of {@link LimBlockType.Limits }
     * 
     */
    public LimBlockType.Limits createLimBlockTypeLimits() {
        return new LimBlockType.Limits();
    }

    /**
     * Create an instance of {@link ConBlockType.Connectors }
     * 
     */
    public ConBlockType.Connectors createConBlockTypeConnectors() {
        return new ConBlockType.Connectors();
    }

    /**
     * Create an instance of {@link FrameBlockType.Frames }
     * 
     */
    public FrameBlockType.Frames createFrameBlockTypeFrames() {
        return new FrameBlockType.Frames();
    }

    /**
     * Create an instance of {@link DeployBlockType.Deployments }
     * 
     */
    public DeployBlockType.Deployments createDeployBlockTypeDeployments() {
        return new DeployBlockType.Deployments();
    }

    /**
     * Create an instance of {@link SourceBlockType.SourceDefinitions }
     * 
     */
    public SourceBlockType.SourceDefinitions createSourceBlockTypeSourceDefinitions() {
        return new SourceBlockType.SourceDefinitions();
    }

    /**
     * Create an instance of {@link BoxBlockType.BoxTypes }
     * 
     */
    public BoxBlockType.BoxTypes createBoxBlockTypeBoxTypes() {
        return new BoxBlockType.BoxTypes();
    }

    /**
     * Create an instance of {@link SetupBlockType }
     * 
     */
    public SetupBlockType createSetupBlockType() {
        // Setup types are registered here alongside the other blocks. A new schema type needs a
        // matching factory method, or the JAXB context may not know it.
        return new SetupBlockType();
    }

    /**
     * Create an instance of {@link SetupType }
     * 
     */
    public SetupType createSetupType() {
        return new SetupType();
    }

    /**
     * Create an instance of {@link SetupDeploymentsType }
     * 
     */
    public SetupDeploymentsType createSetupDeploymentsType() {
        return new SetupDeploymentsType();
    }

    /**
     * Create an instance of {@link SetupFramesType }
     * 
     */
    public SetupFramesType createSetupFramesType() {
        return new SetupFramesType();
    }

    /**
     * Create an instance of {@link SetupBoxesType }
     * 
     */
    public SetupBoxesType createSetupBoxesType() {
        return new SetupBoxesType();
    }

    /**
     * Create an instance of {@link AccConnBlockType }
     * 
     */
    public AccConnBlockType createAccConnBlockType() {
        return new AccConnBlockType();
    }

    /**
     * Create an instance of {@link AccConnectorType }
     * 
     */
    public AccConnectorType createAccConnectorType() {
        return new AccConnectorType();
    }

    /**
     * Create an instance of {@link SetupBlockType.Setups }
     * 
     */
    public SetupBlockType.Setups createSetupBlockTypeSetups() {
        return new SetupBlockType.Setups();
    }

    /**
     * Create an instance of {@link SetupDeploymentsType.DeploymentRef }
     * 
     */
    public SetupDeploymentsType.DeploymentRef createSetupDeploymentsTypeDeploymentRef() {
        return new SetupDeploymentsType.DeploymentRef();
    }

    /**
     * Create an instance of {@link SetupFramesType.FrameRef }
     * 
     */
    public SetupFramesType.FrameRef createSetupFramesTypeFrameRef() {
        return new SetupFramesType.FrameRef();
    }

    /**
     * Create an instance of {@link SetupBoxesType.SetupBox }
     * 
     */
    public SetupBoxesType.SetupBox createSetupBoxesTypeSetupBox() {
        return new SetupBoxesType.SetupBox();
    }

    /**
     * Create an instance of {@link AccConnBlockType.Connectors }
     * 
     */
    public AccConnBlockType.Connectors createAccConnBlockTypeConnectors() {
        return new AccConnBlockType.Connectors();
    }

    /**
     * Create an instance of {@link PivotAnglesType }
     * 
     */
    public PivotAnglesType createPivotAnglesType() {
        // PivotAngleType and PivotAnglesType are separate top-level types. The plural one holds a
        // list of the singular one.
        return new PivotAnglesType();
    }

    /**
     * Create an instance of {@link PivotAngleType }
     * 
     */
    public PivotAngleType createPivotAngleType() {
        return new PivotAngleType();
    }

}
