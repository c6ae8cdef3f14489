package com.evberen.common.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection helpers for bean properties and fields.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * True for a concrete class with a public constructor without parameters.
     */
    public static boolean hasDefaultConstructor(Class<?> aClass) {
        if (aClass.isInterface() || Modifier.isAbstract(aClass.getModifiers())) {
            return false;
        }
        try {
            // getConstructor finds public constructors only, so a private or package-private
            // no-argument constructor ends in the catch. A non-static inner class has none without
            // parameters.
            return Modifier.isPublic(aClass.getConstructor().getModifiers());
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * The bean properties of the type and all its super types (super interfaces included, which
     * plain introspection leaves out for interfaces); the first one found for a name wins.
     */
    public static List<PropertyDescriptor> getAllPropertyDescriptors(Class<?> type) throws IntrospectionException {
        Map<String, PropertyDescriptor> result = new LinkedHashMap<>();
        Deque<Class<?>> types = new ArrayDeque<>();
        // Breadth-first walk: the type's own properties come before those of its super types, and
        // putIfAbsent keeps them. An interface reached twice is introspected again without
        // changing the result.
        types.add(type);
        while (!types.isEmpty()) {
            Class<?> current = types.poll();
            // For a class, getBeanInfo already includes inherited properties and the "class"
            // property from getClass. The walk adds those declared only on interfaces.
            BeanInfo beanInfo = Introspector.getBeanInfo(current);
            for (PropertyDescriptor descriptor : beanInfo.getPropertyDescriptors()) {
                result.putIfAbsent(descriptor.getName(), descriptor);
            }
            if (current.getSuperclass() != null && current.getSuperclass() != Object.class) {
                types.add(current.getSuperclass());
            }
            for (Class<?> superInterface : current.getInterfaces()) {
                types.add(superInterface);
            }
        }
        return new ArrayList<>(result.values());
    }

    /**
     * The annotation on the property's getter or setter, or else on the field of the same name;
     * null when none carries it. For an interface (no fields) null is returned at once.
     *
     * @throws NoSuchFieldException when a class has no field for the property
     */
    public static <T extends Annotation> T hasAnnotation(Class<?> type, PropertyDescriptor descriptor,
            Class<T> annotationClass) throws NoSuchFieldException {
        // The getter is checked before the setter; the first annotation found wins.
        for (Method method : new Method[] {descriptor.getReadMethod(), descriptor.getWriteMethod()}) {
            if (method != null && method.getAnnotation(annotationClass) != null) {
                return method.getAnnotation(annotationClass);
            }
        }
        // Interfaces have no instance fields to carry property annotations.
        if (type.isInterface()) {
            return null;
        }
        // The field must carry the property's exact name. getURL makes property "URL", so a field
        // named "url" is not found and the exception follows.
        Field field = findField(type, descriptor.getName());
        if (field == null) {
            throw new NoSuchFieldException(type.getName() + "." + descriptor.getName());
        }
        return field.getAnnotation(annotationClass);
    }

    /**
     * The field of that name declared by the object's class or a super class; null if none.
     */
    public static Field getField(Object object, String fieldName) {
        if (object == null || fieldName == null) {
            return null;
        }
        return findField(object.getClass(), fieldName);
    }

    /**
     * The public getter of the field ({@code getX}, or {@code isX} for booleans); null if none.
     */
    public static Method findGetterMethod(Class<?> type, Field field) {
        // Field "xValue" gives "getXValue". "isX" is tried only when "getX" is missing.
        String suffix = capitalize(field.getName());
        Method getter = findPublicMethod(type, "get" + suffix);
        if (getter == null && (field.getType() == boolean.class || field.getType() == Boolean.class)) {
            getter = findPublicMethod(type, "is" + suffix);
        }
        return getter;
    }

    /**
     * The public one-argument setter {@code setX} taking the field's type; null if none.
     */
    public static Method findSetterMethod(Class<?> type, Field field) {
        // The parameter type must match the field type exactly; a setter taking a super type or
        // the boxed form is not found.
        return findPublicMethod(type, "set" + capitalize(field.getName()), field.getType());
    }

    private static Field findField(Class<?> type, String fieldName) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                // getDeclaredField also finds private fields. A field in a subclass hides one of
                // the same name further up.
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        return null;
    }

    private static Method findPublicMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            // getMethod also finds inherited public methods.
            return type.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

}
