/*
 * Helpers around native SketchUp calls: isOK turns a result code into a boolean and logs real
 * failures with the text from describe. getChildren and getString take lambdas that make the
 * actual native calls, and they check each step with isOK. Each step runs only if the one before
 * it succeeded, so any failure falls back to a default result.
 */
package com.evberen.common.sketchup.util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.SizeTPointer;
import org.bytedeco.javacpp.sketchup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SketchupUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(SketchupUtils.class);

	/**
	 * Returns true only for SU_ERROR_NONE. Every other code returns false, but SU_ERROR_NO_DATA is
	 * not logged, so an empty result stays quiet.
	 */
	public static boolean isOK(int result) {
		if (result != sketchup.SU_ERROR_NONE) {
			if (result != sketchup.SU_ERROR_NO_DATA) { //- 9 is not ERROR, but NO RESULT
				LOGGER.error("Sketchup API error {}: {}", result, describe(result));
			}
			return false;
		}
		// OK!
		return true;
	}

	/**
	 * Known codes map to fixed text and any other code gives "Unknown error"; codes 0 and 9 return
	 * at once instead of breaking to the shared return.
	 */
	public static String describe(int result) {
		String error = null;
		switch (result) {
			default:
				error = "Unknown error";
				break;
			case 0:  return "No error";
			case 10: error = "Indicates that the size of an output parameter is insufficient."; break;
			case 1:  error = "A pointer for a required input was NULL."; break;
			case 2:  error = "An API object input to the function was not created properly."; break;
			case 3:  error = "A pointer for a required output was NULL."; break;
			case 4:  error = "An API object to be written with output from the function was not created properly."; break;
			case 5:  error = "Input object reference already references an object where it was expected to be SU_INVALID."; break;
			case 6:  error = "Unspecified error"; break;
			case 7:  error = "An error occurred during loading or saving of a file."; break;
			case 8:  error = "An input contained a value that was outside the range of allowed values."; break;
			case 9:  return "No data to return";
			case 11: error = "An unknown exception occurred."; break;
			case 12: error = "The model requested is invalid and cannot be loaded."; break;
			case 13: error = "The model cannot be loaded or saved due to an invalid version."; break;
			case 14: error = "The layer that is being modified is locked."; break;
			case 15: error = "The user requested an operation that would result in duplicate data."; break;
			case 16: error = "The requested operation was not fully completed but it returned an intermediate successful result."; break;
			case 17: error = "The requested operation is not supported."; break;
			case 18: error = "An argument contains invalid information."; break;
			case 19: error = "The entity being modified is locked."; break;
		}

		return error;
	}

	/*
	 * Sketchup API does not provide child instances, so we need to create
	 * the child objects via reflection.
	 */
	public static <T extends Pointer, U> List<U> getChildren(
			Function<SizeTPointer, Integer> childCountFnc,
			Function<Long, T> childRefsFnc,
			BiFunction<SizeTPointer, T, Integer> loadChildFnc,
			Class<?> childClass
	) {
			
		// The result starts as an immutable empty list, so a failed count call, a zero count or a
		// failed load all return empty.
		List<U> children = Collections.emptyList();

		// Get the child count
		SizeTPointer childCount = new SizeTPointer(0);
		// The count lambda writes the number of children into childCount through the pointer.
		if (isOK(childCountFnc.apply(childCount))) {
			if (childCount.get() > 0) {
				// Get the reference for each child
				T childRefs = childRefsFnc.apply(childCount.get());
				// The load lambda gets the same childCount pointer, and the loop below reads
				// childCount again, so whatever count it writes back sets how many children are
				// built.
				if (isOK(loadChildFnc.apply(childCount, childRefs))) {
					children = new ArrayList<>((int)childCount.get());
					// Create the child object for each reference
					for (int i = 0; i < childCount.get(); i++) {
						// Position on the i'th reference
						T childRef = childRefs.position(i);
						try {
							// The constructor is looked up by the exact runtime class of the
							// reference, so childClass must declare a one-argument constructor for
							// it; setAccessible lets a non-public one be used.
							Constructor<?> con = childClass.getDeclaredConstructor(childRef.getClass());
							con.setAccessible(true);
							@SuppressWarnings("unchecked")
							U child = (U) con.newInstance(childRef);
							children.add(child);							
						} catch (Exception ex) {
							LOGGER.error("Error creating '{}' instance.", childClass.getSimpleName(), ex);
							// A child that cannot be built makes the method's result null.
							children = null;
						}
					}
				}
			}
		}
		// The result is an empty list, a list with one entry per reference, or null.
		return children;
	}

	/*
	 * Reads a SketchUp string as a Java String:
	 * - Our user class provides a lambda, which calls something like SUFaceGetName()
	 * - We convert to Java String class.
	 */
	public static String getString(Function<sketchup.SUStringRef, Integer> getNameFnc) {
		// The empty string is returned whenever any step fails.
		String result = "";
		sketchup.SUStringRef suStringRef = new sketchup.SUStringRef();
		if (SketchupUtils.isOK(sketchup.SUStringCreate(suStringRef))) {
			if (SketchupUtils.isOK(getNameFnc.apply(suStringRef))) {
				SizeTPointer nameLength = new SizeTPointer(0);
				if (SketchupUtils.isOK(sketchup.SUStringGetUTF8Length(suStringRef, nameLength))) {
					// One extra byte for the terminating 'nul byte' (\0)
					byte[] nameUtf8 = new byte[(int) (nameLength.get() + 1)];
					// The buffer length passed in includes the extra terminator byte, so a 5-byte
					// name uses a 6-byte buffer.
					if (SketchupUtils.isOK(sketchup.SUStringGetUTF8(suStringRef, nameUtf8.length, nameUtf8, nameLength))) {
						// The trailing nul is at most a space, so trim removes it, along with any
						// leading or trailing whitespace in the name.
						result = new String(nameUtf8).trim(); // possibly trim nul byte
					}
				}
			}
			// The string ref is released only when SUStringCreate succeeded, and this happens
			// whether or not the later steps failed.
			sketchup.SUStringRelease(suStringRef);
		}
		return result;
	}

}
