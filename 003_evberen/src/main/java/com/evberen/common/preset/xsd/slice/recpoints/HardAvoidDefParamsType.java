package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Default sampling of hard avoid line segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "HardAvoidDefParamsType", propOrder = {  })
public class HardAvoidDefParamsType extends BaseSamplingChoiceType {

}
