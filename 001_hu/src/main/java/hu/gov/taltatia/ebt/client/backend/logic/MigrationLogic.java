package hu.gov.taltatia.ebt.client.backend.logic;

/**
 * Migration logic. Enables to adjust client storage data structure versions by migration.
 * 
 * <p>E.g. new directories or directory content structure can be introduced
 * by using migration implementation. 
 * 
 * <p>In case there is an update to the client software or the client software configuration,
 * it should implement the MigrationLogic interface to adjust the existing data files 
 * to the new data file structure.
 *
 */
public interface MigrationLogic {

	/**
	 * Migration logic. Enables to adjust client storage data files.
	 * 
	 * <p>When upgrading from one client version to another, the client storage
	 * data format can change. These changes shall be handled by this method.
	 * 
	 * @throws Exception
	 *             if the migration fails.
	 */
	public void migrate()
	 throws Exception;	
}
