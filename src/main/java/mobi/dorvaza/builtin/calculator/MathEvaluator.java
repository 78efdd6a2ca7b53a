/*
 * Evaluates calculator strings with one shared static JEP parser, set up once with the standard
 * functions plus cot. lookupOperator translates token names into JEP syntax through
 * OperatorNameMap. evaluate parses and then reads the value from that same parser, so each call
 * replaces the previous expression.
 */
package mobi.dorvaza.builtin.calculator;

import java.util.Map;

import org.nfunk.jep.JEP;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.function.Tangent;

public class MathEvaluator {
    private static Map<String, String> operatorNames = new OperatorNameMap();
    private static JEP parser = new JEP();

    static {
        parser.addStandardFunctions();
        // JEP has no cot, which OperatorNameMap writes for PreOpCoTangent: cot(x) = 1/tan(x).
        parser.addFunction("cot", new Tangent() {
            @Override
            public Object tan(Object param) throws ParseException {
                return 1 / ((Number) super.tan(param)).doubleValue();
            }
        });
    }

    public static String lookupOperator(final String name) {
        return operatorNames.get(name);
    }

    public static double evaluate(final String expression) {
        parser.parseExpression(expression);
        return parser.getValue();
    }
}
