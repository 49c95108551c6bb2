/*
 * Stand-in for the install4j runtime (com.install4j.api.context.UninstallerContext), which no registry serves. The
 * uninstaller's context; see Context.
 */
package com.install4j.api.context;

public class UninstallerContext extends Context {
}
