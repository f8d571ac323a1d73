/*
 * Registers the two zan tables with greenDAO and hands out sessions over one database. The
 * constructor registers both DAO classes, and every session made by newSession shares that
 * registration map. OpenHelper creates both tables when the database is first made. DevOpenHelper
 * handles any version change by dropping both tables and creating them again, so stored rows are
 * lost on upgrade.
 */
package cc.raldebex.raldebex.db.greendao;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        CommentReplyZanDao.createTable(db, ifNotExists);
        CommentZanDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(Database db, boolean ifExists) {
        CommentReplyZanDao.dropTable(db, ifExists);
        CommentZanDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(CommentReplyZanDao.class);
        registerDaoClass(CommentZanDao.class);
    }

    public DaoSession newSession() {
        // Defaults to a session identity scope, so repeated loads of one key within a session can
        // return the same entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }

    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }
}
