// Stand-in for com.mathworks.toolbox.javabuilder.MWCharArray of the MATLAB Runtime Java API, which
// can't be had here. A MATLAB char row vector (1xn) holding a text; toString gives the text.
package com.mathworks.toolbox.javabuilder;

public class MWCharArray extends MWArray {

    private String text;

    public MWCharArray(Object value) {
        this(textOf(value));
    }

    private MWCharArray(String text) {
        super(new int[]{text.isEmpty() ? 0 : 1, text.length()});
        this.text = text;
    }

    @Override
    public Object get(int index) {
        return text.charAt(offset(index));
    }

    @Override
    public Object getData() {
        checkLive();
        return text.toCharArray();
    }

    @Override
    public String toString() {
        checkLive();
        return text;
    }

    @Override
    void release() {
        text = null;
    }

    @Override
    MWArray sharedCopy() {
        checkLive();
        return new MWCharArray(text);
    }

    @Override
    Object toJava() {
        return toString();
    }

    private static String textOf(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return value.toString();
    }
}
