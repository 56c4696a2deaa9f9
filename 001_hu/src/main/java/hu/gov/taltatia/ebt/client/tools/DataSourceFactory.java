/*
 * Abstract contract for producing DataSource objects by token id, with init and release calls
 * around their use.
 */
package hu.gov.taltatia.ebt.client.tools;

import java.io.IOException;

import javax.activation.DataSource;

/**
 * Adatforrás gyártására használt absztrakt factory.
 */
public abstract class DataSourceFactory {

    public abstract void init(String tid) throws IOException;

    public abstract DataSource createDataSource(String tokenId);

    /**
     * The file-based subclass passes a null nameAlias here from its one-argument overload.
     */
    public abstract DataSource createDataSource(String tokenId, String nameAlias);

    public abstract void release() throws IOException;

}
