package com.chad.library.adapter.base.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GzeyG_2Test {

    private static GzeyG_2 entity(final boolean header) {
        return new GzeyG_2() {
            @Override
            public boolean pxuUkpf() {
                return header;
            }
        };
    }

    @Test
    public void headerAndNormalItemGetTheirTypes() {
        ARkAiwNDO_2 header = entity(true);
        ARkAiwNDO_2 item = entity(false);
        assertEquals(-99, header.GzeyG());
        assertEquals(-100, item.GzeyG());
    }
}
