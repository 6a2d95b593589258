// Stand-in for the alexandria framework's SqlPredicate: parses SQL-style conditions into predicates over an EvaluationContext.
package io.mitenix.alexandria.sqlpredicate;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.context.TrackedEvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.ConstantExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.Expression;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;
import io.mitenix.alexandria.sqlpredicate.parser.InvalidExpressionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Grammar (keywords and function names in any case):
 * or := and (OR and)*; and := not (AND not)*; not := NOT not | predicate;
 * predicate := sum [(= | <> | != | < | <= | > | >=) sum | IS [NOT] NULL | [NOT] LIKE sum | [NOT] IN (sum, ...) | [NOT] BETWEEN sum AND sum];
 * sum := product ((+ | -) product)*; product := unary ((* | /) unary)*; unary := (- | +) unary | primary;
 * primary := number | 'string' | TRUE | FALSE | NULL | name | FUNCTION(or, ...) | (or).
 * Names (may hold dots) are read through the context; logic is three-valued (null = unknown) and a predicate
 * holds only when its condition is TRUE. A failing evaluation is logged and does not hold.
 */
public class SqlPredicate {
	private static final Map<String, FilterFunction> functions = new ConcurrentHashMap<>();

	public static void registerFunction(String name, FilterFunction function) {
		functions.put(name.toUpperCase(), function);
	}

	public static Predicate<EvaluationContext> parse(String expression) throws InvalidExpressionException {
		if (expression == null || expression.isBlank()) throw new InvalidExpressionException("Empty expression");
		Expression condition = new Parser(expression).parse();
		return context -> {
			try {
				return Boolean.TRUE.equals(condition.evaluate(context));
			} catch (Exception e) {
				Logger.error("Failed to evaluate: " + expression, e);
				return false;
			}
		};
	}

	private interface Logical extends Expression {
	}

	private record Variable(String name) implements Expression {
		@Override
		public Object evaluate(EvaluationContext context) {
			if (context instanceof TrackedEvaluationContext tracked) tracked.track(name);
			return context.getProperty(name);
		}
	}

	private record Token(char kind, String text) {
	}

	private static class Parser {
		private static final Set<String> keywords = Set.of("AND", "OR", "NOT", "IS", "NULL", "LIKE", "IN", "BETWEEN", "TRUE", "FALSE");
		private static final Set<String> comparisons = Set.of("=", "<>", "!=", "<", "<=", ">", ">=");
		private final String text;
		private final List<Token> tokens = new ArrayList<>();
		private final Set<Expression> booleanCalls = Collections.newSetFromMap(new IdentityHashMap<>());
		private int pos;

		Parser(String text) throws InvalidExpressionException {
			this.text = text;
			int i = 0, n = text.length();
			while (i < n) {
				char c = text.charAt(i);
				int start = i;
				if (Character.isWhitespace(c)) i++;
				else if (c == '\'') {
					StringBuilder value = new StringBuilder();
					while (true) {
						if (++i >= n) throw error("Unterminated string at " + start);
						if (text.charAt(i) != '\'') value.append(text.charAt(i));
						else if (i + 1 < n && text.charAt(i + 1) == '\'') value.append(text.charAt(++i));
						else break;
					}
					i++;
					tokens.add(new Token('s', value.toString()));
				} else if (Character.isDigit(c)) {
					while (i < n && Character.isDigit(text.charAt(i))) i++;
					if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1)))
						for (i++; i < n && Character.isDigit(text.charAt(i)); ) i++;
					tokens.add(new Token('n', text.substring(start, i)));
				} else if (Character.isLetter(c) || c == '_' || c == '$') {
					while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || "_$.".indexOf(text.charAt(i)) >= 0)) i++;
					tokens.add(new Token('i', text.substring(start, i)));
				} else {
					String two = text.substring(i, Math.min(n, i + 2));
					String op = comparisons.contains(two) ? two : "=<>+-*/(),".indexOf(c) >= 0 ? String.valueOf(c) : null;
					if (op == null) throw error("Unexpected '" + c + "' at " + i);
					tokens.add(new Token('o', op));
					i += op.length();
				}
			}
			tokens.add(new Token('e', "end"));
		}

		Expression parse() throws InvalidExpressionException {
			Expression condition = condition(or());
			if (tokens.get(pos).kind != 'e') throw error("Unexpected '" + tokens.get(pos).text + "'");
			return condition;
		}

		private Expression or() throws InvalidExpressionException {
			Expression left = and();
			while (keyword("OR")) {
				Expression l = condition(left), r = condition(and());
				left = (Logical) context -> {
					Boolean a = truth(l.evaluate(context));
					if (Boolean.TRUE.equals(a)) return true;
					Boolean b = truth(r.evaluate(context));
					if (Boolean.TRUE.equals(b)) return true;
					return a == null || b == null ? null : false;
				};
			}
			return left;
		}

		private Expression and() throws InvalidExpressionException {
			Expression left = not();
			while (keyword("AND")) {
				Expression l = condition(left), r = condition(not());
				left = (Logical) context -> {
					Boolean a = truth(l.evaluate(context));
					if (Boolean.FALSE.equals(a)) return false;
					Boolean b = truth(r.evaluate(context));
					if (Boolean.FALSE.equals(b)) return false;
					return a == null || b == null ? null : true;
				};
			}
			return left;
		}

		private Expression not() throws InvalidExpressionException {
			if (!keyword("NOT")) return predicate();
			Expression e = condition(not());
			return (Logical) context -> negate(truth(e.evaluate(context)));
		}

		private Expression predicate() throws InvalidExpressionException {
			Expression left = sum();
			Token t = tokens.get(pos);
			if (t.kind == 'o' && comparisons.contains(t.text)) {
				pos++;
				Expression right = sum();
				return (Logical) context -> {
					Integer c = compare(left.evaluate(context), right.evaluate(context));
					return c == null ? null : switch (t.text) {
						case "=" -> c == 0;
						case "<>", "!=" -> c != 0;
						case "<" -> c < 0;
						case "<=" -> c <= 0;
						case ">" -> c > 0;
						default -> c >= 0;
					};
				};
			}
			if (keyword("IS")) {
				boolean negated = keyword("NOT");
				expect("NULL");
				return (Logical) context -> (left.evaluate(context) == null) != negated;
			}
			boolean negated = keyword("NOT");
			Logical e;
			if (keyword("LIKE")) {
				Expression pattern = sum();
				e = context -> like(left.evaluate(context), pattern.evaluate(context));
			} else if (keyword("IN")) {
				expect("(");
				List<Expression> items = new ArrayList<>();
				do items.add(sum()); while (accept(","));
				expect(")");
				e = context -> {
					Object value = left.evaluate(context);
					if (value == null) return null;
					for (Expression item : items) if (Integer.valueOf(0).equals(compare(value, item.evaluate(context)))) return true;
					return false;
				};
			} else if (keyword("BETWEEN")) {
				Expression low = sum();
				expect("AND");
				Expression high = sum();
				e = context -> {
					Object value = left.evaluate(context);
					Integer l = compare(value, low.evaluate(context)), h = compare(value, high.evaluate(context));
					return l == null || h == null ? null : l >= 0 && h <= 0;
				};
			} else if (negated) throw error("Expected LIKE, IN or BETWEEN after NOT");
			else return left;
			return negated ? (Logical) context -> negate(truth(e.evaluate(context))) : e;
		}

		private Expression sum() throws InvalidExpressionException {
			Expression left = product();
			while (accept("+") || accept("-")) {
				char op = tokens.get(pos - 1).text.charAt(0);
				Expression l = left, r = product();
				left = context -> arithmetic(op, l.evaluate(context), r.evaluate(context));
			}
			return left;
		}

		private Expression product() throws InvalidExpressionException {
			Expression left = unary();
			while (accept("*") || accept("/")) {
				char op = tokens.get(pos - 1).text.charAt(0);
				Expression l = left, r = unary();
				left = context -> arithmetic(op, l.evaluate(context), r.evaluate(context));
			}
			return left;
		}

		private Expression unary() throws InvalidExpressionException {
			if (accept("+")) return unary();
			if (!accept("-")) return primary();
			Expression e = unary();
			return context -> arithmetic('-', 0, e.evaluate(context));
		}

		private Expression primary() throws InvalidExpressionException {
			Token t = tokens.get(pos++);
			if (t.kind == 'n') return new ConstantExpression(number(t.text));
			if (t.kind == 's') return new ConstantExpression(t.text);
			if (t.text.equals("(") && t.kind == 'o') {
				Expression e = or();
				expect(")");
				return e;
			}
			if (t.kind != 'i') throw error("Unexpected '" + t.text + "'");
			String word = t.text.toUpperCase();
			if (word.equals("TRUE") || word.equals("FALSE")) return new ConstantExpression(word.equals("TRUE"));
			if (word.equals("NULL")) return new ConstantExpression(null);
			if (keywords.contains(word)) throw error("Unexpected '" + t.text + "'");
			if (!accept("(")) return new Variable(t.text);
			FilterFunction function = functions.get(word);
			if (function == null) throw error("Unknown function " + t.text);
			List<Expression> arguments = new ArrayList<>();
			if (!accept(")")) {
				do arguments.add(or()); while (accept(","));
				expect(")");
			}
			FunctionCallExpression call = new FunctionCallExpression(function, arguments);
			if (!function.isValid(call)) throw error("Invalid call of " + t.text);
			if (function.returnsBoolean(call)) booleanCalls.add(call);
			return call;
		}

		private Expression condition(Expression e) throws InvalidExpressionException {
			if (e instanceof Logical || e instanceof Variable || booleanCalls.contains(e)
					|| e instanceof ConstantExpression c && c.getValue() instanceof Boolean) return e;
			throw error("Not a condition");
		}

		private boolean keyword(String word) {
			Token t = tokens.get(pos);
			if (t.kind != 'i' || !t.text.equalsIgnoreCase(word)) return false;
			pos++;
			return true;
		}

		private boolean accept(String op) {
			Token t = tokens.get(pos);
			if (t.kind != 'o' || !t.text.equals(op)) return false;
			pos++;
			return true;
		}

		private void expect(String token) throws InvalidExpressionException {
			if (!accept(token) && !keyword(token)) throw error("Expected " + token + " instead of '" + tokens.get(pos).text + "'");
		}

		private Number number(String digits) throws InvalidExpressionException {
			try {
				if (digits.contains(".")) return Double.valueOf(digits);
				long value = Long.parseLong(digits);
				return value == (int) value ? (Number) (int) value : (Number) value;
			} catch (NumberFormatException e) {
				throw error("Bad number " + digits);
			}
		}

		private InvalidExpressionException error(String message) {
			return new InvalidExpressionException(message + " in: " + text);
		}
	}

	private static Boolean truth(Object value) {
		return value instanceof Boolean b ? b : null;
	}

	private static Boolean negate(Boolean value) {
		return value == null ? null : !value;
	}

	private static boolean integral(Object n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static Object arithmetic(char op, Object a, Object b) {
		if (!(a instanceof Number x) || !(b instanceof Number y)) return null;
		if (integral(x) && integral(y)) {
			long l = x.longValue(), r = y.longValue();
			long v = switch (op) {
				case '+' -> Math.addExact(l, r);
				case '-' -> Math.subtractExact(l, r);
				case '*' -> Math.multiplyExact(l, r);
				default -> l / r;
			};
			return x instanceof Integer && y instanceof Integer && v == (int) v ? (Object) (int) v : (Object) v;
		}
		double l = x.doubleValue(), r = y.doubleValue();
		return switch (op) {
			case '+' -> l + r;
			case '-' -> l - r;
			case '*' -> l * r;
			default -> l / r;
		};
	}

	/**
	 * Numbers by value (NaN compares with nothing), a number against a numeric text as numbers, values of one
	 * Comparable class by compareTo, anything else as text; null when either side is null.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Integer compare(Object a, Object b) {
		if (a == null || b == null) return null;
		if (a instanceof Number x && b instanceof Number y) {
			if (integral(x) && integral(y)) return Long.compare(x.longValue(), y.longValue());
			double l = x.doubleValue(), r = y.doubleValue();
			return Double.isNaN(l) || Double.isNaN(r) ? null : l < r ? -1 : l > r ? 1 : 0;
		}
		try {
			if (a instanceof Number && b instanceof String s) return compare(a, Double.valueOf(s.trim()));
			if (a instanceof String s && b instanceof Number) return compare(Double.valueOf(s.trim()), b);
		} catch (NumberFormatException ignored) {
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable c) return c.compareTo(b);
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	private static Boolean like(Object value, Object pattern) {
		if (value == null || pattern == null) return null;
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toString().toCharArray())
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
	}
}
