/*
 * Connection modes; DEFAULT is the only constant defined.
 */
package app.model;

public enum ConnectionMode {
    DEFAULT
}
