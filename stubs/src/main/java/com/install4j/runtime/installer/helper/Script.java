// Stand-in for the installer runtime, which no registry serves: only what the scripts call.
package com.install4j.runtime.installer.helper;

/** Base of a script class: the installer loads it by name and calls evaluate with {context, action}. */
public abstract class Script {
    protected abstract Object evaluate(Object[] args) throws Exception;
}
