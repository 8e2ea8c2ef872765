/*
 * Evaluates an arithmetic string to a double by recursive descent: parseSum calls parseProduct,
 * then parsePower, parseUnary and parseAtom, which reads a number or recurses into parseSum inside
 * parentheses. nextToken scans from index and leaves the current token and its kind in shared
 * fields, so one instance's evaluations must not overlap. Errors are NumberFormatException with
 * localized messages.
 */
package calc2;

import com.garsavio.circuitcalculator.TheApp;
import com.garsavio.circuitcalculator.demo.R;

/**
* Recursive-descent evaluator for numeric expressions with plus, minus,
* multiply, divide, remainder, power, unary signs and parentheses.
**/
final class ExpressionParser {
   private String expression = null;
   private int index = 0;
   private String token = null;
   /**
    * Token kinds set by nextToken: 0 other character, 1 operator, 2 run starting with a letter, 3
    * number.
    */
   private int type = 0;

   /**
    * Lowest precedence: adds or subtracts products left to right, accepting both the ASCII hyphen
    * and the Unicode minus sign; the end sentinel or any other token stops the loop.
    */
   private double parseSum() {
      double value = parseProduct();

      while (true) {
         char sign = token.charAt(0);

         if (sign == '+' || sign == '-' || sign == '\u2212') {
            /* Skip the '+' or '-' */
            nextToken();
            double curr_value = parseProduct();

            switch (sign) {
            case '+': value += curr_value; break;
            case '-':
            case '\u2212': value -= curr_value; break;
            }
         } else
            return value;
      }
   }

   /**
    * A missing closing parenthesis, as in "(1+2", reports unbalanced parentheses.
    */
   private double parseAtom() {
      if (token.equals("("))
         /* Skip the '(' */
         nextToken();
      else
         return parseNumber();

      double value = parseSum();

      if (token.equals(")"))
         /* Skip the ')' */
         nextToken();
      else
         throw new NumberFormatException(
            TheApp.getStringById(R.string.CalcExUnbalancedParentheses));

      return value;
   }

   /**
    * Division and remainder throw on a zero divisor instead of yielding infinity or NaN.
    */
   private double parseProduct() {
      double value = parsePower();

      while (true) {
         char sign = token.charAt(0);

         if (sign == '*' || sign == '/' || sign == '%') {
            /* Skip the '*', '/' or '%' */
            nextToken();
            double curr_value = parsePower();

            switch (sign) {
            case '*': value *= curr_value; break;
            case '/':
               if (curr_value != 0.0)
                  value /= curr_value;
               else
                  throw new NumberFormatException(
                     TheApp.getStringById(R.string.CalcExDivisionByZero));
               break;

            case '%':
               if (curr_value != 0.0)
                  value %= curr_value;
               else
                  throw new NumberFormatException(
                     TheApp.getStringById(R.string.CalcExDivisionByZero));
            }
         } else
            return value;
      }
   }

   /**
    * Repeated '^' folds left, so 2^3^2 gives (2^3)^2 = 64; the exponent is parsed by parseUnary,
    * so 2^-1 is accepted.
    */
   private double parsePower() {
      double value = parseUnary();

      while (token.charAt(0) == '^') {
         /* skip the '^' */
         nextToken();

         value = UnitFormatter.safePow(value, parseUnary());
      }

      return value;
   }

   /**
    * The sign is applied to the atom before any power is taken, so -2^2 raises -2 to the square.
    */
   private double parseUnary() {
      String unary_sign = "";

      if (type == 1 && token.equals("+")
            || token.equals("-")
            || token.equals("\u2212")) {
         /* Unary sign + and - */
         unary_sign = token;
         /* Skip the unary sign */
         nextToken();
      }

      double value = parseAtom();

      if (unary_sign.equals("-") || unary_sign.equals("\u2212"))
         value = -value;

      return value;
   }

   /**
    * Only number tokens are accepted; a letter run, or a token such as "2k" that
    * Double.parseDouble rejects, ends in a syntax error.
    */
   private double parseNumber() {
      if (type == 3) {
         try {
            double value = Double.parseDouble(token);
            /* Skip the number */
            nextToken();

            return value;
         } catch (Exception e) {
         }
      }

      throw new NumberFormatException(
         TheApp.getStringById(R.string.CalcExSyntaxError));
   }

   /**
    * Every token has at least one character, so charAt(0) in the parse loops is safe; "\0" marks
    * the end of input.
    */
   private void nextToken() {
      type = 0;
      int end = expression.length();

      if (index >= end) {
         token = "\0";
         return;
      }

      /* Passing the spaces */
      while (index < end && Character.isWhitespace(expression.charAt(index)))
         index++;

      if (index >= end) {
         token = "\0";
         return;
      }

      char c = expression.charAt(index);

      if (isOperator(c)) {
         token = String.valueOf(c);
         index++;

         /* Type of token == operator */
         type = 1;
      } else if (Character.isLetter(c)) {
         int old_index = index;

         /* Up to the next operator or the end, the operator is not consumed */
         while (!isOperator(c)) {
            index++;
            if (index >= end)
               break;
            c = expression.charAt(index);
         }

         token = expression.substring(old_index, index);

         /* Type of token == variable or special function */
         type = 2;
      } else if (Character.isDigit(c) || c == '.') {
         int old_index = index;

         while (true) {
            index++;
            if (index >= end)
               break;

            // The character after an exponent mark is taken without the operator test, so "1e-3"
            // stays one token instead of splitting at the minus.
            if (c == 'E' || c == 'e') {
               /* The character after an exponent mark belongs to the number */
               c = expression.charAt(index);
               continue;
            }

            c = expression.charAt(index);
            if (isOperator(c))
               break;
         }

         token = expression.substring(old_index, index);

         /* Type of token == number */
         type = 3;
      } else
         token = String.valueOf(c);
   }

   private static boolean isOperator(char c) {
      String ops = " \u00A0+-\u2212/*%^=()";

      return ops.indexOf(c) >= 0;
   }

   /**
    * Empty or all-whitespace input reports no expression; tokens left after the top-level sum, as
    * in "2 3" or "(1))", give a syntax error.
    */
   final double evaluate(String exp) {
      expression = exp;
      index = 0;

      nextToken();
      if (token.equals("\0"))
         throw new NumberFormatException(
            TheApp.getStringById(R.string.CalcExNoExpressionPresent));

      double value = parseSum();

      if (!token.equals("\0"))
         throw new NumberFormatException(
            TheApp.getStringById(R.string.CalcExSyntaxError));

      return value;
   }

   @Override
   final public String toString() {
      return String.format("Exp = %s\tIndex = %s\tToken = %s\tTokenType = %s",
         expression, Integer.toString(index), token, Integer.toString(type));
   }
}
