package com.selnotec.xiquku.ui;

/**
 * This class declares no members.
 */
public final class UiPlaceholder {
}
