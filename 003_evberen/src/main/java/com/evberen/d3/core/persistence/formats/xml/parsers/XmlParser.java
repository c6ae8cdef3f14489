package com.evberen.d3.core.persistence.formats.xml.parsers;

import com.evberen.d3.model.persistence.base.PersistenceException;

/**
 * Marker for a single entity parser that bridges between the domain and JAXB representations of a component.
 * <p>
 * Implementations convert their section of the object graph in both directions: loading populates the
 * domain objects from the JAXB DTO, saving builds the JAXB DTO from the domain objects.
 * <p>
 * Parsers communicate through the parent parser, which coordinates sub-parsers and exchanges the data
 * needed between them.
 *
 * @param <DOMAIN> The domain entity type
 * @param <DTO> The JAXB DTO type
 */
public interface XmlParser<DOMAIN, DTO> {

    /**
     * Builds the JAXB DTO of this parser's section from the domain objects.
     */
    DTO save(DOMAIN dataSource) throws PersistenceException;
}
