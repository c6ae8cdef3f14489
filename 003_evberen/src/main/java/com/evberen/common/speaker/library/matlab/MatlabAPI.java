package com.evberen.common.speaker.library.matlab;

import SpeakModelUtility.SpeakerModelUtility;

import com.evberen.common.speaker.library.ISpeakerLibrary;
import com.mathworks.toolbox.javabuilder.MWCharArray;
import com.mathworks.toolbox.javabuilder.MWNumericArray;
import com.mathworks.toolbox.javabuilder.MWStructArray;

import java.io.File;
import java.io.IOException;

import org.ojalgo.matrix.store.MatrixStore;
import org.ojalgo.scalar.ComplexNumber;

import us.hebi.matlab.mat.format.Mat5;
import us.hebi.matlab.mat.format.Mat5File;
import us.hebi.matlab.mat.types.Matrix;
import us.hebi.matlab.mat.types.Sink;
import us.hebi.matlab.mat.types.Sinks;
import us.hebi.matlab.mat.types.Struct;

public class MatlabAPI {
	/**
	 * Loads through the compiled MATLAB runtime; name is left null, and balMag is always divided
	 * by 20e-6, matching the REFERENCED branch of the file-based loader.
	 */
	public static BalloonData loadBalloonDataMatlab(String absoluteFilePath) {
		BalloonData balloon = new BalloonData();
		
		MWStructArray balloonStruct = null;
		
		try {
			SpeakerModelUtility speakerModelUtility = new SpeakerModelUtility();
			
			// Requests one output; element 0 is expected to be the balloon struct.
			Object[] balloonResult = speakerModelUtility.get3DBalloon(1, new Object[]{absoluteFilePath});
			balloonStruct = (MWStructArray)balloonResult[0];
			
			MWNumericArray balMagArray = (MWNumericArray)balloonStruct.getField("balMag", 1);
			float[][] balMag = (float[][])balMagArray.toFloatArray();
			for (int i = 0; i < balMag.length; i++) {
				for (int j = 0; j < balMag[i].length; j++) {
					// Normalises magnitudes by the 20 µPa reference pressure, as the file-based
					// loader does for REFERENCED data; for example 0.02 becomes 1000.
					balMag[i][j] = balMag[i][j] / 20e-6F;
				}
			}
			balloon.setBalMag(balMag);
			
			MWNumericArray balPhsArray = (MWNumericArray)balloonStruct.getField("balPhs", 1);
			float[][] balPhs = (float[][])balPhsArray.toFloatArray();
			balloon.setBalPhs(balPhs);
			
			MWNumericArray balThirdMagArray = (MWNumericArray)balloonStruct.getField("balThirdMag", 1);
			float[][] balThirdMag = (float[][])balThirdMagArray.toFloatArray();
			balloon.setBalThirdMag(balThirdMag);
			
			MWNumericArray balThirdPhsArray = (MWNumericArray)balloonStruct.getField("balThirdPhs", 1);
			float[][] balThirdPhs = (float[][])balThirdPhsArray.toFloatArray();
			balloon.setBalThirdPhs(balThirdPhs);
			
			MWNumericArray thirdOctFrqArray = (MWNumericArray)balloonStruct.getField("thirdOctFrq", 1);
			float[][] thirdOctFrq = (float[][])thirdOctFrqArray.toFloatArray();
			balloon.setThirdOctFrq(thirdOctFrq);
			
			MWNumericArray radArray = (MWNumericArray)balloonStruct.getField("rad", 1);
			float rad = radArray.getFloat();
			balloon.setRad(rad);
	
			MWNumericArray hornLengthArray = (MWNumericArray)balloonStruct.getField("hornLength", 1);
			float hornLength = hornLengthArray.getFloat();
			balloon.setHornLength(hornLength);
			
			MWNumericArray frqArray = (MWNumericArray)balloonStruct.getField("frq", 1);
			float[] frq = frqArray.getFloatData();
			balloon.setFrq(frq);
			
			MWNumericArray fullFrqVecArray = (MWNumericArray)balloonStruct.getField("fullFrqVec", 1);
			float[] fullFrqVec = fullFrqVecArray.getFloatData();
			balloon.setFullFrqVec(fullFrqVec);
			
			MWNumericArray iFrqRangeArray = (MWNumericArray)balloonStruct.getField("iFrqRange", 1);
			int[] iFrqRange = iFrqRangeArray.getIntData();
			balloon.setIFrqRange(iFrqRange);
			
			// Type is read last; a failure on any earlier field skips it, and the whole call
			// throws anyway.
			MWCharArray typeArray = (MWCharArray)balloonStruct.getField("type", 1);
			String type = typeArray.toString();
            balloon.setType(type);
            
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot load balloon data from file '" + absoluteFilePath + "'!", e);
		} finally {
			if (balloonStruct != null) {
				balloonStruct.dispose();
			}
		}
		
		return balloon;
	}
	
   /**
    * Unlike the MATLAB engine loader, this path never sets type or the two third-octave balloon
    * fields, leaving them null, and scales balMag only for REFERENCED data.
    */
   public static BalloonData loadBalloonDataJava(File file, ISpeakerLibrary.BalloonFormat format) {
      BalloonData balloon = new BalloonData();

      try {
         // Reads the top-level struct saved as variable "BAL"
         Struct s = Mat5.readFromFile(file).getStruct("BAL");

         balloon.setName(s.getChar("name").getString());

         Matrix mBalMag = s.getMatrix("balMag");
         float[][] balMag = extractBalMagWithConversion(mBalMag, format);
         balloon.setBalMag(balMag);

         Matrix mBalPhs = s.getMatrix("balPhs");
         float[][] balPhs = extractFloatArray2(mBalPhs);
         balloon.setBalPhs(balPhs);

         Matrix mthirdOctFrq = s.getMatrix("thirdOctFrq");
         float[][] thirdOctFrq = extractFloatArray2(mthirdOctFrq);
         balloon.setThirdOctFrq(thirdOctFrq);

         Matrix mrad = s.getMatrix("rad");
         float rad = extractFloat(mrad);
         balloon.setRad(rad);

         Matrix mHornLength = s.getMatrix("hornLength");
         float hornLength = extractFloat(mHornLength);
         balloon.setHornLength(hornLength);

         Matrix mfrq = s.getMatrix("frq");
         float[] frq = extractFloatArray(mfrq);
         balloon.setFrq(frq);

         Matrix mfullFrqVec = s.getMatrix("fullFrqVec");
         float[] fullFrqVec = extractFloatArray(mfullFrqVec);
         balloon.setFullFrqVec(fullFrqVec);

         Matrix miFrqRange = s.getMatrix("iFrqRange");
         int[] iFrqRange = extractIntArray(miFrqRange);
         balloon.setIFrqRange(iFrqRange);
      } catch (Exception e) {
         throw new IllegalArgumentException("Cannot load balloon data from file '" + file.getAbsolutePath() + "'!", e);
      }

      return balloon;
   }

   // Method to extract a 2D float array from a matrix
   private static float[][] extractFloatArray2(Matrix matrix) {
      int numRows = matrix.getNumRows();
      int numCols = matrix.getNumCols();

      float[][] result = new float[numRows][numCols];

      // Column-outer order follows MATLAB's column-major storage; results are identical whichever
      // loop is outer.
      for (int j = 0; j < numCols; j++) {
         for (int i = 0; i < numRows; i++) {
            result[i][j] = matrix.getFloat(i, j);
         }
      }

      return result;
   }

   private static float[][] extractBalMagWithConversion(Matrix matrix, ISpeakerLibrary.BalloonFormat format) {
      int numRows = matrix.getNumRows();
      int numCols = matrix.getNumCols();

      float[][] result = new float[numRows][numCols];

      for (int j = 0; j < numCols; j++) {
         for (int i = 0; i < numRows; i++) {
            // The switch has no default branch, so adding a BalloonFormat constant without a case
            // here fails compilation.
            result[i][j] = switch (format) {
               case REFERENCED -> matrix.getFloat(i, j) / 20e-6F; // Normalise by the 20 µPa reference pressure
               case UNREFERENCED -> matrix.getFloat(i, j);
            };
         }
      }

      return result;
   }

   // Method to extract a 1D float array from a matrix
   public static float[] extractFloatArray(Matrix matrix) {
      // A row or column vector gives rows*cols elements read by linear index; a 2D matrix is
      // flattened in column-major order.
      int numElements = matrix.getNumRows() * matrix.getNumCols();
      float[] result = new float[numElements];

      for (int i = 0; i < numElements; i++) {
         result[i] = matrix.getFloat(i);
      }

      return result;
   }

   // Method to extract a 1D int array from matrix
	public static int[] extractIntArray(Matrix matrix) {
		int numElements = matrix.getNumRows() * matrix.getNumCols();
		int[] result = new int[numElements];
	    
	    for (int i = 0; i < numElements; i++) {
	        // Linear index, so a matrix that is not a vector is flattened in column-major order.
	        result[i] = matrix.getInt(i);
	    }
	    
	    return result;
	}
	
	// Method to extract a single float value from a 1x1 matrix
	public static float extractFloat(Matrix matrix) {
		// A scalar must be exactly 1x1; an empty or vector field is rejected instead of silently
		// taking its first element.
		if (matrix.getNumRows() != 1 || matrix.getNumCols() != 1) {
	        throw new IllegalArgumentException("Matrix must be 1x1 to convert to single float value");
	    }
	    return matrix.getFloat(0, 0);
	}
	
	/**
     * Writes a complex matrix (MatrixStore<ComplexNumber>) into a MATLAB .mat file.
     * 
     * @param matrix The complex matrix (org.ojalgo.scalar.ComplexNumber) to be saved.
     * @param outputFilePath The output file path where the MATLAB file will be saved (e.g., "output.mat").
     * @throws IOException If the file cannot be created or written.
     */
	public static void saveComplexMatrixToMatlab(org.ojalgo.matrix.store.MatrixStore<ComplexNumber> matrix, String outputFilePath) throws IOException {
        // Convert ojAlgo MatrixStore<ComplexNumber> to a MATLAB Matrix
        Matrix matlabMatrix = convertToMatlabMatrix(matrix);

        // Create a new MAT file
        Mat5File matFile = Mat5.newMatFile();

        // Add the MATLAB matrix to the MAT file under the variable name "TF"
        matFile.addArray("TF", matlabMatrix);

        // Write the MAT file to the specified file path
        try (Sink sink = Sinks.newStreamingFile(outputFilePath)) {
            // The sink is closed on return, including when writing throws.
            matFile.writeTo(sink);
        }
    }

    /**
     * Converts a complex matrix (MatrixStore<ComplexNumber>) to a MATLAB Matrix (us.hebi.matlab.mat.types.Matrix).
     * 
     * @param matrix The input complex matrix from ojAlgo.
     * @return A MATLAB-compatible complex matrix.
     */
	public static Matrix convertToMatlabMatrix(MatrixStore<ComplexNumber> matrix) {
        // Counts are narrowed from long to int; sizes above Integer.MAX_VALUE would wrap.
        int rows = (int) matrix.countRows();
        int cols = (int) matrix.countColumns();

        // Create a MATLAB matrix with the specified dimensions (complex)
        Matrix matrixOutput = Mat5.newComplex(rows, cols);

        // Populate the MATLAB matrix with the real and imaginary parts from MatrixStore<ComplexNumber>
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                ComplexNumber value = matrix.get(r, c);  // Obtain the complex number at (r, c)
                matrixOutput.setDouble(new int[]{r, c}, value.getReal());      // Set real part
                matrixOutput.setImaginaryDouble(new int[]{r, c}, value.getImaginary());  // Set imaginary part
            }
        }

        return matrixOutput;
    }
}
