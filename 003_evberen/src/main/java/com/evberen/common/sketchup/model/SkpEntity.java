/*
 * Base class for the wrappers of native entities. Subclasses only supply their reference in entity
 * form, and this class uses it to read ids and to get or add attribute dictionaries. Lookups that
 * can fail return an empty Optional or null instead of throwing.
 */
package com.evberen.common.sketchup.model;

import java.util.List;
import java.util.Optional;

import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.LongPointer;
import org.bytedeco.javacpp.sketchup;

import static com.evberen.common.sketchup.util.SketchupUtils.isOK;
import static org.bytedeco.javacpp.sketchup.*;

public abstract class SkpEntity {
    protected abstract SUEntityRef getSuEntityRef();

    /**
     * getId returns the plain entity id as an int, while getPersistentId below reads a separate
     * persistent id into a long. Both return empty when the native call fails.
     */
    public Optional<Integer> getId() {
        IntPointer idPtr = new IntPointer(0);
        if (isOK(sketchup.SUEntityGetID(getSuEntityRef(), idPtr))) {
            return Optional.of(idPtr.get());
        } else {
            return Optional.empty();
        }
    }

    public Optional<Long> getPersistentId() {
        LongPointer idPtr = new LongPointer(0);
        if (isOK(sketchup.SUEntityGetPersistentID(getSuEntityRef(), idPtr))) {
            return Optional.of(idPtr.get());
        } else {
            return Optional.empty();
        }
    }

    public List<SkpAttributeDictionary> getAttributeDictionaries() {
        // The first function asks for the dictionary count, and the second allocates a native
        // array with that many references. The third fills the array, passing the count as
        // capacity, and gets back in size the number it wrote.
        return com.evberen.common.sketchup.util.SketchupUtils.getChildren(
                tSizePointer -> sketchup.SUEntityGetNumAttributeDictionaries(getSuEntityRef(), tSizePointer)
                , size -> new SUAttributeDictionaryRef(size.longValue())
                , (size, childRefs) -> sketchup.SUEntityGetAttributeDictionaries(getSuEntityRef(), size.get() , childRefs, size)
                , SkpAttributeDictionary.class);
    }

    /**
     * Returns null, not an Optional, when no dictionary with that name can be obtained.
     */
    public SkpAttributeDictionary getAttributeDictionary(String name) {
        SkpAttributeDictionary attribDict = null;
        SUAttributeDictionaryRef suAttribDictRef = new SUAttributeDictionaryRef();
        if (isOK(sketchup.SUEntityGetAttributeDictionary(getSuEntityRef(), name, suAttribDictRef))) {
            attribDict = new SkpAttributeDictionary(suAttribDictRef);
        }
        return attribDict;
    }

    public void addAttributeDictionary(SkpAttributeDictionary attributeDictionary) {
        isOK(sketchup.SUEntityAddAttributeDictionary(
                getSuEntityRef()
                ,attributeDictionary.getSuAttributeDictionaryRef()
        ));
    }
}
