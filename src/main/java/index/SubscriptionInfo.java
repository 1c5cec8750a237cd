package index;

/**
 * A generated index of subscriber methods, kept in EventBusConfig. The bus finds subscriber
 * methods by reflection, so no index is built.
 */
public interface SubscriptionInfo {
}
