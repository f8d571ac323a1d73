package cc.raldebex.raldebex.db.greendao;

import android.content.Context;

import org.greenrobot.greendao.database.Database;

public class DBUtil {

    public static final String DB_NAME = "raldebex_db";
    public static DBUtil dbUtil;
    public DaoSession mDaoSession;
    private String userId;

    private DBUtil(Context context, String userId) {
        this.userId = userId;
        initDB(context, userId);
    }

    /**
     * The instance is rebuilt when the userId changes, so each user's likes stay in that user's
     * database file.
     */
    public synchronized static DBUtil getInstance(Context context, String userId) {
        if(dbUtil == null || !dbUtil.userId.equals(userId)) {
            dbUtil = new DBUtil(context, userId);
        }
        return dbUtil;
    }

    public void initDB(Context context, String suffix) {
        // The file name is DB_NAME plus suffix. For example, suffix "42" gives "raldebex_db42".
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(
                context, DB_NAME + suffix
        );
        Database db = helper.getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        mDaoSession = daoMaster.newSession();
    }
}
