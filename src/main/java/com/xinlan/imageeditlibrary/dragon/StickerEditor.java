package com.xinlan.imageeditlibrary.dragon;

/**
 * Holds the listener type a Sticker is given through setEditListener. Nothing in the library calls
 * a member of it, so it declares none.
 */
public class StickerEditor {

    /**
     * An empty marker type. BaseSticker only stores the instance it is given.
     */
    public interface EditListener {
    }
}
