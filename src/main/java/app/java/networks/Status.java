/*
 * SUCCESS marks an ApiResponse carrying data; ERROR marks one carrying its error.
 */
package app.java.networks;

public enum Status {
    SUCCESS,
    ERROR
}
