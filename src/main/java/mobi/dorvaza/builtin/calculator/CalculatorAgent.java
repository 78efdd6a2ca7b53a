/*
 * Turns a parsed spoken arithmetic request into an infix string for JEP, evaluates it, and replies
 * with the formula and a short result. Operand tokens supply the numbers, each optionally with a
 * PreOp that wraps or raises it. Operation tokens supply the joining operators, which are mapped
 * through MathEvaluator.lookupOperator. The result is stored as RESULT in the reply, so a
 * follow-up request with no "Expression" token can continue from it.
 */
package mobi.dorvaza.builtin.calculator;

import java.util.List;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.base.content.ContentBuilder;
import mobi.dorvaza.builtin.LegacyAgent;
import mobi.dorvaza.client.resolvers.NumberResolver;
import mobi.dorvaza.ru.R;

public class CalculatorAgent extends LegacyAgent {

    @Override
    protected void onCommand(final Request request) {
        // Only the calculate command is handled; any other id is ignored.
        switch (request.getResIdValue()) {
            case R.id.cmd_calculator_calculate:
                calculate(request);
                break;
        }
    }

    @SuppressWarnings({"ConstantConditions"})
    private void calculate(final Request request) {
        final Token expression = request.getToken();
        final List<Token> operands = expression.findAll("Operand");
        final List<Token> operations = expression.findAll("Operation");

        final StringBuilder sb = new StringBuilder();
        // Index of the Operation token to write after the current operand. It starts at 1 when the
        // first operation was already used to join the previous result.
        int operatorIdx = 0;
        // a continued calculation starts from the previous result
        if (expression.find("Expression") == null) {
            // For example, a previous RESULT of 10.0 and "plus 5" give "10.0+", then the operand
            // loop adds "5".
            sb.append(request.getDouble("RESULT"))
                    .append(MathEvaluator.lookupOperator(operations.get(0).resolveValue()));
            operatorIdx = 1;
        }
        for (int i = 0; i < operands.size(); i++, operatorIdx++) {
            final Token operand = operands.get(i);
            Integer number = NumberResolver.getInstance().resolve(operand.find("Number"));
            final Token preOp = operand.find("PreOp");
            String operator = null;
            if (preOp != null) {
                // The child's name selects the operator. Its own value, when present, becomes
                // preOpNumber.
                final Token child = preOp.getChild(0);
                operator = child.getName();
                Integer preOpNumber = null;
                if (child.resolveValue() != null) {
                    preOpNumber = child.getIntValue();
                }
                operator = MathEvaluator.lookupOperator(operator);
                if (operator != null) {
                    // Operators that do not open a function take a value on each side, and the
                    // exponent defaults to 2. For example, 3 with PreOpPow and no number gives
                    // "3^2", and the number is cleared so it is not written again.
                    if (!operator.endsWith("(")) {
                        Integer exp = preOpNumber;
                        if (exp == null) {
                            exp = 2;
                            final Token expToken = preOp.find("Number");
                            if (expToken != null) {
                                exp = NumberResolver.getInstance().resolve(expToken);
                            }
                        }
                        sb.append(number).append(operator).append(exp);
                        number = null;
                    } else {
                        // For a function, any preOpNumber is written in front of the name. The
                        // operand follows, and the closing bracket is added below, so 30 with
                        // PreOpSine gives "sin(30)".
                        if (preOpNumber != null) {
                            sb.append(preOpNumber).append(operator);
                        } else {
                            sb.append(operator);
                        }
                    }
                }
            }
            if (number != null) {
                sb.append(number);
            }
            if (operator != null && operator.endsWith("(")) {
                sb.append(")");
            }
            // The last operand gets no trailing operator once the Operation tokens run out.
            if (operatorIdx < operations.size()) {
                sb.append(MathEvaluator.lookupOperator(operations.get(operatorIdx).resolveValue()));
            }
        }
        final String calculation = sb.toString();
        final double result = MathEvaluator.evaluate(sb.toString());
        Response response = request.createResponse();
        // A whole result is shown without decimals, so 7.0 becomes "7", and any other value gets
        // two decimals, so 2.5 becomes "2.50". String.format uses the default locale's decimal
        // separator.
        String resultStr = result == (int) result ? "" + (int) result : String.format("%.2f", result);
        // The spoken text uses the raw double, so "3+4" shows as "3+4 = 7.0".
        response.setValue(ContentBuilder.build(calculation + " = " + result, resultStr));
        // Saved so the next request can start from this value.
        response.putDouble(0, "RESULT", result);
        request.reply(response);
    }
}
