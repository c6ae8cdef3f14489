/*
 * Errors are gathered in order by a Builder. build() freezes a copy of them into an immutable
 * result, and the result counts as valid exactly when that list is empty.
 */
package com.evberen.d3.model.project.venue.slice.d4.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The errors found by {@link ValidationEngine#validate}; valid when there are none.
 */
public final class ValidationResult {

  private final List<String> errors;

  private ValidationResult(List<String> errors) {
    // Copying before wrapping lets the builder keep adding errors after build() without changing
    // results that were already built.
    this.errors = Collections.unmodifiableList(new ArrayList<>(errors));
  }

  public static Builder builder() {
    return new Builder();
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  /**
   * The list is unmodifiable, so calling add or remove on it throws UnsupportedOperationException.
   */
  public List<String> getErrors() {
    return errors;
  }

  @Override
  public String toString() {
    return isValid() ? "ValidationResult{valid}" : "ValidationResult{errors=" + errors + "}";
  }

  /** Collects errors in the order they are added. */
  public static final class Builder {

    private final List<String> errors = new ArrayList<>();

    private Builder() {}

    public Builder addError(String error) {
      errors.add(error);
      return this;
    }

    public ValidationResult build() {
      return new ValidationResult(errors);
    }
  }
}
