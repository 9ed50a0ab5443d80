package app.java.ang.api.repository;

/**
 * Handed to the V2Ray view models' factory. They read what they show from the service's
 * broadcasts and the MMKV stores, so it holds nothing.
 */
public class AppRepository {
}
