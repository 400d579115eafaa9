/*
 * Declares an empty final class that has no fields or methods.
 */
package com.selnotec.xiquku.ui;

public final class UiPlaceholder {
}
