package com.evberen.common.preset.xsd.slice.linearray;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Factory for the line array types of the slice optimisation.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Only the root type has a factory method here; JAXB uses it.
     */
    public D3LineArray createD3LineArray() {
        return new D3LineArray();
    }

}
