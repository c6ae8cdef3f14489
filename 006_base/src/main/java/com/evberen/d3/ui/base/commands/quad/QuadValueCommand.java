/*
 * Base for commands that change one property of a quad face. Execute reads the current value
 * through the subclass getter, writes the new one and updates the vertices; undo writes the old
 * value back. Subclasses supply the accessors and a label, and canMerge folds consecutive edits of
 * the same face together.
 */
package com.evberen.d3.ui.base.commands.quad;

import com.evberen.d3.core.commands.Command;

public abstract class QuadValueCommand<T> extends QuadCommand {

   // Value to set
   private T value, oldValue;

   // Getter and setter when command is executed
   abstract T getQuadValue();

   abstract void setQuadValue(T value);

   // Info
   abstract String getValueName();

   public void setValue(T value) {
      this.value = value;
   }

   T getValue() {
      return value;
   }

   public void execute() {
      // Read at execute time, so undo restores what the face held just before this run.
      oldValue = getQuadValue();
      setQuadValue(value);
      updateFaceVertices();
   }

   public void undo() {
      setQuadValue(oldValue);
      updateFaceVertices();
   }

   public boolean canMerge(Command command) {
      if (command instanceof QuadValueCommand<?>) {
         QuadValueCommand<?> valueCmd = (QuadValueCommand<?>) command;
         // Quads are compared by instance identity
         if (valueCmd.getQuadFace() != null && valueCmd.getQuadFace() == getQuadFace()) {
            return true;
         }
      }
      return false;
   }

   public void merge(Command command) {
      // Call only after canMerge is true, which ensures the same subclass and so the same T. The
      // later value replaces this one, while the oldValue saved by this command's execute stays.
      @SuppressWarnings("unchecked")
      QuadValueCommand<T> valueCmd = (QuadValueCommand<T>) command;
      setValue(valueCmd.getValue());
   }

   @Override
   public String toString() {
      // Face name plus label, e.g. a face named "A" gives "A: Length"; needs the face set.
      return super.toString() + ": " + getValueName();
   }
}
