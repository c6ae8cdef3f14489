package com.evberen.d3.model.project.spl;

import com.evberen.common.utils.math.ComplexMatrix;
import com.evberen.d3.model.project.spl.calc.SPLCalcBatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Takes out the parts from the SPLModel which belong to the desired ranges for a certain item of the SPLModel.
 */
public class ReceiverPointExtractor {

  /**
   * Extracts all SPLReceiverPointBatches of a list of SPLCalcBatches which correspond to the face which is determined by the receiver point range
   * given by the indices startIndex and endIndex.
   *
   * @param recPointBatches
   *          a list of SPLReceiverPointBatches
   * @param startIndex
   *          a start index which determines one border of the receiver point range of the respective face
   * @param endIndex
   *          an end index which determines the other border of the receiver point range of the respective face
   * @return a list of SPLReceiverPointBatches which correspond to the face which is determined by the receiver point range given by the param indices
   *         startIndex and endIndex
   */
  public static List<SPLCalcBatch> extractReceiverPointBatches(List<SPLCalcBatch> recPointBatches, int startIndex, int endIndex) {
    // The range is half-open: startIndex is included, endIndex is not. Null or empty batch lists
    // and reversed or negative bounds are rejected rather than returning an empty list.
    if (startIndex < 0 || endIndex < startIndex || recPointBatches == null || recPointBatches.isEmpty()) {
      throw new IllegalArgumentException("Invalid input parameters");
    }

    List<SPLCalcBatch> result = new ArrayList<>();
    int currentIndex = 0;

    for (SPLCalcBatch batch : recPointBatches) {
      int batchSize = batch.getReceiverPoints().size();
      int nextIndex = currentIndex + batchSize;

      // A batch is kept when its global span [currentIndex, nextIndex) overlaps [startIndex,
      // endIndex). With batch sizes 4, 4, 4 and range 3..9, the first batch (0..4), second (4..8)
      // and third (8..12) all overlap.
      if (currentIndex < endIndex && nextIndex > startIndex) {
        result.add(batch);
      }

      currentIndex = nextIndex;

      // Batches after the one reaching endIndex cannot overlap, so the scan stops early. A range
      // with startIndex equal to endIndex yields nothing.
      if (currentIndex >= endIndex) {
        break;
      }
    }

    return result;
  }

  public static List<ReceiverPoint> extractReceiverPoints(List<SPLCalcBatch> recPointBatches, int startIndex, int endIndex) {
    // subList gives views backed by each batch's receiver point list, not copies.
    return extractSPLCalcBatchItems(recPointBatches, startIndex, endIndex,
        (batch, batchStartIndex, batchEndIndex) -> batch.getReceiverPoints().subList(batchStartIndex, batchEndIndex));
  }

  public static float[] extractSpl(List<SPLCalcBatch> recPointBatches, int startIndex, int endIndex) {
    // extract a float array
    List<Float> resultList = extractSPLCalcBatchItems(recPointBatches, startIndex, endIndex, (batch, batchStartIndex, batchEndIndex) -> {
      // The SPL array of a batch is indexed like its receiver points, so the same local bounds
      // apply.
      float[] floatArray = Arrays.copyOfRange(batch.getSpl(), batchStartIndex, batchEndIndex);
      // Convert float array to List<Float> using Java 8 streams
      return IntStream.range(0, floatArray.length).mapToObj(index -> floatArray[index]).collect(Collectors.toList());
    });
    // Convert List<Float> to float[]
    float[] resultArray = new float[resultList.size()];
    // Unboxes element by element because a List<Float> cannot be turned into a float[] directly.
    for (int i = 0; i < resultList.size(); i++) {
      resultArray[i] = resultList.get(i);
    }
    return resultArray;
  }

  /**
   * return null, when the SPLCalcBatches of the range don't have a complex pressure sum!
   */
  public static ComplexMatrix extractComplexPressureSum(List<SPLCalcBatch> recPointBatches, int startIndex, int endIndex) {
    // check whether all SPLCalcBatches in the range have a complex pressureSum part. If not, return null.
    for (SPLCalcBatch batch : extractReceiverPointBatches(recPointBatches, startIndex, endIndex)) {
      // Checked up front so a partly filled result is never built. Any single batch without the
      // data makes the whole range return null.
      if (!batch.hasComplexPressureSum()) {
        return null;
      }
    }
    // Extract a list of ComplexMatrix objects
    List<ComplexMatrix> resultList = extractSPLCalcBatchItems(recPointBatches, startIndex, endIndex, (batch, batchStartIndex, batchEndIndex) -> {
      // Rows of the pressure matrix are indexed per receiver point; only row references are
      // copied, the inner float arrays are shared with the batch.
      float[][] realPart = Arrays.copyOfRange(batch.getComplexPressureSum().getReal(), batchStartIndex, batchEndIndex);
      float[][] imagPart = Arrays.copyOfRange(batch.getComplexPressureSum().getImag(), batchStartIndex, batchEndIndex);
      ComplexMatrix complexMatrix = new ComplexMatrix(realPart, imagPart);
      return Collections.singletonList(complexMatrix);
    });

    // Concatenate the extracted ComplexMatrix objects into a single ComplexMatrix
    int totalLen = resultList.stream().mapToInt(matrix -> matrix.getImag().length).sum();
    float[][] realArray = new float[totalLen][];
    float[][] imagArray = new float[totalLen][];

    int currentIndex = 0;
    for (ComplexMatrix complexMatrix : resultList) {
      int len = complexMatrix.getImag().length;
      System.arraycopy(complexMatrix.getReal(), 0, realArray, currentIndex, len);
      System.arraycopy(complexMatrix.getImag(), 0, imagArray, currentIndex, len);
      currentIndex += len;
    }

    return new ComplexMatrix(realArray, imagArray);
  }

  /**
   * Extracts a list of extracted items from a list of SPLCalcBatches which correspond to the face which is determined by the receiver point range given
   * by the indices startIndex and endIndex.
   *
   * @param recPointBatches
   *          a list of SPLReceiverPointBatches
   * @param startIndex
   *          a start index which determines one border of the receiver point range of the respective face
   * @param endIndex
   *          an end index which determines the other border of the receiver point range of the respective face
   * @param batchItemExtractor
   *          a functional interface instance which creates and returns a List of extracted items from the SPLCalcBatch which is respectively examined.
   * @return a list of extracted items from a list of SPLReceiverPointBatches which correspond to the face which is determined by the receiver point
   *         range given by the param indices startIndex and endIndex
   *
   *         Example of use:
   *
   *         List<ReceiverPoint> extractedItems = extractSPLCalcBatchItems(recPointBatches, startIndex, endIndex, (batch, batchStartIndex, batchEndIndex)
   *         -> batch.getReceiverPoints().subList(batchStartIndex, batchEndIndex));
   */
  public static <T> List<T> extractSPLCalcBatchItems(List<SPLCalcBatch> recPointBatches, int startIndex, int endIndex,
      BatchItemExtractor<T> batchItemExtractor) {
    if (startIndex < 0 || endIndex < startIndex || recPointBatches == null || recPointBatches.isEmpty()) {
      throw new IllegalArgumentException("Invalid input parameters");
    }

    List<T> result = new ArrayList<>();
    int currentIndex = 0;

    for (SPLCalcBatch batch : recPointBatches) {
      List<ReceiverPoint> points = batch.getReceiverPoints();
      int batchSize = points.size();
      int nextIndex = currentIndex + batchSize;

      if (currentIndex < endIndex && nextIndex > startIndex) {
        // These convert global indices to batch-local ones. For a batch at 4..8 and range 3..9,
        // batchStartIndex is max(0, -1) = 0 and batchEndIndex is min(4, 5) = 4, so the whole batch
        // is taken.
        int batchStartIndex = Math.max(0, startIndex - currentIndex);
        int batchEndIndex = Math.min(batchSize, endIndex - currentIndex);
        // Results are appended in batch order, so item i of the result corresponds to global
        // receiver point startIndex + i when the batches cover the range.
        result.addAll(batchItemExtractor.extract(batch, batchStartIndex, batchEndIndex));
      }

      currentIndex = nextIndex;

      if (currentIndex >= endIndex) {
        break;
      }
    }

    return result;
  }

  // Functional interface for the batch item extractor
  public interface BatchItemExtractor<T> {
    /**
     * batchEndIndex is exclusive and both bounds lie within 0..batch size.
     */
    List<T> extract(SPLCalcBatch batch, int batchStartIndex, int batchEndIndex);
  }
}
