package com.pelviria.roastingintelligence.ui.util;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.TransformationList;

/**
 * Reverses the sorting of a list but still throws notifications at a forward traversal.
 * <p>objects added at the beginning of a list are added to the end of the display, and objects removed from the beginning
 * are removed from the end of the display.</p>
 *
 * @param <E> The element type of the list.
 */
public class ReverseList<E> extends TransformationList<E, E> {

    /**
     * Creates a new transformed list.
     *
     * @param source The underlying source list.
     */
    public ReverseList(ObservableList<? extends E> source) {
        super(source);
    }

    @Override
    public E get(int index) {
        return getSource().get(getSourceIndex(index));
    }


    @Override
    public int getSourceIndex(int position) {
        // Maps view position i to source index size-1-i. For example, with size 5, position 0
        // reads source index 4. The mapping is its own inverse, so getViewIndex uses the same
        // formula.
        return getSource().size() - position - 1;
    }

    @Override
    public int getViewIndex(int index) {
        return getSource().size() - index - 1;
    }

    @Override
    public int size() {
        return getSource().size();
    }

    /**
     * Traverses the changes of the list in a forward direction using {@link ListChangeListener.Change#next()} in
     * order to notify elements in reversed order.
     *
     * @param c The change of the items.
     */
    @Override
    protected void sourceChanged(ListChangeListener.Change<? extends E> c) {
        // All sub-changes of one source change are sent to listeners as a single change event.
        beginChange();

        while (c.next()) {
            if (c.wasPermutated()) {
                int index = 0;
                // Walks the source range from its top index down, so slot 0 holds the lowest view
                // index of the reversed range.
                int[] permutations = new int[c.getTo() - c.getFrom()];

                for (int i = c.getTo() - 1; i >= c.getFrom(); i--) {
                    permutations[index++] = getViewIndex(c.getPermutation(i));
                }

                // A source range [from, to) becomes the view range [view(to-1), view(from)+1). For
                // example, with size 5, source [1, 3) becomes view [2, 4).
                nextPermutation(getViewIndex(c.getTo() - 1), getViewIndex(c.getFrom()) + 1, permutations);
            } else if (c.wasUpdated()) {
                for (int i = c.getTo() - 1; i >= c.getFrom(); i--) {
                    nextUpdate(getViewIndex(i));
                }
            } else if (c.wasReplaced()) {
                nextReplace(getViewIndex(c.getTo() - 1), getViewIndex(c.getFrom()) + 1, c.getRemoved());
            } else if (c.wasAdded()) {
                // getViewIndex uses the size after the change, which already includes the added
                // elements.
                nextAdd(getViewIndex(c.getTo() - 1), getViewIndex(c.getFrom()) + 1);
            } else if (c.wasRemoved()) {
                // For a removal getTo() equals getFrom(), and the size is already reduced. The
                // view index of from-1 is therefore where the removed block started in the view.
                nextRemove(getViewIndex(c.getTo() - 1), c.getRemoved());
            }
        }

        endChange();
    }
}
