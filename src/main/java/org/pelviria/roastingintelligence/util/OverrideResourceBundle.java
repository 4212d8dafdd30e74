/*
 * Layers key-to-message overrides on top of a parent bundle: lookups check the override map, and
 * on a miss the standard ResourceBundle lookup falls back to the parent. override returns the
 * bundle so calls can be chained.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.collections4.iterators.EnumerationIterator;
import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.IteratorEnumeration;

public class OverrideResourceBundle extends ResourceBundle {

    private final Map<String, String> overrides = new HashMap<>();

    public OverrideResourceBundle(ResourceBundle parent) {
        setParent(parent);
    }

    public OverrideResourceBundle override(String key, String message) {
        overrides.put(key, message);
        return this;
    }

    @Override
    protected Object handleGetObject(String key) {
        // A miss returns null, so getObject delegates to the parent; an override stored with a
        // null message also falls through this way.
        return overrides.get(key);
    }

    @Override
    public Enumeration<String> getKeys() {
        // Override keys come first, then the parent's keys; an overridden key that also exists in
        // the parent is listed twice.
        Iterator<String> it = overrides.keySet().iterator();
        if (parent != null) {
            it = new IteratorChain(it, new EnumerationIterator(parent.getKeys()));
        }
        return new IteratorEnumeration(it);
    }
}
