/*
 * Declares an empty package-private class with no members or behaviour.
 */
package mobi.dorvaza.recognition;

class RecognitionHelper {}
