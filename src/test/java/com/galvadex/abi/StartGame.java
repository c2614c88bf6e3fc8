package com.galvadex.abi;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;

/**
 * Starts the game as Android would and makes the C# calls given in the system property "calls":
 * method=argument pairs separated by ';', e.g. -Dcalls='channelLogin=;redeemGiftCode=GIFT-100'.
 * Prints each return value and each message sent to C#. It asserts nothing.
 */
public class StartGame extends Game {

    @Test
    public void run() throws Exception {
        BillingClient.addProduct("com.galvadex.gems", BillingClient.SkuType.INAPP, "Gems", "100 gems", "$0.99");
        UnityPlayerActivity activity = start().get();
        int printed = 0;
        for (String call : System.getProperty("calls", "channelLogin=").split(";")) {
            String[] parts = call.split("=", 2);
            Method method = UnityPlayerActivity.class.getDeclaredMethod(parts[0], String.class);
            method.setAccessible(true);
            System.out.println(parts[0] + "(\"" + parts[1] + "\") returned \"" + method.invoke(activity, parts[1]) + "\"");
            long end = System.currentTimeMillis() + 1500;
            await(() -> System.currentTimeMillis() > end);
            List<String> messages = sent();
            for (; printed < messages.size(); printed++) {
                System.out.println("UnitySendMessage SDKManager." + messages.get(printed));
            }
        }
    }
}
