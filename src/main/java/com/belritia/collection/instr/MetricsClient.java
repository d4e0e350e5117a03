package com.belritia.collection.instr;

import com.belritia.collection.datamodel.Severity;
import com.belritia.collection.datamodel.Unit;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleSupplier;

/**
 * The metrics client interface. This services calls to increment keys, set gauge keys,
 * adjust gauge keys, create unique report keys, send arbitrary timer values and submit events.
 * Namespaced methods are unsupported unless an implementation overrides them.
 */
public interface MetricsClient extends AutoCloseable {

	/**
	 * Close this client.
	 */
	@Override
	public void close();
	
	/**
	 * Increments the specified metric once.
	 * @param metric The metric to increment.
	 */
	public void increment(String metric);

	/**
	 * Increments a namespaced metric once.
	 * @param namespace The metric namespace.
	 * @param metric The metric to increment.
	 */
	public default void increment(String namespace, String metric) {
		// Being a default lets an implementation compile without namespace support, at the cost of
		// failing at the call. NoOpMetricsClient does not override it, so it throws there too. A
		// literal null second argument also matches increment(metric, dimensions) and needs a cast
		// to compile.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Increments the specified metric once at the specified sample rate.
	 * @param metric The metric to increment.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public void increment(String metric, double sampleRate);

	/**
	 * Increments the specified namespaced metric once at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The metric to increment.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public default void increment(String namespace, String metric, double sampleRate) {
		// The sample rate is never read. Even a rate of zero throws, so a throttled call still
		// fails.
		throw new UnsupportedOperationException();
	}

	/**
	 * Increments a dimensional metric once.
	 * @param metric The metric to increment.
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public void increment(String metric, Set<Dimension> dimensions);
	
	/**
	 * Increments a namespaced dimensional metric once.
	 * @param namespace The metric namespace.
	 * @param metric The metric to increment.
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void increment(String namespace, String metric, Set<Dimension> dimensions) {
		// There is no fallback to increment(metric, dimensions), so a namespaced metric never
		// lands in the un-namespaced space by default.
		throw new UnsupportedOperationException();
	}

	/**
	 * Increments a dimensional metric once at the specified sample rate.
	 * @param metric The metric to increment.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public void increment(String metric, double sampleRate, Set<Dimension> dimensions);

	/**
	 * Increments a namespaced dimensional metric once at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The metric to increment.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void increment(String namespace, String metric, double sampleRate, Set<Dimension> dimensions) {
		// It throws before the dimensions are touched, so an empty or null set makes no
		// difference.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Decrements the specified metric once.
	 * @param metric The metric to decrement.
	 */
	public void decrement(String metric);
	
	/**
	 * Decrements the specified namespaced metric once.
	 * @param namespace The metric namespace.
	 * @param metric The metric to decrement.
	 */
	public default void decrement(String namespace, String metric) {
		// This does not delegate to count(namespace, metric, -1), which also throws. Overriding
		// one does not enable the other.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Decrements the specified metric once at the specified sample rate.
	 * @param metric The metric to decrement.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public void decrement(String metric, double sampleRate);
	
	/**
	 * Decrements the specified namespaced metric once at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The metric to decrement.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public default void decrement(String namespace, String metric, double sampleRate) {
		// Overriding only decrement(metric, sampleRate) leaves this form throwing. Each namespaced
		// overload must be overridden on its own.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Decrements a dimensional metric once.
	 * @param metric The metric to decrement.
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public void decrement(String metric, Set<Dimension> dimensions);

	/**
	 * Decrements a namespaced dimensional metric once.
	 * @param namespace The metric namespace.
	 * @param metric The metric to decrement.
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void decrement(String namespace, String metric, Set<Dimension> dimensions) {
		// A literal null dimensions argument is fine here. decrement("a", null), however, matches
		// both decrement(namespace, metric) and decrement(metric, dimensions) and does not compile
		// without a cast.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Decrements a dimensional metric once at the specified sample rate.
	 * @param metric The metric to decrement.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public void decrement(String metric, double sampleRate, Set<Dimension> dimensions);

	/**
	 * Decrements a namespaced dimensional metric once at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The metric to decrement.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void decrement(String namespace, String metric, double sampleRate, Set<Dimension> dimensions) {
		// All arguments are ignored. A caller that catches this exception has recorded nothing for
		// the metric.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adjusts the specified metric by the given amount.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 */
	public void count(String metric, long delta);
	
	/**
	 * Adjusts the specified namespaced metric by the given amount.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 */
	public default void count(String namespace, String metric, long delta) {
		// The delta is never read. Zero, negative and positive deltas all throw alike.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adjusts the specified metric by the given amount at the specified sample rate.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public void count(String metric, long delta, double sampleRate);
	
	/**
	 * Adjusts the specified namespaced metric by the given amount at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public default void count(String namespace, String metric, long delta, double sampleRate) {
		// A call site that works against one implementation can throw against another, including
		// NoOpMetricsClient, which overrides none of the namespaced forms.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adjusts a dimensional metric by the given amount.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public void count(String metric, long delta, Set<Dimension> dimensions);
	
	/**
	 * Adjusts a namespaced dimensional metric by the given amount.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void count(String namespace, String metric, long delta, Set<Dimension> dimensions) {
		// Whether this throws depends only on the runtime class, never on the delta or the
		// dimension set.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adjusts a dimensional metric by the given amount at the specified sample rate.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public void count(String metric, long delta, double sampleRate, Set<Dimension> dimensions);
	
	/**
	 * Adjusts a namespaced dimensional metric by the given amount at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void count(String namespace, String metric, long delta, double sampleRate, Set<Dimension> dimensions) {
		// This widest count overload is not a funnel for the narrower namespaced count forms. Each
		// of those throws on its own.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the specified metric to the given value.
	 * @param metric The metric to set.
	 * @param absoluteValue The absolute value to set.
	 */
	public void gauge(String metric, double absoluteValue);
	
	/**
	 * Sets the specified namespaced metric to the given value.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param absoluteValue The absolute value to set.
	 */
	public default void gauge(String namespace, String metric, double absoluteValue) {
		// The value is never read, so NaN and infinities throw the same as finite values.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the specified metric to the given value.
	 * @param metric The metric to set.
	 * @param absoluteValue The absolute value to set.
	 * @param unit The unit of measure for the metric.
	 */
	public void gauge(String metric, double absoluteValue, Unit unit);
	
	/**
	 * Sets the specified namespaced metric to the given value.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param absoluteValue The absolute value to set.
	 * @param unit The unit of measure for the metric.
	 */
	public default void gauge(String namespace, String metric, double absoluteValue, Unit unit) {
		// The unit is never inspected, so a null unit gives UnsupportedOperationException, not
		// NullPointerException.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets a dimensional metric to the given value.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param absoluteValue The absolute value to set.
	 */
	public void gauge(String metric, double absoluteValue, Set<Dimension> dimensions);
	
	/**
	 * Sets a namespaced dimensional metric to the given value.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param absoluteValue The absolute value to set.
	 */
	public default void gauge(String namespace, String metric, double absoluteValue, Set<Dimension> dimensions) {
		// Overriding gauge(metric, absoluteValue, dimensions) does not reach this method. The
		// namespaced form has to be overridden separately.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets a dimensional metric to the given value.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param absoluteValue The absolute value to set.
	 * @param unit The unit of measure for the metric.
	 */
	public void gauge(String metric, double absoluteValue, Unit unit, Set<Dimension> dimensions);
	
	/**
	 * Sets a namespaced dimensional metric to the given value.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param absoluteValue The absolute value to set.
	 * @param unit The unit of measure for the metric.
	 */
	public default void gauge(String namespace, String metric, double absoluteValue, Unit unit, Set<Dimension> dimensions) {
		// Neither unit nor dimensions are examined before throwing.
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the specified sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param metric The sampled metric to set.
	 * @param supplier The DoubleSupplier to obtain the value.
	 */
	public void gauge(String metric, DoubleSupplier supplier);

	/**
	 * Sets the specified namespaced sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param namespace The metric namespace.
	 * @param metric The sampled metric to set.
	 * @param supplier The DoubleSupplier to obtain the value.
	 */
	public default void gauge(String namespace, String metric, DoubleSupplier supplier) {
		// The supplier is never called or stored, so no sampler is registered and nothing keeps a
		// reference to it.
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets a dimensional sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param metric The sampled metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param supplier The DoubleSupplier to obtain the values.
	 */
	public void gauge(String metric, DoubleSupplier supplier, Set<Dimension> dimensions);

	/**
	 * Sets a namespaced dimensional sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param namespace The metric namespace.
	 * @param metric The sampled metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param supplier The DoubleSupplier to obtain the values.
	 */
	public default void gauge(String namespace, String metric, DoubleSupplier supplier, Set<Dimension> dimensions) {
		// No sampler exists after this throws. A matching removeGaugeSampler(namespace, metric,
		// dimensions) would have nothing to remove, and it throws by default as well.
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the specified sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param metric The sampled metric to set.
	 * @param supplier The DoubleSupplier to obtain the values.
	 * @param unit The unit of measure for the metric.
	 */
	public void gauge(String metric, DoubleSupplier supplier, Unit unit);

	/**
	 * Sets the specified namespaced sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param namespace The metric namespace.
	 * @param metric The sampled metric to set.
	 * @param supplier The DoubleSupplier to obtain the values.
	 * @param unit The unit of measure for the metric.
	 */
	public default void gauge(String namespace, String metric, DoubleSupplier supplier, Unit unit) {
		// This throws before the unit or supplier is looked at. A null supplier gives
		// UnsupportedOperationException here.
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets a dimensional sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param metric The sampled metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param supplier The DoubleSupplier to obtain the values.
	 * @param unit The unit of measure for the metric.
	 */
	public void gauge(String metric, DoubleSupplier supplier, Unit unit, Set<Dimension> dimensions);

	/**
	 * Sets a namespaced dimensional sampled metric. Note, it is possible multiple values will be sampled whilst the most recent is published.
	 * @param namespace The metric namespace.
	 * @param metric The sampled metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param supplier The DoubleSupplier to obtain the values.
	 * @param unit The unit of measure for the metric.
	 */
	public default void gauge(String namespace, String metric, DoubleSupplier supplier, Unit unit, Set<Dimension> dimensions) {
		// Overriding the un-namespaced supplier gauges does not make this one work.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Removes the gauge sampler for the given metric. This prevents it recording new values and allows for garbage collection.
	 * @param metric The metric.
	 */
	public void removeGaugeSampler(String metric);

	/**
	 * Removes the gauge sampler for the namespaced metric. This prevents it recording new values and allows for garbage collection.
	 * @param namespace The metric namespace.
	 * @param metric The metric.
	 */
	public default void removeGaugeSampler(String namespace, String metric) {
		// This throws even when no sampler was ever registered. A missing entry is not treated as
		// a no-op.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Removes the gauge sampler for the given dimensional metric. This prevents it recording new values and allows for garbage collection.
	 * @param metric The metric.
	 * @param dimensions The metric dimensions.
	 */
	public void removeGaugeSampler(String metric, Set<Dimension> dimensions);

	/**
	 * Removes the gauge sampler for the given namespaced dimensional metric. This prevents it recording new values and allows for garbage collection.
	 * @param namespace The metric namespace.
	 * @param metric The metric.
	 * @param dimensions The metric dimensions.
	 */
	public default void removeGaugeSampler(String namespace, String metric, Set<Dimension> dimensions) {
		// clearGaugeSamplers has no namespaced form and no default. Only this per-namespace
		// removal path throws by default.
		throw new UnsupportedOperationException();
	}

	/**
	 * Removes all gauge samplers from the client map.
	 */
	public void clearGaugeSamplers();

	/**
	 * Adjusts (increases/decreases) the specified metric by the given amount.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 */
	public void adjustGauge(String metric, double delta);

	/**
	 * Adjusts (increases/decreases) the specified namespaced metric by the given amount.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 */
	public default void adjustGauge(String namespace, String metric, double delta) {
		// The delta is a double here, unlike the long delta of count. Either sign throws.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adjusts (increases/decreases) the specified metric by the given amount.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param unit The unit of measure for the metric.
	 */
	public void adjustGauge(String metric, double delta, Unit unit);
	
	/**
	 * Adjusts (increases/decreases) the specified namespaced metric by the given amount.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param unit The unit of measure for the metric.
	 */
	public default void adjustGauge(String namespace, String metric, double delta, Unit unit) {
		// The unit is unused, so passing null or any Unit value makes no difference to the
		// outcome.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adjusts (increases/decreases) a dimensional metric by the given amount.
	 * @param metric The metric to adjust.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param delta The amount to adjust the metric by. +/-
	 */
	public void adjustGauge(String metric, double delta, Set<Dimension> dimensions);

	/**
	 * Adjusts (increases/decreases) a namespaced dimensional metric by the given amount.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param delta The amount to adjust the metric by. +/-
	 */
	public default void adjustGauge(String namespace, String metric, double delta, Set<Dimension> dimensions) {
		// This sits beside adjustGauge(metric, delta, dimensions) but does not call it. The
		// namespace is never dropped silently.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Adjusts (increases/decreases) a dimensional metric by the given amount.
	 * @param metric The metric to adjust.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param unit The unit of measure for the metric.
	 */
	public void adjustGauge(String metric, double delta, Unit unit, Set<Dimension> dimensions);
	
	/**
	 * Adjusts (increases/decreases) a namespaced dimensional metric by the given amount.
	 * @param namespace The metric namespace.
	 * @param metric The metric to adjust.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param delta The amount to adjust the metric by. +/-
	 * @param unit The unit of measure for the metric.
	 */
	public default void adjustGauge(String namespace, String metric, double delta, Unit unit, Set<Dimension> dimensions) {
		// This is the widest adjustGauge overload. It throws regardless of delta, unit or
		// dimensions.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the cardinality of the set to the given overall count of at least one element had been 
	 * encountered prior to the last flush.
	 * @param metric The metric.
	 * @param identifier A unique identifier for the thing in question (e.g. an account ID).
	 */
	public void unique(String metric, String identifier);

	/**
	 * Sets the cardinality of the set to the given overall count of at least one element had been 
	 * encountered prior to the last flush.
	 * @param metric The metric.
	 * @param identifier A unique identifier for the thing in question (e.g. an account ID).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public void unique(String metric, String identifier, Set<Dimension> dimensions);

	/**
	 * Sets the cardinality of the namespaced set to the given overall count of at least one element had been 
	 * encountered prior to the last flush.
	 * @param namespace The metric namespace.
	 * @param metric The metric.
	 * @param identifier A unique identifier for the thing in question (e.g. an account ID).
	 */
	public default void unique(String namespace, String metric, String identifier) {
		// unique("a", "b", null) matches both this and unique(metric, identifier, dimensions), so
		// such a call needs a cast to compile.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the cardinality of the namespaced set to the given overall count of at least one element had been 
	 * encountered prior to the last flush.
	 * @param namespace The metric namespace.
	 * @param metric The metric.
	 * @param identifier A unique identifier for the thing in question (e.g. an account ID).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void unique(String namespace, String metric, String identifier, Set<Dimension> dimensions) {
		// The identifier is not examined, so duplicates, empty strings and nulls throw alike.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the specified value on the metric.
	 * @param metric The metric to set.
	 * @param millis The time in milliseconds.
	 */
	public void timer(String metric, long millis);
	
	/**
	 * Sets the specified value on the namespaced metric.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param millis The time in milliseconds.
	 */
	public default void timer(String namespace, String metric, long millis) {
		// The duration is never read, so a negative millis value throws like any other.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the specified value on the metric.
	 * @param metric The metric to set.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param millis The time in milliseconds.
	 */
	public void timer(String metric, long millis, double sampleRate);
	
	/**
	 * Sets the specified value on the namespaced metric.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param millis The time in milliseconds.
	 */
	public default void timer(String namespace, String metric, long millis, double sampleRate) {
		// Both millis and sampleRate are ignored. The call fails before any sampling decision.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the specified value on a dimensional metric.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param millis The time in milliseconds.
	 */
	public void timer(String metric, long millis, Set<Dimension> dimensions);
	
	/**
	 * Sets the specified value on a namespaced dimensional metric.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param millis The time in milliseconds.
	 */
	public default void timer(String namespace, String metric, long millis, Set<Dimension> dimensions) {
		// Implementing timer(metric, millis, dimensions) does not cover this namespaced variant.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets the specified value on a dimensional metric.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param millis The time in milliseconds.
	 */
	public void timer(String metric, long millis, double sampleRate, Set<Dimension> dimensions);
	
	/**
	 * Sets the specified value on a namespaced dimensional metric.
	 * @param namespace The metric namespace.
	 * @param metric The metric to set.
	 * @param dimensions The dimensions to assign to the metric.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param millis The time in milliseconds.
	 */
	public default void timer(String namespace, String metric, long millis, double sampleRate, Set<Dimension> dimensions) {
		// This throws, unlike the un-namespaced TimeUnit timers, whose defaults do nothing.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Sets a metric with a given timer. Does nothing unless overridden.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 */
	public default void timer(String metric, long value, TimeUnit unit) {
	}

	/**
	 * Sets a namespaced metric with a given timer.
	 * @param namespace The metric namespace.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 */
	public default void timer(String namespace, String metric, long value, TimeUnit unit) {
		// The un-namespaced timer(metric, value, unit) default silently does nothing, but this one
		// throws. An implementation that overrides only the plain form still fails here.
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets a metric with a given timer at the specified sample rate. Does nothing unless overridden.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public default void timer(String metric, long value, TimeUnit unit, double sampleRate) {
	}

	/**
	 * Sets a namespaced metric with a given timer at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 */
	public default void timer(String namespace, String metric, long value, TimeUnit unit, double sampleRate) {
		// The same split applies: without an override, the un-namespaced sampled TimeUnit timer is
		// a silent no-op while this throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets a dimensional metric with a given timer. Does nothing unless overridden.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void timer(String metric, long value, TimeUnit unit, Set<Dimension> dimensions) {
	}

	/**
	 * Sets a namespaced dimensional metric with a given timer.
	 * @param namespace The metric namespace.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void timer(String namespace, String metric, long value, TimeUnit unit, Set<Dimension> dimensions) {
		// Dimensions do not change the outcome. The plain dimensional TimeUnit form is a no-op by
		// default and this one throws.
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets a dimensional metric with a given timer at the specified sample rate. Does nothing unless overridden.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void timer(String metric, long value, TimeUnit unit, double sampleRate, Set<Dimension> dimensions) {
	}

	/**
	 * Sets a namespaced dimensional metric with a given timer at the specified sample rate.
	 * @param namespace The metric namespace.
	 * @param metric The timed metric.
	 * @param value The value for the metric.
	 * @param unit The value unit.
	 * @param sampleRate The sample rate for submissions (going to zero will act as a throttle).
	 * @param dimensions The dimensions to assign to the metric.
	 */
	public default void timer(String namespace, String metric, long value, TimeUnit unit, double sampleRate, Set<Dimension> dimensions) {
		// This is the only way to combine namespace, TimeUnit, sample rate and dimensions, and it
		// throws unless overridden.
		throw new UnsupportedOperationException();
	}

	/**
	 * Raises an event.
	 * @param name The event name.
	 * @param message The event message.
	 * @param severity The event severity.
	 */
	public void event(String name, String message, Severity severity);

	/**
	 * Raises an event.
	 * @param namespace The event namespace.
	 * @param name The event name.
	 * @param message The event message.
	 * @param severity The event severity.
	 */
	public default void event(String namespace, String name, String message, Severity severity) {
		// Passing literal nulls for both message and severity makes this and event(name, message,
		// severity, dimensions) both applicable, so the call does not compile without a cast.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Raises a dimensional event.
	 * @param name The event name.
	 * @param message The event message.
	 * @param severity The event severity.
	 * @param dimensions The dimensions to assign to the event.
	 */
	public void event(String name, String message, Severity severity, Set<Dimension> dimensions);
	
	/**
	 * Raises a namespaced dimensional event.
	 * @param namespace The event namespace.
	 * @param name The event name.
	 * @param message The event message.
	 * @param severity The event severity.
	 * @param dimensions The dimensions to assign to the event.
	 */
	public default void event(String namespace, String name, String message, Severity severity, Set<Dimension> dimensions) {
		// Severity and dimensions are never read. A null severity throws
		// UnsupportedOperationException, not NullPointerException.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Submits an attribute.
	 * @param name The attribute name.
	 * @param value The attribute value.
	 */
	public void attribute(String name, String value);
	
	/**
	 * Submits a namespaced attribute.
	 * @param namespace The attribute namespace.
	 * @param name The attribute name.
	 * @param value The attribute value.
	 */
	public default void attribute(String namespace, String name, String value) {
		// attribute("a", "b", null) matches both this and attribute(name, value, dimensions) and
		// needs a cast to compile.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Submits a dimensional attribute.
	 * @param name The attribute name.
	 * @param value The attribute value.
	 * @param dimensions The dimensions to assign to the attribute.
	 */
	public void attribute(String name, String value, Set<Dimension> dimensions);
	
	/**
	 * Submits a namespaced dimensional attribute.
	 * @param namespace The attribute namespace.
	 * @param metric The attribute name.
	 * @param value The attribute value.
	 * @param dimensions The dimensions to assign to the attribute.
	 */
	public default void attribute(String namespace, String metric, String value, Set<Dimension> dimensions) {
		// The parameter is named metric here rather than name. Only position matters to callers,
		// and it throws regardless.
		throw new UnsupportedOperationException();
	}
}
