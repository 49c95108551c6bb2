package java.management.fusionreactor;

/**
 * The agent's stream interposer factory, registered through
 * {@link Management#setiInterposerFactory(Object)}. Callers only test whether one is registered
 * before capturing request and response bodies.
 */
public interface IInterposerFactory
{
}
