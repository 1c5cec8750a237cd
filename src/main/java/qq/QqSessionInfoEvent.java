package qq;

/**
 * Posted when the QQ session is saved or cleared.
 */
public class QqSessionInfoEvent {
}
