package com.evberen.common.model.factory;

import com.google.inject.Injector;
import com.evberen.common.utils.IdGenerator;

import java.util.ResourceBundle;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.ArrayUtils;

/**
 * The Class AbstractModelFactory.
 *
 */
public abstract class AbstractModelFactory {

    /**
     * Replaceable through setIdGenerator, which changes ids for every later entity and default
     * name made by this factory.
     */
    @Inject 	private IdGenerator					idGenerator; //default generator
    @Inject 	@Named("Model")	private ResourceBundle			bundle;
    @Inject 	protected Injector					injector;

    /**
     * Sets the id generator.
     *
     * @param idGenerator the new id generator
     */
    public void setIdGenerator(IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    /**
     * Gets the next unique id. Derived classes should use this to set the id field on their entities.
     *
     * @return the next unique id
     */
    protected long getNextUniqueId() {
        return idGenerator.nextUniqueId();
    }

    /**
     * Next default name.
     *
     * @param key the key
     * @param nameParams the name params
     * @return the string
     */
    protected String nextDefaultName(String key, Object... nameParams) {
        // The key serves as both the format key and the generator key, so "filter-set" reads
        // "filter-set.name.format" and "filter-set.generator-id".
        return nextDefaultName(key, key, nameParams);
    }

    /**
     * Next default name. Consumes the 'next' unique id of the generator (see popNextDefaultName for a different implementation).
     * This method allows users to use a different generator name to the formatKey. This is useful when you're wishing to create a new name for a copied instance of an entity - where
     * entity names cannot be duplicated. Must have entries in the model resource bundle.
     *
     * imagine that filter-set is a type you're going to copy - you want to give the copied instance a new name
     * formatKey could be filter-set (looked up as filter-set.name.format), and genId (generator key) could be filter-set
     *
     * @param formatKey the format key
     * @param genId the generator Id
     * @param nameParams the name params
     * @return the string
     */
    protected String nextDefaultName(String formatKey, String genId, Object... nameParams) {
        String generatorId = getGeneratorId(genId);
        // Consumes an id from the named generator, so each call advances it even when the name is
        // thrown away.
        long entityId = idGenerator.nextUniqueId(generatorId);
        // The id is appended as the last format argument; with params ("A") and id 3, the pattern
        // sees ("A", 3), so the pattern's final placeholder takes the id.
        return createDefaultName(formatKey, ArrayUtils.add(nameParams, entityId));
    }

    /**
     * Pop next default name.
     *
     * @param key the key
     * @param nameParams the name params
     * @return the string
     */
    protected String popNextDefaultName(String key, Object... nameParams) {
        return popNextDefaultName(key, key, nameParams);
    }

    /**
     * Pop next default name. Pops the 'next' unique id of the generator (see nextDefaultName for a different implementation).
     * This method allows users to use a different generator name to the formatKey. This is useful when you're wishing to create a new name for a copied instance of an entity - where
     * entity names cannot be duplicated. Must have entries in the model resource bundle.
     *
     * imagine that filter-set is a type you're going to copy - you want to give the copied instance a new name
     * formatKey could be filter-set (looked up as filter-set.name.format), and genId (generator key) could be filter-set
     *
     * @param formatKey the format key
     * @param genId the generator Id
     * @param nameParams the name params
     * @return the string
     */
    protected String popNextDefaultName(String formatKey, String genId, Object... nameParams) {
        String generatorId = getGeneratorId(genId);
        // Uses popNextUniqueId on the generator instead of nextUniqueId; the id still goes last in
        // the format arguments.
        long nextEntityId = idGenerator.popNextUniqueId(generatorId);
        return createDefaultName(formatKey, ArrayUtils.add(nameParams, nextEntityId));
    }

    /**
     * Creates the default name.
     *
     * @param formatKey the format key
     * @param params the params
     * @return the string
     */
    private String createDefaultName(String formatKey, Object... params) {
        //get the correct name format from the bundle, and populate the result with the params
        String formatPattern = bundle.getString(getNameFormatBundle(formatKey));
        // The number and type of placeholders in the bundle pattern must match the params plus the
        // id, or String.format throws.
        return String.format(formatPattern, params);
    }

    /**
     * Gets the generator id.
     *
     * @param entityName the entity name
     * @return the generator id
     */
    private String getGeneratorId(String entityName) {
        // For "filter-set" this yields "filter-set.generator-id".
        return entityName + ".generator-id";
    }

    /**
     * Gets the name format bundle.
     *
     * @param entityName the entity name
     * @return the name format bundle
     */
    private String getNameFormatBundle(String entityName) {
        // For "filter-set" this yields "filter-set.name.format"; a missing bundle key makes
        // getString throw MissingResourceException.
        return entityName + ".name.format";
    }

}
