package kd.data.idi.engine;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlOperator;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.introspection.JexlMethod;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.apache.commons.jexl3.introspection.JexlPropertyGet;
import org.apache.commons.jexl3.introspection.JexlPropertySet;
import org.apache.commons.jexl3.introspection.JexlUberspect;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.formula.platform.api.IFormulaFunctions;

/**
 * The rule-script engine: runs the rule scripts on JEXL.
 * <p>
 * A script reads the bills of its context through paths such as {@code <entity>_billObj.<field>} and
 * {@code <entity>_billObj.<entry>[i].<field>} (a property of a DynamicObject is its {@code get(name)}), and
 * calls the functions of {@link IDIFormulaFunctions}, its function provider, by name, e.g.
 * {@code dateDiffUnit(a, b, "D")}. Variables that a script assigns land in the context map.
 * <p>
 * There is one engine per thread: it keeps the scripts it has compiled until {@link #clear()}, so a run on
 * one thread can clear its own without touching the runs of other threads.
 */
public class ScriptEngine {

	private static final ThreadLocal<ScriptEngine> ENGINES = ThreadLocal.withInitial(ScriptEngine::new);

	/** Reads the properties of a DynamicObject by name; other objects go the usual JEXL ways. */
	private static final JexlUberspect.PropertyResolver BILL_RESOLVER = new JexlUberspect.PropertyResolver() {
		@Override
		public JexlPropertyGet getPropertyGet(JexlUberspect uber, Object obj, Object identifier) {
			return obj instanceof DynamicObject && identifier instanceof String ? new BillPropertyGet((String) identifier) : null;
		}

		@Override
		public JexlPropertySet getPropertySet(JexlUberspect uber, Object obj, Object identifier, Object arg) {
			return null;
		}
	};

	private static final JexlEngine JEXL = new JexlBuilder()
			.strategy((op, obj) -> {
				List<JexlUberspect.PropertyResolver> resolvers = JexlUberspect.JEXL_STRATEGY.apply(op, obj);
				if (!(obj instanceof DynamicObject)) {
					return resolvers;
				}
				List<JexlUberspect.PropertyResolver> billFirst = new ArrayList<>(resolvers.size() + 1);
				billFirst.add(BILL_RESOLVER);
				billFirst.addAll(resolvers);
				return billFirst;
			})
			// the values of a bill (texts of many languages among them) may be read as well
			.permissions(JexlPermissions.RESTRICTED.compose("kd.bos.dataentity.entity.*"))
			.arithmetic(new TextNumberArithmetic(false, null, Integer.MIN_VALUE))
			.strict(false).safe(true).silent(false).cache(0)
			.create();

	private final Map<String, JexlScript> scripts = new HashMap<>();

	private final IFormulaFunctions functions = new IDIFormulaFunctions();

	/**
	 * 当前线程的脚本引擎
	 */
	public static ScriptEngine getEngine() {
		return ENGINES.get();
	}

	/**
	 * Runs a script (an expression, or statements such as {@code if(...) {\nreturn "true";\n}}) over the
	 * variables in ctx and returns its value. Assignments to global variables are written into ctx.
	 */
	public Object execute(String script, Map<String, Object> ctx) {
		JexlScript jexlScript = scripts.computeIfAbsent(script, JEXL::createScript);
		return jexlScript.execute(new FunctionContext(ctx, functions));
	}

	/**
	 * 清除本线程编译过的脚本
	 */
	public void clear() {
		scripts.clear();
	}

	/** Variables are the entries of the map; a name that is no variable but a function resolves to it. */
	private static class FunctionContext implements JexlContext {
		private final Map<String, Object> vars;
		private final IFormulaFunctions functions;

		FunctionContext(Map<String, Object> vars, IFormulaFunctions functions) {
			this.vars = vars;
			this.functions = functions;
		}

		@Override
		public Object get(String name) {
			if (vars.containsKey(name)) {
				return vars.get(name);
			}
			return functions.existFunction(name) ? new FormulaFunction(functions, name) : null;
		}

		@Override
		public void set(String name, Object value) {
			vars.put(name, value);
		}

		@Override
		public boolean has(String name) {
			return vars.containsKey(name) || functions.existFunction(name);
		}
	}

	/** A call {@code name(a, b, ...)} in a script: evaluates the function with the argument list. */
	private static class FormulaFunction implements JexlMethod {
		private final IFormulaFunctions functions;
		private final String name;

		FormulaFunction(IFormulaFunctions functions, String name) {
			this.functions = functions;
			this.name = name;
		}

		@Override
		public Object invoke(Object obj, Object... params) throws Exception {
			List<Object> args = params == null ? Collections.emptyList() : Arrays.asList(params);
			return functions.evalFunction(name, new ArrayList<>(args));
		}

		@Override
		public Object tryInvoke(String name, Object obj, Object... params) {
			return JexlEngine.TRY_FAILED;
		}

		@Override
		public boolean tryFailed(Object rval) {
			return rval == JexlEngine.TRY_FAILED;
		}

		@Override
		public boolean isCacheable() {
			return false;
		}

		@Override
		public Class<?> getReturnType() {
			return Object.class;
		}
	}

	/**
	 * A text that holds a number (a recognised amount such as "180.50") compares with a number as a number,
	 * whole or not; other operands compare the JEXL way.
	 */
	public static class TextNumberArithmetic extends JexlArithmetic {
		public TextNumberArithmetic(boolean strict, MathContext context, int scale) {
			super(strict, context, scale);
		}

		@Override
		protected int compare(Object left, Object right, JexlOperator operator) {
			if (left instanceof Number && right instanceof String || left instanceof String && right instanceof Number) {
				BigDecimal l = decimal(left);
				BigDecimal r = decimal(right);
				if (l != null && r != null) {
					return l.compareTo(r);
				}
			}
			return super.compare(left, right, operator);
		}

		private static BigDecimal decimal(Object value) {
			try {
				return new BigDecimal(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/** {@code bill.field} is {@code bill.get("field")}. */
	private static class BillPropertyGet implements JexlPropertyGet {
		private final String name;

		BillPropertyGet(String name) {
			this.name = name;
		}

		@Override
		public Object invoke(Object obj) {
			return ((DynamicObject) obj).get(name);
		}

		@Override
		public Object tryInvoke(Object obj, Object key) {
			if (obj instanceof DynamicObject && name.equals(key)) {
				return ((DynamicObject) obj).get((String) key);
			}
			return JexlEngine.TRY_FAILED;
		}

		@Override
		public boolean tryFailed(Object rval) {
			return rval == JexlEngine.TRY_FAILED;
		}

		@Override
		public boolean isCacheable() {
			return false;
		}
	}
}
