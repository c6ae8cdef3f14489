/*
 * Holds one immutable validation rule: the property path to read, the check to run, whether null
 * is allowed, and the settings that check uses. Rules are created only through the nested builder.
 * The builder takes the path and check type up front, and everything else is optional.
 */
package com.evberen.d3.model.project.venue.slice.d4.validation;

import java.util.function.Function;

public class ValidationRule {

  private final String fieldName;
  private final CheckType checkType;
  /**
   * Defaults to false, so a null value is an error unless the rule opts in.
   */
  private final boolean nullable;
  /**
   * When set, this text replaces the generated error text entirely.
   */
  private final String message;
  /**
   * Null means that side is unbounded. The engine reads min and max only for RANGE and ARRAY
   * checks.
   */
  private final Double min;
  private final Double max;
  /**
   * The engine reads this only for TYPE and OBJECT checks.
   */
  private final Class<?> expectedType;
  /**
   * The engine runs this for CONSISTENCY, COMPARE and CUSTOM checks. It returns null to pass.
   */
  private final Function<Object, String> customCheck;

  private ValidationRule(Builder builder) {
    this.fieldName = builder.fieldName;
    this.checkType = builder.checkType;
    this.nullable = builder.nullable;
    this.message = builder.message;
    this.min = builder.min;
    this.max = builder.max;
    this.expectedType = builder.expectedType;
    this.customCheck = builder.customCheck;
  }

  public String getFieldName() {
    return fieldName;
  }

  public CheckType getCheckType() {
    return checkType;
  }

  public boolean isNullable() {
    return nullable;
  }

  public String getMessage() {
    return message;
  }

  public Double getMin() {
    return min;
  }

  public Double getMax() {
    return max;
  }

  public Class<?> getExpectedType() {
    return expectedType;
  }

  public Function<Object, String> getCustomCheck() {
    return customCheck;
  }

  public static Builder builder(String fieldName, CheckType checkType) {
    return new Builder(fieldName, checkType);
  }

  public static class Builder {
    private final String fieldName;
    private final CheckType checkType;
    private boolean nullable = false;
    private String message;
    private Double min;
    private Double max;
    private Class<?> expectedType;
    private Function<Object, String> customCheck;

    /**
     * Package-private, so outside code gets a builder through ValidationRule.builder.
     */
    Builder(String fieldName, CheckType checkType) {
      this.fieldName = fieldName;
      this.checkType = checkType;
    }

    public Builder nullable(boolean nullable) {
      this.nullable = nullable;
      return this;
    }

    public Builder message(String message) {
      this.message = message;
      return this;
    }

    /**
     * Sets both bounds together, and the engine treats both as inclusive. Passing a min above the
     * max makes every number fail one side or the other.
     */
    public Builder range(double min, double max) {
      this.min = min;
      this.max = max;
      return this;
    }

    public Builder expectedType(Class<?> expectedType) {
      this.expectedType = expectedType;
      return this;
    }

    public Builder custom(Function<Object, String> customCheck) {
      this.customCheck = customCheck;
      return this;
    }

    public ValidationRule build() {
      return new ValidationRule(this);
    }
  }
}
