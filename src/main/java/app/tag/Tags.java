package app.tag;

/**
 * Tag class whose name TextFormat uses.
 */
public final class Tags {
}
