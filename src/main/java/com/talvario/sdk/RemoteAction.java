/*
 * Holds an action name and its string arguments, built through make. toString prints both and
 * tolerates null arguments.
 */
package com.talvario.sdk;

import java.util.Map;

/**
 * A named action with string arguments, handled by the {@link RemoteActionDispatcher}.
 */
class RemoteAction {
    private RemoteAction(String name, Map<String, String> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    String name;
    Map<String, String> arguments;

    public Map<String,String> getArguments() {
        return arguments;
    }

    public static RemoteAction make(String name, Map<String, String> argument)
    {
        return new RemoteAction(name, argument);
    }

    public String getName() { return name; }

    @Override
    public String toString() {
        // Null arguments pass through as null, which String.format prints as "null".
        Object argString = arguments != null ? arguments.toString() : arguments;
        return String.format("<RemoteAction: %1$s with arguments: %2$s>", name, argString);
    }
}
