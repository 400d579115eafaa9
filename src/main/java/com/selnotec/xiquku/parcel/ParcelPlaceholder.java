package com.selnotec.xiquku.parcel;

/**
 * Final class with an empty body; it cannot be subclassed.
 */
public final class ParcelPlaceholder {
}
