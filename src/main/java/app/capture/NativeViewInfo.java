/*
 * Holds what is known about one view: its tree path, class name, title, responsiveness, list
 * membership, bounds and index, and only the title can change after construction. getElementId
 * returns the tree path, isButton is the inverse of unresponsive, and isNative is true only for a
 * non-empty class name. Bounds and viewIndex are read only by toString.
 */
package app.capture;

import pro.userx.Bounds;

public class NativeViewInfo {

    private String viewTreePath;
    private String viewClassName;
    private String viewTitle;
    private boolean unresponsive;
    private boolean insideDynamicList;
    private Bounds bounds;
    private int viewIndex;

    public NativeViewInfo(String viewTreePath, String viewClassName, String viewTitle,
                          boolean unresponsive, boolean isInsideDynamicList,
                          Bounds bounds, int viewIndex) {
        this.viewTreePath = viewTreePath;
        this.viewClassName = viewClassName;
        this.viewTitle = viewTitle;
        this.unresponsive = unresponsive;
        this.insideDynamicList = isInsideDynamicList;
        this.bounds = bounds;
        this.viewIndex = viewIndex;
    }

    public void setViewTitle(String title){ this.viewTitle = title; }

    public static NativeViewInfo createEmpty(){
        // Placeholder with empty strings, index -1 and unresponsive set, so both isNative and
        // isButton return false for it.
        return new NativeViewInfo("", "", "", true, false, new Bounds(), -1);
    }

    public String getViewClassName(){ return viewClassName; }

    public String getElementId() {
        return viewTreePath;
    }

    public boolean isButton() {
        return !unresponsive;
    }

    public boolean isNative() {
        return !viewClassName.isEmpty();
    }

    public String getViewTitle() {
        return viewTitle;
    }

    public boolean isInsideDynamicList(){return insideDynamicList;}

    public boolean isUnresponsive(){
        return unresponsive;
    }
    @Override
    public String toString() {
        return "NativeViewInfo{" +
                "viewTreePath='" + viewTreePath + '\'' +
                ", viewClassName='" + viewClassName + '\'' +
                ", viewTitle='" + viewTitle + '\'' +
                ", unresponsive=" + unresponsive +
                ", insideDynamicList=" + insideDynamicList +
                ", bounds=" + bounds +
                ", viewIndex=" + viewIndex +
                '}';
    }
}
