/*
 * Accepts every abstract MetricsClient call and discards it. Each override has an empty body, so
 * no value, supplier, identifier or dimension set is read or kept. Only methods without a
 * namespace are overridden, so the namespaced defaults still throw UnsupportedOperationException,
 * and because the class is final no subclass can add them. The TimeUnit timer overloads are not
 * overridden either and keep their empty default bodies.
 */
package com.belritia.collection.instr;

import com.belritia.collection.datamodel.Severity;
import com.belritia.collection.datamodel.Unit;

import java.util.Set;
import java.util.function.DoubleSupplier;

/**
 * No-op (dummy) metrics client implementation. Use this when you don't have an implementation of the {@link MetricsClient}
 * interface that will record and dispatch metric data.
 */
public final class NoOpMetricsClient implements MetricsClient {

	/**
	 * Holds no resources, so close can be called any number of times, and later calls still do
	 * nothing.
	 */
	@Override
	public void close() { }

	@Override
	public void increment(String metric) { }

	@Override
	public void increment(String metric, double sampleRate) { }

	@Override
	public void increment(String metric, Set<Dimension> dimensions) {
	}

	@Override
	public void increment(String metric, double sampleRate, Set<Dimension> dimensions) {
	}

	@Override
	public void decrement(String metric) { }

	@Override
	public void decrement(String metric, double sampleRate) { }

	@Override
	public void decrement(String metric, Set<Dimension> dimensions) {
	}

	@Override
	public void decrement(String metric, double sampleRate, Set<Dimension> dimensions) {
	}

	@Override
	public void count(String metric, long delta) { }

	@Override
	public void count(String metric, long delta, double sampleRate) { }

	@Override
	public void count(String metric, long delta, Set<Dimension> dimensions) {
	}

	@Override
	public void count(String metric, long delta, double sampleRate, Set<Dimension> dimensions) {
	}

	/**
	 * The supplier is never invoked or stored, so nothing samples it and nothing keeps it alive.
	 */
	@Override
	public void gauge(String metric, DoubleSupplier supplier) { }

	@Override
	public void gauge(String metric, DoubleSupplier supplier, Set<Dimension> dimensions) {
	}
	@Override
	public void gauge(String metric, DoubleSupplier supplier, Unit unit) { }

	@Override
	public void gauge(String metric, DoubleSupplier supplier, Unit unit, Set<Dimension> dimensions) {
	}

	@Override
	public void gauge(String metric, double absoluteValue) { }

	@Override
	public void gauge(String metric, double absoluteValue, Unit unit) {
	}

	@Override
	public void gauge(String metric, double absoluteValue, Set<Dimension> dimensions) {
	}

	@Override
	public void gauge(String metric, double absoluteValue, Unit unit, Set<Dimension> dimensions) {
	}

	/**
	 * With no stored gauge there is no value to adjust, so delta is ignored.
	 */
	@Override
	public void adjustGauge(String metric, double delta) { }

	@Override
	public void adjustGauge(String metric, double delta, Unit unit) {
	}

	@Override
	public void adjustGauge(String metric, double delta, Set<Dimension> dimensions) {
	}

	@Override
	public void adjustGauge(String metric, double delta, Unit unit, Set<Dimension> dimensions) {
	}

	/**
	 * No sampler was ever registered, so there is nothing to remove.
	 */
	@Override
	public void removeGaugeSampler(String metric) {
	}

	@Override
	public void removeGaugeSampler(String metric, Set<Dimension> dimensions) {
	}

	@Override
	public void clearGaugeSamplers() { }

	/**
	 * No set is kept, so repeated identifiers have no effect.
	 */
	@Override
	public void unique(String metric, String identifier) { }

	@Override
	public void unique(String metric, String identifier, Set<Dimension> dimensions) {
	}

	@Override
	public void timer(String metric, long millis) { }

	@Override
	public void timer(String metric, long millis, double sampleRate) { }

	@Override
	public void timer(String metric, long millis, Set<Dimension> dimensions) {
	}

	@Override
	public void timer(String metric, long millis, double sampleRate, Set<Dimension> dimensions) {
	}

	/**
	 * The event is dropped without checking its arguments, so null name, message or severity raise
	 * no error.
	 */
	@Override
	public void event(String name, String message, Severity severity) {
	
	}

	@Override
	public void event(String name, String message, Severity severity, Set<Dimension> dimensions) {
	}

	@Override
	public void attribute(String name, String value) {
	}

	/**
	 * Attributes with dimensions are dropped the same way.
	 */
	@Override
	public void attribute(String name, String value, Set<Dimension> dimensions) {	
	}
}
