/*
 * Bit tests on RecognitionScope.getScope() where a null scope is false; for example a scope value
 * of 17 is both modal (bit 0) and a question (bit 4).
 */
package mobi.dorvaza.core.flags;

import mobi.dorvaza.base.RecognitionScope;

public class TypeFlags {
	public static boolean isModal(RecognitionScope scope) {
		return hasFlags(scope, 1);
	}

	public static boolean isQuestion(RecognitionScope scope) {
		return hasFlags(scope, 1 << 4);
	}

	private static boolean hasFlags(RecognitionScope scope, int flags) {
		return scope != null && (scope.getScope() & flags) != 0;
	}
}
