/*
 * Serves UI code that edits quad faces. Reads and origin changes go straight to QuadFaceService,
 * while depth and height edits are turned from cartesian into polar values and sent as commands
 * through CommandUIService.
 */
package com.evberen.d3.ui.base.services.venue;

import com.evberen.common.utils.Pair;
import com.evberen.d3.core.soundpressure.SPLService;
import com.evberen.d3.model.base.Point;
import com.evberen.d3.model.project.venue.shell.QuadFace;
import com.evberen.d3.model.services.venue.QuadFaceService;
import com.evberen.d3.ui.base.services.CommandUIService;

import javax.inject.Inject;

public class QuadFaceUIService
{
    @Inject
    protected SPLService       splService;
    @Inject
    protected CommandUIService commandService;
    @Inject
    private QuadFaceService    faceService;

    /**
     * Updates the {@link QuadFace} vertices and invalidates the SPL receiver points.
     */
    public void updateFaceVertices(final QuadFace face)
    {
        // Geometry is updated first and SPL receiver points are invalidated after it, so they are
        // rebuilt from the new vertices.
        faceService.updateFaceVertices(face);
        splService.invalidateReceiverPoints();
    }
    
    public void setCartesianDepth(final QuadFace face, double depth, double height)
    {
        // The pair gives inclination as its first value and length as its second.
        // setCartesianHeight uses the same conversion and differs only in the command it issues.
        final Pair<Double, Double> polars           = faceService.cartesian2Polar(depth, height);
        final double               inclination      = polars.getValue1();
        final double               length           = polars.getValue2();        
        
        commandService.quadCartDepth(face, length, inclination);
    }    

    public void setCartesianHeight(final QuadFace face, final double depth, final double height)
    {
        final Pair<Double, Double> polars           = faceService.cartesian2Polar(depth, height);
        final double               inclination      = polars.getValue1();
        final double               length           = polars.getValue2();

        commandService.quadCartHeight(face, length, inclination);
    }
    
    public Point getWorldOriginPosition(final QuadFace face)
    {
        return faceService.getWorldOriginPosition(face);
    }
    
    public void setWorldOriginPosition(final QuadFace face, final Point worldOrigin)
    {
        // Unlike the depth and height edits, this change goes straight to the face service rather
        // than through the command service.
        faceService.setWorldOriginPosition(face, worldOrigin);
    }
    
    public double getHeight(final QuadFace face)
    {
        return faceService.getHeight(face);
    }
    
    public double getDepth(final QuadFace face)
    {
        return faceService.getDepth(face);
    }
}
