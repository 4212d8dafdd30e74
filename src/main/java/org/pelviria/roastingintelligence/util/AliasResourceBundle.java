/*
 * Resource bundle that answers each registered alias key with the parent's entry for its target
 * key and leaves every other key to the parent. Aliases are registered through the fluent pair
 * alias(name).m_(target), which writes into the shared alias map. The inherited getObject calls
 * handleGetObject first and falls back to the parent chain when it returns null.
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;

public final class AliasResourceBundle extends ResourceBundle {

	private static final Log _log = LogFactory.getLog(AliasResourceBundle.class);

	private final Map<String, String> _aliases = new HashMap<String, String>();

	public AliasResourceBundle(final ResourceBundle parent) {
		setParent(parent);
	}

	@Override
	protected Object handleGetObject(final String key) {
		if (_aliases.containsKey(key)) {
			final String targetKey = _aliases.get(key);
			if (parent.containsKey(targetKey)) {
				return parent.getObject(targetKey);
			} else if (_log.isTraceEnabled()) {
				_log.trace(String.format("Missing key %s for alias %s", targetKey, key));
			}
			// If the target is absent from the parent, the target key text itself is returned, so
			// getObject never throws MissingResourceException for a registered alias.
			return targetKey;
		}
		// Null makes the inherited getObject continue with the parent chain for keys that are not
		// aliases.
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Enumeration<String> getKeys() {
		// Alias names come first, followed by the parent's keys when a parent is set.
		Iterator<String> it = _aliases.keySet().iterator();
		if (parent != null) {
			it = new IteratorChain<String>(it, new EnumerationIterator<String>(parent.getKeys()));
		}
		return new IteratorEnumeration<String>(it);
	}

	public Alias alias(final String alias) {
		return new Alias(alias);
	}

	public Alias alias(final Enum<?> e) {
		return new Alias(e.name());
	}

	public Alias alias(final String alias, final Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
		// The key is the alias followed by the class's simple name, e.g. "label" with a class
		// named DemoFactory becomes "labelDemoFactory".
		return new Alias(alias + sourceFactoryClass.getSimpleName());
	}

	public final class Alias {

		private final String _alias;

		private Alias(final String alias) {
			if (alias == null) {
				throw new NullPointerException();
			}
			_alias = alias;
		}

		/**
		 * Registers or replaces the target for this alias, and the null checks keep nulls out of
		 * the map.
		 */
		public void m_(final String target) {
			if (target == null) {
				throw new NullPointerException();
			}
			_aliases.put(_alias, target);
		}

	}

}
