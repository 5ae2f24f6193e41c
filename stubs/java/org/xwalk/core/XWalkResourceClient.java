// Stand-in for the Crosswalk web runtime (a native runtime that can't be had here): the resource client of a view.
package org.xwalk.core;

public class XWalkResourceClient {
    private final XWalkView view;

    public XWalkResourceClient(XWalkView view) {
        this.view = view;
    }
}
