/*
 * Keeps one value per metric and dimension set in a two-level ConcurrentHashMap: the outer map is
 * keyed by namespace plus metric name, and the inner map by the dimension set. Every overload
 * without a namespace passes a null namespace, so those calls share their own key space. Writes go
 * through getOrCreate, which builds inner maps on demand, while get and remove only look up.
 */
package com.belritia.collection.instr;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Thread safe storage map for metric values at different dimensions (e.g. Counts).
 * @param <T> The value type.
 */
public class DimensionalMetricMap<T> {

	/**
	 * Returning false from accept ends the forEach walk at once.
	 */
	public interface Consumer<T> {
		
		public boolean accept(String metric, Set<Dimension> dimensions, T value);
	}
	
	public interface NamespacedConsumer<T> {
		
		public boolean accept(String namespace, String metric, Set<Dimension> dimensions, T value);
	}
	
	/**
	 * Record equality compares both fields, so a null namespace never matches a named namespace
	 * that has the same metric name.
	 */
	private record Key(String ns, String name) { }
	
	private final Map<Key, Map<Set<Dimension>, T>> data = new ConcurrentHashMap<Key, Map<Set<Dimension>, T>>();
	
	public T get(String metric, Set<Dimension> dimensions) {
		return get(null, metric, dimensions);
	}
	
	public T get(String namespace, String metric, Set<Dimension> dimensions) {
		
		final Key key = new Key(namespace, metric);
		final Map<Set<Dimension>, T> map = data.get(key);
		
		// A missing metric yields null without adding an empty inner map.
		return map == null ? null : map.get(dimensions);
	}
	
	public T put(String metric, Set<Dimension> dimensions, T value) {
		return put(null, metric, dimensions, value);
	}
	
	public T put(String namespace, String metric, Set<Dimension> dimensions, T value) {
		return getOrCreate(namespace, metric).put(dimensions, value);
	}
	
	private Map<Set<Dimension>, T> getOrCreate(String ns, String metric) {
		
		final Key key = new Key(ns, metric);
		Map<Set<Dimension>, T> map = data.get(key);

		// The plain lookup returns an existing inner map directly; when it is absent,
		// computeIfAbsent makes racing callers receive the same inner map, so no write lands in a
		// discarded one.
		if (map == null) {
			map = data.computeIfAbsent(key, k -> new ConcurrentHashMap<Set<Dimension>, T>());
		}
		
		return map;
	}
	
	public T putIfAbsent(String metric, Set<Dimension> dimensions, T value) {
		return putIfAbsent(null, metric, dimensions, value);
	}
	
	public T putIfAbsent(String namespace, String metric, Set<Dimension> dimensions, T value) {
		
		Map<Set<Dimension>, T> map = getOrCreate(namespace, metric);
		
		return map.putIfAbsent(dimensions, value);
	}
	
	public T computeIfAbsent(String metric, Set<Dimension> dimensions, Function<Set<Dimension>, T> mappingFunction) {
		return computeIfAbsent(null, metric, dimensions, mappingFunction);
	}
	
	public T computeIfAbsent(String namespace, String metric, Set<Dimension> dimensions, Function<Set<Dimension>, T> mappingFunction) {
		
		Map<Set<Dimension>, T> map = getOrCreate(namespace, metric);
		
		// The mapping function runs only when the dimension set has no value; if it returns null,
		// nothing is stored and null is returned.
		return map.computeIfAbsent(dimensions, mappingFunction);
	}
	
	public void forEach(Consumer<T> consumer) {

		for (Map.Entry<Key, Map<Set<Dimension>, T>> outer : data.entrySet()) {
			
			final Key key = outer.getKey();
			// The namespace is dropped here, so equal metric names from different namespaces reach
			// this consumer looking identical.
			final String metric = key.name;
			
			for (Map.Entry<Set<Dimension>, T> inner : outer.getValue().entrySet()) {
				
				if (!consumer.accept(metric, inner.getKey(), inner.getValue())) {
					return;
				}
			}
		}
	}
	
	public void forEach(NamespacedConsumer<T> consumer) {
		
		for (Map.Entry<Key, Map<Set<Dimension>, T>> outer : data.entrySet()) {
			
			final Key key = outer.getKey();
			final String ns = key.ns;
			final String metric = key.name;
			
			for (Map.Entry<Set<Dimension>, T> inner : outer.getValue().entrySet()) {
				
				if (!consumer.accept(ns, metric, inner.getKey(), inner.getValue())) {
					return;
				}
			}
		}
	}
	
	public T remove(String metric, Set<Dimension> dimensions) {
		return remove(null, metric, dimensions);
	}
	
	public T remove(String namespace, String metric, Set<Dimension> dimensions) {
		
		final Map<Set<Dimension>, T> map = data.get(new Key(namespace, metric));
		
		// Removing the last value leaves an empty inner map in data, which forEach simply passes
		// over.
		return map != null ? map.remove(dimensions) : null;
	}
	
	public void clear() {
		data.clear();
	}
}
