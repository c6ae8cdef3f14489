package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Default sampling of avoid line segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AvoidDefParamsType", propOrder = {  })
public class AvoidDefParamsType extends BaseSamplingChoiceType {

}
