/*
 * Writes intermediate SPL results to CSV files for debugging. Every dump method first checks
 * isDumpEnabled and returns without doing anything while dataDumpDir is null, so setDataDumpDir
 * must be called before any output appears. prepareProjectDumpDir only creates and returns a
 * directory; it does not set the field. Complex data is split into separate real and imaginary
 * files. File names are built from a prefix letter and the batch, face and speaker ids.
 * IOExceptions are logged rather than rethrown, so dumping never interrupts the caller with
 * checked exceptions.
 */
package com.evberen.d3.core.soundpressure.utils;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.common.utils.math.ComplexSpacialArray;
import com.evberen.d3.model.project.Project;
import com.evberen.d3.model.project.spl.ReceiverPoint;
import com.evberen.d3.model.project.utils.wrappers.ProjectWrapper;
import com.evberen.d3.model.project.venue.shell.Face;
import com.evberen.d3.model.services.ProjectModelService;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Debug utilities for dumping intermediate data of SPL processing to CSV files.
 * <p>
 * Dumping is only active while a data dump directory is set.
 * </p>
 */
public class SplDebugService {

  private static final Logger LOGGER = LoggerFactory.getLogger(SplDebugService.class);
  /**
   * Named logger that receives the timing messages at debug level.
   */
  private static final Logger PROFILE_LOGGER = LoggerFactory.getLogger("ProfileLogger");

  /**
   * Field-injected; only prepareProjectDumpDir uses it.
   */
  @Inject
  private ProjectModelService projectModelService;

  /**
   * Null disables every dump method.
   */
  private File dataDumpDir;

  public File getDataDumpDir() {
    return dataDumpDir;
  }

  public void setDataDumpDir(File dataDumpDir) {
    this.dataDumpDir = dataDumpDir;
  }

  /**
   * Builds <home>/display3/spl-debug/<projectName>--HH-mm-ss. For example, project "Hall" at
   * 14:05:09 gives "Hall--14-05-09". The name holds no date and only second resolution, so an
   * existing directory with that name is reused rather than replaced.
   */
  public File prepareProjectDumpDir() {
    final Project project = projectModelService.getProject();
    final Path outputRootDirPath = Path.of(System.getProperty("user.home"), "display3", "spl-debug");

    final ProjectWrapper wrapper = new ProjectWrapper(project);
    final String projectName = wrapper.getProjectName();
    // Locale.ROOT keeps the digits in the name independent of the system locale.
    final SimpleDateFormat format = new SimpleDateFormat("HH-mm-ss", Locale.ROOT);
    final String timestamp = format.format(new Date());
    final String folderName = projectName + "--" + timestamp;
    final Path projectDir = outputRootDirPath.resolve(folderName);
    final File result = projectDir.toFile();
    if (!result.exists()) {
      result.mkdirs();
    }
    return result;
  }

  /**
   * The casts assume a two-dimensional array; any other shape throws ClassCastException, which the
   * IOException handler does not catch. Batch 3 and speaker 12 give
   * "b3-s12-cmplx-pressure-real.csv".
   */
  public void dumpCmplxPressure(long speakerId, int batchId, MWNumericArray complexPressureMatrix) {
    if (!isDumpEnabled()) return;
    try {
      final long startTime = System.currentTimeMillis();
      final FileWriter realTargetFile = createFileWriter("b", speakerId, batchId, "cmplx-pressure-real.csv");
      final FileWriter imagTargetFile = createFileWriter("b", speakerId, batchId, "cmplx-pressure-imag.csv");

      saveMatrix(realTargetFile, (float[][]) complexPressureMatrix.toFloatArray());
      saveMatrix(imagTargetFile, (float[][]) complexPressureMatrix.toImagFloatArray());
      realTargetFile.close();
      imagTargetFile.close();
      final long endTime = System.currentTimeMillis();
      PROFILE_LOGGER.debug("[SPL] Complex Pressure dumped in {} ms", endTime - startTime);
    } catch (IOException e) {
      LOGGER.error("Failed to write SPL data dump!!!", e);
    }
  }

  /**
   * Per-batch variant with no speaker id, giving names such as "b3-cmplx-pressure-real.csv".
   */
  public void dumpCmplxPressure(int batchId, ComplexSpacialArray complexPressure) {
    if (!isDumpEnabled()) return;
    try {
      final FileWriter realTargetFile = createFileWriter("b", batchId, "cmplx-pressure-real.csv");
      final FileWriter imagTargetFile = createFileWriter("b", batchId, "cmplx-pressure-imag.csv");

      saveArray(realTargetFile, complexPressure.getRealArray());
      saveArray(imagTargetFile, complexPressure.getImagArray());
      realTargetFile.close();
      imagTargetFile.close();
    } catch (IOException e) {
      LOGGER.error("Failed to write SPL data dump!!!", e);
    }
  }

  /**
   * The face id fills the "b" slot of the name, so face 5 and speaker 12 give
   * "b5-s12-filter-cmplx-pressure-real.csv". saveMatrices handles its own IOExceptions, so write
   * failures there do not reach the handler below.
   */
  public void dumpFilterCmplxPressure(long speakerId, long faceId, MWNumericArray filteredComplexPressureArray) {
    if (!isDumpEnabled()) return;
    try {
      final FileWriter realTargetFile = createFileWriter("b", speakerId, faceId, "filter-cmplx-pressure-real.csv");
      final FileWriter imagTargetFile = createFileWriter("b", speakerId, faceId, "filter-cmplx-pressure-imag.csv");

      saveMatrices(realTargetFile, (float[][][]) filteredComplexPressureArray.toFloatArray());
      saveMatrices(imagTargetFile, (float[][][]) filteredComplexPressureArray.toImagFloatArray());
      realTargetFile.close();
      imagTargetFile.close();
    } catch (IOException e) {
      LOGGER.error("Failed to write SPL data dump!!!", e);
    }
  }

  /**
   * The profile message reads getReal()[0], so an empty real matrix throws
   * ArrayIndexOutOfBoundsException after the files are written.
   */
  public void dumpCmplxPressureSum(long batchId, ComplexMatrix facePressureSum) {
    if (!isDumpEnabled()) return;
    try {
      long startTime = System.currentTimeMillis();
      final FileWriter realTargetFile = createFileWriter("b", batchId, "summed-pressure-real.csv");
      final FileWriter imagTargetFile = createFileWriter("b", batchId, "summed-pressure-imag.csv");

      saveMatrix(realTargetFile, facePressureSum.getReal());
      saveMatrix(imagTargetFile, facePressureSum.getImag());
      realTargetFile.close();
      imagTargetFile.close();
      final long endTime = System.currentTimeMillis();
      PROFILE_LOGGER.debug("[SPL] Dumped Complex Pressure Sum for batch ID {} " +
          "with ComplexMatrix of dimensions [{}, {}] in {} ms", batchId,
          facePressureSum.getReal().length, facePressureSum.getReal()[0].length, endTime - startTime);
    } catch (IOException e) {
      LOGGER.error("Failed to write SPL data dump!!!", e);
    }
  }

  /**
   * getFloatData returns the values flattened, so the whole array lands on a single line with no
   * trailing line break.
   */
  public void dumpTotalPressure(long batchId, MWNumericArray totalPressureArray) {
    if (!isDumpEnabled()) return;
    try {
      final FileWriter realTargetFile = createFileWriter("b", batchId, "total-pressure.csv");
      saveArray(realTargetFile, totalPressureArray.getFloatData());
      realTargetFile.close();
    } catch (IOException e) {
      LOGGER.error("Failed to write SPL data dump!!!", e);
    }
  }

  /**
   * The "f" prefix keeps per-face results apart from per-batch files that use the same data name.
   */
  public void dumpSplResult(long faceId, float[] result) {
    if (!isDumpEnabled()) return;
    try {
      final FileWriter realTargetFile = createFileWriter("f", faceId, "total-pressure.csv");
      saveArray(realTargetFile, result);
      realTargetFile.close();
    } catch (IOException e) {
      LOGGER.error("Failed to write SPL data dump!!!", e);
    }
  }

  /**
   * Writes one CSV line per receiver point, because the double overload of saveArray ends each
   * array with CRLF.
   */
  public void dumpVenueFaceMeshes(Face venueFace, List<ReceiverPoint> receiverPoints) {
    if (!isDumpEnabled()) return;
    try {
      final FileWriter targetFile = createFileWriter("f", venueFace.getId(), "meshes.csv");
      for (ReceiverPoint receiverPoint : receiverPoints) {
        double[] coords = receiverPoint.getCoords();
        saveArray(targetFile, coords);
      }
      targetFile.close();
    } catch (IOException e) {
      LOGGER.error("Failed to write SPL data meshes dump!!!", e);
    }
  }

  /**
   * The face or batch id comes before the speaker id in the name, although the parameter order is
   * the reverse.
   */
  private FileWriter createFileWriter(String prefix, long speakerId, long faceId, String dataName) throws IOException {
    final String fileName = String.format(Locale.ROOT, "%s%d-s%d-%s", prefix, faceId, speakerId, dataName);
    final File targetFile = new File(dataDumpDir, fileName);
    final String result = targetFile.getAbsolutePath();
    // FileWriter truncates any existing file with the same name and uses the platform default
    // charset.
    return new FileWriter(result);
  }

  private FileWriter createFileWriter(String prefix, long faceId, String dataName) throws IOException {
    final String fileName = String.format(Locale.ROOT, "%s%d-%s", prefix, faceId, dataName);
    final File targetFile = new File(dataDumpDir, fileName);
    final String result = targetFile.getAbsolutePath();
    return new FileWriter(result);
  }

  private boolean isDumpEnabled() {
    return dataDumpDir != null;
  }

  /**
   * Writes each matrix's rows in turn, then a single "--" line after the last matrix rather than
   * between them.
   */
  private static void saveMatrices(FileWriter writer, float[][][] matrices) {
    try {
      for (float[][] matrix : matrices) {
        saveMatrix(writer, matrix);
      }
      writer.write("--\r\n");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static void saveMatrix(FileWriter writer, float[][] matrix) throws IOException {
    for (float[] array : matrix) {
      saveArray(writer, array);
      writer.write("\r\n");
    }
  }

  /**
   * Writes no line terminator, so callers that need rows add CRLF themselves; {1.0f, 0.25f}
   * becomes "1.0,0.25", and an empty array writes nothing.
   */
  private static void saveArray(FileWriter writer, float[] array) throws IOException {
    for (int i = 0; i < array.length; i++) {
      final float value = array[i];
      writer.write(Float.toString(value));
      if (i < array.length - 1) {
        writer.write(",");
      }
    }
  }

  /**
   * Unlike the float overload, this uses %f with six decimals and ends the line itself: {1.5, 2}
   * becomes "1.500000,2.000000\r\n", and values below 5e-7 print as zero.
   */
  private static void saveArray(FileWriter writer, double[] array) throws IOException {
    for (int i = 0; i < array.length; i++) {
      final double value = array[i];
      writer.write(String.format(Locale.ROOT, "%f", value));
      if (i < array.length - 1) {
        writer.write(",");
      }
    }
    writer.write("\r\n");
  }
}
