/*
 * Contract for turning a typed value into a DataMap and loading it back from one.
 */
package com.evberen.d3.model.persistence.base;

import com.evberen.d3.model.persistance.utils.DataMap;

public interface DataParser<T>
{    
    DataMap save( T typeValue ) throws PersistenceException;

    String load( T typeValue, DataMap dataMap ) throws PersistenceException;
}
