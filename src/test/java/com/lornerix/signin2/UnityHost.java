package com.lornerix.signin2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Plays Unity's part, with Robolectric as the Android host: it launches MainActivity, then reads
 * lines from standard input. "Helper.Method [argument]" calls that public method of Helper (on
 * Helper.Instance unless it is static); "result CODE [name=value ...]" finishes the screen that the
 * last call opened with that result code and those string extras. Not a test: main runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    public static MainActivity activity;
    public static BillingServiceStandIn billing;

    public static void main(String[] args)
    {
        Result result = new JUnitCore().run(UnityHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception
    {
        launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                call(line.trim());
            } catch (Exception e) {
                System.out.println(line + " failed: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    /**
     * Launches MainActivity on a device with Play installed: the billing intent binds the stand-in.
     */
    public static void launch()
    {
        Application app = RuntimeEnvironment.getApplication();
        billing = new BillingServiceStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    public static void call(String line) throws Exception
    {
        String[] words = line.split(" +");
        if (words[0].equals("result")) {
            Intent data = new Intent();
            for (String extra : Arrays.copyOfRange(words, 2, words.length)) {
                String[] pair = extra.split("=", 2);
                data.putExtra(pair[0], pair[1]);
            }
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(screen.intent, Integer.parseInt(words[1]), data);
        } else if (!words[0].isEmpty()) {
            String[] name = words[0].split("\\.");
            Class<?> helper = Class.forName("com.lornerix.signin2." + name[0]);
            Class<?>[] types = new Class<?>[words.length - 1];
            Arrays.fill(types, String.class);
            Method method = helper.getMethod(name[1], types);
            Object target = Modifier.isStatic(method.getModifiers()) ? null : helper.getField("Instance").get(null);
            Object value = method.invoke(target, (Object[]) Arrays.copyOfRange(words, 1, words.length));
            if (method.getReturnType() != void.class) {
                System.out.println(words[0] + " = " + value);
            }
        }
        settle();
    }

    /**
     * Lets the main looper and the loopers of background work, such as the billing helper's, finish.
     * The background loopers are idled after the main one, so that work it hands them is done.
     */
    public static void settle()
    {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }
}
