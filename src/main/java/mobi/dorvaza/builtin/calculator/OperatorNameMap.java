/*
 * Maps spoken-operation token names to JEP text. Entries ending in "(" open a function call that
 * CalculatorAgent closes after the operand. The others sit between two values, so percentage turns
 * 20 and 50 into "20/100*50".
 */
package mobi.dorvaza.builtin.calculator;

import java.util.HashMap;

final class OperatorNameMap extends HashMap<String, String> {
    OperatorNameMap() {
        put("plus", "+");
        put("minus", "-");
        put("multiply", "*");
        put("divide", "/");

        put("PreOpMul", "*");
        put("PreOpPow", "^");
        put("PreOpRoot", "sqrt(");

        put("PreOpSine", "sin(");
        put("PreOpCosine", "cos(");
        put("PreOpTangent", "tan(");

        put("PreOpArcSine", "asin(");
        put("PreOpArcCosine", "acos(");
        put("PreOpArcTangent", "atan(");
        put("PreOpCoTangent", "cot(");

        put("PreOpHyperSine", "sinh(");
        put("PreOpHyperCosine", "cosh(");
        put("PreOpHyperTangent", "tanh(");

        put("PreOpLogarithm", "ln(");
        put("PreOpPercentage", "/100*");
    }
}
