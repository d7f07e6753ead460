/*
 * Stand-in for the command-line application base of the external transformer tools: an app is run with its
 * command-line arguments. The stand-in adds only the reading of "-flag value" pairs its transformer apps need.
 */
package com.aliyun.dataworks.client.command;

import java.util.HashMap;
import java.util.Map;

public abstract class CommandApp {

    public abstract void run(String[] args) throws Exception;

    /**
     * The arguments as "-flag value" pairs, keyed by the flag without its dash; anything else is refused.
     */
    protected Map<String, String> readOptions(String[] args) {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].startsWith("-") || i + 1 >= args.length) {
                throw new IllegalArgumentException("expected -flag value at: " + args[i]);
            }
            options.put(args[i].substring(1), args[i + 1]);
        }
        return options;
    }

    protected String requireOption(Map<String, String> options, String flag) {
        String value = options.get(flag);
        if (value == null) {
            throw new IllegalArgumentException("missing option -" + flag);
        }
        return value;
    }
}
