/*
 * Stand-in for the install4j runtime (com.install4j.api.screens.Console), which no registry serves. The console of
 * an installer run in console mode: writes to standard output and reads answers from standard input.
 */
package com.install4j.api.screens;

import com.install4j.api.Util;

public class Console {

    public void print(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /**
     * Blocks until the user presses Enter (or input ends).
     */
    public void waitForEnter() {
        System.out.println("[Enter]");
        System.out.flush();
        Util.readLine();
    }

    /**
     * @return true unless the user answers "c" (cancel) or input has ended
     */
    public boolean askOkCancel(String question) {
        System.out.println(question);
        System.out.println("[o, Enter] OK, [c] Cancel");
        System.out.flush();
        String answer = Util.readLine();
        return answer != null && !answer.trim().toLowerCase().startsWith("c");
    }
}
