package com.evberen.d3.core.persistence.formats.xml.mappers;

import com.google.inject.Inject;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateFormatUtil;
import com.evberen.d3.core.persistence.formats.xml.utils.CoordinateParsingUtil;
import com.evberen.d3.model.persistence.dto.AbstractVenueEntityType;
import com.evberen.d3.model.persistence.dto.FaceCreationOriginType;
import com.evberen.d3.model.persistence.dto.FaceType;
import com.evberen.d3.model.persistence.dto.FacesType;
import com.evberen.d3.model.persistence.dto.GroupType;
import com.evberen.d3.model.persistence.dto.GroupsType;
import com.evberen.d3.model.persistence.dto.HoleType;
import com.evberen.d3.model.persistence.dto.HolesType;
import com.evberen.d3.model.persistence.dto.OriginPointType;
import com.evberen.d3.model.persistence.dto.QuadFaceType;
import com.evberen.d3.model.persistence.dto.RotateType;
import com.evberen.d3.model.persistence.dto.VertexType;
import com.evberen.d3.model.persistence.dto.VerticesType;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.project.venue.shell.base.AbstractVenueEntity;
import com.evberen.d3.model.project.venue.shell.base.FaceCreationOrigin;
import com.evberen.d3.model.services.utils.VenueShellFactory;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VenueShellDtoMapper {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(VenueShellDtoMapper.class);
    
    /**
     * Filled by Guice field injection, so the mapper must come from the injector; an instance made
     * with new keeps this null and fails on the first factory call.
     */
    @Inject
    private VenueShellFactory venueShellFactory;
    
    /**
     * Convert DTO GroupType to domain Group
     * @param groupDto The DTO group to convert
     * @param entitiesIdsMap Map to collect entities by ID
     * @param sketchupService SketchUp service for geometry validation; entities it rejects are dropped
     */
    public Group toDomain(GroupType groupDto, Map<Long, AbstractVenueEntity> entitiesIdsMap,
                          SketchupService sketchupService) {
        // The DTO id is never copied onto the new group; it survives only as this group's key in
        // entitiesIdsMap, while toDto later writes whatever id the domain object itself reports.
        Group group = venueShellFactory.createGroup();
        group.setName(groupDto.getName());

        // Add to entities map
        entitiesIdsMap.put(groupDto.getId(), group);

        // Convert child entity collections
        if (groupDto.getGroups() != null && groupDto.getGroups().getGroup() != null) {
            // The group is already in the map before any child is converted, so a nested entity
            // carrying the same DTO id replaces it, since Map.put keeps only the last entity given
            // for a key.
            for (GroupType childGroupDto : groupDto.getGroups().getGroup()) {
                AbstractVenueEntity child = convertEntityToDomain(childGroupDto, entitiesIdsMap, sketchupService);
                if (child != null) {
                    group.addChild(child);
                }
            }
        }

        if (groupDto.getFaces() != null && groupDto.getFaces().getFaceOrQuadFace() != null) {
            // The face list is untyped and mixes plain faces and quad faces in document order; the
            // dispatcher's instanceof chain tells them apart.
            for (Object faceDto : groupDto.getFaces().getFaceOrQuadFace()) {
                AbstractVenueEntity child = convertEntityToDomain(faceDto, entitiesIdsMap, sketchupService);
                // A null here comes from a face the SketchUp check rejected or from an object of
                // an unknown type; both cases are logged before they reach this point, and the
                // group just skips them.
                if (child != null) {
                    group.addChild(child);
                }
            }
        }

        if (groupDto.getVertices() != null && groupDto.getVertices().getVertex() != null) {
            // Vertices directly under a group go through the dispatcher and its registration step,
            // whereas vertices inside faces and holes are built by convertVertexToDomain alone and
            // never enter the map.
            for (VertexType vertexDto : groupDto.getVertices().getVertex()) {
                AbstractVenueEntity child = convertEntityToDomain(vertexDto, entitiesIdsMap, sketchupService);
                if (child != null) {
                    group.addChild(child);
                }
            }
        }

        if (groupDto.getHoles() != null && groupDto.getHoles().getHole() != null) {
            for (HoleType holeDto : groupDto.getHoles().getHole()) {
                AbstractVenueEntity child = convertEntityToDomain(holeDto, entitiesIdsMap, sketchupService);
                if (child != null) {
                    group.addChild(child);
                }
            }
        }
        
        return group;
    }
    
    /**
     * Convert domain Group to DTO GroupType
     */
    public GroupType toDto(Group group) {
        GroupType groupDto = new GroupType();
        groupDto.setName(group.getName());
        groupDto.setId(group.getId());

        // Collect children by type and add to appropriate collections
        if (!group.getChildren().isEmpty()) {
            // All four collections are built up front but attached only if something landed in
            // them, so a group holding only faces writes a faces element and nothing else.
            GroupsType groupsDto = new GroupsType();
            FacesType facesDto = new FacesType();
            VerticesType verticesDto = new VerticesType();
            HolesType holesDto = new HolesType();

            for (AbstractVenueEntity child : group.getChildren()) {
                // A child of none of these five kinds is left out of the output without any log
                // entry.
                if (child instanceof Group) {
                    groupsDto.getGroup().add(toDto((Group) child));
                } else if (child instanceof QuadFace) {
                    // QuadFace is tested before Face because a QuadFace is also a Face, as its use
                    // with hasValidGeometry shows; swapping the tests would write quad faces as
                    // plain faces and drop their insert, size and rotation fields.
                    facesDto.getFaceOrQuadFace().add(convertQuadFaceToDto((QuadFace) child));
                } else if (child instanceof Face) {
                    facesDto.getFaceOrQuadFace().add(convertFaceToDto((Face) child));
                } else if (child instanceof Vertex) {
                    verticesDto.getVertex().add(convertVertexToDto((Vertex) child));
                } else if (child instanceof Hole) {
                    holesDto.getHole().add(convertHoleToDto((Hole) child));
                }
            }

            // Only set non-empty collections
            if (!groupsDto.getGroup().isEmpty()) {
                groupDto.setGroups(groupsDto);
            }
            if (!facesDto.getFaceOrQuadFace().isEmpty()) {
                groupDto.setFaces(facesDto);
            }
            if (!verticesDto.getVertex().isEmpty()) {
                groupDto.setVertices(verticesDto);
            }
            if (!holesDto.getHole().isEmpty()) {
                groupDto.setHoles(holesDto);
            }
        }
        
        return groupDto;
    }
    
    /**
     * Generic entity conversion to domain
     */
    private AbstractVenueEntity convertEntityToDomain(Object entityDto, Map<Long, AbstractVenueEntity> entitiesIdsMap,
                                                      SketchupService sketchupService) {
        AbstractVenueEntity entity = null;

        // The instanceof chain fixes precedence: QuadFaceType is tested ahead of FaceType, so a
        // quad face DTO takes the quad path even if it is also a FaceType.
        if (entityDto instanceof GroupType) {
            entity = convertGroupToDomain((GroupType) entityDto, entitiesIdsMap, sketchupService);
        } else if (entityDto instanceof QuadFaceType) {
            entity = convertQuadFaceToDomain((QuadFaceType) entityDto, entitiesIdsMap, sketchupService);
        } else if (entityDto instanceof FaceType) {
            entity = convertFaceToDomain((FaceType) entityDto, entitiesIdsMap, sketchupService);
        } else if (entityDto instanceof VertexType) {
            entity = convertVertexToDomain((VertexType) entityDto);
        } else if (entityDto instanceof HoleType) {
            entity = convertHoleToDomain((HoleType) entityDto, entitiesIdsMap, sketchupService);
        } else {
            // Only the untyped face list can deliver an object of an unknown kind; it is logged
            // here and mapped to null, which every caller skips.
            LOGGER.warn("Unknown entity type: {}", entityDto.getClass().getName());
        }

        // Add converted entity to entities map
        // Entities rejected by SketchUp validation (convert* returns null) are not registered
        if (entity != null) {
            if (entityDto instanceof AbstractVenueEntityType) {
                entitiesIdsMap.put(((AbstractVenueEntityType) entityDto).getId(), entity);
            } else if (entityDto instanceof FaceType) {
                entitiesIdsMap.put(((FaceType) entityDto).getId(), entity);
            }
        }

        return entity;
    }
    
    /**
     * Convert DTO GroupType to domain Group
     */
    private Group convertGroupToDomain(GroupType groupDto, Map<Long, AbstractVenueEntity> entitiesIdsMap,
                                       SketchupService sketchupService) {
        return toDomain(groupDto, entitiesIdsMap, sketchupService);
    }
    
    /**
     * Convert DTO FaceType to domain Face
     */
    private Face convertFaceToDomain(FaceType faceDto, Map<Long, AbstractVenueEntity> entitiesIdsMap,
                                     SketchupService sketchupService) {
        // No name is read for a plain face, so the domain face keeps whatever name the factory
        // gave it, and that is also the name the rejection log prints.
        Face face = venueShellFactory.createFace();

        // Set creation origin
        if (faceDto.getOrigin() != null) {
            face.setCreationOrigin(FaceCreationOrigin.valueOf(faceDto.getOrigin().value()));
        }

        // Convert vertices
        if (faceDto.getVertices() != null && faceDto.getVertices().getVertex() != null) {
            for (VertexType vertexDto : faceDto.getVertices().getVertex()) {
                Vertex vertex = convertVertexToDomain(vertexDto);
                if (vertex != null) {
                    face.addChild(vertex);
                }
            }
        }

        // Convert holes
        if (faceDto.getHoles() != null && faceDto.getHoles().getHole() != null) {
            for (HoleType holeDto : faceDto.getHoles().getHole()) {
                // Holes inside a face bypass the dispatcher, so the face converter registers them
                // itself under the hole DTO's id.
                Hole hole = convertHoleToDomain(holeDto, entitiesIdsMap, sketchupService);
                if (hole != null) {
                    face.addHole(hole);
                    // Add hole to entities map
                    entitiesIdsMap.put(holeDto.getId(), hole);
                }
            }
        }

        // The check runs only after vertices and holes are attached, so it sees the finished face;
        // returning null tells the dispatcher to neither register nor attach it.
        if (!hasValidGeometry(face, "face", faceDto.getId(), sketchupService)) {
            return null;
        }

        return face;
    }

    /**
     * Check an entity's geometry against SketchUp's acceptance rules.
     * Rejected entities are logged and dropped by the callers.
     */
    private boolean hasValidGeometry(Face face, String kind, long dtoId, SketchupService sketchupService) {
        // The wrapper's array is read as flat x, y, z triples, which is why the log divides its
        // length by three: a four-vertex face yields twelve doubles and logs 4 vertices.
        double[] vertices = new FaceWrapper(face).toDoubleArray();
        if (sketchupService.isValidFace(vertices)) {
            return true;
        }
        // The DTO id is logged because a rejected face never reaches the map, so this line is the
        // only place that id is reported.
        LOGGER.warn("Skipping {} {} '{}': SketchUp rejected its geometry ({} vertices)",
            kind, dtoId, face.getName(), vertices.length / 3);
        return false;
    }
    
    /**
     * Convert DTO QuadFaceType to domain QuadFace
     */
    private QuadFace convertQuadFaceToDomain(QuadFaceType quadFaceDto, Map<Long, AbstractVenueEntity> entitiesIdsMap,
                                             SketchupService sketchupService) {
        QuadFace quadFace = venueShellFactory.createQuadFace();

        // Unlike plain faces, quad faces carry a name in both directions.
        quadFace.setName(quadFaceDto.getName());

        // Set creation origin
        if (quadFaceDto.getOrigin() != null) {
            quadFace.setCreationOrigin(FaceCreationOrigin.valueOf(quadFaceDto.getOrigin().value()));
        }
        
        // Set quad face properties
        if (quadFaceDto.getOriginPoint() != null) {
            // OriginPoint follows the same rule as the creation origin: DTO value() is read,
            // domain name() is written, so spellings must match or valueOf throws.
            quadFace.setOriginPoint(QuadFace.OriginPoint.valueOf(quadFaceDto.getOriginPoint().value()));
        }
        
        // Parse insert coordinates
        double[] insertCoords = CoordinateParsingUtil.parseCoordinatesWithDefaults(
            quadFaceDto.getInsert(), "QuadFace insert", 0.0, 0.0, 0.0);
        // Index 0, 1 and 2 hold x, y and z; the three 0.0 arguments are the defaults handed to the
        // parser for the insert point.
        quadFace.setInsertX(insertCoords[0]);
        quadFace.setInsertY(insertCoords[1]);
        quadFace.setInsertZ(insertCoords[2]);
        
        // Set other properties
        quadFace.setInclination(quadFaceDto.getInclination());
        quadFace.setLength(quadFaceDto.getLength());
        quadFace.setFrontWidth(quadFaceDto.getFrontWidth());
        quadFace.setBackWidth(quadFaceDto.getBackWidth());
        
        if (quadFaceDto.getRotateType() != null) {
            // Same value()-to-name rule as the other enums, for the rotate type.
            quadFace.setRotateType(QuadFace.Rotate.valueOf(quadFaceDto.getRotateType().value()));
        }
        // The rotate amount is copied even when no rotate type is present, so the two fields are
        // set independently.
        quadFace.setRotate(quadFaceDto.getRotate());
        
        // Convert vertices
        if (quadFaceDto.getVertices() != null && quadFaceDto.getVertices().getVertex() != null) {
            for (VertexType vertexDto : quadFaceDto.getVertices().getVertex()) {
                Vertex vertex = convertVertexToDomain(vertexDto);
                if (vertex != null) {
                    quadFace.addChild(vertex);
                }
            }
        }
        
        // Convert holes
        if (quadFaceDto.getHoles() != null && quadFaceDto.getHoles().getHole() != null) {
            for (HoleType holeDto : quadFaceDto.getHoles().getHole()) {
                Hole hole = convertHoleToDomain(holeDto, entitiesIdsMap, sketchupService);
                if (hole != null) {
                    quadFace.addHole(hole);
                    // Add hole to entities map
                    entitiesIdsMap.put(holeDto.getId(), hole);
                }
            }
        }

        // The kind label only changes the log text; the geometry check and its null-on-rejection
        // rule are the same as for plain faces.
        if (!hasValidGeometry(quadFace, "quad face", quadFaceDto.getId(), sketchupService)) {
            return null;
        }

        return quadFace;
    }
    
    /**
     * Convert DTO VertexType to domain Vertex
     */
    private Vertex convertVertexToDomain(VertexType vertexDto) {
        // Each vertex is a fresh factory object whose coordinates come from the DTO's text value
        // parsed as one x, y, z triple, with 0.0 passed as the default for every axis.
        Vertex vertex = venueShellFactory.createVertex();

        // Parse coordinates using CoordinateParsingUtil
        double[] coords = CoordinateParsingUtil.parseCoordinatesWithDefaults(
            vertexDto.getValue(), "vertex", 0.0, 0.0, 0.0);
        vertex.setX(coords[0]);
        vertex.setY(coords[1]);
        vertex.setZ(coords[2]);
        
        return vertex;
    }
    
    /**
     * Convert DTO HoleType to domain Hole
     */
    private Hole convertHoleToDomain(HoleType holeDto, Map<Long, AbstractVenueEntity> entitiesIdsMap,
                                     SketchupService sketchupService) {
        // Neither the map nor the SketchUp service is used here: holes get no geometry check, and
        // registering them is left to the callers.
        Hole hole = venueShellFactory.createHole();
        hole.setName(holeDto.getName());

        // Convert vertices
        if (holeDto.getVertices() != null && holeDto.getVertices().getVertex() != null) {
            for (VertexType vertexDto : holeDto.getVertices().getVertex()) {
                Vertex vertex = convertVertexToDomain(vertexDto);
                if (vertex != null) {
                    hole.addChild(vertex);
                }
            }
        }

        return hole;
    }
    
    /**
     * Generic entity conversion to DTO
     */
    private Object convertEntityToDto(AbstractVenueEntity entity) {
        // Same precedence as toDto: QuadFace is tested before Face so quad-face fields are kept;
        // an unknown kind logs a warning and yields null.
        if (entity instanceof Group) {
            return toDto((Group) entity);
        } else if (entity instanceof QuadFace) {
            return convertQuadFaceToDto((QuadFace) entity);
        } else if (entity instanceof Face) {
            return convertFaceToDto((Face) entity);
        } else if (entity instanceof Vertex) {
            return convertVertexToDto((Vertex) entity);
        } else if (entity instanceof Hole) {
            return convertHoleToDto((Hole) entity);
        } else {
            LOGGER.warn("Unknown entity type: {}", entity.getClass().getName());
            return null;
        }
    }
    
    /**
     * Convert domain Face to DTO FaceType
     */
    private FaceType convertFaceToDto(Face face) {
        // A plain face writes id, origin, vertices and holes but no name, matching
        // convertFaceToDomain, which reads none.
        FaceType faceDto = new FaceType();
        faceDto.setId(face.getId());
        
        // Set origin
        if (face.getCreationOrigin() != null) {
            // Maps by constant name, the counterpart of the value() lookup used when reading.
            faceDto.setOrigin(FaceCreationOriginType.valueOf(face.getCreationOrigin().name()));
        }
        
        // Convert vertices
        if (!face.getChildren().isEmpty()) {
            VerticesType verticesDto = new VerticesType();
            for (AbstractVenueEntity child : face.getChildren()) {
                // Only vertex children are written; holes are reached through getHoles rather than
                // the child list.
                if (child instanceof Vertex) {
                    verticesDto.getVertex().add(convertVertexToDto((Vertex) child));
                }
            }
            if (!verticesDto.getVertex().isEmpty()) {
                faceDto.setVertices(verticesDto);
            }
        }
        
        // Convert holes
        if (face.hasHoles()) {
            HolesType holesDto = new HolesType();
            for (Hole hole : face.getHoles()) {
                HoleType holeDto = convertHoleToDto(hole);
                if (holeDto != null) {
                    holesDto.getHole().add(holeDto);
                }
            }
            // Unlike the vertices element, the holes element is attached whenever hasHoles reports
            // true, without a later emptiness check.
            faceDto.setHoles(holesDto);
        }
        
        return faceDto;
    }
    
    /**
     * Convert domain QuadFace to DTO QuadFaceType
     */
    private QuadFaceType convertQuadFaceToDto(QuadFace quadFace) {
        QuadFaceType quadFaceDto = new QuadFaceType();
        quadFaceDto.setName(quadFace.getName());
        quadFaceDto.setId(quadFace.getId());

        // Set origin
        if (quadFace.getCreationOrigin() != null) {
            quadFaceDto.setOrigin(FaceCreationOriginType.valueOf(quadFace.getCreationOrigin().name()));
        }
        
        // Set quad face properties
        if (quadFace.getOriginPoint() != null) {
            quadFaceDto.setOriginPoint(OriginPointType.valueOf(quadFace.getOriginPoint().name()));
        }
        
        // Format insert coordinates
        String insertCoordinates = CoordinateFormatUtil.formatCoordinates(
            quadFace.getInsertX(), quadFace.getInsertY(), quadFace.getInsertZ());
        // Insert is written as one formatted string, the counterpart of the parser call in
        // convertQuadFaceToDomain.
        quadFaceDto.setInsert(insertCoordinates);
        
        // Set other properties
        quadFaceDto.setInclination(quadFace.getInclination());
        quadFaceDto.setLength(quadFace.getLength());
        quadFaceDto.setFrontWidth(quadFace.getFrontWidth());
        quadFaceDto.setBackWidth(quadFace.getBackWidth());
        
        if (quadFace.getRotateType() != null) {
            quadFaceDto.setRotateType(RotateType.valueOf(quadFace.getRotateType().name()));
        }
        // Written unconditionally, mirroring the read side, where rotate is copied whether or not
        // a rotate type exists.
        quadFaceDto.setRotate(quadFace.getRotate());
        
        // Convert vertices
        if (!quadFace.getChildren().isEmpty()) {
            VerticesType verticesDto = new VerticesType();
            for (AbstractVenueEntity child : quadFace.getChildren()) {
                if (child instanceof Vertex) {
                    verticesDto.getVertex().add(convertVertexToDto((Vertex) child));
                }
            }
            // As for plain faces, the vertices element appears only when at least one vertex child
            // exists.
            if (!verticesDto.getVertex().isEmpty()) {
                quadFaceDto.setVertices(verticesDto);
            }
        }
        
        // Convert holes
        if (quadFace.hasHoles()) {
            HolesType holesDto = new HolesType();
            for (Hole hole : quadFace.getHoles()) {
                HoleType holeDto = convertHoleToDto(hole);
                if (holeDto != null) {
                    holesDto.getHole().add(holeDto);
                }
            }
            quadFaceDto.setHoles(holesDto);
        }
        
        return quadFaceDto;
    }
    
    /**
     * Convert domain Vertex to DTO VertexType
     */
    private VertexType convertVertexToDto(Vertex vertex) {
        // A vertex DTO carries only its formatted coordinates; no id or name is written for it.
        VertexType vertexDto = new VertexType();
        
        // Format coordinates using CoordinateFormatUtil
        String coordinates = CoordinateFormatUtil.formatCoordinates(vertex.getX(), vertex.getY(), vertex.getZ());
        vertexDto.setValue(coordinates);
        
        return vertexDto;
    }
    
    /**
     * Convert domain Hole to DTO HoleType
     */
    private HoleType convertHoleToDto(Hole hole) {
        // Holes keep their name and id, and only their vertex children are written out.
        HoleType holeDto = new HoleType();
        holeDto.setName(hole.getName());
        holeDto.setId(hole.getId());

        // Convert vertices
        if (!hole.getChildren().isEmpty()) {
            VerticesType verticesDto = new VerticesType();
            for (AbstractVenueEntity child : hole.getChildren()) {
                if (child instanceof Vertex) {
                    verticesDto.getVertex().add(convertVertexToDto((Vertex) child));
                }
            }
            if (!verticesDto.getVertex().isEmpty()) {
                holeDto.setVertices(verticesDto);
            }
        }
        
        return holeDto;
    }

}
