/*
 * Final class with no members, so it holds no state and no behaviour.
 */
package com.selnotec.xiquku.fraga;

public final class FragmentUtils {
}
