/*
 * Wraps an SDK loop and lists its vertices. The count query, the native ref array sized by that
 * count, and the fill call are passed to SketchupUtils.getChildren, which maps each ref to an
 * SkpVertex.
 */
package com.evberen.common.sketchup.model;

import static org.bytedeco.javacpp.sketchup.*;

import com.evberen.common.sketchup.util.SketchupUtils;

import java.util.List;

public class SkpLoop {

	private final SULoopRef suLoopRef;

	public SkpLoop(SULoopRef suLoopRef) {
		this.suLoopRef = new SULoopRef(suLoopRef);
	}
	
	SULoopRef getSuLoopRef() {
		return suLoopRef;
	}

	public List<SkpVertex> getVertices() {
		return SketchupUtils.getChildren(
				tSizePointer -> SULoopGetNumVertices(suLoopRef, tSizePointer),
				size -> new SUVertexRef(size.longValue()),
				(size, childRefs) -> SULoopGetVertices(suLoopRef, size.get(),
						childRefs, size), SkpVertex.class);
	}
}
