package com.chad.library.adapter.base.entity;

/**
 * Both results depend only on pxuUkpf(), so subclasses choose between the two values by overriding
 * that flag.
 */
public abstract class GzeyG_2 implements ARkAiwNDO_2 {
    @Override
    public int GzeyG() {
        if (pxuUkpf()) {
            return -99;
        } else {
            return -100;
        }
    }
}
