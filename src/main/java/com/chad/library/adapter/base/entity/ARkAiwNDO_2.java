package com.chad.library.adapter.base.entity;

/**
 * A list entity that is either a section header or a normal item: GzeyG() gives its view type
 * (GzeyG_2 answers -99 for a header, -100 for a normal item), pxuUkpf() whether it is a header.
 */
public interface ARkAiwNDO_2 {

    int GzeyG();

    boolean pxuUkpf();
}
