/*
 * Envelope of every HttpApi answer: errcode, errmsg and the typed data.
 */
package cc.raldebex.raldebex.model;

public class ResultData<T> {
    public int errcode;
    public String errmsg;
    public T data;
}
