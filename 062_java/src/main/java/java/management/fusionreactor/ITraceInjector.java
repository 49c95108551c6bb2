/*
 * Declares a pair of calls that inject trace context into, or extract it from, an untyped carrier
 * object, and nests an implementation whose calls do nothing.
 */
package java.management.fusionreactor;

public interface ITraceInjector {

    void inject(Object carrier);

    void extract(Object carrier);

    class NoopTraceInjector implements ITraceInjector {

        @Override
        public void inject(Object request) {
        }

        @Override
        public void extract(Object request) {
        }
    }
}
