/*
 * Names the four tables and their columns that the database-specific handlers build their schema
 * from, paired by index, so COLUMN_NAMES[i] lists the columns of TABLE_NAMES[i].
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;
import iaik.pki.store.utils.DBConnectionHandler;

public class DefaultDB2Handler extends DBConnectionHandler {

    public static final String[][] COLUMN_NAMES = new String[][] {
            { "cert_hash", "cert", "insert_time" }, { "subject_dn_hash", "cert_hash" },
            { "email_hash", "email", "cert_hash" }, { "cert_hash", "trust_profile_id" } };

    public static final String[] TABLE_NAMES = new String[] { "certs", "subject_dn", "email",
            "trust" };

    public DefaultDB2Handler(String jdbcUrl, TransactionId transactionId) {
        super(jdbcUrl, transactionId);
    }

}
