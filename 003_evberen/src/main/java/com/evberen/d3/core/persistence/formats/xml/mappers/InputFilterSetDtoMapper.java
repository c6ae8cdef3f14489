/*
 * Converts an input EQ filter chain to and from its JAXB DTO, storing everything as strings. Each
 * filter is written as its LineaFilterType name plus its display name, and each parameter as its
 * LineaFilterParameter name plus a text value. Loading builds each filter from
 * InputFilterSetFactory defaults and then overlays the stored values. The type of each default
 * value decides how the matching text is parsed. Unknown filter types, unknown or absent
 * parameters and unreadable values are logged and skipped, so a partly unreadable chain still
 * loads with defaults in place.
 */
package com.evberen.d3.core.persistence.formats.xml.mappers;

import com.evberen.common.model.filters.base.Filter;
import com.evberen.common.model.filters.base.FilterParameter;
import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.linea.base.LineaFilterParameter;
import com.evberen.common.model.filters.linea.base.LineaFilterShape;
import com.evberen.common.model.filters.linea.base.LineaFilterType;
import com.evberen.d3.model.persistence.dto.InputFilterParameterType;
import com.evberen.d3.model.persistence.dto.InputFilterSetType;
import com.evberen.d3.model.persistence.dto.InputFilterType;
import com.evberen.d3.model.project.soundsystem.input.InputFilterSetFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a {@link FilterSet} input EQ chain to and from its JAXB DTO. On restore, only the
 * parameters the filter carries are applied.
 */
public final class InputFilterSetDtoMapper {

  private static final Logger LOGGER = LoggerFactory.getLogger(InputFilterSetDtoMapper.class);

  /**
   * Only static methods exist, so the class is never instantiated.
   */
  private InputFilterSetDtoMapper() {
  }

  public static InputFilterSetType toDto(FilterSet filterSet) {
    if (filterSet == null) return null;

    InputFilterSetType dto = new InputFilterSetType();
    dto.setName(filterSet.getName());

    for (Filter filter : filterSet.getFilters()) {
      InputFilterType filterDto = new InputFilterType();
      // Filter types and parameters are cast to the Linea enums, so a filter using any other
      // implementation throws ClassCastException out of toDto.
      filterDto.setType(((LineaFilterType) filter.getType()).name());
      filterDto.setName(filter.getName());

      for (FilterParameter parameter : filter.getParameters()) {
        // An unsupported value type yields null, and that parameter is left out of the saved
        // filter. On load, the filter then keeps its default for it.
        String value = formatValue(filter.getValue(parameter));
        if (value == null) {
          LOGGER.warn("Input EQ: skipping parameter {} of filter '{}' — unsupported value type {}",
              parameter.getName(), filter.getName(), filter.getValue(parameter).getClass().getSimpleName());
          continue;
        }
        InputFilterParameterType parameterDto = new InputFilterParameterType();
        parameterDto.setName(((LineaFilterParameter) parameter).name());
        parameterDto.setValue(value);
        filterDto.getParameter().add(parameterDto);
      }

      dto.getFilter().add(filterDto);
    }

    return dto;
  }

  /**
   * Boxed numbers, booleans and strings go through String.valueOf, so Double 2.5 becomes "2.5" and
   * true becomes "true". Enums are stored by name(), which matches the valueOf lookup used on
   * load.
   */
  private static String formatValue(Object value) {
    if (value instanceof Double || value instanceof Boolean || value instanceof Integer
        || value instanceof Long || value instanceof Float || value instanceof String) {
      return String.valueOf(value);
    }
    if (value instanceof Enum<?> enumValue) {
      return enumValue.name();
    }
    return null;
  }

  /** @return the restored filter set, or null when the stored chain contained no usable filters */
  public static FilterSet fromDto(InputFilterSetType dto) {
    // An empty stored chain gives null, just as when every stored filter is skipped.
    if (dto == null || dto.getFilter().isEmpty()) return null;

    // Start from an empty set; filters are added from the stored chain.
    FilterSet set = InputFilterSetFactory.createEmpty(dto.getName());

    for (InputFilterType filterDto : dto.getFilter()) {
      LineaFilterType filterType = parseFilterType(filterDto.getType());
      if (filterType == null) continue;

      // newDefaultFilter returns null for types outside the input bank. Such filters are dropped
      // rather than built partially.
      Filter filter = InputFilterSetFactory.newDefaultFilter(filterType);
      if (filter == null) {
        LOGGER.warn("Input EQ: skipping filter '{}' — type {} is not part of the input bank",
            filterDto.getName(), filterType);
        continue;
      }
      // Prefer the canonical name for the type; fall back to the stored name.
      String canonicalName = InputFilterSetFactory.canonicalNameFor(filterType);
      filter.setName(canonicalName != null ? canonicalName : filterDto.getName());

      // Parameters are applied in stored order, so if a name appears twice, the later value wins.
      for (InputFilterParameterType parameterDto : filterDto.getParameter()) {
        applyParameter(filter, parameterDto);
      }

      set.addFilter(filter);
    }

    // Returns null when no filter survived, so callers see the same result for an empty chain and
    // a wholly unreadable one.
    return set.getFilters().isEmpty() ? null : set;
  }

  private static LineaFilterType parseFilterType(String name) {
    try {
      // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for a
      // null one. Both cases become null and the filter is skipped.
      return LineaFilterType.valueOf(name);
    } catch (IllegalArgumentException | NullPointerException e) {
      LOGGER.warn("Input EQ: skipping filter of unknown type '{}'", name);
      return null;
    }
  }

  private static void applyParameter(Filter filter, InputFilterParameterType parameterDto) {
    LineaFilterParameter parameter;
    try {
      parameter = LineaFilterParameter.valueOf(parameterDto.getName());
    } catch (IllegalArgumentException | NullPointerException e) {
      LOGGER.warn("Input EQ: skipping unknown parameter '{}' on filter '{}'", parameterDto.getName(), filter.getName());
      return;
    }

    // A stored value for a parameter the filter does not carry is ignored.
    if (!filter.hasValue(parameter)) {
      LOGGER.warn("Input EQ: filter '{}' ({}) does not carry parameter {} — ignoring stored value",
          filter.getName(), filter.getType(), parameter);
      return;
    }

    // The current default value serves as the type template for parsing the stored text.
    Object current = filter.getValue(parameter);
    Object parsed = parseValue(parameterDto.getValue(), current);
    if (parsed == null) {
      LOGGER.warn("Input EQ: could not read parameter {} of filter '{}' from '{}' — keeping default {}",
          parameter, filter.getName(), parameterDto.getValue(), current);
      return;
    }
    filter.setValue(parameter, parsed);
  }

  /**
   * NumberFormatException extends IllegalArgumentException, so bad numbers are caught here and the
   * default is kept. For example, the text "abc" against a Double template gives null.
   * Boolean.valueOf never throws: any text other than "true", ignoring case, gives false. A
   * template of any unlisted type returns null.
   */
  private static Object parseValue(String text, Object template) {
    if (text == null) return null;
    try {
      if (template instanceof Double) return Double.valueOf(text);
      if (template instanceof Boolean) return Boolean.valueOf(text);
      if (template instanceof Integer) return Integer.valueOf(text);
      if (template instanceof Long) return Long.valueOf(text);
      if (template instanceof Float) return Float.valueOf(text);
      if (template instanceof LineaFilterShape) return LineaFilterShape.valueOf(text);
      if (template instanceof String) return text;
      return null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
}
