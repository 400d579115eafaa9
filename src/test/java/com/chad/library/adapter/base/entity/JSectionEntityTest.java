/*
 * Checks that a JSectionEntity's item type depends only on isHeader, with header entries getting
 * one fixed value and ordinary entries another.
 */
package com.chad.library.adapter.base.entity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JSectionEntityTest {

    /**
     * An anonymous entity whose only behaviour is the isHeader flag it is given.
     */
    private static JSectionEntity entity(final boolean header) {
        return new JSectionEntity() {
            @Override
            public boolean isHeader() {
                return header;
            }
        };
    }

    @Test
    public void headerAndNormalItemGetTheirTypes() {
        SectionEntity header = entity(true);
        SectionEntity item = entity(false);
        assertEquals(-99, header.getItemType());
        assertEquals(-100, item.getItemType());
    }
}
