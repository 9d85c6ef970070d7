/*
 * Checks how CircuitbreakerFactory chooses a breaker from system properties; the AfterEach clears
 * both, so each test starts from the defaults.
 */
package kd.bos.mservice.circuitbreaker;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.armor.ArmorCircuitbreaker;
import kd.bos.mservice.circuitbreaker.noop.NoopCircuitbreaker;
import kd.bos.mservice.spi.circuitbreaker.Circuitbreaker;

class CircuitbreakerFactoryTest {

	@AfterEach
	void clear() {
		System.clearProperty("circuitbreaker.enable");
		System.clearProperty(CircuitbreakerFactory.CIRCUITBREAKERTYPE);
	}

	@Test
	void picksBreaker() {
		// With neither property set, the armor breaker is expected.
		assertTrue(CircuitbreakerFactory.get("WebRequest", "app") instanceof ArmorCircuitbreaker);

		System.setProperty("circuitbreaker.enable", "false");
		// Turning circuitbreaker.enable off must give the noop breaker; the assertSame calls below
		// compare against this instance.
		Circuitbreaker noop = CircuitbreakerFactory.get("WebRequest", "app");
		assertTrue(noop instanceof NoopCircuitbreaker);
		System.clearProperty("circuitbreaker.enable");

		// An empty or unknown type must fall back to that same noop instance, so the factory is
		// expected to reuse one.
		System.setProperty(CircuitbreakerFactory.CIRCUITBREAKERTYPE, "");
		assertSame(noop, CircuitbreakerFactory.get("WebRequest", "app"));

		System.setProperty(CircuitbreakerFactory.CIRCUITBREAKERTYPE, "unknown");
		assertSame(noop, CircuitbreakerFactory.get("WebRequest", "app"));
	}
}
