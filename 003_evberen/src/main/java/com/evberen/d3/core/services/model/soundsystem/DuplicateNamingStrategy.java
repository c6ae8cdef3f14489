package com.evberen.d3.core.services.model.soundsystem;

import com.evberen.d3.model.project.soundsystem.base.NamedEntity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classes implementing this interface must provide a method to obtain a completely new name
 * for a duplicated speaker or speaker group
 *
 */
public interface DuplicateNamingStrategy<T extends NamedEntity> {

    /**
     * Interface constants are implicitly static final, so this one logger is shared by every
     * implementation.
     */
    Logger LOGGER = LoggerFactory.getLogger(DuplicateNamingStrategy.class);

    /**
     * Returns a unique name for a duplicate NamedEntity used to name a duplicate of an entity given the name and duplication type of that
     * entity
     * @param name
     * @param duplicationType
     * @param existingEntities
     * @return new name of duplicate entity
     */
    String getDuplicateName(final String name, final DuplicationType duplicationType, final List<T> existingEntities);

    /**
     * Check that a NamedEntity of type T exists, with specified name
     * @param entityName
     * @param existingEntities
     * @return true if a NamedEntity of T exists with given name
     */
    default boolean entityExists(String entityName, final List<T> existingEntities){
        for (T entity:existingEntities){
            if (entity.getName().equals(entityName)){
                LOGGER.trace("NamedEntity of type {} with name {} already exists", entity.getClass().getName(), entity.getName() );
                return true;
            }

        }
        {
            return false;
        }
    }

}
