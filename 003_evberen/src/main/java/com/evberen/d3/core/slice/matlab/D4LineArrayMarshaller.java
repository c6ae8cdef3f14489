/*
 * Converts a D4LineArrayInput into the D3LineArray structure that is sent to Matlab or saved in
 * snapshots. Both public entry points share one private marshal, which differs only in whether
 * stacked cabinets are reversed. Numbers become space-separated strings through d. Per-cabinet
 * splay and input config indices are flattened into one string each across all box types, and the
 * EQ optimiser model becomes a fixed ElementalGroups plus SliceInverse processor block.
 */
package com.evberen.d3.core.slice.matlab;

import com.google.common.collect.Lists;
import com.evberen.common.preset.xsd.slice.linearray.BoxResolutionType;
import com.evberen.common.preset.xsd.slice.linearray.D3LineArray;
import com.evberen.common.preset.xsd.slice.linearray.ElemGroupsDataType;
import com.evberen.common.preset.xsd.slice.linearray.ElemGroupsType;
import com.evberen.common.preset.xsd.slice.linearray.EnvironmentType;
import com.evberen.common.preset.xsd.slice.linearray.ProcessorsType;
import com.evberen.common.preset.xsd.slice.linearray.SliceOptimDataType;
import com.evberen.common.preset.xsd.slice.linearray.SliceOptimType;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4Environment;
import com.evberen.d3.model.project.venue.slice.d4.eqoptimiser.D4EqOptimiserModel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.StringJoiner;

/**
 * Marshals a {@link D4LineArrayInput} into a {@link D3LineArray} for Matlab.
 */
public final class D4LineArrayMarshaller {

    static final String ELEM_GROUPS_TYPE = "ElementalGroups";
    static final String SLICE_OPTIM_TYPE = "SliceInverse";

    private D4LineArrayMarshaller() {}

    /**
     * Marshal a {@link D4LineArrayInput} into a {@link D3LineArray}.
     * For stacked arrays, cabinet angle/input config entries are emitted in reverse order for Matlab.
     * 
     * @param input snapshot of current d4 slice model
     */
    public static D3LineArray marshal(D4LineArrayInput input) {
        return marshal(input, true);
    }

    /**
     * Marshal a {@link D4LineArrayInput} into a {@link D3LineArray} for snapshot saving.
     * Cabinet entries keep their connection order.
     * 
     * @param input snapshot of current d4 slice model
     */
    public static D3LineArray marshalForSnapshot(D4LineArrayInput input) {
        return marshal(input, false);
    }
    
    private static D3LineArray marshal(D4LineArrayInput input, boolean matlabOrder) {
        D3LineArray la = new D3LineArray();
        la.setProdName(input.prodName());
        // Example: position 1.50, 2, 12.0 becomes "1.5 2 12"; the rotation always has 0 as its
        // first component, followed by tilt and turn.
        la.setPosition(d(input.posX()) + " " + d(input.posY()) + " " + d(input.posZ()));
        la.setRotation("0 " + d(input.tilt()) + " " + d(input.turn()));
        la.setDeploymentName(input.deploymentName());

        StringJoiner splayJoiner = new StringJoiner(" ");
        StringJoiner inputConfigJoiner = new StringJoiner(" ");

        for (D4LineArrayInput.BoxTypeInfo bt : input.boxTypes()) {
            la.getBoxTypeNames().add(bt.name());
            la.getNumBoxes().add(bt.count());
            // Reversal applies only within each box type, not to the order of box types: stacked
            // types A with cabinets a1, a2 and B with b1 emit "a2 a1 b1". Lists.reverse returns a
            // reversed view, so the input list itself is left untouched.
            List<D4LineArrayInput.CabinetInfo> cabinets = (matlabOrder && input.stack())
                    ? Lists.reverse(bt.cabinets())
                    : bt.cabinets();
            for (D4LineArrayInput.CabinetInfo cab : cabinets) {
                splayJoiner.add(String.valueOf(cab.splayPinIndex()));
                inputConfigJoiner.add(String.valueOf(cab.inputConfigIndex()));
            }
        }

        la.setFrameName(input.frameName());

        // A null transition list leaves the target list empty instead of failing.
        if (input.transitionFrameNames() != null) {
            la.getTransitionFrameNames().addAll(input.transitionFrameNames());
        }

        // With no cabinets, both joiners yield an empty string.
        la.setSplayPinIndices(splayJoiner.toString());
        la.setIInputConfig(inputConfigJoiner.toString());

        la.setProcessors(buildProcessors(input.eqOptimiser()));

        return la;
    }

    private static ProcessorsType buildProcessors(D4EqOptimiserModel eq) {
        ProcessorsType proc = new ProcessorsType();

        ElemGroupsType eg = new ElemGroupsType();
        eg.setType(ELEM_GROUPS_TYPE);
        ElemGroupsDataType egd = new ElemGroupsDataType();
        BoxResolutionType br = new BoxResolutionType();
        // Box resolution, and later the tap count, are converted to BigInteger as the schema type
        // requires.
        br.setNumBoxes(BigInteger.valueOf(eq.getBoxResolution()));

        egd.setBoxResolution(br);
        eg.setData(egd);
        proc.setElemGroups(eg);

        SliceOptimType so = new SliceOptimType();
        so.setType(SLICE_OPTIM_TYPE);
        SliceOptimDataType sod = new SliceOptimDataType();

        // The inverse bandwidth array needs at least two entries; only the first two are written,
        // separated by a space.
        double[] bw = eq.getInvBandwidth();
        sod.setInvBandwidth(d(bw[0]) + " " + d(bw[1]));

        sod.setAudTargetGain(eq.getAudTargetGain());
        sod.setNonAudSpec(eq.getNonAudSpec());
        sod.setNonAudReduction(eq.getNonAudReduction());
        sod.setRegFilterType(eq.getRegFilterType());
        sod.setBeta(eq.getBeta());
        sod.setInverseMethod(eq.getInverseMethod());
        sod.setMaxThresholdGain(eq.getMaxThresholdGain());
        sod.setReBalanceLowShelfF(eq.getReBalanceLowShelfF());
        sod.setReBalanceLowShelfG(eq.getReBalanceLowShelfG());
        sod.setTargetFilterName(eq.getTargetFilterName());
        sod.setNTaps(BigInteger.valueOf(eq.getNTaps()));
        sod.setStartdB(eq.getStartdB());
        sod.setStopdB(eq.getStopdB());

        // The environment block is optional and is omitted when the model has none.
        D4Environment env = eq.getEnvironment();
        if (env != null) {
            EnvironmentType et = new EnvironmentType();
            et.setTemp(env.getTemperature());
            et.setAtmPress(env.getAtmosphericPressure());
            et.setRelHum(env.getRelativeHumidity());
            sod.setEnvironment(et);
        }

        so.setData(sod);
        proc.setSliceOptim(so);

        return proc;
    }
    
    /**
     * Formats without exponent or trailing zeros: 100.0 gives "100" and 0.250 gives "0.25". NaN or
     * infinite values make BigDecimal.valueOf throw NumberFormatException.
     */
    private static String d(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
