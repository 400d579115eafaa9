package com.selnotec.xiquku.parcel;

/**
 * Gson model of one entry in the {@code content} array of the category lists (listcate,
 * listcateForKanxi, listCates) and of the province list (listProvince).
 */
public class CategoryTag {

    /**
     * Gson fills these from JSON keys of the same names, so renaming a field breaks parsing of
     * that key.
     */
    public int id;
    public String name;
    public String pic;
    public String descdetail;

    public CategoryTag() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public String getDescdetail() {
        return descdetail;
    }
}
