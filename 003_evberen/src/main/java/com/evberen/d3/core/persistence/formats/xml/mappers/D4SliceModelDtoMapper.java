/*
 * Converts a slice model between its domain object graph and its JAXB DTO tree, in both
 * directions. Each nested part (user section, receiver points, coverage extents, reference
 * position, EQ optimiser with its environment, and two enums) has its own pair of helpers, and
 * each part is only converted when it is present. The public toDto and fromDto return null for
 * null input, and they also catch any exception thrown from their helpers, log it and return null,
 * so a failure in one nested part discards the whole slice. Loading fills defaults for absent DTO
 * fields, then runs UserSectionRepair over the finished model before returning it. The two
 * eqOptimiser methods are public and have no catch of their own.
 */
package com.evberen.d3.core.persistence.formats.xml.mappers;

import com.evberen.d3.core.persistence.compatibility.UserSectionRepair;
import com.evberen.d3.model.persistence.dto.AudienceHeightTypeEnum;
import com.evberen.d3.model.persistence.dto.CoverageZoneEnum;
import com.evberen.d3.model.persistence.dto.D4EnvironmentType;
import com.evberen.d3.model.persistence.dto.D4EqOptimiserType;
import com.evberen.d3.model.persistence.dto.D4Position2DType;
import com.evberen.d3.model.persistence.dto.D4ReceiverPointType;
import com.evberen.d3.model.persistence.dto.D4ReceiverPointsType;
import com.evberen.d3.model.persistence.dto.D4ReferencePositionType;
import com.evberen.d3.model.persistence.dto.D4SliceModelType;
import com.evberen.d3.model.persistence.dto.D4UserSectionSegmentType;
import com.evberen.d3.model.persistence.dto.D4UserSectionSegmentsType;
import com.evberen.d3.model.persistence.dto.D4UserSectionType;
import com.evberen.d3.model.persistence.dto.D4UserSectionVertexType;
import com.evberen.d3.model.persistence.dto.D4UserSectionVerticesType;
import com.evberen.d3.model.project.venue.slice.d4.CoverageType;
import com.evberen.d3.model.project.venue.slice.d4.D4ReceiverPoint;
import com.evberen.d3.model.project.venue.slice.d4.D4SliceModel;
import com.evberen.d3.model.project.venue.slice.d4.ListeningHeight;
import com.evberen.d3.model.project.venue.slice.d4.Position2D;
import com.evberen.d3.model.project.venue.slice.d4.ReferencePosition;
import com.evberen.d3.model.project.venue.slice.d4.UserSection;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionSegment;
import com.evberen.d3.model.project.venue.slice.d4.UserSectionVertex;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4Environment;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts between D4SliceModel domain objects and its JAXB DTO representation.
 */
public class D4SliceModelDtoMapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(D4SliceModelDtoMapper.class);

  // -------------------------------------------------------------------------
  // Domain -> DTO
  // -------------------------------------------------------------------------
  public D4SliceModelType toDto(D4SliceModel model) {
    // A null model gives a null DTO rather than an empty element, so callers must accept null here
    // as well as from the failure path below.
    if (model == null) return null;

    // Any runtime failure in a helper is caught below, so the caller gets null and never a
    // half-filled DTO. Examples are a null vertex list, or a null enum reaching one of the switch
    // expressions.
    try {
      D4SliceModelType dto = new D4SliceModelType();

      dto.setTurnAngle(model.getTurnAngle());

      // User section
      if (model.getUserSection() != null) {
        // Absent parts are left unset on the DTO rather than written as empty elements, and
        // fromDto leaves the matching model fields untouched when it reads them back.
        dto.setUserSection(userSectionToDto(model.getUserSection()));
      }

      // Receiver points
      if (model.getReceiverPoints() != null) {
        dto.setReceiverPoints(receiverPointsToDto(model.getReceiverPoints()));
      }

      // Coverage extents
      if (model.getStartCoverageExtentPosition() != null) {
        dto.setStartCoverageExtentPosition(position2DToDto(model.getStartCoverageExtentPosition()));
      }
      if (model.getStopCoverageExtentPosition() != null) {
        dto.setStopCoverageExtentPosition(position2DToDto(model.getStopCoverageExtentPosition()));
      }

      // Reference position
      if (model.getReferencePosition() != null) {
        dto.setReferencePosition(referencePositionToDto(model.getReferencePosition()));
      }

      // EQ optimiser
      if (model.getEqOptimiser() != null) {
        dto.setEqOptimiser(eqOptimiserToDto(model.getEqOptimiser()));
      }

      return dto;
    } catch (Exception e) {
      LOGGER.error("Failed to convert D4SliceModel to DTO", e);
      return null;
    }
  }

  /**
   * Vertices and segments are written in list order. Apart from each vertex's stored number,
   * nothing else in the DTO records position, so list order is what a reload preserves.
   */
  private D4UserSectionType userSectionToDto(UserSection userSection) {
    D4UserSectionType dto = new D4UserSectionType();

    // Vertices
    D4UserSectionVerticesType verticesDto = new D4UserSectionVerticesType();
    // The vertex and segment lists must be non-null. A null list throws here, and toDto turns that
    // into a null result.
    for (UserSectionVertex v : userSection.getVertices()) {
      D4UserSectionVertexType vDto = new D4UserSectionVertexType();
      vDto.setNumber(v.getNumber());
      vDto.setX(v.getX());
      vDto.setZ(v.getZ());
      verticesDto.getVertex().add(vDto);
    }
    dto.setVertices(verticesDto);

    // Segments
    D4UserSectionSegmentsType segmentsDto = new D4UserSectionSegmentsType();
    for (UserSectionSegment s : userSection.getSegments()) {
      D4UserSectionSegmentType sDto = new D4UserSectionSegmentType();
      // Base coverage is converted without a null check. A null value throws inside the switch
      // expression, and the whole slice conversion then returns null.
      sDto.setBaseCoverageType(coverageTypeToDto(s.getBaseCoverage()));
      ListeningHeight lh = s.getListeningHeight();
      if (lh != null) {
        sDto.setAudienceHeightType(listeningHeightTypeToDto(lh.getType()));
        // The height value is written only for CUSTOM. Standing and seating heights are implied by
        // their type and rebuilt from it on load. For example, a seating segment stores just
        // SEATING, while a custom 1.4 stores CUSTOM plus 1.4.
        if (lh.getType() == ListeningHeight.Type.CUSTOM) {
          sDto.setCustomAudienceHeight(lh.getValue());
        }
      }
      segmentsDto.getSegment().add(sDto);
    }
    dto.setSegments(segmentsDto);

    return dto;
  }

  private D4ReceiverPointsType receiverPointsToDto(List<D4ReceiverPoint> points) {
    D4ReceiverPointsType dto = new D4ReceiverPointsType();
    for (D4ReceiverPoint rp : points) {
      D4ReceiverPointType rpDto = new D4ReceiverPointType();
      rpDto.setX(rp.getX());
      rpDto.setZ(rp.getZ());
      // A point without a coverage type is written without one. receiverPointsFromDto reads that
      // back as AUDIENCE, whereas a segment with no coverage reads back as DONT_CARE.
      if (rp.getCoverageType() != null) {
        rpDto.setCoverageType(coverageTypeToDto(rp.getCoverageType()));
      }
      ListeningHeight lh = rp.getListeningHeight();
      if (lh != null) {
        rpDto.setAudienceHeightType(listeningHeightTypeToDto(lh.getType()));
        if (lh.getType() == ListeningHeight.Type.CUSTOM) {
          rpDto.setCustomAudienceHeight(lh.getValue());
        }
      }
      dto.getReceiverPoint().add(rpDto);
    }
    return dto;
  }

  private D4Position2DType position2DToDto(Position2D pos) {
    D4Position2DType dto = new D4Position2DType();
    dto.setX(pos.getX());
    dto.setZ(pos.getZ());
    return dto;
  }

  private D4ReferencePositionType referencePositionToDto(ReferencePosition refPos) {
    D4ReferencePositionType dto = new D4ReferencePositionType();
    dto.setX(refPos.getX());
    dto.setZ(refPos.getZ());
    // The segment index is copied as is and is not checked against the number of segments in the
    // user section.
    dto.setSegmentIndex(refPos.getSegmentIndex());
    return dto;
  }

  /**
   * Converts the EQ optimiser state to its JAXB DTO.
   */
  public D4EqOptimiserType eqOptimiserToDto(D4EqOptimiserModel eq) {
    // Called from toDto this runs inside its catch. Called directly, any exception reaches the
    // caller.
    D4EqOptimiserType dto = new D4EqOptimiserType();

    dto.setBoxResolution(eq.getBoxResolution());

    // The bandwidth array is read as [min, max], so it must hold at least two elements. Loading
    // always rebuilds a two-element array.
    double[] invBw = eq.getInvBandwidth();
    dto.setInverseBandwidthMin(invBw[0]);
    dto.setInverseBandwidthMax(invBw[1]);

    dto.setAudTargetGain(eq.getAudTargetGain());
    dto.setNonAudSpec(eq.getNonAudSpec());
    dto.setNonAudReduction(eq.getNonAudReduction());
    dto.setStartdB(eq.getStartdB());
    dto.setStopdB(eq.getStopdB());
    dto.setRegFilterType(eq.getRegFilterType());
    dto.setBeta(eq.getBeta());
    dto.setInverseMethod(eq.getInverseMethod());
    dto.setMaxThresholdGain(eq.getMaxThresholdGain());
    dto.setReBalanceLowShelfF(eq.getReBalanceLowShelfF());
    dto.setReBalanceLowShelfG(eq.getReBalanceLowShelfG());
    dto.setTargetFilterName(eq.getTargetFilterName());
    dto.setNTaps(eq.getNTaps());
    // The headroom flag is always written. On load, an absent flag is read as false.
    dto.setNormaliseHeadroom(eq.isNormaliseHeadroom());

    if (eq.getEnvironment() != null) {
      dto.setEnvironment(environmentToDto(eq.getEnvironment()));
    }

    return dto;
  }

  private D4EnvironmentType environmentToDto(D4Environment env) {
    D4EnvironmentType dto = new D4EnvironmentType();
    dto.setTemperature(env.getTemperature());
    dto.setAtmosphericPressure(env.getAtmosphericPressure());
    dto.setRelativeHumidity(env.getRelativeHumidity());
    return dto;
  }

  private CoverageZoneEnum coverageTypeToDto(CoverageType ct) {
    // This switch expression has no default, so it must cover every CoverageType constant or it
    // will not compile. A null argument throws a NullPointerException.
    return switch (ct) {
      case AUDIENCE -> CoverageZoneEnum.AUDIENCE;
      case AVOID -> CoverageZoneEnum.AVOID;
      case HARD_AVOID -> CoverageZoneEnum.HARD_AVOID;
      case DONT_CARE -> CoverageZoneEnum.DONT_CARE;
    };
  }

  /**
   * The DTO enum also has a NONE constant, which this direction never produces.
   * listeningHeightFromDto reads NONE as standing.
   */
  private AudienceHeightTypeEnum listeningHeightTypeToDto(ListeningHeight.Type type) {
    return switch (type) {
      case STANDING -> AudienceHeightTypeEnum.STANDING;
      case SEATING -> AudienceHeightTypeEnum.SEATING;
      case CUSTOM -> AudienceHeightTypeEnum.CUSTOM;
    };
  }

  // -------------------------------------------------------------------------
  // DTO -> Domain
  // -------------------------------------------------------------------------

  public D4SliceModel fromDto(D4SliceModelType dto) {
    // Mirrors toDto: null in gives null out, and a failure anywhere below also gives null.
    if (dto == null) return null;

    try {
      D4SliceModel model = new D4SliceModel();

      // The stored angle is a nullable wrapper. When it is absent, the model keeps the turn angle
      // set by its own constructor.
      if (dto.getTurnAngle() != null) {
        model.setTurnAngle(dto.getTurnAngle());
      }

      // User section
      if (dto.getUserSection() != null) {
        UserSection us = userSectionFromDto(dto.getUserSection());
        model.setUserSection(us);
      }

      // Receiver points
      if (dto.getReceiverPoints() != null) {
        List<D4ReceiverPoint> rps = receiverPointsFromDto(dto.getReceiverPoints());
        model.setReceiverPoints(rps);
      }

      // Coverage extents
      if (dto.getStartCoverageExtentPosition() != null) {
        model.setStartCoverageExtentPosition(position2DFromDto(dto.getStartCoverageExtentPosition()));
      }
      if (dto.getStopCoverageExtentPosition() != null) {
        model.setStopCoverageExtentPosition(position2DFromDto(dto.getStopCoverageExtentPosition()));
      }

      // Reference position
      if (dto.getReferencePosition() != null) {
        model.setReferencePosition(referencePositionFromDto(dto.getReferencePosition()));
      }

      // EQ optimiser
      if (dto.getEqOptimiser() != null) {
        model.setEqOptimiser(eqOptimiserFromDto(dto.getEqOptimiser()));
      }

      // Remove coincident consecutive vertices from the loaded user section.
      try {
        // Repair runs only after every part has been set, because it works on the assembled model.
        // It has its own catch so that a repair failure logs an error and still returns the loaded
        // model, instead of falling through to the outer catch and losing the slice. A result
        // counts removed vertices, and is marked skipped when removing them would leave fewer than
        // 3 vertices.
        UserSectionRepair.Result repair = UserSectionRepair.repair(model);
        if (repair.removedVertices() > 0) {
          LOGGER.info("Removed {} coincident consecutive vertex/vertices from a slice's user section; the geometry is unchanged",
                  repair.removedVertices());
        } else if (repair.skipped()) {
          LOGGER.warn("A slice's user section has coincident consecutive vertices but would have fewer than 3 vertices without them; left as loaded");
        }
      } catch (Exception e) {
        LOGGER.error("Could not check a slice's user section for coincident vertices; left as loaded", e);
      }

      return model;
    } catch (Exception e) {
      LOGGER.error("Failed to convert D4SliceModelType DTO to domain", e);
      return null;
    }
  }

  private UserSection userSectionFromDto(D4UserSectionType dto) {
    UserSection section = new UserSection();

    // A missing vertex or segment container leaves that list empty instead of failing. Note that
    // the vertex constructor takes x, z and then the number.
    if (dto.getVertices() != null && dto.getVertices().getVertex() != null) {
      for (D4UserSectionVertexType vDto : dto.getVertices().getVertex()) {
        section.addVertex(new UserSectionVertex(vDto.getX(), vDto.getZ(), vDto.getNumber()));
      }
    }

    if (dto.getSegments() != null && dto.getSegments().getSegment() != null) {
      for (D4UserSectionSegmentType sDto : dto.getSegments().getSegment()) {
        // A segment stored without a base coverage becomes DONT_CARE, and one without a height
        // type becomes standing.
        CoverageType ct = coverageTypeFromDto(sDto.getBaseCoverageType());
        ListeningHeight lh = listeningHeightFromDto(sDto.getAudienceHeightType(), sDto.getCustomAudienceHeight());
        section.addSegment(new UserSectionSegment(ct, lh));
      }
    }

    return section;
  }

  private List<D4ReceiverPoint> receiverPointsFromDto(D4ReceiverPointsType dto) {
    List<D4ReceiverPoint> points = new ArrayList<>();
    if (dto.getReceiverPoint() != null) {
      for (D4ReceiverPointType rpDto : dto.getReceiverPoint()) {
        // The receiver-point default is AUDIENCE, which differs from the DONT_CARE default used
        // for segments.
        CoverageType ct = rpDto.getCoverageType() != null
                ? coverageTypeFromDto(rpDto.getCoverageType())
                : CoverageType.AUDIENCE;
        ListeningHeight lh = listeningHeightFromDto(rpDto.getAudienceHeightType(), rpDto.getCustomAudienceHeight());
        points.add(new D4ReceiverPoint(rpDto.getX(), rpDto.getZ(), ct, lh));
      }
    }
    return points;
  }

  private Position2D position2DFromDto(D4Position2DType dto) {
    return new Position2D(dto.getX(), dto.getZ());
  }

  private ReferencePosition referencePositionFromDto(D4ReferencePositionType dto) {
    return new ReferencePosition(dto.getX(), dto.getZ(), dto.getSegmentIndex());
  }

  /**
   * Rebuilds the optimiser from its DTO; fields missing from the DTO keep the model's defaults.
   */
  public D4EqOptimiserModel eqOptimiserFromDto(D4EqOptimiserType dto) {
    // Starts from a freshly constructed model, so each field below that the DTO lacks keeps that
    // constructor's value.
    D4EqOptimiserModel eq = new D4EqOptimiserModel();

    if (dto.getBoxResolution() != null) {
      eq.setBoxResolution(dto.getBoxResolution());
    }

    // The bandwidth is always replaced, and each bound falls back on its own to a value fixed here
    // rather than taken from the new model. For example, a DTO holding only a max of 12000 gives
    // {40.0, 12000.0}.
    double bwMin = dto.getInverseBandwidthMin() != null ? dto.getInverseBandwidthMin() : 40.0;
    double bwMax = dto.getInverseBandwidthMax() != null ? dto.getInverseBandwidthMax() : 15_000.0;
    eq.setInvBandwidth(new double[]{bwMin, bwMax});

    if (dto.getAudTargetGain() != null)       eq.setAudTargetGain(dto.getAudTargetGain());
    if (dto.getNonAudSpec() != null)          eq.setNonAudSpec(dto.getNonAudSpec());
    if (dto.getNonAudReduction() != null)     eq.setNonAudReduction(dto.getNonAudReduction());
    if (dto.getStartdB() != null)             eq.setStartdB(dto.getStartdB());
    if (dto.getStopdB() != null)              eq.setStopdB(dto.getStopdB());
    if (dto.getRegFilterType() != null)       eq.setRegFilterType(dto.getRegFilterType());
    if (dto.getBeta() != null)                eq.setBeta(dto.getBeta());
    if (dto.getInverseMethod() != null)       eq.setInverseMethod(dto.getInverseMethod());
    if (dto.getMaxThresholdGain() != null)    eq.setMaxThresholdGain(dto.getMaxThresholdGain());
    if (dto.getReBalanceLowShelfF() != null)  eq.setReBalanceLowShelfF(dto.getReBalanceLowShelfF());
    if (dto.getReBalanceLowShelfG() != null)  eq.setReBalanceLowShelfG(dto.getReBalanceLowShelfG());
    if (dto.getTargetFilterName() != null)    eq.setTargetFilterName(dto.getTargetFilterName());
    if (dto.getNTaps() != null)               eq.setNTaps(dto.getNTaps());
    // An absent or false headroom flag both set false, overriding any default on the new model.
    eq.setNormaliseHeadroom(dto.getNormaliseHeadroom() != null && dto.getNormaliseHeadroom());

    // Without a stored environment, the model keeps whatever environment its constructor gave it.
    if (dto.getEnvironment() != null) {
      eq.setEnvironment(environmentFromDto(dto.getEnvironment()));
    }

    return eq;
  }

  private D4Environment environmentFromDto(D4EnvironmentType dto) {
    D4Environment env = new D4Environment();
    env.setTemperature(dto.getTemperature());
    env.setAtmosphericPressure(dto.getAtmosphericPressure());
    env.setRelativeHumidity(dto.getRelativeHumidity());
    return env;
  }

  private CoverageType coverageTypeFromDto(CoverageZoneEnum dto) {
    // A null stored zone becomes DONT_CARE. Any non-null value maps one to one by name.
    if (dto == null) return CoverageType.DONT_CARE;
    return switch (dto) {
      case AUDIENCE -> CoverageType.AUDIENCE;
      case AVOID -> CoverageType.AVOID;
      case HARD_AVOID -> CoverageType.HARD_AVOID;
      case DONT_CARE -> CoverageType.DONT_CARE;
    };
  }

  private ListeningHeight listeningHeightFromDto(AudienceHeightTypeEnum type, Double customValue) {
    // A null type and NONE both give a standing height. CUSTOM without a stored value falls back
    // to STANDING_HEIGHT, so a custom height whose number was lost reloads at the standing value.
    if (type == null) return ListeningHeight.standing();
    return switch (type) {
      case STANDING -> ListeningHeight.standing();
      case SEATING -> ListeningHeight.seating();
      case CUSTOM -> ListeningHeight.custom(customValue != null ? customValue : ListeningHeight.STANDING_HEIGHT);
      case NONE -> ListeningHeight.standing();
    };
  }
}
