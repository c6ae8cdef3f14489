/**
 * Puts every element of the package's XML binding classes into one namespace, with qualified local
 * elements.
 */
@XmlSchema(namespace = "http://evberen.com/d3/project", elementFormDefault = XmlNsForm.QUALIFIED)
package com.evberen.d3.model.persistence.dto;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
