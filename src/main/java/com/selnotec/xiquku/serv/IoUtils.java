/*
 * Final class with no members; it declares no fields, methods or constructors.
 */
package com.selnotec.xiquku.serv;

public final class IoUtils {
}
