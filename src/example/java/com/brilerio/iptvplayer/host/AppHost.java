/*
 * Runs the app under Robolectric and turns each line of standard input into an action on a Host. A
 * line can become a reflective call on the page's bridge object, a key press, an exit answer for
 * the page, or a pause. Lines are split into words by TOKEN and dispatched by the static run.
 * After every line the looper is pumped for 300 ms, so returned values, page scripts, toasts and
 * notifications are printed before the next line is read. At end of input the activity is torn
 * down.
 */
package com.brilerio.iptvplayer.host;

import android.view.KeyEvent;

import com.brilerio.iptvplayer.stubs.MediaStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The example (not a test): starts the app in its host and drives it from standard input, one line
 * at a time. A line is a call that the page makes on AndroidBridge (its method name, then its
 * arguments, "quoted" where they hold spaces), "key N" for a remote key, "back", "confirm true|false"
 * for the page's answer to the exit question, or "wait SECONDS". It prints each return value, each
 * script that the app asks the page to run, each toast and the download notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class AppHost {
    /**
     * Matches either a double-quoted run without inner quotes (group 1, quotes dropped) or a run
     * of non-space characters (group 2); for example avOpen "a b" 5 gives the words avOpen, a b
     * and 5, and a quote can't appear inside a word.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    @Test
    public void run() throws Exception {
        MediaStoreStandIn.register();
        Host host = new Host(System.out::println).pageFinished();
        System.out.println("ready: type bridge calls, key N, back, confirm true|false, wait SECONDS");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            List<String> words = new ArrayList<>();
            Matcher m = TOKEN.matcher(line);
            while (m.find()) words.add(m.group(1) != null ? m.group(1) : m.group(2));
            // Blank lines and lines whose first word starts with # are skipped: no echo and no
            // pumping.
            if (words.isEmpty() || words.get(0).startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                run(host, words);
            } catch (Exception e) {
                // Method.invoke wraps what the bridge throws in its cause, so the cause is printed
                // when there is one; a failing line never ends the loop.
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            // Gives posted work and other threads time to act on the line, so what they print
            // appears before the next prompt line is read.
            host.pump(300);
        }
        host.finish();
        System.out.println("stopped");
    }

    private static void run(Host host, List<String> words) throws Exception {
        String verb = words.get(0);
        List<String> args = words.subList(1, words.size());
        switch (verb) {
            // Seconds become milliseconds, and pump works in 100 ms steps, so wait 1.55 gives 1550
            // ms and runs 16 steps; a word that isn't a number throws and is printed as an error.
            case "wait": host.pump((long) (Double.parseDouble(args.get(0)) * 1000)); return;
            case "key": host.key(Integer.parseInt(args.get(0))); return;
            case "back": host.key(KeyEvent.KEYCODE_BACK); return;
            // Only sets the answer PageShadow gives when the app next asks the exit question;
            // nothing is printed.
            case "confirm": PageShadow.confirmExit = Boolean.parseBoolean(args.get(0)); return;
            default:
        }
        // The first public method with a matching name and argument count is taken; methods that
        // differ only in parameter types are not told apart, and the order of getMethods is not
        // fixed.
        for (Method method : host.bridge.getClass().getMethods()) {
            if (!method.getName().equals(verb) || method.getParameterCount() != args.size()) continue;
            Object[] values = new Object[args.size()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < values.length; i++) {
                String a = args.get(i);
                // Only long, float and boolean parameters are converted from the word; every other
                // parameter type is passed the word as a String.
                values[i] = types[i] == long.class ? Long.parseLong(a) : types[i] == float.class ? Float.parseFloat(a)
                        : types[i] == boolean.class ? Boolean.parseBoolean(a) : a;
            }
            Object result = method.invoke(host.bridge, values);
            // Void methods print nothing; any other result is printed after "=> ", and a null
            // result prints as null.
            if (method.getReturnType() != void.class) System.out.println("=> " + result);
            return;
        }
        System.out.println("! no bridge method " + verb + " with " + args.size() + " argument(s)");
    }
}
