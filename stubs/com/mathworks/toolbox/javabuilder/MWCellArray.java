// Stand-in for com.mathworks.toolbox.javabuilder.MWCellArray of the MATLAB Runtime Java API, which
// can't be had here. A MATLAB cell array: each cell holds its own array handle or is empty. getCell
// gives a handle of the cell's array (null for an empty cell), get gives the cell's value as plain
// Java data (e.g. double[][] for a double matrix, String for a char row).
package com.mathworks.toolbox.javabuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MWCellArray extends MWArray {

    private MWArray[] cells;

    public MWCellArray(int rows, int cols) {
        this(new int[]{rows, cols});
    }

    public MWCellArray(int[] dims) {
        super(dims);
        this.cells = new MWArray[numberOfElements()];
    }

    /** Stores a handle of its own of the value (an MWArray, or Java data converted as MATLAB does). */
    public void set(int index, Object value) {
        int offset = offset(index);
        MWArray old = cells[offset];
        cells[offset] = fromJava(value);
        if (old != null) {
            old.dispose();
        }
    }

    public MWArray getCell(int index) {
        MWArray cell = cells[offset(index)];
        return cell == null ? null : cell.sharedCopy();
    }

    @Override
    public Object get(int index) {
        MWArray cell = cells[offset(index)];
        return cell == null ? null : cell.toJava();
    }

    /** The cells in column-major order (0-based list), empty cells as null. */
    public List<MWArray> asList() {
        checkLive();
        List<MWArray> list = new ArrayList<>(cells.length);
        for (MWArray cell : cells) {
            list.add(cell == null ? null : cell.sharedCopy());
        }
        return Collections.unmodifiableList(list);
    }

    public List<MWArray> exportCells() {
        return asList();
    }

    @Override
    public Object getData() {
        checkLive();
        Object[] values = new Object[cells.length];
        for (int i = 0; i < cells.length; i++) {
            values[i] = cells[i] == null ? null : cells[i].toJava();
        }
        return values;
    }

    @Override
    public String toString() {
        checkLive();
        return "{" + sizeText() + " cell}";
    }

    @Override
    void release() {
        for (MWArray cell : cells) {
            disposeArray(cell);
        }
        cells = null;
    }

    @Override
    MWArray sharedCopy() {
        checkLive();
        MWCellArray copy = new MWCellArray(getDimensions());
        for (int i = 0; i < cells.length; i++) {
            copy.cells[i] = cells[i] == null ? null : cells[i].sharedCopy();
        }
        return copy;
    }

    @Override
    Object toJava() {
        return sharedCopy();
    }
}
