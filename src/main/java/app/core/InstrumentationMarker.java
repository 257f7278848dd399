/*
 * An empty class that carries only the New Relic @Instrumented annotation.
 */
package app.core;

import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public final class InstrumentationMarker {}
