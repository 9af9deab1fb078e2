/*
 * Declares an empty package-private class with no members.
 */
package mobi.jalvato.android.sections.list;

class ListTag {
}
