package com.evberen.d3.core.persistence.formats.yaml.savers;

import com.evberen.common.core.concurency.TaskContext;
import com.evberen.common.utils.ReflectionUtils;
import com.evberen.d3.model.persistance.utils.DataMap;
import com.evberen.d3.model.persistence.base.DataParser;
import com.evberen.d3.model.persistence.base.PersistValue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.reflect.FieldUtils;

public abstract class AbstractParser<T> implements DataParser<T> {
	private TaskContext context;

	public TaskContext getContext() {
		return context;
	}

	public void setContext(TaskContext context) {
		this.context = context;
	}

	/**
	 * Restores our field data from a data map
	 *
	 * @param obj entity which data we want to restore
	 * @param data a data map
	 */
	protected void restoreObjectData(Object obj, DataMap data) {
		// Keys absent from the map leave the field untouched. This lets older files that lack
		// newer properties still load.
		List<Field> persistenceFieldsList = getPersistenceFieldsList(obj.getClass());
		for(Field field : persistenceFieldsList) {
			String propertyName = field.getName();
			if(data.containsKey(propertyName)) {
				Object propertyValue = data.loadProperty(field.getName());
				setFieldValue(obj, field, propertyValue);
			}
		}
	}

	/**
	 * Extracts entity data and packs them into a data map
	 *
	 * @param obj entity which data we want to pack
	 * @return a data map containing entity data
	 */
	protected DataMap parseObjectData(Object obj) {
		// Every annotated field is saved, including inherited ones. A field with a null value or
		// no getter is saved as null.
		DataMap result = new DataMap();

		List<Field> fieldsList;
		Class<?> objClass = obj.getClass();

		fieldsList = getPersistenceFieldsList(objClass);
		for(Field field : fieldsList) {
			Object fieldValue = getFieldValue(obj, field);
			result.saveProperty(field.getName(), fieldValue);
		}
		return result;
	}

	/**
	 * Returns field's current value or null, when value cannot be acquired
	 */
	private Object getFieldValue(Object obj, Field field) {
		Class<?> aClass = obj.getClass();
		try {
			// Values are always read through the getter, never from the field directly. A field
			// without a matching getter yields null.
			Method fieldGetter = ReflectionUtils.findGetterMethod(aClass, field);
			if(fieldGetter == null) {
				return null;
			}
			Object fieldValue = fieldGetter.invoke(obj);
			if(fieldValue == null) {
				//property's null, so I don't need to declare it, it is just null
				return null;
			}
			return fieldValue;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void setFieldValue(Object obj, Field field, Object value) {
		Class<?> aClass = obj.getClass();
		try {
			// A field without a setter is silently skipped. Setter failures are printed and do not
			// stop the restore.
			Method fieldSetter = ReflectionUtils.findSetterMethod(aClass, field);
			if(fieldSetter != null) {
				fieldSetter.invoke(obj, value);
			}
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reflectively gets the fields of given class (including inherited ones)
	 * that are annotated with {@link PersistValue}
	 */
	private List<Field> getPersistenceFieldsList(Class<?> aClass) {
		//Getting set of all fields of this entity...
		Field[] entityFieldsList = FieldUtils.getAllFields(aClass);

		List<Field> result = new ArrayList<>();

		for (Field field : entityFieldsList) {
			PersistValue annotation = field.getAnnotation(PersistValue.class);
			if(annotation != null) {
				result.add(field);
			}
		}
		return result;
	}
}
