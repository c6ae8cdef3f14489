package com.evberen.d3.model.base;

/**
 * Base of the project's entities: each one carries the numeric id it was created with.
 */
public abstract class AbstractEntity {

	/**
	 * Set only by the constructor and never changed afterwards, since there is no setter.
	 */
	private long id;

	public AbstractEntity(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

}
