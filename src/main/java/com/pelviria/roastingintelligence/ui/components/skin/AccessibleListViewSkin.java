/*
 * Exposes the list view's horizontal and vertical scroll bars, which VirtualFlow only offers to
 * subclasses, by installing a VirtualFlow subclass with public accessors.
 */
package com.pelviria.roastingintelligence.ui.components.skin;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.ListViewSkin;
import javafx.scene.control.skin.VirtualFlow;

public class AccessibleListViewSkin<T> extends ListViewSkin<T> {

    public AccessibleListViewSkin(ListView<T> control) {
        super(control);
    }

    public final ScrollBar accessHbar() {
        return accessVirtualFlow().accessHbar();
    }

    public final ScrollBar accessVbar() {
        return accessVirtualFlow().accessVbar();
    }

    public final AccessibleVirtualFlow<ListCell<T>> accessVirtualFlow() {
        // The unchecked cast holds because createVirtualFlow below always supplies an
        // AccessibleVirtualFlow.
        return (AccessibleVirtualFlow<ListCell<T>>) getVirtualFlow();
    }

    @Override
    protected VirtualFlow<ListCell<T>> createVirtualFlow() {
        return new AccessibleVirtualFlow<>();
    }


    public static class AccessibleVirtualFlow<C extends IndexedCell> extends VirtualFlow<C> {

        /**
         * getHbar and getVbar are protected in VirtualFlow. These final wrappers make them
         * callable from the skin and from outside.
         */
        public final ScrollBar accessHbar() {
            return this.getHbar();
        }

        public final ScrollBar accessVbar() {
            return this.getVbar();
        }
    }
}
