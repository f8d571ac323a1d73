/*
 * Persists CommentZan objects in the COMMENT_ZAN table through greenDAO, using a string id as the
 * primary key and a boolean flag kept as an integer. Schema creation and removal are static.
 * Entity-to-statement binding and cursor-to-entity reading are the instance overrides that
 * AbstractDao calls during inserts, updates and queries. The column order, ID then IS_ZAN, is
 * shared by Properties, the CREATE statement, the bind indexes (1 and 2) and the cursor offsets (0
 * and 1). All four must stay in step.
 */
package cc.raldebex.raldebex.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import cc.raldebex.raldebex.model.CommentZan;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class CommentZanDao extends AbstractDao<CommentZan, String> {

    public static final String TABLENAME = "COMMENT_ZAN";
    /**
     * Properties of entity CommentZan.
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag correspond to the ID column, which is read at offset
         * + 0.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property IsZan = new Property(1, boolean.class, "isZan", false, "IS_ZAN");
    }

    public CommentZanDao(DaoConfig config) {
        super(config);
    }

    public CommentZanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The NOT NULL text key means the caller must assign the id before inserting; it is never
        // generated.
        db.execSQL("CREATE TABLE " + constraint + "\"COMMENT_ZAN\" (" + //
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"IS_ZAN\" INTEGER NOT NULL );");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"COMMENT_ZAN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, CommentZan entity) {
        // Clearing is needed because the statement is reused. A null id leaves parameter 1 as
        // NULL, which the table's NOT NULL key refuses.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        // The boolean becomes 1 or 0 because the column is declared INTEGER.
        stmt.bindLong(2, entity.getIsZan() ? 1l: 0l);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, CommentZan entity) {
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
        stmt.bindLong(2, entity.getIsZan() ? 1l: 0l);
    }

    @Override
    protected final String updateKeyAfterInsert(CommentZan entity, long rowId) {
        return entity.getId();
    }
    
    @Override
    public String getKey(CommentZan entity) {
        // Tolerates a null entity by reporting a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CommentZan entity) {
        // True only when the id has been assigned.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows existing instances to be reloaded through readEntity(cursor, entity, offset).
        return true;
    }
    
    @Override
    public CommentZan readEntity(Cursor cursor, int offset) {
        // Columns are read relative to offset. For example, offset 0 reads id from column 0 and
        // the flag from column 1.
        CommentZan entity = new CommentZan( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.getShort(offset + 1) != 0

        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, CommentZan entity, int offset) {
        // Updates the given instance in place from the current cursor row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setIsZan(cursor.getShort(offset + 1) != 0);
     }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads just the id at the entity's first column.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

}
