package com.evberen.d3.core.services;

import com.google.common.base.Strings;
import com.evberen.common.sketchup.SketchupService;
import com.evberen.common.sketchup.model.SkpComponentDefinition;
import com.evberen.common.sketchup.model.SkpComponentInstance;
import com.evberen.common.sketchup.model.SkpEntityContainer;
import com.evberen.common.sketchup.model.SkpFace;
import com.evberen.common.sketchup.model.SkpGroup;
import com.evberen.common.sketchup.model.SkpLayer;
import com.evberen.common.sketchup.model.SkpLoop;
import com.evberen.common.sketchup.model.SkpModel;
import com.evberen.common.sketchup.model.SkpPoint3D;
import com.evberen.common.sketchup.model.SkpTransformation;
import com.evberen.common.sketchup.model.SkpVertex;
import com.evberen.d3.core.config.D3UserConfig;
import com.evberen.d3.core.optcore.OptCoreService;
import com.evberen.d3.core.optcore.exceptions.OptCoreException;
import com.evberen.d3.model.project.utils.wrappers.FaceWrapper;
import com.evberen.d3.model.project.venue.VenueShell;
import com.evberen.d3.model.project.venue.layers.Layer;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.project.venue.shell.Group;
import com.evberen.d3.model.project.venue.shell.Hole;
import com.evberen.d3.model.project.venue.shell.Vertex;
import com.evberen.d3.model.services.utils.VenueShellFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javafx.scene.transform.Affine;
import javafx.scene.transform.Transform;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sketchup2ModelService
{
  private static final Logger LOGGER = LoggerFactory.getLogger(Sketchup2ModelService.class);

  @Inject
  private SketchupService sketchupService;

  @Inject
  private D3UserConfig userConfig;

  @Inject
  private OptCoreService optCoreService;
  
  private VenueShellFactory entityFactory;

  private final VenueShell venueShell;

  private static final String DEFAULT_LAYER_NAME = "Layer0";

  @Inject
  public Sketchup2ModelService(VenueShellFactory entityFactory)
  {
    this.entityFactory = entityFactory;
    venueShell = new VenueShell();
    venueShell.setRoot(entityFactory.createGroup());
  }

  /**
   * Loads the specified SketchUp SKP file into the application's model root group.
   *
   * @param file
   *          The File to be imported.
   * @throws IOException
   *           When it is not possible to create a file-based stream from
   *           Sketchup4j or if there are issues in the underlying reading engine.
   */
  public VenueShell loadD3ModelFromSkpFile(File file) throws IOException
  {
    if(file != null)
    {
      SkpModel sketchupModel = null;
      try
      {
        // First clear the previous model in memory, if any.
        clearModel();

        sketchupModel = sketchupService.readModelFromFile(file);
        
        // Number of faces we want to load.
        int maxFaceCount;
        D3UserConfig.ImportFacelimit faceLimit = userConfig.sketchupImportFaceLimit(); 
        switch(faceLimit)
        {
          case HIGH:
            maxFaceCount = 30000;
            break;
          case MAX:
            maxFaceCount = 45000;
            break;
          // LOW and any other setting fall back to 15000 faces.
          default: // Any other limit.
            maxFaceCount = 15000;
        }
          
        // Get the list of face areas.
        // If there are more faces than the limit, find the smallest area
        // that we want to keep, so that smaller faces are left out.
        List<Double> areas = getFacesAreas(sketchupModel, new LinkedList<>());
        // Zero means no threshold; the face loop only filters when the minimum is positive, so
        // models within the limit keep every face, including those with no area.
        double min = 0d;
        if(areas.size() > maxFaceCount)
        {
          Collections.sort(areas);
          // After sorting ascending, this picks the area of the smallest face among the largest
          // maxFaceCount, e.g. 20000 areas with a limit of 15000 gives index 5000. Faces below it
          // are skipped, but faces of equal area are all kept, so the count can exceed the limit
          // on ties.
          min = areas.get(areas.size() - maxFaceCount);
        }
        
        // Load the model.
        skpModelToD3Model(sketchupModel, min);
      }
      catch(IOException ioe)
      {
        // Report the issue and rethrow.
        LOGGER.error("Error reading Sketchup model from file " + file.getAbsolutePath(), ioe);

        // Clear the model and rethrow.
        clearModel();
        throw ioe;
      }
      finally
      {
        // Always dispose of the Sketchup model.
        if(sketchupModel != null)
        {
          // The model is disposed in all cases, including when conversion throws an exception
          // other than IOException.
          sketchupModel.dispose();
          sketchupModel = null;
        }
      }
    }

    // A null file leaves the previous model unchanged and returns it.
    return venueShell;
  }
  
  /**
  * Gets the entire venue geometry, with the specified transformation frozen in
  * to the vertex positions.
  * Hidden layers are always removed from the model's layer list. Optionally,
  * hidden or invalid Faces and any empty Group are removed as well.
  * 
  * @param bakeTransform
  *          The transformation to be baked into the root group.
  * @param removeHiddenEntities
  *          If true, hidden and invalid Faces and empty Groups will be
  *          recursively deleted from the root group's children.
  * @return The venue shell, with the transformation applied.
  */
 public VenueShell exportModel(Transform bakeTransform, boolean removeHiddenEntities)
 {
   Group rootGroup = venueShell.getRoot();
   
   // Remove hidden entities.
   if(removeHiddenEntities)
   {
     // Faces are removed when hidden or when SketchUp rejects their vertex array. Groups are
     // removed when their child list is empty at the time they are tested.
     rootGroup.removeSubtreeChildren(
       child -> {
         if(child instanceof Face)
         {
           Face face = (Face) child;
           if(!face.isVisible())
           {
             // A hidden face also leaves its layer, or the import would bring it back through it.
             venueShell.getLayers().forEach(layer -> layer.removeComposite(face));
             return true;
           }
           double[] vertices = new FaceWrapper((Face) child).toDoubleArray();
           if(!sketchupService.isValidFace(vertices))
           {
             LOGGER.warn("Skipping invalid face {} ", face.getId());
             venueShell.getLayers().forEach(layer -> layer.removeComposite(face));
             return true;
           }
           return false;
         }
         else
           if(child instanceof Group)
             return ((Group) child).getChildren().isEmpty();
           else
             return false;
       });
   }

   // Bake transform.
   rootGroup.apply(bakeTransform);
     
   // Remove hidden layers.
   List<Layer> layers = new ArrayList<Layer>(venueShell.getLayers());
   layers.forEach(layer -> {
       if(!layer.isVisible())
         venueShell.removeLayer(layer);
   });
   
   return venueShell;
 }

  /**
   * Splits the specified face in sub-faces so that the maximum area of each is
   * below the value specified.
   *
   * @param venueFace
   *          The Face to be split.
   * @param maxFaceAreaInSqMeters
   *          The maximum area for each sub-face.
   * @return A list with the Faces into which the specified one was split. If
   *         the split has failed, the list will be empty.
   */
  public List<Face> splitFace(Face venueFace, double maxFaceAreaInSqMeters)
  {
    // Prepare a list to hold the result of the operation.
    List<Face> result = new LinkedList<>();
    
    // Convert the inner face in SketchUp face.
    SkpFace skpFace = face2SkpFace(venueFace); 
    // SketchUp returns null when it cannot build a face from this geometry; the face is then
    // reported and left unsplit.
    if(skpFace == null)
    {
      LOGGER.warn("SketchUp rejected the geometry of face {} '{}', not split",
        venueFace.getId(), venueFace.getName());
      return result;
    }
    
    // Do split the SketchUp face.
    List<SkpFace> skpSubFaces =
      sketchupService.splitSkpFace(skpFace, maxFaceAreaInSqMeters);

    // Convert back the resulting faces.
    if(skpSubFaces.size() > 0)
      for(SkpFace skpSubFace: skpSubFaces)
      {
        Face subFace = skpFace2Face(skpSubFace);
        // Sub-faces that convert to null are dropped, so the result may hold fewer faces than
        // SketchUp produced.
        if(subFace != null)
          result.add(subFace);
      }
    
    return result;
  }
  
  private void clearModel()
  {
    venueShell.getRoot().removeAllChildren();
    venueShell.removeAllLayers();
  }

  private void skpModelToD3Model(SkpModel skpModel, double minFaceAreaToLoad)
  {
    // Copy the layer list.
    List<SkpLayer> skpLayers = skpModel.getLayers();
    for(SkpLayer skpLayer: skpLayers)
    {
      Layer layer = entityFactory.createLayer(skpLayer.getName());
      layer.setVisible(skpLayer.isVisible());
      // Layer colors are copied as hex strings from the layer's material.
      layer.setColor(skpLayer.getMaterial().getColor().toHexString());
      venueShell.addLayer(layer);
    }
    
    // Navigate the entire model recursively to map entities to Java objects.
    Group rootGroup = venueShell.getRoot();
    skpEntityContainerToD3Group(skpModel, rootGroup, minFaceAreaToLoad, null);
  }

  // Collects the areas of all faces in the container, recursively.
  private List<Double> getFacesAreas(SkpEntityContainer skpEntContainer, List<Double> areas)
  {
    // Collect child groups.
    for(SkpGroup childSkpGroup: skpEntContainer.getGroups())
       getFacesAreas(childSkpGroup, areas);

    // Collect child components.
    for(SkpComponentInstance childSkpCmpInst: skpEntContainer.getComponentInstances())
    {
      // A definition is walked once per instance, so a shared definition adds its areas again for
      // every placement, which matches how the conversion loads it.
      SkpComponentDefinition skpCmpDef = childSkpCmpInst.getDefinition();
      getFacesAreas(skpCmpDef, areas);       
    }

    // Collect child Faces.
    for(SkpFace skpFace: skpEntContainer.getFaces())
    {
      Optional<Double> area = skpFace.getArea();
      if(area.isPresent())
        areas.add(area.get());
    }
    
    return areas;
  }
  
  private void skpEntityContainerToD3Group(SkpEntityContainer skpEntContainer, Group d3Group,
    double minFaceArea, SkpLayer inheritedLayer)
  {
    // Sub-groups.
    for(SkpGroup childSkpGroup: skpEntContainer.getGroups())
    {
      Group childD3Group = entityFactory.createGroup();
      SkpLayer childInherited = resolveEffectiveLayer(childSkpGroup.getLayer(), inheritedLayer);
      skpEntityContainerToD3Group(childSkpGroup, childD3Group, minFaceArea, childInherited);
      d3Group.addChild(childD3Group);
    }

    // Sub-instances.
    for(SkpComponentInstance skpCmpInst: skpEntContainer.getComponentInstances())
    {
      SkpComponentDefinition skpCmpDef = skpCmpInst.getDefinition();
      Group childD3Group = entityFactory.createGroup();
      SkpLayer childInherited = resolveEffectiveLayer(skpCmpInst.getLayer(), inheritedLayer);
      skpEntityContainerToD3Group(skpCmpDef, childD3Group, minFaceArea, childInherited);
      // The instance transformation is applied after the definition's contents have been
      // converted, so the child geometry is already in definition space when it is moved into
      // place.
      childD3Group.apply(convertSkpTransform(skpCmpInst.getTransformation()));
      d3Group.addChild(childD3Group);
    }

    // Faces
    for(SkpFace skpFace: skpEntContainer.getFaces())
    {
      double faceArea = skpFace.getArea().orElse(0d);
      // Faces with no reported area count as zero, so they are dropped whenever a positive
      // threshold is set.
      if(minFaceArea > 0 && faceArea < minFaceArea)
        continue;

      // Convert point coordinates and place them in Face entity.
      Face d3Face = skpFace2Face(skpFace);
      if(d3Face != null)
      {
        // Resolve the effective layer between the face and what might be
        // inherited, then add the Face to the layer and to the group's children.
        SkpLayer effectiveLayer = resolveEffectiveLayer(skpFace.getLayer(), inheritedLayer);
        // This lookup assumes every SketchUp layer name was registered in skpModelToD3Model before
        // the recursion started. It also needs a non-null effective layer.
        Layer layer = venueShell.getLayer(effectiveLayer.getName());
        layer.addComposite(d3Face);
        d3Group.addChild(d3Face);
      }
    }

    // Change the name of the group to match the SketchUp object.
    if(skpEntContainer instanceof SkpGroup)
    {
      SkpGroup skpGroup = (SkpGroup) skpEntContainer;
      if(Strings.isNullOrEmpty(skpGroup.getName()))
        d3Group.setName("Group " + skpGroup.getPersistentId().orElse(-1l));
      else
        d3Group.setName(skpGroup.getName());
      
      // Apply the SketchUp local transformation to the point positions.
      d3Group.apply(convertSkpTransform(skpGroup.getTransformation()));
    }
  }

  private Face skpFace2Face(SkpFace skpFace)
  {
    Face d3Face;
    
    // Convert point coordinates and place them in Face entity.
    List<SkpVertex> outSkpVertices = skpFace.getOuterVertices();
    // A face with no outer vertices gives null, and callers skip it.
    if(outSkpVertices.size() > 0)
    {
      // Collect D3 Vertices.
      List<Vertex> outD3Vertices = new ArrayList<>(outSkpVertices.size());
      for(SkpVertex skpVertex: outSkpVertices)
      {
        // Collect loop vertices, converting inches to meters.
        SkpPoint3D sp = skpVertex.getPosition();
        // SketchUp positions are in inches; 0.0254 converts them to meters.
        Vertex d3Vertex = entityFactory.createVertex(
          sp.getX() * SketchupService.INCH_TO_METER, sp.getY() * SketchupService.INCH_TO_METER,
          sp.getZ() * SketchupService.INCH_TO_METER);

        outD3Vertices.add(d3Vertex);
      }
      
      // CLEAN
      if(userConfig.cleanFacesOnSketchupImport())
      {
        try
        {
          List<Vertex> cleanFace = optCoreService.cleanFace(outD3Vertices);
          // A null result from cleaning drops the face entirely. An OptCoreException is only
          // logged, and the uncleaned vertices are kept.
          if(cleanFace == null)
            return null;
          else
            outD3Vertices = cleanFace;
        }
        catch(OptCoreException e)
        {
          LOGGER.error("Error cleaning face.", e);
        }
      }
      
      // Create Face instance.
      d3Face = entityFactory.createFace(outD3Vertices);
      
      // Give the Face the same name of the SketchUp one.
      d3Face.setName("Face " + skpFace.getPersistentId().orElse(-1l));
      
      // Set the Face area, converting square inches to square meters.
      double faceArea = skpFace.getArea().orElse(0d);
      // 0.00064516 is 0.0254 squared, converting square inches to square meters.
      d3Face.setArea(faceArea * SketchupService.INCH_TO_METER_POW2);

      // Get all the inner loops (if any) and collect their vertices.
      List<SkpLoop> innerSkpLoops = skpFace.getInnerLoops();
      if(innerSkpLoops.size() > 0)
        for(SkpLoop innerSkpLoop: innerSkpLoops)
        {
          List<SkpVertex> innerSkpVertices = innerSkpLoop.getVertices();
          List<Vertex> innerD3Vertices = new ArrayList<>(innerSkpVertices.size());
          for(SkpVertex skpVertex: innerSkpVertices)
          {
            // Collect loop vertices, converting inches to meters.
            SkpPoint3D sp = skpVertex.getPosition();
            Vertex d3Vertex = entityFactory.createVertex(
              sp.getX() * SketchupService.INCH_TO_METER, sp.getY() * SketchupService.INCH_TO_METER,
              sp.getZ() * SketchupService.INCH_TO_METER);

            innerD3Vertices.add(d3Vertex);
          }
          
          // Collect the loop and add the corresponding Hole.
          Hole hole = entityFactory.createHole(innerD3Vertices);
          d3Face.addHole(hole);
        }
    }
    else
      d3Face = null;
    
    return d3Face;
  }

  private SkpFace face2SkpFace(Face face)
  {
    // Get vertices and holes positions.
    FaceWrapper wrapper = new FaceWrapper(face);
    double[] vertices = wrapper.toDoubleArray();
    List<double[]> holes = wrapper.holesToDoubleArray();
    
    return sketchupService.createFaceInMeters(vertices, holes);
  }
  
  private SkpLayer resolveEffectiveLayer(SkpLayer own, SkpLayer inherited)
  {
    // A layer named "Layer0" on an entity does not override the layer inherited from its enclosing
    // group or instance. Any other non-null layer wins. When nothing is inherited, the entity's
    // own layer is returned, even if it is null.
    if(own != null && !DEFAULT_LAYER_NAME.equals(own.getName()))
      return own;
    else
      return (inherited != null) ? inherited : own;
  }
  
  private Transform convertSkpTransform(SkpTransformation skpTransform)
  {
    // Translation components are converted from inches to meters.
    double[] m = skpTransform.getMatrix();
    // SketchUp returns a column-major 4x4 matrix, so the rows are read as m[0], m[4], m[8] and so
    // on. Only the translation column m[12..14] is scaled by 0.0254, because rotation and scale
    // terms have no unit.
    Affine transform = new Affine(
      m[0], m[4], m[8], m[12] * SketchupService.INCH_TO_METER,
      m[1], m[5], m[9], m[13] * SketchupService.INCH_TO_METER,
      m[2], m[6], m[10], m[14] * SketchupService.INCH_TO_METER);
    
    return transform;
  }
}
