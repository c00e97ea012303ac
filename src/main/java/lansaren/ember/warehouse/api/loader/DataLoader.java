package lansaren.ember.warehouse.api.loader;

/**
 * Loads rows of one kind into a warehouse, for one term.
 */
public interface DataLoader<T> {

    /**
     * Returns the latest value stored for the loader's term, or Long.MIN_VALUE when there is none.
     */
    long select();

    void append(T data);

    void commit(boolean hard);

    void close();

}
