package com.dorravio.base.programming;

/**
 * Runs blocks that may throw any Exception: a RuntimeException passes through, and a checked one
 * is wrapped in a RuntimeException.
 */
public class ExceptionUtils {

	/**
	 * The checked-exception wrapping comes from the lambda type's own default method.
	 */
	public static <T> T toRTE(SupplierEx<T> block) {
		return block.get();
	}

	/**
	 * RunnableEx.run does the wrapping; this overload only gives the lambda its type.
	 */
	public static void toRTE(RunnableEx block) {
		block.run();
	}
}
