/*
 * Parses and evaluates the expression by recursive descent over one shared cursor, pos. sum
 * handles + and -, product handles * and /, and factor handles unary minus, brackets and numbers,
 * so * binds tighter than + and equal operators fold left to right.
 */
package cn.talvadex.mjmb;

/**
 * Works out the arithmetic that is left of a formula once MjDataSet.setValue has put the field
 * values in: numbers, + - * /, unary minus and brackets, e.g. "2*3" or "(1.5+2)*4".
 */
public class Calculator {
    private final String s;
    private int pos;

    private Calculator(String s) {
        this.s = s;
    }

    public static double conversion(String expression) {
        Calculator c = new Calculator(expression);
        double v = c.sum();
        // Text left over after a complete parse is rejected. For "2 3" the parse stops at the
        // space, so this throws.
        if (c.pos < c.s.length()) throw new NumberFormatException("Unexpected '" + c.s.charAt(c.pos) + "' in " + expression);
        return v;
    }

    private double sum() {
        double v = product();
        while (pos < s.length() && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) {
            v = s.charAt(pos++) == '+' ? v + product() : v - product();
        }
        return v;
    }

    private double product() {
        double v = factor();
        while (pos < s.length() && (s.charAt(pos) == '*' || s.charAt(pos) == '/')) {
            v = s.charAt(pos++) == '*' ? v * factor() : v / factor();
        }
        return v;
    }

    private double factor() {
        if (pos < s.length() && s.charAt(pos) == '-') {
            pos++;
            return -factor();
        }
        if (pos < s.length() && s.charAt(pos) == '(') {
            pos++;
            double v = sum();
            if (pos >= s.length() || s.charAt(pos++) != ')') throw new NumberFormatException("Missing ')' in " + s);
            return v;
        }
        // Only digits and dots are taken here, so "1.2.3" is read whole and then rejected by
        // parseDouble.
        int start = pos;
        while (pos < s.length() && (Character.isDigit(s.charAt(pos)) || s.charAt(pos) == '.')) pos++;
        return Double.parseDouble(s.substring(start, pos));
    }
}
