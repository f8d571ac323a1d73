/*
 * Calls HttpManage.request directly with an activity as owner and a listener that records its
 * outcome, then polls until an outcome arrives. Success data and errors go into the same list,
 * errors as "code message", so index 0 is the first outcome of either kind. One test makes the
 * server return a known version number and expects it back; the other sends the request to an
 * address with nothing to serve it.
 */
package cc.raldebex.raldebex;

import cc.raldebex.raldebex.activity.RecommendTypeActivity;
import cc.raldebex.raldebex.model.Version;
import cc.raldebex.raldebex.net.HttpManage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/** HttpManage.request over the RSA exchange: decrypted data to success, failures to error. */
public class NetTest extends AppTest {

    /**
     * Filled from the listener; awaitResult polls its size.
     */
    private final List<Object> results = new ArrayList<>();

    private <T> HttpManage.ResultListener<T> record() {
        return new HttpManage.ResultListener<T>() {
            @Override
            public void success(T data) {
                results.add(data);
            }

            @Override
            public void error(int code, String message) {
                // Joins code and message into one string, as the error assertion expects.
                results.add(code + " " + message);
            }
        };
    }

    private void awaitResult() {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
    }

    @Test
    public void requestHandsTheDecryptedDataToSuccess() {
        // Gives the server a number the test can look for in the decoded Version.
        server.state.version.number = 321;
        RecommendTypeActivity owner = launch(RecommendTypeActivity.class, null);
        HttpManage.request(HttpManage.createApi().getVersion(), owner, false, this.<Version>record());
        awaitResult();
        assertEquals(321, ((Version) results.get(0)).number);
    }

    @Test
    public void requestHandsANetworkFailureToError() {
        RecommendTypeActivity owner = launch(RecommendTypeActivity.class, null);
        // Port 1 on the loopback address is used so that the connection fails; the listener then
        // gets code -1 and the network-error message.
        HttpManage.request(HttpManage.createApi().getTab("http://127.0.0.1:1/V2_0/Index/all_tab"), owner, false, record());
        awaitResult();
        assertEquals("-1 网络异常，请检查您的网络状态！", results.get(0));
    }
}
