/*
 * Unwraps a server envelope of errcode, errmsg and data: errcode 0 passes the data to onSuccess,
 * and any other code becomes a ResultException. Every failure goes through onError(Throwable),
 * including stream errors and those ResultExceptions. It maps the exception type to a code and
 * message and then calls onError(int, String). That method shows a login-expired prompt for code
 * 1001 or a toast, both through the weakly held NetDisposableInterface from ResultSubscriber.
 */
package cc.raldebex.raldebex.net;

import android.util.Log;

import cc.raldebex.raldebex.model.ResultData;

import com.google.gson.JsonSyntaxException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

public abstract class ResultDataSubscriber<T> extends ResultSubscriber<ResultData<T>> {

    boolean isShowToast = true;

    boolean isShowOutLogin = false;

    public ResultDataSubscriber(NetDisposableInterface disposable, boolean isShowToast) {
        super(disposable);
        this.isShowToast = isShowToast;
    }

    @Override
    public void onNext(ResultData<T> rd) {

        // Only zero counts as success; any other code, for example 1001, reaches onError carrying
        // the server's own code and message.
        if (rd.errcode == 0) {

            try {
                onSuccess(rd.errcode, rd.data);
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("Exception", e.getMessage());
                }
            }


        } else {
            onError(new ResultException(rd.errcode, rd.errmsg));
        }
    }

    @Override
    public void onError(Throwable e) {
        // These defaults apply to any exception type not matched below: code -1 with the default
        // message.
        int errCode = -1;
        String errStr = "网络异常，请检查您的网络状态！";

        if (e instanceof JsonSyntaxException) {
            errStr = "数据解析出错！";

        } else if (e instanceof ConnectException
                || e instanceof SocketTimeoutException
                || e instanceof HttpException) {
            errStr = "网络异常，请检查您的网络状态！";


        } else if (e instanceof ResultException) {
            ResultException resultException = (ResultException) e;
            errCode = resultException.code;
            errStr = resultException.message;

        }

        if (e != null && e.getMessage() != null) {
            Log.e(errStr, e.getMessage());
        }

        onError(errCode, errStr);
    }

    public abstract void onSuccess(int errcode, T data);

    public void onError(int errcode, String errmsg) {
        if (errcode == 1001) { //未登录
            // Once set, this flag stays true for this subscriber, so later errors on the same
            // instance show no toast either.
            isShowOutLogin = true;
            disposable.get().showLogonExpires();

        }
        if (isShowToast && !isShowOutLogin)
            disposable.get().showToast(errmsg);
    }

}
