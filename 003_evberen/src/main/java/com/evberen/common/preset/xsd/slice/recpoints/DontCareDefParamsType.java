package com.evberen.common.preset.xsd.slice.recpoints;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Default sampling of don't care line segments.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DontCareDefParamsType", propOrder = {  })
public class DontCareDefParamsType extends BaseSamplingChoiceType {

}
