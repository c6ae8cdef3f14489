/*
 * Checks a model object against a list of rules and gathers every failure into one result instead
 * of stopping at the first. For each rule it reads the named property by reflection. A null value
 * fails unless the rule allows null. Otherwise the rule's check type selects one helper, which
 * appends zero or more messages. Rules run in list order, so messages come out in that order, and
 * no rule sees another's outcome.
 */
package com.evberen.d3.model.project.venue.slice.d4.validation;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds only static methods; the private constructor prevents instances.
 */
public final class ValidationEngine {

  private ValidationEngine() {}

  /**
   * Each call builds a fresh result. With a null model it reports only "Model is null" and checks
   * no rule. A value that is null never reaches a type-specific check, so a nullable rule on an
   * absent field simply passes.
   */
  public static ValidationResult validate(Object model, List<ValidationRule> rules) {
    if (model == null) {
      return ValidationResult.builder().addError("Model is null").build();
    }

    ValidationResult.Builder result = ValidationResult.builder();

    for (ValidationRule rule : rules) {
      // A path that cannot be resolved also yields null here, so a misspelled field name shows up
      // as "is null" rather than as a lookup failure.
      Object value = getFieldValue(model, rule.getFieldName());

      if (value == null) {
        if (!rule.isNullable()) {
          result.addError(formatError(rule, "is null"));
        }
        // Skipping here means every helper below may assume a non-null value, which lets them call
        // value.getClass() freely.
        continue;
      }

      // If a helper finds the setting it needs missing on the rule (no expected type, no bounds,
      // no custom function), it adds nothing.
      switch (rule.getCheckType()) {
        case TYPE:
          validateType(result, rule, value);
          break;
        case FINITE:
          validateFinite(result, rule, value);
          break;
        case RANGE:
          validateRange(result, rule, value);
          break;
        case ARRAY:
          validateArray(result, rule, value);
          break;
        case OBJECT:
          validateObject(result, rule, value);
          break;
        case CONSISTENCY:
          validateConsistency(result, rule, value);
          break;
        case COMPARE:
          validateCompare(result, rule, value);
          break;
        case CUSTOM:
          validateCustom(result, rule, value);
          break;
      }
    }

    return result.build();
  }

  private static void validateType(ValidationResult.Builder result, ValidationRule rule, Object value) {
    if (rule.getExpectedType() != null) {
      // isInstance also accepts subclasses and implementing classes, so an ArrayList value passes
      // an expected type of List.
      if (!rule.getExpectedType().isInstance(value)) {
        result.addError(formatError(rule, "expected type " + rule.getExpectedType().getSimpleName() + " but got " + value.getClass().getSimpleName()));
      }
    }
  }

  private static void validateFinite(ValidationResult.Builder result, ValidationRule rule, Object value) {
    // Non-numbers are ignored here. Integer types always pass because their double value is
    // finite, while a Double NaN gives "field: must be finite, got NaN".
    if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        result.addError(formatError(rule, "must be finite, got " + d));
      }
    }
  }

  private static void validateRange(ValidationResult.Builder result, ValidationRule rule, Object value) {
    if (value instanceof Number) {
      double d = ((Number) value).doubleValue();
      // Both bounds are inclusive. NaN compares false both ways, so a RANGE rule alone lets NaN
      // through. For example, with range(1, 4) a value of 5 yields "boxResolution: value 5.0 above
      // maximum 4.0".
      if (rule.getMin() != null && d < rule.getMin()) {
        result.addError(formatError(rule, "value " + d + " below minimum " + rule.getMin()));
      }
      if (rule.getMax() != null && d > rule.getMax()) {
        result.addError(formatError(rule, "value " + d + " above maximum " + rule.getMax()));
      }
    }
  }

  private static void validateArray(ValidationResult.Builder result, ValidationRule rule, Object value) {
    // Lists and Java arrays are measured, primitive arrays included through Array.getLength. Any
    // other value, such as a Set, is not checked.
    if (value instanceof List) {
      List<?> list = (List<?>) value;
      if (rule.getMin() != null && list.size() < rule.getMin()) {
        // intValue of Double.MAX_VALUE saturates to Integer.MAX_VALUE, so an open upper bound
        // prints as that number.
        result.addError(formatError(rule, "array size " + list.size() + " below minimum " + rule.getMin().intValue()));
      }
      if (rule.getMax() != null && list.size() > rule.getMax()) {
        result.addError(formatError(rule, "array size " + list.size() + " above maximum " + rule.getMax().intValue()));
      }
    } else if (value.getClass().isArray()) {
      int length = Array.getLength(value);
      if (rule.getMin() != null && length < rule.getMin()) {
        result.addError(formatError(rule, "array length " + length + " below minimum " + rule.getMin().intValue()));
      }
      if (rule.getMax() != null && length > rule.getMax()) {
        result.addError(formatError(rule, "array length " + length + " above maximum " + rule.getMax().intValue()));
      }
    }
  }

  private static void validateObject(ValidationResult.Builder result, ValidationRule rule, Object value) {
    // Performs the same test as validateType; only the wording of the message differs.
    if (rule.getExpectedType() != null && !rule.getExpectedType().isInstance(value)) {
      result.addError(formatError(rule, "expected object of type " + rule.getExpectedType().getSimpleName()));
    }
  }

  private static void validateConsistency(ValidationResult.Builder result, ValidationRule rule, Object value) {
    if (rule.getCustomCheck() != null) {
      // The function returns null to pass, or returns the detail text for the failure.
      String error = rule.getCustomCheck().apply(value);
      if (error != null) {
        result.addError(formatError(rule, error));
      }
    }
  }

  /**
   * Behaves exactly like validateConsistency; only the check type on the rule differs.
   */
  private static void validateCompare(ValidationResult.Builder result, ValidationRule rule, Object value) {
    if (rule.getCustomCheck() != null) {
      String error = rule.getCustomCheck().apply(value);
      if (error != null) {
        result.addError(formatError(rule, error));
      }
    }
  }

  /**
   * Same null-means-pass contract as the other function-based checks.
   */
  private static void validateCustom(ValidationResult.Builder result, ValidationRule rule, Object value) {
    if (rule.getCustomCheck() != null) {
      String error = rule.getCustomCheck().apply(value);
      if (error != null) {
        result.addError(formatError(rule, error));
      }
    }
  }

  private static String formatError(ValidationRule rule, String detail) {
    // A rule message replaces the whole text, field name included. For example, an invBandwidth of
    // length 3 reports only "invBandwidth must have exactly 2 elements", and the null case reports
    // that same text.
    return rule.getMessage() != null ? rule.getMessage() : rule.getFieldName() + ": " + detail;
  }

  // ========== REFLECTION HELPER ==========

  static Object getFieldValue(Object model, String fieldName) {
    // Returns null both for a null input and whenever no accessor is found, so callers cannot tell
    // a missing property from a null one.
    if (model == null || fieldName == null) {
      return null;
    }

    // Support dot-separated nested paths
    int dotIndex = fieldName.indexOf('.');
    // A path like "a.b.c" reads "a", then resolves "b.c" on it recursively. A null parent stops
    // the walk and returns null, which lets nullable nested rules pass when the parent is absent.
    if (dotIndex > 0) {
      String parentField = fieldName.substring(0, dotIndex);
      String childField = fieldName.substring(dotIndex + 1);
      Object parent = getFieldValue(model, parentField);
      return parent != null ? getFieldValue(parent, childField) : null;
    }

    // Try getter method first
    String capitalized = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    Class<?> clazz = model.getClass();

    try {
      // getMethod finds only public no-argument methods, inherited ones included. An exception
      // thrown by the getter itself is also caught, so the lookup moves on to the next accessor
      // form and may end in null.
      Method getter = clazz.getMethod("get" + capitalized);
      return getter.invoke(model);
    } catch (Exception e) {
      // Try is-prefix for booleans
      try {
        Method getter = clazz.getMethod("is" + capitalized);
        return getter.invoke(model);
      } catch (Exception e2) {
        // Try a method named exactly like the field (record-style accessor)
        try {
          // For "minX" the order tried is getMinX, isMinX, then minX.
          Method method = clazz.getMethod(fieldName);
          return method.invoke(model);
        } catch (Exception e3) {
          return null;
        }
      }
    }
  }
}
