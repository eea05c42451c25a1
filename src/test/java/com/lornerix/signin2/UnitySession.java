package com.lornerix.signin2;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Runs Unity's lines through UnityHost, as the start does, and collects what Unity is sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnitySession
{
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @Before
    public void launch()
    {
        System.setOut(new PrintStream(sent, true));
        UnityHost.launch();
    }

    @After
    public void restore()
    {
        System.setOut(stdout);
    }

    /**
     * Runs the lines, then answers what Unity was sent since the last run.
     */
    protected String run(String... lines) throws Exception
    {
        for (String line : lines) {
            UnityHost.call(line);
        }
        String text = sent.toString();
        sent.reset();
        return text;
    }

    protected static String message(String gameObjectMethod, int code, String text)
    {
        return gameObjectMethod + ": {\"code\":" + code + ",\"message\":\"" + text + "\"}";
    }
}
