/*
 * Binds updaters to parsed YAML maps from String keys to objects, and declares no members of its
 * own.
 */
package com.evberen.d3.core.persistence.formats.yaml.compatibility.updaters.base;

import com.evberen.d3.core.persistence.compatibility.updaters.SourceUpdater;

import java.util.Map;

public abstract class AbstractYamlUpdater implements SourceUpdater<Map<String, Object>>  {

}
