/*
 * Wraps a native attribute dictionary so typed values can be read and written by string key. Every
 * accessor follows one pattern: it creates a native typed value, fills it either from the
 * dictionary or from the Java argument, then releases it, so no typed value outlives a single
 * call. The readers share getValue, which returns a live typed value or null, and they turn any
 * failure into an empty Optional. The writers build their own typed value and return nothing. The
 * dictionary reference is also exposed in entity form, so the base class can query ids and nested
 * dictionaries.
 */
package com.evberen.common.sketchup.model;

import java.util.Optional;

import org.bytedeco.javacpp.BoolPointer;
import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.getString;
import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public class SkpAttributeDictionary extends SkpEntity {
    /**
     * Every read and write below goes through this reference; getSuEntityRef converts it to entity
     * form on each call rather than keeping that form.
     */
    private final SUAttributeDictionaryRef suAttrDictRef;

    public SkpAttributeDictionary(SUAttributeDictionaryRef suAttrDictionaryRef) {
        this.suAttrDictRef = new SUAttributeDictionaryRef(suAttrDictionaryRef);
    }

    @Override
    protected SUEntityRef getSuEntityRef() {
        return sketchup.SUAttributeDictionaryToEntity(suAttrDictRef);
    }

    SUAttributeDictionaryRef getSuAttributeDictionaryRef() {
        return suAttrDictRef;
    }

    public Optional<String> getStringValue(String key) {
        SUTypedValueRef tv = getValue(key);
        if (tv != null) {
            // The string is extracted before the release on the next line, because the typed value
            // cannot be read once it is released.
            String str = getString(name -> sketchup.SUTypedValueGetString(tv, name));
            sketchup.SUTypedValueRelease(tv);
            return Optional.of(str);
        } else {
            return Optional.empty();
        }
    }

    public Optional<Integer> getIntValue(String key) {
        SUTypedValueRef tv = getValue(key);
        if (tv != null) {
            // The pointer starts at 0, but that starting value is never returned, since only a
            // successful read, checked through ok, produces a result.
            IntPointer valuePtr = new IntPointer(0);
            boolean ok = isOK(sketchup.SUTypedValueGetInt32(tv, valuePtr));
            sketchup.SUTypedValueRelease(tv);
            if (ok) {
                return Optional.of(valuePtr.get());
            }
        }
        return Optional.empty();
    }

    public Optional<Double> getDoubleValue(String key) {
        SUTypedValueRef tv = getValue(key);
        if (tv != null) {
            DoublePointer valuePtr = new DoublePointer(0);
            boolean ok = isOK(sketchup.SUTypedValueGetDouble(tv, valuePtr));
            sketchup.SUTypedValueRelease(tv);
            if (ok) {
                return Optional.of(valuePtr.get());
            }

        }
        return Optional.empty();
    }

    public Optional<Boolean> getBooleanValue(String key) {
        SUTypedValueRef tv = getValue(key);
        if (tv != null) {
            BoolPointer valuePtr = new BoolPointer(0);
            boolean ok = isOK(sketchup.SUTypedValueGetBool(tv, valuePtr));
            sketchup.SUTypedValueRelease(tv);
            if (ok) {
                return Optional.of(valuePtr.get());
            }

        }
        return Optional.empty();
    }

    /**
     * Returns a typed value that the caller owns and must release, or null when creation or lookup
     * fails. On a failed lookup the value is released here, so callers never release anything when
     * they get null.
     */
    private SUTypedValueRef getValue(String key) {
        SUTypedValueRef tv = new SUTypedValueRef();
        if (isOK(sketchup.SUTypedValueCreate(tv))) {
            if (isOK(sketchup.SUAttributeDictionaryGetValue(suAttrDictRef, key, tv))) {
                return tv;
            }
            sketchup.SUTypedValueRelease(tv);
        }
        return null;
    }

    public void setStringValue(String key, String value) {
        SUTypedValueRef tv = new SUTypedValueRef();
        if (isOK(sketchup.SUTypedValueCreate(tv))) {
            if (isOK(sketchup.SUTypedValueSetString(tv, value))) {
                // The status from storing the entry goes to isOK but is not returned, so callers
                // cannot tell whether the key was stored.
                isOK(sketchup.SUAttributeDictionarySetValue(suAttrDictRef, key, tv));
            }
            sketchup.SUTypedValueRelease(tv);
        }
    }

    public void setIntValue(String key, int value) {
        SUTypedValueRef tv = new SUTypedValueRef();
        if (isOK(sketchup.SUTypedValueCreate(tv))) {
            if (isOK(sketchup.SUTypedValueSetInt32(tv, value))) {
                isOK(sketchup.SUAttributeDictionarySetValue(suAttrDictRef, key, tv));
            }
            sketchup.SUTypedValueRelease(tv);
        }
    }

    public void setDoubleValue(String key, double value) {
        SUTypedValueRef tv = new SUTypedValueRef();
        if (isOK(sketchup.SUTypedValueCreate(tv))) {
            if (isOK(sketchup.SUTypedValueSetDouble(tv, value))) {
                isOK(sketchup.SUAttributeDictionarySetValue(suAttrDictRef, key, tv));
            }
            sketchup.SUTypedValueRelease(tv);
        }
    }

    public void setBooleanValue(String key, boolean value) {
        SUTypedValueRef tv = new SUTypedValueRef();
        if (isOK(sketchup.SUTypedValueCreate(tv))) {
            if (isOK(sketchup.SUTypedValueSetBool(tv, value))) {
                isOK(sketchup.SUAttributeDictionarySetValue(suAttrDictRef, key, tv));
            }
            sketchup.SUTypedValueRelease(tv);
        }
    }
}
