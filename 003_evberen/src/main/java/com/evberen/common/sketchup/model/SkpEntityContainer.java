/*
 * Read and add operations shared by objects that hold groups, faces and component instances.
 */
package com.evberen.common.sketchup.model;

import java.util.List;

public interface SkpEntityContainer {
    List<SkpGroup> getGroups();
    void addGroup(SkpGroup group);
    List<SkpFace> getFaces();
    void addFace(SkpFace face);
    List<SkpComponentInstance> getComponentInstances();
}
