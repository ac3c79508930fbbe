package com.caldetro.tgexpress;

import static org.junit.Assert.assertEquals;

import com.caldetro.tgexpress.model.IRedeemable;
import com.caldetro.tgexpress.webservice.RedeemTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web protocol: a request that WebServiceTask encrypts is decoded and answered by the service,
 * and the answer is decoded by the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    @Rule
    public AppTestSupport.StandInServer server = new AppTestSupport.StandInServer();

    @Test
    public void theServiceReadsTheRequestAndTheAppReadsTheAnswer() {
        final List<String> got = new ArrayList<String>();
        IRedeemable receiver = new IRedeemable() {
            @Override
            public void setRedeemResponse(boolean isSuccessful, String result) {
                got.add(isSuccessful + " " + result);
            }

            @Override
            public void showRedeemError() {
                got.add("error");
            }
        };
        // The redeem AuthorizePaymentFragment sends after a payment, for an order the service
        // never numbered: its refusal names the number the request carried.
        String orderNo = "000000-0104-999";
        // The assertion follows straight after run(), so it relies on the exchange and the
        // callback having finished on this thread.
        new RedeemTask(receiver, "104", 202, "customer@example.com", "In App", 0, 0, "In App", orderNo).run();
        assertEquals(Arrays.asList("false The coupon was not used in order " + orderNo + "."), got);
    }
}
