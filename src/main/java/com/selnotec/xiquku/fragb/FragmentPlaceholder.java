/*
 * Declares an empty final class with no members or behaviour.
 */
package com.selnotec.xiquku.fragb;

public final class FragmentPlaceholder {
}
