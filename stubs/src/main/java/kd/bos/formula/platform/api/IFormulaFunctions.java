/* Stand-in for the host platform's formula-function provider interface (IFormulaFunctions). */
package kd.bos.formula.platform.api;

import java.util.List;

import kd.bos.kscript.KScriptException;

/** A provider of functions that scripts call by name. */
public interface IFormulaFunctions {
	boolean existFunction(String funcName);

	String[] getAllFuncNames();

	String getFuncCategory(String funcName);

	String getFuncDesc(String funcName);

	String getFuncCaption(String funcName);

	String getFuncFormula(String funcName);

	String getParaFormId(String funcName);

	/** Evaluates the function with the argument values in order. */
	Object evalFunction(String funcName, List list) throws KScriptException;
}
