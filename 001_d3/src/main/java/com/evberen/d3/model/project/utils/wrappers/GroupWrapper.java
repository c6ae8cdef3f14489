/*
 * Answers queries about the faces and subgroups reached by the group's visitChildren walk. Every
 * method runs a fresh walk, so the results show the group as it is at call time and nothing is
 * cached. Counters use AtomicInteger because a lambda cannot reassign a captured local variable.
 */
package com.evberen.d3.model.project.utils.wrappers;

import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GroupWrapper {

	private Group group;

	public GroupWrapper(Group group) {
		super();
		this.group = group;
	}
	
	public List<Face> getAllFaces() {
		List<Face> result = new ArrayList<>();
		group.visitChildren((AbstractVenueEntity item) -> {
			if (item instanceof Face) {
				result.add((Face) item);
			}
		});
		return result;
	}

	public List<Face> getAllVisibleFaces() {
		List<Face> result = new ArrayList<>();
		group.visitChildren((AbstractVenueEntity item) -> {
			if (item instanceof Face) {
				// Checks only the face's own visibility flag, not the visibility of the groups
				// that contain it.
				if (item.isVisible()) {
					result.add((Face) item);
				}
			}
		});
		return result;
	}

	public int getFacesCount() {
		AtomicInteger result = new AtomicInteger(0);
		group.visitChildren((AbstractVenueEntity item) -> {
			if (item instanceof Face) {
				result.incrementAndGet();
			}
		});
		return result.get();
	}

	public int getGroupsCount() {
		AtomicInteger result = new AtomicInteger(0);
		group.visitChildren((AbstractVenueEntity item) -> {
			// Counts Group items as the walk delivers them. Whether the wrapped group itself is
			// counted depends on visitChildren.
			if (item instanceof Group) {
				result.incrementAndGet();
			}
		});
		return result.get();
	}

	/**
	 * Finds a face by id in this group and its subgroups.
	 * 
	 * @param id
	 *            the searched face id.
	 * @return the face having the given id, if it's found (is a direct children of this group or inside a subgroup);
	 *         null otherwise.
	 */
	public Face findFaceById(long id) {
		// Collects every face first and then scans the list, so the first face with a matching id
		// in walk order wins.
		List<Face> allFaces = getAllFaces();
		for (Face face : allFaces) {
			if (face.getId() == id) {
				return face;
			}
		}
		return null;
	}

	public List<Face> findFaceByOrigin(FaceCreationOrigin origin) {
		List<Face> result = new ArrayList<>();
		group.visitChildren((AbstractVenueEntity item) -> {
			if (item instanceof Face) {
				// Compares the origins by reference.
				if (((Face) item).getCreationOrigin() == origin) {
					result.add((Face) item);
				}
			}
		});
		return result;
	}

}
