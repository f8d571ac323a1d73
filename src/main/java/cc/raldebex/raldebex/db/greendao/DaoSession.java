/*
 * Holds one CommentReplyZanDao and one CommentZanDao over a single Database. Each DAO gets its own
 * copy of its config and identity scope. The constructor clones the shared configs, so entity
 * caches are not shared between sessions built from the same map. It also registers each DAO for
 * its entity class so that generic session operations reach it. clear() empties both caches
 * without touching the stored rows.
 */
package cc.raldebex.raldebex.db.greendao;

import cc.raldebex.raldebex.model.CommentReplyZan;
import cc.raldebex.raldebex.model.CommentZan;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig commentReplyZanDaoConfig;
    private final DaoConfig commentZanDaoConfig;

    private final CommentReplyZanDao commentReplyZanDao;
    private final CommentZanDao commentZanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
            DaoConfig> daoConfigMap) {
        super(db);

        // The map must contain both DAO classes; otherwise get returns null and clone fails.
        // Cloning keeps this session's identity scope separate from other sessions.
        commentReplyZanDaoConfig = daoConfigMap.get(CommentReplyZanDao.class).clone();
        commentReplyZanDaoConfig.initIdentityScope(type);
        commentZanDaoConfig = daoConfigMap.get(CommentZanDao.class).clone();
        commentZanDaoConfig.initIdentityScope(type);

        commentReplyZanDao = new CommentReplyZanDao(commentReplyZanDaoConfig, this);
        commentZanDao = new CommentZanDao(commentZanDaoConfig, this);

        // Registering maps each entity class to its DAO, so AbstractDaoSession methods such as
        // insert or load route to the right table.
        registerDao(CommentReplyZan.class, commentReplyZanDao);
        registerDao(CommentZan.class, commentZanDao);
    }
    
    public void clear() {
        // Only drops cached entity instances; database rows are unchanged.
        commentReplyZanDaoConfig.clearIdentityScope();
        commentZanDaoConfig.clearIdentityScope();
    }

    public CommentReplyZanDao getCommentReplyZanDao() {
        return commentReplyZanDao;
    }

    public CommentZanDao getCommentZanDao() {
        return commentZanDao;
    }

}
