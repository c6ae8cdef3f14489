/*
 * Defines an attribute-free field annotation kept at runtime, so reflection can detect marked
 * fields.
 */
package com.evberen.d3.model.persistence.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
public @interface PersistValue
{

}
