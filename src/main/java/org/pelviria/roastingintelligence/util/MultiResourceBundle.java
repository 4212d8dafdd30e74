/*
 * Looks up resource keys in the parent bundle first and then in each additional bundle in the
 * order given, returning the value from the first bundle that contains the key. getKeys chains the
 * parent's keys ahead of each additional bundle's keys, so a key held by several bundles is listed
 * more than once. The parent must be non-null, since both methods call it directly.
 */
package org.pelviria.roastingintelligence.util;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;

import org.apache.commons.collections4.iterators.EnumerationIterator;
import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.collections4.iterators.IteratorEnumeration;

public class MultiResourceBundle extends ResourceBundle
{
    private final ResourceBundle[] _additionalBundles;

    public MultiResourceBundle(ResourceBundle parent,
                               ResourceBundle... additionalBundles)
    {

        setParent(parent);
        _additionalBundles = additionalBundles;
    }

    @Override
    protected Object handleGetObject(String key)
    {

        if (parent.containsKey(key))
            return parent.getObject(key);

        // Reached only when the parent lacks the key; an earlier additional bundle shadows later
        // ones.
        for (ResourceBundle bundle : _additionalBundles) {
            if (bundle.containsKey(key))
                return bundle.getObject(key);
        }

        // Returning null makes ResourceBundle.getObject fall back to the parent, which also
        // misses, so the caller gets a MissingResourceException.
        return null;
    }

    @Override
    public Enumeration<String> getKeys()
    {

        // LinkedHashSet keeps insertion order, so the parent's iterator is drained first; it holds
        // iterators, not keys, so duplicate keys are not removed.
        Collection<Iterator<? extends String>> its = new LinkedHashSet<Iterator<? extends String>>();

        // Parent keys first
        its.add(new EnumerationIterator(parent.getKeys()));

        for (ResourceBundle bundle : _additionalBundles) {
            its.add(new EnumerationIterator(bundle.getKeys()));
        }

        return new IteratorEnumeration(new IteratorChain(its));
    }
}
