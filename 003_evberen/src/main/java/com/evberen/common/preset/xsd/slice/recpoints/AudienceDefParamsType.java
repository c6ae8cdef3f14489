package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Default sampling of audience line segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudienceDefParamsType", propOrder = {  })
public class AudienceDefParamsType extends BaseSamplingChoiceType {

}
