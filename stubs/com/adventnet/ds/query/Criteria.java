// Stand-in for the persistence framework's query criteria: column, value, comparator
// (0 = equal, 1 = not equal) and whether the comparison is case sensitive.
package com.adventnet.ds.query;

public record Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
}
