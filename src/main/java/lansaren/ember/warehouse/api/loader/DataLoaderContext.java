package lansaren.ember.warehouse.api.loader;

/**
 * What a caller hands to each create: the term that the loader selects and stores rows for.
 */
public class DataLoaderContext {

    private final long term;

    public DataLoaderContext(long term) {
        this.term = term;
    }

    public long getTerm() {
        return term;
    }

}
