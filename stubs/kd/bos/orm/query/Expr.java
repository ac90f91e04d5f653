// Stand-in part of the platform's query layer: the expressions of select items, QFilter.of and
// conversion field maps: paths, numbers, 'text', + - * /, parentheses and one comparison.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Expr {

	private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|[0-9]+(?:\\.[0-9]+)?|[A-Za-z_][A-Za-z0-9_.]*|<=|>=|<>|!=|==|[-+*/()<>=])");

	/** An operator with its operands, a path (text) or a constant (value). */
	private final String op;
	private final Expr left;
	private final Expr right;
	private final String path;
	private final Object value;

	private Expr(String op, Expr left, Expr right, String path, Object value) {
		this.op = op;
		this.left = left;
		this.right = right;
		this.path = path;
		this.value = value;
	}

	public static Expr parse(String text) {
		Parser parser = new Parser(text);
		Expr expr = parser.comparison();
		if (parser.peek() != null) {
			throw new IllegalArgumentException("Unexpected '" + parser.peek() + "' in: " + text);
		}
		return expr;
	}

	/** A select item: the expression and its column name (the alias, else the item's text). */
	public static Object[] parseItem(String item) {
		Parser parser = new Parser(item);
		Expr expr = parser.comparison();
		String alias = parser.next();
		if ("as".equalsIgnoreCase(alias)) {
			alias = parser.next();
		}
		if (parser.peek() != null) {
			throw new IllegalArgumentException("Unexpected '" + parser.peek() + "' in: " + item);
		}
		return new Object[] { expr, alias == null ? item.trim() : alias };
	}

	public void collectPaths(Collection<String> paths) {
		if (path != null) {
			paths.add(path);
		}
		if (left != null) {
			left.collectPaths(paths);
			right.collectPaths(paths);
		}
	}

	public Object eval(Function<String, Object> reader) {
		if (path != null) {
			return reader.apply(path);
		}
		if (op == null) {
			return value;
		}
		Object a = left.eval(reader);
		Object b = right.eval(reader);
		switch (op) {
		case "+":
			return number(a).add(number(b));
		case "-":
			return number(a).subtract(number(b));
		case "*":
			return number(a).multiply(number(b));
		case "/":
			return number(a).divide(number(b), MathContext.DECIMAL64);
		default:
			return test(a, op, b);
		}
	}

	/** Compares as the platform does: in, =, !=, <, >, <=, >=; a null passes only = null. */
	public static boolean test(Object a, String op, Object b) {
		if ("in".equalsIgnoreCase(op)) {
			Iterable<?> items = b instanceof Object[] ? Arrays.asList((Object[]) b) : (Collection<?>) b;
			for (Object item : items) {
				if (a != null && item != null && compare(a, item) == 0) {
					return true;
				}
			}
			return false;
		}
		if (a == null || b == null) {
			return a == b && ("=".equals(op) || "==".equals(op));
		}
		int result = compare(a, b);
		switch (op) {
		case "=":
		case "==":
			return result == 0;
		case "!=":
		case "<>":
			return result != 0;
		case "<":
			return result < 0;
		case ">":
			return result > 0;
		case "<=":
			return result <= 0;
		case ">=":
			return result >= 0;
		default:
			throw new IllegalArgumentException("Unknown operator " + op);
		}
	}

	/** Numbers as numbers, dates by time, anything else by its text; nulls first. */
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		BigDecimal x = toNumber(a);
		BigDecimal y = toNumber(b);
		if (x != null && y != null) {
			return x.compareTo(y);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}

	private static BigDecimal toNumber(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Number) {
			return new BigDecimal(value.toString());
		} else if (value instanceof String && ((String) value).matches("-?[0-9]+(\\.[0-9]+)?")) {
			return new BigDecimal((String) value);
		}
		return null;
	}

	private static BigDecimal number(Object value) {
		BigDecimal number = toNumber(value);
		return number == null ? BigDecimal.ZERO : number;
	}

	private static final class Parser {

		private final List<String> tokens = new ArrayList<>();
		private int position;

		Parser(String text) {
			Matcher matcher = TOKEN.matcher(text);
			int end = 0;
			while (matcher.find() && matcher.start() == end) {
				tokens.add(matcher.group(1));
				end = matcher.end();
			}
			if (!text.substring(end).trim().isEmpty()) {
				throw new IllegalArgumentException("Cannot read: " + text);
			}
		}

		String peek() {
			return position < tokens.size() ? tokens.get(position) : null;
		}

		String next() {
			return position < tokens.size() ? tokens.get(position++) : null;
		}

		Expr comparison() {
			Expr expr = sum();
			String token = peek();
			if (token != null && "<>=!".indexOf(token.charAt(0)) >= 0) {
				next();
				expr = new Expr(token, expr, sum(), null, null);
			}
			return expr;
		}

		Expr sum() {
			Expr expr = term();
			while ("+".equals(peek()) || "-".equals(peek())) {
				expr = new Expr(next(), expr, term(), null, null);
			}
			return expr;
		}

		Expr term() {
			Expr expr = factor();
			while ("*".equals(peek()) || "/".equals(peek())) {
				expr = new Expr(next(), expr, factor(), null, null);
			}
			return expr;
		}

		Expr factor() {
			String token = next();
			if (token == null) {
				throw new IllegalArgumentException("Expression ends early");
			} else if ("(".equals(token)) {
				Expr expr = comparison();
				next();
				return expr;
			} else if ("-".equals(token)) {
				return new Expr("-", new Expr(null, null, null, null, BigDecimal.ZERO), factor(), null, null);
			} else if (token.startsWith("'")) {
				return new Expr(null, null, null, null, token.substring(1, token.length() - 1));
			} else if (Character.isDigit(token.charAt(0))) {
				return new Expr(null, null, null, null, token.contains(".") ? new BigDecimal(token) : (Object) Integer.valueOf(token));
			}
			return new Expr(null, null, null, token, null);
		}
	}
}
