/*
 * Routes a filter set to the matching MatlabFilterConversionService method, based on the set's
 * current type and the requested target type. Only MATLAB to LINEA and LINEA to MATLAB are
 * supported.
 */
package com.evberen.common.model.services.conversions;

import com.evberen.common.model.filters.base.FilterSet;
import com.evberen.common.model.filters.base.FilterSetType;
import com.evberen.common.utils.exceptions.ConversionException;

import javax.inject.Inject;

public class FilterConversionService {

  @Inject
  private MatlabFilterConversionService matlabFilterConversionService;

  public FilterSet convert(final FilterSet filterSet, final FilterSetType targetType) {
    // Any other pair throws ConversionException. This includes every LEGACY source and any request
    // to convert a set to its own type.
    return switch (filterSet.getFilterSetType()) {
      case MATLAB -> switch (targetType) {
        case LINEA -> matlabFilterConversionService.convertToLineaFilterSet(filterSet);
        default -> throw new ConversionException("Undefined filter set conversion from " + filterSet.getFilterSetType() + " to " + targetType);
      };
      case LINEA -> switch (targetType) {
        case MATLAB -> matlabFilterConversionService.convertToMatlabFilterSet(filterSet);
        default -> throw new ConversionException("Undefined filter set conversion from " + filterSet.getFilterSetType() + " to " + targetType);
      };
      case LEGACY -> throw new ConversionException("Undefined filter set conversion from " + filterSet.getFilterSetType() + " to " + targetType);
    };
  }

}
