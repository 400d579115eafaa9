package com.xinlan.imageeditlibrary.dragon;

import android.graphics.Typeface;

public enum TextStickerTypeface {
    /**
     * The path is stored in address and the display name in displayName. Type 0 marks the entry with
     * an empty path, and type 1 marks entries with a path under fonts/.
     */
    DEFAULT(0, "", "默认"),
    FZHL(1, "fonts/方正华隶.ttf", "方正华隶"),
    FZGL(1, "fonts/方正古隶.ttf", "方正古隶"),
    FZXZ(1, "fonts/方正小篆.TTF", "方正小篆"),
    FZZY(1, "fonts/方正正圆.ttf", "方正正圆"),
    FZCY(1, "fonts/方正粗圆.ttf", "方正粗圆");

    public int type;
    public String displayName;
    public boolean isSelected;
    public String previewPath;
    public String address;
    public int typefaceId;
    public Typeface typeface;

    private TextStickerTypeface(int type, String address, String name) {
        this.type = type;
        this.address = address;
        this.displayName = name;
        // Ids come from a shared counter in declaration order, so DEFAULT gets 0 and FZCY gets 5.
        this.typefaceId = getIndex();
    }

    static int nextId;
    //得到字体的序值
    public static int getIndex() {
        return nextId++;
    }
}
