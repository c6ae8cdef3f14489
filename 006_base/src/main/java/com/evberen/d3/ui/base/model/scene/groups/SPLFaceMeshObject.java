package com.evberen.d3.ui.base.model.scene.groups;

import com.evberen.common.javafx.material.MaterialFactory;
import com.evberen.d3.model.project.venue.shell.SPLFace;
import com.evberen.d3.ui.base.model.scene.base.ModelRepresentation;
import com.evberen.d3.ui.base.services.SPLColorService;
import com.evberen.d3.ui.base.services.utils.Fx3DFactoryService;
import com.evberen.d3.ui.base.utils.MeshUtils;

import java.util.List;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.DrawMode;
import javafx.scene.shape.MeshView;
import javafx.scene.shape.TriangleMesh;
import javafx.scene.transform.Translate;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Two-sided mesh colored per receiver point from SPL values by a texture of one pixel per used
 * color.
 */
public class SPLFaceMeshObject extends Group implements ModelRepresentation<SPLFace> {

///////////////////////////////////////////////////////////////////////////
// CONSTANTS
	/** The width of the color texture in pixels */
	public static final int TEX_COLOR_WIDTH = 1;

	/** The height of the color texture in pixels */
	public static final int TEX_COLOR_HEIGHT = 1;

///////////////////////////////////////////////////////////////////////////
// FIELDS
	private Fx3DFactoryService fx3DFactoryService;
	private SPLColorService splColorService;

	/** Whether the meshes are drawn as lines instead of filled */
	private boolean lineMode;

	private SPLFace splFace;
	private double[][] receiverPoints;


///////////////////////////////////////////////////////////////////////////
// METHODS

	/**
	 * Constructs a new textured mesh object from a given spl face. The front and back
	 * meshes are built and textured right away.
	 * 
	 * @param splFace
	 * @param lineMode
	 * @param fx3DFactoryService
	 * @param splColorService
	 */
	public SPLFaceMeshObject(SPLFace splFace, boolean lineMode, Fx3DFactoryService fx3DFactoryService, SPLColorService splColorService) {
	
		this.fx3DFactoryService = fx3DFactoryService;
		this.splColorService = splColorService;
	
		this.lineMode = lineMode;
		this.splFace = splFace;


		float[] spl = splFace.getSpl();

		// Point order sets vertex indices, so the triangle indices and the SPL array must use the
		// same order.
		receiverPoints = splFace.getReceiverPoints().stream().map(rp -> rp.getCoords()).toArray(double[][]::new);
		
		// Flatten the receiver point coordinates into a vertex array
		float[] vertices = getReceiverPointVertices(receiverPoints);

		// Get the triangulated mesh for the receiver points
		int[][] triangles = splFace.getReceiverPointsMeshTriangles();
		
		List<Pair<Double, Color>> receiverPointColors = splColorService.convertSPL2ColorMap(spl, receiverPoints);
		
		// Compose the mesh faces array
		int[] meshFaces = composeMeshFaces(receiverPointColors, spl, triangles);
		
		// Get an array containing all used colors for the correct computations of the texture coords
		List<Color> usedColors = splColorService.convert2ColorsList(receiverPointColors);

		// compute the texture color coordinates
		float[] texturePoints = computeTextureColorCoordinates(usedColors);

		// Create the face triangle mesh
		TriangleMesh auxiliaryMesh = new TriangleMesh();
		auxiliaryMesh.getPoints().addAll(vertices);
		auxiliaryMesh.getFaces().addAll(meshFaces);
		auxiliaryMesh.getTexCoords().addAll(texturePoints);
		
		Point3D translateVector = new Point3D(0, 0, 0);
		MeshView meshView = createMeshView(auxiliaryMesh, translateVector);


		// Duplicate the mesh with flipped faces so that the other side is shown as well
		TriangleMesh auxiliaryMesh2 = new TriangleMesh();
		auxiliaryMesh2.getPoints().addAll(vertices);
		auxiliaryMesh2.getTexCoords().addAll(texturePoints);
		
		int[] flippedFaces = MeshUtils.flipFaces(meshFaces);
		auxiliaryMesh2.getFaces().addAll(flippedFaces);

		MeshView meshView2 = createMeshView(auxiliaryMesh2, translateVector);


		getChildren().add(meshView);
		getChildren().add(meshView2);

		
		// Creates the first texture; until then both views have a blank material.
		updateTexture();
	}

	/**
	 * Updates the Texture for the current spl array of the face
	 */
	public void updateTexture() {

		float[] spl = splFace.getSpl();

		List<Pair<Double, Color>> receiverPointColors = splColorService.convertSPL2ColorMap(spl, receiverPoints);
		
		List<Color> colors = splColorService.convert2ColorsList(receiverPointColors);

		
		// Get the front and back mesh views
		MeshView face1MeshView = (MeshView) getChildren().get(0);
		// Relies on the two mesh views being the first two children.
		MeshView face2MeshView = (MeshView) getChildren().get(1);

		// Recompute the texture indices and coordinates for the current colors
		int[] meshFaces = composeMeshFaces(receiverPointColors, spl, splFace.getReceiverPointsMeshTriangles());
		float[] texturePoints = computeTextureColorCoordinates(colors);

		TriangleMesh face1Mesh = (TriangleMesh) face1MeshView.getMesh();
		face1Mesh.getTexCoords().setAll(texturePoints);
		face1Mesh.getFaces().setAll(meshFaces);

		TriangleMesh face2Mesh = (TriangleMesh) face2MeshView.getMesh();
		face2Mesh.getTexCoords().setAll(texturePoints);
		face2Mesh.getFaces().setAll(MeshUtils.flipFaces(meshFaces));

		// Reuse the existing PhongMaterial or create a new one, then apply the new texture
		PhongMaterial material = (PhongMaterial) face1MeshView.getMaterial();
		if (material == null) {
			material = MaterialFactory.createPhongMaterial();
		}

		WritableImage textureImage = createTextureImage(colors);
		material.setDiffuseMap(textureImage);

		face1MeshView.setMaterial(material);
		// Both sides use one material so a single texture update recolors them together.
		face2MeshView.setMaterial(material);
	}


	/**
	 * Create float array containing the triangles vertices
	 * 
	 * @param receiverPoints
	 * @return
	 */
	private float[] getReceiverPointVertices(double[][] receiverPoints) {
		
		// Three floats per point, for example 4 points give 12 floats.
		int resultLength = receiverPoints.length * 3;
		
		float[] result = new float[resultLength];

		for (int i = 0; i < receiverPoints.length; i++) {
			int index = i * 3;
			double[] edge = receiverPoints[i];

			result[index + 0] = (float) edge[0];
			result[index + 1] = (float) edge[1];
			result[index + 2] = (float) edge[2];
		}
		
		return result;
	}
	
	/**
	 * Composes the mesh faces array from the triangles. Each triangle
	 * [v1, v2, v3] becomes [v1, colorIndex1, v2, colorIndex2, v3, colorIndex3], where
	 * each colorIndex is determined from the spl value of the respective vertex.
	 * 
	 * @param allUsedColors
	 * @param spl
	 * @param triangles
	 * @return
	 */
	private int[] composeMeshFaces(List<Pair<Double, Color>> allUsedColors, float[] spl, int[][] triangles) {
		
		// Six ints per triangle: three vertex indices each followed by a texture index. 10
		// triangles give 60 entries.
		int meshFacesLength = triangles.length * 2 * 3;
		
		int[] meshFaces = new int[meshFacesLength];
		
		for (int i = 0; i < triangles.length; i++) {
			int[] meshFace = triangles[i];
			int index = i * 3 * 2;
			
			int vertex1 = meshFace[0];
			int vertex2 = meshFace[1];
			int vertex3 = meshFace[2];
			
			double spl1 = spl[vertex1];
			double spl2 = spl[vertex2];
			double spl3 = spl[vertex3];
			
			meshFaces[index] = vertex1;
			meshFaces[index + 1] = findColorIndex(spl1, allUsedColors);
			meshFaces[index + 2] = vertex2;
			meshFaces[index + 3] = findColorIndex(spl2, allUsedColors);
			meshFaces[index + 4] = vertex3;
			meshFaces[index + 5] = findColorIndex(spl3, allUsedColors);
		}
		
		return meshFaces;
	}
	
	/**
	 * Compute the color coordinates for the texture.
	 * 
	 * @param allUsedColors
	 * @return
	 */
	private float[] computeTextureColorCoordinates(List<Color> allUsedColors) {
		// Each color gets an equal slice of u; with 4 colors the slices are 0.25 wide.
		double colorDiff = (double) 1 / allUsedColors.size();
		double center = colorDiff / 2;
		
		float[] texturePoints = new float[allUsedColors.size() * 2];
		
		for (int i = 0; i < allUsedColors.size(); i++) {
			int index = i * 2;
			
			// Samples the center of each slice, for example u = 0.125, 0.375, 0.625, 0.875 for 4
			// colors, so filtering does not bleed into neighbours.
			texturePoints[index] = (float) (colorDiff * i + center);
			// The texture is one pixel high, so v is simply its middle.
			texturePoints[index + 1] = (float) 0.5;
		}
		
		return texturePoints;
	}
	
	/**
	 * Returns the index of the entry with the given spl value, or -1 if there is none
	 * 
	 * @param splValue
	 * @param allUsedColors
	 * @return
	 */
	private int findColorIndex(double splValue, List<Pair<Double, Color>> allUsedColors) {
		for (int i = 0; i < allUsedColors.size(); i++) {
			
			Pair<Double, Color> pair = allUsedColors.get(i);
			
			double value = pair.getKey();
			
			// Exact double comparison; it only matches because the keys come from the same SPL
			// values.
			if(value == splValue) {
				return i;
			}
		}
		
		return -1;
	}

	private MeshView createMeshView(TriangleMesh auxiliaryMesh, Point3D translateVector) {

			MeshView auxiliaryFace = fx3DFactoryService.createMeshView(auxiliaryMesh, null, false);

			auxiliaryFace.setDrawMode(lineMode ? DrawMode.LINE : DrawMode.FILL);
			
			PhongMaterial textureMaterial = MaterialFactory.createPhongMaterial();
			auxiliaryFace.setMaterial(textureMaterial);

		
		Translate translate = new Translate(translateVector.getX(), translateVector.getY(), translateVector.getZ());
		auxiliaryFace.getTransforms().add(translate);
		
		return auxiliaryFace;
	}

	/**
	 * Create the diffuse Image for the spectral energy map texture
	 * 
	 * @param allUsedColors
	 * 
	 * @return
	 */
	private WritableImage createTextureImage(List<Color> allUsedColors) {

		// One pixel column per color, laid out in the same order as the texture coordinates.
		WritableImage textureImage = new WritableImage(allUsedColors.size() * TEX_COLOR_WIDTH, TEX_COLOR_HEIGHT);
		PixelWriter pixelWriter = textureImage.getPixelWriter();

		for (int i = 0; i < allUsedColors.size() * TEX_COLOR_WIDTH; i++) {
			int colorIndex = i / TEX_COLOR_WIDTH;
			Color color = allUsedColors.get(colorIndex);
			for (int j = 0; j < TEX_COLOR_HEIGHT; j++) {

				pixelWriter.setColor(i, j, color);

			}
		}

		return textureImage;
	}

	@Override
	public SPLFace getModelObject() {
		return splFace;
	}
	
	@Override
	public void connectModelObject() {

	}

	@Override
	public void disconnectModelObject() {

	}

}
