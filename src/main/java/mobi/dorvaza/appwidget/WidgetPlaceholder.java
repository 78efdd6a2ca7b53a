/*
 * Empty package-private class with no members or behaviour.
 */
package mobi.dorvaza.appwidget;

class WidgetPlaceholder { }
