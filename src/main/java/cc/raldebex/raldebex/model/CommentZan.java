/*
 * Same shape as CommentReplyZan, holding one zan flag per comment id, but used for comments whose
 * comment_id is "0"; the DAO needs the empty constructor.
 */
package cc.raldebex.raldebex.model;

public class CommentZan {
    private String id;
    private boolean isZan;

    public CommentZan() {
    }

    public CommentZan(String id, boolean isZan) {
        this.id = id;
        this.isZan = isZan;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getIsZan() {
        return isZan;
    }

    public void setIsZan(boolean isZan) {
        this.isZan = isZan;
    }
}
