// Stand-in for the platform's QFilter: a comparison, or an expression comparison (of), with and/or
// conditions that change the filter itself and are read left to right.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class QFilter {

	public static final String equals = "=";
	public static final String in = "in";
	public static final String less_than = "<";
	public static final String great_than = ">";

	private final String property;
	private final String cp;
	private final Object value;
	private final Expr expr;
	private final List<QFilter> nests = new ArrayList<>();
	private final List<Boolean> nestIsAnd = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this(property, cp, value, null);
	}

	private QFilter(String property, String cp, Object value, Expr expr) {
		this.property = property;
		this.cp = cp;
		this.value = value;
		this.expr = expr;
	}

	public static QFilter of(String expression) {
		return new QFilter(null, null, null, Expr.parse(expression));
	}

	public QFilter and(QFilter filter) {
		nests.add(filter);
		nestIsAnd.add(Boolean.TRUE);
		return this;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter or(QFilter filter) {
		nests.add(filter);
		nestIsAnd.add(Boolean.FALSE);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** Whether a row passes; reader gives the value of a path on that row. */
	public boolean test(Function<String, Object> reader) {
		boolean result = expr != null ? Boolean.TRUE.equals(expr.eval(reader)) : Expr.test(reader.apply(property), cp, value);
		for (int i = 0; i < nests.size(); i++) {
			result = nestIsAnd.get(i) ? result && nests.get(i).test(reader) : result || nests.get(i).test(reader);
		}
		return result;
	}

	public void collectPaths(Collection<String> paths) {
		if (expr != null) {
			expr.collectPaths(paths);
		} else {
			paths.add(property);
		}
		nests.forEach(nest -> nest.collectPaths(paths));
	}
}
