/*
 * Gives each thread its own lazily created value: a thread's first get calls the supplier, and its
 * later gets reuse that result.
 */
package ee.talteza.capacitor_updater;

import java.util.function.Supplier;

/**
 * ThreadLocal whose initial value is taken from a Supplier.
 */
public final class SupplierThreadLocal<T> extends ThreadLocal<T> {
    public final Supplier<? extends T> initialValueSupplier;

    public SupplierThreadLocal(Supplier<? extends T> initialValueSupplier) {
        this.initialValueSupplier = initialValueSupplier;
    }

    @Override protected T initialValue() {
        return initialValueSupplier.get();
    }
}
