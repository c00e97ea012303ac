/*
 * Makes one loader of type T for the term in each context given.
 */
package lansaren.ember.warehouse.api.loader;

public interface DataLoaderFactory<T> {

    T create(DataLoaderContext context);

}
