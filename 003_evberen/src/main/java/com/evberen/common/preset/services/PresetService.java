package com.evberen.common.preset.services;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.FIRFilter;
import com.evberen.common.model.filters.linea.base.LineaFIRSampleRate;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.common.preset.utils.FilterPresetWrapper;
import com.evberen.common.preset.xsd.ChannelPreset;
import com.evberen.common.preset.xsd.Preset;
import com.evberen.common.preset.xsd.sfi.FIR;
import com.evberen.common.speaker.library.services.filter.FilterConversionService;
import com.evberen.common.speaker.library.xsd.filter.FilterContainer;
import com.evberen.common.utils.exceptions.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes filter presets (see Preset) and FIR design files (see FIR), and converts
 * between presets and LINEA filter sets. Loading and applying FIR files needs no injection.
 */
public class PresetService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PresetService.class);

    @Inject
    private FilterConversionService filterConversionService;

    /**
     * Reads a preset; returns null (and logs why) when the stream holds no readable preset.
     */
    public Preset loadPreset(InputStream in) {
        try {
            // The context is cached per class in XmlConverterService; the unmarshaller is made per
            // call.
            return (Preset) XmlConverterService.context(Preset.class).createUnmarshaller().unmarshal(in);
        } catch (JAXBException | ClassCastException e) {
            LOGGER.error("Cannot read preset", e);
            // Callers must handle null; nothing is thrown for unreadable input.
            return null;
        }
    }

    public byte[] savePresetToByteArray(Preset preset) throws ValidationException {
        try {
            Marshaller marshaller = XmlConverterService.context(Preset.class).createMarshaller();
            // UTF-8 is set explicitly; the output is not formatted.
            marshaller.setProperty(Marshaller.JAXB_ENCODING, StandardCharsets.UTF_8.name());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(preset, out);
            return out.toByteArray();
        } catch (JAXBException e) {
            throw new ValidationException("Cannot write preset '" + preset.getName() + "': " + e.getMessage(), e);
        }
    }

    /**
     * A preset of the given name with one channel per filter set (named as the set), in order.
     */
    public Preset convertFilterSetListToPreset(String name, List<FilterSet> filterSets) {
        Preset preset = new Preset();
        preset.setName(name);
        // Channels is set even for an empty list, so getChannels() of the result is never null.
        preset.setChannels(new Preset.Channels());
        for (FilterSet filterSet : filterSets) {
            ChannelPreset channel = new ChannelPreset();
            channel.setName(filterSet.getName());
            for (Filter filter : filterSet.getFilters()) {
                // Uses the injected conversion service, unlike loadSFI and applySFI.
                channel.getFilters().add(filterConversionService.convertToFilterType(filter));
            }
            preset.getChannels().getChannel().add(channel);
        }
        return preset;
    }

    /**
     * Converts the filters of a preset channel into LINEA filters, in order. When types is not
     * null, only filters of these types are converted.
     */
    public List<FilterPresetWrapper> convertFilterPresets(ChannelPreset channel, Collection<LineaFilterType> types) {
        List<FilterPresetWrapper> result = new ArrayList<>();
        for (FilterContainer.FilterType filterPreset : channel.getFilters()) {
            // Every filter is converted before the type check; an empty types collection keeps
            // none, null keeps all.
            Filter filter = filterConversionService.convertToLineaFilter(filterPreset);
            if (types == null || types.contains(filter.getType())) {
                result.add(new FilterPresetWrapper(filterPreset, filter));
            }
        }
        return result;
    }

    /**
     * Reads an FIR design file.
     *
     * @throws ValidationException when the file cannot be read
     */
    public FIR loadSFI(File sfiFile) {
        try {
            return (FIR) XmlConverterService.context(FIR.class).createUnmarshaller().unmarshal(sfiFile);
        } catch (JAXBException | ClassCastException e) {
            // ValidationException is unchecked, so loadSFI need not declare it.
            throw new ValidationException("Cannot read FIR file " + sfiFile.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Sets the coefficients, length and sample rate of the FIR design on an FIR filter.
     *
     * @throws ValidationException when the filter is not an FIR filter or the design does not fit
     *         it (no taps, more taps than an FIR filter takes, a tap count other than declared, or a sample rate
     *         the filter does not support); the filter is then unchanged
     */
    public void applySFI(FIR fir, Filter filter) throws ValidationException {
        if (filter.getType() != LineaFilterType.FIR) {
            throw new ValidationException("Filter " + filter.getName() + " is not an FIR filter");
        }
        // All checks come before the first setValue, so a rejected design leaves the filter as it
        // was.
        float[] coefficients = fir.getCoefficients();
        if (coefficients == null || coefficients.length == 0) {
            throw new ValidationException("The FIR file holds no coefficients");
        }
        if (coefficients.length > FIRFilter.TAPS_MAX_LENGTH) {
            throw new ValidationException("The FIR file holds " + coefficients.length + " coefficients; at most "
                    + FIRFilter.TAPS_MAX_LENGTH + " are supported");
        }
        // The declared length is optional; when present it is compared as a number after unboxing.
        if (fir.getLength() != null && fir.getLength() != coefficients.length) {
            throw new ValidationException("The FIR file declares " + fir.getLength() + " taps but holds "
                    + coefficients.length + " coefficients");
        }
        // A null result is treated as an unsupported rate.
        LineaFIRSampleRate sampleRate = LineaFIRSampleRate.get(fir.getSampleRate());
        if (sampleRate == null) {
            throw new ValidationException("Unsupported FIR sample rate " + fir.getSampleRate() + " Hz");
        }
        // The clone keeps the filter from sharing its array with the FIR object.
        filter.setValue(LineaFilterParameter.COEFFICIENTS, coefficients.clone());
        // The length is taken from the array, which the check above made equal to any declared
        // length.
        filter.setValue(LineaFilterParameter.LENGTH, coefficients.length);
        filter.setValue(LineaFilterParameter.SAMPLE_RATE, sampleRate);
    }
}
