/*
 * Unchecked exception for failures while creating frames for cabinets. Alongside the message it
 * carries the system, deployment, box type and previous box type ids, so a handler can report
 * which combination failed. Being a RuntimeException, it needs no throws clause.
 */
package com.evberen.d3.model.services.speakersetup;

/**
 * Indicates an error creating frames for cabinets.
 *
 */
@SuppressWarnings("serial")
public class MissingFrameException extends RuntimeException {

    private final String systemId;
    private final String deploymentId;
    private final String boxTypeId;
    private final String previousBoxTypeId;

    public MissingFrameException(String systemId, String deploymentId, String boxTypeId, String previousBoxTypeId,
            String message) {
        super(message);
        this.systemId = systemId;
        this.deploymentId = deploymentId;
        this.boxTypeId = boxTypeId;
        this.previousBoxTypeId = previousBoxTypeId;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getDeploymentId() {
        return deploymentId;
    }

    public String getBoxTypeId() {
        return boxTypeId;
    }

    public String getPreviousBoxTypeId() {
        return previousBoxTypeId;
    }

}
