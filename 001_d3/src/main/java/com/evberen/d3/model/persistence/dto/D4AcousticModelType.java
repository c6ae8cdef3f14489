/*
 * Groups a status string with up to three acoustic results, each an independent
 * D4AcousticResultType, written in the order base, ideal, optimised.
 */
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "D4AcousticModelType", propOrder = {
    "status",
    "baseResult",
    "idealResult",
    "optimisedResult"
})
public class D4AcousticModelType {

    // A plain string rather than an enum, so JAXB maps no set of allowed values here.
    protected String status;
    // Each result may be absent; a missing element leaves its field null, so readers must check
    // every one before use.
    protected D4AcousticResultType baseResult;
    protected D4AcousticResultType idealResult;
    protected D4AcousticResultType optimisedResult;
    public String getStatus() {
        return status;
    }

    public void setStatus(String value) {
        this.status = value;
    }

    public D4AcousticResultType getBaseResult() {
        return baseResult;
    }

    public void setBaseResult(D4AcousticResultType value) {
        this.baseResult = value;
    }

    public D4AcousticResultType getIdealResult() {
        return idealResult;
    }

    public void setIdealResult(D4AcousticResultType value) {
        this.idealResult = value;
    }

    public D4AcousticResultType getOptimisedResult() {
        return optimisedResult;
    }

    public void setOptimisedResult(D4AcousticResultType value) {
        this.optimisedResult = value;
    }

}
