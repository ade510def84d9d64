/*
 * Declares one predicate that decides, per tag string, whether it passes.
 */
package Interfaces;

public interface ITagFilter {
    boolean filterTags(String tag);
}
