/*
 * Orders Pairs ascending by their second component, read as Int; other values throw
 * ClassCastException.
 */
package com.torsatra.pigeons

class PairComparator<T>: Comparator<T> {
    override fun compare(o1: T, o2: T): Int = ((o1 as kotlin.Pair<*, *>).second as Int).compareTo((o2 as kotlin.Pair<*, *>).second  as Int)
}
